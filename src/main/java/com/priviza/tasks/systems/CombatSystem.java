/*
 * Gives the companion's combat code one place to reach combat state. Target, kill-mode and
 * melee-forcing fields are read and written straight through to the shared TaskExecutor, and
 * attacks and the hostile search are forwarded to it. The combat state machine, the patrol route
 * and the kiting and shield fields live here. The first getCombatFSM call builds the machine from
 * a CombatOrchestrator's actions, and a pending static reset flag makes that same call clear
 * everything first. Session resets and recoverFromError share one routine that forces the machine
 * out of combat and clears all of this state.
 */
package com.priviza.tasks.systems;

import com.priviza.combat.CombatStateMachine;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.tasks.TaskExecutor;

import java.util.Map;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Combat: the target, kill and retaliation state, the attacks and the hostile search stay in
 * TaskExecutor and are reached through it. This class owns the combat state machine (ticked by
 * CombatOrchestrator), the patrol route and the kiting and shield state the machine's actions
 * set.
 */
public class CombatSystem implements Recoverable {

    /** Distance of the four patrol waypoints from the patrol centre. */
    private static final double PATROL_RADIUS = 8.0;

    /** Set at the start of a logging session; the next getCombatFSM call clears all combat state. */
    private static volatile boolean needsCombatReset = false;

    /**
     * Shared executor. Every target, mode and attack accessor below reads or writes its fields
     * directly, so a change made here is seen by every other holder of the executor.
     */
    private final TaskExecutor tasks;
    /**
     * Null until the first getCombatFSM call. Resets only force it out of combat and never set it
     * back to null, so the same machine is reused for the life of this object.
     */
    private CombatStateMachine combatFSM;

    // Patrol: waypoints east, south, west and north of the centre, walked in that order
    private class_243[] patrolWaypoints = null;
    /**
     * Index into patrolWaypoints, from 0 to 3. advancePatrolWaypoint wraps it with a modulo.
     */
    private int patrolWaypointIndex = 0;

    // Kiting and shield state set by the state machine's actions
    private boolean kitingActive = false;
    private int kitingTickCounter = 0;
    private class_243 kiteDirection = null;
    private boolean shieldBlocking = false;
    private int shieldBlockTicks = 0;
    private int shieldCycleTotalTicks = 0;
    private class_1282 lastDamageSource = null;

    // Whether a shield is equipped, re-read from the inventory at most once a second
    private boolean hasShieldCached = false;
    /**
     * Global tick of the last inventory read. Long.MIN_VALUE means the inventory has never been
     * read.
     */
    private long shieldCheckTick = Long.MIN_VALUE;

    public CombatSystem(TaskExecutor tasks) {
        this.tasks = tasks;
    }

    /** Mob type id used by the state machine, e.g. "zombie". */
    public static String mobId(class_1297 e) {
        // The result of method_35050 is lower-cased, so ids compare the same whatever their case.
        return e.method_5864().method_35050().toLowerCase();
    }

    /**
     * Static, so one call covers every instance. Nothing is cleared here; the clearing waits for
     * the next getCombatFSM call.
     */
    public static void setNeedsCombatReset(boolean v) { needsCombatReset = v; }

    /**
     * The reset check comes before the null check. On an existing machine, forceExit runs before
     * the fields are cleared. On a fresh instance, only the fields are cleared and then the
     * machine is created.
     */
    public CombatStateMachine getCombatFSM() {
        if (needsCombatReset) {
            // The flag is cleared before the reset runs, so a reset that throws is not retried on
            // the next call.
            needsCombatReset = false;
            resetCombatState();
        }
        if (combatFSM == null) {
            // Created only once per CombatSystem. The client and the companion cached at this
            // moment are the ones handed to createCombatActions.
            combatFSM = new CombatStateMachine(new CombatOrchestrator(tasks)
                    .createCombatActions(class_310.method_1551(), tasks.getCachedCompanion()));
        }
        return combatFSM;
    }

