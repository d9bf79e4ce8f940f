package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.Arrays;

import net.minecraft.class_1132;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2533;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Stuck recovery system for the companion's movement.
 * Manages stuck detection, escalating recovery strategies, teleport fallback,
 * leaf clearing, door opening, sidestepping, and long-stuck escalation.
 */
public class StuckRecoveryHandler {

    private final MovementSystem parent;
    private final NovaContext ctx;

    // Stuck recovery fields
    private int stuckCounter = 0;
    /**
     * Obstacle block from the latest obstacle recovery call. jumpFailCount counts repeat calls
     * against it.
     */
    private net.minecraft.class_2338 lastJumpObstacle = null;
    private int jumpFailCount = 0;
    /**
     * Holds the last three sidestep positions, written at sidestepHistoryIndex modulo 3.
     */
    private final net.minecraft.class_2338[] sidestepHistory = new net.minecraft.class_2338[3];
    private int sidestepHistoryIndex = 0;
    private int sidestepAreaCount = 0;
    private net.minecraft.class_2338 sidestepAreaCenter = null;
    private int longStuckTicks = 0;
    private int holeJumpAttempts = 0;
    /**
     * Position of the last detected movement, used by the per-tick movement test.
     */
    private net.minecraft.class_243 lastStuckCheckPos = null;
    /**
     * Position from which 5-block progress is measured.
     */
    private net.minecraft.class_243 stuckRecoveryAnchorPos = null;

    private class_310 mc() { return class_310.method_1551(); }

    // ============================================================
    // Accessors
    // ============================================================

    public int getStuckCounter() {
        return stuckCounter;
    }

    public void setStuckCounter(int v) {
        stuckCounter = v;
    }

    public void setLongStuckTicks(int v) {
        longStuckTicks = v;
    }

    /**
     * Leaves the stored history positions in place, so loop detection can still match entries from
     * before the reset. resetAll clears them.
     */
    public void resetSidestepState() {
        sidestepHistoryIndex = 0;
        sidestepAreaCount = 0;
        sidestepAreaCenter = null;
    }

    /**
     * Keeps jump, hole and sidestep state and the movement test position.
     */
    public void resetStuckDetection() {
        stuckCounter = 0;
        longStuckTicks = 0;
        stuckRecoveryAnchorPos = null;
    }

    public void resetAll() {
        stuckCounter = 0;
        longStuckTicks = 0;
        jumpFailCount = 0;
        lastJumpObstacle = null;
        holeJumpAttempts = 0;
        stuckRecoveryAnchorPos = null;
        lastStuckCheckPos = null;
        sidestepHistoryIndex = 0;
        sidestepAreaCount = 0;
        sidestepAreaCenter = null;
        Arrays.fill(sidestepHistory, null);
    }

    // ============================================================
    // Stuck Recovery
    // ============================================================

    public StuckRecoveryHandler(MovementSystem parent) {
        this.parent = parent;
        // The context is taken from the parent once, here.
        this.ctx = parent.getContext();
    }

