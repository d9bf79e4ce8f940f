/*
 * Moves items between a companion inventory and the player, turns spoken item names into
 * namespaced ids, records the player's current kit and hands kits back, and lists the music discs
 * the companion carries. Writes to the player go through the integrated server's task queue when
 * mc.method_1576() returns a server, and otherwise touch the client player's inventory directly.
 * Companion stock is reduced only after tasks.giveItemToPlayer reports success. Kit scanning does
 * not return its result; it passes the list to tasks.finishScanKit, possibly later on the server
 * thread. The only shared state is the TaskExecutor and the NovaContext taken from it at
 * construction.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Apart from the two final references, all state is in the static alias tables, which are built
 * once with Map.ofEntries and Set.of and never changed.
 */
public class InventoryUtilsSystem {
    /**
     * Supplies giving to the player, server command execution, the kit tables, kit-scan completion
     * and, in listMusicDiscs, the companion inventory.
     */
    private final TaskExecutor tasks;
    /**
     * Source of the companion inventory for giveItemsByKeyword and equipPlayerKit; listMusicDiscs
     * instead asks tasks.getInventory().
     */
    private final NovaContext ctx;

    // Spoken item names mapped to vanilla item ids
    private static final Map<String, String> ITEM_ALIASES = Map.ofEntries(
        Map.entry("diamonds", "diamond"), Map.entry("diamond", "diamond"),
        Map.entry("iron", "iron_ingot"), Map.entry("gold", "gold_ingot"),
        Map.entry("emeralds", "emerald"), Map.entry("emerald", "emerald"),
        Map.entry("wood", "oak_log"), Map.entry("planks", "oak_planks"),
        Map.entry("sticks", "stick"), Map.entry("stick", "stick"),
        Map.entry("coal", "coal"), Map.entry("stone", "stone"),
        Map.entry("cobblestone", "cobblestone"), Map.entry("cobble", "cobblestone"),
        Map.entry("dirt", "dirt"), Map.entry("sand", "sand"),
        Map.entry("glass", "glass"), Map.entry("torch", "torch"),
        Map.entry("torches", "torch"), Map.entry("arrows", "arrow"),
        Map.entry("arrow", "arrow"), Map.entry("bread", "bread"),
        Map.entry("steak", "cooked_beef"), Map.entry("beef", "cooked_beef"),
        Map.entry("chicken", "cooked_chicken"), Map.entry("pork", "cooked_porkchop"),
        Map.entry("apples", "apple"), Map.entry("apple", "apple"),
        Map.entry("golden apples", "golden_apple"), Map.entry("golden apple", "golden_apple"),
        Map.entry("enchanted golden apple", "enchanted_golden_apple"),
        Map.entry("god apple", "enchanted_golden_apple"), Map.entry("notch apple", "enchanted_golden_apple"),
        Map.entry("diamond sword", "diamond_sword"), Map.entry("diamond pickaxe", "diamond_pickaxe"),
        Map.entry("diamond axe", "diamond_axe"), Map.entry("diamond shovel", "diamond_shovel"),
        Map.entry("netherite sword", "netherite_sword"), Map.entry("netherite pickaxe", "netherite_pickaxe"),
        Map.entry("netherite axe", "netherite_axe"), Map.entry("netherite shovel", "netherite_shovel"),
        Map.entry("diamond helmet", "diamond_helmet"), Map.entry("diamond chestplate", "diamond_chestplate"),
        Map.entry("diamond leggings", "diamond_leggings"), Map.entry("diamond boots", "diamond_boots"),
        Map.entry("netherite helmet", "netherite_helmet"), Map.entry("netherite chestplate", "netherite_chestplate"),
        Map.entry("netherite leggings", "netherite_leggings"), Map.entry("netherite boots", "netherite_boots"),
        Map.entry("ender pearls", "ender_pearl"), Map.entry("ender pearl", "ender_pearl"),
        Map.entry("blaze rods", "blaze_rod"), Map.entry("blaze rod", "blaze_rod"),
        Map.entry("eye of ender", "ender_eye"), Map.entry("ender eye", "ender_eye"),
        Map.entry("eyes of ender", "ender_eye"), Map.entry("command block", "command_block"),
        Map.entry("tnt", "tnt"), Map.entry("obsidian", "obsidian"),
        Map.entry("bed", "red_bed"), Map.entry("crafting table", "crafting_table"),
        Map.entry("furnace", "furnace"), Map.entry("chest", "chest"),
        Map.entry("anvil", "anvil"), Map.entry("enchanting table", "enchanting_table"),
        Map.entry("brewing stand", "brewing_stand"), Map.entry("bucket", "bucket"),
        Map.entry("water bucket", "water_bucket"), Map.entry("lava bucket", "lava_bucket"),
        Map.entry("flint and steel", "flint_and_steel"), Map.entry("lighter", "flint_and_steel"),
        Map.entry("shield", "shield"), Map.entry("bow", "bow"),
        Map.entry("crossbow", "crossbow"), Map.entry("trident", "trident"),
        Map.entry("elytra", "elytra"), Map.entry("fireworks", "firework_rocket"),
        Map.entry("rockets", "firework_rocket"), Map.entry("firework rocket", "firework_rocket"),
        Map.entry("totem", "totem_of_undying"), Map.entry("totem of undying", "totem_of_undying"),
        Map.entry("golden carrots", "golden_carrot"), Map.entry("golden carrot", "golden_carrot"),
        Map.entry("potions", "potion"), Map.entry("potion", "potion"),
        Map.entry("bookshelf", "bookshelf"), Map.entry("book", "book"),
        Map.entry("string", "string"), Map.entry("leather", "leather"),
        Map.entry("feathers", "feather"), Map.entry("feather", "feather"),
        Map.entry("seeds", "wheat_seeds"), Map.entry("wheat seeds", "wheat_seeds"),
        Map.entry("bone meal", "bone_meal"), Map.entry("bonemeal", "bone_meal"),
        Map.entry("redstone", "redstone"), Map.entry("lapis", "lapis_lazuli"),
        Map.entry("lapis lazuli", "lapis_lazuli"), Map.entry("glowstone", "glowstone"),
        Map.entry("nether star", "nether_star"), Map.entry("wither skull", "wither_skeleton_skull"),
        Map.entry("skull", "skeleton_skull"), Map.entry("skeleton skull", "skeleton_skull"),
        Map.entry("wither skeleton skull", "wither_skeleton_skull"), Map.entry("dragon egg", "dragon_egg"),
        Map.entry("beacon", "beacon"), Map.entry("spawner", "spawner"),
        Map.entry("mob spawner", "spawner"), Map.entry("rails", "rail"),
        Map.entry("rail", "rail"), Map.entry("minecart", "minecart"),
        Map.entry("hopper", "hopper"), Map.entry("piston", "piston"),
        Map.entry("sticky piston", "sticky_piston"), Map.entry("slime", "slime_ball"),
        Map.entry("slime ball", "slime_ball"));

