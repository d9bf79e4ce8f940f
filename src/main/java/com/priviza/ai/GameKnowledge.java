/*
 * Answers game questions for a companion character from fixed tables held in code. Each public
 * static method takes a keyword or free text, lowercases it, and picks a canned string or
 * immutable list by switch cases, substring tests or keyword scoring. The only shared state is
 * CHEST_CATEGORIES, an insertion-ordered map filled once by the static initializer and read by
 * getChestCategoryNames, getCategoryItems, categorizeItem and itemBelongsInCategory; its order
 * decides ties and partial matches. detectStage turns inventory text into a GameStage, which
 * getStageName and getPriorities then map to a label and a step list. Methods that call
 * toLowerCase on their argument throw NullPointerException on null; getBiomeHazard is the only one
 * that checks for null itself.
 */
package com.priviza.ai;

import java.util.Collections;
import java.util.List;

/**
 * Built-in Minecraft game knowledge base — data, recipes, strategies.
 */
public class GameKnowledge {

    // === Game Version ===
    public static final String MINECRAFT_VERSION = "1.20.1";
    public static final String DATA_VERIFIED_DATE = "2026-03-22";

    /** Check if our data matches a given version; true when it differs. */
    public static boolean needsVersionUpdate(String currentMCVersion) {
        // equals is called on the constant, so a null argument makes equals return false and the
        // method return true. Only an exact, case-sensitive match returns false.
        return !MINECRAFT_VERSION.equals(currentMCVersion);
    }

    // === Game Stages with Strategies ===
    public enum GameStage {
        /**
         * getStageName and getPriorities each switch over every constant with no default branch,
         * so any new constant needs a case in both, or those switch expressions stop compiling.
         */
        EARLY_GAME,     // Just spawned, need basics
        IRON_AGE,       // Have iron tools, need diamonds
        DIAMOND_AGE,    // Diamond gear, preparing for Nether
        NETHER_PREP,    // Going to Nether
        NETHER,         // In/from Nether, need blaze rods + pearls
        STRONGHOLD,     // Looking for stronghold
        END_FIGHT,      // Fighting the dragon
        POST_DRAGON,    // After first dragon, exploring End cities / Elytra
        ENDGAME         // Netherite+, beacons, farms
    }

    /**
     * Maps free-form inventory text to a stage by substring tests on the lowercased text. The
     * tests run in a fixed order and the first hit wins, so markers of later progress are checked
     * before earlier ones. Example: text holding both "iron_ingot" and "blaze_rod" fails the
     * ENDGAME and STRONGHOLD tests, then hits the blaze test and returns NETHER before the iron
     * test is reached. Item names are matched as fragments, so "diamond_pickaxe" also matches
     * inside any longer name that contains it.
     */
    public static GameStage detectStage(String inventoryContents) {
        // Lowercasing lets mixed-case inventory text match the lowercase fragments below. A null
        // argument throws NullPointerException here.
        String inv = inventoryContents.toLowerCase();

        // Any one of these three fragments is enough. This test runs first, so it outranks every
        // other marker, netherite included.
        if (inv.contains("elytra") || inv.contains("shulker_box") || inv.contains("nether_star")) {
            return GameStage.ENDGAME;
        }
        // Both spellings of the eye item are accepted, since either may appear in the text.
        if (inv.contains("ender_eye") || inv.contains("eye_of_ender")) {
            return GameStage.STRONGHOLD;
        }
        // Blaze powder counts too, so crafted powder with no rods left still returns NETHER.
        if (inv.contains("blaze_rod") || inv.contains("blaze_powder")) {
            return GameStage.NETHER;
        }
        // Both items are required. Obsidian alone, or flint_and_steel alone, falls through to the
        // later tests.
        if (inv.contains("obsidian") && inv.contains("flint_and_steel")) {
            return GameStage.NETHER_PREP;
        }
        // This test follows the obsidian and flint_and_steel test, so text holding "netherite"
        // together with both of those items returns NETHER_PREP rather than POST_DRAGON. Any name
        // containing the fragment counts, whether an ingot, scrap or tool.
        if (inv.contains("netherite")) {
            return GameStage.POST_DRAGON;
        }
        // An enchanting_table counts here even when no diamond tool is in the text.
        if (inv.contains("diamond_pickaxe") || inv.contains("diamond_sword") || inv.contains("enchanting_table")) {
            return GameStage.DIAMOND_AGE;
        }
        // A single iron_ingot is enough to move past EARLY_GAME.
        if (inv.contains("iron_pickaxe") || inv.contains("iron_sword") || inv.contains("iron_ingot")) {
            return GameStage.IRON_AGE;
        }
        // Reached for empty text, or for text that holds none of the fragments above.
        return GameStage.EARLY_GAME;
    }

    /**
     * Gives the display label used instead of the raw constant name. A null stage throws
     * NullPointerException from the switch.
     */
    public static String getStageName(GameStage stage) {
        return switch (stage) {
            case EARLY_GAME -> "Early Game (wood & stone)";
            case IRON_AGE -> "Iron Age (iron tools & armor)";
            case DIAMOND_AGE -> "Diamond Age (enchanting)";
            case NETHER_PREP -> "Nether Preparation";
            case NETHER -> "Nether Exploration";
            case STRONGHOLD -> "Stronghold Hunt";
            case END_FIGHT -> "Ender Dragon Fight";
            case POST_DRAGON -> "Post-Dragon (End Cities)";
            case ENDGAME -> "Endgame (beacons, farms)";
        };
    }

    // === Strategy Priorities per Stage ===
    public static List<String> getPriorities(GameStage stage) {
        // Returns an ordered checklist for the stage, one step per entry in arrow-joined
        // shorthand. The lists come from List.of, so callers can't add, remove or set entries, and
        // a null stage throws NullPointerException.
        return switch (stage) {
            case EARLY_GAME -> List.of(
                "Punch tree → get 20+ logs",
                "Craft planks → crafting table → wooden pickaxe",
                "Mine 20+ cobblestone → stone tools (pick, sword, axe, shovel)",
                "Find coal → craft 32+ torches (or smelt logs for charcoal)",
                "Kill 3+ animals → cook meat in furnace",
                "Build basic shelter before nightfall",
                "Mine iron ore (Y=16 to Y=64 best) → smelt → iron tools"
            );
            case IRON_AGE -> List.of(
                "Craft iron pickaxe, sword, armor",
                "Build wheat farm (seeds from grass)",
                "Find or craft a shield (6 planks + 1 iron)",
                "Mine 5+ diamonds at Y=-59 to Y=16 (best at Y=-59)",
                "Craft enchanting table (4 obsidian + 2 diamond + 1 book)",
                "Build bookshelves (15 for max enchantment)",
                "Craft a bucket (3 iron) — essential for water and lava"
            );
            case DIAMOND_AGE -> List.of(
                "Craft diamond pickaxe (for obsidian), sword, armor",
                "Enchant gear: Protection IV, Sharpness V, Efficiency V",
                "Mine 14+ obsidian with diamond pick (9.4 sec per block)",
                "Craft flint and steel (iron + flint from gravel)",
                "Prepare for Nether: bring cobblestone, food, gold armor piece"
            );
            case NETHER_PREP -> List.of(
                "Build nether portal (4 wide x 5 tall obsidian frame)",
                "Light portal with flint and steel",
                "Bring: cobblestone, 64+ food, gold boots, bow + arrows",
                "Bring: crafting table, furnace, extra tools",
                "Know: cobblestone is ghast-proof, protect your portal"
            );
            case NETHER -> List.of(
                "Protect portal with cobblestone shelter immediately",
                "Find Nether Fortress → kill Blazes → get 12+ Blaze Rods",
                "Collect Nether Wart from fortress staircases",
                "Get Ender Pearls: kill Endermen in Warped Forest OR barter with Piglins",
                "Craft Eyes of Ender: 1 Blaze Powder + 1 Ender Pearl each",
                "Make 20+ Eyes of Ender (some break when thrown)",
                "Optional: Find Ancient Debris at Y=15 for Netherite"
            );
            case STRONGHOLD -> List.of(
                "Return to Overworld",
                "Throw Eye of Ender → follow direction → repeat",
                "When Eye goes straight down → dig (stronghold at Y=7 to Y=36)",
                "Navigate stronghold → find Portal Room",
                "Destroy Silverfish spawner in Portal Room first",
                "Fill End Portal frame with Eyes of Ender (need 12 total, some pre-placed)",
                "PREPARE before jumping in: full gear, 64 food, blocks, potions"
            );
            case END_FIGHT -> List.of(
                "Phase 1: Destroy all End Crystals on obsidian pillars",
                "Shoot exposed crystals with bow from ground",
                "Pillar up or ender pearl to caged crystals → punch them",
                "Phase 2: Attack dragon when she perches on fountain",
                "Hit HEAD only (body takes reduced damage)",
                "Dodge Dragon Breath (purple acid clouds)",
                "Avoid eye contact with Endermen during fight",
                "3-5 perch phases with Sharpness V sword kills her"
            );
            case POST_DRAGON -> List.of(
                "Enter End Gateway portal (small floating frame)",
                "Bridge to End Cities on outer islands",
                "Find End Ship → collect Elytra from item frame",
                "Kill Shulkers for shells → craft Shulker Boxes",
                "Return home → fight Wither for Nether Star → Beacon",
                "Upgrade to full Netherite gear"
            );
            case ENDGAME -> List.of(
                "Beacon with Haste II for instant mining",
                "Elytra + Firework Rockets for flight",
                "Automatic farms: iron, gold, XP, crops",
                "Explore: Woodland Mansions, Ocean Monuments, Ancient Cities"
            );
        };
    }

