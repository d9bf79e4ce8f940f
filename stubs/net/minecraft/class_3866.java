// Stand-in for the game class net.minecraft.class_3866 (furnace block entity): a furnace cooking each item in 200 ticks.
package net.minecraft;

public class class_3866 extends class_2609 {
    public class_3866(class_2338 pos) {
        super(pos, 200);
    }
}
