package com.priviza.tasks.systems;

import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.util.BoundedHashMap;

import java.util.LinkedList;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2510;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Hole/cliff avoidance logic for MovementSystem.
 * Detects holes ahead, tries jump-gap, cliff descent, sidestep, back-up,
 * and teleport-to-player escape hatches.
 */
public class HoleAvoidanceHandler {

    private final MovementSystem parent;
    private final NovaContext ctx;

    // ===== HOLE AVOIDANCE STATE =====
    private class_2338 holeAvoidLastPos = null;
    private int holeAvoidSamePosTicks = 0;
    /**
     * Starts at 100, so the sidestep, back-up and teleport handling stays off for the first 100
     * qualifying calls after construction.
     */
    private int holeAvoidDisabledTicks = 100;
    private int holeAvoidTeleportCount = 0;
    private int holeAvoidBackUpCount = 0; // consecutive backUp escalation counter
    private final Map<class_2338, Long> holeAvoidFailedPositions = new BoundedHashMap<>(300);
    private final LinkedList<Long> holeAvoidCycleTicks = new LinkedList<>(); // rapid-cycle detection
    private boolean holeAvoidWasActive = false; // edge detection for rapid-cycle tracking

    // Jump-gap state
    private class_2338 lastGapJumpPos = null;
    private long lastGapJumpTick = 0;

    public HoleAvoidanceHandler(MovementSystem parent) {
        this.parent = parent;
        this.ctx = parent.getContext();
    }

    /** Exposes the failed-position blacklist */
    public Map<class_2338, Long> getHoleAvoidFailedPositions() {
        return holeAvoidFailedPositions;
    }

    /** Exposes the same-position stuck counter */
    public int getHoleAvoidSamePosTicks() {
        return holeAvoidSamePosTicks;
    }

    /** Sets the same-position stuck counter */
    public void setHoleAvoidSamePosTicks(int ticks) {
        this.holeAvoidSamePosTicks = ticks;
    }

    /** Reset all hole-avoidance state to a clean baseline */
    public void resetHoleAvoidState() {
        this.holeAvoidDisabledTicks = 200;
        this.holeAvoidSamePosTicks = 0;
        this.holeAvoidBackUpCount = 0;
        this.holeAvoidCycleTicks.clear();
        this.holeAvoidFailedPositions.clear();
    }

    private class_310 mc() {
        return class_310.method_1551();
    }

    /**
     * Full hole avoidance logic. Modifies nx/nz to sidestep around holes.
     * Returns double[]{nx, nz} with adjusted coordinates, or null if the entity was moved directly
     * (jump, descent, teleport) or should wait, and the caller should return.
     */
    public double[] handleHoleAvoidance(MovementSystem.MoveContext ctx) {
        double nx = ctx.nx;
        double nz = ctx.nz;

        // 4. HOLE DETECTION — scan up to 3 blocks ahead for drops/lava
        boolean holeAhead = false;
        class_2338 aheadFeet = class_2338.method_49637(nx, ctx.pos.field_1351, nz);

        // Jump-gap and descent below run before the cooldown and blacklist checks, so neither
        // holeAvoidDisabledTicks nor holeAvoidFailedPositions stops them; those checks only gate
        // the rapid-cycle, sidestep, back-up and teleport branches.
        class_2338[] holeResult = holeAvoidDetectHole(ctx, nx, nz);
        if (holeResult != null) {
            holeAhead = true;
            aheadFeet = holeResult[0];
        }

        // JUMP-ACROSS 1-BLOCK GAPS: if we found a hole, check if it's jumpable
        if (holeAhead && holeAvoidTryJumpGap(ctx, aheadFeet)) {
            return null; // We launched a jump, continue to next tick
        }

        // CLIFF DESCENT: Try gradual staircase descent before sidestep
        if (holeAhead && holeAvoidTryDescent(ctx, aheadFeet, nx, nz)) {
            return null; // descent applied; return to re-evaluate next tick
        }

        // Apply cooldown, expiry cleanup, and current-position blacklist check
        holeAhead = holeAvoidApplyCooldownAndExpiry(ctx, holeAhead);

        // Rapid-cycle escalation is skipped while chopping wood
        boolean isChoppingWood = (this.parent.getTasks() != null && this.parent.getTasks().getMiningSystem().isMiningWood());

        // === RAPID-CYCLE DETECTION ===
        // Track how often we enter hole avoidance. More than 7 entries in 20s = oscillating between two places.
        if (holeAhead && !holeAvoidWasActive && !isChoppingWood) {
            // Only a transition from inactive to active is counted. Every early return leaves
            // holeAvoidWasActive at its previous value.
            if (holeAvoidHandleRapidCycling(ctx)) return null;
        }

        if (holeAhead) {
            double[] result = holeAvoidHandleActiveHole(ctx, aheadFeet, nx, nz);
            if (result == null) return null; // teleported — entity updated
            nx = result[0];
            nz = result[1];
        } else if (holeAvoidSamePosTicks > 0) {
            // Leaving hole avoidance clears the stuck tracking, so a later hole starts counting
            // from zero.
            holeAvoidSamePosTicks = 0;
            holeAvoidLastPos = null;
        }
        // Remember whether hole avoidance was active for edge detection next tick
        holeAvoidWasActive = holeAhead;

        return new double[]{nx, nz};
    }

