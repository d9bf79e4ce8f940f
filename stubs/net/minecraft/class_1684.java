// Stand-in for the game class net.minecraft.class_1684 (thrown ender pearl): flies under gravity and breaks on the first block it meets.
package net.minecraft;

public class class_1684 extends class_1297 {
    public class_1684(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Lands without teleporting its thrower, unlike the game's pearl.
        if (flyStep(0.03, 0.99)) method_31472();
    }
}
