package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Runs the tunnel-mining task: a phase machine (0 dig down, 1 search, 2 mine, 3 return, 4 wait).
 * Each call does at most one dig, move or phase change and then returns.
 */
public class TaskExecutor {

    // ── Current task state ────────────────────────────────────────────────────

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    // targetBlockName: name of the block to mine, matched against block ids
    private String  targetBlockName  = null;

    // targetBlockCount: how many blocks to collect (0 or less = no limit)
    private int     targetBlockCount = 0;
    /**
     * Read and reported here against targetBlockCount; a count of 0 or less means no limit.
     */
    private int     targetBlocksMined = 0;  // how many we've actually mined this task

    // Tunnel mining state
    private boolean         tunnelDigging     = false;
    private class_2338      tunnelTarget      = null; // block to dig toward; a point far ahead while only searching
    private int             tunnelPhase       = 0;   // 0=dig shaft down, 1=searching for ore, 2=mining ore, 3=returning, 4=awaiting player
    /**
     * Must be non-null outside phase 4, or the entry check stops the task.
     */
    private class_2350      tunnelDir         = null;
    /**
     * Grows by 1 per shaft drop, 2 per stair step, physDrop + 2 per short cave fall, and 1 per
     * phase 1 step.
     */
    private int             tunnelStepsDown   = 0;
    private boolean         tunnelUseStairs   = false;
    /**
     * Recorded on the first call of a task and cleared when the task ends. Phase 3 climbs toward
     * its height.
     */
    private class_2338      tunnelEntrance    = null;
    private int             tunnelSearchTurns = 0;
    /**
     * Phase 1 step count. Phase 4 reuses it as a wait counter.
     */
    private int             tunnelSearchSteps = 0;
    private class_2338      tunnelReturnLastPos = null;
    private int             tunnelReturnStuck   = 0;
    private class_2338      phase1LastPos       = null;
    private int             phase1StuckTicks    = 0;    // ticks in phase 1 without moving

    // Deep ore scanning
    // Ore positions the deep scan has already logged
    private final java.util.Set<class_2338> loggedOrePositions = new java.util.HashSet<>();
    private long lastFluidLogTick = 0;          // rate-limit fluid log messages (once per 3 s)
    private boolean caveWarningSaid = false;     // one-time cave warning per task

    // Direction of the stairway back to the surface in Phase 3.
    // Cached to avoid flip-flopping on every tick.
    private class_2350 tunnelReturnDir = null;

    // Inventory-full warning tracking
    private long   lastInventoryWarningTick = 0;
    private int    lastWarnedSlotLevel      = -1;  // tracks which threshold we already warned about

    // ── Internals ─────────────────────────────────────────────────────────────

    private int           cooldown          = 0;
    /**
     * Interval tests in this method use 20, 40, 60 and 600 ticks (1, 2, 3 and 30 s).
     */
    private long          globalTick        = 0;

    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799    heldItem          = class_1799.field_8037;
    private double companion_x, companion_y, companion_z;

    // Flag set by mining helpers when task should be auto-stopped naturally
    private volatile boolean taskCompletedNaturally = false;

    // Tracks known ore blocks scanned from nearby area
    private final java.util.List<class_2338> scannedOres = new java.util.ArrayList<>();

    /**
     * Keys come from method_10063, so positions compare as packed longs rather than as objects.
     */
    private final java.util.Set<Long> failedMineTargets = new java.util.HashSet<>();

    // Track where we've already placed torches so we don't place twice in the same spot
    private final java.util.Set<Long> placedTorches = new java.util.HashSet<>();

