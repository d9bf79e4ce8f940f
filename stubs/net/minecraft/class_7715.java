// Stand-in for the game class net.minecraft.class_7715 (wall hanging sign block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_7715 extends class_2248 {
    public class_7715(String id) {
        super(id);
    }
}
