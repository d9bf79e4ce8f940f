package com.priviza.tasks;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Nested Blueprint data type and the method that loads the built-in building blueprints
// into the blueprint map.
public class TaskExecutor {

    public static class Blueprint {
        public final String name;
        // Block offsets as {x, y, z}, parallel to blockNames
        public final List<int[]> blocks;
        /**
         * The constructor does not check that this list matches blocks in length.
         */
        public final List<String> blockNames;
        public final int sizeX;
        public final int sizeY;
        public final int sizeZ;
        public final int blockCount;

        /**
         * Sizes are taken as given, not derived from the offsets. Offsets may be negative:
         * house_2's roof runs from x=-1 to 5, so it is declared 7 wide for a 5-wide floor.
         */
        public Blueprint(String name, List<int[]> blocks, List<String> blockNames, int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.blocks = blocks;
            this.blockNames = blockNames;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // Counts list entries, not distinct positions, so an offset listed twice counts twice.
            // It is fixed here; the lists are stored as passed, and later changes to them do not
            // update it.
            blockCount = blocks.size();
        }
    }

    /**
     * Keeps insertion order, so iteration follows load order. An alias maps to the same Blueprint
     * object, whose name stays the original key.
     */
    private final Map<String, Blueprint> blueprints = new LinkedHashMap<>();

    // =========================================================================
    // BLUEPRINTS
    // =========================================================================

