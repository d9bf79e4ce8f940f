// Stand-in for the game class net.minecraft.class_2598 (the side a connection's packets travel to): an enum holding the side the mod names.
package net.minecraft;

public enum class_2598 {
    field_11941
}
