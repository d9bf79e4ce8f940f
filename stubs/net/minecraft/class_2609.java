// Stand-in for the game class net.minecraft.class_2609 (furnace-like block entity): input, fuel and output slots; burns fuel to smelt each input after a fixed cook time.
package net.minecraft;

import java.util.Map;

public abstract class class_2609 extends class_2586.StubContainer {
    private static final Map<String, String> RESULTS = Map.ofEntries(
            Map.entry("raw_iron", "iron_ingot"), Map.entry("iron_ore", "iron_ingot"),
            Map.entry("deepslate_iron_ore", "iron_ingot"), Map.entry("raw_gold", "gold_ingot"),
            Map.entry("gold_ore", "gold_ingot"), Map.entry("deepslate_gold_ore", "gold_ingot"),
            Map.entry("raw_copper", "copper_ingot"), Map.entry("copper_ore", "copper_ingot"),
            Map.entry("deepslate_copper_ore", "copper_ingot"), Map.entry("beef", "cooked_beef"),
            Map.entry("porkchop", "cooked_porkchop"), Map.entry("chicken", "cooked_chicken"),
            Map.entry("mutton", "cooked_mutton"), Map.entry("rabbit", "cooked_rabbit"), Map.entry("cod", "cooked_cod"),
            Map.entry("salmon", "cooked_salmon"), Map.entry("potato", "baked_potato"), Map.entry("kelp", "dried_kelp"),
            Map.entry("sand", "glass"), Map.entry("red_sand", "glass"), Map.entry("cobblestone", "stone"),
            Map.entry("stone", "smooth_stone"), Map.entry("clay_ball", "brick"), Map.entry("netherrack", "nether_brick"),
            Map.entry("cactus", "green_dye"), Map.entry("wet_sponge", "sponge"));

    private final int cookTicks;
    private int burnLeft;
    private int cookProgress;

    protected class_2609(class_2338 pos, int cookTicks) {
        super(pos, 3);
        this.cookTicks = cookTicks;
    }

    // What one item of the stack smelts into (logs and wood give charcoal), or the empty stack.
    public static class_1799 stubResult(class_1799 input) {
        if (input.method_7960()) return class_1799.field_8037;
        String id = class_7923.field_41178.method_10221(input.method_7909()).method_12832();
        String out = id.endsWith("_log") || id.endsWith("_wood") ? "charcoal" : RESULTS.get(id);
        return out == null ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_63535(class_2960.method_60656(out)), 1);
    }

    // Ticks of burning one item of the stack gives, 0 for things that do not burn.
    static int stubFuelTicks(class_1799 fuel) {
        if (fuel.method_7960()) return 0;
        String id = class_7923.field_41178.method_10221(fuel.method_7909()).method_12832();
        if (id.equals("lava_bucket")) return 20000;
        if (id.equals("coal_block")) return 16000;
        // The game gives a dried kelp block 4001 ticks, one more than here.
        if (id.equals("dried_kelp_block")) return 4000;
        if (id.equals("blaze_rod")) return 2400;
        if (id.equals("coal") || id.equals("charcoal")) return 1600;
        if (id.equals("stick")) return 100;
        return id.endsWith("_planks") || id.endsWith("_log") || id.endsWith("_wood") ? 300 : 0;
    }

    @Override
    public void stubTick() {
        class_1799 result = stubResult(stubSlots[0]);
        class_1799 out = stubSlots[2];
        boolean canCook = !result.method_7960() && (out.method_7960()
                || class_1799.method_31577(out, result) && out.method_7947() < out.method_7914());
        if (burnLeft <= 0 && canCook && stubFuelTicks(stubSlots[1]) > 0) {
            burnLeft = stubFuelTicks(stubSlots[1]);
            stubSlots[1].method_7934(1);
            // A used lava bucket leaves nothing here, where the game leaves an empty bucket in the
            // fuel slot.
            if (stubSlots[1].method_7960()) stubSlots[1] = class_1799.field_8037;
        }
        if (burnLeft > 0) {
            burnLeft--;
            if (canCook && ++cookProgress >= cookTicks) {
                cookProgress = 0;
                stubSlots[0].method_7934(1);
                if (stubSlots[0].method_7960()) stubSlots[0] = class_1799.field_8037;
                if (out.method_7960()) stubSlots[2] = result;
                else out.method_7933(1);
            }
        }
        // Only a blocked input resets progress here; with no fuel the game also drains progress by
        // two per tick, while here it holds.
        if (!canCook) cookProgress = 0;
    }
}
