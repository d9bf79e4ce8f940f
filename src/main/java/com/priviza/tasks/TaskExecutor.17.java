package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    // Mining state
    private class_2338 miningTarget = null;

    private boolean miningWood = false;
    private boolean stripMining = false;
    private boolean fillingBuckets = false;
    private int oresMined = 0;
    private String targetBlockName = null;
    /**
     * 0 means no target count, so mining continues until no more blocks are found.
     */
    private int targetBlockCount = 0;
    private int targetBlocksMined = 0;
    private boolean waitingForMoreConfirm = false;
    private long waitingForMoreTick = 0;
    private String waitingForMoreBlock = null;

    private class_2338 lastGenericMinedPos = null;
    private int pathClearCount = 0;
    private boolean tunnelDigging = false;

    private class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private class_2350 tunnelDir = null;
    private int tunnelStepsDown = 0;
    private class_2338 tunnelEntrance = null;
    private class_2350 tunnelHoleStartDir = null;
    private int tunnelSearchTurns = 0;
    private int tunnelSearchSteps = 0;
    private class_2338 tunnelReturnLastPos = null;
    private int tunnelReturnStuck = 0;
    private class_2350 tunnelReturnDir = null;
    private int miningTunnelAttempts = 0;
    /**
     * -1 means no inventory warning has been given yet.
     */
    private int lastWarnedSlotLevel = -1;
    private int genericMiningTicks = 0;
    private int blueprintBlockIndex = 0;

    private boolean gatheringForBuild = false;
    /**
     * -1 means no blueprint index is saved for after gathering.
     */
    private int savedBlueprintBlockIndex = -1;
    private int cooldown = 0;

    // global tick counter
    private long globalTick = 0;

    private final CompanionInventory inventory = new CompanionInventory();

    private class_1799 heldItem = class_1799.field_8037;
    private float breakProgress = 0f;
    private class_2338 lastMinedPos = null;
    private boolean breakStarted = false;
    private boolean singleTargetMode = false;

    private volatile boolean taskCompletedNaturally = false;

    private boolean suppressMineBatchPrompt = false;

    // cave lighting state flag (persists across ticks)
    private boolean lightingUp = false;

    // Positions (as packed longs) that could not be reached and are skipped
    private final Set<Long> failedMineTargets = new HashSet<>();

    /** One mining tick: dispatches to the active mining mode and drives the companion to its target. */
    private void doMine(class_310 c, CompanionEntity e) {
        try {
        // The order of these checks sets priority: wood, cave lighting, strip mining, bucket
        // filling, tunnel digging, named-block mining, then single-target and ore mining.
        if (miningWood) {
            class_1799 axe = inventory.getBestTool("axe");
            heldItem = axe;
            doChopWood(c, e);
            return;
        }

        // cave lighting state takes precedence
        if (lightingUp) {
            tickLightUp(c, e);
            return;
        }

        if (stripMining) {
            doStripMine(c, e);
            return;
        }
        if (fillingBuckets) { doBucketFill(c, e); return; }
        if (tunnelDigging) { doTunnelDig(c, e); return; }

        // mining a named block type, optionally up to a target count
        if (targetBlockName != null) {
            // inventory full detection
            genericMiningTicks++;
            // The slot check runs on every 600th call while a named block is being mined, not on
            // every tick.
            if (genericMiningTicks % 600 == 0) {
                int emptySlots = inventory.getEmptySlotCount();
                // Empty slots map to a warning level: 0 → 0, 1–5 → 5, 6–10 → 10, more than 10 → -1
                // (no warning). Example: 4 empty slots gives level 5.
                int warnLevel = emptySlots <= 0 ? 0 : emptySlots <= 5 ? 5 : emptySlots <= 10 ? 10 : -1;
                // A level is announced only when it differs from the last one announced. -1 is
                // never stored, so after slots free up, falling back under a level already
                // announced stays silent.
                if (warnLevel >= 0 && warnLevel != lastWarnedSlotLevel) {
                    lastWarnedSlotLevel = warnLevel;
                    String cName = PriviZaClient.config.companionName;
                    if (c.field_1724 != null) {
                        if (emptySlots <= 0) {
                            c.field_1724.method_7353(class_2561.method_30163("§c" + cName + "§7: Inventory full! I can't carry more."), false);
                            debugLog("INVENTORY: FULL — 0 empty slots (generic mining)");
                        } else if (emptySlots <= 5) {
                            c.field_1724.method_7353(class_2561.method_30163("§e" + cName + "§7: Almost full! " + emptySlots + " slots left."), false);
                            debugLog("INVENTORY: Low — " + emptySlots + " empty slots (generic mining)");
                        } else {
                            c.field_1724.method_7353(class_2561.method_30163("§e" + cName + "§7: Heads up, inventory getting full! " + emptySlots + " slots left."), false);
                        }
                    }
                }
            }
            // A count of 0 means no limit: this check never fires and mining ends only when the
            // search finds nothing. The exits are tried in order: suppressed prompt, then build
            // gathering, then the "more?" prompt.
            if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
                WorldMemory.getInstance().logBlocksMined(targetBlockName, targetBlocksMined, (int) e.method_23317(), (int) e.method_23318(), (int) e.method_23321());
                // The suppress flag is one-shot and is cleared by the first batch it silences.
                if (suppressMineBatchPrompt) {
                    suppressMineBatchPrompt = false;
                    debugLog("MINE_BATCH: Suppressed 'want more?' prompt (pickup operation)");
                    mode = BehaviorMode.FOLLOWING;
                    e.setMode(BehaviorMode.FOLLOWING);
                    heldItem = class_1799.field_8037;
                    targetBlockName = null;
                    return;
                }

                if (gatheringForBuild) {
                    gatheringForBuild = false;
                    debugLog("BUILD_GATHER: Mining complete (" + targetBlocksMined + "x stone). Resuming build at index " + savedBlueprintBlockIndex);
                    targetBlockName = null;
                    heldItem = class_1799.field_8037;
                    // -1 means no blueprint index was saved, so the current blueprintBlockIndex is
                    // kept.
                    if (savedBlueprintBlockIndex >= 0) {
                        blueprintBlockIndex = savedBlueprintBlockIndex;
                        savedBlueprintBlockIndex = -1;
                    }
                    mode = BehaviorMode.BUILDING;
                    e.setMode(BehaviorMode.BUILDING);
                    e.setStatusText("Resuming building...");
                    class_310 mc2 = class_310.method_1551();
                    if (mc2.field_1724 != null) {
                        String cName = PriviZaClient.config.companionName;
                        mc2.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§a: Got cobblestone! Resuming building."), false);
                    }
                    return;
                }

                // "more?" confirmation flow
                waitingForMoreConfirm = true;
                waitingForMoreTick = globalTick;
                waitingForMoreBlock = targetBlockName;
                mode = BehaviorMode.FOLLOWING;
                e.setMode(BehaviorMode.FOLLOWING);
                heldItem = class_1799.field_8037;
                // displayName and the telemetry call both read targetBlockName, so they must run
                // before it is nulled.
                String displayName = targetBlockName.replace("_", " ");
                e.setStatusText("Mined " + targetBlocksMined + "! More?");
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    String cName = PriviZaClient.config.companionName;
                    mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§a: Done! Mined §f" + targetBlocksMined + "x " + displayName + "§a. Want me to keep mining? §7(say §fyes§7/§fmore§7/§fstop§7)"), false);
                }
                debugLog("MINE_BATCH: Completed " + targetBlocksMined + "x " + targetBlockName + " — asking for more");
                TelemetryManager.recordTaskResult("mine", "completed", targetBlocksMined + " " + (targetBlockName != null ? targetBlockName : "blocks"));
                targetBlockName = null;
                return;
            }
            if (miningTarget != null) {
                boolean posIsAir = c.field_1687.method_8320(miningTarget).method_26215();
                // justFinished catches a block whose break finished before the world reports it as
                // air: no break is running, no position is held, progress is zero, and the target
                // is the one stored in lastGenericMinedPos just before mineBlock was called.
                boolean justFinished = !breakStarted && lastMinedPos == null && breakProgress == 0 && miningTarget.equals(lastGenericMinedPos);
                if (posIsAir || justFinished) {
                    miningTarget = null;
                    breakProgress = 0f;
                    lastGenericMinedPos = null;
                    cooldown = 6;
                    // The count is re-checked here because the block just removed may be the one
                    // that reaches it. Without this, the check at the top of the branch would only
                    // catch it on the next tick.
                    if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
                        if (gatheringForBuild) {
                            gatheringForBuild = false;
                            debugLog("BUILD_GATHER: Mining complete (" + targetBlocksMined + "x). Resuming build at index " + savedBlueprintBlockIndex);
                            targetBlockName = null;
                            heldItem = class_1799.field_8037;
                            if (savedBlueprintBlockIndex >= 0) {
                                blueprintBlockIndex = savedBlueprintBlockIndex;
                                savedBlueprintBlockIndex = -1;
                            }
                            mode = BehaviorMode.BUILDING;
                            e.setMode(BehaviorMode.BUILDING);
                            e.setStatusText("Resuming building...");
                            class_310 mc3 = class_310.method_1551();
                            if (mc3.field_1724 != null) {
                                String cName = PriviZaClient.config.companionName;
                                mc3.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§a: Got cobblestone! Resuming building."), false);
                            }
                            return;
                        }
                        TelemetryManager.recordTaskResult("mine", "completed", targetBlocksMined + " " + (targetBlockName != null ? targetBlockName : "blocks"));
                        waitingForMoreConfirm = true;
                        waitingForMoreTick = globalTick;
                        waitingForMoreBlock = targetBlockName;
                        String displayName = targetBlockName != null ? targetBlockName.replace("_", " ") : "blocks";
                        targetBlockName = null;
                        mode = BehaviorMode.FOLLOWING;
                        e.setMode(BehaviorMode.FOLLOWING);
                        heldItem = class_1799.field_8037;
                        e.setStatusText("Mined " + targetBlocksMined + "! More?");
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null) {
                            String cName = PriviZaClient.config.companionName;
                            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§a: Done! Mined §f" + targetBlocksMined + "x " + displayName + "§a. Want more? §7(§fyes§7/§fmore§7/§fstop§7)"), false);
                        }
                        return;
                    }
                    // The block is gone but the count is not reached. The next tick starts with no
                    // target and searches again.
                    return;
                }
            }
            if (miningTarget == null) {
                // isOre is a substring test, so any name containing "ore", "coal" or "diamond"
                // takes the ore paths, including non-ore names that contain them.
                boolean isOre = targetBlockName != null && (targetBlockName.contains("ore") || targetBlockName.contains("coal") || targetBlockName.contains("diamond"));

                if (isOre) {
                    int bestY = getBestYForOre(targetBlockName);
                    boolean isDeepOre = bestY < 30;
                    // Example: bestY 12 with the companion at Y 70. 12 < 30 makes it deep ore, and
                    // 70 > 12 + 20 puts it on the surface, so the surface search is skipped.
                    boolean onSurface = e.method_24515().method_10264() > bestY + 20;
                    if (isDeepOre && onSurface) {
                        debugLog("DOMINE: Deep ore '" + targetBlockName + "' — surface Y=" + e.method_24515().method_10264() + ", bestY=" + bestY + ". Skipping surface search.");
                        scanOresDeep(c.field_1687, e.method_24515());
                        // The filter drops "_ore" and "deepslate_", so "deepslate_iron_ore" and
                        // "iron_ore" both scan as "iron" within 48.
                        String oreFilter = targetBlockName.replace("_ore", "").replace("deepslate_", "");
                        class_2338 deepOre = findNearestScannedOre(e.method_24515(), 48, oreFilter);
                        if (deepOre != null) {
                            tunnelDigging = true;
                            tunnelTarget = deepOre;
                            tunnelPhase = 0;
                            tunnelStepsDown = 0;
                            tunnelHoleStartDir = null;
                            tunnelReturnLastPos = null;
                            tunnelReturnStuck = 0;
                            tunnelReturnDir = null;
                            tunnelSearchTurns = 0;
                            tunnelSearchSteps = 0;
                            dx_dz_update(e);
                            tunnelEntrance = e.method_24515();
                            e.setStatusText("Found deep ore! Digging down...");
                            return;
                        }
                        // With no count limit and blocks already mined, no new shaft is dug; the
                        // normal search below runs instead.
                        boolean needsMore = targetBlockCount > 0 && targetBlocksMined < targetBlockCount;
                        if (targetBlocksMined == 0 || needsMore) {
                            tunnelDigging = true;
                            // The shaft target is straight below the companion, at bestY.
                            tunnelTarget = new class_2338(e.method_24515().method_10263(), bestY, e.method_24515().method_10260());
                            tunnelPhase = 0;
                            tunnelStepsDown = 0;
                            tunnelHoleStartDir = null;
                            tunnelReturnLastPos = null;
                            tunnelReturnStuck = 0;
                            tunnelReturnDir = null;
                            tunnelSearchTurns = 0;
                            tunnelSearchSteps = 0;
                            tunnelDir = dirFromYaw(e.method_36454());
                            tunnelEntrance = e.method_24515();
                            e.setStatusText("Digging to Y " + bestY + " for " + targetBlockName.replace("_", " ") + "...");
                            return;
                        }
                    }
                }

                miningTarget = findBlockByName(c.field_1687, e.method_24515(), targetBlockName);
                breakProgress = 0f;
                debugLog("DOMINE: findBlockByName('" + targetBlockName + "') → " + (miningTarget != null ? miningTarget.method_10263()+","+miningTarget.method_10264()+","+miningTarget.method_10260() : "null") + " | Nova at Y=" + e.method_24515().method_10264() + " | mined=" + targetBlocksMined + "/" + targetBlockCount);

                // An ore found more than 10 below the feet is reached by tunnel instead of
                // walking. miningTarget is cleared so the tunnel state alone holds the goal.
                if (miningTarget != null && isOre && miningTarget.method_10264() < e.method_24515().method_10264() - 10) {
                    debugLog("DOMINE: Target is deep underground (Y=" + miningTarget.method_10264() + ") — starting tunnel");
                    tunnelDigging = true;
                    tunnelTarget = miningTarget;
                    tunnelPhase = 0;
                    tunnelStepsDown = 0;
                    tunnelHoleStartDir = null;
                    tunnelReturnLastPos = null;
                    tunnelReturnStuck = 0;
                    tunnelReturnDir = null;
                    tunnelSearchTurns = 0;
                    tunnelSearchSteps = 0;
                    dx_dz_update(e);
                    tunnelEntrance = e.method_24515();
                    miningTarget = null;
                    e.setStatusText("Ore underground! Tunneling...");
                    return;
                }

                if (miningTarget == null) {
                    // The name is checked against the registry only on the first failed search for
                    // a non-ore with nothing mined yet. A malformed name gives a null id, and an
                    // id that is absent or resolves to class_2246.field_10124 counts as unknown.
                    if (!isOre && targetBlocksMined == 0 && miningTunnelAttempts == 0) {
                        class_2960 blockId = class_2960.method_12829("minecraft:" + targetBlockName);
                        boolean blockExistsInRegistry = blockId != null && class_7923.field_41175.method_10250(blockId)
                                && class_7923.field_41175.method_63535(blockId) != class_2246.field_10124;
                        if (!blockExistsInRegistry) {
                            String blockLabel = targetBlockName != null ? targetBlockName.replace("_", " ") : "that block";
                            if (c.field_1724 != null) {
                                c.field_1724.method_7353(
                                        class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§7: I don't know what \"" + blockLabel + "\" is — try saying a block name!"),
                                        false);
                            }
                            debugLog("DOMINE: #100 fix — '" + targetBlockName + "' not in block registry, aborting");
                            targetBlockName = null;
                            mode = BehaviorMode.FOLLOWING;
                            return;
                        }
                    }
                    // Attempts are counted only for ores while nothing has been mined. The task
                    // gives up on the 4th failed search (> 3).
                    if (isOre && targetBlocksMined == 0) {
                        miningTunnelAttempts++;
                        debugLog("DOMINE: No target found (attempt " + miningTunnelAttempts + "/3)");
                        if (miningTunnelAttempts > 3) {
                            String blockLabel = targetBlockName != null ? targetBlockName.replace("_", " ") : "ore";
                            if (c.field_1724 != null) c.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§7: I couldn't find any " + blockLabel + " around here — try a different area!"), false);
                            debugLog("DOMINE: #35 — gave up after " + miningTunnelAttempts + " attempts, returning to FOLLOWING");
                            targetBlockName = null;
                            mode = BehaviorMode.FOLLOWING;
                            taskCompletedNaturally = true;
                            return;
                        }
                    }
                    if (isOre) {
                        WorldMemory mem = WorldMemory.getInstance();
                        class_2338 remembered = mem.findRemembered(targetBlockName, e.method_24515());
                        // A remembered position is used only if it has not failed before and is
                        // not already air in the loaded world.
                        if (remembered != null && !failedMineTargets.contains(remembered.method_10063()) && !c.field_1687.method_8320(remembered).method_26215()) {
                            tunnelDigging = true;
                            tunnelTarget = remembered;
                            tunnelPhase = 0;
                            tunnelStepsDown = 0;
                            tunnelHoleStartDir = null;
                            tunnelReturnLastPos = null;
                            tunnelReturnStuck = 0;
                            tunnelReturnDir = null;
                            tunnelSearchTurns = 0;
                            tunnelSearchSteps = 0;
                            double dx = tunnelTarget.method_10263() - e.method_23317();
                            double dz = tunnelTarget.method_10260() - e.method_23321();
                            if (Math.abs(dx) > Math.abs(dz)) tunnelDir = dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
                            else tunnelDir = dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
                            if (Math.abs(dx) < 2.0 && Math.abs(dz) < 2.0) tunnelDir = dirFromYaw(e.method_36454());
                            e.setStatusText("Tunneling to " + targetBlockName + "...");
                            return;
                        }
                    }

                    boolean needsMore = targetBlockCount > 0 && targetBlocksMined < targetBlockCount;
                    if (isOre && (targetBlocksMined == 0 || needsMore)) {
                        int bestY = getBestYForOre(targetBlockName);
                        // Dig down only when more than 5 above bestY. This is looser than the
                        // bestY + 20 test used for the surface case above.
                        if (e.method_24515().method_10264() > bestY + 5) {
                            tunnelDigging = true;
                            tunnelTarget = new class_2338(e.method_24515().method_10263(), bestY, e.method_24515().method_10260());
                            tunnelPhase = 0;
                            tunnelStepsDown = 0;
                            tunnelHoleStartDir = null;
                            tunnelReturnLastPos = null;
                            tunnelReturnStuck = 0;
                            tunnelReturnDir = null;
                            tunnelSearchTurns = 0;
                            tunnelSearchSteps = 0;
                            tunnelDir = dirFromYaw(e.method_36454());
                            tunnelEntrance = e.method_24515();
                            if (needsMore) {
                                e.setStatusText("Need " + (targetBlockCount - targetBlocksMined) + " more — digging to Y " + bestY + "...");
                            } else {
                                e.setStatusText("No ore visible — digging to Y " + bestY + "...");
                            }
                            return;
                        }
                    }
                    if (isOre) {
                        scanOresDeep(c.field_1687, e.method_24515());
                        String oreFilter2 = targetBlockName.replace("_ore", "").replace("deepslate_", "");
                        class_2338 deepOre2 = findNearestScannedOre(e.method_24515(), 48, oreFilter2);
                        if (deepOre2 != null) {
                            tunnelDigging = true;
                            tunnelTarget = deepOre2;
                            // This entry starts the tunnel at phase 1 instead of 0, and it keeps
                            // an existing tunnelEntrance rather than replacing it.
                            tunnelPhase = 1;
                            tunnelStepsDown = 0;
                            tunnelHoleStartDir = null;
                            tunnelReturnLastPos = null;
                            tunnelReturnStuck = 0;
                            tunnelReturnDir = null;
                            tunnelSearchTurns = 0;
                            tunnelSearchSteps = 0;
                            dx_dz_update(e);
                            if (tunnelEntrance == null) tunnelEntrance = e.method_24515();
                            e.setStatusText("Deep scan found ore! Tunneling...");
                            return;
                        }
                    }
                    // Nothing left by any search ends the task as completed, reporting however
                    // many were mined.
                    e.setStatusText("No more " + targetBlockName + " nearby! Got " + targetBlocksMined);
                    targetBlockName = null;
                    mode = BehaviorMode.FOLLOWING;
                    taskCompletedNaturally = true;
                    return;
                }
            }
            if (!c.field_1687.method_8320(miningTarget).method_26215()) {
                c.field_1687.method_8517(9999, miningTarget, 1);
                class_2680 targetState = c.field_1687.method_8320(miningTarget);
                heldItem = selectBestToolFor(c, targetState);
                // Once breaking has started on this exact position, skip walking, rescanning and
                // stall handling. Otherwise a closer rescan result or a path dig could reset
                // progress partway through a block.
                boolean activelyMining = breakStarted && miningTarget.equals(lastMinedPos);
                if (!activelyMining) {
                    double dist = e.getPos().method_1022(class_243.method_24953(miningTarget));
                    // While far (over 10) and not yet breaking, rescan every 80 ticks. A closer
                    // hit replaces the target and resets break progress.
                    if (dist > 10.0 && globalTick % 80 == 0) {
                        class_2338 closer = findBlockByName(c.field_1687, e.method_24515(), targetBlockName);
                        if (closer != null && !closer.equals(miningTarget)) {
                            double closerDist = e.getPos().method_1022(class_243.method_24953(closer));
                            if (closerDist < dist) {
                                debugLog("DOMINE: Re-scan found closer target at " + closer.method_23854()
                                    + " (dist=" + (int)closerDist + " vs old " + (int)dist + ")");
                                miningTarget = closer;
                                dist = closerDist;
                                breakProgress = 0f;
                            }
                        }
                    }
                    if (dist > 4.0) {
                        // Speed tiers by distance: over 15 → 0.38, over 8 → 0.30, otherwise 0.22.
                        float walkSpeed = dist > 15 ? 0.38f : dist > 8 ? 0.30f : 0.22f;
                        class_243 oldPos = e.getPos();
                        moveTo(e, class_243.method_24953(miningTarget), walkSpeed, c.field_1687);
                        boolean miningTargetAcrossWater = false;
                        class_2338 novaFeetNow = e.method_24515();
                        if (c.field_1687.method_8320(novaFeetNow).method_26204() == class_2246.field_10382 ||
                            c.field_1687.method_8320(novaFeetNow.method_10074()).method_26204() == class_2246.field_10382) {
                            miningTargetAcrossWater = true;
                        }
                        if (!miningTargetAcrossWater) {
                            class_243 toTarget = class_243.method_24953(miningTarget).method_1020(e.getPos()).method_1029();
                            // Sample points 1 to 4 blocks along the unit vector toward the target,
                            // at the current Y and one block below, for class_2246.field_10382.
                            for (int ws = 1; ws <= 4; ws++) {
                                class_2338 wc = class_2338.method_49637(
                                    e.method_23317() + toTarget.field_1352 * ws,
                                    e.method_23318(),
                                    e.method_23321() + toTarget.field_1350 * ws);
                                if (c.field_1687.method_8320(wc).method_26204() == class_2246.field_10382 ||
                                    c.field_1687.method_8320(wc.method_10074()).method_26204() == class_2246.field_10382) {
                                    miningTargetAcrossWater = true;
                                    break;
                                }
                            }
                        }
                        // A stall is a move of less than 0.05 while still more than 4.5 away. When
                        // the water flag is set it never counts, so slow movement through
                        // class_2246.field_10382 is not mistaken for a blocked path.
                        if (e.getPos().method_1022(oldPos) < 0.05 && dist > 4.5 && !miningTargetAcrossWater) {
                            pathClearCount++;
                            // The counter must exceed 6, so the companion gives up on the 7th
                            // stalled tick in a row. Any tick with real movement resets it, as
                            // does getting within reach.
                            if (pathClearCount > 6) {
                                // A target more than 3 below the feet is reached by tunnel. A
                                // target on roughly the same level is written to
                                // failedMineTargets, and the search and remembered lookups then
                                // skip that position.
                                if (miningTarget != null && miningTarget.method_10264() < e.method_24515().method_10264() - 3) {
                                    tunnelDigging = true;
                                    tunnelTarget = miningTarget;
                                    tunnelPhase = 0;
                                    tunnelStepsDown = 0;
                                    tunnelHoleStartDir = null;
                                    tunnelReturnLastPos = null;
                                    tunnelReturnStuck = 0;
                                    tunnelReturnDir = null;
                                    tunnelSearchTurns = 0;
                                    tunnelSearchSteps = 0;
                                    boolean isCommonBlock = targetBlockName != null && (
                                        targetBlockName.equals("stone") || targetBlockName.equals("dirt") ||
                                        targetBlockName.equals("grass_block") || targetBlockName.equals("gravel") ||
                                        targetBlockName.equals("sand") || targetBlockName.equals("clay"));
                                    // For common blocks any block of the type will do, so the
                                    // shaft goes down at the companion's own x/z to the target's
                                    // Y. It does not head toward that particular block.
                                    if (isCommonBlock) {
                                        tunnelTarget = new class_2338(
                                            e.method_24515().method_10263(),
                                            miningTarget.method_10264(),
                                            e.method_24515().method_10260());
                                    }
                                    double dx = tunnelTarget.method_10263() - e.method_23317();
                                    double dz = tunnelTarget.method_10260() - e.method_23321();
                                    // The tunnel runs along whichever horizontal axis has the
                                    // larger gap. Example: dx=5, dz=-8 picks the z axis and its
                                    // negative branch. Within 2 blocks on both axes, the facing
                                    // from yaw is used instead.
                                    if (Math.abs(dx) > Math.abs(dz)) tunnelDir = dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
                                    else tunnelDir = dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
                                    if (Math.abs(dx) < 2.0 && Math.abs(dz) < 2.0) tunnelDir = dirFromYaw(e.method_36454());
                                    miningTarget = null;
                                    pathClearCount = 0;
                                    e.setStatusText("Digging tunnel to ore...");
                                    return;
                                }
                                failedMineTargets.add(miningTarget.method_10063());
                                miningTarget = null;
                                pathClearCount = 0;
                                e.setStatusText("Can't reach, finding another...");
                                return;
                            }
                            // While stalls are still under the limit, clear the way in the yaw
                            // facing, which need not point at the target. The head-level block
                            // goes first, then the feet block, one mineBlock call per tick.
                            class_2338 feet = e.method_24515();
                            class_2350 facing = dirFromYaw(e.method_36454());
                            class_2338 ahead = feet.method_10093(facing);
                            class_2338 aheadUp = ahead.method_10084();
                            if (!c.field_1687.method_8320(aheadUp).method_26215()) {
                                mineBlock(c, aheadUp, e);
                                return;
                            }
                            if (!c.field_1687.method_8320(ahead).method_26215()) {
                                mineBlock(c, ahead, e);
                                return;
                            }
                        } else {
                            // Movement this tick resets the stall streak, so only consecutive
                            // stalls count.
                            pathClearCount = 0;
                        }
                        String progress = targetBlockCount > 0 ? " (" + targetBlocksMined + "/" + targetBlockCount + ")" : "";
                        e.setStatusText("Mining " + targetBlockName + progress);
                        return;
                    }
                    pathClearCount = 0;
                }
                // Store the position before calling mineBlock so the justFinished test can match
                // it on a later tick. If this line moves after the call or is dropped, a finished
                // block stays targeted until the world shows it as air.
                lastGenericMinedPos = miningTarget;
                mineBlock(c, miningTarget, e);
                return;
            } else {
                // The target turned to air by other means. It is dropped without a cooldown or
                // count check, and a new one is searched next tick.
                miningTarget = null;
                lastGenericMinedPos = null;
                return;
            }
        }
        // single-target / ore mining path
        if (miningTarget != null && !c.field_1687.method_8320(miningTarget).method_26215()) {
            class_2680 targetState = c.field_1687.method_8320(miningTarget);
            heldItem = selectBestToolFor(c, targetState);
            boolean activelyMining = breakStarted && miningTarget.equals(lastMinedPos);
            if (!activelyMining) {
                class_243 target = class_243.method_24953(miningTarget);
                double dist = e.getPos().method_1022(target);
                if (dist > 4.0) {
                    class_243 oldPos = e.getPos();
                    float walkSpeed = dist > 15 ? 0.38f : dist > 8 ? 0.30f : 0.22f;
                    moveTo(e, target, walkSpeed, c.field_1687);
                    // This path has a stricter stall threshold (0.01) and no counter. It digs
                    // through the blocking path on every stalled tick and never marks the target
                    // as failed.
                    if (e.getPos().method_1022(oldPos) < 0.01) {
                        class_2338 pathFeet = findBlockInPath(c.field_1687, e, miningTarget);
                        if (pathFeet != null && !c.field_1687.method_8320(pathFeet).method_26215()) {
                            class_2338 pathHead = pathFeet.method_10084();
                            if (!c.field_1687.method_8320(pathHead).method_26215()) {
                                heldItem = selectBestToolFor(c, c.field_1687.method_8320(pathHead));
                                mineBlock(c, pathHead, e);
                                e.setStatusText("Mining path (head)...");
                                return;
                            }
                            heldItem = selectBestToolFor(c, c.field_1687.method_8320(pathFeet));
                            mineBlock(c, pathFeet, e);
                            e.setStatusText("Mining path (feet)...");
                            return;
                        }
                    }
                    e.setStatusText("Going to ore...");
                    return;
                }
            }
            mineBlock(c, miningTarget, e);
            return;
        }
        // Strip mining keeps its own miningTarget and progress, so they are reset only outside it.
        if (!stripMining) {
            miningTarget = null;
            breakProgress = 0;
        }
        // Single-target mode ends as soon as the one target is gone or unset.
        if (singleTargetMode) {
            singleTargetMode = false;
            mode = BehaviorMode.FOLLOWING;
            e.setMode(BehaviorMode.FOLLOWING);
            heldItem = class_1799.field_8037;
            e.setStatusText("Done!");
            taskCompletedNaturally = true;
            return;
        }
        if (!stripMining) {
            class_1799 pick = inventory.getBestTool("pickaxe");
            // An empty result from getBestTool stops ore mining, since no pickaxe is available.
            if (pick.method_7960()) {
                e.setStatusText("No pickaxe!");
                mode = BehaviorMode.FOLLOWING;
                return;
            }
            class_2338 orePos = findOre(c.field_1687, e.method_24515());
            if (orePos != null) {
                miningTarget = orePos;
                // oresMined counts ores chosen as targets, not ores actually broken.
                oresMined++;
                heldItem = pick;
                e.setStatusText("Found ore! (" + oresMined + ")");
                return;
            }
            // With no ore in sight, switch to strip mining. The call below runs its first step on
            // this same tick.
            startStripMining();
            e.setStatusText("No ores visible, digging down...");
        }
        doStripMine(c, e);
        } catch (Exception ex) {
            System.err.println("[NOVA-CRASH] doMine() exception: " + ex.getMessage());
            ex.printStackTrace();
            debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in doMine() — " + ex.getMessage());
            // Only miningTarget is cleared after an exception. The mode flags stay set, so the
            // next tick resumes the same mode with a fresh target.
            miningTarget = null;
        }
    }

}
