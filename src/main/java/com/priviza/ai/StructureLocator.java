/*
 * Turns spoken or typed structure names into structure IDs or tags and finds the nearest matching
 * structure by searching the integrated server's world directly. resolveStructureName produces the
 * ID that findNearest takes. findNearest first checks a shared static cache, which answers when
 * the caller is near the earlier query and inside the tick window. Otherwise it schedules the
 * search on the server thread and hands the answer back on the client thread through
 * StructureCallback. getFriendlyName, getDirection and the StructureResult fields turn a result
 * into text for the player. Without an integrated server, both the seed lookup and the search give
 * empty answers.
 */
package com.priviza.ai;

import com.priviza.tasks.TaskExecutor;
import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Locates nearby structures through the integrated server's structure search.
 * Uses the server world API — NOT /locate.
 * Caches results in memory.
 */
public class StructureLocator {

    /** Cache: structureId → result with world position and timestamp */
    private static final Map<String, CachedResult> cache = new LinkedHashMap<>();
    /**
     * Compared against differences of the client world's tick value. With an entry stored at tick
     * 1000, lookups up to tick 6999 can hit, and tick 7000 or later misses.
     */
    private static final long CACHE_TTL = 6000; // 5 minutes of game time (approx)

    /**
     * One cache entry holds the answer plus the spot and tick of the search that produced it, so a
     * later lookup can judge whether that answer still applies.
     */
    private static class CachedResult {
        final StructureResult result;
        final class_2338 queryPos;   // position where search was performed
        final long tick;
        CachedResult(StructureResult r, class_2338 q, long t) {
            result = r; queryPos = q; tick = t;
        }

        /**
         * Valid only if the current tick is not earlier than the stored one, fewer than CACHE_TTL
         * ticks have passed, and the squared distance to the original query is under 65536.
         * Example: a query 200 blocks away gives 40000 and reuses the entry, while 300 blocks
         * gives 90000 and forces a new search. The first check also rejects entries when the tick
         * value goes backwards.
         */
        boolean isValid(class_2338 newPos, long currentTick) {
            // Cache valid if not expired and within 256 blocks of the original query
            return currentTick >= tick && (currentTick - tick) < CACHE_TTL &&
                   newPos.method_10262(queryPos) < 256 * 256;
        }
    }

    /**
     * Answer passed to callbacks. distance is whole blocks from the search origin, and dimension
     * is one of the three labels chosen in findNearest.
     */
    public static class StructureResult {
        public final String structureName;
        public final class_2338 pos;
        public final int distance;
        public final String dimension;

        public StructureResult(String name, class_2338 pos, int distance, String dimension) {
            this.structureName = name;
            this.pos = pos;
            this.distance = distance;
            this.dimension = dimension;
        }
    }

    /**
     * Receives null when there is no server, nothing was found or the search threw. Results from a
     * server search arrive on the client thread.
     */
    public interface StructureCallback {
        void onResult(StructureResult result);
    }

