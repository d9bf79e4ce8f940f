/*
 * Keeps a per-world memory of what the bot has seen and done, and saves it to a JSON file in the
 * config directory so it survives restarts. Scans record notable blocks and workstations. Chest
 * calls key contents, nicknames, descriptions and ownership by a "a,b,c" coordinate string, and
 * lookups search those maps. A journal and counters are fed by the log methods and read back by
 * getStatsSummary and getMemorySummary for AI context. A lazily created shared instance loads on
 * first use, and switchWorld saves the old world before clearing and loading the new one.
 */
package com.priviza.ai;

import com.priviza.client.PriviZaClient;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Persistent memory of blocks, chests, and locations the bot has encountered.
 * The bot LEARNS the world and remembers across sessions. Includes adventure journal.
 */
public class WorldMemory {

    // blockName -> list of known positions
    private final Map<String, List<long[]>> blockSightings = new ConcurrentHashMap<>();
    /**
     * Chest data maps all use the same key, the three coordinates joined by commas (for example
     * "100,64,200"), so every chest method must build that string the same way or lookups miss.
     * parseChestKey turns it back into a position.
     */
    private final Map<String, List<String>> chestContents = new ConcurrentHashMap<>();
    /**
     * Nicknames are stored lowercased by setChestNickname, which lets findChestByNickname match a
     * lowercased search with a plain contains test.
     */
    private final Map<String, String> chestNicknames = new ConcurrentHashMap<>();
    private final Map<String, String> chestDescriptions = new ConcurrentHashMap<>(); // "for combat" / "for mining" etc.
    private final Map<String, String> chestOwnership = new ConcurrentHashMap<>(); // "nova", "free" and "community" = free-take
    /**
     * Workstation type (lowercased) to positions, capped at 50 per type with the oldest dropped
     * first.
     */
    private final Map<String, List<long[]>> workstations = new ConcurrentHashMap<>();
    /**
     * One position per name; the name is lowercased on every read and write, so "Base" and "base"
     * are the same entry.
     */
    private final Map<String, long[]> namedLocations = new ConcurrentHashMap<>();

    // Adventure journal
    private final List<String> journal = new ArrayList<>();
    /**
     * Journal cap; addJournalEntry removes from the front, so the oldest entries go first once 100
     * is passed.
     */
    private static final int MAX_JOURNAL = 100;
    /**
     * Running totals that only grow through the log methods and are restored from the "stats"
     * object on load.
     */
    private int totalKills = 0;
    private int totalBlocksMined = 0;
    private int totalOresFound = 0;
    private int totalItemsDelivered = 0;
    private int totalTreesChopped = 0;
    /**
     * Holds mob kill counts and also ore finds under "ore_"-prefixed keys, which getStatsSummary
     * filters out of the combat line.
     */
    private final Map<String, Integer> killsByType = new LinkedHashMap<>();
    private final Map<String, Integer> blocksMined = new LinkedHashMap<>();
    /**
     * Counts per activity name, fed by incrementActivity; iteration order is insertion order,
     * which decides ties in getTopActivity.
     */
    private final Map<String, Integer> activityCounts = new LinkedHashMap<>();
    private int tipsShown = 0;
    /**
     * Sum of whatever addDistance is given; it is saved and loaded but read nowhere else in this
     * class.
     */
    private double totalDistance = 0;
    // Structures found (lowercased name -> positions), player preferences ("blacklist_<item>" -> "true") and flags
    private final Map<String, List<long[]>> structures = new ConcurrentHashMap<>();
    /**
     * Free-form key/value settings; getBlacklistedItems reads the "blacklist_" keys out of it.
     */
    private final Map<String, String> preferences = new ConcurrentHashMap<>();
    /**
     * A concurrent set, so flags can be set and tested without outside locking.
     */
    private final Set<String> flags = ConcurrentHashMap.newKeySet();
    /** A structure of the same name within this many blocks counts as the one already known. */
    private static final double STRUCTURE_NEAR = 256;
    /**
     * Held only in memory and not saved, so after a restart the first entry is never treated as a
     * repeat.
     */
    private String lastJournalEntry = "";

