/*
 * Keeps a bounded, ordered list of pending companion steps plus a flag saying whether the queue is
 * being worked through. queueStep adds steps at the tail, and executeNext takes them from the head
 * and passes each one to a caller-supplied StepExecutor. Callers may also edit the list returned
 * by getQueue directly. The text from describe feeds every HUD and log message about a step.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;

/**
 * Memory/step queue system for autonomous skill execution.
 *
 * Manages the ordered queue of steps that Nova executes
 * sequentially (craft → smelt → mine → etc).
 */
public class MemoryQueueManager {

    @FunctionalInterface
    public interface StepExecutor {
        /**
         * Receives a step that has already been removed from the queue, so the list no longer
         * holds it while it runs.
         */
        void execute(MemoryStep step);
    }

    /**
     * Copy-on-write list: each change copies the backing array, so code iterating or calling get
     * sees a consistent snapshot while another thread edits it.
     */
    private final List<MemoryStep> memoryQueue = new CopyOnWriteArrayList<MemoryStep>();
    private static final int MAX_MEMORY_STEPS = 10;
    /**
     * volatile so a value set on one thread is seen by others without locking.
     */
    private volatile boolean memoryProcessing = false;

    public enum StepType { CRAFT, PLACE, SMELT, MINE, MINE_ORE, GIVE, FOLLOW, STAY, CHOP_WOOD, DEPOSIT, DELIVER, AUTO_GATHER, CUSTOM, PICKUP_BLOCK }

    public static class MemoryStep {
        public final StepType type; public final String item; public final int count; public final String extra;
        public MemoryStep(StepType type, String item, int count, String extra) {
            this.type = type; this.item = item; this.count = count; this.extra = extra;
        }
        /**
         * Counts appear only above 1 for CRAFT and SMELT but above 0 for MINE. With count 1, MINE
         * reads "Mine 1x stone" while CRAFT reads "Craft stick". CUSTOM shows extra, and the types
         * that read item need it non-null.
         */
        public String describe() {
            return switch (type) {
                case CRAFT -> "Craft " + (count > 1 ? count + "x " : "") + item.replace("_", " ");
                case PLACE -> "Place " + item.replace("_", " ");
                case SMELT -> "Smelt " + (count > 1 ? count + "x " : "") + item.replace("_", " ");
                case MINE -> "Mine " + (count > 0 ? count + "x " : "") + item.replace("_", " ");
                case MINE_ORE -> "Mine " + item.replace("_", " ") + " ore";
                case GIVE -> "Give " + item.replace("_", " ") + " to player";
                case FOLLOW -> "Follow player";
                case STAY -> "Stay here";
                case CHOP_WOOD -> "Chop " + (count > 0 ? count + " trees" : "wood");
                case DEPOSIT -> "Deposit items in chest";
                case DELIVER -> "Bring items to player";
                case AUTO_GATHER -> "Gather materials for " + item.replace("_", " ");
                case CUSTOM -> extra != null ? extra : "Do something";
                case PICKUP_BLOCK -> "Pick up " + item.replace("_", " ");
            };
        }
    }

    // ─── Queue Operations ───

    public void queueStep(MemoryStep step) {
        // Once the queue holds 10 steps, the oldest is evicted before the new one is added. For
        // example, an 11th step pushes out step 1.
        if (memoryQueue.size() >= MAX_MEMORY_STEPS) {
            NovaLogger.debugLog("MEMORY: Queue full (10 steps) — dropping oldest");
            memoryQueue.remove(0);
        }
        memoryQueue.add(step);
        NovaLogger.debugLog("MEMORY: Queued step " + memoryQueue.size() + ": " + step.describe());
    }

    /**
     * Returns the live list, not a copy, so edits made through it change the queue itself.
     */
    public List<MemoryStep> getQueue() { return memoryQueue; }
    public boolean isEmpty() { return memoryQueue.isEmpty(); }
    public int size() { return memoryQueue.size(); }

    public boolean isProcessing() { return memoryProcessing; }
    public void setProcessing(boolean v) { memoryProcessing = v; }

    /**
     * Unlike clearing the list alone, this also turns processing off.
     */
    public void clear() { memoryQueue.clear(); memoryProcessing = false; }

    /** Display the queue contents to the player */
    public void showQueue(class_310 mc) {
        String cName = PriviZaClient.cfg().companionName;
        if (memoryQueue.isEmpty()) {
            HudMessageManager.addHudMessage(cName + ": My task queue is empty. Tell me what to do!", HudMessageManager.MessageType.STATUS);
            return;
        }
        List<String> queueLines = new ArrayList<>();
        for (int i = 0; i < memoryQueue.size(); i++) {
            // While processing, the first line is marked "> " with no number. Every other line is
            // numbered by position, such as "  2. Smelt raw iron".
            String prefix = (i == 0 && memoryProcessing) ? "> " : "  " + (i + 1) + ". ";
            queueLines.add(prefix + memoryQueue.get(i).describe());
        }
        HudMessageManager.addHudMessages(cName + ": Here's my task queue:", queueLines);
    }

    /**
     * Execute the next step in the memory queue.
     * Removes the first step and dispatches it to the given executor.
     * Returns the step executed, or null if queue is empty.
     *
     * @param executor Callback that handles execution of each step.
     */
    public MemoryStep executeNext(StepExecutor executor) {
        // An empty queue ends processing and returns null, which is how the caller learns all
        // steps are done.
        if (memoryQueue.isEmpty()) {
            memoryProcessing = false;
            NovaLogger.debugLog("MEMORY: Queue empty — all steps done!");
            return null;
        }
        // The head is taken off before the HUD message and the executor run, so the remaining
        // count excludes it.
        MemoryStep step = memoryQueue.remove(0);
        final int remaining = memoryQueue.size();
        memoryProcessing = true;
        NovaLogger.debugLog("MEMORY: Executing step: " + step.describe() + " | " + remaining + " remaining");

        // Show step in HUD
        String cName = PriviZaClient.cfg().companionName;
        // The "(n more)" suffix is left off for the last step.
        HudMessageManager.addHudMessage(cName + ": [Step] " + step.describe() +
            (memoryQueue.isEmpty() ? "" : " (" + memoryQueue.size() + " more)"), HudMessageManager.MessageType.STATUS);

        // The step is returned only after the executor call returns.
        executor.execute(step);
        return step;
    }
}
