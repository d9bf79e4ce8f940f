// Stand-in for the game class net.minecraft.class_3708 (barrel block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_3708 extends class_2248 {
    public class_3708(String id) {
        super(id);
    }
}
