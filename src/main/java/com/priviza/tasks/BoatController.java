/*
 * Gets the companion into a boat, preferring the player's: within 5 blocks it mounts, within 20 it
 * walks there, and otherwise it takes the first boat with a free seat in a small box around
 * itself. Each call does at most one thing, either a mount or a single moveTo through the shared
 * TaskExecutor.
 */
package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;

import java.util.List;

import net.minecraft.class_1690;
import net.minecraft.class_238;
import net.minecraft.class_310;

public class BoatController {

    private final TaskExecutor tasks;

    public BoatController(TaskExecutor tasks) {
        this.tasks = tasks;
    }

    public void tryMountNearbyBoat(class_310 client, CompanionEntity companion) {
        if (companion.method_5765()) return; // already mounted

        // 1. Prioritize joining the player's boat if they're in one
        if (client.field_1724 != null && client.field_1724.method_5765()) {
            // The player's boat counts only if method_5685 lists fewer than two entries, so a full
            // boat drops to the fallback search.
            if (client.field_1724.method_5854() instanceof class_1690 playerVehicle
                && playerVehicle.method_5685().size() < 2) {
                double distToPlayerBoat = companion.getPos().method_1022(CompanionEntity.entityPos(playerVehicle));
                // Example: at 12 blocks the companion walks at 0.35 and returns, and at 25 blocks
                // the call falls through to the search below.
                if (distToPlayerBoat < 5.0) {
                    if (!companion.method_5765()) {
                        companion.method_5804(playerVehicle);
                        TaskExecutor.debugLog("BOAT: Joined player's boat as passenger");
                    }
                    return; // handled
                } else if (distToPlayerBoat < 20.0) {
                    // Walk toward the player's boat
                    tasks.moveTo(companion, CompanionEntity.entityPos(playerVehicle), 0.35f, client.field_1687);
                    return;
                }
            }
        }

        // 2. Fall back: find any nearby boat with a free seat
        class_238 searchBox = class_238.method_30048(companion.getPos(), 3.0, 2.0, 3.0);
        List<class_1690> boats = client.field_1687.method_8390(
            class_1690.class, searchBox,
            boat -> boat.method_5685().size() < 2
        );
        if (!boats.isEmpty()) {
            // With several candidates, the first in list order is taken, not the nearest.
            class_1690 boat = boats.get(0);
            double dist = companion.getPos().method_1022(CompanionEntity.entityPos(boat));
            // Mounting here needs under 2.5 blocks, against 5.0 for the player's boat, and the
            // approach is slower at 0.2.
            if (dist < 2.5) {
                companion.method_5804(boat);
            } else {
                tasks.moveTo(companion, CompanionEntity.entityPos(boat), 0.2f, client.field_1687);
            }
        }
    }

    /**
     * False for a null entity and when its vehicle is not a boat.
     */
    public boolean isInBoat(CompanionEntity e) {
        return e != null && e.method_5765()
            && e.method_5854() instanceof class_1690;
    }
}
