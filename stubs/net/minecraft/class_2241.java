// Stand-in for the game class net.minecraft.class_2241 (rail block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2241 extends class_2248 {
    public class_2241(String id) {
        super(id);
    }
}
