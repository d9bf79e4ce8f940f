/*
 * Drives a companion's farming work one step per call: turning a square of ground into farmland,
 * planting a crop across a square, and an auto-farm loop that chains tilling, planting, watering
 * and repeated harvest-and-replant. tillGround, startTill, plantSeeds and startFarming only set
 * state; tickTill, tickPlanting and tickFarming must then be called every tick to advance the
 * work. tickFarming never calls tickTill or tickPlanting itself and only waits for tillActive and
 * plantingActive to turn false, so those ticks must run alongside it. Each block change is queued
 * on the server world through TaskExecutor.serverExecute and repeated at once on mc's own world.
 * One-shot helpers cover bone meal use, single-crop harvest with replant, and a spoken farm status
 * report.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Manages all farming operations: tillGround (till/fill area), plantSeeds
 * (auto-plant crops), and auto-farm lifecycle (startFarming/tickFarming/
 * stopFarming) including water placement, harvesting, and replanting.
 *
 * Owns all till/plant/farm state fields. Uses TaskExecutor for shared utilities
 * like serverExecute, getServerWorld, isSingleplayer and breakBlockServerSide.
 */
public class FarmingSystem implements Recoverable {

    /**
     * Gives access to the shared static helpers (serverExecute, getServerWorld, isSingleplayer),
     * block breaking and the movement system; its context is cached in ctx once, in the
     * constructor.
     */
    private final TaskExecutor tasks;
    /**
     * Context supplying the cached companion, the companion inventory, the global tick counter,
     * config and the item-use cooldown and pending flags.
     */
    private final NovaContext ctx;

    // --- Till state ---
    private boolean tillActive = false;
    /**
     * Till job geometry: the square spans tillCenterX ± tillRadius by tillCenterZ ± tillRadius,
     * and tillCurrentX is the next X column to process, moving from the left edge to the right
     * edge by one per tickTill call.
     */
    private int tillCenterX, tillCenterZ, tillRadius, tillTargetY, tillCurrentX;
    /**
     * Running total for the till job, including the fill-in pass done after the last column.
     */
    private int tillBlocksTilled = 0;

    // --- Plant state ---
    private boolean plantingActive = false;
    /**
     * Planting job geometry, laid out like the till fields; plantTargetY is the base height around
     * which each column is searched from -5 to +5.
     */
    private int plantCenterX, plantCenterZ, plantRadius, plantTargetY, plantCurrentX;
    /**
     * Crops planted by the current planting job, used only in log lines.
     */
    private int plantBlocksPlanted = 0;
    /**
     * Free-text crop name, turned into a block by resolveCropBlock and into an inventory keyword
     * by cropToSeedKeyword.
     */
    private String plantCropType = "wheat";

    /**
     * While true, tickPlanting skips planting and only checks the timeout and polls the inventory;
     * plantSeedWaitStartTick holds the global tick at which the wait began.
     */
    private boolean plantWaitingForSeeds = false;
    private long plantSeedWaitStartTick = 0;
    /**
     * Compared with ctx.getGlobalTick(): the wait gives up once more than 6000 ticks have passed
     * since plantSeedWaitStartTick.
     */
    public static final long PLANT_SEED_WAIT_TIMEOUT_TICKS = 6000;

    // --- Farming lifecycle state ---
    private boolean farmingActive = false;
    /**
     * Auto-farm phase: 0 idle, 1 tilling, 2 planting, 3 watering, 4 harvest watch; any other value
     * makes tickFarming do nothing.
     */
    private int farmingPhase = 0;
    /**
     * Fixed when farming starts; the water grid, the harvest scan and the moved planting centre
     * all use it rather than where the player currently stands.
     */
    private class_2338 farmCenter = null;
    /**
     * Clamped to 1..15 by startFarming; the 5 here only applies before the first start.
     */
    private int farmRadius = 5;
    private String farmCropType = "wheat";
    private int farmHarvestCount = 0;
    private int farmReplantCount = 0;
    private int farmWaterPlaced = 0;
    /**
     * Incremented once per tickFarming call and reset to 0 on every phase change, so the safety
     * timeout measures time spent in the current phase, in practice the open-ended harvest-watch
     * phase.
     */
    private int farmScanTick = 0;
    /**
     * Makes phase 3 place the water grid only once, although the phase lasts several ticks.
     */
    private boolean farmWaterDone = false;
    public static final int MAX_FARMING_TICKS = 9000;
    /**
     * farmScanTick value at the last "not ready" announcement; tickFarming waits at least 300 scan
     * ticks between two such messages.
     */
    private int farmLastNotReadyAnnounce = 0;

    /**
     * Needs a TaskExecutor whose getContext() is already usable, since the context is read here
     * and never refreshed.
     */
    public FarmingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // === Till ground ===

    public void tillGround(class_310 mc, int radius) {
        // Cap the radius to keep the area of world modifications bounded
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Example: a requested radius of 800 becomes 500, a square 1001 blocks on a side that
        // tickTill sweeps one column per tick.
        if (radius > 500) {
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("TILL: Capped radius from " + radius + " to 500 (max)");
            radius = 500;
        }
        // The square is centred on the block the player stands in; tillTargetY is set one below
        // the player's feet.
        class_2338 playerPos = mc.field_1724.method_24515();
        this.tillCenterX = playerPos.method_10263();
        this.tillCenterZ = playerPos.method_10260();
        this.tillTargetY = playerPos.method_10264() - 1;
        this.tillRadius = radius;
        // Start at the left edge; the first tickTill call processes column centerX - radius.
        this.tillCurrentX = tillCenterX - radius;
        this.tillBlocksTilled = 0;
        // Only arms the job; nothing changes in the world until tickTill runs.
        this.tillActive = true;
        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("TILL: Starting terrain-following farmland conversion in " + radius + " block radius (player y=" + tillTargetY + ")");
    }

