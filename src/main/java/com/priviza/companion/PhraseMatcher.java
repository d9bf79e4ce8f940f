package com.priviza.companion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Token-aware matching primitives. These helpers tokenize the lowercased
 * player input and give callers exact-token / phrase / prefix semantics
 * instead of plain substring checks.
 *
 * <p>All matching is over already-lowercased input.
 * Callers should lowercase {@code lower} before tokenizing.</p>
 */
public final class PhraseMatcher {

    private PhraseMatcher() {}

    /** Split input on any character outside [a-z0-9_]. Empty-safe. */
    public static Set<String> tokenize(String lower) {
        if (lower == null || lower.isEmpty()) return new HashSet<>();
        // Only a-z, 0-9 and underscore count as token characters. Uppercase letters act as
        // separators, so unlowered "Go" yields "o". A leading separator yields an empty part,
        // which the loop drops.
        String[] parts = lower.split("[^a-z0-9_]+");
        Set<String> out = new HashSet<>(parts.length * 2);
        for (String p : parts) if (!p.isEmpty()) out.add(p);
        return out;
    }

    /** Keep ordered token list for prefix / leading-verb checks. */
    public static List<String> tokenizeOrdered(String lower) {
        if (lower == null || lower.isEmpty()) return new ArrayList<>();
        // Unlike tokenize(), duplicates and order are kept.
        String[] parts = lower.split("[^a-z0-9_]+");
        List<String> out = new ArrayList<>(parts.length);
        for (String p : parts) if (!p.isEmpty()) out.add(p);
        return out;
    }

    /** True if the exact token {@code word} is present in the token set. */
    public static boolean hasToken(Set<String> tokens, String word) {
        return tokens != null && word != null && tokens.contains(word);
    }

    /** True if any of {@code words} is present as an exact token. */
    public static boolean hasAnyToken(Set<String> tokens, String... words) {
        if (tokens == null || tokens.isEmpty() || words == null) return false;
        for (String w : words) if (w != null && tokens.contains(w)) return true;
        return false;
    }

    /** Multi-word phrase match on space boundaries — "like me" does not
     *  match "likeme" and "go to" does not match "gotownd". Callers should
     *  hand in the lower-cased input. */
    public static boolean hasPhrase(String lower, String phrase) {
        if (lower == null || phrase == null || phrase.isEmpty()) return false;
        // Pad with spaces so phrase boundaries respect the input edges.
        String padded = " " + lower + " ";
        return padded.contains(" " + phrase + " ");
    }

    /** True if ANY of {@code phrases} appears as a space-bounded phrase. */
    public static boolean hasAnyPhrase(String lower, String... phrases) {
        if (lower == null || phrases == null) return false;
        String padded = " " + lower + " ";
        for (String p : phrases) {
            if (p != null && !p.isEmpty() && padded.contains(" " + p + " ")) return true;
        }
        return false;
    }

    /** True if the ordered token list starts with one of the verbs in {@code verbSet}. */
    public static boolean startsWithVerb(List<String> orderedTokens, Set<String> verbSet) {
        if (orderedTokens == null || orderedTokens.isEmpty() || verbSet == null) return false;
        // Only the first token is checked, so a leading word such as "please" hides the verb.
        return verbSet.contains(orderedTokens.get(0));
    }
}
