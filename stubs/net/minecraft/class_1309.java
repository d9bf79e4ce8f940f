// Stand-in for the game class net.minecraft.class_1309 (living entity): health, damage and death, equipment, status effects, air and walking physics.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    public float field_6241; // head yaw
    public float field_6283; // body yaw
    public int field_6235;   // ticks left of the hurt flash
    private float health;
    private int air = 300;
    private int swingTicks;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
        this.health = method_6063();
    }

    private final Map<class_1320, class_1324> attributes = new LinkedHashMap<>();

    protected double attribute(class_6880<class_1320> attribute) {
        class_1324 instance = attributes.get(attribute.comp_349());
        return instance != null ? instance.method_6194() : class_5132.stubDefaults(method_5864()).stubValue(attribute.comp_349());
    }

    // The entity's own instance of an attribute, starting from the type's default.
    public class_1324 method_5996(class_6880<class_1320> attribute) {
        return attributes.computeIfAbsent(attribute.comp_349(), a -> new class_1324(attribute(attribute)));
    }

    // Jump: upward push, keeping the horizontal motion.
    public void method_6043() {
        class_243 v = method_18798();
        method_18799(new class_243(v.field_1352, 0.42, v.field_1350));
    }

    // ---- health ----
    public float method_6032() { return health; }
    public float method_6063() { return (float) attribute(class_5134.field_23716); }
    public void method_6033(float health) { this.health = Math.max(0f, Math.min(method_6063(), health)); }
    public boolean method_29504() { return health <= 0f; }

    @Override
    public boolean method_5805() { return !method_31481() && health > 0f; }

    public class_8109 method_48923() { return new class_8109(); }

    /**
     * Any positive hit takes off the full amount here, with no armour or effect reduction, and
     * every hit is refused while the 10-tick hurt flash runs. In the game, damage is reduced by
     * armour, and a harder hit in that window still gets through for the amount above the last
     * one.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (isInvulnerable() || !method_5805() || field_6235 > 0 || amount <= 0) return false;
        method_6033(health - amount);
        field_6235 = 10;
        onDamaged(source);
        if (method_29504()) onDeath(source);
        return true;
    }

    protected void onDamaged(class_1282 source) {
    }

    protected void onDeath(class_1282 source) {
        // Food animals drop their raw meat (the stand-in has no loot tables)
        String meat = java.util.Map.of("cow", "beef", "pig", "porkchop", "chicken", "chicken", "sheep", "mutton").get(method_5864().method_35050());
        if (meat != null) method_73183().method_8649(new class_1542(method_73183(), method_23317(), method_23318() + 0.5, method_23321(),
                new class_1799(class_7923.field_41178.method_63535(class_2960.method_60656(meat)))));
        method_5650(class_5529.field_26998);
    }

    // ---- rotation ----
    @Override
    public float method_5791() { return field_6241; }
    @Override
    public void method_5847(float headYaw) { this.field_6241 = headYaw; }
    public void method_5636(float bodyYaw) { this.field_6283 = bodyYaw; }
    public float method_73188() { return field_6283; }

    @Override
    public float method_5751() { return method_17682() * 0.85f; }

    public boolean method_6113() { return false; }
    public boolean method_6128() { return false; }

    public int method_5669() { return air; }

    public void method_6104(class_1268 hand) { swingTicks = 6; }

    // ---- equipment ----
    public class_1306 method_6068() { return class_1306.field_6183; }

    public class_1799 method_6118(class_1304 slot) {
        class_1799 stack = equipment.get(slot);
        return stack != null ? stack : class_1799.field_8037;
    }

    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }

    public class_1799 method_6047() { return method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return method_6118(class_1304.field_6171); }

    // ---- status effects ----
    public boolean method_6092(class_1293 effect) {
        // Any current effect of the same type is always replaced and true returned; the game
        // merges with the existing effect and refuses effects the entity cannot have.
        effects.put(effect.method_5579().comp_349(), effect);
        if (effect.method_5579() == class_1294.field_5905) method_5648(true);
        return true;
    }

    // Removes the given effect (every effect when null); true when something was removed.
    public boolean stubClearEffects(class_6880<class_1291> only) {
        List<class_1293> gone = new ArrayList<>();
        for (class_1293 e : effects.values()) if (only == null || e.method_5579() == only) gone.add(e);
        for (class_1293 e : gone) {
            effects.remove(e.method_5579().comp_349());
            if (e.method_5579() == class_1294.field_5905) method_5648(false);
        }
        return !gone.isEmpty();
    }

    // ---- ticking ----
    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6235 > 0) field_6235--;
        if (swingTicks > 0) swingTicks--;
        effects.values().removeIf(e -> {
            boolean over = !e.tick();
            if (over && e.method_5579() == class_1294.field_5905) method_5648(false);
            return over;
        });
        tickAir();
        if (method_5805() && !method_5765()) method_6007();
    }

    private void tickAir() {
        if (!method_5869()) {
            air = Math.min(300, air + 4);
            return;
        }
        if (--air <= -20) {
            air = 0;
            if (method_73183() instanceof class_3218 sw) method_64397(sw, method_48923().drown(), 2f);
        }
    }

    // Movement step of a living entity: moves by its velocity through travel (method_6091), then pushes
    // aside the pushable living entities it overlaps.
    public void method_6007() {
        method_6091(class_243.field_1353);
        if (!method_5810()) return;
        for (class_1297 other : method_73183().method_8333(this, method_5829(), e -> e instanceof class_1309 && e.method_5810())) {
            double dx = other.method_23317() - method_23317(), dz = other.method_23321() - method_23321();
            double d = Math.max(Math.abs(dx), Math.abs(dz));
            if (d < 0.01) continue;
            other.method_5762(dx / d * 0.05, 0, dz / d * 0.05);
        }
    }

    @Override
    protected float stepHeight() { return (float) attribute(class_5134.field_47761); }

    // Travel: move with block collision, then gravity and ground friction or air drag.
    public void method_6091(class_243 movementInput) {
        boolean water = isWater(method_24515());
        // The movement input is never used; the game's travel speeds the entity up along it.
        method_5784(class_1313.field_6308, method_18798());
        class_243 v = method_18798();
        double g = method_5740() ? 0 : attribute(class_5134.field_49078);
        // On the ground this keeps 0.6 of the horizontal speed, where the game keeps the block's
        // slipperiness times 0.91, which is 0.546 for most blocks.
        double f = water ? 0.8 : method_24828() ? 0.6 : 0.91;
        method_18800(v.field_1352 * f, (v.field_1351 - (water ? g / 4 : g)) * (water ? 0.8 : 0.98), v.field_1350 * f);
    }
}