    // === Crafting Chain ===
    public static List<String> getCraftingChain(String item) {
        // Looks up a short step list by the exact lowercased item id. Several aliases share one
        // case, such as singular and plural forms or alternate potion names. Unknown ids fall to
        // the default, which echoes the caller's text, so the result is never empty. Example:
        // "Sticks" lowercases to "sticks" and returns the two steps log to planks, then planks to
        // sticks.
        return switch (item.toLowerCase()) {
            case "stick", "sticks" -> List.of("Log → Planks (4)", "Planks → Sticks (4)");
            case "planks", "plank" -> List.of("Log → Planks (4)");
            case "crafting_table" -> List.of("Log → Planks (4)", "Planks x4 → Crafting Table");
            case "furnace" -> List.of("Mine 8 cobblestone", "Cobblestone x8 → Furnace");
            case "iron_ingot" -> List.of("Mine iron ore", "Smelt raw iron in furnace → Iron Ingot");
            case "iron_pickaxe" -> List.of("Need: 3 iron ingots + 2 sticks", "Iron ore → smelt → ingots", "Log → planks → sticks");
            case "iron_sword" -> List.of("Need: 2 iron ingots + 1 stick");
            case "iron_shovel" -> List.of("Need: 1 iron ingot + 2 sticks");
            case "diamond_pickaxe" -> List.of("Mine diamonds at Y=-59", "Need: 3 diamonds + 2 sticks");
            case "enchanting_table" -> List.of("Need: 4 obsidian + 2 diamonds + 1 book", "Book = 3 paper + 1 leather", "Paper = 3 sugarcane");
            case "eye_of_ender" -> List.of("Kill Blazes in Nether Fortress → Blaze Rods", "Blaze Rod → 2 Blaze Powder", "Kill Endermen → Ender Pearls", "Blaze Powder + Ender Pearl = Eye of Ender");
            case "nether_portal" -> List.of("Mine 14 obsidian (diamond pick required)", "Build 4 wide x 5 tall frame", "Light with flint and steel");
            // Generic brewing steps; the specific potion cases below start from the Awkward Potion
            // that this base list ends with.
            case "potion", "potions", "brewing" -> List.of(
                "Craft Brewing Stand (1 Blaze Rod + 3 Cobblestone)",
                "Get Glass Bottles (3 Glass → 3 Bottles)",
                "Fill bottles with water at a water source",
                "Base: Water Bottle + Nether Wart = Awkward Potion",
                "Then add ingredients for specific effects");
            case "healing_potion", "potion_of_healing", "instant_health" -> List.of(
                "Water Bottle + Nether Wart = Awkward Potion",
                "Awkward Potion + Glistering Melon Slice = Healing Potion",
                "Glistering Melon = 8 Gold Nuggets + 1 Melon Slice");
            case "fire_resistance_potion", "fire_resistance" -> List.of(
                "Water Bottle + Nether Wart = Awkward Potion",
                "Awkward Potion + Magma Cream = Fire Resistance (3 min)",
                "Magma Cream = Blaze Powder + Slime Ball");
            case "strength_potion", "potion_of_strength" -> List.of(
                "Awkward Potion + Blaze Powder = Strength Potion");
            case "speed_potion", "potion_of_speed", "swiftness" -> List.of(
                "Awkward Potion + Sugar = Speed Potion");
            case "night_vision_potion", "night_vision" -> List.of(
                "Awkward Potion + Golden Carrot = Night Vision (3 min)",
                "Golden Carrot = 8 Gold Nuggets + 1 Carrot");
            case "slow_falling_potion", "slow_falling" -> List.of(
                "Awkward Potion + Phantom Membrane = Slow Falling",
                "Phantom Membrane drops from Phantoms (spawn after 3 nights no sleep)");
            case "invisibility_potion", "invisibility" -> List.of(
                "Night Vision Potion + Fermented Spider Eye = Invisibility",
                "Fermented Spider Eye = Spider Eye + Sugar + Brown Mushroom");
            case "splash_potion" -> List.of(
                "Any Potion + Gunpowder = Splash version (throwable)");
            case "lingering_potion" -> List.of(
                "Splash Potion + Dragon's Breath = Lingering Potion (area effect)");
            // Uses item as the caller gave it, not the lowercased form, so the caller's casing
            // shows in the message.
            default -> List.of("Check recipe for " + item);
        };
    }

    // === Combat Advice per Mob ===
    public static String getCombatAdvice(String mob) {
        // Matches the lowercased mob id exactly. Related variants share one entry, for example the
        // three zombie kinds.
        return switch (mob.toLowerCase()) {
            case "zombie", "husk", "drowned" -> "Easy melee target. Sword + shield. Burns in sunlight. Husk causes Hunger effect.";
            case "skeleton", "stray" -> "Dangerous at range. Rush with sprint-hit or use shield to block arrows. Stray arrows cause Slowness.";
            case "creeper" -> "Hit and run! Sprint-hit then back away 4+ blocks. Do NOT let it get close. Sword only, no bow.";
            case "spider", "cave_spider" -> "Aggressive at night, neutral in daytime. Cave spiders poison you — drink milk.";
            case "enderman" -> "Don't look at its face. If aggro'd, hide under 2-block ceiling (too tall to follow). Water damages them.";
            case "witch" -> "Throws splash potions. Rush her fast — she drinks healing potions between attacks.";
            case "phantom" -> "20 HP but only 2 damage on Normal (Java). Spawns after 3+ nights without sleep. Sword when diving, bow otherwise. Smite enchant is super effective (undead).";
            case "ghast" -> "10 HP only! Deflect fireball back by hitting it — instant kill. Or shoot with bow. Drops Ghast Tears.";
            case "blaze" -> "20 HP. Spawns in Nether Fortress. 3-fireball volley (5 dmg each + fire). Snowballs deal 3 damage. Fire Resistance potion = immune.";
            case "wither_skeleton" -> "20 HP. Stone sword: 8 dmg + Wither effect (~5 more over 10s). Milk cures Wither. Rare skull drop (2.5%).";
            case "hoglin" -> "40 HP. Crimson Forest. 3-8 dmg + knockback. Scared of Warped Fungus — carry some to repel.";
            case "piglin" -> "16 HP. Neutral if wearing ANY gold armor piece. Barter gold ingots for loot (7% chance Ender Pearls). Hostile if you open chests.";
            case "piglin_brute" -> "50 HP, 13 dmg with gold axe. ALWAYS hostile — gold armor does NOT help. One of toughest Nether mobs.";
            case "warden" -> "500 HP! Do NOT fight. Melee: 30 dmg. Sonic boom: 10 dmg (bypasses armor!). Sneak past. Wool blocks vibrations.";
            case "ender_dragon" -> "200 HP. Destroy 10 End Crystals first (2 are caged). Attack HEAD during perch (body takes reduced dmg). Bow during flight.";
            case "wither" -> "300 HP. 4 soul sand + 3 wither skulls. Skulls: 8 dmg + Wither II. Below 150 HP: immune to arrows, melee only. Smite V best.";
            // Unknown ids get generic advice rather than null, so any non-null input returns a
            // string.
            default -> "Unknown mob. Use sword and shield, keep distance, watch attack patterns.";
        };
    }

