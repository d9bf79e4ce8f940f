/*
 * Builds redstone contraptions and wiring by sending setblock server commands through the shared
 * NovaContext, and returns a chat reply string for each request. buildPistonDoor,
 * buildRedstoneClock, startRedstoneLine and wireSourceToTarget refuse, placing nothing, when the
 * client's field_1724 or field_1687 is missing or the companion manager does not report admin
 * mode; handleRedstoneHelp answers a non-admin with written tips instead. The two builders pick a
 * base cell from the crosshair hit, the cached companion or the player, then lay a fixed layout
 * turned to the player's yaw. Wiring requests parse a source and target type from the lowercased
 * text, scan the world near the player for matching blocks, and pass both positions to
 * placeRedstonePath. startRedstoneLine uses placeRedstoneLineWithSteps instead, which follows
 * terrain up and down; both walkers switch to a repeater once their count since the last repeater
 * reaches 15.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.TaskExecutor;

import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * RedstoneBuilderSystem — redstone and interactive builds.
 *
 * Handles piston doors, redstone clocks, redstone wiring (lines and
 * source-to-target), and redstone wiring tips.
 */
public class RedstoneBuilderSystem {

    /**
     * Executor handed to the constructor, which reads the shared NovaContext from it.
     */
    private final TaskExecutor tasks;

    // Redstone source/target blocks for auto-detection and wiring
    private static final int REDSTONE_SCAN_RADIUS = 15;
    /**
     * Used by wireSourceToTarget, whose reply quotes 20 blocks; the 15-block radius above is used
     * by handleRedstoneHelp, whose reply quotes 15.
     */
    private static final int REDSTONE_SCAN_RADIUS_EXTENDED = 20;
    /**
     * Default source set, used when the request names no recognised source type; it holds only
     * four button kinds and four plate kinds, so a jungle button, for example, is found only when
     * the request says "button".
     */
    private static final Set<String> REDSTONE_SOURCES = Set.of(
            "minecraft:lever",
            "minecraft:stone_button", "minecraft:oak_button",
            "minecraft:birch_button", "minecraft:spruce_button",
            "minecraft:stone_pressure_plate", "minecraft:oak_pressure_plate",
            "minecraft:light_weighted_pressure_plate", "minecraft:heavy_weighted_pressure_plate",
            "minecraft:tripwire_hook", "minecraft:daylight_detector"
    );
    /**
     * Default target set for requests with no target type; only oak and iron doors and trapdoors
     * are listed here, while the "door" and "trapdoor" cases in getRedstoneTargetBlocks list
     * thirteen kinds each.
     */
    private static final Set<String> REDSTONE_TARGETS = Set.of(
            "minecraft:oak_door", "minecraft:iron_door",
            "minecraft:redstone_lamp",
            "minecraft:piston", "minecraft:sticky_piston",
            "minecraft:dispenser", "minecraft:dropper",
            "minecraft:tnt", "minecraft:note_block",
            "minecraft:oak_trapdoor", "minecraft:iron_trapdoor"
    );

    /**
     * Taken once in the constructor; every world command and debug log in this class goes through
     * it.
     */
    private final NovaContext ctx;

    public RedstoneBuilderSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // =========================================================================
    // Piston Door
    // =========================================================================

