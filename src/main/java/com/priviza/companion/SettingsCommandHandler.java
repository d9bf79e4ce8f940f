/*
 * Routes lowercased chat messages to the companion's task executor, client config and HUD,
 * covering stopping, voice and speech settings, passive and defend modes, ore lookups, portal
 * lighting, Nether trips and structure adventures. Each public handler tests the message with
 * plain substring matches. It returns true once it has acted or replied, or false so the caller
 * can try other handlers. Within a handler, the order of the checks decides which intent wins when
 * a message matches several. Speech, debug chat and stopping all tasks go through the shared
 * CommandHandlerContext, while the admin handler gates weather control and ore scanning. Settings
 * changes write fields on PriviZaClient.config and call save() straight away.
 */
package com.priviza.companion;

import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.client.TextToSpeech;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.voice.TextToSpeechManager;
import com.priviza.voice.TtsChirpManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

/**
 * Handles mode, passive, voice, TTS, ore, and stop commands.
 */
public class SettingsCommandHandler {

    // -- Dependencies --
    private final CommandHandlerContext ctx;
    /**
     * Fetched once from the context in the constructor and reused by the handler methods.
     */
    private final TaskExecutor tasks;
    /**
     * Consulted only for isAdminMode(), which gates the weather-clearing branch of the stop
     * handler and the ore scan.
     */
    private final AdminCommandHandler admin;
    /**
     * Owner callbacks; in this class only the stop path uses them, to drop pending memory
     * requests.
     */
    private final ManagerBridge bridge;

    // -- Interface for CompanionManager callbacks --
    public interface ManagerBridge {
        /**
         * Called on every full stop so queued memory requests are discarded rather than handled
         * after the player asked for a halt.
         */
        void clearMemoryQueue();
        /**
         * Called with false right after clearMemoryQueue during a stop, so the owner no longer
         * treats a request as in progress.
         */
        void setMemoryProcessing(boolean val);
    }

    // -- Simple delegates to context --
    private void showSpeech(String text, class_310 mc) {
        // The three private wrappers forward unchanged to the context, keeping the handler bodies
        // short.
        ctx.showSpeech(text, mc);
    }

    private void debugLogChat(String msg) {
        ctx.debugLogChat(msg);
    }

    private void stopAllTasks() {
        ctx.stopAllTasks();
    }

    // -- Constructor --

    public SettingsCommandHandler(CommandHandlerContext ctx, AdminCommandHandler admin, ManagerBridge bridge) {
        this.ctx = ctx;
        // Cached at construction, so this handler keeps using whichever executor the context
        // returned at that moment.
        this.tasks = ctx.tasks();
        this.admin = admin;
        this.bridge = bridge;
    }

    // ===== Section 1: Stop / cancel commands =====

