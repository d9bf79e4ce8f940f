/*
 * Records microphone audio on a pooled daemon thread, wraps it as WAV, posts it as multipart form
 * data to a transcription endpoint, and hands non-empty, plausible text to
 * CompanionManager.handleVoiceCommand. The volatile state field drives the flow: toggle moves IDLE
 * to STARTING through startRecording, and the worker sets RECORDING once the line is open. A
 * second toggle sets PROCESSING, which ends the read loop, and transcribe or any error path
 * returns to IDLE. All user messages go through notify, which queues them on client.execute.
 * shutdown resets state and shuts the executor, which startRecording rebuilds on next use.
 */
package com.priviza.voice;

import com.priviza.companion.CompanionManager;
import com.priviza.config.CompanionConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Voice command system: records from the microphone and transcribes via Whisper.
 *
 * - Recording is capped by maxDuration, then transcribed automatically
 * - Recordings that are too short are skipped before calling Whisper
 * - Whisper hallucination guard
 * - 1 retry on connection failure
 *
 * NOTE: exec is NOT final — startRecording() recreates it if shutdown() ran.
 */
public class VoiceRecognitionManager {

    /**
     * Read for voiceEnabled, the API key and voiceLanguage on each use, so config changes apply
     * without rebuilding this manager.
     */
    private final CompanionConfig config;
    private final HttpClient http;
    // Not final — recreated in startRecording() after shutdown()
    private ExecutorService exec;

    private enum State { IDLE, STARTING, RECORDING, PROCESSING }

    /**
     * Volatile because the worker thread writes it while toggle and the read loop read it from
     * other threads.
     */
    private volatile State state = State.IDLE;
    /**
     * Owned by the worker during a recording; shutdown also stops and closes it if still set.
     */
    private TargetDataLine mic;
    private ByteArrayOutputStream buf;

