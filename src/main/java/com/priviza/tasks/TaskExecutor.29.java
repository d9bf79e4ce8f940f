package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-companion task state: saved blueprints and build progress, the home zone, the inventory and
 * held item, and the use-item, fishing and cobweb tasks. Every field is per instance.
 */
public class TaskExecutor {

    // ─── Blueprint system (scanned builds) ───
    public static class Blueprint {
        public final String name;
        public final List<int[]> blocks;
        public final List<String> blockNames;
        public final int sizeX, sizeY, sizeZ;
        public final int blockCount;

        public Blueprint(String name, List<int[]> blocks, List<String> blockNames, int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.blocks = blocks;
            this.blockNames = blockNames;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // blockCount is fixed when the blueprint is built. Adding to or removing from the
            // stored list later does not change it.
            this.blockCount = blocks.size();
        }
    }

    /**
     * Keys are exact names, and iteration follows insertion order. put() with an existing name
     * replaces that blueprint. renameBlueprint matches names ignoring case.
     */
    private final Map<String, Blueprint> blueprints = new LinkedHashMap<>();
    /**
     * Only ever increases, so auto-names keep counting upward even after blueprints are renamed.
     */
    private int playerHouseCounter = 0;
    private boolean creativeMode = false;
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    /**
     * Count of blocks placed so far. forceStopBuilding reports it as the placed total.
     */
    private int blueprintBlockIndex = 0;
    private int buildNavTicks = 0;

    // Home base zone (auto-set from last scanned blueprint)
    private net.minecraft.class_2338 homeMin = null;
    /**
     * Absolute world corners of the last scan's bounding box. Both stay null until a scan finds at
     * least one block.
     */
    private net.minecraft.class_2338 homeMax = null;
    private int[] lastScanDims = null;

    // Inventory
    private final CompanionInventory inventory = new CompanionInventory();

    // Held item state
    private net.minecraft.class_1799 heldItem = net.minecraft.class_1799.field_8037;

    // ─── Use Item task state ───
    private boolean useItemPending = false;
    /**
     * Set to 3 while the companion walks toward a target and to 6 after a cobweb swing.
     */
    private int useItemCooldown = 0;

    /** USE_ITEM: Drink a potion from inventory */
    private void doDrinkPotion(net.minecraft.class_310 client, CompanionEntity e) {
        // Find a potion in inventory or equipment slots
        int potionSlot = -1; // inventory slot
        net.minecraft.class_1799 potionStack = net.minecraft.class_1799.field_8037;

        // Check inventory
        for (int i = 0; i < inventory.size(); i++) {
            net.minecraft.class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                // Matching is on the lowercased item string, and the first backpack slot that
                // matches wins.
                String name = s.method_7909().toString().toLowerCase();
                if (name.contains("potion") && !name.contains("splash") && !name.contains("lingering")) {
                    potionSlot = i;
                    potionStack = s;
                    break;
                }
            }
        }

        // Check equipped slot 9
        if (potionSlot < 0) {
            net.minecraft.class_1799 food = inventory.getEquipped(9);
            if (!food.method_7960() && food.method_7909().toString().toLowerCase().contains("potion")) {
                potionStack = food;
                potionSlot = -2; // marks the equipped slot
            }
        }

