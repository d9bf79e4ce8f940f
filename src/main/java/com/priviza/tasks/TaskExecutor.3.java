package com.priviza.tasks;

import com.priviza.ai.AIDecision;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;

public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private boolean staying   = false;

    // Mining wood state
    private net.minecraft.class_2338 miningTarget = null;
    private boolean miningWood = false;
    private String targetLogType = null;
    private int miningTicks = 0;
    private List<class_2338> currentTreeLogs = new ArrayList<>();
    private int currentTreeIndex = 0;
    private int treesChopped = 0;
    private int totalLogsChopped = 0;
    private int treeLimit = 0;
    private int logBlockLimit = 0;
    private class_2338 treeBasePos = null;
    private class_243 woodSearchTarget = null;
    private int woodSearchTimeout = 0;
    private int noTreeFoundTicks = 0;

    // Scaffold placed while mining, and its cleanup state
    private final List<class_2338> scaffoldBlocks = new ArrayList<>();
    /**
     * This list is cleared together with scaffoldBlocks.
     */
    private final List<class_2248> scaffoldBlockTypes = new ArrayList<>();
    private boolean cleaningScaffold = false;
    private int scaffoldCleanIndex = 0;
    private class_2338 lastStuckLogPos = null;
    private int logStuckTicks = 0;

    // Deposit to chest state
    private boolean depositPending = false;
    private net.minecraft.class_2338 chestPos = null;
    private int depositCooldown = 0;
    private String depositSpecificItem = null;

    // Retrieve from chest state
    private boolean retrievePending = false;
    private net.minecraft.class_2338 retrieveChestPos = null;
    private String retrieveItemName = null;
    private int retrieveCount = 0;
    private int retrieveCooldown = 0;

    // Auto-organize state - multi-chest sorting
    private boolean organizePending = false;
    private List<Map.Entry<net.minecraft.class_2338, List<Integer>>> organizeQueue = null;
    private int organizeQueueIndex = 0;
    private int organizeCooldown = 0;

    // Full organize - moves items from the inventory and nearby chests into their matching remembered chests
    private boolean fullOrganizePending = false;

    // Each move: take a quantity from one source (chest or companion inventory)
    // into one destination chest.
    private static class ChestMove {
        net.minecraft.class_2338 source;  // null = from companion inventory
        net.minecraft.class_2338 dest;    // destination chest
        String itemName;
        int count;
        ChestMove(net.minecraft.class_2338 source, net.minecraft.class_2338 dest, String itemName, int count) {
            this.source = source;
            this.dest = dest;
            this.itemName = itemName;
            this.count = count;
        }
        @Override public String toString() {
            // Example output: "12x oak_log [INV -> <dest position>]".
            return count + "x " + itemName + " [" + (source == null ? "INV" : source.method_23854()) + " -> " + dest.method_23854() + "]";
        }
    }
    private List<ChestMove> organizeMovePlan = null;
    private int organizeMoveIndex = 0;
    private int organizePhase = 0;
    private int organizeBeforeTotal = 0;
    private Map<String, Integer> organizeGrandTotals = null;
    private class_2338 sourceChestPos = null;
    volatile boolean pendingScanHouse = false;

    private final CompanionInventory inventory = new CompanionInventory();
    private float breakProgress = 0.0F;
    private boolean breakStarted = false;
    private boolean singleTargetMode = false;

    /**
     * A null decision is ignored. The mode, and the companion's mode, change only when an action
     * is present.
     */
    public void applyDecision(AIDecision d, class_310 client, CompanionEntity companion) {
        if (d == null) return;
        // If mining or cleaning scaffold is active, only allow MINE - block new AI tasks
        if ((miningWood || cleaningScaffold) && d.action != null && !"MINE".equals(d.action)) return;

        if (d.action != null) {
            mode = switch (d.action) {
                // Only FOLLOW clears staying. Every other action leaves it as it was.
                case "FOLLOW" -> { staying = false; yield BehaviorMode.FOLLOWING; }
                case "BUILD"  -> BehaviorMode.BUILDING;
                case "MINE"   -> BehaviorMode.MINING;
                case "FARM"   -> BehaviorMode.FARMING;
                case "FIGHT"  -> BehaviorMode.COMBAT;
                case "DEFEND" -> BehaviorMode.DEFENDING;
                case "EXPLORE"-> BehaviorMode.EXPLORING;
                // The flag is volatile, so this write is visible to any thread that reads it.
                case "SCAN"   -> { pendingScanHouse = true; yield BehaviorMode.IDLE; }
                default       -> BehaviorMode.IDLE;
            };
            companion.setMode(mode);
        }
        if (d.status != null) companion.setStatusText(d.status);
        // The literal text "null" is treated the same as no emote.
        if (d.emote != null && !d.emote.isEmpty() && !d.emote.equals("null")) companion.setEmote(d.emote);
        // A MINE decision with all three coordinates zero keeps the previous miningTarget instead
        // of targeting the origin.
        if ("MINE".equals(d.action) && (d.targetX != 0 || d.targetY != 0 || d.targetZ != 0)) {
            miningTarget = new net.minecraft.class_2338(d.targetX, d.targetY, d.targetZ);
        }
    }

    // Set mining mode
    public void setMineWood(boolean wood) {
        // Stopping resets all counters and targets but keeps the scaffold lists for cleanup.
        if (!wood) {
            // Stop everything immediately
            miningWood = false;
            miningTarget = null;
            // Reset breaking progress right away
            breakProgress = 0f;
            breakStarted = false;
            totalLogsChopped = 0;
            treesChopped = 0;
            treeLimit = 0;
            logBlockLimit = 0;
            singleTargetMode = false;
            // Clear target tracking
            targetLogType = null;
            currentTreeLogs.clear();
            currentTreeIndex = 0;
            treeBasePos = null;
            woodSearchTarget = null;
            noTreeFoundTicks = 0;
            woodSearchTimeout = 0;
            logStuckTicks = 0;
            lastStuckLogPos = null;
            // Start scaffold cleanup
            if (!scaffoldBlocks.isEmpty()) {
                cleaningScaffold = true;
                // Cleanup walks the list from the newest block back to the first.
                scaffoldCleanIndex = scaffoldBlocks.size() - 1; // start from the last placed block
            }
            // Drop to neutral mode
            if (mode == BehaviorMode.MINING) mode = BehaviorMode.FOLLOWING;
        } else {
            // Start mining
            miningWood = true;
            miningTarget = null;
            miningTicks = 0;
            totalLogsChopped = 0;
            treesChopped = 0;
            treeLimit = 0;
            logBlockLimit = 0;
            breakProgress = 0f;
            breakStarted = false;
            // Reset ALL tracking fields for a clean start
            targetLogType = null;
            currentTreeLogs.clear();
            currentTreeIndex = 0;
            treeBasePos = null;
            woodSearchTarget = null;
            noTreeFoundTicks = 0;
            woodSearchTimeout = 0;
            logStuckTicks = 0;
            lastStuckLogPos = null;
            // Starting to mine cancels any cleanup in progress and forgets the scaffold positions.
            // Stopping keeps them so the cleanup can use them.
            scaffoldBlocks.clear();
            scaffoldBlockTypes.clear();
            cleaningScaffold = false;
            mode = BehaviorMode.MINING;
        }
    }

    // Deposit all companion inventory into the given chest
    public void startDepositToChest(net.minecraft.class_2338 pos) {
        // This replaces any deposit target already pending.
        chestPos = pos;
        depositPending = true;
        depositCooldown = 0;
        depositSpecificItem = null;
    }

    // Deposit only a specific item type into the given chest
    public void startDepositSpecificItem(net.minecraft.class_2338 pos, String itemKeyword) {
        chestPos = pos;
        depositPending = true;
        depositCooldown = 0;
        // The keyword is lowercased. Null means every item is deposited.
        depositSpecificItem = itemKeyword != null ? itemKeyword.toLowerCase() : null;
    }

