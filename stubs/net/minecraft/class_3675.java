// Stand-in for the game class net.minecraft.class_3675 (input utilities): only the input type enum is used.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /**
     * Only the keyboard type; the game also has scancode and mouse types.
     */
    public enum class_307 {
        field_1668 // keyboard key (by key code)
    }
}
