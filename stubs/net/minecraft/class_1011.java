// Stand-in for the game class net.minecraft.class_1011 (native image): a decoded PNG's size and ARGB pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class class_1011 {
    private final int width, height;
    private final int[] pixels;

    private class_1011(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static class_1011 method_49277(byte[] png) throws IOException {
        // ImageIO here also decodes formats such as JPEG or GIF, where the game's image reader
        // expects PNG data.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("Not a readable image");
        int w = image.getWidth(), h = image.getHeight();
        return new class_1011(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    @Override
    public String toString() {
        return "image " + width + "x" + height;
    }
}
