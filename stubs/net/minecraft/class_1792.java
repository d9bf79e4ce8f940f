// Stand-in for the game class net.minecraft.class_1792 (item): an item type that registers itself as minecraft:<id>; stack size, durability and tool kind come from its id.
package net.minecraft;

import java.util.Map;

public class class_1792 implements class_1935 {
    // Tool tiers: durability, mining speed and harvest level, in the same order.
    private static final String[] TIERS = {"wooden", "golden", "stone", "copper", "iron", "diamond", "netherite"};
    private static final int[] TIER_USES = {59, 32, 131, 190, 250, 1561, 2031};
    private static final float[] TIER_SPEED = {2, 12, 4, 5, 6, 8, 9};
    private static final int[] TIER_LEVEL = {0, 0, 1, 1, 2, 3, 4};
    // Armour: durability factor per material, base durability per piece.
    private static final Map<String, Integer> ARMOUR = Map.of("leather", 5, "chainmail", 15, "iron", 15,
            "golden", 7, "copper", 11, "diamond", 33, "netherite", 37);
    private static final Map<String, Integer> PIECES = Map.of("helmet", 11, "chestplate", 16, "leggings", 15, "boots", 13);
    private static final Map<String, Integer> OTHER_USES = Map.ofEntries(Map.entry("bow", 384),
            Map.entry("crossbow", 465), Map.entry("shield", 336), Map.entry("trident", 250),
            Map.entry("fishing_rod", 64), Map.entry("shears", 238), Map.entry("flint_and_steel", 64),
            Map.entry("elytra", 432), Map.entry("mace", 500), Map.entry("brush", 64),
            Map.entry("turtle_helmet", 275), Map.entry("carrot_on_a_stick", 25));

    private final String id;
    private final String toolKind;
    private final int tier;
    private final int maxDamage;
    private final int maxCount;

    public class_1792(String id) {
        this.id = id;
        int cut = id.lastIndexOf('_');
        String head = cut < 0 ? "" : id.substring(0, cut), tail = id.substring(cut + 1);
        int t = java.util.Arrays.asList(TIERS).indexOf(head);
        boolean tool = t >= 0 && tail.matches("pickaxe|axe|shovel|hoe|sword");
        this.toolKind = tool ? tail : id.equals("shears") ? "shears" : null;
        this.tier = tool ? t : -1;
        if (tool) maxDamage = TIER_USES[t];
        else if (ARMOUR.containsKey(head) && PIECES.containsKey(tail)) maxDamage = ARMOUR.get(head) * PIECES.get(tail);
        else maxDamage = OTHER_USES.getOrDefault(id, 0);
        // Written books stack to 1 here, while the game stacks them to 16.
        if (maxDamage > 0 || id.matches(".*(_bucket|potion|_bed|minecart|_boat|_raft|_horse_armor)|music_disc_.*"
                + "|enchanted_book|saddle|cake|totem_of_undying|writable_book|written_book|spyglass|bundle")) maxCount = 1;
        else if (id.matches("ender_pearl|(blue_|brown_)?egg|snowball|bucket|honey_bottle|armor_stand|.*_sign|.*_banner")) maxCount = 16;
        else maxCount = 64;
        // Registers itself on construction; the game's item constructor takes settings and leaves
        // registering to the caller.
        class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), this);
    }

    @Override
    public class_1792 method_8389() { return this; }

    public int method_7882() { return maxCount; }

    public int stubMaxCount() { return maxCount; }

    int stubMaxDamage() { return maxDamage; }

    // "pickaxe", "axe", "shovel", "hoe", "sword", "shears", or null for anything else.
    String stubToolKind() { return toolKind; }

    float stubToolSpeed() { return tier < 0 ? 1f : TIER_SPEED[tier]; }

    int stubToolLevel() { return tier < 0 ? 0 : TIER_LEVEL[tier]; }

    // The tool that mines a block quickly, from the block's id.
    static String stubToolFor(String block) {
        if (block.matches(".*(stone|ore|cobble|deepslate|andesite|diorite|granite|brick|obsidian|netherrack|basalt|terracotta"
                + "|furnace|smoker|anvil|iron_|gold_block|diamond_block|emerald_block|lapis_block|redstone_block|coal_block"
                + "|copper|tuff|calcite|prismarine|quartz|purpur|ice|rail|lantern|cauldron|hopper|dripstone|amethyst|magma"
                + "|observer|dispenser|dropper|spawner|bell|grindstone|enchanting_table|brewing_stand|ancient_debris"
                + "|netherite_block|anchor|lodestone|ender_chest).*")) return "pickaxe";
        if (block.matches(".*concrete_powder.*")) return "shovel";
        if (block.matches(".*concrete.*")) return "pickaxe";
        if (block.matches(".*(log|wood|planks|stem|hyphae|chest|crafting_table|door|fence|sign|barrel|bookshelf|ladder"
                + "|campfire|jukebox|note_block|pumpkin|melon|bamboo|mushroom_block|beehive|bee_nest|loom|composter"
                + "|_table|lectern|cocoa|vine).*")) return "axe";
        if (block.matches(".*(dirt|grass_block|sand|gravel|clay|snow|farmland|podzol|mycelium|soul_soil|mud).*")) return "shovel";
        if (block.matches(".*(leaves|hay_block|sculk|sponge|moss_block|wart_block|shroomlight|target|dried_kelp_block).*")) return "hoe";
        return null;
    }

    // Harvest level a pickaxe needs to get drops from a block.
    static int stubLevelFor(String block) {
        if (block.matches(".*(obsidian|ancient_debris|netherite_block|respawn_anchor).*")) return 3;
        if (block.matches("(deepslate_)?(diamond|gold|emerald|redstone)_ore|(diamond|gold|emerald|raw_gold)_block")) return 2;
        // Copper blocks fall to level 0 here, while the game needs a stone pickaxe for them too.
        if (block.matches("(deepslate_)?(iron|copper|lapis)_ore|(iron|lapis|raw_iron|raw_copper)_block")) return 1;
        return 0;
    }

    @Override
    public String toString() { return "minecraft:" + id; }
}
