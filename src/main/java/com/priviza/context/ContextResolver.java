/*
 * Keeps short-term conversational memory so follow-ups such as "craft it" or "12 more" can be tied
 * to earlier requests. Recent item and action requests sit in a newest-first list capped at five,
 * where repeating an item and action pair moves it to the front instead of duplicating it. Entries
 * older than five minutes are dropped lazily whenever a resolve, summary or size method runs. The
 * last mob, structure and question are kept apart from the list; they never expire and only clear
 * resets them.
 */
package com.priviza.context;

import java.util.LinkedList;

public class ContextResolver {

    /**
     * The timestamp is taken at construction, so pushing a pair again gives it a fresh five-minute
     * lifetime.
     */
    public static class ContextEntry {
        public final String item;
        public final String action;
        public final int count;
        public final long timestamp;
        public final String fullCommand;

        public ContextEntry(String item, String action, int count, String fullCommand) {
            this.item = item;
            this.action = action;
            this.count = count;
            this.timestamp = System.currentTimeMillis();
            this.fullCommand = fullCommand;
        }

        public boolean isExpired() {
            // The comparison is strictly greater than 300000 ms, so an entry exactly five minutes
            // old is still live.
            return (System.currentTimeMillis() - timestamp) > 300000L; // 5 min
        }

        @Override
        public String toString() {
            // Count and item have no separator between them: action "mine", count 5 and item
            // "iron_ore" give "mine:5iron_ore", and a count of zero or less is left out, giving
            // "mine:iron_ore".
            return action + ":" + (count > 0 ? count + "" : "") + item;
        }
    }

    /**
     * Index 0 is always the newest entry; the list holds at most MAX_STACK entries once push
     * returns.
     */
    private final LinkedList<ContextEntry> stack = new LinkedList<>();
    private static final int MAX_STACK = 5;

    private String lastMobTarget = null;
    private String lastStructure = null;
    private String lastQuestion = null;

    /**
     * Null or empty items are ignored. Removing the same item and action pair first keeps one
     * entry per pair. The trim loop then drops entries from the tail, so a sixth distinct pair
     * evicts the oldest.
     */
    public void push(String item, String action, int count, String fullCommand) {
        if (item == null || item.isEmpty()) return;
        stack.removeIf(e -> e.item.equals(item) && e.action.equals(action));
        stack.addFirst(new ContextEntry(item, action, count, fullCommand));
        while (stack.size() > MAX_STACK) {
            stack.removeLast();
        }
    }

    public void setLastMob(String mobName) {
        this.lastMobTarget = mobName;
    }

    public void setLastStructure(String structure) {
        this.lastStructure = structure;
    }

    public void setLastQuestion(String question) {
        this.lastQuestion = question;
    }

    /**
     * Each resolve method reads only the newest live entry and returns null, or 0 for the count,
     * when the list is empty or has fully expired.
     */
    public String resolveItem() {
        cleanExpired();
        if (stack.isEmpty()) return null;
        return stack.getFirst().item;
    }

    public String resolveAction() {
        cleanExpired();
        if (stack.isEmpty()) return null;
        return stack.getFirst().action;
    }

    public int resolveCount() {
        cleanExpired();
        if (stack.isEmpty()) return 0;
        return stack.getFirst().count;
    }

    public String getLastFullCommand() {
        cleanExpired();
        if (stack.isEmpty()) return null;
        return stack.getFirst().fullCommand;
    }

    /**
     * Unlike the list, the last mob and last structure are not checked for age.
     */
    public String getLastMob() {
        return lastMobTarget;
    }

    public String getLastStructure() {
        return lastStructure;
    }

    /**
     * Expects lowercased input, and null would throw. Categories are checked in a fixed order and
     * the first match wins, so order settles overlaps: "make one more time" contains "make one"
     * and returns "one" before the "again" test is reached, while "12 more" passes every earlier
     * test and matches the digit regex at the end.
     */
    public static String detectPronoun(String lower) {
        if (lower.equals("drop it") || lower.equals("give it") || lower.equals("make it")
                || lower.equals("craft it") || lower.equals("mine it") || lower.equals("get it")
                || lower.contains("drop it") || lower.contains("give it to me")
                || lower.contains("make more of it") || lower.contains("craft more of it")) {
            return "";
        }
        if (lower.equals("make one") || lower.equals("craft one") || lower.equals("just one")
                || lower.equals("one more") || lower.contains("make one")
                || lower.contains("craft one") || lower.contains("just one")
                || lower.contains("another one")) {
            return "one";
        }
        if (lower.equals("do that") || lower.equals("make that") || lower.equals("build that")
                || lower.contains("that thing") || lower.contains("that one")
                || lower.contains("the thing")) {
            return "that";
        }
        if (lower.equals("again") || lower.equals("do it again") || lower.equals("repeat")
                || lower.contains("again") || lower.contains("repeat that")
                || lower.contains("one more time") || lower.contains("do that again")
                || lower.contains("same thing")) {
            return "again";
        }
        if (lower.equals("more") || lower.equals("5 more") || lower.equals("10 more")
                || lower.matches("^\\d+ more$") || lower.contains(" more of ")) {
            return "more";
        }
        return null;
    }

    /**
     * Lists live entries newest first, joined by ", ", then appends the remembered mob and
     * structure when set: entries mine:5iron_ore and craft:torch with structure "house" give
     * "mine:5iron_ore, craft:torch | struct=house".
     */
    public String getContextSummary() {
        cleanExpired();
        if (stack.isEmpty()) return "(empty)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stack.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(stack.get(i).toString());
        }
        if (lastMobTarget != null) sb.append("").append(lastMobTarget);
        if (lastStructure != null) sb.append(" | struct=").append(lastStructure);
        return sb.toString();
    }

    public int size() {
        cleanExpired();
        return stack.size();
    }

    /**
     * Unlike the lazy expiry, this empties the list and resets all three remembered values at
     * once.
     */
    public void clear() {
        stack.clear();
        lastMobTarget = null;
        lastStructure = null;
        lastQuestion = null;
    }

    /**
     * removeIf walks the whole list, which holds at most five entries, and runs on each resolve,
     * summary and size call.
     */
    private void cleanExpired() {
        stack.removeIf(ContextEntry::isExpired);
    }
}
