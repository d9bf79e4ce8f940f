/*
 * Drives two multi-step construction jobs for the companion, a 14-block obsidian frame and a
 * structure of four soul blocks topped by three skulls, advancing at most one block per call.
 * startBuildPortal or startBuildWither records a base position, resets the step counter and arms a
 * flag. The caller then repeatedly invokes doBuildPortal or doBuildWither, each of which first
 * walks the companion to within 3.0 of the base and only then advances its step counter and sets a
 * cooldown. Each job ends by clearing its flag and base position. The accessors and reset methods
 * let the owning BuildingSystem inspect, restore or abort either job.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;

/**
 * Builds Nether Portals and Wither structures.
 */
public class PortalBuilderSystem {

    private final BuildingSystem parent;
    private final NovaContext ctx;

    /**
     * Portal job state: portalBuildStep is 0 while the area still needs clearing, 1 to 14 while
     * frame blocks are placed, and 15 when the lighting step runs; portalFacing decides the axis
     * the frame is laid along.
     */
    private boolean buildingPortal = false;
    private class_2338 portalBasePos = null;
    private int portalBuildStep = 0;
    private class_2350 portalFacing = null;

    /**
     * Wither job state: witherBuildStep runs 0 to 3 for the soul blocks and 4 to 6 for the skulls,
     * and reaching 7 finishes the job.
     */
    private boolean buildingWither = false;
    private class_2338 witherBasePos = null;
    private int witherBuildStep = 0;

    public PortalBuilderSystem(BuildingSystem parent) {
        this.parent = parent;
        this.ctx = parent.getContext();
    }

    // ========== STATE ACCESSORS ==========

    public boolean isBuildingPortal() { return buildingPortal; }
    public void setBuildingPortal(boolean v) { this.buildingPortal = v; }
    public class_2338 getPortalBasePos() { return portalBasePos; }
    public void setPortalBasePos(class_2338 v) { this.portalBasePos = v; }
    public void setPortalBuildStep(int v) { this.portalBuildStep = v; }
    public boolean isBuildingWither() { return buildingWither; }
    public void setBuildingWither(boolean v) { this.buildingWither = v; }
    public class_2338 getWitherBasePos() { return witherBasePos; }
    public void setWitherBasePos(class_2338 v) { this.witherBasePos = v; }
    public void setWitherBuildStep(int v) { this.witherBuildStep = v; }

    /**
     * Stops both jobs but leaves both step counters and portalFacing as they were;
     * startBuildPortal and startBuildWither set the counters back to 0 when a job is started
     * again.
     */
    public void resetOnModeChange() {
        buildingPortal = false; portalBasePos = null;
        buildingWither = false; witherBasePos = null;
    }

    /**
     * Full reset that also zeroes both counters and clears portalFacing.
     */
    public void resetAll() {
        buildingPortal = false; portalBasePos = null; portalBuildStep = 0; portalFacing = null;
        buildingWither = false; witherBasePos = null; witherBuildStep = 0;
    }

    // ========== NETHER PORTAL ==========

    public void startBuildPortal(class_2338 base, class_2350 facing) {
        // No material check happens here; the obsidian count is checked on the first doBuildPortal
        // call, while the step is still 0.
        portalBasePos = base;
        portalFacing = facing;
        portalBuildStep = 0;
        buildingPortal = true;
        if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Starting nether portal at " + base.method_23854() + " facing " + facing);
    }

