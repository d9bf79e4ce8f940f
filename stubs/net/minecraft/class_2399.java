// Stand-in for the game class net.minecraft.class_2399 (ladder block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2399 extends class_2248 {
    public class_2399(String id) {
        super(id);
    }
}
