package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

public class TaskExecutor {

    // Behavior mode state
    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    /**
     * Static, so it is shared by every instance.
     */
    private static int pathLogTick = 0;

    // \u2500\u2500 Shared \u2500\u2500
    private class_2338 miningTarget    = null;
    private boolean    miningWood      = false;

    // Target log type — when set, only break THIS specific wood type
    private String     targetLogType   = null; // block id path, e.g. "acacia_log"
    /**
     * Reset whenever the companion moves, and after each teleport.
     */
    private int        pathClearCount  = 0;    // how many times walking to the tree made no progress

    // \u2500\u2500 Entire tree strategy: The Brain \u2500\u2500
    private List<class_2338> currentTreeLogs = new ArrayList<>();
    /**
     * Entries before this index are broken or skipped. It only moves forward until the list is
     * cleared.
     */
    private int              currentTreeIndex = 0;               // Next log to break
    private int              treesChopped    = 0;
    private int              totalLogsChopped = 0;
    private int              treeLimit       = 0;  // 0 = unlimited
    private int              logBlockLimit   = 0;  // 0 = unlimited
    // Base position of the tree currently being chopped
    private class_2338       treeBasePos     = null;
    private class_243        woodSearchTarget = null;
    private int              woodSearchTimeout = 0;
    private int              noTreeFoundTicks = 0;    // How many ticks we've been searching with no trees

    // \u2500\u2500 Dynamic scaffolding \u2500\u2500
    // Blocks we've placed while climbing. Cleaned up from the top down after the tree is done.
    private final List<class_2338> scaffoldBlocks = new ArrayList<>();
    private boolean cleaningScaffold = false;
    private int scaffoldCleanIndex = 0; // Index into scaffoldBlocks (from end = top)
    private int scaffoldFailures = 0;   // how many unreachable logs we've skipped

    // \u2500\u2500 Stuck-log tracking \u2500\u2500
    private class_2338 lastStuckLogPos  = null;
    private int        logStuckTicks    = 0;

    private class_2338 chestPos = null;

    // \u2500\u2500 Misc \u2500\u2500
    private int        cooldown    = 0;
    private class_1799 heldItem    = class_1799.field_8037;
    // Position mined most recently
    private class_2338 lastMinedPos = null;
    // Whether breaking of lastMinedPos has started
    private boolean breakStarted = false;
    // One-shot: dig ONLY this specific log, then stop (no auto-chain)
    private boolean singleTargetMode = false;

    // Set when a task finishes on its own
    private volatile boolean taskCompletedNaturally = false;

    // Positions that could not be mined; skipped when searching for trees
    private final Set<Long> failedMineTargets = new HashSet<>();

    // Positions of torches the companion placed; never targeted as wood
    private final Set<Long> placedTorches = new HashSet<>();

