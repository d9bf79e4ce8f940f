package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaLogger;

import java.util.HashSet;

/**
 * Per-player one-time coaching hints.
 *
 * <p>Tracks {@code shownHints} (HashSet of event IDs) in {@link CompanionConfig}, which
 * is persisted via {@link CompanionConfig#save()}. The caller first asks
 * {@link #shouldFire(String)}; if true, fires its chat line and then calls
 * {@link #markFired(String)}.
 *
 * <p>Reset path: {@link #resetAll()} clears every fired hint so they can re-fire on
 * the next qualifying event.
 *
 * <p>Save model: each newly recorded hint triggers a synchronous disk write via
 * {@link CompanionConfig#save()}.
 */
public final class HintManager {
    private HintManager() {}

    // Canonical hint IDs.
    public static final String FIRST_WORLD_LOAD  = "first_world_load";
    public static final String FIRST_DEATH       = "first_death";
    public static final String FIRST_NIGHT       = "first_night";
    public static final String FIRST_LOW_HEALTH  = "first_low_health";
    public static final String FIRST_FULL_INV    = "first_full_inv";
    public static final String FIRST_DIAMOND     = "first_diamond";
    public static final String FIRST_NETHER      = "first_nether";
    public static final String FIRST_DEEP_CAVE   = "first_deep_cave";
    public static final String VOICE_NEVER_TRIED = "voice_never_tried";
    public static final String WELCOME_BACK_24H = "welcome_back_24h";

    /**
     * Returns true iff the given hint hasn't been fired yet.
     * A null hint ID returns false; a null/unset config or hint set returns true.
     */
    public static boolean shouldFire(String hintId) {
        if (hintId == null) return false;
        CompanionConfig cfg = PriviZaClient.config;
        // With no config this reports "not fired", but markFired then records nothing, so tryFire
        // runs its speak callback on every call until a config exists.
        if (cfg == null || cfg.shownHints == null) return true;
        return !cfg.shownHints.contains(hintId);
    }

    /**
     * Records the hint as fired and persists config. Idempotent — calling twice is a
     * no-op (no second save).
     */
    public static void markFired(String hintId) {
        if (hintId == null) return;
        CompanionConfig cfg = PriviZaClient.config;
        if (cfg == null) return;
        if (cfg.shownHints == null) cfg.shownHints = new HashSet<>();
        // HashSet.add returns false for an ID already present, which is what keeps repeat calls
        // from writing the config a second time.
        if (cfg.shownHints.add(hintId)) {
            // New entry — persist.
            cfg.save();
            NovaLogger.debugLog("HINT: marked '" + hintId + "' fired (total: " + cfg.shownHints.size() + ")");
        }
    }

    /**
     * Convenience: if the hint hasn't fired, run {@code speak} and mark it fired. If the
     * hint has already fired, no-op. Returns true iff fired this call.
     */
    public static boolean tryFire(String hintId, Runnable speak) {
        if (!shouldFire(hintId)) return false;
        if (speak != null) {
            // Any Throwable from speak is logged and swallowed. The hint is still marked fired
            // below, so a failed line is never retried.
            try { speak.run(); } catch (Throwable t) {
                NovaLogger.debugLog("HINT: speak '" + hintId + "' threw: " + t.getMessage());
            }
        }
        markFired(hintId);
        return true;
    }

    /**
     * Resets every fired hint so the player can re-experience the tips, and resets
     * {@link OnboardingFlow} as well.
     */
    public static void resetAll() {
        CompanionConfig cfg = PriviZaClient.config;
        if (cfg == null) return;
        if (cfg.shownHints == null) cfg.shownHints = new HashSet<>();
        int prev = cfg.shownHints.size();
        cfg.shownHints.clear();
        // Saves even when the set was already empty, so every reset costs one disk write.
        cfg.save();
        NovaLogger.debugLog("HINT: reset all (" + prev + " cleared)");
        // Runs after the save, so if save throws, onboarding is not reset.
        OnboardingFlow.reset();
    }

    /** Number of hints fired since last reset. */
    public static int firedCount() {
        CompanionConfig cfg = PriviZaClient.config;
        return cfg != null && cfg.shownHints != null ? cfg.shownHints.size() : 0;
    }
}
