// Stand-in for the game class net.minecraft.class_3419 (sound category): the categories the mod plays sounds in.
package net.minecraft;

/**
 * Only two of the game's sound categories exist here.
 */
public enum class_3419 {
    field_15245,
    field_15248
}