    /**
     * Handle stop/cancel commands including sword mode combo.
     * Returns true if the command was fully handled.
     */
    public boolean handleInnerStopCommand(String lower, int wordCount, boolean preFlattenCheck, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        // Substring matching means "stopped", "stopping" and "cancelled" also count here. The
        // filters below then clear the flag for long sentences, future-tense "done", remember
        // instructions, questions and flatten commands.
        boolean innerStopCmd = lower.contains("stop") || lower.contains("cancel") ||
                              lower.contains("enough") ||
                              lower.contains("thats enough") || lower.contains("that is enough") ||
                              lower.contains("done") || lower.contains("never mind") || lower.contains("nevermind");
        // Guard: if the message is longer than 8 words it's a sentence, not a direct stop command.
        // Short phrases like "stop it", "enough!", "stop mining" are still caught.
        // Long ones like "write me a story and stop at the end" are 9+ words — not stop commands.
        if (innerStopCmd && wordCount >= 9) {
            // wordCount comes from the caller. For example, "stop mining please" has 3 words and
            // stays a stop, while a 9-word sentence containing "stop" is dropped.
            innerStopCmd = false;
            debugLogChat("STOP_FILTER: Sentence too long (" + wordCount + " words), not a stop command");
        }
        // "done" in future-tense contexts shouldn't trigger stop.
        // "when done give me dirt", "after done come back", "once done meet me" are all instructions.
        if (innerStopCmd && lower.contains("done") && (lower.contains("when") || lower.contains("after") || lower.contains("once") || lower.contains("finish"))) {
            // Example: "when done give me dirt" contains "done" and "when", so it is left for
            // other handlers instead of halting the companion.
            innerStopCmd = false;
            debugLogChat("STOP_FILTER: 'done' in future-context phrase ('when done', 'after done') — not a stop command");
        }
        // "remember ..." commands should never be treated as stop commands even if they contain "enough" etc.
        // e.g. "remember that's enough for now" starts with "remember" — it's an instruction, not a stop.
        if (innerStopCmd && lower.startsWith("remember")) {
            innerStopCmd = false;
            debugLogChat("STOP_FILTER: Message starts with 'remember' — treating as instruction, not stop");
        }
        // Past-tense/question usages like "why did you stop?", "have you stopped?", "did you stop mining?"
        // should NOT be treated as stop commands — they're questions ABOUT past actions, not requests to stop.
        if (innerStopCmd && (lower.contains("stopped") || lower.contains("stopping")) &&
            (lower.contains("why") || lower.contains("?") || lower.contains("do you") || lower.contains("have you"))) {
            // Both parts are required: "why did you stop" has no "stopped" and still counts as a
            // stop, whereas "why have you stopped?" is cleared.
            innerStopCmd = false;
            debugLogChat("STOP_FILTER: Past-tense 'stopped'/'stopping' in question context — not a stop command");
        }

        // --- Flatten guard — if message matches flatten/level commands, DON'T treat as stop ---
        if (innerStopCmd && preFlattenCheck) {
            // preFlattenCheck is computed by the caller; when it is true, the message comes back
            // with false so the flatten route can take it.
            innerStopCmd = false;
            debugLogChat("STOP_FILTER: Message matches flatten/level command — routing to flatten, not stop");
        }

        // --- Stop + weather intent = clear the weather instead ---
        // The user means stop the rain/storm, not stop everything.
        boolean hasWeatherIntent = lower.contains("rain") || lower.contains("storm") ||
                lower.contains("thunder") || lower.contains("snow") || lower.contains("weather");
        // Weather routing runs only after all the filters, so a long sentence or a "remember" line
        // mentioning rain never clears the weather. With admin mode on, "stop the rain" runs the
        // server command "weather clear"; without it, the player gets advice and nothing else is
        // stopped.
        if (innerStopCmd && hasWeatherIntent) {
            if (admin.isAdminMode()) {
                tasks.executeServerCommand(mc, "weather clear");
                debugLogChat("ROUTE: stopWeather (admin) → /weather clear");
                showSpeech("Weather cleared!", mc);
            } else {
                debugLogChat("ROUTE: stopWeather (no admin) → blocked, advising player");
                showSpeech("I'd need admin access to control the weather, sorry! Say 'admin mode' to enable.", mc);
            }
            return true; // Handled — skip the rest of inner stop block
        }

        // --- "stop it go up" / "stop go back" / "stop and come up" = navigation, not stop ---
        // User wants to stop mining AND go to surface — two separate intents.
        if (innerStopCmd && (lower.contains("go up") || lower.contains("go back up") || lower.contains("surface") ||
                             lower.contains("go back") || lower.contains("head up") || lower.contains("come up") ||
                             lower.contains("come back up") || lower.contains("head back") || lower.contains("go to the top") ||
                             lower.contains("get out") || lower.contains("overworld"))) {
            // Surface intent — return to the surface instead of a plain stop
            debugLogChat("STOP_FILTER: Message has surface intent — routing to returnToSurface instead of stop");
            // This branch does not call stopAllTasks or clear the task stack or memory queue; it
            // hands straight off to returnToSurface.
            tasks.getMiningSystem().returnToSurface();
            showSpeech("Heading back to the surface!", mc);
            return true;
        }

        // Reached only when every filter left the flag set and neither the weather nor the surface
        // branch returned.
        if (innerStopCmd) {
            // --- Stop while tunneling = switch directly to Phase 3 stairs out ---
            if (tasks.getMiningSystem().isTunnelDigging() && tasks.getMiningSystem().getTunnelPhase() != 3) {
                // Not already in Phase 3, so switch to it
                NovaLogger.debugLog("STOP: while tunneling — switching to Phase 3 stairs out");
                // respondToMineMore(false, null) is what moves the dig to Phase 3 here. This early
                // return skips stopAllTasks and the queue clearing below, and a dig already in
                // Phase 3 falls through to the full stop.
                tasks.respondToMineMore(false, null); // Go straight to Phase 3
                showSpeech("Okay, stopping mining! Let's head out!", mc);
                return true; // Fully handled
            }
            // Sampled before stopAllTasks runs, so the check reflects the mode that the stop
            // command interrupted.
            boolean wasCombat = tasks.getCurrentMode() == BehaviorMode.COMBAT || tasks.getCurrentMode() == BehaviorMode.DEFENDING;
            stopAllTasks();
            if (wasCombat) {
                // Also clear the locked combat target so mobs stop being auto re-engaged
                tasks.clearCombatTarget();
            }
            // Also clear any queued memory requests so they don't pile up after a stop
            bridge.clearMemoryQueue();
            bridge.setMemoryProcessing(false);
            // Also clear the task stack so remaining queued steps don't execute after a stop command
            tasks.getTaskStack().clearAll(class_310.method_1551(), companion);
            // Checked after everything has been stopped, so "stop and use your sword" both halts
            // work and switches to melee in one message.
            if (lower.contains("sword") || lower.contains("melee")) {
                // Combo: stop everything AND switch weapon mode to melee
                tasks.setForcesMelee(true);
                debugLogChat("STOP+MELEE: Switching to sword combat");
                if (companion != null) companion.setStatusText("Switching to sword!");
                showSpeech("Okay, switching to sword!", mc);
            } else {
                if (companion != null) companion.setStatusText("Stopped.");
                showSpeech("Okay, stopping!", mc);
            }
            return true;
        }
        // False lets the caller continue to other handlers; e.g. "walk over there" contains none
        // of the stop words.
        return false; // Not a stop command — continue routing
    }

