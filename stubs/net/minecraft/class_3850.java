// Stand-in for the game class net.minecraft.class_3850 (villager data): the villager's profession entry and its level.
package net.minecraft;

public record class_3850(class_6880<?> comp_3521, int comp_3522) {
}
