// Stand-in for the game class net.minecraft.class_2546 (wall banner block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2546 extends class_2248 {
    public class_2546(String id) {
        super(id);
    }
}
