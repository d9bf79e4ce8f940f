/*
 * Decides whether a voice message is feedback, a bug note or transcription noise rather than a
 * command, and consumes it before it reaches the command and chat path. The filter method runs its
 * stages in a fixed order: the bug-number prefix, explicit feedback phrases, casual complaint and
 * opinion patterns, the over-80-word noise check, and last the 10+-word long-message filter with
 * its command-confidence score. The first stage that matches logs the decision, may record
 * telemetry and a HUD reply, and returns true. Every path that returns true requires fromVoice, so
 * typed input always gets false. Command detection comes in through CmdFlags, and mode name and
 * last voice intent come through Context.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.voice.IntentClassifier;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Filters non-command input out of the chat path: "Bug number X" reports, casual
 * feedback/complaints, and the long-message filter that downgrades long non-command
 * speech to feedback.
 *
 * <p>Returns {@code true} when the message was consumed here (caller must {@code return}).
 */
public class FeedbackFilter {

    /**
     * Compiled once and shared by all calls; it splits the lowered text on runs of whitespace for
     * the repetition count, and any empty leading token is ignored by the length check there.
     */
    private static final Pattern PAT_WHITESPACE = Pattern.compile("\\s+");

    /** State and companion-system access used by the filter. */
    public interface Context {
        boolean isAdminMode();
        boolean isMobFarmMode();
        boolean isLastInputWasVoice();
        boolean isCompanionSelectionActive();
        String getLastFailedCraftItem();
        String getCurrentModeName();
        IntentClassifier.IntentResult getLastVoiceIntent();
    }

    /**
     * Kept for the life of the filter; it is dereferenced only on branches that log the mode name
     * or read the last voice intent.
     */
    private final Context ctx;

