// Stand-in for the game class net.minecraft.class_2482 (slab block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2482 extends class_2248 {
    public class_2482(String id) {
        super(id);
    }
}
