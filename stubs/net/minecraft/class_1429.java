// Stand-in for the game class net.minecraft.class_1429 (animal): love mode and breeding with a partner of the same type.
package net.minecraft;

import java.util.List;

public abstract class class_1429 extends class_1296 {
    private int loveTicks;

    public class_1429(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    // Plain animals of the stand-in (cow, pig, chicken, rabbit).
    static final class Stub extends class_1429 {
        Stub(class_1299<?> type, class_1937 world) { super(type, world); }
    }

    public void method_6476(int loveTicks) { this.loveTicks = loveTicks; }

    boolean inLove() { return loveTicks > 0; }

    @Override
    public void method_6007() {
        if (loveTicks > 0) {
            loveTicks--;
            seekPartner();
        }
        super.method_6007();
    }

    // Walks to another animal of its type in love; next to it both leave love mode and a baby appears.
    private void seekPartner() {
        List<class_1429> mates = method_73183().method_8390(class_1429.class, method_5829().method_1014(8),
                a -> a != this && a.method_5864() == method_5864() && a.inLove() && !a.method_6109());
        if (mates.isEmpty() || method_6109()) return;
        class_1429 mate = mates.get(0);
        if (method_5739(mate) > 2f) {
            method_5942().method_6335(mate, 1.0);
            return;
        }
        loveTicks = 0;
        mate.loveTicks = 0;
        setAge(6000);
        mate.setAge(6000);
        class_1297 baby = method_5864().method_5883(method_73183());
        if (baby == null) return;
        if (baby instanceof class_1296 b) b.setAge(-24000);
        baby.method_5808(method_23317(), method_23318(), method_23321(), method_36454(), 0);
        method_73183().method_8649(baby);
    }
}
