/*
 * Answers player chat for the companion. sendCmd asks the brain for a command decision and stores
 * the result, or a canned reply, in the pendingCmd reference it shares with the constructor's
 * caller. isKnowledgeQuestion sorts lowercased text into question or not by a fixed order of
 * substring checks. askKnowledge and askKnowledgeWhileBusy first try GameKnowledge for a local
 * answer. Otherwise they append a bracketed context block to the question and call
 * brain.requestKnowledgeAnswer, whose callback formats the reply through mc.execute, pushes it to
 * HudMessageManager and then sets the companion's status text. The busy variant puts back the
 * status it read before the request instead of setting "Ready!".
 */
package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.ai.AIDecision;
import com.priviza.ai.GameKnowledge;
import com.priviza.ai.WorldContext;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.voice.VoiceProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Knowledge and question answering handler for CompanionEntity.
 *
 * <p>Responsible for:
 * <ul>
 *   <li>Routing player questions to the AI brain's knowledge API</li>
 *   <li>Checking {@link GameKnowledge} for instant local answers</li>
 *   <li>General chat queries via the command pipeline</li>
 *   <li>Displaying formatted answers on the HUD with proper line splitting</li>
 * </ul>
 */
public class KnowledgeHandler {

    /**
     * Supplies the companion and the task executor; the companion is read from it at each use
     * because it may be null.
     */
    private final CommandHandlerContext ctx;
    private final AIBrain brain;
    private final TaskExecutor tasks;
    private final VoiceProcessor voiceProcessor;
    private final ContextTracker context;

    /**
     * Shared with the constructor's caller; sendCmd's callback writes every decision here with
     * set, so an unread earlier decision is replaced.
     */
    private final AtomicReference<AIDecision> pendingCmd;

    public KnowledgeHandler(CommandHandlerContext ctx, AIBrain brain,
                            VoiceProcessor voiceProcessor, ContextTracker context,
                            AtomicReference<AIDecision> pendingCmd) {
        this.ctx           = ctx;
        this.brain         = brain;
        this.tasks         = ctx.tasks();
        this.voiceProcessor = voiceProcessor;
        this.context       = context;
        this.pendingCmd    = pendingCmd;
    }

    // ==================== General Chat / Commands ====================

    public void sendCmd(String cmd, class_310 mc) {
        // Context order is the world snapshot, then recent chat history, then the remembered-world
        // summary, all joined as one string.
        String worldCtx = WorldContext.buildContext(mc) + context.getChatHistoryContext() + WorldMemory.getInstance().getMemorySummary();
        // The callback runs whenever the brain replies; a null decision is swapped for a fixed
        // speech so pendingCmd always receives a value.
        brain.requestCommandDecision(cmd, worldCtx, d -> {
            if (d != null) {
                pendingCmd.set(d);
            } else {
                // Fallback: provide a friendly default speech instead of silence
                AIDecision fallback = new AIDecision();
                fallback.speech = "Hmm, I'm not sure about that right now!";
                pendingCmd.set(fallback);
                // Only the first 50 characters of the command are logged; Math.min keeps shorter
                // commands whole, so a 12-character command appears in full.
                ctx.debugLogChat("GPT_FALLBACK: null response for '" + cmd.substring(0, Math.min(50, cmd.length())) + "'");
            }
        });
    }

    // ==================== Knowledge Questions ====================