    private void loadBuiltInBlueprints() {
        // === house_2: 5x5 cobblestone cottage ===
        {
            List<int[]> h2b = new ArrayList<>();
            List<String> h2n = new ArrayList<>();
            // Floor (5x5)
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
                h2b.add(new int[]{x, 0, z}); h2n.add("minecraft:oak_planks");
            }
            // Walls (3 high)
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
                boolean w = x==0 || x==4 || z==0 || z==4;
                if (!w) continue;
                // Door opening at y=1-2 (z=0, x=2)
                if (z==0 && x==2 && y<=2) continue;
                // Windows at y=2 in the center of the x=0, x=4 and z=4 walls
                if (y==2 && ((x==0&&z==2)||(x==4&&z==2))) { h2b.add(new int[]{x,y,z}); h2n.add("minecraft:glass"); continue; }
                if (y==2 && z==4 && x==2) { h2b.add(new int[]{x,y,z}); h2n.add("minecraft:glass"); continue; }
                h2b.add(new int[]{x, y, z}); h2n.add("minecraft:cobblestone");
            }
            // Roof (slabs)
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) {
                h2b.add(new int[]{x, 4, z}); h2n.add("minecraft:oak_slab");
            }
            // Interior details
            h2b.add(new int[]{2,1,0}); h2n.add("minecraft:oak_door");
            h2b.add(new int[]{1,2,3}); h2n.add("minecraft:wall_torch");
            h2b.add(new int[]{3,2,3}); h2n.add("minecraft:wall_torch");
            h2b.add(new int[]{1,1,3}); h2n.add("minecraft:crafting_table");
            h2b.add(new int[]{3,1,3}); h2n.add("minecraft:furnace");
            h2b.add(new int[]{3,1,2}); h2n.add("minecraft:chest");
            h2b.add(new int[]{1,1,2}); h2n.add("minecraft:red_bed");
            // 7x5x7 covers the one-block roof overhang on every side and y from 0 to 4. 127
            // entries: 25 floor, 3 x 16 wall ring minus 2 door cells = 46, 49 roof, 7 details.
            blueprints.put("house_2", new Blueprint("house_2", h2b, h2n, 7, 5, 7));
            debugLog("BLUEPRINT: Loaded built-in 'house_2' (cobblestone cottage, " + h2b.size() + " blocks)");
        }
        // === house_3: 7x7 oak cabin ===
        {
            // 213 entries: 49 floor, 4 x 24 wall ring minus 2 door cells = 94, 63 roof, 7
            // interior.
            List<int[]> h3b = new ArrayList<>();
            List<String> h3n = new ArrayList<>();
            // Floor (7x7)
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
                h3b.add(new int[]{x, 0, z}); h3n.add("minecraft:oak_planks");
            }
            // Walls (4 high)
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
                boolean w = x==0 || x==6 || z==0 || z==6;
                if (!w) continue;
                // Computed before the door and window checks, but only the remaining solid wall
                // cells use it; no corner is a door or window cell.
                boolean isCorner = (x==0||x==6)&&(z==0||z==6);
                // Door opening at y=1-2 (z=0, x=3)
                if (z==0 && x==3 && y<=2) continue;
                // Windows at y=2-3 on the x=0 and x=6 walls
                if ((y==2||y==3) && ((x==0&&z==3)||(x==6&&z==3))) {
                    h3b.add(new int[]{x,y,z}); h3n.add("minecraft:glass"); continue;
                }
                // Windows on the z=6 wall at y=2-3
                if ((y==2||y==3) && z==6 && (x==2||x==4)) {
                    h3b.add(new int[]{x,y,z}); h3n.add("minecraft:glass"); continue;
                }
                if (isCorner) { h3b.add(new int[]{x,y,z}); h3n.add("minecraft:oak_log"); }
                else { h3b.add(new int[]{x,y,z}); h3n.add("minecraft:oak_planks"); }
            }
            // Gabled roof using stairs + slabs
            for (int x = -1; x <= 7; x++) {
                // North slope
                h3b.add(new int[]{x, 5, 1}); h3n.add("minecraft:oak_stairs");
                // Each x from -1 to 7 adds 7 entries: eaves at z=0 and z=6, stairs rising through
                // z=1,2 and z=5,4, and the ridge slab at z=3, y=7. That gives 9 x 7 = 63.
                h3b.add(new int[]{x, 6, 2}); h3n.add("minecraft:oak_stairs");
                // South slope
                h3b.add(new int[]{x, 5, 5}); h3n.add("minecraft:oak_stairs");
                h3b.add(new int[]{x, 6, 4}); h3n.add("minecraft:oak_stairs");
                // Ridge
                h3b.add(new int[]{x, 7, 3}); h3n.add("minecraft:oak_slab");
                // Eaves
                h3b.add(new int[]{x, 5, 0}); h3n.add("minecraft:oak_slab");
                h3b.add(new int[]{x, 5, 6}); h3n.add("minecraft:oak_slab");
            }
            // Interior
            h3b.add(new int[]{3,1,0}); h3n.add("minecraft:oak_door");
            h3b.add(new int[]{1,1,5}); h3n.add("minecraft:crafting_table");
            h3b.add(new int[]{2,1,5}); h3n.add("minecraft:furnace");
            h3b.add(new int[]{5,1,5}); h3n.add("minecraft:chest");
            h3b.add(new int[]{5,1,3}); h3n.add("minecraft:red_bed");
            h3b.add(new int[]{3,3,5}); h3n.add("minecraft:wall_torch");
            h3b.add(new int[]{1,3,3}); h3n.add("minecraft:wall_torch");
            blueprints.put("house_3", new Blueprint("house_3", h3b, h3n, 9, 8, 9));
            debugLog("BLUEPRINT: Loaded built-in 'house_3' (oak cabin, " + h3b.size() + " blocks)");
        }
        // === starter_base: 9x9 cobblestone base with interior ===
        {
            List<int[]> b = new ArrayList<>();
            List<String> n = new ArrayList<>();
            // Floor (9x9)
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { b.add(new int[]{x, 0, z}); n.add("minecraft:cobblestone"); }
            // Walls (3 high)
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) {
                boolean edge = x==0 || x==8 || z==0 || z==8;
                if (!edge) continue;
                // The door is added later at the y=1 cell only. The y=2 cell stays empty for the
                // door's upper half, and every building here uses the same two-cell opening.
                if (z==0 && x==4 && y<=2) continue; // door opening
                b.add(new int[]{x, y, z}); n.add("minecraft:cobblestone");
            }
            // Roof
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { b.add(new int[]{x, 4, z}); n.add("minecraft:cobblestone"); }
            // Interior details
            b.add(new int[]{4, 1, 0}); n.add("minecraft:oak_door");
            b.add(new int[]{2, 1, 6}); n.add("minecraft:red_bed");
            b.add(new int[]{4, 1, 7}); n.add("minecraft:crafting_table");
            b.add(new int[]{6, 1, 7}); n.add("minecraft:furnace");
            b.add(new int[]{7, 1, 4}); n.add("minecraft:chest");
            b.add(new int[]{1, 3, 4}); n.add("minecraft:wall_torch");
            b.add(new int[]{7, 3, 4}); n.add("minecraft:wall_torch");
            b.add(new int[]{4, 3, 7}); n.add("minecraft:wall_torch");
            b.add(new int[]{2, 3, 1}); n.add("minecraft:wall_torch");
            b.add(new int[]{6, 3, 1}); n.add("minecraft:wall_torch");
            // With no overhang, 9x5x9 matches the floor and the flat y=4 roof exactly. 266 entries
            // in all.
            blueprints.put("starter_base", new Blueprint("starter_base", b, n, 9, 5, 9));
            debugLog("BLUEPRINT: Loaded built-in 'starter_base' (9x9 base, " + b.size() + " blocks)");
        }

        // === watchtower: stone brick tower (5x5 body, 7x7 top, 12 tall) ===
        {
            List<int[]> t = new ArrayList<>();
            List<String> tn = new ArrayList<>();
            // Ground floor (5x5)
            for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) { t.add(new int[]{x, 0, z}); tn.add("minecraft:stone_bricks"); }
            // Walls (10 high)
            for (int y = 1; y <= 10; y++) for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
                boolean edge = x==0 || x==4 || z==0 || z==4;
                if (!edge) continue;
                if (z==0 && x==2 && y<=2) continue; // door
                t.add(new int[]{x, y, z}); tn.add("minecraft:stone_bricks");
            }
            // Top platform at y=10 (7x7, overhanging by one block)
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) {
                // This layer reuses y=10, the top wall layer, so the 16 wall-ring cells there are
                // listed again. The ladder's top rung at (2,10,3) also falls inside the platform.
                t.add(new int[]{x, 10, z}); tn.add("minecraft:stone_bricks");
            }
            // Battlements around the platform edge at y=11
            for (int x = -1; x <= 5; x++) for (int z = -1; z <= 5; z++) {
                // Only the 24 outer cells of the 7x7 platform get a wall block. The torches at
                // (0,11,2) and (4,11,2) stand inside this ring.
                if (x==-1 || x==5 || z==-1 || z==5) {
                    t.add(new int[]{x, 11, z}); tn.add("minecraft:stone_brick_wall");
                }
            }
            // Interior ladder
            for (int y = 1; y <= 10; y++) { t.add(new int[]{2, y, 3}); tn.add("minecraft:ladder"); }
            // Door
            t.add(new int[]{2, 1, 0}); tn.add("minecraft:oak_door");
            // Torches
            t.add(new int[]{0, 11, 2}); tn.add("minecraft:wall_torch");
            t.add(new int[]{4, 11, 2}); tn.add("minecraft:wall_torch");
            // Height 12 spans y=0 to the battlements at y=11. Width 7 spans x and z from -1 to 5.
            // There are 269 entries in all.
            blueprints.put("watchtower", new Blueprint("watchtower", t, tn, 7, 12, 7));
            // Must follow the put above. "tower" shares the instance, so its name field reads
            // "watchtower".
            blueprints.put("tower", blueprints.get("watchtower")); // alias
            debugLog("BLUEPRINT: Loaded built-in 'watchtower' (" + t.size() + " blocks)");
        }

        // === farm: fenced farm plot with corner torches ===
        {
            List<int[]> f = new ArrayList<>();
            List<String> fn = new ArrayList<>();
            // Fenced border
            for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++) {
                if (x==0 || x==10 || z==0 || z==10) {
                    f.add(new int[]{x, 1, z}); fn.add("minecraft:oak_fence");
                }
            }
            // Gate on the z=0 side
            f.add(new int[]{5, 1, 0}); fn.add("minecraft:oak_fence_gate");
            // Corner torches (light level)
            f.add(new int[]{0, 2, 0}); fn.add("minecraft:torch");
            f.add(new int[]{10, 2, 0}); fn.add("minecraft:torch");
            f.add(new int[]{0, 2, 10}); fn.add("minecraft:torch");
            f.add(new int[]{10, 2, 10}); fn.add("minecraft:torch");
            // The gate repeats the fence offset (5,1,0), so 45 entries cover 44 cells. Nothing is
            // listed at y=0.
            blueprints.put("farm", new Blueprint("farm", f, fn, 11, 3, 11));
            debugLog("BLUEPRINT: Loaded built-in 'farm' (" + f.size() + " blocks)");
        }

        // === storage_room: 7x7 stone room with chests ===
        {
            List<int[]> s = new ArrayList<>();
            List<String> sn = new ArrayList<>();
            // Floor
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) { s.add(new int[]{x, 0, z}); sn.add("minecraft:stone_bricks"); }
            // Walls
            for (int y = 1; y <= 3; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
                boolean edge = x==0 || x==6 || z==0 || z==6;
                if (!edge) continue;
                if (z==0 && x==3 && y<=2) continue; // door
                s.add(new int[]{x, y, z}); sn.add("minecraft:stone_bricks");
            }
            // Roof (slabs)
            for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
                s.add(new int[]{x, 4, z}); sn.add("minecraft:stone_brick_slab");
            }
            // Door
            s.add(new int[]{3, 1, 0}); sn.add("minecraft:oak_door");
            // Chests (two stacked rows at z=5, plus two single chests)
            for (int x=1;x<=5;x++) { s.add(new int[]{x, 1, 5}); sn.add("minecraft:chest"); }
            // This second row stands directly on the first, giving 10 chests along z=5.
            for (int x=1;x<=5;x++) { s.add(new int[]{x, 2, 5}); sn.add("minecraft:chest"); }
            s.add(new int[]{1, 1, 3}); sn.add("minecraft:chest");
            s.add(new int[]{5, 1, 3}); sn.add("minecraft:chest");
            // Torches
            s.add(new int[]{2, 3, 3}); sn.add("minecraft:wall_torch");
            s.add(new int[]{4, 3, 3}); sn.add("minecraft:wall_torch");
            // 183 entries: 49 floor, 70 wall, 49 roof, 1 door, 12 chests, 2 torches.
            blueprints.put("storage_room", new Blueprint("storage_room", s, sn, 7, 5, 7));
            blueprints.put("storage", blueprints.get("storage_room")); // alias
            debugLog("BLUEPRINT: Loaded built-in 'storage_room' (" + s.size() + " blocks)");
        }

        // === mine_entrance: cobblestone mine shaft entrance ===
        {
            List<int[]> m = new ArrayList<>();
            List<String> mn = new ArrayList<>();
            // Entrance corridor along z
            for (int z = 0; z < 5; z++) {
                // Floor
                m.add(new int[]{0, 0, z}); mn.add("minecraft:cobblestone");
                m.add(new int[]{1, 0, z}); mn.add("minecraft:cobblestone");
                m.add(new int[]{2, 0, z}); mn.add("minecraft:cobblestone");
                // Support frame (log posts + plank beam) every 3rd block
                if (z % 3 == 0) {
                    // With z only 0 to 4, frames are built at z=0 and z=3 only.
                    m.add(new int[]{0, 1, z}); mn.add("minecraft:oak_log");
                    m.add(new int[]{0, 2, z}); mn.add("minecraft:oak_log");
                    m.add(new int[]{2, 1, z}); mn.add("minecraft:oak_log");
                    m.add(new int[]{2, 2, z}); mn.add("minecraft:oak_log");
                    m.add(new int[]{0, 3, z}); mn.add("minecraft:oak_planks");
                    m.add(new int[]{1, 3, z}); mn.add("minecraft:oak_planks");
                    m.add(new int[]{2, 3, z}); mn.add("minecraft:oak_planks");
                }
            }
            // Torch
            m.add(new int[]{0, 2, 0}); mn.add("minecraft:wall_torch");
            // The torch repeats the log offset (0,2,0), so 30 entries cover 29 cells.
            blueprints.put("mine_entrance", new Blueprint("mine_entrance", m, mn, 3, 4, 5));
            blueprints.put("mine", blueprints.get("mine_entrance")); // alias
            debugLog("BLUEPRINT: Loaded built-in 'mine_entrance' (" + m.size() + " blocks)");
        }

        // === cottage: 9x9 wooden cottage with peaked roof ===
        {
            List<int[]> c = new ArrayList<>();
            List<String> cn = new ArrayList<>();
            // Floor (9x9)
            for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) { c.add(new int[]{x, 0, z}); cn.add("minecraft:oak_planks"); }
            // Walls (4 high)
            for (int y = 1; y <= 4; y++) for (int x = 0; x < 9; x++) for (int z = 0; z < 9; z++) {
                boolean edge = x==0 || x==8 || z==0 || z==8;
                if (!edge) continue;
                boolean isCorner = (x==0||x==8)&&(z==0||z==8);
                if (z==0 && x==4 && y<=2) continue; // door opening
                if (y==2 && ((x==0&&z==4)||(x==8&&z==4))) { c.add(new int[]{x,y,z}); cn.add("minecraft:glass_pane"); continue; } // windows
                if (isCorner) { c.add(new int[]{x,y,z}); cn.add("minecraft:oak_log"); }
                else { c.add(new int[]{x,y,z}); cn.add("minecraft:oak_planks"); }
            }
            // Peaked roof using stairs, slab ridge and slab eaves
            for (int x = -1; x <= 9; x++) {
                // Nine entries per x from -1 to 9: eave slabs at z=0 and z=8, stairs through
                // z=1,2,3 and z=7,6,5, and the ridge slab at z=4, y=7.
                c.add(new int[]{x, 5, 1}); cn.add("minecraft:oak_stairs");
                c.add(new int[]{x, 6, 2}); cn.add("minecraft:oak_stairs");
                c.add(new int[]{x, 5, 7}); cn.add("minecraft:oak_stairs");
                c.add(new int[]{x, 6, 6}); cn.add("minecraft:oak_stairs");
                c.add(new int[]{x, 7, 4}); cn.add("minecraft:oak_slab");
                c.add(new int[]{x, 5, 0}); cn.add("minecraft:oak_slab");
                c.add(new int[]{x, 5, 8}); cn.add("minecraft:oak_slab");
                c.add(new int[]{x, 6, 3}); cn.add("minecraft:oak_stairs");
                c.add(new int[]{x, 6, 5}); cn.add("minecraft:oak_stairs");
            }
            // Door
            c.add(new int[]{4, 1, 0}); cn.add("minecraft:oak_door");
            // Interior furniture
            c.add(new int[]{2, 1, 7}); cn.add("minecraft:red_bed");
            c.add(new int[]{4, 1, 7}); cn.add("minecraft:crafting_table");
            c.add(new int[]{6, 1, 7}); cn.add("minecraft:furnace");
            c.add(new int[]{7, 1, 4}); cn.add("minecraft:chest");
            // Torches
            c.add(new int[]{1, 3, 4}); cn.add("minecraft:wall_torch");
            c.add(new int[]{7, 3, 4}); cn.add("minecraft:wall_torch");
            c.add(new int[]{4, 3, 7}); cn.add("minecraft:wall_torch");
            c.add(new int[]{4, 3, 1}); cn.add("minecraft:wall_torch");
            // 315 entries: 81 floor, 4 x 32 ring minus 2 door cells = 126, 11 x 9 = 99 roof, 9
            // fittings.
            blueprints.put("cottage", new Blueprint("cottage", c, cn, 9, 7, 9));
            debugLog("BLUEPRINT: Loaded built-in 'cottage' (" + c.size() + " blocks)");
        }

        // === bridge: wooden bridge spanning 3x15 with fences and supports ===
        {
            List<int[]> br = new ArrayList<>();
            List<String> brn = new ArrayList<>();
            // Support pillars at both ends
            for (int y = -3; y <= 0; y++) {
                // The posts reach y=-3, below the origin, and sit under the deck corners at y=1.
                br.add(new int[]{0, y, 0}); brn.add("minecraft:oak_log");
                br.add(new int[]{2, y, 0}); brn.add("minecraft:oak_log");
                br.add(new int[]{0, y, 14}); brn.add("minecraft:oak_log");
                br.add(new int[]{2, y, 14}); brn.add("minecraft:oak_log");
            }
            // Deck (3 wide, 15 long)
            for (int x = 0; x < 3; x++) for (int z = 0; z < 15; z++) {
                br.add(new int[]{x, 1, z}); brn.add("minecraft:oak_planks");
            }
            // Fences along edges
            for (int z = 0; z < 15; z++) {
                br.add(new int[]{0, 2, z}); brn.add("minecraft:oak_fence");
                br.add(new int[]{2, 2, z}); brn.add("minecraft:oak_fence");
            }
            // Torches at both ends
            br.add(new int[]{0, 3, 0}); brn.add("minecraft:torch");
            br.add(new int[]{2, 3, 0}); brn.add("minecraft:torch");
            br.add(new int[]{0, 3, 14}); brn.add("minecraft:torch");
            br.add(new int[]{2, 3, 14}); brn.add("minecraft:torch");
            blueprints.put("bridge", new Blueprint("bridge", br, brn, 3, 5, 15));
            debugLog("BLUEPRINT: Loaded built-in 'bridge' (" + br.size() + " blocks)");
        }

        // === castle: 15x15 stone castle with corner towers ===
        {
            List<int[]> cl = new ArrayList<>();
            List<String> cln = new ArrayList<>();
            // Ground floor
            for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) { cl.add(new int[]{x, 0, z}); cln.add("minecraft:cobblestone"); }
            // Outer walls (6 high)
            for (int y = 1; y <= 6; y++) for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) {
                boolean edge = x==0 || x==14 || z==0 || z==14;
                if (!edge) continue;
                if (z==0 && x==7 && y<=2) continue; // gate
                // Given an edge cell, the first two tests always hold whenever the last one does,
                // so the slits are exactly the y=4 cells at 4, 7 and 10 along each wall: three per
                // wall, twelve in all.
                if (y==4 && ((x==0||x==14) || (z==0||z==14)) && (x>2&&x<12||z>2&&z<12)
                    && ((z==0||z==14)&&(x==4||x==7||x==10)||(x==0||x==14)&&(z==4||z==7||z==10)))
                    continue; // arrow slits
                cl.add(new int[]{x, y, z}); cln.add("minecraft:stone_bricks");
            }
            // Battlements (outside the corner tower areas)
            for (int x = 0; x < 15; x++) for (int z = 0; z < 15; z++) {
                boolean edge = x==0 || x==14 || z==0 || z==14;
                if (!edge) continue;
                // These are the cells the 3x3 corner towers occupy. The towers rise to y=8, so
                // skipping them keeps each tower cell at y=7 from being listed a second time. That
                // removes 5 perimeter cells per corner, leaving 56 - 20 = 36 battlement entries.
                boolean isCornerArea = (x<=2||x>=12)&&(z<=2||z>=12);
                if (isCornerArea) continue;
                // Alternate along the wall's running coordinate
                int pos = x!=0 && x!=14 ? x : z;
                // Along each wall the running coordinate goes from 3 to 11, both odd. So every run
                // starts and ends with a slab, and full bricks fall on the even positions between.
                if (pos%2==0) {
                    cl.add(new int[]{x, 7, z}); cln.add("minecraft:stone_bricks");
                } else {
                    cl.add(new int[]{x, 7, z}); cln.add("minecraft:stone_brick_slab");
                }
            }
            // Corner towers (3x3 each, 8 high)
            int[][] corners = {{0,0},{12,0},{0,12},{12,12}};
            for (int[] cr : corners) {
                int cx = cr[0], cz = cr[1];
                // For y=1 to 6, five of the eight ring cells per layer lie on the castle edge, so
                // those offsets are listed by both the wall loop and this one.
                for (int y = 1; y <= 8; y++) for (int tx = 0; tx < 3; tx++) for (int tz = 0; tz < 3; tz++) {
                    boolean tedge = tx==0||tx==2||tz==0||tz==2;
                    if (tedge) { cl.add(new int[]{cx+tx, y, cz+tz}); cln.add("minecraft:stone_bricks"); }
                }
                // Tower roof
                for (int tx = 0; tx < 3; tx++) for (int tz = 0; tz < 3; tz++) {
                    boolean tedge = tx==0||tx==2||tz==0||tz==2;
                    // Of the eight ring cells only the four corners have an even tx+tz, so each
                    // tower roof is four corner blocks with gaps between them.
                    if (tedge && (tx+tz)%2==0) { cl.add(new int[]{cx+tx, 9, cz+tz}); cln.add("minecraft:stone_bricks"); }
                }
                // (cx+1, cz+1) is the tower centre, which the ring loops never fill; the torch
                // stands inside the ring on the top wall layer.
                cl.add(new int[]{cx+1, 8, cz+1}); cln.add("minecraft:torch");
            }
            // Gate door
            cl.add(new int[]{7, 1, 0}); cln.add("minecraft:iron_door");
            // Furnishing
            cl.add(new int[]{3, 1, 11}); cln.add("minecraft:red_bed");
            cl.add(new int[]{7, 1, 13}); cln.add("minecraft:crafting_table");
            cl.add(new int[]{9, 1, 13}); cln.add("minecraft:furnace");
            cl.add(new int[]{11, 1, 7}); cln.add("minecraft:chest");
            // Interior torches
            cl.add(new int[]{1, 4, 7}); cln.add("minecraft:wall_torch");
            cl.add(new int[]{13, 4, 7}); cln.add("minecraft:wall_torch");
            cl.add(new int[]{7, 4, 13}); cln.add("minecraft:wall_torch");
            cl.add(new int[]{7, 4, 1}); cln.add("minecraft:wall_torch");
            // 868 entries: 225 floor, 6 x 56 wall ring minus 2 gate and 12 slit cells = 322, 36
            // battlements, 4 towers x 69, and 9 fittings.
            blueprints.put("castle", new Blueprint("castle", cl, cln, 15, 10, 15));
            debugLog("BLUEPRINT: Loaded built-in 'castle' (" + cl.size() + " blocks)");
        }
    }

}