    /**
     * Processes a whole X column of the square per call and then advances tillCurrentX, so a
     * radius of r takes 2r + 1 calls plus one final call for the fill-in pass. Example: radius 2
     * around x=100 handles columns 98 to 102 on five calls and finishes on the sixth.
     */
    public void tickTill(class_310 mc) {
        if (!tillActive || mc.field_1687 == null) return;

        // Past the right edge the sweep is done; the next steps run once and then clear
        // tillActive.
        int maxX = tillCenterX + tillRadius;
        if (tillCurrentX > maxX) {
            // Fill in any blocks under Nova's position that we skipped
            CompanionEntity companion = ctx.getCachedCompanion();
            if (companion != null && mc.field_1687 != null) {
                class_2338 novaFeet = companion.method_24515();
                int fillCount = 0;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        class_2338 checkPos = novaFeet.method_10069(dx, -1, dz);
                        // Keeps the fill-in inside the till square, so a companion standing near
                        // the edge does not till outside it.
                        if (Math.abs(checkPos.method_10263() - tillCenterX) <= tillRadius &&
                            Math.abs(checkPos.method_10260() - tillCenterZ) <= tillRadius) {
                            class_2248 b = mc.field_1687.method_8320(checkPos).method_26204();
                            // Same six tillable block types as the predicate used by the column
                            // loop; unlike the column loop, this pass does not look at the block
                            // above.
                            if (b == class_2246.field_10566 || b == class_2246.field_10219 || b == class_2246.field_10253 ||
                                b == class_2246.field_28685 || b == class_2246.field_10520 || b == class_2246.field_10402) {
                                // The farmland state here and in the column loop sets the
                                // class_2344.field_11009 property to 1.
                                final class_2680 farmlandState = class_2246.field_10362.method_9564().method_11657(class_2344.field_11009, 1);
                                class_2338 fp = checkPos;
                                // The server write is queued and may run later; the local write
                                // below takes effect immediately.
                                TaskExecutor.serverExecute(mc, () -> {
                                    class_3218 sw = TaskExecutor.getServerWorld(mc);
                                    if (sw != null) sw.method_8652(fp, farmlandState, 3);
                                });
                                mc.field_1687.method_8652(checkPos, farmlandState, 3);
                                fillCount++;
                            }
                        }
                    }
                }
                if (fillCount > 0) {
                    if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("TILL: Filled " + fillCount + " skipped blocks under Nova's position");
                    tillBlocksTilled += fillCount;
                }
            }
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("TILL: Complete — tilled " + tillBlocksTilled + " blocks in " + tillRadius + " block radius");
            // tillBlocksTilled is kept after completion so later log lines can report it.
            tillActive = false;
            return;
        }

        // One block per Z in the column is considered, at most one converted per Z.
        int rowTilled = 0;
        for (int z = tillCenterZ - tillRadius; z <= tillCenterZ + tillRadius; z++) {
            // The heightmap gives a height for the column; one below it is the top block, the
            // first place checked for tillable ground.
            int surfaceY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, tillCurrentX, z) - 1;

            class_2338 pos = new class_2338(tillCurrentX, surfaceY, z);
            class_2680 bs = mc.field_1687.method_8320(pos);
            class_2248 block = bs.method_26204();

            // The predicate is rebuilt for every Z but always tests the same six block types.
            Predicate<class_2248> isTillableBlock = b ->
                b == class_2246.field_10566 || b == class_2246.field_10219 || b == class_2246.field_10253 ||
                b == class_2246.field_28685 || b == class_2246.field_10520 || b == class_2246.field_10402;
            if (!isTillableBlock.test(block)) {
                // Scan down through tree parts, non-solid blocks and air to find tillable ground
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
                    boolean isTreePart = scanState.method_26164(class_3481.field_15475) ||
                                        scanState.method_26164(class_3481.field_15503) ||
                                        scanState.method_26220(mc.field_1687, scanPos).method_1110() ||
                                        scanState.method_26215();
                    if (!isTreePart) break;
                }
                block = bs.method_26204();
            }

            // Skips positions whose centre is within 1.5 blocks (2.25 = 1.5²) horizontally of the
            // companion. Example: companion at x=10.3, z=5.1 and the position at (10, 5): centre
            // (10.5, 5.5), giving 0.04 + 0.16 = 0.2 < 2.25, so it is skipped until the fill-in
            // pass.
            CompanionEntity cachedCompanion = ctx.getCachedCompanion();
            if (cachedCompanion != null) {
                double cdx = cachedCompanion.method_23317() - (tillCurrentX + 0.5);
                double cdz = cachedCompanion.method_23321() - (z + 0.5);
                if (cdx * cdx + cdz * cdz < 2.25) continue;
            }

            // Re-tests the block, which may have been replaced by the downward scan.
            boolean isTillable = block == class_2246.field_10566 || block == class_2246.field_10219 ||
                                 block == class_2246.field_10253 || block == class_2246.field_28685 ||
                                 block == class_2246.field_10520 || block == class_2246.field_10402;
            if (isTillable) {
                class_2338 above = pos.method_10084();
                class_2680 aboveState = mc.field_1687.method_8320(above);
                // Tilling goes ahead only when the block above is air, the block type field_10543,
                // has no collision shape, or is in one of the two tags; any solid block above
                // leaves the ground alone.
                boolean aboveClear = aboveState.method_26215() ||
                    aboveState.method_26204() == class_2246.field_10543 ||
                    aboveState.method_26220(mc.field_1687, above).method_1110() ||
                    aboveState.method_26164(class_3481.field_15475) ||
                    aboveState.method_26164(class_3481.field_15503);
                if (aboveClear) {
                    final class_2680 farmlandState = class_2246.field_10362.method_9564().method_11657(class_2344.field_11009, 1);
                    // Anything above other than air or field_10543 is broken on the server
                    // (method_22352 with true) before the farmland is written, and locally
                    // replaced with field_10124.
                    boolean needsClear = !aboveState.method_26215() && aboveState.method_26204() != class_2246.field_10543;
                    class_2338 finalPos = pos;
                    class_2338 finalAbove = above;
                    TaskExecutor.serverExecute(mc, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(mc);
                        if (sw != null) {
                            if (needsClear) sw.method_22352(finalAbove, true);
                            sw.method_8652(finalPos, farmlandState, 3);
                        }
                    });
                    if (needsClear) {
                        mc.field_1687.method_8652(above, class_2246.field_10124.method_9564(), 3);
                    }
                    mc.field_1687.method_8652(pos, farmlandState, 3);
                    rowTilled++;
                    tillBlocksTilled++;
                }
            }
        }
        if (rowTilled > 0 && NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("TILL: Row X=" + tillCurrentX + " — tilled " + rowTilled + " blocks");
        // Advances even when nothing in the column could be tilled, so blocked columns never stall
        // the sweep.
        tillCurrentX++;
    }

    public boolean isTillActive() { return tillActive; }

    /**
     * Like tillGround but with an explicit centre and height and no player check or radius cap;
     * the caller is responsible for a sensible radius.
     */
    public void startTill(int centerX, int centerZ, int targetY, int radius) {
        this.tillCenterX = centerX;
        this.tillCenterZ = centerZ;
        this.tillTargetY = targetY;
        this.tillRadius = radius;
        this.tillCurrentX = centerX - radius;
        this.tillBlocksTilled = 0;
        this.tillActive = true;
    }

    /**
     * Only logs and clears the flag when a job is running; tillBlocksTilled is left as it was.
     */
    public void cancelTill() {
        if (tillActive) {
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("TILL: Cancelled — tilled " + tillBlocksTilled + " blocks so far");
            tillActive = false;
        }
    }

    // === Plant seeds ===

    public void plantSeeds(class_310 mc, String cropType, int radius) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Clamps the radius to 1..30. Example: 50 becomes 30, and 0 or a negative value becomes 1.
        radius = Math.max(1, Math.min(radius, 30));
        // Null or empty falls back to "wheat"; the text is not lowercased here, while
        // resolveCropBlock and cropToSeedKeyword lowercase it themselves.
        plantCropType = (cropType != null && !cropType.isEmpty()) ? cropType : "wheat";

        class_2338 playerPos = mc.field_1724.method_24515();
        plantCenterX = playerPos.method_10263();
        plantCenterZ = playerPos.method_10260();
        // The base height is one below the player's feet, where the ground under crops is
        // expected.
        plantTargetY = playerPos.method_10264() - 1;
        plantRadius = radius;
        plantCurrentX = plantCenterX - radius;
        plantBlocksPlanted = 0;
        // Clears any leftover seed wait from an earlier job so the new job plants straight away.
        plantWaitingForSeeds = false;
        plantingActive = true;

        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("PLANT: Starting '" + plantCropType + "' in " + radius + " block radius at Y=" + plantTargetY);
    }

    /**
     * tickFarming polls this flag to know when its planting phase is over.
     */
    public boolean isPlantingActive() { return plantingActive; }
    /**
     * Sets the flag only; the geometry and counters from the last plantSeeds call stay as they
     * were.
     */
    public void setPlantingActive(boolean v) { this.plantingActive = v; }

    /**
     * Plants at most one crop per Z in the current X column, then advances to the next column;
     * running out of seeds stops the sweep on the current column instead of advancing it.
     */
    public void tickPlanting(class_310 mc) {
        if (!plantingActive || mc.field_1687 == null) return;

        long globalTick = ctx.getGlobalTick();
        CompanionInventory inventory = ctx.getInventory();

        // While waiting, nothing is planted: the call only checks the timeout and, on global ticks
        // divisible by 40, checks whether seeds have appeared.
        if (plantWaitingForSeeds) {
            // Strictly greater than, so the stop comes on the first poll more than 6000 ticks
            // after the wait began.
            if (globalTick - plantSeedWaitStartTick > PLANT_SEED_WAIT_TIMEOUT_TICKS) {
                NovaLogger.debugLog("PLANT: Seed wait timed out after 5 min — giving up");
                class_310 mc2 = class_310.method_1551();
                if (mc2.field_1724 != null) {
                    String cName = PriviZaClient.cfg().companionName;
                    HudMessageManager.addHudMessage("Still no seeds — stopping planting.", HudMessageManager.MessageType.SPOKEN);
                }
                plantingActive = false;
                plantWaitingForSeeds = false;
                return;
            }
            if (globalTick % 40 == 0) {
                String seedKw = cropToSeedKeyword(plantCropType);
                // When seeds are found the flag is cleared and the call still returns, so the
                // unfinished column is rescanned from its first Z on the next call; positions
                // planted before the wait now have a crop above and are skipped.
                if (inventory.countAll(seedKw) > 0) {
                    if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("PLANT: Seeds available again — resuming plant (" + inventory.countAll(seedKw) + " seeds)");
                    class_310 mc2 = class_310.method_1551();
                    if (mc2.field_1724 != null) {
                        String cName = PriviZaClient.cfg().companionName;
                        HudMessageManager.addHudMessage("Got seeds! Resuming planting...", HudMessageManager.MessageType.STATUS);
                    }
                    plantWaitingForSeeds = false;
                }
            }
            return;
        }

        // All columns done: the job ends and plantBlocksPlanted is kept for logging.
        if (plantCurrentX > plantCenterX + plantRadius) {
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("PLANT: Done — planted " + plantBlocksPlanted + " '" + plantCropType + "' crops");
            plantingActive = false;
            return;
        }

        // The crop is resolved on every call, so a crop name changed through setPlantCropType
        // mid-job takes effect on the next column.
        class_2248 cropBlock = resolveCropBlock(plantCropType);
        if (cropBlock == null) {
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("PLANT: Unknown crop '" + plantCropType + "' — stopping");
            plantingActive = false;
            return;
        }

        // Three base rules follow: the sugar-cane block needs one of five ground types next to a
        // field_10382 block, the nether-wart block needs field_10114, and every other crop needs
        // the farmland block.
        boolean isSugarcane = (cropBlock == class_2246.field_10424);
        boolean isNetherWart = (cropBlock == class_2246.field_9974);

        int rowPlanted = 0;
        for (int z = plantCenterZ - plantRadius; z <= plantCenterZ + plantRadius; z++) {
            // Checks heights from plantTargetY - 5 upward; the first height that passes all checks
            // gets the crop, and the break after planting moves on to the next Z.
            for (int yOff = -5; yOff <= 5; yOff++) {
                int y = plantTargetY + yOff;
                class_2338 groundPos = new class_2338(plantCurrentX, y, z);
                class_2338 abovePos = groundPos.method_10084();

                if (isSugarcane) {
                    class_2248 gb = mc.field_1687.method_8320(groundPos).method_26204();
                    boolean validBase = gb == class_2246.field_10566 || gb == class_2246.field_10219 ||
                                        gb == class_2246.field_10102 || gb == class_2246.field_10534 ||
                                        gb == class_2246.field_10362;
                    if (!validBase) continue;
                    boolean waterNearby = false;
                    // Only the directions other than field_11036 and field_11033 count when
                    // looking for the neighbouring field_10382 block.
                    for (class_2350 dir : class_2350.values()) {
                        if (dir == class_2350.field_11036 || dir == class_2350.field_11033) continue;
                        if (mc.field_1687.method_8320(groundPos.method_10093(dir)).method_26204() == class_2246.field_10382) {
                            waterNearby = true; break;
                        }
                    }
                    if (!waterNearby) continue;
                } else if (isNetherWart) {
                    boolean validBase = mc.field_1687.method_8320(groundPos).method_26204() == class_2246.field_10114;
                    if (!validBase) continue;
                } else {
                    boolean validBase = mc.field_1687.method_8320(groundPos).method_26204() == class_2246.field_10362;
                    if (!validBase) continue;
                }

                class_2680 aboveState = mc.field_1687.method_8320(abovePos);
                // The space above the ground must be air; an existing crop, plant or block there
                // skips that height.
                if (!aboveState.method_26215()) continue;

                String seedKw = cropToSeedKeyword(plantCropType);
                // Seeds are checked before each placement, so a job can plant part of a column and
                // then run out mid-column.
                if (inventory.countAll(seedKw) > 0) {
                    final class_2680 cropState = cropBlock.method_9564();
                    class_2338 finalAbove = abovePos;
                    TaskExecutor.serverExecute(mc, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(mc);
                        if (sw != null) sw.method_8652(finalAbove, cropState, 3);
                    });
                    mc.field_1687.method_8652(abovePos, cropState, 3);
                    // One item is taken from the inventory by keyword; when that removes nothing,
                    // the equipped item matching the keyword is consumed instead.
                    if (inventory.removeByKeyword(seedKw, 1) == 0) inventory.consumeEquippedByKeyword(seedKw);
                    plantBlocksPlanted++;
                    rowPlanted++;
                    WorldMemory.getInstance().incrementActivity("farming");
                    break;
                } else {
                    // Only these five exact names qualify; the name is compared as stored, without
                    // lowercasing.
                    boolean isWheatType = plantCropType.equals("wheat") ||
                                         plantCropType.equals("hay") ||
                                         plantCropType.equals("grain") ||
                                         plantCropType.equals("seeds") ||
                                         plantCropType.equals("seed");
                    if (isWheatType) {
                        // Any seeds found return from the call without advancing the column, so
                        // the same column is retried next tick with the new seeds.
                        int seedsFound = harvestGrassForSeeds(mc);
                        if (seedsFound > 0) {
                            if (NovaLogger.isDebugEnabled())
                            NovaLogger.debugLog("PLANT: Harvested " + seedsFound + " seeds from grass — continuing plant");
                            return;
                        }
                    }
                    if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("PLANT: Out of '" + seedKw + "' after " + plantBlocksPlanted + " planted — waiting for more seeds");
                    // Enters the waiting state without advancing plantCurrentX, so planting
                    // resumes in this same column once seeds arrive.
                    plantWaitingForSeeds = true;
                    plantSeedWaitStartTick = globalTick;
                    class_310 mcMsg = class_310.method_1551();
                    if (mcMsg.field_1724 != null) {
                        String cName = PriviZaClient.cfg().companionName;
                        HudMessageManager.addHudMessage("Out of " + seedKw.replace("_", " ") + "! Drop me more seeds to continue planting.", HudMessageManager.MessageType.SPOKEN);
                    }
                    return;
                }
            }
        }
        if (rowPlanted > 0 && NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("PLANT: Row X=" + plantCurrentX + " — planted " + rowPlanted);
        plantCurrentX++;
    }

    /**
     * Maps free-text crop names to a block by checking substrings in a fixed order, so the first
     * matching test wins. Example: "Pumpkin_Seeds" becomes "pumpkin_seeds", which is not exactly
     * "seeds" but contains "pumpkin", giving field_46286; unknown names give null, which stops
     * planting.
     */
    private class_2248 resolveCropBlock(String type) {
        if (type == null) return class_2246.field_10293;
        type = type.toLowerCase().trim();
        if (type.contains("wheat") || type.contains("hay") || type.equals("grain") ||
            type.equals("seeds") || type.equals("seed") || type.equals("crops") || type.equals("crop")) return class_2246.field_10293;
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

    /**
     * Parallel mapping to the inventory keyword used to count and remove seeds. Example: " Carrots
     * " becomes "carrots", which contains "carrot", giving "carrot"; a name matching no test is
     * returned lowercased and trimmed, so the inventory is searched for that text itself.
     */
    private String cropToSeedKeyword(String type) {
        if (type == null) return "wheat_seeds";
        type = type.toLowerCase().trim();
        if (type.contains("wheat") || type.contains("hay") || type.equals("seeds") ||
            type.equals("seed") || type.equals("grain") || type.equals("crops") || type.equals("crop")) return "wheat_seeds";
        if (type.contains("pumpkin")) return "pumpkin_seeds";
        if (type.contains("melon")) return "melon_seeds";
        if (type.contains("carrot")) return "carrot";
        if (type.contains("potato")) return "potato";
        if (type.contains("beet")) return "beetroot_seeds";
        if (type.contains("sugar") || type.contains("cane")) return "sugar_cane";
        if (type.contains("nether")) return "nether_wart";
        if (type.contains("torch")) return "torchflower_seeds";
        return type;
    }

    /**
     * Clears every field_10479 or field_10214 block in a 3×3 column from 2 below to 2 above the
     * player (not the companion), up to 45 positions, adding one field_8317 item per block
     * cleared; returns how many were added.
     */
    private int harvestGrassForSeeds(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) return 0;
        class_2338 playerPos = mc.field_1724.method_24515();
        int seedsAdded = 0;
        CompanionInventory inventory = ctx.getInventory();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -2; y <= 2; y++) {
                    class_2338 pos = playerPos.method_10069(x, y, z);
                    class_2248 block = mc.field_1687.method_8320(pos).method_26204();
                    boolean isGrass = (block == class_2246.field_10479 || block == class_2246.field_10214);
                    if (isGrass) {
                        class_2338 finalPos = pos;
                        TaskExecutor.serverExecute(mc, () -> {
                            class_3218 sw = TaskExecutor.getServerWorld(mc);
                            if (sw != null) sw.method_8652(finalPos, class_2246.field_10124.method_9564(), 3);
                        });
                        mc.field_1687.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                        // The item goes into the companion inventory, or is dropped at the cached
                        // companion when it does not fit.
                        inventory.insertOrDrop(new class_1799(class_1802.field_8317, 1), ctx.getCachedCompanion());
                        seedsAdded++;
                        if (NovaLogger.isDebugEnabled())
                        NovaLogger.debugLog("PLANT: Harvested grass at " + pos.method_23854() + " → +1 wheat_seed");
                    }
                }
            }
        }
        if (seedsAdded == 0) {
            NovaLogger.debugLog("PLANT: No grass found in 3×3 area — out of seeds, stopping");
        }
        return seedsAdded;
    }

    // === Auto-farm ===

    public void startFarming(class_310 mc, String cropType, int radius) {
        // Requires the player and world; otherwise the call does nothing and leaves farmingActive
        // unchanged.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // Clamped to 1..15, so tillGround's 500 cap never applies to farm tilling.
        radius = Math.max(1, Math.min(radius, 15));
        farmCenter = mc.field_1724.method_24515();
        farmRadius = radius;
        // Lowercased and trimmed here, so the exact-name wheat checks in tickPlanting match names
        // such as "Wheat".
        farmCropType = (cropType != null && !cropType.isEmpty()) ? cropType.toLowerCase().trim() : "wheat";
        farmHarvestCount = 0;
        farmReplantCount = 0;
        farmWaterPlaced = 0;
        farmWaterDone = false;
        farmScanTick = 0;
        farmLastNotReadyAnnounce = 0;
        farmingActive = true;

        // tillGround centres on the player's current block, the same position just stored in
        // farmCenter, so the tilled square matches the farm square.
        farmingPhase = 1;
        tillGround(mc, radius);
        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("FARM: Started auto-farming — crop='" + farmCropType + "' radius=" + radius + " center=" + farmCenter.method_23854());
    }

    /**
     * Does nothing when no farm is running, so recoverFromError leaves a plain till or plant job
     * alone.
     */
    public void stopFarming() {
        if (!farmingActive) return;
        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("FARM: Stopped — harvested " + farmHarvestCount + ", replanted " + farmReplantCount + ", water placed " + farmWaterPlaced);
        class_310 mc = class_310.method_1551();
        // The summary is spoken only when at least one crop was harvested.
        if (mc.field_1724 != null && farmHarvestCount > 0) {
            String cName = PriviZaClient.cfg().companionName;
            String cropName = farmCropType.replace("_", " ");
            HudMessageManager.addHudMessage("Done farming! Harvested " + farmHarvestCount + " " + cropName + " and replanted " + farmReplantCount + ".", HudMessageManager.MessageType.SPOKEN);
        }
        farmingActive = false;
        farmingPhase = 0;
        // Ends any till or planting sub-job still running, so they do not carry on after the farm
        // stops.
        if (tillActive) cancelTill();
        if (plantingActive) plantingActive = false;
    }

    public boolean isFarmingActive() { return farmingActive; }
    /**
     * Sets the flag only; counters, phase and farm centre are left as they were.
     */
    public void setFarmingActive(boolean v) { this.farmingActive = v; }
    /**
     * Raw phase jump: farmScanTick is not reset, unlike the phase changes inside tickFarming.
     */
    public void setFarmingPhase(int v) { this.farmingPhase = v; }

    /**
     * Counts crops, mature crops, field_10382 blocks and farmland over the farm square when
     * farming, otherwise a 21×21 square around the player, each from 5 below to 5 above the centre
     * height. Example: radius 10 reads 21 × 21 × 11 = 4851 positions.
     */
    public void checkFarmStatus(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        NovaLogger.debugLog("FARM_CHECK: Player requested farm status check");
        class_2338 center = (farmingActive && farmCenter != null) ? farmCenter : mc.field_1724.method_24515();
        int radius = farmingActive ? farmRadius : 10;
        int totalCrops = 0;
        int readyCrops = 0;
        int waterBlocks = 0;
        int farmlandBlocks = 0;
        for (int x = center.method_10263() - radius; x <= center.method_10263() + radius; x++) {
            for (int z = center.method_10260() - radius; z <= center.method_10260() + radius; z++) {
                for (int yOff = -5; yOff <= 5; yOff++) {
                    int y = center.method_10264() + yOff;
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = mc.field_1687.method_8320(pos);
                    class_2248 block = state.method_26204();
                    if (block == class_2246.field_10362) farmlandBlocks++;
                    if (block == class_2246.field_10382) waterBlocks++;
                    boolean isCrop = false;
                    boolean isMature = false;
                    // Maturity is read from the age property: field_12550 must reach 7, or
                    // field_12497 must reach 3 for field_10341; method_28498 guards blocks that
                    // lack the property.
                    if (block == class_2246.field_10293 || block == class_2246.field_10609 || block == class_2246.field_10247) {
                        isCrop = true;
                        if (state.method_28498(class_2741.field_12550))
                            isMature = state.method_11654(class_2741.field_12550) >= 7;
                    } else if (block == class_2246.field_10341) {
                        isCrop = true;
                        if (state.method_28498(class_2741.field_12497))
                            isMature = state.method_11654(class_2741.field_12497) >= 3;
                    } else if (block == class_2246.field_46287 || block == class_2246.field_46286) {
                        isCrop = true;
                        if (state.method_28498(class_2741.field_12550))
                            isMature = state.method_11654(class_2741.field_12550) >= 7;
                    } else if (block == class_2246.field_46283 || block == class_2246.field_46282) {
                        // Grown fruit blocks always count as ready
                        totalCrops++;
                        readyCrops++;
                    }
                    if (isCrop) {
                        totalCrops++;
                        if (isMature) readyCrops++;
                    }
                }
            }
        }
        String cName = PriviZaClient.cfg().companionName;
        StringBuilder report = new StringBuilder();
        report.append("Farm report! ");
        // The water line is added only when crops exist; the farmland count appears only in the
        // debug log.
        if (totalCrops == 0) {
            report.append("No crops planted nearby.");
        } else {
            report.append(totalCrops).append(" crops planted, ");
            report.append(readyCrops).append(" ready to harvest. ");
            if (waterBlocks > 0) {
                report.append("Water looks good (").append(waterBlocks).append(" sources).");
            } else {
                report.append("No water nearby — crops will grow slowly!");
            }
        }
        HudMessageManager.addHudMessage(report.toString(), HudMessageManager.MessageType.SPOKEN);
        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("FARM_CHECK: crops=" + totalCrops + " ready=" + readyCrops + " water=" + waterBlocks + " farmland=" + farmlandBlocks);
    }

    /**
     * Runs one step of the auto-farm state machine per call; the till and planting work happens in
     * tickTill and tickPlanting, which this method only watches.
     */
    public void tickFarming(class_310 mc, CompanionEntity companion) {
        if (!farmingActive || mc.field_1724 == null || mc.field_1687 == null) return;
        try {
            farmScanTick++;
            // farmScanTick restarts at 0 on every phase change, so this limit applies to the
            // current phase, not to the whole run.
            if (farmScanTick >= ctx.gcfg().maxFarmingTicks) {
                if (NovaLogger.isDebugEnabled())
                NovaLogger.debugLog("FARM: Safety timeout reached (" + ctx.gcfg().maxFarmingTicks + " ticks / ~30 min) — auto-stopping. Harvested " + farmHarvestCount + " crops.");
                String cName = PriviZaClient.cfg().companionName;
                HudMessageManager.addHudMessage("Farmed for 30 minutes! Harvested " + farmHarvestCount + " crops. Say 'farm' to start again!", HudMessageManager.MessageType.SPOKEN);
                // Clears the flags directly rather than calling stopFarming, so no summary message
                // is added and any till or planting sub-job is left as it was.
                farmingActive = false;
                farmingPhase = 0;
                return;
            }
            switch (farmingPhase) {
                case 1: // tilling
                    if (companion != null) companion.setStatusText("Tilling soil...");
                    // The hand swings every other call while tilling and planting.
                    if (companion != null && farmScanTick % 2 == 0) companion.triggerHandSwing();
                    if (!tillActive) {
                        NovaLogger.debugLog("FARM: Phase 1 (tilling) complete — starting planting");
                        farmingPhase = 2;
                        farmScanTick = 0;
                        // plantSeeds centres on where the player stands now, so the centre is
                        // moved back onto farmCenter, the same area that was tilled.
                        plantSeeds(mc, farmCropType, farmRadius);
                        plantCenterX = farmCenter.method_10263();
                        plantCenterZ = farmCenter.method_10260();
                        plantTargetY = farmCenter.method_10264() - 1;
                        // plantSeeds set the start column from the player's position, so it is
                        // recomputed from the moved centre.
                        plantCurrentX = plantCenterX - plantRadius;
                    }
                    break;
                case 2: // planting
                    if (companion != null) companion.setStatusText("Planting " + farmCropType + "...");
                    if (companion != null && farmScanTick % 2 == 0) companion.triggerHandSwing();
                    // Planting counts as finished however tickPlanting stopped, including a
                    // seed-wait timeout or an unknown crop, so the farm still moves on to
                    // watering.
                    if (!plantingActive) {
                        NovaLogger.debugLog("FARM: Phase 2 (planting) complete — checking water");
                        farmingPhase = 3;
                        farmScanTick = 0;
                        farmWaterDone = false;
                    }
                    break;
                case 3: // watering
                    if (companion != null) companion.setStatusText("Placing water...");
                    if (!farmWaterDone) {
                        // Placed on the first call of the phase; placeWaterGrid does nothing
                        // outside singleplayer, yet the phase still counts as done.
                        placeWaterGrid(mc);
                        farmWaterDone = true;
                        if (NovaLogger.isDebugEnabled())
                        NovaLogger.debugLog("FARM: Phase 3 (watering) complete — placed " + farmWaterPlaced + " water sources");
                    }
                    // farmScanTick is reset on entering the phase and incremented at the top of
                    // each call, so phase 4 begins on the sixth call of phase 3.
                    if (farmScanTick > 5) {
                        farmingPhase = 4;
                        farmScanTick = 0;
                        if (mc.field_1724 != null) {
                            String cName = PriviZaClient.cfg().companionName;
                            HudMessageManager.addHudMessage("Farm is set up! Now watching crops and harvesting when ready.", HudMessageManager.MessageType.SPOKEN);
                        }
                        NovaLogger.debugLog("FARM: Entering phase 4 (harvest watch) — scanning for mature crops");
                    }
                    break;
                case 4: { // harvest watch
                    if (companion != null) companion.setStatusText("Farming — " + farmHarvestCount + " harvested");
                    // The scan runs only on every fifth call, that is when farmScanTick is a
                    // multiple of 5.
                    if (farmScanTick % 5 != 0) break;
                    int prevCount = farmHarvestCount;
                    harvestAndReplantMatureCrops(mc, companion);
                    // Announces when a scan harvests nothing and at least 300 scan ticks have
                    // passed since the last announcement. Example: farmLastNotReadyAnnounce is
                    // still 0 when phase 4 starts at farmScanTick 0, so the first message can come
                    // at tick 300 and the next at 600.
                    if (farmHarvestCount == prevCount && farmScanTick - farmLastNotReadyAnnounce >= 300) {
                        farmLastNotReadyAnnounce = farmScanTick;
                        if (mc.field_1724 != null) {
                            String cName = PriviZaClient.cfg().companionName;
                            HudMessageManager.addHudMessage("Crops aren't ready yet — they need more time to grow.", HudMessageManager.MessageType.SPOKEN);
                        }
                        NovaLogger.debugLog("FARM: No mature crops found — announced to player");
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
            NovaLogger.debugLog("TICK_ERROR: " + ex.getClass().getSimpleName() + ": " + ex.getMessage() + " in tickFarming()");
        }
    }

    /**
     * Spaces water sources over the farm square every 4 blocks, placing one only where no
     * field_10382 block is already nearby; singleplayer only.
     */
    public void placeWaterGrid(class_310 mc) {
        if (farmCenter == null || mc.field_1687 == null) return;
        if (!TaskExecutor.isSingleplayer()) return;
        int centerX = farmCenter.method_10263();
        int centerZ = farmCenter.method_10260();
        // Check every 4th block; place a water source where no water is within 4 blocks
        for (int x = centerX - farmRadius; x <= centerX + farmRadius; x += 4) {
            for (int z = centerZ - farmRadius; z <= centerZ + farmRadius; z += 4) {
                int surfaceY = mc.field_1687.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
                class_2338 groundPos = new class_2338(x, surfaceY, z);
                class_2680 groundState = mc.field_1687.method_8320(groundPos);
                // Only candidates whose top block is farmland can get water.
                if (groundState.method_26204() != class_2246.field_10362) continue;
                boolean hasWater = false;
                search:
                for (int wx = -4; wx <= 4; wx++) {
                    for (int wz = -4; wz <= 4; wz++) {
                        for (int wy = -1; wy <= 1; wy++) {
                            class_2338 checkPos = new class_2338(x + wx, surfaceY + wy, z + wz);
                            if (mc.field_1687.method_8320(checkPos).method_26204() == class_2246.field_10382) {
                                hasWater = true;
                                break search;
                            }
                        }
                    }
                }
                if (hasWater) continue;
                // The water replaces the farmland block at the candidate itself.
                class_2338 waterPos = groundPos;
                TaskExecutor.serverExecute(mc, () -> {
                    class_3218 sw = TaskExecutor.getServerWorld(mc);
                    if (sw != null) sw.method_8652(waterPos, class_2246.field_10382.method_9564(), 3);
                });
                mc.field_1687.method_8652(waterPos, class_2246.field_10382.method_9564(), 3);
                farmWaterPlaced++;
                if (NovaLogger.isDebugEnabled())
                NovaLogger.debugLog("FARM: Placed water at " + waterPos.method_23854());
            }
        }
    }

    /**
     * Harvests mature crops over the farm square, 5 below to 5 above the centre height, and
     * replants on farmland; singleplayer only and at most 5 harvests per call.
     */
    public void harvestAndReplantMatureCrops(class_310 mc, CompanionEntity companion) {
        if (farmCenter == null || mc.field_1687 == null) return;
        if (!TaskExecutor.isSingleplayer()) return;
        int centerX = farmCenter.method_10263();
        int centerZ = farmCenter.method_10260();
        int harvestedThisTick = 0;
        for (int x = centerX - farmRadius; x <= centerX + farmRadius; x++) {
            for (int z = centerZ - farmRadius; z <= centerZ + farmRadius; z++) {
                for (int yOff = -5; yOff <= 5; yOff++) {
                    int y = farmCenter.method_10264() + yOff;
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 state = mc.field_1687.method_8320(pos);
                    class_2248 block = state.method_26204();
                    boolean isMature = false;
                    boolean isFruitBlock = false;
                    if (block == class_2246.field_10293 || block == class_2246.field_10609 || block == class_2246.field_10247) {
                        // Any exception while reading the age leaves isMature false, so the block
                        // is just skipped.
                        try {
                            int age = state.method_11654(class_2741.field_12550);
                            isMature = age >= 7;
                        } catch (Exception e) {}
                    } else if (block == class_2246.field_10341) {
                        try {
                            int age = state.method_11654(class_2741.field_12497);
                            isMature = age >= 3;
                        } catch (Exception e) {}
                    } else if (block == class_2246.field_46283 || block == class_2246.field_46282) {
                        // field_46283 and field_46282 blocks are always harvested and never
                        // replanted.
                        isFruitBlock = true;
                        isMature = true;
                    }
                    if (!isMature) continue;

                    class_2338 harvestPos = pos;
                    boolean isFruit = isFruitBlock;
                    class_2680 replantCandidate = null;
                    // Replanting needs farmland directly below and uses farmCropType, not the
                    // harvested kind. Example: a mature field_10609 block in a "wheat" farm is
                    // replaced by field_10293. No seeds are taken from the inventory for this.
                    if (!isFruit && mc.field_1687.method_8320(pos.method_10074()).method_26204() == class_2246.field_10362) {
                        class_2248 cropBlock = resolveCropBlock(farmCropType);
                        if (cropBlock != null) replantCandidate = cropBlock.method_9564();
                    }
                    final class_2680 replantState = replantCandidate;
                    final boolean shouldReplant = replantState != null;
                    // On the server the block is broken with method_22352(pos, true) and the
                    // replant is written in the same queued task, so the two happen in order.
                    TaskExecutor.serverExecute(mc, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(mc);
                        if (sw != null) {
                            sw.method_22352(harvestPos, true);
                            if (shouldReplant && replantState != null) sw.method_8652(harvestPos, replantState, 3);
                        }
                    });
                    // Locally the position is first set to field_10124 and then to the replant
                    // state, matching the server order.
                    mc.field_1687.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    if (shouldReplant && replantState != null) {
                        mc.field_1687.method_8652(pos, replantState, 3);
                        farmReplantCount++;
                    }
                    farmHarvestCount++;
                    harvestedThisTick++;
                    WorldMemory.getInstance().incrementActivity("farming");
                    if (companion != null) companion.triggerHandSwing();
                    if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("FARM: Harvested " + (isFruit ? "fruit" : farmCropType) + " at " + pos.method_23854() + (isFruit ? "" : " — replanted"));
                    // The fifth harvest returns at once, skipping the announcement and status log
                    // below; crops left over are found by a later scan.
                    if (harvestedThisTick >= 5) {
                        NovaLogger.debugLog("FARM: Capped at 5 harvests this tick — continuing next tick");
                        return;
                    }
                }
            }
        }
        if (harvestedThisTick > 0 && mc.field_1724 != null) {
            String cName = PriviZaClient.cfg().companionName;
            String cropName = farmCropType.replace("_", " ");
            String yieldMsg = "Harvested " + harvestedThisTick + " " + cropName + "! " + (harvestedThisTick >= 5 ? "Big batch!" : "Should keep us fed.");
            HudMessageManager.addHudMessage(yieldMsg, HudMessageManager.MessageType.SPOKEN);
            if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("FARM: Announced harvest of " + harvestedThisTick + " " + farmCropType);
        }
        // harvestAndReplantMatureCrops is called only on every fifth scan tick, so this logs when
        // farmScanTick is a multiple of 50.
        if (farmScanTick % 50 == 0 && farmHarvestCount > 0 && NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("FARM: Status — harvested " + farmHarvestCount + ", replanted " + farmReplantCount);
    }

    /**
     * Clears the job flags and phase without messages or cancel logging; counters, centres and
     * farmScanTick are left as they were.
     */
    public void forceReset() {
        tillActive = false;
        plantingActive = false;
        farmingActive = false;
        farmingPhase = 0;
        plantWaitingForSeeds = false;
    }

    /**
     * One step of bone meal use per call, driven by ctx cooldowns: turning a bone into bone meal,
     * walking toward the nearest plant that accepts it, or applying it; setUseItemPending(false)
     * ends the action.
     */
    public void doBoneMeal(class_310 client, CompanionEntity e) {
        CompanionInventory inventory = ctx.getInventory();
        int boneCount = inventory.countByKeyword("bone_meal");
        if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("USE_ITEM_BONEMEAL: boneCount=" + boneCount + " boneCount(raw)=" + inventory.countByKeyword("bone"));
        // In admin mode, skip the inventory check and the item consumption
        boolean adminMode = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        if (!adminMode) {
            if (boneCount <= 0) {
                // With no bone meal but a bone, one bone is spent for 3 bone meal and the call
                // returns after a 5-tick cooldown; the next call then finds the bone meal.
                if (inventory.countByKeyword("bone") > 0) {
                    ctx.systemConsumeItemByKeyword("bone", 1);
                    // The item is looked up in the registry by id; when the lookup yields null,
                    // Optional skips the insert although the bone is already spent.
                    Optional.ofNullable(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", "bone_meal")))
                        .ifPresent(item -> inventory.insertOrDrop(new class_1799(item, 3), ctx.getCachedCompanion()));
                    NovaLogger.debugLog("USE_ITEM: Crafted 3 bone meal from bone");
                    ctx.setUseItemCooldown(5);
                    return;
                }
                HudMessageManager.addHudMessage("I need bone meal! Craft from bones.", HudMessageManager.MessageType.STATUS);
                ctx.setUseItemPending(false);
                return;
            }
        }
        else if (NovaLogger.isDebugEnabled())
        NovaLogger.debugLog("USE_ITEM_BONEMEAL: Skipping bone meal inventory check (adminMode active)");
        // Searches a 13×13 area from 2 below to 3 above the companion for the nearest block whose
        // class_2256 check method_9651 accepts; bestDist starting at 8.0 means only targets closer
        // than 8 blocks can win.
        class_2338 target = null;
        double bestDist = 8.0;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    class_2338 p = e.method_24515().method_10069(dx, dy, dz);
                    class_2680 state = client.field_1687.method_8320(p);
                    class_2248 block = state.method_26204();
                    boolean fertilizable = block instanceof class_2256 fert && fert.method_9651(client.field_1687, p, state);
                    if (fertilizable) {
                        double d = e.getPos().method_1022(class_243.method_24953(p));
                        if (d < bestDist) {
                            bestDist = d;
                            target = p;
                        }
                    }
                }
            }
        }
        if (target == null) {
            HudMessageManager.addHudMessage("I don't see any crops or plants to bone meal!", HudMessageManager.MessageType.SPOKEN);
            ctx.setUseItemPending(false);
            return;
        }
        // Farther than 3 blocks: move toward the target holding the field_8324 item and retry
        // after 3 ticks, so several calls may pass before anything is applied.
        if (bestDist > 3.0) {
            ctx.systemMoveTo(e, class_243.method_24953(target), 0.2f, client.field_1687);
            ctx.setHeldItem(new class_1799(class_1802.field_8324));
            e.setStatusText("Going to fertilize...");
            ctx.setUseItemCooldown(3);
            return;
        }
        final class_2338 finalTarget = target;
        // The server task checks the block again before calling method_9652, since it may have
        // changed by the time the task runs; world event 1505 is then played at the target.
        TaskExecutor.serverExecute(client, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(client);
            if (sw == null) return;
            class_2680 state = sw.method_8320(finalTarget);
            class_2248 fertBlock = state.method_26204();
            if (fertBlock instanceof class_2256 fert && fert.method_9651(sw, finalTarget, state)) {
                fert.method_9652(sw, sw.field_9229, finalTarget, state);
                sw.method_20290(1505, finalTarget, 0);
                if (NovaLogger.isDebugEnabled())
                NovaLogger.debugLog("USE_ITEM: Bone mealed block at " + finalTarget.method_23854());
            }
        });
        // The item is consumed as soon as the server task is queued, whether or not the server's
        // own check passes.
        if (!adminMode) {
            ctx.systemConsumeItemByKeyword("bone_meal", 1);
        }
        e.triggerHandSwing();
        ctx.systemSmoothFaceBlock(e, target);
        // The action ends when the last bone meal is used; in admin mode it never ends here and
        // repeats every 8 ticks.
        if (!adminMode && inventory.countByKeyword("bone_meal") <= 0) {
            HudMessageManager.addHudMessage("Done bone mealing!", HudMessageManager.MessageType.SPOKEN);
            ctx.setUseItemPending(false);
        } else ctx.setUseItemCooldown(8);
    }

    /**
     * Read-only views of the auto-farm counters and crop name.
     */
    public String getFarmCropType() { return farmCropType; }
    public int getFarmHarvestCount() { return farmHarvestCount; }
    public int getFarmReplantCount() { return farmReplantCount; }
    public int getFarmScanTick() { return farmScanTick; }
    public int getFarmWaterPlaced() { return farmWaterPlaced; }

    /**
     * Raw setters for the planting state with no checks; for example setPlantRadius bypasses the
     * 1..30 clamp in plantSeeds, and none of them start or stop the job.
     */
    public void setPlantCenterX(int v) { plantCenterX = v; }
    public void setPlantCenterZ(int v) { plantCenterZ = v; }
    public void setPlantTargetY(int v) { plantTargetY = v; }
    public void setPlantRadius(int v) { plantRadius = v; }
    public void setPlantCurrentX(int v) { plantCurrentX = v; }
    public void setPlantBlocksPlanted(int v) { plantBlocksPlanted = v; }
    public void setPlantCropType(String v) { plantCropType = v; }
    public void setPlantWaitingForSeeds(boolean v) { plantWaitingForSeeds = v; }
    public int getPlantCenterX() { return plantCenterX; }
    public String getPlantCropType() { return plantCropType; }
    public int getPlantTargetY() { return plantTargetY; }

    /**
     * One step of manual harvesting per call: equip the best hoe, find a mature crop near the
     * player, walk to it, or break it and replant from the inventory.
     */
    public void doFarm(class_310 c, CompanionEntity e) {
        if (c.field_1724 == null) return;
        CompanionInventory inventory = ctx.getInventory();
        ctx.setHeldItem(inventory.getBestTool("hoe"));
        // The search is centred on the player, not the companion, and only at the player's own
        // height.
        class_2338 crop = findCrop(c.field_1687, c.field_1724.method_24515(), 10);
        if (crop != null) {
            class_243 t = class_243.method_24953(crop);
            // Farther than 2.5 blocks: move and try again on a later call.
            if (e.getPos().method_1022(t) > 2.5) {
                ctx.moveTo(e, t, 0.18f, c.field_1687);
                e.setStatusText("Going to crop...");
            } else {
                e.triggerHandSwing();
                class_2248 cropBlock = c.field_1687.method_8320(crop).method_26204();
                tasks.breakBlockServerSide(c, crop);
                e.setStatusText("Harvesting!");
                // Only the four crop types findCrop returns are replanted.
                if (cropBlock == class_2246.field_10293 || cropBlock == class_2246.field_10609 ||
                    cropBlock == class_2246.field_10247 || cropBlock == class_2246.field_10341) {
                    if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("FARM: Harvested " + cropBlock + " — attempting auto-replant");
                    class_2338 farmlandBelow = crop.method_10074();
                    if (c.field_1687.method_8320(farmlandBelow).method_26204() == class_2246.field_10362) {
                        // The seed keyword follows the harvested block, unlike the auto-farm,
                        // which always replants its configured crop.
                        String seedName = (cropBlock == class_2246.field_10293) ? "wheat_seeds" :
                                         (cropBlock == class_2246.field_10609) ? "carrot" :
                                         (cropBlock == class_2246.field_10247) ? "potato" : "beetroot_seeds";
                        final class_2248 seedBlock = cropBlock;
                        final class_2338 replantPos = crop;
                        MinecraftServer server = c.method_1576();
                        if (server != null) {
                            final class_3218 serverWorld = server.method_3847(c.field_1687.method_27983());
                            if (serverWorld != null) {
                                boolean hasSeeds = false;
                                // Takes one item from the first stack whose item name contains
                                // seedName, clearing the slot when it empties; this happens before
                                // the server task runs.
                                for (int i = 0; i < inventory.size(); i++) {
                                    class_1799 s = inventory.getStack(i);
                                    if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains(seedName)) {
                                        s.method_7934(1);
                                        if (s.method_7960()) inventory.clearSlot(i);
                                        hasSeeds = true;
                                        break;
                                    }
                                }
                                final boolean canReplant = hasSeeds;
                                // At run time the server only replants if the position is empty
                                // and farmland is still below it.
                                server.execute(() -> {
                                    if (canReplant && serverWorld.method_8320(replantPos).method_26215() &&
                                        serverWorld.method_8320(replantPos.method_10074()).method_26204() == class_2246.field_10362) {
                                        serverWorld.method_8652(replantPos, seedBlock.method_9564(), 3);
                                        if (NovaLogger.isDebugEnabled())
                                        NovaLogger.debugLog("FARM: Auto-replanted " + seedBlock + " at " + replantPos.method_23854());
                                    }
                                });
                            }
                        }
                    }
                }
                // A 20-tick cooldown follows every harvest attempt, replanted or not.
                ctx.setCooldown(20);
            }
        } else {
            // With no mature crop in range the companion puts away its tool and follows the
            // player.
            e.setStatusText("No ripe crops");
            ctx.setHeldItem(class_1799.field_8037);
            tasks.getMovementSystem().doFollow(c, e);
        }
    }

    /**
     * Lighter than forceReset: stops till and planting but leaves the farming flag, phase and
     * seed-wait flag unchanged.
     */
    public void resetAll() {
        cancelTill();
        plantingActive = false;
    }

    @Override
    public void recoverFromError() {
        // Runs through stopFarming, which does nothing unless a farm is active.
        stopFarming();
    }

    /**
     * Finds a mature crop block within a square radius of the given center, at the center's height.
     * Checks wheat, carrots, potatoes and beetroots for full maturity.
     */
    public class_2338 findCrop(class_638 w, class_2338 c, int r) {
        // Walks the square row by row from the (-r, -r) corner and returns the first mature crop,
        // not the nearest. Example: r = 10 checks up to 21 × 21 = 441 positions.
        for(int x=-r;x<=r;x++) for(int z=-r;z<=r;z++) {
            class_2338 p = c.method_10069(x, 0, z);
            class_2248 b = w.method_8320(p).method_26204();
            if((b==class_2246.field_10293||b==class_2246.field_10609||b==class_2246.field_10247||b==class_2246.field_10341)) {
                class_2680 s = w.method_8320(p);
                if (b == class_2246.field_10341) {
                    // Requires the age to equal exactly 3 for field_10341 or 7 for the others;
                    // blocks without the property are skipped.
                    if (s.method_28498(class_2741.field_12497) && s.method_11654(class_2741.field_12497) == 3) return p;
                } else {
                    if (s.method_28498(class_2741.field_12550) && s.method_11654(class_2741.field_12550) == 7) return p;
                }
            }
        }
        // Null means no mature crop of the four types at that height in the square.
        return null;
    }
}
