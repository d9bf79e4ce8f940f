package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import java.util.function.Predicate;

import net.minecraft.class_1132;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_7923;

public class TaskExecutor {

    /** Cached companion entity */
    private CompanionEntity cachedCompanion = null;
    private long globalTick = 0; // Game tick counter


    private final CompanionInventory inventory = new CompanionInventory();

    private boolean flattenActive = false;
    private int flattenTargetY;

    private int flattenMinX, flattenMaxX;
    private int flattenMinZ, flattenMaxZ;

    private int flattenCurrentY;
    private int flattenPhase = 0;

    private int flattenOverhangPass = 0;
    private int flattenBlocksRemoved = 0;
    private int flattenOverhangsRemoved = 0;
    private int flattenBlocksFilled = 0;

    /**
     * Per-tick flatten driver.
     * Phase 0: Strip terrain one layer per tick, descending to flattenTargetY
     * Phase 1: Overhang cleanup (up to 10 passes)
     * Phase 2: Gap filling at Y=flattenTargetY only, using held dirt or cobblestone
     * Gap fills are applied on the server thread (mc.method_1576().execute).
     */
    private void tickFlatten(class_310 mc) {
        // Every phase reads the client world. A tick without one is skipped, and the job resumes
        // later with its state unchanged.
        if (!flattenActive || mc.field_1687 == null) return;

        // The target layer itself is never stripped. Phase 0 ends as soon as flattenCurrentY
        // reaches flattenTargetY, so that layer stays as the floor that phase 2 fills.
        if (flattenPhase == 0) {
            // Break one layer per tick at flattenCurrentY (descending)
            if (flattenCurrentY <= flattenTargetY) {
                // Bounds are inclusive, so minX 10 and maxX 14 give a width of 5.
                int areaW = flattenMaxX - flattenMinX + 1;
                int areaD = flattenMaxZ - flattenMinZ + 1;
                debugLog("FLATTEN: Phase 0 done — removed " + flattenBlocksRemoved + " blocks in " + areaW + "x" + areaD + " area");
                flattenPhase = 1;
                flattenOverhangPass = 0;
                flattenCurrentY = flattenTargetY + 1;
                return;
            }
            int y = flattenCurrentY;
            int layerRemoved = 0;
            int tickBudget = 200; // max blocks per tick
            // The budget counts only blocks actually broken. Air, protected blocks and the two
            // excluded types don't consume it. If all 200 are spent, flattenCurrentY stays put and
            // the next tick rescans the same layer from flattenMinX. A layer with exactly 200
            // breakable blocks is therefore scanned once more before descending.
            for (int x = flattenMinX; x <= flattenMaxX && tickBudget > 0; x++) {
                for (int z = flattenMinZ; z <= flattenMaxZ && tickBudget > 0; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 bs = mc.field_1687.method_8320(pos);
                    if (bs.method_26215()) continue;
                    class_2248 block = bs.method_26204();
                    if (block == class_2246.field_10382 || block == class_2246.field_9987) continue;
                    if (isFlattenProtected(bs)) {
                        debugLog("FLATTEN: Skipping protected block " + class_7923.field_41175.method_10221(block).method_12832() + " at " + pos.method_23854());
                        continue;
                    }
                    breakBlockServerSide(mc, pos);
                    layerRemoved++;
                    flattenBlocksRemoved++;
                    tickBudget--;
                }
            }
            if (layerRemoved > 0) {
                debugLog("FLATTEN: Layer Y=" + y + " — removed " + layerRemoved + " blocks");
            }
            // Only move to next layer if we didn't hit budget
            if (tickBudget > 0) {
                flattenCurrentY--;
            }

        } else if (flattenPhase == 1) {
            // Overhang cleanup — runs up to 10 passes
            int ox1 = flattenMinX - 3, ox2 = flattenMaxX + 3;
            int oz1 = flattenMinZ - 3, oz2 = flattenMaxZ + 3;
            boolean foundFloating = false;
            flattenOverhangPass++;

            // The scan reaches 3 blocks past the square on every side and covers Y from target+1
            // to target+8. A 5x5 area therefore scans 11 x 11 x 8 = 968 positions per pass.
            for (int x = ox1; x <= ox2; x++) {
                for (int z = oz1; z <= oz2; z++) {
                    for (int y = flattenTargetY + 1; y <= flattenTargetY + 5 + 3; y++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 bs = mc.field_1687.method_8320(pos);
                        if (bs.method_26215()) continue;
                        class_2248 block = bs.method_26204();
                        if (block == class_2246.field_9987 || block == class_2246.field_10382) continue;

                        String bid = class_7923.field_41175.method_10221(block).method_12832();
                        // Matching is by substring of the registry path, so any id containing one
                        // of these three words is kept.
                        if (bid.contains("leaves") || bid.contains("log") || bid.contains("vine")) continue;

                        class_2680 below = mc.field_1687.method_8320(pos.method_10074());
                        // A block is removed only when the block directly below is air or the one
                        // block type treated like air here.
                        if (below.method_26215() || below.method_26204() == class_2246.field_10543) {
                            breakBlockServerSide(mc, pos);
                            flattenOverhangsRemoved++;
                            foundFloating = true;
                        }
                    }
                }
            }

            // The phase ends after a pass with no removals or after the 10th pass, whichever comes
            // first. Removing one block can leave the one above unsupported, which is why passes
            // repeat.
            if (!foundFloating || flattenOverhangPass >= 10) {
                debugLog("FLATTEN: Phase 1 done — removed " + flattenOverhangsRemoved + " overhangs in " + flattenOverhangPass + " passes");
                flattenPhase = 2;
                flattenBlocksFilled = 0;
                debugLog("FLATTEN: Starting phase 2 — filling gaps at Y=" + flattenTargetY);
            }

        } else if (flattenPhase == 2) {
            // Non-destructive gap filling — server thread fill if we hold dirt or cobblestone
            int fillBudget = 200;
            boolean filled = false;
            for (int x = flattenMinX; x <= flattenMaxX && fillBudget > 0; x++) {
                for (int z = flattenMinZ; z <= flattenMaxZ && fillBudget > 0; z++) {
                    class_2338 pos = new class_2338(x, flattenTargetY, z);
                    class_2680 bs = mc.field_1687.method_8320(pos);
                    // Only positions reading as air or the air-like type are filled. Any other
                    // block at target Y is left in place.
                    if (!bs.method_26215() && bs.method_26204() != class_2246.field_10543) continue;
                    boolean hasFoundation = false;
                    // A gap is filled only if some block other than air and the two skipped types
                    // lies 1 to 3 blocks below it. Deeper holes stay open.
                    for (int dy = 1; dy <= 3; dy++) {
                        class_2680 below = mc.field_1687.method_8320(pos.method_10087(dy));
                        if (!below.method_26215() && below.method_26204() != class_2246.field_10543 && below.method_26204() != class_2246.field_10382) {
                            hasFoundation = true;
                            break;
                        }
                    }
                    if (!hasFoundation) continue;
                    // Inventory is rechecked for each gap, so dirt is used until it runs out, then
                    // cobblestone. Once both are gone, the remaining gaps are skipped.
                    boolean hasDirt = inventory.countByKeyword("dirt") > 0;
                    boolean hasCobble = !hasDirt && inventory.countByKeyword("cobblestone") > 0;
                    if (!hasDirt && !hasCobble) continue;
                    class_2248 fillBlock = hasDirt ? class_2246.field_10566 : class_2246.field_10445;
                    String removeKeyword = hasDirt ? "dirt" : "cobblestone";
                    // Without an integrated server, nothing is placed, no item is taken and the
                    // budget is not spent.
                    if (mc.method_1576() != null) {
                        final class_2338 fPos = pos;
                        final class_2248 fBlock = fillBlock;
                        // The world set runs later on the server thread, but the item is removed
                        // right away below, so the count drops before the block appears.
                        mc.method_1576().execute(() -> {
                            class_3218 sw = mc.method_1576().method_3847(mc.field_1687.method_27983());
                            if (sw != null) sw.method_8501(fPos, fBlock.method_9564());
                        });
                        inventory.removeByKeyword(removeKeyword, 1);
                        flattenBlocksFilled++;
                        fillBudget--;
                        filled = true;
                    }
                }
            }
            if (filled) {
                debugLog("FLATTEN: Phase 2 — filled " + flattenBlocksFilled + " gaps so far");
            }
            // After one run of phase 2, done
            debugLog("FLATTEN: Complete — removed " + (flattenBlocksRemoved + flattenOverhangsRemoved) + " blocks, filled " + flattenBlocksFilled + " gaps");
            // Gaps beyond the 200-fill budget are not attempted, because the job finishes in this
            // same tick.
            TelemetryManager.recordTaskResult("flatten", "completed", (flattenBlocksRemoved + flattenOverhangsRemoved) + " removed, " + flattenBlocksFilled + " filled");
            flattenActive = false;
            enablePickupMode(null);
        }
    }

