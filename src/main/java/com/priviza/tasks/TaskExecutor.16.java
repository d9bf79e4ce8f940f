package com.priviza.tasks;
import com.priviza.ai.GameKnowledge;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Executes companion tasks tick-by-tick.
 */
public class TaskExecutor {

    // ── Digging state ────────────────────────────────────────────────────────
    private class_2338 tunnelTarget = null;
    private class_2350 tunnelDir    = null;
    private int        cooldown     = 0;

    // ── Inventory ─────────────────────────────────────────────────────────────
    private final CompanionInventory inventory = new CompanionInventory();

    /** Packed positions of placed torches and the blocks supporting them */
    private final Set<Long> placedTorches = new HashSet<>();

    // ── Dig direction ────────────────────────────────────────────────────────
    /** Points tunnelDir along the dominant horizontal axis toward tunnelTarget. */
    private void dx_dz_update(CompanionEntity e) {
        // A null target leaves tunnelDir unchanged.
        if (tunnelTarget == null) return;
        double dx = tunnelTarget.method_10263() - e.method_23317();
        double dz = tunnelTarget.method_10260() - e.method_23321();
        // Ties go to the z axis. Example: dx 5 and dz -5 give field_11043.
        tunnelDir = Math.abs(dx) > Math.abs(dz)
            ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
            : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
    }

    private int getBestYForOre(String oreName) {
        // A null ore name yields -10 without consulting GameKnowledge.
        if (oreName == null) return -10;
        return GameKnowledge.getBestYLevel(oreName);
    }

    // ── Block helpers ────────────────────────────────────────────────────────
    private boolean isFluid(class_310 c, class_2338 pos) {
        class_2248 b = c.field_1687.method_8320(pos).method_26204();
        return b == class_2246.field_10382 || b == class_2246.field_10164;
    }

    private boolean isIceBlock(class_2248 b) {
        return b == class_2246.field_10295 || b == class_2246.field_10225
            || b == class_2246.field_10384 || b == class_2246.field_10110;
    }

    /**
     * These are the six blocks placeTorchServerSide can choose, both variants of each torch type.
     */
    private boolean isTorchBlock(class_2248 b) {
        return b == class_2246.field_10336 || b == class_2246.field_10099
            || b == class_2246.field_22092 || b == class_2246.field_22093
            || b == class_2246.field_10523 || b == class_2246.field_10301;
    }

    // ── Torch placement ──────────────────────────────────────────────────────
    private int lastTorchPlaceTick = 0;
    private static final int TORCH_PLACE_INTERVAL_VERTICAL = 8;
    private static final int TORCH_PLACE_INTERVAL_HORIZONTAL = 10;
    private class_2338 lastTorchPos = null;
    private boolean autoTorchEnabled = true;
    private String preferredTorchType = "torch"; // torch, soul_torch, redstone_torch

    /** For wall torches, we need to place them on a wall face and face them outward */
    private class_2350 pendingTorchWallFacing = null;

