/*
 * Groups the fixed tick counts, distances, speeds and slot thresholds as static constants. Tick
 * values assume 20 ticks per second, so 1200 ticks is 60 seconds, matching the notes beside them.
 */
package com.priviza;

public final class NovaConstants {
    /**
     * The private constructor stops instances; the class holds only static constants and is final.
     */
    private NovaConstants() {}

    // Tick intervals
    public static final int STATS_SAVE_INTERVAL_TICKS = 1200;          // 60s
    /**
     * Has the same 1200-tick value as STATS_SAVE_INTERVAL_TICKS, but is a separate constant, so
     * either can change alone.
     */
    public static final int INV_LOW_WARN_COOLDOWN_TICKS = 1200;        // 60s
    public static final int CHEST_RESCAN_INTERVAL_TICKS = 600;         // 30s
    public static final int MEMORY_CLEANUP_INTERVAL_TICKS = 6000;      // 5min
    public static final int AMBIENT_CHECK_INTERVAL_TICKS = 200;        // 10s
    public static final int INV_MAINTENANCE_INTERVAL_TICKS = 100;      // 5s
    public static final int PENDING_BREAKS_CLEANUP_TICKS = 1000;       // 50s
    public static final int MINING_BATCH_TIMEOUT_TICKS = 300;          // 15s

    // Thresholds
    public static final int INV_LOW_WARN_SLOTS = 5;
    public static final int PLAYER_ITEMS_WARN_SLOTS = 15;
    public static final int LONG_COOLDOWN_TICKS = 2400;                // 2 min

    // Combat
    public static final int COMBAT_TIMEOUT_TICKS = 600;                // 30s
    public static final int COMBAT_KITING_TIMEOUT_TICKS = 200;         // 10s
    public static final int COMBAT_STUCK_HARD_TICKS = 80;              // 4s
    public static final double COMBAT_KILL_MAX_RANGE = 30.0;

    // Movement
    public static final float DEFAULT_APPROACH_SPEED = 0.22f;
    public static final double BLOCK_INTERACT_DISTANCE = 3.0;
    public static final double FOLLOW_TELEPORT_DISTANCE = 15.0;
    /**
     * Both stuck-mining values are counted in ticks: 15 ticks is 0.75 s and 30 ticks is 1.5 s.
     */
    public static final int MOVE_STUCK_MINE_START_TICKS = 15;
    public static final int MOVE_STUCK_MINE_END_TICKS = 30;

    // Survival reaction cooldowns
    public static final int MOB_WARNING_COOLDOWN_TICKS = 400;          // 20s between mob-ahead reactions
    public static final int PLAYER_DAMAGE_REACTION_COOLDOWN_TICKS = 600;  // 30s between "who hit me" reactions
}