    /** Returns true if the block is a dangerous hazard block (lava, fire, cactus, etc.). */
    static boolean isHazardBlock(class_2248 b) {
        return b == class_2246.field_10029 || b == class_2246.field_10164
            || b == class_2246.field_10036 || b == class_2246.field_22089
            || b == class_2246.field_10092 || b == class_2246.field_16999
            || b == class_2246.field_10606 || b == class_2246.field_27879;
    }

    /**
     * Detect a hole up to 3 blocks ahead. Returns [holePos] or null.
     */
    private class_2338[] holeAvoidDetectHole(MovementSystem.MoveContext ctx, double nx, double nz) {
        class_2338.method_49637(nx, ctx.pos.field_1351, nz);

        // Scan up to 3 blocks ahead for drops
        for (int lookAhead = 1; lookAhead <= 3; lookAhead++) {
            // Samples pos + dir * 1, 2 and 3 at the entity's Y. At each distance a hole is checked
            // before hazards, so the nearest hit is returned.
            double checkX = ctx.pos.field_1352 + ctx.dir.field_1352 * lookAhead;
            double checkZ = ctx.pos.field_1350 + ctx.dir.field_1350 * lookAhead;
            class_2338 checkPos = class_2338.method_49637(checkX, ctx.pos.field_1351, checkZ);
            if (this.parent.getTasks().getMovementSystem().isHoleAt(ctx.world, checkPos)) {
                return new class_2338[]{checkPos};
            }
            // Check for hazards in path (3-block scan)
            class_2680 checkBelow = ctx.world.method_8320(checkPos);
            class_2680 checkFeet = ctx.world.method_8320(checkPos.method_10084());
            // Hazards are tested at the sampled block and the block above it.
            if (isHazardBlock(checkBelow.method_26204()) || isHazardBlock(checkFeet.method_26204())) {
                return new class_2338[]{checkPos};
            }
        }

        // Diagonal scanning for L-shaped corners
        if (Math.abs(ctx.dir.field_1352) > 0.1 && Math.abs(ctx.dir.field_1350) > 0.1) {
            class_2338 aheadX = class_2338.method_49637(ctx.pos.field_1352 + ctx.dir.field_1352, ctx.pos.field_1351, ctx.pos.field_1350);
            class_2338 aheadZ = class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350 + ctx.dir.field_1350);
            if (this.parent.getTasks().getMovementSystem().isHoleAt(ctx.world, aheadX)) return new class_2338[]{aheadX};
            if (this.parent.getTasks().getMovementSystem().isHoleAt(ctx.world, aheadZ)) return new class_2338[]{aheadZ};
        }

