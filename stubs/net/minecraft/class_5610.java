// Stand-in for the game class net.minecraft.class_5610 (model part data): named children with cuboids and transform; builds class_630 parts.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 builder;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new LinkedHashMap<>();

    class_5610(class_5606 builder, class_5603 transform) {
        this.builder = builder;
        this.transform = transform;
    }

    /** Adds (or replaces) a named child part and returns it. */
    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder, transform);
        children.put(name, child);
        return child;
    }

    class_630 stubBuild() {
        Map<String, class_630> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.stubBuild()));
        class_630 part = new class_630(parts);
        // Only the rotation is copied; Minecraft also sets the part's pivot and builds its cuboids
        // from the builder.
        part.field_3654 = transform.pitch;
        part.field_3675 = transform.yaw;
        part.field_3674 = transform.roll;
        return part;
    }
}
