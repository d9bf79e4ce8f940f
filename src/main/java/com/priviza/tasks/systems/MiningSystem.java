/*
 * Drives the companion's mining. On each tick, doMine picks exactly one active activity in a fixed
 * priority order and hands the tick to the sub-system that owns it. When none of them is active,
 * it walks to and breaks a single target, then searches for ore, and finally falls back to strip
 * mining. The start methods switch on one activity's flags while clearing the flags that doMine
 * checks earlier. Stops come in layers: clearTaskState clears the current target,
 * clearTaskStatePublic clears every activity, and recoverFromError also resets sub-system state.
 * Most accessors read or write the TaskExecutor's fields directly, so the sub-systems built here
 * and the executor share the same values. Hole-escape memory and water-protect bookkeeping are
 * held only here.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.tasks.TaskExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Mining system. Creates and owns the mining sub-systems (tunnel, strip/branch, generic block
 * mining, block breaking, cobweb/infested highlights, ore scanner) and gives them one parent to
 * read and write mining state through.
 *
 * State has one owner each: tunnel state lives in TunnelMiningSystem, strip and branch state in
 * StripMiningSystem, tree state in the TaskExecutor's WoodChoppingSystem; the shared task state
 * (target, counts, break progress, batch prompt, combat interrupt, modes) stays in the
 * TaskExecutor fields. Only state no other class holds is kept here.
 */
public class MiningSystem implements Recoverable {

    /** Every flower block id; "any flower" targets match these exactly. */
    public static final Set<String> ALL_FLOWER_NAMES = TaskExecutor.ALL_FLOWER_NAMES;

    /** Water-protect retries on the same block before it is blacklisted. */
    private static final int WATER_PROTECT_MAX_RETRIES = 3;
    /** A hole escape keeps targets within this many blocks off limits. */
    private static final int HOLE_ESCAPE_RADIUS = 3;
    /** A hole escape is remembered for this many ticks (one minute). */
    private static final long HOLE_ESCAPE_TICKS = 1200L;

    /**
     * Shared executor whose public fields hold the mining task's state. The accessors below are
     * direct views onto those fields.
     */
    private final TaskExecutor tasks;
    /**
     * Taken from the executor once, in the constructor.
     */
    private final NovaContext ctx;

    // ---- Sub-systems ----
    private final TunnelMiningSystem tunnelSystem;
    private final StripMiningSystem stripSystem;
    private final GenericBlockMiningSystem genericSystem;
    private final BlockBreakingEngine breakingEngine;
    private final CobwebHighlightSystem cobwebSystem;
    /**
     * An inner class, so it reaches tasks through this MiningSystem instance.
     */
    private final OreScanner oreScanner = new OreScanner();

    // ---- State no other class holds ----
    private int previousBatchesMined = 0;      // blocks mined by earlier batches of the same task
    private boolean continuationBatch = false; // true only while a "more" batch is being started
    private boolean surfaceOnly = false;       // surface blocks (flowers, crops): no digging, no torches
    private int surfaceNotFoundTicks = 0;
    private boolean lastMineRejected = false;  // last mine request named no known block
    private String requestedOreName = null;    // name as the player asked for it
    private String pendingCraftAfterMine = null; // item to craft once the batch is mined
    private class_2338 lastFinishedMinePos = null;
    private class_2338 lastPathClearPos = null;
    private int lastPathClearRepeat = 0;
    /**
     * Positions are stored as long keys. Entries are never removed in this class, and
     * recoverFromError leaves them in place.
     */
    private final Set<Long> waterProtectBlacklist = new HashSet<>();
    private class_2338 waterProtectLastPos = null;
    private int waterProtectRetries = 0;
    private int waterProtectGiveUpCount = 0;
    /**
     * Maps each escape position to the tick it was registered. Old entries are pruned only in
     * registerHoleEscape, so isNearRecentHole also checks their age itself.
     */
    private final Map<class_2338, Long> holeEscapes = new HashMap<>();

