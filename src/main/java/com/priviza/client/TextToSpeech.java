package com.priviza.client;

import com.priviza.core.NovaLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Offline text-to-speech using the OS voice engine:
 * System.Speech SAPI via PowerShell on Windows, say on macOS, espeak on Linux.
 */
public class TextToSpeech {

    private static boolean enabled = false;
    private static volatile float rate = 1.0f;

    private static final boolean IS_WINDOWS =
        System.getProperty("os.name", "").toLowerCase().contains("win");

    private static volatile boolean speaking = false;
    private static volatile Process currentProcess = null;

    // Fires once when speech begins; used to sync animations with the spoken audio.
    private static volatile Runnable onSpeechStarted = null;

    public static void speak(String text) {
        if (!enabled || text == null || text.isEmpty()) return;
        // Kills any running utterance, so a new call replaces the old voice process. The callback
        // set for this call just before it stays in place.
        Runnable startedCallback = onSpeechStarted;
        stop();
        onSpeechStarted = startedCallback;

        // Strip Minecraft § formatting codes and leading/trailing whitespace.
        String clean = text.replaceAll("§[0-9a-fk-or]", "").trim();
        if (clean.isEmpty()) return;
        if (clean.length() > 200) clean = clean.substring(0, 200);
        final String fClean = clean;

        Thread t = new Thread(() -> {
            speaking = true;
            Process p = null;
            try {
                String os = System.getProperty("os.name", "").toLowerCase();
                ProcessBuilder pb;

                if (os.contains("win")) {
                    // ── Windows: SAPI via PowerShell ──────────────────────────────
                    // Map our 0.5×–2.0× playback-rate scale to SAPI's rate scale.
                    int sapiRate = Math.round((rate - 1.0f) * 5);
                    String psCmd =
                        "Add-Type -AssemblyName System.Speech; " +
                        "$s = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                        "$s.Rate = " + sapiRate + "; " +
                        // Try voices in preference order: Zira → Eva Mobile → Hazel
                        // → OS default.
                        "try { $s.SelectVoice('Microsoft Zira Desktop') } " +
                        "catch { try { $s.SelectVoice('Microsoft Eva Mobile') } " +
                        "catch { try { $s.SelectVoice('Microsoft Hazel Desktop') } " +
                        "catch { } } }; " +
                        "$text = [Console]::In.ReadToEnd(); " +
                        "$s.Speak($text)";
                    pb = new ProcessBuilder("powershell", "-NoProfile", "-Command", psCmd);

                } else if (os.contains("mac")) {
                    // ── macOS: say (reads text from stdin) ────────────────────────
                    int wpm = Math.round(rate * 175);
                    pb = new ProcessBuilder("say", "-r", String.valueOf(wpm));

                } else {
                    // ── Linux: espeak ─────────────────────────────────────────────
                    // Check if espeak is available before attempting to use it.
                    // If absent, bail with a debug log.
                    File espeakBin = new File("/usr/bin/espeak");
                    if (!espeakBin.exists()) espeakBin = new File("/usr/local/bin/espeak");
                    if (!espeakBin.exists()) {
                        // Try PATH
                        try {
                            Process which = new ProcessBuilder("which", "espeak").start();
                            // A non-zero exit from which means espeak is not on PATH. The command
                            // below runs plain "espeak" from PATH whichever check passed.
                            if (which.waitFor() != 0) {
                                NovaLogger.debugLog("SystemTTS: espeak not found — install with 'apt install espeak'");
                                speaking = false;
                                return;
                            }
                        } catch (IOException | InterruptedException e) {
                            NovaLogger.debugLog("SystemTTS: Cannot check for espeak — " + e.getMessage());
                            speaking = false;
                            return;
                        }
                    }
                    // WPM = rate × 175
                    int wpm = Math.round(rate * 175);
                    pb = new ProcessBuilder("espeak", "-s", String.valueOf(wpm), "--stdin");
                }

                // Merging stderr leaves a single stream to drain, so the child cannot stall on a
                // full error pipe.
                pb.redirectErrorStream(true);
                // Start and publish the process under the lock stop() uses, so stop() either sees
                // the new process or runs wholly before it starts.
                synchronized (TextToSpeech.class) {
                    p = pb.start();
                    currentProcess = p;
                }
                // Closing stdin marks end of input, which each engine waits for before it speaks.
                try (OutputStream stdin = p.getOutputStream()) {
                    stdin.write(fClean.getBytes(StandardCharsets.UTF_8));
                    stdin.flush();
                }
                // Fire the speech-started callback once. On Windows, wait briefly
                // for the synthesizer to start speaking first.
                Runnable cb = onSpeechStarted;
                if (cb != null) {
                    if (IS_WINDOWS) {
                        try { Thread.sleep(350); } catch (InterruptedException ignored) {}
                    }
                    cb.run();
                    onSpeechStarted = null;
                }
                // Drain output until the process exits
                try (InputStream is = p.getInputStream()) {
                    byte[] buf = new byte[1024];
                    // Drain output until the process exits so it cannot block on a full pipe.
                    while (is.read(buf) != -1) {}
                }
                p.waitFor();

            } catch (IOException | InterruptedException e) {
                NovaLogger.debugLog("SystemTTS: Error — " + e.getMessage());
            } finally {
                // Only reset state this thread owns; a newer utterance may already be running.
                synchronized (TextToSpeech.class) {
                    if (currentProcess == p) {
                        speaking = false;
                        currentProcess = null;
                    }
                }
            }
        }, "Nova-SystemTTS");
        // Daemon thread, so speech never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets playback speed multiplier (0.5× – 2.0×).
     * Mapped to SAPI rate on Windows; WPM on macOS/Linux.
     */
    public static void setRate(float r) {
        // Clamped to 0.5–2.0, so 3.0 becomes 2.0.
        rate = Math.max(0.5f, Math.min(2.0f, r));
    }

    public static float getRate() {
        return rate;
    }

    public static boolean isSpeaking() {
        return speaking;
    }

    /**
     * Registers a callback that fires once when speech starts.
     * The callback is automatically cleared after it fires.
     */
    public static void setOnSpeechStarted(Runnable callback) {
        onSpeechStarted = callback;
    }

    public static void stop() {
        speaking = false;
        onSpeechStarted = null; // cancelled — don't fire a stale callback
        synchronized (TextToSpeech.class) {
            Process p = currentProcess;
            if (p != null) {
                try { p.destroyForcibly(); } catch (Exception ignored) {}
                currentProcess = null;
            }
        }
    }
}
