/*
 * Runs the companion's chest work: depositing, withdrawing, retrieving, listing, merging stacks
 * and sorting items between chests. Start or request methods record a target and raise a pending
 * flag. The matching per-tick do method walks the companion to the chest, queues the slot transfer
 * as a lambda through TaskExecutor.serverExecute, and clears the flag after a tick count or when
 * its queue runs out. Transfers go through insertIntoChest, and most paths then rewrite the
 * chest's entry in WorldMemory. Server-side results come back through withdrawOutcome, a latch, a
 * future with a 100 ms wait, or tick counters that give queued work time to land.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.data.BlockCatalog;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.SpatialCache;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2531;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_638;

/**
 * Extracted subsystem for chest management operations.
 * Handles deposit, withdraw, organize, scan, retrieve, and permission systems.
 */
public class ChestSystem implements Recoverable {

    /**
     * Used for the instance lookups this class needs: findNearestChest searches, the scan cache
     * and global tick behind this class's own findNearestChest, giveAllItemsRaw in the no-server
     * deposit fallback, and the mining system whose tunnel state doAutoDeposit restores.
     */
    private final TaskExecutor tasks;
    /**
     * Taken from tasks once at construction and shared by every method: it supplies the companion
     * inventory, the cached companion, movement and facing helpers, mode changes, the
     * natural-completion flag and the global tick that the timeouts and the chest-full warning
     * measure against.
     */
    private final NovaContext ctx;

    /**
     * A null source marks a move that starts from the companion inventory rather than a chest;
     * doFullOrganizePickup sees that null and goes straight to the deposit phase without walking
     * anywhere.
     */
    private static TaskExecutor.ChestMove newChestMove(class_2338 source, class_2338 dest, String itemName, int count) {
        return new TaskExecutor.ChestMove(source, dest, itemName, count);
    }

    // Deposit state
    private boolean depositPending = false;
    /**
     * Target of the tick-driven deposit; doDeposit cancels the whole deposit without a message
     * when this is null, and clears it once the settle count finishes.
     */
    private class_2338 chestPos = null;
    /**
     * Zero means the transfer for the current deposit has not been queued yet; any positive value
     * turns doDeposit into a pure tick counter, with a limit of 5 on the server path and 10 on the
     * no-server fallback.
     */
    private int depositCooldown = 0;
    /**
     * Lower-cased keyword; when set, doDeposit only moves stacks whose item id contains it or is
     * contained in it, so the keyword iron matches both iron_ingot and raw_iron.
     */
    private String depositSpecificItem = null;
    /**
     * Set only by smartDepositToChest and cleared by doDeposit when it finishes; it swaps the
     * protected-item filter for the essential-item filter and changes the final message.
     */
    private boolean smartDepositActive = false; // true = keep essentials, dump extras

    // Nearest-chest cache lives in SpatialCache.cachedNearestChest (tasks.getScanCache()).

    // Chest retrieve state
    private boolean retrievePending = false;
    /**
     * Retrieve request, filled by startRetrieveFromChest and read by doRetrieve once the companion
     * stands within 2.5 blocks of the chest centre.
     */
    private class_2338 retrieveChestPos = null;
    private String retrieveItemName = null;
    /**
     * Zero or less means no cap: doRetrieve then takes every matching stack until the inventory
     * reports full.
     */
    private int retrieveCount = 0;
    /**
     * Zero until doRetrieve queues the transfer; from then on it counts ticks and the request is
     * cleared when it passes 5.
     */
    private int retrieveCooldown = 0;

    // Chest scan state
    private boolean chestScanPending = false;
    private Map<class_2338, Map<String, Integer>> pendingChestScanResult = null;
    private class_2338 pendingChestScanCenter = null;
    private int pendingChestScanRadius = 0;
    private int pendingChestScanMaxChests = 0;
    private int chestScanStartTick = 0;

    // Chest permission system
    private boolean chestPermissionPending = false;
    /**
     * Permission request, stored by requestChestPermission for chests that are not free-take, used
     * by grantChestPermission to start the retrieve, and cleared on deny or timeout.
     */
    private class_2338 permissionChestPos = null;
    private String permissionItemName = null;
    private int permissionItemCount = 0;
    /**
     * Global tick of the request; checkPermissionTimeout subtracts it from the current tick and
     * compares with the 600-tick limit.
     */
    private long permissionRequestTick = 0;
    // Organize state
    private boolean organizePending = false;
    /**
     * One entry per destination chest with the inventory slot indices planned for it, ordered by
     * the first slot that pointed at each chest.
     */
    private List<Map.Entry<class_2338, List<Integer>>> organizeQueue = null;
    /**
     * Position in organizeQueue; doOrganize advances it by exactly one per chest, on the same tick
     * it queues that chest's transfer.
     */
    private int organizeQueueIndex = 0;
    private int organizeCooldown = 0;

    // Full chest organize state
    private boolean fullOrganizePending = false;
    /**
     * Ordered single-item moves built by startFullOrganize and executed one entry per
     * pickup-and-deposit cycle by doFullOrganize.
     */
    private List<TaskExecutor.ChestMove> organizeMovePlan = null;

    public List<TaskExecutor.ChestMove> getOrganizeMovePlan() {
        return organizeMovePlan;
    }

    public void setOrganizeMovePlan(List<TaskExecutor.ChestMove> v) {
        this.organizeMovePlan = v;
    }

    /**
     * Index into organizeMovePlan of the move being carried out; incremented only by the deposit
     * phase.
     */
    private int organizeMoveIndex = 0;
    /**
     * Phase 0 switches to 1 on its first call for inventory-sourced moves, and after queuing the
     * pull for chest-sourced ones; phase 1 switches back to 0 after queuing its deposit.
     */
    private int organizePhase = 0; // 0=picking up, 1=depositing
    /**
     * Last source and destination visited; written by the pickup and deposit phases and cleared by
     * resetState.
     */
    private class_2338 organizeSourceChest = null;
    private class_2338 organizeDestChest = null;
    /**
     * Sum of every counted item in the inventory and the scanned chests before any move;
     * finalizeFullOrganize compares the rescanned sum against it to decide whether to append the
     * verify-failed note.
     */
    private int organizeBeforeTotal = 0;
    // Grand totals captured before any chest moves
    private Map<String, Integer> organizeGrandTotals = null;

    // Async withdrawal: chest-scan runs on serverExecute thread, outcome picked up on game thread.
    // volatile boolean ensures visibility across threads; AtomicReference ensures safe handoff of result.
    private volatile boolean withdrawPending = false;
    /**
     * Null while the server lambda is still running, then TRUE or FALSE; because the finally block
     * uses compareAndSet(null, FALSE), it only writes FALSE when the success branch has not
     * already stored TRUE.
     */
    private final AtomicReference<Boolean> withdrawOutcome = new AtomicReference<>(null);
    /**
     * Parameters of the in-flight withdrawal, kept so tickWithdrawPending can log and announce on
     * the game thread after the lambda has finished.
     */
    private String withdrawItemName = null;
    private class_2338 withdrawChestPos = null;
    private String withdrawSpeechOnSuccess = null;
    private String withdrawSpeechOnFailure = null;

