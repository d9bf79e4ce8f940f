package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.CompanionManager;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.util.BoundedHashMap;

import java.util.Collections;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;

/**
 * Per-call tunnel mining state machine. All fields below persist between calls, and a phase
 * usually takes many calls to finish. The phase number picks the handler: 0 dig down, 1 horizontal
 * search, 2 mine ore, 3 return, 4 wait for the player.
 */
public class TunnelMiningSystem implements Recoverable {
    private final MiningSystem parent;

    /**
     * Phase 4 has no constant and is dispatched by the literal 4. Any value outside 0 to 4 hits
     * the empty default branch, and the call does nothing.
     */
    public static final int TUNNEL_PHASE_DIG_DOWN = 0;
    public static final int TUNNEL_PHASE_HORIZONTAL = 1;
    public static final int TUNNEL_PHASE_MINE_ORE = 2;
    public static final int TUNNEL_PHASE_RETURN = 3;

    public TunnelMiningSystem(MiningSystem parent) {
        this.parent = parent;
    }
    // ─── Dependency accessors ───
    private TaskExecutor tasks() { return parent.getTaskExecutor(); }
    private NovaContext ctx() { return parent.getNovaContext(); }
    private class_310 mc() { return class_310.method_1551(); }

    // ═══════════════════════════════════════════════════════════════
    //  PHASED MINING STATE (tunnel digging)
    // ═══════════════════════════════════════════════════════════════
    private boolean tunnelDigging = false;
    private class_2338 tunnelTarget = null;
    private int tunnelPhase = 0; // 0=dig down, 1=horizontal to ore, 2=mine ore, 3=return to surface, 4=ask player

    // ── Getters ──
    public boolean isTunnelDigging() { return tunnelDigging; }
    public int getTunnelPhase() { return tunnelPhase; }
    public class_2338 getTunnelTarget() { return tunnelTarget; }
    public class_2350 getTunnelDir() { return tunnelDir; }
    public class_2338 getTunnelEntrance() { return tunnelEntrance; }
    /**
     * Returns the live set, not a copy.
     */
    public Set<class_2338> getLoggedOrePositions() { return loggedOrePositions; }
    public boolean isCaveWarningSaid() { return caveWarningSaid; }

