// Stand-in for the game class net.minecraft.class_2527 (torch block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2527 extends class_2248 {
    public class_2527(String id) {
        super(id);
    }
}