    public String buildPistonDoor(class_310 mc) {
        ctx.debugLog("PISTON_DOOR: buildPistonDoor() called");
        // Both field_1724 and field_1687 are read below, so a null in either ends the request
        // before any command is sent.
        if (mc.field_1724 == null || mc.field_1687 == null) return "I can't see the world right now!";

        // Requires admin mode for block placement
        var cm = PriviZaClient.companionManager;
        // A null companionManager counts as not admin, so nothing is built until the manager
        // exists and reports admin mode.
        boolean isAdmin = cm != null && cm.isAdminMode();
        if (!isAdmin) {
            return "I need admin mode to build a piston door! Type the admin code first.";
        }

        // Find base position
        class_2338 basePos;
        // Base cell, in order: method_10084 of the block under the crosshair when the hit type is
        // field_1332; otherwise three steps along dirFromYaw of the player's yaw from the cached
        // companion; otherwise three steps from the player. buildRedstoneClock repeats the same
        // three-way choice.
        if (mc.field_1765 != null &&
                mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            basePos = ((class_3965) mc.field_1765)
                    .method_17777().method_10084();
        } else if (ctx.getCachedCompanion() != null) {
            basePos = ctx.getCachedCompanion().method_24515()
                    .method_10079(TaskExecutor.dirFromYaw(mc.field_1724.method_36454()), 3);
        } else {
            basePos = mc.field_1724.method_24515()
                    .method_10079(TaskExecutor.dirFromYaw(mc.field_1724.method_36454()), 3);
        }

        // Yaw is read again here to orient the layout, whichever branch picked basePos.
        float yaw = mc.field_1724.method_36454();
        String pistonFacingLeft, pistonFacingRight;
        int dxLeft, dzLeft, dxRight, dzRight;

        // The four yaw ranges choose the axis the door spans. Example: yaw 10 takes this branch,
        // so with base (0,64,0) the left piston column is at x=-2 facing east and the right at x=2
        // facing west, both pointing at the base column. Any yaw outside the three tested ranges,
        // including values past ±180, falls to the last branch.
        if (yaw >= -45 && yaw < 45) {
            pistonFacingLeft = "east"; pistonFacingRight = "west";
            dxLeft = -1; dzLeft = 0; dxRight = 1; dzRight = 0;
        } else if (yaw >= 45 && yaw < 135) {
            pistonFacingLeft = "south"; pistonFacingRight = "north";
            dxLeft = 0; dzLeft = -1; dxRight = 0; dzRight = 1;
        } else if (yaw >= -135 && yaw < -45) {
            pistonFacingLeft = "north"; pistonFacingRight = "south";
            dxLeft = 0; dzLeft = 1; dxRight = 0; dzRight = -1;
        } else {
            pistonFacingLeft = "west"; pistonFacingRight = "east";
            dxLeft = 1; dzLeft = 0; dxRight = -1; dzRight = 0;
        }

        // Piston columns sit two steps either side of the base on the chosen axis; the door cells
        // lie one step out, between each piston and the base.
        int bx = basePos.method_10263(), by = basePos.method_10264(), bz = basePos.method_10260();
        int lx = bx + dxLeft * 2, lz = bz + dzLeft * 2;
        int rx = bx + dxRight * 2, rz = bz + dzRight * 2;

        // Place pistons (2 high)
        ctx.executeServerCommand(mc, "setblock " + lx + " " + by + " " + lz + " minecraft:sticky_piston[facing=" + pistonFacingLeft + "]");
        // Each piston column is two cells tall, at by and by+1, so both halves of the door column
        // move together.
        ctx.executeServerCommand(mc, "setblock " + rx + " " + by + " " + rz + " minecraft:sticky_piston[facing=" + pistonFacingRight + "]");
        ctx.executeServerCommand(mc, "setblock " + lx + " " + (by+1) + " " + lz + " minecraft:sticky_piston[facing=" + pistonFacingLeft + "]");
        ctx.executeServerCommand(mc, "setblock " + rx + " " + (by+1) + " " + rz + " minecraft:sticky_piston[facing=" + pistonFacingRight + "]");

        // Door blocks, 2 tall, beside each piston
        int dlx = bx + dxLeft, dlz = bz + dzLeft;
        int drx = bx + dxRight, drz = bz + dzRight;
        // With yaw 10 and base (0,64,0), these four stones land at x=-1 and x=1, y 64 and 65,
        // leaving the base column x=0 open.
        ctx.executeServerCommand(mc, "setblock " + dlx + " " + by + " " + dlz + " minecraft:stone");
        ctx.executeServerCommand(mc, "setblock " + dlx + " " + (by+1) + " " + dlz + " minecraft:stone");
        ctx.executeServerCommand(mc, "setblock " + drx + " " + by + " " + drz + " minecraft:stone");
        ctx.executeServerCommand(mc, "setblock " + drx + " " + (by+1) + " " + drz + " minecraft:stone");

        // Redstone wiring under pistons and center
        ctx.executeServerCommand(mc, "setblock " + lx + " " + (by-1) + " " + lz + " minecraft:redstone_wire");
        // Dust goes one level below by, under each piston column and under the base; the cells
        // between them at by-1 are not set here.
        ctx.executeServerCommand(mc, "setblock " + rx + " " + (by-1) + " " + rz + " minecraft:redstone_wire");
        ctx.executeServerCommand(mc, "setblock " + bx + " " + (by-1) + " " + bz + " minecraft:redstone_wire");

        // Lever one block beyond the right piston
        int leverX = bx + dxRight * 3, leverZ = bz + dzRight * 3;
        // One step past the right piston on the same axis: yaw 10 with base x 0 puts the lever at
        // x=3, at height by, mounted with face=floor.
        ctx.executeServerCommand(mc, "setblock " + leverX + " " + by + " " + leverZ + " minecraft:lever[face=floor]");

        // The guard skips building the coordinate string when debug logging is off.
        if (NovaLogger.isDebugEnabled()) ctx.debugLog("PISTON_DOOR: Built at " + bx + "," + by + "," + bz);
        // The reply is fixed; nothing here checks the outcome of the setblock commands.
        return "Built a 2x1 piston door! Flip the lever to open and close it. The sticky pistons will pull the door blocks apart.";
    }

    // =========================================================================
    // Redstone Clock
    // =========================================================================

