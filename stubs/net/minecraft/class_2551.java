// Stand-in for the game class net.minecraft.class_2551 (wall sign block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2551 extends class_2248 {
    public class_2551(String id) {
        super(id);
    }
}