// Auto-organize - builds a plan mapping chest positions to inventory slot indices.
// ONLY touches items in the COMPANION's inventory - chest contents are not moved.
// Returns a human-readable summary of what this run will organize, or null if nothing matches.
public String startOrganizeItems() {
    if (inventory.isEmpty()) return null;
    WorldMemory mem = WorldMemory.getInstance();
    java.util.Map<net.minecraft.class_2338, java.util.List<Integer>> plan = new java.util.LinkedHashMap<>();
    java.util.List<Integer> unmatched = new java.util.ArrayList<>();

    for (int i = 0; i < inventory.size(); i++) {
        net.minecraft.class_1799 stack = inventory.getStack(i);
        if (stack.method_7960()) continue;
        // Only the "minecraft:" prefix is removed, so "minecraft:oak_log" becomes "oak_log" and
        // other namespaces keep theirs.
        String itemName = stack.method_7909().toString().replace("minecraft:", "");
        String bestChestKey = mem.findBestChestForItem(itemName);
        if (bestChestKey != null) {
            net.minecraft.class_2338 cp = WorldMemory.parseChestKey(bestChestKey);
            if (cp != null) {
                // The plan stores slot indices rather than items. Chests are kept in the order
                // their first matching slot was found.
                plan.computeIfAbsent(cp, k -> new java.util.ArrayList<>()).add(i);
            } else {
                unmatched.add(i);
            }
        } else {
            unmatched.add(i);
        }
    }

    // Returns null when no slot has a chest, even if unmatched slots exist.
    if (plan.isEmpty()) return null;

    StringBuilder summary = new StringBuilder();
    for (java.util.Map.Entry<net.minecraft.class_2338, java.util.List<Integer>> entry : plan.entrySet()) {
        String nick = WorldMemory.getInstance().getChestNickname(entry.getKey());
        String label = nick != null ? nick : entry.getKey().method_23854();
        // Counts are slots, not item quantities. Two stacks of 64 logs count as 2 items.
        summary.append(entry.getValue().size()).append(" items to ").append(label).append(", ");
    }
    if (unmatched.size() > 0) summary.append(unmatched.size()).append(" items have no matching chest");

    organizeQueue = new java.util.ArrayList<>(plan.entrySet());
    organizeQueueIndex = 0;
    organizePending = true;
    organizeCooldown = 0;

    debugLog("ORGANIZE: Plan \u2014 " + summary);
    // The trailing ", " is stripped only from the returned text. The debug log keeps it. An
    // example result is "3 items to Logs, 1 items have no matching chest".
    return summary.toString().replaceAll(", $", "");
}

