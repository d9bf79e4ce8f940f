// Stand-in for the game class net.minecraft.class_630 (model part): a named tree of parts with rotation, scale and visibility.
package net.minecraft;

import java.util.Map;
import java.util.NoSuchElementException;

public class class_630 {
    public float field_3654; // pitch (radians)
    public float field_3675; // yaw
    public float field_3674; // roll
    public float field_37938 = 1.0f; // x scale
    public float field_37939 = 1.0f; // y scale
    public float field_37940 = 1.0f; // z scale
    public boolean field_3665 = true; // visible

    private final Map<String, class_630> children;

    public class_630(Map<String, class_630> children) {
        this.children = children;
    }

    /** The child part with this name. */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }
}
