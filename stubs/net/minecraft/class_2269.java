// Stand-in for the game class net.minecraft.class_2269 (button block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2269 extends class_2248 {
    public class_2269(String id) {
        super(id);
    }
}
