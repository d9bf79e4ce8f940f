// Stand-in for the game class net.minecraft.class_342 (text field widget): holds typed text up to a length limit, with focus and placeholder.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private boolean focused;
    private class_2561 placeholder;
    private Consumer<String> listener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String value) {
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (listener != null) listener.accept(text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    public void method_1863(Consumer<String> listener) {
        this.listener = listener;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public boolean method_25370() {
        return focused;
    }

    public void stubFocus(boolean focused) {
        this.focused = focused;
    }

    /** Types characters at the end of the text, as far as the length limit allows. */
    public void stubType(String typed) {
        method_1852(text + typed);
    }

    /** Backspace removes the last character; other keys are not handled. */
    boolean stubKey(int key) {
        // No cursor: backspace removes the last character and typing appends, where the game edits
        // at the cursor.
        if (key != 259) return false; // GLFW_KEY_BACKSPACE
        if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    public void stubClicked() {
        focused = true;
    }

    @Override
    public void stubDraw(class_332 context, class_327 font) {
        if (!text.isEmpty()) context.method_51433(font, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        else if (placeholder != null) context.method_51433(font, placeholder.getString(), x + 4, y + (height - 8) / 2, 0xFF707070, true);
    }
}