        return null;
    }

    /**
     * Try to jump across a 1-block gap. Returns true if a jump was initiated.
     */
    private boolean holeAvoidTryJumpGap(MovementSystem.MoveContext ctx, class_2338 aheadFeet) {
        // Deduplicate gap jumps at this position
        if (lastGapJumpPos != null && aheadFeet.method_19771(lastGapJumpPos, 2.0) && (ctx.globalTick - lastGapJumpTick) < 40) {
            return false;
        }

        // Check if there's a solid surface 2.5 blocks ahead (other side of the gap)
        class_2338 otherSide = class_2338.method_49637(ctx.pos.field_1352 + ctx.dir.field_1352 * 2.5, ctx.pos.field_1351, ctx.pos.field_1350 + ctx.dir.field_1350 * 2.5);
        class_2338 otherSideBelow = otherSide.method_10074();
        // Both checks read the same state: it must be non-air and pass method_26225.
        boolean solidOtherSide = !ctx.world.method_8320(otherSideBelow).method_26215() && ctx.world.method_8320(otherSideBelow).method_26225();
        boolean clearOtherSide = (ctx.world.method_8320(otherSide).method_26215() || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(otherSide).method_26204()))
                                    && (ctx.world.method_8320(otherSide.method_10084()).method_26215() || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(otherSide.method_10084()).method_26204()));

        if (solidOtherSide && clearOtherSide) {
            // Launch a jump — set upward velocity and slight forward momentum
            double jumpVx = ctx.dir.field_1352 * 0.42; // normal jump forward speed
            double jumpVy = 0.42; // normal jump height
            double jumpVz = ctx.dir.field_1350 * 0.42;
            ctx.e.method_18800(jumpVx, jumpVy, jumpVz);

            // Move forward slightly to clear the edge
            ctx.e.method_5814(ctx.pos.field_1352 + ctx.dir.field_1352 * 0.3, ctx.pos.field_1351 + 0.1, ctx.pos.field_1350 + ctx.dir.field_1350 * 0.3);

            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("MOVE_JUMP_GAP: Jumping across 1-block gap at " + aheadFeet.method_23854());
            }
            lastGapJumpPos = aheadFeet.method_10062();
            lastGapJumpTick = ctx.globalTick;
            holeAvoidSamePosTicks = 0; // reset stuck counter since we made progress
            return true;
        }
        return false;
    }

    /**
     * Try gradual cliff descent (staircase / stair blocks). Returns true if descent applied.
     */
    private boolean holeAvoidTryDescent(MovementSystem.MoveContext ctx, class_2338 aheadFeet, double nx, double nz) {
        // Check for 1-2 block gaps (simple descent without staircase)
        boolean canDescend = false;
        class_2338 descendPos = aheadFeet;
        int totalDrop = 0;
        // Walks down at most 6 times. A solid block under descendPos means descent is possible.
        // Air with solid beneath it counts as a one-block step and moves descendPos along dir.
        // More than 3 such steps is also accepted. Anything deeper stops the scan.
        if (isHazardBlock(ctx.world.method_8320(aheadFeet).method_26204()) || isHazardBlock(ctx.world.method_8320(aheadFeet.method_10084()).method_26204())) return false;
        for (int dStep = 0; dStep < 6; dStep++) {
            class_2338 oneDown = descendPos.method_10074();
            class_2680 belowState = ctx.world.method_8320(oneDown);
            class_2680 belowBelowState = ctx.world.method_8320(oneDown.method_10074());
            if (!belowState.method_26215() && belowState.method_26225()) {
                canDescend = true;
                break;
            }
            if (belowState.method_26215() && !belowBelowState.method_26215() && belowBelowState.method_26225()) {
                // 1-block gap that entity can walk across directly (step down)
                class_2338 stepFeet = oneDown;
                if ((ctx.world.method_8320(stepFeet).method_26215() || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(stepFeet).method_26204()))
                    && (ctx.world.method_8320(stepFeet.method_10084()).method_26215() || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(stepFeet.method_10084()).method_26204()))) {
                    totalDrop++;
                    descendPos = class_2338.method_49637(descendPos.method_10263() + ctx.dir.field_1352, stepFeet.method_10264(), descendPos.method_10260() + ctx.dir.field_1350);
                    if (totalDrop > 3) { canDescend = true; break; }
                    continue;
                }
            }
            break; // Deeper drop found
        }
        if (!canDescend) {
            // Check for stair blocks on the descent path
            for (int checkY = 0; checkY >= -3; checkY--) {
                class_2338 stairCheck = aheadFeet.method_10069(0, checkY, 0);
                class_2248 stairBlock = ctx.world.method_8320(stairCheck).method_26204();
                if (stairBlock instanceof class_2510 || stairBlock instanceof class_2482) {
                    canDescend = true;
                    descendPos = stairCheck;
                    break;
                }
            }
        }
        // If we can descend, step to the ground at the descent point
        if (canDescend) {
            // A ground height of 0 or below counts as not found, so descent never applies there.
            double groundY = NovaWorldUtils.findGroundY(ctx.world, class_2338.method_49637(nx, ctx.pos.field_1351, nz));
            if (groundY > 0) {
                // The entity is placed at the caller's nx/nz at ground height. descendPos only
                // decides whether descent is allowed.
                ctx.e.method_5814(nx, groundY, nz);
                // Debug output is throttled to ticks divisible by 60. The same pattern is used
                // throughout.
                if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CLIFF_DESCEND: Found gradual descent at " + aheadFeet.method_23854());
                }
                holeAvoidSamePosTicks = 0;
                return true;
            }
        }
        return false;
    }

    private boolean holeAvoidApplyCooldownAndExpiry(MovementSystem.MoveContext ctx, boolean holeAhead) {
        // Cooldown: if disabled for some ticks, suppress hole avoid
        if (holeAvoidDisabledTicks > 0) {
            // This counts calls that get past jump-gap and descent, not wall-clock ticks. Calls
            // that return early from those two do not shorten the cooldown.
            holeAvoidDisabledTicks--;
            holeAhead = false;
        }
        // Remove expired failed positions (expire after 60 seconds = 1200 ticks)
        holeAvoidFailedPositions.entrySet().removeIf(e -> ctx.globalTick - e.getValue() > 1200);
        // Route-aware blacklist: skip hole detection ONLY if the current position is
        // within a failed area. Steering continues — just ignore the false-positive hole.
        if (holeAhead && holeAvoidFailedPositions.containsKey(class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350))) {
            holeAhead = false;
        }
        return holeAhead;
    }

    private boolean holeAvoidHandleRapidCycling(MovementSystem.MoveContext ctx) {
        long now = ctx.globalTick;
        holeAvoidCycleTicks.addLast(now);
        while (!holeAvoidCycleTicks.isEmpty() && (now - holeAvoidCycleTicks.peekFirst()) > 400) { // 20s
            holeAvoidCycleTicks.pollFirst();
        }
        while (holeAvoidCycleTicks.size() > 100) { holeAvoidCycleTicks.pollFirst(); }
        // More than 7 cycles in 20 seconds = oscillating
        if (holeAvoidCycleTicks.size() > 7) {
            class_746 pl = mc().field_1724;
            if (pl != null) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("HOLE_AVOID: Rapid cycling detected (" + holeAvoidCycleTicks.size() + " cycles in 30s) \u2014 TELEPORTING to player");
                }
                // Teleport to player
                this.parent.safeTeleportToPlayer(mc(), ctx.e);
                // Blacklist current position — it's a bad spot
                class_2338 currentBp = ctx.e.method_24515();
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        holeAvoidFailedPositions.put(currentBp.method_10069(dx, 0, dz), ctx.globalTick);
                    }
                }
                holeAvoidCycleTicks.clear();
                holeAvoidSamePosTicks = 0;
                holeAvoidLastPos = null;
                holeAvoidBackUpCount = 0;
                holeAvoidDisabledTicks = 200;
            }
            // Returns true even with no local player, so the caller skips this tick. The cycle
            // history is kept, and every later entry keeps triggering until old ticks age out.
            return true;
        }
        return false;
    }

    /**
     * Handle the active hole-avoidance branch: teleport, sidestep, or backup.
     * Returns double[]{nx, nz} adjusted, or null after teleporting (entity position already modified).
     */
    private double[] holeAvoidHandleActiveHole(MovementSystem.MoveContext ctx, class_2338 aheadFeet, double nx, double nz) {
        class_2338 currentBlockPos = ctx.e.method_24515();
        // A null holeAvoidLastPos never matches, so the first call after any reset starts a new
        // position. Telemetry is recorded once per newly entered block, not per tick.
        if (currentBlockPos.equals(holeAvoidLastPos)) {
            holeAvoidSamePosTicks++;
        } else {
            holeAvoidLastPos = currentBlockPos;
            holeAvoidSamePosTicks = 0;
            // Record that hole avoidance was triggered (for live stats)
            TelemetryManager.recordHoleAvoid();
            TelemetryManager.recordCliffAvoid();
        }
        // TIME-BASED ESCAPE: if stuck at same block 10+ ticks (0.5s), teleport to player immediately
        if (holeAvoidSamePosTicks >= 10) {
            // With no local player this returns false and falls into the branch below, so the
            // entity heads straight for the target.
            if (holeAvoidTeleportToPlayer(ctx, currentBlockPos)) return null;
        }
        // From 5 stuck ticks on (or 10+ with no player), the hole is ignored and the caller's
        // nx/nz pass through unchanged.
        if (holeAvoidSamePosTicks >= 5) {
            // Stuck at same position for 5 ticks (0.25s) — ignore hole and move toward target
            if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("HOLE_AVOID: Stuck at " + currentBlockPos.method_23854() + " for " + holeAvoidSamePosTicks + " ticks \u2014 ignoring hole, moving to target");
            }
            return new double[]{nx, nz}; // Override — go directly toward [nx, nz]
        }
        if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("HOLE_AVOID: Detected hole at " + aheadFeet.method_23854() + " \u2014 sidestepping (stuck=" + holeAvoidSamePosTicks + ")");
        }
        return holeAvoidSidestepOrBackup(ctx, aheadFeet, nx, nz);
    }

    /**
     * Teleport to player due to 10+ tick stuck. Returns true if teleported (caller should return null).
     */
    private boolean holeAvoidTeleportToPlayer(MovementSystem.MoveContext ctx, class_2338 currentBlockPos) {
        class_746 pl = mc().field_1724;
        if (pl == null) return false;
        // Only reset here at 5, never by resetHoleAvoidState. Escapes 1 and 2 give a 100-tick
        // cooldown, 3 and 4 give 200, and the 5th gives 600 and wraps the count back to 0.
        holeAvoidTeleportCount++;
        int cooldown = holeAvoidTeleportCount >= 3 ? 200 : 100;
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("HOLE_AVOID: Stuck 10+ ticks at " + currentBlockPos.method_23854() + " \u2014 teleporting to player (escape #" + holeAvoidTeleportCount + ", cooldown=" + cooldown + " ticks)");
        }
        this.parent.safeTeleportToPlayer(mc(), ctx.e);
        holeAvoidSamePosTicks = 0;
        holeAvoidLastPos = null;
        holeAvoidBackUpCount = 0;
        holeAvoidCycleTicks.clear();
        // Blacklist current position so hole avoidance won't re-trigger here
        class_2338 curBp = ctx.e.method_24515();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                holeAvoidFailedPositions.put(curBp.method_10069(dx, 0, dz), ctx.globalTick);
            }
        }
        holeAvoidDisabledTicks = cooldown;
        if (holeAvoidTeleportCount >= 5) {
            holeAvoidDisabledTicks = 600; // 30 seconds
            holeAvoidTeleportCount = 0;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("HOLE_AVOID: 5 consecutive escapes failed \u2014 disabling hole avoidance for 30 seconds");
            }
        }
        return true;
    }

    /**
     * Try sidestep left/right; if blocked, escalate to consecutive back-ups & teleport.
     * Returns double[]{nx, nz} adjusted coordinates, or null if the back-up also leads to a hole.
     */
    private double[] holeAvoidSidestepOrBackup(MovementSystem.MoveContext ctx, class_2338 aheadFeet, double nx, double nz) {
        // Sidestep: try perpendicular directions, at least one block sideways
        double sideStep = Math.max(1.0, ctx.speed * 3.0F);
        // Step length is at least one block. For example, speed 0.2 gives max(1.0, 0.6) = 1.0, and
        // speed 0.5 gives 1.5.
        boolean foundSide = false;
        for (int sign : new int[]{1, -1}) {
            // (-dir.z, dir.x) is perpendicular to dir. sign 1 is tried first, and the first side
            // that passes wins.
            double sideNx = ctx.pos.field_1352 + (-ctx.dir.field_1350 * sideStep) * sign;
            double sideNz = ctx.pos.field_1350 + (ctx.dir.field_1352 * sideStep) * sign;
            class_2338 sideFeet = class_2338.method_49637(sideNx, ctx.pos.field_1351, sideNz);
            class_2338 sideBelow = sideFeet.method_10074();
            // Skip sidesteps that are holes themselves
            if (this.parent.getTasks().getMovementSystem().isHoleAt(ctx.world, sideFeet)) continue;
            // DEAD END CHECK: reject sidesteps with air or lava directly below
            if (ctx.world.method_8320(sideBelow).method_26215() || ctx.world.method_8320(sideBelow).method_26204().equals(class_2246.field_10164)) continue;
            // Check that side position is walkable (not solid)
            if (ctx.world.method_8320(sideFeet).method_26215() || NovaWorldUtils.isWalkthrough(ctx.world.method_8320(sideFeet).method_26204())) {
                // Replaces the target with an absolute point beside the current position, not an
                // offset of the old nx/nz.
                nx = sideNx; nz = sideNz;
                foundSide = true;
                break;
            }
        }
        if (!foundSide) {
            // Reset only by a successful sidestep, a teleport or resetHoleAvoidState, so this
            // counts back-ups with no successful sidestep in between.
            holeAvoidBackUpCount++;
            holeAvoidFailedPositions.put(aheadFeet, ctx.globalTick);
            holeAvoidFailedPositions.put(ctx.e.method_24515(), ctx.globalTick);
            // ESCALATION: 3 consecutive back-ups → teleport to player
            if (holeAvoidBackUpCount >= 3) {
                class_746 pl = mc().field_1724;
                if (pl != null) {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("HOLE_AVOID: 3 consecutive back-ups \u2014 TELEPORTING to player");
                    }
                    this.parent.safeTeleportToPlayer(mc(), ctx.e);
                    class_2338 currentBp = ctx.e.method_24515();
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            holeAvoidFailedPositions.put(currentBp.method_10069(dx, 0, dz), ctx.globalTick);
                }
                // The cooldown and counter reset happen even when no player was found and no
                // teleport took place. The caller then gets the unadjusted nx/nz.
                holeAvoidDisabledTicks = 200;
                holeAvoidBackUpCount = 0;
                holeAvoidSamePosTicks = 0;
                holeAvoidLastPos = null;
                // Skip back-up — return unadjusted coordinates
            } else {
                // Both sides blocked — back up slightly using entity speed as step size
                double backX = ctx.pos.field_1352 - ctx.dir.field_1352 * ctx.speed;
                double backZ = ctx.pos.field_1350 - ctx.dir.field_1350 * ctx.speed;
                // If back-up also leads to a hole, just wait
                class_2338 backPos = class_2338.method_49637(backX, ctx.pos.field_1351, backZ);
                if (this.parent.getTasks().getMovementSystem().isHoleAt(ctx.world, backPos)) {
                    // The back-up count has already been incremented and both positions
                    // blacklisted before this wait.
                    return null; // Return without setting nx/nz — entity stays, will re-detect next tick
                }
                nx = backX; nz = backZ;
                if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("HOLE_AVOID: Both sides blocked \u2014 backing up (" + holeAvoidBackUpCount + "/3)");
                }
            }
        } else {
            // A successful sidestep ends the back-up streak.
            holeAvoidBackUpCount = 0;
        }
        return new double[]{nx, nz};
    }


}
