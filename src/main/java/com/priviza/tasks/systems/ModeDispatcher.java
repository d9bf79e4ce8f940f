package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Mode dispatch logic for TaskExecutor.
 *
 * Owns the per-mode behavior (MINING, COMBAT, FARMING, EXPLORING,
 * FOLLOWING/guard/auto-combat) so TaskExecutor can focus on coordination.
 * Each mode tick method reads TaskExecutor state via its getters/setters
 * and delegates movement/combat to systems.
 *
 * Not a Recoverable.
 */
public class ModeDispatcher {

    /**
     * All mode state is read from and written back through the parent; this class keeps only the
     * explore target.
     */
    private final TaskExecutor parent;

    // Exploration target — cached between ticks so the companion
    // keeps walking in a persistent direction until she reaches it.
    private class_243 exploreTarget = null;

    public ModeDispatcher(TaskExecutor parent) {
        this.parent = parent;
    }

    // ─── Mode dispatch (called by TaskExecutor.tick) ──────────────────────────

    /**
     * Dispatches to the per-mode tick method based on current BehaviorMode.
     *
     * @return nanosecond timestamp taken before mode dispatch (used for profiling)
     */
    public long tickModeSwitch(class_310 client, CompanionEntity companion) {
        // Taken before any mode work, so the caller can measure the dispatch cost from it.
        long perfSubStart = System.nanoTime();
        BehaviorMode mode = parent.getMode();

        CombatSystem combatSystem = parent.getCombatSystem();
        MiningSystem miningSystem = parent.getMiningSystem();
        ChestSystem chestSystem = parent.getChestSystem();
        FishingSystem fishingSystem = parent.getFishingSystem();
        ItemCollectionSystem itemCollectionSystem = parent.getItemCollectionSystem();
        AmbientSystem ambientSystem = parent.getAmbientSystem();
        boolean passiveMode = parent.isPassiveMode();
        // Passive flag and global tick are read once per dispatch and passed down as plain values.
        long globalTick = parent.getGlobalTick();

        switch (mode) {
            case MINING, CHOPPING -> tickMiningMode(client, companion, combatSystem,
                    miningSystem, chestSystem, fishingSystem,
                    passiveMode, globalTick);

            // DEFENDING shares the combat path, so the passive-mode rules below also apply to it.
            case COMBAT, DEFENDING -> tickCombatMode(client, companion,
                    combatSystem, passiveMode);

            case FARMING -> {
                FarmingSystem farmingSystem = parent.getFarmingSystem();
                farmingSystem.doFarm(client, companion);
            }

            case EXPLORING -> doExplore(client, companion);

            // FOLLOWING and every mode not listed above land here.
            default -> tickFollowingMode(client, companion,
                    combatSystem, itemCollectionSystem,
                    fishingSystem, ambientSystem,
                    passiveMode, globalTick);
        }

        return perfSubStart;
    }

    // ─── Per-mode mode tick methods ───────────────────────────────────────────

