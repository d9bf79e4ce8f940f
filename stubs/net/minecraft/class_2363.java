// Stand-in for the game class net.minecraft.class_2363 (furnace-like block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2363 extends class_2248 {
    public class_2363(String id) {
        super(id);
    }
}