    // Additional aliases checked after the main map
    private static final Map<String, String> ITEM_EXT_ALIASES = Map.ofEntries(
        Map.entry("plank", "oak_planks"), Map.entry("log", "oak_log"),
        Map.entry("logs", "oak_log"), Map.entry("wool", "white_wool"),
        Map.entry("bone", "bone"), Map.entry("bones", "bone"),
        Map.entry("clay", "clay_ball"), Map.entry("clay ball", "clay_ball"),
        Map.entry("quartz", "quartz"), Map.entry("nether quartz", "quartz"),
        Map.entry("netherite", "netherite_ingot"), Map.entry("netherite ingot", "netherite_ingot"),
        Map.entry("copper", "copper_ingot"), Map.entry("copper ingot", "copper_ingot"),
        Map.entry("raw iron", "raw_iron"), Map.entry("raw gold", "raw_gold"),
        Map.entry("raw copper", "raw_copper"), Map.entry("ancient debris", "ancient_debris"),
        Map.entry("spyglass", "spyglass"), Map.entry("spy glass", "spyglass"),
        Map.entry("brush", "brush"), Map.entry("mace", "mace"));

    // Names ending in "s" that must not be treated as plurals
    private static final Set<String> PLURAL_EXCEPTIONS = Set.of("glass", "grass", "compass", "cactus",
        "chorus", "boss", "moss", "shears", "leggings", "boots", "stairs", "rails");

