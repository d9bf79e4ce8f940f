package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {

    // ===== STATE FLAGS =====
    private boolean craftPending   = false;
    private class_2338 craftTablePos = null;
    private String craftTargetItem = null;
    private int craftTargetCount   = 1;
    private int craftCooldown      = 0;
    private boolean craftTablePickupPending   = false;
    private class_2338 craftTablePickupPos    = null;
    private int craftTablePickupCooldown      = 0;
    private int craftTablePickupAttempts      = 0;

    // ===== CRAFT RECIPE SYSTEM =====
    public static class CraftRecipe {
        public final String[] ingredients; // keyword matches (e.g. "oak_log", "cobblestone")
        public final int[] counts;         // how many of each needed per batch
        public final String outputItem;    // result item id
        public final int outputCount;      // how many result items per batch

        /**
         * ingredients and counts are read as parallel arrays by index, so they must be the same
         * length.
         */
        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients;
            this.counts = counts;
            this.outputItem = outputItem;
            this.outputCount = outputCount;
        }
    }


    // ===== CHAIN CRAFT STATE =====
    private List<String[]> chainCraftSteps = null; // steps of a chain craft
    private int chainCraftIndex    = 0;             // which step we're on
    private int chainCraftDelayTicks = 0;           // ticks to wait between steps (let items settle)
    private int chainCraftRetries  = 0;             // retries for intermediate step waiting

    // ===== GLOBAL TICK =====
    private long globalTick = 0;
    // ===== INVENTORY =====
    private final CompanionInventory inventory = new CompanionInventory();
    // Set to true when a task completes naturally (chain done, table picked up, etc.)
    private volatile boolean taskCompletedNaturally = false;

    // ==================== PERMISSION SYSTEM ====================
    private boolean chestPermissionPending  = false; // waiting for player to grant/deny
    private class_2338 permissionChestPos   = null;  // chest position awaiting permission
    private String permissionItemName       = null;  // item requested
    private int    permissionItemCount      = 0;
    private long   permissionRequestTick    = 0;     // when request was made

    // Snapshot of inventory before chest take — used by Return Unused Items
    private boolean returnUnusedPending     = false;
    private class_2338 returnChestPos       = null;
    private class_2338 sourceChestPos            = null; // chest to return items to
    private Map<class_1792, Integer> preTaskSnapshot = null; // inventory before chest take

    // Tick at which the chest-full warning was raised
    private long   chestFullWarningTick     = 0;     // tick when chest-full warned

    // ==================== CRAFTING ====================

    private void doCraft(class_310 client, CompanionEntity companion) {
        // Without a table position or a player, the craft is abandoned rather than left pending.
        if (craftTablePos == null || client.field_1724 == null) {
            craftPending = false;
            return;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(craftTablePos));

        // Crafting only proceeds within 2.5 of the table. Until then each tick just walks toward
        // it.
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(craftTablePos), 0.22f, client.field_1687);
            companion.setStatusText("Going to table...");
            return;
        }

        smoothFaceBlock(companion, craftTablePos);
        companion.setStatusText("Crafting...");

        // While the cooldown is above 0, it counts up from 1 and the dots change every 10 ticks.
        // Completion runs once the count passes 60, which is about 60 ticks after the craft was
        // queued.
        if (craftCooldown > 0) {
            craftCooldown++;
            String[] dots = {"Crafting .  ", "Crafting .. ", "Crafting ..."};
            companion.setStatusText(dots[(craftCooldown / 10) % 3]);
            if (craftCooldown > 60) {
                CraftRecipe doneRecipe = findRecipe(craftTargetItem);
                String doneName = craftTargetItem != null ? craftTargetItem.replace("_", " ") : "item";
                debugLog("CRAFT: Completed " + doneName);
                String name = PriviZaClient.config.companionName;
                if (client.field_1724 != null && doneRecipe != null) {
                    client.field_1724.method_7353(
                        class_2561.method_30163("§b" + name + "§a crafted §f" + doneName + "§a!"), false);
                }
                // The table position is copied before the craft state is cleared, because both the
                // next chain step and the table pickup still need it.
                class_2338 savedTablePos = craftTablePos;
                craftPending = false;
                craftTablePos = null;
                craftTargetItem = null;
                craftCooldown = 0;
                chainCraftRetries = 0; // reset retry counter for next step

                // A chain has more steps left only while the index is below size - 1. Otherwise
                // this was a single craft or the last step, and the chain state is reset before
                // the table pickup is decided.
                if (chainCraftSteps != null && chainCraftIndex < chainCraftSteps.size() - 1) {
                    onCraftStepComplete(client, companion, savedTablePos);
                } else {
                    chainCraftSteps = null;
                    chainCraftIndex = 0;
                    chainCraftRetries = 0;
                    if (savedTablePos != null && client.field_1687 != null) {
                        class_2248 blockAt = client.field_1687.method_8320(savedTablePos).method_26204();
                        // The table is only scheduled for pickup if the block recorded as the
                        // table is still there. If the block is gone, or there is no saved
                        // position or world, the task ends at once.
                        if (blockAt == class_2246.field_9980) {
                            craftTablePickupPending = true;
                            craftTablePickupPos = savedTablePos;
                            craftTablePickupCooldown = 0;
                            craftTablePickupAttempts = 0;
                            debugLog("CRAFT_PICKUP: Scheduled crafting table pickup at "
                                + savedTablePos.method_23854());
                        } else {
                            taskCompletedNaturally = true;
                        }
                    } else {
                        taskCompletedNaturally = true;
                    }
                }
            }
            return;
        }

        // Chain craft delay — wait for previous step's outputs to settle
        if (chainCraftDelayTicks > 0) {
            chainCraftDelayTicks--;
            companion.setStatusText("Preparing next step...");
            return;
        }

        CraftRecipe recipe = findRecipe(craftTargetItem);
        if (recipe == null) {
            craftPending = false;
            craftTablePos = null;
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                        "§7: I don't know the recipe for " + craftTargetItem.replace("_", " ") + "!"), false);
            }
            return;
        }

        // Batches are rounded up so the target count is always met or exceeded, never under. For
        // example, asking for 10 items from a recipe that yields 4 per batch gives ceil(10 / 4) =
        // 3 batches, which is 12 items. Any request of 0 or less still crafts 1 batch.
        int batchesWanted = Math.max(1, (int) Math.ceil((double) craftTargetCount / recipe.outputCount));

        int maxBatches = Integer.MAX_VALUE;
        // Each ingredient caps the batch count at have / needed, and the lowest cap wins. For
        // example, 7 logs needing 2 per batch allow 3 batches. An ingredient with none on hand
        // forces 0, and with no ingredients at all the cap stays at Integer.MAX_VALUE.
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            maxBatches = Math.min(maxBatches, have / recipe.counts[i]);
        }
        int actualBatches = Math.min(batchesWanted, maxBatches);

        if (actualBatches <= 0) {
            // Retry logic for chain crafts — wait for previous step's output to arrive
            if (chainCraftSteps != null && chainCraftIndex > 0 && chainCraftRetries < 3) {
                chainCraftRetries++;
                chainCraftDelayTicks = 10; // wait ~0.5s for items to arrive
                debugLog("CHAIN_CRAFT: Step " + (chainCraftIndex + 1) + " waiting for previous step's output (retry " + chainCraftRetries + "/3)");
                return; // try again next cycle
            }
            craftPending = false;
            craftTablePos = null;
            String missing = getMissingIngredients(recipe, 1);
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                    class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                        "§7: I need " + missing + " to craft that!"), false);
            }
            return;
        }

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_3218 serverWorld = server.method_3847(client.field_1687.method_27983());
            if (serverWorld != null) {
                final int batches = actualBatches;
                final CraftRecipe r = recipe;
                // Ingredients are taken out and outputs put in on the server thread, some time
                // after this tick. craftCooldown is started below straight away, so this branch is
                // not entered again while that task is still pending.
                server.execute(() -> {
                    for (int i = 0; i < r.ingredients.length; i++) {
                        String ingredientName = r.ingredients[i];
                        int needed = r.counts[i] * batches;
                        for (int slot = 0; slot < inventory.size() && needed > 0; slot++) {
                            class_1799 s = inventory.getStack(slot);
                            if (s.method_7960()) continue;
                            String itemId = s.method_7909().toString().toLowerCase()
                                .replace("minecraft:", "");
                            // Matching is a substring test on the id with the "minecraft:" prefix
                            // removed. A keyword therefore also matches any longer id that
                            // contains it, and slots are drained in slot order until the needed
                            // count is used up.
                            if (itemId.contains(ingredientName)) {
                                int take = Math.min(s.method_7947(), needed);
                                s.method_7934(take);
                                if (s.method_7960()) inventory.clearSlot(slot);
                                needed -= take;
                            }
                        }
                    }
                    int totalOutput = r.outputCount * batches;
                    Optional.ofNullable(
                        class_7923.field_41178.method_63535(
                            class_2960.method_60655("minecraft", r.outputItem)))
                        .ifPresent(outputItem -> {
                            int remaining = totalOutput;
                            // The output is split into stacks no larger than the item's max stack
                            // size. For example, 130 items with a max of 64 become stacks of 64,
                            // 64 and 2. Whatever the inventory cannot hold is handed to the player
                            // instead.
                            while (remaining > 0) {
                                int stackSize = Math.min(remaining, outputItem.method_7882());
                                class_1799 outputStack = new class_1799(outputItem, stackSize);
                                class_1799 leftover = inventory.insert(outputStack);
                                if (!leftover.method_7960()) giveItemToPlayer(client, server, leftover);
                                remaining -= stackSize;
                            }
                        });
                });
            }
        }

        craftCooldown = 1;
    }


    // ==================== CRAFTING TABLE PICKUP ====================

    private void doCraftTablePickup(class_310 client, CompanionEntity companion) {
        if (craftTablePickupPos == null) { craftTablePickupPending = false; return; }

        double dist = companion.getPos().method_1022(class_243.method_24953(craftTablePickupPos));
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(craftTablePickupPos), 0.22f, client.field_1687);
            companion.setStatusText("Picking up table...");
            return;
        }

        smoothFaceBlock(companion, craftTablePickupPos);
        craftTablePickupCooldown++;
        // The table is only taken after 20 ticks at the table. The dots change every 4 ticks.
        if (craftTablePickupCooldown < 20) {
            String[] dots = {"Breaking table .  ", "Breaking table .. ", "Breaking table ..."};
            companion.setStatusText(dots[(craftTablePickupCooldown / 4) % 3]);
            return;
        }

        // Yield to player nearby — wait for them to step aside
        if (client.field_1724 != null) {
            double playerDist = CompanionEntity.entityPos(client.field_1724).method_1022(
                class_243.method_24953(craftTablePickupPos));
            // If the player stands within 1.5 of the table, the cooldown is set back to 15. The
            // check then runs again 5 ticks later, when the count reaches 20.
            if (playerDist < 1.5) {
                companion.setStatusText("Waiting for player...");
                craftTablePickupCooldown = 15; // reset and retry soon
                return;
            }
        }

        // Verify table still exists before attempting to pick up
        MinecraftServer server = client.method_1576();
        // Without an integrated server or a client world, the table is neither checked nor
        // removed, and the pickup still ends below as completed.
        if (server != null && client.field_1687 != null) {
            boolean tableExists = client.field_1687.method_8320(craftTablePickupPos)
                .method_26204() == class_2246.field_9980;

            if (tableExists) {
                craftTablePickupAttempts = 0; // reset attempt counter
                class_5321<class_1937> registryKey = client.field_1687.method_27983();
                class_2338 pos = craftTablePickupPos;
                server.execute(() -> {
                    class_3218 sw = server.method_3847(registryKey);
                    if (sw != null) {
                        sw.method_8501(pos, class_2246.field_10124.method_9564());
                        class_1799 tableItem = new class_1799(class_1802.field_8465, 1);
                        class_1799 leftover = inventory.insert(tableItem);
                        if (!leftover.method_7960()) giveItemToPlayer(client, server, leftover);
                    }
                });
                debugLog("CRAFT_PICKUP: Picked up crafting table at " + craftTablePickupPos.method_23854());
                companion.setStatusText("Got the table!");
            } else {
                // Table not found — retry a few times before giving up
                craftTablePickupAttempts++;
                // A missing table is re-checked up to 5 times, 5 ticks apart. On the sixth miss
                // the pickup is dropped and the task counts as complete.
                if (craftTablePickupAttempts <= 5) {
                    debugLog("CRAFT_PICKUP: Table not found at " + craftTablePickupPos.method_23854()
                        + " — attempt " + craftTablePickupAttempts + "/5, retrying next tick");
                    craftTablePickupCooldown = 15;
                    return;
                }
                debugLog("CRAFT_PICKUP: Table at " + craftTablePickupPos.method_23854()
                    + " confirmed gone after 5 attempts (player broke it?)");
            }
        }

        craftTablePickupPending = false;
        craftTablePickupPos = null;
        craftTablePickupCooldown = 0;
        craftTablePickupAttempts = 0;
        taskCompletedNaturally = true;
    }

    // ==================== RETURN UNUSED ITEMS ====================

    /**
     * Snapshots current inventory so we know what's "new" if RETURN_UNUSED fires later.
     */
    public void snapshotInventoryForReturn(class_2338 chestPos) {
        preTaskSnapshot = inventory.snapshotCarry();
        sourceChestPos  = chestPos;
        debugLog("RETURN_UNUSED: Snapshot taken, source chest at " + chestPos.method_23854());
    }

    /**
     * Queues a return trip to the source chest if there are new items since the snapshot.
     */
    public void triggerReturnUnused() {
        if (preTaskSnapshot == null || sourceChestPos == null) return;
        // If nothing has been gained since the snapshot, the snapshot and source chest are
        // dropped, so a later call does nothing until a new snapshot is taken.
        Map<class_1792, Integer> newItems = inventory.getNewItemsSince(preTaskSnapshot);
        if (newItems.isEmpty()) {
            debugLog("RETURN_UNUSED: No new items since snapshot, nothing to return");
            preTaskSnapshot = null;
            sourceChestPos  = null;
            return;
        }
        returnChestPos      = sourceChestPos;
        returnUnusedPending = true;
        debugLog("RETURN_UNUSED: Will return " + newItems.size() + " item types to "
            + returnChestPos.method_23854());
    }

    /** Walks to the source chest and puts the new items back. */
    private void doReturnUnused(class_310 client, CompanionEntity companion) {
        if (returnChestPos == null || client.field_1724 == null || preTaskSnapshot == null) {
            returnUnusedPending = false; returnChestPos = null; preTaskSnapshot = null; return;
        }
        double dist = companion.getPos().method_1022(class_243.method_24953(returnChestPos));
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(returnChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Returning items...");
            return;
        }

        smoothFaceBlock(companion, returnChestPos);
        companion.setStatusText("Putting back...");

        // Only return items that are NEW since the pre-task snapshot
        Map<class_1792, Integer> newItems = inventory.getNewItemsSince(preTaskSnapshot);
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_3218 serverWorld = server.method_3847(client.field_1687.method_27983());
            if (serverWorld != null) {
                class_2338 pos = returnChestPos;
                server.execute(() -> {
                    class_2586 blockEntity = serverWorld.method_8321(pos);
                    if (!(blockEntity instanceof class_1263 chestInv)) return;

                    int returned = 0;
                    for (Map.Entry<class_1792, Integer> entry : newItems.entrySet()) {
                        class_1792 item = entry.getKey();
                        int toReturn = entry.getValue();
                        for (int slot = 0; slot < inventory.size() && toReturn > 0; slot++) {
                            class_1799 s = inventory.getStack(slot);
                            if (s.method_7960() || s.method_7909() != item) continue;
                            int take = Math.min(s.method_7947(), toReturn);
                            class_1799 toInsert = new class_1799(item, take);
                            boolean inserted = false;

                            // Try merging into existing stacks first
                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                class_1799 chestSlot = chestInv.method_5438(j);
                                if (!chestSlot.method_7960() && class_1799.method_31577(chestSlot, toInsert)) {
                                    int space = chestSlot.method_7914() - chestSlot.method_7947();
                                    int transfer = Math.min(space, toInsert.method_7947());
                                    if (transfer > 0) { chestSlot.method_7933(transfer); toInsert.method_7934(transfer); inserted = true; }
                                }
                            }
                            // Put remainder in empty slot
                            for (int j = 0; j < chestInv.method_5439() && !toInsert.method_7960(); j++) {
                                if (chestInv.method_5438(j).method_7960()) {
                                    chestInv.method_5447(j, toInsert.method_7972()); toInsert = class_1799.field_8037;
                                    inserted = true;
                                }
                            }

                            // Nothing fitting into the chest stops only this item's slot loop. The
                            // outer loop still goes on to the next item type. The chest-full tick
                            // is recorded so the warning can show.
                            if (!inserted) {
                                // Chest is full — stop returning, flag the chest-full warning
                                chestFullWarningTick = globalTick;
                                break;
                            }

                            // Only the part that actually went into the chest is removed from the
                            // companion's stack. For example, 20 taken with 4 left over takes 16.
                            int actualReturned = take - (toInsert.method_7960() ? 0 : toInsert.method_7947());
                            s.method_7934(actualReturned);
                            if (s.method_7960()) inventory.clearSlot(slot);
                            toReturn -= actualReturned;
                            returned += actualReturned;
                        }
                    }
                    chestInv.method_5431();
                    // Update WorldMemory after returning items
                    List<String> itemList = new ArrayList<>();
                    // The chest is re-listed slot by slot, so the same item can appear as several
                    // entries. The listing is stored in WorldMemory under this position.
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 s = chestInv.method_5438(i);
                        if (!s.method_7960()) {
                            String name = s.method_7909().toString().replace("minecraft:", "");
                            itemList.add(s.method_7947() + "x " + name);
                        }
                    }
                    WorldMemory.getInstance().rememberChest(pos, itemList);
                    int totalReturned = returned;
                    // The chat message goes through the client thread and is sent only when at
                    // least one item was returned.
                    client.execute(() -> {
                        if (client.field_1724 != null && totalReturned > 0) {
                            client.field_1724.method_7353(
                                class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                                    "§7 returned §f" + totalReturned + "§7 unused items to the chest."), false);
                        }
                    });
                });
            }
        }

        // This counter is shared with crafting. The return state clears once it passes 5, on the
        // sixth tick spent at the chest.
        craftCooldown++;
        if (craftCooldown > 5) {
            returnUnusedPending = false;
            returnChestPos      = null;
            preTaskSnapshot     = null;
            sourceChestPos      = null;
            craftCooldown       = 0;
            debugLog("RETURN_UNUSED: Done returning items");
        }
    }

    // ==================== CHEST PERMISSION SYSTEM ====================

    /**
     * Checks whether the chest allows free taking.
     * If not — sets permission pending and waits for player response.
     */
    public void requestChestPermission(class_2338 chestPos, String itemName, int count) {
        WorldMemory mem = WorldMemory.getInstance();
        // Chests that WorldMemory marks as free-take start the retrieval and the snapshot right
        // away. All other chests wait for grant or deny.
        if (mem.canFreeTake(chestPos)) {
            // Free-take — no permission needed
            debugLog("PERMISSION: Auto-granted — chest at " + chestPos.method_23854() + " is Nova's (free-take)");
            startRetrieveFromChest(chestPos, itemName, count);
            snapshotInventoryForReturn(chestPos);
            return;
        }
        // Player's chest — ask for permission
        permissionChestPos  = chestPos;
        permissionItemName  = itemName;
        permissionItemCount = count;
        chestPermissionPending = true;
        permissionRequestTick  = globalTick;
        debugLog("PERMISSION: Requesting permission to take " + count + "x " + itemName
            + " from chest at " + chestPos.method_23854());
    }

    /** Grants the pending permission and starts the take. */
    public void grantChestPermission() {
        // Grant does nothing unless a request is pending with a chest position.
        if (!chestPermissionPending || permissionChestPos == null) return;
        debugLog("PERMISSION: Granted — starting retrieval");
        startRetrieveFromChest(permissionChestPos, permissionItemName, permissionItemCount);
        snapshotInventoryForReturn(permissionChestPos);
        chestPermissionPending = false;
        permissionChestPos = null;
    }

    /** Denies the pending permission and clears the request. */
    public void denyChestPermission() {
        debugLog("PERMISSION: Denied by player");
        chestPermissionPending = false;
        permissionChestPos = null;
        permissionItemName = null;
        permissionItemCount = 0;
    }

    /** Returns true if a permission request is waiting for player response. */
    public boolean isPermissionPending() { return chestPermissionPending; }
    public String getPermissionItemName()  { return permissionItemName; }
    public int    getPermissionItemCount() { return permissionItemCount; }
    public class_2338 getPermissionChestPos() { return permissionChestPos; }

    /** Returns true if chest-full warning should display. */
    public boolean isChestFullWarning() {
        // A warning tick of 0 means no warning has been raised. Once raised, the warning shows for
        // 80 ticks after it was set.
        return chestFullWarningTick > 0 && (globalTick - chestFullWarningTick) < 80;
    }

    /** Raises the chest-full warning. */
    public void triggerChestFullWarning() { chestFullWarningTick = globalTick; }

    // ==================== GRAVITY + FLOOR CLAMP ====================
    // Handles: terrain following, falling, swimming, lava escape, terrain snap.
    private void applyGravity(CompanionEntity e, class_638 world) {
        if (e.method_5765()) return;
        // Flying or following with elytra — no ground clamp
        if (e.canFly() || e.isElytraFollowing()) return;

        double x = e.method_23317();
        double y = e.method_23318();
        double z = e.method_23321();
        class_2338 feetPos = class_2338.method_49637(x, y, z);
        class_2248 feetBlock = world.method_8320(feetPos).method_26204();
        class_2248 belowBlock = world.method_8320(feetPos.method_10074()).method_26204();

        // ── SWIMMING ──
        if (feetBlock == class_2246.field_10382) {
            class_2338 above = feetPos.method_10084();
            if (world.method_8320(above).method_26204() == class_2246.field_10382
                || world.method_8320(above).method_26215()) {
                // With air above the water, the height bobs around the feet block's y + 0.6. It
                // rises 0.05 when below that, and sinks 0.03 when more than 0.2 above it. Fully
                // under water, it rises 0.08 per tick.
                if (world.method_8320(above).method_26215()) {
                    double surfaceY = feetPos.method_10264() + 0.6;
                    if (y < surfaceY)        e.method_5814(x, y + 0.05, z);
                    else if (y > surfaceY + 0.2) e.method_5814(x, y - 0.03, z);
                } else {
                    e.method_5814(x, y + 0.08, z);
                }
            }
            return;
        }

        // ── LAVA ESCAPE ──
        if (feetBlock == class_2246.field_10164 || belowBlock == class_2246.field_10164) {
            double groundY = findGroundY(world, feetPos);
            if (groundY > 0) e.method_5814(x, groundY, z);
            return;
        }

        double groundY = findGroundY(world, feetPos);
        if (groundY < 0) return;

        double diff = y - groundY;

        // Falling is capped at 0.5 per tick, so a drop of 2 blocks takes 4 ticks. Downward
        // velocity is zeroed so it does not build up on top of the snap.
        if (diff > 0.02) {
            // Above ground — apply gravity to pull down
            // Use a dampened fall: only snap if really floating, not just walking over a step
            double snapAmount = Math.min(diff, 0.5); // never snap more than 0.5 blocks per tick
            e.method_5814(x, y - snapAmount, z);
            class_243 v = e.method_18798();
            if (v.field_1351 < 0) e.method_18800(v.field_1352, 0, v.field_1350);

        } else if (diff >= -0.02) {
            // On ground — snap to exact surface
            if (diff != 0) e.method_5814(x, groundY, z);
            // Stop downward velocity so she doesn't accumulate falling speed while walking
            class_243 v = e.method_18798();
            if (v.field_1351 <= 0) e.method_18800(v.field_1352, 0, v.field_1350);

        } else if (diff < -0.1) {
            // Fell through terrain (block changed under her) — snap back up
            e.method_5814(x, groundY, z);
        }
        // diff between -0.1 and -0.02 = going upstairs, leave her alone to climb naturally
    }


    // Scan DOWN from feet to find actual ground.

    private double findGroundY(class_638 world, class_2338 from) {
        // The scan covers the feet block and 8 blocks below it. It returns -1 when no ground is
        // found, and callers treat a negative result as no ground.
        for (int dy = 0; dy >= -8; dy--) {
            class_2338 c = from.method_10069(0, dy, 0);
            class_2680 bs = world.method_8320(c);
            class_2248 b = bs.method_26204();
            if (b == class_2246.field_10164) continue; // skip lava
            if (b == class_2246.field_10382) {
                // Water — stand on surface, find the top
                for (int uy = 0; uy < 10; uy++) {
                    class_2338 up = c.method_10069(0, uy, 0);
                    if (world.method_8320(up).method_26204() != class_2246.field_10382) {
                        return up.method_10264() - 0.4; // stand at water surface
                    }
                }
                return c.method_10264() + 0.6; // deep water fallback
            }
            if (isWalkthrough(b)) continue;
            // Solid block found — companion stands ON TOP (y+1)
            class_2680 above = world.method_8320(c.method_10084());
            boolean aboveClear = above.method_26215() || isWalkthrough(above.method_26204());
            // A block only counts as ground when it is not air and the space above it is air or
            // walk-through. She then stands on top of it at y + 1.
            if (!bs.method_26215() && aboveClear) { // solid block with clear space above = safe ground
                return c.method_10264() + 1.0;
            }
        }
        return -1; // no ground within 8 blocks
    }
}
