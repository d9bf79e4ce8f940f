package com.priviza.combat;

import com.priviza.tasks.systems.CombatSystem;

import java.util.Arrays;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_243;

/**
 * Combat State Machine for companion AI.
 * 
 * States: IDLE, ACQUIRE, APPROACH, ATTACK, COOLDOWN, RETREAT, BLOCK, RANGED, ABANDON, FLEE
 * 
 * Key features:
 * - Mob-specific strategies (engage range, shield use, ranged preference, crit, danger radius)
 * - Jump-crit attempts in ATTACK
 * - Retreat+eat when HP below threshold, flee at critical HP
 * - Attack cooldown management (minimum hit interval)
 * - Approach stuck detection with escalation (teleport → abandon)
 * - Safety guards: global timeout, state timeouts, re-entry limits and cycle detection
 */
public class CombatStateMachine {

    /**
     * Enum order fixes the ordinals that index stateEntryCount.
     */
    public enum CombatState {
        IDLE(0),
        ACQUIRE(20),
        APPROACH(160),
        ATTACK(20),
        COOLDOWN(40),
        RETREAT(200),
        BLOCK(60),
        RANGED(100),
        ABANDON(10),
        FLEE(300);

        /** Ticks before the state times out (0 = never). */
        public final int timeoutTicks;

        CombatState(int timeoutTicks) {
            this.timeoutTicks = timeoutTicks;
        }
    }

    public record MobStrategy(
        String type, int priority, float engageRange,
        boolean useShield, boolean preferRanged, boolean canCrit,
        float dangerRadius,
        /** Maximum time to spend engaging this mob before giving up (ticks). */
        int maxTime
    ) {}

    // ===== Mob Strategies =====

    private static final MobStrategy DEFAULT_STRATEGY =
        new MobStrategy("default", 5, 16f, true, false, true, 3f, 600);

    /**
     * Order matters: getStrategy returns the first entry whose type occurs anywhere in the mob id.
     */
    private static final MobStrategy[] STRATEGIES = {
        new MobStrategy("creeper", 1, 20f, true, true, true, 6f, 400),
        new MobStrategy("witch", 2, 16f, false, false, true, 8f, 500),
        new MobStrategy("wither_skeleton", 4, 16f, true, false, true, 3f, 500),
        new MobStrategy("skeleton", 3, 20f, true, false, false, 16f, 600),
        new MobStrategy("stray", 3, 20f, true, false, false, 16f, 600),
        new MobStrategy("spider", 5, 12f, false, false, true, 3f, 400),
        new MobStrategy("cave_spider", 5, 12f, false, false, true, 3f, 400),
        new MobStrategy("zombie", 6, 16f, true, false, true, 3f, 600),
        new MobStrategy("drowned", 6, 16f, true, false, true, 3f, 600),
        new MobStrategy("husk", 6, 16f, true, false, true, 3f, 600),
        new MobStrategy("enderman", 7, 12f, false, false, true, 3f, 300),
        new MobStrategy("blaze", 3, 20f, true, true, false, 10f, 600),
        new MobStrategy("ghast", 2, 40f, false, true, false, 20f, 600),
        new MobStrategy("phantom", 4, 30f, false, true, false, 10f, 500),
        new MobStrategy("piglin_brute", 3, 16f, true, true, true, 4f, 500),
        new MobStrategy("hoglin", 4, 16f, true, false, true, 4f, 500),
        new MobStrategy("ravager", 2, 16f, true, false, true, 5f, 500),
        new MobStrategy("vindicator", 3, 16f, true, false, true, 3f, 500),
        new MobStrategy("evoker", 2, 16f, false, false, true, 8f, 400),
        new MobStrategy("breeze", 4, 16f, false, false, true, 6f, 500),
        new MobStrategy("warden", 1, 30f, false, false, false, 10f, 100),
    };

    public static MobStrategy getStrategy(String mobType) {
        for (MobStrategy s : STRATEGIES) {
            // Substring match, first hit in array order wins, so an id containing an earlier
            // entry's type resolves to that earlier entry. A null mobType throws
            // NullPointerException.
            if (mobType.contains(s.type)) return s;
        }
        return DEFAULT_STRATEGY;
    }

    // ===== Actions Interface =====

    public interface CombatActions {
        void moveTo(class_243 pos, float speed);
        void meleeAttack(class_1297 target);
        void rangedAttack(class_1297 target);
        void raiseShield();
        void lowerShield();
        void eat();
        class_1297 findBestTarget(double range);
        boolean hasLineOfSight(class_1297 target);
        double getHealthPercent();
        boolean hasBow();
        boolean hasShield();
        boolean hasFood();
        boolean hasArrows();
        void setStatusText(String text);
        void debugLog(String message);
        class_243 getPosition();
        class_243 getPlayerPosition();
        boolean isAttackReady();
        boolean isTargetInvulnerable(class_1297 target);
        float getTargetHealth(class_1297 target);
        /** Triggers the hand swing animation. */
        void triggerHandSwing();
        /** Force melee combat - when true, never use ranged attacks. */
        boolean isForceMelee();

        /**
         * Called when the state machine detects a state cycle and forces IDLE.
         */
        default void onCombatCycleBreak() {}