    /**
     * Skips an entry identical to the one just added, so repeated calls for the same event write
     * it once; a different entry in between lets it repeat. Each kept entry gets a "MM/dd HH:mm"
     * local-time prefix, for example "[03/14 09:05] Found iron ore ...".
     */
    public void addJournalEntry(String entry) {
        if (entry.equals(lastJournalEntry)) return;
        lastJournalEntry = entry;
        String timestamp = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("MM/dd HH:mm"));
        journal.add("[" + timestamp + "] " + entry);
        while (journal.size() > MAX_JOURNAL) journal.remove(0);
    }

    /**
     * The per-type count is read after the merge, so the first kill gives 1 and writes a "First
     * ..." entry with the coordinates. Later kills only write an entry on the milestones 5, 10,
     * 25, 50 and 100; a 6th kill changes counters but adds nothing to the journal.
     */
    public void logKill(String mobType, int x, int y, int z) {
        totalKills++;
        killsByType.merge(mobType, 1, Integer::sum);
        int count = killsByType.get(mobType);
        if (count == 1) {
            addJournalEntry("First " + mobType + " kill at " + x + "," + y + "," + z);
        } else if (count == 5 || count == 10 || count == 25 || count == 50 || count == 100) {
            addJournalEntry("Killed " + count + " " + mobType + "s total!");
        }
    }

    /**
     * A first-time entry is written when the new total equals the batch size, meaning nothing was
     * counted before. The stack entry fires only on the batch that crosses 64: with 60 already
     * mined and a batch of 8, total is 68 and the previous 60 is below 64, so it logs; the next
     * batch starts from 68 and does not.
     */
    public void logBlocksMined(String blockType, int count, int x, int y, int z) {
        totalBlocksMined += count;
        blocksMined.merge(blockType, count, Integer::sum);
        int total = blocksMined.get(blockType);
        if (total == count) {
            addJournalEntry("First time mining " + blockType + " at " + x + "," + y + "," + z);
        } else if (total >= 64 && (total - count) < 64) {
            addJournalEntry("Mined a full stack of " + blockType + " (" + total + " total)");
        }
    }

    /**
     * The ore name is reduced to its base by removing "deepslate_" and "_ore", so
     * "deepslate_iron_ore" and "iron_ore" both count as "iron" and only the first of either writes
     * a journal entry. The count is kept in killsByType under "ore_iron", which ties the two maps
     * together through that prefix.
     */
    public void logOreFound(String oreType, int x, int y, int z) {
        totalOresFound++;
        String key = oreType.replace("deepslate_", "").replace("_ore", "");
        int prev = killsByType.getOrDefault("ore_" + key, 0);
        killsByType.merge("ore_" + key, 1, Integer::sum);
        if (prev == 0) {
            addJournalEntry("Found " + key + " ore at Y=" + y + " (" + x + "," + z + ")!");
        }
    }

    /**
     * Adds the count to the delivered total and always writes a journal entry, so each delivery
     * appears unless it matches the previous entry word for word.
     */
    public void logDelivery(String item, int count) {
        totalItemsDelivered += count;
        addJournalEntry("Delivered " + count + "x " + item + " to player");
    }

    /**
     * Only the tree count goes into the total; the log count appears in the journal text alone.
     */
    public void logTreesChopped(int trees, int logs) {
        totalTreesChopped += trees;
        addJournalEntry("Chopped " + trees + " trees (" + logs + " logs)");
    }

    public void logDiscovery(String what, int x, int y, int z) {
        addJournalEntry("Discovered " + what + " at " + x + "," + y + "," + z);
    }

    /**
     * Builds one bracketed line per nonzero total, each starting with a newline so it can be
     * appended straight to other context text. Kill and mining lines list at most five types,
     * highest count first; for example kills of zombie 7, skeleton 3 give ", 7 zombie, 3
     * skeleton". Returns an empty string when every total is zero.
     */
    public String getStatsSummary() {
        StringBuilder sb = new StringBuilder();
        if (totalKills > 0) {
            sb.append("\n[Combat stats: ").append(totalKills).append(" total kills");
            // Entries with the "ore_" prefix are ore finds from logOreFound, not kills, so they
            // are left out of the combat list.
            killsByType.entrySet().stream()
                    .filter(e -> !e.getKey().startsWith("ore_"))
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(5)
                    .forEach(e -> sb.append(", ").append(e.getValue()).append(" ").append(e.getKey()));
            sb.append("]");
        }
        if (totalBlocksMined > 0) {
            sb.append("\n[Mining stats: ").append(totalBlocksMined).append(" blocks mined");
            blocksMined.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(5)
                    .forEach(e -> sb.append(", ").append(e.getValue()).append("x ").append(e.getKey()));
            sb.append("]");
        }
        if (totalOresFound > 0) {
            sb.append("\n[Ores found: ").append(totalOresFound).append("]");
        }
        if (totalItemsDelivered > 0) {
            sb.append("\n[Items delivered: ").append(totalItemsDelivered).append("]");
        }
        if (totalTreesChopped > 0) {
            sb.append("\n[Trees chopped: ").append(totalTreesChopped).append("]");
        }
        return sb.toString();
    }
    /**
     * Start values until setPlayerName or load replaces them; worldName also picks the save file.
     */
    private String playerName = "Player";
    private String worldName = "unknown";
    private static WorldMemory instance;

    /**
     * Creates the shared instance on first call and loads it at once. At that point worldName is
     * still "unknown", so the first load reads ai_companion_memory_unknown.json unless
     * setWorldName or switchWorld is called before.
     */
    public static WorldMemory getInstance() {
        if (instance == null) {
            instance = new WorldMemory();
            instance.load();
        }
        return instance;
    }

    // ---- Block memory ----

    public void rememberBlock(String blockName, class_2338 pos) {
        // Names are normalized by lowercasing and dropping the "minecraft:" prefix; findRemembered
        // and hasSeenBlock apply the same steps, so callers may pass either form.
        String key = blockName.toLowerCase().replace("minecraft:", "");
        if (!isWorthRemembering(key)) return;

        // A sighting is skipped when any stored position of the same type is closer than 5 blocks
        // in straight-line distance. For example a stored spot at (10,64,10) and a new one at
        // (13,64,13) are sqrt(9+0+9) ≈ 4.24 apart, so the new one is not added. Above 200 spots
        // the oldest are dropped first.
        List<long[]> positions = blockSightings.computeIfAbsent(key, k -> new ArrayList<>());
        // Don't add duplicates within 5 blocks
        for (long[] p : positions) {
            double dist = Math.sqrt(Math.pow(p[0] - pos.method_10263(), 2) + Math.pow(p[1] - pos.method_10264(), 2) + Math.pow(p[2] - pos.method_10260(), 2));
            if (dist < 5) return;
        }
        positions.add(new long[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
        // Keep max 200 per type
        while (positions.size() > 200) positions.remove(0);
    }

    /**
     * Substring tests on the normalized name, grouped by kind; any one match is enough, so for
     * example "deepslate_iron_ore" passes on "ore" and every block named with "chest" passes too.
     * Adding a word here widens what scans record for every block whose name contains it.
     */
    private boolean isWorthRemembering(String name) {
        // Ores and valuable/useful blocks
        return name.contains("ore") || name.contains("diamond") || name.contains("emerald")
            || name.contains("ancient_debris") || name.contains("lapis") || name.contains("gold")
            || name.contains("iron") || name.contains("coal") || name.contains("copper")
            || name.contains("redstone") || name.contains("amethyst")
            // Containers
            || name.contains("chest") || name.contains("barrel") || name.contains("shulker")
            || name.contains("hopper") || name.contains("dispenser") || name.contains("dropper")
            // Rare/notable
            || name.contains("spawner") || name.contains("portal") || name.contains("end_")
            || name.contains("beacon") || name.contains("enchanting") || name.contains("brewing")
            || name.contains("anvil") || name.contains("furnace") || name.contains("blast_")
            || name.contains("smoker") || name.contains("crafting") || name.contains("lectern")
            || name.contains("bell") || name.contains("bed")
            // Useful materials
            || name.contains("sand") || name.contains("clay") || name.contains("gravel")
            || name.contains("obsidian") || name.contains("glowstone")
            || name.contains("prismarine") || name.contains("sponge") || name.contains("ice")
            // Farming
            || name.contains("sugar_cane") || name.contains("cactus") || name.contains("melon")
            || name.contains("pumpkin") || name.contains("bamboo") || name.contains("cocoa")
            || name.contains("sweet_berry") || name.contains("mushroom")
            // Flowers
            || name.contains("flower") || name.contains("poppy") || name.contains("dandelion")
            || name.contains("tulip") || name.contains("orchid") || name.contains("allium")
            || name.contains("cornflower") || name.contains("lily") || name.contains("sunflower")
            || name.contains("rose")
            // Nether
            || name.contains("nether") || name.contains("soul") || name.contains("basalt")
            || name.contains("blackstone") || name.contains("shroomlight") || name.contains("wart")
            || name.contains("crying_obsidian");
    }

    /**
     * Linear scan for the stored spot with the smallest straight-line distance to from; on equal
     * distance the earlier stored spot wins because the test is strict. Returns null when the type
     * was never recorded or its list is empty. Coordinates are stored as long and cast back to
     * int.
     */
    public class_2338 findRemembered(String blockName, class_2338 from) {
        String key = blockName.toLowerCase().replace("minecraft:", "");
        List<long[]> positions = blockSightings.get(key);
        if (positions == null || positions.isEmpty()) return null;

        long[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (long[] p : positions) {
            double dist = Math.sqrt(Math.pow(p[0] - from.method_10263(), 2) + Math.pow(p[1] - from.method_10264(), 2) + Math.pow(p[2] - from.method_10260(), 2));
            if (dist < bestDist) { bestDist = dist; best = p; }
        }
        return best != null ? new class_2338((int)best[0], (int)best[1], (int)best[2]) : null;
    }

    /**
     * True once at least one spot of the normalized name is stored.
     */
    public boolean hasSeenBlock(String blockName) {
        String key = blockName.toLowerCase().replace("minecraft:", "");
        List<long[]> positions = blockSightings.get(key);
        return positions != null && !positions.isEmpty();
    }

    /**
     * Returns the map's own key set, not a copy, so it reflects later sightings and clears made by
     * switchWorld.
     */
    public Set<String> getKnownBlockTypes() {
        return blockSightings.keySet();
    }

    // ---- Chest memory ----

    public void rememberChest(class_2338 pos, List<String> items) {
        // Replaces any earlier contents for the same position with a copy of the given list, so
        // later changes to the caller's list do not reach memory.
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        chestContents.put(key, new ArrayList<>(items));
    }

    /**
     * Unknown positions give an empty immutable list rather than null, so callers can iterate
     * without a check but cannot add to the result.
     */
    public List<String> getChestContents(class_2338 pos) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        return chestContents.getOrDefault(key, Collections.emptyList());
    }

    /**
     * Drops only the contents; nickname, description and ownership for the position stay.
     */
    public void invalidateChest(class_2338 pos) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        chestContents.remove(key);
    }

    /** Invalidate ALL chest memories */
    public void invalidateAllChests() {
        // Clears contents only; nicknames, descriptions and ownership are kept, so labels survive
        // a full re-scan of chests.
        chestContents.clear();
    }

    /**
     * A read-only view of the live map, so it changes as chests are remembered or invalidated.
     */
    public Map<String, List<String>> getAllChests() {
        return Collections.unmodifiableMap(chestContents);
    }

    /**
     * The nickname is lowercased before storing so findChestByNickname and the category checks can
     * compare without case.
     */
    public void setChestNickname(class_2338 pos, String nickname) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        chestNicknames.put(key, nickname.toLowerCase());
    }

    public String getChestNickname(class_2338 pos) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        return chestNicknames.get(key);
    }

    /**
     * Returns the key of the first chest whose nickname contains the lowercased search; with
     * several matches the one returned follows the map's iteration order, which is not fixed. A
     * partial word such as "ore" can match "ore chest" and "store".
     */
    public String findChestByNickname(String nickname) {
        String search = nickname.toLowerCase();
        for (Map.Entry<String, String> entry : chestNicknames.entrySet()) {
            if (entry.getValue().contains(search)) return entry.getKey();
        }
        return null;
    }

    /** Auto-suggest a nickname based on chest contents */
    public String autoNicknameChest(List<String> items) {
        // The leading count and optional "x" are stripped before categorizing, so "32x Iron Ingot"
        // becomes "iron_ingot". The category with the most items wins, "misc" is never chosen
        // while any other category has a count, and on a tie the category seen first wins because
        // the map keeps insertion order and the test is strict. If every item is misc, the result
        // stays "misc chest".
        if (items.isEmpty()) return "empty chest";

        // Count items by category
        Map<String, Integer> scores = new LinkedHashMap<>();
        for (String item : items) {
            String clean = item.replaceAll("^\\d+x?\\s*", "").toLowerCase().replace(" ", "_");
            String cat = GameKnowledge.categorizeItem(clean);
            scores.merge(cat, 1, Integer::sum);
        }

        // Find dominant category
        String best = "misc";
        int bestScore = 0;
        for (Map.Entry<String, Integer> e : scores.entrySet()) {
            if (e.getValue() > bestScore && !"misc".equals(e.getKey())) {
                bestScore = e.getValue();
                best = e.getKey();
            }
        }

        return best + " chest";
    }

    /** Get category of a chest (from nickname or descriptor) */
    public String getChestCategory(class_2338 pos) {
        // Joins nickname and description into one lowercase string and returns null when both are
        // missing. It first looks for a full category name inside that text, then retries with
        // only each name's first four letters, so a description such as "combo gear" would match a
        // category beginning "comb". The first hit in GameKnowledge's list order is returned.
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        String nick = chestNicknames.get(key);
        String desc = chestDescriptions.get(key);
        String combined = ((nick != null ? nick : "") + " " + (desc != null ? desc : "")).toLowerCase().trim();
        if (combined.isEmpty()) return null;
        
        for (String cat : GameKnowledge.getChestCategoryNames()) {
            if (combined.contains(cat)) return cat;
        }
        // Fuzzy
        for (String cat : GameKnowledge.getChestCategoryNames()) {
            if (combined.contains(cat.substring(0, Math.min(cat.length(), 4)))) return cat;
        }
        return null;
    }

    /** Find best chest for a specific item */
    public String findBestChestForItem(String itemName) {
        // Items categorized as "misc" never get a chest. Otherwise nicknames are checked before
        // descriptions, and the first chest GameKnowledge accepts is returned, so a nickname match
        // wins over any description match; within a map the choice follows iteration order.
        String itemCat = GameKnowledge.categorizeItem(itemName);
        if ("misc".equals(itemCat)) return null; // no specific best

        // Check nicknames and descriptions
        for (Map.Entry<String, String> nickEntry : chestNicknames.entrySet()) {
            String chestKey = nickEntry.getKey();
            String nick = nickEntry.getValue();
            if (nick != null && GameKnowledge.itemBelongsInCategory(itemName, nick)) {
                return chestKey;
            }
        }
        // Also check descriptions
        for (Map.Entry<String, String> descEntry : chestDescriptions.entrySet()) {
            String chestKey = descEntry.getKey();
            String desc = descEntry.getValue();
            if (desc != null && GameKnowledge.itemBelongsInCategory(itemName, desc)) {
                return chestKey;
            }
        }
        return null;
    }

    /** Get all chest nicknames (for querying) */
    public Map<String, String> getAllChestNicknames() {
        // Read-only view of the live nickname map, keyed by coordinate string.
        return Collections.unmodifiableMap(chestNicknames);
    }

    /** Set a description tag for a chest (e.g., "for combat", "for mining") */
    public void setChestDescription(class_2338 pos, String description) {
        // Stored lowercased, like nicknames, so findChestByDescription can test lowercase search
        // words with contains.
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        chestDescriptions.put(key, description.toLowerCase());
    }

    /** Get a chest's description */
    public String getChestDescription(class_2338 pos) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        return chestDescriptions.get(key);
    }

    /** Set chest ownership (stored lowercase) */
    public void setChestOwnership(class_2338 pos, String owner) {
        // Lowercasing here lets canFreeTake and getNovaChests compare against lowercase literals
        // with equals.
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        chestOwnership.put(key, owner.toLowerCase());
    }

    /** Get chest ownership */
    public String getChestOwnership(class_2338 pos) {
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        return chestOwnership.get(key);
    }

    /** Can Nova freely take items from this chest? True for NOVA, FREE or COMMUNITY ownership */
    public boolean canFreeTake(class_2338 pos) {
        // A chest with no ownership set gives null, which matches none of the three values, so it
        // is not free to take.
        String owner = getChestOwnership(pos);
        return "nova".equals(owner) || "free".equals(owner) || "community".equals(owner);
    }

    /** Get all chests with NOVA or FREE ownership — Nova's world chests */
    public Map<String, String> getNovaChests() {
        // Lists chests owned by the first two of canFreeTake's three values; "community" chests
        // pass canFreeTake but are not listed here. Chests without a nickname are labeled
        // "unlabeled chest".
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : chestOwnership.entrySet()) {
            if ("nova".equals(e.getValue()) || "free".equals(e.getValue())) {
                String nick = chestNicknames.get(e.getKey());
                result.put(e.getKey(), nick != null ? nick : "unlabeled chest");
            }
        }
        return result;
    }

    /** Search chests by any description — matches words in nickname or description */
    public String findChestByDescription(String searchPhrase) {
        // Scores each chest by how many search words of three or more letters appear in its text.
        // For "for combat gear" the words are "for", "combat" and "gear", so a description "for
        // combat" scores 2. Descriptions are scored first and a nickname only replaces the best
        // chest with a strictly higher score, so on a tie the description match wins. Returns null
        // when no word of three or more letters matches anywhere.
        String search = searchPhrase.toLowerCase();
        String[] words = search.split("\\s+");
        String bestKey = null;
        int bestScore = 0;

        for (Map.Entry<String, String> entry : chestDescriptions.entrySet()) {
            String desc = entry.getValue();
            int score = 0;
            for (String word : words) {
                if (word.length() >= 3 && desc.contains(word)) score++;
            }
            if (score > bestScore) { bestScore = score; bestKey = entry.getKey(); }
        }
        // Also check nicknames with the same scoring
        for (Map.Entry<String, String> entry : chestNicknames.entrySet()) {
            String nick = entry.getValue();
            int score = 0;
            for (String word : words) {
                if (word.length() >= 3 && nick.contains(word)) score++;
            }
            if (score > bestScore) { bestScore = score; bestKey = entry.getKey(); }
        }

        return bestScore > 0 ? bestKey : null;
    }

    /** Get a human-readable label for a chest position (description, nickname, or coords) */
    public String getChestLabel(class_2338 pos) {
        // Prefers the description, then the nickname, each in quotes, and falls back to the
        // coordinate key; getChestLabelByKey follows the same order for callers that hold only the
        // key.
        String key = pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
        String desc = chestDescriptions.get(key);
        if (desc != null) return "\"" + desc + "\"";
        String nick = chestNicknames.get(key);
        if (nick != null) return "\"" + nick + "\"";
        return "chest at " + key;
    }

    /** Get a label for a chest by its raw key string (e.g. "100,64,200") */
    public String getChestLabelByKey(String key) {
        String desc = chestDescriptions.get(key);
        if (desc != null) return "\"" + desc + "\"";
        String nick = chestNicknames.get(key);
        if (nick != null) return "\"" + nick + "\"";
        return "chest at " + key;
    }

    // ---- Workstation memory ----

    public void rememberWorkstation(String type, class_2338 pos) {
        // Unlike rememberBlock, duplicates are only exact coordinate matches, so two tables one
        // block apart are both kept; the list is capped at 50, oldest removed first.
        String key = type.toLowerCase();
        List<long[]> positions = workstations.computeIfAbsent(key, k -> new ArrayList<>());
        // Don't add duplicates
        for (long[] p : positions) {
            if (p[0] == pos.method_10263() && p[1] == pos.method_10264() && p[2] == pos.method_10260()) return;
        }
        positions.add(new long[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
        while (positions.size() > 50) positions.remove(0);
    }

    /**
     * Same nearest-by-distance scan as findRemembered, with the type lowercased and no
     * "minecraft:" stripping; returns null if the type is unknown.
     */
    public class_2338 findNearestWorkstation(String type, class_2338 from) {
        List<long[]> positions = workstations.get(type.toLowerCase());
        if (positions == null || positions.isEmpty()) return null;

        long[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (long[] p : positions) {
            double dist = Math.sqrt(Math.pow(p[0] - from.method_10263(), 2) + Math.pow(p[1] - from.method_10264(), 2) + Math.pow(p[2] - from.method_10260(), 2));
            if (dist < bestDist) { bestDist = dist; best = p; }
        }
        return best != null ? new class_2338((int)best[0], (int)best[1], (int)best[2]) : null;
    }

    /**
     * True once at least one position of the lowercased type is stored.
     */
    public boolean knowsWorkstation(String type) {
        List<long[]> positions = workstations.get(type.toLowerCase());
        return positions != null && !positions.isEmpty();
    }

    /**
     * The live key set of the workstation map, not a copy.
     */
    public Set<String> getKnownWorkstationTypes() {
        return workstations.keySet();
    }

    // ---- Item lookup across chests ----

    /** Find which chest has an item matching the search */
    public String findItemInChests(String itemName) {
        // Case-insensitive substring search over stored item strings; returns the first chest key
        // in map iteration order, so with several holders which one comes back is not fixed.
        // Searching "iron" also matches "iron_ingot" and "raw iron".
        String search = itemName.toLowerCase();
        for (Map.Entry<String, List<String>> entry : chestContents.entrySet()) {
            for (String item : entry.getValue()) {
                if (item.toLowerCase().contains(search)) return entry.getKey();
            }
        }
        return null;
    }

    /** Get the count of an item in each remembered chest */
    public Map<String, Integer> findAllItemInChests(String itemName) {
        // Sums the amount of each matching item per chest, reading the number before the first "x
        // " in the stored string; "32x diamond" adds 32. A string without "x " adds 1, and one
        // whose text before "x " is not a number also adds 1 through the catch. Chests with a
        // total of zero are left out of the result.
        String search = itemName.toLowerCase();
        Map<String, Integer> results = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : chestContents.entrySet()) {
            int total = 0;
            for (String item : entry.getValue()) {
                if (item.toLowerCase().contains(search)) {
                    // Parse count from "32x diamond"
                    try {
                        String[] parts = item.split("x ", 2);
                        if (parts.length > 1) total += Integer.parseInt(parts[0].trim());
                        else total++;
                    } catch (Exception e) { total++; }
                }
            }
            if (total > 0) results.put(entry.getKey(), total);
        }
        return results;
    }

    /** Get a summary line of what each remembered chest contains */
    public List<String> getAllChestsSummary() {
        // One line per chest: label, key, then at most three items followed by how many more there
        // are. With five items the summary shows three and " +2 more"; an empty list prints
        // "empty".
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : chestContents.entrySet()) {
            String posKey = entry.getKey();
            String label = getChestLabelByKey(posKey);
            List<String> items = entry.getValue();
            // Show first few items
            StringBuilder itemSummary = new StringBuilder();
            int shown = 0;
            for (String item : items) {
                if (shown > 0) itemSummary.append(", ");
                itemSummary.append(item);
                shown++;
                if (shown >= 3) {
                    if (items.size() > 3) itemSummary.append(" +").append(items.size() - 3).append(" more");
                    break;
                }
            }
            lines.add(label + " at " + posKey + ": " + (items.isEmpty() ? "empty" : itemSummary));
        }
        return lines;
    }

    /** Parse a chest position key back into a block position */
    public static class_2338 parseChestKey(String key) {
        // Accepts only exactly three comma-separated integers, with spaces around each allowed;
        // anything else gives null instead of throwing.
        String[] parts = key.split(",");
        if (parts.length != 3) return null;
        try {
            return new class_2338(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        } catch (NumberFormatException e) { return null; }
    }

    // ---- Named locations ----

    public void rememberLocation(String name, class_2338 pos) {
        // Saving an existing name overwrites its position.
        namedLocations.put(name.toLowerCase(), new long[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
    }

    public class_2338 getLocation(String name) {
        long[] p = namedLocations.get(name.toLowerCase());
        return p != null ? new class_2338((int)p[0], (int)p[1], (int)p[2]) : null;
    }

    /**
     * Returns a new map of fresh position objects, so changes to it do not reach stored locations.
     */
    public Map<String, class_2338> getAllNamedLocations() {
        Map<String, class_2338> result = new LinkedHashMap<>();
        namedLocations.forEach((name, coords) ->
                result.put(name, new class_2338((int)coords[0], (int)coords[1], (int)coords[2])));
        return result;
    }

    public void renameLocation(String oldName, String newName) {
        // If oldName is unknown nothing happens; if newName already exists its position is
        // replaced by the renamed one.
        long[] pos = namedLocations.remove(oldName.toLowerCase());
        if (pos != null) namedLocations.put(newName.toLowerCase(), pos);
    }

    // ---- Structures ----

    /** Remembers a found structure; false when one of that name is already known near it. */
    public boolean rememberStructure(String name, class_2338 pos) {
        // A second structure of the same name strictly within 256 blocks of a known one is treated
        // as the same and not stored, and the caller gets false. Names are lowercased, so
        // "Village" and "village" share a list.
        if (getKnownStructureNear(name, pos) != null) return false;
        structures.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>())
                .add(new long[]{pos.method_10263(), pos.method_10264(), pos.method_10260()});
        return true;
    }

    /** Nearest known structure of that name within STRUCTURE_NEAR blocks, else null. */
    public class_2338 getKnownStructureNear(String name, class_2338 from) {
        // bestDist starts at STRUCTURE_NEAR, so only spots strictly closer than 256 blocks are
        // considered; a known village at distance 300 is ignored and this returns null. The
        // closest qualifying spot is returned.
        long[] best = null;
        double bestDist = STRUCTURE_NEAR;
        for (long[] p : structures.getOrDefault(name.toLowerCase(), List.of())) {
            double dist = Math.sqrt(Math.pow(p[0] - from.method_10263(), 2) + Math.pow(p[1] - from.method_10264(), 2) + Math.pow(p[2] - from.method_10260(), 2));
            if (dist < bestDist) { bestDist = dist; best = p; }
        }
        return best != null ? new class_2338((int)best[0], (int)best[1], (int)best[2]) : null;
    }

    // ---- Activities, onboarding, preferences ----

    public void incrementActivity(String activity) { activityCounts.merge(activity, 1, Integer::sum); }
    /**
     * Unknown activities count as 0.
     */
    public int getActivityCount(String activity) { return activityCounts.getOrDefault(activity, 0); }
    /**
     * Sum of every activity count; 0 when none are recorded.
     */
    public int getTotalActivities() { return activityCounts.values().stream().mapToInt(Integer::intValue).sum(); }
    /** The activity counted most often (the first on a tie), or null before any. */
    public String getTopActivity() {
        // Stream max over the counts; an empty map gives null.
        return activityCounts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }
    public void addDistance(double blocks) { totalDistance += blocks; }
    /**
     * Read and bumped by callers and persisted in the stats object.
     */
    public int getTipsShown() { return tipsShown; }
    public void incrementTipsShown() { tipsShown++; }
    public boolean hasFlag(String flag) { return flags.contains(flag); }
    /**
     * Adds the flag when on is true and removes it otherwise; removing an absent flag does
     * nothing.
     */
    public void setFlag(String flag, boolean on) { if (on) flags.add(flag); else flags.remove(flag); }
    public void setPreference(String key, String value) { preferences.put(key, value); }
    public void removePreference(String key) { preferences.remove(key); }

    /** Items the player asked never to pick up: the "blacklist_<item>" preferences set to "true". */
    public Set<String> getBlacklistedItems() {
        // The substring skips the 10 characters of "blacklist_", so "blacklist_dirt" set to "true"
        // yields "dirt"; any other value, such as "false", leaves the item out. A new set is built
        // on each call.
        Set<String> items = ConcurrentHashMap.newKeySet();
        preferences.forEach((k, v) -> { if (k.startsWith("blacklist_") && "true".equals(v)) items.add(k.substring(10)); });
        return items;
    }

    // ---- Player name ----

    public void setPlayerName(String name) { this.playerName = name; }
    /**
     * "Player" until a name is set or loaded.
     */
    public String getPlayerName() { return playerName; }

    // ---- World tracking ----

    public void setWorldName(String name) {
        // Only changes which file save and load use; unlike switchWorld it neither saves nor
        // clears the current data.
        this.worldName = name;
    }

    // ---- Compact summary for AI context ----

    public String getMemorySummary() {
        // Builds the bracketed context block from current memory, each section starting with a
        // newline and skipped when empty except the player name. Block types and workstations show
        // at most eight entries, nicknames five, each followed by "..." once the limit is hit;
        // which entries appear follows the maps' iteration order. The kill and mining totals are
        // appended last through getStatsSummary.
        StringBuilder sb = new StringBuilder();

        // Player name
        sb.append("\n[Player name: ").append(playerName).append("]");

        // Blocks seen
        if (!blockSightings.isEmpty()) {
            sb.append("\n[Blocks I've seen: ");
            int shown = 0;
            for (var e : blockSightings.entrySet()) {
                if (shown > 0) sb.append(", ");
                sb.append(e.getKey()).append("(").append(e.getValue().size()).append(" spots)");
                shown++;
                if (shown >= 8) { sb.append("..."); break; }
            }
            sb.append("]");
        }

        // Chests with contents
        if (!chestContents.isEmpty()) {
            sb.append("\n[I know ").append(chestContents.size()).append(" chest locations");
            if (!chestNicknames.isEmpty()) {
                sb.append(" — nicknamed: ");
                int shown = 0;
                for (var e : chestNicknames.entrySet()) {
                    if (shown > 0) sb.append(", ");
                    sb.append(e.getValue()).append("@").append(e.getKey());
                    shown++;
                    if (shown >= 5) { sb.append("..."); break; }
                }
            }
            sb.append("]");
        }

        // Workstations
        if (!workstations.isEmpty()) {
            sb.append("\n[Known workstations: ");
            int shown = 0;
            for (var e : workstations.entrySet()) {
                if (shown > 0) sb.append(", ");
                sb.append(e.getKey()).append("(").append(e.getValue().size()).append(")");
                shown++;
                if (shown >= 8) { sb.append("..."); break; }
            }
            sb.append("]");
        }

        // Named locations
        if (!namedLocations.isEmpty()) {
            sb.append("\n[Known places: ");
            namedLocations.forEach((name, pos) ->
                    sb.append(name).append("(").append(pos[0]).append(",").append(pos[1]).append(",").append(pos[2]).append(") "));
            sb.append("]");
        }

        // Journal highlights
        if (!journal.isEmpty()) {
            sb.append("\n[Recent adventures: ");
            // Only the last eight journal entries are shown; with 20 entries start is 12, so
            // entries 12 to 19 appear, oldest of them first.
            int start = Math.max(0, journal.size() - 8);
            for (int i = start; i < journal.size(); i++) {
                sb.append(journal.get(i)).append(" | ");
            }
            sb.append("]");
        }

        sb.append(getStatsSummary());
        return sb.toString();
    }

    // ---- Biome & Structure knowledge ----

    private static final java.util.Map<String, String> BIOME_INFO = new java.util.LinkedHashMap<>();
    /**
     * Fixed descriptions keyed by biome or structure name; insertion order matters because the
     * lookups below return the first matching entry.
     */
    private static final java.util.Map<String, String> STRUCTURE_INFO = new java.util.LinkedHashMap<>();

    static {
        // Overworld biomes
        BIOME_INFO.put("plains", "Flat grassland. Villages, horses, bees. Common.");
        // Entries are grouped as overworld, nether and end biomes, then structures; changing order
        // can change which entry a loose query matches.
        BIOME_INFO.put("sunflower_plains", "Plains with sunflowers. Villages.");
        BIOME_INFO.put("forest", "Oak/birch trees. Wolves, mushrooms.");
        BIOME_INFO.put("birch_forest", "All birch trees.");
        BIOME_INFO.put("dark_forest", "Dense dark oak. Woodland mansions.");
        BIOME_INFO.put("flower_forest", "Many flower types. Bees.");
        BIOME_INFO.put("taiga", "Spruce trees, foxes, sweet berries. Villages.");
        BIOME_INFO.put("old_growth_spruce_taiga", "Giant spruce trees, podzol, foxes.");
        BIOME_INFO.put("old_growth_pine_taiga", "Giant pine trees, podzol.");
        BIOME_INFO.put("snowy_plains", "Snow, igloos, strays, polar bears.");
        BIOME_INFO.put("snowy_taiga", "Snowy spruce forest.");
        BIOME_INFO.put("ice_spikes", "Packed ice pillars. Blue ice.");
        BIOME_INFO.put("frozen_river", "Frozen water. Strays.");
        BIOME_INFO.put("frozen_ocean", "Icebergs, frozen water.");
        BIOME_INFO.put("jungle", "Tall trees, vines, parrots, ocelots, melons, cocoa, bamboo. Jungle temples.");
        BIOME_INFO.put("bamboo_jungle", "Dense bamboo, pandas.");
        BIOME_INFO.put("sparse_jungle", "Thinner jungle, no temples.");
        BIOME_INFO.put("desert", "Sand, sandstone, cacti, dead bushes. Desert temples, villages, wells, pillager outposts.");
        BIOME_INFO.put("badlands", "Red sand, terracotta, gold ore at surface. Mineshafts at surface.");
        BIOME_INFO.put("eroded_badlands", "Terracotta pillars.");
        BIOME_INFO.put("wooded_badlands", "Badlands with oak trees on top.");
        BIOME_INFO.put("swamp", "Lily pads, vines, slimes, witch huts, blue orchids, clay.");
        BIOME_INFO.put("mangrove_swamp", "Mangrove trees, warm frogs, mud.");
        BIOME_INFO.put("savanna", "Acacia trees, villages, llamas, horses.");
        BIOME_INFO.put("windswept_savanna", "Steep terrain savanna.");
        BIOME_INFO.put("beach", "Sand strip between land and ocean. Buried treasure.");
        BIOME_INFO.put("stony_shore", "Stone cliffs at ocean edge.");
        BIOME_INFO.put("river", "Water strip, clay, sand, salmon, squid.");
        BIOME_INFO.put("ocean", "Water, kelp, fish, ocean monuments (deep).");
        BIOME_INFO.put("deep_ocean", "Deeper water. Ocean monuments, shipwrecks.");
        BIOME_INFO.put("warm_ocean", "Coral reefs, tropical fish, sea pickles.");
        BIOME_INFO.put("lukewarm_ocean", "Some coral, kelp, tropical fish.");
        BIOME_INFO.put("cold_ocean", "Cold water, salmon, kelp.");
        BIOME_INFO.put("frozen_peaks", "Snow, packed ice, goats.");
        BIOME_INFO.put("jagged_peaks", "Steep snowy mountains, goats.");
        BIOME_INFO.put("stony_peaks", "Warm mountain peaks, calcite, no snow.");
        BIOME_INFO.put("meadow", "Flowers, bees, villages on mountains.");
        BIOME_INFO.put("grove", "Snowy spruce on mountains.");
        BIOME_INFO.put("snowy_slopes", "Snow, powder snow, goats, igloos.");
        BIOME_INFO.put("cherry_grove", "Pink cherry trees, bees, pigs, sheep.");
        BIOME_INFO.put("windswept_hills", "High terrain, emerald ore, silverfish.");
        BIOME_INFO.put("windswept_gravelly_hills", "Gravel surface mountains.");
        BIOME_INFO.put("windswept_forest", "High terrain with trees.");
        BIOME_INFO.put("mushroom_fields", "Mycelium, mooshrooms, no hostile mobs spawn.");
        BIOME_INFO.put("deep_dark", "Underground Y=-52 to -1. Sculk, warden, ancient city.");
        BIOME_INFO.put("dripstone_caves", "Underground. Pointed dripstone, copper ore.");
        BIOME_INFO.put("lush_caves", "Underground. Glow berries, axolotls, dripleaf, moss, azalea.");
        // Nether
        BIOME_INFO.put("nether_wastes", "Default nether. Ghasts, zombie piglin, magma cubes. Nether fortress, bastion.");
        BIOME_INFO.put("crimson_forest", "Red trees, hoglins, piglins. Safe-ish.");
        BIOME_INFO.put("warped_forest", "Blue trees, endermen. No hostile mobs.");
        BIOME_INFO.put("soul_sand_valley", "Soul sand, soul fire, ghasts, skeletons. Fossils.");
        BIOME_INFO.put("basalt_deltas", "Basalt, blackstone, magma cubes. Very dangerous.");
        // End
        BIOME_INFO.put("the_end", "End stone, ender dragon, obsidian pillars.");
        BIOME_INFO.put("end_highlands", "Chorus trees, end cities, shulkers, elytra.");
        BIOME_INFO.put("end_midlands", "Between islands. End cities possible.");
        BIOME_INFO.put("end_barrens", "Empty end islands.");
        BIOME_INFO.put("small_end_islands", "Small floating islands.");

        // Structures
        STRUCTURE_INFO.put("village", "Plains, desert, savanna, taiga, snowy plains, meadow. Villagers, beds, crops, chests.");
        STRUCTURE_INFO.put("desert_temple", "Desert only. 4 chests with loot, TNT trap below.");
        STRUCTURE_INFO.put("jungle_temple", "Jungle only. Redstone puzzles, dispensers, 2 chests.");
        STRUCTURE_INFO.put("witch_hut", "Swamp only. Witch spawns, cauldron, crafting table.");
        STRUCTURE_INFO.put("pillager_outpost", "Plains, desert, savanna, taiga, snowy. Pillagers, crossbows, loot.");
        STRUCTURE_INFO.put("woodland_mansion", "Dark forest only. Vindicators, evokers. Rare, far from spawn.");
        STRUCTURE_INFO.put("ocean_monument", "Deep ocean. Guardians, elder guardian. Sponge, gold, prismarine.");
        STRUCTURE_INFO.put("ocean_ruin", "Any ocean. Some loot chests.");
        STRUCTURE_INFO.put("shipwreck", "Any ocean/beach. 3 chests: treasure map, food, materials.");
        STRUCTURE_INFO.put("buried_treasure", "Beach. Heart of the sea, gold, iron, diamonds.");
        STRUCTURE_INFO.put("mineshaft", "Underground everywhere. Rails, chests, cave spiders.");
        STRUCTURE_INFO.put("stronghold", "Underground, 3 per world. End portal, library, silverfish.");
        STRUCTURE_INFO.put("ruined_portal", "Anywhere overworld/nether. Obsidian, crying obsidian, gold loot.");
        STRUCTURE_INFO.put("igloo", "Snowy plains, snowy taiga. Brewing stand, sometimes secret basement with villager/zombie.");
        STRUCTURE_INFO.put("ancient_city", "Deep dark biome Y=-52. Sculk, enchanted loot, disc fragments, echo shards. WARDEN.");
        STRUCTURE_INFO.put("trail_ruins", "Taiga, snowy taiga, old growth. Suspicious gravel with pottery sherds.");
        STRUCTURE_INFO.put("nether_fortress", "Nether. Blaze spawners, wither skeletons, nether wart. Required for blaze rods.");
        STRUCTURE_INFO.put("bastion_remnant", "Nether (all biomes except basalt). Piglins, gold, netherite scraps, pigstep disc.");
        STRUCTURE_INFO.put("end_city", "End highlands/midlands. Shulkers, elytra (in end ships), enchanted loot.");
        STRUCTURE_INFO.put("end_gateway", "Generated after ender dragon death. Teleports to outer end islands.");
    }

    /** Get biome knowledge for a biome name */
    public static String getBiomeInfo(String query) {
        // Matches when the key contains the lowercased query or the query contains the key with
        // underscores turned into spaces. For "Deep Dark" the query becomes "deep dark", which
        // contains "deep dark" from "deep_dark", so that entry is returned as "deep_dark: ...". An
        // empty query is contained in every key, so it returns the first entry. Returns null when
        // nothing matches.
        String q = query.toLowerCase();
        for (var entry : BIOME_INFO.entrySet()) {
            if (entry.getKey().contains(q) || q.contains(entry.getKey().replace("_", " "))) {
                return entry.getKey() + ": " + entry.getValue();
            }
        }
        return null;
    }

    /** Get structure knowledge for a structure name */
    public static String getStructureInfo(String query) {
        // Same two-way matching and first-match rule as getBiomeInfo, applied to the structure
        // table.
        String q = query.toLowerCase();
        for (var entry : STRUCTURE_INFO.entrySet()) {
            if (entry.getKey().contains(q) || q.contains(entry.getKey().replace("_", " "))) {
                return entry.getKey() + ": " + entry.getValue();
            }
        }
        return null;
    }

    /** Get all biome names */
    public static java.util.Set<String> getAllBiomes() { return BIOME_INFO.keySet(); }

    /** Get all structure names */
    public static java.util.Set<String> getAllStructures() { return STRUCTURE_INFO.keySet(); }

    /** Get a summary of known biomes for AI context */
    public static String getBiomeContext() {
        // Reports only the table sizes, not their contents, so context stays short while the
        // lookups above give details on request.
        StringBuilder sb = new StringBuilder("\n[Biome/Structure knowledge available. ");
        sb.append(BIOME_INFO.size()).append(" biomes, ").append(STRUCTURE_INFO.size()).append(" structures known.]");
        return sb.toString();
    }

    // ---- Passive scanning ----

    private int scanPhase = 0;

    /** Lightweight scan — samples one slice per call, cycling through the area over multiple calls */
    public void scanAndRemember(class_638 world, class_2338 center) {
        // Each call covers one 32-wide band on the first axis, moving through eight bands by
        // scanPhase. The offset is (phase % 8) * 32 - 128, so phase 0 covers -128 to -97 and phase
        // 7 covers 96 to 127 relative to center, and eight calls cover -128 to 127. Every second
        // column on the third axis from -64 to 64 is sampled, 65 columns. Height runs from 40
        // below to 20 above the center's second coordinate, clamped by the two world values, so
        // one call may test up to 32 × 65 × 60 positions.
        if (world == null) return;
        int sliceSize = 32;
        int totalSlices = 8;
        // Cycle through slices over multiple calls
        int offset = ((scanPhase % totalSlices) * sliceSize) - (totalSlices * sliceSize / 2);
        // scanPhase is advanced before scanning, so the next call moves to the next band even if
        // this one throws midway.
        scanPhase++;

        int minX = offset, maxX = offset + sliceSize;
        int minY = Math.max(world.method_31607(), center.method_10264() - 40);
        // Both bounds are built on the center's second coordinate so that y below is an absolute
        // height; the offset passed to method_10069 subtracts that coordinate again.
        int maxY = Math.min(world.method_31607() + world.method_31605(), center.method_10264() + 20);

        for (int x = minX; x < maxX; x++) {
            for (int z = -64; z <= 64; z += 2) {
                for (int y = minY; y < maxY; y++) {
                    class_2338 p = center.method_10069(x, y - center.method_10264(), z);
                    try {
                        class_2680 state = world.method_8320(p);
                        // Blocks reported empty by method_26215 are skipped before any name work.
                        if (state.method_26215()) continue;
                        // The block's string form is reduced to its bare name by stripping the
                        // "Block{minecraft:" prefix and the closing brace; rememberBlock
                        // normalizes again, so a name that keeps other text is still filtered by
                        // isWorthRemembering.
                        String blockName = state.method_26204().toString().replace("Block{minecraft:", "").replace("}", "");
                        rememberBlock(blockName, p);
                        detectWorkstation(blockName, p);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /** Full cube scan around the center */
    public void quickScan(class_638 world, class_2338 center) {
        // Checks every position in a 33 × 17 × 33 box around center, 16 out on the first and third
        // offsets and 8 up and down, 18513 positions per call, with no phase state. Each non-empty
        // block goes through the same remember and workstation steps as scanAndRemember.
        if (world == null) return;
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                for (int y = -8; y <= 8; y++) {
                    class_2338 p = center.method_10069(x, y, z);
                    try {
                        class_2680 state = world.method_8320(p);
                        if (state.method_26215()) continue;
                        String blockName = state.method_26204().toString().replace("Block{minecraft:", "").replace("}", "");
                        rememberBlock(blockName, p);
                        detectWorkstation(blockName, p);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * The first matching test wins, which is why "blast_furnace" and the smoker test come before
     * the plain "furnace" test: a blast furnace would otherwise be stored as a furnace. Names
     * containing "soul" are kept out of the smoker branch. A block that matches nothing is not
     * stored as a workstation.
     */
    private void detectWorkstation(String blockName, class_2338 pos) {
        String bn = blockName.toLowerCase();
        if (bn.contains("crafting_table")) rememberWorkstation("crafting_table", pos);
        else if (bn.contains("blast_furnace")) rememberWorkstation("blast_furnace", pos);
        else if (bn.contains("smoker") && !bn.contains("soul")) rememberWorkstation("smoker", pos);
        else if (bn.contains("furnace")) rememberWorkstation("furnace", pos);
        else if (bn.contains("anvil")) rememberWorkstation("anvil", pos);
        else if (bn.contains("enchanting_table")) rememberWorkstation("enchanting_table", pos);
        else if (bn.contains("brewing_stand")) rememberWorkstation("brewing_stand", pos);
        else if (bn.contains("smithing_table")) rememberWorkstation("smithing_table", pos);
        else if (bn.contains("grindstone")) rememberWorkstation("grindstone", pos);
        else if (bn.contains("stonecutter")) rememberWorkstation("stonecutter", pos);
        else if (bn.contains("loom")) rememberWorkstation("loom", pos);
        else if (bn.contains("cartography_table")) rememberWorkstation("cartography_table", pos);
        else if (bn.contains("fletching_table")) rememberWorkstation("fletching_table", pos);
        else if (bn.contains("composter")) rememberWorkstation("composter", pos);
        else if (bn.contains("lectern")) rememberWorkstation("lectern", pos);
    }

    // ---- Persistence ----

    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore, so "My
     * World!" maps to ai_companion_memory_My_World_.json. Different names can map to the same file
     * this way, for instance "a b" and "a!b".
     */
    private Path getSavePath() {
        String safe = worldName.replaceAll("[^a-zA-Z0-9_-]", "_");
        if (safe.isEmpty()) safe = "unknown";
        return CONFIG_DIR.resolve("ai_companion_memory_" + safe + ".json");
    }

    /**
     * Returns early only when the name is unchanged and block sightings are already present; the
     * same name with no sightings still goes through save and load. The save must come before
     * worldName changes so the old data lands in the old world's file. Location and chest maps are
     * cleared so load starts from empty; journal, counters, preferences and flags are left in
     * place, and load replaces each only when the new file holds that key.
     */
    public void switchWorld(String newWorldName) {
        if (newWorldName.equals(this.worldName) && !blockSightings.isEmpty()) return; // same world, already loaded
        save(); // save current world first
        this.worldName = newWorldName;
        blockSightings.clear();
        chestContents.clear();
        chestNicknames.clear();
        chestDescriptions.clear();
        chestOwnership.clear();
        workstations.clear();
        namedLocations.clear();
        structures.clear();
        load(); // try load new world
    }

    /**
     * Writes the whole memory as one pretty-printed JSON object to getSavePath(), replacing the
     * file. Position lists become arrays of three-number arrays, string maps become JSON objects,
     * and counters sit under "stats". Any exception is logged as a warning and the in-memory data
     * is kept unchanged.
     */
    public void save() {
        try {
            JsonObject root = new JsonObject();
            root.addProperty("playerName", playerName);
            root.addProperty("worldName", worldName);

            // Block sightings
            JsonObject blocks = new JsonObject();
            // The key names written here ("blockSightings", "chestContents" and the rest) are the
            // ones load looks for, so renaming a key on one side without the other drops that data
            // on the next load.
            blockSightings.forEach((name, positions) -> {
                JsonArray arr = new JsonArray();
                for (long[] p : positions) {
                    JsonArray pos = new JsonArray();
                    pos.add(p[0]); pos.add(p[1]); pos.add(p[2]);
                    arr.add(pos);
                }
                blocks.add(name, arr);
            });
            root.add("blockSightings", blocks);

            // Chest contents
            JsonObject chests = new JsonObject();
            chestContents.forEach((pos, items) -> {
                JsonArray arr = new JsonArray();
                items.forEach(arr::add);
                chests.add(pos, arr);
            });
            root.add("chestContents", chests);

            // Chest nicknames
            JsonObject nicknames = new JsonObject();
            chestNicknames.forEach(nicknames::addProperty);
            root.add("chestNicknames", nicknames);

            // Chest descriptions
            JsonObject descriptions = new JsonObject();
            chestDescriptions.forEach(descriptions::addProperty);
            root.add("chestDescriptions", descriptions);

            // Chest ownership
            JsonObject ownership = new JsonObject();
            chestOwnership.forEach(ownership::addProperty);
            root.add("chestOwnership", ownership);

            // Workstations
            JsonObject ws = new JsonObject();
            workstations.forEach((type, positions) -> {
                JsonArray arr = new JsonArray();
                for (long[] p : positions) {
                    JsonArray pos = new JsonArray();
                    pos.add(p[0]); pos.add(p[1]); pos.add(p[2]);
                    arr.add(pos);
                }
                ws.add(type, arr);
            });
            root.add("workstations", ws);

            // Named locations
            JsonObject locs = new JsonObject();
            namedLocations.forEach((name, pos) -> {
                JsonArray arr = new JsonArray();
                arr.add(pos[0]); arr.add(pos[1]); arr.add(pos[2]);
                locs.add(name, arr);
            });
            root.add("namedLocations", locs);

            // Structures found
            JsonObject structs = new JsonObject();
            structures.forEach((name, positions) -> {
                JsonArray arr = new JsonArray();
                for (long[] p : positions) {
                    JsonArray pos = new JsonArray();
                    pos.add(p[0]); pos.add(p[1]); pos.add(p[2]);
                    arr.add(pos);
                }
                structs.add(name, arr);
            });
            root.add("structures", structs);

            // Preferences and flags
            JsonObject prefs = new JsonObject();
            preferences.forEach(prefs::addProperty);
            root.add("preferences", prefs);
            JsonArray flagArr = new JsonArray();
            flags.forEach(flagArr::add);
            root.add("flags", flagArr);

            // Adventure journal
            JsonArray journalArr = new JsonArray();
            journal.forEach(journalArr::add);
            root.add("journal", journalArr);

            // Stats
            JsonObject stats = new JsonObject();
            stats.addProperty("totalKills", totalKills);
            stats.addProperty("totalBlocksMined", totalBlocksMined);
            stats.addProperty("totalOresFound", totalOresFound);
            stats.addProperty("totalItemsDelivered", totalItemsDelivered);
            stats.addProperty("totalTreesChopped", totalTreesChopped);
            JsonObject killsObj = new JsonObject();
            killsByType.forEach(killsObj::addProperty);
            stats.add("killsByType", killsObj);
            JsonObject minedObj = new JsonObject();
            blocksMined.forEach(minedObj::addProperty);
            stats.add("blocksMined", minedObj);
            stats.addProperty("tipsShown", tipsShown);
            stats.addProperty("totalDistance", totalDistance);
            JsonObject activityObj = new JsonObject();
            activityCounts.forEach(activityObj::addProperty);
            stats.add("activityCounts", activityObj);
            root.add("stats", stats);

            // Written only after the whole JSON tree is built, so a failure while building leaves
            // the previous file as it was.
            Writer w = new FileWriter(getSavePath().toFile());
            new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
            w.close();
        } catch (Exception e) {
            PriviZaClient.LOGGER.warn("[AI Companion] Failed to save memory: " + e.getMessage());
        }
    }

    public void load() {
        // A missing file leaves the current memory as it is; for a new world after switchWorld
        // that means empty maps.
        if (!getSavePath().toFile().exists()) return;
        try {
            Reader r = new FileReader(getSavePath().toFile());
            // Parses the file into one JSON object; a file that is not a JSON object throws and
            // ends up in the catch.
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            r.close();

            // Every section is guarded by has(), so an older file missing a key leaves that part
            // of memory unchanged.
            if (root.has("playerName")) playerName = root.get("playerName").getAsString();
            // The stored worldName replaces the one used to find the file, so a saved name that
            // sanitizes the same way can take its place.
            if (root.has("worldName")) worldName = root.get("worldName").getAsString();

            if (root.has("blockSightings")) {
                JsonObject blocks = root.getAsJsonObject("blockSightings");
                // Each entry becomes a new list of three-number positions and replaces any list
                // held under the same block name.
                blocks.entrySet().forEach(entry -> {
                    List<long[]> positions = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(el -> {
                        JsonArray pos = el.getAsJsonArray();
                        positions.add(new long[]{pos.get(0).getAsLong(), pos.get(1).getAsLong(), pos.get(2).getAsLong()});
                    });
                    blockSightings.put(entry.getKey(), positions);
                });
            }

            if (root.has("chestContents")) {
                JsonObject chests = root.getAsJsonObject("chestContents");
                chests.entrySet().forEach(entry -> {
                    List<String> items = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(el -> items.add(el.getAsString()));
                    chestContents.put(entry.getKey(), items);
                });
            }

            if (root.has("chestNicknames")) {
                // String maps are cleared before filling, so only the file's entries remain for
                // that section.
                chestNicknames.clear();
                root.getAsJsonObject("chestNicknames").entrySet()
                        .forEach(entry -> chestNicknames.put(entry.getKey(), entry.getValue().getAsString()));
            }

            if (root.has("chestDescriptions")) {
                chestDescriptions.clear();
                root.getAsJsonObject("chestDescriptions").entrySet()
                        .forEach(entry -> chestDescriptions.put(entry.getKey(), entry.getValue().getAsString()));
            }

            if (root.has("chestOwnership")) {
                chestOwnership.clear();
                root.getAsJsonObject("chestOwnership").entrySet()
                        .forEach(entry -> chestOwnership.put(entry.getKey(), entry.getValue().getAsString()));
            }

            if (root.has("workstations")) {
                // Workstation lists are rebuilt the same way as block sightings, after clearing,
                // and keep the file's order, which decides which spot is dropped first when a list
                // passes its cap.
                workstations.clear();
                JsonObject ws = root.getAsJsonObject("workstations");
                ws.entrySet().forEach(entry -> {
                    List<long[]> positions = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(el -> {
                        JsonArray pos = el.getAsJsonArray();
                        positions.add(new long[]{pos.get(0).getAsLong(), pos.get(1).getAsLong(), pos.get(2).getAsLong()});
                    });
                    workstations.put(entry.getKey(), positions);
                });
            }

            if (root.has("namedLocations")) {
                JsonObject locs = root.getAsJsonObject("namedLocations");
                locs.entrySet().forEach(entry -> {
                    JsonArray arr = entry.getValue().getAsJsonArray();
                    // A location array must hold at least three numbers; a shorter one throws and
                    // stops the rest of the load.
                    namedLocations.put(entry.getKey(), new long[]{arr.get(0).getAsLong(), arr.get(1).getAsLong(), arr.get(2).getAsLong()});
                });
            }

            if (root.has("structures")) {
                structures.clear();
                root.getAsJsonObject("structures").entrySet().forEach(entry -> {
                    List<long[]> positions = new ArrayList<>();
                    entry.getValue().getAsJsonArray().forEach(el -> {
                        JsonArray pos = el.getAsJsonArray();
                        positions.add(new long[]{pos.get(0).getAsLong(), pos.get(1).getAsLong(), pos.get(2).getAsLong()});
                    });
                    structures.put(entry.getKey(), positions);
                });
            }

            if (root.has("preferences")) {
                preferences.clear();
                root.getAsJsonObject("preferences").entrySet()
                        .forEach(entry -> preferences.put(entry.getKey(), entry.getValue().getAsString()));
            }

            if (root.has("flags")) {
                flags.clear();
                root.getAsJsonArray("flags").forEach(el -> flags.add(el.getAsString()));
            }

            // Journal
            if (root.has("journal")) {
                journal.clear();
                // The saved journal replaces the current one entry for entry, timestamps included.
                for (JsonElement elem : root.getAsJsonArray("journal")) {
                    journal.add(elem.getAsString());
                }
            }

            // Stats
            if (root.has("stats")) {
                JsonObject stats = root.getAsJsonObject("stats");
                // Missing counters keep their current values; present ones overwrite them.
                if (stats.has("totalKills")) totalKills = stats.get("totalKills").getAsInt();
                if (stats.has("totalBlocksMined")) totalBlocksMined = stats.get("totalBlocksMined").getAsInt();
                if (stats.has("totalOresFound")) totalOresFound = stats.get("totalOresFound").getAsInt();
                if (stats.has("totalItemsDelivered")) totalItemsDelivered = stats.get("totalItemsDelivered").getAsInt();
                if (stats.has("totalTreesChopped")) totalTreesChopped = stats.get("totalTreesChopped").getAsInt();
                if (stats.has("killsByType")) {
                    killsByType.clear();
                    stats.getAsJsonObject("killsByType").entrySet()
                            .forEach(entry -> killsByType.put(entry.getKey(), entry.getValue().getAsInt()));
                }
                if (stats.has("blocksMined")) {
                    blocksMined.clear();
                    stats.getAsJsonObject("blocksMined").entrySet()
                            .forEach(entry -> blocksMined.put(entry.getKey(), entry.getValue().getAsInt()));
                }
                if (stats.has("tipsShown")) tipsShown = stats.get("tipsShown").getAsInt();
                if (stats.has("totalDistance")) totalDistance = stats.get("totalDistance").getAsDouble();
                if (stats.has("activityCounts")) {
                    activityCounts.clear();
                    stats.getAsJsonObject("activityCounts").entrySet()
                            .forEach(entry -> activityCounts.put(entry.getKey(), entry.getValue().getAsInt()));
                }
            }

            // Reached only when every section parsed; the counts show what is now in memory.
            PriviZaClient.LOGGER.info("[AI Companion] Loaded world memory (" + blockSightings.size() + " block types, " + chestContents.size() + " chests, " + journal.size() + " journal entries)");
        } catch (Exception e) {
            // An error ends loading where it happened: sections read before it keep their new
            // values and later ones keep their old values.
            PriviZaClient.LOGGER.warn("[AI Companion] Failed to load memory: " + e.getMessage());
        }
    }
}
