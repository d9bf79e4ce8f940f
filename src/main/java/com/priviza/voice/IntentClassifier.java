package com.priviza.voice;

import com.priviza.data.BlockNames;
import com.priviza.data.MobCatalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Local intent classification for voice commands using lightweight rule-based and keyword scoring.
 *
 * Two tiers:
 *   1. Rule matching (single words, fixed phrases, first-word verbs)
 *   2. Keyword scoring with pattern matching
 */
public class IntentClassifier {

    /** Intent categories for voice commands and conversation */
    public enum IntentCategory {
        COMMAND_MOVEMENT,    // follow, come, stop, stay, go to
        COMMAND_ACTION,      // mine, build, find, chop, farm
        COMMAND_MODE,        // guard mode, passive, patrol
        QUESTION_WORLD,      // where is that? how deep are we?
        QUESTION_NOVA,       // what's in your inventory? how much health?
        QUESTION_GAME,       // how to craft? what does enchanting table do?
        WARNING,             // behind you! watch out! careful!
        CONFIRMATION_YES,    // yes, yeah, do it
        CONFIRMATION_NO,     // no, nah, stop that
        FEEDBACK,            // bug report, compliment, complaint
        CONVERSATION,        // hello, tell me a joke, how are you
        OBSERVATION          // ambient conversation, not addressed to Nova
    }

    /** Result of local intent classification */
    public static class IntentResult {
        public final IntentCategory intent;
        public final float confidence;   // 0.0-1.0
        public final String source;      // "rule", "keyword", "rule+obs", "keyword+obs"
        public final Map<String, String> entities;

        public IntentResult(IntentCategory intent, float confidence, String source,
                           Map<String, String> entities) {
            this.intent = intent;
            this.confidence = confidence;
            this.source = source;
            // Null becomes an immutable empty map, and passed maps may be immutable too, so copy
            // before adding keys.
            this.entities = entities != null ? entities : Collections.emptyMap();
        }

        @Override
        public String toString() {
            // %.2f follows the default locale, so the decimal separator may be a comma.
            return "IntentResult{" + intent + ", conf=" + String.format("%.2f", confidence) +
                   ", src=" + source + ", entities=" + entities + "}";
        }
    }

    // Single-word rules: exact match after normalization → intent with confidence
    private static final Map<String, IntentResult> SINGLE_WORD_RULES = new HashMap<>();

    static {
        // Each entry is one shared result object, returned as-is on every match, and its entity
        // map is immutable.
        for (String w : new String[]{"stop", "halt", "freeze"}) {
            SINGLE_WORD_RULES.put(w,
                new IntentResult(IntentCategory.COMMAND_MOVEMENT, 0.95f, "rule", Map.of("action", "stop")));
        }
        for (String w : new String[]{"follow", "come", "here"}) {
            SINGLE_WORD_RULES.put(w,
                new IntentResult(IntentCategory.COMMAND_MOVEMENT, 0.95f, "rule", Map.of("action", w)));
        }
        SINGLE_WORD_RULES.put("stay",
            new IntentResult(IntentCategory.COMMAND_MOVEMENT, 0.95f, "rule", Map.of("action", "stay")));
        SINGLE_WORD_RULES.put("wait",
            new IntentResult(IntentCategory.COMMAND_MOVEMENT, 0.9f, "rule", Map.of("action", "stay")));
        for (String w : new String[]{"yes", "yeah", "yep", "sure", "okay", "ok", "yea", "affirmative"}) {
            SINGLE_WORD_RULES.put(w,
                new IntentResult(IntentCategory.CONFIRMATION_YES, 0.95f, "rule", Collections.emptyMap()));
        }
        for (String w : new String[]{"no", "nah", "nope", "cancel", "nevermind"}) {
            SINGLE_WORD_RULES.put(w,
                new IntentResult(IntentCategory.CONFIRMATION_NO, 0.95f, "rule", Collections.emptyMap()));
        }
        // A bare mob name is treated as a warning
        for (String w : new String[]{"creeper", "zombie", "skeleton", "spider", "enderman", "witch", "blaze", "ghast",
                "phantom", "drowned", "warden", "wither"}) {
            // Like all WARNING results, these bypass the observation override in classify.
            SINGLE_WORD_RULES.put(w, new IntentResult(IntentCategory.WARNING, 0.95f, "rule", Map.of("mob", w)));
        }
        for (String w : new String[]{"hello", "hi", "hey", "howdy", "sup"}) {
            SINGLE_WORD_RULES.put(w,
                new IntentResult(IntentCategory.CONVERSATION, 0.85f, "rule", Collections.emptyMap()));
        }
    }

