// Stand-in for the game class net.minecraft.class_5777 (small dripleaf block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_5777 extends class_2248 {
    public class_5777(String id) {
        super(id);
    }
}
