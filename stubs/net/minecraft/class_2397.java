// Stand-in for the game class net.minecraft.class_2397 (leaves block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2397 extends class_2248 {
    public class_2397(String id) {
        super(id);
    }
}
