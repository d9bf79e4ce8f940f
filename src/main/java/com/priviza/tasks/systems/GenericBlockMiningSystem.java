/*
 * Runs the companion's "mine N of a named block" task on top of a parent MiningSystem that holds
 * all the shared state. mineBlocksByName cleans and checks the requested name, resets the parent's
 * target, counters, tunnel and scan state, and switches to MINING mode last. After that,
 * doGenericBlockMine is called each tick and runs fixed stages in order: run-away check, inventory
 * warnings, batch completion, target check, target search, underground redirect, then the
 * approach-and-break step. A finished batch ends with a "want more?" prompt. The player's answer
 * is handled by continueMiningBatch, which starts another batch and keeps the running total, or by
 * stopMiningBatch.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.OnboardingFlow;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Keeps no mining state of its own; every read and write goes through parent, so these methods see
 * the same state as the tunnel, strip and ore-scanner systems reached through it.
 */
public class GenericBlockMiningSystem implements Recoverable {

    /**
     * Owner of all task state (target, counts, break progress, tunnel and strip systems); also the
     * source of the task executor and context used below.
     */
    private final MiningSystem parent;
    /**
     * With DEFAULT_BATCH_RANGE this gives an automatic batch size of 5 plus nextInt(6), so 5 to 10
     * blocks.
     */
    private static final int DEFAULT_BATCH_MIN = 5;
    private static final int DEFAULT_BATCH_RANGE = 6;
    /**
     * Distance in blocks from the player beyond which the run-away check cancels the task and
     * teleports the companion back.
     */
    private static final int MAX_WANDER_DISTANCE = 150;
    /**
     * The run-away distance is measured only on ticks where the global tick is a multiple of this,
     * not every tick.
     */
    private static final int RUNAWAY_CHECK_INTERVAL = 60; // ticks
    /**
     * An ore search with nothing mined yet gives up on the attempt after this one, so the fourth
     * failed search ends the task.
     */
    private static final int MAX_TUNNEL_ATTEMPTS = 3;

    public GenericBlockMiningSystem(MiningSystem parent) {
        this.parent = parent;
    }

    /**
     * The executor and context are looked up from parent on each call instead of being cached
     * here.
     */
    private TaskExecutor te() { return parent.getTaskExecutor(); }
    private NovaContext ctx() { return parent.getNovaContext(); }
    private class_310 mc() { return class_310.method_1551(); }

    // ── Relocated methods ──

    // Central inventory-full guard
    boolean checkInventoryFull(String context) {
        // Shared by mineBlocksByName and any caller passing a context label; returns true to mean
        // "do not start", and the HUD message is only added when a local player exists.
        if (ctx().getInventory().isFull()) {
            NovaLogger.debugLog("MINE_REJECT: Inventory full \u2014 " + context);
            if (mc().field_1724 != null) {
                HudMessageManager.addHudMessage("My inventory is full! I need to drop some items or find a chest first.",
                    HudMessageManager.MessageType.STATUS);
            }
            return true;
        }
        return false;
    }

