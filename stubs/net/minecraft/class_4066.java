// Stand-in for the game class net.minecraft.class_4066 (particles option): an enum holding the option the mod names (all particles).
package net.minecraft;

public enum class_4066 {
    field_18197
}
