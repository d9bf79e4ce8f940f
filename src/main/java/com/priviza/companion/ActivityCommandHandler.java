/*
 * Routes lower-cased companion chat for activities such as farming, fishing, animal care, mob
 * farms, villager trading, pet care, decorating, map exploring, ore prompts and wood chopping to
 * the matching subsystems reached through TaskExecutor. Each boolean handler tests the text with
 * substring checks in a fixed order and returns at the first branch that matches. A matching
 * branch usually stops all running tasks, starts or stops one subsystem, speaks a reply and often
 * sets a BehaviorMode. Several handlers test a stop phrase first, but only while their subsystem
 * reports itself active, so stop wording that does not apply falls through to the start checks.
 * Number, radius and tree-lookup parsing come in as callbacks. Animal type, crop type and display
 * names are resolved by helpers at the end of the class.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Sub-handler for activity-related AI commands: farming, fishing, animal farming,
 * mob farming, villager trading, pet care, decoration, map exploration, and woodcutting.
 */
public class ActivityCommandHandler {

    /**
     * Shared context that every private accessor below delegates to: companion, speech, debug chat
     * logging, stop-all and the TaskExecutor.
     */
    private final CommandHandlerContext ctx;
    /**
     * Read from ctx once in the constructor and cached, so later changes to what ctx.tasks()
     * returns never reach this field. Every handler checks it for null before touching a
     * subsystem.
     */
    private final TaskExecutor tasks;

    // Cross-reference callbacks
    private final Function<String, Integer> parseNumberCallback;
    /**
     * Receives the lower-cased command and a fallback radius and returns the radius to use.
     * Farming passes 5 and tilling passes 10.
     */
    private final BiFunction<String, Integer, Integer> parseRadiusCallback;
    /**
     * Maps the client to a block position. handleWoodCommand treats a null result as "no tree
     * targeted" and falls back to scanning around the player for logs.
     */
    private final Function<class_310, class_2338> findTreeCallback;

    // Villager trade profession keywords
    private static final Map<String, String> VILLAGER_PROFESSIONS = Map.ofEntries(
        Map.entry("librarian", "librarian"),
        Map.entry("farmer", "farmer"),
        Map.entry("cleric", "cleric"),
        Map.entry("armorer", "armorer"),
        Map.entry("blacksmith", "armorer"),
        Map.entry("toolsmith", "toolsmith"),
        Map.entry("weaponsmith", "weaponsmith"),
        Map.entry("fletcher", "fletcher"),
        Map.entry("butcher", "butcher"),
        Map.entry("cartographer", "cartographer"),
        Map.entry("shepherd", "shepherd"),
        Map.entry("mason", "mason"),
        Map.entry("fisherman", "fisherman"),
        Map.entry("leatherworker", "leatherworker"),
        Map.entry("mending", "librarian")
    );

    /**
     * Stores the context and the three callbacks without checking them for null. Because tasks is
     * copied from ctx here, ctx must already hold its TaskExecutor, or null, when this runs.
     */
    public ActivityCommandHandler(CommandHandlerContext ctx,
                                   Function<String, Integer> parseNumberCallback,
                                   BiFunction<String, Integer, Integer> parseRadiusCallback,
                                   Function<class_310, class_2338> findTreeCallback) {
        this.ctx = ctx;
        this.tasks = ctx.tasks();
        this.parseNumberCallback = parseNumberCallback;
        this.parseRadiusCallback = parseRadiusCallback;
        this.findTreeCallback = findTreeCallback;
    }

    // Convenience accessors delegating to the shared context
    private CompanionEntity companion() { return ctx.companion(); }
    /**
     * Pass straight through to ctx, so speech and logging go wherever the shared context sends
     * them.
     */
    private void showSpeech(String text, class_310 client) { ctx.showSpeech(text, client); }
    private void debugLogChat(String msg) { ctx.debugLogChat(msg); }
    /**
     * Each start branch calls this before launching its own activity, so whatever was running is
     * stopped first. Stop branches mostly stop only their own subsystem.
     */
    private void stopAllTasks() { ctx.stopAllTasks(); }

    /**
     * Unboxes the callback's Integer, so a null return would throw NullPointerException here.
     * handleWoodCommand treats 0 as "no number given".
     */
    private int parseNumber(String text) { return parseNumberCallback.apply(text); }
    /**
     * Unboxes the callback result the same way as parseNumber, with the same NullPointerException
     * risk if the callback returns null.
     */
    private int parseRadiusFromCommand(String lower, int defaultRadius) { return parseRadiusCallback.apply(lower, defaultRadius); }

    // ═══════════════════════════════════════════════════════════════
    // FARM, TILL, & PLANT
    // ═══════════════════════════════════════════════════════════════


    /**
     * FARM, TILL, & PLANT commands.
     * Returns true if this handler consumed the command (caller should return).
     */
    public boolean handleFarmCommand(String lower, boolean hasNegation, boolean tillCmd,
                                      class_310 client) {
        // Plain substring tests, so "farmin" also matches any text containing "farming", including
        // "stop farming". That is why the start branch below also requires !farmStopCmd. The
        // "plant some " phrase counts only when one of the six crop names also appears.
        boolean farmCmd = !hasNegation && (
            lower.contains("start farming") || lower.contains("begin farming") ||
            lower.contains("make a farm") || lower.contains("make me a farm") ||
            lower.contains("build a farm") || lower.contains("build me a farm") ||
            lower.contains("farm for me") || lower.contains("farm for us") ||
            lower.contains("tend the farm") || lower.contains("tend farm") ||
            lower.contains("grow some food") || lower.contains("grow food") ||
            lower.contains("auto farm") || lower.contains("autofarm") ||
            (lower.contains("plant some ") && (lower.contains("wheat") || lower.contains("carrot") || lower.contains("potato") || lower.contains("beetroot") || lower.contains("melon") || lower.contains("pumpkin"))) ||
            lower.contains("pharming") || lower.contains("farmin")
        );
        // Tested before the stop and start checks and ignores hasNegation. If tasks is null this
        // does not consume the command, and control continues to the checks below.
        boolean farmCheckCmd = lower.contains("check the farm") || lower.contains("check farm") ||
            lower.contains("how's the farm") || lower.contains("hows the farm") ||
            lower.contains("farm status") || lower.contains("how is the farm");
        if (farmCheckCmd && tasks != null) {
            debugLogChat("ROUTE: farmCheckCmd");
            tasks.getFarmingSystem().checkFarmStatus(client);
            return true;
        }
        // Any negated sentence that mentions "farm" also counts as a stop. Example: with
        // hasNegation true, "don't farm here" is a stop.
        boolean farmStopCmd = lower.contains("stop farming") || lower.contains("quit farming") ||
            lower.contains("done farming") || lower.contains("no more farming") ||
            (hasNegation && lower.contains("farm"));
        // A stop is consumed only while farming is active. Example: "stop farming" while idle
        // gives farmStopCmd true here and farmCmd true via "farmin", but the start branch is
        // blocked by !farmStopCmd. Control then reaches tillCmd and returns false unless the
        // caller flagged a till.
        if (farmStopCmd && tasks != null && tasks.getFarmingSystem().isFarmingActive()) {
            debugLogChat("ROUTE: farmStopCmd");
            tasks.getFarmingSystem().stopFarming();
            showSpeech("Stopping the farm — done for now!", client);
            return true;
        }

        // Consumes the command even when tasks is null, speaking a notice instead of starting
        // anything.
        if (farmCmd && !farmStopCmd) {
            debugLogChat("ROUTE: farmCmd");
            stopAllTasks();
            if (tasks != null) {
                // extractCropType returns null when no crop word is found, so wheat is used.
                // Example: "start farming potatoes" gives "potato", and the radius defaults to 5
                // unless the callback finds one in the text.
                String cropType = extractCropType(lower);
                if (cropType == null) cropType = "wheat"; // default
                int radius = parseRadiusFromCommand(lower, 5);
                tasks.getFarmingSystem().startFarming(client, cropType, radius);
                // The friendly name is put straight into the sentence. Example: "potato" becomes
                // "potatoes", giving "Starting a potatoes farm!".
                String friendlyName = cropToFriendlyName(cropType);
                showSpeech("Starting a " + friendlyName + " farm! I'll till, plant, water, and harvest automatically.", client);
            } else {
                showSpeech("I need the task system first.", client);
            }
            return true;

        } else if (tillCmd) {
            debugLogChat("ROUTE: tillCmd");
            int radius = parseRadiusFromCommand(lower, 10);
            if (tasks != null) {
                tasks.getFarmingSystem().tillGround(client, radius);
                showSpeech("Tilling " + radius + " block radius — turning soil into farmland!", client);
            } else {
                showSpeech("I need to load the task system first.", client);
            }
            return true;
        }
        return false;
    }

