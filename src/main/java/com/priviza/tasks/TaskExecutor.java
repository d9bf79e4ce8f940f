package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.config.CompanionConfig;
import com.priviza.telemetry.TelemetrySender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

public class TaskExecutor {

    private boolean guardMode = false;

    /**
     * This is static so the static logger and shutdown hook can reach it. While it is null,
     * per-message telemetry is skipped.
     */
    public static TelemetrySender activeTelemetry = null;

    private long lastInvFullLogTick = 0;


    private class_1297 combatTarget = null;
    private int arrowsFiredAtTarget = 0;
    private int bowMissCount = 0;
    private boolean bowRepositioning = false;

    private long globalTick = 0;

    private boolean forceMelee = false;
    private boolean forceMeleeByLOS = false;
    private int losFailSwitchCount = 0;


    private boolean singleKillMode = false;
    private int fishingState = 0;
    public static final String VERSION = "1.0.0.u";

    /**
     * Java's % keeps the sign of the dividend, so the double modulo brings any yaw into [0, 360).
     * For example, -90 becomes 270 and falls to the last branch, and 370 becomes 10 and takes the
     * first.
     */
    private static class_2350 dirFromYaw(float yaw) {
        yaw = (yaw % 360 + 360) % 360;
        if (yaw >= 315 || yaw < 45) return class_2350.field_11035;
        if (yaw >= 45  && yaw < 135) return class_2350.field_11039;
        if (yaw >= 135 && yaw < 225) return class_2350.field_11043;
        return class_2350.field_11034;
    }

