// Stand-in for the telemetry collector TelemetryManager and TelemetrySender post session data to: keeps each post as a file.
package host.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/** Each POST body is written to folder as NNNN-<path>.json, e.g. 0001-telemetry-session.json. */
public class TelemetryServer {
    private final HttpServer server;
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();

    public TelemetryServer(int port, Path folder) throws IOException {
        this.folder = Files.createDirectories(folder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Any POST to any path is stored and answered with 200 and the stored file name; the
            // body is written as sent, without being parsed or checked.
            if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "{}"); return; }
            String path = ex.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
            Path file;
            // numbers already in the folder are skipped, so earlier runs are kept
            do {
                file = folder.resolve(String.format("%04d-%s.json", count.incrementAndGet(), path));
            } while (Files.exists(file));
            Files.write(file, ex.getRequestBody().readAllBytes());
            JsonObject json = new JsonObject();
            json.addProperty("stored", file.getFileName().toString());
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
