/*
 * Turns one raw speech transcript into an English command and passes it to the host's chat
 * handler. handleVoiceCommand runs a fixed series of gates, any of which can return early: noise
 * and hallucination filters, a shortcut for replies to a pending food offer, then length, filler,
 * long-input and echo checks. Text that survives is rewritten by a leading never/rob fix,
 * translateIfNeeded, fixVoiceMishearings and FuzzyWordMatcher.applyAliases, then classified. An
 * observation-type intent at confidence 0.75 or more is blocked; everything else reaches
 * VoiceHost.onChatMessage under the player's name. lastInputWasVoice is true from entry until the
 * method returns, and the feedback cooldown is static, shared by all instances.
 */
package com.priviza.voice;

import com.priviza.ai.AIBrain;
import com.priviza.ai.FuzzyWordMatcher;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.OnboardingFlow;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.telemetry.TelemetryManager;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.class_310;

/**
 * Per-instance state covers only the last voice input. The word tables and patterns are static and
 * built once when the class loads.
 */
public class VoiceProcessor {
    /**
     * Callback target for debug logging, companion speech, food sharing and the final rewritten
     * command.
     */
    private final VoiceHost host;
    /**
     * Used here only as the fallback translator, when the local Afrikaans or Russian table changes
     * nothing.
     */
    private final AIBrain brain;

    /**
     * One classifier instance is reused for every command.
     */
    private final IntentClassifier intentClassifier = new IntentClassifier();
    /**
     * Intent of the latest command that reached classification. It is kept after the method
     * returns and can be replaced through setLastVoiceIntent.
     */
    private IntentClassifier.IntentResult lastVoiceIntent = null;
    /**
     * Set at entry and cleared on every return path of handleVoiceCommand. Code reached from
     * host.onChatMessage can therefore read it through isLastInputWasVoice to tell voice input
     * from typed chat.
     */
    private boolean lastInputWasVoice = false;
    /**
     * Set when a leading 'never' before a command word was rewritten to 'nova'. It is cleared
     * after the handoff to the host.
     */
    private boolean lastInputWasNeverFix = false;
    /**
     * Reset at the start of each command. When true, fixVoiceMishearings skips its 'never'→'nova'
     * table rule, so a negated request such as 'never give me a sword' keeps its 'never'.
     */
    private boolean keepNeverNegation = false;

    /**
     * Static, so the 3000 ms feedback cooldown is shared across all VoiceProcessor instances
     * rather than kept per processor.
     */
    private static long lastVoiceFeedbackMs = 0;
    private static final long VOICE_FEEDBACK_COOLDOWN_MS = 3000;

    /**
     * Splits on runs of whitespace, so double spaces in the trimmed text do not create empty words
     * in the word counts.
     */
    private static final java.util.regex.Pattern PAT_WHITESPACE = java.util.regex.Pattern.compile("\\s+");
    private static final java.util.regex.Pattern PAT_INFECTED = java.util.regex.Pattern.compile("(?i)infected");
    private static final java.util.regex.Pattern PAT_EINOVER = java.util.regex.Pattern.compile("(?i)einover");
    private static final java.util.regex.Pattern PAT_IN_OVER = java.util.regex.Pattern.compile("(?i)in over");
    /**
     * Anchored at the start, so only a leading 'a nova' becomes 'hey nova'; the same words later
     * in a sentence are left alone.
     */
    private static final java.util.regex.Pattern PAT_A_NOVA = java.util.regex.Pattern.compile("(?i)^a nova\\b");
    /**
     * The three 'yourself' patterns run in order. A trailing 'for yourself' goes first so its
     * 'for' is removed too, then 'yourself' followed by a space anywhere, then a bare trailing
     * 'yourself'.
     */
    private static final java.util.regex.Pattern PAT_FOR_YOURSELF = java.util.regex.Pattern.compile("(?i)\\s+for\\s+yourself\\s*$");
    private static final java.util.regex.Pattern PAT_YOURSELF_MID = java.util.regex.Pattern.compile("(?i)\\byourself\\s+");
    private static final java.util.regex.Pattern PAT_YOURSELF_END = java.util.regex.Pattern.compile("(?i)\\s+yourself\\s*$");
    private static final java.util.regex.Pattern PAT_MINE_THIN = java.util.regex.Pattern.compile("(?i)\\bmine thin\\b");
    private static final java.util.regex.Pattern PAT_GET_THIN = java.util.regex.Pattern.compile("(?i)\\bget thin\\b");
    private static final java.util.regex.Pattern PAT_FIND_THIN = java.util.regex.Pattern.compile("(?i)\\bfind thin\\b");
    private static final java.util.regex.Pattern PAT_DIG_THIN = java.util.regex.Pattern.compile("(?i)\\bdig thin\\b");
    /**
     * Has no word boundaries, and 'mined?' makes the final d optional, so both 'die mine' and 'die
     * mined' become 'diamond'.
     */
    private static final java.util.regex.Pattern PAT_DIE_MINED = java.util.regex.Pattern.compile("(?i)die mined?");
    private static final java.util.regex.Pattern PAT_DYE_MINED = java.util.regex.Pattern.compile("(?i)dye mined?");
    private static final java.util.regex.Pattern PAT_DIME_END = java.util.regex.Pattern.compile("(?i)dime end");
    private static final java.util.regex.Pattern PAT_COLD = java.util.regex.Pattern.compile("(?i)\\bcold\\b");
    private static final java.util.regex.Pattern PAT_CALLED = java.util.regex.Pattern.compile("(?i)\\bcalled\\b");
    private static final java.util.regex.Pattern PAT_CALL = java.util.regex.Pattern.compile("(?i)\\bcall\\b");
    private static final java.util.regex.Pattern PAT_I_EARN = java.util.regex.Pattern.compile("(?i)\\bi earn\\b");
    private static final java.util.regex.Pattern PAT_I_RUN = java.util.regex.Pattern.compile("(?i)\\bi run\\b");
    private static final java.util.regex.Pattern PAT_READ_STONE = java.util.regex.Pattern.compile("(?i)read stone");
    private static final java.util.regex.Pattern PAT_RED_STONE = java.util.regex.Pattern.compile("(?i)red stone");
    private static final java.util.regex.Pattern PAT_LAUGH_IS = java.util.regex.Pattern.compile("(?i)laugh is");
    private static final java.util.regex.Pattern PAT_LAP_IS = java.util.regex.Pattern.compile("(?i)lap is");
    private static final java.util.regex.Pattern PAT_MAKE_IT_DANCE = java.util.regex.Pattern.compile("(?i)\\bmake it dance\\b");
    /**
     * Any of these misheard endings after 'make it' is rewritten to 'make it day'.
     */
    private static final java.util.regex.Pattern PAT_MAKE_IT_BAD = java.util.regex.Pattern.compile("(?i)\\bmake it (bad|pay|die|there|big|they|ba-)\\b");
    /**
     * Detects a cutting verb somewhere before street/string/three. Only then does
     * PAT_STREET_TO_TREE rewrite those words, so 'three' stays a number in sentences without such
     * a verb.
     */
    private static final java.util.regex.Pattern PAT_CHOP_STREET = java.util.regex.Pattern.compile("(?i)\\b(chop|cut|fell|harvest|down)\\b.*\\b(street|string|three)\\b");
    private static final java.util.regex.Pattern PAT_STREET_TO_TREE = java.util.regex.Pattern.compile("(?i)\\b(street|string|three)\\b");
    /**
     * Group 1 keeps the verb and the lazy group 2 keeps the words in between, while face/case
     * becomes base. For example, 'build me a face' → 'build me a base'.
     */
    private static final java.util.regex.Pattern PAT_BUILD_FACE_CASE = java.util.regex.Pattern.compile("(?i)\\b(build|make|construct|create)\\b(.+?)\\b(face|case)\\b");

    /**
     * Exact lowercased inputs that bypass the hallucination, too-short and filler gates.
     * Multi-word entries such as 'shut up' only match when they are the whole input.
     */
    private static final Set<String> VOICE_SHORT_COMMANDS = Set.of(
            "stop", "come", "follow", "stay", "wait", "eat", "help", "no", "yes", "yeah",
            "nah", "nope", "ok", "yep", "sure", "go", "nova", "speak", "talk", "shut up",
            "good girl", "good boy", "good job", "well done", "fish", "mine", "build",
            "chop", "craft", "kill", "attack", "dig", "farm", "cook", "guard", "hunt",
            "explore", "trade", "shoot", "defend");

    /**
     * Insertion-ordered, so the rules run in the listed order and each later rule sees the output
     * of the earlier ones. For example, 'sabina' → 'sabrina' by one rule, then → 'nova' by a later
     * one.
     */
    private static final LinkedHashMap<java.util.regex.Pattern, String> VOICE_WORD_FIXES = new LinkedHashMap<>();

