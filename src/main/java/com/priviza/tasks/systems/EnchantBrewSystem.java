/*
 * Drives a companion through two tick-by-tick jobs, enchanting items beside a nearby table and
 * brewing potions at a nearby stand. Each job is opened by a start method that checks the request
 * and records state, then advanced once per tick by a do method until its pending flag is cleared.
 * In admin mode both start methods issue server commands instead, and neither admin path sets its
 * pending flag to true. Brewing is a phase machine whose slot work runs through
 * TaskExecutor.serverExecute, with results posted back by client.execute, where the phase fields
 * change. The stop, reset and recover methods clear this state, and the setters let outside code
 * restore it.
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
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2589;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Holds at most one enchant job and one brew job at a time; each start call overwrites the fields
 * of the previous job of its kind.
 */
public class EnchantBrewSystem implements Recoverable {
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    /**
     * True while doEnchant has work to do; set only in survival mode after a table and lapis are
     * found, and cleared when the 40-tick session finishes, when the table is null, or by
     * stopEnchanting.
     */
    private boolean enchantPending = false;
    /**
     * Table found by startEnchanting, from WorldMemory first and a 16-block scan second; doEnchant
     * walks to it and ends the job if it is null.
     */
    private class_2338 enchantTablePos = null;
    /**
     * Loose search text handed to matchEnchantItem; startEnchanting also scans it for enchant-all
     * phrases.
     */
    private String enchantItemName = null;
    /**
     * Enchantment id, or null for preset mode, where applyAutoEnchantPreset chooses by item type;
     * an empty string from the caller becomes null.
     */
    private String enchantType = null;
    /**
     * Level after clamping into 1..max for enchantType; kept as given when enchantType is null.
     */
    private int enchantLevel = 0;
    /**
     * Ticks spent beside the table: doEnchant swings the hand at 20 and applies at 40, then resets
     * the counter to 0.
     */
    private int enchantCooldown = 0;
    /**
     * When true, doEnchant runs the presets over every enchantable carry slot instead of one
     * matching item, and lapis use grows with the number of items enchanted.
     */
    private boolean enchantAll = false;
    private int enchantAllSlotIndex = 0;
    private boolean enchantIsAdmin = false;
    /**
     * Public and kept in insertion order; used to clamp requested levels, with 5 for names not
     * listed, and as the order in which describeEnchantments lists a stack's enchantments.
     */
    public static final Map<String, Integer> ENCHANTMENT_MAX_LEVELS = new LinkedHashMap<>();
    /**
     * Keys are matched as substrings of an item id in insertion order, and the first hit decides
     * the preset, so the order of the puts below matters.
     */
    private static final Map<String, List<String[]>> AUTO_ENCHANT_PRESETS;
    static {
        // Every name put here has a case in resolveEnchantmentKey, so describeEnchantments can
        // check each one against a stack.
        ENCHANTMENT_MAX_LEVELS.put("sharpness", 5); ENCHANTMENT_MAX_LEVELS.put("smite", 5);
        ENCHANTMENT_MAX_LEVELS.put("bane_of_arthropods", 5); ENCHANTMENT_MAX_LEVELS.put("protection", 4);
        ENCHANTMENT_MAX_LEVELS.put("fire_protection", 4); ENCHANTMENT_MAX_LEVELS.put("blast_protection", 4);
        ENCHANTMENT_MAX_LEVELS.put("projectile_protection", 4); ENCHANTMENT_MAX_LEVELS.put("efficiency", 5);
        ENCHANTMENT_MAX_LEVELS.put("fortune", 3); ENCHANTMENT_MAX_LEVELS.put("silk_touch", 1);
        ENCHANTMENT_MAX_LEVELS.put("unbreaking", 3); ENCHANTMENT_MAX_LEVELS.put("mending", 1);
        ENCHANTMENT_MAX_LEVELS.put("fire_aspect", 2); ENCHANTMENT_MAX_LEVELS.put("looting", 3);
        ENCHANTMENT_MAX_LEVELS.put("knockback", 2); ENCHANTMENT_MAX_LEVELS.put("sweeping_edge", 3);
        ENCHANTMENT_MAX_LEVELS.put("power", 5); ENCHANTMENT_MAX_LEVELS.put("infinity", 1);
        ENCHANTMENT_MAX_LEVELS.put("flame", 1); ENCHANTMENT_MAX_LEVELS.put("punch", 2);
        ENCHANTMENT_MAX_LEVELS.put("respiration", 3); ENCHANTMENT_MAX_LEVELS.put("aqua_affinity", 1);
        ENCHANTMENT_MAX_LEVELS.put("depth_strider", 3); ENCHANTMENT_MAX_LEVELS.put("frost_walker", 2);
        ENCHANTMENT_MAX_LEVELS.put("thorns", 3); ENCHANTMENT_MAX_LEVELS.put("feather_falling", 4);
        ENCHANTMENT_MAX_LEVELS.put("luck_of_the_sea", 3); ENCHANTMENT_MAX_LEVELS.put("lure", 3);
        ENCHANTMENT_MAX_LEVELS.put("density", 5); ENCHANTMENT_MAX_LEVELS.put("breach", 4);
        ENCHANTMENT_MAX_LEVELS.put("wind_burst", 3); ENCHANTMENT_MAX_LEVELS.put("loyalty", 3);
        ENCHANTMENT_MAX_LEVELS.put("channeling", 1); ENCHANTMENT_MAX_LEVELS.put("riptide", 3);
        ENCHANTMENT_MAX_LEVELS.put("impaling", 5); ENCHANTMENT_MAX_LEVELS.put("multishot", 1);
        ENCHANTMENT_MAX_LEVELS.put("piercing", 4); ENCHANTMENT_MAX_LEVELS.put("quick_charge", 3);
        ENCHANTMENT_MAX_LEVELS.put("swift_sneak", 3); ENCHANTMENT_MAX_LEVELS.put("soul_speed", 3);

        AUTO_ENCHANT_PRESETS = new LinkedHashMap<>();
        // Each pair is an enchantment id and a target level as text, parsed with Integer.parseInt
        // in applyAutoEnchantPreset; a stack already at or above that level keeps its own.
        AUTO_ENCHANT_PRESETS.put("sword", List.of(
            new String[]{"sharpness", "5"},
            new String[]{"unbreaking", "3"},
            new String[]{"fire_aspect", "2"},
            new String[]{"knockback", "2"},
            new String[]{"sweeping_edge", "3"},
            new String[]{"looting", "3"}));
        // Put before "axe" so that a pickaxe id, which also contains "axe", takes this preset,
        // because the first key found in the id wins.
        AUTO_ENCHANT_PRESETS.put("pickaxe", List.of(
            new String[]{"efficiency", "5"},
            new String[]{"unbreaking", "3"},
            new String[]{"fortune", "3"}));
        // Reached only by ids that contain "axe" but not "pickaxe", given the order above.
        AUTO_ENCHANT_PRESETS.put("axe", List.of(
            new String[]{"efficiency", "5"},
            new String[]{"unbreaking", "3"},
            new String[]{"sharpness", "5"}));
        AUTO_ENCHANT_PRESETS.put("shovel", List.of(
            new String[]{"efficiency", "5"},
            new String[]{"unbreaking", "3"},
            new String[]{"fortune", "3"}));
        AUTO_ENCHANT_PRESETS.put("hoe", List.of(
            new String[]{"efficiency", "5"},
            new String[]{"unbreaking", "3"},
            new String[]{"fortune", "3"}));
        // Put before "bow" so that a crossbow id does not take the bow preset.
        AUTO_ENCHANT_PRESETS.put("crossbow", List.of(
            new String[]{"multishot", "1"},
            new String[]{"unbreaking", "3"},
            new String[]{"quick_charge", "3"}));
        AUTO_ENCHANT_PRESETS.put("bow", List.of(
            new String[]{"power", "5"},
            new String[]{"infinity", "1"},
            new String[]{"flame", "1"},
            new String[]{"punch", "2"}));
        AUTO_ENCHANT_PRESETS.put("trident", List.of(
            new String[]{"loyalty", "3"},
            new String[]{"channeling", "1"},
            new String[]{"unbreaking", "3"}));
        AUTO_ENCHANT_PRESETS.put("mace", List.of(
            new String[]{"density", "5"},
            new String[]{"unbreaking", "3"}));
        AUTO_ENCHANT_PRESETS.put("helmet", List.of(
            new String[]{"protection", "4"},
            new String[]{"unbreaking", "3"},
            new String[]{"aqua_affinity", "1"},
            new String[]{"respiration", "3"}));
        AUTO_ENCHANT_PRESETS.put("chestplate", List.of(
            new String[]{"protection", "4"},
            new String[]{"unbreaking", "3"},
            new String[]{"thorns", "3"}));
        AUTO_ENCHANT_PRESETS.put("leggings", List.of(
            new String[]{"protection", "4"},
            new String[]{"unbreaking", "3"},
            new String[]{"swift_sneak", "3"}));
        AUTO_ENCHANT_PRESETS.put("boots", List.of(
            new String[]{"protection", "4"},
            new String[]{"unbreaking", "3"},
            new String[]{"feather_falling", "4"},
            new String[]{"depth_strider", "3"}));
        AUTO_ENCHANT_PRESETS.put("fishing_rod", List.of(
            new String[]{"luck_of_the_sea", "3"},
            new String[]{"lure", "3"},
            new String[]{"unbreaking", "3"}));
        AUTO_ENCHANT_PRESETS.put("shield", List.of(
            new String[]{"unbreaking", "3"},
            new String[]{"mending", "1"}));
        AUTO_ENCHANT_PRESETS.put("elytra", List.of(
            new String[]{"unbreaking", "3"},
            new String[]{"mending", "1"}));
    }
    /**
     * True while doBrew has work; startBrewing sets it only after the stand, every required item,
     * a potion item and blaze fuel are all found.
     */
    private boolean brewPending = false;
    /**
     * Brewing stand position, from WorldMemory or a 16-block scan; doBrew ends the job when it is
     * null.
     */
    private class_2338 brewStandPos = null;
    /**
     * Key into POTION_RECIPES; after fuzzy matching it holds the matched key, so the exact lookup
     * in doBrew succeeds.
     */
    private String brewPotionType = null;
    /**
     * Tick counter reused by each phase: 20 ticks pass before loading in phase 1 and 10 before
     * collecting in phase 3.
     */
    private int brewCooldown = 0;
    /**
     * Phase of doBrew: 0 walk, 1 load, 2 wait, 3 collect. -1 and -2 mean a load or collect task
     * has been handed to the server thread, and the companion only faces the stand until that
     * task's callback moves on.
     */
    private int brewPhase = 0;
    /**
     * Index of the recipe step being brewed; with needsAwkward it indexes requiredItems, so
     * healing runs steps 0 and 1 and invisibility runs 0, 1 and 2.
     */
    private int brewStep = 0;
    /**
     * Ticks spent in phase 2 for the current step; it drives the progress text, the 40-tick slot
     * checks and the 1800-tick timeout.
     */
    private int brewTicksWaiting = 0;
    /**
     * Several alias keys map to equal recipes; lookup is exact first, then the first key in
     * insertion order that contains the request or is contained in it.
     */
    public static final Map<String, PotionRecipe> POTION_RECIPES = new LinkedHashMap<>();
    /**
     * A brewing recipe. With needsAwkward, step 0 loads nether_wart and each later step loads the
     * next entry of requiredItems; otherwise a single step loads ingredient. requiredItems is also
     * checked by startBrewing, before the brew starts.
     */
    private static class PotionRecipe {
        /**
         * Display name used in HUD messages and the admin message.
         */
        final String name;
        /**
         * Item loaded in the single step of a recipe without needsAwkward; with needsAwkward it is
         * only the fallback for a step outside requiredItems.
         */
        final String ingredient;
        /**
         * Potion id placed into the admin give command.
         */
        final String potionId;
        final String[] requiredItems;
        final boolean needsAwkward;
        PotionRecipe(String name, String ingredient, String potionId, boolean needsAwkward, String... requiredItems) {
            this.name = name; this.ingredient = ingredient; this.potionId = potionId;
            this.needsAwkward = needsAwkward; this.requiredItems = requiredItems;
        }
    }
    static {
        // Healing takes two steps: nether_wart for the awkward base, then glistering_melon_slice
        // from requiredItems[1].
        POTION_RECIPES.put("healing", new PotionRecipe("Healing", "glistering_melon_slice", "healing", true, "nether_wart", "glistering_melon_slice"));
        POTION_RECIPES.put("health", new PotionRecipe("Healing", "glistering_melon_slice", "healing", true, "nether_wart", "glistering_melon_slice"));
        POTION_RECIPES.put("health potion", new PotionRecipe("Healing", "glistering_melon_slice", "healing", true, "nether_wart", "glistering_melon_slice"));
        POTION_RECIPES.put("strength", new PotionRecipe("Strength", "blaze_powder", "strength", true, "nether_wart", "blaze_powder"));
        POTION_RECIPES.put("strength potion", new PotionRecipe("Strength", "blaze_powder", "strength", true, "nether_wart", "blaze_powder"));
        POTION_RECIPES.put("speed", new PotionRecipe("Swiftness", "sugar", "swiftness", true, "nether_wart", "sugar"));
        POTION_RECIPES.put("speed potion", new PotionRecipe("Swiftness", "sugar", "swiftness", true, "nether_wart", "sugar"));
        POTION_RECIPES.put("swiftness", new PotionRecipe("Swiftness", "sugar", "swiftness", true, "nether_wart", "sugar"));
        POTION_RECIPES.put("fire_resistance", new PotionRecipe("Fire Resistance", "magma_cream", "fire_resistance", true, "nether_wart", "magma_cream"));
        POTION_RECIPES.put("fire resistance", new PotionRecipe("Fire Resistance", "magma_cream", "fire_resistance", true, "nether_wart", "magma_cream"));
        POTION_RECIPES.put("fire resist", new PotionRecipe("Fire Resistance", "magma_cream", "fire_resistance", true, "nether_wart", "magma_cream"));
        POTION_RECIPES.put("night_vision", new PotionRecipe("Night Vision", "golden_carrot", "night_vision", true, "nether_wart", "golden_carrot"));
        POTION_RECIPES.put("night vision", new PotionRecipe("Night Vision", "golden_carrot", "night_vision", true, "nether_wart", "golden_carrot"));
        POTION_RECIPES.put("regeneration", new PotionRecipe("Regeneration", "ghast_tear", "regeneration", true, "nether_wart", "ghast_tear"));
        POTION_RECIPES.put("regen", new PotionRecipe("Regeneration", "ghast_tear", "regeneration", true, "nether_wart", "ghast_tear"));
        POTION_RECIPES.put("poison", new PotionRecipe("Poison", "spider_eye", "poison", true, "nether_wart", "spider_eye"));
        POTION_RECIPES.put("leaping", new PotionRecipe("Leaping", "rabbit_foot", "leaping", true, "nether_wart", "rabbit_foot"));
        POTION_RECIPES.put("jump boost", new PotionRecipe("Leaping", "rabbit_foot", "leaping", true, "nether_wart", "rabbit_foot"));
        POTION_RECIPES.put("slow_falling", new PotionRecipe("Slow Falling", "phantom_membrane", "slow_falling", true, "nether_wart", "phantom_membrane"));
        POTION_RECIPES.put("slow falling", new PotionRecipe("Slow Falling", "phantom_membrane", "slow_falling", true, "nether_wart", "phantom_membrane"));
        POTION_RECIPES.put("water_breathing", new PotionRecipe("Water Breathing", "pufferfish", "water_breathing", true, "nether_wart", "pufferfish"));
        POTION_RECIPES.put("water breathing", new PotionRecipe("Water Breathing", "pufferfish", "water_breathing", true, "nether_wart", "pufferfish"));
        // Three entries mean three steps: after the awkward base, golden_carrot and then
        // fermented_spider_eye go into the same three bottles.
        POTION_RECIPES.put("invisibility", new PotionRecipe("Invisibility", "fermented_spider_eye", "invisibility", true, "nether_wart", "golden_carrot", "fermented_spider_eye"));
        // Without needsAwkward, the single step loads ingredient straight onto the water bottles,
        // and the wait phase goes to collection after it.
        POTION_RECIPES.put("weakness", new PotionRecipe("Weakness", "fermented_spider_eye", "weakness", false, "fermented_spider_eye"));
    }

