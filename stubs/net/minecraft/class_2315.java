// Stand-in for the game class net.minecraft.class_2315 (dispenser block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2315 extends class_2248 {
    public class_2315(String id) {
        super(id);
    }
}
