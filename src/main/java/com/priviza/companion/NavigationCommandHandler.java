/*
 * Answers "where is" questions and carries out "go home" and "go to" commands, turning lowercased
 * player text into spoken replies and navigation tasks. Both public handlers read the shared
 * WorldMemory singleton and the TaskExecutor taken from the context when the handler is built.
 * Every route start first calls ctx.stopAllTasks(), so the new route replaces whatever job was
 * running. The where-handler relies on the injected name resolver, and runs the chest callback
 * only after a chest hit. getDirectionTo is a standalone static helper.
 */
package com.priviza.companion;

import com.priviza.ai.WorldMemory;
import com.priviza.tasks.TaskExecutor;

import java.util.function.Function;

/**
 * Handles "where is X", "go home" and "go to X" commands for the companion.
 */
public class NavigationCommandHandler {

    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    /**
     * Turns the object text of a where-question into the block or item name used for every memory
     * lookup and reply.
     */
    private final Function<String, String> resolveBlockNameFn;
    /**
     * Run only when the item is found in a remembered chest whose key parses to a position while a
     * player exists.
     */
    private final Runnable chestAskTimestampCallback;

    public NavigationCommandHandler(CommandHandlerContext ctx,
                                  Function<String, String> resolveBlockNameFn,
                                  Runnable chestAskTimestampCallback) {
        this.ctx = ctx;
        // Read once here, so every later call works through this same executor.
        this.tasks = ctx.tasks();
        this.resolveBlockNameFn = resolveBlockNameFn;
        this.chestAskTimestampCallback = chestAskTimestampCallback;
    }

    private void showSpeech(String text, net.minecraft.class_310 mc) {
        ctx.showSpeech(text, mc);
    }

    private void debugLogChat(String msg) {
        ctx.debugLogChat(msg);
    }

    /**
     * Describe the direction from one position to another.
     * Returns something like "east", "west (above)", "north (below)", etc.
     */
    public static String getDirectionTo(net.minecraft.class_2338 from, net.minecraft.class_2338 to) {
        // Worked example: from (0,64,0) to (10,70,-3) gives dx=10, dy=6, dz=-3; since |10| > |-3|
        // the answer is "east", and dy > 3 adds " (above)".
        int dx = to.method_10263() - from.method_10263();
        int dy = to.method_10264() - from.method_10264();
        int dz = to.method_10260() - from.method_10260();

        String horiz = "";
        // A tie, including dx = dz = 0, takes the else branch and reports north or south.
        if (Math.abs(dx) > Math.abs(dz)) {
            horiz = dx > 0 ? "east" : "west";
        } else {
            horiz = dz > 0 ? "south" : "north";
        }

        String vert = "";
        // A dy from -3 to 3 adds no vertical suffix.
        if (dy > 3) vert = " (above)";
        else if (dy < -3) vert = " (below)";

        return horiz + vert;
    }

    /**
     * Handle "where is X" / "where is my Y" / "find Z" queries.
     */
    public void handleWhereCommand(String lower, net.minecraft.class_310 mc) {
        // Terrain memory is searched before chests. A block seen in the world wins over the same
        // item stored in a chest.
        // The name comes from the question's object, the words after the last question word.
        String blockName = resolveBlockNameFn.apply(lower.replaceFirst(".*\\b(see|seen|find|is|are|where)\\b", ""));
        WorldMemory mem = WorldMemory.getInstance();

        // Check terrain knowledge first
        CompanionEntity companion = ctx.companion();
        // Searching is anchored at the companion's position when a companion exists, otherwise at
        // the player's.
        if (mem.hasSeenBlock(blockName)) {
            net.minecraft.class_2338 pos = mem.findRemembered(blockName,
                companion != null ? companion.method_24515() : mc.field_1724.method_24515());
            // A block marked as seen but with no position found falls through to the chest search.
            if (pos != null) {
                // The distance is measured from the player even when the search was anchored at
                // the companion; underscores in the name become spaces, so "iron_ore" reads "iron
                // ore".
                double dist = mc.field_1724.method_24515().method_19455(pos);
                showSpeech("I've seen " + blockName.replace("_", " ") + " at "
                    + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260()
                    + " (" + (int) dist + " blocks away)!", mc);
                return;
            }
        }

        // Check remembered chests for the item
        String chestKey = mem.findItemInChests(blockName);
        // A null key means no remembered chest holds the item.
        if (chestKey != null) {
            net.minecraft.class_2338 chestLoc = WorldMemory.parseChestKey(chestKey);
            // If the key does not parse or there is no player, the reply gives no distance and the
            // callback is skipped.
            if (chestLoc != null && mc.field_1724 != null) {
                int dist = mc.field_1724.method_24515().method_19455(chestLoc);
                String nick = mem.getChestNickname(chestLoc);
                // An empty nickname is treated the same as no nickname.
                if (nick != null && !nick.isEmpty()) {
                    showSpeech("I found " + blockName.replace("_", " ") + " in the " + nick + " chest, " + dist + " blocks away!", mc);
                } else {
                    showSpeech("I found " + blockName.replace("_", " ") + " in a chest " + dist + " blocks away!", mc);
                }
                // Register for take
                chestAskTimestampCallback.run();
            } else {
                showSpeech("There's " + blockName.replace("_", " ") + " in a chest nearby!", mc);
            }
            return;
        }

        // No knowledge - offer to look
        showSpeech("Haven't seen " + blockName.replace("_", " ") + " yet. Want me to go look?", mc);
    }

