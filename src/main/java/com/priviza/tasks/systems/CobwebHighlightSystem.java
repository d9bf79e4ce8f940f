/*
 * Finds and clears blocks of type field_10343 near a companion, and marks blocks from a fixed set
 * of seven types with timed overlays and placed light blocks. doClearCobwebs is a manual or auto
 * scan step. It either walks toward the nearest match, or equips a weapon, faces the block and
 * queues its removal. tickAutoCobwebClear is a smaller per-call check of four cells around the
 * companion. scanInfestedBlocks returns matches that highlightInfestedBlocks turns into overlay
 * entries and lights, and tickInfestedHighlights counts those entries down and removes the lights
 * once all have expired. Detection reads the client world, while every world write is queued on
 * the server thread.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

public class CobwebHighlightSystem implements Recoverable {

    private final MiningSystem parent;
    private final NovaContext ctx;

    /**
     * Counts swings queued since the last empty manual scan, not confirmed removals, since the
     * server task may find the block already gone.
     */
    private int cobwebsCleared = 0;
    /**
     * Each entry is {x, y, z, remaining count, overlay id}; the count starts at 200 and drops by
     * one per tickInfestedHighlights call.
     */
    private List<int[]> activeHighlights = new ArrayList<>();
    /**
     * Positions are recorded when the placement is queued, even if the server later finds the cell
     * filled; removal only replaces cells that hold field_31037.
     */
    private List<class_2338> placedLightBlocks = new ArrayList<>(); // light blocks placed for highlighting
    private int highlightIdCounter = 50000;
    /**
     * Number of tickAutoCobwebClear calls to skip after a swing.
     */
    private int autoCobwebCooldown = 0;

    public CobwebHighlightSystem(MiningSystem parent, NovaContext ctx) {
        this.parent = parent;
        this.ctx = ctx;
    }

    public void doClearCobwebs(class_310 client, CompanionEntity e, boolean autoMode) {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("COBWEB: Scanning for cobwebs, autoMode=" + autoMode);

        class_2338 cobweb = null;
        // The radius doubles as the starting best distance, so only matches strictly closer than 3
        // (auto) or 10 (manual) are kept; manual mode reads 21 x 21 x 9 = 3969 cells.
        double bestDist = autoMode ? 3.0 : 10.0;

        for (int dx = -(int)bestDist; dx <= (int)bestDist; dx++)
            for (int dz = -(int)bestDist; dz <= (int)bestDist; dz++)
                for (int dy = -3; dy <= 5; dy++) {
                    class_2338 p = e.method_24515().method_10069(dx, dy, dz);
                    if (client.field_1687.method_8320(p).method_26204() == class_2246.field_10343) {
                        double d = e.getPos().method_1022(class_243.method_24953(p));
                        if (d < bestDist) { bestDist = d; cobweb = p; }
                    }
                }

        if (cobweb == null) {
            // Only manual mode reports and resets the tally, so auto passes keep adding to it
            // until a manual scan finds nothing.
            if (!autoMode) {
                HudMessageManager.addHudMessage("No cobwebs nearby" + (cobwebsCleared > 0 ? "! Cleared " + cobwebsCleared + " total." : "!"),
                    HudMessageManager.MessageType.SPOKEN);
                cobwebsCleared = 0;
            }
            ctx.setUseItemPending(false);
            return;
        }

        TaskExecutor tasks = parent.getTaskExecutor();
        // Beyond 2.5 this call only moves toward the block; a later call after the cooldown of 3
        // finds it closer and takes the clearing branch. Example: a match at 4.2 triggers a move,
        // while one at 2.0 is cleared now.
        if (bestDist > 2.5) {
            ctx.systemMoveTo(e, class_243.method_24953(cobweb), 0.2f, client.field_1687);
            CompanionInventory inventory = ctx.getInventory();
            ctx.setHeldItem(inventory.getBestTool("sword"));
            // Sword first; the axe is tried only when the held item read back from the task
            // executor is empty.
            if (tasks.getHeldItem().method_7960()) ctx.setHeldItem(inventory.getBestTool("axe"));
            e.setStatusText("Clearing cobwebs...");
            ctx.setUseItemCooldown(3);
            return;
        }

        CompanionInventory inventory = ctx.getInventory();
        ctx.setHeldItem(inventory.getBestTool("sword"));
        if (tasks.getHeldItem().method_7960()) ctx.setHeldItem(inventory.getBestTool("axe"));

        ctx.systemSmoothFaceBlock(e, cobweb);
        e.triggerHandSwing();

        class_2338 target = cobweb;
        // The server task rechecks the block type before calling method_22352, since the cell may
        // have changed after the client read it.
        TaskExecutor.serverExecute(client, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(client);
            if (sw == null) return;
            if (sw.method_8320(target).method_26204() == class_2246.field_10343) {
                sw.method_22352(target, true);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("COBWEB: Cleared cobweb at " + target.method_23854());
            }
        });

        cobwebsCleared++;
        ctx.setUseItemCooldown(6);
    }

    public void highlightInfestedBlocks(class_310 client, List<class_2338> blocks) {
        if (client.field_1687 == null) return;

        // Clear old highlights first
        for (int[] h : activeHighlights) {
            // Each old entry gets a -1 call before the list is cleared, so no overlay outlives its
            // entry.
            client.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), -1);
        }
        activeHighlights.clear();
        removePlacedLights(client);

        MinecraftServer server = client.method_1576();
        for (class_2338 p : blocks) {
            int eid = highlightIdCounter;
            // Example: 50000 becomes 50001 and 1049999 wraps to 50000, so ids stay in the million
            // values from 50000.
            highlightIdCounter = 50000 + (highlightIdCounter - 50000 + 1) % 1000000;
            // New entries start at value 5; tickInfestedHighlights later resends values from 4 to
            // 7.
            client.field_1687.method_8517(eid, p, 5);
            activeHighlights.add(new int[]{p.method_10263(), p.method_10264(), p.method_10260(), 200, eid});

            // Place a light source in an air block next to the highlighted block
            if (server != null) {
                class_2338 lightPos = findAirNear(client.field_1687, p);
                if (lightPos != null) {
                    // Placement only happens if the cell is still empty on the server side; the
                    // position is recorded below either way.
                    server.execute(() -> {
                        class_3218 sw = server.method_3847(client.field_1687.method_27983());
                        if (sw != null && sw.method_8320(lightPos).method_26215()) {
                            sw.method_8501(lightPos, class_2246.field_31037.method_9564());
                        }
                    });
                    placedLightBlocks.add(lightPos);
                }
            }
        }

        if (NovaLogger.isDebugEnabled())
            NovaLogger.debugLog("SCAN_INFESTED: Highlighting " + blocks.size() + " blocks + " + placedLightBlocks.size() + " light sources for 10 seconds");
    }

    /**
     * Reads seven cells from the client world and returns the first empty one, or null when all
     * are filled.
     */
    private class_2338 findAirNear(class_638 world, class_2338 pos) {
        // Try above, then four sides, then two positions diagonally above
        class_2338[] checks = {
            pos.method_10084(), pos.method_10095(), pos.method_10072(), pos.method_10078(), pos.method_10067(),
            pos.method_10084().method_10095(), pos.method_10084().method_10072()
        };
        for (class_2338 c : checks) {
            if (world.method_8320(c).method_26215()) return c;
        }
        return null;
    }

    /**
     * Without a server the positions are dropped from the list and the world is left unchanged.
     * Each queued task restores field_10124 only where field_31037 still stands, so duplicate
     * positions and cells that were never filled are left alone.
     */
    private void removePlacedLights(class_310 client) {
        if (placedLightBlocks.isEmpty()) return;
        MinecraftServer server = client.method_1576();
        if (server != null) {
            for (class_2338 lp : placedLightBlocks) {
                class_2338 fp = lp;
                server.execute(() -> {
                    class_3218 sw = server.method_3847(client.field_1687.method_27983());
                    if (sw != null) {
                        class_2680 state = sw.method_8320(fp);
                        if (state.method_26204() == class_2246.field_31037) {
                            sw.method_8501(fp, class_2246.field_10124.method_9564());
                        }
                    }
                });
            }
        }
        placedLightBlocks.clear();
    }

    public void tickInfestedHighlights(class_310 client) {
        if (activeHighlights.isEmpty() || client.field_1687 == null) return;
        Iterator<int[]> it = activeHighlights.iterator();
        boolean anyRemoved = false;
        while (it.hasNext()) {
            int[] h = it.next();
            h[3]--;
            if (h[3] <= 0) {
                client.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), -1);
                it.remove();
                anyRemoved = true;
            } else if (h[3] % 10 == 0) {
                // At every tenth remaining count the resent value cycles 7, 6, 5, 4: at 190 it is
                // 4 + 19 % 4 = 7, and at 160 it is 4. After 200 calls the entry gets -1 and is
                // removed.
                int stage = 4 + (h[3] / 10) % 4;
                client.field_1687.method_8517(h[4], new class_2338(h[0], h[1], h[2]), stage);
            }
        }
        // Remove light sources when all highlights expire
        if (activeHighlights.isEmpty() && !placedLightBlocks.isEmpty()) {
            // Lights are kept until the last entry expires, not removed per entry.
            removePlacedLights(client);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_INFESTED: All highlights expired, removed light sources");
        }
    }

    public void tickAutoCobwebClear(class_310 client, CompanionEntity e) {
        // After a swing the next 10 calls only count down.
        if (autoCobwebCooldown > 0) { autoCobwebCooldown--; return; }
        if (e == null || client.field_1687 == null) return;

        class_2338 feet = e.method_24515();
        class_2338 head = feet.method_10084();
        float yaw = e.method_36454();
        // Unit step from yaw: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0), so ahead is the cell
        // one block in front of the companion's exact position.
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        class_2338 ahead = class_2338.method_49637(e.method_23317() + fx, e.method_23318(), e.method_23321() + fz);
        class_2338 aheadUp = ahead.method_10084();

        CompanionInventory inventory = ctx.getInventory();
        // Acts on the first match only, in the order feet, above feet, ahead, above ahead.
        for (class_2338 check : new class_2338[]{feet, head, ahead, aheadUp}) {
            if (client.field_1687.method_8320(check).method_26204() == class_2246.field_10343) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("COBWEB_AUTO: Detected cobweb at " + check.method_23854());
                class_1799 sword = inventory.getBestTool("sword");
                // Unlike doClearCobwebs there is no axe fallback; without a sword nothing happens
                // and the cooldown stays 0, so the check repeats on the next call.
                if (!sword.method_7960()) {
                    ctx.setHeldItem(sword);
                    ctx.systemSmoothFaceBlock(e, check);
                    e.triggerHandSwing();
                    class_2338 target = check;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null && sw.method_8320(target).method_26204() == class_2246.field_10343) {
                            sw.method_22352(target, true);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("COBWEB_AUTO: Cleared cobweb at " + target.method_23854());
                        }
                    });
                    autoCobwebCooldown = 10;
                    return;
                }
            }
        }
    }

    /**
     * Seven block types that scanInfestedBlocks counts as matches.
     */
    private static final Set<class_2248> INFESTED_BLOCKS = Set.of(
        class_2246.field_10277, class_2246.field_10492, class_2246.field_10387,
        class_2246.field_10480, class_2246.field_10100,
        class_2246.field_10176, class_2246.field_29224
    );

    public List<class_2338> scanInfestedBlocks(class_2338 center, class_638 world) {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_INFESTED: Scanning 10-block radius around " + center.method_23854());
        List<class_2338> found = new ArrayList<>();
        int radius = 10;
        // A cube, not a sphere: 21 x 21 x 21 = 9261 client-world reads per call, in order dx, dz,
        // dy.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = -radius; dy <= radius; dy++) {
                    class_2338 p = center.method_10069(dx, dy, dz);
                    class_2248 block = world.method_8320(p).method_26204();
                    if (INFESTED_BLOCKS.contains(block)) found.add(p);
                }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_INFESTED: Found " + found.size() + " infested blocks within " + radius + " blocks");
        return found;
    }

    @Override
    public void recoverFromError() {
        // Only counters and the highlight list are reset; recorded light positions remain and are
        // removed by the next highlightInfestedBlocks call.
        cobwebsCleared = 0;
        activeHighlights.clear();
        autoCobwebCooldown = 0;
    }

    /**
     * Leaves highlights, lights and the id counter as they are.
     */
    public void resetOnModeChange() { cobwebsCleared = 0; autoCobwebCooldown = 0; }
}
