// Stand-in for the game class net.minecraft.class_2498 (block sound group): the break, step and hit sounds of a block material.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2498 {
    private static final Map<String, class_2498> BY_NAME = new ConcurrentHashMap<>();

    private final String name;
    private final class_3414 breakSound, stepSound, hitSound;

    private class_2498(String name) {
        this.name = name;
        breakSound = sound("break");
        stepSound = sound("step");
        hitSound = sound("hit");
    }

    private class_3414 sound(String what) {
        return class_3414.method_47908(class_2960.method_60656("block." + name + "." + what));
    }

    // The group for a material name such as "stone", "wood" or "grass".
    public static class_2498 stubOf(String name) { return BY_NAME.computeIfAbsent(name, class_2498::new); }

    public class_3414 method_10595() { return breakSound; }

    public class_3414 method_10594() { return stepSound; }

    public class_3414 method_10596() { return hitSound; }

    public float method_10599() { return 1.0f; }
}