        /**
         * Called when the combat state machine abandons a mob target.
         * @param mobName the target's mob id, or "nothing" if no target
         */
        default void onCombatAbandon(String mobName) {}

        /**
         * Called with a specific mob/target that is being abandoned.
         * Default: no-op.
         */
        default void abandonMob(class_1297 target) {}

        /** Teleport to position. Default: no-op. */
        default void teleportTo(class_243 pos) {}

        /** Jump. Default: no-op. */
        default void jump() {}
    }

    // ===== Tuning Constants =====

    private static final double MELEE_RANGE = 3.5;
    private static final double COOLDOWN_REAPPROACH_DIST = 4.0;
    /**
     * These are fractions of max health from getHealthPercent: retreat below 0.30, flee below
     * 0.20, re-engage above 0.60, leave FLEE above 0.50.
     */
    private static final double RETREAT_HP_THRESHOLD = 0.30;
    private static final double REENGAGE_HP_THRESHOLD = 0.60;
    private static final double FLEE_HP_THRESHOLD = 0.20;
    private static final double BLOCK_HP_THRESHOLD = 0.50;
    private static final double FLEE_RECOVER_HP_THRESHOLD = 0.50;

    private static final int IDLE_SCAN_INTERVAL = 10;

    private static final double SCAN_RANGE = 20.0;
    private static final double TARGET_LOST_SCAN_RANGE = 16.0;
    private static final double RANGED_SWITCH_DIST = 8.0;
    private static final double RANGED_MIN_DIST = 4.0;

    private static final double APPROACH_SPRINT_DIST = 6.0;
    private static final float APPROACH_SPEED_NORMAL = 0.30f;
    private static final float APPROACH_SPEED_SPRINT = 0.40f;

    /** Jump-crit trigger range */
    private static final double JUMP_CRIT_MIN_DIST = 2.0;

    private static final double ACQUIRE_RANGED_MIN_DIST = 5.0;
    /** Pathfinding / approach stuck-detection thresholds. */
    private static final double APPROACH_STUCK_THRESHOLD = 0.05;
    /** Ticks (5s) before teleporting closer.
     *  At 20 TPS, 100 ticks = 5 seconds. */
    private static final int APPROACH_STUCK_TICKS_TELEPORT = 100;
    /** Ticks at which the teleport window closes (small gap after trigger). */
    private static final int APPROACH_STUCK_TICKS_TELEPORT_END = 110;
    /** Ticks after which approach is abandoned.
     *  Since the stuck timer is reset to 50 after a teleport, this leaves
     *  110 more stuck ticks before abandoning. */
    private static final int APPROACH_STUCK_TICKS_ABANDON = 160;
    /** After teleport, reset stuck timer to this value so the companion
     *  has a fresh pathfinding window before being considered stuck again. */
    private static final int APPROACH_STUCK_TICKS_RESET = 50;
    /** Distance short of the target to teleport to. */
    private static final double TELEPORT_OFFSET_BLOCKS = 2.0;

    private static final float RETREAT_SPRINT_SPEED = 0.50f;
    private static final double RETREAT_PLAYER_DIST = 4.0;

    private static final int EAT_INTERVAL_TICKS = 10;
    /** Minimum ticks in COOLDOWN before another melee attack.
     *  10 ticks = 0.5 seconds. */
    private static final int MIN_ATTACK_COOLDOWN_TICKS = 10;

    /** Max consecutive BLOCK exits without ATTACK before forcing approach */
    private static final int MAX_BLOCKS_WITHOUT_ATTACK = 3;

    /** Block disengagement: lower raised shield if target is further than this. */
    private static final double BLOCK_DISENGAGE_DIST = 10.0;

    /** Skeleton preemptive block zone (min distance). */
    private static final double SKELETON_BLOCK_MIN_DIST = 4.0;
    /** Skeleton preemptive block zone (max distance). */
    private static final double SKELETON_BLOCK_MAX_DIST = 18.0;

    /** Creeper close-range block distance. */
    private static final double CREEPER_BLOCK_DIST = 4.0;

    /** Health change epsilon for stall detection (half-heart). */
    private static final float HEALTH_CHANGE_EPSILON = 0.5f;

    /** Creeper hit-and-run retreat distance (after melee attack). */
    private static final double CREEPER_RETREAT_DIST = 5.0;

    /** Distance to run from threat when fleeing */
    private static final double FLEE_RUN_DIST = 15.0;

    /** Ranged repositioning: sideways strafe distance. */
    private static final double RANGED_SIDESTEP_DIST = 3.0;
    /** Ranged repositioning: distance moved toward the target. */
    private static final double RANGED_ADVANCE_DIST = 2.0;

    // ===== State =====

    private CombatState state = CombatState.IDLE;
    private final CombatActions actions;
    private class_1297 target = null;
    private MobStrategy strategy = DEFAULT_STRATEGY;
    private int stateTicksElapsed = 0;
    private int globalCombatTicks = 0;
    private static final int GLOBAL_COMBAT_TIMEOUT = 1200; // 60s
    /** State history ring buffer for cycle detection.
     *  Capacity 15 holds 5 repetitions of a 3-state pattern. */
    private final CombatState[] stateHistory = new CombatState[15];
    private int stateHistoryIndex = 0;
    /**
     * Sized from values() and indexed by ordinal, so it tracks the enum automatically.
     */
    private final int[] stateEntryCount = new int[CombatState.values().length];
    private static final int MAX_STATE_REENTRY = 15;
    /** ABANDON cooldown.
     *  If ABANDON is requested again within this many ticks after the last abandon,
     *  the transition is forced to IDLE instead. */
    private long lastAbandonTick = -100L;
    private static final int ABANDON_COOLDOWN_TICKS = 60; // 3 seconds

