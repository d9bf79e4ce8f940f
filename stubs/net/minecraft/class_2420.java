// Stand-in for the game class net.minecraft.class_2420 (mushroom plant block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2420 extends class_2248 {
    public class_2420(String id) {
        super(id);
    }
}
