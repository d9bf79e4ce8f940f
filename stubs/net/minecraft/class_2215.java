// Stand-in for the game class net.minecraft.class_2215 (banner block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2215 extends class_2248 {
    public class_2215(String id) {
        super(id);
    }
}
