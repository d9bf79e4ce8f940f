package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_310;

/**
 * Handles follow mode with:
 * - Position history ring buffer with center-based loop detection (all 5 samples within 8 blocks)
 * - Escalation from reroute to teleport to a hard freeze, then simple follow mode
 * - Fly-follow when the player glides/flies or is far away (teleport if player too far)
 * - Teleport recovery when stuck far behind the player or drifting away for too long
 * - Humanized idle wandering near the player
 */
public class FollowSystem {

    private final MovementSystem parent;
    private final NovaContext ctx;
    private final TaskExecutor tasks;

    // --- State fields ---
    private int followStuckTicks = 0;
    /**
     * This timestamp is shared by the water-crossing teleport and the stuck teleport in ground
     * pathfinding.
     */
    private long lastFollowTeleportTick = 0L;
    private net.minecraft.class_243 wanderTarget = null;
    private int wanderCooldown = 0;
    private int playerLandedTicks = 0;
    private boolean playerWasAirborne = false;
    private boolean flyFollowLogged = false;
    private boolean stuckTpSkipLogged = false;

    // Position history ring buffer for loop detection
    private static final int POS_HISTORY_SIZE = 5;
    /**
     * Samples are written at posHistoryIndex, which wraps modulo 5. A null slot has not been
     * filled since the last clear.
     */
    private net.minecraft.class_243[] recentPositions = new net.minecraft.class_243[POS_HISTORY_SIZE];
    private int posHistoryIndex = 0;
    private long lastPosRecordTick = 0L;
    private boolean oscillationDetected = false;
    private long oscillationCooldown = 0L;

    // Follow escalating escape
    private net.minecraft.class_243 lastPlayerPos = null;
    private long playerStillTicks = 0L;

    private net.minecraft.class_243 lastOscillationArea = null;
    private int oscillationAreaCount = 0;
    private int oscillationReroutesThisMinute = 0;
    private long oscillationMinuteStartTick = 0L;
    private int oscillationSessionCount = 0;
    private boolean oscillationSimpleFollow = false;
    private long oscillationFrozenUntilTick = 0L;
    private net.minecraft.class_243 oscillationFrozenArea = null;
    private long lastOscillationAreaTick = 0L;
    private int oscillationAreaTeleportCount = 0;
    private int distanceDriftTicks = 0;
    private int postTeleportCooldown = 0;
    private int flyFollowFarTicks = 0;
    private int flyFollowMedFarTicks = 0;
    private double flyFollowSmoothedSpeed = 0.0;
    private int flyFollowTpCooldown = 0;
    private net.minecraft.class_243 lastTrackedPos = null;
    private int distanceTrackTicks = 0;

    // ================================================================
    // Post-teleport cooldown setter
    // ================================================================

    public void setPostTeleportCooldown(int v) {
        // postTeleportCooldown counts down only inside doFollowElytraFlight.
        postTeleportCooldown = v;
    }

    /**
     * This clears the sample buffer, the cooldown, the reroute budget and any wander target. It
     * leaves the area chain, the session count and any freeze in place.
     */
    public void clearOscillationHistory() {
        for (int i = 0; i < POS_HISTORY_SIZE; i++) {
            recentPositions[i] = null;
        }
        posHistoryIndex = 0;
        lastPosRecordTick = 0L;
        oscillationDetected = false;
        oscillationCooldown = 0L;
        oscillationReroutesThisMinute = 0;
        wanderTarget = null;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: stuck-area cleared after teleport");
    }

    public FollowSystem(MovementSystem parent) {
        this.parent = parent;
        this.ctx = parent.getContext();
        this.tasks = parent.getTasks();
    }

    public void doFollow(class_310 client, CompanionEntity companion) {
        try {
        // Order matters here. Each step that returns true owns the tick, so freezes and
        // oscillation handling come before any movement, and only one movement call happens per
        // tick. An exception is logged and swallowed, and the next tick starts with whatever state
        // had already been updated.
        long globalTick = ctx.getGlobalTick();

        // HARD TP BREAKER auto-reset: if tripped but player has moved away from breaker position,
        // reset the counter and resume follow
        if (client.field_1724 != null && parent.getTpBreakerTrips() > 0 && (globalTick - parent.getTpBreakerLastTripTick()) > 600L) {
            // The auto-reset needs 600 ticks since the last trip and more than 20 blocks between
            // the player and Nova's current position. The cooldown is zeroed too, so the check
            // just below lets follow resume on this same tick.
            double pdx = client.field_1724.method_23317() - companion.method_23317();
            double pdy = client.field_1724.method_23318() - companion.method_23318();
            double pdz = client.field_1724.method_23321() - companion.method_23321();
            double distFromBreakerSpot = Math.sqrt(pdx * pdx + pdy * pdy + pdz * pdz);
            if (distFromBreakerSpot > 20.0) {
                parent.setTpBreakerTrips(0);
                parent.setTpBreakerCooldownUntilTick(0L);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARD_TP_BREAKER: Player moved away \u2014 resetting trip counter and resuming follow");
            }
        }

        // HARD TP BREAKER: block all movement during emergency cooldown
        if (parent.getTpBreakerCooldownUntilTick() > 0L && globalTick < parent.getTpBreakerCooldownUntilTick()) {
            companion.setStatusText("Recovering...");
            return;
        }
        // Mode can change mid-loop — re-checked every tick
        if (tasks.getFishingSystem().getFishingState() != 0) return;  // don't follow during fishing/reel
        if (tasks.getAmbientSystem().isNovaResting()) return;     // don't follow while Nova is resting/sleeping
        // SMELTING: stay put while within 5 blocks of the furnace
        if (tasks.getSmeltingSystem().isSmelting()) {
            // Nova stays put only while within 5 blocks of the furnace. Farther away, she follows
            // normally even during smelting.
            net.minecraft.class_2338 furnacePos = tasks.getSmeltingSystem().getFurnacePos();
            if (furnacePos != null) {
                double distToFurnace = companion.getPos().method_1022(net.minecraft.class_243.method_24953(furnacePos));
                if (distToFurnace <= 5.0) return;
            }
        }
        boolean activeTaskRunning = tasks.getAnimalFarmingSystem().isAnimalFarming()
                || tasks.getFarmingSystem().isTillActive()
                || tasks.getFarmingSystem().isFarmingActive()
                || tasks.getMobFarmSystem().isMobFarmMode()
                || tasks.getPetCareSystem().isPetCareActive()
                || tasks.getFarmingSystem().isPlantingActive()
                || tasks.getMapExploreSystem().isMapExploreActive()
                || tasks.getVillagerTradeSystem().isVillagerSearchActive()
                || ctx.getMode() == BehaviorMode.MINING
                || tasks.getAdventure().isActive();
        if (activeTaskRunning) return;

        // Earlier steps guard client.field_1724 themselves; everything below uses it and
        // client.field_1687 without further checks.
        if (client.field_1724 == null || client.field_1687 == null) return;

        net.minecraft.class_243 pp = CompanionEntity.entityPos(client.field_1724);
        double dist = companion.getPos().method_1022(pp);

        // Distance tracker — accumulate distance Nova travels every second from live positions
        {
            // The tracker samples once per 20 ticks. A move of 0.1 blocks or less, or of 100
            // blocks or more, is not added. So a 120-block teleport within the window is left out,
            // while shorter teleports are counted.
            net.minecraft.class_243 novaPos = companion.getPos();
            if (lastTrackedPos == null) {
                lastTrackedPos = novaPos;
            }
            distanceTrackTicks++;
            if (distanceTrackTicks >= 20) {
                double moved = novaPos.method_1022(lastTrackedPos);
                if (moved > 0.1 && moved < 100.0) {
                    WorldMemory.getInstance().addDistance(moved);
                }
                lastTrackedPos = novaPos;
                distanceTrackTicks = 0;
            }
        }

        // DISTANCE DRIFT CHECK — continuous safety net, runs unconditionally.
        // If Nova is > 25 blocks from player for 10 seconds, teleport to player.
        if (dist > 25.0) {
            // Only ticks that reach this point are counted; 200 of them at 20 per second make up
            // the 10 seconds. A single tick at 25 blocks or less starts the count over.
            distanceDriftTicks++;
            if (distanceDriftTicks >= 200) { // 10 seconds of constant drift
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DISTANCE_DRIFT: Nova " + (int) dist + " blocks away for 10+ seconds \u2014 emergency teleport to player");
                parent.safeTeleportToPlayer(client, companion);
                parent.resetHoleAvoidState();
                tasks.resetSidestepState();
                distanceDriftTicks = 0;
            }
        } else {
            distanceDriftTicks = 0;
        }

        // Track oscillation: if Nova keeps returning to same spot
        if (doFollowOscillationDetection(client, companion, pp, dist, globalTick)) return;

        // Simple follow mode (after repeated oscillations)
        if (doFollowSimpleMode(client, companion, pp, dist, globalTick)) return;

        // A Nova that can fly always uses fly-follow
        if (companion.canFly()) {
            // A Nova that can fly skips the elytra, far-distance, idle and ground steps entirely,
            // so postTeleportCooldown is not counted down for her.
            doFlyFollow(client, companion, pp, dist);
            return;
        }

        // Player gliding or flying: fly after them
        if (doFollowElytraFlight(client, companion, pp, dist)) return;

        // Very far away: fly directly to player
        if (doFollowFarDistance(client, companion, pp, dist)) return;

        // Always idle or follow (RULE #1: only one movement per tick)
        if (doFollowIdleWander(client, companion, pp, dist, globalTick)) return;

        // Ground pathfinding (navigate, water reroute, dry path, stuck recovery)
        if (doFollowGroundPathfinding(client, companion, pp, dist, globalTick)) return;

        // Catch-all for close range
        doFollowCloseIdle(client, companion, pp, dist);
        } catch (Exception ex) {
            // Crash recovery: log and continue next tick
            NovaLogger.debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in doFollow() \u2014 " + ex.getMessage());
        }
    }

