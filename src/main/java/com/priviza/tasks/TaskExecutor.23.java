package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionInventory;
import java.util.List;
import java.util.Map;

public class TaskExecutor {

    private boolean harvestMode = false; // When true, leave the base of stacking crops standing

    // === INVENTORY SYSTEM ===
    private final CompanionInventory inventory = new CompanionInventory();

    // === PLAYER KITS ===
    private static final Map<String, List<String>> DEFAULT_KITS;
    /**
     * LinkedHashMap keeps kits in the order they were first saved.
     */
    private Map<String, List<String>> playerKits = new java.util.LinkedHashMap<>();

    public void equipPlayerKit(net.minecraft.class_310 mc, String kitName, boolean isAdmin) {
        List<String> kit = playerKits.get(kitName);
        // Admins fall back first to the built-in kit with the same name and then to the "default"
        // kit. Non-admins only ever get kits saved with scanPlayerKit.
        if (kit == null && isAdmin) kit = DEFAULT_KITS.get(kitName);
        if (kit == null) kit = isAdmin ? DEFAULT_KITS.get("default") : null;
        if (kit == null) {
            debugLog("KIT: No kit found for '" + kitName + "' (admin=" + isAdmin + ")");
            if (mc.field_1724 != null) {
                String name = PriviZaClient.config.companionName;
                mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7b" + name + "\u00a7c: I don't have a saved kit for that. Save one first with 'save my kit'!"), false);
            }
            return;
        }

        if (isAdmin) {
            // FULL KIT — admin only, handed out via /give commands
            debugLog("KIT: Equipping player with '" + kitName + "' kit (" + kit.size() + " items) [ADMIN]");
            for (String itemSpec : kit) {
                // Saved entries do not start with "give", so they get "give @p " in front. Full
                // commands already in a kit are passed through unchanged.
                String cmd = itemSpec.startsWith("give") ? itemSpec : "give @p " + itemSpec;
                // A spec without a trailing number gets " 1". Scanned armor and offhand entries
                // and single hotbar items carry no count, e.g. "minecraft:elytra" becomes "give @p
                // minecraft:elytra 1".
                if (!cmd.matches(".*\\d+$")) cmd += " 1";
                executeServerCommand(mc, cmd);
            }
            if (mc.field_1724 != null) {
                String name = PriviZaClient.config.companionName;
                mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7b" + name + "\u00a7a: " + kitName + " kit equipped! \u00a77(" + kit.size() + " items)"), false);
            }
        } else {
            // INVENTORY ONLY — gives what's in inventory, skips what it doesn't have
            debugLog("KIT: Equipping player with '" + kitName + "' kit [NON-ADMIN \u2014 inventory only]");
            int given = 0;
            for (String itemSpec : kit) {
                // Parse "give" style item specs: "minecraft:diamond_pickaxe 1" or "diamond_sword"
                String itemName = itemSpec.replaceAll("\\[.*", "").replace("minecraft:", "").trim();
                // The count is discarded, so each entry hands over at most one item even for
                // "arrow 64".
                if (itemName.contains(" ")) itemName = itemName.split(" ")[0]; // strip count
                // Check if companion has this in inventory
                if (inventory.countByKeyword(itemName) > 0) {
                    // Only one matching item is taken per kit entry. The count check above avoids
                    // logging a removal attempt for items the companion lacks.
                    int removed = inventory.removeByKeyword(itemName, 1);
                    if (removed > 0) {
                        // Hand the item over to the player
                        net.minecraft.class_2960 itemId = net.minecraft.class_2960.method_60655("minecraft", itemName);
                        if (net.minecraft.class_7923.field_41178.method_10250(itemId)) {
                            net.minecraft.class_1799 stack = new net.minecraft.class_1799(
                                net.minecraft.class_7923.field_41178.method_63535(itemId), 1);
                            giveItemToPlayer(mc, mc.method_1576(), stack);
                        }
                        given++;
                    }
                } else {
                    debugLog("KIT: Don't have " + itemName + " \u2014 skipping");
                }
            }
            if (mc.field_1724 != null) {
                String name = PriviZaClient.config.companionName;
                mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7b" + name + "\u00a7a: Gave you " + given + " items from my inventory. \u00a77(I can only give what I carry!)"), false);
            }
        }
    }