    public VoiceRecognitionManager(CompanionConfig config) {
        this.config = config;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
        // Daemon threads do not keep the JVM alive, so a recording blocked in a read cannot hold
        // up exit.
        this.exec = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "PriviZa-Voice");
            t.setDaemon(true);
            return t;
        });
    }

    public void toggle(class_310 client, CompanionManager mgr) {
        // Both checks run before the state switch, so a disabled config or missing key never
        // changes state.
        if (!config.voiceEnabled) {
            notify(client, "§c[Voice] Disabled in config. Set voiceEnabled=true in ai_companion.json");
            return;
        }
        if (!config.hasApiKey()) {
            notify(client, "§c[Voice] Set your OpenAI API key in Nova's menu (G key) first!");
            return;
        }

        // STARTING and PROCESSING only show a wait message, so presses while the mic opens or a
        // request is in flight do nothing.
        switch (state) {
            case IDLE      -> startRecording(client, mgr);
            case STARTING  -> notify(client, "§e[Voice] Mic is opening, wait a moment...");
            case RECORDING -> stopRecording(client, mgr);
            case PROCESSING -> notify(client, "§e[Voice] Still processing last command, wait...");
        }
    }

    private void startRecording(class_310 client, CompanionManager mgr) {
        // Set on the calling thread before submitting, so a second press before the worker opens
        // the line hits STARTING instead of starting a second recording.
        state = State.STARTING;
        notify(client, "§a[Voice] §fOpening microphone...");

        // Re-initialize executor if it was shut down (e.g. after shutdown() then rejoining)
        if (exec.isShutdown()) {
            exec = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "PriviZa-Voice");
                t.setDaemon(true);
                return t;
            });
        }

        exec.submit(() -> {
            try {
                // 16000 Hz, 16-bit, mono, signed, little-endian; this gives 32000 bytes per
                // second, which the length checks below and the header built by toWav rely on.
                AudioFormat fmt = new AudioFormat(16000.0f, 16, 1, true, false);
                DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);

                if (!AudioSystem.isLineSupported(info)) {
                    notify(client, "§c[Voice] No microphone found! Check your audio settings.");
                    state = State.IDLE;
                    return;
                }

                mic = (TargetDataLine) AudioSystem.getLine(info);
                mic.open(fmt);
                mic.start();
                buf = new ByteArrayOutputStream();
                state = State.RECORDING;

                notify(client, "§a[Voice] §a⬤ Recording... §7speak now, press §fV§7 to send");

                byte[] b = new byte[4096];
                long start = System.currentTimeMillis();
                long maxDuration = 120000;

                // Ends when stopRecording flips state to PROCESSING, shutdown sets IDLE, or 120000
                // ms pass. Each read blocks until 4096 bytes arrive, about 128 ms at 32000 bytes
                // per second, so a stop press takes effect within about one read.
                while (state == State.RECORDING && (System.currentTimeMillis() - start) < maxDuration) {
                    int n = mic.read(b, 0, b.length);
                    if (n > 0) buf.write(b, 0, n);
                }

                try { mic.stop(); mic.close(); } catch (Exception ignored) {}
                mic = null;

                // Any state other than PROCESSING here means the time cap or shutdown ended the
                // loop; it moves to PROCESSING so toggle shows the wait message until transcribe
                // finishes.
                if (state != State.PROCESSING) {
                    notify(client, "§e[Voice] Recording timed out (15s max). Transcribing...");
                    state = State.PROCESSING;
                }

                byte[] pcmData = buf.toByteArray();
                buf = null;

                // 1600 bytes is 50 ms of audio; anything shorter is reported as no capture.
                if (pcmData.length < 1600) {
                    notify(client, "§c[Voice] No audio captured. Is your mic working?");
                    state = State.IDLE;
                    return;
                }

                // 16 kHz, 16-bit mono = 32000 bytes per second
                float seconds = pcmData.length / 32000.0f;
                // 16000 bytes is half a second; for example 12800 bytes reports 0.4s and skips the
                // API call entirely.
                if (pcmData.length < 16000) {
                    notify(client, "§e[Voice] Recording too short (" + String.format("%.1f", seconds) + "s) — hold V longer");
                    System.out.println("[Nova Voice] VOICE_TOO_SHORT: " + String.format("%.2f", seconds) + "s, skipping Whisper API call");
                    state = State.IDLE;
                    return;
                }

                notify(client, "§7[Voice] Processing...");
                transcribe(pcmData, fmt, client, mgr);

            } catch (LineUnavailableException e) {
                notify(client, "§c[Voice] Mic is busy! Close other apps using it.");
                state = State.IDLE;
            } catch (Exception e) {
                notify(client, "§c[Voice] Error: " + e.getMessage());
                state = State.IDLE;
            }
        });
    }

    private void stopRecording(class_310 client, CompanionManager mgr) {
        notify(client, "§e[Voice] Stopped recording. Processing...");
        state = State.PROCESSING;
    }

    private void transcribe(byte[] pcm, AudioFormat fmt, class_310 client, CompanionManager mgr) {
        try {
            byte[] wav = toWav(pcm, fmt);

            // The time-based boundary separates four pieces written in order: the file part, the
            // model part, the language part and the closing delimiter.
            String boundary = "----boundary" + System.currentTimeMillis();
            ByteArrayOutputStream body = new ByteArrayOutputStream();

            String partHeader = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"cmd.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n";
            body.write(partHeader.getBytes());
            body.write(wav);
            body.write(("\r\n--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"model\"\r\n\r\n" +
                "whisper-1\r\n").getBytes());
            body.write(("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"language\"\r\n\r\n" +
                config.voiceLanguage.split("-")[0] + "\r\n").getBytes());
            body.write(("--" + boundary + "--\r\n").getBytes());

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("priviza.stt.url", "https://api.openai.com/v1/audio/transcriptions")))
                .header("Authorization", "Bearer " + config.getApiKey())
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();

            HttpResponse<String> response = null;
            // Two attempts: the first uses the shared client, and after an IOException and a 500
            // ms pause the second uses a fresh client. An IOException on the second attempt is
            // rethrown to the outer catch, which resets state.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    HttpClient client2 = (attempt == 0) ? http :
                        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
                    response = client2.send(request, HttpResponse.BodyHandlers.ofString());
                    break;
                } catch (IOException retryEx) {
                    if (attempt == 0) {
                        notify(client, "§e[Voice] Connection lost, retrying...");
                        try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                    } else {
                        throw retryEx;
                    }
                }
            }

            // Reset as soon as a response arrives, before it is checked, so an error status or
            // unparseable body still leaves the user free to record again.
            state = State.IDLE;

            if (response == null) {
                notify(client, "§c[Voice] Transcription failed after retry.");
                return;
            }

            if (response.statusCode() != 200) {
                notify(client, "§c[Voice] Whisper API error " + response.statusCode() + ": " + response.body());
                return;
            }

            // A malformed body makes Gson throw, which lands in the outer catch as a transcription
            // error.
            JsonObject json = new Gson().fromJson(response.body(), JsonObject.class);
            if (json != null && json.has("text")) {
                String text = json.get("text").getAsString().trim();
                if (text.isEmpty()) {
                    notify(client, "§e[Voice] Whisper heard nothing. Try speaking louder/closer to mic.");
                } else if (isWhisperHallucination(text)) {
                    System.out.println("[Nova Voice] VOICE_HALLUCINATION: discarded \"" + text + "\"");
                    // Silent discard
                } else {
                    // The command runs through client.execute rather than on this worker thread.
                    client.execute(() -> mgr.handleVoiceCommand(text, client));
                }
            } else {
                notify(client, "§c[Voice] Whisper returned no text. Response: " + response.body());
            }

        } catch (Exception e) {
            notify(client, "§c[Voice] Transcription error: " + e.getMessage());
            state = State.IDLE;
        }
    }

    /**
     * Heuristics that return true for transcripts to drop silently, checked in order with the
     * first match winning.
     */
    private boolean isWhisperHallucination(String text) {
        String lower = text.toLowerCase();
        String[] words = text.split("\\s+");

        // Any listed phrase anywhere in the text, ignoring case, is enough.
        if (lower.contains("subscribe") || lower.contains("like and subscribe") ||
            lower.contains("thanks for watching") || lower.contains("thank you for watching") ||
            lower.contains("please subscribe") || lower.contains("hit the bell") ||
            lower.contains("smash that like") || lower.contains("leave a comment")) {
            return true;
        }

        // A whole word of four digits starting with 19, in a transcript of more than five words,
        // is treated as spurious.
        if (lower.matches(".*\\b(19[0-9]{2}|190[0-9])\\b.*") && words.length > 5) {
            return true;
        }

        if (words.length >= 10) {
            String[] sentences = text.split("[.!?]+");
            if (sentences.length >= 2) {
                Set<String> seen = new HashSet<>();
                int dupes = 0;
                for (String s : sentences) {
                    String trimmed = s.trim().toLowerCase();
                    if (trimmed.length() > 5 && !seen.add(trimmed)) {
                        dupes++;
                    }
                }
                if (dupes >= 2) return true;
            }
        }

        // Over 25 words with no keyword is discarded. The match is by substring, so "go" also
        // matches inside "good" or "ago".
        if (words.length > 25) {
            String[] gameKeywords = {
                "build", "mine", "craft", "follow", "come", "attack", "stop",
                "give", "drop", "fish", "flatten", "level", "admin", "nova",
                "hello", "help", "what", "where", "how", "kill", "dig", "chop",
                "smelt", "enchant", "defend", "stay", "wait", "go", "get",
                "place", "collect", "gather", "hunt", "find", "sword", "pickaxe",
                "axe", "armor", "diamond", "iron", "gold", "wood", "stone",
                "creeper", "zombie", "skeleton", "spider", "enderman", "nether",
                "ender", "portal", "chest", "furnace", "block", "inventory",
                "health", "food", "eat", "sleep", "bed", "house", "cave",
                "biome", "village"
            };
            boolean hasGameWord = false;
            for (String kw : gameKeywords) {
                if (lower.contains(kw)) { hasGameWord = true; break; }
            }
            if (!hasGameWord) return true;
        }

        return false;
    }

    /**
     * Builds a 44-byte PCM WAV header: RIFF size is 36 plus the data length, the fmt chunk is 16
     * bytes with format 1. For this recording format the byte rate is 32000 and the block align is
     * 2.
     */
    private byte[] toWav(byte[] pcm, AudioFormat fmt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ch = fmt.getChannels(), sr = (int) fmt.getSampleRate(), bps = fmt.getSampleSizeInBits();
        int br = sr * ch * bps / 8, ba = ch * bps / 8;
        out.write("RIFF".getBytes()); w32(out, 36 + pcm.length);
        out.write("WAVE".getBytes()); out.write("fmt ".getBytes());
        w32(out, 16); w16(out, 1); w16(out, ch); w32(out, sr);
        w32(out, br); w16(out, ba); w16(out, bps);
        out.write("data".getBytes()); w32(out, pcm.length); out.write(pcm);
        return out.toByteArray();
    }

    /**
     * Writes the value little-endian, low byte first, as the WAV header fields require.
     */
    private void w32(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF); out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF); out.write((value >> 24) & 0xFF);
    }

    private void w16(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF); out.write((value >> 8) & 0xFF);
    }

    /**
     * Always queued through client.execute, so callers on any thread can use it; the message is
     * skipped while client.field_1724 is null.
     */
    private void notify(class_310 client, String msg) {
        client.execute(() -> {
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163(msg), true);
        });
    }

    /**
     * True only while the read loop is active, not while STARTING or PROCESSING.
     */
    public boolean isListening() { return state == State.RECORDING; }

    /**
     * Setting IDLE ends a running read loop at its next check. ExecutorService.shutdown does not
     * interrupt a running task, so a transcription already in progress can still complete.
     */
    public void shutdown() {
        state = State.IDLE;
        if (mic != null) {
            try { mic.stop(); mic.close(); } catch (Exception ignored) {}
        }
        exec.shutdown();
        // Note: exec stays non-final so it can be recreated on next startRecording() call
    }
}
