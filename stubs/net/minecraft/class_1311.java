// Stand-in for the game class net.minecraft.class_1311 (spawn group): only the group the mod names; the stand-in spawns nothing by group.
package net.minecraft;

public enum class_1311 {
    field_17715 // misc
}
