// Stand-in for the game class net.minecraft.class_4048 (entity dimensions): width and height of an entity's box.
package net.minecraft;

public final class class_4048 {
    private final float width;
    private final float height;

    private class_4048(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static class_4048 method_18385(float width, float height) { return new class_4048(width, height); }

    float width() { return width; }
    float height() { return height; }
}