    static {
        // Each pair is {heard, intended}. After compilation below, the heard text matches only as
        // whole words and ignores case.
        String[][] fixes = {
            {"navarro", "nova"},
            {"warcraft", "craft"},
            {"gate back", "come back"},
            {"blanks", "planks"},
            {"blank", "plank"},
            {"dodges", "torches"},
            {"dotches", "torches"},
            {"tortures", "torches"},
            {"tortches", "torches"},
            {"douches", "torches"},
            {"neva", "nova"},
            {"lappers", "lapis"},
            {"lapsus", "lapis"},
            {"lapers", "lapis"},
            {"ghost", "ghast"},
            {"ghosts", "ghasts"},
            {"shit", "shoot"},
            {"guards", "ghasts"},
            {"cougher", "copper"},
            {"emerge", "emerald"},
            {"smelled", "smelt"},
            {"peace", "place"},
            {"brake", "break"},
            {"crap", "craft"},
            {"goal", "gold"},
            {"skull", "sculk"},
            {"weed", "wheat"},
            {"mind some", "mine some"},
            {"mind me", "mine me"},
            {"fine me", "find me"},
            {"fine some", "find some"},
            {"clothes", "claude"},
            {"cloths", "claude"},
            {"claudia", "claude"},
            {"clothier", "claude"},
            {"clothiers", "claude"},
            {"cloudier", "claude"},
            {"lord nova", "nova"},
            {"danse", "day"},
            {"add min", "admin"},
            {"adam", "admin"},
            {"at men", "admin"},
            {"at min", "admin"},
            {"berlin", "merlin"},
            {"marlin", "merlin"},
            {"murlin", "merlin"},
            {"gondolf", "gandalf"},
            {"gun doff", "gandalf"},
            {"ganda", "gandalf"},
            {"sabina", "sabrina"},
            {"sebrina", "sabrina"},
            {"nora", "nova"},
            {"rover", "nova"},
            {"sabrina", "nova"},
            {"never", "nova"},
            {"nova's", "nova"},
            {"tight", "day"},
            {"high blocks", "hay blocks"},
            {"high block", "hay block"},
            {"date", "day"},
            {"reign", "rain"},
            {"salmon", "summon"},
            {"white list", "whitelist"},
            {"roll back", "rollback"},
            {"role back", "rollback"},
            {"game boat", "gamemode"},
            {"came mode", "game mode"},
            {"laser", "closer"},
            {"swamp pile", "swamp biome"},
            {"swamp file", "swamp biome"},
            {"swap pile", "swamp biome"},
            {"tipping me", "tp me"},
            {"tipping", "tp"},
            {"heel me", "heal me"},
            {"he'll me", "heal me"},
            {"spec tater", "spectator"},
            {"spectate her", "spectator"},
            {"smell", "smelt"},
            {"sit up", "suit up"},
            {"mime", "mine"},
            {"willed", "build"},
            {"byce", "base"},
            {"bice", "base"},
            {"bae", "day"},
        };
        // Keys are concatenated into the regex unquoted, so a regex metacharacter in a key would
        // act as syntax. The \b anchors stop 'blank' from matching inside 'blanks'.
        for (String[] fix : fixes) {
            VOICE_WORD_FIXES.put(
                java.util.regex.Pattern.compile("(?i)\\b" + fix[0] + "\\b"), fix[1]);
        }
    }

    /**
     * Words counted by translateIfNeeded to score Afrikaans. Several entries such as 'is', 'in'
     * and 'man' are also English words, so detection requires both at least 2 markers and a ratio
     * of at least 0.4.
     */
    private static final Set<String> AFRIKAANS_MARKERS = Set.of(
        "maak", "gee", "myn", "vir", "die", "het", "kan", "sal", "gaan",
        "kap", "hout", "stene", "yster", "diamant", "steenkool", "goud",
        "pik", "swaard", "byl", "graaf", "hamer", "boog", "pyl",
        "volg", "bly", "wag", "soek", "vind", "eet", "kos", "honger",
        "baie", "bietjie", "alles", "niks", "kombuis", "tafel", "kis",
        "bors", "oond", "smelt", "smee", "bou", "portaal",
        "draak", "veg", "aanval", "beskerm",
        "plaas", "oes", "plant", "saad", "brood",
        "vleis", "appel", "waar", "wat", "hoe", "wie", "wanneer",
        "hoekom", "asseblief", "dankie", "ja", "nee", "hier",
        "daar", "links", "regs", "gooi", "sneeubal",
        "eier", "fakkel", "lig", "donker", "noem", "naam",
        "seun", "meisie", "man", "vrou", "en", "met",
        "van", "na", "uit", "in", "op", "af",
        "ek", "jy", "sy", "hy", "ons", "hulle", "dit",
        "is", "was"
    );

    /**
     * Applied in insertion order by plain substring replacement on the lowercased text, not
     * limited to word boundaries. Where a phrase precedes its head word, as 'maak vir my' does
     * 'maak', the phrase is replaced whole before the single word can split it.
     */
    private static final LinkedHashMap<String, String> AFRIKAANS_QUICK = new LinkedHashMap<>();
    static {
        AFRIKAANS_QUICK.put("maak vir my", "make me");
        AFRIKAANS_QUICK.put("maak vir", "make");
        AFRIKAANS_QUICK.put("maak", "make");
        AFRIKAANS_QUICK.put("kap hout", "chop wood");
        AFRIKAANS_QUICK.put("kap", "chop");
        AFRIKAANS_QUICK.put("myn", "mine");
        AFRIKAANS_QUICK.put("gee my", "give me");
        AFRIKAANS_QUICK.put("gee vir my", "give me");
        AFRIKAANS_QUICK.put("gee", "give");
        AFRIKAANS_QUICK.put("volg my", "follow me");
        AFRIKAANS_QUICK.put("volg", "follow");
        AFRIKAANS_QUICK.put("stop", "stop");
        AFRIKAANS_QUICK.put("bly hier", "stay here");
        AFRIKAANS_QUICK.put("bly", "stay");
        AFRIKAANS_QUICK.put("wag hier", "wait here");
        AFRIKAANS_QUICK.put("wag", "wait");
        AFRIKAANS_QUICK.put("kom hier", "come here");
        AFRIKAANS_QUICK.put("kom", "come");
        AFRIKAANS_QUICK.put("help my", "help me");
        AFRIKAANS_QUICK.put("help", "help");
        AFRIKAANS_QUICK.put("soek", "find");
        AFRIKAANS_QUICK.put("vind", "find");
        AFRIKAANS_QUICK.put("gooi", "throw");
        AFRIKAANS_QUICK.put("eet iets", "eat something");
        AFRIKAANS_QUICK.put("eet", "eat");
        AFRIKAANS_QUICK.put("smelt", "smelt");
        AFRIKAANS_QUICK.put("smee", "smelt");
        AFRIKAANS_QUICK.put("bou", "build");
        AFRIKAANS_QUICK.put("plaas", "place");
        AFRIKAANS_QUICK.put("veg", "fight");
        AFRIKAANS_QUICK.put("aanval", "attack");
        AFRIKAANS_QUICK.put("beskerm my", "guard me");
        AFRIKAANS_QUICK.put("beskerm", "protect");
        AFRIKAANS_QUICK.put("oes", "harvest");
        AFRIKAANS_QUICK.put("plant", "farm");
        AFRIKAANS_QUICK.put("sit neer", "deposit");
        AFRIKAANS_QUICK.put("hou alles", "keep everything");
        AFRIKAANS_QUICK.put("gaan na", "go to");
        AFRIKAANS_QUICK.put("waar is my", "where's my");
        AFRIKAANS_QUICK.put("wat kan jy maak", "what can I craft");
        AFRIKAANS_QUICK.put("wat kan ek maak", "what can I craft");
        AFRIKAANS_QUICK.put("wys my", "show me");
        AFRIKAANS_QUICK.put("lys my kiste", "list my chests");
        AFRIKAANS_QUICK.put("vergeet dit", "forget it");
        AFRIKAANS_QUICK.put("los dit", "cancel mission");
        AFRIKAANS_QUICK.put("ek wil maak", "I want to make");
        AFRIKAANS_QUICK.put("ek wil bou", "I want to build");
        AFRIKAANS_QUICK.put("fakkels", "torches");
        AFRIKAANS_QUICK.put("fakkel", "torch");
        AFRIKAANS_QUICK.put("stokke", "sticks");
        AFRIKAANS_QUICK.put("stok", "stick");
        AFRIKAANS_QUICK.put("planke", "planks");
        AFRIKAANS_QUICK.put("hout", "wood");
        AFRIKAANS_QUICK.put("klip", "stone");
        AFRIKAANS_QUICK.put("stene", "cobblestone");
        AFRIKAANS_QUICK.put("yster", "iron");
        AFRIKAANS_QUICK.put("goud", "gold");
        AFRIKAANS_QUICK.put("diamant", "diamond");
        AFRIKAANS_QUICK.put("steenkool", "coal");
        AFRIKAANS_QUICK.put("brood", "bread");
        AFRIKAANS_QUICK.put("vleis", "beef");
        AFRIKAANS_QUICK.put("kos", "food");
        AFRIKAANS_QUICK.put("swaard", "sword");
        AFRIKAANS_QUICK.put("byl", "axe");
        AFRIKAANS_QUICK.put("pik", "pickaxe");
        AFRIKAANS_QUICK.put("piksteel", "pickaxe");
        AFRIKAANS_QUICK.put("graaf", "shovel");
        AFRIKAANS_QUICK.put("boog", "bow");
        AFRIKAANS_QUICK.put("pyle", "arrows");
        AFRIKAANS_QUICK.put("pyl", "arrow");
        AFRIKAANS_QUICK.put("skild", "shield");
        AFRIKAANS_QUICK.put("helm", "helmet");
        AFRIKAANS_QUICK.put("borspantser", "chestplate");
        AFRIKAANS_QUICK.put("beenklere", "leggings");
        AFRIKAANS_QUICK.put("stewels", "boots");
        AFRIKAANS_QUICK.put("kis", "chest");
        AFRIKAANS_QUICK.put("oond", "furnace");
        AFRIKAANS_QUICK.put("tafel", "crafting table");
        AFRIKAANS_QUICK.put("werkbank", "crafting table");
        AFRIKAANS_QUICK.put("bed", "bed");
        AFRIKAANS_QUICK.put("deur", "door");
        AFRIKAANS_QUICK.put("heining", "fence");
        AFRIKAANS_QUICK.put("leer", "ladder");
        AFRIKAANS_QUICK.put("sneeubal", "snowball");
        AFRIKAANS_QUICK.put("eier", "egg");
        AFRIKAANS_QUICK.put("emmer", "bucket");
        AFRIKAANS_QUICK.put("portaal", "nether portal");
        AFRIKAANS_QUICK.put("draak", "dragon");
        // Number words become digits, so 'twee fakkels' ends up as '2 torches'.
        AFRIKAANS_QUICK.put("een", "1");
        AFRIKAANS_QUICK.put("twee", "2");
        AFRIKAANS_QUICK.put("drie", "3");
        AFRIKAANS_QUICK.put("vier", "4");
        AFRIKAANS_QUICK.put("vyf", "5");
        AFRIKAANS_QUICK.put("ses", "6");
        AFRIKAANS_QUICK.put("sewe", "7");
        AFRIKAANS_QUICK.put("agt", "8");
        AFRIKAANS_QUICK.put("nege", "9");
        AFRIKAANS_QUICK.put("tien", "10");
        AFRIKAANS_QUICK.put("twintig", "20");
        AFRIKAANS_QUICK.put("dertig", "30");
        AFRIKAANS_QUICK.put("veertig", "40");
        AFRIKAANS_QUICK.put("vyftig", "50");
        AFRIKAANS_QUICK.put("honderd", "100");
        AFRIKAANS_QUICK.put("asseblief", "please");
        AFRIKAANS_QUICK.put("dankie", "thanks");
        AFRIKAANS_QUICK.put("vir my", "for me");
        AFRIKAANS_QUICK.put("die", "the");
        AFRIKAANS_QUICK.put("baie", "many");
        AFRIKAANS_QUICK.put("bietjie", "some");
        AFRIKAANS_QUICK.put("wees 'n meisie", "be a girl");
        AFRIKAANS_QUICK.put("wees 'n seun", "be a boy");
        AFRIKAANS_QUICK.put("jou naam is", "your name is");
        AFRIKAANS_QUICK.put("noem jouself", "call yourself");
    }

