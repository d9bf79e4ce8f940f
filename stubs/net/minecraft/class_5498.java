// Stand-in for the game class net.minecraft.class_5498 (camera perspective).
package net.minecraft;

public enum class_5498 {
    field_26664, // first person
    field_26665, // third person, behind
    field_26666  // third person, in front
}
