/*
 * Runs a timed "fashion show" that previews each companion type on the live companion entity, then
 * either saves the chosen type to the client config or puts the type back to the one in place at
 * start. startCompanionSelection records the starting type and shows the first entry.
 * tickFashionShow, advanceNext and advancePrevious move a shared index through
 * CompanionType.getAllAsList(), and each move goes through showFashionShowEntry. stopFashionShow
 * ends the show by confirming or reverting, and confirmCompanionSelectionByType can skip the
 * cycle. The companion, speech and logging come from constructor callbacks, while HUD lines,
 * config writes and the appearance-sync flag go through static calls.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.sync.NovaSyncSender;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Manages the companion type selection fashion show.
 *
 * <p>Cycles through all {@link CompanionType} variants on a timer, showing
 * a preview of the companion type in real-time with a HUD list and speech
 * commentary.  Players can advance manually ("next" / "previous") or confirm
 * the current type ("this one") to permanently switch.
 *
 * <p>This class owns the lifecycle of the fashion show and selection state.
 * It delegates the companion entity lookup and HUD/speech output to callbacks
 * provided at construction.
 */
public class FashionShowManager {

    // \u2500\u2500 State \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    private boolean companionSelectionActive        = false;
    /**
     * Every shown path sets or clears this together with companionSelectionActive. The start and
     * tick logic test this flag, while the confirm and cancel entry points test the selection
     * flag.
     */
    private boolean fashionShowActive               = false;
    /**
     * Position in CompanionType.getAllAsList(), kept in 0..size-1 by the modulo arithmetic in the
     * advance methods. showFashionShowEntry reads it to print the 1-based "n/total" counter.
     */
    private int     fashionShowIndex                = 0;
    /**
     * Counts down by one per tickFashionShow call and is reset to FASHION_SHOW_INTERVAL whenever
     * an entry is shown by the timer or by manual advance.
     */
    private int     fashionShowTimer                = 0;
    /**
     * Type id to restore on a non-confirming stop. It is null outside a show, and both stop paths
     * that reach the end clear it, as does cancelSelectionIfActive.
     */
    private String  fashionShowOriginalTypeId       = null;
    /**
     * Number of tickFashionShow calls between automatic advances.
     */
    private static final int FASHION_SHOW_INTERVAL  = 140;

    // \u2500\u2500 Orphan scan \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    private boolean pendingOrphanScan = false;

    // \u2500\u2500 Callbacks \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    private final Supplier<CompanionEntity>                        companionSupplier;
    /**
     * Receives the line to speak plus the mc instance passed into the calling method.
     */
    private final BiConsumer<String, class_310>                   speechCallback;
    private final Consumer<String>                                logCallback;

    /**
     * The supplier is called afresh in each method, so a companion that appears or disappears
     * between calls is picked up each time.
     */
    public FashionShowManager(
            Supplier<CompanionEntity>      companionSupplier,
            BiConsumer<String, class_310>  speechCallback,
            Consumer<String>               logCallback) {
        this.companionSupplier = companionSupplier;
        this.speechCallback    = speechCallback;
        this.logCallback       = logCallback;
    }

    // \u2500\u2500 State accessors \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public boolean isCompanionSelectionActive()   { return companionSelectionActive; }
    public boolean isFashionShowActive()          { return fashionShowActive; }
    public int     getFashionShowIndex()          { return fashionShowIndex; }
    /**
     * Set by cancelSelectionIfActive and scheduleOrphanScan and cleared only by
     * clearPendingOrphanScan, so the caller that performs the scan must clear it.
     */
    public boolean isPendingOrphanScan()          { return pendingOrphanScan; }
    public void    clearPendingOrphanScan()       { pendingOrphanScan = false; }

    // \u2500\u2500 Command entry point \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /**
     * Starts (or restarts) the fashion show.  Records the current companion
     * type as the original so {@link #stopFashionShow(class_310, boolean)}
     * can revert on cancel.
     */
    public void startCompanionSelection(class_310 mc) {
        // A null companion or a null mc.field_1724 ends the call before any state changes.
        CompanionEntity companion = companionSupplier.get();
        if (mc.field_1724 == null || companion == null) {
            logCallback.accept("COMPANION_SELECT: Aborted \u2014 no player or companion");
            return;
        }
        // A running show is first stopped without confirming, which puts the companion back to its
        // earlier original type. The type read just below is then that original rather than the
        // previewed one.
        if (fashionShowActive) stopFashionShow(mc, false);

        // An empty type list returns silently, leaving no show active.
        List<CompanionType> types = CompanionType.getAllAsList();
        if (types.isEmpty()) return;

        // Remember original type for cancel-revert
        fashionShowOriginalTypeId = companion.getCompanionType() != null
            ? companion.getCompanionType().id : "nova";

        // Start at current type (or first in list)
        fashionShowIndex = 0;
        // Linear search for the starting type. If the id is missing from the list, the index stays
        // 0. For example, a companion with no type records "nova" and starts wherever "nova" sits
        // in the list.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).id.equals(fashionShowOriginalTypeId)) {
                fashionShowIndex = i;
                break;
            }
        }

