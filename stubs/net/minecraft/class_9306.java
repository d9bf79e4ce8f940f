// Stand-in for the game class net.minecraft.class_9306 (traded item): the stack a trade asks for.
package net.minecraft;

public record class_9306(class_1799 comp_2427) {
}
