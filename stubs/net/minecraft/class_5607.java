// Stand-in for the game class net.minecraft.class_5607 (textured model data): model data plus texture size; builds the part tree.
package net.minecraft;

public class class_5607 {
    private final class_5609 data;
    private final int textureWidth, textureHeight;

    private class_5607(class_5609 data, int textureWidth, int textureHeight) {
        this.data = data;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data, textureWidth, textureHeight);
    }

    /** Builds a fresh root part with every child part defined in the data. */
    public class_630 method_32109() {
        // Texture size and cuboids go unused here; Minecraft's built parts carry the cuboids,
        // sized for this texture.
        return data.method_32111().stubBuild();
    }
}
