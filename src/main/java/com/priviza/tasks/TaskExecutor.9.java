package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1690;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class TaskExecutor {

    // Task-independent auto-pickup control
    private boolean autoPickupDisabled = false;
    public void setAutoPickupDisabled(boolean disabled) { autoPickupDisabled = disabled; }
    public boolean isAutoPickupDisabled() { return autoPickupDisabled; }

    // --- Boat navigation ---

    /**
     * Tries to join the player's boat (if they're in one) or mount a nearby boat with room.
     */
    private void tryMountNearbyBoat(class_310 client, CompanionEntity companion) {
        if (companion.method_5765()) return; // already riding

        // Check if player is in a boat — join it as passenger
        if (client.field_1724 != null && client.field_1724.method_5765()
                && client.field_1724.method_5854() instanceof class_1690 playerBoat) {
            if (playerBoat.method_5685().size() < 2) { // boat has room
                double dist = companion.getPos().method_1022(CompanionEntity.entityPos(playerBoat));
                // Within 5 blocks the companion mounts directly; between 5 and 20 it walks toward
                // the boat; farther away it falls through to the nearby-boat search below.
                if (dist < 5.0) {
                    companion.method_5804(playerBoat);
                    debugLog("BOAT: Joined player's boat as passenger");
                    return;
                } else if (dist < 20.0) {
                    // Navigate to player's boat
                    moveTo(companion, CompanionEntity.entityPos(playerBoat), 0.35f, client.field_1687);
                    return;
                }
            }
        }

        // Look for any nearby boat with room to mount (3-block radius)
        net.minecraft.class_238 box = net.minecraft.class_238.method_30048(companion.getPos(), 3.0, 2.0, 3.0);
        // The filter drops full boats, and the first match is taken, not necessarily the nearest
        // one.
        java.util.List<class_1690> boats = client.field_1687.method_8390(
            class_1690.class, box, b -> b.method_5685().size() < 2);
        if (!boats.isEmpty()) {
            class_1690 boat = boats.get(0);
            // Mounts only when closer than 2.5 blocks, otherwise walks to it more slowly than
            // toward the player's boat.
            if (companion.getPos().method_1022(CompanionEntity.entityPos(boat)) < 2.5) {
                companion.method_5804(boat);
            } else {
                moveTo(companion, CompanionEntity.entityPos(boat), 0.2f, client.field_1687);
            }
        }
    }

    /**
     * Direct boat steering: sets boat velocity and yaw toward the target.
     */
    private void steerBoat(CompanionEntity e, class_243 target) {
        if (!e.method_5765() || !(e.method_5854() instanceof class_1690 boat)) return;

        class_243 boatPos = CompanionEntity.entityPos(boat);
        class_243 dir = target.method_1020(boatPos);
        double dist = dir.method_37267(); // horizontal distance

        if (dist < 3.0) return; // close enough, stop pushing

        // Yaw pointing toward the target
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dir.field_1352, dir.field_1350));

        // Set boat yaw toward target
        float currentYaw = boat.method_36454();
        // The difference is wrapped into -180..180 so the turn takes the short way, then 10% of it
        // is closed per call. Example: current 170, target -170 gives -340, wrapped to 20, new yaw
        // 172.
        float diff = targetYaw - currentYaw;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        float newYaw = currentYaw + diff * 0.1f; // smooth turn

        // Set boat velocity
        class_243 vel = boat.method_18798();
        double speed = 0.04; // boat base speed
        // Velocity points straight at the target while the hull only turns gradually; yaw 0 points
        // along +Z, matching the atan2 above.
        double vx = -Math.sin(Math.toRadians(targetYaw)) * speed;
        double vz = Math.cos(Math.toRadians(targetYaw)) * speed;

        // Horizontal velocity is replaced each call with a fixed 0.04 speed, while vertical
        // velocity is kept.
        boat.method_18800(vx, vel.field_1351, vz);
        boat.method_36456(newYaw);
        // Read back after setting it, so the companion's body and head match the new boat yaw.
        e.method_36456(boat.method_36454()); // sync entity yaw to boat
        e.method_5636(boat.method_36454());
    }

    /** Returns true if companion is currently in a boat. */
    public boolean isInBoat(CompanionEntity e) {
        return e != null && e.method_5765() && e.method_5854() instanceof class_1690;
    }

    private long moveLogThrottle = 0;
    private class_243 lastMoveTarget = null;
    private int moveStuckCounter = 0;
    private class_243 lastMovePos = class_243.field_1353;

    // Vanilla navigation state
    private int vanillaNavStallTicks = 0;
    private class_243 vanillaNavLastPos = class_243.field_1353;
    private int vanillaNavCooldown = 0;

    // Async pathfinding state
    private List<class_2338> cachedPathWaypoints = null;
    private int cachedPathIndex = 0;
    private class_243 cachedPathTarget = null;
    private CompletableFuture<List<class_2338>> asyncPathFuture = null;

    // Waypoint following
    private List<class_2338> currentWaypoints = null;
    private int waypointIndex = 0;
    private long moveStuckStartTick = 0;
    // Stable move target
    private class_243 lastCommittedMoveTarget = null;
    private long moveTargetCommitTick = 0;

    // Block sets used for tool selection
    private static final Set<String> SHOVEL_BLOCKS;
    private static final Set<String> AXE_BLOCKS;
    private static final Set<String> HAND_BREAK_BLOCKS;

    /**
     * Delegates to the standard moveTo.
     */
    public void adventureMoveTo(CompanionEntity e, class_243 target, float speed, class_1937 world) {
        if (e == null || world == null) return;
        // The world must be a class_638 at runtime, or this cast throws.
        moveTo(e, target, speed, (class_638) world);
    }

}
