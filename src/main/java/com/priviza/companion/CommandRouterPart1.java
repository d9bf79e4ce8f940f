/*
 * Routes one player message, typed or spoken, through a long ordered chain of checks; each check
 * either handles the message and returns or rewrites the normalized text and lets it continue
 * downward. The router keeps no state of its own beyond the host reference, so pending questions,
 * context memory, admin mode and task control are all reached through RouterHost, and earlier
 * checks can set flags that later checks in the same call consume. Text is lowercased and stripped
 * of punctuation, aliases and filler first, then matched against raycast, context, confirmation
 * and social phrases before flag classification decides whether anything runs. Whatever survives
 * is handed to host.routePart1Remainder, while messages beginning with activate skip the chain
 * entirely and go to license key handling.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.net.http.HttpClient;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * The only field is the host, and every game system it touches is reached through that host, so
 * route carries no per-message state from one call to the next.
 */
public class CommandRouterPart1 {
    /**
     * Supplies every service route uses: the methods declared in RouterHost below and those
     * inherited from CommandRouterPart2.RouterHost, such as showSpeech, getAdmin and getTasks.
     */
    private final RouterHost host;

    /**
     * The host is stored as given; route dereferences it on its first line, so a null host fails
     * at the first message rather than here.
     */
    public CommandRouterPart1(RouterHost host) {
        this.host = host;
    }

    public RouterHost getHost() { return host; }


