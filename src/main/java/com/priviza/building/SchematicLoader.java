/*
 * Turns structure NBT files and JSON block lists into TaskExecutor.Blueprint objects. Each
 * blueprint is made of parallel lists of block positions and block names, plus a declared size.
 * For NBT, loadAll scans the game-directory blueprints folder in name order and calls loadNbt on
 * each file; loadNbt checks the path, reads the tag tree under a size budget and hands it to
 * parseNbt. For JSON, loadAllJson passes bare file names to loadFromJson, which gets the text from
 * readJsonSource (player folder first, then bundled resources) and gives it to parseJson. Both
 * parsers drop AIR_BLOCKS entries and report any failure by logging and returning null, never by
 * throwing.
 */
package com.priviza.building;

import com.priviza.core.NovaLogger;
import com.priviza.tasks.TaskExecutor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2487;
import net.minecraft.class_2497;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2520;

/**
 * Loads Minecraft structure NBT files (.nbt) and JSON takeoffs as blueprints.
 * Reads from: .minecraft/nova/blueprints/ (for player-provided imports) and
 *             assets/priviza/blueprints/ (for bundled JSON).
 * No external libraries — uses vanilla NBT reading with a 10 MB size tracker.
 */
public class SchematicLoader {

    /**
     * Resolved against the Fabric game directory by getBlueprintsFolder, so the folder sits beside
     * the game's own data rather than under the working directory.
     */
    private static final String BLUEPRINTS_DIR = "nova/blueprints";

    /**
     * Palette names in this set are filtered out by both parsers, so a blueprint holds only blocks
     * to place; a structure made only of these yields null.
     */
    private static final Set<String> AIR_BLOCKS = Set.of(
        "minecraft:air", "minecraft:cave_air", "minecraft:void_air", "minecraft:structure_void"
    );

    /**
     * Load a single .nbt file as a Blueprint.
     * Requires path to be inside the blueprints or schematics directory.
     */
    public static TaskExecutor.Blueprint loadNbt(File nbtFile) {
        try {
            // The canonical path only has to contain "blueprints" or "schematics" somewhere in its
            // string, e.g. /game/nova/blueprints/a.nbt passes. If resolving the path throws, the
            // check is skipped and the read below decides the outcome.
            Path canonical = nbtFile.toPath().toRealPath();
            if (!canonical.toString().contains("blueprints")
                    && !canonical.toString().contains("schematics")) {
                NovaLogger.debugLog("SCHEMATIC: Rejected file outside blueprints dir: " + nbtFile);
                return null;
            }
        } catch (Exception ignored) {}
        try (InputStream is = new FileInputStream(nbtFile)) {
            // The budget is 10 * 1024 * 1024 = 10,485,760 bytes. Exceeding it, or any IO or
            // runtime failure while reading or parsing, lands in the catch below and returns null.
            class_2487 root = class_2507.method_10629(is, class_2505.method_53899(10 * 1024 * 1024L));
            return parseNbt(root, stripExtension(nbtFile.getName()));
        } catch (IOException | RuntimeException e) {
            NovaLogger.debugLog("SCHEMATIC: Failed to load " + nbtFile.getName() + " — " + e.getMessage());
            return null;
        }
    }

