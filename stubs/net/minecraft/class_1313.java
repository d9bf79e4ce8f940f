// Stand-in for the game class net.minecraft.class_1313 (movement cause): only the entity's own movement.
package net.minecraft;

public enum class_1313 {
    field_6308 // self
}
