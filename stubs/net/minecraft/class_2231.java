// Stand-in for the game class net.minecraft.class_2231 (pressure plate block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2231 extends class_2248 {
    public class_2231(String id) {
        super(id);
    }
}
