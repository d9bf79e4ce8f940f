package com.priviza.tasks.systems;

import com.priviza.combat.CombatStateMachine;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Drives the combat state machine: player leash, target (re-)arming,
 * resuming mining or following when combat ends, and reactive self-defense.
 */
public class CombatOrchestrator {

    private final TaskExecutor tasks;

    /**
     * The value -1 makes the first call always run, as long as the global tick never equals -1.
     */
    private long lastCombatFSMTick = -1;

    public CombatOrchestrator(TaskExecutor tasks) {
        this.tasks = tasks;
    }

    public void tickCombatFSM(class_310 mc, CompanionEntity companion) {
        // Run at most once per global tick
        if (tasks.getGlobalTick() == lastCombatFSMTick) return;
        // The tick is recorded before the leash check so that a leash disengage also uses up this
        // tick's single run.
        lastCombatFSMTick = tasks.getGlobalTick();
        // Combat leash: disengage if the companion has drifted too far from the player.
        {
            CombatSystem combatSystem = tasks.getCombatSystem();
            MiningSystem miningSystem = tasks.getMiningSystem();
            // Single-kill missions bypass the player leash
            if (mc.field_1724 != null && !combatSystem.isSingleKillMode()) {
                double distToPlayer = companion.getPos().method_1022(
                        CompanionEntity.entityPos(mc.field_1724));
                // Disengage when more than 30 blocks from the player.
                // Point-blank exception — if an active target is within 5 blocks,
                // combat continues even if Nova has wandered 30+ blocks from the player.
                boolean pointBlankThreat = false;
                if (combatSystem.getCombatTarget() != null && combatSystem.getCombatTarget().method_5805()) {
                    double distToTarget = companion.getPos().method_1022(
                            CompanionEntity.entityPos(combatSystem.getCombatTarget()));
                    pointBlankThreat = distToTarget < 5.0;
                }
                // Both conditions must hold. A live target within 5 blocks keeps the fight going
                // at any distance from the player; a dead or missing target does not.
                if (distToPlayer > 30 && !pointBlankThreat) {
                    if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("COMBAT_LEASH: Nova " + (int) distToPlayer + " blocks from player — disengaging auto-combat");
                    combatSystem.getCombatFSM().forceExit();
                    // The target must be cleared as well as the FSM exited. Otherwise the arm
                    // check below would re-engage the same live target on the next tick and undo
                    // the leash.
                    combatSystem.setCombatTarget(null);
                    tasks.setHeldItem(class_1799.field_8037);
                    // Resume mining if it was interrupted by combat, otherwise return to FOLLOWING
                    if (miningSystem.isMiningInterruptedForCombat()) {
                        miningSystem.setMiningInterruptedForCombat(false);
                        // If no mode was saved, the companion falls back to MINING rather than
                        // leaving the mode unset.
                        BehaviorMode resumeMode = miningSystem.getSavedModeBeforeCombat() != null ? miningSystem.getSavedModeBeforeCombat() : BehaviorMode.MINING;
                        tasks.setMode(resumeMode);
                        companion.setMode(resumeMode);
                        miningSystem.setSavedModeBeforeCombat(null);
                        companion.setStatusText("Back to mining!");
                        if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("COMBAT_LEASH: Resuming mining after leash disengage");
                    } else {
                        tasks.setMode(BehaviorMode.FOLLOWING);
                        companion.setMode(BehaviorMode.FOLLOWING);
                    }
                    // Returning here skips the FSM tick for this global tick, so no combat action
                    // runs after disengaging.
                    return;
                }
            }
        }

        // Tick the combat FSM
        CombatSystem combatSys = tasks.getCombatSystem();
        MiningSystem miningSys = tasks.getMiningSystem();
        // Arm the FSM when a live combat target is set but the FSM is not in combat.
        if (combatSys.getCombatTarget() != null && combatSys.getCombatTarget().method_5805() &&
            !combatSys.getCombatFSM().isInCombat()) {
            combatSys.getCombatFSM().engageTarget(combatSys.getCombatTarget());
        }
        // This covers the case the first check misses: the FSM still reports being in combat but
        // holds no target.
        if (combatSys.getCombatFSM().getTarget() == null && combatSys.getCombatTarget() != null && combatSys.getCombatTarget().method_5805()) {
            // FSM lost its target but combatTarget is still valid — re-arm
            combatSys.getCombatFSM().engageTarget(combatSys.getCombatTarget());
        }
        combatSys.getCombatFSM().tick();
        // The FSM's target is the source of truth. Once the FSM drops or changes its target,
        // combatTarget follows on this same tick, so the re-arm checks above never revive a target
        // the FSM has finished with.
        combatSys.setCombatTarget(combatSys.getCombatFSM().getTarget());

        // When the FSM exits, resume mining if it was interrupted, otherwise return to following.
        if (!combatSys.getCombatFSM().isInCombat()) {
            // A resume of interrupted mining takes priority and happens whatever the current mode
            // is. Only the plain end of a fight is limited to COMBAT or DEFENDING.
            if (miningSys.isMiningInterruptedForCombat()) {
                TaskExecutor.debugLog("CSM: Combat over — resuming mining");
                miningSys.setMiningInterruptedForCombat(false);
                BehaviorMode resumeMode = miningSys.getSavedModeBeforeCombat() != null ? miningSys.getSavedModeBeforeCombat() : BehaviorMode.MINING;
                tasks.setMode(resumeMode);
                companion.setMode(resumeMode);
                miningSys.setSavedModeBeforeCombat(null);
                combatSys.setCombatTarget(null);
                tasks.setHeldItem(class_1799.field_8037);
                companion.setStatusText("Back to mining!");
            } else if (tasks.getMode() == BehaviorMode.COMBAT || tasks.getMode() == BehaviorMode.DEFENDING) {
                // Normal combat end — no mining to resume; a kill order ends with it
                combatSys.setSingleKillMode(false);
                tasks.setMode(BehaviorMode.FOLLOWING);
                companion.setMode(BehaviorMode.FOLLOWING);
                combatSys.setCombatTarget(null);
                tasks.setHeldItem(class_1799.field_8037);
                companion.setStatusText("Area clear!");
            }
        } else if (combatSys.getCombatTarget() != null && combatSys.getCombatTarget().method_5805()) {
            // Active combat — face target and equip the best weapon
            tasks.smoothFacePos(companion, CompanionEntity.entityPos(combatSys.getCombatTarget()));
            net.minecraft.class_1799 weapon = tasks.getInventory().getBestTool("sword");
            if (weapon.method_7960()) weapon = tasks.getInventory().getBestTool("axe");
            // The empty stack is the last resort and leaves the companion unarmed.
            tasks.setHeldItem(weapon); // sword → axe → fist (empty) as last resort
        }
    }

