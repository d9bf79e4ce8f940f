package com.priviza.voice;

import com.priviza.config.CompanionConfig;
import com.priviza.tasks.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

/**
 * Converts Nova's text replies to speech via OpenAI TTS.
 * Plays through Java Sound API — no extra dependencies needed.
 *
 * Config keys (ai_companion.json):
 *   ttsEnabled     — true/false
 *   ttsVoice       — one of VOICE_LIST; ballad, marin and verse
 *                    use the gpt-4o-mini-tts model, the rest tts-1
 */
public class TextToSpeechManager {

    /**
     * One client is shared by every speak() call; each request runs on its own "nova-tts" thread.
     */
    private static final String TTS_URL = System.getProperty("priviza.tts.url", "https://api.openai.com/v1/audio/speech");
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    // ── Voice list, indexed by voice number ─────────────────────────────────
    public static final String[] VOICE_LIST = {
        "",          // 0 = off
        "alloy",     // 1
        "ash",       // 2
        "ballad",    // 3 — gpt-4o-mini-tts
        "coral",     // 4
        "echo",      // 5
        "fable",     // 6
        "marin",     // 7 — gpt-4o-mini-tts
        "nova",      // 8
        "onyx",      // 9
        "sage",      // 10
        "shimmer",   // 11
        "verse"      // 12 — gpt-4o-mini-tts
    };

    /** Picks the right TTS model based on voice. */
    private static String getModelForVoice(String voice) {
        // The match ignores case, so "Marin" also selects gpt-4o-mini-tts. Any other value,
        // including "" or null, gets tts-1.
        if ("ballad".equalsIgnoreCase(voice) || "marin".equalsIgnoreCase(voice) || "verse".equalsIgnoreCase(voice)) {
            return "gpt-4o-mini-tts";
        }
        return "tts-1";
    }

    public static String getVoiceByNumber(int number) {
        // Slot 0 is the "off" entry, so 0, negative numbers and anything past 12 all return ""
        // instead of throwing.
        if (number <= 0 || number >= VOICE_LIST.length) return "";
        return VOICE_LIST[number];
    }

    /**
     * The match ignores case. null and unknown names give 0, and so does "", because it matches
     * the off entry at slot 0.
     */
    public static int getVoiceNumber(String name) {
        if (name == null) return 0;
        for (int i = 0; i < VOICE_LIST.length; i++) {
            if (VOICE_LIST[i].equalsIgnoreCase(name)) return i;
        }
        return 0;
    }

    public static String describeVoice(String voiceName) {
        int number = getVoiceNumber(voiceName);
        // Names not in VOICE_LIST resolve to 0, so they are reported as off rather than echoed.
        if (number == 0 || voiceName == null || voiceName.isEmpty()) return "voice 0 (off)";
        return "voice " + number + " (" + voiceName + ")";
    }

    // Track the current playback thread + clip so we can stop it on demand
    private static volatile Thread currentThread = null;
    /**
     * currentClip is only assigned inside the class lock, which stop() also takes. A clip
     * therefore cannot be created after stop() has cleared it.
     */
    private static volatile Clip   currentClip   = null;
    private static volatile Runnable onSpeechReady = null;

    /** Runs once when the next clip starts playing. */
    public static void setOnSpeechReady(Runnable callback) {
        onSpeechReady = callback;
    }

