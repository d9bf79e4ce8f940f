package com.priviza.render;

import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1049;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Manages Nova's catalog of bundled full-body skins.
 */
public final class NovaSkins {

    private NovaSkins() {}

    /** All bundled skin names (without .png extension). Empty string = no skin (use default). */
    public static final String[] BUNDLED = {
        "",  // no skin slot (shows default Nova look)
        "3dcreeper",
        "allay",
        "drcreeper",
        "ender-assassin",
        "enderslime",
        "endervibe",
        "glowsquid",
        "guardiansuit",
        "herobrine",
        "infectedenderzombie",
        "justins-bodyguard",
        "mrskelly",
        "pillager",
        "powerfulenderman",
        "realisticvillager",
        "revengecreeper",
        "skullcreeper",
        "trader",
        "urbanzombie",
        "villagerwarrio",
        "vindicator",
        "wanderingtrader",
        "warden",
        "whitecreeper"
    };

    /** Check if a skin name is in the bundled list. */
    public static boolean isBundled(String name) {
        if (name == null || name.isEmpty()) return false;
        for (String id : BUNDLED) {
            // The comparison ignores case, and empty entries never match.
            if (!id.isEmpty() && id.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Find the bundled skin whose normalized name (lowercase letters and digits only)
     * equals the normalized input, so "ender_assassin" matches "ender-assassin".
     * Returns null if no match.
     */
    public static String fuzzyMatch(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String needle = normalize(raw);
        // Input made only of punctuation normalizes to empty and returns null, instead of matching
        // the empty slot.
        if (needle.isEmpty()) return null;
        // Exact match after normalization
        for (String id : BUNDLED) {
            // If two entries normalize to the same string, the first one in array order wins.
            if (!id.isEmpty() && normalize(id).equals(needle)) return id;
        }
        return null;
    }

    /** Normalize a skin name for comparison: lowercase, strip non-alphanum. */
    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            // Only ASCII a–z and 0–9 survive, so accented or other non-ASCII letters are dropped.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /** Get the vanilla Identifier for a bundled skin. Returns null for empty name. */
    public static class_2960 textureOf(String bundledId) {
        if (bundledId == null || bundledId.isEmpty()) return null;
        // Builds the identifier without checking that bundledId is in BUNDLED.
        return class_2960.method_60655("priviza", "textures/entity/skins/" + bundledId + ".png");
    }

    /**
     * Bundled skins already registered with the client's texture manager.
     * Registration happens once per session — safe to call repeatedly.
     */
    private static final Set<String> registeredWithManager =
        ConcurrentHashMap.newKeySet();

    public static void ensureTextureRegistered(String bundledId) {
        if (bundledId == null || bundledId.isEmpty()) return;
        if (registeredWithManager.contains(bundledId)) return;

        class_2960 id = textureOf(bundledId);
        if (id == null) return;

        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // Load the PNG from the mod jar and register it as a native image texture.
        try (InputStream stream = NovaSkins.class.getResourceAsStream("/assets/priviza/textures/entity/skins/" + bundledId + ".png")) {
            if (stream != null) {
                byte[] bytes = stream.readAllBytes();
                class_1011 img = class_1011.method_49277(bytes);
                class_1043 tex = new class_1043(() -> "nova-skin-" + bundledId, img);
                mc.method_1531().method_4616(id, tex);
                // The id is recorded only after a successful registration, so the fallback below
                // is not reached for it.
                registeredWithManager.add(bundledId);
                return;
            }
        } catch (Exception ignored) {}

        // Fallback: register a resource-backed texture under the same identifier.
        try {
            // Reached when the PNG is missing from the classpath or reading or registering it
            // throws.
            mc.method_1531().method_65876(id, new class_1049(id));
        } catch (Exception ignored) {}
        // The id is recorded even if the fallback throws, so a failed id is not retried during
        // this session.
        registeredWithManager.add(bundledId);
    }

    /** How many skins are in the catalog (excluding the empty "no skin" slot). */
    public static int count() { return BUNDLED.length - 1; }
}