    // ================================================================
    // KILL TARGET
    // ================================================================

    /**
     * Set a specific entity as the kill target — engages it immediately in single-kill mode,
     * records its mob type and switches to COMBAT mode.
     */
    public void setKillTarget(class_1297 entity) {
        CombatSystem combatSys = tasks.getCombatSystem();
        combatSys.engageNewTarget(entity);
        combatSys.setSingleKillMode(true);
        // Single-kill mode is set, but the single-target-only flag is cleared; both are reset
        // again by clearCombatTarget.
        combatSys.setSingleTargetOnly(false);
        // The mob type is stored in lowercase, so later comparisons against it must also use
        // lowercase.
        combatSys.setLastKilledMobType(entity.method_5864().method_35050().toLowerCase());
        tasks.setMode(BehaviorMode.COMBAT);
        if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("COMBAT: setKillTarget type=" + combatSys.getLastKilledMobType() +
                " id=" + entity.method_5628());
    }

    /**
     * Immediately clear all combat state — used when the player issues a stop command.
     * Also resets single-kill and group-fight state so the companion
     * does not autonomously re-engage the next mob in a group.
     */
    public void clearCombatTarget() {
        CombatSystem combatSys = tasks.getCombatSystem();
        combatSys.setCombatTarget(null);
        combatSys.setSingleKillMode(false);
        combatSys.setSingleTargetOnly(false);
        combatSys.setLastKilledMobType(null);
        // Force-melee is cleared here, whereas retaliation only resets its force-melee state.
        combatSys.setForceMelee(false);
        combatSys.resetSwatState();
        combatSys.setLastDamageSource(null);
        // Reset kiting state
        combatSys.setKitingActive(false);
        combatSys.setKitingTickCounter(0);
        combatSys.setKiteDirection(null);
        // Reset shield-cycle state
        combatSys.setShieldCycleTotalTicks(0);
        // Reset multiplayer melee target tracking
        combatSys.resetMpMeleeTracking();
        TaskExecutor.debugLog("COMBAT: Force-cleared by player stop command (group fight state also cleared)");
    }

