/*
 * Logs, in debug mode only, how the companion's item counts change. Each sampled call sums the
 * stacks in the inventory and in equipped slots 0 to 19 into per-item totals keyed by the item's
 * toString. It diffs these against the previous totals and may log the changes and a full listing.
 * The previous totals live in lastSnapshot, so one tracker should follow one inventory.
 */
package com.priviza.tasks;

import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaLogger;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;

public class InventoryChangeTracker {

    private Map<String, Integer> lastSnapshot = new HashMap<>();
    /**
     * Counts calls, not ticks, and only calls that get past the debug and null check.
     */
    private int invLogTick = 0;
    private long lastFullLogTick = 0;

    public void track(CompanionInventory inv, long globalTick) {
        if (inv == null || !NovaLogger.isDebugEnabled()) return;
        invLogTick++;
        // The 20th, 40th and later multiples of 20 do the work.
        if (invLogTick % 20 != 0) return; // Check every 20th call

        // Build current snapshot
        Map<String, Integer> current = new HashMap<>();
        for (int i = 0; i < inv.size(); i++) {
            class_1799 stack = inv.getStack(i);
            if (!stack.method_7960()) {
                String name = stack.method_7909().toString();
                // Stacks of one item in different slots add up, so two stacks of 64 give 128.
                current.merge(name, stack.method_7947(), Integer::sum);
            }
        }
        // Also track equipped slots
        for (int slot = 0; slot < 20; slot++) {
            class_1799 eq = inv.getEquipped(slot);
            if (eq != null && !eq.method_7960()) {
                String name = eq.method_7909().toString();
                current.merge(name, eq.method_7947(), Integer::sum);
            }
        }

        // Compare to last snapshot
        boolean changed = false;
        StringBuilder sb = new StringBuilder();

        // Items that increased or appeared
        for (var e : current.entrySet()) {
            // An item missing from the last snapshot counts as 0, so on the first sample
            // everything held shows as an increase.
            int old = lastSnapshot.getOrDefault(e.getKey(), 0);
            if (e.getValue() > old) {
                if (changed) sb.append(", ");
                sb.append("+").append(e.getValue() - old).append("x ").append(e.getKey());
                changed = true;
            }
        }
        // Items that decreased or disappeared
        for (var e : lastSnapshot.entrySet()) {
            int now = current.getOrDefault(e.getKey(), 0);
            if (now < e.getValue()) {
                if (changed) sb.append(", ");
                sb.append("-").append(e.getValue() - now).append("x ").append(e.getKey());
                changed = true;
            }
        }

        // Changes are diffed on every sample but logged only when 1200 ticks have passed since the
        // last log. Because lastFullLogTick starts at 0, a change before tick 1200 stays silent.
        if (changed && (globalTick - lastFullLogTick >= 1200)) { // Logged at most once per 1200 ticks
            lastFullLogTick = globalTick;
            NovaLogger.debugLog("INV_CHANGE: " + sb.toString());
            // Also log full inventory for debugging
            StringBuilder full = new StringBuilder("INV_FULL: [");
            boolean first = true;
            for (var e : current.entrySet()) {
                if (!first) full.append(", ");
                full.append(e.getValue()).append("x ").append(e.getKey());
                first = false;
            }
            full.append("]");
            NovaLogger.debugLog(full.toString());
        }
        // The snapshot advances even when nothing was logged, so a change inside the quiet window
        // is never reported later.
        lastSnapshot = current;
    }
}