    public void scanPlayerKit(net.minecraft.class_310 mc, String kitName) {
        if (mc.field_1724 == null || mc.method_1576() == null) return;
        // Read player's equipment from the server-side player
        String playerName = mc.field_1724.method_7334().name();
        net.minecraft.server.MinecraftServer server = mc.method_1576();
        // Inventory reads happen on the server thread. The server player is looked up by name, and
        // the scan silently stops if that player is not on the server.
        server.execute(() -> {
            net.minecraft.class_3222 sp = server.method_3760().method_14566(playerName);
            if (sp == null) return;
            List<String> kitItems = new java.util.ArrayList<>();
            // Armor slots (36-39)
            for (int i = 36; i < 40; i++) {
                net.minecraft.class_1799 armorStack = sp.method_31548().method_5438(i);
                if (!armorStack.method_7960()) {
                    String itemId = net.minecraft.class_7923.field_41178.method_10221(armorStack.method_7909()).toString();
                    kitItems.add(itemId);
                    debugLog("KIT_SCAN: Armor slot " + i + " = " + itemId);
                }
            }
            // Hotbar (slots 0-8)
            for (int i = 0; i < 9; i++) {
                net.minecraft.class_1799 hotbarStack = sp.method_31548().method_5438(i);
                if (!hotbarStack.method_7960()) {
                    String itemId = net.minecraft.class_7923.field_41178.method_10221(hotbarStack.method_7909()).toString();
                    int count = hotbarStack.method_7947();
                    // A count is only written when it is above 1. equipPlayerKit reads a missing
                    // count as 1.
                    kitItems.add(count > 1 ? itemId + " " + count : itemId);
                    debugLog("KIT_SCAN: Hotbar " + i + " = " + count + "x " + itemId);
                }
            }
            // Offhand
            net.minecraft.class_1799 offhand = sp.method_6079();
            if (!offhand.method_7960()) {
                kitItems.add(net.minecraft.class_7923.field_41178.method_10221(offhand.method_7909()).toString());
            }
            // An empty scan leaves any kit already saved under this name untouched.
            if (kitItems.isEmpty()) {
                // Chat messages are sent back on the client thread with mc.execute, not from the
                // server task.
                mc.execute(() -> {
                    String name = PriviZaClient.config.companionName;
                    if (mc.field_1724 != null) mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7b" + name + "\u00a7c: You're not wearing or holding anything to save!"), false);
                });
                return;
            }
            // An existing kit with the same name is replaced. The list keeps scan order: armor,
            // then hotbar, then offhand.
            playerKits.put(kitName, kitItems);
            savePlayerKits();
            debugLog("KIT_SCAN: Saved '" + kitName + "' kit with " + kitItems.size() + " items");
            mc.execute(() -> {
                String name = PriviZaClient.config.companionName;
                if (mc.field_1724 != null) mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7b" + name + "\u00a7a: Saved your " + kitName + " kit! \u00a77(" + kitItems.size() + " items) Say 'give me my " + kitName + " kit' to re-equip."), false);
            });
        });
    }

