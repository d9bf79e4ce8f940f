/*
 * Holds a fixed catalogue of companion kinds, each with a default name, personality text, an
 * optional skin texture path, flight and wind-charge flags, an arm model and a body size. Each
 * public constant is built through register, which stores it in an insertion-ordered map keyed by
 * id, so the map fills while the class initializes and iteration follows declaration order.
 * Lookups by id fall back to NOVA, and lookups by index are clamped to the catalogue's range, so
 * neither returns null.
 */
package com.priviza.companion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2960;

/**
 * Defines a companion type with its own appearance and capabilities.
 */
public class CompanionType {

    /**
     * Hitbox width and height plus a render scale; SMALL's 0.83 roughly tracks its height against
     * NORMAL's (1.5 / 1.8 ≈ 0.83).
     */
    public enum Size {
        NORMAL(0.6f, 1.8f, 1.0f),
        SMALL(0.5f, 1.5f, 0.83f);

        public final float width, height, renderScale;
        Size(float w, float h, float s) { width = w; height = h; renderScale = s; }
    }

    public final String id;
    public final String defaultName;
    public final String defaultPersonality;
    /**
     * Relative to the "priviza" namespace used by getTextureId; NOVA is the one type registered
     * with null here.
     */
    public final String skinPath;
    public final boolean canFly;
    public final boolean useWindCharge;
    public final boolean slimModel;     // true = Alex (slim arms), false = Steve (wide)
    public final Size defaultSize;

    /**
     * Must be declared above the constants because static initializers run top to bottom, and
     * register would otherwise put into a null map. A second registration with an existing id
     * would replace the earlier map entry.
     */
    private static final Map<String, CompanionType> TYPES = new LinkedHashMap<>();

    // ── The Companion ──
    public static final CompanionType NOVA = register("nova", "Nova",
            "Enthusiastic, warm, helpful worker and buddy",
            null, false, false, true, Size.SMALL);

    // ── The Mysterious One ──
    public static final CompanionType HEROBRINE = register("herobrine", "Herobrine",
            "Mysterious, quiet, powerful. Speaks in riddles sometimes.",
            "textures/entity/skins/herobrine.png", false, false, false, Size.NORMAL);

    // ── Agile Explorer ──
    public static final CompanionType ENDER_CAT = register("ender_cat", "Ender Cat",
            "Agile and curious. Fascinated by shiny things. Purrs when happy.",
            "textures/entity/skins/ender-cat.png", false, false, true, Size.SMALL);

    // ── The Protector ──
    public static final CompanionType BODYGUARD = register("bodyguard", "Guardian",
            "Strong, silent, protective. Prioritizes player safety above all.",
            "textures/entity/skins/owner-bodyguard.png", false, false, false, Size.NORMAL);

    // ── Loyal Companion ──
    public static final CompanionType ENDER_DOG = register("ender_dog", "Ender Dog",
            "Loyal and playful. Loves fetching items. Barks at hostile mobs.",
            "textures/entity/skins/ender-dog.png", false, false, true, Size.SMALL);

    // ── The Trader ──
    public static final CompanionType VILLAGER = register("villager", "Sage",
            "Wise and trade-savvy. Knows crafting recipes and lore. Hmms a lot.",
            "textures/entity/skins/villager.png", false, false, false, Size.NORMAL);

    // ── The Dark One ──
    public static final CompanionType ENDER_ASSASSIN = register("ender_assassin", "Shadow",
            "Dark and stealthy. Speaks softly. Prefers ranged combat.",
            "textures/entity/skins/ender-assassin.png", false, false, false, Size.NORMAL);

    // ── The Flyer ──
    public static final CompanionType ALLAY = register("allay", "Allay",
            "Cheerful flying helper. Collects items and uses wind charges!",
            "textures/entity/skins/allay.png", true, true, true, Size.SMALL);

    /**
     * Private, so instances come only from register, which puts every created type into TYPES.
     */
    private CompanionType(String id, String name, String personality,
                          String skin, boolean canFly, boolean windCharge, boolean slim, Size size) {
        this.id = id; this.defaultName = name; this.defaultPersonality = personality;
        this.skinPath = skin; this.canFly = canFly; this.useWindCharge = windCharge;
        this.slimModel = slim; this.defaultSize = size;
    }

    private static CompanionType register(String id, String name, String personality,
                                           String skin, boolean canFly, boolean windCharge, boolean slim, Size size) {
        CompanionType type = new CompanionType(id, name, personality, skin, canFly, windCharge, slim, size);
        TYPES.put(id, type);
        return type;
    }

    /**
     * Combines the "priviza" namespace with skinPath; returns null when no path is set (only NOVA
     * here), so callers must handle a missing texture.
     */
    public class_2960 getTextureId() {
        if (skinPath == null) return null;
        return class_2960.method_60655("priviza", skinPath);
    }

    /**
     * Ids that are not registered fall back to NOVA instead of returning null.
     */
    public static CompanionType getById(String id) {
        return TYPES.getOrDefault(id, NOVA);
    }

    /**
     * Returns the map's live values view in registration order; getAllAsList copies it into a
     * fresh list instead.
     */
    public static Collection<CompanionType> getAll() {
        return TYPES.values();
    }

    public static List<CompanionType> getAllAsList() {
        return new ArrayList<>(TYPES.values());
    }

    public static int count() { return TYPES.size(); }

    /**
     * Clamps the index into 0..count-1: with eight types, -3 gives NOVA and 12 gives ALLAY. A new
     * list is built on every call.
     */
    public static CompanionType getByIndex(int index) {
        List<CompanionType> list = getAllAsList();
        return list.get(Math.max(0, Math.min(index, list.size() - 1)));
    }

    @Override
    public String toString() {
        // ALLAY prints as "Allay (allay) [FLYING] [WIND]"; types with neither flag show only the
        // name and id.
        return defaultName + " (" + id + ")" + (canFly ? " [FLYING]" : "") + (useWindCharge ? " [WIND]" : "");
    }
}