    /**
     * Validates and normalises the name, then resets every per-task field on parent before
     * switching mode, so no value from an earlier task, tunnel or combat interruption leaks into
     * the new one. It returns early with the reject flag set on a bad name, and without setting it
     * when the inventory is full.
     */
    public void mineBlocksByName(String blockName, int count) {
        // Singularize plural block names (diamonds → diamond, logs → log)
        // Players naturally say "mine diamonds" but the block is diamond_ore
        if (blockName != null) {
            // Lowercased and spaces turned into underscores so that "Iron Ore" becomes "iron_ore"
            // before any registry lookup.
            String cleaned = blockName.toLowerCase().replace(" ", "_").trim();

            // "flower"/"flowers" → "ANY_FLOWER" sentinel — special-case "flower" picking that accepts any flower type
            if (cleaned.equals("flower") || cleaned.equals("flowers") || cleaned.equals("any_flower")) {
                // Both copies are replaced so the later lowercasing stores "any_flower", the form
                // the flower check in doGenericMine_MineBlock compares against; registry checks
                // are skipped for this target.
                cleaned = "ANY_FLOWER";
                blockName = "ANY_FLOWER";
                NovaLogger.debugLog("MINE: 'flower' \u2192 'ANY_FLOWER' \u2014 special-case flower picking");
                // Skip block validation for this special target
            } else {
            // Check if this is a valid block; if not, try singular form
            if (cleaned.endsWith("s") && cleaned.length() > 3 && cleaned.matches("[a-z0-9_]+")) {
                // Only names longer than 3 characters made of lowercase letters, digits and
                // underscores are tried. "logs" becomes "log", while "grass" is tried as "gras"
                // and kept as "grass" when no "gras" form resolves.
                String singular = cleaned.substring(0, cleaned.length() - 1);
                // Check both exact match and common suffixed forms (_ore, _log)
                boolean singularValid = class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:" + singular)) != class_2246.field_10124;
                // The singular is accepted when any of the suffixed ids resolves, so "diamonds"
                // can become "diamond" through "diamond_ore" even if a bare "diamond" block is not
                // found.
                if (!singularValid) {
                    // Try common ore/log/plank suffixed forms
                    for (String sfx : new String[]{"_ore", "_log", "_block", "_planks"}) {
                        if (class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:" + singular + sfx)) != class_2246.field_10124) {
                            singularValid = true;
                            break;
                        }
                    }
                }
                // Last fallback is the deepslate ore id, built as "deepslate_" + singular +
                // "_ore".
                if (!singularValid) {
                    // Try deepslate prefix form
                    singularValid = class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:deepslate_" + singular + "_ore")) != class_2246.field_10124;
                }
                // If no form resolves, the plural is kept unchanged and judged by the general
                // validation below.
                if (singularValid) {
                    NovaLogger.debugLog("MINE: Plural '" + cleaned + "' \u2192 singular '" + singular + "'");
                    cleaned = singular;
                    blockName = singular; // Update original too so downstream code uses singular
                }
            }

            // Block name input validation — reject garbage before it reaches mining
            // Max 50 chars, lowercase alphanumeric + underscores only
            if (cleaned.length() > 50 || !cleaned.matches("[a-z0-9_]+")) {
                // Reached for names over 50 characters or containing anything outside the pattern,
                // such as "iron_ore!"; the reject flag lets parent report that nothing was
                // started.
                NovaLogger.debugLog("MINE: REJECTED '" + blockName + "' \u2014 invalid block name characters");
                parent.setLastMineRejected(true);
                return;
            }

            // Validate against the block registry. If the exact name is unknown, accept it when a
            // common suffixed form or the deepslate ore form exists; otherwise reject it.
            String fullId = cleaned.contains(":") ? cleaned : "minecraft:" + cleaned;
            // The registry lookup hands back the air block for unknown ids, so comparing against
            // air is how "not found" is detected here.
            net.minecraft.class_2248 resolved = net.minecraft.class_7923.field_41175.method_63535(net.minecraft.class_2960.method_60654(fullId));
            boolean isAir = (resolved == net.minecraft.class_2246.field_10124);

            // If not found directly, try common suffix/prefix patterns (covers deepslate + inflected names)
            boolean partialMatch = false;
            // Same suffix and deepslate fallback as the plural step, plus "_wood", so a bare
            // "iron" is accepted because an "iron_ore" id exists; the name itself is not
            // rewritten, and later searches use "iron".
            if (isAir) {
                for (String suffix : new String[]{ "_ore", "_log", "_block", "_wood", "_planks" }) {
                    if (net.minecraft.class_7923.field_41175.method_63535(net.minecraft.class_2960.method_60654("minecraft:" + cleaned + suffix)) != net.minecraft.class_2246.field_10124) {
                        partialMatch = true;
                        break;
                    }
                }
                if (!partialMatch && net.minecraft.class_7923.field_41175.method_63535(net.minecraft.class_2960.method_60654("minecraft:deepslate_" + cleaned + "_ore")) != net.minecraft.class_2246.field_10124) {
                    partialMatch = true;
                }
            }

            // Only a name with no direct, suffixed or deepslate match is rejected here.
            if (isAir && !partialMatch) {
                NovaLogger.debugLog("MINE: REJECTED '" + blockName + "' \u2014 not a known Minecraft block or ore");
                parent.setLastMineRejected(true);
                return;
            }
            } // end else (not flower)
        }
        // Check inventory BEFORE switching to MINING mode
        if (checkInventoryFull("refusing to start mining '" + blockName + "'")) {
            // Checked before any state is reset or the mode is changed, so a full inventory leaves
            // the previous task state as it was.
            return;
        }
        // Auto-randomize count if 0
        if (count == 0) {
            // Only an exact 0 is randomised; for example nextInt returning 3 gives a batch of 8.
            count = DEFAULT_BATCH_MIN + ThreadLocalRandom.current().nextInt(DEFAULT_BATCH_RANGE);
            NovaLogger.debugLog("MINE: mineBlocksByName('" + blockName + "', count=AUTO:" + count + ")");
        } else {
            NovaLogger.debugLog("MINE: mineBlocksByName('" + blockName + "', count=" + count + ")");
        }
        // Log task start for friction analytics
        CompanionEntity mineEntity = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
        // Task start is logged only when a companion entity exists; the key has the form
        // "MINE:coal_orex8".
        if (mineEntity != null) te().logTaskStart("MINE:" + blockName + "x" + count, mineEntity);
        // Every later name comparison assumes lowercase, including "any_flower".
        parent.setTargetBlockName(blockName.toLowerCase());
        // Kept apart from the target name so later steps can still see what was originally asked
        // for even if the target name changes.
        parent.setRequestedOreName(parent.getTargetBlockName()); // Store originally requested ore
        parent.setTargetBlockCountRaw(count);
        parent.setTargetBlocksMined(0);
        // Reset continuation counter on FRESH mine (not from "yes" continuation)
        if (!parent.isContinuationBatch()) {
            // continueMiningBatch sets the continuation flag around its call to this method, so
            // only a fresh request resets the running total.
            parent.setPreviousBatchesMined(0);
        }
        parent.setWaitingForMoreConfirm(false);
        parent.setMiningTarget(null);
        parent.setLastGenericMinedPos(null);
        // Harvest and silk-touch modes are turned off here so the surface-block step below is the
        // only place that can turn harvest mode back on for this task.
        parent.setHarvestModeRaw(false); // Reset harvest mode — auto-enabled below for stacking crops
        parent.setSilkTouchModeRaw(false); // Reset silk touch mode
        parent.setSurfaceOnly(false); // Reset surface-only mode
        parent.setSurfaceNotFoundTicks(0);
        // Auto-enable surface-only mode for surface blocks
        if (MiningSystem.isSurfaceBlock(parent.getTargetBlockName())) {
            // Surface blocks restrict the search to the surface; stacking crops also get harvest
            // mode.
            parent.setSurfaceOnly(true);
            NovaLogger.debugLog("MINE: Auto-enabled surfaceOnly for surface block '" + parent.getTargetBlockName() + "'");
            // Auto-enable harvest mode for stacking crops
            if (te().isStackingCrop(parent.getTargetBlockName())) {
                parent.setHarvestModeRaw(true);
                NovaLogger.debugLog("MINE: Auto-enabled harvestMode for stacking crop '" + parent.getTargetBlockName() + "'");
            }
            // hand mining for vegetation
            ctx().setHeldItem(class_1799.field_8037);
        }
        // The following resets clear single-target, wood, strip, path-clear, tunnel, combat,
        // gravel and timer state left over from any earlier task, which would otherwise steer the
        // new search.
        parent.setSingleTargetMode(false); // Normal batch mining, not single-target
        parent.setMiningWoodRaw(false);
        parent.getStripSystem().setStripMining(false);
        te().getFailedMineTargets().clear();
        parent.setPathClearCount(0);
        parent.setLastPathClearPos(null);
        parent.setLastPathClearRepeat(0);
        parent.getTunnelSystem().getLoggedOrePositions().clear();
        parent.clearTunnelState();
        parent.setMiningInterruptedForCombat(false);
        parent.setSavedModeBeforeCombat(null);
        parent.setLastGravelMinePos(null); parent.setGravelMineCount(0);
        parent.setGenericMiningTicks(0);
        // A deep-scan tick of 0 and an unfinished first scan make the ore scanner run a full scan
        // on the first search of this task.
        parent.getOreScanner().setLastDeepScanTick(0L); // Allow immediate deep scan at task start
        parent.getOreScanner().setFirstScanDone(false); // force full scan for new task
        te().getScanCache().invalidateAll(); // fresh scan for new task
        parent.setMiningTunnelAttempts(0);
        // Save tunnel entrance at task start
        if (parent.getTunnelSystem().getTunnelEntrance() == null && mineEntity != null) {
            // The entrance is kept only if none is saved yet; the tunnel code uses it as the point
            // to return to.
            parent.getTunnelSystem().setTunnelEntrance(mineEntity.method_24515());
            NovaLogger.debugLog("MINE: Saved tunnel entrance at task start: " + parent.getTunnelSystem().getTunnelEntrance().method_23854());
        }
        // Reset mining rescue counter for new mining session
        if (te().getDoorEscapeSystem() != null) {
            te().getDoorEscapeSystem().resetMiningRescue();
        }
        // Set last, so the per-tick MINING handler only runs after every field above has been
        // reset.
        ctx().setMode(BehaviorMode.MINING);
    }

    /** Continue mining batch after player says "more" */
    public void continueMiningBatch(int count) {
        // Does nothing unless a batch-complete prompt is open and it recorded which block to
        // continue with.
        if (parent.isWaitingForMineConfirm() && parent.getWaitingForMoreBlock() != null) {
            parent.setWaitingForMoreConfirm(false);
            if (count <= 0) count = DEFAULT_BATCH_MIN + ThreadLocalRandom.current().nextInt(DEFAULT_BATCH_RANGE);
            // Accumulate total across continuation batches for correct summary
            parent.setPreviousBatchesMined(parent.getPreviousBatchesMined() + parent.getTargetBlocksMined());
            // Example: a first batch of 7 raises the previous total from 0 to 7, so if the next
            // batch mines 5 the final summary reports 12.
            parent.setContinuationBatch(true);
            NovaLogger.debugLog("MINE_BATCH: Continuing with " + count + " more " + parent.getWaitingForMoreBlock()
                + " (previousBatchesMined=" + parent.getPreviousBatchesMined() + ")");
            try {
                // The finally block clears the continuation flag even if the call throws, so a
                // later fresh request still resets the running total.
                mineBlocksByName(parent.getWaitingForMoreBlock(), count);
            } finally {
                parent.setContinuationBatch(false);
            }
        }
    }

