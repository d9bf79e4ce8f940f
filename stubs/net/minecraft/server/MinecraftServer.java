// Stand-in for the game class net.minecraft.server.MinecraftServer (the game server): runs tasks at once on the calling thread, holds the worlds, player list and commands, takes packets from clients and keeps a block history.
package net.minecraft.server;

import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2596;
import net.minecraft.class_2680;
import net.minecraft.class_2817;
import net.minecraft.class_2846;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public abstract class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerList = new class_3324(this);
    private final class_2170 commandManager = new class_2170();
    private final long[] tickTimes = new long[100];
    private int ticks;
    private final Map<class_3222, class_2338> breaking = new HashMap<>();
    /** Custom payloads received from clients, in order. */
    public final List<class_8710> stubPayloads = Collections.synchronizedList(new ArrayList<>());
    /** Blocks placed and broken by players, in order. */
    public final List<StubBlockEvent> stubBlockHistory = Collections.synchronizedList(new ArrayList<>());
    /** Command feedback addressed to the server itself. */
    public final List<String> stubConsole = Collections.synchronizedList(new ArrayList<>());
    public String stubDifficulty = "normal";
    /** Server operators by UUID. */
    public final Set<UUID> stubOps = Collections.synchronizedSet(new HashSet<>());
    /** Banned player names (lower case) with the reason given. */
    public final Map<String, String> stubBanned = Collections.synchronizedMap(new LinkedHashMap<>());
    /** nova:sync answers sent to clients, in order. */
    public final List<class_8710> stubSent = Collections.synchronizedList(new ArrayList<>());
    private final String apiKey = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));

    /** Who placed or broke which block where; time in epoch seconds. */
    public record StubBlockEvent(String player, UUID uuid, String action, String block, class_2338 pos,
            String world, long time) {
    }

    protected void stubAddWorld(class_3218 world) {
        worlds.put(world.method_27983(), world);
    }

    /** True while a task given to execute runs: the game's server thread, where the client's execute queues. */
    public static boolean stubOnServerThread;

    /** Single-threaded stand-in: the task runs now, as on the server thread. */
    public void execute(Runnable task) {
        boolean was = stubOnServerThread;
        stubOnServerThread = true;
        try {
            task.run();
        } finally {
            stubOnServerThread = was;
        }
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3324 method_3760() {
        return playerList;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** The server's own command source, in the overworld at the origin. */
    public class_2168 method_3739() {
        // The game places its own source at the overworld spawn rather than at the origin.
        return new class_2168(this, method_30002(), new class_243(0, 0, 0), null, "Server", false);
    }

    public int method_3788() {
        return playerList.method_14571().size();
    }

    public int method_3802() {
        // Fixed at 8 here, whatever the server is set to; the game returns the player list's
        // configured maximum.
        return 8;
    }

    /** Nanoseconds taken by each of the last 100 ticks. */
    public long[] method_54835() {
        return tickTimes;
    }

    /** One server tick: every world ticks once, and the time it took is kept. */
    public void stubTick() {
        long start = System.nanoTime();
        for (class_3218 world : worlds.values()) {
            world.stubTick();
        }
        for (class_3222 player : playerList.method_14571()) {
            if (player.field_13987 != null) player.field_13987.method_18784();
        }
        tickTimes[ticks++ % tickTimes.length] = System.nanoTime() - start;
    }

    /** A packet from a player's client: custom payloads are kept, block breaking is done. */
    public void stubReceive(class_3222 player, class_2596<?> packet) {
        if (packet instanceof class_2817 custom) {
            // This stub answers payloads directly; the game's server passes custom payloads to the
            // player's network handler, where registered receivers get them.
            stubPayloads.add(custom.stubPayload());
            answerSync(player, custom.stubPayload());
        } else if (packet instanceof class_2846 action) {
            class_2338 pos = action.stubPos();
            // Any later action that names the stored position breaks the block at once; the game
            // checks mining progress before it breaks a block.
            if (action.stubAction() == class_2846.class_2847.field_12968) {
                breaking.put(player, pos);
            } else if (pos.equals(breaking.remove(player))) {
                stubBreakBlock(player, pos);
            }
        }
    }

    /** This server's block-history API key, which it issues to operators over nova:sync. */
    public String stubApiKey() {
        return apiKey;
    }

    /** The packet bytes a nova:sync payload carries (its codec writes them as one byte array); null for other payloads. */
    @SuppressWarnings("unchecked")
    public static byte[] stubSyncBytes(class_8710 payload) {
        if (!payload.method_56479().stubId().toString().equals("nova:sync")) return null;
        var codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playC2S().stubCodec(payload.method_56479());
        if (codec == null) return null;
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.stubEncode(buf, payload);
        return buf.method_10803(buf.readableBytes());
    }

    /**
     * The server side of nova:sync: an op query (0x0C) gets 0x0D (op flag, key, reason), a key request (0x07) gets
     * 0x08 (0 and the key for an operator, 1 for others; no PIN is kept here). Other packets are only kept.
     */
    @SuppressWarnings("unchecked")
    private void answerSync(class_3222 player, class_8710 payload) {
        byte[] data = stubSyncBytes(payload);
        if (data == null || data.length == 0 || data[0] != 0x0C && data[0] != 0x07) return;
        boolean op = stubOps.contains(player.method_5667());
        class_2540 answer = new class_2540(Unpooled.buffer());
        if (data[0] == 0x0C) {
            answer.method_52997(0x0D).method_52997(op ? 1 : 0).method_10814(op ? apiKey : "").method_10814(op ? "operator" : "not an operator");
        } else {
            answer.method_52997(0x08).method_52997(op ? 0 : 1);
            if (op) answer.method_10814(apiKey);
        }
        byte[] bytes = new byte[answer.readableBytes()];
        answer.readBytes(bytes);
        class_2540 wire = new class_2540(Unpooled.buffer()).method_10813(bytes);
        var codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playS2C().stubCodec(payload.method_56479());
        if (codec == null) return;
        class_8710 reply = codec.stubDecode(wire);
        stubSent.add(reply);
        ClientPlayNetworking.stubReceive(reply);
    }

    /** A player places a block where it is replaceable; the placement is recorded. */
    public boolean stubPlaceBlock(class_3222 player, class_2338 pos, class_2680 state) {
        class_1937 world = player.method_73183();
        if (!world.method_8320(pos).method_45474() || !world.method_8652(pos, state, 3)) return false;
        stubRecordBlock(player, "placed", pos, state);
        return true;
    }

    /** A player breaks a block: it drops as an item and the break is recorded. */
    public void stubBreakBlock(class_3222 player, class_2338 pos) {
        class_1937 world = player.method_73183();
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return;
        // The block drops whatever tool is held, with none of the game-mode or harvest checks that
        // the game's breaking applies.
        world.method_22352(pos, true);
        stubRecordBlock(player, "broke", pos, state);
    }

    /** Records a block placed ("placed") or broken ("broke") by a player. */
    public void stubRecordBlock(class_1657 player, String action, class_2338 pos, class_2680 state) {
        String block = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String world = player.method_73183().method_27983().method_29177().toString();
        stubBlockHistory.add(new StubBlockEvent(player.method_7334().name(), player.method_5667(), action, block,
                pos, world, System.currentTimeMillis() / 1000));
    }
}
