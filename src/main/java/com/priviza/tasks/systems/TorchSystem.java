package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.util.RateLimitedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

/**
 * Holds torch state for three separate paths: placeTorchIfDark (spacing-based wall torches),
 * light-up mode (a batch of targets worked off one per tick) and auto-torch (asks the player once,
 * then places on its own). Fields are plain instance state with no locking; world changes are
 * queued through TaskExecutor.serverExecute.
 */
public class TorchSystem {
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // Torch placement spacing constants
    public static final int TORCH_PLACE_INTERVAL_VERTICAL = 5;
    public static final int TORCH_PLACE_INTERVAL_HORIZONTAL = 7;

    private class_2338 lastTorchPos = null;
    private boolean autoTorchEnabled = true;

    // Preferred torch type: "torch", "soul_torch", "redstone_torch"
    private String preferredTorchType = "torch";

    // Wall torch detection: horizontal facing for pending wall torch placement
    // Set by findTorchPlacement() when a wall torch spot + wall block are found
    // together, consumed by placeTorchServerSide(). Plain floor/ceiling torches
    // leave this null.
    private class_2350 pendingTorchWallFacing = null;

    // "Light up the mine" mode
    private boolean lightingUp = false;
    /**
     * This is null whenever light-up mode is not running. After trimming it may be a subList view
     * of the scanned list.
     */
    private List<class_2338> torchPlacements = null;
    /**
     * The index advances once per reached target, whether or not a torch was placed there.
     */
    private int torchPlaceIndex = 0;

    // --- Auto-torch: always-on torch placement when it's dark ---
    private class_2338 lastAutoTorchPos = null;
    private long autoTorchCooldownTicks = 0;
    private Boolean autoTorchPreference = null; // null=ask, true=always, false=never
    private boolean torchPermissionAsked = false;
    private long torchAskCooldown = 0; // ticks before asking or placing again

    public TorchSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // --- Public API ---

    public boolean isTorchBlock(class_2248 block) {
        return NovaWorldUtils.isTorchBlock(block);
    }