    /** Check position history ring buffer for oscillation/looping */
    private boolean doFollowOscillationDetection(class_310 client, CompanionEntity companion,
                                                  net.minecraft.class_243 pp, double dist, long globalTick) {
        // HARD FREEZE: stuck near player for 60s, player must MOVE to unfreeze
        if (oscillationFrozenUntilTick > 0L) {
            // The freeze ends when its tick is reached or when the player is more than 15 blocks
            // from the frozen area. That area is the cluster center Nova was stuck in, not the
            // player's spot. Both exits reset the session count, so the next escalation scatters
            // again. Both also return false, so nothing else in this method runs this tick.
            if (globalTick >= oscillationFrozenUntilTick) {
                oscillationFrozenUntilTick = 0L;
                oscillationFrozenArea = null;
                oscillationSessionCount = 0;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: 60s freeze expired, resuming follow");
                return false;
            } else if (oscillationFrozenArea != null && pp.method_1022(oscillationFrozenArea) > 15.0) {
                // Player moved to a different area — resume following
                oscillationFrozenUntilTick = 0L;
                oscillationFrozenArea = null;
                oscillationSessionCount = 0;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Player moved >15 blocks from stuck area \u2014 unfreezing early");
                return false;
            } else {
                companion.setStatusText("I'm stuck!");
                return true;
            }
        }

        // The cooldown counts down only on ticks that get past the freeze check. The flag clears
        // on the tick the cooldown reaches 0.
        if (oscillationCooldown > 0L) {
            oscillationCooldown--;
            if (oscillationCooldown <= 0L) {
                oscillationDetected = false;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Cooldown expired, resuming normal follow");
            }
        }

        // Reset per-minute reroute budget
        if (globalTick - oscillationMinuteStartTick >= 600L) {
            // The budget window is 600 ticks from the last reset; an escalation also restarts it.
            oscillationMinuteStartTick = globalTick;
            oscillationReroutesThisMinute = 0;
        }

        // Track if player has been standing still (for "player wants to stay here" detection)
        if (lastPlayerPos != null && pp.method_1022(lastPlayerPos) < 1.5) {
            // The player's position is compared with the previous tick's, so any single tick with
            // a move of 1.5 blocks or more restarts the 100-tick count.
            playerStillTicks++;
        } else {
            playerStillTicks = 0L;
        }
        lastPlayerPos = pp;
        // Player counts as still after 100 consecutive ticks of moving less than 1.5 blocks per tick
        boolean playerIsStill = playerStillTicks >= 100L;

        // Sample Nova's position every 2.4 seconds (48 ticks = ~5 samples in 12 seconds)
        if (globalTick - lastPosRecordTick >= 48L) {
            // At 48 ticks per sample, a cleared buffer needs five samples, at least 240 ticks,
            // before the cluster check can run again.
            lastPosRecordTick = globalTick;
            recentPositions[posHistoryIndex] = companion.getPos();
            posHistoryIndex = (posHistoryIndex + 1) % POS_HISTORY_SIZE;

            // Check if buffer is full and Nova keeps looping a tight small area
            // Use center-based detection: if ALL 5 samples cluster within 8 blocks
            // of the FIRST sample, it's truly stuck in one small area
            boolean allPopulated = true;
            for (net.minecraft.class_243 rp : recentPositions) {
                if (rp == null) { allPopulated = false; break; }
            }

            // Detection needs a full buffer, no reroute already in progress, Nova more than 4
            // blocks out and a player who has stayed put for 100 ticks.
            if (allPopulated && !oscillationDetected && dist > 4.0 && playerIsStill) {
                // Center-based cluster: ALL samples must be within 8 blocks of the first
                // This ensures Nova is truly confined to one small room/area
                net.minecraft.class_243 center = recentPositions[0];
                boolean clustered = true;
                for (int pi = 1; pi < POS_HISTORY_SIZE; pi++) {
                    if (recentPositions[pi].method_1022(center) > 8.0) { clustered = false; break; }
                }
                // Escalation is checked first. When it teleports, it clears the buffer and resets
                // the index itself, so the reroute and the clearing below are skipped.
                if (clustered) {
                    // Cross-session area tracking: same area within 10 blocks resets after 60s of no triggers
                    if (lastOscillationArea != null && center.method_1022(lastOscillationArea) < 10.0
                            && (globalTick - lastOscillationAreaTick) < (20L * 60L)) {
                        // A repeat counts only within 10 blocks of the stored area and within 1200
                        // ticks of the last trigger. Otherwise the stored area is replaced and
                        // both its hit count and its teleport count start over.
                        oscillationAreaCount++;
                    } else {
                        // Different area or 60+ seconds since last trigger near this area — reset counter
                        lastOscillationArea = center;
                        oscillationAreaCount = 1;
                        oscillationAreaTeleportCount = 0;
                    }
                    // This is refreshed on every trigger, so triggers spaced less than 1200 ticks
                    // apart keep the same area chain going.
                    lastOscillationAreaTick = globalTick;

                    // Check if we should escalate to TP
                    if (oscillation_HandleCluster(companion, pp, center, globalTick)) return true;

                    // First couple times: attempt normal oscillation reroute via alternate point
                    oscillation_TryReroute(client, companion, pp, dist, center);

                    // Clear ALL history so cluster can't re-trigger immediately
                    for (int pi = 0; pi < POS_HISTORY_SIZE; pi++) recentPositions[pi] = null;
                }
            }
        }

        // If oscillating and cooldown active: idle near player (don't keep walking back)
        if (oscillationDetected && dist < 40.0) {
            if (wanderTarget != null && wanderTarget.method_1022(pp) < 15.0) {
                double wanderDist = companion.getPos().method_1022(wanderTarget);
                if (wanderDist > 1.5) {
                    parent.moveTo(companion, wanderTarget, 0.12f, client.field_1687);
                } else {
                    wanderTarget = null; // reached — idle
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Reached alternate point, idling until cooldown expires");
                }
            }
            // True is returned on every tick while the flag is set and the player is within 40
            // blocks, which holds back every other follow step until the cooldown clears the flag.
            // Nova moves only if an alternate point within 15 blocks of the player is set. Beyond
            // 40 blocks the rest of doFollow runs.
            return true;
        }

        return false;
    }