    public String buildRedstoneClock(class_310 mc) {
        ctx.debugLog("REDSTONE_CLOCK: buildRedstoneClock() called");
        // Same world and admin checks as buildPistonDoor, in the same order, so a missing world is
        // reported before the admin refusal.
        if (mc.field_1724 == null || mc.field_1687 == null) return "I can't see the world right now!";

        // Requires admin mode for block placement
        var cm = PriviZaClient.companionManager;
        boolean isAdmin = cm != null && cm.isAdminMode();
        if (!isAdmin) {
            return "I need admin mode to build a redstone clock! Type the admin code first.";
        }

        // Find base position
        class_2338 basePos;
        // Same base-cell choice as buildPistonDoor: crosshair hit, then cached companion, then
        // player, the last two three steps along the yaw direction.
        if (mc.field_1765 != null &&
                mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            basePos = ((class_3965) mc.field_1765)
                    .method_17777().method_10084();
        } else if (ctx.getCachedCompanion() != null) {
            basePos = ctx.getCachedCompanion().method_24515()
                    .method_10079(TaskExecutor.dirFromYaw(mc.field_1724.method_36454()), 3);
        } else {
            basePos = mc.field_1724.method_24515()
                    .method_10079(TaskExecutor.dirFromYaw(mc.field_1724.method_36454()), 3);
        }

        int bx = basePos.method_10263(), by = basePos.method_10264(), bz = basePos.method_10260();
        float yaw = mc.field_1724.method_36454();
        int dx, dz;
        String forwardFacing, backwardFacing;

        // Forward step (dx,dz) per yaw range; the second row sits one step along (dz,dx). Yaw 0
        // gives forward +z with the side row at +x; yaw 90 gives forward -x with the side row at
        // -z. backwardFacing is the opposite of forwardFacing in each branch.
        if (yaw >= -45 && yaw < 45)       { dx = 0; dz = 1;  forwardFacing = "south"; backwardFacing = "north"; }
        else if (yaw >= 45 && yaw < 135)   { dx = -1; dz = 0; forwardFacing = "west";  backwardFacing = "east";  }
        else if (yaw >= -135 && yaw < -45) { dx = 1; dz = 0;  forwardFacing = "east";  backwardFacing = "west";  }
        else                               { dx = 0; dz = -1; forwardFacing = "north"; backwardFacing = "south"; }

        // Solid base under both rows
        for (int i = 0; i < 8; i++) {
            // Eight support cells sit at by-1 under forward offsets 0 to 3 in two rows, the second
            // row one step to the side (dz, dx); only cells failing method_26212 are replaced.
            int px = bx + dx * (i % 4) + dz * (i / 4), pz = bz + dz * (i % 4) + dx * (i / 4);
            // Support is checked against the world as field_1687 reports it now, before any of the
            // circuit commands below are sent.
            var belowState = mc.field_1687.method_8320(new class_2338(px, by - 1, pz));
            if (!belowState.method_26212(mc.field_1687, new class_2338(px, by - 1, pz))) {
                ctx.executeServerCommand(mc, "setblock " + px + " " + (by-1) + " " + pz + " minecraft:stone");
            }
        }

        // Clock circuit, a loop: torch → wire → repeater → wire → wire → wire → repeater → block → torch
        ctx.executeServerCommand(mc, "setblock " + bx + " " + by + " " + bz + " minecraft:redstone_wire");
        // A repeater's facing names its input side. Out along the first row: dust at 0, repeater fed
        // from 0 at 1, dust at 2 and 3; back along the side row: dust at 3, repeater fed from 3 at 2,
        // a stone at 1 that it powers, and the wall torch at 0 hanging on that stone. With yaw 0 and
        // base (0,by,0): dust z0, repeater z1 north, dust z2 and z3, then at x1 dust z3, repeater z2
        // south, stone z1 and the torch z0, which the powered stone turns off.
        ctx.executeServerCommand(mc, "setblock " + (bx+dx) + " " + by + " " + (bz+dz) + " minecraft:repeater[facing=" + backwardFacing + ",delay=2]");
        ctx.executeServerCommand(mc, "setblock " + (bx+dx*2) + " " + by + " " + (bz+dz*2) + " minecraft:redstone_wire");
        ctx.executeServerCommand(mc, "setblock " + (bx+dx*2+dz) + " " + by + " " + (bz+dz*2+dx) + " minecraft:repeater[facing=" + forwardFacing + ",delay=2]");
        ctx.executeServerCommand(mc, "setblock " + (bx+dx*3) + " " + by + " " + (bz+dz*3) + " minecraft:redstone_wire");
        ctx.executeServerCommand(mc, "setblock " + (bx+dx*3+dz) + " " + by + " " + (bz+dz*3+dx) + " minecraft:redstone_wire");
        ctx.executeServerCommand(mc, "setblock " + (bx+dx+dz) + " " + by + " " + (bz+dz+dx) + " minecraft:stone");
        ctx.executeServerCommand(mc, "setblock " + (bx+dz) + " " + by + " " + (bz+dx) + " minecraft:redstone_wall_torch[facing=" + backwardFacing + "]");

        if (NovaLogger.isDebugEnabled()) ctx.debugLog("REDSTONE_CLOCK: Built at " + bx + "," + by + "," + bz);
        // Fixed reply, like the piston door; the outcome of the commands is not checked.
        return "Built a redstone clock! It'll pulse on and off continuously. You can tap redstone dust off the sides to power things. Break the redstone torch to stop it.";
    }

    // =========================================================================
    // Redstone Source-to-Target Wiring
    // =========================================================================

    /**
     * Handle redstone wiring requests. Detects sources (levers, buttons)
     * and targets (doors, lamps, pistons) from context, then places
     * connecting redstone if admin and blocks are found nearby.
     */
    public String handleRedstoneHelp(class_310 mc, String request) {
        // Lowercased once so every substring test in the two parsers is case-insensitive.
        String lower = request.toLowerCase();
        var cm = PriviZaClient.companionManager;
        boolean isAdmin = cm != null && cm.isAdminMode();

        // This check comes after the admin flag is read but before the tips branch, so a non-admin
        // with no world gets this message rather than tips.
        if (mc.field_1724 == null || mc.field_1687 == null) return "I can't see the world right now!";

        // Either type may be null when no keyword matches; null selects the full default block set
        // and the generic wording in the replies below.
        String sourceType = parseRedstoneSource(lower);
        String targetType = parseRedstoneTarget(lower);

        if (!isAdmin) {
            return getRedstoneTips(sourceType, targetType);
        }

        // Admin mode: try to find source + target and wire them
        class_2338 playerPos = mc.field_1724.method_24515();
        // Both scans centre on the player's method_24515 position and each returns its own nearest
        // match, so source and target are not picked as a pair.
        class_2338 sourcePos = findNearbyBlock(mc, playerPos, REDSTONE_SCAN_RADIUS,
                getRedstoneSourceBlocks(sourceType));
        class_2338 targetPos = findNearbyBlock(mc, playerPos, REDSTONE_SCAN_RADIUS,
                getRedstoneTargetBlocks(targetType));

        // Both-missing is tested first so that each single-missing reply can say the other block
        // was found.
        if (sourcePos == null && targetPos == null) {
            return "I can't find a " + (sourceType != null ? sourceType : "lever/button") +
                    " or a " + (targetType != null ? targetType : "door/lamp") +
                    " within 15 blocks. Place them first and I'll wire them up!";
        }
        if (sourcePos == null) {
            return "I found a target but can't find a " +
                    (sourceType != null ? sourceType : "lever/button/pressure plate") +
                    " nearby. Place one and try again!";
        }
        if (targetPos == null) {
            return "I found the source but can't find a " +
                    (targetType != null ? targetType : "door/lamp/piston") +
                    " nearby. Place one and try again!";
        }

        // Straight distance including the Y difference. Example: source (0,64,0) to target
        // (30,64,40) is 50.0 and accepted, since only more than 50 is refused; (30,64,41) is about
        // 50.8, refused and reported as 50 after the int cast.
        double distance = Math.sqrt(sourcePos.method_10262(targetPos));
        if (distance > 50) {
            return "Those are too far apart for redstone! They're " + (int) distance +
                    " blocks apart — max 50 blocks.";
        }

        // Zero means no cell on the path nor the midpoint passed method_26215, or the two blocks
        // are too close for any cell between them.
        int placed = placeRedstonePath(mc, sourcePos, targetPos);
        if (placed > 0) {
            if (NovaLogger.isDebugEnabled())
                ctx.debugLog("REDSTONE: Wired " + placed + " redstone dust from " +
                        sourcePos.method_23854() + " to " + targetPos.method_23854());
            return "Done! Wired " + placed + " redstone dust from the " +
                    (sourceType != null ? sourceType : "source") + " to the " +
                    (targetType != null ? targetType : "target") + "!";
        } else {
            return "Hmm, I couldn't place a redstone path there. The terrain might be too uneven.";
        }
    }