    // ===== Section 2: Voice change / query commands =====

    public boolean handleVoiceChangeCommand(String lower, class_310 mc) {
        // --- Chirp voice on/off ---
        if ((lower.contains("nova voice on") || lower.contains("chirp on") ||
             lower.contains("enable chirp") || lower.contains("turn on chirp")) &&
            !lower.contains("off")) {
            // Chirp checks come first because "nova voice on" also contains "voice on", which the
            // system-speech branch below would otherwise take. A message that also contains "off"
            // skips this branch and can reach the chirp-off branch.
            PriviZaClient.config.chirpEnabled = true;
            TtsChirpManager.setEnabled(true);
            // The runtime manager is updated before the config is saved, so the change takes
            // effect immediately and also persists.
            PriviZaClient.config.save();
            showSpeech("Chirp voice on! You'll hear me now!", mc);
            return true;
        }
        if (lower.contains("nova voice off") || lower.contains("chirp off") ||
            lower.contains("disable chirp") || lower.contains("turn off chirp")) {
            PriviZaClient.config.chirpEnabled = false;
            TtsChirpManager.setEnabled(false);
            // Silences any chirp already playing, not just future ones.
            TtsChirpManager.stop();
            PriviZaClient.config.save();
            showSpeech("Chirp voice off! I'll be silent now.", mc);
            return true;
        }
        // Enable Voice
        if (lower.contains("speak up") || lower.contains("enable voice") ||
            lower.contains("talk to me") || lower.contains("enable tts") ||
            lower.contains("turn on tts") || lower.contains("enable speech") ||
            lower.contains("turn on voice") || lower.contains("start talking") ||
            lower.contains("voice on")) {
            // systemTtsEnabled, chirpEnabled and ttsEnabled are separate switches; these two
            // branches touch only the system speech one and leave the numbered TTS voice alone.
            PriviZaClient.config.systemTtsEnabled = true;
            TextToSpeech.setEnabled(true);
            // Reapplies the saved rate on enable so speech resumes at the player's chosen speed.
            TextToSpeech.setRate(PriviZaClient.config.systemTtsRate);
            PriviZaClient.config.save();
            showSpeech("Voice enabled! I'll speak to you now.", mc);
            return true;
        } else if (lower.contains("be quiet") || lower.contains("disable voice") ||
            lower.contains("stop talking") || lower.contains("shut up") ||
            lower.contains("disable tts") || lower.contains("turn off tts") ||
            lower.contains("disable speech") || lower.contains("no more talking")) {
            PriviZaClient.config.systemTtsEnabled = false;
            TextToSpeech.setEnabled(false);
            TextToSpeech.stop();
            PriviZaClient.config.save();
            showSpeech("Voice disabled. I'll be quiet now.", mc);
            return true;
        } else if (lower.contains("speak faster") || lower.contains("talk faster") ||
                   lower.contains("faster voice")) {
            // Each step adds 0.25, capped at 2.0: 1.0 becomes 1.25, and 1.9 becomes 2.0 rather
            // than 2.15.
            float newRate = Math.min(2.0f, PriviZaClient.config.systemTtsRate + 0.25f);
            PriviZaClient.config.systemTtsRate = newRate;
            TextToSpeech.setRate(newRate);
            PriviZaClient.config.save();
            showSpeech("Speaking faster! Rate: " + String.format("%.2f", newRate) + "x", mc);
            return true;
        } else if (lower.contains("speak slower") || lower.contains("talk slower") ||
                   lower.contains("slower voice")) {
            // Each step subtracts 0.25, floored at 0.5: 1.0 becomes 0.75, and 0.6 becomes 0.5.
            float newRate = Math.max(0.5f, PriviZaClient.config.systemTtsRate - 0.25f);
            PriviZaClient.config.systemTtsRate = newRate;
            TextToSpeech.setRate(newRate);
            PriviZaClient.config.save();
            showSpeech("Speaking slower! Rate: " + String.format("%.2f", newRate) + "x", mc);
            return true;
        }

        // --- Voice change commands ---
        // Require VERB + "voice" together — e.g. "change voice", "list voices", "what voices".
        // Also recognize "voice 3" / "set voice to voice 3" number-based patterns.
        boolean isVoiceChangeCmd = (lower.contains("change voice") || lower.contains("equip voice") ||
                                    lower.contains("switch voice") || lower.contains("set voice") ||
                                    lower.contains("use voice") || lower.contains("change") && lower.contains("my voice") ||
                                    lower.contains("switch") && lower.contains("my voice") ||
                                    lower.contains("voice to voice") || lower.contains("set my voice")) &&
                                    lower.contains("voice");
        // Listing is matched separately from changing and is tested first when both match, so
        // "what voice options" only prints the list.
        boolean isVoiceListCmd = lower.contains("list voice") || lower.contains("list the voice") ||
                                 lower.contains("what voice") || lower.contains("voice options") ||
                                 lower.contains("voice list");
        if (isVoiceChangeCmd || isVoiceListCmd) {
            if (isVoiceListCmd) {
                // Show voice list in chat
                List<String> voiceLines = new ArrayList<>();
                // Slot 0 is written by hand as "off", so the loop starts at index 1 of VOICE_LIST
                // and the printed numbers match the indices used when switching.
                voiceLines.add("Voice 0: off (silent)");
                String[] vl = TextToSpeechManager.VOICE_LIST;
                for (int i = 1; i < vl.length; i++) {
                    // A case-insensitive comparison against the saved voice name marks the active
                    // entry; when no entry equals the saved name, no line is marked.
                    boolean current = vl[i].equalsIgnoreCase(PriviZaClient.config.ttsVoice);
                    String marker = current ? " <-- active" : "";
                    voiceLines.add("Voice " + i + ": " + vl[i] + marker);
                }
                voiceLines.add("Say 'change voice to voice 3' to switch.");
                // The whole list is sent in one call under a header carrying the configured
                // companion name.
                HudMessageManager.addHudMessages("=== " + PriviZaClient.cfg().companionName + " TTS Voices ===", voiceLines);
                return true;
            }
            // Voice change: "voice off" or "voice 5"
            if (lower.contains(" off") || lower.contains("disable") || lower.contains("no voice")) {
                // Checked before number parsing, so "set voice off" turns the numbered voice off
                // rather than asking which number. It only clears ttsEnabled and keeps the stored
                // voice name.
                PriviZaClient.config.ttsEnabled = false;
                PriviZaClient.config.save();
                showSpeech("Voice off! I'll stay quiet.", mc);
                return true;
            }
            // Convert written numbers to digits (e.g., "voice three" -> "voice 3")
            String voiceInput = lower
                .replace("voice zero", "voice 0").replace("voice one", "voice 1")
                .replace("voice two", "voice 2").replace("voice three", "voice 3")
                .replace("voice four", "voice 4").replace("voice five", "voice 5")
                .replace("voice six", "voice 6").replace("voice seven", "voice 7")
                .replace("voice eight", "voice 8").replace("voice nine", "voice 9")
                .replace("voice ten", "voice 10").replace("voice eleven", "voice 11")
                .replace("voice twelve", "voice 12");
            // Try to find a "voice <number>" in the input
            Matcher vm = Pattern.compile("voice\\s*(\\d+)").matcher(voiceInput);
            // The words "zero" to "twelve" after "voice" are turned into digits first, and find()
            // takes the first "voice" followed directly by digits. For example, "change voice to
            // voice three" becomes "change voice to voice 3"; the first "voice" is followed by "
            // to" and is skipped, and the group yields 3.
            if (vm.find()) {
                int voiceNum = Integer.parseInt(vm.group(1));
                String[] vl = TextToSpeechManager.VOICE_LIST;
                // 0 mirrors the "Voice 0: off" line in the list and, unlike the plain off branch,
                // also clears the stored voice name.
                if (voiceNum == 0) {
                    PriviZaClient.config.ttsEnabled = false;
                    PriviZaClient.config.ttsVoice = "";
                    PriviZaClient.config.save();
                    showSpeech("Voice off! I'll stay quiet.", mc);
                } else if (voiceNum < vl.length) {
                    // Both ttsEnabled and the voice name are set, so picking a number also turns a
                    // previously disabled TTS voice back on.
                    String voiceName = TextToSpeechManager.getVoiceByNumber(voiceNum);
                    PriviZaClient.config.ttsEnabled = true;
                    PriviZaClient.config.ttsVoice = voiceName;
                    PriviZaClient.config.save();
                    showSpeech("Switched to voice " + voiceNum + " — " + voiceName + "! How do I sound?", mc);
                } else {
                    showSpeech("Voice " + voiceNum + " doesn't exist. I have voices 0 through " + (vl.length - 1) + "!", mc);
                }
                // Every branch of the number check ends here with true, including the out-of-range
                // reply, so the message is never passed on.
                return true;
            }
            // No number found — ask which voice to use
            showSpeech("Which voice number? Say 'change voice to voice 8' — I have voices 1 through " + (TextToSpeechManager.VOICE_LIST.length - 1) + "!", mc);
            // A change request without any number still counts as handled; the reply only prompts
            // for the number.
            return true;
        }

        return false; // Not a voice command
    }

