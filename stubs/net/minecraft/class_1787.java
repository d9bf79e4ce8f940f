// Stand-in for the game class net.minecraft.class_1787 (fishing rod item): a plain item the mod tells apart with instanceof.
package net.minecraft;

public class class_1787 extends class_1792 {
    public class_1787(String id) { super(id); }
}
