// Stand-in for the game class net.minecraft.class_1747 (block item): an item that places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(String id, class_2248 block) {
        super(id);
        this.block = block;
    }

    public class_2248 method_7711() { return block; }
}