    // Verbs that map to movement commands
    private static final Set<String> MOVEMENT_VERBS = Set.of(
        "follow", "come", "stop", "stay", "wait", "go", "move", "walk", "run",
        "teleport", "tp", "dp", "return", "head"
    );

    // Verbs that map to action commands
    private static final Set<String> ACTION_VERBS = Set.of(
        "mine", "dig", "build", "craft", "make", "create",
        "kill", "attack", "fight", "hunt",
        "give", "get", "find", "bring", "take", "drop", "throw",
        "place", "break", "smelt", "cook", "brew", "enchant",
        "fish", "chop", "farm", "harvest", "collect", "gather", "pick",
        "flatten", "level", "clear",
        "equip", "wear", "put",
        "store", "grab", "organize", "sort",
        "defend", "shoot",
        "strip", "till", "plant", "trade", "explore", "scan"
    );

    // Mode words
    private static final Set<String> MODE_VERBS = Set.of(
        "guard", "defend", "protect", "patrol"
    );

    // Question starters (first word indicates question type)
    private static final Set<String> QUESTION_WORDS = Set.of(
        "what", "where", "when", "why", "how", "which", "who",
        "can", "could", "would", "should", "is", "are", "do",
        "does", "did", "will", "have"
    );

    // Weighted keywords for scored fallback
    private static final Map<String, Float> MOVEMENT_KEYWORDS = Map.ofEntries(
        Map.entry("follow", 0.8f),
        Map.entry("come here", 0.9f),
        Map.entry("stop", 0.8f),
        Map.entry("stay", 0.7f),
        Map.entry("wait here", 0.8f),
        Map.entry("go to", 0.7f),
        Map.entry("go home", 0.8f),
        Map.entry("go surface", 0.7f),
        Map.entry("come back", 0.7f),
        Map.entry("over here", 0.6f),
        Map.entry("this way", 0.6f),
        Map.entry("behind me", 0.6f),
        Map.entry("beside me", 0.6f),
        Map.entry("next to me", 0.6f)
    );

    /**
     * Keys are matched as substrings, so overlapping keys both count: "build me a house" hits
     * "build me" and "build", giving (0.9 + 0.8) × 0.7 = 1.19, capped to 0.95.
     */
    private static final Map<String, Float> ACTION_KEYWORDS = Map.ofEntries(
        Map.entry("mine", 0.7f),
        Map.entry("dig", 0.7f),
        Map.entry("build", 0.8f),
        Map.entry("craft", 0.8f),
        Map.entry("make", 0.6f),
        Map.entry("kill", 0.8f),
        Map.entry("attack", 0.8f),
        Map.entry("fight", 0.7f),
        Map.entry("give me", 0.8f),
        Map.entry("get me", 0.8f),
        Map.entry("find me", 0.7f),
        Map.entry("bring me", 0.8f),
        Map.entry("chop", 0.7f),
        Map.entry("smelt", 0.8f),
        Map.entry("cook", 0.6f),
        Map.entry("brew", 0.8f),
        Map.entry("enchant", 0.8f),
        Map.entry("fish", 0.7f),
        Map.entry("farm", 0.6f),
        Map.entry("harvest", 0.7f),
        Map.entry("place", 0.6f),
        Map.entry("flatten", 0.7f),
        Map.entry("clear area", 0.8f),
        Map.entry("build me", 0.9f),
        Map.entry("craft me", 0.9f),
        Map.entry("mine some", 0.9f),
        Map.entry("strip mine", 0.8f),
        Map.entry("branch mine", 0.8f)
    );

    /**
     * "guard mode" also contains "guard", so it scores (0.9 + 0.6) × 0.7 = 1.05, capped to 0.95.
     */
    private static final Map<String, Float> MODE_KEYWORDS = Map.of(
        "guard mode", 0.9f,
        "passive mode", 0.9f,
        "aggressive mode", 0.9f,
        "guard", 0.6f,
        "patrol", 0.6f,
        "defend mode", 0.9f,
        "protect", 0.5f
    );