    /**
     * Expects a three-int "size" list, a "palette" list of compounds carrying "Name", and a
     * "blocks" list of compounds with a three-element "pos" and an int "state" indexing the
     * palette.
     */
    private static TaskExecutor.Blueprint parseNbt(class_2487 root, String name) {
        // ── Size ──
        class_2499 sizeList = root.method_10554("size").orElse(null);
        if (sizeList == null || sizeList.size() < 3) {
            NovaLogger.debugLog("SCHEMATIC: Missing or invalid 'size' tag in " + name);
            return null;
        }
        int sizeX = getListInt(sizeList, 0);
        int sizeY = getListInt(sizeList, 1);
        int sizeZ = getListInt(sizeList, 2);

        // ── Palette ──
        class_2499 palette = root.method_10554("palette").orElse(null);
        if (palette == null || palette.isEmpty()) {
            NovaLogger.debugLog("SCHEMATIC: Missing or empty 'palette' in " + name);
            return null;
        }

        // Every palette slot gets a name, even a broken one, so state indexes stay aligned.
        // Missing entries or names become minecraft:air and are filtered out later.
        String[] paletteNames = new String[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            class_2487 entry = palette.method_10602(i).orElse(null);
            if (entry == null) {
                paletteNames[i] = "minecraft:air";
            } else {
                paletteNames[i] = entry.method_10558("Name").orElse("minecraft:air");
            }
        }

        // ── Blocks ──
        class_2499 blocks = root.method_10554("blocks").orElse(null);
        if (blocks == null || blocks.isEmpty()) {
            NovaLogger.debugLog("SCHEMATIC: Missing or empty 'blocks' in " + name);
            return null;
        }

        List<int[]> positions = new ArrayList<>();
        List<String> blockNames = new ArrayList<>();

        for (int i = 0; i < blocks.size(); i++) {
            class_2487 block = blocks.method_10602(i).orElse(null);
            // Malformed block entries are skipped one by one without failing the whole file.
            if (block == null) continue;

            class_2499 pos = block.method_10554("pos").orElse(null);
            if (pos == null || pos.size() < 3) continue;

            // A missing state defaults to 0, which selects the first palette entry.
            int state = block.method_10550("state").orElse(0);
            // With a palette of length 4, states 0 to 3 are used and state 4 is skipped.
            if (state < 0 || state >= paletteNames.length) continue;

            String blockName = paletteNames[state];
            if (AIR_BLOCKS.contains(blockName)) continue;

            // Positions and names are appended together, so index i of one list always matches
            // index i of the other.
            positions.add(new int[]{getListInt(pos, 0), getListInt(pos, 1), getListInt(pos, 2)});
            blockNames.add(blockName);
        }

        if (positions.isEmpty()) {
            NovaLogger.debugLog("SCHEMATIC: No non-air blocks in " + name);
            return null;
        }

        NovaLogger.debugLog("SCHEMATIC: Loaded '" + name + "' — " + positions.size()
            + " blocks, size " + sizeX + "x" + sizeY + "x" + sizeZ);

        // The size passed on is the declared size from the file, not a bounding box computed from
        // the positions.
        return new TaskExecutor.Blueprint(name, positions, blockNames, sizeX, sizeY, sizeZ);
    }

