// Stand-in for the game class net.minecraft.class_1764 (crossbow item): a plain item the mod tells apart with instanceof.
package net.minecraft;

public class class_1764 extends class_1792 {
    public class_1764(String id) { super(id); }
}