    /**
     * Matches one letter from the basic Cyrillic ranges or either of two extra code points. A
     * single match sends input to translateRussian and exempts it from the Latin-only noise gates.
     */
    private static final java.util.regex.Pattern CYRILLIC_PATTERN = java.util.regex.Pattern.compile(
        "[\u0430-\u044F\u0410-\u042F\u0451\u0401]");

    private static final Set<String> RUSSIAN_MARKERS = Set.of(
        "\u043a\u043e\u043F\u0430\u0439", "\u0441\u0442\u0440\u043E\u0439", "\u0441\u043B\u0435\u0434\u0443\u0439", "\u0441\u0442\u043E\u043F", "\u0441\u0442\u043E\u0439", "\u0434\u0430\u0439", "\u0434\u0430\u0439\u0442\u0435",
        "\u0438\u0434\u0438", "\u0441\u0434\u0435\u043B\u0430\u0439", "\u0441\u043E\u0437\u0434\u0430\u0439", "\u0443\u0431\u0435\u0439", "\u0430\u0442\u0430\u043A\u0443\u0439", "\u043D\u0430\u0439\u0434\u0438", "\u0438\u0449\u0438",
        "\u0441\u043E\u0431\u0435\u0440\u0438", "\u0440\u0443\u0431\u0438", "\u0434\u043E\u0431\u0443\u0434\u044C", "\u0433\u043E\u0442\u043E\u0432\u044C", "\u0441\u0432\u0430\u0440\u0438", "\u0432\u044B\u043F\u043B\u0430\u0432\u044C", "\u043F\u043E\u043C\u043E\u0433\u0438",
        "\u0430\u043B\u043C\u0430\u0437", "\u0430\u043B\u043C\u0430\u0437\u044B", "\u0436\u0435\u043B\u0435\u0437\u043E", "\u0437\u043E\u043B\u043E\u0442\u043E", "\u0443\u0433\u043E\u043B\u044C", "\u0434\u0435\u0440\u0435\u0432\u043E", "\u043A\u0430\u043C\u0435\u043D\u044C",
        "\u043A\u0438\u0440\u043A\u0430", "\u043C\u0435\u0447", "\u043B\u043E\u043F\u0430\u0442\u0430", "\u0442\u043E\u043F\u043E\u0440", "\u043B\u0443\u043A", "\u0449\u0438\u0442", "\u0431\u0440\u043E\u043D\u044F",
        "\u0434\u043E\u043C", "\u0441\u0442\u0435\u043D\u0430", "\u0434\u0432\u0435\u0440\u044C", "\u043A\u0440\u043E\u0432\u0430\u0442\u044C", "\u0444\u0430\u043A\u0435\u043B", "\u0441\u0443\u043D\u0434\u0443\u043A", "\u043F\u0435\u0447\u044C",
        "\u0435\u0434\u0430", "\u043C\u044F\u0441\u043E", "\u0445\u043B\u0435\u0431", "\u0440\u044B\u0431\u0430", "\u044F\u0431\u043B\u043E\u043A\u043E", "\u0434\u0435\u043D\u044C", "\u043D\u043E\u0447\u044C",
        "\u043F\u043E\u0433\u043E\u0434\u0430", "\u0434\u043E\u0436\u0434\u044C", "\u043C\u043D\u0435", "\u043C\u0435\u043D\u044F", "\u0441\u0435\u0431\u0435", "\u0442\u0435\u0431\u044F", "\u0437\u0434\u0435\u0441\u044C",
        "\u0442\u0443\u0434\u0430", "\u0441\u044E\u0434\u0430", "\u0434\u0430", "\u043D\u0435\u0442", "\u043F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430", "\u0441\u043F\u0430\u0441\u0438\u0431\u043E",
        "\u043F\u0440\u0438\u0432\u0435\u0442", "\u043F\u043E\u043A\u0430", "\u0447\u0442\u043E", "\u0433\u0434\u0435", "\u043A\u0430\u043A", "\u0437\u0430\u0447\u0435\u043C", "\u043F\u043E\u0447\u0435\u043C\u0443", "\u0441\u043A\u043E\u043B\u044C\u043A\u043E"
    );

