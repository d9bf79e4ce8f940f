// Stand-in for the game class net.minecraft.class_1835 (trident item): a plain item the mod tells apart with instanceof.
package net.minecraft;

public class class_1835 extends class_1792 {
    public class_1835(String id) { super(id); }
}
