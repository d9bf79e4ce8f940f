// Stand-in for the game class net.minecraft.class_2244 (bed block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2244 extends class_2248 {
    public class_2244(String id) {
        super(id);
    }
}
