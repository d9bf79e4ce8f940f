// Stand-in for the game class net.minecraft.class_1306 (arm): left and right.
package net.minecraft;

public enum class_1306 {
    field_6182, // left
    field_6183  // right
}