    /**
     * The context is read once here and then used for movement, facing, commands and the companion
     * inventory.
     */
    public EnchantBrewSystem(TaskExecutor tasks) { this.tasks = tasks; this.ctx = tasks.getContext(); }

    /**
     * Lower-cases the name and maps it to a fixed key; an unknown name gives null, which callers
     * treat as a failed or skipped enchantment.
     */
    private static class_5321<class_1887> resolveEnchantmentKey(String name) {
        return switch (name.toLowerCase()) {
            case "sharpness" -> class_1893.field_9118; case "smite" -> class_1893.field_9123;
            case "bane_of_arthropods" -> class_1893.field_9112;
            case "protection" -> class_1893.field_9111; case "fire_protection" -> class_1893.field_9095;
            case "blast_protection" -> class_1893.field_9107;
            case "projectile_protection" -> class_1893.field_9096;
            case "efficiency" -> class_1893.field_9131; case "fortune" -> class_1893.field_9130;
            case "silk_touch" -> class_1893.field_9099; case "unbreaking" -> class_1893.field_9119;
            case "mending" -> class_1893.field_9101; case "fire_aspect" -> class_1893.field_9124;
            case "looting" -> class_1893.field_9110; case "knockback" -> class_1893.field_9121;
            case "sweeping_edge" -> class_1893.field_9115;
            case "power" -> class_1893.field_9103; case "infinity" -> class_1893.field_9125;
            case "flame" -> class_1893.field_9126; case "punch" -> class_1893.field_9116;
            case "respiration" -> class_1893.field_9127;
            case "aqua_affinity" -> class_1893.field_9105;
            case "depth_strider" -> class_1893.field_9128;
            case "frost_walker" -> class_1893.field_9122; case "thorns" -> class_1893.field_9097;
            case "feather_falling" -> class_1893.field_9129;
            case "luck_of_the_sea" -> class_1893.field_9114;
            case "lure" -> class_1893.field_9100; case "density" -> class_1893.field_50157;
            case "breach" -> class_1893.field_50158; case "wind_burst" -> class_1893.field_50159;
            case "loyalty" -> class_1893.field_9120; case "channeling" -> class_1893.field_9117;
            case "riptide" -> class_1893.field_9104; case "impaling" -> class_1893.field_9106;
            case "multishot" -> class_1893.field_9108; case "piercing" -> class_1893.field_9132;
            case "quick_charge" -> class_1893.field_9098;
            case "swift_sneak" -> class_1893.field_38223;
            case "soul_speed" -> class_1893.field_23071;
            default -> null;
        };
    }

