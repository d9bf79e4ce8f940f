// Stand-in for the game class net.minecraft.class_8110 (damage type): its message id, e.g. "mob" or "generic".
package net.minecraft;

public record class_8110(String comp_1242) {
}
