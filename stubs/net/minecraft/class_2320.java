// Stand-in for the game class net.minecraft.class_2320 (two-block-tall plant block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2320 extends class_2248 {
    public class_2320(String id) {
        super(id);
    }
}
