// Stand-in for the game class net.minecraft.class_327 (text renderer): measures text at 6 px a glyph, skipping formatting codes.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        int width = 0;
        // Every glyph counts 6 px here; the game uses each glyph's own width.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) i++;
            else width += 6;
        }
        return width;
    }
}