    public boolean isKnowledgeQuestion(String lower) {
        // Time/duration questions
        if (lower.startsWith("how long") || lower.contains("how long does it take") ||
            lower.contains("how long will it") || lower.contains("how long to ") ||
            lower.startsWith("how fast") || lower.startsWith("how quickly") ||
            lower.startsWith("how hard is it") ||
            lower.startsWith("how much time")) return true;

        // Action/task commands — NOT knowledge questions
        if (lower.contains("bring me") || lower.contains("get me") ||
            lower.contains("mine ") || lower.contains("chop ") ||
            lower.contains("break ") || lower.contains("go get") ||
            lower.contains("fetch") || lower.contains("harvest") ||
            lower.contains("dig ") || lower.contains("give me") ||
            lower.contains("kill ") || lower.contains("attack") ||
            lower.contains("do you have") || lower.contains("have you got") ||
            lower.contains("pick up") || lower.contains("grab ")) return false;

        // "how do/to" questions about game mechanics
        if (lower.contains("how to ") || lower.contains("how do ") ||
            lower.contains("how does ") || lower.contains("how can ") ||
            lower.contains("how many ") ||
            lower.contains("how far")) return true;

        // "what is/are/does" questions about game items/mechanics
        if (lower.contains("what is ") || lower.contains("what are ") ||
            lower.contains("what does ") || lower.contains("whats ") ||
            lower.contains("what's ") || lower.contains("what was")) return true;

        // "where do/can" questions about items/materials
        if (lower.contains("where do ") || lower.contains("where can ") ||
            lower.contains("where is ")) return true;

        // "can you/I" questions about capabilities
        if (lower.contains("can you ") || lower.contains("can i ")) return true;

        // "why/when/who" questions about game mechanics
        if (lower.contains("why ") || lower.contains("when ") ||
            lower.contains("who ")) return true;

        // "is it true / did you know / is there" questions
        if (lower.contains("is it true") || lower.contains("did you know") ||
            lower.contains("is there")) return true;

        // Environment awareness questions — player asking Nova to observe
        if (lower.contains("do you see") || lower.contains("can you see") ||
            lower.contains("see any") || lower.contains("are there any") ||
            lower.contains("have you seen") || lower.contains("noticed any")) return true;
        // Checks run in order and the first match wins, so "how long does it take to mine iron"
        // returns true at the time check before "mine " can reject it, while "can you get me wood"
        // is rejected by "get me" before "can you " is reached.
        if (lower.contains("do you know") || lower.contains("do you think")) return true;
        if (lower.contains("whats nearby") || lower.contains("whats around") ||
            lower.contains("anything nearby")) return true;

        // Topic keywords that indicate knowledge questions
        if (lower.contains("craft") || lower.contains("recipe") ||
            lower.contains("make a ") || lower.contains("make an ")) return true;
        // Topic words are matched as substrings anywhere in the text, so "enchant" also covers
        // "enchanted" and "enchanting".
        if (lower.contains("smelt") || lower.contains("brew") || lower.contains("enchant") ||
            lower.contains("enchanting")) return true;
        if (lower.contains("redstone") || lower.contains("piston") || lower.contains("comparator") ||
            lower.contains("repeater")) return true;
        if (lower.contains("potion") || lower.contains("beacon") || lower.contains("nether") ||
            lower.contains("end portal")) return true;
        if (lower.contains("biome") || lower.contains("villager") || lower.contains("trading") ||
            lower.contains("breed")) return true;

        // GPT-specific knowledge triggers
        if (lower.contains("explain") || lower.contains("tell me about") || lower.contains("tell me a")) return true;
        if (lower.contains("tips") || lower.contains("help with") || lower.contains("teach me")) return true;
        if (lower.contains("fact") || lower.contains("fun fact") || lower.contains("interesting")) return true;
        if (lower.contains("story") || lower.contains("joke") || lower.contains("riddle")) return true;
        if (lower.contains("what do you think") || lower.contains("your opinion") || lower.contains("do you like")) return true;
        if (lower.contains("history") || lower.contains("science") || lower.contains("math")) return true;
        if (lower.contains("show me how") || lower.contains("how to make")) return true;

        // If the message ends with "?" it's likely a question — route to brain
        if (lower.trim().endsWith("?")) return true;

        // Text that matches no pattern and does not end in "?" after trimming is not treated as a
        // knowledge question.
        return false;
    }

