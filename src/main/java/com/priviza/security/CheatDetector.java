package com.priviza.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans the mod list looking for known cheat client mods.
 * 
 * This is PURELY for telemetry/flagging purposes. The mod does NOT auto-ban,
 * auto-disable, or take any enforcement action. It simply records what it finds.
 * 
 * Detection methods:
 * 1. Known cheat mod IDs (Wurst, Meteor, Aristois, Impact, etc.), also matched against display names
 * 2. Suspicious mod profiles (very few mods loaded alongside a detected cheat)
 * 
 * Design notes:
 * - List is static and hardcoded (no network calls, no external config fetches)
 * - Results are stored in static fields for consumption by telemetry and AI context
 * - We do NOT disable any mods or block any features
 */
public class CheatDetector {

    private static final Logger LOGGER = LoggerFactory.getLogger("nova-security");

    /**
     * Known cheat client mod IDs.
     * These are flagged for informational/telemetry purposes only.
     */
    private static final Set<String> CHEAT_BLACKLIST = Set.of(
        "wurst",
        "meteor-client",
        "aristois",
        "impact",
        "inertia",
        "kami-blue",
        "lambda",
        "rusherhack",
        "future-client",
        "liquidbounce",
        "forgehax"
    );

    /**
     * Mod IDs that are legitimate but noteworthy.
     * Flagged with lower severity than CHEAT_BLACKLIST.
     */
    private static final Set<String> WARN_LIST = Set.of(
        "baritone"
    );

    // Scan results — stored as immutable snapshots
    private static volatile List<String> detectedCheats = Collections.emptyList();
    private static volatile List<String> detectedWarnings = Collections.emptyList();
    private static volatile int totalModCount = 0;
    private static final AtomicBoolean scanned = new AtomicBoolean(false);

    /**
     * Scan the Fabric mod registry for known cheat clients.
     * Idempotent — only runs once.
     */
    public static void scan() {
        // compareAndSet lets only the first caller scan; later or concurrent callers return at
        // once. Until that scan ends, readers can see the count written below while the lists are
        // still empty.
        if (!scanned.compareAndSet(false, true)) return; // Already scanned

        Collection<ModContainer> mods = FabricLoader.getInstance().getAllMods();
        totalModCount = mods.size();

        List<String> cheats = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        for (ModContainer mod : mods) {
            // IDs are lowercased with Locale.ROOT so matching against the all-lowercase lists does
            // not depend on the default locale.
            String id = mod.getMetadata().getId().toLowerCase(Locale.ROOT);
            String version = mod.getMetadata().getVersion().getFriendlyString();

            // Check exact mod ID match
            if (CHEAT_BLACKLIST.contains(id)) {
                cheats.add(id);
                LOGGER.warn("SECURITY: Cheat mod detected: {} v{}", id, version);
            }

            // Check display name match (catches modid variations)
            if (!cheats.contains(id)) {
                String name = mod.getMetadata().getName().toLowerCase(Locale.ROOT);
                for (String cheatId : CHEAT_BLACKLIST) {
                    if (name.contains(cheatId)) {
                        // At most one entry per mod; the entry records the matched name for
                        // telemetry.
                        cheats.add(id + " (name match: " + name + ")");
                        break;
                    }
                }
            }

            // Warning-only list
            if (WARN_LIST.contains(id)) {
                warnings.add(id);
                LOGGER.info("SECURITY: Flagged mod detected (legitimate but notable): {} v{}", id, version);
            }
        }

        // Suspicious profile check: very few mods + detected cheats = likely dedicated cheat setup
        if (!cheats.isEmpty() && totalModCount <= 10) {
            LOGGER.warn("SECURITY: Suspicious mod profile -- only {} mods loaded and {} cheat(s) detected. " +
                "This looks like a dedicated cheat setup rather than a modpack.", totalModCount, cheats.size());
        }

        // Log summary
        if (cheats.isEmpty() && warnings.isEmpty()) {
            LOGGER.info("SECURITY: Cheat scan clean -- {} mods loaded, no cheat clients detected.", totalModCount);
        } else {
            LOGGER.info("SECURITY: Scan complete -- {} mods loaded, {} cheat(s), {} warning(s).",
                totalModCount, cheats.size(), warnings.size());
        }

        // Lists are published only after the loop and wrapped read-only, so readers never see a
        // half-filled list.
        detectedCheats = Collections.unmodifiableList(cheats);
        detectedWarnings = Collections.unmodifiableList(warnings);
    }

    // ── Results accessors ────────────────────────────────────────────────────

    /** Get list of detected cheat mod IDs. Empty if none found. */
    public static List<String> getDetectedCheats() {
        return detectedCheats;
    }

    /** Get list of flagged mod IDs (legitimate but noteworthy). */
    public static List<String> getDetectedWarnings() {
        return detectedWarnings;
    }

    /** Total number of mods loaded (for telemetry). */
    public static int getTotalModCount() {
        return totalModCount;
    }

    /** True if any cheat mods were detected. */
    public static boolean hasCheatsDetected() {
        return !detectedCheats.isEmpty();
    }

    /** True if the mod profile looks like a dedicated cheat setup. */
    public static boolean isSuspiciousProfile() {
        // Same rule as the scan-time log: at least one cheat and 10 or fewer mods. Before a scan
        // this is false.
        return !detectedCheats.isEmpty() && totalModCount <= 10;
    }

    /**
     * Build a compact summary string for telemetry/server logs.
     * Returns null if neither cheats nor warnings were found.
     */
    public static String getTelemetrySummary() {
        // Returns null, not an empty string, when nothing was flagged. Example: one cheat, no
        // warnings and 8 mods give "cheats=wurst;totalMods=8;suspicious=true".
        if (detectedCheats.isEmpty() && detectedWarnings.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        if (!detectedCheats.isEmpty()) {
            sb.append("cheats=").append(String.join(",", detectedCheats));
        }
        if (!detectedWarnings.isEmpty()) {
            if (sb.length() > 0) sb.append(";");
            sb.append("warnings=").append(String.join(",", detectedWarnings));
        }
        sb.append(";totalMods=").append(totalModCount);
        if (isSuspiciousProfile()) {
            sb.append(";suspicious=true");
        }
        return sb.toString();
    }
}