    // === Optimal Ore Y-Levels ===
    public static int getBestYLevel(String ore) {
        // Normalizes the name before matching by stripping every "_ore" and then every
        // "deepslate_", so ore-block ids and bare metal names land on the same case. Example:
        // "Deepslate_Diamond_Ore" lowercases to "deepslate_diamond_ore", drops "_ore" to become
        // "deepslate_diamond", then drops "deepslate_" to become "diamond", giving -59.
        return switch (ore.toLowerCase().replace("_ore", "").replace("deepslate_", "")) {
            case "iron" -> 16;
            case "gold" -> -16;
            case "diamond" -> -59;
            case "redstone" -> -59;
            case "lapis", "lapis_lazuli" -> 0;
            case "coal" -> 96;
            case "emerald" -> 232;
            case "copper" -> 48;
            // These ids contain no "_ore" or "deepslate_", so they pass through the normalization
            // unchanged.
            case "ancient_debris", "netherite" -> 15;
            // Unrecognized names get 16, the same value as iron.
            default -> 16;
        };
    }

    // === Lore ===
    public static String getLore(String topic) {
        // Returns a flavour paragraph for an exact lowercased topic id, with a few aliases.
        // Anything else gets the default opening line, so the result is never null for non-null
        // input.
        return switch (topic.toLowerCase()) {
            case "stronghold" -> "The Strongholds were the Ancient Builders' greatest cities — fortified underground complexes housing libraries and the End Portals they built to reach another dimension.";
            case "nether_fortress", "fortress" -> "The Ancient Builders built these enormous brick outposts to colonize the Nether. Now they're guarded by Blazes and Wither Skeletons — the corrupted remains of the builders themselves.";
            case "bastion", "bastion_remnant" -> "The Bastions were the Builders' treasure vaults in the Nether. Now occupied by Piglins — devolved descendants who kept the gold obsession but lost everything else.";
            case "end_city" -> "End Cities were built by the Ancient Builders who traveled beyond the Dragon. Each one with an End Ship was an achievement — the Elytra wings aboard were their crowning invention.";
            case "ancient_city" -> "Deeper than any mine, the Ancient City tells of a civilization consumed by the Sculk — a biological network that feeds on death. The Warden guards what remains.";
            case "ocean_monument", "monument" -> "Enormous underwater temples built by the Ancient Builders, protected by Guardians — creatures that may have once served as loyal constructs.";
            case "mansion", "woodland_mansion" -> "Isolated in dark forests, these were the elite estates of the most powerful Builders — the Evokers and Vindicators who practiced dark magic.";
            case "enderman" -> "The Endermen are the Ancient Builders who went to the End and never came back as human. They teleport silently, carrying blocks as if still building something they no longer remember.";
            case "ender_dragon", "dragon" -> "Her name is Jean. She's the custodian of the End — not evil, just the guardian of the void. When you defeat her, you complete the unfinished work of the civilization that built the portal.";
            case "wither" -> "Not a natural creature — summoned from Wither Skeleton skulls placed on Soul Sand. The compressed remains of the countless dead, re-animated into a three-headed storm of destruction.";
            case "warden" -> "Blind, ancient, impossibly strong. Some believe the Warden is a construct. Others believe it IS the ancient civilization, fully consumed and repurposed by the Sculk.";
            case "soul_sand" -> "Filled with souls — compressed, screaming faces visible on its surface. The final resting place of those who died in the Nether's great wars.";
            case "trial_chambers", "trial_chamber" -> "Trial Chambers are ancient underground training facilities built by the same lost civilization. Copper-clad halls filled with spawners that scale to the number of challengers. The Breeze guards the deepest vaults.";
            case "breeze" -> "A wind elemental imprisoned in the Trial Chambers as a final test. It attacks with wind charges that launch players into the air. Defeating it is the key to earning the Mace — the strongest melee weapon ever forged.";
            case "mace" -> "The Mace is the ultimate melee weapon. Its damage scales with fall distance — jump from high, strike on landing, deal devastating damage. Crafted from a Heavy Core found in Trial Chamber vaults and a Breeze Rod.";
            case "vault", "trial_vault" -> "Ominous Vaults in Trial Chambers contain unique rewards — armor trims, Heavy Cores for the Mace, and enchanted gear. Each vault can only be opened once per player.";
            case "armadillo" -> "A gentle creature found in savannas and badlands. When threatened it curls into a ball. Its scutes can be used to craft Wolf Armor — finally, protection for your loyal dogs.";
            case "bogged" -> "A moss-covered skeleton variant found in swamps and Trial Chambers. It fires poisoned arrows, making it more dangerous than regular skeletons. Drops Arrows of Poison.";
            case "wolf_armor" -> "Crafted from Armadillo Scutes, Wolf Armor protects tamed wolves in combat. A long-awaited addition — your dogs no longer have to fight unarmored.";
            default -> "The world is generated. Your legend begins.";
        };
    }

    // === Survival Tips ===
    public static String getSurvivalTip(String situation) {
        // Situation keys use underscores and only case is normalized, so "low health" with a space
        // misses "low_health" and returns the default tip.
        return switch (situation.toLowerCase()) {
            case "night" -> "Hostile mobs spawn at light level 0. Stay near torches or sleep in a bed!";
            case "low_health" -> "Eat food to regenerate health. Golden apples heal fast. Splash potions of healing work instantly.";
            case "lost" -> "Use a compass to find world spawn. Or craft a map. Place torches on right side of caves to find your way back.";
            case "lava" -> "Water bucket is your best friend near lava. Never dig straight down! Always carry a bucket.";
            case "nether_portal_destroyed" -> "Ghast fireball can destroy portals. Rebuild with flint and steel or fire charge. Always protect portals with cobblestone.";
            case "drowning" -> "Dig upward for air pockets. Door blocks create air underwater. Respiration enchant extends breath.";
            case "fall" -> "Water bucket just before landing negates all fall damage. Slow Falling potions prevent fall damage entirely.";
            case "enderman_aggro" -> "Hide under a 2-block ceiling — Endermen are 3 blocks tall. Or place water at your feet.";
            case "trial_chambers" -> "Trial Chambers scale to player count — more players means more spawners activate. Bring food, arrows, and blocks. The Breeze is the boss — dodge wind charges and strike when it lands.";
            case "breeze" -> "The Breeze shoots wind charges that launch you into the air. Use a bow at range or dodge and melee. It drops Breeze Rods for crafting the Mace.";
            case "mace" -> "The Mace does MORE damage the further you fall before hitting. Jump from high places and strike on landing for devastating damage. Pair with Wind Charges to launch yourself up first!";
            default -> "Stay calm. Eat food. Place torches. Don't dig straight down.";
        };
    }

    // === Chest Categories — for smart item organization ===
    // Keywords match Minecraft item registry names (lowercase, underscore separated)

