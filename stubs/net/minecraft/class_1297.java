// Stand-in for the game class net.minecraft.class_1297 (entity base): position, velocity, box, rotation, riding and block collision.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Only two reasons here; the game also has unloading and dimension-change reasons.
     */
    public enum class_5529 {
        field_26998, // killed
        field_26999  // discarded
    }

    private final class_1299<?> type;
    protected class_1937 world;
    protected final class_5819 field_5974;
    protected final class_2945 field_6011;
    public int field_6012; // age in ticks

    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private double vx, vy, vz;
    private float yaw, pitch;
    protected boolean onGround;
    protected boolean horizontalCollision;
    private class_5529 removal;
    private boolean noGravity, invisible, invulnerable, silent, sprinting, customNameVisible;
    private class_2561 customName;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.field_5974 = class_5819.stubCreate(id * 341873128712L + System.nanoTime());
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.build();
    }

    protected void method_5693(class_2945.class_9222 builder) {
    }

    public void method_5674(class_2940<?> data) {
    }

    // ---- identity ----
    public class_1299<?> method_5864() { return type; }
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_1937 method_73183() { return world; }

    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }

    public void method_5665(class_2561 name) { this.customName = name; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    // ---- position and motion ----
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }

    public void method_5859(double x, double y, double z) { method_5814(x, y, z); }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    public class_243 method_18798() { return new class_243(vx, vy, vz); }

    public void method_18800(double x, double y, double z) {
        vx = x;
        vy = y;
        vz = z;
    }

    public void method_18799(class_243 v) { method_18800(v.field_1352, v.field_1351, v.field_1350); }

    public void method_5762(double x, double y, double z) { method_18800(vx + x, vy + y, vz + z); }

    public float method_36454() { return yaw; }
    public void method_36456(float yaw) { this.yaw = yaw; }
    public float method_36455() { return pitch; }
    public void method_36457(float pitch) { this.pitch = Math.max(-90f, Math.min(90f, pitch)); }

    public float method_5791() { return yaw; }
    public void method_5847(float headYaw) { }

    public float method_17682() { return type.dimensions().height(); }
    protected float width() { return type.dimensions().width(); }

    public float method_5751() { return method_17682() * 0.85f; }
    public double method_23320() { return y + method_5751(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public class_238 method_5829() {
        double w = width() / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    public class_243 method_5828(float tickDelta) {
        double p = Math.toRadians(pitch), q = Math.toRadians(yaw);
        return new class_243(-Math.sin(q) * Math.cos(p), -Math.sin(p), Math.cos(q) * Math.cos(p));
    }

    public class_2350 method_5735() {
        switch (Math.floorMod((int) Math.floor(yaw / 90.0 + 0.5), 4)) {
            case 0: return class_2350.field_11035;
            case 1: return class_2350.field_11039;
            case 2: return class_2350.field_11043;
            default: return class_2350.field_11034;
        }
    }

    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        double dx = x - cameraX, dy = y - cameraY, dz = z - cameraZ;
        // Range is the mean of width and height, at least 1, times 64; the game averages the box's
        // three sides (width twice) and also scales by a render distance multiplier, so a skeleton
        // (0.6 by 1.99) gets about 83 blocks here against about 68 in the game.
        double range = Math.max(1.0, (width() + method_17682()) / 2.0) * 64.0;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    // ---- flags ----
    public boolean method_24828() { return onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }
    public void method_5648(boolean invisible) { this.invisible = invisible; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void method_5803(boolean silent) { this.silent = silent; }
    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }
    protected boolean isInvulnerable() { return invulnerable; }
    protected boolean isSprinting() { return sprinting; }

    /**
     * Only a water block at eye level counts, and in full; the game reads the fluid there, so
     * waterlogged blocks count and the fluid's height matters.
     */
    public boolean method_5869() { return isWater(new class_2338((int) Math.floor(x), (int) Math.floor(method_23320()), (int) Math.floor(z))); }

    public boolean method_5810() { return true; }
    public boolean method_30949(class_1297 other) { return method_30948(other) && other.method_30948(this); }
    public boolean method_30948(class_1297 other) { return method_5733(); }
    public boolean method_5733() { return false; }
    public boolean method_31746() { return true; }

    // ---- life ----
    public boolean method_5805() { return removal == null; }
    public boolean method_31481() { return removal != null; }
    public void method_31472() { method_5650(class_5529.field_26999); }

    public void method_5650(class_5529 reason) {
        if (removal != null) return;
        removal = reason;
        method_5848();
        for (class_1297 p : new ArrayList<>(passengers)) p.method_5848();
    }

    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Any hit discards the entity, whatever its type or amount; in the game, damage types that
        // bypass invulnerability still get through.
        if (invulnerable || removal != null) return false;
        method_31472();
        return true;
    }

    // A change of dimension: the entity leaves this world's state and joins the other's.
    void stubMoveTo(class_1937 to) {
        world.stub.entities.remove(method_5628());
        world = to;
        to.method_8649(this);
    }

    public class_1297 method_61275(class_5454 target) {
        // Only the world reference changes; the game moves an entity to another dimension by
        // making a copy there and removing this one.
        if (target.stubWorld() != null) this.world = target.stubWorld();
        method_5808(target.stubPos().field_1352, target.stubPos().field_1351, target.stubPos().field_1350,
                target.stubYaw(), target.stubPitch());
        method_18799(target.stubVelocity());
        return this;
    }

    public class_1297 method_5731(class_5454 target) { return method_61275(target); }

    // ---- riding ----
    protected int maxPassengers() { return 1; }

    public boolean method_5804(class_1297 vehicle) {
        // The game also refuses a vehicle that is itself riding this entity somewhere down its
        // chain.
        if (vehicle == this || vehicle.passengers.size() >= vehicle.maxPassengers()) return false;
        method_5848();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        followVehicle();
        return true;
    }

    public void method_5848() {
        if (vehicle == null) return;
        class_1297 v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
        method_5814(v.x, v.y + v.method_17682(), v.z);
    }

    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public List<class_1297> method_5685() { return new ArrayList<>(passengers); }

    private void followVehicle() {
        method_5814(vehicle.x, vehicle.y + vehicle.method_17682() * 0.75, vehicle.z);
        method_18800(0, 0, 0);
    }

    // ---- ticking ----
    public void method_5773() {
        field_6012++;
        if (vehicle != null) {
            if (vehicle.method_31481()) method_5848();
            else followVehicle();
        }
    }

    // Moves with block collision: y first, then x, then z; a blocked walker on the ground steps up by its step height.
    public void method_5784(class_1313 type, class_243 movement) {
        double dx = movement.field_1352, dy = movement.field_1351, dz = movement.field_1350;
        double sx = x, sy = y, sz = z;
        double cy = clip(1, dy);
        method_5814(x, y + cy, z);
        // X always goes before z; the game moves first along whichever of the two is larger.
        double cx = clip(0, dx);
        method_5814(x + cx, y, z);
        double cz = clip(2, dz);
        method_5814(x, y, z + cz);
        boolean landed = dy < 0 && cy != dy;
        if ((cx != dx || cz != dz) && (onGround || landed) && stepHeight() > 0) {
            double ex = x, ey = y, ez = z;
            method_5814(sx, sy, sz);
            double up = clip(1, stepHeight());
            method_5814(x, y + up, z);
            double hx = clip(0, dx);
            method_5814(x + hx, y, z);
            double hz = clip(2, dz);
            method_5814(x, y, z + hz);
            method_5814(x, y + clip(1, -up), z);
            if (hx * hx + hz * hz > cx * cx + cz * cz + 1.0E-7) {
                cx = hx;
                cz = hz;
                landed = true;
            } else {
                method_5814(ex, ey, ez);
            }
        }
        onGround = landed;
        horizontalCollision = cx != dx || cz != dz;
        method_18800(cx != dx ? 0 : vx, cy != dy ? 0 : vy, cz != dz ? 0 : vz);
    }

    protected float stepHeight() { return 0f; }

    // Shortens a move along one axis (0 x, 1 y, 2 z) so the box stops at the first full solid block.
    private double clip(int axis, double d) {
        if (d == 0) return 0;
        double w = width() / 2.0, h = method_17682(), e = 1.0E-7;
        double[] min = {x - w, y, z - w};
        double[] max = {x + w, y + h, z + w};
        double[] lo = min.clone(), hi = max.clone();
        if (d > 0) hi[axis] += d; else lo[axis] += d;
        for (int bx = (int) Math.floor(lo[0] + e); bx <= (int) Math.floor(hi[0] - e); bx++) {
            for (int by = (int) Math.floor(lo[1] + e); by <= (int) Math.floor(hi[1] - e); by++) {
                for (int bz = (int) Math.floor(lo[2] + e); bz <= (int) Math.floor(hi[2] - e); bz++) {
                    // Every solid block is a full cube here; the game uses each block's collision
                    // shape, so slabs and fences collide differently.
                    if (!isSolid(new class_2338(bx, by, bz))) continue;
                    int[] b = {bx, by, bz};
                    if (d > 0 && b[axis] >= max[axis] - e) d = Math.min(d, b[axis] - max[axis]);
                    else if (d < 0 && b[axis] + 1 <= min[axis] + e) d = Math.max(d, b[axis] + 1 - min[axis]);
                }
            }
        }
        return d;
    }

    protected boolean isSolid(class_2338 pos) {
        return world != null && world.method_8320(pos).method_26204().stubSolid();
    }

    protected boolean isWater(class_2338 pos) {
        return world != null && world.method_8320(pos).method_26204() == class_2246.field_10382;
    }

    // One tick of free flight for projectiles and dropped things; true when a block stopped it.
    protected boolean flyStep(double gravity, double drag) {
        if (!noGravity) vy -= gravity;
        double ox = vx, oy = vy, oz = vz;
        method_5784(class_1313.field_6308, new class_243(vx, vy, vz));
        boolean hit = ox != vx || oy != vy || oz != vz;
        method_18800(vx * drag, vy * drag, vz * drag);
        return hit;
    }

    // Line of sight from eye to eye, stepping through the blocks in between.
    public boolean method_6057(class_1297 other) {
        // No same-world or 128-block check, unlike the game; sampling four points per block can
        // miss a block clipped only at a corner.
        class_243 a = method_33571(), b = other.method_33571();
        double dist = a.method_1022(b);
        int steps = (int) Math.ceil(dist * 4);
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            class_2338 p = class_2338.method_49637(a.field_1352 + (b.field_1352 - a.field_1352) * t,
                    a.field_1351 + (b.field_1351 - a.field_1351) * t, a.field_1350 + (b.field_1350 - a.field_1350) * t);
            if (isSolid(p)) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
