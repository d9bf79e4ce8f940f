// Stand-in for the game class net.minecraft.class_2390 (dust particle effect): a coloured dust particle of a given scale.
package net.minecraft;

public class class_2390 implements class_2394 {
    private final int color;
    private final float scale;

    public class_2390(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public String toString() { return "minecraft:dust " + String.format("#%06X", color & 0xFFFFFF) + " " + scale; }
}
