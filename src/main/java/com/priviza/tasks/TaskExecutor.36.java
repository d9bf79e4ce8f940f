package com.priviza.tasks;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_2246;
import net.minecraft.class_2248;

/**
 * Static lookup tables for crafting, gifts, block groups and kits, all built once at class load in
 * the order they appear in the file. The block sets and kit lists use Set.of and List.of, so a
 * repeated set element or a null list element throws during class initialization. The class then
 * fails to load: the first use gets ExceptionInInitializerError and later uses get
 * NoClassDefFoundError. Recipe names and block sets use bare ids such as "oak_log", while kit and
 * enchanted-item strings carry the "minecraft:" namespace.
 */
public class TaskExecutor {

    /**
     * One crafting step: it consumes counts[i] of ingredients[i] for every i and yields
     * outputCount of outputItem. For example, "stick" takes 2 planks and gives 4 sticks. Ten
     * sticks need ceil(10 / 4) = 3 crafts, which is 6 planks, with 2 sticks left over.
     */
    public static class CraftRecipe {
        /**
         * Ingredient names are not always exact item ids. "planks", "log", "slab" and "wool" stand
         * for any item of that kind.
         */
        public final String[] ingredients;
        /**
         * Parallel to ingredients and read by position. The constructor does not check that both
         * arrays have the same length, so a shorter counts array only shows up when something
         * indexes past its end.
         */
        public final int[] counts;
        /**
         * Can differ from the map key the recipe is stored under. Several keys share one output,
         * so the key, not outputItem, identifies an entry.
         */
        public final String outputItem;
        /**
         * Units produced per craft, not per ingredient. It is 1 for most tools and 4, 6, 9 or 16
         * for bulk items.
         */
        public final int outputCount;