        // The timer is filled before the flags go up, so the first automatic advance comes a full
        // interval after the first entry is shown.
        fashionShowTimer    = FASHION_SHOW_INTERVAL;
        fashionShowActive   = true;
        companionSelectionActive = true;

        HudMessageManager.addHudMessage("CHOOSE YOUR COMPANION", HudMessageManager.MessageType.SPOKEN);
        HudMessageManager.addHudMessage(
            "Say \"this one\" to pick / \"next\"/\"previous\" to skip / \"cancel\" to quit",
            HudMessageManager.MessageType.STATUS);

        // The first entry is shown immediately rather than waiting for the timer.
        showFashionShowEntry(mc, types.get(fashionShowIndex));
        logCallback.accept("COMPANION_SELECT: Fashion-show started at index "
            + fashionShowIndex + " (" + types.get(fashionShowIndex).id + ")");
    }

    // \u2500\u2500 Fashion show tick \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /** Transforms companion and broadcasts commentary for one fashion-show entry. */
    public void showFashionShowEntry(class_310 mc, CompanionType type) {
        // Silently does nothing when there is no companion or mc.field_1724 is null, so callers
        // that advance the index still change it even if nothing is displayed.
        CompanionEntity companion = companionSupplier.get();
        if (companion == null || mc.field_1724 == null) return;
        // Actually switches the entity's type for the preview. stopFashionShow later reads the
        // type from the entity, not from the index, to decide what to keep.
        companion.setCompanionType(type);
        // Label carries a "[preview]" tag that stopFashionShow replaces with "[AI]" on both
        // confirm and revert.
        companion.method_5665(class_2561.method_30163(
            "\u00a7b\u2726 " + type.defaultName + " \u00a77[preview]"));

        List<CompanionType> types = CompanionType.getAllAsList();
        // Converts to 1-based for display: index 2 in a list of 8 prints "3/8".
        int num = fashionShowIndex + 1;
        // Flying types get an extra marker after their name.
        String canFlyStr = type.canFly ? " \u00a7d\u2726FLY" : "";
        // Only the first sentence of the personality is shown, split on a literal dot. "Loyal.
        // Brave." shows as "Loyal". A null personality shows nothing after the dashes.
        HudMessageManager.addHudMessage(
            "  " + num + "/" + types.size() + " " + type.defaultName + canFlyStr
            + " -- " + (type.defaultPersonality != null
                ? type.defaultPersonality.split("\\.")[0] : ""),
            HudMessageManager.MessageType.SPOKEN);
        speechCallback.accept("I'm " + type.defaultName + "! Like this look?", mc);
    }

    /** Ticks the auto-advance timer. */
    public void tickFashionShow(class_310 mc) {
        // Nothing advances while no show runs or the companion is missing, so the timer is paused
        // rather than reset in that state.
        if (!fashionShowActive || companionSupplier.get() == null) return;
        fashionShowTimer--;
        if (fashionShowTimer <= 0) {
            fashionShowTimer = FASHION_SHOW_INTERVAL;
            List<CompanionType> types = CompanionType.getAllAsList();
            // Wraps from the last type back to the first: with 8 types, index 7 becomes (7+1)%8 =
            // 0.
            fashionShowIndex = (fashionShowIndex + 1) % types.size();
            showFashionShowEntry(mc, types.get(fashionShowIndex));
        }
    }

    /**
     * Stops the fashion show.
     *
     * @param confirm  {@code true} = keep the shown type as the companion's type
     *                 and persist it; {@code false} = revert to the type recorded
     *                 at show-start.
     */
    public void stopFashionShow(class_310 mc, boolean confirm) {
        // The flags are cleared before the null check, so the show always ends. When no companion
        // exists, nothing is saved or reverted and the recorded original id stays set.
        CompanionEntity companion = companionSupplier.get();
        fashionShowActive        = false;
        companionSelectionActive = false;
        fashionShowTimer         = 0;
        if (companion == null) return;

        // On confirm, the entity's current type is what gets saved. The name, personality, type
        // id, size name, voice and gender are all written before the single save call.
        if (confirm) {
            CompanionType selected = companion.getCompanionType();
            if (selected != null) {
                PriviZaClient.cfg().companionName        = selected.defaultName;
                PriviZaClient.config.companionPersonality = selected.defaultPersonality;
                PriviZaClient.config.companionTypeId     = selected.id;
                PriviZaClient.config.companionSizeId     = selected.defaultSize.name();
                applyCompanionTypeVoiceAndGender(selected);
                // The voice and gender update from applyCompanionTypeVoiceAndGender happens before
                // this save, so the same save persists it as well.
                PriviZaClient.config.save();
                companion.method_5665(class_2561.method_30163(
                    "\u00a7b\u2726 " + selected.defaultName + " \u00a77[AI]"));
                speechCallback.accept("I'm " + selected.defaultName + " now! "
                    + (selected.canFly ? "And I can fly!" : "Ready to go!"), mc);
                HudMessageManager.addHudMessage("Selected: " + selected.defaultName
                    + "! Say \"change name\" or \"normal size\"/\"small size\" to customize.",
                    HudMessageManager.MessageType.SPOKEN);
                logCallback.accept("COMPANION_SELECT: Confirmed \u2192 " + selected.id);
                // Raises the static appearance-sync flag so NovaSyncSender sees the new type.
                NovaSyncSender.forceAppearanceSend = true;
            }
        } else {
            // Revert looks the recorded id up again. If the lookup returns null, the companion
            // keeps whatever preview type it has. The label is rebuilt from the saved companion
            // name rather than the type's default name.
            if (fashionShowOriginalTypeId != null) {
                CompanionType original = CompanionType.getById(fashionShowOriginalTypeId);
                if (original != null) {
                    companion.setCompanionType(original);
                    companion.method_5665(class_2561.method_30163(
                        "\u00a7b\u2726 " + PriviZaClient.cfg().companionName + " \u00a77[AI]"));
                }
            }
            // Speech and log run on every cancel, even if no revert happened.
            speechCallback.accept("Okay, keeping my current look!", mc);
            logCallback.accept("COMPANION_SELECT: Cancelled \u2014 reverted to "
                + fashionShowOriginalTypeId);
        }
        fashionShowOriginalTypeId = null;
    }

    /** Confirm the currently-shown type. */
    public void confirmCompanionSelection(class_310 mc) {
        // Ignored unless a selection is open, so a stray "this one" has no effect outside the
        // show.
        if (!companionSelectionActive) return;
        stopFashionShow(mc, true);
    }

    /**
     * Directly select a specific type by CompanionType object, bypassing
     * the fashion-show cycle.  Handles both the mid-show case (selectionActive)
     * and the direct case (!selectionActive).
     */
    public void confirmCompanionSelectionByType(class_310 mc, CompanionType targetType) {
        // Only a null mc.field_1724 aborts. A missing companion still lets the direct path update
        // and save the config.
        CompanionEntity companion = companionSupplier.get();
        if (mc.field_1724 == null) return;

        // Mid-show, the target is put on the entity so that stopFashionShow, which confirms
        // whatever type the entity holds, saves the target. Without a companion, stopFashionShow
        // returns early and nothing is saved.
        if (companionSelectionActive) {
            // Fashion show is running \u2014 set proper index and route through stopFashionShow
            fashionShowIndex = CompanionType.getAllAsList().indexOf(targetType);
            // indexOf returns -1 for a type not in the list, so the index falls back to 0 to stay
            // in range.
            if (fashionShowIndex < 0) fashionShowIndex = 0;
            if (companion != null) companion.setCompanionType(targetType);
            stopFashionShow(mc, true);
        } else {
            // Direct selection \u2014 apply immediately, no fashion show running
            if (companion != null) {
                companion.setCompanionType(targetType);
                companion.method_5665(class_2561.method_30163(
                    "\u00a7b\u2726 " + targetType.defaultName + " \u00a77[AI]"));
                // Passes method_6082 the three coordinates read from mc.field_1724 and true.
                if (mc.field_1724 != null) {
                    companion.method_6082(mc.field_1724.method_23317(),
                                           mc.field_1724.method_23318(),
                                           mc.field_1724.method_23321(), true);
                }
            }
            // Update cfg + persist (same as stopFashionShow(mc, true))
            PriviZaClient.cfg().companionName         = targetType.defaultName;
            PriviZaClient.config.companionPersonality = targetType.defaultPersonality;
            PriviZaClient.config.companionTypeId      = targetType.id;
            PriviZaClient.config.companionSizeId      = targetType.defaultSize.name();
            applyCompanionTypeVoiceAndGender(targetType);
            PriviZaClient.config.save();
            speechCallback.accept("I'm " + targetType.defaultName + " now! How do I look?", mc);
            HudMessageManager.addHudMessage("Selected: " + targetType.defaultName
                + "! Say \"change name\" or \"normal size\"/\"small size\" to customize.",
                HudMessageManager.MessageType.SPOKEN);
            logCallback.accept("COMPANION_SELECT: #99/#101 fix \u2014 direct select '"
                + targetType.defaultName + "' without fashion show");
            NovaSyncSender.forceAppearanceSend = true;
        }
    }

    // \u2500\u2500 Companion type voice/gender \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /**
     * Sets voice + gender to match the newly selected companion type.
     * Called internally after every confirm \u2014 also safe to call externally.
     */
    public void applyCompanionTypeVoiceAndGender(CompanionType type) {
        // A null type leaves the config untouched and logs nothing.
        if (type == null) return;
        // Each known id sets a fixed gender and voice pair. Any other id, including "nova", gets
        // the same female "nova" settings as the default case.
        switch (type.id) {
            case "bodyguard":       PriviZaClient.config.companionGender = "male";   PriviZaClient.config.ttsVoice = "echo";    break;
            case "ender_assassin":  PriviZaClient.config.companionGender = "male";   PriviZaClient.config.ttsVoice = "ash";     break;
            case "allay":           PriviZaClient.config.companionGender = "female"; PriviZaClient.config.ttsVoice = "fable";   break;
            case "ender_cat":       PriviZaClient.config.companionGender = "female"; PriviZaClient.config.ttsVoice = "shimmer"; break;
            case "ender_dog":       PriviZaClient.config.companionGender = "female"; PriviZaClient.config.ttsVoice = "coral";   break;
            case "herobrine":       PriviZaClient.config.companionGender = "male";   PriviZaClient.config.ttsVoice = "onyx";    break;
            case "villager":        PriviZaClient.config.companionGender = "female"; PriviZaClient.config.ttsVoice = "sage";    break;
            case "nova":
            default:                PriviZaClient.config.companionGender = "female"; PriviZaClient.config.ttsVoice = "nova";    break;
        }
        logCallback.accept("VOICE: Bug #112 \u2014 set ttsVoice='" + PriviZaClient.config.ttsVoice
            + "' gender='" + PriviZaClient.config.companionGender
            + "' for type '" + type.id + "'");
    }

    // \u2500\u2500 Disconnect cleanup \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /**
     * Cancels the fashion show without reverting the type, and clears all
     * selection state.  Also flags a pending orphan scan.
     */
    public void cancelSelectionIfActive(class_310 mc) {
        // Does nothing unless a selection is open. The companion keeps whatever preview type it
        // currently has, with no speech and no config write.
        if (!companionSelectionActive) return;
        logCallback.accept("COMPANION_SELECT: Cancelling open selection on disconnect");
        fashionShowActive               = false;
        companionSelectionActive        = false;
        fashionShowTimer                = 0;
        fashionShowOriginalTypeId       = null;
        // Only this path and scheduleOrphanScan set the flag. This class never runs the scan
        // itself.
        pendingOrphanScan               = true;
    }

    /** Marks that an orphan scan should run on the next tick. */
    public void scheduleOrphanScan() {
        // The class only sets the flag. The caller that runs the scan reads isPendingOrphanScan
        // and resets it with clearPendingOrphanScan.
        pendingOrphanScan = true;
        logCallback.accept("COMPANION_SELECT: Orphan scan scheduled for next tick (world join)");
    }

    // \u2500\u2500 Manual advance/rewind \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public void advanceNext(class_310 mc) {
        // Moves forward one type and restarts the countdown, so the automatic advance does not
        // fire right after a manual one. This method does not check fashionShowActive.
        List<CompanionType> types = CompanionType.getAllAsList();
        fashionShowIndex = (fashionShowIndex + 1) % types.size();
        fashionShowTimer = FASHION_SHOW_INTERVAL;
        showFashionShowEntry(mc, types.get(fashionShowIndex));
        logCallback.accept("COMPANION_SELECT: Advanced to " + types.get(fashionShowIndex).id);
    }

    public void advancePrevious(class_310 mc) {
        List<CompanionType> types = CompanionType.getAllAsList();
        // Adding size before the modulo keeps the result non-negative. With 8 types, index 0
        // becomes (0-1+8)%8 = 7.
        fashionShowIndex = (fashionShowIndex - 1 + types.size()) % types.size();
        fashionShowTimer = FASHION_SHOW_INTERVAL;
        showFashionShowEntry(mc, types.get(fashionShowIndex));
        logCallback.accept("COMPANION_SELECT: Rewound to " + types.get(fashionShowIndex).id);
    }
}