    public boolean isFlattenActive() { return flattenActive; }

    /**
     * Telemetry is recorded only while active, so repeated cancels, or a cancel after completion,
     * add no second record. The counters keep their values.
     */
    public void cancelFlatten() {
        if (flattenActive) {
            TelemetryManager.recordTaskResult("flatten", "abandoned", (flattenBlocksRemoved + flattenOverhangsRemoved) + " removed, " + flattenBlocksFilled + " filled");
            debugLog("FLATTEN: Cancelled — removed " + (flattenBlocksRemoved + flattenOverhangsRemoved) + " blocks so far");
            flattenActive = false;
        }
    }

    // =========================================================================
    // SECTION: TILL GROUND (hoe grass/dirt into farmland)
    // =========================================================================

    private boolean tillActive = false;
    private int tillCenterX, tillCenterZ;
    private int tillRadius;
    private int tillTargetY;

    private int tillCurrentX;
    private int tillBlocksTilled = 0;

    private int fishingState = 0;
    private class_2338 fishingSpot = null;
    private int fishingTick = 0;
    private int fishCaught = 0;
    private boolean fishingContinuous = true;
    private int fishingRetryCount = 0;
    private double fishingBobberPrevY = 0.0;
    private int fishingBiteWaitTick = 0;
    private int fishingWaitLimit = 300;
    private class_2338 fishingBobberPos = null;

