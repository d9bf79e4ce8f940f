/*
 * Turns lowercase chat text into values the command code acts on: block and wood ids, flower
 * names, item counts, radii, and the block to break for a wanted item. Every member is static; the
 * precompiled patterns and fixed sets are shared, read-only tables. Most resolvers test substrings
 * in a fixed order and return on the first hit, so that order decides which name wins when a
 * phrase holds several. resolveBlockName ends by stripping filler words and checking what remains
 * against BlockNames and KNOWN_BLOCKS, and returns null when neither accepts it.
 */
package com.priviza.companion;

import com.priviza.data.BlockNames;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shared static helpers for parsing user commands.
 */
public final class CommandUtils {

        /**
         * Blocks instantiation; every member is static.
         */
        private CommandUtils() {}

        // ===== Constants =====
        public static final java.util.regex.Pattern PAT_DIM = java.util.regex.Pattern.compile("\\d+\\s*(?:by|x)\\s*\\d+");
        /**
         * Whole-word match, so the "till" inside "still" does not count.
         */
        public static final java.util.regex.Pattern PAT_TILL_WORD = java.util.regex.Pattern.compile("\\btill\\b");
        /**
         * Word boundaries keep "nice" or "dice" from resolving to ice in resolveBlockName.
         */
        private static final java.util.regex.Pattern PAT_ICE_WORD = java.util.regex.Pattern.compile("\\bice\\b");
        /**
         * Captures a standalone run of digits. The "10" in "get 10 logs" matches, but the digits
         * of "10x" do not, because the x leaves no word boundary.
         */
        private static final java.util.regex.Pattern PAT_DIGIT = java.util.regex.Pattern.compile("\\b(\\d+)\\b");
        /**
         * Filler words that resolveBlockName removes before it treats what is left as a block id.
         * They cover verbs, articles, pronouns, count words and politeness words.
         */
        private static final String[] STRIP_WORDS = {
                "mine", "dig", "get", "me", "bring", "go", "find",
                "some", "the", "a", "an", "of", "for", "nova", "please", "can", "you",
                "pick", "grab", "collect", "harvest", "break", "blocks", "block", "pieces", "piece", "bits",
                "fetch", "give", "want", "need", "look", "search", "gather", "lets", "let",
                "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
                "twenty", "thirty", "forty", "fifty", "sixty", "hundred",
                "that", "this", "those", "it", "its", "your", "my", "more", "up", "down",
                "over", "there", "here", "out", "now", "just", "really", "very", "much",
                "more", "then", "also", "another", "extra", "some", "any", "still", "again",
                "okay", "and", "or", "like", "about", "not", "all", "them", "only"
        };
        /**
         * Holds one whole-word pattern per STRIP_WORDS entry, filled by the static block below, so
         * no pattern is compiled per call.
         */
        private static final java.util.regex.Pattern[] STRIP_WORD_PATTERNS = new java.util.regex.Pattern[STRIP_WORDS.length];

