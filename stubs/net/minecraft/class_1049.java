// Stand-in for the game class net.minecraft.class_1049 (resource texture): a texture loaded from resources by id.
package net.minecraft;

public class class_1049 {
    private final class_2960 location;

    public class_1049(class_2960 location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "resource " + location;
    }
}
