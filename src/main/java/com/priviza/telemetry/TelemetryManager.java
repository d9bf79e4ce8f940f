/*
 * Collects one session's usage counters, capped text samples and timing-based quality signals in a
 * single lazily created shared instance, then posts them all as one JSON object and clears them.
 * Static record methods update thread-safe fields on that instance. sendAndReset, which endSession
 * also reaches, copies every field into an ordered payload, adds a hashed machine identifier,
 * sends it with a blocking HTTP call, and resets in a finally block so the next session starts
 * empty. startSession only resets, so anything recorded before it is discarded.
 */
package com.priviza.telemetry;

import com.priviza.client.PriviZaClient;
import com.priviza.config.CompanionConfig;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TelemetryManager - Collects lightweight session data and sends at session end.
 *
 * Data collected (skipped when telemetryEnabled is false in config):
 *   - Session duration, command counts, error counts
 *   - Voice command count, build count
 *   - Hardware hash for deduplication
 *   - Nova version + build version
 *
 * Data sent:
 *   POST to TELEMETRY_SERVER_URL
 *   Not sent when a config is loaded with telemetryEnabled=false.
 */
public class TelemetryManager {

    // ── Config ────────────────────────────────────────────────────────────────
    public static final String TELEMETRY_SERVER_URL =
        System.getProperty("priviza.telemetry.url", "https://stats-host.example") + "/telemetry/session";
    private static final Gson GSON = new Gson();
    /**
     * One client shared by every send; its 5 s limit covers connecting only, and each request adds
     * its own 5 s limit for the response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    // ── Singleton ─────────────────────────────────────────────────────────────
    private static TelemetryManager INSTANCE;
    /**
     * Creates the instance on the first call; every static method goes through here, so all
     * session state lives in that one object.
     */
    public static TelemetryManager getInstance() {
        if (INSTANCE == null) INSTANCE = new TelemetryManager();
        return INSTANCE;
    }

    // ── Session state ─────────────────────────────────────────────────────────
    private String sessionId = UUID.randomUUID().toString();
    /**
     * Base for sessionDuration; reset() sets it again, so the duration measures time since the
     * last start or send.
     */
    private long sessionStartTime = System.currentTimeMillis();
    /**
     * Synchronized so record calls from other threads can add entries while sendAndReset copies
     * the list.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * One counter per command name, created on first use and sent as a plain name-to-number map.
     */
    private final Map<String, AtomicInteger> commandsUsed = new ConcurrentHashMap<>();
    private final AtomicInteger voiceCommandCount = new AtomicInteger(0);
    private final AtomicInteger buildCount = new AtomicInteger(0);
    private final AtomicInteger combatKills = new AtomicInteger(0);
    private final AtomicInteger blocksPlaced = new AtomicInteger(0);
    private final AtomicInteger blocksRemoved = new AtomicInteger(0);
    private final AtomicBoolean hasCrash = new AtomicBoolean(false);
    private final List<String> misroutedVoice = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each entry holds "text" (cut to 100 characters) and "matched".
     */
    private final List<Map<String, String>> voiceRoutes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Also caps voiceTranscripts.
     */
    private static final int MAX_VOICE_ROUTES = 50;
    /**
     * Each entry holds "task", "result" and "detail" (cut to 150 characters, may be null).
     */
    private final List<Map<String, String>> taskResults = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_TASK_RESULTS = 30;

    // ── Execution quality counters ────────────────────────────────────────────
    private final AtomicInteger moveStuckCount       = new AtomicInteger(0);
    private final AtomicInteger blockEscapeCount     = new AtomicInteger(0);
    private final AtomicInteger holeAvoidCount       = new AtomicInteger(0);
    private final AtomicInteger safeTeleportCount    = new AtomicInteger(0);
    private final AtomicInteger gptFallbackCount     = new AtomicInteger(0);
    private final AtomicInteger commandRetryCount    = new AtomicInteger(0);
    private final AtomicInteger stopAfterCommandCount= new AtomicInteger(0);
    /**
     * Raised by recordFeedback and so also by recordFeedbackWithText; counts past the
     * feedbackTexts cap.
     */
    private final AtomicInteger feedbackCount        = new AtomicInteger(0);
    /** Counters of the count(...) recorders below, sent as "<name>Count". */
    private final Map<String, AtomicInteger> eventCounts = new ConcurrentHashMap<>();
    private final List<String> voiceTranscripts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> feedbackTexts = Collections.synchronizedList(new ArrayList<>());
    /** Licence key activated in this session (publishKeyLink), sent beside hardwareId; else null. */
    private volatile String keyLink = null;
    /**
     * The last three fields drive the retry and early-stop checks; null or 0 means nothing
     * recorded since the last reset.
     */
    private volatile String lastCommandType          = null;
    private volatile long lastCommandTime            = 0;
    private volatile long lastTaskStartTime          = 0;
    /**
     * Also caps feedbackTexts.
     */
    private static final int MAX_ERRORS = 10;
    private static final int MAX_MISROUTED = 5;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static void startSession() {
        TelemetryManager tm = getInstance();
        tm.reset();
    }