        // With no potion found, tell the player and clear the pending flag so the task does not
        // run again.
        if (potionStack.method_7960()) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: I don't have any potions to drink!"), false);
            }
            useItemPending = false;
            return;
        }

        // Display name built by stripping the namespace and replacing underscores. For example,
        // "minecraft:glass_bottle" becomes "glass bottle".
        String potionName = potionStack.method_7909().toString()
            .replace("minecraft:", "").replace("_", " ");
        debugLog("USE_ITEM: Drinking " + potionName);

        // Effects are not applied; the server only logs the drink
        net.minecraft.server.MinecraftServer server = client.method_1576();
        // When there is no server, only the logging is skipped. The inventory changes below still
        // happen.
        if (server != null) {
            potionStack.method_7972();
            server.execute(() -> {
                debugLog("USE_ITEM: Potion consumed (effect parsing skipped in 1.21.11)");
            });
        }

        // Remove from slot
        if (potionSlot == -2) {
            inventory.clearEquipSlot(9);
        } else {
            potionStack.method_7934(1);
            if (potionStack.method_7960()) inventory.clearSlot(potionSlot);
        }

        // Add empty glass bottle
        java.util.Optional.ofNullable(
            net.minecraft.class_7923.field_41178.method_63535(
                net.minecraft.class_2960.method_60655("minecraft", "glass_bottle")))
            .ifPresent(bottle -> inventory.insert(new net.minecraft.class_1799(bottle, 1)));

        // The pending flag is cleared only on this last path, once the potion is removed, the
        // bottle is added and the message is sent.
        e.triggerHandSwing();

        String name = PriviZaClient.config.companionName;
        if (client.field_1724 != null) {
            client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                "§b" + name + "§a drank " + potionName + "! §7(empty bottle saved)"), false);
        }
        useItemPending = false;
    }

    /** USE_ITEM: Leash a nearby animal */
    private void doLeashMob(net.minecraft.class_310 client, CompanionEntity e) {
        // A lead must be in the backpack before any search. One lead is consumed only once the
        // animal is close enough to leash.
        if (inventory.countByKeyword("lead") <= 0) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: I need a lead!"), false);
            }
            useItemPending = false;
            return;
        }

        // Find nearby animal
        net.minecraft.class_1429 target = null;
        // Starting at 15 means only living animals strictly closer than 15 blocks count. The
        // search box reaches 15 horizontally and 10 vertically.
        double closestDist = 15.0;
        for (net.minecraft.class_1429 ent : client.field_1687.method_8390(
            net.minecraft.class_1429.class,
            net.minecraft.class_238.method_30048(e.getPos(), 15, 10, 15),
            entity -> entity.method_5805())) {
            double d = e.getPos().method_1022(CompanionEntity.entityPos(ent));
            if (d < closestDist) { closestDist = d; target = ent; }
        }

        if (target == null) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: No animals nearby to leash!"), false);
            }
            useItemPending = false;
            return;
        }

        // Navigate close
        if (closestDist > 3.0) {
            // Takes one movement step and returns with the task still pending, so later calls keep
            // walking until the animal is within 3 blocks.
            moveTo(e, CompanionEntity.entityPos(target), 0.2f, client.field_1687);
            smoothFacePos(e, CompanionEntity.entityPos(target));
            heldItem = new net.minecraft.class_1799(net.minecraft.class_1802.field_8719);
            e.setStatusText("Walking to animal...");
            useItemCooldown = 3;
            return;
        }

        // Leash it via server
        final net.minecraft.class_1429 mob = target;
        net.minecraft.server.MinecraftServer server = client.method_1576();
        if (server != null) {
            // Runs later on the server thread. It looks for a living animal within 2 blocks of the
            // client-side animal's box, leashes the first one found to the player, then stops.
            server.execute(() -> {
                net.minecraft.class_3218 sw = server.method_3847(
                    client.field_1687.method_27983());
                if (sw == null) return;
                for (net.minecraft.class_1429 serverMob : sw.method_8390(
                    net.minecraft.class_1429.class,
                    mob.method_5829().method_1014(2.0),
                    entity -> entity.method_5805())) {
                    // Attach lead to player
                    net.minecraft.class_1657 player = sw.method_18470(client.field_1724.method_5667());
                    if (player != null) {
                        serverMob.method_60964(player, true);
                        debugLog("USE_ITEM: Leashed " + serverMob.method_5864().method_35050() + " to player");
                    }
                    // Stops after the first animal even if the player was not found, so at most
                    // one animal is leashed.
                    break;
                }
            });
        }

        // The lead is consumed and success reported without waiting for the server task, and this
        // happens even when there is no server.
        consumeItemByKeyword("lead", 1);
        e.triggerHandSwing();
        String mobName = target.method_5864().method_35050();
        if (client.field_1724 != null) {
            client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                "§b" + PriviZaClient.config.companionName + "§a leashed a " + mobName + " for you!"), false);
        }
        useItemPending = false;
    }

    /** USE_ITEM: Fish — redirects to state-machine fishing */
    private void doFish(net.minecraft.class_310 client, CompanionEntity e) {
        try {
            // Cleared before startFishing so a throw cannot leave the use-item task stuck as
            // pending.
            useItemPending = false;
            startFishing(client);
            debugLog("USE_ITEM: Redirected fish to state-machine fishing system");
        } catch (Exception ex) {
            System.err.println("[NOVA-CRASH] doFish() exception: " + ex.getMessage());
            ex.printStackTrace();
            debugLog("CRASH_RECOVER: " + ex.getClass().getSimpleName() + " in doFish() — " + ex.getMessage());
            // After an exception, fishing goes back to state 0.
            fishingState = 0; // Reset fishing state
        }
    }
    private int fishingState = 0;

    /** USE_ITEM: Clear cobwebs */
    private int cobwebsCleared = 0;

    private void doClearCobwebs(net.minecraft.class_310 client, CompanionEntity e, boolean autoMode) {
        debugLog("COBWEB: Scanning for cobwebs, autoMode=" + autoMode);

        // Find nearest cobweb
        net.minecraft.class_2338 cobweb = null;
        // bestDist serves both as the scan half-width and as the closest distance found so far.
        // Auto mode scans 7×7 columns by 9 heights (441 blocks). Manual mode scans 21×21×9 (3969
        // blocks). A web counts only if its centre is strictly inside the range.
        double bestDist = autoMode ? 3.0 : 10.0; // auto: short range; manual: scan wider
        for (int dx = -(int)bestDist; dx <= (int)bestDist; dx++) {
            for (int dz = -(int)bestDist; dz <= (int)bestDist; dz++) {
                for (int dy = -3; dy <= 5; dy++) {
                    net.minecraft.class_2338 p = e.method_24515().method_10069(dx, dy, dz);
                    if (client.field_1687.method_8320(p).method_26204() == net.minecraft.class_2246.field_10343) {
                        double d = e.getPos().method_1022(net.minecraft.class_243.method_24953(p));
                        if (d < bestDist) {
                            bestDist = d;
                            cobweb = p;
                        }
                    }
                }
            }
        }

        if (cobweb == null) {
            // Only manual mode reports and resets the running total. Auto mode ends silently.
            if (!autoMode) {
                String name = PriviZaClient.config.companionName;
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                        "§b" + name + "§7: No cobwebs nearby" +
                        (cobwebsCleared > 0 ? "! Cleared " + cobwebsCleared + " total." : "!")), false);
                }
                cobwebsCleared = 0;
            }
            useItemPending = false;
            return;
        }

        // Navigate to cobweb
        if (bestDist > 2.5) {
            moveTo(e, net.minecraft.class_243.method_24953(cobweb), 0.2f, client.field_1687);
            heldItem = inventory.getBestTool("sword");
            if (heldItem.method_7960()) heldItem = inventory.getBestTool("axe");
            e.setStatusText("Clearing cobwebs...");
            useItemCooldown = 3;
            return;
        }

        // Swing sword at cobweb
        heldItem = inventory.getBestTool("sword");
        if (heldItem.method_7960()) heldItem = inventory.getBestTool("axe");
        smoothFaceBlock(e, cobweb);
        e.triggerHandSwing();

        // Break cobweb via server
        final net.minecraft.class_2338 target = cobweb;
        net.minecraft.server.MinecraftServer server = client.method_1576();
        if (server != null) {
            server.execute(() -> {
                net.minecraft.class_3218 sw = server.method_3847(client.field_1687.method_27983());
                if (sw == null) return;
                // The server checks again that the block is still a web before breaking it, since
                // it may have changed after the client scan.
                if (sw.method_8320(target).method_26204() == net.minecraft.class_2246.field_10343) {
                    sw.method_22352(target, true);
                    debugLog("COBWEB: Cleared cobweb at " + target.method_23854());
                }
            });
        }
        // The count goes up even when there is no server. The task stays pending, so the next call
        // looks for another web until none remain.
        cobwebsCleared++;
        useItemCooldown = 6; // swing cooldown
    }

    // ── Auto Cobweb Clear ──
    private int autoCobwebCooldown = 0;
    private static final java.util.Set<net.minecraft.class_2248> INFESTED_BLOCKS;

    /**
     * The cooldown counts down by one per call, and webs are checked only once it reaches zero.
     */
    private void tickAutoCobwebClear(net.minecraft.class_310 client, CompanionEntity e) {
        if (autoCobwebCooldown > 0) { autoCobwebCooldown--; return; }
        if (e == null || client.field_1687 == null) return;

        // Check feet, head, and 1 block ahead for cobwebs
        net.minecraft.class_2338 feet = e.method_24515();
        net.minecraft.class_2338 head = feet.method_10084();
        // Also check block ahead in walk direction
        float yaw = e.method_36454();
        // Unit vector for the facing direction. Yaw 0 gives (0, 1), which is +Z. Yaw 90 gives (-1,
        // 0), which is -X.
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        net.minecraft.class_2338 ahead = net.minecraft.class_2338.method_49637(e.method_23317() + fx, e.method_23318(), e.method_23321() + fz);
        net.minecraft.class_2338 aheadUp = ahead.method_10084();

        net.minecraft.class_2338[] checkPositions = { feet, head, ahead, aheadUp };
        for (net.minecraft.class_2338 check : checkPositions) {
            if (client.field_1687.method_8320(check).method_26204() == net.minecraft.class_2246.field_10343) {
                debugLog("COBWEB_AUTO: Detected cobweb at " + check.method_23854());
                // Equip sword and swing
                net.minecraft.class_1799 sword = inventory.getBestTool("sword");
                // Only a sword is used here, with no axe fallback. Without one, no cooldown is
                // set, so the same positions are checked again on the next call.
                if (!sword.method_7960()) {
                    heldItem = sword;
                    smoothFaceBlock(e, check);
                    e.triggerHandSwing();
                    net.minecraft.class_2338 target = check;
                    net.minecraft.server.MinecraftServer server = client.method_1576();
                    if (server != null) {
                        server.execute(() -> {
                            net.minecraft.class_3218 sw = server.method_3847(client.field_1687.method_27983());
                            if (sw != null && sw.method_8320(target).method_26204() == net.minecraft.class_2246.field_10343) {
                                sw.method_22352(target, true);
                                debugLog("COBWEB_AUTO: Cleared cobweb at " + target.method_23854());
                            }
                        });
                    }
                    autoCobwebCooldown = 10; // 0.5s cooldown between cobweb attacks
                    return; // One cobweb per tick
                }
            }
        }
    }

    /** Check if a use item task is pending */
    public boolean isUseItemPending() { return useItemPending; }

    /** Check if the companion has an item matching keyword */
    public boolean hasItemByKeyword(String keyword) {
        // Check backpack first, then equipment slots
        if (inventory.countByKeyword(keyword) > 0) return true;
        // The backpack count runs first. The equipment check covers slots 0 to 19, skips null
        // stacks and compares lowercase names.
        String kw = keyword.toLowerCase();
        for (int i = 0; i < 20; i++) {
            net.minecraft.class_1799 s = inventory.getEquipment(i);
            if (s != null && !s.method_7960() && s.method_7909().toString().toLowerCase().contains(kw)) return true;
        }
        return false;
    }

    // ─── Companion Perception: Ore Scanner ───
    /** Scan surrounding blocks for ores */
    public String scanNearbyOres(net.minecraft.class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return null;
        // Centred on the player, not the companion. Radius 8 checks a 17×17×17 cube (4913 blocks).
        net.minecraft.class_2338 center = client.field_1724.method_24515();
        Map<String, Integer> found = new LinkedHashMap<>();
        int radius = 8;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.class_2338 pos = center.method_10069(x, y, z);
                    String blockName = client.field_1687.method_8320(pos).method_26204().toString().toLowerCase();
                    if (blockName.contains("_ore") || blockName.contains("ancient_debris")) {
                        // Clean up name
                        String oreName = blockName.replace("block{minecraft:", "").replace("}", "").replace("deepslate_", "");
                        found.merge(oreName, 1, Integer::sum);
                    }
                }
            }
        }
        if (found.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("Ores nearby: ");
        found.forEach((name, count) -> sb.append(count).append("x ").append(name.replace("_", " ")).append(", "));
        // Gives text like "Ores nearby: 3x iron ore, 1x coal ore", with the trailing separator
        // removed. The method returns null when no ore is found.
        return sb.toString().replaceAll(", $", "");
    }

    public void forceStopBuilding() {
        if (buildingBlueprint) {
            // Telemetry is recorded before the reset because the detail reads blueprintBlockIndex.
            // For example: "placed 12/40 blocks".
            String detail = "placed " + blueprintBlockIndex + (currentBlueprint != null ? "/" + currentBlueprint.blockCount : "") + " blocks";
            TelemetryManager.recordTaskResult("build", "abandoned", detail);
            debugLog("BUILD_BP: Force-stopped by player command");
            buildingBlueprint = false;
            currentBlueprint = null;
            blueprintBlockIndex = 0;
            buildNavTicks = 0;
        }
    }

    public void setCreativeMode(boolean on) {
        creativeMode = on;
        debugLog("CREATIVE_MODE: " + (on ? "ENABLED" : "DISABLED"));
    }

    public boolean isCreativeMode() {
        return creativeMode;
    }

    /** Scan surrounding terrain to create a blueprint.
     *  If name is null/empty, auto-names as "Player Base N". */
    public String scanStructure(net.minecraft.class_310 mc, String name, int radius) {
        // Returns null when there is no player or world, or when every block in the cube was
        // skipped. Offsets are relative to the player's block position. The cube side is
        // 2·radius+1.
        ensureBuiltInBlueprints();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        net.minecraft.class_2338 center = mc.field_1724.method_24515();
        List<int[]> blocks = new ArrayList<>();
        List<String> blockNames = new ArrayList<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // Blocks the scan skips (natural terrain and similar)
        java.util.Set<net.minecraft.class_2248> naturalBlocks = new java.util.HashSet<>();
        naturalBlocks.add(net.minecraft.class_2246.field_10124);
        naturalBlocks.add(net.minecraft.class_2246.field_10543);
        naturalBlocks.add(net.minecraft.class_2246.field_10382);
        naturalBlocks.add(net.minecraft.class_2246.field_10164);
        naturalBlocks.add(net.minecraft.class_2246.field_9987);
        naturalBlocks.add(net.minecraft.class_2246.field_10219);
        naturalBlocks.add(net.minecraft.class_2246.field_10566);
        naturalBlocks.add(net.minecraft.class_2246.field_10340);
        naturalBlocks.add(net.minecraft.class_2246.field_28888);
        naturalBlocks.add(net.minecraft.class_2246.field_10255);
        naturalBlocks.add(net.minecraft.class_2246.field_10102);
        naturalBlocks.add(net.minecraft.class_2246.field_10534);
        naturalBlocks.add(net.minecraft.class_2246.field_10460);
        naturalBlocks.add(net.minecraft.class_2246.field_10477);
        naturalBlocks.add(net.minecraft.class_2246.field_10491);
        naturalBlocks.add(net.minecraft.class_2246.field_10295);
        naturalBlocks.add(net.minecraft.class_2246.field_10214);
        naturalBlocks.add(net.minecraft.class_2246.field_10479);
        naturalBlocks.add(net.minecraft.class_2246.field_10112);
        naturalBlocks.add(net.minecraft.class_2246.field_10313);
        naturalBlocks.add(net.minecraft.class_2246.field_10428);
        naturalBlocks.add(net.minecraft.class_2246.field_10376);
        naturalBlocks.add(net.minecraft.class_2246.field_10238);
        naturalBlocks.add(net.minecraft.class_2246.field_10515);
        naturalBlocks.add(net.minecraft.class_2246.field_10471);
        naturalBlocks.add(net.minecraft.class_2246.field_10114);
        naturalBlocks.add(net.minecraft.class_2246.field_22090);
        naturalBlocks.add(net.minecraft.class_2246.field_22091);
        naturalBlocks.add(net.minecraft.class_2246.field_23869);
        naturalBlocks.add(net.minecraft.class_2246.field_28049);
        naturalBlocks.add(net.minecraft.class_2246.field_27114);
        naturalBlocks.add(net.minecraft.class_2246.field_27165);
        naturalBlocks.add(net.minecraft.class_2246.field_10474);
        naturalBlocks.add(net.minecraft.class_2246.field_10508);
        naturalBlocks.add(net.minecraft.class_2246.field_10115);
        naturalBlocks.add(net.minecraft.class_2246.field_10182);
        naturalBlocks.add(net.minecraft.class_2246.field_10449);
        naturalBlocks.add(net.minecraft.class_2246.field_10086);
        naturalBlocks.add(net.minecraft.class_2246.field_10226);
        naturalBlocks.add(net.minecraft.class_2246.field_10573);
        naturalBlocks.add(net.minecraft.class_2246.field_10270);
        naturalBlocks.add(net.minecraft.class_2246.field_10048);
        naturalBlocks.add(net.minecraft.class_2246.field_10156);
        naturalBlocks.add(net.minecraft.class_2246.field_10315);
        naturalBlocks.add(net.minecraft.class_2246.field_10554);
        naturalBlocks.add(net.minecraft.class_2246.field_9995);
        naturalBlocks.add(net.minecraft.class_2246.field_10548);
        naturalBlocks.add(net.minecraft.class_2246.field_10418);
        naturalBlocks.add(net.minecraft.class_2246.field_10212);
        naturalBlocks.add(net.minecraft.class_2246.field_27120);
        naturalBlocks.add(net.minecraft.class_2246.field_10571);
        naturalBlocks.add(net.minecraft.class_2246.field_10080);
        naturalBlocks.add(net.minecraft.class_2246.field_10090);
        naturalBlocks.add(net.minecraft.class_2246.field_10442);
        naturalBlocks.add(net.minecraft.class_2246.field_10013);
        naturalBlocks.add(net.minecraft.class_2246.field_29219);
        naturalBlocks.add(net.minecraft.class_2246.field_29027);
        naturalBlocks.add(net.minecraft.class_2246.field_29221);
        naturalBlocks.add(net.minecraft.class_2246.field_29026);
        naturalBlocks.add(net.minecraft.class_2246.field_29030);
        naturalBlocks.add(net.minecraft.class_2246.field_29028);
        naturalBlocks.add(net.minecraft.class_2246.field_29029);
        naturalBlocks.add(net.minecraft.class_2246.field_29220);

        for (int x = center.method_10263() - radius; x <= center.method_10263() + radius; x++) {
            for (int z = center.method_10260() - radius; z <= center.method_10260() + radius; z++) {
                for (int y = center.method_10264() - radius; y <= center.method_10264() + radius; y++) {
                    net.minecraft.class_2338 pos = new net.minecraft.class_2338(x, y, z);
                    net.minecraft.class_2680 state = mc.field_1687.method_8320(pos);
                    net.minecraft.class_2248 block = state.method_26204();

                    // Skip air and natural blocks
                    if (naturalBlocks.contains(block) || state.method_26215()) continue;

                    String blockId = net.minecraft.class_7923.field_41175.method_10221(block).toString();
                    int relX = x - center.method_10263();
                    int relY = y - center.method_10264();
                    int relZ = z - center.method_10260();

                    blocks.add(new int[]{relX, relY, relZ});
                    blockNames.add(blockId);

                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    if (z < minZ) minZ = z;
                    if (z > maxZ) maxZ = z;
                }
            }
        }

        if (blocks.isEmpty()) return null;

        // Auto-name if none given
        if (name == null || name.isEmpty()) {
            // The counter increases only after the scan has found blocks, so failed scans use no
            // number.
            playerHouseCounter++;
            name = "Player Base " + playerHouseCounter;
            debugLog("SCAN: Auto-named as '" + name + "' (#" + playerHouseCounter + ")");
        }

        // Inclusive extents. For example, minX 10 and maxX 14 give sizeX 5.
        int sX = blocks.isEmpty() ? 0 : maxX - minX + 1;
        int sY = blocks.isEmpty() ? 0 : maxY - minY + 1;
        int sZ = blocks.isEmpty() ? 0 : maxZ - minZ + 1;
        Blueprint bp = new Blueprint(name, blocks, blockNames, sX, sY, sZ);
        // A blueprint with the same exact name is replaced.
        blueprints.put(name, bp);

        // Set home zone to scanned bounding box
        if (minX != Integer.MAX_VALUE) {
            // Each successful scan overwrites the home zone and the saved dimensions.
            homeMin = new net.minecraft.class_2338(minX, minY, minZ);
            homeMax = new net.minecraft.class_2338(maxX, maxY, maxZ);
            lastScanDims = new int[]{sX, sY, sZ};
            debugLog("SCAN: Home set to " + homeMin + " → " + homeMax + " (" + sX + "×" + sY + "×" + sZ + ")");
        }

        // Save the scan center as a named location
        com.priviza.ai.WorldMemory.getInstance().rememberLocation(name, center);
        com.priviza.ai.WorldMemory.getInstance().save();
        debugLog("SCAN: Saved location '" + name + "' at " + center.method_23854() + " to WorldMemory");

        debugLog("SCAN: Saved blueprint '" + name + "' with " + blocks.size() + " blocks (" + sX + "x" + sY + "x" + sZ + ")");

        // Log full block type breakdown
        debugLog("SCAN_DETAIL: Blueprint '" + name + "' block types: " + countBlockTypes(blockNames));

        return name;
    }

    /** Rename an existing blueprint */
    public boolean renameBlueprint(String oldName, String newName) {
        // Find case-insensitive match
        String foundKey = null;
        for (String key : blueprints.keySet()) {
            // Takes the first key that matches ignoring case. The removed entry is added again
            // under newName at the end of the order, replacing any existing blueprint with that
            // name.
            if (key.equalsIgnoreCase(oldName)) { foundKey = key; break; }
        }
        if (foundKey == null) return false;

        Blueprint old = blueprints.remove(foundKey);
        // The renamed blueprint shares the same block lists as the old one.
        Blueprint renamed = new Blueprint(newName, old.blocks, old.blockNames, old.sizeX, old.sizeY, old.sizeZ);
        blueprints.put(newName, renamed);

        // Also rename in WorldMemory
        com.priviza.ai.WorldMemory.getInstance().renameLocation(oldName, newName);
        com.priviza.ai.WorldMemory.getInstance().save();

        debugLog("RENAME_BP: '" + oldName + "' → '" + newName + "'");
        return true;
    }

    /** Return a human-readable list of saved named locations */
    public String listNamedLocations() {
        Map<String, net.minecraft.class_2338> locs = com.priviza.ai.WorldMemory.getInstance().getAllNamedLocations();
        // Returns null when nothing is saved. Otherwise it gives text like "Home (10,64,-3), Mine
        // (0,12,5)".
        if (locs.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, net.minecraft.class_2338> entry : locs.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            net.minecraft.class_2338 p = entry.getValue();
            sb.append(entry.getKey()).append(" (").append(p.method_10263()).append(",").append(p.method_10264()).append(",").append(p.method_10260()).append(")");
        }
        return sb.toString();
    }

}
