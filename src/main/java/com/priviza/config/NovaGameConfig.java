package com.priviza.config;

import com.priviza.client.PriviZaClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * All Minecraft numbers that might need tuning for different worlds.
 * Saved to nova_game_config.json in the config directory.
 *
 * Rules:
 * - Every field has a sensible default (works for normal survival worlds)
 * - Players can adjust values to match their world's physics/mechanics
 * - Validation clamps all values to safe ranges on load
 * - Only include numbers, booleans, and simple structs — no Minecraft classes
 */
public class NovaGameConfig {

    /**
     * Pretty printing keeps the saved file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is resolved once, when the class loads, from the Fabric config directory.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("nova_game_config.json");

    // ── Follow / Movement ────────────────────────────────────────────────────

    /** Distance (meters) at which companion stops following and starts idling. */
    public float followIdleDistance = 5.0f;

    /** Distance (meters) beyond which a flying companion swoops down instead of walking. */
    public int followFlyFarThreshold = 40;

    /** Emergency teleport distance (meters) for ground followers. */
    public int followEmergencyTeleportDistance = 200;

    /** Consecutive stuck ticks before ground follower teleports. */
    public int followStuckTimeout = 200;

    /** Consecutive stuck ticks in water before ground follower teleports. */
    public int followStuckTimeoutWater = 300;

    /** Cooldown ticks between ground follower teleports. */
    public int followTeleportCooldown = 100;

    /** Flying: ticks before dive triggers (medium-far distance). */
    public int flyFollowMedFarTicks = 60;

    /** Flying: ticks before dive triggers (far distance). */
    public int flyFollowFarTicks = 100;

    /** Flying: emergency teleport after this many ticks. */
    public int flyFollowEmergencyTicks = 160;

    // ── Combat ───────────────────────────────────────────────────────────────

    /** Max sequential arrows per fire target before force retarget. */
    public int combatMaxArrowsPerTarget = 15;

    /** Consecutive blocks before melee is forced. */
    public int combatBlocksBeforeForceMelee = 3;

    /** Shield charge attack timeout before giving up. */
    public int shieldCycleMaxTicks = 100;

    /** Guard mode: range to engage hostiles. */
    public double guardAttackRange = 8.0;

    // ── Mining ───────────────────────────────────────────────────────────────

    /** Strip mine: depth below surface (Y layer). */
    public int stripMineDepth = 12;

    /** Strip mine: max length in blocks. */
    public int stripMineMaxLength = 40;

    /** Branch mine: branch length in blocks. */
    public int branchMineLength = 20;

    /** Deep scan cooldown base (ticks). */
    public int deepScanCooldown = 40;

    /** Search expansion: initial and max radius. */
    public int searchRadiusBase = 32;
    public int searchRadiusMax = 128;

    /** Search timeout before triggering cave system exploration (ticks). */
    public int searchTimeout = 200;

    /** Max scaffold height before giving up (blocks). */
    public int maxScaffoldHeight = 6;

    /** Failed mine target memory limit (prevents memory leak). */
    public int maxFailedMineTargets = 2000;

    /** Max placed torches to track. */
    public int maxPlacedTorches = 1000;

    /** Max gravel-repeat blocks in tunneling before giving up. */
    public int maxGravelRepeats = 3;

    /** Max tunneling attempts before giving up. */
    public int maxTunnelAttempts = 3;

    /** Torch placement interval: vertical (blocks). */
    public int torchPlaceIntervalVertical = 8;

    /** Torch placement interval: horizontal (blocks). */
    public int torchPlaceIntervalHorizontal = 10;

    // ── Building ─────────────────────────────────────────────────────────────

    /** How many blocks to place per batch during building. */
    public int buildBatchMax = 6;

    /** Squared range for batch placement (blocks²). */
    public double buildBatchRangeSq = 4.0;

    /** Max height difference for flattening (earth moving). */
    public int flattenMaxHeight = 5;

    /** Max flattening dimension (N blocks per axis). */
    public int flattenMaxDimension = 50;

    // ── Navigation ───────────────────────────────────────────────────────────

    /** Nav tick throttle: check obstacles every N ticks. */
    public int navThrottleTicks = 10;

    /** Nav target movement threshold: recalculate path if moved since pathfind. */
    public double navTargetMoveThreshold = 2.0;

    /** Distance announcement interval (ticks). */
    public int navDistanceAnnounceInterval = 600;

