package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public class TaskExecutor {

    private final CompanionInventory inventory = new CompanionInventory();
    // The item currently displayed in hand
    private class_1799 heldItem = class_1799.field_8037;
    // Fishing state: 0=OFF, 1=SCANNING, 2=MOVING, 3=EQUIPPING, 4=CASTING/WAITING, 5=BITE/REELING, 6=RETRIEVING
    private int fishingState = 0;
    private class_2338 fishingSpot = null;
    private int fishingTick = 0;
    private int fishCaught = 0;
    private boolean fishingContinuous = true;
    private int fishingRetryCount = 0;
    private int fishingBiteWaitTick = 0;
    private int fishingWaitLimit = 300;
    private class_2338 fishingBobberPos = null;

    // ===== PLANTING =====
    /** Map a user-requested crop type to the seed item keyword to search in inventory. */
    private String cropToSeedKeyword(String type) {
        // A null crop type falls back to wheat seeds.
        if (type == null) return "wheat_seeds";
        type = type.toLowerCase().trim();
        // The checks run in order and the first match wins, so "wheat" is matched before the
        // others. For example, "sugar beet" gives beetroot_seeds because "beet" is checked before
        // "sugar". "seeds" and "seed" only match exactly, so "melon seeds" still maps to
        // melon_seeds.
        if (type.contains("wheat") || type.contains("hay") || type.equals("seeds") || type.equals("seed")) return "wheat_seeds";
        if (type.contains("pumpkin")) return "pumpkin_seeds";
        if (type.contains("melon")) return "melon_seeds";
        if (type.contains("carrot")) return "carrot";
        if (type.contains("potato")) return "potato";
        if (type.contains("beet")) return "beetroot_seeds";
        if (type.contains("sugar") || type.contains("cane")) return "sugar_cane";
        if (type.contains("nether")) return "nether_wart";
        if (type.contains("torch")) return "torchflower_seeds";
        // An unknown type is returned lowercased and trimmed.
        return type; // use as-is
    }

    /**
     * Clear grass plants in a 3×3×5 area around the player (server and client
     * side) and add one wheat seed to the inventory for each block cleared.
     *
     * @return number of seeds obtained
     */
    private int harvestGrassForSeeds(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) return 0;
        class_2338 playerPos = mc.field_1724.method_24515();
        int seedsAdded = 0;
        net.minecraft.class_1132 server = mc.method_1576();
        // This covers 3×3 columns from 2 below to 2 above the player's block, 45 positions in all.
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                for (int y = -2; y <= 2; y++) {
                    class_2338 pos = playerPos.method_10069(x, y, z);
                    net.minecraft.class_2248 block = mc.field_1687.method_8320(pos).method_26204();
                    boolean isGrass = block == net.minecraft.class_2246.field_10479 || block == net.minecraft.class_2246.field_10214;
                    if (isGrass) {
                        // Break the grass via server side
                        final class_2338 finalPos = pos;
                        // The server-side break is queued on the server thread. Without a local
                        // server, only the client world is changed.
                        if (server != null) server.execute(() -> {
                            net.minecraft.class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                            // Flag 3 is the standard block-update flag pair: notify neighbours and
                            // send the change to clients.
                            if (sw != null) sw.method_8652(finalPos, net.minecraft.class_2246.field_10124.method_9564(), 3);
                        });
                        // Immediately update client-side too
                        mc.field_1687.method_8652(pos, net.minecraft.class_2246.field_10124.method_9564(), 3);
                        // One seed is added per grass block found in the client world, whether or
                        // not the server-side break happens.
                        inventory.insert(new class_1799(net.minecraft.class_1802.field_8317, 1));
                        seedsAdded++;
                        debugLog("PLANT: Harvested grass at " + pos.method_23854() + " → +1 wheat_seed");
                    }
                }
        if (seedsAdded == 0) debugLog("PLANT: No grass found in 3×3 area — out of seeds, stopping");
        return seedsAdded;
    }

    // ===== FISHING =====

    /**
     * Start a fishing session. Nova will find the nearest water, walk to it,
     * equip a fishing rod, and cast repeatedly.
     */
    public void startFishing(class_310 mc) {
        // Without a player and world, nothing is reset and the state stays as it was.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        fishingState = 1; // SCANNING
        fishingSpot = null;
        fishingBobberPos = null;
        fishCaught = 0;
        fishingTick = 0;
        fishingContinuous = true;
        fishingBiteWaitTick = 0;
        // fishingWaitLimit is not reset here, because every cast in EQUIPPING sets it again before
        // state 4 reads it.
        fishingRetryCount = 0; // reset retry counter for new session
        setMode(BehaviorMode.FOLLOWING);
        debugLog("FISHING: Started — searching for water within 20 blocks");
    }

    public void stopFishing(class_310 mc) {
        // Returning early when already off keeps a second stop from recording telemetry twice.
        if (fishingState == 0) return;
        // Reel in if hook is out
        if (fishingState == 4 && mc.field_1724 != null && mc.field_1724.field_7513 != null) {
            mc.field_1761.method_2919(mc.field_1724, class_1268.field_5808);
            debugLog("FISHING: Reeling in before stop");
        }
        debugLog("FISHING: Stopped — caught " + fishCaught + " fish this session");
        // A session counts as "completed" with at least one fish and "failed" otherwise.
        TelemetryManager.recordTaskResult("fish", fishCaught > 0 ? "completed" : "failed", fishCaught + " caught");
        fishingState = 0;
        fishingContinuous = false;
        fishingBobberPos = null;
    }

    public boolean isFishing() { return fishingState != 0; }

    /**
     * State machine tick for fishing.
     *
     * States:
     *  0=OFF, 1=SCANNING, 2=MOVING, 3=EQUIPPING, 4=CASTING/WAITING, 5=BITE/REELING, 6=RETRIEVING
     */
    public void tickFishing(class_310 mc, CompanionEntity companion) {
        // fishingTick counts ticks within the current state: every transition sets it back to 0,
        // and it is incremented once here per call.
        if (fishingState == 0 || mc.field_1724 == null || mc.field_1687 == null) return;

        // Guard the whole tick so any failure stops fishing instead of crashing the client
        try {
        fishingTick++;

        switch (fishingState) {
            // ===== STATE 1: SCANNING — find nearest water source block =====
            case 1: {
                if (companion != null) companion.setStatusText("Finding water...");
                class_2338 searchCenter = companion != null ? companion.method_24515() : mc.field_1724.method_24515();
                // The search runs every tick until a spot is found, with a radius of 20 blocks
                // around the companion, or around the player when there is no companion.
                net.minecraft.class_2338 found = findFishingSpot(mc, searchCenter, 20);
                if (found != null) {
                    fishingSpot = found;
                    fishingState = 2; // MOVING toward the water
                    fishingTick = 0;
                    debugLog("FISHING: Found spot at " + found.method_23854() + " — navigating to water edge");
                    // Navigate to the block above the found spot
                    if (companion != null) {
                        // The target is the centre of the block above the spot (+0.5 on x/z, +1 on
                        // y), so she walks onto it instead of into it.
                        companion.method_5942().method_6337(
                            found.method_10263() + 0.5, found.method_10264() + 1, found.method_10260() + 0.5, 0.9);
                    }
                } else {
                    // No water found — stop and tell the player
                    if (fishingTick > 40) { // Try for ~2 seconds
                        debugLog("FISHING: No water found within 20 blocks — giving up");
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_30163("§b" +
                                PriviZaClient.config.companionName + "§7: I can't find any water nearby to fish in!"), false);
                        }
                        fishingState = 0;
                    }
                }
            } break;

            // ===== STATE 2: MOVING — walk to the fishing spot =====
            case 2: {
                // MOVING cannot make progress without both, so it ends the session without a
                // message or telemetry.
                if (companion == null || fishingSpot == null) { fishingState = 0; break; }
                companion.setStatusText("Walking to water...");

                // Use horizontal distance only — Y can be wrong when terrain changes
                double dx2 = companion.method_23317() - (fishingSpot.method_10263() + 0.5);
                double dz2 = companion.method_23321() - (fishingSpot.method_10260() + 0.5);
                double horizDist = Math.sqrt(dx2 * dx2 + dz2 * dz2);

                // Arrival is judged on horizontal distance only, so a companion within 1.5 blocks
                // at the wrong height still counts as arrived. While she is within that radius but
                // in water, this branch keeps winning, so the 60-tick timeout branches below never
                // run.
                if (horizDist < 1.5) {
                    // Verify Nova isn't standing IN the water before casting
                    net.minecraft.class_2338 novaFeet = companion.method_24515();
                    // Standing in water counts if either the feet block or the block below it
                    // matches. Casting is held back in both cases.
                    boolean novaInWater = mc.field_1687.method_8320(novaFeet).method_26204() == net.minecraft.class_2246.field_10382
                        || mc.field_1687.method_8320(novaFeet.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;
                    if (novaInWater) {
                        debugLog("FISHING: Arrived threshold met but Nova is in water — re-navigating to shore");
                        // Re-navigate to the shore spot every 10 ticks
                        if (fishingTick % 10 == 0) {
                            companion.method_5942().method_6337(
                                fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, 0.9);
                        }
                        // Don't transition to EQUIPPING — stay in MOVING until she's on solid ground
                        break;
                    }
                    fishingState = 3;
                    fishingTick = 0;
                    companion.method_5942().method_6340();
                    debugLog("FISHING: At spot (horizDist=" + String.format("%.1f", horizDist) + "), about to cast");
                } else if (fishingTick > 30 && fishingTick <= 60) {
                    // Early fallback (~1.5 s): if water is within 2 blocks, cast immediately.
                    if (fishingTick % 10 == 0) {
                        boolean closeToWater = false;
                        net.minecraft.class_2338 novaPos30 = companion.method_24515();
                        outer5:
                        for (int sx = -2; sx <= 2; sx++)
                            for (int sz = -2; sz <= 2; sz++)
                                for (int sy = -2; sy <= 2; sy++)
                                    if (mc.field_1687.method_8320(novaPos30.method_10069(sx, sy, sz)).method_26204() == net.minecraft.class_2246.field_10382) {
                                        closeToWater = true; break outer5;
                                    }
                        if (closeToWater) {
                            net.minecraft.class_2338 novaFeetEarly = companion.method_24515();
                            boolean inWaterEarly = mc.field_1687.method_8320(novaFeetEarly).method_26204() == net.minecraft.class_2246.field_10382
                                || mc.field_1687.method_8320(novaFeetEarly.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;
                            if (!inWaterEarly) {
                                debugLog("FISHING: Within 5 blocks of water after " + fishingTick + " ticks — casting early from here");
                                fishingState = 3;
                                fishingTick = 0;
                                companion.method_5942().method_6340();
                            }
                        }
                    }
                } else if (fishingTick > 60) {
                    // Check if there's actually water nearby before giving up
                    // Scan a 7x7x5 area around Nova for water blocks
                    boolean nearWater = false;
                    net.minecraft.class_2338 novaPos = companion.method_24515();
                    outer:
                    for (int sx = -3; sx <= 3; sx++)
                        for (int sz = -3; sz <= 3; sz++)
                            for (int sy = -2; sy <= 2; sy++) {
                                if (mc.field_1687.method_8320(novaPos.method_10069(sx, sy, sz)).method_26204() == net.minecraft.class_2246.field_10382) {
                                    nearWater = true; break outer;
                                }
                            }
                    if (nearWater) {
                        // Guard against an endless MOVING↔SCANNING loop:
                        // after 60 ticks, cast from the current position instead of re-searching.
                        // BUT: don't cast if standing IN water
                        net.minecraft.class_2338 novaFeetTimeout = companion.method_24515();
                        boolean novaInWaterTimeout = mc.field_1687.method_8320(novaFeetTimeout).method_26204() == net.minecraft.class_2246.field_10382
                            || mc.field_1687.method_8320(novaFeetTimeout.method_10074()).method_26204() == net.minecraft.class_2246.field_10382;
                        if (novaInWaterTimeout) {
                            // fishingRetryCount is shared by the in-water and no-water branches,
                            // and only startFishing resets it. Five failures in any mix across the
                            // session end fishing.
                            fishingRetryCount++;
                            if (fishingRetryCount >= 5) {
                                debugLog("FISHING: #38 fix — stuck in water after " + fishingRetryCount + " retries, giving up");
                                net.minecraft.class_310 mcMsg = net.minecraft.class_310.method_1551();
                                if (mcMsg.field_1724 != null)
                                    mcMsg.field_1724.method_7353(net.minecraft.class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§7: I can't find a dry spot to fish from! Try a different area."), false);
                                fishingState = 0; break;
                            }
                            debugLog("FISHING: Near water but standing in it — retrying spot search (attempt " + fishingRetryCount + ")");
                            // fishingSpot keeps its old value here. SCANNING overwrites it once a
                            // new spot is found, and it then has its own 41-tick give-up window.
                            fishingState = 1; // back to SCANNING
                            fishingTick = 0;
                            break;
                        }
                        debugLog("FISHING: Couldn't reach exact spot but near water — casting from here");
                        fishingState = 3; // force EQUIPPING/CASTING with current position
                        fishingTick = 0;
                    } else {
                        // Track retry count so we don't loop forever
                        fishingRetryCount++;
                        if (fishingRetryCount >= 5) {
                            // After 5 failed attempts (~15 seconds), give up
                            debugLog("FISHING: #38 fix — no water found after " + fishingRetryCount + " retries, giving up");
                            net.minecraft.class_310 mcMsg2 = net.minecraft.class_310.method_1551();
                            if (mcMsg2.field_1724 != null)
                                mcMsg2.field_1724.method_7353(net.minecraft.class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§7: I can't find water to fish in around here!"), false);
                            fishingState = 0; break;
                        }
                        // No water found nearby — re-search
                        debugLog("FISHING: Could not reach fishing spot — retrying search (attempt " + fishingRetryCount + ")");
                        fishingState = 1;
                        fishingTick = 0;
                    }
                } else {
                    // Re-path if we went quiet
                    if (fishingTick % 40 == 0) {
                        companion.method_5942().method_6337(
                            fishingSpot.method_10263() + 0.5, fishingSpot.method_10264() + 1, fishingSpot.method_10260() + 0.5, 0.9);
                    }
                }
            } break;

            // ===== STATE 3: EQUIPPING — equip a fishing rod and cast =====
            case 3: {
                // Small delay for navigation to settle
                if (fishingTick < 5) break;

                boolean hasRod = equipFishingRod(mc, companion);
                if (!hasRod) {
                    // No rod available — give up
                    debugLog("FISHING: No fishing rod and no materials to craft one — stopping");
                    fishingState = 0;
                    break;
                }

                // Face the fishing spot
                if (fishingSpot != null && companion != null) {
                    class_2338 waterBlock = findAdjacentWater(mc, fishingSpot);
                    if (waterBlock != null) {
                        double dx = waterBlock.method_10263() + 0.5 - companion.method_23317();
                        double dz = waterBlock.method_10260() + 0.5 - companion.method_23321();
                        // Yaw uses the game's convention: 0° faces +Z and positive angles turn
                        // toward -X. For example, water one block east (dx=1, dz=0) gives
                        // atan2(-1, 0) = -90°.
                        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                        companion.field_6283 = targetYaw;
                        companion.method_36456(targetYaw);
                        companion.method_36457(-20f); // Slightly down to look at water
                    }
                }
                // Trigger hand-swing animation so the visual matches the action
                if (companion != null) companion.triggerHandSwing();

                // Compute the bobber's predicted landing position so particles
                // and sounds can be placed there
                if (companion != null) {
                    // This reads the companion's current yaw. It matches the yaw just set above
                    // only when findAdjacentWater returned a block; otherwise the cast goes the
                    // way she already faces.
                    float yawRad = (float) Math.toRadians(companion.method_36454());
                    // With yaw 0 and castDist 4, the predicted bobber lands 4 blocks toward +Z
                    // from the companion.
                    double castDist = 3.0 + Math.random() * 2.0; // 3–5 blocks
                    double bobberX = companion.method_23317() + (-Math.sin(yawRad)) * castDist;
                    double bobberZ = companion.method_23321() + Math.cos(yawRad) * castDist;
                    // Find the water surface at the predicted x/z
                    fishingBobberPos = new class_2338(
                        (int) Math.floor(bobberX),
                        companion.method_24515().method_10264(),
                        (int) Math.floor(bobberZ)
                    );
                    // Look for water a few blocks up/down
                    for (int sy = 2; sy >= -3; sy--) {
                        net.minecraft.class_2338 check = fishingBobberPos.method_10086(sy);
                        if (mc.field_1687.method_8320(check).method_26204() == net.minecraft.class_2246.field_10382) {
                            fishingBobberPos = check;
                            break;
                        }
                    }
                    debugLog("FISHING: Bobber position set at " + fishingBobberPos.method_23854());
                }

                // Play cast sound at Nova's position
                if (mc.field_1687 != null && companion != null)
                    mc.field_1687.method_43128(null, companion.method_23317(), companion.method_23318(), companion.method_23321(),
                        class_3417.field_14596, class_3419.field_15248, 1.0f, 1.0f);

                // Randomize wait time (40–99 ticks)
                fishingWaitLimit = 40 + (int)(Math.random() * 60);
                fishingState = 4;
                fishingTick = 0;
                fishingBiteWaitTick = 0;
                if (companion != null) companion.setStatusText("Fishing... cast!");
                // Keep fishing rod in hand
                heldItem = new class_1799(class_1802.field_8378);
                debugLog("FISHING: Cast! Waiting for bite (limit=" + fishingWaitLimit + " ticks)...");
            } break;

            // ===== STATE 4: CASTING / WAITING — wait for a bite =====
            case 4: {
                fishingBiteWaitTick++;

                // Status messages based on wait progress
                if (companion != null && fishingWaitLimit > 0) {
                    // The fishingWaitLimit > 0 guard keeps this division safe. For example, 50 of
                    // 60 ticks gives 83%, which is over 80 and shows "something's moving". Below
                    // that, the three messages rotate in 20-tick slices of a 60-tick cycle.
                    int pct = Math.min(100, (fishingBiteWaitTick * 100) / fishingWaitLimit);
                    if (pct > 80) companion.setStatusText("Fishing... something's moving!");
                    else if (fishingBiteWaitTick % 60 < 20) companion.setStatusText("Fishing... waiting for a bite");
                    else if (fishingBiteWaitTick % 60 < 40) companion.setStatusText("Fishing... the water is calm");
                    else companion.setStatusText("Fishing... patience...");
                }

                // Spawn fishing particles at the bobber position near the water
                if (mc.field_1687 != null && fishingBobberPos != null && fishingBiteWaitTick % 5 == 0) {
                    double bobberX = fishingBobberPos.method_10263() + 0.5;
                    double waterY = fishingBobberPos.method_10264();
                    double bobberZ = fishingBobberPos.method_10260() + 0.5;
                    // The bob moves ±0.1 blocks with a period of about 63 ticks (2π / 0.1). That
                    // places the bobber around the top face of the water block, at its y + 1.
                    double bobOffset = Math.sin(fishingBiteWaitTick * 0.1) * 0.1;
                    double surfaceY = waterY + 1.0 + bobOffset;
                    // Small bobbing particle at the water surface
                    mc.field_1713.method_3056(class_2398.field_11244,
                        bobberX, surfaceY, bobberZ,
                        0, 0, 0);
                    // Water splash particle
                    mc.field_1713.method_3056(class_2398.field_11247,
                        bobberX + (Math.random() - 0.5) * 0.3, waterY + 0.5, bobberZ + (Math.random() - 0.5) * 0.3,
                        0, 0.05, 0);
                }

                // Keep held item as fishing rod during wait
                heldItem = new class_1799(class_1802.field_8378);

                // Simulate the bite with particles and sound, without a real bobber entity
                if (fishingBiteWaitTick >= fishingWaitLimit) {
                    debugLog("FISHING: Bite! Reeling in after " + fishingBiteWaitTick + " ticks");
                    if (companion != null) companion.setStatusText("Bite! Reeling in!");

                    // Bite splash particles — burst at bobber position
                    if (mc.field_1687 != null && fishingBobberPos != null) {
                        double bobberX = fishingBobberPos.method_10263();
                        double waterY = fishingBobberPos.method_10264();
                        double bobberZ = fishingBobberPos.method_10260();
                        for (int i = 0; i < 16; i++) {
                            double ox = (Math.random() - 0.5) * 0.6;
                            double oz = (Math.random() - 0.5) * 0.6;
                            mc.field_1713.method_3056(class_2398.field_11202,
                                bobberX + 0.5 + ox, waterY + 1.0, bobberZ + 0.5 + oz,
                                0, 0.15, 0);
                        }
                        for (int i = 0; i < 6; i++) {
                            double ox = (Math.random() - 0.5) * 0.4;
                            double oz = (Math.random() - 0.5) * 0.4;
                            mc.field_1713.method_3056(class_2398.field_11241,
                                bobberX + 0.5 + ox, waterY + 1.0, bobberZ + 0.5 + oz,
                                0, 0.1, 0);
                        }
                        // Splash sound at bobber
                        mc.field_1687.method_43128(null, bobberX + 0.5, waterY + 1.0, bobberZ + 0.5,
                            class_3417.field_14660, class_3419.field_15248, 1.0f, 1.0f);
                    }
                    fishingState = 5;
                    fishingTick = 0;
                }
                // Re-face the water every second to watch the bobber
                if (companion != null && fishingSpot != null && fishingBiteWaitTick % 20 == 0) {
                    class_2338 waterBlock = findAdjacentWater(mc, fishingSpot);
                    if (waterBlock != null) {
                        double dx = waterBlock.method_10263() + 0.5 - companion.method_23317();
                        double dz = waterBlock.method_10260() + 0.5 - companion.method_23321();
                        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                        companion.field_6283 = targetYaw;
                        companion.method_36456(targetYaw);
                    }
                }
            } break;

            // ===== STATE 5: BITE/REELING — caught something! =====
            case 5: {
                // fishingTick was set to 0 on entry and is incremented before the switch. So the
                // first tick here breaks at 1, and the catch is rolled on the second tick.
                if (fishingTick < 2) break; // brief animation beat

                // Trigger hand-swing so the visual matches the catch
                if (companion != null) companion.triggerHandSwing();

                // Roll a simulated catch
                double roll = Math.random();
                String catchItem;
                // Overall odds are fish 85%, junk 10% and treasure 5%. Within fish: cod 51%,
                // salmon 21.25%, tropical fish 1.7% and pufferfish 11.05%.
                if (roll < 0.85) {
                    // Normal fish catches
                    double fr = Math.random();
                    if (fr < 0.60) catchItem = "cod";
                    else if (fr < 0.85) catchItem = "salmon";
                    else if (fr < 0.87) catchItem = "tropical_fish";
                    else catchItem = "pufferfish";
                } else if (roll < 0.95) {
                    // Junk items (lily pads twice as likely)
                    String[] junkTypes = new String[]{"lily_pad", "lily_pad", "rotten_flesh",
                        "bone", "leather", "string", "bowl", "stick",
                        "ink_sac", "tripwire_hook", "leather_boots"};
                    catchItem = junkTypes[(int)(Math.random() * junkTypes.length)];
                } else {
                    // Rare treasure
                    String[] treasureTypes = new String[]{"bow", "fishing_rod", "name_tag", "saddle", "nautilus_shell"};
                    catchItem = treasureTypes[(int)(Math.random() * treasureTypes.length)];
                }

                class_1792 caughtItem = net.minecraft.class_7923.field_41178.method_63535(
                    net.minecraft.class_2960.method_60655("minecraft", catchItem));
                // The item is inserted only when the lookup is non-null and not field_8162.
                // fishCaught and the chat message below still count the catch when nothing is
                // inserted.
                if (caughtItem != null && caughtItem != net.minecraft.class_1802.field_8162) {
                    inventory.insert(new class_1799(caughtItem, 1));
                }
                fishCaught++;
                if (mc.field_1724 != null)
                    mc.field_1724.method_7353(class_2561.method_30163("§b" +
                        PriviZaClient.config.companionName + "§a caught a " + catchItem.replace("_", " ") + "!"), false);
                debugLog("FISHING: Caught " + catchItem + "! Total session: " + fishCaught);

                // Award 1–6 XP to the player through a server command
                if (mc.method_1576() != null && fishingBobberPos != null) {
                    // The range is 1–6 inclusive. The award needs both a local server and a bobber
                    // position set during EQUIPPING.
                    final int xpAmount = 1 + (int)(Math.random() * 6);
                    executeServerCommand(mc, "xp add @p " + xpAmount + " points");
                    debugLog("FISHING: Awarded " + xpAmount + " XP to player");
                }

                // Apply fishing rod durability damage: each catch costs 1 durability
                if (heldItem != null && !heldItem.method_7960()) {
                    String rodId = net.minecraft.class_7923.field_41178.method_10221(heldItem.method_7909()).method_12832();
                    if (rodId.contains("fishing_rod")) {
                        heldItem.method_7974(heldItem.method_7919() + 1);
                        if (heldItem.method_7919() >= heldItem.method_7936()) {
                            // Fishing rod broke
                            heldItem = net.minecraft.class_1799.field_8037;
                            if (companion != null) companion.setMainHandItem(net.minecraft.class_1799.field_8037);
                            if (mc.field_1724 != null)
                                mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("§b" + PriviZaClient.config.companionName + "§c: My fishing rod broke!"), false);
                            debugLog("FISHING: Rod broke from durability");
                            fishingState = 0;
                            break;
                        }
                    }
                }

                // Brief RETRIEVING pause before the next cast
                fishingState = 6;
                fishingTick = 0;
            } break;

            // ===== STATE 6: RETRIEVING — brief pause then recast =====
            case 6: {
                if (companion != null) companion.setStatusText("Caught #" + fishCaught + "!");
                // Brief 0.5 second pause — enough to register the catch
                if (fishingTick < 10) break;

                // While fishingContinuous stays true, sessions loop through states 3→4→5→6 until
                // stopFishing or a failure sets the state to 0.
                if (fishingContinuous) {
                    // Go back to EQUIPPING (will re-face water, recompute bobber pos, and cast)
                    fishingState = 3;
                    fishingTick = 0;
                    fishingBiteWaitTick = 0;
                    debugLog("FISHING: Ready for next cast (catch #" + (fishCaught + 1) + ")");
                } else {
                    fishingState = 0;
                    TelemetryManager.recordTaskResult("fish", fishCaught > 0 ? "completed" : "failed", fishCaught + " caught");
                    debugLog("FISHING: Done — caught " + fishCaught + " fish");
                }
            } break;
        }
        } catch (Exception ex) {
            // Catch any failure during fishing instead of crashing the game
            System.err.println("[NOVA-CRASH] tickFishing() exception: " + ex.getMessage());
            // Any exception in a tick ends the session without calling stopFishing, so no
            // telemetry result is recorded.
            ex.printStackTrace();
            debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in tickFishing() — " + ex.getMessage());
            // Reset to safe state — stop fishing but don't crash
            fishingState = 0;
        }
    }
}
