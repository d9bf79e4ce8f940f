// Stand-in for the game class net.minecraft.class_2281 (chest block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2281 extends class_2248 {
    public class_2281(String id) {
        super(id);
    }
}