    /**
     * Callback surface the router needs from its owner; because it extends
     * CommandRouterPart2.RouterHost, a single implementing object serves both routers, and route
     * freely mixes methods from the two interfaces.
     */
    public interface RouterHost extends CommandRouterPart2.RouterHost {
        // === CommandRouterPart1 surface ===
    void addToChatHistory(String s);
    void debugLogChat(String s);
    /**
     * Re-entry point for wizard mode: route calls it with the extracted command prefixed by nova,
     * so the command goes through the full pipeline while admin and creative are switched on.
     */
    void handleVoiceCommand(String s, class_310 mc);
    void showCurrentStatus(class_310 mc);
    boolean isActive();
    boolean isWizardCreativeActive();
    /**
     * route only ever passes true here, after switching admin and creative on for a wizard build
     * that it does not switch off itself.
     */
    void setWizardCreativeActive(boolean v);
    String getDeferredCommand();
    /**
     * Receives the text that follows a phrase such as when done; route stores it through this call
     * and returns without running it now.
     */
    void setDeferredCommand(String s);
    CommandClassifier getCommandClassifier();
    SpeechManager getSpeechManager();
    JobQueue getJobQueue();
    /**
     * Called right after flag classification; a true result ends route with nothing further run,
     * so the host decides here whether the message is commentary rather than a command.
     */
    boolean filterAsFeedback(String lower, String message, int wordCount, CmdFlags flags);
    /**
     * Produces the CmdFlags record route unpacks, including a possibly rewritten lower string that
     * replaces the router's own copy, so any rewriting done by the classifier is what every later
     * check sees.
     */
    CmdFlags classifyCommandFlags(String lower, int wordCount, boolean isQuestion);
    boolean handleKnowledgeQuery(String lower, String message, class_310 mc, CmdFlags flags, boolean isQuestion);
    boolean handleMemoryQueueCommands(String lower, class_310 mc);
    void executeNextMemoryStep(class_310 mc);
    boolean handleInventoryQuery(String lower, String message, class_310 mc, CmdFlags flags);
    void handleCommandsPart2(String lower, String message, class_310 mc, CmdFlags flags);
    void startMineBlockTask(String blockName, int count, String displayName, class_310 mc);
    /**
     * Supplies the client used for the block-history lookup; route calls send on it from a
     * background task rather than the calling thread.
     */
    HttpClient getSharedHttpClient();
    /**
     * Final handoff of route: receives the fully normalized text, the classified flags and the
     * question, negation and voice markers once none of the earlier checks claimed the message.
     */
    void routePart1Remainder(String lower, String message, class_310 mc, CmdFlags flags, int wordCount,
        boolean isQuestion, boolean hasNegation, boolean fromVoice);

    }
    /**
     * Handles one message in place, returning as soon as a check claims it; senderName is only
     * logged, mc is passed to speech and task calls, and several raycast branches read the client
     * again through class_310.method_1551().
     */
    public void route(String senderName, String message, class_310 mc) {
        // Clear voice intent for non-voice inputs so stale values don't affect command routing.
        // Keep it set for voice input so CMD_ROUTE_INTENT logging still sees the intent.
        if (!host.getVoiceProcessor().isLastInputWasVoice()) {
            // Typed input clears any intent left over from an earlier spoken message, so the
            // intent checks further down do not act on it; spoken input keeps its intent for those
            // checks.
            host.getVoiceProcessor().setLastVoiceIntent(null);
        }
        // The command sequence counter is bumped before any check can return, so every message is
        // counted whether or not anything handles it, including activation messages.
        host.getCmdSeq().getAndIncrement();
        NovaLogger.debugLog("CHAT: sender='" + senderName + "' msg='" + message + "'");
        // The history keeps the raw message, not the normalized text, prefixed with Player: .
        host.addToChatHistory("Player: " + message);
        OnboardingFlow.onVoiceInput();

        // Detect question BEFORE punctuation is stripped
        boolean isQuestion = message.trim().endsWith("?");

        // Normalize, then strip apostrophes and punctuation.
        // '.' and ',' that sit between two digits are preserved so that
        // "navigate 500.64.600" and "get 8500.gold" keep their separators.
        String lower = message.toLowerCase()
                .replaceAll("(?<![0-9])[.,](?![0-9])|[!?;:\"']", "")
                .trim();
        // Normalize "dp " command prefix to "tp"
        if (lower.startsWith("dp ") || lower.contains(" dp ")) {
            // By now lower is lowercased, with apostrophes, quotes and ! ? ; : removed and . ,
            // dropped unless both neighbours are digits: Navigate 500.64.600! becomes navigate
            // 500.64.600 and Hey, Nova. becomes hey nova. The dp alias then rewrites only the
            // whole word, so dp me becomes tp me while longer words containing dp stay as they
            // are.
            lower = lower.replaceAll("\\bdp\\b", "tp");
            host.debugLogChat("DP_ALIAS: Normalized 'dp' -> 'tp' in: " + lower);
        }
        // "get here and tpme" -> "get here and tp me"
        if (lower.contains("tpme")) {
            // Plain substring replacement, so tpme is split wherever it appears: get here and tpme
            // becomes get here and tp me.
            lower = lower.replace("tpme", "tp me");
            host.debugLogChat("TP_ALIAS: Normalized 'tpme' -> 'tp me' in: " + lower);
        }

        // Trial expiry check
        if (!lower.startsWith("activate ") && !lower.startsWith("nova activate ")) {
            // Everything from here to the end of the routing chain sits inside the test that lower
            // does not start with activate or nova activate, so an activation message bypasses the
            // trial check and all command routing and drops straight to the key handling at the
            // bottom. Any other message stops here with two HUD notices once the trial manager
            // reports expiry.
            if (PriviZaClient.trialManager != null && PriviZaClient.trialManager.isTrialExpired()) {
                HudMessageManager.addHudMessage("Nova Trial Expired! Type 'activate YOUR-CODE' to unlock the full version.", HudMessageManager.MessageType.CRITICAL);
                HudMessageManager.addHudMessage("Get your license key at: licenses.example/get-key", HudMessageManager.MessageType.STATUS);
                return;
            }

        // Blacklist/un-blacklist: "never pick up bones" / "you can pick up arrows again"
        String prefItem = null;
        // The blacklist and un-blacklist flags are mutually exclusive: the un-blacklist scan runs
        // only when no blacklist phrase matched, and both flags are reset together if the
        // extracted item name is rejected.
        boolean isBlacklistCmd = false;
        boolean isUnblacklistCmd = false;
        // Guard: skip narration ("I never use torches", "she doesn't pick up...")
        boolean isFirstPersonNarration = lower.startsWith("i never") || lower.startsWith("i dont") || lower.startsWith("i don't")
            || lower.contains("she never") || lower.contains("she doesn't") || lower.contains("nova doesn't") || lower.contains("nova never");
        // The loop stops at the first pattern found in this order and takes everything after it as
        // the item name. Because apostrophes were already stripped, a player's don't pick up
        // arrives here as dont pick up.
        String[] blacklistPatterns = {"never pick up ", "dont pick up ", "don't pick up ", "never collect ",
            "dont collect ", "don't collect ", "stop picking up ", "stop collecting "};
        // Narration guard: a sentence starting with i never or i dont describes habits rather than
        // giving an order, so blacklist extraction is skipped for it entirely.
        if (!(isFirstPersonNarration)) {
        for (String pat : blacklistPatterns) {
            int idx = lower.indexOf(pat);
            if (idx >= 0) {
                // Worked example: never pick up the bones gives idx 0, the text after the pattern
                // is the bones, and the leading the is dropped so prefItem becomes bones.
                prefItem = lower.substring(idx + pat.length()).trim();
                if (prefItem.startsWith("the ")) prefItem = prefItem.substring(4);
                isBlacklistCmd = true;
                break;
            }
        }
        } // end isFirstPersonNarration guard
        // Un-blacklisting needs the word again somewhere in the text: you can pick up arrows again
        // matches the first pattern, every again is removed from the remainder, and prefItem
        // becomes arrows. The shorter pick up and collect patterns catch phrasings without you
        // can, and an empty remainder such as pick up again moves on to the next pattern.
        String[] unblacklistPatterns = {"you can pick up ", "pick up ", "collect "};
        if (!isBlacklistCmd && lower.contains("again")) {
            for (String pat : unblacklistPatterns) {
                int idx = lower.indexOf(pat);
                if (idx >= 0) {
                    String after = lower.substring(idx + pat.length()).replace("again", "").trim();
                    if (!after.isEmpty()) {
                        prefItem = after;
                        isUnblacklistCmd = true;
                        break;
                    }
                }
            }
        }
        // Guard: reject runaway item names from malformed input (>3 words or >30 chars = not an item name)
        if (prefItem != null && (prefItem.length() > 30 || prefItem.split("\\s+").length > 3)) {
            // Names are capped at 30 characters and 3 words: never pick up stuff when we are
            // mining yields stuff when we are mining, five words, so no preference is stored and
            // the message continues down the chain as an ordinary command.
            NovaLogger.debugLog("PREFERENCE: Ignoring runaway item name (" + prefItem.length() + " chars, " + prefItem.split("\\s+").length + " words): '" + prefItem + "'");
            prefItem = null;
            isBlacklistCmd = false;
            isUnblacklistCmd = false;
        }
        if (prefItem != null && !prefItem.isEmpty()) {
            // Spaces become underscores for the preference key, so rotten flesh is stored as
            // blacklist_rotten_flesh; un-blacklisting removes the key built the same way, so both
            // directions must derive it identically.
            String itemKey = prefItem.replace(" ", "_").toLowerCase();
            com.priviza.ai.WorldMemory mem = com.priviza.ai.WorldMemory.getInstance();
            if (isBlacklistCmd) {
                mem.setPreference("blacklist_" + itemKey, "true");
                // Only the first character is uppercased for speech, bones becoming Bones;
                // prefItem is known to be non-empty here, so substring(0, 1) cannot fail.
                String displayName = prefItem.substring(0, 1).toUpperCase() + prefItem.substring(1);
                host.showSpeech("Got it! I won't pick up " + displayName + " anymore.", mc);
                host.debugLogChat("PREFERENCE: Blacklisted item '" + itemKey + "'");
                mem.addJournalEntry("Player asked me to never pick up " + displayName);
                return;
            } else if (isUnblacklistCmd) {
                mem.removePreference("blacklist_" + itemKey);
                String displayName = prefItem.substring(0, 1).toUpperCase() + prefItem.substring(1);
                host.showSpeech("Okay, I'll pick up " + displayName + " again!", mc);
                host.debugLogChat("PREFERENCE: Un-blacklisted item '" + itemKey + "'");
                return;
            }
        }

        // Admin mode auto-detect -- "admin mode", "go admin", "activate admin/god/creative mode"
        boolean wantsAdmin = lower.contains("admin mode") || lower.contains("go admin")
            || lower.contains("activate admin") || lower.contains("enable admin")
            || lower.contains("god mode") || lower.contains("creative mode");
        // Runs only when admin mode is not already on; if it is, a phrase like god mode falls
        // through to the rest of the chain instead of being answered here.
        if (wantsAdmin && !host.getAdmin().isAdminMode()) {
            // Operator status is granted outright when method_1576() returns a value whose
            // method_3816() is false, which the log below labels singleplayer; otherwise the
            // player must pass one of the two checks that follow.
            boolean isSingleplayer = mc.method_1576() != null && !mc.method_1576().method_3816();
            boolean isOp = isSingleplayer;
            // Fallback test: method_68878() on field_1724, or a command tree under field_3944
            // whose root has more than 15 children, so a root with 16 children passes and one with
            // 15 fails. The same test is repeated for wizard mode below.
            if (!isOp && mc.field_1724 != null) {
                isOp = mc.field_1724.method_68878()
                    || (mc.field_1724.field_3944 != null &&
                        mc.field_1724.field_3944.method_2886().getRoot().getChildren().size() > 15);
            }
            if (!isOp) {
                host.showSpeech("Admin mode requires server operator permission!", mc);
                host.debugLogChat("ADMIN_MODE: DENIED -- not OP");
                return;
            }
            // Admin and creative are switched on together and the message returns, so the words
            // that requested admin mode are never routed as a command themselves.
            host.getAdmin().setAdminMode(true);
            host.getTasks().getBuildingSystem().setCreativeMode(true);
            host.showSpeech("Admin mode activated! I have full server access now. Say 'exit admin' when done.", mc);
            host.debugLogChat("ADMIN_MODE: ACTIVATED" + (isSingleplayer ? " (singleplayer)" : " (OP verified)"));
            return;
        }

        // Wizard mode -- "Merlin build a tower" / "Gandalf build a base" / easter egg names
        // Routes through admin mode for creative builds, then restores state
        boolean wizardMode = false;
        String wizardName = null;
        String wizardCmd = null;
        // Commas were stripped during normalization, so merlin, build a tower arrives as merlin
        // build a tower; the contains test also accepts the name mid-sentence, and hey merlin
        // build a tower starts extraction at the index of merlin.
        if (lower.startsWith("merlin ") || lower.startsWith("merlin, ") || lower.contains("merlin ")) {
            wizardMode = true; wizardName = "Merlin";
            // replaceFirst removes the name and any spaces after it, so merlin build a tower
            // leaves build a tower as wizardCmd; the same cut is applied for gandalf below.
            int idx = lower.indexOf("merlin"); wizardCmd = lower.substring(idx).replaceFirst("merlin[,]?\\s*", "").trim();
        } else if (lower.startsWith("gandalf ") || lower.startsWith("gandalf, ") || lower.contains("gandalf ")) {
            wizardMode = true; wizardName = "Gandalf";
            int idx = lower.indexOf("gandalf"); wizardCmd = lower.substring(idx).replaceFirst("gandalf[,]?\\s*", "").trim();
        } else if (lower.contains("sabrina") || lower.contains("sebrina")) {
            // Sabrina easter egg -- "Sabrina build a tower", "Sebrina kill zombies"
            wizardMode = true; wizardName = "Sabrina";
            // Extract command after "sabrina"/"sebrina" -- find it anywhere in the string
            int sabIdx = lower.indexOf("sabrina");
            // Sabrina and the spelling sebrina are matched anywhere, without a trailing space; if
            // sabrina is absent, the index of sebrina is used for extraction.
            if (sabIdx < 0) sabIdx = lower.indexOf("sebrina");
            String afterSabrina = lower.substring(sabIdx)
                .replaceFirst("(?:sabrina|sebrina)[,?!]?\\s*", "").trim();
            // When nothing follows the name, the text before it is used instead: build a tower
            // sabrina gives an empty afterSabrina, so wizardCmd becomes build a tower once
            // trailing commas, marks and spaces are trimmed. Sabrina alone yields an empty
            // command, which the check below rejects.
            if (!afterSabrina.isEmpty()) {
                wizardCmd = afterSabrina;
            } else {
                // No command after name -- use text before name minus trailing filler
                wizardCmd = lower.substring(0, sabIdx).replaceAll("[,?!\\s]+$", "").trim();
            }
            host.debugLogChat("WIZARD_SABRINA: detected at idx=" + sabIdx + " cmd='" + wizardCmd + "'");
        }
        // Wizard mode needs a non-empty command and the same operator test as admin mode; a
        // non-operator gets a refusal and the command is not run at all.
        if (wizardMode && wizardCmd != null && !wizardCmd.isEmpty()) {
            // Wizard mode: enable admin + creative, run the build, revert after
            boolean isSingleplayer = mc.method_1576() != null && !mc.method_1576().method_3816();
            boolean isOp = isSingleplayer;
            if (!isOp && mc.field_1724 != null) {
                isOp = mc.field_1724.method_68878()
                    || (mc.field_1724.field_3944 != null &&
                        mc.field_1724.field_3944.method_2886().getRoot().getChildren().size() > 15);
            }
            if (!isOp) {
                host.showSpeech("The wizard's power requires operator permission!", mc);
                return;
            }
            // Enable admin mode + creative for this command
            boolean wasAdmin = host.getAdmin().isAdminModeOnly();
            // wasAdmin is read before admin is forced on, so the revert logic below only undoes
            // state this wizard call created; a player who was already in admin mode keeps both
            // modes afterwards.
            host.getAdmin().setAdminMode(true);
            host.getTasks().getBuildingSystem().setCreativeMode(true);
            // Easter egg quotes
            String[] wizardQuotes = {"As you wish, master...", "By the ancient powers...", "Your wish is my command!",
                "The magic flows through me!", "Consider it done, sorcerer!"};
            // One of the five quotes is chosen uniformly with ThreadLocalRandom before the command
            // itself runs.
            host.showSpeech(wizardQuotes[ThreadLocalRandom.current().nextInt(wizardQuotes.length)], mc);
            // Next, the extracted command is re-entered through handleVoiceCommand with nova
            // prepended, so it runs through normal routing while admin and creative are on, and
            // control then returns here to decide whether to revert.
            host.debugLogChat("WIZARD_MODE: " + wizardName + " activated for: " + wizardCmd);
            // Route the command through the normal pipeline (it'll use creative mode)
            // Build command goes async -- admin stays active until build completes
            host.handleVoiceCommand("nova " + wizardCmd, mc);
            // Non-build commands: revert immediately. Build commands: let tick() revert on completion.
            if (!wasAdmin) {
                // Build detection is a keyword test on the command text, so tower, castle or wall
                // counts even when isBuildingBlueprint is still false right after the call, which
                // keeps creative mode on for a build that starts asynchronously.
                boolean isBuildCmd = wizardCmd.contains("build") || wizardCmd.contains("house")
                    || wizardCmd.contains("tower") || wizardCmd.contains("base") || wizardCmd.contains("castle")
                    || wizardCmd.contains("barn") || wizardCmd.contains("bridge") || wizardCmd.contains("wall")
                    || wizardCmd.contains("farm") || wizardCmd.contains("structure");
                // Either signal keeps admin and creative on and raises the wizard creative flag;
                // only a command that shows neither, such as kill zombies, is reverted immediately
                // here.
                if (host.getTasks().getBuildingSystem().isBuildingBlueprint() || isBuildCmd) {
                    // Build is async or building started -- keep admin+creative until tick() detects completion
                    host.setWizardCreativeActive(true);
                    host.debugLogChat("WIZARD_MODE: " + wizardName + " -- build started (async=" +
                        !host.getTasks().getBuildingSystem().isBuildingBlueprint() + "), creative stays on until complete");
                } else {
                    host.getAdmin().setAdminMode(false);
                    host.getTasks().getBuildingSystem().setCreativeMode(false);
                    host.debugLogChat("WIZARD_MODE: " + wizardName + " deactivated -- back to normal");
                }
            }
            // Returns whether or not the modes were reverted; the wizard text never continues down
            // the chain, because it has already been routed once through handleVoiceCommand.
            return;
        }

        // Silently ignore standalone numbers outside admin mode
        if (lower.matches("^\\d+$") && !host.getAdmin().isAdminMode()) {
            // A bare number such as 64 is dropped silently unless admin mode is on, in which case
            // it continues down the chain.
            return;
        }
        // Intercept exit-admin keywords before any command routing
        if (host.getAdmin().isAdminMode() && (
            lower.contains("exit admin") || lower.contains("exit god") ||
            lower.contains("disable admin") || lower.contains("disable god") ||
            lower.contains("leave admin") || lower.contains("leave god") ||
            lower.contains("deactivate admin") || lower.contains("deactivate god") ||
            lower.contains("turn off admin") || lower.contains("turn off god") ||
            lower.contains("admin mode off") || lower.contains("god mode off") ||
            lower.contains("admin off") || lower.contains("stop admin") ||
            lower.contains("discontinue admin") || lower.contains("end admin"))) {
            // Exit phrases are checked only while admin mode is on and before any other routing,
            // so they are never treated as commands; creative mode is switched off together with
            // admin.
            host.getAdmin().setAdminMode(false);
            host.getTasks().getBuildingSystem().setCreativeMode(false);
            // Auto-stop server monitor when exiting admin mode
            if (host.getAdmin().getServerMonitor().isMonitoring()) {
                // A running server monitor is stopped as part of leaving admin mode.
                host.getAdmin().getServerMonitor().stopMonitoring();
                host.debugLogChat("SERVER_MONITOR: Auto-stopped on admin mode exit");
            }
            host.showSpeech("Admin mode deactivated. Back to survival!", mc);
            host.debugLogChat("ADMIN_MODE: DEACTIVATED");
            return;
        }

        // Deferred command -- "when done kill spiders" / "when finished mine stone" / "afterwards craft pickaxe"
        if (lower.contains("when done") || lower.contains("when finished") || lower.contains("afterwards")
                || lower.contains("after that") || lower.contains("when she's done") || lower.contains("when shes done")
                || lower.contains("when you're done") || lower.contains("when youre done")
                || lower.contains("then after")) {
            // Extract the command after the deferred phrase
            String deferred = lower;
            // Each trigger found cuts the text after it, in list order, so with two triggers the
            // later cut applies to what the earlier one left: when done kill spiders becomes kill
            // spiders, and when done after that mine stone ends as mine stone.
            for (String trigger : new String[]{"when done", "when finished", "afterwards", "after that",
                    "when shes done", "when she's done", "when youre done", "when you're done", "then after"}) {
                int idx = deferred.indexOf(trigger);
                if (idx >= 0) deferred = deferred.substring(idx + trigger.length()).trim();
            }
            // Strip leading comma/period/space noise left from "when done, kill cows"
            deferred = deferred.replaceAll("^[,.]\\s*", "").trim();
            // Leading commas or periods are removed, and a remainder shorter than 3 characters is
            // not deferred; in that case the whole original text continues down the chain
            // unchanged.
            if (!deferred.isEmpty() && deferred.length() >= 3) {
                // The command is stored, not run, and the message ends here with an
                // acknowledgement.
                host.setDeferredCommand(deferred);
                host.debugLogChat("DEFERRED: Queued command for after task: '" + deferred + "'");
                host.showSpeech("Got it! I'll do that when I'm done.", mc);
                return;
            }
        }

        // Check food-shared follow-up -- "yes" / "sure" / "yes please" after Nova offered food
        TaskExecutor tasks = host.getTasks();
        CompanionEntity companion = host.getCompanion();
        // Food acceptance is checked only while the task executor reports a recent offer, and
        // before filler stripping, so yes please and yes must match the normalized text exactly.
        if (tasks != null && tasks.recentlyOfferedFood()) {
            String preFiller = lower.trim();
            boolean isFoodAccept = preFiller.equals("yes please") || preFiller.equals("yes") || preFiller.equals("sure")
                || preFiller.equals("yeah") || preFiller.equals("yep") || preFiller.equals("ok")
                || preFiller.equals("okay") || preFiller.equals("please")
                || preFiller.contains("give me food") || preFiller.contains("share food")
                || preFiller.contains("ill have some") || preFiller.contains("i'll have some")
                || preFiller.contains("give me some") || preFiller.contains("feed me")
                || preFiller.contains("yes i want") || preFiller.contains("yes i do")
                || preFiller.contains("hand it over") || preFiller.contains("gimme")
                || preFiller.contains("some food") || preFiller.contains("want some");
            if (isFoodAccept) {
                host.debugLogChat("FOOD_SHARE_ACCEPT: Player accepted food offer with '" + preFiller + "'");
                // The offer is cleared as soon as acceptance is recognized and before any
                // handover, so a failed handover does not leave the offer open for another yes.
                tasks.clearFoodOffer();
                // Give food to player
                if (tasks.getInventory().getTotalFoodCount() > 0) {
                    String food = tasks.getInventory().getBestFoodName();
                    // Only the first word of the best food name is used as the keyword, so cooked
                    // beef is requested as cooked; one item is asked for, and the speech uses the
                    // full name when one was found.
                    int given = tasks.giveItemsByKeyword(mc, food != null ? food.split(" ")[0] : "food", 1);
                    if (given > 0) {
                        host.showSpeech("Here, have some " + (food != null ? food : "food") + "!", mc);
                        tasks.incrementFoodShared();
                    } else {
                        host.showSpeech("I tried to share but couldn't hand it over — try getting closer!", mc);
                    }
                } else {
                    host.showSpeech("Sorry, I don't have any food left to share!", mc);
                }
                return; // Handled -- don't route "yes please" as a command
            }
            // If not accepting, fall through to normal routing (player may have changed topic)
        }

        // Detect negation patterns BEFORE stripping the "never" prefix.
        // "never pick" IS a stop command ("never pick any more wood" = stop gathering wood).
        boolean neverIsRealNegation = lower.startsWith("never ") && (
            // Venting patterns: "never do that again" / "never mind" / "never ever"
            lower.contains("never do that") || lower.contains("never again") ||
            lower.contains("never mind") || lower.contains("never ever") ||
            // "never make it dark" / "never make it night" / "never make it rain"
            lower.contains("never make it dark") || lower.contains("never make it night") ||
            lower.contains("never make it rain") ||
            // Absolute stops: "never stop" = real stop command
            lower.contains("never stop") ||
            // "never <verb>" -- real negation commands
            lower.contains("never pick") || lower.contains("never collect") ||
            lower.contains("never give") || lower.contains("never cook") ||
            lower.contains("never mine") || lower.contains("never chop") ||
            lower.contains("never build") || lower.contains("never find") ||
            lower.contains("never get") || lower.contains("never make") ||
            lower.contains("never craft") || lower.contains("never fight") ||
            lower.contains("never kill") || lower.contains("never attack") ||
            lower.contains("never follow") || lower.contains("never go") ||
            lower.contains("never come"));
        // A leading never counts as a real refusal only when followed by one of the listed
        // phrases, such as never mind or never go; the message then stops all tasks and ends.
        // Blacklist phrases like never pick up arrows were handled above, so never pick here
        // catches wordings like never pick any more wood.
        if (neverIsRealNegation) {
            NovaLogger.debugLog("NEGATION_DETECTED: '" + lower + "' — stopping all tasks and acknowledging");
            host.stopAllTasks();
            host.showSpeech("Got it, I won't!", mc); return;
        }

        // A leading "never" that isn't a real negation is treated as a mishearing of "nova"
        boolean neverIsNova = lower.startsWith("never ") && !neverIsRealNegation;

        // Strip sequence filler prefixes before routing
        String[] transitionPrefixes = {"now what? ", "now what ", "now then, ", "now then ",
            "ok so ", "okay so ", "alright so ", "now, ", "now "};
        // Only the first matching transition prefix is removed, and without a length check: ok so
        // mine iron becomes mine iron.
        for (String tp : transitionPrefixes) {
            if (lower.startsWith(tp)) { lower = lower.substring(tp.length()).trim(); break; }
        }
        String[] fillerPrefixes = {"okay cool ", "okay ", "ok ", "sure ", "yes ", "yeah ", "yep ",
            "alright ", "right ", "cool ", "so ", "well ", "hey ", "yo ", "um ", "hmm ", "please ",
            "nova "}; // "nova go to X" -> "go to X" (player sometimes prefixes command with name)
        // One pass walks the whole filler list in order, stripping every filler found at the
        // current start as long as at least 3 characters would remain, so okay nova mine iron
        // loses okay and then nova in the same pass. The guard keeps short replies intact: ok hi
        // stays ok hi.
        for (String filler : fillerPrefixes) {
            if (lower.startsWith(filler) && lower.length() - filler.length() >= 3) {
                lower = lower.substring(filler.length()).trim();
            }
        }
        // Strip one more layer of filler
        for (String filler : fillerPrefixes) {
            // The second pass catches fillers that were not at the start when their turn came:
            // nova okay mine iron loses nova in pass one, after okay had already been checked, and
            // okay in pass two.
            if (lower.startsWith(filler) && lower.length() - filler.length() >= 3) {
                lower = lower.substring(filler.length()).trim();
            }
        }

        // Only fix "never" at the start (sentence case) -- Whisper sometimes hears "nova" as "never"
        if (neverIsNova && lower.startsWith("never ")) {
            // The six characters of never and its space are removed only when the message began
            // with a never that was not a real refusal, so never dig a tunnel becomes dig a
            // tunnel; the flag set on the voice processor later lowers the confidence of the
            // spoken intent.
            lower = lower.substring(6).trim();
            host.getVoiceProcessor().setLastInputWasNeverFix(true);
        }

        // Fix trailing "gold or" -> "gold ore" (speech-to-text drops the "e")
        if (lower.endsWith(" or")) {
            // A trailing or after an ore word is read as a clipped ore: mine gold or has beforeOr
            // mine gold, which ends with gold, so the last two characters are replaced and the
            // text becomes mine gold ore. Text ending in or after any other word is left alone.
            String[] knownOres = {"gold", "iron", "diamond", "coal", "copper", "lapis", "redstone", "emerald"};
            String beforeOr = lower.substring(0, lower.length() - 3).trim();
            boolean oreWordBeforeOr = false;
            for (String ore : knownOres) { if (beforeOr.endsWith(ore)) { oreWordBeforeOr = true; break; } }
            if (oreWordBeforeOr) lower = lower.substring(0, lower.length() - 2) + "ore";
        }

        // ---- Raycast-Get: "get that/this" ----
        // ---- Vague-target commands resolved via crosshair raycast or lastMentionedItem ----
        // "get that / grab this / pick that up" -> raycast if entity targeted, else lastMentionedItem
        // "mine that / mine this / break that"  -> stopAllTasks() first, then target the looked-at block
        ContextTracker context = host.getContext();
        // These host objects are fetched once and shared by the later checks; the context tracker
        // is both read for fallbacks and written with whatever the player points at.
        MiningCommandState miningState = host.getMiningState();
        MemoryQueueManager memQueue = host.getMemQueue();
        String trimCmd = lower.trim();
        // A vague target is a fetch or dig verb followed by that or this at the very end,
        // optionally with me between, so get me that and dig this match the pattern, and pick that
        // up only through the explicit list. Get this block or chop that is not vague here and is
        // left for the get-this-block check below.
        boolean hasVagueTarget = trimCmd.matches(".*(get|grab|pick up|pick|fetch|bring|mine|break|dig|destroy)\\s+(me\\s+)?(that|this)\\s*$")
            || trimCmd.equals("get that") || trimCmd.equals("grab that") || trimCmd.equals("get this") || trimCmd.equals("grab this")
            || trimCmd.equals("pick that up") || trimCmd.equals("pick this up") || trimCmd.equals("get me that") || trimCmd.equals("get me this")
            || trimCmd.equals("mine that") || trimCmd.equals("mine this") || trimCmd.equals("break that") || trimCmd.equals("break this")
            || trimCmd.equals("dig that") || trimCmd.equals("dig this") || trimCmd.equals("destroy that") || trimCmd.equals("destroy this");
        // Mining-safety: "mine that" / "mine this" / "break that" / "dig this" = BLOCK intent
        // This prevents mining jobs from being routed to bring/pickup handler
        boolean isMineIntent = trimCmd.startsWith("mine ") || trimCmd.startsWith("break ")
            || trimCmd.startsWith("dig ") || trimCmd.startsWith("destroy ");
        // isMineIntent only looks at the leading verb, so mine, break, dig and destroy make a
        // block job, while get, grab, pick, fetch and bring make a fetch job. A vague request is
        // resolved from the crosshair first, then from the last mentioned item.
        if (hasVagueTarget) {
            // The raycast branches read the client through class_310.method_1551() instead of the
            // mc parameter and check field_1724 and field_1765 for null before using the hit.
            class_310 mcRef = class_310.method_1551();
            if (mcRef.field_1724 != null && mcRef.field_1765 != null) {
                class_239 hit = mcRef.field_1765;
                // A block hit counts only when its type is field_1332; a hit that is neither such
                // a block hit nor an entity hit matches no branch, so the text continues down the
                // chain unchanged.
                if (hit instanceof class_3965 bhr && mcRef.field_1765.method_17783() == class_239.class_240.field_1332) {
                    // Player is looking at a block -- use it as the mining/fetch target
                    net.minecraft.class_2338 targetBlock = bhr.method_17777();
                    net.minecraft.class_2680 state = mcRef.field_1687.method_8320(targetBlock);
                    // The block name comes from the block's toString with everything up to
                    // minecraft: and any closing braces or brackets removed, so a string such as
                    // Block{minecraft:stone} becomes stone.
                    String blockName = state.method_26204().toString().replaceAll(".*minecraft:", "").replace("}", "").replace("]", "").trim();
                    host.debugLogChat("RAYCAST_GET: Player looking at block '" + blockName + "' at " + targetBlock + " mineIntent=" + isMineIntent);
                    // The looked-at block becomes the last mentioned item, stamped with the
                    // current global tick, so a later get more or pick that up can resolve to it.
                    context.setLastMentionedItem(blockName);
                    context.setLastMentionedTick(tasks.getGlobalTick());
                    // Mine intent stops all tasks and passes the text unchanged to the combat
                    // handler's target command; any other verb becomes a bring request for the
                    // named block.
                    if (isMineIntent) {
                        // Mine intent: route to the target handler
                        host.stopAllTasks();
                        host.getCombatHandler().handleTargetCommand(lower, mcRef);
                    } else {
                        host.getItemHandler().handleBringTargetCommand(mcRef, blockName);
                    }
                    return;
                } else if (hit instanceof class_3966 ehr) {
                    // An entity hit with a null entity ends the message silently. The entity's
                    // name is stored as both the last mentioned item and mob, so later follow-ups
                    // can refer to it.
                    net.minecraft.class_1297 targetEntity = ehr.method_17782();
                    if (targetEntity == null) { return; }
                    String entityName = targetEntity.method_5864().method_35050();
                    host.debugLogChat("RAYCAST_GET: Player looking at entity '" + entityName + "'");
                    // Mining-safety: never mine/break entities -- fall through to item/mob handling
                    context.setLastMentionedItem(entityName);
                    context.setLastMentionedMob(entityName);
                    context.setLastMentionedTick(tasks.getGlobalTick());
                    // Check if it's an ItemEntity (dropped item on ground)
                    if (targetEntity instanceof net.minecraft.class_1542) {
                        host.debugLogChat("RAYCAST_GET: Target is ItemEntity -- navigating to pick up");
                        host.stopAllTasks();
                        // A dropped item is reached by navigating to its block position after
                        // stopping all tasks; the branch returns without rewriting the text.
                        tasks.startNavigateTo(targetEntity.method_24515().method_10263(), targetEntity.method_24515().method_10264(), targetEntity.method_24515().method_10260());
                        host.showSpeech("Picking that up!", mcRef);
                        return;
                    }
                    // Treat as mob target -- route as "kill <entity>"
                    lower = "kill " + entityName;
                    // Any other entity turns the request into kill plus its name, so get that
                    // while looking at a cow continues as kill cow; the identify, chest and other
                    // raycast checks below do not match that text, so it goes on toward flag
                    // classification.
                    host.debugLogChat("RAYCAST_GET: Rewritten command -> '" + lower + "'");
                    HudMessageManager.addHudMessage("[Raycast: \"" + lower + "\"]", HudMessageManager.MessageType.STATUS);
                    // Fall through to normal processing
                }
            } else {
                // No crosshair target -- fall back to lastMentionedItem
                if (context.getLastMentionedItem() != null) {
                    // Without a player or hit result the context memory is the fallback: with
                    // oak_log as the last mentioned item, the text becomes get oak_log and
                    // continues down the chain, with a HUD note showing the rewrite.
                    host.debugLogChat("RAYCAST_GET: No crosshair target, using lastMentionedItem='" + context.getLastMentionedItem() + "'");
                    lower = "get " + context.getLastMentionedItem();
                    HudMessageManager.addHudMessage("[Memory: \"" + lower + "\"]", HudMessageManager.MessageType.STATUS);
                    // Fall through to normal processing
                } else {
                    // No crosshair and no memory -- ask for clarification
                    host.showSpeech("What do you want me to get? Look at it or tell me the item name!", class_310.method_1551());
                    // With neither a target nor a remembered item, the player is asked to look at
                    // something or name it, and nothing runs.
                    return;
                }
            }
        }

        // ---- Raycast-Identify: "what is that?" / "what's that" ----
        // Raycasts the crosshair and reports the block or entity name.
        String trimCmd1 = lower.trim();
        // Identification phrases are matched by exact equality, so what is that matches but what
        // is that over there does not; only what am i looking at is a contains test.
        boolean isIdentifyCmd = trimCmd1.equals("what is that") || trimCmd1.equals("what's that")
            || trimCmd1.equals("what is this") || trimCmd1.equals("what's this")
            || trimCmd1.contains("what am i looking at") || trimCmd1.equals("identify that")
            || trimCmd1.equals("identify this") || trimCmd1.equals("what block is that")
            || trimCmd1.equals("what block is this") || trimCmd1.equals("what is that block")
            || trimCmd1.equals("what is that thing");
        // Every identify request returns from this block: a block or entity hit is named aloud,
        // and anything else gets the look-at-something reply below.
        if (isIdentifyCmd) {
            class_310 mcRef = class_310.method_1551();
            if (mcRef.field_1724 != null && mcRef.field_1765 != null) {
                class_239 hit = mcRef.field_1765;
                if (hit instanceof class_3965 bhr && mcRef.field_1765.method_17783() == class_239.class_240.field_1332) {
                    net.minecraft.class_2338 targetBlock = bhr.method_17777();
                    net.minecraft.class_2680 state = mcRef.field_1687.method_8320(targetBlock);
                    String blockName = state.method_26204().toString().replaceAll(".*minecraft:", "").replace("}", "").replace("]", "").trim();
                    // Underscores become spaces for speech only; the underscored name, such as
                    // dark_oak_log, is what goes into the context tracker.
                    String displayName = blockName.replace("_", " ");
                    host.debugLogChat("RAYCAST_ID: Player looking at block '" + blockName + "' at " + targetBlock);
                    context.setLastMentionedItem(blockName);
                    context.setLastMentionedTick(tasks.getGlobalTick());
                    host.showSpeech("That's " + displayName + "!", mcRef);
                    return;
                } else if (hit instanceof class_3966 ehr) {
                    net.minecraft.class_1297 targetEntity = ehr.method_17782();
                    if (targetEntity == null) { return; }
                    String entityName = targetEntity.method_5864().method_35050();
                    String displayName = entityName.replace("_", " ");
                    // Show item name for dropped items
                    if (targetEntity instanceof net.minecraft.class_1542 itemEntity) {
                        // For a dropped item the spoken name is the held item's name rather than
                        // the entity type, with underscores turned into spaces; the context
                        // tracker still stores the entity name.
                        String itemName = itemEntity.method_6983().method_7909().toString().replace("_", " ");
                        displayName = itemName;
                    }
                    host.debugLogChat("RAYCAST_ID: Player looking at entity '" + entityName + "'");
                    context.setLastMentionedItem(entityName);
                    context.setLastMentionedMob(entityName);
                    context.setLastMentionedTick(tasks.getGlobalTick());
                    host.showSpeech("That's a " + displayName + "!", mcRef);
                    return;
                }
            }
            host.showSpeech("I can't tell -- look at something!", class_310.method_1551());
            return;
        }

        // ---- Raycast-Chest: "what's in that chest?" / "check that chest" ----
        // Raycasts to find a container block, reads its inventory contents, and displays them.
        String trimCmd2 = lower.trim();
        // Mostly contains tests, so check that chest please still matches; check chest and read
        // chest need the exact text.
        boolean isChestCmd = trimCmd2.contains("what's in that chest") || trimCmd2.contains("whats in that chest")
            || trimCmd2.contains("check that chest") || trimCmd2.contains("open that chest")
            || trimCmd2.contains("what's in there") || trimCmd2.contains("whats in there")
            || trimCmd2.contains("look in that chest")
            || trimCmd2.contains("check that barrel") || trimCmd2.contains("what's in that barrel")
            || trimCmd2.contains("whats in that barrel")
            || trimCmd2.contains("check that container") || trimCmd2.contains("what's in that container")
            || trimCmd2.equals("check chest") || trimCmd2.equals("read chest")
            || trimCmd2.contains("what's in the chest") || trimCmd2.contains("whats in the chest");
        if (isChestCmd) {
            class_310 mcRef = class_310.method_1551();
            if (mcRef.field_1724 != null && mcRef.field_1765 != null
                    && mcRef.field_1765 instanceof class_3965 bhr && mcRef.field_1765.method_17783() == class_239.class_240.field_1332) {
                net.minecraft.class_2338 targetBlock = bhr.method_17777();
                net.minecraft.class_2680 state = mcRef.field_1687.method_8320(targetBlock);
                // The container test is a substring check on the lowercased block toString, so any
                // block whose name includes chest, barrel, shulker_box, dispenser, dropper or
                // hopper qualifies, trapped and ender chests included.
                String blockId = state.method_26204().toString().toLowerCase();
                host.debugLogChat("RAYCAST_CHEST: Player looking at '" + blockId + "' at " + targetBlock);
                // Check if block is a container (chest, barrel, shulker, dispenser, etc.)
                boolean isContainer = blockId.contains("chest") || blockId.contains("barrel")
                    || blockId.contains("shulker_box") || blockId.contains("dispenser")
                    || blockId.contains("dropper") || blockId.contains("hopper");
                if (isContainer) {
                    // Contents are read from the block entity in the client world; only a block
                    // entity that is a class_1263 is iterated, and any other result, null
                    // included, goes to the cannot-read replies.
                    net.minecraft.class_2586 be = mcRef.field_1687.method_8321(targetBlock);
                    // Read inventory contents if it implements Inventory interface
                    if (be instanceof net.minecraft.class_1263 containerInv) {
                        java.util.List<String> items = new java.util.ArrayList<>();
                        int totalItems = 0;
                        int totalItemCount = 0;
                        // Every slot is visited and only non-empty stacks are listed as count x
                        // name; totalItems counts those stacks, so two slots of the same item add
                        // 2, while totalItemCount sums their sizes.
                        for (int i = 0; i < containerInv.method_5439(); i++) {
                            net.minecraft.class_1799 stack = containerInv.method_5438(i);
                            if (!stack.method_7960()) {
                                String itemName = stack.method_7909().toString().replace("_", " ");
                                items.add(stack.method_7947() + "x " + itemName);
                                totalItems++;
                                totalItemCount += stack.method_7947();
                            }
                        }
                        host.debugLogChat("CHEST_READ: Read chest at " + targetBlock + " with " + totalItems + " item types (" + totalItemCount + " total items)");
                        if (items.isEmpty()) {
                            String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                            HudMessageManager.addHudMessage(cName + ": That container is empty!", HudMessageManager.MessageType.SPOKEN);
                            host.showSpeech("It's empty!", mcRef);
                        } else {
                            String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                            // At most 10 entries are read out: with 13 non-empty stacks the first
                            // 10 are joined with commas, followed by , and 3 more items.
                            int showCount = Math.min(items.size(), 10);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < showCount; i++) {
                                if (i > 0) sb.append(", ");
                                sb.append(items.get(i));
                            }
                            if (items.size() > 10) sb.append(", and ").append(items.size() - 10).append(" more items");
                            HudMessageManager.addHudMessage(cName + ": That container has: " + sb.toString(), HudMessageManager.MessageType.SPOKEN);
                            host.showSpeech("Found " + totalItems + " item types!", mcRef);
                        }
                    } else {
                        // No readable Inventory block entity -- on multiplayer the server doesn't share contents
                        if (mcRef.method_1558() != null) {
                            // When method_1558() is non-null the reply says the server does not
                            // share container data; otherwise a generic cannot-read reply is
                            // given. Both paths end the message.
                            String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                            HudMessageManager.addHudMessage(cName + ": I can't read chests on servers -- the server doesn't share container data with me. Try opening it yourself!", HudMessageManager.MessageType.SPOKEN);
                            host.showSpeech("Can't read chests on servers!", mcRef);
                            host.debugLogChat("CHEST_READ: Can't read chest at " + targetBlock + " -- multiplayer server, block entity not synced");
                        } else {
                            String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                            HudMessageManager.addHudMessage(cName + ": I can see it's a container, but I can't read its contents from here. Try opening it!", HudMessageManager.MessageType.SPOKEN);
                            host.showSpeech("Can't read it from here!", mcRef);
                            host.debugLogChat("CHEST_READ: Block entity at " + targetBlock + " is not an Inventory instance");
                        }
                    }
                } else {
                    String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                    HudMessageManager.addHudMessage(cName + ": That's not a container!", HudMessageManager.MessageType.SPOKEN);
                    host.showSpeech("That's not a container!", mcRef);
                }
            } else {
                host.showSpeech("Look at a chest or container!", class_310.method_1551());
            }
            // Every chest request ends here, whether or not a container was found or read.
            return;
        }

        // ---- CoreProtect block history ----
        // "who placed that" / "who built that" / "who broke that" / "block history"
        // Queries the connected server's block-history API on port 8585
        String trimCmd3 = lower.trim();
        // Block-history requests include inspect and stop inspect as exact phrases; the rest are
        // substring tests such as who placed or block history.
        boolean isCoreProtectCmd = trimCmd3.contains("who placed") || trimCmd3.contains("who built")
            || trimCmd3.contains("who broke") || trimCmd3.contains("block history")
            || trimCmd3.contains("who griefed") || trimCmd3.contains("check block history")
            || trimCmd3.equals("inspect") || trimCmd3.equals("stop inspect");
        if (isCoreProtectCmd) {
            class_310 mcRef = class_310.method_1551();
            String cName = com.priviza.client.PriviZaClient.cfg().companionName;
            // A hit of type field_1332 is cast to class_3965 directly, the same way the other
            // raycast checks treat that type.
            if (mcRef.field_1765 != null && mcRef.field_1765.method_17783() == class_239.class_240.field_1332) {
                net.minecraft.class_3965 bhr = (net.minecraft.class_3965) mcRef.field_1765;
                net.minecraft.class_2338 pos = bhr.method_17777();
                // The spoken name is the block's translated display name, or the word block when
                // field_1687 is null; the coordinates are copied into ints before the background
                // task starts.
                String blockName = mcRef.field_1687 != null
                    ? mcRef.field_1687.method_8320(pos).method_26204().method_9518().getString()
                    : "block";
                int bx = pos.method_10263(), by = pos.method_10264(), bz = pos.method_10260();
                // Get current server IP from connection (works for any server)
                String serverHost = "localhost";
                if (mcRef.method_1558() != null) {
                    String addr = mcRef.method_1558().field_3761;
                    // The host part of field_3761 is the text before the first colon, so a value
                    // such as somehost:25565 yields somehost; without a connection the host stays
                    // localhost.
                    serverHost = addr.contains(":") ? addr.split(":")[0] : addr;
                }
                String worldName = "";
                if (mcRef.field_1687 != null) {
                    // The world parameter follows the dimension path: a path containing nether
                    // sends world_nether, one containing end sends world_the_end, and any other
                    // dimension sends no world parameter.
                    String dimKey = mcRef.field_1687.method_27983().method_29177().method_12832();
                    if (dimKey.contains("nether")) worldName = "world_nether";
                    else if (dimKey.contains("end")) worldName = "world_the_end";
                }
                host.showSpeech("Let me check that " + blockName + "...", mcRef);
                // Effectively final copies of the host, world and name are made so the background
                // lambda can capture them.
                String cpHost = serverHost;
                String world = worldName;
                String bName = blockName;
                java.net.http.HttpClient httpClient = host.getSharedHttpClient();
                // The lookup runs through CompletableFuture.runAsync, off the calling thread, and
                // every reply is posted back with mcRef.execute so speech is shown from the client
                // thread.
                java.util.concurrent.CompletableFuture.runAsync(() -> {
                    try {
                        // The system property priviza.blockhistory.url overrides the base address;
                        // the default is the connected server host on port 8585, with the block
                        // coordinates and the optional world appended as query parameters.
                        String url = System.getProperty("priviza.blockhistory.url", "http://" + cpHost + ":8585") + "/api/block-lookup?x=" + bx + "&y=" + by + "&z=" + bz +
                            (world.isEmpty() ? "" : "&world=" + world);
                        // Current player UUID for the X-Player-UUID header
                        String playerUuid = "";
                        class_310 mcUuid = class_310.method_1551();
                        if (mcUuid != null && mcUuid.field_1724 != null) {
                            // The player UUID for the header is read on the background thread and
                            // stays empty when there is no client player.
                            playerUuid = mcUuid.field_1724.method_5845();
                        }
                        // The request carries the configured sync API key, or an empty value when
                        // none is set, and times out after 5 seconds, the figure used in the
                        // timeout reply below.
                        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder()
                            .uri(java.net.URI.create(url))
                            .header("X-Api-Key", PriviZaClient.config.syncApiKey != null ? PriviZaClient.config.syncApiKey : "")
                            .header("X-Player-UUID", playerUuid)
                            .timeout(java.time.Duration.ofSeconds(5)).GET().build();
                        java.net.http.HttpResponse<String> resp = httpClient.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
                        String body = resp.body();
                        int status = resp.statusCode();
                        // Only the first 200 characters of the body are logged, followed by an
                        // ellipsis, to keep the log line short.
                        String bodyPreview = body == null ? "(null)" : (body.length() > 200 ? body.substring(0, 200) + "\u2026" : body);
                        NovaLogger.debugLog("BLOCK_LOOKUP: HTTP " + status + " url=" + url + " body=" + bodyPreview);
                        // Replies follow a fixed order of plain substring tests on the raw body:
                        // authorization failure first, then an unavailable service, then a natural
                        // block, then a results array. The body is not parsed as JSON, so a body
                        // matching several tests gets the earliest reply.
                        if (status == 401 || status == 403 || body.contains("\"error\":\"Unauthorized\"")) {
                            // Auth failed -- syncApiKey is wrong or not configured
                            mcRef.execute(() -> host.showSpeech("I can't check block history — the server's API key isn't set. Open the G-menu and paste your syncApiKey!", mcRef));
                        } else if (body.contains("\"available\":false")) {
                            mcRef.execute(() -> host.showSpeech("This server doesn't have CoreProtect, I can't check block history here.", mcRef));
                        } else if (body.contains("\"natural\":true")) {
                            mcRef.execute(() -> host.showSpeech("That " + bName + " looks natural, nobody placed it.", mcRef));
                        } else if (body.contains("\"results\":[")) {
                            // Parse minimal fields manually
                            String player = "someone";
                            // Each field is found by the length of its key text: the player and
                            // action keys are 10 characters including quotes and colon, timestamp
                            // is 12, and each value runs to the next quote or closing brace. If
                            // any lookup throws, fields not yet assigned keep their defaults of
                            // someone, placed and 0.
                            String action = "placed";
                            String timestamp = "0";
                            try {
                                int pi = body.indexOf("\"player\":\"") + 10;
                                player = body.substring(pi, body.indexOf("\"", pi));
                                int ai = body.indexOf("\"action\":\"") + 10;
                                action = body.substring(ai, body.indexOf("\"", ai));
                                int ti = body.indexOf("\"timestamp\":") + 12;
                                String ts = body.substring(ti, body.indexOf("}", ti));
                                timestamp = ts.trim();
                            } catch (Exception ignored) {}
                            // Format timestamp as relative time (e.g. "2 hours ago", "3 days ago")
                            String timeAgo = "some time ago";
                            try {
                                // The timestamp is read as epoch seconds and bucketed by integer
                                // division: a difference of 90 seconds gives 1 minutes ago, 7200
                                // gives 2 hours ago and 259200 gives 3 days ago. A timestamp that
                                // does not parse leaves some time ago.
                                long epochSec = Long.parseLong(timestamp);
                                long diffSec = (System.currentTimeMillis() / 1000) - epochSec;
                                if (diffSec < 60) timeAgo = "just now";
                                else if (diffSec < 3600) timeAgo = (diffSec / 60) + " minutes ago";
                                else if (diffSec < 86400) timeAgo = (diffSec / 3600) + " hours ago";
                                else timeAgo = (diffSec / 86400) + " days ago";
                            } catch (Exception ignored) {}
                            final String fPlayer = player;
                            final String fAction = action;
                            final String fTime = timeAgo;
                            mcRef.execute(() -> {
                                // Only an action equal to placed produces a placed-by sentence;
                                // any other action text is reported as a block broken at this
                                // spot.
                                if ("placed".equals(fAction)) {
                                    host.showSpeech("That " + bName + " was placed by " + fPlayer + " " + fTime + ".", mcRef);
                                } else {
                                    host.showSpeech(fPlayer + " broke a block here " + fTime + ".", mcRef);
                                }
                            });
                        } else {
                            // Unexpected body -- surface a diagnostic instead of a silent no-op
                            int fStatus = status;
                            // Any other body is reported with its HTTP status so the player can
                            // look in the log, where the body preview was written.
                            mcRef.execute(() -> host.showSpeech("I got a weird response from the server (HTTP " + fStatus + ") — check the Nova log for details.", mcRef));
                        }
                    } catch (java.net.ConnectException ce) {
                        // Connection failures and timeouts are caught before the generic
                        // Exception, as Java requires for subclasses, each with its own log line
                        // and reply.
                        NovaLogger.debugLog("BLOCK_LOOKUP: ConnectException — " + ce.getMessage());
                        mcRef.execute(() -> host.showSpeech("I can't reach the server's block-history API — is port 8585 open?", mcRef));
                    } catch (java.net.http.HttpTimeoutException te) {
                        NovaLogger.debugLog("BLOCK_LOOKUP: Timeout after 5s");
                        mcRef.execute(() -> host.showSpeech("Block-history check timed out after 5 seconds — server might be lagging.", mcRef));
                    } catch (Exception e) {
                        NovaLogger.debugLog("BLOCK_LOOKUP: " + e.getClass().getSimpleName() + " — " + e.getMessage());
                        mcRef.execute(() -> host.showSpeech("Couldn't check that block, sorry!", mcRef));
                    }
                });
            } else {
                // Without a block hit the player is asked to look at a block, and no request is
                // sent.
                host.showSpeech("Look at a block and ask me again!", class_310.method_1551());
            }
            return;
        }

        // ---- Get-This-Block: "get me this block" / "get this block" -- mine the looked-at block ----
        // Raycasts to find the crosshair block; chops it if it's a log, otherwise mines it.
        // Guard against negated commands ("don't get me this block" must NOT trigger)
        String trimCmd4 = lower.trim();
        // Leading negations such as dont, do not and never disable this check even when the rest
        // matches exactly, so dont get me this block falls through instead of mining.
        boolean isGetThisNegated = trimCmd4.startsWith("dont ") || trimCmd4.startsWith("don't ")
            || trimCmd4.startsWith("do not ") || trimCmd4.startsWith("never ");
        // Exact phrases only; mine that, break this and get me that also appear in the
        // vague-target list above and are claimed there whenever a player and a block hit exist,
        // so this check mainly serves get this block, chop that and gather this.
        boolean isGetThisBlockCmd = !isGetThisNegated && (trimCmd4.equals("get me this block") || trimCmd4.equals("get this block")
            || trimCmd4.equals("get me that block") || trimCmd4.equals("get that block")
            || trimCmd4.equals("get me this") || trimCmd4.equals("get me that")
            || trimCmd4.equals("mine this block") || trimCmd4.equals("mine this")
            || trimCmd4.equals("mine that block") || trimCmd4.equals("mine that")
            || trimCmd4.equals("chop this block") || trimCmd4.equals("chop this")
            || trimCmd4.equals("chop that block") || trimCmd4.equals("chop that")
            || trimCmd4.equals("break this block") || trimCmd4.equals("break this")
            || trimCmd4.equals("break that block") || trimCmd4.equals("break that")
            || trimCmd4.equals("grab this block") || trimCmd4.equals("grab that block")
            || trimCmd4.equals("gather this") || trimCmd4.equals("gather that"));
        if (isGetThisBlockCmd) {
            class_310 mcRef = class_310.method_1551();
            // Missing or non-block hits and a null field_1687 each end the message with a prompt;
            // only after both checks is the hit cast and the block state read.
            if (mcRef.field_1765 == null || mcRef.field_1765.method_17783() != class_239.class_240.field_1332) {
                host.showSpeech("Look at a block and ask me again!", mcRef);
                return;
            }
            // Null world guard to prevent crash
            if (mcRef.field_1687 == null) {
                host.showSpeech("Can't see the world right now — try again in a sec!", mcRef);
                return;
            }
            net.minecraft.class_3965 bhr = (net.minecraft.class_3965) mcRef.field_1765;
            net.minecraft.class_2338 pos = bhr.method_17777();
            net.minecraft.class_2680 state = mcRef.field_1687.method_8320(pos);
            String blockName = state.method_26204().method_9518().getString();
            // regPath is the path taken from class_7923.field_41175 for this block and is what the
            // log test matches on; blockName is the display text used only in speech.
            String regPath = net.minecraft.class_7923.field_41175.method_10221(state.method_26204()).method_12832();
            // Check if it's a log block -- suffix covers _log, _wood, _stem, _hyphae + special cases
            boolean isLog = regPath.endsWith("_log") || regPath.endsWith("_wood") ||
                regPath.endsWith("_stem") || regPath.endsWith("_hyphae") ||
                regPath.equals("mangrove_roots") || regPath.equals("muddy_mangrove_roots");
            // If TaskExecutor is not yet initialized, bail out gracefully instead of NPE.
            TaskExecutor te = host.getTasks();
            // Without a task executor the player is told it is not ready and nothing is started.
            if (te == null) {
                host.showSpeech("Nova isn't ready yet!", mcRef);
                return;
            }
            NovaLogger.debugLog("GET_THIS_BLOCK: " + regPath + " @ " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260() + " isLog=" + isLog);
            if (isLog) {
                // Log-like blocks such as oak_log, crimson_stem or mangrove_roots are felled with
                // mineSpecificTree at that position; any other block is set as the mining target
                // and the mode is switched to MINING through setModeRaw.
                te.mineSpecificTree(pos, mcRef);
                host.showSpeech("On it — chopping that " + blockName + "!", mcRef);
            } else {
                // Start mining the exact block directly
                if (te.getMiningSystem() != null) {
                    te.getMiningSystem().setMiningTarget(pos);
                    te.setModeRaw(BehaviorMode.MINING);
                    host.showSpeech("On it — mining that " + blockName + "!", mcRef);
                } else {
                    host.showSpeech("Mining system isn't loaded right now!", mcRef);
                }
            }
            return;
        }

        // ---- Raycast-Navigate: "go there" / "go to that" / "walk there" ----
        // If the player is looking at a block, navigate Nova to that block position.
        // Distinct from the existing "go to X" handler which takes named locations.
        String trimCmd5 = lower.trim();
        // Exact go-there phrases only; go to the village does not match and continues down the
        // chain.
        boolean isGoThereCmd = trimCmd5.equals("go there") || trimCmd5.equals("go to that")
            || trimCmd5.equals("walk there") || trimCmd5.equals("go to that spot")
            || trimCmd5.equals("go to that block") || trimCmd5.equals("head there")
            || trimCmd5.equals("head over there") || trimCmd5.equals("go over there")
            || trimCmd5.equals("walk over there") || trimCmd5.equals("run there")
            || trimCmd5.equals("run over there") || trimCmd5.equals("move there")
            || trimCmd5.equals("go to where i'm looking") || trimCmd5.equals("go to that position");
        // A recently found structure takes priority: when navigateToLastFoundStructure returns
        // true the message ends before the crosshair is consulted.
        if (isGoThereCmd) {
            // If a structure was found recently, navigate to it instead of just the crosshair block.
            if (tasks != null && tasks.navigateToLastFoundStructure(mc)) { return; }
            class_310 mcRef = class_310.method_1551();
            if (mcRef.field_1724 != null && mcRef.field_1765 != null && mcRef.field_1765.method_17783() == class_239.class_240.field_1332) {
                net.minecraft.class_2338 targetBlock = ((net.minecraft.class_3965) mcRef.field_1765).method_17777();
                host.debugLogChat("RAYCAST_GO: Player looking at " + targetBlock + " -- navigating Nova there");
                host.stopAllTasks();
                // For a block hit the target is one above the block so the companion stands on it:
                // a block at y 63 sends it to y 64. All tasks are stopped before navigation
                // starts.
                tasks.startNavigateTo(targetBlock.method_10263(), targetBlock.method_10264() + 1, targetBlock.method_10260());
                host.showSpeech(host.pickSpeech(SpeechManager.SPEECH_FOLLOW), mcRef);
            } else if (mcRef.field_1724 != null && mcRef.field_1765 != null
                    && mcRef.field_1765 instanceof net.minecraft.class_3966 ehr) {
                // "go there" while looking at an entity -- navigate to entity's position
                net.minecraft.class_1297 targetEntity = ehr.method_17782();
                // An entity hit navigates to the entity's block position without the +1, after a
                // null check that ends the message silently.
                if (targetEntity == null) { return; }
                net.minecraft.class_2338 entityPos = targetEntity.method_24515();
                host.debugLogChat("RAYCAST_GO: Player looking at entity " + targetEntity.method_5864().method_35050() + " at " + entityPos + " -- navigating");
                host.stopAllTasks();
                tasks.startNavigateTo(entityPos.method_10263(), entityPos.method_10264(), entityPos.method_10260());
                host.showSpeech("Heading to that " + targetEntity.method_5864().method_35050().replace("_", " ") + "!", mcRef);
            } else {
                host.showSpeech("Look at where you want me to go!", class_310.method_1551());
            }
            return;
        }

        // ---- Context memory checks BEFORE command routing ----
        // Check for context expiry
        context.checkContextExpiry();

                // ---- Context Memory -- resolve ambiguous references ----
        String trimCmd6 = lower.trim();
        // checkContextExpiry is called on the tracker immediately before these lookups. Only one
        // branch of the else-if chain below applies per message, and each rewrites lower into an
        // explicit command.
        boolean memoryResolved = false;
        // "get more" / "more of that" / "get more of those"
        if (trimCmd6.matches("^get\\s+more(\\s+of\\s+(that|those|them|it))?\\s*$") || trimCmd6.matches("^more\\s+of\\s+(that|those|them|it)\\s*$")) {
            // get more and more of those need a last mentioned item; without one the player is
            // asked for a name and the message ends, otherwise get oak_log, for instance, replaces
            // the text.
            if (context.getLastMentionedItem() == null) { host.showSpeech("What do you want me to get? Tell me the item name!", class_310.method_1551()); return; }
            lower = "get " + context.getLastMentionedItem();
            host.debugLogChat("CONTEXT: resolved 'more of that' -> '" + context.getLastMentionedItem() + "'");
            memoryResolved = true;
        // "drop it" / "give me that" / "hand it over" / "give me it" / "hand that over" / "toss it"
        } else if ((trimCmd6.equals("drop it") || trimCmd6.equals("give me that") || trimCmd6.equals("hand it over") || trimCmd6.equals("give me it") || trimCmd6.equals("hand that over") || trimCmd6.equals("toss it")) && (context.getLastMentionedItem() != null || context.getLastActionItem() != null)) {
            // The last action item wins over the last mentioned item, and the verb is the first
            // word of the phrase: with cobblestone as last action item, toss it becomes toss
            // cobblestone and give me that becomes give cobblestone.
            String resolvedItem = context.getLastActionItem() != null ? context.getLastActionItem() : context.getLastMentionedItem();
            lower = trimCmd6.split("\\s+")[0] + " " + resolvedItem;
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (item='" + resolvedItem + "')");
            memoryResolved = true;
        // "pick that up" / "pick it up" / "pick those up" / "pick them up"
        } else if ((trimCmd6.equals("pick that up") || trimCmd6.equals("pick it up") || trimCmd6.equals("pick those up") || trimCmd6.equals("pick them up")) && context.getLastMentionedItem() != null) {
            lower = "pick up " + context.getLastMentionedItem();
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (item='" + context.getLastMentionedItem() + "')");
            memoryResolved = true;
        // "craft another" / "craft another one" / "make another"
        } else if (trimCmd6.matches("^(craft|make|create)\\s+another(\\s+one)?\\s*$") && context.getLastMentionedItem() != null) {
            // another resolves to exactly one: craft another one with torch remembered becomes
            // craft 1 torch.
            lower = trimCmd6.split("\\s+")[0] + " 1 " + context.getLastMentionedItem();
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (item='" + context.getLastMentionedItem() + "')");
            memoryResolved = true;
        // "kill another" / "kill another one" / "attack them" / "fight those"
        } else if (trimCmd6.matches("^(kill|attack|fight|slay|shoot)\\s+(another(\\s+one)?|one\\s+more|them|those)\\s*$") && context.getLastMentionedMob() != null) {
            // Follow-up attacks always become kill whatever verb was used: shoot them with zombie
            // remembered becomes kill zombie.
            lower = "kill " + context.getLastMentionedMob();
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (mob='" + context.getLastMentionedMob() + "')");
            memoryResolved = true;
        // "kill it" / "attack that" / "fight this"
        } else if (trimCmd6.matches("^(kill|attack|fight|slay|shoot)\\s+(it|that|this)\\s*$") && context.getLastMentionedMob() != null) {
            lower = "kill " + context.getLastMentionedMob();
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (mob='" + context.getLastMentionedMob() + "')");
            memoryResolved = true;
        // "do it again" / "do that again" / "again" -- repeat the last kill
        } else if ((trimCmd6.equals("do it again") || trimCmd6.equals("do that again") || trimCmd6.equals("again")) && context.getLastMentionedAction() != null && context.getLastMentionedAction().equals("kill") && context.getLastMentionedMob() != null) {
            // Repeating applies here only when the last mentioned action was kill; otherwise again
            // is left for the action follow-ups below.
            lower = "kill " + context.getLastMentionedMob();
            host.debugLogChat("CONTEXT: resolved '" + trimCmd6 + "' -> '" + lower + "' (repeat kill mob='" + context.getLastMentionedMob() + "')");
            memoryResolved = true;
        }
        // The HUD note shows the rewritten command so the player sees what an ambiguous phrase
        // turned into.
        if (memoryResolved) { HudMessageManager.addHudMessage("[Memory: \"" + lower + "\"]", HudMessageManager.MessageType.STATUS); }

        // ---- Context for follow-ups ("more", "again", "do it again") ----

        MissionManager missionManager = host.getMissionManager();
        CraftCommandHandler craftHandler = host.getCraftHandler();
        // A second layer of follow-ups needs a last action item and a positive last action tick.
        // Its branches form one else-if chain, and the verb defaults to craft when no last action
        // type is stored.
        if (context.getLastActionItem() != null && context.getLastActionTick() > 0) {
            String stripped = lower.trim();
            boolean resolved = false;
            // "5" alone -> "craft 5 [lastItem]"
            if (stripped.matches("^\\d+$")) {
                int num = Integer.parseInt(stripped);
                // A bare number fills in the last action: 5 after crafting torches becomes craft 5
                // torch.
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " " + num + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (number only, filled from context)");
                resolved = true;
            }
            // "make 5" / "craft 3" -> "make 5 [lastItem]"
            else if (stripped.matches("^(make|craft|create|build|smelt)\\s+\\d+\\s*$")) {
                // A verb and number without an item get the last item appended, keeping the
                // player's verb: make 3 becomes make 3 torch.
                lower = stripped + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (action+number, added last item)");
                resolved = true;
            }
            // "do 5 more" -> use last item with given count
            else if (stripped.matches("^(do\\s+)?\\d+\\s+more\\s*$") || stripped.matches("^another\\s+\\d+\\s*$")) {
                // All non-digits are stripped to get the count, so do 5 more gives 5 and another
                // 12 gives 12.
                String numStr = stripped.replaceAll("[^0-9]", "");
                int num = numStr.isEmpty() ? 1 : Integer.parseInt(numStr);
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " " + num + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (N more)");
                resolved = true;
            }
            // "do some more" / "make some more" / "some more" -- repeat last action
            else if (stripped.matches("^(do\\s+|make\\s+|get\\s+)?some\\s*more\\s*$") ||
                     stripped.matches("^(do\\s+|make\\s+|get\\s+)?more\\s*$")) {
                // some more or more repeats the last count, or 8 when no positive count was
                // stored: with a stored count of 0 and item torch the text becomes craft 8 torch.
                int defaultCount = context.getLastActionCount() > 0 ? context.getLastActionCount() : 8;
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " " + defaultCount + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (more = repeat with " + defaultCount + ")");
                resolved = true;
            }
            // "again" / "one more time" / "repeat" / "do that again"
            else if (stripped.matches("^(do\\s+it\\s+)?again\\s*$") || stripped.contains("one more time") ||
                     stripped.equals("repeat") || stripped.equals("do that again")) {
                // again, repeat and one more time reuse the last count like more does, but default
                // to 1 instead of 8.
                int cnt = context.getLastActionCount() > 0 ? context.getLastActionCount() : 1;
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " " + cnt + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (again)");
                resolved = true;
            }
            // "one" / "just one"
            else if (stripped.matches("^(make|craft|create)\\s+one\\s*$") || stripped.equals("just one") || stripped.equals("one")) {
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " 1 " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (one = 1x last item)");
                resolved = true;
            }
            // "drop it" / "give it" / "throw it" / "toss it"
            else if (stripped.matches("^(drop|give|throw|toss)\\s+it\\s*$")) {
                // drop it with a last action item was already rewritten by the context chain
                // above, so this branch is mainly reached by give it, throw it and toss it.
                String verb = stripped.split("\\s+")[0];
                lower = verb + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (it = last item)");
                resolved = true;
            }
            // "craft it" / "mine it" / "smelt it" / "build it"
            else if (stripped.matches("^(craft|make|mine|smelt|build)\\s+it\\s*$")) {
                // A verb plus it becomes a single unit of the last item: smelt it with raw_iron
                // remembered becomes smelt 1 raw_iron.
                String verb = stripped.split("\\s+")[0];
                lower = verb + " 1 " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (it = last item)");
                resolved = true;
            }
            // "that thing" / "the thing" / "that one" -- replace with last item
            else if (stripped.contains("that thing") || stripped.contains("the thing") || stripped.contains("that one")) {
                // Each placeholder phrase is replaced in place, keeping the rest of the sentence:
                // put that one in the chest with torch remembered becomes put torch in the chest.
                lower = stripped.replace("that thing", context.getLastActionItem()).replace("the thing", context.getLastActionItem()).replace("that one", context.getLastActionItem());
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (that/the thing = last item)");
                resolved = true;
            }
            // "another one" / "one more" / "another" -- craft/kill last item
            else if (stripped.equals("another one") || stripped.equals("one more") || stripped.equals("another")) {
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " 1 " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (another = 1 more)");
                resolved = true;
            }
            // "yes" / "yes please" / "do it" / "go ahead" / "go for it" -- confirm last action (not after a craft: the give fallback below takes that)
            else if ((stripped.equals("yes") || stripped.equals("yes please") || stripped.equals("do it") || stripped.equals("go ahead") || stripped.equals("go for it")) && context.getLastActionItem() != null
                    && !("craft".equals(context.getLastActionType()) && craftHandler.getLastCraftedItemName() != null)) {
                // Plain confirmation repeats the last action with its count, but is skipped when
                // the last action was a craft and a crafted item name is known, so that yes can
                // reach the give fallback at the end of this chain.
                int cnt = context.getLastActionCount() > 0 ? context.getLastActionCount() : 1;
                lower = (context.getLastActionType() != null ? context.getLastActionType() : "craft") + " " + cnt + " " + context.getLastActionItem();
                host.debugLogChat("CONTEXT: '" + stripped + "' -> '" + lower + "' (yes/confirm)");
                resolved = true;
            }
            // "start" / "begin" / "lets go" -- start pending mission
            else if ((stripped.equals("start") || stripped.equals("begin") || stripped.equals("lets go") || stripped.equals("start the mission") || stripped.equals("begin the mission")) && missionManager.hasMissionReady()) {
                // start and begin only confirm a mission that is ready; otherwise the text
                // continues unchanged.
                missionManager.confirmStart(mc);
                resolved = true;
            }
            // "yes" / "give them to me" (after craft pending ask)
            else if ((stripped.equals("yes") || stripped.equals("yes please") || stripped.equals("do it") || stripped.equals("go ahead") || stripped.equals("go for it")) && craftHandler.getLastCraftedItemName() != null && !craftHandler.isPendingGiveAsk()) {
                // Just completed a craft, player says yes -> trigger give
                craftHandler.setPendingGiveAsk(true);
                // Here yes is not rewritten: it raises the pending give ask, which the block right
                // after this chain sees in the same call, so a single yes both opens and answers
                // the give question and the crafted items are handed over.
                host.debugLogChat("CONTEXT: '" + stripped + "' -> give fallback for craftHandler.getLastCraftedItemName()='" + craftHandler.getLastCraftedItemName() + "'");
            }

            if (resolved) {  host.debugLogChat("CONTEXT_RESOLVED: '" + stripped + "' -> '" + lower + "'"); HudMessageManager.addHudMessage("[Context: \"" + lower + "\"]", HudMessageManager.MessageType.STATUS); }
        }

        // Handle pending give-to-player ask
        if (craftHandler.isPendingGiveAsk()) {
            // Yes-like words, including give me, hand it and go ahead, count as agreement;
            // agreement is tested first, so a message containing both yes and no gives the items.
            boolean isYesGive = lower.contains("yes") || lower.contains("yeah") || lower.contains("yep") || lower.contains("sure") || lower.contains("give me") || lower.contains("hand it") || lower.contains("hand over") || lower.equals("ok") || lower.equals("ok please") || lower.contains("do it") || lower.contains("yes please") || lower.contains("go ahead") || lower.contains("go for it");
            boolean isNoGive = lower.contains("no") || lower.contains("nah") || lower.contains("nope") || lower.contains("keep") || lower.contains("don't") || lower.contains("hold");
            if (isYesGive) {
                craftHandler.setPendingGiveAsk(false);
                if (craftHandler.getLastCraftedItemName() != null) {
                    // Integer.MAX_VALUE asks for every matching item; the count is spoken only
                    // when more than one was handed over.
                    int transferred = tasks.giveItemsByKeyword(mc, craftHandler.getLastCraftedItemName(), Integer.MAX_VALUE);
                    host.showSpeech("Here's your " + craftHandler.getLastCraftedItemName().replace("_", " ") + "!" + (transferred > 1 ? " (" + transferred + ")" : ""), mc);
                } else {
                    host.showSpeech("Hmm, I can't remember what I just crafted. Let me know specifically what you need!", mc);
                }
                host.debugLogChat("CRAFT+GIVE: Player confirmed -- giving crafted items");
                return;
            } else if (isNoGive) {
                // A refusal clears the ask and keeps the items.
                craftHandler.setPendingGiveAsk(false);
                host.showSpeech("Okay, I'll hold onto them!", mc);
                host.debugLogChat("CRAFT+GIVE: Player declined -- keeping items");
                return;
            }
            // Anything else clears the ask as well and the message continues down the chain, so an
            // unrelated command is not lost to the question.
            craftHandler.setPendingGiveAsk(false); // unclear answer -- drop the pending ask
        }

        // -- Fast-path social phrases: thanks, praise, sorry -- local response, no GPT -----------

        int wordCount = CompanionManager.PAT_WHITESPACE.split(lower).length;

        // "perfect" -> gratitude UNLESS followed by "size/height/etc." (common construction context)
        boolean hasPerfect = lower.contains("perfect")
            && !lower.contains("perfect size")
            && !lower.contains("perfect height")
            && !lower.contains("perfect amount")
            && !lower.contains("perfect scale")
            && !lower.contains("perfect number")
            && !lower.contains("perfect spot");
        // thank you and thanks both contain thanks; perfect counts as praise except in the listed
        // sizing phrases such as perfect size or perfect spot.
        boolean isThanks = lower.contains("thank you") || lower.contains("thanks nova") || lower.contains("thanks");
        boolean isPraise = lower.contains("good job") || lower.contains("well done") || lower.contains("nice work") || lower.contains("great job") || lower.contains("well done nova") || hasPerfect || lower.contains("good girl") || lower.contains("good boy");
        boolean isSorry = lower.contains("sorry") || lower.contains("my bad") || lower.contains("my fault");

        // The social fast path covers messages of at most 8 words, counted with
        // CompanionManager.PAT_WHITESPACE, so longer sentences containing thanks go on to command
        // routing. Thanks and completion are tested before praise, and praise before sorry, so
        // thanks sorry gets a thank-you.
        if (wordCount <= 8) {
            // Completion phrases ("that's all", "we're done") are handled like thanks
            boolean isCompletion = lower.contains("that's all") || lower.contains("thats all")
                || lower.contains("that is all") || lower.contains("all done")
                || lower.contains("we're done") || lower.contains("were done");
            if (isThanks || isCompletion) {
                // Stop active tasks on completion phrases -- player signals end of session.
                if (isCompletion) {
                    // Completion phrases such as thats all or all done also stop all tasks before
                    // the reply; plain thanks does not.
                    host.stopAllTasks();
                    host.debugLogChat("GRATITUDE: Completion phrase detected — stopping active task");
                }
                String[] thankResponses = {"You're welcome!", "Happy to help!", "Anytime!", "No problem!", "Glad I could help!", "Of course!", "You're welcome! That's what I'm here for!", "Anytime, friend!"};
                // Replies are drawn uniformly from fixed arrays with ThreadLocalRandom and
                // answered locally, with no other call made.
                host.showSpeech(thankResponses[ThreadLocalRandom.current().nextInt(thankResponses.length)], mc);
                host.debugLogChat("GRATITUDE: thanks -> local response (no GPT) for '" + lower + "'");
                return;
            }
            if (isPraise) {
                String[] praiseResponses = {"Thanks! I try my best!", "Glad I could help!", "Aw, thanks! Let's keep going!", "That means a lot!", "Thanks! I'm getting better at this!", "Woo! Teamwork!", "I appreciate that! What's next?"};
                host.showSpeech(praiseResponses[ThreadLocalRandom.current().nextInt(praiseResponses.length)], mc);
                host.debugLogChat("GRATITUDE: praise -> local response (no GPT) for '" + lower + "'");
                return;
            }
            if (isSorry) {
                String[] sorryResponses = {"No worries!", "It's okay!", "All good!", "Don't worry about it!", "No problem at all!", "It's fine, really!", "Water under the bridge!"};
                host.showSpeech(sorryResponses[ThreadLocalRandom.current().nextInt(sorryResponses.length)], mc);
                host.debugLogChat("SOCIAL: sorry -> local response (no GPT) for '" + lower + "'");
                return;
            }
        }

        // Single-word fast path: O(1) dispatch for known single-word commands before full chain
        int spaceIdx = lower.indexOf(' ');
        // firstWord is everything before the first space, or the whole text; the fast path needs
        // exactly one word and membership in CompanionManager.SINGLE_WORD_FAST_COMMANDS, and set
        // members without a case below fall through to the full chain.
        String firstWord = (spaceIdx < 0) ? lower : lower.substring(0, spaceIdx);
        boolean isSingleWord = (wordCount == 1);
        if (isSingleWord && CompanionManager.SINGLE_WORD_FAST_COMMANDS.contains(firstWord)) {
            host.debugLogChat("FAST_ROUTE: Single-word command '" + firstWord + "' -- O(1) dispatch");
            switch (firstWord) {
                case "stop":
                case "cancel":
                    // Tunnel digging (outside phase 3) is ended via respondToMineMore instead of a direct stop
                    if (tasks.getMiningSystem().isTunnelDigging() && tasks.getMiningSystem().getTunnelPhase() != 3) {
                        // During tunnel digging in any phase other than 3, stop is answered
                        // through respondToMineMore(false, null) rather than the full stop below.
                        tasks.respondToMineMore(false, null);
                        host.showSpeech("Okay, stopping mining! Let's head out!", mc);
                    } else {
                        // The mode is read before stopAllTasks so the check sees the mode in
                        // effect when stop arrived; the combat target is cleared only when that
                        // mode was COMBAT or DEFENDING.
                        boolean wasCombat = tasks.getCurrentMode() == BehaviorMode.COMBAT ||
                            tasks.getCurrentMode() == BehaviorMode.DEFENDING;
                        host.stopAllTasks();
                        if (wasCombat) tasks.clearCombatTarget();
                        // Flush memory queue on stop -- user changed their mind
                        memQueue.clear();
                        // After the memory queue, the task stack is cleared too, so stop drops
                        // queued work as well as the current task.
                        tasks.getTaskStack().clearAll(class_310.method_1551(), companion);
                        if (companion != null) companion.setStatusText("Stopped.");
                        host.showSpeech(host.pickSpeech(SpeechManager.SPEECH_STOP), mc);
                    }
                    return;
                case "follow":
                case "come":
                    host.stopAllTasks();
                    tasks.clearCombatTarget();
                    host.showSpeech(host.pickSpeech(SpeechManager.SPEECH_FOLLOW), mc);
                    OnboardingFlow.onFollowRouted();
                    return;
                case "stay":
                case "wait":
                    host.stopAllTasks();
                    tasks.setStaying(true);
                    if (companion != null) companion.setStatusText("Staying put!");
                    host.showSpeech("Okay, I'll wait right here!", mc);
                    return;
                case "fish":
                    host.stopAllTasks();
                    tasks.getFishingSystem().startFishing(mc);
                    host.showSpeech(host.pickSpeech(SpeechManager.SPEECH_FISHING), mc);
                    return;
                case "help":
                    OnboardingFlow.showHelpCommandList(mc);
                    return;
                case "status":
                    host.showCurrentStatus(mc);
                    return;
                case "eat":
                    // Eating is refused at a hunger level of 20 or more; otherwise the count
                    // returned by performEat is spoken with the new level out of 20, or the player
                    // is asked for food when the inventory has none.
                    if (tasks.getFoodHungerSystem().getHungerLevel() >= 20) {
                        host.showSpeech("I'm completely full! (" + tasks.getFoodHungerSystem().getHungerLevel() + "/20)", mc);
                    } else if (tasks.getInventory().hasFood()) {
                        int eatCount = host.performEat();
                        host.showSpeech("*munch munch* Ate " + eatCount + " food! (" + tasks.getFoodHungerSystem().getHungerLevel() + "/20)", mc);
                    } else {
                        host.showSpeech("I don't have any food! Can you give me some?", mc);
                    }
                    return;
                // Other single-word commands fall through to full chain below
                default:
                    break;
            }
        }

        // ---- "what can you do?" / "whats possible" / "commands" -- list commands
        if (lower.contains("what can you do") || lower.contains("whats possible") || lower.equals("commands") || lower.equals("list commands")
            || lower.contains("what are your commands") || lower.contains("how to use")) {
            // Multi-word help phrases open the same command list as the single-word help.
            OnboardingFlow.showHelpCommandList(mc);
            host.debugLogChat("HELP_ROUTE: multi-word help phrase -> command palette for '" + lower + "'");
            return;
        }

        // From here on lower is the classifier's version of the text; most of the individual
        // command flags unpacked below are read only to build the diagnostic match log.
        CmdFlags f = host.classifyCommandFlags(lower, wordCount, isQuestion);
        lower = f.lower;
        boolean hasNegation = f.hasNegation;
        boolean fromVoice = f.fromVoice;
        boolean mentioned = f.mentioned;
        boolean isCommand = f.isCommand;
        boolean hasKeyword = f.hasKeyword;
        String namedBlueprintTarget = f.namedBlueprintTarget;
        boolean followCmd = f.followCmd; boolean stopCmd = f.stopCmd; boolean stayCmd = f.stayCmd; boolean bringCmd = f.bringCmd; boolean killCmd = f.killCmd; boolean pickupCmd = f.pickupCmd; boolean negatedPickup = f.negatedPickup; boolean harvestCmd = f.harvestCmd; boolean mineBlockCmd = f.mineBlockCmd; boolean craftCmd = f.craftCmd; boolean nicknameCmd = f.nicknameCmd; boolean returnCmd = f.returnCmd; boolean describeChestCmd = f.describeChestCmd; boolean smeltCmd = f.smeltCmd; boolean guardCmd = f.guardCmd; boolean keepCmd = f.keepCmd; boolean chestCmd = f.chestCmd; boolean openChestCmd = f.openChestCmd; boolean chestOwnershipCmd = f.chestOwnershipCmd; boolean enchantCmd = f.enchantCmd; boolean brewCmd = f.brewCmd; boolean sizeChangeCmd = f.sizeChangeCmd; boolean waypointCmd = f.waypointCmd; boolean saveWaypointCmd = f.saveWaypointCmd; boolean goToWaypointCmd = f.goToWaypointCmd; boolean listWaypointCmd = f.listWaypointCmd; boolean deleteWaypointCmd = f.deleteWaypointCmd; boolean queryWaypointCmd = f.queryWaypointCmd; boolean isTimeCmdNoAdmin = f.isTimeCmdNoAdmin; boolean preFarmCheck = f.preFarmCheck; boolean preAnimalFarmCheck = f.preAnimalFarmCheck; boolean preMobFarmCheck = f.preMobFarmCheck; boolean preVillagerCheck = f.preVillagerCheck; boolean prePetCareCheck = f.prePetCareCheck; boolean preMusicCheck = f.preMusicCheck; boolean preFlattenCheck = f.preFlattenCheck; boolean eatCmd = f.eatCmd; boolean giveFoodCmd = f.giveFoodCmd; boolean foodModeCmd = f.foodModeCmd; boolean foodPrefCmd = f.foodPrefCmd; boolean goToCmd = f.goToCmd; boolean goHomeCmd = f.goHomeCmd; boolean goSurfaceCmd = f.goSurfaceCmd; boolean sleepCmd = f.sleepCmd; boolean placeBlockCmd = f.placeBlockCmd; boolean buildPortalCmd = f.buildPortalCmd; boolean lightPortalCmd = f.lightPortalCmd; boolean buildWitherCmd = f.buildWitherCmd; boolean equipCmd = f.equipCmd; boolean genderCmd = f.genderCmd; boolean skinChangeCmd = f.skinChangeCmd; boolean nameChangeCmd = f.nameChangeCmd; boolean playerNameCmd = f.playerNameCmd; boolean clearAreaCmd = f.clearAreaCmd; boolean flattenCmd = f.flattenCmd; boolean scanCmd = f.scanCmd; boolean attitudeCmd = f.attitudeCmd; boolean buildBlueprintCmd = f.buildBlueprintCmd; boolean resumeBuildCmd = f.resumeBuildCmd; boolean creativeOnCmd = f.creativeOnCmd; boolean creativeOffCmd = f.creativeOffCmd; boolean takeItemCmd = f.takeItemCmd; boolean swapItemCmd = f.swapItemCmd; boolean autoGatherCmd = f.autoGatherCmd; boolean shearCmd = f.shearCmd; boolean boneMealCmd = f.boneMealCmd; boolean potionCmd = f.potionCmd; boolean leadCmd = f.leadCmd; boolean fishCmd = f.fishCmd; boolean cobwebCmd = f.cobwebCmd; boolean useItemCmd = f.useItemCmd; boolean throwCmd = f.throwCmd; boolean tillCmd = f.tillCmd; boolean findStructureCmd = f.findStructureCmd; boolean buildBaseCmd = f.buildBaseCmd; boolean buildNamedBlueprintCmd = f.buildNamedBlueprintCmd; boolean storeStuffCmd = f.storeStuffCmd; boolean storeAllCmd = f.storeAllCmd; boolean grabFromChestCmd = f.grabFromChestCmd; boolean renameStructureCmd = f.renameStructureCmd; boolean whereIsCmd = f.whereIsCmd; boolean listBasesCmd = f.listBasesCmd; boolean dropOnGroundCmd = f.dropOnGroundCmd; boolean giveCmd = f.giveCmd; boolean woodCmd = f.woodCmd; boolean kitCmd = f.kitCmd; boolean chestSearchCmd = f.chestSearchCmd; boolean haveWeCmd = f.haveWeCmd; boolean putInChestCmd = f.putInChestCmd; boolean organizeCmd = f.organizeCmd; boolean sortPlayerInvCmd = f.sortPlayerInvCmd; boolean summaryCmd = f.summaryCmd; boolean chestInfoCmd = f.chestInfoCmd; boolean listChestsCmd = f.listChestsCmd; boolean whatCraftCmd = f.whatCraftCmd; boolean faqCmd = f.faqCmd; boolean missionCmd = f.missionCmd; boolean cancelMissionCmd = f.cancelMissionCmd; boolean missionStatusCmd = f.missionStatusCmd; boolean goalStartCmd = f.goalStartCmd; boolean goalStatusCmd = f.goalStatusCmd; boolean goalSkipCmd = f.goalSkipCmd; boolean goalCancelCmd = f.goalCancelCmd;
        // Feedback filtering runs after classification but before every remaining check, so a
        // message treated as feedback reaches none of the confirmations below.
        if (host.filterAsFeedback(lower, message, wordCount, f)) return;

        // "where are you?" / "nova where are you" -- self-query (NOT navigate-to intent)
        if ((lower.equals("where are you") || lower.equals("nova where are you") || lower.equals("where are you nova")
                || lower.contains("where are you"))
                && !lower.contains("going") && !lower.contains("from") && wordCount <= 6) {
            // Self-location needs where are you in at most 6 words without going or from, so where
            // are you going is not answered here; with no companion entity the message continues
            // down the chain.
            CompanionEntity novaEntity = host.getCompanion();
            if (novaEntity != null) {
                // Coordinates are cast to int, which truncates toward zero: an x of -3.7 is
                // reported as -3.
                int cx = (int) novaEntity.method_23317();
                int cy = (int) novaEntity.method_23318();
                int cz = (int) novaEntity.method_23321();
                String biomeStr = "";
                try {
                    net.minecraft.class_638 cw = class_310.method_1551().field_1687;
                    if (cw != null) {
                        // The biome name is its key path with underscores turned into spaces,
                        // dark_forest read out as dark forest, or unknown when no key is present;
                        // any exception leaves the suffix empty so the coordinates are still
                        // reported.
                        net.minecraft.class_6880<net.minecraft.class_1959> biomeEntry = cw.method_23753(novaEntity.method_24515());
                        biomeStr = " in " + biomeEntry.method_40230()
                            .map(k -> k.method_29177().method_12832().replace("_", " "))
                            .orElse("unknown");
                    }
                } catch (Exception ignored) {}
                String msg = "I'm at " + cx + ", " + cy + ", " + cz + biomeStr + "!";
                host.showSpeech(msg, class_310.method_1551());
                NovaLogger.debugLog("CMD_ROUTE: 'where are you' -> self-location: " + cx + "," + cy + "," + cz);
                return;
            }
        }

        // -- Save context-aware directions ("it's north of you", "the cave entrance is east") ------
        String[] directions = {"north", "south", "east", "west", "northeast", "northwest", "southeast", "southwest"};
        // Only the first direction in array order is saved, and north is tested before northeast,
        // so the cave is northeast saves north.
        for (String dir : directions) {
            if (lower.contains(dir)) {
                context.saveContextDirection(dir);
                break;
            }
        }

        // "hold V" voice hint for first-time typers (client-only, no GPT, shown once)
        SpeechManager speechManager = host.getSpeechManager();
        // The voice tip appears only while the speech manager's flag is unset, the message was
        // typed and it looks addressed to the companion; the flag is set before the tip is added,
        // and the tip stays up for 5000 ms.
        if (!fromVoice && !speechManager.isVoiceHintShown()) {
            if (mentioned || isCommand || hasKeyword) {
                speechManager.setVoiceHintShown(true);
                HudMessageManager.addHudMessage(
                        "Tip: Hold V to talk to me by voice!",
                        HudMessageManager.MessageType.STATUS, 5000);
            }
        }

        // Everything left requires at least one sign the message is meant for the companion: a
        // mention, a question mark, a command or keyword flag, or voice input. A message with none
        // of these skips all remaining checks and ends at the return after this block.
        if (mentioned || isQuestion || isCommand || hasKeyword || fromVoice) {

            // Intent classification is a secondary signal: log it for debugging, let keyword routing decide.
            if (host.getVoiceProcessor().getLastVoiceIntent() != null && fromVoice) {
                // After a never rewrite the spoken intent is given less weight, since its first
                // word was changed.
                if (host.getVoiceProcessor().isLastInputWasNeverFix()) {
                    // Dynamic cap: high-confidence intents lose less confidence than low ones
                    float original = host.getVoiceProcessor().getLastVoiceIntent().confidence;
                    float reduced;
                    // Confidence is cut in bands: 0.2 or below becomes 0, 0.5 or above keeps 82
                    // percent and anything between keeps 60 percent, so 0.9 becomes 0.738, 0.3
                    // becomes 0.18 and 0.2 becomes 0.
                    if (original <= 0.2f) reduced = 0.0f;       // near-zero intent -> hard block
                    else if (original >= 0.5f) reduced = original * 0.82f; // 18% reduction for strong signals
                    else reduced = original * 0.6f;             // 40% reduction for weak signals
                    // IntentResult is rebuilt with the same intent, source and entities and only
                    // the lowered confidence.
                    host.getVoiceProcessor().setLastVoiceIntent(new com.priviza.voice.IntentClassifier.IntentResult(
                        host.getVoiceProcessor().getLastVoiceIntent().intent, reduced, host.getVoiceProcessor().getLastVoiceIntent().source, host.getVoiceProcessor().getLastVoiceIntent().entities));
                    NovaLogger.debugLog("CMD_ROUTE_NEVER_FIX: Capped intent confidence to " + String.format("%.2f", reduced) + " (was " + String.format("%.2f", original) + ", 'never' -> 'nova')");
                    // Abort if confidence killed OR input is too long+feedbacky to be a command
                    int neverWordCount = lower.split("\\s+").length;
                    boolean hasFeedbackKeyword = lower.contains("check") || lower.contains("fix") || lower.contains("please")
                        || lower.contains("why ") || lower.contains("bug") || lower.contains("claude")
                        || lower.contains("also") || lower.contains("issue") || lower.contains("wrong");
                    // The message ends here when the capped confidence is at most 0.01, when it
                    // has 8 or more words, or when it has 5 or more words and a keyword such as
                    // bug or wrong; a 4-word message with bug still routes.
                    if (reduced <= 0.01f || neverWordCount >= 8 || (neverWordCount >= 5 && hasFeedbackKeyword)) {
                        NovaLogger.debugLog("CMD_ROUTE_NEVER_FIX: Aborting — " + (hasFeedbackKeyword ? "feedback keywords detected" : neverWordCount >= 8 ? "long feedback (" + neverWordCount + " words)" : "confidence killed to 0"));
                        return;
                    }
                }
                // Log intent and confidence for diagnostics (does not block)
                NovaLogger.debugLog("CMD_ROUTE_INTENT: " + host.getVoiceProcessor().getLastVoiceIntent().intent +
                    " (conf=" + String.format("%.2f", host.getVoiceProcessor().getLastVoiceIntent().confidence) +
                    ", src=" + host.getVoiceProcessor().getLastVoiceIntent().source +
                    ", entities=" + host.getVoiceProcessor().getLastVoiceIntent().entities + ")");
            }

            // Log which commands matched for diagnostics
            StringBuilder matchLog = new StringBuilder("CMD_ROUTE: '").append(lower).append("' -> matched:");
            // Flags are appended in this fixed order, which matters beyond logging: the telemetry
            // below records only the first one, so with both smelt and craft set the command
            // counted is smelt.
            if (smeltCmd) matchLog.append(" smelt");
            if (craftCmd) matchLog.append(" craft");
            if (openChestCmd) matchLog.append(" openChest");
            if (chestCmd) matchLog.append(" chest");
            if (woodCmd) matchLog.append(" wood");
            if (killCmd) matchLog.append(" kill");
            if (giveCmd) matchLog.append(" give");
            if (dropOnGroundCmd) matchLog.append(" dropOnGround");
            if (guardCmd) matchLog.append(" guard");
            if (chestSearchCmd) matchLog.append(" chestSearch");
            if (describeChestCmd) matchLog.append(" describeChest");
            if (nicknameCmd) matchLog.append(" nickname");
            if (mineBlockCmd) matchLog.append(" mineBlock");
            if (harvestCmd) matchLog.append(" harvest");
            if (returnCmd) matchLog.append(" return");
            if (keepCmd) matchLog.append(" keep");
            if (whatCraftCmd) matchLog.append(" whatCraft");
            if (listChestsCmd) matchLog.append(" listChests");
            if (haveWeCmd) matchLog.append(" haveWe");
            if (putInChestCmd) matchLog.append(" putInChest");
            if (organizeCmd) matchLog.append(" organize");
            if (sortPlayerInvCmd) matchLog.append(" sortPlayerInv");
            if (chestInfoCmd) matchLog.append(" chestInfo");
            if (summaryCmd) matchLog.append(" summary");
            if (faqCmd) matchLog.append(" faq");
            if (followCmd) matchLog.append(" follow");
            if (stopCmd) matchLog.append(" stop");
            if (stayCmd) matchLog.append(" stay");
            if (goToCmd) matchLog.append(" goTo");
            if (goHomeCmd) matchLog.append(" goHome");
            if (goSurfaceCmd) matchLog.append(" goSurface");
            if (sleepCmd) matchLog.append(" sleep");
            if (placeBlockCmd) matchLog.append(" placeBlock");
            if (buildPortalCmd) matchLog.append(" buildPortal");
            if (buildWitherCmd) matchLog.append(" buildWither");
            if (equipCmd) matchLog.append(" equip");
            if (genderCmd) matchLog.append(" gender");
            if (skinChangeCmd) matchLog.append(" skinChange");
            if (nameChangeCmd) matchLog.append(" nameChange");
            if (takeItemCmd) matchLog.append(" takeItem");
            if (swapItemCmd) matchLog.append(" swapItem");
            if (throwCmd) matchLog.append(" throw");
            if (missionCmd) matchLog.append(" mission");
            if (cancelMissionCmd) matchLog.append(" cancelMission");
            if (missionStatusCmd) matchLog.append(" missionStatus");
            if (findStructureCmd) matchLog.append(" findStructure");
            if (clearAreaCmd) matchLog.append(" clearArea");
            if (flattenCmd) matchLog.append(" flatten");
            if (buildBlueprintCmd) matchLog.append(" buildBlueprint");
            if (tillCmd) matchLog.append(" till");
            if (preFarmCheck) matchLog.append(" farm");
            if (preAnimalFarmCheck) matchLog.append(" animalFarm");
            if (preMobFarmCheck) matchLog.append(" mobFarm");
            if (preVillagerCheck) matchLog.append(" villager");
            if (prePetCareCheck) matchLog.append(" petCare");
            if (scanCmd) matchLog.append(" scan");
            if (buildBaseCmd) matchLog.append(" buildBase");
            if (buildNamedBlueprintCmd) matchLog.append(" buildNamedBlueprint(" + namedBlueprintTarget + ")");
            if (storeStuffCmd) matchLog.append(" storeStuff");
            if (grabFromChestCmd) matchLog.append(" grabFromChest");
            if (renameStructureCmd) matchLog.append(" renameStructure");
            if (whereIsCmd) matchLog.append(" whereIs");
            if (listBasesCmd) matchLog.append(" listBases");
            if (preMusicCheck) matchLog.append(" music");
            if (isQuestion) matchLog.append(" [question]");
            if (fromVoice) matchLog.append(" [voice]");
            NovaLogger.debugLog(matchLog.toString());

            // Emit compact telemetry
            String cmdName = matchLog.toString();
            // The command name is the first token after the 11-character marker -> matched: ; tags
            // such as [question] are appended last, so a leading tag means no command flag was
            // set, and the next token is taken instead.
            int arrow = cmdName.indexOf("-> matched:");
            String matchedCommand = null;
            if (arrow > 0) {
                String cmds = cmdName.substring(arrow + 11).trim();
                if (!cmds.isEmpty()) {
                    matchedCommand = cmds.split(" ")[0];
                    if (matchedCommand.startsWith("[")) matchedCommand = cmds.split(" ").length > 1 ? cmds.split(" ")[1] : null;
                    if (matchedCommand != null) {
                        TelemetryManager.recordCommand(matchedCommand);
                        TelemetryManager.recordCommandWithRetryCheck(matchedCommand);
                    }
                }
            }
            // Record voice route mapping
            if (matchedCommand != null) {
                // Voice route telemetry and task-start counting use that first token, with stop,
                // follow, stay and question excluded from task starts.
                TelemetryManager.recordVoiceRoute(lower, matchedCommand);
                // Track stop commands for completion rate analysis
                if ("stop".equals(matchedCommand)) TelemetryManager.recordStopCommand();
                // Record task start for work commands (mine, craft, build, etc.)
                // NOT for stop, follow, stay or question
                if (!"stop".equals(matchedCommand) && !"follow".equals(matchedCommand)
                    && !"stay".equals(matchedCommand) && !"question".equals(matchedCommand)) {
                    TelemetryManager.recordTaskStart();
                }
            }

            // -- Silk touch confirmation -- intercept yes/no before any command routing --------
            if (miningState.pendingSilkTouchCmd != null) {
                // A pending silk-touch question is answered before any other routing: yes-like
                // words or silk accept, no-like words decline, and anything else clears the
                // question and lets the text route normally.
                if (lower.contains("yes") || lower.contains("yeah") || lower.contains("yep") || lower.contains("sure") || lower.contains("silk")) {
                    // Player confirmed -- proceed with silk touch
                    miningState.silkTouchRequested = true;
                    // The pending fields are cleared before mining starts, so the same question
                    // cannot be answered twice.
                    String blockName = miningState.pendingSilkTouchBlock;
                    int count = miningState.pendingSilkTouchCount;
                    miningState.pendingSilkTouchCmd = null; miningState.pendingSilkTouchBlock = null; miningState.pendingSilkTouchCount = 0;
                    context.saveContext("mine", blockName, 0);
                    // silkTouchRequested is true only around this call and reset right after; a
                    // stored count of 0 or less is passed as 0.
                    tasks.mineBlocksByName(blockName, count > 0 ? count : 0);
                    String silkDisplay = blockName.replace("_", " ");
                    // s is added when the count is above 1 and the name does not already end in s:
                    // a count of 3 for diamond_ore is read out as Mining 3 diamond ores with silk
                    // touch!
                    if (count > 1 && !silkDisplay.endsWith("s")) silkDisplay += "s";
                    host.showSpeech("Mining " + (count > 0 ? count + " " : "") + silkDisplay + " with silk touch!", mc);
                    miningState.silkTouchRequested = false; // Reset after use
                    return;
                } else if (lower.contains("no") || lower.contains("nope") || lower.contains("without") || lower.contains("normal")) {
                    // Player declined silk touch -- mine normally
                    miningState.silkTouchRequested = false;
                    String blockName = miningState.pendingSilkTouchBlock;
                    int count = miningState.pendingSilkTouchCount;
                    // Normalize ore name before mining
                    String mineableName = CommandUtils.resolveMineable(blockName, miningState.silkTouchRequested);
                    // A decline resolves the block through CommandUtils.resolveMineable with silk
                    // touch off, and the resolved name is what is mined and saved to context.
                    miningState.pendingSilkTouchCmd = null; miningState.pendingSilkTouchBlock = null; miningState.pendingSilkTouchCount = 0;
                    context.saveContext("mine", mineableName, 0);
                    tasks.mineBlocksByName(mineableName, count > 0 ? count : 0);
                    String normDisplay = blockName.replace("_", " ");
                    if (count > 1 && !normDisplay.endsWith("s")) normDisplay += "s";
                    host.showSpeech("Mining " + (count > 0 ? count + " " : "") + normDisplay + " normally!", mc);
                    return;
                }
                // Unclear response -- clear pending state and fall through to normal routing
                miningState.pendingSilkTouchCmd = null; miningState.pendingSilkTouchBlock = null; miningState.pendingSilkTouchCount = 0;
            }

            // ---- Tunnel join question (yes/no) -- intercept before any command routing -----------
            if (miningState.pendingMineJoinQuestion) {
                // A pending tunnel join question works the same way: yes-like words, join or stair
                // choose stairs so the player can follow, while no-like words, solo or hole choose
                // the fast drop. Either answer starts the deferred branch mine or strip mine.
                if (lower.contains("yes") || lower.contains("yeah") || lower.contains("yep") || lower.contains("sure") ||
                    lower.contains("coming") || lower.contains("join") || lower.contains("with you") || lower.contains("stair")) {
                    tasks.getMiningSystem().setTunnelUseStairs(true); // Player joining -- use stairs
                    miningState.pendingMineJoinQuestion = false;
                    host.showSpeech("Great! I'll use stairs so you can follow!", mc);
                    // Execute the deferred mine command
                    if (miningState.pendingMineJoinBranchMine) tasks.getMiningSystem().startBranchMine();
                    else tasks.startStripMining(miningState.pendingMineJoinOreType, miningState.pendingMineJoinTargetY);
                    // All pending join fields are reset, the target level back to
                    // Integer.MIN_VALUE, so no stale ore type or depth carries over to a later
                    // question.
                    miningState.pendingMineJoinOreType = null; miningState.pendingMineJoinTargetY = Integer.MIN_VALUE; miningState.pendingMineJoinCmd = null; miningState.pendingMineJoinBranchMine = false;
                    return;
                } else if (lower.contains("no") || lower.contains("nope") || lower.contains("go alone") || lower.contains("solo") || lower.contains("yourself") || lower.contains("hole")) {
                    tasks.getMiningSystem().setTunnelUseStairs(false); // Player not joining -- drop down fast
                    miningState.pendingMineJoinQuestion = false;
                    host.showSpeech("Got it! Dropping down fast!", mc);
                    if (miningState.pendingMineJoinBranchMine) tasks.getMiningSystem().startBranchMine();
                    else tasks.startStripMining(miningState.pendingMineJoinOreType, miningState.pendingMineJoinTargetY);
                    miningState.pendingMineJoinOreType = null; miningState.pendingMineJoinTargetY = Integer.MIN_VALUE; miningState.pendingMineJoinCmd = null; miningState.pendingMineJoinBranchMine = false;
                    return;
                }
                // Unclear response -- clear and fall through
                miningState.pendingMineJoinQuestion = false; miningState.pendingMineJoinCmd = null; miningState.pendingMineJoinOreType = null; miningState.pendingMineJoinTargetY = Integer.MIN_VALUE; miningState.pendingMineJoinBranchMine = false;
            }

            // ---- Time/weather without admin -- block early and show explanation ----------------
            if (!host.getAdmin().isAdminMode() && host.getAdmin().isTimeCmdWithoutAdmin(lower, mc)) {
                return; // showSpeech already called by isTimeCmdWithoutAdmin
            }

            // --- Multiplayer commands (checked early, before generic social) ---
            // "who's online" / "who's on the server" / "how many players"
            if ((lower.contains("who") && (lower.contains("online") || lower.contains("on the server"))) ||
                lower.contains("how many player") || lower.contains("player count") ||
                lower.contains("player list") || lower.contains("list player") ||
                lower.contains("who is here") || lower.contains("who's here") || lower.contains("whos here")) {
                // Online-player questions are answered before admin or social handling: who plus
                // online or on the server, or phrases like player count, all match.
                tasks.getAmbientSystem().reportOnlinePlayers(mc);
                host.debugLogChat("ROUTE: multiplayer -> reportOnlinePlayers");
                return;
            }
            // "is anyone nearby" / "any players nearby" / "anyone around"
            if ((lower.contains("anyone") || lower.contains("any player") || lower.contains("somebody") || lower.contains("someone")) &&
                (lower.contains("nearby") || lower.contains("near") || lower.contains("around") || lower.contains("close"))) {
                // Nearby-player checks need both a person word and a nearness word, so is anyone
                // nearby matches here.
                tasks.getAmbientSystem().reportNearbyPlayers(mc, companion);
                host.debugLogChat("ROUTE: multiplayer -> reportNearbyPlayers");
                return;
            }

            // -- Admin mode command routing (only when admin mode is active) --------------------

            if (host.getAdmin().isAdminMode()) {
                // While admin mode is on, the admin handler gets first claim on every remaining
                // message, and a handled command also consumes any one-shot admin state.
                if (host.getAdmin().handleAdminCommand(lower, mc)) {
                    host.getAdmin().consumeOneShotAdmin(); // One-shot: revert creative mode
                    return;
                }
            }

            // ---- Chest permission pending -- yes/no response --------------------------------
            if (tasks.getChestSystem().isChestPermissionPending()) {
                // While a chest permission question is open, every message reaching this point is
                // answered here: yes-like words grant, no-like words deny, and anything else
                // repeats the question, so no other command runs until it is answered.
                boolean isYes = lower.contains("yes") || lower.contains("yeah") || lower.contains("yep") ||
                    lower.contains("sure") || lower.contains("go ahead") || lower.contains("ok") ||
                    lower.contains("take it") || lower.contains("grab it");
                boolean isNo = lower.contains("no") || lower.contains("nope") || lower.contains("don't") ||
                    lower.contains("dont") || lower.contains("leave it") || lower.contains("cancel");
                if (isYes) {
                    tasks.getChestSystem().grantChestPermission();
                    String item = tasks.getChestSystem().getPermissionItemName();
                    host.showSpeech("Got it! Taking the " + (item != null ? item.replace("_", " ") : "items") + "!", mc);
                    return;
                } else if (isNo) {
                    tasks.getChestSystem().denyChestPermission();
                    host.showSpeech("Okay, leaving everything in the chest!", mc);
                    return;
                }
                // If neither yes nor no, remind the player
                String itemDesc = tasks.getChestSystem().getPermissionItemName();
                int count = tasks.getChestSystem().getPermissionItemCount();
                // The reminder includes the count only when it is above 0.
                host.showSpeech("Should I take " + (count > 0 ? count + " " : "") + (itemDesc != null ? itemDesc.replace("_", " ") : "items") + " from the chest? (yes/no)", mc);
                return;
            }

            // ---- Tunnel Digging Phase 4 -- player responds to what Nova found ---------------
            // Responses don't need exact phrasing ("can you give me diamonds" works). If tunnel
            // digging is in Phase 4 and the response mentions an ore name or is vague
            // affirmation/refusal, route it here.
            if (tasks.getMiningSystem().isTunnelDigging() && tasks.getMiningSystem().getTunnelPhase() == 4 && lower.split("\\s+").length <= 15) {
                // In phase 4 of tunnel digging, replies of up to 15 words are taken as answers
                // about further mining.
                NovaLogger.debugLog("TUNNEL_PHASE4: response='" + lower + "'");
                // Detect explicit ore names anywhere in the response (order-independent)
                String newOre = null;
                // The first ore found in this order is chosen, so a reply naming both diamonds and
                // iron asks for diamond_ore.
                if (lower.contains("diamond")) newOre = "diamond_ore";
                else if (lower.contains("iron")) newOre = "iron_ore";
                else if (lower.contains("gold")) newOre = "gold_ore";
                else if (lower.contains("coal")) newOre = "coal_ore";
                else if (lower.contains("copper")) newOre = "copper_ore";
                else if (lower.contains("lapis") || lower.contains("lazuli")) newOre = "lapis_ore";
                else if (lower.contains("redstone")) newOre = "redstone_ore";
                else if (lower.contains("emerald")) newOre = "emerald_ore";
                // Broad yes/no matching -- ore name anywhere counts as YES
                boolean isYes = newOre != null || lower.contains("yes") || lower.contains("yeah") || lower.contains("yep") ||
                    lower.contains("sure") || lower.contains("more") || lower.contains("keep going") ||
                    lower.contains("continue") || lower.contains("lets do") || lower.contains("lets mine") ||
                    lower.contains("do ") || lower.contains("find ");
                // "no" only matches as a standalone word, not inside compound words like "nothing"
                // "come here" / "come to me" / "follow me" = player wants Nova to come to THEM (surface + follow)
                boolean isFollowMe = lower.contains("come here") || lower.contains("come to me") ||
                    lower.contains("follow me") || lower.contains("come with") || lower.contains("come back") ||
                    lower.equals("come");
                // no must stand as its own word, so nothing or know do not count, and any
                // follow-me phrase counts as no as well. The yes branch needs isNo to be false, so
                // no more diamonds ends the dig.
                boolean hasNo = lower.matches(".*\\bno\\b.*") || lower.equals("no");
                boolean isNo = isFollowMe || hasNo || lower.contains("nope") || lower.contains("done") ||
                    lower.contains("enough") || lower.contains("stop") || lower.contains("thats it") ||
                    lower.contains("lets go") || lower.contains("go up") || lower.contains("go back") ||
                    lower.contains("head up") || lower.contains("head out") || lower.contains("leave");
                if (isYes && !isNo) {
                    // "yes" + ore name -- extract count if given
                    int newCount = CommandUtils.parseNumber(lower);
                    NovaLogger.debugLog("TUNNEL_PHASE4_YES: ore=" + newOre + " count=" + newCount);
                    tasks.respondToMineMore(true, newOre);
                    // A positive number parsed from the reply becomes the new target count after
                    // the dig is told to continue.
                    if (newCount > 0) tasks.getMiningSystem().setTargetBlockCount(newCount);
                    // Speech names the ore without its suffix, diamond_ore becoming diamond, or
                    // says more of the same when no ore was named.
                    String oreName = newOre != null ? newOre.replace("_ore", "").replace("_", " ") : "more of the same";
                    String countStr = newCount > 0 ? newCount + " " : "";
                    host.showSpeech("On it! Searching for " + countStr + oreName + "!", mc);
                    // Async fun fact about the ore being searched
                    final String funFactOre = oreName;
                    // A short fact about the ore is requested in the background; answers
                    // containing error text are skipped and long ones are cut to 77 characters
                    // plus an ellipsis, so the HUD line never exceeds 80.
                    host.getBrain().requestKnowledgeAnswer(
                        "Give me ONE fun Minecraft fact about " + funFactOre + " in under 12 words. Be enthusiastic and personality-driven. Just the fact, no preamble.",
                        answer -> {
                            if (answer != null && !answer.isEmpty() && !answer.contains("API error") && !answer.contains("Set your OpenAI key")) {
                                String cNameFact = com.priviza.client.PriviZaClient.cfg().companionName;
                                String fact = answer.length() > 80 ? answer.substring(0, 77) + "..." : answer;
                                HudMessageManager.addHudMessage(fact, HudMessageManager.MessageType.AMBIENT);
                            }
                        });
                    return;
                } else if (isNo) {
                    // "no", "come here", "follow me", "stop", "done" etc = stop + go to player
                    if (isFollowMe) {
                        // Both refusal paths call respondToMineMore(false, null); only the spoken
                        // reply differs between a follow-me request and a plain stop.
                        NovaLogger.debugLog("TUNNEL_PHASE4_FOLLOW: player said '" + lower + "' — stairing up to surface (then follow)");
                        tasks.respondToMineMore(false, null);
                        host.showSpeech("On my way up! Hold tight — I'll mine my way back!", mc);
                    } else {
                        NovaLogger.debugLog("TUNNEL_PHASE4_NO: heading out");
                        tasks.respondToMineMore(false, null);
                        host.showSpeech("Alright! Let's head out! I'll hold the ores for you.", mc);
                    }
                    return;
                }
                // If response is unclear, fall through to normal routing
                NovaLogger.debugLog("TUNNEL_PHASE4: unrecognized response, falling through");
            }

            // ---- What do you see? / Scan surroundings ----
            if (host.getSocialHandler().handleWhatDoYouSee(lower, mc)) return;

            // ---- Ore scanning ----
            if (host.getSettingsHandler().handleOreScanning(lower, mc)) return;

            // -- Contextual ore query: "where's the nearest diamond" -- scan nearby world (NOT inventory) --
            if ((lower.contains("where") || lower.contains("closest") || lower.contains("nearest"))
                    && (lower.contains("ore") || lower.contains("diamond") || lower.contains("iron")
                    || lower.contains("gold") || lower.contains("coal") || lower.contains("copper"))) {
                // The nearest-ore query needs where, closest or nearest plus ore, diamond, iron,
                // gold, coal or copper; the type defaults to diamond_ore, and lapis, redstone or
                // emerald is chosen only when the text also passes that entry test, as in nearest
                // lapis ore. The branch returns even when the companion or world is missing.
                if (companion != null && mc.field_1687 != null && mc.field_1724 != null) {
                    String oreType = "diamond_ore";
                    if (lower.contains("iron")) oreType = "iron_ore";
                    else if (lower.contains("gold")) oreType = "gold_ore";
                    else if (lower.contains("coal")) oreType = "coal_ore";
                    else if (lower.contains("copper")) oreType = "copper_ore";
                    else if (lower.contains("lapis")) oreType = "lapis_ore";
                    else if (lower.contains("redstone")) oreType = "redstone_ore";
                    else if (lower.contains("emerald")) oreType = "emerald_ore";
                    // "mine/get/dig the closest X" -- go mine it right away
                    boolean wantsMine = lower.contains("mine") || lower.contains("get") || lower.contains("dig");
                    // mine, get or dig anywhere in the text turns the query into an immediate
                    // mining job, with silk touch set only when ore block or silk is mentioned.
                    if (wantsMine) {
                        host.stopAllTasks();
                        tasks.getMiningSystem().setSilkTouchMode(lower.contains("ore block") || lower.contains("silk"));
                        tasks.mineBlocksByName(oreType, 0);
                        host.showSpeech("Mining the closest " + oreType.replace("_", " ") + "!", mc);
                        return;
                    }
                    // Otherwise the nearest match is searched from the companion's position; the
                    // distance from method_19455 is truncated to whole blocks for speech, and the
                    // type is saved as a mine context, matching the HUD hint to say mine it.
                    class_2338 found = tasks.findBlockByNamePublic(mc.field_1687, companion.method_24515(), oreType);
                    String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                    if (found != null) {
                        double dist = companion.method_24515().method_19455(found);
                        String dir = NavigationCommandHandler.getDirectionTo(companion.method_24515(), found);
                        HudMessageManager.addHudMessage(cName + ": Found " + oreType.replace("_", " ") + " " + (int) dist + " blocks " + dir + "!", HudMessageManager.MessageType.SPOKEN);
                        HudMessageManager.addHudMessage("Say \"mine it\" and I'll go get it!", HudMessageManager.MessageType.STATUS);
                        context.saveContext("mine", oreType, 0);
                        host.showSpeech("Found " + oreType.replace("_", " ") + " " + (int) dist + " blocks " + dir + "!", mc);
                    } else {
                        HudMessageManager.addHudMessage(cName + ": I can't see any " + oreType.replace("_", " ") + " within scanning range.", HudMessageManager.MessageType.SPOKEN);
                        host.showSpeech("No " + oreType.replace("_", " ") + " visible nearby. Try going deeper!", mc);
                    }
                }
                return;
            }

            // -- Infested (silverfish) block scan --
            if ((lower.contains("scan") || lower.contains("check") || lower.contains("find")
                    || lower.contains("look for") || lower.contains("are there") || lower.contains("any nearby")
                    || lower.contains("detect") || lower.contains("search") || lower.contains("see any")
                    || lower.contains("any ") || lower.contains("where") || lower.contains("look to see")
                    || lower.contains("is there")) && (lower.contains("infested") || lower.contains("infected")
                    || lower.contains("silverfish"))) {
                // The infested-block check needs a search word and one of infested, infected or
                // silverfish; like the ore query, it ends the message even when the companion or
                // world is missing.
                if (companion != null && mc.field_1687 != null && mc.field_1724 != null) {
                    List<class_2338> infested = tasks.scanInfestedBlocks(companion.method_24515(), mc.field_1687);
                    String cName = com.priviza.client.PriviZaClient.cfg().companionName;
                    if (infested.isEmpty()) {
                        HudMessageManager.addHudMessage(cName + ": No infested blocks found within 10 blocks. Area is clean!", HudMessageManager.MessageType.SPOKEN);
                        host.showSpeech("All clear! No silverfish blocks here.", mc);
                    } else {
                        HudMessageManager.addHudMessage(cName + ": WARNING! Found " + infested.size() + " infested block" + (infested.size() > 1 ? "s" : "") + " nearby!", HudMessageManager.MessageType.CRITICAL);
                        // Found blocks are highlighted, and the count is pluralized in both
                        // messages: 1 infested block, 2 infested blocks.
                        tasks.highlightInfestedBlocks(mc, infested);
                        HudMessageManager.addHudMessage("  Infested blocks are now glowing -- mine carefully!", HudMessageManager.MessageType.CRITICAL);
                        HudMessageManager.addHudMessage("Highlights fade after 10 seconds.", HudMessageManager.MessageType.STATUS);
                        host.showSpeech("Found " + infested.size() + " silverfish block" + (infested.size() > 1 ? "s" : "") + "! Watch out!", mc);
                    }
                }
                return;
            }

            // Messages still unclaimed are passed on with the final lower text, the flags and the
            // question, negation and voice markers.
            host.routePart1Remainder(lower, message, mc, f, wordCount, isQuestion, hasNegation, fromVoice);
        }
        // Returning here keeps every message inside the trial gate from reaching the activation
        // code below.
        return;
        }

