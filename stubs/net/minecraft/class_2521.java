// Stand-in for the game class net.minecraft.class_2521 (short grass and fern block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2521 extends class_2248 {
    public class_2521(String id) {
        super(id);
    }
}
