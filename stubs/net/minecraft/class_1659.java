// Stand-in for the game class net.minecraft.class_1659 (chat visibility option): an enum holding the option the mod names (full chat).
package net.minecraft;

/**
 * Only the full-chat constant; the game's enum also has system-only and hidden ones.
 */
public enum class_1659 {
    field_7538
}