    /**
     * Passive self-defense: retaliate against the attacker and switch to DEFENDING mode.
     * Stops fishing first if the companion was fishing.
     */
    public void setRetaliationTarget(class_1297 attacker) {
        // Null or dead attackers are ignored outright, so fishing is not interrupted for them.
        if (attacker == null || !attacker.method_5805()) return;
        CombatSystem combatSys = tasks.getCombatSystem();
        // If fishing when attacked, stop fishing and announce it before fighting.
        com.priviza.tasks.systems.FishingSystem fishingSys = tasks.getFishingSystem();
        // Any non-zero fishing state counts as fishing in progress.
        if (fishingSys.getFishingState() != 0) {
            class_310 mc = tasks.mc();
            tasks.getFishingSystem().stopFishing(mc);
            HudMessageManager.addHudMessage("Fish later — we've got company!",
                    HudMessageManager.MessageType.STATUS);
            if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("FISHING: Interrupted by combat — retaliating against "
                    + attacker.method_5864().method_35050());
        }
        combatSys.setRetaliationTarget(attacker);
        combatSys.engageNewTarget(attacker);
        combatSys.resetForceMeleeState();
        // Switch the companion to DEFENDING mode
        CompanionEntity companion = tasks.getCachedCompanion();
        // The combat state above is set even when there is no cached companion; in that case only
        // the mode and status are left unchanged.
        if (companion == null) return;
        tasks.setMode(BehaviorMode.DEFENDING);
        companion.setMode(BehaviorMode.DEFENDING);
        companion.setStatusText("Self-defense!");
        if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("PASSIVE_SELF_DEFEND: Retaliating against " +
                attacker.method_5864().method_35050());
    }

    public boolean hasLineOfSight(class_310 mc, CompanionEntity companion, class_1297 target) {
        // With no loaded world, the target counts as not visible.
        if (mc.field_1687 == null || target == null) return false;
        class_243 from = new class_243(companion.method_23317(), companion.method_23318() + companion.method_5751(), companion.method_23321());
        // The line runs from the companion's eye height to half the target's height.
        class_243 to = CompanionEntity.entityPos(target).method_1031(0, target.method_17682() * 0.5, 0);
        class_243 diff = to.method_1020(from);
        double dist = diff.method_1033();
        // Below 2 blocks the loop would sample nothing, so the result would be true anyway. This
        // return just makes that explicit.
        if (dist < 2) return true; // Too close — trivially visible
        class_243 step = diff.method_1029();
        // Walk blocks along the line from companion → target, checking for solid collisions
        for (double t = 1.0; t < dist - 1.0; t += 1.0) {
            class_243 point = from.method_1019(step.method_1021(t));
            class_2338 bp = class_2338.method_49637(point.field_1352, point.field_1351, point.field_1350);
            class_2680 state = mc.field_1687.method_8320(bp);
            // A sampled block blocks sight only when its state passes the solidity test and it is
            // also not air.
            if (state.method_26225() && !state.method_26215()) return false;
        }
        return true;
    }

    /**
     * Returns true if the companion has at least one arrow available (in inventory or equipped slot).
     */
    public boolean hasArrows() {
        CompanionInventory inv = tasks.getInventory();
        net.minecraft.class_1799 equipped = inv.getEquipped(3);
        if (!equipped.method_7960()) return true; // Equipped slot 3 is filled — assume arrows
        return inv.count(class_1802.field_8107) > 0; // Check inventory for arrows
    }