    /** Handle oscillation cluster — decide teleport/freeze/cooldown */
    private boolean oscillation_HandleCluster(CompanionEntity companion, net.minecraft.class_243 pp,
                                               net.minecraft.class_243 center, long globalTick) {
        // Server lag awareness: if the server is lagging, double the anti-oscillation thresholds
        // to prevent false detections caused by server processing delays (not actual stuckness)
        boolean serverLag = tasks.getAmbientSystem().isServerLagging();
        // Escalation happens once either count reaches 3, or 6 while the server lags. For example,
        // the third cluster in the same area within the 1200-tick window teleports instead of
        // rerouting.
        int areaThreshold = serverLag ? 6 : 3;
        int rerouteThreshold = serverLag ? 6 : 3;

        // ESCALATE: if stuck in same area too often OR too many reroutes this minute → teleport to player
        if (oscillationAreaCount >= areaThreshold || oscillationReroutesThisMinute >= rerouteThreshold) {
            String reason = oscillationReroutesThisMinute >= rerouteThreshold
                ? rerouteThreshold + "+ reroutes this minute" : areaThreshold + "+ times in same area";
            if (serverLag && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Server lag active \u2014 thresholds doubled (area=" + areaThreshold + ", reroute=" + rerouteThreshold + ")");

            // Both counters rise before the scatter test below. So the first escalation in an area
            // has area TPs at 1 and scatters. A second escalation in the same area reaches 2,
            // lands on the player and freezes. The third escalation since the last unfreeze does
            // the same, whatever the area.
            oscillationSessionCount++;
            oscillationAreaTeleportCount++;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: " + reason + " near "
                + (int)center.field_1352 + "," + (int)center.field_1351 + "," + (int)center.field_1350
                + " \u2014 TELEPORTING to player (session total: " + oscillationSessionCount + ", area TPs: " + oscillationAreaTeleportCount + ")");

            // Early teleports scatter 3 blocks around the player; from the 3rd session teleport
            // or 2nd teleport in this area, land directly ON the player and freeze
            if (oscillationSessionCount < 3 && oscillationAreaTeleportCount < 2) {
                double angle = java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 2.0 * Math.PI;
                companion.method_5859(pp.field_1352 + Math.cos(angle) * 3.0, pp.field_1351, pp.field_1350 + Math.sin(angle) * 3.0);
            } else {
                // Standing ON the player — zero scatter, no offset
                companion.method_5859(pp.field_1352, pp.field_1351, pp.field_1350);
                // HARD FREEZE for 60s (1200 ticks); player must move 15+ blocks to unfreeze early
                oscillationFrozenUntilTick = globalTick + 1200L;
                oscillationFrozenArea = center;
                companion.setStatusText("I'm stuck!");
                HudMessageManager.addHudMessage("I got a bit stuck \u2014 give me a moment!", HudMessageManager.MessageType.SPOKEN);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: " + (oscillationAreaTeleportCount >= 2 ? "2+ area teleports in 60s" : oscillationSessionCount + " session teleports") + " \u2014 ON player + 60s HARD FREEZE (move >15 blocks to unfreeze)");
            }

            companion.stopNavigating();
            oscillationDetected = false;
            // Only the scatter path sets a cooldown; the freeze path relies on
            // oscillationFrozenUntilTick instead.
            if (oscillationSessionCount < 3 && oscillationAreaTeleportCount < 2) {
                oscillationCooldown = TaskExecutor.gcfg().oscillationCooldownTicks;
            }
            oscillationReroutesThisMinute = 0;
            oscillationMinuteStartTick = globalTick;
            for (int pi = 0; pi < POS_HISTORY_SIZE; pi++) recentPositions[pi] = null;
            posHistoryIndex = 0;
            // Setting the record tick to now delays the first new sample by 48 ticks, so refilling
            // all five slots takes at least 240 ticks.
            lastPosRecordTick = globalTick;

            // After 5 session teleports, switch to simple follow mode (no pathfinding)
            if (oscillationSessionCount >= 5 && !oscillationSimpleFollow) {
                oscillationSimpleFollow = true;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: " + oscillationSessionCount + " teleports this session \u2014 switching to SIMPLE FOLLOW mode (no pathfinding)");
            }
            return true;
        }
        return false;
    }

    /** Attempt normal oscillation reroute via alternate point */
    private void oscillation_TryReroute(class_310 client, CompanionEntity companion,
                                         net.minecraft.class_243 pp, double dist, net.minecraft.class_243 center) {
        // Each reroute spends one unit of the window's budget. Reaching the threshold turns the
        // next cluster into a teleport.
        oscillationDetected = true;
        oscillationReroutesThisMinute++;
        oscillationCooldown = TaskExecutor.gcfg().oscillationCooldownShort;
        companion.stopNavigating();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Detected! (#" + oscillationAreaCount + " in area, reroute " + oscillationReroutesThisMinute + "/3 this minute) Nova stuck in 8-block area near "
                + (int)center.field_1352 + "," + (int)center.field_1351 + "," + (int)center.field_1350);

        // If actually close to player (<20 blocks), just teleport nearby and stop looking for vantage
        if (dist < 20.0) {
            // Near the player, a random point 3 blocks from them is used instead of an alternate
            // point. The flag is cleared straight away, so the rest of follow runs again on the
            // next tick.
            double angle = java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 2.0 * Math.PI;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Close to player (" + (int)dist + " blocks) \u2014 teleporting nearby");
            companion.method_5859(
                pp.field_1352 + Math.cos(angle) * 3.0,
                pp.field_1351,
                pp.field_1350 + Math.sin(angle) * 3.0
            );
            oscillationDetected = false;  // clear oscillation immediately so Nova moves
            oscillationCooldown = 100L;   // short cooldown (5 sec)
        } else {
            // Far from player — try to find alternate vantage point
            net.minecraft.class_243 toPlayer = pp.method_1020(companion.getPos()).method_1029();
            net.minecraft.class_243 perp = new net.minecraft.class_243(-toPlayer.field_1350, 0, toPlayer.field_1352);
            net.minecraft.class_243 altTarget = pp.method_1019(perp.method_1021(5.0));
            // The column is tested at Nova's own height and needs two air blocks. The mirrored
            // side is tried once before falling back to a teleport.
            net.minecraft.class_2338 altPos = net.minecraft.class_2338.method_49637(altTarget.field_1352, companion.method_23318(), altTarget.field_1350);
            boolean altOk = client.field_1687.method_8320(altPos).method_26215()
                && client.field_1687.method_8320(altPos.method_10084()).method_26215();
            if (!altOk) {
                altTarget = pp.method_1019(perp.method_1021(-5.0));
                altPos = net.minecraft.class_2338.method_49637(altTarget.field_1352, companion.method_23318(), altTarget.field_1350);
                altOk = client.field_1687.method_8320(altPos).method_26215()
                    && client.field_1687.method_8320(altPos.method_10084()).method_26215();
            }
            if (altOk) {
                // This point is walked to only while it stays within 15 blocks of the player.
                wanderTarget = altTarget;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: Rerouting via alternate point " + altPos.method_23854());
            } else {
                // No alternate path - teleport near player
                double angle = java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 2.0 * Math.PI;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("OSCILLATION: No alternate path, teleporting near player");
                companion.method_5859(
                    pp.field_1352 + Math.cos(angle) * 3.0,
                    pp.field_1351,
                    pp.field_1350 + Math.sin(angle) * 3.0
                );
                oscillationDetected = false;  // clear oscillation immediately so Nova moves
                oscillationCooldown = 100L;   // short cooldown (5 sec)
            }
        }
    }