    /**
     * List all .nbt filenames (without extension) in the blueprints folder.
     */
    public static List<String> listBlueprints() {
        // Only collects names and parses nothing. Unlike loadAll, it does not create the folder
        // when it is missing.
        File folder = getBlueprintsFolder();
        List<String> names = new ArrayList<>();
        if (!folder.exists()) return names;

        // The filename is lowercased before the test, so "Hut.NBT" is listed as "Hut".
        File[] files = folder.listFiles((dir, fn) -> fn.toLowerCase().endsWith(".nbt"));
        if (files == null) return names;

        for (File f : files) {
            names.add(stripExtension(f.getName()));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Scan the blueprints folder and load all valid .nbt files.
     * Returns a map of name -> Blueprint. Empty if no files found.
     */
    public static Map<String, TaskExecutor.Blueprint> loadAll() {
        File folder = getBlueprintsFolder();
        Map<String, TaskExecutor.Blueprint> loaded = new LinkedHashMap<>();

        if (!folder.exists()) {
            // On first use this creates the folder and returns an empty map without scanning it.
            folder.mkdirs();
            NovaLogger.debugLog("SCHEMATIC: Created blueprints folder at " + folder.getAbsolutePath());
            return loaded;
        }

        File[] files = folder.listFiles((dir, fn) -> fn.toLowerCase().endsWith(".nbt"));
        if (files == null || files.length == 0) {
            NovaLogger.debugLog("SCHEMATIC: No .nbt files found in " + folder.getAbsolutePath());
            return loaded;
        }

        // The files are sorted so that the LinkedHashMap keeps file-name order. Keys are file
        // stems, so "a.nbt" and "a.NBT" both map to "a", and the file sorted later replaces the
        // earlier one.
        Arrays.sort(files, Comparator.comparing(File::getName));

        for (File f : files) {
            TaskExecutor.Blueprint bp = loadNbt(f);
            if (bp != null) {
                loaded.put(bp.name, bp);
            }
        }

        NovaLogger.debugLog("SCHEMATIC: Loaded " + loaded.size() + " player blueprints from "
            + folder.getAbsolutePath());
        return loaded;
    }

    /**
     * Get the blueprints directory inside the game directory.
     */
    private static File getBlueprintsFolder() {
        return FabricLoader.getInstance().getGameDir().resolve(BLUEPRINTS_DIR).toFile();
    }

    /**
     * Strip the extension from a filename.
     */
    private static String stripExtension(String filename) {
        // Requiring dot > 0 keeps names such as ".hidden" whole. Only the last extension goes, so
        // "house.v2.nbt" becomes "house.v2".
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /**
     * Safely read an int from an NBT list element.
     */
    private static int getListInt(class_2499 list, int index) {
        try {
            // Any failure here returns 0, including an index past the end or non-numeric text, so
            // a bad coordinate quietly becomes 0 rather than dropping the block.
            class_2520 el = list.get(index);
            if (el instanceof class_2497) {
                return ((class_2497) el).method_10701();
            }
            // Parse from string representation as fallback
            String s = el.method_68658().orElse("0");
            return Integer.parseInt(s);
        } catch (Exception e) {
            NovaLogger.debugLog("SCHEMATIC: getListInt parse error at index " + index + " — " + e.getMessage());
            return 0;
        }
    }
    /**
     * Load a single blueprint from JSON by filename (e.g. "cabin_9x9.json").
     * Checks player blueprints folder first, then bundled resources.
     */
    public static TaskExecutor.Blueprint loadFromJson(String path) {
        // The fallback name is the stem of the last path segment, so "x/cabin_9x9.json" becomes
        // "cabin_9x9" unless the JSON supplies "name".
        if (path == null || path.isEmpty()) return null;
        try {
            String raw = readJsonSource(path);
            if (raw == null || raw.isEmpty()) {
                NovaLogger.debugLog("SCHEMATIC_JSON: Could not locate " + path);
                return null;
            }
            return parseJson(raw, stripExtension(extractFilename(path)));
        } catch (Exception e) {
            NovaLogger.debugLog("SCHEMATIC_JSON: Failed to load " + path + " — " + e.getMessage());
            return null;
        }
    }

    /**
     * Read JSON text from player blueprints folder or bundled resources.
     */
    private static String readJsonSource(String path) throws IOException {
        // 1. Player blueprints folder
        File playerFile = new File(getBlueprintsFolder(), extractFilename(path));
        if (playerFile.exists() && playerFile.isFile()) {
            // The limit is a decimal 10,000,000 bytes, slightly below the 10,485,760-byte budget
            // used for NBT.
            if (playerFile.length() > 10_000_000L) {
                NovaLogger.debugLog("SCHEMATIC: JSON file too large: " + playerFile);
                return null;
            }
            return new String(Files.readAllBytes(playerFile.toPath()), StandardCharsets.UTF_8);
        }
        // 2. Bundled JAR resource
        String resourcePath = path.startsWith("/") ? path : "/" + path;
        // A path without a "/blueprints/" segment is mapped to the bundled folder by file name.
        // For example, "cabin_9x9.json" becomes "/assets/priviza/blueprints/cabin_9x9.json".
        if (!resourcePath.contains("/blueprints/")) {
            resourcePath = "/assets/priviza/blueprints/" + extractFilename(path);
        }
        try (InputStream in = SchematicLoader.class.getResourceAsStream(resourcePath)) {
            // An absent resource gives null, which loadFromJson logs as "Could not locate".
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Expects an optional "name", a "size" array [x, y, z], a "palette" array of block-name
     * strings, and "blocks" as arrays [x, y, z, paletteIndex]. The size stays 0,0,0 when it is
     * absent or has fewer than three items.
     */
    private static TaskExecutor.Blueprint parseJson(String raw, String fallbackName) {
        try {
            JsonObject root =
                JsonParser.parseString(raw).getAsJsonObject();

            String name = root.has("name")
                ? root.get("name").getAsString() : fallbackName;

            int sizeX = 0, sizeY = 0, sizeZ = 0;
            if (root.has("size")) {
                JsonArray sizeArr = root.getAsJsonArray("size");
                if (sizeArr.size() >= 3) {
                    sizeX = sizeArr.get(0).getAsInt();
                    sizeY = sizeArr.get(1).getAsInt();
                    sizeZ = sizeArr.get(2).getAsInt();
                }
            }

            String[] palette = new String[0];
            if (root.has("palette")) {
                JsonArray palArr = root.getAsJsonArray("palette");
                palette = new String[palArr.size()];
                for (int i = 0; i < palArr.size(); i++) {
                    palette[i] = palArr.get(i).getAsString();
                }
            }

            List<int[]> positions = new ArrayList<>();
            List<String> blockNames = new ArrayList<>();

            if (root.has("blocks")) {
                JsonArray blockArr = root.getAsJsonArray("blocks");
                for (int i = 0; i < blockArr.size(); i++) {
                    // A block entry that is not an array throws and fails the whole blueprint
                    // through the catch below, whereas entries shorter than four items are merely
                    // skipped.
                    JsonArray b = blockArr.get(i).getAsJsonArray();
                    if (b.size() < 4) continue;
                    int x = b.get(0).getAsInt();
                    int y = b.get(1).getAsInt();
                    int z = b.get(2).getAsInt();
                    int idx = b.get(3).getAsInt();
                    // Without a palette every index is out of range, so all blocks are skipped and
                    // null is returned.
                    if (idx < 0 || idx >= palette.length) continue;

                    String blockName = palette[idx];
                    if (AIR_BLOCKS.contains(blockName)) continue;

                    positions.add(new int[]{x, y, z});
                    blockNames.add(blockName);
                }
            }

            if (positions.isEmpty()) {
                NovaLogger.debugLog("SCHEMATIC_JSON: No non-air blocks in " + name);
                return null;
            }

            NovaLogger.debugLog("SCHEMATIC_JSON: Loaded '" + name + "' — "
                + positions.size() + " blocks, size "
                + sizeX + "x" + sizeY + "x" + sizeZ);

            return new TaskExecutor.Blueprint(name, positions, blockNames, sizeX, sizeY, sizeZ);
        } catch (Exception e) {
            NovaLogger.debugLog("SCHEMATIC_JSON: Parse error in " + fallbackName + " — " + e.getMessage());
            return null;
        }
    }

    /**
     * Load all .json blueprints from the blueprints folder.
     */
    public static Map<String, TaskExecutor.Blueprint> loadAllJson() {
        File folder = getBlueprintsFolder();
        Map<String, TaskExecutor.Blueprint> loaded = new LinkedHashMap<>();
        // Unlike loadAll, this does not create a missing folder.
        if (!folder.exists()) return loaded;

        File[] files = folder.listFiles((dir, fn) ->
            fn.toLowerCase().endsWith(".json"));

        if (files == null || files.length == 0) return loaded;
        Arrays.sort(files, Comparator.comparing(File::getName));

        for (File f : files) {
            // Only the file name is passed, so readJsonSource finds the file in the player folder.
            // The map key is the JSON "name" when present, so two files declaring the same name
            // keep whichever sorts later.
            TaskExecutor.Blueprint bp = loadFromJson(f.getName());
            if (bp != null) loaded.put(bp.name, bp);
        }

        NovaLogger.debugLog("SCHEMATIC_JSON: Loaded " + loaded.size() + " JSON blueprints");
        return loaded;
    }

    private static String extractFilename(String path) {
        if (path == null || path.isEmpty()) return path;
        // Both separators are handled, e.g. "a\\b/c.json" gives "c.json". A trailing separator
        // yields an empty string.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }
}