// Full organize - scans nearby chests, counts every item in them and in the companion's
// inventory, and plans moves of each item type into its best remembered chest.
// Items without a matching chest stay where they are. Returns a summary, or null if nothing to do.
public String startFullOrganize(class_310 client) {
    // Returns null when there is no world, no companion, no nearby chest, or nothing to move.
    if (client.field_1687 == null) {
        debugLog("FULL_ORGANIZE: No world");
        return null;
    }
    CompanionEntity comp = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
    if (comp == null) {
        debugLog("FULL_ORGANIZE: No companion");
        return null;
    }
    class_2338 center = comp.method_24515();
    Map<class_2338, Map<String, Integer>> allChests = scanAllNearbyChests(client, center, 10, 5);
    if (allChests.isEmpty()) {
        debugLog("FULL_ORGANIZE: No chests found");
        return null;
    }
    WorldMemory mem = WorldMemory.getInstance();

    // Total count per item type across the inventory and all scanned chests
    Map<String, Integer> itemCensus = new LinkedHashMap<>();
    for (int i = 0; i < inventory.size(); i++) {
        class_1799 stack = inventory.getStack(i);
        if (stack.method_7960()) continue;
        String itemName = stack.method_7909().toString().replace("minecraft:", "");
        itemCensus.put(itemName, itemCensus.getOrDefault(itemName, 0) + stack.method_7947());
    }
    for (Map<String, Integer> chestContents : allChests.values()) {
        for (Map.Entry<String, Integer> entry : chestContents.entrySet()) {
            itemCensus.put(entry.getKey(), itemCensus.getOrDefault(entry.getKey(), 0) + entry.getValue());
        }
    }
    // This is the sum of every counted item across the inventory and the scanned chests.
    organizeBeforeTotal = itemCensus.values().stream().mapToInt(Integer::intValue).sum();
    organizeGrandTotals = new LinkedHashMap<>(itemCensus);
    debugLog("FULL_ORGANIZE: Scanned " + allChests.size() + " chests, found " + itemCensus.size()
            + " item types, total=" + organizeBeforeTotal);

    List<ChestMove> moves = new ArrayList<>();
    for (String itemName : itemCensus.keySet()) {
        String bestChestKey = mem.findBestChestForItem(itemName);
        class_2338 destChest = null;
        if (bestChestKey != null) {
            destChest = WorldMemory.parseChestKey(bestChestKey);
        }
        if (destChest == null) {
            debugLog("FULL_ORGANIZE: No matching chest for " + itemName + " \u2014 leaving in place");
            continue;
        }
        // The total includes the destination chest's own count, which is never moved. So the cap
        // never cuts a move short. Example: inventory 10, destination 20, another chest 5 gives a
        // total of 35 and moves of 10 and 5.
        int targetTotal = itemCensus.get(itemName);
        int movedTotal = 0;
        // Moves from the companion's inventory first
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;
            String stackName = stack.method_7909().toString().replace("minecraft:", "");
            // Each matching inventory slot becomes its own move. Stacks of 64 and 12 give two
            // moves.
            if (stackName.equals(itemName) && movedTotal < targetTotal) {
                int moveCount = Math.min(stack.method_7947(), targetTotal - movedTotal);
                moves.add(new ChestMove(null, destChest, itemName, moveCount));
                movedTotal += moveCount;
            }
        }
        // Then from every other chest holding this item
        for (Map.Entry<class_2338, Map<String, Integer>> chestEntry : allChests.entrySet()) {
            class_2338 sourceChest = chestEntry.getKey();
            // The destination is never used as a source for its own item.
            if (sourceChest.equals(destChest)) continue;
            Integer count = chestEntry.getValue().get(itemName);
            if (count != null && count > 0 && movedTotal < targetTotal) {
                int moveCount = Math.min(count, targetTotal - movedTotal);
                moves.add(new ChestMove(sourceChest, destChest, itemName, moveCount));
                movedTotal += moveCount;
            }
        }
    }

    // This also covers the case where no counted item has a matching chest.
    if (moves.isEmpty()) {
        debugLog("FULL_ORGANIZE: All items already in correct chests");
        return null;
    }
    organizeMovePlan = moves;
    organizeMoveIndex = 0;
    organizePhase = 0;
    fullOrganizePending = true;

    StringBuilder summary = new StringBuilder();
    summary.append("Organizing ").append(moves.size()).append(" moves across ");
    summary.append(allChests.size()).append(" chests. Total items: ").append(organizeBeforeTotal);
    debugLog("FULL_ORGANIZE: Plan created with " + moves.size() + " moves");
    return summary.toString();
}

