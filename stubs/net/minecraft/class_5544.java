// Stand-in for the game class net.minecraft.class_5544 (candle block): a block type the mod tests with instanceof.
package net.minecraft;

public class class_5544 extends class_2248 {
    public class_5544(String id) {
        super(id);
    }
}
