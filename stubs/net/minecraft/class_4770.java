// Stand-in for the game class net.minecraft.class_4770 (fire block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_4770 extends class_2248 {
    public class_4770(String id) {
        super(id);
    }
}
