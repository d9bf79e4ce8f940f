package com.priviza.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Centralized constants used across systems.
 */
public final class NovaConstants {
    private NovaConstants() {}

    // ── Server ──────────────────────────────────────────────────────────────
    public static final String SERVER_BASE_URL = "https://hub.example";

    // ── MC Version ──────────────────────────────────────────────────────────
    public static final String MC_VERSION = "1.21.11";

    // ── Entity ID ───────────────────────────────────────────────────────────
    // Pure random usage without collision-checking.
    public static final int ENTITY_ID_BASE   = 900_000;
    /**
     * nextInt takes an exclusive bound, so IDs run from 900000 to 999999.
     */
    public static final int ENTITY_ID_RANGE  = 100_000;

    /** Returns a random client-side entity ID in [900000, 1000000). */
    public static int randomEntityId() {
        return ENTITY_ID_BASE + ThreadLocalRandom.current().nextInt(ENTITY_ID_RANGE);
    }

    // ── Block IDs ──────────────────────────────────────────────────────────
    public static final String COBBLESTONE   = "cobblestone";
    /**
     * COBBLESTONE carries no namespace, unlike WALL_TORCH. Combine it with MC_PREFIX wherever a
     * full id is compared.
     */
    public static final String WALL_TORCH    = "minecraft:wall_torch";
    public static final String MC_PREFIX     = "minecraft:";

    // ── Timing (ticks at 20 TPS) ───────────────────────────────────────────
    public static final int TICKS_PER_SECOND = 20;
    /**
     * These are literals, not derived from TICKS_PER_SECOND, e.g. 30 × 20 = 600. Changing the tick
     * rate does not update them.
     */
    public static final int TICKS_5_SECONDS  = 100;
    public static final int TICKS_30_SECONDS = 600;
    public static final int TICKS_1_MINUTE   = 1_200;
    public static final int TICKS_5_MINUTES  = 6_000;
}