    /**
     * A leading "run" is taken by the movement-verb rule before scoring. Elsewhere it also matches
     * inside longer words such as "running".
     */
    private static final Map<String, Float> WARNING_KEYWORDS = Map.ofEntries(
        Map.entry("behind you", 0.9f),
        Map.entry("watch out", 0.9f),
        Map.entry("look out", 0.9f),
        Map.entry("careful", 0.6f),
        Map.entry("danger", 0.7f),
        Map.entry("incoming", 0.8f),
        Map.entry("run", 0.5f),
        Map.entry("duck", 0.6f),
        Map.entry("heads up", 0.8f),
        Map.entry("oh no", 0.5f)
    );

    /**
     * Map.of accepts at most ten key-value pairs and this map has nine, so more entries need
     * Map.ofEntries.
     */
    private static final Map<String, Float> CONVERSATION_KEYWORDS = Map.of(
        "hello", 0.8f,
        "tell me a joke", 0.9f,
        "how are you", 0.8f,
        "thank you", 0.7f,
        "thanks", 0.7f,
        "good job", 0.6f,
        "nice work", 0.6f,
        "whats up", 0.7f,
        "good morning", 0.8f
    );

    // Question patterns for Nova/game/world
    private static final Pattern QUESTION_NOVA_PATTERN = Pattern.compile(
        "\\b(what are you|what're you|your (inventory|health|hunger|level|status|xp)|" +
        "what do you have|how much health|how are you|are you ok|you doing)\\b"
    );
    private static final Pattern QUESTION_GAME_PATTERN = Pattern.compile(
        "\\b(how (do i|to)|recipe for|how (do you|can i) (craft|make|build|smelt|brew)|" +
        "what does .+ do|wiki|how many .+ to craft)\\b"
    );
    /**
     * These run on the filtered text, which keeps apostrophes but drops "?" and commas. So "what's
     * that" matches here but "whats that" does not.
     */
    private static final Pattern QUESTION_WORLD_PATTERN = Pattern.compile(
        "\\b(what('s| is) that|where (are we|am i|is)|how (deep|high|far)|" +
        "what biome|what time|is it (day|night)|what('s| is) (around|nearby|over there))\\b"
    );

    // Known mob and block names for entity extraction
    private static final Set<String> MOB_NAMES = MobCatalog.ALL_NAMES;
    private static final Set<String> BLOCK_NAMES = BlockNames.BLOCK_NAMES;
    // Common non-block nouns players might ask for
    private static final Set<String> ITEM_NAMES = Set.of(
        "sword", "pickaxe", "axe", "shovel", "hoe", "bow", "crossbow", "trident",
        "shield", "helmet", "chestplate", "leggings", "boots", "elytra",
        "torch", "bed", "chest", "furnace", "crafting table", "anvil",
        "enchanting table", "brewing stand", "ladder", "fence", "door",
        "bucket", "fishing rod", "shears", "flint and steel", "compass",
        "map", "clock", "spyglass", "lead", "saddle", "boat", "minecart",
        "food", "bread", "steak", "apple", "golden apple", "potion"
    );

    // Feedback/bug keywords — classified as FEEDBACK
    private static final Set<String> FEEDBACK_KEYWORDS = Set.of(
        "bug", "broken", "glitch", "not working", "doesnt work", "cant",
        "good job", "well done", "nice", "awesome", "great job",
        "bad", "terrible", "annoying", "fix", "please fix", "report"
    );

    // Words that force normal command processing even when "claude" appears at the start
    private static final Set<String> CLAUDE_DIRECT_COMMAND_WORDS = Set.of(
        "mine", "build", "find", "craft", "kill", "attack", "follow", "stop",
        "come", "go", "dig", "chop", "get", "give", "bring", "place",
        "smelt", "cook", "fish", "farm", "harvest", "defend", "guard",
        "explore", "equip", "stay"
    );