    private static final java.util.Map<String, java.util.List<String>> CHEST_CATEGORIES = new java.util.LinkedHashMap<>();
    static {
        // The map is a LinkedHashMap, so the order of these puts is its iteration order.
        // categorizeItem keeps the earliest category on a tied score, and itemBelongsInCategory's
        // partial lookup stops at the first matching key, so reordering these lines changes which
        // category wins. Each keyword is matched as a substring of the item name, so a short entry
        // such as "ore" or "coal" catches every name that contains it.
        CHEST_CATEGORIES.put("ore", java.util.List.of(
            "ore", "raw_iron", "raw_gold", "raw_copper", "coal", "diamond", "emerald",
            "lapis", "redstone", "quartz", "iron_ingot", "gold_ingot", "copper_ingot",
            "netherite", "ancient_debris", "amethyst", "iron_nugget", "gold_nugget"));
        // Several keywords repeat across categories, for example "tnt" here and in mining and
        // redstone, so one item can score in more than one category. A bare "shield" scores 1 here
        // and 1 in armor, and weapons wins because it is inserted first.
        CHEST_CATEGORIES.put("weapons", java.util.List.of(
            "sword", "bow", "crossbow", "arrow", "trident", "mace", "shield",
            "tnt", "fire_charge", "spectral_arrow", "tipped_arrow",
            "lingering_potion", "splash_potion", "ender_pearl", "snowball",
            "egg", "wind_charge"));
        CHEST_CATEGORIES.put("armor", java.util.List.of(
            "helmet", "chestplate", "leggings", "boots",
            "turtle_shell", "horse_armor", "wolf_armor",
            "elytra", "totem", "shield"));
        // A name holding both "pickaxe" and "axe" scores 2 here and only 1 in mining, from
        // "pickaxe". For example, "iron_pickaxe" is categorized as tools.
        CHEST_CATEGORIES.put("tools", java.util.List.of(
            "pickaxe", "axe", "shovel", "hoe", "shears",
            "fishing_rod", "flint_and_steel", "compass", "clock", "spyglass",
            "brush", "lead", "name_tag", "bucket", "writable_book"));
        // Entries ending in an underscore, such as "raw_", act as prefixes because matching uses
        // contains.
        CHEST_CATEGORIES.put("mining", java.util.List.of(
            "pickaxe", "torch", "rail", "minecart", "tnt", "bucket",
            "ladder", "cobblestone", "deepslate", "tuff", "gravel",
            "flint", "anvil", "ore", "raw_", "coal"));
        // Generic fragments such as "cooked" and "beef" let raw and cooked variants share this
        // category. "egg" is also listed under weapons, which is inserted earlier, so a bare egg
        // scores 1 in both and lands in weapons.
        CHEST_CATEGORIES.put("food", java.util.List.of(
            "cooked", "bread", "steak", "apple", "golden_apple", "carrot", "golden_carrot",
            "potato", "baked_potato", "melon_slice", "sweet_berries", "glow_berries",
            "cake", "pie", "pumpkin_pie", "cookie", "stew", "mushroom_stew",
            "suspicious_stew", "rabbit_stew", "beef", "porkchop", "chicken",
            "mutton", "rabbit", "cod", "salmon", "tropical_fish",
            "dried_kelp", "honey_bottle", "chorus_fruit",
            "beetroot", "sugar", "cocoa_beans", "milk_bucket", "egg"));
        // Crops shared with food lose to food, which comes earlier. "carrot" in fact scores 2 in
        // food, from "carrot" and from "golden_carrot", which contains it, against 1 here.
        CHEST_CATEGORIES.put("farming", java.util.List.of(
            "seed", "wheat_seeds", "beetroot_seeds", "melon_seeds", "pumpkin_seeds",
            "torchflower_seeds", "pitcher_pod",
            "wheat", "beetroot", "carrot", "potato", "cocoa", "sugar_cane",
            "bamboo", "cactus", "kelp", "vine", "bone_meal",
            "hoe", "composter", "water_bucket", "pumpkin", "melon",
            "hay_bale"));
        // A bare "redstone" scores 1 here, 1 in ore and 1 in potions. The tie goes to ore because
        // it is inserted first.
        CHEST_CATEGORIES.put("redstone", java.util.List.of(
            "redstone", "repeater", "comparator", "piston", "sticky_piston",
            "observer", "dispenser", "dropper", "hopper", "lever",
            "button", "pressure_plate", "tripwire", "daylight_detector",
            "note_block", "target", "sculk_sensor", "calibrated_sculk",
            "trapped_chest", "tnt", "slime_block", "honey_block",
            "crafter", "copper_bulb", "breeze_rod"));
        // Prefix fragments such as "stripped_", "polished_", "cherry_" and "mangrove_" catch every
        // item whose name contains them, whatever its kind.
        CHEST_CATEGORIES.put("building", java.util.List.of(
            "plank", "log", "stripped_", "stone", "cobblestone", "brick",
            "sandstone", "prismarine", "purpur", "quartz_block",
            "concrete", "terracotta", "glass", "glass_pane",
            "slab", "stair", "fence", "wall", "door", "trapdoor", "gate",
            "wool", "carpet", "deepslate_tile", "deepslate_brick",
            "polished_", "cut_copper", "tuff_brick", "mud_brick",
            "bamboo_mosaic", "cherry_", "mangrove_"));
        CHEST_CATEGORIES.put("decoration", java.util.List.of(
            "painting", "item_frame", "glow_item_frame", "flower_pot",
            "banner", "candle", "lantern", "soul_lantern", "chain",
            "lightning_rod", "bell", "armor_stand", "head", "skull",
            "coral", "sea_pickle", "froglight", "amethyst_cluster",
            "decorated_pot", "hanging_sign",
            "flower", "rose", "dandelion", "poppy", "orchid", "allium",
            "tulip", "cornflower", "lily", "sunflower", "lilac", "peony"));
        // "potion" also matches the splash and lingering names. "splash_potion" therefore scores 2
        // here, from "potion" and "splash_potion", against 1 in weapons, so it lands in potions.
        CHEST_CATEGORIES.put("potions", java.util.List.of(
            "potion", "splash_potion", "lingering_potion", "blaze_powder", "blaze_rod",
            "nether_wart", "ghast_tear", "magma_cream", "phantom_membrane",
            "fermented_spider_eye", "spider_eye", "glistering_melon",
            "rabbit_foot", "dragon_breath", "glass_bottle", "brewing_stand",
            "cauldron", "gunpowder", "sugar", "redstone", "glowstone_dust",
            "turtle_shell"));
        // "book" appears inside "enchanted_book" and "bookshelf", so a bare "book" scores 3 here
        // against 1 in tools, from "writable_book", and is categorized as enchanting.
        CHEST_CATEGORIES.put("enchanting", java.util.List.of(
            "enchanted_book", "enchanting_table", "experience_bottle",
            "bookshelf", "book", "lapis", "anvil", "grindstone",
            "paper", "leather", "ink_sac"));
        CHEST_CATEGORIES.put("nether", java.util.List.of(
            "netherrack", "soul_sand", "soul_soil", "basalt", "blackstone",
            "nether_brick", "nether_wart", "quartz", "glowstone", "magma_block",
            "shroomlight", "crimson", "warped", "blaze_rod", "blaze_powder",
            "ghast_tear", "wither_skeleton_skull", "gold_nugget",
            "nether_gold_ore", "ancient_debris", "netherite"));
        CHEST_CATEGORIES.put("end", java.util.List.of(
            "ender_pearl", "ender_eye", "end_stone", "end_rod", "purpur", "chorus",
            "shulker_shell", "shulker_box", "elytra", "dragon_breath", "dragon_egg",
            "end_crystal"));
        CHEST_CATEGORIES.put("mob_drops", java.util.List.of(
            "bone", "string", "gunpowder", "spider_eye", "rotten_flesh",
            "slime_ball", "ender_pearl", "blaze_rod", "ghast_tear",
            "phantom_membrane", "ink_sac", "glow_ink_sac", "feather",
            "leather", "rabbit_hide", "rabbit_foot", "prismarine_shard",
            "prismarine_crystals", "shulker_shell", "wither_skeleton_skull",
            "armadillo_scute", "breeze_rod", "trial_key"));
        // The generic "_dye" entry matches every colour listed after it, and the listed name
        // matches as well. "red_dye" therefore scores 2 here, from "_dye" and "red_dye".
        CHEST_CATEGORIES.put("dyes", java.util.List.of(
            "_dye", "white_dye", "orange_dye", "magenta_dye", "light_blue_dye",
            "yellow_dye", "lime_dye", "pink_dye", "gray_dye", "light_gray_dye",
            "cyan_dye", "purple_dye", "blue_dye", "brown_dye", "green_dye",
            "red_dye", "black_dye", "ink_sac", "bone_meal", "cocoa_beans",
            "lapis_lazuli"));
    }

    /** Get all chest category names */
    public static java.util.Set<String> getChestCategoryNames() {
        // Returns the map's own key view, not a copy, which iterates in insertion order.
        return CHEST_CATEGORIES.keySet();
    }

    /** Get category items/keywords */
    public static java.util.List<String> getCategoryItems(String category) {
        // Only case is normalized, so the name must otherwise equal a key exactly, underscores
        // included, as in "mob_drops". Unknown names give an empty immutable list rather than
        // null.
        return CHEST_CATEGORIES.getOrDefault(category.toLowerCase(), Collections.emptyList());
    }