    public void askKnowledge(String question, class_310 mc) {
        // May be null; each later use of it is guarded.
        CompanionEntity companion = ctx.companion();

        // Track GPT fallback usage
        TelemetryManager.recordGptFallback();
        // Recorded before the quick-answer check, so every call counts as a gpt_fallback route
        // even when a local answer is found; the logged text is capped at 100 characters.
        TelemetryManager.recordVoiceRoute(question.length() > 100 ? question.substring(0, 100) : question, "gpt_fallback");

        // Track misrouted voice (voice routed to GPT)
        if (voiceProcessor.isLastInputWasVoice()) {
            TelemetryManager.recordMisroutedVoice(question);
        }

        // Check for instant answer first — saves an API call
        String quickAnswer = GameKnowledge.getQuickAnswer(question);
        // A local answer is shown as spoken text and the method returns with no brain call and
        // status "Ready!".
        if (quickAnswer != null) {
            String name = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage(name + ": " + quickAnswer, HudMessageManager.MessageType.SPOKEN);
            if (companion != null) companion.setStatusText("Ready!");
            NovaLogger.debugLog("KNOWLEDGE: Quick answer used (no API call) for: " + (question.length() > 60 ? question.substring(0, 60) + "..." : question));
            return;
        }

        // No quick answer - make the API call
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Let me think...", HudMessageManager.MessageType.STATUS);
        if (companion != null) companion.setStatusText("Thinking...");

        StringBuilder askCtx = new StringBuilder();
        String invSummary = tasks.getInventory().getSummary();
        // A null or empty summary still adds an explicit "empty" note, so the brain is always told
        // about the inventory.
        if (invSummary != null && !invSummary.isEmpty()) {
            askCtx.append("\n[Your inventory contains: ").append(invSummary).append("]");
        } else {
            askCtx.append("\n[Your inventory is empty]");
        }
        askCtx.append("\n[Current mode: ").append(tasks.getCurrentMode().displayName).append("]");
        // Wood chopping progress is only added while that mining job is running.
        if (tasks.getMiningSystem().isMiningWood()) {
            askCtx.append("\n[Currently chopping wood: ").append(tasks.getMiningSystem().getTreesChopped()).append(" trees done]");
        }

        // Inject remembered block locations if question relates to environment awareness
        String qLower = question.toLowerCase();
        // The gate is a substring test, so "ore" also matches words such as "more" or "store" and
        // pulls in the block list.
        if (qLower.contains("see") || qLower.contains("nearby") || qLower.contains("around") ||
            qLower.contains("ore") || qLower.contains("find") || qLower.contains("where") ||
            qLower.contains("noticed") || qLower.contains("spot")) {
            WorldMemory mem = WorldMemory.getInstance();
            // Distances are measured from the companion's block position, or from mc.field_1724's
            // position when there is no companion.
            class_2338 novaPos = companion != null ? companion.method_24515() : mc.field_1724.method_24515();
            StringBuilder nearbyInfo = new StringBuilder("\n[Blocks I've spotted nearby: ");
            int found = 0;
            for (String blockType : mem.getKnownBlockTypes()) {
                class_2338 loc = mem.findRemembered(blockType, novaPos);
                if (loc != null) {
                    // The value is square-rooted before the range test, so a value of 2500 gives
                    // 50 and is kept, while 10000 gives exactly 100 and is dropped by the strict
                    // less-than.
                    double dist = Math.sqrt(novaPos.method_10262(loc));
                    if (dist < 100) { // Within 100 blocks
                        if (found > 0) nearbyInfo.append(", ");
                        nearbyInfo.append(blockType).append(" at ")
                                  .append(loc.method_10263()).append(",").append(loc.method_10264()).append(",").append(loc.method_10260())
                                  .append(" (").append((int)dist).append("m)");
                        found++;
                        // At most ten block entries are listed; the loop stops at the tenth to
                        // keep the prompt short.
                        if (found >= 10) break; // Cap for prompt size
                    }
                }
            }
            // The header is only closed and used when something was found; otherwise it is dropped
            // and a "haven't spotted" note is added instead.
            if (found > 0) {
                nearbyInfo.append("]");
                askCtx.append(nearbyInfo);
            } else {
                askCtx.append("\n[Haven't spotted any notable blocks nearby yet — I should scan more]");
            }
        }

        // The question comes first, then the bracketed context, chat history and memory summary.
        String fullQuestion = question + askCtx + context.getChatHistoryContext() + WorldMemory.getInstance().getMemorySummary();
        brain.requestKnowledgeAnswer(fullQuestion, answer -> {
            // Display runs through mc.execute, so the HUD and status changes go through the
            // client's executor rather than straight from the callback.
            mc.execute(() -> {
                // With mc.field_1724 null nothing is shown and the status stays "Thinking...".
                if (mc.field_1724 == null) return;
                String companionName = PriviZaClient.cfg().companionName;

                // Parse the answer into lines and display formatted messages
                String[] lines = answer.split("\\n");
                // The first entry is the name header, so it counts toward the eight-line limit
                // below.
                List<class_2561> messages = new ArrayList<>();

                // Start with companion name on first line
                messages.add(class_2561.method_30163("§b" + companionName + "§7: "));

                // Track if we're in a recipe block for special formatting
                boolean isRecipeBlock = false;

                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty()) continue;

                    // Recipe header line
                    if (line.startsWith("=== RECIPE:") || line.startsWith("=== SMELT:")) {
                        // "=== RECIPE:" and "=== SMELT:" header lines are styled with the §6§l
                        // formatting codes.
                        messages.add(class_2561.method_30163("§6§l" + line));
                        isRecipeBlock = true;
                    }
                    // Recipe grid row (e.g., "[C] [S] [C]")
                    else if (line.matches("^\\[.*\\]\\s*\\[.*\\]\\s*\\[.*\\]$")) {
                        // Color the brackets for visual grid effect
                        String colored = line
                            .replaceAll("\\[ \\]", "§8[   ]")
                            .replaceAll("\\[([^\\]]+)\\]", "§a[§f$1§a]");
                        // Empty "[ ]" cells are rewritten first, then each bracketed cell gets
                        // green brackets around white content, so "[C] [S] [C]" becomes three
                        // colored cells indented by two spaces.
                        messages.add(class_2561.method_30163("  " + colored));
                    }
                    // Recipe arrow line (=> RESULT)
                    else if (line.startsWith("=>")) {
                        // A line starting with "=>" ends the recipe and is shown in yellow.
                        messages.add(class_2561.method_30163("  §e" + line));
                        isRecipeBlock = false;
                    }
                    // Smelting "+ fuel => OUTPUT" line
                    else if (line.contains("+ fuel =>")) {
                        messages.add(class_2561.method_30163("  §a" + line));
                        isRecipeBlock = false;
                    }
                    // Regular text — wrap long lines at word boundaries instead of hard-cutting
                    else if (line.length() > 80) {
                        // Splits at the last space at or before index 80; a 120-character line
                        // with its last such space at 75 gives a 75-character first line and a
                        // trimmed 44-character second line.
                        int splitAt = line.lastIndexOf(' ', 80);
                        // No space, or a space before index 20, forces a hard cut at 80 so the
                        // first piece is never very short.
                        if (splitAt < 20) splitAt = 80;
                        messages.add(class_2561.method_30163("§f  " + line.substring(0, splitAt)));
                        String remainder = line.substring(splitAt).trim();
                        // A remainder over 80 characters is cut to 77 plus "...", exactly 80, so
                        // one answer line yields at most two HUD lines.
                        if (remainder.length() > 80) remainder = remainder.substring(0, 77) + "...";
                        if (!remainder.isEmpty()) {
                            messages.add(class_2561.method_30163("§f  " + remainder));
                        }
                    }
                    else {
                        messages.add(class_2561.method_30163("§f  " + line));
                    }
                }

                // Send as HUD messages

                // If too many lines, truncate gracefully
                int maxLines = 8;
                // Only when there are more than eight entries does the cut apply; twelve entries
                // send the first eight plus the continuation note, nine lines in total.
                if (messages.size() > maxLines) {
                    int toSend = Math.min(messages.size(), maxLines);
                    List<String> answerLines = new ArrayList<>();
                    for (int i = 0; i < toSend; i++) {
                        answerLines.add(messages.get(i).getString());
                    }
                    answerLines.add("(...more -- ask me to continue!)");
                    HudMessageManager.addHudMessages(PriviZaClient.cfg().companionName + ":", answerLines);
                } else {
                    List<String> answerLines = new ArrayList<>();
                    for (int i = 0; i < messages.size(); i++) {
                        answerLines.add(messages.get(i).getString());
                    }
                    HudMessageManager.addHudMessages(PriviZaClient.cfg().companionName + ":", answerLines);
                }

                // The companion is looked up again because it may have changed while the brain was
                // answering.
                CompanionEntity comp = ctx.companion();
                if (comp != null) comp.setStatusText("Ready!");
            });
        });
    }

    public void askKnowledgeWhileBusy(String question, class_310 mc) {
        CompanionEntity companion = ctx.companion();
        // Read before the request so the same status can be put back once the answer is shown;
        // null when there is no companion.
        String savedStatus = companion != null ? companion.getStatusText() : null;

        // Check for instant answer first — saves an API call
        String quickAnswer = GameKnowledge.getQuickAnswer(question);
        // The local answer path leaves the status untouched, since the companion is still working.
        if (quickAnswer != null) {
            String name = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage(name + ": " + quickAnswer, HudMessageManager.MessageType.SPOKEN);
            NovaLogger.debugLog("KNOWLEDGE: Quick answer (busy) used (no API call) for: " + (question.length() > 60 ? question.substring(0, 60) + "..." : question));
            return;
        }

        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Let me answer while I work...", HudMessageManager.MessageType.STATUS);

        StringBuilder busyCtx = new StringBuilder();
        String invSummary = tasks.getInventory().getSummary();
        // Unlike askKnowledge, an empty or null inventory adds no note at all.
        if (invSummary != null && !invSummary.isEmpty()) {
            busyCtx.append("\n[Your inventory contains: ").append(invSummary).append("]");
        }
        busyCtx.append("\n[Current mode: ").append(tasks.getCurrentMode().displayName).append("]");
        // This bracketed note asks the brain to mention the ongoing task in its answer.
        busyCtx.append("\n[NOTE: You are currently busy working. Answer the question but mention you're still working on the task.]");

        String fullQuestion = question + busyCtx + context.getChatHistoryContext() + WorldMemory.getInstance().getMemorySummary();
        brain.requestKnowledgeAnswer(fullQuestion, answer -> {
            mc.execute(() -> {
                // With mc.field_1724 null nothing is shown and no status is restored.
                if (mc.field_1724 == null) return;
                String companionName = PriviZaClient.cfg().companionName;

                // While busy, DISPLAY the answer but keep Nova's working status
                String[] lines = answer.split("\\n");
                List<String> busyAnswerLines = new ArrayList<>();
                for (String line : lines) {
                    line = line.trim();
                    if (line.isEmpty()) continue;

                    // Wrap overly long lines at word boundaries for readability
                    while (line.length() > 80) {
                        int splitAt = line.lastIndexOf(' ', 80);
                        // The forced cut at 80 makes sure each pass shortens the line, so the loop
                        // always ends.
                        if (splitAt < 20) splitAt = 80;
                        busyAnswerLines.add(line.substring(0, splitAt));
                        line = line.substring(splitAt).trim();
                    }
                    // The last piece, 80 characters or fewer, is always added, even if it is
                    // short.
                    busyAnswerLines.add(line);
                }

                // Lines go out as plain text with no formatting codes and no eight-line cap.
                HudMessageManager.addHudMessages(companionName + ":", busyAnswerLines);

                // Restore the saved working status (don't set "Ready!" while still working)
                CompanionEntity comp = ctx.companion();
                // The status is only restored when both the saved text and the current companion
                // exist.
                if (comp != null && savedStatus != null) {
                    comp.setStatusText(savedStatus);
                }
            });
        });
    }
}