    /** Target health stall detection.
     *  If target health doesn't change for this many ticks (10s),
     *  the companion gives up on that target. */
    private float lastTargetHealth = Float.MAX_VALUE;
    private int healthUnchangedTicks = 0;
    private static final int HEALTH_STALL_TIMEOUT = 200; // ticks = 10 seconds

    /** Consecutive exits from BLOCK without going to ATTACK.
     *  After MAX_BLOCKS_WITHOUT_ATTACK of them, force APPROACH. */
    private int consecutiveBlocksWithoutAttack = 0;

    /** Jump-crit state tracking. */
    private boolean jumpCritPending = false;
    private int jumpCritTicksRemaining = 0;

    /** Approach stuck detection for teleport fallback.
     *  When the companion is stuck in APPROACH for too long (pathfinding failure),
     *  teleport closer to the target, and abandon if that doesn't help. */
    private int approachStuckTicks = 0;
    private boolean approachTimeoutTeleported = false;
    private class_243 lastApproachPos = null;

    /** Number of arrows fired at the current target.
     *  Once MAX_ARROWS_PER_TARGET is reached, switch to melee. */
    private int arrowsFired = 0;
    private static final int MAX_ARROWS_PER_TARGET = 12;

    // ===== Constructor =====

    public CombatStateMachine(CombatActions actions) {
        this.actions = actions;
    }

    // ===== Public API =====

    public CombatState getState() { return state; }
    public class_1297 getTarget() { return target; }
    public boolean isInCombat() { return state != CombatState.IDLE; }

    public void engageTarget(class_1297 newTarget) {
        // A null target, or one failing method_5805, is ignored and the current combat is left
        // untouched.
        if (newTarget == null || !newTarget.method_5805()) return;
        this.target = newTarget;
        String mobType = mobId(newTarget);
        this.strategy = getStrategy(mobType);
        // Reset per-encounter state counters before starting new combat
        resetEncounterCounters();
        actions.debugLog("CSM: Engaging " + mobType + " (priority=" + strategy.priority +
            " ranged=" + strategy.preferRanged + " shield=" + strategy.useShield + ")");
        // Goes straight to APPROACH and skips ACQUIRE. A ranged preference is therefore picked up
        // only by APPROACH's own check, once the target is beyond 8 blocks.
        transition(CombatState.APPROACH);
    }

    /**
     * Counters are reset before the IDLE transition, which lowers the shield and zeroes
     * globalCombatTicks again. lastAbandonTick survives.
     */
    public void forceExit() {
        target = null;
        resetEncounterCounters();
        transition(CombatState.IDLE);
        actions.debugLog("CSM: Force exited combat");
    }

    /** Main tick — call every game tick. */
    public void tick() {
        if (state == CombatState.IDLE) {
            tickIdle();
            return;
        }

        // Global combat timeout safety
        globalCombatTicks++;
        if (globalCombatTicks > GLOBAL_COMBAT_TIMEOUT) {
            actions.debugLog("CSM: Global 60s combat timeout — forcing IDLE");
            actions.setStatusText("Combat timeout!");
            actions.lowerShield();
            target = null;
            transition(CombatState.IDLE);
            return;
        }

        // Target validation
        if (target == null || !target.method_5805()) {
            handleTargetLost();
            return;
        }

        // Incremented before the handlers, so the first handler tick sees 1. The modulo checks for
        // eating and firing therefore first trigger at ticks 10 and 20, not on entry.
        stateTicksElapsed++;

        // State timeout — graceful transition instead of hard reset
        if (state.timeoutTicks > 0 && stateTicksElapsed > state.timeoutTicks) {
            // First timeout in APPROACH: teleport closer instead of immediately ABANDON.
            // If already teleported closer but still can't reach, abandon.
            if (state == CombatState.APPROACH && target != null && target.method_5805() && !approachTimeoutTeleported) {
                class_243 tPos = entityPos(target);
                class_243 toTarget = tPos.method_1020(actions.getPosition()).method_1029();
                class_243 teleportTo = tPos.method_1020(toTarget.method_1021(TELEPORT_OFFSET_BLOCKS));
                actions.debugLog("CSM: APPROACH timed out — teleporting closer to " + getTargetName());
                actions.teleportTo(teleportTo);
                // Reset state ticks so we get another approach window after teleport
                stateTicksElapsed = 0;
                approachTimeoutTeleported = true;
                return; // Skip other tick logic, next tick will handle the new position
            }

            CombatState timeoutDest = getTimeoutDestination(state);
            actions.debugLog("CSM: State " + state + " timed out after " +
                stateTicksElapsed + " ticks -> " + timeoutDest);
            approachTimeoutTeleported = false;
            transition(timeoutDest);
            return;
        }

        // Target health stall detection — if target health hasn't changed in 10s,
        // give up on it.
        if (target instanceof class_1309) {
            float currentHealth = actions.getTargetHealth(target);
            if (Math.abs(currentHealth - lastTargetHealth) < HEALTH_CHANGE_EPSILON) {
                healthUnchangedTicks++;
                if (healthUnchangedTicks > HEALTH_STALL_TIMEOUT) {
                    actions.debugLog("CSM: Target health unchanged for 10s (" +
                        String.format("%.1f", currentHealth) + " HP) -> ABANDON");
                    transition(CombatState.ABANDON);
                    return;
                }
            } else {
                lastTargetHealth = currentHealth;
                healthUnchangedTicks = 0;
            }
        }

        // Tick current state
        switch (state) {
            case ACQUIRE -> tickAcquire();
            case APPROACH -> tickApproach();
            case ATTACK -> tickAttack();
            case COOLDOWN -> tickCooldown();
            case RETREAT -> tickRetreat();
            case BLOCK -> tickBlock();
            case RANGED -> tickRanged();
            case ABANDON -> tickAbandon();
            case FLEE -> tickFlee();
            default -> transition(CombatState.IDLE);
        }
    }