    /**
     * Classify a voice command's intent using rule-based and keyword scoring.
     *
     * @param utterance Raw voice input text
     * @return IntentResult with category, confidence, source, and extracted entities
     */
    public IntentResult classify(String utterance) {
        // Blank input gets confidence 0, below the 0.2 floor that scoring gives to unmatched text.
        if (utterance == null || utterance.isBlank()) {
            return new IntentResult(IntentCategory.CONVERSATION, 0.0f, "rule", Collections.emptyMap());
        }

        // Claude feedback: if utterance starts with "claude" and isn't a game command, route to Claude
        boolean endsWithQuestion = utterance.trim().endsWith("?");
        // The question mark is read from the raw text above because this filter strips it. Only
        // letters, digits, apostrophes, underscores and spaces survive, e.g. "Nova, stop!" becomes
        // "nova stop".
        String lower = utterance.toLowerCase().replaceAll("[^a-z0-9'_ ]", "").trim();

        // This runs before any rule. When "claude" is followed by a listed command word, the text
        // falls through with the prefix still in it, so no first-word rule fires and keyword
        // scoring decides.
        if (isClaudeFeedback(lower)) {
            return new IntentResult(IntentCategory.CONVERSATION, 0.3f, "rule", Map.of("claude_addressed", "true"));
        }

        // Tier 1: Rule matching
        IntentResult ruleResult = ruleMatch(lower, endsWithQuestion);
        // 0.85 is the first-word verb confidence, so every verb-led command is decisive here,
        // while rule questions (0.8 or less) go on to scoring. Warnings and yes/no answers keep
        // their rule result even in observational speech. Other intents become OBSERVATION but
        // keep the rule's entities.
        if (ruleResult != null && ruleResult.confidence >= 0.85f) {
            // Even high-confidence rule matches should defer to observation
            // for observational speech
            if (isObservation(lower) && ruleResult.intent != IntentCategory.WARNING
                    && ruleResult.intent != IntentCategory.CONFIRMATION_YES
                    && ruleResult.intent != IntentCategory.CONFIRMATION_NO) {
                return new IntentResult(IntentCategory.OBSERVATION, 0.8f, "rule+obs", ruleResult.entities);
            }
            return ruleResult;
        }

        // Tier 2: Keyword scoring (with observation detection)
        IntentResult keywordResult = scoreKeywords(lower);

        // If rule gave a moderate result, prefer the higher confidence one
        if (ruleResult != null && ruleResult.confidence > keywordResult.confidence) {
            // Only question results can land here (0.8, or 0.64 for the default type). They must
            // beat the keyword score strictly, so an OBSERVATION at 0.8 wins a tie.
            keywordResult = ruleResult;
        }

        // Extract entities for command intents that keyword scoring missed.
        // Runs on the LAST classified intent — if WARNING won, entity extraction is skipped.
        Map<String, String> entities = keywordResult.entities;
        // Extracted keys overwrite same-named keys already present, such as action.
        if (keywordResult.intent == IntentCategory.COMMAND_ACTION ||
            keywordResult.intent == IntentCategory.COMMAND_MOVEMENT) {
            Map<String, String> extracted = extractEntities(lower);
            if (!extracted.isEmpty()) {
                Map<String, String> merged = new HashMap<>(entities);
                merged.putAll(extracted);
                entities = merged;
            }
        }

        return new IntentResult(keywordResult.intent, keywordResult.confidence, keywordResult.source, entities);
    }