// Re-reads a chest's contents on the server thread and updates the remembered cache
public void rescanChest(class_310 client, net.minecraft.class_2338 pos) {
    // Without the in-process server, or with a null position, nothing is rescanned.
    if (client == null || client.method_1576() == null || pos == null) return;
    net.minecraft.server.MinecraftServer server = client.method_1576();
    // The dimension key is read here on the calling thread. The task then looks up the matching
    // server world itself.
    net.minecraft.class_5321<net.minecraft.class_1937> registryKey = client.field_1687.method_27983();
    // The work is queued on the server thread. The cache updates after this method returns, not
    // during it.
    server.execute(() -> {
        net.minecraft.class_3218 sw = server.method_3847(registryKey);
        if (sw == null) return;
        net.minecraft.class_2586 be = sw.method_8321(pos);
        // A block entity that is not an inventory leaves the remembered contents unchanged.
        if (!(be instanceof net.minecraft.class_1263)) return;
        net.minecraft.class_1263 chestInv = (net.minecraft.class_1263) be;
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < chestInv.method_5439(); i++) {
            net.minecraft.class_1799 s = chestInv.method_5438(i);
            if (!s.method_7960()) {
                // Each entry is written as "<count>x <name>", for example "64x oak_log". Empty
                // slots are skipped.
                items.add(s.method_7947() + "x " + s.method_7909().toString().replace("minecraft:", ""));
            }
        }
        WorldMemory.getInstance().rememberChest(pos, items);
        debugLog("CHEST_RESCAN: Updated cache for chest at " + pos.method_23854()
                + " (" + items.size() + " stacks)");
    });
}

public void startRetrieveFromChest(net.minecraft.class_2338 pos, String itemName, int count) {
    retrieveChestPos = pos; retrieveItemName = itemName; retrieveCount = count;
    retrievePending = true; retrieveCooldown = 0;
    // sourceChestPos is the same field the full organize declares, and it is overwritten here as
    // well.
    sourceChestPos = pos;
}

}
