// Stand-in for the game class net.minecraft.class_1291 (status effect type): named by its id.
package net.minecraft;

public class class_1291 {
    private final String id;

    public class_1291(String id) {
        this.id = id;
    }

    @Override
    public String toString() { return "minecraft:" + id; }
}
