// Stand-in for the game class net.minecraft.class_2577 (carpet block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2577 extends class_2248 {
    public class_2577(String id) {
        super(id);
    }
}