        /**
         * Stores both arrays by reference without copying them. final fixes only the references,
         * so writing into an array after construction changes the stored recipe. Every table entry
         * below builds fresh array literals, so no other code holds them.
         */
        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients;
            this.counts = counts;
            this.outputItem = outputItem;
            this.outputCount = outputCount;
        }
    }

    /**
     * Keys are request names; values describe how to make them. LinkedHashMap iterates in
     * insertion order. A second put with an existing key replaces the value but keeps the key
     * where it was first inserted. Several keys are put twice below, and the later definition is
     * what a lookup returns. The map is written only inside this class's static block, and that
     * finishes before any caller can read it.
     */
    private static final Map<String, CraftRecipe> RECIPES = new LinkedHashMap<>();
    static {
        // Basic materials
        RECIPES.put("stick", new CraftRecipe(new String[]{"planks"}, new int[]{2}, "stick", 4));
        // Each wood species: 1 log of that species gives 4 planks of the same species.
        RECIPES.put("oak_planks", new CraftRecipe(new String[]{"oak_log"}, new int[]{1}, "oak_planks", 4));
        RECIPES.put("spruce_planks", new CraftRecipe(new String[]{"spruce_log"}, new int[]{1}, "spruce_planks", 4));
        RECIPES.put("birch_planks", new CraftRecipe(new String[]{"birch_log"}, new int[]{1}, "birch_planks", 4));
        RECIPES.put("jungle_planks", new CraftRecipe(new String[]{"jungle_log"}, new int[]{1}, "jungle_planks", 4));
        RECIPES.put("acacia_planks", new CraftRecipe(new String[]{"acacia_log"}, new int[]{1}, "acacia_planks", 4));
        RECIPES.put("dark_oak_planks", new CraftRecipe(new String[]{"dark_oak_log"}, new int[]{1}, "dark_oak_planks", 4));
        RECIPES.put("mangrove_planks", new CraftRecipe(new String[]{"mangrove_log"}, new int[]{1}, "mangrove_planks", 4));
        RECIPES.put("cherry_planks", new CraftRecipe(new String[]{"cherry_log"}, new int[]{1}, "cherry_planks", 4));
        // Yields 2, not 4. bamboo_block is itself a recipe from 9 bamboo, so 9 bamboo become 2
        // bamboo planks.
        RECIPES.put("bamboo_planks", new CraftRecipe(new String[]{"bamboo_block"}, new int[]{1}, "bamboo_planks", 2));
        RECIPES.put("crimson_planks", new CraftRecipe(new String[]{"crimson_stem"}, new int[]{1}, "crimson_planks", 4));
        RECIPES.put("warped_planks", new CraftRecipe(new String[]{"warped_stem"}, new int[]{1}, "warped_planks", 4));
        // The generic "planks" request always produces oak_planks from a generic "log". The same
        // word also appears as an ingredient name in many recipes below.
        RECIPES.put("planks", new CraftRecipe(new String[]{"log"}, new int[]{1}, "oak_planks", 4));
        RECIPES.put("torch", new CraftRecipe(new String[]{"stick", "coal"}, new int[]{1, 1}, "torch", 4));
        // A recipe has no "either/or" slot. The soul_sand and soul_soil variants are therefore two
        // keys with the same soul_torch output.
        RECIPES.put("soul_torch", new CraftRecipe(new String[]{"stick", "coal", "soul_sand"}, new int[]{1, 1, 1}, "soul_torch", 4));
        RECIPES.put("soul_torch_soil", new CraftRecipe(new String[]{"stick", "coal", "soul_soil"}, new int[]{1, 1, 1}, "soul_torch", 4));
        // Coal alternative: charcoal gives the same 4 torches under a separate key.
        RECIPES.put("charcoal_torch", new CraftRecipe(new String[]{"stick", "charcoal"}, new int[]{1, 1}, "torch", 4));
        // Replaced at the "redstone_torch" entry in the redstone section, which lists the same two
        // ingredients in the other order. That later value is the one looked up, while the key
        // keeps this position in iteration.
        RECIPES.put("redstone_torch", new CraftRecipe(new String[]{"stick", "redstone"}, new int[]{1, 1}, "redstone_torch", 1));
        RECIPES.put("crafting_table", new CraftRecipe(new String[]{"planks"}, new int[]{4}, "crafting_table", 1));
        RECIPES.put("furnace", new CraftRecipe(new String[]{"cobblestone"}, new int[]{8}, "furnace", 1));
        // furnace is itself a recipe of 8 cobblestone. Starting from basics, this costs 5 iron
        // ingots, 3 smooth stone and 8 cobblestone.
        RECIPES.put("blast_furnace", new CraftRecipe(new String[]{"iron_ingot", "furnace", "smooth_stone"}, new int[]{5, 1, 3}, "blast_furnace", 1));
        RECIPES.put("smoker", new CraftRecipe(new String[]{"log", "furnace"}, new int[]{4, 1}, "smoker", 1));
        RECIPES.put("chest", new CraftRecipe(new String[]{"planks"}, new int[]{8}, "chest", 1));
        RECIPES.put("trapped_chest", new CraftRecipe(new String[]{"chest", "tripwire_hook"}, new int[]{1, 1}, "trapped_chest", 1));
        // "slab" resolves to the generic slab key: 3 planks give 6 oak_slab. Two slabs therefore
        // cost one craft of 3 planks, with 4 slabs left over.
        RECIPES.put("barrel", new CraftRecipe(new String[]{"planks", "slab"}, new int[]{6, 2}, "barrel", 1));
        RECIPES.put("ladder", new CraftRecipe(new String[]{"stick"}, new int[]{7}, "ladder", 3));
        // 6 bamboo and 1 string give 6 scaffolding.
        RECIPES.put("scaffolding", new CraftRecipe(new String[]{"bamboo", "string"}, new int[]{6, 1}, "scaffolding", 6));

        // Tools - pickaxes
        RECIPES.put("wooden_pickaxe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_pickaxe", 1));
        // "wood_" and "gold_" keys accept the shorter spelling, but they always produce the
        // "wooden_" and "golden_" item. The same pattern repeats for every tool type below.
        RECIPES.put("wood_pickaxe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_pickaxe", 1));
        RECIPES.put("stone_pickaxe", new CraftRecipe(new String[]{"cobblestone", "stick"}, new int[]{3, 2}, "stone_pickaxe", 1));
        RECIPES.put("iron_pickaxe", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{3, 2}, "iron_pickaxe", 1));
        RECIPES.put("golden_pickaxe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_pickaxe", 1));
        RECIPES.put("gold_pickaxe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_pickaxe", 1));
        RECIPES.put("diamond_pickaxe", new CraftRecipe(new String[]{"diamond", "stick"}, new int[]{3, 2}, "diamond_pickaxe", 1));

        // Tools - swords
        RECIPES.put("wooden_sword", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{2, 1}, "wooden_sword", 1));
        RECIPES.put("wood_sword", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{2, 1}, "wooden_sword", 1));
        RECIPES.put("stone_sword", new CraftRecipe(new String[]{"cobblestone", "stick"}, new int[]{2, 1}, "stone_sword", 1));
        RECIPES.put("iron_sword", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{2, 1}, "iron_sword", 1));
        RECIPES.put("golden_sword", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{2, 1}, "golden_sword", 1));
        RECIPES.put("gold_sword", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{2, 1}, "golden_sword", 1));
        RECIPES.put("diamond_sword", new CraftRecipe(new String[]{"diamond", "stick"}, new int[]{2, 1}, "diamond_sword", 1));

        // Tools - axes
        RECIPES.put("wooden_axe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_axe", 1));
        RECIPES.put("wood_axe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{3, 2}, "wooden_axe", 1));
        RECIPES.put("stone_axe", new CraftRecipe(new String[]{"cobblestone", "stick"}, new int[]{3, 2}, "stone_axe", 1));
        RECIPES.put("iron_axe", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{3, 2}, "iron_axe", 1));
        RECIPES.put("golden_axe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_axe", 1));
        RECIPES.put("gold_axe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{3, 2}, "golden_axe", 1));
        RECIPES.put("diamond_axe", new CraftRecipe(new String[]{"diamond", "stick"}, new int[]{3, 2}, "diamond_axe", 1));

        // Tools - shovels
        RECIPES.put("wooden_shovel", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{1, 2}, "wooden_shovel", 1));
        RECIPES.put("wood_shovel", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{1, 2}, "wooden_shovel", 1));
        RECIPES.put("stone_shovel", new CraftRecipe(new String[]{"cobblestone", "stick"}, new int[]{1, 2}, "stone_shovel", 1));
        RECIPES.put("iron_shovel", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{1, 2}, "iron_shovel", 1));
        RECIPES.put("golden_shovel", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{1, 2}, "golden_shovel", 1));
        RECIPES.put("gold_shovel", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{1, 2}, "golden_shovel", 1));
        RECIPES.put("diamond_shovel", new CraftRecipe(new String[]{"diamond", "stick"}, new int[]{1, 2}, "diamond_shovel", 1));

        // Tools - hoes
        RECIPES.put("wooden_hoe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{2, 2}, "wooden_hoe", 1));
        RECIPES.put("wood_hoe", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{2, 2}, "wooden_hoe", 1));
        RECIPES.put("stone_hoe", new CraftRecipe(new String[]{"cobblestone", "stick"}, new int[]{2, 2}, "stone_hoe", 1));
        RECIPES.put("iron_hoe", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{2, 2}, "iron_hoe", 1));
        RECIPES.put("golden_hoe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{2, 2}, "golden_hoe", 1));
        RECIPES.put("gold_hoe", new CraftRecipe(new String[]{"gold_ingot", "stick"}, new int[]{2, 2}, "golden_hoe", 1));
        RECIPES.put("diamond_hoe", new CraftRecipe(new String[]{"diamond", "stick"}, new int[]{2, 2}, "diamond_hoe", 1));

        // Armor - iron
        RECIPES.put("iron_helmet", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{5}, "iron_helmet", 1));
        RECIPES.put("iron_chestplate", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{8}, "iron_chestplate", 1));
        RECIPES.put("iron_leggings", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{7}, "iron_leggings", 1));
        RECIPES.put("iron_boots", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{4}, "iron_boots", 1));

        // Armor - diamond
        RECIPES.put("diamond_helmet", new CraftRecipe(new String[]{"diamond"}, new int[]{5}, "diamond_helmet", 1));
        RECIPES.put("diamond_chestplate", new CraftRecipe(new String[]{"diamond"}, new int[]{8}, "diamond_chestplate", 1));
        RECIPES.put("diamond_leggings", new CraftRecipe(new String[]{"diamond"}, new int[]{7}, "diamond_leggings", 1));
        RECIPES.put("diamond_boots", new CraftRecipe(new String[]{"diamond"}, new int[]{4}, "diamond_boots", 1));

        // Armor - gold
        RECIPES.put("golden_helmet", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{5}, "golden_helmet", 1));
        RECIPES.put("golden_chestplate", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{8}, "golden_chestplate", 1));
        RECIPES.put("golden_leggings", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{7}, "golden_leggings", 1));
        RECIPES.put("golden_boots", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{4}, "golden_boots", 1));

        // Armor - leather
        RECIPES.put("leather_helmet", new CraftRecipe(new String[]{"leather"}, new int[]{5}, "leather_helmet", 1));
        RECIPES.put("leather_chestplate", new CraftRecipe(new String[]{"leather"}, new int[]{8}, "leather_chestplate", 1));
        RECIPES.put("leather_leggings", new CraftRecipe(new String[]{"leather"}, new int[]{7}, "leather_leggings", 1));
        RECIPES.put("leather_boots", new CraftRecipe(new String[]{"leather"}, new int[]{4}, "leather_boots", 1));

        // Weapons & combat
        RECIPES.put("bow", new CraftRecipe(new String[]{"stick", "string"}, new int[]{3, 3}, "bow", 1));
        RECIPES.put("arrow", new CraftRecipe(new String[]{"flint", "stick", "feather"}, new int[]{1, 1, 1}, "arrow", 4));
        // Defined again near the end of the static block with the same values. The later put wins
        // but changes nothing.
        RECIPES.put("spectral_arrow", new CraftRecipe(new String[]{"glowstone_dust", "arrow"}, new int[]{4, 1}, "spectral_arrow", 2));
        RECIPES.put("shield", new CraftRecipe(new String[]{"planks", "iron_ingot"}, new int[]{6, 1}, "shield", 1));
        RECIPES.put("crossbow", new CraftRecipe(new String[]{"stick", "iron_ingot", "string", "tripwire_hook"}, new int[]{3, 1, 2, 1}, "crossbow", 1));
        RECIPES.put("flint_and_steel", new CraftRecipe(new String[]{"iron_ingot", "flint"}, new int[]{1, 1}, "flint_and_steel", 1));

        // Nether/End items
        RECIPES.put("blaze_powder", new CraftRecipe(new String[]{"blaze_rod"}, new int[]{1}, "blaze_powder", 2));
        // Both names produce ender_eye. Both keys are put again near the end of the block with the
        // ingredients swapped to blaze_powder first, and those later values replace these.
        RECIPES.put("eye_of_ender", new CraftRecipe(new String[]{"ender_pearl", "blaze_powder"}, new int[]{1, 1}, "ender_eye", 1));
        RECIPES.put("ender_eye", new CraftRecipe(new String[]{"ender_pearl", "blaze_powder"}, new int[]{1, 1}, "ender_eye", 1));
        RECIPES.put("ender_chest", new CraftRecipe(new String[]{"obsidian", "ender_eye"}, new int[]{8, 1}, "ender_chest", 1));
        RECIPES.put("end_crystal", new CraftRecipe(new String[]{"glass", "ender_eye", "ghast_tear"}, new int[]{7, 1, 1}, "end_crystal", 1));
        RECIPES.put("brewing_stand", new CraftRecipe(new String[]{"blaze_rod", "cobblestone"}, new int[]{1, 3}, "brewing_stand", 1));
        RECIPES.put("glass_bottle", new CraftRecipe(new String[]{"glass"}, new int[]{3}, "glass_bottle", 3));
        RECIPES.put("cauldron", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{7}, "cauldron", 1));
        RECIPES.put("magma_cream", new CraftRecipe(new String[]{"blaze_powder", "slime_ball"}, new int[]{1, 1}, "magma_cream", 1));
        RECIPES.put("fermented_spider_eye", new CraftRecipe(new String[]{"spider_eye", "sugar", "brown_mushroom"}, new int[]{1, 1, 1}, "fermented_spider_eye", 1));
        RECIPES.put("glistering_melon_slice", new CraftRecipe(new String[]{"gold_nugget", "melon_slice"}, new int[]{8, 1}, "glistering_melon_slice", 1));
        RECIPES.put("fire_charge", new CraftRecipe(new String[]{"blaze_powder", "coal", "gunpowder"}, new int[]{1, 1, 1}, "fire_charge", 3));

        // Metal blocks & nuggets
        RECIPES.put("iron_block", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{9}, "iron_block", 1));
        RECIPES.put("gold_block", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{9}, "gold_block", 1));
        RECIPES.put("diamond_block", new CraftRecipe(new String[]{"diamond"}, new int[]{9}, "diamond_block", 1));
        RECIPES.put("emerald_block", new CraftRecipe(new String[]{"emerald"}, new int[]{9}, "emerald_block", 1));
        RECIPES.put("lapis_block", new CraftRecipe(new String[]{"lapis_lazuli"}, new int[]{9}, "lapis_block", 1));
        RECIPES.put("redstone_block", new CraftRecipe(new String[]{"redstone"}, new int[]{9}, "redstone_block", 1));
        RECIPES.put("coal_block", new CraftRecipe(new String[]{"coal"}, new int[]{9}, "coal_block", 1));
        RECIPES.put("copper_block", new CraftRecipe(new String[]{"copper_ingot"}, new int[]{9}, "copper_block", 1));
        RECIPES.put("raw_iron_block", new CraftRecipe(new String[]{"raw_iron"}, new int[]{9}, "raw_iron_block", 1));
        RECIPES.put("raw_gold_block", new CraftRecipe(new String[]{"raw_gold"}, new int[]{9}, "raw_gold_block", 1));
        RECIPES.put("raw_copper_block", new CraftRecipe(new String[]{"raw_copper"}, new int[]{9}, "raw_copper_block", 1));
        RECIPES.put("netherite_block", new CraftRecipe(new String[]{"netherite_ingot"}, new int[]{9}, "netherite_block", 1));
        // Nugget and ingot conversions are also a cycle: 1 ingot gives 9 nuggets, and 9 nuggets
        // give 1 ingot.
        RECIPES.put("iron_nugget", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{1}, "iron_nugget", 9));
        RECIPES.put("gold_nugget", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{1}, "gold_nugget", 9));
        // No entry is keyed plainly "iron_ingot" or "gold_ingot". Each is produced by
        // _from_nuggets, _from_block and _from_raw entries, so finding a way to make an ingot
        // means matching outputItem rather than the key.
        RECIPES.put("iron_ingot_from_nuggets", new CraftRecipe(new String[]{"iron_nugget"}, new int[]{9}, "iron_ingot", 1));
        RECIPES.put("gold_ingot_from_nuggets", new CraftRecipe(new String[]{"gold_nugget"}, new int[]{9}, "gold_ingot", 1));
        // Put again near the end of the block with identical values.
        RECIPES.put("netherite_ingot", new CraftRecipe(new String[]{"netherite_scrap", "gold_ingot"}, new int[]{4, 4}, "netherite_ingot", 1));

        // Block decompression
        RECIPES.put("coal_from_block", new CraftRecipe(new String[]{"coal_block"}, new int[]{1}, "coal", 9));
        RECIPES.put("iron_ingot_from_block", new CraftRecipe(new String[]{"iron_block"}, new int[]{1}, "iron_ingot", 9));
        RECIPES.put("gold_ingot_from_block", new CraftRecipe(new String[]{"gold_block"}, new int[]{1}, "gold_ingot", 9));
        RECIPES.put("diamond_from_block", new CraftRecipe(new String[]{"diamond_block"}, new int[]{1}, "diamond", 9));
        RECIPES.put("emerald_from_block", new CraftRecipe(new String[]{"emerald_block"}, new int[]{1}, "emerald", 9));
        RECIPES.put("lapis_lazuli_from_block", new CraftRecipe(new String[]{"lapis_block"}, new int[]{1}, "lapis_lazuli", 9));
        RECIPES.put("redstone_from_block", new CraftRecipe(new String[]{"redstone_block"}, new int[]{1}, "redstone", 9));
        RECIPES.put("copper_ingot_from_block", new CraftRecipe(new String[]{"copper_block"}, new int[]{1}, "copper_ingot", 9));
        RECIPES.put("raw_iron_from_block", new CraftRecipe(new String[]{"raw_iron_block"}, new int[]{1}, "raw_iron", 9));
        RECIPES.put("raw_gold_from_block", new CraftRecipe(new String[]{"raw_gold_block"}, new int[]{1}, "raw_gold", 9));
        RECIPES.put("netherite_ingot_from_block", new CraftRecipe(new String[]{"netherite_block"}, new int[]{1}, "netherite_ingot", 9));

        // Compressed blocks
        RECIPES.put("dried_kelp_block", new CraftRecipe(new String[]{"dried_kelp"}, new int[]{9}, "dried_kelp_block", 1));
        RECIPES.put("honey_block", new CraftRecipe(new String[]{"honey_bottle"}, new int[]{4}, "honey_block", 1));
        RECIPES.put("honeycomb_block", new CraftRecipe(new String[]{"honeycomb"}, new int[]{4}, "honeycomb_block", 1));
        RECIPES.put("slime_block", new CraftRecipe(new String[]{"slime_ball"}, new int[]{9}, "slime_block", 1));
        RECIPES.put("hay_block", new CraftRecipe(new String[]{"wheat"}, new int[]{9}, "hay_block", 1));
        RECIPES.put("bone_block", new CraftRecipe(new String[]{"bone_meal"}, new int[]{9}, "bone_block", 1));
        RECIPES.put("snow_block", new CraftRecipe(new String[]{"snowball"}, new int[]{4}, "snow_block", 1));
        RECIPES.put("packed_ice", new CraftRecipe(new String[]{"ice"}, new int[]{9}, "packed_ice", 1));
        // Two compression steps: 9 packed_ice per blue_ice and 9 ice per packed_ice. That is 81
        // ice per blue_ice.
        RECIPES.put("blue_ice", new CraftRecipe(new String[]{"packed_ice"}, new int[]{9}, "blue_ice", 1));
        RECIPES.put("quartz_block", new CraftRecipe(new String[]{"quartz"}, new int[]{4}, "quartz_block", 1));
        // The key has an "_item" suffix, but the output is "nether_bricks". No entry is keyed
        // plainly "nether_bricks", although nether_brick_fence below uses it as an ingredient.
        RECIPES.put("nether_bricks_item", new CraftRecipe(new String[]{"nether_brick"}, new int[]{4}, "nether_bricks", 1));
        RECIPES.put("prismarine", new CraftRecipe(new String[]{"prismarine_shard"}, new int[]{4}, "prismarine", 1));
        RECIPES.put("prismarine_bricks", new CraftRecipe(new String[]{"prismarine_shard"}, new int[]{9}, "prismarine_bricks", 1));
        RECIPES.put("dark_prismarine", new CraftRecipe(new String[]{"prismarine_shard", "black_dye"}, new int[]{8, 1}, "dark_prismarine", 1));
        RECIPES.put("sea_lantern", new CraftRecipe(new String[]{"prismarine_shard", "prismarine_crystals"}, new int[]{4, 5}, "sea_lantern", 1));
        RECIPES.put("glowstone", new CraftRecipe(new String[]{"glowstone_dust"}, new int[]{4}, "glowstone", 1));
        RECIPES.put("moss_carpet", new CraftRecipe(new String[]{"moss_block"}, new int[]{2}, "moss_carpet", 3));
        // packed_mud is made from 1 mud and 1 wheat. 4 mud bricks therefore cost 4 mud and 4 wheat
        // in total.
        RECIPES.put("mud_bricks", new CraftRecipe(new String[]{"packed_mud"}, new int[]{4}, "mud_bricks", 4));
        RECIPES.put("packed_mud", new CraftRecipe(new String[]{"mud", "wheat"}, new int[]{1, 1}, "packed_mud", 1));
        // The input to bamboo_planks above.
        RECIPES.put("bamboo_block", new CraftRecipe(new String[]{"bamboo"}, new int[]{9}, "bamboo_block", 1));

        // Doors, trapdoors, fences
        RECIPES.put("oak_door", new CraftRecipe(new String[]{"oak_planks"}, new int[]{6}, "oak_door", 3));
        RECIPES.put("spruce_door", new CraftRecipe(new String[]{"spruce_planks"}, new int[]{6}, "spruce_door", 3));
        RECIPES.put("birch_door", new CraftRecipe(new String[]{"birch_planks"}, new int[]{6}, "birch_door", 3));
        RECIPES.put("jungle_door", new CraftRecipe(new String[]{"jungle_planks"}, new int[]{6}, "jungle_door", 3));
        RECIPES.put("acacia_door", new CraftRecipe(new String[]{"acacia_planks"}, new int[]{6}, "acacia_door", 3));
        RECIPES.put("dark_oak_door", new CraftRecipe(new String[]{"dark_oak_planks"}, new int[]{6}, "dark_oak_door", 3));
        RECIPES.put("iron_door", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{6}, "iron_door", 3));
        // The generic "door" request always makes oak_door from generic planks. trapdoor, fence,
        // fence_gate, slab, stairs, sign and boat follow the same aliasing to the oak variant.
        RECIPES.put("door", new CraftRecipe(new String[]{"planks"}, new int[]{6}, "oak_door", 3));
        RECIPES.put("oak_trapdoor", new CraftRecipe(new String[]{"oak_planks"}, new int[]{6}, "oak_trapdoor", 2));
        RECIPES.put("iron_trapdoor", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{4}, "iron_trapdoor", 1));
        RECIPES.put("trapdoor", new CraftRecipe(new String[]{"planks"}, new int[]{6}, "oak_trapdoor", 2));
        RECIPES.put("oak_fence", new CraftRecipe(new String[]{"oak_planks", "stick"}, new int[]{4, 2}, "oak_fence", 3));
        RECIPES.put("fence", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{4, 2}, "oak_fence", 3));
        // Mixes two items: the nether_bricks block and the single nether_brick item.
        RECIPES.put("nether_brick_fence", new CraftRecipe(new String[]{"nether_bricks", "nether_brick"}, new int[]{4, 2}, "nether_brick_fence", 6));
        // The ingredient order is sticks first, unlike oak_fence. Counts stay aligned with their
        // own positions: 4 sticks and 2 planks.
        RECIPES.put("oak_fence_gate", new CraftRecipe(new String[]{"stick", "oak_planks"}, new int[]{4, 2}, "oak_fence_gate", 1));
        RECIPES.put("fence_gate", new CraftRecipe(new String[]{"stick", "planks"}, new int[]{4, 2}, "oak_fence_gate", 1));

        // Slabs & stairs
        RECIPES.put("oak_slab", new CraftRecipe(new String[]{"oak_planks"}, new int[]{3}, "oak_slab", 6));
        RECIPES.put("slab", new CraftRecipe(new String[]{"planks"}, new int[]{3}, "oak_slab", 6));
        RECIPES.put("stone_slab", new CraftRecipe(new String[]{"stone"}, new int[]{3}, "stone_slab", 6));
        RECIPES.put("cobblestone_slab", new CraftRecipe(new String[]{"cobblestone"}, new int[]{3}, "cobblestone_slab", 6));
        RECIPES.put("brick_slab", new CraftRecipe(new String[]{"bricks"}, new int[]{3}, "brick_slab", 6));
        RECIPES.put("oak_stairs", new CraftRecipe(new String[]{"oak_planks"}, new int[]{6}, "oak_stairs", 4));
        RECIPES.put("stairs", new CraftRecipe(new String[]{"planks"}, new int[]{6}, "oak_stairs", 4));
        RECIPES.put("stone_stairs", new CraftRecipe(new String[]{"stone"}, new int[]{6}, "stone_stairs", 4));
        RECIPES.put("cobblestone_stairs", new CraftRecipe(new String[]{"cobblestone"}, new int[]{6}, "cobblestone_stairs", 4));
        RECIPES.put("brick_stairs", new CraftRecipe(new String[]{"bricks"}, new int[]{6}, "brick_stairs", 4));
        RECIPES.put("cobblestone_wall", new CraftRecipe(new String[]{"cobblestone"}, new int[]{6}, "cobblestone_wall", 6));
        RECIPES.put("stone_brick_wall", new CraftRecipe(new String[]{"stone_bricks"}, new int[]{6}, "stone_brick_wall", 6));
        RECIPES.put("brick_wall", new CraftRecipe(new String[]{"bricks"}, new int[]{6}, "brick_wall", 6));

        // Buttons, pressure plates
        RECIPES.put("stone_pressure_plate", new CraftRecipe(new String[]{"stone"}, new int[]{2}, "stone_pressure_plate", 1));
        RECIPES.put("oak_pressure_plate", new CraftRecipe(new String[]{"oak_planks"}, new int[]{2}, "oak_pressure_plate", 1));
        RECIPES.put("heavy_weighted_pressure_plate", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{2}, "heavy_weighted_pressure_plate", 1));
        RECIPES.put("light_weighted_pressure_plate", new CraftRecipe(new String[]{"gold_ingot"}, new int[]{2}, "light_weighted_pressure_plate", 1));
        RECIPES.put("stone_button", new CraftRecipe(new String[]{"stone"}, new int[]{1}, "stone_button", 1));
        RECIPES.put("oak_button", new CraftRecipe(new String[]{"oak_planks"}, new int[]{1}, "oak_button", 1));

        // Stone variants & bricks
        RECIPES.put("stone_bricks", new CraftRecipe(new String[]{"stone"}, new int[]{4}, "stone_bricks", 4));
        RECIPES.put("bricks", new CraftRecipe(new String[]{"brick"}, new int[]{4}, "bricks", 1));
        RECIPES.put("sandstone", new CraftRecipe(new String[]{"sand"}, new int[]{4}, "sandstone", 1));
        RECIPES.put("red_sandstone", new CraftRecipe(new String[]{"red_sand"}, new int[]{4}, "red_sandstone", 1));
        RECIPES.put("cut_sandstone", new CraftRecipe(new String[]{"sandstone"}, new int[]{4}, "cut_sandstone", 4));
        RECIPES.put("chiseled_sandstone", new CraftRecipe(new String[]{"sandstone_slab"}, new int[]{2}, "chiseled_sandstone", 1));
        // The game makes smooth_stone in a furnace. It is stored here in the same 1 : 1 shape as a
        // crafting entry, and nothing in CraftRecipe marks it as smelted.
        RECIPES.put("smooth_stone", new CraftRecipe(new String[]{"stone"}, new int[]{1}, "smooth_stone", 1));
        RECIPES.put("polished_granite", new CraftRecipe(new String[]{"granite"}, new int[]{4}, "polished_granite", 4));
        RECIPES.put("polished_diorite", new CraftRecipe(new String[]{"diorite"}, new int[]{4}, "polished_diorite", 4));
        RECIPES.put("polished_andesite", new CraftRecipe(new String[]{"andesite"}, new int[]{4}, "polished_andesite", 4));
        // Deepslate chain: cobbled → polished → bricks → tiles, each step 4 in and 4 out.
        RECIPES.put("polished_deepslate", new CraftRecipe(new String[]{"cobbled_deepslate"}, new int[]{4}, "polished_deepslate", 4));
        RECIPES.put("deepslate_bricks", new CraftRecipe(new String[]{"polished_deepslate"}, new int[]{4}, "deepslate_bricks", 4));
        RECIPES.put("deepslate_tiles", new CraftRecipe(new String[]{"deepslate_bricks"}, new int[]{4}, "deepslate_tiles", 4));

        // Glass & panes
        RECIPES.put("glass_pane", new CraftRecipe(new String[]{"glass"}, new int[]{6}, "glass_pane", 16));
        RECIPES.put("white_stained_glass", new CraftRecipe(new String[]{"glass", "white_dye"}, new int[]{8, 1}, "white_stained_glass", 8));
        RECIPES.put("tinted_glass", new CraftRecipe(new String[]{"glass", "amethyst_shard"}, new int[]{1, 4}, "tinted_glass", 2));

        // Beds, carpets, wool
        RECIPES.put("white_bed", new CraftRecipe(new String[]{"white_wool", "planks"}, new int[]{3, 3}, "white_bed", 1));
        // Generic "bed" takes generic "wool" and always produces white_bed.
        RECIPES.put("bed", new CraftRecipe(new String[]{"wool", "planks"}, new int[]{3, 3}, "white_bed", 1));
        RECIPES.put("red_bed", new CraftRecipe(new String[]{"red_wool", "planks"}, new int[]{3, 3}, "red_bed", 1));
        // 4 string give 1 white_wool. A white_bed then costs 12 string plus 3 planks.
        RECIPES.put("white_wool", new CraftRecipe(new String[]{"string"}, new int[]{4}, "white_wool", 1));
        RECIPES.put("white_carpet", new CraftRecipe(new String[]{"white_wool"}, new int[]{2}, "white_carpet", 3));
        // 1 bone gives 3 bone_meal. Through white_dye below, that makes 3 white dye per bone.
        RECIPES.put("bone_meal", new CraftRecipe(new String[]{"bone"}, new int[]{1}, "bone_meal", 3));

        // Dyes
        RECIPES.put("white_dye", new CraftRecipe(new String[]{"bone_meal"}, new int[]{1}, "white_dye", 1));
        RECIPES.put("black_dye", new CraftRecipe(new String[]{"ink_sac"}, new int[]{1}, "black_dye", 1));
        RECIPES.put("red_dye", new CraftRecipe(new String[]{"poppy"}, new int[]{1}, "red_dye", 1));
        RECIPES.put("blue_dye", new CraftRecipe(new String[]{"lapis_lazuli"}, new int[]{1}, "blue_dye", 1));
        RECIPES.put("yellow_dye", new CraftRecipe(new String[]{"dandelion"}, new int[]{1}, "yellow_dye", 1));
        RECIPES.put("green_dye", new CraftRecipe(new String[]{"cactus"}, new int[]{1}, "green_dye", 1));
        // Two-dye mixes take 1 of each and yield 2. The inputs can themselves be mixes: gray_dye,
        // magenta_dye and light_gray_dye depend on other dye recipes.
        RECIPES.put("orange_dye", new CraftRecipe(new String[]{"red_dye", "yellow_dye"}, new int[]{1, 1}, "orange_dye", 2));
        RECIPES.put("purple_dye", new CraftRecipe(new String[]{"red_dye", "blue_dye"}, new int[]{1, 1}, "purple_dye", 2));
        RECIPES.put("cyan_dye", new CraftRecipe(new String[]{"blue_dye", "green_dye"}, new int[]{1, 1}, "cyan_dye", 2));
        // gray_dye is itself a mix of white and black. One light_gray craft therefore uses 1 white
        // plus half of a gray craft's output.
        RECIPES.put("light_gray_dye", new CraftRecipe(new String[]{"white_dye", "gray_dye"}, new int[]{1, 1}, "light_gray_dye", 2));
        RECIPES.put("gray_dye", new CraftRecipe(new String[]{"white_dye", "black_dye"}, new int[]{1, 1}, "gray_dye", 2));
        RECIPES.put("pink_dye", new CraftRecipe(new String[]{"red_dye", "white_dye"}, new int[]{1, 1}, "pink_dye", 2));
        RECIPES.put("lime_dye", new CraftRecipe(new String[]{"green_dye", "white_dye"}, new int[]{1, 1}, "lime_dye", 2));
        RECIPES.put("light_blue_dye", new CraftRecipe(new String[]{"blue_dye", "white_dye"}, new int[]{1, 1}, "light_blue_dye", 2));
        RECIPES.put("magenta_dye", new CraftRecipe(new String[]{"purple_dye", "pink_dye"}, new int[]{1, 1}, "magenta_dye", 2));
        RECIPES.put("brown_dye", new CraftRecipe(new String[]{"cocoa_beans"}, new int[]{1}, "brown_dye", 1));

        // Concrete
        RECIPES.put("white_concrete_powder", new CraftRecipe(new String[]{"white_dye", "sand", "gravel"}, new int[]{1, 4, 4}, "white_concrete_powder", 8));

        // Food
        RECIPES.put("bread", new CraftRecipe(new String[]{"wheat"}, new int[]{3}, "bread", 1));
        RECIPES.put("cookie", new CraftRecipe(new String[]{"wheat", "cocoa_beans"}, new int[]{2, 1}, "cookie", 8));
        // Uses 3 milk buckets per cake.
        RECIPES.put("cake", new CraftRecipe(new String[]{"wheat", "sugar", "egg", "milk_bucket"}, new int[]{3, 2, 1, 3}, "cake", 1));
        RECIPES.put("pumpkin_pie", new CraftRecipe(new String[]{"pumpkin", "sugar", "egg"}, new int[]{1, 1, 1}, "pumpkin_pie", 1));
        RECIPES.put("golden_apple", new CraftRecipe(new String[]{"gold_ingot", "apple"}, new int[]{8, 1}, "golden_apple", 1));
        RECIPES.put("golden_carrot", new CraftRecipe(new String[]{"gold_nugget", "carrot"}, new int[]{8, 1}, "golden_carrot", 1));
        RECIPES.put("sugar", new CraftRecipe(new String[]{"sugar_cane"}, new int[]{1}, "sugar", 1));
        RECIPES.put("mushroom_stew", new CraftRecipe(new String[]{"red_mushroom", "brown_mushroom", "bowl"}, new int[]{1, 1, 1}, "mushroom_stew", 1));
        RECIPES.put("rabbit_stew", new CraftRecipe(new String[]{"cooked_rabbit", "carrot", "baked_potato", "brown_mushroom", "bowl"}, new int[]{1, 1, 1, 1, 1}, "rabbit_stew", 1));
        RECIPES.put("beetroot_soup", new CraftRecipe(new String[]{"beetroot", "bowl"}, new int[]{6, 1}, "beetroot_soup", 1));
        RECIPES.put("suspicious_stew", new CraftRecipe(new String[]{"red_mushroom", "brown_mushroom", "bowl", "dandelion"}, new int[]{1, 1, 1, 1}, "suspicious_stew", 1));
        RECIPES.put("bowl", new CraftRecipe(new String[]{"planks"}, new int[]{3}, "bowl", 4));
        RECIPES.put("melon", new CraftRecipe(new String[]{"melon_slice"}, new int[]{9}, "melon", 1));
        RECIPES.put("pumpkin_seeds", new CraftRecipe(new String[]{"pumpkin"}, new int[]{1}, "pumpkin_seeds", 4));
        RECIPES.put("melon_seeds", new CraftRecipe(new String[]{"melon_slice"}, new int[]{1}, "melon_seeds", 1));

        // Buckets & vehicles
        RECIPES.put("bucket", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{3}, "bucket", 1));
        // In the game, filled buckets come from a liquid source, not a crafting grid. This table
        // still stores them as 1 empty bucket giving 1 filled bucket.
        RECIPES.put("water_bucket", new CraftRecipe(new String[]{"bucket"}, new int[]{1}, "water_bucket", 1));
        RECIPES.put("lava_bucket", new CraftRecipe(new String[]{"bucket"}, new int[]{1}, "lava_bucket", 1));
        RECIPES.put("minecart", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{5}, "minecart", 1));
        RECIPES.put("chest_minecart", new CraftRecipe(new String[]{"chest", "minecart"}, new int[]{1, 1}, "chest_minecart", 1));
        RECIPES.put("hopper_minecart", new CraftRecipe(new String[]{"hopper", "minecart"}, new int[]{1, 1}, "hopper_minecart", 1));
        RECIPES.put("tnt_minecart", new CraftRecipe(new String[]{"tnt", "minecart"}, new int[]{1, 1}, "tnt_minecart", 1));
        RECIPES.put("furnace_minecart", new CraftRecipe(new String[]{"furnace", "minecart"}, new int[]{1, 1}, "furnace_minecart", 1));
        RECIPES.put("rail", new CraftRecipe(new String[]{"iron_ingot", "stick"}, new int[]{6, 1}, "rail", 16));
        RECIPES.put("powered_rail", new CraftRecipe(new String[]{"gold_ingot", "stick", "redstone"}, new int[]{6, 1, 1}, "powered_rail", 6));
        RECIPES.put("detector_rail", new CraftRecipe(new String[]{"iron_ingot", "stone_pressure_plate", "redstone"}, new int[]{6, 1, 1}, "detector_rail", 6));
        RECIPES.put("activator_rail", new CraftRecipe(new String[]{"iron_ingot", "stick", "redstone_torch"}, new int[]{6, 2, 1}, "activator_rail", 6));
        RECIPES.put("oak_boat", new CraftRecipe(new String[]{"oak_planks"}, new int[]{5}, "oak_boat", 1));
        RECIPES.put("boat", new CraftRecipe(new String[]{"planks"}, new int[]{5}, "oak_boat", 1));
        RECIPES.put("oak_chest_boat", new CraftRecipe(new String[]{"oak_boat", "chest"}, new int[]{1, 1}, "oak_chest_boat", 1));
        RECIPES.put("saddle", new CraftRecipe(new String[]{"leather", "iron_ingot"}, new int[]{5, 2}, "saddle", 1));

        // Redstone items
        RECIPES.put("redstone_torch", new CraftRecipe(new String[]{"redstone", "stick"}, new int[]{1, 1}, "redstone_torch", 1));
        RECIPES.put("redstone_lamp", new CraftRecipe(new String[]{"glowstone", "redstone"}, new int[]{1, 4}, "redstone_lamp", 1));
        RECIPES.put("repeater", new CraftRecipe(new String[]{"redstone_torch", "redstone", "stone"}, new int[]{2, 1, 3}, "repeater", 1));
        RECIPES.put("comparator", new CraftRecipe(new String[]{"redstone_torch", "quartz", "stone"}, new int[]{3, 1, 3}, "comparator", 1));
        RECIPES.put("piston", new CraftRecipe(new String[]{"planks", "cobblestone", "iron_ingot", "redstone"}, new int[]{3, 4, 1, 1}, "piston", 1));
        RECIPES.put("sticky_piston", new CraftRecipe(new String[]{"piston", "slime_ball"}, new int[]{1, 1}, "sticky_piston", 1));
        RECIPES.put("observer", new CraftRecipe(new String[]{"cobblestone", "redstone", "quartz"}, new int[]{6, 2, 1}, "observer", 1));
        RECIPES.put("dropper", new CraftRecipe(new String[]{"cobblestone", "redstone"}, new int[]{7, 1}, "dropper", 1));
        RECIPES.put("dispenser", new CraftRecipe(new String[]{"cobblestone", "bow", "redstone"}, new int[]{7, 1, 1}, "dispenser", 1));
        RECIPES.put("hopper", new CraftRecipe(new String[]{"iron_ingot", "chest"}, new int[]{5, 1}, "hopper", 1));
        RECIPES.put("lever", new CraftRecipe(new String[]{"stick", "cobblestone"}, new int[]{1, 1}, "lever", 1));
        RECIPES.put("tripwire_hook", new CraftRecipe(new String[]{"iron_ingot", "stick", "planks"}, new int[]{1, 1, 1}, "tripwire_hook", 2));
        RECIPES.put("daylight_detector", new CraftRecipe(new String[]{"glass", "quartz", "slab"}, new int[]{3, 3, 3}, "daylight_detector", 1));
        RECIPES.put("target", new CraftRecipe(new String[]{"redstone", "hay_block"}, new int[]{4, 1}, "target", 1));
        RECIPES.put("note_block", new CraftRecipe(new String[]{"planks", "redstone"}, new int[]{8, 1}, "note_block", 1));
        RECIPES.put("jukebox", new CraftRecipe(new String[]{"planks", "diamond"}, new int[]{8, 1}, "jukebox", 1));
        RECIPES.put("tnt", new CraftRecipe(new String[]{"gunpowder", "sand"}, new int[]{5, 4}, "tnt", 1));
        // Replaced by the second "crafter" put in the misc section, which names "redstone" instead
        // of "redstone_dust". Only that later ingredient list is ever looked up.
        RECIPES.put("crafter", new CraftRecipe(new String[]{"iron_ingot", "crafting_table", "redstone_dust", "dropper"}, new int[]{5, 1, 2, 1}, "crafter", 1));

        // Utility blocks
        RECIPES.put("anvil", new CraftRecipe(new String[]{"iron_block", "iron_ingot"}, new int[]{3, 4}, "anvil", 1));
        RECIPES.put("enchanting_table", new CraftRecipe(new String[]{"obsidian", "diamond", "book"}, new int[]{4, 2, 1}, "enchanting_table", 1));
        RECIPES.put("beacon", new CraftRecipe(new String[]{"glass", "nether_star", "obsidian"}, new int[]{5, 1, 3}, "beacon", 1));
        RECIPES.put("grindstone", new CraftRecipe(new String[]{"stick", "stone_slab", "planks"}, new int[]{2, 1, 2}, "grindstone", 1));
        RECIPES.put("smithing_table", new CraftRecipe(new String[]{"iron_ingot", "planks"}, new int[]{2, 4}, "smithing_table", 1));
        RECIPES.put("stonecutter", new CraftRecipe(new String[]{"iron_ingot", "stone"}, new int[]{1, 3}, "stonecutter", 1));
        RECIPES.put("loom", new CraftRecipe(new String[]{"string", "planks"}, new int[]{2, 2}, "loom", 1));
        RECIPES.put("cartography_table", new CraftRecipe(new String[]{"paper", "planks"}, new int[]{2, 4}, "cartography_table", 1));
        RECIPES.put("fletching_table", new CraftRecipe(new String[]{"flint", "planks"}, new int[]{2, 4}, "fletching_table", 1));
        RECIPES.put("composter", new CraftRecipe(new String[]{"slab"}, new int[]{7}, "composter", 1));
        RECIPES.put("lectern", new CraftRecipe(new String[]{"slab", "bookshelf"}, new int[]{4, 1}, "lectern", 1));
        RECIPES.put("beehive", new CraftRecipe(new String[]{"planks", "honeycomb"}, new int[]{6, 3}, "beehive", 1));
        RECIPES.put("lodestone", new CraftRecipe(new String[]{"chiseled_stone_bricks", "netherite_ingot"}, new int[]{8, 1}, "lodestone", 1));
        RECIPES.put("respawn_anchor", new CraftRecipe(new String[]{"crying_obsidian", "glowstone"}, new int[]{6, 3}, "respawn_anchor", 1));
        RECIPES.put("conduit", new CraftRecipe(new String[]{"nautilus_shell", "heart_of_the_sea"}, new int[]{8, 1}, "conduit", 1));
        RECIPES.put("compass", new CraftRecipe(new String[]{"iron_ingot", "redstone"}, new int[]{4, 1}, "compass", 1));
        RECIPES.put("recovery_compass", new CraftRecipe(new String[]{"compass", "echo_shard"}, new int[]{1, 8}, "recovery_compass", 1));
        RECIPES.put("clock", new CraftRecipe(new String[]{"gold_ingot", "redstone"}, new int[]{4, 1}, "clock", 1));
        RECIPES.put("map", new CraftRecipe(new String[]{"paper", "compass"}, new int[]{8, 1}, "map", 1));

        // Lighting
        RECIPES.put("lantern", new CraftRecipe(new String[]{"iron_nugget", "torch"}, new int[]{8, 1}, "lantern", 1));
        RECIPES.put("soul_lantern", new CraftRecipe(new String[]{"iron_nugget", "soul_torch"}, new int[]{8, 1}, "soul_lantern", 1));
        RECIPES.put("campfire", new CraftRecipe(new String[]{"stick", "coal", "log"}, new int[]{3, 1, 3}, "campfire", 1));
        RECIPES.put("soul_campfire", new CraftRecipe(new String[]{"stick", "soul_sand", "log"}, new int[]{3, 1, 3}, "soul_campfire", 1));
        RECIPES.put("candle", new CraftRecipe(new String[]{"string", "honeycomb"}, new int[]{1, 1}, "candle", 1));
        RECIPES.put("jack_o_lantern", new CraftRecipe(new String[]{"carved_pumpkin", "torch"}, new int[]{1, 1}, "jack_o_lantern", 1));
        RECIPES.put("end_rod", new CraftRecipe(new String[]{"blaze_rod", "popped_chorus_fruit"}, new int[]{1, 1}, "end_rod", 4));
        RECIPES.put("chain", new CraftRecipe(new String[]{"iron_nugget", "iron_ingot"}, new int[]{2, 1}, "chain", 1));
        RECIPES.put("iron_bars", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{6}, "iron_bars", 16));

        // Misc items
        RECIPES.put("paper", new CraftRecipe(new String[]{"sugar_cane"}, new int[]{3}, "paper", 3));
        RECIPES.put("book", new CraftRecipe(new String[]{"paper", "leather"}, new int[]{3, 1}, "book", 1));
        RECIPES.put("bookshelf", new CraftRecipe(new String[]{"planks", "book"}, new int[]{6, 3}, "bookshelf", 1));
        RECIPES.put("book_and_quill", new CraftRecipe(new String[]{"book", "ink_sac", "feather"}, new int[]{1, 1, 1}, "writable_book", 1));
        RECIPES.put("oak_sign", new CraftRecipe(new String[]{"oak_planks", "stick"}, new int[]{6, 1}, "oak_sign", 3));
        RECIPES.put("sign", new CraftRecipe(new String[]{"planks", "stick"}, new int[]{6, 1}, "oak_sign", 3));
        // Needs a specific stripped log and 2 chains. chain is a recipe of 2 nuggets and 1 ingot.
        RECIPES.put("oak_hanging_sign", new CraftRecipe(new String[]{"chain", "stripped_oak_log"}, new int[]{2, 6}, "oak_hanging_sign", 6));
        RECIPES.put("item_frame", new CraftRecipe(new String[]{"stick", "leather"}, new int[]{8, 1}, "item_frame", 1));
        RECIPES.put("glow_item_frame", new CraftRecipe(new String[]{"item_frame", "glow_ink_sac"}, new int[]{1, 1}, "glow_item_frame", 1));
        RECIPES.put("painting", new CraftRecipe(new String[]{"stick", "wool"}, new int[]{8, 1}, "painting", 1));
        RECIPES.put("armor_stand", new CraftRecipe(new String[]{"stick", "smooth_stone_slab"}, new int[]{6, 1}, "armor_stand", 1));
        RECIPES.put("flower_pot", new CraftRecipe(new String[]{"brick"}, new int[]{3}, "flower_pot", 1));
        RECIPES.put("shears", new CraftRecipe(new String[]{"iron_ingot"}, new int[]{2}, "shears", 1));
        RECIPES.put("lead", new CraftRecipe(new String[]{"string", "slime_ball"}, new int[]{4, 1}, "lead", 2));
        RECIPES.put("name_tag", new CraftRecipe(new String[]{"paper", "string"}, new int[]{1, 1}, "name_tag", 1));
        RECIPES.put("fishing_rod", new CraftRecipe(new String[]{"stick", "string"}, new int[]{3, 2}, "fishing_rod", 1));
        RECIPES.put("carrot_on_a_stick", new CraftRecipe(new String[]{"fishing_rod", "carrot"}, new int[]{1, 1}, "carrot_on_a_stick", 1));
        RECIPES.put("warped_fungus_on_a_stick", new CraftRecipe(new String[]{"fishing_rod", "warped_fungus"}, new int[]{1, 1}, "warped_fungus_on_a_stick", 1));
        RECIPES.put("spyglass", new CraftRecipe(new String[]{"copper_ingot", "amethyst_shard"}, new int[]{2, 1}, "spyglass", 1));
        RECIPES.put("lightning_rod", new CraftRecipe(new String[]{"copper_ingot"}, new int[]{3}, "lightning_rod", 1));
        RECIPES.put("brush", new CraftRecipe(new String[]{"feather", "copper_ingot", "stick"}, new int[]{1, 1, 1}, "brush", 1));
        RECIPES.put("chiseled_bookshelf", new CraftRecipe(new String[]{"planks", "slab"}, new int[]{6, 3}, "chiseled_bookshelf", 1));
        RECIPES.put("decorated_pot", new CraftRecipe(new String[]{"brick"}, new int[]{4}, "decorated_pot", 1));
        RECIPES.put("mace", new CraftRecipe(new String[]{"breeze_rod", "heavy_core"}, new int[]{1, 1}, "mace", 1));
        RECIPES.put("wolf_armor", new CraftRecipe(new String[]{"armadillo_scute"}, new int[]{6}, "wolf_armor", 1));
        // Overrides the earlier crafter entry. Its position in iteration stays where that first
        // put placed it.
        RECIPES.put("crafter", new CraftRecipe(new String[]{"iron_ingot", "crafting_table", "redstone", "dropper"}, new int[]{5, 1, 2, 1}, "crafter", 1));
        RECIPES.put("copper_door", new CraftRecipe(new String[]{"copper_ingot"}, new int[]{6}, "copper_door", 3));
        RECIPES.put("copper_trapdoor", new CraftRecipe(new String[]{"copper_ingot"}, new int[]{4}, "copper_trapdoor", 2));
        RECIPES.put("copper_grate", new CraftRecipe(new String[]{"copper_block"}, new int[]{4}, "copper_grate", 4));
        RECIPES.put("copper_bulb", new CraftRecipe(new String[]{"copper_block", "blaze_rod", "redstone"}, new int[]{3, 1, 1}, "copper_bulb", 4));
        // Input is a slab that no key in this table produces.
        RECIPES.put("chiseled_copper", new CraftRecipe(new String[]{"cut_copper_slab"}, new int[]{2}, "chiseled_copper", 1));
        RECIPES.put("tuff_bricks", new CraftRecipe(new String[]{"polished_tuff"}, new int[]{4}, "tuff_bricks", 4));
        RECIPES.put("polished_tuff", new CraftRecipe(new String[]{"tuff"}, new int[]{4}, "polished_tuff", 4));
        RECIPES.put("tuff_slab", new CraftRecipe(new String[]{"tuff"}, new int[]{3}, "tuff_slab", 6));
        RECIPES.put("tuff_stairs", new CraftRecipe(new String[]{"tuff"}, new int[]{6}, "tuff_stairs", 4));
        RECIPES.put("tuff_wall", new CraftRecipe(new String[]{"tuff"}, new int[]{6}, "tuff_wall", 6));
        RECIPES.put("polished_tuff_slab", new CraftRecipe(new String[]{"polished_tuff"}, new int[]{3}, "polished_tuff_slab", 6));
        RECIPES.put("polished_tuff_stairs", new CraftRecipe(new String[]{"polished_tuff"}, new int[]{6}, "polished_tuff_stairs", 4));
        RECIPES.put("polished_tuff_wall", new CraftRecipe(new String[]{"polished_tuff"}, new int[]{6}, "polished_tuff_wall", 6));
        RECIPES.put("tuff_brick_slab", new CraftRecipe(new String[]{"tuff_bricks"}, new int[]{3}, "tuff_brick_slab", 6));
        RECIPES.put("tuff_brick_stairs", new CraftRecipe(new String[]{"tuff_bricks"}, new int[]{6}, "tuff_brick_stairs", 4));
        RECIPES.put("tuff_brick_wall", new CraftRecipe(new String[]{"tuff_bricks"}, new int[]{6}, "tuff_brick_wall", 6));
        RECIPES.put("chiseled_tuff", new CraftRecipe(new String[]{"tuff_slab"}, new int[]{2}, "chiseled_tuff", 1));
        RECIPES.put("chiseled_tuff_bricks", new CraftRecipe(new String[]{"tuff_brick_slab"}, new int[]{2}, "chiseled_tuff_bricks", 1));
        RECIPES.put("wind_charge", new CraftRecipe(new String[]{"breeze_rod"}, new int[]{1}, "wind_charge", 4));
        // From here on, most keys repeat entries defined earlier. Each put replaces the value but
        // not the map position, so edits to those recipes must be made here, or the earlier copy
        // removed.
        RECIPES.put("blaze_powder", new CraftRecipe(new String[]{"blaze_rod"}, new int[]{1}, "blaze_powder", 2));
        RECIPES.put("magma_cream", new CraftRecipe(new String[]{"blaze_powder", "slime_ball"}, new int[]{1, 1}, "magma_cream", 1));
        RECIPES.put("fermented_spider_eye", new CraftRecipe(new String[]{"spider_eye", "sugar", "brown_mushroom"}, new int[]{1, 1, 1}, "fermented_spider_eye", 1));
        RECIPES.put("glistering_melon_slice", new CraftRecipe(new String[]{"gold_nugget", "melon_slice"}, new int[]{8, 1}, "glistering_melon_slice", 1));
        RECIPES.put("golden_carrot", new CraftRecipe(new String[]{"gold_nugget", "carrot"}, new int[]{8, 1}, "golden_carrot", 1));
        RECIPES.put("fire_charge", new CraftRecipe(new String[]{"blaze_powder", "coal", "gunpowder"}, new int[]{1, 1, 1}, "fire_charge", 3));
        RECIPES.put("glass_bottle", new CraftRecipe(new String[]{"glass"}, new int[]{3}, "glass_bottle", 3));
        RECIPES.put("spectral_arrow", new CraftRecipe(new String[]{"glowstone_dust", "arrow"}, new int[]{4, 1}, "spectral_arrow", 2));
        // Ingredient order differs from the earlier ender_eye entry, but the names and counts are
        // the same.
        RECIPES.put("ender_eye", new CraftRecipe(new String[]{"blaze_powder", "ender_pearl"}, new int[]{1, 1}, "ender_eye", 1));
        RECIPES.put("eye_of_ender", new CraftRecipe(new String[]{"blaze_powder", "ender_pearl"}, new int[]{1, 1}, "ender_eye", 1));
        RECIPES.put("end_crystal", new CraftRecipe(new String[]{"glass", "ender_eye", "ghast_tear"}, new int[]{7, 1, 1}, "end_crystal", 1));
        RECIPES.put("beacon", new CraftRecipe(new String[]{"glass", "nether_star", "obsidian"}, new int[]{5, 1, 3}, "beacon", 1));
        RECIPES.put("conduit", new CraftRecipe(new String[]{"nautilus_shell", "heart_of_the_sea"}, new int[]{8, 1}, "conduit", 1));
        RECIPES.put("respawn_anchor", new CraftRecipe(new String[]{"crying_obsidian", "glowstone"}, new int[]{6, 3}, "respawn_anchor", 1));
        RECIPES.put("lodestone", new CraftRecipe(new String[]{"chiseled_stone_bricks", "netherite_ingot"}, new int[]{8, 1}, "lodestone", 1));
        RECIPES.put("netherite_ingot", new CraftRecipe(new String[]{"netherite_scrap", "gold_ingot"}, new int[]{4, 4}, "netherite_ingot", 1));
        // The game produces this by smelting. The table stores it in crafting form: 1 oak_log
        // gives 1 charcoal, with no fuel counted. Only oak_log is accepted.
        RECIPES.put("charcoal", new CraftRecipe(new String[]{"oak_log"}, new int[]{1}, "charcoal", 1));
        // Smelting in the game; 1 sand gives 1 glass here, and no fuel is recorded.
        RECIPES.put("glass", new CraftRecipe(new String[]{"sand"}, new int[]{1}, "glass", 1));
        // Raw ore to ingot, 1 : 1. copper_ingot below sits under its plain name, whereas iron and
        // gold use a "_from_raw" key.
        RECIPES.put("iron_ingot_from_raw", new CraftRecipe(new String[]{"raw_iron"}, new int[]{1}, "iron_ingot", 1));
        RECIPES.put("gold_ingot_from_raw", new CraftRecipe(new String[]{"raw_gold"}, new int[]{1}, "gold_ingot", 1));
        RECIPES.put("copper_ingot", new CraftRecipe(new String[]{"raw_copper"}, new int[]{1}, "copper_ingot", 1));
    }

    // Item type mapping for NPC responses
    private static final String[][] THANK_MESSAGES = {
        {"sword", "Thanks! This sword will come in handy!", "Nice blade! I'll keep us safe with this!", "Ooh, a new sword! Let's go fight something!"},
        {"axe", "Thanks for the axe! Ready to chop!", "Nice axe! Wood chopping just got easier!", "Thanks! This axe is great!"},
        {"pickaxe", "Thanks! Time to mine!", "Nice pick! Let's find some ores!", "Ooh, a new pickaxe! I love mining!"},
        {"shovel", "Thanks! Digging time!", "Nice shovel! Sand and gravel don't stand a chance!"},
        {"bow", "Thanks for the bow! I'll keep enemies at range!", "Nice bow! *draws string* Ready!"},
        {"shield", "Thanks! I feel safer already!", "Nice shield! I'll block those creepers!"},
        {"helmet", "Thanks! My head feels safer now!", "Nice helmet! Looking good!"},
        {"chestplate", "Thanks for the armor! I'm well protected now!", "Ooh, nice chestplate! Bring it on, mobs!"},
        {"leggings", "Thanks! Full armor set is coming together!", "Nice pants! Very fashionable AND protective!"},
        {"boots", "Thanks for the boots! No more stubbed toes!", "Nice boots! Ready to adventure!"},
        {"totem", "A totem of undying! Thanks, I'll treasure this!", "Wow, thanks! This could save my life!"},
        {"elytra", "Elytra! I can FLY! Thank you so much!", "Wings! This is the best gift ever!"},
        {"food", "Thanks for the food! I was getting hungry!", "Yum, thanks! That'll keep my hunger up!"},
        {"arrow", "Thanks for the arrows! My quiver was getting low!", "Nice, more arrows! Pew pew!"},
        {"torch", "Thanks for the torches! I hate the dark!", "More torches! The caves won't know what hit them!"},
    };

    /**
     * Shared and unseeded, so reply picks differ between runs. Each THANK_MESSAGES row holds its
     * keyword at index 0, followed by two or three replies. A reply index must fall in 1 ..
     * row.length - 1. The "sword" row has length 4, which gives 1 + nextInt(3). The keyword "axe"
     * is a substring of "pickaxe" and comes first in the array, so a substring match over the rows
     * in order reaches the axe row before the pickaxe row.
     */
    private static final Random thankRandom = new Random();

    // Blocks that shovels can break
    private static final Set<String> SHOVEL_BLOCKS = Set.of(
        "sand", "red_sand", "gravel", "dirt", "grass_block", "coarse_dirt", "podzol",
        "clay", "soul_sand", "soul_soil", "mycelium", "rooted_dirt", "mud",
        "farmland", "dirt_path", "snow", "snow_block", "powder_snow"
    );

    // Blocks that axes can break
    private static final Set<String> AXE_BLOCKS = Set.of(
        "oak_log", "birch_log", "spruce_log", "jungle_log", "acacia_log", "dark_oak_log",
        "mangrove_log", "cherry_log", "oak_planks", "birch_planks", "spruce_planks",
        "jungle_planks", "acacia_planks", "dark_oak_planks", "bookshelf", "chest",
        "crafting_table", "barrel", "pumpkin", "melon"
    );

    // Blocks that can be broken by hand (fast)
    private static final Set<String> HAND_BREAK_BLOCKS = Set.of(
        "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
        "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
        "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony", "wither_rose",
        "torchflower", "flower"
    );

    // Blocks suitable for PILLAR/BRIDGE material
    private static final Set<String> BRIDGE_BLOCKS = Set.of(
        "cobblestone", "cobbled_deepslate", "dirt", "gravel", "andesite", "diorite",
        "granite", "stone", "deepslate", "tuff", "netherrack", "sand", "sandstone",
        "dripstone_block", "calcite", "basalt", "mud"
    );

    // Item strings with maximum enchantments, keyed by item type
    private static final Map<String, String> MAX_ENCHANTED_ITEMS = new java.util.LinkedHashMap<>();
    static {
        // Armor - netherite with max enchantments
        MAX_ENCHANTED_ITEMS.put("helmet", "minecraft:netherite_helmet[minecraft:enchantments={levels:{protection:4,aqua_affinity:1,respiration:3,unbreaking:3,mending:1,thorns:3}}]");
        // Each value uses the item-argument syntax of the game's commands: a namespaced item id,
        // then data components in brackets with enchantment levels keyed by bare enchantment id.
        // DEFAULT_KITS reads these through get. A renamed or missing key returns null, which
        // List.of rejects with NullPointerException during class load. Keys here and in the kits
        // must therefore stay in step, and this static block must stay above the kits block.
        MAX_ENCHANTED_ITEMS.put("chestplate", "minecraft:netherite_chestplate[minecraft:enchantments={levels:{protection:4,unbreaking:3,mending:1,thorns:3}}]");
        MAX_ENCHANTED_ITEMS.put("leggings", "minecraft:netherite_leggings[minecraft:enchantments={levels:{protection:4,swift_sneak:3,unbreaking:3,mending:1}}]");
        // Depth Strider and Frost Walker are mutually exclusive in the game. These boots carry
        // Depth Strider only.
        MAX_ENCHANTED_ITEMS.put("boots", "minecraft:netherite_boots[minecraft:enchantments={levels:{protection:4,depth_strider:3,feather_falling:4,unbreaking:3,mending:1}}]");

        // Weapons - max damage
        MAX_ENCHANTED_ITEMS.put("sword", "minecraft:netherite_sword[minecraft:enchantments={levels:{sharpness:5,looting:3,fire_aspect:2,sweeping_edge:3,unbreaking:3,mending:1}}]");
        // Infinity and Mending are mutually exclusive in the game, so this bow has Infinity
        // without Mending. Infinity still needs at least one arrow in the inventory.
        MAX_ENCHANTED_ITEMS.put("bow", "minecraft:bow[minecraft:enchantments={levels:{power:5,flame:1,infinity:1,unbreaking:3}}]");
        // Multishot excludes Piercing in the game.
        MAX_ENCHANTED_ITEMS.put("crossbow", "minecraft:crossbow[minecraft:enchantments={levels:{multishot:1,unbreaking:3,mending:1}}]");
        // Riptide excludes both Loyalty and Channeling in the game, so it is left off.
        MAX_ENCHANTED_ITEMS.put("trident", "minecraft:trident[minecraft:enchantments={levels:{loyalty:3,channeling:1,unbreaking:3,mending:1}}]");
        MAX_ENCHANTED_ITEMS.put("mace", "minecraft:mace[minecraft:enchantments={levels:{density:5,unbreaking:3,mending:1}}]");

        // Tools - efficiency and fortune/silk touch
        MAX_ENCHANTED_ITEMS.put("pickaxe", "minecraft:netherite_pickaxe[minecraft:enchantments={levels:{efficiency:5,fortune:3,unbreaking:3,mending:1}}]");
        // Fortune and Silk Touch cannot share one tool in the game, so each choice is a separate
        // key. The mining kit gives both pickaxes.
        MAX_ENCHANTED_ITEMS.put("pickaxe_silk", "minecraft:netherite_pickaxe[minecraft:enchantments={levels:{efficiency:5,silk_touch:1,unbreaking:3,mending:1}}]");
        // Sharpness goes on the axe as well, alongside Efficiency.
        MAX_ENCHANTED_ITEMS.put("axe", "minecraft:netherite_axe[minecraft:enchantments={levels:{efficiency:5,sharpness:5,unbreaking:3,mending:1}}]");
        MAX_ENCHANTED_ITEMS.put("shovel", "minecraft:netherite_shovel[minecraft:enchantments={levels:{efficiency:5,fortune:3,unbreaking:3,mending:1}}]");
        MAX_ENCHANTED_ITEMS.put("hoe", "minecraft:netherite_hoe[minecraft:enchantments={levels:{efficiency:5,fortune:3,unbreaking:3,mending:1}}]");

        // Utility
        MAX_ENCHANTED_ITEMS.put("shield", "minecraft:shield[minecraft:enchantments={levels:{unbreaking:3,mending:1}}]");
        MAX_ENCHANTED_ITEMS.put("elytra", "minecraft:elytra[minecraft:enchantments={levels:{unbreaking:3,mending:1}}]");
        MAX_ENCHANTED_ITEMS.put("fishing_rod", "minecraft:fishing_rod[minecraft:enchantments={levels:{luck_of_the_sea:3,lure:3,unbreaking:3,mending:1}}]");
    }

    // Kit definitions - each kit is a list of items to give
    private static final Map<String, java.util.List<String>> DEFAULT_KITS = new java.util.LinkedHashMap<>();
    static {
        // DEFAULT KIT: The whole enchanted gear set
        DEFAULT_KITS.put("default", java.util.List.of(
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

        // MINING KIT: Pickaxes (fortune + silk), torches, food
        DEFAULT_KITS.put("mining", java.util.List.of(
            MAX_ENCHANTED_ITEMS.get("pickaxe"),         // Fortune
            MAX_ENCHANTED_ITEMS.get("pickaxe_silk"),    // Silk touch
            MAX_ENCHANTED_ITEMS.get("shovel"),          // Fortune
            "minecraft:torch 64",
            "minecraft:torch 64",
            "minecraft:golden_carrot 64",
            "minecraft:water_bucket",
            "minecraft:totem_of_undying",
            MAX_ENCHANTED_ITEMS.get("shield")
        ));

        // FIGHTING KIT: Best armor, weapons, bow
        DEFAULT_KITS.put("fighting", java.util.List.of(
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

        // EXPLORATION KIT: Elytra, fireworks, compass, food
        DEFAULT_KITS.put("exploration", java.util.List.of(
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

        // BUILDING KIT: Blocks and utility blocks
        DEFAULT_KITS.put("building", java.util.List.of(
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

    // Infested blocks that may hide silverfish
    private static final Set<class_2248> INFESTED_BLOCKS = Set.of(
        class_2246.field_10277,
        class_2246.field_10492,
        class_2246.field_10387,
        class_2246.field_10480,
        class_2246.field_10100,
        class_2246.field_10176,
        class_2246.field_29224
    );

}
