/*
 * Turns a line of text into a short burst of pitched sounds played at mc.field_1724's position.
 * One daemon thread paces the notes and sleeps between them, while each sound is queued through
 * mc.execute. Only one burst is tracked at a time, because each new call cancels the previous one
 * through the shared currentChirpFuture. Nothing plays until setEnabled(true) is called.
 */
package com.priviza.voice;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

// Plays a short series of randomly pitched note sounds, scaled to the length of the text.
public class TtsChirpManager {
    /**
     * Off by default. It is volatile so that a change made on any thread is seen by the next call.
     */
    private static volatile boolean enabled = false;
    /**
     * With a single thread, a new burst waits behind any task still running instead of playing
     * alongside it. The daemon flag keeps the thread from holding the JVM open.
     */
    private static final ScheduledExecutorService CHIRP_EXECUTOR =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Nova-ChirpVoice");
            t.setDaemon(true);
            return t;
        });
    private static volatile Future<?> currentChirpFuture = null;

    public static void setEnabled(boolean e) {
        enabled = e;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void playVoiceChirp(class_310 mc, String text) {
        if (!enabled || mc == null || mc.field_1724 == null || mc.field_1687 == null) return;
        if (text == null || text.isEmpty()) return;

        // Cuts off the previous burst, so a new line restarts the chirps.
        stop();

        int len = text.length();
        // For example, a 50-character line gives 3 notes pitched from 0.9 up to just under 1.3,
        // and a 200-character line gives 5 notes from 0.7 up to just under 1.1.
        int noteCount;
        if (len <= 20) {
            noteCount = 2;
        } else if (len <= 80) {
            noteCount = 3;
        } else if (len <= 150) {
            noteCount = 4;
        } else {
            noteCount = 5;
        }

        float pitchBase;
        float pitchRange;
        if (len <= 20) {
            pitchBase = 1.1f; pitchRange = 0.4f;
        } else if (len <= 80) {
            pitchBase = 0.9f; pitchRange = 0.4f;
        } else {
            pitchBase = 0.7f; pitchRange = 0.4f;
        }

        currentChirpFuture = CHIRP_EXECUTOR.submit(() -> {
            try {
                for (int i = 0; i < noteCount; i++) {
                    // This is checked before every note, so a cancel(true) that lands between
                    // sleeps stops the burst at the next note.
                    if (Thread.currentThread().isInterrupted()) return;
                    if (mc.field_1724 == null || mc.field_1687 == null) return;

                    float pitch = pitchBase + ThreadLocalRandom.current().nextFloat() * pitchRange;
                    final float volume = 0.6f;

                    // Both fields are checked again inside the queued task, because either can
                    // become null between queueing and running.
                    mc.execute(() -> {
                        if (mc.field_1724 != null && mc.field_1687 != null) {
                            mc.field_1687.method_8396(
                                mc.field_1724,
                                mc.field_1724.method_24515(),
                                class_3417.field_14793.comp_349(),
                                class_3419.field_15248,
                                0.6f,
                                pitch
                            );
                        }
                    });

                    // The gap is 80 to 139 ms, so a 5-note burst lasts about 0.4 to 0.7 seconds.
                    int delay = 80 + ThreadLocalRandom.current().nextInt(60);
                    Thread.sleep(delay);
                }
            } catch (InterruptedException ignored) {}
        });
    }

    /**
     * Does nothing when no burst is tracked. cancel(true) interrupts the sleeping thread, which
     * then leaves through the caught InterruptedException.
     */
    public static void stop() {
        Future<?> f = currentChirpFuture;
        if (f != null) {
            f.cancel(true);
            currentChirpFuture = null;
        }
    }
}
