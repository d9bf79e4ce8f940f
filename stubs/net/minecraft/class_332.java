// Stand-in for the game class net.minecraft.class_332 (GUI draw context): draws nothing, records each string drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> text = new ArrayList<>();

    public List<String> stubDrainText() {
        List<String> drawn = new ArrayList<>(text);
        text.clear();
        return drawn;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    /** The stack's count label, drawn when it holds more than one. */
    public void method_51431(class_327 font, class_1799 stack, int x, int y) {
        // Only the count is recorded; the game's overlay also draws the durability bar and
        // cooldown shade.
        if (stack.method_7947() > 1) text.add(String.valueOf(stack.method_7947()));
    }

    public void method_51433(class_327 font, String string, int x, int y, int color, boolean shadow) {
        text.add(string);
    }

    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        for (class_2561 line : lines) text.add(line.getString());
    }

    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2) {
    }
}
