// Stand-in for the game class net.minecraft.class_1937 (world): a view over one shared in-memory world state (blocks over flat terrain, block entities, entities, time, weather, biomes).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class class_1937 {
    private static final class_5321<class_2378<class_1937>> DIMENSIONS = class_5321.stubOfRegistry(class_2960.method_60656("dimension"));
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_end"));

    static {
        // Loads the biomes into the shared biome registry that method_30349 serves.
        class_1959.stubEntry("plains");
    }

    private static final int BOTTOM = -64;
    private static final int HEIGHT = 384;

    // The state both the client view (class_638) and the server view (class_3218) read and change.
    public static class StubState {
        final Map<Long, class_2680> blocks = new HashMap<>();
        final Map<Long, class_2586> blockEntities = new HashMap<>();
        final Map<Long, Integer> lights = new HashMap<>();
        final Map<Long, Integer> columnTops = new HashMap<>();
        final Map<Long, String> biomes = new HashMap<>();
        final Map<Integer, class_1297> entities = new LinkedHashMap<>();
        // Structure positions the structure search finds, by structure tag path, e.g. "village".
        public final Map<String, List<class_2338>> stubStructures = new HashMap<>();
        // Ids of the sounds played and names of the particles spawned, in order; the host prints and clears them.
        public final List<String> sounds = new ArrayList<>();
        public final List<String> particles = new ArrayList<>();
        public class_5321<class_1937> dimension = field_25179;
        public long seed;
        public long time;
        public long timeOfDay;
        public boolean raining;
        public boolean thundering;
        // The world spawn, where the host first sets the player down.
        public class_2338 spawnPos = new class_2338(0, 64, 0);

        // A new overworld of flat terrain: bedrock at y=-64, stone to 59, dirt 60-62, grass at 63.
        public static StubState flat() { return new StubState(); }

        // Sets the biome of the column x, z (a minecraft biome id such as "desert").
        public void stubSetBiome(int x, int z, String biome) { biomes.put(column(x, z), biome); }
    }

    public final StubState stub;

    protected class_1937(StubState state) {
        this.stub = state;
    }

    public boolean method_8608() { return false; }

    public class_5321<class_1937> method_27983() { return stub.dimension; }

    public class_5455 method_30349() { return class_5455.stubShared(); }

    public int method_31607() { return BOTTOM; }

    public int method_31605() { return HEIGHT; }

    public int method_31600() { return BOTTOM + HEIGHT - 1; }

    public long method_75260() { return stub.time; }

    public class_2338 method_43126() { return stub.spawnPos; }

    public long method_8532() { return stub.timeOfDay; }

    public boolean method_8419() { return stub.raining; }

    public boolean method_8546() { return stub.thundering; }

    // Every chunk of the stand-in's world is loaded.
    public boolean method_22340(class_2338 pos) { return true; }

    /**
     * Builds a new class_2818 on each call, while the game returns the one loaded chunk object, so
     * two calls here never give the same instance.
     */
    public class_2818 method_8497(int chunkX, int chunkZ) { return new class_2818(this, chunkX, chunkZ); }

    // ---- blocks

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private static class_2680 terrain(int y) {
        if (y == BOTTOM) return class_2246.field_9987.method_9564();
        if (y < BOTTOM || y > 63) return class_2246.field_10124.method_9564();
        if (y <= 59) return class_2246.field_10340.method_9564();
        if (y <= 62) return class_2246.field_10566.method_9564();
        return class_2246.field_10219.method_9564();
    }

    private class_2680 stateAt(int x, int y, int z) {
        class_2680 s = stub.blocks.get(key(x, y, z));
        return s != null ? s : terrain(y);
    }

    public class_2680 method_8320(class_2338 pos) {
        return stateAt(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public class_2586 method_8321(class_2338 pos) {
        return stub.blockEntities.get(key(pos.method_10263(), pos.method_10264(), pos.method_10260()));
    }

    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    // Sets the block; a changed block drops its block entity and gets the new block's one, if any. Flags are not used.
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (y < BOTTOM || y >= BOTTOM + HEIGHT) return false;
        class_2680 old = stateAt(x, y, z);
        if (old.equals(state)) return false;
        long k = key(x, y, z);
        if (state.equals(terrain(y))) stub.blocks.remove(k);
        else stub.blocks.put(k, state);
        if (!state.method_26215()) stub.columnTops.merge(column(x, z), y, Math::max);
        int light = luminance(state.method_26204());
        if (light > 0) stub.lights.put(k, light);
        else stub.lights.remove(k);
        if (old.method_26204() != state.method_26204()) {
            stub.blockEntities.remove(k);
            class_2586 be = state.method_26204().stubNewBlockEntity(new class_2338(x, y, z));
            if (be != null) {
                be.stubSetWorld(this);
                stub.blockEntities.put(k, be);
            }
        }
        return true;
    }

    /**
     * Always leaves air and ignores move; the game puts back the fluid the block held, so a
     * waterlogged block turns to water there.
     */
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    // Breaks the block: air in its place and, when drop is set, the block's item dropped as an item entity.
    public boolean method_22352(class_2338 pos, boolean drop) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        method_8650(pos, false);
        if (drop) class_2248.method_9511(state, this, pos, null, null, class_1799.field_8037);
        return true;
    }

    private static int luminance(class_2248 block) {
        String id = class_7923.field_41175.method_10221(block).method_12832();
        // Only these ids give light; the game lights many more blocks, and its soul lantern gives
        // 10, not the 15 that the lantern suffix gives here.
        if (id.equals("torch") || id.equals("wall_torch") || id.equals("end_rod")) return 14;
        if (id.equals("lava") || id.equals("fire") || id.equals("glowstone") || id.equals("campfire")
                || id.endsWith("lantern") || id.equals("shroomlight") || id.equals("beacon")) return 15;
        return 0;
    }

    // Heights count blocks with a full collision cube and fluids; field_13203 skips leaves as well.
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // Every heightmap type but field_13203 counts like motion blocking here, while the game's
        // world surface counts any non-air block and its ocean floor leaves fluids out.
        for (int y = topPlaced(x, z); y >= BOTTOM; y--) {
            class_2680 s = stateAt(x, y, z);
            boolean blocks = s.method_26204().stubSolid() || !s.method_26227().method_15769();
            if (blocks && !(type == class_2902.class_2903.field_13203 && s.method_26204() instanceof class_2397)) return y + 1;
        }
        return BOTTOM;
    }

    private int topPlaced(int x, int z) {
        return Math.max(63, stub.columnTops.getOrDefault(column(x, z), BOTTOM));
    }

    // Sky light is 15 above the highest solid block of the column and 0 below it; block light falls off by one per block from light sources.
    public int method_8314(class_1944 type, class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        if (type == class_1944.field_9284) {
            for (int yy = topPlaced(x, z); yy > y; yy--) {
                if (stateAt(x, yy, z).method_26204().stubSolid()) return 0;
            }
            return 15;
        }
        int best = 0;
        for (Map.Entry<Long, Integer> e : stub.lights.entrySet()) {
            long k = e.getKey();
            int lx = (int) (k >> 38), lz = (int) (k << 26 >> 38), ly = (int) (k << 52 >> 52);
            // Distance is counted straight through blocks, so light here passes walls; in the game
            // opaque blocks stop block light.
            int d = Math.abs(lx - x) + Math.abs(ly - y) + Math.abs(lz - z);
            best = Math.max(best, e.getValue() - d);
        }
        return best;
    }

    public boolean method_8311(class_2338 pos) { return method_8314(class_1944.field_9284, pos) == 15; }

    // The light level at pos: sky light dimmed at night, or block light, whichever is brighter.
    public int method_22339(class_2338 pos) {
        long t = stub.timeOfDay % 24000;
        // Darkness jumps between 0 and 11 at fixed times and ignores weather; the game's ambient
        // darkness moves gradually with the sun and rises in rain and thunder.
        int darkness = t >= 13000 && t < 23000 ? 11 : 0;
        return Math.max(method_8314(class_1944.field_9284, pos) - darkness, method_8314(class_1944.field_9282, pos));
    }

    // ---- biomes and structures

    public class_6880<class_1959> method_23753(class_2338 pos) {
        String id = stub.biomes.get(column(pos.method_10263(), pos.method_10260()));
        if (id == null) {
            id = stub.dimension.equals(field_25180) ? "nether_wastes" : stub.dimension.equals(field_25181) ? "the_end" : "plains";
        }
        return class_1959.stubEntry(id);
    }

    // ---- entities

    // Which entities this view shows; the client and server views also hide the other side's twin of a player.
    boolean stubSees(class_1297 e) {
        return !e.method_31481();
    }

    public boolean method_8649(class_1297 entity) {
        stub.entities.put(entity.method_5628(), entity);
        return true;
    }

    public class_1297 method_8469(int id) {
        class_1297 e = stub.entities.get(id);
        return e != null && stubSees(e) ? e : null;
    }

    List<class_1297> stubEntities() {
        List<class_1297> list = new ArrayList<>();
        for (class_1297 e : stub.entities.values()) if (stubSees(e)) list.add(e);
        return list;
    }

    public <T> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : stubEntities()) {
            if (type.isInstance(e) && e.method_5829().stubIntersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> filter) {
        List<class_1297> out = new ArrayList<>();
        for (class_1297 e : stubEntities()) {
            if (e != except && e.method_5829().stubIntersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    // The nearest player within maxDistance of the point (any distance when maxDistance is negative).
    class_1657 stubClosestPlayer(double x, double y, double z, double maxDistance, class_1297 except) {
        class_1657 best = null;
        double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (class_1297 e : stubEntities()) {
            // Skips the asking entity but keeps spectators, while the game's closest-player search
            // skips spectators and does not leave out the asking entity.
            if (!(e instanceof class_1657 p) || e == except) continue;
            double dx = e.method_23317() - x, dy = e.method_23318() - y, dz = e.method_23321() - z;
            double sq = dx * dx + dy * dy + dz * dz;
            if (sq < bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    public class_1657 method_18460(class_1297 entity, double maxDistance) {
        return stubClosestPlayer(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, entity);
    }

    // One game tick: time advances, every entity and block entity ticks, removed entities leave the world.
    public void stubTick() {
        stub.time++;
        stub.timeOfDay++;
        for (class_1297 e : new ArrayList<>(stub.entities.values())) {
            if (!e.method_31481()) e.method_5773();
        }
        stub.entities.values().removeIf(class_1297::method_31481);
        for (class_2586 be : new ArrayList<>(stub.blockEntities.values())) be.stubTick();
    }

    void stubSound(class_3414 sound) {
        stub.sounds.add(sound.toString());
    }
}