    /**
     * Handles the MINING dispatch case.
     * Runs lightweight hostile-proximity check, auto-deposit, then doMine.
     */
    private void tickMiningMode(class_310 client, CompanionEntity companion,
            CombatSystem combatSystem, MiningSystem miningSystem,
            ChestSystem chestSystem, FishingSystem fishingSystem,
            boolean passiveMode, long globalTick) {
        // Lightweight hostile proximity check every ~10 ticks
        miningSystem.setCombatScanCooldown(miningSystem.getCombatScanCooldown() - 1);
        // The cooldown is decremented before the check, so with a reset value of 10 a scan runs on
        // every 10th call.
        if (miningSystem.getCombatScanCooldown() <= 0) {
            miningSystem.setCombatScanCooldown(10);
            // Scan position: player's position in passive mode, companion's in combat mode
            double scanRange = passiveMode ? 6.0 : 8.0;
            class_243 scanCenter = passiveMode
                    ? CompanionEntity.entityPos(client.field_1724)
                    : companion.getPos();
            class_1297 threat = combatSystem.findHostileWithPriority(client.field_1687, scanCenter, scanRange);
            if (threat != null) {
                // Threats within 4 blocks are engaged without a line-of-sight check; farther ones
                // need it.
                double threatDistPre = companion.getPos().method_1022(CompanionEntity.entityPos(threat));
                // Point-blank threats bypass the line-of-sight check
                if (threatDistPre > 4.0) {
                    // Threat is far — require line of sight before engaging combat
                    if (!companion.method_6057(threat)) {
                        threat = null; // No LOS: skip this threat
                    }
                } else if (NovaLogger.isDebugEnabled()) {
                    TaskExecutor.debugLog("AUTO_COMBAT: Point-blank threat (" + (int)threatDistPre + " blocks) — skipping LOS check");
                }
            }
            if (threat != null) {
                double threatDist = companion.getPos().method_1022(
                        CompanionEntity.entityPos(threat));
                if (NovaLogger.isDebugEnabled()) {
                    TaskExecutor.debugLog("AUTO_COMBAT: Hostile '" + threat.method_5864().method_35050()
                            + "' detected at dist=" + (int)threatDist + " — switching to combat");
                }
                // Interrupt fishing if active
                if (fishingSystem.getFishingState() != 0) {
                    fishingSystem.stopFishing(client);
                    HudMessageManager.addHudMessage("Fish later — we've got company!",
                            HudMessageManager.MessageType.STATUS);
                    TaskExecutor.debugLog("FISHING: Interrupted by auto-combat");
                }
                // Remember that mining was interrupted so it can resume after the fight
                miningSystem.setMiningInterruptedForCombat(true);
                // Temporarily switch to COMBAT mode to handle the fight
                miningSystem.setSavedModeBeforeCombat(parent.getMode());
                combatSystem.engageNewTarget(threat);
                parent.setModeRaw(BehaviorMode.COMBAT);
                companion.setStatusText("Threat! Fighting!");
                parent.tickCombatFSM(client, companion);
                return;
            }
        }
        // Auto-deposit: only check inventory every 40 ticks (2 seconds)
        CompanionInventory inventory = parent.getInventory();
        // Checked only on ticks divisible by 40, and only at 3 or fewer empty slots. A null
        // inventory skips the deposit and goes straight to mining.
        if (!chestSystem.isAutoDepositDisabled() && globalTick % 40L == 0 && inventory != null
                && inventory.getEmptySlotCount() <= 3) {
            // Inventory almost full — find nearest known chest for deposit
            WorldMemory mem = WorldMemory.getInstance();
            class_2338 nearestChest = null;
            // Only recorded chests closer than 30 count. Unparseable keys are skipped, and on a
            // tie the first chest found is kept.
            double bestDist = 30.0;
            for (Map.Entry<String, List<String>> entry : mem.getAllChests().entrySet()) {
                class_2338 chestPos = WorldMemory.parseChestKey(entry.getKey());
                if (chestPos == null) continue;
                double d = companion.method_24515().method_19455(chestPos);
                if (d < bestDist) { bestDist = d; nearestChest = chestPos; }
            }
            // Fallback to world scan if no recorded chest found
            if (nearestChest == null) {
                // A world scan is used only when no recorded chest qualified.
                nearestChest = parent.findNearestChest(client.field_1687, companion.method_24515());
            }
            if (nearestChest != null) {
                if (NovaLogger.isDebugEnabled()) {
                    TaskExecutor.debugLog("AUTO_DEPOSIT: Inventory almost full ("
                            + inventory.getEmptySlotCount() + " empty). Depositing to chest at "
                            + nearestChest.method_23854());
                }
                // Save current mining position and direction so we resume here after depositing
                chestSystem.setSavedMiningPos(companion.method_24515());
                chestSystem.setSavedTunnelPhase(miningSystem.getTunnelPhase());
                chestSystem.setSavedTunnelDir(miningSystem.getTunnelDir());
                chestSystem.setSavedTunnelTarget(miningSystem.getTunnelTarget());
                chestSystem.setAutoDepositChestPos(nearestChest);
                chestSystem.setAutoDepositPending(true);
                String nick = mem.getChestNickname(nearestChest);
                String label = nick != null ? "'" + nick + "'" : "the chest";
                if (client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                            "Inventory's getting full! Dropping stuff off at " + label + "...",
                            HudMessageManager.MessageType.STATUS);
                }
                // With no chest found at all, control falls through and mining continues; the
                // check repeats 40 ticks later.
                return; // Handled deposit — next tick will walk there
            }
        }
        miningSystem.doMine(client, companion);
    }

    /**
     * Handles the COMBAT / DEFENDING dispatch case.
     * Passive mode: only fights retaliation target.
     * Normal mode: full combat FSM.
     */
    private void tickCombatMode(class_310 client, CompanionEntity companion,
            CombatSystem combatSystem, boolean passiveMode) {
        // In passive mode, a dead or missing retaliation target clears both targets and forces
        // FOLLOWING, even when the mode was DEFENDING.
        if (passiveMode) {
            // Passive mode: only fight retaliation target (she was hit)
            // Don't seek out hostiles even if combatTarget was set before passive was enabled
            if (combatSystem.getRetaliationTarget() != null
                    && combatSystem.getRetaliationTarget().method_5805()) {
                combatSystem.setCombatTarget(combatSystem.getRetaliationTarget());
                parent.tickCombatFSM(client, companion);
            } else {
                // Retaliation target dead or gone — return to following
                combatSystem.setRetaliationTarget(null);
                combatSystem.setCombatTarget(null);
                parent.setModeRaw(BehaviorMode.FOLLOWING);
                companion.setStatusText("Passive — not fighting");
                TaskExecutor.debugLog("PASSIVE: Retaliation target gone — returning to passive FOLLOWING");
            }
        } else {
            parent.tickCombatFSM(client, companion);
        }
    }

    /**
     * Handles the FOLLOWING / default dispatch case.
     * Covers: sleep, guard mode, auto-combat, pickup, single-kill,
     * then combat or follow.
     */
    private void tickFollowingMode(class_310 client, CompanionEntity companion,
            CombatSystem combatSystem, ItemCollectionSystem itemCollectionSystem,
            FishingSystem fishingSystem, AmbientSystem ambientSystem,
            boolean passiveMode, long globalTick) {
        // Nova resting at night
        if (ambientSystem.isNovaResting()) {
            // Resting takes precedence over guard, auto-combat, pickup and following.
            companion.setStatusText("Sleeping...");
            return; // Don't do anything else while sleeping
        }
        // Guard mode: attack aggro'd hostiles OR patrol a route
        if (combatSystem.isGuardMode() && client.field_1724 != null) {
            tickGuardMode(client, companion, combatSystem);
            return;
        } else if (!passiveMode && globalTick % 20L == 0 && combatSystem.getCombatTarget() == null
                && !combatSystem.isSingleKillMode() && client.field_1724 != null) {
            // AUTO-COMBAT: Check for hostile mobs every ~1 second and attack them
            double novaDistToPlayer = companion.getPos().method_1022(
                    CompanionEntity.entityPos(client.field_1724));
            // Auto-combat runs on ticks divisible by 20, only with no current target and outside
            // single-kill. The companion must be within 15 of the player, and the threat within 15
            // of the companion.
            if (novaDistToPlayer < 15.0) { // Only if Nova is in the area
                // Scan 8 blocks around the PLAYER'S position
                class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
                class_1297 threat = combatSystem.findHostileWithPriority(client.field_1687, playerPos, 8.0);
                if (threat != null) {
                    // Only attack if within reasonable distance of Nova
                    double td = companion.getPos().method_1022(CompanionEntity.entityPos(threat));
                    if (td < 15.0) {
                        if (NovaLogger.isDebugEnabled()) {
                            TaskExecutor.debugLog("AUTO_COMBAT_FOLLOW: " + threat.method_5864().method_35050()
                                    + " at dist=" + (int)td);
                        }
                        combatSystem.engageNewTarget(threat);
                        parent.setModeRaw(BehaviorMode.COMBAT);
                        parent.tickCombatFSM(client, companion);
                        return;
                    }
                }
            }
        }
        // Pickup nearby items when in pickup mode
        if (itemCollectionSystem.isPickupMode() && client.field_1687 != null && globalTick % 10L == 0) {
            class_238 pickBox = class_238.method_30048(
                    companion.getPos(), 15, 5, 15);
            List<class_1542> drops = client.field_1687.method_8390(
                    class_1542.class, pickBox, item -> item.method_5805() && item.field_6012 > 4);
            if (!drops.isEmpty()) {
                class_1542 nearest = drops.stream()
                        .min(Comparator.comparingDouble(d -> d.method_5858(companion)))
                        .orElse(null);
                if (nearest != null) {
                    double dropDist = companion.getPos().method_1022(CompanionEntity.entityPos(nearest));
                    // Within 1.5 blocks the companion stops steering; the pickup itself happens
                    // elsewhere.
                    if (dropDist > 1.5) {
                        parent.moveTo(companion, CompanionEntity.entityPos(nearest), 0.25f, client.field_1687);
                        companion.setStatusText("Collecting drops...");
                    }
                }
            } else itemCollectionSystem.setPickupMode(false);
        }
        // Single-kill: continue combat until target is dead
        if (!passiveMode && combatSystem.isSingleKillMode() && combatSystem.getCombatTarget() != null
                && combatSystem.getCombatTarget().method_5805()) {
            parent.tickCombatFSM(client, companion);
        } else if (!passiveMode && combatSystem.getCombatTarget() != null && combatSystem.getCombatTarget().method_5805()) {
            parent.tickCombatFSM(client, companion);
        } else {
            // Skip setHeldItem if fishing is active (fishing holds rod)
            if (fishingSystem.getFishingState() == 0) {
                parent.setHeldItem(class_1799.field_8037);
            }
            parent.getMovementSystem().doFollow(client, companion);
        }
    }

    /**
     * Handles guard mode: attack aggro'd hostiles within range,
     * patrol a route if active, or hover near the player.
     */
    private void tickGuardMode(class_310 client, CompanionEntity companion,
            CombatSystem combatSystem) {
        // Check for hostile mobs within scan radius (15 for patrol, configured range for regular guard)
        class_243 scanCenter = combatSystem.isPatrolActive()
                ? companion.getPos() : CompanionEntity.entityPos(client.field_1724);
        // Patrol scans 15 blocks around the companion; plain guard uses the configured range
        // around the player.
        double scanRange = combatSystem.isPatrolActive()
                ? 15.0 : TaskExecutor.gcfg().guardAttackRange;
        class_1297 threat = combatSystem.findHostileWithPriority(client.field_1687, scanCenter, scanRange);
        if (threat != null) {
            // Threat detected: engage in combat
            if (NovaLogger.isDebugEnabled()) {
                TaskExecutor.debugLog("GUARD: Hostile '" + threat.method_5864().method_35050()
                        + "' detected within " + (int)scanRange + " blocks — attacking!");
            }
            combatSystem.engageNewTarget(threat);
            parent.setModeRaw(BehaviorMode.COMBAT);
            companion.setStatusText("Threat! Defending!");
            parent.tickCombatFSM(client, companion);
        } else if (combatSystem.isPatrolActive()) {
            // No threat: walk to next patrol waypoint
            class_243 waypoint = combatSystem.getCurrentPatrolWaypoint();
            if (waypoint != null) {
                double distToWp = companion.getPos().method_1022(waypoint);
                if (distToWp < 2.0) {
                    // Reached waypoint — advance to next
                    combatSystem.advancePatrolWaypoint();
                    int idx = combatSystem.getPatrolWaypointIndex();
                    // Build direction label for cardinal waypoints
                    String[] dirs = {"East", "South", "West", "North"};
                    // The index must be non-negative. The modulo keeps the label in range for any
                    // waypoint count, e.g. index 5 gives South.
                    companion.setStatusText("Patrolling " + dirs[idx % 4] + "...");
                } else {
                    // Walk to waypoint
                    parent.moveTo(companion, waypoint, 0.20f, client.field_1687);
                    companion.setStatusText("Patrolling...");
                }
            }
        } else {
            // No threat, not patrolling: hover near player
            double distToPlayer = companion.getPos().method_1022(
                    CompanionEntity.entityPos(client.field_1724));
            // Beyond 5 blocks the companion heads for a point offset (2, 0, 0) from the player.
            if (distToPlayer > 5.0) {
                parent.moveTo(companion, CompanionEntity.entityPos(client.field_1724)
                        .method_1031(2, 0, 0), 0.20f, client.field_1687);
                companion.setStatusText("Guarding you!");
            } else {
                companion.setStatusText("On guard!");
            }
        }
    }

    // ─── Explore mode ─────────────────────────────────────────────────────────

    /**
     * Explore mode: Nova wanders in a persistent direction. She picks a
     * random land point 10–25 blocks away, walks toward it, and only picks
     * a new target when she arrives within 2 blocks.
     */
    private void doExplore(class_310 client, CompanionEntity companion) {
        parent.setHeldItem(class_1799.field_8037); // explore holds nothing

        // A new target is picked only when there is none or the companion is within 2 blocks of
        // it.
        if (exploreTarget == null || companion.getPos().method_1022(exploreTarget) < 2.0) {
            // Pick a new target up to 25 blocks away in a random direction
            exploreTarget = findLandTarget(client.field_1687, companion.getPos());
        }

        parent.moveTo(companion, exploreTarget, 0.18f, client.field_1687);
        companion.setStatusText("Exploring...");
    }

    /** Picks a random non-liquid ground target up to 25 blocks away in a random direction. */
    private class_243 findLandTarget(class_638 world, class_243 from) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < 10; i++) {
            double angle  = random.nextDouble() * Math.PI * 2;
            // Distance falls in [10, 25): 10 plus up to 15.
            double distance = 10 + random.nextDouble() * 15; // 10–25 block range
            // Sine drives x and cosine drives z, so angle 0 heads toward +z.
            double tx = from.field_1352 + Math.sin(angle) * distance;
            double tz = from.field_1350 + Math.cos(angle) * distance;
            double groundY = parent.getMovementSystem().findGroundY(world, class_2338.method_49637(tx, from.field_1351, tz));
            // A ground Y of 0 or below is treated as not found, and that attempt is discarded.
            if (groundY > 0) {
                class_2248 groundBlock = world.method_8320(
                        class_2338.method_49637(tx, groundY - 1, tz)).method_26204();
                // The block just below the ground Y must not be either excluded block type.
                if (groundBlock != class_2246.field_10382
                        && groundBlock != class_2246.field_10164) {
                    return new class_243(tx, groundY, tz);
                }
            }
        }
        // Fallback: small random step
        return from.method_1031(
                random.nextGaussian() * 3.0, 0,
                random.nextGaussian() * 3.0);
    }
}