        static {
                for (int i = 0; i < STRIP_WORDS.length; i++) {
                        // Entries are plain letters and need no regex quoting. The \b on each side
                        // keeps "mine" from being cut out of "mineral".
                        STRIP_WORD_PATTERNS[i] = java.util.regex.Pattern.compile("\\b" + STRIP_WORDS[i] + "\\b");
                }
        }
        /**
         * Each number-word pattern is wrapped in .* so matches() succeeds when the word appears
         * anywhere. The \b stops "one" from matching inside "stone" or "bone".
         */
        private static final java.util.regex.Pattern PAT_ONE = java.util.regex.Pattern.compile(".*\\bone\\b.*");
        private static final java.util.regex.Pattern PAT_TWO = java.util.regex.Pattern.compile(".*\\btwo\\b.*");
        private static final java.util.regex.Pattern PAT_THREE = java.util.regex.Pattern.compile(".*\\bthree\\b.*");
        private static final java.util.regex.Pattern PAT_FOUR = java.util.regex.Pattern.compile(".*\\bfour\\b.*");
        private static final java.util.regex.Pattern PAT_FIVE = java.util.regex.Pattern.compile(".*\\bfive\\b.*");
        private static final java.util.regex.Pattern PAT_SIX = java.util.regex.Pattern.compile(".*\\bsix\\b.*");
        private static final java.util.regex.Pattern PAT_SEVEN = java.util.regex.Pattern.compile(".*\\bseven\\b.*");
        private static final java.util.regex.Pattern PAT_EIGHT = java.util.regex.Pattern.compile(".*\\beight\\b.*");
        private static final java.util.regex.Pattern PAT_NINE = java.util.regex.Pattern.compile(".*\\bnine\\b.*");
        private static final java.util.regex.Pattern PAT_TEN = java.util.regex.Pattern.compile(".*\\bten\\b.*");
        private static final java.util.regex.Pattern PAT_TWELVE = java.util.regex.Pattern.compile(".*\\btwelve\\b.*");
        private static final java.util.regex.Pattern PAT_FIFTEEN = java.util.regex.Pattern.compile(".*\\bfifteen\\b.*");
        private static final java.util.regex.Pattern PAT_TWENTY = java.util.regex.Pattern.compile(".*\\btwenty\\b.*");
        private static final java.util.regex.Pattern PAT_THIRTY = java.util.regex.Pattern.compile(".*\\bthirty\\b.*");
        private static final java.util.regex.Pattern PAT_FIFTY = java.util.regex.Pattern.compile(".*\\bfifty\\b.*");
        private static final java.util.regex.Pattern PAT_HUNDRED = java.util.regex.Pattern.compile(".*\\bhundred\\b.*");
        private static final java.util.regex.Pattern PAT_STACK = java.util.regex.Pattern.compile(".*\\bstack\\b.*");
        /**
         * This must be tested before PAT_STACK, which would also match "half stack".
         */
        private static final java.util.regex.Pattern PAT_HALF_STACK = java.util.regex.Pattern.compile(".*\\bhalf stack\\b.*");
        /**
         * Vague amounts; parseNumber maps these to 2.
         */
        private static final java.util.regex.Pattern PAT_SOME = java.util.regex.Pattern.compile(".*\\bsome\\b.*|.*\\ba few\\b.*|.*\\ba bunch\\b.*");
        /**
         * "lots?" accepts both "lot of" and "lots of"; parseNumber maps these to 32.
         */
        private static final java.util.regex.Pattern PAT_LOTS = java.util.regex.Pattern.compile(".*\\blots? of\\b.*|.*\\bmany\\b.*");
        /**
         * Table of wood words to log ids, read by resolveWoodType through substring tests.
         * Two-word woods are listed in both spaced and underscored form.
         */
        public static final Map<String, String> WOOD_TYPES = Map.ofEntries(
                Map.entry("dark oak", "dark_oak_log"),
                Map.entry("dark_oak", "dark_oak_log"),
                Map.entry("oak", "oak_log"),
                Map.entry("birch", "birch_log"),
                Map.entry("spruce", "spruce_log"),
                Map.entry("jungle", "jungle_log"),
                Map.entry("acacia", "acacia_log"),
                Map.entry("cherry", "cherry_log"),
                Map.entry("mangrove", "mangrove_log"),
                Map.entry("pale oak", "pale_oak_log"),
                Map.entry("pale_oak", "pale_oak_log")
        );
        /**
         * Ids for which needsSilkTouch returns true. Lookup is exact, so "coral" and "coral_block"
         * each need their own entry.
         */
        private static final Set<String> SILK_TOUCH_BLOCKS = Set.of(
                "glass", "glass_pane",
                "ice", "packed_ice", "blue_ice",
                "grass_block", "mycelium", "podzol",
                "coral", "coral_block",
                "bookshelf", "beehive", "bee_nest",
                "campfire", "turtle_egg", "ender_chest",
                "mushroom_block"
        );
        /**
         * Ids and short names accepted by resolveBlockName's final check and by isKnownBlock.
         * Besides real ids it holds generic words such as "log", "wood", "iron" and "flower".
         */
        private static final Set<String> KNOWN_BLOCKS = Set.of(
                "stone", "cobblestone", "dirt", "grass_block", "grass", "sand", "red_sand",
                "gravel", "clay", "sandstone", "red_sandstone", "granite", "diorite", "andesite",
                "deepslate", "tuff", "calcite", "obsidian", "netherrack", "basalt", "blackstone",
                "end_stone", "purpur_block",
                "oak_log", "birch_log", "spruce_log", "jungle_log", "acacia_log", "dark_oak_log",
                "mangrove_log", "cherry_log",
                "oak_planks", "birch_planks", "spruce_planks", "planks", "log", "wood",
                "iron_ore", "gold_ore", "diamond_ore", "coal_ore", "copper_ore", "lapis_ore",
                "redstone_ore", "emerald_ore",
                "iron", "gold", "diamond", "coal", "copper", "lapis", "redstone", "emerald",
                "cobbled_deepslate", "mossy_cobblestone", "smooth_stone", "stone_bricks",
                "bricks", "brick", "nether_bricks", "quartz_block", "quartz", "prismarine",
                "dark_prismarine", "terracotta", "concrete", "wool",
                "glass", "glass_pane", "glowstone", "sea_lantern", "torch", "lantern", "campfire",
                "ice", "packed_ice", "blue_ice", "snow_block", "snow",
                "crafting_table", "furnace", "chest", "barrel", "anvil", "enchanting_table",
                "brewing_stand", "cauldron", "lectern", "smoker", "blast_furnace",
                "pumpkin", "melon", "hay_block", "sponge", "bone_block",
                "sugar_cane", "bamboo", "cactus", "kelp", "vine",
                "flower", "poppy", "dandelion", "fern", "dead_bush", "mushroom",
                "bookshelf", "ladder", "door", "fence", "gate", "bed", "cake", "bell", "beacon",
                "rail", "powered_rail", "detector_rail",
                "piston", "sticky_piston", "slime_block", "honey_block",
                "tnt", "dispenser", "dropper", "hopper", "observer",
                "soul_sand", "soul_soil", "crying_obsidian", "respawn_anchor",
                "amethyst", "moss_block", "moss", "dripstone",
                "sculk", "mud", "packed_mud", "mud_bricks",
                "copper_block", "iron_block", "gold_block", "diamond_block", "emerald_block",
                "lapis_block", "redstone_block", "coal_block", "netherite_block"
        );

