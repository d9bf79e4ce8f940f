package com.priviza.tasks;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2626;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    // State
    private int cooldown = 0;
    private long globalTick = 0L;
    private class_2338 miningTarget = null;
    private class_1799 heldItem = class_1799.field_8037;

    // ═══ Multi-slot inventory ═══
    private final CompanionInventory inventory = new CompanionInventory();

    // ═══ Task completion flag ═══
    // Set when a task finishes naturally.
    private volatile boolean taskCompletedNaturally = false;

    // ═══ Underground Wood Hints ═══
    private String lastUndergroundHint = null;

    // Non-zero while fishing is in progress
    private int fishingState = 0;

    /**
     * Scan for underground wood indicators near companion.
     * Looks for oak planks/fences with rails (mineshaft), plus azalea and moss (lush cave).
     * Returns null if nothing was found or the hint equals the last one given.
     */
    private String scanForUndergroundWood(class_638 world, class_2338 center) {
        int plankCount = 0;
        int railCount = 0;
        int azaleaLogCount = 0;
        int mossCount = 0;
        class_2338 nearestPlanks = null;
        class_2338 nearestAzalea = null;
        double bestPlankDist = Double.MAX_VALUE;
        double bestAzaleaDist = Double.MAX_VALUE;
        int range = 24;

        // Checks every second block on each axis: 25 × 25 × 21 = 13,125 lookups per call.
        for (int x = -range; x <= range; x += 2) {
            for (int z = -range; z <= range; z += 2) {
                for (int y = -20; y <= 20; y += 2) {
                    class_2338 p = center.method_10069(x, y, z);
                    class_2248 block = world.method_8320(p).method_26204();
                    if (block == class_2246.field_10161 || block == class_2246.field_10075) {
                        plankCount++;
                        double dist = center.method_10262(p);
                        if (dist < bestPlankDist) {
                            bestPlankDist = dist;
                            nearestPlanks = p;
                        }
                    }
                    if (block == class_2246.field_10167 || block == class_2246.field_10425) railCount++;
                    String blockName = block.toString().toLowerCase();
                    // Matches any block whose name contains "azalea", and the count is used as a
                    // log count.
                    if (blockName.contains("azalea")) {
                        azaleaLogCount++;
                        double dist = center.method_10262(p);
                        if (dist < bestAzaleaDist) {
                            bestAzaleaDist = dist;
                            nearestAzalea = p;
                        }
                    }
                    if (block == class_2246.field_28681 || block == class_2246.field_28680) mossCount++;
                }
            }
        }

        String hint = null;
        // The first match wins. The mineshaft test (5+ planks and 2+ rails) comes before the
        // plain-planks test (8+), and both come before the cave tests. The counts are of sampled
        // blocks only, so real counts are higher.
        if (plankCount >= 5 && railCount >= 2 && nearestPlanks != null) {
            // Distances were kept squared, so the root gives blocks. For example, 144 becomes 12.
            int dist = (int) Math.sqrt(bestPlankDist);
            hint = "I can't find trees, but there's a §emineshaft§7 about §f" + dist + "§7 blocks away with wood planks! (at " + fmtPos(nearestPlanks) + ")";
        } else if (plankCount >= 8 && nearestPlanks != null) {
            int dist = (int) Math.sqrt(bestPlankDist);
            hint = "No trees nearby, but I found §eoak planks§7 about §f" + dist + "§7 blocks away — might be a structure or mineshaft! (at " + fmtPos(nearestPlanks) + ")";
        } else if (azaleaLogCount >= 2 && nearestAzalea != null) {
            int dist = (int) Math.sqrt(bestAzaleaDist);
            hint = "No surface trees, but there's a §aalush cave§7 with azalea trees about §f" + dist + "§7 blocks away! (at " + fmtPos(nearestAzalea) + ")";
        } else if (mossCount >= 10 && azaleaLogCount >= 1 && nearestAzalea != null) {
            int dist = (int) Math.sqrt(bestAzaleaDist);
            hint = "I see moss and azalea — looks like a §aalush cave§7 nearby with wood! (~" + dist + " blocks)";
        }

        // Don't repeat the same hint
        if (hint != null && hint.equals(lastUndergroundHint)) return null;
        // A scan that finds nothing stores null, so the same hint can be given again after a gap.
        // A hint whose distance or position changed is also new text and is returned.
        lastUndergroundHint = hint;
        return hint;
    }

    // Follow behavior: stuck detection and wander
    private int followStuckTicks = 0;
    private long lastFollowTeleportTick = 0;
    private class_243 wanderTarget = null;
    private int wanderCooldown = 0;
    // Landing detection after the player was airborne
    private int playerLandedTicks = 0;
    private boolean playerWasAirborne = false;
    // Anti-oscillation: detect Nova bouncing in a small area
    private class_243[] recentPositions = new class_243[5];
    private int posHistoryIndex = 0;
    private long lastPosRecordTick = 0;
    private boolean oscillationDetected = false;
    private long oscillationCooldown = 0;

    /**
     * Follows the player: flies when the player is airborne or far away, navigates or
     * walks/swims when at medium range, and wanders near the player when close.
     */
    private void doFollow(class_310 client, CompanionEntity companion) {
        // Guard: don't do anything while fishing is running
        if (fishingState != 0) return;

        // Safety wrapper prevents cascading tick crashes
        try {
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        double dist = companion.getPos().method_1022(playerPos);

        // ═══ ANTI-OSCILLATION detection ═══
        // If companion stays in a small area (within 3 blocks) for 5+ seconds
        // while the player is more than 5 blocks away, flag as oscillation
        if (oscillationCooldown > 0) {
            // The cooldown counts down once per call, 100 calls. The history was cleared when
            // oscillation was flagged, so it takes five more samples before it can trigger again.
            oscillationCooldown--;
            if (oscillationCooldown <= 0) {
                oscillationDetected = false;
                debugLog("OSCILLATION: Cooldown expired, resuming normal follow");
            }
        }
        // Record position every 20 ticks (1 second)
        if (globalTick - lastPosRecordTick >= 20) {
            lastPosRecordTick = globalTick;
            recentPositions[posHistoryIndex] = companion.getPos();
            // Five-slot ring buffer. Once every slot is filled, the samples span four seconds, 80
            // ticks.
            posHistoryIndex = (posHistoryIndex + 1) % 5;
            boolean allPopulated = true;
            for (class_243 rp : recentPositions) {
                if (rp == null) {
                    allPopulated = false;
                    break;
                }
            }
            // Check if all recent positions are within 3 blocks of each other
            if (allPopulated && !oscillationDetected && dist > 5) {
                class_243 center = recentPositions[0];
                boolean clustered = true;
                // Each sample is compared against slot 0, not against the others, so two samples
                // up to 6 blocks apart still count as clustered.
                for (int pi = 1; pi < 5; pi++) {
                    if (recentPositions[pi].method_1022(center) > 3.0) {
                        clustered = false;
                        break;
                    }
                }
                if (clustered) {
                    oscillationDetected = true;
                    oscillationCooldown = 100; // 5 seconds pause
                    companion.stopNavigating();
                    debugLog("OSCILLATION: Detected! Nova stuck in 3-block area for 5+ seconds near " +
                            (int)center.field_1352 + "," + (int)center.field_1351 + "," + (int)center.field_1350 + " — trying reroute");

                    // Try to re-path via a different approach angle to escape the loop
                    // Offset perpendicular to player direction by 5 blocks
                    class_243 toPlayer = playerPos.method_1020(companion.getPos()).method_1029();
                    // Rotates the direction 90° in the horizontal plane: toPlayer (1,0,0) gives
                    // perp (0,0,1). The vertical part of toPlayer is dropped, so the sideways
                    // offset is shorter than 5 blocks when the player is above or below.
                    class_243 perp = new class_243(-toPlayer.field_1350, 0, toPlayer.field_1352);
                    class_243 altTarget = playerPos.method_1019(perp.method_1021(5.0));
                    class_2338 altPos = class_2338.method_49637(altTarget.field_1352, companion.method_23318(), altTarget.field_1350);
                    // The alternate point must have two air blocks at the companion's height, room
                    // for feet and head.
                    boolean altOk = client.field_1687.method_8320(altPos).method_26215() && client.field_1687.method_8320(altPos.method_10084()).method_26215();
                    if (!altOk) {
                        // Try the other perpendicular
                        altTarget = playerPos.method_1019(perp.method_1021(-5.0));
                        altPos = class_2338.method_49637(altTarget.field_1352, companion.method_23318(), altTarget.field_1350);
                        altOk = client.field_1687.method_8320(altPos).method_26215() && client.field_1687.method_8320(altPos.method_10084()).method_26215();
                    }
                    if (altOk) {
                        // Navigate to the alternate point first, then resume follow
                        wanderTarget = altTarget;
                        debugLog("OSCILLATION: Rerouting via alternate point " + altPos.method_23854());
                    } else {
                        debugLog("OSCILLATION: No alternate path found, idling in place");
                    }
                    // Reset history so we don't immediately re-trigger
                    for (int pi = 0; pi < 5; pi++) recentPositions[pi] = null;
                }
            }
        }

        // During oscillation cooldown, head toward the alternate point if one was set
        // Otherwise idle in place to break the pattern
        if (oscillationDetected && dist < 40) {
            // Only a point within 15 blocks of the player is worth walking to. Otherwise the
            // companion holds still until the cooldown ends.
            if (wanderTarget != null && wanderTarget.method_1022(playerPos) < 15) {
                double wanderDist = companion.getPos().method_1022(wanderTarget);
                if (wanderDist > 1.5) {
                    moveTo(companion, wanderTarget, 0.12F, client.field_1687);
                } else {
                    wanderTarget = null;
                    debugLog("OSCILLATION: Reached alternate point, idling until cooldown expires");
                }
            }
            // Otherwise just stand still
            return;
        }

        // ═══ FLY MODE FOLLOW ═══
        if (companion.canFly()) {
            doFlyFollow(client, companion, playerPos, dist);
            return; // Skip ground following logic
        }

        // ═══ ELYTRA FOLLOW — glide when player glides ═══
        // When the player lands, Nova only descends to ground after 10 ticks
        // of confirmed grounded state.
        boolean playerAirborne = client.field_1724.method_6128() || client.field_1724.method_31549().field_7479;
        // Elytra gliding and creative flight both count as airborne. The air check below can still
        // override this.
        if (playerAirborne) {
            // Count air blocks directly below the player (up to 5)
            class_2338 playerFeet = client.field_1724.method_24515();
            int airBelow = 0;
            // Counts only unbroken air directly under the player, stopping at the first solid
            // block.
            for (int i = 1; i <= 5; i++) {
                if (client.field_1687.method_8320(playerFeet.method_10087(i)).method_26215()) {
                    airBelow++;
                } else {
                    break;
                }
            }
            // Fewer than 3 air blocks below: treat as grounded and fall through to ground following
            if (airBelow >= 3) {
                // Each airborne tick restarts the landing count, so the 10-tick wait starts from
                // the last airborne tick.
                playerWasAirborne = true;
                playerLandedTicks = 0;
                companion.setElytraFollowing(true);
                doFlyFollow(client, companion, playerPos, dist);
                if (globalTick % 40 == 0)
                    com.priviza.tasks.TaskExecutor.debugLog("FLY_FOLLOW: Player airborne (gliding=" + client.field_1724.method_6128() + " creative=" + client.field_1724.method_31549().field_7479 + " airBelow=" + airBelow + ")");
                return;
            }
        }

        // ═══ SAFE LANDING HANDLER ═══
        if (playerWasAirborne) {
            playerLandedTicks++;
            // Ticks 1 to 10 after landing keep the companion flying. Tick 11 returns it to ground
            // following.
            if (playerLandedTicks <= 10) {
                // Wait for player to finish landing — stay at altitude
                companion.setElytraFollowing(true);
                doFlyFollow(client, companion, playerPos, dist);
                if (playerLandedTicks == 1)
                    com.priviza.tasks.TaskExecutor.debugLog("FLY_FOLLOW: Player landed — waiting 10 ticks before ground follow");
                return;
            }
            // 10 ticks confirmed — safe to come down
            playerWasAirborne = false;
            playerLandedTicks = 0;
            com.priviza.tasks.TaskExecutor.debugLog("FLY_FOLLOW: Player confirmed on ground — resuming ground follow");
        }

        // Ensure elytra is off for ground-following so we don't glide around
        companion.setElytraFollowing(false);

        // Beyond 40 blocks the companion flies. Past 200 it also teleports each call. doFlyFollow
        // itself teleports past 128.
        if (dist > 40) {
            // Distant player: fly toward them; emergency teleport beyond 200 blocks
            companion.setElytraFollowing(true);
            doFlyFollow(client, companion, playerPos, dist);
            if (dist > 200) {
                safeTeleportToPlayer(client, companion);
                debugLog("FOLLOW: Emergency teleport (dist=" + (int)dist + " > 200)");
            } else {
                if (globalTick % 40 == 0)
                    com.priviza.tasks.TaskExecutor.debugLog("FLY_FOLLOW: Flying to distant player (dist=" + (int)dist + ")");
            }
            followStuckTicks = 0;
            wanderTarget = null;
            return;
        }

        // Turn off elytra-following when close/medium distance
        companion.setElytraFollowing(false);

        if (dist > 8) {
            // Track position for stuck detection
            class_243 oldPos = companion.getPos();

            // Navigation speed for distances of 8–15, 15–25 and over 25 blocks.
            double speed = dist > 25 ? 1.0 : dist > 15 ? 0.8 : 0.6;

            boolean waterBetween = false;

            // If Nova is in water, skip navigation and use moveTo instead
            class_2338 novaFeet = companion.method_24515();
            // Standing in water, or on top of it, counts as a water crossing even when no water
            // lies along the line.
            boolean novaInWater = client.field_1687.method_8320(novaFeet).method_26204() == class_2246.field_10382
                    || client.field_1687.method_8320(novaFeet.method_10074()).method_26204() == class_2246.field_10382;
            if (!novaInWater) {
                // Sample the straight line to the player at 20% and 50% for water
                class_243 nPos = companion.getPos();
                // Samples start 20% of the way to the player and step by 0.3. Each one checks from
                // one block above to two below the companion's height.
                for (double t = 0.2; t <= 0.8; t += 0.3) {
                    double sx = nPos.field_1352 + (playerPos.field_1352 - nPos.field_1352) * t;
                    double sz = nPos.field_1350 + (playerPos.field_1350 - nPos.field_1350) * t;
                    class_2338 sample = class_2338.method_49637(sx, nPos.field_1351, sz);
                    for (int dy = 1; dy >= -2; dy--) {
                        if (client.field_1687.method_8320(sample.method_10069(0, dy, 0)).method_26204() == class_2246.field_10382) {
                            waterBetween = true;
                            break;
                        }
                    }
                    if (waterBetween) break;
                }
            }
            if (novaInWater) waterBetween = true;

            if (waterBetween) {
                // Water crossing: use moveTo instead of navigation
                float manualSpeed = dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                // Any active path is stopped, so only the manual movement steers this tick.
                if (companion.method_6150()) companion.stopNavigating();
                moveTo(companion, playerPos, manualSpeed, client.field_1687);
            } else {
                // Normal navigation
                double safeNavY = playerPos.field_1351;
                if (Math.abs(playerPos.field_1351 - companion.method_23318()) > 15) safeNavY = companion.method_23318(); // Don't pathfind to unreachable Y
                // If navigation is refused, the companion falls back to straight-line movement at
                // the same speeds used for water.
                boolean navOk = companion.navigateTo(playerPos.field_1352, safeNavY, playerPos.field_1350, speed);
                if (!navOk) {
                    float manualSpeed = dist > 25 ? 0.35f : dist > 15 ? 0.25f : 0.15f;
                    moveTo(companion, playerPos, manualSpeed, client.field_1687);
                }
            }

            // Check if stuck
            if (companion.getPos().method_1022(oldPos) < 0.02) {
                followStuckTicks++;
                // 10 seconds before emergency reseat, 15 seconds when crossing water
                int stuckThreshold = waterBetween ? 300 : 200;
                // 200 calls is 10 seconds (300 is 15 over water). Teleports are at least 100 ticks
                // apart. The message divides by 20, so it reports 10 or 15.
                if (followStuckTicks > stuckThreshold && globalTick - lastFollowTeleportTick > 100) {
                    // Emergency re-seat
                    companion.stopNavigating();
                    lastFollowTeleportTick = globalTick;
                    safeTeleportToPlayer(client, companion);
                    followStuckTicks = 0;
                    debugLog("FOLLOW: Safe-teleported — stuck for " + (stuckThreshold/20) + " seconds" + (waterBetween ? " (water crossing)" : ""));
                }
            } else {
                followStuckTicks = 0;
            }
        } else {
            followStuckTicks = 0;

            // Wander randomly instead of standing still
            if (wanderCooldown <= 0 && dist < 6) {
                // Generate a random nearby wander target
                double rx = (Math.random() - 0.5) * 8;
                double rz = (Math.random() - 0.5) * 8;
                wanderTarget = playerPos.method_1031(rx, 0.0, rz);
                // 60 + [0, 80) gives 60–139 ticks.
                wanderCooldown = 60 + (int)(Math.random() * 80); // 3-7 seconds
            }
            if (wanderCooldown > 0) wanderCooldown--;

            // A target left more than 8 blocks from the player after the player moves is dropped.
            if (wanderTarget != null && wanderTarget.method_1022(playerPos) < 8) {
                double wanderDist = companion.getPos().method_1022(wanderTarget);
                if (wanderDist > 1.5) {
                    moveTo(companion, wanderTarget, 0.08F, client.field_1687);
                } else {
                    wanderTarget = null; // Reached, pick new one
                }
            } else {
                wanderTarget = null;
                // Drift back toward the player
                if (dist > 6) {
                    // Aims at a point offset (2, 0, 2), about 2.8 blocks from the player, so the
                    // companion does not walk into them.
                    moveTo(companion, playerPos.method_1031(2.0, 0.0, 2.0), 0.12F, client.field_1687);
                }
            }
        }
        } catch (Exception e) {
            // The exception is swallowed, so any fields changed before the throw keep their new
            // values.
            System.err.println("[NOVA-CRASH] doFollow() exception: " + e.getMessage());
            e.printStackTrace();
            debugLog("CRASH_RECOVER: " + e.getClass().getSimpleName() + " in doFollow() — " + e.getMessage());
            // Don't rethrow — swallow so tick loop continues
        }
    }

    /**
     * Fly-following behavior.
     * - Targets a point 1.5 blocks behind and 2 blocks above the player
     * - Teleports to that point when the player is more than 128 blocks away
     * - Paths in straight lines with speed scaled by distance
     */
    private void doFlyFollow(class_310 client, CompanionEntity companion, class_243 playerPos, double dist) {
        // Enable flying if not already
        companion.setElytraFollowing(true);
        companion.method_5875(true);

        // Target is behind and slightly above the player
        float playerYaw = client.field_1724.method_36454();
        // At yaw 0 this gives (0, −1.5). At yaw 90 it gives about (1.5, 0).
        double behindX = Math.sin(Math.toRadians(playerYaw)) * 1.5;   // 1.5 blocks behind
        double behindZ = -Math.cos(Math.toRadians(playerYaw)) * 1.5;
        class_243 target = playerPos.method_1031(behindX, 2.0, behindZ);

        double targetDist = companion.getPos().method_1022(target);

        // Emergency re-seat if truly lost
        if (dist > 128) {
            companion.method_5814(target.field_1352, target.field_1351, target.field_1350);
            debugLog("FLY_FOLLOW: Teleported (dist=" + (int)dist + " > 128)");
            return;
        }

        if (targetDist < 1.5) {
            // Close to target — smooth hover
            class_243 diff = target.method_1020(companion.getPos());
            // Closes 5% of the remaining gap per call, so the companion eases in and never lands
            // exactly on the target.
            companion.method_5814(
                companion.method_23317() + diff.field_1352 * 0.05,
                companion.method_23318() + diff.field_1351 * 0.05,
                companion.method_23321() + diff.field_1350 * 0.05);
            companion.setFlying(false);
        } else {
            // Fly toward target with dynamic speed scaling
            companion.setFlying(true);
            class_243 dir = target.method_1020(companion.getPos()).method_1029();

            // Speed based on how far away we are
            double speed;
            if (targetDist > 50.0) {
                speed = 2.5;
            } else if (targetDist > 30.0) {
                speed = 1.8;
            } else if (targetDist > 15.0) {
                speed = 1.2;
            } else if (targetDist > 5.0) {
                speed = 0.6;
            } else {
                speed = 0.2;
            }

            // Cap speed so we don't fly past the target
            speed = Math.min(speed, targetDist);

            double nx = companion.method_23317() + dir.field_1352 * speed;
            double ny = companion.method_23318() + dir.field_1351 * speed;
            double nz = companion.method_23321() + dir.field_1350 * speed;

            companion.method_5814(nx, ny, nz);

            // Smooth rotation to face movement direction
            float targetYawFly = (float)Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));
            float currentYaw = companion.method_36454();
            float yawDiff = targetYawFly - currentYaw;
            while (yawDiff > 180) yawDiff -= 360;
            while (yawDiff < -180) yawDiff += 360;
            float newYaw = currentYaw + yawDiff * 0.2f;
            // The previous yaw is saved before overwriting, so rendering can blend between the two
            // values.
            companion.prevBodyYaw = companion.field_6283;
            companion.field_6283 = newYaw;
            companion.method_36456(newYaw);
            companion.prevHeadYaw = companion.field_6241;
            companion.field_6241 = newYaw;

            // Smooth pitch toward the flight direction
            float pitchTarget = (float)Math.toDegrees(
                Math.atan2(-dir.field_1351, Math.sqrt(dir.field_1352 * dir.field_1352 + dir.field_1350 * dir.field_1350)));
            // Pitch eases 15% of the way toward the flight slope per call.
            companion.method_36457(companion.method_36455() + (pitchTarget - companion.method_36455()) * 0.15f);
        }
    }

    // ═══════════════════════════════════════════════════════
    // BUCKET FILL (scoop water/lava into buckets)
    // ═══════════════════════════════════════════════════════

    private boolean fillingBuckets = false;
    private boolean fillLava = false;
    private int bucketsToFill = 0;
    private int bucketsFilled = 0;

    private void doBucketFill(class_310 client, CompanionEntity companion) {
        // Checked first, so a finished count ends the task before any new search or scoop.
        if (bucketsFilled >= bucketsToFill) {
            fillingBuckets = false;
            mode = BehaviorMode.FOLLOWING;
            companion.setMode(BehaviorMode.FOLLOWING);
            heldItem = class_1799.field_8037;
            companion.setStatusText("Done! Filled " + bucketsFilled + " bucket" + (bucketsFilled > 1 ? "s" : ""));
            taskCompletedNaturally = true; // signal completion
            return;
        }

        heldItem = new class_1799(class_1802.field_8550);
        class_2248 targetFluid = fillLava ? class_2246.field_10164 : class_2246.field_10382;
        String fluidName = fillLava ? "lava" : "water";

        // Find nearest fluid source
        if (miningTarget == null) {
            class_2338 center = companion.method_24515();
            class_2338 best = null;
            double bestDist = Double.MAX_VALUE;

            // The x²+z² test limits the scan to a radius-30 circle: about 2,800 columns × 21
            // levels, close to 59,000 lookups.
            for (int x = -30; x <= 30; x++) {
                for (int z = -30; z <= 30; z++) {
                    if (x*x + z*z > 30*30) continue;
                    for (int y = -10; y <= 10; y++) {
                        class_2338 p = center.method_10069(x, y, z);
                        class_2680 state = client.field_1687.method_8320(p);

                        if (state.method_26204() == targetFluid && state.method_26227().method_15771()) {
                            // Found a source! Check if it's accessible (air above/adjacent)
                            double dist = center.method_10262(p);
                            // Prefer sources with air gaps (not buried)
                            boolean accessible = client.field_1687.method_8320(p.method_10084()).method_26215()
                                    || client.field_1687.method_8320(p.method_10095()).method_26215()
                                    || client.field_1687.method_8320(p.method_10072()).method_26215()
                                    || client.field_1687.method_8320(p.method_10078()).method_26215()
                                    || client.field_1687.method_8320(p.method_10067()).method_26215();
                            // The wood scan takes the square root of this same measure, so it is a
                            // squared distance. Inside this 30-wide, 10-high scan it is at most
                            // 30² + 10² = 1000, so the 5000 penalty ranks every buried source
                            // behind every open one.
                            if (!accessible) dist += 5000; // Heavily deprioritize buried sources
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = p;
                            }
                        }
                    }
                }
            }
            miningTarget = best;
            if (miningTarget == null) {
                companion.setStatusText("No " + fluidName + " source nearby!");
                fillingBuckets = false;
                mode = BehaviorMode.FOLLOWING;
                taskCompletedNaturally = true;
                return;
            }
        }

        // Navigate to fluid source
        double dist = companion.getPos().method_1022(class_243.method_24953(miningTarget));
        if (dist > 3) {
            class_243 toTarget = class_243.method_24953(miningTarget).method_1020(companion.getPos()).method_1029();
            // stopPos lies 2 blocks short of the source, on the line from the companion. Movement
            // continues while the companion is more than 3 blocks from the source.
            class_243 stopPos = class_243.method_24953(miningTarget).method_1020(toTarget.method_1021(2.0));
            moveTo(companion, stopPos, 0.22F, client.field_1687);
            companion.setStatusText("Going to " + fluidName + " (" + bucketsFilled + "/" + bucketsToFill + ")");
            return;
        }

        // Close enough — scoop! Replace fluid with air on server side
        if (client.field_1687.method_8320(miningTarget).method_26204() == targetFluid) {
            // Server-side block replacement
            MinecraftServer server = client.method_1576();
            if (server != null) {
                // The target is copied here because miningTarget is set to null further down,
                // before this task gets its turn on the server thread.
                class_2338 scoopPos = miningTarget;
                server.execute(() -> {
                    class_5321<class_1937> registryKey = client.field_1687.method_27983();
                    class_3218 serverWorld = server.method_3847(registryKey);
                    if (serverWorld != null) {
                        serverWorld.method_8501(scoopPos, class_2246.field_10124.method_9564());
                    }
                    // Apply the block update on the client for instant feedback
                    client.execute(() -> {
                        if (client.method_1562() != null) {
                            try {
                                client.method_1562().method_11136(
                                        new class_2626(scoopPos, class_2246.field_10124.method_9564()));
                            } catch (Exception ignored) {}
                        }
                    });
                });
            }

            // Convert an empty bucket in inventory into a filled one
            boolean converted = false;
            class_1792 filledBucket = fillLava ? class_1802.field_8187 : class_1802.field_8705;

            // Only the first stack holding an empty bucket is used. One bucket comes off it, or
            // the slot is cleared if it was the last one, before the filled bucket is inserted.
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (!s.method_7960() && s.method_7909() == class_1802.field_8550) {
                    if (s.method_7947() > 1) {
                        s.method_7934(1);
                    } else {
                        inventory.clearSlot(i);
                    }
                    inventory.insert(new class_1799(filledBucket, 1));
                    converted = true;
                    break;
                }
            }

            if (converted) {
                // The count rises only when an empty bucket was actually converted.
                bucketsFilled++;
                companion.triggerHandSwing();
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_30163("§bNova §7filled §f"
                            + fluidName + " bucket §7(" + bucketsFilled + "/" + bucketsToFill + ")"), false);
                }
            }

            miningTarget = null;
            // A fresh search runs after the pause, so each scoop picks the nearest source again.
            cooldown = 10; // Brief pause between scoops
        } else {
            // The block changed since it was chosen. A new search runs on the next call.
            miningTarget = null; // Source moved or disappeared
        }
    }

}
