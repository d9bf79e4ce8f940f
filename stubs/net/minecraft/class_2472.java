// Stand-in for the game class net.minecraft.class_2472 (plant-like block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2472 extends class_2248 {
    public class_2472(String id) {
        super(id);
    }
}