    /** Maps player input aliases to Minecraft structure IDs */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    static {
        // ── desert_pyramid (desert temple) ──
        ALIASES.put("desert temple",        "desert_pyramid");
        ALIASES.put("desert pyramid",       "desert_pyramid");
        ALIASES.put("desert temper",        "desert_pyramid");
        ALIASES.put("dessert temple",       "desert_pyramid");
        ALIASES.put("jungle temple",        "jungle_pyramid");
        ALIASES.put("jungle pyramid",       "jungle_pyramid");
        ALIASES.put("jungle temper",        "jungle_pyramid");
        // Order matters: resolveStructureName returns the first key, in insertion order, that the
        // input contains. So "jungle pyramid", two entries above, wins over this bare key and
        // still gives jungle_pyramid.
        ALIASES.put("pyramid",              "desert_pyramid");
        // ── monument (ocean) ──
        ALIASES.put("ocean monument",       "monument");
        ALIASES.put("monument",             "monument");
        ALIASES.put("monolith",             "monument");
        ALIASES.put("guardian temple",      "monument");
        ALIASES.put("guardian",             "monument");
        ALIASES.put("prismarine",           "monument");
        // ── mansion ──
        ALIASES.put("woodland mansion",     "mansion");
        ALIASES.put("mansion",              "mansion");
        ALIASES.put("mention",              "mansion");
        ALIASES.put("men's shin",           "mansion");
        ALIASES.put("woodland",             "mansion");
        // ── village (check tag) ──
        ALIASES.put("plains village",       "village_plains");
        ALIASES.put("desert village",       "village_desert");
        ALIASES.put("savanna village",      "village_savanna");
        ALIASES.put("snowy village",        "village_snowy");
        ALIASES.put("taiga village",        "village_taiga");
        // Generic village input maps to the village tag. A qualified input such as "desert
        // village" is caught first by its specific entry above, because of insertion order.
        ALIASES.put("village",              "#village");
        ALIASES.put("villagers",            "#village");
        ALIASES.put("villas",               "#village");
        ALIASES.put("villa",                "#village");
        // ── stronghold ──
        ALIASES.put("stronghold",           "#eye_of_ender_located");
        ALIASES.put("strong hold",          "#eye_of_ender_located");
        ALIASES.put("end portal",           "#eye_of_ender_located");
        ALIASES.put("dragon portal",        "#eye_of_ender_located");
        ALIASES.put("ender portal",         "#eye_of_ender_located");
        // ── ancient city ──
        ALIASES.put("ancient city",         "ancient_city");
        ALIASES.put("ancient cities",       "ancient_city");
        ALIASES.put("ancient sity",         "ancient_city");
        ALIASES.put("deep dark",            "ancient_city");
        ALIASES.put("warden",               "ancient_city");
        ALIASES.put("sculk",                "ancient_city");
        // ── mineshaft (check tag, so badlands mineshafts count too) ──
        ALIASES.put("mineshaft",            "#mineshaft");
        ALIASES.put("mine shaft",           "#mineshaft");
        ALIASES.put("mine shafts",          "#mineshaft");
        ALIASES.put("abandoned mine",       "#mineshaft");
        ALIASES.put("abandoned mineshaft",  "#mineshaft");
        // ── shipwreck (check tag, not single type) ──
        ALIASES.put("shipwreck",            "#shipwreck");
        ALIASES.put("ship wreck",           "#shipwreck");
        ALIASES.put("shipped wreck",        "#shipwreck");
        ALIASES.put("ship rekt",            "#shipwreck");
        ALIASES.put("sunken ship",          "#shipwreck");
        ALIASES.put("sunken boat",          "#shipwreck");
        ALIASES.put("boat wreck",           "#shipwreck");
        ALIASES.put("wreck",                "#shipwreck");
        ALIASES.put("sunken",               "#shipwreck");
        // ── ocean ruins (check tag, not single type) ──
        ALIASES.put("ocean ruin",           "#ocean_ruin");
        ALIASES.put("ocean ruins",          "#ocean_ruin");
        ALIASES.put("underwater ruin",      "#ocean_ruin");
        ALIASES.put("underwater ruins",     "#ocean_ruin");
        // ── buried treasure ──
        ALIASES.put("buried treasure",      "buried_treasure");
        ALIASES.put("treasure",             "buried_treasure");
        ALIASES.put("buried",               "buried_treasure");
        ALIASES.put("treasure map",         "buried_treasure");
        // ── pillager outpost ──
        ALIASES.put("pillager outpost",     "pillager_outpost");
        ALIASES.put("outpost",              "pillager_outpost");
        ALIASES.put("pillager",             "pillager_outpost");
        ALIASES.put("pillagers",            "pillager_outpost");
        ALIASES.put("raid",                 "pillager_outpost");
        ALIASES.put("out post",             "pillager_outpost");
        // ── witch hut ──
        ALIASES.put("witch hut",            "swamp_hut");
        ALIASES.put("swamp hut",            "swamp_hut");
        ALIASES.put("witch",                "swamp_hut");
        ALIASES.put("witch house",          "swamp_hut");
        // ── igloo ──
        ALIASES.put("igloo",                "igloo");
        ALIASES.put("iglo",                 "igloo");
        ALIASES.put("iglu",                 "igloo");
        // ── trail ruins ──
        ALIASES.put("trail ruins",          "trail_ruins");
        ALIASES.put("trail ruin",           "trail_ruins");
        // ── ruined portal (check tag, not single type) ──
        ALIASES.put("ruined portal",        "#ruined_portal");
        ALIASES.put("portal ruins",         "#ruined_portal");
        ALIASES.put("portal ruin",          "#ruined_portal");
        ALIASES.put("broken portal",        "#ruined_portal");
        ALIASES.put("nether portal ruins",  "#ruined_portal");
        // Bare "ruins" goes to ocean ruins. Because it sits after the trail ruins and ruined
        // portal keys, "trail ruins" or "portal ruins" still resolve to those.
        ALIASES.put("ruins",                "#ocean_ruin");
        // ── nether fortress ──
        ALIASES.put("nether fortress",      "fortress");
        ALIASES.put("fortress",             "fortress");
        ALIASES.put("nether fort",          "fortress");
        ALIASES.put("four trees",           "fortress");
        ALIASES.put("fort rest",            "fortress");
        ALIASES.put("blaze",                "fortress");
        ALIASES.put("blazes",               "fortress");
        // ── bastion remnant ──
        ALIASES.put("bastion",              "bastion_remnant");
        ALIASES.put("bastion remnant",      "bastion_remnant");
        ALIASES.put("bastian",              "bastion_remnant");
        ALIASES.put("boston",               "bastion_remnant");
        ALIASES.put("piglin bastion",       "bastion_remnant");
        ALIASES.put("piglin",               "bastion_remnant");
        // ── end city ──
        ALIASES.put("end city",             "end_city");
        ALIASES.put("end cities",           "end_city");
        ALIASES.put("ender city",           "end_city");
        ALIASES.put("elytra",               "end_city");
        ALIASES.put("shulker",              "end_city");
        // ── trial chambers ──
        ALIASES.put("trial chamber",        "trial_chambers");
        ALIASES.put("trial chambers",       "trial_chambers");
        ALIASES.put("trial",                "trial_chambers");
        ALIASES.put("breeze",               "trial_chambers");
        ALIASES.put("mace",                 "trial_chambers");
        ALIASES.put("trial chamber",        "trial_chambers");
        // ── extra colloquial / short forms ──
        ALIASES.put("temple",               "desert_pyramid");
        ALIASES.put("temper",               "desert_pyramid");
        ALIASES.put("templar",              "desert_pyramid");
        // Matching is by substring, so "witch hut" and "swamp hut" are caught earlier; only
        // otherwise unmatched inputs containing "hut" reach this entry.
        ALIASES.put("hut",                  "swamp_hut");
    }