    // ===== Section 3: Passive / defend commands =====

    /**
     * Handle passive mode and defend/protect commands.
     * @param hasNegation whether the message negates a combat command
     * @return true if handled, false to continue
     */
    public boolean handlePassiveModeCommand(String lower, boolean hasNegation, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        // --- Passive Mode ---
        // Skip enter command if message is part of a negated combat context ("I didn't say stop shooting mobs")
        boolean passiveModeEnterCmd = !hasNegation &&
                                       (lower.contains("passive mode") || lower.contains("go passive") ||
                                        lower.contains("be passive") || lower.contains("enter passive") ||
                                        lower.contains("stop shooting") || lower.contains("stop attacking") ||
                                        lower.contains("stop fighting everything") || lower.contains("stop fighting all") ||
                                        lower.contains("stop fighting mobs") || lower.contains("stop killing mobs") ||
                                        lower.contains("stop killing everything") || lower.contains("stop all combat") ||
                                        lower.contains("no more fighting") || lower.contains("no fighting") ||
                                        lower.contains("peaceful mode") || lower.contains("go peaceful") ||
                                        lower.contains("be peaceful") || lower.contains("peace mode") ||
                                        lower.contains("don't attack anything") || lower.contains("dont attack anything") ||
                                        lower.contains("don't attack mobs") || lower.contains("dont attack mobs") ||
                                        lower.contains("ignore all mobs") || lower.contains("ignore the mobs") ||
                                        lower.contains("ignore everything") || lower.contains("leave them alone") ||
                                        lower.contains("don't fight anything") || lower.contains("dont fight anything") ||
                                        lower.contains("don't fight mobs") || lower.contains("dont fight mobs") ||
                                        lower.contains("don't kill anything") || lower.contains("dont kill anything") ||
                                        lower.contains("don't provoke") || lower.contains("dont provoke") ||
                                        lower.contains("don't shoot") || lower.contains("dont shoot") ||
                                        lower.contains("stop shooting mobs") || lower.contains("stop the fighting") ||
                                        lower.contains("massive mode") ||
                                        (lower.contains("ignore") && lower.contains("mob")) ||
                                        (lower.contains("leave") && lower.contains("alone") && lower.contains("mob")) ||
                                        (lower.contains("don't attack") && !lower.contains("that") && !lower.contains("the ")) ||
                                        (lower.contains("dont attack") && !lower.contains("that") && !lower.contains("the ")));
        boolean passiveModeExitCmd = lower.contains("come out of passive") || lower.contains("exit passive") ||
                                      lower.contains("leave passive") || lower.contains("stop passive") ||
                                      lower.contains("no more passive") || lower.contains("disable passive") ||
                                      lower.contains("not passive") || lower.contains("out of passive") ||
                                      lower.contains("fight back") || lower.contains("fight again") ||
                                      lower.contains("start fighting") || lower.contains("start attacking") ||
                                      lower.contains("start shooting") || lower.contains("attack again") ||
                                      lower.contains("combat mode") || lower.contains("attack mode") ||
                                      lower.contains("fight mode") || lower.contains("battle mode") ||
                                      lower.contains("attack everything") || lower.contains("fight everything") ||
                                      lower.contains("kill everything") || lower.contains("be aggressive") ||
                                      lower.contains("go aggressive") || lower.contains("resume combat") ||
                                      lower.contains("resume fighting") || lower.contains("resume attacking") ||
                                      lower.contains("active mode") || lower.contains("aggressive mode");

        // Enter is tested before exit, so a message matching both lists enables passive mode. The
        // bare "don't attack" terms apply only without "that" or "the ": "don't attack them" turns
        // passive on, while "don't attack the cow" does not.
        if (passiveModeEnterCmd) {
            tasks.setPassiveMode(true);
            debugLogChat("PASSIVE: Enabled — all combat stopped. Player must say 'fight back' or similar to resume.");
            showSpeech("Passive mode on — I won't attack anything. Tell me to fight back when you need me!", mc);
            return true;
        } else if (passiveModeExitCmd) {
            tasks.setPassiveMode(false);
            debugLogChat("PASSIVE: Disabled — back to normal combat");
            showSpeech("Passive mode off — back to fighting! I'll protect you!", mc);
            return true;
        } else if (lower.contains("protect") || lower.contains("defend") || lower.contains("guard")) {
            // Turn off passive mode if it was on — player explicitly redirected to protection
            if (tasks.isPassiveMode()) {
                tasks.setPassiveMode(false);
                debugLogChat("PASSIVE: Disabled via protect/defend/guard command");
            }
            // Reached only when neither passive list matched. Any message containing protect,
            // defend or guard as a substring, such as "guards", stops current tasks and switches
            // to defending.
            stopAllTasks();
            tasks.setMode(BehaviorMode.DEFENDING);
            if (companion != null) {
                companion.setStatusText("Defending!");
            }
            showSpeech("I'll keep you safe!", mc);
            return true;
        }

        return false;
    }

