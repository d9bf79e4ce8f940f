package com.priviza.tasks;

import com.priviza.ai.WorldMemory;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    private class_2338 miningTarget = null;
    private boolean stripMining = false, fillingBuckets = false;
    private int bucketsToFill = 0, bucketsFilled = 0;
    private class_2338 stripMinePos = null;
    private class_2350 stripMineDir = null;
    private int stripMineDepth = 0;
    private int stripMineTargetY = 10;
    private String targetBlockName = null;
    private int targetBlockCount = 0, targetBlocksMined = 0;
    private boolean silkTouchMode = false;
    private boolean tunnelDigging = false;
    private class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private class_2350 tunnelDir = null;
    private int tunnelStepsDown = 0;
    private class_2338 tunnelEntrance = null;
    private int tunnelHoleSide = 0;
    private class_2350 tunnelHoleStartDir = null;
    private int tunnelSearchTurns = 0, tunnelSearchSteps = 0;
    private class_2338 tunnelReturnLastPos = null;
    private int tunnelReturnStuck = 0;
    private boolean miningInterruptedForCombat = false;
    private BehaviorMode savedModeBeforeCombat = null;
    private class_2350 tunnelReturnDir = null;

    private boolean retrievePending = false;
    private class_2338 retrieveChestPos = null;
    private String retrieveItemName = null;
    private int retrieveCount = 0, retrieveCooldown = 0;
    private boolean fullOrganizePending = false;
    private List<ChestMove> organizeMovePlan = null;
    private int organizeMoveIndex = 0, organizePhase = 0;
    private class_2338 organizeSourceChest = null, organizeDestChest = null;
    private int organizeBeforeTotal = 0;

    private boolean craftPending = false;
    private class_2338 craftTablePos = null;
    private String craftTargetItem = null;
    private int craftCooldown = 0;
    private boolean smeltPending = false;
    private class_2338 furnacePos = null;
    private int smeltCooldown = 0;
    private boolean smeltPipelinePending = false;
    private int smeltPipelinePhase = 0;
    private boolean autoDepositPending = false;
    private class_2338 autoDepositChestPos = null;
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    private int blueprintBlockIndex = 0;
    private int buildNavTicks = 0;
    private boolean guardMode = false;
    private List<String[]> chainCraftSteps = null;
    private int chainCraftIndex = 0;

    private final CompanionInventory inventory = new CompanionInventory();
    private float breakProgress = 0.0F;
    private class_2338 lastMinedPos = null;
    private boolean breakStarted = false;

    private String stripMineOreFilter = null;
    private boolean singleTargetMode = false;

    private int stripMineStep = 0;

    private boolean navigatingToTarget = false;
    private class_243 navigationTarget = null;

    private boolean placeBlockPending = false;
    private class_2338 placeBlockTarget = null;

    private boolean buildingPortal = false;
    private class_2338 portalBasePos = null;

    private boolean buildingWither = false;
    private class_2338 witherBasePos = null;
    private static final Set<class_2248> INFESTED_BLOCKS;

    public List<class_2338> scanInfestedBlocks(class_2338 center, class_638 world) {
        debugLog("SCAN_INFESTED: Scanning 10-block radius around " + center.method_23854());
        List<class_2338> found = new ArrayList<>();
        int radius = 10;

        // This scans a cube, not a sphere. A radius of 10 checks 21 * 21 * 21 = 9261 positions.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -radius; y <= radius; y++) {
                    class_2338 p = center.method_10069(x, y, z);
                    class_2248 block = world.method_8320(p).method_26204();
                    if (INFESTED_BLOCKS.contains(block)) {
                        found.add(p);
                    }
                }
            }
        }

        debugLog("SCAN_INFESTED: Found " + found.size() + " infested blocks within " + radius + " blocks");
        return found;
    }

    // Each entry: {x, y, z, ticksLeft, breakerId}
    private List<int[]> activeHighlights = new ArrayList<>();
    private List<class_2338> placedLightBlocks = new ArrayList<>();
    /**
     * This counter is never reset, so every highlight gets an id that no earlier call has used. A
     * starting value of 50000 gives 200 entries 50000..50199.
     */
    private int highlightIdCounter = 50000;


    public void highlightInfestedBlocks(class_310 mc, List<class_2338> positions) {
        if (mc.field_1687 == null) return;
        // Old highlights are cleared with their stored ids before new ones are added, so a rescan
        // replaces the previous set instead of stacking on it.
        for (int[] h : activeHighlights) {
            mc.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), -1);
        }
        activeHighlights.clear();
        removePlacedLights(mc);
        MinecraftServer server = mc.method_1576();

        for (class_2338 p : positions) {
            int eid = highlightIdCounter++;
            mc.field_1687.method_8517(eid, p, 5);
            // ticksLeft starts at 200, so a highlight lasts 200 calls of tickInfestedHighlights.
            activeHighlights.add(new int[]{p.method_10263(), p.method_10264(), p.method_10260(), 200, eid});

            for (int i = 0; i < 8; i++) {
                double px = p.method_10263() + 0.5 + (Math.random() - 0.5) * 0.8;
                double py = p.method_10264() + 0.5 + (Math.random() - 0.5) * 0.8;
                double pz = p.method_10260() + 0.5 + (Math.random() - 0.5) * 0.8;
            }

            // Light blocks are placed only when method_1576 returns a server. Otherwise positions
            // are highlighted without them.
            if (server != null) {
                class_2338 lightPos = findAirNear(mc.field_1687, p);
                if (lightPos != null) {
                    // Placement runs later on the server thread and rechecks that the spot is
                    // still air there, because findAirNear looked at the client world.
                    server.execute(() -> {
                        class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                        if (sw != null && sw.method_8320(lightPos).method_26215()) {
                            sw.method_8501(lightPos, class_2246.field_31037.method_9564());
                        }
                    });
                    // The position is recorded now, before the queued placement has run, so
                    // removePlacedLights always covers it.
                    placedLightBlocks.add(lightPos);
                }
            }
        }
        debugLog("SCAN_INFESTED: Highlighting " + positions.size() + " blocks + " + placedLightBlocks.size() + " light sources for 10 seconds");
    }

    private class_2338 findAirNear(class_638 world, class_2338 pos) {
        // Seven neighbours are tried in this fixed order and the first one that is air wins. Null
        // means none of them is air, and no light is placed.
        class_2338[] checks = { pos.method_10084(), pos.method_10095(), pos.method_10072(),
                pos.method_10078(), pos.method_10067(), pos.method_10084().method_10095(),
                pos.method_10084().method_10072() };
        for (class_2338 c : checks) {
            if (world.method_8320(c).method_26215()) return c;
        }
        return null;
    }

    private void removePlacedLights(class_310 mc) {
        if (placedLightBlocks.isEmpty()) return;
        MinecraftServer server = mc.method_1576();
        if (server != null) {
            for (class_2338 lp : placedLightBlocks) {
                class_2338 fp = lp;
                server.execute(() -> {
                    class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                    if (sw != null) {
                        class_2680 state = sw.method_8320(fp);
                        // Only a block that is still field_31037 is replaced with field_10124, so
                        // anything placed there since then is left alone.
                        if (state.method_26204() == class_2246.field_31037) {
                            sw.method_8501(fp, class_2246.field_10124.method_9564());
                        }
                    }
                });
            }
        }
        // The list is cleared at once even though the removals are still queued on the server.
        placedLightBlocks.clear();
    }

    /**
     * Each call counts every highlight down by one. Every 10th count re-sends it with stage 4 +
     * (ticksLeft / 10) % 4, so the stage cycles through 4..7. For example, 190 gives 4 + 19 % 4 =
     * 7 and 180 gives 6. At zero the -1 call removes it, using the breakerId it was created with.
     */
    private void tickInfestedHighlights(class_310 mc) {
        if (activeHighlights.isEmpty() || mc.field_1687 == null) return;
        Iterator<int[]> it = activeHighlights.iterator();
        boolean anyRemoved = false;
        while (it.hasNext()) {
            int[] h = it.next();
            h[3]--;
            if (h[3] <= 0) {
                mc.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), -1);
                it.remove();
                anyRemoved = true;
            } else {
                if (h[3] % 10 == 0) {
                    int stage = 4 + (h[3] / 10) % 4;
                    mc.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), stage);
                }
                if (h[3] % 4 == 0) {
                    double px = h[0] + 0.5 + (Math.random() - 0.5) * 0.6;
                    double py = h[1] + 0.5 + (Math.random() - 0.5) * 0.6;
                    double pz = h[2] + 0.5 + (Math.random() - 0.5) * 0.6;

                    if (h[3] % 8 == 0) {
                    }
                }
            }
        }
        // Placed light blocks are only removed once every highlight has expired, not one by one as
        // each highlight expires.
        if (activeHighlights.isEmpty() && !placedLightBlocks.isEmpty()) {
            removePlacedLights(mc);
            debugLog("SCAN_INFESTED: All highlights expired, removed light sources");
        }
    }


    public BehaviorMode getCurrentMode() { return mode; }

    public void setMode(BehaviorMode m) {
        // While a blueprint build is running, an automatic switch to COMBAT is refused unless
        // miningInterruptedForCombat is set. Any other mode except BUILDING or FOLLOWING is let
        // through and only logged as a pause.
        if (buildingBlueprint && m != BehaviorMode.BUILDING && m != BehaviorMode.FOLLOWING) {
            if (m == BehaviorMode.COMBAT && !miningInterruptedForCombat) {
                debugLog("BUILD_BP: Blocked auto-combat mode change \u2014 build in progress");
                return;
            }
            debugLog("BUILD_BP: Pausing build for " + m + " \u2014 will resume after");
        }
        // State is reset only on an actual change. Setting the current mode again keeps every task
        // in progress.
        if (m != mode) {
            breakProgress = 0.0F;
            breakStarted = false;
            if (lastMinedPos != null) {
                lastMinedPos = null;
            }
            miningTarget = null;
            singleTargetMode = false;
            targetBlockName = null;
            targetBlockCount = 0;
            targetBlocksMined = 0;
            silkTouchMode = false;
            stripMining = false;
            stripMinePos = null;
            stripMineDir = null;
            stripMineDepth = 0;
            stripMineStep = 0;
            // 10 matches the field's initial value.
            stripMineTargetY = 10;
            stripMineOreFilter = null;
            fillingBuckets = false;
            bucketsToFill = 0;
            bucketsFilled = 0;
            tunnelDigging = false;
            tunnelTarget = null;
            tunnelPhase = 0;
            tunnelDir = null;
            tunnelEntrance = null;
            tunnelHoleSide = 0;
            tunnelStepsDown = 0;
            tunnelHoleStartDir = null;
            tunnelReturnLastPos = null;
            tunnelReturnStuck = 0;
            tunnelReturnDir = null;
            tunnelSearchTurns = 0;
            tunnelSearchSteps = 0;
            miningInterruptedForCombat = false;
            savedModeBeforeCombat = null;
            retrievePending = false;
            retrieveChestPos = null;
            retrieveItemName = null;
            retrieveCount = 0;
            retrieveCooldown = 0;
            fullOrganizePending = false;
            organizeMovePlan = null;
            organizeMoveIndex = 0;
            organizePhase = 0;
            organizeSourceChest = null;
            organizeDestChest = null;
            organizeBeforeTotal = 0;
            smeltPending = false;
            furnacePos = null;
            smeltCooldown = 0;
            smeltPipelinePending = false;
            smeltPipelinePhase = 0;
            autoDepositPending = false;
            autoDepositChestPos = null;
            guardMode = false;
            chainCraftSteps = null;
            chainCraftIndex = 0;
            craftPending = false;
            craftTablePos = null;
            craftTargetItem = null;
            craftCooldown = 0;
            navigatingToTarget = false;
            navigationTarget = null;
            placeBlockPending = false;
            placeBlockTarget = null;
            buildingPortal = false;
            portalBasePos = null;
            buildingWither = false;
            witherBasePos = null;
            // Blueprint state is kept while a build is in progress so the build can resume after
            // the other mode.
            if (!buildingBlueprint) {
                buildingBlueprint = false;
                currentBlueprint = null;
                blueprintBlockIndex = 0;
                buildNavTicks = 0;
            }
        }
        mode = m;
    }

    public Map<String, Integer> getGrandTotal() {
        // LinkedHashMap keeps first-seen order, so companion inventory items come before
        // chest-only items.
        Map<String, Integer> grand = new LinkedHashMap<>();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;
            // Inventory names keep their underscores here. Chest names are merged under whatever
            // text follows the count.
            String name = stack.method_7909().toString().replace("minecraft:", "");
            grand.put(name, grand.getOrDefault(name, 0) + stack.method_7947());
        }
        WorldMemory mem = WorldMemory.getInstance();
        Map<String, List<String>> chests = mem.getAllChests();
        for (var entry : chests.values()) {
            for (String chestItem : entry) {
                String clean = chestItem.replace("minecraft:", "").trim();
                String itemName;
                int qty;
                // Chest entries look like "12x oak_log" or "12 oak_log", both giving 12 of
                // "oak_log". Any other text counts as 1 of the whole string. A number too large
                // for an int also falls back to 1.
                if (clean.matches("\\d+x?\\s+.*")) {
                    String[] parts = clean.split("\\s+", 2);
                    try { qty = Integer.parseInt(parts[0].replace("x", "")); } catch (Exception e) { qty = 1; }
                    itemName = parts.length > 1 ? parts[1] : clean;
                } else {
                    qty = 1;
                    itemName = clean;
                }
                grand.merge(itemName, qty, Integer::sum);
            }
        }
        return grand;
    }

    public List<String> getFullInventorySummary() {
        List<String> lines = new ArrayList<>();
        WorldMemory mem = WorldMemory.getInstance();
        Map<String, List<String>> chests = mem.getAllChests();

        int totalItems = 0;
        int totalChests = 0;
        int novaItems = 0;
        Map<String, Integer> novaInv = new LinkedHashMap<>();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;
            // In this summary, underscores become spaces because these names are only used for
            // display.
            String name = stack.method_7909().toString().replace("minecraft:", "").replace("_", " ");
            novaInv.merge(name, stack.method_7947(), Integer::sum);
            novaItems += stack.method_7947();
        }
        totalItems += novaItems;
        if (novaItems > 0) {
            lines.add("On me: " + novaItems + " items (" + novaInv.size() + " types)");
        }

        for (var entry : chests.entrySet()) {
            String locKey = entry.getKey();
            List<String> items = entry.getValue();
            // Chests with an empty list are neither listed nor counted in totalChests.
            if (items.isEmpty()) continue;

            totalChests++;
            int chestTotal = 0;
            int chestTypes = 0;
            for (String item : items) {
                String clean = item.replace("minecraft:", "").trim();
                int qty = 1;
                if (clean.matches("\\d+x?\\s+.*")) {
                    try { qty = Integer.parseInt(clean.split("\\s+")[0].replace("x", "")); } catch (Exception e) { qty = 1; }
                }
                chestTotal += qty;
                // Types counts list entries, not distinct item names.
                chestTypes++;
            }
            totalItems += chestTotal;

            String label = mem.getChestLabelByKey(locKey);
            lines.add(label + ": " + chestTotal + " items (" + chestTypes + " types)");
        }

        // The total line is inserted at index 0 after all counts are known, so it comes first. For
        // example, "Total: 40 items across 1 chest + my inventory".
        lines.add(0, "Total: " + totalItems + " items across " + totalChests + " chest" + (totalChests != 1 ? "s" : "") + (novaItems > 0 ? " + my inventory" : ""));
        return lines;
    }


    public void clearVegetation(class_310 mc, int radius, boolean includeTrees) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        class_2338 playerPos = mc.field_1724.method_24515();
        int centerX = playerPos.method_10263();
        int centerZ = playerPos.method_10260();
        int playerY = playerPos.method_10264();

        int blocksCleared = 0;

        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                // The scan covers 3 layers below to 20 above the player, 24 layers in all. Radius
                // 5 checks 11 * 11 * 24 = 2904 positions.
                for (int y = playerY - 3; y <= playerY + 20; y++) {
                    class_2338 checkPos = new class_2338(x, y, z);
                    class_2680 blockState = mc.field_1687.method_8320(checkPos);
                    class_2248 block = blockState.method_26204();

                    // Air is skipped before the long block comparisons.
                    if (blockState.method_26215()) continue;

                    boolean isVegetation = block == class_2246.field_10214
                            || block == class_2246.field_10479
                            || block == class_2246.field_10112
                            || block == class_2246.field_10313
                            || block == class_2246.field_10182
                            || block == class_2246.field_10449
                            || block == class_2246.field_10086
                            || block == class_2246.field_10226
                            || block == class_2246.field_10573
                            || block == class_2246.field_10270
                            || block == class_2246.field_10048
                            || block == class_2246.field_10156

                            || block == class_2246.field_10315
                            || block == class_2246.field_10554
                            || block == class_2246.field_9995
                            || block == class_2246.field_10548
                            || block == class_2246.field_10606
                            || block == class_2246.field_10428

                            || block == class_2246.field_10376
                            || block == class_2246.field_10238
                            || block == class_2246.field_16999;

                    if (includeTrees) {
                        isVegetation = isVegetation
                                || block instanceof class_2397
                                || class_7923.field_41175.method_10221(block).method_12832().contains("log")
                                || class_7923.field_41175.method_10221(block).method_12832().contains("wood")
                                || block == class_2246.field_10394
                                || block == class_2246.field_10217
                                || block == class_2246.field_10575
                                || block == class_2246.field_10276
                                || block == class_2246.field_10385
                                || block == class_2246.field_10160
                                || block == class_2246.field_37544
                                || block == class_2246.field_42727
                                || block == class_2246.field_54712
                                || block == class_2246.field_10597;
                    }

                    if (isVegetation) {
                        breakBlockServerSide(mc, checkPos);
                        // This counts break requests, not confirmed breaks.
                        blocksCleared++;
                    }
                }
            }
        }

        debugLog("CLEAR_VEG: Cleared " + blocksCleared + " vegetation blocks in " + radius + " block radius");
        // The log says pickup mode runs for 10 seconds, which gives drops from the broken blocks
        // time to be collected.
        enablePickupMode(null);
        debugLog("CLEAR_VEG: Enabled pickup mode for 10 seconds to collect drops");
    }

    private boolean flattenActive = false;
    private int flattenCenterX, flattenCenterZ;
    private int flattenTargetY, flattenMinX, flattenMaxX, flattenMinZ, flattenMaxZ;
    private int flattenCurrentY, flattenMaxY;
    private int flattenPhase = 0;
    private int flattenOverhangPass = 0;
    private int flattenBlocksRemoved = 0;
    private int flattenOverhangsRemoved = 0;
    private int flattenBlocksFilled = 0;
    private int flattenLastDepth = 10;
    private int flattenLastWidth = 10;
    private int flattenLastFacingDir = 2;
    private int flattenLastCenterX = 0;
    private int flattenLastCenterZ = 0;
    private static final int FLATTEN_MAX_HEIGHT = 5;
    private static final int FLATTEN_MAX_DIMENSION = 50;

    public void flattenArea(class_310 mc, int length, int width, int direction) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // Sizes are clamped to 1..50, the same value as FLATTEN_MAX_DIMENSION.
        length = Math.max(1, Math.min(length, 50));
        width = Math.max(1, Math.min(width, 50));
        // The clamped sizes, direction and center are stored so flattenNextSection can continue
        // from this area.
        flattenLastDepth = length;
        flattenLastWidth = width;
        flattenLastFacingDir = direction;

        class_2338 playerPos = mc.field_1724.method_24515();
        flattenCenterX = playerPos.method_10263();
        flattenCenterZ = playerPos.method_10260();
        flattenLastCenterX = flattenCenterX;
        flattenLastCenterZ = flattenCenterZ;
        // The level is the block under the player's feet. Work starts at flattenMaxY, 5 layers
        // above it, and moves down from there.
        flattenTargetY = playerPos.method_10264() - 1;

        // Integer halves make even sizes one block wider. Length 10 gives center-5..center+5,
        // which is 11 blocks, while length 9 gives 9 blocks.
        int halfLength = length / 2;
        int halfWidth = width / 2;

        // North/South: length runs along Z; East/West: along X
        if (direction == 0 || direction == 2) {
            flattenMinX = flattenCenterX - halfWidth;
            flattenMaxX = flattenCenterX + halfWidth;
            flattenMinZ = flattenCenterZ - halfLength;
            flattenMaxZ = flattenCenterZ + halfLength;
        } else {
            flattenMinX = flattenCenterX - halfLength;
            flattenMaxX = flattenCenterX + halfLength;
            flattenMinZ = flattenCenterZ - halfWidth;
            flattenMaxZ = flattenCenterZ + halfWidth;
        }

        flattenMaxY = flattenTargetY + FLATTEN_MAX_HEIGHT;
        flattenCurrentY = flattenMaxY;
        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;

        // Direction must be 0..3 (North, East, South, West) because it indexes this array.
        String[] dirNames = {"North", "East", "South", "West"};
        debugLog("FLATTEN: Starting " + length + "x" + width + " facing=" + dirNames[direction]
                + " bounds X[" + flattenMinX + "," + flattenMaxX + "] Z[" + flattenMinZ + "," + flattenMaxZ
                + "] Y[" + (flattenTargetY + 1) + ".." + flattenMaxY + "]");
        debugLog("FLATTEN: True leveling \u2014 remove hills + fill valleys with dirt");
    }

    public void flattenNextSection(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // Before any flattenArea call, this starts from center (0, 0) with size 10 x 10 facing
        // direction 2.
        int nextCenterX = flattenLastCenterX;
        int nextCenterZ = flattenLastCenterZ;

        // The center moves one depth along the last direction: 0 is -Z, 1 is +X, 2 is +Z, 3 is -X.
        // With center (100, 200), depth 10 and direction 0, the new center is (100, 190). Its max
        // Z of 195 equals the old min Z, so consecutive even-length sections share one row.
        switch (flattenLastFacingDir) {
            case 0:
                nextCenterZ -= flattenLastDepth;
                break;
            case 1:
                nextCenterX += flattenLastDepth;
                break;
            case 2:
                nextCenterZ += flattenLastDepth;
                break;
            case 3:
                nextCenterX -= flattenLastDepth;
                break;
        }

        flattenLastCenterX = nextCenterX;
        flattenLastCenterZ = nextCenterZ;

        flattenCenterX = nextCenterX;
        flattenCenterZ = nextCenterZ;

        class_2338 playerPos = mc.field_1724.method_24515();
        // The level follows the player's current height, not the previous section's level.
        flattenTargetY = playerPos.method_10264() - 1;

        int halfLength = flattenLastDepth / 2;
        int halfWidth = flattenLastWidth / 2;

        if (flattenLastFacingDir == 0 || flattenLastFacingDir == 2) {
            flattenMinX = flattenCenterX - halfWidth;
            flattenMaxX = flattenCenterX + halfWidth;
            flattenMinZ = flattenCenterZ - halfLength;
            flattenMaxZ = flattenCenterZ + halfLength;
        } else {
            flattenMinX = flattenCenterX - halfLength;
            flattenMaxX = flattenCenterX + halfLength;
            flattenMinZ = flattenCenterZ - halfWidth;
            flattenMaxZ = flattenCenterZ + halfWidth;
        }

        flattenMaxY = flattenTargetY + FLATTEN_MAX_HEIGHT;
        flattenCurrentY = flattenMaxY;
        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;

        debugLog("FLATTEN_NEXT: Section at center=" + nextCenterX + "," + nextCenterZ
                + " (advanced " + flattenLastDepth + " blocks in dir=" + flattenLastFacingDir + ")");
    }
}
