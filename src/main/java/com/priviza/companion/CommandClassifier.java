/*
 * Turns one lowercased chat or voice message into a CmdFlags record of intent booleans, using
 * keyword, token-set and regex tests. classify drives the work. classifyGuards first fills the
 * negation, narration, question and mention flags that most later tests veto on. The message may
 * then be rewritten into a "craft X" form, and classifyMining, classifyCrafting and
 * classifyServerApi fill their own fields of the same CmdFlags, with local results copied in first
 * because classifyMining reads several of them from it. Craft suppressions, the hasKeyword summary
 * and validateMutualExclusion settle conflicts before the record is returned, and outside state
 * comes only from the injected ClassifierContext.
 */
package com.priviza.companion;

import com.priviza.core.NovaLogger;
import com.priviza.voice.ObservationDetector;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Command flag classification engine.
 *
 * <p>Takes a lowercased player message and its preprocessed metadata and returns
 * a {@link CmdFlags} instance containing all boolean command-intent flags.
 *
 * <p><b>Design:</b> All external state the classifier reads is injected via the
 * {@link ClassifierContext} interface.
 *
 * <p><b>Post-classification pass:</b> After all flags are set, mutually-exclusive
 * action, movement and item flags are reduced so that only the highest-priority one
 * of each group remains.
 *
 * <p><b>Usage:</b>
 * <pre>
 *   CommandClassifier.ClassifierContext ctx = new CommandClassifier.ClassifierContext() { ... };
 *   CommandClassifier classifier = new CommandClassifier(ctx);
 *   CmdFlags flags = classifier.classify(lower, wordCount, isQuestion);
 * </pre>
 */
public class CommandClassifier {

    /** Max word count to treat as a "short" command. */
    private static final int MAX_WORDS_SHORT  = 8;
    /** Max word count to treat as a "medium" command. */
    private static final int MAX_WORDS_MEDIUM = 12;
    /** Max word count to treat as a "long" command. */
    private static final int MAX_WORDS_LONG   = 15;

    // ── ClassifierContext — dependency injection for external state ──

    /**
     * All external state that the classifier reads.
     * Injecting it avoids tight coupling and lets tests swap implementations.
     */
    public interface ClassifierContext {
        /**
         * Read in three places: it switches off enchantCmd and isTimeCmdNoAdmin in
         * classifyCrafting and kitCmd in classify. While it returns true, those phrasings never
         * set their flags.
         */
        boolean isAdminMode();
        /**
         * Consulted only by preMobFarmCheck. "stop farming" counts as a mob-farm phrase just while
         * this returns true; otherwise the same words feed preFarmCheck alone.
         */
        boolean isMobFarmMode();
        /**
         * Drives no decision here; its value is only copied into CmdFlags.fromVoice for whoever
         * reads the result.
         */
        boolean isLastInputWasVoice();
        /**
         * Read only by classifyMining, where a true value vetoes mineBlockCmd whatever the message
         * says, even a bare number such as "20 stone".
         */
        boolean isCompanionSelectionActive();
        /**
         * Used only by autoGatherCmd. Bare replies such as "no", "do it", "go ahead" or "get some"
         * count as a gather request only while this returns non-null. The longer gather phrases
         * and the token pairs earlier in that expression do not depend on it.
         */
        String getLastFailedCraftItem();

        /**
         * The returned name must already be lowercase, because it is compared against the lowered
         * message with contains. classifyGuards uses it for the mention flag and narration
         * detection, and classify reads it again for size-change phrases such as "make <name>
         * small".
         */
        default String getCompanionNameLower() {
            return "nova";
        }
    }

    // ── Pre-compiled regex patterns ───────────────────────────────────────

    private static final Pattern PAT_DIM       = CommandUtils.PAT_DIM;
    /**
     * Both patterns are shared with CommandUtils, so changing either one there also changes the
     * flatten and till decisions made here.
     */
    private static final Pattern PAT_TILL_WORD = CommandUtils.PAT_TILL_WORD;
    /**
     * The whole trimmed message must be "kick" or "ban", then one run of word characters, then
     * optionally " for " and any reason. "ban player1 for spam" gives the groups ban, player1 and
     * spam. "kick player1 now" fails, because the pattern is anchored and the extra word is not
     * introduced by "for".
     */
    private static final Pattern PAT_KICK_BAN  = Pattern.compile("^(kick|ban) (\\w+)(?: for (.+))?$");

    // ── Instance fields ──────────────────────────────────────────────────
    private final ClassifierContext ctx;

    /** Construct a classifier with the given context provider. */
    public CommandClassifier(ClassifierContext ctx) {
        // The context is the only instance state. Each classify call builds a fresh CmdFlags, so
        // nothing carries from one message to the next unless the context's own answers change.
        this.ctx = ctx;
    }

    /** First group of guard flags: mentioned, question, narration, basic commands, negation. */
    private void classifyGuards(String lower, int wordCount, boolean isQuestion, CmdFlags f) {
        // Is this addressed to the companion? (used as a guard in the craft filter)
        String cname = ctx.getCompanionNameLower();
        // Substring test, so the name counts as mentioned wherever it appears, even inside a
        // longer word. classifyCrafting reads this flag to skip its casual-speech filter for
        // messages that name the companion.
        f.mentioned = lower.contains(cname);

        // Narration guard: observations about what already happened are not requests.
        f.isQuestion = isQuestion;
        // Stored exactly as passed. When classify later rewrites the text (for example "i need a
        // bed to sleep" becomes "craft bed"), every word-count limit still uses this original
        // count.
        f.wordCount = wordCount;
        f.fromVoice = ctx.isLastInputWasVoice();
        // Within classifyGuards isNarration is only ever switched on, never back off. classify
        // treats it as a veto for the wood, follow, stay, bring, kill, harvest and blueprint-build
        // intents, and classifyMining uses it to block its prefix path.
        f.isNarration = ObservationDetector.isNarration(lower, cname);
        if (f.isNarration) {
            // Logs at most the first 60 characters plus "...", so a 100-character message appears
            // as 63 characters.
            NovaLogger.debugLog("CMD_CLASSIFY: Narration detected — suppressing command routing: '" +
                (lower.length() > 60 ? lower.substring(0, 60) + "..." : lower) + "'");
        }

        // Basic command prefixes
        f.isCommand = lower.startsWith("help") || lower.startsWith("come") || lower.startsWith("go ") ||
            lower.startsWith("fight") || lower.startsWith("mine") || lower.startsWith("follow") || lower.startsWith("stop") ||
            lower.startsWith("build") || lower.startsWith("farm") || lower.startsWith("explore") ||
            lower.startsWith("chop") || lower.startsWith("cut") || lower.startsWith("bring") ||
            lower.startsWith("get ") || lower.startsWith("dig") || lower.startsWith("harvest") ||
            lower.startsWith("break") || lower.startsWith("fetch") || lower.startsWith("pick") ||
            lower.startsWith("grab") || lower.startsWith("destroy") || lower.startsWith("collect") ||
            lower.startsWith("punch") || lower.startsWith("hit ") || lower.startsWith("kill") ||
            lower.startsWith("attack") || lower.startsWith("shoot") || lower.startsWith("find") ||
            lower.startsWith("look") || lower.startsWith("search") || lower.startsWith("gather") ||
            // Question-form commands — phrased as questions but are requests ("Do you have wood?", "Can you get ore?")
            lower.startsWith("do you") || lower.startsWith("can you") || lower.startsWith("are there") ||
            lower.startsWith("is there") || lower.startsWith("have you") ||
            // Question prefixes
            lower.startsWith("what ") || lower.startsWith("where") || lower.startsWith("how ") ||
            lower.startsWith("why ") || lower.startsWith("when ") || lower.startsWith("who ") ||
            // Instruction starters — players phrase structured commands as requests/explanations
            lower.startsWith("tell me") || lower.startsWith("show me") || lower.startsWith("teach me") ||
            lower.startsWith("explain") ||
            // Resumption commands — player wants the companion to continue a paused job
            lower.startsWith("continue") || lower.startsWith("resume") ||
            lower.startsWith("carry on") || lower.startsWith("keep going") ||
            lower.startsWith("plant");

        // Narration override: observations must not count as commands.
        if (f.isNarration) {
            // Only narration found by the detector clears isCommand here. The past-tense and state
            // checks further down set isNarration after this point, so they leave isCommand as it
            // was.
            f.isCommand = false;
        }

        // ── NEGATION — later checks guard on it ──
        f.hasNegation = lower.startsWith("dont ") || lower.startsWith("don't ") ||
              lower.startsWith("do not ") || lower.startsWith("stop ") ||
              lower.startsWith("never ") || lower.startsWith("no ") ||
              lower.startsWith("not ");
        // "don't mind" / "never mind" are phrases, NOT negation commands
        if (f.hasNegation && (lower.contains("don't mind") || lower.contains("dont mind") ||
              lower.contains("never mind") || lower.contains("nevermind"))) f.hasNegation = false;
        // Reset negation if message is clearly a statement about state, not a command
        if (f.hasNegation && (lower.contains("you have") || lower.contains("do you") || lower.endsWith("?"))) f.hasNegation = false;
        // Negation without a leading "don't": "he won't follow me", "she refuses to come".
        // These are statements, never commands.
        if (!f.hasNegation && (lower.contains("doesn't want") || lower.contains("doesnt want") ||
              lower.contains("does not want") || lower.contains("won't") || lower.contains("wont ") ||
              lower.contains("will not ") || lower.contains("can't ") || lower.contains("cannot ") ||
              lower.contains("isn't ") || lower.contains("refuses to") || lower.contains("not wanting"))) f.hasNegation = true;
        // Past-tense command verbs — statements about what already happened, not requests.
        // "I already chopped the tree" / "she chopped three logs".
        if (!f.hasNegation && !f.isNarration) {
            // Reached only when the negation cascade above ends false. That cascade trusts a
            // leading "don't", "stop " or "no ", but undoes it for "never mind" phrases or
            // question-like text ("stop it?" ends with "?"). It then switches negation on for
            // embedded forms such as "won't" or "can't ". The word-bounded list below marks "i
            // already chopped the tree" as narration and leaves "chop the tree" untouched.
            Pattern pastTenseCmd = Pattern.compile("\\b(chopped|mined|crafted|built|killed|placed|planted|fished|brewed|cooked|farmed|gathered|collected|harvested|dug|smelted|enchanted|stopped)\\b");
            // find() looks for the verb anywhere in the message, so a short remark such as "nice,
            // you mined it" is enough to mark narration.
            if (pastTenseCmd.matcher(lower).find()) f.isNarration = true;
            // Subject + stop/failure verb: "she just stopped", "nova froze"
            if (lower.matches(".*\\b(i|she|nova|he)\\s+(just\\s+)?(randomly\\s+)?(stopped|quit|froze|paused|broke|failed)\\b.*")) f.isNarration = true;
            // State observations — "it is a beautiful night", "that is a pretty sunset"
            if (lower.matches("^it\\s+is\\s+a\\s+.*$") || lower.matches("^that\\s+is\\s+a\\s+.*$") || lower.matches("^this\\s+is\\s+a\\s+.*$")) f.isNarration = true;
        }
        // First-person conditional guard: "if I/we ..." / "when we ..." — the speaker is
        // contemplating their own action, not giving the companion a command.
        f.isFirstPersonConditional = lower.startsWith("if i ") || lower.startsWith("if we ") ||
            lower.contains("if i ") || lower.contains("if we ") ||
            lower.startsWith("when i ") || lower.startsWith("when we ") ||
            lower.contains("what if i ") || lower.contains("what if we ");
    }