    // ===== Section 4: Ore scanning commands =====

    public boolean handleOreScanning(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        // "Check if there are any ores around" / "scan for ores" / "any ores nearby"
        if ((lower.contains("check") && (lower.contains("ore") || lower.contains("around"))) ||
            (lower.contains("scan") && lower.contains("ore")) ||
            (lower.contains("what ore") && lower.contains("nearby")) ||
            (lower.contains("any ore") && lower.contains("nearby")) ||
            lower.contains("see any ore") || lower.contains("ores nearby") ||
            lower.contains("look for ore")) {
            // Within ore handling, only this scan branch requires admin mode; the closest-ore
            // lookup below never checks it. The trigger is broad: "check" together with "around",
            // as in "check around here", also starts a scan.
            if (!admin.isAdminMode()) {
                showSpeech("Ore scanning requires admin mode! Say 'admin mode' to enable.", mc);
                return true;
            }
            // Returns true even when the companion or world is missing, in which case nothing is
            // said.
            if (companion != null && mc.field_1687 != null) {
                List<String> ores = tasks.getMiningSystem().scanNearbyOresSummary(companion.method_24515(), mc.field_1687);
                String cName = PriviZaClient.cfg().companionName;
                if (ores.isEmpty()) {
                    showSpeech("No ores nearby! Try going deeper.", mc);
                } else {
                    // The summary is copied into a new list for the HUD, and its size is spoken as
                    // the number of ore types found.
                    List<String> oreScanLines = new ArrayList<>(ores);
                    HudMessageManager.addHudMessages(cName + ": I can see nearby:", oreScanLines);
                    showSpeech("Found " + ores.size() + " ore types nearby!", mc);
                }
            }
            return true;
        }
        // "where is the closest [ore]" / "find [ore] nearby"
        if ((lower.contains("where") || lower.contains("closest") || lower.contains("nearest")) &&
            (lower.contains("ore") || lower.contains("diamond") || lower.contains("iron") ||
             lower.contains("gold") || lower.contains("coal") || lower.contains("copper"))) {
            // Lapis, redstone and emerald reach this branch only through the word "ore": "where is
            // the nearest redstone ore" picks redstone_ore, while "where is redstone" is not
            // caught.
            if (companion != null && mc.field_1687 != null && mc.field_1724 != null) {
                // Iron is tested first, so "closest iron or gold" picks iron_ore. Naming no listed
                // metal, as in "where is the closest ore", falls back to diamond_ore.
                String oreType = "diamond_ore"; // default
                if (lower.contains("iron")) oreType = "iron_ore";
                else if (lower.contains("gold")) oreType = "gold_ore";
                else if (lower.contains("coal")) oreType = "coal_ore";
                else if (lower.contains("copper")) oreType = "copper_ore";
                else if (lower.contains("lapis")) oreType = "lapis_ore";
                else if (lower.contains("redstone")) oreType = "redstone_ore";
                else if (lower.contains("emerald")) oreType = "emerald_ore";
                // If they also said "mine" or "get", go mine it
                boolean wantsMine = lower.contains("mine") || lower.contains("get") || lower.contains("dig");
                // A mine, get or dig word turns the lookup into a mining job that replaces current
                // tasks; the 0 passed with the name is forwarded unchanged.
                if (wantsMine) {
                    stopAllTasks();
                    tasks.mineBlocksByName(oreType, 0);
                    tasks.setMode(BehaviorMode.MINING);
                    showSpeech("Mining the closest " + oreType.replace("_", " ") + "!", mc);
                    return true;
                }
                // Otherwise just report where it is
                class_2338 found = tasks.findBlockByNamePublic(mc.field_1687, companion.method_24515(), oreType);
                String cName = PriviZaClient.cfg().companionName;
                if (found != null) {
                    // The distance from method_19455 is truncated to whole blocks for speech, and
                    // the direction word comes from the navigation handler.
                    double dist = companion.method_24515().method_19455(found);
                    String dir = NavigationCommandHandler.getDirectionTo(companion.method_24515(), found);
                    showSpeech("Found " + oreType.replace("_", " ") + " " + (int)dist + " blocks " + dir + "!", mc);
                } else {
                    showSpeech("No " + oreType.replace("_", " ") + " visible nearby.", mc);
                }
            }
            return true;
        }

        return false;
    }

