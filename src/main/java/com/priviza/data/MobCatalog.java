/*
 * Three fixed sets of lowercase mob names (hostile, peaceful, boss) plus their union, each with an
 * exact, null-guarded membership test. Static initialisers run in textual order, so the three
 * category fields are already built when the static block merges them into ALL_NAMES. Every set is
 * wrapped as unmodifiable after being filled.
 */
package com.priviza.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Vanilla mob name catalogues. Each lookup is an exact, null-safe membership
 * test against a lowercased name.
 */
public final class MobCatalog {

    private MobCatalog() { /* utility */ }

    /** Hostile vanilla mobs. */
    public static final Set<String> HOSTILE_NAMES = unmod(
        "zombie", "skeleton", "creeper", "spider", "enderman", "witch",
        "blaze", "ghast", "phantom", "drowned", "pillager", "vindicator",
        "ravager", "slime", "magma cube", "hoglin", "piglin", "shulker",
        "guardian", "cave spider", "silverfish", "vex", "evoker", "husk",
        "stray", "zombie villager", "bogged", "breeze", "zoglin",
        "zombified piglin", "wither_skeleton", "endermite", "piglin_brute"
    );

    /** Passive and some neutral vanilla mobs. */
    public static final Set<String> PEACEFUL_NAMES = unmod(
        "cow", "sheep", "pig", "chicken", "rabbit", "horse", "donkey", "mule",
        "llama", "cat", "ocelot", "wolf", "fox", "bee", "turtle",
        "panda", "axolotl", "frog", "allay", "camel", "sniffer", "armadillo",
        "parrot", "strider", "mooshroom",
        "villager", "wandering trader", "iron golem", "snow golem", "trader llama", "squid", "glow squid",
        "salmon", "cod", "pufferfish", "tropical fish", "tadpole", "bat"
    );

    /** Boss mobs. */
    public static final Set<String> BOSS_NAMES = unmod(
        "warden", "wither", "ender dragon", "elder guardian"
    );

    /** Union of all three categories. Used by {@link #isKnownMob(String)}. */
    public static final Set<String> ALL_NAMES;

    static {
        // Sized to the sum of the three set sizes; a name appearing in two categories would simply
        // be stored once.
        Set<String> all = new HashSet<>(HOSTILE_NAMES.size() + PEACEFUL_NAMES.size() + BOSS_NAMES.size());
        all.addAll(HOSTILE_NAMES);
        all.addAll(PEACEFUL_NAMES);
        all.addAll(BOSS_NAMES);
        ALL_NAMES = Collections.unmodifiableSet(all);
    }

    /**
     * Separators must match the entries as written: "zombie villager" uses a space while
     * "wither_skeleton" uses an underscore, so "zombie_villager" is not found.
     */
    public static boolean isHostile(String lower) { return lower != null && HOSTILE_NAMES.contains(lower); }
    public static boolean isPeaceful(String lower) { return lower != null && PEACEFUL_NAMES.contains(lower); }
    public static boolean isBoss(String lower) { return lower != null && BOSS_NAMES.contains(lower); }
    /**
     * True when the name appears in any of the three categories.
     */
    public static boolean isKnownMob(String lower) { return lower != null && ALL_NAMES.contains(lower); }

    private static Set<String> unmod(String... names) {
        // Capacity twice the name count keeps the fill under the default 0.75 load factor (for 4
        // names the capacity is 8 and the threshold 6), so filling never triggers a resize.
        Set<String> set = new HashSet<>(names.length * 2);
        Collections.addAll(set, names);
        return Collections.unmodifiableSet(set);
    }
}