    /** Mining-domain flag: decides whether the message is a short block-mining command. */
    private void classifyMining(String lower, int wordCount, Set<String> tokens, boolean hasNumber, boolean preClearAreaCheck, boolean preBuildBlueprintCheck, boolean preTillCheck, boolean preFishCheck, boolean prePlantCheck, boolean preDigHoleCheck, CmdFlags f) {
        // Mining commands must be short and clear — capped at 15 words.
        boolean hasMinePrefix =
            wordCount <= MAX_WORDS_LONG && !f.isNarration && (
            lower.startsWith("mine ") || lower.startsWith("dig ") || lower.startsWith("find ") ||
            lower.startsWith("find me ") ||
            lower.startsWith("look for ") || lower.startsWith("search ") || lower.startsWith("gather ") ||
            lower.startsWith("collect ") ||
            // "get X" is mining intent; generic "get me..." is too ambiguous
            (lower.startsWith("get ") && !lower.contains("get me")) ||
            lower.contains("find me some") || lower.contains("find me a"));
        // Exclusions:
        // "Claude! Yes, Lord! Okay Claude..." is addressed to someone else, NOT a mining command
        // "Bug number 8" is a bug report, NOT a find-block command
        // "Give me WATER" is a resource request, NOT a mining command
        // "Get me FOOD" is a food request, NOT a mining command
        // "Mine a branch mine" is a multi-phase mining operation, NOT a single-phase mine command
        boolean mineBlockAddressPrefix   = lower.startsWith("claude ") || lower.startsWith("claude,") || lower.startsWith("lord ") || lower.startsWith("okay claude") || lower.startsWith("ok claude");
        // "bug " only counts as a prefix, but the numbered forms are phrase tests on the whole
        // message.
        boolean mineBlockBugPrefix       = lower.startsWith("bug ") || PhraseMatcher.hasAnyPhrase(lower, "bug number", "bug nr", "bug #");
        // A retrieval phrase anywhere vetoes. "dig some dirt and bring me it" is therefore not a
        // block-mining command, even though it starts with "dig ".
        boolean mineBlockRetrievalPhrase = PhraseMatcher.hasAnyPhrase(lower, "give me", "gave me", "bring me", "get me");
        // Water, lava, fishing and teleport words veto, so "get lava" fails even though "get " is
        // a mining prefix.
        boolean mineBlockWaterOrFishTok  = PhraseMatcher.hasAnyToken(tokens, "water", "lava", "fish", "fishing", "catch", "teleport");
        // Needs both the "food" token and one of the listed verbs, as in "i need food".
        boolean mineBlockFoodContextCross = PhraseMatcher.hasAnyToken(tokens, "food") && PhraseMatcher.hasAnyToken(tokens, "get", "need", "hungry", "starving", "find", "hunt");
        boolean mineBlockCookContext     = PhraseMatcher.hasAnyToken(tokens, "cook", "cooking", "cooked") || PhraseMatcher.hasAnyPhrase(lower, "ill cook", "i'll cook");
        boolean mineBlockFoodTok         = PhraseMatcher.hasAnyToken(tokens, "food", "dinner", "lunch", "breakfast", "meal", "campfire");
        // Any ore name vetoes, so "mine iron" or "find coal" leave mineBlockCmd false; those
        // requests are left to other flags.
        boolean mineBlockOreTok          = PhraseMatcher.hasAnyToken(tokens, "gold", "diamond", "emerald", "lapis", "redstone", "iron", "coal", "copper", "ore", "ores");
        // Multi-step mining phrases veto. "dig down to y 12" is not treated as a single block
        // command, although it has both a prefix and a number.
        boolean mineBlockMineIntentPhrase= PhraseMatcher.hasAnyPhrase(lower, "dig down", "strip mine", "go underground", "branch mine", "mine a branch", "dig a tunnel", "tunnel mine", "dig to", "mine at y", "go to y");
        // Craft words veto, so "get wood and make planks" stays off the mining path and is left to
        // craftCmd.
        boolean mineBlockCraftPhrase     = PhraseMatcher.hasAnyToken(tokens, "craft", "make", "create") || PhraseMatcher.hasAnyPhrase(lower, "build me", "craft me");
        // Inventory-question wording and the token "enough" veto, e.g. "find enough stone".
        boolean mineBlockInvQueryPhrase  = PhraseMatcher.hasAnyPhrase(lower, "how many", "do you have", "have you got", "you have") || PhraseMatcher.hasAnyToken(tokens, "enough");
        // Furnace, oven, fuel and torch tokens veto, so "get a torch" is not a mining command.
        boolean mineBlockWorkstationTok  = PhraseMatcher.hasAnyToken(tokens, "furnace", "oven", "fuel", "torch");
        // Tokens "put", "place" and "grab" and the "pick up" phrases veto, e.g. "collect and place
        // the logs".
        boolean mineBlockPutPlacePhrase  = PhraseMatcher.hasAnyToken(tokens, "put", "place") || PhraseMatcher.hasAnyPhrase(lower, "pick up", "pick them") || PhraseMatcher.hasAnyToken(tokens, "grab");
        // Any listed creature token vetoes, e.g. "find a zombie". The list also holds "shoot", so
        // shooting requests never reach the mining path.
        boolean mineBlockMobTok          = PhraseMatcher.hasAnyToken(tokens, "ghast", "ghost", "phantom", "zombie", "skeleton", "shoot", "leopard", "leopards", "rhino", "rhinos", "elephant", "elephants", "giraffe", "giraffes", "lion", "lions", "tiger", "tigers", "zebra", "zebras", "hippo", "hippos", "gorilla", "gorillas", "buffalo", "buffaloes", "crocodile", "crocodiles", "alligator", "alligators", "animal", "animals", "creature", "creatures", "mob", "mobs");
        // Quantifier words and correction phrases veto, e.g. "get only stone" or "dig, then come
        // back".
        boolean mineBlockQuantifierTok   = PhraseMatcher.hasAnyToken(tokens, "only", "everything", "anything") || PhraseMatcher.hasAnyPhrase(lower, "not all", "didn't say", "didn't ask", "come back", "comeback");
        // A leading filler or farming word vetoes even when the number path would qualify: "also
        // get 10 dirt" and "till 5 blocks" both fail.
        boolean mineBlockFillerPrefix    = lower.startsWith("still ") || lower.startsWith("oh ") || lower.startsWith("wait ") || lower.startsWith("but ") || lower.startsWith("and ") || lower.startsWith("so ") || lower.startsWith("also ") || lower.startsWith("plus ") || lower.startsWith("farm ") || lower.startsWith("farming ") || lower.startsWith("hoe ") || lower.startsWith("till ") || lower.startsWith("plant ") || lower.startsWith("grow ") || lower.startsWith("tp ");
        // Needs eight or more words plus a feedback marker. "why did you dig the wrong block over
        // there" qualifies: nine words, with "why".
        boolean mineBlockLongFeedback    = wordCount >= 8 && (PhraseMatcher.hasAnyToken(tokens, "missed", "why") || PhraseMatcher.hasAnyPhrase(lower, "she ") || lower.startsWith("check "));
        boolean mineBlockDemonstrativeTok= PhraseMatcher.hasAnyToken(tokens, "that", "this", "choose");  // demonstratives strongly indicate contextual reference
        boolean mineBlockBiomeTok        = PhraseMatcher.hasAnyToken(tokens, "nearest", "closest", "swamp", "swamps", "jungle", "jungles", "desert", "deserts", "ocean", "oceans", "tundra", "taiga", "savanna", "biome", "biomes", "plains", "forest", "forests", "mountain", "mountains", "beach", "beaches", "meadow", "meadows", "grove", "groves", "badlands");  // biome/location search, not block mining
        // The positive trigger is a mining prefix, or a positive number with no give/bring flag in
        // at most 15 words; the number comes from CommandUtils.parseNumber. Example "mine 20
        // stone": prefix "mine ", no veto token, no pre-feature check, so true unless a companion
        // selection is open. The f flags read here were copied from classify's locals just before
        // this call.
        f.mineBlockCmd = !f.hasNegation                  // negated instructions are never positive commands
            && !mineBlockAddressPrefix                    // addressed to someone else
            && !mineBlockBugPrefix                        // bug report
            && !mineBlockDemonstrativeTok                 // demonstratives indicate contextual reference (choosing among options)
            && !mineBlockRetrievalPhrase                  // resource retrieval request
            && !mineBlockWaterOrFishTok                   // water/fish request
            && !mineBlockFoodContextCross                 // food needed/hungry intent
            && !mineBlockCookContext                      // cooking intent
            && !mineBlockFoodTok                          // explicit food type reference
            && !mineBlockOreTok                           // ore names
            && !mineBlockMineIntentPhrase                 // complex mining operation
            && !mineBlockCraftPhrase                      // crafting intent is stronger
            && !mineBlockInvQueryPhrase                   // inventory question
            && !mineBlockWorkstationTok                   // workstation/fuel discussion
            && !mineBlockPutPlacePhrase                   // placement/pickup
            && !mineBlockMobTok                           // combat/mob reference
            && !mineBlockQuantifierTok                    // quantifier suggests discussion/clarification
            && !mineBlockFillerPrefix                     // filler words before actual command
            && !mineBlockLongFeedback                     // longer sentences = feedback, not commands
            && !f.isQuestion                              // questions are queries, not mine commands
            && !f.woodCmd
            && !f.killCmd
            && !mineBlockBiomeTok
            && !ctx.isCompanionSelectionActive()          // companion selection is open
            && (hasMinePrefix || (hasNumber && !f.giveCmd && !f.bringCmd && wordCount <= MAX_WORDS_LONG))
            && !f.findStructureCmd  // structure-finding takes precedence
            && !f.goToCmd && !f.renameStructureCmd  // so do going to coordinates and renaming a place
            // Pre-feature flags — prevents plant/animal farm/music/etc. matching as mine blocks
            && !f.preFlattenCheck && !preClearAreaCheck && !preBuildBlueprintCheck && !preTillCheck && !preFishCheck && !prePlantCheck && !f.preAnimalFarmCheck && !f.preMusicCheck && !f.preMobFarmCheck && !f.preVillagerCheck && !f.prePetCareCheck && !preDigHoleCheck;
    }

    /** Crafting-domain flags: smelt, enchant, brew, isTimeCmdNoAdmin, craftCmd (+ craft-filter post-processing). */
    private void classifyCrafting(String lower, int wordCount, Set<String> tokens, CmdFlags f) {
        // Smelting language or implied furnace use.
        // "make X ingot(s)" is a smelt command; lower.endsWith("smelt") / endsWith("cook")
        // catch imperative verb-only forms like "Smelt" / "Cook".
        f.smeltCmd = PhraseMatcher.hasAnyToken(tokens, "smelt", "cook", "melt") ||
              PhraseMatcher.hasAnyPhrase(lower, "furnace this", "put this in the furnace", "to smelt", "to cook",
                  "use furnace", "use the furnace", "use the oven",
                  "iron ingot", "gold ingot", "copper ingot",
                  "smelt everything", "smelt all", "smelt my ore", "smelt the ore", "smelt raw") ||
              lower.endsWith("smelt") || lower.endsWith("cook") ||
              // "fuel the furnace" / "put X in the furnace" — but not "put down the furnace"
              (PhraseMatcher.hasAnyToken(tokens, "fuel") && PhraseMatcher.hasAnyToken(tokens, "furnace")) ||
              (PhraseMatcher.hasAnyToken(tokens, "put") && PhraseMatcher.hasAnyToken(tokens, "furnace") && !PhraseMatcher.hasAnyToken(tokens, "down")) ||
              (PhraseMatcher.hasAnyToken(tokens, "make") && PhraseMatcher.hasAnyToken(tokens, "ingot", "ingots")) ||
              // "make food" / "make dinner" — food preparation implies cooking
              (PhraseMatcher.hasAnyToken(tokens, "make") && PhraseMatcher.hasAnyToken(tokens, "food")) ||
              (PhraseMatcher.hasAnyToken(tokens, "make") && PhraseMatcher.hasAnyToken(tokens, "dinner")) ||
              // "make glass" only counts as smelting when sand is mentioned
              (PhraseMatcher.hasAnyPhrase(lower, "make glass") && PhraseMatcher.hasAnyToken(tokens, "sand")) ||
              // "turn the iron into ..." — smelt first step
              (PhraseMatcher.hasAnyToken(tokens, "turn") && PhraseMatcher.hasAnyToken(tokens, "iron", "gold", "copper") && PhraseMatcher.hasAnyToken(tokens, "into"));

        // Intent-based enchant detection: "enchant" + an item/target word, or
        // "put"/"add" + an enchantment name. Disabled in admin mode.
        f.enchantCmd = !ctx.isAdminMode() && !f.hasNegation && ((PhraseMatcher.hasAnyToken(tokens, "enchant") &&
              PhraseMatcher.hasAnyToken(tokens, "my", "this", "the", "sword", "pick", "pickaxe", "axe", "bow",
                  "armor", "armour", "helmet", "boots", "item", "everything", "all", "crossbow", "trident", "mace",
                  "shield", "elytra", "shovel", "hoe", "fishing", "legging", "leggings", "chestplate",
                  "gear", "tools", "weapons")) ||
              // "put sharpness on", "put silk touch on"
              (PhraseMatcher.hasAnyToken(tokens, "put") && (
                PhraseMatcher.hasAnyToken(tokens, "sharpness", "protection", "efficiency", "fortune", "unbreaking",
                    "mending", "looting", "power", "infinity", "flame", "punch", "knockback", "sweeping", "thorns", "feather") ||
                PhraseMatcher.hasAnyPhrase(lower, "silk touch", "fire aspect"))) ||
              // "add sharpness", "add mending"
              (PhraseMatcher.hasAnyToken(tokens, "add") &&
                PhraseMatcher.hasAnyToken(tokens, "sharpness", "protection", "efficiency", "fortune", "unbreaking", "mending", "looting")) ||
              PhraseMatcher.hasAnyPhrase(lower, "use the enchanting table", "use enchanting table") ||
              // "enchant this", "enchant it", "enchant all"
              lower.equals("enchant this") || lower.equals("enchant it") ||
              lower.equals("enchant all") || lower.equals("enchant everything"));

        // Intent-based brew detection: "brew" anywhere, or "make/craft" + "potion".
        f.brewCmd = !f.hasNegation && (PhraseMatcher.hasAnyToken(tokens, "brew")
              || (PhraseMatcher.hasAnyToken(tokens, "make", "craft") && PhraseMatcher.hasAnyToken(tokens, "potion", "potions")));

        // Time commands ("set time to day", "make it night") outside admin mode.
        boolean hasTimeWord = PhraseMatcher.hasAnyToken(tokens, "time", "day", "night", "noon", "midnight",
                                  "morning", "evening", "sunrise", "sunset", "dark", "light", "bright", "sunshine", "sunny") ||
                              PhraseMatcher.hasAnyPhrase(lower, "sun shine");
        // Example "make it night": "night" is a time word and "make it" a trigger phrase, so the
        // flag is set outside admin mode. "turn on the light" also qualifies, through "light" and
        // "turn". Once set, it blocks craftCmd below.
        f.isTimeCmdNoAdmin = !ctx.isAdminMode() && hasTimeWord &&
            (PhraseMatcher.hasAnyToken(tokens, "set", "keep", "change", "turn", "time") ||
             PhraseMatcher.hasAnyPhrase(lower, "make it", "make the", "make a day", "make a night") ||
             lower.startsWith("day") || lower.startsWith("night"));

        // Craft intent: "craft"/"create"/"make"/"build me" anywhere in sentence,
        // unless it is about ingots (smelting).
        boolean hasIngotTok = PhraseMatcher.hasAnyToken(tokens, "ingot", "ingots");
        // hasIngotTok guards every "make"-based route below, while hasMeltTok guards only the bare
        // "make" token.
        boolean hasMeltTok = PhraseMatcher.hasAnyToken(tokens, "melt");
        // Example "make a stone sword": no smelt, brew or time signal, and "make" appears without
        // ingot or melt, so craftCmd is true before the filters below. "make iron ingots" instead
        // sets smeltCmd (make + ingots), which leaves craftCmd false.
        f.craftCmd = !f.smeltCmd && !f.brewCmd && !f.hasNegation && !f.isTimeCmdNoAdmin &&
            (PhraseMatcher.hasAnyToken(tokens, "craft", "create") ||
             PhraseMatcher.hasAnyPhrase(lower, "craft me", "build me") ||
             (PhraseMatcher.hasAnyToken(tokens, "make") && !hasIngotTok && !hasMeltTok) ||
             (PhraseMatcher.hasAnyPhrase(lower, "make me") && !hasIngotTok) ||
             (PhraseMatcher.hasAnyPhrase(lower, "you can make") && !hasIngotTok) ||
             (PhraseMatcher.hasAnyPhrase(lower, "now make") && !hasIngotTok));

        // Sentences over 20 words are too long for a craft command.
        if (f.craftCmd && wordCount > 20) {
            // Uses the caller's original word count, so a 25-word story that happens to contain
            // "make" is treated as chat.
            f.craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Sentence too long for craft (" + wordCount + " words), treating as chat");
        }
        // FIRST-PERSON CASUAL SPEECH FILTER: "I'll make it", "we should make sure", "make it out of oak"
        // are speech about doing/succeeding, not craft commands.
        if (f.craftCmd && !lower.contains("craft ") && !lower.contains("craft me") &&
            !lower.contains("create ") && !lower.contains("build me") &&
            !f.mentioned) {
            // Runs only when the text has no explicit "craft ", "create ", "craft me" or "build
            // me" and the companion is not mentioned. "i'll make it work" matches the first
            // pattern and "we should make sure" the second. "make it for me" avoids the third
            // clause through its exclusions, so it stays a craft command.
            boolean isCasualMake = lower.matches(".*\\b(i'll|ill|i won't|i wont|i'm going to|im going to|i can|i could|i might|i should|i need to|i have to|i gotta|i got to|we'll|well|we can|we could|we might|we should|we need to|we have to|we gotta|let me|i think i|i bet i|i hope i)\\s+make\\b.*") ||
                                   lower.matches(".*\\b(i|we)\\s+\\w{0,10}\\s*make\\s+(it|my way|this|that|the|a run|a break|a dash|a move|do|sure|certain|sense|up|out|through)\\b.*") ||
                                   (lower.contains("make it") && !lower.contains("make it for") && !lower.contains("make it out of") && !lower.contains("make it from") && !lower.contains("make it day") && !lower.contains("make it night") && !lower.contains("make it rain") && !lower.contains("make it morning") && !lower.contains("make it noon"));  // "make it" without object is speech
            if (isCasualMake) {
                f.craftCmd = false;
                NovaLogger.debugLog("CRAFT_FILTER: First-person casual speech with 'make', not a craft command: '" + lower + "'");
            }
        }
    }

