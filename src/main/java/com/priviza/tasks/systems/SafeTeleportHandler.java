/*
 * Decides where and whether to teleport the companion next to the player, then places it with
 * method_5814. The only entry point, safeTeleportToPlayer, first runs its gates: tunnel-digging,
 * the hard circuit breaker, then the cap. It then tries four placement strategies in a fixed
 * order: cluster escape, vertical-pit jump, ring search, and expanded fallback. Counters, windows
 * and cooldowns live on the parent MovementSystem and are reached through its getters and setters.
 * This handler owns only an eight-slot ring buffer of recent landing cells, which the cluster
 * check reads and the placement paths write.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.telemetry.TelemetryManager;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Handles safe teleportation to the player's position with spiral search for safe landing.
 * Includes hard teleport circuit breaker, safe teleport cap, and post-teleport protection.
 */
public class SafeTeleportHandler {
    /**
     * Holds the teleport counters, window start ticks, cooldowns and movement state that several
     * steps here read and reset.
     */
    private final MovementSystem parent;
    private final NovaContext ctx;

    // Teleport FIFO for stuck-loop detection
    private class_2338[] recentSafeTpDests = new class_2338[8];
    /**
     * Slot the next recorded destination will overwrite; it wraps modulo the array length, so the
     * oldest of the eight entries is replaced first. Slots stay null until written, or after the
     * stuck-loop escape clears them.
     */
    private int safeTpDestIndex = 0;

    /**
     * The context is taken from the parent once, so both share the same global tick and mode.
     */
    public SafeTeleportHandler(MovementSystem parent) {
        this.parent = parent;
        this.ctx = parent.getContext();
    }

    /**
     * Clamp a Y position to stay at least 5 blocks above the world's bottom Y.
     */
    private static double clampSafeY(double y, class_638 world) {
        // A null world leaves y untouched rather than failing.
        if (world == null) return y;
        // The threshold matches minSafeY in the search methods. For example, if method_31607
        // returns 0, minY is 5, so y = 3.2 becomes 5.0 and y = 7.5 stays 7.5.
        int minY = world.method_31607() + 5;
        return (y < minY) ? minY : y;
    }

