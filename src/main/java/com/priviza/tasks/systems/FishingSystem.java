/*
 * Drives a companion's fishing session as a tick-driven state machine held in fishingState:
 * startFishing enters state 1, and each call to tickFishing advances fishingTick and dispatches to
 * the handler for the current state. The companion finds a standable block beside water, walks or
 * is teleported there, casts, waits a random number of ticks for a simulated bite, then rolls a
 * catch from a fixed table into its inventory. After a short pause it recasts until the config's
 * per-session cap is reached, the rod breaks, or the session is stopped. fishingTick is a
 * per-state counter that every transition sets back to 0, while fishingBiteWaitTick,
 * fishingRetryCount and fishCaught keep their own counts across ticks. stopFishing, forceReset,
 * resetAll and recoverFromError end a session with different amounts of cleanup.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;

public class FishingSystem implements Recoverable {
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // Fishing state machine
    private int fishingState = 0; // 0=idle, 1=find spot, 2=move to spot, 3=cast, 4=wait for bite, 5=reel in, 6=done
    /**
     * Standing block chosen by findFishingSpot. Navigation and teleport targets aim at its
     * top-centre (x + 0.5, y + 1, z + 0.5). The stop and reset paths leave it as it is;
     * startFishing clears it.
     */
    private class_2338 fishingSpot = null;
    /**
     * Ticks spent in the current state. tickFishing increments it before dispatching, so the first
     * handler call after a transition sees 1. The waits of 5, 2, 10, 40 and 80 used below are
     * counted in it.
     */
    private int fishingTick = 0;

    public int getFishingState() { return fishingState; }

    /**
     * Raw setter with no range check. A value outside 0–6 matches no case in tickFishing, which
     * then only advances fishingTick.
     */
    public void setFishingState(int v) { fishingState = v;
    }

    public void setFishingTick(int v) { fishingTick = v;
    }

    public void setFishCaught(int v) { fishCaught = v;
    }

    public class_2338 getFishingSpot() { return fishingSpot; }

    public void setFishingSpot(class_2338 v) { fishingSpot = v;
    }

    /**
     * The bobber block stays set after reel-in until the next cast, stopFishing, forceReset or
     * resetAll replaces it. At the bite only the companion's render marker is cleared.
     */
    public class_2338 getFishingBobberPos() { return fishingBobberPos; }
    /**
     * Catches this session. Only startFishing and the setter reset it, so it survives forceReset
     * and resetAll, and it is the count that stopFishing announces.
     */
    private int fishCaught = 0;

    public int getFishCaught() { return fishCaught; }
    /**
     * When false, tickFishingDone ends the session after the current catch instead of recasting.
     * startFishing sets it true, and the stop and reset paths set it false.
     */
    private boolean fishingContinuous = true; // always keep fishing until stopped
    public static final int MAX_FISH_PER_SESSION = 50; // safety limit
    /**
     * Counts fall-backs from state 2 to state 1, and the fifth gives up. A successful cast does
     * not clear it; only startFishing, forceReset, resetAll and the setter do, so retries add up
     * across a whole session.
     */
    private int fishingRetryCount = 0; // tracks retries to prevent an endless search loop
    /**
     * Ticks spent waiting for a bite. It is counted separately from fishingTick and compared with
     * fishingWaitLimit.
     */
    private int fishingBiteWaitTick = 0;
    /**
     * Every cast overwrites this with a random 40–99, so 300 is only what getFishingWaitLimit
     * reports before the first cast.
     */
    private int fishingWaitLimit = 300;
    /**
     * Block the bobber is treated as sitting in. Its being non-null also gates the line and splash
     * particles and the XP award after each catch.
     */
    private class_2338 fishingBobberPos = null; // cast position of the bobber

    /**
     * Keeps the executor for its held-item, standability and singleplayer helpers. The shared
     * context is taken from it once and then used for mode, inventory, held item, config and
     * command access.
     */
    public FishingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // --- Fishing state machine ---
    // States: 0=idle, 1=find water, 2=move to spot, 3=cast line, 4=wait for bite, 5=reel in, 6=catch loop
    public void startFishing(class_310 mc) {
        // Does nothing when the client has no player or world. Otherwise every per-session field,
        // including the spot, bobber, counters and retry count, is reset, and state 1 starts the
        // water search on the next tick.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        fishingState = 1;
        fishingSpot = null;
        fishingBobberPos = null;
        fishCaught = 0;
        fishingTick = 0;
        fishingContinuous = true;
        fishingBiteWaitTick = 0;
        fishingRetryCount = 0; // reset on fresh start
        // Switch to fishing mode
        ctx.setMode(BehaviorMode.FISHING);
        // Show a fishing rod in hand
        ctx.setHeldItem(new class_1799(class_1802.field_8378));
        // This STATUS message is the only feedback until tickFishingFindSpot finds water or gives
        // up after 40 ticks.
        HudMessageManager.addHudMessage("Got my fishing rod ready! Looking for water...", HudMessageManager.MessageType.STATUS);
        NovaLogger.debugLog("FISHING: Started \u2014 searching for water within 20 blocks");
    }

    public void stopFishing(class_310 mc) {
        // Returns early when the machine is idle. A second stop, or a stop after a handler has
        // already set state 0, therefore announces nothing, records no telemetry and leaves the
        // held item unchanged.
        if (fishingState == 0) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Stopped \u2014 caught " + fishCaught + " fish this session");
        // Announce total catch
        if (mc.field_1724 != null && fishCaught > 0) {
            String cName = PriviZaClient.cfg().companionName;
            String totalMsg = (fishCaught == 1) ? "Caught 1 fish today! Better than nothing." :
                              (fishCaught < 5) ? "Caught " + fishCaught + " fish today! Not bad for a short session." :
                              (fishCaught < 15) ? "Caught " + fishCaught + " fish today! Good haul." :
                              "Caught " + fishCaught + " fish today! We won't go hungry!";
            HudMessageManager.addHudMessage(totalMsg, HudMessageManager.MessageType.SPOKEN);
        }
        // The session counts as completed when at least one catch was made and as failed
        // otherwise, with the count as detail.
        TelemetryManager.recordTaskResult("fish", fishCaught > 0 ? "completed" : "failed", fishCaught + " caught");
        fishingState = 0;
        fishingContinuous = false;
        fishingBobberPos = null;
        // Unequip fishing rod — return hand to empty
        ctx.setHeldItem(class_1799.field_8037);
        // The companion comes from the client's manager rather than a parameter, so the bobber
        // marker and hand are cleared without the caller passing a companion. A missing manager or
        // companion skips this step.
        com.priviza.companion.CompanionEntity comp = PriviZaClient.companionManager != null ? PriviZaClient.companionManager.getCompanion() : null;
        if (comp != null) {
            comp.setFishingBobberRenderPos(null);
            comp.setMainHandItem(class_1799.field_8037);
        }
    }

    /**
     * True in every non-zero state, including searching and walking before anything is cast.
     */
    public boolean isFishing() { return fishingState != 0; }

    // ==========================================
    // FISHING TICK
    // ==========================================
    public void tickFishing(class_310 mc, CompanionEntity companion) {
        // Skipped while idle or without a player and world. companion may be null: the find, wait,
        // reel and done steps tolerate that, while the move step and the rod check in the cast
        // step end the session.
        if (fishingState == 0 || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        try {

        // Incremented before dispatch, so a handler that resets fishingTick to 0 starts the next
        // state at 1 on the following call.
        fishingTick++;

        switch (fishingState) {
            case 1: tickFishingFindSpot(mc, companion); break;
            case 2: tickFishingMoveToSpot(mc, companion); break;
            case 3: tickFishingCast(mc, companion); break;
            case 4: tickFishingWaitBite(mc, companion); break;
            case 5: tickFishingReel(mc, companion); break;
            case 6: tickFishingDone(mc, companion); break;
        }
        } catch (Exception ex) {
            // Any exception from a handler drops the machine to idle. Only fishingState changes
            // here; the held item, bobber marker and counters keep their values.
            NovaLogger.debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in tickFishing() \u2014 " + ex.getMessage());
            fishingState = 0;
        }
    }

    // ── Fishing sub-tick methods ──

    private void tickFishingFindSpot(class_310 mc, CompanionEntity companion) {
        // Runs every tick until a spot is found. It scans 10 blocks around the companion (or the
        // player when there is no companion), then 30 blocks around the same centre, then 15
        // blocks around the player. A miss at radius 30 checks up to 61 × 61 × 7 = 26,047
        // positions on each of these ticks.
        if (companion != null) companion.setStatusText("Finding water...");
        // Scan for water within 10 blocks
        class_2338 searchCenter = companion != null ? companion.method_24515() : mc.field_1724.method_24515();
        class_2338 found = findFishingSpot(mc, searchCenter, 10);
        if (found == null) {
            // Nothing nearby — try 30 block radius
            found = findFishingSpot(mc, searchCenter, 30);
        }
        // The player-centred scan runs only after both companion-centred scans miss. With no
        // companion, both earlier scans were already centred on the player, so this repeats a
        // smaller part of that area.
        if (found == null && mc.field_1724 != null) {
            // Nothing within 30 blocks of NovaEntity.
            // Scan 15 blocks from PLAYER's position — water near player might not be near NovaEntity.
            class_2338 nearPlayer = findFishingSpot(mc, mc.field_1724.method_24515(), 15);
            if (nearPlayer != null) {
                found = nearPlayer;
            }
        }
        if (found != null) {
            // A found spot moves to state 2 with a fresh tick count. Navigation is requested once
            // here and re-requested afterwards only from state 2's own branches.
            fishingSpot = found;
            fishingState = 2;
            fishingTick = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Found spot at " + found.method_23854() + " \u2014 navigating to water edge");
            if (class_310.method_1551().field_1724 != null) {
                HudMessageManager.addHudMessage(
                    "I found some water! Let's go fish!",
                    HudMessageManager.MessageType.SPOKEN);
            }
            // Navigate NovaEntity onto the fishing spot
            if (companion != null) {
                // Targets the top-centre of the standing block with 0.9 as the last argument, the
                // same value used by every re-navigation in state 2.
                companion.method_5942().method_6337(
                    found.method_10263() + 0.5, found.method_10264() + 1, found.method_10260() + 0.5, 0.9);
            }
        } else if (fishingTick > 40) {
            // No water found within 30 blocks after 2 seconds — give up
            NovaLogger.debugLog("FISHING: No water found within 30 blocks \u2014 giving up");
            // The search repeats on later ticks until fishingTick passes 40, so the session ends
            // on the 41st tick without a spot. The state is set straight to 0, so a later
            // stopFishing skips its cleanup.
            HudMessageManager.addHudMessage(
                "I can't find any water nearby to fish in!",
                HudMessageManager.MessageType.SPOKEN);
            fishingState = 0;
        }
    }

    /**
     * Handles the walk by horizontal distance to the spot's centre, ignoring height. Arriving
     * within 1.5 blocks leads to a cast unless the companion is in water, and at fishingTick 80
     * the companion is teleported onto the spot. Between ticks 31 and 79 it checks every 10 ticks
     * for nearby water to cast early. Example: offsets of (1.0, 1.0) from the centre give sqrt(2)
     * ≈ 1.41, which counts as arrived.
     */
    private void tickFishingMoveToSpot(class_310 mc, CompanionEntity companion) {
        // With no companion or spot there is nothing to walk to, so the session ends at once.
        if (companion == null || fishingSpot == null) {
            fishingState = 0;
            return;
        }
        companion.setStatusText("Walking to water...");
        // Check horizontal distance to fishing spot only
        double dx2 = companion.method_23317() - (fishingSpot.method_10263() + 0.5);
        double dz2 = companion.method_23321() - (fishingSpot.method_10260() + 0.5);
        double horizDist = Math.sqrt(dx2 * dx2 + dz2 * dz2);
        if (horizDist < 1.5) {
            // Before casting, verify we're not standing IN water.
            // If Nova is in water, re-navigate to shore instead of casting from water.
            class_2338 novaFeet = companion.method_24515();
            // This method's standing-in-water test: the block at the companion's position or the
            // block directly below it is water.
            boolean novaInWater = mc.field_1687.method_8320(novaFeet).method_26204() == class_2246.field_10382
                               || mc.field_1687.method_8320(novaFeet.method_10074()).method_26204() == class_2246.field_10382;
            if (novaInWater) {
                NovaLogger.debugLog("FISHING: Arrived threshold met but Nova is in water \u2014 re-navigating to shore");
                // The move stays in state 2 and repeats the navigation request every 10 ticks
                // until the companion is out of the water or 80 ticks have passed.
                if (fishingTick % 10 == 0) { // retry navigation every 0.5s
                    companion.method_5942().method_6337(
                        fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, 0.9);
                }
                // While in water, navigation is re-requested on ticks divisible by 10 and this
                // return keeps state 2 until tick 80. After that the teleport below runs and the
                // cast goes ahead.
                if (fishingTick < 80) return; // stay in state 2 until we're truly on shore
                // Still in water after 80 ticks — teleport onto the spot, as the fallback below does
                companion.method_5808(
                    fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, companion.method_36454(), companion.method_36455());
            }
            fishingState = 3;
            fishingTick = 0;
            companion.method_5942().method_6340();
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: At spot (horizDist=" + String.format("%.1f", horizDist) + "), about to cast");
        } else if (fishingTick == 80) {
            // Stuck walking to fishing spot — teleport as fallback after 4 seconds
            if (fishingSpot != null) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Navigation too slow (20s elapsed) \u2014 teleporting to fishing spot");
                // Fires only at exactly tick 80, since the state changes on the same call. The
                // companion moves to the spot's top-centre with its current yaw and pitch, and
                // casting follows.
                companion.method_5808(
                    fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, companion.method_36454(), companion.method_36455());
                companion.method_5942().method_6340();
                fishingState = 3;
                fishingTick = 0;
                return;
            }
        } else if (fishingTick > 30 && fishingTick <= 80) {
            // Early exit: during ticks 30–80, check if Nova is within 2 blocks of water.
            // Helps when fishingSpot is a few blocks away but water is adjacent — cast from current position.
            // But NEVER cast from inside water — that means she's in the water column.
            if (fishingTick % 10 == 0) { // check every 0.5s
                // Scans a 5 × 5 × 5 cube of 125 blocks around the companion. The !closeToWater
                // loop conditions stop the search at the first water block.
                boolean closeToWater = false;
                class_2338 novaPos = companion.method_24515();
                for (int sx = -2; sx <= 2 && !closeToWater; sx++) {
                    for (int sz = -2; sz <= 2 && !closeToWater; sz++) {
                        for (int sy = -2; sy <= 2 && !closeToWater; sy++) {
                            if (mc.field_1687.method_8320(novaPos.method_10069(sx, sy, sz)).method_26204() == class_2246.field_10382) {
                                closeToWater = true;
                            }
                        }
                    }
                }
                if (closeToWater) {
                    // Check if Nova is actually IN the water — if so, she needs to get out first
                    class_2338 novaFeetEarly = companion.method_24515();
                    // Even with water within 2 blocks, an early cast is refused while the
                    // companion stands in water; the walk toward fishingSpot then continues.
                    boolean inWaterEarly = mc.field_1687.method_8320(novaFeetEarly).method_26204() == class_2246.field_10382
                                        || mc.field_1687.method_8320(novaFeetEarly.method_10074()).method_26204() == class_2246.field_10382;
                    if (!inWaterEarly) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Within 5 blocks of water after " + fishingTick + " ticks \u2014 casting early from here");
                        fishingState = 3;
                        fishingTick = 0;
                        companion.method_5942().method_6340();
                        return;
                    }
                }
                // Not close to water yet or standing in water — keep going
                return;
            }
        } else {
            // Check if water is within a few blocks of CURRENT position (not fishingSpot)
            if (fishingTick > 60) {
                // Widens to a 7 × 7 × 5 box around the companion. Finding water leads to a cast
                // from here, or to a new search when the companion is standing in it.
                boolean nearWater = false;
                class_2338 novaPos = companion.method_24515();
                for (int sx = -3; sx <= 3 && !nearWater; sx++) {
                    for (int sz = -3; sz <= 3 && !nearWater; sz++) {
                        for (int sy = -2; sy <= 2 && !nearWater; sy++) {
                            if (mc.field_1687.method_8320(novaPos.method_10069(sx, sy, sz)).method_26204() == class_2246.field_10382) {
                                nearWater = true;
                            }
                        }
                    }
                }
                if (nearWater) {
                    // Check if Nova is standing IN the water.
                    // If so, retry the spot search, and give up after 5 retries.
                    class_2338 novaFeetTimeout = companion.method_24515();
                    boolean novaInWaterTimeout = mc.field_1687.method_8320(novaFeetTimeout).method_26204() == class_2246.field_10382
                        || mc.field_1687.method_8320(novaFeetTimeout.method_10074()).method_26204() == class_2246.field_10382;
                    if (novaInWaterTimeout) {
                        // Each fall-back to the search state adds one retry, and the fifth gives
                        // up with a message instead of searching again. Earlier retries in the
                        // same session count toward this limit.
                        fishingRetryCount++;
                        if (fishingRetryCount >= 5) {
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: #38 fix \u2014 stuck in water after " + fishingRetryCount + " retries, giving up");
                            class_310 mcMsg = class_310.method_1551();
                            if (mcMsg.field_1724 != null)
                                HudMessageManager.addHudMessage("I can't find a dry spot to fish from! Try a different area.", HudMessageManager.MessageType.SPOKEN);
                            fishingState = 0;
                            return;
                        }
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Near water but standing in it \u2014 retrying spot search (attempt " + fishingRetryCount + ")");
                        // Returning to state 1 repeats the whole ring search from the companion's
                        // current position, which can pick the same spot again.
                        fishingState = 1; // retry spot search
                        fishingTick = 0;
                        return;
                    }
                    // Close enough to water and standing on shore — cast from here
                    NovaLogger.debugLog("FISHING: Couldn't reach exact spot but near water \u2014 casting from here");
                    fishingState = 3;
                    fishingTick = 0;
                    return;
                }
                // No water nearby — retry spot search (limited retries)
                fishingRetryCount++;
                // The same five-retry limit applies when there is no water near the current
                // position at all.
                if (fishingRetryCount >= 5) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: #38 fix \u2014 no water found after " + fishingRetryCount + " retries, giving up");
                    class_310 mcMsg = class_310.method_1551();
                    if (mcMsg.field_1724 != null)
                        HudMessageManager.addHudMessage("I can't find water to fish in around here!", HudMessageManager.MessageType.SPOKEN);
                    fishingState = 0;
                    return;
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Could not reach fishing spot \u2014 retrying search (attempt " + fishingRetryCount + ")");
                fishingState = 1;
                fishingTick = 0;
                return;
            }
            // Re-issue navigation periodically
            if (fishingTick % 40 == 0) {
                // Re-requests navigation to the spot's top-centre on ticks divisible by 40.
                companion.method_5942().method_6337(
                    fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, 0.9);
            }
        }
    }

    /**
     * Waits until fishingTick reaches 5, then makes sure a rod is in hand and faces the water
     * beside fishingSpot. It picks a landing block 3–5 blocks ahead, plays the cast sound, and
     * moves to state 4 with a fresh random bite delay. tickFishingDone re-enters this for every
     * recast, so the rod check, facing and landing choice repeat for each catch.
     */
    private void tickFishingCast(class_310 mc, CompanionEntity companion) {
        // Short pause before casting
        if (fishingTick < 5) return;

        // Equip fishing rod if not already in hand
        boolean hasRod = equipFishingRod(mc, companion);
        // equipFishingRod may already have crafted a rod before returning true. False means every
        // source failed, and the session ends directly at state 0.
        if (!hasRod) {
            // No rod in inventory, no materials to craft — give up this round
            NovaLogger.debugLog("FISHING: No fishing rod and no materials to craft one \u2014 stopping");
            fishingState = 0;
            return;
        }
        // Face the water next to fishingSpot horizontally, pitched slightly down (-20°) for the cast
        if (fishingSpot != null && companion != null) {
            // Find water adjacent to fishingSpot (shore block → water block direction)
            class_2338 waterBlock = findAdjacentWater(mc, fishingSpot);
            // When no water is beside fishingSpot, the facing step is skipped and the companion's
            // current yaw decides where the bobber lands.
            if (waterBlock != null) {
                // Compute horizontal yaw from NovaEntity position to water block, pitch slightly down
                double dx = waterBlock.method_10263() + 0.5 - companion.method_23317();
                double dz = waterBlock.method_10260() + 0.5 - companion.method_23321();
                // Yaw comes from atan2(-dx, dz) in degrees. Water straight along +z (dx 0, dz 1)
                // gives 0°, and along +x (dx 1, dz 0) gives -90°. field_6283 and method_36456 both
                // receive this angle, and method_36457 receives -20.
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                companion.field_6283 = targetYaw;
                companion.method_36456(targetYaw);
                companion.method_36457(-20f);
            }
        }
        // Play arm swing
        if (companion != null) {
            companion.method_6104(class_1268.field_5808);
        }
        // Compute where the bobber lands
        if (companion != null) {
            // Inverse of the facing formula: x moves by -sin(yaw) and z by cos(yaw). Yaw -90° with
            // a 4-block cast puts the landing point 4 blocks along +x. Offsets are added to the
            // companion's exact position and then floored to a block.
            float yawRad = (float) Math.toRadians(companion.method_36454());
            double castDist = 3.0 + ThreadLocalRandom.current().nextDouble() * 2.0; // 3-5 blocks
            double bobberX = companion.method_23317() + (-Math.sin(yawRad) * castDist);
            double bobberZ = companion.method_23321() + (Math.cos(yawRad) * castDist);
            // Start at the companion's block height in the cast direction, then look for water
            fishingBobberPos = new class_2338(
                (int) Math.floor(bobberX), companion.method_24515().method_10264(), (int) Math.floor(bobberZ));
            // Scan vertically from 2 above to 3 below the cast block to find actual water
            for (int sy = 2; sy >= -3; sy--) {
                // Checks from two blocks above to three below the cast block, top first, and keeps
                // the first water block. If none is water, the landing block stays at the
                // companion's own height.
                class_2338 check = fishingBobberPos.method_10086(sy);
                if (mc.field_1687.method_8320(check).method_26204() == class_2246.field_10382) {
                    fishingBobberPos = check;
                    break;
                }
            }
            // Bobber render target = cast position, slightly above the block
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Bobber position set at " + fishingBobberPos.method_23854());
            // The render marker sits at the landing block's top-centre, the height the wait-phase
            // particles also use.
            companion.setFishingBobberRenderPos(new class_243(
                fishingBobberPos.method_10263() + 0.5, fishingBobberPos.method_10264() + 1.0, fishingBobberPos.method_10260() + 0.5));
        }
        // Play cast sound from NovaEntity position
        if (mc.field_1687 != null && companion != null) {
            mc.field_1687.method_43128(mc.field_1724, companion.method_23317(), companion.method_23318(), companion.method_23321(),
                class_3417.field_14596, class_3419.field_15248, 1.0f, 1.0f);
        }
        // Announced on the first cast and on recasts after every fifth catch. With 0 caught it
        // shows the first text; with 5, 10, 15 … caught it shows 'fish #6', '#11' and so on.
        if (mc.field_1724 != null && (fishCaught == 0 || fishCaught % 5 == 0)) {
            String castMsg = (fishCaught == 0) ? "Casting my line... let's see what we get!" :
                             "Casting again... fish #" + (fishCaught + 1) + ", here we go!";
            HudMessageManager.addHudMessage(castMsg, HudMessageManager.MessageType.SPOKEN);
        }

        // nextInt(60) yields 0–59, so the bite comes after 40 to 99 wait ticks.
        fishingWaitLimit = 40 + ThreadLocalRandom.current().nextInt(60); // 40-99 ticks (2-5 sec)
        fishingState = 4;
        fishingTick = 0;
        fishingBiteWaitTick = 0;
        if (companion != null) companion.setStatusText("Fishing... cast!");
        ctx.setHeldItem(new class_1799(class_1802.field_8378)); // keep rod visually during wait
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Cast! Waiting for bite (limit=" + fishingWaitLimit + " ticks)...");
    }

    /**
     * Called once per tick while waiting. It counts fishingBiteWaitTick up to fishingWaitLimit,
     * drawing line and bobber particles and cycling the status text. Reaching the limit triggers
     * the bite effects and state 5.
     */
    private void tickFishingWaitBite(class_310 mc, CompanionEntity companion) {
        fishingBiteWaitTick++;
        // Status text — vary across the wait phase
        if (companion != null && fishingWaitLimit > 0) {
            // Integer percentage of the wait used, capped at 100. With a limit of 50, tick 41
            // gives 82 and shows the 'something's moving' text. Below 81, the text cycles by the
            // tick count modulo 60 in three 20-tick bands.
            int pct = Math.min(100, fishingBiteWaitTick * 100 / fishingWaitLimit);
            if (pct > 80) {
                companion.setStatusText("Fishing... something's moving!");
            } else if (fishingBiteWaitTick % 60 < 20) {
                companion.setStatusText("Fishing... waiting for a bite");
            } else if (fishingBiteWaitTick % 60 < 40) {
                companion.setStatusText("Fishing... the water is calm");
            } else {
                companion.setStatusText("Fishing... patience...");
            }
        }

        // ── Fishing line particles from NovaEntity position to bobber ──
        if (companion != null && fishingBobberPos != null && mc.field_1687 != null) {
            // The line starts 0.4 blocks ahead of the companion along its yaw and 1.2 above its y
            // position. Its end bobs by sin(tick × 0.1) × 0.1, the same offset the bobber
            // particles use, so line and bobber move together.
            double handX = companion.method_23317() + (-Math.sin(Math.toRadians(companion.method_36454()))) * 0.4;
            double handY = companion.method_23318() + 1.2;
            double handZ = companion.method_23321() + (Math.cos(Math.toRadians(companion.method_36454()))) * 0.4;
            double targetX = fishingBobberPos.method_10263() + 0.5;
            double targetY = fishingBobberPos.method_10264() + 1.0 + Math.sin(fishingBiteWaitTick * 0.1) * 0.1;
            double targetZ = fishingBobberPos.method_10260() + 0.5;
            // Spawn sparse particles along the line (gives a hint of a dashed line)
            for (int lp = 0; lp < 4; lp++) {
                // Four points at t = 0.125, 0.375, 0.625 and 0.875 along the line, spawned on
                // every wait tick.
                double t = (lp + 0.5) / 4.0;
                double lx = handX + (targetX - handX) * t;
                // The t(1 − t) × 0.5 term lowers the middle of the line most: 0.117 at t = 0.375
                // and 0.625, and about 0.055 at the outer points.
                double ly = handY + (targetY - handY) * t - t * (1 - t) * 0.5; // slight sag
                double lz = handZ + (targetZ - handZ) * t;
                mc.field_1713.method_3056(new class_2390(0xCCCCCC, 0.3f), lx, ly, lz, 0, 0, 0);
            }
        }

        // Bobber particles
        if (mc.field_1687 != null && fishingBobberPos != null && fishingBiteWaitTick % 5 == 0) {
            // Runs on every fifth wait tick. The bob has amplitude 0.1 block and a period of 2π /
            // 0.1 ≈ 63 ticks, so a 40-tick wait sees less than one full bob.
            double bobberX = fishingBobberPos.method_10263() + 0.5;
            double waterY = fishingBobberPos.method_10264();
            double bobberZ = fishingBobberPos.method_10260() + 0.5;
            double bobOffset = Math.sin(fishingBiteWaitTick * 0.1) * 0.1;
            double surfaceY = waterY + 1.0 + bobOffset;
            // Particle at bobber surface
            mc.field_1713.method_3056(class_2398.field_11244, bobberX, surfaceY, bobberZ, 0, 0.0, 0);
            // Small upward particle near the bobber
            mc.field_1713.method_3056(class_2398.field_11247, bobberX + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.3,
                waterY + 0.5, bobberZ + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.3, 0, 0.05, 0);
        }

        // Keep the rod in hand throughout the bite wait
        ctx.setHeldItem(new class_1799(class_1802.field_8378));
        // Simulate bite
        if (fishingBiteWaitTick >= fishingWaitLimit) {
            // The bite fires on the tick the counter reaches the limit. The bursts and reel sound
            // are placed at the landing block's top-centre by adding 0.5 to the block coordinates.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Bite! Reeling in after " + fishingBiteWaitTick + " ticks");
            // ── Hand swing + reel sound + particle burst at bite moment ──
            if (companion != null) {
                companion.setStatusText("Bite! Reeling in!");
                companion.method_6104(class_1268.field_5808);
            }
            if (mc.field_1687 != null && fishingBobberPos != null) {
                double bobberX = fishingBobberPos.method_10263();
                double waterY = fishingBobberPos.method_10264();
                double bobberZ = fishingBobberPos.method_10260();
                // Big burst
                for (int i = 0; i < 16; i++) {
                    double ox = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.6;
                    double oz = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.6;
                    mc.field_1713.method_3056(class_2398.field_11202, bobberX + 0.5 + ox, waterY + 1.0, bobberZ + 0.5 + oz, 0, 0.15, 0);
                }
                // Sparkle
                for (int i = 0; i < 6; i++) {
                    double ox = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4;
                    double oz = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4;
                    mc.field_1713.method_3056(class_2398.field_11241, bobberX + 0.5 + ox, waterY + 1.0, bobberZ + 0.5 + oz, 0, 0.1, 0);
                }
                // Rising column from the bobber
                for (int i = 0; i < 8; i++) {
                    double ox = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4;
                    double oz = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.4;
                    mc.field_1713.method_3056(class_2398.field_11240, bobberX + 0.5 + ox, waterY + 1.1, bobberZ + 0.5 + oz, ox * 0.1, 0.08, oz * 0.1);
                }
                // Stationary particles around the bobber
                for (int i = 0; i < 4; i++) {
                    double ox = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.3;
                    double oz = (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.3;
                    mc.field_1713.method_3056(class_2398.field_11239, bobberX + 0.5 + ox, waterY + 1.0, bobberZ + 0.5 + oz, 0, 0, 0);
                }
                // Reel sound (fires from water position)
                mc.field_1687.method_43128(mc.field_1724, bobberX + 0.5, waterY + 1.0, bobberZ + 0.5,
                    class_3417.field_14660, class_3419.field_15248, 1.0f, 1.0f);
            }
            // Only the render marker is cleared. fishingBobberPos stays set, which the XP check in
            // the reel step depends on, and the look-at code below still runs on this call when
            // the wait tick is a multiple of 20.
            fishingState = 5;
            fishingTick = 0;
            if (companion != null) companion.setFishingBobberRenderPos(null); // clear bobber marker on reel-in
        }
        // ── Rotate NovaEntity toward bobber once a second during bite wait ──
        if (companion != null && fishingBiteWaitTick % 20 == 0) {
            // Every 20 wait ticks the companion turns toward the landing block, or toward the
            // water beside fishingSpot when no landing block is set.
            class_2338 lookTarget = (fishingBobberPos != null) ? fishingBobberPos : (fishingSpot != null ? findAdjacentWater(mc, fishingSpot) : null);
            if (lookTarget != null) {
                double dx = (lookTarget.method_10263() + 0.5 - companion.method_23317());
                double dz = (lookTarget.method_10260() + 0.5 - companion.method_23321());
                double dy = (lookTarget.method_10264() + 0.5 - (companion.method_23318() + 1.6));
                float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                double horizDist = Math.sqrt(dx * dx + dz * dz);
                // Pitch works out to atan2(dy, horizontal distance) in degrees, with dy measured
                // from a height of 1.6. A target 3 blocks away whose centre is 1.1 below that
                // height gives about -20.1°. The result is then held within -45° to 45°.
                float targetPitch = (float) -Math.toDegrees(Math.atan2(-dy, horizDist));
                targetPitch = Math.max(targetPitch, -45f); // clamp pitch to ±45°
                targetPitch = Math.min(targetPitch, 45f);
                companion.field_6283 = targetYaw;
                companion.method_36456(targetYaw);
                companion.method_36457(targetPitch);
            }
        }
    }

    /**
     * Waits until fishingTick reaches 2, then rolls one catch and stores it. It counts and
     * announces the catch, may grant the player XP, and wears the held rod before moving to state
     * 6.
     */
    private void tickFishingReel(class_310 mc, CompanionEntity companion) {
        if (fishingTick < 2) return;

        // Swing arm for reel animation
        if (companion != null) companion.triggerHandSwing();

        // Fake loot table
        double roll = ThreadLocalRandom.current().nextDouble();
        String catchItem;
        // Catch odds are 85% fish, 10% junk and 5% treasure. Within fish, cod is 60%, salmon 25%,
        // tropical fish 2% and pufferfish 13%, so overall about 51% cod, 21.25% salmon, 1.7%
        // tropical fish and 11.05% pufferfish.
        if (roll < 0.85) {
            // 85% fish
            double fr = ThreadLocalRandom.current().nextDouble();
            if (fr < 0.60) catchItem = "cod";
            else if (fr < 0.85) catchItem = "salmon";
            else if (fr < 0.87) catchItem = "tropical_fish";
            else catchItem = "pufferfish";
        } else if (roll < 0.95) {
            // 10% junk
            String[] junkTypes = {"lily_pad", "lily_pad", "rotten_flesh", "bone", "leather", "string", "bowl", "stick", "ink_sac", "tripwire_hook", "leather_boots"};
            // lily_pad appears twice among 11 entries, so it is 2/11 of junk catches and each
            // other entry 1/11.
            catchItem = junkTypes[ThreadLocalRandom.current().nextInt(junkTypes.length)];
        } else {
            // 5% treasure
            String[] treasureTypes = {"bow", "fishing_rod", "name_tag", "saddle", "nautilus_shell"};
            // Each of the five treasure entries is equally likely, 1% of all catches each.
            catchItem = treasureTypes[ThreadLocalRandom.current().nextInt(treasureTypes.length)];
        }

        CompanionInventory inventory = ctx.getInventory();
        // Looks the name up in the item registry under the minecraft namespace. When the result is
        // null or equals class_1802.field_8162, nothing is inserted, yet the catch below is still
        // counted and announced.
        class_1792 catchItemObj = class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", catchItem));
        if (catchItemObj != null && catchItemObj != class_1802.field_8162) {
            // Insert into the companion inventory, or drop if it doesn't fit
            class_1799 catchStack = new class_1799(catchItemObj, 1);
            // insertOrDrop receives the context's cached companion, not the companion parameter.
            inventory.insertOrDrop(catchStack, ctx.getCachedCompanion());
        }
        fishCaught++;
        WorldMemory.getInstance().incrementActivity("fishing");
        String catchMsg = getFishingCatchMessage(catchItem, fishCaught);
        // Long texts are cut to 77 characters plus '...', exactly 80.
        if (catchMsg.length() > 80) catchMsg = catchMsg.substring(0, 77) + "...";
        // Announced for catches 1, 2 and 3 and then every third catch (6, 9, 12 …). Catches 4, 5,
        // 7 and 8 reach only the debug log, though 5 also gets its milestone text below.
        boolean shouldAnnounceCatch = (fishCaught <= 3) || (fishCaught % 3 == 0);
        if (shouldAnnounceCatch) HudMessageManager.addHudMessage(catchMsg, HudMessageManager.MessageType.SPOKEN);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Caught " + catchItem + "! Total session: " + fishCaught);
        // Milestone announcements at key catch counts
        if (fishCaught == 5 || fishCaught == 10 || fishCaught == 25 || fishCaught == 50) {
            // Milestones at 5, 10, 25 and 50 catches are announced even when the catch line above
            // was not.
            String milestoneMsg = getFishingMilestoneMessage(fishCaught);
            if (milestoneMsg.length() > 80) milestoneMsg = milestoneMsg.substring(0, 77) + "...";
            HudMessageManager.addHudMessage(milestoneMsg, HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Milestone reached \u2014 " + fishCaught + " fish caught");
        }
        // Fishing XP — give player XP for each fish caught
        if (fishingBobberPos != null) {
            // XP needs the bobber block to be set and one of three conditions: singleplayer, the
            // player passes method_68878, or the client's command tree has more than 15 top-level
            // nodes. The 1–6 points go to @p through the context's server command.
            boolean canXp = TaskExecutor.isSingleplayer();
            if (!canXp && mc.field_1724 != null && mc.method_1562() != null) {
                // In multiplayer, only if the player likely has command access
                int cmdCount = mc.method_1562().method_2886().getRoot().getChildren().size();
                canXp = mc.field_1724.method_68878() || cmdCount > 15;
            }
            if (canXp) {
                int xp = 1 + ThreadLocalRandom.current().nextInt(6); // 1-6 XP per fish
                ctx.executeServerCommand(mc, "xp add @p " + xp + " points");
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Awarded " + xp + " XP to player");
            }
        }
        // Wear down the held fishing rod
        class_1799 heldItem = tasks.getHeldItem();
        // Only a held stack whose registry path contains fishing_rod is worn. Its method_7919
        // value rises by one per catch. When it reaches method_7936, the hand is emptied in both
        // the context and the companion and the session ends at state 0.
        if (heldItem != null && !heldItem.method_7960() && class_7923.field_41178.method_10221(heldItem.method_7909()).method_12832().contains("fishing_rod")) {
            heldItem.method_7974(heldItem.method_7919() + 1);
            if (heldItem.method_7919() >= heldItem.method_7936()) {
                ctx.setHeldItem(class_1799.field_8037);
                if (companion != null) companion.setMainHandItem(class_1799.field_8037);
                HudMessageManager.addHudMessage("My fishing rod broke!", HudMessageManager.MessageType.SPOKEN);
                NovaLogger.debugLog("FISHING: Rod broke from durability");
                fishingState = 0; // stop fishing — no rod
                return;
            }
        }
        // Move to the done state, which decides whether to recast
        fishingState = 6;
        fishingTick = 0;
    }

    /**
     * Shows the running total and waits until fishingTick reaches 10, then either recasts in state
     * 3 or ends the session. Recasting needs fishingContinuous and fewer catches than the config's
     * maxFishPerSession. Hitting the cap ends with a message and a telemetry record marked as the
     * limit; any other case ends quietly with the usual completed or failed record.
     */
    private void tickFishingDone(class_310 mc, CompanionEntity companion) {
        if (companion != null) companion.setStatusText("Caught #" + fishCaught + "!");
        if (fishingTick < 10) return; // 0.5-sec pause between catches

        // Example with a cap of 50: after catch 49 the first branch recasts, and after catch 50
        // the second branch stops. The cap is read from ctx.gcfg() on each call.
        if (fishingContinuous && fishCaught < ctx.gcfg().maxFishPerSession) {
            // Auto re-cast for continuous fishing
            fishingState = 3; // go to cast state
            fishingTick = 0;
            fishingBiteWaitTick = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Ready for next cast (catch #" + (fishCaught + 1) + ")");
        } else if (fishCaught >= ctx.gcfg().maxFishPerSession) {
            // These end paths set state 0 and record telemetry themselves, so a later stopFishing
            // returns at once and does not record the session a second time.
            fishingState = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Safety limit reached (" + ctx.gcfg().maxFishPerSession + " catches) \u2014 auto-stopping");
            class_310 mcRef = class_310.method_1551();
            if (mcRef.field_1724 != null) {
                // Announce final total at session end
                HudMessageManager.addHudMessage("Caught " + fishCaught + " fish! Taking a break. Say 'fish' to start again!", HudMessageManager.MessageType.SPOKEN);
            }
            TelemetryManager.recordTaskResult("fish", "completed", fishCaught + " caught (limit)");
        } else {
            fishingState = 0;
            TelemetryManager.recordTaskResult("fish", fishCaught > 0 ? "completed" : "failed", fishCaught + " caught");
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Done \u2014 caught " + fishCaught + " fish");
        }
    }

    /**
     * Fish and the nautilus shell pick randomly among two or three lines, and the other named ids
     * have fixed lines. Any other id, such as string, bowl or tripwire_hook, falls back to 'Caught
     * a ' plus the id with underscores turned into spaces, e.g. 'Caught a tripwire hook!'.
     */
    private String getFishingCatchMessage(String catchItem, int totalCaught) {
        switch (catchItem) {
            case "cod":
                return switch (ThreadLocalRandom.current().nextInt(3)) {
                    case 0 -> "Caught a cod! That's dinner sorted!";
                    case 1 -> "Another cod! Classic.";
                    default -> "Cod! Nothing fancy, but it'll keep us fed.";
                };
            case "salmon":
                return switch (ThreadLocalRandom.current().nextInt(3)) {
                    case 0 -> "Salmon! That's good eating right there.";
                    case 1 -> "Ooh, a salmon! Nice and pink.";
                    default -> "Fresh salmon! We're eating well tonight.";
                };
            case "tropical_fish":
                return switch (ThreadLocalRandom.current().nextInt(3)) {
                    case 0 -> "A tropical fish! Pretty, but not very filling.";
                    case 1 -> "Tropical fish! Look at those colors!";
                    default -> "Ooh, a tropical fish! Almost too pretty to eat.";
                };
            case "pufferfish":
                return switch (ThreadLocalRandom.current().nextInt(3)) {
                    case 0 -> "Pufferfish... not eating that one!";
                    case 1 -> "A pufferfish?! Yeah, no thanks.";
                    default -> "Pufferfish! Don't let me cook that, trust me.";
                };
            case "lily_pad":
                return "Just a lily pad... back in the water you go.";
            case "leather_boots":
                return "Old boots... someone's been littering.";
            case "bone":
                return "A bone! The fish aren't biting, but the skeletons are.";
            case "rotten_flesh":
                return "Rotten flesh... gross. Why is this in the water?";
            case "name_tag":
                return "A name tag! Score!";
            case "saddle":
                return "A saddle! Someone lost this.";
            case "fishing_rod":
                return "Another fishing rod! Fishing inception.";
            case "bow":
                return "Fished up a bow! Lucky cast.";
            case "nautilus_shell":
                return switch (ThreadLocalRandom.current().nextInt(2)) {
                    case 0 -> "A nautilus shell \u2014 rare find!";
                    default -> "Nautilus shell! These are worth keeping!";
                };
            default:
                return "Caught a " + catchItem.replace("_", " ") + "!";
        }
    }

    /**
     * Texts for the four milestone counts used by the reel step; any other count gets the generic
     * 'N fish caught!' form.
     */
    private String getFishingMilestoneMessage(int count) {
        return switch (count) {
            case 5 -> "That's 5 fish! We're getting the hang of this.";
            case 10 -> "That's 10 fish today! Not bad!";
            case 25 -> "25 fish! I'm basically a professional at this point.";
            case 50 -> "50 fish?! We could open a fish market!";
            default -> count + " fish caught!";
        };
    }

    // Find a fishing spot near position: a standable block with two air blocks above
    // and water directly next to it (N/S/E/W). Searches outward ring by ring.
    private class_2338 findFishingSpot(class_310 mc, class_2338 center, int radius) {
        // Tries the centre first, so a companion already beside water keeps its place. A valid
        // spot passes isSolidStandable, has method_26215 true for the two blocks above it, and has
        // water on one of its four horizontal sides.
        if (tasks.isSolidStandable(mc, center) && mc.field_1687.method_8320(center.method_10084()).method_26215()
                && mc.field_1687.method_8320(center.method_10086(2)).method_26215()
                && findAdjacentWater(mc, center) != null) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Already at valid fishing spot " + center.method_23854());
            return center;
        }
        // Rings grow one block at a time. Within a ring, x runs low to high, then z, then y from
        // -3 to +3, and the first match is returned. The result therefore lies in the innermost
        // square ring that has any valid spot, which is not necessarily the nearest by
        // straight-line distance.
        for (int r = 1; r <= radius; r++) {
            for (int x = center.method_10263() - r; x <= center.method_10263() + r; x++) {
                for (int z = center.method_10260() - r; z <= center.method_10260() + r; z++) {
                    // Only the ring at distance r; inner blocks were checked in earlier rings
                    if (Math.abs(x - center.method_10263()) < r && Math.abs(z - center.method_10260()) < r) continue;
                    // y range ±3 — water body surface can vary more than ±2
                    for (int y = center.method_10264() - 3; y <= center.method_10264() + 3; y++) {
                        class_2338 standPos = new class_2338(x, y, z);
                        if (tasks.isSolidStandable(mc, standPos)
                                && mc.field_1687.method_8320(standPos.method_10084()).method_26215()
                                && mc.field_1687.method_8320(standPos.method_10086(2)).method_26215()
                                && findAdjacentWater(mc, standPos) != null) {
                            return standPos;
                        }
                    }
                }
            }
        }
        // Null when no ring within the radius holds a spot; the caller then tries a wider radius,
        // another centre, or gives up.
        return null;
    }

    /** Check if the companion has enough materials to craft a fishing rod */
    public boolean canCraftFishingRod() {
        // Estimates without changing the inventory. Each log counts as 4 planks, and when fewer
        // than 3 sticks are held and at least 2 planks are available, one conversion of 2 planks
        // into 4 sticks is assumed. Example: 0 sticks, 0 planks and 1 log give 4 planks, then 4
        // sticks, so the answer depends only on having at least 2 string.
        CompanionInventory inventory = ctx.getInventory();
        int sticks = inventory.countByKeyword("stick");
        int string = inventory.countByKeyword("string");
        int planks = inventory.countByKeyword("planks");
        int logs = inventory.countByKeyword("log");
        // Simulate the craft chain
        int simPlanks = planks + logs * 4;
        int simSticks = sticks;
        if (simSticks < 3 && simPlanks >= 2) {
            // At most one plank-to-stick conversion is counted, since planksToUse is capped at 2;
            // (2 / 2) × 4 adds 4 sticks.
            int planksToUse = Math.min(simPlanks, 2);
            simSticks += (planksToUse / 2) * 4;
        }
        return simSticks >= 3 && string >= 2;
    }

    /**
     * Find a water block horizontally adjacent (N/S/E/W) to the given position.
     * Returns the water block position if found, null if no adjacent water.
     */
    public class_2338 findAdjacentWater(class_310 mc, class_2338 pos) {
        // Checks the four neighbours in the array's order and returns the first water block;
        // blocks above or below do not count.
        for (class_2350 dir : new class_2350[]{
                class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11034, class_2350.field_11039}) {
            class_2338 adjacent = pos.method_10093(dir);
            class_2248 b = mc.field_1687.method_8320(adjacent).method_26204();
            if (b == class_2246.field_10382) return adjacent;
        }
        return null;
    }

    /** Equip a fishing rod — check hand and inventory, then craft from own or the player's materials, then give up */
    public boolean equipFishingRod(class_310 mc, CompanionEntity companion) {
        // Tries sources in this order: the companion's main hand, equipment slots 0–19, storage
        // slots, a craft from the companion's own materials, then a craft from the player's sticks
        // and string. The first to succeed sets the context's held item, and also the companion's
        // hand unless the rod came from there, and returns true.
        if (companion == null) return false;
        CompanionInventory inventory = ctx.getInventory();
        // Check active hand slot
        class_1799 held = companion.getMainHandItem();
        // A match is any item whose registry path contains fishing_rod, the same test the reel
        // step uses for wear.
        if (held != null && !held.method_7960()
                && class_7923.field_41178.method_10221(held.method_7909()).method_12832().contains("fishing_rod")) {
            ctx.setHeldItem(held);
            return true;
        }
        // Search companion inventory equipment slots
        class_1799 rod = null;
        // A stack found here is equipped without being taken out of its slot.
        for (int i = 0; i < 20; i++) {
            class_1799 s = inventory.getEquipment(i);
            if (s != null && !s.method_7960()
                    && class_7923.field_41178.method_10221(s.method_7909()).method_12832().contains("fishing_rod")) {
                rod = s; break;
            }
        }
        // Search companion storage
        if (rod == null || rod.method_7960()) {
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (!s.method_7960() && class_7923.field_41178.method_10221(s.method_7909()).method_12832().contains("fishing_rod")) {
                    rod = s; break;
                }
            }
        }
        if (rod != null && !rod.method_7960()) {
            ctx.setHeldItem(rod);
            companion.setMainHandItem(rod);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Equipped fishing rod \u2014 " + class_7923.field_41178.method_10221(rod.method_7909()).method_12832());
            return true;
        }
        // Try to craft from the companion's own materials
        int currentSticks = inventory.countByKeyword("stick");
        int currentString = inventory.countByKeyword("string");
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Material check \u2014 sticks=" + currentSticks + " string=" + currentString + " planks=" + inventory.countByKeyword("planks") + " logs=" + inventory.countByKeyword("log"));
        // Chain: if sticks < 3, try planks → sticks first
        if (currentSticks < 3 && (inventory.countByKeyword("log") > 0 || inventory.countByKeyword("planks") >= 2)) {
            // Converts at most one log into 4 planks, and only when fewer than 2 planks are held,
            // then at most 2 planks into 4 sticks. Example: 1 stick, 0 planks and 2 logs leave 1
            // log, 2 planks and 5 sticks. These conversions stay done even if the string check
            // below fails, so a later call finds the sticks already made.
            if (inventory.countByKeyword("planks") < 2 && inventory.countByKeyword("log") > 0) {
                inventory.removeByKeyword("log", 1);
                inventory.insertOrDrop(new class_1799(class_1802.field_8118, 4), ctx.getCachedCompanion()); // 1 log = 4 planks
                NovaLogger.debugLog("FISHING: Auto-crafted 4 planks from 1 log");
            }
            if (inventory.countByKeyword("planks") >= 2) {
                inventory.removeByKeyword("planks", 2);
                inventory.insertOrDrop(new class_1799(class_1802.field_8600, 4), ctx.getCachedCompanion()); // 2 planks = 4 sticks
                NovaLogger.debugLog("FISHING: Auto-crafted 4 sticks from 2 planks");
            }
        }
        // Now check if we have enough for a fishing rod (3 sticks + 2 string)
        if (inventory.countByKeyword("stick") >= 3 && inventory.countByKeyword("string") >= 2) {
            // Removes 3 sticks and 2 string by keyword, inserts the new rod into the inventory or
            // drops it, and equips that same stack.
            NovaLogger.debugLog("FISHING: Auto-crafting fishing rod from 3 sticks + 2 string");
            inventory.removeByKeyword("stick", 3);
            inventory.removeByKeyword("string", 2);
            class_1799 crafted = new class_1799(class_1802.field_8378, 1);
            inventory.insertOrDrop(crafted, ctx.getCachedCompanion());
            ctx.setHeldItem(crafted);
            companion.setMainHandItem(crafted);
            HudMessageManager.addHudMessage("Crafted a fishing rod!", HudMessageManager.MessageType.SPOKEN);
            return true;
        }
        // Check player for sticks + string
        if (mc.field_1724 != null) {
            // Counts only player stacks whose registry path is exactly stick or string, unlike the
            // keyword counts used for the companion's inventory.
            int playerSticks = 0, playerString = 0;
            class_1661 playerInv = mc.field_1724.method_31548();
            for (int slot = 0; slot < playerInv.method_5439(); slot++) {
                class_1799 stack = playerInv.method_5438(slot);
                if (stack.method_7960()) continue;
                String itemId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
                if (itemId.equals("stick")) playerSticks += stack.method_7947();
                else if (itemId.equals("string")) playerString += stack.method_7947();
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FISHING: Player has " + playerSticks + " sticks, " + playerString + " string");
            if (playerSticks >= 3 && playerString >= 2) {
                // Take materials from player and craft a rod
                int sticksNeeded = 3, stringNeeded = 2;
                // Takes from player slots in order until 3 sticks are removed, then separately
                // until 2 string are removed. The totals checked above ensure both loops reach
                // zero.
                for (int slot = 0; slot < playerInv.method_5439() && sticksNeeded > 0; slot++) {
                    class_1799 stack = playerInv.method_5438(slot);
                    if (stack.method_7960()) continue;
                    if (class_7923.field_41178.method_10221(stack.method_7909()).method_12832().equals("stick")) {
                        int take = Math.min(sticksNeeded, stack.method_7947());
                        stack.method_7934(take);
                        sticksNeeded -= take;
                    }
                }
                for (int slot = 0; slot < playerInv.method_5439() && stringNeeded > 0; slot++) {
                    class_1799 stack = playerInv.method_5438(slot);
                    if (stack.method_7960()) continue;
                    if (class_7923.field_41178.method_10221(stack.method_7909()).method_12832().equals("string")) {
                        int take = Math.min(stringNeeded, stack.method_7947());
                        stack.method_7934(take);
                        stringNeeded -= take;
                    }
                }
                class_1799 crafted = new class_1799(class_1802.field_8378, 1);
                inventory.insertOrDrop(crafted, ctx.getCachedCompanion());
                ctx.setHeldItem(crafted);
                companion.setMainHandItem(crafted);
                HudMessageManager.addHudMessage("Borrowed your sticks and string \u2014 crafted a fishing rod!", HudMessageManager.MessageType.SPOKEN);
                NovaLogger.debugLog("FISHING: Bug #113 \u2014 auto-crafted rod from player's inventory sticks+string");
                return true;
            }
        }
        // No rod, no materials — give up gracefully
        NovaLogger.debugLog("FISHING: No rod in inventory and not enough materials (need 3 sticks + 2 string). Give Nova a rod!");
        // Shown as STATUS while the cast step ends the session. The cast step calls this on every
        // cast, so a rod that goes missing before a recast also ends with this message.
        HudMessageManager.addHudMessage("I need a fishing rod! Give me one, or give me 3 sticks and 2 string to craft one.", HudMessageManager.MessageType.STATUS);
        return false;
    }

    /**
     * Returns to idle without the announcement, telemetry or hand clearing of stopFishing.
     * fishCaught, fishingSpot and fishingTick keep their values, and the companion's bobber marker
     * is cleared.
     */
    public void forceReset() {
        fishingState = 0;
        fishingBobberPos = null;
        fishingContinuous = false;
        fishingBiteWaitTick = 0;
        fishingRetryCount = 0;
        com.priviza.companion.CompanionEntity comp = PriviZaClient.companionManager != null ? PriviZaClient.companionManager.getCompanion() : null;
        if (comp != null) comp.setFishingBobberRenderPos(null);
    }

    /**
     * Clears the pending use-item flag and hands over to startFishing, which starts a new session
     * with its usual resets. An exception from either call leaves the machine idle.
     */
    public void doFish(class_310 client) {
        try {
            ctx.setUseItemPending(false); // clear stale flag before redirecting to state machine
            startFishing(client); // redirect to state-machine fishing
            NovaLogger.debugLog("USE_ITEM: Redirected fish to state-machine fishing system");
        } catch (Exception ex) {
            NovaLogger.debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in doFish() \u2014 " + ex.getMessage());
            fishingState = 0; // reset to idle on error
        }
    }

    public void setFishingBiteWaitTick(int v) { fishingBiteWaitTick = v;
    }

    public void setFishingBobberPos(class_2338 v) { fishingBobberPos = v;
    }

    public void setFishingContinuous(boolean v) { fishingContinuous = v;
    }

    public void setFishingRetryCount(int v) { fishingRetryCount = v;
    }

    public int getFishingWaitLimit() { return fishingWaitLimit; }

    /**
     * Performs the same resets as forceReset.
     */
    public void resetAll() {
        fishingState = 0;
        fishingBobberPos = null;
        fishingContinuous = false;
        fishingBiteWaitTick = 0;
        fishingRetryCount = 0;
        com.priviza.companion.CompanionEntity comp = PriviZaClient.companionManager != null ? PriviZaClient.companionManager.getCompanion() : null;
        if (comp != null) comp.setFishingBobberRenderPos(null);
    }

    /**
     * Recovery goes through stopFishing, which does nothing when the machine is already idle, for
     * example after tickFishing has caught an exception and set state 0.
     */
    @Override
    public void recoverFromError() {
        // Stop fishing and clear the rod and bobber
        stopFishing(class_310.method_1551());
    }
}