    /**
     * Check if current position is dark and place a torch if needed.
     * Uses biased spacing: mainly vertical movement = every 8 blocks,
     * mainly horizontal movement = every 10 blocks.
     * Places torches on walls.
     */
    private void placeTorchIfDark(class_310 c, CompanionEntity e, class_2338 feet) {
        if (!autoTorchEnabled) return;
        if (!inventory.hasTorches()) return;

        // Check directional spacing from last torch
        if (lastTorchPos != null) {
            // Only reached after a first torch; before that any dark spot qualifies.
            int dy = Math.abs(feet.method_10264() - lastTorchPos.method_10264());
            int dxz = Math.abs(feet.method_10263() - lastTorchPos.method_10263()) + Math.abs(feet.method_10260() - lastTorchPos.method_10260());

            // Determine if we're moving mainly vertically or horizontally
            boolean mainlyVertical = dy > dxz;
            // Ties count as horizontal. Example: last torch at 0,0,0 and feet at 3,-9,2 give dy 9
            // and dxz 5, so the interval is 8; dy 4 and dxz 4 give 10.
            int interval = mainlyVertical ? TORCH_PLACE_INTERVAL_VERTICAL : TORCH_PLACE_INTERVAL_HORIZONTAL;

            if (feet.method_19455(lastTorchPos) < interval) return;
        }

        // Check light level
        int lightLevel = c.field_1687.method_8314(class_1944.field_9282, feet);
        // Auto-placement needs light below 7, while light-up only targets spots with light below
        // 1.
        if (lightLevel >= 7) return; // Bright enough

        // Find a wall placement position
        class_2338 torchPos = findTorchPlacement(c, feet);
        if (torchPos == null) return;

        // Save pendingTorchWallFacing before placeTorchServerSide clears it
        class_2350 capturedWallFacing = pendingTorchWallFacing;

        // Place torch using server-side execution
        boolean placed = placeTorchServerSide(c, torchPos);
        // Torch use and positions are recorded only when the server task confirmed within 50 ms.
        if (placed) {
            inventory.consumeTorch();
            lastTorchPos = torchPos;
            placedTorches.add(torchPos.method_10063());
            // For wall torches, also protect the block the torch is attached to
            if (capturedWallFacing != null) {
                // The support is one step opposite the torch's facing, which is the wallBlock that
                // findTorchPlacement tested, so both the torch and the block holding it are
                // recorded.
                class_2338 wallSupport = torchPos.method_10093(capturedWallFacing.method_10153());
                placedTorches.add(wallSupport.method_10063());
                debugLog("TORCH: Placed at " + torchPos.method_10263() + "," + torchPos.method_10264() + "," + torchPos.method_10260()
                    + " | support protected at " + wallSupport.method_10263() + "," + wallSupport.method_10264() + "," + wallSupport.method_10260()
                    + " | light was " + lightLevel
                    + " | " + inventory.getTorchCount() + " torches left");
            } else {
                debugLog("TORCH: Placed at " + torchPos.method_10263() + "," + torchPos.method_10264() + "," + torchPos.method_10260()
                    + " | light was " + lightLevel
                    + " | " + inventory.getTorchCount() + " torches left");
            }
        }
    }

    /**
     * Find a valid position to place a torch.
     * Tries wall positions at head and feet level around the companion.
     * Returns null if no valid placement found.
     */
    private class_2338 findTorchPlacement(class_310 c, class_2338 center) {
        // Reset first so a search that finds nothing leaves no facing behind for
        // placeTorchServerSide.
        pendingTorchWallFacing = null;

        /** Candidate position: an air block plus which side of it
         *  to attach a wall torch to. Pre-paired so we can never get a mismatch
         *  between the position chosen and the matching wall facing. */
        record WallCandidate(class_2338 airPos, class_2350 wallDir) {}

        // Build a list of (airPos, wallDir) pairs where wallDir points
        // FROM the air position TO its solid neighbour.
        List<WallCandidate> candidates;
        if (tunnelDir != null) {
            class_2350 left = tunnelDir.method_10170();
            class_2350 right = tunnelDir.method_10160();
            class_2338 behind = center.method_10093(tunnelDir.method_10153());
            class_2338 head = center.method_10084();
            class_2338 headBehind = behind.method_10084();
            // left and right are relative to tunnelDir, and behind is one block back along it, so
            // torches go on the side walls already dug rather than ahead.
            candidates = List.of(
                // Head-height positions on left/right walls — preferred
                new WallCandidate(head, left),
                new WallCandidate(head, right),
                new WallCandidate(headBehind, left),
                new WallCandidate(headBehind, right),
                // Feet-level walls as fallback (when head-level is unavailable)
                new WallCandidate(center, left),
                new WallCandidate(center, right),
                new WallCandidate(behind, left),
                new WallCandidate(behind, right)
            );
        } else {
            class_2338 head = center.method_10084();
            // Without a tunnel direction a fixed order is used: the four head-height sides first,
            // then the same four at feet level.
            candidates = List.of(
                new WallCandidate(head, class_2350.field_11043),
                new WallCandidate(head, class_2350.field_11035),
                new WallCandidate(head, class_2350.field_11034),
                new WallCandidate(head, class_2350.field_11039),
                new WallCandidate(center, class_2350.field_11043),
                new WallCandidate(center, class_2350.field_11035),
                new WallCandidate(center, class_2350.field_11034),
                new WallCandidate(center, class_2350.field_11039)
            );
        }

        // The first pair whose airPos is air and whose neighbour in wallDir is non-air and passes
        // method_26225 wins, so list order sets preference.
        for (WallCandidate cand : candidates) {
            class_2338 wallBlock = cand.airPos().method_10093(cand.wallDir());
            if (c.field_1687.method_8320(cand.airPos()).method_26215()
                && !c.field_1687.method_8320(wallBlock).method_26215()
                && c.field_1687.method_8320(wallBlock).method_26225()) {
                // Torch faces AWAY from the wall block, toward the air position.
                // wallDir points TOWARD the wall, so torch faces the opposite way.
                pendingTorchWallFacing = cand.wallDir().method_10153();
                debugLog("TORCH_WALL: Placing wall torch facing " + pendingTorchWallFacing
                    + " at " + cand.airPos().method_10263() + "," + cand.airPos().method_10264() + "," + cand.airPos().method_10260()
                    + " (headHeight=" + (cand.airPos().method_10264() == center.method_10264() + 1) + ")");
                return cand.airPos();
            }
        }
        return null;
    }