    public void placeTorchIfDark(class_310 client, CompanionEntity companion, class_2338 feet) {
        if (!autoTorchEnabled) return;
        // Don't place underground torches when in surface-only mode
        if (tasks.getMiningSystem().isSurfaceOnly()) return;

        CompanionInventory inventory = ctx.getInventory();

        // Gate: no torches in inventory at all — stop trying immediately
        if (!inventory.hasTorches()) {
            // The gate runs on every call, so logging only once per 600 global ticks keeps the log
            // from filling.
            if (ctx.getGlobalTick() % 600 == 0) {
                NovaLogger.debugLog("TORCH: No torches in inventory \u2014 skipping auto-torch");
            }
            return;
        }

        // Adaptive torch spacing: wider in open areas (horizontal), tighter in caves (vertical)
        if (lastTorchPos != null) {
            // Check if we've moved to a new area — measure vertical vs horizontal distance
            int dy = Math.abs(feet.method_10264() - lastTorchPos.method_10264());
            int dxz = Math.abs(feet.method_10263() - lastTorchPos.method_10263()) + Math.abs(feet.method_10260() - lastTorchPos.method_10260());
            // Manhattan horizontal distance against vertical distance. For example, dy=4 and dxz=2
            // is mainly vertical, so the interval is 5; dy=1 and dxz=6 is horizontal, so the
            // interval is 7. Shafts get tighter spacing than corridors.
            boolean mainlyVertical = dy > dxz;
            int interval = mainlyVertical ? TORCH_PLACE_INTERVAL_VERTICAL : TORCH_PLACE_INTERVAL_HORIZONTAL;
            // This returns before light is measured, so no torch is placed until the spacing is
            // met, however dark it is. While lastTorchPos is null (before the first placement) the
            // check is skipped.
            if (feet.method_19455(lastTorchPos) < interval) return;
        }

        int lightLevel = client.field_1687.method_8314(class_1944.field_9282, feet);
        if (lightLevel >= 7) return;

        class_2338 torchPos = findTorchPlacement(client, feet);
        if (torchPos == null) return;

        // Capture wall facing before placeTorchServerSide() clears it
        class_2350 capturedWallFacing = pendingTorchWallFacing;
        // When this returns false (not singleplayer), no torch is consumed and lastTorchPos is
        // left unchanged, so the next call tries again.
        boolean placed = placeTorchServerSide(client, torchPos);
        if (placed) {
            inventory.consumeTorch();
            // Spacing is measured from the torch position, not from the feet where the companion
            // stood.
            lastTorchPos = torchPos;
            // Protect torch block and its wall support block from mining
            Set<Long> placedTorches = tasks.getPlacedTorches();
            placedTorches.add(torchPos.method_10063());
            if (capturedWallFacing != null) {
                // Wall torch: also protect the wall block it's attached to
                // (the torch faces away from the wall, so the wall is one block in the opposite direction)
                class_2338 wallSupport = torchPos.method_10093(capturedWallFacing.method_10153());
                // The facing was set as the opposite of the wall direction, so stepping opposite
                // the facing lands on the same block that findTorchPlacement checked as the wall.
                // Protecting it keeps mining from removing the block the torch hangs on.
                placedTorches.add(wallSupport.method_10063());
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("TORCH: Placed at " + torchPos.method_10263() + "," + torchPos.method_10264() + "," + torchPos.method_10260() +
                        " | support protected at " + wallSupport.method_10263() + "," + wallSupport.method_10264() + "," + wallSupport.method_10260() +
                        " | light was " + lightLevel + " | " + inventory.getTorchCount() + " torches left");
                }
            } else if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("TORCH: Placed at " + torchPos.method_10263() + "," + torchPos.method_10264() + "," + torchPos.method_10260() +
                    " | light was " + lightLevel + " | " + inventory.getTorchCount() + " torches left");
            }
        }
    }

    /**
     * Every non-null return sets pendingTorchWallFacing first, so a found spot is always a wall
     * placement. A caller must read the field before calling placeTorchServerSide, which clears
     * it. The field stays null only when this returns null.
     */
    public class_2338 findTorchPlacement(class_310 client, class_2338 center) {
        // Reset wall facing — floor/ceiling is the default
        pendingTorchWallFacing = null;

        // While tunneling, place torches on the WALLS (left/right) not at the front face
        class_2350 tunnelDir = tasks.getMiningSystem().getTunnelDir();
        // While tunneling, this branch returns null rather than falling through to the
        // facing-based candidates below.
        if (tunnelDir != null) {
            class_2350 left = tunnelDir.method_10170();
            class_2350 right = tunnelDir.method_10160();

            // Candidates: check left wall and right wall (beside and one block behind)
            // Listed in order: head height first, then feet height
            class_2338 behind = center.method_10093(tunnelDir.method_10153());
            class_2338 behindLeft = behind.method_10093(left);
            class_2338 behindRight = behind.method_10093(right);

            // Each candidate: air position for the torch and the direction toward its wall
            List<WallCandidate> candidates = List.of(
                // Head height on left wall
                new WallCandidate(center.method_10093(left).method_10084(), left),
                // Head height on right wall
                new WallCandidate(center.method_10093(right).method_10084(), right),
                // Head height one block behind on left wall
                new WallCandidate(behindLeft.method_10084(), left),
                // Head height one block behind on right wall
                new WallCandidate(behindRight.method_10084(), right),
                // Feet height on left wall (fallback)
                new WallCandidate(center.method_10093(left), left),
                // Feet height on right wall
                new WallCandidate(center.method_10093(right), right),
                // Feet height one block behind on left wall
                new WallCandidate(behindLeft, left),
                // Feet height one block behind on right wall
                new WallCandidate(behindRight, right)
            );

            // The first match wins, so the list order is the priority order: head height before
            // feet height, beside before one block behind.
            for (WallCandidate cand : candidates) {
                class_2338 wallBlock = cand.airPos().method_10093(cand.wallDir());
                // Torch position must be AIR
                // Wall block must be OPAQUE (so the wall torch attaches)
                if (client.field_1687.method_8320(cand.airPos()).method_26215()
                    && !client.field_1687.method_8320(wallBlock).method_26215()
                    && client.field_1687.method_8320(wallBlock).method_26225()) {
                    // Store the horizontal direction pointing away from the wall (opposite of wall dir)
                    // This gives correct facing for a wall torch
                    pendingTorchWallFacing = cand.wallDir().method_10153();
                    if (NovaLogger.isDebugEnabled()) {
                        boolean atHeadHeight = (cand.airPos().method_10264() == center.method_10264() + 1);
                        NovaLogger.debugLog("TORCH_WALL: Placing wall torch facing " + pendingTorchWallFacing +
                            " at " + cand.airPos().method_10263() + "," + cand.airPos().method_10264() + "," + cand.airPos().method_10260() +
                            " (headHeight=" + atHeadHeight + ")");
                    }
                    return cand.airPos();
                }
            }
            return null; // No valid wall spot found while tunneling
        }

        // Not tunneling — use the companion's horizontal facing (snapped to cardinal)
        CompanionEntity novaEntity = ctx.getCachedCompanion();
        // Without a cached companion, a fixed direction is used so the candidate list can still be
        // built.
        class_2350 toPlayer = novaEntity != null
            ? TaskExecutor.dirFromYaw(novaEntity.method_36454())
            : class_2350.field_11043;
        class_2350 backDir = toPlayer.method_10153();

        class_2350 sideLeft = toPlayer.method_10170();
        class_2350 sideRight = toPlayer.method_10160();

        class_2338 eyePos = center.method_10084(); // head height

        // Candidates: check side walls FIRST, then behind as last resort
        // Each candidate: air position for the torch and the direction toward its wall
        List<WallCandidate> candidates = List.of(
            // Head height on side walls (doesn't block walking path)
            new WallCandidate(center.method_10093(sideLeft).method_10084(), sideLeft),
            new WallCandidate(center.method_10093(sideRight).method_10084(), sideRight),
            // Head height behind (last resort — can block walking path)
            new WallCandidate(center.method_10093(backDir).method_10084(), backDir),
            // Feet height on side walls (fallback)
            new WallCandidate(center.method_10093(sideLeft), sideLeft),
            new WallCandidate(center.method_10093(sideRight), sideRight),
            // Feet height behind (last resort — can block walking path)
            new WallCandidate(center.method_10093(backDir), backDir)
        );

        for (WallCandidate cand : candidates) {
            class_2338 wallBlock = cand.airPos().method_10093(cand.wallDir());
            // Torch position must be AIR, wall block must be OPAQUE
            if (client.field_1687.method_8320(cand.airPos()).method_26215()
                && !client.field_1687.method_8320(wallBlock).method_26215()
                && client.field_1687.method_8320(wallBlock).method_26225()) {
                pendingTorchWallFacing = cand.wallDir().method_10153();
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("TORCH_WALL: Placing wall torch facing " + pendingTorchWallFacing +
                        " at " + cand.airPos().method_10263() + "," + cand.airPos().method_10264() + "," + cand.airPos().method_10260() +
                        " (headHeight=" + (cand.airPos().method_10264() == center.method_10264() + 1) + ")");
                }
                return cand.airPos();
            }
        }

        return null;
    }

    public boolean placeTorchServerSide(class_310 client, class_2338 pos) {
        // This returns before pendingTorchWallFacing is cleared. The next findTorchPlacement call
        // resets it anyway.
        if (!TaskExecutor.isSingleplayer()) return false;
        client.field_1687.method_27983();
        // Capture wall facing before clearing (findTorchPlacement sets it, we consume it here)
        class_2350 wallFacing = pendingTorchWallFacing;
        pendingTorchWallFacing = null;
        // Use wall torch block if facing is set, floor/ceiling torch otherwise
        class_2248 torchBlock;
        if (wallFacing != null) {
            // Wall torches: use the matching wall variant
            torchBlock = switch (preferredTorchType) {
                case "soul_torch" -> class_2246.field_22093;
                case "redstone_torch" -> class_2246.field_10301;
                default -> class_2246.field_10099;
            };
        } else {
            // Floor/ceiling torches: use the floor variant
            torchBlock = switch (preferredTorchType) {
                case "soul_torch" -> class_2246.field_22092;
                case "redstone_torch" -> class_2246.field_10523;
                default -> class_2246.field_10336;
            };
        }
        final class_2338 placePos = pos;
        // The placement runs later on the server thread. This method returns true as soon as the
        // task is queued, so true does not mean the block exists yet. A missing server world or a
        // thrown exception inside the task is only logged, rate-limited.
        TaskExecutor.serverExecute(client, () -> {
            try {
                class_3218 sw = TaskExecutor.getServerWorld(client);
                if (sw == null) return;
                class_2680 state = torchBlock.method_9564();
                // The facing is applied only when the state has that property, so a variant
                // without it is placed with its default state.
                if (wallFacing != null && state.method_28498(class_2741.field_12481)) {
                    state = state.method_11657(class_2741.field_12481, wallFacing);
                }
                // Whatever is at placePos is overwritten. Air is not checked again when the task
                // runs.
                sw.method_8501(placePos, state);
            } catch (Exception e) {
                if (RateLimitedLogger.shouldLog("block_place") && NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("BLOCK_PLACE: Failed \u2014 " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        });
        return true;
    }

    /**
     * Samples a square grid of columns around the companion. For example, radius 20 with spacing
     * 12 gives x and z in {-20, -8, 4, 16}, so 16 columns. Radius 0 gives only the center column.
     * A negative radius gives no columns, which is reported as already well-lit.
     */
    public void startLightUp(class_310 client, CompanionEntity companion, int radius) {
        CompanionInventory inventory = ctx.getInventory();
        if (!inventory.hasTorches()) {
            NovaLogger.debugLog("LIGHT_UP: No torches available!");
            return;
        }

        // Refill nova's torch slot
        inventory.refillTorchSlot();

        class_2338 center = companion.method_24515();
        torchPlacements = new ArrayList<>();

        // Scan area for dark spots where we should place torches
        // Use a grid pattern, checking every 12 blocks
        int spacing = 12;
        class_2338.class_2339 probe = new class_2338.class_2339();
        int cxT = center.method_10263(), cyT = center.method_10264(), czT = center.method_10260();
        for (int x = -radius; x <= radius; x += spacing) {
            for (int z = -radius; z <= radius; z += spacing) {
                // Check a few Y levels at this x,z
                for (int dy = 3; dy >= -3; dy--) {
                    probe.method_10103(cxT + x, cyT + dy, czT + z);
                    if (client.field_1687.method_8320(probe).method_26215()
                            && !client.field_1687.method_8320(probe.method_10074()).method_26215()
                            && client.field_1687.method_8320(probe.method_10074()).method_26225()) {
                        // Found a standable spot — check light level
                        int light = client.field_1687.method_8314(class_1944.field_9282, probe);
                        // Only fully dark spots (light 0) are targets here, stricter than the
                        // below-7 rule used by the other paths.
                        if (light < 1) {
                            torchPlacements.add(probe.method_10062());
                        }
                        break;
                    }
                }
            }
        }

        if (torchPlacements.isEmpty()) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("LIGHT_UP: Area already well-lit within " + radius + " blocks");
            }
            return;
        }

        // Limit to available torches
        int available = inventory.getTorchCount();
        if (torchPlacements.size() > available) {
            // The list is trimmed to the torch count at start. If torches run out later,
            // consumeTorch fails in tickLightUp and that target is skipped.
            torchPlacements = torchPlacements.subList(0, available);
        }

        lightingUp = true;
        torchPlaceIndex = 0;
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("LIGHT_UP: Starting \u2014 " + torchPlacements.size() + " torches to place in " + radius + " block radius");
        }
    }

    public void tickLightUp(class_310 client, CompanionEntity companion) {
        if (!lightingUp || torchPlacements == null) return;

        // torchPlaceIndex counts targets visited, including ones skipped because the spot was no
        // longer air or no torch could be consumed.
        if (torchPlaceIndex >= torchPlacements.size()) {
            lightingUp = false;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("LIGHT_UP: Complete \u2014 placed " + torchPlaceIndex + " torches");
            }
            companion.setStatusText("Area lit up! " + torchPlaceIndex + " torches placed.");
            torchPlacements = null;
            return;
        }

        class_2338 target = torchPlacements.get(torchPlaceIndex);
        double dist = companion.getPos().method_1022(class_243.method_24953(target));

        // Within 3 blocks the torch is placed; beyond that, one movement step is taken and this
        // tick ends.
        if (dist > 3.0) {
            // Move toward next torch position
            ctx.moveTo(companion, class_243.method_24953(target), 0.25f, client.field_1687);

            // Teleport fallback for long distances
            if (dist > 10) {
                // Beyond 10 blocks the companion is also teleported straight away. It goes to an
                // open spot within 3 of the target if one is found, otherwise to the target column
                // center.
                class_2338 destPos = new class_2338(target.method_10263(), target.method_10264(), target.method_10260());
                class_2338 safeSpot = NovaWorldUtils.findOpenSpotNear(client.field_1687, destPos, 3);
                if (safeSpot != null) {
                    companion.method_5814(safeSpot.method_10263() + 0.5, safeSpot.method_10264(), safeSpot.method_10260() + 0.5);
                } else {
                    companion.method_5814(target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5);
                }
            }
            companion.setStatusText("Placing torches... " + torchPlaceIndex + "/" + torchPlacements.size());
            return;
        }

        // Close enough — place the torch
        CompanionInventory inventory = ctx.getInventory();
        // Either way the index advances below, so every target is visited once and the list always
        // ends.
        if (client.field_1687.method_8320(target).method_26215() && inventory.consumeTorch()) {
            // Targets are floor spots and no wall facing is pending here, so the floor variant is
            // used.
            placeTorchServerSide(client, target);
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("LIGHT_UP: Placed torch " + (torchPlaceIndex + 1) + "/" + torchPlacements.size() +
                    " at " + target.method_10263() + "," + target.method_10264() + "," + target.method_10260());
            }
        }
        torchPlaceIndex++;
        // Three ticks of cooldown between targets.
        ctx.setCooldown(3);
    }

    public boolean isLightingUp() {
        return lightingUp;
    }

    public void setLightingUp(boolean value) {
        this.lightingUp = value;
    }

    public void setAutoTorch(boolean enabled) {
        this.autoTorchEnabled = enabled;
    }

    // --- Preferred torch type ---

    /** Set preferred torch type: "torch", "soul_torch", or "redstone_torch". */
    public void setPreferredTorchType(String type) {
        this.preferredTorchType = type;
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("TORCH_TYPE: Preferred torch set to '" + type + "'");
        }
    }

    /** Get the current preferred torch type. */
    public String getPreferredTorchType() {
        return preferredTorchType;
    }

    // --- Auto-torch: always-on dark detection ---

    /**
     * Called every tick; acts only while following or idle. If Nova is in a dark area
     * and has torches, ask the player for permission, then place torches silently.
     *
     * Flow:
     * 1. First time dark → ask "Want me to place torches?" via the HUD
     * 2. The player's answer sets autoTorchPreference
     * 3. If yes → Nova auto-places torches whenever dark, no asking again
     * 4. If no → never places torches
     */
    public void tickAutoTorch(class_310 client, CompanionEntity companion) {
        // The world or companion can be absent, for example between worlds.
        if (client.field_1687 == null || companion == null) return;

        // Only auto-torch when following or idle
        BehaviorMode mode = tasks.getCurrentMode();
        if (mode != BehaviorMode.FOLLOWING && mode != BehaviorMode.IDLE) return;

        // Measure light at Nova's position
        class_2338 novaPos = companion.method_24515();
        int light = client.field_1687.method_8314(class_1944.field_9282, novaPos);

        // Don't do anything if Nova has no torches at all
        CompanionInventory inventory = ctx.getInventory();
        // Cooldowns do not tick down while the companion holds no torches.
        if (inventory.countByKeyword("torch") <= 0) return;

        // Tick down spam guards
        if (autoTorchCooldownTicks > 0) {
            autoTorchCooldownTicks--;
        }
        // This blocks both asking and placing, including in "always" mode. It is set to 1200 after
        // asking and to 6000 after a denial.
        if (torchAskCooldown > 0) {
            torchAskCooldown--;
            // Still on cooldown — don't ask or place
            return;
        }

        // If player said "never" — don't place or ask
        if (autoTorchPreference != null && !autoTorchPreference) return;

        // If player said "always" — silently place torches when it's dark (light < 7)
        if (autoTorchPreference != null && autoTorchPreference) {
            if (light >= 7) return;
            // Rate limit: don't place another torch within 10 seconds of the last one
            if (autoTorchCooldownTicks > 0) return;
            // Don't place too close to last auto-torch (min 8 blocks)
            if (lastAutoTorchPos != null && novaPos.method_19455(lastAutoTorchPos) < 8) return;

            placeAutoTorchAt(client, companion, novaPos, light);
            // The cooldown is set even when placeAutoTorchAt found no spot, so a failed attempt
            // also waits 200 ticks.
            autoTorchCooldownTicks = 200; // 200 ticks = 10 seconds between placements
            return;
        }

        // autoTorchPreference == null → need to ask
        if (light < 7 && !torchPermissionAsked) {
            String novaName = PriviZaClient.config != null ? PriviZaClient.cfg().companionName : "Nova";
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("It's getting dark in here. Want me to place torches? Say 'yes' or 'no'", HudMessageManager.MessageType.SPOKEN);
            }
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("AUTO_TORCH: Asked player for torch preference (light=" + light + ")");
            }
            torchPermissionAsked = true;
            torchAskCooldown = 1200; // 60 seconds cooldown
        }
    }

    /**
     * Place a torch at Nova's position, on a nearby wall, or just ahead of her.
     */
    private void placeAutoTorchAt(class_310 client, CompanionEntity companion, class_2338 novaPos, int light) {
        CompanionInventory inventory = ctx.getInventory();

        // Place at Nova's feet if there's a solid block below
        class_2248 floorTorchBlock = switch (preferredTorchType) {
            case "soul_torch" -> class_2246.field_22092;
            case "redstone_torch" -> class_2246.field_10523;
            default -> class_2246.field_10336;
        };
        class_2338 below = novaPos.method_10074();
        // This needs a solid block below and air at the feet. Otherwise a floor torch would have
        // nothing to stand on or would replace an occupied block.
        if (client.field_1687.method_8320(below).method_26212(client.field_1687, below)
            && client.field_1687.method_8320(novaPos).method_26215()) {
            // Standing on top of something solid — place torch at feet level
            ctx.placeBlockServerSide(client, novaPos, floorTorchBlock);
            inventory.removeByKeyword("torch", 1);
            lastAutoTorchPos = novaPos;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("AUTO_TORCH: Placed torch at " + novaPos.method_23854() + " (light=" + light + ")");
            }
            return;
        }

        // Standing in an air pocket (in a hole) — try placing on nearest wall
        class_2350[] horizontalDirs = {class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039};
        // Check all 4 directions at 1-3 blocks distance
        for (class_2350 dir : horizontalDirs) {
            for (int wallDist = 1; wallDist <= 3; wallDist++) {
                class_2338 wallPos = novaPos.method_10079(dir, wallDist);
                // The torch goes in the block just before the wall. At wallDist 1 that is novaPos
                // itself. The block above must also be air.
                class_2338 torchAirPos = novaPos.method_10079(dir, wallDist - 1);
                if (client.field_1687.method_8320(wallPos).method_26212(client.field_1687, wallPos)
                    && client.field_1687.method_8320(wallPos).method_26225()
                    && client.field_1687.method_8320(torchAirPos).method_26215()
                    && client.field_1687.method_8320(torchAirPos.method_10084()).method_26215()) {
                    // Wall torch: attaches to the wall block, facing back toward Nova
                    class_2248 wallTorchBlock = switch (preferredTorchType) {
                        // Only the soul and plain wall variants are used here. Any other
                        // preference falls back to the plain wall torch.
                        case "soul_torch" -> class_2246.field_22093;
                        default -> class_2246.field_10099;
                    };
                    class_2680 torchState = wallTorchBlock.method_9564().method_11657(
                        class_2741.field_12481, dir.method_10153());
                    final class_2338 fp = torchAirPos;
                    final class_2680 fs = torchState;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw != null) sw.method_8501(fp, fs);
                    });
                    // The torch is removed from the inventory at once, before the queued server
                    // placement runs.
                    inventory.removeByKeyword("torch", 1);
                    lastAutoTorchPos = torchAirPos;
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("AUTO_TORCH: Placed wall torch at " + torchAirPos.method_23854() +
                            " on " + dir + " wall (light=" + light + ")");
                    }
                    return;
                }
            }
        }

        // No good spot found — try ahead
        class_2338 ahead = novaPos.method_10093(companion.method_5735());
        class_2338 aheadBelow = ahead.method_10074();
        if (client.field_1687.method_8320(aheadBelow).method_26212(client.field_1687, aheadBelow)
            && client.field_1687.method_8320(ahead).method_26215()) {
            ctx.placeBlockServerSide(client, ahead, floorTorchBlock);
            inventory.removeByKeyword("torch", 1);
            lastAutoTorchPos = ahead;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("AUTO_TORCH: Placed torch ahead at " + ahead.method_23854() + " (light=" + light + ")");
            }
        }
    }

    /**
     * Called when the player explicitly allows/disallows auto-torching.
     */
    public void grantTorchPermission() {
        autoTorchPreference = true;
        torchPermissionAsked = true; // mark as answered so we don't ask again
        NovaLogger.debugLog("AUTO_TORCH: Player granted torch preference \u2014 will place silently when light < 4");
    }

    public void denyTorchPermission() {
        autoTorchPreference = false;
        torchPermissionAsked = true; // mark as answered so we don't ask again
        torchAskCooldown = 6000; // 5 minutes
        NovaLogger.debugLog("AUTO_TORCH: Player denied torch preference \u2014 won't ask again for 5 min");
    }

    public boolean hasTorchPermission() {
        // A null preference (not yet answered) counts as no permission.
        return autoTorchPreference != null && autoTorchPreference;
    }

    /** Get the current auto-torch preference (null = not yet asked). */
    public Boolean isAutoTorchPreference() {
        return autoTorchPreference;
    }

    /** Set the auto-torch preference directly. */
    public void setAutoTorchPreference(Boolean preference) {
        // Setting null brings back the asking state, but the question only appears again if
        // torchPermissionAsked is also false.
        this.autoTorchPreference = preference;
    }

    /** Set the torch ask cooldown (in ticks). */
    public void setTorchAskCooldown(long cooldown) {
        this.torchAskCooldown = cooldown;
    }

    /** Mark whether the torch permission has been asked (to avoid repeated questions). */
    public void setTorchPermissionAsked(boolean asked) {
        this.torchPermissionAsked = asked;
    }
}
