package com.priviza.tasks;

import com.priviza.ai.WorldMemory;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.tasks.systems.MiningSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_243;

/**
 * Formats inventory and chest data into human-readable summary lines.
 */
public class InventorySummaryHelper {

    private final TaskExecutor tasks;

    public InventorySummaryHelper(TaskExecutor tasks) {
        this.tasks = tasks;
    }

    /**
     * Get a lightweight mining status line.
     * Shows distance to the active tunnel target while tunnel digging.
     * Returns null when not tunneling.
     */
    public String getMiningInfo(CompanionEntity e) {
        MiningSystem miningSystem = tasks.getMiningSystem();
        // Returns null when not tunnel digging, when there is no target, or when there is no
        // entity.
        if (!miningSystem.isTunnelDigging() || miningSystem.getTunnelTarget() == null || e == null) {
            return null;
        }
        double dist = e.getPos().method_1022(class_243.method_24953(miningSystem.getTunnelTarget()));
        int targetY = miningSystem.getTunnelTarget().method_10264();
        int currentY = e.method_24515().method_10264();
        String arrow;
        // Phase 3 always shows the up arrow. Otherwise the arrow points down only when the entity
        // is more than 3 blocks above the target: Y 40 against target 36 gives ↓, while Y 39 gives
        // →.
        if (miningSystem.getTunnelPhase() == 3) arrow = "↑"; // going up
        else if (currentY > targetY + 3) arrow = "↓"; // going down
        else arrow = "→"; // roughly level
        return "Ore: " + (int) dist + "m " + arrow;
    }

    /**
     * Build a summary of the companion's own inventory and every remembered chest.
     * The first line is a grand total; then one line for the companion's items (if any)
     * and one line per non-empty chest.
     */
    public List<String> getFullInventorySummary() {
        CompanionInventory inventory = tasks.getInventory();
        List<String> lines = new ArrayList<>();
        WorldMemory mem = WorldMemory.getInstance();
        Map<String, List<String>> allChests = mem.getAllChests();

        int grandTotal = 0;
        int chestCount = 0;

        // Section 1: Companion's own inventory (if non-empty)
        int novaTotal = 0;
        Map<String, Integer> novaItems = new LinkedHashMap<>();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960()) {
                // Names lose the minecraft: prefix and underscores. Only inventory slots are
                // counted here, not equipped ones.
                String name = stack.method_7909().toString().replace("minecraft:", "").replace("_", " ");
                novaItems.merge(name, stack.method_7947(), Integer::sum);
                novaTotal += stack.method_7947();
            }
        }
        grandTotal += novaTotal;
        if (novaTotal > 0) {
            lines.add("On me: " + novaTotal + " items (" + novaItems.size() + " types)");
        }

        // Section 2: All chests
        for (var entry : allChests.entrySet()) {
            String posKey = entry.getKey();
            List<String> items = entry.getValue();
            // Chests with no entries are skipped and are not counted in chestCount.
            if (items.isEmpty()) continue;
            chestCount++;

            // Count total items (handle "Nx item_name" format)
            int chestTotal = 0;
            int typeCount = 0;
            for (String item : items) {
                String clean = item.replace("minecraft:", "").trim();
                int count = 1;
                // Entries like "12x cobblestone" or "12 dirt" count as 12. Anything else, or a
                // number too large for int, counts as 1.
                if (clean.matches("\\d+x?\\s+.*")) {
                    try { count = Integer.parseInt(clean.split("\\s+")[0].replace("x", "")); }
                    catch (NumberFormatException ignored) {}
                }
                chestTotal += count;
                // typeCount counts entries, so repeated names in one chest each count as a
                // separate type.
                typeCount++;
            }
            grandTotal += chestTotal;

            // Label for this chest
            String label = mem.getChestLabelByKey(posKey);
            lines.add(label + ": " + chestTotal + " items (" + typeCount + " types)");
        }

        // Header with grand total
        lines.add(0, "Total: " + grandTotal + " items across " + chestCount + " chest" + (chestCount != 1 ? "s" : "")
            + (novaTotal > 0 ? " + my inventory" : ""));

        return lines;
    }

}
