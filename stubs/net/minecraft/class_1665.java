// Stand-in for the game class net.minecraft.class_1665 (arrow-like projectile): flies under gravity, hurts the first living thing it meets, sticks in blocks.
package net.minecraft;

import java.util.List;

public abstract class class_1665 extends class_1297 {
    /**
     * Two constants only; the game's enum also has a creative-only one.
     */
    public enum class_1666 {
        field_7592, // may not be picked up
        field_7593  // may be picked up
    }

    public class_1666 field_7572 = class_1666.field_7592;
    private double damage = 2.0;
    private class_1297 owner;
    private boolean inGround;

    public class_1665(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public void method_7432(class_1297 owner) { this.owner = owner; }
    public void method_7438(double damage) { this.damage = damage; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (inGround) {
            if (field_6012 >= 1200) method_31472();
            return;
        }
        double speed = method_18798().method_1033();
        List<class_1309> hit = method_73183().method_8390(class_1309.class, method_5829().method_1014(0.3),
                e -> e != owner && e.method_5805());
        if (!hit.isEmpty()) {
            if (method_73183() instanceof class_3218 sw) {
                // No random critical bonus is added, unlike the game's critical arrows.
                hit.get(0).method_64397(sw, sw.method_48963().arrow(this, owner), (float) Math.ceil(speed * damage));
            }
            method_31472();
            return;
        }
        if (flyStep(0.05, 0.99)) {
            inGround = true;
            method_18800(0, 0, 0);
        }
    }
}