    /** Categorize an item by name — returns the best matching category */
    public static String categorizeItem(String itemName) {
        // Spaces become underscores so that display names like "Iron Pickaxe" can be compared with
        // the underscore-separated keywords.
        String lower = itemName.toLowerCase().replace(" ", "_");
        // Returned when no category scores at least 1; getCategorySummary maps "misc" to its
        // default text.
        String bestCategory = "misc";
        int bestScore = 0;

        // Scores each category by how many of its keywords match and keeps the strictly highest,
        // so the first category to reach a score holds it against later ties. Example:
        // "diamond_sword" scores 1 in ore, via "diamond", and 1 in weapons, via "sword". Ore is
        // inserted first and the later 1 is not greater, so the result is "ore".
        for (var entry : CHEST_CATEGORIES.entrySet()) {
            int score = 0;
            for (String pattern : entry.getValue()) {
                // The test runs both ways: the name may contain the keyword, or the keyword may
                // contain the whole name. A short input such as "ink" therefore scores 2 in
                // mob_drops, from "ink_sac" and "glow_ink_sac", and 1 each in enchanting and dyes,
                // so it lands in mob_drops.
                if (lower.contains(pattern) || pattern.contains(lower)) {
                    score++;
                }
            }
            // The strict greater-than is what hands ties to the earlier category.
            if (score > bestScore) {
                bestScore = score;
                bestCategory = entry.getKey();
            }
        }
        return bestCategory;
    }

    // === Goal Decomposition — break big goals into steps ===
    public static List<String> decomposeGoal(String goal) {
        // Picks one fixed plan by keyword. The tests run in the order below and the first match
        // returns, and every path returns a non-empty immutable list. Example: "kill the wither
        // and the dragon" contains "dragon", so it gets the dragon chain, not the Wither plan,
        // because that test comes first.
        String lower = goal.toLowerCase();

        // === ENDER DRAGON (full chain) ===
        if (lower.contains("dragon") || lower.contains("beat the game") || lower.contains("finish minecraft")) {
            // The full chain from first logs to the dragon, in play order; each entry starts with
            // an uppercase action tag and a colon.
            return List.of(
                "GATHER: Punch trees → get 64+ logs",
                "CRAFT: Planks → crafting table → stone tools → iron tools",
                "MINE: Get 31+ iron ore (Y=16), smelt to ingots",
                "CRAFT: Full iron armor + shield + bucket",
                "MINE: Get 5+ diamonds (Y=-59), craft diamond pickaxe",
                "CRAFT: Enchanting table (4 obsidian + 2 diamonds + 1 book)",
                "BUILD: 15 bookshelves around enchanting table",
                "ENCHANT: Protection IV armor, Sharpness V sword, Power V bow",
                "MINE: 14+ obsidian with diamond pickaxe",
                "BUILD: Nether portal (4x5 obsidian frame), light with flint+steel",
                "NETHER: Enter portal → protect portal with cobblestone",
                "NETHER: Find Nether Fortress → kill Blazes → get 12+ Blaze Rods",
                "NETHER: Get Ender Pearls (kill Endermen in Warped Forest or barter with Piglins)",
                "CRAFT: 20+ Eyes of Ender (Blaze Powder + Ender Pearl)",
                "LOCATE: Throw Eye of Ender → follow → find Stronghold",
                "EXPLORE: Navigate Stronghold → find Portal Room",
                "PREPARE: Full food, potions, extra blocks, bow + 64 arrows",
                "END: Fill End Portal with Eyes of Ender → jump in",
                "FIGHT: Destroy all 10 End Crystals (2 are caged — pillar up or ender pearl)",
                "FIGHT: Attack Dragon HEAD during perch phase (body = reduced damage)",
                "VICTORY: Collect XP + Dragon Egg, enter return portal"
            );
        }

        // === WITHER FIGHT ===
        if (lower.contains("wither")) {
            // Reached only when "dragon", "beat the game" and "finish minecraft" are all absent.
            return List.of(
                "GATHER: 4 Soul Sand blocks (Nether — Soul Sand Valley)",
                "GATHER: 3 Wither Skeleton Skulls (Nether Fortress — 2.5% drop rate)",
                "PREPARE: Smite V sword, full Protection IV armor, golden apples",
                "BUILD: Underground arena (enclosed space limits Wither movement)",
                "SUMMON: Place 4 Soul Sand in T-shape, place 3 skulls on top",
                "PHASE 1: Shoot with bow (above 150 HP — Wither is vulnerable to arrows)",
                "PHASE 2: Below 150 HP — Wither becomes arrow-immune, MELEE ONLY",
                "FIGHT: Sprint-hit with Smite V sword, eat golden apples for healing",
                "VICTORY: Collect Nether Star → craft Beacon (3 obsidian + 5 glass + 1 nether star)"
            );
        }

        // === END CITIES / ELYTRA ===
        if (lower.contains("elytra") || lower.contains("end city")) {
            // "end city" must contain the space, so the underscore form "end_city" does not match
            // this test.
            return List.of(
                "PREREQUISITE: Beat the Ender Dragon first",
                "LOCATE: Enter End Gateway portal (small floating frame after dragon death)",
                "EXPLORE: Bridge between End islands (use ender pearls or blocks)",
                "FIND: End City with End Ship (ship has Elytra in item frame)",
                "FIGHT: Kill Shulkers (shoot levitation projectiles — have shield ready)",
                "COLLECT: Elytra from End Ship item frame",
                "COLLECT: Shulker Shells from killed Shulkers → craft Shulker Boxes",
                "RETURN: Build bridge back to main island or use ender pearls"
            );
        }

        // === NETHERITE UPGRADE ===
        if (lower.contains("netherite")) {
            // A goal naming both netherite and a beacon gets this plan, because this test runs
            // first.
            return List.of(
                "PREREQUISITE: Diamond pickaxe required",
                "ENTER: Go to Nether",
                "MINE: Ancient Debris at Y=15 (blast mining with beds is fastest)",
                "SMELT: 4 Ancient Debris → 4 Netherite Scrap",
                "CRAFT: 4 Netherite Scrap + 4 Gold Ingots = 1 Netherite Ingot",
                "UPGRADE: Smithing Table + Diamond item + Netherite Ingot = Netherite item"
            );
        }

        // === BEACON CONSTRUCTION ===
        if (lower.contains("beacon")) {
            // The block counts are running layer totals: 9 = 3x3, 34 = 25 + 9, 83 = 49 + 34, and
            // 164 = 81 + 83.
            return List.of(
                "PREREQUISITE: Beat the Wither → get Nether Star",
                "CRAFT: Beacon (3 obsidian + 5 glass + 1 nether star)",
                "BUILD: Pyramid base (iron/gold/diamond/emerald/netherite blocks)",
                "Level 1: 9 blocks (3x3) — 1 power: Speed or Haste",
                "Level 2: 34 blocks (5x5 + 3x3) — 2 powers",
                "Level 3: 83 blocks (7x7 + 5x5 + 3x3) — 3 powers",
                "Level 4: 164 blocks (9x9 + 7x7 + 5x5 + 3x3) — all powers + Regeneration",
                "PLACE: Beacon on top of pyramid, set desired power"
            );
        }

        // Fallback when no keyword matches, returned as a one-entry list so callers still receive
        // a non-empty list.
        return List.of("I don't have a specific plan for that. Tell me more about what you want to achieve!");
    }

    // === Dimension Prep Lists ===
    public static List<String> getDimensionPrepList(String dimension) {
        // Only "nether" and "end" have lists. "the_end", the key getBiomeHazard uses, falls to the
        // default here.
        return switch (dimension.toLowerCase()) {
            case "nether" -> List.of(
                "Cobblestone (64+) — ghast-proof portal protection",
                "Food (64+ cooked meat or golden carrots)",
                "Gold armor piece (ANY — prevents Piglin aggro)",
                "Bow + 64 arrows (for Ghasts and Blazes)",
                "Flint and Steel (backup portal lighter)",
                "Iron/Diamond pickaxe (for mining quartz/ancient debris)",
                "Crafting table + furnace",
                "Fire Resistance potions (optional but VERY helpful for Blazes)",
                "Blocks for bridging (cobblestone over lava oceans)");
            case "end" -> List.of(
                "Pumpkin head (prevents Enderman aggro when looking at them)",
                "Bow + 128 arrows (for shooting End Crystals + Dragon)",
                "Diamond/Netherite sword with Sharpness V",
                "Full Protection IV armor",
                "64+ building blocks (for pillaring to caged crystals)",
                "Ender Pearls (16+) for quick repositioning",
                "Water bucket (kills Endermen, safe landing)",
                "64 golden carrots / golden apples",
                "Slow Falling potions (prevent death from knockback into void)",
                "Extra Eyes of Ender (12 needed for portal, some pre-placed)");
            // Echoes the caller's original dimension text, not the lowercased form.
            default -> List.of("No special preparation needed for the " + dimension);
        };
    }

