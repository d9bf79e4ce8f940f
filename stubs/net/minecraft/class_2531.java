// Stand-in for the game class net.minecraft.class_2531 (trapped chest block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2531 extends class_2281 {
    public class_2531(String id) {
        super(id);
    }
}
