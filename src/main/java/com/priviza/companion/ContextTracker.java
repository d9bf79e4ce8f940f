package com.priviza.companion;

import com.priviza.context.ContextResolver;
import com.priviza.core.NovaLogger;

import java.util.ArrayDeque;
import java.util.function.LongSupplier;

/**
 * Tracks short-term conversational context: last action, last mentioned item/mob,
 * rolling chat history, and the structured ContextResolver stack.
 */
public class ContextTracker {

    // Supplies the current tick for timestamps and expiry checks.
    private final LongSupplier tickSource;

    /**
     * The supplier is read on every save and expiry check rather than cached, so timestamps always
     * follow the caller's current tick.
     */
    public ContextTracker(LongSupplier tickSource) {
        this.tickSource = tickSource;
    }

    // Context persistence - remember last action for continuity (short-term memory)
    private String lastActionType = null; // "mine", "build", "craft", "dig", "wander", etc.
    private String lastActionItem = null; // Item or block ref from last action
    private int lastActionCount = 0; // Count from last action
    private long lastActionTick = 0; // Tick of the last action
    private long lastActionTime = 0; // Wall-clock ms of the last action

    // Short-term conversation memory for pronoun resolution ("it", "that", etc.)
    private String lastMentionedItem = null;
    private String lastMentionedMob = null;
    private String lastMentionedAction = null;
    /**
     * One timestamp covers all short-term fields, so any save of an item, mob or direction keeps
     * the others from expiring too.
     */
    private long lastMentionedTick = 0;
    private String lastMentionedDirection = null; // e.g. "north", "east" for "go back", "same way"

    // Structured conversation context resolver (item/block stack for pronoun resolution)
    final ContextResolver contextResolver = new ContextResolver();

    // Rolling conversation history (last N chat messages)
    private final java.util.ArrayDeque<String> chatHistory = new java.util.ArrayDeque<>();
    private static final int MAX_CHAT_HISTORY = 500;

    /** Saves action context for continuity (called from successful mine/craft/etc.). */
    public void saveContext(String type, String item, int count) {
        // The lastAction fields take the arguments as given, including null or empty values,
        // unlike the short-term fields below.
        lastActionType = type;
        lastActionItem = item;
        lastActionCount = count;
        lastActionTick = tickSource.getAsLong();
        lastActionTime = System.currentTimeMillis();
        // Also update short-term memory, skipping null or empty values.
        if (item != null && !item.isEmpty()) lastMentionedItem = item;
        if (type != null && !type.isEmpty()) lastMentionedAction = type;
        lastMentionedTick = tickSource.getAsLong();
        // Push to structured resolver stack.
        String stackDesc = type + " " + (count > 0 ? count + " " : "") + item;
        // The description reads like "mine 3 oak_log"; a count of 0 or less drops the number,
        // giving "mine oak_log".
        contextResolver.push(item, type, count, stackDesc);
        NovaLogger.debugLog("CONTEXT_SAVE: type=" + type + " item=" + item + " count=" + count
            + " lastMentionedItem=" + lastMentionedItem + " lastMentionedMob=" + lastMentionedMob
            + " lastMentionedAction=" + lastMentionedAction + " | stack=" + contextResolver.getContextSummary());
    }

    /** Remember the last mob mentioned so "kill it" works. */
    public void saveContextMob(String mobName) {
        if (mobName == null || mobName.isEmpty()) return;
        // The mob is lowercased both here and for the resolver, and saving a mob also replaces the
        // last action with "kill".
        lastMentionedMob = mobName.toLowerCase();
        lastMentionedAction = "kill";
        lastMentionedTick = tickSource.getAsLong();
        contextResolver.setLastMob(mobName.toLowerCase());
        NovaLogger.debugLog("CONTEXT_MOB: mob=" + mobName + " lastMentionedMob=" + lastMentionedMob);
    }

    /** Remember the last direction mentioned — enables "go back" / "same way" resolution. */
    public void saveContextDirection(String direction) {
        if (direction == null || direction.isEmpty()) return;
        // A direction is kept only in lastMentionedDirection and is not pushed to the resolver.
        lastMentionedDirection = direction.toLowerCase();
        lastMentionedTick = tickSource.getAsLong();
        NovaLogger.debugLog("CONTEXT_DIR: direction=" + direction);
    }

    /** Clears short-term item/mob/action memory if it's older than ~5 minutes (6000 ticks). */
    public void checkContextExpiry() {
        // A tick of 0 means nothing is stored, so expiry never fires before the first save. Saved
        // at tick 1000, memory clears once the tick passes 7000. Direction is cleared as well; the
        // lastAction fields and the resolver stack are left untouched.
        if (lastMentionedTick > 0 && (tickSource.getAsLong() - lastMentionedTick) > 6000) {
            NovaLogger.debugLog("CONTEXT_EXPIRED: clearing short-term memory (last update was "
                + (tickSource.getAsLong() - lastMentionedTick) + " ticks ago)");
            lastMentionedItem = null;
            lastMentionedMob = null;
            lastMentionedAction = null;
            lastMentionedDirection = null;
            lastMentionedTick = 0;
        }
    }

    // Direct setters — allow callers outside ContextTracker to update short-term memory.
    public void setLastMentionedItem(String item) { this.lastMentionedItem = item; }
    /**
     * These setters store values as given, with no lowercasing, null filtering or tick refresh,
     * and a mob set here is not passed to the resolver.
     */
    public void setLastMentionedMob(String mob) { this.lastMentionedMob = mob; }
    public void setLastMentionedAction(String action) { this.lastMentionedAction = action; }
    public void setLastMentionedTick(long tick) { this.lastMentionedTick = tick; }

    // Getters
    public String getLastActionType() { return lastActionType; }
    public String getLastActionItem() { return lastActionItem; }
    public int getLastActionCount() { return lastActionCount; }
    public long getLastActionTick() { return lastActionTick; }
    public long getLastActionTime() { return lastActionTime; }
    public String getLastMentionedItem() { return lastMentionedItem; }
    public String getLastMentionedMob() { return lastMentionedMob; }
    public String getLastMentionedAction() { return lastMentionedAction; }
    public long getLastMentionedTick() { return lastMentionedTick; }
    public String getLastMentionedDirection() { return lastMentionedDirection; }

    // ── Chat history ──────────────────────────────────────────────────────────

    // Add a message to chat history
    public void addToChatHistory(String message) {
        // ArrayDeque rejects null, so a null message throws NullPointerException here. Each add
        // drops at most the oldest entry, so the deque never holds more than 500.
        chatHistory.add(message);
        // Keep only the last N messages
        while (chatHistory.size() > MAX_CHAT_HISTORY) {
            chatHistory.removeFirst();
        }
        NovaLogger.debugLog("CHAT: " + message);
    }

    // Get chat history as a formatted string
    public String getChatHistoryContext() {
        // Returning "" lets callers append the result unconditionally. Otherwise messages run
        // oldest first, e.g. "\n[Recent conversation:\n  hi\n]" for one message.
        if (chatHistory.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n[Recent conversation:\n");
        for (String msg : chatHistory) {
            sb.append("  ").append(msg).append("\n");
        }
        sb.append("]");
        return sb.toString();
    }
}
