// Stand-in for the game class net.minecraft.class_2510 (stairs block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2510 extends class_2248 {
    public class_2510(String id) {
        super(id);
    }
}
