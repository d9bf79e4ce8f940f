// Stand-in for the game class net.minecraft.class_1959 (biome): a biome value registered under its id in the shared biome registry.
package net.minecraft;

public class class_1959 {
    private static final class_2378<class_1959> REGISTRY = class_5455.stubShared().method_30530(class_7924.field_41236);

    static {
        String[] ids = {"plains", "sunflower_plains", "snowy_plains", "ice_spikes", "desert", "swamp", "mangrove_swamp",
                "forest", "flower_forest", "birch_forest", "dark_forest", "pale_garden", "old_growth_birch_forest",
                "old_growth_pine_taiga", "old_growth_spruce_taiga", "taiga", "snowy_taiga", "savanna",
                "savanna_plateau", "windswept_hills", "windswept_gravelly_hills", "windswept_forest",
                "windswept_savanna", "jungle", "sparse_jungle", "bamboo_jungle", "badlands", "eroded_badlands",
                "wooded_badlands", "meadow", "cherry_grove", "grove", "snowy_slopes", "frozen_peaks", "jagged_peaks",
                "stony_peaks", "river", "frozen_river", "beach", "snowy_beach", "stony_shore", "warm_ocean",
                "lukewarm_ocean", "deep_lukewarm_ocean", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean",
                "frozen_ocean", "deep_frozen_ocean", "mushroom_fields", "dripstone_caves", "lush_caves", "deep_dark",
                "nether_wastes", "warped_forest", "crimson_forest", "soul_sand_valley", "basalt_deltas", "the_end",
                "end_highlands", "end_midlands", "small_end_islands", "end_barrens", "the_void"};
        for (String id : ids) class_2378.method_10230(REGISTRY, class_2960.method_60656(id), new class_1959());
    }

    // The registry entry of the biome with this minecraft id (a bare path), or null when there is no such biome.
    public static class_6880<class_1959> stubEntry(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        if (parsed == null) return null;
        return REGISTRY.method_46746(class_5321.method_29179(class_7924.field_41236, parsed)).orElse(null);
    }

    @Override
    public String toString() { return "Biome{" + REGISTRY.method_10221(this) + "}"; }
}
