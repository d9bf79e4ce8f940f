/*
 * Runs a companion's exploration runs and answers location requests. startMapExplore seeds the
 * shared run state (origin, target, counters, spiral fields) and tickMapExplore, called
 * repeatedly, does several things each call: it measures distance walked, places torches where no
 * sky light reaches, calls scanAndReportFinds every FIND_SCAN_INTERVAL ticks and skips a target
 * after a long stall. It then either steps the ring walk (out to a compass point, back to the
 * player, next point) or hands off to tickSpiralExplore. stopMapExplore, forceReset and
 * recoverFromError end a run. The remaining public methods are request handlers that don't touch
 * run state: a surroundings report, block search (WorldMemory first, then a two-pass world scan),
 * biome search (integrated server or a locate command), structure search through StructureLocator,
 * and waypoints kept in the executor's maps and written to disk through it.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.util.BoundedHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1296;
import net.minecraft.class_1588;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Auto-explore system — systematic compass-point exploration with live
 * structure detection, spiral mode, waypoints, biome/structure search,
 * surroundings scanning, and block search.
 *
 * -- Map Explore (expanding ring) --
 * Walks to 8 compass points at increasing distances (50, 100).
 * Caps at {@link #MAP_EXPLORE_MAX_BLOCKS} total distance.
 * Stuck detection: if not moving for 5s, skip to next point.
 * Torch placement in dark spots during explore.
 * Live structure detection every {@link #FIND_SCAN_INTERVAL} ticks (2s).
 *
 * -- Spiral Explore --
 * Outward square spiral from a start position. Leg distances increase
 * every 2 legs. Capped by the given max distance.
 *
 * -- Waypoints --
 * Save, query, list, delete player-named location markers.
 * Cross-dimension awareness with portal hints.
 *
 * -- Biome / Structure Search --
 * Biome alias resolution (40+ shortcuts). Worldgen structure finding
 * via StructureLocator. Known structures cached in WorldMemory.
 *
 * -- Surroundings Scan --
 * Reports biome, ores, hostiles, passives, structures, light.
 *
 * -- Dependencies --
 * TaskExecutor (ctx, failedMineTargets, placedTorches, getMiningSystem,
 *   isStackingCrop, getTorchSystem), NovaContext, TelemetryManager,
 *   CompanionHudRenderer, WorldMemory, StructureLocator.
 */
public class MapExploreSystem implements Recoverable {

    /**
     * Supplies torch placement, the failed-target and placed-torch sets, the mining mode and the
     * waypoint maps with their persistence.
     */
    private final TaskExecutor tasks;
    /**
     * Used for movement orders and the behaviour-mode switch.
     */
    private final NovaContext ctx;

    // ── Map explore state ──────────────────────────────────────────────

    private boolean mapExploreActive = false;
    /**
     * Ring-mode phase: 0 walks out to mapExploreTarget, 1 walks back to the player;
     * advanceExplorePoint puts it back to 0.
     */
    private int mapExplorePhase = 0;
    /**
     * Index into RING_DISTANCES; once it reaches the array length the run ends.
     */
    private int mapExploreRing = 0;
    /**
     * Compass index 0–7 into COMPASS_DIRS and COMPASS_NAMES; spiral runs leave it at 0.
     */
    private int mapExplorePoint = 0;
    /**
     * Player block position at start; ring targets are fixed offsets from it and don't follow the
     * player.
     */
    private class_2338 mapExploreOrigin = null;
    /**
     * Current goal in both modes; spiral mode also chains each new leg from it, so it must be null
     * for a fresh spiral to begin at exploreStartPos.
     */
    private class_2338 mapExploreTarget = null;
    /**
     * Counts ticks that passed the null checks; torch checks (every 5), narration (every 20) and
     * find scans (every 40) are scheduled from it.
     */
    private int mapExploreTick = 0;
    /**
     * Sum of per-tick block steps, e.g. one diagonal step adds about 1.414; compared against
     * MAP_EXPLORE_MAX_BLOCKS each tick.
     */
    private double mapExploreBlocksWalked = 0;
    /**
     * Companion block position on the previous tick; null at the start so the first tick adds no
     * distance.
     */
    private class_2338 mapExploreLastPos = null;
    /**
     * Consecutive ticks without a counted step; above 100 the current target is skipped.
     */
    private int mapExploreStuckTick = 0;
    /**
     * Distance cap shared by ring and spiral runs.
     */
    public static final int MAP_EXPLORE_MAX_BLOCKS = 500;
    /**
     * Ring n sends the companion RING_DISTANCES[n] blocks along each compass offset, so a diagonal
     * point at 50 lies about 70.7 blocks from the origin.
     */
    private static final int[] RING_DISTANCES = {50, 100}; // capped at 500 total
    /**
     * Chooses the branch in tickMapExplore and which advance method the stuck handler calls.
     */
    private boolean exploreSpiralMode = false;
    /**
     * Spiral heading 0=N, 1=E, 2=S, 3=W, turned clockwise by one after each leg.
     */
    private int exploreDirection = 0;
    /**
     * Spiral limit: the run ends once the next leg would be longer than this.
     */
    private int exploreMaxDistance = 100;
    /**
     * Where the first spiral leg starts; only read while mapExploreTarget is null.
     */
    private class_2338 exploreStartPos = null;
    /**
     * Legs finished so far; drives leg growth every two legs and the 20-leg limit.
     */
    private int exploreSpiralLeg = 0;
    /**
     * Base leg length; leg n measures this times (1 + n / 2) with integer division.
     */
    private int exploreSpiralLegLength = 10;
    /**
     * Keys of 16-block cells already reported by scanAndReportFinds; a cell in this set is skipped
     * for every find type in later scans. BoundedHashMap limits it to 2000 entries.
     */
    private final Set<Long> mapExploreReportedFinds = Collections.newSetFromMap(new BoundedHashMap<>(2000));
    /**
     * Tick of the last find scan, so scans run FIND_SCAN_INTERVAL ticks apart.
     */
    private int mapExploreLastFindScanTick = 0;
    public static final int FIND_SCAN_INTERVAL = 40; // scan every 2 seconds
    /**
     * (x, z) unit offsets; negative z is north, so index 0 is north and each next index turns 45
     * degrees clockwise.
     */
    private static final int[][] COMPASS_DIRS = {
        {0,-1}, {1,-1}, {1,0}, {1,1}, {0,1}, {-1,1}, {-1,0}, {-1,-1} // N NE E SE S SW W NW
    };
    /**
     * Indexed like COMPASS_DIRS, for status text and logs.
     */
    private static final String[] COMPASS_NAMES = {"North","Northeast","East","Southeast","South","Southwest","West","Northwest"};

    // ── Getters/setters with explicit names ─────────────────────────────

    public boolean isMapExploreActive() { return mapExploreActive; }
    /**
     * Setting false makes tickMapExplore return at once, but without stopMapExplore's message,
     * telemetry, or clearing of the target and spiral fields.
     */
    public void setMapExploreActive(boolean v) { this.mapExploreActive = v; }

    // ── Constructor ────────────────────────────────────────────────────

