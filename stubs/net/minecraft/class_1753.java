// Stand-in for the game class net.minecraft.class_1753 (bow item): a plain item the mod tells apart with instanceof.
package net.minecraft;

public class class_1753 extends class_1792 {
    public class_1753(String id) { super(id); }
}
