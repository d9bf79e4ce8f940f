// Stand-in for the game class net.minecraft.class_2457 (redstone wire block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2457 extends class_2248 {
    public class_2457(String id) {
        super(id);
    }
}