    /** Stop mining after player declines more */
    public void stopMiningBatch() {
        // Clearing the waiting block as well as the flag makes a late "yes" in continueMiningBatch
        // do nothing.
        parent.setWaitingForMoreConfirm(false);
        parent.setWaitingForMoreBlock(null);
        parent.setPreviousBatchesMined(0); // Reset accumulated mines so next mine task doesn't inherit stale count
        // Only marks the task as finished naturally; the mode is not changed here because batch
        // completion has already switched to FOLLOWING.
        ctx().setTaskCompletedNaturally(true);
        NovaLogger.debugLog("MINE_BATCH: Player declined \u2014 stopping");
    }

    /**
     * Each stage returns true when it has handled this tick; the order matters, since batch
     * completion must run before the target check and target search, or a task that reached its
     * count would go on looking for blocks.
     */
    public void doGenericBlockMine(class_310 client, CompanionEntity companion) {
        // Without a loaded world no stage can read block states, so the tick is skipped.
        if (client.field_1687 == null) return;

        // Run-away protection — abort mining when too far from the player
        if (doGenericMine_RunAwayCheck(client, companion)) return;

        // Inventory management warnings at 0, 5, 10 empty slots
        doGenericMine_InventoryWarnings(client, companion);

        // Batch completion is checked BEFORE target search to prevent stuck mining at target count
        if (doGenericMine_BatchCompletion(client, companion)) return;

        // Check if target exists or find new one
        if (doGenericMine_TargetCheck(client, companion)) return;

        // Find a new target when none is set
        if (doGenericMine_FindTarget(client, companion)) return;

        // Runs only after a target is known; it may turn a deep ore target into a tunnel instead
        // of walking toward it.
        if (doGenericMine_UndergroundRedirect(client, companion)) return;

        // Move toward and mine target
        doGenericMine_MineBlock(client, companion);
    }

    /**
     * Returns true after cancelling the task, so no later stage runs on a tick when the companion
     * was pulled back.
     */
    private boolean doGenericMine_RunAwayCheck(class_310 client, CompanionEntity companion) {
        long globalTick = ctx().getGlobalTick();
        // Limit wandering distance during mining tasks (resource gathering, not exploration)
        if (globalTick % RUNAWAY_CHECK_INTERVAL == 0 && client.field_1724 != null) {
            // Straight-line distance between the companion and the player position; for example, a
            // distance of 151 triggers the abort and one of 150 does not.
            double distFromPlayer = companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724));
            if (distFromPlayer > MAX_WANDER_DISTANCE) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_ABORT: Nova is " + (int)distFromPlayer + " blocks from player \u2014 aborting mining and returning");
                HudMessageManager.addHudMessage("I went too far! Coming back...",
                    HudMessageManager.MessageType.STATUS);
                // Task state, strip and branch mining, tunnel digging and the current path are all
                // cleared before the teleport, so nothing resumes once the companion is back with
                // the player.
                parent.clearTaskState();
                parent.getStripSystem().setStripMining(false);
                parent.getStripSystem().setBranchMining(false);
                parent.getTunnelSystem().setTunnelDigging(false);
                te().getMovementSystem().getNovaPathfinder().clearPath();
                // Both the context mode and the entity's own mode are set to FOLLOWING so the two
                // stay in agreement.
                ctx().safeTeleportToPlayer(client, companion);
                ctx().setMode(BehaviorMode.FOLLOWING);
                companion.setMode(BehaviorMode.FOLLOWING);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts its own calls through the parent's tick counter, so the interval is measured in
     * mining ticks, not global ticks.
     */
    private void doGenericMine_InventoryWarnings(class_310 client, CompanionEntity companion) {
        // ONE-TIME warning per threshold crossing
        CompanionInventory inventory = ctx().getInventory();
        parent.incrementGenericMiningTicks();
        // 600 ticks is 30 seconds at the normal 20 ticks per second.
        if (parent.getGenericMiningTicks() % 600 == 0) { // Every 30 seconds
            int emptySlots = inventory.getEmptySlotCount();
            // Three-tier system: full (0), low (<=5), getting full (<=10)
            int warnLevel = (emptySlots <= 0) ? 0 : (emptySlots <= 5) ? 5 : (emptySlots <= 10) ? 10 : -1;
            // Example: 3 empty slots map to level 5 and 8 map to level 10; a level equal to the
            // last one announced stays silent, so each tier is announced once until the level
            // changes, and more than 10 free slots maps to -1 and never warns.
            if (warnLevel >= 0 && warnLevel != parent.getLastWarnedSlotLevel()) {
                parent.setLastWarnedSlotLevel(warnLevel);
                if (client.field_1724 != null) {
                    if (emptySlots <= 0) {
                        HudMessageManager.addHudMessage("Inventory full! I can't carry more.",
                            HudMessageManager.MessageType.STATUS);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("INVENTORY: FULL \u2014 0 empty slots (generic mining)");
                    } else if (emptySlots <= 5) {
                        HudMessageManager.addHudMessage("Almost full! " + emptySlots + (emptySlots == 1 ? " slot" : " slots") + " left.",
                            HudMessageManager.MessageType.STATUS);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("INVENTORY: Low \u2014 " + emptySlots + " empty slots (generic mining)");
                    } else {
                        HudMessageManager.addHudMessage("Heads up, inventory getting full! " + emptySlots + (emptySlots == 1 ? " slot" : " slots") + " left.",
                            HudMessageManager.MessageType.STATUS);
                    }
                }
            }
        }
    }