    /**
     * Till ground — starts a terrain-following till of the square around the player.
     * Each tick slides through one X row; where the surface is a tree part it scans
     * downward to the soil below and tills it. The tree stump remains!
     */
    public void tillGround(class_310 mc, int radius) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // The radius is capped at 500 but has no lower bound. A radius of 0 tills only the
        // player's column. A negative radius puts the start X past maxX, so the next tick
        // completes at once.
        if (radius > 500) { debugLog("TILL: Capped radius from " + radius + " to 500 (max)"); radius = 500; }
        class_2338 playerPos = mc.field_1724.method_24515();
        tillCenterX = playerPos.method_10263();
        tillCenterZ = playerPos.method_10260();
        tillTargetY = playerPos.method_10264() - 1; // Block below the player's feet
        tillRadius = radius;
        tillCurrentX = tillCenterX - radius;
        tillBlocksTilled = 0;
        tillActive = true;
        debugLog("TILL: Starting terrain-following farmland conversion in " + radius + " block radius (player y=" + tillTargetY + ")");
    }

    private void tickTill(class_310 mc) {
        if (!tillActive || mc.field_1687 == null) return;

        int maxX = tillCenterX + tillRadius;

        // One X row is processed per tick. A radius of 3 takes 7 ticks, and the following tick
        // logs completion.
        if (tillCurrentX > maxX) {
            // Done with this area
            debugLog("TILL: Complete — tilled " + tillBlocksTilled + " blocks in " + tillRadius + " block radius");
            tillActive = false;
            return;
        }

        // Process one row (Z-column) per tick
        int rowTilled = 0;
        for (int z = tillCenterZ - tillRadius; z <= tillCenterZ + tillRadius; z++) {
            // Find current surface Y from the heightmap; trees are handled by scanning downward
            int surfaceY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, tillCurrentX, z) - 1;
            class_2338 pos = new class_2338(tillCurrentX, surfaceY, z);
            class_2680 bs = mc.field_1687.method_8320(pos);
            class_2248 block = bs.method_26204();

            // Valid farmland soil blocks
            Predicate<class_2248> isTillableBlock = b ->
                b == class_2246.field_10566 || b == class_2246.field_10219 || b == class_2246.field_10253 ||
                b == class_2246.field_28685 || b == class_2246.field_10520 || b == class_2246.field_10402;

            // If the surfaceY hit a tree stump or anything else untillable,
            // scan downward a maximum of 16 blocks to find the true ground under the roots.
            if (!isTillableBlock.test(block)) {
                // The scan covers up to 16 blocks below the surface. It stops early at the first
                // block that is neither one of the two tagged types, nor collision-free, nor air.
                // If nothing tillable is found, pos and bs still hold the surface block and the
                // column is left alone.
                for (int scanY = surfaceY - 1; scanY >= surfaceY - 16; scanY--) {
                    class_2338 scanPos = new class_2338(tillCurrentX, scanY, z);
                    class_2680 scanState = mc.field_1687.method_8320(scanPos);
                    class_2248 scanBlock = scanState.method_26204();

                    if (isTillableBlock.test(scanBlock)) {
                        pos = scanPos;
                        bs = scanState;
                        block = scanBlock;
                        break;
                    }

                    // Stop scanning at anything that is not a log, leaves, collision-free or air
                    boolean isTreePart = scanState.method_26164(class_3481.field_15475) ||
                                         scanState.method_26164(class_3481.field_15503) ||
                                         scanState.method_26220(mc.field_1687, scanPos).method_1110() ||
                                         scanState.method_26215();
                    if (!isTreePart) {
                        break; 
                    }
                }
                // Re-assign back for the next logic steps
                block = bs.method_26204(); 
            }

            // Don't till directly under the companion
            if (cachedCompanion != null) {
                // Columns whose centre lies within 1.5 blocks horizontally of the companion are
                // skipped, since 2.25 is 1.5 squared. A companion offset by 1.2 in X and 0.9 in Z
                // gives 1.44 + 0.81 = 2.25, which is just outside and gets tilled.
                double cdx = cachedCompanion.method_23317() - (tillCurrentX + 0.5);
                double cdz = cachedCompanion.method_23321() - (z + 0.5);
                if (cdx * cdx + cdz * cdz < 2.25) continue;
            }

            // This repeats the block list in isTillableBlock. The two lists must stay identical,
            // or a block found by the downward scan could still be rejected here.
            boolean isTillable = (block == class_2246.field_10566 || block == class_2246.field_10219 ||
                    block == class_2246.field_10253 || block == class_2246.field_28685 ||
                    block == class_2246.field_10520 || block == class_2246.field_10402);

            if (isTillable) {
                // Check block above is air (or not obstructive)
                class_2338 above = pos.method_10084();
                class_2680 aboveState = mc.field_1687.method_8320(above);
                // The block above counts as clear when it is air, the air-like type,
                // collision-free, or one of the two tagged types. Anything else leaves the soil
                // untilled.
                boolean aboveClear = aboveState.method_26215() ||
                        aboveState.method_26204() == class_2246.field_10543 ||
                        aboveState.method_26220(mc.field_1687, above).method_1110() ||
                        aboveState.method_26164(class_3481.field_15475) ||
                        aboveState.method_26164(class_3481.field_15503);

                if (aboveClear) {
                    class_2680 farmlandState = class_2246.field_10362.method_9564().method_11657(class_2344.field_11009, 1);
                    // needsClear drives both the server-side break with drops and the client-side
                    // clear to air. A plain air or air-like block above needs neither.
                    boolean needsClear = !aboveState.method_26215() && aboveState.method_26204() != class_2246.field_10543;
                    class_1132 server = mc.method_1576();
                    final class_2338 finalPos = pos;
                    final class_2338 finalAbove = above;
                    if (server != null) {
                        // The server and client worlds are written separately. The server change
                        // runs later on its own thread, while the client set below shows the
                        // result at once. Without an integrated server, only the client world
                        // changes.
                        server.execute(() -> {
                            class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                            if (sw != null) {
                                if (needsClear) {
                                    sw.method_22352(finalAbove, true);
                                }
                                sw.method_8652(finalPos, farmlandState, 3);
                            }
                        });
                    }
                    if (needsClear) {
                        mc.field_1687.method_8652(above, class_2246.field_10124.method_9564(), 3);
                    }
                    mc.field_1687.method_8652(pos, farmlandState, 3);
                    rowTilled++;
                    tillBlocksTilled++;
                }
            }
        }

        if (rowTilled > 0) debugLog("TILL: Row X=" + tillCurrentX + " — tilled " + rowTilled + " blocks");
        tillCurrentX++;
    }

    public boolean isTillActive() { return tillActive; }
    
    public void cancelTill() {
        if (tillActive) {
            debugLog("TILL: Cancelled — tilled " + tillBlocksTilled + " blocks so far");
            tillActive = false;
        }
    }

    // =========================================================================
    // SECTION: MASS PLANTING
    // =========================================================================

    private boolean plantingActive = false;
    private int plantCenterX, plantCenterZ;
    private int plantRadius;
    private int plantTargetY;
    private int plantCurrentX;
    private int plantBlocksPlanted = 0;
    private String plantCropType = "wheat";
    /** When true we have run out of seeds and are waiting for the player to toss more */
    private boolean plantWaitingForSeeds = false;
    private long plantSeedWaitStartTick = 0;
    private static final long PLANT_SEED_WAIT_TIMEOUT_TICKS = 20L * 300; // 5 minutes

    /**
     * Plant crops in a rectangular area centered on the player.
     * Scans for suitable ground and plants the requested crop on top.
     */
    public void plantSeeds(class_310 mc, String cropType, int radius) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // The radius is clamped to 1..30. A radius of 0 becomes 1, giving a 3x3 area, and 100
        // becomes 30, giving 61x61.
        radius = Math.max(1, Math.min(radius, 30));
        // Null or empty names fall back to wheat. Any other name is stored as given and only
        // checked against known crops during ticking.
        plantCropType = cropType == null || cropType.isEmpty() ? "wheat" : cropType;
        class_2338 playerPos = mc.field_1724.method_24515();
        plantCenterX = playerPos.method_10263();
        plantCenterZ = playerPos.method_10260();
        plantTargetY = playerPos.method_10264() - 1;
        plantRadius = radius;
        plantCurrentX = plantCenterX - radius;
        plantBlocksPlanted = 0;
        plantWaitingForSeeds = false;
        plantingActive = true;
        debugLog("PLANT: Starting '" + plantCropType + "' in " + radius + " block radius at Y=" + plantTargetY);
    }

    public boolean isPlantingActive() { return plantingActive; }

    /**
     * Plant tracks ground coordinates and places the requested crop block on top.
     * When seeds run out it harvests grass (wheat types), then pauses and asks the
     * player to drop more — rather than silently stopping.
     */
    private void tickPlanting(class_310 mc) {
        if (!plantingActive || mc.field_1687 == null) return;

        // --- Waiting-for-seeds state ---
        if (plantWaitingForSeeds) {
            // The wait is measured in globalTick units from the tick the seeds ran out, so 6000
            // units pass before giving up.
            if (globalTick - plantSeedWaitStartTick > PLANT_SEED_WAIT_TIMEOUT_TICKS) {
                debugLog("PLANT: Seed wait timed out after 5 min — giving up");
                class_310 mc2 = class_310.method_1551();
                if (mc2.field_1724 != null) {
                    String cName = PriviZaClient.config.companionName;
                    mc2.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: Still no seeds — stopping planting."), false);
                }
                plantingActive = false;
                plantWaitingForSeeds = false;
                return;
            }
            // Check every 40 ticks if seeds have been tossed; planting resumes next tick
            if (globalTick % 40 == 0) {
                // Inventory is polled only when globalTick is a multiple of 40, so resuming can
                // lag up to 39 ticks after seeds arrive.
                String seedKw = cropToSeedKeyword(plantCropType);
                if (inventory.countByKeyword(seedKw) > 0) {
                    debugLog("PLANT: Seeds available again — resuming plant (" + inventory.countByKeyword(seedKw) + " seeds)");
                    class_310 mc2 = class_310.method_1551();
                    if (mc2.field_1724 != null) {
                        String cName = PriviZaClient.config.companionName;
                        mc2.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§a: Got seeds! Resuming planting..."), false);
                    }
                    plantWaitingForSeeds = false;
                }
            }
            // Every waiting tick returns here, so no row is scanned until the flag clears.
            return;
        }

        if (plantCurrentX > plantCenterX + plantRadius) {
            debugLog("PLANT: Done — planted " + plantBlocksPlanted + " '" + plantCropType + "' crops");
            plantingActive = false;
            return;
        }

        // The crop is resolved each tick rather than at start. An unknown name stops the job on
        // its first row with nothing planted.
        class_2248 cropBlock = resolveCropBlock(plantCropType);
        if (cropBlock == null) {
            debugLog("PLANT: Unknown crop '" + plantCropType + "' — stopping");
            plantingActive = false;
            return;
        }

        boolean isSugarcane = (cropBlock == class_2246.field_10424);
        boolean isNetherWart = (cropBlock == class_2246.field_9974);

        int rowPlanted = 0;
        for (int z = plantCenterZ - plantRadius; z <= plantCenterZ + plantRadius; z++) {
            // Find suitable ground near plantTargetY
            for (int yOff = -5; yOff <= 5; yOff++) {
                // Ground is searched from 5 below to 5 above the start Y, lowest first. The first
                // qualifying spot with air above is planted, and the column is then done.
                int y = plantTargetY + yOff;
                class_2338 groundPos = new class_2338(plantCurrentX, y, z);

                // Qualify soil: Sugarcane needs a valid base horizontally adjacent to water
                if (isSugarcane) {
                    class_2248 gb = mc.field_1687.method_8320(groundPos).method_26204();
                    boolean validBase = (gb == class_2246.field_10566 || gb == class_2246.field_10219 || gb == class_2246.field_10102 || gb == class_2246.field_10534 || gb == class_2246.field_10362);
                    if (!validBase) continue;
                    boolean waterNearby = false;
                    // Only the four horizontal neighbours count, because up and down are skipped.
                    for (class_2350 dir : class_2350.values()) {
                        if (dir == class_2350.field_11036 || dir == class_2350.field_11033) continue;
                        if (mc.field_1687.method_8320(groundPos.method_10093(dir)).method_26204() == class_2246.field_10382) { waterNearby = true; break; }
                    }
                    if (!waterNearby) continue;
                } else if (isNetherWart) {
                    class_2248 gb = mc.field_1687.method_8320(groundPos).method_26204();
                    boolean validBase = (gb == class_2246.field_10114);
                    if (!validBase) continue;
                } else {
                    // Other crops need farmland
                    class_2248 gb = mc.field_1687.method_8320(groundPos).method_26204();
                    boolean validBase = (gb == class_2246.field_10362);
                    if (!validBase) continue;
                }

                // Check air above
                class_2338 abovePos = groundPos.method_10084();
                if (mc.field_1687.method_8320(abovePos).method_26215()) {
                    // Check seeds available
                    String seedKw = cropToSeedKeyword(plantCropType);
                    // Seeds are counted before every planting, so the job can pause mid-row.
                    // plantCurrentX is not advanced, so after resuming the row is rescanned from
                    // its first Z. Spots already planted then fail the air-above check.
                    if (inventory.countByKeyword(seedKw) <= 0) {
                        // Before giving up, try harvesting grass for seeds (wheat/seeds only)
                        boolean isWheatType = plantCropType.equals("wheat") || plantCropType.equals("hay")
                                || plantCropType.equals("grain") || plantCropType.equals("seeds") || plantCropType.equals("seed");
                        if (isWheatType) {
                            // A positive return ends this tick without advancing X, so the same
                            // row is retried next tick with the harvested seeds.
                            int seedsFound = harvestGrassForSeeds(mc);
                            if (seedsFound > 0) {
                                debugLog("PLANT: Harvested " + seedsFound + " seeds from grass — continuing plant");
                                // Retry this row next tick
                                return;
                            }
                        }
                        // Pause and ask player to restock
                        debugLog("PLANT: Out of '" + seedKw + "' after " + plantBlocksPlanted + " planted — waiting for more seeds");
                        plantWaitingForSeeds = true;
                        plantSeedWaitStartTick = globalTick;
                        class_310 mcMsg = class_310.method_1551();
                        if (mcMsg.field_1724 != null) {
                            String cName = PriviZaClient.config.companionName;
                            mcMsg.field_1724.method_7353(class_2561.method_30163(
                                "§b" + cName + "§e: Out of " + seedKw.replace("_", " ") + "! Drop me more seeds to continue planting."), false);
                        }
                        return;
                    }

                    // Plant the correct block type using server-thread direct set for immediate placement
                    class_2680 cropState = cropBlock.method_9564();
                    final class_2338 finalAbove = abovePos;
                    // One seed is taken even when no integrated server exists, in which case only
                    // the client world changes.
                    final class_1132 server = mc.method_1576();
                    if (server != null) {
                        server.execute(() -> {
                            class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                            if (sw != null) {
                                sw.method_8652(finalAbove, cropState, 3);
                            }
                        });
                    }
                    mc.field_1687.method_8652(abovePos, cropState, 3);
                    inventory.removeByKeyword(seedKw, 1);
                    plantBlocksPlanted++;
                    rowPlanted++;
                    // One crop per column
                    break;
                }
            }
        }

        if (rowPlanted > 0) debugLog("PLANT: Row X=" + plantCurrentX + " — planted " + rowPlanted);
        plantCurrentX++;
    }

    // =========================================================================
    // Resolve crop type to block
    // =========================================================================

    private class_2248 resolveCropBlock(String type) {
        // Null maps to wheat. Otherwise the name is lowercased and trimmed, and the rules are
        // checked in order with the first match winning, so a name containing both wheat and
        // carrot resolves to wheat.
        if (type == null) return class_2246.field_10293;
        type = type.toLowerCase().trim();
        if (type.contains("wheat") || type.contains("hay") || type.equals("grain") || type.equals("seeds") || type.equals("seed") || type.equals("crops") || type.equals("crop")) return class_2246.field_10293;
        if (type.contains("pumpkin")) return class_2246.field_46286;
        if (type.contains("melon")) return class_2246.field_46287;
        if (type.contains("carrot")) return class_2246.field_10609;
        if (type.contains("potato")) return class_2246.field_10247;
        if (type.contains("beet")) return class_2246.field_10341;
        if (type.contains("sugar") || type.contains("cane") || type.equals("sugarcane")) return class_2246.field_10424;
        if (type.contains("nether") || type.contains("wart")) return class_2246.field_9974;
        if (type.contains("torch") || type.contains("torchflower")) return class_2246.field_42749;
        return null;
    }

}