    public MapExploreSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is read once, so the executor must already hold it when this system is
        // constructed.
        this.ctx = tasks.getContext();
    }

    // ── Map Explore — Expanding Ring Pattern ──────────────────────────

    /** Map explore: systematic compass-point exploration.
     *  Walks to 8 compass points at increasing distances (50, 100).
     * Returns to the player between points.
     * Tracks total distance walked and stops when explored enough.
     */
    public  void startMapExplore(class_310 mc, int radius) {
        // Ring mode ignores radius; its distances come only from RING_DISTANCES.
        startMapExplore(mc, radius, false);
    }

    /** Starts ring exploration, or an outward spiral pattern when {@code spiral} is set. */
    public  void startMapExplore(class_310 mc, int radius, boolean spiral) {
        // With no player or world nothing starts and mapExploreActive keeps its previous value.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Starting map exploration, radius=" + radius + ", spiral=" + spiral);
        // Counters, distance, stuck count and reported cells are zeroed so a restart inherits
        // nothing; mapExploreTarget is left as is, and the spiral relies on stopMapExplore or
        // forceReset having nulled it.
        mapExploreActive = true;
        mapExplorePhase = 0;
        mapExploreRing = 0;
        mapExplorePoint = 0;
        mapExploreTick = 0;
        mapExploreBlocksWalked = 0;

        mapExploreStuckTick = 0;
        // Ring targets are measured from this position for the whole run.
        mapExploreOrigin = mc.field_1724.method_24515();
        mapExploreLastPos = null;
        mapExploreReportedFinds.clear();
        mapExploreLastFindScanTick = 0;
        exploreSpiralMode = spiral;
        if (spiral) {
            // Spiral: outward square spiral from a starting direction
            exploreStartPos = mc.field_1724.method_24515();
            // Pick a cardinal direction based on player's yaw
            float yaw = mc.field_1724.method_36454();
            // Java's % keeps the sign, so adding 360 and taking % again maps negatives into range,
            // e.g. -90 becomes 270, which falls to the last branch (east).
            yaw = ((yaw % 360) + 360) % 360; // normalize to 0-360
            // Each 90-degree sector of yaw picks the index of the direction the player faces, so
            // the first spiral leg heads the way the player looks.
            if (yaw >= 315 || yaw < 45) exploreDirection = 2; // facing south → go south first
            else if (yaw >= 45 && yaw < 135) exploreDirection = 3; // facing west → go west first
            else if (yaw >= 135 && yaw < 225) exploreDirection = 0; // facing north → go north first
            else exploreDirection = 1; // facing east → go east first
            exploreMaxDistance = radius;
            exploreSpiralLeg = 0;
            // e.g. radius 300 gives 30-block base legs, while any radius below 100 gives the
            // 10-block minimum.
            exploreSpiralLegLength = Math.max(10, radius / 10); // start with small legs
            // The first target is computed now so the very first tick already has somewhere to
            // walk.
            calculateNextSpiralTarget();
        } else {
            calculateNextExploreTarget();
        }
        // The companion stays in FOLLOWING mode for the run.
        ctx.setMode(BehaviorMode.FOLLOWING);
    }

    /** Calculate next target for spiral exploration. */
    private void calculateNextSpiralTarget() {
        // Without a start position, such as after stopMapExplore or forceReset, the target is left
        // unchanged.
        if (exploreStartPos == null) return;
        // Spiral: N→E→S→W, increasing leg length every 2 legs
        // Direction: 0=N(0,-1), 1=E(1,0), 2=S(0,1), 3=W(-1,0)
        int[][] spiralDirs = {{0,-1},{1,0},{0,1},{-1,0}};
        // With base 10, legs 0 and 1 are 10 blocks, legs 2 and 3 are 20, leg 4 is 30, because
        // exploreSpiralLeg / 2 truncates.
        int legLen = exploreSpiralLegLength + (exploreSpiralLeg / 2) * exploreSpiralLegLength;
        if (legLen > exploreMaxDistance) legLen = exploreMaxDistance;
        int dir = exploreDirection % 4;
        // Continue from the previous target, or from the start position on the first leg
        class_2338 current = (mapExploreTarget != null) ? mapExploreTarget : exploreStartPos;
        int dx = spiralDirs[dir][0] * legLen;
        int dz = spiralDirs[dir][1] * legLen;
        // The chained position's Y is kept; the walkable height is found each tick by
        // findSafeYLevel.
        mapExploreTarget = new class_2338(current.method_10263() + dx, current.method_10264(), current.method_10260() + dz);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Spiral leg " + exploreSpiralLeg + ", dir=" + dir + ", legLen=" + legLen + ", target=" + mapExploreTarget.method_23854());
    }

    /** Stop map exploration and report the distance walked. */
    public  void stopMapExplore(class_310 mc) {
        // Inactive calls do nothing, so recoverFromError can call this without checking first.
        if (!mapExploreActive) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Stopped — walked " + mapExploreBlocksWalked
            + " blocks, explored " + (exploreSpiralMode ? (exploreSpiralLeg + " spiral legs") : (mapExplorePoint + " points on ring " + (mapExploreRing + 1))));
        if (mc.field_1724 != null) {
            // The HUD message needs a player, but telemetry and state cleanup run either way.
            HudMessageManager.addHudMessage("Exploration done! Walked " + mapExploreBlocksWalked + " blocks.", HudMessageManager.MessageType.SPOKEN);
        }
        // Every stop is recorded as completed, whether it came from the distance cap, the spiral
        // limit, the last ring or error recovery.
        TelemetryManager.recordTaskResult("map_explore", "completed", mapExploreBlocksWalked + " blocks walked");
        mapExploreActive = false;
        // A null target makes the next spiral start from its own start position; origin and
        // distance are kept, so getMapExploreBlocksWalked still reports the last run's total.
        mapExploreTarget = null;
        exploreSpiralMode = false;
        exploreStartPos = null;
        mapExploreReportedFinds.clear();
    }

    /** Calculate the next exploration target based on current compass point and ring. */
    private void calculateNextExploreTarget() {
        // Before a run has set its origin no target is produced.
        if (mapExploreOrigin == null) return;
        // The ring index is clamped to the last distance.
        int distance = RING_DISTANCES[Math.min(mapExploreRing, RING_DISTANCES.length - 1)];
        int[] dir = COMPASS_DIRS[mapExplorePoint % 8];
        // e.g. ring 0, point 1 (Northeast) from origin (100, 64, 100) gives (150, 64, 50).
        mapExploreTarget = mapExploreOrigin.method_10069(dir[0] * distance, 0, dir[1] * distance);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Next target: " + COMPASS_NAMES[mapExplorePoint % 8]
            + " ring " + (mapExploreRing + 1) + " at " + mapExploreTarget.method_23854());
    }

    /** Tick map explore — walk to each compass point, then return and walk next. */
    public  void tickMapExplore(class_310 mc, CompanionEntity companion) {
        // Returns before counting the tick, so the schedules below advance only on ticks that have
        // a player and world.
        if (!mapExploreActive || mc.field_1687 == null || mc.field_1724 == null) return;
        mapExploreTick++;

        // Track blocks walked and position for torch placement
        if (companion != null) {
            class_2338 currentPos = companion.method_24515();
            if (mapExploreLastPos != null) {
                // Distance is taken between whole-block positions: a tick spent inside one block
                // measures 0, so walking adds the block steps (1, about 1.414, about 1.732)
                // instead of per-tick fractions.
                double moved = Math.sqrt(mapExploreLastPos.method_10262(currentPos));
                // Steps of 20 or more, such as a teleport, are not counted and, like zero steps,
                // raise the stuck counter; any single counted step resets it, so the counter
                // measures ticks since the companion last changed block.
                if (moved > 0.5 && moved < 20.0) {
                    mapExploreBlocksWalked += moved;

                    mapExploreStuckTick = 0; // reset stuck on movement
                } else {
                    mapExploreStuckTick++;
                }
            }
            // Kept even after a rejected step so the next tick measures from here.
            mapExploreLastPos = currentPos;

            // Torch placement in spots without sky light
            if (tasks.getTorchSystem().hasTorchPermission()) {
                if (mapExploreTick % 5 == 0) { // every 5 ticks
                    class_2338 feet = companion.method_24515();
                    // Sky light 0 at the feet means no sky reaches that block, e.g. under a roof
                    // or in a cave; only then is placeTorchIfDark called.
                    int skyLight = mc.field_1687.method_8314(class_1944.field_9284, feet);
                    if (skyLight == 0) {
                        tasks.placeTorchIfDark(mc, companion, feet);
                    }
                }
            }

            // ── Live structure detection during explore (every 2 seconds) ──
            if (mapExploreTick - mapExploreLastFindScanTick >= FIND_SCAN_INTERVAL) {
                mapExploreLastFindScanTick = mapExploreTick;
                scanAndReportFinds(mc, companion);
            }
        }

        // Max distance cap — stop exploring after 500 blocks total
        if (mapExploreBlocksWalked >= MAP_EXPLORE_MAX_BLOCKS) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Reached max blocks (" + MAP_EXPLORE_MAX_BLOCKS + "), stopping");
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("Explored " + mapExploreBlocksWalked + " blocks! That's a good area covered. Heading back!", HudMessageManager.MessageType.SPOKEN);
            }
            // The player sees this message and then stopMapExplore's own summary.
            stopMapExplore(mc);
            return;
        }

        // Progress narration every 100 blocks
        if (mapExploreBlocksWalked > 0 && mapExploreBlocksWalked % 100.0 < 5.0 && mapExploreTick % 20 == 0) {
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("Explored " + mapExploreBlocksWalked + " blocks so far!", HudMessageManager.MessageType.STATUS);
            }
        }

        // Stuck detection — if not moving for 5 seconds, skip to next point
        if (mapExploreStuckTick > 100) { // 100 ticks = 5 seconds
            NovaLogger.debugLog("MAP_EXPLORE: Stuck for 5 seconds, skipping to next point");
            mapExploreStuckTick = 0;
            if (exploreSpiralMode) {
                advanceSpiralLeg(mc);
            } else {
                // In ring mode a skip also drops any return-to-player phase and heads for the next
                // compass point.
                advanceExplorePoint(mc);
            }
            return;
        }

        // Spiral mode: walk to target, calculate next spiral leg, repeat
        if (exploreSpiralMode) {
            tickSpiralExplore(mc, companion);
            return;
        }

        switch (mapExplorePhase) {
            case 0:  // walking to compass point (Y-level aware)
                if (companion != null && mapExploreTarget != null) {
                    // The standable height is searched every tick, up to 61 column checks of three
                    // block reads each.
                    class_2338 safeTarget = findSafeYLevel(mc, mapExploreTarget);
                    double dist = companion.getPos().method_1022(class_243.method_24953(safeTarget));
                    companion.setStatusText("Exploring " + COMPASS_NAMES[mapExplorePoint % 8] + " (" + mapExploreBlocksWalked + " blocks)");
                    // Arrival is within 5 blocks of the adjusted target, not the raw one.
                    if (dist < 5) {
                        WorldMemory.getInstance().incrementActivity("exploring");
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Reached " + COMPASS_NAMES[mapExplorePoint % 8] + " waypoint, dist=" + String.format("%.1f", dist));
                        // No move is issued this tick; walking back starts on the next one.
                        mapExplorePhase = 1;
                    } else {
                        // Use safe Y-level target
                        ctx.moveTo(companion, class_243.method_24953(safeTarget), 0.3f, mc.field_1687);
                    }
                }
                break;

            case 1:  // returning to player
                if (companion != null && mc.field_1724 != null) {
                    class_243 playerVec = class_243.method_24953(mc.field_1724.method_24515());
                    double distToPlayer = companion.getPos().method_1022(playerVec);
                    // Within 8 blocks of the player counts as back, and the next point is set in
                    // the same tick.
                    if (distToPlayer < 8) {
                        // Back at player — walk to next compass point
                        advanceExplorePoint(mc);
                    } else {
                        ctx.moveTo(companion, playerVec, 0.3f, mc.field_1687);
                        if (companion != null) companion.setStatusText("Returning to you...");
                    }
                }
                break;
        }
    }

    /** Spiral explore tick — walks to target, then calculates next spiral leg. */
    private void tickSpiralExplore(class_310 mc, CompanionEntity companion) {
        // Nothing happens without a companion or a target, and such ticks also never add distance.
        if (companion == null || mapExploreTarget == null) return;
        class_2338 safeTarget = findSafeYLevel(mc, mapExploreTarget);
        double dist = companion.getPos().method_1022(class_243.method_24953(safeTarget));
        String dirLabel;
        // The label follows exploreDirection, which is the heading of the leg being walked.
        switch (exploreDirection % 4) {
            case 0: dirLabel = "North"; break;
            case 1: dirLabel = "East"; break;
            case 2: dirLabel = "South"; break;
            default: dirLabel = "West"; break;
        }
        companion.setStatusText("Spiraling " + dirLabel + " (leg " + (exploreSpiralLeg + 1) + ", " + mapExploreBlocksWalked + " blocks)");
        // Same 5-block arrival radius as the ring walk.
        if (dist < 5) {
            // Reached target — advance to next spiral leg
            advanceSpiralLeg(mc);
        } else {
            ctx.moveTo(companion, class_243.method_24953(safeTarget), 0.3f, mc.field_1687);
        }
    }

    /** Advance to the next spiral leg. */
    private void advanceSpiralLeg(class_310 mc) {
        // Turns clockwise, N→E→S→W, before computing the next leg.
        exploreSpiralLeg++;
        exploreDirection = (exploreDirection + 1) % 4;
        // Uses the same length formula as calculateNextSpiralTarget but without its clamp. With
        // radius 50 (base 10) leg 10 would be 60 blocks, so the run ends after ten legs; the
        // 20-leg test ends a run regardless of length.
        int legLen = exploreSpiralLegLength + (exploreSpiralLeg / 2) * exploreSpiralLegLength;
        if (legLen > exploreMaxDistance || exploreSpiralLeg > 20) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Spiral complete after " + exploreSpiralLeg + " legs");
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("Spiral exploration complete! Covered " + mapExploreBlocksWalked + " blocks!", HudMessageManager.MessageType.SPOKEN);
            }
            stopMapExplore(mc);
            return;
        }
        // The new leg chains from the previous target even when that target was skipped as stuck,
        // not from where the companion actually is.
        calculateNextSpiralTarget();
        // Reset here too because arrival reaches this method without passing the stuck handler.
        mapExploreStuckTick = 0;
    }

    /** Scan nearby blocks for interesting finds: dungeons, villages, caves, mineshafts, surface lava. */
    public  void scanAndReportFinds(class_310 mc, CompanionEntity companion) {
        if (mc.field_1687 == null || companion == null || mc.field_1724 == null) return;
        // All offsets are relative to the companion's block, not the player's.
        class_2338 center = companion.method_24515();
        // Scan in 16-block radius for structure indicators (3D scan with Y offsets)
        int scanRadius = 16;
        // Reset per-type dedup flags for this scan pass
        final int FIND_DUNGEON = 1, FIND_VILLAGE = 2, FIND_CAVE = 4, FIND_MINESHAFT = 8, FIND_LAVA = 16;
        int finds = 0;
        class_2338 findPos = null, dungeonPos = null, villagePos = null, cavePos = null, mineshaftPos = null, lavaPos = null;
        boolean foundDungeon = false, foundVillage = false, foundCave = false;
        boolean foundMineshaft = false, foundLava = false;
        class_2338.class_2339 check = new class_2338.class_2339();
        int mCx = center.method_10263(), mCy = center.method_10264(), mCz = center.method_10260();
        // Every second block in each axis: 17 × 17 columns × 9 heights = 2601 samples per scan.
        for (int dx = -scanRadius; dx <= scanRadius; dx += 2) {
            for (int dz = -scanRadius; dz <= scanRadius; dz += 2) {
                for (int dy = -8; dy <= 8; dy += 2) {
                    check.method_10103(mCx + dx, mCy + dy, mCz + dz);
                    // Keys floor each coordinate to a multiple of 16 via >>4<<4, e.g. x = -3
                    // becomes -16 and x = 37 becomes 32, so every sample in one 16×16×16 cell
                    // shares a key.
                    long findKey = class_2338.method_10064(
                        check.method_10263() >> 4 << 4, check.method_10264() >> 4 << 4, check.method_10260() >> 4 << 4);
                    // A reported cell is skipped for all types, so a dungeon reported there also
                    // hides later mineshaft or lava samples in that cell.
                    if (mapExploreReportedFinds.contains(findKey)) continue;
                    class_2680 state = mc.field_1687.method_8320(check);
                    class_2248 block = state.method_26204();
                    // Dungeon spawner blocks
                    if (block == class_2246.field_10260 && !mapExploreReportedFinds.contains(findKey)) {
                        foundDungeon = true;
                        finds |= FIND_DUNGEON;
                        // The copy from method_10062 is stored because check is overwritten on the
                        // next sample.
                        dungeonPos = check.method_10062();
                        mapExploreReportedFinds.add(findKey);
                    }
                    // Village block indicators
                    if ((block == class_2246.field_16332 || block == class_2246.field_16336
                            || block == class_2246.field_16331 || block == class_2246.field_16329)
                            && !foundVillage) {
                        foundVillage = true;
                        finds |= FIND_VILLAGE;
                        villagePos = check.method_10062();
                        mapExploreReportedFinds.add(findKey);
                    }
                    // Underground air pockets below a solid roof
                    if (dy < -2 && state.method_26215()) {
                        int skyLight = mc.field_1687.method_8314(class_1944.field_9284, check);
                        if (skyLight == 0 && mc.field_1687.method_8320(check.method_10086(3)).method_26212(mc.field_1687, check.method_10086(3))) {
                            // Mostly open air around it — potential cave entrance
                            int airCount = 0;
                            // The 3×3 square includes the sample itself, already air, so at least
                            // 5 of its 8 neighbours must also be air.
                            for (int ax = -1; ax <= 1; ax++) {
                                for (int az = -1; az <= 1; az++) {
                                    if (mc.field_1687.method_8320(check.method_10069(ax, 0, az)).method_26215()) airCount++;
                                }
                            }
                            if (airCount >= 6 && !foundCave) {
                                foundCave = true;
                                finds |= FIND_CAVE;
                                cavePos = check.method_10062();
                                mapExploreReportedFinds.add(findKey);
                            }
                        }
                    }
                    // Mineshaft indicators well below the companion
                    if ((block == class_2246.field_10167 || block == class_2246.field_10425) && check.method_10264() < center.method_10264() - 5 && !foundMineshaft) {
                        foundMineshaft = true;
                        finds |= FIND_MINESHAFT;
                        mineshaftPos = check.method_10062();
                        mapExploreReportedFinds.add(findKey);
                    }
                    // Dangerous — lava at surface level
                    if (block == class_2246.field_10164 && !foundLava) {
                        // Sky light is read on the block above the lava, so only open-topped lava
                        // counts.
                        int skyLightLava = mc.field_1687.method_8314(class_1944.field_9284, check.method_10084());
                        if (skyLightLava > 0) {
                            foundLava = true;
                            finds |= FIND_LAVA;
                            lavaPos = check.method_10062();
                            mapExploreReportedFinds.add(findKey);
                        }
                    }
                }
            }
        }

        // Build contextual message
        TaskExecutor.getCompanionName();
        WorldMemory mem = WorldMemory.getInstance();
        // Each branch assigns findPos inside its condition so one variable serves whichever find
        // is being announced.
        if (foundDungeon && (findPos = dungeonPos) != null) {
            // rememberStructure reports whether the position is new; only new finds get a journal
            // entry.
            boolean isNew = mem.rememberStructure("Dungeon", findPos);
            HudMessageManager.addHudMessage("Spotted a dungeon! Spawner at " + findPos.method_10263() + ", " + findPos.method_10264() + ", " + findPos.method_10260() + "!", HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Found dungeon/spawner at " + findPos.method_23854() + (isNew ? " [NEW]" : ""));
            if (isNew) mem.addJournalEntry("Discovered dungeon while exploring at " + findPos.method_23854());
        }
        if (foundVillage && (findPos = villagePos) != null) {
            boolean isNew = mem.rememberStructure("Village", findPos);
            HudMessageManager.addHudMessage("There's a village nearby at " + findPos.method_10263() + ", " + findPos.method_10264() + ", " + findPos.method_10260() + "!", HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Found village indicators near " + findPos.method_23854() + (isNew ? " [NEW]" : ""));
            if (isNew) mem.addJournalEntry("Discovered village while exploring at " + findPos.method_23854());
        }
        if (foundCave && (findPos = cavePos) != null) {
            // Cave entrances are remembered but get no journal entry.
            boolean isNew = mem.rememberStructure("Cave Entrance", findPos);
            HudMessageManager.addHudMessage("Found a cave entrance at " + findPos.method_10263() + ", " + findPos.method_10264() + ", " + findPos.method_10260() + "! Could be worth exploring.", HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Found cave entrance near " + findPos.method_23854() + (isNew ? " [NEW]" : ""));
        }
        if (foundMineshaft && (findPos = mineshaftPos) != null) {
            boolean isNew = mem.rememberStructure("Mineshaft", findPos);
            HudMessageManager.addHudMessage("There's an abandoned mineshaft below us at " + findPos.method_10263() + ", " + findPos.method_10264() + ", " + findPos.method_10260() + "!", HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Found mineshaft near " + findPos.method_23854() + (isNew ? " [NEW]" : ""));
            if (isNew) mem.addJournalEntry("Discovered mineshaft while exploring at " + findPos.method_23854());
        }
        // Lava is only announced, as a CRITICAL message, and never remembered.
        if (foundLava && (findPos = lavaPos) != null) {
            HudMessageManager.addHudMessage("Watch out! Surface lava pool at " + findPos.method_10263() + ", " + findPos.method_10264() + ", " + findPos.method_10260() + ".", HudMessageManager.MessageType.CRITICAL);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Found surface lava near " + findPos.method_23854());
        }
        // Save world memory if any new discoveries were made
        if (foundDungeon || foundVillage || foundMineshaft) {
            mem.save();
        }
    }

    /** Advance to the next compass point, or next ring, or finish. */
    private void advanceExplorePoint(class_310 mc) {
        mapExplorePoint++;
        // After the eighth point the ring grows and the points start again at North.
        if (mapExplorePoint >= 8) {
            // Completed all 8 compass points at this ring
            mapExplorePoint = 0;
            mapExploreRing++;
            // With two ring distances the sixteenth advance, after ring 1's Northwest point, ends
            // the run.
            if (mapExploreRing >= RING_DISTANCES.length) {
                // All rings complete — done!
                NovaLogger.debugLog("MAP_EXPLORE: All compass points and rings complete");
                if (mc.field_1724 != null) {
                    HudMessageManager.addHudMessage("Exploration complete! Covered " + mapExploreBlocksWalked + " blocks in all directions!", HudMessageManager.MessageType.STATUS);
                }
                stopMapExplore(mc);
                return;
            }
        }
        // Phase and stuck count are reset before the new target so the next tick walks out rather
        // than back.
        mapExplorePhase = 0;
        mapExploreStuckTick = 0;
        calculateNextExploreTarget();
        String dirName = COMPASS_NAMES[mapExplorePoint % 8];
        int dist = RING_DISTANCES[Math.min(mapExploreRing, RING_DISTANCES.length - 1)];
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MAP_EXPLORE: Advancing to " + dirName + " at " + dist + " blocks");
    }

    /** Find a safe Y-level for navigation — scans vertically around the player's Y. */
    private class_2338 findSafeYLevel(class_310 mc, class_2338 target) {
        // Without a world the raw target is returned.
        if (mc.field_1687 == null) return target;
        // Start from the player's Y level (or the target's if there is no player)
        int startY = mc.field_1724 != null ? mc.field_1724.method_24515().method_10264() : target.method_10264();
        // Scan for a position with solid ground and 2 blocks of air above
        for (int dy = 0; dy < 30; dy++) {
            for (int sign : new int[]{0, 1, -1}) {
                if (sign == 0 && dy > 0) continue;
                int y = startY + sign * dy;
                // y must lie between method_31607() and method_31600() - 2, leaving room for the
                // head block.
                if (y < mc.field_1687.method_31607() || y > mc.field_1687.method_31600() - 2) continue;
                class_2338 check = new class_2338(target.method_10263(), y, target.method_10260());
                class_2680 below = mc.field_1687.method_8320(check.method_10074());
                class_2680 atFeet = mc.field_1687.method_8320(check);
                class_2680 atHead = mc.field_1687.method_8320(check.method_10084());
                // Safe: solid floor, air at feet and head
                if (below.method_26212(mc.field_1687, check.method_10074()) && atFeet.method_26215() && atHead.method_26215()) {
                    return check;
                }
            }
        }
        // Fallback: stay at player's Y level
        return new class_2338(target.method_10263(), startY, target.method_10260());
    }

    /** Safety reset for map-explore state — clears all flags and timers. */
    public  void forceReset() {
        // Unlike stopMapExplore, posts no message or telemetry and zeroes distance and counters at
        // once.
        mapExploreActive = false;
        mapExplorePhase = 0; mapExploreRing = 0; mapExplorePoint = 0;
        mapExploreOrigin = null; mapExploreTarget = null;
        mapExploreTick = 0; mapExploreBlocksWalked = 0;
        mapExploreLastPos = null; mapExploreStuckTick = 0;
        exploreSpiralMode = false; exploreDirection = 0; exploreStartPos = null; exploreSpiralLeg = 0;
        mapExploreReportedFinds.clear(); mapExploreLastFindScanTick = 0;
    }

    /**
     * findBlockByName skips the WorldMemory lookup for these names; only exact matches count, so a
     * name like oak_log still consults memory.
     */
    public static final java.util.Set<String> SKIP_MEMORY_BLOCKS = Set.of(
            "stone", "dirt", "sand", "gravel", "clay", "grass_block",
            "cobblestone", "andesite", "diorite", "granite",
            "deepslate", "sandstone", "netherrack", "end_stone"
    );
    /**
     * Scan hits farther than this from the player are rejected; findBlockByName squares it before
     * comparing.
     */
    public static final double MAX_MINE_DIST_FROM_PLAYER = 100.0;

    /**
     * Scans surroundings at the companion's position and reports:
     * biome, nearby ores, mobs, structures, and light level.
     */
    public java.util.List<String> scanSurroundings(class_310 client, CompanionEntity companion) {
        // Returns an empty list when there is no world, player or companion.
        if (client.field_1687 == null || client.field_1724 == null || companion == null) return java.util.List.of();
        var report = new java.util.ArrayList<String>();
        class_2338 center = companion.method_24515();

        // ── 1. Biome ──
        try {
            var biomeEntry = client.field_1687.method_23753(center);
            // A biome with no registry key shows as unknown.
            String biomeName = biomeEntry.method_40230().map(key -> key.method_29177().method_12832()).orElse("unknown");
            // Humanize biome name: "dark_forest" → "Dark Forest"
            biomeName = biomeName.replace("_", " ");
            String[] words = biomeName.split(" ");
            StringBuilder biomeStr = new StringBuilder();
            for (String w : words) {
                // Empty words from doubled separators are skipped.
                if (!w.isEmpty()) biomeStr.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
            }
            report.add("§7Biome: §f" + biomeStr.toString().trim());
        } catch (Exception e) { report.add("§7Biome: §funknown"); }

        // ── 2. Nearby Ores (scan 16 block radius, group by type) ──
        var oreFound = new java.util.LinkedHashMap<String, Integer>();
        var oreMinDist = new java.util.LinkedHashMap<String, Integer>();
        int oreRadius = 16;
        // Reads every block of a 33×33×33 cube, 35,937 reads, unlike the every-second-block
        // structure scan below.
        for (int x = -oreRadius; x <= oreRadius; x++) {
            for (int y = -oreRadius; y <= oreRadius; y++) {
                for (int z = -oreRadius; z <= oreRadius; z++) {
                    class_2338 p = center.method_10069(x, y, z);
                    try {
                        var block = client.field_1687.method_8320(p).method_26204();
                        if (TaskExecutor.isOreBlock(block)) {
                            // Deepslate variants fold into the plain name, so deepslate_iron_ore
                            // and iron_ore both count as "iron ore".
                            String name = class_7923.field_41175.method_10221(block).method_12832()
                                    .replace("deepslate_", "").replace("_", " ");
                            // Truncated straight-line distance, e.g. offset (3, 4, 12) gives 13.
                            int dist = (int) Math.sqrt(x * x + y * y + z * z);
                            oreFound.merge(name, 1, Integer::sum);
                            // Keeps the nearest distance seen per ore name.
                            oreMinDist.merge(name, dist, Math::min);
                        }
                    } catch (Exception e) { NovaLogger.debugLog("WARN: " + e.getClass().getSimpleName() + " in scanAndReportFinds(ores): " + e.getMessage()); }
                }
            }
        }
        if (!oreFound.isEmpty()) {
            StringBuilder oreSb = new StringBuilder("§7Ores: ");
            oreFound.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(oreMinDist.getOrDefault(a.getKey(), 99), oreMinDist.getOrDefault(b.getKey(), 99)))
                    .forEach(e -> oreSb.append("§f").append(e.getValue()).append("x ").append(e.getKey())
                            .append(" §7(").append(oreMinDist.get(e.getKey())).append("m) "));
            report.add(oreSb.toString().trim());
        } else {
            report.add("§7Ores: §fnone nearby");
        }

        // ── 3. Nearby Mobs (24 block radius, separate hostile/passive) ──
        var mobBox = companion.method_5829().method_1014(24);
        var hostiles = client.field_1687.method_8390(class_1588.class, mobBox, e -> e.method_5805());
        var passives = client.field_1687.method_8390(class_1296.class, mobBox, e -> e.method_5805());
        if (!hostiles.isEmpty()) {
            var hostileCounts = new java.util.LinkedHashMap<String, Integer>();
            for (var mob : hostiles) {
                // Mobs are grouped by their type's display name, so three of one type read as "3x"
                // and the name.
                String name = mob.method_5864().method_5897().getString();
                hostileCounts.merge(name, 1, Integer::sum);
            }
            StringBuilder hSb = new StringBuilder("§cHostile: ");
            hostileCounts.forEach((name, count) -> hSb.append("§f").append(count).append("x ").append(name).append(" "));
            report.add(hSb.toString().trim());
        }
        if (!passives.isEmpty()) {
            var passiveCounts = new java.util.LinkedHashMap<String, Integer>();
            for (var mob : passives) {
                String name = mob.method_5864().method_5897().getString();
                passiveCounts.merge(name, 1, Integer::sum);
            }
            StringBuilder pSb = new StringBuilder("§aPassive: ");
            passiveCounts.forEach((name, count) -> pSb.append("§f").append(count).append("x ").append(name).append(" "));
            report.add(pSb.toString().trim());
        }
        if (hostiles.isEmpty() && passives.isEmpty()) {
            report.add("§7Mobs: §fnone nearby");
        }

        // ── 4. Nearby Structures (scan chests, spawners, portals) ──
        var structures = new java.util.ArrayList<String>();
        int structRadius = 16;
        // Only even offsets from the companion are sampled, 17³ = 4913 reads.
        for (int x = -structRadius; x <= structRadius; x += 2) {
            for (int y = -structRadius; y <= structRadius; y += 2) {
                for (int z = -structRadius; z <= structRadius; z += 2) {
                    class_2338 p = center.method_10069(x, y, z);
                    try {
                        var block = client.field_1687.method_8320(p).method_26204();
                        // Checks run as an else-if chain, so each sample yields at most one label.
                        if (block == class_2246.field_10034 || block == class_2246.field_10380) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("Chest (" + dist + "m)");
                        } else if (block == class_2246.field_10260) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("§cMob Spawner§f (" + dist + "m)");
                        } else if (block == class_2246.field_10316) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("Nether Portal (" + dist + "m)");
                        } else if (block == class_2246.field_10027 || block == class_2246.field_10398) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("End Portal (" + dist + "m)");
                        } else if (block == class_2246.field_10443) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("Ender Chest (" + dist + "m)");
                        } else if (block == class_2246.field_16328) {
                            int dist = (int) Math.sqrt(x*x + y*y + z*z);
                            structures.add("Barrel (" + dist + "m)");
                        }
                    } catch (Exception e) { NovaLogger.debugLog("WARN: " + e.getClass().getSimpleName() + " in scanAndReportFinds(structures): " + e.getMessage()); }
                }
            }
        }
        if (!structures.isEmpty()) {
            // Limit to unique + first 5
            var seen = new HashSet<String>();
            var unique = new java.util.ArrayList<String>();
            for (var s : structures) {
                if (seen.add(s) && unique.size() < 5) unique.add(s);
            }
            report.add("§7Structures: §f" + String.join(", ", unique));
        }

        // ── 5. Light Level ──
        int light = client.field_1687.method_22339(center);
        report.add("§7Light level: §f" + light + (light < 7 ? " §c(dark — mobs can spawn!)" : " §a(safe)"));

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_SURROUNDINGS: Generated " + report.size() + " report lines");
        return report;
    }

    /** Public wrapper for block finding. */
    public class_2338 findBlockByNamePublic(class_638 w, class_2338 center, String name) {
        // Exposes the private search unchanged.
        return findBlockByName(w, center, name);
    }

    /** Find nearest instance of a block type within search radius (multi-pass: nearby first, then farther). */
    private class_2338 findBlockByName(class_638 w, class_2338 center, String name) {
        // A null name finds nothing.
        if (name == null) return null;

        // Either spelling switches matching to MiningSystem.ALL_FLOWER_NAMES instead of substring
        // matching.
        boolean searchFlowers = name.equalsIgnoreCase("ANY_FLOWER") ||
                                name.equals("flower");

        WorldMemory mem = WorldMemory.getInstance();
        // Skip memory recall for common names that also match block variants
        // (e.g., "grass_block" targets "dirt" too)
        if (!searchFlowers && !SKIP_MEMORY_BLOCKS.contains(name)) {
            // A remembered spot is used only if it isn't a failed target, isn't air and isn't
            // underwater; otherwise the world scan runs.
            class_2338 remembered = mem.findRemembered(name, center);
            if (remembered != null && !tasks.getFailedMineTargets().contains(remembered.method_10063())) {
                try {
                    if (!w.method_8320(remembered).method_26215() && !tasks.isUnderwaterBlock(w, remembered)) return remembered;
                } catch (Exception e) { NovaLogger.debugLog("WARN: " + e.getClass().getSimpleName() + " in findBlockByNamePublic(memory): " + e.getMessage()); }
            }
        }

        // Real-time scan
        boolean isOreSearch = name.contains("ore") || name.contains("diamond") || name.contains("coal")
                || name.contains("iron") || name.contains("gold") || name.contains("copper")
                || name.contains("lapis") || name.contains("redstone") || name.contains("emerald");

        // MAX_MINE_DIST: don't mine blocks more than 100 blocks from player
        class_2338 playerPos = null;
        // Without a player the 100-block player limit is not applied.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) playerPos = mc.field_1724.method_24515();
        final double MAX_MINE_DIST_SQ = MAX_MINE_DIST_FROM_PLAYER * MAX_MINE_DIST_FROM_PLAYER;

        class_2338 best = null;
        double bestScore = Double.MAX_VALUE;
        // Pass 0 covers a 25-block circle, every column, y ±10, exposed blocks only. Pass 1 runs
        // only if pass 0 found nothing and covers 40 blocks, every second column, y ±25, exposed
        // or not.
        int passes = 2;
        for (int pass = 0; pass < passes; pass++) {
            int radius = pass == 0 ? 25 : 40;
            int radiusSq = radius * radius;
            int yRange = pass == 0 ? 10 : 25;
            int step = pass == 0 ? 1 : 2;
            for (int x = -radius; x <= radius; x += step)
                for (int z = -radius; z <= radius; z += step) {
                    // Trims the square to a circle on x and z.
                    if (x * x + z * z > radiusSq) continue;
                    for (int y = -yRange; y <= yRange; y++) {
                        class_2338 p = center.method_10069(x, y, z);
                        try {
                            // Blocks that already failed and the companion's own torches are never
                            // returned.
                            if (tasks.getFailedMineTargets().contains(p.method_10063())) continue;
                            if (tasks.getPlacedTorches().contains(p.method_10063())) continue;
                            var state = w.method_8320(p);
                            if (state.method_26215() || tasks.isUnderwaterBlock(w, p)) continue;
                            String blockId = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
                            // Plain names match by substring, so "iron" hits iron_ore,
                            // deepslate_iron_ore and any other id containing it.
                            boolean match = searchFlowers ? MiningSystem.ALL_FLOWER_NAMES.contains(blockId) : blockId.contains(name);
                            if (!match && !searchFlowers) {
                                // Block variant equivalences
                                // grass_block ↔ dirt
                                if ((name.equals("grass_block") && blockId.equals("dirt"))
                                        || (name.equals("dirt") && blockId.equals("grass_block"))
                                        // stone variants: granite/diorite/andesite count as "stone" for gathering
                                        || (name.equals("stone") && (blockId.equals("andesite") || blockId.equals("diorite") || blockId.equals("granite")))
                                        // beehive/bee_nest are interchangeable
                                        || (name.equals("beehive") && blockId.equals("bee_nest"))
                                        || ((name.equals("beehive") || name.equals("bee_nest"))
                                            && (blockId.equals("beehive") || blockId.equals("bee_nest")))
                                        // "honey", "bee" and "bee_hive" match hives and nests
                                        || ((name.equals("honey") || name.equals("bee") || name.equals("bee_hive"))
                                            && (blockId.equals("beehive") || blockId.equals("bee_nest")))) {
                                    match = true;
                                }
                            }
                            if (!match) continue;
                            // MAX_MINE_DIST: skip targets > 100 blocks from player
                            if (playerPos != null && playerPos.method_10262(p) > MAX_MINE_DIST_SQ) {
                                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_SCAN: Skipping " + p.method_23854() + " — " + (int)Math.sqrt(playerPos.method_10262(p)) + " blocks from player (MAX=" + (int)MAX_MINE_DIST_FROM_PLAYER + ")");
                                continue;
                            }
                            // Harvest mode: for stacking crops, only take blocks standing on the same crop
                            if (tasks.getMiningSystem().isHarvestMode()) {
                                if (tasks.isStackingCrop(blockId)) {
                                    var below = w.method_8320(p.method_10074()).method_26204();
                                    String belowId = class_7923.field_41175.method_10221(below).method_12832();
                                    if (!belowId.contains(name)) continue;
                                }
                            }
                            // Exposed means air above or on one of the four horizontal sides; the
                            // block below is not checked.
                            boolean exposed = w.method_8320(p.method_10084()).method_26215()
                                    || w.method_8320(p.method_10095()).method_26215() || w.method_8320(p.method_10072()).method_26215()
                                    || w.method_8320(p.method_10078()).method_26215() || w.method_8320(p.method_10067()).method_26215();
                            if (pass == 0 && !exposed) continue;
                            boolean underFeet = p.method_10263() == center.method_10263() && p.method_10260() == center.method_10260()
                                    && p.method_10264() < center.method_10264();
                            // Score is squared distance plus penalties: 10000 if unexposed, 5000
                            // if directly under center, 500 if more than 3 above or below. An
                            // exposed block 10 east at the same height scores 100, one 3 east and
                            // 5 down scores 9 + 25 + 500 = 534, so the farther level block wins.
                            double dist = center.method_10262(p);
                            double score = dist;
                            if (!exposed) score += 10000;
                            if (underFeet) score += 5000;
                            if (Math.abs(p.method_10264() - center.method_10264()) > 3) score += 500;
                            if (score < bestScore) { bestScore = score; best = p; }
                        } catch (Exception e) { NovaLogger.debugLog("WARN: " + e.getClass().getSimpleName() + " in findBlockByNamePublic(scan): " + e.getMessage()); }
                    }
                }
            // Once a pass finds anything, the wider pass is skipped.
            if (best != null) break;
        }
        return best;
    }

    // ── Find Biome / Find Structure — World Navigation ───────────────

    /** Biome name aliases — maps player-friendly names to Minecraft biome IDs. */
    private static final java.util.Map<String, String> BIOME_ALIASES = new java.util.LinkedHashMap<>();
    static {
        // Overworld land biomes
        BIOME_ALIASES.put("jungle", "jungle");
        BIOME_ALIASES.put("desert", "desert");
        // Several keys may share one id; values are bare registry paths because findBiome adds the
        // minecraft: namespace.
        BIOME_ALIASES.put("mushroom", "mushroom_fields");
        BIOME_ALIASES.put("mooshroom", "mushroom_fields");
        BIOME_ALIASES.put("mesa", "badlands");
        BIOME_ALIASES.put("badlands", "badlands");
        BIOME_ALIASES.put("badland", "badlands");
        BIOME_ALIASES.put("swamp", "swamp");
        BIOME_ALIASES.put("mangrove", "mangrove_swamp");
        BIOME_ALIASES.put("taiga", "taiga");
        BIOME_ALIASES.put("snowy", "snowy_plains");
        BIOME_ALIASES.put("snow", "snowy_plains");
        BIOME_ALIASES.put("ice spike", "ice_spikes");
        BIOME_ALIASES.put("ice spikes", "ice_spikes");
        BIOME_ALIASES.put("frozen", "frozen_peaks");
        BIOME_ALIASES.put("plains", "plains");
        BIOME_ALIASES.put("savanna", "savanna");
        BIOME_ALIASES.put("savannah", "savanna");
        BIOME_ALIASES.put("forest", "forest");
        BIOME_ALIASES.put("birch", "birch_forest");
        BIOME_ALIASES.put("dark forest", "dark_forest");
        BIOME_ALIASES.put("roofed forest", "dark_forest");
        BIOME_ALIASES.put("flower forest", "flower_forest");
        BIOME_ALIASES.put("cherry", "cherry_grove");
        BIOME_ALIASES.put("cherry grove", "cherry_grove");
        BIOME_ALIASES.put("cherry blossom", "cherry_grove");
        BIOME_ALIASES.put("pale garden", "pale_garden");
        BIOME_ALIASES.put("pale", "pale_garden");
        BIOME_ALIASES.put("pale forest", "pale_garden");
        BIOME_ALIASES.put("pale oak", "pale_garden");
        // Ocean biomes
        BIOME_ALIASES.put("ocean", "ocean");
        BIOME_ALIASES.put("warm ocean", "warm_ocean");
        BIOME_ALIASES.put("deep ocean", "deep_ocean");
        // Caves/underground
        BIOME_ALIASES.put("deep dark", "deep_dark");
        BIOME_ALIASES.put("lush cave", "lush_caves");
        BIOME_ALIASES.put("lush caves", "lush_caves");
        BIOME_ALIASES.put("dripstone cave", "dripstone_caves");
        BIOME_ALIASES.put("dripstone caves", "dripstone_caves");
        // Other overworld biomes
        BIOME_ALIASES.put("beach", "beach");
        // Generic terms resolve to one concrete biome, e.g. mountain to stony_peaks and coral
        // below to warm_ocean.
        BIOME_ALIASES.put("mountain", "stony_peaks");
        BIOME_ALIASES.put("meadow", "meadow");
        BIOME_ALIASES.put("grove", "grove");
        BIOME_ALIASES.put("river", "river");
        BIOME_ALIASES.put("coral", "warm_ocean");
        BIOME_ALIASES.put("sunflower", "sunflower_plains");
        BIOME_ALIASES.put("bamboo", "bamboo_jungle");
        BIOME_ALIASES.put("bamboo jungle", "bamboo_jungle");
        BIOME_ALIASES.put("sparse jungle", "sparse_jungle");
        // Nether biomes
        BIOME_ALIASES.put("nether waste", "nether_wastes");
        BIOME_ALIASES.put("nether wastes", "nether_wastes");
        BIOME_ALIASES.put("soul sand valley", "soul_sand_valley");
        BIOME_ALIASES.put("crimson", "crimson_forest");
        BIOME_ALIASES.put("crimson forest", "crimson_forest");
        BIOME_ALIASES.put("warped", "warped_forest");
        BIOME_ALIASES.put("warped forest", "warped_forest");
        BIOME_ALIASES.put("basalt delta", "basalt_deltas");
        BIOME_ALIASES.put("basalt deltas", "basalt_deltas");
        // End biomes
        BIOME_ALIASES.put("end highlands", "end_highlands");
        BIOME_ALIASES.put("end barrens", "end_barrens");
    }

    /** Longest-match biome name resolver — picks the most specific alias. */
    private String resolveBiomeName(String playerInput) {
        // Longer phrases are removed before "find", so "find me a dark forest biome" becomes "dark
        // forest"; the words are removed wherever they appear.
        String lower = playerInput.toLowerCase().trim()
            .replace("biome", "").replace("find me a", "").replace("find a", "")
            .replace("find the", "").replace("find", "").replace("locate", "").trim();
        String bestKey = null;
        String bestValue = null;
        // The longest contained key wins, and ties keep the earlier one: "snowy taiga" contains
        // "taiga" and "snowy", both five letters, and taiga was inserted first.
        for (var e : BIOME_ALIASES.entrySet()) {
            if (lower.contains(e.getKey())) {
                if (bestKey == null || e.getKey().length() > bestKey.length()) {
                    bestKey = e.getKey();
                    bestValue = e.getValue();
                }
            }
        }
        if (bestValue != null) return bestValue;
        // Unmatched input passes through raw if it has an underscore or is only lowercase letters,
        // e.g. "tundra"; findBiome's registry check rejects ids that don't exist. Input with
        // spaces or digits, or empty input, gives null.
        if (lower.contains("_") || lower.matches("[a-z]+")) return lower;
        return null;
    }

    /** Get human-friendly name for a biome ID. */
    private String getBiomeFriendlyName(String biomeId) {
        // Null gives "unknown" rather than throwing.
        if (biomeId == null) return "unknown";
        return switch (biomeId) {
            case "mushroom_fields" -> "Mushroom Fields";
            case "badlands" -> "Badlands (Mesa)";
            case "snowy_plains" -> "Snowy Plains";
            case "ice_spikes" -> "Ice Spikes";
            case "frozen_peaks" -> "Frozen Peaks";
            case "birch_forest" -> "Birch Forest";
            case "dark_forest" -> "Dark Forest";
            case "flower_forest" -> "Flower Forest";
            case "cherry_grove" -> "Cherry Grove";
            case "pale_garden" -> "Pale Garden";
            case "warm_ocean" -> "Warm Ocean";
            case "deep_ocean" -> "Deep Ocean";
            case "deep_dark" -> "Deep Dark";
            case "lush_caves" -> "Lush Caves";
            case "dripstone_caves" -> "Dripstone Caves";
            case "stony_peaks" -> "Mountain Peaks";
            case "sunflower_plains" -> "Sunflower Plains";
            case "bamboo_jungle" -> "Bamboo Jungle";
            case "sparse_jungle" -> "Sparse Jungle";
            case "mangrove_swamp" -> "Mangrove Swamp";
            case "nether_wastes" -> "Nether Wastes";
            case "soul_sand_valley" -> "Soul Sand Valley";
            case "crimson_forest" -> "Crimson Forest";
            case "warped_forest" -> "Warped Forest";
            case "basalt_deltas" -> "Basalt Deltas";
            case "end_highlands" -> "End Highlands";
            case "end_barrens" -> "End Barrens";
            // Other ids are title-cased per part, e.g. old_growth_pine_taiga gives "Old Growth
            // Pine Taiga".
            default -> {
                String[] parts = biomeId.split("_");
                StringBuilder sb = new StringBuilder();
                for (String p : parts) { if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(" "); }
                yield sb.toString().trim();
            }
        };
    }

    /** Find nearest biome of a given type. */
    public void findBiome(String playerInput, class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        String biomeId = resolveBiomeName(playerInput);
        // Unresolved input stops here with a list of examples.
        if (biomeId == null) {
            HudMessageManager.addHudMessage("I don't recognize that biome. Try: jungle, desert, mushroom, mesa/badlands, swamp, taiga, cherry grove, dark forest, lush caves, deep dark, bamboo jungle.", HudMessageManager.MessageType.STATUS);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_BIOME: Unrecognized biome: '" + playerInput + "'");
            return;
        }

        String friendlyName = getBiomeFriendlyName(biomeId);
        class_2338 playerPos = mc.field_1724.method_24515();
        HudMessageManager.addHudMessage("Searching for the nearest " + friendlyName + " biome...", HudMessageManager.MessageType.SPOKEN);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_BIOME: Searching for '" + biomeId + "' (friendly: " + friendlyName + ")");

        // Multiplayer: use /locate biome command for server-side search
        if (!TaskExecutor.isSingleplayer()) {
            if (mc.method_1562() != null) {
                mc.method_1562().method_45730("locate biome minecraft:" + biomeId);
                HudMessageManager.addHudMessage("Check chat for biome coordinates!", HudMessageManager.MessageType.SPOKEN);
            }
            return;
        }

        // Singleplayer: search on integrated server thread
        final String finalBiomeId = biomeId;
        final String finalFriendlyName = friendlyName;
        // The search runs on the integrated server thread, and results are posted back with
        // mc.execute.
        TaskExecutor.serverExecute(mc, () -> {
            try {
                var server = TaskExecutor.getServerWorld(mc).method_8503();
                // Biomes not listed below are searched in the overworld.
                var world = server.method_3847(class_1937.field_25179);

                // Determine dimension from biome name
                if (finalBiomeId.equals("nether_wastes") || finalBiomeId.equals("soul_sand_valley")
                    || finalBiomeId.equals("crimson_forest") || finalBiomeId.equals("warped_forest")
                    || finalBiomeId.equals("basalt_deltas")) {
                    world = server.method_3847(class_1937.field_25180);
                } else if (finalBiomeId.equals("end_highlands") || finalBiomeId.equals("end_barrens")
                    || finalBiomeId.equals("the_end") || finalBiomeId.equals("small_end_islands")) {
                    world = server.method_3847(class_1937.field_25181);
                }
                if (world == null) {
                    HudMessageManager.addHudMessage("Can't search that dimension right now!", HudMessageManager.MessageType.SPOKEN);
                    return;
                }

                // Build the biome key and check it exists in the registry
                var biomeKey = class_5321.method_29179(
                    class_7924.field_41236,
                    class_2960.method_60655("minecraft", finalBiomeId));
                var biomeRegistry = world.method_30349().method_30530(class_7924.field_41236);
                var biomeEntry = biomeRegistry.method_46746(biomeKey);

                // Ids that passed through raw but don't exist in the registry stop here.
                if (biomeEntry.isEmpty()) {
                    HudMessageManager.addHudMessage("Unknown biome '" + finalBiomeId + "'.", HudMessageManager.MessageType.SPOKEN);
                    return;
                }

                // Use the predicate-based biome search to find nearest matching biome
                var foundPair = world.method_42108(
                    entry -> entry.method_40225(biomeKey), playerPos, 6400, 32, 64);

                if (foundPair != null) {
                    class_2338 foundPos = foundPair.getFirst();
                    int dist = (int) Math.sqrt(playerPos.method_10262(foundPos));
                    String dir = StructureLocator.getDirection(playerPos, foundPos);
                    // Back on the client thread: remember and announce the find
                    mc.execute(() -> {
                        tasks.setLastFoundStructure(foundPos, finalFriendlyName + " biome");
                        WorldMemory mem = WorldMemory.getInstance();
                        mem.rememberStructure(finalFriendlyName + " biome", foundPos);
                        mem.addJournalEntry("Found " + finalFriendlyName + " biome at " + foundPos.method_23854());
                        mem.save();
                        // Distances over 1000 are rounded down to hundreds with a plus, e.g. 1437
                        // shows as "1400+".
                        String distText = dist > 1000 ? (dist / 100 * 100) + "+" : String.valueOf(dist);
                        HudMessageManager.addHudMessage("Found " + finalFriendlyName + " biome " + distText + " blocks " + dir + " at " + foundPos.method_10263() + ", " + foundPos.method_10264() + ", " + foundPos.method_10260() + "! Say 'go there' to navigate!", HudMessageManager.MessageType.STATUS);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_BIOME: Found " + finalFriendlyName + " at " + foundPos.method_23854() + " (" + dist + " blocks " + dir + ")");
                    });
                } else {
                    mc.execute(() -> {
                        HudMessageManager.addHudMessage("Couldn't find a " + finalFriendlyName + " biome nearby. It might be really far away!", HudMessageManager.MessageType.SPOKEN);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_BIOME: No " + finalFriendlyName + " found within search radius");
                    });
                }
            } catch (Exception e) {
                // Errors inside the server task are logged and reported instead of propagating.
                NovaLogger.debugLog("FIND_BIOME: Error searching for " + finalBiomeId + ": " + e.getMessage());
                HudMessageManager.addHudMessage("Error searching for biome: " + e.getMessage(), HudMessageManager.MessageType.SPOKEN);
            }
        });
    }

    /** Check if a lowercase command string matches biome-find intent. */
    public boolean isBiomeFindCommand(String lower) {
        boolean hasFindPrefix = lower.contains("find") || lower.contains("locate")
                || lower.contains("where") || lower.contains("search for")
                || lower.contains("take me to");
        boolean hasBiomeKeyword = lower.contains("biome")
                || lower.contains("jungle") || lower.contains("desert")
                || lower.contains("mushroom") || lower.contains("mooshroom")
                || lower.contains("mesa") || lower.contains("badlands")
                || lower.contains("swamp") || lower.contains("taiga")
                || lower.contains("cherry grove") || lower.contains("cherry blossom")
                || lower.contains("dark forest") || lower.contains("flower forest")
                || lower.contains("lush cave") || lower.contains("deep dark")
                || lower.contains("ice spike") || lower.contains("snowy")
                || lower.contains("bamboo") || lower.contains("mangrove")
                || lower.contains("coral") || lower.contains("warm ocean")
                || lower.contains("savanna") || lower.contains("savannah")
                || lower.contains("meadow");
        boolean hasBiomeWord = lower.contains("biome");
        // A search verb and a biome word are both needed: "where is the nearest jungle" qualifies,
        // while "find diamonds" and "jungle wood" do not.
        return hasFindPrefix && (hasBiomeWord || hasBiomeKeyword);
    }

    /** Navigate to a saved waypoint by name. Cross-dimension aware. */
    public  void goToWaypoint(String name, class_310 mc) {
        // Waypoints are reloaded before every use so the maps reflect the stored file.
        tasks.loadWaypoints();
        var savedWaypoints = tasks.getWaypointsMap();
        var waypointDimensions = tasks.getWaypointDimensionsMap();
        if (savedWaypoints.isEmpty()) {
            HudMessageManager.addHudMessage("I don't have any saved waypoints yet! Say 'remember this place' to save one.", HudMessageManager.MessageType.STATUS);
            return;
        }
        // Case-insensitive match
        class_2338 target = savedWaypoints.get(name);
        // Lookup order is exact key, then case-insensitive key, then partial match, then the
        // portal memory.
        if (target == null) {
            for (var entry : savedWaypoints.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    target = entry.getValue();
                    // name becomes the stored key so the dimension lookup and messages use the key
                    // as saved.
                    name = entry.getKey();
                    break;
                }
            }
        }
        // Partial match — "nether" matches "nether_portal_nether"
        if (target == null) {
            for (var entry : savedWaypoints.entrySet()) {
                // Partial matching works both ways and takes the first hit in map iteration order:
                // "base" finds "Main base", and so does "main base west".
                if (entry.getKey().toLowerCase().contains(name.toLowerCase())
                    || name.toLowerCase().contains(entry.getKey().toLowerCase())) {
                    target = entry.getValue();
                    name = entry.getKey();
                    break;
                }
            }
        }
        // WorldMemory portal fallback — for "portal" or "nether portal" queries not in manual waypoints
        if (target == null && name.toLowerCase().contains("portal")) {
            WorldMemory mem = WorldMemory.getInstance();
            String currentDimForPortal = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().method_12832() : "overworld";
            // Look up the portal remembered for the current dimension
            String portalKey = "the_nether".equals(currentDimForPortal) ? "nether_portal_nether" : "nether_portal_overworld";
            target = mem.getLocation(portalKey);
            if (target != null) {
                // Save as a waypoint for future use
                name = portalKey;
                // The recovered portal is stored as a waypoint tagged with the current dimension,
                // so the check below passes and later requests hit the map directly.
                savedWaypoints.put(portalKey, target);
                waypointDimensions.put(portalKey, currentDimForPortal);
                tasks.saveWaypointsToDisk();
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Found portal via WorldMemory — " + portalKey + " at " + target.method_23854());
            }
        }
        if (target == null) {
            HudMessageManager.addHudMessage("I don't have a waypoint called '" + name + "'. Say 'list my waypoints' to see what I have!", HudMessageManager.MessageType.STATUS);
            return;
        }
        // Cross-dimension check
        String wpDim = waypointDimensions.getOrDefault(name, "overworld");
        String currentDim = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().method_12832() : "overworld";
        if (!wpDim.equals(currentDim)) {
            String dimName = wpDim.equals("the_nether") ? "the Nether" : wpDim.equals("the_end") ? "The End" : "the Overworld";
            // Determine the right portal type for the message
            String portalHint;
            // The hint depends on both sides: any trip into or out of the Nether needs a Nether
            // portal, entering the End needs a stronghold portal, leaving the End needs its return
            // portal.
            if (wpDim.equals("the_nether") || (wpDim.equals("overworld") && currentDim.equals("the_nether"))) {
                portalHint = " — we need a Nether portal first!";
            } else if (wpDim.equals("the_end")) {
                portalHint = " — we need to find the End portal in a stronghold first!";
            } else if (currentDim.equals("the_end")) {
                portalHint = " — we need to go through the End return portal first!";
            } else {
                portalHint = " — we need a portal to get there!";
            }
            HudMessageManager.addHudMessage("That waypoint is in " + dimName + portalHint, HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Cross-dimension! '" + name + "' is in " + wpDim + " but we're in " + currentDim);
            return;
        }
        // Navigation aims at the block's centre on x and z, keeping the stored Y.
        tasks.startNavigateToWaypoint(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5, name);
        CompanionEntity comp = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
        // Without a companion the reported distance is 0.
        double dist = comp != null ? comp.getPos().method_1022(class_243.method_24953(target)) : 0;
        String direction = NovaWorldUtils.getDirectionTo(
            comp != null ? comp.getPos() : (mc.field_1724 != null ? CompanionEntity.entityPos(mc.field_1724) : class_243.field_1353), target);
        HudMessageManager.addHudMessage("Heading to '" + name + "'! (" + (int) dist + " blocks " + direction + ")", HudMessageManager.MessageType.STATUS);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Navigating to '" + name + "' at " + target.method_23854() + " (dist=" + (int) dist + " " + direction + ")");
    }

    /** Query distance/direction to a saved waypoint without navigating. */
    public  void queryWaypoint(String name, class_310 mc) {
        tasks.loadWaypoints();
        var savedWaypoints = tasks.getWaypointsMap();
        var waypointDimensions = tasks.getWaypointDimensionsMap();
        if (savedWaypoints.isEmpty()) {
            HudMessageManager.addHudMessage("I don't have any saved waypoints yet!", HudMessageManager.MessageType.STATUS);
            return;
        }
        class_2338 target = null;
        // Kept apart from name so the not-found message echoes what the player typed.
        String matchedName = name;
        // Case-insensitive match
        target = savedWaypoints.get(name);
        if (target == null) {
            for (var entry : savedWaypoints.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    target = entry.getValue();
                    matchedName = entry.getKey();
                    break;
                }
            }
        }
        // Unlike goToWaypoint there is no portal fallback here.
        if (target == null) {
            for (var entry : savedWaypoints.entrySet()) {
                if (entry.getKey().toLowerCase().contains(name.toLowerCase())
                    || name.toLowerCase().contains(entry.getKey().toLowerCase())) {
                    target = entry.getValue();
                    matchedName = entry.getKey();
                    break;
                }
            }
        }
        if (target == null) {
            HudMessageManager.addHudMessage("I don't have a waypoint called '" + name + "'.", HudMessageManager.MessageType.STATUS);
            return;
        }
        // Check cross-dimension
        String wpDim = waypointDimensions.getOrDefault(matchedName, "overworld");
        String currentDim = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().method_12832() : "overworld";
        CompanionEntity comp = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
        // Position comes from the companion, else the player, else class_243.field_1353.
        class_243 currentPos = comp != null ? comp.getPos()
            : (mc.field_1724 != null ? CompanionEntity.entityPos(mc.field_1724) : class_243.field_1353);
        // Across dimensions only the coordinates are reported, without distance or direction.
        if (!wpDim.equals(currentDim)) {
            String dimName = wpDim.equals("the_nether") ? "the Nether" : wpDim.equals("the_end") ? "The End" : "the Overworld";
            String portalType;
            if (wpDim.equals("the_nether") || (wpDim.equals("overworld") && currentDim.equals("the_nether"))) {
                portalType = "a Nether portal";
            } else if (wpDim.equals("the_end")) {
                portalType = "the End portal";
            } else if (currentDim.equals("the_end")) {
                portalType = "the End return portal";
            } else {
                portalType = "a portal";
            }
            HudMessageManager.addHudMessage(
                "'" + matchedName + "' is at " + target.method_10263() + ", " + target.method_10264() + ", " + target.method_10260()
                + " in " + dimName + " — we need " + portalType + "!", HudMessageManager.MessageType.SPOKEN);
        } else {
            double dist = currentPos.method_1022(class_243.method_24953(target));
            String direction = NovaWorldUtils.getDirectionTo(currentPos, target);
            HudMessageManager.addHudMessage(
                "'" + matchedName + "' is " + (int) dist + " blocks " + direction
                + " (" + target.method_10263() + ", " + target.method_10264() + ", " + target.method_10260() + ")",
                HudMessageManager.MessageType.STATUS);
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Queried '" + matchedName + "' at " + target.method_23854());
    }

    // ── Find Structure — World Navigation ─────────────────────────────

    /** Find nearest structure by type. */
    public void findStructure(String playerInput, class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        TaskExecutor.getCompanionName();
        String structureId = StructureLocator.resolveStructureName(playerInput);
        if (structureId == null) {
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("I don't recognize that structure. Try: village, temple, monument, mansion, fortress, stronghold, outpost, shipwreck, ruins, mineshaft, bastion, end city, trial chambers, ancient city.", HudMessageManager.MessageType.STATUS);
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_STRUCTURE: Unrecognized structure: '" + playerInput + "'");
            return;
        }

        String friendlyName = StructureLocator.getFriendlyName(structureId);
        class_2338 playerPos = mc.field_1724.method_24515();
        WorldMemory mem = WorldMemory.getInstance();
        // A structure already in WorldMemory near the player answers the request without a new
        // search.
        class_2338 alreadyKnown = mem.getKnownStructureNear(friendlyName, playerPos);
        if (alreadyKnown != null) {
            int dist = (int) Math.sqrt(playerPos.method_10262(alreadyKnown));
            String dir = StructureLocator.getDirection(playerPos, alreadyKnown);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_STRUCTURE: Already known " + friendlyName + " at " + alreadyKnown.method_23854() + " (" + dist + " blocks " + dir + ")");
            HudMessageManager.addHudMessage("I already know about a " + friendlyName + " " + dist + " blocks " + dir + " at " + alreadyKnown.method_10263() + ", " + alreadyKnown.method_10264() + ", " + alreadyKnown.method_10260() + "! Say 'go there' and I'll lead the way!", HudMessageManager.MessageType.STATUS);
            // Recording it as last found lets a following "go there" use it.
            tasks.setLastFoundStructure(alreadyKnown, friendlyName);
            return;
        }

        // Announce the search before starting
        if (mc.field_1724 != null) {
            HudMessageManager.addHudMessage("Searching for the nearest " + friendlyName + "...", HudMessageManager.MessageType.SPOKEN);
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_STRUCTURE: Searching for '" + structureId + "' (friendly: " + friendlyName + ")");
        // Search result arrives via callback
        StructureLocator.findNearest(structureId, playerPos, mc, result -> {
            if (result != null) {
                String dir = StructureLocator.getDirection(playerPos, result.pos);
                // Memory, journal, save and last-found are updated before the announcement.
                boolean isNew = mem.rememberStructure(friendlyName, result.pos);
                mem.addJournalEntry("Found " + friendlyName + " at " + result.pos.method_23854() + " (" + result.distance + " blocks " + dir + ")");
                mem.save();
                tasks.setLastFoundStructure(result.pos, friendlyName);
                // Round distances over 1000 down to the nearest 100 for cleaner display
                String distText = result.distance > 1000
                    ? ((result.distance / 100) * 100) + "+" : String.valueOf(result.distance);
                HudMessageManager.addHudMessage("Found a " + friendlyName + " " + distText + " blocks " + dir + " at " + result.pos.method_10263() + ", " + result.pos.method_10264() + ", " + result.pos.method_10260() + "! Say 'go there' and I'll navigate us!", HudMessageManager.MessageType.STATUS);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_STRUCTURE: Found " + friendlyName + " at " + result.pos.method_23854() + " (" + result.distance + " blocks " + dir + ")" + (isNew ? " [NEW]" : " [KNOWN]"));
                // Also stored under a "found:" key with the lowercased friendly name.
                mem.rememberLocation("found:" + friendlyName.toLowerCase(), result.pos);
            } else {
                HudMessageManager.addHudMessage("Couldn't find a " + friendlyName + " nearby. Try exploring further or in a different direction!", HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FIND_STRUCTURE: No " + friendlyName + " found within search radius");
            }
        });
    }

    // ── Accessors ────────────────────────────────────────────────────────


    public int getExploreSpiralLeg() { return exploreSpiralLeg; }
    public boolean isExploreSpiralMode() { return exploreSpiralMode; }
    /**
     * Changes only which branch tickMapExplore takes; no spiral target is computed.
     */
    public void setExploreSpiralMode(boolean v) { this.exploreSpiralMode = v; }
    public void setExploreStartPos(class_2338 v) { this.exploreStartPos = v; }
    /**
     * Truncated to whole blocks.
     */
    public int getMapExploreBlocksWalked() { return (int) mapExploreBlocksWalked; }
    public int getMapExplorePoint() { return mapExplorePoint; }
    /**
     * Returns the live set itself, so changes affect later scans.
     */
    public Set<Long> getMapExploreReportedFinds() { return mapExploreReportedFinds; }
    public int getMapExploreRing() { return mapExploreRing; }
    /**
     * Also changes where the next spiral leg chains from.
     */
    public void setMapExploreTarget(class_2338 v) { this.mapExploreTarget = v; }

    /** Save a named waypoint. Bare "remember this place" uses biome-aware auto-name. */
    public  void saveWaypoint(String name, class_2338 pos, class_310 mc) {
        tasks.loadWaypoints();
        var savedWaypoints = tasks.getWaypointsMap();
        var waypointDimensions = tasks.getWaypointDimensionsMap();
        // Biome-aware auto-name for bare "remember this place"
        if ((name == null || name.trim().isEmpty()) && mc.field_1687 != null) {
            try {
                var biomeEntry = mc.field_1687.method_23753(pos);
                String biomeName = biomeEntry.method_40230().map(key -> key.method_29177().method_12832()).orElse(null);
                if (biomeName != null) {
                    // Humanize: "dark_forest" → "Dark forest"
                    name = biomeName.replace("_", " ");
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    // Avoid duplicate names — append number if exists
                    if (savedWaypoints.containsKey(name)) {
                        int n = 2;
                        while (savedWaypoints.containsKey(name + " " + n)) n++;
                        name = name + " " + n;
                    }
                }
            } catch (Exception e) { NovaLogger.debugLog("WARN: " + e.getClass().getSimpleName() + " in saveWaypoint(biome): " + e.getMessage()); }
        }
        // Fallback to Spot N if biome naming failed
        if (name == null || name.trim().isEmpty()) {
            // Continues from the stored counter and skips names in use, e.g. stored 3 with "Spot
            // 4" taken yields "Spot 5" and stores 5.
            int counter = tasks.getWaypointAutoNameCounter() + 1;
            name = "Spot " + counter;
            while (savedWaypoints.containsKey(name)) {
                counter++;
                name = "Spot " + counter;
            }
            tasks.setWaypointAutoNameCounter(counter);
        }
        // An explicit name that already exists overwrites the old position, and the line below
        // overwrites its dimension.
        savedWaypoints.put(name, pos);
        // Store current dimension for cross-dimension awareness
        String dim = "overworld";
        if (mc.field_1687 != null) {
            dim = mc.field_1687.method_27983().method_29177().method_12832();
        }
        waypointDimensions.put(name, dim);
        // Written to disk immediately after each save.
        tasks.saveWaypointsToDisk();
        String dimDisplay = dim.equals("the_nether") ? " (Nether)" : (dim.equals("the_end") ? " (The End)" : "");
        HudMessageManager.addHudMessage("Saved waypoint '" + name + "' at " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + dimDisplay + "!", HudMessageManager.MessageType.SPOKEN);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Saved '" + name + "' at " + pos.method_23854() + " dim=" + dim);
    }

    /** List all saved waypoints with distances and dimension tags. */
    public  void listWaypoints(class_310 mc) {
        tasks.loadWaypoints();
        var savedWaypoints = tasks.getWaypointsMap();
        var waypointDimensions = tasks.getWaypointDimensionsMap();
        if (savedWaypoints.isEmpty()) {
            HudMessageManager.addHudMessage("I don't have any saved waypoints. Say 'remember this place' to save one!", HudMessageManager.MessageType.STATUS);
            return;
        }
        HudMessageManager.addHudMessage("My saved waypoints:", HudMessageManager.MessageType.SPOKEN);
        CompanionEntity comp = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
        // Distances are measured from the companion, else the player, else class_243.field_1353.
        class_243 currentPos = comp != null ? comp.getPos()
            : (mc.field_1724 != null ? CompanionEntity.entityPos(mc.field_1724) : class_243.field_1353);
        String currentDim = mc.field_1687 != null ? mc.field_1687.method_27983().method_29177().method_12832() : "overworld";
        for (var entry : savedWaypoints.entrySet()) {
            class_2338 p = entry.getValue();
            String wpDim = waypointDimensions.getOrDefault(entry.getKey(), "overworld");
            boolean sameDim = wpDim.equals(currentDim);
            double dist = currentPos.method_1022(class_243.method_24953(p));
            String direction = NovaWorldUtils.getDirectionTo(currentPos, p);
            // Distance tiers
            String distLabel;
            String dimTag = wpDim.equals("the_nether") ? " §4[Nether]" : (wpDim.equals("the_end") ? " §5[End]" : "");
            // Waypoints in another dimension show no distance; otherwise up to 10 blocks is
            // "nearby", up to 50 green, up to 200 yellow, beyond that red.
            if (!sameDim) {
                distLabel = "§8(different dimension)";
            } else if (dist <= 10) {
                distLabel = "§a(nearby)";
            } else if (dist <= 50) {
                distLabel = "§a(" + (int) dist + " blocks " + direction + ")";
            } else if (dist <= 200) {
                distLabel = "§e(" + (int) dist + " blocks " + direction + ")";
            } else {
                distLabel = "§c(" + (int) dist + " blocks " + direction + ")";
            }
            HudMessageManager.addHudMessage("  " + entry.getKey() + dimTag + " — " + p.method_10263() + ", " + p.method_10264() + ", " + p.method_10260() + " " + distLabel, HudMessageManager.MessageType.STATUS);
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Listed " + savedWaypoints.size() + " waypoints");
    }

    /** Delete a waypoint by name. */
    public  void deleteWaypoint(String name, class_310 mc) {
        tasks.loadWaypoints();
        var savedWaypoints = tasks.getWaypointsMap();
        var waypointDimensions = tasks.getWaypointDimensionsMap();
        // An exact key is removed first.
        class_2338 removed = savedWaypoints.remove(name);
        if (removed == null) {
            // Case-insensitive
            String matchedKey = null;
            for (String key : savedWaypoints.keySet()) {
                if (key.equalsIgnoreCase(name)) { matchedKey = key; break; }
            }
            if (matchedKey == null) {
                for (String key : savedWaypoints.keySet()) {
                    // Partial matching here goes one way only, key contains input, and removes the
                    // first such key in iteration order, e.g. "base" removes the first key
                    // containing "base".
                    if (key.toLowerCase().contains(name.toLowerCase())) { matchedKey = key; break; }
                }
            }
            if (matchedKey != null) {
                removed = savedWaypoints.remove(matchedKey);
                // name becomes the matched key so the dimension entry under that key is removed.
                name = matchedKey;
            }
        }
        if (removed != null) {
            waypointDimensions.remove(name);
            tasks.saveWaypointsToDisk();
            HudMessageManager.addHudMessage("Deleted waypoint '" + name + "'!", HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WAYPOINT: Deleted '" + name + "'");
        } else {
            HudMessageManager.addHudMessage("I don't have a waypoint called '" + name + "'.", HudMessageManager.MessageType.STATUS);
        }
    }

    /** Find nearest nether portal block position (by Manhattan distance). */
    public class_2338 findNearestPortal(class_310 client, class_2338 center, int radius) {
        // Without a world there is no result.
        if (client.field_1687 == null) return null;
        class_2338 closest = null;
        double closestDist = Double.MAX_VALUE;
        // Above radius 16, every second height is sampled (a portal is at least three blocks
        // tall); x and z go block by block, as a portal is one block thick. The vertical range is
        // half the horizontal one.
        int step = radius > 16 ? 2 : 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius / 2; dy <= radius / 2; dy += step) {
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 check = center.method_10069(dx, dy, dz);
                    if (client.field_1687.method_8320(check).method_26204() == class_2246.field_10316) {
                        // Work down to find the base of the portal
                        class_2338 base = check;
                        // Descending to the lowest portal block makes every sample in a column
                        // resolve to the same base, so distances compare bases, not whichever
                        // height was hit.
                        while (client.field_1687.method_8320(base.method_10074()).method_26204() == class_2246.field_10316) {
                            base = base.method_10074();
                        }
                        // e.g. center (0, 64, 0) and base (3, 62, -4) give 3 + 2 + 4 = 9.
                        double dist = center.method_19455(base);
                        // Strict less-than keeps the earliest base on ties, in scan order dx, then
                        // dy, then dz ascending.
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = base;
                        }
                    }
                }
            }
        }
        return closest;
    }

    // ── Recoverable: error recovery ──────────────────────────────────────

    @Override
    public void recoverFromError() {
        // Uses the client singleton because no client is passed in; does nothing unless a run is
        // active.
        stopMapExplore(class_310.method_1551());
    }
}