    // ── Voice ────────────────────────────────────────────────────────────────

    /** Threshold for skipping long messages. */
    public int voiceSkipLongThreshold = 150;

    /** Min non-filler tokens before skipping filler. */
    public int voiceMinNonFiller = 2;

    // ── Recovery ─────────────────────────────────────────────────────────────

    /** Oscillation cooldown (ticks) for long nav. */
    public int oscillationCooldownTicks = 400;

    /** Oscillation cooldown (ticks) for short nav retry. */
    public int oscillationCooldownShort = 200;

    /** Escape loop threshold. */
    public int escapeLoopThreshold = 3;

    /** Map explore default max search radius (blocks). */
    public int mapExploreMaxBlocks = 500;

    // ── Performance ──────────────────────────────────────────────────────────

    /** Slow tick budget (ms). Ticks exceeding this trigger degraded mode. */
    public long slowTickThresholdMs = 50;

    /** Degraded mode: consecutive slow ticks before activation. */
    public int slowTickDegradeThreshold = 3;

    /** Degraded mode: duration (ticks). */
    public long degradedModeDuration = 200;

    /** Per-subsystem tick budget (microseconds). */
    public long subsystemBudgetUs = 5000;

    // ── Proactive ────────────────────────────────────────────────────────────

    /** Nearby player comment cooldown (ticks). */
    public long nearbyPlayerCooldown = 6000;

    /** Lag comment cooldown (ticks). */
    public long lagCommentCooldown = 6000;

    /** Lag threshold: consecutive slow ticks before warning. */
    public int lagThresholdTicks = 40;

    /** Night time threshold: when Nova comments on night (0-24000). */
    public int nightTimeThreshold = 13000;

    /** Dimension warn cooldown (ticks). */
    public long dimWarnCooldown = 600;

    /** Villager trader reminder interval (ticks). */
    public long traderRemindInterval = 6000;

    /** Hunger depletion tick rate (ticks per hunger point). */
    public long hungerInterval = 1200;

    // ── HUD / Renderer ──────────────────────────────────────────────────────

    /** Max HUD messages displayed. */
    public int hudMaxMessages = 10;

    /** HUD spoken message duration (ms). */
    public int hudSpokenDurationMs = 18000;

    /** HUD status message duration (ms). */
    public int hudStatusDurationMs = 10000;

    /** Chest-full warning duration (ticks). */
    public long chestFullWarningDuration = 80;

    /** Pickup message cooldown. */
    public long pickupMessageCooldown = 5000;

    // ── Inventory ───────────────────────────────────────────────────────────

    /** Smart cleanup interval (ticks). */
    public int smartCleanupInterval = 600;

    // ── Sensors / Scans ─────────────────────────────────────────────────────

    /** Ore scan cooldown (ticks). */
    public int oreScanCooldown = 100;

    /** Storage/chest scan cooldown (ticks). */
    public int chestScanCooldown = 200;

    /** Hostile entity scan cooldown (ticks). */
    public int hostileScanCooldown = 40;

    /** Resource find scan interval (ticks). */
    public int findScanInterval = 40;

    // ── Modes ───────────────────────────────────────────────────────────────

    /** Fish mode max fish per session (safety cap). */
    public int maxFishPerSession = 50;

    /** Farm mode: max ticks before session timeout. */
    public int maxFarmingTicks = 9000;

    /** Plant seed wait timeout (ticks). */
    public long plantSeedWaitTimeout = 6000;

    // ── Logging ─────────────────────────────────────────────────────────────

    /** Max log sessions to keep. */
    public int maxLogSessions = 10;

    // ── Validation ──────────────────────────────────────────────────────────

