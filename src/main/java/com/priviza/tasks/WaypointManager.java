/*
 * Keeps named positions and their dimension strings in two insertion-ordered maps that share the
 * same names, and stores them as pretty-printed JSON in .nova_ai/waypoints.json under the user's
 * home directory. Loading is lazy and is triggered by getWaypoints and putWaypoint. putWaypoint
 * rewrites the whole file after each change. Saving is refused while the last load failed, so an
 * unreadable file is not replaced by the in-memory maps. The maps themselves are not synchronized;
 * only the two flags are volatile.
 */
package com.priviza.tasks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2338;

public class WaypointManager {
    private final Map<String, class_2338> savedWaypoints = new LinkedHashMap<>();
    private final Map<String, String> waypointDimensions = new LinkedHashMap<>();
    /**
     * Only stored and exposed through the getter and setter; it is not written to the file.
     */
    private int autoNameCounter = 0;
    /**
     * Set before reading, so a load runs at most once per instance when the file is missing or
     * loads; a failed read or parse is tried again on the next call.
     */
    private volatile boolean waypointsLoaded = false;
    /** True while the existing file could not be read, so saving would overwrite its contents. */
    private volatile boolean waypointsLoadFailed = false;

    private static final Gson WAYPOINT_GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The on-disk shape: each name maps to an object with x, y, z and dim. The no-argument
     * constructor lets Gson create instances when reading.
     */
    private static class WaypointEntry {
        int x, y, z;
        String dim;
        WaypointEntry() {}
        WaypointEntry(class_2338 p, String dim) {
            this.x = p.method_10263();
            this.y = p.method_10264();
            this.z = p.method_10260();
            this.dim = dim;
        }
    }

    private File getWaypointsFile() {
        File dir = new File(System.getProperty("user.home"), ".nova_ai");
        // Creates the directory as a side effect on every lookup, including before a load.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "waypoints.json");
    }

    public void loadWaypoints() {
        if (waypointsLoaded) return;
        waypointsLoaded = true;
        File file = getWaypointsFile();
        if (!file.exists()) {
            com.priviza.core.NovaLogger.debugLog("WAYPOINT: No saved waypoints file found");
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, WaypointEntry>>(){}.getType();
            Map<String, WaypointEntry> loaded = WAYPOINT_GSON.fromJson(reader, type);
            // When fromJson yields null, nothing is added, but the load still counts as a success.
            if (loaded != null) {
                for (Map.Entry<String, WaypointEntry> entry : loaded.entrySet()) {
                    WaypointEntry wp = entry.getValue();
                    // Loaded entries go into the existing maps, so a name already in memory is
                    // overwritten by the file's value.
                    savedWaypoints.put(entry.getKey(), new class_2338(wp.x, wp.y, wp.z));
                    // A missing dim is read as "overworld", the same default that
                    // saveWaypointsToDisk uses.
                    waypointDimensions.put(entry.getKey(), wp.dim != null ? wp.dim : "overworld");
                }
                com.priviza.core.NovaLogger.debugLog("WAYPOINT: Loaded " + loaded.size() + " waypoints from " + file.getAbsolutePath());
            }
            waypointsLoadFailed = false;
        } catch (Exception e) {
            waypointsLoadFailed = true;
            // Clearing the loaded flag lets the next load try again; until one succeeds,
            // saveWaypointsToDisk refuses to write.
            waypointsLoaded = false;
            com.priviza.core.NovaLogger.debugLog("WAYPOINT: Failed to load waypoints: " + e.getMessage());
        }
    }

    public void saveWaypointsToDisk() {
        if (waypointsLoadFailed) {
            com.priviza.core.NovaLogger.debugLog("WAYPOINT: Not saving, existing waypoints file could not be loaded");
            return;
        }
        File file = getWaypointsFile();
        Map<String, WaypointEntry> toSave = new LinkedHashMap<>();
        for (Map.Entry<String, class_2338> entry : savedWaypoints.entrySet()) {
            // Names put directly into the mutable map without a dimension are saved as
            // "overworld".
            String dim = waypointDimensions.getOrDefault(entry.getKey(), "overworld");
            toSave.put(entry.getKey(), new WaypointEntry(entry.getValue(), dim));
        }
        // FileWriter replaces the file's contents, so the file holds exactly the in-memory entries
        // afterwards.
        try (FileWriter writer = new FileWriter(file)) {
            WAYPOINT_GSON.toJson(toSave, writer);
            com.priviza.core.NovaLogger.debugLog("WAYPOINT: Saved " + savedWaypoints.size() + " waypoints to " + file.getAbsolutePath());
        } catch (Exception e) {
            com.priviza.core.NovaLogger.debugLog("WAYPOINT: Failed to save waypoints: " + e.getMessage());
        }
    }

    public Map<String, class_2338> getWaypoints() {
        loadWaypoints();
        // A read-only view backed by the live map, so later puts show through it.
        return Collections.unmodifiableMap(savedWaypoints);
    }

    /** Returns the mutable internal map. */
    public Map<String, class_2338> getWaypointsMap() { return savedWaypoints; }
    /**
     * Changes made through these mutable maps skip both loading and saving; they reach disk only
     * on a later save.
     */
    public Map<String, String> getWaypointDimensionsMap() { return waypointDimensions; }
    public int getAutoNameCounter() { return autoNameCounter; }
    public void setAutoNameCounter(int v) { autoNameCounter = v; }

    /**
     * Loads first so that entries already in the file are kept when the whole map is written back.
     * An existing name is replaced.
     */
    public void putWaypoint(String name, class_2338 pos, String dimension) {
        loadWaypoints();
        savedWaypoints.put(name, pos);
        waypointDimensions.put(name, dimension);
        saveWaypointsToDisk();
        com.priviza.core.NovaLogger.debugLog("WAYPOINT: Saved '" + name + "' at " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
    }
}
