package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.CompanionManager;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.nms.fake.FakePlayerMining;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2498;
import net.minecraft.class_2680;

/**
 * Owns the per-block break loop for one MiningSystem and holds only the torch-protection counter
 * itself. Break progress, targets, water and gravel tracking all live on the parent, so they
 * survive across calls.
 */
public class BlockBreakingEngine {

    private final MiningSystem parent;
    private final NovaContext ctx;

    /**
     * Counts consecutive calls that land on any placed-torch position, not one position. Any call
     * on an unprotected position resets it to zero.
     */
    private int mineProtectCount = 0;

    public BlockBreakingEngine(MiningSystem parent, NovaContext ctx) {
        this.parent = parent;
        this.ctx = ctx;
    }

    // ==================== mineBlock ====================

    public void mineBlock(net.minecraft.class_310 client, net.minecraft.class_2338 pos, CompanionEntity e) {
        // The world and player fields are read throughout, so nothing runs until both exist.
        if (client.field_1724 == null || client.field_1687 == null) return;
        class_2680 state = client.field_1687.method_8320(pos);
        long globalTick = ctx.getGlobalTick();
        TaskExecutor tasks = parent.getTaskExecutor();
        Set<Long> failedMineTargets = tasks.getFailedMineTargets();

        // MINE PROTECT: Refuse to mine our own placed torches/support
        // BUT allow override after 5 refusals — if gravel falls down and piles up,
        // the pile pushes torches into our path. Breaking them is correct.
        if (tasks.getPlacedTorches().contains(pos.method_10063())) {
            // The counter is incremented before the compare. Calls one to four refuse, and the
            // fifth consecutive call breaks the block.
            mineProtectCount++;
            if (mineProtectCount < 5) {
                // First few times: protect the torch, reroute
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_PROTECT: Refusing to mine placed torch/support at " + pos.method_23854());
                if (parent.getMiningTarget() != null && parent.getMiningTarget().equals(pos)) {
                    parent.setMiningTarget(null);
                }
                // This also stops the same position from being picked again straight away, which
                // is what forces another route.
                failedMineTargets.add(pos.method_10063()); // temp block to force rerouting
                return;
            }
            // After 5 refusals: remove protection and break it.
            tasks.getPlacedTorches().remove(pos.method_10063());
            // Earlier refusals put this position in the failed set, so it is taken out again or
            // the override could never reach it.
            failedMineTargets.remove(pos.method_10063());
            mineProtectCount = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_PROTECT: Override after 5 refusals — unprotecting and mining " + pos.method_23854());
        } else {
            // Not a torch — reset counter
            mineProtectCount = 0;
        }

        // Allow breaking torches — they drop as items
        net.minecraft.class_2248 blk = state.method_26204();
        // This branch only logs. Torches go on through the same guards and progress as any other
        // block.
        if (blk == net.minecraft.class_2246.field_10099 || blk == net.minecraft.class_2246.field_10336
                || blk == net.minecraft.class_2246.field_22092 || blk == net.minecraft.class_2246.field_22093) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_PROTECT: Breaking torch block at " + pos.method_23854() + " (will drop as item)");
            // Fall through to normal mining — torch will drop as item
        }

        // HARVEST WALL PROTECTION: For stacking crops, skip bottom blocks (root blocks)
        if (parent.isHarvestMode() && parent.getTargetBlockName() != null) {
            // This guard runs before the air and validation checks, so a bottom crop block is
            // skipped without any break progress being started.
            if (tasks.isStackingCrop(parent.getTargetBlockName())) {
                String blockId = net.minecraft.class_7923.field_41175.method_10221(state.method_26204()).method_12832();
                // Stripping "deepslate_" from the target lets a plain contains match both forms. A
                // target of "deepslate_iron_ore" matches "iron_ore" and "deepslate_iron_ore".
                if (blockId.contains(parent.getTargetBlockName().replace("deepslate_", ""))) {
                    // This is a crop block — check if the block below is the same (not bottom)
                    net.minecraft.class_2338 below = pos.method_10074();
                    String belowId = net.minecraft.class_7923.field_41175.method_10221(client.field_1687.method_8320(below).method_26204()).method_12832();
                    // A crop counts as the bottom block when the block under it does not carry the
                    // target name. Only blocks stacked on the same crop may be broken.
                    if (!belowId.contains(parent.getTargetBlockName().replace("deepslate_", ""))) {
                        // Block below is NOT a crop — this is the bottom block, skip it
                        failedMineTargets.add(pos.method_10063());
                        parent.setMiningTarget(null);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARVEST_GUARD: Skipping bottom block at " + pos.method_23854() + " (preserving root for regrowth)");
                        return;
                    }
                }
            }
        }

        // This branch drops any half-finished break on this position and clears the target without
        // mining. The crack overlay is cleared with -1 only if a break was in progress.
        if (state.method_26215()) {
            if (parent.isBreakStarted()) {
                parent.setBreakStarted(false);
                parent.setBreakProgress(0.0f);
                parent.setLastMinedPos(null);
                client.field_1687.method_8517(e.method_5628(), pos, -1);
            }
            parent.setMiningTarget(null);
            return;
        }

        // --- Pre-mine validation: obsidian next to portals, nether gravel ---
        if (!mineBlockValidate(client, pos, state, e)) return;

