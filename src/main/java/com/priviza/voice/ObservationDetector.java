/*
 * Classifies a lowercased utterance with three independent static checks: whether it reads as an
 * observation, whether it carries a hedging or interjection marker, and whether it narrates what
 * someone said or did. isObservation runs isFeedbackOverride first, so text that begins with an
 * addressing prefix or contains a complaint or request phrase is never an observation, even when a
 * pattern matches. The class holds only fixed pattern and phrase tables, so calls share no
 * changing state.
 */
package com.priviza.voice;

import java.util.regex.Pattern;

public final class ObservationDetector {
    private ObservationDetector() {}

    /**
     * These patterns have no CASE_INSENSITIVE flag and use only lowercase literals, so callers
     * must pass lowercased text. Each is run with find(), so a match anywhere counts; only the
     * interjection pattern is anchored with ^ and must start the text.
     */
    private static final Pattern[] OBSERVATION_PATTERNS = {
        Pattern.compile("\\b(she|he|it|they)'?s\\s+(mining|building|crafting|fighting|doing|going|walking|standing|looking|eating|swimming|running|digging|killing|breaking)"),
        Pattern.compile("\\b(she|he|it|they)'?re\\s+\\w+ing\\b"),
        Pattern.compile("\\b(she|he|it|they)\\s+(did|went|was|had|got|made|found|saw|took)\\b"),
        Pattern.compile("^(oh|wow|whoa|huh|hmm|interesting|cool)\\b"),
        Pattern.compile("\\bthere('s|\\s+is|\\s+are)\\s+"),
        Pattern.compile("\\bi\\s+(see|notice|can see|can hear|spotted|found)\\s+"),
        Pattern.compile("\\b(looks?|seems?)\\s+like\\b"),
        Pattern.compile("\\b(she|he|it)'s\\s+(a|an|the|doing|just)\\b"),
        Pattern.compile("\\bthat'?s\\s+(cool|nice|amazing|interesting|funny|weird|great|beautiful|awesome)"),
        Pattern.compile("\\bjust\\s+(standing|looking|sitting|walking|wandering|hanging|chilling)"),
        Pattern.compile("\\b(not really|i think|i wonder|i guess|kind of|sort of)\\b"),
        Pattern.compile("\\b(very|really|quite|pretty|so)\\s+(interesting|cool|nice|good|funny|weird)"),
        Pattern.compile("\\b(i'll|ill|i wont|i won't|i'm going to|im going to|we'll|well|let me)\\s+(make|build|craft|get|find|take|break|run|go|give|do)\\s+(it|my|this|that|the|a|through|down|up|out|over|back)\\b"),
    };

    /**
     * These are matched as plain substrings with no word boundaries, so "glitch" also hits
     * "glitches" and "damn" hits "damnation".
     */
    private static final String[] FEEDBACK_OVERRIDE_PHRASES = {
        "please look", "please check", "please see", "just check", "just look",
        "just see", "have a look", "take a look", "can you check", "can you look",
        "can you see", "could you check", "could you look", "going nuts",
        "going crazy", "running away", "not working", "doesn't work",
        "what's going on", "what is going on", "something wrong", "something is wrong",
        "please fix", "it's broken", "she's broken", "he's broken", "is broken",
        "fuck", "shit", "damn", "what the hell", "glitch", "glitchy", "bugged"
    };

    /**
     * A prefix counts only as the whole text or when followed by a space, so "claudette" or
     * "claude," does not match.
     */
    private static final String[] ADDRESSED_TO_CLAUDE_PREFIXES = {
        "claude", "lord", "hey claude", "hey lord", "yo claude", "yo lord",
        "nova nova", "nova claude"
    };

    /**
     * Returns false for null or empty input.
     */
    public static boolean isObservation(String lower) {
        if (lower == null || lower.isEmpty()) return false;

        // The override wins over any pattern: "take a look, she's mining" matches the first
        // pattern but still returns false.
        if (isFeedbackOverride(lower)) {
            return false;
        }

        // The first matching pattern returns, so the array order changes speed but never the
        // result.
        for (Pattern p : OBSERVATION_PATTERNS) {
            if (p.matcher(lower).find()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFeedbackOverride(String lower) {
        if (lower == null || lower.isEmpty()) return false;
        for (String prefix : ADDRESSED_TO_CLAUDE_PREFIXES) {
            // For example, "hey claude" matches exactly, and "claude look here" matches through
            // the trailing space.
            if (lower.startsWith(prefix + " ") || lower.equals(prefix)) {
                return true;
            }
        }
        for (String phrase : FEEDBACK_OVERRIDE_PHRASES) {
            if (lower.contains(phrase)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A narrower plain-substring check than the pattern table. The interjections need a following
     * space, so a lone "oh" gives false here, while isObservation accepts it through the ^
     * pattern.
     */
    public static boolean hasObservationalMarker(String lower) {
        if (lower == null || lower.isEmpty()) return false;
        return lower.contains("i think")
            || lower.contains("i wonder")
            || lower.contains("looks like")
            || lower.contains("seems like")
            || lower.contains("not really")
            || lower.contains("kind of")
            || lower.startsWith("oh ")
            || lower.startsWith("wow ")
            || lower.startsWith("huh ")
            || lower.contains("interesting");
    }

    /**
     * Does not consult isFeedbackOverride. A null or empty companionNameLower skips only the name
     * checks.
     */
    public static boolean isNarration(String lower, String companionNameLower) {
        if (lower == null || lower.isEmpty()) return false;
        if (lower.contains("she said") || lower.contains("she says")
                || lower.contains("she told") || lower.contains("she asked")
                || lower.contains("it said") || lower.contains("it says")
                || lower.contains("he said") || lower.contains("he says")
                || lower.contains("he told") || lower.contains("he asked")) {
            return true;
        }
        // The verb must have spaces on both sides: "she was here" matches, but "she was" on its
        // own does not.
        if (lower.startsWith("she ") && (lower.contains(" was ") || lower.contains(" is ") || lower.contains(" went "))) {
            return true;
        }
        if (lower.startsWith("he ") && (lower.contains(" was ") || lower.contains(" is ") || lower.contains(" went "))) {
            return true;
        }
        // The name is joined to the verb with one space, so "nova" matches "nova said hi" but not
        // "nova, said hi".
        if (companionNameLower != null && !companionNameLower.isEmpty()) {
            if (lower.contains(companionNameLower + " said")
                    || lower.contains(companionNameLower + " says")
                    || lower.contains(companionNameLower + " told")
                    || lower.contains(companionNameLower + " asked")) {
                return true;
            }
        }
        return false;
    }
}