    /**
     * Start a redstone line from Nova to the player's selected block.
     * Like fill or build — player selects target block, Nova places redstone there.
     */
    public String startRedstoneLine(class_310 mc) {
        ctx.debugLog("REDSTONE_LINE: startRedstoneLine() called");
        if (mc.field_1724 == null || mc.field_1687 == null) return "I can't see the world right now!";

        var cm = PriviZaClient.companionManager;
        boolean isAdmin = cm != null && cm.isAdminMode();
        if (!isAdmin) {
            return "I need admin mode to place redstone! Type the admin code first, then try again.";
        }

        // Need player to be looking at a block
        if (mc.field_1765 == null ||
                mc.field_1765.method_17783() != class_239.class_240.field_1332) {
            // Unlike the builders, this needs a crosshair hit; there is no fallback target.
            return "Look at a block and I'll run a redstone line from me to it!";
        }

        // The hit block's own position, not method_10084 of it as in the builders; the walker
        // stops one step short of it on each axis.
        class_2338 targetPos = ((class_3965) mc.field_1765).method_17777();

        // Nova's position = cached companion position or 2 blocks ahead of the player
        class_2338 novaPos = null;
        // Start point: the cached companion's position, otherwise two steps ahead of the player
        // along dirFromYaw of the player's yaw.
        if (ctx.getCachedCompanion() != null) {
            novaPos = ctx.getCachedCompanion().method_24515();
        } else if (mc.field_1724 != null) {
            class_2338 playerPos = mc.field_1724.method_24515();
            novaPos = playerPos.method_10079(TaskExecutor.dirFromYaw(mc.field_1724.method_36454()), 2);
        }
        if (novaPos == null) {
            return "I don't know where I am! Try summoning me first.";
        }

        if (NovaLogger.isDebugEnabled())
            ctx.debugLog("REDSTONE_LINE: Nova at " + novaPos.method_23854() +
                    ", target at " + targetPos.method_23854());

        // Both limits apply to the straight distance: two cells touching on one axis give 1.0 and
        // one diagonal step gives about 1.41, both refused; over 50 is also refused.
        double distance = Math.sqrt(novaPos.method_10262(targetPos));
        if (distance > 50) {
            return "That's " + (int) distance + " blocks away — too far for a redstone line! Max 50 blocks.";
        }
        if (distance < 2) {
            return "That's right next to me! Place redstone dust by hand for short runs.";
        }

        // Place redstone in a straight line from Nova to target, with repeaters
        int placed = placeRedstoneLineWithSteps(mc, novaPos, targetPos);
        // The count comes from placeRedstoneLineWithSteps, where a step up counts 2, so it can
        // exceed the number of cells walked; the length quoted is the straight distance truncated.
        if (placed > 0) {
            if (NovaLogger.isDebugEnabled())
                ctx.debugLog("REDSTONE_LINE: Placed " + placed + " blocks from " +
                        novaPos.method_23854() + " to " + targetPos.method_23854());
            return "Done! Placed " + placed + " redstone blocks in a line to the target block. " +
                    (int) distance + " blocks long!";
        }
        return "Couldn't place redstone there — the terrain might be too rough or blocked.";
    }

