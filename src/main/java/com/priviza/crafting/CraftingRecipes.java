/*
 * Holds an insertion-ordered table of item recipes, each a list of ingredient names with
 * per-ingredient counts and an output item with its yield, plus a concurrent runtime cache layered
 * over that table. Static initialisation fills the table first and then copies ten of its entries
 * into the cache; onWorldJoin copies the rest without overwriting anything, and onWorldLeave only
 * clears the primed flag. Lookups go through getRecipe, which asks the cache by lowercased name
 * and, on a miss, hands the name to findRecipe. That method tries an alias, an exact key and a
 * stripped namespace, then suffix, prefix and substring scans of the table in insertion order.
 */
package com.priviza.crafting;

import com.priviza.core.NovaLogger;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common Minecraft crafting recipes for auto-crafting.
 * Maps item names to their crafting materials and counts.
 *
 * Covers tools, weapons, armor, blocks, redstone, functional blocks, food,
 * decorative items and common smelting results.
 *
 * <p><b>Runtime recipe registry:</b>
 * Besides the hardcoded RECIPES table there is a runtime cache. It is seeded
 * with ten common recipes at class load, filled with every hardcoded recipe on
 * world join, and can be extended via registerRuntimeRecipe(). queryRecipeManager()
 * only consults this runtime cache; getRecipe() falls back to findRecipe() on a miss.
 */
public class CraftingRecipes {

    /**
     * A crafting recipe: what items are needed and what the result is.
     */
    public static class CraftRecipe {
        /**
         * Parallel with counts: entry i of counts is how many of ingredients[i] one craft
         * consumes. Names are either generic (planks, log, slab, wool) or the key or output of
         * another entry, so recipes chain; hopper, for example, lists chest, which has its own
         * entry needing 8 planks.
         */
        public final String[] ingredients;
        /**
         * Quantities per single craft, in the same order as ingredients. The constructor does not
         * compare the two lengths, so callers must pass arrays of equal length.
         */
        public final int[] counts;
        /**
         * May differ from the map key the recipe is stored under: wood_pickaxe and gold_pickaxe
         * produce wooden_pickaxe and golden_pickaxe, and iron_ingot_from_nuggets produces
         * iron_ingot. Code that needs the crafted item's name should read this field, not the key.
         */
        public final String outputItem;
        /**
         * Items produced by one craft, not per ingredient unit. For glass_pane, 6 glass yield 16
         * panes, so asking for 32 panes takes two crafts and 12 glass.
         */
        public final int outputCount;