    /**
     * Tier 1: Exact single-word and short phrase matching.
     */
    private IntentResult ruleMatch(String lower, boolean endsWithQuestion) {
        // Strip "nova" prefix if present
        String stripped = lower;
        // Only rule matching sees the prefix removed; classifyQuestion and scoring still get the
        // full text. A bare "nova" is not stripped because the prefix needs a trailing space.
        if (stripped.startsWith("nova ")) {
            stripped = stripped.substring(5).trim();
        }
        if (stripped.startsWith("hey nova ")) {
            stripped = stripped.substring(9).trim();
        }

        // Exact single-word rules
        if (!stripped.contains(" ")) {
            // Only one-token input is looked up, so "stop now" misses this table and takes the
            // 0.85 first-word rule instead.
            IntentResult exact = SINGLE_WORD_RULES.get(stripped);
            if (exact != null) {
                return exact;
            }
        }

        // Multi-word confirmations (common phrases not in SINGLE_WORD_RULES)
        if (stripped.equals("yes please") || stripped.equals("do it") ||
            stripped.equals("go ahead") || stripped.equals("sure thing") ||
            stripped.equals("of course")) {
            return new IntentResult(IntentCategory.CONFIRMATION_YES, 0.95f, "rule", Collections.emptyMap());
        }

        // These are checked before first-word verbs, or "stop that" would become a movement stop.
        if (stripped.equals("no thanks") || stripped.equals("not now") ||
            stripped.equals("stop that") || stripped.equals("never mind") ||
            stripped.equals("forget it")) {
            return new IntentResult(IntentCategory.CONFIRMATION_NO, 0.95f, "rule", Collections.emptyMap());
        }

        // Warning patterns (starts-with)
        if (stripped.startsWith("watch out") || stripped.startsWith("look out") ||
            stripped.startsWith("behind you") || stripped.startsWith("heads up") ||
            stripped.startsWith("incoming")) {
            return new IntentResult(IntentCategory.WARNING, 0.95f, "rule", Collections.emptyMap());
        }

        // First-word verb matching for commands
        String firstWord = stripped.split("\\s+")[0];

        // Order settles overlaps between the verb sets and the warning keywords, e.g. a leading
        // "run" becomes a movement command here.
        if (MOVEMENT_VERBS.contains(firstWord)) {
            return new IntentResult(IntentCategory.COMMAND_MOVEMENT, 0.85f, "rule",
                Map.of("action", firstWord));
        }

        if (ACTION_VERBS.contains(firstWord)) {
            return new IntentResult(IntentCategory.COMMAND_ACTION, 0.85f, "rule",
                Map.of("action", firstWord));
        }

        // A leading "defend" never reaches this branch because the action check claims it first.
        // Any " mode" substring triggers this branch with the first word as action, e.g. "set
        // passive mode" gives action "set".
        if (MODE_VERBS.contains(firstWord) || stripped.contains(" mode")) {
            return new IntentResult(IntentCategory.COMMAND_MODE, 0.85f, "rule",
                Map.of("action", firstWord));
        }

        // Question detection: starts with question word or ends with "?"
        // (endsWithQuestion preserved, stripped may have had "nova " prefix removed)
        if (QUESTION_WORDS.contains(firstWord) || endsWithQuestion) {
            // This uses the unprefixed-stripped text at 0.8, below the cut-off, so keyword scoring
            // still runs. For "can you mine some stone", the default question type at 0.64 loses
            // to an action score of 0.95.
            return classifyQuestion(lower, 0.8f);
        }

        // No rule match
        return null;
    }

    /**
     * Tier 2: Weighted keyword scoring across intent categories.
     */
    private IntentResult scoreKeywords(String lower) {
        // Check observation FIRST — overrides all other categories
        if (isObservation(lower)) {
            // Observation outranks every category and scores 0.8, which a rule-tier question can
            // never strictly beat in classify.
            return new IntentResult(IntentCategory.OBSERVATION, 0.8f, "keyword+obs", Collections.emptyMap());
        }

        float movementScore = scoreCategory(lower, MOVEMENT_KEYWORDS);
        float actionScore = scoreCategory(lower, ACTION_KEYWORDS);
        float modeScore = scoreCategory(lower, MODE_KEYWORDS);
        float warningScore = scoreCategory(lower, WARNING_KEYWORDS);
        float conversationScore = scoreCategory(lower, CONVERSATION_KEYWORDS);
        float feedbackScore = scoreFeedback(lower);

        // Question detection uses multiple signals:
        // - Trailing "?" adds weight
        // - Question starter words vote for question intent
        boolean hasQuestionMark = lower.endsWith("?");
        boolean hasQuestionWord = false;
        String first = lower.split("\\s+")[0];
        if (QUESTION_WORDS.contains(first)) hasQuestionWord = true;

        float questionScore = (hasQuestionMark ? 0.5f : 0f) + (hasQuestionWord ? 0.4f : 0f);

        // Find the winner
        Map<IntentCategory, Float> scores = new LinkedHashMap<>();
        scores.put(IntentCategory.COMMAND_MOVEMENT, movementScore);
        scores.put(IntentCategory.COMMAND_ACTION, actionScore);
        scores.put(IntentCategory.COMMAND_MODE, modeScore);
        scores.put(IntentCategory.WARNING, warningScore);
        scores.put(IntentCategory.CONVERSATION, conversationScore);
        scores.put(IntentCategory.FEEDBACK, feedbackScore);

        // Find best command/conversation category
        IntentCategory bestCategory = IntentCategory.CONVERSATION;
        float bestScore = 0;
        // Strict > keeps the earlier entry on ties, so insertion order breaks them, from movement
        // first to feedback last. With no hits the result stays CONVERSATION at 0.
        for (var entry : scores.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestCategory = entry.getKey();
            }
        }

        // Question probability is checked separately — does not compete in scores map
        // This ensures keyword matches still flow to extractEntities() in classify()
        if (questionScore > bestScore && questionScore >= 0.5f) {
            return classifyQuestion(lower, questionScore);
        }

