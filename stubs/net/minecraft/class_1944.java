// Stand-in for the game class net.minecraft.class_1944 (light type): sky light or block light, as asked of the world.
package net.minecraft;

public enum class_1944 {
    field_9284,
    field_9282
}
