/*
 * Tracks one journey at a time by the companion toward a named structure. startAdventure stores
 * the target, resets the trip counters and builds a straight-line list of surface waypoints. tick,
 * called each client tick while active, adds up walked distance, posts periodic biome remarks and
 * quarter-way progress messages, and asks TaskExecutor to walk toward the current waypoint. It
 * hands off to completeAdventure once within 15 blocks, or, for underground structures, within 15
 * blocks horizontally. teleportCloser jumps the player and companion along the line and rebuilds
 * the waypoints, and cancel ends a trip without the arrival report; starting again overwrites
 * every trip field.
 */
package com.priviza.ai;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Manages Nova's long-distance adventures toward structures.
 * Tracks journey progress, waypoints, comments along the way,
 * and triggers arrival events.
 */
public class AdventureManager {

    /**
     * Only startAdventure sets this true, and completeAdventure or cancel clears it; tick,
     * teleportCloser, cancel and onMobKilled all do nothing while it is false.
     */
    private boolean adventureActive = false;
    private String destinationName = "";
    private String structureId = "";
    /**
     * Left in place after completion or cancel, so getDestination and getDistanceRemaining keep
     * reporting the last target.
     */
    private class_2338 destination = null;
    private List<class_2338> waypoints = new ArrayList<>();
    /**
     * Index into waypoints; once it equals waypoints.size(), every waypoint has been passed and
     * tick only reports an arriving status.
     */
    private int currentWaypoint = 0;
    private long adventureStartTick = 0;
    /**
     * Straight distance at the start, truncated to int; used as the divisor for the progress
     * percentage and never updated by teleportCloser.
     */
    private int totalDistance = 0;
    /**
     * The thresholds this produces in tick are 25%, 50% and 75% in turn.
     */
    private int lastMilestone = 100; // start at 100%, count down
    private final BiomeCommentary commentary = new BiomeCommentary();
    /**
     * Counts calls to tick rather than world time, and is zeroed at each comment attempt, so one
     * attempt happens on every 100th call.
     */
    private int commentaryTimer = 0;
    private static final int COMMENTARY_INTERVAL = 100; // ~5 seconds
    private int mobsKilledOnTrip = 0;
    /**
     * Only per-tick moves between 0.1 and 10 blocks are added, so teleport jumps do not count as
     * walking.
     */
    private double blocksWalked = 0;
    private class_243 lastPos = null;
    /** World tick of the last arrival; -1 before any adventure completes. */
    private long completedTick = -1;

