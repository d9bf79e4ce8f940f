// Stand-in for the game class net.minecraft.class_1690 (boat): carries two riders, floats up through water and rests on its surface.
package net.minecraft;

public class class_1690 extends class_1297 {
    public class_1690(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected int maxPassengers() { return 2; }

    @Override
    public void method_5773() {
        super.method_5773();
        boolean water = isWater(method_24515());
        class_243 v = method_18798();
        if (water) method_18800(v.field_1352 * 0.9, Math.min(0.1, v.field_1351 + 0.04), v.field_1350 * 0.9);
        flyStep(water ? 0 : 0.04, water ? 1.0 : 0.9);
    }
}