    /**
     * Applied like AFRIKAANS_QUICK, in insertion order by substring replacement. translateRussian
     * strips any Cyrillic left over afterwards.
     */
    private static final LinkedHashMap<String, String> RUSSIAN_QUICK = new LinkedHashMap<>();
    static {
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439 \u0430\u043b\u043c\u0430\u0437\u044b", "mine diamonds");
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439 \u0436\u0435\u043b\u0435\u0437\u043e", "mine iron");
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439 \u0437\u043e\u043b\u043e\u0442\u043e", "mine gold");
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439 \u0443\u0433\u043e\u043b\u044c", "mine coal");
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439 \u043a\u0430\u043c\u0435\u043d\u044c", "mine stone");
        RUSSIAN_QUICK.put("\u0434\u043e\u0431\u0443\u0434\u044c \u0430\u043b\u043c\u0430\u0437\u044b", "mine diamonds");
        RUSSIAN_QUICK.put("\u0434\u043e\u0431\u0443\u0434\u044c \u0436\u0435\u043b\u0435\u0437\u043e", "mine iron");
        RUSSIAN_QUICK.put("\u043a\u043e\u043f\u0430\u0439", "mine");
        RUSSIAN_QUICK.put("\u0434\u043e\u0431\u0443\u0434\u044c", "mine");
        RUSSIAN_QUICK.put("\u0440\u0443\u0431\u0438 \u0434\u0435\u0440\u0435\u0432\u043e", "chop wood");
        RUSSIAN_QUICK.put("\u0440\u0443\u0431\u0438 \u0434\u0435\u0440\u0435\u0432\u044c\u044f", "chop wood");
        RUSSIAN_QUICK.put("\u0440\u0443\u0431\u0438", "chop");
        RUSSIAN_QUICK.put("\u043f\u043e\u0441\u0442\u0440\u043e\u0439 \u043c\u043d\u0435 \u0434\u043e\u043c", "build me a house");
        RUSSIAN_QUICK.put("\u043f\u043e\u0441\u0442\u0440\u043e\u0439 \u0434\u043e\u043c", "build a house");
        RUSSIAN_QUICK.put("\u043f\u043e\u0441\u0442\u0440\u043e\u0439", "build");
        RUSSIAN_QUICK.put("\u0441\u0442\u0440\u043e\u0439", "build");
        RUSSIAN_QUICK.put("\u0441\u0434\u0435\u043b\u0430\u0439 \u043c\u043d\u0435", "make me");
        RUSSIAN_QUICK.put("\u0441\u043e\u0437\u0434\u0430\u0439 \u043c\u043d\u0435", "craft me");
        RUSSIAN_QUICK.put("\u0441\u0434\u0435\u043b\u0430\u0439", "make");
        RUSSIAN_QUICK.put("\u0441\u043e\u0437\u0434\u0430\u0439", "craft");
        RUSSIAN_QUICK.put("\u0441\u043b\u0435\u0434\u0443\u0439 \u0437\u0430 \u043c\u043d\u043e\u0439", "follow me");
        RUSSIAN_QUICK.put("\u0441\u043b\u0435\u0434\u0443\u0439", "follow");
        RUSSIAN_QUICK.put("\u0438\u0434\u0438 \u0437\u0430 \u043c\u043d\u043e\u0439", "follow me");
        RUSSIAN_QUICK.put("\u0438\u0434\u0438 \u0441\u044e\u0434\u0430", "come here");
        RUSSIAN_QUICK.put("\u0438\u0434\u0438", "go");
        RUSSIAN_QUICK.put("\u0441\u0442\u043e\u0439", "stop");
        RUSSIAN_QUICK.put("\u0441\u0442\u043e\u043f", "stop");
        RUSSIAN_QUICK.put("\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0441\u044c", "stop");
        RUSSIAN_QUICK.put("\u043f\u043e\u0434\u043e\u0436\u0434\u0438", "wait");
        RUSSIAN_QUICK.put("\u0436\u0434\u0438 \u0437\u0434\u0435\u0441\u044c", "wait here");
        RUSSIAN_QUICK.put("\u0434\u0430\u0439 \u043c\u043d\u0435", "give me");
        RUSSIAN_QUICK.put("\u0434\u0430\u0439", "give");
        RUSSIAN_QUICK.put("\u0443\u0431\u0435\u0439", "kill");
        RUSSIAN_QUICK.put("\u0430\u0442\u0430\u043a\u0443\u0439", "attack");
        RUSSIAN_QUICK.put("\u043d\u0430\u043f\u0430\u0434\u0438", "attack");
        RUSSIAN_QUICK.put("\u0437\u0430\u0449\u0438\u0449\u0430\u0439 \u043c\u0435\u043d\u044f", "guard me");
        RUSSIAN_QUICK.put("\u0437\u0430\u0449\u0438\u0449\u0430\u0439", "defend");
        RUSSIAN_QUICK.put("\u043d\u0430\u0439\u0434\u0438", "find");
        RUSSIAN_QUICK.put("\u0438\u0449\u0438", "search");
        RUSSIAN_QUICK.put("\u0441\u043e\u0431\u0435\u0440\u0438", "collect");
        RUSSIAN_QUICK.put("\u043f\u043e\u043c\u043e\u0433\u0438", "help");
        RUSSIAN_QUICK.put("\u0433\u043e\u0442\u043e\u0432\u044c \u0435\u0434\u0443", "cook food");
        RUSSIAN_QUICK.put("\u0433\u043e\u0442\u043e\u0432\u044c \u0440\u044b\u0431\u0443", "cook fish");
        RUSSIAN_QUICK.put("\u0433\u043e\u0442\u043e\u0432\u044c", "cook");
        RUSSIAN_QUICK.put("\u0441\u0432\u0430\u0440\u0438", "cook");
        RUSSIAN_QUICK.put("\u0432\u044b\u043f\u043b\u0430\u0432\u044c", "smelt");
        RUSSIAN_QUICK.put("\u0441\u043e\u0431\u0435\u0440\u0438 \u0443\u0440\u043e\u0436\u0430\u0439", "harvest");
        RUSSIAN_QUICK.put("\u043f\u043e\u0441\u0430\u0434\u0438", "plant");
        RUSSIAN_QUICK.put("\u0441\u0434\u0435\u043b\u0430\u0439 \u0434\u0435\u043d\u044c", "make it day");
        RUSSIAN_QUICK.put("\u0441\u0434\u0435\u043b\u0430\u0439 \u043d\u043e\u0447\u044c", "make it night");
        RUSSIAN_QUICK.put("\u043f\u043e\u0447\u0438\u043d\u0438 \u043f\u043e\u0433\u043e\u0434\u0443", "clear weather");
        RUSSIAN_QUICK.put("\u043f\u043e\u0440\u044b\u0431\u0430\u0447\u044c", "go fishing");
        RUSSIAN_QUICK.put("\u043b\u043e\u0432\u0438 \u0440\u044b\u0431\u0443", "go fishing");
        RUSSIAN_QUICK.put("\u043f\u043e\u0441\u0442\u0430\u0432\u044c \u0444\u0430\u043a\u0435\u043b\u044b", "place torches");
        RUSSIAN_QUICK.put("\u043e\u0441\u0432\u0435\u0442\u0438", "light up");
        RUSSIAN_QUICK.put("\u0432\u044b\u0440\u043e\u0432\u043d\u044f\u0439", "flatten");
        RUSSIAN_QUICK.put("\u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u0439 \u043c\u0435\u043d\u044f", "teleport me");
        RUSSIAN_QUICK.put("\u0430\u043b\u043c\u0430\u0437\u044b", "diamonds");
        RUSSIAN_QUICK.put("\u0430\u043b\u043c\u0430\u0437", "diamond");
        RUSSIAN_QUICK.put("\u0436\u0435\u043b\u0435\u0437\u043e", "iron");
        RUSSIAN_QUICK.put("\u0437\u043e\u043b\u043e\u0442\u043e", "gold");
        RUSSIAN_QUICK.put("\u0443\u0433\u043e\u043b\u044c", "coal");
        RUSSIAN_QUICK.put("\u043a\u0430\u043c\u0435\u043d\u044c", "stone");
        RUSSIAN_QUICK.put("\u0431\u0443\u043b\u044b\u0436\u043d\u0438\u043a", "cobblestone");
        RUSSIAN_QUICK.put("\u043f\u0435\u0441\u043e\u043a", "sand");
        RUSSIAN_QUICK.put("\u0434\u0435\u0440\u0435\u0432\u043e", "wood");
        RUSSIAN_QUICK.put("\u0434\u043e\u0441\u043a\u0438", "planks");
        RUSSIAN_QUICK.put("\u043f\u0430\u043b\u043a\u0438", "sticks");
        RUSSIAN_QUICK.put("\u043f\u0430\u043b\u043a\u0430", "stick");
        RUSSIAN_QUICK.put("\u0444\u0430\u043a\u0435\u043b\u044b", "torches");
        RUSSIAN_QUICK.put("\u0444\u0430\u043a\u0435\u043b", "torch");
        RUSSIAN_QUICK.put("\u043a\u0438\u0440\u043a\u0430", "pickaxe");
        RUSSIAN_QUICK.put("\u043a\u0438\u0440\u043a\u0443", "pickaxe");
        RUSSIAN_QUICK.put("\u043c\u0435\u0447", "sword");
        RUSSIAN_QUICK.put("\u0442\u043e\u043f\u043e\u0440", "axe");
        RUSSIAN_QUICK.put("\u043b\u043e\u043f\u0430\u0442\u0430", "shovel");
        RUSSIAN_QUICK.put("\u043b\u043e\u043f\u0430\u0442\u0443", "shovel");
        RUSSIAN_QUICK.put("\u043b\u0443\u043a", "bow");
        RUSSIAN_QUICK.put("\u0441\u0442\u0440\u0435\u043b\u044b", "arrows");
        RUSSIAN_QUICK.put("\u0449\u0438\u0442", "shield");
        RUSSIAN_QUICK.put("\u0431\u0440\u043e\u043d\u044f", "armor");
        RUSSIAN_QUICK.put("\u0448\u043b\u0435\u043c", "helmet");
        RUSSIAN_QUICK.put("\u043d\u0430\u0433\u0440\u0443\u0434\u043d\u0438\u043a", "chestplate");
        RUSSIAN_QUICK.put("\u043f\u043e\u043d\u043e\u0436\u0438", "leggings");
        RUSSIAN_QUICK.put("\u0431\u043e\u0442\u0438\u043d\u043a\u0438", "boots");
        RUSSIAN_QUICK.put("\u0441\u0443\u043d\u0434\u0443\u043a", "chest");
        RUSSIAN_QUICK.put("\u043f\u0435\u0447\u044c", "furnace");
        RUSSIAN_QUICK.put("\u0432\u0435\u0440\u0441\u0442\u0430\u043a", "crafting table");
        RUSSIAN_QUICK.put("\u043a\u0440\u043e\u0432\u0430\u0442\u044c", "bed");
        RUSSIAN_QUICK.put("\u0434\u0432\u0435\u0440\u044c", "door");
        RUSSIAN_QUICK.put("\u0437\u0430\u0431\u043e\u0440", "fence");
        RUSSIAN_QUICK.put("\u0432\u0435\u0434\u0440\u043e", "bucket");
        RUSSIAN_QUICK.put("\u043a\u043e\u0441\u0442\u0451\u0440", "campfire");
        RUSSIAN_QUICK.put("\u0435\u0434\u0430", "food");
        RUSSIAN_QUICK.put("\u043c\u044f\u0441\u043e", "beef");
        RUSSIAN_QUICK.put("\u0445\u043b\u0435\u0431", "bread");
        RUSSIAN_QUICK.put("\u0440\u044b\u0431\u0430", "fish");
        RUSSIAN_QUICK.put("\u044f\u0431\u043b\u043e\u043a\u043e", "apple");
        RUSSIAN_QUICK.put("\u043a\u0430\u0440\u0442\u043e\u0448\u043a\u0430", "potato");
        RUSSIAN_QUICK.put("\u0434\u0432\u0430\u0434\u0446\u0430\u0442\u044c", "20");
        RUSSIAN_QUICK.put("\u043f\u044f\u0442\u044c\u0434\u0435\u0441\u044f\u0442", "50");
        RUSSIAN_QUICK.put("\u043e\u0434\u0438\u043d", "1");
        RUSSIAN_QUICK.put("\u0434\u0432\u0430", "2");
        RUSSIAN_QUICK.put("\u0442\u0440\u0438", "3");
        RUSSIAN_QUICK.put("\u0447\u0435\u0442\u044b\u0440\u0435", "4");
        RUSSIAN_QUICK.put("\u043f\u044f\u0442\u044c", "5");
        RUSSIAN_QUICK.put("\u0448\u0435\u0441\u0442\u044c", "6");
        RUSSIAN_QUICK.put("\u0441\u0435\u043c\u044c", "7");
        RUSSIAN_QUICK.put("\u0432\u043e\u0441\u0435\u043c\u044c", "8");
        RUSSIAN_QUICK.put("\u0434\u0435\u0432\u044f\u0442\u044c", "9");
        RUSSIAN_QUICK.put("\u0434\u0435\u0441\u044f\u0442\u044c", "10");
        RUSSIAN_QUICK.put("\u0441\u0442\u043e", "100");
        RUSSIAN_QUICK.put("\u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430", "please");
        RUSSIAN_QUICK.put("\u0441\u043f\u0430\u0441\u0438\u0431\u043e", "thanks");
        RUSSIAN_QUICK.put("\u043c\u043d\u0435", "me");
        RUSSIAN_QUICK.put("\u0434\u043b\u044f \u043c\u0435\u043d\u044f", "for me");
    }