    /**
     * Speaks a reply aloud (fire-and-forget — does not block the caller).
     * Interrupts any currently playing audio before starting new playback.
     */
    public static void speak(String text, String apiKey, String voice) {
        if (text == null || text.isBlank()) return;
        // Keys with the CHANGEME prefix are treated as unset, and the method returns without
        // logging.
        if (apiKey == null || apiKey.isBlank() || apiKey.startsWith("sk-proj-CHANGEME")) return;

        // Stop whatever's currently playing before starting new TTS
        stop();

        Thread t = new Thread(() -> {
            try {
                // Escape for the JSON body and strip color codes
                String safeText = text
                    .replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", " ")
                    .replace("\r", "")
                    .replaceAll("§[0-9a-fk-or]", "");

                String ttsModel = getModelForVoice(voice);

                // Asking for wav lets AudioSystem parse the reply with the built-in readers.
                String json = "{\"model\":\"" + ttsModel + "\","
                            + "\"input\":\"" + safeText + "\","
                            + "\"voice\":\"" + voice + "\","
                            + "\"response_format\":\"wav\"}";

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(TTS_URL))
                    .header("Authorization", "Bearer " + apiKey)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();

                HttpResponse<byte[]> response = HTTP.send(request,
                    HttpResponse.BodyHandlers.ofByteArray());

                // Check interrupted before playing
                if (Thread.currentThread().isInterrupted()) return;

                if (response.statusCode() != 200) {
                    TaskExecutor.debugLog("TTS: API error " + response.statusCode()
                        + " — check ttsVoice in config");
                    return;
                }

                byte[] wav = response.body();
                // Everything below runs only after a 200 reply, so an interrupt during send skips
                // decoding entirely.
                AudioInputStream ais = AudioSystem.getAudioInputStream(
                    new ByteArrayInputStream(wav));
                AudioFormat format = ais.getFormat();

                byte[] audioBytes = ais.readAllBytes();
                // Rebuilding the stream with an explicit frame count gives Clip.open a definite
                // length. For example, 48000 bytes at frame size 2 give 24000 frames. If the frame
                // size is unknown, the byte count is used.
                long frameCount = format.getFrameSize() > 0
                    ? audioBytes.length / format.getFrameSize()
                    : audioBytes.length;
                ais = new AudioInputStream(new ByteArrayInputStream(audioBytes), format, frameCount);

                DataLine.Info info = new DataLine.Info(Clip.class, format);
                if (!AudioSystem.isLineSupported(info)) {
                    // Fallback to signed 16-bit little-endian PCM with the same rate and channels.
                    // The frame size is channels*2, e.g. 4 bytes for stereo.
                    AudioFormat pcm = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        format.getSampleRate(), 16,
                        format.getChannels(),
                        format.getChannels() * 2,
                        format.getSampleRate(), false);
                    ais = AudioSystem.getAudioInputStream(pcm, ais);
                    AudioFormat f2 = ais.getFormat();
                    byte[] pcmBytes = ais.readAllBytes();
                    long pcmFrames = f2.getFrameSize() > 0
                        ? pcmBytes.length / f2.getFrameSize()
                        : pcmBytes.length;
                    // The converted stream is buffered again for the same reason: Clip.open needs
                    // a known length.
                    ais = new AudioInputStream(new ByteArrayInputStream(pcmBytes), f2, pcmFrames);
                    info = new DataLine.Info(Clip.class, ais.getFormat());
                }

                synchronized (TextToSpeechManager.class) {
                    // stop() interrupts before taking the lock. If stop() ran before this point,
                    // the flag is seen here and no clip is opened. If it runs after, it waits for
                    // the lock and then stops this clip.
                    if (Thread.currentThread().isInterrupted()) return;
                    currentClip = (Clip) AudioSystem.getLine(info);
                    currentClip.open(ais);
                    currentClip.start();
                    Runnable cb = onSpeechReady;
                    onSpeechReady = null;
                    if (cb != null) cb.run();
                    // Close the line once playback stops
                    currentClip.addLineListener(event -> {
                        // STOP also fires when stop() calls c.stop(), so the line gets closed on
                        // either path.
                        if (event.getType() == LineEvent.Type.STOP) {
                            event.getLine().close();
                        }
                    });
                }

            } catch (InterruptedException e) {
                // Restores the interrupt flag that HttpClient.send cleared when it threw.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                TaskExecutor.debugLog("TTS: Error — " + e.getMessage());
            }
        }, "nova-tts");
        // A daemon thread, so pending speech never keeps the JVM alive.
        t.setDaemon(true);
        // Assigned before start() so that a stop() call racing with this one can interrupt it.
        currentThread = t;
        t.start();
    }

    /**
     * Immediately stops any currently playing TTS audio.
     * Safe to call from any thread.
     */
    public static void stop() {
        // Interrupt the TTS generation thread
        Thread t = currentThread;
        if (t != null) {
            t.interrupt();
            currentThread = null;
        }
        // Stop the audio clip
        synchronized (TextToSpeechManager.class) {
            Clip c = currentClip;
            if (c != null) {
                try {
                    c.stop();
                    c.close();
                } catch (Exception ignored) {}
                currentClip = null;
            }
        }
    }

    /** Returns true if TTS is enabled and an API key exists. */
    public static boolean isEnabled(CompanionConfig cfg) {
        // cfg must be non-null.
        return cfg.ttsEnabled && cfg.hasApiKey();
    }
}
