// Stand-in for the player-profile and skin web services PlayerSkinCache queries: name to uuid, uuid to profile, skin PNGs from a folder.
package host.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * GET /users/profiles/minecraft/NAME gives {"id","name"}; GET /session/minecraft/profile/UUID gives
 * {"id","name","properties":[{"name":"textures","value":base64 JSON}]} whose SKIN url is
 * /skins/NAME.png on this server, served from the folder (NAME.png), or a blank 64x64 PNG.
 */
public class ProfileServer {
    private final HttpServer server;
    private final Path folder;
    private final Map<String, String> namesById = new ConcurrentHashMap<>();

    public ProfileServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            // Any 1 to 16 word-character name is answered here, with the offline-mode UUID made
            // from "OfflinePlayer:" plus the name, unlike the public profile service, which
            // answers only existing accounts and gives their own ids.
            if (path.startsWith("/users/profiles/minecraft/") && last.matches("\\w{1,16}")) {
                String id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + last).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
                namesById.put(id, last);
                JsonObject json = new JsonObject();
                json.addProperty("id", id);
                json.addProperty("name", last);
                reply(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/session/minecraft/profile/") && namesById.containsKey(last)) {
                String name = namesById.get(last);
                JsonObject skin = new JsonObject();
                skin.addProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/skins/" + name + ".png");
                JsonObject textures = new JsonObject();
                textures.add("SKIN", skin);
                JsonObject value = new JsonObject();
                value.addProperty("timestamp", System.currentTimeMillis());
                value.addProperty("profileId", last);
                value.addProperty("profileName", name);
                value.add("textures", textures);
                JsonObject property = new JsonObject();
                property.addProperty("name", "textures");
                property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
                JsonArray properties = new JsonArray();
                properties.add(property);
                JsonObject json = new JsonObject();
                json.addProperty("id", last);
                json.addProperty("name", name);
                json.add("properties", properties);
                reply(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/skins/") && last.matches("\\w{1,16}\\.png")) {
                Path file = folder.resolve(last);
                // A name with no file in the folder still gets status 200, with a fully
                // transparent 64x64 PNG instead of a real skin.
                reply(ex, 200, "image/png", Files.isRegularFile(file) ? Files.readAllBytes(file) : blankSkin());
            } else {
                reply(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] blankSkin() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
