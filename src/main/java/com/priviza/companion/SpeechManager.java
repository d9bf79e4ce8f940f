/*
 * Turns a companion message into what the player sees and hears: a timed speech bubble, a
 * shortened status line, a HUD entry, an optional chirp and speech through one of two TTS paths.
 * showSpeech drops error-like text and swaps command-like text for "On it!". It then passes the
 * line to the caller's chat-history callback and sorts it by substring into SPOKEN or STATUS HUD
 * messages. The bubble text and its timestamp are volatile fields read through getters, and
 * tickExpiry must be called regularly to clear them. When TTS will play, the HUD entry waits for a
 * playback callback that mc.execute runs on the client thread.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.client.TextToSpeech;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.voice.TextToSpeechManager;
import com.priviza.voice.TtsChirpManager;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.class_310;

public class SpeechManager {
    // Speech pools
    static final String[] SPEECH_FOLLOW = {"Coming!", "On my way!", "Right behind you!", "Let's go!", "Following!"};
    static final String[] SPEECH_STOP = {"Okay, stopping!", "Alright, I'll stop.", "Done! What's next?", "Stopping now.", "Got it, stopping."};
    static final String[] SPEECH_TASK_DONE = {"All done! What's next?", "Finished! Ready for more.", "That's done! What now?", "Complete! What should I do next?"};
    static final String[] SPEECH_GUARD = {"I'll guard you!", "Watching your back!", "I'll keep you safe!", "On guard duty!"};
    static final String[] SPEECH_FISHING = {"Going fishing!", "Time to fish!", "Let's catch some fish!", "Casting the line!"};

    /**
     * Picks a uniformly random entry through ThreadLocalRandom, so callers on any thread share no
     * Random instance; an empty pool makes nextInt(0) throw IllegalArgumentException.
     */
    static String pickSpeech(String[] pool) {
        return pool[ThreadLocalRandom.current().nextInt(pool.length)];
    }

    // Current speech bubble text and the time it was shown; volatile for cross-thread access.
    private volatile String pendingSpeech = null;
    /**
     * Milliseconds from System.currentTimeMillis() at the moment pendingSpeech was last set;
     * tickExpiry measures the bubble's age from here.
     */
    private volatile long speechTime = 0;
    /**
     * Unlike the speech fields these hint flags are not volatile, so a write on one thread may not
     * be seen by a read on another.
     */
    private boolean ttsHintShown = false;
    private boolean voiceHintShown = false;
    /**
     * Bubble lifetime in milliseconds: text shown at t=10000 stays until a tickExpiry call after
     * t=16000.
     */
    private static final long SPEECH_DUR = 6000;

    public String getPendingSpeech() {
        return pendingSpeech;
    }

    public long getSpeechTime() {
        return speechTime;
    }

    public long getSpeechDuration() {
        return SPEECH_DUR;
    }

    public boolean isTtsHintShown() {
        return ttsHintShown;
    }

    public void setTtsHintShown(boolean v) {
        ttsHintShown = v;
    }

    public boolean isVoiceHintShown() {
        return voiceHintShown;
    }

    public void setVoiceHintShown(boolean v) {
        voiceHintShown = v;
    }

    /**
     * The test is strictly greater, so at exactly 6000 ms the bubble still shows; nothing else in
     * this class clears pendingSpeech.
     */
    public void tickExpiry() {
        if (pendingSpeech != null && System.currentTimeMillis() - speechTime > SPEECH_DUR) {
            pendingSpeech = null;
        }
    }

    public void showSpeech(String raw, class_310 mc, CompanionEntity companion,
                           Consumer<String> chatHistoryCallback) {
        // Null or empty text returns before logging or any visible effect.
        if (raw == null || raw.isEmpty()) return;
        // Log every speech event with the current TTS state
        boolean ttsEnabled = PriviZaClient.config.ttsEnabled;
        boolean sysTtsEnabled = PriviZaClient.config.systemTtsEnabled;
        boolean chirpEnabled = PriviZaClient.config.chirpEnabled;
        // Only the first 200 characters are logged, and Math.min keeps substring in range for
        // shorter text.
        NovaLogger.debugLog("SPEECH_OUT: \"" + (raw.substring(0, Math.min(200, raw.length()))) +
                "\" | tts=" + ttsEnabled + " sysTts=" + sysTtsEnabled + " chirp=" + chirpEnabled);

        // Suppress error messages from chat/HUD — they should never reach the player
        if (raw.contains("AI error") || raw.contains("API error") || raw.equals("null") || raw.contains(": null")) {
            NovaLogger.debugLog("SPEECH: Suppressed error message (not shown to player): " + raw);
            return;
        }
        String spokenMsg = raw;
        // Text that starts with "/" or contains one of these command fragments anywhere is
        // replaced in chat history, bubble, HUD and TTS by "On it!", which matches no important
        // keyword and so becomes STATUS.
        if (raw.startsWith("/") || raw.contains("/gamemode") || raw.contains("/time") || raw.contains("/give") || raw.contains("/tp")) {
            spokenMsg = "On it!";
        }
        // Effectively final copy so the TTS lambdas can capture it; the classification below is
        // case-sensitive substring matching, so "key" also matches "monkey" and marks that message
        // SPOKEN.
        String finalSpoken = spokenMsg;
        // Chat history: all messages
        chatHistoryCallback.accept("Nova: " + finalSpoken);
        // Classify speech: SPOKEN (important) vs STATUS (routine)
        boolean isImportant =
            spokenMsg.contains("Watch out") || spokenMsg.contains("DEAD") || spokenMsg.contains("starv") ||
            spokenMsg.contains("Admin mode") || spokenMsg.contains("expired") || spokenMsg.contains("activated") ||
            spokenMsg.contains("license") || spokenMsg.contains("crafted") || spokenMsg.contains("Gave you") ||
            spokenMsg.contains("Building") || spokenMsg.contains("Flattening") || spokenMsg.contains("fishing rod") ||
            spokenMsg.contains("key") || spokenMsg.contains("trial") || spokenMsg.contains("complete") ||
            spokenMsg.contains("don't know") || spokenMsg.contains("can't") || spokenMsg.contains("error") ||
            spokenMsg.contains("Creeper") || spokenMsg.contains("Skeleton") || spokenMsg.contains("Zombie") ||
            spokenMsg.contains("Spider") || spokenMsg.contains("Enderman");
        boolean isActionChange = !isImportant && (
            spokenMsg.contains("Following") || spokenMsg.contains("Coming") ||
            spokenMsg.contains("Idle") || spokenMsg.contains("mode") ||
            spokenMsg.contains("chilling") || spokenMsg.contains("free") ||
            spokenMsg.contains("Waiting") || spokenMsg.contains("Nothing to do") ||
            spokenMsg.contains("All yours") ||
            spokenMsg.contains("Mining") || spokenMsg.contains("Chopping") || spokenMsg.contains("Farming") ||
            spokenMsg.contains("Crafting") || spokenMsg.contains("Smelting") ||
            spokenMsg.contains("On it!") || spokenMsg.contains("silk touch") ||
            spokenMsg.contains("normally") || spokenMsg.contains("stairs") || spokenMsg.contains("Dropping down") ||
            spokenMsg.contains("Passive mode")
        );
        // Speech bubble — shown regardless of TTS state
        pendingSpeech = finalSpoken;
        // The timestamp is written after the text, and tickExpiry counts the six seconds from it.
        speechTime = System.currentTimeMillis();
        // Text longer than 43 characters becomes its first 40 plus "...": a 50-character line
        // becomes 43 characters, and a 43-character line is kept whole.
        if (companion != null) companion.setStatusText(
                finalSpoken.length() > 43 ? finalSpoken.substring(0, 40) + "..." : finalSpoken);
        // HUD: important in SPOKEN box, routine in STATUS zone
        HudMessageManager.MessageType hudType = isImportant
                ? HudMessageManager.MessageType.SPOKEN
                : HudMessageManager.MessageType.STATUS;
        // Start chirp if enabled
        if (PriviZaClient.config.chirpEnabled) {
            // The chirp is started regardless of TTS, so both can sound for the same message.
            TtsChirpManager.playVoiceChirp(mc, finalSpoken);
        }
        // Start TTS:
        // 1. Premium TTS — used when an API key is set
        // 2. System TTS — used otherwise, if enabled or the trial is activated
        // When TTS plays, the HUD message is shown once playback starts
        boolean anyTtsEnabled = PriviZaClient.config.systemTtsEnabled || TextToSpeechManager.isEnabled(PriviZaClient.config);
        boolean ttsWillPlay = false;
        if (anyTtsEnabled) {
            boolean hasApiKey = PriviZaClient.config.hasApiKey();
            // An activated trial allows system TTS without an API key
            boolean hasTrialProxy = !hasApiKey && PriviZaClient.trialManager != null
                && PriviZaClient.trialManager.isActivated();
            // An API key takes priority: premium TTS is used even when system TTS is enabled, and
            // the trial only counts when no key is set.
            if (hasApiKey) {
                // Premium TTS
                ttsWillPlay = true;
                // The ready callback is registered before speak is called, and mc.execute moves
                // the HUD add onto the client thread.
                TextToSpeechManager.setOnSpeechReady(() -> mc.execute(() ->
                    HudMessageManager.addHudMessage(finalSpoken, hudType)));
                TextToSpeechManager.speak(finalSpoken, PriviZaClient.config.getApiKey(), PriviZaClient.config.ttsVoice);
            } else if (PriviZaClient.config.systemTtsEnabled || hasTrialProxy) {
                // System TTS or trial proxy: substitute voice when no premium TTS
                ttsWillPlay = true;
                TextToSpeech.setOnSpeechStarted(() -> mc.execute(() ->
                    HudMessageManager.addHudMessage(finalSpoken, hudType)));
                // The rate is reapplied from config on every call, so a changed setting affects
                // the next utterance.
                TextToSpeech.setRate(PriviZaClient.config.systemTtsRate);
                TextToSpeech.speak(finalSpoken);
            }
        }
        // Reached when TTS is off, or when TTS is on but there is no key, system TTS is off and no
        // trial is activated. In that case the HUD entry is added at once on the calling thread.
        if (!ttsWillPlay) {
            // No TTS playing — show immediately
            HudMessageManager.addHudMessage(finalSpoken, hudType);
        }
    }
}
