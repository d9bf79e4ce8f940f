package com.priviza.tasks;
import com.priviza.ai.AdventureManager;
import com.priviza.ai.TaskStack;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import java.util.Random;

/**
 * Drives one companion per client tick, with all task state kept as flags on this object. tick()
 * runs timed checks and alerts first, then at most one pending sub-task or special job, then the
 * behaviour-mode switch, then stuck recovery. Most branches return early, so code after them runs
 * only when they did not.
 */
public class TaskExecutor {

    // ═══════════════════════════════════════
    //  STATE
    // ═══════════════════════════════════════
    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private boolean staying = false; // "stay" command — hold position unless chopping wood
    private boolean passiveMode = false; // never start fights, only retaliate
    private net.minecraft.class_1297 retaliationTarget = null;

    private CompanionEntity cachedCompanion = null;

    private final TaskStack taskStack = new TaskStack();
    private final AdventureManager adventure = new AdventureManager();

    // Mining
    private net.minecraft.class_2338 miningTarget = null;
    private boolean miningWood = false;
    private boolean stripMining = false;
    private String targetBlockName = null;
    private int targetBlockCount = 0;
    private int targetBlocksMined = 0;
    private boolean waitingForMoreConfirm = false;
    private long waitingForMoreTick = 0L;
    private boolean tunnelDigging = false;
    private net.minecraft.class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private net.minecraft.class_2350 tunnelDir = null;
    private boolean miningInterruptedForCombat = false; // Auto-combat state
    private BehaviorMode savedModeBeforeCombat = null; // Resume mining after combat
    private int combatScanCooldown = 0; // Cooldown between hostile scans during mining
    private net.minecraft.class_2338 treeBasePos = null; // Saved base position for tree re-approach
    private final java.util.List<net.minecraft.class_2338> scaffoldBlocks = new java.util.ArrayList<>(); // scaffold blocks to clean up
    private boolean cleaningScaffold = false; // True while actively breaking scaffold blocks

    // Deposit
    private boolean depositPending = false;
    private net.minecraft.class_2338 chestPos = null;

    // Retrieve
    private boolean retrievePending = false;
    private net.minecraft.class_2338 retrieveChestPos = null;

    // Organize
    private boolean organizePending = false;
    private java.util.List<java.util.Map.Entry<net.minecraft.class_2338, java.util.List<Integer>>> organizeQueue = null;

    // Full organize (all chests)
    private boolean fullOrganizePending = false;
    private java.util.List<ChestMove> organizeMovePlan = null;

    // Return unused
    private boolean returnUnusedPending = false;
    private net.minecraft.class_2338 returnChestPos = null;

    // Craft
    private boolean craftPending = false;
    private net.minecraft.class_2338 craftTablePos = null;

    // Craft table pickup
    private boolean craftTablePickupPending = false;
    private net.minecraft.class_2338 craftTablePickupPos = null;

    // Smelt
    private boolean smeltPending = false;
    private net.minecraft.class_2338 furnacePos = null;
    private boolean smeltPipelinePending = false;

    // Auto-deposit
    private boolean autoDepositPending = false;
    private net.minecraft.class_2338 autoDepositChestPos = null;
    private net.minecraft.class_2338 savedMiningPos = null;
    private int savedTunnelPhase = -1;
    private net.minecraft.class_2350 savedTunnelDir = null;
    private net.minecraft.class_2338 savedTunnelTarget = null;
    private boolean autoDepositDisabled = false;
    private boolean creativeMode = false; // no material consumption while building

    // Building
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    private int blueprintBlockIndex = 0;
    private net.minecraft.class_2338 blueprintOrigin = null;
    private boolean blueprintExactCopy = false; // true = place every block by its raw Minecraft ID
    private int buildNavTicks = 0; // ticks spent navigating in the current block phase
    volatile boolean pendingScanHouse = false; // set when AI says scan_house; cleared next tick

    // Advanced management
    private boolean guardMode = false;
    private boolean huntingForFood = false;
    private net.minecraft.class_1297 huntTarget = null;

    // Notify player once per fill session when the inventory is full
    private boolean invFullWarned = false;

    // One-time warning when materials run out mid-build
    private long lastLowMaterialsWarnTick = 0L; // when we last warned
    private boolean lowMaterialsWarnedThisBuild = false;

    // Combat
    private net.minecraft.class_1297 combatTarget = null;
    private int arrowsFiredAtTarget = 0;
    private int bowMissCount = 0;
    private boolean bowRepositioning = false;
    private int cooldown = 0;
    private int stuckCounter = 0;

    private net.minecraft.class_243 lastPos = net.minecraft.class_243.field_1353;

    // Long-stuck detection: track position over 10s (200 ticks) to catch oscillation escapes
    private net.minecraft.class_243 longStuckPos = net.minecraft.class_243.field_1353;
    private int longStuckTicks = 0; // counts consecutive 10-second intervals without movement
    private long globalTick = 0;
    private long lastPlayerGivenWarnTick = -6000L;

    // ═══ Inventory system ═══
    private final CompanionInventory inventory = new CompanionInventory();
    private net.minecraft.class_1799 heldItem = net.minecraft.class_1799.field_8037; // which tool/weapon to show in hand

    // Mining exclusion
    private net.minecraft.class_2338 lastMinedPos = null;
    private boolean breakStarted = false;

