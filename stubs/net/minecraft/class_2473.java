// Stand-in for the game class net.minecraft.class_2473 (sapling block): bone meal turns it into a trunk of its wood's log, four blocks tall.
package net.minecraft;

public class class_2473 extends class_2248 implements class_2256 {
    private final String log;

    public class_2473(String id) {
        super(id);
        log = id.replace("_sapling", "").replace("_propagule", "") + "_log";
    }

    @Override
    public boolean method_9651(class_1937 world, class_2338 pos, class_2680 state) {
        return class_7923.field_41175.method_10250(class_2960.method_60656(log));
    }

    @Override
    public void method_9652(class_3218 world, class_5819 random, class_2338 pos, class_2680 state) {
        class_2680 trunk = class_7923.field_41175.method_63535(class_2960.method_60656(log)).method_9564();
        world.method_8652(pos, trunk, 3);
        for (int up = 1; up < 4 && world.method_8320(pos.method_10086(up)).method_26215(); up++) {
            world.method_8652(pos.method_10086(up), trunk, 3);
        }
    }
}