    public void validate() {
        // Follow / Movement
        followIdleDistance = clampF(followIdleDistance, 2.0f, 20.0f);
        // Each value is clamped on its own to a fixed [min, max]. Out-of-range values move to the
        // nearest bound rather than back to the default. For example, followFlyFarThreshold 5
        // becomes 10 and 500 becomes 200.
        followFlyFarThreshold = clampI(followFlyFarThreshold, 10, 200);
        followEmergencyTeleportDistance = clampI(followEmergencyTeleportDistance, 50, 1000);
        followStuckTimeout = clampI(followStuckTimeout, 40, 600);
        // The water timeout shares the land range: 40–600 ticks, which is 2–30 seconds at 20 ticks
        // per second.
        followStuckTimeoutWater = clampI(followStuckTimeoutWater, 40, 600);
        followTeleportCooldown = clampI(followTeleportCooldown, 20, 400);
        flyFollowMedFarTicks = clampI(flyFollowMedFarTicks, 20, 200);
        flyFollowFarTicks = clampI(flyFollowFarTicks, 20, 400);
        // The emergency tick range starts at 40, twice the minimum of the two dive timers.
        flyFollowEmergencyTicks = clampI(flyFollowEmergencyTicks, 40, 600);
        // Combat
        combatMaxArrowsPerTarget = clampI(combatMaxArrowsPerTarget, 1, 50);
        combatBlocksBeforeForceMelee = clampI(combatBlocksBeforeForceMelee, 1, 20);
        shieldCycleMaxTicks = clampI(shieldCycleMaxTicks, 20, 400);
        // Guard range is in blocks, from 2 to 32, applied to a double.
        guardAttackRange = clampD(guardAttackRange, 2.0, 32.0);
        // Mining
        stripMineDepth = clampI(stripMineDepth, 3, 64);
        stripMineMaxLength = clampI(stripMineMaxLength, 5, 200);
        branchMineLength = clampI(branchMineLength, 5, 100);
        deepScanCooldown = clampI(deepScanCooldown, 10, 200);
        searchRadiusBase = clampI(searchRadiusBase, 8, 128);
        searchRadiusMax = clampI(searchRadiusMax, 16, 256);
        searchTimeout = clampI(searchTimeout, 40, 600);
        maxScaffoldHeight = clampI(maxScaffoldHeight, 1, 20);
        // The lower bound of 100 keeps some failed-target memory even if a file sets 0.
        maxFailedMineTargets = clampI(maxFailedMineTargets, 100, 10000);
        // The torch tracking cap, like the failed-target cap, never drops below 100.
        maxPlacedTorches = clampI(maxPlacedTorches, 100, 5000);
        maxGravelRepeats = clampI(maxGravelRepeats, 1, 10);
        maxTunnelAttempts = clampI(maxTunnelAttempts, 1, 10);
        torchPlaceIntervalVertical = clampI(torchPlaceIntervalVertical, 3, 20);
        torchPlaceIntervalHorizontal = clampI(torchPlaceIntervalHorizontal, 4, 30);
        // Building
        buildBatchMax = clampI(buildBatchMax, 1, 32);
        // This is a squared distance. The 1.0–25.0 range allows a placement reach of 1 to 5
        // blocks, and the default 4.0 means 2 blocks.
        buildBatchRangeSq = clampD(buildBatchRangeSq, 1.0, 25.0);
        flattenMaxHeight = clampI(flattenMaxHeight, 1, 20);
        flattenMaxDimension = clampI(flattenMaxDimension, 5, 200);
        // Navigation
        navThrottleTicks = clampI(navThrottleTicks, 1, 40);
        // This is a distance in blocks, kept as a double so fractional thresholds like 0.5
        // survive.
        navTargetMoveThreshold = clampD(navTargetMoveThreshold, 0.5, 10.0);
        navDistanceAnnounceInterval = clampI(navDistanceAnnounceInterval, 100, 2400);
        // Voice
        voiceSkipLongThreshold = clampI(voiceSkipLongThreshold, 20, 500);
        voiceMinNonFiller = clampI(voiceMinNonFiller, 1, 10);
        // Recovery
        oscillationCooldownTicks = clampI(oscillationCooldownTicks, 40, 1200);
        oscillationCooldownShort = clampI(oscillationCooldownShort, 20, 600);
        escapeLoopThreshold = clampI(escapeLoopThreshold, 1, 10);
        mapExploreMaxBlocks = clampI(mapExploreMaxBlocks, 50, 5000);
        // Performance
        slowTickThresholdMs = clampL(slowTickThresholdMs, 10, 200);
        slowTickDegradeThreshold = clampI(slowTickDegradeThreshold, 1, 20);
        degradedModeDuration = clampL(degradedModeDuration, 40, 600);
        // The range is in microseconds: 500–50000 µs is 0.5–50 ms per subsystem.
        subsystemBudgetUs = clampL(subsystemBudgetUs, 500, 50000);
        // Proactive
        nearbyPlayerCooldown = clampL(nearbyPlayerCooldown, 600, 24000);
        lagCommentCooldown = clampL(lagCommentCooldown, 600, 24000);
        lagThresholdTicks = clampI(lagThresholdTicks, 5, 200);
        // This is an in-game time of day on the 0–24000 cycle, limited here to 10000–18000.
        nightTimeThreshold = clampI(nightTimeThreshold, 10000, 18000);
        dimWarnCooldown = clampL(dimWarnCooldown, 100, 6000);
        traderRemindInterval = clampL(traderRemindInterval, 600, 24000);
        hungerInterval = clampL(hungerInterval, 200, 6000);
        // HUD
        hudMaxMessages = clampI(hudMaxMessages, 1, 20);
        // HUD durations are in milliseconds, not ticks. Spoken messages last 2–60 seconds, status
        // messages 1–30 seconds.
        hudSpokenDurationMs = clampI(hudSpokenDurationMs, 2000, 60000);
        hudStatusDurationMs = clampI(hudStatusDurationMs, 1000, 30000);
        // This field is in ticks, unlike the millisecond HUD durations above.
        chestFullWarningDuration = clampL(chestFullWarningDuration, 20, 400);
        pickupMessageCooldown = clampL(pickupMessageCooldown, 500, 30000);
        // Inventory
        smartCleanupInterval = clampI(smartCleanupInterval, 100, 2400);
        // Sensors
        oreScanCooldown = clampI(oreScanCooldown, 20, 400);
        chestScanCooldown = clampI(chestScanCooldown, 40, 600);
        hostileScanCooldown = clampI(hostileScanCooldown, 10, 200);
        findScanInterval = clampI(findScanInterval, 10, 200);
        // Modes
        maxFishPerSession = clampI(maxFishPerSession, 1, 200);
        // The range is 1000–36000 ticks, up to 30 minutes at 20 ticks per second. The default of
        // 9000 is 7.5 minutes.
        maxFarmingTicks = clampI(maxFarmingTicks, 1000, 36000);
        plantSeedWaitTimeout = clampL(plantSeedWaitTimeout, 600, 24000);
        // Logging
        maxLogSessions = clampI(maxLogSessions, 1, 50);
    }

