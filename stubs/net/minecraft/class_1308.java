// Stand-in for the game class net.minecraft.class_1308 (mob): navigation, attack target, leash and the mob hooks run from its tick.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation;
    private class_1309 target;
    private class_1297 leashHolder;

    public class_1308(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.navigation = method_5965(world);
        method_5959();
    }

    public static class_5132.class_5133 method_26828() {
        return new class_5132.class_5133()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23717, 16.0);
    }

    protected class_1408 method_5965(class_1937 world) { return new class_1409(this, world); }

    // Sets up the mob's goals; the stand-in mobs have none beyond what their tick does.
    protected void method_5959() {
    }

    public class_1408 method_5942() { return navigation; }
    public boolean method_6150() { return !navigation.method_6357(); }

    public class_1309 method_5968() { return target; }
    protected void setTarget(class_1309 target) { this.target = target; }

    /**
     * Ignores sendPacket, which in the game decides whether clients are told of the leash.
     */
    public void method_60964(class_1297 holder, boolean sendPacket) { this.leashHolder = holder; }

    // Despawn check, run every tick: a mob that may despawn goes once no player is within 128 blocks.
    public void method_5982() {
        if (method_17326() || method_5947()) return;
        class_1657 player = method_73183().method_18460(this, -1);
        if (player == null) return;
        double d = method_5858(player);
        if (d > 128 * 128 && method_5974(d)) method_31472();
    }

    /**
     * Always false in this stub, where the game's default is true, so here only mobs that override
     * it, such as hostile ones, can despawn.
     */
    public boolean method_5974(double distanceSquared) { return false; }
    public boolean method_5947() { return method_5765(); }
    public boolean method_17326() { return false; }

    double movementSpeed() { return attribute(class_5134.field_23719); }

    @Override
    public void method_5773() {
        method_5982();
        if (method_31481()) return;
        super.method_5773();
    }

    @Override
    public void method_6007() {
        if (leashHolder != null) {
            if (leashHolder.method_31481()) leashHolder = null;
            else if (method_5739(leashHolder) > 6f)
                navigation.method_6337(leashHolder.method_23317(), leashHolder.method_23318(), leashHolder.method_23321(), 1.0);
        }
        navigation.tick();
        super.method_6007();
    }

    @Override
    protected void onDamaged(class_1282 source) {
        if (source.method_5529() instanceof class_1309 attacker && attacker != this) onAttacked(attacker);
    }

    protected void onAttacked(class_1309 attacker) {
    }
}
