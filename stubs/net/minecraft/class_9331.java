// Stand-in for the game class net.minecraft.class_9331 (data component type): the key of one kind of stack component.
package net.minecraft;

public final class class_9331<T> {
    private final String id;

    public class_9331(String id) { this.id = id; }

    @Override
    public String toString() { return "minecraft:" + id; }
}