    /** Simple follow mode: move toward the player with no idle pauses or animations — just follow */
    private boolean doFollowSimpleMode(class_310 client, CompanionEntity companion,
                                        net.minecraft.class_243 pp, double dist, long globalTick) {
        // Outside the 4 to 40 block band this mode steps aside and the normal chain runs, even
        // while the mode is switched on.
        if (!oscillationSimpleFollow || dist <= 4.0 || dist >= 40.0) return false;

        // Move toward player every 2 seconds (40 ticks) instead of constantly
        if (globalTick % 40L == 0L) {
            // A move is issued only on ticks divisible by 40, but true is returned every tick, so
            // nothing else moves Nova in between.
            parent.moveTo(companion, pp, 0.12f, client.field_1687);
        }

        return true; // Skip all other follow behavior - no idle wander, no animations
    }

    /** Elytra flight decision — player gliding or airborne triggers fly mode */
    private boolean doFollowElytraFlight(class_310 client, CompanionEntity companion,
                                          net.minecraft.class_243 pp, double dist) {
        // This is the only place the cooldown counts down, by one per tick this method runs. While
        // it is above 0, an airborne player does not start fly-follow from here.
        if (postTeleportCooldown > 0) postTeleportCooldown--;
        if (client.field_1724 == null) return false;

        // Player flying (abilities) or gliding with elytra = flying mode
        boolean playerAirborne = client.field_1724.method_6128()
            || client.field_1724.method_31549().field_7479;
        if (playerAirborne && postTeleportCooldown <= 0) {
            // Extra safety: player must actually be in the air (at least 3 air blocks below feet)
            net.minecraft.class_2338 playerFeet = client.field_1724.method_24515();
            // This counts consecutive air blocks under the player's feet, up to 5, stopping at the
            // first non-air block. Three are needed, so flying one or two blocks above the ground
            // does not count as airborne.
            int airBelow = 0;
            for (int i = 1; i <= 5; i++) {
                if (client.field_1687.method_8320(playerFeet.method_10087(i)).method_26215()) airBelow++;
                else break;
            }
            if (airBelow >= 3) {
                playerWasAirborne = true;
                playerLandedTicks = 0;
                companion.setElytraFollowing(true);
                doFlyFollow(client, companion, pp, dist);
                if (!flyFollowLogged) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: Player airborne (gliding=" + client.field_1724.method_6128() + " creative=" + client.field_1724.method_31549().field_7479 + " airBelow=" + airBelow + ")");
                    flyFollowLogged = true;
                }
                return true;
            }
        }
        if (playerWasAirborne) {
            // Player was airborne, now on ground — wait 10 ticks before ground follow
            playerLandedTicks++;
            // For ticks 1 to 10 after landing Nova keeps fly-following; she is placed on the
            // ground on tick 11.
            if (playerLandedTicks <= 10) {
                // Still waiting — keep flying to player
                companion.setElytraFollowing(true);
                doFlyFollow(client, companion, pp, dist);
                if (playerLandedTicks == 1) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: Player landed \u2014 waiting 10 ticks before ground follow");
                }
                return true;
            }
            // Player confirmed on ground after 10 ticks — pick landing spot
            playerWasAirborne = false;
            playerLandedTicks = 0;
            flyFollowLogged = false;
            stuckTpSkipLogged = false;  // reset for next flight session
            companion.setElytraFollowing(false);
            companion.method_5875(false);
            companion.setFlying(false);

            // Land 1.5 blocks BEHIND player (not on top), based on player facing direction
            float playerYaw = client.field_1724.method_36454();
            // At yaw 0 the player faces +Z, so (sin, -cos) times 1.5 is 1.5 blocks behind them.
            // Yaw 0 gives (0, -1.5) and yaw 90 gives (1.5, 0).
            double behindX = Math.sin(Math.toRadians(playerYaw)) * 1.5;
            double behindZ = -Math.cos(Math.toRadians(playerYaw)) * 1.5;
            double landX = pp.field_1352 + behindX;
            double landZ = pp.field_1350 + behindZ;

            // Scan for solid ground near the landing spot
            double landY = pp.field_1351;  // default to player level
            boolean foundGround = false;
            net.minecraft.class_2338 landPos = net.minecraft.class_2338.method_49637(landX, landY, landZ);
            // Scan from 2 above down to 5 below for solid ground
            for (int dy = 2; dy >= -5; dy--) {
                // Scanning top down, from 2 above to 5 below, picks the highest non-air block with
                // two air blocks over it. landY is the top of that block.
                net.minecraft.class_2338 check = landPos.method_10069(0, dy, 0);
                if (!client.field_1687.method_8320(check).method_26215() &&  // solid at this Y
                    client.field_1687.method_8320(check.method_10084()).method_26215() && // air above
                    client.field_1687.method_8320(check.method_10086(2)).method_26215()) { // clear headroom
                    landY = check.method_10264() + 1;  // stand ON TOP of solid block
                    foundGround = true;
                    break;
                }
            }
            // The distance is measured from the player. With the 1.5-block horizontal offset, the
            // first spot is rejected once it lies more than about 2.6 blocks above or below them
            // (1.5² + 2.6² ≈ 9).
            double landDist = Math.sqrt((landX - pp.field_1352)*(landX - pp.field_1352) + (landY - pp.field_1351)*(landY - pp.field_1351) + (landZ - pp.field_1350)*(landZ - pp.field_1350));
            if (!foundGround || landDist > 3.0) {
                // Fallback: land 1 block behind the player
                landX = pp.field_1352 + Math.sin(Math.toRadians(playerYaw)) * 1.0;
                // The fallback scans a shorter range, 2 above to 3 below, and keeps the player's Y
                // if nothing qualifies.
                landZ = pp.field_1350 - Math.cos(Math.toRadians(playerYaw)) * 1.0;
                landY = pp.field_1351;
                // Scan for ground again at the fallback position
                net.minecraft.class_2338 fbPos = net.minecraft.class_2338.method_49637(landX, landY, landZ);
                for (int dy = 2; dy >= -3; dy--) {
                    net.minecraft.class_2338 check = fbPos.method_10069(0, dy, 0);
                    if (!client.field_1687.method_8320(check).method_26215() &&
                        client.field_1687.method_8320(check.method_10084()).method_26215() &&
                        client.field_1687.method_8320(check.method_10086(2)).method_26215()) {
                        landY = check.method_10264() + 1;
                        break;
                    }
                }
            }

