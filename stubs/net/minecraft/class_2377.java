// Stand-in for the game class net.minecraft.class_2377 (hopper block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2377 extends class_2248 {
    public class_2377(String id) {
        super(id);
    }
}
