// Stand-in for the game class net.minecraft.class_1472 (sheep): wool colour and sheared state; wool grows back after a while.
package net.minecraft;

public class class_1472 extends class_1429 {
    private final class_1767 color = class_1767.field_7952;
    private boolean sheared;
    private int regrowTicks;

    public class_1472(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public class_1767 method_6633() { return color; }
    public boolean method_6629() { return sheared; }

    public void method_6635(boolean sheared) {
        this.sheared = sheared;
        this.regrowTicks = sheared ? 1200 : 0;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Regrows on a 1200-tick timer; the game's sheep regrow wool by eating grass.
        if (sheared && --regrowTicks <= 0) sheared = false;
    }
}