    public FeedbackFilter(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Every phrase test is against lowercase literals, so lower must already be lowercased for any
     * stage to match. Message is what gets logged and sent to telemetry, and it decides the
     * trailing '?' check. wordCount is used as given and never recomputed from either string.
     * Returns true when the message was consumed here, false to let the caller continue.
     */
    public boolean filter(String lower, String message, int wordCount, CmdFlags f) {
        // All flags are copied to locals once; most of them are read only in the exemption and
        // final checks of the long-message filter.
        final boolean fromVoice = f.fromVoice;
        final boolean craftCmd = f.craftCmd;
        final boolean mineBlockCmd = f.mineBlockCmd;
        final boolean killCmd = f.killCmd;
        final boolean smeltCmd = f.smeltCmd;
        final boolean buildPortalCmd = f.buildPortalCmd;
        final boolean buildWitherCmd = f.buildWitherCmd;
        final boolean equipCmd = f.equipCmd;
        final boolean organizeCmd = f.organizeCmd;
        final boolean sortPlayerInvCmd = f.sortPlayerInvCmd;
        final boolean putInChestCmd = f.putInChestCmd;
        final boolean takeItemCmd = f.takeItemCmd;
        final boolean scanCmd = f.scanCmd;
        final boolean buildBlueprintCmd = f.buildBlueprintCmd;
        final boolean creativeOnCmd = f.creativeOnCmd;
        final boolean creativeOffCmd = f.creativeOffCmd;
        final boolean buildBaseCmd = f.buildBaseCmd;
        final boolean buildNamedBlueprintCmd = f.buildNamedBlueprintCmd;
        final boolean storeStuffCmd = f.storeStuffCmd;
        final boolean grabFromChestCmd = f.grabFromChestCmd;
        final boolean renameStructureCmd = f.renameStructureCmd;
        final boolean whereIsCmd = f.whereIsCmd;
        final boolean listBasesCmd = f.listBasesCmd;
        final boolean openChestCmd = f.openChestCmd;
        final boolean giveCmd = f.giveCmd;
        final boolean dropOnGroundCmd = f.dropOnGroundCmd;
        final boolean placeBlockCmd = f.placeBlockCmd;
        final boolean flattenCmd = f.flattenCmd;
        final boolean clearAreaCmd = f.clearAreaCmd;

        // This branch has no word-count minimum, so "bug number 3" alone is consumed. It only logs
        // and shows the HUD note; unlike the later feedback branches it records nothing to
        // telemetry.
        if (fromVoice && (lower.startsWith("bug number") || lower.startsWith("bug nr") ||
                lower.startsWith("bug #"))) {
            // Logs the lowered text, while the later branches log the original message.
            NovaLogger.debugLog("FEEDBACK_NOTED: Detected bug feedback — '" + lower + "'");
            HudMessageManager.addHudMessage("Noted! I'll remember that.", HudMessageManager.MessageType.SPOKEN);
            return true;
        } else if (fromVoice && wordCount >= 3 && (
                lower.startsWith("claude ") || lower.startsWith("claude,") ||
                lower.startsWith("lord ") ||
                lower.startsWith("okay claude") || lower.startsWith("ok claude") ||
                lower.contains("bug number") || lower.contains("bug nr") || lower.contains("bug report") ||
                lower.startsWith("please lord") || lower.startsWith("please claude") ||
                lower.startsWith("remember ") ||
                lower.startsWith("don't forget") || lower.startsWith("dont forget") ||
                lower.startsWith("uh claude") || lower.startsWith("uh, claude") ||
                // Hint-based feedback patterns
                lower.startsWith("fix ") || lower.startsWith("bug ") ||
                lower.startsWith("just check") || lower.startsWith("just see") ||
                lower.startsWith("also check") || lower.startsWith("also look") ||
                lower.startsWith("check the") || lower.startsWith("please check") ||
                lower.startsWith("just look") || lower.startsWith("have a look") ||
                lower.startsWith("take a look") || lower.startsWith("sort that") ||
                lower.startsWith("fix that") || lower.startsWith("that's wrong") || lower.startsWith("thats wrong") ||
                lower.startsWith("that's broken") || lower.startsWith("thats broken") ||
                lower.startsWith("please check") || lower.startsWith("have a look") ||
                lower.contains("you should") || lower.contains("you need to") ||
                lower.contains("you must") || lower.contains("please remember") ||
                lower.contains("note that") || lower.contains("keep in mind") ||
                lower.contains("sort that out") || lower.contains("fix that") ||
                lower.contains("that's broken") || lower.contains("thats broken") ||
                lower.contains("please check") || lower.contains("have a look") ||
                lower.contains("take a look") || lower.contains("just check") ||
                lower.contains("g-menu") || lower.contains("g menu")
        )) {
            // Reached only for voice input of 3+ words that did not start with a bug-number
            // prefix. A prefix or substring hit is enough, so "fix the chest sorting" or any
            // sentence containing "you should" is consumed. The reason is logged as
            // feedback_filter.
            String currentModeStr = ctx.getCurrentModeName();
            NovaLogger.debugLog("PLAYER_FEEDBACK: \"" + message + "\" (context: " + currentModeStr + ", reason: feedback_filter)");
            // Both telemetry calls get the full original message, so the text is kept alongside
            // the feedback count.
            TelemetryManager.recordFeedbackWithText(message);
            TelemetryManager.recordPlayerFeedback(message);
            HudMessageManager.addHudMessage("Noted! I'll remember that.", HudMessageManager.MessageType.SPOKEN);
            return true;
        } else if (fromVoice && wordCount >= 4) {
            // Detection for casual/long-form feedback
            boolean isFeedbackPattern = false;
            // Stays null unless a pattern group fires. Every later group is guarded by
            // !isFeedbackPattern, so the first group that matches fixes both the reason and the
            // reply.
            String feedbackReason = null;

            // Complaint phrases, which need 4+ words via the enclosing branch; "it's not working
            // again" becomes complaint_pattern and gets the "Thanks for the feedback" reply.
            if (lower.contains("it's not working") || lower.contains("its not working") ||
                lower.contains("that's wrong") || lower.contains("thats wrong") ||
                lower.contains("that's not right") || lower.contains("thats not right") ||
                (lower.contains("she's doing") && lower.contains("wrong")) ||
                (lower.contains("she is doing") && lower.contains("wrong")) ||
                lower.contains("not working right") || lower.contains("doesn't work") ||
                lower.contains("doesnt work") || lower.contains("is broken") ||
                lower.contains("this is broken") || lower.contains("this doesn't work") ||
                lower.contains("this doesnt work") || lower.contains("don't do that") ||
                lower.contains("dont do that") || lower.contains("do it like this") ||
                lower.contains("do it this way") || lower.contains("inventory is still full") ||
                lower.contains("inventory is still not") || lower.contains("still full") ||
                lower.contains("still not working")) {
                isFeedbackPattern = true;
                feedbackReason = "complaint_pattern";
            }

            // "nova [something wrong]" patterns
            if (!isFeedbackPattern && (lower.startsWith("nova ") &&
                (lower.contains("that's wrong") || lower.contains("thats wrong") ||
                 lower.contains("that's not right") || lower.contains("don't do") ||
                 lower.contains("this is broken") || lower.contains("doesn't work")) ||
                (lower.contains("you should") && lower.contains("instead")) ||
                (lower.contains("nova") && lower.contains("instead")))) {
                // Because && binds tighter than ||, this fires on a "nova " prefix plus a
                // complaint phrase, or on "you should" with "instead", or on "nova" with "instead"
                // anywhere. So "you should mine iron instead" counts without naming Nova.
                isFeedbackPattern = true;
                feedbackReason = "corrective_feedback";
            }

            // "the [system] is not working" patterns
            if (!isFeedbackPattern &&
                (lower.contains("the voice is") || lower.contains("the chat is") ||
                 lower.contains("the screen is") || lower.contains("the text is") ||
                 lower.contains("the sound is") || lower.contains("the mod is") ||
                 lower.contains("the game is"))) {
                // Any of these "the X is" phrases qualifies whatever follows, so "the chat is too
                // small" (5 words) becomes system_feedback.
                isFeedbackPattern = true;
                feedbackReason = "system_feedback";
            }

            // Long questions about the system (not commands) – "can you ...?", "why is ...?" etc.
            // are treated as feedback.
            if (!isFeedbackPattern && wordCount >= 5 &&
                (lower.startsWith("can you ") || lower.startsWith("could you ") ||
                 lower.startsWith("would you ") || lower.startsWith("do you ") ||
                 lower.startsWith("why is ") || lower.startsWith("why does ") ||
                 lower.startsWith("why are ") || lower.startsWith("how come ") ||
                 lower.startsWith("what if ")) &&
                wordCount >= 8 && !buildBlueprintCmd && !mineBlockCmd && !craftCmd) {
                // With both bounds present, this group needs at least 8 words. "can you tell me
                // why the chest is empty" (9 words) becomes long_question unless the blueprint,
                // mine or craft flag was set for it.
                isFeedbackPattern = true;
                feedbackReason = "long_question";
            }

            // Opinion/explanation patterns (10+ words, starts with "I think/want/need" etc.)
            if (!isFeedbackPattern && wordCount >= 10 &&
                (lower.startsWith("i think ") || lower.startsWith("i want ") ||
                 lower.startsWith("i need ") || lower.startsWith("i feel like ") ||
                 lower.startsWith("i noticed ") || lower.startsWith("i see that "))) {
                // Needs 10+ words that open with a first-person lead-in, such as "i think the
                // companion keeps walking into the lava every time".
                isFeedbackPattern = true;
                feedbackReason = "opinion_explanation";
            }

            if (isFeedbackPattern) {
                String currentModeStr = ctx.getCurrentModeName();
                NovaLogger.debugLog("PLAYER_FEEDBACK: \"" + message + "\" (context: " + currentModeStr + ", reason: " + feedbackReason + ")");
                TelemetryManager.recordFeedbackWithText(message);
                TelemetryManager.recordPlayerFeedback(message);

                String response;
                // corrective_feedback gets "Got it", and complaint_pattern gets "Thanks for the
                // feedback". system_feedback, long_question and opinion_explanation all fall to
                // "Noted!".
                if ("corrective_feedback".equals(feedbackReason)) {
                    response = "Got it, I'll try to do better!";
                } else if ("complaint_pattern".equals(feedbackReason)) {
                    response = "Thanks for the feedback! I'll remember that.";
                } else {
                    response = "Noted!";
                }

                // Only the short "Noted!" reply is shown with the explicit 3000 duration argument;
                // the two longer replies use the overload without one.
                if ("Noted!".equals(response)) {
                    // The reply is prefixed with the companion name from the client config, so the
                    // HUD shows who is speaking.
                    HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": " + response, HudMessageManager.MessageType.STATUS, 3000);
                } else {
                    HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": " + response, HudMessageManager.MessageType.STATUS);
                }
                return true;
            }
        }