    /**
     * Does nothing unless the client's field_1724 and field_1687 are both non-null. Each gate that
     * fires returns before any position change, and each strategy returns once it has handled the
     * call.
     */
    public void safeTeleportToPlayer(class_310 client, CompanionEntity companion) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Never teleport while tunnel-digging is active.
        {
            // The mining system is looked up on every call, and a null result lets the teleport
            // proceed.
            MiningSystem ms = (MiningSystem) ctx.getSystem("mining");
            if (ms != null && ms.isTunnelDigging()) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                    "SAFE_TP_SKIP: Tunnel-digging active — not teleporting to player (Nova Y=" + (int)companion.method_23318() + " player Y=" + (int)client.field_1724.method_23318() + ")");
                return;
            }
        }
        // Hard teleport circuit breaker
        if (hardTeleportCircuitBreaker(companion)) return;
        // Safe teleport cap check
        if (safeTp_CheckCap(companion)) return;

        // Telemetry and the 40-tick cooldown are applied before any strategy runs. They still take
        // effect if a later step skips placement or aborts.
        TelemetryManager.recordSafeTeleport();
        parent.setPostTeleportCooldown(40); // 2s
        class_243 pp = CompanionEntity.entityPos(client.field_1724);
        // Record this destination for the cap's distance check
        parent.setSafeTpCapLastDest(pp);
        class_638 world = client.field_1687;
        parent.resetMovementState();

        // The cluster check runs first, so repeated teleports into the same XZ area take
        // precedence over the vertical-pit handling.
        if (safeTp_HandleCluster(client, companion, pp, world)) return;
        if (safeTp_HandleVerticalPit(companion, pp, world)) return;

        // Normal path: ground-scan + spiral search
        int baseY = safeTp_CalcBaseY(companion, pp, world);
        // FIFO fill-factor expansion: widen the spiral upper bound by 2 blocks
        // for every 4 recorded recent destinations.
        int filledDests = 0;
        // Counts non-null slots, so a buffer just cleared by the stuck-loop escape adds nothing.
        for (class_2338 rd : recentSafeTpDests) if (rd != null) filledDests++;
        // Integer division gives steps: 3 filled slots give 0 extra, 5 give 2 (radii 2..8), and 8
        // give 4 (radii 2..10).
        int extraRadius = (filledDests / 4) * 2;
        if (safeTp_SpiralSearch(companion, pp, world, baseY, 2, 6 + extraRadius)) return;
        // Reached only when no ring up to the widened radius had a valid cell.
        safeTp_ExpandedFallback(companion, pp, world, baseY);
    }

    /**
     * Returns true when the call must be refused. A window start of 0 means unset. The count
     * resets when the window (6000 ticks, 300 s at the 20 ticks per second the logs assume) has
     * expired, or when the companion ended more than 10 blocks from the last stored destination.
     * The count is then incremented, so the sixth call in a window without progress trips. On a
     * trip, count, window and destination go back to their initial values, so the next call opens
     * a fresh window.
     */
    private boolean safeTp_CheckCap(CompanionEntity companion) {
        long globalTick = ctx.getGlobalTick();
        if (parent.getSafeTpCapWindowStart() == 0L) parent.setSafeTpCapWindowStart(globalTick);
        boolean withinWindow = (globalTick - parent.getSafeTpCapWindowStart()) < 6000L; // 5-minute window
        boolean movedFromLastDest = parent.getSafeTpCapLastDest() != null && companion.getPos().method_1022(parent.getSafeTpCapLastDest()) > 10.0;
        if (movedFromLastDest) { parent.setSafeTpCapCount(0); parent.setSafeTpCapWindowStart(globalTick); }
        if (!withinWindow) { parent.setSafeTpCapCount(0); parent.setSafeTpCapWindowStart(globalTick); }
        parent.setSafeTpCapCount(parent.getSafeTpCapCount() + 1);
        if (parent.getSafeTpCapCount() > 5) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP_CAP: " + parent.getSafeTpCapCount() +
                    " teleports in " + ((globalTick - parent.getSafeTpCapWindowStart()) / 20) + "s without progress — switching to IDLE");
            ctx.setMode(BehaviorMode.IDLE);
            companion.setStatusText("Give me a moment!");
            HudMessageManager.addHudMessage("I got a bit stuck — give me a moment!", HudMessageManager.MessageType.SPOKEN);
            parent.setSafeTpCapCount(0);
            parent.setSafeTpCapWindowStart(0L);
            parent.setSafeTpCapLastDest(null);
            return true;
        }
        return false;
    }

    /**
     * Unlike the cap, this breaker ignores distance moved and only counts calls within a 3600-tick
     * (180 s) window. The count is raised before the check, so the eleventh call in a window
     * trips. On a trip, the count and window are cleared, but the trip count is not reset anywhere
     * here, which lets later trips escalate the cooldown.
     */
    private boolean hardTeleportCircuitBreaker(CompanionEntity companion) {
        long globalTick = ctx.getGlobalTick();
        if (parent.getTotalStuckTeleportWindowStart() == 0L || (globalTick - parent.getTotalStuckTeleportWindowStart()) > 3600L) {
            parent.setTotalStuckTeleports(0);
            parent.setTotalStuckTeleportWindowStart(globalTick);
        }
        parent.setTotalStuckTeleports(parent.getTotalStuckTeleports() + 1);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARD_TP_BREAKER: Teleport #" + parent.getTotalStuckTeleports() +
                " in window (" + ((globalTick - parent.getTotalStuckTeleportWindowStart()) / 20) + "s elapsed)");
        if (parent.getTotalStuckTeleports() > 10) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARD_TP_BREAKER: " + parent.getTotalStuckTeleports() +
                    " teleports in " + ((globalTick - parent.getTotalStuckTeleportWindowStart()) / 20) + "s — FORCE switching to IDLE");
            ctx.setMode(BehaviorMode.IDLE);
            companion.setStatusText("Just a moment...");
            HudMessageManager.addHudMessage("I'm finding my way — one moment!", HudMessageManager.MessageType.SPOKEN);
            parent.setTotalStuckTeleports(0);
            parent.setTotalStuckTeleportWindowStart(0L);
            // Follow cooldown: 60s / 5min / 15min after 1st / 2nd / 3rd+ trip
            parent.setTpBreakerTrips(parent.getTpBreakerTrips() + 1);
            // With trip counts 1, 2 and 3 or more, the cooldown is 60, 300 and 900 s. For example,
            // the third trip gives 900 * 20 = 18000 ticks added to the current tick.
            int cooldownSec = parent.getTpBreakerTrips() >= 3 ? 900 : parent.getTpBreakerTrips() == 2 ? 300 : 60;
            parent.setTpBreakerCooldownUntilTick(globalTick + cooldownSec * 20L);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HARD_TP_BREAKER: Follow cooldown set for " + cooldownSec + "s (trip #" + parent.getTpBreakerTrips() + ")");
            parent.setTpBreakerLastTripTick(globalTick);
            return true;
        }
        return false;
    }

    /**
     * Counts recent teleports within 8 XZ blocks. 3-4 = direct-to-player approach. 5+ = stuck loop escape.
     * Returns true if it handled the teleport.
     */
    private boolean safeTp_HandleCluster(class_310 client, CompanionEntity companion,
                                          class_243 pp, class_638 world) {
        // Compares only X and Z against the player's current position and ignores height. Slots
        // match by distance alone, so old and new entries count equally.
        int clusterCount = 0;
        for (class_2338 recent : recentSafeTpDests) {
            if (recent != null) {
                double dx = pp.field_1352 - recent.method_10263();
                double dz = pp.field_1350 - recent.method_10260();
                if (Math.sqrt(dx * dx + dz * dz) < 8.0) clusterCount++;
            }
        }
        // Two or fewer nearby destinations leave the call to the later strategies.
        if (clusterCount < 3) return false;

        if (clusterCount >= 5) {
            // Full stuck-loop escape: back off 2 blocks, freeze 5s
            float stuckYaw = client.field_1724.method_36454();
            // Offset of 2 along (sin yaw, -cos yaw). Yaw 0 gives (0, -2) and yaw 90 gives (2, 0).
            double stuckOffX = Math.sin(Math.toRadians(stuckYaw)) * 2.0;
            double stuckOffZ = -Math.cos(Math.toRadians(stuckYaw)) * 2.0;
            double stuckX = pp.field_1352 + stuckOffX;
            double stuckZ = pp.field_1350 + stuckOffZ;
            double stuckY = pp.field_1351;
            class_2338 stuckOffPos = class_2338.method_49637(stuckX, stuckY, stuckZ);
            // The height moves to findGroundY's result only when both state checks pass and the
            // result is positive. Otherwise the player's Y is kept.
            if (world != null && world.method_8320(stuckOffPos).method_26215() && world.method_8320(stuckOffPos.method_10084()).method_26215()) {
                double gy = NovaWorldUtils.findGroundY(world, stuckOffPos);
                if (gy > 0) stuckY = gy;
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: STUCK LOOP DETECTED (" + clusterCount +
                    " TPs to same area) — teleporting 2 blocks behind player and freezing 5s");
            // This path records no destination and empties the buffer, so the next cluster count
            // starts from zero. The 100-tick cooldown (5 s) replaces the 40 ticks set by the
            // caller.
            companion.method_5814(stuckX, clampSafeY(stuckY, world), stuckZ);
            parent.setPostTeleportCooldown(100);
            parent.resetMovementState();
            for (int i = 0; i < recentSafeTpDests.length; i++) recentSafeTpDests[i] = null;
            return true;
        }

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: Detected " + clusterCount +
                " recent TPs within 8 blocks — teleporting directly to player to escape stuck zone");
        float playerYaw = client.field_1724.method_36454();
        // Same direction as the escape offset, but 1.5 blocks out.
        double behindX   = Math.sin(Math.toRadians(playerYaw)) * 1.5;
        double behindZ   = -Math.cos(Math.toRadians(playerYaw)) * 1.5;
        double directX   = pp.field_1352 + behindX;
        double directZ   = pp.field_1350 + behindZ;
        double directY   = pp.field_1351;
        class_2338 directPos = class_2338.method_49637(directX, directY, directZ);
        boolean foundDirect = false;
        // Scans six levels from two above to three below the offset cell, top first. The first
        // match puts directY on the level above the checked block.
        for (int dy = 2; dy >= -3; dy--) {
            class_2338 check   = directPos.method_10069(0, dy, 0);
            class_2338 feetPos = check.method_10084();
            if (!world.method_8320(check).method_26215() && world.method_8320(check).method_51366() &&
                world.method_8320(feetPos).method_26215() && world.method_8320(feetPos.method_10084()).method_26215()) {
                directY = feetPos.method_10264();
                foundDirect = true;
                break;
            }
        }
        // If no level matched, both the offset and the height fall back to the player's exact
        // position.
        if (!foundDirect) { directX = pp.field_1352; directZ = pp.field_1350; directY = pp.field_1351; }
        companion.method_5814(directX, clampSafeY(directY, world), directZ);
        // Records the unclamped cell and keeps the buffer. More teleports near here push the count
        // toward 5 and the full escape.
        safeTp_RecordDest(class_2338.method_49637(directX, directY, directZ));
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: Direct-to-player at " +
                class_2338.method_49637(directX, directY, directZ).method_23854());
        return true;
    }

    /**
     * Returns true if Y diff > 10 — skip spiral entirely. Teleports to the player's position
     * unless surface return protection is active.
     */
    private boolean safeTp_HandleVerticalPit(CompanionEntity companion, class_243 pp, class_638 world) {
        // Positive when the player is higher. For example, player Y 70 and companion Y 55 give 15,
        // which is handled; a difference of exactly 10 is not.
        double yDiffFromPlayer = pp.field_1351 - companion.method_23318();
        if (Math.abs(yDiffFromPlayer) <= 10.0) return false;
        // Skip the escape while surface return protection is active.
        if (parent.isSurfaceReturnProtected()) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: Vertical pit escape SKIPPED — surface return protection active (Nova Y=" +
                    (int)companion.method_23318() + " player Y=" + (int)pp.field_1351 + ")");
            return true;
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: Vertical pit escape — Nova Y=" + (int) companion.method_23318() +
                " player Y=" + (int) pp.field_1351 + " (diff=" + (int) yDiffFromPlayer + ") — teleporting to player's exact position");
        // Lands one block above the player's Y, raised to the minimum height if needed.
        double landY = clampSafeY(pp.field_1351 + 1.0, world);
        companion.method_5814(pp.field_1352, landY, pp.field_1350);
        safeTp_RecordDest(class_2338.method_49637(pp.field_1352, landY, pp.field_1350));
        return true;
    }

    /**
     * Returns baseY to use for spiral; ground-scans below the player when far away. Water-aware: uses player Y when near water.
     */
    private int safeTp_CalcBaseY(CompanionEntity companion, class_243 pp, class_638 world) {
        // The int cast truncates toward zero, so a player Y of -3.7 gives -3, not -4.
        int baseY = (int) pp.field_1351;
        double compToPlayerDist = Math.sqrt(
                (companion.method_23317() - pp.field_1352) * (companion.method_23317() - pp.field_1352)
                + (companion.method_23318() - pp.field_1351) * (companion.method_23318() - pp.field_1351)
                + (companion.method_23321() - pp.field_1350) * (companion.method_23321() - pp.field_1350));

        // Water-aware: if player is near water, use player Y directly to avoid false ground
        boolean playerNearWater = false;
        class_2338 playerFeet = class_2338.method_49637(pp.field_1352, pp.field_1351, pp.field_1350);
        // Checks the player's feet level and one level each side against class_2246.field_10382. A
        // match returns the player's Y with no scan.
        for (int dy = -1; dy <= 1; dy++) {
            if (world.method_8320(playerFeet.method_10069(0, dy, 0)).method_26204() == class_2246.field_10382) {
                playerNearWater = true;
                break;
            }
        }
        if (playerNearWater) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: Player near water — using player Y=" + baseY + " (no ground scan)");
            return baseY;
        }

        // Only distances beyond 20 trigger the column scan; closer companions use the player's Y.
        // The scan goes down at most 60 levels and stops above -64. For example, with the player
        // at Y 80 and the first match at 72, baseY becomes 73. With no match, it stays at the
        // player's Y.
        if (compToPlayerDist > 20.0) {
            int groundY = baseY;
            for (int yCheck = (int) pp.field_1351; yCheck > (int) pp.field_1351 - 60 && yCheck > -64; yCheck--) {
                class_2338 g = new class_2338((int) pp.field_1352, yCheck, (int) pp.field_1350);
                if (!world.method_8320(g).method_26215() && world.method_8320(g.method_10084()).method_26215()) {
                    groundY = yCheck + 1; break;
                }
            }
            baseY = groundY;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: dist=" + (int) compToPlayerDist +
                    " — using ground baseY=" + baseY + " (player Y=" + (int) pp.field_1351 + ")");
        }
        return baseY;
    }

    /**
     * Spiral search outward from player position. Returns true if safe spot found.
     */
    private boolean safeTp_SpiralSearch(CompanionEntity companion, class_243 pp, class_638 world,
                                         int baseY, int minRadius, int maxRadius) {
        // Candidates below this level are skipped rather than clamped, so a placement never lands
        // inside the clamp.
        int minSafeY = world.method_31607() + 5;
        // Each radius visits only the square ring where |dx| or |dz| equals the radius, which is
        // 8r cells; r = 2 checks 16 cells. The dy order 0, -1, 1, -2, 2 prefers the base level.
        for (int radius = minRadius; radius <= maxRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    for (int dy : new int[]{0, -1, 1, -2, 2}) {
                        int candidateY = baseY + dy;
                        if (candidateY < minSafeY) continue;
                        // The int casts truncate toward zero, so negative coordinates round toward
                        // the origin rather than down.
                        class_2338 check   = new class_2338((int) (pp.field_1352 + dx), candidateY, (int) (pp.field_1350 + dz));
                        // Feet and head cells pass if either method_26215 holds or the block is
                        // class_2246.field_10382. The cell below must fail method_26215.
                        boolean feetOk     = world.method_8320(check).method_26215() || world.method_8320(check).method_26204() == class_2246.field_10382;
                        boolean headOk     = world.method_8320(check.method_10084()).method_26215() || world.method_8320(check.method_10084()).method_26204() == class_2246.field_10382;
                        boolean groundOk   = !world.method_8320(check.method_10074()).method_26215();
                        if (feetOk && headOk && groundOk) {
                            // Centres the companion in the cell with the +0.5 offsets, and the
                            // first valid cell wins.
                            companion.method_5814(check.method_10263() + 0.5,
                                    clampSafeY(check.method_10264(), world),
                                    check.method_10260() + 0.5);
                            safeTp_RecordDest(check);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: r=" + radius + " dy=" + dy + " → " + check.method_23854());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Expanded fallback search r=2-12, then last-resort player position.
     */
    private void safeTp_ExpandedFallback(CompanionEntity companion, class_243 pp, class_638 world, int baseY) {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: r=6 spiral exhausted — attempting expanded fallback");
        int minSafeY = world.method_31607() + 5;
        int expandedGroundY = baseY;
        boolean foundGround = false;
        // Re-scan downward from the player's Y to find solid ground in the player's XZ column.
        for (int gy = (int) pp.field_1351; gy > (int) pp.field_1351 - 80 && gy > -64; gy--) {
            class_2338 g = new class_2338((int) pp.field_1352, gy, (int) pp.field_1350);
            if (!world.method_8320(g).method_26215() && world.method_8320(g.method_10084()).method_26215()) {
                expandedGroundY = gy + 1; foundGround = true; break;
            }
        }
        boolean foundExpanded = false;
        outerExpanded:
        for (int r2 = 2; r2 <= 12; r2++) {
            for (int ddx = -r2; ddx <= r2; ddx++) {
                for (int ddz = -r2; ddz <= r2; ddz++) {
                    if (Math.abs(ddx) != r2 && Math.abs(ddz) != r2) continue;
                    // dy=0 first, then ±1/±2.
                    for (int ddy : new int[]{0, -1, 1, -2, 2}) {
                        int candidateY = expandedGroundY + ddy;
                        if (candidateY < minSafeY) continue;
                        class_2338 fb = new class_2338((int) pp.field_1352 + ddx, candidateY, (int) pp.field_1350 + ddz);
                        if (world.method_8320(fb).method_26215() && world.method_8320(fb.method_10084()).method_26215()
                                && !world.method_8320(fb.method_10074()).method_26215()) {
                            companion.method_5814(fb.method_10263() + 0.5, clampSafeY(fb.method_10264(), world), fb.method_10260() + 0.5);
                            safeTp_RecordDest(fb);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: expanded r=" + r2 + " → " + fb.method_23854());
                            foundExpanded = true;
                            // The labelled break leaves all four loops at the first valid cell.
                            break outerExpanded;
                        }
                    }
                }
            }
        }
        if (!foundExpanded) {
            // Last resort: place at player position only if Y <= 320 and the column scan found ground
            // under the player's feet; otherwise abort rather than place mid-air.
            if (pp.field_1351 <= 320 && foundGround && pp.field_1351 - expandedGroundY < 1.0) {
                // This last-resort placement is not recorded in the ring buffer.
                companion.method_5814(pp.field_1352, clampSafeY(pp.field_1351, world), pp.field_1350);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: all spirals exhausted — placing at player's exact position");
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SAFE_TP: all spirals exhausted — NO solid ground found near player at Y=" +
                        (int) pp.field_1351 + " — aborting teleport (not placing in mid-air)");
                // Stamps a tick 400 ahead (20 s) on the parent. The companion stays where it was.
                parent.setLastMoveStuckTeleportTick(ctx.getGlobalTick() + 400L);
                return;
            }
        }
    }

    /**
     * Overwrites the slot at the index, then advances it: with 8 slots, index 7 writes slot 7 and
     * wraps to 0.
     */
    private void safeTp_RecordDest(class_2338 dest) {
        recentSafeTpDests[safeTpDestIndex] = dest;
        safeTpDestIndex = (safeTpDestIndex + 1) % recentSafeTpDests.length;
    }
}
