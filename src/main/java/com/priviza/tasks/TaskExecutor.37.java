package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;

import net.minecraft.class_1132;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3218;

public class TaskExecutor {

    private static final int MAX_HARVESTS_PER_TICK = 5;

    private boolean tillActive = false;

    private boolean plantingActive = false;

    // Auto-farming phases
    private boolean farmingActive = false;
    private int farmingPhase = 0; // 0=idle, 1=tilling, 2=seeding, 3=placing water, 4=harvesting
    private class_2338 farmCenter = null;
    private int farmRadius = 5;
    private String farmCropType = "wheat";
    private int farmHarvestCount = 0;
    private int farmReplantCount = 0;
    private int farmWaterPlaced = 0;
    private int farmScanTick = 0;
    private boolean farmWaterDone = false;

    // ---- Auto-Farming ----

    /**
     * Start the auto-farming cycle: till → plant → water → harvest loop.
     * The farming runs autonomously until stopFarming() is called.
     */
    public void startFarming(class_310 mc, String cropType, int radius) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Clamp the radius to 1..15, so 0 becomes 1 and 20 becomes 15. This also bounds the
        // harvest scan to at most 31 x 31 columns.
        radius = Math.max(1, Math.min(radius, 15));

        farmCenter = mc.field_1724.method_24515();
        farmRadius = radius;
        // A null or empty crop type falls back to "wheat". Other values are lowercased and trimmed
        // so they can be matched later.
        farmCropType = cropType != null && !cropType.isEmpty() ? cropType.toLowerCase().trim() : "wheat";
        farmHarvestCount = 0;
        farmReplantCount = 0;
        farmWaterPlaced = 0;
        farmWaterDone = false;
        farmScanTick = 0;
        farmingActive = true;
        // The phase is set before tillGround runs. tickFarming then waits in phase 1 until
        // tillActive goes false.
        farmingPhase = 1; // Start with tilling

