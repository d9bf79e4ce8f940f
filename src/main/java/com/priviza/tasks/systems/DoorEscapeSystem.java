package com.priviza.tasks.systems;

import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2533;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3218;

/**
 * DoorEscapeSystem.
 * Handles door opening/closing, block escape logic, and escape loop detection.
 * Owns all door and escape state variables.
 */
public class DoorEscapeSystem {

    // ── References ──
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // ── State ──
    private class_2338 lastOpenedDoor = null;
    private int doorOpenTick = 0;
    private class_2338 lastIronDoorPassed = null;
    private static final int MAX_DOOR_ENTRIES = 50;
    /**
     * Records are immutable, so ticks advance by replacing the entry in the list.
     */
    private record DoorEntry(class_2338 pos, int openTick) {}
    private final List<DoorEntry> recentlyOpenedDoors = new ArrayList<>();
    /**
     * Keeps at most 50 entries; when full, the oldest is dropped before the new one is added.
     * Ticks start at 0.
     */
    private void trackDoor(class_2338 pos) {
        if (recentlyOpenedDoors.size() >= MAX_DOOR_ENTRIES) recentlyOpenedDoors.remove(0);
        recentlyOpenedDoors.add(new DoorEntry(pos, 0));
    }

    // Escape loop detection
    private final List<class_2338> doorCheckBuffer = new ArrayList<>(30);
    private class_2338 lastEscapePos = null;
    private int escapeRepeatCount = 0;
    public static final int ESCAPE_LOOP_THRESHOLD = 3; // Default; the escape check reads the configured value

    // Total escape counter
    private int totalEscapesRecent = 0;
    private long firstEscapeTick = 0;

    // Cooldown after forced build-escape to prevent rapid repeats
    private long buildEscapeCooldownUntil = 0;

    // Track escapes during flatten — abort flatten on ping-pong
    private int flattenEscapeCount = 0;

    // After block escape movement, suppress camera snaps briefly
    private long blockEscapeMoveCooldownUntil = 0;

    /** Cooldown timestamp until which block escape camera snaps should be suppressed. */
    public long getBlockEscapeMoveCooldownUntil() { return blockEscapeMoveCooldownUntil; }

    // Pre-escape position memory to prevent immediate re-entry
    private class_2338 blockEscapeOrigin = null;
    private long blockEscapeOriginCooldownUntil = 0;

    public class_2338 getBlockEscapeOrigin() { return blockEscapeOrigin; }
    public long getBlockEscapeOriginCooldownUntil() { return blockEscapeOriginCooldownUntil; }
    public void setBlockEscapeOrigin(class_2338 pos) { this.blockEscapeOrigin = pos; }
    public void clearBlockEscapeOrigin() { this.blockEscapeOrigin = null; }

    // One-shot teleport during active mining. Reset via resetMiningRescue(). If it fires once and
    // Nova keeps getting stuck, recoverFromError() hard-stops the dig.
    private boolean miningRescueAttempted = false;
    /**
     * Re-arms the one-shot mining rescue.
     */
    public void resetMiningRescue() { this.miningRescueAttempted = false; }

