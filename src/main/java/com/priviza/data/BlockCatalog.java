/*
 * Sorts blocks into fixed ore, log and storage sets with null-guarded membership tests, re-exports
 * the string sets of BlockNames so callers need only one class, and pairs eight ore blocks with a
 * counterpart. The three block sets are built once at class load with Set.of, which rejects
 * duplicate elements. Listing a block twice therefore makes class initialisation fail instead of
 * being ignored.
 */
package com.priviza.data;

import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;

/**
 * Centralised block catalogue: typed membership sets for ores, logs and
 * storage blocks, plus name lookups delegated to {@link BlockNames}.
 *
 * <p>Each predicate is backed by an immutable {@link Set} and is null-safe.
 */
public final class BlockCatalog {

    /**
     * Private so the class is used only through its static members.
     */
    private BlockCatalog() { /* utility class */ }

    // ── Ores ─────────────────────────────────────────────────────────────────
    public static final Set<class_2248> ORE_BLOCKS = Set.of(
        class_2246.field_10442, class_2246.field_29029,
        class_2246.field_10212, class_2246.field_29027,
        class_2246.field_10571, class_2246.field_29026,
        class_2246.field_10418, class_2246.field_29219,
        class_2246.field_22109,
        class_2246.field_27120, class_2246.field_29221,
        class_2246.field_10090, class_2246.field_29028,
        class_2246.field_10080, class_2246.field_29030,
        class_2246.field_10013, class_2246.field_29220,
        class_2246.field_23077, class_2246.field_10213
    );
    /**
     * The null check is required, because a Set.of set throws NullPointerException from
     * contains(null) instead of returning false.
     */
    public static boolean isOre(class_2248 b) { return b != null && ORE_BLOCKS.contains(b); }

    // ── Logs ─────────────────────────────────────────────────────────────────
    public static final Set<class_2248> LOG_BLOCKS = Set.of(
        class_2246.field_10431, class_2246.field_10511, class_2246.field_10037, class_2246.field_10306,
        class_2246.field_10533, class_2246.field_10010, class_2246.field_37545, class_2246.field_42729,
        class_2246.field_54715, class_2246.field_10126, class_2246.field_10307, class_2246.field_10155,
        class_2246.field_10303, class_2246.field_9999, class_2246.field_10178, class_2246.field_37549,
        class_2246.field_42733, class_2246.field_54734, class_2246.field_10519, class_2246.field_10436,
        class_2246.field_10366, class_2246.field_10254, class_2246.field_10622, class_2246.field_10244,
        class_2246.field_42732, class_2246.field_37548, class_2246.field_54716, class_2246.field_22118,
        class_2246.field_22111
    );
    /**
     * Same null guard as isOre, for the same reason.
     */
    public static boolean isLog(class_2248 b) { return b != null && LOG_BLOCKS.contains(b); }

    // ── Chests / storage ─────────────────────────────────────────────────────
    public static final Set<class_2248> CHEST_BLOCKS = Set.of(
        class_2246.field_10034, class_2246.field_10380, class_2246.field_16328,
        class_2246.field_10443, class_2246.field_10603, class_2246.field_10199,
        class_2246.field_10407, class_2246.field_10063, class_2246.field_10203,
        class_2246.field_10600, class_2246.field_10275, class_2246.field_10051,
        class_2246.field_10140, class_2246.field_10320, class_2246.field_10532,
        class_2246.field_10268, class_2246.field_10605, class_2246.field_10373,
        class_2246.field_10055, class_2246.field_10068, class_2246.field_10371
    );
    /**
     * Same null guard; membership is by block identity, so only the exact listed block objects
     * match.
     */
    public static boolean isChest(class_2248 b) { return b != null && CHEST_BLOCKS.contains(b); }

    // ── Building-block name fragments ────────────────────────────────────────
    public static final Set<String> BLOCK_NAMES = BlockNames.BLOCK_NAMES;
    /**
     * Delegates to BlockNames; the argument must already be lowercased, because matching is exact.
     */
    public static boolean isKnownName(String lower) { return BlockNames.isKnownBlockName(lower); }

    // ── Flower registry paths ────────────────────────────────────────────────
    public static final Set<String> FLOWER_PATHS = BlockNames.FLOWER_PATHS;
    /**
     * Exact path match through BlockNames; a null path gives false.
     */
    public static boolean isFlower(String registryPath) { return BlockNames.isFlowerPath(registryPath); }

    // ── Deepslate variants of vanilla ores ───────────────────────────────────
    // Returns the deepslate counterpart of an ore, or the block itself if none.
    public static class_2248 deepslateVariantOf(class_2248 overworld) {
        // Comparisons are by identity, and null simply falls through to be returned. For example,
        // field_10442 maps to field_29029, but field_29029 itself is not a key and comes back
        // unchanged.
        if (overworld == class_2246.field_10442) return class_2246.field_29029;
        if (overworld == class_2246.field_10212) return class_2246.field_29027;
        if (overworld == class_2246.field_10571) return class_2246.field_29026;
        if (overworld == class_2246.field_10418) return class_2246.field_29219;
        if (overworld == class_2246.field_27120) return class_2246.field_29221;
        if (overworld == class_2246.field_10090) return class_2246.field_29028;
        if (overworld == class_2246.field_10080) return class_2246.field_29030;
        if (overworld == class_2246.field_10013) return class_2246.field_29220;
        // Any block without a pair is returned as is, including the listed ores field_22109,
        // field_23077 and field_10213.
        return overworld;
    }
}