    /**
     * Place a torch block server-side for instant visible placement.
     * Returns true if successfully placed.
     */
    private boolean placeTorchServerSide(class_310 c, class_2338 pos) {
        MinecraftServer server = c.method_1576();
        if (server == null) return false;

        class_5321<class_1937> registryKey = c.field_1687.method_27983();
        // Take the facing chosen by findTorchPlacement and clear it, so it is used by one
        // placement only.
        class_2350 wallFacing = pendingTorchWallFacing;
        pendingTorchWallFacing = null;

        // Select block based on preferred torch type and placement type
        class_2248 torchBlock;
        if (wallFacing != null) {
            torchBlock = switch (preferredTorchType) {
                case "soul_torch" -> class_2246.field_22093;
                case "redstone_torch" -> class_2246.field_10301;
                default -> class_2246.field_10099;
            };
        } else {
            torchBlock = switch (preferredTorchType) {
                case "soul_torch" -> class_2246.field_22092;
                case "redstone_torch" -> class_2246.field_10523;
                default -> class_2246.field_10336;
            };
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                class_3218 sw = server.method_3847(registryKey);
                if (sw != null) {
                    class_2680 state = torchBlock.method_9564();
                    // The property is set only when the chosen state has it; otherwise the block
                    // is placed in its default state.
                    if (wallFacing != null && state.method_28498(class_2741.field_12481)) {
                        state = state.method_11657(class_2741.field_12481, wallFacing);
                    }
                    sw.method_8501(pos, state);
                    future.complete(true);
                    return;
                }
            } catch (Exception ex) { /* ignore */ }
            future.complete(false);
        });

        try {
            // Blocks the calling thread for up to 50 ms. A timeout or interruption returns false,
            // but the queued task is not cancelled and may still place the block afterwards.
            return future.get(50L, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            return false;
        }
    }

    // ── Light-up ─────────────────────────────────────────────────────────────
    private boolean lightingUp = false;
    private List<class_2338> torchPlacements = null;
    private int torchPlaceIndex = 0;
    private static final Set<String> BRIDGE_BLOCKS;

    /**
     * Start lighting up the area around the companion.
     * Places torches at regular intervals in a radius around the companion.
     */
    public void startLightUp(class_310 c, CompanionEntity e, int radius) {
        if (!inventory.hasTorches()) {
            debugLog("LIGHT_UP: No torches available!");
            return;
        }
        inventory.refillTorchSlot();

        class_2338 center = e.method_24515();
        torchPlacements = new ArrayList<>();
        int spacing = 12; // Place a torch every 12 blocks

        // Columns are 12 apart starting at -radius, so the last one may stop short of +radius.
        // Radius 20 gives x and z in -20, -8, 4, 16, up to 16 columns. A negative radius gives no
        // columns and ends in the "already well-lit" message.
        for (int x = -radius; x <= radius; x += spacing) {
            for (int z = -radius; z <= radius; z += spacing) {
                // Scans from 3 above down to 3 below and stops at the first air block resting on a
                // solid one, so each column yields at most one spot, and a lit spot yields none.
                for (int dy = 3; dy >= -3; dy--) {
                    class_2338 check = center.method_10069(x, dy, z);
                    if (c.field_1687.method_8320(check).method_26215()
                        && !c.field_1687.method_8320(check.method_10074()).method_26215()
                        && c.field_1687.method_8320(check.method_10074()).method_26225()) {
                        // Check if already has light
                        int light = c.field_1687.method_8314(class_1944.field_9282, check);
                        if (light < 1) {
                            torchPlacements.add(check);
                        }
                        break;
                    }
                }
            }
        }

        if (torchPlacements.isEmpty()) {
            debugLog("LIGHT_UP: Area already well-lit within " + radius + " blocks");
            return;
        }

        // Limit to available torches
        int available = inventory.getTorchCount();
        if (torchPlacements.size() > available) {
            // Keeps the first entries in grid order, x outer and z inner. Example: 16 spots and 5
            // torches place 5.
            torchPlacements = torchPlacements.subList(0, available);
        }

        lightingUp = true;
        torchPlaceIndex = 0;
        debugLog("LIGHT_UP: Starting \u2014 " + torchPlacements.size() + " torches to place in " + radius + " block radius");
    }

    private void tickLightUp(class_310 c, CompanionEntity e) {
        if (!lightingUp || torchPlacements == null) return;

        // torchPlaceIndex counts positions visited, including skipped ones, so the completion
        // message reports visits rather than torches actually placed.
        if (torchPlaceIndex >= torchPlacements.size()) {
            lightingUp = false;
            debugLog("LIGHT_UP: Complete \u2014 placed " + torchPlaceIndex + " torches");
            e.setStatusText("Area lit up! " + torchPlaceIndex + " torches placed.");
            torchPlacements = null;
            return;
        }

        class_2338 target = torchPlacements.get(torchPlaceIndex);
        double dist = e.getPos().method_1022(class_243.method_24953(target));

        if (dist > 3.0) {
            // Move toward target placement
            moveTo(e, class_243.method_24953(target), 0.25f, c.field_1687);
            // Teleport for long distances
            if (dist > 10) {
                // Beyond 10 blocks the companion is also teleported onto the target; the placement
                // itself waits for a later tick within 3 blocks.
                e.method_5814(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5);
            }
            e.setStatusText("Placing torches... " + torchPlaceIndex + "/" + torchPlacements.size());
            return;
        }

        // At target — place torch using server-side execution
        if (c.field_1687.method_8320(target).method_26215() && inventory.consumeTorch()) {
            placeTorchServerSide(c, target);
            debugLog("LIGHT_UP: Placed torch " + (torchPlaceIndex + 1) + "/" + torchPlacements.size()
                + " at " + target.method_10263() + "," + target.method_10264() + "," + target.method_10260());
        }
        torchPlaceIndex++;
        cooldown = 3; // Short cooldown between placements
    }

    public boolean isLightingUp() { return lightingUp; }

    public void setAutoTorch(boolean enabled) { this.autoTorchEnabled = enabled; }

    /** Set the preferred torch type for auto-placement */
    public void setPreferredTorchType(String type) {
        // Any value other than "soul_torch" or "redstone_torch" selects the default torch blocks;
        // null makes the switch in placeTorchServerSide throw a NullPointerException.
        this.preferredTorchType = type;
        debugLog("TORCH_TYPE: Preferred torch set to '" + type + "'");
    }

    /** Get the current preferred torch type */
    public String getPreferredTorchType() { return preferredTorchType; }

    // ── Player safety awareness ────────────────────────────────────────────

    /** True when the player is within 50 blocks of the companion. */
    private boolean isPlayerNearbyUnderground(class_310 c, CompanionEntity e) {
        if (c.field_1724 == null) return false;
        double dist = e.getPos().method_1022(CompanionEntity.entityPos(c.field_1724));
        return dist < 50.0;
    }

    /** Counts air blocks below feetPos (up to 30); a lava landing counts as 99. */
    private int measureDrop(class_310 c, class_2338 feetPos) {
        int drop = 0;
        class_2338 check = feetPos;
        // Capped at 30 so an open shaft cannot loop without bound; a result of 30 means 30 or
        // more.
        while (c.field_1687.method_8320(check.method_10074()).method_26215() && drop < 30) {
            check = check.method_10074();
            drop++;
        }
        class_2248 landBlock = c.field_1687.method_8320(check.method_10074()).method_26204();
        // Returning 99 makes every "drop > 3" check reject a field_10164 landing, however short
        // the fall.
        if (landBlock == class_2246.field_10164) return 99;
        if (landBlock == class_2246.field_10382 && drop > 3) return drop;
        return drop;
    }

    /** Checks the next 3 blocks in dir for fluids and drops over 3 blocks. */
    private boolean isPathSafeForPlayer(class_310 c, class_2338 feetPos, class_2350 dir) {
        for (int step = 1; step <= 3; step++) {
            class_2338 ahead = feetPos.method_10079(dir, step);
            if (isFluid(c, ahead) || isFluid(c, ahead.method_10084())) return false;
            // Only a position that is air or fails method_26225 is measured for a drop; anything
            // else counts as floor.
            if (c.field_1687.method_8320(ahead).method_26215() || !c.field_1687.method_8320(ahead).method_26225()) {
                int drop = measureDrop(c, ahead);
                if (drop > 3) return false;
            }
            if (isFluid(c, ahead.method_10074())) return false;
        }
        return true;
    }

    /**
     * Keeps the path ahead safe while the player is nearby.
     * - Drops over 3 blocks: places bridging blocks, or reroutes when that fails
     * - Fluid directly ahead: seals it with bridging blocks, or reroutes when that fails
     * - Fluid 2 blocks ahead: seals it pre-emptively
     * Returns true when this tick was spent on safety handling.
     */
    private boolean ensurePlayerSafety(class_310 c, CompanionEntity e, class_2338 aheadFeet, class_2350 dir) {
        // All safety handling is skipped, returning false, when there is no player or the player
        // is 50 or more blocks away.
        if (!isPlayerNearbyUnderground(c, e)) return false;

        // Dangerous drop ahead
        if (c.field_1687.method_8320(aheadFeet.method_10074()).method_26215()) {
            int drop = measureDrop(c, aheadFeet);
            if (drop > 3) {
                boolean bridged = placeBridgeBlock(c, aheadFeet.method_10074());
                if (bridged) {
                    debugLog("PLAYER_SAFETY: Bridged " + drop + "-block drop at " + aheadFeet.method_10263() + ","
                        + aheadFeet.method_10264() + "," + aheadFeet.method_10260());
                    e.setStatusText("Bridging for safety...");
                    cooldown = 3;
                    return true;
                }
                // Stack blocks up from the first solid block within 3 below
                class_2338 bridgePos = aheadFeet.method_10074();
                for (int d = 1; d <= 3; d++) {
                    bridgePos = bridgePos.method_10074();
                    if (!c.field_1687.method_8320(bridgePos).method_26215()) {
                        for (int up = 0; up < d; up++) {
                            placeBridgeBlock(c, aheadFeet.method_10087(d - up));
                        }
                        debugLog("PLAYER_SAFETY: Stacked bridge blocks for " + drop + "-block drop");
                        cooldown = 5;
                        return true;
                    }
                }
                debugLog("PLAYER_SAFETY: Can't bridge " + drop + "-block drop \u2014 rerouting");
                // Rerouting turns tunnelDir by method_10170, the same rotation findTorchPlacement
                // uses for its left wall.
                tunnelDir = dir.method_10170();
                e.setStatusText("Dangerous drop! Rerouting...");
                cooldown = 3;
                return true;
            }
        }

        // No fluid directly ahead: seal fluid 2 blocks ahead pre-emptively
        if (!isFluid(c, aheadFeet) && !isFluid(c, aheadFeet.method_10084()) && !isFluid(c, aheadFeet.method_10074())) {
            class_2338 twoAhead = aheadFeet.method_10093(dir);
            if (isFluid(c, twoAhead) || isFluid(c, twoAhead.method_10074())) {
                class_2248 fb = isFluid(c, twoAhead) ? c.field_1687.method_8320(twoAhead).method_26204()
                    : c.field_1687.method_8320(twoAhead.method_10074()).method_26204();
                boolean isLava = fb == class_2246.field_10164;
                debugLog("PLAYER_SAFETY: " + (isLava ? "Lava" : "Water")
                    + " detected 2 blocks ahead \u2014 preemptive seal");
                if (isFluid(c, twoAhead)) {
                    placeBridgeBlock(c, twoAhead);
                }
                if (isFluid(c, twoAhead.method_10074())) {
                    placeBridgeBlock(c, twoAhead.method_10074());
                }
            }
            // A pre-emptive seal never uses up the tick: false is returned whether or not anything
            // was placed.
            return false;
        }

        // Fluid directly ahead: seal it or reroute
        class_2248 fluidBlock = isFluid(c, aheadFeet) ? c.field_1687.method_8320(aheadFeet).method_26204()
            : isFluid(c, aheadFeet.method_10084())
                ? c.field_1687.method_8320(aheadFeet.method_10084()).method_26204()
                : c.field_1687.method_8320(aheadFeet.method_10074()).method_26204();
        boolean isLava = fluidBlock == class_2246.field_10164;
        boolean sealed = false;
        if (isFluid(c, aheadFeet)) {
            sealed = placeBridgeBlock(c, aheadFeet);
        }
        if (isFluid(c, aheadFeet.method_10084())) {
            // The placement call comes before "|| sealed" so short-circuiting never skips it after
            // an earlier seal succeeded; sealed ends true if any of the three placements worked.
            sealed = placeBridgeBlock(c, aheadFeet.method_10084()) || sealed;
        }
        if (isFluid(c, aheadFeet.method_10074())) {
            sealed = placeBridgeBlock(c, aheadFeet.method_10074()) || sealed;
        }
        if (sealed) {
            debugLog("PLAYER_SAFETY: Sealed " + (isLava ? "lava" : "water") + " at " + aheadFeet.method_10263() + ","
                + aheadFeet.method_10264() + "," + aheadFeet.method_10260());
            e.setStatusText("Sealing " + (isLava ? "lava" : "water") + "...");
            cooldown = 5;
            return true;
        }
        debugLog("PLAYER_SAFETY: Can't seal fluid \u2014 rerouting away from " + (isLava ? "lava" : "water"));
        tunnelDir = dir.method_10170();
        e.setStatusText((isLava ? "Lava" : "Water") + " ahead! Going around...");
        cooldown = 3;
        return true;
    }

    /**
     * Places a bridging block from the inventory at pos if it is air or fluid.
     * Returns true if a block was placed.
     */
    private boolean placeBridgeBlock(class_310 c, class_2338 pos) {
        // Only an air or fluid position can be filled; anything else returns false without
        // touching the inventory.
        if (!c.field_1687.method_8320(pos).method_26215() && !isFluid(c, pos)) return false;

        // Find the first inventory stack matching a bridge block name
        int slotIndex = -1;
        class_1799 bridgeStack = class_1799.field_8037;
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            // Matching is a substring test on the item's lowercase toString, and the first
            // non-empty slot with any match wins.
            String name = s.method_7909().toString().toLowerCase();
            for (String b : BRIDGE_BLOCKS) {
                if (name.contains(b)) {
                    slotIndex = i;
                    bridgeStack = s;
                    break;
                }
            }
            if (slotIndex >= 0) break;
        }
        // No bridge item in any slot means no placement.
        if (slotIndex < 0) return false;

        // Map the item to the block to place
        String itemName = bridgeStack.method_7909().toString().replace("minecraft:", "").toLowerCase();
        class_2248 blockToPlace = class_2246.field_10445;
        // Each test is a substring match, so order matters: cobblestone is tested before stone,
        // and cobbled_deepslate before deepslate. A name matching none keeps field_10445.
        if (itemName.contains("dirt")) {
            blockToPlace = class_2246.field_10566;
        } else if (itemName.contains("cobbled_deepslate")) {
            blockToPlace = class_2246.field_29031;
        } else if (itemName.contains("cobblestone")) {
            blockToPlace = class_2246.field_10445;
        } else if (itemName.contains("gravel")) {
            blockToPlace = class_2246.field_10255;
        } else if (itemName.contains("andesite")) {
            blockToPlace = class_2246.field_10115;
        } else if (itemName.contains("diorite")) {
            blockToPlace = class_2246.field_10508;
        } else if (itemName.contains("granite")) {
            blockToPlace = class_2246.field_10474;
        } else if (itemName.contains("stone")) {
            blockToPlace = class_2246.field_10340;
        } else if (itemName.contains("deepslate")) {
            blockToPlace = class_2246.field_28888;
        } else if (itemName.contains("tuff")) {
            blockToPlace = class_2246.field_27165;
        } else if (itemName.contains("netherrack")) {
            blockToPlace = class_2246.field_10515;
        } else if (itemName.contains("sand")) {
            blockToPlace = class_2246.field_9979;
        } else if (itemName.contains("dripstone")) {
            blockToPlace = class_2246.field_28049;
        } else if (itemName.contains("calcite")) {
            blockToPlace = class_2246.field_27114;
        } else if (itemName.contains("basalt")) {
            blockToPlace = class_2246.field_22091;
        } else if (itemName.contains("mud")) {
            blockToPlace = class_2246.field_37576;
        }

        class_2248 placeBlock = blockToPlace;
        MinecraftServer server = c.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = c.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                server.execute(() -> {
                    try {
                        serverWorld.method_8501(pos, placeBlock.method_9564());
                    } finally {
                        future.complete(null);
                    }
                });
                try {
                    future.get(50L, TimeUnit.MILLISECONDS);
                } catch (Exception ex) { /* ignore */ }
                // Mirror the placement on the client world
                c.field_1687.method_8501(pos, placeBlock.method_9564());
                bridgeStack.method_7934(1);
                return true;
            }
        }
        return false;
    }
}