    // ===== Section 5: Portal / Nether / Light portal + Adventure commands =====

    public boolean handlePortalAndAdventureCommand(String lower, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        // ---- Light / ignite portal ----
        if (lower.contains("light") && lower.contains("portal") ||
            lower.contains("light") && lower.contains("nether") ||
            lower.contains("flint") && lower.contains("portal") ||
            lower.contains("light") && lower.contains("come")) {
            // Checked before Nether navigation, so "light the nether portal" never starts a trip.
            // "light" with "come" also counts, as in "come light it".
            debugLogChat("ROUTE: lightPortalCmd (early)");
            if (companion != null && mc.field_1687 != null) {
                // The search centre is the targeted block when mc.field_1765 holds a hit of the
                // field_1332 kind; otherwise it is the companion's own position.
                class_2338 target = mc.field_1765 != null
                    && mc.field_1765.method_17783() == class_239.class_240.field_1332
                    ? ((class_3965) mc.field_1765).method_17777()
                    : companion.method_24515();
                class_2338 lightPos = null;
                // Search around the target for an air block with at least two obsidian neighbours
                for (int dx = -5; dx <= 5 && lightPos == null; dx++)
                for (int dy = -1; dy <= 5 && lightPos == null; dy++)
                for (int dz = -5; dz <= 5 && lightPos == null; dz++) {
                    // Covers 11 by 7 by 11 cells (847 in total), with x outermost and z innermost.
                    // Every loop condition tests lightPos, so the scan stops at the first match.
                    class_2338 p = target.method_10069(dx, dy, dz);
                    // Only air cells are considered. Two or more of the five checked neighbours
                    // being field_10540 accepts the cell, so a partial frame around it is enough.
                    if (mc.field_1687.method_8320(p).method_26215()) {
                        int obsCount = 0;
                        if (mc.field_1687.method_8320(p.method_10095()).method_26204() == class_2246.field_10540) obsCount++;
                        if (mc.field_1687.method_8320(p.method_10072()).method_26204() == class_2246.field_10540) obsCount++;
                        if (mc.field_1687.method_8320(p.method_10078()).method_26204() == class_2246.field_10540) obsCount++;
                        if (mc.field_1687.method_8320(p.method_10067()).method_26204() == class_2246.field_10540) obsCount++;
                        if (mc.field_1687.method_8320(p.method_10074()).method_26204() == class_2246.field_10540) obsCount++;
                        if (obsCount >= 2) lightPos = p;
                    }
                }
                if (lightPos != null) {
                    final class_2338 lp = lightPos;
                    // The block is placed through the integrated server's world for the current
                    // dimension. It is scheduled with server.execute so the world is changed on
                    // the server thread.
                    MinecraftServer server = mc.method_1576();
                    if (server != null) {
                        class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                        if (sw != null) server.execute(() -> sw.method_8501(lp, class_2246.field_10036.method_9564()));
                    }
                    showSpeech("Portal lit! \uD83D\uDFE3", mc);
                } else {
                    showSpeech("I can't find a portal frame nearby!", mc);
                }
            }
            // Returns true even when there was no companion or world.
            return true;
        }
        // ---- Nether navigation ----
        if (lower.contains("nether") && (lower.contains("go to") || lower.contains("let's go") ||
            lower.contains("lets go") || lower.contains("take me") || lower.contains("head to") ||
            lower.contains("nether time") || lower.contains("go nether")) &&
            !lower.contains("portal") && !lower.contains("build") && !lower.contains("prepare") &&
            !lower.contains("prep") && !lower.contains("fortress") && !lower.contains("bastion") &&
            !lower.contains("wart") && !lower.contains("debris")) {
            // Portal, build, prep, fortress, bastion, wart and debris words are excluded, so those
            // requests fall through to the later checks here or back to the caller.
            debugLogChat("ROUTE: goToNetherCmd");
            if (companion != null && mc.field_1687 != null && mc.field_1724 != null) {
                String cName = PriviZaClient.cfg().companionName;
                // Looks for a portal within the radius 64 passed here. If none is found, the
                // position saved under "nether_portal_overworld" is used only when it is under 200
                // away; e.g. a saved portal 150 away is used and one 250 away is ignored.
                class_2338 portalPos = tasks.getMapExploreSystem()
                    .findNearestPortal(mc, companion.method_24515(), 64);
                if (portalPos == null) {
                    WorldMemory mem = WorldMemory.getInstance();
                    class_2338 saved = mem.getLocation("nether_portal_overworld");
                    if (saved != null && companion.method_24515().method_19455(saved) < 200)
                        portalPos = saved;
                }
                if (portalPos != null) {
                    int dist = companion.method_24515().method_19455(portalPos);
                    showSpeech("Found a portal " + dist + " blocks away! Heading there now.", mc);
                    stopAllTasks();
                    final class_2338 portalTarget = portalPos;
                    // The target is offset by 0.5 on x and z so the companion heads for the block
                    // centre.
                    tasks.startNavigateTo(portalTarget.method_10263() + 0.5, portalTarget.method_10264(), portalTarget.method_10260() + 0.5);
                    debugLogChat("NETHER_GO: Navigating to portal at " + portalTarget.method_23854());
                    List<String> prepCheckLines = new ArrayList<>();
                    boolean hasGold = false;
                    // Armor slots 36-39
                    for (int slot = 36; slot <= 39; slot++) {
                        // The prep report only warns, since navigation has already started. Gold
                        // armour is detected when any item id in those four slots contains "gold".
                        class_1799 armorPiece = mc.field_1724.method_31548().method_5438(slot);
                        if (armorPiece.method_7909().toString().toLowerCase().contains("gold")) { hasGold = true; break; }
                    }
                    prepCheckLines.add(hasGold ? "  OK Gold armor equipped" : "  NO Gold armor! Piglins will attack you.");
                    int foodCount = 0;
                    // Food is summed by stack count across the whole inventory, so 10 bread and 6
                    // apples give 16 and pass, while 15 items prints the shortfall.
                    for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
                        class_1799 s = mc.field_1724.method_31548().method_5438(i);
                        if (!s.method_7960() && CompanionInventory.isFoodItem(s.method_7909().toString().toLowerCase()))
                            foodCount += s.method_7947();
                    }
                    prepCheckLines.add(foodCount >= 16 ? "  OK Food: " + foodCount + " items" : "  NO Only " + foodCount + " food! Bring more.");
                    boolean hasFireRes = false;
                    // Fire resistance is detected by name: an item id containing "potion" plus
                    // "fire" or "lava".
                    for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
                        String itemId = mc.field_1724.method_31548().method_5438(i).method_7909().toString().toLowerCase();
                        if (itemId.contains("potion") && (itemId.contains("fire") || itemId.contains("lava"))) { hasFireRes = true; break; }
                    }
                    prepCheckLines.add(hasFireRes ? "  OK Fire Resistance potions found" : "  WARN No Fire Resistance potions (recommended)");
                    HudMessageManager.addHudMessages(cName + ": Quick Nether prep check:", prepCheckLines);
                } else {
                    // With neither a found nor a remembered portal, the player gets a spoken
                    // prompt and a HUD hint to build one.
                    showSpeech("We need to build a nether portal first! I need 10 obsidian.", mc);
                    HudMessageManager.addHudMessage(cName + ": Say 'build a nether portal' when you have 14 obsidian and a flint & steel.",
                        HudMessageManager.MessageType.SPOKEN);
                }
            }
            return true;
        }
        // ---- Adventure / structure navigation ----
        // Skip if this looks like a coordinate-navigation request ("go to y2", "go to 500")
        // so that it is not eaten here.
        if ((lower.contains("take me to") || lower.contains("go to the") ||
            lower.contains("let's go to") || lower.contains("adventure to") ||
            lower.contains("find the nearest") || lower.contains("find nearest") ||
            lower.contains("navigate to")) &&
            !lower.matches(".*go to y.*") && !lower.matches(".*go to \\d+.*")) {
            // The regex guards keep "go to y64" or "go to 500" for coordinate navigation. A null
            // structure id or missing companion falls through to the checks below instead of
            // returning.
            String structureId = StructureLocator.resolveStructureName(lower);
            if (structureId != null && companion != null) {
                String friendlyName = StructureLocator.getFriendlyName(structureId);
                showSpeech("Searching for the nearest " + friendlyName + "...", mc);
                // Tasks are stopped only when a result arrives, so current work keeps running
                // while the search is under way. The callback captures the structure id, name and
                // companion for startAdventure.
                StructureLocator.findNearest(structureId, companion.method_24515(), mc, result -> {
                    if (result != null) {
                        stopAllTasks();
                        tasks.getAdventure().startAdventure(structureId, friendlyName, result.pos, mc, companion);
                    } else {
                        showSpeech("I can't find a " + friendlyName + " nearby. Try a different structure!", mc);
                    }
                });
                return true;
            }
        }
        // Handle "teleport closer" during adventure
        if (tasks.getAdventure().isActive() &&
            (lower.contains("teleport") && (lower.contains("closer") || lower.contains("us")))) {
            // Only while an adventure is active; the value CommandUtils.parseNumber extracts from
            // the message is handed to teleportCloser as a block count.
            int blocks = CommandUtils.parseNumber(lower);
            tasks.getAdventure().teleportCloser(blocks, mc, companion);
            return true;
        }
        if (tasks.getAdventure().isActive() &&
            (lower.contains("stop adventure") || lower.contains("cancel adventure") ||
             lower.contains("forget adventure") || lower.contains("cancel trip"))) {
            // These cancel phrases are honoured only during an active adventure; otherwise they
            // fall to the checks below.
            tasks.getAdventure().cancel(mc);
            return true;
        }
        // ---- List structures / seed info ----
        if ((lower.contains("structure") || lower.contains("where can")) &&
            (lower.contains("find") || lower.contains("go"))) {
            // Reached when "structure" or "where can" appears with "find" or "go", e.g. "what
            // structures can you find".
            String cName = PriviZaClient.cfg().companionName;
            List<String> structureLines = new ArrayList<>();
            for (String s : StructureLocator.getSupportedStructures())
                structureLines.add("  " + s);
            structureLines.add("Say \"take me to the [structure]\" to start an adventure!");
            long seed = StructureLocator.getWorldSeed(mc);
            // A seed of 0 from getWorldSeed is treated as unavailable, and the seed line is left
            // out.
            if (seed != 0) structureLines.add("World seed: " + seed);
            HudMessageManager.addHudMessages(cName + ": I can navigate to these structures:", structureLines);
            return true;
        }

        return false;
    }

}
