package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.OnboardingFlow;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Wood chopping system.
 * Owns all wood chopping execution logic: doChopWood, chopCurrentTree,
 * chopTreeComplete, chopNavigateToLog, chopFindNextTree, chopExploreForTrees,
 * finishWoodChopping, scanEntireTree, mineSpecificTree, preloadTree,
 * findNearestTreeBase, findExploreTarget, checkChestsForWood,
 * scanForUndergroundWood, breakLeavesInPath, buildHorizontalBridge.
 */
public class WoodChoppingSystem {

    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // === Chopping state ===
    private List<class_2338> currentTreeLogs = new ArrayList<>();
    /**
     * Index of the next log to chop. Earlier entries are mined or skipped, and a value equal to
     * the list size means the tree is done.
     */
    private int currentTreeIndex = 0;
    private int treesChopped = 0;
    private int totalLogsChopped = 0;
    private int treeLimit = 0; // 0 = unlimited
    private int logBlockLimit = 0; // total logs to collect; 0 = no limit
    private class_2338 treeBasePos = null;
    private class_243 woodSearchTarget = null;
    private int woodSearchTimeout = 0;
    private int noTreeFoundTicks = 0;
    private String targetLogType = null; // specific wood type (e.g., "oak_log", "birch_log")
    private boolean singleTargetMode = false; // true = stop after the current tree
    private final List<class_2338> scaffoldBlocks = new ArrayList<>(); // scaffold positions for cleanup
    /**
     * Must stay the same length and order as scaffoldBlocks.
     */
    private final List<class_2248> scaffoldBlockTypes = new ArrayList<>(); // block types placed at scaffoldBlocks
    private boolean cleaningScaffold = false; // true = breaking scaffolding instead of logs
    private int scaffoldCleanIndex = 0; // which scaffold block we're breaking
    private int scaffoldFailures = 0; // failures on the current tree
    private class_2338 lastStuckLogPos = null;
    private int logStuckTicks = 0; // anti-stuck detection for log mining
    private class_2338 savedScaffoldColumn = null; // saved scaffold pillar column
    private String lastUndergroundHint = null; // last underground wood source alert (dedup)
    // cache for findNearestTreeBase
    private class_2338 cachedTreeResult = null;
    private class_2338 cachedTreeScanCenter = null;
    private int cachedTreeScanRadius = 0;
    /**
     * With a null cached center, the first lookup always misses.
     */
    private long cachedTreeScanTick = -999L;
    // Chop watchdog: skip a log when progress stalls
    private long lastChopProgressTick = -1L;
    private int lastChopProgressIndex = -1;

    public WoodChoppingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // === Typed accessors: current tree ===

    public List<class_2338> getCurrentTreeLogs() { return Collections.unmodifiableList(currentTreeLogs); }
    public void clearCurrentTreeLogs() { currentTreeLogs.clear(); }
    /**
     * Elements are copied into the existing list, so the caller's collection is not kept.
     */
    public void setCurrentTreeLogs(Collection<class_2338> logs) { currentTreeLogs.clear(); currentTreeLogs.addAll(logs); }

    public int getCurrentTreeIndex() { return currentTreeIndex; }
    public void setCurrentTreeIndex(int i) { this.currentTreeIndex = i; }

    public int getTreesChopped() { return treesChopped; }
    public void setTreesChopped(int n) { this.treesChopped = n; }

    public int getTotalLogsChopped() { return totalLogsChopped; }
    public void setTotalLogsChopped(int n) { this.totalLogsChopped = n; }
    public void incrementTotalLogsChopped() { this.totalLogsChopped++; }

    public int getTreeLimit() { return treeLimit; }
    public void setTreeLimit(int limit) { this.treeLimit = limit; }

    public int getLogBlockLimit() { return logBlockLimit; }
    public void setLogBlockLimit(int limit) { this.logBlockLimit = limit; }

    public class_2338 getTreeBasePos() { return treeBasePos; }
    public void setTreeBasePos(class_2338 pos) { this.treeBasePos = pos; }

    public class_243 getWoodSearchTarget() { return woodSearchTarget; }
    public void setWoodSearchTarget(class_243 target) { this.woodSearchTarget = target; }

    public int getWoodSearchTimeout() { return woodSearchTimeout; }
    public void setWoodSearchTimeout(int t) { this.woodSearchTimeout = t; }

    public int getNoTreeFoundTicks() { return noTreeFoundTicks; }
    public void setNoTreeFoundTicks(int t) { this.noTreeFoundTicks = t; }

    public String getTargetLogType() { return targetLogType; }
    public void setTargetLogType(String logType) { this.targetLogType = logType; }

    public boolean isSingleTargetMode() { return singleTargetMode; }
    public void setSingleTargetMode(boolean v) { this.singleTargetMode = v; }

    /**
     * Returns the live list. Anything added must also go into getScaffoldBlockTypes at the same
     * index.
     */
    public List<class_2338> getScaffoldBlocks() { return scaffoldBlocks; }
    public List<class_2248> getScaffoldBlockTypes() { return scaffoldBlockTypes; }

    public boolean isCleaningScaffold() { return cleaningScaffold; }
    public void setCleaningScaffold(boolean v) { this.cleaningScaffold = v; }
    public int getScaffoldCleanIndex() { return scaffoldCleanIndex; }
    public void setScaffoldCleanIndex(int i) { this.scaffoldCleanIndex = i; }

    public int getScaffoldFailures() { return scaffoldFailures; }
    public void setScaffoldFailures(int v) { this.scaffoldFailures = v; }

    public class_2338 getLastStuckLogPos() { return lastStuckLogPos; }
    public void setLastStuckLogPos(class_2338 pos) { this.lastStuckLogPos = pos; }
    public int getLogStuckTicks() { return logStuckTicks; }
    public void setLogStuckTicks(int t) { this.logStuckTicks = t; }

    public class_2338 getSavedScaffoldColumn() { return savedScaffoldColumn; }
    public void setSavedScaffoldColumn(class_2338 pos) { this.savedScaffoldColumn = pos; }

    // =========================================================================
    //  Main chop orchestrator
    // =========================================================================

    public void doChopWood(class_310 client, CompanionEntity companion) {
        class_638 world = client.field_1687;

        // Phase 1: Scaffold cleanup (if active)
        if (cleaningScaffold) {
            if (tasks.getBuildingSystem().tickScaffoldCleanup(client, companion)) return; // still cleaning
            // If we hit limit during scaffold cleanup, stop here (defensive — normal complete path also checks)
            if (treeLimit > 0 && treesChopped >= treeLimit) {
                finishWoodChopping(client, companion, "Done chopping!");
                return;
            }
        }

        // Log block limit check (stop after collecting enough logs)
        if (logBlockLimit > 0 && totalLogsChopped >= logBlockLimit) {
            if (!scaffoldBlocks.isEmpty() && !cleaningScaffold) {
                cleaningScaffold = true;
                scaffoldCleanIndex = scaffoldBlocks.size() - 1;
            }
            if (cleaningScaffold && tasks.getBuildingSystem().tickScaffoldCleanup(client, companion)) return;
            finishWoodChopping(client, companion, "Done! Chopped " + totalLogsChopped + " logs.");
            return;
        }

        // Phase 2: Current tree has logs to chop
        if (!currentTreeLogs.isEmpty()) {
            chopCurrentTree(client, companion, world);
            return;
        }

        // Phase 3: Single-target mode, tree is done → finish
        if (singleTargetMode && currentTreeLogs.isEmpty()) {
            finishWoodChopping(client, companion, "Done with that tree!");
            return;
        }

        // Phase 4: Find next tree
        if (chopFindNextTree(client, companion, world)) return;

        // Phase 5: No trees nearby → explore for trees
        chopExploreForTrees(client, companion, world);
    }