    // ── Tunnel Dig ────────────────────────────────────────────────────────────
    // Phase 0: Dig down (shaft or stairs) to the target depth
    // Phase 1: Tunnel horizontally — if ore found while tunneling, mine it
    // Phase 2: Walk to the ore block and mine it, then look for more
    // Phase 3: Return to surface and go FOLLOWING
    // Phase 4: Wait for the player to say what to do next
    private void doTunnelDig(class_310 client, CompanionEntity companion) {
        // Without a target and a direction there is nothing to dig (phase 4 only waits).
        if ((tunnelTarget == null || tunnelDir == null) && tunnelPhase != 4) {
            tunnelDigging = false;
            return;
        }
        // If the companion is flying, descend to ground first before starting to tunnel.
        if (companion.canFly()) {
            // A result below 0 means no ground was found, which triggers the straight-down scan.
            double groundY = findGroundY(client.field_1687, companion.method_24515());
            if (groundY < 0) {
                // No ground found with standard scan — scan straight down the shaft column
                class_2338 scan = companion.method_24515();
                // dy runs 0 to 64, so 65 cells including the companion's own cell. A hit sets
                // ground one above the first non-air cell that passes the second state test.
                for (int dy = 0; dy <= 64; dy++) {
                    class_2338 check = scan.method_10087(dy);
                    if (!client.field_1687.method_8320(check).method_26215() && client.field_1687.method_8320(check).method_26225()) {
                        groundY = check.method_10264() + 1;
                        break;
                    }
                }
            }

            // A groundY of 0 or below skips the descent, and the companion lands where it is.
            if (groundY > 0 && companion.method_23318() > groundY + 0.5) {
                // Descend at up to 0.4 blocks/tick
                double newY = Math.max(groundY, companion.method_23318() - 0.4);
                companion.method_5814(companion.method_23317(), newY, companion.method_23321());
                companion.method_5875(false);
                companion.setStatusText("Landing...");
                debugLog("TUNNEL_LAND: Flying companion descending to Y=" + (int)groundY
                         + " (currently Y=" + String.format("%.1f", companion.method_23318()) + ")");
                return; // wait for descent before starting tunnel
            }
            // Landed — clear flying state and drop to normal tunneling
            companion.method_5875(false);
            debugLog("TUNNEL_LAND: Flying companion has landed at Y=" + String.format("%.1f", companion.method_23318()) + " — starting tunnel");
        }
        // Remember the current position and where the tunnel started
        companion_x = companion.method_23317(); companion_y = companion.method_23318(); companion_z = companion.method_23321();
        if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();

        // Show a breaking overlay on the target block
        if (!client.field_1687.method_8320(tunnelTarget).method_26215())
            client.field_1687.method_8517(9999, tunnelTarget, 1);

        class_2338 feet     = companion.method_24515();
        int      targetY  = tunnelTarget.method_10264();

        // ── Check inventory fullness — warn player as free slots run low ────
        heldItem = getBestToolForBlock(targetBlockName);
        if (globalTick - lastInventoryWarningTick >= 600) { // check every 30s
            lastInventoryWarningTick = globalTick;
            int emptySlots = inventory.getEmptySlotCount();
            // Buckets: 0 empty slots gives level 0, 1 to 5 give 5, 6 to 10 give 10, and more than
            // 10 give -1 (no warning). Example: 7 empty slots give level 10. That warning is then
            // shown once and not repeated while the level stays 10.
            int warnLevel = emptySlots <= 0 ? 0 : emptySlots <= 5 ? 5 : emptySlots <= 10 ? 10 : -1;
            // Comparing against the last warned level makes each bucket warn once rather than
            // every 30 s. A new message needs a change of bucket.
            if (warnLevel >= 0 && warnLevel != lastWarnedSlotLevel) {
                lastWarnedSlotLevel = warnLevel;
                class_310 mc = client;
                String cName = PriviZaClient.config.companionName;
                if (emptySlots <= 0 && mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_30163("§c" + cName + "§7: Inventory full! I can't carry more."), false);
                    debugLog("INVENTORY: FULL — 0 empty slots");
                } else if (emptySlots <= 5 && mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_30163("§e" + cName + "§7: Almost full! " + emptySlots + " slots left."), false);
                    debugLog("INVENTORY: Low — " + emptySlots + " empty slots");
                } else if (emptySlots <= 10 && mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_30163("§e" + cName + "§7: Heads up, inventory getting full! " + emptySlots + " slots left."), false);
                }
            }
        }

        // ── Once per second: refill the torch slot and light up dark spots ──
        if (globalTick % 20 == 0 && inventory.hasTorches()) {
            inventory.refillTorchSlot();
            placeTorchIfDark(client, companion, feet);
        }

        // ── PHASE 0: Dig down shaft to target Y depth ────────────────────
        if (tunnelPhase == 0) {
            // While digging down, periodically scan for ore within 20 blocks.
            // If found, skip to Phase 2 immediately instead of digging through to target depth.
            // Throttle to every 40 ticks (2s) — the deep scan is expensive
            if (tunnelStepsDown == 0 || globalTick % 40 == 0) {
                scanOresDeep(client.field_1687, feet);
                // The deep-scan filter also drops "_ore", e.g. "deepslate_iron_ore" becomes
                // "iron". The block-id checks elsewhere keep "_ore" and drop only "deepslate_".
                String oreFilter = targetBlockName != null
                    ? targetBlockName.replace("_ore","").replace("deepslate_","")
                    : null;
                class_2338 nearbyOre = findNearestScannedOre(feet, 20, oreFilter);
                if (nearbyOre != null) {
                    tunnelTarget = nearbyOre; // absolute ore position
                    tunnelPhase  = 2;
                    if (tunnelDir == null) tunnelDir = dirFromYaw(companion.method_36454());
                    companion.setStatusText("Ore nearby! Switching to Phase 2...");
                    debugLog("PHASE0_SKIP: Ore within 20 blocks at " + nearbyOre.method_10263() + "," + nearbyOre.method_10264() + "," + nearbyOre.method_10260() + " — jumping to Phase 2 (filter='" + oreFilter + "')");
                    return;
                }
            }

            // Check for fluid at feet and head level before digging
            boolean standingInFluid = isFluid(client, feet) || isFluid(client, feet.method_10084());
            if (standingInFluid) {
                debugLog("PHASE0_WATER: Standing IN fluid at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());
                // Below Y=50 the companion counts as underground and tunnels sideways at once
                // instead of looking for dry land.
                if (feet.method_10264() < 50) {
                    // Already deep — switch to Phase 1 (horizontal tunneling).
                    debugLog("PHASE0_WATER: Underground — switching to Phase 1 at Y=" + feet.method_10264());
                    tunnelPhase      = 1;
                    tunnelDir        = dirFromYaw(companion.method_36454());
                    tunnelSearchSteps  = 0;
                    tunnelSearchTurns  = 0;
                    // Puts a direction point 30 blocks ahead on the same level. Example: feet
                    // x=100 with a direction x step of +1 gives x=130. The z axis works the same
                    // way.
                    tunnelTarget = new class_2338(
                        feet.method_10263() + tunnelDir.method_10148() * 30,
                        feet.method_10264(),
                        feet.method_10260() + tunnelDir.method_10165() * 30
                    );
                    if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
                    companion.setStatusText("In water! Tunneling at Y=" + feet.method_10264() + "...");
                    cooldown = 5;
                    return;
                }
                // Near surface — just walk away from fluid to stay safe
                class_2338 dryLand = null;
                // Searches outward ring by ring up to 15 blocks, so the smallest distance wins. At
                // equal distance the first direction in the set's order wins.
                for (int r = 1; r <= 15; r++) {
                    for (class_2350 dir : class_2350.class_2353.field_11062) {
                        class_2338 check = feet.method_10079(dir, r);
                        // A dry spot needs no fluid at feet or head, something under it to stand
                        // on, and an open cell to stand in.
                        boolean isDry = !isFluid(client, check) && !isFluid(client, check.method_10084())
                                     && !client.field_1687.method_8320(check.method_10074()).method_26215()
                                     && client.field_1687.method_8320(check).method_26215();
                        if (isDry) { dryLand = check; break; }
                    }
                    if (dryLand != null) break;
                }
                if (dryLand != null) {
                    moveTo(companion, class_243.method_24953(dryLand), 0.30f, client.field_1687);
                    // The entrance moves only once the companion is out of fluid, at both its own
                    // cell and the one below. Until then the earlier entrance is kept.
                    if (!isFluid(client, companion.method_24515()) && !isFluid(client, companion.method_24515().method_10074()))
                        tunnelEntrance = companion.method_24515();
                    companion.setStatusText("Finding dry ground to dig...");
                } else {
                    debugLog("PHASE0_WATER: No dry land found — switching to Phase 1 at Y=" + feet.method_10264());
                    tunnelPhase      = 1;
                    tunnelDir        = dirFromYaw(companion.method_36454());
                    tunnelSearchSteps  = 0;
                    tunnelSearchTurns  = 0;
                    tunnelTarget = new class_2338(
                        feet.method_10263() + tunnelDir.method_10148() * 30,
                        feet.method_10264(),
                        feet.method_10260() + tunnelDir.method_10165() * 30
                    );
                    if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
                    companion.setStatusText("Water everywhere! Tunneling at Y=" + feet.method_10264() + "...");
                }
                cooldown = 3;
                return;
            }

            // Already deep enough (at target Y or below)
            if (feet.method_10264() <= targetY + 1) {
                // Deep scan for actual ore positions around us
                scanOresDeep(client.field_1687, companion.method_24515());
                String oreFilter = null;
                if (targetBlockName != null)
                    oreFilter = targetBlockName.replace("_ore","").replace("deepslate_","");
                class_2338 foundOre = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                // Fallback: try findBlockByName if deepScan found nothing
                if (foundOre == null)
                    foundOre = findBlockByName(client.field_1687, companion.method_24515(), targetBlockName);
                // Last resort: check memory for a remembered ore location
                if (foundOre == null) {
                    com.priviza.ai.WorldMemory mem = com.priviza.ai.WorldMemory.getInstance();
                    foundOre = mem.findRemembered(targetBlockName, companion.method_24515());
                    // Skip if it's a known-failed position OR the block is already air
                    if (foundOre != null && (failedMineTargets.contains(foundOre.method_10063())
                            || client.field_1687.method_8320(foundOre).method_26215()))
                        foundOre = null;
                }

                tunnelSearchSteps = 0;
                tunnelSearchTurns = 0;

                debugLog("PHASE0→1: Reached depth Y=" + feet.method_10264() + " | deepScan ore=" + (foundOre != null ? foundOre.method_10263()+","+foundOre.method_10264()+","+foundOre.method_10260() : "null") + " | target='" + targetBlockName + "'");
                if (foundOre != null) {
                    tunnelTarget = foundOre;
                    tunnelPhase  = 1;
                    dx_dz_update(companion);
                    debugLog("PHASE0→1: Ore found! Tunneling to " + foundOre.method_10263() + "," + foundOre.method_10264() + "," + foundOre.method_10260());
                    companion.setStatusText("Found ore at depth! Tunneling...");
                } else {
                    // No ore at this level — start horizontal search
                    tunnelPhase  = 1;
                    tunnelDir    = dirFromYaw(companion.method_36454());
                    debugLog("PHASE0→1: No ore found. Starting horizontal search dir=" + tunnelDir);
                    companion.setStatusText("At Y" + feet.method_10264() + " — scanning and searching for " + targetBlockName + "...");
                }
                return;
            }

            // ── Dig down / drop shaft ──────────────────────────────────────
            // Still in fluid: climb up out of it and turn
            if (isFluid(client, feet) || isFluid(client, feet.method_10084())) {
                debugLog("PHASE0_ESCAPE: In fluid at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260() + " — teleporting up");
                class_2338 above = feet;
                for (int i = 0; i < 10; i++) {
                    above = above.method_10084();
                    // Rises up to 10 blocks looking for a dry open cell. If none is found the
                    // companion is still moved to the tenth cell up.
                    if (!isFluid(client, above) && client.field_1687.method_8320(above).method_26215()) break;
                }
                companion.method_5814(above.method_10263() + 0.5, above.method_10264(), above.method_10260() + 0.5);
                // tunnelDir is non-null here because the entry check returns when it is null
                // outside phase 4.
                tunnelDir = tunnelDir.method_10170();
                cooldown = 10;
                return;
            }

            // Opportunistic ore check: scan a 7x6x7 area around feet for target ore.
            // If found, switch to Phase 2 to mine it.
            if (targetBlockName != null) {
                // 7×6×7 = 294 cells, one layer deeper below the feet (-2) than above is not
                // covered (+3 up). Only the first match in loop order is taken.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        for (int dy = -2; dy <= 3; dy++) {
                            class_2338 adj = feet.method_10069(dx, dy, dz);
                            if (failedMineTargets.contains(adj.method_10063())) continue;
                            if (placedTorches.contains(adj.method_10063()))      continue;
                            if (client.field_1687.method_8320(adj).method_26215()) continue;
                            // Turns the block's text form into a bare id, e.g.
                            // "Block{minecraft:deepslate_iron_ore}" becomes "deepslate_iron_ore".
                            String blockId = client.field_1687.method_8320(adj).method_26204().toString()
                                .toLowerCase().replace("block{minecraft:","").replace("}","");
                            // Substring match: with "deepslate_" removed, a target of
                            // "deepslate_iron_ore" becomes "iron_ore". That matches both the plain
                            // and the deepslate variant, and any other id that contains that text.
                            if (blockId.contains(targetBlockName.replace("deepslate_",""))) {
                                // Found ore nearby — switch to Phase 2 and target this block
                                tunnelTarget = adj;
                                tunnelPhase  = 2;
                                companion.setStatusText("Ore found while digging! Mining...");
                                return;
                            }
                        }
                    }
                }
            }
            // ── If a player is nearby, dig a staircase instead of a shaft ──────
            // A 1×1 shaft traps the player; a forward staircase lets them follow.
            // Auto-activate stairs if a player is nearby so they don't have to ask.
            if (!tunnelUseStairs && isPlayerNearbyUnderground(client, companion)) {
                debugLog("PLAYER_SAFETY: Player detected nearby during Phase 0 — auto-switching to stairs");
                tunnelUseStairs = true;
                if (tunnelDir == null) tunnelDir = dirFromYaw(companion.method_36454());
            }
            if (tunnelUseStairs) {
                // Staircase descends: each step moves one block forward and down.
                class_2338 aheadFeet = feet.method_10093(tunnelDir);
                class_2338 aheadHead = aheadFeet.method_10084();
                class_2338 stepDown  = aheadFeet.method_10074(); // 1 lower: where feet actually land
                class_2338 step2     = aheadFeet.method_10087(2); // 2 lower: check for deep drops
                // Ice floating on water is treated like fluid.
                boolean aheadFeetIceOverWater = isIceBlock(client.field_1687.method_8320(aheadFeet).method_26204())
                    && client.field_1687.method_8320(aheadFeet.method_10074()).method_26204() == class_2246.field_10382;
                boolean stepDownIceOverWater  = isIceBlock(client.field_1687.method_8320(stepDown).method_26204())
                    && client.field_1687.method_8320(stepDown.method_10074()).method_26204() == class_2246.field_10382;
                boolean step2IceOverWater     = isIceBlock(client.field_1687.method_8320(step2).method_26204())
                    && client.field_1687.method_8320(step2.method_10074()).method_26204() == class_2246.field_10382;
                // Six cells plus three ice checks must all pass before any digging. One hit turns
                // the stairs clockwise without mining anything this call.
                if (isFluid(client, aheadFeet) || isFluid(client, aheadHead) || isFluid(client, stepDown)
                        || isFluid(client, stepDown.method_10074()) || isFluid(client, step2) || isFluid(client, step2.method_10074())
                        || aheadFeetIceOverWater || stepDownIceOverWater || step2IceOverWater) {
                    // Fluid or ice-over-water ahead — rotate 90° clockwise and keep stairs going.
                    debugLog("PHASE0_STAIRS_FLUID: Fluid/ice-over-water near " + aheadFeet.method_10263() + "," + aheadFeet.method_10264() + "," + aheadFeet.method_10260());
                    tunnelDir  = tunnelDir.method_10170();
                    companion.setStatusText("Fluid! Rerouting...");
                    cooldown = 3; return;
                }
                // Order is head, then feet, then step-down, then step2, with one block per call.
                // The companion only advances on a call where all four are already clear.
                if (!client.field_1687.method_8320(aheadHead).method_26215()) {
                    mineBlock(client, aheadHead, companion);
                    companion.setStatusText("Stairs (" + tunnelStepsDown + " deep)");
                    return;
                }
                // Ice is left in place at the feet, step-down and step2 cells. Ice over the
                // compared block already turned the stairs above, so what is left here is other
                // ice.
                if (!client.field_1687.method_8320(aheadFeet).method_26215() && !isIceBlock(client.field_1687.method_8320(aheadFeet).method_26204())) {
                    // aheadFeet has a solid block at our walking level — mine it too so we actually move forward
                    mineBlock(client, aheadFeet, companion);
                    return;
                }
                // Break the floor block directly under our descent target if solid
                if (!client.field_1687.method_8320(stepDown).method_26215() && !isIceBlock(client.field_1687.method_8320(stepDown).method_26204())) {
                    mineBlock(client, stepDown, companion);
                    return;
                }
                if (!client.field_1687.method_8320(step2).method_26215() && !isIceBlock(client.field_1687.method_8320(step2).method_26204())) {
                    mineBlock(client, step2, companion);
                    return;
                }
                // Nothing under step2: a cave opens below.
                if (client.field_1687.method_8320(step2.method_10074()).method_26215()) {
                    // Tell the player about the cave once per task (at the first cave hit)
                    if (!caveWarningSaid && client.field_1724 != null) {
                        caveWarningSaid = true;
                        String oreName = targetBlockName != null
                            ? targetBlockName.replace("_ore", "").replace("deepslate_", "")
                            : "the ore";
                        client.field_1724.method_7353(class_2561.method_30163(
                            "§b[Nova] §7There's a cave system below us — I'll navigate around it, might take a bit longer to reach the " + oreName + "!"
                        ), false);
                        debugLog("CAVE_WARN: Notified player about cave below at Y=" + feet.method_10264());
                    }
                    // This is only the starting check: a measured drop of exactly 1 tries a
                    // bridge. Any other value, or a failed bridge, goes on to the physical
                    // measurement below.
                    int caveDrop = measureDrop(client, step2); // drop starting from step2 position
                    debugLog("PHASE0_CAVE: drop=" + caveDrop + " at step2=" + step2.method_10263() + "," + step2.method_10264() + "," + step2.method_10260());
                    if (caveDrop == 1) {
                        // 1-block gap — safe to bridge: place block under step2
                        if (placeBridgeBlock(client, step2.method_10074())) {
                            companion.setStatusText("Bridging cave (1-block gap)...");
                            cooldown = 3; return;
                        }
                    }
                    // >1 block drop or bridge failed — measure where the floor actually is below step2
                    class_2338 physicalLand = step2;
                    int physDrop = 0;
                    // Counts open cells below step2, capped at 30, so any drop deeper than 3
                    // (including the capped 30) turns the stairs instead.
                    while (client.field_1687.method_8320(physicalLand.method_10074()).method_26215() && physDrop < 30) {
                        physicalLand = physicalLand.method_10074();
                        physDrop++;
                    }
                    // A fall of 3 or fewer blocks is taken directly. The step count adds the
                    // measured fall plus the usual 2, e.g. physDrop 3 adds 5.
                    if (physDrop <= 3) {
                        // Actually a small drop — fall to it instead of rotating
                        companion.method_5814(aheadFeet.method_10263() + 0.5, physicalLand.method_10264() + 1, aheadFeet.method_10260() + 0.5);
                        tunnelStepsDown += physDrop + 2;
                    } else {
                        tunnelDir  = tunnelDir.method_10170();
                        companion.setStatusText("Deep cave! Rerouting...");
                        debugLog("PHASE0_CAVE: Deep (" + physDrop + " blocks) — rotating to " + tunnelDir);
                    }
                    cooldown = 3; return;
                }
                // Skip torch blocks when falling — they're not solid and we'd land on them
                class_2338 landPos = step2;
                // Walks down through torch cells only. -64 bounds the loop so a column of torches
                // cannot run it forever.
                while (isTorchBlock(client.field_1687.method_8320(landPos).method_26204()) && landPos.method_10264() > -64)
                    landPos = landPos.method_10074();
                // The feet go one above the landing cell. step2 was cleared and the cell under it
                // was checked solid above, which is why the step count grows by 2 per forward
                // step.
                companion.method_5814(aheadFeet.method_10263() + 0.5, landPos.method_10264() + 1.0, aheadFeet.method_10260() + 0.5);
                tunnelStepsDown += 2;
                cooldown = 3;
                // Every 5 steps re-scan ahead for ore — if something closer appears, divert
                if (tunnelStepsDown > 0 && tunnelStepsDown % 5 == 0) {
                    scanOresDeep(client.field_1687, companion.method_24515());
                    String oreFilter = targetBlockName != null
                            ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
                    class_2338 closerOre = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                    if (closerOre != null) {
                        double oldDist = tunnelTarget != null ? companion.method_24515().method_10262(tunnelTarget) : Double.MAX_VALUE;
                        double newDist = companion.method_24515().method_10262(closerOre);
                        // Both values are squared distances, so 0.75 of the square is about 0.87
                        // of the straight distance. Example: old target 40 blocks away gives 1600;
                        // the new ore must be under 1200, which is about 34.6 blocks.
                        if (newDist < oldDist * 0.75) { // squared distance at least 25% smaller
                            debugLog("PHASE0_RESCAN: Closer ore at " + closerOre.method_10263() + "," + closerOre.method_10264() + "," + closerOre.method_10260() + " — switching (was " + (tunnelTarget != null ? tunnelTarget.method_10263()+","+tunnelTarget.method_10264()+","+tunnelTarget.method_10260() : "none") + ")");
                            tunnelTarget = closerOre;
                            tunnelPhase  = 2;
                            companion.setStatusText("Closer ore spotted! Diverting...");
                        }
                    }
                }
            } else {
                class_2338 below = feet.method_10074();
                // Fluid or ice-over-water below the companion: seal the hole and switch to horizontal mode.
                class_2248 belowBlock = client.field_1687.method_8320(below).method_26204();
                boolean belowIsIceOverWater = isIceBlock(belowBlock)
                    && client.field_1687.method_8320(below.method_10074()).method_26204() == class_2246.field_10382;
                if (belowBlock == class_2246.field_10164 || belowBlock == class_2246.field_10382 || belowIsIceOverWater) {
                    debugLog("PHASE0_SHAFT: Fluid/ice-over-water below at " + below.method_10263() + "," + below.method_10264() + "," + below.method_10260() + " — sealing");
                    placeBridgeBlock(client, below); // seal around to avoid immediate flood
                    // Switch to Phase 1 horizontal mode
                    tunnelPhase      = 1;
                    tunnelDir        = dirFromYaw(companion.method_36454());
                    tunnelSearchSteps  = 0;
                    tunnelSearchTurns  = 0;
                    // Point far in the tunnel direction to keep searching
                    tunnelTarget = new class_2338(
                        feet.method_10263() + tunnelDir.method_10148() * 30,
                        feet.method_10264(),
                        feet.method_10260() + tunnelDir.method_10165() * 30
                    );
                    companion.setStatusText("Fluid! Tunneling horizontally at Y=" + feet.method_10264() + "...");
                    cooldown = 5; return;
                }

                // Deep fluid check: lava 2 blocks below, behind a 1-block crust — go horizontal instead.
                class_2338 below2 = feet.method_10087(2);
                class_2248 below2Block = client.field_1687.method_8320(below2).method_26204();
                if (below2Block == class_2246.field_10164) {
                    debugLog("PHASE0_SHAFT: Lava 2 blocks below at " + below2.method_10263() + "," + below2.method_10264() + "," + below2.method_10260() + " — going horizontal");
                    tunnelPhase      = 1;
                    tunnelDir        = dirFromYaw(companion.method_36454());
                    tunnelSearchSteps  = 0;
                    tunnelSearchTurns  = 0;
                    tunnelTarget = new class_2338(
                        feet.method_10263() + tunnelDir.method_10148() * 30,
                        feet.method_10264(),
                        feet.method_10260() + tunnelDir.method_10165() * 30
                    );
                    companion.setStatusText("Lava below! Tunneling at Y=" + feet.method_10264() + "...");
                    cooldown = 5; return;
                }

                // Open shaft (no fluid): dig the block below our feet if solid, else drop.
                if (!client.field_1687.method_8320(below).method_26215()) {
                    mineBlock(client, below, companion);
                    companion.setStatusText("Shaft down... Y=" + feet.method_10264() + " (target Y=" + targetY + ")");
                    return;
                }
                // Open shaft — notify player about caves (once per task, first time we hit open air)
                if (!caveWarningSaid && client.field_1724 != null) {
                    caveWarningSaid = true;
                    String oreName = targetBlockName != null
                        ? targetBlockName.replace("_ore", "").replace("deepslate_", "")
                        : "the ore";
                    client.field_1724.method_7353(class_2561.method_30163(
                        "§b[Nova] §7There's a cave system below us — I'll navigate around it, might take a bit longer to reach the " + oreName + "!"
                    ), false);
                    debugLog("CAVE_WARN: Notified player about open shaft at Y=" + feet.method_10264());
                }
                // Open shaft: drop one block
                companion.method_5814(feet.method_10263() + 0.5, below.method_10264(), feet.method_10260() + 0.5);
                tunnelStepsDown++;
                debugLog("PHASE0_SHAFT: Dropped to Y=" + below.method_10264() + " steps=" + tunnelStepsDown);
                cooldown = 2;
            }

            // Safety limit — stop after 300 steps down
            if (tunnelStepsDown > 300) {
                tunnelDigging = false;
                companion.setStatusText("Too deep!");
                debugLog("PHASE0: Too deep! steps=" + tunnelStepsDown);
                return;
            }

            return;
        }

        // ── PHASE 1: Horizontal tunneling in search of ore ─────────
        if (tunnelPhase == 1) {
            // ── Stuck detection: if position hasn't changed for 100 ticks, force reroute ──
            if (feet.equals(phase1LastPos)) {
                phase1StuckTicks++;
                if (phase1StuckTicks >= 100) {
                    debugLog("PHASE1_STUCK: Position unchanged for " + phase1StuckTicks
                        + " ticks at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260()
                        + " — forcing reroute");
                    tunnelDir        = tunnelDir.method_10170();
                    tunnelSearchSteps = 0;
                    tunnelSearchTurns++;
                    phase1StuckTicks = 0;
                    // Point far in new direction
                    tunnelTarget = new class_2338(
                        feet.method_10263() + tunnelDir.method_10148() * 30,
                        feet.method_10264(),
                        feet.method_10260() + tunnelDir.method_10165() * 30
                    );
                    // Run deep ore scan for better targeting
                    scanOresDeep(client.field_1687, companion.method_24515());
                    String oreFilter = targetBlockName != null
                        ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
                    class_2338 deepOre = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                    if (deepOre != null) {
                        tunnelTarget = deepOre;
                        tunnelPhase  = 2;
                        debugLog("PHASE1_STUCK: Deep scan found ore at " + deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260() + " — Phase 2");
                    }
                    // Stuck turns and search turns share tunnelSearchTurns, so six turns of either
                    // kind send the companion home.
                    if (tunnelSearchTurns > 5) {
                        tunnelPhase = 3;
                        companion.setStatusText("Stuck too long. Heading back...");
                    } else {
                        companion.setStatusText("Unsticking... turn " + tunnelSearchTurns);
                    }
                    return;
                }
            } else {
                phase1LastPos    = feet;
                phase1StuckTicks = 0;
            }

            if (tunnelSearchSteps > 0 && tunnelSearchSteps % 20 == 0 && phase1StuckTicks < 2)
                debugLog("PHASE1: step=" + tunnelSearchSteps + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260()
                    + " | targetBlock='" + targetBlockName + "'"
                    + " | dir=" + tunnelDir + " | mined=" + targetBlocksMined + "/" + targetBlockCount);

            // 9x6x9 ore scan around feet, skipping known-failed blocks and placed torches
            class_2338 oreNearby = null;
            // 9×6×9 cells minus the centre, that is 485 cells. The loop stops at the first match
            // in dx, dy, dz order, so the hit is not necessarily the nearest ore.
            outer: for (int dx = -4; dx <= 4; dx++) {
                for (int dy = -2; dy <= 3; dy++) {
                    for (int dz = -4; dz <= 4; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        class_2338 check = feet.method_10069(dx, dy, dz);
                        if (failedMineTargets.contains(check.method_10063())) continue;
                        if (placedTorches.contains(check.method_10063()))      continue;
                        if (client.field_1687.method_8320(check).method_26215()) continue;
                        String blockId = client.field_1687.method_8320(check)
                            .method_26204().toString()
                            .toLowerCase()
                            .replace("block{minecraft:", "")
                            .replace("}", "");
                        if (targetBlockName != null
                                && blockId.contains(targetBlockName.replace("deepslate_", ""))) {
                            oreNearby = check;
                            break outer;
                        }
                    }
                }
            }
            if (oreNearby != null) {
                debugLog("PHASE1: Nearby ore scan found '" + client.field_1687.method_8320(oreNearby).method_26204()
                    + "' at " + oreNearby.method_10263() + "," + oreNearby.method_10264() + "," + oreNearby.method_10260()
                    + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());
                tunnelTarget = oreNearby;
                tunnelPhase  = 2;
                companion.setStatusText("Ore spotted! Mining...");
                return;
            }

            // Every 5 tunnel steps: deep scan for ore within 48 blocks
            if (tunnelSearchSteps % 5 == 0) {
                scanOresDeep(client.field_1687, companion.method_24515());
                String oreFilter = null;
                if (targetBlockName != null)
                    oreFilter = targetBlockName.replace("_ore","").replace("deepslate_","");

                class_2338 deepOre = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                if (deepOre != null) {
                    // Log each ore position only once
                if (!loggedOrePositions.contains(deepOre)) {
                    loggedOrePositions.add(deepOre);
                    debugLog("PHASE1_DEEPSCAN: Found ore at " + deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260() + " (step " + tunnelSearchSteps + ")");
                }
                tunnelTarget = deepOre;
                // Check Y separation: only do scan-jump if ore is within 5 Y levels.
                // If >5 levels away, switch to Phase 2 (block-by-block approach) instead.
                int yDiff = Math.abs(deepOre.method_10264() - feet.method_10264());
                // Used only in the log line.
                double hDist2 = Math.sqrt(Math.pow(deepOre.method_10263() - feet.method_10263(), 2) + Math.pow(deepOre.method_10260() - feet.method_10260(), 2));
                // yDiff above 5 walks the ore block by block in phase 2. Otherwise it stays in
                // phase 1 and tunnels toward the ore.
                if (yDiff > 5) {
                    // Ore is more than 5 Y levels away: switch to Phase 2 for block-by-block approach
                    tunnelPhase = 2;
                    debugLog("PHASE1→2: Ore is " + yDiff + " Y levels away (hDist=" + (int)hDist2 + ") — switching to Phase 2 block-by-block approach");
                    companion.setStatusText("Deep ore found! Mining toward it...");
                } else {
                    dx_dz_update(companion);
                    companion.setStatusText("Scan found ore! Tunneling there...");
                }
                } else if (tunnelSearchSteps % 24 == 0) {
                    // Log once in a while that the scan turned up nothing
                    debugLog("PHASE1_DEEPSCAN: No ore found (step " + tunnelSearchSteps + ", " + scannedOres.size() + " ores in scan, filter='" + oreFilter + "')");
                }
            }

            // Every 5 steps also try findBlockByName, then memory
            if (tunnelSearchSteps % 5 == 0) {
                class_2338 foundOre = findBlockByName(client.field_1687, companion.method_24515(), targetBlockName);
                if (foundOre == null) {
                    com.priviza.ai.WorldMemory mem = com.priviza.ai.WorldMemory.getInstance();
                    foundOre = mem.findRemembered(targetBlockName, companion.method_24515());
                    // Skip if it's a known-failed position OR the block is already air
                    if (foundOre != null && (failedMineTargets.contains(foundOre.method_10063())
                            || client.field_1687.method_8320(foundOre).method_26215()))
                        foundOre = null;
                }
                if (foundOre != null) { tunnelTarget = foundOre; dx_dz_update(companion); }
            }

            double hDist = Math.sqrt(
                Math.pow(companion.method_23317() - (tunnelTarget.method_10263() + 0.5), 2) +
                Math.pow(companion.method_23321() - (tunnelTarget.method_10260() + 0.5), 2)
            );
            // A target that is close, air and not the ore we want is only a direction point,
            // not a real block to mine
            boolean isVirtualTarget = hDist < 2.0
                && client.field_1687.method_8320(tunnelTarget).method_26215()
                && !targetBlockName.isEmpty() // only skip if there IS a target to find
                && !client.field_1687.method_8320(tunnelTarget).toString().contains(targetBlockName); // not already found

            // A real target within 3 blocks sideways hands over to phase 2, whatever its height.
            if (hDist < 3.0 && !isVirtualTarget) {
                tunnelPhase = 2;
                return;
            }

            // Update direction toward target (horizontal axis only).
            // Virtual targets keep the current tunnelDir.
            if (!isVirtualTarget) {
                double dx = tunnelTarget.method_10263() + 0.5 - companion.method_23317();
                double dz = tunnelTarget.method_10260() + 0.5 - companion.method_23321();
                // The larger horizontal offset picks the axis, and a tie goes to the z axis.
                tunnelDir = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
                    : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
            }

            class_2338 aheadFeet = feet.method_10093(tunnelDir);
            class_2338 aheadHead = aheadFeet.method_10084();

            // Fluid in our walking path: go around it sideways, or stop if both sides are fluid.
            if (isFluid(client, aheadFeet) || isFluid(client, aheadHead) || isFluid(client, aheadFeet.method_10093(tunnelDir))) {
                // Rate-limit the fluid log message (once per 3 s), not every tick
                if (globalTick - lastFluidLogTick >= 60) {
                    lastFluidLogTick = globalTick;
                    debugLog("PHASE1_FLUID: Fluid ahead at step " + tunnelSearchSteps + " | aheadFeet=" + aheadFeet.method_10263()+","+aheadFeet.method_10264()+","+aheadFeet.method_10260() + " dir=" + tunnelDir);
                }
                // Try the clockwise side first
                class_2350 alt = tunnelDir.method_10170();
                if (!isFluid(client, feet.method_10093(alt)) && !isFluid(client, feet.method_10093(alt).method_10084())) {
                    class_2338 a = feet.method_10093(alt);
                    if (!client.field_1687.method_8320(a.method_10084()).method_26215()) {
                        mineBlock(client, a.method_10084(), companion);
                    } else if (!client.field_1687.method_8320(a).method_26215()) {
                        mineBlock(client, a, companion);
                    } else {
                        moveTo(companion, new class_243(a.method_10263() + 0.5, feet.method_10264(), a.method_10260() + 0.5), 0.22f, client.field_1687);
                    }
                    companion.setStatusText("Fluid! Going around...");
                    return;
                }
                // Then the counter-clockwise side
                alt = tunnelDir.method_10160();
                if (!isFluid(client, feet.method_10093(alt)) && !isFluid(client, feet.method_10093(alt).method_10084())) {
                    class_2338 a = feet.method_10093(alt);
                    if (!client.field_1687.method_8320(a.method_10084()).method_26215()) {
                        mineBlock(client, a.method_10084(), companion);
                    } else if (!client.field_1687.method_8320(a).method_26215()) {
                        mineBlock(client, a, companion);
                    } else {
                        moveTo(companion, new class_243(a.method_10263() + 0.5, feet.method_10264(), a.method_10260() + 0.5), 0.22f, client.field_1687);
                    }
                    companion.setStatusText("Fluid! Going around...");
                    return;
                }
                // Both sides blocked by fluid — stop digging
                tunnelDigging = false;
                companion.setStatusText("Surrounded by fluid!");
                return;
            }

            // ── Mine the ore block if it IS aheadHead and matches our target ──
            if (!client.field_1687.method_8320(aheadHead).method_26215()) {
                String aheadHeadId = client.field_1687.method_8320(aheadHead)
                    .method_26204().toString().toLowerCase().replace("block{minecraft:", "").replace("}", "");
                // Needs both isOreBlock and an id match. The 9×6×9 scan above uses the id match
                // alone.
                if (targetBlockName != null && isOreBlock(client.field_1687.method_8320(aheadHead).method_26204()) && aheadHeadId.contains(targetBlockName.replace("deepslate_", ""))) {
                    debugLog("PHASE1: aheadHead IS target ore '" + aheadHeadId + "' at " + aheadHead.method_10263() + "," + aheadHead.method_10264() + "," + aheadHead.method_10260() + " → Phase 2");
                    tunnelTarget = aheadHead;
                    tunnelPhase  = 2;
                    companion.setStatusText("Ore in the wall! Mining...");
                    return;
                }
            }

            // ── Mine the ore block if the block AHEAD of feet is the target ──
            // Mine it first instead of tunneling past it.
            if (!client.field_1687.method_8320(aheadFeet).method_26215()) {
                String aheadFeetId = client.field_1687.method_8320(aheadFeet)
                    .method_26204().toString().toLowerCase().replace("block{minecraft:", "").replace("}", "");
                if (targetBlockName != null && isOreBlock(client.field_1687.method_8320(aheadFeet).method_26204()) && aheadFeetId.contains(targetBlockName.replace("deepslate_", ""))) {
                    tunnelTarget = aheadFeet;
                    tunnelPhase  = 2;
                    companion.setStatusText("Ore ahead! Mining...");
                    return;
                }
            }

            // Mine the head block (we walk with feet at cave floor level)
            if (!client.field_1687.method_8320(aheadHead).method_26215()) {
                mineBlock(client, aheadHead, companion);
                companion.setStatusText("Tunneling... " + (int)hDist + "m");
                return;
            }

            // Now physically mine the block at foot level if not air
            if (!client.field_1687.method_8320(aheadFeet).method_26215()) {
                mineBlock(client, aheadFeet, companion);
                return; // return immediately — don't try to walk into a block we just started breaking
            }

            // ── Player safety guard: stop here if ensurePlayerSafety handled this step ──
            if (ensurePlayerSafety(client, companion, aheadFeet, tunnelDir)) return;

            // Now safe to move — check for floor gap before stepping in
            if (client.field_1687.method_8320(aheadFeet.method_10074()).method_26215()) {
                // Floor gap! Try to bridge first, then check real drop
                if (placeBridgeBlock(client, aheadFeet.method_10074())) {
                    companion.setStatusText("Bridging gap...");
                    cooldown = 3; return;
                }
                // No blocks to bridge — measure the real drop from aheadFeet
                int drop = 0;
                class_2338 land = aheadFeet;
                // Measures open cells under aheadFeet, capped at 20. land ends on the lowest open
                // cell, whose underside is solid unless the cap was hit.
                while (client.field_1687.method_8320(land.method_10074()).method_26215() && drop < 20) {
                    land = land.method_10074(); drop++;
                }
                // Player safety: with someone nearby, reroute instead of taking a drop deeper than 3.
                if (isPlayerNearbyUnderground(client, companion) && drop > 3) {
                    debugLog("PLAYER_SAFETY: Phase 1 — " + drop + " block drop, player nearby — rerouting");
                    tunnelDir = tunnelDir.method_10170();
                    companion.setStatusText("Deep drop! Going around...");
                    cooldown = 3; return;
                }
                // Outcome by drop size: 1 or 2 blocks falls; exactly 3 always waits. More than 3
                // reroutes when a player is nearby and otherwise waits.
                if (drop <= 2) {
                    // Safe-ish drop (1-2 blocks): fall down
                    companion.method_5814(aheadFeet.method_10263() + 0.5, land.method_10264(), aheadFeet.method_10260() + 0.5);
                    cooldown = 3; return;
                }
                // Drop too deep and nothing to bridge with — wait
                companion.setStatusText("No blocks to bridge!");
                cooldown = 5; return;
            }

            // Walk into the opened space.
            class_243 walkTo = new class_243(aheadFeet.method_10263() + 0.5, feet.method_10264(), aheadFeet.method_10260() + 0.5);
            moveTo(companion, walkTo, 0.22f, client.field_1687);
            // If the companion is still more than 1.5 blocks from the step, snap it there.
            if (companion.getPos().method_1022(walkTo) > 1.5) {
                companion.method_5814(walkTo.field_1352, walkTo.field_1351, walkTo.field_1350);
            }
            // Horizontal steps add to tunnelStepsDown too. The 300 cap is only tested in phase 0.
            tunnelStepsDown++;
            tunnelSearchSteps++;

            // Only turn while following a virtual direction target, not a real ore.
            if (isVirtualTarget && tunnelSearchSteps > 50) {
                tunnelSearchTurns++;
                tunnelSearchSteps = 0;

                // The sixth turn gives up, after about 50 steps in each of the directions tried.
                if (tunnelSearchTurns > 5) {
                    // Over 50 steps in each of several directions without ore — give up for now
                    debugLog("PHASE1: Searched 5 directions (~250 blocks) — giving up. mined=" + targetBlocksMined);
                    tunnelPhase = 3; // go back to surface
                    companion.setStatusText("Can't find ore after extensive search. Heading back...");
                } else {
                    // Turn 90°: counter-clockwise on odd turns, clockwise on even turns
                    class_2350[] turns = { tunnelDir.method_10170(), tunnelDir.method_10160() };
                    tunnelDir = turns[tunnelSearchTurns % 2];
                    debugLog("PHASE1: Turn #" + tunnelSearchTurns + " → dir=" + tunnelDir
                        + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());
                    // Point the virtual target far in the new direction so the next ticks keep walking that way
                    tunnelTarget = new class_2338(
                        companion.method_24515().method_10263() + tunnelDir.method_10148() * 30,
                        companion.method_24515().method_10264(),
                        companion.method_24515().method_10260() + tunnelDir.method_10165() * 30
                    );
                    companion.setStatusText("Turning to search... (turn " + tunnelSearchTurns + "/5)");
                    // Re-run deep scan from new position — ore might be behind us
                    scanOresDeep(client.field_1687, companion.method_24515());
                    String oreFilter = null;
                    if (targetBlockName != null)
                        oreFilter = targetBlockName.replace("_ore","").replace("deepslate_","");
                    // A scan hit replaces the direction point just set, so the new turn is dropped
                    // in favour of the ore.
                    class_2338 deepOre2 = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                    if (deepOre2 != null) {
                        tunnelTarget = deepOre2;
                        dx_dz_update(companion);
                        companion.setStatusText("Found ore after turning! Tunneling...");
                    }
                }
            }
            return;
        }

        // ── PHASE 2: Walk directly to ore block and mine it ─────────────
        if (tunnelPhase == 2) {
            // ── If the ore block is already gone, find NEW ore on this level ──
            if (client.field_1687.method_8320(tunnelTarget).method_26215()) {
                // Mark this position as failed so deepScan never picks it again
                failedMineTargets.add(tunnelTarget.method_10063());
                debugLog("PHASE2: Ore block now air at " + tunnelTarget.method_10263() + "," + tunnelTarget.method_10264() + "," + tunnelTarget.method_10260() + " | mined=" + targetBlocksMined + "/" + targetBlockCount);

                // FIRST: walk to the ore position even if air — Minecraft drops items there
                if (companion.getPos().method_1022(class_243.method_24953(tunnelTarget)) > 2.0) {
                    moveTo(companion, class_243.method_24953(tunnelTarget), 0.22f, client.field_1687);
                }
                companion.setStatusText("Got ore! (" + targetBlocksMined + (targetBlockCount>0?"/"+targetBlockCount:"") + ")");
                cooldown = 15; // wait at least 15 ticks (0.75s) to pick up drop before looking for next

                // Got enough?
                if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
                    // ── Before leaving: scan the 11×11×11 area around the mined block for bonus ore ──
                    class_2338 extraOre = null;
                    // 11×11×11 = 1331 cells centred on the mined block. The first match in loop
                    // order wins, not the nearest. Bonus ore is mined after the count is reached,
                    // so the final total can exceed targetBlockCount.
                    outer2: for (int edx = -5; edx <= 5; edx++) {
                        for (int edy = -5; edy <= 5; edy++) {
                            for (int edz = -5; edz <= 5; edz++) {
                                class_2338 ep = tunnelTarget.method_10069(edx, edy, edz);
                                if (failedMineTargets.contains(ep.method_10063())) continue;
                                if (placedTorches.contains(ep.method_10063()))      continue;
                                if (client.field_1687.method_8320(ep).method_26215()) continue;
                                String eid = client.field_1687.method_8320(ep)
                                    .method_26204().toString().toLowerCase()
                                    .replace("block{minecraft:", "").replace("}", "");
                                if (targetBlockName != null && eid.contains(targetBlockName.replace("deepslate_", ""))) {
                                    extraOre = ep;
                                    break outer2;
                                }
                            }
                        }
                    }
                    if (extraOre != null) {
                        debugLog("PHASE2: Hit count " + targetBlocksMined + "/" + targetBlockCount + " but found extra ore at " + extraOre.method_10263() + "," + extraOre.method_10264() + "," + extraOre.method_10260() + " — mining it");
                        tunnelTarget = extraOre;
                        companion.setStatusText("Bonus ore! (" + targetBlocksMined + " so far)");
                        return;
                    }
                    debugLog("PHASE2: Done mining " + targetBlocksMined + "/" + targetBlockCount + " — no extras nearby");
                    // Player nearby? Ask what to do next
                    boolean playerNearby = client.field_1724 != null &&
                        companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) < 50;
                    if (playerNearby) {
                        // Phase 4: wait for the player's answer
                        tunnelPhase = 4;
                        tunnelSearchSteps = 0;
                        // Clear the breaking overlay
                        client.field_1687.method_8517(9999, companion.method_24515(), -1);

                        debugLog("PHASE2→4: Mined " + targetBlocksMined + " — player nearby, asking what to do");
                        // Example: "iron_ore" shows as "iron", while "deepslate_iron_ore" shows as
                        // "deepslate iron".
                        String oreDisplay = targetBlockName.replace("_ore","").replace("_"," ");
                        if (client.field_1724 != null) {
                            String cName = PriviZaClient.config.companionName;
                            client.field_1724.method_7353(class_2561.method_30163("§b" + cName+ "§7: Got " + targetBlocksMined + " " + oreDisplay + "! What now?"), false);
                            client.field_1724.method_7353(class_2561.method_30163("§a  • \"more " + oreDisplay + "\" §7— keep mining " + oreDisplay), false);
                            client.field_1724.method_7353(class_2561.method_30163("§a  • \"mine [ore name]\" §7— switch to a different ore"), false);
                            client.field_1724.method_7353(class_2561.method_30163("§c  • \"no\" / \"let's go\" §7— head back to surface"), false);
                        }
                        companion.setStatusText("Done! " + targetBlocksMined + " " + oreDisplay + ". Awaiting orders...");
                        return;
                    }
                    tunnelPhase = 3;
                    // Player far — auto-return, no prompt needed
                    client.field_1687.method_8517(9999, companion.method_24515(), -1);
                    companion.setStatusText("Done! Got " + targetBlocksMined + "! Heading back...");
                    return;
                }

                // Want more: first scan the local vein around the mined block (4 blocks sideways, 3 up/down)
                class_2338 nextOre = null;
                class_2338 minedPos = tunnelTarget; // remember where we mined for vein scan
                // 9×7×9 cells around the mined block. Unlike the other scans it does not skip
                // placed torches, only failed or mined positions and air.
                outer3: for (int dx = -4; dx <= 4; dx++) {
                    for (int dy = -3; dy <= 3; dy++) {
                        for (int dz = -4; dz <= 4; dz++) {
                            if (dx == 0 && dy == 0 && dz == 0) continue;
                            class_2338 neighbor = minedPos.method_10069(dx, dy, dz);
                            if (failedMineTargets.contains(neighbor.method_10063())) continue;
                            if (client.field_1687.method_8320(neighbor).method_26215()) continue;
                            String blockId = client.field_1687.method_8320(neighbor)
                                .method_26204().toString().toLowerCase()
                                .replace("block{minecraft:", "").replace("}", "");
                            if (targetBlockName != null && blockId.contains(targetBlockName.replace("deepslate_", ""))) {
                                nextOre = neighbor;
                                break outer3;
                            }
                        }
                    }
                }

                // If no neighboring vein, try findBlockByName for something close enough
                if (nextOre == null)
                    nextOre = findBlockByName(client.field_1687, companion.method_24515(), targetBlockName);

                // Fallback: check memory
                if (nextOre == null) {
                    com.priviza.ai.WorldMemory mem = com.priviza.ai.WorldMemory.getInstance();
                    nextOre = mem.findRemembered(targetBlockName, companion.method_24515());
                    if (nextOre != null && (failedMineTargets.contains(nextOre.method_10063())
                            || client.field_1687.method_8320(nextOre).method_26215()))
                        nextOre = null;
                }

                if (nextOre != null) {
                    tunnelTarget = nextOre;
                    // Only go back to phase 1 (horizontal search) if the ore is far away
                    double dist = companion.getPos().method_1022(class_243.method_24953(nextOre));
                    // Ore under 5 blocks away stays in phase 2. Anything farther is tunnelled to
                    // in phase 1.
                    tunnelPhase = dist < 5.0 ? 2 : 1;
                    dx_dz_update(companion);
                    debugLog("PHASE2: Vein/search found more ore at " + nextOre.method_10263()+","+nextOre.method_10264()+","+nextOre.method_10260() + " dist=" + (int)dist + " → Phase " + tunnelPhase);
                    companion.setStatusText("More ore! (" + targetBlocksMined + (targetBlockCount>0?"/"+targetBlockCount:"") + ")");
                } else {
                    // No ore found on this level at all — go back to deep scan mode
                    debugLog("PHASE2: No ore found in vein/findBlock/memory. Running deep scan...");
                    // Deep scan fallback — find remaining ore on this level
                    scanOresDeep(client.field_1687, companion.method_24515());
                    String oreFilter = null;
                    if (targetBlockName != null)
                        oreFilter = targetBlockName.replace("_ore","").replace("deepslate_","");
                    class_2338 deepOre = findNearestScannedOre(companion.method_24515(), 48, oreFilter);
                    debugLog("PHASE2: Deep scan found " + scannedOres.size() + " ores total, nearest matching=" + (deepOre != null ? deepOre.method_10263()+","+deepOre.method_10264()+","+deepOre.method_10260() : "null") + " | filter='" + oreFilter + "'");
                    if (deepOre != null) {
                        tunnelTarget = deepOre;
                        // Stay in phase 2 if the ore is within 5 blocks; otherwise tunnel to it in phase 1.
                        double dist2 = companion.getPos().method_1022(class_243.method_24953(deepOre));
                        tunnelPhase = dist2 < 5.0 ? 2 : 1;
                        dx_dz_update(companion);
                        debugLog("PHASE2: Deep scan → Phase " + tunnelPhase + " toward " + deepOre.method_10263()+","+deepOre.method_10264()+","+deepOre.method_10260());
                        companion.setStatusText("Scan found more ore! (" + targetBlocksMined + "/" + targetBlockCount + ")");
                    } else if (targetBlockCount > 0 && targetBlocksMined < targetBlockCount) {
                        // Need more ore but none nearby — tunnel horizontally to find it
                        debugLog("PHASE2: No ore in deep scan. Need " + (targetBlockCount - targetBlocksMined) + " more. → Phase 1 search");
                        tunnelPhase      = 1;
                        tunnelSearchSteps  = 0;
                        tunnelDir        = dirFromYaw(companion.method_36454());
                        tunnelTarget = new class_2338(
                            companion.method_24515().method_10263() + tunnelDir.method_10148() * 30,
                            companion.method_24515().method_10264(),
                            companion.method_24515().method_10260() + tunnelDir.method_10165() * 30
                        );
                        client.field_1687.method_8517(9999, companion.method_24515(), -1);
                        companion.setStatusText("Need " + (targetBlockCount - targetBlocksMined) + " more — searching...");
                    } else {
                        tunnelPhase = 3;
                        client.field_1687.method_8517(9999, companion.method_24515(), -1);
                        companion.setStatusText("No more ore. Heading back up...");
                    }
                }
                return;
            }

            double dist = companion.getPos().method_1022(class_243.method_24953(tunnelTarget));
            // Walk toward ore step by step, digging where needed
            int odx = tunnelTarget.method_10263() - feet.method_10263();
            int ody = tunnelTarget.method_10264() - feet.method_10264();
            int odz = tunnelTarget.method_10260() - feet.method_10260();

            // Move toward ore using gravity-aware manual step
            if (Math.abs(odx) > 1 || Math.abs(odz) > 1 || ody > 1 || ody < -1) {
                // Need to move — pick primary horizontal direction then vertical
                class_2350 hDir = Math.abs(odx) > Math.abs(odz)
                    ? (odx > 0 ? class_2350.field_11034 : class_2350.field_11039)
                    : (odz > 0 ? class_2350.field_11035 : class_2350.field_11043);
                class_2338 ahead    = feet.method_10093(hDir);
                class_2338 aheadUp  = ahead.method_10084();

                if (ody < -1) {
                    // Ore is below.
                    // If a player is nearby underground, dig a staircase down instead of a
                    // straight drop — a 1×1 hole is impossible for the player to follow.
                    if (isPlayerNearbyUnderground(client, companion)) {
                        // Mine a staircase: one block forward and one down per step
                        class_2338 stairAhead = feet.method_10093(hDir);
                        class_2338 stepDown   = stairAhead.method_10074();
                        // Fluid guard on the stair path itself
                        if (isFluid(client, stairAhead) || isFluid(client, stepDown) || isFluid(client, stepDown.method_10074())) {
                            // Rotate 90° to avoid fluid
                            class_2350 altDir = hDir.method_10170();
                            class_2338 alt    = feet.method_10093(altDir);
                            if (isFluid(client, alt) || isFluid(client, alt.method_10074())) {
                                debugLog("PLAYER_SAFETY: Phase 2 downward blocked by fluid — rerouting");
                                tunnelDir = hDir.method_10170();
                                companion.setStatusText("Fluid below! Rerouting...");
                                cooldown = 3; return;
                            }
                            // Only one clockwise turn is tried. If that side also has fluid, this
                            // call ends with a reroute message.
                            hDir = altDir; stairAhead = alt; stepDown = stairAhead.method_10074();
                        }
                        if (!client.field_1687.method_8320(stairAhead.method_10084()).method_26215()) {
                            mineBlock(client, stairAhead.method_10084(), companion); // head clearance
                            companion.setStatusText("Safe stairs to ore...");
                            return;
                        }
                        if (!client.field_1687.method_8320(stairAhead).method_26215()) {
                            mineBlock(client, stairAhead, companion); // horizontal clearance
                            return;
                        }
                        if (!client.field_1687.method_8320(stepDown).method_26215()) {
                            mineBlock(client, stepDown, companion); // break floor if solid
                            return;
                        }
                        if (client.field_1687.method_8320(stepDown.method_10074()).method_26215()) {
                            // Gap — place bridge or move on (measure real drop first)
                            if (placeBridgeBlock(client, stepDown.method_10074())) {
                                cooldown = 3; return;
                            }
                            int dropDist = measureDrop(client, stepDown);
                            if (dropDist > 3) {
                                debugLog("PLAYER_SAFETY: Phase 2 stairs — " + dropDist + " block drop, rerouting");
                                tunnelDir = hDir.method_10170();
                                companion.setStatusText("Deep drop! Going around...");
                                cooldown = 3; return;
                            }
                            // Short drop — fall through it
                        }
                        // Use setPos for safe staircase descent
                        companion.method_5814(stairAhead.method_10263() + 0.5, stepDown.method_10264() + 1.0, stairAhead.method_10260() + 0.5);
                        cooldown = 3; return;
                    }
                    class_2338 below = feet.method_10074();
                    if (!client.field_1687.method_8320(below).method_26215()) {
                        // Mine down — simple and reliable, no diagonals
                        mineBlock(client, below, companion);
                        companion.setStatusText("Mining to ore... " + (int)dist + "m");
                        return;
                    }
                    // Gap below — drop straight down
                    companion.method_5814(feet.method_10263() + 0.5, below.method_10264(), feet.method_10260() + 0.5);
                    cooldown = 2; return;
                }

                if (ody > 1) {
                    // Ore is above — clear headroom, then step up one block at a time.
                    // Only ONE action per tick.
                    class_2338 above2 = feet.method_10086(2);
                    if (!client.field_1687.method_8320(above2).method_26215()) {
                        mineBlock(client, above2, companion); // clear the block two above the feet
                        companion.setStatusText("Mining to ore... " + (int)dist + "m");
                        return;
                    }
                    // Before stepping up, clear the block above the landing cell so the entity fits.
                    class_2338 landingHead = ahead.method_10086(2);
                    if (!client.field_1687.method_8320(landingHead).method_26215()) {
                        mineBlock(client, landingHead, companion);
                        companion.setStatusText("Clearing headroom...");
                        return;
                    }
                    // Stepping up needs something solid at ahead to stand on, since the feet land
                    // one above it.
                    if (client.field_1687.method_8320(ahead).method_26215()) {
                        // No footing at `ahead` — try to bridge a block there.
                        if (placeBridgeBlock(client, ahead)) {
                            cooldown = 3; return;
                        }
                        // No blocks to bridge — don't move.
                        debugLog("GRAVITY: Can't step up — no footing at " + ahead.method_10263()+","+ahead.method_10264()+","+ahead.method_10260());
                        cooldown = 3; return;
                    }
                    companion.method_5814(ahead.method_10263() + 0.5, ahead.method_10264() + 1.0, ahead.method_10260() + 0.5);
                    cooldown = 2; return;
                }

                // Same level — mine through obstacles
                if (!client.field_1687.method_8320(aheadUp).method_26215() && !aheadUp.equals(tunnelTarget)) {
                    mineBlock(client, aheadUp, companion); // head level first
                    companion.setStatusText("Mining to ore... " + (int)dist + "m");
                    return;
                }
                if (!client.field_1687.method_8320(ahead).method_26215() && !ahead.equals(tunnelTarget)) {
                    mineBlock(client, ahead, companion); // body level
                    return;
                }

                // Path is clear — move using position snap
                // ── Player safety guard ──────────────────────────────────────────────────
                if (ensurePlayerSafety(client, companion, ahead, hDir)) return;

                // If we're walking along ore-level (both ahead and aheadUp are air),
                // check there's still floor at ahead-1 before stepping in.
                if (client.field_1687.method_8320(ahead).method_26215() && client.field_1687.method_8320(aheadUp).method_26215()) {
                    if (client.field_1687.method_8320(ahead.method_10074()).method_26215()) {
                        // Bridge the gap
                        placeBridgeBlock(client, ahead.method_10074());
                        cooldown = 3; return;
                    }
                    // Floor exists — safe to step in
                    companion.method_5814(ahead.method_10263() + 0.5, ahead.method_10264(), ahead.method_10260() + 0.5);
                    cooldown = 2; return;
                }

                // hDir is our primary; try the other horizontal axis as fallback
                class_2350 altDir = hDir == class_2350.field_11034 || hDir == class_2350.field_11039
                    ? (odz > 0 ? class_2350.field_11035 : class_2350.field_11043)
                    : (odx > 0 ? class_2350.field_11034 : class_2350.field_11039);
                class_2338 altAhead = feet.method_10093(altDir);
                if (!client.field_1687.method_8320(altAhead).method_26215()) { mineBlock(client, altAhead, companion); return; }
                if (!client.field_1687.method_8320(altAhead.method_10084()).method_26215()) { mineBlock(client, altAhead.method_10084(), companion); return; }
                // If alternate direction is already clear, take it
                companion.method_5814(altAhead.method_10263() + 0.5, altAhead.method_10264(), altAhead.method_10260() + 0.5);
                cooldown = 2;
                return;
            }

            // Ore is adjacent — mine it directly
            if (!client.field_1687.method_8320(tunnelTarget).method_26215()) {
                // First clear the block between us and the ore, if any
                class_2338 between = new class_2338(feet.method_10263() + Integer.signum(odx),
                                                feet.method_10264() + (ody > 0 ? 1 : 0),
                                                feet.method_10260() + Integer.signum(odz));
                if (!between.equals(tunnelTarget) && !between.equals(feet) && !client.field_1687.method_8320(between).method_26215()) {
                    // There's something adjacent to clear first
                    mineBlock(client, between, companion); return;
                }
                mineBlock(client, tunnelTarget, companion);
                companion.setStatusText("Mining ore!");
            }
        }

        // ── PHASE 4: Mine finished — asking player what to do next ─────────
        if (tunnelPhase == 4) {
            // Phase 4 only waits. The task moves on when something outside this method changes the
            // phase or stops digging.
            companion.setStatusText("Awaiting orders... (" + targetBlocksMined + " mined)");
            // Stand still; after 60 seconds remind the player once.
            tunnelSearchSteps++; // reuse as a wait counter
            if (tunnelSearchSteps % 100 == 0) {
                debugLog("PHASE4: Waiting for player response | mined=" + targetBlocksMined
                    + " | playerDist=" + (client.field_1724 != null ? (int)companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) : "?") + "m"
                    + " | waited=" + tunnelSearchSteps + " ticks");
            }

            if (tunnelSearchSteps == 1200 && client.field_1724 != null) { // 60s
                String cName = PriviZaClient.config.companionName;
                client.field_1724.method_7353(class_2561.method_30163("§b" + cName+ "§7: Still here! Want me to mine more or head out?"), false);
            }
            cooldown = 10;
            return;
        }

        // ── PHASE 3: Return to surface ────────────────────────────────────
        if (tunnelPhase == 3) {
            // If player is NOT nearby: instant teleport back to the entrance.
            boolean playerNearby3 = client.field_1724 != null &&
                companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) < 50;

            // The same 50-block test as the phase 2 prompt decides between teleporting home and
            // digging stairs for the player.
            if (!playerNearby3) {
                // Teleport to entrance (if known) and finish the task
                debugLog("PHASE3: Player far — teleporting to entrance at " +
                    (tunnelEntrance != null ? tunnelEntrance.method_10263()+","+tunnelEntrance.method_10264()+","+tunnelEntrance.method_10260() : "null") +
                    " | mined=" + targetBlocksMined);
                if (tunnelEntrance != null) {
                    // The entrance holds the feet's block, so +1.0 puts the feet one above it. An
                    // entrance at Y=64 gives y=65.
                    companion.method_5814(tunnelEntrance.method_10263() + 0.5, tunnelEntrance.method_10264() + 1.0, tunnelEntrance.method_10260() + 0.5);
                }
                // Failed targets, placed torches and logged ores are not cleared here.
                // targetBlocksMined is kept so the status line can report it.
                tunnelDigging = false; tunnelTarget = null;
                tunnelEntrance = null; targetBlockName = null;
                mode = BehaviorMode.FOLLOWING;
                companion.setMode(BehaviorMode.FOLLOWING);
                heldItem = class_1799.field_8037;
                taskCompletedNaturally = true;
                tunnelReturnStuck   = 0;
                tunnelReturnLastPos = null;
                tunnelReturnDir     = null;
                companion.setStatusText("Back up! Mined " + targetBlocksMined + " ore!");
                return;
            }

            // Player IS nearby — dig a staircase up so they can follow.
            if (tunnelReturnStuck % 20 == 0) {
                debugLog("PHASE3_STAIRS: Player nearby — Y=" + feet.method_10264() + " to entrance Y=" +
                    (tunnelEntrance != null ? tunnelEntrance.method_10264() : "null") + " | stuck=" + tunnelReturnStuck);
            }

            // Check arrival at entrance
            boolean atSurface = false;
            // Exit rule, with an entrance at Y=64: feet at 66 or higher are out. Feet at 63 to 65
            // are out only if the sky or open air test passes. Feet at 62 or lower keep climbing.
            // A null entrance counts as out at once.
            if (tunnelEntrance == null) {
                atSurface = true;
            } else if (feet.method_10264() >= tunnelEntrance.method_10264() + 2) {
                atSurface = true;
            } else if (feet.method_10264() >= tunnelEntrance.method_10264() - 1) {
                // Near entrance height: out if the sky is visible or there is open air above
                atSurface = client.field_1687.method_8311(feet) || client.field_1687.method_8311(feet.method_10084())
                    || client.field_1687.method_8320(feet.method_10084()).method_26215()
                    && client.field_1687.method_8320(feet.method_10086(2)).method_26215();
            }

            if (atSurface) {
                debugLog("PHASE3_STAIRS: Reached surface at Y=" + feet.method_10264());
                tunnelDigging = false;
                tunnelTarget = null; tunnelEntrance = null; targetBlockName = null;
                mode = BehaviorMode.FOLLOWING;
                companion.setMode(BehaviorMode.FOLLOWING);
                heldItem = class_1799.field_8037;
                taskCompletedNaturally = true;
                tunnelReturnStuck   = 0;
                tunnelReturnLastPos = null;
                tunnelReturnDir     = null;
                companion.setStatusText("We're out! Mined " + targetBlocksMined + " ore!");
                return;
            }

            // After more than 60 calls on the same feet block, the companion is teleported home.
            if (tunnelReturnLastPos != null && tunnelReturnLastPos.equals(feet)) {
                tunnelReturnStuck++;
                if (tunnelReturnStuck > 60) {
                    debugLog("PHASE3_STAIRS: Stuck — teleporting to entrance");
                    if (tunnelEntrance != null)
                        companion.method_5814(tunnelEntrance.method_10263() + 0.5, tunnelEntrance.method_10264() + 1.0, tunnelEntrance.method_10260() + 0.5);
                    tunnelDigging = false; tunnelTarget = null;
                    tunnelEntrance = null; targetBlockName = null;
                    mode = BehaviorMode.FOLLOWING;
                    companion.setMode(BehaviorMode.FOLLOWING);
                    heldItem = class_1799.field_8037;
                    taskCompletedNaturally = true;
                    tunnelReturnStuck = 0; tunnelReturnLastPos = null; tunnelReturnDir = null;
                    companion.setStatusText("Got stuck — teleported up! Mined " + targetBlocksMined + " ore!");
                    return;
                }
            } else {
                tunnelReturnStuck = 0;
                tunnelReturnLastPos = feet;
            }

            // Set once per return trip. Within 2 blocks of the entrance sideways it uses
            // tunnelDir.method_10153(), or field_11043 when tunnelDir is null.
            if (tunnelReturnDir == null) {
                if (tunnelEntrance != null) {
                    double rdx = tunnelEntrance.method_10263() - companion.method_23317();
                    double rdz = tunnelEntrance.method_10260() - companion.method_23321();
                    tunnelReturnDir = (Math.abs(rdx) < 2 && Math.abs(rdz) < 2)
                        ? (tunnelDir != null ? tunnelDir.method_10153() : class_2350.field_11043)
                        : (Math.abs(rdx) > Math.abs(rdz) ? (rdx > 0 ? class_2350.field_11034 : class_2350.field_11039) : (rdz > 0 ? class_2350.field_11035 : class_2350.field_11043));
                } else {
                    tunnelReturnDir = class_2350.field_11043;
                }
            }

            // Angled staircase: step horizontally in return direction AND up one Y
            // This creates a safe diagonal ramp the player can walk naturally.
            class_2350 upDir = tunnelReturnDir;
            class_2338 step     = feet.method_10093(upDir);
            class_2338 fSpace   = step.method_10084();    // foot space of the step
            class_2338 hSpace   = fSpace.method_10084();  // head space of the step
            class_2338 extraSp  = hSpace.method_10084();  // extra headroom so player can jump

            // Fluid guard
            if (isFluid(client, step) || isFluid(client, fSpace) || isFluid(client, hSpace)) {
                upDir = upDir.method_10170();
                step = feet.method_10093(upDir); fSpace = step.method_10084(); hSpace = fSpace.method_10084(); extraSp = hSpace.method_10084();
            }

            // Clear the space above the step first (extra headroom, head, then feet)
            if (!client.field_1687.method_8320(extraSp).method_26215() && !isFluid(client, extraSp)) {
                mineBlock(client, extraSp, companion);
                companion.setStatusText("Stairs up... " + (tunnelEntrance != null ? tunnelEntrance.method_10264() - feet.method_10264() : 0) + "m");
                return;
            }
            if (!client.field_1687.method_8320(hSpace).method_26215() && !isFluid(client, hSpace)) {
                mineBlock(client, hSpace, companion);
                return;
            }
            if (!client.field_1687.method_8320(fSpace).method_26215() && !isFluid(client, fSpace)) {
                mineBlock(client, fSpace, companion);
                return;
            }
             // Need a foothold for the step — check if step block is solid, if not bridge it
            if (client.field_1687.method_8320(step).method_26215()) {
                placeBridgeBlock(client, step);
                cooldown = 3; return;
            }
            // Climb one step: Y+1, toward the entrance
            // Use setPos for reliable climbing
            companion.method_5814(step.method_10263() + 0.5, step.method_10264() + 1.0, step.method_10260() + 0.5);
            cooldown = 3;
            return;

        }
    }
}
