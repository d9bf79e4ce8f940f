/*
 * Keeps item kits as lists of item strings: a fixed table of fully enchanted gear, five built-in
 * kits assembled from that table, and named player kits that persist to a text file. Player kits
 * live in one instance map that loadPlayerKits fills from disk and savePlayerKits writes back in
 * full. finishScanKit is the entry point for a scanned kit: it stores the list under its name,
 * rewrites the file, and reports the outcome through HudMessageManager. Both getters hand out the
 * live maps, so callers see and can change the same state that gets saved.
 */
package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;

public class KitManager {

    // ── Max Enchanted Items reference ──────────────────────────────────────────
    private static final Map<String, String> MAX_ENCHANTED_ITEMS = new LinkedHashMap<>();
    static {
        // Insertion order is kept by LinkedHashMap, so iteration follows these puts; each value is
        // an item id with an enchantments component, and the keys are the names the kit lists
        // below look up.
        MAX_ENCHANTED_ITEMS.put("helmet",  "minecraft:netherite_helmet[minecraft:enchantments={protection:4,aqua_affinity:1,respiration:3,unbreaking:3,mending:1,thorns:3}]");
        MAX_ENCHANTED_ITEMS.put("chestplate", "minecraft:netherite_chestplate[minecraft:enchantments={protection:4,unbreaking:3,mending:1,thorns:3}]");
        MAX_ENCHANTED_ITEMS.put("leggings", "minecraft:netherite_leggings[minecraft:enchantments={protection:4,swift_sneak:3,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("boots", "minecraft:netherite_boots[minecraft:enchantments={protection:4,depth_strider:3,feather_falling:4,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("sword", "minecraft:netherite_sword[minecraft:enchantments={sharpness:5,looting:3,fire_aspect:2,sweeping_edge:3,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("bow", "minecraft:bow[minecraft:enchantments={power:5,flame:1,infinity:1,unbreaking:3}]");
        MAX_ENCHANTED_ITEMS.put("crossbow", "minecraft:crossbow[minecraft:enchantments={multishot:1,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("trident", "minecraft:trident[minecraft:enchantments={loyalty:3,channeling:1,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("mace", "minecraft:mace[minecraft:enchantments={density:5,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("pickaxe", "minecraft:netherite_pickaxe[minecraft:enchantments={efficiency:5,fortune:3,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("pickaxe_silk", "minecraft:netherite_pickaxe[minecraft:enchantments={efficiency:5,silk_touch:1,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("axe", "minecraft:netherite_axe[minecraft:enchantments={efficiency:5,sharpness:5,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("shovel", "minecraft:netherite_shovel[minecraft:enchantments={efficiency:5,fortune:3,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("hoe", "minecraft:netherite_hoe[minecraft:enchantments={efficiency:5,fortune:3,unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("shield", "minecraft:shield[minecraft:enchantments={unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("elytra", "minecraft:elytra[minecraft:enchantments={unbreaking:3,mending:1}]");
        MAX_ENCHANTED_ITEMS.put("fishing_rod", "minecraft:fishing_rod[minecraft:enchantments={luck_of_the_sea:3,lure:3,unbreaking:3,mending:1}]");
    }

    // Pre-built default kits using the max enchanted items defined above
    private static final Map<String, List<String>> DEFAULT_KITS = new LinkedHashMap<>();
    static {
        // Default / General Survival Kit
        DEFAULT_KITS.put("default", List.of(
            MAX_ENCHANTED_ITEMS.get("helmet"),
            MAX_ENCHANTED_ITEMS.get("chestplate"),
            MAX_ENCHANTED_ITEMS.get("leggings"),
            MAX_ENCHANTED_ITEMS.get("boots"),
            MAX_ENCHANTED_ITEMS.get("sword"),
            MAX_ENCHANTED_ITEMS.get("pickaxe"),
            MAX_ENCHANTED_ITEMS.get("axe"),
            MAX_ENCHANTED_ITEMS.get("shovel"),
            MAX_ENCHANTED_ITEMS.get("bow"),
            MAX_ENCHANTED_ITEMS.get("shield"),
            "minecraft:totem_of_undying",
            "minecraft:golden_carrot 64",
            MAX_ENCHANTED_ITEMS.get("elytra"),
            "minecraft:firework_rocket 64"
        ));

        // Mining Kit
        DEFAULT_KITS.put("mining", List.of(
            MAX_ENCHANTED_ITEMS.get("pickaxe"),
            MAX_ENCHANTED_ITEMS.get("pickaxe_silk"),
            MAX_ENCHANTED_ITEMS.get("shovel"),
            "minecraft:torch 64",
            "minecraft:torch 64",
            "minecraft:golden_carrot 64",
            "minecraft:water_bucket",
            "minecraft:totem_of_undying",
            MAX_ENCHANTED_ITEMS.get("shield")
        ));

        // Fighting Kit
        DEFAULT_KITS.put("fighting", List.of(
            MAX_ENCHANTED_ITEMS.get("helmet"),
            MAX_ENCHANTED_ITEMS.get("chestplate"),
            MAX_ENCHANTED_ITEMS.get("leggings"),
            MAX_ENCHANTED_ITEMS.get("boots"),
            MAX_ENCHANTED_ITEMS.get("sword"),
            MAX_ENCHANTED_ITEMS.get("bow"),
            "minecraft:arrow 64",
            MAX_ENCHANTED_ITEMS.get("shield"),
            "minecraft:golden_apple 64",
            "minecraft:totem_of_undying",
            "minecraft:ender_pearl 16"
        ));

        // Exploration Kit
        DEFAULT_KITS.put("exploration", List.of(
            MAX_ENCHANTED_ITEMS.get("elytra"),
            "minecraft:firework_rocket 64",
            "minecraft:firework_rocket 64",
            "minecraft:golden_carrot 64",
            "minecraft:ender_pearl 16",
            "minecraft:torch 64",
            "minecraft:compass",
            "minecraft:map",
            "minecraft:totem_of_undying",
            MAX_ENCHANTED_ITEMS.get("sword")
        ));

        // Building Kit
        DEFAULT_KITS.put("building", List.of(
            "minecraft:oak_planks 64",
            "minecraft:cobblestone 64",
            "minecraft:glass 64",
            "minecraft:stone_bricks 64",
            "minecraft:oak_stairs 64",
            "minecraft:oak_slab 64",
            "minecraft:oak_door 8",
            "minecraft:torch 64",
            "minecraft:lantern 16",
            "minecraft:crafting_table",
            "minecraft:chest 4"
        ));
    }

    // ── Kit Save/Load System ───────────────────────────────────────────────────
    // Player kits: name -> list of item strings
    private Map<String, List<String>> playerKits = new LinkedHashMap<>();
    /**
     * Returns the static map itself rather than a copy, so a caller that puts into it changes the
     * table for every user of this class.
     */
    public static Map<String,String> getMaxEnchantedItems() { return MAX_ENCHANTED_ITEMS; }
    /**
     * Live map shared with savePlayerKits and loadPlayerKits; edits through it are written on the
     * next save.
     */
    public Map<String,List<String>> getPlayerKits() { return playerKits; }
    /**
     * The map is mutable, but each kit list was made by List.of and throws
     * UnsupportedOperationException if a caller tries to change it.
     */
    public Map<String, List<String>> getDefaultKits() { return DEFAULT_KITS; }

    /**
     * Overwrites nova_player_kits.txt, resolved against the working directory, with every kit in
     * map order. Each kit is a header line and then one indented line per item; for example, kit
     * "mining" holding "minecraft:torch 64" becomes "KIT:mining" then "  minecraft:torch 64". Any
     * exception is swallowed and shown only as a debug log line.
     */
    public  void savePlayerKits() {
        try {
            File kitFile = new File("nova_player_kits.txt");
            try (PrintWriter pw = new PrintWriter(new FileWriter(kitFile))) {
                for (Map.Entry<String, List<String>> entry : playerKits.entrySet()) {
                    // Kit names are written raw, and loadPlayerKits trims them, so a name with
                    // surrounding spaces comes back without them.
                    pw.println("KIT:" + entry.getKey());
                    for (String item : entry.getValue()) pw.println("  " + item);
                }
            }
            if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("KIT: Saved " + playerKits.size() + " kits to " + kitFile.getAbsolutePath());
        } catch (Exception e) {
            if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("KIT: Failed to save kits: " + e.getMessage());
        }
    }

    /**
     * Merges the file into playerKits without clearing it first; a kit with the same name replaces
     * the in-memory one. The file is a header "KIT:name" followed by lines indented by two spaces,
     * as savePlayerKits writes them.
     */
    public  void loadPlayerKits() {
        try {
            File kitFile = new File("nova_player_kits.txt");
            // A missing file is the normal first-run case and leaves playerKits unchanged.
            if (!kitFile.exists()) return;
            try (BufferedReader br = new BufferedReader(new FileReader(kitFile))) {
                String line; String currentKit = null; List<String> items = null;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("KIT:")) {
                        // A kit is committed only when the next header arrives, so the last kit
                        // needs the extra put after the loop; if two headers share a name, the
                        // later one wins.
                        if (currentKit != null && items != null) playerKits.put(currentKit, items);
                        currentKit = line.substring(4).trim();
                        items = new ArrayList<>();
                    } else if (line.startsWith("  ") && items != null) {
                        items.add(line.trim());
                    }
                }
                if (currentKit != null && items != null) playerKits.put(currentKit, items);
            }
            if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("KIT: Loaded " + playerKits.size() + " kits from disk");
        } catch (FileNotFoundException ignored) {
            // OK — no saved kits yet
        } catch (Exception e) {
            if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("KIT: WARN: Failed to load kits: " + e.getMessage());
        }
    }

    // Stores the scanned items as a player kit and reports the result on the HUD
    public  void finishScanKit(class_310 mc,
                                String kitName, List<String> kitItems) {
        // An empty scan stores nothing and leaves the file untouched; only a status message is
        // shown.
        if (kitItems.isEmpty()) {
            mc.execute(() -> HudMessageManager.addHudMessage(
                    "You're not wearing or holding anything to save!",
                    HudMessageManager.MessageType.STATUS));
            return;
        }
        // Stores the caller's list by reference and replaces any kit with the same name, so later
        // changes to that list also change the saved kit.
        playerKits.put(kitName, kitItems);
        // Writes every kit again, not just this one, so a failed write leaves the file as it was
        // before this call.
        savePlayerKits();
        if (NovaLogger.isDebugEnabled()) TaskExecutor.debugLog("KIT_SCAN: Saved '" + kitName +
                "' kit with " + kitItems.size() + " items");
        mc.execute(() -> {
            String name = PriviZaClient.cfg().companionName;
            // The success message is SPOKEN and the empty-scan message is STATUS; for kit "mining"
            // with 9 items it reads "Saved your mining kit! (9 items) Say 'give me my mining kit'
            // to re-equip."
            HudMessageManager.addHudMessage(
                    "Saved your " + kitName + " kit! (" + kitItems.size() +
                    " items) Say 'give me my " + kitName + " kit' to re-equip.",
                    HudMessageManager.MessageType.SPOKEN);
        });
    }
}
