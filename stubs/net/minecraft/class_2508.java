// Stand-in for the game class net.minecraft.class_2508 (standing sign block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2508 extends class_2248 {
    public class_2508(String id) {
        super(id);
    }
}
