/*
 * Routes mining and tree-chopping calls to MiningSystem and WoodChoppingSystem, and runs a small
 * per-tick routine in tickMining. Each tick, tickMining first ends a mining batch whose
 * confirmation prompt has gone unanswered. It then runs infested-block highlights and cobweb
 * clearing on fixed tick intervals and sends any error to the parent TaskExecutor.
 * mineSpecificTree also switches the parent into MINING mode, and two concurrent Long sets are
 * held here and handed out to other code.
 */
package com.priviza.tasks;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.systems.MiningSystem;
import com.priviza.tasks.systems.WoodChoppingSystem;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Thin facade over {@link MiningSystem} and {@link WoodChoppingSystem}.
 * Holds a back-reference to {@link TaskExecutor} for mode changes and
 * tick error handling.
 */
public final class MiningTickHandler {

    private final TaskExecutor      parent;          // back-ref for mode interplay
    private final MiningSystem      miningSystem;
    private final WoodChoppingSystem  woodChoppingSystem;
    private final SpatialCache        scanCache;
    /**
     * Concurrent key sets, so other threads can add and remove entries without extra locking; this
     * class only creates them and returns them live.
     */
    private final Set<Long> failedMineTargets = ConcurrentHashMap.newKeySet();
    private final Set<Long> placedTorches     = ConcurrentHashMap.newKeySet();

    public MiningTickHandler(TaskExecutor parent,
                      MiningSystem miningSystem,
                      WoodChoppingSystem woodChoppingSystem,
                      SpatialCache scanCache) {
        this.parent               = parent;
        this.miningSystem         = miningSystem;
        this.woodChoppingSystem   = woodChoppingSystem;
        this.scanCache            = scanCache;
    }

    // ── Tick entry point ──────────────────────────────────────────────────────
    public boolean tickMining(
            class_310 c,
            CompanionEntity comp,
            long globalTick) {
        boolean hadErr = false;
        // The batch stops once more than 300 ticks have passed since the prompt; with the waiting
        // tick at 1000, tick 1300 still waits and tick 1301 stops.
        if (miningSystem.isWaitingForMineConfirm() && (globalTick - miningSystem.getWaitingForMoreTick()) > 300) {
            TaskExecutor.debugLog("MINE_BATCH: No player response after 15 seconds — stopping");
            // The HUD notice needs a player object, but the batch is stopped whether or not one
            // exists.
            if (c.field_1724 != null) {
                HudMessageManager.addHudMessage(
                        "No response — I'll stop mining for now. Say \"mine more\" if you want me to continue.",
                        HudMessageManager.MessageType.SPOKEN);
            }
            miningSystem.stopMiningBatch();
        }
        // Infested block highlight every 10 ticks; skip in degraded mode
        if (!parent.getPerfMonitor().isDegradedMode() && globalTick % 10 == 0) {
            // Each periodic job has its own try block, so a failing highlight pass does not skip
            // cobweb clearing on the same tick.
            try { miningSystem.tickInfestedHighlights(c); } catch (Exception ex) { parent.handleTickError("infested_highlights", ex); hadErr = true; }
        }
        // Auto-clear nearby cobwebs every 4 ticks
        if (globalTick % 4 == 2) {
            try { miningSystem.tickAutoCobwebClear(c, comp); } catch (Exception ex) { parent.handleTickError("cobweb_clear", ex); hadErr = true; }
        }
        // True if either periodic job threw. The timeout check above has no try block, so an
        // exception from it propagates to the caller instead.
        return hadErr;
    }

    // ── Public API (delegates to mining and wood-chopping systems) ────────────

    public void mineBlocksByName(String oreType, int targetNeeded) {
        miningSystem.mineBlocksByName(oreType, targetNeeded);
    }

    public void respondToMineMore(boolean wantMore, String newOreType) {
        miningSystem.respondToMineMore(wantMore, newOreType);
    }

    public void startStripMining(String oreType) {
        // The one-argument form forwards Integer.MIN_VALUE as optimalY.
        startStripMining(oreType, Integer.MIN_VALUE);
    }

    public void startStripMining(String oreType, int optimalY) {
        miningSystem.startStripMining(oreType, optimalY);
    }

    public void mineSpecificTree(class_2338 log, class_310 c) {
        woodChoppingSystem.mineSpecificTree(log, c, miningSystem);
        // The mode is set raw after the tree is handed to WoodChoppingSystem, regardless of what
        // that call did.
        parent.setModeRaw(BehaviorMode.MINING);
    }

    public void prepareTreeForChopPublic(class_310 c,
                                          class_638 w,
                                          List<class_2338> extraLogs) {
        woodChoppingSystem.prepareTreeForChop(c, w, extraLogs);
    }

    public void preloadTree(class_2338 log, class_310 c) {
        woodChoppingSystem.preloadTree(log, c, miningSystem);
    }

    public void mineBlock(class_310 c, class_2338 p, CompanionEntity e) {
        miningSystem.mineBlock(c, p, e);
    }

    public void doMine(class_310 c, CompanionEntity e) {
        miningSystem.doMine(c, e);
    }

    public void doChopWood(class_310 c, CompanionEntity comp) {
        woodChoppingSystem.doChopWood(c, comp);
    }

    public List<class_2338> scanEntireTree(class_638 w, class_2338 start) {
        return woodChoppingSystem.scanEntireTree(w, start);
    }

    public class_2338 findOre(class_638 w, class_2338 center) {
        return miningSystem.findOre(w, center);
    }

    public List<class_2338> getScannedOres() {
        // Read-only view over the mining system's list: callers cannot change it, but later
        // changes to the list show through.
        return Collections.unmodifiableList(miningSystem.getScannedOres());
    }

    public void triggerOreScanNow(class_638 w, class_2338 center) {
        // Both the last deep-scan tick and the ore cache are reset before scanOresDeep runs, so
        // the scan starts from cleared state.
        miningSystem.setLastDeepScanTick(0L);
        scanCache.invalidateOreCache();
        miningSystem.scanOresDeep(w, center);
    }

    // ── Shared state accessors ────────────────────────────────────────────────

    public Set<Long> getFailedMineTargets() { return failedMineTargets; }
    public Set<Long> getPlacedTorches()     { return placedTorches; }

}