    /**
     * Returns 0 when no world is loaded, or when the key has no entry in the registry.
     */
    private static int enchLevel(class_5321<class_1887> key, class_1799 stack) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        class_2378<class_1887> reg =
            mc.field_1687.method_30349().method_30530(class_7924.field_41265);
        return reg.method_46746(key)
            .map(entry -> class_1890.method_8225((class_6880)entry, stack))
            .orElse(0);
    }

    private static class ChestMove {
        class_2338 source, dest;
        String itemName;
        int count;
        ChestMove(class_2338 s, class_2338 d, String name, int count) {
            this.source = s; this.dest = d; this.itemName = name; this.count = count;
        }
        /**
         * Example output: "3x oak_log [1, 64, 2 -> 5, 64, 2]".
         */
        @Override public String toString() {
            return count + "x " + itemName + " [" + source.method_23854() + " -> " + dest.method_23854() + "]";
        }
    }

    public static class Blueprint {
        public final String name;
        public final List<int[]> blocks;
        public final List<String> blockNames;
        public final int sizeX, sizeY, sizeZ, blockCount;

        public Blueprint(String name, List<int[]> blocks, List<String> blockNames, int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.blocks = blocks;
            this.blockNames = blockNames;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // The count is fixed at construction. The list is stored as passed, so later edits to
            // it are not reflected here.
            this.blockCount = blocks.size();
        }
    }

    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private boolean staying = false;
    private boolean passiveMode = false;
    private class_1297 retaliationTarget = null;

    private CompanionEntity cachedCompanion = null;

    private final com.priviza.ai.TaskStack taskStack = new com.priviza.ai.TaskStack();

    private final com.priviza.ai.AdventureManager adventure = new com.priviza.ai.AdventureManager();

    public com.priviza.ai.TaskStack getTaskStack() { return taskStack; }

    public com.priviza.ai.AdventureManager getAdventure() { return adventure; }

    /**
     * Enabling clears every combat target and flag. The mode falls back to FOLLOWING only if it
     * was COMBAT or DEFENDING, so mining or other modes keep running. Disabling clears only the
     * retaliation target.
     */
    public void setPassiveMode(boolean passive) {
        this.passiveMode = passive;
        if (passive) {
            this.combatTarget = null;
            this.retaliationTarget = null;
            this.singleKillMode = false;
            this.guardMode = false;
            this.forceMelee = false;
            this.miningInterruptedForCombat = false;
            if (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING) {
                mode = BehaviorMode.FOLLOWING;
                if (cachedCompanion != null) {
                    cachedCompanion.setMode(BehaviorMode.FOLLOWING);
                    cachedCompanion.setStatusText("Passive mode — won't attack");
                }
            }
            debugLog("PASSIVE: Enabled — all combat cancelled. Player must explicitly say fight to resume.");
        } else {
            this.retaliationTarget = null; 
            debugLog("PASSIVE: Disabled — back to normal combat behaviour");
        }
    }

    public boolean isPassiveMode() { return passiveMode; }

    /**
     * Ignored when the attacker is null or method_5805 returns false. This still runs while
     * passive mode is on, and it switches to DEFENDING.
     */
    public void setRetaliationTarget(class_1297 attacker) {
        if (attacker == null || !attacker.method_5805()) return;

        // Fishing is stopped before the target is set, so the fishing state is cleared before
        // combat state takes over.
        if (fishingState != 0) {
            class_310 mcLocal = class_310.method_1551();
            stopFishing(mcLocal);
            if (mcLocal.field_1724 != null)
                mcLocal.field_1724.method_7353(class_2561.method_30163(
                    "§b" + PriviZaClient.config.companionName + "§7: Fish later — we've got company!"), false);
            debugLog("FISHING: Interrupted by combat — retaliating against " + attacker.method_5864().method_35050());
        }
        this.retaliationTarget = attacker;
        this.combatTarget      = attacker;
        // The bow and line-of-sight counters are reset so that misses against the previous target
        // do not force melee against this one.
        this.arrowsFiredAtTarget = 0;
        this.bowMissCount        = 0;
        this.bowRepositioning    = false;
        this.forceMelee          = false;
        this.forceMeleeByLOS     = false;
        this.losFailSwitchCount  = 0;
        this.mode = BehaviorMode.DEFENDING;
        if (cachedCompanion != null) {
            cachedCompanion.setMode(BehaviorMode.DEFENDING);
            cachedCompanion.setStatusText("Self-defense!");
        }
        debugLog("PASSIVE_SELF_DEFEND: Retaliating against " + attacker.method_5864().method_35050());
    }

    private static final boolean DEBUG_LOG = true;
    private static java.io.PrintWriter debugWriter = null;
    private static long debugStartTime = 0;

    private static int currentSessionNumber = 0;

    private static final int MAX_LOG_SESSIONS = 10;

    /**
     * Keeps only the newest MAX_LOG_SESSIONS - 1 sessions, so the session about to be appended
     * brings the total back to MAX_LOG_SESSIONS. With 12 headers, keepFrom is the 4th header, and
     * headers 4 to 12 (nine sessions) survive. Lines above the first kept header are dropped too.
     * Any I/O error leaves the file untouched.
     */
    private static void trimLogToMaxSessions(java.io.File logFile) {
        try {
            if (!logFile.exists()) return;
            List<String> lines = java.nio.file.Files.readAllLines(logFile.toPath());

            List<Integer> startIndices = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith("=== SESSION_START"))
                    startIndices.add(i);
            }
            if (startIndices.size() < MAX_LOG_SESSIONS) return;

            // Only reached with at least MAX_LOG_SESSIONS headers, so the index never goes below
            // 0.
            int keepFrom = startIndices.get(startIndices.size() - (MAX_LOG_SESSIONS - 1));
            List<String> trimmed = lines.subList(keepFrom, lines.size());
            java.nio.file.Files.write(logFile.toPath(), trimmed, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Returns 0 for a missing or unreadable file, so numbering restarts at 1.
     */
    private static int readLastSessionNumber(java.io.File logFile) {
        try {
            if (!logFile.exists()) return 0;
            int highest = 0;
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(logFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("=== SESSION_START #")) {
                        try {
                            // Offset 19 is the length of "=== SESSION_START #". The first ':' ends
                            // the number, because the header writes ": " straight after it and
                            // before the timestamp. A header that does not parse is skipped.
                            int n = Integer.parseInt(line.substring(19, line.indexOf(':')));
                            if (n > highest) highest = n;
                        } catch (Exception ignored) {}
                    }
                }
            }
            return highest;
        } catch (Exception ignored) { return 0; }
    }

    /**
     * The writer opens lazily on the first call, and the session header and shutdown hook are set
     * up only then. Every exception is swallowed, so logging never throws into game code.
     */
    public static void debugLog(String msg) {
        if (!DEBUG_LOG) return;
        try {
            if (debugWriter == null) {
                java.io.File logFile = new java.io.File("nova_debug.log");
                // Trimming must run before the session number is read, so the count continues from
                // the newest header that survives. The file is opened in append mode only after
                // both steps.
                trimLogToMaxSessions(logFile);
                currentSessionNumber = readLastSessionNumber(logFile) + 1;
                debugWriter = new java.io.PrintWriter(new java.io.FileWriter(logFile, true));
                debugStartTime = System.currentTimeMillis();
                String startTime = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                debugWriter.println("");
                // This literal is repeated in the shutdown hook's send call, so both must change
                // together.
                String novaVer = "8.0.1";
                debugWriter.println("=== SESSION_START #" + currentSessionNumber + ": " + startTime + " | Nova v" + novaVer + " | Build " + VERSION + " ===");
                com.priviza.telemetry.TelemetryManager.startSession();
                try {
                    class_310 mc = class_310.method_1551();
                    if (mc != null && mc.method_1576() != null) {
                        long seed = mc.method_1576().method_30002().method_8412();
                        debugWriter.println("=== World Seed: " + seed + " ===");
                    }
                } catch (Exception ignored) { debugWriter.println("=== World Seed: unavailable ==="); }
                // These are captured as finals so the hook reports this session even if the static
                // fields change later. activeTelemetry is read only when the hook runs, not at
                // registration.
                final int sessionNum = currentSessionNumber;
                final long sessionStartMs = debugStartTime;
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        TelemetrySender tel = activeTelemetry;
                        CompanionConfig cfg = PriviZaClient.config;
                        if (cfg != null && cfg.telemetryEnabled && tel != null) {
                            long durationSec = (System.currentTimeMillis() - sessionStartMs) / 1000L;
                            tel.send("8.0.1", VERSION, sessionNum, durationSec);
                        }
                    } catch (Exception ignored) {}
                    try { com.priviza.telemetry.TelemetryManager.sendAndReset(); } catch (Exception ignored) {}
                    try {
                        // SESSION_END is written after the telemetry calls, so a hang or failure
                        // there still leaves the end marker to the last step. If the JVM stops
                        // before the hook runs, the session has no end marker.
                        if (debugWriter != null) {
                            debugWriter.println("=== SESSION_END #" + sessionNum + " ===");
                            debugWriter.flush(); debugWriter.close();
                        }
                    } catch (Exception ignored) {}
                }, "nova-log-shutdown"));
                debugWriter.flush();
            }
            // Minutes are not wrapped into hours. For example, 3725 s prints as "62:05".
            long elapsed = (System.currentTimeMillis() - debugStartTime) / 1000;
            long mins = elapsed / 60, secs = elapsed % 60;
            debugWriter.println("[" + String.format("%02d:%02d", mins, secs) + "] " + msg);
            debugWriter.flush();
            // The error keywords are checked first, so a message holding both "Failed" and "WARN"
            // counts only as an error. The category is the text before the first ':'. For example,
            // "STUCK_DIG: no path" gives "STUCK_DIG", and a message with no colon falls back to
            // "ERROR" or "WARN".
            if (activeTelemetry != null) {
                if (msg.contains("STUCK") || msg.contains("Failed") || msg.contains("CRASH") || msg.contains("Exception"))
                    activeTelemetry.recordError(msg.contains(":") ? msg.substring(0, msg.indexOf(":")) : "ERROR", msg);
                else if (msg.contains("WARN") || msg.contains("INV_FULL"))
                    activeTelemetry.recordWarning(msg.contains(":") ? msg.substring(0, msg.indexOf(":")) : "WARN", msg);
            }

            // This runs whether or not activeTelemetry is set. "CRASH" and "Exception" messages
            // are recorded both as an error and as a crash.
            if (msg.contains("STUCK") || msg.contains("Failed") || msg.contains("CRASH") || msg.contains("Exception")) {
                com.priviza.telemetry.TelemetryManager.recordError(msg);
                if (msg.contains("CRASH") || msg.contains("Exception"))
                    com.priviza.telemetry.TelemetryManager.recordCrash(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * This does nothing until debugLog has opened the writer.
     */
    public static void writeClaudeReadMarker() {
        if (!DEBUG_LOG || debugWriter == null) return;
        String ts = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        debugWriter.println("=== CLAUDE_LAST_READ: " + ts + " | session #" + currentSessionNumber + " ===");
        debugWriter.flush();
    }

    private static net.minecraft.class_2338 lastLoggedPos = null;
    private static double totalDistanceTraveled = 0;
    private static int pathLogTick = 0;
    private static net.minecraft.class_2338 taskStartPos = null;
    private static double taskStartDistance = 0;

    /**
     * This stores the start point and the odometer reading that logTaskEnd subtracts from.
     * Starting a second task overwrites both.
     */
    public static void logTaskStart(String taskName, CompanionEntity entity) {
        if (!DEBUG_LOG || entity == null) return;
        taskStartPos = entity.method_24515();
        taskStartDistance = totalDistanceTraveled;
        debugLog("TASK_START: " + taskName + " | Nova at " + fmtPos(taskStartPos) + " | totalDist=" + String.format("%.1f", totalDistanceTraveled));
    }

    public static void logTaskEnd(String taskName, CompanionEntity entity) {
        if (!DEBUG_LOG || entity == null) return;
        net.minecraft.class_2338 endPos = entity.method_24515();
        double taskDist = totalDistanceTraveled - taskStartDistance;
        double straightLine = taskStartPos != null ? Math.sqrt(taskStartPos.method_10262(endPos)) : 0;
        // Efficiency is straight-line distance over distance travelled. For example, a straight
        // line of 10 and 25 travelled gives 40%. With no start position, or an end on the start
        // block, it reports 100%.
        double efficiency = straightLine > 0 ? (straightLine / taskDist) * 100 : 100;
        debugLog("TASK_END: " + taskName + " | Nova at " + fmtPos(endPos) + " | traveled=" + String.format("%.1f", taskDist) + " | straight=" + String.format("%.1f", straightLine) + " | efficiency=" + String.format("%.0f%%", efficiency));
    }

    /**
     * This must be called once per tick for the odometer to be meaningful. A POS line is logged
     * every 40th call.
     */
    public static void trackPosition(CompanionEntity entity) {
        if (!DEBUG_LOG || entity == null) return;
        pathLogTick++;
        net.minecraft.class_2338 pos = entity.method_24515();
        if (lastLoggedPos != null) {
            // Positions are whole blocks, so any real move adds at least 1. The 0.1 threshold only
            // skips calls where the block did not change.
            double dist = Math.sqrt(lastLoggedPos.method_10262(pos));
            if (dist > 0.1) totalDistanceTraveled += dist;
        }
        if (pathLogTick % 40 == 0) {
            debugLog("POS: " + fmtPos(pos) + " | dist=" + String.format("%.1f", totalDistanceTraveled));
        }
        lastLoggedPos = pos;
    }

    public static void logItemObtained(String item, int count, CompanionEntity entity) {
        if (!DEBUG_LOG || entity == null) return;
        debugLog("OBTAINED: " + count + "x " + item + " | at " + fmtPos(entity.method_24515()) + " | totalDist=" + String.format("%.1f", totalDistanceTraveled));
    }

    public static void logOreScan(String oreType, net.minecraft.class_2338 novaPos, net.minecraft.class_2338 orePos) {
        if (!DEBUG_LOG) return;
        if (orePos == null) {
            debugLog("ORE_SCAN: Looking for " + oreType + " from " + fmtPos(novaPos) + " — NONE FOUND");
        } else {
            double dist = Math.sqrt(novaPos.method_10262(orePos));
            debugLog("ORE_SCAN: Found " + oreType + " at " + fmtPos(orePos) + " | Nova at " + fmtPos(novaPos) + " | distance=" + String.format("%.1f", dist));
        }
    }

    public static void logNavTarget(String reason, net.minecraft.class_2338 from, net.minecraft.class_2338 to) {
        if (!DEBUG_LOG || from == null || to == null) return;
        double dist = Math.sqrt(from.method_10262(to));
        debugLog("NAV: " + reason + " | from " + fmtPos(from) + " -> " + fmtPos(to) + " | distance=" + String.format("%.1f", dist));
    }

    private static String fmtPos(net.minecraft.class_2338 p) {
        if (p == null) return "null";
        return p.method_10263() + "," + p.method_10264() + "," + p.method_10260();
    }

    private java.util.Map<String, Integer> lastInventorySnapshot = new java.util.HashMap<>();
    private int invLogTick = 0;

    /**
     * This only runs every 20th call. Counts are summed per item name across all stacks plus
     * equipped slots 0 to 19, so the same item spread over several slots shows as one total.
     */
    private void trackInventoryChanges(CompanionInventory inv) {
        if (!DEBUG_LOG || inv == null) return;
        invLogTick++;
        if (invLogTick % 20 != 0) return;
        java.util.Map<String, Integer> current = new java.util.HashMap<>();
        for (int i = 0; i < inv.size(); i++) {
            net.minecraft.class_1799 stack = inv.getStack(i);
            if (!stack.method_7960()) {
                String name = stack.method_7909().toString();
                current.merge(name, stack.method_7947(), Integer::sum);
            }
        }
        for (int slot = 0; slot < 20; slot++) {
            net.minecraft.class_1799 eq = inv.getEquipped(slot);
            if (eq != null && !eq.method_7960()) {
                String name = eq.method_7909().toString();
                current.merge(name, eq.method_7947(), Integer::sum);
            }
        }
        boolean changed = false;
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> e : current.entrySet()) {
            int old = lastInventorySnapshot.getOrDefault(e.getKey(), 0);
            if (e.getValue() > old) {
                if (changed) sb.append(", ");
                sb.append("+").append(e.getValue() - old).append("x ").append(e.getKey());
                changed = true;
            }
        }
        for (java.util.Map.Entry<String, Integer> e : lastInventorySnapshot.entrySet()) {
            int now = current.getOrDefault(e.getKey(), 0);
            if (now < e.getValue()) {
                if (changed) sb.append(", ");
                sb.append("-").append(e.getValue() - now).append("x ").append(e.getKey());
                changed = true;
            }
        }
        // Changes found within 1200 ticks of the last log still replace the snapshot below, so
        // they are absorbed without ever being logged. Because the field starts at 0, nothing is
        // logged before globalTick reaches 1200.
        if (changed && (globalTick - lastInvFullLogTick) >= 1200) {
            lastInvFullLogTick = globalTick;
            debugLog("INV_CHANGE: " + sb.toString());
            StringBuilder full = new StringBuilder("INV_FULL: [");
            boolean first = true;
            for (java.util.Map.Entry<String, Integer> e : current.entrySet()) {
                if (!first) full.append(", ");
                full.append(e.getValue()).append("x ").append(e.getKey());
                first = false;
            }
            full.append("]");
            debugLog(full.toString());
        }
        lastInventorySnapshot = current;
    }

    private class_2338 miningTarget = null;
    private boolean miningWood = false;
    private String targetLogType = null;
    private int miningTicks = 0;
    private int miningTotalTicks = 20;
    private boolean stripMining = false;
    private boolean fillingBuckets = false;
    private boolean fillLava = false;
    private int bucketsToFill = 0;
    private int bucketsFilled = 0;
    private class_2338 stripMinePos = null;
    private class_2350 stripMineDir = null;
    private int stripMineDepth = 0;
    private int oresMined = 0;
    private static final int STRIP_MINE_DEPTH = 12;
    private int stripMineTargetY = 10;
    private static final int MAX_STRIP_LENGTH = 40;

    private static final java.util.Set<String> ALL_FLOWER_NAMES = java.util.Set.of(
        "dandelion","poppy","blue_orchid","allium","azure_bluet",
        "red_tulip","orange_tulip","white_tulip","pink_tulip",
        "oxeye_daisy","cornflower","lily_of_the_valley",
        "sunflower","lilac","rose_bush","peony","wither_rose","torchflower"
    );

    private String targetBlockName = null;
    private int targetBlockCount = 0;
    private int targetBlocksMined = 0;
    private boolean waitingForMoreConfirm = false;
    private long waitingForMoreTick = 0;
    private String waitingForMoreBlock = null;
    private class_2338 lastGenericMinedPos = null;
    private boolean harvestMode = false;
    private int pathClearCount = 0;
    private boolean silkTouchMode = false;
    private boolean tunnelDigging = false;
    private class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private class_2350 tunnelDir = null;
    private int tunnelStepsDown = 0;
    private boolean tunnelUseStairs = false;
    private class_2338 tunnelEntrance = null;
    private int tunnelHoleSide = 0;
    private class_2350 tunnelHoleStartDir = null;
    private int tunnelSearchTurns = 0;
    private int tunnelSearchSteps = 0;
    private class_2338 tunnelReturnLastPos = null;
    private int tunnelReturnStuck = 0;
    private class_2338 phase1LastPos = null;
    private int phase1StuckTicks = 0;
    private final Set<net.minecraft.class_2338> loggedOrePositions = new HashSet<>();
    private long lastFluidLogTick = 0;
    private boolean caveWarningSaid = false;
    private boolean miningInterruptedForCombat = false;
    private BehaviorMode savedModeBeforeCombat = null;
    private int combatScanCooldown = 0;
    private class_2350 tunnelReturnDir = null;
    private long lastDeepScanTick = 0;
    private static final long DEEP_SCAN_COOLDOWN = 40L;
    private int miningTunnelAttempts = 0;
    private static final int MAX_TUNNEL_ATTEMPTS = 3;
    private class_2338 lastGravelMinePos = null;
    private int gravelMineCount = 0;
    private static final int MAX_GRAVEL_REPEATS = 3;
    private long lastInventoryWarningTick = 0;
    private int lastWarnedSlotLevel = -1;
    private int genericMiningTicks = 0;
    private List<net.minecraft.class_2338> currentTreeLogs = new ArrayList<>();
    private int currentTreeIndex = 0;
    private int treesChopped = 0;
    private int totalLogsChopped = 0;
    private int treeLimit = 0;
    private int logBlockLimit = 0;
    private net.minecraft.class_2338 treeBasePos = null;
    private net.minecraft.class_243 woodSearchTarget = null;
    private int woodSearchTimeout = 0;
    private int noTreeFoundTicks = 0;
    private static final int SEARCH_TIMEOUT = 200;
    private static final int SEARCH_RADIUS_BASE = 32;
    private static final int SEARCH_RADIUS_MAX = 128;

    private final List<net.minecraft.class_2338> scaffoldBlocks = new ArrayList<>();
    private final List<net.minecraft.class_2248> scaffoldBlockTypes = new ArrayList<>();
    private boolean cleaningScaffold = false;
    private int scaffoldCleanIndex = 0;
    private static final int MAX_SCAFFOLD_HEIGHT = 6;
    private int scaffoldFailures = 0;
    private net.minecraft.class_2338 lastStuckLogPos = null;
    private int logStuckTicks = 0;
    private boolean depositPending = false;
    private net.minecraft.class_2338 chestPos = null;
    private int depositCooldown = 0;
    private String depositSpecificItem = null;
    private boolean retrievePending = false;
    private net.minecraft.class_2338 retrieveChestPos = null;
    private String retrieveItemName = null;
    private int retrieveCount = 0;
    private int retrieveCooldown = 0;
    private boolean chestPermissionPending = false;
    private net.minecraft.class_2338 permissionChestPos = null;
    private String permissionItemName = null;
    private int permissionItemCount = 0;
    private long permissionRequestTick = 0;

    private boolean organizePending  = false;
    private List<Map.Entry<class_2338, List<Integer>>> organizeQueue = null;
    private int organizeQueueIndex   = 0;
    private int organizeCooldown     = 0;

    private boolean fullOrganizePending = false;

    private List<ChestMove> organizeMovePlan = null;
    private int organizeMoveIndex = 0;

    private int organizePhase = 0;
    private class_2338 organizeSourceChest = null;
    private class_2338 organizeDestChest = null;

}