    /**
     * Callbacks the processor needs from its owner. getSpeechText and getSpeechTime describe the
     * companion's latest speech; replies starting with yes/no/sure/okay/please count as answers
     * within 15 seconds of it.
     */
    public interface VoiceHost {
        void debugLogChat(String message);
        void showSpeech(String text, net.minecraft.class_310 mc);
        /**
         * Receives the final rewritten command, with the player's name as sender.
         */
        void onChatMessage(String senderName, String message, net.minecraft.class_310 mc);
        boolean recentlyOfferedFood();
        void clearFoodOffer();
        int getTotalFoodCount();
        String getBestFoodName();
        void consumeFood();
        /**
         * Returns how many items were handed over. A return of 0 makes the food-share path
         * apologise instead of thanking.
         */
        int giveItemsByKeyword(net.minecraft.class_310 mc, String keyword, int count);
        void incrementFoodShared();
        String getSpeechText();
        long getSpeechTime();
    }

    public VoiceProcessor(VoiceHost host, AIBrain brain) {
        this.host = host;
        this.brain = brain;
    }

    /**
     * These accessors let the host read or override the per-command flags while onChatMessage
     * runs.
     */
    public IntentClassifier.IntentResult getLastVoiceIntent() { return lastVoiceIntent; }
    public void setLastVoiceIntent(IntentClassifier.IntentResult intent) { lastVoiceIntent = intent; }
    public boolean isLastInputWasVoice() { return lastInputWasVoice; }
    public void setLastInputWasVoice(boolean v) { lastInputWasVoice = v; }
    public boolean isLastInputWasNeverFix() { return lastInputWasNeverFix; }
    public void setLastInputWasNeverFix(boolean v) { lastInputWasNeverFix = v; }

    /**
     * Shows a HUD status message at most once per 3000 ms, and calls inside the window are dropped
     * without even a debug log. For example, a message shown at t=10000 blocks one at 12000, and
     * one at 13000 is shown again.
     */
    private void showVoiceFeedback(String reason, String message) {
        long now = System.currentTimeMillis();
        if (now - lastVoiceFeedbackMs >= VOICE_FEEDBACK_COOLDOWN_MS) {
            lastVoiceFeedbackMs = now;
            HudMessageManager.addHudMessage(message, HudMessageManager.MessageType.STATUS);
            host.debugLogChat("[VOICE_FEEDBACK_SHOWN: " + reason + "] " + message);
        }
    }

