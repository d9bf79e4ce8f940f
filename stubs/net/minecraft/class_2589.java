// Stand-in for the game class net.minecraft.class_2589 (brewing stand block entity): bottle slots 0-2, ingredient 3, blaze powder fuel 4; a brew takes 400 ticks and uses up the ingredient.
package net.minecraft;

public class class_2589 extends class_2586.StubContainer {
    private int fuelLeft;
    private int brewProgress;

    public class_2589(class_2338 pos) {
        super(pos, 5);
    }

    @Override
    public void stubTick() {
        boolean bottles = !stubSlots[0].method_7960() || !stubSlots[1].method_7960() || !stubSlots[2].method_7960();
        if (stubSlots[3].method_7960() || !bottles) {
            brewProgress = 0;
            return;
        }
        if (fuelLeft <= 0 && !stubSlots[4].method_7960()
                && class_7923.field_41178.method_10221(stubSlots[4].method_7909()).method_12832().equals("blaze_powder")) {
            fuelLeft = 20;
            stubSlots[4].method_7934(1);
            if (stubSlots[4].method_7960()) stubSlots[4] = class_1799.field_8037;
        }
        if (fuelLeft <= 0) return;
        if (++brewProgress >= 400) {
            brewProgress = 0;
            fuelLeft--;
            stubSlots[3].method_7934(1);
            if (stubSlots[3].method_7960()) stubSlots[3] = class_1799.field_8037;
        }
    }
}