    /** Constructor. @param tasks parent TaskExecutor */
    public DoorEscapeSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is read once here and reused for the life of this system.
        this.ctx = tasks.getContext();
    }

    /** Reset all door and escape state. */
    public void resetState() {
        // Clears door and escape state but leaves flattenEscapeCount, totalEscapesRecent and
        // firstEscapeTick as they are, so those counters carry across a reset.
        lastOpenedDoor = null;
        doorOpenTick = 0;
        lastIronDoorPassed = null;
        recentlyOpenedDoors.clear();
        lastEscapePos = null;
        escapeRepeatCount = 0;
        buildEscapeCooldownUntil = 0;
        blockEscapeMoveCooldownUntil = 0;
        blockEscapeOrigin = null;
        blockEscapeOriginCooldownUntil = 0;
        miningRescueAttempted = false;
    }

    /**
     * Find and open fence gates, trapdoors, and wooden doors near Nova.
     */
    public void tickDoorOpen(class_310 client, CompanionEntity companion) {
        // Opens at most one block per call, returning right after it. On a call that opens
        // something, the auto-close and list-ageing steps below do not run.
        if (client.field_1687 == null) return;
        class_2338 feet = companion.method_24515();

        // Check 5x5 area around Nova at foot level and head level
        doorCheckBuffer.clear();
        // Covers the diamond of radius 2 minus the centre, which is 12 columns. Each column adds
        // feet and head height, for 24 positions; the buffer is sized 30.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue; // Skip Nova's own position
                if (Math.abs(dx) + Math.abs(dz) > 2) continue; // Skip corners
                class_2338 base = feet.method_10069(dx, 0, dz);
                doorCheckBuffer.add(base);
                doorCheckBuffer.add(base.method_10084());
            }
        }
        // Forget the iron door she last went through once it is out of scan range.
        if (lastIronDoorPassed != null && !doorCheckBuffer.contains(lastIronDoorPassed)) lastIronDoorPassed = null;
        for (class_2338 dp : doorCheckBuffer) {
            class_2680 ds = client.field_1687.method_8320(dp);
            class_2248 block = ds.method_26204();

            // Fence gates (acacia, oak, etc.)
            if (block instanceof class_2349) {
                boolean isOpen = ds.method_11654(class_2741.field_12537);
                if (!isOpen) {
                    final class_2338 gatePos = dp;
                    // The server task re-reads the block and re-checks its type because it runs
                    // later, when the position may hold something else. Setting a non-gate state
                    // there would throw or corrupt the block.
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) {
                            class_2680 gateState = sw.method_8320(gatePos);
                            if (gateState.method_26204() instanceof class_2349) {
                                sw.method_8652(gatePos, gateState.method_11657(class_2741.field_12537, true), 3);
                            }
                        }
                    });
                    // The client copy is set at once so the open gate is visible this tick,
                    // without waiting for the server task.
                    client.field_1687.method_8652(dp, ds.method_11657(class_2741.field_12537, true), 3);
                    trackDoor(dp);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Opened fence gate at " + dp.method_23854());
                    return;
                }
            }

            // Trapdoors
            if (block instanceof class_2533) {
                boolean isOpen = ds.method_11654(class_2741.field_12537);
                if (!isOpen) {
                    // Don't open iron trapdoors
                    boolean isIronTrapdoor = (block == class_2246.field_10453);
                    // Moves to the next position, so iron trapdoors are never opened or tracked.
                    if (isIronTrapdoor) continue;

                    final class_2338 trapPos = dp;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) {
                            class_2680 trapState = sw.method_8320(trapPos);
                            if (trapState.method_26204() instanceof class_2533) {
                                sw.method_8652(trapPos, trapState.method_11657(class_2741.field_12537, true), 3);
                            }
                        }
                    });
                    client.field_1687.method_8652(dp, ds.method_11657(class_2741.field_12537, true), 3);
                    trackDoor(dp);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Opened trapdoor at " + dp.method_23854());
                    return;
                }
            }

            // Wooden doors (not iron)
            if (block instanceof class_2323) {
                boolean isOpen = ds.method_11654(class_2741.field_12537);
                if (!isOpen) {
                    // Don't open iron doors — but teleport through instead
                    boolean isIronDoor = (block == class_2246.field_9973);
                    if (isIronDoor) {
                        // Skip the door she just went through, either half, until she leaves its range.
                        if (lastIronDoorPassed != null && dp.method_19455(lastIronDoorPassed) <= 1) continue;
                        // Direction-aware teleport — determine which side Nova
                        // is on and move to the opposite side
                        class_243 doorCenter = class_243.method_24953(dp);
                        class_243 novaPos = companion.getPos();
                        // Door facing: if OPEN=false, door spans along facing axis
                        class_2350 doorFacing = ds.method_11654(class_2741.field_12481);
                        // Unit step along the facing's x and z offsets. The candidate sides lie
                        // 1.2 blocks each way from the door centre.
                        class_243 passDir = new class_243(doorFacing.method_10148(), 0, doorFacing.method_10165());
                        // Two sides of the door
                        class_243 otherSide = doorCenter.method_1019(passDir.method_1021(1.2));
                        class_243 thisSide = doorCenter.method_1019(passDir.method_1021(-1.2));

                        // Go to whichever side is FARTHER from Nova (i.e., the other side)
                        double distOther = novaPos.method_1025(otherSide);
                        double distThis = novaPos.method_1025(thisSide);
                        // Squared distances are enough to compare. On a tie, thisSide is chosen.
                        class_243 targetSide = distOther > distThis ? otherSide : thisSide;

                        class_2338 targetBlock = class_2338.method_49638(targetSide);
                        // Both the target cell and the one above must be air or walkthrough so she
                        // fits.
                        if ((client.field_1687.method_8320(targetBlock).method_26215() || NovaWorldUtils.isWalkthrough(client.field_1687.method_8320(targetBlock).method_26204()))
                            && (client.field_1687.method_8320(targetBlock.method_10084()).method_26215() || NovaWorldUtils.isWalkthrough(client.field_1687.method_8320(targetBlock.method_10084()).method_26204()))) {
                            double gy = NovaWorldUtils.findGroundY(client.field_1687, targetBlock);
                            // A ground Y of 0 or less is treated as no ground, and she stays where
                            // she is.
                            if (gy > 0) {
                                companion.method_5814(targetSide.field_1352, gy, targetSide.field_1350);
                                lastIronDoorPassed = dp;
                                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Teleported through iron door at " + dp.method_23854());
                                return;
                            }
                        }
                        // When no teleport happened, scanning moves on to the next position.
                        continue;
                    }
                    final class_2338 doorPos = dp;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) {
                            class_2680 doorState = sw.method_8320(doorPos);
                            if (doorState.method_26204() instanceof class_2323) {
                                sw.method_8652(doorPos, doorState.method_11657(class_2741.field_12537, true), 3);
                            }
                        }
                    });
                    // Also update client-side for immediate pathfinding
                    client.field_1687.method_8652(dp, ds.method_11657(class_2741.field_12537, true), 3);
                    // Only the most recent wooden door is held here; opening another one replaces
                    // it for auto-close.
                    lastOpenedDoor = dp;
                    doorOpenTick = 0;
                    trackDoor(dp);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Opened wooden door at " + dp.method_23854());
                    return;
                }
            }
        }

        // Auto-close doors: once the door has been open >40 ticks (~2s) and Nova moved >3 blocks away
        if (lastOpenedDoor != null) {
            // Advances only on calls that opened nothing, since opening returns early.
            doorOpenTick++;
            if (doorOpenTick > 40) {
                double distToDoor = companion.getPos().method_1022(class_243.method_24953(lastOpenedDoor));
                if (distToDoor > 3.0) {
                    class_2680 ds = client.field_1687.method_8320(lastOpenedDoor);
                    if (ds.method_26204() instanceof class_2323 && ds.method_11654(class_2741.field_12537)) {
                        final class_2338 doorPos = lastOpenedDoor;
                        TaskExecutor.serverExecute(client, () -> {
                            class_3218 sw = TaskExecutor.getServerWorld(client);
                            if (sw != null) {
                                class_2680 dds = sw.method_8320(doorPos);
                                if (dds.method_26204() instanceof class_2323) {
                                    sw.method_8652(doorPos, dds.method_11657(class_2741.field_12537, false), 3);
                                }
                            }
                        });
                        client.field_1687.method_8652(lastOpenedDoor, ds.method_11657(class_2741.field_12537, false), 3);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Closed door at " + lastOpenedDoor.method_23854() + " (passed through)");
                    }
                    // Cleared even if the block is no longer an open door, so a door the player
                    // shut is not reopened or re-checked.
                    lastOpenedDoor = null;
                    doorOpenTick = 0;
                }
            }
        }

        // ── Multi-door persistence list ──
        // Only fence gates and trapdoors auto-close here; wooden doors close via lastOpenedDoor.
        // Close timer countdown and departure check.
        for (int i = recentlyOpenedDoors.size() - 1; i >= 0; i--) {
            // Iterates backwards so remove(i) does not shift entries not yet visited.
            DoorEntry entry = recentlyOpenedDoors.get(i);
            int newTick = entry.openTick() + 1;
            recentlyOpenedDoors.set(i, new DoorEntry(entry.pos(), newTick));

            // Re-close after ~2 seconds (40 ticks)
            if (newTick > 40) {
                class_2338 openedPos = entry.pos();
                double distToOpened = companion.getPos().method_1022(class_243.method_24953(openedPos));
                if (distToOpened > 3.0) {
                    class_2680 openedState = client.field_1687.method_8320(openedPos);
                    class_2248 openedBlock = openedState.method_26204();
                    boolean shouldClose = false;

                    if (openedBlock instanceof class_2349 && openedState.method_11654(class_2741.field_12537)) {
                        shouldClose = true;
                    } else if (openedBlock instanceof class_2533 && openedState.method_11654(class_2741.field_12537)) {
                        shouldClose = true;
                    }

                    if (shouldClose) {
                        final class_2338 closePos = openedPos;
                        TaskExecutor.serverExecute(client, () -> {
                            class_3218 sw = TaskExecutor.getServerWorld(client);
                            if (sw != null) {
                                class_2680 cls = sw.method_8320(closePos);
                                if (cls.method_26204() instanceof class_2349 || cls.method_26204() instanceof class_2533) {
                                    sw.method_8652(closePos, cls.method_11657(class_2741.field_12537, false), 3);
                                }
                            }
                        });
                        client.field_1687.method_8652(openedPos, openedState.method_11657(class_2741.field_12537, false), 3);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DOOR: Closed gate/trapdoor at " + openedPos.method_23854() + " (passed through)");
                    }
                    // Removed once past 40 ticks and more than 3 blocks away, whatever the block
                    // now is. Wooden-door entries are just dropped here.
                    recentlyOpenedDoors.remove(i);
                }
            }
        }

        // Drop stale entries so the list doesn't grow while Nova stays near opened doors
        for (int i = recentlyOpenedDoors.size() - 1; i >= 0; i--) {
            // Entries stay while Nova remains within 3 blocks. Past 200 ticks they are dropped
            // without being closed.
            if (recentlyOpenedDoors.get(i).openTick() > 200) { // ~10 seconds safety floor
                recentlyOpenedDoors.remove(i);
            }
        }
    }

    /**
     * Escape from suffocation by finding and moving to nearby air.
     */
    public void tickBlockEscape(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;

        class_2338 feet = companion.method_24515();
        class_2680 feetState = client.field_1687.method_8320(feet);
        class_2680 headState = client.field_1687.method_8320(feet.method_10084());

        // If Nova's Y is at or near the top face of the feet block she's standing on
        // the block, not inside it.
        double novaY = companion.method_23318();
        double feetBlockTopY = (double) feet.method_10264() + 1.0;
        // Example: feet block at y=64 has its top at 65.0, so a Y of 64.9 or higher counts as
        // standing on it rather than inside it.
        boolean feetIsGroundBlock = novaY >= feetBlockTopY - 0.1; // within 0.1 of standing on top
        boolean insideFeet = !feetState.method_26215() && feetState.method_26225()
            && !NovaWorldUtils.isWalkthrough(feetState.method_26204())
            && feetState.method_26204() != class_2246.field_10382
            && !feetIsGroundBlock;
        // The head check has no standing-on-top exemption; any qualifying solid block at head
        // height triggers an escape.
        boolean insideHead = !headState.method_26215() && headState.method_26225()
            && !NovaWorldUtils.isWalkthrough(headState.method_26204())
            && headState.method_26204() != class_2246.field_10382;

        if (!insideFeet && !insideHead) return;

        // During flatten or active building, escapes are handled separately,
        // with a cooldown to prevent rapid repeated escapes.
        long globalTick = ctx.getGlobalTick();
        BuildingSystem bs = (BuildingSystem) ctx.getSystem("building");
        if (bs.isFlattenActive()) {
            // While the cooldown runs, nothing below is done, including the flatten counter.
            if (globalTick < buildEscapeCooldownUntil) return; // Cooldown active — skip

            // Track escapes during flatten — stop entirely after 5 to prevent
            // the rapid-fire loop that prevents blocks from being placed.
            flattenEscapeCount++;
            // This counter only returns to 0 here, after the fifth escape, so escapes from
            // separate flatten runs add up.
            if (flattenEscapeCount >= 5) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("BLOCK_ESCAPE: 5+ escapes during flatten — aborting flatten to prevent loop");
                }
                // Abort flatten entirely — player will need to re-issue
                bs.cancelFlatten();
                ctx.safeTeleportToPlayer(client, companion);
                HudMessageManager.addHudMessage("I keep getting stuck during flatten! Stopping to be safe.",
                    HudMessageManager.MessageType.STATUS);
                flattenEscapeCount = 0;
                lastEscapePos = null;
                escapeRepeatCount = 0;
                return;
            }

            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("BLOCK_ESCAPE: Stuck during flatten (" + flattenEscapeCount + "/5) -- teleporting to player");
            }
            ctx.safeTeleportToPlayer(client, companion);
            lastEscapePos = null;
            escapeRepeatCount = 0;
            // 60 ticks is about 3 s at 20 ticks per second.
            buildEscapeCooldownUntil = globalTick + 60; // 3 second cooldown
            return;
        }
        if (bs.isBuildingBlueprint()) {
            // Cooldown check for active building too
            if (globalTick < buildEscapeCooldownUntil) return;

            // Don't log every frame — only log once per cooldown window
            NovaLogger.debugLog("BLOCK_ESCAPE: Stuck during building -- teleporting to next build target");
            boolean escaped = false;
            // Try to get next blueprint block target
            TaskExecutor.Blueprint currentBlueprint = bs.getCurrentBlueprint();
            class_2338 blueprintOrigin = bs.getBlueprintOrigin();
            int blueprintBlockIndex = bs.getBlueprintBlockIndex();
            // The index must still be inside the blueprint, or the next block cannot be read.
            if (currentBlueprint != null && blueprintOrigin != null
                    && blueprintBlockIndex < currentBlueprint.blockCount) {
                int[] rel = currentBlueprint.blocks.get(blueprintBlockIndex);
                class_2338 nextTarget = blueprintOrigin.method_10069(rel[0], rel[1], rel[2]);
                double nx = nextTarget.method_10263() + 0.5;
                // The +2.5 puts her 2 blocks toward +z from the target block's centre.
                double nz = nextTarget.method_10260() + 2.5;
                double gy = NovaWorldUtils.findGroundY(client.field_1687, new class_2338((int)nx, blueprintOrigin.method_10264(), (int)nz));
                if (gy > 0) {
                    companion.method_5814(nx, gy, nz);
                    escaped = true;
                }
            }
            // Fallback: teleport in front of build site
            if (!escaped && blueprintOrigin != null) {
                double ox = blueprintOrigin.method_10263() + 0.5;
                // Example: origin (10, 64, 20) gives (10.5, 17.5), three blocks toward -z of the
                // origin centre.
                double oz = blueprintOrigin.method_10260() + 0.5 - 3.0;
                double gy = NovaWorldUtils.findGroundY(client.field_1687, new class_2338((int)ox, blueprintOrigin.method_10264(), (int)oz));
                if (gy > 0) {
                    companion.method_5814(ox, gy, oz);
                    escaped = true;
                }
            }
            if (!escaped) {
                // Last resort: safe teleport to player
                ctx.safeTeleportToPlayer(client, companion);
            }
            lastEscapePos = null;
            escapeRepeatCount = 0;
            // 40 ticks is about 2 s. The cooldown is set whichever of the three teleports was
            // used.
            buildEscapeCooldownUntil = globalTick + 40; // 2 second cooldown to prevent rapid repeats
            return;
        }

        // Nova is inside a solid block — record for telemetry
        TelemetryManager.recordBlockEscape();
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("BLOCK_ESCAPE: Nova inside solid block at " + feet.method_23854()
                + " feet=" + feetState.method_26204() + " head=" + headState.method_26204());
        }

        // ── Total escape counter ──
        // Reset the counter once the 30-second window has passed. Cooldowns are left untouched.
        totalEscapesRecent++;
        // Uses a 600-tick (30 s) window. The count is bumped first, so a reset sets it to 1 to
        // include this escape. Example: first at tick 1000, then escapes at 1200 and 1500 reach 3.
        // An escape at 1700 restarts the count at 1.
        if (globalTick - firstEscapeTick > 600) {
            totalEscapesRecent = 1;
            firstEscapeTick = globalTick;
            // Cooldowns are NOT reset — they protect against immediate re-entry
        }
        // Raise threshold during tunnel digging — terrain escapes are common there
        boolean isMining = (ctx.getSystem("mining") != null && ((MiningSystem) ctx.getSystem("mining")).isTunnelDigging());
        // Fixed thresholds of 6 while tunnel digging and 3 otherwise. The configured loop
        // threshold is not used for this total.
        int escapeThreshold = isMining ? 6 : 3;
        if (totalEscapesRecent >= escapeThreshold) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("BLOCK_ESCAPE: Too many escapes (" + totalEscapesRecent + "/" + escapeThreshold + " in 30 seconds) -- teleporting to player and blacklisting area");
            }
            totalEscapesRecent = 0;
            firstEscapeTick = globalTick;

            // Blacklist 5x5 area around stuck position
            for (int dx = -2; dx <= 2; dx++) {
                // Marks the 25 feet-level cells around the stuck spot, stamped with the current
                // tick, in the movement system's hole-avoid map.
                for (int dz = -2; dz <= 2; dz++) {
                    ((MovementSystem) ctx.getSystem("movement")).getHoleAvoidFailedPositions().put(feet.method_10069(dx, 0, dz), globalTick);
                }
            }

            // Mining rescue — one-shot teleport before giving up during an active dig.
            // Teleport Nova to the last safe position and blacklist the 3x3x3 around her
            // to break out. If already attempted once, hard-stop the dig via recoverFromError().
            if (isMining) {
                MiningSystem ms = (MiningSystem) ctx.getSystem("mining");
                // Falls back from the last finished mine position, to the last mined one, to the
                // tunnel entrance.
                class_2338 lastGood = ms.getLastFinishedMinePos();
                if (lastGood == null) lastGood = ms.getLastMinedPos();
                if (lastGood == null) lastGood = ms.getTunnelEntrance();

                // The else branch runs both when the rescue was already used and when no fallback
                // position exists. In either case the dig is stopped.
                if (lastGood != null && !miningRescueAttempted) {
                    miningRescueAttempted = true;
                    // Blacklist the 3x3x3 around Nova so she doesn't loop back
                    Set<Long> bl = ms.getWaterProtectBlacklist();
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dy = -1; dy <= 1; dy++)
                                bl.add(feet.method_10069(dx, dy, dz).method_10063());

                    // Teleport to floor level so Nova is walking, not floating
                    double gy = NovaWorldUtils.findGroundY(client.field_1687, lastGood);
                    double placeY = (gy > 0) ? gy : lastGood.method_10264();
                    companion.method_5814(lastGood.method_10263() + 0.5, placeY, lastGood.method_10260() + 0.5);
                    companion.method_18800(0, 0.3, 0); // hop up to clear ground
                    companion.stopNavigating();
                    lastEscapePos = null;
                    escapeRepeatCount = 0;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: Mining rescue — teleported to lastMined " + lastGood.method_23854() + " and blacklisted 3x3x3 around " + feet.method_23854());
                    return;
                } else {
                    // Rescue already attempted — hard stop; do not auto-resume
                    ms.recoverFromError();
                    // Re-arms the one-shot rescue so a later dig gets its own attempt.
                    miningRescueAttempted = false;
                    HudMessageManager.addHudMessage("Too many stuck blocks — stopping the dig. Bring me to better terrain.",
                        HudMessageManager.MessageType.SPOKEN);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: Mining aborted — rescue already attempted, recoverFromError called");
                    // Fall through to safeTeleportToPlayer so Nova is at least safe
                }
            }

            // Reached after a mining abort as well as in the non-mining case.
            ctx.safeTeleportToPlayer(client, companion);
            return;
        }

        // ── Loop detection ──
        // If Nova is at the exact same position as last escape, she's in an unfixable hole.
        // After N consecutive escapes at the same spot, teleport to player.
        if (feet.equals(lastEscapePos)) {
            escapeRepeatCount++;
            // With the default threshold of 3, the teleport fires on the third consecutive escape
            // attempt from the same feet position.
            if (escapeRepeatCount >= TaskExecutor.gcfg().escapeLoopThreshold) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: Infinite loop detected (" + escapeRepeatCount + " repeats at " + feet.method_23854() + ") -- escalating to safeTeleportToPlayer");
                lastEscapePos = null;
                escapeRepeatCount = 0;
                ctx.safeTeleportToPlayer(client, companion);
                return;
            }
        } else {
            // Nova moved to a new position -- reset counter
            lastEscapePos = feet;
            // Starts at 1 because this attempt is the first at the new position.
            escapeRepeatCount = 1;
        }

        // Search for nearest air ring by ring (closest to farthest)
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Keeps only cells on the ring's edge: 8 at radius 1 and 32 at radius 4, so up
                    // to 80 columns are checked at 4 heights each.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue; // Only check the ring
                    for (int dy = 0; dy <= 3; dy++) { // dy=0 is feet-level, dy=3 is 3 blocks above (for treetop escape)
                        class_2338 esc = feet.method_10069(dx, dy, dz);
                        // Both cells must be truly air here; unlike the door teleport, walkthrough
                        // blocks do not count.
                        if (client.field_1687.method_8320(esc).method_26215() && client.field_1687.method_8320(esc.method_10084()).method_26215()) {
                            // Place Nova on the ground below the escape position
                            double gy = NovaWorldUtils.findGroundY(client.field_1687, esc);
                            // Fall back to the escape block's Y if ground check fails
                            double placeY = (gy > 0) ? gy : esc.method_10264();
                            companion.method_5814(esc.method_10263() + 0.5, placeY, esc.method_10260() + 0.5);
                            companion.method_18800(0, 0.3, 0); // hop up to clear ground
                            companion.stopNavigating();
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: Escaped to " + esc.method_23854() + " placeY=" + String.format("%.1f", placeY));

                            // Reset escape position tracking on new successful escape
                            if (!esc.equals(lastEscapePos)) {
                                lastEscapePos = null; // Will reset on next check
                                escapeRepeatCount = 0;
                            }
                            // Suppress camera snaps briefly so they don't undo the escape position
                            blockEscapeMoveCooldownUntil = globalTick + 40; // 2 seconds

                            // Save pre-escape position with a memory cooldown
                            // to prevent immediate re-entry.
                            // 5s while mining wood, 30s otherwise
                            blockEscapeOrigin = feet;
                            // Remembers the block she escaped from so callers can avoid walking
                            // straight back into it until the guard expires.
                            boolean miningWood = tasks != null && tasks.getMiningSystem() != null && tasks.getMiningSystem().isMiningWood();
                            // At 20 ticks per second this is 5 s (100 ticks) while mining wood and
                            // 30 s (600 ticks) otherwise.
                            blockEscapeOriginCooldownUntil = globalTick + (miningWood ? 100 : 600); // 5s for trees, 30s for normal
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: 40-tick move cooldown + " + (miningWood ? "100" : "600") + "-tick re-entry guard at " + feet.method_23854());
                            return;
                        }
                    }
                }
            }
        }

        // Nova is fully enclosed by solid blocks in a 4-block radius.
        // During active mining, break her column instead of teleporting to the player,
        // then give her a small upward velocity so she floats clear.
        boolean isMining2 = ctx.getSystem("mining") != null
                          && ((MiningSystem) ctx.getSystem("mining")).isTunnelDigging();
        if (isMining2) {
            class_2338 novaFeet = companion.method_24515();
            // Break Nova's column (feet block and two above) to carve out headroom
            int broken = 0;
            // Breaks the feet block and the two above it, skipping air. broken counts only the
            // breaks the server call reported as done.
            for (int dy = 0; dy <= 2; dy++) {
                class_2338 p = novaFeet.method_10086(dy);
                if (!client.field_1687.method_8320(p).method_26215()) {
                    if (tasks.breakBlockServerSide(client, p)) broken++;
                }
            }
            // Give her a gentle upward nudge so she clears any remaining edge blocks
            companion.method_18800(0, 0.4, 0);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("BLOCK_ESCAPE: Fully enclosed during mining — broke " + broken + " blocks of Nova's column instead of TP to player");
            lastEscapePos = null;
            escapeRepeatCount = 0;
            // Shorter than the 40-tick cooldown after a normal escape.
            blockEscapeMoveCooldownUntil = globalTick + 20; // 1s
            return;
        }

        // No nearby air -- safe teleport to player (non-mining context)
        NovaLogger.debugLog("BLOCK_ESCAPE: No nearby air in 4-block radius -- calling safeTeleportToPlayer");
        lastEscapePos = null;
        escapeRepeatCount = 0;
        ctx.safeTeleportToPlayer(client, companion);
    }
}