    // ── Setters ──
    public void setTunnelDigging(boolean v) { this.tunnelDigging = v; }
    public void setTunnelPhase(int v) { this.tunnelPhase = v; }
    public void setTunnelTarget(class_2338 v) { this.tunnelTarget = v; }
    public void setTunnelDir(class_2350 v) { this.tunnelDir = v; }
    /**
     * The first non-null entrance wins. A second non-null value is refused and only logged, so
     * moving the entrance needs a null first. Code in this class that writes the field directly
     * follows the same rule through "tunnelEntrance == null" checks.
     */
    public void setTunnelEntrance(class_2338 v) {
        if (v == null) {
            // Allow clearing (task start cleanup)
            this.tunnelEntrance = null;
        } else if (tunnelEntrance != null) {
            // Entrance already set — never overwrite
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("TUNNEL_ENTRANCE_GUARD: Refused overwrite -- current=" + tunnelEntrance.method_23854()
                    + " attempted=" + v.method_23854());
            }
        } else {
            this.tunnelEntrance = v;
        }
    }
    public void setTunnelHoleSide(int v) { this.tunnelHoleSide = v; }
    public void setTunnelUseStairs(boolean v) { this.tunnelUseStairs = v; }
    public void setTunnelStepsDown(int v) { this.tunnelStepsDown = v; }
    public void setTunnelHoleStartDir(class_2350 v) { this.tunnelHoleStartDir = v; }
    public void setTunnelSearchTurns(int v) { this.tunnelSearchTurns = v; }
    public void setTunnelSearchSteps(int v) { this.tunnelSearchSteps = v; }
    public void setTunnelReturnLastPos(class_2338 v) { this.tunnelReturnLastPos = v; }
    public void setTunnelReturnStuck(int v) { this.tunnelReturnStuck = v; }
    public void setTunnelReturnDir(class_2350 v) { this.tunnelReturnDir = v; }
    public void setCaveWarningSaid(boolean v) { this.caveWarningSaid = v; }
    // Direction of travel for tunnels
    private class_2350 tunnelDir = null;
    // === Entrance tracking for return-to-surface ===
    private class_2338 tunnelEntrance = null;            // where we started digging down
    private int tunnelHoleSide = 0;
    // Staircase mode
    private boolean tunnelUseStairs = false;
    private int tunnelStepsDown = 0;
    // Stuck-loop tracking: count consecutive stucks at same position
    private class_2338 lastStuckFeet = null;
    private int stuckLoopCount = 0;
    private class_2350 tunnelHoleStartDir = null;
    // Horizontal search tracking (phase 1)
    private int tunnelSearchSteps = 0;
    private int tunnelSearchTurns = 0;
    // Return-to-surface stuck detection
    private class_2338 tunnelReturnLastPos = null;
    private int tunnelReturnStuck = 0;
    private class_2350 tunnelReturnDir = null;
    // Phase 1 stuck detection: last position and consecutive idle ticks
    private class_2338 phase1LastPos = null;
    private int phase1StuckTicks = 0;
    // Phase 2 mining stuck tracking — track if Nova can't reach/place anything near ore
    private int phase2PlaceSkipCount = 0; // consecutive ticks where bridge placement failed
    private class_2338 phase2GravityStuckPos = null; // position where step-up placement keeps failing
    private int phase2GravityStuckCount = 0; // how many times placement failed at the SAME position
    private long phase2LastTargetVerifyTick = 0L; // last tick the Phase 2 target was re-validated
    /**
     * Not cleared by initTunnelState, clearTunnelState or resetAll.
     */
    private int phase2NavTicks = 0; // Phase 2 approach ticks for the current ore (timeout counter)

    private long lastFluidLogTick = 0;             // throttle fluid debug logging
    private boolean caveWarningSaid = false;       // notify player once about caves in Phase 0

    // === Inventory capacity warnings ===
    private long lastInventoryWarningTick = 0;  // last tick we warned about inventory
    /**
     * -1 means no warning shown yet. Levels are 10, 5 and 0 empty slots.
     */
    private int lastWarnedSlotLevel = -1;       // slot level at last warning (-1=none)

    // Companion position at the start of each tunnel tick
    private class_243 lastCompanionPos = class_243.field_1353;

    // Ore positions already logged by the Phase 1 deep scan (bounded to 500 entries)
    private final Set<class_2338> loggedOrePositions =
        Collections.newSetFromMap(
            new BoundedHashMap<>(500));

    // ═══════════════════════════════════════════════════════════════
    //  TUNNEL DIG — Phased approach
    //  Phase 0: Dig down (shaft or staircase)
    //  Phase 1: Search horizontally for target block
    //  Phase 2: Mine target block(s)
    //  Phase 3: Return to surface using entrance position
    //  Phase 4: Wait for the player's decision after the requested count is mined
    // ═══════════════════════════════════════════════════════════════

    /** Torches, failed targets and torch blocks are never mined through. */
    private boolean isTorchProtected(class_310 client, class_2338 pos) {
        // Keys are the long values from method_10063, matching the placed-torch and failed-target
        // sets.
        if (tasks().getPlacedTorches().contains(pos.method_10063())) return true;
        if (tasks().getFailedMineTargets().contains(pos.method_10063())) return true;
        if (client.field_1687 == null) return false;
        // The four listed block types are never mined through and count as passable.
        class_2248 blk = client.field_1687.method_8320(pos).method_26204();
        return blk == class_2246.field_10099 || blk == class_2246.field_10336
            || blk == class_2246.field_22092 || blk == class_2246.field_22093;
    }

    /** True if the tunnel may pass through this block without mining it. */
    private boolean isPassableForTunnel(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) return false;
        // Passable means air or protected, so tunnels walk past torches without breaking them.
        return client.field_1687.method_8320(pos).method_26215() || isTorchProtected(client, pos);
    }

    /** True if the block at pos has a collision shape (companion body stuck inside it). */
    private boolean isBodyTrapped(class_310 client, class_2338 pos) {
        if (client.field_1687 == null) return false;
        class_2680 state = client.field_1687.method_8320(pos);
        // Air never traps. A non-air block traps only when the shape from method_26220 is not
        // empty.
        if (state.method_26215()) return false;
        return !state.method_26220(client.field_1687, pos).method_1110();
    }

    /**
     * Handle Nova stuck inside a block: mine the trapping block, blacklist the area on the
     * 2nd stuck at the same spot. @return true after 4 consecutive stucks (caller aborts).
     */
    private boolean handleStuckEscalation(class_310 client, CompanionEntity companion, class_2338 feet, class_2338 head) {
        // Counts consecutive stucks at the same feet position. Any other position restarts the
        // count at 1, so the blacklist and abort thresholds are reached only while the companion
        // stays on one spot.
        if (lastStuckFeet != null && lastStuckFeet.equals(feet)) {
            stuckLoopCount++;
        } else {
            lastStuckFeet = feet;
            stuckLoopCount = 1;
        }
        // Only one block is mined per call, head first. The feet block is mined on a later call,
        // once the head no longer traps.
        if (isBodyTrapped(client, head)) {
            parent.mineBlock(client, head, companion);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STUCK_MINE: Mining head block " + head.method_23854()
                + " to free Nova (loop#" + stuckLoopCount + ")");
        } else if (isBodyTrapped(client, feet)) {
            parent.mineBlock(client, feet, companion);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STUCK_MINE: Mining feet block " + feet.method_23854()
                + " to free Nova (loop#" + stuckLoopCount + ")");
        }
        // This runs once per spot, since the count passes 2 only once. Offsets -1 to 1 on each
        // axis give 27 keys around the feet, added to the water-protect blacklist of
        // tasks().getMiningSystem().
        if (stuckLoopCount == 2) {
            MiningSystem ms = tasks().getMiningSystem();
            if (ms != null) {
                Set<Long> bl = ms.getWaterProtectBlacklist();
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            bl.add(feet.method_10069(dx, dy, dz).method_10063());
                        }
                    }
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STUCK_BLACKLIST: 2nd stuck at " + feet.method_23854()
                    + " — adding 3x3x3 to mining blacklist so target-search skips it");
            }
        }
        // The fourth stuck aborts. The counters are cleared first, so the next stuck anywhere
        // starts again at 1. The caller then runs parent.recoverFromError().
        if (stuckLoopCount >= 4) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STUCK_ABORT: 4 consecutive stucks at " + feet.method_23854()
                + " — aborting mining task, recoverFromError");
            lastStuckFeet = null;
            stuckLoopCount = 0;
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    //  TUNNEL MINING METHODS
    // ═══════════════════════════════════════════════════════════════

    /** Initialize tunnel state for a fresh mining session at the given starting phase. */
    public void initTunnelState(int startPhase) {
        // Leaves tunnelTarget, tunnelDir, tunnelEntrance, tunnelUseStairs and phase2NavTicks
        // untouched. Callers set the target and direction after this call.
        tunnelDigging = true;
        tunnelPhase = startPhase;
        tunnelStepsDown = 0;
        tunnelHoleStartDir = null;
        tunnelReturnLastPos = null;
        tunnelReturnStuck = 0;
        tunnelReturnDir = null;
        tunnelSearchTurns = 0;
        tunnelSearchSteps = 0;
        // Clear Phase 2 mining stuck tracking
        phase2PlaceSkipCount = 0;
        phase2GravityStuckCount = 0;
        phase2GravityStuckPos = null;
        phase2LastTargetVerifyTick = 0;
        // Clear stuck-loop tracking
        lastStuckFeet = null;
        stuckLoopCount = 0;
    }

    /** Start tunnel mining at the given phase with a navigation target and initial direction. */
    public void startTunnel(int startPhase, class_2338 target, CompanionEntity companion) {
        // Order matters: initTunnelState leaves the target alone, the target is then set, and
        // updateTunnelDirection returns without a change while the target is null.
        initTunnelState(startPhase);
        tunnelTarget = target;
        updateTunnelDirection(companion);
    }

    /** Clear core tunnel state (digging, target, phase, direction). Does NOT clear entrance/side. */
    public void clearTunnelState() {
        // Keeps the entrance, tunnelUseStairs, tunnelHoleSide, tunnelStepsDown, the stuck-loop
        // counters and Phase 1 tracking.
        tunnelDigging = false;
        tunnelTarget = null;
        tunnelPhase = 0;
        tunnelDir = null;
        tunnelHoleStartDir = null;
        tunnelReturnLastPos = null;
        tunnelReturnStuck = 0;
        tunnelReturnDir = null;
        tunnelSearchTurns = 0;
        tunnelSearchSteps = 0;
        // Clear Phase 2 mining stuck tracking
        phase2PlaceSkipCount = 0;
        phase2GravityStuckCount = 0;
        phase2GravityStuckPos = null;
        phase2LastTargetVerifyTick = 0;
    }

    /** Full reset of all tunnel mining state — used on task completion or error. */
    public void resetAll() {
        // Builds on clearTunnelState, then clears the session-wide fields. tunnelStepsDown and
        // phase2NavTicks are not touched here.
        clearTunnelState();
        tunnelEntrance = null;
        tunnelUseStairs = false;
        tunnelHoleSide = 0;
        // Phase 1 stuck detection + debug state
        phase1LastPos = null;
        phase1StuckTicks = 0;
        loggedOrePositions.clear();
        lastFluidLogTick = 0;
        caveWarningSaid = false;
        lastInventoryWarningTick = 0;
        lastWarnedSlotLevel = -1;
        lastCompanionPos = class_243.field_1353;
    }

    /** Reset to Phase 0 (dig down) for mining more ore, keeping entrance position. */
    public void resetPhaseToSearch() {
        // tunnelDigging stays true and tunnelTarget becomes null. The next doTunnelDig call
        // therefore stops digging unless a target is set first.
        tunnelPhase = 0;
        tunnelTarget = null;
        tunnelDir = null;
        tunnelStepsDown = 0;
        tunnelSearchSteps = 0;
        tunnelSearchTurns = 0;
        phase2NavTicks = 0;  // reset Phase 2 timeout counter
    }

    /** Reset tunnel state when switching modes. */
    public void resetOnModeChange() {
        // Phase 2 counters, stuck-loop tracking, Phase 1 tracking, logged ores, the cave warning
        // and tunnelUseStairs are left as they are.
        tunnelDigging = false;
        tunnelTarget = null;
        tunnelPhase = 0;
        tunnelDir = null;
        tunnelEntrance = null;
        tunnelHoleSide = 0;
        tunnelStepsDown = 0;
        tunnelHoleStartDir = null;
        tunnelReturnLastPos = null;
        tunnelReturnStuck = 0;
        tunnelReturnDir = null;
        tunnelSearchTurns = 0;
        tunnelSearchSteps = 0;
    }

    /** Recover from a stuck/error state -- full reset to idle. */
    @Override
    public void recoverFromError() {
        resetAll();
    }

    /**
     * Recompute tunnelDir from current position toward tunnelTarget.
     */
    public void updateTunnelDirection(CompanionEntity companion) {
        if (tunnelTarget == null) return;
        // The larger horizontal gap picks the axis, and ties go to the z branch. Example: dx 10,
        // dz -3 gives field_11034; dx 4, dz 4 gives field_11035. The target's block corner is
        // compared without the +0.5 used by the Phase 1 recompute.
        double dx = tunnelTarget.method_10263() - companion.method_23317();
        double dz = tunnelTarget.method_10260() - companion.method_23321();
        tunnelDir = Math.abs(dx) > Math.abs(dz)
            ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
            : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
    }

    /** Builds a human-readable status string for the current mining tunnel, or null if not mining. */
    public String getMiningInfo(CompanionEntity companion) {
        if (!tunnelDigging || tunnelTarget == null || companion == null) return null;
        double dist = companion.getPos().method_1022(class_243.method_24953(tunnelTarget));
        int targetY = tunnelTarget.method_10264();
        int currentY = companion.method_24515().method_10264();
        // Example: at Y 40 with the target at Y 36, 40 is more than 36 + 3, so "↓" shows. At Y 39
        // it shows "→". Phase 3 always shows "↑".
        String arrow = (tunnelPhase == 3) ? "↑" : (currentY > targetY + 3) ? "↓" : "→";
        return String.format("Ore: %.0fm %s", dist, arrow);
    }

    /**
     * Called after mining completion. If the player wants more, continue with a horizontal
     * search (Phase 1); otherwise begin Phase 3 (return to surface).
     */
    public void respondToMineMore(boolean wantMore, String newOreType) {
        // Has no effect once tunnelDigging is false, for example after tunnelFinishAndReset.
        if (!tunnelDigging) return;
        if (wantMore) {
            if (newOreType != null && !newOreType.isEmpty()) {
                parent.setTargetBlockName(newOreType.toLowerCase());
            }
            parent.setTargetBlocksMined(0);
            parent.setTargetBlockCountRaw(-1);
            // Skip Phase 0 (dig down) — Nova stays at current Y and searches horizontally.
            tunnelPhase = 1; // Phase 1 = horizontal search only
            tunnelSearchSteps = 0;
            tunnelSearchTurns = 0;
            // Preserve existing direction or default to NORTH
            if (tunnelDir == null) tunnelDir = class_2350.field_11043;
            // Virtual target 30 blocks away in the current direction so Phase 1 keeps tunneling.
            tunnelTarget = class_2338.method_49637(
                lastCompanionPos.field_1352 + tunnelDir.method_10148() * 30,
                lastCompanionPos.field_1351,
                lastCompanionPos.field_1350 + tunnelDir.method_10165() * 30);
        } else {
            tunnelPhase = 3; // Return to surface
            tunnelReturnDir = null;
            tunnelReturnStuck = 0;
            tunnelReturnLastPos = null;
        }
    }

    /**
     * For deep ores when well above their best Y: deep-scan for a nearby matching ore and tunnel
     * to it, otherwise start digging down toward the best Y.
     * @return 1 if target set → caller should return 1, 0 if no target → caller continues.
     */
    public int findTarget_DeepOreSurface(class_310 client,
                CompanionEntity companion, String targetBlockName) {
        int bestY = parent.getBestYForOre(targetBlockName);
        // Only for deep ores (best Y below 30) when Nova is more than 20 blocks above that level.
        if (bestY < 30 && companion.method_24515().method_10264() > bestY + 20) {
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            // Filter example: "deepslate_diamond_ore" becomes "diamond", so both ore variants
            // match.
            String oreFilter = targetBlockName.replace("_ore", "").replace("deepslate_", "");
            // 200-block search radius so ores far below are still found.
            class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 200, oreFilter);
            if (deepOre != null) {
                startTunnel(0, deepOre, companion);
                if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
                companion.setStatusText("Found deep ore! Digging down...");
                return 1;
            }
            // No deep ore found nearby — start phased digging toward ore Y level.
            // Skip on re-entry after a mining session, except when more ore is explicitly requested.
            if (parent.getTargetBlocksMined() == 0
                    || (parent.getTargetBlockCount() > 0 && parent.getTargetBlocksMined() < parent.getTargetBlockCount())) {
                initTunnelState(0);
                // The target sits straight below, so there is no horizontal offset to aim at and
                // the direction comes from the companion's facing.
                tunnelTarget = new class_2338(companion.method_24515().method_10263(), bestY, companion.method_24515().method_10260());
                tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
                companion.setStatusText("Digging to Y " + bestY + " for " + targetBlockName.replace("_", " ") + "...");
                return 1;
            }
        }
        return 0;
    }

    /**
     * Handle the case where no known ore target was found for an ore block.
     * @return true if the caller should return 1.
     */
    public boolean findTarget_HandleNoTarget_Ore(class_310 client,
                CompanionEntity companion, String targetBlockName) {
        // Check WorldMemory before triggering blind tunnel phases.
        // If we remember the ore from a previous session, navigate directly toward it.
        WorldMemory mem = WorldMemory.getInstance();
        class_2338 remembered = mem.findRemembered(targetBlockName, companion.method_24515());
        // Needs a loaded world, since field_1687 is used without a null check. A remembered spot
        // that is blacklisted or already air is ignored.
        if (remembered != null && !tasks().getFailedMineTargets().contains(remembered.method_10063())
                && !client.field_1687.method_8320(remembered).method_26215()) {
            // Remembered location is still a valid block — go mine it directly
            initTunnelState(0);
            tunnelTarget = remembered;
            double dx2 = tunnelTarget.method_10263() - companion.method_23317();
            double dz2 = tunnelTarget.method_10260() - companion.method_23321();
            tunnelDir = Math.abs(dx2) > Math.abs(dz2)
                ? (dx2 > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (dz2 > 0 ? class_2350.field_11035 : class_2350.field_11043);
            // Within 2 blocks on both axes, the axis choice would depend on sub-block offsets, so
            // the facing direction is used instead.
            if (Math.abs(dx2) < 2.0 && Math.abs(dz2) < 2.0) {
                tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            }
            companion.setStatusText("Tunneling to " + targetBlockName + "...");
            return true;
        }
        // No remembered ore — run blind tunnel / phase logic
        boolean needsMore = parent.getTargetBlockCount() > 0 && parent.getTargetBlocksMined() < parent.getTargetBlockCount();
        // When something was mined and no more is needed, only a deep scan runs. Returning false
        // here tells the caller no target was found.
        if (parent.getTargetBlocksMined() != 0 && !needsMore) {
            // Done with this ore — do a deep scan to see if more is nearby
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 200, targetBlockName.replace("_ore","").replace("deepslate_",""));
            if (deepOre != null) {
                // Starts at Phase 1, not Phase 0, so the companion tunnels at its current Y.
                startTunnel(1, deepOre, companion);
                if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
                companion.setStatusText("Deep scan found ore! Tunneling...");
                return true;
            }
            return false; // nothing nearby
        }
        // If Nova is above the best Y for this ore, dig down to it first.
        int bestY = parent.getBestYForOre(targetBlockName);
        // Example: with bestY 16, Y 22 starts digging down, but Y 21 does not.
        if (companion.method_24515().method_10264() > bestY + 5) {
            // Nova is still above the optimal Y — initiate Phase 0 to dig down toward ore
            initTunnelState(0);
            tunnelTarget = new class_2338(companion.method_24515().method_10263(), bestY, companion.method_24515().method_10260());
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
            companion.setStatusText(needsMore
                ? "Need more -- digging to Y " + bestY + "..."
                : "No ore visible -- digging to Y " + bestY + "...");
        } else {
            // Already at or below best Y — start in Phase 1 (horizontal search) with a target 16 blocks east
            initTunnelState(1);
            tunnelTarget = new class_2338(companion.method_24515().method_10263() + 16, companion.method_24515().method_10264(),
                companion.method_24515().method_10260());
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            if (tunnelEntrance == null) tunnelEntrance = companion.method_24515(); // entrance = here
            companion.setStatusText("At Y " + companion.method_24515().method_10264()
                + " -- strip-mining for " + targetBlockName.replace("_", " ") + "...");
        }
        return true;
    }

    /**
     * If the mining target is a deep ore well below Nova, initiate a tunnel toward it.
     * @return true if a redirect was initiated and the caller should return 1.
     */
    public boolean undergroundRedirect(class_310 client, CompanionEntity companion,
                class_2338 miningTarget, String targetBlockName) {
        if (miningTarget == null || targetBlockName == null) return false;
        // Only when the target is more than 3 blocks BELOW Nova's current Y.
        boolean isTargetUnderground = miningTarget.method_10264() < companion.method_24515().method_10264() - 3;
        if (!isTargetUnderground) return false;
        // Names are matched by substring, so "deepslate_gold_ore" counts as deep. Coal counts as
        // an ore target but never as deep, so coal and any unlisted ore never redirect.
        boolean isDeep = targetBlockName.contains("diamond") || targetBlockName.contains("emerald")
            || targetBlockName.contains("redstone") || targetBlockName.contains("lapis")
            || targetBlockName.contains("gold") || targetBlockName.contains("ancient_debris");
        boolean isOreTarget = targetBlockName.contains("ore") || targetBlockName.contains("coal")
            || targetBlockName.contains("diamond");
        // Only force a redirect for deep ores.
        if (isOreTarget && isDeep) {
            startTunnel(0, miningTarget, companion);
            if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
            companion.setStatusText("Ore underground! Tunneling...");
            return true;
        }
        return false;
    }

    /** Main per-tick dispatcher: validate state, choose phase, and delegate. */
    public void doTunnelDig(class_310 client, CompanionEntity companion) {
        // Per call: stop without a world, check the target, land if flying, save the position for
        // respondToMineMore, set the entrance, show progress, equip a tool, warn about inventory,
        // place torches, then run one phase handler.
        if (client.field_1687 == null) { tunnelDigging = false; return; }
        // Phase 4 is valid without tunnelTarget/tunnelDir — Nova is just waiting for player input.
        if (tunnelTarget == null || tunnelDir == null) {
            // Phase 4 never reads tunnelTarget or tunnelDir. Every other phase stops digging when
            // either one is null.
            if (tunnelPhase != 4) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("TUNNEL_ABORT: tunnelTarget=" + (tunnelTarget == null ? "null" : tunnelTarget.method_23854())
                        + " tunnelDir=" + tunnelDir + " phase=" + tunnelPhase
                        + " — resetting tunnelDigging (this should not happen; check tunnel setup code)");
                }
                tunnelDigging = false; return;
            }
        }

        // Flying companions that reached the tunnel must land before digging
        if (tunnelLandIfFlying(client, companion)) return;

        // Remember companion position for this tick
        lastCompanionPos = companion.getPos();

        // Set entrance position on first tunnel dig if not set during BLOCK_MINE
        if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();

        // Show block-breaking progress on the target every tick.
        if (tunnelTarget != null && !client.field_1687.method_8320(tunnelTarget).method_26215()) {
            // Uses progress id 9999 at stage 1. Phase 2 and phase2FindNextOre send the same id
            // with -1.
            client.field_1687.method_8517(9999, tunnelTarget, 1);
        }

        // Re-equip the correct tool for the target block every tick.
        String tunBlockName = parent.getTargetBlockName();
        if (tunBlockName != null) {
            class_1799 tunTool = tasks().systemGetBestToolForBlock(tunBlockName);
            ctx().setHeldItem(tunTool);
        } else {
            // With no target block name the best pickaxe is held. If method_7960 reports it empty,
            // the held item stays unchanged.
            class_1799 anyPick = ctx().getInventory().getBestTool("pickaxe");
            if (!anyPick.method_7960()) {
                ctx().setHeldItem(anyPick);
            }
        }

        // Warn player when running low on inventory slots
        tunnelInventoryWarnings(client, companion);

        // Auto-place torches every 10 ticks during tunneling
        tunnelAutoTorch(client, companion);

        // Phase dispatch
        switch (tunnelPhase) {
            // Exactly one handler runs per call. Each one usually performs a single mine, place or
            // move and returns.
            case TUNNEL_PHASE_DIG_DOWN -> tunnelPhase0DigDown(client, companion);
            case TUNNEL_PHASE_HORIZONTAL -> tunnelPhase1HorizontalSearch(client, companion);
            case TUNNEL_PHASE_MINE_ORE -> tunnelPhase2MineOre(client, companion);
            case TUNNEL_PHASE_RETURN -> tunnelPhase3ReturnToSurface(client, companion);
            case 4 -> tunnelPhase4AskPlayer(client, companion);
            default -> {}
        }
    }

    // ── doTunnelDig helpers ──────────────────────────────────────

    /** Safety: if companion is flying, descend to ground level before tunneling. Returns true if still descending. */
    private boolean tunnelLandIfFlying(class_310 client, CompanionEntity companion) {
        if (!companion.canFly()) return false;
        double groundY = NovaWorldUtils.findGroundY(client.field_1687, companion.method_24515());
        // When findGroundY gives a negative value, the 65 blocks from the feet block down (dy 0 to
        // 64) are checked, and the first match sets the ground.
        if (groundY < 0) {
            // No ground found — scan the column below for any solid block
            class_2338 scan = companion.method_24515();
            for (int dy = 0; dy <= 64; dy++) {
                class_2338 check = scan.method_10087(dy);
                if (!client.field_1687.method_8320(check).method_26215()
                        && client.field_1687.method_8320(check).method_26225()) {
                    groundY = check.method_10264() + 1.0;
                    break;
                }
            }
        }

        // If there is ground below, descend toward it; otherwise just stop flying.
        if (groundY > 0 && companion.method_23318() > groundY + 0.5) {
            // Descent is at most 0.4 per call and never below groundY. Example: Y 66.0 over ground
            // 64.0 goes to 65.6, 65.2, 64.8 and 64.4, then stops descending because 64.4 is within
            // 0.5 of the ground. A groundY at or below 0 counts as no ground, and the companion
            // only stops flying.
            double newY = Math.max(groundY, companion.method_23318() - 0.4);
            companion.method_5814(companion.method_23317(), newY, companion.method_23321());
            companion.method_5875(false);
            companion.setStatusText("Landing...");
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("TUNNEL_LAND: Flying companion descending to Y=" + (int)groundY
                    + " (currently Y=" + String.format("%.1f", companion.method_23318()) + ")");
            }
            return true; // Still descending
        }

        // On the ground (or no reachable ground found)
        companion.method_5875(false);
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("TUNNEL_LAND: Flying companion has landed at Y="
                + String.format("%.1f", companion.method_23318()) + " — starting tunnel");
        }
        return false;
    }

    /**
     * Warn player when companion is running out of inventory slots.
     * Checks every 600 ticks, only when the slot level (10, 5, 0) changes.
     */
    private void tunnelInventoryWarnings(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx().getInventory();
        long globalTick = ctx().getGlobalTick();

        // Runs at most once per 600 global ticks. The tick stamp is updated whether or not a
        // warning is shown.
        if (globalTick - lastInventoryWarningTick >= 600) {
            lastInventoryWarningTick = globalTick;

            int emptySlots = inventory.getEmptySlotCount();
            // Example: 7 empty slots give level 10, 3 give 5, 0 gives 0, and 11 or more give -1
            // (no warning).
            int warnLevel = (emptySlots <= 0) ? 0 : (emptySlots <= 5) ? 5 : (emptySlots <= 10) ? 10 : -1;

            // The level is recorded before the player check, so a warning missed while no player
            // is present is not retried. Level -1 leaves the old level in place: after dropping
            // back below 10, the same level does not warn again until a different level or
            // resetAll.
            if (warnLevel >= 0 && warnLevel != lastWarnedSlotLevel) {
                lastWarnedSlotLevel = warnLevel;
                String cName = PriviZaClient.cfg().companionName;

                if (emptySlots <= 0 && client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "Inventory full! I can't carry more.",
                        HudMessageManager.MessageType.STATUS
                    );
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("INVENTORY: FULL — 0 empty slots");
                    }
                } else if (emptySlots <= 5 && client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "Almost full! " + emptySlots + (emptySlots == 1 ? " slot" : " slots") + " left.",
                        HudMessageManager.MessageType.STATUS
                    );
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("INVENTORY: Low — " + emptySlots + " empty slots");
                    }
                } else if (emptySlots <= 10 && client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "Heads up, inventory getting full! " + emptySlots + (emptySlots == 1 ? " slot" : " slots") + " left.",
                        HudMessageManager.MessageType.STATUS
                    );
                }
            }
        }
    }

    /** Auto-place torches every 10 ticks if dark enough during tunneling. */
    private void tunnelAutoTorch(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx().getInventory();
        long globalTick = ctx().getGlobalTick();
        class_2338 feet = companion.method_24515();

        // Tries every tenth global tick while torches are carried. placeTorchIfDark decides
        // whether a torch is placed.
        if (globalTick % 10 == 0 && inventory.hasTorches()) {
            inventory.refillTorchSlot();
            tasks().placeTorchIfDark(client, companion, feet);
        }
    }

    /** Phase 0: Dig down using shaft or staircase to target Y. */
    private void tunnelPhase0DigDown(class_310 client, CompanionEntity companion) {
        CompanionInventory inventory = ctx().getInventory();
        long globalTick = ctx().getGlobalTick();
        class_2338 feet = companion.method_24515();
        // Without a target, targetY is the feet Y, so the depth check below passes at once and
        // Phase 1 starts.
        int targetY = tunnelTarget != null ? tunnelTarget.method_10264() : feet.method_10264();
        String targetBlockName = parent.getTargetBlockName();

        // Periodic deep scan: jump ahead if the target ore is close by
        if (phase0CheckNearbyOre(client, companion, feet, globalTick)) return;

        // WATER ESCAPE: handle standing in fluid before anything else
        if (phase0HandleFluid(client, companion, feet)) return;

        // Depth counts as reached within 1 block above the target. Example: with target Y 12, feet
        // at Y 13 is enough.
        if (feet.method_10264() <= targetY + 1) {
            // Reached target depth — do a deep scan before switching to Phase 1.
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            // Filter by target ore so a different ore type isn't picked.
            String dsTarget = targetBlockName != null
                ? targetBlockName.replace("_ore", "").replace("deepslate_", "") : null;
            // Uses a 48-block radius here; the surface search uses 200.
            class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 48, dsTarget);
            if (deepOre == null) {
                // Also probe the live block scan for any ore close by.
                deepOre = tasks().findBlockByNamePublic(client.field_1687, companion.method_24515(), targetBlockName);
            }
            if (deepOre == null && targetBlockName != null) {
                // Check WorldMemory for remembered ore, skipping failed or already-mined spots.
                WorldMemory mem = WorldMemory.getInstance();
                deepOre = mem.findRemembered(targetBlockName, companion.method_24515());
                if (deepOre != null && (tasks().getFailedMineTargets().contains(deepOre.method_10063())
                        || client.field_1687.method_8320(deepOre).method_26215())) {
                    deepOre = null;
                }
            }
            tunnelSearchSteps = 0; // reset counters for Phase 1
            tunnelSearchTurns = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0→1: Reached depth Y=" + feet.method_10264()
                + " | deepScan ore=" + (deepOre != null ? deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260() : "null")
                + " | target='" + targetBlockName + "'");
            if (deepOre != null) {
                // Found ore from this depth — Phase 1 handles the horizontal approach, then Phase 2 mines
                tunnelTarget = deepOre;
                tunnelPhase = 1;
                updateTunnelDirection(companion);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0→1: Ore found! Tunneling to " + deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260());
                companion.setStatusText("Found ore at depth! Tunneling...");
            } else {
                tunnelPhase = 1;
                tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454()); // current facing
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0→1: No ore found. Starting horizontal search dir=" + tunnelDir);
                companion.setStatusText("At Y" + feet.method_10264() + " — scanning and searching for " + targetBlockName + "...");
            }
            return;
        }

        if (!NovaWorldUtils.isFluid(client, feet)
            && !NovaWorldUtils.isFluid(client, feet.method_10084())) {

            // PRIORITY 1: Check for target ore in a 3D neighborhood while digging down
            if (targetBlockName != null) {
                class_2338 oreTarget = null;
                outer:
                for (int dx = -3; dx <= 3; dx++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        for (int dy = -2; dy <= 3; dy++) {
                            // Scans 7 x 7 x 6 = 294 positions. The first match in dx, dz, dy order
                            // wins, not the nearest.
                            class_2338 adj = feet.method_10069(dx, dy, dz);
                            if (tasks().getFailedMineTargets().contains(adj.method_10063())) continue;
                            if (tasks().getPlacedTorches().contains(adj.method_10063())) continue;
                            if (client.field_1687.method_8320(adj).method_26215()) continue;
                            // Matched by substring with "deepslate_" removed. Example:
                            // "deepslate_diamond_ore" becomes "diamond_ore", which both ore
                            // variants' ids contain.
                            String blockId = NovaWorldUtils.blockId(client.field_1687.method_8320(adj));
                            // Only redirect to the SPECIFIC target ore, not any ore
                            if (targetBlockName != null && blockId.contains(targetBlockName.replace("deepslate_", ""))) {
                                oreTarget = adj;
                                break outer;
                            }
                        }
                    }
                }
                if (oreTarget != null) {
                    tunnelTarget = oreTarget;
                    tunnelPhase = 2; // Ore found nearby! Switch to mine phase
                    companion.setStatusText("Ore found while digging! Mining...");
                    return;
                }
            }

            // PLAYER SAFETY: if the player is nearby underground and we're using a vertical shaft,
            // switch to stair mode
            if (!tunnelUseStairs && NovaWorldUtils.isPlayerNearbyUnderground(client, companion)) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PLAYER_SAFETY: Player detected nearby during Phase 0 — auto-switching to stairs");
                // Once set, stairs stay on for the session. Only resetAll turns tunnelUseStairs
                // off.
                tunnelUseStairs = true;
                // Also set a horizontal direction so stair-step can step sideways
                if (tunnelDir == null) tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            }

            // Choose dig mode
            if (tunnelUseStairs) {
                tunnelPhase0Stairs(client, companion, feet, inventory);
            } else {
                tunnelPhase0Shaft(client, companion, feet, targetY, inventory);
            }

            // ORE-HUNTING CAP: Abort if we've dug too deep without finding any ore.
            if (tunnelStepsDown > 40) {
                // The cap is a count of descent actions, not blocks. A shaft drop adds 1, a stair
                // step adds 2, a cave drop adds drop + 2, and Phase 1 forward moves also add 1. So
                // the cap is about 41 shaft drops or 21 stair steps. Only tunnelDigging is
                // cleared; the phase and target stay as they are.
                String oreName = targetBlockName != null ? targetBlockName.replace("_", " ") : "ore";
                if (client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "I can't find any " + oreName + " in this area after digging " + tunnelStepsDown + " steps. Try taking me somewhere else!",
                        HudMessageManager.MessageType.SPOKEN
                    );
                }
                tunnelDigging = false;
                companion.setStatusText("No " + oreName + " found!");
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_CAP: Aborting after " + tunnelStepsDown + " steps — no ore found for '" + targetBlockName + "'");
                return;
            }
            return;
        }


        // ESCAPE fluid: teleport up to the first dry air block
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_ESCAPE: In fluid at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260() + " — teleporting up");
        class_2338 aboveF = feet;
        for (int i = 0; i < 10; i++) {
            aboveF = aboveF.method_10084();
            if (!NovaWorldUtils.isFluid(client, aboveF)
                && client.field_1687.method_8320(aboveF).method_26215()) break;
        }
        companion.method_5814(aboveF.method_10263() + 0.5, aboveF.method_10264(), aboveF.method_10260() + 0.5);
        tunnelDir = tunnelDir.method_10170();
        ctx().setCooldown(10);
    }

    /** Phase 0 helper: scan for nearby ore, optionally jump to Phase 1 or 2. @return true if ore found */
    private boolean phase0CheckNearbyOre(class_310 client, CompanionEntity companion, class_2338 feet, long globalTick) {
        String targetBlockName = parent.getTargetBlockName();
        // tunnelStepsDown stays 0 until the first descent, so this scan runs every call until
        // then, and after that only on ticks that are a multiple of 40.
        if (tunnelStepsDown == 0 || globalTick % 40 == 0) {
            parent.scanOresDeep(client.field_1687, feet);
            String oreFilter = (targetBlockName != null) ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
            // An ore within 20 blocks in any direction goes straight to Phase 2.
            class_2338 nearOre = parent.findNearestScannedOre(feet, 20, oreFilter);
            if (nearOre != null) {
                tunnelTarget = nearOre;
                tunnelPhase = 2;
                if (tunnelDir == null) tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                companion.setStatusText("Ore nearby! Switching to Phase 2...");
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_SKIP: Ore within 20 blocks at "
                    + nearOre.method_10263() + "," + nearOre.method_10264() + "," + nearOre.method_10260()
                    + " — jumping to Phase 2 (filter='" + oreFilter + "')");
                return true;
            }
            // After 3+ steps, expand search to 30 horizontal blocks.
            if (oreFilter != null && tunnelStepsDown >= 3) {
                class_2338 hOre = parent.findNearestScannedOreHorizontal(feet, 30, oreFilter);
                if (hOre != null) {
                    // Example: feet at Y 40 and ore at Y 33 give yGap 7, so Phase 1 is used; ore
                    // at Y 36 gives yGap 4 and Phase 2.
                    int yGap = Math.abs(feet.method_10264() - hOre.method_10264());
                    double hDist = Math.sqrt(Math.pow(feet.method_10263() - hOre.method_10263(), 2) + Math.pow(feet.method_10260() - hOre.method_10260(), 2));
                    if (yGap <= 5) {
                        // Ore is within 5 Y-blocks — close enough to mine directly
                        tunnelTarget = hOre;
                        tunnelPhase = 2;
                        if (tunnelDir == null) tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                        companion.setStatusText("Ore found nearby! Mining...");
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0→2: Ore within 5 Y-blocks at "
                            + hOre.method_10263() + "," + hOre.method_10264() + "," + hOre.method_10260()
                            + " (hDist=" + (int)hDist + " yGap=" + yGap + ") — Phase 2");
                        return true;
                    }
                    // Ore is at a different Y — transition to Phase 1 horizontal search
                    tunnelTarget = hOre;
                    tunnelPhase = 1;
                    tunnelSearchSteps = 0;
                    tunnelSearchTurns = 0;
                    updateTunnelDirection(companion);
                    companion.setStatusText("Deep ore detected! Tunneling to it...");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0→1: Ore detected within " + (int)hDist
                        + " horizontal blocks at " + hOre.method_10263() + "," + hOre.method_10264() + "," + hOre.method_10260()
                        + " (yGap=" + yGap + ") — transitioning to targeted approach");
                    return true;
                }
            }
        }
        return false;
    }

    // phase0HandleFluid: when standing in fluid, switch to horizontal mining underground (Y < 50),
    // otherwise step to nearby dry land or fall back to horizontal mining.
    /** Phase 0 helper: handle fluid exposure. @return true if the caller must return */
    private boolean phase0HandleFluid(class_310 client, CompanionEntity companion, class_2338 feet) {
        boolean feetFluid = NovaWorldUtils.isFluid(client, feet);
        boolean headFluid = NovaWorldUtils.isFluid(client, feet.method_10084());

        if (!feetFluid && !headFluid) {
            return false; // not in fluid — caller continues with dig-down logic
        }

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_WATER: Standing IN fluid at "
            + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());

        // Underground (Y < 50): switch to horizontal search.
        if (feet.method_10264() < 50) {
            // Feet at Y 49 or lower count as underground. The new target is 30 blocks ahead along
            // the facing direction, at the same Y.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_WATER: Underground — switching to Phase 1 at Y=" + feet.method_10264());
            tunnelPhase = 1;
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            tunnelSearchSteps = 0;
            tunnelSearchTurns = 0;
            tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30, feet.method_10264(),
                feet.method_10260() + tunnelDir.method_10165() * 30);
            if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
            companion.setStatusText("In water! Tunneling at Y=" + feet.method_10264() + "...");
            ctx().setCooldown(5);
            return true;
        }

        // Surface water: find a dry block nearby and step to it.
        class_2338 dryLand = null;
        // Searches nearest rings first, up to 15 blocks out, in each direction of
        // class_2350.class_2353.field_11062. The first hit wins.
        for (int r = 1; r <= 15; r++) {
            for (class_2350 d : class_2350.class_2353.field_11062) {
                class_2338 check = feet.method_10079(d, r);
                // A candidate needs no fluid at itself or one above, a non-air block below, and
                // air at its own position.
                if (!NovaWorldUtils.isFluid(client, check) && !NovaWorldUtils.isFluid(client, check.method_10084())
                        && !client.field_1687.method_8320(check.method_10074()).method_26215() // has floor
                        && client.field_1687.method_8320(check).method_26215()) { // has headroom
                    dryLand = check;
                    break;
                }
            }
            if (dryLand != null) break;
        }
        if (dryLand != null) {
            // The phase stays 0, so the next call checks for fluid again while moveTo is still
            // under way.
            ctx().moveTo(companion, class_243.method_24953(dryLand), 0.3F, client.field_1687);
            // Set tunnel entrance to dry land if not already set
            if (tunnelEntrance == null && !NovaWorldUtils.isFluid(client, companion.method_24515())
                && !NovaWorldUtils.isFluid(client, companion.method_24515().method_10074())) {
                // The entrance is taken only once the companion's own feet and the block below are
                // free of fluid.
                tunnelEntrance = companion.method_24515();
            }
            companion.setStatusText("Finding dry ground to dig...");
        } else {
            // No dry land within 15 blocks — switch to Phase 1 horizontal mining.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_WATER: No dry land found — switching to Phase 1 at Y=" + feet.method_10264());
            tunnelPhase = 1;
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            tunnelSearchSteps = 0;
            tunnelSearchTurns = 0;
            tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30, feet.method_10264(),
                feet.method_10260() + tunnelDir.method_10165() * 30);
            if (tunnelEntrance == null) tunnelEntrance = companion.method_24515();
            companion.setStatusText("Water everywhere! Tunneling at Y=" + feet.method_10264() + "...");
        }
        ctx().setCooldown(3);
        return true;
    }

    /** Phase 0 helper: dig downward in staircase pattern (1 step forward + 2 down). */
    private void tunnelPhase0Stairs(class_310 client, CompanionEntity companion, class_2338 feet, CompanionInventory inventory) {
        String targetBlockName = parent.getTargetBlockName();
        // Stair geometry: aheadFeet and aheadHead are one block forward, stepDown is one below
        // aheadFeet, and step2 is two below it.
        class_2338 aheadFeet = feet.method_10093(tunnelDir);
        class_2338 aheadHead = aheadFeet.method_10084();
        class_2338 stepDown = aheadFeet.method_10074();
        class_2338 step2 = aheadFeet.method_10087(2);

        // Also treat ice-over-water as fluid-blocked terrain: ice is solid, so isFluid misses it.
        boolean aheadFeetIceOverWater = NovaWorldUtils.isIceBlock(client.field_1687.method_8320(aheadFeet).method_26204())
            && client.field_1687.method_8320(aheadFeet.method_10074()).method_26204() == class_2246.field_10382;
        boolean stepDownIceOverWater = NovaWorldUtils.isIceBlock(client.field_1687.method_8320(stepDown).method_26204())
            && client.field_1687.method_8320(stepDown.method_10074()).method_26204() == class_2246.field_10382;
        boolean step2IceOverWater = NovaWorldUtils.isIceBlock(client.field_1687.method_8320(step2).method_26204())
            && client.field_1687.method_8320(step2.method_10074()).method_26204() == class_2246.field_10382;

        // If fluid is ahead/near, rotate instead of digging into it
        if (NovaWorldUtils.isFluid(client, aheadFeet) || NovaWorldUtils.isFluid(client, aheadHead)
            || NovaWorldUtils.isFluid(client, stepDown) || NovaWorldUtils.isFluid(client, stepDown.method_10074())
            || aheadFeetIceOverWater || stepDownIceOverWater) {
            // Fluid near the next step makes the tunnel turn and retry. tunnelSearchTurns counts
            // consecutive blocked turns here and is cleared once a direction is clear. The log
            // only appears on every 60th tick.
            if (ctx().getGlobalTick() % 60 == 0) { // throttled log
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_STAIRS_FLUID: Fluid/ice-over-water near " + aheadFeet.method_10263() + "," + aheadFeet.method_10264() + "," + aheadFeet.method_10260() + " (turn " + tunnelSearchTurns + "/4)");
            }
            tunnelSearchTurns++;
            // Four blocked turns in a row switch to Phase 1 at the current Y, with a target 30
            // blocks ahead.
            if (tunnelSearchTurns >= 4) {
                // Fluid in all 4 stair directions — switch to Phase 1 (horizontal search) at the current Y.
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_STAIRS_FLUID: All 4 directions blocked by fluid — switching to Phase 1 (horizontal search) at Y=" + feet.method_10264());
                if (client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "Water everywhere! Tunneling sideways at Y=" + feet.method_10264() + "...",
                        HudMessageManager.MessageType.STATUS
                    );
                }
                tunnelSearchTurns = 0;
                tunnelPhase = 1; // horizontal
                tunnelSearchSteps = 0;
                if (tunnelDir == null) tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30, feet.method_10264(),
                    feet.method_10260() + tunnelDir.method_10165() * 30);
                companion.setStatusText("Fluid! Sideways tunneling at Y=" + feet.method_10264());
                ctx().setCooldown(3);
                return;
            }
            tunnelDir = tunnelDir.method_10170();
            companion.setStatusText("Fluid! Rerouting...");
            ctx().setCooldown(3);
            return;
        }

        // Reset search turns when path is clear
        if (tunnelSearchTurns > 0) {
            tunnelSearchTurns = 0;
        }

        // Staircase: clear head level ahead first
        if (!isPassableForTunnel(client, aheadHead)) {
            // One block per call, in the order head, feet, stepDown, step2. Ice at the last three
            // spots is never mined here.
            parent.mineBlock(client, aheadHead, companion);
            companion.setStatusText("Stairs (" + tunnelStepsDown + " deep)");
            return;
        }

        // Mine ahead feet if needed
        if (!isPassableForTunnel(client, aheadFeet)
            && !NovaWorldUtils.isIceBlock(client.field_1687.method_8320(aheadFeet).method_26204())) {
            parent.mineBlock(client, aheadFeet, companion);
            return;
        }

        // Mine step-down block
        if (!isPassableForTunnel(client, stepDown)
            && !NovaWorldUtils.isIceBlock(client.field_1687.method_8320(stepDown).method_26204())) {
            parent.mineBlock(client, stepDown, companion);
            return;
        }

        // Mine 2 blocks down (step landing)
        if (!isPassableForTunnel(client, step2)
            && !NovaWorldUtils.isIceBlock(client.field_1687.method_8320(step2).method_26204())) {
            parent.mineBlock(client, step2, companion);
            return;
        }

        // Check if floor below landing is OPEN AIR (cave breach!)
        if (client.field_1687.method_8320(step2.method_10074()).method_26215()) {
            // Send player warning once
            if (!caveWarningSaid && client.field_1724 != null) {
                // Warns once per session. caveWarningSaid is shared with the shaft and reset only
                // by resetAll.
                caveWarningSaid = true;
                String oreName = targetBlockName != null ? targetBlockName.replace("_ore","").replace("deepslate_","") : "the ore";
                HudMessageManager.addHudMessage(
                    "There's a cave system below us — I'll navigate around it, might take a bit longer to reach the " + oreName + "!",
                    HudMessageManager.MessageType.SPOKEN
                );
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAVE_WARN: Notified player about cave below at Y=" + feet.method_10264());
            }

            // Measure actual drop distance first
            int caveDrop = NovaWorldUtils.measureDrop(client, step2);
            // A 1-block drop first tries a bridge under step2. If placement fails, the landing
            // search below still runs.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_CAVE: drop=" + caveDrop
                + " at step2=" + step2.method_10263() + "," + step2.method_10264() + "," + step2.method_10260());

            // Bridge 1-block gaps
            if (caveDrop == 1 && tasks().systemPlaceBridgeBlock(client, step2.method_10074())) {
                companion.setStatusText("Bridging cave (1-block gap)...");
                ctx().setCooldown(3);
                return;
            }

            // For deeper drops: find the landing level (max 30 blocks)
            class_2338 cavePos = step2;
            int dropped = 0;
            // Follows air down from step2 for at most 30 blocks. cavePos ends at the lowest air
            // above a non-air block.
            while (client.field_1687.method_8320(cavePos.method_10074()).method_26215() && dropped < 30) {
                cavePos = cavePos.method_10074();
                dropped++;
            }
            // Example: dropped 2 places the feet at cavePos Y and adds 4 to tunnelStepsDown. A
            // drop of 4 or more turns the tunnel instead.
            if (dropped <= 3) {
                // Small drop (<=3 blocks) — descend and continue tunneling
                class_2338 landingHead = cavePos.method_10084();
                if (!isPassableForTunnel(client, landingHead)) {
                    parent.mineBlock(client, landingHead, companion);
                }
                companion.method_5814(aheadFeet.method_10263() + 0.5, cavePos.method_10264(), aheadFeet.method_10260() + 0.5);
                tunnelStepsDown += dropped + 2; // count the vertical advance
                if (inventory.hasTorches()) {
                    inventory.refillTorchSlot();
                    tasks().placeTorchIfDark(client, companion, companion.method_24515());
                }
            } else {
                // Deep cave (>3 blocks) — rotate to reroute
                tunnelDir = tunnelDir.method_10170();
                companion.setStatusText("Deep cave! Rerouting...");
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_CAVE: Deep (" + dropped + " blocks) — rotating to " + tunnelDir);
            }
            ctx().setCooldown(3);
            return;
        }

        // If the landing block is a torch, land below the torch blocks
        class_2338 landPos = step2;
        // Moves the landing below torch blocks, stopping at Y -64.
        while (NovaWorldUtils.isTorchBlock(client.field_1687.method_8320(landPos).method_26204())
            && landPos.method_10264() > -64) {
            landPos = landPos.method_10074();
        }

        // Normal staircase move: the space is clear, step forward and down
        companion.method_5814(aheadFeet.method_10263() + 0.5, landPos.method_10264() + 1.0, aheadFeet.method_10260() + 0.5);
        // A normal step puts the feet at landPos Y + 1. With no torch below, step2 is two below
        // aheadFeet, so the feet end up one block lower than before while tunnelStepsDown grows by
        // 2. Example: feet at Y 60 moves to feet at Y 59, and the count goes from 8 to 10.
        tunnelStepsDown += 2;
        ctx().setCooldown(3);

        // Torches: alcove wall torch every 5 steps, otherwise behind every 3 steps
        if (inventory.hasTorches() && tunnelStepsDown % 5 == 0) {
            inventory.refillTorchSlot();
            // Place torch in a small alcove beside the staircase
            class_2350 alcoveSide = tunnelDir.method_10170();
            class_2338 alcoveAir = companion.method_24515().method_10093(alcoveSide).method_10084(); // 1 above feet
            if (!client.field_1687.method_8320(alcoveAir).method_26215()) {
                tasks().breakBlockServerSide(client, alcoveAir);
                client.field_1687.method_8652(alcoveAir, class_2246.field_10124.method_9564(), 3);
            }
            tasks().placeTorchIfDark(client, companion, companion.method_24515());
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("STAIR_TORCH: Wall torch at step " + tunnelStepsDown + " (alcove=" + alcoveAir.method_23854() + ")");
        } else if (inventory.hasTorches() && tunnelStepsDown % 3 == 0) {
            inventory.refillTorchSlot();
            class_2338 behindPos = companion.method_24515().method_10093(tunnelDir.method_10153());
            tasks().placeTorchIfDark(client, companion, behindPos);
        }

        // Switch to Phase 2 only if an adjacent ore matches targetBlockName
        if (targetBlockName != null) {
            // The id must contain both the base name and "ore". Example: "iron_ore" gives base
            // "iron", so a block id with "iron" but no "ore" is ignored.
            String oreBase = targetBlockName.replace("_ore", "").replace("deepslate_", "");
            // Checks every direction in values(), so ore above and below counts too.
            for (class_2350 checkDir : class_2350.values()) {
                class_2338 adj = companion.method_24515().method_10093(checkDir);
                if (!client.field_1687.method_8320(adj).method_26215()) {
                    String adjId = NovaWorldUtils.blockId(client.field_1687.method_8320(adj));
                    if (adjId.contains(oreBase) && adjId.contains("ore")) {
                        tunnelTarget = adj;
                        tunnelPhase = 2;
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_ADJACENT_ORE: Found " + adjId + " at "
                            + adj.method_10263() + "," + adj.method_10264() + "," + adj.method_10260() + " — switching to Phase 2!");
                        companion.setStatusText("Found " + oreBase + "! Mining it now!");
                        return;
                    }
                }
            }
        }

        // Re-scan ores every 5 steps during staircase descent; retarget if a much closer ore appears.
        if (tunnelStepsDown > 0 && tunnelStepsDown % 5 == 0) {
            // Rescans every fifth count. Counts from cave drops can be odd, so they can skip these
            // points.
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            String oreFilter = targetBlockName != null ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
            class_2338 closerOre = parent.findNearestScannedOre(companion.method_24515(), 200, oreFilter);
            if (closerOre != null) {
                // The rescan only retargets when the new ore is under three quarters of the old
                // value from method_10262. With no current target the old value is
                // Double.MAX_VALUE, so any ore wins. A new target also moves the depth Phase 0
                // aims for, because the depth check reads tunnelTarget's Y.
                double oldDist = tunnelTarget != null ? companion.method_24515().method_10262(tunnelTarget) : Double.MAX_VALUE;
                double newDist = companion.method_24515().method_10262(closerOre);
                if (newDist < oldDist * 0.75) {
                    tunnelTarget = closerOre;
                    // Only jump to Phase 2 if the ore is within a few Y-steps; otherwise tunnel over
                    // to it in Phase 1 when it is horizontally close, or keep digging down.
                    int yGap = Math.abs(companion.method_24515().method_10264() - closerOre.method_10264());
                    double hDist = Math.sqrt(Math.pow(companion.method_24515().method_10263() - closerOre.method_10263(), 2) + 
                                             Math.pow(companion.method_24515().method_10260() - closerOre.method_10260(), 2));
                    
                    // An ore within 5 Y goes straight to Phase 2. An ore within 30 horizontally
                    // goes to Phase 1. Otherwise the phase stays 0, and only the dig-down target
                    // (and so the target depth) changes.
                    if (yGap <= 5) {
                        tunnelPhase = 2; // Ore is just below/above — mine it now
                    } else if (hDist <= 30) {
                        tunnelPhase = 1; // Horizontal search toward the visible ore
                        tunnelSearchSteps = 0;
                        tunnelSearchTurns = 0;
                    }
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_RESCAN: Closer ore at "
                        + closerOre.method_10263() + "," + closerOre.method_10264() + "," + closerOre.method_10260()
                        + " yGap=" + yGap + " hDist=" + (int)hDist + " → Phase " + tunnelPhase);
                    companion.setStatusText(tunnelPhase == 2 ? "Ore nearby! Mining..." : (tunnelPhase == 1 ? "Ore detected! Tunneling to it..." : "Closer ore spotted! Digging down..."));
                }
            }
        }
    }

    /** Phase 0 helper: dig straight down in a shaft. */
    private void tunnelPhase0Shaft(class_310 client, CompanionEntity companion, class_2338 feet, int targetY, CompanionInventory inventory) {
        String targetBlockName = parent.getTargetBlockName();
        // Safety: check block below before dropping in
        class_2338 below = feet.method_10074();
        var belowBlock = client.field_1687.method_8320(below).method_26204();
        // Ice-over-water is fluid-like: ice is solid, so treat it as blocked terrain.
        boolean belowIsIceOverWater = NovaWorldUtils.isIceBlock(belowBlock)
            && client.field_1687.method_8320(below.method_10074()).method_26204() == class_2246.field_10382;
        // field_10164, field_10382, or ice over field_10382 directly below stops the shaft and
        // switches to Phase 1 at the current Y.
        if (belowBlock == class_2246.field_10164 || belowBlock == class_2246.field_10382 || belowIsIceOverWater) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_SHAFT: Fluid/ice-over-water below at " + below.method_10263() + "," + below.method_10264() + "," + below.method_10260() + " — sealing");
            // Seal and switch to horizontal
            tasks().systemPlaceBridgeBlock(client, below);
            // The placement result is not checked; the phase switches either way.
            tunnelPhase = 1;
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            tunnelSearchSteps = 0;
            tunnelSearchTurns = 0;
            tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30, feet.method_10264(),
                feet.method_10260() + tunnelDir.method_10165() * 30);
            companion.setStatusText("Fluid! Tunneling horizontally at Y=" + feet.method_10264() + "...");
            ctx().setCooldown(5);
            return;
        }

        // Lava two blocks below — go horizontal instead
        class_2338 below2 = feet.method_10087(2);
        class_2248 below2Block = client.field_1687.method_8320(below2).method_26204();
        // The block two below that the log names as lava also switches to horizontal.
        if (below2Block == class_2246.field_10164) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_SHAFT: Lava 2 blocks below at " + below2.method_10263() + ","
                + below2.method_10264() + "," + below2.method_10260() + " — going horizontal");
            tunnelPhase = 1;
            tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
            tunnelSearchSteps = 0;
            tunnelSearchTurns = 0;
            tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30, feet.method_10264(),
                feet.method_10260() + tunnelDir.method_10165() * 30);
            companion.setStatusText("Lava below! Tunneling at Y=" + feet.method_10264() + "...");
            ctx().setCooldown(5);
            return;
        }

        // Mine the block below first
        if (!isPassableForTunnel(client, below)) {
            // One block per call: the block below is mined first, and the drop happens on a later
            // call.
            parent.mineBlock(client, below, companion);
            companion.setStatusText("Shaft down... Y=" + feet.method_10264() + " (target Y=" + targetY + ")");
            return;
        }

        // Below is open — warn once about the cave
        if (!caveWarningSaid && client.field_1724 != null) {
            caveWarningSaid = true;
            String oreName = targetBlockName != null ? targetBlockName.replace("_ore","").replace("deepslate_","") : "the ore";
            HudMessageManager.addHudMessage(
                "There's a cave system below us — I'll navigate around it, might take a bit longer to reach the " + oreName + "!",
                HudMessageManager.MessageType.SPOKEN
            );
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAVE_WARN: Notified player about open shaft at Y=" + feet.method_10264());
        }

        // Drop down 1 block
        companion.method_5814(feet.method_10263() + 0.5, below.method_10264(), feet.method_10260() + 0.5);
        // Each drop lowers the feet by exactly 1 and adds 1 to the count.
        tunnelStepsDown++; // count downward progress for auto-torch cadence
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE0_SHAFT: Dropped to Y=" + below.method_10264() + " steps=" + tunnelStepsDown);

        // Torch placement — alcove wall torch every 5 steps
        if (inventory.hasTorches() && tunnelStepsDown % 5 == 0) {
            inventory.refillTorchSlot();
            // The alcove side comes from the current facing, since a shaft may have no tunnelDir.
            class_2350 alcoveSide = TaskExecutor.dirFromYaw(companion.method_36454()).method_10170();
            class_2338 novaFeet = companion.method_24515();
            class_2338 alcoveAir = novaFeet.method_10093(alcoveSide).method_10084();
            if (!client.field_1687.method_8320(alcoveAir).method_26215()) {
                tasks().breakBlockServerSide(client, alcoveAir);
                client.field_1687.method_8652(alcoveAir, class_2246.field_10124.method_9564(), 3);
            }
            tasks().placeTorchIfDark(client, companion, novaFeet);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SHAFT_TORCH: Wall torch at step " + tunnelStepsDown + " (alcove=" + alcoveAir.method_23854() + ")");
        } else if (inventory.hasTorches()) {
            inventory.refillTorchSlot();
            tasks().placeTorchIfDark(client, companion,
                new class_2338((int)companion.method_23317(), (int)companion.method_23318(), (int)companion.method_23321()));
        }
        ctx().setCooldown(2);
    }

    /** Phase 1: Horizontal search for ore in facing direction (with fluid, drop and player-safety checks). */
    private void tunnelPhase1HorizontalSearch(class_310 client, CompanionEntity companion) {
        long globalTick = ctx().getGlobalTick();
        class_2338 feet = companion.method_24515();
        String targetBlockName = parent.getTargetBlockName();
        int targetBlocksMined = parent.getTargetBlocksMined();
        int targetBlockCount = parent.getTargetBlockCount();

        // Stuck detection — count ticks without moving.
        // If Nova hasn't moved for 100+ ticks, force a reroute.
        if (feet.equals(phase1LastPos)) {
            // A counter of consecutive calls with the same feet position. A reroute also raises
            // tunnelSearchTurns, which the leg limit below shares.
            phase1StuckTicks++;
            if (phase1StuckTicks >= 100) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1_STUCK: Position unchanged for "
                    + phase1StuckTicks + " ticks at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260()
                    + " — forcing reroute");
                tunnelDir = tunnelDir.method_10170();
                tunnelSearchSteps = 0;
                tunnelSearchTurns++;
                phase1StuckTicks = 0;
                tunnelTarget = new class_2338(feet.method_10263() + tunnelDir.method_10148() * 30,
                    feet.method_10264(), feet.method_10260() + tunnelDir.method_10165() * 30);
                // When stuck, do broader scan — might be ore just out of view
                parent.scanOresDeep(client.field_1687, companion.method_24515());
                String stuckFilter = targetBlockName != null ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
                // A stuck reroute scans a 100-block radius for the target ore.
                class_2338 deepOre2 = parent.findNearestScannedOre(companion.method_24515(), 100, stuckFilter);
                if (deepOre2 != null) {
                    tunnelTarget = deepOre2;
                    tunnelPhase = 2;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1_STUCK: Deep scan found ore at "
                        + deepOre2.method_10263() + "," + deepOre2.method_10264() + "," + deepOre2.method_10260() + " — Phase 2");
                }
                // This check runs after the deep scan. On the sixth stuck reroute, Phase 3
                // replaces a Phase 2 just set by a found ore.
                if (tunnelSearchTurns > 5) {
                    tunnelPhase = 3; // give up, go back to surface
                    companion.setStatusText("Stuck too long. Heading back...");
                    String oreLabel = targetBlockName != null ? targetBlockName.replace("_"," ").replace(" ore","") : "ore";
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage(
                            "I'm stuck and can't find any " + oreLabel + " here. Want to try somewhere else?",
                            HudMessageManager.MessageType.SPOKEN
                        );
                    }
                } else {
                    companion.setStatusText("Unsticking... turn " + tunnelSearchTurns);
                }
                return;
            }
        } else {
            phase1LastPos = feet;
            phase1StuckTicks = 0;
        }

        if (tunnelSearchSteps > 0 && tunnelSearchSteps % 20 == 0 && phase1StuckTicks < 2) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1: step=" + tunnelSearchSteps + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260()
                + " | targetBlock='" + targetBlockName + "' | dir=" + tunnelDir + " | mined=" + targetBlocksMined + "/" + targetBlockCount);
        }

        // Scan nearby for target ore before checking the target
        class_2338 oreNearby = null;
        // Scans 9 x 6 x 9 minus the centre, which is 485 positions. Blacklisted and torch
        // positions are skipped.
        outer:
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 3; dy++) { // scan above/below/at feet
                for (int dz = -4; dz <= 4; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    class_2338 check = feet.method_10069(dx, dy, dz);
                    if (tasks().getFailedMineTargets().contains(check.method_10063())) continue;
                    if (tasks().getPlacedTorches().contains(check.method_10063())) continue;
                    if (client.field_1687.method_8320(check).method_26215()) continue;
                    String blockId = NovaWorldUtils.blockId(client.field_1687.method_8320(check));
                    boolean matchesTarget = targetBlockName != null
                        && blockId.contains(targetBlockName.replace("deepslate_",""));
                    if (matchesTarget) { oreNearby = check; break outer; }
                }
            }
        }
        if (oreNearby != null) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1: Nearby ore scan found '"
                + client.field_1687.method_8320(oreNearby).method_26204() + "' at "
                + oreNearby.method_10263() + "," + oreNearby.method_10264() + "," + oreNearby.method_10260()
                + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());
            tunnelTarget = oreNearby;
            tunnelPhase = 2; // Mine it!
            companion.setStatusText("Ore spotted! Mining...");
            return;
        }

        // Re-check periodically for ores along the search path
        if (tunnelSearchSteps % 5 == 0) {
            // tunnelSearchSteps only advances on a completed forward move. While wall blocks are
            // being mined the count stays put, so a count that is a multiple of 5 (including 0)
            // reruns this deep scan on every call.
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            String oreFilter = null;
            if (targetBlockName != null) {
                oreFilter = targetBlockName.replace("_ore", "").replace("deepslate_", "");
            }
            class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 100, oreFilter);
            if (deepOre != null) {
                // loggedOrePositions only keeps this log line from repeating. It does not affect
                // targeting.
                if (!loggedOrePositions.contains(deepOre)) {
                    loggedOrePositions.add(deepOre);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1_DEEPSCAN: Found ore at " + deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260()
                        + " (step " + tunnelSearchSteps + ")");
                }
                tunnelTarget = deepOre;
                int yDiff = Math.abs(deepOre.method_10264() - feet.method_10264());
                double hDist = Math.sqrt(Math.pow(deepOre.method_10263() - feet.method_10263(), 2) + Math.pow(deepOre.method_10260() - feet.method_10260(), 2));
                // A large Y gap (more than 5) sends the ore to Phase 2, whose navigator digs up or
                // down step by step. A small gap keeps Phase 1 and only re-aims tunnelDir.
                if (yDiff > 5) {
                    // Ore is far below/above — approach block by block via Phase 2
                    tunnelPhase = 2;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1→2: Ore is " + yDiff + " Y levels away (hDist=" + (int)hDist + ") — switching to Phase 2 block-by-block approach");
                    companion.setStatusText("Deep ore found! Mining toward it...");
                } else {
                    updateTunnelDirection(companion);
                    companion.setStatusText("Scan found ore! Tunneling there...");
                }
            } else if (tunnelSearchSteps > 0 && tunnelSearchSteps % 24 == 0) {
                // Every 24 steps with nothing found, the filter matches are counted for the log
                // only.
                int filterMatches = 0;
                if (oreFilter != null) {
                    for (class_2338 bp : parent.getScannedOres()) {
                        String name = parent.getScannedOreNames().get(bp.method_10063());
                        if (name != null && name.contains(oreFilter)) filterMatches++;
                    }
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1_DEEPSCAN: No ore found (step " + tunnelSearchSteps
                    + ", " + parent.getScannedOres().size() + " total ores, " + filterMatches + " matched filter='" + oreFilter + "')");
            }
        }

        // Every 5 steps: try the live block scan, then WorldMemory as a fallback.
        if (tunnelSearchSteps % 5 == 0) {
            // When the live scan or WorldMemory finds a block here, it replaces any target the
            // deep scan set earlier in the same call.
            class_2338 foundOre = tasks().findBlockByNamePublic(client.field_1687, companion.method_24515(), targetBlockName);
            if (foundOre == null) {
                // World scan failed — check WorldMemory for a remembered ore nearby
                WorldMemory mem = WorldMemory.getInstance();
                foundOre = mem.findRemembered(targetBlockName, companion.method_24515());
                if (foundOre != null && (tasks().getFailedMineTargets().contains(foundOre.method_10063())
                        || client.field_1687.method_8320(foundOre).method_26215())) {
                    foundOre = null;
                }
            }
            if (foundOre != null) {
                tunnelTarget = foundOre;
                updateTunnelDirection(companion);
            }
        }

        // Calculate horizontal distance to target
        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (tunnelTarget.method_10263() + 0.5), 2)
            + Math.pow(companion.method_23321() - (tunnelTarget.method_10260() + 0.5), 2));

        // A virtual target is a search waypoint, not the target ore: don't promote to Phase 2
        // and don't recompute the direction toward it.
        boolean isVirtualTarget = hDist < 2.0 &&
            targetBlockName != null && !targetBlockName.isEmpty()
            && !NovaWorldUtils.blockId(client.field_1687.method_8320(tunnelTarget)).contains(targetBlockName.replace("deepslate_", ""));
        // hDist is measured to the target's block centre. A target counts as virtual only if it is
        // within 2 blocks and its block id lacks a non-empty target name. So a waypoint 2 to 3
        // blocks away still promotes to Phase 2, and with a null target name nothing is ever
        // virtual.
        if (hDist < 3.0 && !isVirtualTarget) {
            tunnelPhase = 2;
            return;
        }
        // Recompute direction toward tunnelTarget — only when the target is not a virtual waypoint.
        if (!isVirtualTarget) {
            // Aims at the block centre. Ties between the axes go to the z branch.
            double dix = tunnelTarget.method_10263() + 0.5 - companion.method_23317();
            double diz = tunnelTarget.method_10260() + 0.5 - companion.method_23321();
            tunnelDir = Math.abs(dix) > Math.abs(diz)
                ? (dix > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (diz > 0 ? class_2350.field_11035 : class_2350.field_11043);
        }

        class_2338 aheadFeet = feet.method_10093(tunnelDir);
        class_2338 aheadHead = aheadFeet.method_10084();

        // WATER AVOIDANCE in Phase 1: if ANY block ahead is fluid, take a side route
        if (NovaWorldUtils.isFluid(client, aheadFeet) || NovaWorldUtils.isFluid(client, aheadHead)
            || NovaWorldUtils.isFluid(client, aheadFeet.method_10093(tunnelDir))) {
            // Checks feet and head one block ahead, and feet two blocks ahead. The log is limited
            // to once per 60 ticks.
            if (globalTick - lastFluidLogTick >= 60) {
                lastFluidLogTick = globalTick;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1_FLUID: Fluid ahead at step " + tunnelSearchSteps
                    + " | aheadFeet=" + aheadFeet.method_10263() + "," + aheadFeet.method_10264() + "," + aheadFeet.method_10260() + " dir=" + tunnelDir);
            }
            // Try side routes first
            var alt = tunnelDir.method_10170();
            // Tries the method_10170 side first, then the method_10160 side. Each does one action
            // per call: mine the head block, mine the feet block, or move.
            if (!NovaWorldUtils.isFluid(client, feet.method_10093(alt)) && !NovaWorldUtils.isFluid(client, feet.method_10093(alt).method_10084())) {
                class_2338 a = feet.method_10093(alt);
                if (!isPassableForTunnel(client, a.method_10084())) parent.mineBlock(client, a.method_10084(), companion);
                else if (!isPassableForTunnel(client, a)) parent.mineBlock(client, a, companion);
                else ctx().moveTo(companion, new class_243(a.method_10263()+0.5, feet.method_10264(), a.method_10260()+0.5), 0.22F, client.field_1687);
                companion.setStatusText("Fluid! Going around...");
                return;
            }
            var alt2 = tunnelDir.method_10160();
            if (!NovaWorldUtils.isFluid(client, feet.method_10093(alt2)) && !NovaWorldUtils.isFluid(client, feet.method_10093(alt2).method_10084())) {
                class_2338 a2 = feet.method_10093(alt2);
                if (!isPassableForTunnel(client, a2.method_10084())) parent.mineBlock(client, a2.method_10084(), companion);
                else if (!isPassableForTunnel(client, a2)) parent.mineBlock(client, a2, companion);
                else ctx().moveTo(companion, new class_243(a2.method_10263()+0.5, feet.method_10264(), a2.method_10260()+0.5), 0.22F, client.field_1687);
                companion.setStatusText("Fluid! Going around...");
                return;
            }
            // Completely surrounded — stop
            tunnelDigging = false;
            // With fluid on both sides, digging stops and the phase stays as it is.
            companion.setStatusText("Surrounded by fluid!");
            return;
        }

        // Check if block ahead IS a target ore block
        if (!client.field_1687.method_8320(aheadHead).method_26215()) {
            // A wall ore needs both isOreBlock and a name match. Other ores are mined as plain
            // blocks below.
            if (TaskExecutor.isOreBlock(client.field_1687.method_8320(aheadHead).method_26204())) {
                String ahBlockId = NovaWorldUtils.blockId(client.field_1687.method_8320(aheadHead));
                // Only target the SPECIFIC ore type being mined.
                if (targetBlockName != null && ahBlockId.contains(targetBlockName.replace("deepslate_", ""))) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1: aheadHead IS target ore '" + ahBlockId + "' at "
                        + aheadHead.method_10263() + "," + aheadHead.method_10264() + "," + aheadHead.method_10260() + " → Phase 2");
                    tunnelTarget = aheadHead;
                    tunnelPhase = 2;
                    companion.setStatusText("Ore in the wall! Mining...");
                    return;
                }
            }
        }
        if (!client.field_1687.method_8320(aheadFeet).method_26215()) {
            if (TaskExecutor.isOreBlock(client.field_1687.method_8320(aheadFeet).method_26204())) {
                String afBlockId = NovaWorldUtils.blockId(client.field_1687.method_8320(aheadFeet));
                if (targetBlockName != null && afBlockId.contains(targetBlockName.replace("deepslate_", ""))) {
                    tunnelTarget = aheadFeet;
                    tunnelPhase = 2;
                    companion.setStatusText("Ore ahead! Mining...");
                    return;
                }
            }
        }

        // Mine head level first, then feet level
        if (!isPassableForTunnel(client, aheadHead)) {
            parent.mineBlock(client, aheadHead, companion);
            companion.setStatusText("Tunneling... " + (int) hDist + "m");
            return;
        }
        if (!isPassableForTunnel(client, aheadFeet)) {
            parent.mineBlock(client, aheadFeet, companion);
            return;
        }

        // PLAYER SAFETY CHECK BEFORE HORIZONTAL MOVE
        if (tasks().systemEnsurePlayerSafety(client, companion, aheadFeet, tunnelDir)) {
            return; // safety check handled, try again next tick
        }

        // DROP CHECK: if block below aheadFeet is air, Nova would fall — bridge or reroute
        if (client.field_1687.method_8320(aheadFeet.method_10074()).method_26215()) {
            // A bridge is tried first. The drop is measured only when placement fails.
            if (tasks().systemPlaceBridgeBlock(client, aheadFeet.method_10074())) {
                companion.setStatusText("Bridging gap...");
                ctx().setCooldown(3);
                return;
            }
            // Measure drop depth before falling.
            int phase1Drop = 0;
            class_2338 phase1Land = aheadFeet;
            // The fall is measured for at most 20 blocks.
            while (client.field_1687.method_8320(phase1Land.method_10074()).method_26215() && phase1Drop < 20) {
                phase1Land = phase1Land.method_10074();
                phase1Drop++;
            }
            // Player underground nearby and a drop over 3 blocks — reroute
            if (NovaWorldUtils.isPlayerNearbyUnderground(client, companion) && phase1Drop > 3) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PLAYER_SAFETY: Phase 1 — " + phase1Drop + " block drop, player nearby — rerouting");
                tunnelDir = tunnelDir.method_10170();
                companion.setStatusText("Deep drop! Going around...");
                ctx().setCooldown(3);
                return;
            }
            // A drop of 2 or less is taken at once by moving down to phase1Land. A drop of exactly
            // 3 with no player nearby matches neither branch and waits. Because the feet then stay
            // put, the 100-call stuck detector above eventually turns the tunnel.
            if (phase1Drop <= 2) {
                // Safe drop — land at the floor below
                companion.method_5814(aheadFeet.method_10263() + 0.5, phase1Land.method_10264(), aheadFeet.method_10260() + 0.5);
                ctx().setCooldown(3);
                return;
            }
            companion.setStatusText("No blocks to bridge!");
            ctx().setCooldown(5);
            return;
        }

        // Move forward
        class_243 walkTo = new class_243(aheadFeet.method_10263() + 0.5, feet.method_10264(), aheadFeet.method_10260() + 0.5);
        // If moveTo leaves the companion more than 1.5 blocks from the spot, it is moved there
        // directly.
        ctx().moveTo(companion, walkTo, 0.22F, client.field_1687);
        // Safety: if companion didn't get close, teleport the short distance
        if (companion.getPos().method_1022(walkTo) > 1.5) {
            companion.method_5814(walkTo.field_1352, walkTo.field_1351, walkTo.field_1350);
        }
        // Forward moves in Phase 1 also raise tunnelStepsDown, which Phase 0 reads for its cap and
        // cadences. resetPhaseToSearch clears it.
        tunnelStepsDown++;
        tunnelSearchSteps++;

        // Turn limit applies only while following a virtual waypoint.
        if (isVirtualTarget && tunnelSearchSteps > 50) {
            // The leg limit applies only to a virtual waypoint. The 51st step ends a leg, and
            // reaching the sixth leg end (tunnelSearchTurns 6) gives up and surfaces.
            tunnelSearchTurns++;
            tunnelSearchSteps = 0;
            if (tunnelSearchTurns > 5) {
                // Searched extensively in 5 directions — giving up
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1: Searched 5 directions (~250 blocks) — giving up. mined=" + targetBlocksMined);
                tunnelPhase = 3; // give up, go back to surface
                companion.setStatusText("Can't find ore after extensive search. Heading back...");
                // Notify player — we searched and found nothing, ask for guidance
                String oreLabel = targetBlockName != null ? targetBlockName.replace("_"," ").replace(" ore","") : "ore";
                if (client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "I couldn't find any " + oreLabel + " here. Want to try somewhere else?",
                        HudMessageManager.MessageType.SPOKEN
                    );
                }
            } else {
                // Turn alternately until we hit 5 turns
                var turns = new class_2350[] {
                    tunnelDir.method_10170(), tunnelDir.method_10160()
                };
                // The index is taken after the increment. Turns 1, 3 and 5 use method_10160, and
                // turns 2 and 4 use method_10170, both applied to the current direction.
                tunnelDir = turns[tunnelSearchTurns % 2];
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE1: Turn #" + tunnelSearchTurns + " → dir=" + tunnelDir
                    + " | Nova at " + feet.method_10263() + "," + feet.method_10264() + "," + feet.method_10260());
                class_2338 newTarget = new class_2338(
                    companion.method_24515().method_10263() + tunnelDir.method_10148() * 30,
                    companion.method_24515().method_10264(),
                    companion.method_24515().method_10260() + tunnelDir.method_10165() * 30
                );
                tunnelTarget = newTarget;
                companion.setStatusText("Turning to search... (turn " + tunnelSearchTurns + "/5)");
                parent.scanOresDeep(client.field_1687, companion.method_24515());
                String turnFilter = null;
                if (targetBlockName != null) {
                    turnFilter = targetBlockName.replace("_ore", "").replace("deepslate_", "");
                }
                // After a turn, the scan radius is 48.
                class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 48, turnFilter);
                if (deepOre != null) {
                    tunnelTarget = deepOre;
                    updateTunnelDirection(companion);
                    companion.setStatusText("Found ore after turning! Tunneling...");
                }
            }
            return;
        }
    }

    /** Phase 2: Mine discovered ore block(s) with target re-validation and timeout. */
    private void tunnelPhase2MineOre(class_310 client, CompanionEntity companion) {
        class_2338 feet = companion.method_24515();
        String targetBlockName = parent.getTargetBlockName();
        int targetBlocksMined = parent.getTargetBlocksMined();
        int targetBlockCount = parent.getTargetBlockCount();
        // Abort Phase 2 if targetBlockName was cleared
        if (targetBlockName == null) {
            // Relies on doTunnelDig having already checked that tunnelTarget is not null.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2_ABORT: targetBlockName is null — lost ore filter, returning to surface");
            tunnelPhase = 3; // fall back to return phase
            companion.setStatusText("Lost track of ore type! Heading back...");
            return;
        }

        // Validate target block every 100 ticks, only while Nova is more than 3 blocks from it.
        long currentTick = ctx().getGlobalTick();
        {
            double distToTarget = companion.getPos().method_1022(class_243.method_24953(tunnelTarget));
            // Only checked while more than 3 blocks away. With the stamp starting at 0, the first
            // check comes once the global tick reaches 100.
            if (distToTarget > 3.0 && currentTick - phase2LastTargetVerifyTick >= 100) {
                phase2LastTargetVerifyTick = currentTick;
                class_2680 targetState = client.field_1687.method_8320(tunnelTarget);
                boolean stillOre = !targetState.method_26215() && TaskExecutor.isOreBlock(targetState.method_26204());
                if (!stillOre) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Target invalidated (was "
                        + NovaWorldUtils.blockId(targetState) + ") at "
                        + tunnelTarget.method_10263() + "," + tunnelTarget.method_10264() + "," + tunnelTarget.method_10260()
                        + " — re-scanning");
                    // The lost target is blacklisted but stays as tunnelTarget. Phase 1 starts
                    // along the facing direction, and tunnelSearchTurns is kept.
                    tasks().getFailedMineTargets().add(tunnelTarget.method_10063());
                    tunnelPhase = 1;
                    tunnelSearchSteps = 0;
                    tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                    companion.setStatusText("Ore gone! Searching again...");
                    return;
                }
            }
        }

        // Hard timeout — direct mining after 400 ticks, blacklist and rescan after 800.
        phase2NavTicks++;
        // phase2NavTicks counts every Phase 2 call and carries across targets. It resets only when
        // the ore turns to air, at the 800 limit, or in resetPhaseToSearch. Calls 400 to 799 use
        // direct mode; at 800 the target is blacklisted.
        if (phase2NavTicks >= 400 && phase2NavTicks < 800) {
            // DIRECT MODE: mine straight toward the ore along its dominant horizontal axis,
            // stepping one block up or down when the Y gap is more than 1.
            class_2338 novaPos = companion.method_24515();
            int dx = tunnelTarget.method_10263() - novaPos.method_10263();
            int dy = tunnelTarget.method_10264() - novaPos.method_10264();
            int dz = tunnelTarget.method_10260() - novaPos.method_10260();
            class_2350 directDir = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (dz > 0 ? class_2350.field_11035 : class_2350.field_11043);
            class_2338 directAhead = novaPos.method_10093(directDir);
            class_2338 directAheadUp = directAhead.method_10084();
            // Example: with the ore 5 below, dy is -5, so the block below-ahead is dug and the
            // companion moves down and forward one. With dy between -1 and 1, it digs straight
            // ahead at feet and head level.
            if (dy < -1) {
                // Need to go DOWN — mine one block below-ahead, descend
                directAhead = novaPos.method_10093(directDir).method_10074();
                directAheadUp = novaPos.method_10093(directDir);
            } else if (dy > 1) {
                // Need to go UP — mine one block above-ahead, ascend
                directAhead = novaPos.method_10093(directDir).method_10084();
                directAheadUp = novaPos.method_10093(directDir).method_10086(2);
            }
            // Mine the direct path
            if (!client.field_1687.method_8320(directAheadUp).method_26215()) {
                // Direct mode tests only for air, not isPassableForTunnel. So torches and
                // blacklisted blocks in the direct path are mined too.
                parent.mineBlock(client, directAheadUp, companion);
                companion.setStatusText("Direct mining to ore... " + (int)companion.getPos().method_1022(class_243.method_24953(tunnelTarget)) + "m");
                if (phase2NavTicks % 100 == 0) { if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2_DIRECT: Mining straight toward ore at " + tunnelTarget.method_23854() + " (tick " + phase2NavTicks + ")"); }
                return;
            }
            if (!client.field_1687.method_8320(directAhead).method_26215()) {
                parent.mineBlock(client, directAhead, companion);
                return;
            }
            // Path is clear — move toward ore
            companion.method_5814(directAhead.method_10263() + 0.5, directAhead.method_10264(), directAhead.method_10260() + 0.5);
            // Every 100th call in direct mode also tries a torch at the new feet position.
            if (phase2NavTicks % 100 == 0 && ctx().getInventory().hasTorches()) {
                ctx().getInventory().refillTorchSlot();
                tasks().placeTorchIfDark(client, companion, companion.method_24515());
            }
            ctx().setCooldown(2);
            return;
        }
        if (phase2NavTicks >= 800) {
            // Timeout — give up on this ore, blacklist it permanently
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2_TIMEOUT: 40s total without mining ore — blacklisting and rescanning");
            // Blacklisted through the same set, so later scans and the vein search skip this
            // position.
            tasks().getFailedMineTargets().add(tunnelTarget.method_10063());
            phase2NavTicks = 0;
            phase2FindNextOre(client, companion);
            return;
        }

        // Check if block at tunnelTarget is gone (mined)
        if (client.field_1687.method_8320(tunnelTarget).method_26215()) {
            phase2NavTicks = 0;
            // The mined spot is blacklisted so the vein search and later scans skip it.
            tasks().getFailedMineTargets().add(tunnelTarget.method_10063());

            // Ore mined — check if we have enough
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Ore block now air at " + tunnelTarget.method_10263() + "," + tunnelTarget.method_10264() + "," + tunnelTarget.method_10260()
                + " | mined=" + targetBlocksMined + "/" + targetBlockCount);
            // If Nova is more than 2 blocks from the mined position, move there so the drop can be picked up.
            if (companion.getPos().method_1022(class_243.method_24953(tunnelTarget)) > 2.0) {
                // The companion walks back when more than 2 blocks away, so the drop can be
                // collected.
                ctx().moveTo(companion, class_243.method_24953(tunnelTarget), 0.22F, client.field_1687);
            }
            companion.setStatusText("Got ore! (" + targetBlocksMined + (targetBlockCount > 0 ? "/" + targetBlockCount : "") + ")");
            // Give the drop time to be picked up before retargeting
            ctx().setCooldown(15);

            // COUNT CHECK: if we've now mined what was requested, stop here and ask the player.
            if (targetBlockCount > 0 && targetBlocksMined >= targetBlockCount) {
                // targetBlocksMined is read at the top of the method and kept up to date
                // elsewhere. A requested count of 0 or less never stops the session here.
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Done mining " + targetBlocksMined + "/" + targetBlockCount + " — stopping immediately (no overshoot)");
                // tunnelSearchSteps is reset because Phase 4 uses it as its wait counter.
                tunnelPhase = 4;
                tunnelSearchSteps = 0;
                // The same id 9999 as the per-call progress, sent with -1.
                client.field_1687.method_8517(9999, companion.method_24515(), -1);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2→4: Mined " + targetBlocksMined + " — asking player what to do");
                String oreDisplay = targetBlockName != null ? targetBlockName.replace("_ore","").replace("_"," ") : "ore";
                if (client.field_1724 != null) {
                    String completionLine = "Got " + targetBlocksMined + " " + oreDisplay + "! Want more or head back?";
                    CompanionManager spMgr = PriviZaClient.companionManager;
                    if (spMgr != null) {
                        spMgr.showSpeech(completionLine, client);
                    } else {
                        HudMessageManager.addHudMessage(
                            completionLine,
                            HudMessageManager.MessageType.SPOKEN
                        );
                    }
                    // Show the player the possible replies
                    HudMessageManager.addHudMessage(
                        "  • \"more " + oreDisplay + "\" — keep mining " + oreDisplay,
                        HudMessageManager.MessageType.SPOKEN
                    );
                    HudMessageManager.addHudMessage(
                        "  • \"mine [ore name]\" — switch to a different ore",
                        HudMessageManager.MessageType.STATUS
                    );
                    HudMessageManager.addHudMessage(
                        "  • \"no\" / \"let's go\" — head back to surface",
                        HudMessageManager.MessageType.STATUS
                    );
                }
                companion.setStatusText("Done! " + targetBlocksMined + " " + oreDisplay + ". Awaiting orders...");
                return;
            }

            // Below requested count (or unlimited) — immediately retarget
            phase2FindNextOre(client, companion);
            return;
        }

        double dist = companion.getPos().method_1022(class_243.method_24953(tunnelTarget));

        // Close range: only when XZ AND Y are both within 2 blocks, mine the block in between, then the ore.
        int odx = tunnelTarget.method_10263() - feet.method_10263();
        int ody = tunnelTarget.method_10264() - feet.method_10264();
        int odz = tunnelTarget.method_10260() - feet.method_10260();
        // Close range means at most 2 blocks on each axis, Y included.
        if (Math.abs(odx) <= 2 && Math.abs(odz) <= 2
                && ody <= 2 && ody >= -2) {
            if (!client.field_1687.method_8320(tunnelTarget).method_26215()) {
                // Example: an ore at (+2, +1, 0) gives between = (+1, +1, 0). Y rises only when
                // the ore is above.
                class_2338 between = new class_2338(
                    feet.method_10263() + Integer.signum(odx),
                    feet.method_10264() + (ody > 0 ? 1 : 0),
                    feet.method_10260() + Integer.signum(odz)
                );
                // The block in between is skipped when it is the ore, the feet block, or air.
                if (!between.equals(tunnelTarget) && !between.equals(feet)
                        && !client.field_1687.method_8320(between).method_26215()) {
                    parent.mineBlock(client, between, companion);
                    return;
                }
                // The ore is mined from where the companion stands, with no move closer.
                parent.mineBlock(client, tunnelTarget, companion);
                companion.setStatusText("Mining ore!");
            }
            return;
        }

        // ── NORMAL MODE: walk step-by-step toward ore, mine blocking blocks first ──
        tunnelPhase2Navigate(client, companion, feet, odx, ody, odz, dist);
    }

    // phase2FindNextOre: after mining one ore block, look for the next ore in the vein, then
    // the live block scan, WorldMemory and a deep scan. Retargets to Phase 2 (close) or
    // Phase 1 (far); with nothing found, goes to Phase 1 if more ore is needed, else Phase 3.
    /** Phase 2 helper: find next ore in vein or transition to new phase. */
    private void phase2FindNextOre(class_310 client, CompanionEntity companion) {
        String targetBlockName = parent.getTargetBlockName();
        int targetBlocksMined = parent.getTargetBlocksMined();
        int targetBlockCount = parent.getTargetBlockCount();

        // VEIN FOLLOWING: check the area around the block Nova just broke (±4 XZ, ±3 Y).
        class_2338 nextOre = null;
        // On entry, tunnelTarget must still be the block just mined, since the vein search centres
        // on it.
        class_2338 minedPos = tunnelTarget; // the block we just broke
        // Checks up to 566 neighbours and stops at the first match. Placed torches are not skipped
        // here.
        for (int dx = -4; dx <= 4 && nextOre == null; dx++) {
            for (int dy = -3; dy <= 3 && nextOre == null; dy++) {
                for (int dz = -4; dz <= 4 && nextOre == null; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    class_2338 neighbor = minedPos.method_10069(dx, dy, dz);
                    if (tasks().getFailedMineTargets().contains(neighbor.method_10063())) continue;
                    if (client.field_1687.method_8320(neighbor).method_26215()) continue;
                    String blockId = NovaWorldUtils.blockId(client.field_1687.method_8320(neighbor));
                    // Only follow the SPECIFIC ore vein being mined
                    if (targetBlockName != null && blockId.contains(targetBlockName.replace("deepslate_", ""))) {
                        nextOre = neighbor;
                    }
                }
            }
        }
        if (nextOre == null) {
            nextOre = tasks().findBlockByNamePublic(client.field_1687, companion.method_24515(), targetBlockName);
        }
        if (nextOre == null && targetBlockName != null) {
            // Skip remembered targets that already failed or are gone
            WorldMemory mem = WorldMemory.getInstance();
            nextOre = mem.findRemembered(targetBlockName, companion.method_24515());
            if (nextOre != null && (tasks().getFailedMineTargets().contains(nextOre.method_10063())
                    || client.field_1687.method_8320(nextOre).method_26215())) {
                nextOre = null;
            }
        }
        if (nextOre != null) {
            tunnelTarget = nextOre;
            double dist = companion.getPos().method_1022(class_243.method_24953(nextOre));
            // A find under 5 blocks away goes to Phase 2; a farther one goes to Phase 1.
            tunnelPhase = dist < 5.0 ? 2 : 1; // close-up → direct mine, far → navigate
            updateTunnelDirection(companion);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Vein/search found more ore at " + nextOre.method_10263() + "," + nextOre.method_10264() + "," + nextOre.method_10260()
                + " dist=" + (int)dist + " → Phase " + tunnelPhase);
            companion.setStatusText("More ore! (" + targetBlocksMined + (targetBlockCount > 0 ? "/" + targetBlockCount : "") + ")");
        } else {
            // Second chance: deep scan for ore before deciding to surface or keep searching
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: No ore found in vein/findBlock/memory. Running deep scan...");
            parent.scanOresDeep(client.field_1687, companion.method_24515());
            String dsPhase2Filter = targetBlockName != null ? targetBlockName.replace("_ore","").replace("deepslate_","") : null;
            class_2338 deepOre = parent.findNearestScannedOre(companion.method_24515(), 48, dsPhase2Filter);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Deep scan found " + parent.getScannedOres().size()
                + " ores total, nearest matching=" + (deepOre != null ? deepOre.method_10263()+","+deepOre.method_10264()+","+deepOre.method_10260() : "null") + " | filter='" + dsPhase2Filter + "'");
            if (deepOre != null) {
                tunnelTarget = deepOre;
                double dist = companion.getPos().method_1022(class_243.method_24953(deepOre));
                tunnelPhase = dist < 5.0 ? 2 : 1;
                updateTunnelDirection(companion);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: Deep scan → Phase " + tunnelPhase + " toward "
                    + deepOre.method_10263() + "," + deepOre.method_10264() + "," + deepOre.method_10260());
                companion.setStatusText("Scan found more ore! (" + targetBlocksMined + "/" + targetBlockCount + ")");
            } else if (targetBlockCount > 0 && targetBlocksMined < targetBlockCount) {
                // Need more ore but nothing found — go back to Phase 1 search instead of giving up
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2: No ore in deep scan. Need " + (targetBlockCount - targetBlocksMined) + " more. → Phase 1 search");
                // More ore is still needed, so Phase 1 starts with a target 30 blocks ahead along
                // the facing direction.
                tunnelPhase = 1;
                tunnelSearchSteps = 0;
                tunnelDir = TaskExecutor.dirFromYaw(companion.method_36454());
                tunnelTarget = new class_2338(companion.method_24515().method_10263() + tunnelDir.method_10148() * 30,
                    companion.method_24515().method_10264(), companion.method_24515().method_10260() + tunnelDir.method_10165() * 30);
                client.field_1687.method_8517(9999, companion.method_24515(), -1);
                companion.setStatusText("Need " + (targetBlockCount - targetBlocksMined) + " more — searching...");
            } else {
                // No more ore, count reached (or unlimited exhausted) — go back to surface
                tunnelPhase = 3;
                // Reached when the count is met, or when the count is 0 or less and nothing is
                // left.
                client.field_1687.method_8517(9999, companion.method_24515(), -1);
                companion.setStatusText("No more ore. Heading back up...");
            }
        }
    }

    /** Phase 2 helper: navigate to ore block by digging stairs/shaft. */
    private void tunnelPhase2Navigate(class_310 client, CompanionEntity companion, class_2338 feet, int odx, int ody, int odz, double dist) {
        class_2338 headBlock = feet.method_10084();

        // If the body is trapped, the escalation handles it and no navigation happens on this
        // call.
        if (isBodyTrapped(client, feet) || isBodyTrapped(client, headBlock)) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE2_NAV: Nova inside solid block at " + feet.method_23854()
                + " — yielding to BLOCK_ESCAPE (feet=" + client.field_1687.method_8320(feet).method_26204()
                + " head=" + client.field_1687.method_8320(headBlock).method_26204() + ")");
            // Escalation logic decides: mine a stuck block or bail to recoverFromError.
            if (handleStuckEscalation(client, companion, feet, headBlock)) {
                parent.recoverFromError();
                return;
            }
            ctx().setCooldown(10);
            return;
        }

        // Move along the axis with the largest gap
        class_2350 hDir;
        // Ties between the axes go to the z branch.
        if (Math.abs(odx) > Math.abs(odz)) {
            hDir = odx > 0 ? class_2350.field_11034 : class_2350.field_11039;
        } else {
            hDir = odz > 0 ? class_2350.field_11035 : class_2350.field_11043;
        }

        class_2338 ahead = feet.method_10093(hDir);
        class_2338 aheadUp = ahead.method_10084();

        // === Y-target approach: step down or up toward the ore's Y ===
        if (ody < -1) {
            // Ore is below: if the player is nearby underground, use safe stairs instead of a vertical drop.
            boolean safeDescentTarget = !NovaWorldUtils.isPlayerNearbyUnderground(client, companion);
            // safeDescentTarget is true when no player is nearby underground; only then does the
            // straight drop below run. With a player nearby, stairs are used.
            if (!safeDescentTarget) {
                class_2338 stairAhead = feet.method_10093(hDir);
                class_2338 stepDown = stairAhead.method_10074();
                // Fluid check: don't walk into fluid
                if (NovaWorldUtils.isFluid(client, stairAhead) || NovaWorldUtils.isFluid(client, stepDown)
                    || NovaWorldUtils.isFluid(client, stepDown.method_10074())) {
                    // Redirect perpendicular
                    class_2350 altDir = hDir.method_10170();
                    class_2338 alt = feet.method_10093(altDir);
                    if (!NovaWorldUtils.isFluid(client, alt) && !NovaWorldUtils.isFluid(client, alt.method_10074())) {
                        hDir = altDir;
                        stairAhead = alt; stepDown = stairAhead.method_10074();
                    } else {
                        // Boxed in by fluid — reroute
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PLAYER_SAFETY: Phase 2 downward blocked by fluid — rerouting");
                        tunnelDir = hDir.method_10170();
                        companion.setStatusText("Fluid below! Rerouting...");
                        ctx().setCooldown(3);
                        return;
                    }
                }
                // Mine obstacle at head level if present
                if (!client.field_1687.method_8320(stairAhead.method_10084()).method_26215()) {
                    // One block per call: head ahead, then ahead, then stepDown.
                    parent.mineBlock(client, stairAhead.method_10084(), companion);
                    companion.setStatusText("Safe stairs to ore...");
                    return;
                }
                // Mine obstacle directly ahead if present
                if (!client.field_1687.method_8320(stairAhead).method_26215()) {
                    parent.mineBlock(client, stairAhead, companion);
                    return;
                }
                // Mine step-down target
                if (!client.field_1687.method_8320(stepDown).method_26215()) {
                    parent.mineBlock(client, stepDown, companion);
                    return;
                }
                // Bridge the landing if needed
                if (client.field_1687.method_8320(stepDown.method_10074()).method_26215()) {
                    // A failed bridge with a drop over 3 turns tunnelDir. Smaller drops fall
                    // through to the move.
                    if (tasks().systemPlaceBridgeBlock(client, stepDown.method_10074())) {
                        ctx().setCooldown(3); return;
                    }
                    int dropDist = NovaWorldUtils.measureDrop(client, stepDown);
                    if (dropDist > 3) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PLAYER_SAFETY: Phase 2 stairs — " + dropDist + " block drop, rerouting");
                        tunnelDir = hDir.method_10170();
                        companion.setStatusText("Deep drop! Going around...");
                        ctx().setCooldown(3); return;
                    }
                }
                companion.method_5814(stairAhead.method_10263() + 0.5, stepDown.method_10264() + 1.0, stairAhead.method_10260() + 0.5);
                ctx().setCooldown(3);
                return;
            }
            // Vertical drop: the block below is mined on one call, and the companion drops into it
            // on the next.
            class_2338 below = feet.method_10074();
            if (!client.field_1687.method_8320(below).method_26215()) {
                parent.mineBlock(client, below, companion);
                companion.setStatusText("Mining to ore... " + (int)dist + "m");
                return;
            }
            companion.method_5814(feet.method_10263() + 0.5, below.method_10264(), feet.method_10260() + 0.5);
            ctx().setCooldown(2);
            return;
        }
        if (ody > 1) {
            // Ore is above: mine head clearance, bridge under ahead, step up to ahead+1.
            class_2338 above2 = feet.method_10086(2);
            // Climbing: clear 2 above the feet and 1 and 2 above ahead, put a block at ahead, then step
            // onto it at ahead Y + 1.
            if (!client.field_1687.method_8320(above2).method_26215()) {
                parent.mineBlock(client, above2, companion);
                companion.setStatusText("Mining to ore... " + (int)dist + "m");
                return;
            }
            // Clear the landing feet block
            class_2338 landingFeet = ahead.method_10084();
            if (!client.field_1687.method_8320(landingFeet).method_26215()) {
                parent.mineBlock(client, landingFeet, companion);
                companion.setStatusText("Clearing headroom...");
                return;
            }
            // Clear headroom at the landing
            class_2338 landingHead = ahead.method_10086(2);
            if (!client.field_1687.method_8320(landingHead).method_26215()) {
                parent.mineBlock(client, landingHead, companion);
                companion.setStatusText("Clearing headroom...");
                return;
            }
            // Bridge at ahead if air (one step of scaffolding upward)
            if (client.field_1687.method_8320(ahead).method_26215()) {
                // Cap consecutive bridge-placement failures so Nova doesn't retry forever.
                if (!tasks().systemPlaceBridgeBlock(client, ahead)) {
                    // Both counters rise on every failed placement. With no success in between,
                    // phase2PlaceSkipCount reaches 5 before phase2GravityStuckCount reaches 10.
                    // The same-Y step can reset only the skip count, which lets the per-position
                    // count run higher.
                    phase2PlaceSkipCount++;

                    // Count repeated failures at the SAME position
                    if (phase2GravityStuckPos != null && phase2GravityStuckPos.equals(ahead)) {
                        phase2GravityStuckCount++;
                    } else {
                        phase2GravityStuckPos = ahead.method_10062();
                        phase2GravityStuckCount = 1; // reset if different position
                    }

                    if (phase2PlaceSkipCount < 5 && phase2GravityStuckCount < 10) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GRAVITY: Can't step up — no footing at "
                            + ahead.method_10263() + "," + ahead.method_10264() + "," + ahead.method_10260()
                            + " (skip#" + phase2PlaceSkipCount + ", stuck#" + phase2GravityStuckCount + ")");
                        ctx().setCooldown(3);
                        return;
                    }

                    // Too many failures → relocate 3 blocks, away from the player if present
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_STUCK: Too many placement skips ("
                        + phase2PlaceSkipCount + ") / gravity failures ("
                        + phase2GravityStuckCount + ") — relocating");

                    // The relocation spot is 3 blocks along hDir unless a player is present.
                    class_2338 relocated = feet.method_10079(hDir, 3);
                    if (client.field_1724 != null) {
                        class_2338 playerPos = client.field_1724.method_24515();
                        int awayX = feet.method_10263() - playerPos.method_10263();
                        int awayZ = feet.method_10260() - playerPos.method_10260();
                        // The relocation goes 3 blocks away from the player along the larger
                        // horizontal offset. Example: companion at x 10 with the player at x 4
                        // (and z gap 2) gives awayX 6, so field_11034. If the player shares the
                        // companion's column, hDir is used.
                        class_2350 awayDir = (awayX == 0 && awayZ == 0) ? hDir
                            : Math.abs(awayX) > Math.abs(awayZ)
                                ? (awayX > 0 ? class_2350.field_11034 : class_2350.field_11039)
                                : (awayZ > 0 ? class_2350.field_11035 : class_2350.field_11043);
                        relocated = feet.method_10079(awayDir, 3);
                    }

                    if (isPassableForTunnel(client, relocated) && isPassableForTunnel(client, relocated.method_10084())) {
                        companion.method_5814(relocated.method_10263() + 0.5, relocated.method_10264(), relocated.method_10260() + 0.5);
                    }
                    phase2PlaceSkipCount = 0;
                    phase2GravityStuckCount = 0;
                    phase2GravityStuckPos = null;

                    if (tunnelPhase == 2 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_STUCK: Relocated. Will abandon if stuck again.");
                    ctx().setCooldown(5);
                    return;
                } else {
                    // Placement succeeded — reset counters
                    phase2PlaceSkipCount = 0;
                    phase2GravityStuckCount = 0;
                    phase2GravityStuckPos = null;
                }
                ctx().setCooldown(3);
                return;
            }
            // Step up onto the block ahead
            companion.method_5814(ahead.method_10263() + 0.5, ahead.method_10264() + 1.0, ahead.method_10260() + 0.5);
            // Reset place-skip counters on each successful step-up.
            phase2PlaceSkipCount = 0;
            phase2GravityStuckPos = null;
            phase2GravityStuckCount = 0;
            ctx().setCooldown(2);
            return;
        }

        // === Same-Y case: clear the path ahead (head level first), except the ore itself ===
        if (!client.field_1687.method_8320(aheadUp).method_26215() && !aheadUp.equals(tunnelTarget)) {
            // Both checks leave the ore itself in place; the close-range branch mines it.
            parent.mineBlock(client, aheadUp, companion);
            companion.setStatusText("Mining to ore... " + (int)dist + "m");
            return;
        }
        if (!client.field_1687.method_8320(ahead).method_26215() && !ahead.equals(tunnelTarget)) {
            parent.mineBlock(client, ahead, companion);
            return;
        }

        // Player safety: handled this tick if the player is in the way
        if (tasks().systemEnsurePlayerSafety(client, companion, ahead, hDir)) {
            return;
        }

        // Path clear at headroom too — walk into ahead.
        if (client.field_1687.method_8320(ahead).method_26215() && client.field_1687.method_8320(aheadUp).method_26215()) {
            // Bridge under ahead if it's air (1-block horizontal gap)
            if (client.field_1687.method_8320(ahead.method_10074()).method_26215()) {
                // Five failed bridge placements in a row end the session with Phase 3. The
                // cooldown applies either way.
                if (!tasks().systemPlaceBridgeBlock(client, ahead.method_10074())) {
                    // Track persistent bridge failures and abandon to the surface after 5.
                    phase2PlaceSkipCount++;
                    if (phase2PlaceSkipCount >= 5) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MINE_STUCK: Horizontal bridge placement blocked "
                            + phase2PlaceSkipCount + " times — abandoning to surface");
                        tunnelPhase = 3;
                        phase2PlaceSkipCount = 0;
                        companion.setStatusText("Can't place blocks here. Heading back...");
                    }
                }
                ctx().setCooldown(3);
                return;
            }
            // Valid same-Y move: step forward into ahead
            companion.method_5814(ahead.method_10263() + 0.5, ahead.method_10264(), ahead.method_10260() + 0.5);
            phase2PlaceSkipCount = 0;
            ctx().setCooldown(2);
            return;
        }

        // Blocked — try the other horizontal axis
        class_2350 altDir = (hDir == class_2350.field_11034 || hDir == class_2350.field_11039) ?
            (odz > 0 ? class_2350.field_11035 : class_2350.field_11043) :
            (odx > 0 ? class_2350.field_11034 : class_2350.field_11039);
        // Reached only when ahead or aheadUp is the target ore itself and not air, since every
        // other block in the way was mined above. The other axis is tried instead. With odz 0 on
        // an x-axis hDir, field_11043 is chosen.
        class_2338 altAhead = feet.method_10093(altDir);
        if (!client.field_1687.method_8320(altAhead).method_26215()) {
            // altAhead is dug before its head block.
            parent.mineBlock(client, altAhead, companion);
            return;
        }
        if (!client.field_1687.method_8320(altAhead.method_10084()).method_26215()) {
            parent.mineBlock(client, altAhead.method_10084(), companion);
            return;
        }
        // Alt axis clear — step forward into altAhead so we keep approaching the ore.
        companion.method_5814(altAhead.method_10263() + 0.5, altAhead.method_10264(), altAhead.method_10260() + 0.5);
        phase2PlaceSkipCount = 0;
        ctx().setCooldown(2);
    }

    /** Phase 3: Return to surface via staircase (or pillar near the entrance) using entrance coordinates. */
    private void tunnelPhase3ReturnToSurface(class_310 client, CompanionEntity companion) {
        int targetBlocksMined = parent.getTargetBlocksMined();

        class_2338 feet = companion.method_24515();
        // Diagnostic: log stuck state every 20 ticks
        if (tunnelReturnStuck % 20 == 0 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Player nearby — Y=" + feet.method_10264()
            + " to entrance Y=" + (tunnelEntrance != null ? tunnelEntrance.method_10264() : "null") + " | stuck=" + tunnelReturnStuck);

        // Surface = we're at/above original entrance level or sky is visible
        boolean atSurface = false;
        // With no entrance the return counts as done at once. Past this block tunnelEntrance is
        // therefore never null, so the later null fallbacks never apply.
        if (tunnelEntrance == null) {
            atSurface = true;
        } else {
            // Tiered check:
            //   1. ≥2 blocks above entrance AND within 8 XZ (Manhattan).
            //   2. At entrance level (≥ Y-1) within 6 XZ — sky or 2 air blocks above.
            //   3. Sky visible at feet or head — surface regardless of XZ.
            //   4. Otherwise, ≥10 blocks above the entrance.
            int xzGap = Math.abs(tunnelEntrance.method_10263() - feet.method_10263())
                      + Math.abs(tunnelEntrance.method_10260() - feet.method_10260());
            // Example: entrance (100, 64, 200) and feet (104, 66, 203) give an xzGap of 4 + 3 = 7,
            // and Y 66 is at least 64 + 2, so tier 1 applies.
            if (feet.method_10264() >= tunnelEntrance.method_10264() + 2 && xzGap <= 8) {
                atSurface = true;  // Tier 1
            } else if (feet.method_10264() >= tunnelEntrance.method_10264() - 1 && xzGap <= 6) {
                // Tier 2: at entrance level, near entrance XZ
                atSurface = client.field_1687.method_8311(feet)
                    || client.field_1687.method_8311(feet.method_10084())
                    || (client.field_1687.method_8320(feet.method_10084()).method_26215()
                        && client.field_1687.method_8320(feet.method_10086(2)).method_26215());
            } else if (client.field_1687.method_8311(feet) || client.field_1687.method_8311(feet.method_10084())) {
                // Tier 3: sky visible
                atSurface = true;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Sky visible at " + feet.method_23854()
                    + " despite xzGap=" + xzGap + " — treating as surface");
            } else if (feet.method_10264() >= tunnelEntrance.method_10264() + 10) {
                atSurface = true;  // Tier 4: well above entrance
            }
        }

        if (atSurface) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Reached surface at Y=" + feet.method_10264());
            tunnelFinishAndReset(companion, "We're out! Mined " + targetBlocksMined + " ore!");
            return;
        }

        // Check stuck
        if (tunnelReturnLastPos != null && tunnelReturnLastPos.equals(feet)) {
            // tunnelReturnStuck is also raised by the player-pacing guard below. A wait next to
            // the player can therefore add 2 per call, and that guard sets it back to 0 when it
            // turns.
            tunnelReturnStuck++;
            // More than 60 counts at one spot moves the companion to entrance Y + 1 and finishes.
            if (tunnelReturnStuck > 60) {
                // Stuck too long — teleport to entrance as fallback
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Stuck — teleporting to entrance");
                if (tunnelEntrance != null) {
                    companion.method_5814(tunnelEntrance.method_10263() + 0.5, tunnelEntrance.method_10264() + 1.0, tunnelEntrance.method_10260() + 0.5);
                }
                tunnelFinishAndReset(companion, "Got stuck — teleported up! Mined " + targetBlocksMined + " ore!");
                return;
            }
        } else {
            tunnelReturnStuck = 0;
            tunnelReturnLastPos = feet;
        }

        // Within 2 blocks of entrance XZ: pillar straight up (bridge blocks + step).
        int dxRem = 0, dzRem = 0;
        if (tunnelEntrance != null) {
            dxRem = tunnelEntrance.method_10263() - feet.method_10263();
            dzRem = tunnelEntrance.method_10260() - feet.method_10260();
        }
        // Counts as near the entrance when within 2 blocks on each horizontal axis.
        boolean nearEntranceXZ = Math.abs(dxRem) <= 2 && Math.abs(dzRem) <= 2;

        // Steer toward entrance XZ when returning
        if (!nearEntranceXZ && tunnelEntrance != null) {
            // Aims along the larger gap to the entrance. Near the entrance, the saved direction
            // stays; the reverse of tunnelDir is used only when nothing is saved yet.
            tunnelReturnDir = Math.abs(dxRem) > Math.abs(dzRem)
                ? (dxRem > 0 ? class_2350.field_11034 : class_2350.field_11039)
                : (dzRem > 0 ? class_2350.field_11035 : class_2350.field_11043);
        } else if (tunnelReturnDir == null) {
            tunnelReturnDir = tunnelDir != null ? tunnelDir.method_10153() : class_2350.field_11043;
        }

        if (nearEntranceXZ) {
            // Near entrance — clear the column above, then pillar up
            class_2338 headSpace = feet.method_10084();
            class_2338 extra = feet.method_10086(2);
            // Pillar order: clear 2 above, then the head block, then check the sky, then place a
            // block and climb.
            if (!isPassableForTunnel(client, extra) && !NovaWorldUtils.isFluid(client, extra)) {
                parent.mineBlock(client, extra, companion);
                companion.setStatusText("Pillaring up... " + (tunnelEntrance != null ? tunnelEntrance.method_10264() - feet.method_10264() : 0) + "m");
                return;
            }
            if (!isPassableForTunnel(client, headSpace) && !NovaWorldUtils.isFluid(client, headSpace)) {
                parent.mineBlock(client, headSpace, companion);
                return;
            }
            // Sky visible above — stop pillaring
            if (client.field_1687.method_8311(feet.method_10084())) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_PILLAR: Sky visible above " + feet.method_23854() + " — stopping pillar, treating as surface");
                tunnelFinishAndReset(companion, "Surfaced! Mined " + targetBlocksMined + " ore!");
                return;
            }
            // Place a block at feet, then step up onto it
            tasks().systemPlaceBridgeBlock(client, feet);
            // The companion is moved up one block whether or not the placement succeeded.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_PILLAR: Bridge block at " + feet.method_23854());
            companion.method_5814(feet.method_10263() + 0.5, feet.method_10264() + 1.0, feet.method_10260() + 0.5);
            ctx().setCooldown(3);
            return;
        }

        // Not at entrance XZ yet — staircase step toward entrance while going up
        class_2350 upDir = tunnelReturnDir;
        // The step is at feet level ahead. Climbing it puts the feet one block higher.
        class_2338 step     = feet.method_10093(upDir);
        class_2338 fSpace   = step.method_10084();      // feet clearance  (Y+1)
        class_2338 hSpace   = fSpace.method_10084();    // head  clearance  (Y+2)
        class_2338 extraSpace = hSpace.method_10084();

        // If step position is fluid, try perpendicular for this step
        if (NovaWorldUtils.isFluid(client, step) || NovaWorldUtils.isFluid(client, fSpace) || NovaWorldUtils.isFluid(client, hSpace)) {
            // Fluid turns only this call's step; tunnelReturnDir keeps its value.
            upDir = upDir.method_10170();
            step = feet.method_10093(upDir);
            fSpace = step.method_10084();
            hSpace = fSpace.method_10084();
            extraSpace = hSpace.method_10084();
        }

        // Player-pacing guard: if the step is air and within 1 block of the player, wait;
        // after repeated waits, rotate the return direction.
        if (client.field_1724 != null && client.field_1687.method_8320(step).method_26215()) {
            class_2338 playerFeet = client.field_1724.method_24515();
            // Waits while the air step is within 1 of the player by method_19455. More than 10
            // waits turns the return direction.
            if (step.method_19455(playerFeet) <= 1) {
                tunnelReturnStuck++;
                if (tunnelReturnStuck > 10) {
                    tunnelReturnDir = tunnelReturnDir.method_10170();
                    tunnelReturnStuck = 0;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Player blocking stair at " + step.method_23854()
                        + " — rotating to " + tunnelReturnDir);
                }
                ctx().setCooldown(5); // short wait in case player moves on their own
                return;
            }
        }

        class_2338 feetBlock = companion.method_24515();
        class_2338 headBlock = feetBlock.method_10084();
        if (isBodyTrapped(client, feetBlock) || isBodyTrapped(client, headBlock)) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Nova inside solid block at " + feetBlock.method_23854()
                + " — yielding to BLOCK_ESCAPE (feet=" + client.field_1687.method_8320(feetBlock).method_26204()
                + " head=" + client.field_1687.method_8320(headBlock).method_26204() + ")");
            // Escalation: mine a stuck block or bail to recovery.
            if (handleStuckEscalation(client, companion, feetBlock, headBlock)) { parent.recoverFromError(); return; }
            ctx().setCooldown(10);
            return;
        }
        // Step 0: if the topmost clearance is blocked, mine it first
        if (!isPassableForTunnel(client, extraSpace) && !NovaWorldUtils.isFluid(client, extraSpace)) {
            // Clearance is mined top-down (Y+3, Y+2, Y+1), one block per call.
            parent.mineBlock(client, extraSpace, companion);
            companion.setStatusText("Stairs up... " + (tunnelEntrance != null ? tunnelEntrance.method_10264() - feet.method_10264() : 0) + "m");
            ctx().setCooldown(4);
            return;
        }
        // Step 1: head clearance
        if (!isPassableForTunnel(client, hSpace) && !NovaWorldUtils.isFluid(client, hSpace)) {
            parent.mineBlock(client, hSpace, companion);
            ctx().setCooldown(4);
            return;
        }
        // Step 2: feet clearance
        if (!isPassableForTunnel(client, fSpace) && !NovaWorldUtils.isFluid(client, fSpace)) {
            parent.mineBlock(client, fSpace, companion);
            ctx().setCooldown(4);
            return;
        }

        // Step block is air — place a bridge block to stand on (unless open sky)
        if (client.field_1687.method_8320(step).method_26215()) {
            // Open sky at the step counts as surfacing, so no block is placed.
            if (client.field_1687.method_8311(step)) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Bridge at " + step.method_23854()
                    + " suppressed — open sky, treating as surface");
                tunnelFinishAndReset(companion, "Surfaced! Mined " + targetBlocksMined + " ore!");
                return;
            }
            tasks().systemPlaceBridgeBlock(client, step);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Bridge block at " + step.method_23854() + " (stair step)");
            ctx().setCooldown(4);
            return;
        }

        if (isPassableForTunnel(client, fSpace) && isPassableForTunnel(client, hSpace)) {
            class_2338 landFeet = step.method_10084();
            class_2338 landHead = step.method_10086(2);
            if (isPassableForTunnel(client, landFeet) && isPassableForTunnel(client, landHead)) {
                // Move onto the step block (climbing)
                companion.method_5814(step.method_10263() + 0.5, step.method_10264() + 1.0, step.method_10260() + 0.5);
                ctx().setCooldown(3);
                // Place a torch behind every 5 blocks of height from the entrance
                CompanionInventory inv = ctx().getInventory();
                if (inv.hasTorches()) {
                    // returnSteps uses the feet from before the climb. Example: entrance Y 64 with
                    // feet at Y 54 gives 10, so a torch goes behind.
                    int returnSteps = Math.abs(feet.method_10264() - (tunnelEntrance != null ? tunnelEntrance.method_10264() : 0));
                    if (returnSteps % 5 == 0) {
                        inv.refillTorchSlot();
                        class_2338 behindPos = companion.method_24515().method_10093(upDir.method_10153());
                        tasks().placeTorchIfDark(client, companion, behindPos);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_TORCH: Wall torch at Y=" + feet.method_10264() + " (return step ~" + returnSteps + ")");
                    }
                }
                return;
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE3_STAIRS: Landing blocked — feet="
                + client.field_1687.method_8320(landFeet).method_26204() + " head=" + client.field_1687.method_8320(landHead).method_26204()
                + " — mining and waiting one more tick");
            // Mines whichever landing block is solid, and tries the climb again on a later call.
            if (!isPassableForTunnel(client, landFeet)) {
                parent.mineBlock(client, landFeet, companion);
            } else {
                parent.mineBlock(client, landHead, companion);
            }
            ctx().setCooldown(4);
            return;
        }

        // Landing not passable — mine whichever is closer to us
        if (!isPassableForTunnel(client, fSpace)) {
            parent.mineBlock(client, fSpace, companion);
        } else {
            parent.mineBlock(client, hSpace, companion);
        }
        ctx().setCooldown(4);
    }
    /**
     * Waits for the player after the requested count. tunnelSearchSteps counts the calls: a
     * reminder at 100, and Phase 3 at 200. The 10-tick cooldown spaces the calls.
     */
    private void tunnelPhase4AskPlayer(class_310 client, CompanionEntity companion) {
        int targetBlocksMined = parent.getTargetBlocksMined();
        // Nova has mined what was asked and is waiting for the player's response.
        companion.setStatusText("Awaiting orders... (" + targetBlocksMined + " mined)");
        tunnelSearchSteps++;  // reuse as wait counter
        // Debug log every 100 waits
        if (tunnelSearchSteps % 100 == 0) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE4: Waiting for player response | mined=" + targetBlocksMined
                + " | playerDist=" + (client.field_1724 != null ? (int) companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) : "?")
                + "m | waited=" + tunnelSearchSteps + " ticks");
        }
        // Remind the player once
        if (tunnelSearchSteps == 100 && client.field_1724 != null) {
            CompanionManager phMgr = PriviZaClient.companionManager;
            String stillHere = "Still here! Want me to mine more or head back?";
            if (phMgr != null) phMgr.showSpeech(stillHere, client);
            else HudMessageManager.addHudMessage(
                stillHere, HudMessageManager.MessageType.SPOKEN);
        }
        // Idle timeout: no response after 200 waits → return to surface
        if (tunnelSearchSteps >= 200) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PHASE4_TIMEOUT: No recognized response after "
                + tunnelSearchSteps + " ticks — auto-exiting via Phase 3");
            tunnelPhase = 3; // surface return
            tunnelReturnDir = null;
            tunnelReturnStuck = 0;
            tunnelReturnLastPos = null;
            CompanionManager exMgr = PriviZaClient.companionManager;
            String autoExit = "No orders? I'll deliver what I mined!";
            if (exMgr != null) exMgr.showSpeech(autoExit, client);
            else HudMessageManager.addHudMessage(
                autoExit, HudMessageManager.MessageType.SPOKEN);
            return;
        }
        ctx().setCooldown(10);
    }
    /**
     * Ends the session: moves the companion to the entrance if needed, stops digging, clears the
     * target, entrance and ore name, and switches to FOLLOWING. tunnelPhase and other tunnel
     * fields keep their values.
     */
    private void tunnelFinishAndReset(CompanionEntity companion, String statusMsg) {
        int targetBlocksMined = parent.getTargetBlocksMined();

        // Snap to the block above the entrance when Nova is below it or 2+ blocks away in XZ.
        if (tunnelEntrance != null) {
            // The snap happens when the entrance is higher than the companion's block, or 2 or
            // more blocks away in x plus z. Example: feet one block below the entrance gives yGap
            // 1, so the companion is placed at entrance Y + 1, centred on the block.
            int yGap  = tunnelEntrance.method_10264() - companion.method_24515().method_10264();
            int xzGap = Math.abs(tunnelEntrance.method_10263() - companion.method_24515().method_10263())
                      + Math.abs(tunnelEntrance.method_10260() - companion.method_24515().method_10260());
            if (yGap >= 1 || xzGap >= 2) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TUNNEL_FINISH: Nova at " + companion.method_24515().method_23854()
                    + " — yGap=" + yGap + " xzGap=" + xzGap + " from entrance " + tunnelEntrance.method_23854()
                    + " — snapping to entrance");
                companion.method_5814(
                    tunnelEntrance.method_10263() + 0.5,
                    tunnelEntrance.method_10264() + 1.0,
                    tunnelEntrance.method_10260() + 0.5
                );
            }
        }

        tunnelDigging = false;
        tunnelTarget = null;
        tunnelEntrance = null;
        // The ore name is cleared so Phase 2 and the finders have no target left.
        parent.setTargetBlockName(null); // Clear ore target — going home

        ctx().setMode(BehaviorMode.FOLLOWING);
        companion.setMode(BehaviorMode.FOLLOWING);
        // class_1799.field_8037 replaces the held mining tool.
        ctx().setHeldItem(class_1799.field_8037);
        ctx().setTaskCompletedNaturally(true);

        // PHASE-3 stuck tracking reset
        tunnelReturnStuck = 0;
        tunnelReturnLastPos = null;
        tunnelReturnDir = null;

        companion.setStatusText(statusMsg);
        HudMessageManager.addHudMessage(statusMsg, HudMessageManager.MessageType.STATUS);

        // Resume any pending craft that was interrupted for mining
        String pendingCraftAfterMine = parent.getPendingCraftAfterMine();
        if (pendingCraftAfterMine != null) {
            String savedItem = pendingCraftAfterMine;
            // The pending craft is cleared before the command is sent, so it runs at most once.
            parent.setPendingCraftAfterMine(null);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("TUNNEL_FINISH: Resuming craft for '" + savedItem + "' after mining "
                + targetBlocksMined + " ore");
            if (PriviZaClient.companionManager != null) {
                PriviZaClient.companionManager.handleTextCommand(
                    "craft " + savedItem, mc());
            }
        }
    }
}