    /**
     * Entry point for one transcript. Gates run before any rewriting, so noise checks see the raw
     * words. The never/rob fix also runs before translation and the word table, because the table
     * would otherwise turn every 'never' into 'nova'.
     */
    public void handleVoiceCommand(String cmd, class_310 mc) {
        lastInputWasVoice = true;
        // Cleared per command so that a negation kept for the previous input cannot suppress this
        // input's 'never' fix.
        keepNeverNegation = false;
        host.debugLogChat("VOICE_RAW: \"" + cmd + "\"");
        // Every raw transcript is recorded here, including ones dropped by the gates below.
        TelemetryManager.recordVoiceCommand();
        TelemetryManager.recordVoiceTranscript(cmd);

        // --- HALLUCINATION / NOISE FILTER ---
        boolean isCyrillicInput = CYRILLIC_PATTERN.matcher(cmd).find();
        // Keeps only lowercase letters and spaces, so digits and punctuation vanish. Cyrillic
        // input would become empty, which is why it skips these checks.
        String halLower = cmd.toLowerCase().replaceAll("[^a-z ]", "").trim();
        boolean isKnownShortAlias = VOICE_SHORT_COMMANDS.contains(halLower);
        // Known short commands and Cyrillic input skip all three drop rules in this block.
        if (!isKnownShortAlias && !isCyrillicInput) {
            // Matches the whole input only. 'Thank you!' reduces to 'thank you' and is dropped,
            // while 'thank you nova' passes.
            Set<String> HALLUCINATION_LIST = Set.of(
                    "thanks for watching", "thank you for watching", "thank you",
                    "please subscribe", "like and subscribe", "subscribe", "hit the bell",
                    "smash that like", "leave a comment", "you", "yeah", "uh huh",
                    "bye", "bye bye");
            if (HALLUCINATION_LIST.contains(halLower)) {
                host.debugLogChat("VOICE_DROPPED: hallucination \"" + cmd + "\"");
                TelemetryManager.recordVoiceEmpty();
                showVoiceFeedback("hallucination", "§eHmm, that didn't sound like a command — try again?");
                lastInputWasVoice = false;
                return;
            }
            // A lone pronoun is treated as noise, e.g. 'Me.' reduces to 'me' and is dropped.
            Set<String> NOISE_PRONOUNS = Set.of("you", "me", "it", "he", "she", "they", "we", "him", "her", "them", "us");
            if (NOISE_PRONOUNS.contains(halLower)) {
                host.debugLogChat("VOICE_DROPPED: single-pronoun \"" + cmd + "\"");
                TelemetryManager.recordVoiceEmpty();
                showVoiceFeedback("single-pronoun", "§eDidn't catch that — try saying \"Nova, build a house\"");
                lastInputWasVoice = false;
                return;
            }
            // Drops input under 3 characters, or a single word under 4 characters. So 'hi' and
            // 'hey' are dropped, while 'okay', at 4 letters, passes.
            String[] halWords = halLower.split("\\s+");
            if (halLower.length() < 3 || (halWords.length < 2 && halLower.length() < 4)) {
                host.debugLogChat("VOICE_DROPPED: too-short \"" + cmd + "\"");
                TelemetryManager.recordVoiceEmpty();
                showVoiceFeedback("too-short", "§eDidn't catch that — try saying \"Nova, build a house\"");
                lastInputWasVoice = false;
                return;
            }
        }

        // --- FOOD SHARE VOICE ACCEPTANCE ---
        if (host.recentlyOfferedFood()) {
            // Cleaned the same way as halLower, so 'Yes, please!' becomes 'yes please'.
            String voiceLower = cmd.toLowerCase().replaceAll("[^a-z ]", "").trim();
            // Exact replies, or any of these phrases anywhere in the input, count as accepting the
            // pending offer.
            boolean isFoodAccept = voiceLower.equals("yes please") || voiceLower.equals("yes") || voiceLower.equals("sure")
                    || voiceLower.equals("yeah") || voiceLower.equals("yep") || voiceLower.equals("ok")
                    || voiceLower.equals("okay") || voiceLower.equals("please")
                    || voiceLower.contains("give me food") || voiceLower.contains("ill have some")
                    || voiceLower.contains("feed me") || voiceLower.contains("gimme")
                    || voiceLower.contains("some food") || voiceLower.contains("want some");
            // These words veto acceptance even if an accept phrase matched. For example, 'yes
            // please make some food' contains 'some food' but is not accepted, because it contains
            // 'make'.
            if (voiceLower.contains("cook") || voiceLower.contains("smelt") || voiceLower.contains("make")) {
                isFoodAccept = false;
            }
            if (isFoodAccept) {
                host.debugLogChat("FOOD_SHARE_ACCEPT_VOICE: Player accepted food offer via voice: '" + cmd + "'");
                // The offer is cleared whatever happens below, including when there is no food or
                // the hand-over fails.
                host.clearFoodOffer();
                if (host.getTotalFoodCount() > 0) {
                    String food = host.getBestFoodName();
                    // The keyword is the first word of the best food name, so 'cooked beef' gives
                    // 'cooked'; a null name falls back to 'food'. Exactly one item is requested.
                    int given = host.giveItemsByKeyword(mc, food != null ? food.split(" ")[0] : "food", 1);
                    if (given > 0) {
                        host.showSpeech("Here, have some " + (food != null ? food : "food") + "!", mc);
                        host.incrementFoodShared();
                    } else {
                        host.showSpeech("I tried to share but couldn't hand it over — try getting closer!", mc);
                    }
                } else {
                    host.showSpeech("Sorry, I don't have any food left to share!", mc);
                }
                // Food replies end here and never reach intent classification or the chat handler.
                lastInputWasVoice = false;
                return;
            }
        }

        // --- VALIDATE AND FILTER VOICE INPUT ---
        String cleaned = cmd.replaceAll("[^a-zA-Z0-9 ]", "").trim();
        // Unlike halLower, this keeps digits and original case. The short-command test is done on
        // the lowercased copy.
        String cleanedLower = cleaned.toLowerCase();
        boolean isShortCommand = VOICE_SHORT_COMMANDS.contains(cleanedLower);
        String[] cleanedWords = PAT_WHITESPACE.split(cleaned);
        // Unless it is a known short command or Cyrillic text, the input must have at least 3
        // characters and 2 words. Digits survive this cleaning, unlike the filter above.
        if (!isShortCommand && !isCyrillicInput && (cleaned.length() < 3 || cleanedWords.length < 2)) {
            // Dropped input still counts as empty in telemetry and may show the throttled hint.
            TelemetryManager.recordVoiceEmpty();
            host.debugLogChat("VOICE_SKIP: Too short/garbled: '" + cmd + "'");
            showVoiceFeedback("too-short", "§eDidn't catch that — try saying \"Nova, build a house\"");
            lastInputWasVoice = false;
            return;
        }
        // wordCount is recomputed if the echo trim below shortens the text.
        int wordCount = cleanedWords.length;
        // wordCount is at most 1 here only for short commands or Cyrillic text, since other single
        // words returned above.
        if (wordCount <= 1) {
            TelemetryManager.recordVoiceShort();
        } else if (wordCount > 10) {
            TelemetryManager.recordVoiceLong();
        }

        // Filler word check
        Set<String> commandKeywords = Set.of(
                "build", "mine", "craft", "stop", "follow", "attack", "fish", "smelt",
                "enchant", "brew", "give", "place", "kill", "fight", "chop", "dig", "farm",
                "cook", "make", "go", "come", "stay", "wait", "help", "heal", "eat", "guard",
                "defend", "hunt", "explore", "trade", "throw", "shoot", "castle", "house",
                "sword", "pick", "axe", "shovel", "torch", "light", "bridge", "tunnel",
                "strip", "break", "get", "find", "drop", "flatten", "harvest", "collect",
                "gather", "teleport", "tp", "take", "summon", "dismiss", "whitelist",
                "turn", "voice", "speak", "talk", "admin", "mode", "enable", "disable",
                "exit", "creative", "deposit", "inventory", "thank", "thanks", "good", "sorry",
                "please", "where", "what", "how", "why", "when", "who",
                "fuck", "shit", "damn", "hell",
                "clear", "weather", "rain", "thunder", "time", "day", "night", "sunrise", "sunset",
                "tree", "wood", "down", "cut", "fell", "log", "logs");
        // One command keyword anywhere exempts the input from the filler gate, however many
        // fillers surround it.
        boolean hasCommandKeyword = false;
        for (String w : cleanedWords) {
            String wl = w.toLowerCase();
            if (commandKeywords.contains(wl)) { hasCommandKeyword = true; break; }
            if (wl.contains("-")) {
                String afterHyphen = wl.substring(wl.lastIndexOf('-') + 1);
                if (!afterHyphen.isEmpty() && commandKeywords.contains(afterHyphen)) {
                    hasCommandKeyword = true; break;
                }
            }
        }
        // Filler words, including common pronouns and auxiliaries, count toward wordCount but not
        // toward nonFillerCount.
        Set<String> fillerWords = Set.of(
                "um", "uh", "ah", "oh", "hmm", "okay", "yeah", "like", "so", "just",
                "well", "right", "you", "know", "i", "the", "a", "and", "is", "it",
                "that", "this", "to", "of", "in", "for", "on", "with", "my", "me",
                "but", "not", "do", "was", "are", "be", "have", "has", "had",
                "no", "yes", "ok", "er", "hm");
        // Counts words outside the filler set. For example, 'um so like you know' has 5 words and
        // 0 non-fillers.
        int nonFillerCount = 0;
        for (String w : cleanedWords) {
            if (!fillerWords.contains(w.toLowerCase())) nonFillerCount++;
        }
        boolean isResponsePhrase = false;
        // Letters and spaces only, so 'Yes, please.' matches 'yes please' in the set below.
        String cmdLwr = cmd.toLowerCase().replaceAll("[^a-z ]", "").trim();
        Set<String> responsePhrases = Set.of("yes", "no", "sure", "okay", "yes please",
                "no thanks", "yes please nova", "no thank you", "yes nova", "no nova",
                "sure nova", "okay nova", "please", "please nova", "go ahead");
        if (responsePhrases.contains(cmdLwr)) {
            isResponsePhrase = true;
        }
        // A second route to a reply: within 15000 ms of the companion's last speech, any input
        // starting with one of these words also counts as an answer.
        if (!isResponsePhrase && host.getSpeechText() != null
                && System.currentTimeMillis() - host.getSpeechTime() < 15000
                && (cmdLwr.startsWith("yes") || cmdLwr.startsWith("no")
                        || cmdLwr.startsWith("sure") || cmdLwr.startsWith("okay") || cmdLwr.startsWith("please"))) {
            isResponsePhrase = true;
        }
        // All five conditions must hold to drop. With a voiceMinNonFiller of 1 or more, 'um you
        // know like that' is dropped: it has 5 words, 0 non-fillers, no keyword and no reply.
        if (nonFillerCount < PriviZaClient.gameConfig.voiceMinNonFiller && wordCount > 2 && !isShortCommand && !hasCommandKeyword && !isResponsePhrase) {
            host.debugLogChat("VOICE_SKIP_FILLER: Only " + nonFillerCount + " non-filler words in " + wordCount + " total: '" + cmd + "'");
            showVoiceFeedback("filler-only", "§eOnly heard filler — try a command like \"follow me\" or \"mine wood\"");
            lastInputWasVoice = false;
            return;
        }
        // Transcripts over the configured word limit are dropped without HUD feedback. The cut is
        // on the cleaned word count.
        if (wordCount > PriviZaClient.gameConfig.voiceSkipLongThreshold) {
            host.debugLogChat("VOICE_SKIP_LONG: " + wordCount + " words — likely background TV/radio: '" + cmd.substring(0, Math.min(80, cmd.length())) + "...'");
            lastInputWasVoice = false;
            return;
        }
        // N-gram echo detector
        if (wordCount >= 20) {
            // This block is only reachable when voiceSkipLongThreshold allows 20 or more words. It
            // looks for a 4-word sequence repeated later without overlap, and trims at the repeat
            // when the tail adds nothing new.
            boolean echoDetected = false;
            // i stops at length-8 so that at least one 4-gram starting at i+4 or later still fits.
            for (int i = 0; i <= cleanedWords.length - 8; i++) {
                String nGram = cleanedWords[i].toLowerCase() + " " + cleanedWords[i + 1].toLowerCase()
                        + " " + cleanedWords[i + 2].toLowerCase() + " " + cleanedWords[i + 3].toLowerCase();
                // j starts at i+4, so the two compared 4-grams never overlap.
                for (int j = i + 4; j <= cleanedWords.length - 4; j++) {
                    String compare = cleanedWords[j].toLowerCase() + " " + cleanedWords[j + 1].toLowerCase()
                            + " " + cleanedWords[j + 2].toLowerCase() + " " + cleanedWords[j + 3].toLowerCase();
                    if (nGram.equals(compare)) {
                        int wordsAfterEcho = cleanedWords.length - j;
                        // A repeat followed by more than 10 words is left alone. The break ends
                        // only this i, so later starting words are still tried.
                        if (wordsAfterEcho > 10) {
                            host.debugLogChat("VOICE_FIX_ECHO: Echo detected at word " + j + " but " + wordsAfterEcho + " words remain — skipping truncation");
                            break;
                        }
                        // Only words of 4 or more characters count as content, so short words like
                        // 'the' never count as new speech.
                        Set<String> wordsBefore = new HashSet<>();
                        for (int k = 0; k < j; k++) {
                            String w = cleanedWords[k].toLowerCase();
                            if (w.length() >= 4) wordsBefore.add(w);
                        }
                        Set<String> wordsAfter = new HashSet<>();
                        for (int k = j; k < cleanedWords.length; k++) {
                            String w = cleanedWords[k].toLowerCase();
                            if (w.length() >= 4) wordsAfter.add(w);
                        }
                        int newWords = 0;
                        for (String w : wordsAfter) {
                            if (!wordsBefore.contains(w)) newWords++;
                        }
                        // Any content word after the repeat that did not appear before it means
                        // genuine new speech, so nothing is trimmed for this i.
                        if (newWords > 0) {
                            host.debugLogChat("VOICE_FIX_ECHO: Repeated '" + nGram + "' at word " + j + " but " + newWords + " new content words after — not an echo, skipping");
                            break;
                        }
                        if (!wordsAfter.isEmpty()) {
                            int shared = 0;
                            for (String w : wordsAfter) {
                                if (wordsBefore.contains(w)) shared++;
                            }
                            double similarity = (double) shared / wordsAfter.size();
                            if (similarity < 0.8) {
                                host.debugLogChat("VOICE_FIX_ECHO: Repeated '" + nGram + "' at word " + j + " but similarity only " + String.format("%.0f%%", similarity * 100) + " — not a true echo, skipping");
                                break;
                            }
                        }
                        // Rebuilds the text from cleanedWords, so the trimmed cmd loses its
                        // punctuation. Example: 22 words where words 0–3 repeat at word 14, with 8
                        // words after and none new, keep words 0–13.
                        StringBuilder trimmed = new StringBuilder();
                        for (int k = 0; k < j; k++) {
                            if (k > 0) trimmed.append(' ');
                            trimmed.append(cleanedWords[k]);
                        }
                        cmd = trimmed.toString();
                        host.debugLogChat("VOICE_FIX_ECHO: Trimmed Whisper echo at word " + j + " ('" + nGram + "' repeated) → '" + cmd + "'");
                        // Recomputed so the checks below see the trimmed text. isShortCommand
                        // keeps its earlier value.
                        cleaned = cmd.replaceAll("[^a-zA-Z0-9 ]", "").trim();
                        cleanedWords = PAT_WHITESPACE.split(cleaned);
                        wordCount = cleanedWords.length;
                        echoDetected = true;
                        break;
                    }
                }
                if (echoDetected) break;
            }
        }
        // Short message check
        String singleWordCheck = cleaned.toLowerCase();
        // An echo trim always leaves at least 4 words, so this mostly sees short commands that
        // passed earlier. Only the listed words survive alone; lone 'yes', 'ok' or 'nope' are
        // discarded here unless the food-share path already used them.
        if (!isCyrillicInput && (cleaned.length() < 3 || cleanedWords.length == 1)) {
            Set<String> validSingleCommands = Set.of("stop", "follow", "come", "stay", "fish", "mine", "build",
                    "chop", "craft", "kill", "help", "nova", "wait", "eat", "go", "attack", "dig", "farm",
                    "cook", "guard", "hunt", "explore", "trade", "shoot", "speak", "talk", "defend");
            if (!validSingleCommands.contains(singleWordCheck)) {
                // Discarded silently, with telemetry but without HUD feedback.
                host.debugLogChat("VOICE_NOISE: discarded \"" + cmd + "\" (single-word noise)");
                TelemetryManager.recordVoiceEmpty();
                lastInputWasVoice = false;
                return;
            }
        }
        // SAFETY CHECK for "never"/"rob" ambiguity
        String cmdLower = cmd.toLowerCase().trim();
        // A leading 'never' or 'rob' directly before one of these words is treated as a misheard
        // 'nova'.
        String[] commandWords = {"come", "follow", "attack", "kill", "defend", "stay", "wait",
                "help", "go", "stop", "dance", "explore", "heal", "eat", "flatten", "level",
                "enchant", "torch", "light", "cook", "smelt", "find", "take", "give", "pick", "put"};
        // Matches only 'never' as the very first word followed by a space; a bare 'never' is left
        // to the word table.
        if (cmdLower.startsWith("never ")) {
            String afterWord = cmdLower.substring(6).trim();
            for (String cw : commandWords) {
                if (afterWord.startsWith(cw + " ") || afterWord.equals(cw)) {
                    String remaining = afterWord.substring(cw.length()).trim();
                    // Tested as substrings of the rest, so 'chest' also matches 'chests' and
                    // 'table' matches 'tables'.
                    String[] craftTargetWords = {"axe", "sword", "pickaxe", "shovel", "hoe",
                            "shield", "bow", "armor", "helmet", "chest", "legs", "boots",
                            "table", "furnace", "torch", "door", "bed", "boat", "bucket",
                            "ladder", "fence", "sign"};
                    boolean hasCraftTarget = false;
                    for (String ct : craftTargetWords) {
                        if (remaining.contains(ct)) { hasCraftTarget = true; break; }
                    }
                    // 'never give me a sword' keeps its 'never', because 'sword' follows 'give'.
                    // keepNeverNegation makes fixVoiceMishearings leave it alone.
                    if (hasCraftTarget) {
                        host.debugLogChat("VOICE_FIX_AMBIGUOUS: Keeping 'never " + cw + "' as negation (craft target detected in '" + remaining + "')");
                        keepNeverNegation = true;
                        break;
                    }
                    // 'Never follow me' becomes 'nova follow me'. Everything after the first
                    // 'never ' is kept in its original casing.
                    cmd = "nova " + cmd.substring(cmd.toLowerCase().indexOf("never ") + 6);
                    lastInputWasNeverFix = true;
                    host.debugLogChat("VOICE_FIX_AMBIGUOUS: 'never' → 'nova' (before command word '" + cw + "') — confidence lowered");
                    break;
                }
            }
        } else if (cmdLower.startsWith("rob ")) {
            // Same rewrite for 'rob', but without the craft-target exception and without setting
            // lastInputWasNeverFix.
            String afterWord = cmdLower.substring(4).trim();
            for (String cw : commandWords) {
                if (afterWord.startsWith(cw + " ") || afterWord.equals(cw)) {
                    cmd = "nova " + cmd.substring(cmd.toLowerCase().indexOf("rob ") + 4);
                    host.debugLogChat("VOICE_FIX_AMBIGUOUS: 'rob' → 'nova' (before command word '" + cw + "') — confidence lowered");
                    break;
                }
            }
        }
        // --- DETECT LANGUAGE AND TRANSLATE IF NEEDED ---
        cmd = translateIfNeeded(cmd, mc);
        // --- APPLY VOICE WORD FIXES ---
        cmd = fixVoiceMishearings(cmd);
        // --- APPLY FUZZY ALIASES ---
        cmd = FuzzyWordMatcher.applyAliases(cmd);
        // --- INTENT CLASSIFICATION ---
        IntentClassifier.IntentResult voiceIntent = intentClassifier.classify(cmd);
        // Stored before the override and block below, so getLastVoiceIntent reflects this input
        // even when it is blocked.
        lastVoiceIntent = voiceIntent;
        NovaLogger.debugLog("INTENT: " + voiceIntent.toString());
        String cmdLower1 = cmd.toLowerCase();
        // Observations mentioning stop, enough, done or that's it are relabelled as movement
        // commands at confidence 0.85, so the block below lets them through. Matches are plain
        // substrings.
        if (voiceIntent.intent == IntentClassifier.IntentCategory.OBSERVATION &&
                (cmdLower1.contains("stop") || cmdLower1.contains("enough") ||
                        cmdLower1.contains("done") || cmdLower1.contains("that's it"))) {
            voiceIntent = new IntentClassifier.IntentResult(
                    IntentClassifier.IntentCategory.COMMAND_MOVEMENT, 0.85f, "override", voiceIntent.entities);
            lastVoiceIntent = voiceIntent;
            NovaLogger.debugLog("INTENT_OVERRIDE: Observation contained stop/enough/done — forcing COMMAND_MOVEMENT");
        }
        // Observation-type input that is not overridden is blocked only at confidence 0.75 or
        // above; lower-confidence observations still go to the host.
        if (voiceIntent.intent == IntentClassifier.IntentCategory.OBSERVATION && voiceIntent.confidence >= 0.75f) {
            host.debugLogChat("INTENT_BLOCK: Observation detected (conf=" + String.format("%.2f", voiceIntent.confidence) + ") — NOT routing as command: '" + cmd + "'");
            TelemetryManager.recordFeedback();
            lastInputWasVoice = false;
            return;
        }
        // --- HAND VOICE COMMAND TO CHAT HANDLER ---
        OnboardingFlow.onVoiceInput();
        // Without mc.field_1724 the command is dropped silently, but the flags below are still
        // reset.
        if (mc.field_1724 != null) {
            String playerName = mc.field_1724.method_7334().name();
            // lastInputWasVoice and lastInputWasNeverFix are still set during this call, so the
            // host can read them through the getters.
            host.onChatMessage(playerName, cmd, mc);
        }
        // Cleared after the handoff so that typed chat arriving later is not mistaken for voice.
        lastInputWasVoice = false;
        lastInputWasNeverFix = false;
    }