    // ========== TARGET STATE (held by TaskExecutor) ==========

    public class_1297 getCombatTarget() { return tasks.combatTarget; }
    /**
     * A plain field write that does not touch the state machine. engageNewTarget is the path that
     * also engages it.
     */
    public void setCombatTarget(class_1297 target) { tasks.combatTarget = target; }
    public class_1297 getRetaliationTarget() { return tasks.retaliationTarget; }
    public void setRetaliationTarget(class_1297 attacker) { tasks.retaliationTarget = attacker; }
    public boolean isSingleKillMode() { return tasks.singleKillMode; }
    public void setSingleKillMode(boolean v) { tasks.singleKillMode = v; }
    /**
     * Unlike its neighbours, this goes through a TaskExecutor method rather than writing the
     * field.
     */
    public void setSingleTargetOnly(boolean v) { tasks.setSingleTargetOnly(v); }
    public String getLastKilledMobType() { return tasks.lastKilledMobType; }
    public void setLastKilledMobType(String type) { tasks.lastKilledMobType = type; }
    public void setForceMelee(boolean v) { tasks.forceMelee = v; }
    /**
     * Returns the executor's own map, so changes made by the caller are seen by the executor.
     */
    public Map<Integer, Long> getRecentlyAbandonedMobs() { return tasks.recentlyAbandonedMobs; }
    public boolean isGuardMode() { return tasks.isGuardMode(); }

    /** Melee is forced when set explicitly or when there is no integrated server (multiplayer). */
    public boolean isForceMeleeOrMultiplayer() {
        // Either condition alone is enough. resetForceMeleeState clears forceMelee, but it cannot
        // clear the multiplayer half.
        return tasks.forceMelee || class_310.method_1551().method_1576() == null;
    }

    /** Makes the entity the target, with fresh bow and melee counters, and engages the state machine. */
    public void engageNewTarget(class_1297 target) {
        // The counters are cleared before the machine engages, so misses against an earlier target
        // are not carried into the new one.
        tasks.combatTarget = target;
        resetForceMeleeState();
        getCombatFSM().engageTarget(target);
    }

    /** Clears the bow and line-of-sight counters, so misses against an earlier target do not force melee. */
    public void resetForceMeleeState() {
        tasks.arrowsFiredAtTarget = 0;
        tasks.bowMissCount = 0;
        tasks.bowRepositioning = false;
        // This also undoes an explicit setForceMelee(true), not just melee that was forced by
        // misses.
        tasks.forceMelee = false;
        tasks.forceMeleeByLOS = false;
        tasks.losFailSwitchCount = 0;
    }

    /** No swat state is kept, so there is nothing to clear. */
    public void resetSwatState() { }

    /** No multiplayer melee tracking is kept, so there is nothing to clear. */
    public void resetMpMeleeTracking() { }

    // ========== ATTACKS (held by TaskExecutor) ==========

    public void doMeleeAttack(class_310 mc, CompanionEntity companion) { tasks.doMeleeAttack(mc, companion); }
    public void doRangedAttack(class_310 mc, CompanionEntity companion, float damage) { tasks.doRangedAttack(mc, companion, damage); }
    public void throwProjectile(class_310 mc, CompanionEntity companion, String projectileType) {
        tasks.throwProjectile(mc, companion, projectileType);
    }
    public class_1297 findHostileWithPriority(class_638 world, class_243 pos, double range) {
        return tasks.findHostileWithPriority(world, pos, range);
    }

    // ========== KITING AND SHIELD ==========

    public void setKitingActive(boolean v) { kitingActive = v; }
    public void setKitingTickCounter(int v) { kitingTickCounter = v; }
    public void setKiteDirection(class_243 v) { kiteDirection = v; }
    public void setShieldBlocking(boolean v) { shieldBlocking = v; }
    public void setShieldBlockTicks(int v) { shieldBlockTicks = v; }
    public void setShieldCycleTotalTicks(int v) { shieldCycleTotalTicks = v; }
    public void setLastDamageSource(class_1282 v) { lastDamageSource = v; }

