package com.priviza.core;

import com.priviza.ai.AIBrain;
import com.priviza.client.PriviZaClient;
import com.priviza.tasks.systems.CombatSystem;
import com.priviza.telemetry.TelemetryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;

/**
 * Debug-log singleton: debugLog() buffers lines to LOG_BUFFER and flushes every
 * FLUSH_INTERVAL calls. On startup it reads back the last session-number written
 * to nova_debug.log so session IDs are monotonic across restarts.
 */
public final class NovaLogger {
    private NovaLogger() {}


    /**
     * This reports verboseLogging, not debugEnabled. debugLog does not check it, so lines are
     * buffered either way.
     */
    public static boolean isDebugEnabled() { return verboseLogging; }
    public static void setVerboseLogging(boolean v) { verboseLogging = v; }

    private static volatile boolean verboseLogging = true;

    private static final boolean DEBUG_LOG = true;
    private static final int MAX_LOG_SESSIONS = 10;
    private static volatile PrintWriter debugWriter = null;
    private static long debugStartTime = 0;
    private static volatile int currentSessionNumber = 0;

    public static long getSessionStartTime() { return debugStartTime; }
    /**
     * Once this is true and the writer is null again (after the shutdown hook closes it), debugLog
     * and flushLogs drop everything. The file is never reopened in this process.
     */
    private static boolean debugWriterEverOpened = false;
    private static final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);
    private static volatile boolean sessionStartPending = false;
    private static volatile boolean isShuttingDown = false;
    private static volatile boolean debugEnabled = false;

    // Build version, written into the session header
    public static String buildVersion = "unknown";

    // Buffered logging - collect in memory, write in batches
    private static final ConcurrentLinkedQueue<String> LOG_BUFFER = new ConcurrentLinkedQueue<>();
    private static final AtomicInteger bufferCount = new AtomicInteger(0);
    /**
     * 500 × 1024 = 512000 bytes. Size is checked only when the writer first opens, so one session
     * can grow past it.
     */
    private static final long LOG_ROTATION_SIZE_BYTES = 500 * 1024;
    /**
     * A flush happens on every 20th debugLog call. Fewer pending lines stay in memory until the
     * next flush or the shutdown hook.
     */
    private static final int FLUSH_INTERVAL = 20;

    /**
     * Trims the log file so that, together with the new session, at most
     * MAX_LOG_SESSIONS sessions remain.
     * Called on startup when the log file is opened.
     * Removes oldest session entries from the beginning of the file.
     */
    private static void trimLogToMaxSessions(File logFile) {
        try {
            if (!logFile.exists()) return;

            // Count session starts and find where to cut
            List<Integer> startIndices = new ArrayList<>();
            int lineNum = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("=== SESSION_START")) {
                        startIndices.add(lineNum);
                    }
                    lineNum++;
                }
            }

            // If we have MAX_LOG_SESSIONS or more, trim the beginning
            if (startIndices.size() >= MAX_LOG_SESSIONS) {
                // Line where the oldest of the last (MAX_LOG_SESSIONS - 1) sessions starts
                int keepFromLine = startIndices.get(startIndices.size() - (MAX_LOG_SESSIONS - 1));

                // Read the file and keep only lines from keepFromLine onwards
                List<String> trimmed = new ArrayList<>();
                // keepFromLine is the start of the ninth-newest session, e.g. 12 starts gives
                // index 12 − 9 = 3. Nine sessions remain, plus the new one makes 10. Lines before
                // that point, including any before the first session start, are dropped.
                int idx = 0;
                try (BufferedReader copyReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = copyReader.readLine()) != null) {
                        if (idx >= keepFromLine) {
                            trimmed.add(line);
                        }
                        idx++;
                    }
                }

                // Write back the trimmed content
                Files.write(logFile.toPath(), trimmed, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Logging must never break the game
            PriviZaClient.LOGGER.info("[Nova] LOG_TRIM_FAILED (non-fatal): " + e.getMessage());
        }
    }

    /**
     * Scans an existing log file for session numbers and returns the highest one found.
     * Used on startup to continue the session counter from the previous session.
     */
    private static int readLastSessionNumber(File logFile) {
        try {
            if (!logFile.exists()) return 0;
            int highest = 0;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(logFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("=== SESSION_START #")) {
                        // format: "=== SESSION_START #N: ..."
                        try {
                            int colonIdx = line.indexOf(':');
                            // "=== SESSION_START #" is 19 characters, so the number runs from
                            // index 19 up to the first colon. For example, "=== SESSION_START #42:
                            // ..." yields 42. Requiring colonIdx > 19 needs at least one
                            // character; non-numeric text throws and only that line is skipped.
                            if (colonIdx > 19 && line.length() > 19) {
                                int n = Integer.parseInt(line.substring(19, colonIdx));
                                if (n > highest) highest = n;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            return highest;
        } catch (Exception e) {
            // Any read failure yields 0, so numbering restarts at 1.
            return 0;
        }
    }

    public static void debugLog(String msg) {
        // Before the first open, lines are still buffered and the first flush opens the file.
        // After the shutdown close they are discarded.
        if (debugWriter == null && debugWriterEverOpened) return;

        // debugStartTime is 0 until the file opens, so lines buffered earlier show [00:00].
        // Minutes are not wrapped into hours, e.g. 3725 s gives "[62:05]".
        long elapsed = debugStartTime > 0 ? (System.currentTimeMillis() - debugStartTime) / 1000 : 0;
        long mins = elapsed / 60;
        long secs = elapsed % 60;
        String prefix = String.format("[%02d:%02d]", mins, secs);

        String formatted = prefix + " " + msg;
        // During shutdown the line is not buffered, but the telemetry routing below still runs.
        if (!isShuttingDown) LOG_BUFFER.add(formatted);

        // Pattern-match known anomaly signals and route them to TelemetryManager
        // so they appear in the telemetry payload's category counts.
        // Done BEFORE the flushLogs() check so every error is always recorded.
        if (msg.contains("STUCK") || msg.contains("Failed") || msg.contains("CRASH") || msg.contains("Exception")) {
            TelemetryManager.recordError(msg);
            // Also increment the crash counter for the two most severe signal types.
            if (msg.contains("CRASH") || msg.contains("Exception")) {
                TelemetryManager.recordCrash(msg);
            }
        }

        // Flush when buffer hits threshold
        if (bufferCount.incrementAndGet() % FLUSH_INTERVAL == 0) {
            flushLogs();
        }
    }

    public static synchronized void flushLogs() {
        bufferCount.set(0);
        try {
            // During shutdown only drain the remaining buffer; never reopen the file.
            if (isShuttingDown) {
                if (debugWriter != null) {
                    String buffered;
                    while ((buffered = LOG_BUFFER.poll()) != null) debugWriter.println(buffered);
                    debugWriter.flush();
                }
                return;
            }

            // After the shutdown hook has closed the writer, the file is never reopened.
            if (debugWriter == null && debugWriterEverOpened) return;

            if (debugWriter == null) {
                // File at nova_debug.log — JVM working directory
                File logFile = new File("nova_debug.log");
                // Only one previous log is kept, and the older one is deleted. If the rename
                // fails, logging keeps appending to the oversized file.
                if (logFile.exists() && logFile.length() > LOG_ROTATION_SIZE_BYTES) {
                    File oldLog = new File("nova_debug_old.log");
                    if (oldLog.exists()) oldLog.delete();
                    boolean renamed = logFile.renameTo(oldLog);
                    if (!renamed) System.err.println("[NOVA] Failed to rotate log file");
                    logFile = new File("nova_debug.log");
                }

                // Trimming runs after rotation. A just-rotated log no longer exists, so
                // trimLogToMaxSessions returns at once.
                trimLogToMaxSessions(logFile);

                // Continue session numbering from the highest number in the active log
                int lastNum = readLastSessionNumber(logFile);
                // Also check old log for an even higher number (in case active was just rotated)
                File oldLogForNum = new File("nova_debug_old.log");
                if (oldLogForNum.exists()) {
                    lastNum = Math.max(lastNum, readLastSessionNumber(oldLogForNum));
                }
                currentSessionNumber = lastNum + 1;

                debugWriter = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(logFile, true), StandardCharsets.UTF_8));
                debugWriterEverOpened = true;
                debugEnabled = true;
                // Elapsed-time prefixes count from this open, not from the first debugLog call.
                debugStartTime = System.currentTimeMillis();
                String startTime = LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

                debugWriter.println("");
                String novaVer = "1.1.297";
                String gameMode = "UNKNOWN";
                class_310 modeClient = class_310.method_1551();
                if (modeClient.method_1576() != null && modeClient.method_1496()) {
                    boolean openToLan = modeClient.method_1576().method_3860();
                    gameMode = openToLan ? "SP+LAN" : "SINGLEPLAYER";
                } else {
                    gameMode = "MULTIPLAYER";
                }
                // This header format is parsed by readLastSessionNumber and trimLogToMaxSessions;
                // "=== SESSION_START #N:" must stay intact.
                debugWriter.println("=== SESSION_START #" + currentSessionNumber + ": " + startTime + " | Nova v" + novaVer + " | Build " + buildVersion + " | " + gameMode + " ===");
                // The callbacks are deferred until the header and buffered lines are written (see
                // below).
                sessionStartPending = true;

                // Log the world seed
                try {
                    class_310 seedClient = class_310.method_1551();
                    if (seedClient != null && seedClient.method_1576() != null) {
                        long seed = seedClient.method_1576().method_30002().method_8412();
                        debugWriter.println("=== World Seed: " + seed + " ===");
                    }
                } catch (Exception e) {
                    debugWriter.println("=== World Seed: unavailable ===");
                }

                // Register JVM shutdown hook once — sends telemetry, then closes the log
                if (shutdownHookRegistered.compareAndSet(false, true)) {
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        // Step 1: Send cumulative telemetry before the log is closed
                        try {
                            // Telemetry is sent before taking the lock, so a telemetry failure
                            // still lets the log close.
                            TelemetryManager.sendAndReset();
                        } catch (Exception e) {
                            PriviZaClient.LOGGER.info(
                                "[Nova] Shutdown TelemetryManager failed: " + e.getClass().getSimpleName());
                        }

                        // Step 2: Flush and close the log file
                        try {
                            // This is the same monitor as the static synchronized flushLogs and
                            // writeClaudeReadMarker, so neither can interleave with the close.
                            synchronized (NovaLogger.class) {
                                // This is set under the lock first, so debugLog stops buffering
                                // and flushLogs only drains.
                                isShuttingDown = true;
                                if (debugWriter != null) {
                                    String remaining;
                                    while ((remaining = LOG_BUFFER.poll()) != null) debugWriter.println(remaining);
                                    // Count this session as crash-free before writing the end marker
                                    try { CrashFreeCounter.onSessionEnd(); } catch (Exception ignored) {}
                                    debugWriter.println("=== SESSION_END #" + currentSessionNumber + " ===");
                                    debugWriter.flush();
                                    debugWriter.close();
                                    // With the writer null and debugWriterEverOpened true, later
                                    // debugLog calls return early.
                                    debugWriter = null;
                                    debugEnabled = false;
                                }
                            }
                        } catch (Exception e) {
                            // Silent — JVM is exiting
                        }
                    }, "nova-log-shutdown"));
                }

                // The header lines reach the file before the buffered lines are drained below.
                debugWriter.flush();
            }

            String buffered;
            while ((buffered = LOG_BUFFER.poll()) != null) debugWriter.println(buffered);
            debugWriter.flush();

            // Fire session-start callbacks AFTER the header line has been written
            if (sessionStartPending) {
                // The flag is cleared before firing because the callbacks call debugLog, which can
                // re-enter this synchronized method. Clearing it first keeps them from running
                // twice.
                sessionStartPending = false;
                fireSessionStartCallbacks();
            }
        } catch (Exception e) {
            // Log the error instead of silently failing
            PriviZaClient.LOGGER.error("[Nova] debugLog error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private static void fireSessionStartCallbacks() {
        // Each call is independent — a failure in one must not block the others
        try { TelemetryManager.startSession(); } catch (Exception ignored) {}
        try { AIBrain.resetSessionState(); } catch (Exception ignored) {}
        try { CombatSystem.setNeedsCombatReset(true); } catch (Exception ignored) {}
        // CrashFreeCounter — scan the game's crash-reports folder for files newer than the last good session.
        try {
            class_310 client = class_310.method_1551();
            // If this directory does not exist, onSessionStart skips the scan.
            File crashDir = new File(client.field_1697, "crash-reports");
            CrashFreeCounter.onSessionStart(crashDir);
        } catch (Exception ignored) {}
    }

    /**
     * Clean-read signal. Flushes any pending buffer then writes a
     * CLAUDE_LAST_READ marker so the reader knows the file is complete and current.
     * synchronized on the class to prevent concurrent calls from interleaving
     * the write with a flush in the shutdown hook.
     */
    public static synchronized void writeClaudeReadMarker() {
        // This may be the call that opens the file. If the writer has already been closed at
        // shutdown, no marker is written.
        flushLogs();
        if (debugWriter == null) return;
        String ts = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        debugWriter.println("=== CLAUDE_LAST_READ: " + ts + " | session #" + currentSessionNumber + " ===");
        debugWriter.flush();
    }

    public static int getCurrentSessionNumber() {
        // This stays 0 until the first flush opens the log.
        return currentSessionNumber;
    }
}
