// Stand-in for the game class net.minecraft.class_3749 (lantern block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_3749 extends class_2248 {
    public class_3749(String id) {
        super(id);
    }
}
