// Stand-in for the game class net.minecraft.class_2480 (shulker box block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(String id) {
        super(id);
    }
}
