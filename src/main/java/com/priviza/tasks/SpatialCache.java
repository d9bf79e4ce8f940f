/*
 * Holds the inputs and results of three recurring scans (ores, chests, hostile entities): the tick
 * and position of the last scan plus cached results. Callers read and write the public volatile
 * fields directly and use isCacheValid, together with the matching cooldown constant, to decide
 * whether to rescan. The invalidate methods reset the ticks and positions so the next check forces
 * a rescan.
 */
package com.priviza.tasks;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Caches spatial lookups (ores, chests, hostiles) and provides entity ID resolution.
 */
public class SpatialCache {
    public volatile long lastOreScanTick = 0;
    public volatile class_2338 lastOreScanPos = null;
    public static final int ORE_SCAN_COOLDOWN = 100;

    public volatile class_2338 cachedNearestChest = null;
    public volatile boolean chestCacheValid = false;
    public volatile long lastChestScanTick = 0;
    public volatile class_2338 lastChestScanPos = null;
    public static final int CHEST_SCAN_COOLDOWN = 200;

    /**
     * The value -1 means no cached entity, matching the sentinel that resolveEntity rejects.
     */
    public volatile int cachedNearestHostileId = -1;
    public volatile int cachedPriorityHostileId = -1;
    public volatile long lastHostileScanTick = 0;
    public volatile class_2338 lastHostileScanPos = null;
    public volatile double lastHostileScanRange = 0;
    public static final int HOSTILE_SCAN_COOLDOWN = 40;

    /**
     * Returns null for the -1 sentinel, a missing client world, an id the world does not know, or
     * an entity for which method_5805 is false.
     */
    public static class_1297 resolveEntity(class_310 mc, int entityId) {
        if (entityId == -1) {
            return null;
        }
        if (mc == null || mc.field_1687 == null) {
            return null;
        }
        class_1297 e = mc.field_1687.method_8469(entityId);
        return (e != null && e.method_5805()) ? e : null;
    }

    /**
     * Valid only while inside the cooldown and within 16 blocks. For example, with cooldown 100,
     * last tick 1000 and a position 10 blocks away, tick 1099 is valid and tick 1100 is not.
     * Exactly 16 blocks gives 256, which is not below 16 squared, so the cache is invalid.
     */
    public boolean isCacheValid(long currentTick, long lastScanTick, int cooldown, class_2338 lastScanPos, class_2338 currentPos) {
        if ((currentTick - lastScanTick) >= cooldown) {
            return false;
        }

        // After invalidation the scan position is null, so the cache is invalid even inside the
        // cooldown.
        if (lastScanPos == null || currentPos == null) {
            return false;
        }

        return lastScanPos.method_10262(currentPos) < 16.0 * 16.0;
    }

    /**
     * Thread-safe cache invalidation
     */
    public synchronized void invalidateOreCache() {
        lastOreScanTick = 0;
        lastOreScanPos = null;
    }

    public synchronized void invalidateChestCache() {
        cachedNearestChest = null;
        chestCacheValid = false;
        lastChestScanTick = 0;
        lastChestScanPos = null;
    }

    /**
     * Resetting the tick to 0 alone would leave the cache valid only while currentTick is below
     * the cooldown; nulling the position makes it invalid regardless.
     */
    public synchronized void invalidateHostileCache() {
        cachedNearestHostileId = -1;
        cachedPriorityHostileId = -1;
        lastHostileScanTick = 0;
        lastHostileScanPos = null;
    }

    /**
     * Holds the instance lock across all three resets; the nested synchronized calls re-enter the
     * same lock.
     */
    public synchronized void invalidateAll() {
        invalidateOreCache();
        invalidateChestCache();
        invalidateHostileCache();
    }
}