    /**
     * Get the world seed. Integrated server only (SinglePlayer).
     */
    public static long getWorldSeed(class_310 mc) {
        // Only a client running an integrated server has one. Otherwise 0 is returned, which a
        // caller cannot tell apart from a real seed of 0.
        MinecraftServer server = mc.method_1576();
        if (server == null) return 0L;
        // Reads the seed from method_30002, the same world that findNearest searches as the
        // overworld.
        return server.method_30002().method_8412();
    }

    /**
     * Maps player input to a structure ID or tag; null if it cannot be resolved.
     */
    public static String resolveStructureName(String playerInput) {
        // Lower-casing and trimming let aliases match regardless of letter case or surrounding
        // spaces.
        String lower = playerInput.toLowerCase().trim();
        // The first alias key found anywhere in the input wins, so a whole sentence like "where is
        // the nearest witch hut" resolves to swamp_hut.
        for (Map.Entry<String, String> e : ALIASES.entrySet()) {
            if (lower.contains(e.getKey())) return e.getValue();
        }
        // Treat input as a raw structure ID
        if (lower.contains("_") || lower.matches("[a-z]+")) return lower;
        return null;
    }

    /**
     * Find the nearest structure matching the given type near 'from' position.
     * Returns result via callback on main thread.
     */
    public static void findNearest(String structureId, class_2338 from,
                                    class_310 mc, StructureCallback callback) {
        // With no integrated server, the callback is called at once, on the caller's thread, with
        // null.
        MinecraftServer server = mc.method_1576();
        if (server == null) {
            TaskExecutor.debugLog("LOCATE: No server access");
            callback.onResult(null);
            return;
        }

        // The tick is read from the client world before scheduling. It serves both as the cache
        // check time and as the timestamp stored with a new result, and is 0 when there is no
        // client world.
        long currentTick = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;

        // Check cache first
        CachedResult cached = cache.get(structureId);
        if (cached != null && cached.isValid(from, currentTick)) {
            TaskExecutor.debugLog("LOCATE: Cache hit for " + structureId +
                " → " + cached.result.pos.method_23854());
            // A hit calls back synchronously on the caller's thread, unlike a searched result.
            callback.onResult(cached.result);
            return;
        }

        TaskExecutor.debugLog("LOCATE: Searching for '" + structureId + "' from " + from.method_23854());
        // The search runs on the server thread. Every callback from inside it goes through
        // mc.execute, so it runs on the client thread.
        server.execute(() -> {
            try {
                // Only these exact IDs choose the Nether and only end_city chooses the End; tags
                // and all other IDs search the overworld. No alias maps to the last two.
                boolean isNether = structureId.equals("fortress") ||
                    structureId.equals("bastion_remnant") ||
                    structureId.equals("ruined_portal_nether") ||
                    structureId.equals("nether_fossil");
                boolean isEnd = structureId.equals("end_city");

                class_3218 world;
                String dimension;
                if (isNether) {
                    world = server.method_3847(class_1937.field_25180);
                    dimension = "nether";
                } else if (isEnd) {
                    world = server.method_3847(class_1937.field_25181);
                    dimension = "end";
                } else {
                    world = server.method_30002();
                    dimension = "overworld";
                }
                // If method_3847 yields no world for the chosen dimension key, that is reported as
                // null rather than searched.
                if (world == null) {
                    mc.execute(() -> callback.onResult(null));
                    return;
                }

                class_2338 found = null;
                // Strip the leading # if structureId is a tag
                String tagName = structureId.startsWith("#") ? structureId.substring(1) : structureId;
                // Both forms name a key under the "minecraft" namespace: a # entry is a structure
                // tag, and a plain ID that names a registered structure is searched as a list of
                // just that structure (other plain IDs still go through the tag search).
                class_6862<class_3195> tag = class_6862.method_40092(
                    class_7924.field_41246,
                    class_2960.method_60655("minecraft", tagName)
                );
                class_6885<class_3195> single = structureId.startsWith("#") ? null
                    : world.method_30349().method_30530(class_7924.field_41246).method_46746(class_5321.method_29179(
                        class_7924.field_41246, class_2960.method_60655("minecraft", tagName)))
                    .map(e -> class_6885.method_40246(e)).orElse(null);

                // Searches with radius 25 first and widens to 100 only if that finds nothing, so
                // nearby hits avoid the larger search. A registered single structure goes through
                // nearest; tags and unregistered plain IDs go through the world's tag search.
                found = single != null ? nearest(world, single, from, 25) : world.method_8487(tag, from, 25, false);
                if (found == null) {
                    found = single != null ? nearest(world, single, from, 100) : world.method_8487(tag, from, 100, false);
                }

                if (found != null) {
                    // method_10262 gives the squared distance, so the square root is taken and
                    // truncated. Example: a hit 300 blocks east and 400 south at the same height
                    // gives 250000, then 500.
                    int dist = (int) Math.sqrt(from.method_10262(found));
                    StructureResult result = new StructureResult(structureId, found, dist, dimension);
                    // Stored with the original query position and tick, so isValid measures reuse
                    // against where and when this search was asked. A new result for the same ID
                    // replaces the old entry.
                    cache.put(structureId, new CachedResult(result, from, currentTick));
                    TaskExecutor.debugLog("LOCATE: Found " + structureId + " at " +
                        found.method_23854() + " (" + dist + " blocks)");
                    StructureResult finalResult = result;
                    mc.execute(() -> callback.onResult(finalResult));
                } else {
                    TaskExecutor.debugLog("LOCATE: No " + structureId + " found");
                    mc.execute(() -> callback.onResult(null));
                }
            } catch (Exception e) {
                TaskExecutor.debugLog("LOCATE: Search failed: " + e.getMessage());
                mc.execute(() -> callback.onResult(null));
            }
        });
    }

