// Stand-in for the game class net.minecraft.class_1408 (entity navigation): walks its mob straight toward a target point, one step per tick.
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 mob;
    protected final class_1937 world;
    private class_243 target;
    private double speed;
    private double bestDistance;
    private int stuckTicks;

    public class_1408(class_1308 mob, class_1937 world) {
        this.mob = mob;
        this.world = world;
    }

    /**
     * Always true, even where the game finds no path and returns false.
     */
    public boolean method_6337(double x, double y, double z, double speed) {
        this.target = new class_243(x, y, z);
        this.speed = speed;
        this.bestDistance = Double.MAX_VALUE;
        this.stuckTicks = 0;
        return true;
    }

    public boolean method_6335(class_1297 entity, double speed) {
        return method_6337(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed);
    }

    public void method_6340() { target = null; }

    public boolean method_6357() { return target == null; }

    // Sets the mob's velocity for this tick: horizontal (3D when it has no gravity) toward the target,
    // and a jump when a block is in the way. Stops on arrival or after 100 ticks without progress.
    void tick() {
        if (target == null) return;
        boolean flying = mob.method_5740();
        double dx = target.field_1352 - mob.method_23317();
        double dy = flying ? target.field_1351 - mob.method_23318() : 0;
        double dz = target.field_1350 - mob.method_23321();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.5) {
            target = null;
            return;
        }
        if (dist < bestDistance - 0.01) {
            bestDistance = dist;
            stuckTicks = 0;
        } else if (++stuckTicks > 100) {
            target = null;
            return;
        }
        double step = Math.min(dist, speed * mob.movementSpeed());
        class_243 v = mob.method_18798();
        double vy = flying ? dy / dist * step : v.field_1351;
        if (!flying && mob.method_24828() && mob.horizontalCollision) vy = 0.42;
        mob.method_18800(dx / dist * step, vy, dz / dist * step);
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5847(yaw);
    }
}