    // Track item drops from smart cleanup so magnet doesn't re-collect them
    private final java.util.Set<Integer> smartCleanupDropIds = java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());

    // Follow teleport cooldown and combat mode flag
    private long lastFollowTeleportTick = 0;
    private boolean forceMelee = false; // skip bow, force melee attack mode
    private boolean singleKillMode = false; // "kill X" single target — return to following after

    // Mining stuck detection: track blocks that couldn't be reached
    private final java.util.Set<Long> failedMineTargets = new java.util.HashSet<Long>();

    // Positions of torches the companion placed
    private final java.util.Set<Long> placedTorches = new java.util.HashSet<Long>();

    // Navigate task state
    private boolean navigatingToTarget = false;
    private net.minecraft.class_243 navigationTarget = null;

    // Place block task state
    private boolean placeBlockPending = false;
    private net.minecraft.class_2338 placeBlockTarget = null;

    // Portal building state
    private boolean buildingPortal = false;
    private net.minecraft.class_2338 portalBasePos = null;

    // Wither building state
    private boolean buildingWither = false;
    private net.minecraft.class_2338 witherBasePos = null;

    // Dimension tracking — detect when player teleports to/from Nether/End
    private String lastKnownDimension = "overworld";

    // Alert flags
    private boolean playerWasDead = false;        // tracks player death for notification
    private boolean playerHungryWarned = false;    // warned player about low food, reset when food returns
    private long lastMobWarningTick = 0;           // rate-limit danger warnings

    // Use-item task state
    private boolean useItemPending = false;

    // Field clearing state
    private boolean flattenActive = false;

    // Tilling state
    private boolean tillActive = false;
    private int fishingState = 0; // 0 = not fishing

    // Planting state
    private boolean plantingActive = false;

    // Auto-farming state
    private boolean farmingActive = false;

    // ═══════════════════════════════════════
    //  MAIN TICK
    // ═══════════════════════════════════════

    public void tick(net.minecraft.class_310 client,
                     CompanionEntity companion) {
        // Without a player or world the tick does nothing and globalTick does not advance. Every
        // cadence below therefore counts only ticks where both are present.
        if (client.field_1724 == null || client.field_1687 == null)
            return;
        try {
            cachedCompanion = companion;
            // globalTick is 1 on the first live tick, which is when player kits load.
            globalTick++;

            // Load player kits once on the first tick
            if (globalTick == 1)
                loadPlayerKits();

            // Execute house scan from AI decision, if requested
            if (pendingScanHouse) {
                // The flag is cleared before scanning, so a scan that throws is not retried on the
                // next tick. It is volatile so a write from another thread is seen here.
                pendingScanHouse = false;
                scanStructure(client, null, 25);
                debugLog("SCAN: Executed pending house scan from AI decision");
            }

            trackPosition(companion);

            // Track inventory changes
            trackInventoryChanges(inventory);

            // ═══ Periodic inventory upkeep ═══
            // Every 100 ticks: merge partial stacks, enforce equipment slots, refill supplies,
            // and drop excess items when fewer than 10 slots are free.
            if (globalTick % 100 == 50) {
                // This block runs on ticks 50, 150, 250 and so on. That is 50 ticks away from the
                // % 100 == 0 checks below, so upkeep never shares their tick.
                inventory.consolidateStacks();

                // Equipment slot enforcement — move misplaced tools back
                int fixed = inventory.tickEquipmentIntegrity();
                if (fixed > 0)
                    debugLog("EQUIP_INTEGRITY: Moved " + fixed + " tool(s) back to equipment slots");

                // Auto-refill — replace depleted supply items from carry slots
                int refilled = inventory.autoRefillEquipment();
                if (refilled > 0)
                    debugLog("EQUIP_REFILL: Topped up " + refilled + " supply items from carry");

                // Cleanup starts only when fewer than 10 slots are free. Drops are spawned only
                // when client.method_1576() returns a server.
                if (inventory.getEmptySlotCount() < 10) {
                    // ═══ Smart cleanup — drop excess items as entities in the server world ═══
                    java.util.List<net.minecraft.class_1799> drops = inventory.smartCleanup(mode == BehaviorMode.BUILDING);
                    if (!drops.isEmpty() && client.method_1576() != null) {
                        net.minecraft.server.MinecraftServer server = client.method_1576();
                        net.minecraft.class_243 dropPos = companion.getPos();
                        int totalDropped = 0;
                        for (net.minecraft.class_1799 drop : drops) {
                            totalDropped += drop.method_7947();
                            // The lambda runs later on the server thread, so it captures a final
                            // stack and the position taken now, not loop state.
                            final net.minecraft.class_1799 dropCopy = drop.method_7972();
                            server.execute(() -> {
                                net.minecraft.class_5321<net.minecraft.class_1937> dim =
                                    client.field_1687.method_27983();
                                net.minecraft.class_3218 w = server.method_3847(dim);
                                if (w != null) {
                                    net.minecraft.class_1542 entity = new net.minecraft.class_1542(w,
                                        dropPos.field_1352, dropPos.field_1351 + 0.5, dropPos.field_1350, dropCopy);
                                    entity.method_6982(40);
                                    try {
                                        // A spawn that throws IllegalStateException is logged, and
                                        // the remaining drops are still handled.
                                        w.method_8649(entity);
                                    } catch (IllegalStateException ise) {
                                        debugLog("SPAWN: Entity already tracked, skipping: " + ise.getMessage());
                                    }
                                    // The id is recorded even when the spawn threw. This runs on
                                    // the server thread while the set is read elsewhere, which is
                                    // why the set is synchronized. The set is cleared when
                                    // globalTick % 1200 == 50; those ticks always pass the
                                    // enclosing % 100 == 50 test because 1200 is a multiple of
                                    // 100. After a clear, drops still on the ground can be
                                    // collected again.
                                    smartCleanupDropIds.add(entity.method_5628());
                                }
                            });
                        }
                        // totalDropped is summed as tasks are queued, before any spawn happens.
                        // The log therefore reports items handed to the server even if a world
                        // lookup later fails.
                        if (totalDropped > 0)
                            debugLog("SMART_CLEANUP: Dropped " + totalDropped + " excess items (" + drops.size() + " stacks)");
                    }
                }

                // Clear smartCleanupDropIds every 1200 ticks to prevent unbounded growth
                if (globalTick % 1200 == 50)
                    smartCleanupDropIds.clear();

                // Warn player once per 5 min when >15 carry slots are player-given items
                if (globalTick - lastPlayerGivenWarnTick >= 6000) {
                    // The first possible warning is at tick 50, since 50 - (-6000) = 6050 >= 6000.
                    // After a warning the next needs 6000 more ticks, about 5 minutes. Without a
                    // warning, the count is rechecked every 100 ticks.
                    int pgSlots = inventory.countPlayerGivenSlots();
                    if (pgSlots > 15) {
                        lastPlayerGivenWarnTick = globalTick;
                        String name = PriviZaClient.config != null ? PriviZaClient.config.companionName : "Nova";
                        if (cachedCompanion != null)
                            cachedCompanion.setStatusText("Your items fill " + pgSlots + " slots!");
                        debugLog("PLAYER_ITEMS_WARN: " + pgSlots + " carry slots are player-given");
                    }
                }
            }

            // ═══ Field clearing — flatten terrain ═══
            if (flattenActive && globalTick % 2 == 0) {
                // Field jobs run on even ticks only. Each active job has its own call, so several
                // can run in the same tick.
                tickFlatten(client);
            }

            // ═══ Tilling — convert dirt to farmland ═══
            if (tillActive && globalTick % 2 == 0) {
                tickTill(client);
            }

            // ═══ Planting — plant seeds on tilled farmland ═══
            if (plantingActive && globalTick % 2 == 0) {
                tickPlanting(client);
            }

            // ═══ Fishing ═══
            if (fishingState != 0 && globalTick % 5 == 0) {
                // Fishing advances every 5 ticks, farming every 4, and the task stack every 4.
                tickFishing(client, companion);
            }

            // ═══ Auto-farming ═══
            if (farmingActive && globalTick % 4 == 0) {
                tickFarming(client, companion);
            }

            // ═══ Task stack tick — advance multi-step chains ═══
            if (globalTick % 4 == 0) {
                taskStack.tick(client, companion);
            }

            // ═══ Adventure tick while following ═══
            if (adventure.isActive() && mode == BehaviorMode.FOLLOWING) {
                // Adventure advances only while FOLLOWING. A null status leaves the text
                // unchanged.
                String adventureStatus = adventure.tick(client, companion, this);
                if (adventureStatus != null && companion != null) {
                    companion.setStatusText(adventureStatus);
                }
            }

            // Gravity first — all sub-modes need this
            applyGravity(companion, client.field_1687);

            // ═══ AUTO-COLLECT: pick up nearby item drops every tick ═══
            collectNearbyDrops(client, companion);

            // Escape from enclosing blocks
            if (globalTick % 10 == 0) {
                tickBlockEscape(client, companion);
            }

            // ═══ Door opening ═══
            if (globalTick % 5 == 0 && client.field_1687 != null) {
                tickDoorOpen(client, companion);
            }

            // ═══ Wandering trader awareness ═══
            if (globalTick % 600 == 0 && client.field_1687 != null && client.field_1724 != null) {
                tickTraderScan(client);
            }

            // ═══ Ambient companion chat comment every 6000 ticks (~5 min) while following ═══
            if (globalTick % 6000 == 0 && mode == BehaviorMode.FOLLOWING
                    && client.field_1687 != null && client.field_1724 != null) {
                tickAmbientComment(client);
            }

            // ═══ Mob awareness warning every 5s while following ═══
            if (globalTick % 100 == 0 && client.field_1687 != null && client.field_1724 != null && mode == BehaviorMode.FOLLOWING) {
                tickMobWarning(client);
            }

            // ═══ Lava detection — warn if within 3 blocks of companion while mining ═══
            if (globalTick % 200 == 0 && mode == BehaviorMode.MINING && client.field_1687 != null && companion != null) {
                net.minecraft.class_2338 feet = companion.method_24515();
                // The lava check covers 7 x 4 x 7 = 196 blocks around the feet, from 2 below to 1
                // above.
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dy = -2; dy <= 1; dy++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            if (client.field_1687.method_8320(feet.method_10069(dx, dy, dz)).method_26204()
                                    == net.minecraft.class_2246.field_10164) {
                                // The lava warning shares lastMobWarningTick, the danger-warning
                                // timestamp, and needs more than 400 ticks since it. With checks
                                // every 200 ticks, it repeats at most every 600 ticks.
                                if (client.field_1724 != null && globalTick - lastMobWarningTick > 400) {
                                    String name = com.priviza.client.PriviZaClient.config.companionName;
                                    client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                                        "\u00a7b" + name + "\u00a7c: Careful! Lava nearby!"), false);
                                    lastMobWarningTick = globalTick;
                                }
                                // The break leaves only the dz loop, so the remaining positions
                                // are still scanned; the timestamp above keeps it to one message.
                                break;
                            }
                        }
                    }
                }
            }

            // Player hunger alert — warn when player food <= 6 and we carry food
            // Reset flag when food rises above 10 so the warning can fire again next time
            if (globalTick % 200 == 0 && client.field_1724 != null
                    && client.field_1724.method_7344().method_7586() <= 6
                    && inventory.hasFood()
                    && !playerHungryWarned) {
                // Warns at food 6 or less, only while carrying food. The flag rearms above 10, so
                // at 7 to 10 neither happens.
                playerHungryWarned = true;
                String name = com.priviza.client.PriviZaClient.config.companionName;
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "\u00a7b" + name + "\u00a7e: You look hungry! Say 'give me food' and I'll share what I have."), false);
            }
            if (client.field_1724 != null && client.field_1724.method_7344().method_7586() > 10) {
                playerHungryWarned = false;
            }

            // Player death alert — notify when player dies
            if (client.field_1724 != null && client.field_1724.method_29504() && !playerWasDead) {
                // Edge-triggered: one message per death, rearmed once the player is alive again.
                playerWasDead = true;
                String name = com.priviza.client.PriviZaClient.config.companionName;
                String[] deathQuips = {
                    "No! " + client.field_1724.method_7334().name() + "! I'll guard your stuff!",
                    "Oh no... Don't worry, I'll stay here and protect your items!",
                    client.field_1724.method_7334().name() + " is down! I'll remember where this happened.",
                    "Player down! I'll keep the mobs away from your drops."
                };
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "\u00a7b" + name + "\u00a7c: " + deathQuips[(int)(Math.random() * deathQuips.length)]), false);
                debugLog("PLAYER_DEATH: Detected at " + client.field_1724.method_24515().method_23854());
            }
            if (client.field_1724 != null && !client.field_1724.method_29504()) {
                playerWasDead = false;
            }

            // Inventory full warning
            // Checked every 6000 ticks; notifies once until a slot frees up again.
            if (globalTick % 6000 == 0
                    && inventory.getEmptySlotCount() == 0
                    && !autoDepositPending
                    && !invFullWarned
                    && client.field_1724 != null) {
                // Checked every 6000 ticks, about 5 minutes, and skipped while an auto-deposit is
                // pending. It rearms as soon as any slot is empty.
                String name = com.priviza.client.PriviZaClient.config.companionName;
                client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                    "\u00a7b" + name + "\u00a7e: My inventory is full! I can store items in a nearby chest, or you can take some from me."),
                    false);
                debugLog("INV_FULL_WARN: No empty slots \u2014 notified player");
                invFullWarned = true;
            }
            if (inventory.getEmptySlotCount() > 0) {
                // Reset warning flag once inventory has space again
                invFullWarned = false;
            }

            // Dimension awareness — detect Nether/End transitions every 100 ticks (~5s)
            if (globalTick % 100 == 0 && client.field_1687 != null) {
                // Only the id path is compared, so the names below carry no namespace.
                // lastKnownDimension starts as "overworld", so starting anywhere else announces on
                // the first check.
                String currentDim = client.field_1687.method_27983().method_29177().method_12832();
                if (!currentDim.equals(lastKnownDimension)) {
                    lastKnownDimension = currentDim;
                    debugLog("DIMENSION: Entered " + currentDim);
                    if (client.field_1724 != null) {
                        String name = com.priviza.client.PriviZaClient.config.companionName;
                        String msg;
                        switch (currentDim) {
                            case "the_nether":
                                msg = "\u00a7b" + name + "\u00a7c: We're in the Nether! Watch for Ghasts and Blazes. I'll stay close.";
                                break;
                            case "the_end":
                                msg = "\u00a7b" + name + "\u00a75: We're in the End! Don't look at Endermen. If you need to fight the Dragon, say 'fight the dragon'!";
                                break;
                            // Any dimension other than the two above gets this message.
                            default:
                                msg = "\u00a7b" + name + "\u00a7a: Back in the Overworld!";
                                break;
                        }
                        client.field_1724.method_7353(
                            net.minecraft.class_2561.method_30163(msg), false);
                    }
                }
            }

            // ═══ Mine batching timeout (15 seconds = 300 ticks) ═══
            if (waitingForMoreConfirm && globalTick - waitingForMoreTick > 300) {
                // Fires 301 ticks after waitingForMoreTick, because the test is strictly greater
                // than 300.
                debugLog("MINE_BATCH: No player response after 15 seconds — stopping");
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc.field_1724 != null) {
                    String cName = PriviZaClient.config.companionName;
                    mc.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                        "§b" + cName + "§7: No response — I'll stop mining for now. Say §f\"mine more\"§7 if you want me to continue."), false);
                }
                stopMiningBatch();
            }

            // Hunger check every tick
            tickHunger(client, companion);

            // Update highlights for infested blocks every tick
            tickInfestedHighlights(client);

            // Chest rescan every 600 ticks (~30s) for chests within 16 blocks
            if (globalTick % 600 == 300 && companion != null) {
                WorldMemory mem = WorldMemory.getInstance();
                for (java.util.Map.Entry<String, java.util.List<String>> entry : mem.getAllChests().entrySet()) {
                    net.minecraft.class_2338 cp = WorldMemory.parseChestKey(entry.getKey());
                    // Runs on ticks 300, 900, 1500 and so on, offset from the trader scan on
                    // multiples of 600. Only remembered chests under distance 16 are rescanned.
                    if (cp != null && companion.method_24515().method_19455(cp) < 16) {
                        rescanChest(client, cp);
                    }
                }
            }

            // Clear cobwebs blocking the path
            tickAutoCobwebClear(client, companion);

            // While the cooldown runs, everything below is skipped for the tick. That covers
            // pending sub-tasks, combat scans, the held item, head tracking and stuck detection.
            if (cooldown > 0) {
                cooldown--;
                // Continuous ore scanning during cooldown — look for ores near mined area
                if (tunnelDigging && tunnelPhase >= 0 && tunnelPhase <= 2
                        && targetBlockName != null && client.field_1687 != null && companion != null) {
                    // The scan box is 7 x 6 x 7 = 294 positions around the feet, from dy -2 to +3.
                    // It runs on every cooldown tick while tunnelling in phases 0 to 2.
                    net.minecraft.class_2338 feet = companion.method_24515();
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dy = -2; dy <= 3; dy++) {
                            for (int dz = -3; dz <= 3; dz++) {
                                net.minecraft.class_2338 check = feet.method_10069(dx, dy, dz);
                                if (failedMineTargets.contains(check.method_10063())) continue;
                                if (placedTorches.contains(check.method_10063())) continue;
                                if (client.field_1687.method_8320(check).method_26215()) continue;
                                // After lowercasing, the block's string form is stripped of its
                                // "block{minecraft:" wrapper and closing brace, leaving the bare
                                // id used in the match below.
                                String blockId = client.field_1687.method_8320(check)
                                    .method_26204().toString().toLowerCase()
                                    .replace("block{minecraft:", "").replace("}", "");
                                // Removing "deepslate_" from the target lets either variant match.
                                // A target of "deepslate_iron_ore" becomes "iron_ore", which both
                                // "iron_ore" and "deepslate_iron_ore" contain.
                                if (blockId.contains(targetBlockName.replace("deepslate_", ""))) {
                                    // A target count of 0 or less means no limit on how many to
                                    // mine.
                                    if (targetBlockCount <= 0 || targetBlocksMined < targetBlockCount) {
                                        // Log only when this is a new ore target
                                        boolean isNewCooldownTarget = tunnelTarget == null
                                            || !check.equals(tunnelTarget);
                                        if (isNewCooldownTarget) {
                                            debugLog("COOLDOWN_SCAN: Found ore '" + blockId
                                                + "' at " + check.method_10263() + "," + check.method_10264() + "," + check.method_10260()
                                                + " (was Phase " + tunnelPhase + ")");
                                        }
                                        tunnelTarget = check;
                                        // Switching to phase 2 and zeroing the cooldown hands this
                                        // ore to the tunnel code on the next tick.
                                        tunnelPhase = 2;
                                        cooldown = 0; // Resume on the next tick
                                        companion.setStatusText("Ore spotted nearby!");
                                        // Returning ends the scan at the first match in loop
                                        // order.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }

            // Boat mounting is skipped while mining wood
            if (!miningWood) {
                tryMountNearbyBoat(client, companion);
            }

            // ═══ Pending sub-tasks — deposit, organize, retrieve, craft, smelt, auto-deposit ═══
            if (depositPending && chestPos != null) {
                // Only one pending sub-task runs per tick, in this order. An earlier one that
                // stays pending holds off every later one and all modes below. Each also needs its
                // position set, so a flag with a null position falls through.
                doDeposit(client, companion);
                return;
            }
            if (fullOrganizePending && organizeMovePlan != null) {
                doFullOrganize(client, companion);
                return;
            }
            if (organizePending && organizeQueue != null) {
                doOrganize(client, companion);
                return;
            }
            if (retrievePending && retrieveChestPos != null) {
                doRetrieve(client, companion);
                return;
            }
            if (craftPending && craftTablePos != null) {
                doCraft(client, companion);
                return;
            }
            if (craftTablePickupPending && craftTablePickupPos != null) {
                doCraftTablePickup(client, companion);
                return;
            }
            if (returnUnusedPending && returnChestPos != null) {
                doReturnUnused(client, companion);
                return;
            }
            // The pipeline is checked before a plain smelt and needs no position.
            if (smeltPipelinePending) {
                doSmeltPipeline(client, companion);
                return;
            }
            if (smeltPending && furnacePos != null) {
                doSmelt(client, companion);
                return;
            }
            // Auto-deposit comes last among the sub-tasks. The MINING branch relies on it taking
            // over on the tick after it sets the flag.
            if (autoDepositPending && autoDepositChestPos != null) {
                doAutoDeposit(client, companion);
                return;
            }

            // Hunting for food (before other modes so it interrupts)
            if (huntingForFood && huntTarget != null) {
                // Hunting for food pre-empts navigation, building and every behaviour mode.
                doHunt(client, companion);
                return;
            }

            // ═══ Navigate task — walk to a target position ═══
            if (navigatingToTarget && navigationTarget != null) {
                doNavigate(client, companion);
                return;
            }

            // ═══ Place block task ═══
            if (placeBlockPending && placeBlockTarget != null) {
                doPlaceBlock(client, companion);
                return;
            }

            // ═══ Portal building ═══
            if (buildingPortal && portalBasePos != null) {
                doBuildPortal(client, companion);
                return;
            }

            // ═══ Wither building ═══
            if (buildingWither && witherBasePos != null) {
                doBuildWither(client, companion);
                return;
            }

            // Blueprint building
            if (buildingBlueprint && currentBlueprint != null) {
                // Check field clearing FIRST: delay blueprint until field is clear
                if (flattenActive) {
                    // Flattening keeps running from its own even-tick call above. The blueprint
                    // waits and places nothing until it finishes.
                    if (companion != null) companion.setStatusText("Levelling site...");
                    return;
                }

                // Blueprint completion: all blocks handled
                if (blueprintBlockIndex >= currentBlueprint.blockCount) {
                    // Step 1: Count final blocks placed for telemetry
                    String bpDetail = "placed " + blueprintBlockIndex + "/" + currentBlueprint.blockCount + " blocks";

                    // Step 2: Stop building immediately
                    buildingBlueprint = false;
                    // Clearing the blueprint ends the build. The completion check that led here is
                    // also what keeps blocks.get below inside the list.
                    currentBlueprint = null;

                    // Step 3: Update status text
                    if (companion != null) companion.setStatusText("Blueprint complete!");

                    // Step 4: Send completion message in chat as companion
                    String name = PriviZaClient.config.companionName;
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                            "\u00a7b" + name + "\u00a7a: Finished building the blueprint!"), false);
                    }

                    // Step 5: Reset mode to FOLLOWING
                    setMode(BehaviorMode.FOLLOWING);
                    // Both this executor's mode and the entity's own mode are switched.
                    if (companion != null) companion.setMode(BehaviorMode.FOLLOWING);

                    // Step 6: Log completion to Telemetry with counts
                    debugLog("BUILD_BP: Completed building blueprint!");
                    TelemetryManager.recordBuild();
                    TelemetryManager.recordTaskResult("build", "completed", bpDetail);

                    // Step 7: Execute deferred command if exists
                    if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.hasDeferredCommand()) {
                        // A command saved for after the build runs only once the blueprint is
                        // done.
                        PriviZaClient.companionManager.executeDeferredCommand(client);
                    }
                    return;
                }

                // Progress report every 200 ticks
                if (globalTick % 200 == 0 && currentBlueprint != null) {
                    // The integer percent rounds down: 37 of 120 blocks gives 3700 / 120 = 30.
                    int pct = currentBlueprint.blockCount > 0 ? blueprintBlockIndex * 100
                            / currentBlueprint.blockCount : 0;
                    int remaining = currentBlueprint.blockCount - blueprintBlockIndex;

                    // Progress message in the action bar
                    String bpName = currentBlueprint.name.replace("_", " ");
                    String cName = PriviZaClient.config.companionName;
                    net.minecraft.class_310 chatMc = net.minecraft.class_310.method_1551();
                    if (chatMc.field_1724 != null) {
                        chatMc.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                            "\u00a7b" + cName + "\u00a77: Still building " + bpName + "... \u00a7f" + pct + "% \u00a77done (" + remaining + " blocks left)"), true);
                    }

                    // Warn once per build when wood or stone drops below 5 before 90% done
                    int woodAvail = inventory.countByKeyword("log")
                            + inventory.countByKeyword("plank")
                            + inventory.countByKeyword("oak")
                            + inventory.countByKeyword("spruce")
                            + inventory.countByKeyword("birch")
                            + inventory.countByKeyword("acacia")
                            + inventory.countByKeyword("jungle")
                            + inventory.countByKeyword("dark_oak")
                            + inventory.countByKeyword("mangrove")
                            + inventory.countByKeyword("cherry");
                    int cobbleAvail = inventory.countByKeyword("cobblestone")
                            + inventory.countByKeyword("stone");

                    // Warns at most once per build, and only below 90% done. When both materials
                    // are low, the message names wood.
                    if ((woodAvail < 5 || cobbleAvail < 5) && pct < 90 && !lowMaterialsWarnedThisBuild) {
                        lowMaterialsWarnedThisBuild = true;
                        lastLowMaterialsWarnTick = globalTick;
                        String missing = (woodAvail < 5) ? "wood/planks" : "cobblestone";
                        if (chatMc.field_1724 != null) {
                            chatMc.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                                "\u00a7b" + cName + "\u00a7e: Running low on " + missing + "! Drop me some to keep building."), false);
                        }
                        debugLog("BUILD_BP: Low on materials (" + missing + ") — notified player once (Bug #107)");
                    }
                }

                // Next block to place
                int[] relPos = currentBlueprint.blocks.get(blueprintBlockIndex);
                String blockId = currentBlueprint.blockNames.get(blueprintBlockIndex);
                net.minecraft.class_2338 targetPos = blueprintOrigin.method_10069(relPos[0], relPos[1], relPos[2]);

                // Pre-approach — walk within 3 horizontal blocks of the target (at origin height)
                // before placing; give up navigating after 20 ticks and place anyway.
                if (companion != null) {
                    // Distance is measured to the block centre on the X/Z plane only, and 9.0 is 3
                    // squared. At dx = 2 and dz = 2.5 the square is 4 + 6.25 = 10.25, so the
                    // companion keeps walking.
                    double dx = companion.method_23317() - (targetPos.method_10263() + 0.5);
                    double dz = companion.method_23321() - (targetPos.method_10260() + 0.5);
                    double xzDistSq = dx * dx + dz * dz;
                    if (xzDistSq > 9.0 && buildNavTicks < 20) { // >3 blocks horizontal, nav not exhausted
                        // The companion walks at the origin's Y, not the target's, so a block high
                        // in the structure is approached from base level.
                        net.minecraft.class_2338 floorTarget = new net.minecraft.class_2338(
                            targetPos.method_10263(),
                            blueprintOrigin.method_10264(),
                            targetPos.method_10260());
                        moveTo(companion, net.minecraft.class_243.method_24953(floorTarget), 0.28f, client.field_1687);
                        // After 20 walking ticks for one block, placement goes ahead from wherever
                        // the companion stands.
                        buildNavTicks++;
                        return; // stay in blueprint loop; blueprintBlockIndex not incremented
                    }
                }
                // Reset nav counter once we reach the block (or give up on navigating)
                buildNavTicks = 0;
                // Advancing before the material and torch checks means every path below moves on
                // past this block, including a skip and a return to gather materials. Only the
                // pre-approach above holds the index in place.
                blueprintBlockIndex++; // always advance — never retry a skipped block

                net.minecraft.class_2248 blockToPlace;
                // EXACT COPY MODE — look up the block by its raw Minecraft ID
                if (blueprintExactCopy) {
                    // Exact-copy and functional blocks are looked up in the block registry by the
                    // stored id. In the default mode every other block becomes dirt.
                    blockToPlace = (net.minecraft.class_2248)
                        net.minecraft.class_7923.field_41175.method_63535(
                            net.minecraft.class_2960.method_60654(blockId));
                // Functional blocks are always placed as their real block
                } else if (isFunctionalBlock(blockId)) {
                    blockToPlace = (net.minecraft.class_2248)
                        net.minecraft.class_7923.field_41175.method_63535(
                            net.minecraft.class_2960.method_60654(blockId));
                } else {
                    // Other slots are filled with dirt
                    blockToPlace = net.minecraft.class_2246.field_10566; // DIRT
                }

                // Consume material before each placement.
                // Functional blocks never get a substitute block.
                boolean doPlace = true;
                // Materials are tried in order: the exact item, any bed, a plain torch for a wall
                // torch, then, for non-functional blocks only, dirt, cobblestone and finally
                // gathering. Creative mode skips all of it and always places.
                if (!creativeMode) {
                    String itemName = net.minecraft.class_7923.field_41175.method_10221(blockToPlace).method_12832();
                    if (inventory.countByKeyword(itemName) > 0) {
                        inventory.removeByKeyword(itemName, 1);  // consume material
                    } else if (itemName.contains("_bed") && inventory.countByKeyword("bed") > 0) {
                        inventory.removeByKeyword("bed", 1);     // consume any bed
                    } else if ((blockId.contains("wall_torch") || blockId.contains("soul_wall_torch"))
                            && inventory.countByKeyword("torch") > 0) {
                        inventory.removeByKeyword("torch", 1);   // consume torch for wall torch type
                        // Once a torch is spent for a wall-torch slot, blockToPlace is switched to
                        // this block.
                        blockToPlace = net.minecraft.class_2246.field_10336;
                    } else if (isFunctionalBlock(blockId)) {
                        // Functional block with no materials — skip it
                        doPlace = false;
                        debugLog("BUILD_BP: Skipping functional block " + blockId
                            + " at " + targetPos.method_23854() + " — no materials (no fallback for functional blocks)");
                    } else if (blockToPlace != net.minecraft.class_2246.field_10566 &&
                               inventory.countByKeyword("dirt") > 0) {
                        // In the default mode blockToPlace is already dirt, and the first check
                        // above already looked for "dirt", so this substitute only applies in
                        // exact-copy mode.
                        blockToPlace = net.minecraft.class_2246.field_10566; // DIRT fallback
                        inventory.removeByKeyword("dirt", 1);
                    } else if (blockToPlace != net.minecraft.class_2246.field_10445 &&
                               inventory.countByKeyword("cobblestone") > 0) {
                        // Cobblestone is the last substitute. It is passed over when the wanted
                        // block is cobblestone itself, since the first check already found none.
                        blockToPlace = net.minecraft.class_2246.field_10445; // COBBLESTONE fallback
                        inventory.removeByKeyword("cobblestone", 1);
                    } else {
                        // PLACE_BAIL: no materials — try to gather before skipping
                        if (gatherBuildMaterials(client, companion)) {
                            // Gathering started — let it run
                            return;
                        }
                        // Gathering could not start, so the block is skipped for good; the index
                        // has already moved on.
                        debugLog("BUILD_BP: Skipping block " + blockId + " at " + targetPos.method_23854() + " — no materials (no stone nearby)");
                        doPlace = false; // Skip block
                    }
                }

                // Validate torch placement — skip if no adjacent solid block to attach to
                if (doPlace && (blockToPlace == net.minecraft.class_2246.field_10099
                        || blockToPlace == net.minecraft.class_2246.field_22093
                        || blockToPlace == net.minecraft.class_2246.field_10301)
                        && client.field_1687 != null) {
                    // A torch needs one horizontal neighbour that is not air, passes the state
                    // check, and is neither of the two excluded block types; otherwise it is
                    // skipped.
                    boolean hasSolidWall = false;
                    for (net.minecraft.class_2338 adj : new net.minecraft.class_2338[]{
                            targetPos.method_10095(), targetPos.method_10072(),
                            targetPos.method_10078(), targetPos.method_10067()}) {
                        net.minecraft.class_2680 adjState = client.field_1687.method_8320(adj);
                        if (!adjState.method_26215() && adjState.method_26225()
                                && !(adjState.method_26204() instanceof net.minecraft.class_2389)
                                && adjState.method_26204() != net.minecraft.class_2246.field_10033) {
                            hasSolidWall = true;
                            break;
                        }
                    }
                    if (!hasSolidWall) {
                        debugLog("BUILD_BP: Skipping torch at " + targetPos.method_23854() + " — no solid wall to attach to");
                        doPlace = false;
                    }
                }

                if (doPlace) {
                // Build the blockstate; facing blocks turn away from an adjacent solid block
                net.minecraft.class_2680 placeState = blockToPlace.method_9564();
                // For these two block types, the first neighbour in this order that is non-air and
                // passes the state check decides the facing. With none, the default state is kept.
                if ((blockToPlace == net.minecraft.class_2246.field_10034
                        || blockToPlace == net.minecraft.class_2246.field_10181)
                        && client.field_1687 != null) {
                    if (!client.field_1687.method_8320(targetPos.method_10072()).method_26215()
                            && client.field_1687.method_8320(targetPos.method_10072()).method_26225()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11043);
                    } else if (!client.field_1687.method_8320(targetPos.method_10095()).method_26215()
                            && client.field_1687.method_8320(targetPos.method_10095()).method_26225()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11035);
                    } else if (!client.field_1687.method_8320(targetPos.method_10078()).method_26215()
                            && client.field_1687.method_8320(targetPos.method_10078()).method_26225()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11039);
                    } else if (!client.field_1687.method_8320(targetPos.method_10067()).method_26215()
                            && client.field_1687.method_8320(targetPos.method_10067()).method_26225()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11034);
                    }
                }
                // Wall torches face away from the wall they hang on
                if ((blockToPlace == net.minecraft.class_2246.field_10099
                        || blockToPlace == net.minecraft.class_2246.field_22093
                        || blockToPlace == net.minecraft.class_2246.field_10301)
                        && client.field_1687 != null) {
                    // Only air is tested here, so the first non-air neighbour in this order sets
                    // the facing.
                    if (!client.field_1687.method_8320(targetPos.method_10095()).method_26215()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11035);
                    } else if (!client.field_1687.method_8320(targetPos.method_10072()).method_26215()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11043);
                    } else if (!client.field_1687.method_8320(targetPos.method_10067()).method_26215()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11034);
                    } else if (!client.field_1687.method_8320(targetPos.method_10078()).method_26215()) {
                        placeState = placeState.method_11657(net.minecraft.class_2741.field_12481, net.minecraft.class_2350.field_11039);
                    }
                }
                // Door standing on another door becomes its upper half
                if (blockToPlace instanceof net.minecraft.class_2323) {
                    net.minecraft.class_2338 below = targetPos.method_10074();
                    if (client.field_1687 != null) {
                        net.minecraft.class_2680 belowState = client.field_1687.method_8320(below);
                        if (belowState.method_26204() instanceof net.minecraft.class_2323) {
                            placeState = placeState.method_11657(net.minecraft.class_2741.field_12533, net.minecraft.class_2756.field_12609);
                        }
                    }
                }
                // Use server commands for beds and doors (two-block blocks) so both
                // halves get placed.
                boolean usedCommand = false;
                // Beds and doors do not use placeState. They are written with two /setblock
                // commands so both halves exist.
                if (blockToPlace instanceof net.minecraft.class_2244) {
                    // Bed — place foot and head with /setblock
                    String bedId = net.minecraft.class_7923.field_41175.method_10221(blockToPlace).toString();
                    // Facing defaults to south with the head one block toward +Z, and the first
                    // solid neighbour below overrides it. For example, a foot at 10,64,5 facing
                    // east puts the head at 11,64,5.
                    String facing = "south"; int hdx = 0, hdz = 1;
                    if (client.field_1687 != null) {
                        if (!client.field_1687.method_8320(targetPos.method_10072()).method_26215()
                                && client.field_1687.method_8320(targetPos.method_10072()).method_26225()) {
                            facing = "south"; hdx = 0; hdz = 1;
                        } else if (!client.field_1687.method_8320(targetPos.method_10095()).method_26215()
                                && client.field_1687.method_8320(targetPos.method_10095()).method_26225()) {
                            facing = "north"; hdx = 0; hdz = -1;
                        } else if (!client.field_1687.method_8320(targetPos.method_10078()).method_26215()
                                && client.field_1687.method_8320(targetPos.method_10078()).method_26225()) {
                            facing = "east"; hdx = 1; hdz = 0;
                        } else if (!client.field_1687.method_8320(targetPos.method_10067()).method_26215()
                                && client.field_1687.method_8320(targetPos.method_10067()).method_26225()) {
                            facing = "west"; hdx = -1; hdz = 0;
                        }
                    }
                    executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260()
                        + " " + bedId + "[part=foot,facing=" + facing + "]");
                    executeServerCommand(client, "setblock " + (targetPos.method_10263() + hdx) + " " + targetPos.method_10264() + " " + (targetPos.method_10260() + hdz)
                        + " " + bedId + "[part=head,facing=" + facing + "]");
                    usedCommand = true;
                }
                if (blockToPlace instanceof net.minecraft.class_2323) {
                    // Door — place lower and upper half with /setblock
                    String doorId = net.minecraft.class_7923.field_41175.method_10221(blockToPlace).toString();
                    executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + targetPos.method_10264() + " " + targetPos.method_10260()
                        + " " + doorId + "[half=lower]");
                    // The upper half goes one block up and replaces whatever is there.
                    executeServerCommand(client, "setblock " + targetPos.method_10263() + " " + (targetPos.method_10264() + 1) + " " + targetPos.method_10260()
                        + " " + doorId + "[half=upper]");
                    usedCommand = true;
                }
                // Only blocks placed this way are counted for telemetry; beds and doors are not.
                if (!usedCommand) {
                    // Normal block — set in the server world and the client world
                    net.minecraft.class_1132 server = client.method_1576();
                    if (server != null) {
                        final net.minecraft.class_2338 fp = targetPos;
                        final net.minecraft.class_2680 fs = placeState;
                        server.execute(() -> {
                            net.minecraft.class_3218 sw = server.method_30002();
                            if (sw != null) sw.method_8501(fp, fs);
                        });
                    }
                    if (client.field_1687 != null) {
                        client.field_1687.method_8501(targetPos, placeState);
                    }
                    // Telemetry: record each block placed during building
                    TelemetryManager.recordBlockPlaced();
                }
                } // end if (doPlace)

                // blockCount is at least 1 here, because the completion check above returned
                // unless the index was below it before the increment. For example, 12 of 40 gives
                // 12 * 100 / 40 = 30%.
                int pct = (blueprintBlockIndex * 100 / currentBlueprint.blockCount);
                if (companion != null) companion.setStatusText("Building " + currentBlueprint.name + " " + pct + "%");
                return;
            }

            // Use-item task
            if (useItemPending) {
                doUseItem(client, companion);
                return;
            }

            // Break temporary scaffold blocks
            if (cleaningScaffold && !scaffoldBlocks.isEmpty()) {
                // Scaffold cleanup runs before stay and mode dispatch. When it returns false, the
                // tick carries on.
                if (tickScaffoldCleanup(client, companion))
                    return; // still breaking scaffold
            }

            // "Stay" mode — hold position unless chopping wood
            if (staying && !miningWood) {
                // Returning here also skips the held-item update, head tracking and stuck
                // detection. Chopping wood is the one activity that overrides staying.
                companion.setStatusText("Staying put...");
                return;
            }

            // ═══ MODE DISPATCH ═══
            switch (mode) {
                case MINING:
                    // ═══ AUTO-COMBAT — scan for hostiles every 10 ticks while mining ═══
                    if (combatScanCooldown-- <= 0) {
                        // The test decrements after comparing. With 10 stored, a scan fires on the
                        // 11th MINING tick, not the 10th.
                        combatScanCooldown = 10; // Scan every 10 ticks (~0.5s)
                        // Hostiles are searched within 8 blocks of the companion here, not of the
                        // player as in guard mode.
                        net.minecraft.class_1297 threat = findHostileWithPriority(client.field_1687, companion.getPos(), 8.0);
                        if (threat != null) {
                            double threatDist = companion.getPos().method_1022(CompanionEntity.entityPos(threat));
                            debugLog("AUTO_COMBAT: Hostile '" + threat.method_5864().method_35050()
                                + "' detected at dist=" + (int)threatDist + " — switching to combat");

                            // Stop fishing if active — can't fish while fighting
                            if (fishingState != 0) {
                                stopFishing(client);
                                if (client.field_1724 != null) {
                                    client.field_1724.method_7353(
                                        net.minecraft.class_2561.method_30163("\u00a7b"
                                        + PriviZaClient.config.companionName
                                        + "\u00a77: Fish later \u2014 we've got company!"), false);
                                }
                                debugLog("FISHING: Interrupted by auto-combat");
                            }

                            // Save mining state and switch to combat
                            miningInterruptedForCombat = true;
                            // Only MINING is saved as the mode to resume after the fight.
                            savedModeBeforeCombat = BehaviorMode.MINING;
                            combatTarget = threat;
                            arrowsFiredAtTarget = 0;
                            bowMissCount = 0;
                            bowRepositioning = false;
                            forceMelee = false;
                            mode = BehaviorMode.COMBAT;
                            companion.setMode(BehaviorMode.COMBAT);
                            companion.setStatusText("Threat! Fighting!");
                            doFight(client, companion);
                            // This leaves the switch after the first fight tick, so doMine does
                            // not run this tick.
                            break;
                        }
                    }

                    // ═══ Auto-deposit when inventory nearly full during mining ═══
                    if (!autoDepositDisabled && globalTick % 40 == 0
                            && inventory.getEmptySlotCount() <= 3) {
                        // Runs every 40 ticks when 3 or fewer slots are empty. The nearest
                        // remembered chest under distance 30 wins, and the world search runs only
                        // when none qualifies.
                        WorldMemory mem = WorldMemory.getInstance();
                        net.minecraft.class_2338 nearestChest = null;
                        double bestDist = 30.0;
                        for (java.util.Map.Entry<String, java.util.List<String>> entry :
                                mem.getAllChests().entrySet()) {
                            net.minecraft.class_2338 chestPos2 =
                                    WorldMemory.parseChestKey(entry.getKey());
                            if (chestPos2 != null) {
                                double d = companion.method_24515().method_19455(chestPos2);
                                if (d < bestDist) {
                                    bestDist = d;
                                    nearestChest = chestPos2;
                                }
                            }
                        }
                        // Fallback: search the world for a nearby chest
                        if (nearestChest == null)
                            nearestChest = findNearestChest(client.field_1687, companion.method_24515());
                        // With no chest found, mining just continues and the check repeats 40
                        // ticks later.
                        if (nearestChest != null) {
                            debugLog("AUTO_DEPOSIT: Inventory almost full ("
                                    + inventory.getEmptySlotCount() + " empty). "
                                    + "Depositing to chest at " + nearestChest.method_23854());
                            // Save mining position and tunnel state for resume
                            savedMiningPos     = companion.method_24515();
                            // Tunnel phase, direction and target are stored so mining can pick up
                            // where it left off after the deposit.
                            savedTunnelPhase   = tunnelPhase;
                            savedTunnelDir     = tunnelDir;
                            savedTunnelTarget  = tunnelTarget;
                            autoDepositChestPos = nearestChest;
                            autoDepositPending  = true;
                            String nick = mem.getChestNickname(nearestChest);
                            String label = nick != null ? "'" + nick + "'" : "the chest";
                            if (client.field_1724 != null) {
                                client.field_1724.method_7353(
                                        net.minecraft.class_2561.method_30163("\u00a7b"
                                        + PriviZaClient.config.companionName
                                        + "\u00a77: Inventory's getting full! Dropping stuff off at "
                                        + label + "..."), false);
                            }
                            break; // doMine will be preempted by autoDepositPending on next tick
                        }
                    }
                    doMine(client, companion);
                    break;
                case COMBAT:
                case DEFENDING:
                    // ═══ PASSIVE MODE ═══
                    // When passiveMode is on, companion never attacks on its own;
                    // it only fights back against a living attacker.
                    if (passiveMode) {
                        // retaliationTarget is the only target passive mode will fight. Once it is
                        // gone or dead, combat ends even if combatTarget pointed at something
                        // else.
                        if (retaliationTarget != null && retaliationTarget.method_5805()) {
                            // Attacker is alive — fight back as a retaliation exception
                            combatTarget = retaliationTarget;
                            doFight(client, companion);
                        } else {
                            // Attacker is gone — return to passive FOLLOWING
                            retaliationTarget = null;
                            combatTarget = null;
                            mode = BehaviorMode.FOLLOWING;
                            companion.setMode(BehaviorMode.FOLLOWING);
                            companion.setStatusText("Passive \u2014 not fighting");
                            debugLog("PASSIVE: Retaliation target gone \u2014 returning to passive FOLLOWING");
                        }
                    } else {
                        doFight(client, companion);
                    }
                    break;
                case FARMING:
                    doFarm(client, companion);
                    break;
                case EXPLORING:
                    doExplore(client, companion);
                    break;
                // Every mode without its own case lands here, FOLLOWING included.
                default:
                    // ═══ GUARD MODE — check for hostiles near player within 8 blocks ═══
                    if (guardMode && client.field_1724 != null) {
                        // Guard mode scans within 8 blocks of the player.
                        net.minecraft.class_1297 threat = findHostileWithPriority(client.field_1687,
                                CompanionEntity.entityPos(client.field_1724), 8.0);
                        if (threat != null) {
                            debugLog("GUARD: Hostile '" + threat.method_5864().method_35050()
                                + "' detected within 8 blocks — attacking!");
                            combatTarget = threat;
                            arrowsFiredAtTarget = 0;
                            bowMissCount = 0;
                            bowRepositioning = false;
                            forceMelee = false;
                            mode = BehaviorMode.COMBAT;
                            companion.setMode(BehaviorMode.COMBAT);
                            companion.setStatusText("Threat! Defending!");
                            doFight(client, companion);
                        } else {
                            // Stay close to player in guard mode
                            double distToPlayer = companion.getPos().method_1022(
                                    CompanionEntity.entityPos(client.field_1724));
                            if (distToPlayer > 5.0) {
                                // The target point is 2 blocks along +X from the player, and the
                                // companion only moves there when more than 5 blocks away.
                                moveTo(companion, CompanionEntity.entityPos(client.field_1724).method_1031(2, 0, 0), 0.20f, client.field_1687);
                                companion.setStatusText("Guarding you!");
                            } else {
                                companion.setStatusText("On guard!");
                            }
                        }
                    // Normal FOLLOWING mode.
                    // Support "kill X" within FOLLOWING: inject combat target
                    } else if (!passiveMode && singleKillMode && combatTarget != null && combatTarget.method_5805()) {
                        // A single "kill X" target is fought while FOLLOWING, unless passive mode
                        // is on.
                        doFight(client, companion);
                    } else {
                        // Following shows an empty hand.
                        heldItem = net.minecraft.class_1799.field_8037;
                        doFollow(client, companion);
                    }
                    break;
            }

            // Apply held item visual
            companion.setMainHandItem(heldItem);

            // ═══ SMOOTH HEAD TRACKING ═══
            // When in combat, look at target. When mining, look at block.
            if (combatTarget != null && combatTarget.method_5805()
                    && (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING || singleKillMode)) {
                // Look at the enemy's upper body
                companion.setLookTarget(
                    CompanionEntity.entityPos(combatTarget).method_1031(0, combatTarget.method_17682() * 0.5, 0));
            } else if (miningTarget != null && mode == BehaviorMode.MINING) {
                // Look at the block being mined
                companion.setLookTarget(net.minecraft.class_243.method_24953(miningTarget));
            } else {
                // No target
                companion.setLookTarget(null);
            }

            // ═══ Stuck detection — skip while actively mining or busy with an in-place task ═══
            net.minecraft.class_243 pos = companion.getPos();
            // Breaking a block or strip mining keeps the companion still on purpose, so those
            // ticks do not count as stuck.
            boolean activelyMining = (breakStarted && lastMinedPos != null) || stripMining;
            // Fishing, tilling and farming also stand still. Flattening counts only when no
            // blueprint is being built.
            boolean busyInPlace = fishingState != 0 || tillActive || farmingActive
                    || (flattenActive && !buildingBlueprint);
            // staying is tested again because the stay return above still lets a companion that is
            // chopping wood through. 0.02 blocks per tick is the movement floor, and IDLE never
            // counts.
            if (!activelyMining && !busyInPlace
                    && pos.method_1022(lastPos) < 0.02 && mode != BehaviorMode.IDLE && !staying) {
                // One increment per tick without movement. The stages below are tried in rising
                // order and each either returns or falls through, so they form a ladder: leaf
                // clearing after 16 ticks, hole climb after 26, path clearing after 36, player
                // teleport after 41, target teleport after 61, random hop after 81.
                stuckCounter++;
                // Stuck for more than 15 ticks
                if (stuckCounter > 15) {
                    net.minecraft.class_2338 feet = companion.method_24515();
                    net.minecraft.class_638 world = client.field_1687;

                    // Check if trapped in a hole
                    boolean inHole = isInHole(world, feet);
                    if (inHole && stuckCounter > 25) {
                        // Climb out of the hole
                        pillarUp(client, companion, world, feet);
                        // Dropping back to 10 rather than 0 gives the climb 16 more stuck ticks
                        // before it is tried again, since it needs more than 25.
                        stuckCounter = 10;
                        return;
                    }

                    // Try to clear obstructions around the companion
                    boolean cleared = false;
                    net.minecraft.class_2338[] checkPositions = {
                        feet.method_10095(), feet.method_10072(),
                        feet.method_10078(), feet.method_10067(),
                        feet.method_10084(), // above head
                        feet.method_10084().method_10095(), feet.method_10084().method_10072(),
                        feet.method_10084().method_10078(), feet.method_10084().method_10067(),
                        feet.method_10074(), // below feet
                        feet.method_10084().method_10084(), // 2 above body
                    };
                    for (net.minecraft.class_2338 check : checkPositions) {
                        net.minecraft.class_2248 block = world.method_8320(check).method_26204();
                        if (block instanceof net.minecraft.class_2397 || block == net.minecraft.class_2246.field_10597) {
                            breakBlockServerSide(client, check);
                            cleared = true;
                        }
                    }

                    if (cleared) {
                        // Back to 10, so the leaf check runs again after six more stuck ticks.
                        stuckCounter = 10;
                        return;
                    }

                    // ═══ Stuck while mining/fighting — drop the target or clear the path ahead ═══
                    if (stuckCounter > 35 && (mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT)) {
                        if (targetBlockName != null && miningTarget != null) {
                            // The unreachable block is kept by its long key, so the cooldown ore
                            // scan skips it from then on and mining drops it as a target.
                            failedMineTargets.add(miningTarget.method_10063());
                            miningTarget = null;
                            stuckCounter = 0;
                            return;
                        }
                        // Try clearing a 2-high path ahead in the facing direction
                        // (applies to strip mining, combat pursuit, and wood approach)
                        if (stripMining || miningWood || mode == BehaviorMode.COMBAT) {
                            net.minecraft.class_2350 facing = dirFromYaw(companion.method_36454());
                            net.minecraft.class_2338 ahead = feet.method_10093(facing);
                            net.minecraft.class_2338 aheadHead = ahead.method_10084();
                            if (!world.method_8320(aheadHead).method_26215()) {
                                breakBlockServerSide(client, aheadHead);
                                // With 15 stored, this stage returns once the count exceeds 35
                                // again, 21 stuck ticks later. One block is broken per attempt,
                                // head height first.
                                stuckCounter = 15;
                                return;
                            }
                            if (!world.method_8320(ahead).method_26215()) {
                                breakBlockServerSide(client, ahead);
                                stuckCounter = 15;
                                return;
                            }
                        }
                    }

                    // ═══ FOLLOWING MODE STUCK → TELEPORT TO PLAYER ═══
                    if (stuckCounter > 40 && (mode == BehaviorMode.FOLLOWING || mode == BehaviorMode.IDLE)) {
                        // Skip the teleport while the player is airborne (elytra or creative
                        // flight) to avoid a fall loop.
                        boolean playerAirborneForStuck =
                            client.field_1724 != null && (
                            client.field_1724.method_6128()           ||  // elytra gliding
                            client.field_1724.method_31549().field_7479     // creative flight
                        );

                        // Only teleport if the player is more than 30 blocks away.
                        double playerDistForStuck = 999.0;
                        if (client.field_1724 != null) {
                            double dxS = companion.method_23317() - client.field_1724.method_23317();
                            double dyS = companion.method_23318() - client.field_1724.method_23318();
                            double dzS = companion.method_23321() - client.field_1724.method_23321();
                            playerDistForStuck = Math.sqrt(dxS*dxS + dyS*dyS + dzS*dzS);
                        }

                        // Teleport only when the player is over 30 blocks away, not gliding or
                        // flying, and at least 101 ticks have passed since the last follow
                        // teleport.
                        if (playerDistForStuck > 30.0 && !playerAirborneForStuck
                                && globalTick - lastFollowTeleportTick > 100) {
                            lastFollowTeleportTick = globalTick;
                            safeTeleportToPlayer(client, companion);
                        } else if (playerAirborneForStuck) {
                            // Player is elytra-flying/airborne — skip teleport to avoid loop.
                            debugLog("STUCK_TP_SKIP: Player airborne (creative/elytra) — suppressing SAFE_TP to prevent fall loop");
                        }
                        // Resetting to 0 here means FOLLOWING never reaches the later stages.
                        // Likewise the MINING stage below always resets, so only the other modes
                        // reach the random hop.
                        stuckCounter = 0;
                        return;
                    }

                    // MINING MODE STUCK → TELEPORT to safe position near target
                    if (stuckCounter > 60 && mode == BehaviorMode.MINING) {
                        // Find a 2-high air space next to the target
                        net.minecraft.class_2338 safePos = null;
                        // Use target block position if available, else tree base
                        net.minecraft.class_2338 targetRef = miningTarget != null ? miningTarget : (treeBasePos != null ? treeBasePos : null);
                        if (targetRef != null) {
                            // Eight offsets at the target's own height, nearest first. The first
                            // 2-high air gap with ground wins.
                            for (int[] off : new int[][]{
                                {1,0,0}, {-1,0,0}, {0,0,1}, {0,0,-1}, {1,0,1}, {-1,0,-1}, {2,0,0}, {0,0,2}
                            }) {
                                net.minecraft.class_2338 check = targetRef.method_10069(off[0], off[1], off[2]);
                                if (world.method_8320(check).method_26215() && world.method_8320(check.method_10084()).method_26215()) {
                                    // Found 2-high air space — check there's ground below
                                    double gy = findGroundY(world, check);
                                    // Any findGroundY result of 0 or below is taken as no ground,
                                    // which also rules out landing spots at those heights.
                                    if (gy > 0) {
                                        safePos = check;
                                        break;
                                    }
                                }
                            }
                        }
                        if (safePos != null) {
                            double gy = findGroundY(world, safePos);
                            companion.method_5814(safePos.method_10263() + 0.5, gy, safePos.method_10260() + 0.5);
                            debugLog("STUCK_TP: Teleported to safe air at " + safePos.method_23854());
                        } else if (client.field_1724 != null) {
                            // Last resort — safe-teleport to player
                            safeTeleportToPlayer(client, companion);
                            debugLog("STUCK_TP: Fell back to safe teleport near player");
                        }
                        stuckCounter = 0;
                        return;
                    }

                    // TELEPORT FALLBACK — if completely stuck and hole-escapes failed
                    if (stuckCounter > 80) {
                        // Only modes other than FOLLOWING and MINING get this far, since those
                        // stages always reset the count first. Eight random points on a circle of
                        // radius 3 at the current height are tried. If none has 2-high air and
                        // ground, the companion is lifted 1.5 blocks in place.
                        Random rand = new Random();
                        boolean found = false;
                        for (int attempt = 0; attempt < 8; attempt++) {
                            double angle = rand.nextDouble() * Math.PI * 2;
                            double nx = companion.method_23317() + Math.sin(angle) * 3.0;
                            double nz = companion.method_23321() + Math.cos(angle) * 3.0;
                            net.minecraft.class_2338 check = net.minecraft.class_2338.method_49637(nx, companion.method_23318(), nz);
                            if (world.method_8320(check).method_26215() && world.method_8320(check.method_10084()).method_26215()) {
                                double gy = findGroundY(world, check);
                                if (gy > 0) {
                                    companion.method_5814(nx, gy, nz);
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found)
                            companion.method_5814(companion.method_23317(), companion.method_23318() + 1.5, companion.method_23321());
                        stuckCounter = 0;
                    }
                }
            } else {
                stuckCounter = 0;
            }
            // The stuck stages that return above skip this update, so the next tick still compares
            // against the position stored before the recovery.
            lastPos = pos;

            // ═══ LONG-STUCK recovery ═══
            // Fires when a task is active and Nova has not moved 3+ blocks over six
            // 200-tick checks (~60s). Never fires while actively mining.
            boolean hasActiveTask = stripMining || miningWood || tunnelDigging || miningTarget != null
                    || mode == BehaviorMode.MINING || mode == BehaviorMode.BUILDING
                    || (mode == BehaviorMode.COMBAT && combatTarget != null && combatTarget.method_5805());
            boolean shouldCheckStuck = hasActiveTask && !staying && !activelyMining;
            // Checked every 200 ticks. FOLLOWING and IDLE are excluded, so only task modes count
            // toward the limit.
            if (globalTick % 200 == 0 && mode != BehaviorMode.IDLE && mode != BehaviorMode.FOLLOWING && shouldCheckStuck) {
                if (pos.method_1022(longStuckPos) < 3.0) {
                    // This counts checks in a row that moved under 3 blocks from the previous
                    // check. 6 checks x 200 ticks = 1200 ticks, about 60 s at 20 ticks per second.
                    longStuckTicks++;
                    // 6 intervals of 200 ticks ≈ 60 seconds
                    if (longStuckTicks >= 6 && client.field_1724 != null) {
                        // While building, teleport to the blueprint origin instead of the player
                        if (buildingBlueprint && blueprintOrigin != null) {
                            // Find ground below blueprint origin for landing Y
                            net.minecraft.class_638 w = client.field_1687;
                            // With no world, the origin's own Y is used as the landing height.
                            double gy = (w != null) ? findGroundY(w, blueprintOrigin) : blueprintOrigin.method_10264();
                            companion.method_5814(
                                blueprintOrigin.method_10263() + 0.5,
                                gy,
                                blueprintOrigin.method_10260() + 0.5);
                            // The logged seconds are longStuckTicks x 10, so 6 checks print 60s.
                            debugLog("LONG_STUCK_TP: Building stuck " + (longStuckTicks * 10)
                                    + "s — teleported to blueprint origin " + blueprintOrigin.method_23854());
                        } else {
                            // Mining / combat: safe-teleport to player
                            safeTeleportToPlayer(client, companion);
                            debugLog("LONG_STUCK_TP: Nova stuck for " + (longStuckTicks * 10)
                                    + "s — safe-teleported to player");
                        }
                        // The count and reference position restart after any long-stuck teleport.
                        longStuckTicks = 0;
                        longStuckPos = companion.getPos();
                        return;
                    }
                } else {
                    longStuckTicks = 0;
                }
                // Updated on every check, so movement is measured against the position 200 ticks
                // earlier, not the start of the stall.
                longStuckPos = pos;
            }
        } catch (Exception e) {
            // CRASH RECOVERY: log the exception and reset state so Nova can keep playing
            System.err.println("[NOVA-CRASH] tick() exception: " + e.getMessage());
            e.printStackTrace();
            debugLog("CRASH_RECOVER: " + e.getClass().getSimpleName() + " in tick() — " + e.getMessage());
            // Any exception from the whole tick lands here. State is reset and the next tick
            // starts from it, so an exception that recurs resets the companion on every tick.
            resetToSafeState(); // cleanly reset all flags so main loop resumes
        }
    }

}