    /**
     * Tick stuck recovery. Checks if companion has moved and applies escalating recovery.
     */
    public void tickStuckRecovery(class_310 client, CompanionEntity companion, long globalTick) {
        if (companion == null || client.field_1687 == null) return;

        class_638 world = client.field_1687;
        class_2338 feet = companion.method_24515();
        class_243 currentPos = companion.getPos();

        // Position-based stuck detection
        if (lastStuckCheckPos != null && currentPos.method_1025(lastStuckCheckPos) > 0.1) {
            // Moved — reset stuck counter
            stuckCounter = 0;
            lastStuckCheckPos = currentPos;
        } else {
            // Check if companion is actively doing something that looks like "not moving"
            // but is actually productive work (mining, building, fishing)
            TaskExecutor tasks = parent.getTasks();
            boolean activelyWorking = false;
            if (tasks != null) {
                // Mining: breaking a block is productive work
                if (tasks.getMiningSystem() != null && tasks.getMiningSystem().isBreakStarted()) activelyWorking = true;
                // Building: placing a block is productive work
                if (tasks.getBuildingSystem() != null && tasks.getBuildingSystem().isPlaceBlockPending()) activelyWorking = true;
                // Fishing: bobber in water is productive work (not stuck)
                if (tasks.getFishingSystem() != null && tasks.getFishingSystem().isFishing()) activelyWorking = true;
            }
            if (!activelyWorking) {
                stuckCounter++; // not moved — increment (unless actively working)
            }
            // Else: stuck counter stays frozen while digging/placing/fishing
        }
        // Updated only when movement is detected, so small steps add up until the companion is
        // more than about 0.32 blocks (squared 0.1) from the last position where it moved. On the
        // first tick there is no previous position, so the counter increments.
        if (lastStuckCheckPos == null) lastStuckCheckPos = currentPos;

        // FOLLOWING MODE: companion idling within follow distance of the player
        // is not stuck. Clamp the stuck counter so recovery doesn't kick in.
        if (stuckCounter > 20 && ctx.getMode() == BehaviorMode.FOLLOWING
                && client.field_1724 != null) {
            double distToPlayer = currentPos.method_1022(CompanionEntity.entityPos(client.field_1724));
            if (distToPlayer <= TaskExecutor.gcfg().followIdleDistance + 2.0) {
                // Companion is within follow distance — don't anti-stuck
                if (stuckCounter > 25) stuckCounter = 25; // clamp below rotation threshold
                longStuckTicks = 0;
            }
        }

        // MINING MODE: companion stands at the mining block — that's correct, not stuck.
        // Clamp the stuck counter when companion is AT the mining site so anti-stuck
        // rotation doesn't interfere with block breaking.
        if (stuckCounter > 20 && ctx.getMode() == BehaviorMode.MINING) {
            TaskExecutor tasks = parent.getTasks();
            if (tasks != null && tasks.getMiningSystem() != null) {
                MiningSystem ms = tasks.getMiningSystem();
                class_2338 mineTarget = ms.getMiningTarget();
                // Only while a break is in progress. The target's y is used without centering,
                // unlike x and z.
                if (mineTarget != null && ms.isBreakStarted()) {
                    double distToTarget =
                            currentPos.method_1028(
                                    mineTarget.method_10263() + 0.5,
                                    mineTarget.method_10264(),
                                    mineTarget.method_10260() + 0.5);
                    if (distToTarget <= 16.0) { // squared distance: within 4 blocks of the mining site
                        if (stuckCounter > 25) stuckCounter = 25; // clamp below rotation threshold
                        longStuckTicks = 0;
                    }
                }
            }
        }

        // BUILDING MODE: companion stands in place placing blocks — that's correct, not stuck.
        // Clamp stuck counter when companion is actively building so anti-stuck
        // rotation doesn't interfere with block placement.
        if (stuckCounter > 20 && ctx.getMode() == BehaviorMode.BUILDING) {
            TaskExecutor tasks = parent.getTasks();
            if (tasks != null && tasks.getBuildingSystem() != null && tasks.getBuildingSystem().isBuildingBlueprint()) {
                if (stuckCounter > 25) stuckCounter = 25; // clamp below rotation threshold
                longStuckTicks = 0;
            }
        }

        // FISHING: companion sits by water — that's correct, not stuck.
        // The companion stays in a fixed position while waiting for a bite.
        // Clamp the stuck counter while fishing so the anti-stuck system
        // doesn't interfere.
        if (stuckCounter > 20) {
            // Applies in any mode, unlike the mode-specific clamps above.
            TaskExecutor fishTasks = parent.getTasks();
            if (fishTasks != null && fishTasks.getFishingSystem() != null
                    && fishTasks.getFishingSystem().isFishing()) {
                if (stuckCounter > 25) stuckCounter = 25; // clamp below rotation threshold
                longStuckTicks = 0;
            }
        }

        // Large-area movement check: once the companion has moved more than
        // 5 blocks from the anchor, it is making progress.
        if (stuckRecoveryAnchorPos == null) {
            // The anchor is set on the first tick and moved only when the companion gets more than
            // 5 blocks from it. This catches slow progress: steps under the per-tick threshold
            // still add up and reset the counters once 5 blocks are covered.
            stuckRecoveryAnchorPos = currentPos;
        } else if (currentPos.method_1025(stuckRecoveryAnchorPos) > 25.0) {
            // Moved beyond anchor radius — reset stuck counters and the anchor
            stuckCounter = 0;
            longStuckTicks = 0;
            stuckRecoveryAnchorPos = currentPos;
        }

        // — Server lag awareness:
        // When the server is lagging, companion movement is slow by design.
        // Multiply stuck thresholds by 3 to prevent false-positive stuck recovery.
        // Normal ticks: stuck starts at 30 ticks, long-stuck at 300 ticks
        // Lagging servers: start at 90 ticks, long-stuck at 900 ticks
        boolean serverLagging = parent.getTasks().getAmbientSystem().isServerLagging();
        int lagMul = serverLagging ? 3 : 1;

        // Only this outer gate is scaled by lagMul; the 35 and 40 checks inside the strategies are
        // not. Under lag the gate opens above 90, so those inner checks always pass. Strategies
        // run in priority order and the first that acts ends the tick, so the long-stuck fallback
        // is reached only when none of them acted.
        if (stuckCounter > 30 * lagMul) {
            if (serverLagging && stuckCounter == 31 * lagMul && NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Server lag active — thresholds multiplied by 3 (recovery at " + (30 * lagMul) + ", long-stuck at " + (300 * lagMul) + ")");
            }
            // Hole detection — jump out if stuck in a hole
            if (stuckTryHoleEscape(companion, world, feet)) return;

            // Stuck 35+ ticks: try clearing blocking leaves
            if (stuckTryClearLeaves(companion, world, feet)) return;

            // Stuck 35+ ticks: try opening an adjacent door/trapdoor
            if (stuckTryOpenDoors(client, companion, world, feet)) return;

            // Stuck 40+ ticks: try jumping + sidestepping over obstacles
            if (stuckTryObstacleRecovery(companion, world, feet, globalTick)) return;

            // Long-stuck: teleport fallback
            stuckTryLongStuckTeleport(companion, globalTick, lagMul);

        } else if (stuckCounter <= 0) {
            // Reset long-stuck counter when not stuck
            longStuckTicks = 0;
            // Runs only on ticks where the counter is 0, which is the tick after real movement.
            // Counters between 1 and the gate leave all state as is.
            jumpFailCount = 0;
            lastJumpObstacle = null;
        }
    }