    public InventoryUtilsSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is read once here, so later calls use this reference rather than asking
        // tasks again.
        this.ctx = tasks.getContext();
    }
    /**
     * Placement order is: the first empty hotbar slot from 0 to 8 other than the selected one,
     * then the selected slot if it is empty, then method_7394 on the inventory. For example, with
     * selected=2 and slots 0 and 1 full, the item goes to slot 3. Returns false only when there is
     * no client player (field_1724). The server branch returns true as soon as the work is queued,
     * before its outcome is known. The client branch returns the real outcome.
     */
    public boolean giveItemToPlayerHotbar(class_310 mc, MinecraftServer server, class_1799 stack) {
        if (mc.field_1724 == null) return false;
        class_1799 stackCopy = stack.method_7972();
        // The selected slot is worked out on the calling thread from the client player before
        // anything is queued; the queued task reuses that number.
        int selectedSlot = getPlayerSelectedSlot(mc);
        if (server != null) {
            // Only the player's name crosses into the queued task. The server-side player is
            // looked up by that name when the task runs. If the lookup gives null, nothing is
            // placed, yet this method has already returned true.
            final String playerName = mc.field_1724.method_7334().name();
            server.execute(() -> {
                class_3222 serverPlayer = 
                    server.method_3760().method_14566(playerName);
                if (serverPlayer == null) return;
                // The selected slot is skipped on this pass, so it is filled only when every other
                // hotbar slot is occupied. For example, with selected=0 and slots 1 to 8 full,
                // control falls through to the selected-slot check below.
                for (int i = 0; i < 9; i++) {
                    if (i == selectedSlot) continue;
                    if (serverPlayer.method_31548().method_5438(i).method_7960()) {
                        serverPlayer.method_31548().method_5447(i, stackCopy);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ADMIN_GIVE: Placed " + stackCopy.method_7947() + "x " + stackCopy.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                        return;
                    }
                }
                if (serverPlayer.method_31548().method_5438(selectedSlot).method_7960()) {
                    serverPlayer.method_31548().method_5447(selectedSlot, stackCopy);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ADMIN_GIVE: Placed " + stackCopy.method_7947() + "x " + stackCopy.method_7909() + " in selected slot " + selectedSlot + " (was empty)");
                } else if (!serverPlayer.method_31548().method_7394(stackCopy)) {
                    serverPlayer.method_7328(stackCopy, false);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ADMIN_GIVE: Inventory full, dropped " + stackCopy.method_7947() + "x " + stackCopy.method_7909());
                } else {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ADMIN_GIVE: Placed " + stackCopy.method_7947() + "x " + stackCopy.method_7909() + " in main inventory");
                }
            });
            return true;
        } else {
            // The client branch follows the same order but has no drop fallback. A false result
            // from method_7394 is returned to the caller, meaning nothing was placed.
            class_1661 inv = mc.field_1724.method_31548();
            for (int i = 0; i < 9; i++) {
                if (i == selectedSlot) continue;
                if (inv.method_5438(i).method_7960()) {
                    inv.method_5447(i, stackCopy);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ADMIN_GIVE: (client) Placed " + stackCopy.method_7947() + "x " + stackCopy.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                    return true;
                }
            }
            if (inv.method_5438(selectedSlot).method_7960()) {
                inv.method_5447(selectedSlot, stackCopy);
                return true;
            }
            return inv.method_7394(stackCopy);
        }
    }
    /**
     * Resolution order: input already prefixed "minecraft:" is returned lowercased and trimmed but
     * not checked; then the main alias map; then the extra alias map; then the same two maps with
     * one trailing "s" removed; and last a registry check of the text with spaces turned into
     * underscores. For example, "Ender Pearls " becomes "ender pearls", which hits ITEM_ALIASES
     * and gives "minecraft:ender_pearl". Returns null for null or empty input and for anything
     * unresolved.
     */
    public String resolveItemName(String input) {
        if (input == null || input.isEmpty()) return null;
        String lower = input.toLowerCase().trim();
        
        // Namespaced input skips every check, so an unknown "minecraft:..." id comes back
        // unchanged.
        if (lower.startsWith("minecraft:")) {
            return lower;  // Already has namespace
        }
        
        // Check main alias map first
        if (ITEM_ALIASES.containsKey(lower)) {
            return "minecraft:" + ITEM_ALIASES.get(lower);
        }
        
        // Check extended aliases
        if (ITEM_EXT_ALIASES.containsKey(lower)) {
            return "minecraft:" + ITEM_EXT_ALIASES.get(lower);
        }
        
        // Check singular form (player might say "logs" instead of "log")
        if (lower.endsWith("s") && !lower.endsWith("ss") && !PLURAL_EXCEPTIONS.contains(lower)) {
            String singular = lower.substring(0, lower.length() - 1);
            if (ITEM_ALIASES.containsKey(singular)) {
                return "minecraft:" + ITEM_ALIASES.get(singular);
            }
            if (ITEM_EXT_ALIASES.containsKey(singular)) {
                return "minecraft:" + ITEM_EXT_ALIASES.get(singular);
            }
        }
        
        // Try direct itemName_with_underscores
        String direct = lower.replace(" ", "_");
        class_2960 testId = class_2960.method_43902("minecraft", direct);
        // The null check covers the case where method_43902 gives no identifier for the text. A
        // non-null id is accepted only if method_10250 on the item registry returns true.
        if (testId != null && class_7923.field_41178.method_10250(testId)) {
            return testId.toString();
        }
        
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("RESOLVE_ITEM: '" + input + "' resolved to invalid ID 'minecraft:" + direct + "' — returning null");
        return null;
    }
    /**
     * Forwards with adminMode false, so protected items are skipped and the equip slots are not
     * searched.
     */
    public int giveItemsByKeyword(class_310 mc, String keyword, int maxCount) {
        return giveItemsByKeyword(mc, keyword, maxCount, false);
    }
    /**
     * Hands over companion items whose lowercased item toString contains any search term, up to
     * maxCount items in total. It returns the number given. The keyword must be non-null, because
     * toLowerCase is called on it unchecked. A maxCount of 0 or less stops both loops before they
     * start, and 0 is returned. Example: keyword "sand" with maxCount 10, where the companion
     * holds soul_sand x10 and sand x20 with keepCount 4. soul_sand is excluded; 16 sand are
     * available, so a stack of 10 is given, the slot shrinks to 10, and 10 is returned.
     */
    public int giveItemsByKeyword(class_310 mc, String keyword, int maxCount, boolean adminMode) {
        if (mc.field_1724 == null) return 0;
        CompanionInventory inv = ctx.getInventory();
        int remaining = maxCount;
        MinecraftServer server = mc.method_1576();
        
        // Build list of matching keywords/variants
        String kw = keyword.toLowerCase();
        List<String> searchTerms = new ArrayList<>();
        // The keyword itself is always the first term, so the variants added below only widen the
        // match and never narrow it.
        searchTerms.add(kw);
        
        // Handle common variations
        if (kw.equals("wood") || kw.equals("log") || kw.equals("lumber")) {
            // Asking for wood, log or lumber also matches anything containing "plank", so planks
            // can be handed over for a wood request.
            searchTerms.add("log");
            searchTerms.add("wood");   // catch stripped_oak_wood etc
            searchTerms.add("plank");  // catch oak_planks etc
        } else if (kw.equals("cobblestone") || kw.equals("cobble")) {
            searchTerms.add("cobblestone");
            searchTerms.add("cobble");
        } else if (kw.equals("stone")) {
            // "stone" also matches cobblestone
            searchTerms.add("stone");
            searchTerms.add("cobblestone");
        } else if (kw.equals("flower")) {
            // "flower" should find all flowers in inventory
            searchTerms.add("poppy");
            searchTerms.add("dandelion");
            searchTerms.add("tulip");
            searchTerms.add("orchid");
            searchTerms.add("daisy");
            searchTerms.add("allium");
            searchTerms.add("cornflower");
            searchTerms.add("lily");
            searchTerms.add("rose");
            searchTerms.add("peony");
            searchTerms.add("lilac");
            searchTerms.add("sunflower");
        }
        
        // Keywords to EXCLUDE when specific materials are requested
        // e.g., "sand" should NOT find soul_sand
        List<String> excludeTerms = new ArrayList<>();
        if (kw.equals("sand")) {
            excludeTerms.add("soul_sand");
            excludeTerms.add("sandstone");
            excludeTerms.add("red_sand");
        }
        // For "red_sand", red_sand itself stays allowed; only soul_sand and sandstone are removed.
        if (kw.equals("red_sand")) {
            excludeTerms.add("soul_sand");
            excludeTerms.add("sandstone");
        }
        
        // The loop ends as soon as remaining reaches 0, so later matching slots are left
        // untouched.
        for (int i = 0; i < inv.size() && remaining > 0; i++) {
            class_1799 checkStack = inv.getStack(i);
            if (checkStack.method_7960()) continue;
            // Skip protected items unless admin mode
            if (!adminMode && inv.isProtectedItem(checkStack)) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GIVE_PROTECT: Skipping protected item " + checkStack.method_7909().toString() + " in slot " + i);
                continue;
            }
            String itemName = checkStack.method_7909().toString().toLowerCase();
            
            // Check exclusions first
            boolean excluded = false;
            for (String exclude : excludeTerms) {
                if (itemName.contains(exclude)) {
                    excluded = true;
                    break;
                }
            }
            if (excluded) continue;
            
            boolean matches = false;
            for (String term : searchTerms) {
                if (itemName.contains(term)) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                // keepCount is a reserve that always stays with the companion. For example, a
                // stack of 5 with keepCount 8 gives -3 here, so it is skipped and logged as
                // reserved.
                int keepCount = inv.getKeepCount(checkStack);
                int availableToGive = checkStack.method_7947() - keepCount;
                if (availableToGive <= 0) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GIVE_KEEP: Reserving " + checkStack.method_7909().toString() + " x" + checkStack.method_7947() + " (keepCount=" + keepCount + ")");
                    continue;
                }
                int toGive = Math.min(availableToGive, remaining);
                // The whole slot is given and cleared only when toGive covers the full stack.
                // Otherwise a stack sized to toGive is given and the slot is reduced with
                // method_7934. In both paths, if giveItemToPlayer returns false, the companion
                // slot and remaining stay unchanged and the loop moves on.
                if (toGive >= checkStack.method_7947()) {
                    if (tasks.giveItemToPlayer(mc, server, checkStack.method_7972())) {
                        inv.clearSlot(i);
                        remaining -= toGive;
                    }
                } else {
                    class_1799 toGive2 = checkStack.method_7972();
                    toGive2.method_7939(toGive);
                    if (tasks.giveItemToPlayer(mc, server, toGive2)) {
                        checkStack.method_7934(toGive);
                        if (checkStack.method_7960()) inv.clearSlot(i);
                        remaining -= toGive;
                    }
                }
            }
        }
        
        // Admin mode: also search equip slots
        if (adminMode) {
            for (int i = 0; i < 20 && remaining > 0; i++) {
                class_1799 equipStack = inv.getEquipped(i);
                if (equipStack.method_7960()) continue;
                String itemName = equipStack.method_7909().toString().toLowerCase();
                
                boolean excluded = false;
                for (String exclude : excludeTerms) {
                    if (itemName.contains(exclude)) { excluded = true; break; }
                }
                if (excluded) continue;
                
                boolean matches = false;
                for (String term : searchTerms) {
                    if (itemName.contains(term)) { matches = true; break; }
                }
                if (matches) {
                    int toGive = Math.min(equipStack.method_7947(), remaining);
                    class_1799 toGive2 = equipStack.method_7972();
                    toGive2.method_7939(toGive);
                    if (tasks.giveItemToPlayer(mc, server, toGive2)) {
                        if (toGive >= equipStack.method_7947()) {
                            inv.clearEquipSlot(i);
                        } else {
                            equipStack.method_7934(toGive);
                        }
                        remaining -= toGive;
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GIVE_EQUIP: Gave " + toGive + "x " + itemName + " from equip slot " + i);
                    }
                }
            }
        }
            
        // remaining falls only by amounts whose give call returned true, so this is the count
        // actually handed over, never more than maxCount.
        int given = maxCount - remaining;
        if (given > 0 && NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("INV_SNAPSHOT(give_keyword=" + keyword + "): gave " + given + " items | " + inv.getInventorySummary());
        }
        return given;
    }
    /**
     * Builds a list of registry id strings in this order: armor indices 36 to 39, then hotbar 0 to
     * 8, then the offhand. Only hotbar entries carry a count, appended after a space when above 1;
     * for example, 32 torches give "minecraft:torch 32". That trailing-count form is what
     * equipPlayerKit parses. The strings carry no enchantment text. The list reaches
     * tasks.finishScanKit rather than being returned.
     */
    public void scanPlayerKit(class_310 mc, String kitName) {
        if (mc.field_1724 == null) return;

        MinecraftServer server = mc.method_1576();
        if (server != null) {
            final String playerName = mc.field_1724.method_7334().name();
            // With a server, both the scan and finishScanKit run inside the queued task. If the
            // server player is not found by name, finishScanKit is never called.
            server.execute(() -> {
                class_3222 serverPlayer =
                    server.method_3760().method_14566(playerName);
                if (serverPlayer == null) return;

                List<String> items = new ArrayList<>();

                // Scan ALL armor slots using ServerPlayerEntity's PlayerInventory:
                // Armor: PlayerInventory indices 36-39 (feet, legs, chest, head)
                class_1661 inv = serverPlayer.method_31548();
                for (int i = 36; i < 40; i++) {
                    class_1799 stack = inv.method_5438(i);
                    if (!stack.method_7960()) {
                        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                        items.add(itemId);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT_SCAN: Armor slot " + i + " = " + itemId);
                    }
                }

                // Scan hotbar using PlayerInventory directly
                for (int i = 0; i < 9; i++) {
                    class_1799 stack = inv.method_5438(i);
                    if (!stack.method_7960()) {
                        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                        int count = stack.method_7947();
                        items.add(count > 1 ? itemId + " " + count : itemId);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT_SCAN: Hotbar " + i + " = " + count + "x " + itemId);
                    }
                }

                // Scan offhand
                class_1799 offhand = serverPlayer.method_6079();
                if (!offhand.method_7960()) {
                    items.add(class_7923.field_41178.method_10221(offhand.method_7909()).toString());
                }

                // Hand result back to tasks
                tasks.finishScanKit(mc, kitName, items);
            });
        } else {
            // No integrated server: read the client-side inventory
            List<String> items = new ArrayList<>();
            class_1661 inv = mc.field_1724.method_31548();
            for (int i = 36; i < 40; i++) {
                class_1799 stack = inv.method_5438(i);
                if (!stack.method_7960()) {
                    String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                    items.add(itemId);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT_SCAN: (client) Armor slot " + i + " = " + itemId);
                }
            }
            for (int i = 0; i < 9; i++) {
                class_1799 stack = inv.method_5438(i);
                if (!stack.method_7960()) {
                    String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                    int count = stack.method_7947();
                    items.add(count > 1 ? itemId + " " + count : itemId);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT_SCAN: (client) Hotbar " + i + " = " + count + "x " + itemId);
                }
            }
            class_1799 offhand = inv.method_5438(40);
            if (!offhand.method_7960()) {
                items.add(class_7923.field_41178.method_10221(offhand.method_7909()).toString());
            }
            tasks.finishScanKit(mc, kitName, items);
        }
    }
    /**
     * Kit lookup order: the player's saved kit by name; then, in admin mode only, a default kit
     * with that name; then, in admin mode only, the default kit "default". In non-admin mode only
     * saved player kits are used. Admin mode sends one give command per entry. Non-admin mode
     * moves at most one of each listed item out of the companion inventory, whatever count the
     * entry lists.
     */
    public void equipPlayerKit(class_310 mc, String kitName, boolean adminMode) {
        // Get inventory reference
        com.priviza.companion.CompanionInventory inv = ctx.getInventory();
        
        // Look up kit
        List<String> kit = tasks.getPlayerKits().get(kitName);
        if (kit == null && adminMode) {
            kit = tasks.getDefaultKits().get(kitName);
        }
        // When not in admin mode this leaves kit null, which ends in the "no saved kit" HUD
        // message below.
        if (kit == null) kit = adminMode ? tasks.getDefaultKits().get("default") : null;
        
        if (kit == null) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: No kit found for '" + kitName + "' (admin=" + adminMode + ")");
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("I don't have a saved kit for that. Save one first with 'save my kit'!", HudMessageManager.MessageType.STATUS);
            }
            return;
        }
        
        if (adminMode) {
            // ADMIN: Use /give command
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: Equipping player with '" + kitName + "' kit (" + kit.size() + " items) [ADMIN]");
            
            for (String itemSpec : kit) {
                // Each entry has its own try block, so one failing entry does not stop the rest.
                // The final HUD message still reports kit.size(), not the number that succeeded.
                try {
                    // Parse item spec: could be "minecraft:item count" or enchanted "minecraft:item[enchantments={...}] count"
                    // Extract the count (integer at the very end, after all brackets)
                    String spec = itemSpec;
                    String count = "1";
                    
                    // Find count by looking for a trailing space+number AFTER any enchantment brackets
                    // Format: "id[components] count" or "id count"
                    int bracketEnd = itemSpec.lastIndexOf(']');
                    int lastSpace = itemSpec.lastIndexOf(' ');
                    
                    if (lastSpace > 0 && (bracketEnd < 0 || lastSpace > bracketEnd)) {
                        // Space exists after the last bracket (or no brackets) — it's a count
                        String possibleCount = itemSpec.substring(lastSpace + 1).trim();
                        // A non-numeric last word is left inside spec, and the default count "1"
                        // is appended to the command.
                        if (possibleCount.matches("\\d+")) {
                            spec = itemSpec.substring(0, lastSpace).trim();
                            count = possibleCount;
                        }
                    }
                    
                    // Log the give command for enchantment debugging
                    if (NovaLogger.isDebugEnabled()) {
                        // Count enchantments for logging
                        int enchCount = 0;
                        // Count colons after the '{' as enchantment entries
                        int idx = 0;
                        while ((idx = itemSpec.indexOf(':', idx + 1)) > 0) {
                            if (idx > 0 && itemSpec.indexOf("enchantments") > 0 && idx > itemSpec.indexOf('{')) {
                                enchCount++;
                            }
                        }
                        NovaLogger.debugLog("KIT_ITEM: " + spec.split("\\[")[0] + " enchants=" + enchCount);
                    }
                    
                    // The command is built by plain concatenation, so spec is passed on with its
                    // bracket text unchanged. @p is the vanilla nearest-player selector.
                    tasks.executeServerCommand(mc, "give @p " + spec + " " + count);
                } catch (Exception e) {
                    NovaLogger.debugLog("KIT: /give failed for '" + itemSpec + "': " + e.getMessage());
                }
            }
            
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage(kitName + " kit equipped! (" + kit.size() + " items)", HudMessageManager.MessageType.STATUS);
            }
        } else {
            // NON-ADMIN: Transfer items from companion inventory
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: Equipping player with '" + kitName + "' kit [NON-ADMIN — inventory only]");
            int transferred = 0;
            for (String itemSpec : kit) {
                // Normalize: strip enchantments and count for simple matching
                String cleaned = itemSpec.replaceAll("\\[.*", "").replace("minecraft:", "").trim();
                String itemName = cleaned;
                if (itemName.contains(" ")) {
                    itemName = itemName.split(" ")[0];
                }
                if (inv.countByKeyword(itemName) > 0) {
                    // Exactly one item is taken per kit entry, whatever count the entry lists.
                    int removed = inv.removeByKeyword(itemName, 1);
                    if (removed > 0) {
                        // The stack given is built from the bare name with count 1. The
                        // enchantment text stripped above plays no part in it.
                        class_2960 id = class_2960.method_60655("minecraft", itemName);
                        if (class_7923.field_41178.method_10250(id)) {
                            class_1799 stack = new class_1799(
                                class_7923.field_41178.method_63535(id), 1);
                            tasks.giveItemToPlayer(mc, mc.method_1576(), stack);
                        }
                        transferred++;
                    }
                } else {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: Don't have " + itemName + " — skipping");
                }
            }
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("Gave you " + transferred + " items from my inventory. (I can only give what I carry!)", HudMessageManager.MessageType.STATUS);
            }
        }
    }

    /**
     * Parse a kit item spec string into an ItemStack with enchantments.
     * Handles specs like:
     *   "minecraft:diamond_sword[enchantments={sharpness:5,mending:1}] 1"
     *   "minecraft:diamond_sword"
     *   "diamond_sword 1"
     * Enchantments are applied via the client-side registry.
     */
    private static class_1799 parseKitItemSpec(class_310 mc, String spec) {
        // Returns null for null or empty input, and when the registry lookup gives
        // class_1802.field_8162.
        if (spec == null || spec.isEmpty()) return null;
        
        // Split off count (last space-separated number)
        String itemPart = spec;
        int count = 1;
        
        // Extract enchantments if present in [enchantments={...}]
        Map<String, Integer> enchants = new LinkedHashMap<>();
        // When a '[' is present, the trailing count is never read, so count stays 1. For example,
        // "minecraft:diamond_sword[enchantments={sharpness:5}] 3" gives a stack of 1.
        int enchStart = spec.indexOf('[');
        if (enchStart >= 0) {
            itemPart = spec.substring(0, enchStart).trim();
            int enchContentStart = spec.indexOf('{', enchStart);
            // Takes the text from the first '{' after '[' up to the last '}' in the whole string.
            int enchContentEnd = spec.lastIndexOf('}');
            if (enchContentStart >= 0 && enchContentEnd > enchContentStart) {
                String enchContent = spec.substring(enchContentStart + 1, enchContentEnd);
                // Pairs are split on ',' then on ':'. Only pairs with exactly two parts are kept,
                // so a namespaced key such as "minecraft:sharpness:5" gives three parts and is
                // dropped. A non-numeric level is dropped silently. The LinkedHashMap applies
                // enchantments in the listed order, and a repeated key keeps its last level.
                for (String pair : enchContent.split(",")) {
                    String[] kv = pair.trim().split(":");
                    if (kv.length == 2) {
                        try {
                            enchants.put(kv[0].trim(), Integer.parseInt(kv[1].trim()));
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        } else {
            // No enchantments — split off trailing count
            String[] parts = spec.trim().split("\\s+");
            itemPart = parts[0];
            if (parts.length > 1) {
                try { count = Integer.parseInt(parts[parts.length - 1]); } catch (NumberFormatException ignored) {}
            }
        }
        
        // Resolve item
        String itemId = itemPart.startsWith("minecraft:") ? itemPart : "minecraft:" + itemPart;
        class_1792 item = class_7923.field_41178.method_63535(
            class_2960.method_60654(itemId));
        if (item == class_1802.field_8162) return null;
        
        class_1799 stack = new class_1799(item, count);
        
        // Apply enchantments if any
        if (!enchants.isEmpty() && mc.field_1687 != null) {
            class_5455 regManager = mc.field_1687.method_30349();
            try {
                class_2378<class_1887> enchRegistry = 
                    regManager.method_30530(class_7924.field_41265);
                
                for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                    // Every enchantment key is placed under the "minecraft" namespace, because
                    // keys with their own namespace were dropped during parsing.
                    class_5321<class_1887> enchKey = 
                        class_5321.method_29179(
                            class_7924.field_41265,
                            class_2960.method_60655("minecraft", entry.getKey()));
                    Optional<class_6880.class_6883<class_1887>> entryRef = enchRegistry.method_46746(enchKey);
                    if (entryRef.isPresent()) {
                        stack.method_7978(entryRef.get(), entry.getValue());
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT_ENCH: Applied " + entry.getKey() + " " + entry.getValue() + " to " + stack.method_7909());
                    } else {
                        NovaLogger.debugLog("KIT_ENCH: FAILED to find enchantment '" + entry.getKey() + "' in client registry");
                    }
                }
            } catch (Exception e) {
                NovaLogger.debugLog("KIT: Failed to apply enchantments: " + e.getMessage());
            }
        }
        
        return stack;
    }
    
    /**
     * Server-side version — find enchantments via ServerWorld.
     */
    private static class_1799 parseKitItemSpecServer(
        class_3218 serverWorld, String spec) {
        // Uses the same parsing rules as parseKitItemSpec, so a change to the spec format must be
        // made in both. It differs in three ways: it also returns null when serverWorld is null,
        // it reads the enchantment registry from serverWorld, and it skips unknown enchantments
        // without a per-entry log.
        if (spec == null || spec.isEmpty() || serverWorld == null) return null;
        
        String itemPart = spec;
        int count = 1;
        Map<String, Integer> enchants = new LinkedHashMap<>();
        
        int enchStart = spec.indexOf('[');
        if (enchStart >= 0) {
            itemPart = spec.substring(0, enchStart).trim();
            int enchContentStart = spec.indexOf('{', enchStart);
            int enchContentEnd = spec.lastIndexOf('}');
            if (enchContentStart >= 0 && enchContentEnd > enchContentStart) {
                for (String pair : spec.substring(enchContentStart + 1, enchContentEnd).split(",")) {
                    String[] kv = pair.trim().split(":");
                    if (kv.length == 2) {
                        try { enchants.put(kv[0].trim(), Integer.parseInt(kv[1].trim())); } 
                        catch (NumberFormatException ignored) {}
                    }
                }
            }
        } else {
            String[] parts = spec.trim().split("\\s+");
            itemPart = parts[0];
            if (parts.length > 1) {
                try { count = Integer.parseInt(parts[parts.length - 1]); } catch (NumberFormatException ignored) {}
            }
        }
        
        String itemId = itemPart.startsWith("minecraft:") ? itemPart : "minecraft:" + itemPart;
        class_1792 item = class_7923.field_41178.method_63535(
            class_2960.method_60654(itemId));
        if (item == class_1802.field_8162) return null;
        
        class_1799 stack = new class_1799(item, count);
        
        // No world check is needed here, because a null serverWorld already returned null at
        // entry.
        if (!enchants.isEmpty()) {
            try {
                class_2378<class_1887> enchRegistry = 
                    serverWorld.method_30349().method_30530(class_7924.field_41265);
                for (Map.Entry<String, Integer> entry : enchants.entrySet()) {
                    class_5321<class_1887> enchKey = 
                        class_5321.method_29179(
                            class_7924.field_41265,
                            class_2960.method_60655("minecraft", entry.getKey()));
                    Optional<class_6880.class_6883<class_1887>> entryRef = enchRegistry.method_46746(enchKey);
                    if (entryRef.isPresent()) {
                        stack.method_7978(entryRef.get(), entry.getValue());
                    }
                }
            } catch (Exception e) {
                NovaLogger.debugLog("KIT: Server enchant failed: " + e.getMessage());
            }
        }
        
        return stack;
    }


    // ==================== HELPERS ====================
    private static int getPlayerSelectedSlot(class_310 mc) {
        // Finds the selected slot by object identity (==) between each hotbar stack and
        // method_6047's result, not by content. Two stacks with equal contents in different slots
        // are therefore still told apart. Falls back to 0 when there is no player or no hotbar
        // entry is that same object; callers then treat slot 0 as selected.
        if (mc.field_1724 == null) return 0;
        class_1661 pInv = mc.field_1724.method_31548();
        class_1799 main = mc.field_1724.method_6047();
        for (int i = 0; i < 9; i++) {
            if (pInv.method_5438(i) == main) return i;
        }
        return 0;
    }
    /**
     * Counts each of the 16 listed disc names through countByKeyword("music_disc_" + name). It
     * returns entries such as "Cat x3, Pigstep" joined with ", ". A count of 1 gets no suffix.
     * Returns null when the inventory is null or no disc is found.
     */
    public String listMusicDiscs() {
        NovaLogger.debugLog("MUSIC: listMusicDiscs called");
        // All vanilla music disc item names
        String[] discs = {"13", "cat", "blocks", "chirp", "far", "mall", "mellohi",
            "stal", "strad", "ward", "wait", "otherside", "5", "pigstep", "relic", "creator"};
        CompanionInventory inv = tasks.getInventory();
        if (inv == null) return null;
        List<String> found = new ArrayList<>();
        for (String disc : discs) {
            String itemId = "music_disc_" + disc;
            int count = inv.countByKeyword(itemId);
            if (count > 0) {
                // Names are shown with the first character uppercased, so "cat" becomes "Cat".
                // Numeric names such as "13" and "5" come out unchanged.
                String displayName = disc.equals("5") ? "5" : disc.substring(0, 1).toUpperCase() + disc.substring(1);
                found.add(displayName + (count > 1 ? " x" + count : ""));
            }
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MUSIC: Found " + found.size() + " disc types in inventory");
        return found.isEmpty() ? null : String.join(", ", found);
    }
}