    private void chopCurrentTree(class_310 client, CompanionEntity companion, class_638 world) {
        // Navigate to tree base if far away
        if (treeBasePos != null) {
            double distToBase = Math.sqrt(Math.pow(companion.method_23317() - (treeBasePos.method_10263() + 0.5), 2) +
                    Math.pow(companion.method_23321() - (treeBasePos.method_10260() + 0.5), 2));
            // Horizontal distance only, so height differences on slopes or scaffold don't trigger
            // this walk. The target keeps Nova's current Y for the same reason.
            if (distToBase > 3.0) {
                class_243 walkTarget = new class_243(treeBasePos.method_10263() + 0.5, companion.method_23318(), treeBasePos.method_10260() + 0.5);
                ctx.systemMoveTo(companion, walkTarget, 0.22f, world);
                companion.setStatusText("Walking to tree...");
                lastChopProgressTick = ctx.getGlobalTick();
                return;
            }
        }

        Set<class_2248> logs = tasks.getLogBlocks();
        // Skip entries in the tree list that are no longer logs
        while (currentTreeIndex < currentTreeLogs.size()) {
            class_2338 logPos = currentTreeLogs.get(currentTreeIndex);
            class_2248 blockAtPos = world.method_8320(logPos).method_26204();
            if (logs.contains(blockAtPos)) {
                // Found a real log, mine this one
                break;
            }
            currentTreeIndex++;
        }

        // Safety: if Nova's feet AND head are inside a log, she's inside a tree column — escape immediately
        class_2338 novaFeet = companion.method_24515();
        class_2338 novaHead = novaFeet.method_10084();
        boolean feetInLog = logs.contains(world.method_8320(novaFeet).method_26204());
        boolean headInLog = logs.contains(world.method_8320(novaHead).method_26204());
        // The escape needs logs at both feet and head. Candidates are the four horizontal
        // neighbours at feet level and one block up, each needing air for feet and head and a
        // non-air block below. The nearest by squared distance wins, so a level spot (1) beats a
        // raised one (2). With no candidate, chopping continues from inside the log.
        if (feetInLog && headInLog) {
            // Nova's body occupies two log blocks vertically — real players can't stand here.
            // Find an adjacent open position (2 blocks tall, solid below) to move to.
            class_2338 escape = null;
            double bestDist = Double.MAX_VALUE;
            for (class_2350 d : new class_2350[]{class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
                for (int dy = 0; dy <= 1; dy++) {
                    class_2338 candidate = novaFeet.method_10093(d).method_10086(dy);
                    if (world.method_8320(candidate).method_26215()
                            && world.method_8320(candidate.method_10084()).method_26215()
                            && !world.method_8320(candidate.method_10074()).method_26215()) {
                        double cd = candidate.method_10262(novaFeet);
                        if (cd < bestDist) { bestDist = cd; escape = candidate; }
                    }
                }
            }
            if (escape != null) {
                companion.method_5814(escape.method_10263() + 0.5, escape.method_10264(), escape.method_10260() + 0.5);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                    "CHOP_ESCAPE: Nova fully inside log column \u2014 teleported to adjacent " + escape.method_23854());
                ctx.setCooldown(5);
                return;
            }
        }

        // When elevated above the tree base, snap back onto the saved scaffold column
        // if Nova has drifted slightly off it
        if (!scaffoldBlocks.isEmpty() && savedScaffoldColumn != null && treeBasePos != null
                && companion.method_23318() > treeBasePos.method_10264() + 2) {
            double hDistToScaff = Math.sqrt(Math.pow(companion.method_23317() - (savedScaffoldColumn.method_10263() + 0.5), 2)
                    + Math.pow(companion.method_23321() - (savedScaffoldColumn.method_10260() + 0.5), 2));
            // The 0.3 floor avoids re-snapping when already centred. The 2.0 ceiling leaves Nova
            // alone when she is clearly off the column. Y is kept, so only the horizontal position
            // changes.
            if (hDistToScaff > 0.3 && hDistToScaff < 2.0) {
                // Only teleport if close enough to be intentional (not completely wrong side)
                companion.method_5814(savedScaffoldColumn.method_10263() + 0.5, companion.method_23318(),
                        savedScaffoldColumn.method_10260() + 0.5);
            }
        }

        // Check if tree is done
        if (currentTreeIndex >= currentTreeLogs.size()) {
            chopTreeComplete(client, companion, world);
            return;
        }

        class_2338 target = currentTreeLogs.get(currentTreeIndex);
        tasks.getMiningSystem().setMiningTarget(target);

        // Progress watchdog: only skip the stuck log. No teleport, no remote break.
        long now = ctx.getGlobalTick();
        // lastChopProgressIndex is -1 after a reset and the index is never negative, so the first
        // chop pass always lands here. The 400-tick window therefore starts at the first chop
        // tick, not at the tree search.
        if (currentTreeIndex != lastChopProgressIndex) {
            lastChopProgressIndex = currentTreeIndex;
            lastChopProgressTick = now;
        } else if (lastChopProgressTick > 0 && now - lastChopProgressTick > 400) {
            // 400 ticks (20s) with no log index advance — Nova is genuinely stuck on this log.
            // Skip it and move on.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                "CHOP_SKIP: No progress for 20s on log at " + target.method_23854()
                + " \u2014 skipping (Nova acts like a real player, no teleport/remote break)");
            tasks.getFailedMineTargets().add(target.method_10063());
            currentTreeIndex++;
            lastChopProgressTick = now;
            scaffoldFailures++;
            return;
        }

        // Anti-stuck: detect Nova getting wedged on the same log
        if (target.equals(lastStuckLogPos)) {
            logStuckTicks++;
            if (logStuckTicks > 200) { // 10 seconds stuck on same log
                currentTreeIndex++;
                logStuckTicks = 0;
                lastStuckLogPos = null;
                tasks.getFailedMineTargets().add(target.method_10063()); // permanent skip
                companion.setStatusText("Skipping stuck log...");
                ctx.setCooldown(5);
                return;
            }
        } else {
            lastStuckLogPos = target;
            logStuckTicks = 0;
        }

        // Instant-break vines adjacent to the log; they grow on trees and get in the way.
        for (class_2350 dir : class_2350.values()) {
            class_2338 adj = target.method_10093(dir);
            if (world.method_8320(adj).method_26204() == class_2246.field_10597) {
                tasks.breakBlockServerSide(client, adj);
                companion.triggerHandSwing();
            }
        }

        // Don't re-navigate while a multi-tick break on this log is in progress.
        boolean activelyMiningThis = tasks.getMiningSystem().isBreakStarted() && target.equals(tasks.getMiningSystem().getLastMinedPos());

        // Navigate to mining range of the target log (skip if actively mining this block)
        if (!activelyMiningThis && chopNavigateToLog(client, companion, world, target)) {
            lastChopProgressTick = ctx.getGlobalTick(); // navigation counts as progress
            return;
        }

        // In range — mine it
        double mineRange = companion.getPos().method_1022(class_243.method_24953(target));
        // This 5.0 gate is looser than the 4.5 in chopNavigateToLog, so a break already underway
        // continues if Nova drifts between 4.5 and 5.0 blocks away. chopNavigateToLog can also
        // return false while still out of range (short vertical gap, clear footing), and that case
        // is caught here.
        if (mineRange > 5.0) {
            if (chopNavigateToLog(client, companion, world, target)) return;
            // Can't navigate — skip to next log via anti-stuck logic
            return;
        }

