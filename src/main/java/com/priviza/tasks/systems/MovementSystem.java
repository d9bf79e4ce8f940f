package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.navigation.NovaPathfinder;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Drives per-tick companion movement: target commitment, cached and asynchronous A* paths, a
 * narrow vanilla-navigation band, and a manual stepping fallback with layered stuck recovery. The
 * sub-handlers get this instance and change shared state through the public setters, so those
 * setters are part of how the handlers work together. All tick values are compared against
 * ctx.getGlobalTick().
 */
public class MovementSystem implements Recoverable {

    private final TaskExecutor tasks;
    private final NovaContext ctx;
    private class_310 cachedMc;

    public void setClient(class_310 mc) { this.cachedMc = mc; }
    /**
     * Uses the client given to setClient when set; otherwise calls class_310.method_1551() on
     * every use.
     */
    private class_310 mc() { return cachedMc != null ? cachedMc : class_310.method_1551(); }

    // ---- Movement state fields ----

    // Move logging state
    private long moveLogThrottle = 0;
    private class_243 lastMoveTarget = null;
    private float lastMoveLogYaw = 0;

    // Anti-stuck state
    private int moveStuckCounter = 0;

    private class_243 lastMovePos = class_243.field_1353;
    private int vanillaNavStallTicks = 0; // detect vanilla navigation stalls
    private class_243 vanillaNavLastPos = class_243.field_1353; // last position during vanilla navigation
    private int vanillaNavCooldown = 0; // ticks to skip navigateTo after stall

    // Navigation throttling — avoid calling navigateTo() every tick
    private class_243 lastNavTarget = null;
    private long lastNavCallTick = 0;
    public static final int NAV_THROTTLE_TICKS = 10;
    public static final double NAV_TARGET_MOVE_THRESHOLD = 2.0;

    // Cached path — reuse found paths instead of recalculating every tick
    private List<class_2338> cachedPathWaypoints = null;
    private int cachedPathIndex = 0;
    private class_243 cachedPathTarget = null;
    private long lastPathCacheInvalidation = 0;

    // Async path computation
    private CompletableFuture<List<class_2338>> asyncPathFuture = null;
    private List<class_2338> currentWaypoints = null;
    private int waypointIndex = 0;

    // Pluggable pathfinder
    private final NovaPathfinder novaPathfinder = NovaPathfinder.getInstance();
    private CompletableFuture<List<NovaPathfinder.PathNode>> novaPathFuture = null;
    private long novaPathRequestTick = 0;

    // Stuck escalation ladder — track how long stuck at current position
    private long moveStuckStartTick = 0;

    // Target commitment — prevent goal oscillation from rapid target changes
    private class_243 lastCommittedMoveTarget = null;
    private long moveTargetCommitTick = 0;

    // Total stucks for the escalation ladder
    private int totalMoveStucks = 0;

    // Auto-return to player after too many consecutive stuck teleports
    private class_243 lastStuckTeleportPos = null;
    private int consecutiveStuckTeleports = 0;

    // Track recent destinations — reject new nudges near recent spots
    private final class_2338[] recentMoveStuckDests = new class_2338[10];
    private int moveStuckDestIndex = 0;
    private long lastMoveStuckTeleportTick = 0;
    private static final int MOVE_STUCK_COOLDOWN_TICKS = 200; // 10 seconds

    // Anti-loop — track recent step-up positions
    private final class_2338[] recentStepUpPositions = new class_2338[4];
    private int stepUpIndex = 0;

    // Safe-TP cap — tracks recent safeTeleportToPlayer calls
    private int safeTpCapCount = 0;
    private long safeTpCapWindowStart = 0;
    private class_243 safeTpCapLastDest = null;
    private long safeTpCapLastFollowSuccess = 0;

    private int totalStuckTeleports = 0;

    // Path failure tracking for pathfind-fail wander logic
    private int pathfindFailCount = 0;
    private class_2338 lastFailedPathGoal = null;
    private class_243 wanderTarget = null;
    private long wanderStartTick = 0;
    private static final int WANDER_FAIL_THRESHOLD = 3;
    private static final double WANDER_GOAL_SIMILARITY = 4.0;
    private static final int WANDER_TIMEOUT_TICKS = 100; // 5 seconds
    // Wander cycle counter — caps failure→wander→failure→wander to prevent infinite loops
    private int wanderCycleCount = 0;
    private class_2338 lastWanderCycleGoal = null;
    private static final int MAX_WANDER_CYCLES = 2;
    private long totalStuckTeleportWindowStart = 0;

    // Post-surface-return protection — suppresses pit escape for a short time
    private long surfaceReturnUntilTick = 0;

