package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1799;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Places blueprint blocks a few per tick for BuildingSystem and keeps a queue of blocks deferred
 * during that pass. Apart from the queue and the proximity counter, all build state lives in
 * parent.
 */
public class BatchPlacementEngine implements Recoverable {

    private final BuildingSystem parent;

    private NovaContext ctx() {
        return parent.getContext();
    }

    public BatchPlacementEngine(BuildingSystem parent) {
        this.parent = parent;
    }

    // ── Batch Placement State ──

    // Retry queue for deferred blocks (player proximity + no-material).
    // Blocks that fail due to player clipping or temporary material unavailability
    // are queued here and retried after the main pass completes.
    // ArrayDeque: O(1) addLast/pollFirst.
    private final Deque<RetryEntry> retryQueue = new ArrayDeque<>();
    // Consecutive player-proximity retries at the main pass pointer.
    // Reset when the player is no longer too close or once the block is deferred.
    // If it reaches 60 (3 seconds at 20hz), the block is moved to retryQueue.
    private int playerProximityRetries = 0;

    /** Entry for a deferred block in the retry queue */
    private record RetryEntry(int[] relPos, String blockId, int retryCount) {}

    // ========================================================================
    // Batch Placement
    // ========================================================================
    //
    // Places multiple blocks per tick while consecutive blueprint targets
    // are contiguous (within 2 blocks of each other).
    //
    // How it works:
    //   1. Gets the next block from the blueprint
    //   2. Places it immediately
    //   3. Peeks at the next block
    //   4. If the next block is within 2 blocks of the current block,
    //      places it too — and continues peeking
    //   5. When a non-contiguous block is found or the batch limit is
    //      reached, stops until the next tick
    //
    // Safety mechanisms:
    //   - Contiguity check: only batches blocks within 2 of each other
    //   - Max batch limit: configurable via config JSON buildBatchMax
    //   - Player proximity and torch deferral still apply per block
    //     within the batch

