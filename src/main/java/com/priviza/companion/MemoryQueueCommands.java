/*
 * Routes lowercased player chat about the companion's step queue and about resuming work. It tests
 * one group of phrases after another in a fixed order and stops at the first group that acts. Each
 * group reads or edits the MemoryQueueManager list through the Host, then reports through HUD
 * messages, speech or debug logs, or hands off to the craft handler or to the Host's own command
 * and step runners. A group whose lookup finds nothing falls through to the later groups. handle
 * returns false when no group acted, so the caller can route the text elsewhere.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;

import net.minecraft.class_310;

/**
 * Handles MEMORY/QUEUE command routing — task queue inspection, queue manipulation,
 * generic continue/resume, and craft re-triggering.
 *
 * Uses a Host interface for CompanionEntity-specific members.
 */
public class MemoryQueueCommands {

    /**
     * Members the router borrows from its owner. handle reaches the queue, craft handler and
     * context only through these calls and stores none of them.
     */
    public interface Host {
        MemoryQueueManager getMemQueue();
        CraftCommandHandler getCraftHandler();
        ContextTracker getContext();
        void showCurrentStatus(class_310 mc);
        void stopAllTasks();
        void showSpeech(String text, class_310 mc);
        void executeNextMemoryStep(class_310 mc);
        void handleTextCommand(String text, class_310 mc);
    }

    private final Host host;

    public MemoryQueueCommands(Host host) {
        this.host = host;
    }