        tasks.getMiningSystem().mineBlock(client, target, companion);
    }

    private void chopTreeComplete(class_310 client, CompanionEntity companion, class_638 world) {
        // This is counted even when logs were skipped or blacklisted, so treeLimit counts trees
        // visited, not trees fully felled.
        treesChopped++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHOP_DONE: tree complete \u2014 treesChopped=" + treesChopped
            + " treeLimit=" + treeLimit + " scaffoldBlocksCount=" + scaffoldBlocks.size()
            + " scaffoldFailures=" + scaffoldFailures);

        // Track tree blocks that couldn't be reached
        if (scaffoldFailures > 0) {
            for (class_2338 logPos : currentTreeLogs) {
                if (!world.method_8320(logPos).method_26215()) {
                    tasks.getFailedMineTargets().add(logPos.method_10063());
                }
            }
        }

        currentTreeLogs.clear();
        currentTreeIndex = 0;
        bridgeBlocksPlaced = 0; // reset horizontal bridge counter for next tree

        // If this was the last tree, clean up scaffolds first (if any), then finish.
        if (treeLimit > 0 && treesChopped >= treeLimit) {
            if (!scaffoldBlocks.isEmpty()) {
                // still clean the last scaffold before finishing
                cleaningScaffold = true;
                // Cleanup walks the lists from the last entry back, so the most recently placed
                // block goes first.
                scaffoldCleanIndex = scaffoldBlocks.size() - 1;
                companion.setStatusText("Last tree done! Cleaning scaffolds...");
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHOP_LIMIT_HIT: at chopTreeComplete \u2014 will finish after scaffold cleanup");
                return; // doChopWood finishes once cleanup is done
            }
            finishWoodChopping(client, companion, "Done chopping!");
            return;
        }

        if (!scaffoldBlocks.isEmpty()) {
            cleaningScaffold = true;
            scaffoldCleanIndex = scaffoldBlocks.size() - 1;
            companion.setStatusText("Tree done! Cleaning scaffolds...");
            return; // cleanup starts next tick, doChopWood handles it via early return
        }

        companion.setStatusText("Tree done! Next...");
        // Ten-tick pause before the next tree search.
        ctx.setCooldown(10);
    }

    // ============================================================
    // Navigation helpers for chopping elevated branches
    // ============================================================

    /** Horizontal bridge blocks placed so far for the current tree (cap for one trip) */
    private int bridgeBlocksPlaced = 0;
    /**
     * See the resets of bridgeBlocksPlaced for when this budget refills.
     */
    private static final int MAX_BRIDGE_BLOCKS = 5;
    private static final int MAX_CHEST_SUGGEST_DISTANCE = 200; // max chest distance (blocks) for wood suggestions

    /**
     * Break leaves or vines blocking the line from Nova's eye to the target.
     * Returns true if a block was broken this tick.
     */
    private boolean breakLeavesInPath(class_310 client, CompanionEntity companion, class_638 world, class_2338 target) {
        class_243 novaEye = companion.getPos().method_1031(0, 1.5, 0);
        class_243 targetCenter = class_243.method_24953(target);
        double dist = novaEye.method_1022(targetCenter);
        // Outside 1 to 8 blocks nothing is broken and false is returned.
        if (dist < 1.0 || dist > 8.0) return false;

        class_243 dir = targetCenter.method_1020(novaEye).method_1029();
        Set<class_2248> logs = tasks.getLogBlocks();

        // Sample 0.8-block steps along the line
        for (double d = 1.0; d < dist && d <= 7.0; d += 0.8) {
            class_2338 check = class_2338.method_49637(
                novaEye.field_1352 + dir.field_1352 * d,
                novaEye.field_1351 + dir.field_1351 * d,
                novaEye.field_1350 + dir.field_1350 * d);
            class_2248 blockAt = world.method_8320(check).method_26204();
            if (logs.contains(blockAt)) continue;
            if (blockAt instanceof class_2397 || blockAt == class_2246.field_10597) {
                tasks.breakBlockServerSide(client, check);
                companion.triggerHandSwing();
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                    "CHOP_LEAF_PATH: Breaking " + blockAt + " at " + check.method_23854() + " to reach log at " + target.method_23854());
                return true;
            }
        }
        return false;
    }

    /**
     * Build a 1-block horizontal bridge from Nova toward an elevated log that is
     * at about the same height but out of horizontal reach.
     * Places a block below Nova's feet in the direction of the target, then steps onto it.
     * Returns true if an action was taken this tick.
     */
    private boolean buildHorizontalBridge(class_310 client, CompanionEntity companion, class_638 world, class_2338 target) {
        // At most five blocks per approach. The counter resets when the log comes into range, when
        // climbing, after a skipped log and per tree.
        if (bridgeBlocksPlaced >= MAX_BRIDGE_BLOCKS) return false;

        CompanionInventory inventory = ctx.getInventory();
        int slot = tasks.systemFindPlaceableBlockSlot();
        if (slot < 0) {
            companion.setStatusText("Need blocks to bridge!");
            return false;
        }

        // Direction from Nova to target, horizontal component only
        double dx = target.method_10263() + 0.5 - companion.method_23317();
        double dz = target.method_10260() + 0.5 - companion.method_23321();
        class_2350 bridgeDir;
        // The bridge follows the dominant horizontal axis. A tie (|dx| == |dz|) goes to the z
        // axis.
        if (Math.abs(dx) > Math.abs(dz)) {
            bridgeDir = dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
        } else {
            bridgeDir = dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
        }

        class_2338 novaFeet = companion.method_24515();
        class_2338 bridgePos = novaFeet.method_10093(bridgeDir).method_10074(); // 1 block below Nova in forward direction
        // An existing non-replaceable block is treated as a bridge already laid. Leaves are broken
        // at feet, then at head level, one per call, before walking onto it. Any other block in
        // the way means no bridge.
        if (!world.method_8320(bridgePos).method_26215() && !world.method_8320(bridgePos).method_45474()) {
            // There's already a block there — partial bridge exists? walk onto it
            class_2338 walkTo = bridgePos.method_10084();
            if (world.method_8320(walkTo).method_26215() || world.method_8320(walkTo).method_26204() instanceof class_2397) {
                if (world.method_8320(walkTo).method_26204() instanceof class_2397) {
                    tasks.breakBlockServerSide(client, walkTo);
                    return true;
                }
                // Also break head-level leaves
                class_2338 headPos = walkTo.method_10084();
                if (!world.method_8320(headPos).method_26215() && world.method_8320(headPos).method_26204() instanceof class_2397) {
                    tasks.breakBlockServerSide(client, headPos);
                    return true;
                }
                class_243 walkTarget = new class_243(walkTo.method_10263() + 0.5, walkTo.method_10264(), walkTo.method_10260() + 0.5);
                ctx.systemMoveTo(companion, walkTarget, 0.22f, world);
                return true;
            }
            return false; // fully blocked — can't bridge
        }

        class_1799 stack = inventory.getStack(slot);
        // The cast assumes systemFindPlaceableBlockSlot only returns slots holding a block item.
        class_2248 blockToPlace = ((class_1747) stack.method_7909()).method_7711();
        boolean placed = ctx.placeBlockServerSide(client, bridgePos, blockToPlace);
        if (placed) {
            // The stack is consumed only after a successful placement. Both scaffold lists are
            // appended together so they stay index-aligned for cleanup.
            stack.method_7934(1);
            if (stack.method_7960()) inventory.clearSlot(slot);
            scaffoldBlocks.add(bridgePos);
            scaffoldBlockTypes.add(blockToPlace);
            bridgeBlocksPlaced++;
            companion.triggerHandSwing();
            companion.setStatusText("Bridging to branch...");
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                "CHOP_BRIDGE: Placed " + blockToPlace + " at " + bridgePos.method_23854() +
                " toward log at " + target.method_23854() + " (" + bridgeBlocksPlaced + "/" + MAX_BRIDGE_BLOCKS + ")");
            // Step Nova onto the bridge
            class_2338 stepTo = bridgePos.method_10084();
            class_243 walkTarget = new class_243(stepTo.method_10263() + 0.5, stepTo.method_10264(), stepTo.method_10260() + 0.5);
            ctx.systemMoveTo(companion, walkTarget, 0.22f, world);
            ctx.setCooldown(3);
            return true;
        }
        return false;
    }

    /**
     * Tree navigation: scaffolds up when the log is more than 1 block above Nova,
     * otherwise clears leaves, bridges across branches, or walks next to the log.
     *
     * Returns true if an action was taken (moved, scaffolded, or waiting).
     * Returns false if the log is already in mining range.
     */
    private boolean chopNavigateToLog(class_310 client, CompanionEntity companion, class_638 world, class_2338 target) {
        double dist3d = companion.getPos().method_1022(class_243.method_24953(target));
        double companionFeetY = companion.method_23318();
        double targetY = target.method_10264();
        double vDist = targetY - companionFeetY;
        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (target.method_10263() + 0.5), 2) +
                                 Math.pow(companion.method_23321() - (target.method_10260() + 0.5), 2));

        // Elevated = has scaffold blocks and stands more than 2 blocks above the tree base
        boolean elevated = !scaffoldBlocks.isEmpty() && companionFeetY > (treeBasePos != null ? treeBasePos.method_10264() + 2 : 999);
        if (dist3d <= 4.5) {
            bridgeBlocksPlaced = 0; // reset bridge counter when in range
            return false; // ready to mine
        }

        // Target log is above Nova (vDist > 1.0) — climb using scaffold blocks.
        if (vDist > 1.0) {
            bridgeBlocksPlaced = 0; // reset horizontal bridge when doing vertical
            boolean scaffolding = tasks.getBuildingSystem().buildScaffoldTo(client, companion, target);
            if (scaffolding) {
                companion.setStatusText("Climbing tree...");
                return true;
            }
            // buildScaffoldTo couldn't build — but if we already have scaffold
            // from a previous tick, continue with current height
            if (!scaffoldBlocks.isEmpty() && vDist > 2.0) {
                companion.setStatusText("Scaffolding up...");
                ctx.setCooldown(5);
                return true;
            }
            if (vDist <= 4.5) return false; // close enough vertically, try mining from here
        }

        // Try breaking any leaves in the direct path to the log.
        if (dist3d <= 8.0 && breakLeavesInPath(client, companion, world, target)) {
            companion.setStatusText("Breaking through leaves...");
            return true; // action taken, re-navigate next tick
        }

        // Horizontal bridging for cross-branch access.
        // When the target is at about the same height but beyond
        // horizontal reach, place a 1-block bridge toward it.
        if (hDist > 4.5 && elevated && Math.abs(vDist) <= 2.0) {
            if (buildHorizontalBridge(client, companion, world, target)) {
                return true; // action taken
            }
            // Bridge failed — skip this log instead of leaving currentTreeIndex pointing at it forever
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                "CHOP_BRANCH_SKIP: Log at " + target.method_23854()
                + " (" + String.format("%.1f", hDist) + " horiz, " + String.format("%.1f", dist3d)
                + " 3D) \u2014 exhausted bridge+leaf options");
            tasks.getFailedMineTargets().add(target.method_10063());
            currentTreeIndex++;
            bridgeBlocksPlaced = 0;
            lastChopProgressTick = ctx.getGlobalTick();
            return true;
        }

        // Not in mining range — find adjacent air to stand on
        Set<class_2248> logBlocksForAdj = tasks.getLogBlocks();
        class_2338 adjacent = null;
        double bestAdjDist = Double.MAX_VALUE;
        // Stand spots are the four faces of the log, then the same spots one block higher. Feet
        // and head must be air, replaceable non-log blocks, or leaves. The spot nearest Nova's
        // block wins; with none, Nova walks at the log itself.
        for (class_2350 d : new class_2350[]{class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
            class_2338 candidate = target.method_10093(d);
            class_2680 candState = world.method_8320(candidate);
            class_2680 candUpState = world.method_8320(candidate.method_10084());
            // Walkable if both feet AND head positions are air, replaceable non-log blocks, or leaves
            boolean feetOk = candState.method_26215() || (candState.method_45474() && !logBlocksForAdj.contains(candState.method_26204())) || candState.method_26204() instanceof class_2397;
            boolean headOk = candUpState.method_26215() || (candUpState.method_45474() && !logBlocksForAdj.contains(candUpState.method_26204())) || candUpState.method_26204() instanceof class_2397;
            if (feetOk && headOk) {
                double cd = candidate.method_10262(companion.method_24515());
                if (cd < bestAdjDist) { bestAdjDist = cd; adjacent = candidate; }
            }
        }
        // Fallback: adjacent positions one block up
        if (adjacent == null) {
            for (class_2350 d : new class_2350[]{class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
                class_2338 candidate = target.method_10093(d).method_10084();
                class_2680 candState = world.method_8320(candidate);
                class_2680 candUpState = world.method_8320(candidate.method_10084());
                boolean feetOk = candState.method_26215() || (candState.method_45474() && !logBlocksForAdj.contains(candState.method_26204())) || candState.method_26204() instanceof class_2397;
                boolean headOk = candUpState.method_26215() || (candUpState.method_45474() && !logBlocksForAdj.contains(candUpState.method_26204())) || candUpState.method_26204() instanceof class_2397;
                if (feetOk && headOk) {
                    double cd = candidate.method_10262(companion.method_24515());
                    if (cd < bestAdjDist) { bestAdjDist = cd; adjacent = candidate; }
                }
            }
        }

        class_2338 walkPos = adjacent != null ? adjacent : target;

        // Only move if Nova is far enough to need to move horizontally
        double walkHDist = Math.sqrt(Math.pow(companion.method_23317() - (walkPos.method_10263() + 0.5), 2) + Math.pow(companion.method_23321() - (walkPos.method_10260() + 0.5), 2));
        // Within 2 blocks horizontally Nova stops walking and only clears feet and head. Returning
        // false then hands over to mining, even slightly beyond 4.5.
        if (walkHDist > 2.0) {
            class_243 walkTarget = new class_243(walkPos.method_10263() + 0.5, companion.method_23318(), walkPos.method_10260() + 0.5);
            class_243 oldPos = companion.getPos();
            ctx.systemMoveTo(companion, walkTarget, 0.22f, world);

            // Moving under 0.05 blocks in one call counts as blocked. After more than 4 blocked
            // calls, clearing is tried in order: leaves on the line to the log, the block ahead at
            // head height, then at feet. Any clearing attempt resets the counter, so the 20-call
            // skip only fires when nothing ahead can be cleared.
            if (companion.getPos().method_1022(oldPos) < 0.05) {
                // Path blocked — try clearing
                tasks.getMiningSystem().incrementPathClearCount();
                if (tasks.getMiningSystem().getPathClearCount() > 4) {
                    // Break leaves along the line to the log
                    if (breakLeavesInPath(client, companion, world, target)) {
                        tasks.getMiningSystem().setPathClearCount(0);
                        return true;
                    }
                    // Clear the block ahead in Nova's facing direction (head level first, then feet)
                    class_2338 feet = companion.method_24515();
                    class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
                    class_2338 ahead = feet.method_10093(facing);
                    if (!world.method_8320(ahead.method_10084()).method_26215()) {
                        tasks.getMiningSystem().mineBlock(client, ahead.method_10084(), companion);
                        tasks.getMiningSystem().setPathClearCount(0);
                        return true;
                    }
                    if (!world.method_8320(ahead).method_26215()) {
                        tasks.getMiningSystem().mineBlock(client, ahead, companion);
                        tasks.getMiningSystem().setPathClearCount(0);
                        return true;
                    }
                }
                if (tasks.getMiningSystem().getPathClearCount() > 20) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHOP_WALK_SKIP: Can't reach log at " + target.method_23854() + " after 20 attempts \u2014 skipping");
                    tasks.getFailedMineTargets().add(target.method_10063());
                    currentTreeIndex++;
                    tasks.getMiningSystem().setPathClearCount(0);
                    return true;
                }
            } else {
                tasks.getMiningSystem().setPathClearCount(0);
            }
            companion.setStatusText("Walking to tree...");
            return true;
        }

        // Walking in the tree — break blocking leaves at feet/head level
        class_2338 novaFeetNav = companion.method_24515();
        class_2338 novaHeadNav = novaFeetNav.method_10084();
        class_2680 feetState = world.method_8320(novaFeetNav);
        class_2680 headState = world.method_8320(novaHeadNav);
        // Only non-log blocks are broken here, so this path never cuts the trunk Nova stands in.
        if (!feetState.method_26215() && (feetState.method_45474() || feetState.method_26204() instanceof class_2397) && !logBlocksForAdj.contains(feetState.method_26204())) {
            tasks.breakBlockServerSide(client, novaFeetNav);
            return true;
        }
        if (!headState.method_26215() && (headState.method_45474() || headState.method_26204() instanceof class_2397) && !logBlocksForAdj.contains(headState.method_26204())) {
            tasks.breakBlockServerSide(client, novaHeadNav);
            return true;
        }
        return false; // area is clear, ready to mine
    }

    private boolean chopFindNextTree(class_310 client, CompanionEntity companion, class_638 world) {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHOP_NEXT_CALL: entered chopFindNextTree treesChopped=" + treesChopped
            + " treeLimit=" + treeLimit + " currentTreeLogs.size()=" + currentTreeLogs.size()
            + " singleTargetMode=" + singleTargetMode);
        // Defensive limit check so chopFindNextTree never hops to a new tree after
        // the tree limit is reached.
        if (treeLimit > 0 && treesChopped >= treeLimit) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHOP_LIMIT: treesChopped=" + treesChopped + " >= treeLimit=" + treeLimit + " \u2014 finishing chop (defensive gate)");
            finishWoodChopping(client, companion, "Done chopping!");
            return false;
        }
        class_2338 companionPos = companion.method_24515();
        // Dynamic search radius: expand as Nova fails to find trees
        int searchRadius = ctx.gcfg().searchRadiusBase + Math.min(noTreeFoundTicks / 40, ctx.gcfg().searchRadiusMax - ctx.gcfg().searchRadiusBase);
        class_2338 nearestTree = findNearestTreeBase(world, companionPos, searchRadius);
        // Returning false hands the tick to chopExploreForTrees.
        if (nearestTree == null) return false; // No trees — explore for trees

        // Search counters reset as soon as a position is found, which restarts the explore
        // timeline even if that tree turns out to be gone.
        noTreeFoundTicks = 0;
        woodSearchTarget = null;
        woodSearchTimeout = 0;
        scaffoldFailures = 0; // reset for new tree
        List<class_2338> treeLogs = tasks.scanEntireTree(world, nearestTree);
        currentTreeLogs.clear();
        currentTreeLogs.addAll(treeLogs);
        currentTreeIndex = 0;
        treeBasePos = nearestTree;
        // reset watchdog when Nova moves to a new tree (fresh progress baseline)
        lastChopProgressTick = -1L;
        lastChopProgressIndex = -1;
        // Clear the scaffold column saved from the previous tree — its coords
        // belong to the old trunk column.
        savedScaffoldColumn = null;

        if (currentTreeLogs.isEmpty()) {
            companion.setStatusText("Tree vanished, looking...");
            return true;
        }

        prepareTreeForChop(client, world, treeLogs);

        // Include wood type in status (e.g., "Found birch tree!")
        String treeTypeName = (targetLogType != null) ? targetLogType.replace("_log", "").replace("_", " ") + " " : "";
        companion.setStatusText("Found " + treeTypeName + "tree! " + currentTreeLogs.size() + " logs");
        return true;
    }

    private void chopExploreForTrees(class_310 client, CompanionEntity companion, class_638 world) {
        // No trees anywhere nearby — explore to find some
        class_2338 companionPos = companion.method_24515();
        noTreeFoundTicks++;

        // Chest-wood hint after 40 ticks (~2s) of searching
        if (noTreeFoundTicks == 40) {
            String chestWoodHint = checkChestsForWood(client);
            if (chestWoodHint != null && client.field_1724 != null) {
                HudMessageManager.addHudMessage(chestWoodHint, HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_WOOD: " + chestWoodHint);
            }
        }

        // Underground wood scan — check for mineshafts, azalea caves when surface trees aren't found
        // Scan at 4s and 10s of searching (80 and 200 ticks)
        if (noTreeFoundTicks == 80 || noTreeFoundTicks == 200) {
            String undergroundWood = scanForUndergroundWood(world, companionPos);
            if (undergroundWood != null && client.field_1724 != null) {
                HudMessageManager.addHudMessage(undergroundWood, HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WOOD_HINT: " + undergroundWood);
            }
        }

        // Pick a new exploration target when none, timed out, or reached
        if (woodSearchTarget == null || woodSearchTimeout > ctx.gcfg().searchTimeout ||
            companion.getPos().method_1022(woodSearchTarget) < 3.0) {
            woodSearchTarget = findExploreTarget(world, companion.getPos());
            woodSearchTimeout = 0;
        }
        woodSearchTimeout++;

        ctx.systemMoveTo(companion, woodSearchTarget, 0.20f, world);
        companion.setStatusText("Searching for trees... (" + totalLogsChopped + " logs)");
        if (noTreeFoundTicks % 200 == 100) { // Every 10 seconds during long searches
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " is searching for trees... (" + totalLogsChopped + " logs so far)", HudMessageManager.MessageType.SPOKEN);
            }
        }
        // Give up after 1200 ticks (60s) if nothing has been chopped;
        // log + message so the user knows why Nova stopped
        if (noTreeFoundTicks >= 1200 && totalLogsChopped == 0) {
            NovaLogger.debugLog("WOOD_CHOP: #35 fix \u2014 gave up after 60s, no trees found anywhere");
            if (client.field_1724 != null) {
                String treeName = targetLogType != null ? targetLogType.replace("_log","").replace("_"," ") : null;
                String msg = treeName != null
                    ? "I can't find any " + treeName + " trees in this biome!"
                    : "I can't find any trees in this biome! Try a different area, or I could look for dead bushes for sticks.";
                HudMessageManager.addHudMessage(msg, HudMessageManager.MessageType.SPOKEN);
            }
            finishWoodChopping(client, companion, "No trees found \u2014 gave up.");
        }
    }

    private void finishWoodChopping(class_310 client, CompanionEntity companion, String statusMsg) {
        // Persist tree logging to world memory
        WorldMemory.getInstance().logTreesChopped(treesChopped, totalLogsChopped);
        if (totalLogsChopped > 0) OnboardingFlow.onMineComplete();
        if (tasks.getBuildingSystem().isGatheringForBuild()) tasks.resumeBuildFromGather();
        // clear raw-wood mining flag
        tasks.getMiningSystem().setMiningWoodRaw(false);
        singleTargetMode = false;
        ctx.setMode(BehaviorMode.FOLLOWING);
        companion.setStatusText(statusMsg);
        companion.stopHandSwing(); ctx.setHeldItem(class_1799.field_8037);
        ctx.setTaskCompletedNaturally(true);
        tasks.enablePickupMode(null);
        currentTreeLogs.clear();
        currentTreeIndex = 0;
        noTreeFoundTicks = 0;
        woodSearchTarget = null;
        // reset watchdog for next task
        lastChopProgressTick = -1L;
        lastChopProgressIndex = -1;
        // Scaffold positions are forgotten, not broken. The tree-limit and log-limit paths run
        // cleanup before reaching here.
        scaffoldBlocks.clear();
        scaffoldBlockTypes.clear();
        scaffoldFailures = 0;
        cleaningScaffold = false;
        scaffoldCleanIndex = 0;
        bridgeBlocksPlaced = 0; // reset for next tree
    }

    public class_2338 findNearestTreeBase(class_638 world, class_2338 center, int radius) {
        // Cache hit — same radius within 40 ticks (2s) and within 5 blocks drift:
        // return cached result without re-scanning.
        long currentTick = ctx.getGlobalTick();
        // Null results are cached too, so a failed search is reused for up to 40 ticks. The radius
        // is part of the key and grows with noTreeFoundTicks, so each radius step forces a fresh
        // scan. The 25.0 bound is squared: 5 blocks of drift.
        if (cachedTreeScanCenter != null
            && cachedTreeScanRadius == radius
            && currentTick - cachedTreeScanTick < 40L
            && center.method_10262(cachedTreeScanCenter) < 25.0) {
            return cachedTreeResult;
        }
        Set<class_2248> logs = tasks.getLogBlocks();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;
        int logsFound = 0;
        int logsRejected = 0;
        // Also find ANY loose log/wood (even without leaves above) as fallback
        class_2338 bestLooseWood = null;
        double bestLooseWoodDist = Double.MAX_VALUE;
        // Also find ANY log at all (no grounding or leaf check) for aggressive fallback
        class_2338 bestAnyLog = null;
        double bestAnyLogDist = Double.MAX_VALUE;

        // Use larger Y range to catch trees in hills/valleys (not just same-level)
        for (int x = -radius; x <= radius; x += Math.abs(x) > 48 ? 2 : 1) {
        // The step test uses x, not z, so once |x| exceeds 48 both axes advance by 2 and only a
        // quarter of those columns are read. With radius 64, for example, only every other x and
        // every other z in the band 49..64 is read, while inner columns are read in full.
        for (int z = -radius; z <= radius; z += Math.abs(x) > 48 ? 2 : 1) {
            // Skip positions beyond circular radius (downsample check, not Y)
            if (x * x + z * z > radius * radius) continue;
            for (int y = -1; y <= 20; y++) {
                class_2338 p = center.method_10069(x, y, z);
                // Positions Nova gave up on or placed torches at are never returned.
                if (tasks.getFailedMineTargets().contains(p.method_10063())) continue;
                if (tasks.getPlacedTorches().contains(p.method_10063())) continue;
                class_2248 block = world.method_8320(p).method_26204();
                boolean isLog = logs.contains(block);
                boolean isPlank = !isLog && TaskExecutor.isWoodPlank(block);
                if (!isLog && !isPlank) continue;
                logsFound++;

                // Planks only count as loose wood
                if (!isLog) {
                    double d = center.method_10262(p);
                    if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                    continue;
                }

                // Schematic-based wood type filter - only apply to log blocks
                if (isLog && targetLogType != null) {
                    // Only the registry path is compared. Planks were taken above without this
                    // filter, and bestAnyLog only sees logs of the target type.
                    String blockName = class_7923.field_41175.method_10221(block).method_12832();
                    if (!blockName.equals(targetLogType)) continue;
                }

                // Track nearest log of ANY type (closest resort for tiny spawn forests)
                if (isLog) {
                    double anyDist = center.method_10262(p);
                    if (anyDist < bestAnyLogDist) { bestAnyLogDist = anyDist; bestAnyLog = p; }
                }

                // Must be a BASE log (nothing directly below it is also a log)
                // This prevents returning branch logs instead of the actual tree trunk base
                if (logs.contains(world.method_8320(p.method_10074()).method_26204())) continue;

                // Check tree is grounded (trunk base touches solid ground)
                // For bases partially buried (2 blocks deep), check the block below
                class_2248 below = world.method_8320(p.method_10074()).method_26204();
                // When the block under the base is walkthrough, the block two down decides, both
                // for the ground list and for the fallback state check.
                int groundCheckDepth = 1;
                // If block below is walkthrough, check 2 blocks down
                if (NovaWorldUtils.isWalkthrough(below)) {
                    below = world.method_8320(p.method_10087(2)).method_26204();
                    groundCheckDepth = 2;
                }
                // Accept natural ground blocks
                boolean grounded = below == class_2246.field_10566 || below == class_2246.field_10219 ||
                    below == class_2246.field_10520 || below == class_2246.field_10402 ||
                    below == class_2246.field_10253 || below == class_2246.field_28685 || below == class_2246.field_37576 ||
                    below == class_2246.field_28681 || below == class_2246.field_10102 || below == class_2246.field_10534 ||
                    below == class_2246.field_10340 || below == class_2246.field_10491 ||
                    below == class_2246.field_10362 || below == class_2246.field_10460 ||
                    below == class_2246.field_10255 || below == class_2246.field_10415;
                if (!grounded) {
                    class_2680 belowState = world.method_8320(p.method_10087(groundCheckDepth));
                    grounded = belowState.method_26225() && !belowState.method_26215();
                }
                // Not grounded — track as loose wood fallback
                if (!grounded) {
                    double d = center.method_10262(p);
                    if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                    logsRejected++;
                    continue;
                }

                // Check up to 6 blocks up for leaves
                boolean hasLeaves = false;
                // The search covers 5×5 columns centred on the base, 1 to 6 blocks above it, and
                // stops at the first leaf. That is up to 150 lookups per candidate base.
                for (int ly = 1; ly <= 6 && !hasLeaves; ly++) {
                    for (int lx = -2; lx <= 2 && !hasLeaves; lx++)
                        for (int lz = -2; lz <= 2 && !hasLeaves; lz++) {
                            class_2248 lb = world.method_8320(p.method_10069(lx, ly, lz)).method_26204();
                            if (lb instanceof class_2397) hasLeaves = true;
                        }
                }
                if (!hasLeaves) {
                    // Grounded but no leaves = loose wood, not a tree — still track as fallback
                    double d = center.method_10262(p);
                    if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                    logsRejected++;
                    continue;
                }
                double dist = center.method_10262(p);
                if (dist < bestDist) { bestDist = dist; best = p; }
                // Early-exit once a tree within 10 blocks (100 squared) is found; also save to cache.
                if (bestDist <= 100.0) {
                    cachedTreeResult = best;
                    cachedTreeScanCenter = center;
                    cachedTreeScanRadius = radius;
                    cachedTreeScanTick = currentTick;
                    return best;
                }
            }
        }}

        // Throttled diagnostic logging (every 100 ticks, or whenever something was found)
        if (((ctx.getGlobalTick() % 100L == 0L) || (best != null) ||
             (bestLooseWood != null) || (bestAnyLog != null)) && NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("TREE_SEARCH: radius=" + radius + " center=" + TaskExecutor.fmtPos(center) +
                " | logsFound=" + logsFound + " rejected=" + logsRejected +
                " | tree=" + (best != null ? TaskExecutor.fmtPos(best) + " dist=" + String.format("%.1f", Math.sqrt(bestDist)) : "NONE") +
                " | looseWood=" + (bestLooseWood != null ? TaskExecutor.fmtPos(bestLooseWood) + " dist=" + String.format("%.1f", Math.sqrt(bestLooseWoodDist)) : "NONE") +
                " | anyLog=" + (bestAnyLog != null ? TaskExecutor.fmtPos(bestAnyLog) + " dist=" + String.format("%.1f", Math.sqrt(bestAnyLogDist)) : "NONE"));
        }

        // cache write for tree/looseWood/anyLog cascade fallbacks
        class_2338 finalResult;
        // If no proper tree found, return the nearest loose wood as a fallback
        if (best == null && bestLooseWood != null) {
            // Fallback order is a grounded base with leaves, then loose wood (planks, ungrounded
            // or leafless bases), then any log of the target type. Fallback results are cached
            // like proper ones.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TREE_SEARCH: No tree base found, targeting loose wood at " + TaskExecutor.fmtPos(bestLooseWood));
            finalResult = bestLooseWood;
        } else if (best == null && bestAnyLog != null) {
            // Last resort: target ANY log even without grounding checks (stuck floating in air)
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TREE_SEARCH: No tree base or loose wood, targeting nearest log at " + TaskExecutor.fmtPos(bestAnyLog));
            finalResult = bestAnyLog;
        } else {
            finalResult = best;
        }
        cachedTreeResult = finalResult;
        cachedTreeScanCenter = center;
        cachedTreeScanRadius = radius;
        cachedTreeScanTick = currentTick;
        return finalResult;
    }

    private class_243 findExploreTarget(class_638 world, class_243 from) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Pick distant target (15-40 blocks away)
        // Try several candidates and pick the one with the best forest score
        class_243 bestTarget = null;
        int bestScore = -1;
        // Eight random candidates 15 to 40 blocks away are tried. A candidate is dropped when
        // findGroundY gives a negative value or the ground is one of the two excluded blocks.
        // Score is 1, plus 3 for the listed ground blocks, plus 2 per leaf among 100 sampled
        // points (5×5 columns, 4 heights), so the top score is 204.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = r.nextDouble() * Math.PI * 2;
            double dist = 15.0 + r.nextDouble() * 25.0; // further out for forest exploration
            double tx = from.field_1352 + Math.sin(angle) * dist;
            double tz = from.field_1350 + Math.cos(angle) * dist;
            double gy = NovaWorldUtils.findGroundY(world, class_2338.method_49637(tx, from.field_1351, tz));
            if (gy < 0) continue;
            class_2338 groundPos = class_2338.method_49637(tx, gy - 1, tz);
            class_2248 groundBlock = world.method_8320(groundPos).method_26204();
            if (groundBlock == class_2246.field_10382 || groundBlock == class_2246.field_10164) continue;

            // Score this location: natural ground bonus + nearby leaves
            int score = 1;
            if (groundBlock == class_2246.field_10219 || groundBlock == class_2246.field_10566 ||
                groundBlock == class_2246.field_10520 || groundBlock == class_2246.field_10402) {
                score += 3; // natural ground bonus
            }
            // Quick scan nearby blocks for leaves
            for (int cx = -4; cx <= 4; cx += 2) {
                for (int cz = -4; cz <= 4; cz += 2) {
                    for (int cy = 2; cy <= 8; cy += 2) {
                        class_2248 b = world.method_8320(class_2338.method_49637(tx + cx, gy + cy, tz + cz)).method_26204();
                        if (b instanceof class_2397) score += 2; // leaves = likely forest
                    }
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestTarget = new class_243(tx, gy, tz);
            }
        }
        if (bestTarget != null) return bestTarget;
        // Fallback: just pick a random distant point
        double angle = r.nextDouble() * Math.PI * 2;
        double dist = 10 + r.nextDouble() * 10;
        return new class_243(from.field_1352 + Math.sin(angle) * dist, from.field_1351, from.field_1350 + Math.cos(angle) * dist);
    }

    // =========================================================================
    //  Helper methods
    // =========================================================================

    /**
     * Check if any nearby chests (within 200 blocks) contain wood items.
     * Returns a hint message if wood is found, null otherwise.
     */
    private String checkChestsForWood(class_310 client) {
        WorldMemory mem = WorldMemory.getInstance();
        // Check each wood type we might need
        String[] woodKeywords = {"log", "plank", "wood", "stick"};
        // Keywords are tried in this order, and the first chest entry passing the filters is
        // returned, so a hint names one chest. Order within a keyword follows the map's iteration
        // order.
        for (String kw : woodKeywords) {
            Map<String, Integer> results = mem.findAllItemInChests(kw);
            if (results == null || results.isEmpty()) continue;
            // Found wood in one or more chests
            for (Map.Entry<String, Integer> entry : results.entrySet()) {
                String posKey = entry.getKey();
                int count = entry.getValue();
                if (count < 1) continue;
                class_2338 chestPos = WorldMemory.parseChestKey(posKey);
                if (chestPos == null) continue;
                String nick = mem.getChestNickname(chestPos);
                class_310 mc = class_310.method_1551();
                // Distance is measured from the player, not Nova. With no player it is 0, which
                // passes the limit and reads as "nearby".
                int dist = (mc != null && mc.field_1724 != null) ? mc.field_1724.method_24515().method_19455(chestPos) : 0;
                if (dist > MAX_CHEST_SUGGEST_DISTANCE) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_WOOD: Skipping chest at " + chestPos.method_23854() + " \u2014 too far (" + dist + " blocks > " + MAX_CHEST_SUGGEST_DISTANCE + " max)");
                    continue;
                }
                String distLabel = dist > 0 ? dist + " blocks away" : "nearby";
                String label = (nick != null) ? "the " + nick + " chest, " + distLabel : "a chest " + distLabel;
                // Free-take chests get a different suggestion
                boolean canFreeTake = mem.canFreeTake(chestPos);
                if (canFreeTake) {
                    return "I found " + count + "x " + kw.replace("_", " ") + " in " + label +
                        " \u2014 that's my chest so I can go grab it! Say yes if you want me to.";
                }
                return "I found " + count + "x " + kw.replace("_", " ") + " in " + label +
                    ". Want me to go get it? Say yes to confirm.";
            }
        }
        return null; // no wood in nearby chests
    }

    /**
     * Scan for underground wood sources (mineshafts, lush caves) when
     * no surface trees are reachable. Checks for:
     * - Planks (mineshaft indicator)
     * - Rails (confirms mineshaft)
     * - Azalea tree blocks (lush cave)
     * - Moss blocks (lush cave)
     * Returns a hint message, or null if nothing found or the hint repeats.
     */
    private String scanForUndergroundWood(class_638 world, class_2338 center) {
        int plankCount = 0, railCount = 0, azaleaLogCount = 0, mossCount = 0;
        class_2338 nearestPlanks = null, nearestAzalea = null;
        double bestPlankDist = Double.MAX_VALUE, bestAzaleaDist = Double.MAX_VALUE;

        // Scan a 24-block radius, sampling every 2 blocks for performance
        final int r = 24;
        class_2338.class_2339 mutablePos = new class_2338.class_2339();
        // Sampling every 2 blocks reads 25 × 25 × 21 = 13,125 positions. The counts cover sampled
        // positions only, so real totals are larger.
        for (int x = -r; x <= r; x += 2) {
            for (int z = -r; z <= r; z += 2) {
                for (int y = -20; y <= 20; y += 2) {
                    mutablePos.method_10103(center.method_10263() + x, center.method_10264() + y, center.method_10260() + z);
                    class_2248 b = world.method_8320(mutablePos).method_26204();

                    if (b == class_2246.field_10161 || b == class_2246.field_10075) {
                        plankCount++;
                        double d = center.method_10262(mutablePos);
                        if (d < bestPlankDist) { bestPlankDist = d; nearestPlanks = mutablePos.method_10062(); }
                    }
                    if (b == class_2246.field_10167 || b == class_2246.field_10425)
                        railCount++;
                    if (b == class_2246.field_28678 || b == class_2246.field_28679 ||
                        b == class_2246.field_28673 || b == class_2246.field_28674) {
                        azaleaLogCount++;
                        double d = center.method_10262(mutablePos);
                        if (d < bestAzaleaDist) { bestAzaleaDist = d; nearestAzalea = mutablePos.method_10062(); }
                    }
                    if (b == class_2246.field_28681 || b == class_2246.field_28680)
                        mossCount++;
                }
            }
        }

        String hint = null;
        // Checks run in priority order: planks with rails, planks alone, azalea, then moss with a
        // single azalea. Distances are truncated, so a squared distance of 150 gives 12.
        if (plankCount >= 5 && railCount >= 2 && nearestPlanks != null) {
            // Strong mineshaft indicator
            int dist = (int) Math.sqrt(bestPlankDist);
            hint = "I can't find trees, but there's a mineshaft about " + dist + " blocks away with wood planks! (at " + TaskExecutor.fmtPos(nearestPlanks) + ")";
        } else if (plankCount >= 8 && nearestPlanks != null) {
            // Enough planks for a structure
            int dist = (int) Math.sqrt(bestPlankDist);
            hint = "No trees nearby, but I found oak planks about " + dist + " blocks away \u2014 might be a structure or mineshaft! (at " + TaskExecutor.fmtPos(nearestPlanks) + ")";
        } else if (azaleaLogCount >= 2 && nearestAzalea != null) {
            int dist = (int) Math.sqrt(bestAzaleaDist);
            hint = "No surface trees, but there's a lush cave with azalea trees about " + dist + " blocks away! (at " + TaskExecutor.fmtPos(nearestAzalea) + ")";
        } else if (mossCount >= 10 && azaleaLogCount >= 1 && nearestAzalea != null) {
            // Mixed cave indicators
            int dist = (int) Math.sqrt(bestAzaleaDist);
            hint = "I see moss and azalea \u2014 looks like a lush cave nearby with wood! (~" + dist + " blocks)";
        }

        // Dedup: don't repeat the same hint
        if (hint != null && hint.equals(lastUndergroundHint)) return null;
        lastUndergroundHint = hint;
        return hint;
    }

    /**
     * Flood-fill to find all connected logs of the same specific type.
     * When targetLogType is set (e.g., "oak_log"), only that type and its "_wood" variant are included.
     * Must be adjacent (face or diagonal) to be considered part of the same tree; capped at 128 logs.
     * Sorted by Y level ascending so Nova mines the base first.
     */
    public List<class_2338> scanEntireTree(class_638 world, class_2338 startLog) {
        Set<class_2248> logs;
        if (targetLogType != null) {
            // Resolve the target log type from its identifier (e.g., "oak_log")
            class_2248 targetBlock = class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", targetLogType));
            // Also try the "_wood" variant (e.g., "oak_wood")
            String woodName = targetLogType.replace("_log", "_wood");
            class_2248 woodBlock = class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", woodName));
            logs = new HashSet<>();
            // Identifiers that don't resolve return the registry's default entry, which is
            // excluded here. If neither name resolves, every log block is accepted. Only the
            // "minecraft" namespace is looked up.
            if (targetBlock != class_2246.field_10124) logs.add(targetBlock);
            if (woodBlock != class_2246.field_10124) logs.add(woodBlock);
            if (logs.isEmpty()) logs = tasks.getLogBlocks(); // fallback if unknown type
        } else {
            logs = tasks.getLogBlocks();
        }
        Set<class_2338> visited = new HashSet<>();
        List<class_2338> treeLogs = new ArrayList<>();
        Queue<class_2338> queue = new LinkedList<>();

        // Find the base of the tree (lowest log in this column)
        class_2338 base = startLog;
        // This uses the same filtered set, so with a target type the base is the lowest log of
        // that type directly under startLog. A different wood type below stops the descent.
        while (logs.contains(world.method_8320(base.method_10074()).method_26204())) {
            base = base.method_10074();
        }

        // The start position is listed without a block check, so it is always in the result even
        // if it no longer matches. chopCurrentTree skips such entries.
        queue.add(base);
        visited.add(base);

        // BFS through all connected logs (faces and diagonals)
        while (!queue.isEmpty()) {
            class_2338 current = queue.poll();
            treeLogs.add(current);

            for (int ddx = -1; ddx <= 1; ddx++) {
                for (int ddy = -1; ddy <= 1; ddy++) {
                    for (int ddz = -1; ddz <= 1; ddz++) {
                        if (ddx == 0 && ddy == 0 && ddz == 0) continue;

                        class_2338 neighbor = current.method_10069(ddx, ddy, ddz);
                        if (!visited.contains(neighbor) && logs.contains(world.method_8320(neighbor).method_26204())) {
                            // The cap counts accepted and queued logs together, so the result
                            // never exceeds 128 entries. Logs refused by the cap are not marked
                            // visited.
                            if (treeLogs.size() + queue.size() >= 128) continue;
                            visited.add(neighbor);
                            queue.add(neighbor);
                        }
                    }
                }
            }
        }

        // Bottom-up mining: mine the trunk column lowest to highest.
        // Sort: Y ascending first, then trunk column logs before branch logs at same Y,
        // then by distance to the base.
        class_2338 treeBase = base; // capture for lambda
        int baseX = base.method_10263(), baseZ = base.method_10260();
        // prepareTreeForChop reads min and max Y from the first and last entries, so this order
        // must hold. With base (10,64,10), (10,65,10) comes before (11,65,10) because it is in the
        // trunk column, and both come after any log at Y 64.
        treeLogs.sort((a, b) -> {
            int yDiff = Integer.compare(a.method_10264(), b.method_10264());
            if (yDiff != 0) return yDiff;
            boolean aIsTrunk = a.method_10263() == baseX && a.method_10260() == baseZ;
            boolean bIsTrunk = b.method_10263() == baseX && b.method_10260() == baseZ;
            if (aIsTrunk && !bIsTrunk) return -1;
            if (!aIsTrunk && bIsTrunk) return 1;
            return Double.compare(
                a.method_10262(treeBase),
                b.method_10262(treeBase));
        });

        long trunkCount = treeLogs.stream().filter(p ->
            p.method_10263() == baseX && p.method_10260() == baseZ).count();
        long branchCount = treeLogs.size() - trunkCount;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TREE_SCAN: Found " + treeLogs.size() + " logs (" +
            trunkCount + " trunk + " + branchCount + " branch). Base Y=" + (treeLogs.isEmpty() ? "?" : treeLogs.get(0).method_10264()) +
            " Top Y=" + (treeLogs.isEmpty() ? "?" : treeLogs.stream().mapToInt(class_2382::method_10264).max().orElse(0)));
        return treeLogs;
    }

    /**
     * Logs the tree structure for debugging; leaves are left to decay naturally.
     */
    public void prepareTreeForChop(class_310 client, class_638 world, List<class_2338> logs) {
        // Relies on the Y-ascending order from scanEntireTree; the first and last entries give the
        // range.
        if (logs == null || logs.isEmpty() || world == null) return;
        int minY = logs.get(0).method_10264();
        int maxY = logs.get(logs.size() - 1).method_10264();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TREE_PREP: Tree ready \u2014 " + logs.size() +
            " logs, Y=" + minY + " to Y=" + maxY + " (leaves decay naturally)");
    }

    public void mineSpecificTree(class_2338 logPos, class_310 client, MiningSystem miningSystem) {
        miningSystem.setMineWood(true);
        miningSystem.setMiningTarget(null);
        miningSystem.setMiningTicks(0);
        miningSystem.setTotalLogsChopped(0);
        miningSystem.setTreesChopped(0);
        miningSystem.setTreeLimit(1);  // mine exactly this one tree
        miningSystem.setLogBlockLimit(0);
        miningSystem.setSingleTargetMode(true);
        miningSystem.setTargetBlockName(null);
        miningSystem.resetBreakProgress();
        miningSystem.setNoTreeFoundTicks(0);
        miningSystem.setWoodSearchTimeout(0);
        miningSystem.setLogStuckTicks(0);
        miningSystem.setLastStuckLogPos(null);
        miningSystem.setWoodSearchTarget(null);
        // Scaffold, bridge and watchdog state are this class's own and are reset directly. A
        // watchdog index of -1 makes the first chop call set a fresh baseline.
        savedScaffoldColumn = null;
        scaffoldBlocks.clear();
        scaffoldBlockTypes.clear();
        scaffoldFailures = 0;
        cleaningScaffold = false;
        scaffoldCleanIndex = 0;
        bridgeBlocksPlaced = 0;
        lastChopProgressIndex = -1;
        lastChopProgressTick = -1L;
        // Directly scan and queue this specific tree
        class_638 world = client.field_1687;
        if (world != null) {
            List<class_2338> logs = scanEntireTree(world, logPos);
            miningSystem.setCurrentTreeLogs(logs);
            miningSystem.setCurrentTreeIndex(0);
            miningSystem.setTreeBasePos(logPos);
            prepareTreeForChop(client, world, logs);
        }
    }

    public void preloadTree(class_2338 logPos, class_310 client, MiningSystem miningSystem) {
        // Reset state for a fresh tree (used when pre-loading next tree)
        savedScaffoldColumn = null;
        scaffoldBlocks.clear();
        scaffoldBlockTypes.clear();
        scaffoldFailures = 0;
        bridgeBlocksPlaced = 0;
        // Scan and queue the next tree directly
        class_638 world = client.field_1687;
        if (world != null) {
            List<class_2338> logs = scanEntireTree(world, logPos);
            miningSystem.setCurrentTreeLogs(logs);
            miningSystem.setCurrentTreeIndex(0);
            miningSystem.setTreeBasePos(logPos);
            prepareTreeForChop(client, world, logs);
        }
    }
}