    // === Enchanting Table Guide ===
    public static List<String> getEnchantingGuide() {
        // Takes no input and returns an immutable list. Every line starts with a section-sign
        // formatting code for in-game chat colour, so the first two characters of a line are a
        // code, not text. The totals follow from 15 shelves: 15 × 6 = 90 planks, and 15 × 3 = 45
        // books needing 45 leather and 45 × 3 = 135 paper.
        return List.of(
            "§fEnchanting Table Setup:",
            "§7Need: 4 obsidian + 2 diamonds + 1 book",
            "§7Bookshelves needed for max enchantments: §f15",
            "§7Layout: 1 empty ring around table, then bookshelves 2 blocks away",
            "§7Each bookshelf = 6 planks + 3 books (3 paper + 1 leather each)",
            "§7Total for 15: 90 planks + 45 leather + 135 sugarcane",
            "§7Lapis Lazuli required per enchantment (1-3 lapis)",
            "§7Level 30 enchants need: player level 30+ and 15 bookshelves",
            "§fBest enchantments per item:",
            "§7Sword: Sharpness V, Looting III, Fire Aspect II, Mending",
            "§7Pickaxe: Efficiency V, Fortune III (or Silk Touch), Mending",
            "§7Armor: Protection IV, Unbreaking III, Mending",
            "§7Bow: Power V, Infinity (can't have Mending+Infinity together)"
        );
    }

    // === Smelting Info ===
    public static String getSmeltingInfo(String item) {
        // Matches exact lowercased ids, with aliases for the ore, raw and bare metal names.
        // Anything else gets a generic message quoting the caller's original text.
        return switch (item.toLowerCase()) {
            case "iron", "iron_ore", "raw_iron" -> "Raw Iron → Iron Ingot (10 sec). Use furnace or blast furnace (5 sec).";
            case "gold", "gold_ore", "raw_gold" -> "Raw Gold → Gold Ingot (10 sec). Blast furnace is 2x faster.";
            case "copper", "raw_copper" -> "Raw Copper → Copper Ingot (10 sec).";
            case "ancient_debris" -> "Ancient Debris → Netherite Scrap (10 sec). Need 4 scraps + 4 gold for 1 ingot.";
            case "sand" -> "Sand → Glass (10 sec). Need lots for windows/bottles.";
            case "cobblestone" -> "Cobblestone → Stone (10 sec). Can further smelt to Smooth Stone.";
            case "clay", "clay_ball" -> "Clay Ball → Brick (10 sec). 4 bricks → Brick Block.";
            case "log", "wood", "oak_log" -> "Any Log → Charcoal (10 sec). Good early-game fuel + torches.";
            default -> "Put " + item + " in a furnace to smelt it (10 seconds per item).";
        };
    }

    /**
     * Check if an item belongs in a specific chest category.
     * Uses the same keyword matching as categorizeItem but for a specific target.
     */
    public static boolean itemBelongsInCategory(String itemName, String chestCategory) {
        // Normalizes the item as categorizeItem does, then tests it against a single category's
        // keywords instead of scoring all of them.
        String lower = itemName.toLowerCase().replace(" ", "_");
        // Removes "chest", "box" and "storage" wherever they occur, trims, and turns inner spaces
        // into underscores. Example: "Mob Drops Chest" becomes "mob drops chest", then "mob drops
        // ", then "mob drops", then "mob_drops", which is a key.
        String cat = chestCategory.toLowerCase()
                .replace("chest", "").replace("box", "").replace("storage", "")
                .trim().replace(" ", "_");

        // Direct match
        List<String> patterns = CHEST_CATEGORIES.get(cat);
        // When no key matches exactly, the first key in insertion order that contains the name, or
        // is contained in it, is used. Example: "ores" is not a key but contains "ore", the first
        // key, so the ore keywords apply.
        if (patterns == null) {
            // Try partial match on category names
            for (String key : CHEST_CATEGORIES.keySet()) {
                if (cat.contains(key) || key.contains(cat)) {
                    patterns = CHEST_CATEGORIES.get(key);
                    break;
                }
            }
        }
        // A category name that can't be resolved gives false rather than an exception.
        if (patterns == null) return false;

        // Uses the same two-way substring test as categorizeItem, but any single hit returns true.
        // An item can therefore belong to several categories at once, as "iron_pickaxe" does to
        // both tools and mining.
        for (String pattern : patterns) {
            if (lower.contains(pattern) || pattern.contains(lower)) {
                return true;
            }
        }
        return false;
    }

    /** Get a human-readable description of what a category contains */
    public static String getCategorySummary(String category) {
        // The keys mirror the sixteen CHEST_CATEGORIES keys. "misc" from categorizeItem, and any
        // other name, get the default text. These descriptions are separate literals, not built
        // from the keyword lists.
        return switch (category.toLowerCase()) {
            case "ore" -> "ores, ingots, gems, raw metals (iron, gold, diamond, emerald, coal, lapis, redstone)";
            case "weapons" -> "swords, bows, crossbows, arrows, tridents, shields, TNT, potions for combat";
            case "armor" -> "helmets, chestplates, leggings, boots, elytra, totems, horse armor";
            case "tools" -> "pickaxes, axes, shovels, hoes, shears, fishing rods, buckets, compasses";
            case "mining" -> "pickaxes, torches, rails, minecarts, ladders, cobblestone, TNT";
            case "food" -> "cooked meats, bread, golden carrots, apples, stews, berries, baked potatoes";
            case "farming" -> "seeds, crops, bone meal, hoes, water buckets, saplings";
            case "redstone" -> "redstone dust, repeaters, comparators, pistons, hoppers, observers, dispensers";
            case "building" -> "planks, logs, stone, bricks, glass, slabs, stairs, fences, doors, wool, concrete";
            case "decoration" -> "paintings, banners, candles, lanterns, flowers, item frames, armor stands";
            case "potions" -> "potions, brewing ingredients (blaze powder, nether wart, spider eyes), bottles";
            case "enchanting" -> "enchanted books, lapis, XP bottles, bookshelves, anvils";
            case "nether" -> "netherrack, soul sand, basalt, nether wart, blaze rods, quartz, glowstone";
            case "end" -> "ender pearls, end stone, purpur, chorus fruit, shulker shells, elytra";
            case "mob_drops" -> "bones, string, gunpowder, spider eyes, slime balls, feathers, leather";
            case "dyes" -> "all dye colors, ink sacs, bone meal, cocoa beans, lapis lazuli";
            default -> "miscellaneous items";
        };
    }

    /**
     * Lightweight context for GPT — survival essentials only.
     */
    public static String getGPTContext() {
        // Returns one constant block of newline-terminated lines: an intro line, then game facts,
        // then two behaviour rules for the companion character. It takes no input and is made only
        // of concatenated literals, so the string is a compile-time constant.
        return "Nova is a Minecraft companion NPC. She knows:\n" +
            "CRAFTING CHAIN: Log→4 Planks→Sticks. 8 Cobblestone→Furnace. 4 Planks→Crafting Table.\n" +
            "Raw iron/gold/copper must be SMELTED in furnace to get ingots.\n" +
            "TOOL PROGRESSION: Wood→Stone→Iron→Diamond→Netherite. Each tier faster+more durable.\n" +
            "BEST FOOD: Cooked steak (8 hunger, 12.8 saturation). Cook raw meat in furnace.\n" +
            "DIAMOND MINING: Best at Y=-59. Branch mine or strip mine at this level.\n" +
            "IRON MINING: Best at Y=16. Very common in caves and mountains.\n" +
            "NETHER: Build portal (14 obsidian, diamond pick to mine). Protect with cobblestone.\n" +
            "Kill Blazes in Fortress for Blaze Rods. Get Ender Pearls from Endermen/Piglin bartering.\n" +
            "EYES OF ENDER: Blaze Powder + Ender Pearl. Need 12 for End Portal. Make 20 (some break).\n" +
            "STRONGHOLD: Throw Eye of Ender, follow direction. Dig when it goes straight down. Y=7 to Y=36.\n" +
            "ENDER DRAGON: Destroy crystals first (bow + pillar for caged ones). Attack HEAD during perch.\n" +
            "Sword with Sharpness V + Strength II potion = ~25 damage per hit. 3-5 perch phases kills her.\n" +
            "END CITIES: After dragon, enter End Gateway. Bridge to islands. Find Elytra in End Ships.\n" +
            "WITHER: 4 soul sand + 3 wither skull pattern. 300 HP. Below half HP: immune to arrows.\n" +
            "TRIAL CHAMBERS: Underground structure. Copper halls with mob spawners that scale to player count.\n" +
            "BREEZE: Wind mob in trial chambers. Shoots wind charges. Drops Breeze Rod for Mace crafting.\n" +
            "MACE: Breeze Rod + Heavy Core (from trial vault). Damage scales with fall height — jump and smash!\n" +
            "VAULT: Ominous Vaults in trial chambers give unique loot. Each vault opens once per player.\n" +
            "WOLF ARMOR: Armadillo Scute x6 → Wolf Armor. Protects tamed wolves. Armadillos in savanna/badlands.\n" +
            "BOGGED: Poisoned skeleton in swamps/trial chambers. Drops Arrows of Poison.\n" +
            "Nova should ALWAYS ask before doing something big (digging underground, going far away).\n" +
            "Nova should WARN player about dangers (night coming, low food, creeper nearby).\n";

    }