        // License activation: "activate YOUR-CODE"
        String key = message.replace("activate ", "").replace("Activate ", "").replace("nova ", "").replace("Nova ", "").trim();
        // The key is cut from the original message, not the normalized text, by removing activate
        // and nova in both capitalizations: Nova activate CODE becomes CODE.
        if (PriviZaClient.trialManager != null && PriviZaClient.trialManager.tryActivate(key)) {
            String licType = PriviZaClient.trialManager.getLicenseType();
            host.showSpeech("Nova activated! " + licType + " unlocked!", mc);
            host.debugLogChat("LICENSE: ACTIVATED -- " + licType);
            HudMessageManager.addHudMessage("Nova AI Activated! " + licType, HudMessageManager.MessageType.CRITICAL);
            HudMessageManager.addHudMessage(PriviZaClient.trialManager.getRemainingTime(), HudMessageManager.MessageType.STATUS);
            try {
                // Publishing the key link comes after activation has already succeeded, and any
                // exception it throws is ignored.
                TelemetryManager.publishKeyLink(key);
            } catch (Exception ignored) {}
        } else {
            HudMessageManager.addHudMessage("Invalid or already-used license key. Check your key and try again.", HudMessageManager.MessageType.CRITICAL);
            host.debugLogChat("LICENSE: Invalid key attempted");
        }
    }


}
