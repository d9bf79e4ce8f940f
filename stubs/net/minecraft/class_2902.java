// Stand-in for the game class net.minecraft.class_2902 (heightmap): only holds the heightmap type enum.
package net.minecraft;

public class class_2902 {
    // Heightmap types the world answers: field_13197 counts solid blocks and fluids, field_13203 the same without leaves.
    public enum class_2903 {
        field_13197,
        field_13203
    }
}
