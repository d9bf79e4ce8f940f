// Stand-in for the game class net.minecraft.class_11659 (render command queue): passed through render calls; nothing is queued.
package net.minecraft;

public interface class_11659 {
}
