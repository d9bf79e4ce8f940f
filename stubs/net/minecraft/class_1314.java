// Stand-in for the game class net.minecraft.class_1314 (path-aware mob): the mob that navigates; base of the companion and of the stand-in's animals and monsters.
package net.minecraft;

public abstract class class_1314 extends class_1308 {
    public class_1314(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    // Teleports to the point; fails when a full block fills the spot.
    public boolean method_6082(double x, double y, double z, boolean particleEffects) {
        // Ignores particleEffects; the game also lowers the point to the ground beneath.
        class_2338 feet = class_2338.method_49637(x, y, z);
        if (isSolid(feet) || isSolid(feet.method_10084())) return false;
        method_5814(x, y, z);
        method_18800(0, 0, 0);
        method_5942().method_6340();
        return true;
    }
}
