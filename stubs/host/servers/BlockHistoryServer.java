// Stand-in for a game server's block-history plugin API (port 8585 of the server) that CommandRouterPart1 asks "who placed that": answers from the stand-in server's block history.
package host.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * GET /api/block-lookup?x=&y=&z=[&world=world_nether|world_the_end] with header X-Api-Key equal to
 * the key given: {"results":[{"player","action","block","timestamp"}...]} newest first, or
 * {"natural":true} when no player placed or broke a block there; a wrong key gives 401.
 */
public class BlockHistoryServer {
    private final HttpServer server;
    private final MinecraftServer game;
    private final String apiKey;

    public BlockHistoryServer(int port, MinecraftServer game, String apiKey) throws IOException {
        this.game = game;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/block-lookup", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
                reply(ex, 401, "{\"error\":\"Unauthorized\"}");
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            int x, y, z;
            try {
                x = Integer.parseInt(query.get("x"));
                y = Integer.parseInt(query.get("y"));
                z = Integer.parseInt(query.get("z"));
            } catch (NumberFormatException e) {
                reply(ex, 400, "{\"error\":\"x, y and z are required\"}");
                return;
            }
            String world = switch (query.getOrDefault("world", "world")) {
                case "world_nether" -> "minecraft:the_nether";
                case "world_the_end" -> "minecraft:the_end";
                default -> "minecraft:overworld";
            };
            List<MinecraftServer.StubBlockEvent> history;
            // History here is only what the stub MinecraftServer records in its in-memory list;
            // copying it under that list's lock lets this loop read while the game side keeps
            // appending.
            synchronized (game.stubBlockHistory) {
                history = new ArrayList<>(game.stubBlockHistory);
            }
            JsonArray results = new JsonArray();
            for (int i = history.size() - 1; i >= 0; i--) {
                MinecraftServer.StubBlockEvent e = history.get(i);
                if (!e.world().equals(world) || e.pos().method_10263() != x || e.pos().method_10264() != y
                        || e.pos().method_10260() != z) continue;
                JsonObject r = new JsonObject();
                r.addProperty("player", e.player());
                r.addProperty("action", e.action());
                r.addProperty("block", e.block());
                r.addProperty("timestamp", e.time());
                results.add(r);
            }
            JsonObject json = new JsonObject();
            if (results.isEmpty()) json.addProperty("natural", true);
            else json.add("results", results);
            reply(ex, 200, json.toString());
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