    // ===== State Handlers =====

    /** Idle tick: periodically scan for threats. */
    private void tickIdle() {
        // The counter is 0 after IDLE entry, so the first idle tick scans.
        if (globalCombatTicks++ % IDLE_SCAN_INTERVAL != 0) return;
        globalCombatTicks = 0;

        class_1297 threat = actions.findBestTarget(SCAN_RANGE);
        if (threat != null) {
            this.target = threat;
            String mobType = mobId(threat);
            this.strategy = getStrategy(mobType);
            resetEncounterCounters();
            actions.debugLog("CSM: Threat detected — " + mobType +
                " at dist=" + (int) actions.getPosition().method_1022(entityPos(threat)));

            // Warden: flee instead of fighting.
            if (threat.method_5864() == class_1299.field_38095) {
                actions.debugLog("CSM: WARDEN! Fleeing instead of fighting");
                actions.setStatusText("Warden! RUN!");
                transition(CombatState.FLEE);
            } else {
                transition(CombatState.ACQUIRE);
            }
        }
    }

    /** Acquire: evaluate target and pick engagement approach. */
    private void tickAcquire() {
        if (target == null || !target.method_5805()) {
            transition(CombatState.IDLE);
            return;
        }

        double dist = distToTarget();

        if (strategy.preferRanged && actions.hasBow() && actions.hasArrows()
            && dist > ACQUIRE_RANGED_MIN_DIST && !actions.isForceMelee()) {
            actions.setStatusText("Targeting " + getTargetName() + "...");
            transition(CombatState.RANGED);
        } else {
            actions.setStatusText("Engaging " + getTargetName() + "!");
            transition(CombatState.APPROACH);
        }
    }

    /** Approach: move toward target. */
    private void tickApproach() {
        double dist = distToTarget();

        if (shouldRetreat()) {
            transition(CombatState.RETREAT);
            return;
        }

        if (dist > RANGED_SWITCH_DIST && strategy.preferRanged && actions.hasBow() && actions.hasArrows() && !actions.isForceMelee()) {
            transition(CombatState.RANGED);
            return;
        }

        if (shouldBlock()) {
            transition(CombatState.BLOCK);
            return;
        }

        if (dist <= MELEE_RANGE) {
            approachStuckTicks = 0; // Reached target range — approach succeeded
            transition(CombatState.ATTACK);
            return;
        }

        // Move toward target with appropriate speed
        float speed = (dist > APPROACH_SPRINT_DIST) ? APPROACH_SPEED_SPRINT : APPROACH_SPEED_NORMAL;
        actions.moveTo(entityPos(target), speed);
        actions.setStatusText("Approaching " + getTargetName() + "!");

        // Approach stuck detection — if the companion hasn't moved
        // for over 100 ticks (5s), teleport closer; if still stuck later, abandon.
        class_243 currentPos = actions.getPosition();
        // The first APPROACH tick has a null previous position, so it never counts as stuck. A
        // stuck tick is one with under 0.05 blocks of movement since the last recorded approach
        // tick. Ticks that return early above leave lastApproachPos unchanged.
        if (lastApproachPos != null && currentPos.method_1022(lastApproachPos) < APPROACH_STUCK_THRESHOLD) {
            approachStuckTicks++;
            if (approachStuckTicks > APPROACH_STUCK_TICKS_TELEPORT && approachStuckTicks <= APPROACH_STUCK_TICKS_TELEPORT_END) {
                class_243 tPos = entityPos(target);
                class_243 toTarget = tPos.method_1020(currentPos).method_1029();
                class_243 teleportTo = tPos.method_1020(toTarget.method_1021(TELEPORT_OFFSET_BLOCKS));
                actions.debugLog("CSM: Stuck approaching " + getTargetName() +
                    " for 5s at dist=" + (int) dist + " — teleporting closer");
                actions.teleportTo(teleportTo);
                approachStuckTicks = APPROACH_STUCK_TICKS_RESET; // New timer after teleport
                return;
            } else if (approachStuckTicks > APPROACH_STUCK_TICKS_ABANDON) {
                // Even teleporting didn't help — abandon
                actions.debugLog("CSM: Still stuck after teleport — abandoning " + getTargetName());
                transition(CombatState.ABANDON);
                return;
            }
        } else {
            approachStuckTicks = 0;
        }
        lastApproachPos = currentPos;
    }