    // ── classify(): the main classification orchestrator ──────────────────

    /**
     * Classify a lowercased player command string into a {@link CmdFlags} result.
     *
     * @param lower      the command, already lowercased and trimmed
     * @param wordCount  number of words in the command
     * @param isQuestion whether the command is phrased as a question
     * @return the classified flags
     */
    /** Server API flags: tps, players, status, cheat alerts, despawns, kick and ban with target and reason. */
    private void classifyServerApi(String lower, Set<String> tokens, CmdFlags f) {
        // A negated message returns here before any server flag is assigned. Every one of them,
        // including the kick/ban target, keeps the value CmdFlags starts with.
        if (f.hasNegation) return;
        f.tpsCmd = PhraseMatcher.hasAnyToken(tokens, "tps") || PhraseMatcher.hasAnyPhrase(lower, "server lag", "tick rate");
        // Player-list requests need one of these exact phrases; "who is online" contains none of
        // them.
        f.onlinePlayersCmd = PhraseMatcher.hasAnyPhrase(lower, "online players", "players online", "player list", "list players", "list the players");
        f.serverStatusCmd = PhraseMatcher.hasAnyPhrase(lower, "server status", "system status", "server health");
        f.cheatAlertsCmd = PhraseMatcher.hasAnyPhrase(lower, "cheat alert", "cheater", "anticheat", "anti cheat");
        // Item and mob despawns are separate flags, and each needs one of its own phrases.
        f.despawnItemsCmd = PhraseMatcher.hasAnyPhrase(lower, "despawn items", "despawn the items", "clear dropped items", "clear ground items");
        f.despawnMobsCmd = PhraseMatcher.hasAnyPhrase(lower, "despawn mobs", "despawn the mobs", "clear the mobs", "clear all mobs");
        // Matched with matches() against a trimmed copy, so the whole message must fit the
        // pattern. Leading words, as in "please kick player1", prevent a match.
        java.util.regex.Matcher m = PAT_KICK_BAN.matcher(lower.trim());
        if (m.matches()) {
            // Group 1 can only be "kick" or "ban", so after a match exactly one of the two flags
            // is true.
            f.kickApiCmd = m.group(1).equals("kick");
            f.banApiCmd = !f.kickApiCmd;
            // The target is one run of word characters, so a name containing spaces is never
            // captured whole.
            f.apiTargetName = m.group(2);
            // Without a "for" clause, group 3 is null and is stored as an empty string, so the
            // reason is non-null after any match.
            f.apiTargetReason = m.group(3) != null ? m.group(3) : "";
        }
    }

