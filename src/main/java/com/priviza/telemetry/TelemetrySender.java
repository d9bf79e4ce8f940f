/*
 * Holds one session's errors, warnings, command counts and gameplay counters as public mutable
 * fields and posts them as a JSON object to a log-upload endpoint. Callers update the fields
 * directly or through the record methods, then call send with version, build and session
 * identifiers. Nothing here clears the state, so a reused instance carries its counts forward. The
 * request is sent asynchronously, and send blocks for one second while it goes out; its response
 * and any failure are discarded.
 */
package com.priviza.telemetry;

import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TelemetrySender {

    /**
     * Same base-URL property as the session telemetry, with a different path.
     */
    private static final String TELEMETRY_URL =
        System.getProperty("priviza.telemetry.url", "https://stats-host.example") + "/logs/upload";
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();

    // Session stats
    public int errorCount = 0;
    public final List<Map<String, String>> errors = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> warnings = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Integer> commandsUsed = Collections.synchronizedMap(new LinkedHashMap<>());
    public int mobsKilled = 0;
    public int blocksPlaced = 0;
    public int blocksBroken = 0;
    public int itemsCrafted = 0;
    public int foodEaten = 0;
    public int deaths = 0;
    public int buildingsCompleted = 0;
    public String crashInfo = null;
    public String gameStage = "unknown";

    /** Record an error; keeps at most 50 entries but counts all */
    public void recordError(String type, String message) {
        errorCount++;
        if (errors.size() < 50) {
            Map<String, String> err = new HashMap<>();
            err.put("type", type);
            err.put("message", message.length() > 200 ? message.substring(0, 200) : message);
            errors.add(err);
        }
    }

    public void recordWarning(String type, String message) {
        // Warnings past 20 are dropped, and no total is kept.
        if (warnings.size() < 20) {
            Map<String, String> warn = new HashMap<>();
            warn.put("type", type);
            warn.put("message", message.length() > 200 ? message.substring(0, 200) : message);
            warnings.add(warn);
        }
    }

    public void recordCommand(String command) {
        // merge inserts 1 on the first call and adds 1 after that, e.g. three calls give 3.
        commandsUsed.merge(command, 1, Integer::sum);
    }

    public void send(String novaVersion, String buildId, int sessionId, long sessionDurationSeconds) {
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("playerHash", getPlayerHash());
            payload.put("novaVersion", novaVersion);
            payload.put("mcVersion", "1.21.11");
            payload.put("buildId", buildId);
            payload.put("sessionId", String.valueOf(sessionId));
            payload.put("sessionDuration", sessionDurationSeconds);
            payload.put("errorCount", errorCount);
            // The live lists and map go in uncopied; Gson reads them during toJson below.
            payload.put("errors", errors);
            payload.put("warnings", warnings);
            payload.put("commandsUsed", commandsUsed);
            // Map.of rejects null values; these are all ints, so it can't fail here.
            payload.put("combatStats", Map.of("mobsKilled", mobsKilled));
            payload.put("buildStats", Map.of("buildingsCompleted", buildingsCompleted, "blocksPlaced", blocksPlaced));
            payload.put("sessionStats", Map.of(
                "blocksBroken", blocksBroken, "itemsCrafted", itemsCrafted,
                "foodEaten", foodEaten, "deaths", deaths));
            payload.put("crashInfo", crashInfo);
            payload.put("gameStage", gameStage);

            String json = GSON.toJson(payload);
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(TELEMETRY_URL))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(5))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

            // The returned future is not kept; exceptionally swallows failures and orTimeout caps
            // the wait at 5 s.
            HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .orTimeout(5, TimeUnit.SECONDS)
                .thenAccept(resp -> {})
                .exceptionally(ex -> null);

            // Pauses the caller for one second so the request has a chance to go out; the loop
            // doesn't wait for the response.
            Thread.sleep(1000);
        } catch (Exception e) { /* silent */ }
    }

    /**
     * Same derivation as the session hardwareId: SHA-256 of "MAC-user-os" or "user-os", first 8
     * bytes as 16 hex characters, "unknown" on failure.
     */
    private String getPlayerHash() {
        try {
            String raw = System.getProperty("user.name", "unknown") + "-" + System.getProperty("os.name", "");
            try {
                NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
                if (ni != null && ni.getHardwareAddress() != null) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : ni.getHardwareAddress()) mac.append(String.format("%02X", b));
                    raw = mac + "-" + raw;
                }
            } catch (Exception ignored) {}
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.getBytes());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (Exception e) { return "unknown"; }
    }
}
