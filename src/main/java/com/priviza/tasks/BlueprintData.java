/*
 * Fills a map supplied by the caller, from blueprint name to Blueprint, and returns nothing. For
 * each known name it first tries a JSON resource through SchematicLoader, then builds a hard-coded
 * block list for any name whose JSON did not load. Each Blueprint is built from two parallel
 * lists, one of {x, y, z} offsets and one of Minecraft block ids at the same index, plus three
 * sizes. The JSON pass runs first and records each name that loads in a set, and every fallback
 * checks that set, so fallbacks only fill gaps. Several keys are written more than once and the
 * last put wins, so the order of the name array and of the fallback blocks decides which blueprint
 * each key ends up with.
 */
package com.priviza.tasks;

import com.priviza.building.SchematicLoader;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.TaskExecutor.Blueprint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields and no constructor of its own; callers use the static loadAll.
 */
public class BlueprintData {
    /**
     * Mutates the given map in place with put and never clears it. Keys this method does not touch
     * keep whatever the caller had, and any key written here replaces the caller's entry. One
     * debug line is logged per JSON load and per fallback build, with the count of appended
     * entries; aliases are not logged separately.
     */
    public static void loadAll(Map<String, Blueprint> blueprints) {
        // Holds only the array names that loaded, never their aliases. The fallback guards below
        // all test this set, so a name missing from it gets its built-in version even when an
        // alias put in the loop already filled that key.
        Set<String> jsonLoaded = new HashSet<>();
        // JSON resources are tried first; each loaded name also registers its aliases
        String[] jsonPilots = {"nether_portal", "mine_entrance", "bridge", "dock", "market_stall", "animal_pen", "wall", "watchtower", "farm", "barn", "storage_room", "cottage", "blacksmith", "library", "guard_tower", "lookout_post", "storage_hall", "chapel", "stable", "workshop", "house_2", "house_3", "underground_bunker", "mine_entrance_upgraded", "starter_base", "barn_upgraded", "tall_tower", "greenhouse_orig", "kitchen", "enchanting_room", "brewing_lab", "fishing_hut", "mob_trap", "castle", "greenhouse_upgraded", "garden", "stable_v2", "library_v2", "storage_v2"};
        // Array order matters because a later entry can overwrite keys that an earlier one set.
        // watchtower puts 'tower', and tall_tower, which comes later, puts 'tower' again, so when
        // both files load 'tower' maps to tall_tower. mine_entrance_upgraded, barn_upgraded,
        // library_v2, storage_v2 and stable_v2 replace their base keys the same way.
        for (String name : jsonPilots) {
            Blueprint bp = SchematicLoader.loadFromJson(name + ".json");
            // A null from loadFromJson counts as not loaded: nothing is stored, the name stays out
            // of jsonLoaded, and its built-in fallback below runs. The resource requested is the
            // name plus '.json', for example 'castle.json'.
            if (bp != null) {
                blueprints.put(name, bp);
                // Names in the array are distinct and each test compares the current name, so at
                // most one alias branch fires per iteration. Names such as farm, castle or garden
                // have no branch and are stored under their own key only.
                if (name.equals("mine_entrance")) blueprints.put("mine", bp);
                if (name.equals("dock")) blueprints.put("pier", bp);
                if (name.equals("market_stall")) { blueprints.put("market", bp); blueprints.put("stall", bp); }
                if (name.equals("animal_pen")) blueprints.put("pen", bp);
                if (name.equals("wall")) blueprints.put("defensive_wall", bp);
                if (name.equals("watchtower")) blueprints.put("tower", bp);
                if (name.equals("storage_room")) blueprints.put("storage", bp);
                if (name.equals("lookout_post")) blueprints.put("lookout", bp);
                if (name.equals("chapel")) blueprints.put("church", bp);
                if (name.equals("stable")) blueprints.put("stables", bp);
                if (name.equals("underground_bunker")) blueprints.put("bunker", bp);
                // mine_entrance_upgraded comes after mine_entrance in the array, so when both load
                // it takes over both the base key and 'mine'.
                if (name.equals("mine_entrance_upgraded")) { blueprints.put("mine_entrance", bp); blueprints.put("mine", bp); }
                if (name.equals("barn_upgraded")) blueprints.put("barn", bp);
                if (name.equals("tall_tower")) blueprints.put("tower", bp);
                // greenhouse_upgraded writes 'greenhouse', which no array entry uses as its own
                // name. greenhouse_orig.json is stored only under 'greenhouse_orig'.
                if (name.equals("greenhouse_upgraded")) blueprints.put("greenhouse", bp);
                if (name.equals("library_v2")) blueprints.put("library", bp);
                if (name.equals("storage_v2")) { blueprints.put("storage_room", bp); blueprints.put("storage", bp); }
                if (name.equals("stable_v2")) { blueprints.put("stable", bp); blueprints.put("stables", bp); }
                // Only the array name goes into the set; aliases such as 'mine', 'pier' or 'tower'
                // never do.
                jsonLoaded.add(name);
                NovaLogger.debugLog("BLUEPRINT_JSON: Loaded '" + name + "' from JSON resource");
            }
        }
        // Most fallbacks follow one pattern: test jsonLoaded, build the two lists, wrap them in a
        // Blueprint, put it under one or more keys, log. All of these puts run after the whole
        // JSON loop, so a fallback key replaces any alias of the same name set there.
        if (!jsonLoaded.contains("house_2")) {
            // blocks and names must grow in lockstep, because entry i of one describes entry i of
            // the other. Every add to blocks in this method is paired with exactly one add to
            // names.
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Floor at y = 0: x and z 0..4, giving 5 x 5 = 25 planks.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:oak_planks"); }
            // Three wall layers on the 16 perimeter cells of the 5 x 5 footprint. The cell x = 2,
            // z = 0 is left out at y 1 and 2 to make a two-high doorway, so 48 - 2 = 46 entries.
            // At y = 2 the middle cells of the left, right and back sides are glass; all other
            // wall cells are cobblestone.
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isPerimeter = (x == 0 || x == 4 || z == 0 || z == 4); if (isPerimeter && !(z == 0 && x == 2 && y <= 2)) { if (y == 2 && x == 0 && z == 2) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else if (y == 2 && x == 4 && z == 2) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else if (y == 2 && z == 4 && x == 2) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else { blocks.add(new int[]{x, y, z}); names.add("minecraft:cobblestone"); } } }
            // Roof slabs at y = 4 span x and z from -1 to 5, one cell beyond the walls on every
            // side, giving 7 x 7 = 49 entries.
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) { blocks.add(new int[]{x, 4, z}); names.add("minecraft:oak_slab"); }
            // The door goes in the lower cell of the doorway gap. The furniture sits inside the 3
            // x 3 interior (x and z 1..3). Total appended is 25 + 46 + 49 + 7 = 127, which is the
            // count the log reports.
            blocks.add(new int[]{2, 1, 0}); names.add("minecraft:oak_door");
            blocks.add(new int[]{1, 2, 3}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{3, 2, 3}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{1, 1, 3}); names.add("minecraft:crafting_table");
            blocks.add(new int[]{3, 1, 3}); names.add("minecraft:furnace");
            blocks.add(new int[]{3, 1, 2}); names.add("minecraft:chest");
            blocks.add(new int[]{1, 1, 2}); names.add("minecraft:red_bed");
            Blueprint house2 = new Blueprint("house_2", blocks, names, 7, 5, 7);
            blueprints.put("house_2", house2);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'house_2' (cobblestone cottage, " + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("house_3")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // 7 x 7 plank floor, 49 entries.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:oak_planks"); }
            // Four wall layers on the 24 perimeter cells, with the doorway gap at x = 3, z = 0 for
            // y 1..2. Corners are logs at every height. At y 2 and 3, the middle cells of the left
            // and right sides and x = 2 and 4 on the back are glass; the rest are planks. The
            // window tests run before the corner test, but no window cell is a corner, so that
            // order does not change the result.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 6 || z == 0 || z == 6); if (isPerimeter) { boolean isCorner = (x == 0 || x == 6) && (z == 0 || z == 6); if (!(z == 0 && x == 3 && y <= 2)) { if ((y == 2 || y == 3)) { if (x == 0 && z == 3) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else if (x == 6 && z == 3) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else if (z == 6 && (x == 2 || x == 4)) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass"); } else if (isCorner) { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_log"); } else { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_planks"); } } else if (isCorner) { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_log"); } else { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_planks"); } } } }
            // Gable roof running along x from -1 to 7, one cell past each side wall. Stairs sit on
            // z 1 and 5 at y 5 and on z 2 and 4 at y 6, the slab ridge is on z 3 at y 7, and eave
            // slabs are on z 0 and 6 at y 5. That is seven entries per x, so 9 x 7 = 63. The ridge
            // at y 7 is why the height passed below is 8 (y 0..7).
            for (int x = -1; x <= 7; x++) { blocks.add(new int[]{x, 5, 1}); names.add("minecraft:oak_stairs"); blocks.add(new int[]{x, 6, 2}); names.add("minecraft:oak_stairs"); blocks.add(new int[]{x, 5, 5}); names.add("minecraft:oak_stairs"); blocks.add(new int[]{x, 6, 4}); names.add("minecraft:oak_stairs"); blocks.add(new int[]{x, 7, 3}); names.add("minecraft:oak_slab"); blocks.add(new int[]{x, 5, 0}); names.add("minecraft:oak_slab"); blocks.add(new int[]{x, 5, 6}); names.add("minecraft:oak_slab"); }
            // The door fills the lower cell of the gap. The furnishings stand against the back and
            // right walls inside the 5 x 5 interior.
            blocks.add(new int[]{3, 1, 0}); names.add("minecraft:oak_door");
            blocks.add(new int[]{1, 1, 5}); names.add("minecraft:crafting_table");
            blocks.add(new int[]{2, 1, 5}); names.add("minecraft:furnace");
            blocks.add(new int[]{5, 1, 5}); names.add("minecraft:chest");
            blocks.add(new int[]{5, 1, 3}); names.add("minecraft:red_bed");
            blocks.add(new int[]{3, 3, 5}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{1, 3, 3}); names.add("minecraft:wall_torch");
            Blueprint house3 = new Blueprint("house_3", blocks, names, 9, 8, 9);
            blueprints.put("house_3", house3);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'house_3' (oak cabin, " + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("nether_portal")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Bottom row of the frame: four obsidian along x at y = 0, z = 0.
            for (int x = 0; x < 4; x++) { blocks.add(new int[]{x, 0, 0}); names.add("minecraft:obsidian"); }
            // The side columns cover only y 1..3. The corners come from the bottom and top rows,
            // so each position is listed once.
            for (int y = 1; y <= 3; y++) { blocks.add(new int[]{0, y, 0}); names.add("minecraft:obsidian"); }
            for (int y = 1; y <= 3; y++) { blocks.add(new int[]{3, y, 0}); names.add("minecraft:obsidian"); }
            // Top row at y = 4. The total is 4 + 3 + 3 + 4 = 14 entries around an open 2 x 3
            // interior (x 1..2, y 1..3). The sizes 4, 5, 1 passed below equal the x span 0..3, the
            // y span 0..4 and the single z = 0 plane.
            for (int x = 0; x < 4; x++) { blocks.add(new int[]{x, 4, 0}); names.add("minecraft:obsidian"); }
            Blueprint netherPortal = new Blueprint("nether_portal", blocks, names, 4, 5, 1);
            blueprints.put("nether_portal", netherPortal);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'nether_portal' (4x5 obsidian frame, " + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("starter_base")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // 9 x 9 cobblestone floor, 81 entries.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:cobblestone"); }
            // Three layers on the 32 perimeter cells, with the doorway gap at x = 4, z = 0 for y
            // 1..2: 96 - 2 = 94 cobblestone entries.
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 8); if (isPerimeter && !(z == 0 && x == 4 && y <= 2)) { blocks.add(new int[]{x, y, z}); names.add("minecraft:cobblestone"); } }
            // Flat cobblestone roof at y = 4 over the same footprint, with no overhang.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks.add(new int[]{x, 4, z}); names.add("minecraft:cobblestone"); }
            // Ten fittings go inside the 7 x 7 interior; the wall torches at y = 3 sit one cell in
            // from the walls. Total is 81 + 94 + 81 + 10 = 266.
            blocks.add(new int[]{4, 1, 0}); names.add("minecraft:oak_door");
            blocks.add(new int[]{2, 1, 6}); names.add("minecraft:red_bed");
            blocks.add(new int[]{4, 1, 7}); names.add("minecraft:crafting_table");
            blocks.add(new int[]{6, 1, 7}); names.add("minecraft:furnace");
            blocks.add(new int[]{7, 1, 4}); names.add("minecraft:chest");
            blocks.add(new int[]{1, 3, 4}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{7, 3, 4}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{4, 3, 7}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{2, 3, 1}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{6, 3, 1}); names.add("minecraft:wall_torch");
            Blueprint starterBase = new Blueprint("starter_base", blocks, names, 9, 5, 9);
            blueprints.put("starter_base", starterBase);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'starter_base' (9x9 base, " + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("watchtower")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:stone_bricks"); }
            // Ten wall layers on the 16 perimeter cells, with the doorway gap at x = 2, z = 0 for
            // y 1..2: 160 - 2 = 158 entries.
            for (int y = 1; y <= 10; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { if ((x == 0 || x == 4 || z == 0 || z == 4) && !(z == 0 && x == 2 && y <= 2)) { blocks.add(new int[]{x, y, z}); names.add("minecraft:stone_bricks"); } }
            // Platform at y = 10 covering x and z -1..5, 7 x 7 = 49 cells. Its inner 16 perimeter
            // cells repeat the top wall layer at the same y, so the list holds two entries at each
            // of those positions.
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) { blocks.add(new int[]{x, 10, z}); names.add("minecraft:stone_bricks"); }
            // Parapet at y = 11 on the outer edge of the platform: the 24 cells where x or z
            // equals -1 or 5.
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) { if (x == -1 || x == 5 || z == -1 || z == 5) { blocks.add(new int[]{x, 11, z}); names.add("minecraft:stone_brick_wall"); } }
            // Ladder column at x = 2, z = 3, the interior cell next to the back wall, rising
            // through y 1..10 to the platform.
            for (int y = 1; y <= 10; y++) { blocks.add(new int[]{2, y, 3}); names.add("minecraft:ladder"); }
            blocks.add(new int[]{2, 1, 0}); names.add("minecraft:oak_door");
            blocks.add(new int[]{0, 11, 2}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{4, 11, 2}); names.add("minecraft:wall_torch");
            // Stored under both 'watchtower' and 'tower'. The tall_tower fallback further down
            // puts 'tower' again, so when both fallbacks run, 'tower' ends up as the tall tower.
            // Total is 25 + 158 + 49 + 24 + 10 + 1 + 2 = 269.
            Blueprint tower = new Blueprint("watchtower", blocks, names, 7, 12, 7);
            blueprints.put("watchtower", tower);
            blueprints.put("tower", tower);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'watchtower' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("farm")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Dirt base at y = 0 covering x and z 1..9, 81 entries, inside the fence ring that
            // comes later.
            for (int x = 1; x < 10; x++) for (int z = 1; z < 10; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:dirt"); }
            // Water channel along x = 5. These entries repeat positions already listed as dirt and
            // are appended after it.
            for (int z = 1; z < 10; z++) { blocks.add(new int[]{5, 0, z}); names.add("minecraft:water"); }
            // Farmland on x 1..4 and x 6..9 for each z 1..9, 72 entries, again over positions
            // already listed as dirt; x = 5 keeps the water.
            for (int z = 1; z < 10; z++) { for (int x = 1; x <= 4; x++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:farmland"); } for (int x = 6; x <= 9; x++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:farmland"); } }
            // Fence ring at y = 1 on the 40 border cells of the 11 x 11 square (x or z equal to 0
            // or 10). The cell x = 5, z = 0 is skipped and gets the gate next, leaving 39 fences.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++) { if (x == 0 || x == 10 || z == 0 || z == 10) { if (!(x == 5 && z == 0)) { blocks.add(new int[]{x, 1, z}); names.add("minecraft:oak_fence"); } } }
            blocks.add(new int[]{5, 1, 0}); names.add("minecraft:oak_fence_gate");
            // Torches on the four corner fence posts at y = 2. Total is 81 + 9 + 72 + 39 + 1 + 4 =
            // 206.
            blocks.add(new int[]{0, 2, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{10, 2, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{0, 2, 10}); names.add("minecraft:torch");
            blocks.add(new int[]{10, 2, 10}); names.add("minecraft:torch");
            Blueprint farm = new Blueprint("farm", blocks, names, 11, 3, 11);
            blueprints.put("farm", farm);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'farm' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("barn")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Dirt floor 9 x 13, 117 entries.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 13; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:dirt"); }
            // Four cobblestone wall layers on the 40 perimeter cells (x 0 or 8, z 0 or 12).
            // Two-high gaps are cut at x = 4 on both the front (z = 0) and the back (z = 12), so
            // 160 - 4 = 156 entries.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 13; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 12); if (isPerimeter && !(z == 0 && x == 4 && y <= 2) && !(z == 12 && x == 4 && y <= 2)) { blocks.add(new int[]{x, y, z}); names.add("minecraft:cobblestone"); } }
            // Flat plank roof at y = 5 over the full footprint.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 13; z++) { blocks.add(new int[]{x, 5, z}); names.add("minecraft:oak_planks"); }
            // Each gap gets a fence gate in its lower cell only; the upper cell at y = 2 has no
            // entry.
            blocks.add(new int[]{4, 1, 0}); names.add("minecraft:oak_fence_gate");
            blocks.add(new int[]{4, 1, 12}); names.add("minecraft:oak_fence_gate");
            // Hay blocks in the four inside corners at y = 1, stacked a second block high on the
            // front two.
            blocks.add(new int[]{1, 1, 1}); names.add("minecraft:hay_block");
            blocks.add(new int[]{7, 1, 1}); names.add("minecraft:hay_block");
            blocks.add(new int[]{1, 1, 11}); names.add("minecraft:hay_block");
            blocks.add(new int[]{7, 1, 11}); names.add("minecraft:hay_block");
            blocks.add(new int[]{1, 2, 1}); names.add("minecraft:hay_block");
            blocks.add(new int[]{7, 2, 1}); names.add("minecraft:hay_block");
            blocks.add(new int[]{4, 3, 1}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{4, 3, 11}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{1, 3, 6}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{7, 3, 6}); names.add("minecraft:wall_torch");
            // Stored only under 'barn'. The barn_upgraded fallback further down also writes
            // 'barn'.
            Blueprint barn = new Blueprint("barn", blocks, names, 9, 6, 13);
            blueprints.put("barn", barn);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'barn' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("wall")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Solid cobblestone face 20 long (x 0..19), 4 high (y 1..4) and one thick at z = 0,
            // giving 80 entries. Nothing is listed at y = 0.
            for (int x = 0; x < 20; x++) for (int y = 1; y <= 4; y++) { blocks.add(new int[]{x, y, 0}); names.add("minecraft:cobblestone"); }
            // Crenel row at y = 5 that alternates by the parity of x: even x is full cobblestone
            // and odd x is a slab, so x = 0 starts with a full block and x = 19 ends with a slab.
            for (int x = 0; x < 20; x++) { if (x % 2 == 0) { blocks.add(new int[]{x, 5, 0}); names.add("minecraft:cobblestone"); } else { blocks.add(new int[]{x, 5, 0}); names.add("minecraft:cobblestone_slab"); } }
            // The torches share y = 5 with the crenel row, so each of these positions already has
            // an entry: x 0 and 10 fall on full blocks, and x 5, 15 and 19 on slabs. Total is 80 +
            // 20 + 5 = 105.
            blocks.add(new int[]{0, 5, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{5, 5, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{10, 5, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{15, 5, 0}); names.add("minecraft:torch");
            blocks.add(new int[]{19, 5, 0}); names.add("minecraft:torch");
            Blueprint wall = new Blueprint("wall", blocks, names, 20, 6, 1);
            blueprints.put("wall", wall);
            blueprints.put("defensive_wall", wall);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'wall' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("storage_room")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // Stone brick floor 7 x 7.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:stone_bricks"); }
            // Three wall layers on the 24 perimeter cells, with the doorway gap at x = 3, z = 0
            // for y 1..2: 72 - 2 = 70 entries.
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { if ((x == 0 || x == 6 || z == 0 || z == 6) && !(z == 0 && x == 3 && y <= 2)) { blocks.add(new int[]{x, y, z}); names.add("minecraft:stone_bricks"); } }
            // Slab roof at y = 4 over the footprint, with no overhang.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks.add(new int[]{x, 4, z}); names.add("minecraft:stone_brick_slab"); }
            blocks.add(new int[]{3, 1, 0}); names.add("minecraft:oak_door");
            // A back row of chests at z = 5, x 1..5, stacked two high by the next loop. Single
            // chests also go at x 1 and 5 on z = 3, for 5 + 5 + 2 = 12 chests in all.
            for (int x = 1; x <= 5; x++) { blocks.add(new int[]{x, 1, 5}); names.add("minecraft:chest"); }
            for (int x = 1; x <= 5; x++) { blocks.add(new int[]{x, 2, 5}); names.add("minecraft:chest"); }
            blocks.add(new int[]{1, 1, 3}); names.add("minecraft:chest");
            blocks.add(new int[]{5, 1, 3}); names.add("minecraft:chest");
            blocks.add(new int[]{2, 3, 3}); names.add("minecraft:wall_torch");
            blocks.add(new int[]{4, 3, 3}); names.add("minecraft:wall_torch");
            // Stored as 'storage_room' and 'storage'. The storage_v2 fallback later writes both
            // keys again.
            Blueprint storage = new Blueprint("storage_room", blocks, names, 7, 5, 7);
            blueprints.put("storage_room", storage);
            blueprints.put("storage", storage);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'storage_room' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("mine_entrance")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // For each depth d from 0 to 4 along z, a three-wide cobblestone floor is laid at x
            // 0..2. Where d % 3 == 0, which is d = 0 and 3, a timber frame is added: log posts at
            // x 0 and 2 for y 1..2 and a plank lintel across x 0..2 at y 3, seven entries per
            // frame. With the torch the total is 15 + 14 + 1 = 30.
            for (int d = 0; d < 5; d++) { blocks.add(new int[]{0, 0, d}); names.add("minecraft:cobblestone"); blocks.add(new int[]{1, 0, d}); names.add("minecraft:cobblestone"); blocks.add(new int[]{2, 0, d}); names.add("minecraft:cobblestone"); if (d % 3 == 0) { blocks.add(new int[]{0, 1, d}); names.add("minecraft:oak_log"); blocks.add(new int[]{0, 2, d}); names.add("minecraft:oak_log"); blocks.add(new int[]{2, 1, d}); names.add("minecraft:oak_log"); blocks.add(new int[]{2, 2, d}); names.add("minecraft:oak_log"); blocks.add(new int[]{0, 3, d}); names.add("minecraft:oak_planks"); blocks.add(new int[]{1, 3, d}); names.add("minecraft:oak_planks"); blocks.add(new int[]{2, 3, d}); names.add("minecraft:oak_planks"); } }
            blocks.add(new int[]{0, 2, 0}); names.add("minecraft:wall_torch");
            // The sizes 3, 4, 5 match the x span 0..2, the y span 0..3 up to the lintel, and the z
            // span 0..4.
            Blueprint mine = new Blueprint("mine_entrance", blocks, names, 3, 4, 5);
            blueprints.put("mine_entrance", mine);
            blueprints.put("mine", mine);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'mine_entrance' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("cottage")) {
            List<int[]> blocks = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // 7 x 9 plank floor.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) { blocks.add(new int[]{x, 0, z}); names.add("minecraft:oak_planks"); }
            // Same scheme as house_3 but with a longer z side: four layers on the 7 x 9 perimeter
            // and a doorway gap at x = 3, z = 0. Corners are stripped logs, and glass panes sit at
            // y 2..3 in the middle of the left, right and back walls.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 6 || z == 0 || z == 8); if (isPerimeter) { boolean isCorner = (x == 0 || x == 6) && (z == 0 || z == 8); if (!(z == 0 && x == 3 && y <= 2)) { if ((y == 2 || y == 3)) { if (x == 0 && z == 4) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass_pane"); } else if (x == 6 && z == 4) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass_pane"); } else if (z == 8 && x == 3) { blocks.add(new int[]{x, y, z}); names.add("minecraft:glass_pane"); } else if (isCorner) { blocks.add(new int[]{x, y, z}); names.add("minecraft:stripped_oak_log"); } else { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_planks"); } } else if (isCorner) { blocks.add(new int[]{x, y, z}); names.add("minecraft:stripped_oak_log"); } else { blocks.add(new int[]{x, y, z}); names.add("minecraft:oak_planks"); } } } }
            // Gable roof running along z from -1 to 9, one cell past the front and back walls.
            // Dark oak stairs sit at x 0 and 6 on y 5 and at x 1 and 5 on y 6, with a three-wide
            // slab ridge over x 2..4 on y 7. That is seven entries per z, so 11 x 7 = 77.
            for (int z = -1; z <= 9; z++) { blocks.add(new int[]{0, 5, z}); names.add("minecraft:dark_oak_stairs"); blocks.add(new int[]{1, 6, z}); names.add("minecraft:dark_oak_stairs"); blocks.add(new int[]{6, 5, z}); names.add("minecraft:dark_oak_stairs"); blocks.add(new int[]{5, 6, z}); names.add("minecraft:dark_oak_stairs"); blocks.add(new int[]{2, 7, z}); names.add("minecraft:dark_oak_slab"); blocks.add(new int[]{3, 7, z}); names.add("minecraft:dark_oak_slab"); blocks.add(new int[]{4, 7, z}); names.add("minecraft:dark_oak_slab"); }
            blocks.add(new int[]{3, 1, 0}); names.add("minecraft:oak_door");
            // A front step outside the footprint at z = -1, centred on the door at x = 3: a slab
            // in the middle with stairs on either side.
            blocks.add(new int[]{2, 0, -1}); names.add("minecraft:oak_stairs");
            blocks.add(new int[]{4, 0, -1}); names.add("minecraft:oak_stairs");
            blocks.add(new int[]{3, 0, -1}); names.add("minecraft:oak_slab");
            // The interior fittings lie inside x 1..5, z 1..7. The flower pots at y = 2 stand
            // directly above the bed and the crafting table.
            blocks.add(new int[]{1, 1, 7}); names.add("minecraft:red_bed");
            blocks.add(new int[]{5, 1, 7}); names.add("minecraft:crafting_table");
            blocks.add(new int[]{5, 1, 6}); names.add("minecraft:furnace");
            blocks.add(new int[]{5, 1, 5}); names.add("minecraft:chest");
            blocks.add(new int[]{1, 1, 5}); names.add("minecraft:bookshelf");
            blocks.add(new int[]{1, 2, 7}); names.add("minecraft:flower_pot");
            blocks.add(new int[]{5, 2, 7}); names.add("minecraft:flower_pot");
            blocks.add(new int[]{1, 1, 1}); names.add("minecraft:lantern");
            blocks.add(new int[]{5, 1, 1}); names.add("minecraft:lantern");
            blocks.add(new int[]{1, 1, 6}); names.add("minecraft:lantern");
            blocks.add(new int[]{5, 1, 6}); names.add("minecraft:lantern");
            blocks.add(new int[]{3, 2, 4}); names.add("minecraft:candle");
            blocks.add(new int[]{3, 2, 5}); names.add("minecraft:candle");
            Blueprint cottage = new Blueprint("cottage", blocks, names, 7, 8, 9);
            blueprints.put("cottage", cottage);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'cottage' (" + blocks.size() + " blocks)");
        }
        // From here on, blocks and names are locals of the whole method. Java does not let a
        // nested block redeclare a local that is still in scope, so every later fallback uses
        // blocks2/names2 or bl/nm instead.
        List<int[]> blocks;
        List<String> names;
        blocks = new ArrayList<>();
        names = new ArrayList<>();
        // Bridge posts: at z 0, 5, 10 and 14, logs go under both deck edges (x 0 and 2) from y =
        // -3 up to 0, giving 4 x 4 x 2 = 32 entries below the deck.
        for (int sz : new int[]{0, 5, 10, 14}) for (int y = -3; y <= 0; y++) { blocks.add(new int[]{0, y, sz}); names.add("minecraft:oak_log"); blocks.add(new int[]{2, y, sz}); names.add("minecraft:oak_log"); }
        // Plank deck at y = 1, 3 wide and 15 long, 45 entries. Fence rails run along both edges at
        // y = 2, and torches sit at the four rail ends on y = 3. Total is 32 + 45 + 30 + 4 = 111.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 15; z++) { blocks.add(new int[]{x, 1, z}); names.add("minecraft:oak_planks"); }
        for (int z = 0; z < 15; z++) { blocks.add(new int[]{0, 2, z}); names.add("minecraft:oak_fence"); blocks.add(new int[]{2, 2, z}); names.add("minecraft:oak_fence"); }
        blocks.add(new int[]{0, 3, 0}); names.add("minecraft:torch");
        blocks.add(new int[]{2, 3, 0}); names.add("minecraft:torch");
        blocks.add(new int[]{0, 3, 14}); names.add("minecraft:torch");
        blocks.add(new int[]{2, 3, 14}); names.add("minecraft:torch");
        // This put and the later bridge fallback depend on the same jsonLoaded check. Whenever
        // this put runs, that one runs too, and its put replaces this entry.
        Blueprint bridge = new Blueprint("bridge", blocks, names, 3, 5, 15);
        if (!jsonLoaded.contains("bridge")) {
            blueprints.put("bridge", bridge);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'bridge' (" + blocks.size() + " blocks)");
        }
        if (!jsonLoaded.contains("castle")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 15 x 15 cobblestone floor, 225 entries.
            for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            // Six stone brick wall layers on the 56 perimeter cells, with the doorway gap at x =
            // 7, z = 0 for y 1..2. At y = 4 the cells at 4, 7 and 10 along each side are skipped
            // outside the 3 x 3 corner areas, leaving twelve openings. That gives 336 - 2 - 12 =
            // 322 entries.
            for (int y = 1; y <= 6; y++) for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) { boolean isPerimeter = (x == 0 || x == 14 || z == 0 || z == 14); if (isPerimeter && !(z == 0 && x == 7 && y <= 2)) { if (y == 4) { boolean isCornerArea = (x <= 2 || x >= 12) && (z <= 2 || z >= 12); if (!isCornerArea && (((z == 0 || z == 14) && (x == 4 || x == 7 || x == 10)) || ((x == 0 || x == 14) && (z == 4 || z == 7 || z == 10)))) continue; } blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } }
            // Battlement row at y = 7 on the 36 perimeter cells outside the four corner areas. pos
            // is the coordinate that runs along the side: z on the x = 0 and 14 walls, x on the
            // others. An even pos gives a full block and an odd pos a slab; for example, x = 4 on
            // the front wall is full and x = 5 is a slab.
            for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) { boolean isPerimeter = (x == 0 || x == 14 || z == 0 || z == 14); if (isPerimeter && !((x <= 2 || x >= 12) && (z <= 2 || z >= 12))) { int pos = (x == 0 || x == 14) ? z : x; if (pos % 2 == 0) { blocks2.add(new int[]{x, 7, z}); names2.add("minecraft:stone_bricks"); } else { blocks2.add(new int[]{x, 7, z}); names2.add("minecraft:stone_brick_slab"); } } }
            // Each pair is the low x, z corner of a 3 x 3 tower square, and the squares match the
            // corner areas left out of the battlement row.
            int[][] towerCorners = {{0, 0}, {12, 0}, {0, 12}, {12, 12}};
            // Each tower is a hollow 3 x 3 column. The dx/dz test skips only the middle cell,
            // giving 8 bricks per layer for y 1..8. The top at y = 9 keeps the ring cells where dx
            // + dz is even, which are the four corners. A torch goes in the hollow centre at y =
            // 8. That makes 64 + 4 + 1 = 69 entries per tower and 276 for all four; some of them
            // repeat wall cells from the loop above.
            for (int[] tc : towerCorners) { int tx = tc[0], tz = tc[1]; for (int y = 1; y <= 8; y++) for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) { if (dx > 0 && dx < 2 && dz > 0 && dz < 2) continue; blocks2.add(new int[]{tx + dx, y, tz + dz}); names2.add("minecraft:stone_bricks"); } for (int dx = 0; dx < 3; dx++) for (int dz = 0; dz < 3; dz++) { if (dx > 0 && dx < 2 && dz > 0 && dz < 2) continue; if ((dx + dz) % 2 == 0) { blocks2.add(new int[]{tx + dx, 9, tz + dz}); names2.add("minecraft:stone_bricks"); } } blocks2.add(new int[]{tx + 1, 8, tz + 1}); names2.add("minecraft:torch"); }
            // An iron door fills the front gap, and the furnishings and wall torches sit inside
            // the 13 x 13 interior. The grand total is 225 + 322 + 36 + 276 + 9 = 868.
            blocks2.add(new int[]{7, 1, 0}); names2.add("minecraft:iron_door");
            blocks2.add(new int[]{3, 1, 11}); names2.add("minecraft:red_bed");
            blocks2.add(new int[]{7, 1, 13}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{9, 1, 13}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{11, 1, 7}); names2.add("minecraft:chest");
            blocks2.add(new int[]{1, 4, 7}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{13, 4, 7}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{7, 4, 13}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{7, 4, 1}); names2.add("minecraft:wall_torch");
            Blueprint castle = new Blueprint("castle", blocks2, names2, 15, 10, 15);
            blueprints.put("castle", castle);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'castle' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("blacksmith")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 9 x 7 cobblestone floor.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            // Four wall layers on the 28 perimeter cells, with the doorway gap at x = 4, z = 0 for
            // y 1..2. Corners are stone bricks and everything else is cobblestone.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 6); if (isPerimeter) { boolean isCorner = (x == 0 || x == 8) && (z == 0 || z == 6); if (!(z == 0 && x == 4 && y <= 2)) { if (isCorner) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } } }
            // Flat cobblestone roof at y = 5.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:cobblestone"); }
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_door");
            // Forge along the back row z = 5: lava at x = 7 with a cobblestone block beside it at
            // x = 6, furnaces at x 2 and 3, cobblestone at x 4, and a chest at x 1.
            blocks2.add(new int[]{7, 1, 5}); names2.add("minecraft:lava");
            blocks2.add(new int[]{6, 1, 5}); names2.add("minecraft:cobblestone");
            blocks2.add(new int[]{2, 1, 5}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{3, 1, 5}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{4, 1, 5}); names2.add("minecraft:cobblestone");
            blocks2.add(new int[]{1, 1, 5}); names2.add("minecraft:chest");
            blocks2.add(new int[]{2, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{6, 3, 3}); names2.add("minecraft:wall_torch");
            Blueprint blacksmith = new Blueprint("blacksmith", blocks2, names2, 9, 6, 7);
            blueprints.put("blacksmith", blacksmith);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'blacksmith' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("library")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // A cobblestone base covers the full 9 x 7 footprint, then a plank inlay covers the
            // inner 7 x 5. The inlay entries repeat those positions and come later in the list.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            for (int x = 1; x < 8; x++) for (int z = 1; z < 6; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:oak_planks"); }
            // Five wall layers (y 1..5) with the doorway gap at x = 4, z = 0. Glass panes appear
            // only at y = 3: the middle of each side wall (z = 3), x 3 and 5 on the back, and x 2
            // and 6 on the front, either side of the door.
            for (int y = 1; y <= 5; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 6); if (isPerimeter && !(z == 0 && x == 4 && y <= 2)) { if (y == 3 && x == 0 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else if (y == 3 && x == 8 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else if (y == 3 && z == 6 && (x == 3 || x == 5)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else if (y == 3 && z == 0 && (x == 2 || x == 6)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } }
            // Roof at y = 6, one layer above the top wall course.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 6, z}); names2.add("minecraft:cobblestone"); }
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_door");
            // Bookshelves two high run along the left (x = 1) and right (x = 7) walls for z 1..5
            // and across the back (z = 5) for x 2..6. The back run starts at x = 2, so its ends do
            // not repeat cells of the side runs.
            for (int y = 1; y <= 2; y++) for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{1, y, z}); names2.add("minecraft:bookshelf"); }
            for (int y = 1; y <= 2; y++) for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{7, y, z}); names2.add("minecraft:bookshelf"); }
            for (int y = 1; y <= 2; y++) for (int x = 2; x <= 6; x++) { blocks2.add(new int[]{x, y, 5}); names2.add("minecraft:bookshelf"); }
            // The enchanting table stands in the middle of the room at (4, 1, 3).
            blocks2.add(new int[]{4, 1, 3}); names2.add("minecraft:enchanting_table");
            blocks2.add(new int[]{3, 1, 1}); names2.add("minecraft:lectern");
            blocks2.add(new int[]{2, 1, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{6, 1, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{2, 1, 4}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{6, 1, 4}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{4, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{4, 3, 1}); names2.add("minecraft:wall_torch");
            Blueprint library = new Blueprint("library", blocks2, names2, 9, 7, 7);
            blueprints.put("library", library);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'library' (" + blocks2.size() + " blocks)");
        }
        // Guarded on greenhouse_orig but stored under the 'greenhouse' key. The
        // greenhouse_upgraded fallback later puts 'greenhouse' too, so when both run, that one is
        // what remains.
        if (!jsonLoaded.contains("greenhouse_orig")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Dirt base 11 x 7; the water channel at x = 5 and the farmland rows after it are
            // appended over these cells.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); }
            for (int z = 1; z < 6; z++) { blocks2.add(new int[]{5, 0, z}); names2.add("minecraft:water"); }
            for (int z = 1; z < 6; z++) { for (int x = 1; x <= 4; x++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:farmland"); } for (int x = 6; x <= 9; x++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:farmland"); } }
            // Oak log corner posts for y 1..3.
            int[][] framePosts = {{0, 0}, {10, 0}, {0, 6}, {10, 6}};
            for (int[] fp : framePosts) for (int y = 1; y <= 3; y++) { blocks2.add(new int[]{fp[0], y, fp[1]}); names2.add("minecraft:oak_log"); }
            // Glass on the remaining perimeter cells for y 1..3. Corners are skipped because the
            // posts hold them, and x = 5, z = 0 is left open for y 1..2 as the doorway.
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 10 || z == 0 || z == 6); if (isPerimeter) { boolean isCorner = (x == 0 || x == 10) && (z == 0 || z == 6); if (!(isCorner) && !(z == 0 && x == 5 && y <= 2)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass"); } } }
            // Glass roof at y = 4 over the whole footprint.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 4, z}); names2.add("minecraft:glass"); }
            blocks2.add(new int[]{5, 1, 0}); names2.add("minecraft:oak_door");
            blocks2.add(new int[]{1, 3, 1}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{9, 3, 1}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{1, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{9, 3, 5}); names2.add("minecraft:wall_torch");
            Blueprint greenhouse = new Blueprint("greenhouse", blocks2, names2, 11, 5, 7);
            blueprints.put("greenhouse", greenhouse);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'greenhouse' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("storage_hall")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // An 11 x 7 cobblestone shell: floor, three wall layers with the doorway gap at x = 5,
            // z = 0 for y 1..2, and a flat roof at y = 4.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 10 || z == 0 || z == 6); if (isPerimeter && !(z == 0 && x == 5 && y <= 2)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } }
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 4, z}); names2.add("minecraft:cobblestone"); }
            blocks2.add(new int[]{5, 1, 0}); names2.add("minecraft:oak_door");
            // Three chests stand against each side wall (x 1 and 9, z 2..4), with a crafting table
            // and a furnace against the back.
            blocks2.add(new int[]{1, 1, 2}); names2.add("minecraft:chest");
            blocks2.add(new int[]{1, 1, 3}); names2.add("minecraft:chest");
            blocks2.add(new int[]{1, 1, 4}); names2.add("minecraft:chest");
            blocks2.add(new int[]{9, 1, 2}); names2.add("minecraft:chest");
            blocks2.add(new int[]{9, 1, 3}); names2.add("minecraft:chest");
            blocks2.add(new int[]{9, 1, 4}); names2.add("minecraft:chest");
            blocks2.add(new int[]{3, 1, 5}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{7, 1, 5}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{3, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{7, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{5, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{5, 3, 1}); names2.add("minecraft:wall_torch");
            Blueprint storageHall = new Blueprint("storage_hall", blocks2, names2, 11, 5, 7);
            blueprints.put("storage_hall", storageHall);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'storage_hall' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("guard_tower")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            // Lower storey on the 16 perimeter cells for y 1..4, with the doorway gap at x = 2, z
            // = 0 for y 1..2. At y = 3 the middle cells of the left, right and back sides are
            // skipped as window openings; the front middle cell stays solid above the door.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isPerimeter = (x == 0 || x == 4 || z == 0 || z == 4); if (isPerimeter && !(z == 0 && x == 2 && y <= 2)) { if (y == 3 && ((x == 0 && z == 2) || (x == 4 && z == 2) || (z == 4 && x == 2))) continue; blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } }
            // Upper storey for y 5..7, with openings only at y = 6, on all four middle cells.
            for (int y = 5; y <= 7; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isPerimeter = (x == 0 || x == 4 || z == 0 || z == 4); if (isPerimeter && !(y == 6 && ((x == 0 && z == 2) || (x == 4 && z == 2) || (z == 0 && x == 2) || (z == 4 && x == 2)))) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } }
            // Lookout floor at y = 8 over the whole 5 x 5, then a fence ring at y = 9 on its 16
            // edge cells.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 8, z}); names2.add("minecraft:cobblestone"); }
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { if (x == 0 || x == 4 || z == 0 || z == 4) { blocks2.add(new int[]{x, 9, z}); names2.add("minecraft:oak_fence"); } }
            // Ladder at x = 2, z = 3 for y 1..8, backed by a plank column at x = 2, z = 4 in the
            // back wall. Those planks repeat back-wall cobblestone cells except at y 3 and 6,
            // where the wall loops left gaps, so the planks close the back openings at those two
            // heights.
            for (int y = 1; y <= 8; y++) { blocks2.add(new int[]{2, y, 3}); names2.add("minecraft:ladder"); }
            for (int y = 1; y <= 8; y++) { blocks2.add(new int[]{2, y, 4}); names2.add("minecraft:oak_planks"); }
            blocks2.add(new int[]{2, 1, 0}); names2.add("minecraft:oak_door");
            blocks2.add(new int[]{1, 2, 2}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{3, 2, 2}); names2.add("minecraft:wall_torch");
            // The torches at y = 10 stand on two opposite corner posts of the y = 9 fence ring.
            blocks2.add(new int[]{0, 10, 0}); names2.add("minecraft:torch");
            blocks2.add(new int[]{4, 10, 4}); names2.add("minecraft:torch");
            Blueprint guardTower = new Blueprint("guard_tower", blocks2, names2, 5, 10, 5);
            blueprints.put("guard_tower", guardTower);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'guard_tower' (" + blocks2.size() + " blocks)");
        }
        // Guarded on barn_upgraded, stored under 'barn', and run after the first barn fallback, so
        // when both run this 11 x 7 x 9 barn replaces the 9 x 6 x 13 one.
        if (!jsonLoaded.contains("barn_upgraded")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Dirt floor 11 x 9.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); }
            // Four wall layers with logs at the corners and planks elsewhere. The continue removes
            // x 4 and 5 on the front and x 5 on the back for y 1..2, leaving a two-wide front
            // opening and a one-wide back opening.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 11; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 10 || z == 0 || z == 8); if (isPerimeter) { boolean isCorner = (x == 0 || x == 10) && (z == 0 || z == 8); if ((z == 0 && (x == 4 || x == 5) && y <= 2) || (z == 8 && x == 5 && y <= 2)) continue; if (isCorner) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_log"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_planks"); } } }
            // Gable roof along x from -1 to 11. Stairs sit on z 1 and 7 at y 5 and on z 2 and 6 at
            // y 6, slabs run across z 3..5 at y 6, and eave slabs lie on z 0 and 8 at y 5. That is
            // nine entries per x, so 13 x 9 = 117.
            for (int x = -1; x <= 11; x++) { blocks2.add(new int[]{x, 5, 1}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 6, 2}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 5, 7}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 6, 6}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 6, 3}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 6, 4}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 6, 5}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 5, 0}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 5, 8}); names2.add("minecraft:oak_slab"); }
            // A double door fills the lower cells of the two-wide front opening, and a fence gate
            // fills the back one.
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_door");
            blocks2.add(new int[]{5, 1, 0}); names2.add("minecraft:oak_door");
            blocks2.add(new int[]{5, 1, 8}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{1, 1, 1}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{1, 2, 1}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 1, 1}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 2, 1}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{1, 1, 7}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 1, 7}); names2.add("minecraft:hay_block");
            // Two short fence lines at x 3 and x 7 for z 3..5 divide the interior. The lanterns
            // below sit at y 4, the top wall course, near each corner.
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{3, 1, 4}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{3, 1, 5}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{7, 1, 3}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{7, 1, 4}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{7, 1, 5}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{3, 4, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{7, 4, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{3, 4, 6}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{7, 4, 6}); names2.add("minecraft:lantern");
            Blueprint barnUpgraded = new Blueprint("barn", blocks2, names2, 11, 7, 9);
            blueprints.put("barn", barnUpgraded);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'barn' upgraded (11x7x9, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("bridge")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Plank deck at y = 1, 3 x 15, with fence rails along both edges at y = 2.
            for (int x = 0; x < 3; x++) for (int z = 0; z < 15; z++) { blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:oak_planks"); }
            for (int z = 0; z < 15; z++) { blocks2.add(new int[]{0, 2, z}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{2, 2, z}); names2.add("minecraft:oak_fence"); }
            // Log supports at y = 0 under both edges every fourth z (0, 4, 8, 12), eight logs.
            for (int z = 0; z < 15; z += 4) { blocks2.add(new int[]{0, 0, z}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{2, 0, z}); names2.add("minecraft:oak_log"); }
            // A single lantern stands at the centre of the far end. Total is 45 + 30 + 8 + 1 = 84,
            // and the sizes 3, 3, 15 match the spans x 0..2, y 0..2 and z 0..14.
            blocks2.add(new int[]{1, 2, 14}); names2.add("minecraft:lantern");
            Blueprint bridgeUpgraded = new Blueprint("bridge", blocks2, names2, 3, 3, 15);
            // Runs under the same condition as the first bridge put and after it, so whenever both
            // run this is the entry 'bridge' keeps.
            blueprints.put("bridge", bridgeUpgraded);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'bridge' upgraded (3x3x15, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("underground_bunker")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Stone slab cap at ground level y = 0; the room lies below it.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_slab"); }
            // Cobblestone floor at y = -4. With the perimeter walls of the next loop for y -3..-1,
            // this leaves a 7 x 7 interior three blocks high. The height of 5 passed below covers
            // y -4..0.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, -4, z}); names2.add("minecraft:cobblestone"); }
            for (int y = -3; y <= -1; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 8); if (isPerimeter) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } }
            // Ladder column at x = 4, z = 1 for y -3..-1, against the inside of the front wall.
            blocks2.add(new int[]{4, -3, 1}); names2.add("minecraft:ladder");
            blocks2.add(new int[]{4, -2, 1}); names2.add("minecraft:ladder");
            blocks2.add(new int[]{4, -1, 1}); names2.add("minecraft:ladder");
            // The fittings rest on the floor at y = -3, and the four wall torches at y = -1 sit
            // one cell inside each wall.
            blocks2.add(new int[]{2, -3, 4}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{2, -3, 6}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{6, -3, 6}); names2.add("minecraft:red_bed");
            blocks2.add(new int[]{6, -3, 4}); names2.add("minecraft:chest");
            blocks2.add(new int[]{1, -1, 4}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{7, -1, 4}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{4, -1, 7}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{4, -1, 1}); names2.add("minecraft:wall_torch");
            Blueprint bunker = new Blueprint("underground_bunker", blocks2, names2, 9, 5, 9);
            blueprints.put("underground_bunker", bunker);
            blueprints.put("bunker", bunker);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'underground_bunker' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("greenhouse_upgraded")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Dirt floor 9 x 9.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); }
            // Four wall layers on the perimeter: oak log corners and glass panes elsewhere. The
            // doorway gap at x = 4, z = 0 for y 1..2 is skipped by the continue.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 8); if (isPerimeter) { boolean isCorner = (x == 0 || x == 8) && (z == 0 || z == 8); if (z == 0 && x == 4 && y <= 2) continue; if (isCorner) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_log"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } } }
            // Roof at y = 5: a log border on the edge cells and glass across the 7 x 7 middle.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { boolean isEdge = (x == 0 || x == 8 || z == 0 || z == 8); if (isEdge) { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:oak_log"); } else { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:glass"); } }
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_door");
            // Two water channels at x 2 and 6 for z 2..6. The next loop flanks them with farmland
            // at x 1, 3, 4, 5 and 7, and both loops append over the dirt already listed at those
            // positions.
            for (int z = 2; z <= 6; z++) { blocks2.add(new int[]{2, 0, z}); names2.add("minecraft:water"); blocks2.add(new int[]{6, 0, z}); names2.add("minecraft:water"); }
            for (int z = 2; z <= 6; z++) { blocks2.add(new int[]{1, 0, z}); names2.add("minecraft:farmland"); blocks2.add(new int[]{3, 0, z}); names2.add("minecraft:farmland"); blocks2.add(new int[]{4, 0, z}); names2.add("minecraft:farmland"); blocks2.add(new int[]{5, 0, z}); names2.add("minecraft:farmland"); blocks2.add(new int[]{7, 0, z}); names2.add("minecraft:farmland"); }
            // Lanterns hang at y = 4 above the planting area, near each corner.
            blocks2.add(new int[]{2, 4, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{6, 4, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{2, 4, 6}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{6, 4, 6}); names2.add("minecraft:lantern");
            Blueprint greenhouseUpgraded = new Blueprint("greenhouse", blocks2, names2, 9, 6, 9);
            blueprints.put("greenhouse", greenhouseUpgraded);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'greenhouse' upgraded (9x6x9, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("dock")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Support logs at y = 0 under both edges (x 0 and 4) at z 0, 3, 6 and 9.
            for (int z = 0; z < 12; z += 3) { blocks2.add(new int[]{0, 0, z}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{4, 0, z}); names2.add("minecraft:oak_log"); }
            // Deck 5 x 12 at y = 1, with fence rails along both edges at y = 2.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 12; z++) { blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:oak_planks"); }
            for (int z = 0; z < 12; z++) { blocks2.add(new int[]{0, 2, z}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{4, 2, z}); names2.add("minecraft:oak_fence"); }
            // Stairs at y = 0, z = 0 across x 1..3, between the two front logs, leading up to the
            // deck.
            blocks2.add(new int[]{1, 0, 0}); names2.add("minecraft:oak_stairs");
            blocks2.add(new int[]{2, 0, 0}); names2.add("minecraft:oak_stairs");
            blocks2.add(new int[]{3, 0, 0}); names2.add("minecraft:oak_stairs");
            // The far end at z = 11 is closed at y = 2 by fences at x 1 and 3 with a lantern
            // between them at x 2. The edge rails already cover x 0 and 4 at that end.
            blocks2.add(new int[]{2, 2, 11}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{1, 2, 11}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{3, 2, 11}); names2.add("minecraft:oak_fence");
            Blueprint dock = new Blueprint("dock", blocks2, names2, 5, 3, 12);
            blueprints.put("dock", dock);
            blueprints.put("pier", dock);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'dock' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("market_stall")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 5 x 5 plank floor.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:oak_planks"); }
            // Stripped log posts at the four corners for y 1..3.
            for (int y = 1; y <= 3; y++) { blocks2.add(new int[]{0, y, 0}); names2.add("minecraft:stripped_oak_log"); blocks2.add(new int[]{4, y, 0}); names2.add("minecraft:stripped_oak_log"); blocks2.add(new int[]{0, y, 4}); names2.add("minecraft:stripped_oak_log"); blocks2.add(new int[]{4, y, 4}); names2.add("minecraft:stripped_oak_log"); }
            // A back counter two high runs across x 1..3 at z = 4, and one-high side counters
            // stand at x 0 and 4 for z 1..3. The front between the posts at z = 0 stays open.
            for (int x = 1; x <= 3; x++) { blocks2.add(new int[]{x, 1, 4}); names2.add("minecraft:oak_planks"); blocks2.add(new int[]{x, 2, 4}); names2.add("minecraft:oak_planks"); }
            for (int z = 1; z <= 3; z++) { blocks2.add(new int[]{0, 1, z}); names2.add("minecraft:oak_planks"); blocks2.add(new int[]{4, 1, z}); names2.add("minecraft:oak_planks"); }
            // Red wool canopy at y = 3 across the full 5 x 5; its corner cells repeat the post
            // tops. The white wool entries then repeat four canopy cells at (1, 1), (3, 1), (1, 3)
            // and (3, 3) and are appended after the red ones.
            for (int x = 0; x <= 4; x++) for (int z = 0; z <= 4; z++) { blocks2.add(new int[]{x, 3, z}); names2.add("minecraft:red_wool"); }
            blocks2.add(new int[]{1, 3, 1}); names2.add("minecraft:white_wool");
            blocks2.add(new int[]{3, 3, 1}); names2.add("minecraft:white_wool");
            blocks2.add(new int[]{1, 3, 3}); names2.add("minecraft:white_wool");
            blocks2.add(new int[]{3, 3, 3}); names2.add("minecraft:white_wool");
            // Three barrels stand on the floor just behind the open front at z = 1, and a lantern
            // hangs at y = 2 in the centre, below the canopy.
            blocks2.add(new int[]{1, 1, 1}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{2, 1, 1}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{3, 1, 1}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{2, 2, 2}); names2.add("minecraft:lantern");
            Blueprint marketStall = new Blueprint("market_stall", blocks2, names2, 5, 4, 5);
            blueprints.put("market_stall", marketStall);
            blueprints.put("market", marketStall);
            blueprints.put("stall", marketStall);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'market_stall' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("animal_pen")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Fence ring at y = 1 on the 40 border cells of the 11 x 11 square, with a gate in
            // place of the fence at x = 5, z = 0. No floor is listed for this blueprint.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++) { boolean isPerimeter = (x == 0 || x == 10 || z == 0 || z == 10); if (isPerimeter) { if (z == 0 && x == 5) { blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:oak_fence_gate"); } else { blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:oak_fence"); } } }
            // Logs at the four corners, appended after the fence entries already at those
            // positions.
            blocks2.add(new int[]{0, 1, 0}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{10, 1, 0}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{0, 1, 10}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{10, 1, 10}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{2, 1, 9}); names2.add("minecraft:cauldron");
            blocks2.add(new int[]{3, 1, 9}); names2.add("minecraft:cauldron");
            blocks2.add(new int[]{8, 1, 8}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{8, 2, 8}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{7, 1, 8}); names2.add("minecraft:hay_block");
            // Torches at y = 2 stand on the fences either side of the gate.
            blocks2.add(new int[]{4, 2, 0}); names2.add("minecraft:torch");
            blocks2.add(new int[]{6, 2, 0}); names2.add("minecraft:torch");
            Blueprint animalPen = new Blueprint("animal_pen", blocks2, names2, 11, 3, 11);
            blueprints.put("animal_pen", animalPen);
            blueprints.put("pen", animalPen);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'animal_pen' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("lookout_post")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Four corner log posts from y = 0 to 6.
            for (int y = 0; y <= 6; y++) { blocks2.add(new int[]{0, y, 0}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{4, y, 0}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{0, y, 4}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{4, y, 4}); names2.add("minecraft:oak_log"); }
            // Ladder at x = 1, z = 0, next to the front-left post, for y 0..6, reaching up to the
            // platform at y = 7.
            for (int y = 0; y <= 6; y++) { blocks2.add(new int[]{1, y, 0}); names2.add("minecraft:ladder"); }
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 7, z}); names2.add("minecraft:oak_planks"); }
            // Fence rail at y = 8 on the platform edge, except at x = 1, z = 0 directly above the
            // ladder, which leaves a way up: 16 edge cells minus 1 gives 15 fences.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isEdge = (x == 0 || x == 4 || z == 0 || z == 4); if (isEdge && !(x == 1 && z == 0)) { blocks2.add(new int[]{x, 8, z}); names2.add("minecraft:oak_fence"); } }
            blocks2.add(new int[]{2, 8, 2}); names2.add("minecraft:torch");
            // The lantern at y = 6 hangs under the platform centre, and the torch at y = 8 stands
            // on top of it.
            blocks2.add(new int[]{2, 6, 2}); names2.add("minecraft:lantern");
            Blueprint lookoutPost = new Blueprint("lookout_post", blocks2, names2, 5, 9, 5);
            blueprints.put("lookout_post", lookoutPost);
            blueprints.put("lookout", lookoutPost);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'lookout_post' (" + blocks2.size() + " blocks)");
        }
        // Guarded on mine_entrance_upgraded but stored under 'mine_entrance' and 'mine', after the
        // smaller mine fallback, so when both run this 7 x 5 x 5 version remains.
        if (!jsonLoaded.contains("mine_entrance_upgraded")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 7 x 5 cobblestone floor.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:cobblestone"); }
            // Entrance frame on the front face z = 0: log posts at x 1 and 5 for y 1..4, plus a
            // log lintel across x 2..4 at y 4, leaving an opening 3 wide and 3 high.
            for (int y = 1; y <= 4; y++) { blocks2.add(new int[]{1, y, 0}); names2.add("minecraft:oak_log"); blocks2.add(new int[]{5, y, 0}); names2.add("minecraft:oak_log"); }
            blocks2.add(new int[]{2, 4, 0}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{3, 4, 0}); names2.add("minecraft:oak_log");
            blocks2.add(new int[]{4, 4, 0}); names2.add("minecraft:oak_log");
            // For each z from 1 to 4 behind the frame, cobblestone side walls go at x 1 and 5 for
            // y 1..3, with a plank ceiling across x 2..4 at y 4.
            for (int z = 1; z < 5; z++) { for (int y = 1; y <= 3; y++) { blocks2.add(new int[]{1, y, z}); names2.add("minecraft:cobblestone"); blocks2.add(new int[]{5, y, z}); names2.add("minecraft:cobblestone"); } blocks2.add(new int[]{2, 4, z}); names2.add("minecraft:oak_planks"); blocks2.add(new int[]{3, 4, z}); names2.add("minecraft:oak_planks"); blocks2.add(new int[]{4, 4, z}); names2.add("minecraft:oak_planks"); }
            // A rail line runs down the centre at x = 3 from the entrance to z = 4, with a powered
            // rail in the entrance cell.
            blocks2.add(new int[]{3, 1, 0}); names2.add("minecraft:powered_rail");
            blocks2.add(new int[]{3, 1, 1}); names2.add("minecraft:rail");
            blocks2.add(new int[]{3, 1, 2}); names2.add("minecraft:rail");
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:rail");
            blocks2.add(new int[]{3, 1, 4}); names2.add("minecraft:rail");
            blocks2.add(new int[]{2, 3, 0}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{4, 3, 0}); names2.add("minecraft:lantern");
            // The chest and the crafting table stand outside the frame at x 0 and 6 on the front
            // face.
            blocks2.add(new int[]{0, 1, 0}); names2.add("minecraft:chest");
            blocks2.add(new int[]{6, 1, 0}); names2.add("minecraft:crafting_table");
            Blueprint mineUpgraded = new Blueprint("mine_entrance", blocks2, names2, 7, 5, 5);
            blueprints.put("mine_entrance", mineUpgraded);
            blueprints.put("mine", mineUpgraded);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'mine_entrance' upgraded (7x5x5, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("chapel")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 9 x 7 stone brick floor.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            // Four wall layers with the doorway gap at x = 4, z = 0 for y 1..2. The branches are
            // checked in order: above the door (y 3..4) go glass panes, then at y 2..3 panes go in
            // the middle of each side wall (z = 3). Otherwise corners and every y = 1 cell are
            // stone brick, and the remaining cells cobblestone. For example, (2, 1, 0) is stone
            // brick, (2, 2, 0) is cobblestone and (0, 3, 3) is glass.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 8 || z == 0 || z == 6); if (isPerimeter) { boolean isCorner = (x == 0 || x == 8) && (z == 0 || z == 6); if (!(z == 0 && x == 4 && y <= 2)) { if (z == 0 && x == 4 && y >= 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:white_stained_glass_pane"); } else if ((y >= 2 && y <= 3)) { if (x == 0 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:white_stained_glass_pane"); } else if (x == 8 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:white_stained_glass_pane"); } else if (isCorner || y == 1) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } else if (isCorner || y == 1) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } } }
            // Gable roof along x from -1 to 9: stairs on z 0 and 6 at y 5 and on z 1 and 5 at y 6,
            // with a slab ridge over z 2..4 at y 7.
            for (int x = -1; x <= 9; x++) { blocks2.add(new int[]{x, 5, 0}); names2.add("minecraft:stone_brick_stairs"); blocks2.add(new int[]{x, 6, 1}); names2.add("minecraft:stone_brick_stairs"); blocks2.add(new int[]{x, 5, 6}); names2.add("minecraft:stone_brick_stairs"); blocks2.add(new int[]{x, 6, 5}); names2.add("minecraft:stone_brick_stairs"); blocks2.add(new int[]{x, 7, 2}); names2.add("minecraft:stone_brick_slab"); blocks2.add(new int[]{x, 7, 3}); names2.add("minecraft:stone_brick_slab"); blocks2.add(new int[]{x, 7, 4}); names2.add("minecraft:stone_brick_slab"); }
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_door");
            // Bell at (4, 3, 5), at the far end of the aisle, opposite the door.
            blocks2.add(new int[]{4, 3, 5}); names2.add("minecraft:bell");
            blocks2.add(new int[]{2, 3, 1}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{6, 3, 1}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{2, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{6, 3, 5}); names2.add("minecraft:wall_torch");
            // Red carpet aisle at y = 1 running in from the door, x = 4, z 1..5.
            for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{4, 1, z}); names2.add("minecraft:red_carpet"); }
            Blueprint chapel = new Blueprint("chapel", blocks2, names2, 9, 8, 7);
            blueprints.put("chapel", chapel);
            blueprints.put("church", chapel);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'chapel' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("stable")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Hay block floor 11 x 7.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:hay_block"); }
            // Walls for y 1..4 are planks on the back (z = 6) and the sides (x 0 or 10). The front
            // row z = 0 gets only fence posts at y = 1 for x 0, 3, 7 and 10, with nothing above,
            // so the front stays open.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { boolean isBack = (z == 6); boolean isSide = (x == 0 || x == 10); boolean isFront = (z == 0); if (isBack || isSide || isFront) { if (isFront) { if (y == 1 && (x == 0 || x == 3 || x == 7 || x == 10)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_fence"); } } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_planks"); } } }
            // Stall dividers: fences two high at x 3 and 7 for z 1..5, in line with the front
            // posts at x 3 and 7. They make three stalls, entered through the gates at x 1, 5 and
            // 9.
            for (int y = 1; y <= 2; y++) for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{3, y, z}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{7, y, z}); names2.add("minecraft:oak_fence"); }
            blocks2.add(new int[]{1, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{5, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{9, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{1, 1, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{1, 2, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 1, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 2, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{5, 1, 5}); names2.add("minecraft:cauldron");
            // Roof over x -1..11: slab eaves at z 0 and 6 and stairs at z 1 and 5 on y 5, plus a
            // slab ridge over z 2..4 on y 6. That is seven entries per x, 91 in all.
            for (int x = -1; x <= 11; x++) { blocks2.add(new int[]{x, 5, 0}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 5, 1}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 5, 5}); names2.add("minecraft:oak_stairs"); blocks2.add(new int[]{x, 5, 6}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 6, 2}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 6, 3}); names2.add("minecraft:oak_slab"); blocks2.add(new int[]{x, 6, 4}); names2.add("minecraft:oak_slab"); }
            blocks2.add(new int[]{2, 4, 3}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{5, 4, 3}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{8, 4, 3}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{5, 4, 1}); names2.add("minecraft:lantern");
            Blueprint stable = new Blueprint("stable", blocks2, names2, 11, 7, 7);
            blueprints.put("stable", stable);
            blueprints.put("stables", stable);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'stable' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("workshop")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // A 7 x 7 shell: stone brick floor, four cobblestone wall layers with the doorway gap
            // at x = 3, z = 0, one glass pane at (3, 2, 6) in the back wall, and a flat roof at y
            // = 5.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 6 || z == 0 || z == 6); if (isPerimeter && !(z == 0 && x == 3 && y <= 2)) { if (y == 2 && z == 6 && x == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } }
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:cobblestone"); }
            blocks2.add(new int[]{3, 1, 0}); names2.add("minecraft:oak_door");
            // Work stations line the back row z = 5 and the side columns x 1 and 5. Along x = 1,
            // barrels fill z 1, 2 and 4 with the anvil at z 3; along x = 5 stand the blast
            // furnace, smoker and a barrel.
            blocks2.add(new int[]{1, 1, 5}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{2, 1, 5}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{4, 1, 5}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{5, 1, 5}); names2.add("minecraft:furnace");
            blocks2.add(new int[]{1, 1, 3}); names2.add("minecraft:anvil");
            blocks2.add(new int[]{5, 1, 3}); names2.add("minecraft:smoker");
            blocks2.add(new int[]{5, 1, 1}); names2.add("minecraft:blast_furnace");
            blocks2.add(new int[]{5, 1, 4}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{1, 1, 4}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{1, 1, 1}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{1, 1, 2}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{3, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{1, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{5, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{3, 3, 1}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:lantern");
            Blueprint workshop = new Blueprint("workshop", blocks2, names2, 7, 6, 7);
            blueprints.put("workshop", workshop);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'workshop' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("tall_tower")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 5 x 5 stone brick base.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            // Eleven wall layers with the doorway gap at x = 2, z = 0 for y 1..2. At y 4, 7 and 10
            // the middle cell of each side is skipped, giving four window openings per level and
            // twelve in all.
            for (int y = 1; y <= 11; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isPerimeter = (x == 0 || x == 4 || z == 0 || z == 4); if (isPerimeter && !(z == 0 && x == 2 && y <= 2)) { if (y == 4 || y == 7 || y == 10) { if ((z == 0 && x == 2) || (z == 4 && x == 2) || (x == 0 && z == 2) || (x == 4 && z == 2)) { continue; } } blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } }
            int[][] spiralPattern = {{1, 1}, {2, 1}, {3, 1}, {3, 1}, {3, 2}, {3, 3}, {3, 3}, {2, 3}, {1, 3}, {1, 3}, {1, 2}, {1, 1}};
            // Stair steps walk around the inner 3x3 ring, one side per level, clamped to the interior
            for (int y = 1; y <= 10; y++) { int idx = (y - 1) % 4; int sx, sz; switch(idx) { case 0: sx = 1 + (( y - 1) / 4) % 3; sz = 1; break; case 1: sx = 3; sz = 1 + (((y - 1) / 4) % 3); break; case 2: sx = 3 - (((y - 1) / 4) % 3); sz = 3; break; default: sx = 1; sz = 3 - (((y - 1) / 4) % 3); break; } sx = Math.max(1, Math.min(3, sx)); sz = Math.max(1, Math.min(3, sz)); blocks2.add(new int[]{sx, y, sz}); names2.add("minecraft:oak_stairs"); }
            // Platform at y = 12, one cell past the walls on each side (7 x 7). A stone brick wall
            // parapet runs along its outer 24 edge cells at y = 13, and torches stand on the four
            // parapet corners at y = 14. The height of 15 passed below covers y 0..14.
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) { blocks2.add(new int[]{x, 12, z}); names2.add("minecraft:stone_bricks"); }
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) { if (x == -1 || x == 5 || z == -1 || z == 5) { blocks2.add(new int[]{x, 13, z}); names2.add("minecraft:stone_brick_wall"); } }
            blocks2.add(new int[]{2, 1, 0}); names2.add("minecraft:oak_door");
            blocks2.add(new int[]{-1, 14, -1}); names2.add("minecraft:torch");
            blocks2.add(new int[]{5, 14, -1}); names2.add("minecraft:torch");
            blocks2.add(new int[]{-1, 14, 5}); names2.add("minecraft:torch");
            blocks2.add(new int[]{5, 14, 5}); names2.add("minecraft:torch");
            Blueprint tallTower = new Blueprint("tall_tower", blocks2, names2, 7, 15, 7);
            blueprints.put("tall_tower", tallTower);
            blueprints.put("tower", tallTower);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'tall_tower' (" + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("library_v2")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 7 x 7 plank floor, then a red carpet over the inner 5 x 5 at y = 1.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:oak_planks"); }
            for (int x = 1; x < 6; x++) for (int z = 1; z < 6; z++) { blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:red_carpet"); }
            // Four cobblestone wall layers with the doorway gap at x = 3, z = 0, and glass panes
            // at y = 3 in the middle of the left and right walls.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { boolean isPerimeter = (x == 0 || x == 6 || z == 0 || z == 6); if (isPerimeter && !(z == 0 && x == 3 && y <= 2)) { if (y == 3 && x == 0 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else if (y == 3 && x == 6 && z == 3) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } }
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:oak_slab"); }
            blocks2.add(new int[]{3, 1, 0}); names2.add("minecraft:oak_door");
            // Bookshelves two high stand at x 1 and 5 for z 1..5 and across the back (z = 5) for x
            // 2..4. Their y = 1 entries, and the enchanting table at (3, 1, 3), fall on cells the
            // carpet loop already listed and are appended after it.
            for (int y = 1; y <= 2; y++) { for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{1, y, z}); names2.add("minecraft:bookshelf"); blocks2.add(new int[]{5, y, z}); names2.add("minecraft:bookshelf"); } for (int x = 2; x <= 4; x++) { blocks2.add(new int[]{x, y, 5}); names2.add("minecraft:bookshelf"); } }
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:enchanting_table");
            blocks2.add(new int[]{2, 1, 1}); names2.add("minecraft:lectern");
            blocks2.add(new int[]{3, 3, 1}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{3, 3, 5}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{1, 3, 3}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{5, 3, 3}); names2.add("minecraft:wall_torch");
            Blueprint library = new Blueprint("library", blocks2, names2, 7, 5, 7);
            blueprints.put("library", library);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'library' v2 (7x5x7 with carpet, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("storage_v2")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // A 7 x 9 stone brick shell: three wall layers with the doorway gap at x = 3, z = 0,
            // and a slab roof at y = 4.
            for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) { boolean isPerimeter = (x == 0 || x == 6 || z == 0 || z == 8); if (isPerimeter && !(z == 0 && x == 3 && y <= 2)) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:stone_bricks"); } }
            for (int x = 0; x < 7; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 4, z}); names2.add("minecraft:stone_brick_slab"); }
            blocks2.add(new int[]{3, 1, 0}); names2.add("minecraft:oak_door");
            // Chest columns two high run along x = 1 and x = 5 for z 1..7, 28 chests in all. A
            // barrel row runs down the centre at x = 3 from z 3 to 7, leaving z 1..2 clear inside
            // the door.
            for (int z = 1; z <= 7; z++) { blocks2.add(new int[]{1, 1, z}); names2.add("minecraft:chest"); }
            for (int z = 1; z <= 7; z++) { blocks2.add(new int[]{1, 2, z}); names2.add("minecraft:chest"); }
            for (int z = 1; z <= 7; z++) { blocks2.add(new int[]{5, 1, z}); names2.add("minecraft:chest"); }
            for (int z = 1; z <= 7; z++) { blocks2.add(new int[]{5, 2, z}); names2.add("minecraft:chest"); }
            for (int z = 3; z <= 7; z++) { blocks2.add(new int[]{3, 1, z}); names2.add("minecraft:barrel"); }
            // Signs at y = 3 above the back ends of the three rows.
            blocks2.add(new int[]{1, 3, 7}); names2.add("minecraft:oak_sign");
            blocks2.add(new int[]{5, 3, 7}); names2.add("minecraft:oak_sign");
            blocks2.add(new int[]{3, 3, 7}); names2.add("minecraft:oak_sign");
            blocks2.add(new int[]{3, 3, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{3, 3, 5}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{1, 3, 4}); names2.add("minecraft:wall_torch");
            blocks2.add(new int[]{5, 3, 4}); names2.add("minecraft:wall_torch");
            // Stored as 'storage_room' and 'storage' after the first storage_room fallback, so
            // when both run this 7 x 9 room replaces the 7 x 7 one.
            Blueprint storageV2 = new Blueprint("storage_room", blocks2, names2, 7, 4, 9);
            blueprints.put("storage_room", storageV2);
            blueprints.put("storage", storageV2);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'storage_room' v2 (7x4x9 organized, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("garden")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // 9 x 9 grass base at y = 0; each later y = 0 entry in this blueprint is appended over
            // one of these cells.
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:grass_block"); }
            // Gravel paths form a cross along z = 4 and x = 4, meeting at the centre.
            for (int x = 0; x < 9; x++) { blocks2.add(new int[]{x, 0, 4}); names2.add("minecraft:gravel"); }
            for (int z = 0; z < 9; z++) { blocks2.add(new int[]{4, 0, z}); names2.add("minecraft:gravel"); }
            // A stone brick 3 x 3 pad at the crossing, then a ring of eight walls at y = 1 around
            // the centre cell, which holds water, making a small basin.
            for (int x = 3; x <= 5; x++) for (int z = 3; z <= 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{4, 1, 3}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{5, 1, 3}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{3, 1, 4}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{5, 1, 4}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{3, 1, 5}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{4, 1, 5}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{5, 1, 5}); names2.add("minecraft:stone_brick_wall");
            blocks2.add(new int[]{4, 1, 4}); names2.add("minecraft:water");
            // Four 2 x 2 flower beds, one in each quadrant between the paths: dirt at y = 0 with a
            // plant above, and a different flower in each bed.
            for (int x = 1; x <= 2; x++) for (int z = 1; z <= 2; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:rose_bush"); }
            for (int x = 6; x <= 7; x++) for (int z = 1; z <= 2; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:dandelion"); }
            for (int x = 1; x <= 2; x++) for (int z = 6; z <= 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:poppy"); }
            for (int x = 6; x <= 7; x++) for (int z = 6; z <= 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); blocks2.add(new int[]{x, 1, z}); names2.add("minecraft:blue_orchid"); }
            // Stairs at y = 1 on the paths, two cells out from the centre in each direction.
            blocks2.add(new int[]{2, 1, 4}); names2.add("minecraft:oak_stairs");
            blocks2.add(new int[]{6, 1, 4}); names2.add("minecraft:oak_stairs");
            blocks2.add(new int[]{4, 1, 2}); names2.add("minecraft:oak_stairs");
            blocks2.add(new int[]{4, 1, 6}); names2.add("minecraft:oak_stairs");
            // Fence ring on the border, skipping the path ends at x = 4 (front and back) and z = 4
            // (sides), which the four gates then fill. The first loop includes the corners, so the
            // second runs z 1..7 only, giving 16 + 12 = 28 fences.
            for (int x = 0; x < 9; x++) { if (x == 4) continue; blocks2.add(new int[]{x, 1, 0}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{x, 1, 8}); names2.add("minecraft:oak_fence"); }
            for (int z = 1; z < 8; z++) { if (z == 4) continue; blocks2.add(new int[]{0, 1, z}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{8, 1, z}); names2.add("minecraft:oak_fence"); }
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{4, 1, 8}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{0, 1, 4}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{8, 1, 4}); names2.add("minecraft:oak_fence_gate");
            // Torches on the corner fence posts at y = 2.
            blocks2.add(new int[]{0, 2, 0}); names2.add("minecraft:torch");
            blocks2.add(new int[]{8, 2, 0}); names2.add("minecraft:torch");
            blocks2.add(new int[]{0, 2, 8}); names2.add("minecraft:torch");
            blocks2.add(new int[]{8, 2, 8}); names2.add("minecraft:torch");
            Blueprint garden = new Blueprint("garden", blocks2, names2, 9, 3, 9);
            blueprints.put("garden", garden);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'garden' (9x3x9 with fountain, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("stable_v2")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // Dirt floor 11 x 7. The next loop lays hay stall floors over z 2..5 at x 1..2, 4..6
            // and 8..9, leaving x 3 and 7 as dirt under the dividers.
            for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:dirt"); }
            for (int z = 2; z <= 5; z++) { for (int x = 1; x <= 2; x++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:hay_block"); } for (int x = 4; x <= 6; x++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:hay_block"); } for (int x = 8; x <= 9; x++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:hay_block"); } }
            // Plank walls for y 1..4 on the back (z = 6) and both sides only; the front gets its
            // own row below.
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 11; x++) for (int z = 0; z < 7; z++) { boolean isBack = (z == 6); boolean isSide = (x == 0 || x == 10); if (isBack || isSide) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:oak_planks"); } }
            // Fence dividers two high at x 3 and 7 for z 1..5, splitting the space into three
            // stalls.
            for (int y = 1; y <= 2; y++) for (int z = 1; z <= 5; z++) { blocks2.add(new int[]{3, y, z}); names2.add("minecraft:oak_fence"); blocks2.add(new int[]{7, y, z}); names2.add("minecraft:oak_fence"); }
            // The front row at y = 1 lists each x from 0 to 10 exactly once: gates at 1, 2, 5, 8
            // and 9, and fences at 0, 3, 4, 6, 7 and 10.
            blocks2.add(new int[]{1, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{2, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{5, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{8, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{9, 1, 0}); names2.add("minecraft:oak_fence_gate");
            blocks2.add(new int[]{0, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{3, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{4, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{6, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{7, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{10, 1, 0}); names2.add("minecraft:oak_fence");
            blocks2.add(new int[]{1, 1, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{1, 2, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 1, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{9, 2, 5}); names2.add("minecraft:hay_block");
            blocks2.add(new int[]{5, 1, 5}); names2.add("minecraft:cauldron");
            // Flat slab roof at y = 5 spanning x -1..11 and z 0..7, one cell past the side walls
            // and the back wall: 13 x 8 = 104 entries.
            for (int x = -1; x <= 11; x++) for (int z = 0; z <= 7; z++) { blocks2.add(new int[]{x, 5, z}); names2.add("minecraft:oak_slab"); }
            blocks2.add(new int[]{2, 4, 3}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{5, 4, 3}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{8, 4, 3}); names2.add("minecraft:lantern");
            Blueprint stableV2 = new Blueprint("stable", blocks2, names2, 11, 5, 7);
            blueprints.put("stable", stableV2);
            blueprints.put("stables", stableV2);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'stable' v2 (11x5x7 with stalls, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("kitchen")) {
            List<int[]> blocks2 = new ArrayList<>();
            List<String> names2 = new ArrayList<>();
            // A 5 x 5 shell: stone brick floor, three cobblestone wall layers with the doorway gap
            // at x = 2, z = 0, one glass pane at (2, 2, 4) in the back wall, and an oak slab roof
            // at y = 4.
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 0, z}); names2.add("minecraft:stone_bricks"); }
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { boolean isPerimeter = (x == 0 || x == 4 || z == 0 || z == 4); if (isPerimeter && !(z == 0 && x == 2 && y <= 2)) { if (y == 2 && z == 4 && x == 2) { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:glass_pane"); } else { blocks2.add(new int[]{x, y, z}); names2.add("minecraft:cobblestone"); } } }
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { blocks2.add(new int[]{x, 4, z}); names2.add("minecraft:oak_slab"); }
            blocks2.add(new int[]{2, 1, 0}); names2.add("minecraft:oak_door");
            // The cooking fittings fill the 3 x 3 interior: a smoker, barrels stacked at (1, 1..2,
            // 2) plus one at (1, 1, 1), and a crafting table and cauldron along z = 3. Trapdoors
            // at y = 2 run along the x = 3 column, above the cauldron and the chest.
            blocks2.add(new int[]{1, 1, 3}); names2.add("minecraft:smoker");
            blocks2.add(new int[]{1, 1, 2}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{1, 2, 2}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{1, 1, 1}); names2.add("minecraft:barrel");
            blocks2.add(new int[]{2, 1, 3}); names2.add("minecraft:crafting_table");
            blocks2.add(new int[]{3, 1, 3}); names2.add("minecraft:cauldron");
            blocks2.add(new int[]{3, 2, 3}); names2.add("minecraft:oak_trapdoor");
            blocks2.add(new int[]{3, 2, 2}); names2.add("minecraft:oak_trapdoor");
            blocks2.add(new int[]{3, 2, 1}); names2.add("minecraft:oak_trapdoor");
            blocks2.add(new int[]{3, 1, 1}); names2.add("minecraft:chest");
            blocks2.add(new int[]{1, 2, 3}); names2.add("minecraft:flower_pot");
            blocks2.add(new int[]{2, 3, 2}); names2.add("minecraft:lantern");
            blocks2.add(new int[]{1, 3, 1}); names2.add("minecraft:wall_torch");
            Blueprint kitchen = new Blueprint("kitchen", blocks2, names2, 5, 4, 5);
            blueprints.put("kitchen", kitchen);
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'kitchen' (5x4x5 with smoker+cauldron, " + blocks2.size() + " blocks)");
        }
        if (!jsonLoaded.contains("enchanting_room")) {
            List<int[]> bl = new ArrayList<>(); List<String> nm = new ArrayList<>();
            // Smooth stone floor 5 x 5.
            for(int x=0;x<5;x++) for(int z=0;z<5;z++) { bl.add(new int[]{x,0,z}); nm.add("minecraft:smooth_stone"); }
            // Bookshelf walls for y 1..3: full rows at z 0 and 4, then z 1..3 at x 0 and 4, so the
            // corners are listed once and each layer has 16 cells. No doorway is cut in these
            // walls.
            for(int y=1;y<=3;y++) { for(int x=0;x<5;x++) { bl.add(new int[]{x,y,0}); nm.add("minecraft:bookshelf"); } for(int x=0;x<5;x++) { bl.add(new int[]{x,y,4}); nm.add("minecraft:bookshelf"); } for(int z=1;z<4;z++) { bl.add(new int[]{0,y,z}); nm.add("minecraft:bookshelf"); } for(int z=1;z<4;z++) { bl.add(new int[]{4,y,z}); nm.add("minecraft:bookshelf"); } }
            // Dark oak plank ceiling at y = 4.
            for(int x=0;x<5;x++) for(int z=0;z<5;z++) { bl.add(new int[]{x,4,z}); nm.add("minecraft:dark_oak_planks"); }
            // Enchanting table at the centre (2, 1, 2), with purple carpet on the four cells
            // beside it.
            bl.add(new int[]{2,1,2}); nm.add("minecraft:enchanting_table");
            bl.add(new int[]{1,1,2}); nm.add("minecraft:purple_carpet");
            bl.add(new int[]{3,1,2}); nm.add("minecraft:purple_carpet");
            bl.add(new int[]{2,1,1}); nm.add("minecraft:purple_carpet");
            bl.add(new int[]{2,1,3}); nm.add("minecraft:purple_carpet");
            bl.add(new int[]{1,3,1}); nm.add("minecraft:lantern");
            bl.add(new int[]{3,3,3}); nm.add("minecraft:lantern");
            // The sizes 5, 5, 5 match the x and z spans 0..4 and the y span 0..4.
            blueprints.put("enchanting_room", new Blueprint("enchanting_room", bl, nm, 5, 5, 5));
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'enchanting_room' (5x5x5 with bookshelves, " + bl.size() + " blocks)");
        }
        if (!jsonLoaded.contains("brewing_lab")) {
            List<int[]> bl = new ArrayList<>(); List<String> nm = new ArrayList<>();
            for(int x=0;x<5;x++) for(int z=0;z<5;z++) { bl.add(new int[]{x,0,z}); nm.add("minecraft:stone_bricks"); }
            // The same wall pattern as the enchanting room, in stone bricks, again with no doorway
            // cut.
            for(int y=1;y<=3;y++) { for(int x=0;x<5;x++) { bl.add(new int[]{x,y,0}); nm.add("minecraft:stone_bricks"); bl.add(new int[]{x,y,4}); nm.add("minecraft:stone_bricks"); } for(int z=1;z<4;z++) { bl.add(new int[]{0,y,z}); nm.add("minecraft:stone_bricks"); bl.add(new int[]{4,y,z}); nm.add("minecraft:stone_bricks"); } }
            for(int x=0;x<5;x++) for(int z=0;z<5;z++) { bl.add(new int[]{x,4,z}); nm.add("minecraft:stone_bricks"); }
            // Two brewing stands along z = 1, with a cauldron and a chest along z = 3. The soul
            // lanterns sit at y = 3 against the middle of the two side walls.
            bl.add(new int[]{1,1,1}); nm.add("minecraft:brewing_stand");
            bl.add(new int[]{3,1,1}); nm.add("minecraft:brewing_stand");
            bl.add(new int[]{2,1,3}); nm.add("minecraft:cauldron");
            bl.add(new int[]{1,1,3}); nm.add("minecraft:chest");
            bl.add(new int[]{1,3,2}); nm.add("minecraft:soul_lantern");
            bl.add(new int[]{3,3,2}); nm.add("minecraft:soul_lantern");
            blueprints.put("brewing_lab", new Blueprint("brewing_lab", bl, nm, 5, 5, 5));
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'brewing_lab' (5x5x5 with brewing stands, " + bl.size() + " blocks)");
        }
        if (!jsonLoaded.contains("fishing_hut")) {
            List<int[]> bl = new ArrayList<>(); List<String> nm = new ArrayList<>();
            // Spruce deck 4 x 6 at y = 0.
            for(int x=0;x<4;x++) for(int z=0;z<6;z++) { bl.add(new int[]{x,0,z}); nm.add("minecraft:spruce_planks"); }
            // Two-high fence posts at the front corners, x 0 and 3 at z = 0, under the roof edge.
            bl.add(new int[]{0,1,0}); nm.add("minecraft:spruce_fence");
            bl.add(new int[]{3,1,0}); nm.add("minecraft:spruce_fence");
            bl.add(new int[]{0,2,0}); nm.add("minecraft:spruce_fence");
            bl.add(new int[]{3,2,0}); nm.add("minecraft:spruce_fence");
            // Slab roof at y = 3 over the front half, z 0..2; the back half, z 3..5, stays an open
            // deck. Total is 24 + 4 + 12 + 2 = 42.
            for(int x=0;x<4;x++) for(int z=0;z<3;z++) { bl.add(new int[]{x,3,z}); nm.add("minecraft:spruce_slab"); }
            bl.add(new int[]{0,1,1}); nm.add("minecraft:barrel");
            bl.add(new int[]{2,2,1}); nm.add("minecraft:lantern");
            blueprints.put("fishing_hut", new Blueprint("fishing_hut", bl, nm, 4, 4, 6));
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'fishing_hut' (4x4x6 dock with covered area, " + bl.size() + " blocks)");
        }
        if (!jsonLoaded.contains("mob_trap")) {
            List<int[]> bl = new ArrayList<>(); List<String> nm = new ArrayList<>();
            // Cobblestone ceiling at y = 4, listed first.
            for(int x=0;x<5;x++) for(int z=0;z<5;z++) { bl.add(new int[]{x,4,z}); nm.add("minecraft:cobblestone"); }
            // Walls from y = 0 to 3 on the 16 perimeter cells with no doorway, so the bottom ring
            // also forms the edge of the floor.
            for(int y=0;y<=3;y++) { for(int x=0;x<5;x++) { bl.add(new int[]{x,y,0}); nm.add("minecraft:cobblestone"); bl.add(new int[]{x,y,4}); nm.add("minecraft:cobblestone"); } for(int z=1;z<4;z++) { bl.add(new int[]{0,y,z}); nm.add("minecraft:cobblestone"); bl.add(new int[]{4,y,z}); nm.add("minecraft:cobblestone"); } }
            // Trapdoor floor over the inner 3 x 3 at y = 0, completing a room closed on every
            // side.
            for(int x=1;x<4;x++) for(int z=1;z<4;z++) { bl.add(new int[]{x,0,z}); nm.add("minecraft:oak_trapdoor"); }
            bl.add(new int[]{2,2,0}); nm.add("minecraft:wall_torch");
            blueprints.put("mob_trap", new Blueprint("mob_trap", bl, nm, 5, 5, 5));
            NovaLogger.debugLog("BLUEPRINT: Loaded built-in 'mob_trap' (5x5x5 dark room with trapdoor floor, " + bl.size() + " blocks)");
        }
    }

}
