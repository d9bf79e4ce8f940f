// Stand-in for the game class net.minecraft.class_1802 (item constants): registers the items the mod names, a set of common
// plain items, then a block item for every registered block that has no item yet.
package net.minecraft;

import java.util.ArrayList;
import java.util.Map;

public final class class_1802 {
    private class_1802() {}

    // Items that place a block under another id; the wheat item places none.
    private static final Map<String, String> PLACES = Map.of("wheat_seeds", "wheat", "carrot", "carrots",
            "potato", "potatoes", "beetroot_seeds", "beetroots");

    static {
        class_2246.field_10124.getClass(); // load the blocks before making block items
    }

    public static final class_1792 field_8162 = item("air");
    public static final class_1792 field_8831 = item("dirt");
    public static final class_1792 field_20391 = item("stone");
    public static final class_1792 field_20394 = item("granite");
    public static final class_1792 field_20401 = item("diorite");
    public static final class_1792 field_20407 = item("andesite");
    public static final class_1792 field_20412 = item("cobblestone");
    public static final class_1792 field_29025 = item("cobbled_deepslate");
    public static final class_1792 field_8110 = item("gravel");
    public static final class_1792 field_8858 = item("sand");
    public static final class_1792 field_8328 = item("netherrack");
    public static final class_1792 field_8118 = item("oak_planks");
    public static final class_1792 field_8113 = item("spruce_planks");
    public static final class_1792 field_8191 = item("birch_planks");
    public static final class_1792 field_8691 = item("oak_door");
    public static final class_1792 field_8106 = item("chest");
    public static final class_1792 field_8465 = item("crafting_table");
    public static final class_1792 field_8732 = item("furnace");
    public static final class_1792 field_8810 = item("torch");
    public static final class_1792 field_17346 = item("campfire");
    public static final class_1792 field_19044 = item("white_wool");
    public static final class_1792 field_19045 = item("orange_wool");
    public static final class_1792 field_19046 = item("magenta_wool");
    public static final class_1792 field_19047 = item("light_blue_wool");
    public static final class_1792 field_19048 = item("yellow_wool");
    public static final class_1792 field_19049 = item("lime_wool");
    public static final class_1792 field_19050 = item("pink_wool");
    public static final class_1792 field_19051 = item("gray_wool");
    public static final class_1792 field_19052 = item("light_gray_wool");
    public static final class_1792 field_19053 = item("cyan_wool");
    public static final class_1792 field_19054 = item("purple_wool");
    public static final class_1792 field_19055 = item("blue_wool");
    public static final class_1792 field_19056 = item("brown_wool");
    public static final class_1792 field_19057 = item("green_wool");
    public static final class_1792 field_19058 = item("red_wool");
    public static final class_1792 field_19059 = item("black_wool");
    public static final class_1792 field_8600 = item("stick");
    public static final class_1792 field_8107 = item("arrow");
    public static final class_1792 field_8378 = item("fishing_rod");
    public static final class_1792 field_8868 = item("shears");
    public static final class_1792 field_8550 = item("bucket");
    public static final class_1792 field_8705 = item("water_bucket");
    public static final class_1792 field_8187 = item("lava_bucket");
    public static final class_1792 field_8317 = item("wheat_seeds");
    public static final class_1792 field_8861 = item("wheat");
    public static final class_1792 field_8179 = item("carrot");
    public static final class_1792 field_8071 = item("golden_carrot");
    public static final class_1792 field_8324 = item("bone_meal");
    public static final class_1792 field_8719 = item("lead");
    public static final class_1792 field_8448 = item("name_tag");

    static {
        String tools = "";
        for (String tier : "wooden stone iron golden diamond netherite".split(" ")) {
            tools += " " + tier + "_pickaxe " + tier + "_axe " + tier + "_shovel " + tier + "_hoe " + tier + "_sword";
        }
        for (String mat : "leather chainmail iron golden diamond netherite".split(" ")) {
            tools += " " + mat + "_helmet " + mat + "_chestplate " + mat + "_leggings " + mat + "_boots";
        }
        String plain = "bow crossbow shield trident elytra turtle_helmet mace flint_and_steel milk_bucket ender_pearl egg"
                + " snowball coal charcoal diamond emerald iron_ingot gold_ingot copper_ingot netherite_ingot raw_iron raw_gold"
                + " raw_copper iron_nugget gold_nugget lapis_lazuli redstone quartz string feather leather bone gunpowder"
                + " flint slime_ball blaze_rod ender_eye paper book enchanted_book sugar apple golden_apple bread beef"
                + " cooked_beef porkchop cooked_porkchop chicken cooked_chicken mutton cooked_mutton cod cooked_cod salmon"
                + " cooked_salmon potato baked_potato beetroot beetroot_seeds melon_slice melon_seeds pumpkin_seeds cookie"
                + " rotten_flesh spider_eye glass_bottle potion splash_potion lingering_potion experience_bottle saddle"
                + " compass clock map honey_bottle sweet_berries glow_berries brick blaze_powder glistering_melon_slice"
                + " magma_cream ghast_tear rabbit_foot phantom_membrane pufferfish fermented_spider_eye";
        for (String disc : "13 cat blocks chirp far mall mellohi stal strad ward wait otherside 5 pigstep relic creator".split(" ")) {
            plain += " music_disc_" + disc;
        }
        for (String id : (tools.trim() + " " + plain).split(" ")) {
            if (!class_7923.field_41178.method_10250(class_2960.method_60656(id))) item(id);
        }
        for (class_2248 block : new ArrayList<>(class_7923.field_41175.stubValues())) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            // Every registered block gets a block item here, while the game leaves some blocks,
            // such as fluids and wall torches, without one.
            if (!class_7923.field_41178.method_10250(id)) new class_1747(id.method_12832(), block);
        }
    }

    private static class_1792 item(String id) {
        class_2960 blockId = class_2960.method_60656(PLACES.getOrDefault(id, id));
        if (!id.equals("wheat") && class_7923.field_41175.method_10250(blockId)) {
            return new class_1747(id, class_7923.field_41175.method_63535(blockId));
        }
        return switch (id) {
            case "bow" -> new class_1753(id);
            case "crossbow" -> new class_1764(id);
            case "fishing_rod" -> new class_1787(id);
            case "shield" -> new class_1819(id);
            case "trident" -> new class_1835(id);
            // Buckets, eggs, pearls, potions, leads and the rest come out as plain items, where
            // the game gives each its own item class.
            default -> new class_1792(id);
        };
    }
}
