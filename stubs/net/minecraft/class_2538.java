// Stand-in for the game class net.minecraft.class_2538 (tripwire block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_2538 extends class_2248 {
    public class_2538(String id) {
        super(id);
    }
}