    /**
     * Order inside matters: guards, then the wood test on the original text, the "craft X"
     * rewrites, retokenizing, and the flags classifyMining reads. After that come the three domain
     * passes, the remaining domains with their craft suppressions, hasKeyword, the copy into f,
     * and validateMutualExclusion last. Moving a block ahead of the values it reads changes
     * results, because unassigned CmdFlags fields read as false.
     */
    public CmdFlags classify(String lower, int wordCount, boolean isQuestion) {
        // Every field starts at its CmdFlags default; any flag not assigned below keeps that
        // default.
        CmdFlags f = new CmdFlags();

        // ── Guard flags: negation, questions, narration, basic commands ──
        classifyGuards(lower, wordCount, isQuestion, f);

        // Alias local variables to flag fields for remaining classification.
        boolean isNarration = f.isNarration;
        // Snapshots taken after classifyGuards. Nothing later in classify changes these four
        // fields, so the locals and f stay in step.
        boolean isFirstPersonConditional = f.isFirstPersonConditional;
        boolean hasNegation = f.hasNegation;
        boolean mentioned = f.mentioned;

        // Exclude feedback/reminder prefixes: "check", "look", etc. are not wood commands.
        // "Check the tree and mine again" is a reminder, not an active command.
        boolean woodFeedbackExclude = lower.startsWith("check ") || lower.startsWith("look ") ||
            lower.startsWith("see ") || lower.startsWith("why ") || lower.startsWith("she ");
        // Tokenized from the caller's text, before any rewrite, so the wood tests use the original
        // words. Example "chop down that tree" (4 words): "chop" and "tree" are tokens, and there
        // is no excluded prefix or instruction phrase, so woodCmd is true. "check the tree" is
        // excluded by its prefix.
        Set<String> tokens = PhraseMatcher.tokenize(lower);
        boolean woodTokenMatch =
            PhraseMatcher.hasAnyToken(tokens, "wood", "tree", "log", "logs", "chop", "lumber");
        boolean woodPhraseMatch =
            PhraseMatcher.hasAnyPhrase(lower,
                "drop down",                                       // mishearing of "chop down"
                "shop wood", "cop wood", "top wood", "job wood");  // mishearings of "chop wood"
        // Conditional/instructional wording ("if i ask you to gather wood", "when i say fetch wood")
        // describes a process rather than giving a command.
        boolean woodNegativeInstruction = PhraseMatcher.hasAnyPhrase(lower, "if i ask", "don't tell", "give me", "hand me",
                                                                     "give your", "shouldn't", "when i say");
        // Wood/chop commands must be short and direct.
        boolean woodCmd = wordCount <= MAX_WORDS_MEDIUM && !woodFeedbackExclude && !isNarration &&
                          (woodTokenMatch || woodPhraseMatch) &&
                          !woodNegativeInstruction;
        // Material resolution fallback — catch "I need a [item]" anywhere in the sentence
        // and rewrite it into a craft request.
        if (lower.contains("i need a ") && !lower.contains("food") && !lower.contains("help")) {
            // 9 is the length of "i need a ", so the substring starts right after its first
            // occurrence. Example "i need a stone pickaxe to dig": the rest is "stone pickaxe to
            // dig", the purpose clause is cut at " to ", and the two remaining words turn lower
            // into "craft stone pickaxe".
            String needed = lower.substring(lower.indexOf("i need a ") + 9).trim();
            // Strip a trailing purpose clause: "... to do it"
            if (needed.contains(" to ")) needed = needed.substring(0, needed.indexOf(" to ")).trim();
            // More than three words, or nothing left after "i need a ", leaves the message
            // unchanged.
            if (!needed.isEmpty() && needed.split(" ").length <= 3) {
                // From here on every test reads the rewritten text, and f.lower receives it at the
                // end. wordCount still describes the original message.
                lower = "craft " + needed; // Rewrite so downstream craftCmd fires
            }
        }
        // Implied crafting fallback — "use X to create Y" / "turn X into Y"
        if (lower.contains("use") && lower.contains("to create")) {
            // The rewrites run in sequence, so this step and the next see the output of the "i
            // need a" step. Example "use planks to create a table please": the part after "to
            // create" loses "please" and becomes "craft a table".
            String[] parts = lower.split("to create");
            // When "to create" ends the message, split drops the trailing empty piece and parts
            // has one element, so no rewrite happens.
            if (parts.length >= 2) {
                String target = parts[1].replaceAll("(please|nova|now)", "").trim();
                if (!target.isEmpty()) lower = "craft " + target;
            }
        }
        // Example "turn these logs into planks now": the text after the first "into" loses "now"
        // and becomes "craft planks". "turn", "convert" and "into" are all substring tests.
        if ((lower.contains("turn") || lower.contains("convert")) && lower.contains("into")) {
            String[] parts = lower.split("into");
            if (parts.length >= 2) {
                String target = parts[1].replaceAll("(please|nova|now)", "").trim();
                if (!target.isEmpty()) lower = "craft " + target;
            }
        }
        // Re-tokenize: lower may have been rewritten above.
        tokens = PhraseMatcher.tokenize(lower);
        // A craft verb signals craft/build intent, which takes precedence over "drop"/"give" phrases.
        boolean hasMakeCraftIntent = PhraseMatcher.hasAnyToken(tokens, "make", "craft", "create", "remake");
        // "Drop everything" / "drop all" = instruct companion to empty inventory onto ground.
        boolean dropOnGroundCmd =
            PhraseMatcher.hasAnyPhrase(lower, "drop everything", "drop all", "drop inventory",
                                               "dump your", "empty your inventory", "drop your") &&
            !hasMakeCraftIntent;
        // Give phrases lose to any craft verb and to drop wording. "give me the wood" sets
        // giveCmd, "give me a sword you make" does not because "make" is a token, and "give me all
        // and drop your stuff" goes to dropOnGroundCmd.
        boolean giveCmd =
            PhraseMatcher.hasAnyPhrase(lower, "give me", "gave me", "hand over",
                                               "transfer", "give me all", "give me the",
                                               "give everything") &&
            !hasMakeCraftIntent &&
            !dropOnGroundCmd;  // Drop takes precedence over give
        // Kit management — save/load equipped gear. Disabled in admin mode.
        boolean kitCmd = !ctx.isAdminMode() && (
            PhraseMatcher.hasAnyToken(tokens, "loadout") ||
            PhraseMatcher.hasAnyPhrase(lower, "suit up", "kit up", "kit me", "gear me",
                "my kit", "my armor", "my armour", "gear up",
                "save my kit", "scan my kit", "save my gear", "scan my gear", "load out"));
        // When "build"/"construct" co-occurs, the player is instructing a build task,
        // not referencing a chest.
        boolean hasBuildContext = PhraseMatcher.hasAnyToken(tokens, "build", "construct") || PhraseMatcher.hasAnyPhrase(lower, "make me a", "make a");
        // chestExcluded below gates only openChestCmd, not this flag. Build context wins here:
        // "make me a chest room" has "make me a", so chestCmd stays false.
        boolean chestCmd =
            (PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "storage", "deposit", "box", "boxes") ||
                PhraseMatcher.hasAnyPhrase(lower, "put in", "store your", "put your")) && !hasBuildContext;
        // Exclusions — these mean the player is EXCLUDING the chest, not referencing it.
        boolean chestExcluded =
            PhraseMatcher.hasAnyPhrase(lower, "instead of", "not the chest", "not from",
                                               "don't use the chest", "not in the chest");
        // Open chest intent: player wants the companion to RETRIEVE something from a chest.
        boolean chestOrBoxToken    = PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "box", "boxes");
        // "check" counts as a retrieval verb, so "check the chest" can set openChestCmd.
        boolean retrievalVerbToken = PhraseMatcher.hasAnyToken(tokens, "open", "take", "grab", "check");
        boolean retrievalPhrase    = PhraseMatcher.hasAnyPhrase(lower,
                "get from", "grab from", "look in", "from the chest", "from my chest",
                "from the box", "from my box",
                "out of the chest", "out of my chest",
                "in the chest for", "in chest for",
                "wood in the chest", "logs in the chest");
        // Verb whose target is inside the chest — e.g. "get wood in the chest", "find the iron in chest".
        boolean retrievalConjunction   = (PhraseMatcher.hasAnyPhrase(lower, "get ") && PhraseMatcher.hasAnyPhrase(lower, "in chest", "in the chest"))
                                     ||  (PhraseMatcher.hasAnyPhrase(lower, "grab ") && PhraseMatcher.hasAnyPhrase(lower, "in chest"))
                                     ||  (PhraseMatcher.hasAnyPhrase(lower, "find ") && PhraseMatcher.hasAnyPhrase(lower, "in chest", "in the chest", "in a chest"))
                                     ||  (PhraseMatcher.hasAnyPhrase(lower, "go find") && PhraseMatcher.hasAnyToken(tokens, "chest"))
                                     ||  (PhraseMatcher.hasAnyPhrase(lower, "there is", "there are") && PhraseMatcher.hasAnyPhrase(lower, "in the chest", "in a chest"));
        // Example "grab the iron from the chest": 6 words, a "chest" token, the verb "grab" and no
        // exclusion phrase, so openChestCmd is true. The same message also sets chestCmd, which
        // validateMutualExclusion then clears in favour of openChestCmd.
        boolean openChestCmd = !chestExcluded
                && wordCount <= MAX_WORDS_MEDIUM
                && chestOrBoxToken
                && (retrievalVerbToken || retrievalPhrase || retrievalConjunction);
        // Follow intent: "follow" anywhere, explicit position-change phrases ("come here",
        // "stand next to me"), return phrases ("come back") and bare "come on".
        // Messages mentioning a portal or light are excluded.
        boolean followCmd = !hasNegation && !isNarration && !isFirstPersonConditional &&
            !PhraseMatcher.hasAnyToken(tokens, "portal", "light") &&
            (PhraseMatcher.hasAnyToken(tokens, "follow") ||
             PhraseMatcher.hasAnyPhrase(lower, "come here", "come stand", "stand next to", "come next to",
                                                "come to me", "come with", "come back", "comeback") ||
             lower.equals("come") || lower.equals("return") ||
             lower.equals("come on") || lower.equals("come on nova") || lower.equals("nova come on"));
        // Stop intent: short "stop"/"cancel"/"nevermind", excluding "stop talking"-style
        // remarks, rejections of cancelling and emotional expressions.
        boolean stopCmd = PhraseMatcher.hasAnyToken(tokens, "stop", "cancel", "nevermind") && wordCount <= MAX_WORDS_SHORT &&
                          !hasNegation &&
                          !PhraseMatcher.hasAnyToken(tokens, "scaring", "talking", "looking", "staring", "annoying", "bothering") &&
                          !PhraseMatcher.hasAnyPhrase(lower, "didn't cancel", "didnt cancel", "not cancel", "don't cancel", "dont cancel") &&
                          !PhraseMatcher.hasAnyPhrase(lower, "can't help but", "cant help but", "i can't stop", "i cant stop");
        // Guarded by narration only. The sit forms are either exact whole-message strings or a
        // "sit " prefix.
        boolean stayCmd = !isNarration && (
            PhraseMatcher.hasAnyToken(tokens, "stay") || PhraseMatcher.hasAnyPhrase(lower, "wait here", "stop following", "stand by", "sit down") ||
            lower.equals("sit") || lower.startsWith("sit ") || lower.equals("sita") ||
            lower.equals("suta") || lower.equals("sitta"));
        // "bring" or "deliver" anywhere sets this. It also blocks the number path of mineBlockCmd,
        // so "bring 10 logs" is not a mining command.
        boolean bringCmd = !isNarration && PhraseMatcher.hasAnyToken(tokens, "bring", "deliver");
        // Capped at 15 words and vetoed by negation, narration and first-person conditionals, so
        // "if i attack it" is not a kill command.
        boolean killCmd = !hasNegation && !isNarration && !isFirstPersonConditional &&
            PhraseMatcher.hasAnyToken(tokens, "kill", "attack", "fight", "slay", "hunt", "shoot") &&
            wordCount <= MAX_WORDS_LONG;
        // negatedPickup — "do not pick it up / don't pick up".
        boolean negatedPickup = PhraseMatcher.hasAnyPhrase(lower, "do not pick", "don't pick",
                                  "dont pick", "not pick up", "stop picking", "no pick up",
                                  "never pick");
        // Questions about pickup are not pickup commands.
        boolean startsWithQuestion = lower.startsWith("what ") || lower.startsWith("how ") || lower.startsWith("why ")
                                  || lower.startsWith("where ") || lower.startsWith("when ") || lower.startsWith("who ")
                                  || lower.startsWith("did ") || lower.startsWith("have ") || lower.startsWith("can ")
                                  || lower.startsWith("could ") || lower.startsWith("do you ");
        // pickupCmd — pick up dropped item entities.
        boolean pickupCmd = !negatedPickup && !startsWithQuestion &&
                              (PhraseMatcher.hasAnyPhrase(lower, "pick up", "pickup")
                               || PhraseMatcher.hasAnyToken(tokens, "grab", "collect", "loot"));
        // invQueryCmd — "do you have X / how much X": status question about her inventory.
        boolean invQueryCmd = PhraseMatcher.hasAnyPhrase(lower, "do you have", "have you got", "you carrying",
                                  "your inventory", "out of", "how much", "how many");
        // Harvest intent: "harvest" anywhere, except timber ("harvest trees/wood/logs"),
        // or sugar cane mentions that are not give/query forms. Questions are excluded.
        boolean harvestCmd = !hasNegation && !isNarration && !isQuestion && !isFirstPersonConditional &&
            (
              (PhraseMatcher.hasAnyToken(tokens, "harvest") &&
               !PhraseMatcher.hasAnyToken(tokens, "tree", "trees", "wood", "log", "logs")) ||
              (PhraseMatcher.hasAnyToken(tokens, "sugar", "cane", "sugarcane") &&
               !PhraseMatcher.hasAnyToken(tokens, "bring", "give") &&
               !PhraseMatcher.hasAnyPhrase(lower, "get me", "how is", "how much", "where is"))
            );
        // Only a value above zero counts; when parseNumber returns zero or less, hasNumber is
        // false.
        boolean hasNumber = CommandUtils.parseNumber(lower) > 0;
        // Structure finding: a search prefix plus a structure keyword (including common mishearings).
        boolean hasStructurePrefix = PhraseMatcher.hasAnyPhrase(lower, "find me", "find a", "find the", "take me to",
                "where is the", "locate a", "where's the", "show me a", "show me the", "search for", "look for",
                "lets find", "let's find", "go find", "where can i find", "navigate to", "go to the", "adventure to")
                || lower.startsWith("find ");
        // Beyond structure names, the list holds words such as "temper" and "mention", so "find
        // the mention" counts as a structure search.
        boolean hasStructureKeyword = PhraseMatcher.hasAnyToken(tokens, "village", "villagers", "villas", "town",
                "settlement", "temple", "temper", "templar", "pyramid", "monument", "monolith", "guardian", "mansion",
                "mention", "woodland", "outpost", "pillager", "treasure", "buried", "witch", "hut", "igloo", "iglo",
                "ruins", "warden", "fortress", "blaze", "bastion", "bastian", "boston", "piglin", "elytra", "trial",
                "chamber", "breeze", "mace") || PhraseMatcher.hasAnyPhrase(lower, "strong hold", "stronghold",
                "end portal", "dragon portal", "shipwreck", "ship wreck", "shipped wreck", "sunken ship", "boat wreck",
                "sunken boat", "ocean ruin", "underwater ruin", "swamp hut", "trail ruin", "mineshaft", "mine shaft",
                "abandoned mine", "ancient city", "deep dark", "ruined portal", "portal ruin", "four trees",
                "fort rest", "nether fort", "end city", "ender city");
        // Example "find a village": prefix "find a", keyword "village" and 3 words, so true. The
        // same request in more than 12 words does not count.
        boolean findStructureCmd = wordCount <= MAX_WORDS_MEDIUM && hasStructurePrefix && hasStructureKeyword;
        // The coordinate regex needs at least three digits in the message, each group optionally
        // signed, as in "go to 100 64 -200".
        boolean goToCmd = PhraseMatcher.hasAnyPhrase(lower, "go to", "navigate to", "walk to")
                && lower.matches(".*-?\\d+.*-?\\d+.*-?\\d+.*");
        // && binds tighter than ||. The test is ("rename" and "to") or ("call" with
        // "base"/"house", plus either "to" or at least four words without "call me"). "rename base
        // to castle" and "call this house the cabin" both qualify.
        boolean renameStructureCmd = PhraseMatcher.hasAnyToken(tokens, "rename")
                && PhraseMatcher.hasAnyToken(tokens, "to") || PhraseMatcher.hasAnyToken(tokens, "call")
                && PhraseMatcher.hasAnyToken(tokens, "base", "house") && (PhraseMatcher.hasAnyToken(tokens, "to")
                || wordCount >= 4 && !PhraseMatcher.hasAnyPhrase(lower, "call me"));
        // True when CommandUtils.PAT_DIM finds a match anywhere. preFlattenCheck and flattenCmd
        // both reuse this result.
        boolean hasDimPattern = PAT_DIM.matcher(lower).find();
        boolean hasDirKeyword = PhraseMatcher.hasAnyToken(tokens, "facing", "north", "south", "east", "west");
        // ── Pre-feature checks — used to keep feature phrases out of mineBlockCmd ──
        boolean preDigHoleCheck = PhraseMatcher.hasAnyToken(tokens, "dig") && PhraseMatcher.hasAnyToken(tokens, "hole")
                || PhraseMatcher.hasAnyToken(tokens, "excavate");
        // A token-and-phrase mirror of flattenCmd, computed this early so classifyMining can veto
        // with it. && binds before ||, so each dimension or direction condition pairs only with
        // the clause beside it.
        boolean preFlattenCheck = PhraseMatcher.hasAnyToken(tokens, "flatten") || PhraseMatcher.hasAnyPhrase(lower,
                "level the ground", "level the area", "level ground", "make it flat", "make the ground flat")
                || lower.startsWith("level ") && hasDimPattern || lower.startsWith("flat ") && hasDimPattern
                || PhraseMatcher.hasAnyToken(tokens, "level") && hasDimPattern
                || PhraseMatcher.hasAnyPhrase(lower, "flat in") && (hasNumber || PhraseMatcher.hasAnyToken(tokens, "block", "radius"))
                || PhraseMatcher.hasAnyPhrase(lower, "clear everything") && (hasNumber || hasDimPattern)
                || PhraseMatcher.hasAnyToken(tokens, "level") && PhraseMatcher.hasAnyToken(tokens, "radius", "block")
                || hasDimPattern && hasDirKeyword;
        // Example "clear 10 by 10": " by " is present, so together with the "clear " prefix it
        // counts as area clearing.
        boolean clearHasDimension = PhraseMatcher.hasAnyPhrase(lower, " by ", " x ", "block area")
                || PhraseMatcher.hasAnyToken(tokens, "radius", "meter");
        // Groups as (a listed phrase) or (a "clear " prefix with a dimension and no cobweb/web
        // token). "clear the area" needs no dimension, while "clear cobweb 5 by 5" stays out.
        boolean preClearAreaCheck = PhraseMatcher.hasAnyPhrase(lower, "clear the area", "clear this area", "clear area",
                "clear the grass", "clear trees", "clear everything", "clear vegetation", "clear the plants")
                || lower.startsWith("clear ") && clearHasDimension
                && !PhraseMatcher.hasAnyToken(tokens, "cobweb", "web");
        // Several of the house mishearings here also appear in buildHouseWhisper further down.
        boolean preBuildBlueprintCheck = PhraseMatcher.hasAnyPhrase(lower, "build my", "rebuild my", "build the",
                "build structure", "build house", "bold house", "bolt house", "mold house", "old house", "built house",
                "billed house", "build from memory", "build it here", "build that again", "replicate my",
                "place my building", "rebuild house");
        // Found once and shared by preTillCheck and tillCmd.
        boolean hasTillWord = PAT_TILL_WORD.matcher(lower).find();
        // Tilling, including common mishearings of "till" (sill/bill/hill/fill/dull/how).
        boolean preTillCheck = hasTillWord || lower.contains("farmland") || lower.contains("farm land")
                || lower.contains("use the hoe") || lower.contains("use hoe") || lower.contains("use the hose")
                || lower.contains("hoe the") || lower.contains("hoe this") || lower.contains("make farming")
                || lower.contains("make it farmable") || lower.contains("make it plantable")
                || lower.contains("prepare the soil") || lower.contains("prepare soil")
                || lower.contains("prepare the ground") || lower.contains("prepare the earth")
                || lower.contains("ready for farming") || lower.contains("ready for planting")
                || lower.contains("ready to plant") || lower.contains("make soil") || lower.contains("soil ready")
                || lower.contains("make the soil") || lower.contains("make ground ready")
                || lower.contains("turn this into farmland") || lower.contains("turn the dirt into farmland")
                || lower.contains("sill the s") || lower.contains("sill the d") || lower.contains("sill the g")
                || lower.contains("sill the e") || lower.contains("bill the s") || lower.contains("bill the d")
                || lower.contains("bill the g") || lower.contains("bill the e") || lower.contains("hill the s")
                || lower.contains("hill the d") || lower.contains("hill the g") || lower.contains("hill the e")
                || lower.contains("fill the soil") || lower.contains("fill the sand") || lower.contains("fill the dirt")
                || lower.contains("fill the ground") || lower.contains("fill the earth") || lower.contains("formland")
                || lower.contains("dull the s") || lower.contains("dull the d") || lower.contains("dull the g")
                || lower.contains("dull the e") || lower.contains("how the soil") || lower.contains("how the dirt")
                || lower.contains("how the ground") || lower.contains("how the earth");
        // Groups as (a listed phrase) or ("fishing" plus a helper token) or (a "fish" prefix in at
        // most three words), so "fish please" qualifies.
        boolean preFishCheck = PhraseMatcher.hasAnyPhrase(lower, "go fishing", "start fishing", "catch fish",
                "lets fish", "go fish", "do some fish", "some fishing", "let's fish", "fishing nova", "nova fish",
                "fish for me", "fish for us", "fishing time", "lets go fish", "let's go fish")
                || PhraseMatcher.hasAnyToken(tokens, "fishing")
                && PhraseMatcher.hasAnyToken(tokens, "let", "do", "go", "some", "now", "nova", "time", "start", "catch")
                || lower.startsWith("fish") && wordCount <= 3;
        // Not passed to classifyMining. Its uses are hasKeyword and the copy into f.
        boolean preFarmCheck = PhraseMatcher.hasAnyPhrase(lower, "start farming", "make a farm", "build a farm",
                "farm for me", "farm for us", "tend the farm", "grow some food", "grow food", "auto farm", "autofarm",
                "begin farming", "stop farming", "done farming", "pharming", "farmin");
        // "breed" and "shear" are phrase tests rather than tokens, so "breed the cows" and "shear
        // sheep" both count.
        boolean preAnimalFarmCheck = PhraseMatcher.hasAnyToken(tokens, "breeding", "shearing", "milking")
                || PhraseMatcher.hasAnyPhrase(lower, "breed", "shear", "milk the", "milk a", "pen the", "pen animals",
                "farm animal", "animal farm", "feed the animal", "feed the cow", "feed the sheep", "feed the pig",
                "feed the chicken");
        // && binds before ||, so each two-part clause stands alone. "stand here and collect" needs
        // both "stand here" and the "collect" token.
        boolean preMobFarmCheck = PhraseMatcher.hasAnyPhrase(lower, "collect drops", "collect drop", "farm mobs",
                "mob farm", "stay and collect", "afk farm", "guard this spot", "stay and guard", "watch this farm",
                "watch this", "collect drops here")
                || PhraseMatcher.hasAnyPhrase(lower, "stand here") && PhraseMatcher.hasAnyToken(tokens, "collect")
                || PhraseMatcher.hasAnyPhrase(lower, "guard this") && PhraseMatcher.hasAnyToken(tokens, "spot")
                || PhraseMatcher.hasAnyPhrase(lower, "stop farming") && ctx.isMobFarmMode();
        // Groups as ("villager" with "trade" or "find") or a listed phrase or ("buy" with "from
        // villager").
        boolean preVillagerCheck = PhraseMatcher.hasAnyToken(tokens, "villager")
                && PhraseMatcher.hasAnyToken(tokens, "trade", "find") || PhraseMatcher.hasAnyPhrase(lower,
                "trade with that villager", "trade for", "buy mending", "sell to villager", "find a librarian",
                "find a farmer", "find a cleric", "find a butcher", "find a fletcher", "find a cartographer",
                "find a mason", "find a shepherd", "buy me mending", "where's the blacksmith",
                "where is the blacksmith", "find villager", "find the villager")
                || PhraseMatcher.hasAnyToken(tokens, "buy") && PhraseMatcher.hasAnyPhrase(lower, "from villager");
        boolean prePetCareCheck = PhraseMatcher.hasAnyPhrase(lower, "feed the dog", "feed the wolf", "feed the wolves",
                "feed the cat", "feed the cats", "feed my pet", "feed the pet", "feed my dog", "feed my cat",
                "heal my pet", "heal the pet", "heal the dog", "heal the wolf", "heal the cat",
                "take care of the animal", "take care of my pet", "breed the horse", "breed my horse", "feed the horse",
                "feed the parrot", "tend the animal", "tend the pet", "look after the pet", "look after the animal",
                "pet management", "manage the pet", "breed the wolf", "breed the dog", "breed the cat", "breed my wolf",
                "breed my dog", "breed my cat", "name this pet", "name the pet", "name my pet", "name the dog",
                "name the wolf", "name the cat", "name the horse", "name this animal", "name it", "name him",
                "name her");
        // "play" plus a disc-name token also counts; the list holds "13", "5" and "wait", so "play
        // 13" qualifies.
        boolean preMusicCheck = PhraseMatcher.hasAnyPhrase(lower, "play music", "play some music", "put on music",
                "put on some music", "play a song", "play a disc", "play some tunes", "stop music", "stop the music",
                "eject the disc", "eject disc", "what disc", "which disc")
                || PhraseMatcher.hasAnyToken(tokens, "play") && PhraseMatcher.hasAnyToken(tokens, "spotify", "youtube")
                || PhraseMatcher.hasAnyToken(tokens, "play") && PhraseMatcher.hasAnyToken(tokens, "13", "cat", "blocks",
                "chirp", "far", "mall", "mellohi", "stal", "strad", "ward", "wait", "otherside", "pigstep", "relic",
                "creator", "5");
        // "plant" or "sow" anywhere sets this, which also makes such messages veto mineBlockCmd
        // through prePlantCheck.
        boolean prePlantCheck = PhraseMatcher.hasAnyToken(tokens, "plant", "sow") || PhraseMatcher.hasAnyPhrase(lower,
                "sow the", "put seeds", "put down seeds", "place seeds", "grow crops", "grow wheat", "grow pumpkin",
                "grow carrot", "grow potato", "plant hay", "plant grain", "plant spud", "plant beet", "seed the");

        // Flags read by classifyMining()
        f.woodCmd = woodCmd;
        f.killCmd = killCmd;
        f.giveCmd = giveCmd;
        f.bringCmd = bringCmd;
        f.findStructureCmd = findStructureCmd;
        f.goToCmd = goToCmd;
        f.renameStructureCmd = renameStructureCmd;
        f.preFlattenCheck = preFlattenCheck;
        f.preAnimalFarmCheck = preAnimalFarmCheck;
        f.preMusicCheck = preMusicCheck;
        f.preMobFarmCheck = preMobFarmCheck;
        f.preVillagerCheck = preVillagerCheck;
        f.prePetCareCheck = prePetCareCheck;
        // classifyMining reads woodCmd, killCmd, giveCmd, bringCmd, findStructureCmd, goToCmd,
        // renameStructureCmd and five of the pre-feature flags from f. The assignments just above
        // must therefore stay before this call, or those vetoes read as false. The remaining
        // pre-feature checks are passed as arguments instead.
        classifyMining(lower, wordCount, tokens, hasNumber, preClearAreaCheck, preBuildBlueprintCheck, preTillCheck,
                preFishCheck, prePlantCheck, preDigHoleCheck, f);
        // Read back because classifyMining writes its result only to f; validateMutualExclusion
        // may still clear it.
        boolean mineBlockCmd = f.mineBlockCmd;
        // Runs on the possibly rewritten text, so "i need a bed" reaches it as "craft bed". It
        // reads hasNegation and mentioned from classifyGuards.
        classifyCrafting(lower, wordCount, tokens, f);
        // Depends on nothing above except hasNegation, and it writes only the server-API fields.
        classifyServerApi(lower, tokens, f);
        boolean smeltCmd = f.smeltCmd;
        boolean enchantCmd = f.enchantCmd;
        boolean brewCmd = f.brewCmd;
        boolean isTimeCmdNoAdmin = f.isTimeCmdNoAdmin;
        // craftCmd is a working copy: the suppression blocks below may clear it, and f.craftCmd
        // receives the final value near the end.
        boolean craftCmd = f.craftCmd;

        // ── Waypoints ──
        boolean saveWaypointCmd = !hasNegation && PhraseMatcher.hasAnyPhrase(lower, "remember this place",
                "save this location", "mark this spot", "save this spot", "save this place", "remember this spot",
                "mark this location", "save waypoint", "set waypoint", "mark waypoint", "remember here", "save here",
                "save this as", "remember this as");
        // Navigation to a named place — coordinates, home and surface have their own commands.
        boolean goToWaypointCmd = !hasNegation && !lower.matches(".*-?\\d+\\s+-?\\d+\\s+-?\\d+.*")
                && !lower.contains("home") && !lower.contains("base") && !lower.contains("house")
                && !lower.contains("sleep") && !lower.contains("bed") && !lower.contains("surface")
                && (lower.contains("take me to") || lower.contains("navigate to") || lower.contains("go back to")
                || lower.contains("return to") || lower.contains("head to") || lower.contains("walk to")
                || lower.contains("go to") && !lower.matches(".*go to\\s+-?\\d+.*"));
        // Groups as ("list" with a place word) or one of the listed phrases; "list" and the place
        // words are substring tests.
        boolean listWaypointCmd = !hasNegation && (lower.contains("list") && (lower.contains("waypoint")
                || lower.contains("spot") || lower.contains("location") || lower.contains("place"))
                || lower.contains("where are my waypoints") || lower.contains("my waypoints")
                || lower.contains("show waypoints") || lower.contains("show my spots")
                || lower.contains("list my spots") || lower.contains("all waypoints") || lower.contains("saved places")
                || lower.contains("saved locations") || lower.contains("saved spots")
                || lower.contains("what places do you remember") || lower.contains("what spots do you remember")
                || lower.contains("what places do you know") || lower.contains("what locations do you know"));
        // Any of the three verbs together with any place word, e.g. "forget that spot".
        boolean deleteWaypointCmd = !hasNegation
                && (lower.contains("forget") || lower.contains("delete") || lower.contains("remove"))
                && (lower.contains("waypoint") || lower.contains("spot") || lower.contains("location")
                || lower.contains("place"));
        // Considered only when list, delete and save all failed. "where is the farm" has "where
        // is" and "farm", so it becomes a waypoint query.
        boolean queryWaypointCmd = !hasNegation && !listWaypointCmd && !deleteWaypointCmd && !saveWaypointCmd
                && (lower.contains("where is") || lower.contains("where's") || lower.contains("how far"))
                && (lower.contains("waypoint") || lower.contains("spot") || lower.contains("location")
                || lower.contains("home") || lower.contains("base") || lower.contains("mine") || lower.contains("farm")
                || lower.contains("camp") || lower.contains("portal") || lower.contains("village")
                || lower.contains("tower") || lower.contains("castle"));
        // An aggregate of the five waypoint flags, each of which is also copied to f separately.
        boolean waypointCmd = saveWaypointCmd || goToWaypointCmd || listWaypointCmd || deleteWaypointCmd
                || queryWaypointCmd;

        // ── Chests and storage ──
        boolean nicknameCmd = PhraseMatcher.hasAnyToken(tokens, "name", "nickname", "call")
                && PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "box", "boxes");
        // Needs both a describing phrase and a storage token, e.g. "this is my chest for ores".
        boolean describeChestCmd = PhraseMatcher.hasAnyPhrase(lower, "this is the", "this is my", "this chest is",
                "describe this chest", "remember this chest", "this box is")
                && PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "box", "boxes", "storage");
        // Phrase tests only, e.g. "put back the tools".
        boolean returnCmd = PhraseMatcher.hasAnyPhrase(lower, "return items", "put back", "return unused",
                "return to chest");
        // Groups as (a guard token, no "choose " prefix and no "don't guard") or a protect phrase
        // or a "patrol" token.
        boolean guardCmd = !lower.startsWith("choose ") && PhraseMatcher.hasAnyToken(tokens, "guard", "guarding")
                && !PhraseMatcher.hasAnyPhrase(lower, "don't guard") || PhraseMatcher.hasAnyPhrase(lower, "protect me",
                "watch my back", "defend me", "keep me safe", "be my bodyguard", "stand guard")
                || PhraseMatcher.hasAnyToken(tokens, "patrol");
        // Groups as ("where"/"find" with "my" or an in-chest phrase) or a listed phrase, so "where
        // is my sword" qualifies.
        boolean chestSearchCmd = PhraseMatcher.hasAnyToken(tokens, "where", "find")
                && (PhraseMatcher.hasAnyToken(tokens, "my")
                || PhraseMatcher.hasAnyPhrase(lower, "in chest", "in the chest", "in a chest", "in storage"))
                || PhraseMatcher.hasAnyPhrase(lower, "where did i put", "where did i leave", "which chest has",
                "where is my chest with");
        // haveWeCmd = "do we have X" — shared storage query, separate from invQueryCmd.
        boolean haveWeCmd = !chestSearchCmd && !invQueryCmd && (lower.contains("do we have")
                || lower.contains("have we got") || lower.contains("got any ") || lower.contains("is there any")
                || lower.contains("any ") && (lower.contains("in chest") || lower.contains("in the chest")
                || lower.contains("in storage") || lower.contains("in a chest"))
                || lower.contains("do we") && lower.contains("have"));
        // putInChestCmd = "put/store/stash/deposit X in chest".
        // Excluded if openChestCmd already set.
        boolean putInChestCmd = !openChestCmd && (lower.contains("put ") || lower.contains("store ")
                || lower.contains("stash ") || lower.contains("deposit ")) && (lower.contains("in chest")
                || lower.contains("in the chest") || lower.contains("in a chest") || lower.contains("in the box")
                || lower.contains("in storage") || lower.contains("in my chest") || lower.contains("in your chest")
                || lower.contains("in our chest"));
        // organizeCmd = "organize chest" / "sort inventory" / "organize your stuff".
        boolean hasExplicitOrganize = PhraseMatcher.hasAnyPhrase(lower, "organize chest", "organize inventory", "sort chest", "sort inventory",
                                                                       "sort your stuff", "sort your inventory", "organize your inventory", "organize your stuff",
                                                                       "organize items", "sort items",
                                                                       "put everything away", "put things away", "tidy up",
                                                                       "organize the chest", "sort the chest", "organize the items", "sort the items")
                                || PhraseMatcher.hasAnyToken(tokens, "distribute");
        // The player's own inventory is handled by sortPlayerInvCmd.
        boolean organizeCmd = (hasExplicitOrganize
                || wordCount <= MAX_WORDS_SHORT && PhraseMatcher.hasAnyToken(tokens, "organize", "sort"))
                && !PhraseMatcher.hasAnyToken(tokens, "don't", "stop") && !PhraseMatcher.hasAnyPhrase(lower,
                "my inventory", "my stuff", "player inventory", "sort that", "sort it out", "g-menu", "g menu");
        // Also blocks on a raw "don't" substring, in addition to the token test.
        boolean sortPlayerInvCmd = PhraseMatcher.hasAnyPhrase(lower, "sort my inventory", "organize my inventory",
                "sort my stuff", "organize my stuff", "stack my inventory", "tidy my inventory",
                "clean up my inventory", "sort player inventory") && !PhraseMatcher.hasAnyToken(tokens, "don't", "stop")
                && !lower.contains("don't");
        // Needs a storage token too, e.g. "what should i put in this chest".
        boolean chestInfoCmd = (PhraseMatcher.hasAnyPhrase(lower, "what goes in", "what belongs in")
                || PhraseMatcher.hasAnyPhrase(lower, "what should") && PhraseMatcher.hasAnyPhrase(lower, "put in"))
                && PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "box", "boxes", "storage");
        // Skipped whenever haveWeCmd matched, so shared-storage questions get the narrower flag.
        boolean summaryCmd = !haveWeCmd && (PhraseMatcher.hasAnyPhrase(lower, "what do we have", "what've we got",
                "total inventory", "inventory report", "inventory summary", "full inventory", "everything we have",
                "show me everything", "grand total", "what's our total", "whats our total", "how much do we have",
                "how much stuff", "what's in storage", "whats in storage", "show all items", "list all items",
                "what are we holding", "give me a summary", "what have we got", "everything we got")
                || PhraseMatcher.hasAnyPhrase(lower, "summary of") && PhraseMatcher.hasAnyToken(tokens, "items"));
        // Groups as ("list" with a storage token) or one of the two phrases.
        boolean listChestsCmd = PhraseMatcher.hasAnyToken(tokens, "list")
                && PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "storage")
                || PhraseMatcher.hasAnyPhrase(lower, "show chests", "what chests");
        // Needs an ownership phrase plus a storage token. It is copied into f but is not part of
        // hasKeyword.
        boolean chestOwnershipCmd = PhraseMatcher.hasAnyPhrase(lower, "your chest", "nova's chest", "novas chest",
                "your box", "take from this chest", "take freely", "free to take", "freely take", "community chest",
                "our chest", "take what you need", "help yourself", "this is my chest", "player chest", "my chest only",
                "private chest", "don't take from", "dont take from")
                && PhraseMatcher.hasAnyToken(tokens, "chest", "chests", "box", "boxes", "storage");
        // Groups as ("what can" with "craft"/"make") or a recipe phrase or the "craftable" token.
        boolean whatCraftCmd = PhraseMatcher.hasAnyPhrase(lower, "what can")
                && PhraseMatcher.hasAnyToken(tokens, "craft", "make")
                || PhraseMatcher.hasAnyPhrase(lower, "craft options", "what recipes")
                || PhraseMatcher.hasAnyToken(tokens, "craftable");
        // Has no negation guard, and "don't deposit" is itself one of its phrases.
        boolean keepCmd = PhraseMatcher.hasAnyPhrase(lower, "keep everything", "don't deposit", "dont deposit",
                "no deposit", "hold everything");

        // ── Food ──
        boolean eatCmd = PhraseMatcher.hasAnyToken(tokens, "eat") || PhraseMatcher.hasAnyPhrase(lower, "have some food",
                "eat something", "eat now", "grab a snack", "you should eat");
        // Groups as (a listed phrase) or ("food" with "get us"/"get some" or a "get food" prefix)
        // or ("food" with "find"/"hunt") or the exact reply "yes please".
        boolean giveFoodCmd = PhraseMatcher.hasAnyPhrase(lower, "give me food", "share food", "give me some food",
                "feed me") || PhraseMatcher.hasAnyToken(tokens, "food")
                && (PhraseMatcher.hasAnyPhrase(lower, "get us", "get some") || lower.startsWith("get food"))
                || PhraseMatcher.hasAnyToken(tokens, "food") && PhraseMatcher.hasAnyToken(tokens, "find", "hunt")
                || lower.equals("yes please");
        // Any of the three mode phrases.
        boolean foodModeCmd = PhraseMatcher.hasAnyPhrase(lower, "food mode", "rp mode", "adventure mode");
        // Needs "eat" plus a situation phrase, e.g. "eat steak when mining".
        boolean foodPrefCmd = PhraseMatcher.hasAnyToken(tokens, "eat")
                && PhraseMatcher.hasAnyPhrase(lower, "when mining", "at base", "while exploring", "for adventure");

        // ── Navigation ──
        // Home phrases are also excluded from goToWaypointCmd and goSurfaceCmd.
        boolean goHomeCmd = !hasNegation && PhraseMatcher.hasAnyPhrase(lower, "go home", "go back home", "return home",
                "return to home", "head home", "come home", "back to base", "back to the base", "go to the house",
                "go to our house", "go to our home", "go to my house", "go to the base", "navigate home");
        // Substring tests, so any "go back" or "come back" counts. goHomeCmd and goToCmd win:
        // "let's go back home" sets goHomeCmd and leaves this false. "come back" is also a
        // followCmd phrase, and the two flags share no exclusion group, so both can be true.
        boolean goSurfaceCmd = !hasNegation && (lower.contains("go back up") || lower.contains("go to the surface")
                || lower.contains("go to surface") || lower.contains("return to surface")
                || lower.contains("return to the surface") || lower.contains("go up") || lower.contains("go back")
                || lower.contains("let's go back") || lower.contains("lets go back") || lower.contains("come back up")
                || lower.contains("come back") || lower.contains("head back") || lower.contains("head up")
                || lower.contains("head back up") || lower.contains("come up") || lower.contains("get out")
                || lower.contains("now lets go back") || lower.contains("now let's go back")
                || lower.contains("no lets go back") || lower.contains("no let's go back")
                || lower.contains("to the overworld") || lower.contains("to overworld")
                || lower.contains("back to the top") || lower.contains("go to the top")
                || lower.contains("dig us a way up") || lower.contains("dig a way up") || lower.contains("dig us out")
                || lower.contains("dig a way out") || lower.contains("dig us up") || lower.contains("dig up out of"))
                && !goHomeCmd && !goToCmd;
        // Sleep — idioms ("sleep on it") and complaints ("couldn't sleep") are excluded.
        boolean sleepCmd = !hasNegation && !lower.contains("sleep on it") && !lower.contains("sleep on that")
                && !lower.contains("sleep with") && !lower.contains("cannot sleep") && !lower.contains("couldn't sleep")
                && !lower.contains("couldnt sleep") && !lower.contains("can't even sleep") && (lower.equals("sleep")
                || lower.equals("nova sleep") || lower.equals("sleep nova") || lower.equals("rest")
                || lower.equals("nova rest") || lower.equals("rest nova") || lower.contains("go to sleep")
                || lower.contains("go sleep") || lower.contains("time to sleep") || lower.contains("time for bed")
                || lower.contains("lets sleep") || lower.contains("let's sleep") || lower.contains("sleep now")
                || lower.contains("sleep please") || lower.contains("please sleep") || lower.contains("take a nap")
                || lower.contains("nap time") || lower.contains("go to bed") || lower.contains("get in bed")
                || lower.contains("get some sleep") || lower.contains("some rest") || lower.contains("get some rest")
                || lower.contains("rest up") || lower.contains("sleep in your bed") || lower.contains("sleep in bed")
                || lower.contains("go rest") || lower.contains("nova, sleep")
                || lower.contains("nova") && (lower.contains("sleep") || lower.contains(" nap ")));

        // ── Placement, portals, equipment, identity ──
        boolean isConversationalPrefix = lower.startsWith("now if ") || lower.startsWith("what if ")
                || lower.startsWith("if i ") || lower.startsWith("maybe i ") || lower.startsWith("should i ")
                || lower.startsWith("i wonder") || lower.startsWith("i thought") || lower.startsWith("i think")
                || lower.startsWith("nova if ") || lower.startsWith("hey if ");
        // Capped at ten words. Needs "place" or "put down", no chest token, and no musing prefix
        // such as "i think".
        boolean placeBlockCmd = wordCount <= 10 && !isConversationalPrefix
                && (PhraseMatcher.hasAnyToken(tokens, "place") || PhraseMatcher.hasAnyPhrase(lower, "put down"))
                && !PhraseMatcher.hasAnyToken(tokens, "chest", "chests");
        // Needs a portal token with a build verb. lightPortalCmd below uses the same token with
        // light/ignite/activate, so "make and light a portal" sets both.
        boolean buildPortalCmd = !hasNegation && PhraseMatcher.hasAnyToken(tokens, "portal", "portals")
                && PhraseMatcher.hasAnyToken(tokens, "build", "make", "create");
        // Not part of hasKeyword, although it is copied into f.
        boolean lightPortalCmd = !hasNegation && PhraseMatcher.hasAnyToken(tokens, "portal", "portals")
                && PhraseMatcher.hasAnyToken(tokens, "light", "ignite", "activate");
        // Example "make a nether portal": "make" set craftCmd and the portal pair set
        // buildPortalCmd, so craft is cleared here.
        if (craftCmd && buildPortalCmd) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to buildPortalCmd instead");
        }
        // Needs "wither" plus one of the creation verbs; buildBlueprintCmd below is vetoed by it.
        boolean buildWitherCmd = !hasNegation && PhraseMatcher.hasAnyToken(tokens, "wither")
                && PhraseMatcher.hasAnyToken(tokens, "spawn", "build", "summon", "make", "create");
        // Short "use that" (under 20 characters) and "use it" (under 15 characters) messages count
        // as equip requests.
        boolean equipCmd = PhraseMatcher.hasAnyToken(tokens, "equip") || PhraseMatcher.hasAnyPhrase(lower, "gear up",
                "use those tools", "put those on", "put them on", "use the tools", "put in your inventory",
                "put on your armor") || lower.startsWith("use that") && lower.length() < 20
                || lower.startsWith("use it") && lower.length() < 15;
        // Phrase tests only.
        boolean genderCmd = PhraseMatcher.hasAnyPhrase(lower, "be a girl", "be a boy", "be a woman", "be a man",
                "be female", "be male", "girl skin", "boy skin", "male skin", "female skin");
        // Groups as (a listed phrase) or a "skin " prefix or ("skin" with "to").
        boolean skinChangeCmd = PhraseMatcher.hasAnyPhrase(lower, "change skin", "switch skin", "use skin",
                "reset skin", "default skin", "remove skin", "clear skin") || lower.startsWith("skin ")
                || PhraseMatcher.hasAnyToken(tokens, "skin") && PhraseMatcher.hasAnyToken(tokens, "to");
        // Groups as (a listed phrase) or ("change name" without "my name" or "call me").
        boolean nameChangeCmd = PhraseMatcher.hasAnyPhrase(lower, "change your name", "call yourself", "your name is",
                "rename yourself", "name yourself", "i'll call you", "ill call you")
                || PhraseMatcher.hasAnyPhrase(lower, "change name")
                && !PhraseMatcher.hasAnyPhrase(lower, "my name", "call me");
        // At most 8 words overall. "i am" and "i'm" count only within five words, e.g. "i am
        // player1".
        boolean playerNameCmd = wordCount <= MAX_WORDS_SHORT && (PhraseMatcher.hasAnyPhrase(lower, "call me", "my name is",
                "change my name") || PhraseMatcher.hasAnyPhrase(lower, "i am") && wordCount <= 5
                || PhraseMatcher.hasAnyPhrase(lower, "i'm") && wordCount <= 5 || lower.startsWith("name me "));
        // Phrase tests only; "be quiet" is among them.
        boolean attitudeCmd = PhraseMatcher.hasAnyPhrase(lower, "be more", "be less", "act like", "act more",
                "change your attitude", "change your personality", "be sassy", "be serious", "be funny", "be mean",
                "be nice", "be friendly", "be rude", "be helpful", "be quiet", "be sarcastic", "be playful");

        // ── Terrain and building ──
        boolean clearAreaCmd = lower.contains("clear the area") || lower.contains("clear this area")
                || lower.contains("clear area") || lower.contains("clear the grass") || lower.contains("clear trees")
                || lower.contains("clear everything") || lower.contains("clear vegetation")
                || lower.contains("clear the plants") || lower.startsWith("clear ") && clearHasDimension
                && !lower.contains("cobweb") && !lower.contains("web");
        // Cleared whenever clearAreaCmd matched, so "clear everything 10 by 10" goes to area
        // clearing even though it also fits a flatten clause.
        boolean flattenCmd = !clearAreaCmd && (lower.contains("flatten") || lower.contains("level the ground")
                || lower.contains("level the area") || lower.contains("level ground") || lower.contains("make it flat")
                || lower.contains("make the ground flat") || lower.contains("make the area flat")
                || lower.contains("make area flat") || lower.contains("level area") || lower.contains("level this")
                || lower.startsWith("level ") && hasDimPattern || lower.startsWith("flat ") && hasDimPattern
                || lower.contains("level") && hasDimPattern
                || lower.contains("flat in") && (hasNumber || lower.contains("block") || lower.contains("radius"))
                || lower.contains("clear everything") && (hasNumber || hasDimPattern)
                || lower.contains("level") && (lower.contains("radius") || lower.contains("block"))
                || hasDimPattern && hasDirKeyword);
        // Phrase tests only; "save house" and "remember how" are among them.
        boolean scanCmd = PhraseMatcher.hasAnyPhrase(lower, "scan my", "scan building", "scan structure", "scan this",
                "scan house", "scan the house", "scan home", "scan the home", "map the house", "map my house",
                "map the building", "map structure", "map this building", "map this structure", "save house",
                "save building", "save structure", "save this building", "save my home", "save this home",
                "remember how", "remember this building", "remember this structure", "remember my house",
                "remember my home", "remember this home");
        // "build house" and its common mishearings
        boolean buildHouseWhisper = PhraseMatcher.hasAnyPhrase(lower, "bold house", "bolt house", "mold house",
                "old house", "mould house", "billed house", "built house", "belt house", "rob build house",
                "robbed house", "build house", "rebuild house");
        // Mostly exact whole-message tests: "continue building" counts, but "please continue
        // building" does not. "continue the build" is a substring test.
        boolean resumeBuildCmd = !hasNegation && (lower.equals("continue building") || lower.equals("keep building")
                || lower.equals("resume building") || lower.equals("resume the build")
                || lower.contains("continue the build") || lower.contains("keep going with") && lower.contains("build")
                || lower.equals("carry on building") || lower.equals("keep on building")
                || lower.equals("don't stop") && lower.contains("build"));
        // The "build " prefix clause applies only to messages of at most six words without portal,
        // wither or nether, e.g. "build a tower here". resumeBuildCmd feeds in, and portal and
        // wither builds veto the whole flag.
        boolean buildBlueprintCmd = !isNarration && !isFirstPersonConditional && (resumeBuildCmd
                || lower.contains("build my ") || lower.contains("rebuild my ") || lower.contains("build the ")
                || lower.contains("build from memory") || lower.contains("build it here")
                || lower.contains("build that again") || lower.contains("replicate my")
                || lower.contains("place my building") || lower.contains("build structure")
                || lower.contains("rebuild structure") || buildHouseWhisper || lower.startsWith("build ")
                && !lower.contains("portal") && !lower.contains("wither") && !lower.contains("nether") && wordCount <= 6)
                && !buildPortalCmd && !buildWitherCmd;
        // Groups as ("activate" with "creative") or one of the enabling phrases.
        boolean creativeOnCmd = PhraseMatcher.hasAnyToken(tokens, "activate")
                && PhraseMatcher.hasAnyToken(tokens, "creative")
                || PhraseMatcher.hasAnyPhrase(lower, "enable creative", "creative mode on", "turn on creative");
        // Mirror of creativeOnCmd, using "deactivate" and the disabling phrases.
        boolean creativeOffCmd = PhraseMatcher.hasAnyToken(tokens, "deactivate")
                && PhraseMatcher.hasAnyToken(tokens, "creative")
                || PhraseMatcher.hasAnyPhrase(lower, "disable creative", "creative mode off", "turn off creative");

        // ── Item hand-over and tool use ──
        boolean takeItemCmd = PhraseMatcher.hasAnyPhrase(lower, "take this", "hold this", "here take", "here use",
                "here hold", "use this", "equip this");
        // Phrase tests only, e.g. "swap your sword".
        boolean swapItemCmd = PhraseMatcher.hasAnyPhrase(lower, "swap your", "switch your", "exchange your",
                "replace your", "change your sword", "change your axe", "change your pickaxe", "change your bow",
                "change your helmet", "change your chestplate", "change your leggings", "change your boots");
        // Gather the missing ingredients — short replies only count after a failed craft.
        boolean autoGatherCmd = PhraseMatcher.hasAnyPhrase(lower, "get what you need", "go and get it", "go get it",
                "gather the material", "get the ingredient", "find what you need", "go find it", "go and get what",
                "get the stuff", "go get the stuff", "get what you", "go gather", "go collect", "go and get the",
                "everything you need", "go and get that", "get that then", "just go and get", "go get them",
                "get them then", "go get some", "go find some", "go get need", "yes go")
                || PhraseMatcher.hasAnyToken(tokens, "everything") && PhraseMatcher.hasAnyToken(tokens, "need")
                || PhraseMatcher.hasAnyToken(tokens, "stuff") && PhraseMatcher.hasAnyToken(tokens, "need")
                || PhraseMatcher.hasAnyToken(tokens, "gather") && PhraseMatcher.hasAnyToken(tokens, "need")
                || (lower.equals("get some") || lower.equals("go get some") || lower.startsWith("get some "))
                && ctx.getLastFailedCraftItem() != null || (PhraseMatcher.hasAnyPhrase(lower, "find one", "make one",
                "then find", "then make", "do it yourself", "go do it", "figure it out", "go get them",
                "get them yourself") || lower.equals("go find one") || lower.equals("go make one")
                || lower.equals("then go get it") || lower.equals("then get it") || lower.equals("go ahead")
                || lower.equals("do it") || lower.equals("go for it") || lower.equals("yes go")
                || lower.startsWith("no go") || lower.startsWith("no just go") || lower.startsWith("no you go")
                || lower.equals("no i don't") || lower.equals("no i dont") || lower.equals("no") || lower.equals("nope")
                || lower.equals("i don't have any") || lower.equals("i dont have any") || lower.startsWith("no i don")
                || lower.startsWith("i have nothing") || lower.startsWith("i don't have"))
                && ctx.getLastFailedCraftItem() != null;
        // The "shear" family of tokens counts unless "mishear"/"misheard" appears.
        boolean shearCmd = PhraseMatcher.hasAnyToken(tokens, "shear", "shears", "shearing")
                && !PhraseMatcher.hasAnyPhrase(lower, "mishear", "misheard");
        // "grow the" and "grow those" count as bone-meal requests.
        boolean boneMealCmd = PhraseMatcher.hasAnyPhrase(lower, "bone meal", "bonemeal", "grow the", "grow those")
                || PhraseMatcher.hasAnyToken(tokens, "fertilize", "fertilise");
        boolean potionCmd = PhraseMatcher.hasAnyPhrase(lower, "drink potion", "drink a potion", "use potion",
                "drink the potion");
        // The "leash" token or one of the lead phrases.
        boolean leadCmd = PhraseMatcher.hasAnyToken(tokens, "leash")
                || PhraseMatcher.hasAnyPhrase(lower, "lead the", "tie up", "use a lead", "use lead");
        // The "fishing" token anywhere or a fishing phrase, e.g. "go fishing".
        boolean fishCmd = PhraseMatcher.hasAnyToken(tokens, "fishing") || PhraseMatcher.hasAnyPhrase(lower, "go fish",
                "start fish", "catch fish", "fish for", "do some fish", "lets go fish", "let's go fish", "lets fish",
                "catch me a fish", "i want some fish", "i want fish", "get me fish", "get me some fish",
                "get some fish");
        // Phrase tests only, e.g. "remove cobweb".
        boolean cobwebCmd = PhraseMatcher.hasAnyPhrase(lower, "clear cobweb", "clear the web", "cut the web",
                "clear spider", "remove cobweb", "remove web", "break the web", "get rid of the web", "clean the web");
        // The aggregate of the six tool-use flags; each is also copied to f.
        boolean useItemCmd = shearCmd || boneMealCmd || potionCmd || leadCmd || fishCmd || cobwebCmd;
        // Tilling, including common mishearings of "till".
        boolean tillCmd = !hasNegation && (hasTillWord || lower.contains("farmland") || lower.contains("farm land")
                || lower.contains("use the hoe") || lower.contains("use hoe") || lower.contains("use the hose")
                || lower.contains("hoe the") || lower.contains("hoe this") || lower.contains("hoe here")
                || lower.contains("make farming") || lower.contains("make it farmable")
                || lower.contains("make it plantable") || lower.contains("make the soil")
                || lower.contains("make soil ready") || lower.contains("soil ready")
                || lower.contains("prepare the soil") || lower.contains("prepare the ground")
                || lower.contains("prepare soil") || lower.contains("prepare the earth")
                || lower.contains("prepare the dirt") || lower.contains("prepare the sand")
                || lower.contains("prepare the grass") || lower.contains("ready for farming")
                || lower.contains("ready for planting") || lower.contains("ready to plant")
                || lower.contains("make ground ready") || lower.contains("make the ground ready")
                || lower.contains("make it ready for planting") || lower.contains("turn this into farmland")
                || lower.contains("turn the dirt into farmland") || lower.contains("turn soil into farmland")
                || lower.contains("sill the soil") || lower.contains("sill the sand") || lower.contains("sill the dirt")
                || lower.contains("sill the ground") || lower.contains("sill the earth")
                || lower.contains("sill the grass") || lower.startsWith("sill the") || lower.contains("bill the soil")
                || lower.contains("bill the sand") || lower.contains("bill the dirt")
                || lower.contains("bill the ground") || lower.contains("bill the earth")
                || lower.contains("bill the grass") || lower.startsWith("bill the s") || lower.startsWith("bill the d")
                || lower.startsWith("bill the g") || lower.contains("hill the soil") || lower.contains("hill the sand")
                || lower.contains("hill the dirt") || lower.contains("hill the ground")
                || lower.contains("hill the earth") || lower.contains("hill the grass")
                || lower.startsWith("hill the s") || lower.startsWith("hill the d") || lower.startsWith("hill the g")
                || lower.contains("fill the soil") || lower.contains("fill the sand") || lower.contains("fill the dirt")
                || lower.contains("fill the ground") || lower.contains("fill the earth") || lower.contains("hoe")
                && (lower.contains("use") || lower.contains("ground") || lower.contains("area")
                || lower.contains("soil") || lower.contains("sand") || lower.contains("dirt") || lower.contains("earth")));

        // ── Named blueprints: "build me a barn", "make a library", ... ──
        String namedBlueprintTarget = null;
        // Negated messages leave the target null. The chain stops at the first matching branch, so
        // "build a farm and a barn" yields "farm".
        if (!hasNegation) {
            if (lower.contains("build me a farm") || lower.contains("build a farm") || lower.contains("make a farm")
                    || lower.contains("make me a farm")) {
                namedBlueprintTarget = "farm";
            } else if (lower.contains("build a barn") || lower.contains("build me a barn")
                    || lower.contains("make a barn") || lower.contains("make me a barn")) {
                namedBlueprintTarget = "barn";
            } else if (lower.contains("build a bridge") || lower.contains("build me a bridge")
                    || lower.contains("make a bridge") || lower.contains("make me a bridge")) {
                namedBlueprintTarget = "bridge";
            } else if (lower.contains("build a wall") || lower.contains("build me a wall")
                    || lower.contains("make a wall") || lower.contains("make me a wall")
                    || lower.contains("build a defensive wall") || lower.contains("build defenses")) {
                namedBlueprintTarget = "wall";
            } else if (lower.contains("build a garden") || lower.contains("build me a garden")
                    || lower.contains("make a garden") || lower.contains("make me a garden")) {
                namedBlueprintTarget = "garden";
            } else if (lower.contains("build a kitchen") || lower.contains("build me a kitchen")
                    || lower.contains("make a kitchen") || lower.contains("make me a kitchen")) {
                namedBlueprintTarget = "kitchen";
            } else if (lower.contains("build a library") || lower.contains("build me a library")
                    || lower.contains("make a library") || lower.contains("make me a library")) {
                namedBlueprintTarget = "library";
            } else if (lower.contains("build a stable") || lower.contains("build me a stable")
                    || lower.contains("make a stable") || lower.contains("make me a stable")
                    || lower.contains("build stables") || lower.contains("make stables")) {
                namedBlueprintTarget = "stable";
            } else if (lower.contains("build a storage") || lower.contains("build me a storage")
                    || lower.contains("make a storage") || lower.contains("make me a storage")
                    || lower.contains("build storage room") || lower.contains("make storage room")) {
                // "storage_room" is the only target that differs from the word matched.
                namedBlueprintTarget = "storage_room";
            }
        }
        // Derived only from whether a target was chosen above.
        boolean buildNamedBlueprintCmd = namedBlueprintTarget != null;
        // Includes the exact whole messages "deposit" and "go deposit".
        boolean storeStuffCmd = !hasNegation && (lower.contains("store your stuff") || lower.contains("put away items")
                || lower.contains("put away your stuff") || lower.contains("stash your stuff")
                || lower.contains("store your items") || lower.contains("put away your items")
                || lower.contains("store my stuff") || lower.contains("store everything") || lower.contains("store all")
                || lower.contains("put items in chest") || lower.contains("put everything in chest")
                || lower.contains("put everything in the chest") || lower.contains("stash everything")
                || lower.contains("dump everything in chest") || lower.contains("dump everything in the chest")
                || lower.contains("empty your inventory into") || lower.equals("deposit") || lower.equals("go deposit"));
        // No negation guard, unlike storeStuffCmd.
        boolean storeAllCmd = PhraseMatcher.hasAnyPhrase(lower, "store everything", "store all", "put everything in",
                "dump everything", "empty your inventory into");
        // Needs both a get/grab signal and "from chest" or "from the chest".
        boolean grabFromChestCmd = !hasNegation && (PhraseMatcher.hasAnyPhrase(lower, "get me some", "get some")
                || PhraseMatcher.hasAnyToken(tokens, "grab"))
                && PhraseMatcher.hasAnyPhrase(lower, "from chest", "from the chest");
        // Exact phrases only. "make a farm" is not among them, so farm requests go through
        // namedBlueprintTarget instead.
        boolean buildBaseCmd = !hasNegation && PhraseMatcher.hasAnyPhrase(lower, "build me a base", "build a base",
                "build us a base", "build a shelter", "build us a shelter", "build me a shelter", "build a starter",
                "build starter base", "make me a base", "make us a base", "make a base", "make a shelter",
                "make me a shelter", "make us a shelter", "build me a home", "build us a home", "build a home",
                "build a house for us", "build our base", "build our home", "build our shelter", "make our base",
                "make our home", "build a camp", "make a camp", "set up camp", "set up base", "set up a base",
                "set up our base", "establish a base", "make me a house", "build me a house", "create a base",
                "create our base");

        // ── Craft suppression by stronger intents ──
        if (craftCmd && (buildBaseCmd || buildBlueprintCmd || buildNamedBlueprintCmd)) {
            // Example "build me a house": "build me" set craftCmd and "build me a house" set
            // buildBaseCmd, so craft is dropped.
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to build command instead");
        }
        // Example "let's go fish and make bait": "make" set craftCmd and "go fish" set
        // preFishCheck, so craft is dropped.
        if (craftCmd && preFishCheck) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to fishing instead");
        }
        // Broad substring tests: any craft message containing "make" and one of these words, e.g.
        // "make it rain", loses its craft flag, even when isTimeCmdNoAdmin did not fire.
        if (craftCmd && lower.contains("make") && (lower.contains("day") || lower.contains("night")
                || lower.contains("rain") || lower.contains("clear") || lower.contains("weather")
                || lower.contains("time") || lower.contains("morning") || lower.contains("noon"))) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — 'make it day/night' is an admin command, not crafting");
        }
        // Example "make me a tower": no named blueprint matches, so craft is cleared and
        // buildBaseCmd is switched on, even though no buildBaseCmd phrase matched. "make a barn"
        // instead keeps its named blueprint.
        if (craftCmd && lower.contains("make") && (lower.contains("farm") || lower.contains("house")
                || lower.contains("base") || lower.contains("tower") || lower.contains("castle")
                || lower.contains("cottage") || lower.contains("bridge") || lower.contains("barn")
                || lower.contains("wall") || lower.contains("storage") || lower.contains("mine entrance")
                || lower.contains("shelter") || lower.contains("garden") || lower.contains("kitchen")
                || lower.contains("library") || lower.contains("stable"))) {
            craftCmd = false;
            if (buildNamedBlueprintCmd) {
                NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — 'make a " + namedBlueprintTarget
                        + "' is a named blueprint");
            } else {
                // buildBaseCmd is set here before hasKeyword is computed, so the summary still
                // counts this message.
                buildBaseCmd = true;
                NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — 'make a farm/house' is a build command");
            }
        }
        // Example "hoe the dirt and make a path": "hoe the" set tillCmd, and no earlier filter
        // caught the "make", so craft goes to tilling.
        if (craftCmd && tillCmd) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to till command instead (farmland/hoe detected)");
        }
        // Read from the context a second time, so the size phrases use the same name as the
        // mention check.
        String companionName = ctx.getCompanionNameLower();
        // "make yourself tiny" sets the flag unless the text also names a small chest, house,
        // base, farm or room.
        boolean sizeChangeCmd = !hasNegation && (lower.contains("make " + companionName + " small")
                || lower.contains("make " + companionName + " tiny") || lower.contains("make " + companionName + " smaller")
                || lower.contains("make " + companionName + " bigger") || lower.contains("make " + companionName + " large")
                || lower.contains("make " + companionName + " normal") || lower.contains("make her small")
                || lower.contains("make him small") || lower.contains("make her tiny")
                || lower.contains("make him tiny") || lower.contains("make her smaller")
                || lower.contains("make him smaller") || lower.contains("make her bigger")
                || lower.contains("make him bigger") || lower.contains("make her normal")
                || lower.contains("make him normal") || lower.contains("make her large")
                || lower.contains("make him large") || lower.contains("shrink " + companionName)
                || lower.contains("shrink her") || lower.contains("shrink him") || lower.contains("make you small")
                || lower.contains("make you tiny") || lower.contains("make yourself small")
                || lower.contains("make yourself tiny")) && !lower.contains("small chest")
                && !lower.contains("small house") && !lower.contains("small base") && !lower.contains("small farm")
                && !lower.contains("small room");
        if (craftCmd && sizeChangeCmd) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to size-change command instead");
        }

        // ── Known structures ──
        // Ore and chest searches phrased as "where is the ..." are excluded. A place word is still
        // required.
        boolean whereIsCmd = (PhraseMatcher.hasAnyPhrase(lower, "where is", "where's", "find my base", "find the base",
                "find our base") || PhraseMatcher.hasAnyToken(tokens, "locate")) && !PhraseMatcher.hasAnyPhrase(lower,
                "where is the diamond", "where is the iron", "where is the ore", "where is the chest")
                && PhraseMatcher.hasAnyToken(tokens, "base", "house", "home", "structure", "building", "shelter",
                "camp");
        // Groups as (a listed phrase) or ("what"/"remember" with a base or location token).
        boolean listBasesCmd = PhraseMatcher.hasAnyPhrase(lower, "what bases", "what locations", "list bases",
                "list locations", "list structures", "show me the bases", "show me the locations",
                "what do you remember", "what structures", "known bases", "remembered bases", "saved locations")
                || PhraseMatcher.hasAnyToken(tokens, "what", "remember")
                && PhraseMatcher.hasAnyToken(tokens, "base", "bases", "location", "locations");
        // Groups as the "throw" token, "snowball fight", or ("use" with an ender pearl or
        // snowball).
        boolean throwCmd = PhraseMatcher.hasAnyToken(tokens, "throw")
                || PhraseMatcher.hasAnyPhrase(lower, "snowball fight") || PhraseMatcher.hasAnyToken(tokens, "use")
                && (PhraseMatcher.hasAnyPhrase(lower, "ender pearl") || PhraseMatcher.hasAnyToken(tokens, "snowball"));

        // ── Missions, goals and help ──
        boolean missionCmd = PhraseMatcher.hasAnyPhrase(lower, "i want to make", "i want to craft", "let's make",
                "lets make", "lets craft", "let's craft", "our goal is", "our mission", "mission:", "we need to",
                "help me make", "i need to build", "i want to build", "beat the dragon", "beat the ender dragon",
                "kill the dragon", "fight the dragon", "beat the wither", "fight the wither", "summon the wither",
                "get elytra", "find elytra", "get netherite", "make a beacon", "build a beacon", "beat the game",
                "finish minecraft", "prepare for nether", "prepare for the end", "prep for nether", "prep for the end",
                "get ready for", "how do i beat");
        // Groups as (a listed phrase) or the "faq" token or ("teach me" with the "commands"
        // token).
        boolean faqCmd = PhraseMatcher.hasAnyPhrase(lower, "companion settings", "open settings", "nova settings",
                "show settings", "nova help", "help me nova", "how do i change", "how do i switch", "how do i rename",
                "how to change", "how to use", "what can you do", "what commands", "list commands", "show commands",
                "help commands", "companion guide", "nova guide", "how does nova work")
                || PhraseMatcher.hasAnyToken(tokens, "faq")
                || PhraseMatcher.hasAnyPhrase(lower, "teach me") && PhraseMatcher.hasAnyToken(tokens, "commands");
        // Includes "never mind", which classifyGuards does not treat as negation.
        boolean cancelMissionCmd = PhraseMatcher.hasAnyPhrase(lower, "cancel mission", "forget the mission",
                "never mind", "forget it", "don't want to craft", "dont want to craft", "stop the mission",
                "cancel the goal", "scrap that");
        // "remind me" also counts as a mission-status request.
        boolean missionStatusCmd = PhraseMatcher.hasAnyPhrase(lower, "what's the mission", "whats the mission",
                "mission status", "what are we doing", "what were we doing", "remind me");
        // Excluded when "how do i" appears, so "how do i beat the dragon" is a question, not a
        // goal start.
        boolean goalStartCmd = PhraseMatcher.hasAnyPhrase(lower, "let's beat the dragon", "lets beat the dragon",
                "beat the ender dragon", "beat the dragon", "kill the ender dragon", "kill the dragon",
                "defeat the ender dragon", "defeat the dragon", "slay the dragon", "slay the ender dragon",
                "beat the game", "let's go to the end", "lets go to the end", "dragon quest", "prepare for the end",
                "let's beat the wither", "lets beat the wither", "beat the wither", "kill the wither",
                "defeat the wither", "slay the wither", "prepare for the wither", "fight the wither",
                "let's get netherite", "lets get netherite", "upgrade to netherite")
                && !PhraseMatcher.hasAnyPhrase(lower, "how do i");
        // Phrase tests only.
        boolean goalStatusCmd = PhraseMatcher.hasAnyPhrase(lower, "what step", "goal status", "how far are we",
                "quest status", "dragon progress", "quest progress", "where are we on the quest",
                "where are we on the goal", "what step are we on", "quest update", "how's the quest", "hows the quest",
                "check quest", "show quest");
        // "next step" and "already done" count as skips.
        boolean goalSkipCmd = PhraseMatcher.hasAnyPhrase(lower, "skip this step", "skip step", "next step",
                "i already did", "already done", "step done");
        // Phrase tests only.
        boolean goalCancelCmd = PhraseMatcher.hasAnyPhrase(lower, "stop the quest", "cancel the quest", "abandon quest",
                "cancel the goal", "stop the goal", "abandon the goal", "forget the quest", "quit the quest",
                "cancel quest", "forget the goal", "drop the quest", "scrap the quest", "end the quest",
                "give up on the quest", "give up on the goal");
        // Groups as goalStartCmd or (missionCmd with a boss word). "let's make a sword to beat the
        // dragon" is a mission containing "beat the", so craft is cleared.
        if (craftCmd && (goalStartCmd || missionCmd && (lower.contains("dragon") || lower.contains("wither")
                || lower.contains("beat the") || lower.contains("kill the") || lower.contains("defeat the")
                || lower.contains("slay the")))) {
            craftCmd = false;
            NovaLogger.debugLog("CRAFT_FILTER: Suppressed craft — routing to goal/mission system (dragon/wither/boss detected)");
        }

        // Computed before validateMutualExclusion, so it reflects flags that the exclusion pass
        // may later clear. It leaves out the enchant, brew, light-portal, size, time, attitude,
        // chest-ownership, store-all and server flags, and every pre-check except preFarmCheck and
        // preMusicCheck.
        boolean hasKeyword = woodCmd || giveCmd || dropOnGroundCmd || chestCmd || followCmd || stopCmd || stayCmd || bringCmd ||
              openChestCmd || killCmd || pickupCmd || negatedPickup || invQueryCmd || harvestCmd ||
              mineBlockCmd || craftCmd || nicknameCmd || returnCmd || describeChestCmd ||
              smeltCmd || guardCmd || chestSearchCmd || listChestsCmd || whatCraftCmd || keepCmd ||
              eatCmd || giveFoodCmd || foodModeCmd || foodPrefCmd || goToCmd || goHomeCmd ||
              goSurfaceCmd || sleepCmd || placeBlockCmd || buildPortalCmd || buildWitherCmd || equipCmd ||
              genderCmd || skinChangeCmd || nameChangeCmd || playerNameCmd || takeItemCmd || swapItemCmd ||
              autoGatherCmd || useItemCmd || throwCmd || missionCmd || cancelMissionCmd || missionStatusCmd ||
              goalStartCmd || goalStatusCmd || goalSkipCmd || goalCancelCmd || haveWeCmd || putInChestCmd ||
              organizeCmd || chestInfoCmd || sortPlayerInvCmd || summaryCmd || faqCmd || clearAreaCmd ||
              flattenCmd || findStructureCmd || scanCmd || buildBlueprintCmd || creativeOnCmd || creativeOffCmd ||
              tillCmd || preFarmCheck || buildBaseCmd || buildNamedBlueprintCmd || storeStuffCmd || grabFromChestCmd ||
              renameStructureCmd || whereIsCmd || listBasesCmd || kitCmd || waypointCmd || preMusicCheck;

        // Set lower and namedBlueprintTarget for subsequent use
        f.lower = lower;
        // f.lower, set just above, holds the possibly rewritten text such as "craft stone pickaxe"
        // rather than the caller's string. namedBlueprintTarget stays null when no blueprint
        // phrase matched.
        f.namedBlueprintTarget = namedBlueprintTarget;
        f.hasKeyword = hasKeyword;
        f.followCmd = followCmd;
        f.stopCmd = stopCmd;
        f.stayCmd = stayCmd;
        // bringCmd and the other flags copied before classifyMining are written again here with
        // the same values.
        f.bringCmd = bringCmd;
        f.killCmd = killCmd;
        f.pickupCmd = pickupCmd;
        f.negatedPickup = negatedPickup;
        f.harvestCmd = harvestCmd;
        f.mineBlockCmd = mineBlockCmd;
        // The final value after every suppression block above.
        f.craftCmd = craftCmd;
        f.nicknameCmd = nicknameCmd;
        f.returnCmd = returnCmd;
        f.describeChestCmd = describeChestCmd;
        f.smeltCmd = smeltCmd;
        f.guardCmd = guardCmd;
        f.keepCmd = keepCmd;
        f.chestCmd = chestCmd;
        f.openChestCmd = openChestCmd;
        f.chestOwnershipCmd = chestOwnershipCmd;
        f.enchantCmd = enchantCmd;
        f.brewCmd = brewCmd;
        f.sizeChangeCmd = sizeChangeCmd;
        f.waypointCmd = waypointCmd;
        f.saveWaypointCmd = saveWaypointCmd;
        f.goToWaypointCmd = goToWaypointCmd;
        f.listWaypointCmd = listWaypointCmd;
        f.deleteWaypointCmd = deleteWaypointCmd;
        f.queryWaypointCmd = queryWaypointCmd;
        f.isTimeCmdNoAdmin = isTimeCmdNoAdmin;
        f.preFarmCheck = preFarmCheck;
        f.preAnimalFarmCheck = preAnimalFarmCheck;
        f.preMobFarmCheck = preMobFarmCheck;
        f.preVillagerCheck = preVillagerCheck;
        f.prePetCareCheck = prePetCareCheck;
        f.preMusicCheck = preMusicCheck;
        f.preFlattenCheck = preFlattenCheck;
        f.eatCmd = eatCmd;
        f.giveFoodCmd = giveFoodCmd;
        f.foodModeCmd = foodModeCmd;
        f.foodPrefCmd = foodPrefCmd;
        f.goToCmd = goToCmd;
        f.goHomeCmd = goHomeCmd;
        f.goSurfaceCmd = goSurfaceCmd;
        f.sleepCmd = sleepCmd;
        f.placeBlockCmd = placeBlockCmd;
        f.buildPortalCmd = buildPortalCmd;
        f.lightPortalCmd = lightPortalCmd;
        f.buildWitherCmd = buildWitherCmd;
        f.equipCmd = equipCmd;
        f.genderCmd = genderCmd;
        f.skinChangeCmd = skinChangeCmd;
        f.nameChangeCmd = nameChangeCmd;
        f.playerNameCmd = playerNameCmd;
        f.clearAreaCmd = clearAreaCmd;
        f.flattenCmd = flattenCmd;
        f.scanCmd = scanCmd;
        f.attitudeCmd = attitudeCmd;
        f.buildBlueprintCmd = buildBlueprintCmd;
        f.resumeBuildCmd = resumeBuildCmd;
        f.creativeOnCmd = creativeOnCmd;
        f.creativeOffCmd = creativeOffCmd;
        f.takeItemCmd = takeItemCmd;
        f.swapItemCmd = swapItemCmd;
        f.autoGatherCmd = autoGatherCmd;
        f.shearCmd = shearCmd;
        f.boneMealCmd = boneMealCmd;
        f.potionCmd = potionCmd;
        f.leadCmd = leadCmd;
        f.fishCmd = fishCmd;
        f.cobwebCmd = cobwebCmd;
        f.useItemCmd = useItemCmd;
        f.throwCmd = throwCmd;
        f.tillCmd = tillCmd;
        f.findStructureCmd = findStructureCmd;
        // May be true only because the "make a farm/house" filter switched it on.
        f.buildBaseCmd = buildBaseCmd;
        f.buildNamedBlueprintCmd = buildNamedBlueprintCmd;
        f.storeStuffCmd = storeStuffCmd;
        f.storeAllCmd = storeAllCmd;
        f.grabFromChestCmd = grabFromChestCmd;
        f.renameStructureCmd = renameStructureCmd;
        f.whereIsCmd = whereIsCmd;
        f.listBasesCmd = listBasesCmd;
        f.dropOnGroundCmd = dropOnGroundCmd;
        f.giveCmd = giveCmd;
        f.woodCmd = woodCmd;
        f.kitCmd = kitCmd;
        f.chestSearchCmd = chestSearchCmd;
        f.haveWeCmd = haveWeCmd;
        f.putInChestCmd = putInChestCmd;
        f.organizeCmd = organizeCmd;
        f.sortPlayerInvCmd = sortPlayerInvCmd;
        f.summaryCmd = summaryCmd;
        f.chestInfoCmd = chestInfoCmd;
        f.listChestsCmd = listChestsCmd;
        f.whatCraftCmd = whatCraftCmd;
        f.faqCmd = faqCmd;
        f.missionCmd = missionCmd;
        f.cancelMissionCmd = cancelMissionCmd;
        f.missionStatusCmd = missionStatusCmd;
        f.goalStartCmd = goalStartCmd;
        f.goalStatusCmd = goalStatusCmd;
        f.goalSkipCmd = goalSkipCmd;
        f.goalCancelCmd = goalCancelCmd;

        // ── Post-classification flag prioritization ──
        // Mutually exclusive flag groups: if multiple set, keep only the highest-priority one.
        validateMutualExclusion(f);

        // Returned after the exclusion pass. hasKeyword and the aggregates waypointCmd and
        // useItemCmd are not recomputed.
        return f;
    }

    /**
     * Post-classification suppression pass — resolves mutually exclusive intent flags.
     *
     * Priorities (highest to lowest):
     *   1. Action   — craft > build > mine > kill > harvest
     *   2. Movement — follow > stay > guard
     *   3. Item     — give > drop > chest > openChest
     */
    private void validateMutualExclusion(CmdFlags f) {
        // Priority 1: Action intents are mutually exclusive.
        // The first flag in priority order wins — all others are unset if more than one is true.
        int actionCount = 0;
        // Holds the first action flag found set; the order of the five if statements below is the
        // priority order.
        String firstAction = null;
        // Example: craftCmd and mineBlockCmd both true give actionCount 2 and firstAction "craft",
        // so only mineBlockCmd is cleared below.
        if (f.craftCmd)           { actionCount++; if (firstAction == null) firstAction = "craft"; }
        if (f.buildBlueprintCmd)  { actionCount++; if (firstAction == null) firstAction = "build"; }
        if (f.mineBlockCmd)       { actionCount++; if (firstAction == null) firstAction = "mine"; }
        if (f.killCmd)            { actionCount++; if (firstAction == null) firstAction = "kill"; }
        if (f.harvestCmd)         { actionCount++; if (firstAction == null) firstAction = "harvest"; }
        // A single action flag, or none, is left exactly as classified.
        if (actionCount > 1) {
            NovaLogger.debugLog("CMD_CONFLICT: " + actionCount + " action flags set (first=" + firstAction + ") — suppressing lower-priority");
            if (!"craft".equals(firstAction))    f.craftCmd = false;
            if (!"build".equals(firstAction))    f.buildBlueprintCmd = false;
            if (!"mine".equals(firstAction))     f.mineBlockCmd = false;
            if (!"kill".equals(firstAction))     f.killCmd = false;
            if (!"harvest".equals(firstAction))  f.harvestCmd = false;
        }

        // Priority 2: Movement intents compete with each other.
        // Follow > Stay > Guard. If multiple are true, only the highest keeps its flag.
        int moveCount = (f.followCmd ? 1 : 0) + (f.stayCmd ? 1 : 0) + (f.guardCmd ? 1 : 0);
        // Example: followCmd and guardCmd both true give moveCount 2, so follow wins and guard is
        // cleared. With only stay and guard set, stay wins.
        if (moveCount > 1) {
            NovaLogger.debugLog("CMD_CONFLICT: " + moveCount + " movement flags set — keeping first");
            if (f.followCmd)      { f.stayCmd = false; f.guardCmd = false; }
            else if (f.stayCmd)   { f.guardCmd = false; }
        }

        // Priority 3: Item flows compete with each other.
        // Give > Drop > OpenChest > Chest. If multiple are true, only the highest keeps its flag.
        int itemCount = (f.giveCmd ? 1 : 0) + (f.dropOnGroundCmd ? 1 : 0) + (f.chestCmd ? 1 : 0) + (f.openChestCmd ? 1 : 0);
        // The branches keep give first, then drop, then openChest, then chest. classify computes
        // giveCmd false whenever dropOnGroundCmd is true, so give and drop never both arrive here
        // set.
        if (itemCount > 1) {
            NovaLogger.debugLog("CMD_CONFLICT: " + itemCount + " item flags set — keeping first");
            if (f.giveCmd)             { f.dropOnGroundCmd = false; f.chestCmd = false; f.openChestCmd = false; }
            else if (f.dropOnGroundCmd){ f.chestCmd = false; f.openChestCmd = false; }
            else if (f.openChestCmd)    { f.chestCmd = false; }
        }
    }
}