    /**
     * Check if companion is stuck in a hole and try to jump out.
     * Returns true if hole escape was attempted (stuck counter reduced).
     * Also registers hole escape zones in MiningSystem for mining phase suppression.
     */
    private boolean stuckTryHoleEscape(CompanionEntity companion, class_638 world,
                                                        class_2338 feet) {
        // Bedrock floor detection
        if (feet.method_10264() < -60) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Below bedrock (Y=" + feet.method_10264() + ") — teleporting to player");
            }
            // Reached on any stuck check below Y -60, without the hole condition or the 40-tick
            // check.
            parent.safeTeleportToPlayer(mc(), companion);
            stuckCounter = 0;
            return true; // teleported — no further recovery needed
        }
        boolean feetSolid = world.method_8320(feet).method_26225() && world.method_8320(feet).method_51366();
        boolean wallsOnAllSides = world.method_8320(feet.method_10095()).method_51366()
                && world.method_8320(feet.method_10072()).method_51366()
                && world.method_8320(feet.method_10078()).method_51366()
                && world.method_8320(feet.method_10067()).method_51366();
        // Either condition alone counts: feet inside a solid block, or solid blocks on all four
        // horizontal sides.
        boolean inHole = feetSolid || wallsOnAllSides;

        // Each jump lowers the counter to 15, so at normal speed 26 more still ticks pass before
        // the next attempt, because the counter must exceed 40 again. Five jumps are allowed; the
        // check after the fifth teleports instead.
        if (inHole && stuckCounter > 40) {
            if (holeJumpAttempts >= 5) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("STUCK_RECOVERY: 5+ jump attempts at " + feet.method_23854() + " — teleporting to player");
                }
                parent.safeTeleportToPlayer(mc(), companion);
                stuckCounter = 0;
                holeJumpAttempts = 0;
                return true;
            }
            companion.method_18799(companion.method_18798().method_1031(0.0, 0.5, 0.0));
            stuckCounter = 15;
            holeJumpAttempts++;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Jumping out of hole at " + feet.method_23854() + " (attempt " + holeJumpAttempts + ")");
            }
            // Register hole escape zone in MiningSystem for mining phase suppression
            parent.getTasks().getMiningSystem().registerHoleEscape(feet, ctx.getGlobalTick());
            return true;
        } else if (!inHole) {
            // Attempts reset only when a stuck check finds the companion outside a hole, or in
            // resetAll.
            holeJumpAttempts = 0;
        }
        return false;
    }

    /**
     * Stuck 35+ ticks: try clearing blocking leaves ahead of movement direction.
     * Only clears leaves.
     * Returns true if leaves were cleared and stuck counter was reset.
     */
    private boolean stuckTryClearLeaves(CompanionEntity companion, class_638 world,
                                                         class_2338 feet) {
        net.minecraft.class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
        class_2338 ahead = feet.method_10093(facing);
        class_2680 aheadState = world.method_8320(ahead);
        // Only leaves directly ahead at feet level, by the current facing. The counter drops to
        // 15, so another 21 still ticks pass before this can fire again.
        if (aheadState.method_26204() instanceof net.minecraft.class_2397 && stuckCounter > 35) {
            // Only clear leaves, NOT logs
            ctx.systemBreakBlock(mc(), ahead);
            stuckCounter = 15;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Cleared leaves at " + ahead.method_23854());
            }
            return true;
        }
        return false;
    }

    /**
     * Stuck 35+ ticks: try opening an adjacent door or trapdoor.
     * Returns true if a door was opened and stuck counter was reset.
     */
    private boolean stuckTryOpenDoors(class_310 client, CompanionEntity companion,
                                                       class_638 world, class_2338 feet) {
        if (stuckCounter <= 35) return false;

        boolean doorOpened = false;
        // Scans the 3x3 area around the feet at feet and head height, 18 positions, and stops at
        // the first closed door or trapdoor. Only one is opened per call, and two block types are
        // excluded by identity.
        for (int dx = -1; dx <= 1 && !doorOpened; dx++) {
            for (int dz = -1; dz <= 1 && !doorOpened; dz++) {
                for (int dy = 0; dy <= 1 && !doorOpened; dy++) {
                    class_2338 doorCheck = feet.method_10069(dx, dy, dz);
                    class_2680 doorState = world.method_8320(doorCheck);
                    class_2248 doorBlock = doorState.method_26204();
                    if ((doorBlock instanceof net.minecraft.class_2323 || doorBlock instanceof class_2533)
                            && doorState.method_28498(class_2741.field_12537) && !doorState.method_11654(class_2741.field_12537)
                            && doorBlock != class_2246.field_9973 && doorBlock != class_2246.field_10453) {
                        // The block change is made on the integrated server, which exists only
                        // when this client hosts the world. Without it, no block is changed, but
                        // the counter is still lowered below.
                        class_1132 server = client.method_1576();
                        if (server != null) {
                            class_2338 dp = doorCheck;
                            net.minecraft.class_5321<net.minecraft.class_1937> dimKey = client.field_1687.method_27983();
                            // Runs later on the server thread. The dimension key is read on the
                            // client thread before queuing, and the state is reread from the
                            // server world. Flag 3 notifies neighbors and sends the change to
                            // clients.
                            server.execute(() -> {
                                class_3218 sw = server.method_3847(dimKey);
                                if (sw != null) {
                                    class_2680 ss = sw.method_8320(dp);
                                    if (ss.method_28498(class_2741.field_12537)) {
                                        sw.method_8652(dp, ss.method_11657(class_2741.field_12537, true), 3);
                                    }
                                }
                            });
                        }
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("STUCK_RECOVERY: Opened door at " + doorCheck.method_23854());
                        }
                        doorOpened = true;
                    }
                }
            }
        }
        if (doorOpened) {
            stuckCounter = 10; // reset to give time for the door to open
            return true;
        }
        return false;
    }

    /**
     * Stuck 40+ ticks: try jumping over a 1-block obstacle, or sidestepping around one.
     * Some obstacles can't be jumped over, so we also
     * try moving left/right around the obstacle.
     * Returns true if obstacle recovery was attempted.
     */
    private boolean stuckTryObstacleRecovery(CompanionEntity companion, class_638 world,
                                                              class_2338 feet, long globalTick) {
        if (stuckCounter <= 40) return false;

        net.minecraft.class_2350 jumpFacing = TaskExecutor.dirFromYaw(companion.method_36454());
        class_2338 aheadBlock = feet.method_10093(jumpFacing);     // block at feet level ahead
        class_2338 aheadHead = aheadBlock.method_10084();          // block at head level ahead
        // Together with aheadHead this checks the two spaces the companion would occupy after
        // climbing onto the obstacle.
        class_2338 aboveHead = aheadBlock.method_10086(2);         // block above head level (for 2-block check)

        class_2680 aheadBlockState = world.method_8320(aheadBlock);
        class_2248 aheadBlockType = aheadBlockState.method_26204();
        boolean isPartialHeight = aheadBlockType == net.minecraft.class_2246.field_10362
                || aheadBlockType == class_2246.field_10194;

        // Check if there's a tree part ahead (log/leaves) — harvester systems handle trees
        boolean isTreePart = parent.getTasks().isLog(world, aheadBlock)
                || world.method_8320(aheadHead).method_26204() instanceof net.minecraft.class_2397
                || world.method_8320(aboveHead).method_26204() instanceof net.minecraft.class_2397;

        // 1-block obstacle detection:
        // - Ahead block is opaque, and the head and above-head spaces ahead
        //   are air or walkthrough
        // - Exclude partial-height blocks — those shouldn't trigger jump recovery
        // - Exclude tree parts (log/leaves) — harvester handles those
        boolean oneBlockObstacle = !aheadBlockState.method_26215()
                && aheadBlockState.method_26225()
                && !isPartialHeight
                && !isTreePart
                && (world.method_8320(aheadHead).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aheadHead).method_26204()))
                && (world.method_8320(aboveHead).method_26215() || NovaWorldUtils.isWalkthrough(world.method_8320(aboveHead).method_26204()));

        if (!oneBlockObstacle) return false;

        // Track same-obstacle failures for teleport-on-top fallback
        if (aheadBlock.equals(lastJumpObstacle)) {
            jumpFailCount++;
        } else {
            lastJumpObstacle = aheadBlock;
            jumpFailCount = 0;
        }

        // jumpFailCount is 0 on the first sighting of a block, so the teleport happens on the
        // fourth consecutive call against the same block. Between calls the counter drops to 10,
        // so at normal speed each call is at least 31 still ticks apart. Any tick of real movement
        // clears the count through the reset branch in tickStuckRecovery.
        if (jumpFailCount >= 3) {
            // 3 consecutive failures against same obstacle — teleport ON TOP
            companion.method_5814(aheadBlock.method_10263() + 0.5,
                    aheadBlock.method_10264() + 1.0,
                    aheadBlock.method_10260() + 0.5);
            // Places the companion centered on top of the obstacle. The 0.3 push in the facing
            // direction keeps it moving forward.
            companion.method_18800(jumpFacing.method_10148() * 0.3, 0.0, jumpFacing.method_10165() * 0.3);
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: 3 failed attempts — teleporting ON TOP of obstacle at " + aheadBlock.method_23854());
            }
            jumpFailCount = 0;
            lastJumpObstacle = null;
            stuckCounter = 0;
            return true;
        }

        // Sidestep around the obstacle, or jump when there is no room
        stuckApplySidestepOrJump(companion, world, feet, jumpFacing, globalTick);
        return true;
    }

    /**
     * Apply sidestep or jump movement based on anti-loop and area detection state.
     * Called by {@link #stuckTryObstacleRecovery} when the obstacle is identified.
     */
    private void stuckApplySidestepOrJump(CompanionEntity companion, class_638 world,
                                                           class_2338 feet, net.minecraft.class_2350 jumpFacing, long globalTick) {
        // Anti-loop: check history for repeated sidestep patterns
        boolean sidestepLoopDetected = false;
        boolean sidestepAreaExhausted = false;
        // The area center stays at the first position of a run. Every call within 3 blocks of it
        // counts, and the fifth such call marks the area exhausted. A call 3 or more blocks away
        // restarts the count at 1.
        if (sidestepAreaCenter != null && feet.method_19771(sidestepAreaCenter, 3.0)) {
            sidestepAreaCount++;
        } else {
            sidestepAreaCenter = feet;
            sidestepAreaCount = 1;
        }
        if (sidestepAreaCount >= 5) {
            sidestepAreaExhausted = true;
        }
        // Slots are compared by index, not by recency: this fires when slots 0 and 2 are within 2
        // blocks of each other and slot 1 is not, an A-B-A pattern in storage order, whichever
        // slot was written last.
        if (sidestepHistory[0] != null && sidestepHistory[1] != null && sidestepHistory[2] != null
                && sidestepHistory[0].method_19771(sidestepHistory[2], 2.0)
                && !sidestepHistory[0].method_19771(sidestepHistory[1], 2.0)) {
            sidestepLoopDetected = true;
        }

        if (sidestepAreaExhausted) {
            // Tunnel mining guard — if tunnel mining is active, 5+ sidesteps
            // means the path ahead is obstructed, not that the companion is lost.
            // Try breaking blocks ahead instead of teleporting.
            MiningSystem ms = parent.getTasks().getMiningSystem();
            boolean tunnelActive = ms != null && ms.isTunnelDigging();
            // Only one block is mined per call, head level before feet level, so the path opens
            // over several calls.
            if (tunnelActive && mc().field_1687 != null) {
                // Clear the blocking column ahead
                net.minecraft.class_2350 aheadFacing = TaskExecutor.dirFromYaw(companion.method_36454());
                class_2338 ahead = feet.method_10093(aheadFacing);
                // Clear head level first, then feet level
                if (!mc().field_1687.method_8320(ahead.method_10084()).method_26215()) {
                    ms.mineBlock(mc(), ahead.method_10084(), companion);
                } else if (!mc().field_1687.method_8320(ahead).method_26215()) {
                    ms.mineBlock(mc(), ahead, companion);
                }
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("STUCK_RECOVERY: 5+ sidesteps during tunnel mining — clearing blocks instead of teleporting");
                }
            } else {
                // Teleport to player — but only if tunnel mining is NOT active
                class_746 player = mc().field_1724;
                // With no local player nothing moves, but the area is still marked failed and the
                // counter reset.
                if (player != null) {
                    class_243 pp = CompanionEntity.entityPos(player);
                    companion.method_5859(pp.field_1352, pp.field_1351, pp.field_1350);
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("STUCK_RECOVERY: 5+ sidesteps in same area — TELEPORTING to player");
                    }
                }
            }
            // Remember the surrounding area as failed
            for (int dx2 = -2; dx2 <= 2; dx2++)
                for (int dz2 = -2; dz2 <= 2; dz2++)
                    parent.getHoleAvoidFailedPositions().put(feet.method_10069(dx2, 0, dz2), globalTick);
            // The 25 positions are recorded at feet height, keyed to the current tick. The area
            // run then starts over.
            sidestepAreaCount = 0;
            sidestepAreaCenter = null;
            stuckCounter = 0;
        } else if (sidestepLoopDetected) {
            // Sidestep loop — skip sidestep, try jump instead
            companion.method_18800(jumpFacing.method_10148() * 0.3, 0.42, jumpFacing.method_10165() * 0.3);
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Sidestep loop detected — trying jump instead");
            }
            stuckCounter = 10;
        } else {
            // Find a sidestep direction: check left and right perpendicular to jump
            net.minecraft.class_2350 left = jumpFacing.method_10160();
            net.minecraft.class_2350 right = jumpFacing.method_10170();
            class_2338 leftPos = feet.method_10093(left);
            class_2338 rightPos = feet.method_10093(right);
            // Only air counts as clear here, at both feet and head height beside the companion.
            // Walkthrough blocks accepted by the obstacle check still block a sidestep.
            boolean leftClear = world.method_8320(leftPos).method_26215()
                    && world.method_8320(leftPos.method_10084()).method_26215();
            boolean rightClear = world.method_8320(rightPos).method_26215()
                    && world.method_8320(rightPos.method_10084()).method_26215();

            // Left wins when both sides are clear.
            if (leftClear) {
                // Horizontal components come from the direction's unit offsets, so the push is 0.3
                // along one axis. The 0.1 lift is a small hop, well below the 0.42 used for jumps.
                companion.method_18800(left.method_10148() * 0.3, 0.1, left.method_10165() * 0.3);
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("STUCK_RECOVERY: Sidestepping LEFT around obstacle");
                }
            } else if (rightClear) {
                companion.method_18800(right.method_10148() * 0.3, 0.1, right.method_10165() * 0.3);
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("STUCK_RECOVERY: Sidestepping RIGHT around obstacle");
                }
            } else {
                // Neither sidestep is clear — fall back to jumping
                companion.method_18800(jumpFacing.method_10148() * 0.3, 0.42, jumpFacing.method_10165() * 0.3);
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("STUCK_RECOVERY: No sidestep room — jumping over obstacle");
                }
            }
            // Track this sidestep position
            sidestepHistory[sidestepHistoryIndex % 3] = feet;
            sidestepHistoryIndex++;
            stuckCounter = 10;
        }
    }

    /**
     * Long-stuck escalation handler. If the companion has been stuck for far longer
     * than the normal threshold (lagging servers: 300x3 = 900 ticks, normal: 300 ticks),
     * it will escalate based on the current activity. Wood chopping is never interrupted
     * by teleport — instead it resets stuck counters after a grace period. Tunnel mining
     * gets a grace period with local path clearing. Other tasks teleport to the player
     * after a short grace period.
     */
    private void stuckTryLongStuckTeleport(CompanionEntity companion,
                                                              long globalTick, int lagMul) {
        // longStuckTicks counts calls after the counter passes 300, or 900 under lag. The counter
        // keeps rising by one per still tick, so the grace periods are in ticks. At normal speed a
        // non-tunnel task teleports at counter 304, wood chopping resets at 311 and tunnel mining
        // teleports at 316.
        if (stuckCounter <= 300 * lagMul) return;

        longStuckTicks++;
        MiningSystem miningSystem = parent.getTasks().getMiningSystem();
        boolean tunnelActive = miningSystem != null && miningSystem.isTunnelDigging();
        boolean choppingWood = miningSystem != null && miningSystem.isMiningWood();

        // Never teleport during wood chopping.
        // Instead, reset stuck counters after giving it a short grace period
        // and continue chopping.
        if (choppingWood) {
            if (longStuckTicks <= 10) {
                return; // give wood chopping 10 more cycles before resetting
            }
            stuckCounter = 0;
            longStuckTicks = 0;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Wood chopping — reset stuck counter (no teleport during tree chop)");
            }
            return;
        }

        if (tunnelActive) {
            // Give tunnel mining a grace period before intervening —
            // the path ahead may just need more mining cycles to clear.
            if (longStuckTicks <= 15) {
                // Still within grace period — clear blockers in the path ahead every other cycle
                if (longStuckTicks % 2 == 0 && mc().field_1687 != null) {
                    // Runs only on even cycles. Head and feet level ahead may both be mined in one
                    // call. The block two above the companion's own feet is tried only when
                    // neither was mined.
                    class_2338 feet = companion.method_24515();
                    net.minecraft.class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
                    class_2338 ahead = feet.method_10093(facing);
                    class_2338 aheadUp = ahead.method_10084();
                    ahead.method_10074();
                    boolean cleared = false;
                    // Break obstructing blocks at head and foot level ahead
                    if (!mc().field_1687.method_8320(aheadUp).method_26215()) {
                        miningSystem.mineBlock(mc(), aheadUp, companion);
                        cleared = true;
                    }
                    if (!mc().field_1687.method_8320(ahead).method_26215()) {
                        miningSystem.mineBlock(mc(), ahead, companion);
                        cleared = true;
                    }
                    if (!cleared && !mc().field_1687.method_8320(feet.method_10086(2)).method_26215()) {
                        miningSystem.mineBlock(mc(), feet.method_10086(2), companion);
                        cleared = true;
                    }
                    if (cleared) {
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("STUCK_RECOVERY: Tunnel mining stuck (" + longStuckTicks + "/15 cycles) — clearing wider path at " + ahead.method_23854());
                        }
                    } else {
                        // Path ahead is fully clear — companion may just be stuck
                        // on terrain geometry. Reset stuck counter and let tunnel
                        // mining proceed.
                        stuckCounter = 0;
                        longStuckTicks = 0;
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("STUCK_RECOVERY: Tunnel mining — path ahead clear, resetting stuck counter");
                        }
                    }
                }
                return; // give tunnel mining grace period before forcing action
            }
            // Grace period exhausted — blacklist the position
            // by adding all blocks in a 5x5 area around feet level
            // to the failed targets set, forcing tunnel mining to choose a
            // different direction.
            class_2338 stuckPos = companion.method_24515();
            // Keys are packed block positions. Resetting the search phase makes tunnel mining
            // choose a new direction before the teleport below.
            parent.getTasks().getFailedMineTargets().add(stuckPos.method_10063());
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    parent.getTasks().getFailedMineTargets().add(stuckPos.method_10069(dx, 0, dz).method_10063());
            miningSystem.getTunnelSystem().resetPhaseToSearch();
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Tunnel mining stuck " + longStuckTicks + " cycles (>15) — BLACKLISTED area + TELEPORTING to player");
            }
        } else {
            // Non-tunnel mining: teleport after a short grace period
            if (longStuckTicks <= 3) {
                return; // give 3 cycles before teleporting
            }
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("STUCK_RECOVERY: Long stuck (" + longStuckTicks + " cycles) — TELEPORTING to player via safeTeleportToPlayer");
            }
        }
        // Reached by the non-tunnel path after its grace and by the tunnel path after
        // blacklisting. Wood chopping returns before this point in every case.
        parent.safeTeleportToPlayer(mc(), companion);
        stuckCounter = 0;
        longStuckTicks = 0;
    }

}
