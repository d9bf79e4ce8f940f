package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1297;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {
    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private class_1297 retaliationTarget = null;
    private CompanionEntity cachedCompanion = null;

    private class_2338 miningTarget = null;
    private boolean miningWood = false;
    private boolean stripMining = false;
    private boolean fillingBuckets = false;
    private boolean tunnelDigging = false;
    private boolean miningInterruptedForCombat = false;

    private boolean depositPending = false;
    private class_2338 chestPos = null;

    private int depositCooldown = 0;
    private String depositSpecificItem = null;

    private boolean organizePending = false;
    private List<Map.Entry<class_2338, List<Integer>>> organizeQueue = null;
    private int organizeQueueIndex = 0;

    private int organizeCooldown = 0;
    private List<ChestMove> organizeMovePlan = null;
    private int organizeMoveIndex = 0;
    private int organizePhase = 0;
    private long chestFullWarningTick = 0L;

    private boolean buildingBlueprint = false;
    private boolean guardMode = false;
    private int totalMoveStucks = 0;

    /**
     * One planned transfer of count items named itemName from the source container to the
     * destination.
     */
    private static class ChestMove {
    class_2338 source;
    class_2338 dest;
    String itemName;
    int count;

    ChestMove(class_2338 source, class_2338 dest, String itemName, int count) {
      this.source = source;
      this.dest = dest;
      this.itemName = itemName;
      this.count = count;
    }

    @Override
    public String toString() {
      return count + "x " + itemName + " [" + source.method_23854() + " -> " + dest.method_23854() + "]";
    }
  }

  private class_1297 combatTarget = null;

  private int stuckCounter = 0;
    private int longStuckTicks = 0;
    private long globalTick = 0L;
    private int holeAvoidSamePosTicks = 0;

    private final CompanionInventory inventory = new CompanionInventory();
    private int moveStuckCounter = 0;
    private int vanillaNavStallTicks = 0;
    private int vanillaNavCooldown = 0;
    private List<class_2338> cachedPathWaypoints = null;
    private int cachedPathIndex = 0;
    private class_243 cachedPathTarget = null;
    private CompletableFuture<List<class_2338>> asyncPathFuture = null;
    private List<class_2338> currentWaypoints = null;
    private int waypointIndex = 0;
    private long moveStuckStartTick = 0L;

    private boolean lightingUp = false;

    private boolean forceMelee = false;

    private boolean singleKillMode = false;

    private boolean buildingPortal = false;

    private boolean buildingWither = false;

    private boolean useItemPending = false;

    private boolean flattenActive = false;

    private boolean tillActive = false;
    private int fishingState = 0;

    private boolean plantingActive = false;

    /**
     * Returns to FOLLOWING and clears the combat, task, movement and path state listed here, so
     * the next tick starts fresh.
     */
    public void resetToSafeState() {
        debugLog("CRASH_RECOVER: Resetting to safe state (FOLLOWING, all tasks cleared)");
        mode = BehaviorMode.FOLLOWING;
        if (cachedCompanion != null) {
            cachedCompanion.setMode(BehaviorMode.FOLLOWING);
            cachedCompanion.setStatusText("Recovered from error");
        }
        combatTarget = null;
        retaliationTarget = null;
        singleKillMode = false;
        guardMode = false;
        forceMelee = false;
        miningInterruptedForCombat = false;
        miningTarget = null;
        miningWood = false;
        stripMining = false;
        tunnelDigging = false;
        lightingUp = false;
        fillingBuckets = false;
        buildingBlueprint = false;
        buildingPortal = false;
        buildingWither = false;
        flattenActive = false;
        tillActive = false;
        plantingActive = false;
        fishingState = 0;
        moveStuckCounter = 0;
        totalMoveStucks = 0;
        stuckCounter = 0;
        longStuckTicks = 0;
        vanillaNavStallTicks = 0;
        vanillaNavCooldown = 0;
        holeAvoidSamePosTicks = 0;
        cachedPathWaypoints = null;
        cachedPathTarget = null;
        cachedPathIndex = 0;
        asyncPathFuture = null;
        currentWaypoints = null;
        waypointIndex = 0;
        moveStuckStartTick = 0L;
        useItemPending = false;
    }

  /**
   * True when at least three of the four horizontal sides are solid at both feet and head height,
   * and some air lies 2 to 5 blocks above the feet to climb toward.
   */
  private boolean isInHole(class_638 world, class_2338 feet) {

        int wallCount = 0;
        for (class_2350 dir : new class_2350[]{
            class_2350.field_11043, class_2350.field_11035,
            class_2350.field_11034, class_2350.field_11039
        }) {
            class_2338 side = feet.method_10093(dir);
            if (!world.method_8320(side).method_26215() &&
                !world.method_8320(side.method_10084()).method_26215()) {
                wallCount++;
            }
        }

        boolean openAbove = false;
        for (int y = 2; y < 6; y++) {
            if (world.method_8320(feet.method_10086(y)).method_26215()) {
                openAbove = true;
                break;
            }
        }

        return wallCount >= 3 && openAbove;
    }

    /**
     * Does one step per call. With no placeable block it breaks the first non-air side block at
     * feet level instead.
     */
    private void pillarUp(class_310 client, CompanionEntity e, class_638 world, class_2338 feet) {
        int slot = findPlaceableBlockSlot();
        if (slot < 0) {

            for (class_2350 dir : new class_2350[]{
                class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11034, class_2350.field_11039
            }) {
                class_2338 wall = feet.method_10093(dir);
                if (!world.method_8320(wall).method_26215()) {
                    breakBlockServerSide(client, wall);
                    e.setStatusText("Mining wall to escape...");
                    return;
                }
            }
            return;
        }

        class_2338 below = feet.method_10074();
        // Standing in air on solid ground: lift the companion one block first, then fill the old
        // feet position, so the block ends up under it rather than inside it.
        if (world.method_8320(feet).method_26215() && !world.method_8320(below).method_26215()) {

            class_2338 placeAt = feet;

            e.method_5814(e.method_23317(), e.method_23318() + 1.0, e.method_23321());

            class_1799 stack = inventory.getStack(slot);
            // The cast relies on the chosen slot holding a block item. Each placement uses one
            // item, and an emptied slot is cleared.
            placeBlockServerSide(client, feet, ((class_1747)(Object)stack.method_7909()).method_7711());
            stack.method_7934(1);
            if (stack.method_7960()) inventory.clearSlot(slot);
            e.setStatusText("Pillaring up!");
        } else if (world.method_8320(below).method_26215()) {

            class_1799 stack = inventory.getStack(slot);
            placeBlockServerSide(client, below, ((class_1747)(Object)stack.method_7909()).method_7711());
            stack.method_7934(1);
            if (stack.method_7960()) inventory.clearSlot(slot);
            e.setStatusText("Building floor!");
        } else {

            // Feet block occupied: clear the block two above the feet, which is head room after
            // the lift, then lift and place.
            class_2338 above = feet.method_10084().method_10084();
            if (!world.method_8320(above).method_26215()) {
                breakBlockServerSide(client, above);
            }

            e.method_5814(e.method_23317(), e.method_23318() + 1.0, e.method_23321());
            class_1799 stack = inventory.getStack(slot);
            placeBlockServerSide(client, feet, ((class_1747)(Object)stack.method_7909()).method_7711());
            stack.method_7934(1);
            if (stack.method_7960()) inventory.clearSlot(slot);
            e.setStatusText("Pillaring up!");
        }
    }

    /**
     * Called once per tick while a deposit is pending. It walks to the chest, then queues a
     * server-side transfer each tick until depositCooldown passes 5, which is six passes, before
     * reporting. Without a server or server world it counts past 10 ticks and hands items to the
     * player instead.
     */
    private void doDeposit(class_310 client, CompanionEntity companion) {
        if (chestPos == null || client.field_1724 == null) {
            depositPending = false;
            return;
        }
        // Distance is measured to the block center. Beyond 2.5 blocks the companion keeps walking
        // and nothing is transferred this tick.
        double dist = companion.getPos().method_1022(class_243.method_24953(chestPos));

        if (dist > 2.5) {

            moveTo(companion, class_243.method_24953(chestPos), 0.22F, client.field_1687);
            companion.setStatusText("Going to chest...");
            return;
        }

        smoothFaceBlock(companion, chestPos);

        companion.setStatusText("Depositing...");

        // Stacking runs only on the first pass at the chest, so it happens before any items are
        // inserted.
        if (depositCooldown == 0) {
            autoStackChest(client, chestPos, true);
        }

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);

            if (serverWorld != null) {
                class_2338 pos = chestPos;
                // The container and the companion inventory are changed on the server thread. pos
                // is captured so that clearing chestPos later cannot affect the queued task.
                server.execute(() -> {
                    net.minecraft.class_2586 blockEntity = serverWorld.method_8321(pos);
                    if (blockEntity instanceof net.minecraft.class_1263 chestInv) {
                        int deposited = 0;

                        // Read once per pass; null means deposit everything that is not protected
                        // or kept.
                        String specificItem = depositSpecificItem;

                        for (int i = 0; i < inventory.size(); i++) {
                            class_1799 stack = inventory.getStack(i);
                            if (stack.method_7960()) continue;

                            if (inventory.isProtectedItem(stack)) continue;
                            // Only the surplus over the keep count moves, so 50 torches with a
                            // keep count of 16 deposit 34. The same amount is kept on every pass,
                            // so later passes find nothing more to move.
                            int keepCount = inventory.getKeepCount(stack);
                            if (keepCount >= stack.method_7947()) continue;
                            int depositAmount = stack.method_7947() - keepCount;

                            if (specificItem != null) {
                                String stackName = stack.method_7909().toString()
                                    .replace("minecraft:", "").toLowerCase();
                                // Matches by substring in both directions on the id without the
                                // "minecraft:" prefix, so "log" selects "oak_log", and "oak_logs"
                                // also selects "oak_log".
                                if (!stackName.contains(specificItem) && !specificItem.contains(stackName)) {
                                    continue;
                                }
                            }

                            class_1799 toInsert = stack.method_7972();
                            toInsert.method_7939(depositAmount);
                            boolean inserted = false;

                            // Existing matching stacks are topped up first, so items merge before
                            // any empty slot is used.
                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                class_1799 chestSlot = chestInv.method_5438(j);
                                if (!chestSlot.method_7960() && net.minecraft.class_1799.method_31577(chestSlot, toInsert)) {
                                    int space = chestSlot.method_7914() - chestSlot.method_7947();
                                    int transfer = Math.min(space, toInsert.method_7947());
                                    if (transfer > 0) {
                                        chestSlot.method_7933(transfer);
                                        toInsert.method_7934(transfer);
                                        inserted = true;
                                    }
                                }
                            }

                            // Whatever is left goes whole into the first empty slot; setting
                            // toInsert to empty ends the loop.
                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                if (chestInv.method_5438(j).method_7960()) {
                                    chestInv.method_5447(j, toInsert.method_7972());
                                    toInsert = net.minecraft.class_1799.field_8037;
                                    inserted = true;
                                }
                            }

                            if (inserted) {
                                // If the chest took only 20 of those 34, then 14 stay in toInsert,
                                // 20 count as deposited, and the slot drops from 50 to 30.
                                int deposited_amount = depositAmount - toInsert.method_7947();

                                int remaining = stack.method_7947() - deposited_amount;
                                if (remaining <= 0) {
                                    inventory.clearSlot(i);
                                } else {

                                    class_1799 kept = stack.method_7972();
                                    kept.method_7939(remaining);
                                    inventory.setStack(i, kept);
                                }
                                deposited++;
                            }
                        }
                        chestInv.method_5431();
                    }
                });

                depositCooldown++;
                if (depositCooldown > 5) {
                    boolean wasSpecific = depositSpecificItem != null;
                    String specificDisplay = wasSpecific ? depositSpecificItem.replace("_", " ") : null;

                    debugLog("INV_SNAPSHOT(deposit): " + inventory.getInventorySummary());
                    depositPending = false;
                    chestPos = null;
                    depositCooldown = 0;
                    depositSpecificItem = null;
                    String name = PriviZaClient.config.companionName;
                    if (wasSpecific) {
                        client.field_1724.method_7353(
                            class_2561.method_30163("\u00A7b" + name + "\u00A77 stored " + specificDisplay + " in the chest!"), false);
                    } else if (inventory.isEmpty()) {
                        client.field_1724.method_7353(
                            class_2561.method_30163("\u00A7b" + name + "\u00A77 deposited everything into the chest!"), false);
                    } else {

                        // Reached whenever anything is left after a non-specific deposit,
                        // including protected or kept stacks. The current tick is recorded in
                        // chestFullWarningTick.
                        chestFullWarningTick = globalTick;
                        client.field_1724.method_7353(
                            class_2561.method_30163("\u00A7b" + name + "\u00A7c chest is full! \u00A77Some items remain."), false);
                    }
                }
                return;
            }
        }

        // Reached only when there is no integrated server or server world for this dimension.
        depositCooldown++;
        if (depositCooldown > 10) {

            int given = giveAllToPlayer(client);
            depositPending = false;
            chestPos = null;
            depositCooldown = 0;
            depositSpecificItem = null;
            client.field_1724.method_7353(
                class_2561.method_30163("\u00A7b" + PriviZaClient.config.companionName + "\u00A77 couldn't access chest, gave you " + given + " stacks instead!"), false);
        }
    }

    /**
     * Handles one queued chest per call once it is in reach: it stacks the chest, queues the move
     * of the listed slots, announces, then advances the index. An absent or exhausted queue clears
     * itself and reports completion.
     */
    private void doOrganize(class_310 client, CompanionEntity companion) {
        if (organizeQueue == null || organizeQueueIndex >= organizeQueue.size()) {
            organizePending = false;
            organizeQueue = null;
            organizeQueueIndex = 0;
            String name = PriviZaClient.config.companionName;
            client.field_1724.method_7353(
                class_2561.method_30163("\u00A7b" + name + "\u00A77 finished organizing!"), false);
            debugLog("ORGANIZE: Complete");
            return;
        }

        Map.Entry<class_2338, List<Integer>> current = organizeQueue.get(organizeQueueIndex);
        class_2338 targetChest = current.getKey();
        List<Integer> slots = current.getValue();

        double dist = companion.getPos().method_1022(class_243.method_24953(targetChest));
        if (dist > 2.5) {

            moveTo(companion, class_243.method_24953(targetChest), 0.22F, client.field_1687);
            WorldMemory mem = WorldMemory.getInstance();
            String nick = mem.getChestNickname(targetChest);
            companion.setStatusText("Going to " + (nick != null ? nick : "chest") + "...");
            return;
        }

        smoothFaceBlock(companion, targetChest);
        companion.setStatusText("Organizing...");

        autoStackChest(client, targetChest, true);

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);

            if (serverWorld != null) {
                // Copied so the server task iterates a fixed list even if the queued entry changes
                // afterwards.
                List<Integer> slotsCopy = new ArrayList<>(slots);
                server.execute(() -> {
                    net.minecraft.class_2586 blockEntity = serverWorld.method_8321(targetChest);
                    if (blockEntity instanceof net.minecraft.class_1263 chestInv) {
                        for (int slotIdx : slotsCopy) {
                            // Slot indices beyond the inventory size are skipped rather than
                            // failing.
                            if (slotIdx >= inventory.size()) {
                                continue;
                            }
                            class_1799 stack = inventory.getStack(slotIdx);
                            if (stack.method_7960()) continue;

                            // Whole stacks move here; keep counts and protected items are not
                            // consulted. Whatever the chest cannot hold is written back to the
                            // same companion slot.
                            class_1799 toInsert = stack.method_7972();
                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                class_1799 cs = chestInv.method_5438(j);
                                if (!cs.method_7960() && net.minecraft.class_1799.method_31577(cs, toInsert)) {
                                    int space = cs.method_7914() - cs.method_7947();
                                    int xfer = Math.min(space, toInsert.method_7947());
                                    if (xfer > 0) {
                                        cs.method_7933(xfer);
                                        toInsert.method_7934(xfer);
                                    }
                                }
                            }

                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                if (chestInv.method_5438(j).method_7960()) {
                                    chestInv.method_5447(j, toInsert.method_7972());
                                    toInsert = net.minecraft.class_1799.field_8037;
                                }
                            }
                            if (toInsert.method_7960()) {
                                inventory.clearSlot(slotIdx);
                            } else {
                                inventory.setStack(slotIdx, toInsert);
                            }
                        }
                        chestInv.method_5431();
                    }
                });
            }
        }

        WorldMemory mem = WorldMemory.getInstance();
        String nick = mem.getChestNickname(targetChest);
        String label = nick != null ? nick : targetChest.method_23854();
        // The count is the number of slots requested, and it is reported without waiting for the
        // queued move to run.
        client.field_1724.method_7353(
            class_2561.method_30163("\u00A7b" + PriviZaClient.config.companionName + "\u00A77 sorted " + slots.size() + " item type" + (slots.size() > 1 ? "s" : "") + " into " + label), false);

        organizeQueueIndex++;
        organizeCooldown = 0;
    }

    /**
     * Merges partial stacks inside the container at chestPos on the server thread and returns how
     * many slots it emptied. Later slots pour into earlier ones. With a limit of 64, 40
     * cobblestone in slot 0 and 20 in slot 3 become 60 and 0, freeing one slot. With 30 in slot 3
     * they become 64 and 6, and nothing is freed.
     */
    private int autoStackChest(class_310 client, class_2338 chestPos, boolean announce) {
        MinecraftServer server = client.method_1576();
        if (server == null || client.field_1687 == null) {
            return 0;
        }
        class_5321<class_1937> registryKey = client.field_1687.method_27983();
        class_3218 serverWorld = server.method_3847(registryKey);
        if (serverWorld == null) return 0;

        // A one-element array lets the server-thread lambda write the count that this thread reads
        // back.
        final int[] freed = {0};

        class_2338 pos = chestPos;
        java.util.concurrent.CompletableFuture<Void> future = new java.util.concurrent.CompletableFuture<>();
        server.execute(() -> {
            try {
                net.minecraft.class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof net.minecraft.class_1263 chestInv) {

                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 source = chestInv.method_5438(i);
                        // Empty or already full slots cannot take more items, so they are never
                        // merge targets.
                        if (source.method_7960() || source.method_7947() >= source.method_7914()) continue;

                        for (int j = i + 1; j < chestInv.method_5439(); j++) {
                            class_1799 target = chestInv.method_5438(j);
                            if (target.method_7960()) continue;
                            if (!net.minecraft.class_1799.method_31577(source, target)) continue;

                            int space = source.method_7914() - source.method_7947();
                            int xfer = Math.min(space, target.method_7947());
                            if (xfer > 0) {
                                source.method_7933(xfer);
                                target.method_7934(xfer);
                                if (target.method_7960()) {
                                    chestInv.method_5447(j, net.minecraft.class_1799.field_8037);
                                    freed[0]++;
                                }
                            }

                            // Stop once this slot is full; the outer loop moves on to the next
                            // slot.
                            if (source.method_7947() >= source.method_7914()) break;
                        }
                    }

                    if (freed[0] > 0) {
                        chestInv.method_5431();
                    }
                }
            } finally {
                // Completed in finally so the waiting thread is released even if the inventory
                // access throws.
                future.complete(null);
            }
        });

        // Blocks the calling thread for at most 100 ms. On a timeout or other failure the
        // exception is swallowed and freed holds whatever the task had reached, so the
        // announcement can be skipped while the stacking still finishes later.
        try {
            future.get(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception e) {

        }

        if (freed[0] > 0 && announce && client.field_1724 != null) {
            WorldMemory mem = WorldMemory.getInstance();
            String nick = mem.getChestNickname(chestPos);
            String label = nick != null ? nick : "the chest";
            client.field_1724.method_7353(
                class_2561.method_30163("\u00A7b" + PriviZaClient.config.companionName + "\u00A77 Tidied up " + label + " \u2014 freed " +
                    freed[0] + " slot" + (freed[0] > 1 ? "s" : "") + " by stacking items!"), false);
            debugLog("AUTO_STACK: Freed " + freed[0] + " slots in chest at " +
                chestPos.method_23854());
        }
        return freed[0];
    }

    /**
     * Scans a cube of side 2*radius+1 around center in x, y, z order. For example, radius 8 gives
     * 17*17*17 = 4913 positions. Each container found costs one server-thread read with a wait of
     * up to 100 ms. Only containers holding items are returned and remembered, so empty ones do
     * not count toward maxChests.
     */
    private Map<class_2338, Map<String, Integer>> scanAllNearbyChests(class_310 client, class_2338 center, int radius, int maxChests) {
        Map<class_2338, Map<String, Integer>> result = new java.util.LinkedHashMap<>();
        if (client.method_1576() == null || client.field_1687 == null) {
            debugLog("SCAN_CHESTS: No server/world");
            return result;
        }
        MinecraftServer server = client.method_1576();
        class_5321<class_1937> registryKey = client.field_1687.method_27983();
        class_3218 serverWorld = server.method_3847(registryKey);
        if (serverWorld == null) return result;

        int totalItemsScanned = 0;
        final int MAX_ITEMS_SCANNED = 500;

        for (int x = -radius; x <= radius && result.size() < maxChests; x++) {
            for (int y = -radius; y <= radius && result.size() < maxChests; y++) {
                for (int z = -radius; z <= radius && result.size() < maxChests; z++) {
                    class_2338 checkPos = center.method_10069(x, y, z);
                    net.minecraft.class_2680 state = serverWorld.method_8320(checkPos);
                    class_2248 block = state.method_26204();
                    if (block instanceof net.minecraft.class_2281 || block instanceof net.minecraft.class_3708
                        || block instanceof net.minecraft.class_2480 || block instanceof net.minecraft.class_2531) {
                        class_2338 pos = checkPos;
                        Map<String, Integer> contents = new java.util.LinkedHashMap<>();
                        java.util.concurrent.CompletableFuture<Void> future = new java.util.concurrent.CompletableFuture<>();
                        server.execute(() -> {
                            try {
                                net.minecraft.class_2586 blockEntity = serverWorld.method_8321(pos);
                                if (blockEntity instanceof net.minecraft.class_1263 inv) {
                                    for (int i = 0; i < inv.method_5439(); i++) {
                                        class_1799 stack = inv.method_5438(i);
                                        if (!stack.method_7960()) {
                                            // Only the "minecraft:" prefix is stripped, so other
                                            // namespaces keep theirs. Counts for the same item
                                            // across slots are summed.
                                            String itemName = stack.method_7909().toString().replace("minecraft:", "");
                                            contents.put(itemName, contents.getOrDefault(itemName, 0) + stack.method_7947());
                                        }
                                    }
                                }
                            } finally {
                                future.complete(null);
                            }
                        });
                        // On a timeout the contents map may be empty or only partly filled when it
                        // is read here.
                        try { future.get(100, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (Exception ignored) {}
                        if (!contents.isEmpty()) {
                            int chestItemCount = contents.values().stream().mapToInt(Integer::intValue).sum();
                            totalItemsScanned += chestItemCount;
                            result.put(checkPos, contents);
                            WorldMemory mem = WorldMemory.getInstance();
                            mem.rememberChest(checkPos, new ArrayList<>(contents.keySet()));

                            // Checked only after a non-empty container has been added, so the
                            // total can exceed 500 by up to one container's contents.
                            if (totalItemsScanned >= MAX_ITEMS_SCANNED) {
                                debugLog("SCAN_CHESTS: Hit item limit (" + MAX_ITEMS_SCANNED + "), stopping scan");
                                break;
                            }
                        }
                    }
                }
            }
        }
        debugLog("SCAN_CHESTS: Found " + result.size() + " chests (max " + maxChests + ") in " + radius + "-block radius, ~" + totalItemsScanned + " items");
        return result;
    }

    /**
     * Phase 0 picks up from the move's source and phase 1 delivers to its destination; any other
     * phase value does nothing. An absent or finished plan goes straight to finalizing.
     */
    private void doFullOrganize(class_310 client, CompanionEntity companion) {
        if (organizeMovePlan == null || organizeMoveIndex >= organizeMovePlan.size()) {

            finalizeFullOrganize(client, companion);
            return;
        }

        ChestMove move = organizeMovePlan.get(organizeMoveIndex);

        if (organizePhase == 0) {

            doFullOrganizePickup(client, companion, move);
        } else if (organizePhase == 1) {

            doFullOrganizeDeposit(client, companion, move);
        }
    }

}
