// Stand-in for the game class net.minecraft.class_2195 (attached stem block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2195 extends class_2248 {
    public class_2195(String id) {
        super(id);
    }
}