        // Type guard: in harvest mode only break the requested block type
        if (parent.isHarvestMode() && parent.getTargetBlockName() != null) {
            String blockId = net.minecraft.class_7923.field_41175.method_10221(state.method_26204()).method_12832();
            // Any block whose id does not contain the target is refused and added to the failed
            // set. That set is what stops it being chosen again.
            if (!blockId.contains(parent.getTargetBlockName().replace("deepslate_", ""))) {
                failedMineTargets.add(pos.method_10063());
                parent.setMiningTarget(null);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_TYPE_GUARD: Block at " + pos.method_23854() + " is " + blockId
                    + ", not " + parent.getTargetBlockName() + " — skipping");
                return;
            }
        }

        // Face the block before mining
        ctx.systemSmoothFaceBlock(e, pos);
        e.setLookTarget(new net.minecraft.class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5));
        // Swings the hand on every fourth tick only, so the animation does not restart every tick.
        if (globalTick % 4 == 0) e.triggerHandSwing();

        net.minecraft.class_1799 heldItem = tasks.systemGetBestToolForState(state);
        // The tool is chosen before hardness and progress are worked out, because the progress
        // speed depends on the held stack.
        ctx.setHeldItem(heldItem);
        float hardness = state.method_26214(client.field_1687, pos);
        // A negative hardness ends the attempt without touching the failed set, so the same
        // position can be picked again later.
        if (hardness < 0) {
            e.setStatusText("Unbreakable!");
            parent.setMiningTarget(null);
            return;
        }

        // --- Advance mining progress ---
        float breakProgress = mineBlockAdvanceProgress(client, pos, state, e, heldItem, hardness, globalTick);

        // --- Status update text ---
        mineBlockUpdateStatus(e, breakProgress);

        // --- On block broken ---
        if (breakProgress >= 1.0f) {
            // Progress can go past 1.0 (for example 0.95 + 0.1 = 1.05), so the break step tests >=
            // rather than ==.
            mineBlockOnBroken(client, pos, state, e, heldItem, hardness, failedMineTargets, globalTick);
        }
    }

    /**
     * Validates the position before mining: checks portal adjacency for obsidian
     * and nether gravel column safety.
     * Returns false if mining should be aborted for this position.
     */
    private boolean mineBlockValidate(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                       class_2680 state, CompanionEntity e) {
        TaskExecutor tasks = parent.getTaskExecutor();
        // CRITICAL: NEVER mine obsidian adjacent to an active nether portal
        if (state.method_26204() == net.minecraft.class_2246.field_10540) {
            // Checks all six face neighbours, up and down included. A portal block on any face
            // skips the obsidian.
            net.minecraft.class_2338[] portalCheck = {
                pos.method_10095(), pos.method_10072(), pos.method_10078(),
                pos.method_10067(), pos.method_10084(), pos.method_10074(),
            };
            for (net.minecraft.class_2338 adj : portalCheck) {
                if (client.field_1687.method_8320(adj).method_26204() == net.minecraft.class_2246.field_10316) {
                    e.setStatusText("§cPortal! Skipping");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE: Skipping obsidian at " + pos.method_23854() + " — adjacent to active nether portal");
                    parent.setMiningTarget(null);
                    return false;
                }
            }
        }

        // NETHER SAFETY: Predictive gravel column check
        // In the Nether, don't mine gravel directly above Nova when more gravel or sand sits on top of it
        if ("the_nether".equals(tasks.getDimensionAwarenessSystem().getLastKnownDimension())) {
            // Only runs while the last known dimension is "the_nether". Other dimensions never
            // take this check.
            if (state.method_26204() == net.minecraft.class_2246.field_10255) { // gravel
                net.minecraft.class_2338 novaFeet = e.method_24515();
                // If gravel is directly ABOVE where Nova is standing (straight up column)
                if (Math.abs(pos.method_10263() - novaFeet.method_10263()) <= 1
                    && Math.abs(pos.method_10260() - novaFeet.method_10260()) <= 1
                    && pos.method_10264() > novaFeet.method_10264()) {
                    // And there's more gravel/sand above the gravel (it would fall)
                    net.minecraft.class_2680 aboveGravel = client.field_1687.method_8320(pos.method_10084());
                    // Only the single block right above the gravel is checked. A taller stack is
                    // caught only when that first block is one of these two.
                    boolean unsupported = aboveGravel.method_26204() == net.minecraft.class_2246.field_10255
                        || aboveGravel.method_26204() == net.minecraft.class_2246.field_10102;
                    if (unsupported) {
                        e.setStatusText("§cGravel above! Unsafe");
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NETHER_SAFETY: Skipping gravel at " + pos.method_23854()
                            + " — directly above Nova, chain collapse risk");
                        parent.setMiningTarget(null);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Advances block breaking progress for one tick. Sends crack-animation packets
     * and plays hit sounds. Resets progress when switching to a different block.
     *
     * @return the current break progress (0.0 - 1.0+)
     */
    private float mineBlockAdvanceProgress(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                            class_2680 state, CompanionEntity e,
                                            net.minecraft.class_1799 heldItem, float hardness, long globalTick) {
        // Reset if switching to a different block
        if (!pos.equals(parent.getLastMinedPos())) {
            // Clears the overlay left on the previous block, so only one crack animation is shown
            // at a time.
            if (parent.getLastMinedPos() != null) {
                // Clear the crack animation on the previous block
                client.field_1687.method_8517(e.method_5628(), parent.getLastMinedPos(), -1);
            }
            parent.setLastMinedPos(pos);
            parent.setBreakStarted(true);
            // Switching targets always throws away earlier progress. Going back to a half-broken
            // block starts again from zero.
            parent.setBreakProgress(0.0f);
        }

        float breakProgress = parent.getBreakProgress();
        // Hardness 0 = instant break (torches, flowers, grass)
        if (hardness == 0) {
            // A hardness of zero finishes in a single call. No speed, enchantment or underwater
            // scaling is applied.
            breakProgress = 1.0f; // instant — skip mining progress
        } else {
            // With an empty hand the block is harvestable only when its state does not require a
            // tool.
            boolean canHarvest = heldItem.method_7960() ? !state.method_29291() : heldItem.method_7951(state);
            float spd = heldItem.method_7960() ? 1.0f : heldItem.method_7924(state);
            if (!heldItem.method_7960()) {
                int effLevel = TaskExecutor.enchLevel(net.minecraft.class_1893.field_9131, heldItem);
                // The efficiency bonus is level squared plus one, and is added only when the tool
                // is already faster than 1.0. For example, speed 6 with level 3 gives 6 + 10 = 16.
                if (effLevel > 0 && spd > 1.0f) spd += (effLevel * effLevel + 1);
            }
            float divisor = canHarvest ? 30.0f : 100.0f;
            // Per-call progress is speed / (hardness x 30), or x 100 when the block can't be
            // harvested. Bare hands (1.0) on hardness 0.5 give 1/15 ≈ 0.067, so about 15 calls.
            float progress = spd / (hardness * divisor);
            // Underwater slowdown: block breaking is 5x slower
            CompanionEntity cachedEnt = ctx.getCachedCompanion();
            if (cachedEnt != null && cachedEnt.method_5869()) {
                // The underwater check reads the cached companion, not the entity passed in. In
                // water the 15-call example above becomes about 75 calls.
                progress *= 0.2f;
            }
            breakProgress += progress;
        }
        parent.setBreakProgress(breakProgress);

        // Crack stages run from 0 to 9, so progress is scaled by ten and capped. For example, 0.47
        // gives stage 4, and anything at 0.9 or more gives 9.
        client.field_1687.method_8517(e.method_5628(), pos, Math.min((int)(breakProgress * 10), 9));

        // A hit sound plays on every eighth tick, and only before the break completes. The break
        // sound is played separately.
        if (globalTick % 8 == 0 && breakProgress < 1.0f) {
            class_2498 sounds = state.method_26231();
            client.field_1687.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
                    sounds.method_10596(), net.minecraft.class_3419.field_15245, 0.5f, sounds.method_10599() * 0.8f);
        }
        return breakProgress;
    }

    /**
     * Updates the companion entity's status text with current mining/chopping progress.
     */
    private void mineBlockUpdateStatus(CompanionEntity e, float breakProgress) {
        WoodChoppingSystem wcs = parent.getTaskExecutor().getWoodChoppingSystem();
        // Turns "oak_log" into "oak " with its trailing space. With no log type the word is left
        // out altogether.
        String chopTypeName = wcs.getTargetLogType() != null
            ? wcs.getTargetLogType().replace("_log", "").replace("_", " ") + " " : "";
        // The chop text is always built, but it is shown only while mining wood. Both percentages
        // are capped at 100 because progress can pass 1.0.
        String progressText = "Chopping " + chopTypeName + Math.min((int)(breakProgress * 100), 100) + "%";
        if (wcs.getTotalLogsChopped() > 0) progressText += " [" + wcs.getTotalLogsChopped() + " " + chopTypeName + "logs]";
        if (wcs.getTreesChopped() > 0) progressText += " (" + wcs.getTreesChopped() + " trees)";
        e.setStatusText(parent.isMiningWood() ? progressText : "Mining " + Math.min((int)(breakProgress * 100), 100) + "%");
    }

    /**
     * Handles the full block-broken sequence: sound, effects, seal water, validation,
     * server-side break, inventory drops, and target tracking.
     */
    private void mineBlockOnBroken(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                    class_2680 state, CompanionEntity e,
                                    net.minecraft.class_1799 heldItem, float hardness,
                                    Set<Long> failedMineTargets, long globalTick) {
        CompanionInventory inventory = ctx.getInventory();
        class_2498 sounds = state.method_26231();
        client.field_1687.method_43128(null, e.method_23317(), e.method_23318(), e.method_23321(),
                sounds.method_10595(), net.minecraft.class_3419.field_15245, 1.0f, sounds.method_10599());
        // Break state is reset and the position is added to the failed set before the checks
        // below. A block aborted by water, harvest or a full inventory is not retried right away,
        // and its progress starts again from zero.
        client.field_1687.method_8517(e.method_5628(), pos, -1);
        // Record the finished position before break processing
        parent.setLastFinishedMinePos(pos);
        parent.setBreakProgress(0.0f);
        parent.setBreakStarted(false);
        parent.setLastMinedPos(null);
        e.setLookTarget(null);
        failedMineTargets.add(pos.method_10063());

        // Every abort below returns before the block is really broken, even though the sound and
        // overlay reset above have already happened.
        if (!mineBlockSealWater(client, pos, e)) return; // Can't seal water, skip this block

        // For stacking harvest crops: NEVER break the bottom block (root block)
        if (mineBlockSkipHarvestBase(client, pos, state, e)) return;

        // Handle beehive/bee nest mining
        heldItem = mineBlockHandleBeehive(state, e, heldItem, inventory);

        // Check if inventory is full -- stop mining immediately
        if (mineBlockCheckInventoryFull(client, pos, e, inventory)) return;

        // -- Server-side block break + drops --
        mineBlockServerBreak(client, pos, state, e, heldItem, hardness, failedMineTargets, globalTick);
    }

    /**
     * Seals water/lava adjacent to the mining position and tracks retry attempts.
     * Returns false if mining should be aborted for this block.
     */
    private boolean mineBlockSealWater(net.minecraft.class_310 client, net.minecraft.class_2338 pos, CompanionEntity e) {
        TaskExecutor tasks = parent.getTaskExecutor();
        // === PRE-MINING WATER PROTECTION ===
        if (parent.isTunnelDigging() || parent.isStripMining()) {
            // Check if this block was already exhausted — skip it to break deadlock
            if (parent.getWaterProtectBlacklist().contains(pos.method_10063())) {
                parent.setMiningTarget(null);
                ctx.setCooldown(10);
                return false;
            }

            // Track how many times we've tried to seal water near this exact block
            if (parent.getWaterProtectLastPos() != null && parent.getWaterProtectLastPos().equals(pos)) {
                // Retries count only repeat visits to the same position. Moving to any other
                // position resets the count to zero.
                parent.setWaterProtectRetries(parent.getWaterProtectRetries() + 1);
                // After N failed attempts, give up on this block and move on
                if (parent.getWaterProtectRetries() > parent.getWaterProtectMaxRetries()) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: Giving up on block at "
                        + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260()
                        + " after " + parent.getWaterProtectMaxRetries() + " attempts — skipping");
                    // Blacklist this position so it's never retried
                    parent.getWaterProtectBlacklist().add(pos.method_10063());
                    parent.setWaterProtectGiveUpCount(parent.getWaterProtectGiveUpCount() + 1);
                    parent.setMiningTarget(null);
                    ctx.setCooldown(10);
                    e.setStatusText("Can't seal water here, moving on...");
                    parent.setWaterProtectLastPos(null);
                    parent.setWaterProtectRetries(0);
                    // After 3+ unreachable water blocks, abort mining entirely
                    if (parent.getWaterProtectGiveUpCount() >= 3) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: 3+ unreachable water blocks — aborting mining task");
                        HudMessageManager.addHudMessage(
                            "Too much water down here — stopping. Try mining somewhere drier.",
                            HudMessageManager.MessageType.SPOKEN);
                        parent.setWaterProtectGiveUpCount(0);
                        parent.getWaterProtectBlacklist().clear();
                        parent.recoverFromError();
                    }
                    return false;
                }
            } else {
                // New target position — reset counter
                parent.setWaterProtectLastPos(pos);
                parent.setWaterProtectRetries(0);
            }

            net.minecraft.class_2338[] neighbors = {
                pos.method_10084(), pos.method_10074(),
                pos.method_10095(), pos.method_10072(),
                pos.method_10078(), pos.method_10067()
            };
            
            boolean waterAdjacent = false;
            for (net.minecraft.class_2338 n : neighbors) {
                net.minecraft.class_2248 nb = client.field_1687.method_8320(n).method_26204();
                // Sealing is tried on each matching neighbour in turn. If one fails, the blocks
                // already placed for earlier neighbours stay in place.
                if (nb == net.minecraft.class_2246.field_10382 || nb == net.minecraft.class_2246.field_10164) {
                    waterAdjacent = true;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: Water/lava at "
                        + n.method_10263() + "," + n.method_10264() + "," + n.method_10260()
                        + " adjacent to mining pos " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
                    // CRITICAL: Never break a block toward water without sealing it first
                    boolean sealed = tasks.systemPlaceBridgeBlock(client, n);
                    if (!sealed) {
                        // COULD NOT SEAL - ABORT MINING THIS BLOCK
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: FAILED to seal water at "
                            + n.method_10263() + "," + n.method_10264() + "," + n.method_10260()
                            + " — SKIPPING this block to prevent flood!");
                        parent.setMiningTarget(null);
                        // Short cooldown before rerouting
                        ctx.setCooldown(5);
                        e.setStatusText("Water behind wall! Rerouting...");
                        // Also turn the tunnel direction to break deadlock — don't keep digging toward
                        // the same water wall that can't be sealed
                        if (parent.isTunnelDigging() && parent.getTunnelDir() != null
                            && (parent.getTunnelPhase() == 0 || parent.getTunnelPhase() == 1)) {
                            parent.setTunnelDir(parent.getTunnelDir().method_10170()); // rotate clockwise
                        }
                        return false;
                    }
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: Sealed water at "
                        + n.method_10263() + "," + n.method_10264() + "," + n.method_10260());
                }
            }
            if (waterAdjacent) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_PROTECT: All adjacent water sealed. Safe to break "
                    + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
                // Once every neighbour is sealed the retry tracking is cleared, so a later visit
                // to this position counts from zero.
                parent.setWaterProtectLastPos(null);
                parent.setWaterProtectRetries(0);
            }
        }
        // Blocks mined outside tunnel and strip modes pass with no water check.
        return true;
    }

    /**
     * Prevents breaking the bottom block of stacking crops so they can regrow.
     * Returns true if the block should be skipped.
     */
    private boolean mineBlockSkipHarvestBase(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                              class_2680 state, CompanionEntity e) {
        TaskExecutor tasks = parent.getTaskExecutor();
        if (parent.isHarvestMode() && parent.getTargetBlockName() != null) {
            String blockId = NovaWorldUtils.blockId(state);
            // Unlike the guard in mineBlock, this one tests the broken block's own id, not the
            // target name.
            if (tasks.isStackingCrop(blockId)) {
                // Check if there's a crop block below this one
                net.minecraft.class_2248 blockBelow = client.field_1687.method_8320(pos.method_10074()).method_26204();
                String belowId = NovaWorldUtils.blockId(blockBelow);
                // The "_cane" and "_stalk" suffixes are removed before the match. "sugar_cane"
                // becomes "sugar", so a "sugar_cane" below means this is not the bottom block.
                boolean isBottomBlock = belowId.contains("air") || !belowId.contains(blockId.replace("_cane", "").replace("_stalk", ""));
                if (isBottomBlock) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARVEST: Skipping bottom block of " + blockId + " at " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + " — leaving for regrowth");
                    parent.setMiningTarget(null);
                    ctx.setCooldown(5);
                    e.setStatusText("Leaving bottom block for regrowth...");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles beehive/bee_nest mining -- checks for silk touch or glass bottles.
     * Returns potentially updated heldItem (silk touch swap).
     */
    private net.minecraft.class_1799 mineBlockHandleBeehive(class_2680 state, CompanionEntity e,
                                                             net.minecraft.class_1799 heldItem,
                                                             CompanionInventory inventory) {
        String blockName = NovaWorldUtils.blockId(state);
        if (blockName.equals("beehive") || blockName.equals("bee_nest")) {
            // Check if we have silk touch tool — if so, mine it as-is (keeps bees!)
            net.minecraft.class_1799 silkTool = null;
            // Equipped slots are searched in the order 4, 6, 5, and the first non-empty stack with
            // silk touch wins.
            for (int slot : new int[]{4, 6, 5}) {
                net.minecraft.class_1799 tool = inventory.getEquipped(slot);
                if (!tool.method_7960() && TaskExecutor.enchLevel(net.minecraft.class_1893.field_9099, tool) > 0) {
                    silkTool = tool;
                    break;
                }
            }
            if (silkTool != null) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BEEHIVE: Found silk touch tool, mining beehive as-is");
                heldItem = silkTool;
                ctx.setHeldItem(heldItem);
                e.setStatusText("Mining beehive (keeping bees)...");
            } else {
                // No silk touch — check if we have glass bottles for honey
                net.minecraft.class_1799 bottles = inventory.getEquipped(18);
                if (bottles.method_7960()) {
                    bottles = inventory.getEquipped(19);
                }
                boolean hasBottles = !bottles.method_7960() && bottles.method_7909().toString().contains("glass_bottle");
                if (hasBottles) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BEEHIVE: Have glass bottles, can collect honey");
                    e.setStatusText("Mining beehive (no silk touch)...");
                } else {
                    // No silk touch, no bottles — mine anyway but warn
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BEEHIVE: No silk touch or bottles, mining normally");
                    e.setStatusText("Mining beehive (bees will attack!)...");
                }
            }
        }
        return heldItem;
    }

    /**
     * Checks if inventory is full before breaking a block. Stops mining if so.
     * Returns true if mining should be aborted.
     */
    private boolean mineBlockCheckInventoryFull(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                                 CompanionEntity e, CompanionInventory inventory) {
        // Zero free slots stops the break before any drop is made, so the drop is not lost.
        if (inventory.getEmptySlotCount() <= 0) {
            TaskExecutor tasks = parent.getTaskExecutor();
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_STOP: Inventory full! Pausing mining to prevent item loss ("
                + parent.getTargetBlocksMined() + "/" + parent.getTargetBlockCount() + " mined so far)");
            parent.setMiningTarget(null); // Clear current target (don't break)
            ctx.setCooldown(20); // Longer pause from cooldown
            e.setStatusText("Inventory full! Can't mine more.");

            // Auto-deposit pause: navigate to nearest chest, resume after
            ChestSystem cs = tasks.getChestSystem();
            if (!cs.isAutoDepositDisabled() && !cs.isAutoDepositPending()) {
                net.minecraft.class_2338 nearestChest = tasks.findNearestChest(client.field_1687, e.method_24515());
                if (nearestChest == null) {
                    // Try WorldMemory as fallback within range
                    WorldMemory mem = WorldMemory.getInstance();
                    // Only remembered chests strictly closer than 10 are taken, and the closest
                    // one wins. Entries whose key can't be parsed are skipped.
                    double bestDist = 10.0;
                    for (Map.Entry<String, List<String>> entry : mem.getAllChests().entrySet()) {
                        net.minecraft.class_2338 chestPos = WorldMemory.parseChestKey(entry.getKey());
                        if (chestPos != null) {
                            double d = e.method_24515().method_19455(chestPos);
                            if (d < bestDist) { bestDist = d; nearestChest = chestPos; }
                        }
                    }
                }
                // Auto-deposit saves the tunnel state and returns without ending the task, so
                // mining can resume after the drop-off.
                if (nearestChest != null) {
                    // Save mining state for resume
                    cs.setSavedMiningPos(e.method_24515());
                    cs.setSavedTunnelPhase(parent.getTunnelPhase());
                    cs.setSavedTunnelDir(parent.getTunnelDir());
                    cs.setSavedTunnelTarget(parent.getTunnelTarget());
                    cs.setAutoDepositChestPos(nearestChest);
                    cs.setAutoDepositPending(true);
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage(
                            "My inventory is full! Let me drop off some stuff at the nearby chest.",
                            HudMessageManager.MessageType.STATUS);
                    }
                    return true;
                }
            }

            // Only warn once to avoid chat spam
            if (!tasks.isInvFullWarned() && client.field_1724 != null) {
                HudMessageManager.addHudMessage(
                    "My inventory is full! I need to drop off items before I can mine more.",
                    HudMessageManager.MessageType.STATUS);
                tasks.setInvFullWarned(true);
            }
            // Terminate the mining task — set to null to complete, then switch to FOLLOWING
            parent.setTargetBlockName(null);
            ctx.setMode(BehaviorMode.FOLLOWING);
            if (e != null) e.setMode(BehaviorMode.FOLLOWING);
            return true;
        }
        return false;
    }

    /**
     * Performs the actual block break, simulates drops, tracks tool durability,
     * gravel jam detection, target block counting, and calculates post-break cooldown.
     */
    private void mineBlockServerBreak(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                       class_2680 state, CompanionEntity e,
                                       net.minecraft.class_1799 heldItem, float hardness,
                                       Set<Long> failedMineTargets, long globalTick) {
        TaskExecutor tasks = parent.getTaskExecutor();
        // Target ore check: if breaking exactly what we want to collect
        boolean isOre = TaskExecutor.isOreBlock(state.method_26204());
        String blockId = NovaWorldUtils.blockId(state);
        // Uses the same "deepslate_" stripping as the type guard, so either form of a target ore
        // counts as the target.
        boolean isTargetOre = isOre && parent.getTargetBlockName() != null && blockId.contains(parent.getTargetBlockName().replace("deepslate_", ""));

        // Silk touch mode applies to target ores only
        boolean isSilkTarget = parent.isSilkTouchMode() && isTargetOre;
        
        // 0. Real player breaking (opt-in via novaRealPlayerMining config)
        boolean broken;
        // When it succeeds, the real-player path takes priority over silk touch and the simulated
        // drops. When it returns false, the branches below run as before.
        if (tryRealPlayerMine(client, pos, heldItem)) {
            broken = true;
        } else if (isSilkTarget) {
            // 1. Silk Touch for target ores
            broken = tasks.systemBreakBlockSilkTouch(client, pos);
        } else if (isTargetOre && !parent.isSilkTouchMode()) {
            // 2. Direct-to-inventory for target ores
            broken = tasks.systemBreakBlockNoDrops(client, pos);
            // Drops are added only after a successful break, so a failed break never creates
            // items.
            if (broken) tasks.systemSimulateVanillaOreDrops(state.method_26204(), e);
        } else if (isOre && !isTargetOre) {
            // 3. Collect ALL ores, even if not what we asked for
            broken = tasks.systemBreakBlockNoDrops(client, pos);
            if (broken) tasks.systemSimulateVanillaOreDrops(state.method_26204(), e);
        } else {
            // 4. Filler: Force no-drop and manually add the drop
            broken = tasks.systemBreakBlockNoDrops(client, pos);
            // Any block that is not an ore gets only the single simulated base drop.
            if (broken) simulateNonOreBlockDrop(state, e);
        }
        
        if (broken) {
            WoodChoppingSystem wcs = tasks.getWoodChoppingSystem();
            if (parent.isMiningWood()) wcs.incrementTotalLogsChopped();
            if (hardness == 0) e.triggerHandSwing();
            
            // Track tool use for durability (every block mined)
            mineBlockCheckToolDurability(state, e, globalTick);

            // Cleared before jam tracking so a column target chosen there is kept
            parent.setMiningTarget(null);

            // Track gravel/block jam (same position broken repeatedly)
            mineBlockTrackGravel(client, pos, state, failedMineTargets);

            // Track target blocks for task completion
            mineBlockTrackTarget(client, pos, state, e);
            
            // Plant targets get a longer cooldown (20) than other blocks (10)
            String targetBlockName = parent.getTargetBlockName();
            // These are substring matches on the target name, so "rose" also matches "rose_bush"
            // and "bush" matches any bush target.
            boolean isPlant = targetBlockName != null && (targetBlockName.contains("flower") ||
                    targetBlockName.contains("any_flower") || targetBlockName.contains("poppy") ||
                    targetBlockName.contains("dandelion") || targetBlockName.contains("tulip") ||
                    targetBlockName.contains("daisy") || targetBlockName.contains("orchid") ||
                    targetBlockName.contains("allium") || targetBlockName.contains("cornflower") ||
                    targetBlockName.contains("lily") || targetBlockName.contains("rose") ||
                    targetBlockName.contains("mushroom") || targetBlockName.contains("fern") ||
                    targetBlockName.contains("bush"));
            ctx.setCooldown(isPlant ? 20 : 10);
        } else {
            // Break failed — likely out of reach or unbreakable
            parent.setMiningTarget(null);
            ctx.setCooldown(10); // Short cooldown before trying next block
        }
    }

    /**
     * Tracks tool use for durability (every block mined). Finds replacement
     * tool when current one breaks, or warns when durability is low.
     */
    private void mineBlockCheckToolDurability(class_2680 state, CompanionEntity e, long globalTick) {
        TaskExecutor tasks = parent.getTaskExecutor();
        // Reads the executor's held item, not the stack used for the break, so a silk-touch swap
        // made for a beehive is not what gets checked.
        net.minecraft.class_1799 heldItem = tasks.getHeldItem();
        if (!heldItem.method_7960() && heldItem.method_7963()) { // method_7963 = isDamageable
            // Remaining uses are max damage minus current damage. For example, 250 - 245 = 5,
            // which triggers the low warning.
            int remaining = heldItem.method_7936() - heldItem.method_7919(); // method_7936=getMaxDamage, method_7919=getDamage
            if (remaining > 0 && !heldItem.method_7960()) { // method_7960 = isEmpty
                // Tool still has uses — warn if low
                if (remaining <= 10 && globalTick % 200 == 0) {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc.field_1724 != null) {
                        HudMessageManager.addHudMessage("My " + NovaWorldUtils.itemId(heldItem)
                            + " is almost broken! (" + remaining + " uses left)", HudMessageManager.MessageType.SPOKEN);
                    }
                }
            } else {
                // Tool broke! Find replacement for this block type
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TOOL: Current tool broke! Finding replacement");
                // Zero or fewer uses left counts as broken, and the best tool for this same state
                // is chosen again.
                heldItem = tasks.systemGetBestToolForState(state);
                ctx.setHeldItem(heldItem);
                if (!heldItem.method_7960()) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TOOL: Switched to " + heldItem.method_7909().toString());
                }
            }
        }
    }

    /**
     * Detects gravel/sand jam where the same position is mined repeatedly.
     * Falls back to gravel column clearing when stuck.
     */
    private void mineBlockTrackGravel(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                       class_2680 state, Set<Long> failedMineTargets) {
        net.minecraft.class_2248 brokenBlock = state.method_26204();
        boolean isGravityBlock = (brokenBlock == net.minecraft.class_2246.field_10255 || // gravel
                                   brokenBlock == net.minecraft.class_2246.field_10102 || // sand
                                   brokenBlock == net.minecraft.class_2246.field_10534);  // red_sand
        if (isGravityBlock) {
            // Same block mined repeatedly = column of gravel/sand jam
            if (pos.equals(parent.getLastGravelMinePos())) {
                parent.setGravelMineCount(parent.getGravelMineCount() + 1);
                if (parent.getGravelMineCount() >= parent.getMaxGravelRepeats()) {
                    // Clear gravel column: target the gravity blocks above
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GRAVEL_FIX: Mined same gravel pos "
                        + parent.getGravelMineCount() + " times at " + pos.method_10263() + "," + pos.method_10264() + ","
                        + pos.method_10260() + " — clearing column above");
                    // Find the top of the gravel column above us
                    boolean clearedAbove = false;
                    // The scan looks at up to five blocks above and does not stop on a match, so
                    // the target ends up at the highest gravity block in an unbroken run. For
                    // example, gravity blocks at +1 to +3 with something else at +4 target +3.
                    for (int y = 0; y < 5; y++) {
                        net.minecraft.class_2338 checkAbove = pos.method_10086(y + 1);
                        net.minecraft.class_2248 aboveBlock = client.field_1687.method_8320(checkAbove).method_26204();
                        if (aboveBlock == net.minecraft.class_2246.field_10255 ||
                            aboveBlock == net.minecraft.class_2246.field_10102 ||
                            aboveBlock == net.minecraft.class_2246.field_10534) {
                            // Found gravel above — target the highest one found (top-down)
                            parent.setMiningTarget(checkAbove);
                            clearedAbove = true;
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GRAVEL_FIX: Targeting column top at "
                                + checkAbove.method_10263() + "," + checkAbove.method_10264() + "," + checkAbove.method_10260());
                        } else {
                            break; // Non-gravity block found, stop looking
                        }
                    }
                    // With nothing falling from above, the position is skipped instead of being
                    // broken again.
                    if (!clearedAbove) {
                        // No gravel column — just skip this position
                        failedMineTargets.add(pos.method_10063());
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GRAVEL_FIX: No column above — skipping position");
                    }
                    // Jam tracking is reset after a column target is chosen, so the count starts
                    // over once the column is cleared.
                    parent.setGravelMineCount(0);
                    parent.setLastGravelMinePos(null);
                    ctx.setCooldown(15); // Longer cooldown to let blocks settle
                    return;
                }
            } else {
                parent.setLastGravelMinePos(pos);
                parent.setGravelMineCount(1);
            }
            ctx.setCooldown(15); // Longer cooldown for gravity blocks to fall/settle
        } else if (parent.getLastGravelMinePos() != null && !isGravityBlock) {
            // Successfully mined non-gravity block — reset jam tracker
            parent.setLastGravelMinePos(null);
            parent.setGravelMineCount(0);
        }
    }

    /**
     * Checks if the broken block matches the target and updates mining counters.
     */
    private void mineBlockTrackTarget(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                       class_2680 state, CompanionEntity e) {
        // Count target blocks for task completion
        String targetBlockName = parent.getTargetBlockName();
        if (targetBlockName != null) {
            String brokenId = NovaWorldUtils.blockId(state);
            // For flower searches, match ANY flower type
            boolean isFlowerSearch = targetBlockName.equalsIgnoreCase("any_flower") || targetBlockName.equals("flower");
            // Flower searches match exact names in ALL_FLOWER_NAMES. All other targets use
            // contains with "deepslate_" stripped.
            boolean isTargetBlock = isFlowerSearch ? MiningSystem.ALL_FLOWER_NAMES.contains(brokenId) : brokenId.contains(targetBlockName.replace("deepslate_", ""));
            // Also match related variants (grass↔dirt, stone↔stone variants, beehive↔bee_nest)
            if (!isTargetBlock && !isFlowerSearch) {
                // These pairings use exact equality and work both ways only where both directions
                // are listed. For example, "stone" takes andesite, but "andesite" does not take
                // stone.
                isTargetBlock = (targetBlockName.equals("dirt") && brokenId.equals("grass_block"))
                    || (targetBlockName.equals("grass_block") && brokenId.equals("dirt"))
                    || (targetBlockName.equals("stone")
                        && (brokenId.equals("andesite") || brokenId.equals("diorite") || brokenId.equals("granite")))
                    || (targetBlockName.equals("beehive") && brokenId.equals("bee_nest"))
                    || (targetBlockName.equals("bee_nest") && brokenId.equals("beehive"));
            }
            if (isTargetBlock) {
                parent.setTargetBlocksMined(parent.getTargetBlocksMined() + 1);
                parent.setMiningTunnelAttempts(0); // Reset escalation on successful find

                // First-find message using Nova's voice
                if (parent.getTargetBlocksMined() == 1 && client.field_1724 != null) {
                    if (brokenId.contains("diamond")) {
                        String[] diamondLines = {"Diamonds! Jackpot!", "Diamond ore! This is what I'm talking about!", "Found diamonds! Today's a good day!"};
                        HudMessageManager.addHudMessage(diamondLines[(int)(Math.random()*diamondLines.length)], HudMessageManager.MessageType.SPOKEN);
                    } else if (brokenId.contains("ancient_debris") || brokenId.contains("netherite")) {
                        HudMessageManager.addHudMessage("Ancient debris! This stuff is incredibly rare!", HudMessageManager.MessageType.SPOKEN);
                    } else if (brokenId.contains("emerald")) {
                        HudMessageManager.addHudMessage("Emerald! We can trade this with villagers!", HudMessageManager.MessageType.SPOKEN);
                    }
                }
                {
                    {
                        int tunnelPhase = parent.getTunnelPhase();
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINEBLOCK: Broke TARGET '" + String.valueOf(state.method_26204()) + "' at "
                            + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260()
                            + " | targetBlocksMined=" + parent.getTargetBlocksMined() + "/" + parent.getTargetBlockCount()
                            + " | tunnelPhase=" + tunnelPhase);
                    }
                }
            } else {
                // Non-target block broken during mining
                int tunnelPhase = parent.getTunnelPhase();
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINEBLOCK: Broke non-target '" + brokenId + "' at "
                    + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260()
                    + " (target='" + targetBlockName + "') | tunnelPhase=" + tunnelPhase);
                // Still give cooldown if it's ore — we want the drops
                parent.getTaskExecutor();
                if (TaskExecutor.isOreBlock(state.method_26204())) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINEBLOCK: Non-target ore '" + brokenId + "' — collecting drops anyway (valuable!)");
                    // Max keeps any longer cooldown already set and raises a shorter one to 15.
                    ctx.setCooldown(Math.max(ctx.getCooldown(), 15));
                }
            }
            client.field_1687.method_8517(9999, pos, -1);
        }
    }

    // ==================== simulateNonOreBlockDrop ====================

    /**
     * Simulates the drop for non-ore blocks (dirt, cobble, wood, etc.) that are
     * broken without drops, inserting the single base item ourselves.
     */
    void simulateNonOreBlockDrop(class_2680 state, CompanionEntity e) {
        CompanionInventory inventory = ctx.getInventory();
        // With no inventory nothing is added, and the block's drop is lost because it was already
        // broken without drops.
        if (inventory == null) return;
        net.minecraft.class_2248 block = state.method_26204();
        String blockName = NovaWorldUtils.blockId(state);

        // Blocks that drop nothing naturally (without Silk Touch)
        if (blockName.endsWith("glass") || blockName.contains("glass_") || blockName.contains("ice")
                || blockName.contains("tall_grass") || blockName.contains("short_grass")
                || blockName.contains("dead_bush") || blockName.contains("torch")
                || blockName.contains("spawner") || blockName.contains("infested")) {
            return;
        }

        // Special cases where vanilla drops an item with a different name
        String dropId = null;
        // Only plain stone gives cobblestone. Other names containing "stone" drop themselves.
        if (blockName.equals("stone") || blockName.equals("minecraft:stone")) {
            // stone → cobblestone
            dropId = "cobblestone";
        } else if (blockName.equals("deepslate") || blockName.equals("minecraft:deepslate")) {
            dropId = "cobbled_deepslate";
        }
        // Otherwise: block drops itself (dirt → dirt, netherrack → netherrack, oak_log → oak_log)

        net.minecraft.class_1792 dropItem;
        if (dropId != null) {
            dropItem = net.minecraft.class_7923.field_41178.method_63535(
                net.minecraft.class_2960.method_60655("minecraft", dropId));
        } else {
            dropItem = block.method_8389(); // asItem(), returns block's own item
        }

        // A null or empty-item result adds nothing. Exactly one item is added, whatever the block
        // would normally drop.
        if (dropItem == null || dropItem == net.minecraft.class_1802.field_8162) return; // AIR

        net.minecraft.class_1799 dropStack = new net.minecraft.class_1799(dropItem, 1);
        inventory.insertOrDrop(dropStack, ctx.getCachedCompanion());
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_DROP: " + blockName + " -> 1x " + dropItem
            + " | inv=" + inventory.getEmptySlotCount() + " empty slots");
    }

    // ==================== Real-Player Mining (novaRealPlayerMining) ====================

    /**
     * If novaRealPlayerMining is true and the FakeServerPlayer is available,
     * breaks the block using FakePlayerMining.breakBlockAsPlayer() instead of
     * direct block removal. Returns true if the real-player path was used.
     */
    private boolean tryRealPlayerMine(net.minecraft.class_310 client, net.minecraft.class_2338 pos,
                                       net.minecraft.class_1799 heldItem) {
        CompanionConfig cfg = PriviZaClient.config;
        // Each missing piece (config, flag, manager, fake player, server) returns false, and the
        // caller then uses the direct break paths.
        if (cfg == null || !cfg.novaRealPlayerMining) return false;
        CompanionManager mgr = PriviZaClient.companionManager;
        if (mgr == null) return false;

        // novaRealPlayerMining requires FakeServerPlayer — no manual fallback
        com.priviza.nms.fake.FakeServerPlayer fake = mgr.getFakeServerPlayer();
        if (fake == null) return false;
        net.minecraft.server.MinecraftServer server = client.method_1576();
        if (server == null) return false;
        return FakePlayerMining.breakBlockAsPlayer(server, fake, pos, heldItem,
            ctx.getInventory(), ctx.getCachedCompanion());
    }

}