    public void doBuildPortal(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;
        CompanionInventory inventory = ctx.getInventory();

        // A job that is armed without a base position is dropped instead of run.
        if (portalBasePos == null) { buildingPortal = false; return; }

        boolean adminMode = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        // Before the first step, fewer than 14 counted by keyword cancels the build.
        if (!adminMode) {
            int obsidianCount = inventory.countByKeyword("obsidian");
            // Because the check needs portalBuildStep to be 0, later steps never recount, so the
            // frame keeps advancing while obsidian is used up.
            if (obsidianCount < 14 && portalBuildStep == 0) {
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Not enough obsidian (" + obsidianCount + "/14)");
                buildingPortal = false;
                if (client.field_1724 != null) HudMessageManager.addHudMessage("I need at least 14 obsidian to build a portal! I have " + obsidianCount + ".", HudMessageManager.MessageType.STATUS);
                return;
            }
        } else {
            if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Skipping obsidian check (adminMode active)");
        }

        // While the companion is farther than 3.0 from the base, each call only moves it closer
        // and returns, so no step advances during the walk.
        double dist = companion.getPos().method_1022(class_243.method_24953(portalBasePos));
        if (dist > 3.0) {
            ctx.moveTo(companion, class_243.method_24953(portalBasePos), 0.22f, client.field_1687);
            companion.setStatusText("Going to build portal...");
            return;
        }

        // right is derived from portalFacing, and the frame extends along it; before every step
        // the companion is put 2 positions the opposite way from the base, which is outside the -1
        // to 4 span cleared below.
        class_2350 right = portalFacing.method_10170();
        class_2338 standPos = portalBasePos.method_10079(right.method_10153(), 2);
        companion.method_5814(standPos.method_10263() + 0.5, standPos.method_10264(), standPos.method_10260() + 0.5);

        // Step 0 scans a 6 by 6 grid, offsets -1 to 4 along right and 0 to 5 through method_10086,
        // and breaks every block for which method_26215 is false unless it is field_10540, the
        // block placed as frame, or field_9987.
        if (portalBuildStep == 0) {
            int cleared = 0;
            for (int x = -1; x <= 4; x++) {
                for (int y = 0; y < 6; y++) {
                    class_2338 p = portalBasePos.method_10079(right, x).method_10086(y);
                    class_2680 bs = client.field_1687.method_8320(p);
                    if (!bs.method_26215() && bs.method_26204() != class_2246.field_10540 && !bs.method_26204().equals(class_2246.field_9987)) {
                        ctx.systemBreakBlock(client, p);
                        cleared++;
                    }
                }
            }
            if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Cleared " + cleared + " blocks in portal area");
            companion.setStatusText("Clearing area for portal...");
            portalBuildStep = 1;
            ctx.setCooldown(10);
            return;
        }

        companion.triggerHandSwing();

        // The four loops add 4 + 3 + 3 + 4 = 14 positions, exactly filling the array: a row at the
        // base, columns of three at offsets 0 and 3 along right, and a row at method_10086(4).
        class_2338[] frameBlocks = new class_2338[14];
        int idx = 0;
        for (int x = 0; x < 4; x++) frameBlocks[idx++] = portalBasePos.method_10079(right, x);
        for (int y = 1; y <= 3; y++) frameBlocks[idx++] = portalBasePos.method_10086(y);
        for (int y = 1; y <= 3; y++) frameBlocks[idx++] = portalBasePos.method_10079(right, 3).method_10086(y);
        for (int x = 0; x < 4; x++) frameBlocks[idx++] = portalBasePos.method_10079(right, x).method_10086(4);

        // Steps 1 to 14 map to frameIdx 0 to 13; for example step 5 gives frameIdx 4, the first
        // entry of the first column loop, and step 15 falls through to lighting.
        int frameIdx = portalBuildStep - 1;
        if (frameIdx < frameBlocks.length) {
            class_2338 pos = frameBlocks[frameIdx];
            // A position already holding field_10540 is skipped without consuming obsidian, but
            // the step still advances, so a partly existing frame only costs the missing blocks.
            if (client.field_1687.method_8320(pos).method_26204() != class_2246.field_10540) {
                ctx.systemConsumeItemByKeyword("obsidian", 1);
                ctx.placeBlockServerSide(client, pos, class_2246.field_10540);
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Placed obsidian " + (frameIdx + 1) + "/" + frameBlocks.length + " at " + pos.method_23854());
            }
            portalBuildStep++;
            companion.setStatusText("Building portal... " + (frameIdx + 1) + "/" + frameBlocks.length);
            ctx.setCooldown(4);
            return;
        }

        ctx.debugLog("BUILD_PORTAL: Frame complete! Lighting portal...");
        // The fire goes at one along right and method_10086(1) from the base, inside the frame; it
        // is set through TaskExecutor.serverExecute and nothing is placed if no server world is
        // returned.
        class_2338 lightPos = portalBasePos.method_10079(right, 1).method_10086(1);
        // Flint and steel is only counted here, never consumed.
        boolean hasFlint = inventory.countByKeyword("flint_and_steel") > 0;
        if (hasFlint) {
            class_2338 lp = lightPos;
            TaskExecutor.serverExecute(client, () -> {
                class_3218 serverWorld = TaskExecutor.getServerWorld(client);
                if (serverWorld != null) serverWorld.method_8501(lp, class_2246.field_10036.method_9564());
            });
            ctx.debugLog("BUILD_PORTAL: Portal lit! Ready to enter.");
            if (client.field_1724 != null) HudMessageManager.addHudMessage("Nether portal is ready!", HudMessageManager.MessageType.SPOKEN);
            class_2338 safePos = portalBasePos.method_10079(right.method_10153(), 2);
            companion.method_5814(safePos.method_10263() + 0.5, safePos.method_10264(), safePos.method_10260() + 0.5);
            if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_PORTAL: Moved Nova to safe position at " + safePos.method_23854());
        } else {
            if (client.field_1724 != null) HudMessageManager.addHudMessage("Portal frame is built! I need flint and steel to light it.", HudMessageManager.MessageType.STATUS);
            class_2338 safePos = portalBasePos.method_10079(right.method_10153(), 2);
            companion.method_5814(safePos.method_10263() + 0.5, safePos.method_10264(), safePos.method_10260() + 0.5);
        }

        // Both branches end the job; without flint and steel the frame stays unlit and the job
        // does not retry lighting.
        buildingPortal = false;
        portalBasePos = null;
        companion.setStatusText("Portal built!");
    }

    // ========== WITHER BUILD ==========