    private boolean applyEnchantmentToStack(class_310 mc, class_1799 stack, String enchName, int level) {
        // A loaded world is needed because the enchantment entry is looked up in that world's
        // registry.
        if (mc == null || mc.field_1687 == null) return false;
        class_5321<class_1887> key = resolveEnchantmentKey(enchName);
        if (key == null) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Unknown enchantment key: " + enchName);
            return false;
        }
        try {
            // Resolves the key to an entry in the registry for class_1887 taken from the world; an
            // absent entry falls through to a false result.
            class_2378<class_1887> reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
            Optional<class_6880.class_6883<class_1887>> entry = reg.method_46746(key);
            if (entry.isPresent()) {
                stack.method_7978(entry.get(), level);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Applied " + enchName + " " + level + " to " + stack.method_7909());
                return true;
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Enchantment not found in registry: " + enchName);
        } catch (Exception e) {
            NovaLogger.debugLog("ENCHANT: Error applying " + enchName + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns how many enchantments were added. Presets are scanned in insertion order and only
     * the first whose key appears in the item id is used; for a pickaxe that is "pickaxe", so
     * efficiency, unbreaking and fortune are each tried. An item that matches no key gets 0.
     */
    private int applyAutoEnchantPreset(class_310 mc, class_1799 stack) {
        String itemId = stack.method_7909().toString().toLowerCase();
        int applied = 0;
        for (Map.Entry<String, List<String[]>> entry : AUTO_ENCHANT_PRESETS.entrySet()) {
            if (itemId.contains(entry.getKey())) {
                for (String[] enchPair : entry.getValue()) {
                    String enchName = enchPair[0];
                    int level = Integer.parseInt(enchPair[1]);
                    class_5321<class_1887> key = resolveEnchantmentKey(enchName);
                    if (key != null) {
                        // The current level comes from TaskExecutor.systemEnchLevel; sharpness
                        // already at 5 against a preset of 5 is skipped and not counted. A name
                        // with no key is still passed on, where it fails and is not counted.
                        int existing = TaskExecutor.systemEnchLevel(key, stack);
                        if (existing >= level) continue;
                    }
                    if (applyEnchantmentToStack(mc, stack, enchName, level)) applied++;
                }
                // Stops after the first matching preset, so an id never takes two presets.
                break;
            }
        }
        return applied;
    }

    /**
     * Delegates to the shared block search with the given radius; startEnchanting passes 16.
     */
    public class_2338 findNearestEnchantingTable(class_638 world, class_2338 center, int radius) {
        return NovaWorldUtils.findNearestBlock(world, center, class_2246.field_10485, radius, 4);
    }

    /**
     * Counts bookshelves on the ring two blocks out from the table, at table height and one above,
     * 32 positions in all. A shelf counts only if the block halfway toward the table passes
     * method_26215. The result is capped at 15 and is only shown in the enchant-all message.
     */
    public int countBookshelvesAround(class_638 world, class_2338 tablePos) {
        int count = 0;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = 0; y <= 1; y++) {
            if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                class_2338 bp = tablePos.method_10069(x, y, z);
                if (world.method_8320(bp).method_26204() == class_2246.field_10504) {
                    // Moves each nonzero offset one step toward zero, giving the block between
                    // shelf and table: a shelf at (2, y, 1) checks (1, y, 0), and one at (-2, y,
                    // -2) checks (-1, y, -1).
                    int midX = x == 0 ? 0 : (x > 0 ? x - 1 : x + 1);
                    int midZ = z == 0 ? 0 : (z > 0 ? z - 1 : z + 1);
                    class_2338 mid = tablePos.method_10069(midX, y, midZ);
                    if (world.method_8320(mid).method_26215()) count++;
                }
            }
        }
        return Math.min(count, 15);
    }

    /**
     * Checks and records an enchant request. Admin mode runs an enchant command at once and leaves
     * nothing pending; survival mode needs a table within reach and lapis in the companion
     * inventory before doEnchant may run.
     */
    public void startEnchanting(class_310 mc, String itemName, String enchantment, int level, boolean isAdmin) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        String lower = (itemName != null ? itemName : "").toLowerCase();

        enchantIsAdmin = isAdmin;

        // Phrases like "enchant all my gear" switch to enchant-all mode, where neither the item
        // name nor the enchantment is used to pick what gets enchanted.
        enchantAll = lower.contains("everything") || lower.contains("all my") ||
                     lower.contains("all items") || lower.contains("all gear") ||
                     lower.contains("all tools") || lower.equals("enchant all");
        enchantAllSlotIndex = 0;

        // Normalize enchantment: empty string → null (auto-preset mode)
        if (enchantment != null && enchantment.isEmpty()) enchantment = null;

        // Clamp level to valid max for this enchantment
        if (enchantment != null) {
            // Unlisted names get a ceiling of 5. A level of 0 or less means the maximum and
            // anything above it is cut down, so unbreaking requested at 0 or at 10 both become 3.
            int maxLevel = ENCHANTMENT_MAX_LEVELS.getOrDefault(enchantment, 5);
            if (level <= 0) level = maxLevel;
            if (level > maxLevel) level = maxLevel;
        }

        enchantType = enchantment;
        enchantLevel = level;
        enchantItemName = itemName;

        if (isAdmin) {
            if (enchantment != null) {
                // Explicit enchant requested — apply directly via command
                int resolvedLevel = level > 0 ? level : ENCHANTMENT_MAX_LEVELS.getOrDefault(enchantment, 5);
                // Runs as a server command through the context rather than changing the
                // companion's stacks.
                ctx.executeServerCommand(mc, "enchant @p " + enchantment + " " + resolvedLevel);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Admin mode -- /enchant @p " + enchantment + " " + resolvedLevel);
            }
            // An admin request with no enchantment named issues no command; either way nothing is
            // left for doEnchant.
            enchantPending = false;
            return;
        }

        // Survival mode — find enchanting table, apply enchantments client-side
        CompanionEntity comp = PriviZaClient.companionManager != null ? PriviZaClient.companionManager.getCompanion() : null;
        // Searches around the companion when one exists, otherwise around the player.
        class_2338 searchCenter = comp != null ? comp.method_24515() : mc.field_1724.method_24515();
        
        WorldMemory mem = WorldMemory.getInstance();
        // A remembered table is tried first; only when none is known is the world scanned within
        // 16 blocks, and a hit is stored for later requests.
        enchantTablePos = mem.findNearestWorkstation("enchanting_table", searchCenter);
        if (enchantTablePos == null) {
            enchantTablePos = findNearestEnchantingTable(mc.field_1687, searchCenter, 16);
            if (enchantTablePos != null) mem.rememberWorkstation("enchanting_table", enchantTablePos);
        }
        if (enchantTablePos == null) {
            NovaLogger.debugLog("ENCHANT: No enchanting table found within 16 blocks");
            HudMessageManager.addHudMessage("I need an enchanting table to do that.", HudMessageManager.MessageType.STATUS);
            return;
        }

        // Enchantments are applied directly to inventory items; a nearby table and lapis are still required.
        CompanionInventory inventory = ctx.getInventory();

        // Need Lapis Lazuli
        boolean hasLapis = inventory.countByKeyword("lapis") > 0;
        if (!hasLapis) {
            NovaLogger.debugLog("ENCHANT: No lapis lazuli in inventory");
            HudMessageManager.addHudMessage("I need lapis lazuli to enchant! Give me some lapis.", HudMessageManager.MessageType.STATUS);
            return;
        }

        // Set enchant-pending. doEnchant() will walk to the table, face it, animate,
        // then apply the enchantment directly to the companion's inventory items.
        enchantPending = true;
        // Resetting the counter makes every session wait the full 40 ticks at the table.
        enchantCooldown = 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Starting enchant" + (enchantAll ? " ALL" : "") + (enchantType != null ? " of " + enchantType + " " + enchantLevel : " (auto-detect)") + " at " + enchantTablePos.method_23854());
    }

