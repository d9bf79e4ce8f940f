package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Holds the companion's behavior state between calls. doFight performs at most one combat action
 * per call and keeps everything it needs for the next call in these fields.
 */
public class TaskExecutor {

    private BehaviorMode mode        = BehaviorMode.FOLLOWING;
    private CompanionEntity cachedCompanion = null;

    // Auto-combat interrupt for mining
    private boolean miningInterruptedForCombat = false;
    /**
     * Mode to restore once the mining interruption ends. Null falls back to MINING.
     */
    private BehaviorMode savedModeBeforeCombat = null;

    private class_1297 combatTarget     = null;
    private int arrowsFiredAtTarget     = 0;
    private int bowMissCount            = 0;    // consecutive misses — triggers reposition
    private boolean bowRepositioning    = false; // currently strafing before the next shot
    private int bowRepositionTicks      = 0;    // ticks spent repositioning (timeout guard)
    private int cooldown                = 0;
    private long globalTick             = 0;

    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;

    private volatile boolean taskCompletedNaturally = false;

    private int combatStuckTicks = 0;
    private boolean forceMelee           = false;
    private boolean forceMeleeByLOS     = false;
    private int losBlockedCount         = 0;
    private int losFailSwitchCount      = 0;    // how many times LOS failed and switched to melee
    private int totalCombatTicks        = 0;
    /**
     * -1 means no enderman chase is being timed. Both chase fields are set and cleared together.
     */
    private long endermanChaseStartTick = -1;
    private double endermanChaseStartDist = -1;
    /**
     * Entity id mapped to the globalTick at which the target was dropped.
     */
    private final Map<Integer, Long> recentlyAbandonedMobs = new HashMap<>();
    private enum CombatStyle { NORMAL, HIT_AND_RUN, AGGRESSIVE, DODGE, RANGED, KITE }

    // Single-kill combat mode — fight until no more of target type exist
    private boolean singleKillMode  = false;
    /**
     * When true, the kill chain stops after the current target instead of searching for another of
     * the same type.
     */
    private boolean singleTargetOnly = false;
    private String  lastKilledMobType = null;

