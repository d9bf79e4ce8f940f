package com.priviza.render;

import com.priviza.core.NovaHttp;
import com.priviza.core.NovaLogger;
import com.priviza.sync.NovaSyncSender;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.properties.Property;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Client-side player skin cache for virtual/synced players.
 * <p>
 * Fetches Minecraft skins from Mojang by username:
 * username → UUID → texture properties → skin PNG → GPU texture.
 * <p>
 * Thread-safe: downloads happen on a background executor,
 * GPU texture registration happens on the render thread.
 */
public class PlayerSkinCache {

    // ═══ SHARED RESOURCES ═══
    private static final HttpClient HTTP = NovaHttp.HTTP;
    /**
     * A single daemon thread runs fetches one at a time in submission order and does not keep the
     * JVM alive at exit.
     */
    private static final ExecutorService SKIN_EXECUTOR = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Nova-SkinFetch");
        t.setDaemon(true);
        return t;
    });

    // ═══ CACHE STATE ═══
    // username (lowercase) → skin texture identifier
    private static final Map<String, class_2960> skinCache = new ConcurrentHashMap<>();
    // username (lowercase) → present while a fetch is in progress
    private static final Map<String, Boolean> fetching = new ConcurrentHashMap<>();
    // username (lowercase) → whether the skin uses the slim/Alex model
    private static final Map<String, Boolean> slimCache = new ConcurrentHashMap<>();
    // Track failed lookups to delay retrying: username → timestamp
    private static final long FAIL_COOLDOWN_MS = 300000; // 5 minutes before retry
    /**
     * Nothing here removes entries. A key stays blocked only until its timestamp ages past
     * FAIL_COOLDOWN_MS.
     */
    private static final Map<String, Long> failedCooldown = new ConcurrentHashMap<>();
    // username (lowercase) → Property (raw texture data for ProfileResult-based rendering)
    private static final Map<String, Property> texturePropertyCache = new ConcurrentHashMap<>();

    // ═══ DISK CACHE ═══
    // Persists downloaded skins as PNG files across sessions to avoid Mojang API re-fetches.
    // Directory: <game-dir>/nova-custom-skins/
    private static final Path CUSTOM_SKINS_DIR = FabricLoader.getInstance().getGameDir().resolve("nova-custom-skins");

    /**
     * Get the Minecraft skin Identifier for a virtual player.
     * Returns null if not yet downloaded.
     * May be the Steve/Alex default if texture registration failed.
     */
    public static net.minecraft.class_2960 getSkin(String username) {
        if (username == null || username.isEmpty()) return null;
        // Keys are lowercased, so "Steve" and "steve" share every cache entry.
        String key = username.toLowerCase();
        return skinCache.get(key);
    }

    /**
     * Check if a virtual player's skin uses the slim/Alex model.
     * Returns true by default.
     */
    public static boolean isSlim(String username) {
        // Unknown names count as slim until a fetch records otherwise.
        if (username == null || username.isEmpty()) return true;
        return slimCache.getOrDefault(username.toLowerCase(), true);
    }

    /**
     * Check if a skin download is currently in-progress for this username.
     */
    public static boolean isFetching(String username) {
        if (username == null || username.isEmpty()) return false;
        return fetching.getOrDefault(username.toLowerCase(), false);
    }

    /**
     * Whether a player's skin is ready to render.
     */
    public static boolean isReady(String username) {
        if (username == null || username.isEmpty()) return false;
        // This is also true when a Steve/Alex fallback was stored after a texture failure.
        return skinCache.containsKey(username.toLowerCase());
    }

    /**
     * Request skin fetch for a virtual player. Non-blocking — kicks off
     * background download and returns immediately. If already cached or
     * fetching, does nothing.
     */
    public static void requestSkin(String username) {
        if (username == null || username.isEmpty()) return;
        String key = username.toLowerCase();

        // Already cached
        if (skinCache.containsKey(key)) return;

        // Recently failed — don't retry
        Long failedAt = failedCooldown.get(key);
        // With a failure at time t, a request at t+299999 ms returns early and one at t+300000 ms
        // retries. A new failure overwrites the timestamp and restarts the 5-minute wait.
        if (failedAt != null && System.currentTimeMillis() - failedAt < FAIL_COOLDOWN_MS) return;

        // Already fetching
        if (fetching.putIfAbsent(key, true) != null) return;

        // Start async download pipeline
        CompletableFuture.runAsync(() -> {
            try {
                // ═══ DISK CACHE CHECK ═══
                // If the skin PNG was downloaded in a previous session, load it from disk
                // instead of re-fetching from Mojang.
                Path diskFile = diskCachePath(key, ".png");
                // diskCachePath returns null for names that would lie outside the directory, and
                // those go straight to the network.
                if (diskFile != null && Files.exists(diskFile)) {
                    try {
                        byte[] cachedBytes = Files.readAllBytes(diskFile);
                        if (cachedBytes.length > 0) {
                            Path diskSlimFile = diskCachePath(key, ".slim");
                            // The slim flag is stored on disk as the mere presence of a marker
                            // file. No marker means the wide model.
                            boolean diskSlim = diskSlimFile != null && Files.exists(diskSlimFile);
                            slimCache.put(key, diskSlim);
                            NovaLogger.debugLog("SKIN_FETCH: Loaded from disk cache: '" + username + "'");
                            // Disk and network loads use the same id per key, so either source
                            // registers under one name.
                            net.minecraft.class_2960 skinId = net.minecraft.class_2960.method_60655("nova", "skin/" + key);
                            byte[] finalBytes = cachedBytes;
                            net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                            boolean diskSlimFinal = diskSlim;
                            // Image decoding and registration run on the client thread. The key
                            // stays in fetching until that task runs, so isFetching remains true
                            // meanwhile.
                            client.execute(() -> {
                                try {
                                    class_1011 image = class_1011.method_49277(finalBytes);
                                    class_1043 texture = new class_1043(() -> "nova-skin-" + key, image);
                                    client.method_1531().method_4616(skinId, texture);
                                    skinCache.put(key, skinId);
                                    fetching.remove(key);
                                    com.priviza.sync.NovaSyncSender.forceAppearanceSend = true;
                                    NovaLogger.debugLog("SKIN_APPLY: '" + username + "' model="
                                            + (diskSlimFinal ? "slim" : "wide") + " — "
                                            + "loaded from disk cache + sync queued");
                                } catch (Exception e) {
                                    // No cooldown is recorded, so the next request tries the same
                                    // disk file again.
                                    NovaLogger.debugLog("SKIN_FETCH: Disk cache texture load failed: " + e.getMessage());
                                    fetching.remove(key);
                                }
                            });
                            // The network is skipped only when the file held bytes. Read
                            // exceptions and empty files fall through to the download.
                            return; // Loaded from disk — done
                        }
                    } catch (Exception diskEx) {
                        NovaLogger.debugLog("SKIN_FETCH: Disk cache read failed, falling back to Mojang: " + diskEx.getMessage());
                    }
                }

                NovaLogger.debugLog("SKIN_FETCH: Starting download for '" + username + "'");
                // Step 1: Resolve username → UUID
                HttpRequest uuidReq = HttpRequest.newBuilder()
                        .uri(URI.create(System.getProperty("priviza.profile.url", "https://api.mojang.com") + "/users/profiles/minecraft/" + username))
                        .GET()
                        .timeout(java.time.Duration.ofSeconds(5))
                        .build();
                // send blocks this single worker for up to the 5-second timeout. A timeout throws
                // and is handled by the outer catch.
                HttpResponse<String> uuidResp = HTTP.send(uuidReq, HttpResponse.BodyHandlers.ofString());

                // Every status other than 200 counts as a failure and starts the cooldown.
                if (uuidResp.statusCode() != 200) {
                    // Username not found or no Mojang account
                    NovaLogger.debugLog("SKIN_FETCH: Username '" + username + "' not found (HTTP " + uuidResp.statusCode() + ")");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Parse {"id":"uuid","name":"Username"}
                String uuidJson = uuidResp.body();
                String uuid = extractJsonValue(uuidJson, "id");
                if (uuid == null || uuid.isEmpty()) {
                    NovaLogger.debugLog("SKIN_FETCH: Could not parse UUID for '" + username + "'");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Step 2: Fetch profile properties with textures
                HttpRequest profileReq = HttpRequest.newBuilder()
                        .uri(URI.create(System.getProperty("priviza.session.url", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + uuid + "?unsigned=false"))
                        .GET()
                        .timeout(java.time.Duration.ofSeconds(5))
                        .build();
                HttpResponse<String> profileResp = HTTP.send(profileReq, HttpResponse.BodyHandlers.ofString());

                if (profileResp.statusCode() != 200) {
                    NovaLogger.debugLog("SKIN_FETCH: Profile fetch failed for UUID " + uuid);
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Extract the base64 textures property
                String profileJson = profileResp.body();
                // Null covers a missing "properties" array, no "textures" entry, or malformed
                // JSON.
                String textureValue = extractTextureValue(profileJson);
                if (textureValue == null) {
                    NovaLogger.debugLog("SKIN_FETCH: No texture property for '" + username + "'");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Store raw texture Property for ProfileResult-based rendering
                String textureSignature = extractTextureSignature(profileJson);
                if (textureValue != null) {
                    // The request asks for unsigned=false, which is where the signature comes
                    // from. Without one, the Property is built unsigned.
                    Property prop = textureSignature != null
                            ? new Property("textures", textureValue, textureSignature)
                            : new Property("textures", textureValue);
                    texturePropertyCache.put(key, prop);
                }

                // Decode the base64 JSON to find the skin URL
                String textureJson = new String(Base64.getDecoder().decode(textureValue));
                String skinUrl = extractSkinUrl(textureJson);
                // This is a plain substring test. Any "slim" token in the decoded texture JSON
                // selects the slim model.
                boolean slim = textureJson.contains("\"slim\"");

                if (skinUrl == null) {
                    NovaLogger.debugLog("SKIN_FETCH: No skin URL in texture data for '" + username + "'");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Step 3: Download the skin PNG
                HttpRequest skinReq = HttpRequest.newBuilder()
                        .uri(URI.create(skinUrl))
                        .GET()
                        .timeout(java.time.Duration.ofSeconds(10))
                        .build();
                HttpResponse<byte[]> skinResp = HTTP.send(skinReq, HttpResponse.BodyHandlers.ofByteArray());

                if (skinResp.statusCode() != 200) {
                    NovaLogger.debugLog("SKIN_FETCH: Skin PNG not found (HTTP " + skinResp.statusCode() + ")");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                byte[] pngBytes = skinResp.body();
                if (pngBytes == null || pngBytes.length == 0) {
                    NovaLogger.debugLog("SKIN_FETCH: Empty skin PNG for '" + username + "'");
                    failedCooldown.put(key, System.currentTimeMillis());
                    fetching.remove(key);
                    return;
                }

                // Store slim flag
                slimCache.put(key, slim);

                // ═══ DISK CACHE SAVE ═══
                // Persist the downloaded skin to disk so the next session can
                // load it without querying Mojang.
                saveSkinToDisk(key, pngBytes, slim);

                // Step 4: Register GPU texture on the main/render thread
                net.minecraft.class_2960 skinId = net.minecraft.class_2960.method_60655("nova", "skin/" + key);
                byte[] finalPngBytes = pngBytes;
                net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
                client.execute(() -> {
                    try {
                        // ═══ LATE-ARRIVAL GUARD ═══
                        // If a different "nova" texture is already registered for this key,
                        // destroy the stale texture to prevent VRAM leaks.
                        net.minecraft.class_2960 existing = skinCache.get(key);
                        // Fallback ids use the "minecraft" namespace, so this guard never destroys
                        // them. It only acts on a "nova" id that differs from this key's
                        // "nova:skin/<key>".
                        if (existing != null && "nova".equals(existing.method_12836()) && !existing.equals(skinId)) {
                            try { client.method_1531().method_4615(existing); } catch (Exception ignored) {}
                            NovaLogger.debugLog("SKIN_FETCH: late-arrival guard — destroyed stale texture " + existing);
                        }

                        // Cap the cache at 50 entries
                        if (skinCache.size() > 50) {
                            failedCooldown.put(key, System.currentTimeMillis());
                            fetching.remove(key);
                            return;
                        }

                        class_1011 image = class_1011.method_49277(finalPngBytes);
                        class_1043 texture = new class_1043(() -> "nova-skin-" + key, image);
                        client.method_1531().method_4616(skinId, texture);

                        skinCache.put(key, skinId);
                        fetching.remove(key);
                        NovaLogger.debugLog("SKIN_FETCH: SUCCESS — '" + username + "' registered as " + skinId
                                + (slim ? " (slim/Alex)" : " (wide/Steve)"));

                        // Flag an appearance sync so the new skin data is sent.
                        com.priviza.sync.NovaSyncSender.forceAppearanceSend = true;
                        NovaLogger.debugLog("SKIN_APPLY: '" + username + "' model=" + (slim ? "slim" : "wide") + " — applied to renderer + sync queued");
                    } catch (Exception texEx) {
                        NovaLogger.debugLog("SKIN_FETCH: Failed to register texture for '" + username + "': " + texEx.getMessage());
                        // Fall back to default skin on texture failure
                        net.minecraft.class_2960 fallback = slim
                                ? net.minecraft.class_2960.method_60655("minecraft", "textures/entity/player/slim/alex.png")
                                : net.minecraft.class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");
                        skinCache.put(key, fallback);
                        fetching.remove(key);
                    }
                });

            } catch (Exception e) {
                // This catch covers I/O errors, interrupts, bad URIs and bad base64. It records a
                // cooldown just like an HTTP failure.
                NovaLogger.debugLog("SKIN_FETCH: Error downloading skin for '" + username + "': " + e.getMessage());
                failedCooldown.put(key, System.currentTimeMillis());
                fetching.remove(key);
            }
        }, SKIN_EXECUTOR);
    }

    // ═══════════════════════════════════════════
    // DISK CACHE
    // ═══════════════════════════════════════════

    /**
     * Persist a downloaded skin PNG + model flag to disk so subsequent sessions
     * can skip the Mojang API queries (UUID + profile).
     *
     * @param key      lowercase username
     * @param pngBytes raw PNG texture data
     * @param slim     whether the skin uses the slim/Alex model
     */
    private static void saveSkinToDisk(String key, byte[] pngBytes, boolean slim) {
        try {
            Path pngFile = diskCachePath(key, ".png");
            Path slimMarker = diskCachePath(key, ".slim");
            // A null here means the key escapes the skins directory. In that case nothing is
            // written.
            if (pngFile == null || slimMarker == null) {
                NovaLogger.debugLog("SKIN_CACHE: Disk save skipped for '" + key + "': name outside cache directory");
                return;
            }
            Files.createDirectories(CUSTOM_SKINS_DIR);
            Files.write(pngFile, pngBytes);
            // The marker is an empty file. Deleting it for wide skins keeps a formerly slim skin
            // from reloading as slim.
            if (slim) {
                Files.write(slimMarker, new byte[0]);
            } else {
                Files.deleteIfExists(slimMarker);
            }
            NovaLogger.debugLog("SKIN_CACHE: Saved to disk: " + key + (slim ? " (slim)" : " (wide)"));
        } catch (Exception e) {
            NovaLogger.debugLog("SKIN_CACHE: Disk save failed for '" + key + "': " + e.getMessage());
        }
    }

    /**
     * Resolve a cache file for the given key inside the skins directory.
     * Returns null if the resulting path would lie outside that directory.
     */
    private static Path diskCachePath(String key, String suffix) {
        // Both paths are normalized, so ".." segments collapse before the startsWith check. For
        // example, key "../x" resolves to a file beside the directory, not inside it, and yields
        // null. The equals test also rejects a name that resolves to the directory itself.
        Path base = CUSTOM_SKINS_DIR.toAbsolutePath().normalize();
        Path file = base.resolve(key + suffix).normalize();
        return (file.startsWith(base) && !file.equals(base)) ? file : null;
    }

    /**
     * Clear a skin from the cache.
     * Destroys the custom texture to free VRAM.
     */
    public static void clearSkin(String username) {
        if (username == null || username.isEmpty()) return;
        String key = username.toLowerCase();
        // An in-flight download is not cancelled and can still store this key when it finishes.
        // failedCooldown and texturePropertyCache keep their entries.
        net.minecraft.class_2960 texId = skinCache.remove(key);
        slimCache.remove(key);
        fetching.remove(key);

        // Destroy the custom GPU texture to free VRAM.
        // Scheduled on the render thread (execute).
        // Only destroy our own "nova"-namespaced textures (skin cache entries),
        // not minecraft textures like the Steve/Alex fallback.
        if (texId != null && "nova".equals(texId.method_12836())) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc != null) {
                mc.execute(() -> {
                    try {
                        mc.method_1531().method_4615(texId);
                        NovaLogger.debugLog("SKIN_CACHE: Destroyed texture " + texId + " (VRAM freed)");
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    /**
     * Get the raw Minecraft texture Property for a cached skin.
     */
    public static com.mojang.authlib.properties.Property getTextureProperty(String username) {
        if (username == null || username.isEmpty()) return null;
        return texturePropertyCache.get(username.toLowerCase());
    }

    /**
     * Full cleanup.
     * Destroys all remaining custom textures and shuts down the executor.
     */
    public static void shutdown() {
        // shutdownNow interrupts the running fetch and drops queued ones. Later calls to
        // requestSkin have their submission rejected by this executor.
        SKIN_EXECUTOR.shutdownNow();
        // Destroy our custom "nova" skins — leave minecraft-namespaced
        // textures (Steve/Alex fallback) untouched.
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null) {
            // Textures are destroyed directly on the calling thread, not scheduled with execute.
            skinCache.values().forEach(id -> {
                if (id.method_12836().equals("nova")) {
                    mc.method_1531().method_4615(id);
                }
            });
        }
        skinCache.clear();
        slimCache.clear();
        fetching.clear();
        texturePropertyCache.clear();
    }

    // ═══════════════════════════════════════════
    // JSON UTILITIES
    // ═══════════════════════════════════════════

    private static final Gson SKIN_GSON = NovaHttp.GSON;

    private static String extractJsonValue(String json, String key) {
        try {
            JsonObject obj = SKIN_GSON.fromJson(json, JsonObject.class);
            // getAsString throws on objects or arrays. That exception is caught, and the result is
            // null.
            return (obj != null && obj.has(key)) ? obj.get(key).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Extract the base64 value of the "textures" property from the profile response. */
    private static String extractTextureValue(String profileJson) {
        try {
            JsonObject obj = SKIN_GSON.fromJson(profileJson, JsonObject.class);
            if (obj == null || !obj.has("properties")) return null;
            JsonArray props = obj.getAsJsonArray("properties");
            // The first "textures" entry wins. An entry without a "name" field throws, so the
            // whole lookup returns null.
            for (JsonElement prop : props) {
                JsonObject p = prop.getAsJsonObject();
                if ("textures".equals(p.get("name").getAsString())) {
                    return p.get("value").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Extract the "signature" value of the "textures" property (needed for Property reconstruction). */
    private static String extractTextureSignature(String profileJson) {
        try {
            JsonObject obj = SKIN_GSON.fromJson(profileJson, JsonObject.class);
            if (obj == null || !obj.has("properties")) return null;
            JsonArray props = obj.getAsJsonArray("properties");
            for (JsonElement prop : props) {
                JsonObject p = prop.getAsJsonObject();
                // A "textures" entry without a signature is skipped, and the search moves on to
                // later entries.
                if ("textures".equals(p.get("name").getAsString()) && p.has("signature")) {
                    return p.get("signature").getAsString();
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Extract the skin URL from decoded texture JSON: {"textures":{"SKIN":{"url":"..."}}} */
    private static String extractSkinUrl(String textureJson) {
        try {
            JsonObject obj = SKIN_GSON.fromJson(textureJson, JsonObject.class);
            if (obj == null) return null;
            if (!obj.has("textures")) return null;
            JsonObject textures = obj.getAsJsonObject("textures");
            if (!textures.has("SKIN")) return null;
            // A SKIN object without "url" throws, and the result is null.
            return textures.getAsJsonObject("SKIN").get("url").getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
