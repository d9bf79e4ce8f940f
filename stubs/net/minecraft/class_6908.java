// Stand-in for the game class net.minecraft.class_6908 (biome tags): the biome tags the mod reads, with their plain vanilla members.
package net.minecraft;

public final class class_6908 {
    private class_6908() {}

    /**
     * Membership is fixed here in code; in the game, tag members come from data packs and can
     * change when they are reloaded.
     */
    public static final class_6862<class_1959> field_36509 = class_6862.stubTag(class_7924.field_41236, "is_ocean",
            "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean",
            "lukewarm_ocean", "deep_lukewarm_ocean", "warm_ocean");
    public static final class_6862<class_1959> field_36512 = class_6862.stubTag(class_7924.field_41236, "is_mountain",
            "meadow", "frozen_peaks", "jagged_peaks", "stony_peaks", "snowy_slopes", "cherry_grove");
    public static final class_6862<class_1959> field_36515 = class_6862.stubTag(class_7924.field_41236, "is_taiga",
            "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga");
    public static final class_6862<class_1959> field_36516 = class_6862.stubTag(class_7924.field_41236, "is_jungle",
            "jungle", "sparse_jungle", "bamboo_jungle");
    public static final class_6862<class_1959> field_36517 = class_6862.stubTag(class_7924.field_41236, "is_forest",
            "forest", "flower_forest", "birch_forest", "old_growth_birch_forest", "dark_forest", "grove", "pale_garden");
}