        // --- HALLUCINATION FILTER ---
        // Whisper can produce very long hallucinated text from noise
        // with no actionable commands. Detect and ignore these entirely.
        // Messages containing known Minecraft command/crafting keywords are exempt unless
        // they show heavy word repetition.
        if (fromVoice && wordCount > 80) {
            // Check for actionable game commands and crafting terms
            String[] cmdKeywords = {"mine", "chop", "build", "craft", "give", "bring", "get", "follow",
                    "stop", "come", "go", "kill", "attack", "farm", "shear", "breed", "fish",
                    "smelt", "cook", "store", "deposit", "chest", "wood", "tree", "ore",
                    "diamond", "iron", "gold", "coal", "stone", "place", "break", "dig",
                    "explore", "help", "stay", "wait", "guard", "defend", "home", "base",
                    "flatten", "clear", "pick", "harvest", "collect", "gather", "hunt",
                    "search", "find", "look", "equip", "wear", "eat", "heal", "potion",
                    "torch", "light", "scan"};
            // Keywords are matched as substrings anywhere in the text, so short ones like "go",
            // "get" or "ore" also hit inside longer words such as "more".
            boolean hasCommand = false;
            for (String kw : cmdKeywords) {
                if (lower.contains(kw)) { hasCommand = true; break; }
            }
            // Exempt messages that contain feedback/bug-report keywords — long
            // feedback must NOT be treated as hallucination. This prevents false positives like
            // "claude I know you are claude can you sort the g-menu out it's not the correct layout..."
            boolean hasFeedbackKeyword = false;
            // A single substring hit from this list skips the noise drop entirely, and the message
            // falls through to the long-message filter. Because "work", "show" and "text" are
            // here, many long transcripts take that path.
            String[] feedbackKeywords = {"menu", "inventory", "fix", "please", "look at",
                    "g-menu", "gmenu", "layout", "screen", "button", "issue", "problem", "wrong",
                    "broken", "change", "should", "move", "work", "display", "show",
                    "option", "setting", "config", "toggle", "slot", "panel",
                    "window", "interface", "text", "bug", "feature", "claude", "lord",
                    "crash", "error", "update", "version", "report", "feedback", "nova",
                    "stuck", "glitch", "lag", "freeze", "not working"};
            for (String fk : feedbackKeywords) {
                if (lower.contains(fk)) { hasFeedbackKeyword = true; break; }
            }
            if (hasFeedbackKeyword) {
                // This is likely a legitimate feedback message — skip hallucination filter
                // and let it fall through to the long-message feedback filter below.
                NovaLogger.debugLog("HALLUCINATION_FILTER: " + wordCount + " words but contains feedback keyword — allowing through");
            } else {
                // Check for repetition (Whisper hallucination hallmark)
                boolean hasRepeats = false;
                // Only words longer than 3 characters are counted. The loop stops at the first
                // word seen a fourth time.
                String[] words = PAT_WHITESPACE.split(lower);
                Map<String, Integer> wordFreq = new HashMap<>();
                for (String w : words) {
                    if (w.length() > 3) {
                        // merge stores and returns the updated count: 1 on the first sight of a
                        // word and 4 on its fourth, which is the point where hasRepeats is set.
                        int count = wordFreq.merge(w, 1, Integer::sum);
                    if (count >= 4) { hasRepeats = true; break; }
                    }
                }

                // Dropped when no command keyword was found, or when any word repeats 4+ times
                // even with command keywords present. A 90-word transcript with "every" four times
                // and no feedback keyword is dropped despite containing "mine". The drop records
                // no telemetry and shows no HUD message.
                if (!hasCommand || hasRepeats) {
                    NovaLogger.debugLog("HALLUCINATION_FILTER: " + wordCount + " words, no commands" +
                            (hasRepeats ? " + repeated words" : "") + " — ignoring as whisper noise");
                    return true; // Silently drop — don't even try to send to GPT
                }
            }
        }