    /**
     * FISHING commands.
     * Returns true if this handler consumed the command.
     */
    public boolean handleFishingCommand(String lower, boolean hasNegation, int wordCount,
                                         class_310 client) {
        // The fuzzy clause takes short sentences that begin with "fish". Example: "fish please"
        // has 2 words and is a start, while anything containing "fisherman" is excluded so
        // villager requests are not taken as fishing.
        boolean fishingStartCmd = !hasNegation && (
            lower.contains("go fishing") || lower.contains("start fishing") ||
            lower.contains("let's fish") || lower.contains("lets fish") ||
            lower.contains("catch fish") || lower.contains("catch some fish") ||
            lower.contains("go fish") || lower.contains("fish for me") ||
            lower.contains("fish for us") || lower.contains("fishing time") ||
            lower.contains("do some fish") || lower.contains("do fishing") ||
            lower.contains("some fishing") || lower.contains("now fish") ||
            lower.contains("let's go fishing") || lower.contains("lets go fishing") ||
            lower.contains("lets go fish") || lower.contains("let's go fish") ||
            (lower.contains("now lets") && lower.contains("fish")) ||
            (lower.contains("and now lets") && lower.contains("fish")) ||
            lower.contains("phishing") || lower.contains("fissing") ||
            // Fuzzy fish detection
            (lower.startsWith("fish") && wordCount <= 3 && !lower.contains("fisherman"))
        );
        // Unlike the farm and animal handlers, this stop does not check whether fishing is active.
        // Any negated sentence containing "fish" counts as a stop.
        boolean fishingStopCmd = lower.contains("stop fishing") || lower.contains("stop catching fish") ||
            lower.contains("reel in") || lower.contains("don't fish") ||
            lower.contains("no fishing") || (hasNegation && lower.contains("fish"));
        // Start is tested before stop, but start already excludes negated text, so a negated
        // sentence such as "no fishing now" reaches the stop branch.
        if (fishingStartCmd) {
            debugLogChat("ROUTE: fishingStartCmd");
            stopAllTasks();
            if (tasks != null) {
                tasks.getFishingSystem().startFishing(client);
                showSpeech("Going fishing! Finding water nearby...", client);
            } else {
                showSpeech("I need to load the task system first.", client);
            }
            return true;
        } else if (fishingStopCmd) {
            debugLogChat("ROUTE: fishingStopCmd");
            if (tasks != null) {
                tasks.getFishingSystem().stopFishing(client);
                showSpeech("Reeling in — done fishing for now!", client);
            } else {
                showSpeech("I wasn't fishing.", client);
            }
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // ANIMAL FARMING (Breed, Shear, Milk, Pen)
    // ═══════════════════════════════════════════════════════════════


    /**
     * ANIMAL FARMING commands (breed, shear, milk, pen animals).
     * Returns true if this handler consumed the command.
     */
    public boolean handleAnimalFarmCommand(String lower, boolean hasNegation,
                                            class_310 client) {
        // A negated sentence counts as a stop when it mentions breed or shear, but for milk it
        // counts only with "milk the".
        boolean animalFarmStopCmd = lower.contains("stop breeding") || lower.contains("stop shearing") ||
            lower.contains("stop milking") || lower.contains("stop penning") ||
            lower.contains("stop animal farm") ||
            lower.contains("done breeding") || lower.contains("done shearing") ||
            lower.contains("done milking") ||
            (hasNegation && (lower.contains("breed") || lower.contains("shear") || lower.contains("milk the")));
        // Consumed only while animal farming is active. Otherwise control continues to the start
        // checks below, and some of them exclude stop wording themselves.
        if (animalFarmStopCmd && tasks != null && tasks.getAnimalFarmingSystem().isAnimalFarming()) {
            debugLogChat("ROUTE: animalFarmStopCmd");
            tasks.getAnimalFarmingSystem().stopAnimalFarming();
            showSpeech("Stopping animal farming — done for now!", client);
            return true;
        }

        // ── BREEDING ──
        boolean breedCmd = !hasNegation && (
            lower.contains("breed the") || lower.contains("breed my") ||
            lower.contains("breed cow") || lower.contains("breed sheep") ||
            lower.contains("breed pig") || lower.contains("breed chicken") ||
            lower.contains("breed rabbit") || lower.contains("breed horse") ||
            lower.contains("breed animal") || lower.contains("breed goat") ||
            lower.contains("start breeding") || lower.contains("begin breeding") ||
            lower.contains("breed them") || lower.contains("breed those") ||
            // "bread" typos (STT: "breed" → "bread")
            (lower.contains("bread the") && (lower.contains("cow") || lower.contains("sheep") ||
                lower.contains("pig") || lower.contains("chicken") || lower.contains("animal")))
        );
        // The start checks run in the order breed, shear, milk, pen, feed, and the first match
        // returns. Example: "breed the sheep and shear them" matches "breed the", so it breeds,
        // and extractAnimalType gives "sheep". When tasks is null every start branch still returns
        // true without speaking.
        if (breedCmd) {
            debugLogChat("ROUTE: breedCmd");
            stopAllTasks();
            if (tasks != null) {
                String animalType = extractAnimalType(lower);
                tasks.getAnimalFarmingSystem().startAnimalFarming(client, "breed", animalType);
                // An empty animal type means none was named. Example: "cow" becomes "cows", and an
                // empty type becomes "animals".
                String friendlyAnimal = animalType.isEmpty() ? "animals" : animalType + "s";
                showSpeech("Breeding the " + friendlyAnimal + "! I'll find pairs and feed them.", client);
            }
            return true;

        // ── SHEARING ──
        }
        // Shearing always targets "sheep", whatever animal is named. The "share the" and "cheer
        // the" variants count only when "sheep" also appears.
        boolean shearCmd = !hasNegation && (
            lower.contains("shear the") || lower.contains("shear sheep") ||
            lower.contains("shear my") || lower.contains("go shear") ||
            lower.contains("start shearing") || lower.contains("shear them") ||
            lower.contains("shear all") || lower.contains("shear those") ||
            // "share" typos
            ((lower.contains("share the") || lower.contains("cheer the")) &&
                lower.contains("sheep"))
        );
        if (shearCmd) {
            debugLogChat("ROUTE: shearCmd");
            stopAllTasks();
            if (tasks != null) {
                tasks.getAnimalFarmingSystem().startAnimalFarming(client, "shear", "sheep");
                showSpeech("Shearing sheep! I'll find unsheared ones nearby.", client);
            }
            return true;

        // ── MILKING ──
        }
        // The bare "milking" clause also matches "stop milking" and "done milking".
        boolean milkCmd = !hasNegation && (
            lower.contains("milk the") || lower.contains("milk a ") ||
            lower.contains("milk cow") || lower.contains("milk my") ||
            lower.contains("go milk") || lower.contains("start milking") ||
            lower.contains("milk them") || lower.contains("milking")
        );
        // The !animalFarmStopCmd guard keeps "stop milking" from starting milking when the stop
        // above was not consumed because nothing was active. Milking always targets "cow".
        if (milkCmd && !animalFarmStopCmd) {
            debugLogChat("ROUTE: milkCmd");
            stopAllTasks();
            if (tasks != null) {
                tasks.getAnimalFarmingSystem().startAnimalFarming(client, "milk", "cow");
                showSpeech("Milking cows! I'll find them and fill my buckets.", client);
            }
            return true;

        // ── PENNING/FENCING ──
        }
        // "leash the" counts as penning only together with one of the listed animal words.
        boolean penCmd = !hasNegation && (
            lower.contains("pen the") || lower.contains("pen my") ||
            lower.contains("pen animal") || lower.contains("pen them") ||
            lower.contains("pen those") || lower.contains("pen cow") ||
            lower.contains("pen sheep") || lower.contains("pen pig") ||
            lower.contains("pen chicken") ||
            (lower.contains("leash the") && (lower.contains("cow") || lower.contains("sheep") ||
                lower.contains("pig") || lower.contains("chicken") || lower.contains("animal")))
        );
        // Penning passes the extracted animal type, which may be empty, to the subsystem under the
        // "pen" action.
        if (penCmd) {
            debugLogChat("ROUTE: penCmd");
            stopAllTasks();
            if (tasks != null) {
                String animalType = extractAnimalType(lower);
                tasks.getAnimalFarmingSystem().startAnimalFarming(client, "pen", animalType);
                String friendlyAnimal = animalType.isEmpty() ? "animals" : animalType + "s";
                showSpeech("Penning the " + friendlyAnimal + "! I'll leash them for you.", client);
            }
            return true;

        // ── FEED ANIMALS (general - routed to breeding) ──
        }
        // Also matches "farm animal" and "animal farm". All of these start the "breed" action
        // rather than a separate feeding action.
        boolean feedCmd = !hasNegation && (
            lower.contains("feed the animal") || lower.contains("feed the cow") ||
            lower.contains("feed the sheep") || lower.contains("feed the pig") ||
            lower.contains("feed the chicken") || lower.contains("feed animals") ||
            lower.contains("farm animal") || lower.contains("animal farm")
        );
        if (feedCmd) {
            debugLogChat("ROUTE: feedCmd (→ breed)");
            stopAllTasks();
            if (tasks != null) {
                String animalType = extractAnimalType(lower);
                tasks.getAnimalFarmingSystem().startAnimalFarming(client, "breed", animalType);
                String friendlyAnimal = animalType.isEmpty() ? "animals" : animalType + "s";
                showSpeech("Feeding and breeding the " + friendlyAnimal + "!", client);
            }
            return true;
        }
        return false;
    }

    /** Extract animal type from command text for animal farming commands. */
    public String extractAnimalType(String lower) {
        // Checks run top to bottom and the first substring hit wins. Example: "cow and pig" gives
        // "cow". Returns an empty string rather than null when nothing matches, and callers turn
        // that into the word "animals".
        if (lower.contains("cow") || lower.contains("cattle")) return "cow";
        if (lower.contains("sheep")) return "sheep";
        if (lower.contains("pig") || lower.contains("pork")) return "pig";
        if (lower.contains("chicken") || lower.contains("hen") || lower.contains("rooster")) return "chicken";
        if (lower.contains("rabbit") || lower.contains("bunny") || lower.contains("bunnies")) return "rabbit";
        if (lower.contains("horse") || lower.contains("pony") || lower.contains("ponies")) return "horse";
        if (lower.contains("goat")) return "goat";
        if (lower.contains("mooshroom")) return "mooshroom";
        if (lower.contains("donkey")) return "donkey";
        return ""; // empty = no specific animal mentioned
    }

    // ═══════════════════════════════════════════════════════════════
    // MOB FARM MODE (AFK drop collection & guard)
    // ═══════════════════════════════════════════════════════════════


    /**
     * MOB FARM MODE (AFK drop collection & guard).
     * Returns true if this handler consumed the command.
     */
    public boolean handleMobFarmCommand(String lower, boolean hasNegation,
                                         class_310 client) {
        // Returns false rather than consuming the command when either client field is null, so
        // other handlers can still see the text.
        if (client.field_1724 == null || client.field_1687 == null) return false;

        // General phrases such as "stop farming", "come back" and "follow me" are taken here only
        // while mob farm mode is active. Otherwise they stay free for other handlers.
        boolean mobFarmStopCmd = tasks != null && tasks.getMobFarmSystem().isMobFarmMode() && (
            lower.contains("stop farming") || lower.contains("stop collecting") ||
            lower.contains("stop mob farm") || lower.contains("come back") ||
            lower.contains("stop guarding") || lower.contains("done farming") ||
            lower.contains("stop afk") || lower.contains("follow me")
        );
        if (mobFarmStopCmd) {
            debugLogChat("ROUTE: mobFarmStopCmd");
            tasks.getMobFarmSystem().stopMobFarm();
            showSpeech("Stopping mob farm! Coming back to you.", client);
            // After stopping, the behaviour mode is set back to FOLLOWING, matching the spoken
            // "Coming back to you."
            tasks.setMode(BehaviorMode.FOLLOWING);
            return true;
        }
        // "watch this" alone is enough to start. The last clause needs all three words "farm",
        // "mob" and "here" anywhere in the text. Example: "farm those mobs here" matches.
        boolean mobFarmStartCmd = !hasNegation && (
            lower.contains("collect drops") || lower.contains("collect drop") ||
            lower.contains("farm mobs") || lower.contains("mob farm") ||
            lower.contains("stay and collect") || lower.contains("afk farm") ||
            lower.contains("afk here") || lower.contains("guard this spot") ||
            lower.contains("stay and guard") || lower.contains("watch this farm") ||
            lower.contains("watch this") || lower.contains("collect drops here") ||
            (lower.contains("stand here") && lower.contains("collect")) ||
            (lower.contains("guard this") && lower.contains("spot")) ||
            (lower.contains("farm") && lower.contains("mob") && lower.contains("here"))
        );
        if (mobFarmStartCmd) {
            debugLogChat("ROUTE: mobFarmStartCmd");
            stopAllTasks();
            if (tasks != null) {
                tasks.getMobFarmSystem().startMobFarm(client);
                // The mode becomes DEFENDING after the mob farm starts. This branch sets the
                // companion's status text instead of speaking.
                tasks.setMode(BehaviorMode.DEFENDING);
                if (companion() != null) {
                    companion().setStatusText("Mob farm active!");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * VILLAGER TRADING commands.
     * Returns true if this handler consumed the command.
     */
    public boolean handleVillagerCommand(String lower, boolean hasNegation,
                                          class_310 client) {
        // Negated text returns false at once, so the villager system never sees a negated request,
        // and the command is left for other handlers.
        if (client.field_1724 == null || client.field_1687 == null || hasNegation) return false;

        // Java's && binds tighter than ||, so each unbracketed a && b here is one clause. Example:
        // "buy me" with "book" or "enchant" counts, and so does "buy me" with "from". The final
        // regex clause uses matches(), which must cover the whole string, hence the leading and
        // trailing ".*". Example: "buy me 5 books" matches it, while "buy me five books" does not.
        boolean villagerCmd = (
            (lower.contains("trade") && lower.contains("villager")) ||
            lower.contains("trade with that villager") ||
            lower.contains("buy mending") ||
            lower.contains("trade for") ||
            lower.contains("sell to villager") ||
            // Specific "find" patterns — more targeted than bare "villager"
            lower.contains("find a librarian") || lower.contains("find librarian") ||
            lower.contains("find a farmer") || lower.contains("find farmer") ||
            lower.contains("find a cleric") || lower.contains("find cleric") ||
            lower.contains("find a butcher") || lower.contains("find butcher") ||
            lower.contains("find a fletcher") || lower.contains("find fletcher") ||
            lower.contains("find a cartographer") || lower.contains("find cartographer") ||
            lower.contains("find a mason") || lower.contains("find mason") ||
            lower.contains("find a shepherd") || lower.contains("find shepherd") ||
            lower.contains("find a toolsmith") || lower.contains("find toolsmith") ||
            lower.contains("find a weaponsmith") || lower.contains("find weaponsmith") ||
            lower.contains("find an armorer") || lower.contains("find armorer") ||
            lower.contains("find a leatherworker") || lower.contains("find leatherworker") ||
            lower.contains("find a fisherman") || lower.contains("find fisherman") ||
            lower.contains("find villager") || lower.contains("find the villager") ||
            lower.contains("find a villager") ||
            // Buy patterns with specific items — more targeted than bare "buy me"
            lower.contains("buy me mending") || lower.contains("buy me") && (lower.contains("book") || lower.contains("enchant")) ||
            lower.contains("buy me") && lower.contains("from") ||
            lower.contains("buy me bread") || lower.contains("buy me arrows") ||
            (lower.contains("buy") && (lower.contains("from villager") || lower.contains("from the villager"))) ||
            // Where is/where's patterns for villagers — more targeted
            lower.contains("where's the blacksmith") || lower.contains("where is the blacksmith") ||
            lower.contains("where's the librarian") || lower.contains("where is the librarian") ||
            // STT errors — more targeted "trade" with context
            (lower.contains("trade") && (lower.contains("with") || lower.contains("at"))) ||
            // "go to villager" / "go to the villager"
            lower.contains("go to villager") || lower.contains("go to the villager") ||
            // "get me" + villager context
            (lower.contains("get me") && lower.contains("villager")) ||
            lower.contains("scan villager") || lower.contains("check villager") ||
            lower.contains("villager trades") || lower.contains("villager sells") ||
            // "buy me 5 books" style patterns
            (lower.contains("buy me ") && lower.matches(".*buy me \\d+.*"))
        );
        // The full lower-cased text goes to startVillagerSearch, and the spoken reply is then
        // built from the same text.
        if (villagerCmd) {
            debugLogChat("ROUTE: villagerCmd — '" + lower + "'");
            stopAllTasks();
            if (tasks != null) {
                // Pass the full command text so the system can use it
                tasks.getVillagerTradeSystem().startVillagerSearch(client, lower);
                // Build dynamic message based on what they're looking for
                String profSearch = null;
                // Map.ofEntries gives no fixed iteration order. If the text holds more than one
                // keyword, for example "buy mending from a librarian", which entry is found first
                // is not fixed, and so whether the "(for mending)" suffix appears is not fixed
                // either.
                for (Map.Entry<String, String> e : VILLAGER_PROFESSIONS.entrySet()) {
                    if (lower.contains(e.getKey())) {
                        String prof = e.getValue();
                        // The article is chosen from the first letter of the mapped profession.
                        // Example: "blacksmith" maps to "armorer" and gives "an armorer", while
                        // "librarian" gives "a librarian".
                        String article = "aeiou".indexOf(prof.charAt(0)) >= 0 ? "an " : "a ";
                        profSearch = article + prof;
                        // The suffix is added only when the matching key is "mending" itself. That
                        // key also maps to librarian, so the reply reads "a librarian (for
                        // mending)".
                        if ("mending".equals(e.getKey())) profSearch += " (for mending)";
                        break;
                    }
                }
                // With no profession keyword, buy, trade or get wording picks a generic seller
                // phrase, and anything else becomes "a villager".
                if (profSearch == null) {
                    // Generic — maybe they mentioned a trade item
                    if (lower.contains("buy me") || lower.contains("trade for") || lower.contains("get me")) {
                        profSearch = "a villager who sells what you need";
                    } else {
                        profSearch = "a villager";
                    }
                }
                // Example: "buy mending" gives "Scanning villagers and looking for a librarian
                // (for mending) nearby!", while "find a mason" gives "Looking for a mason
                // nearby!".
                String action = (lower.contains("buy") || lower.contains("trade for") || lower.contains("get me"))
                    ? "Scanning villagers and looking for " : "Looking for ";
                showSpeech(action + profSearch + " nearby!", client);
                // FOLLOWING is set after the search starts, as the pet care, decoration and map
                // explore starts also do.
                tasks.setMode(BehaviorMode.FOLLOWING);
            }
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // PET CARE COMMANDS
    // ═══════════════════════════════════════════════════════════════


    /**
     * PET CARE commands (feed, heal, name, breed pets/animals).
     * Returns true if this handler consumed the command.
     */
    public boolean handlePetCareCommand(String lower, boolean hasNegation,
                                         class_310 client) {
        // Negated text returns false before the stop check, so stopping pet care has to use the
        // explicit stop wording below.
        if (client.field_1724 == null || client.field_1687 == null || hasNegation) return false;

        // Consumed only while pet care is active. "stop breeding" and "done breeding" also appear
        // in the animal farming stop list, and each handler checks only its own subsystem's state.
        boolean petStopCmd = tasks != null && tasks.getPetCareSystem().isPetCareActive() && (
            lower.contains("stop feeding") || lower.contains("stop healing") ||
            lower.contains("stop breeding") || lower.contains("stop naming") ||
            lower.contains("done feeding") || lower.contains("done with the pet") ||
            lower.contains("done breeding") || lower.contains("done with the animal") ||
            lower.contains("stop pet") || lower.contains("leave the pets") ||
            lower.contains("stop managing") || lower.contains("stop tending")
        );
        if (petStopCmd) {
            debugLogChat("ROUTE: petCareStopCmd");
            tasks.getPetCareSystem().stopPetCare();
            showSpeech("Done with the pets!", client);
            return true;
        }

        // Substring tests, so "feed the cat" already matches "feed the cats". The naming clauses
        // with a trailing space ("name it ") need a following word.
        boolean petCmd = (
            // Feed patterns
            lower.contains("feed the dog") || lower.contains("feed the wolf") || lower.contains("feed the wolves") ||
            lower.contains("feed my dog") || lower.contains("feed my wolf") || lower.contains("feed my wolves") ||
            lower.contains("feed the cat") || lower.contains("feed the cats") ||
            lower.contains("feed my cat") || lower.contains("feed my cats") ||
            lower.contains("feed the pet") || lower.contains("feed my pet") ||
            lower.contains("feed the pets") || lower.contains("feed my pets") ||
            lower.contains("feed the horse") || lower.contains("feed my horse") ||
            lower.contains("feed the animal") || lower.contains("feed my animal") ||
            lower.contains("feed the parrot") || lower.contains("feed my parrot") ||
            // Heal patterns
            lower.contains("heal my pet") || lower.contains("heal the pet") ||
            lower.contains("heal my pets") || lower.contains("heal the pets") ||
            lower.contains("heal the dog") || lower.contains("heal my dog") ||
            lower.contains("heal the wolf") || lower.contains("heal the wolves") ||
            lower.contains("heal the cat") || lower.contains("heal the cats") ||
            lower.contains("heal the horse") || lower.contains("heal my horse") ||
            // General care patterns
            lower.contains("take care of the animal") || lower.contains("take care of my pet") ||
            lower.contains("take care of the pet") || lower.contains("take care of my animal") ||
            lower.contains("tend the animal") || lower.contains("tend my animal") ||
            lower.contains("tend the pet") || lower.contains("tend my pet") ||
            lower.contains("look after the pet") || lower.contains("look after my pet") ||
            lower.contains("look after the animal") || lower.contains("look after my animal") ||
            lower.contains("pet management") || lower.contains("manage the pet") ||
            lower.contains("manage my pet") || lower.contains("manage the animal") ||
            // Breed pets/animals (horses, wolves, cats, dogs)
            lower.contains("breed the horse") || lower.contains("breed my horse") ||
            lower.contains("breed the horses") || lower.contains("breed my horses") ||
            lower.contains("breed the wolf") || lower.contains("breed the wolves") ||
            lower.contains("breed my wolf") || lower.contains("breed my wolves") ||
            lower.contains("breed the dog") || lower.contains("breed the dogs") ||
            lower.contains("breed my dog") || lower.contains("breed my dogs") ||
            lower.contains("breed the cat") || lower.contains("breed the cats") ||
            lower.contains("breed my cat") || lower.contains("breed my cats") ||
            // Name patterns
            lower.contains("name this pet") || lower.contains("name the pet") ||
            lower.contains("name my pet") || lower.contains("name this animal") ||
            lower.contains("name the dog") || lower.contains("name my dog") ||
            lower.contains("name the wolf") || lower.contains("name my wolf") ||
            lower.contains("name this dog") || lower.contains("name this wolf") ||
            lower.contains("name the cat") || lower.contains("name my cat") ||
            lower.contains("name this cat") || lower.contains("name the horse") ||
            lower.contains("name my horse") || lower.contains("name this horse") ||
            lower.contains("name the parrot") || lower.contains("name this parrot") ||
            lower.contains("name it ") || lower.contains("name him ") || lower.contains("name her ")
        );
        // Text that matches here is consumed whether or not tasks is null.
        if (petCmd) {
            debugLogChat("ROUTE: petCareCmd — '" + lower + "'");
            stopAllTasks();
            if (tasks != null) {
                // The subsystem gets the full text. The reply then picks its verb by the first
                // match among "name", "heal" and "breed", and falls back to "Feeding".
                tasks.getPetCareSystem().startPetCare(client, lower);
                // Dynamic response based on what action was requested
                String action = lower.contains("name") ? "Naming" : lower.contains("heal") ? "Healing" : lower.contains("breed") ? "Breeding" : "Feeding";
                // The target is chosen in the order dog/wolf, cat, horse, parrot, so "feed the
                // wolves" is announced as "the dogs".
                String target = "the pets";
                if (lower.contains("dog") || lower.contains("wolf") || lower.contains("wolves")) target = "the dogs";
                else if (lower.contains("cat")) target = "the cats";
                else if (lower.contains("horse")) target = "the horses";
                else if (lower.contains("parrot")) target = "the parrots";
                String response = switch(action) {
                    case "Naming" -> "I'll name them for you!";
                    case "Breeding" -> action + " " + target + "! Let me find a pair.";
                    default -> action + " " + target + "! I'll find them and take care of them.";
                };
                showSpeech(response, client);
                tasks.setMode(BehaviorMode.FOLLOWING);
            }
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // DECORATION COMMANDS
    // ═══════════════════════════════════════════════════════════════


    /**
     * DECORATION commands.
     * Returns true if this handler consumed the command.
     */
    public boolean handleDecorationCommand(String lower, boolean hasNegation,
                                            class_310 client) {
        // Returns false without consuming the command when either client field is null.
        if (client.field_1724 == null || client.field_1687 == null) return false;

        // "that's enough" and negated "decorat" wording count as a stop only while decorating is
        // active. When idle, a negated request is not consumed here, because the start check below
        // also rejects negation.
        boolean decorStopCmd = tasks != null && tasks.getDecorationSystem().isDecorationActive() && (
            lower.contains("stop decorat") || lower.contains("done decorat") ||
            lower.contains("stop placing") || lower.contains("that's enough") ||
            (hasNegation && lower.contains("decorat"))
        );
        if (decorStopCmd) {
            debugLogChat("ROUTE: decorationStopCmd");
            tasks.getDecorationSystem().stopDecoration();
            showSpeech("Stopping the decorating!", client);
            return true;
        }
        // The bare words "decorate" and "decoration" are enough, so nearly any positive mention of
        // decorating starts it.
        boolean decorCmd = !hasNegation && (
            // Core decoration patterns
            lower.contains("decorate") || lower.contains("decoration") ||
            lower.contains("make this room nice") || lower.contains("make this room look nice") ||
            lower.contains("make it look nice") || lower.contains("make this place nice") ||
            lower.contains("make it cozy") || lower.contains("make this cozy") ||
            lower.contains("make it look cozy") || lower.contains("place decorations") ||
            lower.contains("place some decoration") || lower.contains("interior design") ||
            lower.contains("spruce up") || lower.contains("make it pretty") ||
            lower.contains("make this place look") || lower.contains("beautify") ||
            lower.contains("make it homey") || lower.contains("make it feel like home") ||
            lower.contains("furnish") || lower.contains("add some flair") ||
            lower.contains("pretty up") || lower.contains("add decorations") ||
            lower.contains("make it nice") || lower.contains("make it look nice")
        );
        if (decorCmd) {
            debugLogChat("ROUTE: decorationCmd — '" + lower + "'");
            stopAllTasks();
            if (tasks != null) {
                // Starting takes no extra arguments from the text. The reply is fixed and the mode
                // becomes FOLLOWING.
                tasks.getDecorationSystem().startDecoration(client);
                showSpeech("Making this place cozy!", client);
                tasks.setMode(BehaviorMode.FOLLOWING);
            }
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // MAP EXPLORE COMMANDS
    // ═══════════════════════════════════════════════════════════════


    /**
     * MAP EXPLORE commands.
     * Returns true if this handler consumed the command.
     */
    public boolean handleMapExploreCommand(String lower, boolean hasNegation,
                                            class_310 client) {
        // Returns false without consuming the command when either client field is null.
        if (client.field_1724 == null || client.field_1687 == null) return false;

        // "come back" stops exploring only while exploring is active. The mob farm handler uses
        // the same phrase and also checks its own active state.
        boolean exploreStopCmd = tasks != null && tasks.getMapExploreSystem().isMapExploreActive() && (
            lower.contains("stop explor") || lower.contains("done explor") ||
            lower.contains("come back") || lower.contains("stop scout") ||
            lower.contains("stop recon") || lower.contains("enough explor") ||
            (hasNegation && (lower.contains("explor") || lower.contains("scout")))
        );
        if (exploreStopCmd) {
            debugLogChat("ROUTE: mapExploreStopCmd");
            tasks.getMapExploreSystem().stopMapExplore(client);
            showSpeech("Coming back from exploration!", client);
            return true;
        }
        // The "look around" clause counts only together with "go " or "explore", because && binds
        // tighter than the surrounding ||. The bare "recon" clause also covers "reconnaissance".
        boolean exploreCmd = !hasNegation && (
            // World map exploration
            lower.contains("explore the map") || lower.contains("go explore") ||
            lower.contains("go exploring") || lower.contains("fill the map") ||
            lower.contains("fill this map") || lower.contains("scout ahead") ||
            lower.contains("scout around") || lower.contains("scout the area") ||
            lower.contains("look around") && (lower.contains("go ") || lower.contains("explore")) ||
            lower.contains("recon") || lower.contains("reconnaissance") ||
            lower.contains("survey the area") || lower.contains("survey around") ||
            lower.contains("map the area") || lower.contains("map out") ||
            lower.contains("chart the area") || lower.contains("go scouting") ||
            lower.contains("do some exploring") || lower.contains("explore around") ||
            lower.contains("explore for me") || lower.contains("explore this area")
        );
        if (exploreCmd) {
            debugLogChat("ROUTE: mapExploreCmd — '" + lower + "'");
            stopAllTasks();
            if (tasks != null) {
                // Determine if they want spiral exploration or compass-direction
                boolean useSpiralMode = lower.contains("scout ahead") || lower.contains("scout around") ||
                    lower.contains("fill my map") || lower.contains("fill this map") || lower.contains("fill the map");
                // Spiral mode is chosen from the scout-ahead, scout-around and fill-map wording,
                // and any other match explores by compass direction. The fixed value 100 is always
                // passed as the second argument.
                tasks.getMapExploreSystem().startMapExplore(client, 100, useSpiralMode);
                String response = useSpiralMode
                    ? "Scouting ahead in a spiral! I'll report anything interesting!"
                    : "Off to explore! I'll check all compass directions and report back!";
                showSpeech(response, client);
                tasks.setMode(BehaviorMode.FOLLOWING);
            }
            return true;
        }
        return false;
    }

    // ═══════════════════════════════════════════════════════════════
    // VAGUE MINING / ORE SCAN
    // ═══════════════════════════════════════════════════════════════


    /**
     * VAGUE MINING command (scan area for ores and prompt for selection).
     */
    public void handleVagueMineCommand(class_310 client) {
        // The configured companion name prefixes the HUD heading lines.
        String cName = PriviZaClient.cfg().companionName;
        // Without task system, companion, world or player no scan runs and only a generic prompt is spoken.
        if (tasks != null && companion() != null && client.field_1687 != null && client.field_1724 != null) {
            // The scan starts from the companion's method_24515 position in client.field_1687 and
            // returns one summary line per finding, or an empty list.
            List<String> ores = tasks.getMiningSystem().scanNearbyOresSummary(
                companion().method_24515(), client.field_1687);
            if (!ores.isEmpty()) {
                // The scan result is copied into a new ArrayList so the closing prompt can be
                // appended without changing the list the mining system returned.
                List<String> oreLines = new ArrayList<>(ores);
                oreLines.add("Tell me which ore to mine!");
                HudMessageManager.addHudMessages(cName + ": Sure! I can see nearby:", oreLines);
                showSpeech("Ready to mine! What ore should I go for?", client);
            } else {
                // A fixed, immutable hint list is used when the scan finds nothing.
                List<String> noOreLines = List.of(
                    "diamond, iron, gold, coal, copper, lapis, redstone, emerald",
                    "Or say \"dig down\" and I'll just start digging!"
                );
                HudMessageManager.addHudMessages(cName + ": No ores visible nearby. Which ore should I dig for?", noOreLines);
                showSpeech("What ore should I mine?", client);
            }
        } else {
            showSpeech("What ore should I mine? Say something like 'mine diamond'!", client);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // WOOD / TREE CHOPPING
    // ═══════════════════════════════════════════════════════════════

    /**
     * WOOD / TREE CHOPPING commands: start, tree-specific, count, area, clear.
     */
    public void handleWoodCommand(String lower, class_310 client) {
        // Unlike the boolean handlers, this one is void and takes no negation flag, so the caller
        // decides that the text is a wood command.
        debugLogChat("WOOD_CMD: Handling wood command — '" + lower + "'");
        // All tasks are stopped before the null check, so running tasks stop even when only the
        // "load the task system" message follows.
        stopAllTasks();
        if (tasks == null) {
            showSpeech("I need to load the task system first.", client);
            return;
        }

        // A result of 0 means no number was given. It becomes 1 further down, after the clear-all
        // and area checks.
        int count = parseNumber(lower);
        debugLogChat("WOOD_CMD_DEBUG: parsed count=" + count + " from text='" + lower + "'");

        // Detect wood type with shared helper (defaults to oak_log if none mentioned)
        String detectedLogType = CommandUtils.resolveWoodType(lower);
        // The type counts as explicit when the resolver returned something other than "oak_log",
        // or when "oak" is in the text. Example: a result of "spruce_log" becomes the display name
        // "spruce". With no explicit type the log filter is dropped, so any wood qualifies.
        boolean hasExplicitType = !detectedLogType.equals("oak_log") || lower.contains("oak");
        // For display name, extract just the wood type part
        String woodTypeName = hasExplicitType ? detectedLogType.replace("_log", "").replace("_", " ") : null;
        // Only use as target filter if user explicitly mentioned a wood type
        if (!hasExplicitType) detectedLogType = null;

        // Check for "log" request (like "spruce log" or "2 oak logs")
        boolean wantsLogBlocks = count > 0 && (lower.contains("log") || lower.contains("stem"))
            && !lower.contains("tree") && !lower.contains("chop") && !lower.contains("clear");

        // Check for "all trees" / "clear [all] trees" commands
        boolean clearAll = lower.contains("all tree") || lower.contains("all the tree") ||
            (lower.contains("clear") && (lower.contains("tree") || lower.contains("wood") || lower.contains("forest"))) ||
            lower.contains("cut down all") || lower.contains("chop down all");

        // Checked before the area pattern. Example: "clear 8x8 trees" contains "clear" and "tree",
        // so it clears every tree with no limit instead of the area. This branch uses CHOPPING
        // mode.
        if (clearAll) {
            tasks.getMiningSystem().setMineWood(true);
            if (detectedLogType != null) tasks.getMiningSystem().setTargetLogType(detectedLogType);
            tasks.getMiningSystem().setTreeLimit(0); // 0 = no limit, clear all trees
            tasks.setMode(BehaviorMode.CHOPPING);
            if (companion() != null) companion().setStatusText("Clearing trees!");
            showSpeech("Clearing all nearby " + (woodTypeName != null ? woodTypeName + " " : "") + "trees!", client);
            return;
        }

        // Check for area-based commands ("8x8", "5 x 5")
        Pattern areaPattern = Pattern.compile("(\\d+)\\s*(?:x|by)\\s*(\\d+)");
        // The pattern takes the first "NxM" or "N by M" pair anywhere in the text, with optional
        // spaces.
        Matcher areaMatcher = areaPattern.matcher(lower);

        // A number run too long for an int makes Integer.parseInt throw NumberFormatException,
        // which leaves this method.
        if (areaMatcher.find()) {
            // Each unit of the requested area counts as 8 blocks
            int areaX = Integer.parseInt(areaMatcher.group(1)) * 8;
            int areaZ = Integer.parseInt(areaMatcher.group(2)) * 8;
            tasks.getMiningSystem().setMineWood(true);
            if (detectedLogType != null) tasks.getMiningSystem().setTargetLogType(detectedLogType);
            // Evaluated left to right as ((areaX / 4) * areaZ) / 4. Example: "8x8" gives 64 and
            // 64, then 16 * 64 = 1024, then 1024 / 4 = 256 trees. "5 by 5" gives 40 and 40, then
            // 10 * 40 = 400, then 100 trees.
            tasks.getMiningSystem().setTreeLimit(areaX / 4 * areaZ / 4); // estimate trees in area
            // The area branch uses MINING mode, while the clear-all branch and the scan branch use
            // CHOPPING.
            tasks.setMode(BehaviorMode.MINING);
            showSpeech("Clearing " + (woodTypeName != null ? woodTypeName + " " : "") + "trees in " + areaMatcher.group(1) + "x" + areaMatcher.group(2) + " area!", client);
            return;
        }

        // wantsLogBlocks was computed earlier with count > 0, so this default never turns a
        // request without a number into a log-block request.
        if (count == 0) count = 1; // default: get 1 log

        // Handle "get me some logs" / "I need X logs" — targeted block collection
        if (wantsLogBlocks) {
            // Example: "get me 2 oak logs" has count 2, contains "log" and none of tree, chop or
            // clear, so it collects 2 oak log blocks with no tree limit.
            tasks.getMiningSystem().setMineWood(true);
            if (detectedLogType != null) tasks.getMiningSystem().setTargetLogType(detectedLogType);
            tasks.getMiningSystem().setLogBlockLimit(count);
            tasks.getMiningSystem().setTreeLimit(0);
            tasks.setMode(BehaviorMode.MINING);
            if (companion() != null) companion().setStatusText("Getting logs!");
            showSpeech("Getting " + count + (woodTypeName != null ? " " + woodTypeName : "") + " logs!", client);
            return;
        }

        // Check if player is looking at a tree
        class_2338 targetTree = findTreeCallback.apply(client);

        // A looked-at tree takes priority over scanning. One tree is mined directly, and a larger
        // count uses the mining system's tree limit.
        if (targetTree != null) {
            // Mine the tree the player is looking at
            if (count == 1) {
                // Single tree: mine fully
                tasks.mineSpecificTree(targetTree, client);
                // Mode is set to MINING after mineSpecificTree is queued, the same mode the
                // multi-tree path below uses.
                tasks.setMode(BehaviorMode.MINING);
                showSpeech("Chopping that tree!", client);
            } else {
                // Multiple trees: use mining system with tree limit
                tasks.getMiningSystem().setMineWood(true);
                if (detectedLogType != null) tasks.getMiningSystem().setTargetLogType(detectedLogType);
                tasks.getMiningSystem().setTreeLimit(count);
                // The looked-at tree is preloaded as the first target before the mode switch, so
                // the count includes it.
                tasks.preloadTree(targetTree, client); // Start with the one they're looking at
                tasks.setMode(BehaviorMode.MINING);
                showSpeech("Chopping " + count + (woodTypeName != null ? " " + woodTypeName : "") + " trees starting with that one!", client);
            }
        } else {
            // No specific tree targeted — use mining system wood collection
            if (count <= 0) count = 2 + ThreadLocalRandom.current().nextInt(3); // 2-4 trees

            // Scan for trees around the player before committing
            if (client.field_1687 != null && client.field_1724 != null) {
                // Before committing, a coarse grid around the player is sampled for any log block.
                // If client.field_1687 or client.field_1724 is null the sampling is skipped and
                // chopping starts anyway.
                boolean anyTreeNearby = false;
                // The log block set comes from TaskExecutor and decides what counts as a tree.
                Set<class_2248> logSet = tasks.getLogBlocks();
                // The label lets the innermost loop leave all three loops on the first hit.
                outer:
                for (int dx = -20; dx <= 20; dx += 4) {
                    // The horizontal offsets run from -20 to 20 in steps of 4, which is 11 values
                    // on each axis, so a log lying between two sample columns is not seen.
                    for (int dz = -20; dz <= 20; dz += 4) {
                        // The vertical offsets are -3, 0, 3, 6, 9 and 12, so at most 11 * 11 * 6 =
                        // 726 positions are read.
                        for (int dy = -3; dy <= 12; dy += 3) {
                            class_2338 p = client.field_1724.method_24515().method_10069(dx, dy, dz);
                            // The block type at each sampled position is read from
                            // client.field_1687 and checked against the log set.
                            if (logSet.contains(client.field_1687.method_8320(p).method_26204())) {
                                anyTreeNearby = true;
                                break outer;
                            }
                        }
                    }
                }

                // Returns early with advice when no log was sampled, before any mining setting is
                // changed.
                if (!anyTreeNearby) {
                    showSpeech("I can't find any trees nearby! Try pointing at one.", client);
                    return;
                }
            }

            // Chopping with a tree limit equal to count, in CHOPPING mode. The log-type filter is
            // set only when a type was named.
            tasks.getMiningSystem().setMineWood(true);
            if (detectedLogType != null) tasks.getMiningSystem().setTargetLogType(detectedLogType);
            tasks.getMiningSystem().setTreeLimit(count);
            tasks.setMode(BehaviorMode.CHOPPING);
            if (companion() != null) companion().setStatusText("Chopping!");
            // The plural is chosen from count. Example: 1 gives "tree" and 3 gives "trees". When a
            // wood type was named, the word "log" is used instead.
            if (woodTypeName != null) {
                showSpeech("Chopping " + count + " " + woodTypeName + " log" + (count > 1 ? "s" : "") + "!", client);
            } else {
                showSpeech("On it! Chopping " + count + " tree" + (count > 1 ? "s" : "") + "!", client);
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // CROP HELPERS
    // ═══════════════════════════════════════════════════════════════


    /**
     * Extract crop type from the command. Returns crop ID like "wheat", "carrot",
     * "potato", "beetroot", "melon", "pumpkin", "sugarcane", "nether_wart", "torchflower".
     */
    public String extractCropType(String lower) {
        // First match wins, so the order matters. Example: "plant some pumpkin seeds" returns
        // "pumpkin" before the generic "seed" check is reached. "beet", "sugar" and "cane" are
        // partial words, so "beets" and "sugar cane" both match.
        if (lower.contains("pumpkin")) return "pumpkin";
        if (lower.contains("melon")) return "melon";
        if (lower.contains("carrot")) return "carrot";
        if (lower.contains("potato") || lower.contains("spud")) return "potato";
        if (lower.contains("beet")) return "beetroot";
        if (lower.contains("sugar") || lower.contains("cane")) return "sugarcane";
        if (lower.contains("nether wart") || lower.contains("netherwart")) return "nether_wart";
        if (lower.contains("torchflower") || lower.contains("torch flower")) return "torchflower";
        // Hay, grain and wheat all map to wheat, and after them the generic seed and crop words
        // also map to wheat.
        if (lower.contains("hay") || lower.contains("grain") || lower.contains("wheat")) return "wheat";
        if (lower.contains("seed") || lower.contains("crop")) return "wheat"; // default for generic
        // Returns null only when no crop word at all is present. handleFarmCommand then uses
        // wheat.
        return null; // null = use default
    }

    /** Convert a crop ID to a friendly display name. */
    public String cropToFriendlyName(String type) {
        // Null and unknown IDs both come out as "wheat". The switch lower-cases its input first,
        // so "Potato" also gives "potatoes".
        if (type == null) return "wheat";
        // The switch lower-cases its input, so mixed-case IDs still hit their cases.
        switch (type.toLowerCase()) {
            case "pumpkin": return "pumpkin seeds";
            case "melon": return "melon seeds";
            case "carrot": return "carrots";
            case "potato": return "potatoes";
            case "beetroot": return "beetroot";
            case "sugarcane": return "sugar cane";
            case "nether_wart": return "nether wart";
            case "torchflower": return "torchflower";
            // Any ID not listed, including an empty string, is shown as wheat.
            default: return "wheat";
        }
    }

    /** Convert a crop ID to an item name for seed-based crops. */
    public String cropToSeedItemName(String type) {
        // Null gives "wheat seeds", the same as the default case for unknown IDs.
        if (type == null) return "wheat seeds";
        // Lower-cased like cropToFriendlyName, so the two helpers accept the same IDs.
        switch (type.toLowerCase()) {
            case "pumpkin": return "pumpkin seeds";
            case "melon": return "melon seeds";
            // Carrot and potato return explanatory phrases rather than bare item names, so the
            // result reads as text to speak, not as an item ID.
            case "carrot": return "carrots (they're their own seed in Minecraft)";
            case "potato": return "potatoes (they're their own seed in Minecraft)";
            case "beetroot": return "beetroot seeds";
            case "sugarcane": return "sugar cane";
            case "nether_wart": return "nether wart";
            case "torchflower": return "torchflower seeds";
            // Unknown or empty IDs fall back to "wheat seeds", matching the wheat fallback in the
            // other helpers.
            default: return "wheat seeds";
        }
    }

}
