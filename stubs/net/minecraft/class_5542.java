// Stand-in for the game class net.minecraft.class_5542 (amethyst cluster block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_5542 extends class_2248 {
    public class_5542(String id) {
        super(id);
    }
}
