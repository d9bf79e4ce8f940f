package com.priviza.admin;

import com.priviza.core.NovaLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.server.MinecraftServer;

/**
 * Server Resource & Player Monitor — Admin feature for the companion.
 * Passively monitors server health and player behavior, alerts operator on problems.
 */
public class ServerMonitor {

    // ==================== Singleton ====================

    private static final ServerMonitor INSTANCE = new ServerMonitor();

    // ==================== State ====================

    private boolean monitoring = false;
    /**
     * Counts only ticks while monitoring and is reset to 0 on start and stop. All schedules in
     * tick() are multiples of it, so at tick 1200 the TPS, entity/memory and grief-reset steps all
     * run in the same tick.
     */
    private int monitorTickCounter = 0;
    private long monitorStartTime = 0;

    // ==================== Metrics Cache ====================

    private volatile double lastTPS = 20.0;
    /**
     * Metrics are volatile so getters called from another thread see the last written value. They
     * keep their values after monitoring stops.
     */
    private volatile int entityCount = 0;
    private volatile int playerCount = 0;
    private volatile long memoryUsedMB = 0;
    private volatile long memoryMaxMB = 0;
    private volatile int maxPlayers = 20;

    // ==================== Thresholds ====================

    private static final double TPS_WARNING = 15.0;
    private static final double TPS_CRITICAL = 10.0;
    private static final int ENTITY_WARNING = 500;
    private static final int ENTITY_CRITICAL = 1000;
    private static final double MEMORY_WARNING = 0.80;
    private static final double MEMORY_CRITICAL = 0.90;

    // ==================== Player Tracking ====================

    // Grief detection: tracks blocks destroyed per player per window
    // Format: playerName -> {blocksBroken, recentWindowStart}
    private final Map<String, int[]> playerBlockBreaks = new ConcurrentHashMap<>();
    /**
     * Compared with >= against the running total since the last reset. The 100th block in a window
     * returns true, and so does every later block until the reset.
     */
    private static final int GRIEF_THRESHOLD = 100;      // blocks in one window
    @SuppressWarnings("unused")
    private static final int GRIEF_WINDOW = 1200;         // ticks (1 minute) — see resetGriefCounters()

    // Spam/toxic detection: tracks recent chat messages per player
    // Format: playerName -> list of timestamps (ms)
    private final Map<String, List<Long>> playerMessages = new ConcurrentHashMap<>();
    /**
     * The check runs after the new message is added, so the sixth message within 10 seconds is the
     * first to return true.
     */
    private static final int SPAM_MSG_THRESHOLD = 5;      // messages in 10 sec window
    private static final long SPAM_WINDOW_MS = 10000;

    // ==================== Entity Breakdown ====================

    // Per-type entity counts (refreshed by countEntities)
    private final Map<String, Integer> entityBreakdown = new ConcurrentHashMap<>();

    // ==================== Scan Scheduling ====================

    private int lastMetricRefreshTick = 0;

    // ==================== TPS Reflection Cache ====================

    private Method cachedGetTickTimeMethod = null;
    /**
     * Set before the lookup so a missing method is searched for only once per instance, not on
     * every 5-second check.
     */
    private boolean tickTimeMethodLookedUp = false;

    // ==================== Alert Throttling ====================

    private long lastTPSAlert = 0;
    private long lastEntityAlert = 0;
    private long lastMemoryAlert = 0;
    /**
     * Each metric has one timestamp shared by its critical and warning alerts. A warning therefore
     * also holds back a critical alert of the same type for 30 seconds, and the reverse.
     */
    private static final long ALERT_COOLDOWN_MS = 30000; // 30 sec between same-type alerts

    // ==================== Alert Callback ====================

    @FunctionalInterface
    public interface MessageSender {
        void send(String message, class_310 mc);
    }

    private MessageSender messageSender;

    // ==================== Constructor ====================

    private ServerMonitor() {}