    /**
     * Returns false while the batch is still short of its count, or when a vein extends it, so the
     * later stages keep running; returns true once the task has been handed on.
     */
    private boolean doGenericMine_BatchCompletion(class_310 client, CompanionEntity companion) {
        long globalTick = ctx().getGlobalTick();
        String targetBlockName = parent.getTargetBlockName();
        int targetBlockCount = parent.getTargetBlockCount();
        int targetBlocksMined = parent.getTargetBlocksMined();

        // A count of 0 or less never completes here.
        if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
            // Batch complete — but first check for adjacent ore vein (vein mining!)
            // If there are more ores touching what we just mined, auto-extend the target
            class_2338 miningTarget = parent.getMiningTarget();
            if (miningTarget != null && targetBlockName != null && client.field_1687 != null
                    && (targetBlockName.contains("ore") || targetBlockName.contains("coal") || targetBlockName.contains("diamond"))) {
                int adjacentOres = 0;
                // Looks at the six blocks that share a face with the last target.
                for (int[] d : new int[][]{{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
                    class_2338 adj = miningTarget.method_10069(d[0], d[1], d[2]);
                    String adjId = NovaWorldUtils.blockId(client.field_1687.method_8320(adj));
                    // The target name is stripped of "deepslate_" and "_ore" before matching, so
                    // for "deepslate_iron_ore" any neighbour whose id contains "iron" counts.
                    if (adjId.contains(targetBlockName.replace("deepslate_", "").replace("_ore", ""))) {
                        adjacentOres++;
                    }
                }
                // Example: 5 of 5 mined with 2 matching neighbours raises the count to 7 and
                // mining continues; since the count grows each time, a long vein is followed block
                // by block.
                if (adjacentOres > 0) {
                    // There's a vein to follow — extend the target!
                    parent.setTargetBlockCountRaw(targetBlockCount + adjacentOres);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("VEIN_MINE: Found " + adjacentOres + " adjacent " + targetBlockName + " \u2014 extending target to " + parent.getTargetBlockCount() + " (mined " + targetBlocksMined + " so far)");
                    return false; // Keep mining!
                }
            }
            // Log mining completion to world memory
            WorldMemory.getInstance().logBlocksMined(targetBlockName, parent.getTargetBlocksMined(),
                (int)companion.method_23317(), (int)companion.method_23318(), (int)companion.method_23321());
            // If the suppression flag is set (pickup operation),
            // skip the "Done! Want more?" prompt.
            if (parent.isSuppressMineBatchPrompt()) {
                // The flag is used once and then cleared, so only the batch that set it skips the
                // prompt.
                parent.setSuppressMineBatchPrompt(false);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_BATCH: Suppressed 'want more?' prompt (pickup operation)");
                // Return to following — don't prompt
                ctx().setMode(BehaviorMode.FOLLOWING); companion.setMode(BehaviorMode.FOLLOWING);
                ctx().setHeldItem(class_1799.field_8037);
                parent.clearTaskState();
                return true;
            }
            // If build is GATHERING, resume building instead of prompting
            if (te().getBuildingSystem().isGatheringForBuild()) {
                // A build that is gathering materials takes priority over the prompt and over any
                // pending craft.
                te().resumeBuildFromGather();
                ctx().setHeldItem(class_1799.field_8037);
                parent.clearTaskState();
                return true;
            }
            // If pendingCraftAfterMine is set (e.g., "craft stone_pickaxe"
            // auto-triggered mining of stone first), skip the "Done! Want more?" prompt and craft now.
            // If the ore being mined needs smelting (iron_ore → raw_iron), smelt first.
            if (parent.getPendingCraftAfterMine() != null) {
                // The pending craft is read and cleared before clearTaskState, and the target name
                // is saved for the same reason, because that call clears task state.
                String savedItem = parent.getPendingCraftAfterMine();
                parent.setPendingCraftAfterMine(null);
                String oreJustMined = targetBlockName; // Save before clearTaskState
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_BATCH: Mining complete \u2014 resuming craft for '" + savedItem + "' (ore=" + oreJustMined + ")");
                ctx().setMode(BehaviorMode.FOLLOWING); companion.setMode(BehaviorMode.FOLLOWING);
                ctx().setHeldItem(class_1799.field_8037);
                parent.clearTaskState();
                class_310 mc = mc();
                // Check if we need to smelt first: iron_ore/gold_ore/copper_ore → smelt → craft
                if (oreJustMined != null && (oreJustMined.contains("iron_ore") || oreJustMined.contains("gold_ore") || oreJustMined.contains("copper_ore"))) {
                    // Chooses the raw item from the ore name; for example "deepslate_gold_ore"
                    // gives "raw_gold".
                    String rawItem = oreJustMined.contains("iron") ? "raw_iron" : oreJustMined.contains("gold") ? "raw_gold" : "raw_copper";
                    int smeltCount = ctx().getInventory().countByKeyword(rawItem);
                    if (smeltCount > 0) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE\u2192SMELT\u2192CRAFT: Smelting " + smeltCount + "x " + rawItem + " before crafting " + savedItem);
                        // Route through CompanionManager
                        if (PriviZaClient.companionManager != null) {
                            PriviZaClient.companionManager.handleTextCommand("smelt " + smeltCount + " " + rawItem, mc);
                        }
                        // Set pending craft so it runs after smelt completes
                        te().getSmeltingSystem().setPendingCraftAfterSmelt(savedItem);
                        // The craft is queued on the smelting system and runs after smelting; with
                        // no raw items in the inventory it falls through and crafts directly.
                        return true;
                    }
                }
                // Not a smelt item — craft directly
                // Route through CompanionManager
                if (PriviZaClient.companionManager != null) {
                    // Commands go through the companion manager as text, the same path a typed
                    // player command takes.
                    PriviZaClient.companionManager.handleTextCommand("craft " + savedItem, mc);
                }
                return true;
            }
            // Ask player if they want more instead of auto-repeating forever
            parent.setWaitingForMoreConfirm(true);
            // The prompt tick and block name are saved so the answer handled by
            // continueMiningBatch knows what to continue.
            parent.setWaitingForMoreTick(globalTick);
            parent.setWaitingForMoreBlock(targetBlockName);
            ctx().setMode(BehaviorMode.FOLLOWING); companion.setMode(BehaviorMode.FOLLOWING);
            ctx().setHeldItem(class_1799.field_8037);
            String displayName = targetBlockName != null ? targetBlockName.replace("_", " ") : "blocks";
            companion.setStatusText("Mined " + targetBlocksMined + "! More?");
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("Done! Mined " + targetBlocksMined + "x " + displayName + ". Want me to keep mining? (say yes/more/stop)",
                    HudMessageManager.MessageType.SPOKEN);
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_BATCH: Completed " + targetBlocksMined + "x " + targetBlockName + " \u2014 asking for more");
            // Track successful task completion for telemetry
            TelemetryManager.recordTaskResult("mine", "completed",
                targetBlocksMined + " " + (targetBlockName != null ? targetBlockName : "blocks"));
            // Track mine task for onboarding
            OnboardingFlow.onMineComplete();
            // Clear mining state for next batch
            parent.clearTaskState();
            // Task state is cleared only after the prompt, the world-memory log, telemetry and
            // onboarding have read the target name and count.
            return true;
        }
        return false;
    }

