// Stand-in for the game class net.minecraft.class_7713 (hanging sign block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_7713 extends class_2248 {
    public class_7713(String id) {
        super(id);
    }
}
