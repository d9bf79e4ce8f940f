package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class TaskExecutor {

    private CompanionEntity cachedCompanion = null;

    // ========== Blueprint System (Build System) ==========

    public static class Blueprint {
        public final String name;
        public final List<int[]> blocks;       // [dx, dy, dz] relative offsets
        public final List<String> blockNames;  // block ids
        public final int sizeX, sizeY, sizeZ;  // building dimensions
        public final int blockCount;           // number of blocks

        public Blueprint(String name, List<int[]> blocks, List<String> blockNames,
                        int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.blocks = blocks;
            this.blockNames = blockNames;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.blockCount = blocks.size();
        }
    }

    /** Blueprints saved for reuse */
    private final Map<String, Blueprint> blueprints = new LinkedHashMap<>();
    /** Creative mode — when true, the material check before a build is skipped */
    private boolean creativeMode = false;
    /** Currently building a blueprint (continuous building) */
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    private int blueprintBlockIndex = 0;
    private class_2338 blueprintOrigin = null;
    /** Whether the blueprint was framed as an exact copy request */
    private boolean blueprintExactCopy = false;
    private boolean builtInBlueprintsLoaded = false;

    // ========== Build Resume: Material Shortage Handling ==========
    /** Currently gathering stone for a build resume */
    private boolean gatheringForBuild = false;
    /** Saved blueprint build index for resuming after mining materials */
    private int savedBlueprintBlockIndex = -1;

    // ========== Home Management ==========
    /** Home area minimum corner (inclusive) */
    private class_2338 homeMin = null;
    /** Home area maximum corner (inclusive) */
    private class_2338 homeMax = null;
    private int[] lastScanDims = null;
    private boolean lowMaterialsWarnedThisBuild = false;

    private final CompanionInventory inventory = new CompanionInventory();

    /** Center of the home area at floor level, or null if no home is set */
    public class_2338 getHomeCenterPos() {
        if (homeMin != null && homeMax != null) {
            int cx = (homeMin.method_10263() + homeMax.method_10263()) / 2;
            int cy = homeMin.method_10264();
            int cz = (homeMin.method_10260() + homeMax.method_10260()) / 2;
            return new class_2338(cx, cy, cz);
        }
        return null;
    }

    public int[] getLastScanDimensions() {
        return lastScanDims;
    }

    private String countBlockTypes(List<String> blockNames) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String bn : blockNames) {
            String shortName = bn.replace("minecraft:", "");
            counts.merge(shortName, 1, Integer::sum);
        }
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (shown > 0) sb.append(", ");
            sb.append(e.getValue()).append("x ").append(e.getKey());
            shown++;
            if (shown >= 10) {
                if (counts.size() > 10) sb.append("... (+" + (counts.size() - 10) + " more)");
                break;
            }
        }
        return sb.toString();
    }

    /** Returns up to 8 saved blueprint names joined by commas, or null if none */
    public String listBlueprintNames() {
        if (blueprints.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (String key : blueprints.keySet()) {
            if (count > 0) sb.append(", ");
            sb.append(key);
            count++;
            if (count >= 8) {
                if (blueprints.size() > 8) sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public boolean isBuildingBlueprint() { return buildingBlueprint; }

    /**
     * When companion runs out of materials mid-build, save the build state
     * and start mining stone near the build origin.
     * Returns true if build was paused (caller should not fail the task).
     */
    private boolean gatherBuildMaterials(net.minecraft.class_310 mc, CompanionEntity companion) {
        if (companion == null || mc.field_1687 == null || blueprintOrigin == null) return false;
        if (gatheringForBuild) return false; // already gathering

        // Find nearby stone-like blocks to mine
        class_2338 origin = blueprintOrigin;
        net.minecraft.class_2248[] resourceBlocks = {
            net.minecraft.class_2246.field_10340,
            net.minecraft.class_2246.field_10445,
            net.minecraft.class_2246.field_28888,
            net.minecraft.class_2246.field_10115,
            net.minecraft.class_2246.field_10508,
            net.minecraft.class_2246.field_10474,
        };
        class_2338 bestStone = null;
        double bestDist = Double.MAX_VALUE;

        // Search around the build origin (10 blocks horizontally, 5 vertically)
        for (int dx = -10; dx <= 10; dx++) {
            for (int dy = -5; dy <= 5; dy++) {
                for (int dz = -10; dz <= 10; dz++) {
                    class_2338 check = origin.method_10069(dx, dy, dz);
                    net.minecraft.class_2248 block = mc.field_1687.method_8320(check).method_26204();
                    for (net.minecraft.class_2248 type : resourceBlocks) {
                        if (block == type) {
                            double dist = check.method_10262(companion.method_24515());
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestStone = check;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (bestStone == null) {
            debugLog("BUILD_GATHER: No stone found within 10 blocks of build origin \u2014 cannot auto-gather");
            return false;
        }

        // Save current build state — pause building
        debugLog("BUILD_GATHER: Out of materials! Pausing build at index " + blueprintBlockIndex +
            ", mining stone near " + bestStone.method_23854());
        savedBlueprintBlockIndex = blueprintBlockIndex - 1; // re-try the block we couldn't place
        gatheringForBuild = true;
        mineBlocksByName("stone", 64);

        if (cachedCompanion != null) {
            cachedCompanion.setStatusText("Mining stone for building...");
        }
        net.minecraft.class_310 mc2 = net.minecraft.class_310.method_1551();
        if (mc2.field_1724 != null) {
            String cName = PriviZaClient.config.companionName;
            mc2.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                "\u00A7b" + cName + "\u00A7e: Ran out of building materials! Mining some cobblestone nearby..."),
                false);
        }
        return true;
    }

    /**
     * Start building a saved blueprint at the player's position.
     * If no blueprint matches the name, asks the AI to design one (when available)
     * or tells the player which blueprints exist.
     */
    public boolean startBuildFromBlueprint(class_310 mc, String name, boolean exactCopy) {
        if (buildingBlueprint) {
            debugLog("BUILD_BP: Already building blueprint '" + (currentBlueprint != null ? currentBlueprint.name : "?")
                    + "' \u2014 ignoring duplicate start");
            return true;
        }
        ensureBuiltInBlueprints();
        Blueprint bp = null;
        if (name != null && !name.isEmpty()) {
            // Exact name, then substring match either way, then suffix match
            bp = blueprints.get(name);
            if (bp == null) {
                for (Map.Entry<String, Blueprint> entry : blueprints.entrySet()) {
                    if (entry.getKey().contains(name) || name.contains(entry.getKey())) {
                        bp = entry.getValue();
                        break;
                    }
                }
            }
            if (bp == null) {
                for (Map.Entry<String, Blueprint> entry : blueprints.entrySet()) {
                    if (entry.getKey().endsWith("_" + name) || entry.getKey().endsWith(name)) {
                        bp = entry.getValue();
                        break;
                    }
                }
            }
            // "house 2" style: a house blueprint whose name holds the same number
            if (bp == null) {
                Matcher numMatcher = Pattern.compile("(\\d+)").matcher(name);
                if (name.contains("house") && numMatcher.find()) {
                    String num = numMatcher.group(1);
                    for (Map.Entry<String, Blueprint> entry : blueprints.entrySet()) {
                        if (entry.getKey().contains("house") && entry.getKey().contains(num)) {
                            bp = entry.getValue();
                            break;
                        }
                    }
                }
            }
            debugLog("BUILD_BP: Search for '" + name + "' \u2192 "
                    + (bp != null ? "FOUND '" + bp.name + "'" : "NOT FOUND"));
        }

        if (bp == null && name != null && !name.isEmpty()) {
            String available = listBlueprintNames();
            class_310 mc2 = class_310.method_1551();
            String cName = PriviZaClient.config.companionName;
            boolean hasGPT = PriviZaClient.trialManager != null && PriviZaClient.trialManager.hasGPTAccess();
            boolean hasKey = PriviZaClient.config.hasApiKey();
            if ((!hasGPT && !hasKey) || mc2.field_1724 == null) {
                if (available != null && mc2.field_1724 != null) {
                    debugLog("BUILD_BP: No match for '" + name + "' \u2014 informing player. Available: " + available);
                    mc2.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName
                            + "\u00a7e: I don't have a blueprint for '\u00a7f" + name + "\u00a7e'. I can build: \u00a7f"
                            + available + "\u00a7e. Which one?"), false);
                }
                return false;
            }
            debugLog("BUILD_BP: No match for '" + name + "' \u2014 requesting GPT blueprint design");
            mc2.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName
                    + "\u00a7e: I don't have a blueprint for '\u00a7f" + name
                    + "\u00a7e', but I'll ask GPT to design one!"), false);
            if (available != null) {
                mc2.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName
                        + "\u00a77: (Saved blueprints: \u00a7f" + available + "\u00a77)"), false);
            }
            if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.getBrain() != null) {
                class_2338 pPos = mc2.field_1724.method_24515();
                int fpx = pPos.method_10263();
                int fpy = pPos.method_10264();
                int fpz = pPos.method_10260();
                String structName = name;
                class_310 fmc = mc2;
                // Run the returned commands on the client thread
                PriviZaClient.companionManager.getBrain()
                        .requestBlueprintCommands(structName, fpx, fpy, fpz, cmds -> fmc.execute(() -> {
                    if (cmds != null && !cmds.isEmpty()) {
                        for (String cmd : cmds) {
                            executeServerCommand(fmc, cmd);
                        }
                        debugLog("BUILD_BP: GPT placed " + cmds.size() + " commands for '" + structName + "'");
                        if (fmc.field_1724 != null) {
                            fmc.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName + "\u00a7a: Built a "
                                    + structName + "! (" + cmds.size() + " blocks placed via AI)"), false);
                        }
                    } else {
                        debugLog("BUILD_BP: GPT returned null/empty for '" + structName + "'");
                        if (fmc.field_1724 != null) {
                            fmc.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName
                                    + "\u00a7c: AI couldn't design that. Try something simpler like 'build a house' or 'build a tower'."),
                                    false);
                        }
                    }
                }));
            }
            return false;
        }

        // No name given: use the last inserted blueprint
        if (bp == null && !blueprints.isEmpty()) {
            for (Blueprint b : blueprints.values()) {
                bp = b;
            }
            debugLog("BUILD_BP: No name specified, using most recent: '" + (bp != null ? bp.name : "null") + "'");
        }
        if (bp == null) {
            return false;
        }

        // Survival: require at least half of the bulk material blocks in inventory
        if (!creativeMode) {
            int materialBlocksNeeded = 0;
            for (String blockName : bp.blockNames) {
                if (!isFunctionalBlock(blockName)) {
                    materialBlocksNeeded++;
                }
            }
            if (materialBlocksNeeded > 0) {
                Set<String> counted = new HashSet<>();
                int available = 0;
                available += inventory.countByKeyword("cobblestone");
                counted.add("cobblestone");
                available += inventory.countByKeyword("dirt");
                counted.add("dirt");
                available += inventory.countByKeyword("stone");
                counted.add("stone");
                available += inventory.countByKeyword("planks");
                counted.add("planks");
                available += inventory.countByKeyword("log");
                counted.add("log");
                for (String blockName : bp.blockNames) {
                    if (!isFunctionalBlock(blockName)) {
                        String path = blockName.contains(":") ? blockName.substring(blockName.indexOf(':') + 1)
                                : blockName;
                        if (!counted.contains(path)) {
                            available += inventory.countByKeyword(path);
                            counted.add(path);
                        }
                    }
                }
                int minRequired = materialBlocksNeeded / 2;
                if (available < minRequired) {
                    String cName = PriviZaClient.config.companionName;
                    class_310 chatMc = class_310.method_1551();
                    if (chatMc.field_1724 != null) {
                        chatMc.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName
                                + "\u00a7e: I don't have enough building materials! I need at least " + minRequired
                                + " blocks of cobblestone, dirt, or wood. I only have " + available + "."), false);
                    }
                    debugLog("BUILD_BP: Refusing build \u2014 only " + available + "/" + materialBlocksNeeded
                            + " materials available (need at least 50%)");
                    return false;
                }
            }
        }
        preCraftBlueprintMaterials(bp);

        // Flatten the footprint (plus a 1-block margin) in the player's facing direction
        if (mc.field_1724 != null) {
            int fW = Math.max(1, Math.min(bp.sizeX + 2, 50));
            int fD = Math.max(1, Math.min(bp.sizeZ + 2, 50));
            float yaw = mc.field_1724.method_36454();
            int dir = (int) Math.floor((yaw % 360.0F + 360.0F + 45.0F) / 90.0F) % 4;
            flattenArea(mc, fD, fW, dir);
            debugLog("BUILD_BP: Pre-flatten " + fW + "x" + fD + " for blueprint '" + bp.name + "'");
            if (cachedCompanion != null && mc.method_1576() != null) {
                class_2338 snapPos = mc.field_1724.method_24515();
                mc.method_1576().execute(() -> {
                    cachedCompanion.method_5859(snapPos.method_10263() + 0.5, snapPos.method_10264(),
                            snapPos.method_10260() + 0.5);
                    debugLog("BUILD_BP: Snapped to build origin after pre-flatten at " + snapPos.method_23854());
                });
            }
        }

        class_2338 capturedOrigin;
        if (mc.field_1724 != null) {
            capturedOrigin = mc.field_1724.method_24515();
        } else {
            if (cachedCompanion == null) {
                return false;
            }
            capturedOrigin = cachedCompanion.method_24515();
        }
        setMode(BehaviorMode.BUILDING);
        if (cachedCompanion != null) {
            cachedCompanion.setMode(BehaviorMode.BUILDING);
            cachedCompanion.stopNavigating();
        }
        currentBlueprint = bp;
        blueprintBlockIndex = 0;
        lowMaterialsWarnedThisBuild = false;
        blueprintExactCopy = exactCopy;
        blueprintOrigin = capturedOrigin;
        buildingBlueprint = true;
        debugLog("BUILD_BP: Starting build of '" + bp.name + "' (" + bp.blockCount + " blocks) at "
                + blueprintOrigin.method_23854() + " exactCopy=" + exactCopy);
        return true;
    }

    /**
     * Pre-craft materials needed for a blueprint before building starts:
     * doors, chests, crafting tables, furnaces and torches.
     */
    private void preCraftBlueprintMaterials(Blueprint bp) {
        int doorsNeeded = 0;
        int chestsNeeded = 0;
        int furnacesNeeded = 0;
        int tablesNeeded = 0;
        for (String blockId : bp.blockNames) {
            if (blockId.contains("door")) {
                doorsNeeded++;
            } else if (blockId.contains("chest")) {
                chestsNeeded++;
            } else if (blockId.contains("furnace")) {
                furnacesNeeded++;
            } else if (blockId.contains("crafting_table")) {
                tablesNeeded++;
            }
        }

        // 1. Oak log → oak planks (1 log = 4 planks)
        int planksNeeded = doorsNeeded * 2 + chestsNeeded * 8 + tablesNeeded * 4;
        int planksHave = inventory.countByKeyword("oak_planks");
        if (planksHave < planksNeeded) {
            int logsNeeded = (planksNeeded - planksHave + 3) / 4;
            int logsToUse = Math.min(inventory.countByKeyword("oak_log"), logsNeeded);
            if (logsToUse > 0) {
                inventory.removeByKeyword("oak_log", logsToUse);
                inventory.insert(new class_1799(class_1802.field_8118, logsToUse * 4));
                debugLog("BUILD_BP: Pre-craft: converted " + logsToUse + " oak_log \u2192 " + logsToUse * 4
                        + " oak_planks");
            }
        }

        // 2. Oak planks → doors: 2 planks per door
        int doorsToCraft = Math.max(0, doorsNeeded - inventory.countByKeyword("oak_door"));
        for (int i = 0; i < doorsToCraft; i++) {
            if (inventory.countByKeyword("oak_planks") >= 2) {
                inventory.removeByKeyword("oak_planks", 2);
                inventory.insert(new class_1799(class_1802.field_8691, 1));
            }
        }
        if (doorsToCraft > 0) {
            debugLog("BUILD_BP: Pre-craft: crafted " + doorsToCraft + "x oak_door");
        }

        // 3. Oak planks → chests: 8 planks per chest
        int chestsToCraft = Math.max(0, chestsNeeded - inventory.countByKeyword("chest"));
        for (int i = 0; i < chestsToCraft; i++) {
            if (inventory.countByKeyword("oak_planks") >= 8) {
                inventory.removeByKeyword("oak_planks", 8);
                inventory.insert(new class_1799(class_1802.field_8106, 1));
            }
        }
        if (chestsToCraft > 0) {
            debugLog("BUILD_BP: Pre-craft: crafted " + chestsToCraft + "x chest");
        }

        // 4. Oak planks → crafting tables: 4 planks
        int tablesToCraft = Math.max(0, tablesNeeded - inventory.countByKeyword("crafting_table"));
        for (int i = 0; i < tablesToCraft; i++) {
            if (inventory.countByKeyword("oak_planks") >= 4) {
                inventory.removeByKeyword("oak_planks", 4);
                inventory.insert(new class_1799(class_1802.field_8465, 1));
            }
        }
        if (tablesToCraft > 0) {
            debugLog("BUILD_BP: Pre-craft: crafted " + tablesToCraft + "x crafting_table");
        }

        // 5. Cobblestone → furnaces: 8 per furnace
        int furnacesToCraft = Math.max(0, furnacesNeeded - inventory.countByKeyword("furnace"));
        for (int i = 0; i < furnacesToCraft; i++) {
            if (inventory.countByKeyword("cobblestone") >= 8) {
                inventory.removeByKeyword("cobblestone", 8);
                inventory.insert(new class_1799(class_1802.field_8732, 1));
            }
        }
        if (furnacesToCraft > 0) {
            debugLog("BUILD_BP: Pre-craft: crafted " + furnacesToCraft + "x furnace");
        }

        // 6. Torches: count torch blocks in blueprint
        int torchesNeeded = 0;
        for (String bn : bp.blockNames) {
            if (bn.contains("torch")) torchesNeeded++;
        }
        int torchesHave = inventory.countByKeyword("torch");
        if (torchesNeeded > torchesHave) {
            int need = torchesNeeded - torchesHave;
            // torches need coal + stick — check if we have coal + sticks
            int coalHave = inventory.countByKeyword("coal") + inventory.countByKeyword("charcoal");
            int sticksHave = inventory.countByKeyword("stick");
            // Convert planks to sticks if needed (1 plank → 2 sticks)
            if (sticksHave < need / 4 + 1 && inventory.countByKeyword("oak_planks") >= 2) {
                int planksToUse = Math.min(inventory.countByKeyword("oak_planks"), 4);
                inventory.removeByKeyword("oak_planks", planksToUse);
                inventory.insert(new net.minecraft.class_1799(
                        net.minecraft.class_1802.field_8600, planksToUse * 2)); // sticks
                sticksHave += planksToUse * 2;
                debugLog("BUILD_BP: Pre-craft: converted planks \u2192 " + (planksToUse * 2) + " sticks for torches");
            }
            if (coalHave > 0 && sticksHave > 0) {
                int batches = Math.min(coalHave, sticksHave);
                int torchesToMake = Math.min(batches * 4, need);
                int coalUsed = (torchesToMake + 3) / 4; // 1 coal + 1 stick = 4 torches
                int sticksUsed = coalUsed;
                inventory.removeByKeyword("coal", coalUsed);
                inventory.removeByKeyword("stick", sticksUsed);
                inventory.insert(new net.minecraft.class_1799(net.minecraft.class_1802.field_8810,
                        torchesToMake)); // torches
                debugLog("BUILD_BP: Pre-craft: crafted " + torchesToMake + "x torch");
            }
        }
    }

    /** Check if a block needs flatten protection (furnaces, chests, beds, doors, etc.) */
    private boolean isFlattenProtected(net.minecraft.class_2680 bs) {
        net.minecraft.class_2248 b = bs.method_26204();
        String name = net.minecraft.class_7923.field_41175.method_10221(b).method_12832();
        return b == net.minecraft.class_2246.field_9980
            || b instanceof net.minecraft.class_2363
            || name.contains("smoker")
            || name.contains("blast_furnace")
            || b instanceof net.minecraft.class_2281
            || b instanceof net.minecraft.class_3708
            || name.contains("trapped_chest")
            || b == net.minecraft.class_2246.field_10485
            || name.contains("anvil")
            || b == net.minecraft.class_2246.field_10333
            || name.contains("_bed")
            || name.contains("_door");
    }

    /** Check if a block ID is a functional or decorative block, not counted as bulk building material */
    private boolean isFunctionalBlock(String blockId) {
        return blockId.contains("chest") || blockId.contains("furnace")
            || blockId.contains("crafting_table") || blockId.contains("bed")
            || blockId.contains("door") || blockId.contains("torch")
            || blockId.contains("lantern") || blockId.contains("ladder")
            || blockId.contains("sign") || blockId.contains("fence")
            || blockId.contains("gate") || blockId.contains("trapdoor")
            || blockId.contains("glass") || blockId.contains("pane")
            || blockId.contains("stairs") || blockId.contains("slab")
            || blockId.contains("carpet") || blockId.contains("anvil")
            || blockId.contains("brewing") || blockId.contains("enchanting")
            || blockId.contains("beacon") || blockId.contains("hopper")
            || blockId.contains("dispenser") || blockId.contains("dropper")
            || blockId.contains("piston") || blockId.contains("redstone")
            || blockId.contains("lever") || blockId.contains("button")
            || blockId.contains("pressure_plate") || blockId.contains("repeater")
            || blockId.contains("comparator") || blockId.contains("observer")
            || blockId.contains("campfire") || blockId.contains("smoker")
            || blockId.contains("blast_furnace") || blockId.contains("barrel")
            || blockId.contains("grindstone") || blockId.contains("stonecutter")
            || blockId.contains("loom") || blockId.contains("lectern")
            || blockId.contains("bell") || blockId.contains("compostor")
            || blockId.contains("cauldron") || blockId.contains("respawn_anchor")
            || blockId.contains("bookshelf") || blockId.contains("flower_pot")
            || blockId.contains("painting") || blockId.contains("item_frame")
            || blockId.contains("armor_stand");
    }

    /** Ensure built-in blueprints are loaded (deferred until first use). */
    private void ensureBuiltInBlueprints() {
        if (builtInBlueprintsLoaded) return;
        builtInBlueprintsLoaded = true;
        loadBuiltInBlueprints();
    }

}