    /**
     * Runs one combat step. Every early return leaves the counters in place for the next call, so
     * the order of the checks decides which action wins on a given tick. Any exception drops the
     * target and returns to FOLLOWING.
     */
    private void doFight(class_310 client, CompanionEntity companion) {
        try {
        // On cooldown — hold position and wait
        if (cooldown > 0) return;

        // LOW HEALTH SURVIVAL: If HP is below 40, try to eat from the inventory
        float currentHP = companion.method_6032();
        // Eating is attempted only on every 20th globalTick, so at most once a second, and only
        // while HP is above 0 and below 40.
        if (currentHP < 40.0f && currentHP > 0 && globalTick % 20 == 0) {
            if (tryEatFromInventory(client)) {
                debugLog("COMBAT_SURVIVAL: Ate food at HP=" + (int) currentHP);
            }
        }

        // If HP is below 20, retreat toward the player
        if (currentHP < 20.0f && currentHP > 0 && combatTarget != null) {
            // Retreating needs a live target and HP below 20. Within 5 blocks of the player the
            // fight carries on, so the companion fights from beside the player rather than fleeing
            // further.
            if (client.field_1724 != null) {
                class_243 retreatPos = CompanionEntity.entityPos(client.field_1724);
                double distToPlayer = companion.getPos().method_1022(retreatPos);
                if (distToPlayer > 5.0) {
                    moveTo(companion, retreatPos, 0.5f, client.field_1687);
                    if (globalTick % 40 == 0) {
                        debugLog("COMBAT_SURVIVAL: Retreating to player at HP=" + (int) currentHP);
                        companion.setStatusText("Low HP! Retreating!");
                    }
                    // Returns before target acquisition, so nothing else happens in combat while
                    // retreating.
                    return;
                }
            }
        }
        
        // WARDEN COMBAT AVOIDANCE: If a fresh target is a Warden, immediately flee
        if (combatTarget != null && combatTarget.method_5805() && totalCombatTicks == 0) {
            // totalCombatTicks is still 0 only until the first increment further down, so this
            // check runs when a target is fresh. Early returns above the increment (cooldown,
            // retreat) repeat it.
            String mobType = combatTarget.method_5864().method_35050().toLowerCase();
            String note = getMobCombatNote(mobType);
            if (note != null) debugLog("COMBAT_INTEL: " + mobType + " — " + note);
            if (mobType.contains("warden")) {
                debugLog("COMBAT_INTEL: WARDEN DETECTED — fleeing instead of fighting");
                if (client.field_1724 != null) {
                    companion.setStatusText("Warden! RUN!");
                    client.field_1724.method_7353(
                        class_2561.method_30163("§c§l" + PriviZaClient.config.companionName +
                            ": WARDEN! Run! I'm not fighting that!"), false);
                }
                // The target is dropped without being added to recentlyAbandonedMobs.
                combatTarget = null;
                mode = BehaviorMode.FOLLOWING;
                companion.setMode(mode);
                return;
            }
        }

        class_1799 sword = inventory.getBestTool("sword");
        class_1799 bow   = inventory.getBestTool("bow");
        heldItem = sword.method_7960() ? inventory.getBestTool("axe") : sword;

        // Acquire target
        if (combatTarget == null || !combatTarget.method_5805()) {
            // If mining was interrupted, check if mobs attacking us
            if (miningInterruptedForCombat) {
                // Check if attacking mobs are still present
                class_1297 closeThreat = findHostileWithPriority(client.field_1687, companion.getPos(), 6.0);
                // While mining is interrupted, only threats within 6 blocks count. The 20- and
                // 16-block scans below are not used in this state.
                if (closeThreat == null) {
                    // Clear! Resume mining
                    debugLog("AUTO_COMBAT: Threat eliminated — resuming mining");
                    miningInterruptedForCombat = false;
                    // savedModeBeforeCombat is cleared after use, so a later interruption must
                    // save a new one.
                    mode = (savedModeBeforeCombat != null) ? savedModeBeforeCombat : BehaviorMode.MINING;
                    companion.setMode(mode);
                    savedModeBeforeCombat = null;
                    combatTarget = null;
                    heldItem = class_1799.field_8037;
                    companion.setStatusText("Back to mining!");
                    return;
                }
                // Same per-target resets as a fresh target in the normal scan, so ranged fallback
                // and timeouts start over for each threat.
                combatTarget = closeThreat;
                arrowsFiredAtTarget = 0;
                bowMissCount = 0;
                bowRepositioning = false;
                forceMelee = false; forceMeleeByLOS = false; losFailSwitchCount = 0;           totalCombatTicks = 0;
            } else if (!singleKillMode) {
                // Look for hostiles up to 20 blocks around the companion
                combatTarget = findHostileWithPriority(client.field_1687, companion.getPos(), 20.0);
                // Also check around the player
                if (combatTarget == null)
                    combatTarget = findHostileWithPriority(client.field_1687, CompanionEntity.entityPos(client.field_1724), 16.0);
                // Every counter tied to the previous target is reset here. Leaving any of them
                // would carry LOS or stuck decisions over to the new mob.
                if (combatTarget != null) {
                    arrowsFiredAtTarget = 0;
                    bowMissCount        = 0;
                    bowRepositioning    = false;
                    forceMelee          = false; // reset for new target — reconsider ranged
                    forceMeleeByLOS     = false;
                    losFailSwitchCount  = 0; // reset per-target counter
                    combatStuckTicks    = 0;
                    totalCombatTicks    = 0;   // fresh target — reset timeout counter
                    endermanChaseStartTick = -1;
                    endermanChaseStartDist = -1;
                    debugLog("COMBAT_NEW_TARGET: Reset forceMelee/arrows for " + combatTarget.method_5864().method_35050());
                }
            }
        }

        // Re-checked after acquisition. Reaching here means both scans found nothing, or kill mode
        // is active and the old target is gone.
        if (combatTarget == null || !combatTarget.method_5805()) {
            companion.setStatusText("Area clear!");
            heldItem = class_1799.field_8037;
            combatStuckTicks = 0;
            taskCompletedNaturally = true;

            if (singleKillMode) {
                // KILL-ALL CHAIN: scan for next target of same type before stopping
                String killedType = lastKilledMobType;
                // Chaining requires a known killed type and a player. Without either, the kill
                // mode ends at once.
                if (!singleTargetOnly && killedType != null && client.field_1724 != null) {
                    class_1297 nextTarget = findNextMobOfType(client, killedType, 100);
                    if (nextTarget != null) {
                        // Found another! Chain to it
                        combatTarget = nextTarget;
                        arrowsFiredAtTarget = 0;
                        bowMissCount        = 0;
                        bowRepositioning    = false;
                        forceMelee          = false;
                        forceMeleeByLOS     = false;
                        losFailSwitchCount  = 0;
                        combatStuckTicks    = 0;
                        totalCombatTicks    = 0;
                        double nextDist = CompanionEntity.entityPos(nextTarget)
                            .method_1022(CompanionEntity.entityPos(client.field_1724));
                        debugLog("COMBAT_AUTO_NEXT: Found next " + killedType + " at dist=" + (int)nextDist);
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(
                                class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                                    "§7: Got it! Next " + killedType + " spotted (" + (int)nextDist + " blocks)."), false);
                        }
                        // Returns with the new target set. The next call resumes normal combat
                        // against it.
                        return; // Continue attacking next target
                    }
                }
                // No more targets — done
                singleKillMode    = false;
                lastKilledMobType = null;
                mode = BehaviorMode.FOLLOWING;
                companion.setMode(mode);
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(
                        class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                            "§a: All " + (killedType != null ? killedType + "s" : "targets") + " eliminated!"), false);
                }
                return;
            }

            // Only COMBAT and DEFENDING revert to following. Any other mode is left as it is.
            if (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING) {
                mode = BehaviorMode.FOLLOWING;
                companion.setMode(mode);
            }
            return;
        }

        combatTarget.method_5805();
        String targetName = combatTarget.method_5864().method_35050().toLowerCase();
        double dist = companion.getPos().method_1022(CompanionEntity.entityPos(combatTarget));

        // Always face toward the target so projectiles travel toward it
        smoothFacePos(companion, CompanionEntity.entityPos(combatTarget));

        // COMBAT ABANDON: Cliff-stuck OR too long engaged without kill
        totalCombatTicks++;

        // Vertical gap check — if target is 5+ blocks away vertically and we're stuck, abandon
        double yDiff = Math.abs(companion.method_23318() - combatTarget.method_23318());
        if (forceMeleeByLOS && combatStuckTicks > 60 && yDiff > 5.0 && dist > 4.0) {
            debugLog("COMBAT_ABANDON: Target " + targetName + " unreachable (yDiff=" + (int)yDiff + " stuck=" + combatStuckTicks + ") — abandoning");
            if (client.field_1724 != null) client.field_1724.method_7353(
                class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§7: Can't reach that " + targetName + " — it's underground. Moving on!"), false);
            // Records this target's id with the current tick before the target reference is
            // cleared.
            recentlyAbandonedMobs.put(combatTarget.method_5628(), globalTick);
            combatTarget = null;
            forceMelee = false; forceMeleeByLOS = false; losFailSwitchCount = 0;
            combatStuckTicks = 0; totalCombatTicks = 0;
            heldItem = class_1799.field_8037;
            return;
        }

        // A LOS-forced melee gets two chances to go back to ranged. losFailSwitchCount is raised
        // each time LOS forces melee, so after the first switch (count 1) ranged is retried, and
        // after the second (count 2) melee stays.
        if (forceMeleeByLOS && combatStuckTicks > 40 && losFailSwitchCount < 2) {
            debugLog("COMBAT_RESET: Resetting LOS-forceMelee after " + combatStuckTicks + " stuck ticks — reconsidering ranged (losFailSwitchCount=" + losFailSwitchCount + ")");
            forceMelee = false;
            forceMeleeByLOS = false;
            combatStuckTicks = 0;
        } else if (forceMeleeByLOS && combatStuckTicks > 40 && losFailSwitchCount >= 2) {
            // LOS failed too many times on this target — stay in melee permanently, never blind shoot
            debugLog("COMBAT_LOS_PERMANENT: Keeping melee — LOS failed " + losFailSwitchCount + " times on this target, not resetting");
            // Only the stuck counter is cleared, so the permanent melee lock survives.
            combatStuckTicks = 0; // reset stuck counter only, not forceMeleeByLOS
        }
        
        // Endermen: force melee and give up if the chase makes no progress
        if (targetName.contains("enderman")) {
            // Set on every enderman tick, so the LOS reset above cannot return this target to
            // ranged for long.
            if (!forceMelee) {
                forceMelee = true;
                debugLog("COMBAT_ENDERMAN: Forcing melee — endermen are immune to arrows");
            }
            // Track enderman chase time for timeout guard
            if (endermanChaseStartTick < 0) {
                endermanChaseStartTick = globalTick;
                endermanChaseStartDist = dist;
                debugLog("COMBAT_ENDERMAN: Chase started, dist=" + (int)dist);
            } else if (globalTick - endermanChaseStartTick > 100L) {
                // >5s and closed less than 2 blocks — give up
                double distImproved = endermanChaseStartDist - dist;
                // Checked once per window of just over 100 ticks. For example, a chase starting at
                // 12 blocks and still at 11 after 101 ticks has improved 1.0 and is abandoned. At
                // 9 blocks it has improved 3.0, and a new window starts from 9.
                if (distImproved < 2.0) {
                    debugLog("COMBAT_ENDERMAN: Chase timeout — dist improved only " + String.format("%.1f", distImproved) + " blocks in 5s, abandoning");
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                            class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                                "§7: That enderman keeps teleporting away! I can't catch it."), false);
                    }
                    recentlyAbandonedMobs.put(combatTarget.method_5628(), globalTick);
                    debugLog("COMBAT_ABANDON: Added enderman id=" + combatTarget.method_5628() + " to 30s cooldown");
                    combatTarget = null;
                    forceMelee     = false;
                    forceMeleeByLOS = false;
                    combatStuckTicks = 0;
                    totalCombatTicks = 0;
                    endermanChaseStartTick = -1;
                    endermanChaseStartDist = -1;
                    heldItem = class_1799.field_8037;
                    return;
                }
                // Reset window — progress is being made
                endermanChaseStartTick = globalTick;
                endermanChaseStartDist = dist;
                debugLog("COMBAT_ENDERMAN: Chase progress OK (closed " + String.format("%.1f", distImproved) + " blocks), resetting window");
            }
            // fall through to normal movement/melee
        } else {
            // Reset enderman timer for non-enderman targets
            endermanChaseStartTick = -1;
            // Clearing the timer here means that switching away from an enderman and back later
            // starts a full new window.
            endermanChaseStartDist = -1;
        }
        // CombatTimeoutGuard: if we've been engaged 30s without kill while still far away, abandon the target
        if (totalCombatTicks > 600 && dist > 5.0) {
            debugLog("COMBAT_TIMEOUT: Fought " + targetName + " for 30 seconds without kill (dist=" + (int)dist + ") — abandoning target");
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                        "§7: Can't seem to reach that " + targetName + ". Giving up!"), false);
            }
            recentlyAbandonedMobs.put(combatTarget.method_5628(), globalTick);
            debugLog("COMBAT_ABANDON: Added " + targetName + " id=" + combatTarget.method_5628() + " to 30s cooldown");
            combatTarget = null;
            forceMelee     = false;
            forceMeleeByLOS = false;
            combatStuckTicks = 0;
            totalCombatTicks = 0;
            heldItem = class_1799.field_8037;
            return;
        }

        String mobType = combatTarget.method_5864().method_35050().toLowerCase();
        CombatStyle style = getCombatStyle(mobType);

        // ADAPTIVE COMBAT INTELLIGENCE
        boolean isFlyingMob  = (style == CombatStyle.RANGED);
        boolean hasBow       = !bow.method_7960() && hasArrows();

        // If stuck for 40+ ticks wanting melee but can't reach,
        // fall back to ranged so the companion still participates in combat.
        boolean meleeStuckSwitchToRanged = combatStuckTicks > 40 && hasBow && dist > 3.0;

        // Use ranged: flying mobs always; otherwise with a bow at range, kiters at range,
        // OR melee-stuck fallback. When melee is forced, only flying mobs use ranged.
        boolean useRanged = forceMelee
            ? isFlyingMob
            : (isFlyingMob
                || (hasBow && dist > 5.0)
                || (style == CombatStyle.KITE && dist > 4.0 && hasBow)
                || meleeStuckSwitchToRanged);

        if (globalTick % 20 == 0) {
            debugLog("COMBAT_TICK: target=" + mobType + " dist=" + (int)dist + " style=" + style
                + " flying=" + isFlyingMob + " hasBow=" + hasBow
                + " bow=" + (bow.method_7960() ? "EMPTY" : bow.method_7909().toString())
                + " arrows=" + hasArrows() + " useRanged=" + useRanged
                + " cooldown=" + cooldown);
        }

        if (useRanged) {
            // No bow or arrows? Don't try to shoot
            if (!hasBow) {
                // ANNOUNCE: Tell player we need resources (throttled with existing cooldown)
                if (isFlyingMob && client.field_1724 != null && cooldown <= 0) {
                    String need = bow.method_7960() ? "a bow" : "arrows";
                    debugLog("COMBAT: Need " + need + " to fight " + mobType + " (flying mob)");
                    client.field_1724.method_7353(
                        class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                            "§7: I need " + need + " to fight that " + mobType + "!"), false);
                    cooldown = 60; // 3 second throttle so it doesn't spam
                }
                // For non-flying mobs, close to melee range anyway
                if (!isFlyingMob && dist > 3.0) {
                    moveTo(companion, CompanionEntity.entityPos(combatTarget), 0.3f, client.field_1687);
                    companion.setStatusText("Closing in...");
                }
                return;
            }
            heldItem = bow;

            // Shots are taken only strictly between 4 and 100 blocks. At 4 or less, control falls
            // through to melee.
            if (dist > 4.0 && dist < 100.0) {
                // LINE OF SIGHT CHECK: Don't fire at invisible targets
                boolean hasClearShot = hasLineOfSight(client, companion, combatTarget);

                if (hasClearShot) {
                    // BOW SCATTER: After 3 consecutive misses, reposition before shooting again
                    if (bowRepositioning) {
                        bowRepositionTicks++;
                        // Strafe perpendicular to target by 3-5 blocks
                        class_243 toTarget = CompanionEntity.entityPos(combatTarget)
                            .method_1020(companion.getPos()).method_1029();
                        // Alternates the strafe side and length with bowMissCount: even counts
                        // strafe one way, odd counts the other, and the length is 3 plus the count
                        // mod 3.
                        double strafeSign = (bowMissCount % 2 == 0) ? 1.0 : -1.0;
                        double strafeDist = 3.0 + (bowMissCount % 3); // 3-5 blocks
                        class_243 strafeDir = new class_243(
                            -toTarget.field_1350 * strafeSign, 0, toTarget.field_1352 * strafeSign)
                            .method_1021(strafeDist);
                        class_243 repositionTarget = companion.getPos().method_1019(strafeDir);
                        moveTo(companion, repositionTarget, 0.35f, client.field_1687);
                        double movedDist = companion.getPos().method_1022(repositionTarget);
                        // Ends when within 1.5 blocks of the strafe point or after 40 ticks, so a
                        // blocked strafe cannot stall shooting.
                        if (movedDist < 1.5 || bowRepositionTicks > 40) {
                            // Arrived or timed out — shoot
                            bowRepositioning = false;
                            bowRepositionTicks = 0;
                            debugLog("COMBAT_RANGED: Repositioned after " + bowMissCount + " misses (moved " + String.format("%.1f", strafeDist) + " blocks)");
                        }
                        companion.setStatusText("Repositioning...");
                        cooldown = 5;
                        return;
                    }
                    // Trigger reposition after 3 consecutive misses
                    if (bowMissCount >= 3) {
                        bowRepositioning = true;
                        bowRepositionTicks = 0;
                        debugLog("COMBAT_RANGED: " + bowMissCount + " misses — repositioning before next shot");
                        // Reset before repositioning starts, so the repositioning steps above see
                        // a count of 0.
                        bowMissCount = 0; // reset so next shot cycle starts fresh after reposition
                        cooldown = 5;
                        return;
                    }
                    // Visible + close enough — aim and fire
                    double tdx = combatTarget.method_23317() - companion.method_23317();
                    double tdz = combatTarget.method_23321() - companion.method_23321();
                    // Horizontal angle from atan2(-dx, dz) in degrees. For example, dx=0 and dz=5
                    // gives 0, and dx=5 and dz=0 gives -90.
                    float targetYaw = (float) Math.toDegrees(Math.atan2(-tdx, tdz));
                    companion.method_36456(targetYaw);
                    companion.method_5636(targetYaw);
                    companion.method_5847(targetYaw);
                    // Aims at half the target's height, measured from the companion's position
                    // plus method_5751().
                    double tdy = combatTarget.method_23318() + combatTarget.method_17682() * 0.5
                               - (companion.method_23318() + companion.method_5751());
                    double thDist = Math.sqrt(tdx * tdx + tdz * tdz);
                    // Negated, so a target above gives a negative pitch. For example, tdy=3 and
                    // thDist=4 give atan2(3,4)=36.9 degrees, and a pitch of -36.9.
                    float targetPitch = (float) -Math.toDegrees(Math.atan2(tdy, thDist));
                    companion.method_36457(targetPitch);
                    doRangedAttack(client, companion, 3.0f);
                    companion.setStatusText("Shooting " + mobType + "!");
                    cooldown = 25;
                    // A clear shot ends the run of blocked LOS checks, so only consecutive blocks
                    // count toward the melee switch.
                    losBlockedCount = 0;
                    return;
                } else {
                    // LOS blocked — skip shot, reposition to get clean line
                    losBlockedCount++;

                    // After 5 consecutive LOS blocks, give up on ranged and switch to melee.
                    if (losBlockedCount > 5) {
                        losFailSwitchCount++; // track how many times LOS forced us to melee on this target
                        debugLog("COMBAT_LOS: Giving up reposition after " + losBlockedCount + " attempts — switching to MELEE (no blind shots, losFailSwitchCount=" + losFailSwitchCount + ")");
                        forceMelee = true;
                        forceMeleeByLOS = true;
                        // Move toward target to fight at melee range
                        moveTo(companion, CompanionEntity.entityPos(combatTarget), 0.35f, client.field_1687);
                        companion.setStatusText("Closing in (no LOS)!");
                        cooldown = 15;
                        losBlockedCount = 0;
                        return;
                    }

                    // Step sideways (alternating sides) and slightly toward the target
                    debugLog("COMBAT_LOS: Blocked! Moving to get clear shot at " + mobType + " (attempt " + losBlockedCount + ")");
                    class_243 lateralDir = CompanionEntity.entityPos(combatTarget)
                        .method_1020(companion.getPos()).method_1029();
                    // Odd attempts step to one side and even attempts to the other. The step is 2
                    // plus the attempt number, so attempt 1 moves 3 blocks sideways plus 2 blocks
                    // toward the target.
                    double sign = (losBlockedCount % 2 == 0) ? 1.0 : -1.0;
                    class_243 toTarget = lateralDir.method_1021(2.0);
                    class_243 sideStep = new class_243(
                        -lateralDir.field_1350 * sign, 0, lateralDir.field_1352 * sign)
                        .method_1021(2 + losBlockedCount); // 3, 4, 5 blocks...
                    moveTo(companion, companion.getPos().method_1019(sideStep).method_1019(toTarget),
                        0.3f, client.field_1687);
                    companion.setStatusText("Repositioning...");
                    cooldown = 8;
                    return;
                }
            } else if (dist > 100.0) {
                // Too far for bow — move closer
                moveTo(companion, CompanionEntity.entityPos(combatTarget), 0.35f, client.field_1687);
                companion.setStatusText("Moving to range...");
                return;
            }
            // dist <= 4.0 — fall through to melee block below
        }

        // Move toward target if not in melee range
        if (dist > 3.0) {
            // Faster beyond 15 blocks to close long gaps.
            float speed = dist > 15 ? 0.35f : 0.25f;
            class_243 oldPos = companion.getPos();
            moveTo(companion, CompanionEntity.entityPos(combatTarget), speed, client.field_1687);
            // If companion barely moved, it's bumping terrain — count toward stuck reset
            if (companion.getPos().method_1022(oldPos) < 0.02) {
                combatStuckTicks++;
                // LOS-blocked melee teleports after 60 ticks, otherwise after 100
                int stuckThreshold = forceMeleeByLOS ? 60 : 100;
                // Teleports only when more than 5 blocks away. Closer than that, the counter keeps
                // growing without teleporting.
                if (combatStuckTicks > stuckThreshold && dist > 5.0) {
                    // Stuck behind terrain for N+ ticks — teleport to target
                    class_243 tp = CompanionEntity.entityPos(combatTarget);
                    // Never teleport directly into a hole
                    class_2338 tpPos = class_2338.method_49637(tp.field_1352 + 1.5, tp.field_1351, tp.field_1350 + 1.5);
                    // The landing point is offset 1.5 on both horizontal axes so the companion
                    // does not land inside the target. If that spot is a hole, the teleport is
                    // skipped.
                    if (isHoleAt(client.field_1687, tpPos)) {
                        debugLog("COMBAT_TP: Blocked teleport to hole at " + tpPos.method_23854());
                    } else {
                        companion.method_5814(tp.field_1352 + 1.5, tp.field_1351, tp.field_1350 + 1.5);
                        debugLog("COMBAT: Teleported to target — stuck for " + (stuckThreshold/20) + " seconds behind terrain (forceMeleeByLOS=" + forceMeleeByLOS + ")");
                    }
                    // Cleared whether or not the teleport happened, so a skipped teleport waits a
                    // full threshold before trying again.
                    combatStuckTicks = 0;
                }
            } else {
                combatStuckTicks = 0; // moved normally, reset
            }

            // LOS MELEE STUCK: if hunting a mob with no LOS and still far away,
            // teleport closer every 200 combat ticks
            if (forceMeleeByLOS && totalCombatTicks > 0 && totalCombatTicks % 200 == 0 && dist > 10.0) {
                debugLog("COMBAT_MELEE_STUCK: Still at dist=" + (int)dist + " after " + (totalCombatTicks/20) + "s in melee mode — teleporting closer");
                class_243 tp = CompanionEntity.entityPos(combatTarget);
                class_2338 tpPos2 = class_2338.method_49637(tp.field_1352 + 2.0, tp.field_1351, tp.field_1350 + 2.0);
                if (isHoleAt(client.field_1687, tpPos2)) {
                    debugLog("COMBAT_TP: Blocked teleport to hole at " + tpPos2.method_23854());
                } else {
                    companion.method_5814(tp.field_1352 + 2.0, tp.field_1351, tp.field_1350 + 2.0);
                }
                combatStuckTicks = 0;
            }

            companion.setStatusText("Engaging " + mobType + "!");
            return;
        }

        // Hit and run style — strike then retreat
        if (style == CombatStyle.HIT_AND_RUN && dist < 2.5) {
            companion.triggerHandSwing();
            doMeleeAttack(client, companion);
            // Retreat after striking
            class_243 away = companion.getPos().method_1020(
                CompanionEntity.entityPos(combatTarget)).method_1029().method_1021(4.0);
            class_243 retreatPos = companion.getPos().method_1019(away);
            moveTo(companion, retreatPos, 0.35f, client.field_1687);
            companion.setStatusText("Hit & run!");
            cooldown = 12;
            combatStuckTicks = 0;
            return;
        }

        // Aggressive style — close the gap fast
        if (style == CombatStyle.AGGRESSIVE && dist < 4.0 && dist > 2.5) {
            moveTo(companion, CompanionEntity.entityPos(combatTarget), 0.4f, client.field_1687);
        }

        if (dist > 3.5) {
            class_243 oldPos = companion.getPos();
            moveTo(companion, CompanionEntity.entityPos(combatTarget), 0.35f, client.field_1687);
            companion.setStatusText("Chasing " + mobType + "!");
            cooldown = 3;
            // If the companion barely moved, count toward a chase teleport
            if (companion.getPos().method_1022(oldPos) < 0.02) {
                combatStuckTicks++;
                if (combatStuckTicks > 80) { // 80 ticks = 4 seconds
                    class_2338 chaseTpPos = class_2338.method_49637(
                        combatTarget.method_23317()+1, combatTarget.method_23318(), combatTarget.method_23321()+1);
                    if (isHoleAt(client.field_1687, chaseTpPos)) {
                        debugLog("COMBAT_TP: Blocked chase teleport to hole at " + chaseTpPos.method_23854());
                    } else {
                        companion.method_5814(combatTarget.method_23317()+1, combatTarget.method_23318(), combatTarget.method_23321()+1);
                        debugLog("COMBAT: Chase teleport — stuck behind terrain for 4 seconds");
                    }
                    combatStuckTicks = 0;
                }
            } else {
                combatStuckTicks = 0;
            }
        } else {
            // At melee range — attack!
            heldItem = sword.method_7960() ? inventory.getBestTool("axe") : sword;
            companion.triggerHandSwing(); // swing hand immediately when attack starts
            companion.setStatusText("Fighting!");
            doMeleeAttack(client, companion);

            // Dodge style — strafe after every hit
            if (style == CombatStyle.DODGE) {
                // Dodges 2.5 blocks in a random horizontal direction after each hit.
                double angle = new Random().nextDouble() * Math.PI * 2;
                class_243 dodgePos = new class_243(
                    companion.method_23317() + Math.sin(angle) * 2.5,
                    companion.method_23318(),
                    companion.method_23321() + Math.cos(angle) * 2.5
                );
                moveTo(companion, dodgePos, 0.35f, client.field_1687);
            }

            // Attack cooldown by weapon type: swords 13 ticks, axes 20 ticks
            cooldown = (style == CombatStyle.AGGRESSIVE) ? 8 : 10;
            if (!heldItem.method_7960()) {
                if (com.priviza.companion.CompanionEntity.isSword(heldItem.method_7909())) {
                    cooldown = 13;
                } else if (com.priviza.companion.CompanionEntity.isAxe(heldItem.method_7909())) {
                    cooldown = 20;
                } else {
                    cooldown = 13; // default melee
                }
            } else {
                cooldown = 10;
            }
            combatStuckTicks = 0;
        }
        } catch (Exception e) {
            System.err.println("[NOVA-CRASH] doFight() exception: " + e.getMessage());
            e.printStackTrace();
            debugLog("CRASH_RECOVER: " + e.getClass().getSimpleName() + " in doFight() — " + e.getMessage());
            // Reset combat state — don't let a crash leave the companion frozen
            combatTarget = null;
            mode = BehaviorMode.FOLLOWING;
            if (cachedCompanion != null) cachedCompanion.setMode(mode);
        }
    }

}
