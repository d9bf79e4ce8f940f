// Stand-in for the game class net.minecraft.class_1646 (villager): a profession and level, and the trades that profession offers up to that level.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class class_1646 extends class_3988 {
    // Per profession, the trades unlocked at levels 1, 2 and 3 ("buy count [buy2 count] sell count", ';' between trades).
    private static final Map<String, String[]> TRADES = Map.ofEntries(
            Map.entry("armorer", new String[]{"coal 15 emerald 1; emerald 5 iron_helmet 1", "iron_ingot 4 emerald 1; emerald 9 iron_chestplate 1", "emerald 13 chainmail_boots 1"}),
            Map.entry("butcher", new String[]{"chicken 14 emerald 1; emerald 1 cooked_porkchop 5", "coal 15 emerald 1; emerald 1 cooked_chicken 8", "beef 10 emerald 1"}),
            Map.entry("cartographer", new String[]{"paper 24 emerald 1; emerald 7 map 1", "glass_pane 11 emerald 1", "compass 1 emerald 1"}),
            Map.entry("cleric", new String[]{"rotten_flesh 32 emerald 1; emerald 1 redstone 2", "gold_ingot 3 emerald 1; emerald 1 lapis_lazuli 1", "emerald 4 glowstone 1"}),
            Map.entry("farmer", new String[]{"wheat 20 emerald 1; emerald 1 bread 6", "pumpkin 6 emerald 1; emerald 1 pumpkin_pie 4", "emerald 1 cookie 18"}),
            Map.entry("fisherman", new String[]{"string 20 emerald 1; emerald 1 cod 6 cooked_cod 6", "cod 15 emerald 1; emerald 3 campfire 1", "salmon 13 emerald 1"}),
            Map.entry("fletcher", new String[]{"stick 32 emerald 1; emerald 1 arrow 16", "flint 26 emerald 1; emerald 2 bow 1", "string 14 emerald 1; emerald 3 crossbow 1"}),
            Map.entry("leatherworker", new String[]{"leather 6 emerald 1; emerald 3 leather_leggings 1", "flint 26 emerald 1; emerald 7 leather_chestplate 1", "emerald 6 saddle 1"}),
            Map.entry("librarian", new String[]{"paper 24 emerald 1; emerald 9 book 1 enchanted_book 1", "book 4 emerald 1; emerald 1 lantern 1", "ink_sac 5 emerald 1; emerald 1 glass 4"}),
            Map.entry("mason", new String[]{"clay_ball 10 emerald 1; emerald 1 brick 10", "stone 20 emerald 1; emerald 1 chiseled_stone_bricks 4", "granite 16 emerald 1"}),
            Map.entry("shepherd", new String[]{"white_wool 18 emerald 1; emerald 2 shears 1", "emerald 1 white_wool 1", "emerald 3 white_bed 1"}),
            Map.entry("toolsmith", new String[]{"coal 15 emerald 1; emerald 1 stone_axe 1; emerald 1 stone_pickaxe 1", "iron_ingot 4 emerald 1; emerald 1 bell 1", "flint 30 emerald 1; emerald 6 iron_pickaxe 1"}),
            Map.entry("weaponsmith", new String[]{"coal 15 emerald 1; emerald 3 iron_axe 1", "iron_ingot 4 emerald 1; emerald 2 iron_sword 1", "flint 24 emerald 1"}));
    private static final String[] JOBS = TRADES.keySet().stream().sorted().toArray(String[]::new);

    private String profession;
    private int level = 1;

    public class_1646(class_1299<?> type, class_1937 world) {
        super(type, world);
        // A new villager here gets a random profession at level 1; the game's starts without one
        // and takes a job from a workstation.
        this.profession = JOBS[field_5974.method_43048(JOBS.length)];
    }

    public class_3850 method_7231() {
        return new class_3850(class_6880.class_6883.stubOf("villager_profession", "minecraft:" + profession, profession), level);
    }

    // Profession id without namespace ("farmer", "librarian", "none", "nitwit" ...) and level 1-5.
    public void stubSetProfession(String profession, int level) {
        this.profession = profession;
        this.level = level;
        clearOffers();
    }

    /**
     * The same trades always come for each level, and only levels 1 to 3 have any; the game picks
     * random offers from each level's pool, up to level 5.
     */
    @Override
    protected Iterable<String> tradeRows() {
        List<String> rows = new ArrayList<>();
        String[] byLevel = TRADES.get(profession);
        if (byLevel == null) return rows;
        for (int i = 0; i < Math.min(level, byLevel.length); i++) rows.addAll(List.of(byLevel[i].split(";")));
        return rows;
    }
}
