// Stand-in for the game class net.minecraft.class_2513 (stem block): a pumpkin or melon stem with an age 0-7; bone meal grows it like a crop.
package net.minecraft;

public class class_2513 extends class_2248 implements class_2256 {
    public class_2513(String id) {
        super(id);
    }

    @Override
    public boolean method_9651(class_1937 world, class_2338 pos, class_2680 state) { return class_2302.stubCanGrow(state); }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        class_2302.stubGrow(world, random, pos, state);
    }
}
