/*
 * Runs after the companion's per-tick logic to record that logic's elapsed time, choose the item
 * shown in its main hand, clear the fishing bobber render position, set a look target and finally
 * run stuck recovery. All state is read through the owning TaskExecutor's getters, so one mode
 * value drives the timing bucket, the hand item and the look target within a single pass. Look
 * targets follow a fixed priority: a live combat target, combat modes without one, mining, fishing
 * states 3 to 6, otherwise none.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.tasks.PerformanceMonitor;
import com.priviza.tasks.TaskExecutor;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Post-tick render syncing for the companion.
 * Handles hand item swapping, fishing bobber, look target, and stuck recovery.
 */
public class RenderSyncHelper {
    private final TaskExecutor parent;

    public RenderSyncHelper(TaskExecutor parent) { this.parent = parent; }

    /**
     * perfSubStart must be a System.nanoTime reading taken before the timed logic; the difference
     * is divided into microseconds, so 2,500,000 ns is recorded as 2500.
     */
    public void tick(class_310 client, CompanionEntity companion, long perfSubStart) {
        BehaviorMode mode = parent.getMode();
        CombatSystem combatSystem = parent.getCombatSystem();
        BuildingSystem buildingSystem = parent.getBuildingSystem();
        MiningSystem miningSystem = parent.getMiningSystem();
        FishingSystem fishingSystem = parent.getFishingSystem();
        PerformanceMonitor perfMonitor = parent.getPerfMonitor();
        CompanionInventory inventory = parent.getInventory();
        class_1799 heldItem = parent.getHeldItem();

        // ── Capture pure AI/logic time since perfSubStart ──────────────────────
        long perfSubUsVal = (System.nanoTime() - perfSubStart) / 1000L;

        // ── Accumulate Pure AI time for perf dashboard ────────────────────────
        if (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING
                || combatSystem.isSingleKillMode()) {
            // The first matching bucket wins: single-kill mode counts as combat in any mode, and a
            // blueprint build only counts when neither combat nor mining applies.
            perfMonitor.addCombatUs(perfSubUsVal);
        } else if (mode == BehaviorMode.MINING) {
            perfMonitor.addMiningUs(perfSubUsVal);
        } else if (buildingSystem.isBuildingBlueprint()) {
            perfMonitor.addBuildUs(perfSubUsVal);
        } else {
            perfMonitor.addFollowUs(perfSubUsVal);
        }

        // ── Hand item: swap to appropriate tool for current mode ───────────────
        if (mode == BehaviorMode.MINING && heldItem.method_7960() && inventory != null) {
            // Only when mining with an empty held item: getEquipped(4) is preferred, then
            // getEquipped(6), otherwise the empty heldItem stays; every other case shows heldItem
            // unchanged.
            class_1799 bestPick = inventory.getEquipped(4);
            if (bestPick != null && !bestPick.method_7960()) {
                companion.setMainHandItem(bestPick);
            } else {
                class_1799 bestAxe = inventory.getEquipped(6);
                companion.setMainHandItem(bestAxe != null && !bestAxe.method_7960() ? bestAxe : heldItem);
            }
        } else {
            companion.setMainHandItem(heldItem);
        }

        // ── Fishing bobber: clear render pos in fishing states 0-2 ────────────
        if (fishingSystem.getFishingState() == 0
                || fishingSystem.getFishingState() == 1
                || fishingSystem.getFishingState() == 2) {
            // States 0 to 2 clear the bobber render position on every tick; other states leave it
            // as set elsewhere.
            companion.setFishingBobberRenderPos(null);
        }

        // The look target is chosen after the hand item and before stuck recovery, which runs on
        // every tick with the global tick count.
        syncLookTarget(companion, client, mode, combatSystem, miningSystem, fishingSystem);

        // ── Stuck detection & auto-recovery (runs every tick regardless of mode) ──
        parent.getMovementSystem().tickStuckRecovery(client, companion, parent.getGlobalTick());
    }