            // Teleport to landing spot
            companion.method_5814(landX, landY, landZ);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: Player confirmed on ground \u2014 landed Nova " + String.format("%.1f", landDist) + " blocks away at " + String.format("%.1f, %.1f, %.1f", landX, landY, landZ));
            // Reset movement state on landing — clean slate
            parent.resetMovementState();
        }

        // Not flying — disable elytra mode
        companion.setElytraFollowing(false);
        return false;
    }

    /** Far-distance fly decision — fly-follow to distant players, teleport if very far. */
    private boolean doFollowFarDistance(class_310 client, CompanionEntity companion,
                                         net.minecraft.class_243 pp, double dist) {
        // Only fly when really far apart. Close/medium = ground follow.
        int flyThreshold = TaskExecutor.gcfg().followFlyFarThreshold;
        // For example, a threshold of 40 starts flight above 40 blocks. While isElytraFollowing is
        // set, flight ends at 25 blocks or less.
        int flyExitThreshold = flyThreshold - 15; // exit 15 blocks earlier (hysteresis)

        // Water check for flight decisions
        net.minecraft.class_2338 novaFeet = companion.method_24515();
        boolean novaInWater = client.field_1687 != null
            && (client.field_1687.method_8320(novaFeet).method_26204() == net.minecraft.class_2246.field_10382
            || client.field_1687.method_8320(novaFeet.method_10074()).method_26204() == net.minecraft.class_2246.field_10382);

        // After repeated BFS failures: take flight at 5 blocks to escape swamp terrain
        if (parent.getBfsExhaustCount() >= 3 && dist > 5.0) {
            // After three or more BFS failures the bands shrink to 5 blocks to start and 3 to
            // stop. The log fires only when the count is exactly 3.
            flyThreshold = 5;  // Any distance > 5 blocks = take off immediately
            flyExitThreshold = 3;  // Exit at 3 blocks (stay in flight until very close)
            if (parent.getBfsExhaustCount() == 3 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: BFS exhausted " + parent.getBfsExhaustCount() + " times \u2014 forcing fly-follow to escape swamp terrain");
        }
        // In water: lower threshold (fly at 8 blocks)
        if (novaInWater && dist > 8.0) { flyThreshold = 8; flyExitThreshold = 4; }

        // Only fly if STILL far (use hysteresis to prevent rapid on/off toggling)
        boolean shouldFly;
        // The water bands are applied after the BFS bands and replace them. For example, in water
        // at 10 blocks the bands are 8 and 4, whatever the failure count.
        if (companion.isElytraFollowing()) {
            shouldFly = dist > flyExitThreshold; // only stop flying if close
        } else {
            shouldFly = dist > flyThreshold;
        }

        if (shouldFly) {
            companion.setElytraFollowing(true);
            doFlyFollow(client, companion, pp, dist);
            // DIRECT TP TO PLAYER: if very far away, skip the spiral search
            CompanionConfig cfgTp = PriviZaClient.config;
            // The teleport range is the configured novaTeleportRange plus 12, or 60 when no config
            // is loaded. doFlyFollow has already moved Nova once this tick before the teleport.
            double tpThreshold = (cfgTp != null ? cfgTp.novaTeleportRange : 48.0) + 12.0;
            if (dist > tpThreshold && client.field_1724 != null) {
                parent.safeTeleportToPlayer(client, companion);
                companion.setElytraFollowing(false); // landed next to player
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: Direct teleport to player (dist=" + (int)dist + " > " + (int)tpThreshold + ") \u2014 bypassing spiral search");
            } else if (!flyFollowLogged) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: Flying to distant player (dist=" + (int)dist + ")");
                flyFollowLogged = true;
            }
            followStuckTicks = 0;
            wanderTarget = null;
            return true;
        }

        // Disable elytra if not flying
        companion.setElytraFollowing(false);

        // Decay bfsExhaustCount by 1 each tick without flight so Nova tries ground pathfinding again.
        if (parent.getBfsExhaustCount() > 0) {
            // The count decays by one per non-flying tick that reaches here, so a count of 3 is
            // gone after three such ticks.
            parent.setBfsExhaustCount(Math.max(0, parent.getBfsExhaustCount() - 1));
        }
        return false;
    }

    /** Idle wander pause — stand still, humanized micro-wander. */
    private boolean doFollowIdleWander(class_310 client, CompanionEntity companion,
                                        net.minecraft.class_243 pp, double dist, long globalTick) {
        // Always idle or follow (RULE #1: only one thing at a time)
        // Use a larger threshold when already wandering so she doesn't flicker
        // between follow mode and wander mode every tick near the boundary.
        double idleThreshold = wanderTarget != null
            ? TaskExecutor.gcfg().followIdleDistance + 2.0   // reluctant to stop wandering until farther away
            : TaskExecutor.gcfg().followIdleDistance;

        // While a wander target exists, Nova needs 2 extra blocks to leave the idle band. For
        // example, an idle distance of 4 keeps her in wander mode up to 6 blocks.
        if (dist <= idleThreshold) {
            // SPACE LIMITER: within 1.5 blocks of the player, hold position
            // but back off if the player is walking toward Nova
            if (dist < 1.5) {
                // Check if player is moving toward Nova (approaching)
                net.minecraft.class_1657 player = client.field_1724;
                boolean playerApproaching = false;
                if (player != null) {
                    net.minecraft.class_243 playerVel = player.method_18798();
                    net.minecraft.class_243 toNova = companion.getPos().method_1020(pp).method_1029(); // direction player to Nova
                    // Only the horizontal part of the player's velocity along the player-to-Nova
                    // direction counts. More than 0.01 blocks per tick is treated as approaching.
                    double approachSpeed = playerVel.field_1352 * toNova.field_1352 + playerVel.field_1350 * toNova.field_1350;
                    playerApproaching = approachSpeed > 0.01; // small threshold filters jitter
                }
                
                if (playerApproaching) {
                    // Step 1 block away from the player, capped to stay within idle distance
                    net.minecraft.class_243 away = companion.getPos().method_1020(pp).method_1029();
                    net.minecraft.class_243 backOff = companion.getPos().method_1019(away);
                    // One step away from a spot within 1.5 blocks leaves Nova within about 2.5
                    // blocks of the player. So the cap, which pulls the point back to idle
                    // distance minus 0.5, matters only for smaller idle distances.
                    if (backOff.method_1022(pp) > TaskExecutor.gcfg().followIdleDistance) {
                        backOff = pp.method_1019(backOff.method_1020(pp).method_1029().method_1021(TaskExecutor.gcfg().followIdleDistance-0.5));
                    }
                    parent.moveTo(companion, backOff, 0.1f, client.field_1687);
                }
                // True is returned even when no step is taken; this is how Nova holds position
                // beside the player.
                return true;
            }

            // Micro-wander: pick a point 3-6 blocks around the player every 100 ticks
            if (globalTick % 100L == 0L && wanderTarget == null) {
                // A new point is picked only on ticks divisible by 100 with no current target. It
                // lies 3 to 6 blocks out, at the player's height.
                double angle = java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 2.0 * Math.PI;
                double radius = 3.0 + java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 3.0;
                wanderTarget = new net.minecraft.class_243(
                    pp.field_1352 + Math.cos(angle) * radius,
                    pp.field_1351,
                    pp.field_1350 + Math.sin(angle) * radius);
            }
            if (wanderTarget != null) {
                double wanderDist = companion.getPos().method_1022(wanderTarget);
                // Clear if reached target, OR if ended up >10 blocks away, OR if wanderTarget is >8 blocks from player
                // (player may have moved far since wanderTarget was set, cancel so we follow instead)
                if (wanderDist < 1.5 || wanderDist > 10.0 || wanderTarget.method_1022(pp) > 8.0) {
                    wanderTarget = null;
                } else {
                    parent.moveTo(companion, wanderTarget, 0.08f, client.field_1687);
                }
            }
            // Inside the idle band this always ends the tick, whether or not Nova moves.
            return true;
        }
        return false;
    }

    /** Ground pathfinding — navigate, water reroute, dry path, stuck recovery. */
    private boolean doFollowGroundPathfinding(class_310 client, CompanionEntity companion,
                                               net.minecraft.class_243 pp, double dist, long globalTick) {
        // Follow player (beyond idle range, keep catching up even during wander)
        if (dist > TaskExecutor.gcfg().followIdleDistance) {
            // This is captured before this tick's movement call; the stuck check at the end
            // compares against it.
            net.minecraft.class_243 oldPos = companion.getPos();
            // This speed is used only for navigateTo. For example, 20 blocks gives 0.8 and over 30
            // gives 1.2. The direct moveTo calls use the smaller manual table instead, where 20
            // blocks gives 0.25.
            double speed = dist > 30 ? 1.2 : dist > 25 ? 1.0 : dist > 15 ? 0.8 : 0.6;

            // Water-crossing detection: sample terrain along Nova->player line
            boolean waterBetween = false;
            // If Nova is in water, treat as water-crossing
            net.minecraft.class_2338 novaFeet = companion.method_24515();
            boolean novaInWater = client.field_1687.method_8320(novaFeet).method_26204() == net.minecraft.class_2246.field_10382
                || client.field_1687.method_8320(novaFeet.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;
            if (!novaInWater) { // Only sample intermediate line when not in water
                net.minecraft.class_243 nPos = companion.getPos();
                // Water is looked for only around Nova's current height, one block above to two
                // below, at points from 20% to 80% of the way to the player.
                for (double t = 0.2; t <= 0.8; t += 0.3) {
                    double sx = nPos.field_1352 + (pp.field_1352 - nPos.field_1352) * t;
                    double sz = nPos.field_1350 + (pp.field_1350 - nPos.field_1350) * t;
                    net.minecraft.class_2338 sample = net.minecraft.class_2338.method_49637(sx, nPos.field_1351, sz);
                    for (int dy = 1; dy >= -2; dy--) {
                        if (client.field_1687.method_8320(sample.method_10069(0, dy, 0)).method_26204() == net.minecraft.class_2246.field_10382) {
                            waterBetween = true; break;
                        }
                    }
                    if (waterBetween) break;
                }
            }
            if (novaInWater) { waterBetween = true; } // already in water = crossing water

            if (waterBetween) {
                // Override: if BFS failed 2+ times AND player is far, skip BFS (going to exhaust anyway)
                if (parent.getBfsExhaustCount() >= 2 && dist > 5.0) {
                    // Raising the count to at least 3 and returning false hands this tick to
                    // doFollowCloseIdle. On the next tick doFollowFarDistance sees a count of 3 or
                    // more with dist above 5 and switches to fly-follow before ground pathfinding
                    // runs again.
                    parent.setBfsExhaustCount(Math.max(parent.getBfsExhaustCount(), 3)); // force past BFS
                    if (globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: Water + BFS exhausted " + parent.getBfsExhaustCount() + "x \u2014 skipping ground pathfinding, forcing fly-follow");
                    // The raised count makes doFollowFarDistance() fly on the next tick
                    return false;
                } else if (novaInWater && dist < 8.0) {
                    // NOVA IN WATER & CLOSE: swim directly toward player
                    if (companion.method_6150()) companion.stopNavigating();
                    parent.moveTo(companion, pp, 0.20f, client.field_1687);
                    if (globalTick % 100 == 0 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW_SWIM: Close swim toward player (dist=" + (int)dist + ")");
                } else {

                // BFS ground path around water
                boolean dryPathFound = false;
                // Only try BFS if Nova is NOT in water — if in water, BFS
                // cannot find ground and the dry-waypoint math becomes
                // meaningless, causing Nova to walk to wrong positions.
                if (!novaInWater && globalTick % 40 == 0) {
                    net.minecraft.class_2338 startPos = companion.method_24515();
                    net.minecraft.class_2338 targetPos = net.minecraft.class_2338.method_49637(pp.field_1352, pp.field_1351, pp.field_1350);
                    net.minecraft.class_2338 dryWaypoint = tasks.getMovementSystem().findDryPathAround(startPos, targetPos, client.field_1687);
                    if (dryWaypoint != null) {
                        double gy = NovaWorldUtils.findGroundY(client.field_1687, dryWaypoint);
                        // A ground height of 0 or less is treated as no usable ground, and the
                        // waypoint is dropped.
                        if (gy > 0) {
                            // Stop all navigation first — prevents bouncing
                            if (companion.method_6150()) companion.stopNavigating();
                            net.minecraft.class_243 dryTarget = new net.minecraft.class_243(
                                dryWaypoint.method_10263() + 0.5, gy, dryWaypoint.method_10260() + 0.5);
                            float manualSpeed = dist > 30 ? 0.45f : dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                            parent.moveTo(companion, dryTarget, manualSpeed, client.field_1687);
                            dryPathFound = true;
                            if (globalTick % 200 == 0 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: Water between \u2014 BFS dry path via " + dryWaypoint.method_23854());
                        }
                    }
                }
                // dryPathFound can only become true on BFS ticks, meaning Nova is out of water and
                // the tick is a multiple of 40. On every other tick this fallback decides between
                // teleporting and walking straight at the player.
                if (!dryPathFound) {
                    // No dry path and player far (>8 blocks) — teleport instead of walking through water
                    if (dist > 8.0 && globalTick - lastFollowTeleportTick > 200L) {
                        // This timestamp is shared with the stuck-recovery teleport below, so each
                        // teleport holds off the other. Here it waits 200 ticks; there it waits
                        // the configured followTeleportCooldown.
                        companion.stopNavigating();
                        lastFollowTeleportTick = globalTick;
                        ctx.safeTeleportToPlayer(client, companion);
                        followStuckTicks = 0;
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: No dry path and " + (int)dist + " blocks away \u2014 teleporting instead of walking through swamp");
                    } else {
                    // No dry path found, player close or teleport on cooldown — move directly
                    float manualSpeed = dist > 30 ? 0.45f : dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                    if (companion.method_6150()) companion.stopNavigating();
                    parent.moveTo(companion, pp, manualSpeed, client.field_1687);
                    }
                }
            }
            } else if (dist > 5.0) {
                // Beyond 5 blocks: direct movement with distance-scaled speed
                float manualSpeed = dist > 30 ? 0.45f : dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                if (companion.method_6150()) companion.stopNavigating();
                parent.moveTo(companion, pp, manualSpeed, client.field_1687);
            } else {
                // Use Nova Y if player is far above/below (prevents vertical line climbing)
                double safeNavY = pp.field_1351; // Y of player
                // When the height difference is more than 15 blocks, the path is aimed at Nova's
                // own height rather than the player's.
                if (Math.abs(pp.field_1351 - companion.method_23318()) > 15) {
                    safeNavY = companion.method_23318();
                }

                boolean navOk = companion.navigateTo(pp.field_1352, safeNavY, pp.field_1350, speed);
                // RULE #1: Always fallback to moveTo() if navigation fails
                if (!navOk) {
                    float manualSpeed = dist > 30 ? 0.45f : dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                    parent.moveTo(companion, pp, manualSpeed, client.field_1687);
                }
            }

            // Stuck recovery — only teleport if BOTH stuck AND far behind
            if (companion.getPos().method_1022(oldPos) < 0.02) {
                // Less than 0.02 blocks of movement this tick counts as stuck. Any stuck tick also
                // zeroes the follow-success timer, so the 600-tick cap reset needs uninterrupted
                // movement.
                followStuckTicks++;
                parent.setSafeTpCapLastFollowSuccess(0L);  // not moving - reset follow success timer
                // Grace period: if Nova is crossing water, use the longer water timeout
                int effectiveStuckTimeout = waterBetween ? TaskExecutor.gcfg().followStuckTimeoutWater : TaskExecutor.gcfg().followStuckTimeout;
                // 2x stuck timeout when the server is lagging
                if (tasks.getAmbientSystem().isServerLagging()) {
                    effectiveStuckTimeout = effectiveStuckTimeout * 2;
                }
                // For example, a timeout of 100 becomes 200 while the server lags. The teleport
                // also waits out followTeleportCooldown since the last follow teleport.
                if (followStuckTicks > effectiveStuckTimeout && globalTick - lastFollowTeleportTick > TaskExecutor.gcfg().followTeleportCooldown) {
                    // Only teleport when the player is far away (>10 blocks)
                    if (dist > 10.0) {
                        companion.stopNavigating();
                        lastFollowTeleportTick = globalTick;
                        ctx.safeTeleportToPlayer(client, companion);
                        followStuckTicks = 0;
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOLLOW: Safe-teleported \u2014 stuck for " + (effectiveStuckTimeout / 20) + " seconds" + (waterBetween ? " (water crossing)" : ""));
                    } else {
                        // Player close: don't teleport, just stop navigation and reset the counter
                        companion.stopNavigating();
                        // When the player is close, the counter restarts, so a full timeout must
                        // pass again before this branch is reached.
                        followStuckTicks = 0;
                    }
                }
            } else {
                followStuckTicks = 0;
                // The timer starts on the first moving tick after a stuck one and is cleared by
                // the next stuck tick.
                if (parent.getSafeTpCapLastFollowSuccess() == 0L) parent.setSafeTpCapLastFollowSuccess(globalTick);
                // Reset cap after 30 sec of actually following (Nova moved enough to not trigger stuck)
                if (globalTick - parent.getSafeTpCapLastFollowSuccess() > 600L && parent.getSafeTpCapCount() > 0) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP_CAP: Reset \u2014 Nova followed successfully for 30+ seconds");
                    parent.setSafeTpCapCount(0);
                    parent.setSafeTpCapWindowStart(0L);
                    parent.setSafeTpCapLastDest(null);
                }
            }
            return true;
        }
        return false;
    }

    /** Close-range catch-all — micro-wander near the player or return to their side. */
    private void doFollowCloseIdle(class_310 client, CompanionEntity companion,
                                    net.minecraft.class_243 pp, double dist) {
        // This runs when ground pathfinding returns false, as on the water branch that hands over
        // to fly-follow.
        followStuckTicks = 0;
        // A fresh point needs the cooldown spent and Nova within 2 blocks. The point is placed 1
        // to 2 blocks from the player, not from Nova.
        if (wanderCooldown <= 0 && dist < 2.0) {
            // Pick a wander point in a 120° cone around Nova's body direction
            float bodyYaw = companion.method_73188();
            double forwardRad = Math.toRadians(bodyYaw - 90.0f);  // Minecraft yaw to directional
            double offsetRad = (java.util.concurrent.ThreadLocalRandom.current().nextDouble() - 0.5) * (Math.PI * 2.0 / 3.0); // ±60°
            double angle = forwardRad + offsetRad;
            double radius = 1.0 + java.util.concurrent.ThreadLocalRandom.current().nextDouble() * 1.0;
            wanderTarget = pp.method_1031(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            // nextInt(300) gives 0 to 299, so the cooldown is 300 to 599 ticks.
            wanderCooldown = 300 + java.util.concurrent.ThreadLocalRandom.current().nextInt(300); // 300 - 600 ticks (15-30 sec)
        }
        if (wanderCooldown > 0) wanderCooldown--;

        // Micro-wander: ONLY if wanderTarget is still valid
        if (wanderTarget != null && wanderTarget.method_1022(pp) < 8.0) { // only wander if close to player
            double wanderDist = companion.getPos().method_1022(wanderTarget);
            if (wanderDist > 1.2 && wanderDist < 10.0) { // validate wander target distance
                // When very close to the player, only move if the wander target is farther than the player
                if (dist > 1.5 || (wanderDist > dist)) {
                    // Within 1.5 blocks, Nova moves only if the point is farther from her than the
                    // player is.
                    parent.moveTo(companion, wanderTarget, 0.08f, client.field_1687);
                }
            } else {
                wanderTarget = null; // clear invalid wander target
            }
        } else {
            wanderTarget = null; // clear stale wander target if player moved far
            // If Nova drifted away from the player, return to 2 blocks from the player
            // instead of standing in place forever
            if (dist > 4.0) {
                // The angle points from the player toward Nova, so she walks back to a spot 2
                // blocks from the player on her own side.
                double retAngle = Math.atan2(companion.method_23321() - pp.field_1350, companion.method_23317() - pp.field_1352);
                parent.moveTo(companion, pp.method_1031(Math.cos(retAngle)*2.0, 0, Math.sin(retAngle)*2.0), 0.14f, client.field_1687);
            }
        }
    }

    /** Fly directly toward a point 1.5 blocks behind and 2 blocks above the player --
     *  straight line, distance- and player-speed-scaled with smoothing.
     *  Hovers in place if the next step would enter a solid block. */
    public void doFlyFollow(class_310 client, CompanionEntity companion, net.minecraft.class_243 playerPos, double dist) {
        ctx.getGlobalTick();
        if (client.field_1724 == null) return;

        companion.setElytraFollowing(true);
        companion.method_5875(true);

        // Direct position integration: bypass physics for guaranteed movement.
        float playerYaw = client.field_1724.method_36454();
        // The target is 1.5 blocks behind the player by yaw and 2 blocks up; yaw 0 puts it at (0,
        // +2, -1.5) from them.
        double behindX = Math.sin(Math.toRadians(playerYaw)) * 1.5;
        double behindZ = -Math.cos(Math.toRadians(playerYaw)) * 1.5;
        net.minecraft.class_243 target = playerPos.method_1031(behindX, 2.0, behindZ);
        double targetDist = companion.getPos().method_1022(target);

        // Track player velocity to keep up with firework boosts.
        net.minecraft.class_243 playerVel = client.field_1724.method_18798();
        double playerSpeed = playerVel.method_1033();
        // Above 1.8 blocks per tick the player is treated as firework-boosted.
        boolean fireworkBoosted = playerSpeed > 1.8;

        // Emergency teleport when far behind
        if (flyFollowEmergencyTeleport(companion, target, dist)) return;

        // GENTLY STEER toward target if very close
        if (targetDist < 1.5) {
            // Within 1.5 blocks Nova closes 8% of the remaining gap per tick; 1.0 block left moves
            // her 0.08. The emergency teleport has already been checked by this point.
            net.minecraft.class_243 diff = target.method_1020(companion.getPos());
            companion.method_5814(
                companion.method_23317() + diff.field_1352 * 0.08,
                companion.method_23318() + diff.field_1351 * 0.08,
                companion.method_23321() + diff.field_1350 * 0.08
            );
            companion.setFlying(false);
            flyFollowSmoothedSpeed *= 0.8; // decay smoothed speed while hovering close
            return;
        }

        // Ensure flying field is set for the tick-handler
        companion.setFlying(true);

        // Direction to player target (always straight -- no spiral)
        net.minecraft.class_243 dir = target.method_1020(companion.getPos()).method_1029();

        // DISTANCE-PROPORTIONAL SPEED: scale speed based on how far the target is from Nova.
        double baseSpeed;
        if (targetDist > 50.0) baseSpeed = 2.5;     // very far = pull hard (emergency catch-up)
        else if (targetDist > 30.0) baseSpeed = 1.8; // far 30-50 = catch up fast
        else if (targetDist > 15.0) baseSpeed = 1.2; // medium = good speed
        else if (targetDist > 5.0) baseSpeed = 0.6;  // close = gentle approach
        else baseSpeed = 0.25;                        // very close = almost stopped (1-5 blocks)

        // Keep up with a fast-moving player
        if (fireworkBoosted) {
            // A player at 2.0 blocks per tick sets the base speed to at least 2.4; a player at 1.0
            // sets it to at least 1.1.
            baseSpeed = Math.max(baseSpeed, playerSpeed * 1.2); // 20% faster during fireworks
        } else if (playerSpeed > 0.8) {
            baseSpeed = Math.max(baseSpeed, playerSpeed * 1.1); // 10% above player speed
        }

        // ASYMMETRIC EASE: speed up quickly, slow down softly.
        double lerpFactor = (baseSpeed > flyFollowSmoothedSpeed) ? 0.3 : 0.15;
        // A rising speed closes 30% of the gap per tick and a falling one 15%. Going from 0 toward
        // 1.2, the first tick gives 0.36; going from 1.2 toward 0.25, it gives about 1.06.
        flyFollowSmoothedSpeed += (baseSpeed - flyFollowSmoothedSpeed) * lerpFactor;

        // Never step past the target
        double step = Math.min(flyFollowSmoothedSpeed, targetDist);

        // Save old position for horizontal move delta
        double oldFlyX = companion.method_23317();
        double oldFlyZ = companion.method_23321();

        // POSITION INTEGRATION: step toward target.
        double Nx = companion.method_23317() + dir.field_1352 * step;
        double Ny = companion.method_23318() + dir.field_1351 * step;
        double Nz = companion.method_23321() + dir.field_1350 * step;

        // BLOCK COLLISION: check if flying into solid terrain (trees, walls)
        if (client.field_1687 != null) {
            net.minecraft.class_2338 newFeet = net.minecraft.class_2338.method_49637(Nx, Ny, Nz);
            net.minecraft.class_2680 feetBlock = client.field_1687.method_8320(newFeet);
            net.minecraft.class_2680 headBlock = client.field_1687.method_8320(newFeet.method_10084());
            // A blocked step leaves position, yaw and pitch unchanged for this tick. The smoothed
            // speed keeps its value, so Nova resumes at speed once clear.
            if (feetBlock.method_26225() || headBlock.method_26225()) {
                // Blocks directly ahead — don't move, hover in place
                return;
            }
        }

        companion.method_5814(Nx, Ny, Nz);
        // Report horizontal move distance for this tick
        companion.setExternalMoveDelta(Math.sqrt((Nx-oldFlyX)*(Nx-oldFlyX) + (Nz-oldFlyZ)*(Nz-oldFlyZ)));

        // Smooth yaw toward dir
        float targetYawFly = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
        // atan2(-x, z) turns dir into a yaw; dir (0,0,1) gives 0 and (1,0,0) gives -90. Wrapping
        // the difference into -180..180 makes Nova turn the short way, closing 25% of it per tick.
        float currentYaw = companion.method_36454();
        float yawDiff = targetYawFly - currentYaw;
        while (yawDiff > 180) yawDiff -= 360;
        while (yawDiff < -180) yawDiff += 360;
        // Update body and head yaw, not just entity yaw
        float newYaw = currentYaw + yawDiff * 0.25f;
        companion.prevBodyYaw = companion.field_6283;
        companion.field_6283 = newYaw;
        companion.method_36456(newYaw);
        companion.prevHeadYaw = companion.field_6241;
        companion.field_6241 = newYaw;

        // Smooth pitch toward dir
        float pitchTarget = (float) Math.toDegrees(Math.atan2(-dir.field_1351,
            Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350)));
        // Pitch is negative when dir climbs and eases 15% of the way per tick.
        companion.method_36457(companion.method_36455() + (pitchTarget - companion.method_36455()) * 0.15f);
    }

    /** Teleports Nova to the fly target when she stays far behind or gets extremely far,
     *  and pins her there for a short cooldown afterwards.
     *  Returns true if handled.
     */
    private boolean flyFollowEmergencyTeleport(CompanionEntity companion, net.minecraft.class_243 target, double dist) {
        // During the 20-tick cooldown after any of these teleports, Nova is pinned to the moving
        // target every tick and the rest of doFlyFollow is skipped.
        if (flyFollowTpCooldown > 0) {
            flyFollowTpCooldown--;
            companion.method_5814(target.field_1352, target.field_1351, target.field_1350);
            return true;
        }
        // More than 50 blocks away for the configured number of ticks = teleport
        if (dist > 50.0) {
            // Beyond 100 blocks both counters climb together, so whichever configured tick count
            // is reached first fires.
            flyFollowFarTicks++;
            if (flyFollowFarTicks >= TaskExecutor.gcfg().flyFollowFarTicks) {
                companion.method_5814(target.field_1352, target.field_1351, target.field_1350);
                flyFollowSmoothedSpeed = 0.0;
                flyFollowFarTicks = 0;
                flyFollowTpCooldown = 20;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: >50 blocks for 5+ seconds \u2014 emergency teleport (dist=" + (int)dist + ")");
                return true;
            }
        } else {
            flyFollowFarTicks = 0;
        }
        // More than 100 blocks away for the configured number of ticks = teleport
        if (dist > 100.0) {
            flyFollowMedFarTicks++;
            if (flyFollowMedFarTicks >= TaskExecutor.gcfg().flyFollowMedFarTicks) {
                companion.method_5814(target.field_1352, target.field_1351, target.field_1350);
                flyFollowSmoothedSpeed = 0.0;
                flyFollowMedFarTicks = 0;
                flyFollowFarTicks = 0;
                flyFollowTpCooldown = 20;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: >100 blocks for 3+ seconds \u2014 force teleport (dist=" + (int)dist + ")");
                return true;
            }
        } else {
            flyFollowMedFarTicks = 0;
        }
        // Immediate teleport beyond the configured emergency distance
        if (dist > TaskExecutor.gcfg().flyFollowEmergencyTicks) {
            companion.method_5814(target.field_1352, target.field_1351, target.field_1350);
            flyFollowSmoothedSpeed = 0.0;
            flyFollowFarTicks = 0;
            flyFollowTpCooldown = 20;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FLY_FOLLOW: Teleported (dist=" + (int)dist + " > 160)");
            return true;
        }
        return false;
    }

    /**
     * Reset oscillation tracking state when Nova's mode changes.
     */
    public void resetOnModeChange() {
        // Unlike clearOscillationHistory, this also drops the area chain. It keeps the freeze, the
        // session count, the area teleport count, the reroute budget and the cooldown.
        for (int pi = 0; pi < recentPositions.length; pi++) {
            recentPositions[pi] = null;
        }
        posHistoryIndex = 0;
        lastPosRecordTick = 0L;
        oscillationDetected = false;
        oscillationAreaCount = 0;
        lastOscillationArea = null;
    }
}