    // === Redstone / Automation Guide ===
    public static List<String> getRedstoneGuide(String topic) {
        // Matches the exact lowercased topic, with aliases. "auto farm" and "mob trap" contain a
        // space, so underscore forms fall to the default, which lists the accepted topics.
        return switch (topic.toLowerCase()) {
            case "basics", "redstone", "intro" -> List.of(
                "Redstone dust transmits power up to 15 blocks",
                "Repeater: extends signal 15 more blocks + adds delay",
                "Comparator: compares/subtracts signal strengths",
                "Lever/Button/Pressure Plate: input devices",
                "Redstone Torch: constant power source (inverts input)",
                "Piston: pushes blocks, Sticky Piston: pushes AND pulls"
            );
            case "door", "doors" -> List.of(
                "Iron door + pressure plate on both sides = auto door",
                "OR: button → redstone dust → iron door",
                "Piston door: 2 sticky pistons + blocks, powered by lever"
            );
            case "farm", "auto farm" -> List.of(
                "Water source + dispenser with bone meal = auto-grow",
                "Observer detects crop growth → powers piston to break",
                "Hopper collects drops → chest storage",
                "Sugarcane: observer + piston on second block"
            );
            case "trap", "mob trap" -> List.of(
                "Dark room → mobs spawn → water channels → 23-block drop shaft",
                "Hopper at bottom collects drops",
                "Trident killer: tridents + tripwire = auto-kill with looting"
            );
            default -> List.of("Ask about: redstone basics, door, farm, trap");
        };
    }

    // === Biome Hazards ===
    public static String getBiomeHazard(String biome) {
        // Unlike the other lookups, this one returns null both for a null biome and for any biome
        // without a listed hazard, so callers must check the result.
        if (biome == null) return null;
        return switch (biome.toLowerCase()) {
            case "desert" -> "Husks cause Hunger effect. Bring water!";
            case "swamp" -> "Witch huts here. Slimes at night. Bogged shoot poison arrows.";
            case "dark_forest" -> "Very dark — mobs spawn during day under canopy!";
            case "deep_dark" -> "WARDEN TERRITORY! Sneak, don't run. Wool blocks vibrations.";
            case "soul_sand_valley" -> "Ghasts! Bring blocks for cover. Soul sand slows you.";
            case "crimson_forest" -> "Hoglins hostile! Warped Fungus scares them.";
            case "warped_forest" -> "Endermen spawn here — don't look at them!";
            case "basalt_deltas" -> "Magma cubes + lava lakes. Fire resistance recommended.";
            case "the_end" -> "Void = instant death. Don't look at Endermen. Bring ender pearls!";
            default -> null;
        };
    }

