package com.priviza.tasks.systems;

import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.telemetry.TelemetryManager;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Water swimming, stuck detection, shore finding, and water avoidance
 * for MovementSystem. Owns all wander water state fields.
 */
public class WaterNavigationHandler {
    private final MovementSystem parent;
    private final NovaContext ctx;

    private int waterStuckTicks = 0;
    private class_243 waterStuckLastPos = null;
    private int waterNavAttempts = 0;         // failed water crossing attempts
    private class_2338 lastWaterNavSpot = null; // where we first entered this water body
    private boolean waterSwimMode = false;    // continuous swim flag
    private class_243 waterProgressCheckPos = null; // position at last progress check
    private long waterProgressCheckTick = 0;   // tick of last progress check
    /**
     * Reset whenever an episode ends, so the HUD message is shown once per episode.
     */
    private boolean waterStuckMsgSent = false;   // only send stuck alert once per stuck episode
    private class_2338 cachedDryPathTarget = null;
    private long cachedDryPathTick = 0;

    public WaterNavigationHandler(MovementSystem parent) {
        this.parent = parent;
        // The context is read once here, so the parent must already have one when this is
        // constructed.
        this.ctx = parent.getContext();
    }

    /** Whether the entity is currently in continuous swim mode. */
    public boolean isWaterSwimMode() { return waterSwimMode; }

    /** Reset all water navigation state. */
    public void resetWaterState() {
        waterStuckTicks = 0;
        waterStuckLastPos = null;
        waterSwimMode = false;
        waterStuckMsgSent = false;
        waterNavAttempts = 0;
        lastWaterNavSpot = null;
        waterProgressCheckPos = null;
        waterProgressCheckTick = 0;
        cachedDryPathTarget = null;
        cachedDryPathTick = 0;
    }

    private class_310 mc() { return class_310.method_1551(); }

    // === Lava Avoidance ===

    /**
     * Check if a move position is lava and try perpendicular directions.
     * @param ctx The move context (nx/nz may be updated)
     * @return false if move should be skipped, true to continue
     */
    public boolean avoidLava(MovementSystem.MoveContext ctx) {
        // (sx, sz) is the move direction turned a quarter turn and scaled by speed. For example,
        // field_1352=1, field_1350=0 and speed 0.2 give sx=0, sz=0.2. The +side is tried before
        // the -side.
        double sx = -ctx.dir.field_1350 * ctx.speed, sz = ctx.dir.field_1352 * ctx.speed;
        class_2338 s1 = class_2338.method_49637(ctx.pos.field_1352 + sx, ctx.pos.field_1351, ctx.pos.field_1350 + sz);
        class_2338 s2 = class_2338.method_49637(ctx.pos.field_1352 - sx, ctx.pos.field_1351, ctx.pos.field_1350 - sz);
        if (ctx.world.method_8320(s1).method_26204() != class_2246.field_10164) {
            ctx.nx = ctx.pos.field_1352 + sx;
            ctx.nz = ctx.pos.field_1350 + sz;
        } else if (ctx.world.method_8320(s2).method_26204() != class_2246.field_10164) {
            ctx.nx = ctx.pos.field_1352 - sx;
            ctx.nz = ctx.pos.field_1350 - sz;
        } else {
            return false; // lava on both sides, skip move
        }
        return true;
    }

    // === Water Avoidance ===

