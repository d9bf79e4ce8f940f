package com.priviza.core;

import com.priviza.client.PriviZaClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Tracks consecutive crash-free game sessions. Stored persistently
 * in ~/.nova_ai/crash-free-sessions.json. 20 consecutive crash-free sessions
 * mark the build as release-ready.
 *
 * Crash detection: scans the crash-reports directory for any .txt file
 * whose lastModified time is strictly after the last recorded good session
 * end. The scan runs at session start, before the new good time is recorded.
 */
public final class CrashFreeCounter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DATA_DIR = Path.of(System.getProperty("user.home"), ".nova_ai");
    private static final Path DATA_FILE = DATA_DIR.resolve("crash-free-sessions.json");

    public static class CrashFreeData {
        public int consecutive = 0;
        /** ISO-8601 instant of the most recent session that ended without a crash. */
        public String last_good_session_iso = "";
        public int lifetime_total = 0;
        public int lifetime_crashes = 0;
        public String last_crash_iso = "";
    }

    /**
     * Holds defaults until load() replaces them. onSessionEnd does not load, so it relies on
     * onSessionStart having run earlier in this process; otherwise the counts it saves start from
     * zero.
     */
    private static CrashFreeData data = new CrashFreeData();

    private CrashFreeCounter() {}

    private static void load() {
        try {
            if (Files.exists(DATA_FILE)) {
                try (Reader r = new InputStreamReader(new FileInputStream(DATA_FILE.toFile()), StandardCharsets.UTF_8)) {
                    CrashFreeData loaded = GSON.fromJson(r, CrashFreeData.class);
                    // Gson returns null for an empty file, and the current data is then kept.
                    // Fields absent from the JSON keep the defaults declared in CrashFreeData.
                    if (loaded != null) data = loaded;
                }
            }
        } catch (Exception e) {
            PriviZaClient.LOGGER.info("[Nova] CrashFreeCounter load failed (non-fatal): " + e.getMessage());
        }
    }

    private static void save() {
        try {
            Files.createDirectories(DATA_DIR);
            try (Writer w = new OutputStreamWriter(new FileOutputStream(DATA_FILE.toFile()), StandardCharsets.UTF_8)) {
                GSON.toJson(data, w);
            }
        } catch (Exception e) {
            PriviZaClient.LOGGER.info("[Nova] CrashFreeCounter save failed (non-fatal): " + e.getMessage());
        }
    }

    /**
     * Called at session start. Loads the stored counters and resets the streak
     * if a crash report newer than the last good session is found.
     *
     * @param crashReportsDir the game's crash-reports directory
     */
    public static void onSessionStart(File crashReportsDir) {
        load();
        try {
            // With no recorded good session (first run or an empty field) there is no reference
            // time. The scan is skipped, so crash reports already present never count.
            if (data.last_good_session_iso != null && !data.last_good_session_iso.isEmpty()) {
                // A malformed timestamp makes Instant.parse throw. The catch below then leaves the
                // streak unchanged.
                Instant lastGood = Instant.parse(data.last_good_session_iso);
                if (crashReportsDir.exists() && crashReportsDir.isDirectory()) {
                    File[] crashFiles = crashReportsDir.listFiles((dir, name) -> name.endsWith(".txt"));
                    if (crashFiles != null) {
                        boolean foundNewCrash = false;
                        for (File cf : crashFiles) {
                            Instant fileTime = Instant.ofEpochMilli(cf.lastModified());
                            // The comparison is strict, so a report stamped in the same
                            // millisecond as the last good end is ignored. The break means several
                            // new reports still count as a single crash.
                            if (fileTime.isAfter(lastGood)) {
                                foundNewCrash = true;
                                break;
                            }
                        }
                        if (foundNewCrash) {
                            data.consecutive = 0;
                            data.lifetime_crashes++;
                            // This records when the crash was detected, not the report file's own
                            // modification time.
                            data.last_crash_iso = Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
                            // The reset is saved at once rather than waiting for onSessionEnd, so
                            // it persists even if this session later ends without the shutdown
                            // hook.
                            save();
                            NovaLogger.debugLog("CRASH_FREE: streak RESET — crash report(s) found newer than " + data.last_good_session_iso);
                        }
                    }
                }
            }
        } catch (Exception e) {
            PriviZaClient.LOGGER.info("[Nova] CrashFreeCounter crash scan failed (non-fatal): " + e.getMessage());
        }
        String since = (data.last_good_session_iso != null && !data.last_good_session_iso.isEmpty())
                ? data.last_good_session_iso : "first session";
        NovaLogger.debugLog("CRASH_FREE: streak=" + data.consecutive + " sessions (since " + since + ") | lifetime=" + data.lifetime_total + " crashes=" + data.lifetime_crashes);
    }

    /**
     * Called at game end (from the shutdown hook in NovaLogger). If the
     * shutdown hook did not fire (hard crash / force-quit), the streak-breaking
     * detection on next launch via crash-report file modification time
     * compensates — see onSessionStart.
     */
    public static void onSessionEnd() {
        data.consecutive++;
        data.lifetime_total++;
        // This is written with ISO_INSTANT so that Instant.parse in onSessionStart can read it
        // back.
        data.last_good_session_iso = Instant.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT);
        save();
    }

    public static int getConsecutive() { return data.consecutive; }
    /**
     * The check is inclusive: the 20th consecutive crash-free session already counts as
     * release-ready.
     */
    public static boolean isReleaseReady() { return data.consecutive >= 20; }
}