    /**
     * Math.min applies the upper bound first, then Math.max applies the lower bound.
     */
    private static float clampF(float val, float min, float max) { return Math.max(min, Math.min(max, val)); }
    private static int clampI(int val, int min, int max) { return Math.max(min, Math.min(max, val)); }
    private static double clampD(double val, double min, double max) { return Math.max(min, Math.min(max, val)); }
    private static long clampL(long val, long min, long max) { return Math.max(min, Math.min(max, val)); }

    /**
     * A missing, unreadable or malformed file, or JSON that parses to null, falls back to
     * defaults. Those defaults are then written back, replacing the old file.
     */
    public static synchronized NovaGameConfig load() {
        if (CONFIG_PATH.toFile().exists()) {
            try (Reader r = new InputStreamReader(
                    new FileInputStream(CONFIG_PATH.toFile()), StandardCharsets.UTF_8)) {
                // Gson builds the object through its no-arg constructor, so keys absent from the
                // file keep their field defaults. An empty file yields null here.
                NovaGameConfig cfg = GSON.fromJson(r, NovaGameConfig.class);
                // Loaded values are clamped before use, so callers never see out-of-range numbers.
                if (cfg != null) { cfg.validate(); PriviZaClient.LOGGER.info("[Nova] Game config loaded from " + CONFIG_PATH); return cfg; }
            } catch (Exception e) {
                // After logging, execution falls through to the defaults path below.
                PriviZaClient.LOGGER.warn("[Nova] WARN: Game config load failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        NovaGameConfig cfg = new NovaGameConfig();
        cfg.save();
        return cfg;
    }

    /**
     * Clamps first, so the written file always holds in-range values, including ones edited in
     * memory.
     */
    public synchronized void save() {
        try {
            validate();
            // The mkdirs result is ignored. A failure here shows up when the file is opened.
            CONFIG_PATH.getParent().toFile().mkdirs();
            // FileOutputStream truncates any existing file before Gson writes the new content.
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(CONFIG_PATH.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
                PriviZaClient.LOGGER.info("[Nova] Game config saved to " + CONFIG_PATH);
            }
        } catch (Exception e) {
            // Failures are only logged. The in-memory values stay as validated, and the file may
            // be missing or partly written.
            PriviZaClient.LOGGER.warn("[Nova] WARN: Game config save failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
