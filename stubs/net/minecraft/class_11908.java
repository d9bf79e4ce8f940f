// Stand-in for the game class net.minecraft.class_11908 (key input event): the GLFW key code a screen receives.
package net.minecraft;

public record class_11908(int comp_4795) {
}
