/*
 * Breaks and places blocks for the companion. When client.method_1576() returns a MinecraftServer
 * with a world matching the client's dimension, the work is queued on the server thread with
 * server.execute. Otherwise breaks fall back to two class_2846 packets and placements fall back to
 * a setblock command through commandExecutor. Breaks are rate limited by the injected global tick
 * and refuse protected block types unless a one-shot allow flag is set. The pendingBreaks set is
 * shared between the calling thread and the queued server task, so repeated requests for the same
 * position are dropped until the task finishes.
 */
package com.priviza.tasks;

import com.priviza.telemetry.TelemetryManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2315;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2363;
import net.minecraft.class_2377;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class ServerBlockOps {

    /**
     * Minimum tick gap between accepted breaks: after a break stamped at tick 100, calls at ticks
     * 101 to 103 return false and tick 104 goes ahead.
     */
    private static final int MIN_BLOCK_BREAK_INTERVAL = 4;

    /**
     * Position keys from method_10063 that are queued on the server but not yet run; a concurrent
     * set because the server task removes entries while the caller reads them.
     */
    private final Set<Long> pendingBreaks = ConcurrentHashMap.newKeySet();
    private long lastBlockBreakTick = 0;
    /**
     * One-shot permission, cleared by the first protected block it lets through.
     */
    private boolean allowBreakWorkstation = false;
    /**
     * Wall-clock milliseconds of the last "too close" log, so that message appears at most once
     * every 5 seconds.
     */
    private long lastPlaceBlockSkipLog = 0;

    private final LongSupplier globalTickSupplier;
    private final Supplier<class_1799> heldItemSupplier;
    private final TaskExecutor.StatsTracker stats;
    private final BiFunction<class_310, String, Boolean> commandExecutor; // (client, command) -> success

    public ServerBlockOps(LongSupplier globalTickSupplier,
                          Supplier<class_1799> heldItemSupplier,
                          TaskExecutor.StatsTracker stats,
                          BiFunction<class_310, String, Boolean> commandExecutor) {
        this.globalTickSupplier = globalTickSupplier;
        this.heldItemSupplier = heldItemSupplier;
        this.stats = stats;
        this.commandExecutor = commandExecutor;
    }

    public void setAllowBreakWorkstation(boolean allow) { this.allowBreakWorkstation = allow; }
    public boolean getAllowBreakWorkstation() { return allowBreakWorkstation; }
    public Set<Long> getPendingBreaks() { return pendingBreaks; }

    /**
     * Returns true when a break was queued on the server, was already pending, or was sent as
     * packets; true does not mean the block is gone yet. Returns false with no client world,
     * inside the rate limit, for a refused protected block, or when no route is available.
     */
    public boolean breakBlockServerSide(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) return false;

        long globalTick = globalTickSupplier.getAsLong();
        if (globalTick - lastBlockBreakTick < MIN_BLOCK_BREAK_INTERVAL) return false;

        if (client.field_1687 != null) {
            class_2248 b = client.field_1687.method_8320(pos).method_26204();
            // Blocks that are instances of any of these six classes, or are exactly
            // class_2246.field_9980, count as protected containers or workstations.
            if (b instanceof class_2281 || b instanceof class_3708 || b instanceof class_2363 ||
                b instanceof class_2480 || b instanceof class_2377 || b instanceof class_2315 ||
                b == class_2246.field_9980) {
                if (!allowBreakWorkstation) {
                    com.priviza.core.NovaLogger.debugLog("PROTECT: Refused to break container/workstation block " + b + " at " + pos.method_23854());
                    return false;
                } else {
                    com.priviza.core.NovaLogger.debugLog("PROTECT: Allowing explicit player pickup of workstation " + b + " at " + pos.method_23854());
                    // Cleared here so the permission covers only this one block; the next
                    // protected block is refused again.
                    allowBreakWorkstation = false;
                }
            }
        }

        long posKey = pos.method_10063();
        // A duplicate request reports success without stamping lastBlockBreakTick, so it uses up
        // no rate-limit slot.
        if (pendingBreaks.contains(posKey)) return true;

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                // Added before queuing so that calls made before the server runs the task see the
                // position as pending.
                pendingBreaks.add(posKey);
                class_1799 heldItem = heldItemSupplier.get();
                // The stack handed to the server task comes from method_7972, or is
                // class_1799.field_8037 when the supplier returns null.
                class_1799 heldCopy = heldItem != null ? heldItem.method_7972() : class_1799.field_8037;
                server.execute(() -> {
                    try {
                        // With at least one player in the server list, the first one is passed to
                        // method_9511 and method_7952 together with the held stack, and the block
                        // is then removed with method_8650. With no players, method_22352 is
                        // called with true instead.
                        if (!server.method_3760().method_14571().isEmpty()) {
                            class_3222 sp = server.method_3760().method_14571().get(0);
                            class_2680 state = serverWorld.method_8320(pos);
                            class_2248.method_9511(state, serverWorld, pos, serverWorld.method_8321(pos), sp, heldCopy);
                            if (!heldCopy.method_7960() && state.method_26214(serverWorld, pos) != 0f) {
                                heldCopy.method_7952(serverWorld, state, pos, sp);
                            }
                            serverWorld.method_8650(pos, false);
                        } else {
                            serverWorld.method_22352(pos, true);
                        }
                    } finally {
                        // Runs even if the break throws, so a failed position does not stay
                        // pending and block every later request for it.
                        pendingBreaks.remove(posKey);
                    }
                    // The telemetry and stats updates follow the try block, so they are skipped
                    // when the break throws.
                    TelemetryManager.recordBlockRemoved();
                    stats.blocksBroken++;
                    // Mirrors the removal into the client world on the client thread, but only if
                    // the client still shows a non-empty state there.
                    client.execute(() -> {
                        if (client.field_1687 != null && !client.field_1687.method_8320(pos).method_26215()) {
                            client.field_1687.method_8650(pos, false);
                        }
                    });
                });
                // The rate limit is stamped when the task is queued, not when the server finishes
                // it.
                lastBlockBreakTick = globalTick;
                return true;
            }
        }

        // Reached when there is no server, or no server world for the dimension. It sends
        // field_12968 and then field_12973 for the same position and counts the break at once,
        // without pending tracking.
        if (client.field_1724 != null && client.field_1724.field_3944 != null) {
            client.field_1724.field_3944.method_52787(
                new class_2846(class_2846.class_2847.field_12968, pos, class_2350.field_11033, 0));
            client.field_1724.field_3944.method_52787(
                new class_2846(class_2846.class_2847.field_12973, pos, class_2350.field_11033, 0));
            TelemetryManager.recordBlockRemoved();
            stats.blocksBroken++;
            lastBlockBreakTick = globalTick;
            return true;
        }
        return false;
    }

    /**
     * Removes a block without the protection check, rate limit or stats. It queues method_22352
     * with false on the server, or sets the client world alone when no server world is found.
     */
    public void removeBlockNoDrops(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) return;
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                server.execute(() -> serverWorld.method_22352(pos, false));
                return;
            }
        }
        if (client.field_1687 != null) client.field_1687.method_8650(pos, false);
    }

    /**
     * Returns true in the server path as soon as the placement is queued, even if the server task
     * later logs FAILED. In the command path it returns whatever commandExecutor reports.
     */
    public boolean placeBlockServerSide(class_310 client, class_2338 pos, class_2248 block) {
        // ===== SAFETY CHECK: ensure we're not placing a block at the player's position =====
        if (client.field_1724 != null) {
            class_2338 playerFeet = client.field_1724.method_24515();
            class_2338 playerHead = playerFeet.method_10084();
            // Any pos whose method_19455 to the feet is at most 1 is also skipped, not just the
            // feet and head cells.
            if (pos.equals(playerFeet) || pos.equals(playerHead) || pos.method_19455(playerFeet) <= 1) {
                long now = System.currentTimeMillis();
                if (now - lastPlaceBlockSkipLog > 5000) {
                    com.priviza.core.NovaLogger.debugLog("PLACE_BLOCK: SKIPPED — too close to player at "
                        + playerFeet.method_23854() + " (would place at " + pos.method_23854() + ")");
                    lastPlaceBlockSkipLog = now;
                }
                return false;
            }
        }
        // ===== END SAFETY CHECK =====

        MinecraftServer server = client.method_1576();
        // Singleplayer: place directly via server
        if (server != null && client.field_1687 != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                class_2350 facing = class_2350.field_11043; // default: north
                if (client.field_1724 != null) {
                    double dx = client.field_1724.method_23317() - pos.method_10263();
                    double dz = client.field_1724.method_23321() - pos.method_10260();
                    // Facing follows the larger horizontal offset from the block to the player.
                    // For example, player x=5.5, z=0 and block x=2, z=1 give dx=3.5 and dz=-1, so
                    // field_11034 is chosen. When |dx| equals |dz|, the z branch decides.
                    if (Math.abs(dx) > Math.abs(dz)) {
                        facing = dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
                    } else {
                        facing = dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
                    }
                }
                // Effectively final copies are needed because the values are captured by the
                // server lambda.
                class_2350 finalFacing = facing;
                class_2680 state = block.method_9564();
                // Facing is only applied to states that have property field_12481; other blocks
                // keep their default state.
                if (state.method_28498(class_2741.field_12481)) {
                    state = state.method_11657(class_2741.field_12481, finalFacing);
                }
                class_2680 finalState = state;
                server.execute(() -> {
                    // Only place if the current block at pos can be replaced
                    class_2680 current1 = serverWorld.method_8320(pos);
                    // Besides empty states and states where method_45474 is true, six specific
                    // blocks may be overwritten at pos.
                    boolean canReplace = current1.method_26215() || current1.method_45474()
                        || current1.method_26204() == class_2246.field_10382
                        || current1.method_26204() == class_2246.field_10164
                        || current1.method_26204() == class_2246.field_10479
                        || current1.method_26204() == class_2246.field_10214
                        || current1.method_26204() == class_2246.field_10112
                        || current1.method_26204() == class_2246.field_10477;
                    if (canReplace) {
                        serverWorld.method_8501(pos, finalState);
                        com.priviza.core.NovaLogger.debugLog("PLACE_BLOCK: Placed " + block + " at " + pos.method_23854());
                    } else {
                        // Try to place above instead
                        class_2680 above = serverWorld.method_8320(pos.method_10084());
                        // The fallback cell one above accepts only empty states or states where
                        // method_45474 is true, and is not checked against the player's position.
                        if (above.method_26215() || above.method_45474()) {
                            serverWorld.method_8501(pos.method_10084(), finalState);
                            com.priviza.core.NovaLogger.debugLog("PLACE_BLOCK: Placed " + block + " at " + pos.method_10084().method_23854() + " (shifted up)");
                        } else {
                            com.priviza.core.NovaLogger.debugLog("PLACE_BLOCK: FAILED — solid block at " + pos.method_23854() + " and " + pos.method_10084().method_23854());
                        }
                    }
                });
                // Also place on client immediately
                class_2680 current = client.field_1687.method_8320(pos);
                // The client-side prediction uses its own shorter list of replaceable blocks and
                // writes the state only if the chosen cell is empty or method_45474 is true.
                boolean canReplaceClient = current.method_26215() || current.method_45474()
                    || current.method_26204() == class_2246.field_10382
                    || current.method_26204() == class_2246.field_10479;
                class_2338 placeAt = canReplaceClient ? pos : pos.method_10084();
                class_2680 aboveClient = client.field_1687.method_8320(placeAt);
                if (aboveClient.method_26215() || aboveClient.method_45474()) {
                    client.field_1687.method_8501(placeAt, finalState);
                }
                TelemetryManager.recordBlockPlaced();
                return true;
            }
        }
        // Multiplayer: use /setblock command via server
        String blockId = class_7923.field_41175.method_10221(block).toString();
        boolean placed = commandExecutor.apply(client,
            "setblock " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " " + blockId);
        if (placed) {
            com.priviza.core.NovaLogger.debugLog("PLACE_BLOCK_MP: Placed " + blockId + " at " + pos.method_23854() + " via server command");
            if (client.field_1687 != null) client.field_1687.method_8501(pos, block.method_9564());
            TelemetryManager.recordBlockPlaced();
        }
        return placed;
    }
}