    /** Suppresses pit escape for the next 100 ticks. */
    public void setSurfaceReturnProtection() {
        // Protection ends on the first tick where the global tick reaches this value.
        surfaceReturnUntilTick = ctx.getGlobalTick() + 100; // 5 seconds
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("SURFACE_RETURN: Pit escape suppressed for 5 seconds");
        }
    }

    /** Returns true if pit escape should be suppressed (companion just returned from surface). */
    public boolean isSurfaceReturnProtected() {
        return ctx.getGlobalTick() < surfaceReturnUntilTick;
    }
    private long tpBreakerCooldownUntilTick = 0;

    // Teleport breaker state
    private int tpBreakerTrips = 0; // consecutive breaker trips
    private long tpBreakerLastTripTick = 0;

    private final class_243[] globalPosHistory = new class_243[10];
    private int globalPosIdx = 0;
    private long globalPosRecordTick = 0;
    private int globalOscillationCount = 0;
    private int globalNearPlayerOscCount = 0; // counts near-player resets to detect water/terrain loops
    private class_243 lastOscillationCheckPos = null;

    // ---- Sub-handlers ----
    private final FollowSystem followSystem;
    private final SafeTeleportHandler safeTeleportHandler;
    private final HoleAvoidanceHandler holeAvoidanceHandler;
    private final WaterNavigationHandler waterNavigationHandler;
    private final StuckRecoveryHandler stuckRecoveryHandler;

    public MovementSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
        this.followSystem = new FollowSystem(this);
        this.safeTeleportHandler = new SafeTeleportHandler(this);
        this.holeAvoidanceHandler = new HoleAvoidanceHandler(this);
        this.waterNavigationHandler = new WaterNavigationHandler(this);
        this.stuckRecoveryHandler = new StuckRecoveryHandler(this);
    }

    // ---- Sub-handler accessors ----
    public FollowSystem getFollowSystem() { return followSystem; }
    public SafeTeleportHandler getSafeTeleportHandler() { return safeTeleportHandler; }
    public HoleAvoidanceHandler getHoleAvoidanceHandler() { return holeAvoidanceHandler; }
    public WaterNavigationHandler getWaterNavigationHandler() { return waterNavigationHandler; }
    public StuckRecoveryHandler getStuckRecoveryHandler() { return stuckRecoveryHandler; }
    public NovaPathfinder getNovaPathfinder() { return novaPathfinder; }

    // Water/hole navigation cross-sub-handler accessors
    public boolean isWaterSwimMode() { return waterNavigationHandler.isWaterSwimMode(); }
    public Map<class_2338, Long> getHoleAvoidFailedPositions() { return holeAvoidanceHandler.getHoleAvoidFailedPositions(); }

    // Setters for orchestrator and other classes to reset state
    public void setMoveStuckCounter(int v) { moveStuckCounter = v; }

    public void setTotalMoveStucks(int v) { totalMoveStucks = v; }

    public void setHoleAvoidSamePosTicks(int v) { holeAvoidanceHandler.setHoleAvoidSamePosTicks(v); }

    public void setVanillaNavStallTicks(int v) { vanillaNavStallTicks = v; }

    public void setVanillaNavCooldown(int v) { vanillaNavCooldown = v; }

    public void setLastNavTarget(class_243 v) { lastNavTarget = v; }

    public void setLastNavCallTick(long v) { lastNavCallTick = v; }

    public void setCachedPathWaypoints(List<class_2338> v) { cachedPathWaypoints = v; }

    public void setCachedPathIndex(int v) { cachedPathIndex = v; }

    public void setCachedPathTarget(class_243 v) { cachedPathTarget = v; }

    public void setAsyncPathFuture(CompletableFuture<List<class_2338>> v) { asyncPathFuture = v; }

    public void setCurrentWaypoints(List<class_2338> v) { currentWaypoints = v; }

    public void setWaypointIndex(int v) { waypointIndex = v; }

    public void setNovaPathFuture(CompletableFuture<List<NovaPathfinder.PathNode>> v) { novaPathFuture = v; }

    public void setNovaPathRequestTick(long v) { novaPathRequestTick = v; }

    public void setMoveStuckStartTick(long v) { moveStuckStartTick = v; }

    public NovaContext getContext() { return ctx; }
    public TaskExecutor getTasks() { return tasks; }

    /** Get consecutive teleport breaker trips (0 = no trips). */
    public int getTpBreakerTrips() { return tpBreakerTrips; }

    // Teleport breaker and safe-TP cap accessors
    public void setTpBreakerTrips(int v) { tpBreakerTrips = v; }
    public long getTpBreakerLastTripTick() { return tpBreakerLastTripTick; }
    public long getTpBreakerCooldownUntilTick() { return tpBreakerCooldownUntilTick; }
    public void setTpBreakerCooldownUntilTick(long v) { tpBreakerCooldownUntilTick = v; }
    public long getSafeTpCapLastFollowSuccess() { return safeTpCapLastFollowSuccess; }
    public void setSafeTpCapLastFollowSuccess(long v) { safeTpCapLastFollowSuccess = v; }
    public int getSafeTpCapCount() { return safeTpCapCount; }
    public void setSafeTpCapCount(int v) { safeTpCapCount = v; }
    public long getSafeTpCapWindowStart() { return safeTpCapWindowStart; }
    public void setSafeTpCapWindowStart(long v) { safeTpCapWindowStart = v; }
    public class_243 getSafeTpCapLastDest() { return safeTpCapLastDest; }
    public void setSafeTpCapLastDest(class_243 v) { safeTpCapLastDest = v; }
    public int getTotalStuckTeleports() { return totalStuckTeleports; }
    public void setTotalStuckTeleports(int v) { totalStuckTeleports = v; }
    public long getTotalStuckTeleportWindowStart() { return totalStuckTeleportWindowStart; }
    public void setTotalStuckTeleportWindowStart(long v) { totalStuckTeleportWindowStart = v; }
    public void setTpBreakerLastTripTick(long v) { tpBreakerLastTripTick = v; }
    public void setLastMoveStuckTeleportTick(long v) { lastMoveStuckTeleportTick = v; }

    // Reset movement state so stale variables don't carry over
    void resetMovementState() {
        moveStuckCounter = 0;
        totalMoveStucks = 0;
        vanillaNavStallTicks = 0;
        followSystem.clearOscillationHistory();
        vanillaNavCooldown = 0;
        holeAvoidanceHandler.setHoleAvoidSamePosTicks(0);
        safeTpCapCount = 0;
        safeTpCapWindowStart = 0;
        safeTpCapLastDest = null;
        lastNavTarget = null;
        lastNavCallTick = 0;
        cachedPathWaypoints = null;
        cachedPathTarget = null;
        cachedPathIndex = 0;
        waterNavigationHandler.resetWaterState();
        asyncPathFuture = null;
        currentWaypoints = null;
        waypointIndex = 0;
        novaPathfinder.clearPath();
        novaPathFuture = null;
        novaPathRequestTick = 0;
        moveStuckStartTick = 0;
        Arrays.fill(recentMoveStuckDests, null);
        moveStuckDestIndex = 0;
        lastMoveStuckTeleportTick = 0;
        consecutiveStuckTeleports = 0;
        lastStuckTeleportPos = null;
        pathfindFailCount = 0;
        lastFailedPathGoal = null;
        wanderTarget = null;
        // recentPathGoals is declared further down the class. Field order does not matter for use
        // inside a method body.
        Arrays.fill(recentPathGoals, null);
        recentPathGoalIdx = 0;
    }

    /**
     * Reset only hole-avoidance navigation state.
     */
    void resetHoleAvoidState() {
        holeAvoidanceHandler.resetHoleAvoidState();
    }

    /**
     * Adventure-mode movement. Only runs on the client thread and with a client world,
     * then delegates to moveTo().
     */
    public void adventureMoveTo(CompanionEntity companion, class_243 target, float speed, class_1937 world) {
        if (companion == null || world == null) return;
        // Guard against calls from off-thread
        class_310 mc = mc();
        // Returns off the client thread instead of touching the world; only the debug log records
        // it.
        if (mc != null && !mc.method_18854()) {
            NovaLogger.debugLog("WARN: adventureMoveTo called from non-client thread: " + Thread.currentThread().getName());
            return; // Skip rather than crash
        }
        // Only client worlds are moved; any other world is ignored without a log.
        if (!(world instanceof class_638 clientWorld)) return;
        moveTo(companion, target, speed, clientWorld);
    }

    // ================================================================
    // Main movement method — called every tick for continuous movement
    // ================================================================

    // Movement context — reused across private helper methods to avoid passing 7+ params
    static final class MoveContext {
        /**
         * Package-visible mutable fields so the handlers in this package can read terrain flags
         * and write back nx and nz.
         */
        CompanionEntity e;
        class_243 target;
        float speed;
        class_638 world;
        long globalTick;
        class_243 pos;
        double dist;
        class_243 dir;
        double nx;
        double nz;
        boolean inWater;
        boolean nextIsWater;
        boolean groundAheadIsWater;
        boolean inLava;
        boolean nextIsLava;
    }
    /**
     * A single reused instance. Every field is reassigned or recomputed during each manual pass
     * before the helpers read it, so its contents mean nothing between calls and handlers must not
     * keep it.
     */
    private final MoveContext moveCtx = new MoveContext();

    /**
     * Called once per tick. Order: guards, target commitment, wander override, Nova A*, cached
     * waypoints, A* request, vanilla navigation, then manual stepping with anti-stuck,
     * oscillation, yaw, terrain, lava, water, holes, obstacles and final placement. Each early
     * return ends this tick's movement. An exception is logged and only moveStuckCounter is reset.
     */
    public void moveTo(CompanionEntity companion, class_243 target, float speed, class_638 world) {
        if (companion.method_5765()) return;

        if (world == null) return;

        long globalTick = ctx.getGlobalTick();

        try {
            // Step 1: Guard checks — block escape
            if (shouldAbortMoveEarly(companion, target, globalTick)) return;

            class_243 pos = companion.getPos();
            double dist = pos.method_1022(target);
            // Below 0.1 blocks the tick is skipped. This also avoids normalizing a near-zero
            // offset into a direction further down.
            if (dist < 0.1) return;

            // Target commitment — prevent goal oscillation
            if (shouldSuppressTargetSwitch(target, globalTick)) return;
            commitMoveTarget(target, globalTick);

            // Decrement vanilla nav cooldown
            if (vanillaNavCooldown > 0) vanillaNavCooldown--;

            // Step 3: Invalidate stale path cache
            invalidatePathCacheIfNeeded(target, globalTick);

            // Active wander retarget — after repeated pathfinding failures, walk toward a
            // randomly offset point. Expires after 5s or when arrived.
            if (wanderTarget != null) {
                // While active, the wander point replaces target and dist for the rest of this
                // call. The A* completion, waypoint following and any new A* request below all
                // work toward the wander point, not the caller's goal.
                double wanderDist = pos.method_1022(wanderTarget);
                boolean wanderExpired = (globalTick - wanderStartTick) > WANDER_TIMEOUT_TICKS;
                boolean wanderArrived = wanderDist < 3.0;
                if (!wanderExpired && !wanderArrived) {
                    target = wanderTarget;
                    dist = wanderDist;
                } else {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("NOVA_PATH: Wander " + (wanderArrived ? "arrived" : "timed out") + " \u2014 resuming original target");
                    }
                    wanderTarget = null;
                }
            }

            // Step 2: Nova A* async completion + active path execution
            if (tickNovaPathCompletion(target)) return;
            // tickNovaPathCompletion always returns false. A path it installs is executed by
            // tickActiveNovaPath on this same tick.
            if (tickActiveNovaPath(companion, pos, speed)) return;

            // Step 4: Legacy async path + cached waypoints
            tickLegacyAsyncPath(target);
            // A non-null result swaps the target for the current waypoint. Null keeps the target
            // unchanged: there is no cache, the index ran past its end, or a waypoint was reached
            // this tick.
            double[] redirected = followCachedWaypoints(pos, target, dist);
            if (redirected != null) {
                target = new class_243(redirected[0], redirected[1], redirected[2]);
                dist = redirected[3];
            }

            // Request async A* if far and no active path
            requestNovaPathIfNeeded(companion, target, dist, globalTick, world);

            // Vanilla pathfinding
            if (tryVanillaPathfinding(companion, target, pos, dist, speed, globalTick, world)) return;

            // Manual movement fallback
            if (companion.method_6150()) {
                // Manual stepping places the entity directly, so any running vanilla navigation is
                // stopped first to keep the two from competing.
                companion.stopNavigating();
            }
            // Points toward the possibly redirected target (waypoint or wander point), not the
            // caller's original one.
            class_243 dir = target.method_1020(pos).method_1029();
            logManualMovement(pos, target, dir, dist, speed, globalTick);

            // Anti-stuck — MUST BE FIRST
            int stuckResult = handleAntiStuck(companion, pos, dir, target, speed, globalTick, world);
            // Runs before yaw, terrain and stepping, so a teleport or nudge on this tick is not
            // followed by a step computed from the old position.
            if (stuckResult == 1) return; // teleported — stop all logic

            tickGlobalOscillationDetector(companion, pos, globalTick);

            // Smooth yaw rotation
            applySmoothYawRotation(companion, dir);

            // Compute initial next-position for terrain detection
            double step = Math.min(speed, dist);
            // step = min(speed, dist): speed 0.25 with dist 0.15 gives a 0.15 step, so the probe
            // point does not pass the target.
            double nx = pos.field_1352 + dir.field_1352 * step;
            double nz = pos.field_1350 + dir.field_1350 * step;

            // Store in moveCtx for later method calls
            MoveContext ctx = moveCtx;
            ctx.e = companion;
            ctx.target = target;
            ctx.speed = speed;
            ctx.world = world;
            ctx.globalTick = globalTick;
            ctx.pos = pos;
            ctx.dist = dist;
            ctx.dir = dir;
            ctx.nx = nx;
            ctx.nz = nz;

            // Terrain detection
            detectTerrainAtNextPos(ctx);

            // Lava avoidance — BEFORE water
            if (ctx.nextIsLava) {
                // false = stop this tick, true = continue
                if (!avoidLava(ctx)) return;
            }

            // Water detour
            boolean waterAvoidDetoured = tryWaterAvoidDetour(ctx);

            // Water pathfinding
            int waterResult = handleWaterPathfinding(ctx, waterAvoidDetoured);
            if (waterResult != 0) return; // 0=continue, otherwise already moved/returned

            // Hole avoidance
            double[] holeResult = handleHoleAvoidance(ctx);
            if (holeResult == null) return; // null = already moved/returned
            // The hole and obstacle handlers may shift nx and nz sideways. Later steps must read
            // ctx.nx and ctx.nz, not the locals computed above.
            ctx.nx = holeResult[0];
            ctx.nz = holeResult[1];

            // Step-up, leaf breaking, lateral nudge
            double[] obsResult = handleObstacleAvoidance(ctx);
            if (obsResult == null) return; // null = already moved/returned
            ctx.nx = obsResult[0];
            ctx.nz = obsResult[1];

            // Apply final position with clipping prevention
            applyFinalPosition(ctx);

        } catch (Exception e) {
            NovaLogger.debugLog("CRASH_RECOVER: " + e.getClass().getSimpleName() + " in moveTo() \u2014 " + e.getMessage());
            moveStuckCounter = 0;
        }
    }

    // ---- moveTo() extracted helper methods ----

    /** Step 1: Guard checks. Returns true if companion should stop moving this tick. */
    private boolean shouldAbortMoveEarly(CompanionEntity companion, class_243 target, long globalTick) {
        // Reject all movement requests during the block-escape move cooldown.
        if (globalTick < tasks.getBlockEscapeMoveCooldownUntil()) {
            return true;
        }

        // Block movement within 3 blocks of the recent block-escape origin during its cooldown;
        // clear the origin once the cooldown has passed.
        class_2338 blockEscapeOrigin = tasks.getBlockEscapeOrigin();
        // The 3-block radius is measured from the escape origin's block center to the requested
        // target, not to the companion.
        if (blockEscapeOrigin != null && globalTick < tasks.getBlockEscapeOriginCooldownUntil()) {
            double distToEscapeOrigin = target.method_1022(class_243.method_24953(blockEscapeOrigin));
            if (distToEscapeOrigin < 3.0) {
                if (globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_GUARD: Target within 3 blocks of recent BLOCK_ESCAPE origin " + blockEscapeOrigin.method_23854()
                        + " \u2014 skipping for " + (tasks.getBlockEscapeOriginCooldownUntil() - globalTick) + " more ticks");
                }
                return true;
            }
        } else if (globalTick >= tasks.getBlockEscapeOriginCooldownUntil()) {
            // Reached when there is no origin or its cooldown has passed; the origin is cleared
            // only in the second case.
            tasks.clearBlockEscapeOrigin();
        }

        return false;
    }

    /** Target commitment — suppress rapid target switches. Returns true if suppressed. */
    private boolean shouldSuppressTargetSwitch(class_243 target, long globalTick) {
        // Within 10 ticks of the last commit, a target more than 2 blocks from the committed one
        // is ignored and the tick does nothing. Targets within 2 blocks always pass. After 10
        // ticks any target passes and becomes the new commitment.
        if (lastCommittedMoveTarget != null
                && lastCommittedMoveTarget.method_1022(target) > 2.0
                && globalTick - moveTargetCommitTick < 10) {
            return true;
        }
        return false;
    }

    /** Commit the current target. */
    private void commitMoveTarget(class_243 target, long globalTick) {
        // Moves of 2 blocks or less neither recommit nor restart the commit tick. A slowly
        // drifting target keeps the old anchor until it is more than 2 blocks from it.
        if (lastCommittedMoveTarget == null || lastCommittedMoveTarget.method_1022(target) > 2.0) {
            lastCommittedMoveTarget = target;
            moveTargetCommitTick = globalTick;
        }
    }

    /** Step 3: Invalidate path cache if target moved significantly. */
    private void invalidatePathCacheIfNeeded(class_243 target, long globalTick) {
        // Fires only when the cached target is more than 10 blocks from the new one, at most once
        // every 40 ticks. Within that window the old path keeps being followed.
        if (cachedPathTarget != null
                && cachedPathTarget.method_1022(target) > 10.0
                && globalTick - lastPathCacheInvalidation >= 40) {
            cachedPathWaypoints = null;
            cachedPathTarget = null;
            cachedPathIndex = 0;
            lastPathCacheInvalidation = globalTick;
            novaPathfinder.clearPath();
            novaPathFuture = null;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("PATH_CACHE: Invalidated \u2014 target moved >10 blocks");
            }
        }
    }

    /**
     * Step 2a: Handle Nova A* async completion. Installs the path on success; on repeated
     * failures toward the same goal, starts a wander or teleports to the player. Always returns false.
     */
    @SuppressWarnings("null")
    private boolean tickNovaPathCompletion(class_243 target) {
        // isDone() is checked first, so get() below returns without waiting. The future is cleared
        // afterwards whether it succeeded, came back empty or threw.
        if (novaPathFuture != null && novaPathFuture.isDone()) {
            try {
                List<NovaPathfinder.PathNode> result = novaPathFuture.get();
                if (result != null && !result.isEmpty()) {
                    novaPathfinder.setPath(result);
                    // Waypoints are rebuilt from the same node list handed to novaPathfinder.
                    // tickActiveNovaPath relies on this to turn the remaining node count into an
                    // index into cachedPathWaypoints.
                    cachedPathWaypoints = new ArrayList<>();
                    for (NovaPathfinder.PathNode node : result) {
                        cachedPathWaypoints.add(node.toBlockPos());
                    }
                    cachedPathIndex = 0;
                    cachedPathTarget = target;
                    stuckRecoveryHandler.resetStuckDetection();
                    pathfindFailCount = 0;
                    wanderTarget = null;
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("NOVA_PATH: Received A* path with " + result.size() + " nodes from background thread");
                    }
                } else {
                    class_2338 goalBp = class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350);
                    // Failures are counted only while the goal stays within WANDER_GOAL_SIMILARITY
                    // of the first failed goal. A goal farther away restarts the count at 1 and
                    // becomes the new reference.
                    if (lastFailedPathGoal != null && lastFailedPathGoal.method_19771(goalBp, WANDER_GOAL_SIMILARITY)) {
                        pathfindFailCount++;
                    } else {
                        pathfindFailCount = 1;
                        lastFailedPathGoal = goalBp;
                    }
                    // With WANDER_FAIL_THRESHOLD at 3, the third failure near the same goal starts
                    // a wander. While a wander is active, further failures only log.
                    if (pathfindFailCount >= WANDER_FAIL_THRESHOLD && wanderTarget == null) {
                        if (lastWanderCycleGoal != null && lastWanderCycleGoal.method_19771(goalBp, WANDER_GOAL_SIMILARITY)) {
                            wanderCycleCount++;
                        } else {
                            wanderCycleCount = 1;
                            lastWanderCycleGoal = goalBp;
                        }
                        // With MAX_WANDER_CYCLES at 2, the first two wanders toward one goal are
                        // allowed. The third would exceed the cap, so it teleports to the player
                        // and clears the cycle and fail counts.
                        if (wanderCycleCount > MAX_WANDER_CYCLES) {
                            NovaLogger.debugLog("NOVA_PATH: " + wanderCycleCount + " wander cycles to " + goalBp.method_23854() +
                                " exhausted \u2014 forcing safeTeleportToPlayer");
                            wanderCycleCount = 0;
                            lastWanderCycleGoal = null;
                            pathfindFailCount = 0;
                            if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
                                safeTeleportToPlayer(class_310.method_1551(), PriviZaClient.companionManager.getCompanion());
                            }
                        } else {
                            // Without a companion from the manager, pos falls back to target.
                            // hDist is then 0, no wander is set, and pathfindFailCount stays at or
                            // above the threshold, so the next failure re-enters this branch.
                            class_243 pos = (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null)
                                    ? PriviZaClient.companionManager.getCompanion().getPos() : target;
                            class_243 toGoal = target.method_1020(pos);
                            double hDist = Math.sqrt(toGoal.field_1352 * toGoal.field_1352 + toGoal.field_1350 * toGoal.field_1350);
                            if (hDist > 0.1) {
                                class_243 dirNorm = new class_243(toGoal.field_1352 / hDist, 0, toGoal.field_1350 / hDist);
                                // The wander point is 10 to 15 blocks out, rotated between -30 and
                                // +30 degrees from the horizontal goal direction, at the
                                // companion's current Y. Example: dirNorm (1, 0, 0), angle 30
                                // degrees and distance 12 give an offset of about (10.4, 0, 6.0).
                                double wanderDist = 10.0 + Math.random() * 5.0;
                                double angle = (Math.random() - 0.5) * Math.toRadians(60);
                                double cos = Math.cos(angle), sin = Math.sin(angle);
                                // Standard 2D rotation of the (x, z) direction by angle.
                                double wx = dirNorm.field_1352 * cos - dirNorm.field_1350 * sin;
                                double wz = dirNorm.field_1352 * sin + dirNorm.field_1350 * cos;
                                wanderTarget = pos.method_1031(wx * wanderDist, 0, wz * wanderDist);
                                wanderStartTick = ctx.getGlobalTick();
                                pathfindFailCount = 0;
                                if (NovaLogger.isDebugEnabled()) {
                                    NovaLogger.debugLog("NOVA_PATH: Frustrated wander engaged (cycle " + wanderCycleCount + "/" + MAX_WANDER_CYCLES + ") \u2014 3 failures to " + goalBp.method_23854() +
                                        ", wandering to " + class_2338.method_49637(wanderTarget.field_1352, wanderTarget.field_1351, wanderTarget.field_1350).method_23854());
                                }
                            }
                        }
                    } else if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("NOVA_PATH: A* returned null, fail count=" + pathfindFailCount + "/" + WANDER_FAIL_THRESHOLD);
                    }
                }
            } catch (Exception e) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NOVA_PATH: Background A* computation failed: " + e.getMessage());
                }
            }
            novaPathFuture = null;
        }
        return false;
    }

    /** Step 2b: Execute active Nova path. Returns true if path was handled (caller should return). */
    @SuppressWarnings("null")
    private boolean tickActiveNovaPath(CompanionEntity companion, class_243 pos, float speed) {
        // While the Nova pathfinder still has a path, it owns the tick. moveStuckCounter is zeroed
        // and lastMovePos updated, so manual anti-stuck does not count this time as stationary.
        // When execution ends, the cache is dropped and manual movement takes over on this same
        // tick.
        if (!novaPathfinder.hasActivePath()) return false;
        boolean stillFollowing = novaPathfinder.tickPathExecution(companion, speed);
        if (stillFollowing) {
            List<NovaPathfinder.PathNode> remaining = novaPathfinder.getRemainingPath();
            if (cachedPathWaypoints != null) {
                // Progress index example: 20 cached waypoints with 15 nodes remaining gives index
                // 5. Stuck detection is reset only when the index moves forward.
                int newIndex = cachedPathWaypoints.size() - remaining.size();
                if (newIndex > cachedPathIndex) {
                    stuckRecoveryHandler.resetStuckDetection();
                }
                cachedPathIndex = newIndex;
            }
            // Move delta for arm swing bridging
            double moveDelta = pos.method_1022(companion.getPos());
            // Deltas of 0.001 or less are not reported, so the last reported delta stays in place.
            if (moveDelta > 0.001) companion.setExternalMoveDelta(moveDelta);
            moveStuckCounter = 0;
            lastMovePos = companion.getPos();
            return true; // Nova pathfinder handling this
        } else {
            novaPathfinder.clearPath();
            cachedPathWaypoints = null;
            cachedPathTarget = null;
            cachedPathIndex = 0;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("NOVA_PATH: Path execution finished, switching to direct movement");
            }
        }
        return false;
    }

    /** Step 2c: Handle legacy async path computation. */
    private void tickLegacyAsyncPath(class_243 target) {
        // Set only from outside through setAsyncPathFuture. An empty or null result leaves the
        // current cache untouched, and failures are dropped apart from the debug log.
        if (asyncPathFuture != null && asyncPathFuture.isDone()) {
            try {
                List<class_2338> result = asyncPathFuture.get();
                if (result != null && !result.isEmpty()) {
                    currentWaypoints = result;
                    waypointIndex = 0;
                    // The same list object is shared by currentWaypoints and cachedPathWaypoints.
                    cachedPathWaypoints = result;
                    cachedPathIndex = 0;
                    cachedPathTarget = target;
                    stuckRecoveryHandler.resetStuckDetection();
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("PATH_ASYNC: Received " + result.size() + " waypoints from background thread (legacy)");
                    }
                }
            } catch (Exception e) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("PATH_ASYNC: Background path computation failed (legacy)");
                }
            }
            asyncPathFuture = null;
        }
    }

    /**
     * Step 4: Follow cached waypoints. Returns redirected [x, y, z, dist] or null if no cache.
     * Returns null to signal continue with original target/dist.
     */
    private double[] followCachedWaypoints(class_243 pos, class_243 target, double dist) {
        if (cachedPathWaypoints == null || cachedPathIndex >= cachedPathWaypoints.size()) {
            return null;
        }
        class_2338 wp = cachedPathWaypoints.get(cachedPathIndex);
        // Waypoint target is the block's XZ center at the block's Y
        class_243 wpTarget = new class_243(wp.method_10263() + 0.5, wp.method_10264(), wp.method_10260() + 0.5);
        // Waypoint reach uses horizontal-only (XZ) distance
        double wpDx = pos.field_1352 - wpTarget.field_1352;
        double wpDz = pos.field_1350 - wpTarget.field_1350;
        double wpDist = Math.sqrt(wpDx * wpDx + wpDz * wpDz);
        // Reaching a waypoint within 1.5 blocks horizontally advances the index but returns null.
        // This tick still heads for the current target, and the next waypoint is used from the
        // next tick. Height differences never prevent a waypoint from being reached.
        if (wpDist < 1.5) {
            cachedPathIndex++;
            stuckRecoveryHandler.resetStuckDetection();
            if (cachedPathIndex >= cachedPathWaypoints.size()) {
                cachedPathWaypoints = null;
                cachedPathTarget = null;
                cachedPathIndex = 0;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("PATH_CACHE: Reached end of cached path, switching to direct movement");
                }
            }
            return null; // recalculate target
        }
        // Distance to the waypoint itself, so the movement direction points toward it
        double newDist = pos.method_1022(wpTarget);
        return new double[]{wpTarget.field_1352, wpTarget.field_1351, wpTarget.field_1350, newDist};
    }

    // Track recent A* goals to detect goal clustering around stuck positions
    private final class_2338[] recentPathGoals = new class_2338[4];
    private int recentPathGoalIdx = 0;

    /** Request async A* pathfinding if far from target and no active path. */
    private void requestNovaPathIfNeeded(CompanionEntity companion, class_243 target, double dist, long globalTick, class_638 world) {
        // Requests only beyond 5 blocks, with no running Nova path, no pending request and no
        // cached waypoints from either pathfinder.
        if (dist > 5.0 && !novaPathfinder.hasActivePath() && novaPathFuture == null && cachedPathWaypoints == null) {
            // At most one request per 60 ticks. novaPathRequestTick is stamped before the cluster
            // check, so a tick that starts a wander also uses up that 60-tick slot.
            if (globalTick - novaPathRequestTick >= 60 && NovaPathfinder.isWorldStableForPathing()) {
                novaPathRequestTick = globalTick;
                class_2338 startPos = companion.method_24515();
                class_2338 goalPos = class_2338.method_49637(target.field_1352, target.field_1351, target.field_1350);
                // Check if A* is clustering goals around one position
                recentPathGoals[recentPathGoalIdx % recentPathGoals.length] = goalPos;
                recentPathGoalIdx++;
                int clusterCount = 0;
                for (class_2338 g : recentPathGoals) {
                    if (g != null && g.method_19771(goalPos, WANDER_GOAL_SIMILARITY)) clusterCount++;
                }
                // When this fires, no A* request is made this tick. If hDist is too small to pick
                // a direction, the ring is not cleared, so the next attempt 60 ticks later can
                // fire again.
                if (clusterCount >= 3 && wanderTarget == null) {
                    // A* goals clustered — trigger wander immediately
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("NOVA_PATH: WARNING \u2014 last " + clusterCount + " A* goals clustered within 4 blocks of " + goalPos.method_23854() + " \u2014 triggering frustrated wander");
                    }
                    class_243 pos = companion.getPos();
                    class_243 toGoal = target.method_1020(pos);
                    double hDist = Math.sqrt(toGoal.field_1352 * toGoal.field_1352 + toGoal.field_1350 * toGoal.field_1350);
                    if (hDist > 0.1) {
                        class_243 dirNorm = new class_243(toGoal.field_1352 / hDist, 0, toGoal.field_1350 / hDist);
                        double wanderDist = 10.0 + Math.random() * 5.0;
                        double angle = (Math.random() - 0.5) * Math.toRadians(60);
                        double cos = Math.cos(angle), sin = Math.sin(angle);
                        double wx = dirNorm.field_1352 * cos - dirNorm.field_1350 * sin;
                        double wz = dirNorm.field_1352 * sin + dirNorm.field_1350 * cos;
                        wanderTarget = pos.method_1031(wx * wanderDist, 0, wz * wanderDist);
                        wanderStartTick = globalTick;
                        // Clearing the ring makes the next request count clusters from scratch.
                        Arrays.fill(recentPathGoals, null);
                        recentPathGoalIdx = 0;
                    }
                    return;
                }
                novaPathFuture = NovaPathfinder.findPathAsync(startPos, goalPos, world);
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NOVA_PATH: Requested A* path from " +
                        startPos.method_23854() + " to " + goalPos.method_23854() +
                        " (dist=" + (int) dist + ")");
                }
            }
        }
    }

    /** Try vanilla pathfinding. Returns true if vanilla navigation handled this tick. */
    @SuppressWarnings("null")
    private boolean tryVanillaPathfinding(CompanionEntity companion, class_243 target, class_243 pos, double dist, float speed, long globalTick, class_638 world) {
        // If in water or water is ahead, skip vanilla A* and use manual swim navigation.
        boolean waterAheadSkipNav = false;
        // Water probe: the feet block and the one below it, then the same pair 1, 2 and 3 blocks
        // along the target direction at the companion's Y. Targets within 1 block skip the probe.
        if (dist > 1.0) {
            class_2338 feetNow = class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
            if (world.method_8320(feetNow).method_26204() == class_2246.field_10382
                || world.method_8320(feetNow.method_10074()).method_26204() == class_2246.field_10382) {
                waterAheadSkipNav = true;
            }
            if (!waterAheadSkipNav) {
                class_243 ahead = target.method_1020(pos).method_1029();
                for (int s = 1; s <= 3; s++) {
                    class_2338 check = class_2338.method_49637(pos.field_1352 + ahead.field_1352 * s, pos.field_1351, pos.field_1350 + ahead.field_1350 * s);
                    if (world.method_8320(check).method_26204() == class_2246.field_10382
                        || world.method_8320(check.method_10074()).method_26204() == class_2246.field_10382) {
                        waterAheadSkipNav = true;
                        if (globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("MOVE_WATER: Water detected " + s + " blocks ahead \u2014 skipping vanilla A*, using manual swim");
                        }
                        break;
                    }
                }
            }
        }
        // Vanilla navigation is used only for targets more than 3 and at most 5 blocks away,
        // outside the cooldown and with no water in reach. Farther targets rely on the A* request
        // above; nearer ones use manual stepping.
        if (dist > 3.0 && dist <= 5.0 && vanillaNavCooldown <= 0 && !waterAheadSkipNav) {
            // Throttle navigateTo() — only recalculate if target moved significantly,
            // enough ticks have passed, or navigation is idle.
            boolean targetMoved = lastNavTarget == null ||
                lastNavTarget.method_1022(target) > TaskExecutor.gcfg().navTargetMoveThreshold;
            boolean throttleExpired = (globalTick - lastNavCallTick) >= TaskExecutor.gcfg().navThrottleTicks;
            boolean navAlreadyActive = !companion.method_5942().method_6357();

            // navigateTo is called again if the target moved past the configured threshold, the
            // throttle interval passed, or navigation went idle. Only when all three are false is
            // the running navigation reused.
            boolean skipNavRecalc = !targetMoved && !throttleExpired && navAlreadyActive;

            boolean navStarted = false;
            if (skipNavRecalc) {
                navStarted = true;
                if (globalTick % 200 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("PATH_THROTTLE: Skipping navigateTo() \u2014 target stationary, nav active");
                }
            } else {
                // Speed above 0.3 maps to navigation speed 1.0 and anything else to 0.7.
                // lastNavTarget and lastNavCallTick are updated only when the call reports a
                // start.
                navStarted = companion.navigateTo(target.field_1352, target.field_1351, target.field_1350,
                    speed > 0.3f ? 1.0 : 0.7);
                if (navStarted) {
                    lastNavTarget = target;
                    lastNavCallTick = globalTick;
                }
            }
            // If navigation did not start or is already idle, the tick falls through to manual
            // stepping.
            if (navStarted && !companion.method_5942().method_6357()) {

                // Stall detection: count ticks without moving; after 20 stalled ticks without
                // progress, stop navigation and fall through to manual movement.
                if (pos.method_1022(vanillaNavLastPos) < 0.05) {
                    // Movement under 0.05 blocks per tick counts as a stall tick. Larger movement
                    // resets the count and moves the reference point.
                    vanillaNavStallTicks++;
                } else {
                    vanillaNavStallTicks = 0;
                    vanillaNavLastPos = pos;
                }
                // Progress check against vanillaNavLastPos (which resets every 0.05+ blocks)
                boolean vanillaNavMadeProgress = (vanillaNavLastPos.method_1022(class_243.field_1353) > 0.1)
                    && (pos.method_1022(vanillaNavLastPos) > 2.0);

                // After 20 stalled ticks, navigation is stopped and a cooldown of 100 moveTo calls
                // is set. This tick and the following ones fall through to manual stepping.
                if (vanillaNavStallTicks >= 20 && !vanillaNavMadeProgress) {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_NAV: Vanilla pathfinding stalled for " + vanillaNavStallTicks + " ticks, switching to manual movement");
                    }
                    companion.stopNavigating();
                    vanillaNavStallTicks = 0;
                    vanillaNavCooldown = 100; // 5-second cooldown before retrying navigateTo
                } else {
                    // Healthy navigation — rotate toward the target at 10% per tick when more than 3° off
                    class_243 dir = target.method_1020(pos).method_1029();
                    // Yaw from direction: dir (0, 0, 1) gives 0 degrees and dir (-1, 0, 0) gives
                    // 90 degrees.
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
                    float currentYaw = companion.method_36454();
                    float diff = targetYaw - currentYaw;
                    while (diff > 180) diff -= 360;
                    while (diff < -180) diff += 360;

                    // Turns 10% of the wrapped difference per tick when more than 3 degrees off.
                    // Example: current 170 and target -170 wrap to +20, so the turn is 2 degrees
                    // toward 190.
                    if (Math.abs(diff) > 3) {
                        companion.method_36456(currentYaw + diff * 0.1f);
                        companion.method_5636(companion.method_36454());
                        companion.method_5847(companion.method_36454());
                    }

                    // moveLogThrottle and lastMoveTarget are shared with logManualMovement, so
                    // either log path delays the other.
                    if (globalTick - moveLogThrottle > 40) {
                        moveLogThrottle = globalTick;
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("MOVE_NAV: Using vanilla pathfinding dist=" + (int) dist);
                        }
                        lastMoveTarget = target;
                    }
                    // Vanilla navigation moves the entity here, so the manual stationary counter
                    // is zeroed to keep it from building up meanwhile.
                    moveStuckCounter = 0;
                    lastMovePos = pos;

                    return true;
                }
            }
        }
        return false;
    }

    /** Log manual movement details (throttled). */
    private void logManualMovement(class_243 pos, class_243 target, class_243 dir, double dist, float speed, long globalTick) {
        float moveYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        float yawDelta = moveYaw - lastMoveLogYaw;
        while (yawDelta > 180) yawDelta -= 360;
        while (yawDelta < -180) yawDelta += 360;
        boolean directionChanged = Math.abs(yawDelta) > 30;
        boolean timeElapsed = (globalTick - moveLogThrottle) >= 100; // 5s
        boolean targetChanged = lastMoveTarget == null || lastMoveTarget.method_1022(target) > 3.0;

        if (directionChanged || timeElapsed || targetChanged) {
            moveLogThrottle = globalTick;
            lastMoveLogYaw = moveYaw;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("MOVE: pos=" + (int) pos.field_1352 + "," + (int) pos.field_1351 + ","
                    + (int) pos.field_1350 + " \u2192 target=" + (int) target.field_1352 + "," + (int) target.field_1351
                    + "," + (int) target.field_1350 + " dist=" + String.format("%.1f", dist)
                    + " speed=" + speed);
            }
            lastMoveTarget = target;
        }
    }

    /**
     * Anti-stuck detection and initial response.
     * Returns 1 if companion should return from moveTo() (e.g. teleported), 0 to continue.
     */
    private int handleAntiStuck(CompanionEntity companion, class_243 pos, class_243 dir, class_243 target, float speed, long globalTick, class_638 world) {
        // Stationary means moved less than 0.01 blocks since the previous manual tick. Stages by
        // stationary tick count: 10 step-up, 15 mining, 20 push-out from inside a block, above 80
        // the escalation ladder. Any stage that acts resets the counter, so the sequence starts
        // over.
        if (pos.method_1022(lastMovePos) < 0.01) {
            moveStuckCounter++;

            // Step-up — if the path ahead is blocked, step up onto the obstacle.
            // Rejected if near a recent step-up position (prevents climb-descend cycles).
            if (moveStuckCounter == 10) {
                // Probe point 1.2 blocks ahead along the move direction, at the companion's feet
                // Y.
                class_2338 aheadFeet = class_2338.method_49637(pos.field_1352 + dir.field_1352 * 1.2, pos.field_1351, pos.field_1350 + dir.field_1350 * 1.2);

                // Anti-loop — skip if we've stepped up near this spot recently.
                boolean stepUpLoopDetected = false;
                // Ring of the last 4 step-up spots. An ahead position within 3 blocks of any of
                // them skips both step-up kinds, so the counter keeps rising toward the later
                // stages.
                for (class_2338 recent : recentStepUpPositions) {
                    if (recent != null && recent.method_19771(aheadFeet, 3.0)) {
                        stepUpLoopDetected = true;
                        break;
                    }
                }
                if (stepUpLoopDetected && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_STEP_UP: Loop detected near " + aheadFeet.method_23854() + " \u2014 skipping, escalating to Phase 2+");
                }

                class_2680 aheadState = world.method_8320(aheadFeet);
                class_2338 aheadUp = aheadFeet.method_10084();
                class_2338 aheadUp2 = aheadFeet.method_10086(2);
                // Never treat tree logs as step-up obstacles
                boolean isTreeTrunk = tasks.isLog(world, aheadFeet);
                // 1-block step-up: aheadFeet is solid AND has 2 clear blocks above
                if (!stepUpLoopDetected && !isTreeTrunk && !aheadState.method_26215() && aheadState.method_26225()
                    && (world.method_8320(aheadUp).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aheadUp).method_26204()))
                    && (world.method_8320(aheadUp2).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aheadUp2).method_26204()))) {
                    // Lands on top at the block's XZ center. A block at Y 64 puts the feet at
                    // 65.0.
                    double stepY = aheadFeet.method_10264() + 1.0;
                    companion.method_5814(aheadFeet.method_10263() + 0.5, stepY, aheadFeet.method_10260() + 0.5);
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_STEP_UP: Climbed 1-block obstacle at " + aheadFeet.method_23854());
                    }
                    // Track this step-up position for loop detection
                    recentStepUpPositions[stepUpIndex] = aheadFeet;
                    stepUpIndex = (stepUpIndex + 1) % recentStepUpPositions.length;
                    moveStuckCounter = 0;
                }
                // 2-block step-up: blocked at feet and +1, with +2 and +3 clear.
                else if (!stepUpLoopDetected && !aheadState.method_26215() && !world.method_8320(aheadUp).method_26215()
                    && (world.method_8320(aheadUp2).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aheadUp2).method_26204()))
                    && (world.method_8320(aheadUp2.method_10084()).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aheadUp2.method_10084()).method_26204()))) {
                    // Two-block step: feet end up at the blocked block's Y plus 2.
                    double stepY = aheadFeet.method_10264() + 2.0;
                    companion.method_5814(aheadFeet.method_10263() + 0.5, stepY, aheadFeet.method_10260() + 0.5);
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_STEP_UP: Climbed 2-block obstacle at " + aheadFeet.method_23854());
                    }
                    // Track this step-up position for loop detection
                    recentStepUpPositions[stepUpIndex] = aheadFeet;
                    stepUpIndex = (stepUpIndex + 1) % recentStepUpPositions.length;
                    moveStuckCounter = 0;
                }
            }

            // Mining — if still blocked, break the blocking block ahead (and the one above it).
            // Never mine unbreakable blocks.
            if (moveStuckCounter >= 15 && moveStuckCounter <= 30) {
                class_2338 aheadBp = class_2338.method_49637(pos.field_1352 + dir.field_1352 * 1.2, pos.field_1351, pos.field_1350 + dir.field_1350 * 1.2);
                class_2680 aheadState = world.method_8320(aheadBp);
                class_2248 aheadBlock = aheadState.method_26204();
                // Skip unbreakable blocks — they can never be mined
                boolean isUnbreakable = aheadBlock == class_2246.field_9987 || aheadBlock == class_2246.field_10540
                    || aheadBlock == class_2246.field_10398 || aheadBlock == class_2246.field_10260
                    || aheadBlock == class_2246.field_10499 || aheadBlock == class_2246.field_10525
                    || aheadBlock == class_2246.field_38420;
                // Acts only at exactly 15, so the 15 to 30 window does not repeat the mining.
                // Clearing the counter afterwards means another attempt needs 15 more stationary
                // ticks. Blocks in the unbreakable list pass on to the push-out and escalation
                // stages instead.
                if (moveStuckCounter == 15 && !aheadState.method_26215() && aheadState.method_26225()
                    && !isUnbreakable
                    && !NovaWorldUtils.isWalkthrough(aheadBlock)) {
                    class_310 mc = mc();
                    tasks.breakBlockServerSide(mc, aheadBp);
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_BREAKTHROUGH: Mining blocking " + aheadBlock
                            + " at " + aheadBp.method_23854());
                    }
                    // Also break the block above if there is one
                    class_2338 aheadHead = aheadBp.method_10084();
                    class_2680 headState2 = world.method_8320(aheadHead);
                    if (!headState2.method_26215() && headState2.method_26225()
                        && !NovaWorldUtils.isWalkthrough(headState2.method_26204())) {
                        tasks.breakBlockServerSide(mc, aheadHead);
                    }
                    moveStuckCounter = 0;
                }
            }

            // If we are physically inside a solid (non-walkthrough) block, push out
            if (moveStuckCounter == 20) {
                // Reached only if the step-up and mining stages did not reset the counter on an
                // earlier tick.
                class_2338 feetCheck = companion.method_24515();
                class_2680 feetState = world.method_8320(feetCheck);
                if (!feetState.method_26215() && feetState.method_26225()
                    && !NovaWorldUtils.isWalkthrough(feetState.method_26204())) {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_STUCK: Inside solid block at " + feetCheck.method_23854()
                            + " (" + feetState.method_26204() + ") \u2014 pushing out");
                    }

                    // Push-out candidates: 4 cardinal directions, up, and cardinal directions one block up
                    class_2338[] escapes = {
                        feetCheck.method_10095(), feetCheck.method_10072(),
                        feetCheck.method_10078(), feetCheck.method_10067(),
                        feetCheck.method_10084(),
                        feetCheck.method_10095().method_10084(), feetCheck.method_10072().method_10084(),
                        feetCheck.method_10078().method_10084(), feetCheck.method_10067().method_10084()
                    };
                    // Candidates are tried in array order: the four sides, straight up, then the
                    // four sides one level up. The first with two open blocks and ground above 0
                    // wins. The counter is reset even if no candidate fits.
                    for (class_2338 escape : escapes) {
                        if (world.method_8320(escape).method_26215() && world.method_8320(escape.method_10084()).method_26215()) {
                            double gy = NovaWorldUtils.findGroundY(world, escape);
                            if (gy > 0) {
                                companion.method_5814(escape.method_10263() + 0.5, gy, escape.method_10260() + 0.5);
                                break;
                            }
                        }
                    }
                    moveStuckCounter = 0;
                }
            }

            // Movement stuck escalation
            if (moveStuckCounter > 80) {
                int nudgeResult = handleStuckTeleportNudge(companion, pos, dir, target, world);
                if (nudgeResult == 1) return 1; // teleported or full reset — stop all logic
            }
        } else {
            // Any movement of 0.01 or more clears the stationary counter.
            moveStuckCounter = 0;
            // Reset step-up tracking on forward progress
            if (recentStepUpPositions[0] != null) {
                Arrays.fill(recentStepUpPositions, null);
                stepUpIndex = 0;
            }
        }
        // Updated on every manual tick, so the stationary test always compares against the
        // previous tick.
        lastMovePos = pos;
        return 0;
    }

    /**
     * Escalation ladder for movement stuck (80+ ticks).
     * Hard cap of 5 stucks or a large vertical gap: teleport to player.
     * More than 3 stucks: teleport to player.
     * Otherwise: nudge to a nearby safe air position; 3 consecutive nudges near the same
     * spot escalate to teleporting to the player.
     */
    private int handleStuckTeleportNudge(CompanionEntity companion, class_243 pos, class_243 dir, class_243 target, class_638 world) {
        long currentTick = ctx.getGlobalTick();

        // Cooldown between nudges
        if (currentTick - lastMoveStuckTeleportTick < MOVE_STUCK_COOLDOWN_TICKS) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("MOVE_STUCK: Cooldown active (" + (MOVE_STUCK_COOLDOWN_TICKS - (currentTick - lastMoveStuckTeleportTick)) + " ticks remaining) \u2014 skipping");
            }
            // Setting the counter to 40 instead of 0 means the next attempt comes after 41 more
            // stationary ticks, once the counter is above 80 again, instead of after 81.
            moveStuckCounter = 40; // Don't reset — keep building escalation level
            return 0; // continue
        }

        // Hard cap: 5 stucks → give up on this target, teleport to player.
        if (totalMoveStucks >= 5) {
            // Checked before the increment below, against the count from earlier stucks. The count
            // can also be set from outside through setTotalMoveStucks.
            TelemetryManager.recordPathFail();

            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("MOVE_STUCK: HARD CAP 5 reached \u2014 forcing safeTeleportToPlayer (prevents 30s loops)");
            }
            if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
                var stuckComp = PriviZaClient.companionManager.getCompanion();
                if (mc().field_1724 != null) {
                    HudMessageManager.addHudMessage("I've been stuck too long \u2014 coming back to you!",
                        HudMessageManager.MessageType.SPOKEN);
                }
                ctx.safeTeleportToPlayer(mc(), stuckComp);
                stuckComp.stopNavigating();
            }
            // Reset escalation state after full reset
            totalMoveStucks = 0;
            moveStuckCounter = 0;
            consecutiveStuckTeleports = 0;
            lastStuckTeleportPos = null;
            Arrays.fill(recentMoveStuckDests, null);
            moveStuckDestIndex = 0;
            return 1;
        }

        // Incremented before the vertical and more-than-3 checks. Stucks 1 to 3 look for a nudge
        // spot and the fourth teleports to the player.
        totalMoveStucks++;

        // Vertical gap detection — if target Y is 4+ blocks away, horizontal nudging won't help.
        if (target != null) {
            // Example: companion at Y 64 and target at Y 70 gives 6, so it teleports at once
            // without trying a nudge.
            double yDiff = Math.abs(target.field_1351 - pos.field_1351);
            if (yDiff >= 4.0) {
                TelemetryManager.recordPathFail();
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_STUCK: Target " + String.format("%.0f", yDiff) +
                        " blocks vertical gap \u2014 unreachable, teleporting to player");
                }
                if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
                    var stuckComp = PriviZaClient.companionManager.getCompanion();
                    ctx.safeTeleportToPlayer(mc(), stuckComp);
                    stuckComp.stopNavigating();
                }
                totalMoveStucks = 0;
                moveStuckCounter = 0;
                return 1;
            }
        }

        if (totalMoveStucks > 3) {
            TelemetryManager.recordPathFail();
            // Give up — teleport to player
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("MOVE_STUCK: 3+ stucks \u2014 giving up, teleporting to player");
            }
            if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
                var stuckComp = PriviZaClient.companionManager.getCompanion();
                // FOLLOWING mode: teleport silently; other modes also tell the player
                if (ctx.getMode() == BehaviorMode.FOLLOWING) {
                    ctx.safeTeleportToPlayer(mc(), stuckComp);
                } else {
                    stuckComp.setStatusText("I can't reach that spot!");
                    if (mc().field_1724 != null) {
                        HudMessageManager.addHudMessage("I can't find a way to that spot \u2014 coming back to you!",
                            HudMessageManager.MessageType.SPOKEN);
                    }
                    ctx.safeTeleportToPlayer(mc(), stuckComp);
                }
                stuckComp.stopNavigating();
            }
            totalMoveStucks = 0;
            moveStuckCounter = 0;
            return 1; // stop all logic
        }

        TelemetryManager.recordMoveStuck();
        // Find ANY safe position nearby
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("MOVE_STUCK: Can't make progress for 2 seconds \u2014 looking for safe position (" + totalMoveStucks + "/3)");
        }

        // Search along the movement direction, diagonals and perpendiculars, skipping recent destinations
        class_243 lookDir = dir; // Use the current movement direction
        // Perpendicular in the XZ plane: dir (1, 0, 0) gives side (0, 0, 1). Search order is
        // straight ahead, the two diagonals, then both sides.
        class_243 sideDir = new class_243(-lookDir.field_1350, 0, lookDir.field_1352); // Perpendicular
        class_243[] tryDirs = {
            lookDir,
            lookDir.method_1019(sideDir).method_1029(),
            lookDir.method_1020(sideDir).method_1029(),
            sideDir,
            sideDir.method_1021(-1)
        };
        boolean found = false;
        for (class_243 tryDir : tryDirs) {
            if (found) break;
            // 14 distances per direction, from 1.5 to 8.0 in steps of 0.5, so at most 70 probes.
            for (double checkDist = 1.5; checkDist <= 8.0; checkDist += 0.5) {
                class_243 checkPos = pos.method_1019(tryDir.method_1021(checkDist));
                class_2338 checkBp = class_2338.method_49637(checkPos.field_1352, checkPos.field_1351, checkPos.field_1350);
                // Reject destinations within 5 blocks of recent ones
                boolean tooCloseToRecent = false;
                for (class_2338 recent : recentMoveStuckDests) {
                    // Any probe within 5 blocks of one of the last 10 nudge destinations is
                    // skipped.
                    if (recent != null && recent.method_19771(checkBp, 5.0)) {
                        tooCloseToRecent = true;
                        break;
                    }
                }
                if (tooCloseToRecent) continue;
                if (world.method_8320(checkBp).method_26215() && world.method_8320(checkBp.method_10084()).method_26215()) {
                    double groundY = NovaWorldUtils.findGroundY(world, checkBp);
                    // A ground height of 0 or below is treated as no ground.
                    if (groundY > 0) {
                        // Keeps the probe point's exact X and Z, not the block center.
                        companion.method_5814(checkPos.field_1352, groundY, checkPos.field_1350);
                        // Record this destination
                        recentMoveStuckDests[moveStuckDestIndex % recentMoveStuckDests.length] = checkBp;
                        moveStuckDestIndex++;
                        // Only a successful nudge restarts the 200-tick cooldown. When no spot is
                        // found, the next attempt only waits for the counter to pass 80 again.
                        lastMoveStuckTeleportTick = ctx.getGlobalTick();
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("MOVE_STUCK: Teleported to safe air at " + checkBp.method_23854() + " (avoiding " + moveStuckDestIndex + " recent dests)");
                        }
                        found = true;
                        break;
                    }
                }
            }
        }

        // Track consecutive stuck teleports — 3 within 16 blocks escalates to teleporting to the player.
        class_243 currentPos = companion.getPos();
        // Compares where the companion is now with where it was after the previous nudge attempt,
        // whether or not that attempt moved it. Three attempts in a row within 16 blocks of each
        // other escalate. A jump of 16 or more restarts the count at 1.
        if (lastStuckTeleportPos != null && lastStuckTeleportPos.method_1022(currentPos) < 16.0) {
            consecutiveStuckTeleports++;
            if (consecutiveStuckTeleports >= 3) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_STUCK: 3 consecutive teleports within 16 blocks \u2014 escalating to safeTeleportToPlayer (counts against SAFE_TP_CAP)");
                }
                if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getCompanion() != null) {
                    var stuckComp = PriviZaClient.companionManager.getCompanion();
                    stuckComp.setStatusText("I can't reach that spot!");
                    if (mc().field_1724 != null) {
                        HudMessageManager.addHudMessage("I keep getting stuck near here \u2014 coming back to you!",
                            HudMessageManager.MessageType.SPOKEN);
                    }
                    ctx.safeTeleportToPlayer(mc(), stuckComp);
                    stuckComp.stopNavigating();
                }
                consecutiveStuckTeleports = 0;
                lastStuckTeleportPos = null;
                Arrays.fill(recentMoveStuckDests, null);
                moveStuckDestIndex = 0;
                totalMoveStucks = 0;
                moveStuckCounter = 0;
                return 1; // stop all logic
            }
        } else {
            consecutiveStuckTeleports = 1;
        }
        lastStuckTeleportPos = currentPos;
        moveStuckCounter = 0;
        return 0; // continue
    }

    /**
     * Global oscillation detector.
     * Tracks position every 20 ticks. If 8+ of the last 10 samples lie within 8 blocks
     * of their centroid, the companion is stuck in a local loop → teleport or idle.
     * Suppressed during MINING/BUILDING/FARMING — those modes legitimately hover in one area.
     */
    private void tickGlobalOscillationDetector(CompanionEntity companion, class_243 pos, long globalTick) {
        // Without a player, the detector does nothing and leaves history and counters as they
        // were.
        if (mc().field_1724 == null) return;
        BehaviorMode oscMode = ctx.getMode();
        if (oscMode == BehaviorMode.MINING || oscMode == BehaviorMode.BUILDING || oscMode == BehaviorMode.FARMING) {
            for (int i = 0; i < globalPosHistory.length; i++) globalPosHistory[i] = null;
            globalOscillationCount = 0;
            return;
        }
        // Samples every 20 ticks into a ring of 10, so the window spans about 200 ticks. Checks
        // start at the 8th sample.
        if (globalTick - globalPosRecordTick < 20) return;
        globalPosRecordTick = globalTick;
        globalPosHistory[globalPosIdx] = pos;
        globalPosIdx = (globalPosIdx + 1) % globalPosHistory.length;

        // Need 8+ filled entries before checking
        int filledCount = 0;
        for (class_243 p : globalPosHistory) if (p != null) filledCount++;
        if (filledCount < 8) return;

        // Compute centroid of all history samples
        double cx = 0, cz = 0;
        for (class_243 p : globalPosHistory) {
            if (p != null) { cx += p.field_1352; cz += p.field_1350; }
        }
        cx /= filledCount;
        cz /= filledCount;

        // Count how many samples are within 8 blocks of centroid (XZ)
        int nearCount = 0;
        for (class_243 p : globalPosHistory) {
            // The near test is a square of half-width 8 on each axis around the centroid. A sample
            // up to about 11.3 blocks away diagonally still counts.
            if (p != null && Math.abs(p.field_1352 - cx) < 8.0 && Math.abs(p.field_1350 - cz) < 8.0) {
                nearCount++;
            }
        }

        if (nearCount < 8) {
            globalOscillationCount = 0;
            return;
        }

        // Check if actually making real progress (more than 3 blocks since the last check)
        double distToPlayer = companion.getPos().method_1022(CompanionEntity.entityPos(mc().field_1724));
        boolean makingProgress = false;
        if (lastOscillationCheckPos != null) {
            double movedSinceLastCheck = pos.method_1022(lastOscillationCheckPos);
            // Progress means more than 3 blocks since the previous check, 20 ticks earlier.
            // Progress clears both counters but keeps the history.
            makingProgress = movedSinceLastCheck > 3.0; // real forward travel, not back-and-forth
        }
        lastOscillationCheckPos = pos;

        // If making real progress, don't count as oscillating — companion is navigating around terrain
        if (makingProgress) {
            globalOscillationCount = 0;
            globalNearPlayerOscCount = 0;
        } else if (distToPlayer > 15.0) {
            // Stuck far away — teleport to player
            globalOscillationCount++;
            // Beyond 15 blocks from the player, two non-progressing checks in a row teleport and
            // clear the history.
            if (globalOscillationCount >= 2) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("OSCILLATION_GLOBAL: Stuck " + (int) distToPlayer + " blocks from player for ~30s \u2014 teleporting via safeTeleportToPlayer");
                }
                safeTeleportToPlayer(mc(), companion);
                globalOscillationCount = 0;
                for (int i = 0; i < globalPosHistory.length; i++) globalPosHistory[i] = null;
            }
        } else if (distToPlayer <= 4.0) {
            // Close enough to player — reset counters and stop navigating.
            globalOscillationCount = 0;
            globalNearPlayerOscCount = 0;
            companion.stopNavigating();
        } else {
            // Can't path around a small obstacle near the player
            globalOscillationCount++;
            // Between 4 and 15 blocks, three non-progressing checks make one near-player reset,
            // and the third reset idles instead of teleporting. globalNearPlayerOscCount is
            // cleared only by progress, by being within 4 blocks, or by the idle branch.
            if (globalOscillationCount >= 3) {
                // After 3 near-player resets, stop teleporting and stand still.
                globalNearPlayerOscCount++;
                if (globalNearPlayerOscCount >= 3) {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("OSCILLATION_GLOBAL: " + globalNearPlayerOscCount +
                            " near-player resets \u2014 water/terrain loop, idling until player moves");
                    }
                    globalOscillationCount = 0;
                    globalNearPlayerOscCount = 0;
                    for (int i = 0; i < globalPosHistory.length; i++) globalPosHistory[i] = null;
                    companion.stopNavigating();
                } else {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("OSCILLATION_GLOBAL: Stuck near AFK player (" + (int) distToPlayer + " blocks) for ~30s \u2014 teleporting via safeTeleportToPlayer");
                    }
                    safeTeleportToPlayer(mc(), companion);
                    globalOscillationCount = 0;
                    for (int i = 0; i < globalPosHistory.length; i++) globalPosHistory[i] = null;
                }
            }
        }
    }

    /**
     * Smooth yaw rotation — rotate toward move direction at 10%/tick when more than 3° off.
     */
    private void applySmoothYawRotation(CompanionEntity companion, class_243 dir) {
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        float currentYaw = companion.method_36454();
        float diff = targetYaw - currentYaw;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        if (Math.abs(diff) > 3) {
            // Writes body and head yaw together with their previous values so the turn is
            // interpolated.
            float smoothYaw = currentYaw + diff * 0.1f;
            companion.prevBodyYaw = companion.field_6283;
            companion.field_6283 = smoothYaw;
            companion.method_36456(smoothYaw);
            companion.prevHeadYaw = companion.field_6241;
            companion.field_6241 = smoothYaw;
        }
    }

    /** Detect terrain types at and ahead of the companion's position. */
    private void detectTerrainAtNextPos(MoveContext ctx) {
        // The probe block uses the companion's current Y with the probe X and Z.
        class_2338 nextB = class_2338.method_49637(ctx.nx, ctx.pos.field_1351, ctx.nz);
        class_2338 feetBlock = class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350);
        ctx.inWater = ctx.world.method_8320(feetBlock).method_26204() == class_2246.field_10382
                || ctx.world.method_8320(feetBlock.method_10074()).method_26204() == class_2246.field_10382;
        ctx.nextIsWater = ctx.world.method_8320(nextB).method_26204() == class_2246.field_10382
                || ctx.world.method_8320(nextB.method_10074()).method_26204() == class_2246.field_10382;
        // Check up to 3 blocks below the next position for water
        ctx.groundAheadIsWater = false;
        // Scans the probe column from 0 to 3 below. The scan only continues through the two block
        // types tested below; any other block ends it without finding water.
        for (int dy = 0; dy >= -3; dy--) {
            class_2248 belowBlock = ctx.world.method_8320(nextB.method_10069(0, dy, 0)).method_26204();
            if (belowBlock == class_2246.field_10382) {
                ctx.groundAheadIsWater = true;
                break;
            }
            // Keep looking down through air only
            if (belowBlock != class_2246.field_10124 && belowBlock != class_2246.field_10543) break;
        }

        // Lava detection
        ctx.inLava = ctx.world.method_8320(feetBlock).method_26204() == class_2246.field_10164;
        ctx.nextIsLava = ctx.world.method_8320(nextB).method_26204() == class_2246.field_10164
                || ctx.world.method_8320(nextB.method_10074()).method_26204() == class_2246.field_10164;
        // Nether only: lava 1-2 blocks below the next position with no solid floor in between
        // counts as lava ahead.
        if (!ctx.nextIsLava && "the_nether".equals(tasks.getDimensionAwarenessSystem().getLastKnownDimension())) {
            // Applied only when the last known dimension string equals "the_nether". For dy -1 the
            // inner floor loop is empty, so lava directly below counts at once. At dy -2 it counts
            // only when the block at -1 fails method_26212.
            for (int dy = -1; dy >= -2; dy--) {
                class_2248 belowCheck = ctx.world.method_8320(nextB.method_10069(0, dy, 0)).method_26204();
                if (belowCheck == class_2246.field_10164) {
                    // Check for solid floor between us and the lava
                    boolean solidFloor = false;
                    for (int fy = -1; fy > dy; fy--) {
                        var floorState = ctx.world.method_8320(nextB.method_10069(0, fy, 0));
                        if (floorState.method_26212(ctx.world, nextB.method_10069(0, fy, 0))) {
                            solidFloor = true;
                            break;
                        }
                    }
                    if (!solidFloor) {
                        ctx.nextIsLava = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Lava avoidance — runs before water logic.
     * Returns false if companion should return from moveTo(), true if it can continue.
     */
    private boolean avoidLava(MoveContext ctx) {
        return waterNavigationHandler.avoidLava(ctx);
    }

    /**
     * Water detour. Returns true if an alternate route was taken.
     */
    private boolean tryWaterAvoidDetour(MoveContext ctx) {
        return waterNavigationHandler.tryWaterAvoidDetour(ctx);
    }

    /**
     * Water handling.
     * Returns 0 to continue moveTo(), non-zero if the caller should return.
     */
    private int handleWaterPathfinding(MoveContext ctx, boolean waterAvoidDetoured) {
        return waterNavigationHandler.handleWaterPathfinding(ctx, waterAvoidDetoured);
    }

    /**
     * Hole/gap avoidance.
     * Returns updated [nx, nz], or null if companion should return from moveTo().
     */
    private double[] handleHoleAvoidance(MoveContext ctx) {
        return holeAvoidanceHandler.handleHoleAvoidance(ctx);
    }

    /**
     * Obstacle avoidance — leaf/vine breaking, 1-block step-up and lateral nudge.
     * Returns updated [nx, nz], or null if companion should return from moveTo().
     */
    private double[] handleObstacleAvoidance(MoveContext ctx) {
        // Works on the probe point after hole avoidance. Null means the handler already acted
        // (broke a block or moved the entity) or is holding still; the caller then skips the final
        // placement.
        double nx = ctx.nx;
        double nz = ctx.nz;
        class_2338 feetPos = class_2338.method_49637(nx, ctx.pos.field_1351, nz);
        class_2680 feetState = ctx.world.method_8320(feetPos);
        boolean isLog = tasks.isLog(ctx.world, feetPos);
        // Logs, walkthrough blocks and the field_10382 block never count as obstacles here, so
        // tree trunks do not trigger step-up or nudging in this handler.
        boolean isSolid = !feetState.method_26215() && !isLog
            && !NovaWorldUtils.isWalkthrough(feetState.method_26204())
            && feetState.method_26204() != class_2246.field_10382;

        if (isSolid) {
            // Obstacle ahead at feet level
            // Leaves or vine — break it instead of stepping up
            if (feetState.method_26204() instanceof class_2397
                || feetState.method_26204() == class_2246.field_10597) {
                // Breaking uses up the tick. The companion moves again only on a later tick that
                // finds the way open.
                tasks.systemBreakBlock(mc(), feetPos);
                return null;
            }
            // Leaves at head level — break them
            class_2338 headPos = feetPos.method_10084();
            if (ctx.world.method_8320(headPos).method_26204() instanceof class_2397) {
                tasks.systemBreakBlock(mc(), headPos);
                return null;
            }

            // 1-Block Step-up: solid at feet, 2 clear blocks above at same position
            class_2338 above = feetPos.method_10084();
            class_2338 aboveHead = feetPos.method_10086(2);
            boolean aboveClear = ctx.world.method_8320(above).method_26215()
                || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(above).method_26204());
            boolean headClear = ctx.world.method_8320(aboveHead).method_26215()
                || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(aboveHead).method_26204());
            // Leaves at feet+1, feet+2 or feet+3 indicate a tree trunk, not a terrain step.
            boolean leavesAbove = ctx.world.method_8320(above).method_26204() instanceof class_2397
                || ctx.world.method_8320(aboveHead).method_26204() instanceof class_2397
                || ctx.world.method_8320(feetPos.method_10086(3)).method_26204() instanceof class_2397;
            if (aboveClear && headClear && !leavesAbove) {
                double stepGroundY = NovaWorldUtils.findGroundY(ctx.world, class_2338.method_49637(nx, ctx.pos.field_1351 + 1.5, nz));
                // Ground is searched from 1.5 above the current Y and accepted only when it is at
                // most 1.5 above. A negative result means none was found.
                if (stepGroundY >= 0 && stepGroundY - ctx.pos.field_1351 <= 1.5) {
                    ctx.e.method_5814(nx, stepGroundY, nz);
                    return null;
                }
            }

            // Lateral nudge perpendicular to the direction of movement
            double sx = -ctx.dir.field_1350 * ctx.speed;
            double sz = ctx.dir.field_1352 * ctx.speed;
            // Pre-check side cells for blocks — prevent lateral nudge into walls
            class_2338 side1 = class_2338.method_49637(ctx.pos.field_1352 + sx, ctx.pos.field_1351, ctx.pos.field_1350 + sz);
            class_2248 side1Block = ctx.world.method_8320(side1).method_26204();
            // Open blocks, logs and the field_10382 block all count as passable sides.
            if (!ctx.world.method_8320(side1).method_26215() && !tasks.isLog(ctx.world, side1)
                && side1Block != class_2246.field_10382) {
                class_2338 side2 = class_2338.method_49637(ctx.pos.field_1352 - sx, ctx.pos.field_1351, ctx.pos.field_1350 - sz);
                class_2248 side2Block = ctx.world.method_8320(side2).method_26204();
                if (!ctx.world.method_8320(side2).method_26215() && !tasks.isLog(ctx.world, side2)
                    && side2Block != class_2246.field_10382) {
                    // Both sides blocked — try stepping up onto the first side
                    class_2338 sideUp1 = side1.method_10084();
                    if ((ctx.world.method_8320(sideUp1).method_26215()
                        || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(sideUp1).method_26204()))
                        && (ctx.world.method_8320(sideUp1.method_10084()).method_26215()
                        || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(sideUp1.method_10084()).method_26204()))) {
                        double gy = NovaWorldUtils.findGroundY(ctx.world, sideUp1);
                        if (gy > 0) {
                            ctx.e.method_5814(sideUp1.method_10263() + 0.5, gy, sideUp1.method_10260() + 0.5);
                            return null;
                        }
                    }
                    // Both sides blocked and no climb possible: hold position this tick.
                    return null;
                }
                nx = ctx.pos.field_1352 - sx;
                nz = ctx.pos.field_1350 - sz;
            } else {
                nx = ctx.pos.field_1352 + sx;
                nz = ctx.pos.field_1350 + sz;
            }
        }

        return new double[]{nx, nz};
    }

    /**
     * Apply final position with ground snapping and clipping prevention.
     */
    private void applyFinalPosition(MoveContext ctx) {
        // Ground stabilize
        double groundY = NovaWorldUtils.findGroundY(ctx.world,
            class_2338.method_49637(ctx.nx, ctx.pos.field_1351, ctx.nz));
        // Falls back to the current Y when no ground is found. A ground height of exactly 0 is
        // accepted here.
        double ny = groundY >= 0 ? groundY : ctx.pos.field_1351;
        // Cap upward delta to 1.2 blocks per step
        if (ny - ctx.pos.field_1351 > 1.2) {
            // Example: Y 64.0 with ground at 66.0 is capped to 65.2.
            ny = ctx.pos.field_1351 + 1.2;
        }
        // If target feet or head space is solid, go one block higher if that fits
        class_2338 finalFeet = class_2338.method_49637(ctx.nx, ny, ctx.nz);
        class_2338 finalHead = finalFeet.method_10084();
        boolean feetSolid = !ctx.world.method_8320(finalFeet).method_26215()
            && ctx.world.method_8320(finalFeet).method_26225()
            && !NovaWorldUtils.isWalkthrough(ctx.world.method_8320(finalFeet).method_26204());
        boolean headSolid = !ctx.world.method_8320(finalHead).method_26215()
            && ctx.world.method_8320(finalHead).method_26225()
            && !NovaWorldUtils.isWalkthrough(ctx.world.method_8320(finalHead).method_26204());
        // Only one extra block of lift is tried. If that spot is not open, the companion stays put
        // and no move delta is reported.
        if (feetSolid || headSolid) {
            double higherY = ny + 1.0;
            class_2338 higherFeet = class_2338.method_49637(ctx.nx, higherY, ctx.nz);
            if (ctx.world.method_8320(higherFeet).method_26215()
                && ctx.world.method_8320(higherFeet.method_10084()).method_26215()) {
                ny = higherY;
            } else {
                // Hold position — can't fit
                return;
            }
        }

        // Move delta for arm swing bridging
        double moveDx = ctx.nx - ctx.pos.field_1352;
        double moveDz = ctx.nz - ctx.pos.field_1350;
        ctx.e.setExternalMoveDelta(Math.sqrt(moveDx * moveDx + moveDz * moveDz));
        ctx.e.method_5814(ctx.nx, ny, ctx.nz);

        // Prevent clipping: if a corner of the new position is inside a solid block, revert to previous
        if (ctx.world != null) {
            // Corners at plus and minus 0.375 cover a 0.75-block footprint, checked at feet level
            // and one block up.
            double w = 0.375; // half-width of the corner check
            boolean clipped = false;

            // Check the four corners at feet and head level
            for (double ox : new double[]{-w, w}) {
                for (double oz : new double[]{-w, w}) {
                    class_2338 cornerFeet = class_2338.method_49637(ctx.nx + ox, ny, ctx.nz + oz);
                    class_2338 cornerHead = class_2338.method_49637(ctx.nx + ox, ny + 1.0, ctx.nz + oz);
                    class_2680 cornerFeetState = ctx.world.method_8320(cornerFeet);
                    class_2680 cornerHeadState = ctx.world.method_8320(cornerHead);
                    if ((!cornerFeetState.method_26215() && !cornerFeetState.method_45474()
                        && cornerFeetState.method_26212(ctx.world, cornerFeet)) ||
                        (!cornerHeadState.method_26215() && !cornerHeadState.method_45474()
                        && cornerHeadState.method_26212(ctx.world, cornerHead))) {

                        clipped = true;
                        break;
                    }
                }
                if (clipped) break;
            }

            // The revert restores the position this tick started from.
            if (clipped) {
                // Revert to previous position to prevent suffocation
                ctx.e.method_5814(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350);
            }
        }
    }

    // Consecutive findDryPathAround() searches that exhausted without finding a path
    private int bfsExhaustCount = 0;
    public int getBfsExhaustCount() { return bfsExhaustCount; }
    public void setBfsExhaustCount(int v) { bfsExhaustCount = v; }

    // Follow mode

    public void doFollow(class_310 mc, CompanionEntity companion) {
        followSystem.doFollow(mc, companion);
    }

    // Fly follow mode

    public void doFlyFollow(class_310 mc, CompanionEntity companion, class_243 playerPos, double dist) {
        followSystem.doFlyFollow(mc, companion, playerPos, dist);
    }

    public void setPostTeleportCooldown(int ticks) { followSystem.setPostTeleportCooldown(ticks); }

    // ================================================================
    // Long-range navigation system
    // ================================================================

    /**
     * Navigate a long distance by teleporting in stages, then walking the last stretch.
     */
    public void doNavigate(class_310 mc, CompanionEntity companion) {
        if (navigationTarget == null) {
            navigatingToTarget = false;
            return;
        }
        double dist = companion.getPos().method_1022(navigationTarget);
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("NAVIGATE: dist=" + (int) dist + " to " + (int) navigationTarget.field_1352 + "," + (int) navigationTarget.field_1351 + "," + (int) navigationTarget.field_1350);
        }

        // Arrived at destination
        if (dist < 3) {
            TelemetryManager.recordPathSuccess();
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NAVIGATE: Arrived at target!");
            navigatingToTarget = false;
            navigationTarget = null;
            // Check if this was a jukebox navigation
            if (tasks.getAmbientSystem().getPendingMusicJukeboxPos() != null) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NAVIGATE: Arrived at jukebox \u2014 inserting music disc");
                tasks.getAmbientSystem().insertDiscIntoJukebox(mc);
                navigationWaypointName = null;
                return;
            }
            if (navigationWaypointName != null && mc.field_1724 != null) {
                HudMessageManager.addHudMessage("We're at " + navigationWaypointName + "!", HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NAVIGATE: Announced arrival at waypoint '" + navigationWaypointName + "'");
                companion.setStatusText("We're at " + navigationWaypointName + "!");
            } else {
                companion.setStatusText("I'm here!");
            }
            navigationWaypointName = null;
            return;
        }

        // Distance-based progress announcements for named waypoints
        if (navigationWaypointName != null && mc.field_1724 != null) {
            long currentTick = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;
            // The first call only records the start tick, so the first progress message comes one
            // full interval later. Both start methods zero lastNavDistanceAnnounceTick so this
            // baseline is taken afresh.
            if (lastNavDistanceAnnounceTick == 0) {
                lastNavDistanceAnnounceTick = currentTick;
            } else if (currentTick - lastNavDistanceAnnounceTick >= getNavDistanceAnnounceInterval()) {
                lastNavDistanceAnnounceTick = currentTick;
                String distMsg;
                // Within 15 blocks, the wording switches to "Almost there".
                if (dist <= 15) {
                    distMsg = "Almost there \u2014 " + (int) dist + " blocks!";
                } else {
                    distMsg = "About " + (int) dist + " blocks to go!";
                }
                HudMessageManager.addHudMessage(distMsg, HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NAVIGATE: Distance update \u2014 " + (int) dist + " blocks to '" + navigationWaypointName + "'");
            }
        }

        // Staged teleportation: 40 blocks per jump
        if (dist > 50) {
            // Each jump moves 40 blocks along the 3D direction and lands on ground found from the
            // landing block, or at the current Y when none is found. Example: from 130 blocks,
            // jumps leave about 90, then about 50. 50 is not above 50, so the rest is walked.
            class_243 dir = navigationTarget.method_1020(companion.getPos()).method_1029();
            class_243 jumpTarget = companion.getPos().method_1019(dir.method_1021(40));
            double gy = NovaWorldUtils.findGroundY(mc.field_1687,
                class_2338.method_49637(jumpTarget.field_1352, jumpTarget.field_1351, jumpTarget.field_1350));
            if (gy > 0) {
                companion.method_5814(jumpTarget.field_1352, gy, jumpTarget.field_1350);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NAVIGATE: Long jump to " + (int) jumpTarget.field_1352 + "," + (int) gy + "," + (int) jumpTarget.field_1350 + " (remaining: " + (int) (dist - 40) + ")");
            } else {
                companion.method_5814(jumpTarget.field_1352, companion.method_23318(), jumpTarget.field_1350);
            }
            String statusLabel = navigationWaypointName != null ? navigationWaypointName : "target";
            companion.setStatusText("Heading to " + statusLabel + "... " + (int) dist + "m");
            // 5-tick pause between jumps, set through the context cooldown.
            ctx.setCooldown(5); // wait a bit before next jump
            return;
        }

        // Normal walking for short distances
        String statusLabel = navigationWaypointName != null ? navigationWaypointName : "target";
        // Walking is routed through ctx.systemMoveTo at speed 0.25 instead of calling moveTo
        // directly.
        ctx.systemMoveTo(companion, navigationTarget, 0.25f, mc.field_1687);
        companion.setStatusText("Going to " + statusLabel + "... " + (int) dist + "m");
    }

    // ================================================================
    // Stuck recovery
    // ================================================================

    public int getStuckCounter() { return stuckRecoveryHandler.getStuckCounter(); }
    public void setStuckCounter(int v) { stuckRecoveryHandler.setStuckCounter(v); }

    public void setLongStuckTicks(int v) { stuckRecoveryHandler.setLongStuckTicks(v); }

    public void resetSidestepState() { stuckRecoveryHandler.resetSidestepState(); }

    public void tickStuckRecovery(class_310 mc, CompanionEntity companion, long globalTick) {
        stuckRecoveryHandler.tickStuckRecovery(mc, companion, globalTick);
    }

    // ================================================================
    // Safe teleport
    // ================================================================

    /**
     * Safe teleport to player.
     */
    public void safeTeleportToPlayer(class_310 mc, CompanionEntity companion) {
        safeTeleportHandler.safeTeleportToPlayer(mc, companion);
    }

    // ================================================================
    // Gravity — prevent floating mid-air
    // ================================================================

    public void applyGravity(CompanionEntity companion, class_638 world) {
        // Per-tick vertical correction: buoyancy in water, lifting out of lava, and easing or
        // snapping onto ground on land. Skipped when method_5765 is true or the companion can fly
        // or is elytra-following.
        if (companion.method_5765()) return;
        // Don't apply gravity when companion is flying or elytra-following
        if (companion.canFly() || companion.isElytraFollowing()) return;

        double x = companion.method_23317(), y = companion.method_23318(), z = companion.method_23321();
        class_2338 feetPos = class_2338.method_49637(x, y, z);
        class_2248 feetBlock = world.method_8320(feetPos).method_26204();
        class_2248 belowBlock = world.method_8320(feetPos.method_10074()).method_26204();

        // ---- In water: buoyancy instead of gravity ----
        if (feetBlock == class_2246.field_10382) {
            int airSupply = companion.method_5669();
            boolean lowAir = airSupply < 100;

            class_2338 above = feetPos.method_10084();
            // Three cases by the block above the feet: not water and not air, air, or more water.
            if (world.method_8320(above).method_26204() != class_2246.field_10382
                && !world.method_8320(above).method_26215()) {
                // Solid block above — when low on air, move sideways to a column with air above
                if (lowAir) {
                    class_2338[] escapeDirs = new class_2338[]{
                        feetPos.method_10095(), feetPos.method_10072(), feetPos.method_10078(), feetPos.method_10067()};
                    for (class_2338 esc : escapeDirs) {
                        // Moves one block sideways at the same Y into the first side column whose
                        // upper block is open. Without low air nothing is done under a roof.
                        if (world.method_8320(esc.method_10084()).method_26215()) {
                            companion.method_5814(esc.method_10263() + 0.5, esc.method_10264(), esc.method_10260() + 0.5);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SWIM: Low air (" + airSupply + ") \u2014 escaped sideways to air at " + esc.method_23854());
                            break;
                        }
                    }
                }
            } else if (world.method_8320(above).method_26215()) {
                // Air above — float at the surface
                double waterSurfaceY = feetPos.method_10264() + 0.6;
                double riseSpeed = lowAir ? 0.12 : 0.05; // rise fast when low on air
                if (y < waterSurfaceY) {
                    companion.method_5814(x, y + riseSpeed, z);
                } else if (y > waterSurfaceY + 0.2) {
                    // Sink slightly if floating too high above water surface
                    companion.method_5814(x, y - 0.03, z);
                }
            } else {
                // Water above — swim up
                double swimUpSpeed = lowAir ? 0.15 : 0.08;
                companion.method_5814(x, y + swimUpSpeed, z);
                if (lowAir && ctx.getGlobalTick() % 40 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("SWIM: Low air (" + airSupply + " ticks) \u2014 swimming up urgently");
                }
            }
            // Replace downward velocity with a gentle upward one
            class_243 vel = companion.method_18798();
            // Only a downward velocity is replaced; an upward one is kept.
            if (vel.field_1351 < 0) {
                companion.method_18800(vel.field_1352, 0.04, vel.field_1350); // gentle upward
            }
            return; // skip gravity for companion in water
        }

        // ---- In lava: move to ground level ----
        if (feetBlock == class_2246.field_10164 || belowBlock == class_2246.field_10164) {
            // findGroundY skips lava blocks, so the companion is placed on the first non-lava
            // ground within reach. Nothing happens when none is found.
            double surfaceY = findGroundY(world, feetPos);
            if (surfaceY > 0) {
                companion.method_5814(x, surfaceY, z);
            }
            return;
        }

        // ---- On land: snap to ground level ----
        double groundY = findGroundY(world, feetPos);
        if (groundY < 0) return; // no ground found

        // Inside a walkthrough block near the ground: snap to the ground
        if (NovaWorldUtils.isWalkthrough(feetBlock) && Math.abs(y - groundY) < 0.5) {
            if (y != groundY) {
                companion.method_5814(x, groundY, z);
            }
            class_243 vel = companion.method_18798();
            if (vel.field_1351 != 0) {
                companion.method_18800(vel.field_1352, 0, vel.field_1350);
            }
            return;
        }

        double diff = y - groundY;
        if (diff > 0.02) {
            // Floating above ground — move down, at most 0.5 blocks per tick
            double fallSpeed = Math.min(diff, 0.5);
            companion.method_5814(x, y - fallSpeed, z);
            class_243 vel = companion.method_18798();
            if (vel.field_1351 < 0) companion.method_18800(vel.field_1352, 0, vel.field_1350);
        } else if (diff >= -0.02) {
            // At ground — snap to exact surface; clear downward velocity
            if (diff != 0) {
                companion.method_5814(x, groundY, z);
            }
            class_243 vel = companion.method_18798();
            if (vel.field_1351 <= 0) {
                companion.method_18800(vel.field_1352, 0, vel.field_1350);
            }
        } else if (diff < -0.1) {
            // Below ground (> 0.1 blocks) — teleport up
            companion.method_5814(x, groundY, z);
        }
    }

    /**
     * Scans the given block and the 8 below it. A solid top returns block Y + 1.0. Water returns
     * the first non-water block above the column minus 0.4, i.e. the top water block + 0.6.
     * Returns -1 when nothing qualifies.
     */
    public double findGroundY(class_638 world, class_2338 from) {
        for (int dy = 0; dy >= -8; dy--) {
            class_2338 checkPos = from.method_10069(0, dy, 0);
            class_2680 blockState = world.method_8320(checkPos);
            class_2248 block = blockState.method_26204();

            // Treat lava as non-walkable — it's a hazard, not ground
            if (block == class_2246.field_10164) continue;

            // Water: find the top of the water column
            if (block == class_2246.field_10382) {
                // Example: water at Y 62 and 63 with air at 64 returns 63.6. If 10 water blocks
                // stack upward, it falls back to the first water block + 0.6.
                for (int uy = 0; uy < 10; uy++) {
                    class_2338 up = checkPos.method_10069(0, uy, 0);
                    class_2248 upBlock = world.method_8320(up).method_26204();
                    if (upBlock != class_2246.field_10382) {
                        // First non-water block above the column
                        return up.method_10264() - 0.4;
                    }
                }
                return checkPos.method_10264() + 0.6; // fallback
            }

            // Walkthrough blocks and leaves are never ground; the scan continues below them.
            if (NovaWorldUtils.isWalkthrough(block) || block instanceof class_2397) continue;
            // A log counts as ground only when the block under it passes method_26225.
            if (tasks.isLog(world, checkPos) && !world.method_8320(checkPos.method_10074()).method_26225()) continue;
            class_2680 above = world.method_8320(checkPos.method_10084());
            // Leaves above still count as clear
            boolean aboveClear = above.method_26215() || NovaWorldUtils.isWalkthrough(above.method_26204())
                || above.method_26204() instanceof class_2397;
            if (!blockState.method_26215() && aboveClear) {
                return checkPos.method_10264() + 1.0;
            }
        }
        return -1;
    }

    /**
     * Breadth-first search over standable blocks from start, for a spot whose method_10262 value
     * against target is below 25. Returns the first step from start on that route, start itself if
     * it already qualifies, or null.
     */
    public class_2338 findDryPathAround(class_2338 start, class_2338 target, class_638 world) {
        // Simple BFS to find land around water
        Set<Long> visited = new HashSet<>();
        Queue<class_2338> queue = new LinkedList<>();
        Map<Long, class_2338> parent = new HashMap<>(); // parent.get(packed) = predecessor pos
        queue.add(start);
        visited.add(start.method_10063());

        int searched = 0;
        final int MAX_SEARCH = 200;
        // The budget counts polled nodes, at most 200.
        while (!queue.isEmpty() && searched < MAX_SEARCH) {
            class_2338 current = queue.poll();
            searched++;

            // Found land close to target?
            if (current.method_10262(target) < 25) {
                bfsExhaustCount = 0; // Path found — reset exhaust counter
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_BFS: Found dry path around water in " + searched + " steps");
                // Walk back the parent chain to return the first step from start
                class_2338 step = current;
                while (parent.containsKey(step.method_10063())) {
                    class_2338 prev = parent.get(step.method_10063());
                    if (prev.equals(start)) return step;  // first step from start
                    step = prev;
                }
                return current;  // start == endpoint or no parent mapped
            }

            // Expand search — check horizontal neighbors
            for (int[] dir : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                // For each side only the first standable height from -2 to +2 is queued, so a node
                // adds at most four neighbours.
                for (int dy = -2; dy <= 2; dy++) {
                    class_2338 next = new class_2338(
                        current.method_10263() + dir[0],
                        current.method_10264() + dy,
                        current.method_10260() + dir[1]
                    );
                    if (!visited.contains(next.method_10063())) {
                        // Must be on solid ground with air above, NOT water
                        class_2680 belowState = world.method_8320(next.method_10074());
                        class_2680 feetState = world.method_8320(next);
                        class_2680 headState = world.method_8320(next.method_10084());
                        boolean solidBelow = !belowState.method_26215()
                            && belowState.method_26204() != class_2246.field_10382
                            && belowState.method_26204() != class_2246.field_10164
                            && belowState.method_26225();
                        boolean feetClear = feetState.method_26215()
                            || NovaWorldUtils.isWalkthrough(feetState.method_26204());
                        boolean headClear = headState.method_26215()
                            || NovaWorldUtils.isWalkthrough(headState.method_26204());
                        boolean notWater = feetState.method_26204() != class_2246.field_10382
                            && belowState.method_26204() != class_2246.field_10382;
                        // Standable means a floor that is not air, water or lava and passes
                        // method_26225, open feet and head, and no water at feet or floor.
                        if (solidBelow && feetClear && headClear && notWater) {
                            visited.add(next.method_10063());
                            parent.put(next.method_10063(), current);
                            queue.add(next);
                            break; // found ground at this dy level
                        }
                    }
                }
            }
        }
        // An exhausted budget increments bfsExhaustCount. A queue that empties before the budget
        // returns null without counting, and a found route resets the count to 0.
        if (searched >= MAX_SEARCH) {
            bfsExhaustCount++;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("WATER_BFS: Exhausted " + MAX_SEARCH + " blocks \u2014 no dry path around water (consecutive: " + bfsExhaustCount + ")");
        }
        return null; // no path found
    }

    // ================================================================
    // Full reset
    // ================================================================

    public void resetAll() {
        resetMovementState();
        stuckRecoveryHandler.resetAll();
        totalStuckTeleports = 0;
        totalStuckTeleportWindowStart = 0;
        tpBreakerCooldownUntilTick = 0;
        surfaceReturnUntilTick = 0;

        Arrays.fill(globalPosHistory, null);
        globalPosIdx = 0; globalOscillationCount = 0; lastOscillationCheckPos = null;

        navigatingToTarget = false;
        navigationTarget = null;
        navigationWaypointName = null;
        lastNavDistanceAnnounceTick = 0;
    }

    // ================================================================
    // Long-range navigation state
    // ================================================================

    private boolean navigatingToTarget = false;
    private class_243 navigationTarget = null;

    // Waypoint name for progress announcements during navigation
    private String navigationWaypointName = null;
    private long lastNavDistanceAnnounceTick = 0;

    public boolean isNavigatingToTarget() { return navigatingToTarget; }
    public void setNavigatingToTarget(boolean v) { navigatingToTarget = v; }
    public class_243 getNavigationTarget() { return navigationTarget; }
    public void setNavigationTarget(class_243 v) { navigationTarget = v; }
    public String getNavigationWaypointName() { return navigationWaypointName; }
    public void setNavigationWaypointName(String name) { navigationWaypointName = name; }
    public long getLastNavDistanceAnnounceTick() { return lastNavDistanceAnnounceTick; }
    public void setLastNavDistanceAnnounceTick(long tick) { lastNavDistanceAnnounceTick = tick; }
    /**
     * 600 ticks, about 30 seconds at the 20 ticks per second used by the other timing notes here.
     */
    public int getNavDistanceAnnounceInterval() { return 600; }

    /**
     * Start navigation to arbitrary coordinates.
     */
    public void startNavigateTo(double x, double y, double z) {
        navigationTarget = new class_243(x, y, z);
        navigatingToTarget = true;
        navigationWaypointName = null;
        lastNavDistanceAnnounceTick = 0;
    }

    /**
     * Start navigation to a named waypoint. Announces distance progress
     * periodically and a confirmation when arrived.
     */
    public void startNavigateToWaypoint(double x, double y, double z, String waypointName) {
        navigationTarget = new class_243(x, y, z);
        navigatingToTarget = true;
        navigationWaypointName = waypointName;
        lastNavDistanceAnnounceTick = 0; // start interval from now
    }

    /** Check if currently navigating. */
    public boolean isNavigating() { return navigatingToTarget; }

    /** Reset all navigation/following state on mode change. */
    public void resetOnModeChange() {
        navigatingToTarget = false;
        navigationTarget = null;
        navigationWaypointName = null;
        followSystem.resetOnModeChange();
        for (int pi = 0; pi < globalPosHistory.length; pi++) globalPosHistory[pi] = null;
        globalPosIdx = 0; globalOscillationCount = 0;
    }

    // Recoverable interface
    @Override
    public void recoverFromError() {
        resetMovementState();
    }

    // ================================================================
    // Facing helpers — smooth rotate to face a block
    // ================================================================

    /** Smoothly rotate companion body+head to face a specific yaw angle.
     *  lerpFactor: 0.0=no change, 1.0=instant snap. */
    public static void smoothFaceYaw(CompanionEntity companion, float targetYaw, float lerpFactor) {
        float current = companion.method_36454();
        float diff = targetYaw - current;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        // 2-degree dead zone, smaller than the 3 degrees used in moveTo.
        if (Math.abs(diff) < 2) return; // already facing roughly the right way
        float smooth = current + diff * lerpFactor;
        companion.prevBodyYaw = companion.field_6283;
        companion.field_6283 = smooth;
        companion.method_36456(smooth);
        companion.prevHeadYaw = companion.field_6241;
        companion.field_6241 = smooth;
    }

    /** Smoothly face a block from the companion's current position. */
    public static void smoothFaceBlock(CompanionEntity companion, class_2338 target) {
        // Aims at the block's XZ center.
        double dx = target.method_10263() + 0.5 - companion.method_23317();
        double dz = target.method_10260() + 0.5 - companion.method_23321();
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        smoothFaceYaw(companion, targetYaw, 0.4f);
    }

    /** Smoothly face a position. */
    public static void smoothFacePos(CompanionEntity companion, class_243 target) {
        double dx = target.field_1352 - companion.method_23317();
        double dz = target.field_1350 - companion.method_23321();
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        smoothFaceYaw(companion, targetYaw, 0.3f);
    }

    // ================================================================
    // Position checks
    // ================================================================

    /**
     * Check if a position is a hole: feet open and the 3 blocks below open.
     * In water swim mode, water below counts as ground.
     */
    public boolean isHoleAt(class_1937 world, class_2338 pos) {
        class_2680 feet = world.method_8320(pos);
        class_2680 below1 = world.method_8320(pos.method_10074());
        class_2680 below2 = world.method_8320(pos.method_10087(2));
        class_2680 below3 = world.method_8320(pos.method_10087(3));
        boolean feetOpen = feet.method_26215() || NovaWorldUtils.isWalkthrough(feet.method_26204());

        // Lava always counts as open; water only outside swim mode
        boolean b1Open, b2Open, b3Open;
        // In swim mode, water below counts as ground; lava below always counts as open.
        if (isWaterSwimMode()) {
            b1Open = below1.method_26215()
                || below1.method_26204() == class_2246.field_10164  // lava obstacle = not solid ground
                || NovaWorldUtils.isWalkthrough(below1.method_26204());
            b2Open = below2.method_26215()
                || below2.method_26204() == class_2246.field_10164
                || NovaWorldUtils.isWalkthrough(below2.method_26204());
            b3Open = below3.method_26215()
                || below3.method_26204() == class_2246.field_10164
                || NovaWorldUtils.isWalkthrough(below3.method_26204());
        } else {
            b1Open = below1.method_26215() || below1.method_26204() == class_2246.field_10382 || below1.method_26204() == class_2246.field_10164
                || NovaWorldUtils.isWalkthrough(below1.method_26204());
            b2Open = below2.method_26215() || below2.method_26204() == class_2246.field_10382 || below2.method_26204() == class_2246.field_10164
                || NovaWorldUtils.isWalkthrough(below2.method_26204());
            b3Open = below3.method_26215() || below3.method_26204() == class_2246.field_10382 || below3.method_26204() == class_2246.field_10164
                || NovaWorldUtils.isWalkthrough(below3.method_26204());
        }
        return feetOpen && b1Open && b2Open && b3Open;
    }

    /**
     * Check if the feet or head block at a position is solid (not air, walkthrough, water or lava).
     */
    public boolean isSolidAt(class_1937 world, class_2338 pos) {
        class_2680 feet = world.method_8320(pos);
        class_2680 head = world.method_8320(pos.method_10084());
        boolean feetSolid = !feet.method_26215() && !NovaWorldUtils.isWalkthrough(feet.method_26204())
            && feet.method_26204() != class_2246.field_10382 && feet.method_26204() != class_2246.field_10164;
        boolean headSolid = !head.method_26215() && !NovaWorldUtils.isWalkthrough(head.method_26204())
            && head.method_26204() != class_2246.field_10382 && head.method_26204() != class_2246.field_10164;
        return feetSolid || headSolid;
    }

    /**
     * Find a safe teleport position near the target. Checks a ring of offsets
     * around the target position for a spot that is neither blocked nor a hole.
     */
    public class_2338 findSafeTeleportPos(class_1937 world, double targetX, double targetY, double targetZ) {
        // Order: diagonals 2 out, sides 3 out, diagonals 2 out one level higher, then 1 and 2
        // straight above. The first candidate that is neither solid nor a hole wins. Offsets are
        // added to the raw coordinates before rounding to a block.
        int[][] offsets = {
            {2, 0, 2}, {-2, 0, -2}, {2, 0, -2}, {-2, 0, 2},
            {3, 0, 0}, {-3, 0, 0}, {0, 0, 3}, {0, 0, -3},
            {2, 1, 2}, {-2, 1, -2}, {2, 1, -2}, {-2, 1, 2},
            {0, 1, 0}, {0, 2, 0} // directly above target
        };
        for (int[] off : offsets) {
            class_2338 candidate = class_2338.method_49637(targetX + off[0], targetY + off[1], targetZ + off[2]);
            if (!isSolidAt(world, candidate) && !isHoleAt(world, candidate)) {
                return candidate;
            }
        }
        return null; // no safe position found nearby
    }
}
