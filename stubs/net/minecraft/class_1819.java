// Stand-in for the game class net.minecraft.class_1819 (shield item): a plain item the mod tells apart with instanceof.
package net.minecraft;

public class class_1819 extends class_1792 {
    public class_1819(String id) { super(id); }
}
