package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.telemetry.TelemetryManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

/**
 * Per-tick companion behaviours: safe teleport, door opening and closing, escaping from inside
 * solid blocks, and drop pickup. Fields are updated on the client thread. Changes to the world are
 * also queued onto the integrated server with execute().
 */
public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private boolean miningWood = false; // Far-away pickup only takes wood-related or valuable items
    private boolean tunnelDigging = false;  // true while tunnel dig sequence is active
    private int tunnelPhase = 0;
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    private int blueprintBlockIndex = 0;
    private class_2338 blueprintOrigin = null;
    /**
     * Tick clock used by the escape cooldown and the escape rate limit.
     */
    private long globalTick = 0L;

    private final CompanionInventory inventory = new CompanionInventory();
    private final Map<String, Long> pickupCooldown = new HashMap<>(); // per-item cooldown

    // ── Fishing / flatten state ───────────────────────────────────────────────
    private boolean flattenActive = false;
    private int fishingState = 0;

    /**
     * Safe teleport fallback — uses player as anchor point.
     * Scans in expanding rings around the player position at ground level,
     * then a wider ring scan, and finally places Nova 2 blocks off the player.
     */
    private void safeTeleportToPlayer(class_310 client, CompanionEntity companion) {
        // Without a player or a world, the method returns without moving Nova.
        if (client.field_1724 == null || client.field_1687 == null) return;
        TelemetryManager.recordSafeTeleport();
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        class_638 world = client.field_1687;

        int baseY = (int) playerPos.field_1351;
        // Ground-level fallback: if Nova is far from the player (player may be flying/elevated),
        // scan downward from player Y to find actual ground
        double compToPlayerDist = Math.sqrt(
            (companion.method_23317() - playerPos.field_1352) * (companion.method_23317() - playerPos.field_1352) +
            (companion.method_23318() - playerPos.field_1351) * (companion.method_23318() - playerPos.field_1351) +
            (companion.method_23321() - playerPos.field_1350) * (companion.method_23321() - playerPos.field_1350));
        // Beyond 20 blocks the player is treated as possibly airborne, so the scan uses ground
        // under the player instead of the player's Y.
        if (compToPlayerDist > 20) {
            // Find ground Y at player XZ by scanning downward from player feet
            int groundY = baseY;
            // Scans down at most 59 blocks and never below Y -64. Ground is the first non-air
            // block with air above it, and Nova stands one block higher. If nothing is found,
            // baseY stays at the player's Y.
            for (int yCheck = (int)playerPos.field_1351; yCheck > (int)playerPos.field_1351 - 60 && yCheck > -64; yCheck--) {
                class_2338 groundCheck = new class_2338((int)playerPos.field_1352, yCheck, (int)playerPos.field_1350);
                if (!world.method_8320(groundCheck).method_26215() &&
                     world.method_8320(groundCheck.method_10084()).method_26215()) {
                    groundY = yCheck + 1;  // stand on top of the solid block
                    break;
                }
            }
            baseY = groundY;
            debugLog("SAFE_TP: dist=" + (int)compToPlayerDist + " — using ground baseY=" + baseY + " (player Y=" + (int)playerPos.field_1351 + ")");
        }
        // ── Priority 1: flat spiral scan r=1..6 at ground Y ───────────────────
        for (int radius = 1; radius <= 6; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the outer ring of each radius is checked, because inner cells were
                    // covered at smaller radii. For example, radius 2 checks 16 of its 25 cells.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    // Scan Y levels near ground level: surface ±2
                    for (int dy : new int[]{0, -1, 1, -2, 2}) {
                        class_2338 check = new class_2338(
                            (int)(playerPos.field_1352 + dx),
                            baseY + dy,
                            (int)(playerPos.field_1350 + dz));
                        // A spot is accepted only if there is air at the feet and head and a
                        // non-air block underneath.
                        if (world.method_8320(check).method_26215() &&
                            world.method_8320(check.method_10084()).method_26215() &&
                           !world.method_8320(check.method_10074()).method_26215()) {
                            // Adding 0.5 on X and Z centres Nova in the block column.
                            companion.method_5814(check.method_10263() + 0.5, check.method_10264(), check.method_10260() + 0.5);
                            debugLog("SAFE_TP: r=" + radius + " dy=" + dy + " → " + check.method_23854());
                            return;
                        }
                    }
                }
            }
        }

        // ── Priority 2: expanded ground scan r=1..12 ──────────────────────────
        // If ring-6 is exhausted (hilly terrain near player), scan wider at ground Y.
        debugLog("SAFE_TP: r=6 spiral exhausted — attempting expanded fallback");
        // Recalculate ground Y relative to player (scan from player Y downward)
        int expandedGroundY = baseY;
        // A deeper scan than the first one, up to 79 blocks down and still stopping above -64.
        for (int gy = (int)playerPos.field_1351; gy > (int)playerPos.field_1351 - 80 && gy > -64; gy--) {
            class_2338 groundCheck = new class_2338((int)playerPos.field_1352, gy, (int)playerPos.field_1350);
            if (!world.method_8320(groundCheck).method_26215() &&
                 world.method_8320(groundCheck.method_10084()).method_26215()) {
                expandedGroundY = gy + 1;
                break;
            }
        }

        // Radii 1..6 are scanned again here; only 7..12 are new ground.
        for (int r2 = 1; r2 <= 12; r2++) {
            for (int ddx = -r2; ddx <= r2; ddx++) {
                for (int ddz = -r2; ddz <= r2; ddz++) {
                    if (Math.abs(ddx) != r2 && Math.abs(ddz) != r2) continue;
                    for (int ddy : new int[]{0, -1, 1, -2, 2}) {
                        class_2338 fb = new class_2338(
                            (int)playerPos.field_1352 + ddx,
                            expandedGroundY + ddy,
                            (int)playerPos.field_1350 + ddz);
                        if (world.method_8320(fb).method_26215() &&
                            world.method_8320(fb.method_10084()).method_26215() &&
                           !world.method_8320(fb.method_10074()).method_26215()) {
                                companion.method_5814(fb.method_10263() + 0.5, fb.method_10264(), fb.method_10260() + 0.5);
                            debugLog("SAFE_TP: expanded r=" + r2 + " → " + fb.method_23854());
                            return;
                        }
                    }
                }
            }
        }

        // ── Priority 3: raw fallback near player ──────────────────────────────
        // All spiral attempts failed — place Nova at player position + 2 blocks horizontal.
        debugLog("SAFE_TP: r=6 spiral exhausted — raw fallback used");
        // The block is not checked: Nova goes to the player's exact Y, offset 2 on both X and Z.
        companion.method_5814(playerPos.field_1352 + 2, playerPos.field_1351, playerPos.field_1350 + 2);
    }

    // ── Door auto-open ────────────────────────────────────────────────────────
    private class_2338 lastOpenedDoor = null;
    private int doorOpenTick = 0;

    private void tickDoorOpen(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;
        class_2338 feet = companion.method_24515();
        // Check the four horizontal neighbours at feet and head level
        class_2338[] doorChecks = {
            feet.method_10095(), feet.method_10072(), feet.method_10078(), feet.method_10067(),
            feet.method_10084().method_10095(), feet.method_10084().method_10072(),
            feet.method_10084().method_10078(), feet.method_10084().method_10067()
        };
        for (class_2338 doorCheck : doorChecks) {
            class_2680 ds = client.field_1687.method_8320(doorCheck);
            if (ds.method_26204() instanceof class_2323) {
                // Open the door if it's closed
                boolean isOpen = ds.method_11654(class_2741.field_12537);
                if (!isOpen) {
                    // Server-side door open on the integrated server
                    class_1132 server2 = client.method_1576();
                    if (server2 != null) {
                        class_2338 doorPos = doorCheck;
                        // The state is read again on the server thread because the block may have
                        // changed since the client read it. Only a door there is modified.
                        server2.execute(() -> {
                            class_3218 sw = server2.method_30002();
                            if (sw == null) return;
                            class_2680 doorState = sw.method_8320(doorPos);
                            if (doorState.method_26204() instanceof class_2323) {
                                sw.method_8652(doorPos, doorState.method_11657(class_2741.field_12537, true), 3);
                            }
                        });
                    }
                    // Client visual
                    client.field_1687.method_8652(doorCheck, ds.method_11657(class_2741.field_12537, true), 3);
                    // Only the most recent door is tracked. Opening a second door replaces the
                    // first, and the first is then never closed here.
                    lastOpenedDoor = doorCheck;
                    doorOpenTick = 0;
                    // Returning here skips the close countdown on the tick a door opens. The
                    // countdown starts on the next call.
                    return;
                }
            }
        }
        // Close door after companion walks through it (2 seconds later)
        if (lastOpenedDoor != null) {
            doorOpenTick++;
            if (doorOpenTick > 40) { // ~2 seconds at 20 TPS
                double distToDoor = companion.getPos().method_1022(class_243.method_24953(lastOpenedDoor));
                // While Nova stays within 2.5 blocks, doorOpenTick keeps growing and this check
                // repeats on every later call.
                if (distToDoor > 2.5) { // only close once we're past it
                    class_2680 ds = client.field_1687.method_8320(lastOpenedDoor);
                    if (ds.method_26204() instanceof class_2323 && ds.method_11654(class_2741.field_12537)) {
                        class_1132 server3 = client.method_1576();
                        if (server3 != null) {
                            class_2338 doorPos = lastOpenedDoor;
                            server3.execute(() -> {
                                class_3218 sw = server3.method_30002();
                                if (sw == null) return;
                                class_2680 dds = sw.method_8320(doorPos);
                                if (dds.method_26204() instanceof class_2323) {
                                    sw.method_8652(doorPos, dds.method_11657(class_2741.field_12537, false), 3);
                                }
                            });
                        }
                        client.field_1687.method_8652(lastOpenedDoor, ds.method_11657(class_2741.field_12537, false), 3);
                    }
                    // Cleared whether or not a close happened, so a door already shut or replaced
                    // is simply forgotten.
                    lastOpenedDoor = null;
                    doorOpenTick = 0;
                }
            }
        }
    }

    // ── Block-escape: detect if Nova is inside a solid block ──────────────────
    private void tickBlockEscape(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;
        class_2338 feet = companion.method_24515();
        class_2680 feetState = client.field_1687.method_8320(feet);
        class_2680 headState = client.field_1687.method_8320(feet.method_10084());
        boolean insideFeet = !feetState.method_26215() && feetState.method_26225()
            && !isWalkthrough(feetState.method_26204()) && feetState.method_26204() != class_2246.field_10382;
        boolean insideHead = !headState.method_26215() && headState.method_26225()
            && !isWalkthrough(headState.method_26204()) && headState.method_26204() != class_2246.field_10382;
        // Nothing happens unless the feet or head block counts as solid by the tests above.
        if (!insideFeet && !insideHead) return;
        // While building, escape toward the next build target, rate-limited by a cooldown
        if (buildingBlueprint) {
            // Build-time escapes are limited to one per 40 ticks and do not count toward the
            // global escape limit below.
            if (globalTick < buildEscapeCooldownUntil) return; // still on cooldown — skip
            debugLog("BLOCK_ESCAPE: Stuck during building — teleporting to next build target");
            boolean escaped = false;
            // Try to teleport to the next block to be placed
            if (currentBlueprint != null && blueprintOrigin != null && blueprintBlockIndex < currentBlueprint.blockCount) {
                int[] relPos = currentBlueprint.blocks.get(blueprintBlockIndex);
                class_2338 nextTarget = blueprintOrigin.method_10069(relPos[0], blueprintOrigin.method_10264(), relPos[2]);
                double nx = nextTarget.method_10263() + 0.5;
                // Nova stands half a block off the target on X and one and a half blocks off on Z,
                // so she is beside the block being placed rather than in it.
                double nz = nextTarget.method_10260() + 1.5; // stand 1.5 south of build target
                double gy = findGroundY(client.field_1687, new class_2338((int)nx, blueprintOrigin.method_10264(), (int)nz));
                // A ground result of 0 or less counts as not found, and the next fallback is
                // tried.
                if (gy > 0) {
                    companion.method_5814(nx, gy, nz);
                    escaped = true;
                }
            }
            if (!escaped && blueprintOrigin != null) {
                // Fallback: stand near the blueprint origin
                double ox = blueprintOrigin.method_10263() + 0.5;
                // Nova stands 2 blocks toward negative Z from the centre of the origin block.
                double oz = blueprintOrigin.method_10260() + 0.5 - 2; // 2 blocks north
                double gy = findGroundY(client.field_1687, new class_2338((int)ox, blueprintOrigin.method_10264(), (int)oz));
                if (gy > 0) { companion.method_5814(ox, gy, oz); escaped = true; }
            }
            // Last resort: teleport to player
            if (!escaped) { safeTeleportToPlayer(client, companion); }
            // Loop state is reset so an escape during building does not carry over into loop
            // detection later.
            lastEscapePos = null; escapeRepeatCount = 0;
            buildEscapeCooldownUntil = globalTick + 40L; // 2s cooldown
            return;
        }
        // ── Global escape rate limit (all modes) ─────────────────────────────
        // If Nova escapes too many times in a short window, she's stuck in a loop.
        // Teleport directly to the player and stop attempting escape.
        totalEscapesThisSession++;
        // The counter is incremented before this check and reset only here. Once it passes 4, any
        // escape within 1200 ticks (60 s at 20 TPS) of the previous one goes straight to the
        // player.
        if (totalEscapesThisSession > 4 && (globalTick - lastEscapeTick) < 1200) {
            debugLog("BLOCK_ESCAPE: Too many escapes (" + totalEscapesThisSession + ") in short time — teleporting to player and stopping");
            totalEscapesThisSession = 0; // reset so next escape attempt isn't same call
            safeTeleportToPlayer(client, companion);
            return;
        }
        lastEscapeTick = globalTick;
        TelemetryManager.recordBlockEscape();
        debugLog("BLOCK_ESCAPE: Nova inside solid block at " + feet.method_23854()
            + " feet=" + feetState.method_26204() + " head=" + headState.method_26204());
        // ── Loop detection: if escaping from the same position again, teleport ──
        if (feet.equals(lastEscapePos)) {
            escapeRepeatCount++;
            if (escapeRepeatCount >= ESCAPE_LOOP_THRESHOLD) {
                debugLog("BLOCK_ESCAPE: Infinite loop detected (" + escapeRepeatCount
                    + " repeats at " + feet.method_23854() + ") — escalating to safeTeleportToPlayer");
                lastEscapePos = null; escapeRepeatCount = 0;
                safeTeleportToPlayer(client, companion);
                return;
            }
        } else {
            lastEscapePos = feet;
            escapeRepeatCount = 1;
        }
        // Try to move to ANY air block in 4-block radius
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    for (int dy = 0; dy <= 3; dy++) {
                        class_2338 esc = feet.method_10069(dx, dy, dz);
                        if (client.field_1687.method_8320(esc).method_26215()
                                && client.field_1687.method_8320(esc.method_10084()).method_26215()) {
                            // Found air — use the ground Y if found, else the air block's own Y
                            double gy = findGroundY(client.field_1687, esc);
                            // If no ground is found, Nova is placed at the Y of the air block
                            // itself.
                            double placeY = gy > 0 ? gy : esc.method_10264();
                            companion.method_5814(esc.method_10263() + 0.5, placeY, esc.method_10260() + 0.5);
                            debugLog("BLOCK_ESCAPE: Escaped to " + esc.method_23854() + " placeY=" + String.format("%.1f", placeY));
                            // Clear loop state only if we moved to a genuinely different spot
                            if (!esc.equals(lastEscapePos)) {
                                lastEscapePos = null;
                                escapeRepeatCount = 0;
                            }
                            return;
                        }
                    }
                }
            }
        }
        // Reached only when no two-high air gap exists within 4 blocks horizontally and 3 up.
        debugLog("BLOCK_ESCAPE: No nearby air in 4-block radius — calling safeTeleportToPlayer");
        lastEscapePos = null;
        escapeRepeatCount = 0;
        safeTeleportToPlayer(client, companion);
    }

    // Loop detection fields
    private class_2338 lastEscapePos = null;
    private int escapeRepeatCount = 0;
    private static final int ESCAPE_LOOP_THRESHOLD = 3;
    private int totalEscapesThisSession = 0;
    private long lastEscapeTick = 0L;
    private long buildEscapeCooldownUntil = 0L; // tick when build-escape cooldown ends

    // ── Smart drop pickup with overflow drop ──────────────────────────────────

    /** Entity IDs currently claimed and being delta-subtracted on the server thread.
     *  Prevents double-processing the same drop across consecutive task ticks. */
    private final Set<Integer> claimedDrops = new HashSet<>();

    /** Entity IDs of drops Nova intentionally discarded.
     *  collectNearbyDrops() skips these so Nova doesn't re-pick up what she just dumped. */
    private final Set<Integer> smartCleanupDropIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Check for nearby item drops and collect them using smart inventory.
     * If inventory is full and the incoming item is higher priority than
     * the worst slot, drop the worst slot to make room.
     */
    private void collectNearbyDrops(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;
        boolean working = mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT || mode == BehaviorMode.FARMING;
        boolean closePickup = true;
        if (autoPickupDisabled && !pickupMode) { if (!closePickup) return; }
        String name = PriviZaClient.config.companionName;
        long now = System.currentTimeMillis();
        // Extend pickup range during tunnel mining — drops scatter in 16-block radius
        boolean tunnelMining = tunnelDigging && tunnelPhase >= 0 && tunnelPhase <= 2;
        // Pickup radius is 16 during tunnel phases 0..2, 10 in work modes, 12 in pickup mode and 8
        // otherwise. The vertical extent is always 10.
        double radius = tunnelMining ? 16.0 : (working ? 10 : (pickupMode ? 12 : 8));
        class_238 box = class_238.method_30048(companion.getPos(), radius, 10, radius);
        MinecraftServer server = client.method_1576();
        boolean playerNearby = client.field_1724 != null && companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) < 20;
        class_243 playerPos = client.field_1724 != null ? CompanionEntity.entityPos(client.field_1724) : null;
        class_243 novaPos = companion.getPos();
        for (class_1542 drop : client.field_1687.method_8390(class_1542.class, box,
                item -> item.method_5805() && item.field_6012 > 4)) {
            // Skip if already claimed by an in-progress delta thread
            if (claimedDrops.contains(drop.method_5628())) continue;
            // Skip drops Nova intentionally discarded (prevents drop-repickup loops)
            if (smartCleanupDropIds.contains(drop.method_5628())) continue;
            // Outside work and pickup mode, only take drops right next to Nova (< 2.5 blocks)
            double distToNova = CompanionEntity.entityPos(drop).method_1022(novaPos);
            // A drop this close outside work and pickup mode is treated as a gift from the player.
            boolean isClose = distToNova < 2.5;
            if (!isClose && !working && !pickupMode || !isClose && !working && !pickupMode && client.field_1724 != null
                    && CompanionEntity.entityPos(drop).method_1022(CompanionEntity.entityPos(client.field_1724)) < 3.0) continue;
            // During working mode: leave drops that are within 4 of the player and closer to the player
            // than to Nova, and anything within 2.5 of the player
            if (playerNearby && playerPos != null && working) {
                double distToPlayer = CompanionEntity.entityPos(drop).method_1022(playerPos);
                // This parses as (closer to player and within 4) or within 2.5. A drop 2 blocks
                // from the player is always left, even if it is nearer to Nova.
                if (distToPlayer < distToNova && distToPlayer < 4.0 || distToPlayer < 2.5) continue;
            }
            // pickupFilter: if set, only collect matching items
            if (pickupFilter != null) {
                // Only the item ID is lowercased, so pickupFilter has to be lowercase already for
                // a match.
                String itemId = drop.method_6983().method_7909().toString().toLowerCase();
                if (!itemId.contains(pickupFilter)) continue;
            }
            // Check if this stack has anything (even partial)
            class_1799 stack = drop.method_6983().method_7972();
            if (stack.method_7960()) continue;

            // Wood-only mode: skip non-wood items unless drop is within 2.5 blocks
            if (miningWood && !isClose) {
                String itemId = stack.method_7909().toString().toLowerCase();
                boolean isWoodRelated = itemId.contains("log") || itemId.contains("plank")
                        || itemId.contains("stick") || itemId.contains("wood")
                        || itemId.contains("sapling") || itemId.contains("apple")
                        || itemId.contains("leaves") || itemId.contains("azalea");
                // Allow valuable drops too so user doesn't miss bonus finds
                boolean isValuable = CompanionInventory.getItemPriority(stack) >= 50;
                // Priority 50 or higher counts as valuable, so good finds are still taken in
                // wood-only mode.
                if (!isWoodRelated && !isValuable) continue;
            }
            // Smart inventory: check if worth picking up
            if (inventory.getEmptySlotCount() <= 2) {
                int incomingPriority = CompanionInventory.getItemPriority(stack);
                // Don't pick up absolute trash when inventory is tight
                if (incomingPriority <= 10 && inventory.count(stack.method_7909()) >= 64) continue;
                // If inventory totally full, try dropping worst slot
                if (inventory.isFull()) {
                    int worstSlot = inventory.findLowestPrioritySlot();
                    if (worstSlot >= 0) {
                        int worstPriority = CompanionInventory.getItemPriority(inventory.getStack(worstSlot));
                        // The incoming item must outrank the worst slot strictly, so a tie keeps
                        // the existing item. A slot the player gave is never evicted.
                        if (incomingPriority <= worstPriority || inventory.isSlotPlayerGiven(worstSlot)) continue;
                        // Don't drop build-needed items to make room
                        if (buildingBlueprint && currentBlueprint != null) {
                            class_1799 worstStack = inventory.getStack(worstSlot);
                            String worstName = worstStack.method_7909().toString().toLowerCase();
                            boolean neededForBuild = false;
                            for (String bpBlock : currentBlueprint.blockNames) {
                                // The match runs both ways on substrings, with the "minecraft:"
                                // prefix removed from the blueprint name. For example,
                                // "oak_planks" matches a blueprint entry "minecraft:oak_planks".
                                if (bpBlock.contains(worstName) || worstName.contains(bpBlock.replace("minecraft:", ""))) { neededForBuild = true; break; }
                            }
                            if (neededForBuild) continue; // skip drop, worst slot holds build materials
                        }
                        // Drop worst item server-side
                        class_1799 dropped = inventory.dropSlot(worstSlot);
                        if (!dropped.method_7960() && server != null) {
                            final class_1799 dropCopy = dropped.method_7972();
                            final class_243 dropPos = companion.getPos();
                            // The evicted stack is spawned on the server thread at Nova's position
                            // plus 0.5 Y. If spawning throws, the stack is lost, because the slot
                            // was already emptied.
                            server.execute(() -> {
                                class_5321<class_1937> registryKey = client.field_1687.method_27983();
                                class_3218 sw = server.method_3847(registryKey);
                                if (sw != null) {
                                    try {
                                        class_1542 dropEntity = new class_1542(sw,
                                                dropPos.field_1352, dropPos.field_1351 + 0.5, dropPos.field_1350, dropCopy);
                                        dropEntity.method_6982(40);
                                        sw.method_8649(dropEntity);
                                    } catch (IllegalStateException sessionClosedEx) {
                                        // Spawning failed (e.g. world closing) — the dropped items are lost
                                    }
                                }
                            });
                            debugLog("SMART_PICKUP: Dropped " + dropped.method_7947() + "x "
                                    + dropped.method_7909() + " (priority " + worstPriority
                                    + ") to pick up " + stack.method_7909() + " (priority " + incomingPriority + ")");
                        }
                    }
                }
            }
            // Enchantment-aware pickup logging
            if (stack.method_7942()) {
                debugLog("PICKUP_ENCHANT: " + stack.method_7909().toString()
                    + " has enchantments: " + stack.method_58657());
            }
            // insertFromPlayer() is used for player gifts (drop right at Nova outside work and pickup mode);
            // insert() handles all other pickups.
            boolean isPlayerGift = isClose && !working && !pickupMode;
            // Gifts go through insertFromPlayer(); every other pickup uses insert().
            class_1799 leftover = isPlayerGift ? inventory.insertFromPlayer(stack) : inventory.insert(stack);
            int pickedUp = stack.method_7947() - leftover.method_7947();
            if (pickedUp > 0) {
                int entityId = drop.method_5628();
                claimedDrops.add(entityId);
                // Delta subtraction inside execute() — reads live server entity state.
                if (server != null) {
                    // Captured before the lambda because the server applies the change later,
                    // while leftover and the client-side drop are updated right away below.
                    boolean takeAll = leftover.method_7960();
                    int remainCount = leftover.method_7947();
                    server.execute(() -> {
                        class_5321<class_1937> registryKey = client.field_1687.method_27983();
                        class_3218 serverWorld = server.method_3847(registryKey);
                        if (serverWorld != null) {
                            // The server entity is found by matching entity ID across all loaded
                            // entities. If it has already gone, nothing is changed server-side,
                            // but the items are already in Nova's inventory.
                            for (class_1297 ent : serverWorld.method_27909()) {
                                if (ent.method_5628() == entityId && ent instanceof class_1542 itemEntity) {
                                    if (takeAll) {
                                        itemEntity.method_31472();
                                    } else {
                                        itemEntity.method_6983().method_7939(remainCount);
                                    }
                                    break;
                                }
                            }
                        }
                        // Unclaim on client thread once server has processed the change
                        client.execute(() -> claimedDrops.remove(entityId));
                    });
                }
                // Mirror delta on client entity so UI is immediately correct
                if (leftover.method_7960()) {
                    drop.method_31472();
                } else {
                    drop.method_6983().method_7939(leftover.method_7947());
                }
                String itemName = stack.method_7909().toString().replace("minecraft:", "");
                // Check if this item went into an occupied equip slot
                boolean wasEquipped = inventory.getEquipSlotPublic(stack) >= 0
                        && !inventory.getEquipped(inventory.getEquipSlotPublic(stack)).method_7960();
                // Deduplicate rapid pickups of the same item
                Long last = pickupCooldown.get(itemName);
                // This continue skips only the HUD message and the thank-you. The inventory insert
                // and both drop updates above have already happened. Each item name has a 5000 ms
                // window, so three quick stone pickups show one message.
                if (last != null && (now - last) <= 5000) continue;
                pickupCooldown.put(itemName, now);
                CompanionHudRenderer.addHudMessage("Picked up " + pickedUp + "x " + itemName.replace("_", " "));
                // Thank-you on equip — when Nova picks up a tool/weapon and auto-equips it
                // Not while building, fishing or flattening
                if (client.field_1724 != null && wasEquipped && CompanionInventory.isToolOrWeapon(stack)
                        && mode != BehaviorMode.BUILDING && fishingState == 0 && !flattenActive) {
                    debugLog("THANK: Equipped " + itemName + " — sending thank you");
                    String thanks = getEquipThankYou(itemName);
                    client.field_1724.method_7353(class_2561.method_30163("§b" + name + "§f: " + thanks), false);
                }
            }
        }
        // Periodically clear claimed drop IDs
        if (now % 5000 < 50) {
            claimedDrops.clear();
        }
        // Clear pickup mode after 10s timeout
        if (pickupMode && System.currentTimeMillis() - pickupModeStart > 10000) {
            pickupMode = false; // timed out — go back to normal non-working mode
            pickupFilter = null;
        }
    }

    // ── Pickup mode state ─────────────────────────────────────────────────────
    private boolean pickupMode = false;
    private String pickupFilter = null;
    private long pickupModeStart = 0L;
    private boolean autoPickupDisabled = false;
    private boolean allowBreakWorkstation = false;

    public void setAllowBreakWorkstation(boolean allow) { this.allowBreakWorkstation = allow; }

    /** Count inventory items whose item-name contains keyword (e.g. "carrot", "diamond"). */
    public int countInventoryByKeyword(String keyword) {
        return inventory != null ? inventory.countByKeyword(keyword) : 0;
    }
    private boolean suppressMineBatchPrompt = false;
    public void setSuppressMineBatchPrompt(boolean v) { suppressMineBatchPrompt = v; }
    /** Enable pickup mode — Nova collects drops (optionally filtered) for up to 10 seconds. */
    public void enablePickupMode(String filter) {
        pickupMode = true;
        pickupFilter = filter;
        pickupModeStart = System.currentTimeMillis();
        autoPickupDisabled = false;
    }
}
