// Stand-in for the game class net.minecraft.class_2389 (glass pane block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2389 extends class_2248 {
    public class_2389(String id) {
        super(id);
    }
}
