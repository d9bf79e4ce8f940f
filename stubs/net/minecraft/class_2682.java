// Stand-in for the game class net.minecraft.class_2682 (empty block view): a world with nothing in it, for shape queries.
package net.minecraft;

public enum class_2682 {
    field_12294
}