    public static ServerMonitor getInstance() {
        return INSTANCE;
    }

    // ==================== Configuration ====================

    public void setMessageSender(MessageSender sender) {
        this.messageSender = sender;
    }

    // ==================== Monitor Control ====================

    public boolean startMonitoring() {
        // Returns false without resetting anything when already running, so a second start keeps
        // the uptime and the counters.
        if (monitoring) return false;
        monitoring = true;
        monitorTickCounter = 0;
        monitorStartTime = System.currentTimeMillis();
        playerBlockBreaks.clear();
        playerMessages.clear();
        NovaLogger.debugLog("SERVER_MONITOR: Started monitoring");
        return true;
    }

    public boolean stopMonitoring() {
        if (!monitoring) return false;
        monitoring = false;
        monitorTickCounter = 0;
        playerBlockBreaks.clear();
        playerMessages.clear();
        NovaLogger.debugLog("SERVER_MONITOR: Stopped monitoring");
        return true;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    // ==================== Tick Handler ====================

    /**
     * Called every client tick. No-op when monitoring=false.
     * Only checks metrics every 100-200 ticks to avoid overhead.
     */
    public void tick(class_310 mc) {
        // Returns before advancing the counter while stopped, so the schedule starts again from 0
        // after the next start.
        if (!monitoring || mc == null || mc.field_1687 == null) return;

        monitorTickCounter++;

        // Check TPS every 100 ticks (5 seconds)
        if (monitorTickCounter % 100 == 0) {
            checkTPS(mc);
            // Recorded so the status methods can skip their own refresh while the data is fresh.
            lastMetricRefreshTick = monitorTickCounter;
        }

        // Check entities + memory every 200 ticks (10 seconds)
        if (monitorTickCounter % 200 == 0) {
            countEntities(mc);
            checkMemory(mc);
            updatePlayerCount(mc);
            lastMetricRefreshTick = monitorTickCounter;
        }

        // Reset grief counters every 1200 ticks (1 minute)
        if (monitorTickCounter % GRIEF_WINDOW == 0) {
            resetGriefCounters();
        }
    }

    // ==================== TPS Check ====================

    /**
     * Estimate server TPS from the server's recorded tick times.
     * Falls back to a reflective getTickTime() lookup if those are unavailable.
     */
    public void checkTPS(class_310 mc) {
        net.minecraft.server.MinecraftServer server = mc.method_1576();
        if (server == null) {
            lastTPS = 20.0; // Single player or no server — assume OK
            return;
        }

        // Try direct API first
        boolean measured = false;
        try {
            long[] tickTimes = server.method_54835();
            if (tickTimes != null && tickTimes.length > 0) {
                long sum = 0;
                for (long t : tickTimes) sum += t;
                // Sum over count gives the mean in nanoseconds, and dividing by 1,000,000 gives
                // milliseconds. Example: a mean of 80,000,000 ns is 80 ms, which gives 1000 / 80 =
                // 12.5 TPS, a warning.
                double avgTickTimeMs = (double) sum / tickTimes.length / 1_000_000.0; // nanos -> ms
                // A zero mean would divide by zero, so it is treated as 50 ms, which is 20 TPS.
                if (avgTickTimeMs <= 0) avgTickTimeMs = 50.0;
                // A mean under 50 ms would give more than 20 TPS, so the result is capped at 20.
                lastTPS = Math.min(20.0, 1000.0 / avgTickTimeMs);
                measured = true;
            }
        } catch (RuntimeException e) {
            // Direct API failed — use reflection fallback below
        }

        // Reached when the direct call threw or returned an empty or null array.
        if (!measured) {
            // Look up the reflective method once
            if (!tickTimeMethodLookedUp) {
                tickTimeMethodLookedUp = true;
                try {
                    cachedGetTickTimeMethod = server.getClass().getMethod("getTickTime");
                } catch (NoSuchMethodException nsme) {
                    cachedGetTickTimeMethod = null;
                }
            }

            if (cachedGetTickTimeMethod != null) {
                try {
                    Object result = cachedGetTickTimeMethod.invoke(server);
                    if (result instanceof Number) {
                        float avgMs = ((Number) result).floatValue();
                        if (avgMs <= 0) avgMs = 50.0f;
                        lastTPS = Math.min(20.0, 1000.0 / avgMs);
                    } else {
                        lastTPS = 20.0;
                        // Leaves TPS at 20 and skips the alert checks below.
                        return;
                    }
                } catch (ReflectiveOperationException e2) {
                    lastTPS = 20.0;
                }
            } else {
                // No method available — cannot measure TPS
                lastTPS = 20.0;
            }
        }

        // Send alerts if thresholds exceeded
        long now = System.currentTimeMillis();
        // Critical is tested first so a TPS under 10 sends only the severe message, not both.
        if (lastTPS < TPS_CRITICAL && (now - lastTPSAlert) > ALERT_COOLDOWN_MS) {
            alert("Server is severely lagging! TPS: " + String.format("%.1f", lastTPS) + "/20", mc);
            lastTPSAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: CRITICAL TPS=" + String.format("%.1f", lastTPS));
        } else if (lastTPS < TPS_WARNING && (now - lastTPSAlert) > ALERT_COOLDOWN_MS) {
            alert("TPS is low (" + String.format("%.1f", lastTPS) + ") — possible lag source", mc);
            lastTPSAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: WARNING TPS=" + String.format("%.1f", lastTPS));
        }
    }

    // ==================== Entity Count ====================

    /**
     * Count loaded entities and break down by type.
     * Alerts if entity count exceeds warning/critical thresholds.
     */
    public void countEntities(class_310 mc) {
        if (mc.field_1687 == null || mc.field_1724 == null) return;

        // The map is cleared and refilled in place, so a view from getEntityBreakdown read during
        // a count can show a partial tally.
        entityBreakdown.clear();
        entityCount = 0;

        // Count entities by type from the client world
        for (class_1297 entity : mc.field_1687.method_18112()) {
            entityCount++;
            String typeName = entity.method_5864().method_35050(); // entity type name
            // Each new type starts at 1 and every further entity of that type adds 1.
            entityBreakdown.merge(typeName, 1, Integer::sum);
        }

        long now = System.currentTimeMillis();
        if (entityCount > ENTITY_CRITICAL && (now - lastEntityAlert) > ALERT_COOLDOWN_MS) {
            String breakdown = getTopEntities(5);
            alert("Entity count CRITICAL (" + entityCount + ")! Top types: " + breakdown, mc);
            lastEntityAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: CRITICAL entities=" + entityCount);
        } else if (entityCount > ENTITY_WARNING && (now - lastEntityAlert) > ALERT_COOLDOWN_MS) {
            String breakdown = getTopEntities(3);
            alert("Too many entities (" + entityCount + ") — " + breakdown + ". Should I clear some?", mc);
            lastEntityAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: WARNING entities=" + entityCount);
        }
    }

    /**
     * Get top N entity types by count.
     * @return formatted string like "type: count, type: count", or "none"
     */
    private String getTopEntities(int n) {
        // Sorted by count in descending order. Types with equal counts keep the map's iteration
        // order, which is not fixed. An empty map gives "none".
        return entityBreakdown.entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
            .limit(n)
            .map(e -> e.getKey() + ": " + e.getValue())
            .reduce((a, b) -> a + ", " + b)
            .orElse("none");
    }

    // ==================== Memory Check ====================

    /**
     * Check JVM memory usage via Runtime.
     * Alerts if used memory exceeds warning/critical thresholds.
     */
    public void checkMemory(class_310 mc) {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();

        long usedMemory = totalMemory - freeMemory;
        memoryUsedMB = usedMemory / (1024 * 1024);
        memoryMaxMB = maxMemory / (1024 * 1024);

        // The ratio is taken against maxMemory, the heap ceiling, not the currently reserved
        // totalMemory. Example: 900 MB used of 1024 MB max gives 0.88, above 0.80 but not 0.90, so
        // a warning.
        double usageRatio = (double) usedMemory / maxMemory;

        long now = System.currentTimeMillis();
        if (usageRatio > MEMORY_CRITICAL && (now - lastMemoryAlert) > ALERT_COOLDOWN_MS) {
            alert("JVM memory CRITICAL! " + memoryUsedMB + "MB / " + memoryMaxMB +
                  "MB (" + (int)(usageRatio * 100) + "%) — may crash soon!", mc);
            lastMemoryAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: CRITICAL memory=" + (int)(usageRatio * 100) + "%");
        } else if (usageRatio > MEMORY_WARNING && (now - lastMemoryAlert) > ALERT_COOLDOWN_MS) {
            alert("Memory is high: " + memoryUsedMB + "MB / " + memoryMaxMB +
                  "MB (" + (int)(usageRatio * 100) + "%)", mc);
            lastMemoryAlert = now;
            NovaLogger.debugLog("SERVER_MONITOR: WARNING memory=" + (int)(usageRatio * 100) + "%");
        }
    }

    /**
     * Update player count from the integrated server or the online player list.
     */
    private void updatePlayerCount(class_310 mc) {
        net.minecraft.server.MinecraftServer server = mc.method_1576();
        if (server != null) {
            playerCount = server.method_3788();
            // Only this branch sets maxPlayers. The fallback updates the count alone, so the
            // maximum keeps its previous value, 20 by default.
            maxPlayers = server.method_3802();
        } else if (mc.method_1562() != null && mc.method_1562().method_2880() != null) {
            // Fallback for multiplayer client
            playerCount = mc.method_1562().method_2880().size();
        }
    }

    // ==================== Grief Detection ====================

    /**
     * Track blocks broken by players.
     *
     * @param playerName Name of the player who broke the block
     * @param blocksDestroyed Number of blocks destroyed in this event (usually 1)
     * @return true if grief threshold exceeded
     */
    public boolean detectGrief(String playerName, int blocksDestroyed) {
        if (!monitoring || playerName == null) return false;

        // Creates one entry per player name. Entries are removed only by start and stop; the
        // periodic reset just zeroes the counts.
        int[] data = playerBlockBreaks.computeIfAbsent(playerName, k -> new int[]{0, monitorTickCounter});
        // Atomic update for data[0] under concurrent block-break events
        synchronized (data) {
            data[0] += blocksDestroyed;
        }

        if (data[0] >= GRIEF_THRESHOLD) {
            NovaLogger.debugLog("SERVER_MONITOR: GRIEF_ALERT player=" + playerName + " blocks=" + data[0]);
            return true;
        }
        return false;
    }

    /**
     * Reset grief block counters. Called every 1200 ticks (1 minute).
     * Note: simple reset is used instead of true window tracking (data[1] is set but not read).
     * This means a player who breaks 50 blocks just before the reset can break 50 more
     * after reset without triggering an alert.
     */
    private void resetGriefCounters() {
        playerBlockBreaks.forEach((k, v) -> v[0] = 0);
    }

    // ==================== Spam Detection ====================

    /**
     * Track chat messages from players.
     * Flags spam if the player sends too many messages too quickly.
     *
     * @param playerName Name of the player
     * @param message The chat message
     * @return true if spam detected
     */
    public boolean detectSpam(String playerName, String message) {
        if (!monitoring || playerName == null || message == null) return false;

        long now = System.currentTimeMillis();

        // Check for long runs of the same character
        if (hasRepeatedChars(message, 10)) {
            NovaLogger.debugLog("SERVER_MONITOR: SPAM_ALERT (repeated chars) player=" + playerName + " msg=" + message);
            return true;
        }

        // Track message rate
        List<Long> timestamps = playerMessages.computeIfAbsent(playerName,
            k -> java.util.Collections.synchronizedList(new ArrayList<>()));

        // Remove old timestamps outside the window
        timestamps.removeIf(t -> (now - t) > SPAM_WINDOW_MS);

        timestamps.add(now);

        // Check if exceeds threshold
        if (timestamps.size() > SPAM_MSG_THRESHOLD) {
            NovaLogger.debugLog("SERVER_MONITOR: SPAM_ALERT (rate) player=" + playerName +
                      " msgs=" + timestamps.size() + " in 10s");
            return true;
        }

        return false;
    }

    /**
     * Simple heuristic: does the message contain the same character repeated many times?
     * e.g., "AAAAAAAAAAAAAA" or "!!!!!!!!!!"
     */
    private boolean hasRepeatedChars(String msg, int threshold) {
        // A message shorter than the threshold cannot contain a run that long. Example: with a
        // threshold of 10, nine "!" give false and ten give true.
        if (msg == null || msg.length() < threshold) return false;
        int count = 1;
        // count is the length of the current run. It starts at 1 for the first character and drops
        // back to 1 whenever the character changes.
        for (int i = 1; i < msg.length(); i++) {
            if (msg.charAt(i) == msg.charAt(i - 1)) {
                count++;
                if (count >= threshold) return true;
            } else {
                count = 1;
            }
        }
        return false;
    }

    // ==================== Status Display ====================

    /**
     * Returns a single-line status summary.
     * Format: "TPS: X.X/20 [..] | Entities: N [..] | Players: N/M | Memory: XGB / YGB (Z%) [..] | Uptime: Xh Ym"
     */
    public String getServerStatus(class_310 mc) {
        // On-demand TPS/entity/memory refresh when stale (e.g., status queried less often than tick schedule)
        if (!monitoring || (monitorTickCounter - lastMetricRefreshTick) > 200) {
            // Refreshes all four metrics when the monitor is not ticking, or when more than 200
            // ticks have passed since the last refresh. These calls can also send alerts.
            checkTPS(mc);
            countEntities(mc);
            checkMemory(mc);
            updatePlayerCount(mc);
            lastMetricRefreshTick = monitorTickCounter;
        }

        // Uses the same boundaries as the alerts: a TPS of exactly 15 shows OK and exactly 10
        // shows WARNING.
        String tpsStatus = lastTPS >= TPS_WARNING ? "[OK]" : lastTPS >= TPS_CRITICAL ? "[WARNING]" : "[CRITICAL]";
        // A count of 500 or below is OK, matching the alert test of strictly above 500.
        String entityStatus = entityCount <= ENTITY_WARNING ? "[OK]" : entityCount <= ENTITY_CRITICAL ? "[WARNING]" : "[CRITICAL]";
        // Uses the whole-megabyte values, so the ratio can differ slightly from checkMemory's
        // byte-level ratio. A zero maximum gives 0 and shows OK.
        double memRatio = memoryMaxMB > 0 ? (double) memoryUsedMB / memoryMaxMB : 0;
        String memStatus = memRatio <= MEMORY_WARNING ? "[OK]" : memRatio <= MEMORY_CRITICAL ? "[WARNING]" : "[CRITICAL]";

        String uptime = "N/A";
        if (monitoring && monitorStartTime > 0) {
            long elapsed = System.currentTimeMillis() - monitorStartTime;
            // Example: 5,430,000 ms elapsed gives 1 hour and 30 minutes, and the leftover 30
            // seconds are dropped.
            long hours = elapsed / 3600000;
            long mins = (elapsed % 3600000) / 60000;
            uptime = hours + "h " + mins + "m";
        }

        double memGB = memoryUsedMB / 1024.0;
        double maxGB = memoryMaxMB / 1024.0;
        int memPercent = memoryMaxMB > 0 ? (int)(100.0 * memoryUsedMB / memoryMaxMB) : 0;

        return String.format("TPS: %.1f/20 %s | Entities: %d %s | Players: %d/%d | Memory: %.1fGB / %.1fGB (%d%%) %s | Uptime: %s",
            lastTPS, tpsStatus,
            entityCount, entityStatus,
            playerCount, maxPlayers,
            memGB, maxGB, memPercent, memStatus,
            uptime);
    }

    /**
     * Returns detailed multi-line status for admin review.
     * Each line is a separate message component.
     */
    public List<String> getDetailedStatus(class_310 mc) {
        // On-demand refresh if stale (e.g., status queried less frequently than the tick schedule)
        if (!monitoring || (monitorTickCounter - lastMetricRefreshTick) > 200) {
            checkTPS(mc);
            countEntities(mc);
            checkMemory(mc);
            updatePlayerCount(mc);
            lastMetricRefreshTick = monitorTickCounter;
        }

        List<String> lines = new ArrayList<>();

        // TPS line
        String tpsColor = lastTPS >= TPS_WARNING ? "a" : lastTPS >= TPS_CRITICAL ? "e" : "c";
        String tpsStatus = lastTPS >= TPS_WARNING ? "OK" : lastTPS >= TPS_CRITICAL ? "WARNING" : "CRITICAL";
        lines.add("\u00a7" + tpsColor + "TPS: " + String.format("%.1f", lastTPS) + "/20 [" + tpsStatus + "]");

        // Entity line
        String entColor = entityCount <= ENTITY_WARNING ? "a" : entityCount <= ENTITY_CRITICAL ? "e" : "c";
        String entStatus = entityCount <= ENTITY_WARNING ? "OK" : entityCount <= ENTITY_CRITICAL ? "WARNING" : "CRITICAL";
        lines.add("\u00a7" + entColor + "Entities: " + entityCount + " [" + entStatus + "]");

        // Top entities
        if (!entityBreakdown.isEmpty()) {
            String top = getTopEntities(5);
            lines.add("\u00a77  Top: " + top);
        }

        // Player line
        lines.add("\u00a7fPlayers: " + playerCount + "/" + maxPlayers);

        // Memory line
        double memRatio = memoryMaxMB > 0 ? (double) memoryUsedMB / memoryMaxMB : 0;
        String memColor = memRatio <= MEMORY_WARNING ? "a" : memRatio <= MEMORY_CRITICAL ? "e" : "c";
        String memStatus = memRatio <= MEMORY_WARNING ? "OK" : memRatio <= MEMORY_CRITICAL ? "WARNING" : "CRITICAL";
        double memGB = memoryUsedMB / 1024.0;
        double maxGB = memoryMaxMB / 1024.0;
        // The cast truncates, so a ratio of 0.899 shows as 89%.
        int memPercent = (int)(memRatio * 100);
        lines.add("\u00a7" + memColor + "Memory: " + String.format("%.1f", memGB) + "GB / " +
                  String.format("%.1f", maxGB) + "GB (" + memPercent + "%) [" + memStatus + "]");

        // Uptime
        if (monitoring && monitorStartTime > 0) {
            long elapsed = System.currentTimeMillis() - monitorStartTime;
            long hours = elapsed / 3600000;
            long mins = (elapsed % 3600000) / 60000;
            lines.add("\u00a77Monitor uptime: " + hours + "h " + mins + "m");
        }

        return lines;
    }

    /**
     * Returns a list of online player names from the client's player list.
     */
    public List<String> getOnlinePlayers(class_310 mc) {
        List<String> players = new ArrayList<>();

        if (mc.method_1562() != null && mc.method_1562().method_2880() != null) {
            mc.method_1562().method_2880().forEach(entry -> {
                // Entries with a null or empty name are left out of the list.
                String name = entry.method_2966().name();
                if (name != null && !name.isEmpty()) {
                    players.add(name);
                }
            });
        }

        return players;
    }

    // ==================== Player Management ====================
    // Note: these return command strings for the caller to dispatch.

    /** Strict Minecraft player-name pattern: word chars only, 1-16 chars */
    private static final java.util.regex.Pattern VALID_PLAYER_NAME =
            java.util.regex.Pattern.compile("^[a-zA-Z0-9_]{1,16}$");

    private static boolean isValidPlayerName(String name) {
        // Null fails here as well, so the kick, ban and whitelist builders return null for it.
        return name != null && VALID_PLAYER_NAME.matcher(name).matches();
    }

    /**
     * Kick a player. Returns the command string to execute via server command dispatch.
     * Returns null and logs a debug message if the name is not alphanumeric/safe.
     */
    public String kickPlayer(class_310 mc, String playerName, String reason) {
        // Callers must check for null before dispatching. The returned command has no leading
        // slash.
        if (!isValidPlayerName(playerName)) {
            NovaLogger.debugLog("SERVER_MONITOR: KICK rejected — invalid player name: " + playerName);
            return null;
        }
        String cmd = "kick " + playerName;
        if (reason != null && !reason.isEmpty()) {
            cmd += " " + reason.replaceAll("[/\\\\\\n\\r\\x00]", "");
        }
        NovaLogger.debugLog("SERVER_MONITOR: KICK " + playerName + " reason=" + reason);
        return cmd;
    }

    /**
     * Ban a player. Returns the command string to execute via server command dispatch.
     * Returns null and logs a debug message if the name is not alphanumeric/safe.
     */
    public String banPlayer(class_310 mc, String playerName, String reason) {
        if (!isValidPlayerName(playerName)) {
            NovaLogger.debugLog("SERVER_MONITOR: BAN rejected — invalid player name: " + playerName);
            return null;
        }
        String cmd = "ban " + playerName;
        if (reason != null && !reason.isEmpty()) {
            cmd += " " + reason.replaceAll("[/\\\\\\n\\r\\x00]", "");
        }
        NovaLogger.debugLog("SERVER_MONITOR: BAN " + playerName + " reason=" + reason);
        return cmd;
    }

    /**
     * Whitelist a player. Returns the command string to execute via server command dispatch.
     * Returns null and logs a debug message if the name is not alphanumeric/safe.
     */
    public String whitelistPlayer(class_310 mc, String playerName) {
        if (!isValidPlayerName(playerName)) {
            NovaLogger.debugLog("SERVER_MONITOR: WHITELIST rejected — invalid player name: " + playerName);
            return null;
        }
        String cmd = "whitelist add " + playerName;
        NovaLogger.debugLog("SERVER_MONITOR: WHITELIST ADD " + playerName);
        return cmd;
    }

    // ==================== Alert System ====================

    /**
     * Send a Nova alert to the configured message sender and the local player.
     * Rate limiting (ALERT_COOLDOWN_MS) is applied by checkTPS/countEntities/checkMemory.
     */
    private void alert(String message, class_310 mc) {
        // Send to configured message sender (chat)
        if (messageSender != null) {
            // The sender's copy uses the "[Monitor]" prefix, while the local player sees "[Nova
            // Monitor]".
            messageSender.send("\u00a7c[Monitor] \u00a7f" + message, mc);
        }

        // Also show to current player if available
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(net.minecraft.class_2561.method_30163("\u00a7c[Nova Monitor] \u00a7f" + message), false);
        }

        NovaLogger.debugLog("SERVER_MONITOR: ALERT: " + message);
    }

    // ==================== Getters for AI Context ====================

    public double getLastTPS() { return lastTPS; }
    public int getEntityCount() { return entityCount; }
    public int getPlayerCount() { return playerCount; }
    public long getMemoryUsedMB() { return memoryUsedMB; }
    public long getMemoryMaxMB() { return memoryMaxMB; }
    /**
     * Read-only view of the live map, so later counts show through it without another call.
     */
    public Map<String, Integer> getEntityBreakdown() { return Collections.unmodifiableMap(entityBreakdown); }
}