    /**
     * Rewrites in a fixed order: one transition prefix, one leading filler, specific mishearings,
     * the word-fix table, fragment fixes and 'yourself' removal. Then come count words and ore
     * names. Each step sees the previous output, so reordering changes results.
     */
    private String fixVoiceMishearings(String cmd) {
        String original = cmd;
        String lower = cmd.toLowerCase();
        // Strip transition phrases and leading fillers
        String[] transitionPrefixes = {
            "now what? ", "now what ", "now then, ", "now then ",
            "ok so ", "okay so ", "alright so ", "now, ", "now "
        };
        // Only the first matching prefix is stripped. Longer prefixes are listed first, so 'now
        // what ' wins over 'now '.
        for (String tp : transitionPrefixes) {
            if (lower.startsWith(tp)) {
                cmd = cmd.substring(tp.length()).trim();
                lower = cmd.toLowerCase();
                host.debugLogChat("VOICE_FIX_TRANSITION: Stripped '" + tp.trim() + "' → '" + cmd + "'");
                break;
            }
        }
        // Multi-word fillers come first so 'uh um ' is removed whole. At most one filler is
        // stripped per call.
        String[] voiceFillers = {"uh uh ", "uh um ", "um uh ", "hmm ", "uh ", "um ", "er "};
        for (String filler : voiceFillers) {
            if (lower.startsWith(filler)) {
                cmd = cmd.substring(filler.length()).trim();
                lower = cmd.toLowerCase();
                host.debugLogChat("VOICE_FIX_FILLER: Stripped leading filler '" + filler.trim() + "' → '" + cmd + "'");
                break;
            }
        }
        // Whisper-specific mishearings (pre-compiled patterns)
        cmd = PAT_INFECTED.matcher(cmd).replaceAll("infested");
        // These run before the word table and have no word boundaries. Their 'hey nova' output
        // then passes through the table's 'nova' rules unchanged.
        cmd = PAT_EINOVER.matcher(cmd).replaceAll("hey nova");
        cmd = PAT_IN_OVER.matcher(cmd).replaceAll("hey nova");
        cmd = PAT_A_NOVA.matcher(cmd).replaceAll("hey nova");
        // Data-driven word fixes
        for (Map.Entry<java.util.regex.Pattern, String> entry : VOICE_WORD_FIXES.entrySet()) {
            // Compares the pattern's source text, which the static block builds as (?i)\bnever\b.
            // Changing how keys are compiled would stop this skip from matching.
            if (keepNeverNegation && entry.getKey().pattern().equals("(?i)\\bnever\\b")) continue;
            cmd = entry.getKey().matcher(cmd).replaceAll(entry.getValue());
        }
        // Fragment-specific fixes (pre-compiled)
        cmd = PAT_MAKE_IT_DANCE.matcher(cmd).replaceAll("make it day");
        // For example, 'make it dance' and 'make it pay' both become 'make it day'.
        cmd = PAT_MAKE_IT_BAD.matcher(cmd).replaceAll("make it day");
        // Example: 'cut down that three' → 'cut down that tree'. Without a cutting verb earlier in
        // the sentence, 'three' is kept.
        if (PAT_CHOP_STREET.matcher(cmd).find()) {
            cmd = PAT_STREET_TO_TREE.matcher(cmd).replaceAll("tree");
        }
        // 'drop down' becomes 'chop down' only when tree, wood or log appears, tested as
        // substrings.
        if (cmd.toLowerCase().contains("tree") || cmd.toLowerCase().contains("wood") || cmd.toLowerCase().contains("log")) {
            cmd = cmd.replaceAll("(?i)\\bdrop\\s+down\\b", "chop down");
        }
        // "for yourself" fix
        cmd = PAT_FOR_YOURSELF.matcher(cmd).replaceAll("");
        // For example, 'build yourself a house' → 'build a house' by this mid-sentence pass.
        cmd = PAT_YOURSELF_MID.matcher(cmd).replaceAll("");
        cmd = PAT_YOURSELF_END.matcher(cmd).replaceAll("");
        // lower is refreshed here, so the checks below see the word-fixed text but not their own
        // replacements.
        lower = cmd.toLowerCase();
        // Logged only when the change goes beyond letter case.
        if (!cmd.equalsIgnoreCase(original)) {
            host.debugLogChat("VOICE_FIX_WORDS: '" + original + "' → '" + cmd + "'");
        }
        // "thin X" → "10 X"
        String[] gameWords = { "iron", "diamond", "gold", "coal", "copper", "lapis", "redstone", "emerald",
                "ore", "sand", "dirt", "stone", "wood", "log", "cobble", "gravel", "block",
                "tree", "flower", "oak", "birch", "spruce", "dark", "planks", "glass",
                "wool", "brick", "obsidian", "netherrack" };
        // For each game word: 'thin X' → '10 X'; 'for X' → '4 X' unless a search phrase such as
        // 'look for' appears anywhere; 'tree X' → '3 X'. Examples: 'mine thin gold' → 'mine 10
        // gold', 'get for iron' → 'get 4 iron'.
        for (String gw : gameWords) {
            if (lower.contains("thin " + gw)) cmd = cmd.replaceAll("(?i)thin " + gw, "10 " + gw);
            if (lower.contains("for " + gw) && !lower.contains("look for") && !lower.contains("dig for")
                    && !lower.contains("mine for") && !lower.contains("search for") && !lower.contains("go for")) {
                // The lookbehind repeats the search-phrase guard at the match itself.
                cmd = cmd.replaceAll("(?i)(?<!look |dig |mine |search |go )for " + gw, "4 " + gw);
            }
            // Wood-type words are excluded so that 'tree log' or 'tree oak' stay as written.
            if (lower.contains("tree " + gw) && !gw.equals("log") && !gw.equals("wood")
                    && !gw.equals("oak") && !gw.equals("birch") && !gw.equals("spruce") && !gw.equals("dark")) {
                cmd = cmd.replaceAll("(?i)tree " + gw, "3 " + gw);
            }
        }
        // These catch 'thin' after a verb even when no game word follows, e.g. 'mine thin' → 'mine
        // 10'.
        cmd = PAT_MINE_THIN.matcher(cmd).replaceAll("mine 10");
        cmd = PAT_GET_THIN.matcher(cmd).replaceAll("get 10");
        cmd = PAT_FIND_THIN.matcher(cmd).replaceAll("find 10");
        cmd = PAT_DIG_THIN.matcher(cmd).replaceAll("dig 10");
        cmd = PAT_BUILD_FACE_CASE.matcher(cmd).replaceAll("$1$2base");
        // Example: 'find die mine' → 'find diamond'; 'dime end' likewise becomes 'diamond'.
        cmd = PAT_DIE_MINED.matcher(cmd).replaceAll("diamond");
        cmd = PAT_DYE_MINED.matcher(cmd).replaceAll("diamond");
        cmd = PAT_DIME_END.matcher(cmd).replaceAll("diamond");
        // 'cold' becomes 'gold' only when a mine, find, dig or get verb appears, so a sentence
        // about being cold stays unchanged.
        if (lower.contains("mine") || lower.contains("find") || lower.contains("dig") || lower.contains("get")) {
            cmd = PAT_COLD.matcher(cmd).replaceAll("gold");
        }
        // Needs mine, find or dig but not get. For example, 'mine call' → 'mine coal'.
        if (lower.contains("mine") || lower.contains("find") || lower.contains("dig")) {
            cmd = PAT_CALLED.matcher(cmd).replaceAll("coal");
            cmd = PAT_CALL.matcher(cmd).replaceAll("coal");
        }
        // These run without any verb condition, e.g. 'find red stone' → 'find redstone'.
        cmd = PAT_I_EARN.matcher(cmd).replaceAll("iron");
        cmd = PAT_I_RUN.matcher(cmd).replaceAll("iron");
        cmd = PAT_READ_STONE.matcher(cmd).replaceAll("redstone");
        cmd = PAT_RED_STONE.matcher(cmd).replaceAll("redstone");
        cmd = PAT_LAUGH_IS.matcher(cmd).replaceAll("lapis");
        cmd = PAT_LAP_IS.matcher(cmd).replaceAll("lapis");
        // Logs any exact change, including case-only ones that the earlier log skipped.
        if (!cmd.equals(original)) {
            NovaLogger.debugLog("VOICE_FIX: '" + original + "' → '" + cmd + "'");
        }
        return cmd;
    }