    public void startBuildWither(class_2338 base) {
        // Refuses to start, apart from a debug log, unless at least 4 soul_sand plus soul_soil and
        // 3 wither_skeleton_skull are counted, leaving any earlier state untouched; canBuildWither
        // and getWitherMaterialsStatus use the same thresholds.
        CompanionInventory inventory = ctx.getInventory();
        int soulSand = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
        int skulls   = inventory.countByKeyword("wither_skeleton_skull");
        if (soulSand < 4 || skulls < 3) {
            if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_WITHER: Not enough materials \u2014 soul sand: " + soulSand + "/4, skulls: " + skulls + "/3");
            return;
        }
        witherBasePos = base;
        witherBuildStep = 0;
        buildingWither = true;
        if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_WITHER: Starting wither build at " + base.method_23854());
    }

    public boolean canBuildWither() {
        CompanionInventory inventory = ctx.getInventory();
        return (inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil")) >= 4
                && inventory.countByKeyword("wither_skeleton_skull") >= 3;
    }

    public String getWitherMaterialsStatus() {
        CompanionInventory inventory = ctx.getInventory();
        int soulSand = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
        int skulls   = inventory.countByKeyword("wither_skeleton_skull");
        return "Soul Sand: " + soulSand + "/4, Wither Skulls: " + skulls + "/3";
    }

    public void doBuildWither(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // A job armed without a base position is dropped, as in doBuildPortal.
        if (witherBasePos == null) { buildingWither = false; return; }

        // Same walk-first rule as the portal: beyond 3.0 the call only moves the companion and
        // returns.
        double dist = companion.getPos().method_1022(class_243.method_24953(witherBasePos));
        if (dist > 3.0) {
            ctx.moveTo(companion, class_243.method_24953(witherBasePos), 0.22f, client.field_1687);
            companion.setStatusText("Walking to build wither...");
            return;
        }

        companion.triggerHandSwing();
        class_2338 center = witherBasePos;
        // Soul blocks are the base, the position from method_10084, and that position's
        // method_10095 and method_10072 neighbours; each skull position is the matching upper soul
        // position taken one further, starting from method_10086(2).
        class_2338[] soulSandBlocks = {center, center.method_10084(), center.method_10084().method_10095(), center.method_10084().method_10072()};
        class_2338[] skullBlocks = {center.method_10086(2), center.method_10086(2).method_10095(), center.method_10086(2).method_10072()};

        // Steps 0 to 3 index soulSandBlocks directly; for example step 2 places soulSandBlocks[2]
        // and the status then reads 3/7.
        if (witherBuildStep < 4) {
            class_2338 pos = soulSandBlocks[witherBuildStep];
            int soulCount = inventory.countByKeyword("soul_sand") + inventory.countByKeyword("soul_soil");
            if (soulCount > 0) {
                // soul_sand is used before soul_soil, yet field_10114 is placed either way; with
                // neither counted the position is left empty but the step still advances.
                if (inventory.countByKeyword("soul_sand") > 0) ctx.systemConsumeItemByKeyword("soul_sand", 1);
                else ctx.systemConsumeItemByKeyword("soul_soil", 1);
                ctx.placeBlockServerSide(client, pos, class_2246.field_10114);
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_WITHER: Placed soul sand " + (witherBuildStep + 1) + "/4 at " + pos.method_23854());
            }
            witherBuildStep++;
            companion.setStatusText("Building wither... " + witherBuildStep + "/7");
            ctx.setCooldown(5);
        } else if (witherBuildStep < 7) {
            // Steps 4 to 6 index skullBlocks 0 to 2; for example step 5 places skullBlocks[1] and
            // logs skull 2/3.
            class_2338 pos = skullBlocks[witherBuildStep - 4];
            if (inventory.countByKeyword("wither_skeleton_skull") > 0) {
                ctx.systemConsumeItemByKeyword("wither_skeleton_skull", 1);
                class_2338 fp = pos;
                // On the server world the skull state is set, then method_9567 is called on its
                // block with a null entity and class_1799.field_8037.
                TaskExecutor.serverExecute(client, () -> {
                    class_3218 serverWorld = TaskExecutor.getServerWorld(client);
                    if (serverWorld != null) {
                        class_2680 skullState = class_2246.field_10177.method_9564();
                        serverWorld.method_8501(fp, skullState);
                        skullState.method_26204().method_9567(serverWorld, fp, skullState, null, class_1799.field_8037);
                    }
                });
                if (NovaLogger.isDebugEnabled()) ctx.debugLog("BUILD_WITHER: Placed skull " + (witherBuildStep - 3) + "/3 at " + pos.method_23854());
            }
            witherBuildStep++;
            companion.setStatusText("Building wither... " + witherBuildStep + "/7");
            ctx.setCooldown(5);
            // Placing the third skull raises the step to 7, so the job ends in the same call.
            if (witherBuildStep >= 7) {
                ctx.debugLog("BUILD_WITHER: Structure complete! Wither should spawn!");
                buildingWither = false;
                witherBasePos = null;
                companion.setStatusText("WITHER INCOMING!");
                if (client.field_1724 != null) HudMessageManager.addHudMessage("WITHER IS SPAWNING! GET READY!", HudMessageManager.MessageType.SPOKEN);
            }
        } else {
            // A step of 7 or more at entry just ends the job.
            buildingWither = false; witherBasePos = null;
        }
    }
}