    /**
     * Route MEMORY/QUEUE commands.
     * @return true if the command was handled
     */
    public boolean handle(String lower, class_310 mc) {
        // QUERY YOUR TASK QUEUE
        if (lower.contains("what are you doing") || lower.contains("what is your queue")
                || lower.contains("whats your queue") || lower.contains("whats in your queue")
                || lower.contains("whats in memory") || lower.contains("show queue")
                || lower.contains("show memory") || lower.contains("what are you busy with")
                || lower.contains("what tasks") || lower.contains("task list")
                || lower.contains("status") || lower.contains("what you working on")
                || lower.contains("are you doing anything") || lower.contains("whats happening")) {
            // This group is tested before every other, so any text holding one of these phrases,
            // even just "status", only shows the status and never reaches the queue edits below.
            host.showCurrentStatus(mc);
            return true;
        }

        // CLEAR QUEUE
        if (lower.contains("forget everything") || lower.contains("clear memory")
                || lower.contains("clear queue") || lower.contains("forget all")
                || lower.contains("reset memory") || lower.contains("clear all tasks")) {
            // The list is cleared in place and processing turned off before stopAllTasks runs, so
            // the queue is already empty and marked idle when the running tasks are stopped.
            host.getMemQueue().getQueue().clear();
            host.getMemQueue().setProcessing(false);
            host.stopAllTasks();
            host.showSpeech("Memory cleared! Starting fresh.", mc);
            return true;
        }

        // REORDER QUEUE — "do the paladar sword step first" / "skip to step 3"
        if (!host.getMemQueue().getQueue().isEmpty() && (lower.contains("do step") || lower.contains("skip to step")
                || lower.contains("do the") && (lower.contains("step") || lower.contains("first")))) {
            // The trigger needs a non-empty queue and either "do step", "skip to step", or "do
            // the" together with "step" or "first". This works because && binds tighter than ||.
            int stepNum = CommandUtils.parseNumber(lower);
            MemoryQueueManager.MemoryStep target = null;
            // The lookup and the move both happen while holding the list's monitor, so other code
            // that synchronizes on the same list cannot change it between the two.
            int targetIdx = -1;
            // Try to find step by number
            synchronized (host.getMemQueue().getQueue()) {
                // The parsed number is used as a 1-based position only when it lies between 1 and
                // the queue size. For example, "skip to step 3" on a 5-step queue picks index 2,
                // while 0 or an out-of-range value falls back to the name search.
                if (stepNum > 0 && stepNum <= host.getMemQueue().getQueue().size()) {
                    targetIdx = stepNum - 1;
                    target = host.getMemQueue().getQueue().get(targetIdx);
                } else {
                    // Try to match by item/type name in the command
                    for (int i = 0; i < host.getMemQueue().getQueue().size(); i++) {
                        // The first step in queue order wins. It matches either its item with
                        // underscores turned to spaces (item "iron_pickaxe" matches "do the iron
                        // pickaxe first") or its lowercased type name, such as "smelt".
                        MemoryQueueManager.MemoryStep s = host.getMemQueue().getQueue().get(i);
                        if (lower.contains(s.item.replace("_", " ")) || lower.contains(s.type.name().toLowerCase())) {
                            target = s; targetIdx = i; break;
                        }
                    }
                }
                // Move to front if found
                if (target != null && targetIdx >= 0) {
                    // Removing and then inserting at index 0 moves the step to the front and
                    // shifts the steps that were ahead of it back by one. For example, [A, B, C]
                    // with target C becomes [C, A, B].
                    host.getMemQueue().getQueue().remove(targetIdx);
                    host.getMemQueue().getQueue().add(0, target);
                }
            }
            // When nothing matched, this block exits without returning, so the same text still
            // reaches the remove, add and continue groups below.
            if (target != null && targetIdx >= 0) {
                // Current work is stopped and processing set before the Host runs the next step,
                // which is now the moved one at the front.
                host.stopAllTasks();
                host.getMemQueue().setProcessing(true);
                String cName = PriviZaClient.cfg().companionName;
                HudMessageManager.addHudMessage(cName + ": [Priority] Doing: " + target.describe(), HudMessageManager.MessageType.STATUS);
                NovaLogger.debugLog("MEMORY: Player prioritized step: " + target.describe());
                host.executeNextMemoryStep(mc);
                return true;
            }
        }

        // REMOVE QUEUE STEP — "remove step 3" / "cancel the paladium sword"
        if (!host.getMemQueue().getQueue().isEmpty() && (lower.contains("remove step") || lower.contains("cancel step")
                || lower.contains("skip the") || lower.contains("remove the"))) {
            // The step is resolved the same way as in the reorder group: an in-range number is a
            // 1-based position, otherwise the first step whose item or type name appears in the
            // text.
            int stepNum = CommandUtils.parseNumber(lower);
            int removeIdx = -1;
            MemoryQueueManager.MemoryStep removed = null;
            synchronized (host.getMemQueue().getQueue()) {
                if (stepNum > 0 && stepNum <= host.getMemQueue().getQueue().size()) {
                    removeIdx = stepNum - 1;
                } else {
                    for (int i = 0; i < host.getMemQueue().getQueue().size(); i++) {
                        MemoryQueueManager.MemoryStep s = host.getMemQueue().getQueue().get(i);
                        if (lower.contains(s.item.replace("_", " ")) || lower.contains(s.type.name().toLowerCase())) {
                            removeIdx = i; break;
                        }
                    }
                }
                if (removeIdx >= 0) {
                    // remove(int) returns the removed element, which is kept for the report made
                    // after the lock is released.
                    removed = host.getMemQueue().getQueue().remove(removeIdx);
                }
            }
            if (removeIdx >= 0 && removed != null) {
                String cName = PriviZaClient.cfg().companionName;
                // The size is read after removal, so removing one of 4 steps reports "3 steps
                // left".
                HudMessageManager.addHudMessage(cName + ": Removed: " + removed.describe() + " (" + host.getMemQueue().getQueue().size() + " steps left)", HudMessageManager.MessageType.STATUS);
                NovaLogger.debugLog("MEMORY: Player removed step: " + removed.describe());
                return true;
            }
        }

        // ADD TO LIVE QUEUE — "also craft X" / "also smelt X" while working
        if (host.getMemQueue().isProcessing() && !host.getMemQueue().getQueue().isEmpty() && (lower.contains("also ") || lower.contains("add to queue") || lower.contains("queue up"))) {
            // This group only applies while the queue is non-empty and processing. The trigger
            // words are stripped so the rest parses as a command: "also craft 2 torches" becomes
            // "craft 2 torches", and its number becomes the step count.
            String addLower = lower.replaceAll("(also|add to queue|queue up|and also)\\s*", "").trim();
            if (addLower.contains("craft") || addLower.contains("make")) {
                // If no item resolves, nothing is queued and the text falls through to the later
                // groups.
                String item = CommandUtils.resolveBlockName(addLower);
                if (item != null && !item.isEmpty()) {
                    // queueStep appends at the tail. With 10 steps already queued, it first drops
                    // the step at the front.
                    host.getMemQueue().queueStep(new MemoryQueueManager.MemoryStep(MemoryQueueManager.StepType.CRAFT, item, CommandUtils.parseNumber(addLower), null));
                    String cName = PriviZaClient.cfg().companionName;
                    HudMessageManager.addHudMessage(cName + ": [Added] Craft " + item.replace("_", " ") + " (step " + host.getMemQueue().getQueue().size() + ")", HudMessageManager.MessageType.STATUS);
                    return true;
                }
            } else if (addLower.contains("smelt")) {
                // Smelting defaults to raw_iron unless the text names gold or copper; "also smelt
                // gold" queues raw_gold. The step gets count 0 and no HUD message is shown.
                String item = "raw_iron";
                if (addLower.contains("gold")) item = "raw_gold";
                else if (addLower.contains("copper")) item = "raw_copper";
                host.getMemQueue().queueStep(new MemoryQueueManager.MemoryStep(MemoryQueueManager.StepType.SMELT, item, 0, null));
                return true;
            }
        }

        // CONTINUE TOOL/ITEM CRAFTING — "continue making paladar shovel" / "resume the sword"
        if ((lower.contains("continue") || lower.contains("resume") || lower.contains("carry on") || lower.contains("keep"))
                && (lower.contains("making") || lower.contains("crafting") || lower.contains("craft")
                    || lower.contains("shovel") || lower.contains("build") || lower.contains("make")
                    || lower.contains("pickaxe") || lower.contains("sword") || lower.contains("axe")
                    || lower.contains("hoe"))) {
            // Three sources are tried in order: the last failed craft, then the last attempted
            // craft, then the shared context only when its last action type is "craft". Each is
            // retried as a rebuilt "craft <item>" command. The trigger is broad: "keep" with
            // "pickaxe" also matches through "axe". When no source has an item, the text moves on
            // to the queue continue group.
            if (host.getCraftHandler().getLastFailedCraftItem() != null) {
                NovaLogger.debugLog("ROUTE: continue craft — re-triggering: craft " + host.getCraftHandler().getLastFailedCraftItem());
                host.getCraftHandler().handleCraftCommand("craft " + host.getCraftHandler().getLastFailedCraftItem(), mc);
                return true;
            }
            if (host.getCraftHandler().getLastAttemptedCraftItem() != null) {
                NovaLogger.debugLog("ROUTE: continue craft — re-triggering from memory: craft " + host.getCraftHandler().getLastAttemptedCraftItem());
                host.getCraftHandler().handleCraftCommand("craft " + host.getCraftHandler().getLastAttemptedCraftItem(), mc);
                return true;
            }
            // Last resort: check generic action context (for cross-skill memory)
            if (host.getContext().getLastActionType() != null && host.getContext().getLastActionType().equals("craft") && host.getContext().getLastActionItem() != null) {
                NovaLogger.debugLog("ROUTE: continue craft — re-triggering from context: craft " + host.getContext().getLastActionItem());
                host.getCraftHandler().handleCraftCommand("craft " + host.getContext().getLastActionItem(), mc);
                return true;
            }
        }

        // ─── QUEUE CONTINUE — resume processing or start next step ───
        if (!host.getMemQueue().getQueue().isEmpty() && (lower.equals("continue") || lower.equals("resume")
                || lower.contains("keep going") || lower.contains("carry on") || lower.contains("resume queue")
                || lower.contains("continue queue") || lower.contains("next step") || lower.contains("do next"))) {
            // This group needs a non-empty queue. A bare "continue" or "resume" lands here, not in
            // the craft group, because it holds none of the craft words. Processing is switched
            // back on before the next step runs.
            host.getMemQueue().setProcessing(true);
            NovaLogger.debugLog("MEMORY: Player resumed queue — " + host.getMemQueue().getQueue().size() + " steps remaining");
            host.executeNextMemoryStep(mc);
            return true;
        }

        // ─── GENERIC CONTINUE — re-trigger last known command with no item ───
        if (lower.equals("continue") || lower.equals("resume") || lower.equals("keep going")
                || lower.equals("carry on") || lower.equals("go on")) {
            // Only exact phrases reach this point. In practice that means an empty queue for the
            // first four phrases, while "go on" always lands here.
            String lastType = host.getContext().getLastActionType();
            String lastItem = host.getContext().getLastActionItem();
            int lastCount = host.getContext().getLastActionCount();
            long lastTime = host.getContext().getLastActionTime();
            // Only re-trigger if the last action was within 10 minutes
            if (lastType != null && lastItem != null && lastTime > 0 && System.currentTimeMillis() - lastTime < 600000) {
                // The command is rebuilt from the context. For example, type "mine", count 5 and
                // item "iron_ore" give "mine 5 iron_ore", and with count 0 the number is left out,
                // giving "mine iron_ore".
                String resumeCmd = lastType + " " + (lastCount > 0 ? lastCount + " " : "") + lastItem;
                NovaLogger.debugLog("ROUTE: generic resume — re-triggering from context: " + resumeCmd);
                host.handleTextCommand(resumeCmd, mc);
                return true;
            }
            NovaLogger.debugLog("ROUTE: generic resume — no recent task to continue");
            String cName = PriviZaClient.cfg().companionName;
            // The method still returns true, so the bare phrase is treated as handled even though
            // nothing runs.
            HudMessageManager.addHudMessage(cName + ": I'm not sure what to continue. What should I do?", HudMessageManager.MessageType.SPOKEN);
            return true;
        }

        // No group acted; the caller decides what else to try with the text.
        return false;
    }
}
