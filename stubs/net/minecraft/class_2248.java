// Stand-in for the game class net.minecraft.class_2248 (block): a block type registered as minecraft:<id>; its solidity, hardness, sounds and state properties follow from the id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2248 implements class_1935 {
    private static final String AIR = "air|cave_air|void_air";
    private static final String PLANT = "(.*_)?sapling|mangrove_propagule|.*tulip|dandelion|poppy|blue_orchid|allium|azure_bluet"
            + "|oxeye_daisy|cornflower|lily_of_the_valley|wither_rose|torchflower(_crop)?|short_grass|tall_grass|(large_)?fern"
            + "|dead_bush|(tall_)?seagrass|kelp(_plant)?|sugar_cane|wheat|carrots|potatoes|beetroots|(pumpkin|melon)_stem"
            + "|sweet_berry_bush|nether_wart|(crimson|warped|hanging)_roots|nether_sprouts|(crimson|warped)_fungus|pink_petals"
            + "|sculk_vein|glow_lichen|spore_blossom|cave_vines(_plant)?|(weeping|twisting)_vines(_plant)?|small_dripleaf"
            + "|frogspawn|vine|(short_|tall_)?dry_grass|leaf_litter|bush|cactus_flower|wildflowers|.*eyeblossom|sunflower|lilac"
            + "|rose_bush|peony|pitcher_plant";
    private static final String NO_COLLISION = AIR + "|" + PLANT + "|water|lava|bubble_column|fire|soul_fire|light"
            + "|nether_portal|end_portal|end_gateway|torch|.*_torch|redstone_wire|tripwire|tripwire_hook|.*rail|lever"
            + "|.*_button|.*pressure_plate|.*_sign|.*_banner|cobweb|powder_snow|snow|structure_void";
    private static final String THIN = ".*_carpet|lily_pad|.*_door|.*_trapdoor|.*fence_gate|.*candle|lantern|soul_lantern"
            + "|flower_pot|potted_.*|.*_skull|.*_head|campfire|soul_campfire|brewing_stand|bell|ladder";
    private static final String SEE_THROUGH = ".*glass.*|.*leaves|ice|frosted_ice|barrier|spawner|.*_slab|.*stairs|chest"
            + "|trapped_chest|ender_chest|.*shulker_box|.*fence|.*_wall|farmland|dirt_path|enchanting_table|end_portal_frame"
            + "|lectern|stonecutter|.*_bed|cactus|iron_bars|(flowering_)?azalea|honey_block|slime_block";
    private static final String REPLACEABLE = AIR + "|water|lava|bubble_column|short_grass|tall_grass|fern|large_fern"
            + "|dead_bush|seagrass|tall_seagrass|snow|vine|fire|soul_fire|glow_lichen|light|(crimson|warped|hanging)_roots"
            + "|nether_sprouts|(short_|tall_)?dry_grass|leaf_litter|bush|sculk_vein|structure_void";
    private static final String NEEDS_TOOL = ".*_ore|stone|cobblestone|.*bricks|.*granite|.*diorite|.*andesite|deepslate"
            + "|cobbled_deepslate|tuff|calcite|blackstone|basalt|dripstone_block|.*terracotta|.*sandstone|end_stone|netherrack"
            + "|(crying_)?obsidian|ancient_debris|(iron|gold|diamond|emerald|netherite|copper|lapis|redstone|coal)_block"
            + "|iron_door|iron_trapdoor|iron_bars|furnace|smoker|blast_furnace|stonecutter|lantern|soul_lantern|spawner"
            + "|enchanting_table|brewing_stand|bell|anvil|hopper|dispenser|dropper|magma_block|.*concrete";
    private static final String WOOD = ".*(_log|_wood|_planks|_hyphae|_door|_trapdoor|fence_gate|_fence|_sign|_slab|_stairs)"
            + "|(crimson|warped)_stem|chest|trapped_chest|barrel|crafting_table|bookshelf|ladder|jukebox|loom|lectern"
            + "|.*_table|campfire|soul_campfire|note_block";

    private final String id;
    private final float hardness;
    private final boolean air, solid, collides, opaque, replaceable, requiresTool;
    private final class_2498 sounds;
    private final class_3610 fluid;
    private final Map<Map<class_2769<?>, Object>, class_2680> states = new ConcurrentHashMap<>();
    private class_2680 defaultState;

    /**
     * The block's traits come from its id alone, and constructing it registers it as
     * minecraft:<id>. In Minecraft a block instead takes a settings object and is registered
     * separately.
     */
    public class_2248(String id) {
        this.id = id;
        air = id.matches(AIR);
        collides = !id.matches(NO_COLLISION);
        solid = collides && !id.matches(THIN);
        opaque = solid && !id.matches(SEE_THROUGH);
        replaceable = id.matches(REPLACEABLE);
        requiresTool = id.matches(NEEDS_TOOL) && !id.startsWith("infested_");
        hardness = hardnessOf(id, collides);
        sounds = class_2498.stubOf(soundOf(id));
        fluid = id.equals("lava") ? class_3610.stubLava
                : id.matches("water|bubble_column|(tall_)?seagrass|kelp(_plant)?") ? class_3610.stubWater : class_3610.stubEmpty;
        defaultState = stubState(new LinkedHashMap<>());
        // Blocks get only the few properties listed here. Doors, for instance, get facing, half,
        // open and hinge but not the powered property that Minecraft doors also carry.
        if (id.matches(".*_door|.*_trapdoor|.*fence_gate|chest|trapped_chest|ender_chest|furnace|smoker|blast_furnace"
                + "|campfire|soul_campfire|.*wall_torch|ladder|.*_bed|lectern|loom|stonecutter|bell|.*glazed_terracotta|lever"
                + "|tripwire_hook|carved_pumpkin|jack_o_lantern|anvil|.*wall_sign|.*wall_banner|.*wall_skull|.*wall_head|cocoa"
                + "|(sticky_)?piston|repeater")) {
            stubAddProperty(class_2741.field_12481, class_2350.field_11043);
        }
        if (id.matches(".*_door|tall_grass|large_fern|tall_seagrass|sunflower|lilac|rose_bush|peony|pitcher_plant|small_dripleaf")) {
            stubAddProperty(class_2741.field_12533, class_2756.field_12607);
        }
        if (id.matches(".*_door|.*_trapdoor|.*fence_gate|barrel")) stubAddProperty(class_2741.field_12537, false);
        if (id.matches("furnace|smoker|blast_furnace|campfire|soul_campfire|.*candle|redstone_(wall_)?torch|redstone_lamp|.*redstone_ore")) {
            stubAddProperty(class_2741.field_12548, id.matches(".*campfire|redstone_(wall_)?torch"));
        }
        if (id.matches("wheat|carrots|potatoes|pumpkin_stem|melon_stem")) stubAddProperty(class_2741.field_12550, 0);
        if (id.matches("beetroots|nether_wart|sweet_berry_bush|frosted_ice|torchflower_crop")) stubAddProperty(class_2741.field_12497, 0);
        if (id.matches("lantern|soul_lantern")) stubAddProperty(class_2741.field_16561, false);
        if (id.matches(".*_door")) stubAddProperty(class_2741.stubDoorHinge, "left");
        if (id.matches(".*_bed")) stubAddProperty(class_2741.stubBedPart, "foot");
        if (id.equals("jukebox")) stubAddProperty(class_2741.stubHasRecord, false);
        if (id.equals("repeater")) stubAddProperty(class_2741.stubRepeaterDelay, 1);
        if (id.equals("lever")) stubAddProperty(class_2741.stubLeverFace, "wall");
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), this);
    }

    private static float hardnessOf(String id, boolean collides) {
        if (id.matches("bedrock|barrier|end_portal|end_portal_frame|end_gateway|nether_portal|light|structure_void")) return -1f;
        if (id.matches("water|lava")) return 100f;
        if (id.matches("(crying_)?obsidian|respawn_anchor")) return 50f;
        if (id.equals("reinforced_deepslate")) return 55f;
        if (id.equals("ancient_debris")) return 30f;
        if (id.equals("ender_chest")) return 22.5f;
        if (id.equals("cobweb")) return 4f;
        if (id.startsWith("infested_")) return 0.75f;
        if (id.matches("deepslate_.*_ore")) return 4.5f;
        if (id.endsWith("_ore")) return 3f;
        if (id.matches("(iron|gold|diamond|emerald|netherite)_block|iron_door|iron_trapdoor|anvil|spawner|enchanting_table|bell")) return 5f;
        if (id.matches("furnace|smoker|blast_furnace|stonecutter|lantern|soul_lantern|dispenser|dropper|cobbled_deepslate")) return 3.5f;
        if (id.matches("end_stone|deepslate|.*_door|.*_trapdoor|hopper")) return 3f;
        if (id.equals("blue_ice")) return 2.8f;
        if (id.matches("chest|trapped_chest|barrel|.*_table|loom|lectern")) return 2.5f;
        if (id.matches("cobblestone|.*bricks|.*_log|.*_wood|(crimson|warped)_stem|.*_planks|.*_slab|.*fence.*|jukebox"
                + "|.*campfire|.*shulker_box")) return 2f;
        if (id.matches("stone|granite|diorite|andesite|tuff|blackstone|dripstone_block|bookshelf")) return 1.5f;
        if (id.matches(".*glazed_terracotta")) return 1.4f;
        if (id.matches("basalt|.*terracotta")) return 1.25f;
        if (id.matches("pumpkin|melon|carved_pumpkin|jack_o_lantern|.*_sign|.*_banner|.*_skull|.*_head")) return 1f;
        if (id.matches(".*sandstone|.*wool")) return 0.8f;
        if (id.equals("calcite")) return 0.75f;
        if (id.matches(".*rail")) return 0.7f;
        if (id.equals("dirt_path")) return 0.65f;
        if (id.matches("grass_block|gravel|clay|farmland|mycelium|(wet_)?sponge")) return 0.6f;
        if (id.matches("dirt|coarse_dirt|rooted_dirt|podzol|sand|red_sand|soul_sand|soul_soil|mud|ice|packed_ice|frosted_ice"
                + "|hay_block|magma_block|brewing_stand|lever|.*_button|.*pressure_plate")) return 0.5f;
        if (id.matches("netherrack|ladder|cactus")) return 0.4f;
        if (id.matches("glass|.*glass_pane|.*_glass|glowstone|sea_lantern")) return 0.3f;
        if (id.equals("powder_snow")) return 0.25f;
        if (id.matches(".*leaves|.*_bed|snow_block|sculk_vein")) return 0.2f;
        if (id.matches(".*_carpet|.*candle|snow|moss_block|cocoa")) return 0.1f;
        // Ids matched by no rule above get 1.5 if they collide and 0 otherwise. For example,
        // mossy_cobblestone misses every earlier pattern and gets 1.5 here, where Minecraft gives
        // it 2.
        return collides && !id.matches("flower_pot|potted_.*|azalea|flowering_azalea") ? 1.5f : 0f;
    }

    private static String soundOf(String id) {
        if (id.matches(".*(sand|soul_soil)")) return "sand";
        if (id.matches(".*glass.*|.*ice|glowstone|sea_lantern")) return "glass";
        if (id.matches(".*(wool|_carpet|_bed|_banner)")) return "wool";
        if (id.matches("snow|snow_block|powder_snow")) return "snow";
        if (id.matches(".*dirt.*|gravel|clay|farmland|podzol|mycelium|mud")) return "gravel";
        if (id.matches(PLANT + "|.*leaves|grass_block|moss_.*|(flowering_)?azalea|hay_block|(wet_)?sponge|lily_pad")) return "grass";
        if (id.matches(WOOD)) return "wood";
        if (id.matches("iron_.*|(gold|diamond|emerald|netherite|copper)_block|lantern|soul_lantern|bell|anvil|hopper")) return "metal";
        return "stone";
    }

    // Adds a property with its default value; only called while the block is being built.
    protected final <T> void stubAddProperty(class_2769<T> property, T defaultValue) {
        Map<class_2769<?>, Object> values = new LinkedHashMap<>(defaultState.stubValues());
        values.put(property, defaultValue);
        defaultState = stubState(values);
    }

    // The one shared state of this block with these property values.
    final class_2680 stubState(Map<class_2769<?>, Object> values) {
        // A state is made the first time its property combination is asked for and is then reused.
        // Minecraft instead builds every combination when the block is created.
        return states.computeIfAbsent(Map.copyOf(values), v -> new class_2680(this, values));
    }

    public class_2680 method_9564() { return defaultState; }

    @Override
    public class_1792 method_8389() {
        try {
            Class.forName("net.minecraft.class_1802", true, class_2248.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A crop's item is the one that plants it.
        String itemId = Map.of("wheat", "wheat_seeds", "carrots", "carrot", "potatoes", "potato",
                "beetroots", "beetroot_seeds").getOrDefault(id, id);
        return class_7923.field_41178.method_63535(class_2960.method_60656(itemId));
    }

    public static class_2248 method_9503(class_1792 item) {
        return item instanceof class_1747 blockItem ? blockItem.method_7711() : class_2246.field_10124;
    }

    // Drops the block's own item where it stood (the stand-in has no loot tables); stone and deepslate
    // drop their cobbled forms, crops their produce, grass blocks dirt and ores one of what mining them gives.
    public static void method_9511(class_2680 state, class_1937 world, class_2338 pos, class_2586 blockEntity,
                                   class_1297 breaker, class_1799 tool) {
        class_1792 item = state.method_26204().method_8389();
        String id = state.method_26204().id;
        // The tool, breaker and block entity are ignored, so silk touch and fortune change
        // nothing. Stone broken with silk touch still drops cobblestone, unlike under Minecraft's
        // loot tables.
        String dropId = Map.of("stone", "cobblestone", "deepslate", "cobbled_deepslate", "wheat", "wheat",
                "carrots", "carrot", "potatoes", "potato", "beetroots", "beetroot", "grass_block", "dirt").get(id);
        String ore = id.replaceFirst("^(deepslate_)?(coal|iron|copper|gold|diamond|emerald|lapis|redstone)_ore$", "$2");
        if (!ore.equals(id)) dropId = Map.of("iron", "raw_iron", "copper", "raw_copper", "gold", "raw_gold",
                "lapis", "lapis_lazuli").getOrDefault(ore, ore);
        if (dropId != null) item = class_7923.field_41178.method_63535(class_2960.method_60656(dropId));
        if (state.method_26215() || class_7923.field_41178.method_10221(item).method_12832().equals("air")) return;
        // The item appears exactly at the block centre. Minecraft's drop code scatters it by up to
        // a quarter block on each horizontal axis.
        world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5, new class_1799(item)));
    }

    /**
     * Builds a literal name from the id, so oak_planks gives "Oak Planks". Minecraft returns a
     * translatable text keyed block.minecraft.<id> instead.
     */
    public class_2561 method_9518() {
        StringBuilder name = new StringBuilder();
        for (String word : id.split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_30163(name.toString());
    }

    // The block entity this block keeps at pos, or null for blocks without one.
    public class_2586 stubNewBlockEntity(class_2338 pos) {
        if (id.matches("chest|trapped_chest|barrel|.*shulker_box")) return new class_2595(pos);
        if (id.matches("furnace|smoker|blast_furnace")) return new class_3866(pos);
        if (id.matches("campfire|soul_campfire")) return new class_3924(pos);
        if (id.equals("jukebox")) return new class_2619(pos);
        if (id.equals("brewing_stand")) return new class_2589(pos);
        return null;
    }

    // A full collision cube that entities stand on and cannot walk through.
    public boolean stubSolid() { return solid; }

    // Seconds-scale break hardness: 0 breaks at once, -1 never breaks.
    public float stubHardness() { return hardness; }

    boolean stubAir() { return air; }

    boolean stubOpaque() { return opaque; }

    boolean stubReplaceable() { return replaceable; }

    boolean stubRequiresTool() { return requiresTool; }

    class_2498 stubSounds() { return sounds; }

    class_3610 stubFluid() { return fluid; }

    // Open doors, trapdoors and gates let entities through.
    boolean stubCollides(class_2680 state) {
        return collides && !(state.method_28498(class_2741.field_12537) && state.method_11654(class_2741.field_12537));
    }

    @Override
    public String toString() { return "Block{minecraft:" + id + "}"; }

    // Called after a block is placed; no block of this stand-in reacts to it.
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) { }
}