    /** The nearest of the listed structures within radius chunks of from, or null. */
    private static class_2338 nearest(class_3218 world, class_6885<class_3195> structures, class_2338 from, int radius) {
        // Delegates to method_12103, reached through method_14178().method_12129(). A null pair
        // means no match; the pair's first element is the position.
        Pair<class_2338, class_6880<class_3195>> hit =
            world.method_14178().method_12129().method_12103(world, structures, from, radius, false);
        return hit != null ? hit.getFirst() : null;
    }

    /**
     * Human-readable name for a structure ID.
     */
    public static String getFriendlyName(String structureId) {
        // Null gives "unknown". Every "#" is removed before matching, so a tag and its plain ID
        // share one label: "#eye_of_ender_located" and "stronghold" both give "Stronghold".
        if (structureId == null) return "unknown";
        return switch (structureId.replace("#", "")) {
            case "desert_pyramid" -> "Desert Temple";
            case "jungle_pyramid" -> "Jungle Temple";
            case "monument" -> "Ocean Monument";
            case "mansion" -> "Woodland Mansion";
            case "eye_of_ender_located", "stronghold" -> "Stronghold";
            case "village", "village_plains", "village_desert",
                 "village_savanna", "village_snowy", "village_taiga" -> "Village";
            case "ancient_city" -> "Ancient City";
            case "pillager_outpost" -> "Pillager Outpost";
            case "buried_treasure" -> "Buried Treasure";
            case "shipwreck" -> "Shipwreck";
            case "ocean_ruin" -> "Ocean Ruins";
            case "swamp_hut" -> "Witch Hut";
            case "igloo" -> "Igloo";
            case "trail_ruins" -> "Trail Ruins";
            case "trial_chambers" -> "Trial Chambers";
            case "mineshaft" -> "Mineshaft";
            case "ruined_portal" -> "Ruined Portal";
            case "fortress" -> "Nether Fortress";
            case "bastion_remnant" -> "Bastion Remnant";
            case "end_city" -> "End City";
            // Unlisted IDs fall back to the unstripped input with underscores turned into spaces.
            // "nether_fossil" becomes "nether fossil", while a tag keeps its "#".
            default -> structureId.replace("_", " ");
        };
    }