        // Start tilling
        tillGround(mc, radius);
        debugLog("FARM: Started auto-farming — crop='" + farmCropType + "' radius=" + radius + " center=" + farmCenter.method_23854());
    }

    /** Stop the farming cycle. */
    public void stopFarming() {
        if (!farmingActive) return;
        debugLog("FARM: Stopped — harvested " + farmHarvestCount + ", replanted " + farmReplantCount + ", water placed " + farmWaterPlaced);
        farmingActive = false;
        farmingPhase = 0;
        // Cancel any active task
        if (tillActive) cancelTill();
        // Planting has no cancel routine here, so clearing the flag is the whole stop.
        if (plantingActive) plantingActive = false;
    }

    /** Returns true if farming is currently active. */
    public boolean isFarmingActive() {
        return farmingActive;
    }

    /** Tick the farming cycle. */
    public void tickFarming(class_310 mc, CompanionEntity companion) {
        if (!farmingActive || mc.field_1724 == null || mc.field_1687 == null) return;

        // This counter drives the swing cadence, the phase 3 delay and the harvest interval. Every
        // phase change resets it to 0.
        farmScanTick++;

        switch (farmingPhase) {
            case 1: // TILLING
                if (companion != null) {
                    companion.setStatusText("Tilling soil...");
                }
                if (companion != null && farmScanTick % 2 == 0) {
                    companion.triggerHandSwing();
                }
                if (!tillActive) {
                    debugLog("FARM: Phase 1 (tilling) complete — starting planting");
                    farmingPhase = 2;
                    farmScanTick = 0;
                    // Start planting
                    plantSeeds(mc, farmCropType, farmRadius);
                }
                break;

            case 2: // SEEDING
                if (companion != null) {
                    companion.setStatusText("Planting " + farmCropType + "...");
                }
                if (companion != null && farmScanTick % 2 == 0) {
                    companion.triggerHandSwing();
                }
                if (!plantingActive) {
                    debugLog("FARM: Phase 2 (planting) complete — checking water");
                    farmingPhase = 3;
                    farmScanTick = 0;
                    // Resetting this flag makes the water grid get placed exactly once each time
                    // phase 3 is entered.
                    farmWaterDone = false;
                }
                break;

            case 3: // WATER PLACEMENT
                if (companion != null) {
                    companion.setStatusText("Placing water...");
                }
                if (!farmWaterDone) {
                    placeWaterGrid(mc);
                    farmWaterDone = true;
                    debugLog("FARM: Phase 3 (watering) complete — placed " + farmWaterPlaced + " water sources");
                }
                // The counter is 0 on entry and increments before this check, so phase 3 lasts six
                // calls.
                if (farmScanTick > 5) {
                    // Move to harvest phase
                    farmingPhase = 4;
                    farmScanTick = 0;
                    if (mc.field_1724 != null) {
                        String cName = PriviZaClient.config.companionName;
                        mc.field_1724.method_7353(
                            class_2561.method_30163("§b" + cName + "§a: Farm is set up! Now watching crops and harvesting when ready."), false);
                    }
                    debugLog("FARM: Entering phase 4 (harvest watch) — scanning for mature crops");
                }
                break;

            case 4: // HARVEST WATCHING
                if (companion != null) {
                    companion.setStatusText("Farming — " + farmHarvestCount + " harvested");
                }
                // Mature crops are only scanned on every fifth call of phase 4.
                if (farmScanTick % 5 != 0) return;
                harvestAndReplantMatureCrops(mc, companion);
                break;
        }
    }

    // ---- Farming Helpers ----

    /** Place water sources in a grid pattern across the farm area. */
    private void placeWaterGrid(class_310 mc) {
        if (farmCenter == null || mc.field_1687 == null) return;
        class_1132 server = mc.method_1576();
        if (server == null) return;

        int cx = farmCenter.method_10263();
        int cz = farmCenter.method_10260();

        // Sample one column every 4 blocks. With radius 5 that gives offsets -5, -1 and +3 on each
        // axis, so at most 9 spots.
        for (int x = cx - farmRadius; x <= cx + farmRadius; x += 4) {
            for (int z = cz - farmRadius; z <= cz + farmRadius; z += 4) {
                // Subtract one from the heightmap value to address the topmost block instead of
                // the space above it.
                int surfaceY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
                class_2338 waterPos = new class_2338(x, surfaceY, z);
                class_2680 state = mc.field_1687.method_8320(waterPos);
                if (state.method_26204() == class_2246.field_10362) {
                    // Check if water is already near this farmland (within 4 blocks)
                    boolean hasWater = false;
                    // Look through a 9 x 9 x 3 box around the spot. The labelled break stops all
                    // three loops at the first water found.
                    outer:
                    for (int dx = -4; dx <= 4; dx++) {
                        for (int dz = -4; dz <= 4; dz++) {
                            for (int dy = -1; dy <= 1; dy++) {
                                class_2338 checkPos = new class_2338(x + dx, surfaceY + dy, z + dz);
                                if (mc.field_1687.method_8320(checkPos).method_26204() == class_2246.field_10382) {
                                    hasWater = true;
                                    break outer;
                                }
                            }
                        }
                    }
                    if (!hasWater) {
                        final class_2338 finalWaterPos = waterPos;
                        // The server-side change is deferred to the server thread. The client
                        // world is also set right away so later scans in this run see the water.
                        server.execute(() -> {
                            class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                            if (sw != null) {
                                sw.method_8652(finalWaterPos, class_2246.field_10382.method_9564(), 3);
                            }
                        });
                        mc.field_1687.method_8652(waterPos, class_2246.field_10382.method_9564(), 3);
                        farmWaterPlaced++;
                        debugLog("FARM: Placed water at " + waterPos.method_23854());
                    }
                }
            }
        }
    }

    /** Harvest mature crops and replant. */
    private void harvestAndReplantMatureCrops(class_310 mc, CompanionEntity companion) {
        if (farmCenter == null || mc.field_1687 == null) return;
        class_1132 server = mc.method_1576();
        if (server == null) return;

        int cx = farmCenter.method_10263();
        int cz = farmCenter.method_10260();
        int harvestedThisTick = 0;

        // Every column in the square is checked across 11 heights around the centre. At radius 15
        // that is 31 x 31 x 11 = 10,571 block reads per scan.
        for (int x = cx - farmRadius; x <= cx + farmRadius; x++) {
            for (int z = cz - farmRadius; z <= cz + farmRadius; z++) {
                for (int yOff = -5; yOff <= 5; yOff++) {
                    int y = farmCenter.method_10264() + yOff;
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = mc.field_1687.method_8320(pos);
                    class_2248 block = state.method_26204();

                    boolean isMature = false;
                    boolean isFruitBlock = false;

                    if (block == class_2246.field_10293 || block == class_2246.field_10609 || block == class_2246.field_10247) {
                        // A block of this type that lacks the age property is skipped rather than
                        // failing the scan.
                        try {
                            int age = state.method_11654(class_2741.field_12550);
                            isMature = age >= 7;
                        } catch (Exception ignored) {}
                    } else if (block == class_2246.field_10341) {
                        try {
                            int age = state.method_11654(class_2741.field_12497);
                            isMature = age >= 3;
                        } catch (Exception ignored) {}
                    } else if (block == class_2246.field_46283) {
                        isFruitBlock = true; // Fruit-type block — harvested without replanting
                        isMature = true;
                    } else if (block == class_2246.field_46282) {
                        isFruitBlock = true; // Fruit-type block — harvested without replanting
                        isMature = true;
                    }

                    if (isMature) {
                        final class_2338 harvestPos = pos;
                        final boolean isFruit = isFruitBlock;
                        server.execute(() -> {
                            class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                            if (sw != null) {
                                sw.method_22352(harvestPos, true);
                            }
                        });
                        // Clearing the block on the client at once keeps the next scan from
                        // harvesting it again before the server catches up.
                        mc.field_1687.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                        farmHarvestCount++;
                        harvestedThisTick++;

                        if (companion != null) {
                            companion.triggerHandSwing();
                        }

                        // Replant non-fruit crops on farmland
                        if (!isFruit) {
                            class_2338 below = pos.method_10074();
                            class_2680 belowState = mc.field_1687.method_8320(below);
                            if (belowState.method_26204() == class_2246.field_10362) {
                                // The configured crop is planted, not whatever was just harvested.
                                // If the type does not resolve, the harvest still counts but
                                // nothing is replanted.
                                class_2248 seedBlock = resolveCropBlock(farmCropType);
                                if (seedBlock != null) {
                                    final class_2680 replantState = seedBlock.method_9564();
                                    final class_2338 replantPos = pos;
                                    server.execute(() -> {
                                        class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                                        if (sw != null) {
                                            sw.method_8652(replantPos, replantState, 3);
                                        }
                                    });
                                    mc.field_1687.method_8652(pos, replantState, 3);
                                    farmReplantCount++;
                                }
                            }
                        }

                        debugLog("FARM: Harvested " + (isFruit ? "fruit" : farmCropType) + " at " + pos.method_23854() + (isFruit ? "" : " — replanted"));

                        // At most 5 harvests per scan, which means at most 5 per five ticks.
                        // Returning early here also skips the status report.
                        if (harvestedThisTick >= MAX_HARVESTS_PER_TICK) {
                            debugLog("FARM: Capped at " + MAX_HARVESTS_PER_TICK + " harvests this tick — continuing next tick");
                            return;
                        }
                    }
                }
            }
        }

        // Periodic status report
        if (farmScanTick % 50 == 0 && farmHarvestCount > 0) {
            debugLog("FARM: Status — harvested " + farmHarvestCount + ", replanted " + farmReplantCount);
        }
    }

}