    /** Attack: execute melee attack on target. */
    private void tickAttack() {
        double dist = distToTarget();

        if (dist > MELEE_RANGE) {
            transition(CombatState.APPROACH);
            return;
        }

        if (shouldRetreat()) {
            transition(CombatState.RETREAT);
            return;
        }

        // If the attack isn't ready, stay in ATTACK and wait.
        if (!actions.isAttackReady()) {
            // Stay in ATTACK but move slightly to keep pressure
            actions.moveTo(entityPos(target), 0.05f);
            return;
        }

        // Check target invulnerability
        if (actions.isTargetInvulnerable(target)) {
            return;
        }

        // Jump-crit attempt
        if (strategy.canCrit && dist > JUMP_CRIT_MIN_DIST && dist <= MELEE_RANGE && !jumpCritPending) {
            jumpCritPending = true;
            jumpCritTicksRemaining = 4; // 4 ticks mid-air for crit
            actions.jump();
            actions.debugLog("CSM: Jump-crit attempt on " + getTargetName());
            return;
        }

        if (jumpCritPending) {
            jumpCritTicksRemaining--;
            if (jumpCritTicksRemaining <= 0) {
                jumpCritPending = false;
                actions.debugLog("CSM: Jump-crit landing attack on " + getTargetName());
            } else {
                // Mid-air, wait
                actions.moveTo(entityPos(target), 0.05f);
                return;
            }
        }

        // Execute attack
        actions.triggerHandSwing();
        actions.meleeAttack(target);
        consecutiveBlocksWithoutAttack = 0; // Reset — attack made

        // Creeper hit-and-run: back away after striking
        if (strategy.type.equals("creeper")) {
            class_243 away = actions.getPosition().method_1020(entityPos(target))
                .method_1029().method_1021(CREEPER_RETREAT_DIST);
            actions.moveTo(actions.getPosition().method_1019(away), 0.50f);
            actions.setStatusText("Hit & run!");
        } else {
            actions.setStatusText("Fighting " + getTargetName() + "!");
        }

        transition(CombatState.COOLDOWN);
    }

    /** Cooldown: re-approach after attack. */
    private void tickCooldown() {
        double dist = distToTarget();

        if (shouldRetreat()) {
            transition(CombatState.RETREAT);
            return;
        }

        if (shouldBlock()) {
            transition(CombatState.BLOCK);
            return;
        }

        if (dist > COOLDOWN_REAPPROACH_DIST) {
            transition(CombatState.APPROACH);
            return;
        }

        // Pre-position within melee range so the next ATTACK tick can reach.
        if (dist > 3.0) {
            // Between 3 blocks and COOLDOWN_REAPPROACH_DIST: drift closer
            actions.moveTo(entityPos(target), 0.25f);
        }

        // Minimum cooldown before allowing another attack transition.
        if (stateTicksElapsed >= MIN_ATTACK_COOLDOWN_TICKS
            && actions.isAttackReady() && !actions.isTargetInvulnerable(target)) {
            transition(CombatState.ATTACK);
            return;
        }

        actions.setStatusText("Cooldown...");
    }

    /** Retreat: back off, eat, heal. */
    private void tickRetreat() {
        double healthPct = actions.getHealthPercent();

        // Eat periodically
        if (stateTicksElapsed % EAT_INTERVAL_TICKS == 0 && actions.hasFood()) {
            actions.eat();
            actions.debugLog("CSM: Eating during retreat (HP=" +
                String.format("%.0f%%", healthPct * 100) + ")");
        }

        // Move toward player (safety)
        class_243 playerPos = actions.getPlayerPosition();
        // With no player position the companion does not move here; only the HP checks below still
        // run.
        if (playerPos != null) {
            double distToPlayer = actions.getPosition().method_1022(playerPos);
            if (distToPlayer > RETREAT_PLAYER_DIST) {
                actions.moveTo(playerPos, RETREAT_SPRINT_SPEED);
                actions.setStatusText("Retreating! HP low!");
            } else {
                actions.setStatusText("Healing up...");
            }
        }

        // Recovered enough — reengage
        if (healthPct > REENGAGE_HP_THRESHOLD) {
            actions.debugLog("CSM: HP recovered to " +
                String.format("%.0f%%", healthPct * 100) + " — re-engaging");
            if (target != null && target.method_5805()) {
                transition(CombatState.APPROACH);
            } else {
                transition(CombatState.ACQUIRE);
            }
            return;
        }

        // Critical HP — flee
        if (healthPct < FLEE_HP_THRESHOLD) {
            actions.debugLog("CSM: HP critical (" + String.format("%.0f%%", healthPct * 100) + ") — fleeing!");
            transition(CombatState.FLEE);
        }
    }