    /**
     * Picks up withdrawal results produced by the async serverExecute chest-scan lambda.
     * Advances withdrawPending → false and fires HUD messages on the game thread.
     */
    public void tickWithdrawPending() {
        // Polled every tick; does nothing unless a withdrawal was submitted and its lambda has
        // already resolved the outcome to TRUE or FALSE.
        if (!withdrawPending) return;
        Boolean outcome = withdrawOutcome.get();
        if (outcome == null) return; // still waiting for lambda to complete

        // Clearing both the flag and the reference before announcing lets withdrawFromChest accept
        // the next request and start it from a null outcome.
        withdrawPending = false;
        withdrawOutcome.set(null);

        if (outcome) {
            // Item was found in the chest and moved to inventory.
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("CHEST_MGMT: Withdrew '" + withdrawItemName + "' from chest at "
                        + (withdrawChestPos != null ? withdrawChestPos.method_23854() : "?"));
            }
            if (withdrawSpeechOnSuccess != null) {
                HudMessageManager.addHudMessage(withdrawSpeechOnSuccess,
                        HudMessageManager.MessageType.SPOKEN);
            }
        } else {
            // Item not found (or inventory was full, or chest had no match).
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("CHEST_MGMT: Item '" + withdrawItemName + "' not found in chest at "
                        + (withdrawChestPos != null ? withdrawChestPos.method_23854() : "?"));
            }
            if (withdrawSpeechOnFailure != null) {
                HudMessageManager.addHudMessage(withdrawSpeechOnFailure,
                        HudMessageManager.MessageType.SPOKEN);
            }
        }
        // Null out the speech fields so we don't re-say the message on the next tick.
        withdrawSpeechOnSuccess = null;
        withdrawSpeechOnFailure = null;
    }

    /**
     * Returns true while a withdrawal async operation is running.
     */
    public boolean isWithdrawPending() { return withdrawPending; }

    // Return unused items after task
    private boolean returnUnusedPending = false;
    /**
     * Chest the return trip walks to; copied from sourceChestPos by triggerReturnUnused and
     * cleared by doReturnUnused when it finishes.
     */
    private class_2338 returnChestPos = null;
    /**
     * Set both by startRetrieveFromChest and by snapshotInventoryForReturn, so a retrieve always
     * names the chest that unused items should go back to.
     */
    private class_2338 sourceChestPos = null;          // Where task-relevant items came from
    /**
     * Inventory counts taken before the task; getNewItemsSince compares the current inventory with
     * it to decide which items and how many go back.
     */
    private Map<class_1792, Integer> preTaskSnapshot = null;
    /**
     * Ticks spent at the return chest; doReturnUnused clears all return state once this passes 5.
     */
    private int returnUnusedCooldown = 0;

    // Chest full warning
    private long chestFullWarningTick = 0;
    /**
     * Length of the chest-full warning window in ticks; at the 20 ticks per second that
     * PERMISSION_TIMEOUT_TICKS assumes, 80 ticks is four seconds.
     */
    public static final long CHEST_FULL_WARNING_DURATION = 80;

    public long getChestFullWarningTick() { return chestFullWarningTick; }

    // Junk item list for chest management bias
    private static final Set<String> JUNK_ITEMS = Set.of(
            "gravel", "seeds", "wheat_seeds", "beetroot_seeds", "melon_seeds",
            "pumpkin_seeds", "string", "rotten_flesh", "raw_iron", "raw_gold",
            "raw_copper", "spider_eye", "bone", "gunpowder", "phantom_membrane",
            "ink_sac");

    // Amounts of bulk blocks to keep instead of depositing
    private static final Map<String, Integer> KEEP_LIMITS = Map.of(
            "cobblestone", 64, "dirt", 64, "cobbled_deepslate", 64);

    /**
     * The context is read once here, so tasks must already hold its context when this system is
     * built.
     */
    public ChestSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // =============================================================
    // Recoverable interface
    // =============================================================

    @Override
    public void recoverFromError() {
        // Clears the pending flags of deposit, retrieve, scan, permission and both organize modes;
        // their positions, queues, counters and the return-unused and auto-deposit state are left
        // as they were.
        depositPending = false;
        retrievePending = false;
        chestScanPending = false;
        chestPermissionPending = false;
        organizePending = false;
        fullOrganizePending = false;
        // Abandon any in-flight async withdrawal so it does not resume after a stuck recovery.
        withdrawPending = false;
        // A late result from the abandoned lambda can still land in the reference afterwards, but
        // tickWithdrawPending ignores it while withdrawPending is false, and withdrawFromChest
        // sets it back to null before its next submission.
        withdrawOutcome.set(null);
    }

    // =============================================================
    // Getters/setters
    // =============================================================

    public boolean isDepositPending() { return depositPending; }

    public class_2338 getChestPos() { return chestPos; }

    public boolean isOrganizePending() { return organizePending; }

    public List<Map.Entry<class_2338, List<Integer>>> getOrganizeQueue() { return organizeQueue; }

    public boolean isFullOrganizePending() { return fullOrganizePending; }

    public boolean isRetrievePending() { return retrievePending; }

    public class_2338 getRetrieveChestPos() { return retrieveChestPos; }

    public boolean isReturnUnusedPending() { return returnUnusedPending; }

    public class_2338 getReturnChestPos() { return returnChestPos; }

    /**
     * These raw setters bypass the start methods, so a caller that arms a deposit or retrieve this
     * way must set the position, cooldown and keyword together itself.
     */
    public void setDepositPending(boolean v) { this.depositPending = v; }

    public void setChestPos(class_2338 v) { this.chestPos = v; }

    public void setDepositCooldown(int v) { this.depositCooldown = v; }

    public void setDepositSpecificItem(String v) { this.depositSpecificItem = v; }

    public void setRetrievePending(boolean v) { this.retrievePending = v; }

    public void setRetrieveChestPos(class_2338 v) { this.retrieveChestPos = v; }

    public void setRetrieveItemName(String v) { this.retrieveItemName = v; }

    public void setRetrieveCount(int v) { this.retrieveCount = v; }

    public void setRetrieveCooldown(int v) { this.retrieveCooldown = v; }

    public boolean isChestPermissionPending() { return chestPermissionPending; }

    public void setChestPermissionPending(boolean v) { this.chestPermissionPending = v; }

    public class_2338 getPermissionChestPos() { return permissionChestPos; }

    public void setPermissionChestPos(class_2338 v) { this.permissionChestPos = v; }

    public String getPermissionItemName() { return permissionItemName; }

    public void setPermissionItemName(String v) { this.permissionItemName = v; }

    public int getPermissionItemCount() { return permissionItemCount; }

    public void setPermissionItemCount(int v) { this.permissionItemCount = v; }

    public long getPermissionRequestTick() { return permissionRequestTick; }

    public void setPermissionRequestTick(long v) { this.permissionRequestTick = v; }

    public void setFullOrganizePending(boolean v) { this.fullOrganizePending = v; }

    public int getOrganizeMoveIndex() { return organizeMoveIndex; }

    public void setOrganizeMoveIndex(int v) { this.organizeMoveIndex = v; }

    public int getOrganizePhase() { return organizePhase; }

    public void setOrganizePhase(int v) { this.organizePhase = v; }

    public void setOrganizeSourceChest(class_2338 v) { this.organizeSourceChest = v; }

    public void setOrganizeDestChest(class_2338 v) { this.organizeDestChest = v; }

    public void setOrganizeBeforeTotal(int v) { this.organizeBeforeTotal = v; }

    public void setReturnUnusedPending(boolean v) { this.returnUnusedPending = v; }

    public void setReturnChestPos(class_2338 v) { this.returnChestPos = v; }

    public class_2338 getSourceChestPos() { return sourceChestPos; }

    public void setSourceChestPos(class_2338 v) { this.sourceChestPos = v; }

    public void setChestFullWarningTick(long v) { this.chestFullWarningTick = v; }

    // =============================================================
    // Core methods
    // =============================================================

    /**
     * Phase 1: Record the chest position and queue a deposit of everything.
     */
    public void startDepositToChest(class_2338 pos) {
        this.chestPos = pos;
        this.depositPending = true;
        // Zero tells doDeposit that the transfer has not been queued, so its first tick at the
        // chest submits it.
        this.depositCooldown = 0;
        // Null keyword means every stack not kept by protection or getKeepCount is a candidate.
        this.depositSpecificItem = null;
    }

    /**
     * Phase 1b: Queue a deposit of only a specific item type to chest.
     */
    public void startDepositSpecificItem(class_2338 pos, String itemKeyword) {
        this.chestPos = pos;
        this.depositPending = true;
        this.depositCooldown = 0;
        // Lower-casing here lines the keyword up with item ids, which doDeposit matches by
        // substring in both directions; a null keyword falls back to depositing everything.
        this.depositSpecificItem = itemKeyword != null ? itemKeyword.toLowerCase() : null;
    }

    /**
     * AI-controlled: Sort inventory items into chests based on WorldMemory.
     * Groups sorted items that have a designated chest, then queues deposit per chest.
     * Returns a summary description of what will be sorted, or null if nothing to do.
     */
    public String startOrganizeItems() {
        CompanionInventory inventory = ctx.getInventory();
        // An empty inventory returns null immediately, the same result the caller gets when no
        // item has a designated chest.
        if (inventory.isEmpty()) return null;

        WorldMemory mem = WorldMemory.getInstance();
        // Build plan: chest position → list of inv slot indices
        Map<class_2338, List<Integer>> plan = new LinkedHashMap<>();
        // Slots with no designated chest, or whose chest key does not parse, are only counted for
        // the summary and stay in the inventory.
        List<Integer> unmatched = new ArrayList<>();

        // Each non-empty slot is planned once, so two stacks of the same item get two indices and
        // the summary counts stacks rather than item types.
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;
            String itemName = NovaWorldUtils.itemId(stack);
            // findBestChestForItem returns a key string that parseChestKey turns into a position;
            // a null from either step sends the slot to unmatched.
            String bestChestKey = mem.findBestChestForItem(itemName);
            if (bestChestKey != null) {
                class_2338 cp = WorldMemory.parseChestKey(bestChestKey);
                if (cp != null) {
                    // LinkedHashMap keeps chests in the order their first item was seen, and that
                    // order becomes the visiting order of doOrganize.
                    plan.computeIfAbsent(cp, k -> new ArrayList<>()).add(i);
                } else {
                    unmatched.add(i);
                }
            } else {
                unmatched.add(i);
            }
        }

        // When only unmatched items exist nothing is queued and null is returned, so the unmatched
        // count is never reported in that case.
        if (plan.isEmpty()) return null; // Nothing to sort

        // Build summary
        StringBuilder summary = new StringBuilder();
        // Example: three slots for a chest nicknamed ores and one unmatched slot yields "3 items
        // to ores, 1 items have no matching chest".
        for (Map.Entry<class_2338, List<Integer>> entry : plan.entrySet()) {
            String nick = mem.getChestNickname(entry.getKey());
            // Chests without a nickname are labelled with method_23854 of their position.
            String label = nick != null ? nick : entry.getKey().method_23854();
            summary.append(entry.getValue().size()).append(" items to ").append(label).append(", ");
        }
        if (unmatched.size() > 0) {
            summary.append(unmatched.size()).append(" items have no matching chest");
        }

        // Queue deposits: go to chest 1, deposit, go to chest 2, deposit, etc.
        // Store the plan — the deposit tick loop will handle movement
        organizeQueue = new ArrayList<>(plan.entrySet());
        // Resetting index and cooldown here restarts doOrganize from the first chest even if an
        // earlier plan was left unfinished.
        organizeQueueIndex = 0;
        organizePending = true;
        organizeCooldown = 0;

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ORGANIZE: Plan — " + summary);
        // The regex removes the trailing comma and space that remain when every slot found a chest
        // and no unmatched part was appended.
        return summary.toString().replaceAll(", $", "");
    }

    /**
     * Full chest organize: scan ALL nearby chests, consolidate by item type,
     * redistribute to matching chests based on nicknames and item types.
     * Moves are executed over later ticks. Returns a summary of planned moves.
     */
    public String startFullOrganize(class_310 client) {
        CompanionInventory inventory = ctx.getInventory();
        // Without a client world the method returns null before reading the companion or touching
        // any organize state.
        if (client.field_1687 == null) { NovaLogger.debugLog("FULL_ORGANIZE: No world"); return null; }

        // The companion comes from the global manager rather than ctx, and its block position
        // becomes the scan centre.
        CompanionEntity comp = PriviZaClient.companionManager != null
                ? PriviZaClient.companionManager.getCompanion() : null;
        if (comp == null) { NovaLogger.debugLog("FULL_ORGANIZE: No companion"); return null; }

        class_2338 center = comp.method_24515();
        // Radius 8 around the companion with at most 20 chests; scanAllNearbyChests returns an
        // empty map when another scan is running or nothing is found, and this method then returns
        // null.
        Map<class_2338, Map<String, Integer>> allChests = scanAllNearbyChests(client, center, 8, 20);
        if (allChests.isEmpty()) { NovaLogger.debugLog("FULL_ORGANIZE: No chests found"); return null; }

        WorldMemory mem = WorldMemory.getInstance();
        // Build grand totals: inventory + all chests
        Map<String, Integer> itemCensus = new LinkedHashMap<>();
        // The census adds inventory and chest counts per item id; for example, 10 cobblestone
        // carried plus 24 and 30 in two chests gives 64.
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            String n = NovaWorldUtils.itemId(s);
            itemCensus.put(n, itemCensus.getOrDefault(n, 0) + s.method_7947());
        }
        for (Map<String, Integer> contents : allChests.values()) {
            for (Map.Entry<String, Integer> e : contents.entrySet()) {
                itemCensus.put(e.getKey(), itemCensus.getOrDefault(e.getKey(), 0) + e.getValue());
            }
        }
        // organizeBeforeTotal is recorded even when the method later returns null because no moves
        // are needed.
        organizeBeforeTotal = itemCensus.values().stream().mapToInt(Integer::intValue).sum();
        // Store grand totals before any moves
        organizeGrandTotals = new LinkedHashMap<>(itemCensus);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FULL_ORGANIZE: Scanned " + allChests.size() + " chests, found " + itemCensus.size() + " item types, total=" + organizeBeforeTotal);

        // Build move plan: for each item that has a designated chest, move it there
        List<TaskExecutor.ChestMove> moves = new ArrayList<>();
        // Items are planned in census order: inventory items first, then new ids in chest scan
        // order.
        for (String itemName : itemCensus.keySet()) {
            // The destination is WorldMemory's best chest for the item; items without one are
            // skipped and stay wherever they are.
            String bestChestKey = mem.findBestChestForItem(itemName);
            class_2338 destChest = null;
            if (bestChestKey != null) {
                destChest = WorldMemory.parseChestKey(bestChestKey);
            }

            // No matching chest: leave item where it is

            if (destChest == null) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FULL_ORGANIZE: No matching chest for " + itemName + " — leaving in place");
                continue;
            }

            // Plan pickup from inventory if any
            int targetTotal = itemCensus.get(itemName);
            // targetTotal is the whole census count, so the cap never cuts a move short; every
            // copy outside the destination is planned.
            int movedTotal = 0;
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (s.method_7960()) continue;
                String n = NovaWorldUtils.itemId(s);
                if (n.equals(itemName) && movedTotal < targetTotal) {
                    // Each inventory stack becomes its own move with a null source; stacks of 64
                    // and 12 of one item give two moves of 64 and 12.
                    int moveCount = Math.min(s.method_7947(), targetTotal - movedTotal);
                    moves.add(newChestMove(null, destChest, itemName, moveCount));
                    movedTotal += moveCount;
                }
            }

            // Plan moves from other chests — move ALL items of this type to dest
            for (Map.Entry<class_2338, Map<String, Integer>> chestEntry : allChests.entrySet()) {
                class_2338 sourceChest = chestEntry.getKey();
                // Copies already in the destination are skipped and never become moves.
                if (sourceChest.equals(destChest)) continue; // already there
                Map<String, Integer> contents = chestEntry.getValue();
                Integer count = contents.get(itemName);
                // Example: census 64, the destination holds 24, another chest 30 and the inventory
                // 10; the moves are 10 from the inventory and 30 from the other chest, 40 in
                // total.
                if (count != null && count > 0 && movedTotal < targetTotal) {
                    int moveCount = Math.min(count, targetTotal - movedTotal);
                    moves.add(newChestMove(sourceChest, destChest, itemName, moveCount));
                    movedTotal += moveCount;
                }
            }
        }

        // No moves means every item with a destination already sits there, or no item had a
        // destination at all.
        if (moves.isEmpty()) {
            NovaLogger.debugLog("FULL_ORGANIZE: All items already in correct chests");
            return null;
        }

        // Plan, index, phase and flag are set together to arm doFullOrganize; phase 0 is needed
        // because every move begins with the pickup step.
        organizeMovePlan = moves;
        organizeMoveIndex = 0;
        organizePhase = 0;
        fullOrganizePending = true;

        StringBuilder summary = new StringBuilder();
        // The summary counts planned moves, not item types: one per inventory stack plus one per
        // other chest holding the item.
        summary.append("Organizing ").append(moves.size()).append(" moves across ");
        summary.append(allChests.size()).append(" chests. Total items: ").append(organizeBeforeTotal);

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FULL_ORGANIZE: Plan created with " + moves.size() + " moves");
        return summary.toString();
    }

    /**
     * Re-scan a single chest's actual contents from a live inventory reference.
     * Called after withdraw/deposit to keep the cache accurate.
     */
    public void rescanChest(class_310 client, class_2338 pos) {
        // Null inputs or no server world make this a no-op, and the remembered entry stays as it
        // was until another operation rewrites it.
        if (client == null || pos == null) return;
        class_3218 sw = TaskExecutor.getServerWorld(client);
        if (sw == null) return;
        // The read happens in the lambda, so this method returns before WorldMemory is updated.
        TaskExecutor.serverExecute(client, () -> {
            class_2586 be = sw.method_8321(pos);
            if (be instanceof class_1263 chestInv) {
                List<String> items = new ArrayList<>();
                for (int i = 0; i < chestInv.method_5439(); i++) {
                    class_1799 s = chestInv.method_5438(i);
                    if (!s.method_7960()) {
                        // Entries use the "countx item_id" form, e.g. "32x oak_log", the same form
                        // the deposit, retrieve and store paths write.
                        items.add(s.method_7947() + "x " + NovaWorldUtils.itemId(s));
                    }
                }
                // A block entity that is not an inventory leaves the remembered entry untouched.
                WorldMemory.getInstance().rememberChest(pos, items);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_RESCAN: Updated cache for chest at " + pos.method_23854() + " (" + items.size() + " stacks)");
            }
        });
    }

    /**
     * Queue a chest retrieve task (phase 1) — go to chest and grab matching item.
     */
    public void startRetrieveFromChest(class_2338 pos, String itemName, int count) {
        this.retrieveChestPos = pos;
        this.retrieveItemName = itemName;
        this.retrieveCount = count;
        this.retrievePending = true;
        // Zero cooldown makes doRetrieve stack the chest and queue the transfer on its first tick
        // at the chest.
        this.retrieveCooldown = 0;
        this.sourceChestPos = pos; // Track for return-unused at task end
    }

    // =============================================================
    // Extracted logic methods
    // =============================================================

    /**
     * Phase 2: Once near the chest, collect inventory and deposit items.
     * Run every tick while depositPending.
     */
    public void doDeposit(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // A missing target or missing player cancels the deposit outright, with no HUD message and
        // no completion flag.
        if (chestPos == null || client.field_1724 == null) { depositPending = false; return; }

        // Walk to chest if not within 2.5 blocks
        double dist = companion.getPos().method_1022(class_243.method_24953(chestPos));
        // 2.5 is compared with the distance from the companion to the centre of the chest block;
        // each tick outside it only issues another move and returns.
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(chestPos), 0.22f, client.field_1687);
            companion.setStatusText("Going to chest...");
            return;
        }

        // Close enough - deposit items
        ctx.systemSmoothFaceBlock(companion, chestPos);
        companion.setStatusText("Depositing...");

        // depositCooldown 0 means the transfer has not been queued yet. With a server world, any
        // positive value means it has, and this branch only counts ticks. Set to 1 on submission, it reaches 6 five
        // ticks later and exceeds DEPOSIT_SETTLE_TICKS, so the queued task gets those ticks before
        // the inventory is read for the message below.
        if (depositCooldown > 0 && TaskExecutor.getServerWorld(client) != null) {
            depositCooldown++;
            if (depositCooldown > DEPOSIT_SETTLE_TICKS) {
                // Show inventory snapshot for debugging after deposit
                boolean wasSpecific = depositSpecificItem != null;
                // The display form replaces underscores with spaces, so iron_ingot is announced as
                // iron ingot.
                String specificDisplay = wasSpecific
                        ? depositSpecificItem.replace("_", " ")
                        : null;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("INV_SNAPSHOT(deposit): " + inventory.getInventorySummary());

                // Done depositing, clear state
                boolean wasSmart = smartDepositActive;
                // The keyword and smart flag were copied into locals above because the fields are
                // reset here, before the message that depends on them is chosen.
                depositPending = false;
                chestPos = null;
                depositCooldown = 0;
                depositSpecificItem = null;
                smartDepositActive = false;
                // Marks the task as finished normally in ctx; the no-server fallback below sets
                // the same flag.
                ctx.setTaskCompletedNaturally(true);
                String name = PriviZaClient.cfg().companionName;
                // Message priority is specific item, then smart deposit, then an empty inventory;
                // anything else is treated as a full chest.
                if (wasSpecific) {
                    HudMessageManager.addHudMessage(name + " stored " + specificDisplay + " in the chest!",
                            HudMessageManager.MessageType.SPOKEN);
                } else if (wasSmart) {
                    HudMessageManager.addHudMessage(name
                            + " stored the extras! Kept my sword, pickaxe, bow, food, and torches.", HudMessageManager.MessageType.SPOKEN);
                } else if (inventory.isEmpty()) {
                    HudMessageManager.addHudMessage(name + " deposited everything into the chest!",
                            HudMessageManager.MessageType.SPOKEN);
                } else {
                    // Chest was full, not everything deposited
                    chestFullWarningTick = ctx.getGlobalTick();
                    // Any leftover after a plain deposit counts as a full chest and starts the
                    // 80-tick window in isChestFullWarning; stacks kept by getKeepCount or
                    // protection also leave the inventory non-empty and take this path.
                    HudMessageManager.addHudMessage(name + " chest is full! Some items remain.",
                            HudMessageManager.MessageType.STATUS);
                }
            }
            // While counting toward the settle limit nothing else runs, so the transfer is
            // submitted only once per deposit.
            return;
        }

        // Pre-deposit: merge partial stacks in the chest
        autoStackChest(client, chestPos, true);

        // Server-side deposit — clean server-authoritative transfer
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        // On the server path the transfer lambda is queued and the cooldown set to 1 in the same
        // tick, so every later tick only counts.
        if (serverWorld != null) {
            // The position is copied into a local so the lambda still sees it after doDeposit
            // clears chestPos.
            class_2338 pos = chestPos;
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof class_1263 chestInv) {
                    int deposited = 0;
                    // The keyword and smartDepositActive are read when the lambda runs, not when
                    // it is queued.
                    String specificItem = depositSpecificItem;
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        // Smart deposit: always skip essentials
                        // Normal deposit: skip protected items (position approval)
                        if (smartDepositActive && isEssentialItem(stack)) continue;
                        // Smart deposit keeps essentials and ignores protection; a normal deposit
                        // keeps protected items but may move essentials.
                        if (!smartDepositActive && inventory.isProtectedItem(stack)) continue;

                        // getKeepCount reserves part of a stack: keeping 16 of a 40 stack deposits
                        // 24, and keeping 40 or more deposits nothing.
                        int keepCount = inventory.getKeepCount(stack);
                        if (keepCount >= stack.method_7947()) continue; // Nothing to deposit

                        int depositAmount = stack.method_7947() - keepCount;
                        // If depositing a specific item type, skip non-matching items
                        if (specificItem != null) {
                            String stackName = NovaWorldUtils.itemId(stack);
                            // Two-way substring match: the keyword coal matches coal and charcoal,
                            // and a short item id contained in the keyword matches as well.
                            if (!stackName.contains(specificItem) && !specificItem.contains(stackName)) continue;
                        }

                        // Create a split stack with just the deposit amount
                        class_1799 toInsertSplit = stack.method_7972();
                        // The copy offered to the chest carries only the deposit amount, so the
                        // inventory slot is not changed until the leftover is known.
                        toInsertSplit.method_7939(depositAmount);
                        class_1799 leftover = insertIntoChest(chestInv, toInsertSplit);
                        // Counts as inserted if any part moved; offering 24 with 8 left over means
                        // 16 deposited.
                        boolean inserted = leftover.method_7960() || leftover.method_7947() < depositAmount;
                        if (inserted) {
                            int actuallyDeposited = depositAmount - (leftover.method_7960() ? 0 : leftover.method_7947());
                            // remaining includes the kept amount: 40 in the slot with 16 deposited
                            // writes back a fresh copy of 24.
                            int remaining = stack.method_7947() - actuallyDeposited;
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
                    // method_5431 runs once after all slots are changed, not per slot.
                    chestInv.method_5431();
                    // Update WorldMemory so chest contents reflect what was just deposited
                    List<String> memItems = new ArrayList<>();
                    // The remembered contents are rebuilt from the live chest, so WorldMemory
                    // matches the state after the transfer rather than the plan.
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 s = chestInv.method_5438(i);
                        if (!s.method_7960()) memItems.add(s.method_7947() + "x " + NovaWorldUtils.itemId(s));
                    }
                    WorldMemory.getInstance().rememberChest(pos, memItems);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DEPOSIT: Updated WorldMemory for chest at " + pos.method_23854());
                } else {
                    // Chunk unloaded or wrong block — inform player
                    String beClass = blockEntity == null ? "null (chunk unloaded?)"
                            : blockEntity.getClass().getSimpleName();
                    // The HUD message is handed to the client's execute so it is added on the game
                    // thread, not inside the server lambda.
                    NovaLogger.debugLog("DEPOSIT_FAIL: BlockEntity at " + pos.method_23854() + " is not Inventory — " + beClass);
                    class_310.method_1551().execute(() -> {
                        HudMessageManager.addHudMessage("I couldn't access that chest! (" + beClass + ")",
                                HudMessageManager.MessageType.CRITICAL);
                    });
                }
            });
            // Setting 1 starts the settle count on the next tick.
            depositCooldown = 1;
        } else {
            // Multiplayer fallback
            depositCooldown++;
            // Without a server world the counter rises from 0 each tick, and on the 11th tick the
            // items go to the player through giveAllItemsRaw instead of the chest.
            if (depositCooldown > 10) {
                // giveAllItemsRaw's return value is reported to the player as a number of stacks.
                int given = tasks.giveAllItemsRaw(client);
                depositPending = false;
                chestPos = null;
                depositCooldown = 0;
                depositSpecificItem = null;
                smartDepositActive = false;
                ctx.setTaskCompletedNaturally(true);
                HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName
                                + " couldn't access chest, gave you " + given + " stacks instead!",
                        HudMessageManager.MessageType.STATUS);
            }
        }
    }

    /**
     * Deposit junk items and the excess of keep-limited blocks into the nearest
     * chest (within 10 blocks). Returns true if deposit was initiated.
     */
    public boolean depositNonEssentials(class_310 mc) {
        CompanionInventory inventory = ctx.getInventory();
        CompanionEntity companion = ctx.getCachedCompanion();
        // Needs a cached companion and a player; otherwise nothing is queued and false is
        // returned.
        if (companion == null || mc.field_1724 == null)
            return false;

        // The chest is looked up from the companion's block position; the 10-block check below
        // then measures from the companion's exact position to the chest centre.
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null) {
            NovaLogger.debugLog("CHEST_MGMT: No chest within range for smart deposit");
            return false;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(chest));
        if (dist > 10) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_MGMT: Nearest chest too far (" + (int) dist + " blocks)");
            return false;
        }

        // Server-side deposit: iterate inventory, deposit non-essentials into chest
        class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
        // Without a server world nothing is queued and false is returned.
        if (serverWorld == null) return false;
        class_2338 chestP = chest;
        // A one-element array lets the lambda increment a counter, since the lambda cannot
        // reassign a local; it is only read in the lambda's own log line.
        int[] depositedCount = {0};
        TaskExecutor.serverExecute(mc, () -> {
            class_2586 blockEntity = serverWorld.method_8321(chestP);
            if (!(blockEntity instanceof class_1263 chestInv)) return;
            // Tracks how much of each keep-limited item has been kept so far across slots, because
            // the limit applies to the total carried, not to each stack.
            Map<String, Integer> keptCounts = new HashMap<>();

            for (int i = 0; i < inventory.size(); i++) {
                class_1799 stack = inventory.getStack(i);
                if (stack.method_7960()) continue;
                String itemName = NovaWorldUtils.itemId(stack);
                boolean isJunk = JUNK_ITEMS.contains(itemName);
                boolean hasLimit = KEEP_LIMITS.containsKey(itemName);
                // Only junk items and keep-limited blocks are touched; every other stack stays in
                // the inventory.
                if (!isJunk && !hasLimit) continue;

                // Compute how much to deposit (we may keep some of this stack)
                int depositAmount = stack.method_7947();
                // With limit 64 and stacks of 40 and 50 dirt, the first stack is kept whole, the
                // second keeps 24 and deposits 26, leaving 64 carried.
                if (hasLimit) {
                    int limit = KEEP_LIMITS.get(itemName);
                    int alreadyKept = keptCounts.getOrDefault(itemName, 0);
                    int canKeep = Math.max(0, limit - alreadyKept);
                    int toKeep = Math.min(canKeep, stack.method_7947());
                    depositAmount = stack.method_7947() - toKeep;
                    // The kept amount is recorded before the insert, so it counts even if the
                    // chest then rejects the deposit.
                    keptCounts.merge(itemName, toKeep, Integer::sum);
                    if (depositAmount <= 0) continue; // All kept
                }

                // Try to merge into existing chest stacks first
                class_1799 toInsert = stack.method_7972();
                toInsert.method_7939(depositAmount);
                class_1799 leftover = insertIntoChest(chestInv, toInsert);
                int actuallyDeposited = depositAmount - (leftover.method_7960() ? 0 : leftover.method_7947());
                // If nothing fit, the slot is left unchanged and the loop moves on to the next
                // slot.
                if (actuallyDeposited <= 0) continue; // Chest full?

                // Update companion inventory
                int remaining = stack.method_7947() - actuallyDeposited;
                if (remaining <= 0) {
                    inventory.clearSlot(i);
                } else {
                    class_1799 kept = stack.method_7972();
                    kept.method_7939(remaining);
                    inventory.setStack(i, kept);
                }
                depositedCount[0]++;
            }
            chestInv.method_5431();
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_MGMT: Smart deposit complete — deposited " + depositedCount[0] + " stacks of non-essentials");
        });

        // The result only says the lambda was submitted; if the block is not an inventory, the
        // lambda returns without changing anything.
        return true; // Optimistic — deposit queued
    }

    /**
     * Instant withdrawal of a specific item from the nearest chest (within 5 blocks).
     * Moves the first matching stack into inventory, then shows the result.
     *
     * @param mc             Minecraft client
     * @param itemName       item name to search for (e.g. "iron", "diamond")
     * @param speechOnSuccess text displayed when item is found and moved (null = silent)
     * @param speechOnFailure text displayed when item is not found (null = silent)
     * @return true if a chest was found and the withdrawal was submitted
     */
    public boolean withdrawFromChest(class_310 mc, String itemName) {
        // Silent variant: both HUD messages are null, so tickWithdrawPending only logs the
        // outcome.
        return withdrawFromChest(mc, itemName, null, null);
    }

    public boolean withdrawFromChest(class_310 mc, String itemName,
                                     String speechOnSuccess, String speechOnFailure) {
        CompanionInventory inventory = ctx.getInventory();
        CompanionEntity companion = ctx.getCachedCompanion();
        // A null item name is rejected before any state changes.
        if (companion == null || mc.field_1724 == null || itemName == null)
            return false;

        // Reject a second overlapping withdrawal while one is already pending.
        if (withdrawPending) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_MGMT: Withdraw already pending, skipping new request for '" + itemName + "'");
            return false;
        }

        // The chest is looked up from the companion's block position; one farther than 5 blocks
        // from the companion counts as none.
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null) {
            NovaLogger.debugLog("CHEST_MGMT: No chest nearby for withdrawal");
            return false;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(chest));
        if (dist > 5) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_MGMT: Nearest chest too far for withdrawal (" + (int) dist + " blocks)");
            return false;
        }

        class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
        if (serverWorld == null) return false;
        class_2338 chestP = chest;
        // The request is normalised to id form, so "Iron Ingot" becomes iron_ingot.
        String searchItem = itemName.toLowerCase().replace(" ", "_");

        // Signal pending BEFORE calling serverExecute so concurrent calls
        // are rejected above, and record the parameters needed for the HUD callback.
        // Arm the outcome AtomicReference to null so tickWithdrawPending() knows we
        // are still waiting.
        withdrawPending = true;
        withdrawOutcome.set(null);
        // These fields are only read later by tickWithdrawPending, after the outcome is resolved.
        withdrawItemName = searchItem;
        withdrawChestPos = chestP;
        withdrawSpeechOnSuccess = speechOnSuccess;
        withdrawSpeechOnFailure = speechOnFailure;

        // Chest scan runs on the serverExecute thread; only the HUD messages are
        // marshalled back to the game thread via withdrawOutcome (see tickWithdrawPending).
        TaskExecutor.serverExecute(mc, () -> {
            try {
                class_2586 blockEntity = serverWorld.method_8321(chestP);
                if (blockEntity instanceof class_1263 chestInv) {
                    for (int j = 0; j < chestInv.method_5439(); j++) {
                        class_1799 chestSlot = chestInv.method_5438(j);
                        if (chestSlot.method_7960()) continue;
                        String slotName = NovaWorldUtils.itemId(chestSlot);
                        // Two-way substring match as in doDeposit; the first matching slot in
                        // chest order wins, so iron can pick raw_iron or iron_ingot depending on
                        // which comes first.
                        if (slotName.contains(searchItem) || searchItem.contains(slotName)) {
                            int emptySlot = inventory.findEmptySlot();
                            // The whole chest stack goes into one empty inventory slot or nothing
                            // moves; with no free slot the loop keeps scanning without success and
                            // the outcome resolves to FALSE.
                            if (emptySlot >= 0) {
                                inventory.setStack(emptySlot, chestSlot.method_7972());
                                // The chest slot is emptied only after the copy has been placed in
                                // the inventory.
                                chestInv.method_5447(j, class_1799.field_8037);
                                // Signal success so tickWithdrawPending() fires HUD on game thread
                                withdrawOutcome.set(Boolean.TRUE);
                                break;
                            }
                        }
                    }
                    chestInv.method_5431();
                }
            } finally {
                // Always resolve the outcome (even if chestInv was null or nothing matched)
                // so withdrawPending is cleared on the game thread by tickWithdrawPending().
                withdrawOutcome.compareAndSet(null, Boolean.FALSE);
            }
        });

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_MGMT: Async withdraw submitted for '" + searchItem + "' from chest at " + chest.method_23854());
        return true; // Submitted — HUD result fires asynchronously via tickWithdrawPending()
    }

    /**
     * Deposit ALL inventory items (including essentials) into nearest chest.
     * @return number of non-empty inventory stacks after queuing the deposit,
     *         0 if inventory is empty, or -1 if no chest found
     */
    public int storeAllInChest(class_310 mc) {
        CompanionInventory inventory = ctx.getInventory();
        CompanionEntity companion = ctx.getCachedCompanion();
        // -1 covers a missing companion or player here, and a missing chest or server world below.
        if (companion == null || mc.field_1724 == null) return -1;

        if (inventory.isEmpty()) {
            NovaLogger.debugLog("STORE_ALL: Inventory is empty, nothing to store");
            return 0;
        }

        // Searches around the companion first and falls back to the player's position.
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null)
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        if (chest == null) {
            NovaLogger.debugLog("STORE_ALL: No chest within range");
            return -1;
        }

        // Server-side deposit: move ALL inventory items into chest
        class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
        if (serverWorld == null) return -1;
        class_2338 chestP = chest;
        // Counters live in arrays so the lambda can update them; they are only reported in the
        // lambda's finally log.
        int[] depositedCount = {0};
        int[] totalItems = {0};
        TaskExecutor.serverExecute(mc, () -> {
            try {
                class_2586 blockEntity = serverWorld.method_8321(chestP);
                // A block that is not an inventory returns early, and the finally block still logs
                // zero counts.
                if (!(blockEntity instanceof class_1263 chestInv)) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STORE_ALL: Block at " + chestP.method_23854() + " is not an inventory");
                    return;
                }

                for (int slot = 0; slot < inventory.size(); slot++) {
                    class_1799 stack = inventory.getStack(slot);
                    if (stack.method_7960()) continue;
                    // Every stack is offered whole, including essentials and protected items.
                    int depositAmount = stack.method_7947();
                    class_1799 toInsert = stack.method_7972();
                    toInsert.method_7939(depositAmount);
                    class_1799 leftover = insertIntoChest(chestInv, toInsert);
                    int actuallyDeposited = depositAmount - (leftover.method_7960() ? 0 : leftover.method_7947());
                    // A partial insert writes the remainder back: offering 64 with 20 fitting
                    // leaves 44 in the slot.
                    if (actuallyDeposited > 0) {
                        int remaining = stack.method_7947() - actuallyDeposited;
                        if (remaining <= 0) {
                            inventory.clearSlot(slot);
                        } else {
                            class_1799 kept = stack.method_7972();
                            kept.method_7939(remaining);
                            inventory.setStack(slot, kept);
                        }
                        depositedCount[0]++;
                        totalItems[0] += actuallyDeposited;
                    }
                }
                chestInv.method_5431();

                // Update WorldMemory while we're here
                List<String> items = new ArrayList<>();
                for (int slot = 0; slot < chestInv.method_5439(); slot++) {
                    class_1799 s = chestInv.method_5438(slot);
                    if (!s.method_7960())
                        items.add(s.method_7947() + "x " + NovaWorldUtils.itemId(s));
                }
                WorldMemory.getInstance().rememberChest(chestP, items);
            } finally {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STORE_ALL: Deposited " + depositedCount[0] + " stacks (" + totalItems[0] + " items) into chest at " + chestP.method_23854());
            }
        });

        // The count is taken right after submitting, so it shows the inventory before or after the
        // transfer depending on whether the lambda has already run.
        int stackCount = 0;
        for (int i = 0; i < inventory.size(); i++)
            if (!inventory.getStack(i).method_7960())
                stackCount++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STORE_ALL: Queued deposit of " + stackCount + " stacks to chest at " + chest.method_23854());
        return stackCount;
    }

    /**
     * Check if an item should be kept during smart deposit (never dump to chest).
     * Keeps: weapons and tools (sword, pickaxe, bow, crossbow, shield),
     *        food, torches, arrows, totems.
     */
    public static boolean isEssentialItem(class_1799 stack) {
        // An empty stack is never essential.
        if (stack.method_7960())
            return false;
        // All checks are substring tests on the item id: crossbow is already covered by bow, and
        // any other id containing one of these words counts too.
        String name = NovaWorldUtils.itemId(stack);
        // Tools & weapons
        if (name.contains("sword") || name.contains("pickaxe") || name.contains("bow")
                || name.contains("crossbow") || name.contains("shield"))
            return true;
        // Food
        if (CompanionInventory.isFoodItem(name))
            return true;
        // Torches
        if (name.contains("torch"))
            return true;
        // Arrows
        if (name.contains("arrow"))
            return true;
        // Totems
        if (name.contains("totem"))
            return true;
        return false;
    }

    /**
     * Smart deposit: move non-essential items (ores, blocks, materials, mined
     * drops, etc.)
     * into a nearby chest, keeping only tools, weapons, food, torches, arrows and totems.
     * Uses the tick-based deposit system so the player can see the walk-to-chest.
     * Returns the number of non-essential item stacks that will be deposited,
     *         or -1 if no chest found.
     */
    public int smartDepositToChest(class_310 mc) {
        CompanionInventory inventory = ctx.getInventory();
        CompanionEntity companion = ctx.getCachedCompanion();
        if (companion == null || mc.field_1724 == null)
            return -1;

        NovaLogger.debugLog("SMART_DEPOSIT: Starting smart deposit");

        // Count non-essential items for reporting
        int nonEssentialCount = 0;
        // Counts non-empty non-essential stacks for the return value only; doDeposit may still
        // keep part of a stack through getKeepCount.
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960())
                continue;
            if (!isEssentialItem(stack))
                nonEssentialCount++;
        }
        // Returns 0 without queuing anything when every stack is essential.
        if (nonEssentialCount == 0) {
            NovaLogger.debugLog("SMART_DEPOSIT: Nothing to deposit — all items are essential");
            return 0;
        }

        // Find nearest chest (use companion position, fallback to player, then remembered chests)
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null)
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        // Last resort: the closest remembered chest by method_19455 from the companion's block
        // position; keys that do not parse are skipped.
        if (chest == null) {
            WorldMemory mem = WorldMemory.getInstance();
            // Starting at 30 means a remembered chest 30 or more away is never chosen.
            double bestDist = 30;
            for (Map.Entry<String, List<String>> entry : mem.getAllChests().entrySet()) {
                class_2338 cp = WorldMemory.parseChestKey(entry.getKey());
                if (cp == null)
                    continue;
                double d = companion.method_24515().method_19455(cp);
                if (d < bestDist) {
                    bestDist = d;
                    chest = cp;
                }
            }
        }
        if (chest == null) {
            NovaLogger.debugLog("SMART_DEPOSIT: No chest found within range");
            return -1;
        }

        // Queue the deposit via tick-based system (walk → deposit)
        this.chestPos = chest;
        // Same state as startDepositToChest plus smartDepositActive, so doDeposit walks to the
        // chest and applies the essential filter.
        this.depositPending = true;
        this.depositCooldown = 0;
        this.depositSpecificItem = null;
        this.smartDepositActive = true; // Flag: keep essentials, dump extras

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMART_DEPOSIT: Queued deposit to chest at " + chest.method_23854() + " (keeping essentials)");
        return nonEssentialCount;
    }

    /**
     * List what's in the nearest chest (top 10 item types by count).
     * @return list of item descriptions, or null if no chest found
     */
    public List<String> listChestContents(class_310 mc) {
        CompanionEntity companion = ctx.getCachedCompanion();
        if (companion == null || mc.field_1724 == null) return null;

        // Same companion-then-player chest search as storeAllInChest.
        class_2338 chest = tasks.findNearestChest(mc.field_1687, companion.method_24515());
        if (chest == null)
            chest = tasks.findNearestChest(mc.field_1687, mc.field_1724.method_24515());
        if (chest == null) {
            NovaLogger.debugLog("CHEST_LIST: No chest within range");
            return null;
        }

        class_3218 serverWorld = TaskExecutor.getServerWorld(mc);
        if (serverWorld == null) return null;
        class_2338 chestP = chest;
        // Filled by the lambda and returned as it is when the wait ends.
        List<String> result = new ArrayList<>();

        // The latch lets this thread wait for the server read; countDown in the finally block
        // releases it even when the block is not an inventory.
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.serverExecute(mc, () -> {
            try {
                class_2586 blockEntity = serverWorld.method_8321(chestP);
                if (!(blockEntity instanceof class_1263 chestInv)) {
                    return;
                }

                // Aggregate items
                Map<String, Integer> items = new LinkedHashMap<>();
                // Counts are summed per item id across slots, so stacks of 64 and 10 cobblestone
                // become 74.
                for (int i = 0; i < chestInv.method_5439(); i++) {
                    class_1799 s = chestInv.method_5438(i);
                    if (!s.method_7960()) {
                        String name = NovaWorldUtils.itemId(s);
                        items.merge(name, s.method_7947(), Integer::sum);
                    }
                }

                // Sort by count descending, take top 10
                items.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(10)
                        .forEach(e -> result.add(e.getValue() + "x " + e.getKey().replace("_", " ")));

                // Update WorldMemory while we're here
                List<String> memItems = new ArrayList<>();
                // WorldMemory gets every item type with its full id, not just the ten shown to the
                // player.
                items.forEach((key, count) -> memItems.add(count + "x " + key));
                WorldMemory.getInstance().rememberChest(chestP, memItems);

                // With 13 item types the list holds the top ten plus "...and 3 more item types".
                if (items.size() > 10)
                    result.add("...and " + (items.size() - 10) + " more item types");
                // An empty chest yields a single "(empty)" entry; a block that is not an inventory
                // yields an empty list.
                if (items.isEmpty())
                    result.add("(empty)");
            } finally {
                latch.countDown();
            }
        });
        // Waits at most 100 ms; after a timeout or interrupt the method goes on with whatever the
        // lambda has added so far, which may be nothing.
        try { latch.await(100, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHEST_LIST: Listed " + result.size() + " items from chest at " + chestP.method_23854());
        return result;
    }

    /**
     * Per-tick driver for the queue built by startOrganizeItems: it walks to one chest, queues the
     * transfer of that chest's planned slots, announces it and moves on; once the queue is used up
     * it clears the state and announces completion.
     */
    public void doOrganize(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // A null queue also lands here, so calling this without a plan still announces that
        // organizing finished.
        if (organizeQueue == null || organizeQueueIndex >= organizeQueue.size()) {
            organizePending = false;
            organizeQueue = null;
            organizeQueueIndex = 0;
            String name = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage(name + " finished organizing!", HudMessageManager.MessageType.SPOKEN);
            NovaLogger.debugLog("ORGANIZE: Complete");
            return;
        }

        Map.Entry<class_2338, List<Integer>> current = organizeQueue.get(organizeQueueIndex);
        class_2338 targetChest = current.getKey();
        List<Integer> slots = current.getValue();

        // Same 2.5-block arrival rule as doDeposit, measured to the centre of the target chest.
        double dist = companion.getPos().method_1022(class_243.method_24953(targetChest));
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(targetChest), 0.22f, client.field_1687);
            WorldMemory mem = WorldMemory.getInstance();
            String nick = mem.getChestNickname(targetChest);
            companion.setStatusText("Going to " + (nick != null ? nick : "chest") + "...");
            return;
        }

        // Close enough — deposit planned items
        ctx.systemSmoothFaceBlock(companion, targetChest);
        companion.setStatusText("Organizing...");

        // Pre-deposit: merge partial stacks in the target chest
        autoStackChest(client, targetChest, true);

        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld != null) {
            // The slot list is copied so the lambda works on its own list.
            List<Integer> slotsCopy = new ArrayList<>(slots);
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(targetChest);
                if (!(blockEntity instanceof class_1263 chestInv)) return;
                for (int slotIdx : slotsCopy) {
                    // Indices were recorded at planning time: one past the inventory size is
                    // skipped, an emptied slot is skipped, and whatever stack sits in the slot now
                    // is moved, even if it is a different item.
                    if (slotIdx >= inventory.size()) continue;
                    class_1799 stack = inventory.getStack(slotIdx);
                    if (stack.method_7960()) continue;
                    class_1799 toInsert = stack.method_7972();
                    // The whole stack is offered; any leftover replaces the slot contents.
                    class_1799 leftover = insertIntoChest(chestInv, toInsert);
                    if (leftover.method_7960()) {
                        inventory.clearSlot(slotIdx);
                    } else {
                        inventory.setStack(slotIdx, leftover);
                    }
                }
                chestInv.method_5431();
            });
        }

        WorldMemory mem = WorldMemory.getInstance();
        String nick = mem.getChestNickname(targetChest);
        String label = nick != null ? nick : targetChest.method_23854();
        // The message counts planned slots, not what was actually inserted, and is posted without
        // waiting for the transfer.
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " sorted " + slots.size() + " item type"
                        + (slots.size() > 1 ? "s" : "") + " into " + label,
                HudMessageManager.MessageType.STATUS);

        // Advancing on the same tick means each chest is visited once; items that did not fit stay
        // in the inventory.
        organizeQueueIndex++;
        organizeCooldown = 0;
    }
    /**
     * Auto-stack a chest: consolidates partial stacks of the same item type.
     * Call this before/after inventory operations to keep chests organized.
     */
    public int autoStackChest(class_310 client, class_2338 chestPos, boolean announce) {
        // Without a server world nothing is queued; either way the return value is 0.
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld == null) return 0;
        class_2338 pos = chestPos;
        TaskExecutor.serverExecute(client, () -> {
            class_2586 blockEntity = serverWorld.method_8321(pos);
            if (blockEntity instanceof class_1263 chestInv) {
                int slotsFreed = 0;
                for (int i = 0; i < chestInv.method_5439(); i++) {
                    class_1799 source = chestInv.method_5438(i);
                    // Only partial stacks act as sources, because a full stack has no room to
                    // absorb more.
                    if (source.method_7960() || source.method_7947() >= source.method_7914()) continue;

                    // Pulls from later slots into the earlier one, so items gather toward the
                    // front: slots of 40, 30 and 10 of one item with max 64 become 64, 16 and an
                    // empty slot.
                    for (int j = i + 1; j < chestInv.method_5439(); j++) {
                        class_1799 target = chestInv.method_5438(j);
                        if (target.method_7960()) continue;
                        // method_31577 decides whether the two stacks may merge; only then is the
                        // free space computed.
                        if (class_1799.method_31577(source, target)) {
                            int space = source.method_7914() - source.method_7947();
                            int xfer = Math.min(space, target.method_7947());
                            if (xfer > 0) {
                                source.method_7933(xfer);
                                target.method_7934(xfer);
                                // Emptied slots are replaced with field_8037 and counted as freed.
                                if (target.method_7960()) {
                                    chestInv.method_5447(j, class_1799.field_8037);
                                    slotsFreed++;
                                }
                            }
                            // Once the source is full, the rest of the row is not scanned for it.
                            if (source.method_7947() >= source.method_7914()) break;
                        }
                    }
                }
                // method_5431 and the log run only when at least one slot was emptied.
                if (slotsFreed > 0) {
                    chestInv.method_5431();
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("AUTO_STACK: Freed " + slotsFreed
                            + " slots in chest at " + pos.method_23854());
                }
            }
        });
        return 0; // Slot count is not available synchronously
    }

    /**
     * Scan up to maxChests containers within radius, returning their contents.
     * Batches all chest reads into a single serverExecute call for speed.
     */
    public Map<class_2338, Map<String, Integer>> scanAllNearbyChests(class_310 client,
                                                                   class_2338 center, int radius, int maxChests) {
        Map<class_2338, Map<String, Integer>> result = new LinkedHashMap<>();
        // Reject concurrent scan attempts rather than queuing a second one.
        if (chestScanPending) {
            NovaLogger.debugLog("SCAN_CHESTS: Scan already in progress, skipping");
            return result;
        }
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld == null) { NovaLogger.debugLog("SCAN_CHESTS: No server/world"); return result; }

        // The flag is a plain field set here and cleared before each normal return, so a second
        // call while it is set returns an empty map.
        chestScanPending = true;
        int totalItemsScanned = 0;
        final int MAX_ITEMS_SCANNED = 500; // Cap memory usage
        final int HARD_MAX_CHESTS = 20;    // Hard cap on max chests to prevent unbounded scanning
        // The requested limit is lowered to 20, so asking for 50 scans at most 20.
        maxChests = Math.min(maxChests, HARD_MAX_CHESTS);

        // Collect all chest positions in a single pass (client thread)
        List<class_2338> chestPositions = new ArrayList<>();
        // The position loop runs on the calling thread and stops once maxChests candidates are
        // found; it walks x, then y, then z upward from -radius, so with many chests the ones kept
        // are not the closest.
        for (int x = -radius; x <= radius && chestPositions.size() < maxChests; x++) {
            for (int y = -radius; y <= radius && chestPositions.size() < maxChests; y++) {
                for (int z = -radius; z <= radius && chestPositions.size() < maxChests; z++) {
                    class_2338 checkPos = center.method_10069(x, y, z);
                    class_2680 state = serverWorld.method_8320(checkPos);
                    class_2248 block = state.method_26204();
                    // These four block classes count as containers here; the positions are only
                    // candidates, since the lambda later checks the block entity.
                    if (block instanceof class_2281
                            || block instanceof class_3708
                            || block instanceof class_2480
                            || block instanceof class_2531) {
                        chestPositions.add(checkPos);
                    }
                }
            }
        }

        // Batch-read all chest contents
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_CHESTS: Found " + chestPositions.size() + " chests, scanning contents (max " + maxChests + ")");

        // Submit the chest-read lambda to serverExecute and signal completion via
        // a future; the caller waits on it with a short timeout.
        ConcurrentHashMap<class_2338, Map<String, Integer>> concurrentResult =
                new ConcurrentHashMap<>();
        final CompletableFuture<Void> batchFuture =
                new CompletableFuture<>();

        int chestCount = chestPositions.size();
        // The lambda has its own item cap and stops before reading another chest once 500 items
        // are counted, so one large chest can push the total past 500.
        final int maxItemsCap = 500;

        // With no candidates the flag is cleared and nothing is submitted.
        if (chestCount == 0) {
            chestScanPending = false;
            return result; // empty — nothing to wait for
        }

        // Copy positions for the lambda
        List<class_2338> positionsToScan = new ArrayList<>(chestPositions);

        TaskExecutor.serverExecute(client, () -> {
            // Batch read on server thread — stops early once the item cap is reached.
            try {
                int itemsScanned = 0;
                for (class_2338 pos : positionsToScan) {
                    if (itemsScanned >= maxItemsCap) break;
                    class_2586 blockEntity = serverWorld.method_8321(pos);
                    // Only block entities that are inventories are read, and empty containers are
                    // left out of the result.
                    if (blockEntity instanceof class_1263 inv) {
                        Map<String, Integer> contents = new LinkedHashMap<>();
                        for (int i = 0; i < inv.method_5439(); i++) {
                            class_1799 stack = inv.method_5438(i);
                            if (stack.method_7960()) continue;
                            String itemName = NovaWorldUtils.itemId(stack);
                            contents.put(itemName, contents.getOrDefault(itemName, 0) + stack.method_7947());
                        }
                        if (!contents.isEmpty()) {
                            concurrentResult.put(pos, contents);
                            itemsScanned += contents.values().stream().mapToInt(Integer::intValue).sum();
                        }
                    }
                }
            } finally {
                // Always complete so the waiting caller is released.
                batchFuture.complete(null);
            }
        });

        // Wait up to 100ms, then use whatever has been read.
        try {
            // Waits up to 100 ms for the lambda; after a timeout concurrentResult may be partly
            // filled, since the lambda stores each chest as it finishes.
            batchFuture.get(100, TimeUnit.MILLISECONDS);
        } catch (Exception timeout) {
            NovaLogger.debugLog("SCAN_CHESTS: Batch read timed out after 100ms, using partial results");
        }

        // Post-process: update WorldMemory while we're here
        for (class_2338 pos : positionsToScan) {
            // Results are copied in position-loop order, not map order, so result keeps the scan
            // ordering.
            Map<String, Integer> contents = concurrentResult.get(pos);
            if (contents == null || contents.isEmpty()) continue;
            int chestItemCount = contents.values().stream().mapToInt(Integer::intValue).sum();
            totalItemsScanned += chestItemCount;
            result.put(pos, contents);
            WorldMemory mem = WorldMemory.getInstance();
            // Only item ids are remembered here, without counts, unlike the "countx id" entries
            // other methods write.
            mem.rememberChest(pos, new ArrayList<>(contents.keySet()));
            // Copying stops after the chest that brings the total to 500 or more: chests of 300
            // and 250 are both kept and a third is dropped.
            if (totalItemsScanned >= MAX_ITEMS_SCANNED) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_CHESTS: Hit item limit (" + MAX_ITEMS_SCANNED + "), stopping scan");
                break;
            }
        }

        // Clearing the flag here allows the next scan, including the rescan that
        // finalizeFullOrganize runs.
        chestScanPending = false;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_CHESTS: Found " + result.size() + " chests (max " + maxChests + ") in " + radius + "-block radius, ~" + totalItemsScanned + " items");
        return result;
    }

    /**
     * Tick-based full chest organize: executes one move at a time.
     * Phase 0: walk to source chest, pull items into inventory.
     * Phase 1: walk to dest chest, deposit items from inventory.
     */
    public void doFullOrganize(class_310 client, CompanionEntity companion) {
        // A missing or used-up plan goes straight to finalizeFullOrganize, which clears the flag.
        if (organizeMovePlan == null || organizeMoveIndex >= organizeMovePlan.size()) {
            finalizeFullOrganize(client, companion);
            return;
        }

        TaskExecutor.ChestMove move = organizeMovePlan.get(organizeMoveIndex);

        // Each move takes at least two calls, pickup then deposit; phase values other than 0 or 1
        // do nothing.
        if (organizePhase == 0) { // Pickup phase
            doFullOrganizePickup(client, companion, move);
        } else if (organizePhase == 1) { // Deposit phase
            doFullOrganizeDeposit(client, companion, move);
        }
    }

    /**
     * Phase 0 of full chest organize: walk to source chest and pickup items.
     */
    public void doFullOrganizePickup(class_310 client, CompanionEntity companion, TaskExecutor.ChestMove move) {
        CompanionInventory inventory = ctx.getInventory();
        // Moves from the inventory need no pickup and switch to the deposit phase in the same
        // tick, without walking.
        if (move.source() == null) {
            // Inventory-to-chest: skip pickup, go straight to deposit
            organizePhase = 1;
            return;
        }

        organizeSourceChest = move.source();
        double dist = companion.getPos().method_1022(class_243.method_24953(organizeSourceChest));
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(organizeSourceChest), 0.22f, client.field_1687);
            companion.setStatusText("Going to pickup " + move.itemName() + "...");
            return;
        }

        ctx.systemSmoothFaceBlock(companion, organizeSourceChest);
        companion.setStatusText("Picking up " + move.itemName() + "...");

        // Pull items from source chest
        autoStackChest(client, organizeSourceChest, false);
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        // The pull is only queued here; the phase switch at the end of this method happens in the
        // same tick, before the items arrive.
        if (serverWorld != null) {
            class_2338 srcPos = organizeSourceChest;
            // Matching is exact id equality, unlike the substring matching used by deposit and
            // withdraw.
            String itemName = move.itemName().toLowerCase();
            int wantCount = move.count();
            String itemLower = itemName;
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(srcPos);
                if (blockEntity instanceof class_1263 chestInv) {
                    int taken = 0;
                    // Takes up to the planned count: wanting 30 from slots of 20 and 16 takes 20,
                    // then 10, leaving 6 in the second slot.
                    for (int i = 0; i < chestInv.method_5439() && taken < wantCount; i++) {
                        class_1799 stack = chestInv.method_5438(i);
                        if (stack.method_7960()) continue;
                        String stackName = NovaWorldUtils.itemId(stack);
                        if (stackName.equals(itemLower)) {
                            int takeCount = Math.min(stack.method_7947(), wantCount - taken);
                            class_1799 toAdd = stack.method_7972();
                            toAdd.method_7939(takeCount);
                            // Items are handed to insertOrDrop with the cached companion and then
                            // removed from the chest stack, whatever the inventory's free space.
                            inventory.insertOrDrop(toAdd, ctx.getCachedCompanion());
                            stack.method_7934(takeCount);
                            taken += takeCount;
                        }
                    }
                    chestInv.method_5431();
                }
            });
        }

        // Advance to phase 1
        organizePhase = 1;
    }

    /**
     * Phase 1 of full chest organize: walk to dest chest and deposit items.
     */
    public void doFullOrganizeDeposit(class_310 client, CompanionEntity companion, TaskExecutor.ChestMove move) {
        CompanionInventory inventory = ctx.getInventory();
        // The destination is recorded for resetState; arrival uses the same 2.5-block rule.
        organizeDestChest = move.dest();
        double dist = companion.getPos().method_1022(class_243.method_24953(organizeDestChest));
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(organizeDestChest), 0.22f, client.field_1687);
            companion.setStatusText("Going to deposit " + move.itemName() + "...");
            return;
        }

        ctx.systemSmoothFaceBlock(companion, organizeDestChest);
        companion.setStatusText("Depositing " + move.itemName() + "...");
        autoStackChest(client, organizeDestChest, false);
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld != null) {
            class_2338 destPos = organizeDestChest;
            String itemName = move.itemName().toLowerCase();
            String itemLower = itemName;
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(destPos);
                if (blockEntity instanceof class_1263 destInv) {
                    // Every inventory stack with the move's item id is deposited, not just the
                    // planned count, so an earlier move of the same item can leave nothing for
                    // later ones.
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        String stackName = NovaWorldUtils.itemId(stack);
                        if (stackName.equals(itemLower)) {
                            class_1799 toInsert = stack.method_7972();
                            class_1799 leftover = insertIntoChest(destInv, toInsert);
                            if (leftover.method_7960()) {
                                inventory.clearSlot(i);
                            } else {
                                inventory.setStack(i, leftover);
                            }
                        }
                    }
                    destInv.method_5431();
                }
            });
        }

        // Index and phase advance on submission, so the next move starts on the following tick.
        organizeMoveIndex++;
        organizePhase = 0;
    }

    /**
     * Final step of full chest organize: re-scan, verify, and report.
     */
    public void finalizeFullOrganize(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // Plan state is cleared before the rescan, so an early return without a player still ends
        // the organize.
        fullOrganizePending = false;
        organizeMovePlan = null;
        organizeMoveIndex = 0;
        organizePhase = 0;
        // Re-scan and verify the grand total against organizeBeforeTotal
        if (client.field_1724 == null) return;
        class_2338 center = companion.method_24515();
        // Re-scan all chests AND inventory to get final totals
        Map<class_2338, Map<String, Integer>> finalChests = scanAllNearbyChests(client, center, 8, 20);
        Map<String, Integer> finalTotals = new LinkedHashMap<>();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            String n = NovaWorldUtils.itemId(s);
            finalTotals.put(n, finalTotals.getOrDefault(n, 0) + s.method_7947());
        }
        for (Map<String, Integer> contents : finalChests.values()) {
            for (Map.Entry<String, Integer> e : contents.entrySet()) {
                finalTotals.put(e.getKey(), finalTotals.getOrDefault(e.getKey(), 0) + e.getValue());
            }
        }
        int finalTotal = finalTotals.values().stream().mapToInt(Integer::intValue).sum();
        // Only grand sums are compared: 500 before and 500 after passes even if item types
        // shifted, while items still in transit or a timed-out scan show up as a mismatch.
        boolean verifyOk = (finalTotal == organizeBeforeTotal);
        StringBuilder msg = new StringBuilder();
        msg.append("Finished organizing! ");
        msg.append("Organized ").append(finalChests.size()).append(" chests with ");
        msg.append(finalTotals.size()).append(" item types. ");
        msg.append("Total: ").append(finalTotal).append(" items");
        if (!verifyOk) {
            // On a mismatch the earlier total is appended to the spoken message.
            msg.append(" [VERIFY FAILED: was ").append(organizeBeforeTotal).append("]");
        }
        HudMessageManager.addHudMessage(msg.toString(), HudMessageManager.MessageType.SPOKEN);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FULL_ORGANIZE: Complete. Before=" + organizeBeforeTotal + " After=" + finalTotal + " Verify=" + verifyOk);
    }


    /**
     * Tick pending chest retrieval — walk to chest and take matching items.
     */
    public void doRetrieve(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // A missing target or player ends the retrieve without a message.
        if (retrieveChestPos == null || client.field_1724 == null) {
            retrievePending = false;
            return;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(retrieveChestPos));
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(retrieveChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Going to chest...");
            return;
        }

        // Close enough - retrieve items
        ctx.systemSmoothFaceBlock(companion, retrieveChestPos);
        companion.setStatusText("Retrieving items...");

        // Pre-retrieve: merge partial stacks in the chest
        if (retrieveCooldown == 0) {
            // Stacking runs only on the first tick at the chest, before the transfer is queued.
            autoStackChest(client, retrieveChestPos, true);
        }

        // After queuing, ticks are counted: set to 1 on submission, it passes 5 five ticks later,
        // then the state clears and the companion switches to FOLLOWING.
        if (retrieveCooldown > 0) {
            retrieveCooldown++;
            if (retrieveCooldown > 5) {
                retrievePending = false;
                retrieveChestPos = null;
                retrieveItemName = null;
                retrieveCount = 0;
                retrieveCooldown = 0;
                ctx.setMode(BehaviorMode.FOLLOWING);
                companion.setStatusText("Got it! Coming back!");
            }
            return;
        }

        // Server-side retrieve: find matching items in chest, move to companion
        // inventory
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld != null) {
            class_2338 pos = retrieveChestPos;
            // A null item name takes every stack; otherwise the item id must contain the name
            // (one-way substring).
            String searchName = retrieveItemName != null ? retrieveItemName.toLowerCase() : null;
            int wantCount = retrieveCount;
            // Set before submitting so the next tick enters the counting branch instead of queuing
            // again.
            retrieveCooldown = 1; // Set cooldown so we don't re-enter
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof class_1263 chestInv) {
                    int totalTaken = 0;
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 stack = chestInv.method_5438(i);
                        if (stack.method_7960())
                            continue;
                        String name = NovaWorldUtils.itemId(stack);
                        if (searchName == null || name.contains(searchName)) {
                            class_1799 toTake = stack.method_7972();
                            // The copy is clamped to what is still wanted: wanting 10 with 4
                            // already taken, a 64 stack offers 6.
                            if (wantCount > 0 && totalTaken + toTake.method_7947() > wantCount) {
                                toTake.method_7939(wantCount - totalTaken);
                            }
                            // Only the amount the inventory accepted is removed from the chest,
                            // using the leftover's count to find it.
                            class_1799 leftover = inventory.insert(toTake);
                            int taken = toTake.method_7947() - leftover.method_7947();
                            if (taken > 0) {
                                stack.method_7934(taken);
                                if (stack.method_7960())
                                    chestInv.method_5447(i, class_1799.field_8037);
                                totalTaken += taken;
                            }
                            // Stops when the target count is met or the inventory reports full.
                            if (wantCount > 0 && totalTaken >= wantCount)
                                break;
                            if (inventory.isFull())
                                break;
                        }
                    }
                    chestInv.method_5431();
                    // Update WorldMemory so chest inventory doesn't go stale
                    List<String> itemList = new ArrayList<>();
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 s = chestInv.method_5438(i);
                        if (!s.method_7960()) {
                            String name = NovaWorldUtils.itemId(s);
                            itemList.add(s.method_7947() + "x " + name);
                        }
                    }
                    WorldMemory.getInstance().rememberChest(pos, itemList);
                    int finalTaken = totalTaken;
                    String searchLabel = searchName != null ? searchName.replace("_", " ") : "items";
                    String nickname = WorldMemory.getInstance().getChestNickname(pos);
                    String chestLabel = nickname != null ? "\"" + nickname + "\"" : "the chest";
                    // Messages are posted through client.execute so they run on the game thread,
                    // and are skipped if the player is gone by then.
                    client.execute(() -> {
                        if (client.field_1724 == null) return;
                        String cName = PriviZaClient.cfg().companionName;
                        if (finalTaken > 0) {
                            HudMessageManager.addHudMessage(cName + " took "
                                            + finalTaken + "x " + searchLabel + " from " + chestLabel + "!",
                                    HudMessageManager.MessageType.SPOKEN);
                        } else {
                            HudMessageManager.addHudMessage(cName
                                            + " couldn't find any " + searchLabel + " in " + chestLabel + ".",
                                    HudMessageManager.MessageType.SPOKEN);
                        }
                    });
                } else {
                    // Chunk unloaded or wrong block — inform player
                    String beClass = blockEntity == null ? "null (chunk unloaded?)"
                            : blockEntity.getClass().getSimpleName();
                    NovaLogger.debugLog("RETRIEVE_FAIL: BlockEntity at " + pos.method_23854() + " is not Inventory — " + beClass);
                    class_310.method_1551().execute(() -> {
                        HudMessageManager.addHudMessage("I couldn't access that chest to retrieve from! (" + beClass + ")",
                                HudMessageManager.MessageType.CRITICAL);
                    });
                }
            });
        } else {
            // Multiplayer fallback
            retrievePending = false;
            // Without a server world the request is dropped at once and the player is told
            // retrieval needs singleplayer.
            retrieveChestPos = null;
            retrieveItemName = null;
            retrieveCount = 0;
            retrieveCooldown = 0;
            if (client.field_1724 != null)
                HudMessageManager.addHudMessage(
                        PriviZaClient.cfg().companionName + " can only retrieve from chests in singleplayer!",
                        HudMessageManager.MessageType.SPOKEN);
        }
    }

    /**
     * Take snapshot of inventory before a task starts, for return-unused tracking.
     */
    public void snapshotInventoryForReturn(class_2338 chestPos) {
        CompanionInventory inventory = ctx.getInventory();
        // snapshotCarry's map is the baseline getNewItemsSince compares against when the task
        // ends.
        this.preTaskSnapshot = inventory.snapshotCarry();
        this.sourceChestPos = chestPos;
        // chestPos must not be null when debug logging is on, because method_23854 is called on
        // it.
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("RETURN_UNUSED: Snapshot taken, source chest at " + chestPos.method_23854());
    }

    /**
     * Mark that items should be returned after the current task.
     */
    public void triggerReturnUnused() {
        CompanionInventory inventory = ctx.getInventory();
        // Needs both a snapshot and a source chest; otherwise nothing is armed.
        if (preTaskSnapshot == null || sourceChestPos == null)
            return;
        Map<class_1792, Integer> newItems = inventory.getNewItemsSince(preTaskSnapshot);
        // Nothing gained since the snapshot clears the tracking, so shouldAutoReturnUnused becomes
        // false.
        if (newItems.isEmpty()) {
            NovaLogger.debugLog("RETURN_UNUSED: No new items since snapshot, nothing to return");
            preTaskSnapshot = null;
            sourceChestPos = null;
            return;
        }
        // Arms doReturnUnused; the snapshot is kept so doReturnUnused can recompute what to return
        // once it reaches the chest.
        returnChestPos = sourceChestPos;
        returnUnusedPending = true;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("RETURN_UNUSED: Will return " + newItems.size() + " item types to " + returnChestPos.method_23854());
    }

    /**
     * Tick pending return of unused items.
     */
    public void doReturnUnused(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // Clear preTaskSnapshot when there is nothing to return to
        if (returnChestPos == null || client.field_1724 == null || preTaskSnapshot == null) {
            returnUnusedPending = false;
            returnChestPos = null;
            preTaskSnapshot = null;
            return;
        }

        // Walk to return chest (same as retrieve — 2.5 block threshold)
        double dist = companion.getPos().method_1022(class_243.method_24953(returnChestPos));
        if (dist > 2.5) {
            ctx.moveTo(companion, class_243.method_24953(returnChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Returning items...");
            return;
        }

        // Reached chest — return unused items
        ctx.systemSmoothFaceBlock(companion, returnChestPos);
        companion.setStatusText("Putting back...");

        // New items are recomputed on arrival, so items used up during the walk are not returned.
        Map<class_1792, Integer> newItems = inventory.getNewItemsSince(preTaskSnapshot);

        // Use server-side inventory access when available (consistent with retrieve)
        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld != null) {
            class_2338 pos = returnChestPos;
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof class_1263 chestInv) {
                    int returned = 0;
                    // Per-item insert check detects a full chest
                    for (Map.Entry<class_1792, Integer> entry : newItems.entrySet()) {
                        class_1792 item = entry.getKey();
                        // toReturn is the gain since the snapshot: 10 cobblestone before and 40
                        // now returns up to 30.
                        int toReturn = entry.getValue();
                        // Find items in inventory
                        for (int i = 0; i < inventory.size() && toReturn > 0; i++) {
                            class_1799 s = inventory.getStack(i);
                            if (s.method_7960() || s.method_7909() != item)
                                continue;
                            int take = Math.min(s.method_7947(), toReturn);
                            // A fresh stack of the plain item is inserted, so components on the
                            // inventory stack are not carried into the chest.
                            class_1799 toInsert = new class_1799(item, take);
                            class_1799 leftover = insertIntoChest(chestInv, toInsert);
                            boolean inserted = leftover.method_7960() || leftover.method_7947() < take;
                            // If nothing fit, the chest-full warning tick is set and the loop
                            // moves on to the next item.
                            if (!inserted) {
                                chestFullWarningTick = ctx.getGlobalTick();
                                break;
                            }
                            int actualReturned = take - (leftover.method_7960() ? 0 : leftover.method_7947());
                            // The inventory stack is shrunk in place by the amount that went in.
                            s.method_7934(actualReturned);
                            if (s.method_7960())
                                inventory.clearSlot(i);
                            toReturn -= actualReturned;
                            returned += actualReturned;
                        }
                    }
                    chestInv.method_5431();
                    // Update WorldMemory
                    List<String> itemList = new ArrayList<>();
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 s = chestInv.method_5438(i);
                        if (!s.method_7960()) {
                            String name = NovaWorldUtils.itemId(s);
                            itemList.add(s.method_7947() + "x " + name);
                        }
                    }
                    WorldMemory.getInstance().rememberChest(pos, itemList);
                    int totalReturned = returned;
                    client.execute(() -> {
                        if (client.field_1724 != null && totalReturned > 0) {
                            HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " returned "
                                    + totalReturned + " unused items to the chest.", HudMessageManager.MessageType.SPOKEN);
                        }
                    });
                } else {
                    String beClass = blockEntity == null ? "null (chunk unloaded?)"
                            : blockEntity.getClass().getSimpleName();
                    NovaLogger.debugLog("RETURN_UNUSED_FAIL: BlockEntity at " + pos.method_23854() + " is not Inventory — " + beClass);
                }
            });
        }
        // The counter rises on every tick at the chest, and the lambda is submitted again on each
        // of those ticks; after the sixth tick all return state, including sourceChestPos, is
        // cleared.
        returnUnusedCooldown++;
        if (returnUnusedCooldown > 5) {
            returnUnusedPending = false;
            returnChestPos = null;
            preTaskSnapshot = null;
            sourceChestPos = null;
            returnUnusedCooldown = 0;
            NovaLogger.debugLog("RETURN_UNUSED: Done returning items");
        }
    }

    /**
     * Request permission from the player to take items from their chest.
     * Chests that WorldMemory marks as free-take are accessed without asking.
     */
    public void requestChestPermission(class_2338 chestPos, String itemName, int count) {
        // Check if NOVA owns this chest — if so, just take items freely
        WorldMemory mem = WorldMemory.getInstance();
        // Free-take chests skip the prompt: retrieval starts and the snapshot is taken
        // immediately, and no permission fields are set.
        if (mem.canFreeTake(chestPos)) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PERMISSION: Auto-granted — chest at " + chestPos.method_23854() + " is Nova's (free-take)");
            startRetrieveFromChest(chestPos, itemName, count);
            snapshotInventoryForReturn(chestPos);
            return;
        }
        this.permissionChestPos = chestPos;
        this.permissionItemName = itemName;
        this.permissionItemCount = count;
        this.chestPermissionPending = true;
        // This tick starts the 600-tick window that checkPermissionTimeout enforces.
        this.permissionRequestTick = ctx.getGlobalTick();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PERMISSION: Requesting permission to take " + count + "x " + itemName + " from chest at " + chestPos.method_23854());
    }

    /**
     * Player granted permission to take items from chest.
     */
    public void grantChestPermission() {
        // Ignored unless a request is waiting and has a chest.
        if (!chestPermissionPending || permissionChestPos == null)
            return;
        NovaLogger.debugLog("PERMISSION: Granted — starting retrieval");
        startRetrieveFromChest(permissionChestPos, permissionItemName, permissionItemCount);
        // Retrieval and the return snapshot start together, so unused items can go back to the
        // same chest after the task.
        snapshotInventoryForReturn(permissionChestPos);
        // Item name and count stay set until the next request or a deny overwrites them.
        chestPermissionPending = false;
        permissionChestPos = null;
    }

    /**
     * Player denied permission to take items from chest.
     */
    public void denyChestPermission() {
        NovaLogger.debugLog("PERMISSION: Denied by player");
        chestPermissionPending = false;
        permissionChestPos = null;
        permissionItemName = null;
        permissionItemCount = 0;
    }

    /**
     * Returns true if Nova is waiting for permission to access a chest.
     */
    public boolean isPermissionPending() {
        return chestPermissionPending;
    }

    /**
     * Returns true if the chest full warning should be displayed.
     */
    public boolean isChestFullWarning() {
        // Zero means never triggered; triggered at tick 1000, the warning shows through tick 1079.
        return chestFullWarningTick > 0 && (ctx.getGlobalTick() - chestFullWarningTick < CHEST_FULL_WARNING_DURATION);
    }

    /**
     * Sets the chest full warning tick to the current global tick.
     */
    public void triggerChestFullWarning() {
        chestFullWarningTick = ctx.getGlobalTick();
    }

    /**
     * Reset retrieve and full-organize state.
     */
    public void resetState() {
        // Covers retrieve and full organize only; deposit, simple organize, withdrawal, permission
        // and return-unused fields are untouched.
        retrievePending = false;
        retrieveChestPos = null;
        retrieveItemName = null;
        retrieveCount = 0;
        retrieveCooldown = 0;
        fullOrganizePending = false;
        organizeMovePlan = null;
        organizeMoveIndex = 0;
        organizePhase = 0;
        organizeSourceChest = null;
        organizeDestChest = null;
        organizeBeforeTotal = 0;
    }

    /**
     * Reset per-mode state (auto-deposit state that must be cleared on mode
     * change).
     */
    public void resetOnModeChange() {
        // Also drops a pending auto-deposit and its chest, but keeps the saved mining state and
        // the auto-deposit cooldown.
        resetState();
        autoDepositPending = false;
        autoDepositChestPos = null;
    }

    /** 30 seconds at 20 TPS = 600 ticks. */
    private static final int PERMISSION_TIMEOUT_TICKS = 600;

    /** Ticks to wait after queuing a deposit before clearing state. */
    private static final int DEPOSIT_SETTLE_TICKS = 5;

    /**
     * Check if permission has timed out (30 seconds).
     * @param globalTick The current global tick.
     * @return true if permission timed out and was reset.
     */
    public boolean checkPermissionTimeout(long globalTick) {
        if (!chestPermissionPending)
            return false;
        // Strictly greater: a request made at tick 100 times out at tick 701 or later.
        if (globalTick - permissionRequestTick > PERMISSION_TIMEOUT_TICKS) {
            NovaLogger.debugLog("PERMISSION: Timed out after 30 seconds — cancelling");
            chestPermissionPending = false;
            permissionChestPos = null;
            permissionItemName = null;
            permissionItemCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Check if auto-return-unused should be triggered.
     * Returns true if a snapshot is active (items were tracked during a task).
     */
    public boolean shouldAutoReturnUnused() {
        // True from a snapshot until triggerReturnUnused finds nothing new or doReturnUnused
        // finishes.
        return preTaskSnapshot != null && sourceChestPos != null;
    }

    /**
     * Tick pending auto-deposit: walk to the chest, store non-essentials,
     * then restore the saved mining state and resume mining.
     */
    public void doAutoDeposit(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        // Without a target chest the auto-deposit is dropped and mining is not resumed.
        if (autoDepositChestPos == null) {
            autoDepositPending = false;
            return;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(autoDepositChestPos));
        if (dist > 2.5) {
            // Uses systemMoveTo, while the other walks in this class use moveTo.
            ctx.systemMoveTo(companion, class_243.method_24953(autoDepositChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Depositing...");
            return;
        }

        companion.triggerHandSwing();
        companion.setStatusText("Depositing items...");

        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        if (serverWorld != null) {
            class_2338 pos = autoDepositChestPos;
            // The log fires only on the first arrival tick, while the counter is still 0.
            if (autoDepositCooldown == 0) {
                NovaLogger.debugLog("AUTO_DEPOSIT: At chest, starting transfer...");
            }
            // A transfer is queued on every tick at the chest until the counter passes 5, so later
            // runs pick up anything an earlier one left.
            TaskExecutor.serverExecute(client, () -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof class_1263 chestInv) {
                    int deposited = 0;
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        // Uses TaskExecutor.isEssentialItem, not this class's method, and also
                        // keeps protected items.
                        if (stack.method_7960() || TaskExecutor.isEssentialItem(stack)
                                || inventory.isProtectedItem(stack))
                            continue;
                        class_1799 toInsert = stack.method_7972();
                        class_1799 leftover = insertIntoChest(chestInv, toInsert);
                        // On a partial insert the leftover is written back: offering 64 with 50
                        // fitting leaves 14.
                        boolean inserted = leftover.method_7960() || leftover.method_7947() < stack.method_7947();
                        if (inserted) {
                            if (leftover.method_7960()) {
                                inventory.clearSlot(i);
                            } else {
                                inventory.setStack(i, leftover);
                            }
                            deposited++;
                        }
                    }
                    chestInv.method_5431();
                    int finalDeposited = deposited;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("AUTO_DEPOSIT: Deposited " + finalDeposited
                            + " stacks into chest (kept essentials)");
                    // Update WorldMemory
                    List<String> itemList = new ArrayList<>();
                    for (int i = 0; i < chestInv.method_5439(); i++) {
                        class_1799 s = chestInv.method_5438(i);
                        if (!s.method_7960())
                            itemList.add(s.method_7947() + "x " + NovaWorldUtils.itemId(s));
                    }
                    WorldMemory.getInstance().rememberChest(pos, itemList);
                }
            });
        }

        // Finishes after the sixth tick at the chest, counting from zero.
        autoDepositCooldown++;
        if (autoDepositCooldown > 5) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("AUTO_DEPOSIT: Done depositing, returning to mining at "
                    + (savedMiningPos != null ? savedMiningPos.method_23854() : "current"));
            autoDepositPending = false;
            autoDepositChestPos = null;
            autoDepositCooldown = 0;
            // Restore the mining position and tunnel state saved before the trip
            if (savedMiningPos != null) {
                // The companion is placed directly at the centre of the saved block, then the
                // tunnel phase, direction and target are handed back to the mining system.
                companion.method_5814(savedMiningPos.method_10263() + 0.5, savedMiningPos.method_10264(),
                        savedMiningPos.method_10260() + 0.5);
                tasks.getMiningSystem().setTunnelPhase(savedTunnelPhase);
                tasks.getMiningSystem().setTunnelDir(savedTunnelDir);
                tasks.getMiningSystem().setTunnelTarget(savedTunnelTarget);
            }
            // Saved state returns to its defaults, with phase -1, whether or not a position was
            // saved.
            savedMiningPos = null;
            savedTunnelPhase = -1;
            savedTunnelDir = null;
            savedTunnelTarget = null;
            // The mode switches back to MINING even when no mining position was saved.
            ctx.setMode(BehaviorMode.MINING);
            companion.setStatusText("Back to mining!");
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("Dropped off my haul! Back to mining!",
                        HudMessageManager.MessageType.SPOKEN);
            }
        }
    }

    public Map<class_1792, Integer> getPreTaskSnapshot() { return preTaskSnapshot; }
    public void setPreTaskSnapshot(Map<class_1792, Integer> v) { this.preTaskSnapshot = v; }

    public Map<String, Integer> getOrganizeGrandTotals() { return organizeGrandTotals; }

    // ── Auto-deposit state ──────────────────────────────────────

    private boolean autoDepositPending = false;
    /**
     * Chest chosen for the auto-deposit trip; null makes doAutoDeposit drop the trip.
     */
    private class_2338 autoDepositChestPos = null;
    /**
     * Mining state saved before the trip and restored by doAutoDeposit; phase -1 and null values
     * mean nothing was saved.
     */
    private class_2338 savedMiningPos = null;
    private int savedTunnelPhase = -1;
    private class_2350 savedTunnelDir = null;
    private class_2338 savedTunnelTarget = null;
    private boolean autoDepositDisabled = false;
    /**
     * Ticks spent at the chest during an auto-deposit; doAutoDeposit resets it after passing 5.
     */
    private int autoDepositCooldown = 0;

    public boolean isAutoDepositPending() { return autoDepositPending; }
    public void setAutoDepositPending(boolean v) { this.autoDepositPending = v; }

    public boolean isAutoDepositDisabled() { return autoDepositDisabled; }
    public void setAutoDepositDisabled(boolean disabled) { this.autoDepositDisabled = disabled; }

    public class_2338 getAutoDepositChestPos() { return autoDepositChestPos; }
    public void setAutoDepositChestPos(class_2338 pos) { this.autoDepositChestPos = pos; }

    public int getAutoDepositCooldown() { return autoDepositCooldown; }
    public void setAutoDepositCooldown(int cd) { this.autoDepositCooldown = cd; }

    // Mining state save/restore
    public class_2338 getSavedMiningPos() { return savedMiningPos; }
    public void setSavedMiningPos(class_2338 pos) { this.savedMiningPos = pos; }
    public int getSavedTunnelPhase() { return savedTunnelPhase; }
    public void setSavedTunnelPhase(int phase) { this.savedTunnelPhase = phase; }
    public class_2350 getSavedTunnelDir() { return savedTunnelDir; }
    public void setSavedTunnelDir(class_2350 dir) { this.savedTunnelDir = dir; }
    public class_2338 getSavedTunnelTarget() { return savedTunnelTarget; }
    public void setSavedTunnelTarget(class_2338 pos) { this.savedTunnelTarget = pos; }

    // ── Helpers ──────────────────────────────────────────

    /**
     * Insert an ItemStack into a chest, merging with existing stacks first, then filling empty slots.
     * Uses the max stack size for correct stacking limits (16 for ender pearls, etc.).
     * Only merges stacks with the same item and components.
     * Returns leftover (empty stack if fully inserted).
     */
    private class_1799 insertIntoChest(class_1263 chestInv, class_1799 toInsert) {
        // Try to merge into existing stacks of the same item type
        for (int j = 0; j < chestInv.method_5439(); j++) {
            // The first pass merges into every compatible partial stack in slot order;
            // method_31577 decides compatibility.
            class_1799 existing = chestInv.method_5438(j);
            if (!existing.method_7960() && class_1799.method_31577(existing, toInsert)) {
                // Free space uses the existing stack's own maximum: 60 of 64 leaves 4.
                int space = existing.method_7914() - existing.method_7947();
                int transfer = Math.min(space, toInsert.method_7947());
                if (transfer > 0) {
                    existing.method_7933(transfer);
                    toInsert.method_7934(transfer);
                    // Returns as soon as the offered stack is used up.
                    if (toInsert.method_7960()) return class_1799.field_8037;
                }
            }
        }
        // Fill empty slots with entire stack (up to max count)
        for (int j = 0; j < chestInv.method_5439(); j++) {
            // Whatever is left goes into the first empty slot as a single stack; after 4 of 10
            // merge, the other 6 land here.
            if (chestInv.method_5438(j).method_7960()) {
                chestInv.method_5447(j, toInsert.method_7972());
                return class_1799.field_8037;
            }
        }
        // The leftover is the object passed in, already shrunk by any merges, so callers compare
        // its count with what they offered.
        return toInsert; // Chest full
    }

    /**
     * Find a chest block near the given position (within ~12D, ~4Y).
     * Caches result for 200 ticks to avoid repeated searches.
     */
    public class_2338 findNearestChest(class_638 world, class_2338 center) {
        SpatialCache scanCache = tasks.getScanCache();
        long globalTick = tasks.getGlobalTick();
        // Reuses the cached answer when isCacheValid accepts the tick, cooldown and position and
        // the cache has been filled.
        if (scanCache.isCacheValid(globalTick, scanCache.lastChestScanTick, SpatialCache.CHEST_SCAN_COOLDOWN,
                scanCache.lastChestScanPos, center)) {
            if (scanCache.chestCacheValid) {
                // A cached null is returned as well, meaning the last scan found no chest.
                return scanCache.cachedNearestChest;
            }
        }
        // Break early once a chest within 3 blocks is found.
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        // Covers x and z from -12 to 12 and y from -4 to 4, 25 by 25 by 9 = 5625 positions,
        // keeping the smallest squared distance.
        searchLoop:
        for (int x = -12; x <= 12; x++) {
                for (int y = -4; y <= 4; y++) {
                        for (int z = -12; z <= 12; z++) {
                                class_2338 p = center.method_10069(x, y, z);
                                // A block counts when it is in BlockCatalog.CHEST_BLOCKS, a
                                // different test from the four classes scanAllNearbyChests checks.
                                if (BlockCatalog.CHEST_BLOCKS.contains(world.method_8320(p).method_26204())) {
                                        double d = center.method_10262(p);
                                        if (d < bestD) { bestD = d; best = p; }
                                        // A squared distance below 9 means closer than 3 blocks
                                        // and ends the search at once, even if a nearer chest
                                        // would come later in loop order.
                                        if (bestD < 9) break searchLoop; // within 3 blocks — early exit
                                }
                        }
                }
        }
        // The result and scan position are stored whether or not a chest was found, so a miss is
        // cached too.
        scanCache.cachedNearestChest = best;
        scanCache.chestCacheValid = true;
        scanCache.lastChestScanTick = globalTick;
        scanCache.lastChestScanPos = center.method_10062();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SCAN_CACHE: Chest scan at " + center.method_23854()
                + " — result=" + (best != null ? best.method_23854() : "none"));
        return best;
    }
}
