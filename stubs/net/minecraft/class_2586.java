// Stand-in for the game class net.minecraft.class_2586 (block entity): the extra state of a block at a position, ticked by its world.
package net.minecraft;

import java.util.Arrays;

public abstract class class_2586 {
    protected final class_2338 stubPos;
    protected class_1937 stubWorld;

    protected class_2586(class_2338 pos) {
        this.stubPos = pos.method_10062();
    }

    // Set by the world when the block entity is placed.
    public void stubSetWorld(class_1937 world) { this.stubWorld = world; }

    // Marks the contents as changed; nothing is saved in the stand-in.
    public void method_5431() {
    }

    // One game tick of work (smelting, brewing ...); most block entities do nothing.
    public void stubTick() {
    }

    // A block entity holding a fixed number of item slots.
    public abstract static class StubContainer extends class_2586 implements class_1263 {
        protected final class_1799[] stubSlots;

        protected StubContainer(class_2338 pos, int size) {
            super(pos);
            stubSlots = new class_1799[size];
            Arrays.fill(stubSlots, class_1799.field_8037);
        }

        @Override
        public int method_5439() { return stubSlots.length; }

        @Override
        public class_1799 method_5438(int slot) { return stubSlots[slot]; }

        @Override
        public void method_5447(int slot, class_1799 stack) { stubSlots[slot] = stack; }
    }
}