    /** Block: keep the shield raised while slowly closing in on the target. */
    private void tickBlock() {
        // Re-raise shield each tick.
        actions.raiseShield();
        // BLOCK has no path to ATTACK. It exits only beyond 10 blocks or on its 60-tick timeout,
        // both to APPROACH, so every exit counts as a block without attack.
        if (target != null && target.method_5805()) {
            // A 0.02 creep closes distance without dropping the guard.
            actions.moveTo(entityPos(target), 0.02f);
        }
        actions.setStatusText("Blocking!");

        // Lower the shield and re-approach if the target is beyond BLOCK_DISENGAGE_DIST.
        if (target != null && distToTarget() > BLOCK_DISENGAGE_DIST) {
            actions.lowerShield();
            transition(CombatState.APPROACH);
        }
    }

    /** Ranged combat — keep medium distance, fire arrows, reposition between shots. */
    private void tickRanged() {
        if (!actions.hasBow() || !actions.hasArrows()) {
            actions.debugLog("CSM: No bow/arrows — switching to APPROACH");
            transition(CombatState.APPROACH);
            return;
        }

        double dist = distToTarget();

        // Too close — switch to melee
        if (dist < RANGED_MIN_DIST) {
            transition(CombatState.APPROACH);
            return;
        }

        if (shouldRetreat()) {
            transition(CombatState.RETREAT);
            return;
        }

        // Arrow budget for this target spent — switch to melee
        if (arrowsFired >= MAX_ARROWS_PER_TARGET) {
            actions.debugLog("CSM: " + arrowsFired + " arrows fired — switching to melee");
            transition(CombatState.APPROACH);
            return;
        }

        // Fire if we have line of sight, using stateTicksElapsed as a cooldown timer.
        if (actions.hasLineOfSight(target) && stateTicksElapsed % 20 == 0) {
            // Fire every ~1s (20 ticks)
            actions.rangedAttack(target);
            arrowsFired++;
            actions.setStatusText("Shooting " + getTargetName() + "! (" + arrowsFired + " arrows)");
            actions.debugLog("CSM: Arrow #" + arrowsFired + " at " + getTargetName() + " dist=" + (int) dist);
        } else {
            // Reposition: strafe perpendicular to the target and advance toward it.
            class_243 toTarget = entityPos(target).method_1020(actions.getPosition()).method_1029();
            // Strafe perpendicular (alternate left/right every tick)
            double sign = (stateTicksElapsed % 2 == 0) ? 1.0 : -1.0;
            class_243 sideStep = new class_243(-toTarget.field_1350 * sign, 0, toTarget.field_1352 * sign).method_1021(RANGED_SIDESTEP_DIST);
            // Also advance toward the target
            class_243 advance = toTarget.method_1021(RANGED_ADVANCE_DIST);
            actions.moveTo(actions.getPosition().method_1019(sideStep).method_1019(advance), 0.35f);
            actions.setStatusText("Repositioning for shot...");
        }
    }

    /** Abandon: target lost or unreachable — give up and return to IDLE. */
    private void tickAbandon() {
        actions.lowerShield();
        // The name is captured before the target is cleared. onCombatAbandon receives "nothing"
        // when there was no target.
        String mobName = getTargetName();
        actions.debugLog("CSM: Abandoning " + mobName + " — clearing target and going IDLE");
        actions.setStatusText("Target lost. Scanning...");
        actions.onCombatAbandon(mobName);
        if (target != null) {
            actions.abandonMob(target);
        }
        target = null;
        healthUnchangedTicks = 0;
        transition(CombatState.IDLE);
    }

    /** Flee: critical HP — run away and heal. */
    private void tickFlee() {
        actions.lowerShield();
        // Eat rapidly
        if (stateTicksElapsed % EAT_INTERVAL_TICKS == 0 && actions.hasFood()) {
            actions.eat();
        }

        // Run toward player or away from target
        class_243 playerPos = actions.getPlayerPosition();
        class_243 fleePos;
        // The player position wins over running away, even when the player stands near the target.
        if (playerPos != null) {
            fleePos = playerPos;
        } else if (target != null && target.method_5805()) {
            // Run away from target
            class_243 away = actions.getPosition().method_1020(entityPos(target))
                .method_1029().method_1021(FLEE_RUN_DIST);
            fleePos = actions.getPosition().method_1019(away);
        } else {
            actions.setStatusText("Fleeing!");
            return;
        }
        actions.moveTo(fleePos, 0.50f);
        actions.setStatusText("FLEEING! HP critical!");

        // Recovered — stop fleeing
        if (actions.getHealthPercent() > FLEE_RECOVER_HP_THRESHOLD) {
            actions.debugLog("CSM: HP recovered while fleeing — returning to IDLE");
            transition(CombatState.IDLE);
        }
    }

    // ===== Transition & Helpers =====