    /**
     * Returns cmd unchanged unless it has Cyrillic or scores as Afrikaans. A local translation
     * comes back lowercased, and null or empty input is returned as is.
     */
    public String translateIfNeeded(String cmd, class_310 mc) {
        if (cmd == null || cmd.isEmpty()) return cmd;
        String lower = cmd.toLowerCase().trim();
        // --- RUSSIAN/CYRILLIC FIRST-PASS ---
        if (CYRILLIC_PATTERN.matcher(lower).find()) {
            // Any Cyrillic letter sends the whole input to the Russian path, and Afrikaans scoring
            // is skipped.
            return translateRussian(cmd, lower, mc);
        }
        // --- AFRIKAANS DETECTION ---
        String[] words = PAT_WHITESPACE.split(lower);
        // Example: 'maak vir my fakkels' has 4 words and 2 markers (maak, vir), a ratio of 0.5, so
        // it is treated as Afrikaans.
        int afrikaansScore = 0;
        int totalWords = words.length;
        for (String word : words) {
            if (AFRIKAANS_MARKERS.contains(word)) afrikaansScore++;
        }
        // Needs at least 3 words and at least 2 marker words before the ratio is checked.
        if (totalWords < 3 || afrikaansScore < 2) return cmd;
        float ratio = (float) afrikaansScore / totalWords;
        // For example, 2 markers among 6 words is a ratio of 0.33, so the text passes through
        // untranslated.
        if (ratio < 0.4f) return cmd;
        NovaLogger.debugLog("TRANSLATE: Detected Afrikaans (score=" + afrikaansScore + "/" + totalWords
                + ", ratio=" + String.format("%.0f%%", ratio * 100) + ")");
        // Records the detected language on the shared config before translating, even if
        // translation later fails.
        if (PriviZaClient.config != null) {
            PriviZaClient.config.playerLanguage = "af";
        }
        // Try local quick-translation first
        String translated = lower;
        // Works on the lowercased text, so the original capitalisation is lost from this point.
        for (Map.Entry<String, String> entry : AFRIKAANS_QUICK.entrySet()) {
            translated = translated.replace(entry.getKey(), entry.getValue());
        }
        // Any change counts as a local success. Leftover Afrikaans function words are then
        // deleted, so 'maak vir my fakkels' → 'make me torches'.
        if (!translated.equals(lower)) {
            translated = translated.replaceAll("\\b(vir|die|het|kan|sal|ek|jy|sy|hy|dit|is|en|met|van|na|uit|op|af)\\b", "").trim();
            translated = translated.replaceAll("\\s+", " ").trim();
            NovaLogger.debugLog("TRANSLATE: Local: '" + cmd + "' → '" + translated + "'");
            // The translation is shown on the HUD so the player sees what was understood.
            HudMessageManager.addHudMessage("[Afrikaans > English: \"" + translated + "\"]", HudMessageManager.MessageType.STATUS);
            return translated;
        }
        // Local failed — ask GPT
        NovaLogger.debugLog("TRANSLATE: Local failed, asking GPT for: '" + cmd + "'");
        // Reached only when no table entry matched. A non-empty result is returned without further
        // cleanup.
        String gptResult = brain.translateSync(cmd, "Afrikaans", "English");
        if (gptResult != null && !gptResult.isEmpty()) {
            NovaLogger.debugLog("TRANSLATE: GPT: '" + cmd + "' → '" + gptResult + "'");
            HudMessageManager.addHudMessage("[Afrikaans > English: \"" + gptResult + "\"]", HudMessageManager.MessageType.STATUS);
            return gptResult;
        }
        NovaLogger.debugLog("TRANSLATE: Failed for '" + cmd + "' — passing through");
        // The original cmd, not the lowercased copy, is passed through when both strategies fail.
        return cmd;
    }

    /**
     * Uses the same local-then-brain strategy as the Afrikaans path, and records 'ru' first
     * whenever config is present.
     */
    private String translateRussian(String original, String lower, class_310 mc) {
        NovaLogger.debugLog("TRANSLATE: Detected Russian (Cyrillic characters found)");
        if (PriviZaClient.config != null) {
            PriviZaClient.config.playerLanguage = "ru";
        }
        String translated = lower;
        for (Map.Entry<String, String> entry : RUSSIAN_QUICK.entrySet()) {
            translated = translated.replace(entry.getKey(), entry.getValue());
        }
        if (!translated.equals(lower)) {
            // Cyrillic words that no entry translated are deleted rather than kept, so only the
            // English parts remain.
            translated = translated.replaceAll("[\u0430-\u044F\u0410-\u042F\u0451\u0401]+", "").trim();
            translated = translated.replaceAll("\\s+", " ").trim();
            NovaLogger.debugLog("TRANSLATE: Russian local: '" + original + "' → '" + translated + "'");
            HudMessageManager.addHudMessage("[Русский > English: \"" + translated + "\"]", HudMessageManager.MessageType.STATUS);
            return translated;
        }
        NovaLogger.debugLog("TRANSLATE: Russian local failed, asking GPT for: '" + original + "'");
        // Called only when no table entry changed the text. The untouched original goes to the
        // brain.
        String gptResult = brain.translateSync(original, "Russian", "English");
        if (gptResult != null && !gptResult.isEmpty()) {
            NovaLogger.debugLog("TRANSLATE: Russian GPT: '" + original + "' → '" + gptResult + "'");
            HudMessageManager.addHudMessage("[Русский > English: \"" + gptResult + "\"]", HudMessageManager.MessageType.STATUS);
            return gptResult;
        }
        NovaLogger.debugLog("TRANSLATE: Russian failed for '" + original + "' — passing through");
        // The original text is passed through when neither strategy produced a result.
        return original;
    }
}