    // === Quick Answers — instant responses without GPT ===
    public static String getQuickAnswer(String question) {
        // Tries fixed answers for common questions by keyword combinations in the lowercased text.
        // The first test that passes wins, and null means there is no canned answer. Words are
        // matched as substrings, so "how" also matches inside "show" and "make" inside "makes".
        String q = question.toLowerCase();

        // Common crafting questions
        if (q.contains("how") && q.contains("make") && q.contains("torch"))
            return "4 sticks + 1 coal/charcoal → 4 torches. Or 1 log → 4 planks → 8 sticks, smelt log → charcoal.";
        // The plural "diamonds" contains "diamond", so either form matches.
        if (q.contains("how") && q.contains("find") && q.contains("diamond"))
            return "Mine at Y=-59 (deepest). Use Fortune III pickaxe. Branch mine: 2-wide tunnels every 4 blocks.";
        if (q.contains("how") && q.contains("make") && q.contains("portal"))
            return "14 obsidian in 4x5 frame + flint and steel to light. Diamond pickaxe needed to mine obsidian (9.4 sec each).";
        if (q.contains("how") && q.contains("tame") && q.contains("wolf"))
            return "Give bones to a wolf until hearts appear. 1-12 bones needed (random). Tamed wolves follow you and fight for you.";
        if (q.contains("how") && q.contains("tame") && q.contains("cat"))
            return "Slowly approach stray cats with raw cod/salmon. Don't move too fast. 1-7 fish needed.";
        if (q.contains("how") && q.contains("tame") && q.contains("horse"))
            return "Right-click a horse to mount it. It'll buck you off at first. Keep mounting until hearts appear. Then put a saddle on it.";
        if (q.contains("where") && q.contains("slime"))
            return "Slimes spawn in slime chunks (Y < 40) and in swamp biomes at night. Use chunkbase.com with your seed to find slime chunks.";
        if (q.contains("how") && q.contains("make") && q.contains("bed"))
            return "3 wool + 3 planks → 1 bed. Wool from sheep (shears or kill). Any wood type works.";
        if (q.contains("how") && q.contains("make") && q.contains("bucket"))
            return "3 iron ingots in V shape → 1 bucket. Essential for water, lava, milk.";
        if (q.contains("how") && q.contains("make") && q.contains("shield"))
            return "6 planks + 1 iron ingot → 1 shield. Blocks melee and arrow damage when right-click held.";
        // The example applies the stated rule: 800 ÷ 8 = 100 on both X and Z, with Y unchanged.
        if (q.contains("what") && q.contains("coordinates") && q.contains("nether"))
            return "Overworld X/Z ÷ 8 = Nether X/Z. Build portal at Overworld 800,64,800 → appears at Nether 100,64,100.";
        // Only "how" and "repair" are needed here, so any repair question that passed the earlier
        // tests lands on this answer.
        if (q.contains("how") && q.contains("repair"))
            return "Combine 2 damaged items in crafting grid or anvil. Anvil + material repairs too (iron + iron ingots). Mending enchantment repairs with XP.";
        if (q.contains("how") && q.contains("get") && q.contains("netherite"))
            return "Mine Ancient Debris at Y=15 in the Nether (blast mining with beds). 4 scraps + 4 gold ingots → 1 netherite ingot. Use smithing table to upgrade.";
        // A question naming a specific potion, such as healing, gets this general answer unless an
        // earlier test matched, since no test for a single potion exists here. getCraftingChain
        // holds the steps for each potion.
        if (q.contains("how") && q.contains("make") && q.contains("potion"))
            return "Brewing Stand (1 blaze rod + 3 cobblestone). Water Bottle + Nether Wart → Awkward Potion, then add ingredients. Say 'how to make healing potion' for specifics!";
        // This "how" test comes before the teaching tests, so "teach me how to enchant" gets this
        // answer rather than the one in the teaching group.
        if (q.contains("how") && q.contains("enchant"))
            return "Enchanting Table (4 obsidian + 2 diamonds + 1 book) + 15 bookshelves = max level 30 enchants. Costs XP + lapis.";
        if (q.contains("how") && q.contains("breed"))
            return "Feed 2 animals of same type: cows/sheep = wheat, pigs = carrots/potatoes, chickens = seeds, horses = golden carrots/apples.";
        if (q.contains("how") && q.contains("make") && q.contains("map"))
            return "8 paper + 1 compass → empty map. Right-click to activate. Paper = 3 sugarcane. Cartography table for zoom.";
        if (q.contains("what") && q.contains("smite"))
            return "Smite: extra damage vs undead (zombies, skeletons, wither). Max level V. +2.5 damage per level. Mutually exclusive with Sharpness.";
        if (q.contains("what") && q.contains("looting"))
            return "Looting: more drops from mobs. Max level III. +1 max drop per level. Great for ender pearls, blaze rods, wither skulls.";
        if (q.contains("what") && q.contains("fortune"))
            return "Fortune: more drops from ores. Max level III. Diamonds: avg 2.2x at Fortune III. Doesn't work with Silk Touch.";
        if (q.contains("what") && q.contains("mending"))
            return "Mending: XP orbs repair the item instead of going to levels. Cannot combine with Infinity on bows. Found in fishing/trading, not enchanting table.";
        if (q.contains("how") && q.contains("find") && q.contains("stronghold"))
            return "Throw Eyes of Ender — they float toward the stronghold. When they go straight down, dig! Strongholds at Y=7-36.";
        if (q.contains("how") && q.contains("beat") && q.contains("dragon"))
            return "1) Destroy 10 End Crystals (bow for exposed, pillar for caged). 2) Attack dragon's HEAD during perch. 3) Bring Slow Falling potions!";

        // Newcomer teaching
        if (q.contains("teach") && q.contains("combat"))
            return "Combat basics: Left-click to attack, right-click with shield to block. Sprint + hit = knockback. Don't hit while jumping (critical hit). Strafe around enemies!";
        // The teaching tests run only when none of the "how" and "what" tests above matched.
        if (q.contains("teach") && q.contains("farm"))
            return "Farming: Hoe dirt near water → farmland. Plant seeds → wait → harvest when golden/tall. Auto-farm: water source hydrates 4 blocks each direction.";
        if (q.contains("teach") && q.contains("mine"))
            return "Mining: Never dig straight down! Branch mine at Y=-59 for diamonds. Torch on right wall to find your way back. Bucket of water for lava.";
        if (q.contains("teach") && q.contains("build"))
            return "Building: Start with cobblestone walls (9x9 minimum). Add door, bed, torches, crafting table, furnace, chest. Roof prevents mob spawning inside!";
        if (q.contains("teach") && q.contains("enchant"))
            return "Enchanting: Enchanting table + 15 bookshelves (1 ring gap) = max level 30. Costs XP + lapis. Grindstone removes enchants. Anvil combines items.";
        if (q.contains("teach") && q.contains("nether"))
            return "Nether: Build 4x5 obsidian frame, light with flint+steel. Bring gold boots (piglins), cobblestone (ghast-proof), food. Find fortress for blaze rods!";
        if (q.contains("teach") && q.contains("redstone"))
            return "Redstone: Dust carries signal 15 blocks. Repeater extends range. Lever/button = input. Piston pushes blocks. Observer detects changes. Hopper moves items.";
        // && binds tighter than ||, so this reads as teach-and-trade or teach-and-villager.
        if (q.contains("teach") && q.contains("trade") || q.contains("teach") && q.contains("villager"))
            return "Villager trading: Cure zombie villagers for discounts! Nitwits can't trade. Unemployed villagers need workstations. Librarians sell enchanted books!";

        // Item value/rarity
        if (q.contains("what") && q.contains("worth") || q.contains("how rare") || q.contains("how valuable")) {
            // The enclosing test, also grouped with && before ||, accepts "what" with "worth", or
            // either rarity phrase. If none of the items below is named, control leaves this block
            // and continues to the danger tests, and may end at null.
            if (q.contains("netherite")) return "Netherite is the MOST valuable material. 4 Ancient Debris (Y=15 in Nether) + 4 Gold = 1 ingot. Extremely rare.";
            if (q.contains("diamond")) return "Diamonds are very valuable. Found at Y=-59. About 1 per chunk. Use Fortune III for 2.2x average yield.";
            if (q.contains("emerald")) return "Emeralds are rare in mining (mountain biomes only). Easier to get from villager trading. Used as currency.";
            if (q.contains("elytra")) return "Elytra is one-of-a-kind per End Ship. Cannot be crafted. The rarest wearable item. Mending enchant essential!";
            if (q.contains("totem")) return "Totem of Undying: prevents one death. Drops from Evokers in raids/mansions. ALWAYS carry one!";
        }

        // Difficulty/warnings
        if (q.contains("danger") || q.contains("careful") || q.contains("watch out")) {
            // As with the value block, a danger question naming none of these hazards falls
            // through to the null return.
            if (q.contains("lava")) return "NEVER dig straight down — lava at Y=10! Always carry a water bucket. Water turns lava to obsidian/cobblestone.";
            if (q.contains("creeper")) return "Creepers are SILENT. They hiss for 1.5 sec then explode. Sprint-hit and back away. Cats scare them!";
            if (q.contains("enderman")) return "DON'T look at Enderman faces! If aggro'd, hide under 2-block ceiling or place water at your feet.";
            if (q.contains("warden")) return "The Warden has 500 HP and hits for 30 damage. DO NOT FIGHT IT. Sneak past. Wool blocks vibrations.";
        }

        // Null signals that no canned answer applies; there is no default string.
        return null; // No quick answer
    }

    // === Item Recipes for Common Tasks ===
    public static String whatCanIMake(String material) {
        // Takes the first material whose fragment occurs in the lowercased text, in the order
        // iron, diamond, gold, wood, cobblestone, redstone, leather, string, bone. Text naming two
        // materials gets the earlier one; for example, "gold and iron" returns the iron list.
        String m = material.toLowerCase();
        // Material-specific crafting recipes
        if (m.contains("iron")) return "Iron: pickaxe, sword, axe, shovel, hoe, armor set, shield, bucket, shears, anvil, chain, hopper, minecart, compass, iron door, iron trapdoor, tripwire hook, blast furnace, smithing table, stonecutter";
        if (m.contains("diamond")) return "Diamond: pickaxe, sword, axe, shovel, hoe, armor set, enchanting table, jukebox. Upgrade to Netherite at smithing table!";
        if (m.contains("gold")) return "Gold: pickaxe, sword, axe, shovel, armor (weak but enchants well), golden apple, golden carrot, clock, powered rail, netherite ingot (with scraps)";
        // Any of three fragments selects wood, so "log", "logs", "plank" and "planks" all match.
        if (m.contains("wood") || m.contains("log") || m.contains("plank")) return "Wood: planks (4 per log), sticks, crafting table, chest, door, fence, gate, boat, bowl, signs, ladders, trapdoor, tools (basic), charcoal (smelt logs)";
        // Testing "cobble" rather than the full word matches both "cobble" and "cobblestone".
        if (m.contains("cobble")) return "Cobblestone: furnace, stone tools, brewing stand, dispenser, dropper, lever, piston, stone stairs/slabs/walls, observer, stonecutter";
        if (m.contains("redstone")) return "Redstone: repeater, comparator, piston, dispenser, dropper, note block, detector rail, powered rail, daylight sensor, target block, redstone lamp, redstone torch";
        if (m.contains("leather")) return "Leather: armor set (weakest but dyeable), book (for enchanting table + bookshelves), item frame, bundle";
        if (m.contains("string")) return "String: bow, fishing rod, crossbow, lead, wool (4 string), loom, scaffolding, candle";
        if (m.contains("bone")) return "Bone: bone meal (3 per bone) for crop growth + dye, bone block (9 bones)";
        // Fallback that lists the supported materials instead of returning null.
        return "Try: 'what can I make with iron/diamond/gold/wood/cobblestone/redstone/leather/string/bone'";
    }

    // === Best Food Ranking ===
    public static String getFoodRanking() {
        // Takes no input and returns one fixed line; the ranks and figures are literal text, not
        // computed.
        return "Best food (saturation × hunger): "
            + "1. Golden Carrot (14.4) "
            + "2. Cooked Porkchop (12.8) "
            + "3. Steak (12.8) "
            + "4. Cooked Mutton (9.6) "
            + "5. Cooked Salmon (9.6) "
            + "6. Baked Potato (6.0) "
            + "7. Bread (6.0) "
            + "8. Cooked Chicken (7.2) — "
            + "Golden Carrots are best for sustained play!";
    }
}