        /**
         * Copies both arrays, so changing the arrays passed in after construction does not alter
         * the stored recipe. Passing a null array fails with a NullPointerException from clone.
         */
        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients.clone();
            this.counts = counts.clone();
            this.outputItem = outputItem;
            this.outputCount = outputCount;
        }
    }

    /**
     * Common recipes. Key = recipe name (lowercase).
     * Values specify what raw materials needed.
     */
    public static final Map<String, CraftRecipe> RECIPES = new LinkedHashMap<>();

    static {
        // === Basic materials ===
        RECIPES.put("stick", new CraftRecipe(
            new String[]{"planks"}, new int[]{2}, "stick", 4));

        // === All plank types (individual first, then bare "planks" as generic fallback) ===
        RECIPES.put("oak_planks", new CraftRecipe(
            new String[]{"oak_log"}, new int[]{1}, "oak_planks", 4));
        // Every wooden plank entry follows one pattern: one log or stem of that wood yields 4
        // planks of the same wood, so 3 logs give 12 planks.
        RECIPES.put("spruce_planks", new CraftRecipe(
            new String[]{"spruce_log"}, new int[]{1}, "spruce_planks", 4));
        RECIPES.put("birch_planks", new CraftRecipe(
            new String[]{"birch_log"}, new int[]{1}, "birch_planks", 4));
        RECIPES.put("jungle_planks", new CraftRecipe(
            new String[]{"jungle_log"}, new int[]{1}, "jungle_planks", 4));
        RECIPES.put("acacia_planks", new CraftRecipe(
            new String[]{"acacia_log"}, new int[]{1}, "acacia_planks", 4));
        RECIPES.put("dark_oak_planks", new CraftRecipe(
            new String[]{"dark_oak_log"}, new int[]{1}, "dark_oak_planks", 4));
        RECIPES.put("mangrove_planks", new CraftRecipe(
            new String[]{"mangrove_log"}, new int[]{1}, "mangrove_planks", 4));
        RECIPES.put("cherry_planks", new CraftRecipe(
            new String[]{"cherry_log"}, new int[]{1}, "cherry_planks", 4));
        RECIPES.put("pale_oak_planks", new CraftRecipe(
            new String[]{"pale_oak_log"}, new int[]{1}, "pale_oak_planks", 4));
        // Yields only 2 planks, and its ingredient is itself crafted: the bamboo_block entry turns
        // 9 bamboo into 1 block, so 9 bamboo end up as 2 bamboo planks.
        RECIPES.put("bamboo_planks", new CraftRecipe(
            new String[]{"bamboo_block"}, new int[]{1}, "bamboo_planks", 2));
        RECIPES.put("crimson_planks", new CraftRecipe(
            new String[]{"crimson_stem"}, new int[]{1}, "crimson_planks", 4));
        RECIPES.put("warped_planks", new CraftRecipe(
            new String[]{"warped_stem"}, new int[]{1}, "warped_planks", 4));
        // Generic fallback: if agent asks for just "planks", default to oak
        RECIPES.put("planks", new CraftRecipe(
            new String[]{"log"}, new int[]{1}, "oak_planks", 4));

        // === Light sources ===
        RECIPES.put("torch", new CraftRecipe(
            new String[]{"stick", "coal"}, new int[]{1, 1}, "torch", 4));
        // Three ingredients at one each, yielding 4 soul torches; the counts array must keep three
        // elements to stay aligned with the names.
        RECIPES.put("soul_torch", new CraftRecipe(
            new String[]{"stick", "coal", "soul_sand"}, new int[]{1, 1, 1}, "soul_torch", 4));
        // Same output as soul_torch under a second key, with soul_soil in place of soul_sand. An
        // exact lookup of soul_torch returns the soul_sand version; this one is reached only by
        // its own key or by the scans in findRecipe.
        RECIPES.put("soul_torch_soil", new CraftRecipe(
            new String[]{"stick", "coal", "soul_soil"}, new int[]{1, 1, 1}, "soul_torch", 4));
        // Stored under its own key but produces plain torch, so an exact lookup of torch returns
        // the coal version and never this one.
        RECIPES.put("charcoal_torch", new CraftRecipe(
            new String[]{"stick", "charcoal"}, new int[]{1, 1}, "torch", 4));
        // Unlike the other torches it yields 1, so 4 redstone torches need 4 sticks and 4
        // redstone.
        RECIPES.put("redstone_torch", new CraftRecipe(
            new String[]{"stick", "redstone"}, new int[]{1, 1}, "redstone_torch", 1));

        // === Crafting / smelting stations ===
        RECIPES.put("crafting_table", new CraftRecipe(
            new String[]{"planks"}, new int[]{4}, "crafting_table", 1));
        // One of the ten entries copied into the runtime cache at class load, alongside stick,
        // torch, crafting_table and chest.
        RECIPES.put("furnace", new CraftRecipe(
            new String[]{"cobblestone"}, new int[]{8}, "furnace", 1));
        // Chains three other entries: furnace takes 8 cobblestone, and each smooth_stone comes
        // from 1 stone, which comes from 1 cobblestone. One blast furnace therefore traces back to
        // 5 iron ingots and 8 + 3 = 11 cobblestone.
        RECIPES.put("blast_furnace", new CraftRecipe(
            new String[]{"iron_ingot", "furnace", "smooth_stone"}, new int[]{5, 1, 3}, "blast_furnace", 1));
        // Needs a whole furnace as an ingredient, so the 8 cobblestone of the furnace entry are
        // part of its real cost.
        RECIPES.put("smoker", new CraftRecipe(
            new String[]{"log", "furnace"}, new int[]{4, 1}, "smoker", 1));

        // === Storage ===
        RECIPES.put("chest", new CraftRecipe(
            new String[]{"planks"}, new int[]{8}, "chest", 1));
        // Both ingredients are entries of their own: chest costs 8 planks and tripwire_hook yields
        // 2 hooks per craft, so one hook craft covers two trapped chests.
        RECIPES.put("trapped_chest", new CraftRecipe(
            new String[]{"chest", "tripwire_hook"}, new int[]{1, 1}, "trapped_chest", 1));
        // The generic slab entry yields 6 oak slabs from 3 planks, so a single slab craft supplies
        // the 2 slabs needed by each of three barrels.
        RECIPES.put("barrel", new CraftRecipe(
            new String[]{"planks", "slab"}, new int[]{6, 2}, "barrel", 1));
        // 7 sticks for 3 ladders; through the stick entry (2 planks to 4 sticks) that is 2 crafts
        // of sticks, 4 planks, with 1 stick left over.
        RECIPES.put("ladder", new CraftRecipe(
            new String[]{"stick"}, new int[]{7}, "ladder", 3));
        // Yields 6 from 6 bamboo and 1 string, so each piece costs one bamboo.
        RECIPES.put("scaffolding", new CraftRecipe(
            new String[]{"bamboo", "string"}, new int[]{6, 1}, "scaffolding", 6));

        // === Tools (wooden/wood and golden/gold naming conventions) ===
        // Pickaxes
        RECIPES.put("wooden_pickaxe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_pickaxe", 1));
        // Second key for the wooden pickaxe with identical ingredients and the wooden_pickaxe
        // output, so either spelling resolves by exact match. A bare pickaxe request reaches the
        // suffix scan, where wooden_pickaxe is the first key ending in _pickaxe and wins.
        RECIPES.put("wood_pickaxe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_pickaxe", 1));
        // Tool recipes use fixed shapes per tool type: pickaxe and axe 3 head material plus 2
        // sticks, sword 2 plus 1, shovel 1 plus 2, hoe 2 plus 2.
        RECIPES.put("stone_pickaxe", new CraftRecipe(
            new String[]{"cobblestone", "stick"}, new int[]{3, 2}, "stone_pickaxe", 1));
        RECIPES.put("iron_pickaxe", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{3, 2}, "iron_pickaxe", 1));
        RECIPES.put("golden_pickaxe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_pickaxe", 1));
        // Alias key for golden_pickaxe; its output names the golden form so both keys produce the
        // same item.
        RECIPES.put("gold_pickaxe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_pickaxe", 1));
        // Differs from the iron and stone rows only in the head material; any new material tier
        // follows the same counts.
        RECIPES.put("diamond_pickaxe", new CraftRecipe(
            new String[]{"diamond", "stick"}, new int[]{3, 2}, "diamond_pickaxe", 1));
        // Swords
        RECIPES.put("wooden_sword", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{2, 1}, "wooden_sword", 1));
        // Alias of wooden_sword. A request for sword alone resolves to wooden_sword, the first key
        // ending in _sword in insertion order.
        RECIPES.put("wood_sword", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{2, 1}, "wooden_sword", 1));
        RECIPES.put("stone_sword", new CraftRecipe(
            new String[]{"cobblestone", "stick"}, new int[]{2, 1}, "stone_sword", 1));
        RECIPES.put("iron_sword", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{2, 1}, "iron_sword", 1));
        RECIPES.put("golden_sword", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{2, 1}, "golden_sword", 1));
        RECIPES.put("gold_sword", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{2, 1}, "golden_sword", 1));
        RECIPES.put("diamond_sword", new CraftRecipe(
            new String[]{"diamond", "stick"}, new int[]{2, 1}, "diamond_sword", 1));
        // Axes
        RECIPES.put("wooden_axe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_axe", 1));
        // Alias of wooden_axe, same 3 planks and 2 sticks.
        RECIPES.put("wood_axe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_axe", 1));
        RECIPES.put("stone_axe", new CraftRecipe(
            new String[]{"cobblestone", "stick"}, new int[]{3, 2}, "stone_axe", 1));
        RECIPES.put("iron_axe", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{3, 2}, "iron_axe", 1));
        RECIPES.put("golden_axe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_axe", 1));
        RECIPES.put("gold_axe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_axe", 1));
        RECIPES.put("diamond_axe", new CraftRecipe(
            new String[]{"diamond", "stick"}, new int[]{3, 2}, "diamond_axe", 1));
        // Shovels
        RECIPES.put("wooden_shovel", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{1, 2}, "wooden_shovel", 1));
        // Alias of wooden_shovel; shovels use 1 head material and 2 sticks.
        RECIPES.put("wood_shovel", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{1, 2}, "wooden_shovel", 1));
        RECIPES.put("stone_shovel", new CraftRecipe(
            new String[]{"cobblestone", "stick"}, new int[]{1, 2}, "stone_shovel", 1));
        RECIPES.put("iron_shovel", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{1, 2}, "iron_shovel", 1));
        RECIPES.put("golden_shovel", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{1, 2}, "golden_shovel", 1));
        RECIPES.put("gold_shovel", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{1, 2}, "golden_shovel", 1));
        RECIPES.put("diamond_shovel", new CraftRecipe(
            new String[]{"diamond", "stick"}, new int[]{1, 2}, "diamond_shovel", 1));
        // Hoes
        RECIPES.put("wooden_hoe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{2, 2}, "wooden_hoe", 1));
        // Alias of wooden_hoe; hoes use 2 head material and 2 sticks.
        RECIPES.put("wood_hoe", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{2, 2}, "wooden_hoe", 1));
        RECIPES.put("stone_hoe", new CraftRecipe(
            new String[]{"cobblestone", "stick"}, new int[]{2, 2}, "stone_hoe", 1));
        RECIPES.put("iron_hoe", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{2, 2}, "iron_hoe", 1));
        RECIPES.put("golden_hoe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{2, 2}, "golden_hoe", 1));
        RECIPES.put("gold_hoe", new CraftRecipe(
            new String[]{"gold_ingot", "stick"}, new int[]{2, 2}, "golden_hoe", 1));
        RECIPES.put("diamond_hoe", new CraftRecipe(
            new String[]{"diamond", "stick"}, new int[]{2, 2}, "diamond_hoe", 1));

        // === Armor — Iron ===
        RECIPES.put("iron_helmet", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{5}, "iron_helmet", 1));
        // Armor sets follow 5, 8, 7 and 4 units for helmet, chestplate, leggings and boots, so a
        // full iron set costs 24 iron ingots.
        RECIPES.put("iron_chestplate", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{8}, "iron_chestplate", 1));
        RECIPES.put("iron_leggings", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{7}, "iron_leggings", 1));
        RECIPES.put("iron_boots", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{4}, "iron_boots", 1));

        // === Armor — Diamond ===
        RECIPES.put("diamond_helmet", new CraftRecipe(
            new String[]{"diamond"}, new int[]{5}, "diamond_helmet", 1));
        // A full diamond set likewise costs 5 + 8 + 7 + 4 = 24 diamonds.
        RECIPES.put("diamond_chestplate", new CraftRecipe(
            new String[]{"diamond"}, new int[]{8}, "diamond_chestplate", 1));
        RECIPES.put("diamond_leggings", new CraftRecipe(
            new String[]{"diamond"}, new int[]{7}, "diamond_leggings", 1));
        RECIPES.put("diamond_boots", new CraftRecipe(
            new String[]{"diamond"}, new int[]{4}, "diamond_boots", 1));

        // === Armor — Gold ===
        RECIPES.put("golden_helmet", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{5}, "golden_helmet", 1));
        RECIPES.put("golden_chestplate", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{8}, "golden_chestplate", 1));
        RECIPES.put("golden_leggings", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{7}, "golden_leggings", 1));
        RECIPES.put("golden_boots", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{4}, "golden_boots", 1));

        // === Armor — Leather ===
        RECIPES.put("leather_helmet", new CraftRecipe(
            new String[]{"leather"}, new int[]{5}, "leather_helmet", 1));
        RECIPES.put("leather_chestplate", new CraftRecipe(
            new String[]{"leather"}, new int[]{8}, "leather_chestplate", 1));
        RECIPES.put("leather_leggings", new CraftRecipe(
            new String[]{"leather"}, new int[]{7}, "leather_leggings", 1));
        RECIPES.put("leather_boots", new CraftRecipe(
            new String[]{"leather"}, new int[]{4}, "leather_boots", 1));

        // === Combat ===
        RECIPES.put("bow", new CraftRecipe(
            new String[]{"stick", "string"}, new int[]{3, 3}, "bow", 1));
        // Three different ingredients at one each, yielding 4 arrows.
        RECIPES.put("arrow", new CraftRecipe(
            new String[]{"flint", "stick", "feather"}, new int[]{1, 1, 1}, "arrow", 4));
        // Consumes one arrow from the arrow entry plus 4 glowstone dust and yields 2, so a craft
        // turns 1 arrow into 2 spectral arrows.
        RECIPES.put("spectral_arrow", new CraftRecipe(
            new String[]{"glowstone_dust", "arrow"}, new int[]{4, 1}, "spectral_arrow", 2));
        RECIPES.put("shield", new CraftRecipe(
            new String[]{"planks", "iron_ingot"}, new int[]{6, 1}, "shield", 1));
        // Four parallel entries; crossbow uses 3 sticks, 1 iron ingot, 2 string and 1 tripwire
        // hook.
        RECIPES.put("crossbow", new CraftRecipe(
            new String[]{"stick", "iron_ingot", "string", "tripwire_hook"}, new int[]{3, 1, 2, 1}, "crossbow", 1));
        RECIPES.put("flint_and_steel", new CraftRecipe(
            new String[]{"iron_ingot", "flint"}, new int[]{1, 1}, "flint_and_steel", 1));
        RECIPES.put("blaze_powder", new CraftRecipe(
            new String[]{"blaze_rod"}, new int[]{1}, "blaze_powder", 2));
        // Duplicate of ender_eye under the other spelling; both keys produce ender_eye, which is
        // the name ender_chest and end_crystal list as their ingredient.
        RECIPES.put("eye_of_ender", new CraftRecipe(
            new String[]{"ender_pearl", "blaze_powder"}, new int[]{1, 1}, "ender_eye", 1));
        RECIPES.put("ender_eye", new CraftRecipe(
            new String[]{"ender_pearl", "blaze_powder"}, new int[]{1, 1}, "ender_eye", 1));
        // Needs 8 obsidian and 1 ender eye; the eye traces back to 1 ender pearl and 1 blaze
        // powder, and one blaze rod makes 2 powder.
        RECIPES.put("ender_chest", new CraftRecipe(
            new String[]{"obsidian", "ender_eye"}, new int[]{8, 1}, "ender_chest", 1));
        // Seven glass, one ender eye and one ghast tear; glass itself has a single-ingredient
        // entry from sand.
        RECIPES.put("end_crystal", new CraftRecipe(
            new String[]{"glass", "ender_eye", "ghast_tear"}, new int[]{7, 1, 1}, "end_crystal", 1));

        // === Brewing / Potions ===
        RECIPES.put("brewing_stand", new CraftRecipe(
            new String[]{"blaze_rod", "cobblestone"}, new int[]{1, 3}, "brewing_stand", 1));
        // Yields 3 bottles from 3 glass, so each bottle costs one glass and one sand through the
        // glass entry.
        RECIPES.put("glass_bottle", new CraftRecipe(
            new String[]{"glass"}, new int[]{3}, "glass_bottle", 3));
        RECIPES.put("cauldron", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{7}, "cauldron", 1));
        // Blaze powder comes from the blaze_powder entry at 2 per rod, so one rod covers two magma
        // creams.
        RECIPES.put("magma_cream", new CraftRecipe(
            new String[]{"blaze_powder", "slime_ball"}, new int[]{1, 1}, "magma_cream", 1));
        RECIPES.put("fermented_spider_eye", new CraftRecipe(
            new String[]{"spider_eye", "sugar", "brown_mushroom"}, new int[]{1, 1, 1}, "fermented_spider_eye", 1));
        // Needs 8 gold nuggets; the gold_nugget entry gives 9 from one ingot, leaving one nugget
        // spare.
        RECIPES.put("glistering_melon_slice", new CraftRecipe(
            new String[]{"gold_nugget", "melon_slice"}, new int[]{8, 1}, "glistering_melon_slice", 1));
        // Yields 3 charges per craft from one each of blaze powder, coal and gunpowder.
        RECIPES.put("fire_charge", new CraftRecipe(
            new String[]{"blaze_powder", "coal", "gunpowder"}, new int[]{1, 1, 1}, "fire_charge", 3));

        // === Metal blocks / conversions ===
        RECIPES.put("iron_block", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{9}, "iron_block", 1));
        // Storage blocks take 9 of the base item; the matching _from_block entries below undo this
        // at 1 block to 9 items.
        RECIPES.put("gold_block", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{9}, "gold_block", 1));
        RECIPES.put("diamond_block", new CraftRecipe(
            new String[]{"diamond"}, new int[]{9}, "diamond_block", 1));
        RECIPES.put("emerald_block", new CraftRecipe(
            new String[]{"emerald"}, new int[]{9}, "emerald_block", 1));
        RECIPES.put("lapis_block", new CraftRecipe(
            new String[]{"lapis_lazuli"}, new int[]{9}, "lapis_block", 1));
        RECIPES.put("redstone_block", new CraftRecipe(
            new String[]{"redstone"}, new int[]{9}, "redstone_block", 1));
        RECIPES.put("coal_block", new CraftRecipe(
            new String[]{"coal"}, new int[]{9}, "coal_block", 1));
        RECIPES.put("copper_block", new CraftRecipe(
            new String[]{"copper_ingot"}, new int[]{9}, "copper_block", 1));
        RECIPES.put("raw_iron_block", new CraftRecipe(
            new String[]{"raw_iron"}, new int[]{9}, "raw_iron_block", 1));
        RECIPES.put("raw_gold_block", new CraftRecipe(
            new String[]{"raw_gold"}, new int[]{9}, "raw_gold_block", 1));
        RECIPES.put("raw_copper_block", new CraftRecipe(
            new String[]{"raw_copper"}, new int[]{9}, "raw_copper_block", 1));
        RECIPES.put("netherite_block", new CraftRecipe(
            new String[]{"netherite_ingot"}, new int[]{9}, "netherite_block", 1));

        // === Ingots ↔ Nuggets ===
        RECIPES.put("iron_nugget", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{1}, "iron_nugget", 9));
        // Splits 1 gold ingot into 9 nuggets; gold_ingot_from_nuggets reverses it at 9 to 1, so a
        // round trip keeps the same amount.
        RECIPES.put("gold_nugget", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{1}, "gold_nugget", 9));
        // Key is not the output name. Asking findRecipe for iron_ingot misses the exact and suffix
        // steps and the prefix scan finds this key first, so that request returns the 9-nugget
        // recipe rather than the block or raw-iron ones.
        RECIPES.put("iron_ingot_from_nuggets", new CraftRecipe(
            new String[]{"iron_nugget"}, new int[]{9}, "iron_ingot", 1));
        RECIPES.put("gold_ingot_from_nuggets", new CraftRecipe(
            new String[]{"gold_nugget"}, new int[]{9}, "gold_ingot", 1));
        // Four netherite scraps and four gold ingots make one ingot; netherite_block then needs
        // nine of these.
        RECIPES.put("netherite_ingot", new CraftRecipe(
            new String[]{"netherite_scrap", "gold_ingot"}, new int[]{4, 4}, "netherite_ingot", 1));

        // === Decompression recipes (block → individual items) ===
        RECIPES.put("coal_from_block", new CraftRecipe(
            new String[]{"coal_block"}, new int[]{1}, "coal", 9));
        // Decompression entries are keyed by source and produce 9 base items from 1 block, the
        // inverse of the storage block entries above.
        RECIPES.put("iron_ingot_from_block", new CraftRecipe(
            new String[]{"iron_block"}, new int[]{1}, "iron_ingot", 9));
        RECIPES.put("gold_ingot_from_block", new CraftRecipe(
            new String[]{"gold_block"}, new int[]{1}, "gold_ingot", 9));
        RECIPES.put("diamond_from_block", new CraftRecipe(
            new String[]{"diamond_block"}, new int[]{1}, "diamond", 9));
        RECIPES.put("emerald_from_block", new CraftRecipe(
            new String[]{"emerald_block"}, new int[]{1}, "emerald", 9));
        RECIPES.put("lapis_lazuli_from_block", new CraftRecipe(
            new String[]{"lapis_block"}, new int[]{1}, "lapis_lazuli", 9));
        RECIPES.put("redstone_from_block", new CraftRecipe(
            new String[]{"redstone_block"}, new int[]{1}, "redstone", 9));
        RECIPES.put("copper_ingot_from_block", new CraftRecipe(
            new String[]{"copper_block"}, new int[]{1}, "copper_ingot", 9));
        RECIPES.put("raw_iron_from_block", new CraftRecipe(
            new String[]{"raw_iron_block"}, new int[]{1}, "raw_iron", 9));
        RECIPES.put("raw_gold_from_block", new CraftRecipe(
            new String[]{"raw_gold_block"}, new int[]{1}, "raw_gold", 9));
        // Reverses netherite_block: 1 block back to 9 ingots.
        RECIPES.put("netherite_ingot_from_block", new CraftRecipe(
            new String[]{"netherite_block"}, new int[]{1}, "netherite_ingot", 9));

        // === Compact / building blocks ===
        RECIPES.put("dried_kelp_block", new CraftRecipe(
            new String[]{"dried_kelp"}, new int[]{9}, "dried_kelp_block", 1));
        // Honey and honeycomb blocks take 4 items instead of the 9 used by metal storage blocks.
        RECIPES.put("honey_block", new CraftRecipe(
            new String[]{"honey_bottle"}, new int[]{4}, "honey_block", 1));
        RECIPES.put("honeycomb_block", new CraftRecipe(
            new String[]{"honeycomb"}, new int[]{4}, "honeycomb_block", 1));
        RECIPES.put("slime_block", new CraftRecipe(
            new String[]{"slime_ball"}, new int[]{9}, "slime_block", 1));
        RECIPES.put("hay_block", new CraftRecipe(
            new String[]{"wheat"}, new int[]{9}, "hay_block", 1));
        // Inverse of hay_block: 1 bale yields 9 wheat, so wheat to hay and back keeps the same
        // count.
        RECIPES.put("wheat", new CraftRecipe(
            new String[]{"hay_block"}, new int[]{1}, "wheat", 9));
        RECIPES.put("bone_block", new CraftRecipe(
            new String[]{"bone_meal"}, new int[]{9}, "bone_block", 1));
        RECIPES.put("snow_block", new CraftRecipe(
            new String[]{"snowball"}, new int[]{4}, "snow_block", 1));
        RECIPES.put("packed_ice", new CraftRecipe(
            new String[]{"ice"}, new int[]{9}, "packed_ice", 1));
        // Chains through packed_ice, itself 9 ice, so one blue ice block represents 9 × 9 = 81
        // ice.
        RECIPES.put("blue_ice", new CraftRecipe(
            new String[]{"packed_ice"}, new int[]{9}, "blue_ice", 1));
        RECIPES.put("quartz_block", new CraftRecipe(
            new String[]{"quartz"}, new int[]{4}, "quartz_block", 1));
        // Key differs from the nether_bricks output that nether_brick_fence lists. A lookup of
        // nether_bricks misses the exact and suffix steps, and the prefix scan returns this entry
        // because its key starts with that name.
        RECIPES.put("nether_bricks_item", new CraftRecipe(
            new String[]{"nether_brick"}, new int[]{4}, "nether_bricks", 1));

        // === Prismarine / ocean decoration ===
        RECIPES.put("prismarine", new CraftRecipe(
            new String[]{"prismarine_shard"}, new int[]{4}, "prismarine", 1));
        // Nine shards here against four for plain prismarine; both consume the same shard item.
        RECIPES.put("prismarine_bricks", new CraftRecipe(
            new String[]{"prismarine_shard"}, new int[]{9}, "prismarine_bricks", 1));
        // Eight shards around one black dye, which has its own entry from an ink sac.
        RECIPES.put("dark_prismarine", new CraftRecipe(
            new String[]{"prismarine_shard", "black_dye"}, new int[]{8, 1}, "dark_prismarine", 1));
        // Two ingredients with counts 4 and 5 for a single lantern.
        RECIPES.put("sea_lantern", new CraftRecipe(
            new String[]{"prismarine_shard", "prismarine_crystals"}, new int[]{4, 5}, "sea_lantern", 1));
        RECIPES.put("glowstone", new CraftRecipe(
            new String[]{"glowstone_dust"}, new int[]{4}, "glowstone", 1));
        // Two moss blocks yield 3 carpets, the same ratio as white_carpet from wool.
        RECIPES.put("moss_carpet", new CraftRecipe(
            new String[]{"moss_block"}, new int[]{2}, "moss_carpet", 3));

        // === Mud / bamboo blocks ===
        RECIPES.put("mud_bricks", new CraftRecipe(
            new String[]{"packed_mud"}, new int[]{4}, "mud_bricks", 4));
        // Feeds mud_bricks: 4 packed mud make 4 mud bricks, and each packed mud costs 1 mud and 1
        // wheat, so 4 mud bricks need 4 mud and 4 wheat.
        RECIPES.put("packed_mud", new CraftRecipe(
            new String[]{"mud", "wheat"}, new int[]{1, 1}, "packed_mud", 1));
        // Nine bamboo per block; bamboo_planks then halves the yield to 2 planks per block.
        RECIPES.put("bamboo_block", new CraftRecipe(
            new String[]{"bamboo"}, new int[]{9}, "bamboo_block", 1));

        // === Doors (all wood types, individual first, generic last) ===
        RECIPES.put("oak_door", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{6}, "oak_door", 3));
        // Wooden doors all take 6 planks of their own wood and yield 3.
        RECIPES.put("spruce_door", new CraftRecipe(
            new String[]{"spruce_planks"}, new int[]{6}, "spruce_door", 3));
        RECIPES.put("birch_door", new CraftRecipe(
            new String[]{"birch_planks"}, new int[]{6}, "birch_door", 3));
        RECIPES.put("jungle_door", new CraftRecipe(
            new String[]{"jungle_planks"}, new int[]{6}, "jungle_door", 3));
        RECIPES.put("acacia_door", new CraftRecipe(
            new String[]{"acacia_planks"}, new int[]{6}, "acacia_door", 3));
        RECIPES.put("dark_oak_door", new CraftRecipe(
            new String[]{"dark_oak_planks"}, new int[]{6}, "dark_oak_door", 3));
        RECIPES.put("pale_oak_door", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{6}, "pale_oak_door", 3));
        // Uses the same 6-to-3 shape as wooden doors, with iron ingots.
        RECIPES.put("iron_door", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{6}, "iron_door", 3));
        // Generic fallback: "door" maps to oak
        RECIPES.put("door", new CraftRecipe(
            new String[]{"planks"}, new int[]{6}, "oak_door", 3));

        // === Trapdoors (individual first, generic last) ===
        RECIPES.put("oak_trapdoor", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{6}, "oak_trapdoor", 2));
        // Wooden trapdoors take 6 planks and yield 2.
        RECIPES.put("pale_oak_trapdoor", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{6}, "pale_oak_trapdoor", 2));
        // The iron trapdoor takes 4 ingots and yields only 1, unlike the wooden ones.
        RECIPES.put("iron_trapdoor", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{4}, "iron_trapdoor", 1));
        // Generic trapdoor falls back to oak with generic planks, matching the oak_trapdoor
        // counts.
        RECIPES.put("trapdoor", new CraftRecipe(
            new String[]{"planks"}, new int[]{6}, "oak_trapdoor", 2));

        // === Fences & Gates (individual first, generic last) ===
        RECIPES.put("oak_fence", new CraftRecipe(
            new String[]{"oak_planks", "stick"}, new int[]{4, 2}, "oak_fence", 3));
        // Fences take 4 planks of their wood and 2 sticks and yield 3.
        RECIPES.put("pale_oak_fence", new CraftRecipe(
            new String[]{"pale_oak_planks", "stick"}, new int[]{4, 2}, "pale_oak_fence", 3));
        // Generic fence falls back to oak. An exact fence lookup hits here before the suffix scan
        // could reach oak_fence.
        RECIPES.put("fence", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{4, 2}, "oak_fence", 3));
        // Two ingredients that differ by one letter: 4 nether_bricks blocks, each 4 nether_brick,
        // plus 2 loose nether_brick. Six fences therefore trace back to 4 × 4 + 2 = 18 nether
        // bricks, each smelted from one netherrack.
        RECIPES.put("nether_brick_fence", new CraftRecipe(
            new String[]{"nether_bricks", "nether_brick"}, new int[]{4, 2}, "nether_brick_fence", 6));
        // Ingredient order is stick first, so counts read 4 sticks and 2 planks; keeping names and
        // counts paired matters more than matching the fence rows.
        RECIPES.put("oak_fence_gate", new CraftRecipe(
            new String[]{"stick", "oak_planks"}, new int[]{4, 2}, "oak_fence_gate", 1));
        RECIPES.put("pale_oak_fence_gate", new CraftRecipe(
            new String[]{"stick", "pale_oak_planks"}, new int[]{4, 2}, "pale_oak_fence_gate", 1));
        // Generic gate falls back to oak, with the same stick-first ordering as the oak gate.
        RECIPES.put("fence_gate", new CraftRecipe(
            new String[]{"stick", "planks"}, new int[]{4, 2}, "oak_fence_gate", 1));

        // === Slabs & Stairs (individual first, generic last) ===
        RECIPES.put("oak_slab", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{3}, "oak_slab", 6));
        // Slabs take 3 blocks and yield 6, half a block per slab.
        RECIPES.put("pale_oak_slab", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{3}, "pale_oak_slab", 6));
        // Generic slab is also the ingredient name for barrel, composter, lectern,
        // daylight_detector and chiseled_bookshelf, so changing its output or counts shifts all of
        // them.
        RECIPES.put("slab", new CraftRecipe(
            new String[]{"planks"}, new int[]{3}, "oak_slab", 6));
        // Stone slab needs stone, which the stone entry smelts 1 to 1 from cobblestone.
        RECIPES.put("stone_slab", new CraftRecipe(
            new String[]{"stone"}, new int[]{3}, "stone_slab", 6));
        RECIPES.put("cobblestone_slab", new CraftRecipe(
            new String[]{"cobblestone"}, new int[]{3}, "cobblestone_slab", 6));
        RECIPES.put("brick_slab", new CraftRecipe(
            new String[]{"bricks"}, new int[]{3}, "brick_slab", 6));
        // Stairs take 6 blocks and yield 4, so each stair costs 1.5 blocks.
        RECIPES.put("oak_stairs", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{6}, "oak_stairs", 4));
        RECIPES.put("pale_oak_stairs", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{6}, "pale_oak_stairs", 4));
        // Generic stairs resolve to oak stairs from generic planks.
        RECIPES.put("stairs", new CraftRecipe(
            new String[]{"planks"}, new int[]{6}, "oak_stairs", 4));
        RECIPES.put("stone_stairs", new CraftRecipe(
            new String[]{"stone"}, new int[]{6}, "stone_stairs", 4));
        RECIPES.put("cobblestone_stairs", new CraftRecipe(
            new String[]{"cobblestone"}, new int[]{6}, "cobblestone_stairs", 4));
        RECIPES.put("brick_stairs", new CraftRecipe(
            new String[]{"bricks"}, new int[]{6}, "brick_stairs", 4));

        // === Walls ===
        RECIPES.put("cobblestone_wall", new CraftRecipe(
            new String[]{"cobblestone"}, new int[]{6}, "cobblestone_wall", 6));
        // Walls take 6 blocks and yield 6, one block per wall piece.
        RECIPES.put("stone_brick_wall", new CraftRecipe(
            new String[]{"stone_bricks"}, new int[]{6}, "stone_brick_wall", 6));
        RECIPES.put("brick_wall", new CraftRecipe(
            new String[]{"bricks"}, new int[]{6}, "brick_wall", 6));

        // === Pressure plates ===
        RECIPES.put("stone_pressure_plate", new CraftRecipe(
            new String[]{"stone"}, new int[]{2}, "stone_pressure_plate", 1));
        // Wooden pressure plates take 2 planks of their wood for 1 plate.
        RECIPES.put("oak_pressure_plate", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{2}, "oak_pressure_plate", 1));
        RECIPES.put("pale_oak_pressure_plate", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{2}, "pale_oak_pressure_plate", 1));
        // Weighted plates use 2 ingots: iron for the heavy plate, gold for the light one.
        RECIPES.put("heavy_weighted_pressure_plate", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{2}, "heavy_weighted_pressure_plate", 1));
        RECIPES.put("light_weighted_pressure_plate", new CraftRecipe(
            new String[]{"gold_ingot"}, new int[]{2}, "light_weighted_pressure_plate", 1));

        // === Buttons ===
        RECIPES.put("stone_button", new CraftRecipe(
            new String[]{"stone"}, new int[]{1}, "stone_button", 1));
        // Buttons take a single block or plank and yield 1.
        RECIPES.put("oak_button", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{1}, "oak_button", 1));
        RECIPES.put("pale_oak_button", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{1}, "pale_oak_button", 1));

        // === Stone variants ===
        RECIPES.put("stone_bricks", new CraftRecipe(
            new String[]{"stone"}, new int[]{4}, "stone_bricks", 4));
        // Four fired bricks make one block; each brick comes from 1 clay ball through the brick
        // entry, so a block costs 4 clay.
        RECIPES.put("bricks", new CraftRecipe(
            new String[]{"brick"}, new int[]{4}, "bricks", 1));
        // Four sand to one sandstone; cut_sandstone then converts 4 sandstone to 4 without loss.
        RECIPES.put("sandstone", new CraftRecipe(
            new String[]{"sand"}, new int[]{4}, "sandstone", 1));
        RECIPES.put("red_sandstone", new CraftRecipe(
            new String[]{"red_sand"}, new int[]{4}, "red_sandstone", 1));
        RECIPES.put("cut_sandstone", new CraftRecipe(
            new String[]{"sandstone"}, new int[]{4}, "cut_sandstone", 4));
        RECIPES.put("chiseled_sandstone", new CraftRecipe(
            new String[]{"sandstone_slab"}, new int[]{2}, "chiseled_sandstone", 1));
        // One stone to one smooth stone, the link blast_furnace depends on.
        RECIPES.put("smooth_stone", new CraftRecipe(
            new String[]{"stone"}, new int[]{1}, "smooth_stone", 1));
        RECIPES.put("polished_granite", new CraftRecipe(
            new String[]{"granite"}, new int[]{4}, "polished_granite", 4));
        RECIPES.put("polished_diorite", new CraftRecipe(
            new String[]{"diorite"}, new int[]{4}, "polished_diorite", 4));
        RECIPES.put("polished_andesite", new CraftRecipe(
            new String[]{"andesite"}, new int[]{4}, "polished_andesite", 4));
        // Deepslate chain is one-to-one at every step: 4 cobbled to 4 polished, 4 polished to 4
        // bricks, 4 bricks to 4 tiles.
        RECIPES.put("polished_deepslate", new CraftRecipe(
            new String[]{"cobbled_deepslate"}, new int[]{4}, "polished_deepslate", 4));
        RECIPES.put("deepslate_bricks", new CraftRecipe(
            new String[]{"polished_deepslate"}, new int[]{4}, "deepslate_bricks", 4));
        RECIPES.put("deepslate_tiles", new CraftRecipe(
            new String[]{"deepslate_bricks"}, new int[]{4}, "deepslate_tiles", 4));

        // === Glass variants ===
        RECIPES.put("glass_pane", new CraftRecipe(
            new String[]{"glass"}, new int[]{6}, "glass_pane", 16));
        // Eight glass around one dye yield 8 stained glass, so the dye is the only extra cost.
        RECIPES.put("white_stained_glass", new CraftRecipe(
            new String[]{"glass", "white_dye"}, new int[]{8, 1}, "white_stained_glass", 8));
        // One glass and 4 amethyst shards yield 2 tinted glass.
        RECIPES.put("tinted_glass", new CraftRecipe(
            new String[]{"glass", "amethyst_shard"}, new int[]{1, 4}, "tinted_glass", 2));

        // === Beds ===
        RECIPES.put("white_bed", new CraftRecipe(
            new String[]{"white_wool", "planks"}, new int[]{3, 3}, "white_bed", 1));
        // Generic bed produces white_bed and lists generic wool, while white_bed itself lists
        // white_wool.
        RECIPES.put("bed", new CraftRecipe(
            new String[]{"wool", "planks"}, new int[]{3, 3}, "white_bed", 1));
        // Colored beds differ only in wool color; each takes 3 wool and 3 generic planks.
        RECIPES.put("red_bed", new CraftRecipe(
            new String[]{"red_wool", "planks"}, new int[]{3, 3}, "red_bed", 1));
        RECIPES.put("orange_bed", new CraftRecipe(
            new String[]{"orange_wool", "planks"}, new int[]{3, 3}, "orange_bed", 1));
        RECIPES.put("yellow_bed", new CraftRecipe(
            new String[]{"yellow_wool", "planks"}, new int[]{3, 3}, "yellow_bed", 1));
        RECIPES.put("lime_bed", new CraftRecipe(
            new String[]{"lime_wool", "planks"}, new int[]{3, 3}, "lime_bed", 1));
        RECIPES.put("green_bed", new CraftRecipe(
            new String[]{"green_wool", "planks"}, new int[]{3, 3}, "green_bed", 1));
        RECIPES.put("cyan_bed", new CraftRecipe(
            new String[]{"cyan_wool", "planks"}, new int[]{3, 3}, "cyan_bed", 1));
        RECIPES.put("light_blue_bed", new CraftRecipe(
            new String[]{"light_blue_wool", "planks"}, new int[]{3, 3}, "light_blue_bed", 1));
        RECIPES.put("blue_bed", new CraftRecipe(
            new String[]{"blue_wool", "planks"}, new int[]{3, 3}, "blue_bed", 1));
        RECIPES.put("purple_bed", new CraftRecipe(
            new String[]{"purple_wool", "planks"}, new int[]{3, 3}, "purple_bed", 1));
        RECIPES.put("magenta_bed", new CraftRecipe(
            new String[]{"magenta_wool", "planks"}, new int[]{3, 3}, "magenta_bed", 1));
        RECIPES.put("pink_bed", new CraftRecipe(
            new String[]{"pink_wool", "planks"}, new int[]{3, 3}, "pink_bed", 1));
        RECIPES.put("light_gray_bed", new CraftRecipe(
            new String[]{"light_gray_wool", "planks"}, new int[]{3, 3}, "light_gray_bed", 1));
        RECIPES.put("gray_bed", new CraftRecipe(
            new String[]{"gray_wool", "planks"}, new int[]{3, 3}, "gray_bed", 1));
        RECIPES.put("brown_bed", new CraftRecipe(
            new String[]{"brown_wool", "planks"}, new int[]{3, 3}, "brown_bed", 1));
        RECIPES.put("black_bed", new CraftRecipe(
            new String[]{"black_wool", "planks"}, new int[]{3, 3}, "black_bed", 1));

        // === Wool / Carpet ===
        RECIPES.put("white_wool", new CraftRecipe(
            new String[]{"string"}, new int[]{4}, "white_wool", 1));
        // Two wool yield 3 carpets; white_wool itself comes from 4 string.
        RECIPES.put("white_carpet", new CraftRecipe(
            new String[]{"white_wool"}, new int[]{2}, "white_carpet", 3));

        // === Dyes (crucial for coloring everything including beds) ===
        RECIPES.put("bone_meal", new CraftRecipe(
            new String[]{"bone"}, new int[]{1}, "bone_meal", 3));
        // Chains from bone: one bone gives 3 bone meal and each bone meal gives 1 white dye, so
        // one bone ends as 3 white dye.
        RECIPES.put("white_dye", new CraftRecipe(
            new String[]{"bone_meal"}, new int[]{1}, "white_dye", 1));
        RECIPES.put("black_dye", new CraftRecipe(
            new String[]{"ink_sac"}, new int[]{1}, "black_dye", 1));
        RECIPES.put("red_dye", new CraftRecipe(
            new String[]{"poppy"}, new int[]{1}, "red_dye", 1));
        RECIPES.put("blue_dye", new CraftRecipe(
            new String[]{"lapis_lazuli"}, new int[]{1}, "blue_dye", 1));
        RECIPES.put("yellow_dye", new CraftRecipe(
            new String[]{"dandelion"}, new int[]{1}, "yellow_dye", 1));
        RECIPES.put("green_dye", new CraftRecipe(
            new String[]{"cactus"}, new int[]{1}, "green_dye", 1));
        // Mixed dyes take one of each parent dye and yield 2.
        RECIPES.put("orange_dye", new CraftRecipe(
            new String[]{"red_dye", "yellow_dye"}, new int[]{1, 1}, "orange_dye", 2));
        RECIPES.put("purple_dye", new CraftRecipe(
            new String[]{"red_dye", "blue_dye"}, new int[]{1, 1}, "purple_dye", 2));
        RECIPES.put("cyan_dye", new CraftRecipe(
            new String[]{"blue_dye", "green_dye"}, new int[]{1, 1}, "cyan_dye", 2));
        // Lists gray_dye, whose entry comes next; exact-key lookups do not depend on insertion
        // order, only the scans in findRecipe do.
        RECIPES.put("light_gray_dye", new CraftRecipe(
            new String[]{"white_dye", "gray_dye"}, new int[]{1, 1}, "light_gray_dye", 2));
        RECIPES.put("gray_dye", new CraftRecipe(
            new String[]{"white_dye", "black_dye"}, new int[]{1, 1}, "gray_dye", 2));
        RECIPES.put("pink_dye", new CraftRecipe(
            new String[]{"red_dye", "white_dye"}, new int[]{1, 1}, "pink_dye", 2));
        RECIPES.put("lime_dye", new CraftRecipe(
            new String[]{"green_dye", "white_dye"}, new int[]{1, 1}, "lime_dye", 2));
        RECIPES.put("light_blue_dye", new CraftRecipe(
            new String[]{"blue_dye", "white_dye"}, new int[]{1, 1}, "light_blue_dye", 2));
        // One craft needs one purple and one pink dye; each comes from its own two-dye recipe
        // yielding 2, so one spare purple and one spare pink remain.
        RECIPES.put("magenta_dye", new CraftRecipe(
            new String[]{"purple_dye", "pink_dye"}, new int[]{1, 1}, "magenta_dye", 2));
        RECIPES.put("brown_dye", new CraftRecipe(
            new String[]{"cocoa_beans"}, new int[]{1}, "brown_dye", 1));

        // === Concrete powder ===
        RECIPES.put("white_concrete_powder", new CraftRecipe(
            new String[]{"white_dye", "sand", "gravel"}, new int[]{1, 4, 4}, "white_concrete_powder", 8));

        // === Food ===
        RECIPES.put("bread", new CraftRecipe(
            new String[]{"wheat"}, new int[]{3}, "bread", 1));
        // Two wheat and one cocoa bean yield 8 cookies.
        RECIPES.put("cookie", new CraftRecipe(
            new String[]{"wheat", "cocoa_beans"}, new int[]{2, 1}, "cookie", 8));
        // Four parallel entries: 3 wheat, 2 sugar, 1 egg and 3 milk buckets.
        RECIPES.put("cake", new CraftRecipe(
            new String[]{"wheat", "sugar", "egg", "milk_bucket"}, new int[]{3, 2, 1, 3}, "cake", 1));
        RECIPES.put("pumpkin_pie", new CraftRecipe(
            new String[]{"pumpkin", "sugar", "egg"}, new int[]{1, 1, 1}, "pumpkin_pie", 1));
        RECIPES.put("golden_apple", new CraftRecipe(
            new String[]{"gold_ingot", "apple"}, new int[]{8, 1}, "golden_apple", 1));
        RECIPES.put("golden_carrot", new CraftRecipe(
            new String[]{"gold_nugget", "carrot"}, new int[]{8, 1}, "golden_carrot", 1));
        // One sugar cane to one sugar, the ingredient for cake, pumpkin pie and fermented spider
        // eye.
        RECIPES.put("sugar", new CraftRecipe(
            new String[]{"sugar_cane"}, new int[]{1}, "sugar", 1));
        RECIPES.put("mushroom_stew", new CraftRecipe(
            new String[]{"red_mushroom", "brown_mushroom", "bowl"}, new int[]{1, 1, 1}, "mushroom_stew", 1));
        // Five ingredients at one each; cooked_rabbit and baked_potato come from smelting entries
        // at the end of the table.
        RECIPES.put("rabbit_stew", new CraftRecipe(
            new String[]{"cooked_rabbit", "carrot", "baked_potato", "brown_mushroom", "bowl"}, new int[]{1, 1, 1, 1, 1}, "rabbit_stew", 1));
        // Six beetroots and one bowl; the bowl entry yields 4 bowls from 3 planks.
        RECIPES.put("beetroot_soup", new CraftRecipe(
            new String[]{"beetroot", "bowl"}, new int[]{6, 1}, "beetroot_soup", 1));
        RECIPES.put("suspicious_stew", new CraftRecipe(
            new String[]{"red_mushroom", "brown_mushroom", "bowl", "dandelion"}, new int[]{1, 1, 1, 1}, "suspicious_stew", 1));
        RECIPES.put("bowl", new CraftRecipe(
            new String[]{"planks"}, new int[]{3}, "bowl", 4));
        RECIPES.put("melon", new CraftRecipe(
            new String[]{"melon_slice"}, new int[]{9}, "melon", 1));
        // Seeds from vegetables
        RECIPES.put("pumpkin_seeds", new CraftRecipe(
            new String[]{"pumpkin"}, new int[]{1}, "pumpkin_seeds", 4));
        // Unlike pumpkin seeds (4 per pumpkin), one melon slice yields a single seed.
        RECIPES.put("melon_seeds", new CraftRecipe(
            new String[]{"melon_slice"}, new int[]{1}, "melon_seeds", 1));

        // === Buckets ===
        RECIPES.put("bucket", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{3}, "bucket", 1));
        // Water and lava buckets list only an empty bucket; nothing in the entry names the liquid
        // as an ingredient.
        RECIPES.put("water_bucket", new CraftRecipe(
            new String[]{"bucket"}, new int[]{1}, "water_bucket", 1));
        RECIPES.put("lava_bucket", new CraftRecipe(
            new String[]{"bucket"}, new int[]{1}, "lava_bucket", 1));

        // === Minecarts / Rails ===
        RECIPES.put("minecart", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{5}, "minecart", 1));
        // Minecart variants combine a minecart (5 iron ingots) with the block it carries.
        RECIPES.put("chest_minecart", new CraftRecipe(
            new String[]{"chest", "minecart"}, new int[]{1, 1}, "chest_minecart", 1));
        RECIPES.put("hopper_minecart", new CraftRecipe(
            new String[]{"hopper", "minecart"}, new int[]{1, 1}, "hopper_minecart", 1));
        RECIPES.put("tnt_minecart", new CraftRecipe(
            new String[]{"tnt", "minecart"}, new int[]{1, 1}, "tnt_minecart", 1));
        RECIPES.put("furnace_minecart", new CraftRecipe(
            new String[]{"furnace", "minecart"}, new int[]{1, 1}, "furnace_minecart", 1));
        // Six iron ingots and one stick yield 16 rails.
        RECIPES.put("rail", new CraftRecipe(
            new String[]{"iron_ingot", "stick"}, new int[]{6, 1}, "rail", 16));
        // Powered rail uses 6 gold ingots, 1 stick and 1 redstone for 6 rails.
        RECIPES.put("powered_rail", new CraftRecipe(
            new String[]{"gold_ingot", "stick", "redstone"}, new int[]{6, 1, 1}, "powered_rail", 6));
        RECIPES.put("detector_rail", new CraftRecipe(
            new String[]{"iron_ingot", "stone_pressure_plate", "redstone"}, new int[]{6, 1, 1}, "detector_rail", 6));
        // Needs 2 sticks and a redstone torch, which the redstone_torch entry makes from one stick
        // and one redstone.
        RECIPES.put("activator_rail", new CraftRecipe(
            new String[]{"iron_ingot", "stick", "redstone_torch"}, new int[]{6, 2, 1}, "activator_rail", 6));

        // === Boats ===
        RECIPES.put("oak_boat", new CraftRecipe(
            new String[]{"oak_planks"}, new int[]{5}, "oak_boat", 1));
        // Boats take 5 planks of their wood and yield 1.
        RECIPES.put("pale_oak_boat", new CraftRecipe(
            new String[]{"pale_oak_planks"}, new int[]{5}, "pale_oak_boat", 1));
        // Pale Garden blocks
        RECIPES.put("resin_block", new CraftRecipe(
            new String[]{"resin_clump"}, new int[]{9}, "resin_block", 1));
        // Resin block is 9 resin clumps, so the heart traces back to 2 pale oak logs and 9 clumps.
        RECIPES.put("creaking_heart", new CraftRecipe(
            new String[]{"pale_oak_log", "resin_block"}, new int[]{2, 1}, "creaking_heart", 1));
        // Each resin brick is smelted 1 to 1 from a clump, so one block of resin bricks costs 4
        // clumps.
        RECIPES.put("resin_bricks", new CraftRecipe(
            new String[]{"resin_brick"}, new int[]{4}, "resin_bricks", 1));
        RECIPES.put("resin_brick_slab", new CraftRecipe(
            new String[]{"resin_bricks"}, new int[]{3}, "resin_brick_slab", 6));
        RECIPES.put("resin_brick_stairs", new CraftRecipe(
            new String[]{"resin_bricks"}, new int[]{6}, "resin_brick_stairs", 4));
        RECIPES.put("resin_brick_wall", new CraftRecipe(
            new String[]{"resin_bricks"}, new int[]{6}, "resin_brick_wall", 6));
        // Two resin brick slabs make one chiseled block; the slab entry gives 6 slabs from 3
        // blocks.
        RECIPES.put("chiseled_resin_bricks", new CraftRecipe(
            new String[]{"resin_brick_slab"}, new int[]{2}, "chiseled_resin_bricks", 1));
        // Generic boat sits after the resin entries; only the scan steps of findRecipe are
        // affected by where a key is inserted.
        RECIPES.put("boat", new CraftRecipe(
            new String[]{"planks"}, new int[]{5}, "oak_boat", 1));
        // Combines a finished oak boat with a chest (8 planks).
        RECIPES.put("oak_chest_boat", new CraftRecipe(
            new String[]{"oak_boat", "chest"}, new int[]{1, 1}, "oak_chest_boat", 1));

        // === Saddle ===
        RECIPES.put("saddle", new CraftRecipe(
            new String[]{"leather", "iron_ingot"}, new int[]{5, 2}, "saddle", 1));

        // === Redstone components ===
        RECIPES.put("redstone_lamp", new CraftRecipe(
            new String[]{"glowstone", "redstone"}, new int[]{1, 4}, "redstone_lamp", 1));
        // Three parallel entries: 2 redstone torches, 1 redstone and 3 stone.
        RECIPES.put("repeater", new CraftRecipe(
            new String[]{"redstone_torch", "redstone", "stone"}, new int[]{2, 1, 3}, "repeater", 1));
        RECIPES.put("comparator", new CraftRecipe(
            new String[]{"redstone_torch", "quartz", "stone"}, new int[]{3, 1, 3}, "comparator", 1));
        // Counts 3, 4, 1, 1 map to planks, cobblestone, iron ingot and redstone.
        RECIPES.put("piston", new CraftRecipe(
            new String[]{"planks", "cobblestone", "iron_ingot", "redstone"}, new int[]{3, 4, 1, 1}, "piston", 1));
        // Adds one slime ball to a finished piston.
        RECIPES.put("sticky_piston", new CraftRecipe(
            new String[]{"piston", "slime_ball"}, new int[]{1, 1}, "sticky_piston", 1));
        RECIPES.put("observer", new CraftRecipe(
            new String[]{"cobblestone", "redstone", "quartz"}, new int[]{6, 2, 1}, "observer", 1));
        RECIPES.put("dropper", new CraftRecipe(
            new String[]{"cobblestone", "redstone"}, new int[]{7, 1}, "dropper", 1));
        // Consumes a whole bow, which costs 3 sticks and 3 string through its own entry.
        RECIPES.put("dispenser", new CraftRecipe(
            new String[]{"cobblestone", "bow", "redstone"}, new int[]{7, 1, 1}, "dispenser", 1));
        // Five iron ingots around a chest, which costs 8 planks.
        RECIPES.put("hopper", new CraftRecipe(
            new String[]{"iron_ingot", "chest"}, new int[]{5, 1}, "hopper", 1));
        RECIPES.put("lever", new CraftRecipe(
            new String[]{"stick", "cobblestone"}, new int[]{1, 1}, "lever", 1));
        // Yields 2 hooks per craft from one iron ingot, one stick and one plank.
        RECIPES.put("tripwire_hook", new CraftRecipe(
            new String[]{"iron_ingot", "stick", "planks"}, new int[]{1, 1, 1}, "tripwire_hook", 2));
        // Three each of glass, quartz and generic slab.
        RECIPES.put("daylight_detector", new CraftRecipe(
            new String[]{"glass", "quartz", "slab"}, new int[]{3, 3, 3}, "daylight_detector", 1));
        // Four redstone and one hay bale, which is 9 wheat.
        RECIPES.put("target", new CraftRecipe(
            new String[]{"redstone", "hay_block"}, new int[]{4, 1}, "target", 1));

        // === Functional blocks ===
        RECIPES.put("note_block", new CraftRecipe(
            new String[]{"planks", "redstone"}, new int[]{8, 1}, "note_block", 1));
        RECIPES.put("jukebox", new CraftRecipe(
            new String[]{"planks", "diamond"}, new int[]{8, 1}, "jukebox", 1));
        RECIPES.put("tnt", new CraftRecipe(
            new String[]{"gunpowder", "sand"}, new int[]{5, 4}, "tnt", 1));
        // Three iron blocks at 9 ingots each plus 4 loose ingots make 27 + 4 = 31 ingots per
        // anvil.
        RECIPES.put("anvil", new CraftRecipe(
            new String[]{"iron_block", "iron_ingot"}, new int[]{3, 4}, "anvil", 1));
        // Needs a book, which costs 3 paper and 1 leather through the book entry.
        RECIPES.put("enchanting_table", new CraftRecipe(
            new String[]{"obsidian", "diamond", "book"}, new int[]{4, 2, 1}, "enchanting_table", 1));
        // Five glass, one nether star, three obsidian.
        RECIPES.put("beacon", new CraftRecipe(
            new String[]{"glass", "nether_star", "obsidian"}, new int[]{5, 1, 3}, "beacon", 1));
        RECIPES.put("grindstone", new CraftRecipe(
            new String[]{"stick", "stone_slab", "planks"}, new int[]{2, 1, 2}, "grindstone", 1));
        RECIPES.put("smithing_table", new CraftRecipe(
            new String[]{"iron_ingot", "planks"}, new int[]{2, 4}, "smithing_table", 1));
        RECIPES.put("stonecutter", new CraftRecipe(
            new String[]{"iron_ingot", "stone"}, new int[]{1, 3}, "stonecutter", 1));
        RECIPES.put("loom", new CraftRecipe(
            new String[]{"string", "planks"}, new int[]{2, 2}, "loom", 1));
        RECIPES.put("cartography_table", new CraftRecipe(
            new String[]{"paper", "planks"}, new int[]{2, 4}, "cartography_table", 1));
        RECIPES.put("fletching_table", new CraftRecipe(
            new String[]{"flint", "planks"}, new int[]{2, 4}, "fletching_table", 1));
        // Seven generic slabs; the slab entry's 6 per craft means two slab crafts per composter.
        RECIPES.put("composter", new CraftRecipe(
            new String[]{"slab"}, new int[]{7}, "composter", 1));
        // Four slabs plus a whole bookshelf.
        RECIPES.put("lectern", new CraftRecipe(
            new String[]{"slab", "bookshelf"}, new int[]{4, 1}, "lectern", 1));
        RECIPES.put("beehive", new CraftRecipe(
            new String[]{"planks", "honeycomb"}, new int[]{6, 3}, "beehive", 1));
        // Eight chiseled stone bricks and one netherite ingot, which is 4 scraps and 4 gold.
        RECIPES.put("lodestone", new CraftRecipe(
            new String[]{"chiseled_stone_bricks", "netherite_ingot"}, new int[]{8, 1}, "lodestone", 1));
        RECIPES.put("respawn_anchor", new CraftRecipe(
            new String[]{"crying_obsidian", "glowstone"}, new int[]{6, 3}, "respawn_anchor", 1));
        RECIPES.put("conduit", new CraftRecipe(
            new String[]{"nautilus_shell", "heart_of_the_sea"}, new int[]{8, 1}, "conduit", 1));

        // === Compass / Clock (navigation) ===
        RECIPES.put("compass", new CraftRecipe(
            new String[]{"iron_ingot", "redstone"}, new int[]{4, 1}, "compass", 1));
        // Needs a finished compass (4 iron ingots and 1 redstone) plus 8 echo shards.
        RECIPES.put("recovery_compass", new CraftRecipe(
                new String[]{"compass", "echo_shard"}, new int[]{1, 8}, "recovery_compass", 1));
        RECIPES.put("clock", new CraftRecipe(
            new String[]{"gold_ingot", "redstone"}, new int[]{4, 1}, "clock", 1));
        // Eight paper and a compass; the paper entry gives 3 sheets per 3 sugar cane.
        RECIPES.put("map", new CraftRecipe(
            new String[]{"paper", "compass"}, new int[]{8, 1}, "map", 1));

        // === Lighting ===
        RECIPES.put("lantern", new CraftRecipe(
            new String[]{"iron_nugget", "torch"}, new int[]{8, 1}, "lantern", 1));
        // Same shape as lantern but consumes a soul torch.
        RECIPES.put("soul_lantern", new CraftRecipe(
            new String[]{"iron_nugget", "soul_torch"}, new int[]{8, 1}, "soul_lantern", 1));
        // Target of the campfire aliases in findRecipe, which return this entry for fire, campfire
        // and camp_fire.
        RECIPES.put("campfire", new CraftRecipe(
            new String[]{"stick", "coal", "log"}, new int[]{3, 1, 3}, "campfire", 1));
        // Never returned by those aliases; it is reached only by its own key or by the scans.
        RECIPES.put("soul_campfire", new CraftRecipe(
            new String[]{"stick", "soul_sand", "log"}, new int[]{3, 1, 3}, "soul_campfire", 1));
        RECIPES.put("candle", new CraftRecipe(
            new String[]{"string", "honeycomb"}, new int[]{1, 1}, "candle", 1));
        RECIPES.put("jack_o_lantern", new CraftRecipe(
            new String[]{"carved_pumpkin", "torch"}, new int[]{1, 1}, "jack_o_lantern", 1));
        RECIPES.put("end_rod", new CraftRecipe(
            new String[]{"blaze_rod", "popped_chorus_fruit"}, new int[]{1, 1}, "end_rod", 4));

        // === Decorative ===
        RECIPES.put("chain", new CraftRecipe(
            new String[]{"iron_nugget", "iron_ingot"}, new int[]{2, 1}, "chain", 1));
        // Six iron ingots yield 16 bars.
        RECIPES.put("iron_bars", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{6}, "iron_bars", 16));
        // Three sugar cane yield 3 paper, one cane per sheet.
        RECIPES.put("paper", new CraftRecipe(
            new String[]{"sugar_cane"}, new int[]{3}, "paper", 3));
        // Three paper and one leather; a bookshelf's 3 books therefore need 9 paper, 9 sugar cane
        // and 3 leather.
        RECIPES.put("book", new CraftRecipe(
            new String[]{"paper", "leather"}, new int[]{3, 1}, "book", 1));
        // Six planks and three books.
        RECIPES.put("bookshelf", new CraftRecipe(
            new String[]{"planks", "book"}, new int[]{6, 3}, "bookshelf", 1));
        // Output is writable_book, not the key, so a lookup by that output name does not hit this
        // entry exactly.
        RECIPES.put("book_and_quill", new CraftRecipe(
            new String[]{"book", "ink_sac", "feather"}, new int[]{1, 1, 1}, "writable_book", 1));
        RECIPES.put("oak_sign", new CraftRecipe(
            new String[]{"oak_planks", "stick"}, new int[]{6, 1}, "oak_sign", 3));
        RECIPES.put("pale_oak_sign", new CraftRecipe(
            new String[]{"pale_oak_planks", "stick"}, new int[]{6, 1}, "pale_oak_sign", 3));
        // Generic fallback
        RECIPES.put("sign", new CraftRecipe(
            new String[]{"planks", "stick"}, new int[]{6, 1}, "oak_sign", 3));
        // Two chains and six stripped oak logs yield 6 hanging signs.
        RECIPES.put("oak_hanging_sign", new CraftRecipe(
            new String[]{"chain", "stripped_oak_log"}, new int[]{2, 6}, "oak_hanging_sign", 6));
        RECIPES.put("item_frame", new CraftRecipe(
            new String[]{"stick", "leather"}, new int[]{8, 1}, "item_frame", 1));
        // Upgrades an existing item frame with one glow ink sac.
        RECIPES.put("glow_item_frame", new CraftRecipe(
            new String[]{"item_frame", "glow_ink_sac"}, new int[]{1, 1}, "glow_item_frame", 1));
        // Uses generic wool rather than a colored wool name.
        RECIPES.put("painting", new CraftRecipe(
            new String[]{"stick", "wool"}, new int[]{8, 1}, "painting", 1));
        // Six sticks and one smooth stone slab.
        RECIPES.put("armor_stand", new CraftRecipe(
            new String[]{"stick", "smooth_stone_slab"}, new int[]{6, 1}, "armor_stand", 1));
        RECIPES.put("flower_pot", new CraftRecipe(
            new String[]{"brick"}, new int[]{3}, "flower_pot", 1));
        RECIPES.put("shears", new CraftRecipe(
            new String[]{"iron_ingot"}, new int[]{2}, "shears", 1));
        // Four string and one slime ball yield 2 leads.
        RECIPES.put("lead", new CraftRecipe(
            new String[]{"string", "slime_ball"}, new int[]{4, 1}, "lead", 2));
        RECIPES.put("name_tag", new CraftRecipe(
            new String[]{"paper", "string"}, new int[]{1, 1}, "name_tag", 1));

        // === Fishing ===
        RECIPES.put("fishing_rod", new CraftRecipe(
            new String[]{"stick", "string"}, new int[]{3, 2}, "fishing_rod", 1));
        // Consumes a whole fishing rod, which costs 3 sticks and 2 string.
        RECIPES.put("carrot_on_a_stick", new CraftRecipe(
            new String[]{"fishing_rod", "carrot"}, new int[]{1, 1}, "carrot_on_a_stick", 1));
        RECIPES.put("warped_fungus_on_a_stick", new CraftRecipe(
            new String[]{"fishing_rod", "warped_fungus"}, new int[]{1, 1}, "warped_fungus_on_a_stick", 1));

        // === Copper gear and misc ===
        RECIPES.put("spyglass", new CraftRecipe(
            new String[]{"copper_ingot", "amethyst_shard"}, new int[]{2, 1}, "spyglass", 1));
        // Three copper ingots, each smelted 1 to 1 from raw copper by the copper_ingot entry.
        RECIPES.put("lightning_rod", new CraftRecipe(
            new String[]{"copper_ingot"}, new int[]{3}, "lightning_rod", 1));
        RECIPES.put("brush", new CraftRecipe(
            new String[]{"feather", "copper_ingot", "stick"}, new int[]{1, 1, 1}, "brush", 1));
        // Same ingredient names as barrel with 3 slabs instead of 2.
        RECIPES.put("chiseled_bookshelf", new CraftRecipe(
            new String[]{"planks", "slab"}, new int[]{6, 3}, "chiseled_bookshelf", 1));
        RECIPES.put("decorated_pot", new CraftRecipe(
            new String[]{"brick"}, new int[]{4}, "decorated_pot", 1));

        // === Trial Chambers & new equipment ===
        RECIPES.put("mace", new CraftRecipe(
            new String[]{"breeze_rod", "heavy_core"}, new int[]{1, 1}, "mace", 1));

        // Six armadillo scutes for one piece.
        RECIPES.put("wolf_armor", new CraftRecipe(
            new String[]{"armadillo_scute"}, new int[]{6}, "wolf_armor", 1));

        // === Decorative: Copper, Crafter, Tuff ===
        RECIPES.put("crafter", new CraftRecipe(
            new String[]{"iron_ingot", "crafting_table", "redstone", "dropper"},
            new int[]{5, 1, 2, 1}, "crafter", 1));

        // Copper variants
        RECIPES.put("copper_door", new CraftRecipe(
            new String[]{"copper_ingot"}, new int[]{6}, "copper_door", 3));
        // Six copper ingots make 3 doors; four make 2 trapdoors.
        RECIPES.put("copper_trapdoor", new CraftRecipe(
            new String[]{"copper_ingot"}, new int[]{4}, "copper_trapdoor", 2));
        RECIPES.put("copper_grate", new CraftRecipe(
            new String[]{"copper_block"}, new int[]{4}, "copper_grate", 4));
        // Three copper blocks, one blaze rod and one redstone yield 4 bulbs.
        RECIPES.put("copper_bulb", new CraftRecipe(
            new String[]{"copper_block", "blaze_rod", "redstone"}, new int[]{3, 1, 1}, "copper_bulb", 4));
        RECIPES.put("chiseled_copper", new CraftRecipe(
            new String[]{"cut_copper_slab"}, new int[]{2}, "chiseled_copper", 1));

        // Tuff variants
        RECIPES.put("tuff_bricks", new CraftRecipe(
            new String[]{"polished_tuff"}, new int[]{4}, "tuff_bricks", 4));
        // Four tuff to four polished tuff; tuff_bricks converts those 4 to 4 again, so bricks cost
        // one tuff each.
        RECIPES.put("polished_tuff", new CraftRecipe(
            new String[]{"tuff"}, new int[]{4}, "polished_tuff", 4));
        RECIPES.put("tuff_slab", new CraftRecipe(
            new String[]{"tuff"}, new int[]{3}, "tuff_slab", 6));
        RECIPES.put("tuff_stairs", new CraftRecipe(
            new String[]{"tuff"}, new int[]{6}, "tuff_stairs", 4));
        RECIPES.put("tuff_wall", new CraftRecipe(
            new String[]{"tuff"}, new int[]{6}, "tuff_wall", 6));
        RECIPES.put("polished_tuff_slab", new CraftRecipe(
            new String[]{"polished_tuff"}, new int[]{3}, "polished_tuff_slab", 6));
        RECIPES.put("polished_tuff_stairs", new CraftRecipe(
            new String[]{"polished_tuff"}, new int[]{6}, "polished_tuff_stairs", 4));
        RECIPES.put("polished_tuff_wall", new CraftRecipe(
            new String[]{"polished_tuff"}, new int[]{6}, "polished_tuff_wall", 6));
        // Tuff slabs, stairs and walls repeat the 3-to-6, 6-to-4 and 6-to-6 shapes used for stone.
        RECIPES.put("tuff_brick_slab", new CraftRecipe(
            new String[]{"tuff_bricks"}, new int[]{3}, "tuff_brick_slab", 6));
        RECIPES.put("tuff_brick_stairs", new CraftRecipe(
            new String[]{"tuff_bricks"}, new int[]{6}, "tuff_brick_stairs", 4));
        RECIPES.put("tuff_brick_wall", new CraftRecipe(
            new String[]{"tuff_bricks"}, new int[]{6}, "tuff_brick_wall", 6));
        // Two tuff slabs make one chiseled tuff; tuff_slab gives 6 slabs from 3 tuff.
        RECIPES.put("chiseled_tuff", new CraftRecipe(
            new String[]{"tuff_slab"}, new int[]{2}, "chiseled_tuff", 1));
        RECIPES.put("chiseled_tuff_bricks", new CraftRecipe(
            new String[]{"tuff_brick_slab"}, new int[]{2}, "chiseled_tuff_bricks", 1));

        // === Wind charge ===
        RECIPES.put("wind_charge", new CraftRecipe(
            new String[]{"breeze_rod"}, new int[]{1}, "wind_charge", 4));

        // === Smelting results (modelled as single-ingredient recipes) ===
        RECIPES.put("charcoal", new CraftRecipe(new String[]{"oak_log"}, new int[]{1}, "charcoal", 1));
        // Smelting entries share the CraftRecipe shape with nothing marking them as furnace
        // recipes, so callers cannot tell the two kinds apart by the record alone.
        RECIPES.put("glass", new CraftRecipe(new String[]{"sand"}, new int[]{1}, "glass", 1));
        // Third recipe producing iron_ingot; the prefix scan in findRecipe reaches the nugget
        // recipe before this one.
        RECIPES.put("iron_ingot_from_raw", new CraftRecipe(new String[]{"raw_iron"}, new int[]{1}, "iron_ingot", 1));
        RECIPES.put("gold_ingot_from_raw", new CraftRecipe(new String[]{"raw_gold"}, new int[]{1}, "gold_ingot", 1));
        RECIPES.put("copper_ingot", new CraftRecipe(new String[]{"raw_copper"}, new int[]{1}, "copper_ingot", 1));
        // One cobblestone to one stone, the base of the stone slab, stair, button, brick and
        // smooth stone chains.
        RECIPES.put("stone", new CraftRecipe(new String[]{"cobblestone"}, new int[]{1}, "stone", 1));
        RECIPES.put("brick", new CraftRecipe(new String[]{"clay_ball"}, new int[]{1}, "brick", 1));
        RECIPES.put("nether_brick", new CraftRecipe(new String[]{"netherrack"}, new int[]{1}, "nether_brick", 1));
        RECIPES.put("resin_brick", new CraftRecipe(new String[]{"resin_clump"}, new int[]{1}, "resin_brick", 1));
        RECIPES.put("dried_kelp", new CraftRecipe(new String[]{"kelp"}, new int[]{1}, "dried_kelp", 1));
        RECIPES.put("cooked_beef", new CraftRecipe(new String[]{"beef"}, new int[]{1}, "cooked_beef", 1));
        RECIPES.put("cooked_porkchop", new CraftRecipe(new String[]{"porkchop"}, new int[]{1}, "cooked_porkchop", 1));
        RECIPES.put("cooked_chicken", new CraftRecipe(new String[]{"chicken"}, new int[]{1}, "cooked_chicken", 1));
        RECIPES.put("cooked_mutton", new CraftRecipe(new String[]{"mutton"}, new int[]{1}, "cooked_mutton", 1));
        RECIPES.put("cooked_rabbit", new CraftRecipe(new String[]{"rabbit"}, new int[]{1}, "cooked_rabbit", 1));
        RECIPES.put("cooked_salmon", new CraftRecipe(new String[]{"salmon"}, new int[]{1}, "cooked_salmon", 1));
        RECIPES.put("cooked_cod", new CraftRecipe(new String[]{"cod"}, new int[]{1}, "cooked_cod", 1));
        RECIPES.put("baked_potato", new CraftRecipe(new String[]{"potato"}, new int[]{1}, "baked_potato", 1));
        RECIPES.put("sponge", new CraftRecipe(new String[]{"wet_sponge"}, new int[]{1}, "sponge", 1));
        // Second recipe producing green_dye; the exact key green_dye returns the cactus entry
        // above, so this one is reached only by its own key or the scans.
        RECIPES.put("green_dye_smelt", new CraftRecipe(new String[]{"cactus"}, new int[]{1}, "green_dye", 1));
    }

        // ======== RUNTIME RECIPE REGISTRY ========
        // Seeded with ten common recipes at class load and filled with the whole
        // RECIPES table on world join. Extra recipes can be added at any time via
        // registerRuntimeRecipe(). queryRecipeManager() only looks in this cache.

        private static final Map<String, CraftRecipe> RUNTIME_RECIPES =
                new ConcurrentHashMap<>();

        /**
         * Flag indicating whether the runtime cache has been filled from the
         * hardcoded table since the last world leave.
         */
        private static volatile boolean worldJoinPrimed = false;

        /**
         * Register a runtime crafting recipe into the runtime cache.
         *
         * <p>Mod/datapack/custom recipes discovered during gameplay can be added
         * here so that queryRecipeManager() will find them. Null or empty names
         * and null recipes are ignored.
         *
         * @param itemName the output item name (stored lowercase)
         * @param recipe   the crafting recipe
         */
        public static void registerRuntimeRecipe(String itemName, CraftRecipe recipe) {
                // ConcurrentHashMap rejects null keys and values with a NullPointerException, so
                // these guards turn such calls into no-ops instead.
                if (itemName == null || itemName.isEmpty() || recipe == null) return;
                // Replaces any existing cache entry under the same name, including a seeded one,
                // and leaves RECIPES untouched. Because onWorldJoin uses putIfAbsent, a recipe
                // registered here survives later priming.
                RUNTIME_RECIPES.put(itemName.toLowerCase(Locale.ROOT), recipe);
        }

        /**
         * Returns the number of recipes currently in the runtime cache.
         * Holds the ten seeded recipes after class load; grows on world join
         * and whenever registerRuntimeRecipe() is called.
         */
        public static int runtimeRecipeCount() {
                // Ten straight after class load, since all ten seed names exist in RECIPES. After
                // priming it equals the number of distinct names across RECIPES and any registered
                // extras, minus any removed since.
                return RUNTIME_RECIPES.size();
        }

        /**
         * Remove a recipe from the runtime cache.
         */
        public static void unregisterRuntimeRecipe(String itemName) {
                // Empty and null names are ignored, matching registerRuntimeRecipe.
                if (itemName == null || itemName.isEmpty()) return;
                // Only the cache loses the entry; getRecipe still resolves a hardcoded name
                // through findRecipe, and the next priming after onWorldLeave puts it back.
                RUNTIME_RECIPES.remove(itemName.toLowerCase(Locale.ROOT));
        }

        /**
         * Seed the runtime cache with ten common recipes from the hardcoded
         * RECIPES table: stick, torch, crafting_table, furnace, chest and basic
         * wooden/stone/iron tools. Called from static initialisation so the
         * cache is ready before the first queryRecipeManager() call.
         */
        private static void seedTop10RuntimeRecipes() {
                // Every name must be a RECIPES key; a name missing from the table is skipped by
                // the null check below rather than failing.
                String[] seeds = {
                        "stick", "torch", "crafting_table", "furnace", "chest",
                        "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe",
                        "wooden_sword", "stone_sword"
                };
                for (String name : seeds) {
                        CraftRecipe r = RECIPES.get(name);
                        // Shares the same CraftRecipe instance as RECIPES instead of building a
                        // copy.
                        if (r != null) RUNTIME_RECIPES.put(name, r);
                }
        }

        /**
         * Called on world join to prime the runtime cache with all RECIPES
         * entries. This ensures that any recipe in the hardcoded table is
         * accessible through queryRecipeManager() / getRecipe() without
         * needing to go through findRecipe() directly.
         *
         * <p>Priming happens once until onWorldLeave() resets it; repeated calls
         * only log the current state.</p>
         */
        public static void onWorldJoin() {
                // The flag makes repeated joins cheap: without it every join would rescan the
                // whole table, though putIfAbsent would still add nothing new.
                if (worldJoinPrimed) {
                        NovaLogger.debugLog("RECIPE: onWorldJoin — already primed (" +
                                RUNTIME_RECIPES.size() + " runtime, " +
                                RECIPES.size() + " hardcoded)");
                        return;
                }
                // Set before the copy starts; volatile makes the new value visible to other
                // threads reading the flag.
                worldJoinPrimed = true;
                // Snapshot taken so the later log can report how many entries this priming added.
                int before = RUNTIME_RECIPES.size();
                NovaLogger.debugLog("RECIPE: onWorldJoin — priming runtime recipe cache (" +
                        before + " seeded from static init, " +
                        RECIPES.size() + " hardcoded fallbacks)");
                // Copy all RECIPES entries into RUNTIME_RECIPES.
                // putIfAbsent keeps entries that are already in the runtime cache.
                for (Map.Entry<String, CraftRecipe> entry : RECIPES.entrySet()) {
                        // putIfAbsent keeps registered or seeded entries, so a runtime
                        // registration under a hardcoded name overrides the table in
                        // queryRecipeManager.
                        RUNTIME_RECIPES.putIfAbsent(entry.getKey(), entry.getValue());
                }
                // With only the ten seeds present, the difference equals RECIPES.size() minus 10.
                int after = RUNTIME_RECIPES.size();
                NovaLogger.debugLog("RECIPE: onWorldJoin — primed " +
                        (after - before) + " additional recipes from hardcoded table" +
                        " (total runtime: " + after + ")");
        }

        /**
         * Called on world leave to reset the primed flag so the next world
         * join re-primes the cache.
         */
        public static void onWorldLeave() {
                // Only the flag is cleared; cached entries, including registered ones, stay until
                // explicitly unregistered.
                worldJoinPrimed = false;
                NovaLogger.debugLog("RECIPE: onWorldLeave — reset primed state");
        }

        /**
         * Query the runtime recipe cache for a recipe by item name
         * (case-insensitive).
         *
         * <p>Only the runtime cache (RUNTIME_RECIPES) is consulted; use
         * getRecipe() for a lookup that falls back to the hardcoded table.</p>
         *
         * @param itemName the output item name to look up (case-insensitive)
         * @return the recipe, or null if the name is null/empty or not cached
         */
        public static CraftRecipe queryRecipeManager(String itemName) {
                if (itemName == null || itemName.isEmpty()) return null;

                // Lowercases only; spaces and a namespace prefix are not normalised here, so a
                // name such as Oak Planks misses the cache and is left to findRecipe in getRecipe.
                CraftRecipe runtime = RUNTIME_RECIPES.get(itemName.toLowerCase(Locale.ROOT));
                if (runtime != null) return runtime;

                return null;
        }

        /**
         * Convenience method: queryRecipeManager(itemName), falling back to
         * findRecipe(itemName) if the runtime cache misses.
         *
         * <p>This is the recommended public API for recipe lookups during gameplay.
         * It tries the runtime cache first, then falls back to findRecipe(),
         * which also does alias, prefix, suffix and partial matching.</p>
         *
         * @param itemName the output item name to look up
         * @return the recipe, or null if none found or the name is null/empty
         */
        public static CraftRecipe getRecipe(String itemName) {
                // findRecipe dereferences its argument, so this guard is what keeps a null name
                // from throwing on the fallback path.
                if (itemName == null || itemName.isEmpty()) return null;
                CraftRecipe runtime = queryRecipeManager(itemName);
                if (runtime != null) return runtime;
                // On a cache miss the result comes from the hardcoded table alone, never from
                // runtime-only registrations.
                return findRecipe(itemName);
        }

        // Seed the runtime cache on class load so it is ready before the first query
        static {
                // Static blocks and field initialisers run in textual order, so by now RECIPES is
                // filled and RUNTIME_RECIPES exists; placing this block above the map's
                // declaration would find the map still null.
                seedTop10RuntimeRecipes();
                // Ensures the first onWorldJoin after class load performs a full priming.
                worldJoinPrimed = false;
        }

        // ======== END RUNTIME RECIPE REGISTRY ========

        /**
         * Look up a recipe by item name (case-insensitive, spaces become underscores).
         * Resolution order:
         * 1. Aliases (fire/campfire/camp_fire → campfire)
         * 2. Exact hardcoded match (RECIPES)
         * 3. Strip minecraft: prefix and retry
         * 4. Suffix match (key ends with "_" + name, or equals it)
         * 5. Prefix match
         * 6. Partial/contains match
         * Returns null if no recipe found.
         */
        public static CraftRecipe findRecipe(String name) {
                // A null name throws here, so callers must pass a non-null value; getRecipe checks
                // this first. Spaces become underscores: "Camp Fire" becomes camp_fire.
                String lower = name.toLowerCase().replace(" ", "_");

                // 1. Aliases
                if (lower.equals("fire") || lower.equals("campfire") || lower.equals("camp_fire")) {
                        // Aliases win over every other step, so fire and camp_fire resolve to the
                        // campfire entry, never soul_campfire.
                        return RECIPES.get("campfire");
                }

                // 2. Exact hardcoded match
                if (RECIPES.containsKey(lower)) {
                        // Keys are stored lowercase, so this step matches any casing once
                        // normalised.
                        return RECIPES.get(lower);
                }

                // 3. Strip minecraft: prefix
                String stripped = lower.startsWith("minecraft:") ? lower.substring(10) : lower;
                // The prefix "minecraft:" is 10 characters long, hence substring(10). Example:
                // "minecraft:oak planks" normalises to minecraft:oak_planks, strips to oak_planks
                // and is found here.
                if (!stripped.equals(lower) && RECIPES.containsKey(stripped)) {
                        return RECIPES.get(stripped);
                }

                // 4. Suffix match: find recipe whose key ends with "_{stripped}" or equals stripped
                for (var e : RECIPES.entrySet()) {
                        String recName = e.getKey();
                        // Scans in insertion order and returns the first hit. Example: helmet has
                        // no exact key, and iron_helmet is the first key ending in _helmet, so the
                        // iron recipe is returned.
                        if (recName.endsWith("_" + stripped) || recName.equals(stripped)) {
                                return e.getValue();
                        }
                }

                // 5. Prefix match: find recipe whose key starts with stripped
                for (var e : RECIPES.entrySet()) {
                        // First key starting with the name wins. Example: iron_ingot has no exact
                        // or suffix match, and iron_ingot_from_nuggets is the first key with that
                        // prefix.
                        if (e.getKey().startsWith(stripped)) {
                                return e.getValue();
                        }
                }

                // 6. Contains match: key contains stripped
                for (var e : RECIPES.entrySet()) {
                        // Last resort. Example: pressure finds no suffix or prefix hit and returns
                        // stone_pressure_plate, the first key containing it; reordering the static
                        // table changes which key wins in these three scans.
                        if (e.getKey().contains(stripped)) {
                                return e.getValue();
                        }
                }

                return null; // no recipe found
        }
}
