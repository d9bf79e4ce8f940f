// Stand-in for the game class net.minecraft.class_2356 (flower block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2356 extends class_2248 {
    public class_2356(String id) {
        super(id);
    }
}