    /** Called when player asks Nova to go to a structure */
    public void startAdventure(String structureId, String friendlyName, class_2338 dest,
                               class_310 mc, CompanionEntity nova) {
        // completedTick is not reset here, so wasRecentlyCompleted can stay true from an earlier
        // trip during a new one.
        this.structureId = structureId;
        this.destinationName = friendlyName;
        this.destination = dest;
        this.adventureActive = true;
        // Without a client world the start tick is 0, and completeAdventure then measures journey
        // time from tick 0.
        this.adventureStartTick = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;
        this.mobsKilledOnTrip = 0;
        this.blocksWalked = 0;
        // Seeded here so the first tick measures movement from the start position instead of
        // skipping it.
        this.lastPos = nova.getPos();
        this.lastMilestone = 100;
        this.commentaryTimer = 0;
        commentary.reset();

        // Calculate total distance
        class_2338 start = nova.method_24515();
        // The square root of the squared distance, e.g. 300 blocks east and 400 north at equal
        // height gives 500.
        totalDistance = (int) Math.sqrt(start.method_10262(dest));

        // Generate waypoints (every ~24 blocks, using heightmap to stay on ground)
        waypoints = generateWaypoints(start, dest, mc);
        currentWaypoint = 0;

        TaskExecutor.debugLog("ADVENTURE: Starting journey to " + friendlyName +
                " (" + totalDistance + " blocks, " + waypoints.size() + " waypoints)");

        // The name is read from config at each message, so every chat line uses the current
        // setting.
        String cName = PriviZaClient.config.companionName;
        String dir = StructureLocator.getDirection(start, dest);

        // Without a player the chat lines are skipped, but the adventure is still started.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: §6Adventure time! §fHeading to the §e" +
                    friendlyName + "§f!"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Distance: §f" + totalDistance + " blocks " + dir), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Waypoints: §f" + waypoints.size()), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Say §f\"teleport us closer\"§7 to skip distance"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Say §f\"stop adventure\"§7 to cancel"), false);
        }
    }

    /** Generate waypoints along the route using terrain heightmap */
    private List<class_2338> generateWaypoints(class_2338 start, class_2338 end, class_310 mc) {
        List<class_2338> wps = new ArrayList<>();
        double dx = end.method_10263() - start.method_10263();
        double dz = end.method_10260() - start.method_10260();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Splits the horizontal distance into pieces of at most 24 blocks and emits segments + 1
        // points, the first at the start itself; e.g. dx 60 and dz 80 give 100 blocks, 5 segments
        // and 6 waypoints at t = 0, 0.2, … 1.
        int segments = Math.max(1, (int) Math.ceil(dist / 24));

        class_3218 server = null;
        // When method_1576 returns null there is no server world to query, and every waypoint
        // keeps the start's Y.
        MinecraftServer ms = mc.method_1576();
        if (ms != null) server = ms.method_30002();

        // The same four substrings are tested again in tick; completeAdventure tests only the
        // first three.
        boolean underground = structureId.contains("stronghold") || structureId.contains("ancient_city")
                || structureId.contains("mineshaft") || structureId.contains("eye_of_ender");

        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // The int cast truncates toward zero, so negative coordinates move toward zero, not
            // down.
            int x = (int) (start.method_10263() + dx * t);
            int z = (int) (start.method_10260() + dz * t);
            int y;

            // Get real ground height at each waypoint
            if (server != null) {
                y = server.method_8624(class_2902.class_2903.field_13203, x, z);
                // A height at or below the world's minimum Y is treated as no answer and replaced
                // by the start's Y.
                if (y <= server.method_31607()) y = start.method_10264();
            } else {
                y = start.method_10264();
            }
            wps.add(new class_2338(x, y, z));
        }

        // With a server world, the last waypoint is rebuilt from the surface height over the end
        // column, falling back to that waypoint's own Y.
        if (underground && !wps.isEmpty()) {
            class_2338 last = wps.get(wps.size() - 1);
            // For underground, only do horizontal navigation to the real XZ
            if (server != null) {
                int surfaceY = server.method_8624(class_2902.class_2903.field_13203, end.method_10263(), end.method_10260());
                if (surfaceY <= server.method_31607()) surfaceY = last.method_10264();
                wps.set(wps.size() - 1, new class_2338(end.method_10263(), surfaceY, end.method_10260()));
            }
        }

        return wps;
    }

    /**
     * Called every tick while adventure is active. Handles:
     * - Movement between waypoints
     * - Biome commentary
     * - Progress milestones
     * - Arrival detection
     * Returns a status line, or null when no adventure is running or it just completed
     */
    public String tick(class_310 mc, CompanionEntity nova, TaskExecutor tasks) {
        // Returns null when idle, the same value returned just after completion, so callers cannot
        // tell these apart from the result alone.
        if (!adventureActive || destination == null || nova == null) return null;

        // Track blocks walked
        if (lastPos != null) {
            double moved = nova.getPos().method_1022(lastPos);
            // Moves of 10 or more blocks in one tick are ignored, and lastPos is still updated
            // afterwards.
            if (moved > 0.1 && moved < 10) blocksWalked += moved;
        }
        lastPos = nova.getPos();

        // Biome-aware commentary
        commentaryTimer++;
        if (commentaryTimer >= COMMENTARY_INTERVAL) {
            commentaryTimer = 0;
            if (mc.field_1687 != null) {
                // A null comment means nothing to say this time; the timer has already been reset
                // either way.
                String comment = commentary.getComment(mc.field_1687, nova.method_24515(), mc.field_1687.method_75260());
                if (comment != null && mc.field_1724 != null) {
                    String cName = PriviZaClient.config.companionName;
                    mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: §o" + comment), false);
                }
            }
        }

        // Check if arrived
        double distToGoal = nova.getPos().method_1022(class_243.method_24953(destination));
        boolean underground = structureId.contains("stronghold") || structureId.contains("ancient_city")
                || structureId.contains("mineshaft") || structureId.contains("eye_of_ender");
        // Uses the companion's own Y in place of the destination's, giving a purely horizontal
        // distance so standing above a buried structure counts as arriving.
        double distAbove = nova.getPos().method_1022(new class_243(destination.method_10263() + 0.5,
                nova.getPos().field_1351, destination.method_10260() + 0.5));
        if (distToGoal < 15 || (underground && distAbove < 15)) {
            // Arrival is checked before milestones and movement, so no progress message or move
            // order is issued on the completing tick.
            completeAdventure(mc, nova);
            return null;
        }

        // Progress milestones
        int percentComplete = 100 - (int)(distToGoal / totalDistance * 100);
        percentComplete = Math.max(0, Math.min(100, percentComplete));

        // At most one milestone fires per tick: after a teleport from 10% to 80%, the 25, 50 and
        // 75 thresholds fire on three consecutive ticks, each showing about 80%.
        if (percentComplete >= 100 - lastMilestone + 25 && percentComplete > 0) {
            lastMilestone -= 25;
            if (mc.field_1724 != null) {
                String comment = commentary.getTravelComment((int)distToGoal);
                String cName = PriviZaClient.config.companionName;
                mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: " + comment +
                        " §8(" + percentComplete + "%)"), false);
            }
        }

        // Waypoint navigation
        if (currentWaypoint < waypoints.size()) {
            class_2338 wp = waypoints.get(currentWaypoint);
            double distToWP = nova.getPos().method_1022(class_243.method_24953(wp));

            // A waypoint counts as reached within 5 blocks; on that tick the index only advances
            // and no move order is sent.
            if (distToWP < 5) {
                // Reached waypoint, advance
                currentWaypoint++;
                if (currentWaypoint < waypoints.size()) {
                    TaskExecutor.debugLog("ADVENTURE: Reached waypoint " + currentWaypoint + "/" + waypoints.size());
                }
            } else {
                // Navigate to current waypoint
                tasks.adventureMoveTo(nova, class_243.method_24953(wp), 0.25f, mc.field_1687);
            }
        } else {
            // With all waypoints used but the goal still 15 or more blocks away, no further
            // movement is requested, only this status.
            return "§6Arriving at " + destinationName + "...";
        }

        return "§6➤ " + destinationName + " §7(" + (int)distToGoal + "b) §8WP " +
                currentWaypoint + "/" + waypoints.size();
    }

    /** Teleport Nova + player partway to destination */
    public void teleportCloser(int blocks, class_310 mc, CompanionEntity nova) {
        if (!adventureActive || destination == null) return;

        class_2338 from = nova.method_24515();
        double totalDist = Math.sqrt(from.method_10262(destination));

        // E.g. with 1000 blocks left and no amount given, 500; with 150 left, 75 becomes 50 so the
        // landing is 100 blocks out; with 90 left the result is negative and the message below is
        // shown.
        if (blocks <= 0) blocks = (int)(totalDist / 2); // default: half the distance
        if (totalDist - blocks < 100) blocks = (int)(totalDist - 100); // don't teleport past 100 blocks away

        if (blocks <= 0) {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                        "§7: We're close enough to walk! Only " + (int)totalDist + " blocks left."), false);
            }
            return;
        }

        // Move toward destination
        double dx = destination.method_10263() - from.method_10263();
        double dz = destination.method_10260() - from.method_10260();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // blocks is applied along the horizontal line, while the cap above used the straight
        // distance.
        double ratio = blocks / dist;

        int newX = from.method_10263() + (int)(dx * ratio);
        int newZ = from.method_10260() + (int)(dz * ratio);

        // Find surface Y
        MinecraftServer ms = mc.method_1576();
        int newY = from.method_10264();
        if (ms != null) {
            class_3218 sw = ms.method_30002();
            if (sw != null) {
                // The surface height at the landing column, falling back to Nova's current Y when
                // there is no server world or the column is not loaded.
                newY = sw.method_8624(class_2902.class_2903.field_13203, newX, newZ);
                if (newY <= sw.method_31607()) newY = from.method_10264();
            }
        }

        // Teleport player and Nova
        if (mc.field_1724 != null) {
            // The player lands on the column centre and the companion two blocks further along X,
            // both at the same Y.
            mc.field_1724.method_5814(newX + 0.5, newY, newZ + 0.5);
        }
        nova.method_5814(newX + 2.5, newY, newZ + 0.5);

        // Regenerate waypoints from new position
        waypoints = generateWaypoints(new class_2338(newX, newY, newZ), destination, mc);
        currentWaypoint = 0;

        double remaining = Math.sqrt(new class_2338(newX, newY, newZ).method_10262(destination));
        String cName = PriviZaClient.config.companionName;
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: §dTeleported " + blocks +
                    " blocks closer! §f" + (int)remaining + " blocks remaining."), false);
        }

        TaskExecutor.debugLog("ADVENTURE: Teleported " + blocks + " blocks closer, " + (int)remaining + " remaining");
    }

    /** Complete the adventure — arrived at destination */
    private void completeAdventure(class_310 mc, CompanionEntity nova) {
        adventureActive = false;
        // Recorded as 0 without a client world, which still counts as completed for
        // wasRecentlyCompleted.
        completedTick = mc.field_1687 != null ? mc.field_1687.method_75260() : 0;

        String cName = PriviZaClient.config.companionName;
        long ticks = mc.field_1687 != null ? mc.field_1687.method_75260() - adventureStartTick : 0;
        // At 20 ticks per second, e.g. 7300 ticks give 365 seconds, shown as "6m 5s".
        long seconds = ticks / 20;
        long minutes = seconds / 60;

        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163(""), false);
            mc.field_1724.method_7353(class_2561.method_30163("§6§l✦ ADVENTURE COMPLETE! ✦"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName + "§7: We made it to the §e" +
                    destinationName + "§7!"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Journey time: §f" +
                    (minutes > 0 ? minutes + "m " : "") + (seconds % 60) + "s"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Distance walked: §f" + (int) blocksWalked + " blocks"), false);
            mc.field_1724.method_7353(class_2561.method_30163("§7  Mobs fought: §f" + mobsKilledOnTrip), false);
            mc.field_1724.method_7353(class_2561.method_30163(""), false);
        }

        TaskExecutor.debugLog("ADVENTURE: Completed! " + destinationName +
                " in " + minutes + "m" + (seconds % 60) + "s");

        // Check if underground structure needs digging
        boolean underground = structureId.contains("stronghold") || structureId.contains("ancient_city")
                || structureId.contains("mineshaft");
        if (underground && mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName +
                    "§7: This structure is §eunderground§7! I can help dig down to find it. Say §f\"dig down\"§7!"), false);
        }
    }

    /** Cancel the adventure */
    public void cancel(class_310 mc) {
        // Does nothing when inactive; destination and trip counters remain, and completedTick is
        // left unchanged.
        if (!adventureActive) return;
        adventureActive = false;
        String cName = PriviZaClient.config.companionName;
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163("§b" + cName +
                    "§7: Adventure cancelled. We can come back later!"), false);
        }
        TaskExecutor.debugLog("ADVENTURE: Cancelled");
    }

    // Getters
    public void onMobKilled() { if (adventureActive) mobsKilledOnTrip++; }
    public boolean isActive() { return adventureActive; }
    /** True within 6000 ticks (five minutes) after an adventure completed. */
    public boolean wasRecentlyCompleted(long worldTick) {
        // E.g. completed at 24000: a query at 29999 gives true, one at 30000 gives false.
        return completedTick >= 0 && worldTick - completedTick < 6000;
    }
    public String getDestinationName() { return destinationName; }
    public class_2338 getDestination() { return destination; }
    /**
     * Measured from the player, not the companion, through the global client instance; returns 0
     * without a destination or player.
     */
    public int getDistanceRemaining() {
        if (destination == null) return 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;
        return (int) Math.sqrt(mc.field_1724.method_24515().method_10262(destination));
    }
    public int getCurrentWaypoint() { return currentWaypoint; }
    public int getTotalWaypoints() { return waypoints.size(); }
}
