// Stand-in for the game class net.minecraft.class_1542 (dropped item entity): a stack that falls, waits out its pickup delay and despawns after five minutes.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;

    public class_1542(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.ITEM, world);
        this.stack = stack;
        this.pickupDelay = 10;
        method_5814(x, y, z);
        method_18800(field_5974.method_43057() * 0.2 - 0.1, 0.2, field_5974.method_43057() * 0.2 - 0.1);
    }

    public class_1799 method_6983() { return stack; }
    public void stubSetStack(class_1799 stack) { this.stack = stack; }
    public void method_6982(int pickupDelay) { this.pickupDelay = pickupDelay; }
    boolean canPickUp() { return pickupDelay == 0; }

    @Override
    public class_2561 method_5477() { return stack.method_7964(); }

    /**
     * Never merges with nearby item entities holding the same stack, as the game's items do.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (pickupDelay > 0) pickupDelay--;
        flyStep(0.04, 0.98);
        if (method_24828()) {
            class_243 v = method_18798();
            method_18800(v.field_1352 * 0.6, v.field_1351, v.field_1350 * 0.6);
        }
        if (stack.method_7960() || field_6012 >= 6000) method_31472();
    }
}
