package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaLogger;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Counts consecutive ticks that e spends beyond LEASH_DISTANCE and moves it back beside the player
 * once that count reaches LEASH_TIMEOUT_TICKS.
 */
public class LeashController {

    // ── Leash system — Nova must stay close to the player always ───────────────
    // If Nova drifts too far from the player she gets auto-pulled back.
    private static final int    LEASH_DISTANCE   = 200;
    private static final int    LEASH_TIMEOUT_TICKS = 300; // 15 seconds to return before teleporting
    private int  leashDriftTicks  = 0;

    // Returns true when Nova was teleported back to the player this tick
    public boolean tick(class_310 c, CompanionEntity e) {
        // With no player or no entity, the tick is a no-op and the drift count is left as it is.
        if (c.field_1724 == null || e == null) return false;
        double leashDist = e.getPos().method_1022(CompanionEntity.entityPos(c.field_1724));
        // The comparison is strictly greater than, so exactly 200 counts as in range and resets
        // the count.
        if (leashDist > LEASH_DISTANCE) {
            leashDriftTicks++;
            // Give Nova 15 seconds to return on her own before emergency recall
            if (leashDriftTicks >= LEASH_TIMEOUT_TICKS) {
                NovaLogger.debugLog("LEASH: Nova " + (int)leashDist + " blocks from player — emergency teleport back");
                // Pick a safe position near the player (offset slightly, not directly on them)
                class_243 pp = CompanionEntity.entityPos(c.field_1724);
                class_243 safeDest = findSafeTeleportPos(c, pp);
                e.method_5814(safeDest.field_1352, safeDest.field_1351, safeDest.field_1350);
                e.stopNavigating();
                // After a recall, another full 300 ticks out of range is needed before the next
                // one.
                leashDriftTicks = 0;
                return true; // caller should return early
            }
        } else {
            leashDriftTicks = 0; // reset once Nova is back in range
        }
        return false;
    }

    public void reset() { leashDriftTicks = 0; }
    public int getLeashDriftTicks() { return leashDriftTicks; }
    /** Find a safe position to teleport near the player — prefers a standing position 3 blocks away */
    private class_243 findSafeTeleportPos(class_310 c,
                                          class_243 playerPos) {
        // With no world to query, no candidate can be checked, so the player's own position is
        // returned.
        if (c.field_1687 == null) return playerPos;
        // Try 8 offset positions around the player at 3 blocks out
        for (int i = 0; i < 8; i++) {
            // The 8 angles are 45 degrees apart at radius 3. i=0 gives (x+3, z), i=2 gives (x,
            // z+3), and i=1 gives about (x+2.12, z+2.12). The first passing spot wins, so the +x
            // side is tried first.
            double angle = (Math.PI / 4.0) * i;
            double tx = playerPos.field_1352 + Math.cos(angle) * 3;
            double tz = playerPos.field_1350 + Math.sin(angle) * 3;
            // Every candidate keeps the player's Y. No heights above or below are searched.
            class_2338 feetPos = class_2338.method_49637(tx, playerPos.field_1351, tz);
            class_2338 belowPos = feetPos.method_10074();
            class_2338 headPos = feetPos.method_10084();
            class_2680 feetBlock = c.field_1687.method_8320(feetPos);
            class_2680 belowBlock = c.field_1687.method_8320(belowPos);
            class_2680 headBlock = c.field_1687.method_8320(headPos);
            if (belowBlock.method_26212(c.field_1687, belowPos) &&
                    !isUnsafeBlock(feetBlock) && !isUnsafeBlock(headBlock) &&
                    !feetBlock.method_26212(c.field_1687, feetPos) && !headBlock.method_26212(c.field_1687, headPos)) {
                // Returns the unrounded offset, not the block centre.
                return new class_243(tx, playerPos.field_1351, tz);
            }
        }
        // Fallback: teleport directly to player position
        NovaLogger.debugLog("LEASH: No safe offset found, teleporting to player's exact position");
        return playerPos;
    }

    private boolean isUnsafeBlock(class_2680 state) {
        return state.method_27852(class_2246.field_10164) ||
               state.method_27852(class_2246.field_10036) ||
               state.method_27852(class_2246.field_22089);
    }


}