    private void transition(CombatState newState) {
        CombatState oldState = state;

        // ABANDON cooldown: if ABANDON is requested but the cooldown hasn't elapsed,
        // force IDLE instead and do NOT reset lastAbandonTick.
        if (newState == CombatState.ABANDON) {
            // globalCombatTicks restarts at 0 on IDLE entry and on every encounter reset, while
            // lastAbandonTick is kept. The initial -100 lets an ABANDON through even at counter 0:
            // 0 - (-100) = 100, which is at least 60.
            if (globalCombatTicks - lastAbandonTick < ABANDON_COOLDOWN_TICKS) {
                actions.debugLog("CSM: ABANDON cooldown active (" +
                    (ABANDON_COOLDOWN_TICKS - (globalCombatTicks - lastAbandonTick)) +
                    " ticks remaining) — forcing IDLE instead");
                // Abandon the mob before forcing IDLE
                if (target != null) {
                    // Inside the cooldown only abandonMob is notified. onCombatAbandon runs solely
                    // from tickAbandon, so it is skipped here.
                    actions.abandonMob(target);
                }
                newState = CombatState.IDLE;
                target = null;
                // Fall through to continue with IDLE.
            }
        }
        // Only an ABANDON that actually proceeds stamps the time, so requests redirected during
        // the cooldown do not push the cooldown forward.
        if (newState == CombatState.ABANDON) {
            lastAbandonTick = globalCombatTicks;
        }

        // Track how many times we've entered each state in this encounter.
        // If any state is re-entered too many times, force IDLE to break the loop.
        int idx = newState.ordinal();
        stateEntryCount[idx]++;
        // The count is bumped before the check, so the 16th entry into any non-IDLE state trips
        // it. This path sets IDLE directly and returns. It skips the history, the entry actions
        // and the transition log, and calls neither onCombatCycleBreak nor abandonMob.
        if (stateEntryCount[idx] > MAX_STATE_REENTRY && newState != CombatState.IDLE) {
            actions.debugLog("CSM: State " + newState + " entered " +
                stateEntryCount[idx] + " times (max " + MAX_STATE_REENTRY + ") -> forcing IDLE");
            state = CombatState.IDLE;
            stateTicksElapsed = 0;
            resetEncounterCounters();
            actions.lowerShield();
            target = null;
            return;
        }

        // Quintuple-cycle detection:
        // If the last 15 entries form 5 complete repetitions of a 3-state pattern
        // ([A, B, C] ×5), the CSM is stuck.
        stateHistory[stateHistoryIndex % stateHistory.length] = newState;
        stateHistoryIndex++;
        // Clamping to the buffer length rather than 0 keeps the buffer-full check true and keeps
        // the int from overflowing. resetEncounterCounters sets it back to 0.
        if (stateHistoryIndex > 100000) stateHistoryIndex = stateHistory.length;
        // Cycle checks start only once 15 entries have been recorded since the last reset. Each
        // new encounter clears the history, so its first 14 transitions are never checked.
        if (stateHistoryIndex >= stateHistory.length && detectCycle()) {
            actions.debugLog("CSM: Cycle detected in state history -> forcing IDLE");
            state = CombatState.IDLE;
            stateTicksElapsed = 0;
            resetEncounterCounters();
            actions.lowerShield();
            target = null;
            actions.onCombatCycleBreak();
            return;
        }

        // Consecutive BLOCK exits without ATTACK:
        // force APPROACH after MAX_BLOCKS_WITHOUT_ATTACK of them.
        if (oldState == CombatState.BLOCK && newState != CombatState.ATTACK) {
            // The history and entry counts above already recorded the requested state, so an
            // APPROACH substituted here is counted under that requested state, not under APPROACH.
            actions.lowerShield();
            consecutiveBlocksWithoutAttack++;
            if (consecutiveBlocksWithoutAttack >= MAX_BLOCKS_WITHOUT_ATTACK) {
                actions.debugLog("CSM: " + consecutiveBlocksWithoutAttack +
                    " consecutive BLOCKs without ATTACK -> forcing APPROACH (no shield)");
                consecutiveBlocksWithoutAttack = 0;
                newState = CombatState.APPROACH;
            }
        }

        // Reset on ATTACK
        if (newState == CombatState.ATTACK) {
            consecutiveBlocksWithoutAttack = 0;
        }

        if (oldState != newState) {
            actions.debugLog("CSM: " + oldState + " -> " + newState);
        }
        state = newState;
        stateTicksElapsed = 0;

        // Actions on entry
        switch (newState) {
            case IDLE -> {
                // IDLE reuses globalCombatTicks as its scan counter, so the counter restarts here.
                globalCombatTicks = 0;
                actions.lowerShield();
            }
            case RETREAT, FLEE -> actions.lowerShield();
            case BLOCK -> actions.raiseShield();
            case ABANDON -> {
                actions.lowerShield();
                approachStuckTicks = 0;
            }
            default -> {}
        }
    }

    /**
     * IDLE has timeout 0 and ABANDON leaves on its first tick, so neither reaches this mapping in
     * practice.
     */
    private CombatState getTimeoutDestination(CombatState from) {
        return switch (from) {
            case ATTACK, COOLDOWN -> CombatState.APPROACH;
            case APPROACH -> CombatState.ABANDON;
            case ACQUIRE -> CombatState.IDLE;
            case RETREAT -> CombatState.FLEE;
            case RANGED -> CombatState.APPROACH;
            case BLOCK -> CombatState.APPROACH;
            case FLEE, ABANDON -> CombatState.IDLE;
            case IDLE -> CombatState.IDLE;
        };
    }

    private boolean shouldRetreat() {
        double hp = actions.getHealthPercent();
        // At critical HP, always retreat
        if (hp < RETREAT_HP_THRESHOLD && hp > 0) return true;
        // At low HP with nearby threat, retreat
        if (hp < BLOCK_HP_THRESHOLD && target != null &&
            distToTarget() < strategy.dangerRadius) return true;
        return false;
    }