    /**
     * Wire a source to a target. Uses crosshair for target if applicable,
     * scans for source.
     */
    public String wireSourceToTarget(class_310 mc, String request) {
        if (NovaLogger.isDebugEnabled()) ctx.debugLog("WIRE_RAYCAST: wireSourceToTarget() called — request: " + request);
        if (mc.field_1724 == null || mc.field_1687 == null) return "I can't see the world right now!";

        var cm = PriviZaClient.companionManager;
        boolean isAdmin = cm != null && cm.isAdminMode();
        if (!isAdmin) {
            return "I need admin mode to place redstone! Type the admin code first.";
        }

        // Get positions
        class_2338 sourcePos = null, targetPos = null;
        String lower = request.toLowerCase();

        // Try to identify source and target types
        String sourceType = parseRedstoneSource(lower);
        String targetType = parseRedstoneTarget(lower);

        // If player is looking at a valid target type block, use as target
        if (mc.field_1765 != null &&
                mc.field_1765.method_17783() == class_239.class_240.field_1332) {
            // The crosshair block becomes the target only when its field_41175.method_10221 id
            // string is in the set for the parsed type; saying "lamp" while looking at a door
            // ignores the door and falls through to the scan for lamps.
            class_2338 hitPos = ((class_3965) mc.field_1765).method_17777();
            String blockId = class_7923.field_41175.method_10221(
                    mc.field_1687.method_8320(hitPos).method_26204()).toString();
            Set<String> targetBlocks = getRedstoneTargetBlocks(targetType);
            if (targetBlocks.contains(blockId)) {
                targetPos = hitPos;
            }
        }

        // Both scans centre on the player, not on the crosshair hit, and use the 20-block radius.
        class_2338 playerPos = mc.field_1724.method_24515();
        if (targetPos == null) {
            // No target from raycast, scan for one
            targetPos = findNearbyBlock(mc, playerPos, REDSTONE_SCAN_RADIUS_EXTENDED,
                    getRedstoneTargetBlocks(targetType));
        }
        // Scan for source
        sourcePos = findNearbyBlock(mc, playerPos, REDSTONE_SCAN_RADIUS_EXTENDED,
                getRedstoneSourceBlocks(sourceType));

        // Same three failure cases as handleRedstoneHelp, in the same order, quoting the 20-block
        // radius.
        if (sourcePos == null && targetPos == null) {
            return "I can't find a " + (sourceType != null ? sourceType : "lever/button") +
                    " or a " + (targetType != null ? targetType : "door/lamp") +
                    " within 20 blocks!";
        }
        if (sourcePos == null) {
            return "Found the target but no " + (sourceType != null ? sourceType : "lever/button") +
                    " nearby!";
        }
        if (targetPos == null) {
            return "Found the source but no " + (targetType != null ? targetType : "door/lamp") +
                    " nearby!";
        }

        // Same 50-block cap as the other wiring paths, measured between the two found positions.
        double distance = Math.sqrt(sourcePos.method_10262(targetPos));
        if (distance > 50) {
            return "Those are " + (int) distance + " blocks apart — too far! Max 50 blocks.";
        }

        // The path is laid at the source's Y along X then Z, as in handleRedstoneHelp.
        int placed = placeRedstonePath(mc, sourcePos, targetPos);
        if (placed > 0) {
            if (NovaLogger.isDebugEnabled())
                ctx.debugLog("WIRE_RAYCAST: Wired " + placed + " blocks from " +
                        sourcePos.method_23854() + " to " + targetPos.method_23854());
            return "Done! Wired " + placed + " redstone from the " +
                    (sourceType != null ? sourceType : "source") + " to the " +
                    (targetType != null ? targetType : "target") +
                    "! Signal boosted with repeaters every 15 blocks.";
        }
        return "Couldn't wire there — terrain might be too rough or blocked.";
    }

    // =========================================================================
    // Redstone Parser Helpers
    // =========================================================================

    private String parseRedstoneSource(String lower) {
        // The first match wins in this order, so "press the button to pull the lever" yields
        // "lever". "plate" alone also matches, and "sensor" maps to daylight_detector.
        if (lower.contains("lever")) return "lever";
        if (lower.contains("button")) return "button";
        if (lower.contains("pressure plate") || lower.contains("plate")) return "pressure_plate";
        if (lower.contains("tripwire")) return "tripwire";
        if (lower.contains("daylight") || lower.contains("sensor")) return "daylight_detector";
        return null;
    }

    private String parseRedstoneTarget(String lower) {
        // "trapdoor" and "trap door" both contain "door", hence the exclusion; a request naming a
        // door and a trapdoor yields "trapdoor". "door" is tested before "lamp", so "door and
        // lamp" yields "door".
        if (lower.contains("door") && !lower.contains("trapdoor") && !lower.contains("trap door")) return "door";
        if (lower.contains("trapdoor") || lower.contains("trap door")) return "trapdoor";
        if (lower.contains("lamp")) return "lamp";
        if (lower.contains("piston")) return "piston";
        if (lower.contains("dispenser")) return "dispenser";
        if (lower.contains("dropper")) return "dropper";
        if (lower.contains("tnt")) return "tnt";
        if (lower.contains("note block") || lower.contains("noteblock")) return "note_block";
        // Callers treat null as "any target" and fall back to REDSTONE_TARGETS.
        return null; // No specific target detected
    }

    /**
     * Null and any unrecognised type both fall back to REDSTONE_SOURCES; the "button" case covers
     * 14 button kinds, far more than the default set holds.
     */
    private Set<String> getRedstoneSourceBlocks(String sourceType) {
        if (sourceType == null) return getAllRedstoneSources();
        return switch (sourceType) {
            case "lever" -> Set.of("minecraft:lever");
            case "button" -> Set.of("minecraft:stone_button", "minecraft:oak_button",
                    "minecraft:birch_button", "minecraft:spruce_button",
                    "minecraft:jungle_button", "minecraft:acacia_button",
                    "minecraft:dark_oak_button", "minecraft:pale_oak_button",
                    "minecraft:mangrove_button", "minecraft:cherry_button",
                    "minecraft:bamboo_button", "minecraft:polished_blackstone_button",
                    "minecraft:crimson_button", "minecraft:warped_button");
            case "pressure_plate" -> Set.of("minecraft:stone_pressure_plate", "minecraft:oak_pressure_plate",
                    "minecraft:light_weighted_pressure_plate", "minecraft:heavy_weighted_pressure_plate");
            case "tripwire" -> Set.of("minecraft:tripwire_hook");
            case "daylight_detector" -> Set.of("minecraft:daylight_detector");
            default -> getAllRedstoneSources();
        };
    }

