// Stand-in for the game class net.minecraft.class_3215 (server chunk manager): only hands out the chunk generator.
package net.minecraft;

public class class_3215 {
    private final class_2794 generator = new class_2794();

    public class_2794 method_12129() { return generator; }
}