    private boolean shouldBlock() {
        if (!actions.hasShield() || !strategy.useShield) return false;
        // After two BLOCK exits without a strike, blocking is refused until an ATTACK transition
        // resets the count.
        if (consecutiveBlocksWithoutAttack >= 2) return false;

        // Preemptive block for skeletons/strays/wither skeletons at range and creepers up close;
        // otherwise block at low HP.
        if (target != null && target.method_5805()) {
            class_1299<?> tType = target.method_5864();
            double dist = distToTarget();
            if (tType == class_1299.field_6137 || tType == class_1299.field_6098 || tType == class_1299.field_6076) {
                // Arrow/ranged zone 4-18 blocks away
                if (dist > SKELETON_BLOCK_MIN_DIST && dist < SKELETON_BLOCK_MAX_DIST) return true;
            }
            if (tType == class_1299.field_6046 && dist < CREEPER_BLOCK_DIST) {
                // Creeper close: shield up
                return true;
            }
            // Callers test shouldRetreat first, so below 50% HP a target inside dangerRadius
            // triggers RETREAT before this is reached.
            return actions.getHealthPercent() < BLOCK_HP_THRESHOLD;
        }
        return false;
    }

    /** Called when target is lost — scan for new threats or go idle. */
    private void handleTargetLost() {
        actions.debugLog("CSM: Target lost — scanning for new threats");
        actions.setStatusText("Target down!");
        actions.lowerShield();

        // Unlike resetEncounterCounters, this keeps the global tick count, state history, entry
        // counts, block count, last approach position and jump-crit flags. Successive replacement
        // targets therefore share one timeout and one set of loop limits. Each replacement enters
        // ACQUIRE, so the 16th in a row trips the re-entry limit.
        class_1297 newTarget = actions.findBestTarget(TARGET_LOST_SCAN_RANGE);
        if (newTarget != null) {
            target = newTarget;
            String mobType = mobId(newTarget);
            strategy = getStrategy(mobType);
            // New target — reset per-encounter counters (arrows, approach timers)
            arrowsFired = 0;
            healthUnchangedTicks = 0;
            lastTargetHealth = Float.MAX_VALUE;
            approachStuckTicks = 0;
            actions.debugLog("CSM: New target acquired — " + mobType);
            transition(CombatState.ACQUIRE);
        } else {
            target = null;
            transition(CombatState.IDLE);
        }
    }

    /** Detect quintuple-repetition cycles (a 3-state pattern repeated ×5). */
    private boolean detectCycle() {
        int len = stateHistory.length;
        if (stateHistoryIndex < len) return false;
        // Snapshot the last stateHistory.length entries into a linear array
        CombatState[] recent = new CombatState[len];
        for (int i = 0; i < len; i++) {
            // Reads oldest first. For example, with index 17 it reads slots 2..14, then 0 and 1.
            recent[i] = stateHistory[(stateHistoryIndex - len + i) % stateHistory.length];
        }
        // Check quintuple repeat: [0,cycleLen) == [cycleLen,2*cycleLen) == ... == [4*cycleLen,5*cycleLen)
        int cycleLen = len / 5;
        boolean quintupleRepeat = true;
        for (int g = 1; g < 5; g++) {
            for (int s = 0; s < cycleLen; s++) {
                if (recent[s] != recent[g * cycleLen + s]) {
                    quintupleRepeat = false;
                    break;
                }
            }
            if (!quintupleRepeat) break;
        }
        if (quintupleRepeat) {
            actions.debugLog("CSM: Cycle detected: [" +
                recent[0] + ", " + recent[1] + ", " + recent[2] + "] x5");
        }
        return quintupleRepeat;
    }

    /** Reset per-encounter state counters.
     *
     *  Does NOT reset lastAbandonTick, so the ABANDON cooldown
     *  survives force-exit and IDLE transitions. */
    private void resetEncounterCounters() {
        // Zeroing stateHistoryIndex treats the buffer as empty. Stale slots are overwritten before
        // detectCycle reads them, because the check waits for 15 new entries.
        globalCombatTicks = 0;
        stateTicksElapsed = 0;
        healthUnchangedTicks = 0;
        lastTargetHealth = Float.MAX_VALUE;
        consecutiveBlocksWithoutAttack = 0;
        approachStuckTicks = 0;
        lastApproachPos = null;
        arrowsFired = 0;
        jumpCritPending = false;
        jumpCritTicksRemaining = 0;
        // Reset per-encounter state history and entry counts so a fresh
        // engagement is not affected by a prior session's transitions.
        stateHistoryIndex = 0;
        Arrays.fill(stateEntryCount, 0);
    }

    private double distToTarget() {
        // Double.MAX_VALUE for a null target makes every "farther than" test true and every
        // "closer than" test false.
        if (target == null) return Double.MAX_VALUE;
        return actions.getPosition().method_1022(entityPos(target));
    }

    /** Delegates to CombatSystem.mobId for shared string ID extraction. */
    private static String mobId(class_1297 e) { return CombatSystem.mobId(e); }

    private static class_243 entityPos(class_1297 e) {
        return new class_243(e.method_23317(), e.method_23318(), e.method_23321());
    }

    private String getTargetName() {
        if (target == null) return "nothing";
        return mobId(target);
    }
}
