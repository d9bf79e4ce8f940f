// Stand-in for the game class net.minecraft.class_304 (key binding): counts presses queued by the host; looked up by GLFW key code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, class_304> BY_KEY = new HashMap<>();

    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final class_11900 category;
    private int timesPressed;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
        BY_KEY.put(code, this);
    }

    public static class_304 stubByKey(int glfwKey) {
        return BY_KEY.get(glfwKey);
    }

    /** One press and release of the key. */
    public synchronized void stubPress() {
        timesPressed++;
    }

    /** Holds the key down (true) or lets it go (false); going down counts as a press. */
    public synchronized void stubHold(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    /** Consumes one queued press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    @Override
    public String toString() {
        return translationKey + " (" + type + " " + code + ", " + category + ")";
    }

    public static final class class_11900 {
        public static final class_11900 field_62556 = new class_11900("misc");

        private final String name;

        private class_11900(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
