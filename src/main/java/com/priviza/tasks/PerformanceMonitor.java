package com.priviza.tasks;

import com.priviza.core.NovaLogger;
import com.priviza.telemetry.TelemetryManager;

/**
 * Tracks per-subsystem execution time, violation counts, and degraded-mode state.
 */
public class PerformanceMonitor {

    // Per-subsystem accumulators (reset every 100 ticks)
    private long perfCombatUs  = 0;
    /**
     * These five totals are zeroed by tickReporting whenever globalTick is a multiple of 100,
     * whether or not debug logging is on.
     */
    private long perfMiningUs  = 0;
    private long perfBuildUs   = 0;
    private long perfFollowUs  = 0;
    private long perfPickupUs  = 0;

    // Named sub-system micro-profiler (logged in Debug Mode only)
    // Indices: 0=flatten 1=till 2=planting 3=fishing 4=farming 5=animal_farm
    //          6=mob_farm 7=villager 8=piglin 9=pet_care 10=decoration
    //          11=map_explore 12=task_stack 13=adventure
    private static final String[] SUBSYSTEM_NAMES = {
        "flatten", "till", "planting", "fishing", "farming", "animal_farm",
        "mob_farm", "villager", "piglin", "pet_care", "decoration",
        "map_explore", "task_stack", "adventure"
    };
    /**
     * Array sizes follow SUBSYSTEM_NAMES. accumulateSubUs and getSubsystemName do not
     * bounds-check, so indices must stay within 0..SUB_COUNT-1; only isSubsystemHot tolerates bad
     * indices.
     */
    private static final int SUB_COUNT = SUBSYSTEM_NAMES.length;
    private final long[]    perfSubUs       = new long[SUB_COUNT];
    private final int[]     perfSubViolations = new int[SUB_COUNT];  // times over budget
    /**
     * Updated only at the 100-tick dump, so reads between dumps see the last completed window.
     */
    private final boolean[] perfSubHot      = new boolean[SUB_COUNT]; // was over budget in the last 100-tick window

    // Last-resort graceful degradation
    private int     consecutiveSlowTicks   = 0;
    private boolean degradedMode           = false;
    private long    degradedModeStartTick  = 0;

    // Subsystem error tracking for self-recovery
    private int consecutiveSubsystemErrors = 0;
    private String lastErrorSubsystem = null;

    /** Returns true when the companion is in a performance-protection mode. */
    public boolean isDegradedMode() { return degradedMode; }

    /** Returns true if the given subsystem exceeded its tick budget during the last 100-tick window. */
    public boolean isSubsystemHot(int idx) { return idx >= 0 && idx < SUB_COUNT && perfSubHot[idx]; }

    /** Returns the number of tracked subsystems (for caller loops). */
    public int getSubCount() { return SUB_COUNT; }

    /** Returns the display name for a subsystem index. */
    public String getSubsystemName(int idx) { return SUBSYSTEM_NAMES[idx]; }

    /** Returns the count of consecutive subsystem errors. */
    public int getConsecutiveSubsystemErrors() { return consecutiveSubsystemErrors; }

    /** Returns the name of the subsystem that last failed. */
    public String getLastErrorSubsystem() { return lastErrorSubsystem; }

    /** Increments the error counter after a subsystem failure. */
    public void incrementSubsystemErrors(String system) {
        // Only clearSubsystemErrors resets the count, and lastErrorSubsystem keeps its name after
        // clearing.
        consecutiveSubsystemErrors++;
        lastErrorSubsystem = system;
    }

    /** Clears the error counter. */
    public void clearSubsystemErrors() { consecutiveSubsystemErrors = 0; }

    // === Per-subsystem elapsed accumulation ===

    public void addCombatUs(long us)  { perfCombatUs  += us; }
    public void addMiningUs(long us)  { perfMiningUs  += us; }
    public void addBuildUs(long us)   { perfBuildUs   += us; }
    public void addFollowUs(long us)  { perfFollowUs  += us; }
    public void addPickupUs(long us)  { perfPickupUs  += us; }

    /**
     * Add elapsed time for a named sub-system micro-profile slot.
     * Call site pattern: {@code long t = System.nanoTime(); doWork(); accumulateSubUs(IDX, t, BUDGET_US);}
     * Budget warnings are only logged when Debug Mode is active.
     */
    public void accumulateSubUs(int idx, long startNanos, long budgetUs) {
        // Integer division truncates, so 1,999 ns counts as 1 µs. Violations are counted per call,
        // so one slot can collect several in a single tick.
        long elapsedUs = (System.nanoTime() - startNanos) / 1_000;
        perfSubUs[idx] += elapsedUs;
        if (elapsedUs > budgetUs) {
            perfSubViolations[idx]++;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog(
                "PERF_BUDGET_WARN: " + SUBSYSTEM_NAMES[idx] + " took " + elapsedUs + "us" +
                " (budget=" + budgetUs + "us)");
        }
    }