        // --- LONG MESSAGE FILTER ---
        // Distinguish between commands and pure feedback
        if (fromVoice && wordCount >= 10) {
        // EXEMPTION RANGE 1: Contains feedback/bug keywords
        boolean hasExemptKeyword = lower.contains("bug") || lower.contains("fix") ||
              lower.contains("broken") || lower.contains("claude") || lower.contains("lord");
        // At this point the exemption is only logged; it takes effect later through isExempt. The
        // checks are substrings, so "debug" or "prefix" also qualify.
        if (hasExemptKeyword) {
        NovaLogger.debugLog("LONG_MSG_FILTER: exempt — contains feedback keyword in " + wordCount + " words");
        }

        // EXEMPTION RANGE 2: Detected as QUESTION -> not treated as feedback
        // Direct question patterns at start of message
        boolean isDirectQuestion = lower.startsWith("what ") || lower.startsWith("how ") ||
              lower.startsWith("why ") || lower.startsWith("where ") ||
              lower.startsWith("when ") || lower.startsWith("who ") ||
              lower.startsWith("which ") || lower.startsWith("can you ") ||
              lower.startsWith("do you ") || lower.startsWith("does ") ||
              lower.startsWith("is there ") || lower.startsWith("are there ") ||
              lower.startsWith("will you ") || lower.startsWith("could you ");

        // Check if message directly addresses Nova/Claude by name with a question
        // "Nova what are you doing?" -> question addressed to Nova
        // "Claude, can you help?" -> question addressed to Claude
        boolean isAddressedQuestion = false;
        // Stays null when the text does not open with a name, which leaves isAddressedQuestion
        // false.
        String afterAddress = null;
        if (lower.startsWith("nova ") || lower.startsWith("nova,") || lower.startsWith("nova, ")) {
        // Strips the name and any following commas and spaces: "nova, what are you doing" becomes
        // "what are you doing".
        afterAddress = lower.replaceFirst("^nova[, ]+", "");
        } else if (lower.startsWith("claude ") || lower.startsWith("claude,") || lower.startsWith("claude, ")) {
        afterAddress = lower.replaceFirst("^claude[, ]+", "");
        } else if (lower.startsWith("hey nova") || lower.startsWith("hey claude")) {
        // The trailing separator class allows zero characters, so "hey claude can you help"
        // becomes "can you help".
        afterAddress = lower.replaceFirst("^hey (nova|claude)[, ]*", "");
        }
        if (afterAddress != null) {
        // Uses the same question openers as the direct check, except for "will you " and "could
        // you ".
        isAddressedQuestion = afterAddress.startsWith("what ") || afterAddress.startsWith("how ") ||
        afterAddress.startsWith("why ") || afterAddress.startsWith("where ") ||
        afterAddress.startsWith("when ") || afterAddress.startsWith("who ") ||
        afterAddress.startsWith("which ") || afterAddress.startsWith("can you ") ||
        afterAddress.startsWith("do you ") || afterAddress.startsWith("does ") ||
        afterAddress.startsWith("is there ") || afterAddress.startsWith("are there ");
        // Also: any content of more than 5 characters after the name counts as addressed
        if (!isAddressedQuestion && afterAddress.length() > 5) {
        // Any remainder longer than 5 characters also counts. A 10-word message that opens with
        // the name is therefore exempt unless almost nothing follows the name.
        isAddressedQuestion = true; // Any content after name = likely not feedback-only
        }
        }

        // Check if message ends with a question mark (GPT conversational use)
        boolean endsWithQuestion = message.trim().endsWith("?");

        // Any question signal exempts the message from the feedback checks below
        if (isDirectQuestion || isAddressedQuestion || endsWithQuestion) {
        // Only logged here; the same three signals are combined again into isQuestionExempt below,
        // and that value is what exempts the message. The '?' test uses the trimmed original
        // message, not lower.
        NovaLogger.debugLog("LONG_MSG_FILTER: exempt — detected as QUESTION (direct=" + isDirectQuestion +
        " addressed=" + isAddressedQuestion + " questionMark=" + endsWithQuestion + ") → routing to GPT");
        }

        // EXEMPTION RANGE 3: COMMAND CONFIDENCE SCORING
        // Score how much this looks like an actionable Minecraft command
        double cmdConfidence = 0.0;
        // Collects one tag per adjustment, and is used only in the debug log.
        String confidenceReason = "none";

        // Strong command patterns — high confidence (unambiguous action)
        boolean hasStrongCmd = lower.startsWith("build me ") || lower.startsWith("craft me ") ||
              lower.startsWith("make me ") || lower.startsWith("mine some ") ||
              lower.startsWith("mine ") || lower.startsWith("craft ") || lower.startsWith("build ") ||
              lower.startsWith("smelt ") || lower.startsWith("kill ") ||
              lower.startsWith("attack ") || lower.startsWith("chop ") || lower.startsWith("dig ") ||
              lower.startsWith("place ") || lower.startsWith("flatten ") || lower.startsWith("clear ") ||
              lower.startsWith("give me ") || lower.startsWith("bring me ") || lower.startsWith("get me ") ||
              lower.startsWith("find me ");
        if (hasStrongCmd) {
        // A score of 1.0 is immune to the observational and intent penalties, which all require <
        // 1.0. It also fails every consume rule below, so a strong opening is never consumed by
        // the long-message filter.
        cmdConfidence = 1.0;
        confidenceReason = "strong_start";
        }

        // Medium command: detected command flags with reasonable length
        if (cmdConfidence < 0.7) {
        // && binds tighter than ||, so placeBlockCmd, flattenCmd and clearAreaCmd each carry their
        // own length cap. buildPortalCmd, buildWitherCmd and equipCmd count at any length. A
        // craftCmd message of 12 words scores 0.7, and at 13 words it does not.
        boolean hasMediumCmd = (craftCmd && wordCount <= 12) ||
              (mineBlockCmd && wordCount <= 12) ||
              (killCmd && wordCount <= 10) ||
              (smeltCmd && wordCount <= 12) ||
              buildPortalCmd || buildWitherCmd ||
              equipCmd || placeBlockCmd && wordCount <= 15 ||
              flattenCmd && wordCount <= 12 || clearAreaCmd && wordCount <= 12;
        if (hasMediumCmd) {
        cmdConfidence = 0.7;
        confidenceReason = "medium_cmd_with_object";
        }
        }

        // Weak command keywords — conversational words like "make", "build", "craft" used in non-command contexts
        if (cmdConfidence < 0.3) {
        // This runs only when neither the strong nor the medium check scored. Any number of
        // substring hits gives the same 0.3; the match count only goes into the reason.
        String[] weakKeywords = {"make", "thing", "stuff", "build", "craft", "mine",
        "get", "find", "look", "wood", "tree", "ore",
        "chest", "follow", "stone"};
        int weakMatches = 0;
        for (String wk : weakKeywords) {
        if (lower.contains(wk)) weakMatches++;
        }
        if (weakMatches > 0) {
        cmdConfidence = 0.3;
        confidenceReason = "weak_keyword(" + weakMatches + " matches)";
        }
        }

        // Observational/opinion patterns -> reduce by 0.3
        // Safety net independent of IntentClassifier
        boolean hasObservationalPattern = lower.contains("what is") || lower.contains("what's") ||
              lower.contains("looks like") || lower.contains("look like") ||
              lower.contains("i see ") || lower.contains("i can see") ||
              lower.contains("she's doing") || lower.contains("he's doing") ||
              lower.contains("its doing") || lower.contains("it's doing") ||
              lower.contains("very interesting") || lower.contains("that's cool") ||
              lower.contains("that's nice") || lower.contains("that's amazing") ||
              lower.contains("i think ") || lower.contains("i wonder") ||
              lower.contains("i notice") || lower.contains("seems like") ||
              lower.contains("looks cool") || lower.contains("looks good") ||
              lower.contains("looks great") || lower.contains("not really") ||
              lower.contains("just standing") || lower.contains("just looking") ||
              lower.contains("just sitting") || lower.contains("just walking") ||
              lower.startsWith("oh ") || lower.startsWith("wow ") ||
              lower.startsWith("huh ") || lower.startsWith("interesting");
        // Subtracts 0.3 with a floor of 0, so 0.7 becomes about 0.4 and 0.3 becomes 0.0. A strong
        // 1.0 is left untouched.
        if (hasObservationalPattern && cmdConfidence < 1.0) {
        double oldConfidence = cmdConfidence;
        cmdConfidence = Math.max(0.0, cmdConfidence - 0.3);
        confidenceReason += "+observational_penalty";
        NovaLogger.debugLog("CMD_CONFIDENCE: observational pattern detected — " +
        String.format("reduced %.1f → %.1f", oldConfidence, cmdConfidence));
        }
        
        // IntentClassifier override: if classifier explicitly flagged OBSERVATION or FEEDBACK,
        // reduce confidence.
        if (ctx.getLastVoiceIntent() != null && fromVoice) {
            com.priviza.voice.IntentClassifier.IntentCategory intentCat = ctx.getLastVoiceIntent().intent;
            float intentConf = ctx.getLastVoiceIntent().confidence;
            if (intentCat == com.priviza.voice.IntentClassifier.IntentCategory.OBSERVATION
                    && intentConf >= 0.6f && cmdConfidence < 1.0) {
                double oldConf = cmdConfidence;
                cmdConfidence = Math.max(0.0, cmdConfidence - 0.4);
                confidenceReason += "+intent_observation(" + String.format("%.2f", intentConf) + ")";
                NovaLogger.debugLog("CMD_CONFIDENCE: IntentClassifier flagged OBSERVATION — reduced " +
                    String.format("%.1f → %.1f", oldConf, cmdConfidence));
            } else if (intentCat == com.priviza.voice.IntentClassifier.IntentCategory.FEEDBACK
                    && intentConf >= 0.6f && cmdConfidence < 1.0) {
                // FEEDBACK subtracts 0.2 (0.3 becomes about 0.1) and, unlike the OBSERVATION
                // branch, writes no separate log line.
                double oldConf = cmdConfidence;
                cmdConfidence = Math.max(0.0, cmdConfidence - 0.2);
                confidenceReason += "+intent_feedback(" + String.format("%.2f", intentConf) + ")";
            }
            // If classifier explicitly flagged COMMAND_*, boost confidence
            if ((intentCat == com.priviza.voice.IntentClassifier.IntentCategory.COMMAND_ACTION
                    || intentCat == com.priviza.voice.IntentClassifier.IntentCategory.COMMAND_MOVEMENT
                    || intentCat == com.priviza.voice.IntentClassifier.IntentCategory.COMMAND_MODE)
                    && intentConf >= 0.8f && cmdConfidence >= 0.3) {
                // The boost is capped at 1.0 and needs a score of at least 0.3 after the
                // penalties. Medium 0.7 rises to 0.85, still below 1.0, so the 20+-word rule can
                // still consume it. Weak 0.3 rises to 0.45, which escapes the 15-word rule but not
                // the final rule.
                cmdConfidence = Math.min(1.0, cmdConfidence + 0.15);
                confidenceReason += "+intent_command_boost";
            }
        }

        // Log confidence decision for tuning
        NovaLogger.debugLog("CMD_CONFIDENCE: score=" + String.format("%.1f", cmdConfidence) +
              " reason=" + confidenceReason + " words=" + wordCount);

        // --- FEEDBACK vs COMPANION OVERRIDE ---
        boolean isQuestionExempt = isDirectQuestion || isAddressedQuestion || endsWithQuestion;
        // Messages ending with a stop word (cancel/never mind) are exempt
        boolean endsWithStopWord = lower.endsWith("stop") || lower.endsWith("cancel") ||
              lower.endsWith("leave it") || lower.endsWith("never mind") || lower.endsWith("nevermind");

        // "store stuff", "put items in chest", drop and give commands should never be treated as feedback
        // even if they contain words like "bug" as object names in the command
        boolean isExempt = hasExemptKeyword || isQuestionExempt || storeStuffCmd || putInChestCmd ||
              dropOnGroundCmd || giveCmd || endsWithStopWord;  // EXEMPTION: Stop commands should never be feedback

        // First consume rule. A 16-word message whose only signal is a weak keyword (0.3) and that
        // has no exemption is consumed with "Noted!".
        if (wordCount >= 15 && cmdConfidence <= 0.3 && !isExempt) {
        // Messages with 15+ words and weak command signal = feedback
        NovaLogger.debugLog("LONG_MSG_FILTER: " + wordCount + " words, confidence=" + String.format("%.1f", cmdConfidence) + " — treating as feedback");
        // Counts the feedback without its text, unlike the earlier branches, which also record the
        // message.
        TelemetryManager.recordFeedback();
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Noted!", HudMessageManager.MessageType.STATUS, 3000);
        return true;
        }

        // 20+ words with ANY non-strong confidence = feedback
        // Anything 20+ words with less than perfect (1.0) confidence is treated as feedback/rambling.
        if (wordCount >= 20 && cmdConfidence < 1.0 && !isExempt) {
        // Second rule: at 20+ words only a strong opening survives. An equipCmd message scoring
        // 0.7 at 25 words is consumed unless it is exempt.
        NovaLogger.debugLog("LONG_MSG_FILTER: 20+ words (" + wordCount + "), no strong command structure — treating as feedback");
        TelemetryManager.recordFeedback();
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Noted!", HudMessageManager.MessageType.STATUS, 3000);
        return true;
        }

        // if no strong command pattern, treat as feedback
        boolean startsWithCommand = lower.startsWith("come") || lower.startsWith("stop") ||
              lower.startsWith("follow") || lower.startsWith("attack") || lower.startsWith("kill") ||
              lower.startsWith("mine") || lower.startsWith("build") || lower.startsWith("craft");
        // Final rule for 11+ words scoring below 0.5. Exempt messages, and messages that begin
        // with one of the listed verbs, are not consumed. Neither are messages with any listed
        // command flag set. The verb prefixes have no trailing space, so "comes" also counts as
        // starting with "come".
        if (cmdConfidence < 0.5 && wordCount > 10 && !isExempt && !startsWithCommand &&
              !craftCmd && !mineBlockCmd && !killCmd && !giveCmd && !openChestCmd &&
              !smeltCmd && !buildPortalCmd && !buildWitherCmd &&
              !equipCmd && !organizeCmd && !sortPlayerInvCmd && !putInChestCmd &&
              !takeItemCmd && !scanCmd && !buildBlueprintCmd &&
              !creativeOnCmd && !creativeOffCmd && !buildBaseCmd &&
              !buildNamedBlueprintCmd && !storeStuffCmd && !grabFromChestCmd &&
              !renameStructureCmd && !whereIsCmd && !listBasesCmd) {
        NovaLogger.debugLog("LONG_MSG_FILTER: low confidence (" + String.format("%.1f", cmdConfidence) +
              ") with " + wordCount + " words — treating as feedback");
        TelemetryManager.recordFeedback();
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Noted!", HudMessageManager.MessageType.STATUS, 3000);
        return true;
        }
        }

        // Reached for every non-voice message and for voice messages that no stage consumed, so
        // the caller goes on to handle the message itself.
        return false;
    }
}
