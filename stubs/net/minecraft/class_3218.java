// Stand-in for the game class net.minecraft.class_3218 (server world): the server's view of the shared world state, with players, searches and server-side effects.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_269 scoreboard = new class_269();
    private final class_8109 damageSources = new class_8109();
    private final class_3215 chunkManager = new class_3215();
    public final class_5819 field_9229;

    public class_3218(MinecraftServer server, class_1937.StubState state) {
        super(state);
        this.server = server;
        this.field_9229 = class_5819.stubCreate(state.seed);
    }

    // The server sees its own player object, not the client's twin of it.
    @Override
    boolean stubSees(class_1297 e) {
        return super.stubSees(e) && !(e instanceof class_746 p && p.stubTwin != null);
    }

    public MinecraftServer method_8503() { return server; }

    public class_3215 method_14178() { return chunkManager; }

    public long method_8412() { return stub.seed; }

    public class_269 method_14170() { return scoreboard; }

    public class_8109 method_48963() { return damageSources; }

    public Iterable<class_1297> method_27909() { return stubEntities(); }

    public <T extends class_1297> List<T> method_18023(class_1299<T> type, class_238 box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : stubEntities()) {
            if (e.method_5864() != type || !e.method_5829().stubIntersects(box)) continue;
            @SuppressWarnings("unchecked") T t = (T) e;
            if (filter.test(t)) out.add(t);
        }
        return out;
    }

    public List<class_3222> method_18456() {
        List<class_3222> out = new ArrayList<>();
        for (class_1297 e : stubEntities()) if (e instanceof class_3222 p) out.add(p);
        return out;
    }

    public class_1657 method_18470(UUID uuid) {
        for (class_1297 e : stubEntities()) if (e instanceof class_1657 p && p.method_5667().equals(uuid)) return p;
        return null;
    }

    // The boolean (whether creative players count) is not applied: every player counts.
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        return stubClosestPlayer(x, y, z, maxDistance, null);
    }

    // Listeners re-render changed blocks; nothing to do without rendering.
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    public void method_20290(int event, class_2338 pos, int data) {
        stub.particles.add("world_event " + event + " at " + pos.method_23854());
    }

    public int method_65096(class_2394 particle, double x, double y, double z, int count, double dx, double dy, double dz,
            double speed) {
        for (int i = 0; i < count; i++) stub.particles.add(particle.toString());
        return count;
    }

    // The nearest placed structure of the tag (see StubState.stubStructures; a tag holds the structures named after it,
    // e.g. village_plains is in #village, and #eye_of_ender_located holds the stronghold) within radius chunks, or null.
    public class_2338 method_8487(class_6862<class_3195> tag, class_2338 from, int radius, boolean skipReferenced) {
        class_2338 best = null;
        double bestSq = Double.MAX_VALUE;
        String path = tag.stubId().method_12832();
        for (class_2338 p : stub.stubStructures.entrySet().stream().filter(s -> s.getKey().equals(path) || s.getKey().startsWith(path + "_")
                || path.equals("eye_of_ender_located") && s.getKey().equals("stronghold"))
                .flatMap(s -> s.getValue().stream()).toList()) {
            int dx = p.method_10263() - from.method_10263(), dz = p.method_10260() - from.method_10260();
            if (Math.abs(dx) > radius * 16 || Math.abs(dz) > radius * 16) continue;
            double sq = (double) dx * dx + (double) dz * dz;
            if (sq < bestSq) {
                bestSq = sq;
                best = p;
            }
        }
        return best;
    }

    // The nearest position within radius blocks whose biome passes the test: the start itself, else the nearest column set with StubState.stubSetBiome.
    public Pair<class_2338, class_6880<class_1959>> method_42108(Predicate<class_6880<class_1959>> test, class_2338 from,
            int radius, int horizontalStep, int verticalStep) {
        class_6880<class_1959> here = method_23753(from);
        if (test.test(here)) return Pair.of(from, here);
        Pair<class_2338, class_6880<class_1959>> best = null;
        double bestSq = Double.MAX_VALUE;
        for (Map.Entry<Long, String> e : stub.biomes.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            int dx = x - from.method_10263(), dz = z - from.method_10260();
            double sq = (double) dx * dx + (double) dz * dz;
            class_6880<class_1959> biome = class_1959.stubEntry(e.getValue());
            if (Math.abs(dx) > radius || Math.abs(dz) > radius || sq >= bestSq || biome == null || !test.test(biome)) continue;
            bestSq = sq;
            best = Pair.of(new class_2338(x, from.method_10264(), z), biome);
        }
        return best;
    }
}