    /**
     * Returns the shared Set.of constant, which cannot be modified, so callers only read it.
     */
    private Set<String> getAllRedstoneSources() {
        return REDSTONE_SOURCES;
    }

    /**
     * Mirrors getRedstoneSourceBlocks: null or an unknown type gives REDSTONE_TARGETS, and "door"
     * and "trapdoor" cover more kinds than that default.
     */
    private Set<String> getRedstoneTargetBlocks(String targetType) {
        if (targetType == null) return getAllRedstoneTargets();
        return switch (targetType) {
            case "door" -> Set.of("minecraft:oak_door", "minecraft:iron_door",
                    "minecraft:birch_door", "minecraft:spruce_door",
                    "minecraft:jungle_door", "minecraft:acacia_door",
                    "minecraft:dark_oak_door", "minecraft:pale_oak_door",
                    "minecraft:mangrove_door", "minecraft:cherry_door",
                    "minecraft:bamboo_door", "minecraft:crimson_door",
                    "minecraft:warped_door");
            case "trapdoor" -> Set.of("minecraft:oak_trapdoor", "minecraft:iron_trapdoor",
                    "minecraft:birch_trapdoor", "minecraft:spruce_trapdoor",
                    "minecraft:jungle_trapdoor", "minecraft:acacia_trapdoor",
                    "minecraft:dark_oak_trapdoor", "minecraft:pale_oak_trapdoor",
                    "minecraft:mangrove_trapdoor", "minecraft:cherry_trapdoor",
                    "minecraft:bamboo_trapdoor", "minecraft:crimson_trapdoor",
                    "minecraft:warped_trapdoor");
            case "lamp" -> Set.of("minecraft:redstone_lamp");
            case "piston" -> Set.of("minecraft:piston", "minecraft:sticky_piston");
            case "dispenser" -> Set.of("minecraft:dispenser");
            case "dropper" -> Set.of("minecraft:dropper");
            case "tnt" -> Set.of("minecraft:tnt");
            case "note_block" -> Set.of("minecraft:note_block");
            default -> getAllRedstoneTargets();
        };
    }

    private Set<String> getAllRedstoneTargets() {
        return REDSTONE_TARGETS;
    }