    /** Run one tick of batch block placement during blueprint building. */
    public boolean tickBuildBatchPlacement(class_310 client, CompanionEntity companion, CompanionInventory inventory) {
        TaskExecutor.Blueprint bp = parent.getCurrentBlueprint();
        class_2338 origin = parent.getBlueprintOrigin();
        boolean creative = parent.isCreativeMode();
        parent.isBlueprintExactCopy();
        
        // Batch size limit comes from config
        int effectiveBatchMax = TaskExecutor.gcfg().buildBatchMax;

        // batchPlaced counts only blocks actually placed, never deferred or skipped ones, and is
        // what the batch limit is checked against.
        int batchPlaced = 0;
        // A local copy of the pointer; every advance is written back to parent so the stored index
        // always matches the loop.
        int bpIndex = parent.getBlueprintBlockIndex();

        // Place blocks until the batch limit or a non-contiguous block
        while (bpIndex < bp.blockCount && batchPlaced < effectiveBatchMax) {
            int[] relPos = bp.blocks.get(bpIndex);
            String blockId = bp.blockNames.get(bpIndex);

            class_2338 targetPos = origin.method_10069(relPos[0], relPos[1], relPos[2]);

            // Safety check: player proximity
            if (client.field_1724 != null) {
                class_2338 playerPos = client.field_1724.method_24515();
                int dx = Math.abs(targetPos.method_10263() - playerPos.method_10263());
                int dz = Math.abs(targetPos.method_10260() - playerPos.method_10260());
                int dy = targetPos.method_10264() - playerPos.method_10264();
                // Blocked when the target is in the 3x3 column around the player's block, from
                // feet level up to two above. Example: player at (10,64,10), target (11,66,9)
                // gives dx 1, dz 1, dy 2 and is blocked; a target at y 63 is not.
                if (dx <= 1 && dz <= 1 && dy >= 0 && dy <= 2) {
                    // Increment player-proximity retry counter.
                    // If block has been blocked for 3 seconds (60 ticks at 20hz),
                    // move it to the retry queue instead of blocking the pointer forever.
                    playerProximityRetries++;
                    // One increment per tick, because the under-limit branch breaks out of the
                    // batch. 60 ticks at 20 per second is the 3-second wait before the block is
                    // handed to the retry queue.
                    if (playerProximityRetries < 60) {
                        // Under limit — defer but keep pointer (player may move away)
                        if (NovaLogger.isDebugEnabled()) {
                            ctx().debugLog("BUILD_BP: Block at " + targetPos.method_23854()
                                    + " too close to player — retry next tick (" + playerProximityRetries + "/60)");
                        }
                        break; // exit batch loop, resume next tick
                    }
                    // Exceeded retry limit — queue for later and advance pointer
                    retryQueue.addLast(new RetryEntry(relPos, blockId, 0));
                    bpIndex++;
                    // The deferred entry leaves the main pass here and comes back only through
                    // tickRetryQueue.
                    parent.setBlueprintBlockIndex(bpIndex);
                    playerProximityRetries = 0;
                    if (NovaLogger.isDebugEnabled()) {
                        ctx().debugLog("BUILD_BP: Deferred block at " + targetPos.method_23854()
                                + " to retry queue (" + retryQueue.size() + " pending) — player too close for 3s");
                    }
                    // continue skips the contiguity check, so the next block is tried even if it
                    // is far from the deferred one.
                    continue; // continue loop to try next block
                } else {
                    playerProximityRetries = 0; // player moved away — reset counter
                }
            }

            // Snap body to build direction BEFORE placing any block
            if (companion != null) {
                double fdx = targetPos.method_10263() + 0.5 - companion.method_23317();
                double fdz = targetPos.method_10260() + 0.5 - companion.method_23321();
                // Yaw from the companion to the target block's centre: atan2(-dx, dz) gives 0 for
                // a target due +z and 90 for a target due -x.
                float faceYaw = (float) Math.toDegrees(Math.atan2(-fdx, fdz));
                companion.field_6283 = faceYaw;
                companion.method_36456(faceYaw);
            }

            // Advance pointer
            bpIndex++;
            // The pointer is stored before the block is placed, so every path below (torch
            // deferral, queueing, skip) has already moved past this entry. batchHandleSkip depends
            // on this when it rewinds by the consecutive-skip count.
            parent.setBlueprintBlockIndex(bpIndex);

            // Place this block
            if (creative) {
                parent.setBuildConsecutiveSkips(0);
                // Ids without a namespace get "minecraft:" so the setblock text and the registry
                // lookup both see a full id, e.g. "oak_planks" becomes "minecraft:oak_planks".
                String setblockId = blockId.startsWith("minecraft:") ? blockId : "minecraft:" + blockId;
                if (setblockId.contains("torch")) {
                    // Creative torches go to the torch pass lists and are not counted in
                    // batchPlaced, so a run of torches does not use up the batch limit.
                    parent.getSkippedTorchPositions().add(relPos);
                    parent.getSkippedTorchBlockIds().add(blockId);
                    if (companion != null) companion.triggerHandSwing();
                    // Torch deferred — don't count toward batch, continue to next
                    continue;
                }
                // Defer blocks at Nova's position to prevent self-burial.
                if (companion != null && !setblockId.contains("torch")
                        && !setblockId.contains("_door") && !setblockId.contains("carpet")
                        && !setblockId.contains("sign")) {
                    class_2338 novaFeet = companion.method_24515();
                    class_2338 novaHead = novaFeet.method_10084();
                    // Only the companion's feet block and the block above it are checked. Ids
                    // containing "_door", "carpet" or "sign" are placed even there.
                    if (targetPos.equals(novaFeet) || targetPos.equals(novaHead)) {
                        retryQueue.addLast(new RetryEntry(relPos, blockId, 0));
                        if (NovaLogger.isDebugEnabled()) {
                            ctx().debugLog("BUILD_BP: Deferred block at Nova's position " + targetPos.method_23854()
                                    + " to retry queue (" + retryQueue.size() + " pending)");
                        }
                        continue;
                    }
                }
                // Both door halves are written, at y and y+1, with fixed south facing and left
                // hinge. "trapdoor" also contains "_door", hence the exclusion.
                if (setblockId.contains("_door") && !setblockId.contains("trapdoor")) {
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + setblockId + "[half=lower,facing=south,hinge=left]");
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + (targetPos.method_10264() + 1) + " " + targetPos.method_10260() + " " + setblockId + "[half=upper,facing=south,hinge=left]");
                } else if (setblockId.contains("_bed")) {
                    // Beds always face south here: foot at the target, head at z+1. The second
                    // cell is not checked against the player or the companion.
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + setblockId + "[part=foot,facing=south]");
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + (targetPos.method_10260() + 1) + " " + setblockId + "[part=head,facing=south]");
                } else {
                    class_2248 creativeBlock = class_7923.field_41175.method_63535(class_2960.method_60654(setblockId));
                    class_2680 creativeState = creativeBlock.method_9564();
                    if (creativeBlock == class_2246.field_10034 || creativeBlock == class_2246.field_10181) {
                        creativeState = batchOrientContainer(client, creativeState, targetPos);
                    }
                    class_2338 pos = targetPos;
                    // creativeState is reassigned above, so it is copied into effectively final
                    // locals before the lambda captures it.
                    class_2680 state = creativeState;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) sw.method_8501(pos, state);
                    });
                    // The same state is also written to the client world directly when one exists,
                    // apart from the server write queued through serverExecute.
                    if (client.field_1687 != null) client.field_1687.method_8501(targetPos, creativeState);
                }
                if (companion != null) {
                    companion.triggerHandSwing();
                }
                TelemetryManager.recordBuildBlockPlaced();
                batchPlaced++;

                // Check contiguity with the next block
                if (bpIndex < bp.blockCount && batchPlaced < effectiveBatchMax) {
                    int[] nextRelPos = bp.blocks.get(bpIndex);
                    int bdx = nextRelPos[0] - relPos[0];
                    int bdy = nextRelPos[1] - relPos[1];
                    int bdz = nextRelPos[2] - relPos[2];
                    // A squared distance of at most 4 keeps batching: an offset of (2,0,0) gives 4
                    // and (1,1,1) gives 3, but (2,1,0) gives 5 and ends the tick. Deferred blocks
                    // reach continue before this check, so they never end a batch.
                    double blockDistSq = bdx * bdx + bdy * bdy + bdz * bdz;
                    if (blockDistSq > 4.0) break; // not contiguous, stop batching
                }
            } else {
                // Survival: use full logic (select + materials + torch defer + place)
                class_2248 blockToPlace = batchSelectBlock(blockId, targetPos);

                boolean doPlace = true;
                PlaceResult result = batchConsumeMaterials(client, companion, inventory, blockToPlace, blockId, targetPos);
                doPlace = result.doPlace();
                blockToPlace = result.block();

                // Remember whether materials were available, so a torch deferral
                // is not treated as a material skip.
                boolean materialOk = doPlace;
                if (doPlace) {
                    doPlace = batchValidateWallTorch(client, blockToPlace, targetPos, relPos, blockId);
                }
                // A torch deferral leaves materialOk true, so it is neither queued here nor
                // counted as a skip.
                if (!doPlace && !materialOk) {
                    // No materials — could be temporary (player may give, or chest fills later).
                    // Queue for retry so building can drain the pointer and continue.
                    boolean paused = batchHandleSkip(client, companion);
                    // On pause the pointer stays past this block and false is returned instead of
                    // the usual true.
                    if (paused) return false;
                    // Not paused — queue for retry after main pass
                    retryQueue.addLast(new RetryEntry(relPos, blockId, 0));
                    if (NovaLogger.isDebugEnabled()) {
                        ctx().debugLog("BUILD_BP: Deferred block " + blockId + " at " + targetPos.method_23854()
                                + " to retry queue (" + retryQueue.size()
                                + " pending) — no materials now, will retry after main pass");
                    }
                }
                if (doPlace) {
                    parent.setBuildConsecutiveSkips(0);
                    batchPlaceBlock(client, companion, blockToPlace, targetPos);
                    batchPlaced++;
                }
                // Keep batching only while the next block is contiguous
                if (bpIndex < bp.blockCount && batchPlaced < effectiveBatchMax) {
                    int[] nextRelPos = bp.blocks.get(bpIndex);
                    int bdx = nextRelPos[0] - relPos[0];
                    int bdy = nextRelPos[1] - relPos[1];
                    int bdz = nextRelPos[2] - relPos[2];
                    double blockDistSq = bdx * bdx + bdy * bdy + bdz * bdz;
                    if (blockDistSq > 4.0) break;
                } else {
                    // No next block, or the batch limit is reached; the loop condition would end
                    // the loop as well.
                    break;
                }
            }

        } // while batch loop

        // Record activity for the tick
        if (batchPlaced > 0) WorldMemory.getInstance().incrementActivity("building");

        // Log batch stats if > 1 block placed
        if (batchPlaced > 1 && NovaLogger.isDebugEnabled()) {
            ctx().debugLog("BUILD_BP: Batch placed " + batchPlaced + " adjacent blocks in one tick");
        }

        // Progress
        int pct2 = bpIndex * 100 / bp.blockCount;
        // pct2 is a truncated percentage from the pointer, which also counts deferred and skipped
        // blocks: 37 of 150 gives 3700/150 = 24%. Multiplying before dividing keeps small progress
        // from showing as 0.
        if (companion != null) {
            companion.setStatusText("Building " + bp.name + " " + pct2 + "%");
        }

        return true; // continue building
    }

    // ---- Batch placement helpers ----

    /** Select the block type for a given blueprint entry. */
    private class_2248 batchSelectBlock(String blockId, class_2338 targetPos) {
        boolean exact = parent.isBlueprintExactCopy();
        // In exact-copy mode the blueprint id is used unchanged.
        if (exact) {
            // Exact copy mode: use requested block as-is
        return class_7923.field_41175.method_63535(class_2960.method_60654(blockId));
        }
        // In non-exact mode, keep functional blocks as-is instead of converting them to generic fill
        if (parent.isFunctionalBlock(blockId)) {
            return class_7923.field_41175.method_63535(class_2960.method_60654(blockId));
        }
        // Outside exact-copy mode every non-functional block becomes field_10445, whatever the
        // blueprint asks for.
        return class_2246.field_10445;
    }

    /** Result of material consumption: block to place and whether to proceed. */
    record PlaceResult(boolean doPlace, class_2248 block) {}

    /** Consume materials for a block. Handles fallback chain.
     *  Returns the block to place and whether to place it. */
    private PlaceResult batchConsumeMaterials(class_310 client, CompanionEntity companion, CompanionInventory inventory, class_2248 blockToPlace, String blockId, class_2338 targetPos) {
        boolean doPlace = true;
        // The registry path without namespace, e.g. "oak_planks", is used as the inventory
        // keyword.
        String itemName = class_7923.field_41175.method_10221(blockToPlace).method_12832();
        // Auto-craft planks from logs when needed (e.g. cherry_planks from cherry_log)
        if (itemName.endsWith("_planks") && !(inventory.countByKeyword(itemName) > 0)) {
            // Example: missing "oak_planks" with one "oak_log" on hand turns that log into 4
            // planks, one of which is taken just below.
            String logName = itemName.replace("_planks", "_log");
            if (inventory.countByKeyword(logName) > 0) {
                inventory.removeByKeyword(logName, 1);
                inventory.insertOrDrop(new class_1799(blockToPlace.method_8389(), 4), ctx().getCachedCompanion());
                if (NovaLogger.isDebugEnabled()) {
                    ctx().debugLog("BUILD_BP: Auto-crafted 1x " + logName + " -> 4x " + itemName + " on the fly");
                }
            }
        }
        // Each branch covers one block: the exact item, any bed, a crafted bed, a torch for a wall
        // torch, then for non-functional blocks a substitute. Functional blocks stop before the
        // substitutes, so they are never swapped. At the blueprint origin's height dirt is tried
        // before cobblestone; elsewhere cobblestone comes first.
        if (inventory.countByKeyword(itemName) > 0) { inventory.removeByKeyword(itemName, 1); }
        else if (itemName.contains("_bed") && inventory.countByKeyword("bed") > 0) { inventory.removeByKeyword("bed", 1); }
        // Craft beds on-the-fly from wool + planks
        else if (itemName.contains("_bed") && !(inventory.countByKeyword("bed") > 0)) {
            // Reached only when no item matches "bed"; a failed craft leaves doPlace false and
            // keeps the original block.
            PlaceResult bedResult = batchTryCraftBed(client, inventory, targetPos);
            doPlace = bedResult.doPlace();
            if (doPlace) blockToPlace = bedResult.block();
        }
        else if ((blockId.contains("wall_torch") || blockId.contains("soul_wall_torch")) && inventory.countByKeyword("torch") > 0) { inventory.removeByKeyword("torch", 1); blockToPlace = class_2246.field_10336; }
        else if (parent.isFunctionalBlock(blockId)) {
            // Functional blocks have no substitute in this chain, so they are skipped here.
            TelemetryManager.recordBuildBlockSkipped();
            if (NovaLogger.isDebugEnabled()) {
                ctx().debugLog("BUILD_BP: Skipping functional block " + blockId + " at " + targetPos.method_23854() + " — no materials (no fallback for functional blocks)");
            }
            doPlace = false;
        }
        else if (parent.getBlueprintOrigin() != null && targetPos.method_10264() == parent.getBlueprintOrigin().method_10264() && blockToPlace != class_2246.field_10566 && inventory.countByKeyword("dirt") > 0) { blockToPlace = class_2246.field_10566; inventory.removeByKeyword("dirt", 1); }
        else if (blockToPlace != class_2246.field_10445 && inventory.countByKeyword("cobblestone") > 0) { blockToPlace = class_2246.field_10445; inventory.removeByKeyword("cobblestone", 1); }
        else if (blockToPlace != class_2246.field_10566 && inventory.countByKeyword("dirt") > 0) { blockToPlace = class_2246.field_10566; inventory.removeByKeyword("dirt", 1); }
        else {
            // End of the fallback chain: try to gather materials, then skip
            if (parent.gatherBuildMaterials(client, companion, blockId)) TelemetryManager.recordBuildMaterialGather();
            // A successful gather only updates telemetry; this block is still reported as not
            // placed.
            TelemetryManager.recordBuildBlockSkipped();
            if (NovaLogger.isDebugEnabled()) {
                ctx().debugLog("BUILD_BP: Skipping block " + blockId + " at " + targetPos.method_23854() + " — no materials in inventory and no compatible fallback");
            }
            doPlace = false;
        }
        return new PlaceResult(doPlace, blockToPlace);
    }

    /** Try to craft a bed from wool + planks. */
    private PlaceResult batchTryCraftBed(class_310 client, CompanionInventory inventory, class_2338 targetPos) {
        // Returned unchanged with doPlace false when nothing can be crafted.
        class_2248 blockToPlace = class_2246.field_10120;
        boolean craftedBed = false;
        for (String woolColor : new String[]{"white_wool", "red_wool", "orange_wool", "yellow_wool",
                "lime_wool", "green_wool", "cyan_wool", "light_blue_wool", "blue_wool", "purple_wool",
                "magenta_wool", "pink_wool", "light_gray_wool", "gray_wool", "brown_wool", "black_wool"}) {
            // Colors are tried in this fixed order and the first with 3 wool and 3 planks wins;
            // the bed takes that wool's color.
            if (inventory.countByKeyword(woolColor) >= 3 && inventory.countByKeyword("planks") >= 3) {
                String bedColor = woolColor.replace("_wool", "_bed");
                inventory.removeByKeyword(woolColor, 3);
                inventory.removeByKeyword("planks", 3);
                blockToPlace = class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:" + bedColor));
                if (NovaLogger.isDebugEnabled()) ctx().debugLog("BUILD_BP: Bug #12 — crafted " + bedColor + " from " + woolColor + " + planks");
                craftedBed = true;
                break;
            }
        }
        // Reached only when no single color had 3; the plain "wool" keyword count decides here,
        // and the result is always a white bed.
        if (!craftedBed && inventory.countByKeyword("wool") >= 3 && inventory.countByKeyword("planks") >= 3) {
            inventory.removeByKeyword("wool", 3);
            inventory.removeByKeyword("planks", 3);
            blockToPlace = class_7923.field_41175.method_63535(class_2960.method_60654("minecraft:white_bed"));
            ctx().debugLog("BUILD_BP: Bug #12 — crafted white_bed from generic wool + planks");
            craftedBed = true;
        }
        if (!craftedBed) {
            if (NovaLogger.isDebugEnabled()) ctx().debugLog("BUILD_BP: Bug #12 — skipping bed at " + targetPos.method_23854() + " — no bed, no wool+planks to craft");
            if (client.field_1724 != null) {
                int woolCount = inventory.countByKeyword("wool");
                int plankCount = inventory.countByKeyword("planks");
                HudMessageManager.addHudMessage("I need a bed but don't have one! Need 3 wool + 3 planks to craft (have " + woolCount + " wool, " + plankCount + " planks).", HudMessageManager.MessageType.STATUS);
            }
            TelemetryManager.recordBuildBlockSkipped();
            return new PlaceResult(false, blockToPlace);
        }
        return new PlaceResult(true, blockToPlace);
    }

    /** Defer torch-like blocks to the torch pass. Returns false if the block was deferred. */
    private boolean batchValidateWallTorch(class_310 client, class_2248 blockToPlace, class_2338 targetPos, int[] relPos, String blockId) {
        // These six blocks are never placed in the main pass; their relative position and original
        // blueprint id go to the torch pass lists.
        if (blockToPlace == class_2246.field_10336 || blockToPlace == class_2246.field_22092
                || blockToPlace == class_2246.field_10099 || blockToPlace == class_2246.field_22093
                || blockToPlace == class_2246.field_10301 || blockToPlace == class_2246.field_10523) {
            parent.getSkippedTorchPositions().add(relPos);
            parent.getSkippedTorchBlockIds().add(blockId);
            return false;
        }
        return true;
    }

    /** Handle consecutive/total skip tracking and auto-pause. Returns true if should pause. */
    private boolean batchHandleSkip(class_310 client, CompanionEntity companion) {
        TaskExecutor.Blueprint bp = parent.getCurrentBlueprint();
        int skips = parent.getBuildConsecutiveSkips() + 1;
        int totalSkips = parent.getBuildTotalSkips() + 1;
        parent.setBuildConsecutiveSkips(skips);
        // Integer division sets the 40% limit: 25 blocks gives 10, so the 11th skip aborts; a
        // blueprint under 3 blocks gives 0, so the first skip aborts.
        parent.setBuildTotalSkips(totalSkips);
        // Stop building if >40% of blueprint blocks have been skipped
        if (bp != null && totalSkips > bp.blockCount * 4 / 10) {
            if (NovaLogger.isDebugEnabled()) {
                ctx().debugLog("BUILD_BP: Stopped — total skips " + totalSkips + "/" + bp.blockCount + " exceeds 40% of blueprint, aborting");
            }
            if (client.field_1724 != null) HudMessageManager.addHudMessage("Too many blocks missing — can't finish this build without more materials!", HudMessageManager.MessageType.SPOKEN);
            // Unlike the consecutive-skip pause, this saves the pointer as it is, without
            // rewinding it.
            parent.setSavedBlueprintBlockIndex(parent.getBlueprintBlockIndex());
            parent.setBuildingBlueprint(false);
            ctx().setMode(BehaviorMode.FOLLOWING);
            if (companion != null) companion.setStatusText("Need materials!");
            TelemetryManager.recordTaskResult("build", "paused_40pct_skipped", "skipped " + totalSkips + "/" + bp.blockCount);
            if (PriviZaClient.companionManager != null) PriviZaClient.companionManager.deactivateWizardCreative();
            parent.setBuildConsecutiveSkips(0);
            parent.setBuildTotalSkips(0);
            // Both skip counters and the queue are reset so a later resume starts from zero.
            retryQueue.clear();
            return true;
        }
        // Checked after the 40% rule, so when both trip the saved index is not rewound. Example:
        // pointer 50 after 5 consecutive skips saves 45, the first skipped entry.
        if (skips >= parent.getMaxConsecutiveSkips()) {
            if (NovaLogger.isDebugEnabled()) {
                ctx().debugLog("BUILD_BP: Stopped — skipped " + skips + " consecutive blocks, no materials available");
            }
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("I've run out of building materials! I need more blocks to continue.", HudMessageManager.MessageType.SPOKEN);
            }
            // pointer was already advanced past the skipped blocks → revert it
            parent.setSavedBlueprintBlockIndex(parent.getBlueprintBlockIndex() - skips);
            parent.setBuildingBlueprint(false);
            ctx().setMode(BehaviorMode.FOLLOWING);
            if (companion != null) companion.setStatusText("Need materials!");
            TelemetryManager.recordTaskResult("build", "paused_no_materials", "skipped " + skips + " blocks at index " + parent.getBlueprintBlockIndex());
            if (PriviZaClient.companionManager != null) PriviZaClient.companionManager.deactivateWizardCreative();
            parent.setBuildConsecutiveSkips(0);
            // Also clear retry queue — building is pausing, no point retrying.
            retryQueue.clear();
            return true;
        }
        return false;
    }

    /** Place the block in survival mode. */
    private void batchPlaceBlock(class_310 client, CompanionEntity companion, class_2248 blockToPlace, class_2338 targetPos) {
        // Move Nova out of the target block first
        parent.ensureNovaSafeFromBlock(client, companion, targetPos);
        TelemetryManager.recordBuildBlockPlaced();
        class_2680 placeState = blockToPlace.method_9564();
        if (blockToPlace == class_2246.field_10034 || blockToPlace == class_2246.field_10181) { placeState = batchOrientContainer(client, placeState, targetPos); }
        if (blockToPlace == class_2246.field_10099 || blockToPlace == class_2246.field_22093 || blockToPlace == class_2246.field_10301) { placeState = batchOrientWallTorch(client, placeState, targetPos); }
        // If a regular torch is placed next to a wall, turn it into a wall torch
        // facing away from the wall. If no wall nearby, keep it as a floor torch.
        if ((blockToPlace == class_2246.field_10336 || blockToPlace == class_2246.field_22092) && client.field_1687 != null) {
            class_2350 wallDir = NovaWorldUtils.findAdjacentSolidWall(client.field_1687, targetPos, false);
            if (wallDir != null) {
                // A floor torch next to a solid wall becomes the matching wall torch, facing
                // opposite the wall direction.
                blockToPlace = (blockToPlace == class_2246.field_22092) ? class_2246.field_22093 : class_2246.field_10099;
                placeState = blockToPlace.method_9564();
                // Set only if the state has the property, so any other block keeps its default
                // state.
                if (placeState.method_28498(class_2741.field_12481)) {
                    placeState = placeState.method_11657(class_2741.field_12481, wallDir.method_10153());
                }
            }
        }
        // Door stacked on another door: use the upper half state
        if (blockToPlace instanceof class_2323) {
            // The upper half is chosen from the client world's block below; without a client world
            // the default state is kept.
            class_2338 below = targetPos.method_10074();
            if (client.field_1687 != null) {
                class_2680 belowState = client.field_1687.method_8320(below);
                if (belowState.method_26204() instanceof class_2323) {
                    placeState = placeState.method_11657(class_2741.field_12533, class_2756.field_12609);
                }
            }
        }
        // Beds and doors are placed via setblock commands; everything else via setBlockState
        boolean usedCommand = false;
        // Beds and doors go through setblock commands and are not counted by recordBlockPlaced;
        // only the direct path below is.
        if (blockToPlace instanceof class_2244) { batchPlaceBed(client, blockToPlace, targetPos); usedCommand = true; }
        if (blockToPlace instanceof class_2323) { batchPlaceDoor(client, blockToPlace, targetPos); usedCommand = true; }
        if (!usedCommand) {
            // placeState is reassigned above, so it is copied into effectively final locals for
            // the lambda.
            class_2338 pos = targetPos;
            class_2680 state = placeState;
            TaskExecutor.serverExecute(client, () -> {
                class_3218 sw = TaskExecutor.getServerWorld(client);
                if (sw != null) sw.method_8501(pos, state);
            });
            if (client.field_1687 != null) client.field_1687.method_8501(targetPos, placeState);
            TelemetryManager.recordBlockPlaced();
        }
        if (companion != null) {
            companion.triggerHandSwing();
        }
    }

    /** Orient chest/container for batch placement. */
    private class_2680 batchOrientContainer(class_310 client, class_2680 placeState, class_2338 targetPos) {
        // Containers keep their default state without a client world or an adjacent wall;
        // otherwise they face away from the wall.
        if (client.field_1687 == null) return placeState;
        class_2350 wallDir = NovaWorldUtils.findAdjacentSolidWall(client.field_1687, targetPos, false);
        if (wallDir != null) return placeState.method_11657(class_2741.field_12481, wallDir.method_10153());
        return placeState;
    }

    /** Orient wall torch for batch placement. */
    private class_2680 batchOrientWallTorch(class_310 client, class_2680 placeState, class_2338 targetPos) {
        if (client.field_1687 == null) return placeState;
        class_2350 wallDir = NovaWorldUtils.findAdjacentSolidWall(client.field_1687, targetPos, false);
        if (wallDir != null) return placeState.method_11657(class_2741.field_12481, wallDir.method_10153());
        return placeState;
    }

    /** Place bed in batch mode. */
    private void batchPlaceBed(class_310 client, class_2248 blockToPlace, class_2338 targetPos) {
        String bedId = class_7923.field_41175.method_10221(blockToPlace).toString();
        String facing = "south"; int hdx = 0, hdz = 1;
        // Neighbors are checked south, north, east, west; the first that is not air and passes
        // method_26225 sets the facing, and the head goes one block the opposite way. With no such
        // neighbor or no client world it stays south with the head at z+1.
        if (client.field_1687 != null) {
            if (!client.field_1687.method_8320(targetPos.method_10072()).method_26215() && client.field_1687.method_8320(targetPos.method_10072()).method_26225()) { facing = "north"; hdx = 0; hdz = -1; }
            else if (!client.field_1687.method_8320(targetPos.method_10095()).method_26215() && client.field_1687.method_8320(targetPos.method_10095()).method_26225()) { facing = "south"; hdx = 0; hdz = 1; }
            else if (!client.field_1687.method_8320(targetPos.method_10078()).method_26215() && client.field_1687.method_8320(targetPos.method_10078()).method_26225()) { facing = "west"; hdx = -1; hdz = 0; }
            else if (!client.field_1687.method_8320(targetPos.method_10067()).method_26215() && client.field_1687.method_8320(targetPos.method_10067()).method_26225()) { facing = "east"; hdx = 1; hdz = 0; }
        }
        ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + bedId + "[part=foot,facing=" + facing + "]");
        ctx().executeServerCommand(client, "setblock " + (targetPos.method_10263() + hdx) + " " + targetPos.method_10264() + " " + (targetPos.method_10260() + hdz) + " " + bedId + "[part=head,facing=" + facing + "]");
    }

    /** Place door in batch mode. */
    private void batchPlaceDoor(class_310 client, class_2248 blockToPlace, class_2338 targetPos) {
        String doorId = class_7923.field_41175.method_10221(blockToPlace).toString();
        // Only the half property is given; every other door property is left to the setblock
        // defaults.
        ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + doorId + "[half=lower]");
        ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + (targetPos.method_10264() + 1) + " " + targetPos.method_10260() + " " + doorId + "[half=upper]");
    }

    // ── Retry Queue — drains deferred blocks after main pass ──

    /**
     * Process one batch of retry queue entries. Each entry is re-checked
     * against current conditions:
     *
     * - Player proximity at target → requeue (not placed yet)
     * - Nova position at target → requeue (not safe to place)
     * - Survival: re-attempt material consumption via batchConsumeMaterials
     *   → success places the block, failure requeues until the configured
     *   novaBuildRetryPerBlock limit
     * - Creative: direct placement once the target is not blocked
     *
     * Up to 4 (survival) or 8 (creative) entries processed per call to
     * avoid blocking the client tick. Returns true if there are still
     * pending blocks.
     *
     * If conditions still fail after the retry cap, the entry is
     * permanently dropped and logged at debug level. This prevents infinite
     * loops from blocks that can never be placed (player camping the area,
     * no materials forever, etc.).
     */
    public boolean tickRetryQueue(class_310 client, CompanionEntity companion, CompanionInventory inventory) {
        if (retryQueue.isEmpty()) return false;
        class_2338 origin = parent.getBlueprintOrigin();
        boolean creative = parent.isCreativeMode();
        int maxRetries = PriviZaClient.config.novaBuildRetryPerBlock;
        // The count is fixed from the queue size at the start, so an entry requeued in this call
        // sits behind all polled ones and is not seen again until the next call. Example: 10
        // pending in survival processes 4, leaving 6 plus any requeued.
        int batchSize = Math.min(retryQueue.size(), creative ? 8 : 4);
        for (int i = 0; i < batchSize; i++) {
            RetryEntry entry = retryQueue.pollFirst();
            if (entry == null) break;
            int[] relPos = entry.relPos();
            String blockId = entry.blockId();
            // relPos is the blueprint's own array held by reference, so it must not be changed
            // here.
            class_2338 targetPos = origin.method_10069(relPos[0], relPos[1], relPos[2]);
            // Re-run safety checks. If still blocked, requeue for later (up to retry cap).
            // Requeued entries go to the tail, so the front drains first.
            boolean blocked = false;
            if (client.field_1724 != null) {
                class_2338 playerPos = client.field_1724.method_24515();
                int dx = Math.abs(targetPos.method_10263() - playerPos.method_10263());
                int dz = Math.abs(targetPos.method_10260() - playerPos.method_10260());
                int dy = targetPos.method_10264() - playerPos.method_10264();
                // Same 3x3, feet-to-two-above test as the main pass.
                if (dx <= 1 && dz <= 1 && dy >= 0 && dy <= 2) blocked = true;
            }
            if (!blocked && companion != null) {
                class_2338 novaFeet = companion.method_24515();
                class_2338 novaHead = novaFeet.method_10084();
                if (targetPos.equals(novaFeet) || targetPos.equals(novaHead)) blocked = true;
            }
            if (blocked) {
                int newCount = entry.retryCount() + 1;
                // An entry is dropped once retryCount + 1 reaches maxRetries. With a value of 3,
                // an entry queued with 0 gets three retries; at 1 or below the first failed retry
                // drops it. Proximity and material failures share this one count.
                if (newCount >= maxRetries) {
                    // Drop permanently — player is camping or safe spot unreachable
                    if (NovaLogger.isDebugEnabled()) {
                        ctx().debugLog("BUILD_RETRY_EXHAUSTED: " + targetPos.method_23854()
                                + " reason=player_proximity (retried " + maxRetries + " times)");
                    }
                    continue; // don't requeue
                }
                retryQueue.addLast(new RetryEntry(relPos, blockId, newCount));
                continue;
            }
            // Creative: direct placement. Survival: attempt deferred material consumption.
            if (creative) {
                String setblockId = blockId.startsWith("minecraft:") ? blockId : "minecraft:" + blockId;
                if (setblockId.contains("_door") && !setblockId.contains("trapdoor")) {
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + setblockId + "[half=lower,facing=south,hinge=left]");
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + (targetPos.method_10264() + 1) + " " + targetPos.method_10260() + " " + setblockId + "[half=upper,facing=south,hinge=left]");
                } else if (setblockId.contains("_bed")) {
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260() + " " + setblockId + "[part=foot,facing=south]");
                    ctx().executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + (targetPos.method_10260() + 1) + " " + setblockId + "[part=head,facing=south]");
                } else {
                    class_2248 creativeBlock = class_7923.field_41175.method_63535(class_2960.method_60654(setblockId));
                    class_2680 creativeState = creativeBlock.method_9564();
                    if (creativeBlock == class_2246.field_10034 || creativeBlock == class_2246.field_10181) {
                        creativeState = batchOrientContainer(client, creativeState, targetPos);
                    }
                    class_2338 pos = targetPos;
                    class_2680 state = creativeState;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) sw.method_8501(pos, state);
                    });
                    if (client.field_1687 != null) client.field_1687.method_8501(targetPos, creativeState);
                }
            } else {
                // Survival retry: re-run material consumption (inventory may have restocked)
                class_2248 blockToPlace = batchSelectBlock(blockId, targetPos);
                // Material is consumed again from the current inventory. A failure here does not
                // go through batchHandleSkip, so the retry pass never pauses the build.
                PlaceResult result = batchConsumeMaterials(client, companion, inventory, blockToPlace, blockId, targetPos);
                if (!result.doPlace()) {
                    // Still no materials — retry a few times. Cap to avoid permanent clog.
                    int newCount = entry.retryCount() + 1;
                    if (newCount >= maxRetries) {
                        if (NovaLogger.isDebugEnabled()) {
                            ctx().debugLog("BUILD_RETRY_EXHAUSTED: " + targetPos.method_23854()
                                    + " reason=no_materials (retried " + maxRetries + " times)");
                        }
                        continue; // don't requeue — permanently skipped
                    }
                    retryQueue.addLast(new RetryEntry(relPos, blockId, newCount));
                    continue;
                }
                // Materials consumed — place via batchPlaceBlock
                batchPlaceBlock(client, companion, result.block(), targetPos);
            }
            if (companion != null) companion.triggerHandSwing();
            TelemetryManager.recordBuildBlockPlaced();
            if (NovaLogger.isDebugEnabled()) {
                ctx().debugLog("BUILD_RETRY: Placed deferred block " + blockId
                        + " at " + targetPos.method_23854()
                        + " (attempt " + (entry.retryCount() + 1) + ")");
            }
        }
        // True while entries remain, including ones requeued during this call.
        return !retryQueue.isEmpty();
    }

    /** True when the retry queue has no pending deferred blocks. */
    public boolean isRetryQueueEmpty() { return retryQueue.isEmpty(); }

    /** Clear the retry queue (e.g., on abort/cancel). */
    public void clearRetryQueue() { retryQueue.clear(); }

    /**
     * Error recovery drops every deferred block; the blueprint pointer in parent is left as it is.
     */
    @Override public void recoverFromError() { retryQueue.clear(); }
}
