// Stand-in for the game class net.minecraft.class_1321 (tameable animal): tamed state with an owner, and it follows its owner.
package net.minecraft;

import java.util.UUID;

public abstract class class_1321 extends class_1429 {
    private UUID owner;

    public class_1321(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6181() { return owner != null; }

    public void stubTame(class_1657 owner) { this.owner = owner == null ? null : owner.method_5667(); }

    // A tamed pet walks back to its owner when more than 10 blocks away.
    @Override
    public void method_6007() {
        if (owner != null) {
            for (class_1657 p : method_73183().method_8390(class_1657.class, method_5829().method_1014(32), p -> owner.equals(p.method_5667()))) {
                if (method_5739(p) > 10f) method_5942().method_6335(p, 1.2);
                break;
            }
        }
        super.method_6007();
    }

    // Wolves and cats of the stand-in.
    static final class Stub extends class_1321 {
        Stub(class_1299<?> type, class_1937 world) { super(type, world); }
    }
}