    /**
     * Scan a box around center for any block matching the given IDs.
     * Returns the closest match, or null if none found.
     */
    private class_2338 findNearbyBlock(class_310 mc,
                                      class_2338 center, int radius, Set<String> blockIds) {
        // Stays null when no cell in the box matches, which callers report as not found.
        class_2338 closest = null;
        double closestDist = Double.MAX_VALUE;

        // The box spans -radius..radius on X and Z but a fixed -5..5 on Y, so radius 15 reads
        // 31×31×11 = 10,571 block states and radius 20 reads 41×41×11 = 18,491; each wiring
        // request calls this twice.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -5; y <= 5; y++) {  // Limited Y scan
                for (int z = -radius; z <= radius; z++) {
                    class_2338 pos = center.method_10069(x, y, z);
                    class_2960 blockId = class_7923.field_41175.method_10221(
                            mc.field_1687.method_8320(pos).method_26204());
                    // Matching is on the registry id string, such as "minecraft:lever", which is
                    // why the sets hold full ids.
                    if (blockIds.contains(blockId.toString())) {
                        double dist = center.method_10262(pos);
                        // The strict comparison keeps the first of equally near matches, which by
                        // loop order is the one with the lowest x, then y, then z offset.
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = pos;
                        }
                    }
                }
            }
        }
        return closest;
    }

    /**
     * Place redstone dust in a path from source to target.
     * Uses repeaters every 15 blocks for signal boost.
     */
    public int placeRedstonePath(class_310 mc,
                              class_2338 source, class_2338 target) {
        // The whole path stays at the source's Y; it does not follow terrain, though
        // placeRedstoneAt adds a stone under any cell whose lower neighbour fails method_26212.
        int y = source.method_10264();
        int placed = 0;
        // Counts successful placements since the last repeater; failed cells add nothing. The
        // first 15 successes are dust, bringing this to 15, so the 16th success is a repeater and
        // resets it to 0.
        int sinceLast = 0;

        // Simple straight-line path: move X first, then Z
        int dx = Integer.signum(target.method_10263() - source.method_10263());
        // Each step is -1, 0 or 1 per axis; the path runs along X to the target's X, then along Z.
        // Example: source (0,64,0), target (3,64,2) writes x=1 and x=2, then the corner (3,64,0),
        // then (3,64,1), stopping before z=2, so four cells at most and neither end cell is
        // written.
        int dz = Integer.signum(target.method_10260() - source.method_10260());

        int x = source.method_10263(), z = source.method_10260();

        // Walk toward target on X axis
        if (dx != 0) {
            // Starting one step out keeps the source block itself from being overwritten.
            x += dx; // Skip source position
            // The loop ends one short of the target's X; when the target is a single step away in
            // X, no X cell is visited at all.
            while (x != target.method_10263()) {
                class_2338 pos = new class_2338(x, y, z);
                boolean isRepeater = sinceLast >= 15;
                if (placeRedstoneAt(mc, pos, isRepeater, dx > 0 ? "east" : "west")) {
                    placed++;
                    sinceLast = isRepeater ? 0 : sinceLast + 1;
                }
                x += dx;
            }
        }

        // Walk toward target on Z axis
        if (dz != 0) {
            // The corner at the target's X and the source's Z is visited only when both axes
            // change; it takes the Z facing because the next leg runs along Z.
            if (dx != 0) {
                // Connect corner
                class_2338 cp = new class_2338(x, y, z);
                if (placeRedstoneAt(mc, cp, sinceLast >= 15, dz > 0 ? "south" : "north")) {
                    placed++;
                    sinceLast = sinceLast >= 15 ? 0 : sinceLast + 1;
                }
            }
            // When dx is 0 this step instead skips the source cell, as the X leg does.
            z += dz; // Skip corner already placed
            while (z != target.method_10260()) {
                class_2338 pos = new class_2338(x, y, z);
                boolean isRepeater = sinceLast >= 15;
                if (placeRedstoneAt(mc, pos, isRepeater, dz > 0 ? "south" : "north")) {
                    placed++;
                    sinceLast = isRepeater ? 0 : sinceLast + 1;
                }
                z += dz;
            }
        }

        // Nothing placed along the axes: try the midpoint
        if (placed == 0) {
            // Integer division truncates toward zero: source (0,64,0) and target (4,64,2) give mid
            // (2,64,1). For neighbours (0,64,0) and (1,64,0) the mid is (0,64,0), equal to the
            // source, so nothing is placed and 0 is returned.
            class_2338 mid = new class_2338((source.method_10263() + target.method_10263()) / 2, y,
                    (source.method_10260() + target.method_10260()) / 2);
            if (!mid.equals(source) && !mid.equals(target)) {
                // Always dust, so the "south" facing is never applied here.
                if (placeRedstoneAt(mc, mid, false, "south")) placed++;
            }
        }

        return placed;
    }

    /**
     * Place a single redstone block (dust or repeater) at a position.
     * Returns true if placed successfully.
     */
    private boolean placeRedstoneAt(class_310 mc,
                                     class_2338 pos, boolean asRepeater, String facing) {
        // method_10074 is the cell below, whose support decides whether a stone is laid first.
        class_2680 posState = mc.field_1687.method_8320(pos);
        class_2680 belowState = mc.field_1687.method_8320(pos.method_10074());

        // The only refusal is a cell failing method_26215; every other case sends commands and
        // returns true, so true means the commands were sent.
        if (!posState.method_26215()) return false;
        // This stone replaces whatever state failed method_26212 in the cell below.
        if (!belowState.method_26212(mc.field_1687, pos.method_10074())) {
            // Place solid block first
            ctx.executeServerCommand(mc, "setblock " + pos.method_10074().method_10263() + " " +
                    pos.method_10074().method_10264() + " " + pos.method_10074().method_10260() + " minecraft:stone");
        }

        // The repeater command sets only its facing, with no delay property, unlike the clock's
        // delay=2.
        if (asRepeater) {
            ctx.executeServerCommand(mc, "setblock " + pos.method_10263() + " " +
                    pos.method_10264() + " " + pos.method_10260() + " minecraft:repeater[facing=" + facing + "]");
        } else {
            ctx.executeServerCommand(mc, "setblock " + pos.method_10263() + " " +
                    pos.method_10264() + " " + pos.method_10260() + " minecraft:redstone_wire");
        }
        return true;
    }

    /**
     * Get tips for wiring redstone when not in admin mode.
     */
    public String getRedstoneTips(String sourceType, String targetType) {
        // Both types may be null here; the generic names stand in for them in the heading line.
        StringBuilder tips = new StringBuilder();
        String src = sourceType != null ? sourceType : "lever or button";
        String tgt = targetType != null ? targetType : "door or lamp";

        tips.append("Here's how to wire a ").append(src).append(" to a ").append(tgt).append(":\n");
        tips.append("1. Place redstone dust in a line on the ground between them.\n");
        tips.append("2. Redstone signal travels up to 15 blocks — add a repeater every 15 blocks for longer runs.\n");
        tips.append("3. Redstone goes up/down 1 block at a time if there's a solid block to step on.\n");

        // Step 4 and the tip depend on the target type; trapdoor shares the door text, and null or
        // any other type falls to the generic branch, which suggests admin mode.
        if ("door".equals(targetType) || "trapdoor".equals(targetType)) {
            tips.append("4. For doors: place the redstone dust right next to the door block.\n");
            tips.append("Tip: Iron doors NEED redstone power — wooden doors can be opened by hand too!");
        } else if ("lamp".equals(targetType)) {
            tips.append("4. Redstone lamps light up when powered — place dust directly adjacent.\n");
            tips.append("Tip: You can hide redstone under the lamp if there's a solid block between!");
        } else if ("piston".equals(targetType)) {
            tips.append("4. Power the piston from any side except the face it pushes.\n");
            tips.append("Tip: Sticky pistons pull blocks back — regular pistons just push!");
        } else {
            tips.append("4. Connect the dust directly to the target block.\n");
            tips.append("Tip: Enable admin mode and I can wire it up for you automatically!");
        }
        return tips.toString();
    }

    /**
     * Place a redstone line from start to end with smart pathing.
     * Handles height changes by placing redstone at different Y levels.
     * Places repeaters every 15 blocks.
     */
    public int placeRedstoneLineWithSteps(class_310 mc,
                                           class_2338 start, class_2338 end) {
        // Counts block commands rather than cells: a step up adds 2, a step down or a level cell
        // adds 1.
        int placed = 0;
        int sinceLast = 0;

        // Step direction on each axis
        int dx = Integer.signum(end.method_10263() - start.method_10263());
        // Same X-then-Z walk as placeRedstonePath, but y is carried forward from each success
        // instead of staying at the start's height.
        int dz = Integer.signum(end.method_10260() - start.method_10260());

        int x = start.method_10263(), z = start.method_10260();
        int y = start.method_10264();
        // Both directions are computed even when an axis does not change; each is used only by its
        // own leg.
        String xDir = dx > 0 ? "east" : "west";
        String zDir = dz > 0 ? "south" : "north";

        // Walk path with height awareness: try same Y first, then +1, then -1
        if (dx != 0) {
            x += dx;
            while (x != end.method_10263()) {
                class_2338 pos = new class_2338(x, y, z);
                boolean isRepeater = sinceLast >= 15;
                int heightResult = placeRedstoneWithHeightCheck(mc, pos, isRepeater, xDir);
                if (heightResult > 0) {
                    placed += heightResult;
                    // sinceLast grows by the height result, so a step up counts two toward the 15
                    // threshold, while placing a repeater resets it to 0.
                    sinceLast = isRepeater ? 0 : sinceLast + heightResult;
                    y = findRedstoneY(mc, pos);
                } else {
                    // A skipped cell leaves y unchanged, so the next cell is tried at the same
                    // height.
                    if (NovaLogger.isDebugEnabled()) ctx.debugLog("REDSTONE_LINE: Skipped pos " + pos.method_23854() + " (blocked)");
                }
                x += dx;
            }
        }

        if (dz != 0) {
            if (dx != 0) {
                // Connect corner
                class_2338 cp = new class_2338(x, y, z);
                // Corner handled as in placeRedstonePath, at the current y and with the Z facing.
                int heightResult = placeRedstoneWithHeightCheck(mc, cp, sinceLast >= 15, zDir);
                if (heightResult > 0) {
                    placed += heightResult;
                    if (sinceLast >= 15) sinceLast = 0;
                    else sinceLast = sinceLast + heightResult;
                    y = findRedstoneY(mc, cp);
                }
            }
            z += dz;
            // The Z leg starts at whatever y the X leg ended on; skipped cells in this leg are not
            // logged.
            while (z != end.method_10260()) {
                class_2338 pos = new class_2338(x, y, z);
                boolean isRepeater = sinceLast >= 15;
                int heightResult = placeRedstoneWithHeightCheck(mc, pos, isRepeater, zDir);
                if (heightResult > 0) {
                    placed += heightResult;
                    sinceLast = isRepeater ? 0 : sinceLast + heightResult;
                    y = findRedstoneY(mc, pos);
                }
                z += dz;
            }
        }

        return placed;
    }

    /**
     * Place redstone at a position, trying same Y first, then elevation changes.
     * For elevation UP: places redstone on top of the solid block at pos,
     * then sets a wall-mounted redstone torch at pos+1.
     * For elevation DOWN: places redstone dust on top of a solid block at pos-1.
     */
    private int placeRedstoneWithHeightCheck(class_310 mc,
                                               class_2338 pos, boolean isRepeater, String facing) {
        // Three tries in order: same level, one up, one down; the first that fits decides.
        class_2680 posState = mc.field_1687.method_8320(pos);
        // This is the same method_26215 test placeRedstoneAt makes, so when the first branch is
        // taken the result is always 1.
        boolean voidPos = posState.method_26215();
        class_2680 belowState = mc.field_1687.method_8320(pos.method_10074());

        // Place at same Y if the block below is solid or already carries redstone wire
        if (voidPos && (belowState.method_26212(mc.field_1687, pos.method_10074()) || belowState.method_26204() == class_2246.field_10091)) {
            return placeRedstoneAt(mc, pos, isRepeater, facing) ? 1 : 0;
        }

        // Try elevation UP: place redstone on top of a solid block
        class_2338 upPos = pos.method_10084();
        // Step up: pos itself passes method_26212 and the cell method_10084 passes method_26215;
        // dust or a repeater goes into that upper cell, then a redstone_wall_torch command is sent
        // at pos's X, Y+1 and Z.
        if (mc.field_1687.method_8320(upPos).method_26215() &&
                mc.field_1687.method_8320(pos).method_26212(mc.field_1687, pos)) {
            if (placeRedstoneAt(mc, upPos, isRepeater, facing)) {
                // Wall-mounted torch at the raised position, facing the travel direction
                ctx.executeServerCommand(mc, "setblock " + pos.method_10263() + " " + (pos.method_10264() + 1) + " " +
                        pos.method_10260() + " minecraft:redstone_wall_torch[facing=" + facing + "]");
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("REDSTONE_LINE: Height change UP at " + pos.method_23854());
                // 2 counts both commands toward placed and toward sinceLast in the caller.
                return 2;
            }
        }

        // Try elevation DOWN: place redstone on top of a solid block below
        class_2338 downPos = pos.method_10074();
        // Step down: the cell below is empty and the cell under that passes method_26212, the same
        // support test placeRedstoneAt makes, so no extra stone is laid.
        if (mc.field_1687.method_8320(downPos).method_26215() &&
                mc.field_1687.method_8320(pos.method_10074().method_10074()).method_26212(mc.field_1687, pos.method_10074().method_10074())) {
            if (placeRedstoneAt(mc, downPos, isRepeater, facing)) {
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("REDSTONE_LINE: Height change DOWN at " + pos.method_23854());
                return 1; // 1 block consumed (drops to lower level)
            }
        }

        // Reached when pos is occupied and the up and down tests both fail; the caller then skips
        // the cell without changing y.
        return 0; // Can't place redstone here
    }

    /**
     * Find the Y level where redstone was placed near this position.
     * Checks same Y, one above, and one below for redstone wire.
     */
    private int findRedstoneY(class_310 mc, class_2338 pos) {
        // Check if redstone is at same level as pos
        if (mc.field_1687.method_8320(pos).method_26204() == class_2246.field_10091) return pos.method_10264();
        // Check one above
        if (mc.field_1687.method_8320(pos.method_10084()).method_26204() == class_2246.field_10091) return pos.method_10264() + 1;
        // Check one below
        if (mc.field_1687.method_8320(pos.method_10074()).method_26204() == class_2246.field_10091) return pos.method_10264() - 1;
        // When none of the three cells holds field_10091, the walk stays at pos's own Y.
        return pos.method_10264();
    }

}
