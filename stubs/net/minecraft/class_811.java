// Stand-in for the game class net.minecraft.class_811 (item display context): the hand the mod draws items in.
package net.minecraft;

public enum class_811 {
    field_4320 // third person, right hand
}