    /**
     * Compass direction label from player to target.
     */
    public static String getDirection(class_2338 from, class_2338 to) {
        // Positive z counts as south and positive x as east; a zero offset on an axis counts as
        // north or west.
        int dx = to.method_10263() - from.method_10263();
        int dz = to.method_10260() - from.method_10260();
        String ns = dz > 0 ? "south" : "north";
        String ew = dx > 0 ? "east" : "west";
        // One axis is named alone only when its offset is more than twice the other's. Example:
        // dx=100, dz=30 gives "east"; dx=50, dz=40 gives "south-east"; dx=0, dz=0 gives
        // "north-west".
        if (Math.abs(dx) > Math.abs(dz) * 2) return ew;
        if (Math.abs(dz) > Math.abs(dx) * 2) return ns;
        return ns + "-" + ew;
    }

    /**
     * All supported structures as a list for display.
     */
    public static List<String> getSupportedStructures() {
        // Fixed display labels kept apart from ALIASES, so adding an alias does not change this
        // list. List.of makes the list unmodifiable.
        return List.of(
            "desert temple", "jungle temple", "ocean monument",
            "mansion", "village", "stronghold/end portal",
            "ancient city", "pillager outpost", "buried treasure",
            "shipwreck", "ocean ruins", "witch hut", "igloo",
            "trail ruins", "mineshaft", "ruined portal",
            "nether fortress", "bastion", "end city",
            "trial chambers"
        );
    }
}