    /**
     * Handle "go home" and "go to X" coordinate-based and saved-location-based navigation.
     */
    public void handleNavigation(boolean goHome, boolean goTo, String lower, net.minecraft.class_310 mc) {
        ctx.companion();

        // "go home" - check home center first, then named location, then waypoints
        if (goHome) {
            // Home is looked up in priority order: the build system's home center, then the named
            // location "home", then waypoints.
            debugLogChat("ROUTE: goHomeCmd");
            // Check blueprint home center first
            net.minecraft.class_2338 homeCenter = tasks.getBuildingSystem().getHomeCenterPos();
            if (homeCenter != null) {
                ctx.stopAllTasks();
                tasks.startNavigateTo(homeCenter.method_10263(), homeCenter.method_10264(), homeCenter.method_10260());
                showSpeech("Heading home!", mc);
            } else {
                // Check named locations, then waypoints
                java.util.Map<String, net.minecraft.class_2338> locs = WorldMemory.getInstance().getAllNamedLocations();
                net.minecraft.class_2338 homeLoc = locs.get("home");
                if (homeLoc != null) {
                    ctx.stopAllTasks();
                    tasks.startNavigateTo(homeLoc.method_10263(), homeLoc.method_10264(), homeLoc.method_10260());
                    showSpeech("Heading to saved 'home'!", mc);
                } else {
                    // Also check waypoints for "home"
                    java.util.Map<String, net.minecraft.class_2338> waypoints = tasks.getWaypoints();
                    net.minecraft.class_2338 wpHome = waypoints.get("home");
                    // The exact keys are tried in this order before any partial match.
                    if (wpHome == null) wpHome = waypoints.get("Home");
                    if (wpHome == null) wpHome = waypoints.get("base");
                    if (wpHome == null) wpHome = waypoints.get("Base");
                    if (wpHome == null) {
                        // Fuzzy match
                        for (java.util.Map.Entry<String, net.minecraft.class_2338> e : waypoints.entrySet()) {
                            String k = e.getKey().toLowerCase();
                            // With several keys containing "home" or "base", the first one met in
                            // the map's iteration order wins.
                            if (k.contains("home") || k.contains("base")) { wpHome = e.getValue(); break; }
                        }
                    }
                    if (wpHome != null) {
                        ctx.stopAllTasks();
                        tasks.startNavigateTo(wpHome.method_10263(), wpHome.method_10264(), wpHome.method_10260());
                        showSpeech("Heading to my waypoint 'home'!", mc);
                    } else {
                        // No task is stopped when no home is found.
                        showSpeech("No home set! Say 'scan my house' or 'remember this spot as home'.", mc);
                    }
                }
            }
        } else if (goTo) {
            // "go to X,Y,Z" — parse coordinates first.
            debugLogChat("ROUTE: goToCmd");
            // Needs three integers split by commas and/or whitespace: "go to 100 64 -20" gives
            // 100, 64, -20, while "go to 100,64" has only two and falls through to the name
            // lookup.
            java.util.regex.Pattern gotoPattern = java.util.regex.Pattern.compile("(-?\\d+)[,\\s]+(-?\\d+)[,\\s]+(-?\\d+)");
            java.util.regex.Matcher gotoMatcher = gotoPattern.matcher(lower);
            if (gotoMatcher.find()) {
                ctx.stopAllTasks();
                // Integer.parseInt throws NumberFormatException for a digit run beyond int range.
                tasks.startNavigateTo(
                    Integer.parseInt(gotoMatcher.group(1)),
                    Integer.parseInt(gotoMatcher.group(2)),
                    Integer.parseInt(gotoMatcher.group(3)));
                showSpeech("On my way!", mc);
            } else {
                // Check saved named locations first (e.g., "go to farm")
                String locName = lower.replaceAll("\\b(go to|go|to|the|my|our|saved|location|spot|place)\\b", "").trim();
                // Input made only of filler words, such as "go to the spot", leaves an empty name.
                if (!locName.isEmpty()) {
                    java.util.Map<String, net.minecraft.class_2338> locs = WorldMemory.getInstance().getAllNamedLocations();
                    net.minecraft.class_2338 savedPos = null;
                    for (java.util.Map.Entry<String, net.minecraft.class_2338> entry : locs.entrySet()) {
                        // Matching works both ways by substring: "farm" finds the key "wheat
                        // farm", and the key "farm" matches "big farm"; the first entry in
                        // iteration order wins.
                        if (entry.getKey().contains(locName) || locName.contains(entry.getKey())) {
                            savedPos = entry.getValue();
                            break;
                        }
                    }
                    if (savedPos != null) {
                        ctx.stopAllTasks();
                        tasks.startNavigateTo(savedPos.method_10263(), savedPos.method_10264(), savedPos.method_10260());
                        showSpeech("Heading to '" + locName + "'!", mc);
                    } else {
                        // Try map explore waypoints
                        tasks.getMapExploreSystem().goToWaypoint(locName, mc);
                    }
                } else {
                    showSpeech("Give me coordinates or a saved location name!", mc);
                }
            }
        }
    }

}
