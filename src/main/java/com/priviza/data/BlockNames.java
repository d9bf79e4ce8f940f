/*
 * Holds two fixed sets of lowercase strings, block-family names and flower registry paths, with
 * exact-match tests against them. Each set is a HashSet copy wrapped as unmodifiable, so it cannot
 * be changed after load, duplicates collapse quietly, and contains(null) returns false instead of
 * throwing.
 */
package com.priviza.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Building-block name fragments and flower registry paths.
 *
 * <h3>Block name fragments</h3>
 * Lowercased names of block families, looked up by exact membership.
 *
 * <h3>Flower registry paths</h3>
 * Registry paths of vanilla flowers.
 */
public final class BlockNames {
    private BlockNames() { /* utility */ }

    /**
     * Multi-word entries mix spaces ("dark oak", "end stone") and underscores ("red_sandstone",
     * "packed_ice"), so a lookup must use the same separator as the entry it should hit.
     */
    public static final Set<String> BLOCK_NAMES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "diamond", "iron", "gold", "coal", "copper", "lapis", "redstone",
        "emerald", "netherite", "ancient debris",
        "cobblestone", "stone", "granite", "diorite", "andesite", "deepslate",
        "tuff", "basalt",
        "dirt", "sand", "gravel", "clay",
        "oak", "birch", "spruce", "jungle", "acacia", "dark oak",
        "mangrove", "cherry", "pale oak", "wood", "log", "planks",
        "glass", "wool", "brick", "terracotta",
        "sandstone", "red_sandstone", "ice", "packed_ice", "blue_ice",
        "concrete", "calcite", "dripstone", "pointed_dripstone", "sculk",
        "obsidian", "quartz", "glowstone", "end stone", "purpur",
        "prismarine", "amethyst"
    )));

    /**
     * Whole-string membership only, so "oak planks" is not found even though "oak" and "planks"
     * both are.
     */
    public static boolean isKnownBlockName(String lower) { return lower != null && BLOCK_NAMES.contains(lower); }

    public static final Set<String> FLOWER_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
        "red_tulip", "orange_tulip", "white_tulip", "pink_tulip",
        "oxeye_daisy", "cornflower", "lily_of_the_valley",
        "wither_rose", "torchflower", "pink_petals",
        "sunflower", "lilac", "rose_bush", "peony",
        "wildflowers", "open_eyeblossom", "closed_eyeblossom", "pitcher_plant"
    )));

    /**
     * Exact match on the whole path; a null path gives false.
     */
    public static boolean isFlowerPath(String registryPath) { return registryPath != null && FLOWER_PATHS.contains(registryPath); }
}