    // === Tick-end reporting and degraded mode ===

    /**
     * Run tick-end performance reporting: slow-tick detection, degraded-mode
     * trigger/exit, and per-subsystem micro-profiler dump every 100 ticks.
     *
     * @param tickStartNanos      nanoTime at the start of this tick
     * @param globalTick          current global tick counter
     * @param slowThresholdMs     ms threshold above which a tick is considered slow
     * @param degradeThreshold    consecutive slow ticks before entering degraded mode
     * @param degradeDuration     tick duration to stay in degraded mode (20 tps)
     * @param statusCallback      called when degraded mode is entered
     */
    public void tickReporting(long tickStartNanos, long globalTick,
                               long slowThresholdMs, long degradeThreshold,
                               long degradeDuration,
                               Runnable statusCallback) {
        // Exit degraded mode once the duration has elapsed
        if (degradedMode && globalTick - degradedModeStartTick > degradeDuration) {
            // The strict > keeps degraded mode one tick past degradeDuration: entered at tick 1000
            // with duration 200, it exits at 1201. The streak is zeroed so a fresh run of slow
            // ticks is needed to re-enter.
            degradedMode = false;
            consecutiveSlowTicks = 0;
            NovaLogger.debugLog("PERF: Exiting degraded mode");
        }

        // Total tick time
        long tickDurationMs = (System.nanoTime() - tickStartNanos) / 1_000_000;

        // Slow-tick escalation
        if (tickDurationMs > slowThresholdMs) {
            // tickStartNanos comes from the caller, so this covers everything since the tick
            // began. Truncation to ms means 50.9 ms counts as 50 and must strictly exceed the
            // threshold.
            consecutiveSlowTicks++;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PERF_WARN: Tick took " + tickDurationMs + "ms (threshold=" + slowThresholdMs + "ms) — consecutive slow ticks: " + consecutiveSlowTicks);
            // Each distinct millisecond value produces a distinct error string.
            TelemetryManager.recordError("slow_tick_" + tickDurationMs + "ms");

            // The !degradedMode test keeps the start tick from being reset while already degraded,
            // though the streak keeps counting.
            if (consecutiveSlowTicks >= degradeThreshold && !degradedMode) {
                degradedMode = true;
                degradedModeStartTick = globalTick;
                NovaLogger.debugLog("PERF: Entering degraded mode — skipping non-essential ticks for "
                        + degradeDuration / 20 + " seconds");
                if (statusCallback != null) statusCallback.run();
            }
        } else {
            // A single tick at or under the threshold breaks the streak.
            consecutiveSlowTicks = 0;
        }

        // Per-subsystem micro-profiler dump every 100 ticks
        if (globalTick % 100 == 0) {
            if (NovaLogger.isDebugEnabled()) {
                // Read again here, so this total is a little later than tickDurationMs.
                long currentTickUs = (System.nanoTime() - tickStartNanos) / 1_000;
                NovaLogger.debugLog("PERF_TICK: total=" + currentTickUs + "us"
                        + " | combat=" + perfCombatUs + "us"
                        + " mine=" + perfMiningUs + "us"
                        + " build=" + perfBuildUs + "us"
                        + " follow=" + perfFollowUs + "us"
                        + " pickup=" + perfPickupUs + "us");
            }
            // Reset regardless of debug mode, so each window starts from zero.
            perfCombatUs = 0;
            perfMiningUs = 0;
            perfBuildUs  = 0;
            perfFollowUs = 0;
            perfPickupUs = 0;

            // Per-subsystem sub-profile dump + violation hot-flag update
            StringBuilder sb = null;
            // Also runs at globalTick 0. Every slot is recomputed, so a slot with no violations in
            // this window goes cold.
            for (int i = 0; i < SUB_COUNT; i++) {
                if (perfSubUs[i] > 0) {
                    if (NovaLogger.isDebugEnabled()) {
                        if (sb == null) sb = new StringBuilder("PERF_SUBSYSTEMS:");
                        sb.append(' ').append(SUBSYSTEM_NAMES[i]).append('=').append(perfSubUs[i]).append("us");
                        if (perfSubViolations[i] > 0) sb.append('!').append(perfSubViolations[i]);
                    }
                }
                perfSubHot[i]         = perfSubViolations[i] > 0;
                perfSubUs[i]          = 0;
                perfSubViolations[i]  = 0;
            }
            if (sb != null) NovaLogger.debugLog(sb.toString());
        }
    }
}