    public boolean executeServerCommand(net.minecraft.class_310 client, String command) {
        net.minecraft.server.MinecraftServer server = client.method_1576();
        // Without an integrated server nothing is queued and the caller gets false.
        if (server == null) {
            debugLog("ADMIN_CMD: Cannot execute \u2014 no server (multiplayer?)");
            return false;
        }
        // The leading slash is removed before dispatch. The log line adds it back for display
        // only.
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        debugLog("ADMIN_CMD: Executing: /" + cmd);
        // Run on server thread
        server.execute(() -> {
            try {
                net.minecraft.class_2168 source = server.method_3739().method_9217();
                int result = server.method_3734().method_9235().execute(cmd, source);
                debugLog("ADMIN_CMD: Success (result=" + result + "): /" + cmd);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                debugLog("ADMIN_CMD: Failed: /" + cmd + " \u2014 " + e.getMessage());
            } catch (Exception e) {
                debugLog("ADMIN_CMD: Error: /" + cmd + " \u2014 " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
        // True only means the command was queued on the server thread. Success or failure is only
        // logged, never returned.
        return true;
    }

    /**
     * Resolve a user-friendly item name to a proper Minecraft registry ID.
     * Handles plurals, common aliases, variants, etc.
     */
    public String resolveItemName(String input) {
        // Input is lowercased and trimmed first, so "Diamonds " and "diamonds" resolve the same
        // way.
        if (input == null || input.isEmpty()) return null;
        String name = input.toLowerCase().trim();

        // Already has minecraft: prefix — use as-is
        if (name.startsWith("minecraft:")) return name;

        // Common aliases and plurals
        java.util.Map<String, String> aliases = java.util.Map.ofEntries(
            // Ores & minerals
            java.util.Map.entry("diamonds", "diamond"),
            java.util.Map.entry("diamond", "diamond"),
            java.util.Map.entry("iron", "iron_ingot"),
            java.util.Map.entry("gold", "gold_ingot"),
            java.util.Map.entry("emeralds", "emerald"),
            java.util.Map.entry("emerald", "emerald"),
            java.util.Map.entry("wood", "oak_log"),
            java.util.Map.entry("planks", "oak_planks"),
            java.util.Map.entry("sticks", "stick"),
            java.util.Map.entry("stick", "stick"),
            java.util.Map.entry("coal", "coal"),
            java.util.Map.entry("stone", "stone"),
            java.util.Map.entry("cobblestone", "cobblestone"),
            java.util.Map.entry("cobble", "cobblestone"),
            java.util.Map.entry("dirt", "dirt"),
            java.util.Map.entry("sand", "sand"),
            java.util.Map.entry("glass", "glass"),
            java.util.Map.entry("torch", "torch"),
            java.util.Map.entry("torches", "torch"),
            java.util.Map.entry("arrows", "arrow"),
            java.util.Map.entry("arrow", "arrow"),
            java.util.Map.entry("bread", "bread"),
            java.util.Map.entry("steak", "cooked_beef"),
            java.util.Map.entry("beef", "cooked_beef"),
            java.util.Map.entry("chicken", "cooked_chicken"),
            java.util.Map.entry("pork", "cooked_porkchop"),
            java.util.Map.entry("apples", "apple"),
            java.util.Map.entry("apple", "apple"),
            java.util.Map.entry("golden apples", "golden_apple"),
            java.util.Map.entry("golden apple", "golden_apple"),
            java.util.Map.entry("enchanted golden apple", "enchanted_golden_apple"),
            java.util.Map.entry("god apple", "enchanted_golden_apple"),
            java.util.Map.entry("notch apple", "enchanted_golden_apple"),
            // Tools (singular and common forms)
            java.util.Map.entry("diamond sword", "diamond_sword"),
            java.util.Map.entry("diamond pickaxe", "diamond_pickaxe"),
            java.util.Map.entry("diamond axe", "diamond_axe"),
            java.util.Map.entry("diamond shovel", "diamond_shovel"),
            java.util.Map.entry("netherite sword", "netherite_sword"),
            java.util.Map.entry("netherite pickaxe", "netherite_pickaxe"),
            java.util.Map.entry("netherite axe", "netherite_axe"),
            java.util.Map.entry("netherite shovel", "netherite_shovel"),
            // Armor
            java.util.Map.entry("diamond helmet", "diamond_helmet"),
            java.util.Map.entry("diamond chestplate", "diamond_chestplate"),
            java.util.Map.entry("diamond leggings", "diamond_leggings"),
            java.util.Map.entry("diamond boots", "diamond_boots"),
            java.util.Map.entry("netherite helmet", "netherite_helmet"),
            java.util.Map.entry("netherite chestplate", "netherite_chestplate"),
            java.util.Map.entry("netherite leggings", "netherite_leggings"),
            java.util.Map.entry("netherite boots", "netherite_boots"),
            // Special items
            java.util.Map.entry("ender pearls", "ender_pearl"),
            java.util.Map.entry("ender pearl", "ender_pearl"),
            java.util.Map.entry("blaze rods", "blaze_rod"),
            java.util.Map.entry("blaze rod", "blaze_rod"),
            java.util.Map.entry("eye of ender", "ender_eye"),
            java.util.Map.entry("ender eye", "ender_eye"),
            java.util.Map.entry("eyes of ender", "ender_eye"),
            java.util.Map.entry("command block", "command_block"),
            java.util.Map.entry("tnt", "tnt"),
            java.util.Map.entry("obsidian", "obsidian"),
            java.util.Map.entry("bed", "red_bed"),
            java.util.Map.entry("crafting table", "crafting_table"),
            java.util.Map.entry("furnace", "furnace"),
            java.util.Map.entry("chest", "chest"),
            java.util.Map.entry("anvil", "anvil"),
            java.util.Map.entry("enchanting table", "enchanting_table"),
            java.util.Map.entry("brewing stand", "brewing_stand"),
            java.util.Map.entry("bucket", "bucket"),
            java.util.Map.entry("water bucket", "water_bucket"),
            java.util.Map.entry("lava bucket", "lava_bucket"),
            java.util.Map.entry("flint and steel", "flint_and_steel"),
            java.util.Map.entry("lighter", "flint_and_steel"),
            java.util.Map.entry("shield", "shield"),
            java.util.Map.entry("bow", "bow"),
            java.util.Map.entry("crossbow", "crossbow"),
            java.util.Map.entry("trident", "trident"),
            java.util.Map.entry("elytra", "elytra"),
            java.util.Map.entry("fireworks", "firework_rocket"),
            java.util.Map.entry("rockets", "firework_rocket"),
            java.util.Map.entry("firework rocket", "firework_rocket"),
            java.util.Map.entry("totem", "totem_of_undying"),
            java.util.Map.entry("totem of undying", "totem_of_undying"),
            java.util.Map.entry("golden carrots", "golden_carrot"),
            java.util.Map.entry("golden carrot", "golden_carrot"),
            java.util.Map.entry("potions", "potion"),
            java.util.Map.entry("potion", "potion"),
            java.util.Map.entry("bookshelf", "bookshelf"),
            java.util.Map.entry("book", "book"),
            java.util.Map.entry("string", "string"),
            java.util.Map.entry("leather", "leather"),
            java.util.Map.entry("feathers", "feather"),
            java.util.Map.entry("feather", "feather"),
            java.util.Map.entry("seeds", "wheat_seeds"),
            java.util.Map.entry("wheat seeds", "wheat_seeds"),
            java.util.Map.entry("bone meal", "bone_meal"),
            java.util.Map.entry("bonemeal", "bone_meal"),
            java.util.Map.entry("redstone", "redstone"),
            java.util.Map.entry("lapis", "lapis_lazuli"),
            java.util.Map.entry("lapis lazuli", "lapis_lazuli"),
            java.util.Map.entry("glowstone", "glowstone"),
            java.util.Map.entry("nether star", "nether_star"),
            java.util.Map.entry("wither skull", "wither_skeleton_skull"),
            java.util.Map.entry("skull", "skeleton_skull"),
            java.util.Map.entry("skeleton skull", "skeleton_skull"),
            java.util.Map.entry("wither skeleton skull", "wither_skeleton_skull"),
            java.util.Map.entry("dragon egg", "dragon_egg"),
            java.util.Map.entry("beacon", "beacon"),
            java.util.Map.entry("spawner", "spawner"),
            java.util.Map.entry("mob spawner", "spawner"),
            java.util.Map.entry("rails", "rail"),
            java.util.Map.entry("rail", "rail"),
            java.util.Map.entry("minecart", "minecart"),
            java.util.Map.entry("hopper", "hopper"),
            java.util.Map.entry("piston", "piston"),
            java.util.Map.entry("sticky piston", "sticky_piston"),
            java.util.Map.entry("slime", "slime_ball"),
            java.util.Map.entry("slime ball", "slime_ball")
        );

        if (aliases.containsKey(name)) {
            return "minecraft:" + aliases.get(name);
        }

        // Handle plurals by stripping trailing 's'
        if (name.endsWith("s") && !name.endsWith("ss")) {
            String singular = name.substring(0, name.length() - 1);
            if (aliases.containsKey(singular)) {
                return "minecraft:" + aliases.get(singular);
            }
        }

        // Try the name with spaces replaced by underscores
        String underscored = name.replace(" ", "_");
        // Spaces become underscores, so "oak planks" is checked in the registry as
        // minecraft:oak_planks.
        net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("minecraft", underscored);
        if (net.minecraft.class_7923.field_41178.method_10250(id)) {
            return id.toString();
        }

        // Last resort: return with minecraft: prefix even if not verified
        return "minecraft:" + underscored;
    }

    public net.minecraft.class_2338 findNearestChest(net.minecraft.class_638 world, net.minecraft.class_2338 center) {
        // Storage container blocks
        java.util.Set<net.minecraft.class_2248> chestBlocks = java.util.Set.of(
            net.minecraft.class_2246.field_10034,
            net.minecraft.class_2246.field_10380,
            net.minecraft.class_2246.field_16328,
            net.minecraft.class_2246.field_10603,
            net.minecraft.class_2246.field_10199,
            net.minecraft.class_2246.field_10407,
            net.minecraft.class_2246.field_10063,
            net.minecraft.class_2246.field_10203,
            net.minecraft.class_2246.field_10600,
            net.minecraft.class_2246.field_10275,
            net.minecraft.class_2246.field_10051,
            net.minecraft.class_2246.field_10140,
            net.minecraft.class_2246.field_10320,
            net.minecraft.class_2246.field_10532,
            net.minecraft.class_2246.field_10268,
            net.minecraft.class_2246.field_10605,
            net.minecraft.class_2246.field_10373,
            net.minecraft.class_2246.field_10055,
            net.minecraft.class_2246.field_10068,
            net.minecraft.class_2246.field_10371
        );

        net.minecraft.class_2338 best = null;
        double bestD = Double.MAX_VALUE;

        // Scans a 25 × 9 × 25 box, 5625 positions. The strict < keeps the first chest found among
        // equally distant ones. Returns null if there is none.
        for (int x = -12; x <= 12; x++)
        for (int y = -4; y <= 4; y++)
        for (int z = -12; z <= 12; z++) {
            net.minecraft.class_2338 p = center.method_10069(x, y, z);
            net.minecraft.class_2680 state = world.method_8320(p);
            if (chestBlocks.contains(state.method_26204())) {
                double d = center.method_10262(p);
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    /**
     * A new set is built on every call.
     */
    public java.util.Set<net.minecraft.class_2248> getLogBlocks() {
        return java.util.Set.of(
            net.minecraft.class_2246.field_10431,
            net.minecraft.class_2246.field_10511,
            net.minecraft.class_2246.field_10037,
            net.minecraft.class_2246.field_10306,
            net.minecraft.class_2246.field_10533,
            net.minecraft.class_2246.field_10010,
            net.minecraft.class_2246.field_37545,
            net.minecraft.class_2246.field_42729,
            net.minecraft.class_2246.field_10126,
            net.minecraft.class_2246.field_10307,
            net.minecraft.class_2246.field_10155,
            net.minecraft.class_2246.field_10303,
            net.minecraft.class_2246.field_9999,
            net.minecraft.class_2246.field_10178
        );
    }

    /**
     * Find the first solid block between the companion and the target, or null if the path is clear.
     */
    private net.minecraft.class_2338 findBlockInPath(net.minecraft.class_638 world, com.priviza.companion.CompanionEntity comp, net.minecraft.class_2338 target) {
        // The ray starts one block above the companion's position and ends at the centre of the
        // target block.
        net.minecraft.class_243 start = comp.getPos().method_1031(0, 1, 0);
        net.minecraft.class_243 end = net.minecraft.class_243.method_24953(target);
        net.minecraft.class_243 dir = end.method_1020(start);
        double dist = dir.method_1033();
        // Targets closer than one block never report an obstruction.
        if (dist < 1.0) return null; // too close
        dir = dir.method_1029(); // normalize
        // Step along the path in half-block increments
        for (double d = 1.0; d < dist; d += 0.5) {
            net.minecraft.class_2338 checkFeet = net.minecraft.class_2338.method_49637(
                start.field_1352 + dir.field_1352 * d,
                start.field_1351 + dir.field_1351 * d - 0.5,
                start.field_1350 + dir.field_1350 * d);
            net.minecraft.class_2338 checkHead = checkFeet.method_10084();
            // If there's a solid block at the body/head level on the path
            net.minecraft.class_2680 feetState = world.method_8320(checkFeet);
            // Air never blocks. A non-air block blocks only when this check returns a value of 0
            // or more.
            if (!feetState.method_26215() && feetState.method_26214(world, checkFeet) >= 0) {
                return checkFeet; // block in the way at body level
            }
            net.minecraft.class_2680 headState = world.method_8320(checkHead);
            if (!headState.method_26215() && headState.method_26214(world, checkHead) >= 0) {
                return checkHead; // block in the way at head level
            }
        }
        return null; // path is clear
    }
    /** Targets that failed to mine (unreachable) — skip them in future scans */
    private final java.util.Set<Long> failedMineTargets = new java.util.HashSet<>();
    /** Positions where torches have been placed — exclude from mining searches */
    private final java.util.Set<Long> placedTorches = new java.util.HashSet<>();
    private int mineStuckTicks = 0;

    // === BLOCK SEARCH ===

    private net.minecraft.class_2338 findBlockByName(net.minecraft.class_638 w, net.minecraft.class_2338 center, String name) {
        return findBlockByNamePublic(w, center, name);
    }

    public net.minecraft.class_2338 findBlockByNamePublic(net.minecraft.class_638 w, net.minecraft.class_2338 center, String name) {
        // Resolve flower names/tags
        java.util.Set<String> flowerNames = java.util.Set.of(
            "poppy", "dandelion", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip",
            "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "sunflower", "lilac", "rose_bush", "peony", "wither_rose");
        boolean searchFlowers = name.equalsIgnoreCase("ANY_FLOWER") || name.equals("flower");
        // Check memory first — do we know where this block is?
        // Skip memory for common blocks and for flowers
        com.priviza.ai.WorldMemory mem = com.priviza.ai.WorldMemory.getInstance();
        java.util.Set<String> skipMemoryBlocks = java.util.Set.of("stone", "dirt", "sand", "gravel", "clay",
            "grass_block", "cobblestone", "andesite", "diorite", "granite", "deepslate", "sandstone", "netherrack", "end_stone");
        // Memory is skipped for flowers and for very common blocks, so those are always found by
        // scanning. A remembered position is used only if it is not air, not underwater, and not
        // marked as failed.
        if (!searchFlowers && !skipMemoryBlocks.contains(name)) {
            net.minecraft.class_2338 remembered = mem.findRemembered(name, center);
            if (remembered != null && !failedMineTargets.contains(remembered.method_10063())) {
                try {
                    if (!w.method_8320(remembered).method_26215() && !isUnderwaterBlock(w, remembered)) {
                        return remembered;
                    }
                } catch (Exception e) {
                    // Remembered position could not be checked — fall back to scanning
                }
            }
        }
        boolean isOreSearch = name.contains("ore") || name.contains("diamond") || name.contains("coal") ||
            name.contains("iron") || name.contains("gold") || name.contains("copper") || name.contains("lapis") ||
            name.contains("redstone") || name.contains("emerald");

        net.minecraft.class_2338 best = null;
        double bestScore = Double.MAX_VALUE;

        // Pass 0 covers radius 25 and ±10 levels at every column, about 1963 columns × 21 = 41k
        // reads, and needs exposure. Pass 1 runs only when pass 0 found nothing. It covers radius
        // 40 and ±25 levels, which is about 256k reads for ores or 64k for other blocks with step
        // 2.
        for (int pass = 0; pass < 2; pass++) {
            int radius = pass == 0 ? 25 : 40; int radSq = radius * radius;
            int yRange = pass == 0 ? 10 : 25;
            // With step 2, non-ore blocks on odd x or z offsets are never checked in pass 1. Ores
            // keep step 1 because they are sparse.
            int step = (pass == 0 || isOreSearch) ? 1 : 2; // coarser search for non-ore blocks after pass 0
            for (int x = -radius; x <= radius; x+=step) for (int z = -radius; z <= radius; z+=step) {
                if (x*x + z*z > radSq) continue;
                for (int y = -yRange; y <= yRange; y++) {
                    net.minecraft.class_2338 p = center.method_10069(x, y, z);
                    try {
                        // Positions are compared in their long form, matching how
                        // failedMineTargets and placedTorches store them.
                        if (failedMineTargets.contains(p.method_10063())) continue; // skip unreachable targets
                        if (placedTorches.contains(p.method_10063())) continue; // skip torches
                        net.minecraft.class_2680 state = w.method_8320(p);
                        if (state.method_26215()) continue;
                        if (isUnderwaterBlock(w, p)) continue;
                        // This turns a block string such as "Block{minecraft:oak_log}" into
                        // "oak_log". The name comparisons below depend on that form.
                        String blockId = state.method_26204().toString().toLowerCase().replace("block{minecraft:", "").replace("}", "");
                        boolean match;
                        if (searchFlowers) {
                            match = flowerNames.contains(blockId);
                        } else {
                            // This is a substring match, so "iron" also matches iron_ore,
                            // deepslate_iron_ore and raw_iron_block. "ore" matches every ore.
                            match = blockId.contains(name);
                            // List of equivalent blocks (dirt<->grass, etc)
                            if (!match && !searchFlowers) {
                                // Equivalent blocks the player might want
                                if ((name.equals("grass_block") && blockId.equals("dirt")) || 
                                    (name.equals("dirt") && blockId.equals("grass_block")) ||
                                    (name.equals("stone") && (blockId.equals("andesite") || blockId.equals("diorite") || blockId.equals("granite"))) ||
                                    // Bee hives: player says beehive, block may be bee_nest
                                    (name.equals("beehive") && blockId.equals("bee_nest")) ||
                                    (name.equals("beehive") || name.equals("bee_nest")) && (blockId.equals("beehive") || blockId.equals("bee_nest")) ||
                                    (name.equals("honey") || name.equals("bee") || name.equals("bee_hive")) && (blockId.equals("beehive") || blockId.equals("bee_nest")))
                                    match = true;
                            }
                        }if (!match) continue;
                        // In harvest mode, only take stacking crops that sit on the same crop,
                        // so the base is left to regrow
                        if (harvestMode && isStackingCrop(blockId)) {
                            net.minecraft.class_2248 below = w.method_8320(p.method_10074()).method_26204();
                            String belowId = below.toString().toLowerCase().replace("block{minecraft:", "").replace("}", "");
                            // The block underneath must itself match the name, so a crop's lowest
                            // block is never picked and stays to regrow.
                            if (!belowId.contains(name)) continue;
                        }
                        // Require exposure in pass 0 so the companion mines rather than tunnels
                        boolean exposed = w.method_8320(p.method_10084()).method_26215() ||
                            w.method_8320(p.method_10095()).method_26215() ||
                            w.method_8320(p.method_10072()).method_26215() ||
                            w.method_8320(p.method_10078()).method_26215() ||
                            w.method_8320(p.method_10067()).method_26215();
                        if (pass == 0 && !exposed) continue; // skip buried blocks in first pass
                        // Score: heavily penalize blocks DIRECTLY UNDER the robot (forces pillaring), heavily favor exposed
                        boolean underFeet = p.method_10263() == center.method_10263() && p.method_10260() == center.method_10260() && p.method_10264() < center.method_10264();
                        double dist = center.method_10262(p);
                        double score = dist;
                        // Pass 0 never reaches this penalty because buried blocks are skipped
                        // there. In pass 1 the largest squared distance is 40*40 + 25*25 = 2225,
                        // so any exposed block, even with the 500 height penalty (2725), always
                        // outscores any buried one.
                        if (!exposed) score += 10000.0;
                        // 5000 is also above the largest reachable squared distance. An exposed
                        // block straight below the centre loses to every other exposed match, e.g.
                        // 5000 + 4 against 2225 + 500.
                        if (underFeet) score += 5000.0;
                        // Also penalize blocks far above or below the search center
                        if (Math.abs(p.method_10264() - center.method_10264()) > 3) score += 500.0;
                        if (score < bestScore) { bestScore = score; best = p; }
                    } catch (Exception e) { /* position could not be read — skip */ }
                }
            }
            if (best != null) break;
        }
        return best;
    }

}