    /**
     * Try perpendicular detour to avoid water.
     * @param ctx The move context (nx/nz may be updated)
     * @return true if a detour was found and applied
     */
    public boolean tryWaterAvoidDetour(MovementSystem.MoveContext ctx) {
        // No detour is tried once already in water, when nothing ahead is water, or when the
        // target is within 2, so a target at the shore can still be reached.
        if (ctx.inWater || (!ctx.nextIsWater && !ctx.groundAheadIsWater) || ctx.dist <= 2) return false;
        // 2-block water buffer search — distances 2-8 perpendicular (wider avoidance)
        for (int detourDist = 2; detourDist <= 8; detourDist++) {
            for (int sign : new int[]{1, -1}) {
                double detourX = ctx.pos.field_1352 + (-ctx.dir.field_1350) * detourDist * sign;
                double detourZ = ctx.pos.field_1350 + (ctx.dir.field_1352) * detourDist * sign;
                class_2338 detourPos = class_2338.method_49637(detourX, ctx.pos.field_1351, detourZ);
                class_2680 detourState = ctx.world.method_8320(detourPos);
                class_2248 detourGround = ctx.world.method_8320(detourPos.method_10074()).method_26204();
                // The detour cell must be passable, must not be field_10382 itself, and must stand
                // on something other than field_10382 or field_10124.
                if ((detourState.method_26215() || NovaWorldUtils.isWalkthrough(detourState.method_26204()))
                        && detourGround != class_2246.field_10382 && detourGround != class_2246.field_10124
                        && detourState.method_26204() != class_2246.field_10382) {
                    // Check 2-block water buffer around detour target
                    boolean waterNearDetour = false;
                    // This covers the 5x5 ring around the detour cell at its own level and one
                    // below, so it checks 24 columns.
                    for (int bx = -2; bx <= 2 && !waterNearDetour; bx++) {
                        for (int bz = -2; bz <= 2 && !waterNearDetour; bz++) {
                            if (bx == 0 && bz == 0) continue;
                            class_2338 bufCheck = detourPos.method_10069(bx, 0, bz);
                            if (ctx.world.method_8320(bufCheck).method_26204() == class_2246.field_10382 ||
                                ctx.world.method_8320(bufCheck.method_10074()).method_26204() == class_2246.field_10382) {
                                waterNearDetour = true;
                            }
                        }
                    }
                    if (waterNearDetour) continue;
                    double gy = NovaWorldUtils.findGroundY(ctx.world, detourPos);
                    // A result of zero or less from findGroundY means no ground, so that candidate
                    // is skipped.
                    if (gy > 0) {
                        // Use findGroundY so the detour target Y is correct for this column
                        class_243 detourTarget = new class_243(detourX, gy, detourZ);
                        // Recalculate movement toward detour target (not the water target)
                        class_243 detourDir = detourTarget.method_1020(ctx.pos).method_1029();
                        // The step is capped by the distance to the detour target so the move
                        // never passes it.
                        double detourStep = Math.min(ctx.speed, ctx.pos.method_1022(detourTarget));
                        ctx.nx = ctx.pos.field_1352 + detourDir.field_1352 * detourStep;
                        ctx.nz = ctx.pos.field_1350 + detourDir.field_1350 * detourStep;
                        if (ctx.globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("MOVE_WATER_AVOID: Detouring around water via " + detourPos.method_23854() + " (2-block buffer)");
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handle water pathfinding state — stuck detection, shore finding, deep water avoidance, and swimming.
     * @return 1 if handled (caller should return early), 0 if water state cleared (continue)
     */
    public int handleWaterPathfinding(MovementSystem.MoveContext ctx, boolean waterAvoidDetoured) {
        // WATER PATHFINDING
        if (!waterAvoidDetoured && (ctx.inWater || ctx.nextIsWater || ctx.groundAheadIsWater)) {
            // Swim mode is set before any early return, so isWaterSwimMode reports true even when
            // walking across shallow water.
            waterSwimMode = true;
            // Track where we entered water for attempt counting
            class_2338 currentWaterSpot = class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350);
            // A method_10262 value of 4 or more from the remembered spot counts as a new water
            // body, so attempts only build up while the entity stays near one place.
            if (lastWaterNavSpot == null || lastWaterNavSpot.method_10262(currentWaterSpot) >= 4) {
                // Moved significantly from last spot — reset attempt counter
                waterNavAttempts = 0;
                lastWaterNavSpot = currentWaterSpot;
            }

            // Three stuck episodes near the same spot end the crossing, because each shore
            // teleport counts as one failed attempt. All stuck and swim state is cleared so the
            // next tick starts fresh.
            if (waterNavAttempts >= 3) {
                // Give up — teleport to player and reset
                TelemetryManager.recordWaterAvoid();
                TelemetryManager.recordPathFail();
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_WATER: 3+ failed water crossings at " + currentWaterSpot.method_23854() + " \u2014 teleporting to player");
                }
                // this.ctx is the NovaContext field while ctx is the MoveContext parameter that
                // shadows it; teleporting needs the field, and the entity comes from the
                // parameter.
                this.ctx.safeTeleportToPlayer(mc(), ctx.e);
                waterNavAttempts = 0;
                lastWaterNavSpot = null;
                waterStuckTicks = 0;
                waterStuckLastPos = null;
                waterSwimMode = false;
                waterStuckMsgSent = false;
                return 1;
            }

            // Track how long we're stuck in water
            if (ctx.inWater) {
                // Any move of 0.5 or more re-anchors and restarts the count, so slow drifting
                // never counts as stuck.
                if (waterStuckLastPos != null && ctx.pos.method_1022(waterStuckLastPos) < 0.5) {
                    waterStuckTicks++;
                } else {
                    waterStuckTicks = 0;
                    waterStuckLastPos = ctx.pos;
                }

                // SHORE PROGRESS CHECK: every 100 ticks (5 seconds), verify movement
                if (waterProgressCheckPos == null || ctx.globalTick - waterProgressCheckTick >= 100) {
                    waterProgressCheckPos = ctx.pos;
                    waterProgressCheckTick = ctx.globalTick;
                }
                boolean makingProgress = waterProgressCheckPos != null &&
                    ctx.pos.method_1022(waterProgressCheckPos) > 2.0;

                // Both conditions are needed. There must be more than 100 consecutive ticks within
                // 0.5 of the anchor, and no more than 2.0 of movement since the last progress
                // snapshot, which is retaken every 100 ticks.
                if (waterStuckTicks > 100 && !makingProgress) {
                    if (handleWaterStuck(ctx)) return 1;
                }
            } else {
                // Stuck tracking only applies while actually in water, so water that is only ahead
                // clears it.
                waterStuckTicks = 0;
                waterStuckLastPos = null;
                waterProgressCheckPos = null;
                waterProgressCheckTick = 0;
            }

            // Measure water width AND depth ahead
            int waterWidth = 0;
            int maxWaterDepth = 0;
            // Width counts consecutive water columns from 1 up to 15 and stops at the first dry
            // one. Depth is counted downwards and capped at 10 per column.
            for (int probe = 1; probe <= 15; probe++) {
                class_2338 probePos = class_2338.method_49637(
                    ctx.pos.field_1352 + ctx.dir.field_1352 * probe, ctx.pos.field_1351,
                    ctx.pos.field_1350 + ctx.dir.field_1350 * probe);
                boolean probeIsWater = ctx.world.method_8320(probePos).method_26204() == class_2246.field_10382
                    || ctx.world.method_8320(probePos.method_10074()).method_26204() == class_2246.field_10382;
                if (!probeIsWater) break;
                waterWidth++;
                // Measure depth at this column
                int depth = 0;
                for (int dyi = 0; dyi < 10; dyi++) {
                    if (ctx.world.method_8320(probePos.method_10087(dyi)).method_26204() == class_2246.field_10382) {
                        depth++;
                    } else {
                        break;
                    }
                }
                if (depth > maxWaterDepth) maxWaterDepth = depth;
            }

            // CRITICAL: Grounded walking across shallow water MUST use findGroundY
            if (waterWidth <= 3 && !ctx.inWater && maxWaterDepth <= 3) {
                double ny = ctx.pos.field_1351;
                double groundY = NovaWorldUtils.findGroundY(ctx.world, class_2338.method_49637(ctx.nx, ctx.pos.field_1351, ctx.nz));
                if (groundY > 0) ny = groundY;
                ctx.e.method_5814(ctx.nx, ny, ctx.nz);
                return 1;
            }

            // DEEP WATER: 3+ blocks deep — use BFS dry path or side detour
            if (maxWaterDepth > 2) {
                if (tryDeepWaterDetour(ctx, maxWaterDepth)) {
                    return 1;
                }
                // No dry path found — fall through to swim
            }

            // SWIMMING
            performSwimming(ctx);
            return 1;
        } else {
            // Not in water — reset water stuck state
            waterStuckTicks = 0;
            waterStuckLastPos = null;
            waterSwimMode = false;
            waterStuckMsgSent = false;
            // Successfully exited water — reset attempt tracker
            if (waterNavAttempts > 0 && lastWaterNavSpot != null) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOVE_WATER: Successfully exited water \u2014 resetting nav attempts");
                waterNavAttempts = 0;
                lastWaterNavSpot = null;
            }
            return 0;
        }
    }

    /** Handle long-stuck-in-water episode. Returns true if caller should return early. */
    private boolean handleWaterStuck(MovementSystem.MoveContext ctx) {
        waterNavAttempts++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOVE_WATER: Stuck in water for 5+ seconds (attempt " + waterNavAttempts + "/3) \u2014 finding shore");
        if (!waterStuckMsgSent) {
            HudMessageManager.addHudMessage("I'm stuck in the water! Trying to find shore...", HudMessageManager.MessageType.SPOKEN);
            waterStuckMsgSent = true;
        }
        boolean foundShore = false;
        for (int radius = 1; radius <= 20; radius++) {
            for (int sdx = -radius; sdx <= radius; sdx++) {
                for (int sdz = -radius; sdz <= radius; sdz++) {
                    // Only the outer ring of each square is tested, so each radius adds 8*radius
                    // new cells. Radius 1 gives 8 cells and radius 2 gives 16, so the nearest
                    // shore is found first.
                    if (Math.abs(sdx) != radius && Math.abs(sdz) != radius) continue;
                    class_2338 shoreCheck = class_2338.method_49637(
                        ctx.pos.field_1352 + sdx, ctx.pos.field_1351, ctx.pos.field_1350 + sdz);
                    // Heights are scanned from +2 down to -2, so the highest standable spot in a
                    // column wins. It needs two air blocks and a non-air, non-field_10382 block
                    // below for which method_26225 holds.
                    for (int sy = 2; sy >= -2; sy--) {
                        class_2338 shoreAt = shoreCheck.method_10069(0, sy, 0);
                        class_2680 shoreState = ctx.world.method_8320(shoreAt);
                        class_2680 shoreBelow = ctx.world.method_8320(shoreAt.method_10074());
                        if (shoreState.method_26215() &&
                            ctx.world.method_8320(shoreAt.method_10084()).method_26215() &&
                            !shoreBelow.method_26215() &&
                            shoreBelow.method_26204() != class_2246.field_10382 &&
                            shoreBelow.method_26225()) {
                            // Adding 0.5 places the entity at the centre of the block instead of
                            // on its corner.
                            ctx.e.method_5814(shoreAt.method_10263() + 0.5, shoreAt.method_10264(), shoreAt.method_10260() + 0.5);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOVE_WATER: Teleported to shore at " + shoreAt.method_23854());
                            foundShore = true;
                            break;
                        }
                    }
                    if (foundShore) break;
                }
                if (foundShore) break;
            }
            if (foundShore) break;
        }
        // If no shore exists within radius 20, the player is used as the fallback target. In both
        // cases true is returned, so the caller skips the rest of this tick.
        if (!foundShore) {
            this.ctx.safeTeleportToPlayer(mc(), ctx.e);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOVE_WATER: No shore found \u2014 teleporting to player");
        }
        // waterNavAttempts is deliberately left alone so that repeated episodes add up towards the
        // limit of 3 in handleWaterPathfinding.
        waterStuckTicks = 0;
        waterStuckLastPos = null;
        waterStuckMsgSent = false;
        return true;
    }

    /**
     * Handle deep water (3+ blocks): find BFS dry path or side detour.
     * Uses 40-tick cache for dry path to avoid expensive BFS every tick.
     * @return true if a non-swim path was applied
     */
    private boolean tryDeepWaterDetour(MovementSystem.MoveContext ctx, int maxWaterDepth) {
        // Cache BFS dry path — recompute every 40 ticks only
        if (ctx.globalTick % 40 == 0) {
            // This runs only on ticks divisible by 40. If such a tick is skipped while in deep
            // water, there is no cached path until the next one.
            class_2338 startPos = class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351, ctx.pos.field_1350);
            class_2338 targetPos = class_2338.method_49637(ctx.target.field_1352, ctx.target.field_1351, ctx.target.field_1350);
            class_2338 dryWaypoint = parent.getTasks().getMovementSystem().findDryPathAround(startPos, targetPos, ctx.world);
            cachedDryPathTarget = dryWaypoint;
            cachedDryPathTick = ctx.globalTick;
        }
        // The cached waypoint stays usable for under 40 ticks after it was computed. A null result
        // from findDryPathAround clears it, so a failed search disables the dry path until the
        // next multiple of 40.
        if (cachedDryPathTarget != null && (ctx.globalTick - cachedDryPathTick) < 40) {
            double gy = NovaWorldUtils.findGroundY(ctx.world, cachedDryPathTarget);
            if (gy > 0) {
                ctx.e.method_5814(cachedDryPathTarget.method_10263() + 0.5, gy, cachedDryPathTarget.method_10260() + 0.5);
                // Only log every 60 ticks
                if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_WATER: Deep water (" + maxWaterDepth + " blocks) \u2014 BFS dry path via " + cachedDryPathTarget.method_23854());
                }
                return true;
            }
        }

        // No usable BFS path — try a perpendicular side detour
        boolean foundDetour = false;
        // This reaches 15 blocks sideways but has no water buffer check, unlike
        // tryWaterAvoidDetour. It moves the entity straight onto the detour column in a single
        // tick.
        for (int detourDist = 2; detourDist <= 15; detourDist++) {
            for (int sign : new int[]{1, -1}) {
                double detourX = ctx.pos.field_1352 + (-ctx.dir.field_1350) * detourDist * sign;
                double detourZ = ctx.pos.field_1350 + (ctx.dir.field_1352) * detourDist * sign;
                class_2338 detourPos = class_2338.method_49637(detourX, ctx.pos.field_1351, detourZ);
                if (ctx.world.method_8320(detourPos).method_26204() == class_2246.field_10382 ||
                    ctx.world.method_8320(detourPos.method_10074()).method_26204() == class_2246.field_10382) continue;
                // An air block below the detour cell would leave nothing to stand on.
                if (ctx.world.method_8320(detourPos.method_10074()).method_26215()) continue;
                if (!ctx.world.method_8320(detourPos).method_26215() &&
                    !NovaWorldUtils.isWalkthrough(ctx.world.method_8320(detourPos).method_26204())) continue;
                double gy = NovaWorldUtils.findGroundY(ctx.world, detourPos);
                if (gy > 0) {
                    ctx.e.method_5814(detourX, gy, detourZ);
                    // Only log every 60 ticks
                    if (ctx.globalTick % 60 == 0 && NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("MOVE_WATER: Deep water (" + maxWaterDepth + " blocks) \u2014 side detour via " + detourPos.method_23854());
                    }
                    foundDetour = true;
                    break;
                }
            }
            if (foundDetour) break;
        }
        if (foundDetour) return true;

        // Only log every 100 ticks
        if (ctx.globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("MOVE_WATER: Deep water (" + maxWaterDepth + " blocks) but no dry path \u2014 swimming through");
        }
        return false; // fall through to swim
    }

    /**
     * Perform swimming position calculation.
     */
    private void performSwimming(MovementSystem.MoveContext ctx) {
        double ny = ctx.pos.field_1351;
        // The ground height is taken at the next column, not the current one, so stepping into
        // water ahead keeps the entity on its floor.
        if (ctx.groundAheadIsWater && !ctx.inWater) {
            // Water ahead — use findGroundY for the TARGET position, not our current column
            double waterY = NovaWorldUtils.findGroundY(ctx.world, class_2338.method_49637(ctx.nx, ctx.pos.field_1351, ctx.nz));
            if (waterY > 0) ny = waterY;
        } else if (ctx.inWater) {
            // In water — try to swim toward dry land (up)
            class_2338 headPos = class_2338.method_49637(ctx.pos.field_1352, ctx.pos.field_1351 + 1.8, ctx.pos.field_1350);
            // The head is checked at 1.8 above the feet. If that block is not air, the entity
            // counts as submerged and swims up no matter where the target is.
            boolean headAboveWater = ctx.world.method_8320(headPos).method_26215();

            if (!headAboveWater) {
                // Head is underwater — swim UP actively
                ny = ctx.pos.field_1351 + 0.12;  // stronger upward swim
            } else if (ctx.target.field_1351 > ctx.pos.field_1351 + 0.3) {
                ny += 0.1;  // target is higher — swim up
            } else if (ctx.target.field_1351 < ctx.pos.field_1351 - 0.3) {
                // Target is lower but only swim down if head is above water
                if (headAboveWater) ny -= 0.05;
            }

            // Proactive surfacing
            ctx.e.method_18800(ctx.e.method_18798().field_1352, 0.04, ctx.e.method_18798().field_1350);

            int airSupply = ctx.e.method_5669();
            // airSupply is in ticks. Below 100 it rises faster, and below 40 it returns early with
            // no horizontal move so that it only climbs.
            if (airSupply < 100) {
                // Low air — surface aggressively
                ny = ctx.pos.field_1351 + 0.25;
                ctx.e.method_18800(ctx.e.method_18798().field_1352, 0.12, ctx.e.method_18798().field_1350);
                if (airSupply < 40) {
                    ny = ctx.pos.field_1351 + 0.4;
                    // Horizontal velocity is zeroed so the upward impulse is not spent on
                    // drifting.
                    ctx.e.method_18800(0, 0.25, 0);  // full upward impulse
                    ctx.e.method_5814(ctx.pos.field_1352, ny, ctx.pos.field_1350);
                    if (ctx.globalTick % 20 == 0 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOVE_WATER: CRITICAL air (" + airSupply + " ticks) \u2014 emergency surfacing");
                    return;
                } else if (ctx.globalTick % 40 == 0 && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("MOVE_WATER: Low air (" + airSupply + " ticks) \u2014 surfacing urgently");
                }
            }
        } else {
            // Not in water yet — proactively swim toward shore
            if (ctx.target.field_1351 > ctx.pos.field_1351 + 0.3) {
                ny += 0.1;  // target is higher — swim up
            } else if (ctx.target.field_1351 < ctx.pos.field_1351 - 0.3) {
                ny -= 0.08;  // target is lower — gently swim down toward shore
            }
        }

        // Calculate swim translation manually
        double swimSpeed = Math.min(ctx.speed * 1.3, ctx.dist);
        double swimNx = ctx.pos.field_1352 + ctx.dir.field_1352 * swimSpeed;
        double swimNz = ctx.pos.field_1350 + ctx.dir.field_1350 * swimSpeed;
        double swimDx = swimNx - ctx.pos.field_1352;
        double swimDz = swimNz - ctx.pos.field_1350;
        // This equals swimSpeed times the horizontal length of dir. It is reported because the
        // position is set directly rather than moved through physics.
        ctx.e.setExternalMoveDelta(Math.sqrt(swimDx * swimDx + swimDz * swimDz));
        ctx.e.method_5814(swimNx, ny, swimNz);
    }
}