    /**
     * Sets the companion's look target for this frame based on current mode.
     */
    private void syncLookTarget(CompanionEntity companion, class_310 client, BehaviorMode mode,
                                CombatSystem combatSystem, MiningSystem miningSystem,
                                FishingSystem fishingSystem) {
        // ── Look target ───────────────────────────────────────────────────────
        if (combatSystem.getCombatTarget() != null && combatSystem.getCombatTarget().method_5805()
                && (mode == BehaviorMode.COMBAT
                    || mode == BehaviorMode.DEFENDING
                    || combatSystem.isSingleKillMode())) {
            // The look point adds half of the target's method_17682 value to the second
            // coordinate, while smoothFacePos turns toward the unshifted position; a target for
            // which method_5805 is false falls to the next branch.
            companion.setLookTarget(CompanionEntity.entityPos(combatSystem.getCombatTarget())
                .method_1031(0, combatSystem.getCombatTarget().method_17682() * 0.5, 0));
            MovementSystem.smoothFacePos(companion, CompanionEntity.entityPos(combatSystem.getCombatTarget()));
        } else if (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING) {
            // No live target: look two blocks ahead in the facing direction
            class_2350 facing = CompanionEntity.dirFromYaw(companion.method_36454());
            // The point comes from dirFromYaw of method_36454, offset 2 along that direction from
            // method_24515 and then taken through method_10084.
            class_2338 ahead = companion.method_24515().method_10079(facing, 2).method_10084();
            companion.setLookTarget(class_243.method_24953(ahead));
        } else if (mode == BehaviorMode.MINING) {
            syncMiningLookTarget(companion, miningSystem);
        } else if (fishingSystem.getFishingState() >= 3
                && fishingSystem.getFishingState() <= 6) {
            // Prefers the bobber position, then water found by findAdjacentWater next to the
            // fishing spot; the look point adds 0.5, 1.0 and 0.5 to that block's coordinates.
            class_2338 lookTarget = fishingSystem.getFishingBobberPos() != null ? fishingSystem.getFishingBobberPos()
                : fishingSystem.getFishingSpot() != null ? fishingSystem.findAdjacentWater(client, fishingSystem.getFishingSpot()) : null;
            if (lookTarget != null) {
                companion.setLookTarget(new class_243(
                    lookTarget.method_10263() + 0.5, lookTarget.method_10264() + 1.0, lookTarget.method_10260() + 0.5));
            } else {
                companion.setLookTarget(null);
            }
        } else {
            companion.setLookTarget(null);
        }
    }

    /**
     * Sets the mining-mode look target.
     */
    private void syncMiningLookTarget(CompanionEntity companion, MiningSystem miningSystem) {
        // Fallback chain: mining target, then tunnel target, then last mined position, then the
        // current tree log.
        class_2338 lookBlock = miningSystem.getMiningTarget();
        if (lookBlock == null) lookBlock = miningSystem.getTunnelTarget();
        if (lookBlock == null) lookBlock = miningSystem.getLastMinedPos();
        // When chopping wood, look at the current log of the tree being chopped.
        if (lookBlock == null && miningSystem.isMiningWood()) {
            WoodChoppingSystem wcs = parent.getWoodChoppingSystem();
            if (wcs != null) {
                List<class_2338> logs = wcs.getCurrentTreeLogs();
                int idx = wcs.getCurrentTreeIndex();
                // The range check means an index outside the log list gives no target instead of
                // an exception.
                if (logs != null && idx >= 0 && idx < logs.size()) {
                    lookBlock = logs.get(idx);
                }
            }
        }
        if (lookBlock != null) {
            // Both the look target and the smooth turn use the same point from method_24953.
            companion.setLookTarget(class_243.method_24953(lookBlock));
            MovementSystem.smoothFacePos(companion, class_243.method_24953(lookBlock));
        } else {
            // Fallback: look two blocks ahead in the facing direction
            class_2350 facing = CompanionEntity.dirFromYaw(companion.method_36454());
            class_2338 ahead = companion.method_24515().method_10079(facing, 2).method_10084();
            companion.setLookTarget(class_243.method_24953(ahead));
        }
    }
}