    /**
     * Called each tick while enchanting: walks at speed 0.22 until within 2.5 blocks, then faces
     * the table and counts ticks. At 40 it enchants, takes lapis, shows particles and clears the
     * job; ticks spent walking do not advance the counter.
     */
    public void doEnchant(class_310 client, CompanionEntity companion) {
        // A cleared table or a missing player ends the job at once.
        if (enchantTablePos == null || client.field_1724 == null) { enchantPending = false; return; }
        double dist = companion.getPos().method_1022(class_243.method_24953(enchantTablePos));
        if (dist > 2.5) {
            ctx.systemMoveTo(companion, class_243.method_24953(enchantTablePos), 0.22f, client.field_1687);
            companion.setStatusText("Going to enchanting table...");
            return;
        }
        ctx.systemSmoothFaceBlock(companion, enchantTablePos);
        companion.setStatusText("Enchanting...");

        enchantCooldown++;
        if (enchantCooldown == 20) companion.triggerHandSwing();

        if (enchantCooldown >= 40) {
            CompanionInventory inventory = ctx.getInventory();
            String cName = PriviZaClient.cfg().companionName;

            // Counted only for the enchant-all message; it does not change any level.
            int bookshelves = countBookshelvesAround(client.field_1687, enchantTablePos);

            // Apply enchantments directly to the companion's inventory items
            int totalEnchanted = 0;
            if (!enchantAll) {
                // Find the requested item in the companion's carry slots, then its equipment slots
                boolean found = false;
                // Indexes past the carry slots into the equipment slots, so worn armour can be
                // enchanted too; the first non-empty stack that matchEnchantItem accepts is the
                // one used.
                for (int i = 0; i < inventory.size() + CompanionInventory.EQUIP_SIZE; i++) {
                    class_1799 stack = i < inventory.size() ? inventory.getStack(i) : inventory.getEquipment(i - inventory.size());
                    if (stack.method_7960()) continue;
                    if (!matchEnchantItem(stack, enchantItemName)) continue;
                    found = true;
                    String sName = stack.method_7909().toString().toLowerCase();
                    if (enchantType != null) {
                        // Specific enchantment requested
                        int resolvedLevel = enchantLevel > 0 ? enchantLevel : ENCHANTMENT_MAX_LEVELS.getOrDefault(enchantType, 5);
                        // A false result, from an unknown name or a missing registry entry, gives
                        // the "Couldn't apply" message, but the session still ends and lapis is
                        // still taken.
                        boolean ok = applyEnchantmentToStack(client, stack, enchantType, resolvedLevel);
                        if (ok) {
                            String enchDesc = describeEnchantments(stack);
                            HudMessageManager.addHudMessage("Your " + formatItemName(sName) + " now has " + enchDesc + "!", HudMessageManager.MessageType.SPOKEN);
                        } else {
                            HudMessageManager.addHudMessage("Couldn't apply " + enchantType.replace("_", " ") + " to " + formatItemName(sName) + ".", HudMessageManager.MessageType.SPOKEN);
                        }
                    } else {
                        // Auto-detect: apply preset based on item type
                        int applied = applyAutoEnchantPreset(client, stack);
                        // Zero means either that the item already met its preset or that no preset
                        // key matched its id; both give the fully-enchanted message.
                        if (applied > 0) {
                            String enchDesc = describeEnchantments(stack);
                            HudMessageManager.addHudMessage("Your " + formatItemName(sName) + " now has " + enchDesc + "!", HudMessageManager.MessageType.SPOKEN);
                        } else {
                            HudMessageManager.addHudMessage(formatItemName(sName) + " is already fully enchanted!", HudMessageManager.MessageType.SPOKEN);
                        }
                    }
                    break; // Only enchant one matching item per session
                }
                // Finding no matching item still ends the session and takes lapis below.
                if (!found) {
                    HudMessageManager.addHudMessage("I don't have that item in my inventory to enchant.", HudMessageManager.MessageType.STATUS);
                }
            } else {
                // Enchant all enchantable items with the best relevant preset
                for (int i = 0; i < inventory.size(); i++) {
                    class_1799 stack = inventory.getStack(i);
                    // Enchant-all scans carry slots only, not equipment, and skips stacks that
                    // isEnchantableItem rejects.
                    if (!tasks.isEnchantableItem(stack)) continue;
                    int applied = applyAutoEnchantPreset(client, stack);
                    if (applied > 0) {
                        // Counts items, not enchantments: a sword that gains six enchantments adds
                        // 1.
                        totalEnchanted++;
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ENCHANT: Auto-enchanted slot " + i + " (" + stack.method_7909() + ") with " + applied + " enchantments");
                    }
                }
                if (totalEnchanted > 0) {
                    HudMessageManager.addHudMessage("Done! I enchanted " + totalEnchanted + " items with the best enchantments! (" + bookshelves + " bookshelves nearby)", HudMessageManager.MessageType.SPOKEN);
                } else {
                    HudMessageManager.addHudMessage("I don't have any enchantable items in my inventory.", HudMessageManager.MessageType.STATUS);
                }
            }

            // Consume lapis: one per session, or one per enchanted item in enchant-all mode
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (s.method_7960()) continue;
                String sName = s.method_7909().toString().toLowerCase();
                if (sName.contains("lapis")) {
                    // Only the first lapis stack found is touched. In enchant-all mode, three
                    // items enchanted with a stack of 2 lapis takes 2, and none enchanted takes 0;
                    // single-item mode takes 1 whatever the outcome.
                    int consume = enchantAll ? Math.min(totalEnchanted, s.method_7947()) : 1;
                    s.method_7934(consume);
                    // An emptied stack is cleared from its slot.
                    if (s.method_7960()) inventory.clearSlot(i);
                    break;
                }
            }

            // Enchantment particles
            try {
                class_243 tableCenter = class_243.method_24953(enchantTablePos);
                // Fifteen particles at random offsets of up to one block sideways and 1 to 2.5
                // blocks above the table's centre point, each moving downward; a failure here is
                // swallowed so the cleanup below still runs.
                for (int p = 0; p < 15; p++) {
                    double ox = (Math.random() - 0.5) * 2.0;
                    double oy = Math.random() * 1.5;
                    double oz = (Math.random() - 0.5) * 2.0;
                    client.field_1713.method_3056(class_2398.field_11215, tableCenter.field_1352 + ox, tableCenter.field_1351 + 1.0 + oy, tableCenter.field_1350 + oz, 0, -0.5, 0);
                }
            } catch (Exception ignored) {}

            // Resets the same fields as stopEnchanting; enchantType and enchantItemName are left
            // for the next start call to overwrite.
            enchantPending = false;
            enchantTablePos = null;
            enchantCooldown = 0;
            enchantAll = false;
            NovaLogger.debugLog("ENCHANT: Complete -- applied enchantments to inventory items");
        }
    }

    /**
     * Matches an ItemStack against a loose item name search (e.g. "sword", "iron pickaxe").
     */
    private boolean matchEnchantItem(class_1799 stack, String rawSearch) {
        // Rules are tried in order against the lower-cased item id, and the first that fits
        // returns true. "pick" without "pickaxe" still means pickaxe, "axe" never matches a
        // pickaxe, and "bow" never matches a crossbow, so "iron pickaxe" against an axe fails
        // every rule.
        String sName = stack.method_7909().toString().toLowerCase();
        String s = (rawSearch != null ? rawSearch : "").toLowerCase();
        if (s.contains("sword") && sName.contains("sword")) return true;
        if (s.contains("pickaxe") && sName.contains("pickaxe")) return true;
        if (s.contains("pick") && !s.contains("pickaxe") && sName.contains("pickaxe")) return true;
        if (s.contains("axe") && !s.contains("pickaxe") && sName.contains("axe") && !sName.contains("pickaxe")) return true;
        if (s.contains("bow") && !s.contains("crossbow") && sName.contains("bow") && !sName.contains("crossbow")) return true;
        if (s.contains("crossbow") && sName.contains("crossbow")) return true;
        if (s.contains("trident") && sName.contains("trident")) return true;
        if (s.contains("mace") && sName.contains("mace")) return true;
        if (s.contains("helmet") && sName.contains("helmet")) return true;
        if (s.contains("chestplate") && sName.contains("chestplate")) return true;
        if ((s.contains("legging") || s.contains("pants") || s.contains("legs")) && sName.contains("leggings")) return true;
        if ((s.contains("boot") || s.contains("feet")) && sName.contains("boots")) return true;
        // Armour words accept any of the four armour pieces, so the first piece in the slot order
        // doEnchant scans is the one enchanted.
        if ((s.contains("armor") || s.contains("armour")) && (sName.contains("helmet") || sName.contains("chestplate") || sName.contains("leggings") || sName.contains("boots"))) return true;
        if (s.contains("shovel") && sName.contains("shovel")) return true;
        if (s.contains("hoe") && sName.contains("hoe")) return true;
        if (s.contains("fishing") && sName.contains("fishing_rod")) return true;
        if (s.contains("shield") && sName.contains("shield")) return true;
        if (s.contains("elytra") && sName.contains("elytra")) return true;
        // A search naming any known category that did not match above returns false, so "sword"
        // never falls through to another item; only a search with no category word, such as an
        // empty one, accepts any stack isEnchantableItem allows.
        if (s.contains("sword") || s.contains("pick") || s.contains("axe") || s.contains("bow") ||
            s.contains("armor") || s.contains("armour") || s.contains("helmet") || s.contains("chest") ||
            s.contains("leg") || s.contains("boot") || s.contains("shovel") || s.contains("hoe") ||
            s.contains("shield") || s.contains("elytra") || s.contains("trident") || s.contains("mace") ||
            s.contains("crossbow") || s.contains("fishing")) return false;
        return tasks.isEnchantableItem(stack);
    }

    /**
     * Drops the "minecraft:" prefix, turns underscores into spaces and capitalises each word, so
     * "minecraft:diamond_sword" becomes "Diamond Sword" and "fire_aspect" becomes "Fire Aspect";
     * empty words from repeated underscores are skipped.
     */
    private String formatItemName(String rawName) {
        String clean = rawName.replace("minecraft:", "").replace("_", " ");
        String[] words = clean.split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(w.charAt(0)));
                if (w.length() > 1) sb.append(w.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Builds text such as "Sharpness V, Unbreaking III and Fire Aspect II" by checking every name
     * in ENCHANTMENT_MAX_LEVELS, so the order is that map's order and not the order applied.
     * Levels 1 to 5 print as Roman numerals and higher ones as digits; enchantments missing from
     * the map are left out.
     */
    private String describeEnchantments(class_1799 stack) {
        // A stack that fails method_7942 gives an empty string without any lookups.
        if (!stack.method_7942()) return "";
        String[] roman = {"", "I", "II", "III", "IV", "V"};
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : ENCHANTMENT_MAX_LEVELS.entrySet()) {
            class_5321<class_1887> key = resolveEnchantmentKey(entry.getKey());
            if (key == null) continue;
            int lvl = TaskExecutor.systemEnchLevel(key, stack);
            if (lvl > 0) {
                String name = formatItemName(entry.getKey());
                String levelStr = lvl <= 5 ? roman[lvl] : String.valueOf(lvl);
                parts.add(name + " " + levelStr);
            }
        }
        if (parts.isEmpty()) return "";
        if (parts.size() == 1) return parts.get(0);
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);
    }

    public boolean isEnchanting() { return enchantPending; }
    public class_2338 getEnchantTablePos() { return enchantTablePos; }
    /**
     * Clears the enchant job but keeps enchantType, enchantItemName and enchantLevel.
     */
    public void stopEnchanting() { enchantPending = false; enchantTablePos = null; enchantCooldown = 0; enchantAll = false; NovaLogger.debugLog("ENCHANT: Stopped"); }

    /**
     * Same search as for tables, but for the brewing stand block.
     */
    public class_2338 findNearestBrewingStand(class_638 world, class_2338 center, int radius) {
        return NovaWorldUtils.findNearestBlock(world, center, class_2246.field_10333, radius, 4);
    }

    /**
     * Parses a free-text potion request and records a brew. Admin mode gives three potions by
     * command; survival mode needs a stand within reach, every required item, a potion item and
     * blaze powder before it sets brewPending and resets every phase counter.
     */
    public void startBrewing(class_310 mc, String potionType, boolean isAdmin) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        String lower = (potionType != null ? potionType : "").toLowerCase().trim();
        // Strips the filler words wherever they occur, then a trailing " potion": "a potion of
        // fire resistance" becomes "fire resistance", which is an exact key.
        lower = lower.replaceAll("(potion of |a |the |some )", "").trim();
        lower = lower.replaceAll(" potion$", "").trim();
        PotionRecipe recipe = POTION_RECIPES.get(lower);
        // The fuzzy fallback takes the first key in insertion order that contains the text or is
        // contained in it, so "heal" becomes "healing" and "night vision please" becomes "night
        // vision"; the matched key then replaces the text for later lookups.
        if (recipe == null) { for (Map.Entry<String, PotionRecipe> entry : POTION_RECIPES.entrySet()) { if (lower.contains(entry.getKey()) || entry.getKey().contains(lower)) { recipe = entry.getValue(); lower = entry.getKey(); break; } } }
        if (recipe == null) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Unknown potion type: " + potionType);
            HudMessageManager.addHudMessage("I don't know how to brew that. I can make: healing, strength, speed, fire resistance, night vision, regeneration, poison, weakness, slow falling, invisibility, water breathing.", HudMessageManager.MessageType.SPOKEN);
            return;
        }
        // Stored before the admin branch as well, although only the brew phases read it.
        brewPotionType = lower;
        if (isAdmin) {
            // Puts potionId into the item's potion contents so the given potions carry that
            // effect; the count is fixed at 3.
            ctx.executeServerCommand(mc, "give @p minecraft:potion[minecraft:potion_contents={potion:\"minecraft:" + recipe.potionId + "\"}] 3");
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Admin mode -- gave 3x potion of " + recipe.name);
            HudMessageManager.addHudMessage("Here's 3 potions of " + recipe.name + "!", HudMessageManager.MessageType.SPOKEN);
            return;
        }
        CompanionEntity comp = PriviZaClient.companionManager != null ? PriviZaClient.companionManager.getCompanion() : null;
        class_2338 searchCenter = comp != null ? comp.method_24515() : mc.field_1724.method_24515();
        
        WorldMemory mem = WorldMemory.getInstance();
        // Tries the remembered stand first and scans 16 blocks only when none is known, storing
        // whatever it finds.
        brewStandPos = mem.findNearestWorkstation("brewing_stand", searchCenter);
        if (brewStandPos == null) {
            brewStandPos = findNearestBrewingStand(mc.field_1687, searchCenter, 16);
            if (brewStandPos != null) mem.rememberWorkstation("brewing_stand", brewStandPos);
        }
        if (brewStandPos == null) {
            NovaLogger.debugLog("BREW: No brewing stand found within 16 blocks");
            HudMessageManager.addHudMessage("I need a brewing stand to brew potions.", HudMessageManager.MessageType.STATUS);
            return;
        }
        CompanionInventory inventory = ctx.getInventory();
        boolean hasIngredients = true;
        StringBuilder missing = new StringBuilder();
        for (String req : recipe.requiredItems) {
            // Each required item is accepted under its id with or without underscores. This list
            // gates the start, and for awkward-based recipes it also gives the loading order.
            if (inventory.countByKeyword(req.replace("_", "")) <= 0 && inventory.countAll(req) <= 0) {
                hasIngredients = false;
                if (missing.length() > 0) missing.append(", ");
                // Missing names are listed with spaces for the HUD message, for example "nether
                // wart, glistering melon slice".
                missing.append(req.replace("_", " "));
            }
        }
        // Empty glass bottles cannot brew, so a potion is needed. Any item matching "potion" passes
        // here, but loading only takes plain water potions and fills any slot left with a glass bottle.
        boolean hasBottles = inventory.countByKeyword("potion") > 0;
        if (!hasBottles) { hasIngredients = false; if (missing.length() > 0) missing.append(", "); missing.append("water bottles"); }
        // Either keyword satisfies the fuel check; loading later moves up to 10 blaze powder into
        // the fuel slot.
        if (inventory.countByKeyword("blaze_powder") <= 0 && inventory.countByKeyword("blaze") <= 0) { hasIngredients = false; if (missing.length() > 0) missing.append(", "); missing.append("blaze powder (fuel)"); }
        if (!hasIngredients) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Missing ingredients: " + missing.toString());
            HudMessageManager.addHudMessage("I need these to brew " + recipe.name + ": " + missing.toString() + ". Give them to me and I'll start!", HudMessageManager.MessageType.STATUS);
            return;
        }
        // Every counter starts at zero, so doBrew begins by walking to the stand, on step 0.
        brewPending = true; brewPhase = 0; brewStep = 0; brewCooldown = 0; brewTicksWaiting = 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Starting brew of " + recipe.name + " at " + brewStandPos.method_23854() + " | needsAwkward=" + recipe.needsAwkward + " | ingredients=" + String.join(",", recipe.requiredItems));
    }

    /**
     * Tick-based brewing lifecycle.
     */
    public void doBrew(class_310 client, CompanionEntity companion) {
        // A cleared stand or a missing player ends the job.
        if (brewStandPos == null || client.field_1724 == null) { brewPending = false; return; }

        // A potion type that maps to no recipe, as after stopBrewing nulls it, ends the job.
        PotionRecipe recipe = POTION_RECIPES.get(brewPotionType);
        if (recipe == null) { brewPending = false; return; }

        double dist = companion.getPos().method_1022(class_243.method_24953(brewStandPos));

        // Phases -1 and -2 only keep the companion facing the stand until a server-task callback
        // sets the next phase.
        switch (brewPhase) {
            case 0 -> doBrewNavigate(client, companion, recipe, dist);
            case 1 -> doBrewLoadIngredients(client, companion, recipe);
            case 2 -> doBrewWaitForBrew(client, companion);
            case 3 -> doBrewCollectResult(client, companion);
            case -1 -> {
                ctx.systemSmoothFaceBlock(companion, brewStandPos);
                companion.setStatusText("Loading...");
            }
            case -2 -> {
                ctx.systemSmoothFaceBlock(companion, brewStandPos);
                companion.setStatusText("Collecting potions...");
            }
        }
    }

    /**
     * Walks at speed 0.22 until within 2.5 blocks, then faces the stand and moves to phase 1 with
     * a fresh counter.
     */
    private void doBrewNavigate(class_310 client, CompanionEntity companion, PotionRecipe recipe, double dist) {
        if (dist > 2.5) {
            ctx.systemMoveTo(companion, class_243.method_24953(brewStandPos), 0.22f, client.field_1687);
            companion.setStatusText("Going to brewing stand...");
            return;
        }
        ctx.systemSmoothFaceBlock(companion, brewStandPos);
        brewPhase = 1;
        brewCooldown = 0;
        companion.setStatusText("Loading brewing stand...");
        companion.triggerHandSwing();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Arrived at brewing stand, loading ingredients (step " + brewStep + ")");
    }

    /**
     * Waits 20 ticks, then copies the step, position and ingredient into locals and hands the slot
     * work to the server thread, so the task uses this tick's values even if the fields change
     * before it runs.
     */
    private void doBrewLoadIngredients(class_310 client, CompanionEntity companion, PotionRecipe recipe) {
        CompanionInventory inventory = ctx.getInventory();

        ctx.systemSmoothFaceBlock(companion, brewStandPos);
        brewCooldown++;
        // Swings every 20 ticks; the tick that reaches 20 both swings and loads.
        if (brewCooldown % 20 == 0) companion.triggerHandSwing();
        if (brewCooldown < 20) return;

        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        // With no server world the brew is abandoned rather than retried.
        if (serverWorld == null) { brewPending = false; NovaLogger.debugLog("BREW: No server world"); return; }

        class_2338 pos = brewStandPos;
        int step = brewStep;
        boolean needsAwkward = recipe.needsAwkward;
        // Picks the item for this step: with needsAwkward and a step inside requiredItems it is
        // requiredItems[step], otherwise ingredient. Invisibility step 1 gives golden_carrot and
        // step 2 fermented_spider_eye, while weakness step 0 gives fermented_spider_eye; step 0 of
        // an awkward recipe ignores this and uses nether_wart.
        String ingredientName = needsAwkward && step > 0 && step < recipe.requiredItems.length ? recipe.requiredItems[step] : recipe.ingredient;

        TaskExecutor.serverExecute(client, () -> {
            class_2586 blockEntity = serverWorld.method_8321(pos);
            // The block may have changed since it was found; anything but a brewing stand ends the
            // job from the client thread.
            if (!(blockEntity instanceof class_2589 brewStand)) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Block at " + pos.method_23854() + " is not a brewing stand!");
                client.execute(() -> { brewPending = false; HudMessageManager.addHudMessage("That's not a brewing stand anymore!", HudMessageManager.MessageType.SPOKEN); });
                return;
            }

            // Step 0 also loads bottles and fuel; later steps only add the next ingredient to the
            // bottles already on the stand.
            if (step == 0) {
                doBrewLoadStep0(client, companion, brewStand, serverWorld, pos, inventory, needsAwkward, ingredientName, recipe);
            } else {
                doBrewLoadStep1(client, companion, brewStand, serverWorld, pos, inventory, ingredientName, recipe);
            }
        });

        // Set right after the hand-off so later ticks wait in phase -1; the task's callback sets
        // phase 2 on success or clears brewPending on failure.
        brewPhase = -1;
    }

    /**
     * Runs on the server thread. Fills each empty bottle slot 0 to 2 with one water potion, or
     * with a glass bottle when no water potion is left, fills fuel slot 4 when it is empty, and
     * puts one base ingredient in slot 3. Slots that already hold something are left as they are
     * and not counted.
     */
    private void doBrewLoadStep0(class_310 client, CompanionEntity companion,
                                  class_2589 brewStand,
                                  class_3218 serverWorld, class_2338 pos,
                                  CompanionInventory inventory, boolean needsAwkward, String ingredientName,
                                  PotionRecipe recipe) {
        int bottlesLoaded = 0;
        for (int slot = 0; slot <= 2; slot++) {
            if (bottlesLoaded >= 3) break;
            if (brewStand.method_5438(slot).method_7960()) {
                for (int i = 0; i < inventory.size(); i++) {
                    class_1799 s = inventory.getStack(i);
                    if (s.method_7960()) continue;
                    String itemId = s.method_7909().toString().toLowerCase();
                    // Plain potions only: splash and lingering ids are skipped, and the display
                    // name must contain "water" or be exactly "potion".
                    if (itemId.contains("potion") && !itemId.contains("splash") && !itemId.contains("lingering")) {
                        String displayName = s.method_7964().getString().toLowerCase();
                        if (displayName.contains("water") || displayName.equals("potion")) {
                            // A copy keeps the potion contents (water), which a new stack of the item lacks.
                            class_1799 bottle = s.method_7972();
                            // One bottle per slot; the source stack loses one, and its slot is
                            // cleared when it empties.
                            bottle.method_7939(1);
                            brewStand.method_5447(slot, bottle);
                            s.method_7934(1);
                            if (s.method_7960()) inventory.clearSlot(i);
                            bottlesLoaded++;
                            break;
                        }
                    }
                }
                // Glass bottles are used only where no water potion could be placed.
                if (brewStand.method_5438(slot).method_7960()) {
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 s = inventory.getStack(i);
                        if (s.method_7960()) continue;
                        if (s.method_7909().toString().toLowerCase().contains("glass_bottle")) {
                            brewStand.method_5447(slot, new class_1799(s.method_7909(), 1));
                            s.method_7934(1);
                            if (s.method_7960()) inventory.clearSlot(i);
                            bottlesLoaded++;
                            break;
                        }
                    }
                }
            }
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Loaded " + bottlesLoaded + " bottles into slots 0-2");

        class_1799 fuelSlot = brewStand.method_5438(4);
        // Fuel is loaded only when slot 4 is empty; an existing fuel stack is left alone.
        if (fuelSlot.method_7960() || fuelSlot.method_7947() < 1) {
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (s.method_7960()) continue;
                if (s.method_7909().toString().toLowerCase().contains("blaze_powder")) {
                    // Up to 10 are moved: from a stack of 64, 10 go in and 54 remain; from 3, all
                    // 3 go and the slot is cleared.
                    int take = Math.min(s.method_7947(), 10);
                    brewStand.method_5447(4, new class_1799(s.method_7909(), take));
                    s.method_7934(take);
                    if (s.method_7960()) inventory.clearSlot(i);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Loaded " + take + "x blaze powder as fuel");
                    break;
                }
            }
        }

        // With needsAwkward, step 0 brews the awkward base with nether_wart, and the remaining
        // required items go in from step 1.
        String step0Ingredient = needsAwkward ? "nether_wart" : ingredientName;
        boolean ingredientLoaded = false;
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            String itemId = NovaWorldUtils.itemId(s);
            // Substring match on the item id: the first carry stack whose id contains the name
            // gives one item to slot 3.
            if (itemId.contains(step0Ingredient.toLowerCase())) {
                brewStand.method_5447(3, new class_1799(s.method_7909(), 1));
                s.method_7934(1);
                if (s.method_7960()) inventory.clearSlot(i);
                ingredientLoaded = true;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Loaded 1x " + step0Ingredient + " into ingredient slot");
                break;
            }
        }
        if (!ingredientLoaded && NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("BREW: Failed to find " + step0Ingredient + " in inventory!");
        }

        brewStand.method_5431();
        serverWorld.method_8413(pos, serverWorld.method_8320(pos), serverWorld.method_8320(pos), 3);

        // Results are copied into final locals for the callback, which changes phase state on the
        // client thread.
        final int fb = bottlesLoaded;
        final boolean fi = ingredientLoaded;
        client.execute(() -> {
            // Success needs at least one bottle and the ingredient, and fuel is not checked here.
            // Success moves to phase 2 with cleared counters; failure ends the job.
            if (fb > 0 && fi) {
                brewPhase = 2;
                brewCooldown = 0;
                brewTicksWaiting = 0;
                String stepDesc = needsAwkward ? "brewing awkward base..." : "brewing potion of " + recipe.name + "...";
                companion.setStatusText(stepDesc);
                // brewStep is still 0 on this path, so recipes with needsAwkward announce the
                // awkward base.
                HudMessageManager.addHudMessage("Loaded " + fb + " bottles. " + ((needsAwkward && brewStep == 0) ? "Brewing awkward base first..." : "Brewing potion of " + recipe.name + "..."), HudMessageManager.MessageType.STATUS);
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Load failed -- bottles=" + fb + " ingredient=" + fi);
                brewPending = false;
                HudMessageManager.addHudMessage("I couldn't load the brewing stand properly. Check ingredients!", HudMessageManager.MessageType.SPOKEN);
            }
        });
    }

    /**
     * Runs on the server thread for every step after 0. Searches carry slots, then equipment
     * slots, for the first id containing the ingredient and puts one into slot 3; bottles and fuel
     * stay as the last step left them.
     */
    private void doBrewLoadStep1(class_310 client, CompanionEntity companion,
                                  class_2589 brewStand,
                                  class_3218 serverWorld, class_2338 pos,
                                  CompanionInventory inventory, String ingredientName,
                                  PotionRecipe recipe) {
        boolean ingredientLoaded = false;
        for (int i = 0; i < inventory.size() + CompanionInventory.EQUIP_SIZE; i++) {
            class_1799 s = i < inventory.size() ? inventory.getStack(i) : inventory.getEquipment(i - inventory.size());
            if (s.method_7960()) continue;
            String itemId = NovaWorldUtils.itemId(s);
            if (itemId.contains(ingredientName.toLowerCase())) {
                brewStand.method_5447(3, new class_1799(s.method_7909(), 1));
                s.method_7934(1);
                // Only carry slots are cleared when emptied; an emptied equipment stack is left in
                // its slot.
                if (s.method_7960() && i < inventory.size()) inventory.clearSlot(i);
                ingredientLoaded = true;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Step 1 -- loaded 1x " + ingredientName + " into ingredient slot");
                break;
            }
        }

        brewStand.method_5431();
        serverWorld.method_8413(pos, serverWorld.method_8320(pos), serverWorld.method_8320(pos), 3);

        final boolean fi = ingredientLoaded;
        client.execute(() -> {
            // A found ingredient moves to phase 2 with fresh counters; a missing one ends the
            // whole brew.
            if (fi) {
                brewPhase = 2;
                brewCooldown = 0;
                brewTicksWaiting = 0;
                companion.setStatusText("Brewing " + recipe.name + "...");
                NovaLogger.debugLog("BREW: Step 1 loaded, waiting for brew...");
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Step 1 -- failed to find " + ingredientName);
                brewPending = false;
                HudMessageManager.addHudMessage("I can't find " + ingredientName.replace("_", " ") + " in my inventory!", HudMessageManager.MessageType.STATUS);
            }
        });
    }

    /**
     * Counts ticks at the stand and checks the stand every 40 ticks, starting at tick 40; an empty
     * ingredient slot 3 means the step has brewed. Progress assumes 400 ticks: at 200 ticks it
     * shows 50%, and it stays at 100% past 400.
     */
    private void doBrewWaitForBrew(class_310 client, CompanionEntity companion) {
        ctx.systemSmoothFaceBlock(companion, brewStandPos);
        brewTicksWaiting++;
        int progress = Math.min(100, (brewTicksWaiting * 100) / 400);
        if (brewTicksWaiting % 80 == 0) companion.setStatusText("Brewing... " + progress + "%");

        // Checks run on the server thread; with no server world this check is skipped and the next
        // comes 40 ticks later.
        if (brewTicksWaiting > 20 && brewTicksWaiting % 40 == 0) {
            class_3218 serverWorld = TaskExecutor.getServerWorld(client);
            if (serverWorld == null) return;
            class_2338 pos = brewStandPos;

            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                // A missing stand is ignored here; the timeout below still ends the wait.
                if (!(blockEntity instanceof class_2589 brewStand)) return;

                class_1799 ingredientSlot = brewStand.method_5438(3);
                if (ingredientSlot.method_7960()) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Ingredient slot empty -- brew step " + brewStep + " complete!");
                    client.execute(() -> {
                        PotionRecipe r = POTION_RECIPES.get(brewPotionType);
                        // After each step but the last, control returns to phase 1 for the next
                        // step without walking again.
                        if (r != null && r.needsAwkward && brewStep < r.requiredItems.length - 1) {
                            // For healing, with two required items, step 0 moves on to step 1 and
                            // step 1 goes to collection; invisibility passes through steps 1 and 2
                            // first.
                            brewStep++;
                            brewPhase = 1;
                            brewCooldown = 0;
                            brewTicksWaiting = 0;
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Step done, starting step " + brewStep + " with " + r.requiredItems[brewStep]);
                            companion.setStatusText("Adding " + r.requiredItems[brewStep].replace("_", " ") + "...");
                        } else {
                            // Recipes without needsAwkward always end up here after their single
                            // step.
                            brewPhase = 3;
                            brewCooldown = 0;
                            NovaLogger.debugLog("BREW: Brew complete, moving to collection");
                        }
                    });
                }
            });
        }

        // After 1800 ticks the wait stops checking the slot and goes to collection with whatever
        // the stand holds, whichever step it was on.
        if (brewTicksWaiting > 1800) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Timeout on step " + brewStep + " after 90 seconds");
            brewPhase = 3;
            brewCooldown = 0;
        }
    }

    /**
     * Waits 10 ticks, then on the server thread moves each filled slot 0 to 2 into the companion
     * inventory. Its callback reports the total and clears every brew field except brewPotionType.
     */
    private void doBrewCollectResult(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        ctx.systemSmoothFaceBlock(companion, brewStandPos);
        brewCooldown++;
        if (brewCooldown < 10) return;

        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld == null) { brewPending = false; return; }

        class_2338 pos = brewStandPos;
        TaskExecutor.serverExecute(client, () -> {
            class_2586 blockEntity = serverWorld.method_8321(pos);
            if (!(blockEntity instanceof class_2589 brewStand)) {
                client.execute(() -> brewPending = false);
                return;
            }

            int collected = 0;
            for (int slot = 0; slot <= 2; slot++) {
                class_1799 potion = brewStand.method_5438(slot);
                if (potion.method_7960()) continue;
                class_1799 toTake = potion.method_7972();
                class_1799 leftover = inventory.insert(toTake);
                // taken is the potion count minus the leftover count from insert; the stand slot
                // loses that many, and an emptied slot is set to class_1799.field_8037.
                if (leftover.method_7947() < potion.method_7947()) {
                    int taken = potion.method_7947() - leftover.method_7947();
                    potion.method_7934(taken);
                    if (potion.method_7960()) brewStand.method_5447(slot, class_1799.field_8037);
                    collected += taken;
                }
            }

            brewStand.method_5431();
            serverWorld.method_8413(pos, serverWorld.method_8320(pos), serverWorld.method_8320(pos), 3);

            final int finalCollected = collected;
            client.execute(() -> {
                PotionRecipe r = POTION_RECIPES.get(brewPotionType);
                String potionName = r != null ? r.name : "Unknown";
                if (finalCollected > 0) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Collected " + finalCollected + "x potion of " + potionName);
                    HudMessageManager.addHudMessage(potionName + " potion is ready! Drink up! (" + finalCollected + "x brewed)", HudMessageManager.MessageType.SPOKEN);
                } else {
                    NovaLogger.debugLog("BREW: No potions to collect (inventory full or empty stand)");
                    HudMessageManager.addHudMessage("Brewing is done but I couldn't collect the potions. My inventory might be full!", HudMessageManager.MessageType.STATUS);
                }
                // A full reset, so the next startBrewing walks again from step 0.
                brewPending = false;
                brewStandPos = null;
                brewPhase = 0;
                brewStep = 0;
                brewCooldown = 0;
                brewTicksWaiting = 0;
                companion.setStatusText("Brewing complete!");
            });
        });

        // Holds in phase -2 until the hand-off's callback runs.
        brewPhase = -2;
    }

    public boolean isBrewing() { return brewPending; }
    public class_2338 getBrewStandPos() { return brewStandPos; }
    /**
     * Does nothing when no brew is pending; otherwise it clears every brew field, including
     * brewPotionType.
     */
    public void stopBrewing() {
        if (!brewPending) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BREW: Stopped -- phase=" + brewPhase + " step=" + brewStep);
        brewPending = false; brewStandPos = null; brewPhase = 0; brewStep = 0; brewCooldown = 0; brewTicksWaiting = 0; brewPotionType = null;
    }
    /**
     * These setters let outside code restore or drive either job directly, and they apply no
     * checks.
     */
    public void setBrewCooldown(int cooldown) { this.brewCooldown = cooldown; }
    public boolean isBrewPending() { return brewPending; }
    public void setBrewPending(boolean pending) { this.brewPending = pending; }
    public int getBrewPhase() { return brewPhase; }
    public void setBrewPhase(int phase) { this.brewPhase = phase; }
    public void setBrewPotionType(String potionType) { this.brewPotionType = potionType; }
    public void setBrewStandPos(class_2338 pos) { this.brewStandPos = pos; }
    public int getBrewStep() { return brewStep; }
    public void setBrewStep(int step) { this.brewStep = step; }
    public void setBrewTicksWaiting(int ticks) { this.brewTicksWaiting = ticks; }
    public void setEnchantAll(boolean all) { this.enchantAll = all; }
    public void setEnchantCooldown(int cooldown) { this.enchantCooldown = cooldown; }
    public boolean isEnchantPending() { return enchantPending; }
    public void setEnchantPending(boolean pending) { this.enchantPending = pending; }
    public void setEnchantTablePos(class_2338 pos) { this.enchantTablePos = pos; }

    /**
     * Gives a max-enchanted item via server command.
     * Matches the input against known item types.
     */
    public void giveEnchantedItem(class_310 mc, String input) {
        // The first key in the order of the map from getMaxEnchantedItems that appears in the
        // input wins; the keyword fallbacks apply only when no key appears.
        Map<String, String> items = TaskExecutor.getMaxEnchantedItems();
        String lower = input.toLowerCase();
        
        String matchedType = null;
        for (String type : items.keySet()) {
            if (lower.contains(type)) { matchedType = type; break; }
        }
        if (matchedType == null) {
            // The "pick" test comes first, so text with both "silk" and "pick" maps to "pickaxe"
            // unless a key matched above.
            if (lower.contains("pick")) matchedType = "pickaxe";
            else if (lower.contains("silk")) matchedType = "pickaxe_silk";
            else if (lower.contains("sword") || lower.contains("blade") || lower.contains("weapon")) matchedType = "sword";
            else if (lower.contains("armor") || lower.contains("armour") || lower.contains("gear")) {
                // Give full max armor set
                for (String armorPart : List.of("helmet", "chestplate", "leggings", "boots")) {
                    // Armour words give four items, one command per piece, and return before the
                    // single-item path.
                    ctx.executeServerCommand(mc, "give @p " + items.get(armorPart) + " 1");
                }
                NovaLogger.debugLog("KIT: Gave full max armor set");
                return;
            }
        }
        if (matchedType != null) {
            String itemSpec = items.get(matchedType);
            // A spec that already contains a space is sent unchanged; otherwise a count of 1 is
            // appended.
            if (itemSpec.contains(" ")) {
                ctx.executeServerCommand(mc, "give @p " + itemSpec);
            } else {
                ctx.executeServerCommand(mc, "give @p " + itemSpec + " 1");
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: Gave enchanted " + matchedType);
        } else {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("KIT: Unknown item type in: " + input);
        }
    }

    /**
     * Clears brew state unconditionally and without logging; enchant state and brewPotionType are
     * kept.
     */
    public void resetOnModeChange() {
        brewPending = false; brewStandPos = null; brewPhase = 0; brewStep = 0; brewCooldown = 0; brewTicksWaiting = 0;
    }

    /**
     * Stops both jobs: stopBrewing skips its reset when nothing is pending, while stopEnchanting
     * always resets.
     */
    @Override
    public void recoverFromError() {
        stopBrewing();
        stopEnchanting();
    }
}