    /**
     * Returns true on a tick when the current target has just been mined, so a new target is
     * chosen on a later tick, after the cooldown.
     */
    private boolean doGenericMine_TargetCheck(class_310 client, CompanionEntity companion) {
        long globalTick = ctx().getGlobalTick();
        class_2338 miningTarget = parent.getMiningTarget();

        if (miningTarget != null) {
            // Assumes the world is loaded, which doGenericBlockMine checked earlier in this tick.
            boolean posIsAir = client.field_1687.method_8320(miningTarget).method_26215();
            // Just finished breaking — break state cleared and progress reset
            boolean justFinished = !parent.isBreakStarted() && parent.getLastMinedPos() == null
                && parent.getBreakProgress() == 0f && miningTarget.equals(parent.getLastGenericMinedPos());
            // A block that is already air, or one that parent has just finished breaking (no break
            // running, no last-mined position, zero progress, same position), both count as done.
            if (posIsAir || justFinished) {
                parent.resetMiningTarget();
                // A short cooldown is set after each block before the next search.
                ctx().setCooldown(6);
                // Check if batch is now complete
                int targetBlockCount = parent.getTargetBlockCount();
                int targetBlocksMined = parent.getTargetBlocksMined();
                // Completion is checked here too because this stage runs right after a block is
                // mined; this path does not do the vein-extension, pickup-suppression or
                // pending-craft handling of doGenericMine_BatchCompletion.
                if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
                    // If build is GATHERING, resume building instead of prompting
                    if (te().getBuildingSystem().isGatheringForBuild()) {
                        te().resumeBuildFromGather();
                        ctx().setHeldItem(class_1799.field_8037);
                        parent.clearTaskState();
                        return true;
                    }
                    String targetBlockName = parent.getTargetBlockName();
                    // Track successful task completion for telemetry
                    TelemetryManager.recordTaskResult("mine", "completed",
                        targetBlocksMined + " " + (targetBlockName != null ? targetBlockName : "blocks"));
                    // Ask player if they want more
                    parent.setWaitingForMoreConfirm(true);
                    parent.setWaitingForMoreTick(globalTick);
                    parent.setWaitingForMoreBlock(targetBlockName);
                    String displayName = targetBlockName != null ? targetBlockName.replace("_", " ") : "blocks";
                    ctx().setMode(BehaviorMode.FOLLOWING); companion.setMode(BehaviorMode.FOLLOWING);
                    ctx().setHeldItem(class_1799.field_8037);
                    companion.setStatusText("Mined " + targetBlocksMined + "! More?");
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage("Done! Mined " + targetBlocksMined + "x " + displayName + ". Want more? (yes/more/stop)",
                            HudMessageManager.MessageType.SPOKEN);
                    }
                    parent.clearTaskState();
                    return true;
                }
                // Not yet complete: this tick ends and a new target is found on a later tick.
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when no target is set; returns true when it started a tunnel or handed over to the
     * no-target handling, and false when a usable target is now set.
     */
    private boolean doGenericMine_FindTarget(class_310 client, CompanionEntity companion) {
        class_2338 miningTarget = parent.getMiningTarget();

        if (miningTarget == null) {
            String targetBlockName = parent.getTargetBlockName();

            // For ores, try the deep-ore search first
            boolean isOre = targetBlockName != null && (
                targetBlockName.contains("ore") || targetBlockName.contains("coal") ||
                targetBlockName.contains("diamond"));
            if (isOre) {
                // The deep-ore search result 1 means a tunnel toward deep ore has begun; any other
                // value falls through to the normal search.
                int deepResult = parent.findTarget_DeepOreSurface(client, companion);
                if (deepResult == 1) return true; // Tunneling to deep ore
            }

            // Searches from the companion's feet by the target name.
            miningTarget = te().findBlockByNamePublic(client.field_1687, companion.method_24515(), targetBlockName);
            parent.setMiningTarget(miningTarget);
            // Reset break progress when switching targets
            parent.resetBreakProgressOnly();
            // Logs the chosen position, the companion's Y and the progress of the batch.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: findBlockByName('" + targetBlockName + "') -> " + (miningTarget != null ? miningTarget.method_10263() + "," + miningTarget.method_10264() + "," + miningTarget.method_10260() : "null") + " | Nova at Y=" + companion.method_24515().method_10264() + " | mined=" + parent.getTargetBlocksMined() + "/" + parent.getTargetBlockCount());
            // Skip targets near recent hole-in-floor escapes
            if (miningTarget != null && parent.isNearRecentHole(miningTarget, ctx().getGlobalTick())) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Skipping target " + miningTarget.method_23854() + " \u2014 too close to recent hole escape");
                // Skipped positions go into the failed set so later searches can pass over them.
                te().getFailedMineTargets().add(miningTarget.method_10063());
                miningTarget = null;
                parent.setMiningTarget(null);
            }
            // Skip targets with no exposed face — sealed blocks get stuck
            if (miningTarget != null && client.field_1687 != null && !parent.hasExposedFace(client.field_1687, miningTarget)) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Skipping target " + miningTarget.method_23854() + " \u2014 no exposed face, unreachable");
                te().getFailedMineTargets().add(miningTarget.method_10063());
                miningTarget = null;
                parent.setMiningTarget(null);
            }

            // If target is too deep, start a tunnel to reach it
            if (miningTarget != null && isOre && miningTarget.method_10264() < companion.method_24515().method_10264() - 3) {
                // Example: with the companion at Y 64, an ore at Y 60 is reached on foot, while
                // one at Y 59 is more than 3 below and is reached by tunnel.
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Target is deep underground (Y=" + miningTarget.method_10264() + ") \u2014 starting tunnel");
                // The target is cleared once the tunnel is set up, so the tunnel system drives
                // movement instead of the walking step.
                parent.startTunnel(0, miningTarget, companion);
                if (parent.getTunnelSystem().getTunnelEntrance() == null) parent.getTunnelSystem().setTunnelEntrance(companion.method_24515());
                parent.setMiningTarget(null);
                companion.setStatusText("Ore underground! Tunneling...");
                return true;
            }

            if (miningTarget == null) {
                // Only reached when no usable target remains after the search and both skip
                // checks.
                return findTarget_HandleNoTarget(client, companion, isOre);
            }
        }
        return false;
    }

    /**
     * Handle the case where no mining target is found.
     * Tries: remembered ore locations, Y-level digging, deep scan, then gives up.
     *
     * @param client     the Minecraft client
     * @param companion  the Nova entity
     * @param isOre      whether the target is an ore (enables deep digging)
     * @return true if handled (tunnel started or mining stopped)
     */
    private boolean findTarget_HandleNoTarget(class_310 client, CompanionEntity companion, boolean isOre) {
        // The steps run in a fixed order: a name check, a limit on tries, remembered ore, digging
        // toward a best Y, a deep scan, then giving up; each step that acts returns true.
        String targetBlockName = parent.getTargetBlockName();
        int targetBlocksMined = parent.getTargetBlocksMined();
        int previousBatchesMined = parent.getPreviousBatchesMined();
        int miningTunnelAttempts = parent.getMiningTunnelAttempts();
        int targetBlockCount = parent.getTargetBlockCount();

        // Check if target is a valid block in the registry
        if (!isOre && targetBlocksMined == 0 && previousBatchesMined == 0 && miningTunnelAttempts == 0) {
            // Runs only for a non-ore target on the very first failed search of a fresh task
            // (nothing mined, no earlier batches, no tunnel attempts).
            boolean blockExistsInRegistry = false;
            // This parse gives null for a badly formed id, which is treated the same as an unknown
            // block.
            class_2960 blockId = class_2960.method_12829("minecraft:" + targetBlockName);
            if (blockId != null && class_7923.field_41175.method_10250(blockId)) {
                // Check it's not just AIR (the default for unknown IDs)
                class_2248 block = class_7923.field_41175.method_63535(blockId);
                if (block != class_2246.field_10124) blockExistsInRegistry = true;
            }
            if (!blockExistsInRegistry) {
                String blockLabel = targetBlockName != null ? targetBlockName.replace("_", " ") : "that block";
                if (client.field_1724 != null) {
                    HudMessageManager.addHudMessage("I don't know what \"" + blockLabel + "\" is \u2014 try saying a block name!",
                        HudMessageManager.MessageType.SPOKEN);
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: #100 fix \u2014 '" + targetBlockName + "' not in block registry, aborting");
                parent.clearTaskState();
                ctx().setMode(BehaviorMode.FOLLOWING);
                return true;
            }
        }

        // Give up gracefully after N failed search attempts
        if (isOre && targetBlocksMined == 0) {
            // Counted only for ores while nothing has been mined yet; with MAX_TUNNEL_ATTEMPTS of
            // 3 the fourth failed search gives up.
            parent.setMiningTunnelAttempts(miningTunnelAttempts + 1);
            miningTunnelAttempts = parent.getMiningTunnelAttempts();
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: No target found (attempt " + miningTunnelAttempts + "/" + MAX_TUNNEL_ATTEMPTS + ")");
            // The message shown depends on whether earlier batches mined anything.
            if (miningTunnelAttempts > MAX_TUNNEL_ATTEMPTS) {
                String blockLabel = targetBlockName != null ? targetBlockName.replace("_", " ") : "ore";
                int totalMined = targetBlocksMined + previousBatchesMined;
                if (client.field_1724 != null) {
                    if (totalMined > 0) {
                        HudMessageManager.addHudMessage("Can't find any more " + blockLabel + " nearby! (mined " + totalMined + " total)",
                            HudMessageManager.MessageType.SPOKEN);
                    } else {
                        HudMessageManager.addHudMessage("I couldn't find any " + blockLabel + " around here \u2014 try a different area!",
                            HudMessageManager.MessageType.SPOKEN);
                    }
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: #35 \u2014 gave up after " + miningTunnelAttempts + " attempts, returning to FOLLOWING");
                parent.clearTaskState();
                ctx().setMode(BehaviorMode.FOLLOWING);
                ctx().setTaskCompletedNaturally(true);
                return true;
            }
        }

        // Check WorldMemory for remembered ore locations before random tunneling
        if (isOre) {
            // A remembered location is used only if it is not in the failed set and the block
            // there is not air.
            WorldMemory mem = WorldMemory.getInstance();
            class_2338 remembered = mem.findRemembered(targetBlockName, companion.method_24515());
            if (remembered != null && !te().getFailedMineTargets().contains(remembered.method_10063())) {
                // Try tunneling toward the remembered ore location
                if (!client.field_1687.method_8320(remembered).method_26215()) {
                    // Tunnel mode 0 with the remembered position as its target; mode 0 is also
                    // what the dig-down branch below uses.
                    parent.initTunnelState(0);
                    parent.getTunnelSystem().setTunnelTarget(remembered);
                    double dx = remembered.method_10263() - companion.method_23317();
                    double dz = remembered.method_10260() - companion.method_23321();
                    // Picks the direction by the larger of the X and Z distances and its sign; for
                    // example dx 10 and dz -3 uses the X direction that matches positive dx.
                    if (Math.abs(dx) > Math.abs(dz)) parent.getTunnelSystem().setTunnelDir(dx > 0 ? class_2350.field_11034 : class_2350.field_11039);
                    else parent.getTunnelSystem().setTunnelDir(dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
                    // When the remembered ore is within 2 blocks on both axes the axis choice
                    // means little, so the companion's facing is used instead.
                    if (Math.abs(dx) < 2 && Math.abs(dz) < 2) parent.getTunnelSystem().setTunnelDir(TaskExecutor.dirFromYaw(companion.method_36454()));
                    companion.setStatusText("Tunneling to " + targetBlockName + "...");
                    return true;
                }
            }
        }
        // For ores, dig DOWN to bestY first, then strip-mine horizontally at that depth.
        boolean needsMore = targetBlockCount > 0 && targetBlocksMined < targetBlockCount;
        // Digging is used for ores with nothing mined yet, or while the batch is still short of
        // its count.
        if (isOre && (targetBlocksMined == 0 || needsMore)) {
            // Best Y depends on the ore name and comes from parent.
            int bestY = parent.getBestYForOre(targetBlockName);
            // If Nova is above bestY, dig DOWN to that Y level
            if (companion.method_24515().method_10264() > bestY + 5) {
                // Example: with best Y at 10, a companion at Y 16 digs down to Y 10 at its own X
                // and Z, while one at Y 15 strip-mines at its current depth.
                parent.initTunnelState(0); // Dig downward
                parent.getTunnelSystem().setTunnelTarget(new class_2338(
                    companion.method_24515().method_10263(),
                    bestY,
                    companion.method_24515().method_10260()));
                parent.getTunnelSystem().setTunnelDir(TaskExecutor.dirFromYaw(companion.method_36454()));
                if (parent.getTunnelSystem().getTunnelEntrance() == null) parent.getTunnelSystem().setTunnelEntrance(companion.method_24515());
                if (needsMore) {
                    companion.setStatusText("Need " + (targetBlockCount - targetBlocksMined) + " more \u2014 digging to Y " + bestY + "...");
                } else {
                    companion.setStatusText("No ore visible \u2014 digging to Y " + bestY + "...");
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TUNNEL_START: No ore found \u2014 digging down to bestY=" + bestY + " from Y=" + companion.method_24515().method_10264());
                return true;
            }
            // Already at or near bestY — start horizontal strip-mine to find ore at this depth
            parent.initTunnelState(1); // Strip-mine horizontally
            // Mode 1 strip-mines toward a point 16 blocks along X at the current height, heading
            // in the companion's facing direction.
            parent.getTunnelSystem().setTunnelTarget(new class_2338(
                companion.method_24515().method_10263() + 16, companion.method_24515().method_10264(),
                companion.method_24515().method_10260()));
            parent.getTunnelSystem().setTunnelDir(TaskExecutor.dirFromYaw(companion.method_36454()));
            if (parent.getTunnelSystem().getTunnelEntrance() == null) parent.getTunnelSystem().setTunnelEntrance(companion.method_24515());
            companion.setStatusText("At Y " + companion.method_24515().method_10264() + " \u2014 strip-mining for " + targetBlockName.replace("_", " ") + "...");
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TUNNEL_START: Already at bestY=" + bestY + " (Nova Y=" + companion.method_24515().method_10264() + ") \u2014 starting horizontal strip-mine");
            return true;
        }
        // Last resort: try a wider scan before giving up
        if (isOre) {
            // Reached for ores only when neither branch above applied, such as when the batch
            // count is already met; it scans wider, then looks up to 200 blocks away.
            parent.getOreScanner().scanOresDeep(client.field_1687, companion.method_24515());
            // The filter drops "_ore" and "deepslate_" so both stone and deepslate variants of the
            // ore match.
            String oreFilter = targetBlockName.replace("_ore", "").replace("deepslate_", "");
            class_2338 deepOre = parent.getOreScanner().findNearestScannedOre(companion.method_24515(), 200, oreFilter);
            if (deepOre != null) {
                parent.startTunnel(1, deepOre, companion);
                if (parent.getTunnelSystem().getTunnelEntrance() == null) parent.getTunnelSystem().setTunnelEntrance(companion.method_24515());
                companion.setStatusText("Deep scan found ore! Tunneling...");
                return true;
            }
        }
        // No more targets - batch complete or give up
        int totalMined = targetBlocksMined + previousBatchesMined;
        // Reached by non-ore targets with no match and by ores when the deep scan finds nothing;
        // the summary includes earlier batches.
        String blockDisplay = targetBlockName != null ? targetBlockName.replace("_", " ") : "blocks";
        if (totalMined > 0) {
            companion.setStatusText("Done! Mined " + totalMined + " " + blockDisplay + "!");
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("Can't find any more " + blockDisplay + " nearby. (mined " + totalMined + " total)",
                    HudMessageManager.MessageType.SPOKEN);
            }
        } else {
            companion.setStatusText("No " + blockDisplay + " nearby!");
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("I couldn't find any " + blockDisplay + " around here \u2014 try a different area!",
                    HudMessageManager.MessageType.SPOKEN);
            }
        }
        // The task ends here, so the next tick no longer runs in MINING mode.
        parent.clearTaskState();
        ctx().setMode(BehaviorMode.FOLLOWING);
        ctx().setTaskCompletedNaturally(true);
        return true;
    }

    /**
     * Redirects to a tunnel only when the target is more than 3 blocks below the companion and the
     * name is both an ore name and one of the listed deep ores.
     */
    private boolean doGenericMine_UndergroundRedirect(class_310 client, CompanionEntity companion) {
        class_2338 miningTarget = parent.getMiningTarget();
        String targetBlockName = parent.getTargetBlockName();

        // If target is underground and we're at surface level, redirect to tunnel
        if (miningTarget != null && targetBlockName != null && miningTarget.method_10264() < companion.method_24515().method_10264() - 3) {
            // Example: "gold_ore" meets both tests and tunnels, while "gold_block" fails the ore
            // test, and "coal_ore" is not a deep ore, so both are walked to.
            boolean isDeepOnlyOre = targetBlockName.contains("diamond") || targetBlockName.contains("emerald") ||
                                     targetBlockName.contains("redstone") || targetBlockName.contains("lapis") ||
                                     targetBlockName.contains("gold") || targetBlockName.contains("ancient_debris");
            boolean isOreTarget = targetBlockName.contains("ore") || targetBlockName.contains("coal") ||
                                   targetBlockName.contains("diamond");
            if (isOreTarget && isDeepOnlyOre) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: miningTarget at Y=" + miningTarget.method_10264() + " is underground (Nova Y=" + companion.method_24515().method_10264() + ") \u2014 redirecting to tunnel");
                parent.startTunnel(0, miningTarget, companion);
                if (parent.getTunnelSystem().getTunnelEntrance() == null) parent.getTunnelSystem().setTunnelEntrance(companion.method_24515());
                parent.setMiningTarget(null);
                companion.setStatusText("Ore underground! Tunneling...");
                return true;
            }
        }

        return false;
    }

    /**
     * Walks toward the target until within 4 blocks, handling stalls, then breaks it through
     * parent; a target that is already air is simply cleared.
     */
    private void doGenericMine_MineBlock(class_310 client, CompanionEntity companion) {
        class_2338 miningTarget = parent.getMiningTarget();
        if (miningTarget != null && client.field_1687 != null) {
            long globalTick = ctx().getGlobalTick();
            String targetBlockName = parent.getTargetBlockName();
            // Checked again because the block may have been removed since the target was chosen.
            if (!client.field_1687.method_8320(miningTarget).method_26215()) {
                // Show block-breaking progress on the target
                client.field_1687.method_8517(9999, miningTarget, 1);
                // Select best tool BEFORE mining so blocks drop properly
                class_2680 targetState = client.field_1687.method_8320(miningTarget);
                // The tool is picked from the target's current state on every tick, before any
                // movement or breaking.
                ctx().setHeldItem(parent.selectBestToolFor(client, targetState));
                // Only move toward target if not currently breaking this block
                boolean activelyMining = parent.isBreakStarted() && miningTarget.equals(parent.getLastMinedPos());
                // Movement and the distance checks are skipped while parent is already breaking
                // this same block, so walking cannot interrupt a break in progress.
                if (!activelyMining) {
                    double dist = companion.getPos().method_1022(class_243.method_24953(miningTarget));

                    // Periodic re-scan — check for closer targets every ~4 seconds
                    // Prevents wasted travel when a closer block is found mid-mine
                    if (dist > 10.0 && globalTick % 80 == 0) {
                        // Every 80 ticks, and only when the target is more than 10 blocks away, a
                        // fresh search can swap in a closer target that passes the same hole and
                        // exposed-face checks.
                        class_2338 closer = te().findBlockByNamePublic(client.field_1687, companion.method_24515(), targetBlockName);
                        if (closer != null && !closer.equals(miningTarget) && !parent.isNearRecentHole(closer, globalTick)
                                && parent.hasExposedFace(client.field_1687, closer)) {
                            double closerDist = companion.getPos().method_1022(class_243.method_24953(closer));
                            // Example: a current target 14 away is replaced by a new one 9 away,
                            // but not by one 15 away.
                            if (closerDist < dist) { // Only switch if closer
                                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Re-scan found closer target at " + closer.method_23854() + " (dist=" + (int)closerDist + " vs old " + (int)dist + ")");
                                miningTarget = closer;
                                parent.setMiningTarget(closer);
                                dist = closerDist;
                                // Reset break progress only when switching to closer target
                                parent.resetBreakProgressOnly();
                            }
                        }
                    }

                    // 4 blocks is the reach used here; only beyond it does the companion walk.
                    if (dist > 4.0) {
                        // Swing hand while approaching flower/plant targets
                        boolean isFlowerTarget = targetBlockName != null && (targetBlockName.contains("flower")
                            || targetBlockName.equals("any_flower") || MiningSystem.ALL_FLOWER_NAMES.contains(targetBlockName) || targetBlockName.contains("mushroom")
                            || targetBlockName.contains("fern") || targetBlockName.contains("bush")
                            || targetBlockName.contains("tulip") || targetBlockName.contains("daisy")
                            || targetBlockName.contains("orchid") || targetBlockName.contains("poppy")
                            || targetBlockName.contains("dandelion"));
                        // While walking to plant targets the hand is swung once every 8 ticks.
                        if (isFlowerTarget && globalTick % 8 == 0) {
                            companion.triggerHandSwing();
                        }
                        // Speed steps down as the target nears: 20 blocks gives 0.38, 10 gives
                        // 0.30, and 6 gives 0.22.
                        float walkSpeed = dist > 15 ? 0.38f : dist > 8 ? 0.30f : 0.22f;
                        class_243 oldPos = companion.getPos();
                        ctx().moveTo(companion, class_243.method_24953(miningTarget), walkSpeed, client.field_1687);
                        // Not moving while crossing water is expected, so skip stuck handling then
                        boolean acrossWater = mineBlock_CheckWaterCrossing(client, companion, miningTarget);
                        // A tick counts as stuck when Nova moved less than 0.05 while still more
                        // than 4.5 away and no navigation path drives her (moveTo only starts it; she
                        // walks in her own tick). Between 4.0 and 4.5 away, a stall is never counted.
                        if (companion.getPos().method_1022(oldPos) < 0.05 && dist > 4.5 && !acrossWater && !companion.method_6150()) {
                            // Track consecutive stuck ticks for escalating recovery
                            parent.incrementPathClearCount();
                            // The stuck count rises once per stalled tick, so the seventh stall in
                            // a row hands over to the stuck handler; earlier stalls try to clear
                            // the path.
                            if (parent.getPathClearCount() > 6 && mineBlock_HandleStuck(client, companion, miningTarget)) {
                                return;
                            }
                            // When nothing blocks the way ahead this returns false, and the tick
                            // goes on to show progress.
                            if (mineBlock_ClearPath(client, companion, miningTarget)) {
                                return;
                            }
                        } else { parent.setPathClearCount(0); parent.setLastPathClearPos(null); parent.setLastPathClearRepeat(0); }
                        // Progress is shown only when there is a positive target count, for
                        // example " (3/8)".
                        String progress = parent.getTargetBlockCount() > 0 ? " (" + parent.getTargetBlocksMined() + "/" + parent.getTargetBlockCount() + ")" : "";
                        companion.setStatusText("Mining " + targetBlockName + progress);
                        return;
                    } else {
                        // Within reach the stuck count is reset, so a stall from the walk is not
                        // carried into the next approach.
                        parent.setPathClearCount(0);
                    }
                }
                // Recorded before breaking so doGenericMine_TargetCheck can tell that this block
                // was just finished.
                parent.setLastGenericMinedPos(miningTarget);
                parent.mineBlock(client, miningTarget, companion);
            } else {
                // Block is air — already mined, move to next
                parent.setMiningTarget(null);
                // Clearing the last-mined position as well keeps the target check from treating a
                // later target at the same spot as already done.
                parent.setLastGenericMinedPos(null);
            }
            return;
        }
    }

    /** True if Nova is in water or water lies within 4 blocks toward the target. */
    private boolean mineBlock_CheckWaterCrossing(class_310 client, CompanionEntity companion, class_2338 miningTarget) {
        // Returns true at once when the block at the feet or the one below is water; otherwise it
        // checks the line toward the target.
        class_2338 novaFeetNow = companion.method_24515();
        if (client.field_1687.method_8320(novaFeetNow).method_26204() != class_2246.field_10382
                && client.field_1687.method_8320(novaFeetNow.method_10074()).method_26204() != class_2246.field_10382) {
            // The direction is normalised in three dimensions, so when the target is far above or
            // below, the horizontal steps below cover less than 4 blocks.
            class_243 toTarget = class_243.method_24953(miningTarget).method_1020(companion.getPos()).method_1029();
            // Samples 1 to 4 steps at the companion's height, testing each point and the block
            // under it.
            for (int ws = 1; ws <= 4; ws++) {
                class_2338 wc = class_2338.method_49637(
                    companion.method_23317() + toTarget.field_1352 * ws,
                    companion.method_23318(),
                    companion.method_23321() + toTarget.field_1350 * ws);
                if (client.field_1687.method_8320(wc).method_26204() == class_2246.field_10382
                    || client.field_1687.method_8320(wc.method_10074()).method_26204() == class_2246.field_10382) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /** Stuck for a while: tunnel toward a deep target, otherwise give up on this target. */
    private boolean mineBlock_HandleStuck(class_310 client, CompanionEntity companion, class_2338 miningTarget) {
        // Only a target more than 3 blocks below the companion becomes a tunnel; any other target
        // is given up.
        if (miningTarget != null && miningTarget.method_10264() < companion.method_24515().method_10264() - 3) {
            parent.initTunnelState(0);
            String targetBlockName = parent.getTargetBlockName();
            class_2338 tunnelTgt = miningTarget;
            // Common blocks: dig straight down instead of toward the specific block
            boolean isCommonBlock = targetBlockName != null && (targetBlockName.equals("stone")
                || targetBlockName.equals("dirt") || targetBlockName.equals("grass_block")
                || targetBlockName.equals("gravel") || targetBlockName.equals("sand")
                || targetBlockName.equals("clay"));
            // For plain blocks the tunnel goes straight down at the companion's own X and Z, so
            // both distances are under 2 and the facing direction is used.
            if (isCommonBlock) {
                tunnelTgt = new class_2338(companion.method_24515().method_10263(), miningTarget.method_10264(),
                    companion.method_24515().method_10260());
            }
            parent.getTunnelSystem().setTunnelTarget(tunnelTgt);
            // Same direction choice as the remembered-ore tunnel: the larger axis, then its sign.
            double ddx = tunnelTgt.method_10263() - companion.method_23317();
            double ddz = tunnelTgt.method_10260() - companion.method_23321();
            if (Math.abs(ddx) > Math.abs(ddz)) parent.getTunnelSystem().setTunnelDir(ddx > 0 ? class_2350.field_11034 : class_2350.field_11039);
            else parent.getTunnelSystem().setTunnelDir(ddz > 0 ? class_2350.field_11035 : class_2350.field_11043);
            if (Math.abs(ddx) < 2 && Math.abs(ddz) < 2) parent.getTunnelSystem().setTunnelDir(TaskExecutor.dirFromYaw(companion.method_36454()));
            parent.setMiningTarget(null);
            parent.setPathClearCount(0);
            companion.setStatusText("Digging tunnel to ore...");
            return true;
        }
        // The target goes into the failed set so the next search does not choose it again.
        te().getFailedMineTargets().add(miningTarget.method_10063());
        parent.setMiningTarget(null);
        parent.setPathClearCount(0);
        companion.setStatusText("Can't reach, finding another...");
        return true;
    }

    /** Break the block blocking the way ahead; sidestep if the same block keeps blocking. */
    private boolean mineBlock_ClearPath(class_310 client, CompanionEntity companion, class_2338 miningTarget) {
        // Only the block directly ahead in the facing direction and the one above it are
        // considered.
        class_2338 feet = companion.method_24515();
        class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
        class_2338 ahead = feet.method_10093(facing);
        class_2338 aheadUp = ahead.method_10084();
        class_2680 aheadUpState = client.field_1687.method_8320(aheadUp);
        class_2680 aheadState = client.field_1687.method_8320(ahead);
        class_2338 blockToBreak = null;
        // The head-level block is broken first; walk-through blocks such as plants are left in
        // place.
        if (!aheadUpState.method_26215() && !NovaWorldUtils.isWalkthrough(aheadUpState.method_26204())) {
            blockToBreak = aheadUp;
        } else if (!aheadState.method_26215() && !NovaWorldUtils.isWalkthrough(aheadState.method_26204())) {
            blockToBreak = ahead;
        }
        if (blockToBreak != null) {
            class_2338 lastPos = parent.getLastPathClearPos();
            // The first time a block blocks the way, it is recorded with a repeat count of 1 and
            // broken; if the same position blocks again, the count reaches 2 and the companion
            // sidesteps instead.
            if (lastPos != null && lastPos.equals(blockToBreak)) {
                parent.setLastPathClearRepeat(parent.getLastPathClearRepeat() + 1);
                if (parent.getLastPathClearRepeat() >= 2) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Repeated path-clear at " + blockToBreak.method_23854() + " (" + parent.getLastPathClearRepeat() + "x) \u2014 sidestepping instead");
                    parent.setLastPathClearRepeat(0);
                    parent.setLastPathClearPos(null);
                    class_243 toTarget = class_243.method_24953(miningTarget).method_1020(companion.getPos()).method_1029();
                    // Perpendicular to the direction toward the target
                    double sideX = -toTarget.field_1350;
                    // (-z, x) is at a right angle to the direction toward the target in the
                    // horizontal plane.
                    double sideZ = toTarget.field_1352;
                    // Tries 2 blocks to one side, then 2 blocks to the other.
                    for (int sign : new int[]{1, -1}) {
                        class_2338 sidePos = class_2338.method_49637(companion.method_23317() + sideX * 2.0 * sign,
                            companion.method_23318(), companion.method_23321() + sideZ * 2.0 * sign);
                        // A side spot is used only if it is free to stand in and the block below
                        // it is not air.
                        if ((client.field_1687.method_8320(sidePos).method_26215()
                                || NovaWorldUtils.isWalkthrough(client.field_1687.method_8320(sidePos).method_26204()))
                                && !client.field_1687.method_8320(sidePos.method_10074()).method_26215()) {
                            double gy = NovaWorldUtils.findGroundY(client.field_1687, sidePos);
                            // A ground height of 0 or less is taken as "no ground" and that side
                            // is skipped.
                            if (gy > 0) {
                                // Puts the companion at the centre of the side block at the found
                                // ground height.
                                companion.method_5814(sidePos.method_10263() + 0.5, gy, sidePos.method_10260() + 0.5);
                                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOMINE: Sidestepped to " + sidePos.method_23854());
                                return true;
                            }
                        }
                    }
                    // Returns true even when neither side works, so this tick ends without
                    // breaking anything and the repeat tracking starts over.
                    return true;
                }
            } else {
                parent.setLastPathClearPos(blockToBreak);
                parent.setLastPathClearRepeat(1);
            }
            // The blocking block is broken through parent's normal breaking, which takes the place
            // of walking this tick.
            parent.mineBlock(client, blockToBreak, companion);
            return true;
        }
        // False tells the caller nothing was in the way, so it carries on to the status update.
        return false;
    }

    /**
     * Nothing is reset here because all task state is held by parent, not by this class.
     */
    @Override
    public void recoverFromError() {
        // No persistent state to reset
    }
}