    private void doChopWood(class_310 client, CompanionEntity companion) {
        class_638 world = client.field_1687;

        // ═══ PILLAR SCAFFOLD CLEANUP PHASE ═══
        if (cleaningScaffold) {
            if (tickScaffoldCleanup(client, companion)) return; // Still cleaning
            // Scaffold cleaned. Check if task limits reached.
            if (treeLimit > 0 && treesChopped >= treeLimit) {
                finishWoodChopping(client, companion, "Done chopping!");
                return;
            }
            // Don't return — fall through and look for the next tree
        }

        // Check limits before anything else
        if (logBlockLimit > 0 && totalLogsChopped >= logBlockLimit) {
            // If we have scaffolding blocks, clean them first
            if (!scaffoldBlocks.isEmpty() && !cleaningScaffold) {
                // Cleanup walks the list from its last entry, the highest block placed.
                // finishWoodChopping is reached only once tickScaffoldCleanup stops reporting
                // work.
                cleaningScaffold = true;
                scaffoldCleanIndex = scaffoldBlocks.size() - 1;
            }
            if (cleaningScaffold && tickScaffoldCleanup(client, companion)) return;
            finishWoodChopping(client, companion, "Done! Chopped " + totalLogsChopped + " logs.");
            return;
        }

        // \u2500\u2500 Step 1: Are we currently chopping a tree? (The Brain) \u2500\u2500
        if (!currentTreeLogs.isEmpty()) {
            // Advance past already-broken logs
            while (currentTreeIndex < currentTreeLogs.size()) {
                // Positions were recorded when the tree was scanned. Any that are now air count as
                // done, however they were broken.
                class_2338 logPos = currentTreeLogs.get(currentTreeIndex);
                if (!world.method_8320(logPos).method_26215()) break;
                currentTreeIndex++;
            }

            // Tree done?
            if (currentTreeIndex >= currentTreeLogs.size()) {
                treesChopped++;
                // If logs were skipped as unreachable, blacklist the ones still standing
                if (scaffoldFailures > 0) {
                    for (class_2338 logPos : currentTreeLogs) {
                        if (!world.method_8320(logPos).method_26215()) {
                            failedMineTargets.add(logPos.method_10063());
                        }
                    }
                }
                currentTreeLogs.clear();
                currentTreeIndex = 0;

                // If we built scaffolding, clean it up before moving on
                if (!scaffoldBlocks.isEmpty()) {
                    // This returns without checking the tree limit. The limit is checked on the
                    // first call after cleanup finishes.
                    cleaningScaffold = true;
                    scaffoldCleanIndex = scaffoldBlocks.size() - 1; // Start from top
                    companion.setStatusText("Tree done! Cleaning scaffolds...");
                    return;
                }

                if (treeLimit > 0 && treesChopped >= treeLimit) {
                    finishWoodChopping(client, companion, "Done chopping!");
                    return;
                }
                companion.setStatusText("Tree done! Next...");
                // A 10-tick pause before the next tree search.
                cooldown = 10;
                return;
            }

            // ── Break next log (skip permanently stuck logs) ──
            class_2338 target = currentTreeLogs.get(currentTreeIndex);
            miningTarget = target;

            // AntiStuck counter — if the same log stays the target for over 200 updates, skip it
            if (target.equals(lastStuckLogPos)) {
                logStuckTicks++;
                if (logStuckTicks > 200) {
                    currentTreeIndex++;
                    logStuckTicks = 0;
                    lastStuckLogPos = null;
                    failedMineTargets.add(target.method_10063());
                    companion.setStatusText("Skipping stuck log...");
                    cooldown = 5;
                    return;
                }
            } else {
                lastStuckLogPos = target;
                logStuckTicks = 0;
            }

            // Only do pathfinding logic if NOT already mining this exact block
            // (during active mining, every pathfinding check should be skipped
            // to avoid pillaring up and interrupting the mining progress)
            boolean activelyMiningThis = breakStarted && target.equals(lastMinedPos);
            if (!activelyMiningThis) {

                // Smart vertical routing
                // Check horizontal distance to target first
                double hDist = Math.sqrt(
                    Math.pow(companion.method_23317() - (target.method_10263() + 0.5), 2.0) +
                    Math.pow(companion.method_23321() - (target.method_10260() + 0.5), 2.0)
                );

                // If horizontally close (within 3.5 blocks), we can reach directly
                if (hDist > 3.5) {
                    // Too far horizontally, walk to the tree first
                    class_243 walkTarget = new class_243(
                        target.method_10263() + 0.5,
                        companion.method_23318(), // Stay at current Y
                        target.method_10260() + 0.5
                    );
                    class_243 oldPos = companion.getPos();
                    moveTo(companion, walkTarget, 0.22f, world);
                    // Only count stuck if we actually haven't moved (within 0.05 blocks)
                    if (companion.getPos().method_1022(oldPos) < 0.05) {
                        pathClearCount++;
                        // The fourth call in a row with less than 0.05 blocks of movement
                        // teleports the companion. A ground height of 0 or below is treated as not
                        // found and skips the teleport, but the counter is still reset.
                        if (pathClearCount > 3) {
                            // Stuck too often: teleport next to the tree on the ground
                            double gy = findGroundY(world, target);
                            if (gy > 0.0) companion.method_5814(target.method_10263() + 1, gy, target.method_10260() + 1);
                            pathClearCount = 0;
                            return;
                        }
                        // Mine the blocking block ahead, head level first, then feet level
                        class_2338 feet = companion.method_24515();
                        class_2350 facing = dirFromYaw(companion.method_36454());
                        class_2338 ahead = feet.method_10093(facing);
                        if (!world.method_8320(ahead.method_10084()).method_26215()) {
                            mineBlock(client, ahead.method_10084(), companion); return;
                        }
                        if (!world.method_8320(ahead).method_26215()) {
                            mineBlock(client, ahead, companion); return;
                        }
                    } else {
                        pathClearCount = 0;
                    }
                    companion.setStatusText("Walking to tree...");
                    return;
                }

                // We're horizontally close. Handle vertical positioning.
                double companionFeetY = companion.method_23318();
                double targetY = target.method_10264();

                // Example: feet at y=64.0 and log at y=69 gives 5.0 > 4.0, so scaffolding is
                // built.
                if (targetY - companionFeetY > 4.0) {
                    // Target is more than 4 blocks above: build scaffolding up to it
                    boolean scaffolding = buildScaffoldTo(client, companion, target);
                    // buildScaffoldTo returning false means no more progress up. The log is
                    // skipped and counted as a failure, which later triggers blacklisting at tree
                    // end.
                    if (scaffolding) return;

                    if (!scaffoldBlocks.isEmpty()) {
                        cleaningScaffold = true;
                        scaffoldCleanIndex = scaffoldBlocks.size() - 1;
                        companion.setStatusText("Can't reach, cleaning up...");
                        currentTreeIndex++;
                        scaffoldFailures++;
                        return;
                    }

                    currentTreeIndex++;
                    scaffoldFailures++;
                    companion.setStatusText("Skipping unreachable log...");
                    cooldown = 5;
                    return;
                }

                // Target is well below us - if we built scaffolding, start cleaning/descending.
                if (companionFeetY - targetY > 5.0 && !scaffoldBlocks.isEmpty()) {
                    cleaningScaffold = true;
                    scaffoldCleanIndex = scaffoldBlocks.size() - 1;
                    companion.setStatusText("Coming down...");
                    return;
                }

                // Walk closer if the target is more than 5.5 blocks away.
                double dist = companion.getPos().method_1022(class_243.method_24953(target));
                if (dist > 5.5) {
                    // Walk toward target
                    class_243 walkTarget = new class_243(target.method_10263() + 0.5, companion.method_23318(), target.method_10260() + 0.5);
                    moveTo(companion, walkTarget, 0.22f, world);
                    return;
                }

                // Clear leaves blocking the LOS (just in case)
                clearBlockingLeaves(client, companion, target);

            }

            // Mine the log!
            mineBlock(client, target, companion);
            return;
        }

        // ── Step 2: Handle mining fallback (single-target won't re-scan) ──
        if (singleTargetMode && currentTreeLogs.isEmpty()) {
            finishWoodChopping(client, companion, "Done with that tree!");
            return;
        }

        // ── Step 3: Find the nearest tree trunk and scan it ──
        class_2338 companionPos = companion.method_24515();
        // Search radius expands: 32 initially, grows as long as no tree is found.
        int searchRadius = 32 + Math.min(noTreeFoundTicks / 40, 96); // +1 per 40 ticks searching, cap +96
        // At 400 search ticks the radius is 32 + 10 = 42. It reaches the 128 cap at 3840 ticks.
        // The counter resets whenever a tree is found, so the radius drops back to 32 for the next
        // search.
        class_2338 nearestTree = findNearestTreeBase(world, companionPos, searchRadius);

        if (nearestTree != null) {
            noTreeFoundTicks = 0;
            woodSearchTarget = null;
            woodSearchTimeout = 0;
            // Failures are counted per tree. Blacklisting after a tree uses only this tree's
            // count.
            scaffoldFailures = 0; // Reset failure counter for new tree

            // Scan the entire tree from this trunk base
            currentTreeLogs = scanEntireTree(world, nearestTree);
            currentTreeIndex = 0;
            treeBasePos = nearestTree;
            // noTreeFoundTicks is already reset here. An empty scan just makes the next call
            // search again.
            if (currentTreeLogs.isEmpty()) {
                // Nothing left to chop here, loop back to find another tree
                companion.setStatusText("Tree vanished, looking...");
                return;
            }
            companion.setStatusText("Found tree! " + currentTreeLogs.size() + " logs");
            return;
        }

        // ── Step 3c: No tree found — inform player about chest/underground wood ──
        noTreeFoundTicks++;
        // Exact equality means the chest hint fires once per search spell. It can fire again after
        // a tree is found and the counter resets.
        if (noTreeFoundTicks == 40) {
            String chestWoodHint = checkChestsForWood(client);
            if (chestWoodHint != null && client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("\u00a7b" + PriviZaClient.config.companionName + "\u00a77: " + chestWoodHint),
                    false);
                debugLog("CHEST_WOOD: " + chestWoodHint);
            }
        }
        // Also scan for buried wood
        if (noTreeFoundTicks == 80 || noTreeFoundTicks == 200) {
            String undergroundWood = scanForUndergroundWood(world, companionPos);
            if (undergroundWood != null && client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("\u00a7b" + PriviZaClient.config.companionName + "\u00a77: " + undergroundWood),
                    false);
                debugLog("WOOD_HINT: " + undergroundWood);
            }
        }

        // Timeout: re-pick explore target if we've been heading there for too long
        if (woodSearchTarget == null || woodSearchTimeout > 200
                || companion.getPos().method_1022(woodSearchTarget) < 3.0) {
            woodSearchTarget = findExploreTarget(world, companion.getPos());
            woodSearchTimeout = 0;
        }
        woodSearchTimeout++;
        moveTo(companion, woodSearchTarget, 0.20f, world);
        companion.setStatusText("Searching for trees... (" + totalLogsChopped + " logs)");

        // Periodic chat message while searching
        if (noTreeFoundTicks % 200 == 100 && client.field_1724 != null) {
            client.field_1724.method_7353(
                class_2561.method_30163("\u00a7b" + PriviZaClient.config.companionName + "\u00a77 is searching for trees... (\u00a7f" +
                    totalLogsChopped + "\u00a77 logs so far)"), false);
        }

        // Give up after 1200 ticks of searching with no trees found
        if (noTreeFoundTicks >= 1200 && totalLogsChopped == 0) {
            debugLog("WOOD_CHOP: #35 fix \u2014 gave up after 60s, no trees found anywhere");
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("\u00a7b" + PriviZaClient.config.companionName + "\u00a77: I can't find any trees nearby! Try me in a forest."), false);
            }
            finishWoodChopping(client, companion, "No trees found \u2014 gave up.");
        }
    }

    /**
     * Ends the wood task and returns to following. treesChopped, totalLogsChopped, scaffoldBlocks
     * and failedMineTargets are left as they are here.
     */
    private void finishWoodChopping(class_310 client, CompanionEntity companion, String statusMsg) {
        // Log tree session to world memory
        WorldMemory.getInstance().logTreesChopped(treesChopped, totalLogsChopped);

        miningWood = false;
        singleTargetMode = false;
        mode = BehaviorMode.FOLLOWING;
        companion.setMode(BehaviorMode.FOLLOWING);
        companion.setStatusText(statusMsg);
        heldItem = class_1799.field_8037;
        taskCompletedNaturally = true;
        currentTreeLogs.clear();
        currentTreeIndex = 0;
    }

    // \u2500\u2500 Broadened Tree Detection \u2500\u2500
    // Scans the whole area and finds the nearest grounded log with leaves above it.
    private class_2338 findNearestTreeBase(class_638 world, class_2338 center, int radius) {
        Set<class_2248> logs = getLogBlocks();
        class_2338 best = null;
        double bestDist = Double.MAX_VALUE;

        // Debug counters
        int logsFound = 0;
        int logsRejected = 0;

        // Also track the nearest loose wood (rejected logs and planks)
        class_2338 bestLooseWood = null;
        double bestLooseWoodDist = Double.MAX_VALUE;

        // Also track the nearest log that matches targetLogType (most permissive fallback)
        class_2338 bestAnyLog = null;
        double bestAnyLogDist = Double.MAX_VALUE;

        // OPTIMIZED SCAN for large radii:
        // - step 2 for far horizontal scans (>48 blocks) skips half the cells
        // - step 1 for near scans (\u226448 blocks) so we don't miss close trees
        int step = 1;
        for (int x = -radius; x <= radius; x += step) {
            for (int z = -radius; z <= radius; z += step) {
                // Skip positions outside circular radius
                if (x * x + z * z > radius * radius) continue;
                // Step 2 for far away, step 1 for nearby
                step = (Math.abs(x) > 48 || Math.abs(z) > 48) ? 2 : 1;

                // Heights from 4 below to 20 above the centre are checked in each column.
                for (int y = -4; y <= 20; y++) {
                    class_2338 p = center.method_10069(x, y, z);
                    // Skip permanently failed blocks
                    if (failedMineTargets.contains(p.method_10063())) continue;
                    // Skip our own torches
                    if (placedTorches.contains(p.method_10063())) continue;
                    class_2248 block = world.method_8320(p).method_26204();
                    boolean isLog = logs.contains(block);
                    boolean isPlank = !isLog && isWoodPlank(block);

                    if (isLog || isPlank) {
                        logsFound++;

                        // Check if this should be the target (log types only, planks are loose wood)
                        if (isLog) {
                            // If we have a specific target log type, only match that
                            if (targetLogType != null) {
                                String blockName = class_7923.field_41175.method_10221(block).method_12832();
                                if (!blockName.equals(targetLogType)) continue;
                            }

                            // Track the nearest matching log regardless of leaves
                            double anyDist = center.method_10262(p);
                            // Distances here are squared, which is why the debug output takes the
                            // square root. A strict less-than keeps the first position found on
                            // ties.
                            if (anyDist < bestAnyLogDist) {
                                bestAnyLogDist = anyDist;
                                bestAnyLog = p;
                            }

                            // Check if this is a tree bottom: no log below, on proper ground and near leaves
                            if (!logs.contains(world.method_8320(p.method_10074()).method_26204())) {
                                // Ground check: common ground blocks below
                                class_2248 belowBlock = world.method_8320(p.method_10074()).method_26204();
                                boolean properGround = belowBlock == class_2246.field_10566
                                    || belowBlock == class_2246.field_10219
                                    || belowBlock == class_2246.field_10520
                                    || belowBlock == class_2246.field_10402
                                    || belowBlock == class_2246.field_10253
                                    || belowBlock == class_2246.field_28685
                                    || belowBlock == class_2246.field_37576
                                    || belowBlock == class_2246.field_28681
                                    || belowBlock == class_2246.field_10102
                                    || belowBlock == class_2246.field_10534
                                    || belowBlock == class_2246.field_10340
                                    || belowBlock == class_2246.field_10491
                                    || belowBlock == class_2246.field_10362
                                    || belowBlock == class_2246.field_10460
                                    || belowBlock == class_2246.field_10255
                                    || belowBlock == class_2246.field_10415;
                                // Otherwise fall back to the block state's own check for any non-air block below
                                if (!properGround) {
                                    // Reached only when the block below is none of the listed
                                    // ground blocks.
                                    properGround = world.method_8320(p.method_10074()).method_26225()
                                        && !world.method_8320(p.method_10074()).method_26215();
                                }

                                // Reject floating wood
                                if (!properGround) {
                                    double d = center.method_10262(p);
                                    if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                                    logsRejected++;
                                    continue;
                                }

                                // Leaves check
                                boolean nearLeaves = false;
                                // The labelled break ends all three loops at the first leaves
                                // found in the 5x5 area 1 to 6 blocks above.
                                outer:
                                for (int ly = 1; ly <= 6; ly++) {
                                    for (int lx = -2; lx <= 2; lx++) {
                                        for (int lz = -2; lz <= 2; lz++) {
                                            class_2248 lb = world.method_8320(p.method_10069(lx, ly, lz)).method_26204();
                                            if (lb instanceof class_2397) {
                                                nearLeaves = true;
                                                break outer;
                                            }
                                        }
                                    }
                                }

                                // Reject grounded wood without leaves above it
                                if (!nearLeaves) {
                                    double d = center.method_10262(p);
                                    if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                                    logsRejected++;
                                    continue;
                                }

                                double dist = center.method_10262(p);
                                if (dist < bestDist) { bestDist = dist; best = p; }
                            }
                        } else {
                            // Plank \u2014 track as loose wood only
                            double d = center.method_10262(p);
                            if (d < bestLooseWoodDist) { bestLooseWoodDist = d; bestLooseWood = p; }
                        }
                    }
                }
            }
            // The step is reset after every column, so x always advances by 1. Only z jumps by 2,
            // and only while the cell just checked has |x| or |z| above 48. Cells dropped by the
            // circle test keep whichever step was set before them. At the starting radius of 32
            // the step never leaves 1.
            step = 1;
        }

        // Debug logging periodically, or whenever something was found
        if (pathLogTick % 100 == 0 || best != null || bestLooseWood != null || bestAnyLog != null) {
            debugLog("TREE_SEARCH: radius=" + radius + " center=" + fmtPos(center)
                + " | logsFound=" + logsFound + " rejected=" + logsRejected
                + " | tree=" + (best != null ? fmtPos(best) + " dist=" + String.format("%.1f", Math.sqrt(bestDist)) : "NONE")
                + " | looseWood=" + (bestLooseWood != null ? fmtPos(bestLooseWood) + " dist=" + String.format("%.1f", Math.sqrt(bestLooseWoodDist)) : "NONE")
                + " | anyLog=" + (bestAnyLog != null ? fmtPos(bestAnyLog) + " dist=" + String.format("%.1f", Math.sqrt(bestAnyLogDist)) : "NONE"));
        }

        // Fallback: if no anchored tree found, target loose wood
        if (best == null && bestLooseWood != null) {
            debugLog("TREE_SEARCH: No tree base found, targeting loose wood at " + fmtPos(bestLooseWood));
            return bestLooseWood;
        }

        // Last resort: if no loose wood either, target any matching log nearby
        if (best == null && bestAnyLog != null) {
            debugLog("TREE_SEARCH: No tree base or loose wood, targeting nearest log at " + fmtPos(bestAnyLog));
            return bestAnyLog;
        }

        return best;
    }

    // Check if a block is a wood plank (for loose wood detection)
    private static boolean isWoodPlank(class_2248 b) {
        return b == class_2246.field_10161
            || b == class_2246.field_9975
            || b == class_2246.field_10148
            || b == class_2246.field_10334
            || b == class_2246.field_10218
            || b == class_2246.field_10075
            || b == class_2246.field_37577
            || b == class_2246.field_42751
            || b == class_2246.field_40294
            || b == class_2246.field_22126
            || b == class_2246.field_22127;
    }

    // Picks a random spot 15-40 blocks away, preferring soil-like ground with leaves above.
    // Falls back to a spot 10-20 blocks away at the current height.
    private class_243 findExploreTarget(class_638 world, class_243 from) {
        // Tries 8 random spots and keeps the highest score. A strict greater-than keeps the
        // earliest of equal scores.
        Random r = new Random();
        class_243 bestTarget = null;
        int bestScore = -1;
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = r.nextDouble() * 3.141592653589793 * 2.0;
            // Angle is in radians over a full circle, and distance is 15 to 40 blocks.
            double dist = 15.0 + r.nextDouble() * 25.0;
            double tx = from.field_1352 + Math.sin(angle) * dist;
            double tz = from.field_1350 + Math.cos(angle) * dist;
            double gy = findGroundY(world, class_2338.method_49637(tx, from.field_1351, tz));
            if (gy < 0.0) continue;

            // The block just under the ground height found for the spot is the one scored.
            class_2338 groundPos = class_2338.method_49637(tx, gy - 1.0, tz);
            class_2248 groundBlock = world.method_8320(groundPos).method_26204();
            if (groundBlock == class_2246.field_10382 || groundBlock == class_2246.field_10164) continue;

            // A base of 1 means any accepted spot beats the initial -1. Four ground types add 3,
            // and each of the 100 leaf samples adds 2, so the maximum is 204.
            int score = 1;
            if (groundBlock == class_2246.field_10219 || groundBlock == class_2246.field_10566
                    || groundBlock == class_2246.field_10520 || groundBlock == class_2246.field_10402) {
                score += 3;
            }
            // Count leaves above the spot
            for (int cx = -4; cx <= 4; cx += 2) {
                for (int cz = -4; cz <= 4; cz += 2) {
                    for (int cy = 2; cy <= 8; cy += 2) {
                        class_2248 b = world.method_8320(class_2338.method_49637(tx + cx, gy + cy, tz + cz)).method_26204();
                        if (b instanceof class_2397) {
                            score += 2;
                        }
                    }
                }
            }
            if (score > bestScore) {
                bestScore = score;
                bestTarget = new class_243(tx, gy, tz);
            }
        }
        // Reached only when every attempt had no ground or a rejected ground block. This spot
        // keeps the current Y without any ground check.
        if (bestTarget == null) {
            double angle = r.nextDouble() * 3.141592653589793 * 2.0;
            double dist = 10.0 + r.nextDouble() * 10.0;
            bestTarget = new class_243(from.field_1352 + Math.sin(angle) * dist, from.field_1351,
                from.field_1350 + Math.cos(angle) * dist);
        }
        return bestTarget;
    }

    // \u2500\u2500 Chest wood hint: check WorldMemory for logs/planks in chests \u2500\u2500
    private String checkChestsForWood(class_310 client) {
        WorldMemory mem = WorldMemory.getInstance();
        String[] woodKeywords = {"log", "plank", "wood", "stick"};
        for (String kw : woodKeywords) {
            Map<String, Integer> results = mem.findAllItemInChests(kw);
            if (results != null && !results.isEmpty()) {
                // Found in at least one chest — report the first one
                for (Map.Entry<String, Integer> entry : results.entrySet()) {
                    String posKey = entry.getKey();
                    int count = entry.getValue();
                    if (count < 1) continue;
                    class_2338 chestPos = WorldMemory.parseChestKey(posKey);
                    if (chestPos == null) continue;
                    String nick = mem.getChestNickname(chestPos);
                    // The distance stays 0, shown as "nearby", when there is no player or the
                    // chest is at the player's own position.
                    int dist = 0;
                    {
                        class_310 mc = class_310.method_1551();
                        if (mc != null && mc.field_1724 != null) {
                            dist = mc.field_1724.method_24515().method_19455(chestPos);
                        }
                    }
                    String distLabel = dist > 0 ? dist + " blocks away" : "nearby";
                    String label = nick != null ? "the " + nick + " chest, " + distLabel
                        : "a chest " + distLabel;
                    boolean canFreeTake = mem.canFreeTake(chestPos);
                    if (canFreeTake) {
                        return "I found " + count + "x " + kw.replace("_", " ") + " in " + label
                            + " \u2014 that's my chest so I can go grab it! Say yes if you want me to.";
                    } else {
                        return "I found " + count + "x " + kw.replace("_", " ") + " in " + label
                            + ". Want me to go get it? Say yes to confirm.";
                    }
                }
            }
        }
        return null;
    }

    private String lastUndergroundHint = null;
}