        // ===== Resource Name Resolvers =====

        public static String resolveWoodType(String lower) {
            // Two-word woods are checked first because Map.ofEntries gives no iteration order and
            // "dark oak" also contains "oak"; without these lines the loop could return oak_log.
            if (lower.contains("dark oak") || lower.contains("dark_oak")) return "dark_oak_log";
            if (lower.contains("pale oak") || lower.contains("pale_oak")) return "pale_oak_log";
            for (Map.Entry<String, String> entry : WOOD_TYPES.entrySet()) {
                if (lower.contains(entry.getKey())) return entry.getValue();
            }
            // Fallback when no wood word appears, including for an empty string.
            return "oak_log";
        }

        /**
         * Resolves a phrase to a block id in three stages: keyword checks where the first hit
         * wins, then filler stripping, then validation of what is left. For example, "place a
         * glass pane" gives glass_pane because that check comes before the plain glass check. Any
         * specific flower word such as "tulip" collapses to the generic "flower" here.
         */
        public static String resolveBlockName(String lower) {
            if (lower.contains("flower") || lower.contains("daisy") || lower.contains("poppy")
                    || lower.contains("dandelion") || lower.contains("tulip") || lower.contains("orchid")
                    || lower.contains("bluet") || lower.contains("allium") || lower.contains("cornflower")
                    || lower.contains("lily")) return "flower";
            if (lower.contains("cobble") || lower.contains("cobbles")) return "cobblestone";
            if (lower.contains("sugar") || lower.contains("cane")) return "sugar_cane";
            if (lower.contains("crafting table") || lower.contains("graphing table") || lower.contains("workbench")) return "crafting_table";
            if (lower.contains("furnace")) return "furnace";
            if (lower.contains("anvil")) return "anvil";
            if (lower.contains("enchant")) return "enchanting_table";
            if (lower.contains("brewing")) return "brewing_stand";
            if (lower.contains("bed")) return "bed";
            if (lower.contains("torch")) return "torch";
            if (lower.contains("ladder")) return "ladder";
            if (lower.contains("door")) return "door";
            if (lower.contains("fence")) return "fence";
            if (lower.contains("glass pane")) return "glass_pane";
            if (lower.contains("glass")) return "glass";
            if (lower.contains("bookshelf")) return "bookshelf";
            if (lower.contains("sponge")) return "sponge";
            if (lower.contains("melon")) return "melon";
            if (lower.contains("pumpkin")) return "pumpkin";
            if (lower.contains("hay")) return "hay_block";
            if (lower.contains("wool")) return "wool";
            if (lower.contains("terracotta")) return "terracotta";
            if (lower.contains("concrete")) return "concrete";
            if (lower.contains("prismarine")) return "prismarine";
            if (lower.contains("quartz")) return "quartz_block";
            if (lower.contains("glowstone")) return "glowstone";
            if (lower.contains("netherrack")) return "netherrack";
            if (lower.contains("soul sand")) return "soul_sand";
            if (lower.contains("obsidian")) return "obsidian";
            if (PAT_ICE_WORD.matcher(lower).find()) return "ice";
            if (lower.contains("moss")) return "moss_block";
            if (lower.contains("mushroom")) return "mushroom";
            if (lower.contains("fern")) return "fern";
            // An explicit "grass block" wins over the verb-based guesses below.
            if ((lower.contains("grass block") || lower.contains("grass_block"))) return "grass_block";
            // Plant-like verbs are tested before the digging verbs on the next line. So "break the
            // grass" gives short_grass, and so does "dig tall grass".
            if (lower.contains("grass") && (lower.contains("seed") || lower.contains("break") || lower.contains("punch") || lower.contains("hit") || lower.contains("pick") || lower.contains("tall") || lower.contains("short"))) return "short_grass";
            // Digging or fetching verbs such as "mine grass" or "get grass" give grass_block. Bare
            // "grass" falls through to short_grass.
            if (lower.contains("grass") && (lower.contains("mine") || lower.contains("dig") || lower.contains("gather") || lower.contains("get") || lower.contains("give") || lower.contains("bring"))) return "grass_block";
            if (lower.contains("grass")) return "short_grass";
            if (lower.contains("dead bush")) return "dead_bush";
            if (lower.contains("vine")) return "vine";
            if (lower.contains("cactus")) return "cactus";
            if (lower.contains("bamboo")) return "bamboo";
            if (lower.contains("kelp")) return "kelp";
            if (lower.contains("seagrass")) return "seagrass";
            if (lower.contains("wither skull") || lower.contains("wither skeleton skull")) return "wither_skeleton_skull";
            if (lower.contains("skull") || lower.contains("head")) return "skeleton_skull";

            // Strip filler words and numbers, leaving a candidate block id
            String cleaned = lower;
            // Patterns run in STRIP_WORDS order, each on the previous result. Removed words leave
            // their spaces behind, so neighbouring words never merge. Example: "get me some red
            // sand please" leaves "red sand" padded with spaces.
            for (java.util.regex.Pattern p : STRIP_WORD_PATTERNS) {
                cleaned = p.matcher(cleaned).replaceAll("");
            }
            // Digits go first, then every character outside a-z and whitespace, which drops
            // punctuation, underscores and uppercase letters. Runs of spaces then become single
            // underscores. The example ends as "red_sand", while typed "red_sand" would become
            // "redsand".
            cleaned = cleaned.replaceAll("\\d+", "").replaceAll("[^a-z\\s]", "").trim()
                    .replaceAll("\\s+", "_");
            cleaned = cleaned.replaceAll("^_+|_+$", "");
            // An empty result means the phrase held only filler; "get me some" strips to nothing.
            // The original text is then scanned for a few common materials, with stone as the
            // default.
            if (cleaned.isEmpty() || cleaned.equals("_")) {
                if (lower.contains("sand")) return "sand";
                if (lower.contains("dirt")) return "dirt";
                if (lower.contains("gravel")) return "gravel";
                if (lower.contains("clay")) return "clay";
                if (lower.contains("stone")) return "stone";
                if (lower.contains("snow")) return "snow";
                return "stone";
            }
            // Returns null when the cleaned id is neither a known name fragment nor a known block
            // id ("red_sand", "oak_log"), so callers must handle a null block name.
            if (!BlockNames.isKnownBlockName(cleaned) && !KNOWN_BLOCKS.contains(cleaned)) return null;
            return cleaned;
        }

