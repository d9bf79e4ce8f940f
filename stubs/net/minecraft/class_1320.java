// Stand-in for the game class net.minecraft.class_1320 (entity attribute): an id and its default value.
package net.minecraft;

public class class_1320 {
    private final String id;
    private final double defaultValue;

    public class_1320(String id, double defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    double defaultValue() { return defaultValue; }

    @Override
    public String toString() { return "minecraft:" + id; }
}
