// Stand-in for the game class net.minecraft.class_9779 (render tick counter): passed to HUD callbacks; the mod reads nothing from it.
package net.minecraft;

public interface class_9779 {
}