        // Observation penalty: reduce confidence by 0.25 if observational markers present
        // AND the winning score isn't overwhelmingly high (>= 0.85 = deliberate command)
        if (hasObservationalMarkers(lower) && bestScore < 0.85f) {
            // E.g. a single action hit of 0.7 drops to 0.45. Scores of 0.85 and up are left alone.
            bestScore = Math.max(0f, bestScore - 0.25f);
        }

        // If everything scores low, treat as conversation
        if (bestScore < 0.2f) {
            // This is reached when nothing matched (the category is already CONVERSATION at 0) or
            // a weak hit was cut by the penalty. Either way confidence becomes 0.2.
            bestCategory = IntentCategory.CONVERSATION;
            bestScore = 0.2f;
        }

        return new IntentResult(bestCategory, bestScore, "keyword", Collections.emptyMap());
    }

    /**
     * Score an utterance against a keyword map. Returns the capped sum of matched weights.
     */
    private float scoreCategory(String lower, Map<String, Float> keywords) {
        // Matching is by substring, not whole word: "mine" also hits "minecart" and "fish" hits
        // "fishing". Two 0.6 hits give 1.2 × 0.7 = 0.84, still under the 0.85 exemption from the
        // observation penalty.
        float total = 0;
        int hits = 0;
        for (var entry : keywords.entrySet()) {
            if (lower.contains(entry.getKey())) {
                total += entry.getValue();
                hits++;
            }
        }
        if (hits == 0) return 0;
        // Single keyword: its weight, capped at 0.9
        if (hits == 1) return Math.min(total, 0.9f);
        // Multiple hits: damped sum, capped at 0.95
        return Math.min(total * 0.7f, 0.95f);
    }

    /**
     * Score an utterance for feedback/bug keywords.
     */
    private float scoreFeedback(String lower) {
        int hits = 0;
        for (String kw : FEEDBACK_KEYWORDS) {
            if (lower.contains(kw)) hits++;
        }
        if (hits == 0) return 0;
        // One hit scores 0.45, two 0.6, three 0.75, and four or more are capped at 0.85. Keys are
        // substrings too, so "please fix" also hits "fix" and counts twice.
        return Math.min(0.3f + (hits * 0.15f), 0.85f);
    }

    /**
     * Check if utterance is addressed to Claude (not the game AI).
     * Returns true if utterance starts with "claude" and the next word is NOT a game command verb.
     */
    private boolean isClaudeFeedback(String lower) {
        // Prefixes need a trailing space and the input is trimmed, so a bare "claude" or "hey
        // claude" matches none of them and is classified normally.
        String[] claudePrefixes = {"claude ", "hey claude ", "yo claude "};
        for (String prefix : claudePrefixes) {
            if (lower.startsWith(prefix)) {
                String afterPrefix = lower.substring(prefix.length()).trim();
                if (afterPrefix.isEmpty()) return true; // nothing after the prefix
                String firstWordAfter = afterPrefix.split("\\s+")[0];
                // If next word is a game command, don't route to Claude
                if (CLAUDE_DIRECT_COMMAND_WORDS.contains(firstWordAfter)) return false;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the utterance looks like overheard conversation rather than a command.
     */
    public boolean isObservation(String lower) {
        return ObservationDetector.isObservation(lower);
    }

    /**
     * Returns true if the utterance has feedback-correction phrases that should
     * override first-person observation detection.
     */
    private boolean isFeedbackOverride(String lower) {
        return ObservationDetector.isFeedbackOverride(lower);
    }

    /**
     * Check if utterance has observational markers that should reduce confidence.
     * These are phrases that suggest the speaker is narrating rather than commanding.
     */
    private boolean hasObservationalMarkers(String lower) {
        return ObservationDetector.hasObservationalMarker(lower);
    }

    /**
     * Classify the specific type of question.
     */
    private IntentResult classifyQuestion(String lower, float baseConfidence) {
        // Patterns are tried in this order, so "how are you" becomes QUESTION_NOVA even though it
        // is also a conversation keyword. With no match, the result is QUESTION_GAME at 80% of the
        // base, e.g. 0.8 becomes 0.64.
        if (QUESTION_NOVA_PATTERN.matcher(lower).find()) {
            return new IntentResult(IntentCategory.QUESTION_NOVA, baseConfidence, "rule", Collections.emptyMap());
        }
        if (QUESTION_GAME_PATTERN.matcher(lower).find()) {
            return new IntentResult(IntentCategory.QUESTION_GAME, baseConfidence, "rule", Collections.emptyMap());
        }
        if (QUESTION_WORLD_PATTERN.matcher(lower).find()) {
            return new IntentResult(IntentCategory.QUESTION_WORLD, baseConfidence, "rule", Collections.emptyMap());
        }
        // Default question type based on likely intent
        return new IntentResult(IntentCategory.QUESTION_GAME, baseConfidence * 0.8f,
            "keyword", Collections.emptyMap());
    }

    /**
     * Extract entities (targets, action types) from utterance text.
     */
    public Map<String, String> extractEntities(String lower) {
        Map<String, String> entities = new HashMap<>();

        String[] words = lower.split("\\s+");

        // Extract action verb if present
        String action = null;
        int actionIdx = -1;
        // The action is the first token found in either verb set, wherever it sits, e.g. "please
        // go mine" gives "go".
        for (int i = 0; i < words.length; i++) {
            if (ACTION_VERBS.contains(words[i]) || MOVEMENT_VERBS.contains(words[i])) {
                action = words[i];
                actionIdx = i;
                break;
            }
        }

        if (action != null) {
            entities.put("action", action);
        }

        // Extract quantity (standalone number, no spoken-number support)
        for (String word : words) {
            try {
                int qty = Integer.parseInt(word);
                // The first token that parses to 1..9999 wins; "0" or "10000" are skipped in
                // favour of a later number.
                if (qty > 0 && qty <= 9999) {
                    entities.put("quantity", String.valueOf(qty));
                    break;
                }
            } catch (NumberFormatException ignored) {
                // Not a number, skip
            }
        }

        // Check for known mob names (before block/item — mob match is most specific)
        for (String mob : MOB_NAMES) {
            // Mobs use plain substring matching, unlike the word-bounded block and item checks
            // below. Every name match returns at once, with the quantity already parsed above.
            if (lower.contains(mob)) {
                entities.put("target", mob);
                entities.put("target_type", "mob");
                return entities;
            }
        }

        // Word-boundary matching for block/item names — prevents false positives
        // like "follow" matching "ollo", "it" matching "ite", etc.
        String[] wordTokens = lower.split("[^a-z0-9_]+");
        Set<String> wordSet = new HashSet<>(Arrays.asList(wordTokens));
        String paddedLower = " " + lower + " ";

        // Check for block names (exact word or underscore-joined phrase match)
        for (String block : BLOCK_NAMES) {
            // When several names match, whichever the set yields first wins.
            if (wordSet.contains(block)) {
                // Direct single-word block match (e.g. "stone", "diamond_ore")
                entities.put("target", block);
                entities.put("target_type", "block");
                return entities;
            }
            // For underscore-joined names, check as spaced phrase with word boundaries
            if (block.contains("_")) {
                // A name like diamond_ore matches the text "diamond ore", but only as whole words
                // separated by single spaces.
                String spaced = " " + block.replace("_", " ") + " ";
                if (paddedLower.contains(spaced)) {
                    entities.put("target", block);
                    entities.put("target_type", "block");
                    return entities;
                }
            }
        }

        // Check for item names (word-boundary padded matching)
        for (String item : ITEM_NAMES) {
            // Multi-word items such as "fishing rod" match only as the whole padded phrase.
            String spacedItem = " " + item + " ";
            if (paddedLower.contains(spacedItem)) {
                entities.put("target", item);
                entities.put("target_type", "item");
                return entities;
            }
        }

        // Try to extract target after action word
        if (actionIdx >= 0) {
            // Collect words after the action verb, skipping articles and filler
            Set<String> skipWords = Set.of("a", "an", "the", "some", "that", "this",
                "those", "me", "my", "for", "of", "to", "up", "with", "more", "please");
            StringBuilder target = new StringBuilder();
            // This looks at no more than four tokens after the verb and keeps every non-filler
            // one, numbers included, e.g. "get me some stuff please" gives target "stuff".
            for (int i = actionIdx + 1; i < words.length && i < actionIdx + 5; i++) {
                if (!skipWords.contains(words[i])) {
                    if (target.length() > 0) target.append(' ');
                    target.append(words[i]);
                }
            }
            if (target.length() > 0) {
                entities.put("target", target.toString());
            }
        }

        return entities;
    }
}