        /**
         * Picks a specific plant id from the first matching substring, in the listed order.
         * "ANY_FLOWER" signals that no particular kind was named.
         */
        public static String resolveFlowerName(String lower) {
            if (lower.contains("poppy")) return "poppy";
            if (lower.contains("dandelion")) return "dandelion";
            if (lower.contains("tulip")) return "tulip";
            if (lower.contains("daisy")) return "oxeye_daisy";
            if (lower.contains("orchid")) return "blue_orchid";
            if (lower.contains("allium")) return "allium";
            if (lower.contains("cornflower")) return "cornflower";
            if (lower.contains("lily")) return "lily_of_the_valley";
            if (lower.contains("rose")) return "rose";
            if (lower.contains("sunflower")) return "sunflower";
            if (lower.contains("lilac")) return "lilac";
            if (lower.contains("peony")) return "peony";
            if (lower.contains("mushroom")) return "mushroom";
            if (lower.contains("fern")) return "fern";
            if (lower.contains("dead bush")) return "dead_bush";
            if (lower.contains("vine")) return "vine";
            if (lower.contains("grass")) return "short_grass";
            return "ANY_FLOWER";
        }

        /**
         * A standalone digit run wins over any number word, so "bring two, no 5 logs" gives 5. The
         * word checks then run from one upward and the first hit wins, so "two or three" gives 2.
         * Returns 0 when no quantity is found.
         */
        public static int parseNumber(String text) {
            java.util.regex.Matcher m = PAT_DIGIT.matcher(text);
            if (m.find()) {
                // A digit run too large for an int throws here. The exception is ignored and the
                // word checks run instead.
                try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignored) {}
            }
            // Besides the word one, "a tree" and "a single" count as 1, and "couple" on the next
            // line counts as 2.
            if (PAT_ONE.matcher(text).matches() || text.contains("a tree") || text.contains("a single")) return 1;
            if (PAT_TWO.matcher(text).matches() || text.contains("couple")) return 2;
            if (PAT_THREE.matcher(text).matches()) return 3;
            if (PAT_FOUR.matcher(text).matches()) return 4;
            if (PAT_FIVE.matcher(text).matches()) return 5;
            if (PAT_SIX.matcher(text).matches()) return 6;
            if (PAT_SEVEN.matcher(text).matches()) return 7;
            if (PAT_EIGHT.matcher(text).matches()) return 8;
            if (PAT_NINE.matcher(text).matches()) return 9;
            if (PAT_TEN.matcher(text).matches()) return 10;
            if (PAT_TWELVE.matcher(text).matches()) return 12;
            if (PAT_FIFTEEN.matcher(text).matches()) return 15;
            if (PAT_TWENTY.matcher(text).matches()) return 20;
            if (PAT_THIRTY.matcher(text).matches()) return 30;
            if (PAT_FIFTY.matcher(text).matches()) return 50;
            if (PAT_HUNDRED.matcher(text).matches()) return 100;
            // Half stack is tested first because PAT_STACK also matches it. The results are 32 and
            // a full stack of 64.
            if (PAT_HALF_STACK.matcher(text).matches()) return 32;
            if (PAT_STACK.matcher(text).matches()) return 64;
            // Vague amounts come last so that any explicit number word wins.
            if (PAT_SOME.matcher(text).matches()) return 2;
            if (PAT_LOTS.matcher(text).matches()) return 32;
            return 0;
        }

        /**
         * Returns the block to break to obtain the named item: "flint" gives gravel, "cobblestone"
         * gives stone, "planks" gives log. With silkTouchRequested true the name comes back
         * unchanged. Otherwise a null name throws NullPointerException from the switch.
         */
        public static String resolveMineable(String blockName, boolean silkTouchRequested) {
            if (silkTouchRequested) return blockName;
            return switch (blockName) {
                case "cobblestone", "cobble" -> "stone";
                case "dirt" -> "grass_block";
                case "flint" -> "gravel";
                case "stick" -> "dead_bush";
                case "plank", "planks" -> "log";
                case "string" -> "cobweb";
                case "charcoal" -> "log";
                case "redstone" -> "redstone_ore";
                case "bone_meal" -> "bone";
                default -> blockName;
            };
        }

        /**
         * Exact, case-sensitive lookup, so a partial name like "blue" returns false.
         */
        public static boolean needsSilkTouch(String blockName) {
            return SILK_TOUCH_BLOCKS.contains(blockName);
        }

        /**
         * Tries an exact hit first, then a loose test in both directions. "oak" is true because
         * "oak_log" contains it, and "iron_pickaxe" is true because it contains "iron". Null or
         * empty gives false.
         */
        public static boolean isKnownBlock(String name) {
            if (name == null || name.isEmpty()) return false;
            if (KNOWN_BLOCKS.contains(name)) return true;
            for (String known : KNOWN_BLOCKS) {
                if (known.contains(name) || name.contains(known)) return true;
            }
            return false;
        }

        /**
         * Scans digit runs in order and returns the first usable radius. Values from 3 to 500 are
         * returned as they are, anything above 500 is capped at 500, and 0 to 2 are skipped. For
         * "dig 2 deep in a 40 block area" the 2 is skipped and 40 is returned.
         */
        public static int parseRadiusFromCommand(String lower, int defaultRadius) {
            // The unit word after the number is optional and does not affect the result. This
            // pattern is compiled on every call.
            java.util.regex.Matcher m = Pattern.compile("(\\d+)\\s*(block|radius|metre|meter)?").matcher(lower);
            while (m.find()) {
                int val = Integer.parseInt(m.group(1));
                if (val >= 3 && val <= 500) return val;
                if (val > 500) return 500;
            }
            // With no usable digits, number words are checked from largest to smallest. "twenty
            // five" must come before "twenty" or it would give 20.
            if (lower.contains("thousand")) return 500;
            if (lower.contains("hundred")) return 100;
            if (lower.contains("fifty")) return 50;
            if (lower.contains("twenty five") || lower.contains("twenty-five")) return 25;
            if (lower.contains("twenty")) return 20;
            // matches() with the .*-wrapped PAT_TEN counts only a whole word ten.
            if (PAT_TEN.matcher(lower).matches()) return 10;
            // The caller's default is used when no number is found.
            return defaultRadius;
        }
    }
