// Stand-in for the game class net.minecraft.class_270 (abstract scoreboard team): outer class of the name-tag visibility and collision rule enums.
package net.minecraft;

public abstract class class_270 {
    /** Name-tag visibility rule; field_1435 hides the tag from everyone. */
    public enum class_271 {
        field_1435
    }

    /** Collision rule; field_1443 turns collisions off. */
    public enum class_272 {
        field_1443
    }
}