    public CombatStateMachine.CombatActions createCombatActions(class_310 mc, CompanionEntity companion) {
        // Wire every FSM action to the real companion systems.
        TaskExecutor self = tasks;
        CombatSystem combatSystem = tasks.getCombatSystem();
        CompanionInventory inventory = tasks.getInventory();
        return new CombatStateMachine.CombatActions() {
            // Prefer the cached companion over the one passed in when it is available.
            private CompanionEntity comp() { return self.getCachedCompanion() != null ? self.getCachedCompanion() : companion; }

            @Override
            public void moveTo(class_243 pos, float speed) {
                self.systemMoveTo(comp(), pos, speed, mc.field_1687);
            }

            @Override
            public void meleeAttack(class_1297 target) {
                combatSystem.setCombatTarget(target);
                combatSystem.doMeleeAttack(mc, comp());
            }

            @Override
            public void rangedAttack(class_1297 target) {
                combatSystem.setCombatTarget(target);
                // The bow is equipped before every ranged attack, so the held item always follows
                // the best bow the inventory has.
                self.setHeldItem((inventory.getBestTool("bow")));
                combatSystem.doRangedAttack(mc, comp(), 3.0f);
            }

            @Override
            public void raiseShield() { combatSystem.setShieldBlocking(true); }

            @Override
            public void lowerShield() {
                combatSystem.setShieldBlocking(false);
                // The block tick count is reset together with lowering, so the next raise starts
                // counting from zero.
                combatSystem.setShieldBlockTicks(0);
            }

            @Override
            public void eat() {
                // Delegate to the food system.
                self.getFoodHungerSystem().tryEatFromInventory(mc);
            }

            @Override
            public net.minecraft.class_1297 findBestTarget(double range) {
                // Priority-aware hostile search around the companion.
                return combatSystem.findHostileWithPriority(mc.field_1687, comp().getPos(), range);
            }

            @Override
            public boolean hasLineOfSight(net.minecraft.class_1297 target) {
                return CombatOrchestrator.this.hasLineOfSight(mc, comp(), target);
            }

            @Override
            public double getHealthPercent() {
                // Use the current companion reference.
                CompanionEntity current = comp();
                float hp = current.method_6032();
                float max = current.method_6063();
                // A max health of 0 returns 0.0 instead of dividing by zero. For example, 10 of 20
                // gives 0.5.
                return max > 0 ? hp / max : 0.0;
            }

            @Override
            public boolean hasBow() {
                return !inventory.getBestTool("bow").method_7960();
            }

            @Override
            public boolean hasShield() {
                return combatSystem.isCombatHasShieldCached();
            }

            @Override
            public boolean hasFood() {
                return inventory.hasFood();
            }

            @Override
            public boolean hasArrows() {
                return CombatOrchestrator.this.hasArrows();
            }

            @Override
            public void setStatusText(String text) {
                // Apply the status text to the current companion reference.
                comp().setStatusText(text);
            }

            @Override
            public void debugLog(String msg) { TaskExecutor.debugLog(msg); }

            @Override
            public void abandonMob(net.minecraft.class_1297 mob) {
                // Blacklist the unreachable mob so it isn't re-selected right away.
                if (mob != null) {
                    // Each entry is keyed by the mob's identifier and stores the current global
                    // tick. How long the entry lasts is decided wherever the map is read.
                    combatSystem.getRecentlyAbandonedMobs().put(mob.method_5628(), tasks.getGlobalTick());
                    TaskExecutor.debugLog("CSM_ABANDON: Blacklisted "
                        + mob.method_5864().method_35050()
                        + " id=" + mob.method_5628() + " for 120s");
                }
            }

            @Override
            public class_243 getPosition() {
                return comp().getPos();
            }

            @Override
            public class_243 getPlayerPosition() {
                return mc.field_1724 != null
                    ? CompanionEntity.entityPos(mc.field_1724) : null;
            }

            // Always ready when an integrated server is running (singleplayer);
            // otherwise require the player's attack charge to be at least 0.9.
            @Override
            public boolean isAttackReady() {
                if (mc.method_1576() != null) {
                    return true;
                }
                return mc.field_1724 != null
                    && mc.field_1724.method_7261(0.5f) >= 0.9f;
            }

            // Target counts as invulnerable while its hurt timer is running.
            @Override
            public boolean isTargetInvulnerable(net.minecraft.class_1297 target) {
                if (target instanceof class_1309 living) {
                    return living.field_6235 > 0;
                }
                return false;
            }

            // Read live health of the target entity.
            @Override
            public float getTargetHealth(net.minecraft.class_1297 target) {
                if (target instanceof class_1309 living) {
                    return living.method_6032();
                }
                return 0.0f;
            }

            @Override
            public void triggerHandSwing() {
                comp().triggerHandSwing();
            }

            // Melee is forced when set explicitly or in multiplayer.
            @Override
            public boolean isForceMelee() {
                return combatSystem.isForceMeleeOrMultiplayer();
            }

            // Give up on the current fight: clear combat state and return to FOLLOWING.
            @Override
            public void onCombatCycleBreak() {
                TaskExecutor.debugLog("CSM_CYCLE_BREAK: Clearing combat state and returning to FOLLOWING");
                // This shadows the captured mc with a fresh reference, which may be null here.
                class_310 mc = self.mc();
                if (mc != null && mc.field_1724 != null) {
                    com.priviza.render.HudMessageManager.addHudMessage(
                        "I couldn't reach that mob! It was too far away.",
                        com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                }
                combatSystem.setCombatTarget(null);
                combatSystem.setSingleKillMode(false);
                combatSystem.setRetaliationTarget(null);
                self.setMode(BehaviorMode.FOLLOWING);
                // comp() can return null when there is no cached companion and the captured one is
                // null, so the mode and status are guarded.
                CompanionEntity cur = comp();
                if (cur != null) {
                    cur.setMode(BehaviorMode.FOLLOWING);
                    cur.setStatusText("Lost that one...");
                }
                self.setHeldItem(class_1799.field_8037);
            }

            // Announced only for single-kill missions; autonomous combat gives up silently.
            @Override
            public void onCombatAbandon(String mobName) {
                class_310 mc = self.mc();
                if (mc == null || mc.field_1724 == null) return;
                if (!combatSystem.isSingleKillMode()) return;
                // Underscores become spaces, so "zombie_villager" is shown as "zombie villager". A
                // null name falls back to "that mob".
                String displayName = mobName != null ? mobName.replace("_", " ") : "that mob";
                com.priviza.render.HudMessageManager.addHudMessage(
                    "I couldn't reach that " + displayName + "! It was too far away.",
                    com.priviza.render.HudMessageManager.MessageType.SPOKEN);
            }

            @Override
            public void jump() {
                CompanionEntity cur = comp();
                if (cur != null) cur.performJump();
            }
        };
    }
}