    public MiningSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
        // Field initializers such as oreScanner, waterProtectBlacklist and holeEscapes run before
        // this body, and tasks and ctx are set next. Each sub-system is then built in order, so
        // one that calls back during construction sees only the sub-systems created before it.
        this.tunnelSystem = new TunnelMiningSystem(this);
        this.stripSystem = new StripMiningSystem(this);
        this.genericSystem = new GenericBlockMiningSystem(this);
        this.breakingEngine = new BlockBreakingEngine(this, ctx);
        this.cobwebSystem = new CobwebHighlightSystem(this, ctx);
    }

    // ---- Owners ----
    public TaskExecutor getTaskExecutor() { return tasks; }
    public NovaContext getNovaContext() { return ctx; }
    public TunnelMiningSystem getTunnelSystem() { return tunnelSystem; }
    public StripMiningSystem getStripSystem() { return stripSystem; }
    public OreScanner getOreScanner() { return oreScanner; }
    /**
     * Fetched on every call rather than stored, so it always follows what the executor returns.
     */
    private WoodChoppingSystem wood() { return tasks.getWoodChoppingSystem(); }

    /** Deep ore scan over the TaskExecutor's scanned-ore list. */
    public class OreScanner {
        public void scanOresDeep(class_638 world, class_2338 center) { tasks.scanOresDeep(world, center); }
        public class_2338 findNearestScannedOre(class_2338 from, int maxDist, String filter) {
            return tasks.findNearestScannedOre(from, maxDist, filter);
        }
        public void setLastDeepScanTick(long tick) { tasks.lastDeepScanTick = tick; }
        /** false makes the next deep scan run at once, whatever the scan interval. */
        public void setFirstScanDone(boolean done) {
            // Half of Long.MIN_VALUE leaves headroom against wrap-around when a tick is subtracted
            // from it. 1000 - Long.MIN_VALUE overflows to a negative number, while 1000 -
            // Long.MIN_VALUE / 2 stays a large positive one.
            if (!done) tasks.lastDeepScanTick = Long.MIN_VALUE / 2;
        }
    }

    // ==================== Tick ====================

    /** One mining tick: runs the active mining mode. */
    public void doMine(class_310 c, CompanionEntity e) {
        // Only the first active branch runs on a tick, so a later mode whose flags are still set
        // is skipped. Example: with wood chopping and strip mining both on, only chopping runs.
        try {
            // Priority: wood, cave lighting, strip, branch, buckets, tunnel, named block, then
            // single-target and ore mining.
            if (isMiningWood()) {
                // The best axe is put in hand on every tick before chopping.
                ctx.setHeldItem(ctx.getInventory().getBestTool("axe"));
                wood().doChopWood(c, e);
                return;
            }
            TorchSystem torches = tasks.getTorchSystem();
            if (torches.isLightingUp()) { torches.tickLightUp(c, e); return; }
            if (stripSystem.isStripMining()) { stripSystem.doStripMine(c, e); return; }
            if (stripSystem.isBranchMining()) { stripSystem.doBranchMine(c, e); return; }
            if (tasks.fillingBuckets) { tasks.doBucketFill(c, e); return; }
            if (tunnelSystem.isTunnelDigging()) { tunnelSystem.doTunnelDig(c, e); return; }
            // A named block target takes precedence even when miningTarget is also set.
            if (getTargetBlockName() != null) { genericSystem.doGenericBlockMine(c, e); return; }
            doMineTarget(c, e);
        } catch (Exception ex) {
            // Any Exception from the chosen mode stops here, so the caller's tick never sees it.
            // Errors are not caught.
            NovaLogger.debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in doMine() — " + ex.getMessage());
            // Only the target is cleared, so the next tick resumes the same mode with a fresh one.
            tasks.miningTarget = null;
        }
    }

    /** Single-target and ore mining: walk to the target and break it, else find ore or strip mine. */
    private void doMineTarget(class_310 c, CompanionEntity e) {
        // The target counts only while method_26215 is false for its block. Otherwise control
        // falls through to the clearing below.
        class_2338 target = tasks.miningTarget;
        if (target != null && !c.field_1687.method_8320(target).method_26215()) {
            ctx.setHeldItem(selectBestToolFor(c, c.field_1687.method_8320(target)));
            // Once a break has started on exactly this position, the distance check is skipped, so
            // walking never interrupts a break in progress.
            boolean activelyMining = tasks.breakStarted && target.equals(tasks.lastMinedPos);
            if (!activelyMining) {
                class_243 to = class_243.method_24953(target);
                double dist = e.getPos().method_1022(to);
                // Within 4.0 blocks, or while already breaking, the companion mines in place.
                // Farther away, it walks instead.
                if (dist > 4.0) {
                    class_243 oldPos = e.getPos();
                    // Example: at distance 20 it walks at 0.38, at distance 10 at 0.30, and at
                    // distance 5 at 0.22.
                    float walkSpeed = dist > 15 ? 0.38f : dist > 8 ? 0.30f : 0.22f;
                    ctx.moveTo(e, to, walkSpeed, c.field_1687);
                    // Stalled: dig through whatever blocks the way, head first.
                    if (e.getPos().method_1022(oldPos) < 0.01) {
                        // A null result or a free block skips the digging, and the companion just
                        // reports that it is walking.
                        class_2338 pathFeet = tasks.findBlockInPath(c.field_1687, e, target);
                        if (pathFeet != null && !c.field_1687.method_8320(pathFeet).method_26215()) {
                            class_2338 pathHead = pathFeet.method_10084();
                            // When method_26215 holds for the head block, the feet block is dug;
                            // otherwise the head block is dug first. Either way the tick ends
                            // without touching the target.
                            class_2338 dig = c.field_1687.method_8320(pathHead).method_26215() ? pathFeet : pathHead;
                            ctx.setHeldItem(selectBestToolFor(c, c.field_1687.method_8320(dig)));
                            mineBlock(c, dig, e);
                            e.setStatusText(dig == pathHead ? "Mining path (head)..." : "Mining path (feet)...");
                            return;
                        }
                    }
                    e.setStatusText("Going to ore...");
                    return;
                }
            }
            mineBlock(c, target, e);
            return;
        }
        // Reached when there is no target or its block has gone. Progress is zeroed so a stale
        // value does not carry over to the next target.
        tasks.miningTarget = null;
        tasks.breakProgress = 0f;
        // Single-target mode ends as soon as the one target is gone or unset.
        if (wood().isSingleTargetMode()) {
            wood().setSingleTargetMode(false);
            // Both the context and the entity are switched to following.
            ctx.setMode(BehaviorMode.FOLLOWING);
            e.setMode(BehaviorMode.FOLLOWING);
            ctx.setHeldItem(class_1799.field_8037);
            e.setStatusText("Done!");
            ctx.setTaskCompletedNaturally(true);
            return;
        }
        class_1799 pick = ctx.getInventory().getBestTool("pickaxe");
        // Without a pickaxe, neither ore search nor strip mining starts.
        if (pick.method_7960()) {
            e.setStatusText("No pickaxe!");
            ctx.setMode(BehaviorMode.FOLLOWING);
            return;
        }
        // The search starts from the companion's block position.
        class_2338 orePos = findOre(c.field_1687, e.method_24515());
        if (orePos != null) {
            tasks.miningTarget = orePos;
            // Counts ores chosen as targets, not ores broken.
            stripSystem.setOresMined(stripSystem.getOresMined() + 1);
            ctx.setHeldItem(pick);
            e.setStatusText("Found ore! (" + stripSystem.getOresMined() + ")");
            return;
        }
        // No ore in sight: strip mine, starting on this tick.
        startStripMining(null, Integer.MIN_VALUE);
        e.setStatusText("No ores visible, digging down...");
        // Strip mining runs on this same tick. Because the ore type is null, startStripMining
        // leaves the target Y at Integer.MIN_VALUE.
        stripSystem.doStripMine(c, e);
    }

    public void mineBlock(class_310 c, class_2338 pos, CompanionEntity e) { breakingEngine.mineBlock(c, pos, e); }

    public void tickInfestedHighlights(class_310 c) { cobwebSystem.tickInfestedHighlights(c); }
    public void tickAutoCobwebClear(class_310 c, CompanionEntity e) { cobwebSystem.tickAutoCobwebClear(c, e); }
    public void doClearCobwebs(class_310 c, CompanionEntity e, boolean autoMode) { cobwebSystem.doClearCobwebs(c, e, autoMode); }

    // ==================== Task starts ====================

    /** Mine count blocks named blockName; wasLastMineRejected() tells if the name was refused. */
    public void mineBlocksByName(String blockName, int count) {
        // Cleared before delegating, so a refusal left over from an earlier request is not
        // reported for this one.
        lastMineRejected = false;
        genericSystem.mineBlocksByName(blockName, count);
    }

    public void continueMiningBatch(int count) { genericSystem.continueMiningBatch(count); }
    public void stopMiningBatch() { genericSystem.stopMiningBatch(); }
    public void respondToMineMore(boolean wantMore, String newOreType) { tunnelSystem.respondToMineMore(wantMore, newOreType); }

    public void startTunnel(int startPhase, class_2338 target, CompanionEntity companion) {
        tunnelSystem.startTunnel(startPhase, target, companion);
    }
    public void initTunnelState(int startPhase) { tunnelSystem.initTunnelState(startPhase); }
    public void clearTunnelState() { tunnelSystem.clearTunnelState(); }
    public int findTarget_DeepOreSurface(class_310 c, CompanionEntity e) {
        // Passes the current target block name as the ore to look for.
        return tunnelSystem.findTarget_DeepOreSurface(c, e, getTargetBlockName());
    }

    /** Start strip mining. targetY Integer.MIN_VALUE = derive the depth from the ore type. */
    public void startStripMining(String oreType, int targetY) {
        // Position, depth, step and filter are all reset. Wood and named-block mining are switched
        // off because doMine checks them first and would otherwise win. Branch mining is not
        // cleared here, but doMine checks strip mining before branch mining.
        stripSystem.setStripMining(true);
        stripSystem.setStripMinePos(null);
        stripSystem.setStripMineDepth(0);
        stripSystem.setStripMineStep(0);
        stripSystem.setStripMineOreFilter(oreType);
        tasks.miningWood = false;
        tasks.targetBlockName = null;
        wood().setSingleTargetMode(false);
        ctx.setMode(BehaviorMode.MINING);
        int y;
        if (targetY != Integer.MIN_VALUE) {
            // Example: a request for -64 becomes -60, while 20 stays 20.
            y = Math.max(targetY, -60); // never go below -60
        } else if (oreType != null) {
            // Names are matched by substring in order, so the first match decides. Example:
            // "deepslate_iron_ore" gives 16, "redstone_ore" gives -59, and an unmatched name such
            // as "quartz" gives -10.
            String ore = oreType.toLowerCase();
            if (ore.contains("diamond") || ore.contains("ancient") || ore.contains("debris")) y = -59;
            else if (ore.contains("gold"))     y = -16;
            else if (ore.contains("iron"))     y = 16;
            else if (ore.contains("copper"))   y = 48;
            else if (ore.contains("coal"))     y = 96;
            else if (ore.contains("lapis"))    y = 0;
            else if (ore.contains("redstone")) y = -59;
            else if (ore.contains("emerald"))  y = 232;
            else                               y = -10;
        } else {
            // Reached only with a null ore type and no explicit Y, which is the call doMineTarget
            // makes.
            y = Integer.MIN_VALUE; // no explicit Y
        }
        stripSystem.setStripMineTargetY(y);
    }

    /** Start a branch mine from the companion's position; a direction set earlier is kept. */
    public void startBranchMine() {
        // Strip mining is turned off because doMine checks it before branch mining and would
        // otherwise keep running it.
        stripSystem.setStripMining(false);
        stripSystem.setBranchMining(true);
        stripSystem.setBranchMineStart(null);
        stripSystem.setBranchMineProgress(0);
        tasks.miningWood = false;
        tasks.targetBlockName = null;
        tasks.miningTarget = null;
        ctx.setMode(BehaviorMode.MINING);
        NovaLogger.debugLog("BRANCH_MINE: Started");
    }

    public void startBucketFill(boolean lava, int count) {
        tasks.startBucketFill(lava, count);
        // Switched off after the fill starts, because doMine would otherwise run strip mining
        // ahead of bucket filling.
        stripSystem.setStripMining(false);
    }

    /** Mine one block at an exact position, then stop. */
    public void mineSpecificBlock(class_2338 pos) {
        tasks.miningWood = false;
        // Single-target mode makes doMineTarget finish with "Done!" and return to following once
        // this block is gone, instead of searching for ore.
        wood().setSingleTargetMode(true);
        tasks.targetBlockName = null;
        tasks.miningTarget = pos;
        stripSystem.setStripMining(false);
        ctx.setMode(BehaviorMode.MINING);
    }

    /** Start (true) or stop (false) wood chopping; stopping starts the scaffold cleanup. */
    public void setMineWood(boolean woodOn) {
        WoodChoppingSystem w = wood();
        tasks.miningWood = woodOn;
        tasks.miningTarget = null;
        tasks.breakProgress = 0f;
        tasks.breakStarted = false;
        // The tick counter is reset only when chopping starts.
        if (woodOn) tasks.miningTicks = 0;
        // Every tree counter and limit is zeroed in both directions, so a caller that wants limits
        // must set them after this call.
        w.setTotalLogsChopped(0);
        w.setTreesChopped(0);
        w.setTreeLimit(0);
        w.setLogBlockLimit(0);
        // Single-target mode is cleared only when stopping; a start leaves it as it was.
        if (!woodOn) w.setSingleTargetMode(false);
        w.setTargetLogType(null);
        w.clearCurrentTreeLogs();
        w.setCurrentTreeIndex(0);
        w.setTreeBasePos(null);
        w.setWoodSearchTarget(null);
        w.setNoTreeFoundTicks(0);
        w.setWoodSearchTimeout(0);
        w.setLogStuckTicks(0);
        w.setLastStuckLogPos(null);
        if (woodOn) {
            // Starting cancels any cleanup and forgets the scaffold; stopping keeps it for cleanup.
            w.getScaffoldBlocks().clear();
            w.getScaffoldBlockTypes().clear();
            w.setCleaningScaffold(false);
            ctx.setMode(BehaviorMode.MINING);
        } else {
            if (!w.getScaffoldBlocks().isEmpty()) {
                w.setCleaningScaffold(true);
                w.setScaffoldCleanIndex(w.getScaffoldBlocks().size() - 1); // newest block first
            }
            // Only MINING is switched back; any other mode set in the meantime is kept.
            if (ctx.getMode() == BehaviorMode.MINING) ctx.setMode(BehaviorMode.FOLLOWING);
        }
    }

    /**
     * Stop all mining and teleport the companion back to the saved tunnel entrance, or to the top
     * of its current column when no entrance is saved.
     */
    public void returnToSurface() {
        NovaLogger.debugLog("SURFACE_RETURN: Player requested return to surface");
        CompanionEntity e = ctx.getCachedCompanion();
        // With no cached companion, nothing is cleared and nothing moves.
        if (e == null) {
            NovaLogger.debugLog("SURFACE_RETURN: No companion entity — aborting");
            return;
        }
        // Every activity flag that doMine checks is cleared, along with the "more?" prompt, so
        // nothing resumes after the teleport.
        stripSystem.setStripMining(false);
        stripSystem.setStripMinePos(null);
        stripSystem.setStripMineDir(null);
        stripSystem.setBranchMining(false);
        tasks.fillingBuckets = false;
        tunnelSystem.clearTunnelState();
        tasks.miningWood = false;
        tasks.targetBlockName = null;
        wood().setSingleTargetMode(false);
        tasks.breakProgress = 0f;
        tasks.breakStarted = false;
        tasks.waitingForMoreConfirm = false;
        tasks.waitingForMoreBlock = null;
        ctx.setMode(BehaviorMode.FOLLOWING);
        e.setMode(BehaviorMode.FOLLOWING);

        class_2338 entrance = tunnelSystem.getTunnelEntrance();
        if (entrance != null) {
            NovaLogger.debugLog("SURFACE_RETURN: Teleporting to tunnel entrance at " + entrance.method_23854());
            // The +0.5 offsets centre the companion on the block, and the +1.0 places it one above
            // the entrance's height.
            e.method_5814(entrance.method_10263() + 0.5, entrance.method_10264() + 1.0, entrance.method_10260() + 0.5);
            tunnelSystem.setTunnelEntrance(null); // used once
        } else {
            class_310 client = class_310.method_1551();
            // Without a loaded world there is no teleport, but the mining state has already been
            // cleared.
            if (client.field_1687 != null) {
                class_2338 feet = e.method_24515();
                // Example: with feet at (100, 12, -40) and a result of 70, the companion is moved
                // to (100.5, 71.0, -39.5).
                int surfaceY = client.field_1687.method_8624(class_2902.class_2903.field_13197,
                        feet.method_10263(), feet.method_10260());
                NovaLogger.debugLog("SURFACE_RETURN: No entrance saved — teleporting to surface Y=" + surfaceY);
                e.method_5814(feet.method_10263() + 0.5, surfaceY + 1.0, feet.method_10260() + 0.5);
            }
        }
    }

    // ==================== Stops ====================

    /** Clears the current mining task's target; counts stay readable for the "more?" batch. */
    void clearTaskState() {
        // targetBlockCount and targetBlocksMined are left untouched. Only the targets, break
        // progress and surface-search fields are reset.
        tasks.targetBlockName = null;
        tasks.miningTarget = null;
        tasks.lastGenericMinedPos = null;
        tasks.breakProgress = 0f;
        tasks.breakStarted = false;
        surfaceOnly = false;
        surfaceNotFoundTicks = 0;
    }

    /** Stop every mining activity (tunnel, strip, branch, named block). */
    public void clearTaskStatePublic() {
        clearTaskState();
        // Each sub-system clears its own mode state. pendingCraftAfterMine is dropped here but not
        // in clearTaskState.
        tunnelSystem.resetOnModeChange();
        stripSystem.resetOnModeChange();
        tasks.fillingBuckets = false;
        wood().setSingleTargetMode(false);
        pendingCraftAfterMine = null;
    }

    /** Hard stop after a stuck or flooded dig: all mining state is reset, back to following. */
    @Override
    public void recoverFromError() {
        NovaLogger.debugLog("MINING: recoverFromError — stopping the mining task");
        clearTaskStatePublic();
        tunnelSystem.recoverFromError();
        // resetAll is used for the strip system, which is a deeper reset than the mode-change
        // reset clearTaskStatePublic already ran.
        stripSystem.resetAll();
        genericSystem.recoverFromError();
        cobwebSystem.recoverFromError();
        // Only the current retry run is reset. The blacklist and the give-up count are kept.
        waterProtectLastPos = null;
        waterProtectRetries = 0;
        ctx.setMode(BehaviorMode.FOLLOWING);
        // Uses getCompanion rather than the cached companion that returnToSurface uses, and a null
        // result is tolerated.
        CompanionEntity e = ctx.getCompanion();
        if (e != null) e.setMode(BehaviorMode.FOLLOWING);
        ctx.setHeldItem(class_1799.field_8037);
    }

    // ==================== Ore scanning ====================

    public void scanOresDeep(class_638 world, class_2338 center) { tasks.scanOresDeep(world, center); }
    public class_2338 findNearestScannedOre(class_2338 from, int maxDist, String filter) {
        return tasks.findNearestScannedOre(from, maxDist, filter);
    }
    /** Nearest scanned ore by horizontal distance only (any height), within maxDist. */
    public class_2338 findNearestScannedOreHorizontal(class_2338 from, int maxDist, String filter) {
        class_2338 best = null;
        // Squared distances are compared, so no square root is needed. The cast to double before
        // multiplying keeps a large maxDist from overflowing int.
        double bestD = (double) maxDist * maxDist;
        for (class_2338 ore : tasks.getScannedOres()) {
            if (filter != null) {
                // The filter is a substring test. An ore with no recorded name is skipped whenever
                // a filter is given.
                String name = tasks.getScannedOreNames().get(ore.method_10063());
                if (name == null || !name.contains(filter)) continue;
            }
            double dx = ore.method_10263() - from.method_10263();
            double dz = ore.method_10260() - from.method_10260();
            double d = dx * dx + dz * dz;
            // Strictly less than, so a tie at exactly maxDist is rejected. Example: from (0, 64,
            // 0), an ore at (3, -50, 4) gives d = 25, which is accepted for maxDist 6 (limit 36)
            // but not for maxDist 5 (limit 25).
            if (d < bestD) { bestD = d; best = ore; }
        }
        return best;
    }
    /** One line per ore type seen near center (name and count). */
    public List<String> scanNearbyOresSummary(class_2338 center, class_638 world) { return tasks.scanNearbyOresSummary(center, world); }
    public void removeScannedOre(class_2338 pos) { tasks.removeScannedOre(pos); }
    public List<class_2338> getScannedOres() { return tasks.getScannedOres(); }
    public Map<Long, String> getScannedOreNames() { return tasks.getScannedOreNames(); }
    public void setLastDeepScanTick(long tick) { tasks.lastDeepScanTick = tick; }
    public int getBestYForOre(String oreName) { return tasks.getBestYForOre(oreName); }
    public class_2338 findOre(class_638 world, class_2338 center) { return tasks.findOre(world, center); }
    public class_1799 selectBestToolFor(class_310 c, class_2680 state) { return tasks.selectBestToolFor(c, state); }

    // ==================== Target helpers ====================

    /** Blocks that grow on the surface (flowers, plants, crops): mined by hand, never dug for. */
    public static boolean isSurfaceBlock(String name) {
        if (name == null) return false;
        // The exact flower ids are checked first, then the substrings below.
        if (name.equals("any_flower") || ALL_FLOWER_NAMES.contains(name)) return true;
        for (String part : new String[]{"flower", "tulip", "daisy", "orchid", "poppy", "dandelion",
                "mushroom", "fern", "bush", "grass", "sugar_cane", "bamboo", "cactus", "kelp",
                "wheat", "carrot", "potato", "beetroot", "pumpkin", "melon", "berry", "lily", "vine"}) {
            // grass_block is the only excluded name. Example: "tall_grass" and "sweet_berry_bush"
            // match, while "grass_block" does not.
            if (name.contains(part) && !name.equals("grass_block")) return true;
        }
        return false;
    }

    /** True if at least one neighbour of pos is air or can be walked through. */
    public boolean hasExposedFace(class_638 world, class_2338 pos) {
        // All six neighbours are checked, and the loop returns on the first one that is air or
        // walk-through.
        for (class_2350 d : class_2350.values()) {
            class_2680 s = world.method_8320(pos.method_10093(d));
            if (s.method_26215() || com.priviza.tasks.NovaWorldUtils.isWalkthrough(s.method_26204())) return true;
        }
        return false;
    }

    /** Remember where the companion jumped out of a hole, so mining keeps away from it for a while. */
    public void registerHoleEscape(class_2338 pos, long tick) {
        for (Iterator<Long> it = holeEscapes.values().iterator(); it.hasNext(); ) {
            // Old entries are pruned only here, on each new registration. Registering the same
            // position again replaces its tick.
            if (tick - it.next() > HOLE_ESCAPE_TICKS) it.remove();
        }
        holeEscapes.put(pos, tick);
    }

    public boolean isNearRecentHole(class_2338 pos, long tick) {
        for (Map.Entry<class_2338, Long> h : holeEscapes.entrySet()) {
            // An escape counts only while it is at most 1200 ticks old and method_19455 puts it
            // within HOLE_ESCAPE_RADIUS. Example: one registered at tick 5000 still counts at tick
            // 6200, but not at 6201.
            if (tick - h.getValue() <= HOLE_ESCAPE_TICKS
                    && h.getKey().method_19455(pos) <= HOLE_ESCAPE_RADIUS) return true;
        }
        return false;
    }

    // ==================== Shared task state (TaskExecutor fields) ====================

    public class_2338 getMiningTarget() { return tasks.miningTarget; }
    public void setMiningTarget(class_2338 pos) { tasks.miningTarget = pos; }
    /**
     * Unlike resetBreakProgress, this leaves breakStarted untouched.
     */
    public void resetMiningTarget() { tasks.miningTarget = null; tasks.breakProgress = 0f; tasks.lastGenericMinedPos = null; }
    public String getTargetBlockName() { return tasks.targetBlockName; }
    public void setTargetBlockName(String name) { tasks.targetBlockName = name; }
    public int getTargetBlockCount() { return tasks.targetBlockCount; }
    /** Changing the count restarts progress at zero. */
    public void setTargetBlockCount(int count) { tasks.setTargetBlockCount(count); }
    /**
     * Writes the count without the progress reset that setTargetBlockCount performs.
     */
    public void setTargetBlockCountRaw(int count) { tasks.targetBlockCount = count; }
    public int getTargetBlocksMined() { return tasks.targetBlocksMined; }
    public void setTargetBlocksMined(int n) { tasks.targetBlocksMined = n; }

    public float getBreakProgress() { return tasks.breakProgress; }
    public void setBreakProgress(float p) { tasks.breakProgress = p; }
    public boolean isBreakStarted() { return tasks.breakStarted; }
    public void setBreakStarted(boolean v) { tasks.breakStarted = v; }
    public void resetBreakProgress() { tasks.breakProgress = 0f; tasks.breakStarted = false; }
    /**
     * breakStarted is kept, so doMineTarget still treats the block as being broken when
     * lastMinedPos matches.
     */
    public void resetBreakProgressOnly() { tasks.breakProgress = 0f; }
    public class_2338 getLastMinedPos() { return tasks.lastMinedPos; }
    public void setLastMinedPos(class_2338 pos) { tasks.lastMinedPos = pos; }
    public class_2338 getLastGenericMinedPos() { return tasks.lastGenericMinedPos; }
    public void setLastGenericMinedPos(class_2338 pos) { tasks.lastGenericMinedPos = pos; }

    public class_2338 getLastGravelMinePos() { return tasks.lastGravelMinePos; }
    public void setLastGravelMinePos(class_2338 pos) { tasks.lastGravelMinePos = pos; }
    public int getGravelMineCount() { return tasks.gravelMineCount; }
    public void setGravelMineCount(int n) { tasks.gravelMineCount = n; }
    public int getMaxGravelRepeats() { return TaskExecutor.MAX_GRAVEL_REPEATS; }
    public int getPathClearCount() { return tasks.pathClearCount; }
    public void setPathClearCount(int n) { tasks.pathClearCount = n; }
    public void incrementPathClearCount() { tasks.pathClearCount++; }

    public boolean isWaitingForMineConfirm() { return tasks.waitingForMoreConfirm; }
    public void setWaitingForMoreConfirm(boolean v) { tasks.waitingForMoreConfirm = v; }
    public String getWaitingForMoreBlock() { return tasks.waitingForMoreBlock; }
    public void setWaitingForMoreBlock(String name) { tasks.waitingForMoreBlock = name; }
    public long getWaitingForMoreTick() { return tasks.waitingForMoreTick; }
    public void setWaitingForMoreTick(long tick) { tasks.waitingForMoreTick = tick; }
    public boolean isSuppressMineBatchPrompt() { return tasks.suppressMineBatchPrompt; }
    public void setSuppressMineBatchPrompt(boolean v) { tasks.setSuppressMineBatchPrompt(v); }

    public BehaviorMode getSavedModeBeforeCombat() { return tasks.savedModeBeforeCombat; }
    public void setSavedModeBeforeCombat(BehaviorMode m) { tasks.savedModeBeforeCombat = m; }
    public boolean isMiningInterruptedForCombat() { return tasks.miningInterruptedForCombat; }
    public void setMiningInterruptedForCombat(boolean v) { tasks.miningInterruptedForCombat = v; }
    public int getCombatScanCooldown() { return tasks.combatScanCooldown; }
    public void setCombatScanCooldown(int v) { tasks.combatScanCooldown = v; }

    public boolean isMiningWood() { return tasks.miningWood; }
    public void setMiningWoodRaw(boolean v) { tasks.miningWood = v; }
    public boolean isHarvestMode() { return tasks.harvestMode; }
    public void setHarvestMode(boolean v) { tasks.setHarvestMode(v); }
    /**
     * The Raw variants write the field directly and skip whatever the executor's setter does in
     * addition.
     */
    public void setHarvestModeRaw(boolean v) { tasks.harvestMode = v; }
    public boolean isSilkTouchMode() { return tasks.silkTouchMode; }
    public void setSilkTouchMode(boolean v) { tasks.setSilkTouchMode(v); }
    public void setSilkTouchModeRaw(boolean v) { tasks.silkTouchMode = v; }

    public int getGenericMiningTicks() { return tasks.genericMiningTicks; }
    public void setGenericMiningTicks(int n) { tasks.genericMiningTicks = n; }
    public void incrementGenericMiningTicks() { tasks.genericMiningTicks++; }
    public int getMiningTunnelAttempts() { return tasks.miningTunnelAttempts; }
    public void setMiningTunnelAttempts(int n) { tasks.miningTunnelAttempts = n; }
    public void setMiningTicks(int n) { tasks.miningTicks = n; }
    public int getLastWarnedSlotLevel() { return tasks.lastWarnedSlotLevel; }
    public void setLastWarnedSlotLevel(int level) { tasks.lastWarnedSlotLevel = level; }

    // ==================== Tunnel and strip state (sub-systems) ====================

    public boolean isTunnelDigging() { return tunnelSystem.isTunnelDigging(); }
    public int getTunnelPhase() { return tunnelSystem.getTunnelPhase(); }
    public void setTunnelPhase(int phase) { tunnelSystem.setTunnelPhase(phase); }
    public class_2338 getTunnelTarget() { return tunnelSystem.getTunnelTarget(); }
    public void setTunnelTarget(class_2338 pos) { tunnelSystem.setTunnelTarget(pos); }
    public class_2350 getTunnelDir() { return tunnelSystem.getTunnelDir(); }
    public void setTunnelDir(class_2350 dir) { tunnelSystem.setTunnelDir(dir); }
    public class_2338 getTunnelEntrance() { return tunnelSystem.getTunnelEntrance(); }
    public void setTunnelUseStairs(boolean v) { tunnelSystem.setTunnelUseStairs(v); }
    public boolean isCaveWarningSaid() { return tunnelSystem.isCaveWarningSaid(); }
    public boolean isStripMining() { return stripSystem.isStripMining(); }

    // ==================== Tree state (WoodChoppingSystem) ====================

    public int getTreesChopped() { return wood().getTreesChopped(); }
    public void setTreesChopped(int n) { wood().setTreesChopped(n); }
    public void setTotalLogsChopped(int n) { wood().setTotalLogsChopped(n); }
    public void setTreeLimit(int limit) { wood().setTreeLimit(limit); }
    public void setLogBlockLimit(int limit) { wood().setLogBlockLimit(limit); }
    public void setTargetLogType(String logType) { wood().setTargetLogType(logType); }
    public void setCurrentTreeLogs(List<class_2338> logs) { wood().setCurrentTreeLogs(logs); }
    public void setCurrentTreeIndex(int i) { wood().setCurrentTreeIndex(i); }
    public void setTreeBasePos(class_2338 pos) { wood().setTreeBasePos(pos); }
    public void setNoTreeFoundTicks(int n) { wood().setNoTreeFoundTicks(n); }
    public void setWoodSearchTarget(class_243 target) { wood().setWoodSearchTarget(target); }
    public void setWoodSearchTimeout(int n) { wood().setWoodSearchTimeout(n); }
    public void setLastStuckLogPos(class_2338 pos) { wood().setLastStuckLogPos(pos); }
    public void setLogStuckTicks(int n) { wood().setLogStuckTicks(n); }
    public void setSingleTargetMode(boolean v) { wood().setSingleTargetMode(v); }
    public List<class_2338> getScaffoldBlocks() { return wood().getScaffoldBlocks(); }
    public boolean isCleaningScaffold() { return wood().isCleaningScaffold(); }

    // ==================== Mining-system state ====================

    public int getPreviousBatchesMined() { return previousBatchesMined; }
    public void setPreviousBatchesMined(int n) { previousBatchesMined = n; }
    public boolean isContinuationBatch() { return continuationBatch; }
    public void setContinuationBatch(boolean v) { continuationBatch = v; }
    public boolean isSurfaceOnly() { return surfaceOnly; }
    public void setSurfaceOnly(boolean v) { surfaceOnly = v; }
    public void setSurfaceNotFoundTicks(int n) { surfaceNotFoundTicks = n; }
    public boolean wasLastMineRejected() { return lastMineRejected; }
    public void setLastMineRejected(boolean v) { lastMineRejected = v; }
    public void setRequestedOreName(String name) { requestedOreName = name; }
    public String getPendingCraftAfterMine() { return pendingCraftAfterMine; }
    public void setPendingCraftAfterMine(String item) { pendingCraftAfterMine = item; }
    public class_2338 getLastFinishedMinePos() { return lastFinishedMinePos; }
    public void setLastFinishedMinePos(class_2338 pos) { lastFinishedMinePos = pos; }
    public class_2338 getLastPathClearPos() { return lastPathClearPos; }
    public void setLastPathClearPos(class_2338 pos) { lastPathClearPos = pos; }
    public int getLastPathClearRepeat() { return lastPathClearRepeat; }
    public void setLastPathClearRepeat(int n) { lastPathClearRepeat = n; }

    /** Positions the water protection gave up on; target search and mining skip them. Live set. */
    public Set<Long> getWaterProtectBlacklist() { return waterProtectBlacklist; }
    public class_2338 getWaterProtectLastPos() { return waterProtectLastPos; }
    public void setWaterProtectLastPos(class_2338 pos) { waterProtectLastPos = pos; }
    public int getWaterProtectRetries() { return waterProtectRetries; }
    public void setWaterProtectRetries(int n) { waterProtectRetries = n; }
    /**
     * Fixed at 3. Compare getWaterProtectRetries against it before blacklisting a block.
     */
    public int getWaterProtectMaxRetries() { return WATER_PROTECT_MAX_RETRIES; }
    public int getWaterProtectGiveUpCount() { return waterProtectGiveUpCount; }
    public void setWaterProtectGiveUpCount(int n) { waterProtectGiveUpCount = n; }
}