    public static void endSession() {
        sendAndReset();
    }

    public static void sendAndReset() {
        // Respect opt-out setting — do not send anything if telemetry disabled
        try {
            CompanionConfig cfg = PriviZaClient.config;
            // A missing config counts as enabled; only a loaded config with the flag off skips the
            // send, and state is still cleared then.
            if (cfg != null && !cfg.telemetryEnabled) {
                getInstance().reset();
                return;
            }
        } catch (Exception ignored) {}

        TelemetryManager tm = getInstance();
        try {
            // Integer division truncates, so 90,999 ms becomes 90 s.
            long durationSec = (System.currentTimeMillis() - tm.sessionStartTime) / 1000L;

            // Build commandsUsed as plain Map<String,Integer>
            Map<String, Integer> cmdMap = new LinkedHashMap<>();
            // Copies the live counters into plain integers in a fresh map, so later increments
            // don't change the payload.
            tm.commandsUsed.forEach((k, v) -> cmdMap.put(k, v.get()));

            // Read build version reflectively at runtime
            String buildVersion = "unknown";
            try {
                // Reads the public static VERSION field of that class; a missing class, a missing
                // field or a non-String value all leave "unknown".
                buildVersion = (String) Class.forName("com.priviza.tasks.TaskExecutor")
                    .getField("VERSION").get(null);
            } catch (Exception ignored) {}

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("novaVersion",        "8.0.1");
            payload.put("buildVersion",       buildVersion);
            payload.put("sessionId",          tm.sessionId);
            payload.put("sessionDuration",    durationSec);
            payload.put("voiceCommandCount",  tm.voiceCommandCount.get());
            payload.put("commandsUsed",       cmdMap);
            payload.put("combatKills",        tm.combatKills.get());
            payload.put("blocksPlaced",       tm.blocksPlaced.get());
            payload.put("blocksRemoved",      tm.blocksRemoved.get());
            // Each list is copied, so the payload is a snapshot that the reset in finally cannot
            // empty before serialization.
            payload.put("errors",             new ArrayList<>(tm.errors));
            payload.put("crashes",            tm.hasCrash.get());
            payload.put("topMisroutedVoice",  new ArrayList<>(tm.misroutedVoice));
            payload.put("voiceRoutes",        new ArrayList<>(tm.voiceRoutes));
            payload.put("taskResults",        new ArrayList<>(tm.taskResults));
            // Execution quality metrics
            payload.put("moveStuckCount",        tm.moveStuckCount.get());
            payload.put("blockEscapeCount",      tm.blockEscapeCount.get());
            payload.put("holeAvoidCount",        tm.holeAvoidCount.get());
            payload.put("safeTeleportCount",     tm.safeTeleportCount.get());
            payload.put("gptFallbackCount",      tm.gptFallbackCount.get());
            payload.put("commandRetryCount",     tm.commandRetryCount.get());
            payload.put("stopAfterCommandCount", tm.stopAfterCommandCount.get());
            payload.put("feedbackCount",         tm.feedbackCount.get());
            // Flattens the named event counters into top-level keys, e.g. recordPathFail called
            // twice gives "pathFailCount": 2; events never counted produce no key.
            tm.eventCounts.forEach((k, v) -> payload.put(k + "Count", v.get()));
            payload.put("voiceTranscripts",   new ArrayList<>(tm.voiceTranscripts));
            payload.put("feedbackTexts",      new ArrayList<>(tm.feedbackTexts));
            payload.put("keyLink",            tm.keyLink);
            // Recomputed on every send, see generateHardwareId.
            payload.put("hardwareId",         generateHardwareId());
            payload.put("mcVersion",          "1.21.11");
            payload.put("timestamp",          Instant.now().toString());

            String json = GSON.toJson(payload);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(TELEMETRY_SERVER_URL))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(5))
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // Send synchronously and log the status code
            HttpResponse<String> resp = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // The status code is only logged; a non-2xx reply is not treated as a failure.
            System.out.println("[Nova Telemetry] Sent session data: HTTP " + resp.statusCode());

        } catch (Exception e) {
            // Silent
        } finally {
            // Runs whether the send succeeded or not, so each session is sent at most once.
            tm.reset();
        }
    }

    // ── Recording methods ─────────────────────────────────────────────────────

    public static void recordError(String msg) {
        TelemetryManager tm = getInstance();
        // Keeps only the first MAX_ERRORS messages and drops later ones; msg must not be null,
        // since its length is read.
        if (tm.errors.size() < MAX_ERRORS) {
            String trimmed = msg.length() > 200 ? msg.substring(0, 200) : msg;
            tm.errors.add(trimmed);
        }
    }

    public static void recordCommand(String commandName) {
        // computeIfAbsent on the concurrent map makes concurrent first calls for one name share a
        // single counter.
        getInstance().commandsUsed
                .computeIfAbsent(commandName, k -> new AtomicInteger(0))
                .incrementAndGet();
    }

    public static void recordVoiceCommand() {
        getInstance().voiceCommandCount.incrementAndGet();
    }

    public static void recordBuild() {
        getInstance().buildCount.incrementAndGet();
    }

    public static void recordCombatKill() {
        getInstance().combatKills.incrementAndGet();
    }

    public static void recordBlockPlaced() {
        getInstance().blocksPlaced.incrementAndGet();
    }

    public static void recordBlockRemoved() {
        getInstance().blocksRemoved.incrementAndGet();
    }

    public static void recordCrash(String crashInfo) {
        // Only the flag reaches the payload.
        getInstance().hasCrash.set(true);
        // Crash is only a flag — no crash content sent
    }

    public static void recordMisroutedVoice(String voiceText) {
        TelemetryManager tm = getInstance();
        // Keeps only the first MAX_MISROUTED texts, each cut to 100 characters.
        if (tm.misroutedVoice.size() < MAX_MISROUTED) {
            // Truncate to 100 characters
            String trimmed = voiceText.length() > 100 ? voiceText.substring(0, 100) : voiceText;
            tm.misroutedVoice.add(trimmed);
        }
    }

    public static void recordVoiceRoute(String text, String matched) {
        TelemetryManager tm = getInstance();
        // Entries past MAX_VOICE_ROUTES are dropped; text must be non-null, while matched is
        // stored as given.
        if (tm.voiceRoutes.size() < MAX_VOICE_ROUTES) {
            Map<String, String> entry = new HashMap<>();
            entry.put("text", text.length() > 100 ? text.substring(0, 100) : text);
            entry.put("matched", matched);
            tm.voiceRoutes.add(entry);
        }
    }

    public static void recordTaskResult(String task, String result, String detail) {
        TelemetryManager tm = getInstance();
        // Entries past MAX_TASK_RESULTS are dropped; only detail is null-checked and cut.
        if (tm.taskResults.size() < MAX_TASK_RESULTS) {
            Map<String, String> entry = new HashMap<>();
            entry.put("task", task);
            entry.put("result", result);
            entry.put("detail", detail != null && detail.length() > 150 ? detail.substring(0, 150) : detail);
            tm.taskResults.add(entry);
        }
    }

    // ── Execution quality recording methods ───────────────────────────────────

    /** Counts a movement that got stuck. */
    public static void recordMoveStuck()     { getInstance().moveStuckCount.incrementAndGet(); }

    /** Counts an escape from being trapped in blocks. */
    public static void recordBlockEscape()   { getInstance().blockEscapeCount.incrementAndGet(); }

    /** Counts navigation redirected around a hole. */
    public static void recordHoleAvoid()     { getInstance().holeAvoidCount.incrementAndGet(); }

    /** Counts a safe teleport. */
    public static void recordSafeTeleport()  { getInstance().safeTeleportCount.incrementAndGet(); }

    /** Counts a fallback to GPT. */
    public static void recordGptFallback()   { getInstance().gptFallbackCount.incrementAndGet(); }

    /** Counts a feedback event. */
    public static void recordFeedback()      { getInstance().feedbackCount.incrementAndGet(); }

    /** Counts a feedback event and keeps its text (first MAX_ERRORS texts, cut to 200 characters). */
    public static void recordFeedbackWithText(String text) {
        // Counted before the cap check, so feedbackCount can exceed the number of texts kept.
        recordFeedback();
        TelemetryManager tm = getInstance();
        // Texts past the first MAX_ERRORS are dropped.
        if (tm.feedbackTexts.size() < MAX_ERRORS) tm.feedbackTexts.add(text.length() > 200 ? text.substring(0, 200) : text);
    }

    /** Counts player feedback; its text is kept by recordFeedbackWithText. */
    public static void recordPlayerFeedback(String text) { count("playerFeedback"); }

    /** Keeps a raw voice transcript (first MAX_VOICE_ROUTES, cut to 100 characters). */
    public static void recordVoiceTranscript(String text) {
        TelemetryManager tm = getInstance();
        // Transcripts past the first MAX_VOICE_ROUTES are dropped.
        if (tm.voiceTranscripts.size() < MAX_VOICE_ROUTES) tm.voiceTranscripts.add(text.length() > 100 ? text.substring(0, 100) : text);
    }

    /** Links an activated licence key to this session's hardwareId in the payload. */
    public static void publishKeyLink(String key) { getInstance().keyLink = key; }

    /**
     * Creates the named counter on first use; the payload key is the name plus "Count".
     */
    private static void count(String event) {
        getInstance().eventCounts.computeIfAbsent(event, k -> new AtomicInteger(0)).incrementAndGet();
    }

    /**
     * Each of these recorders feeds one eventCounts key, e.g. recordVoiceEmpty produces
     * "voiceEmptyCount".
     */
    public static void recordVoiceEmpty()          { count("voiceEmpty"); }
    public static void recordVoiceShort()          { count("voiceShort"); }
    public static void recordVoiceLong()           { count("voiceLong"); }
    public static void recordPathFail()            { count("pathFail"); }
    public static void recordPathSuccess()         { count("pathSuccess"); }
    public static void recordCliffAvoid()          { count("cliffAvoid"); }
    public static void recordWaterAvoid()          { count("waterAvoid"); }
    public static void recordBuildBlockPlaced()    { count("buildBlockPlaced"); }
    public static void recordBuildBlockSkipped()   { count("buildBlockSkipped"); }
    public static void recordBuildMaterialGather() { count("buildMaterialGather"); }

    /** Marks the start time of a task. */
    public static void recordTaskStart()     { getInstance().lastTaskStartTime = System.currentTimeMillis(); }

    /**
     * Counts a stop command issued within 10s of the last task start.
     */
    public static void recordStopCommand() {
        TelemetryManager tm = getInstance();
        long now = System.currentTimeMillis();
        // The > 0 guard skips sessions with no recorded task start. Example: a task started at t
        // and a stop at t + 9,999 ms counts; a stop at t + 10,000 ms does not.
        if (tm.lastTaskStartTime > 0 && (now - tm.lastTaskStartTime) < 10_000) {
            tm.stopAfterCommandCount.incrementAndGet();
        }
    }

    /**
     * Counts a retry when the same command type repeats within 30s.
     */
    public static void recordCommandWithRetryCheck(String commandType) {
        TelemetryManager tm = getInstance();
        long now = System.currentTimeMillis();
        // The window runs from the previous call of any type, because both fields are overwritten
        // below. Example: "mine" at 0 s and again at 29 s counts one retry; "mine" at 70 s does
        // not, since only 41 s passed. A null commandType throws here.
        if (commandType.equals(tm.lastCommandType) && (now - tm.lastCommandTime) < 30_000) {
            tm.commandRetryCount.incrementAndGet();
        }
        // Updated after the check so the comparison uses the previous call.
        tm.lastCommandType = commandType;
        tm.lastCommandTime = now;
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private void reset() {
        // A new random id per session means payloads from one run can be told apart.
        sessionId        = UUID.randomUUID().toString();
        sessionStartTime = System.currentTimeMillis();
        errors.clear();
        commandsUsed.clear();
        voiceCommandCount.set(0);
        buildCount.set(0);
        combatKills.set(0);
        blocksPlaced.set(0);
        blocksRemoved.set(0);
        hasCrash.set(false);
        misroutedVoice.clear();
        voiceRoutes.clear();
        taskResults.clear();
        // Execution quality counters
        moveStuckCount.set(0);
        blockEscapeCount.set(0);
        holeAvoidCount.set(0);
        safeTeleportCount.set(0);
        gptFallbackCount.set(0);
        commandRetryCount.set(0);
        stopAfterCommandCount.set(0);
        feedbackCount.set(0);
        eventCounts.clear();
        voiceTranscripts.clear();
        feedbackTexts.clear();
        // Cleared per session, so a key link must be published again to appear in the next
        // payload.
        keyLink = null;
        lastCommandType = null;
        lastCommandTime = 0;
        lastTaskStartTime = 0;
    }

    /**
     * Builds "MAC-user-os", or "user-os" when no MAC is found, hashes it with SHA-256 and returns
     * the first 8 bytes as 16 lowercase hex characters. The result is stable for one machine and
     * account, and is "unknown" on any failure.
     */
    private static String generateHardwareId() {
        try {
            // Hash username + OS
            String raw = System.getProperty("user.name", "unknown")
                    + "-" + System.getProperty("os.name", "");
            // Add MAC if available
            try {
                // Uses the interface bound to the local host address; if that address belongs to
                // no interface or has no hardware address, the MAC is left out.
                NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
                if (ni != null && ni.getHardwareAddress() != null) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : ni.getHardwareAddress()) mac.append(String.format("%02X", b));
                    raw = mac + "-" + raw;
                }
            } catch (Exception ignored) {}
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset, so non-ASCII user names can hash differently on
            // systems with different defaults.
            byte[] hash = md.digest(raw.getBytes());
            StringBuilder hex = new StringBuilder();
            // Only the first 8 of the 32 digest bytes are kept, e.g. bytes 0A FF give "0aff...".
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", hash[i]));
            return hex.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
