// Stand-in for the game class net.minecraft.class_1657 (player): profile, inventory, hunger, abilities, experience and item pickup; the
// client and server player of one person are twins that share inventory, hunger and abilities and move together.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    // The same person's player on the other side (client player <-> server player), or null.
    public class_1657 stubTwin;
    public int field_7520;        // experience level
    public class_1297 field_7513; // fishing bobber, when one is out
    private final GameProfile profile;
    private final class_1661 inventory;
    private final class_1702 hunger = new class_1702();
    private final class_1656 abilities = new class_1656();
    private int xpPoints;
    private int attackTicks;
    private long lastMoveTime = -1;

    protected class_1657(class_1937 world, GameProfile profile, class_1661 sharedInventory) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        this.uuid = profile.id();
        this.inventory = sharedInventory != null ? sharedInventory : new class_1661(this);
    }

    // Hunger and abilities are kept once per person, on the server player.
    private class_1657 core() {
        return this instanceof class_3222 || stubTwin == null ? this : stubTwin;
    }

    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }
    public class_1702 method_7344() { return core().hunger; }
    public class_1656 method_31549() { return core().abilities; }
    boolean creative() { return method_31549().creative; }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }

    /**
     * Always 1.62 here; in the game the eye height drops when the player sneaks, swims or glides.
     */
    @Override
    public float method_5751() { return 1.62f; }

    // Shows a message to the person; only a player with a client twin has someone to show it to.
    public void method_7353(class_2561 text, boolean overlay) {
        if (stubTwin instanceof class_746 client) client.method_7353(text, overlay);
    }

    // ---- twins move and heal together ----
    @Override
    public void method_5814(double x, double y, double z) {
        super.method_5814(x, y, z);
        class_1657 t = stubTwin;
        if (t != null && (t.method_23317() != x || t.method_23318() != y || t.method_23321() != z)) t.method_5814(x, y, z);
    }

    // The client twin goes along, into a new client view of that world, which becomes the client's world.
    @Override
    void stubMoveTo(class_1937 to) {
        super.stubMoveTo(to);
        if (stubTwin instanceof class_746 client && client.method_73183().stub != to.stub) {
            class_638 view = new class_638(to.stub);
            client.stubMoveTo(view);
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1724 == client) mc.field_1687 = view;
        }
    }

    @Override
    public void method_6033(float health) {
        super.method_6033(health);
        if (stubTwin != null && stubTwin.method_6032() != method_6032()) stubTwin.method_6033(method_6032());
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Invulnerable abilities refuse every source here; the game still lets damage types that
        // bypass invulnerability, such as falling out of the world, through.
        return !method_31549().invulnerable && super.method_64397(world, source, amount);
    }

    // A dead player stays in the world until the game respawns it.
    @Override
    protected void onDeath(class_1282 source) {
    }

    // ---- equipment lives in the inventory ----
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.stubMainHand() : inventory.method_5438(slot.inventorySlot());
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        inventory.method_5447(slot == class_1304.field_6173 ? inventory.stubSelectedSlot : slot.inventorySlot(), stack);
    }

    // Throws the stack out in front of the player as an item entity.
    public class_1542 method_7328(class_1799 stack, boolean throwRandomly) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(method_73183(), method_23317(), method_23320() - 0.3, method_23321(), stack);
        class_243 look = throwRandomly ? new class_243(field_5974.method_43057() - 0.5, 0.2, field_5974.method_43057() - 0.5) : method_5828(1f);
        item.method_18800(look.field_1352 * 0.3, look.field_1351 * 0.3 + 0.1, look.field_1350 * 0.3);
        item.method_6982(40);
        method_73183().method_8649(item);
        return item;
    }

    // ---- experience ----
    private int pointsForNextLevel() {
        return field_7520 >= 30 ? 112 + (field_7520 - 30) * 9 : field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }

    public void method_7255(int points) {
        xpPoints += points;
        while (xpPoints >= pointsForNextLevel()) {
            xpPoints -= pointsForNextLevel();
            field_7520++;
        }
        if (stubTwin != null) {
            stubTwin.field_7520 = field_7520;
            stubTwin.xpPoints = xpPoints;
        }
    }

    // ---- attacking ----
    public float method_7261(float tickDelta) { return Math.min(1f, (attackTicks + tickDelta) / 5f); }

    @Override
    public void method_6104(class_1268 hand) {
        super.method_6104(hand);
        attackTicks = 0;
    }

    // ---- ticking ----
    @Override
    public void method_5773() {
        attackTicks++;
        super.method_5773();
    }

    // Runs once per world tick for the twins together: movement, item pickup and hunger.
    @Override
    public void method_6007() {
        long now = method_73183().method_75260();
        if (stubTwin != null && stubTwin.lastMoveTime == now) return;
        lastMoveTime = now;
        double px = method_23317(), pz = method_23321();
        super.method_6007();
        double moved = Math.hypot(method_23317() - px, method_23321() - pz);
        method_7344().method_7583((float) moved * (isSprinting() ? 0.1f : 0.01f));
        // A server player with no client of its own (a mod's stand-in player) has no connection ticking it in the
        // game, so it never picks items up.
        if (!(this instanceof class_3222) || stubTwin != null)
        for (class_1542 item : method_73183().method_8390(class_1542.class, method_5829().method_1014(1.5), class_1542::canPickUp)) {
            // Items are collected from the box grown by 1.5 on every side; the game grows the
            // player's box by 1 sideways and 0.5 up and down.
            class_1799 stack = item.method_6983();
            inventory.method_7394(stack);
            if (stack.method_7960()) item.method_31472();
        }
        if (!creative()) method_7344().tick(this);
    }

    @Override
    public void method_6091(class_243 movementInput) {
        if (!method_31549().field_7479) {
            super.method_6091(movementInput);
            return;
        }
        method_5784(class_1313.field_6308, method_18798());
        method_18799(method_18798().method_1021(0.91));
    }
}