    public boolean isCombatHasShieldCached() {
        long now = tasks.getGlobalTick();
        // The cache is re-read when it has never been read, after 20 or more ticks, or when the
        // global tick has gone backwards. The explicit Long.MIN_VALUE test is needed because now -
        // Long.MIN_VALUE overflows to a negative number, which would otherwise keep the cache
        // stale forever. Example: a read at tick 100 is reused for calls at ticks 101 to 119 and
        // refreshed at tick 120.
        if (shieldCheckTick == Long.MIN_VALUE || now - shieldCheckTick >= 20 || now < shieldCheckTick) {
            shieldCheckTick = now;
            // Any non-empty item in equipped slot 1 counts as having a shield.
            hasShieldCached = !tasks.getInventory().getEquipped(1).method_7960();
        }
        return hasShieldCached;
    }

    // ========== PATROL ==========

    /** Starts a patrol around the centre: east, south, west and north, PATROL_RADIUS blocks out. */
    public void startPatrol(class_243 center) {
        // A new array is built on each call. The middle offset is always 0, so all four points
        // share the centre's value on that axis.
        patrolWaypoints = new class_243[] {
            center.method_1031(PATROL_RADIUS, 0, 0), center.method_1031(0, 0, PATROL_RADIUS),
            center.method_1031(-PATROL_RADIUS, 0, 0), center.method_1031(0, 0, -PATROL_RADIUS)
        };
        patrolWaypointIndex = 0;
        NovaLogger.debugLog("PATROL: Started around " + (int) center.field_1352 + "," + (int) center.field_1351 + "," + (int) center.field_1350);
    }

    /** A patrol lasts while guard mode is on; once guard mode ends the route is dropped. */
    public boolean isPatrolActive() {
        // This query has a side effect: once guard mode is off, the route is dropped, and
        // getCurrentPatrolWaypoint returns null from then on. The index is reset only by
        // startPatrol.
        if (patrolWaypoints != null && !tasks.isGuardMode()) patrolWaypoints = null;
        return patrolWaypoints != null;
    }

    public class_243 getCurrentPatrolWaypoint() {
        // Guard mode is not checked here, so call isPatrolActive first if the route should be
        // dropped when guard mode ends.
        return patrolWaypoints != null ? patrolWaypoints[patrolWaypointIndex] : null;
    }

    public int getPatrolWaypointIndex() { return patrolWaypointIndex; }

    public void advancePatrolWaypoint() {
        // Example: index 3 (north) becomes 0 (east). This does nothing when no route is set.
        if (patrolWaypoints != null) patrolWaypointIndex = (patrolWaypointIndex + 1) % patrolWaypoints.length;
    }

    // ========== RESET ==========

    /** Leaves combat and clears every target, mode flag, patrol, kiting and shield state. */
    private void resetCombatState() {
        // Only an existing machine is exited; a reset never creates one.
        if (combatFSM != null) combatFSM.forceExit();
        tasks.combatTarget = null;
        tasks.retaliationTarget = null;
        tasks.singleKillMode = false;
        // Written straight to the field, bypassing the tasks.setSingleTargetOnly call that
        // setSingleTargetOnly makes.
        tasks.singleTargetOnly = false;
        tasks.lastKilledMobType = null;
        resetForceMeleeState();
        patrolWaypoints = null;
        patrolWaypointIndex = 0;
        kitingActive = false;
        kitingTickCounter = 0;
        kiteDirection = null;
        shieldBlocking = false;
        shieldBlockTicks = 0;
        shieldCycleTotalTicks = 0;
        lastDamageSource = null;
    }

    @Override
    public void recoverFromError() {
        // Performs the same full clear as a session reset. The machine object is kept and only
        // exited.
        resetCombatState();
    }
}
