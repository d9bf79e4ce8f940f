/*
 * Answers chat messages that need no model call: social phrases, filler, feature help, inventory
 * reports, music requests, surroundings reports and stacking the player's own items. Each public
 * handler receives the already-lowercased message, and the boolean ones return true when they
 * consumed it, so a caller can try them in turn and pass anything left over onward. Replies go
 * through the shared context's speech and debug-chat hooks, while longer text goes to
 * HudMessageManager. The only state kept here is the ambient mute deadline, which the greeting
 * handler writes and outside code can read or replace through the getter and setter.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Handles social and FAQ utility commands.
 * Covers: greetings/social, filler phrases, FAQ menu, inventory summary,
 * music playback/discovery, surroundings description, and sort player inventory.
 */
public class SocialCommandHandler {

    /**
     * Shared context supplying the companion, speech output, debug chat and the task executor.
     */
    private final CommandHandlerContext ctx;
    /**
     * Cached once from the context at construction, so a context whose tasks() changes later is
     * not seen here; the music handler still checks it for null, while the summary and
     * surroundings handlers call it directly.
     */
    private final TaskExecutor tasks;
    /**
     * Epoch-millisecond deadline for ambient speech muting; the "shut up" branch pushes it five
     * minutes ahead and the "speak" branch resets it to 0.
     */
    private long ambientMuteUntil = 0;

    /**
     * Reads tasks() from the context right away, so the context must already hold its executor
     * when this handler is built.
     */
    public SocialCommandHandler(CommandHandlerContext ctx) {
        this.ctx = ctx;
        this.tasks = ctx.tasks();
    }

    /**
     * Thin delegate so each branch can show a speech bubble without naming the context.
     */
    private void showSpeech(String text, class_310 mc) {
        ctx.showSpeech(text, mc);
    }

    /**
     * Thin delegate to the context's debug chat log; the messages tagged SOCIAL, ROUTE, FAQ and so
     * on only trace routing.
     */
    private void debugLogChat(String msg) {
        ctx.debugLogChat(msg);
    }

    /**
     * Exposes the mute deadline set by handleGreeting to code outside this class.
     */
    public long getAmbientMuteUntil() {
        return ambientMuteUntil;
    }

    /**
     * Lets outside code set or clear the deadline directly; 0 matches the value the "speak" branch
     * uses to unmute.
     */
    public void setAmbientMuteUntil(long value) {
        this.ambientMuteUntil = value;
    }

    /**
     * Handles pure greetings and social phrases locally — no GPT call.
     * Returns true if the message was handled, false to fall through to GPT.
     */
    public boolean handleGreeting(String lower, class_310 mc) {
        // Branches are tested top to bottom and the first hit returns true, so order decides
        // overlaps: "shut up nova" mutes before any greeting check can see it.
        String greetLower = lower.trim();
        // Strips a leading "nova " so "nova hello" is treated as "hello". A bare "nova" has no
        // trailing space after trim, stays as is, and is caught by the presence check.
        if (greetLower.startsWith("nova ")) greetLower = greetLower.substring(5).trim();
        // Counted after the prefix is stripped, so "nova hi there" counts as 2 words. An empty
        // string still splits into one element, giving 1.
        int wordCount = greetLower.split("\\s+").length;

        // "Shut up" / "be quiet" — silence ambient speech for 5 minutes
        if (greetLower.contains("shut up") || greetLower.equals("be quiet")
                || greetLower.equals("shush") || greetLower.equals("quiet")
                || greetLower.equals("hush")) {
            // 300_000 ms is 5 × 60 × 1000. Any later "shut up" restarts the five minutes from now
            // rather than adding to them.
            ambientMuteUntil = System.currentTimeMillis() + 300_000; // 5 minutes
            debugLogChat("SOCIAL: shut up → ambient muted for 5 min");
            showSpeech("Okay, I'll be quiet.", mc);
            return true;
        }

        // "You can talk" / "speak" — unmute ambient
        if (greetLower.equals("speak") || greetLower.equals("talk")
                || greetLower.equals("you can talk") || greetLower.equals("you can speak")
                || greetLower.equals("talk to me") || greetLower.equals("speak to me")) {
            // Resetting to 0 puts the deadline in the past, so the mute ends at once.
            ambientMuteUntil = 0;
            debugLogChat("SOCIAL: speak → ambient unmuted");
            showSpeech("I'm back! What's on your mind?", mc);
            return true;
        }

        // Presence check — "Are you there?", "You there?", "Nova?"
        if (greetLower.equals("are you there") || greetLower.equals("you there")
                || greetLower.equals("nova") || greetLower.equals("hey nova")
                || greetLower.equals("are you here") || greetLower.equals("you here")) {
            // Exact equality only, so "are you there buddy" does not match here and may reach a
            // later branch or fall through.
            String[] presenceResponses = {
                    "I'm here! What do you need?", "Right here! What's up?",
                    "Yep, I'm here! Ready when you are!", "Present! What can I do for you?"
            };
            // Picks one reply uniformly; nextInt(length) returns 0 to length-1, so the index
            // always stays in range.
            showSpeech(presenceResponses[ThreadLocalRandom.current().nextInt(presenceResponses.length)], mc);
            debugLogChat("SOCIAL: presence check → local response");
            return true;
        }

        // "Never mind" / "Nevermind" / "Forget it"
        if (greetLower.equals("never mind") || greetLower.equals("nevermind")
                || greetLower.equals("nvm") || greetLower.equals("forget it")) {
            // Only whole-message matches count, so "never mind the creeper" is not treated as a
            // dismissal.
            String[] neverMindResponses = {
                    "No worries! Let me know if you need anything.",
                    "Okay, no problem!", "Sure thing! I'm here if you need me.",
                    "All good! Just say the word."
            };
            showSpeech(neverMindResponses[ThreadLocalRandom.current().nextInt(neverMindResponses.length)], mc);
            debugLogChat("SOCIAL: never mind → local response");
            return true;
        }

        // Affection / compliments
        if (greetLower.contains("i love you") || greetLower.contains("love you nova")
                || greetLower.contains("you're the best") || greetLower.contains("youre the best")
                || greetLower.contains("you are the best") || greetLower.contains("best companion")
                || greetLower.contains("you're awesome") || greetLower.contains("youre awesome")) {
            // Uses contains() rather than equals(), so affection is caught inside longer sentences
            // regardless of word count, e.g. "i love you so much nova".
            String[] affectionResponses = {
                    "Aww, thanks! You're pretty cool too!",
                    "Right back at you, friend!",
                    "That's so sweet! You're the best adventurer!",
                    "Aww! You're making me blush! ...Can AIs blush?"
            };
            showSpeech(affectionResponses[ThreadLocalRandom.current().nextInt(affectionResponses.length)], mc);
            debugLogChat("SOCIAL: affection → local response");
            return true;
        }

        // Time-based greetings
        if (greetLower.contains("good morning") || greetLower.contains("good afternoon")
                || greetLower.contains("good evening") || greetLower.contains("good night")
                || greetLower.contains("goodnight") || greetLower.contains("good day")) {
            // Sub-branch order matters: "morning", "afternoon" and "evening" are tested before
            // "night", so "good evening" never reaches the night replies, and only "good day"
            // lands in the final else.
            String timeGreet;
            // "good morning" selects the morning set; "good afternoon" skips it because
            // "afternoon" does not contain "morning".
            if (greetLower.contains("morning")) {
                String[] m = {
                        "Good morning! Ready for a new day of adventure?",
                        "Morning! What shall we tackle today?",
                        "Good morning, friend! The sun is up and so am I!"
                };
                timeGreet = m[ThreadLocalRandom.current().nextInt(m.length)];
            } else if (greetLower.contains("afternoon")) {
                String[] a = {
                        "Good afternoon! How's the adventure going?",
                        "Afternoon! Need help with anything?",
                        "Good afternoon! Let's make the most of the day!"
                };
                timeGreet = a[ThreadLocalRandom.current().nextInt(a.length)];
            } else if (greetLower.contains("evening")) {
                String[] e = {
                        "Good evening! Winding down or gearing up?",
                        "Evening, friend! What's the plan tonight?",
                        "Good evening! Ready for some nighttime adventures?"
                };
                timeGreet = e[ThreadLocalRandom.current().nextInt(e.length)];
            } else if (greetLower.contains("night") || greetLower.contains("goodnight")) {
                String[] n = {
                        "Good night! Sleep well, adventurer!",
                        "Night night! I'll keep watch while you rest!",
                        "Good night! See you next time, friend!"
                };
                timeGreet = n[ThreadLocalRandom.current().nextInt(n.length)];
            } else {
                // Reached only by "good day", the one trigger phrase that contains none of
                // morning, afternoon, evening or night.
                String[] d = {
                        "Good day to you! What shall we do?",
                        "Good day, friend! I'm at your service!"
                };
                timeGreet = d[ThreadLocalRandom.current().nextInt(d.length)];
            }
            showSpeech(timeGreet, mc);
            debugLogChat("SOCIAL: time greeting → local response");
            return true;
        }

        // Basic greetings
        boolean isGreeting = greetLower.equals("hello") || greetLower.equals("hi")
                || greetLower.equals("hey") || greetLower.equals("howdy")
                || greetLower.equals("greetings") || greetLower.equals("yo")
                || greetLower.startsWith("hello ") || greetLower.startsWith("hi ")
                || greetLower.startsWith("hey ") || greetLower.startsWith("howdy ");

        // The four-word cap keeps requests that merely start with a greeting out of this branch:
        // "hey can you mine iron" is 5 words and returns false, while "hey there" (2) gets a
        // greeting.
        if (isGreeting && wordCount <= 4) {
            String[] greetings = {
                    "Hey there, adventurer! What shall we do?",
                    "Hello! Ready for some adventure?",
                    "Hi! Need me to do something?",
                    "Hey! What's the plan?",
                    "Greetings, friend! I'm at your service!",
                    "Oh hey! I was just looking around. What's up?",
                    "Hi there! I've been waiting for you!",
                    "Hey! Good to see you. Let's do something fun!",
                    "Yo! Ready when you are!",
                    "Hello hello! What are we getting into today?",
                    "Hey! I'm all ears. What do you need?",
                    "Hi! Another day, another adventure!"
            };
            // Twelve replies; the random index is drawn from the array length, so adding or
            // removing lines needs no other change.
            String greet = greetings[ThreadLocalRandom.current().nextInt(greetings.length)];
            debugLogChat("ROUTE: greeting → local response (no GPT)");
            showSpeech(greet, mc);
            return true;
        }

        // Nothing matched; the caller keeps processing the message.
        return false;
    }

    /**
     * Filters short filler phrases that aren't commands — no GPT call.
     * "okay", "nice", "cool", "i get that", "you get me" → acknowledge without GPT.
     * Questions ("what goes in X chest?") pass through to GPT.
     * Returns true if the message was handled, false to fall through to GPT.
     */
    public boolean handleFillerPhrase(String lower, String message, class_310 mc) {
        // Length is measured on the lowercased text, while the question test below uses the
        // original message, whose trailing "?" survives either way.
        int wordCount = lower.trim().split("\\s+").length;
        // Anything over four words is always passed on, so only very short messages can be
        // swallowed here.
        if (wordCount > 4) return false;

        // Don't filter out questions that need a real GPT answer
        boolean isQuestion = message.trim().endsWith("?");
        // Short questions of one or two words, such as "really?", fall through to the filler
        // check, while "what goes here?" (3 words) is passed on.
        if (isQuestion && wordCount > 2) {
            debugLogChat("FILLER_FILTER: '" + message + "' is a question (>2 words) → sending to GPT");
            return false;
        }

        // Marks idioms that contain "get" but ask for nothing. When it is true, hasAction is
        // forced false, so "i get it" is acknowledged even though "get" is also an action keyword
        // below.
        boolean isCasualGet = lower.contains("get") && (lower.contains("i get that") || lower.contains("i get it")
                || lower.contains("you get me") || lower.contains("get it now")
                || lower.contains("dont get") || lower.contains("don't get")
                || lower.contains("i dont get") || lower.contains("i don't get")
                || lower.contains("you get that") || lower.contains("get what")
                || lower.contains("let's get going") || lower.contains("lets get going"));
        // Warnings count as actionable, so "watch out" and "careful" are passed on rather than
        // answered with a bare acknowledgement.
        boolean isAdvisory = lower.contains("aware") || lower.contains("watch out") || lower.contains("careful")
                || lower.contains("heads up") || lower.contains("look out") || lower.contains("danger")
                || lower.contains("warning") || lower.contains("beware");
        // Matching is by substring, so any message containing a keyword fragment counts: "good
        // job" contains "go", and "somewhere" contains "where". Both are passed on instead of
        // being acknowledged.
        boolean hasAction = !isCasualGet && (isAdvisory
                || lower.contains("build") || lower.contains("mine")
                || lower.contains("craft") || lower.contains("give") || lower.contains("follow")
                || lower.contains("come") || lower.contains("attack") || lower.contains("kill")
                || lower.contains("go") || lower.contains("stop") || lower.contains("stay")
                || lower.contains("help") || lower.contains("what") || lower.contains("where")
                || lower.contains("how") || lower.contains("why") || lower.contains("who")
                || lower.contains("find") || lower.contains("get") || lower.contains("make")
                || lower.contains("fish") || lower.contains("eat") || lower.contains("place")
                || lower.contains("break") || lower.contains("dig") || lower.contains("chop")
                || lower.contains("hunt") || lower.contains("fight") || lower.contains("defend")
                || lower.contains("pick") || lower.contains("drop") || lower.contains("take")
                || lower.contains("tell") || lower.contains("look") || lower.contains("equip")
                || lower.contains("admin") || lower.contains("activate"));

        // Only messages with no action keyword, or casual "get" idioms, reach here; "okay", "nice"
        // and "cool" match none of the keywords and get a short acknowledgement.
        if (!hasAction) {
            debugLogChat("FILLER_FILTER: '" + message + "' → acknowledged without GPT");
            String[] acks = {"Got it!", "Okay!", "Mhm!", "Sure thing!", "Alright!"};
            String ack = acks[ThreadLocalRandom.current().nextInt(acks.length)];
            showSpeech(ack, mc);
            return true;
        }

        return false;
    }

    /**
     * Handles FAQ-style questions about companion features.
     * Detects specific feature questions and shows helpful instructions.
     */
    public void handleFaqCommand(String lower, class_310 mc) {
        // With the player field null, no help is shown at all.
        if (mc.field_1724 == null) return;

        NovaLogger.debugLog("FAQ_CMD: '" + lower + "'");
        // The configured name prefixes each HUD heading so the panel reads as coming from the
        // companion.
        String cName = PriviZaClient.cfg().companionName;

        // ── Changing companion ──
        if (lower.contains("change") && (lower.contains("companion") || lower.contains("skin")
                || lower.contains("character"))) {
            // Tested first, so "change my skin" lands here rather than under CUSTOM SKIN, which
            // only sees "skin" messages without this change-plus-companion/skin/character pairing.
            showFaqTopic(mc, cName, "CHANGING COMPANION",
                    "Say \u00a7a'choose my companion'\u00a77 \u2014 I'll spawn all 8 types in a line.",
                    "Walk up to the one you like and say \u00a7a'this one'\u00a77.",
                    "Types: Nova, Herobrine, Ender Cat, Bodyguard, Ender Dog, Villager, Shadow, Allay.");
            return;
        }

        // ── Renaming companion ──
        if (lower.contains("rename") || (lower.contains("change") && lower.contains("name"))) {
            // "change your name" fails the first test (no companion, skin or character word) and
            // matches here through "change" plus "name".
            showFaqTopic(mc, cName, "RENAMING",
                    "Say \u00a7a'change your name to [name]'\u00a77 or \u00a7a'call yourself [name]'\u00a77.",
                    "Example: 'Call yourself Luna' or 'Your name is Rex'.");
            return;
        }

        // ── Custom skin ──
        if (lower.contains("skin") && !lower.contains("gender")) {
            // The gender exclusion sends "skin gender" on to the next branch instead of stopping
            // here.
            showFaqTopic(mc, cName, "CUSTOM SKIN",
                    "Say \u00a7a'skin [username]'\u00a77 to use any Minecraft player's skin.",
                    "Example: 'skin Steve' or 'change skin to Notch'.",
                    "Say \u00a7a'reset skin'\u00a77 to go back to default.");
            return;
        }

        // ── Gender / skin model ──
        if (lower.contains("gender") || lower.contains("boy") || lower.contains("girl")) {
            // Also catches any message containing "boy" or "girl".
            showFaqTopic(mc, cName, "GENDER / SKIN MODEL",
                    "Say \u00a7a'be a girl'\u00a77 for Alex (slim) model or \u00a7a'be a boy'\u00a77 for Steve (wide) model.",
                    "This changes the skin model, not the companion type.");
            return;
        }

        // ── Voice commands ──
        if (lower.contains("voice") || lower.contains("speak") || lower.contains("talk")) {
            showFaqTopic(mc, cName, "VOICE COMMANDS",
                    "Hold \u00a7aV\u00a77 to talk to me using your microphone.",
                    "Or type in chat (start with my name or a command word).",
                    "I understand natural speech \u2014 just tell me what to do!");
            return;
        }

        // ── Chest / Storage ──
        if (lower.contains("chest") || lower.contains("storage")) {
            // Six usage lines; showFaqTopic appends a seventh pointing to the full list.
            showFaqTopic(mc, cName, "CHEST & STORAGE",
                    "\u00a7a'Name this [name] chest'\u00a77 \u2014 name the chest you're looking at.",
                    "\u00a7a'This is your chest'\u00a77 \u2014 let me take freely from it.",
                    "\u00a7a'Community chest'\u00a77 \u2014 everyone can use it.",
                    "\u00a7a'Organize'\u00a77 \u2014 I'll sort items between named chests.",
                    "\u00a7a'What do we have'\u00a77 \u2014 full inventory report.",
                    "\u00a7a'What goes in ore chest?'\u00a77 \u2014 I'll explain what belongs there.");
            return;
        }

        // ── Mining ──
        if (lower.contains("mine") || lower.contains("mining")) {
            // "mine" also matches inside words such as "determine", which would show this topic.
            showFaqTopic(mc, cName, "MINING",
                    "\u00a7a'Mine [block]'\u00a77 \u2014 mine a specific block (dirt, stone, sand, etc.).",
                    "\u00a7a'Mine 10 iron ore'\u00a77 \u2014 mine a specific amount.",
                    "\u00a7a'Mine all coal'\u00a77 \u2014 mine until I run out of space.",
                    "\u00a7a'Guard mode'\u00a77 \u2014 I'll fight mobs while you mine.");
            return;
        }

        // ── Crafting ──
        if (lower.contains("craft") || lower.contains("make") || lower.contains("smelt")) {
            // "make" comes after mining, so "make a mine" shows the mining topic.
            showFaqTopic(mc, cName, "CRAFTING & SMELTING",
                    "\u00a7a'Craft [item]'\u00a77 \u2014 I'll craft it if I have materials.",
                    "\u00a7a'Smelt [item]'\u00a77 \u2014 I'll use a furnace nearby.",
                    "\u00a7a'What can I craft?'\u00a77 \u2014 I'll list what's possible with current items.",
                    "\u00a7a'I want to make [item]'\u00a77 \u2014 starts a mission with multi-step planning.");
            return;
        }

        // ── Combat ──
        if (lower.contains("combat") || lower.contains("fight") || lower.contains("kill")
                || lower.contains("guard")) {
            // "guard" sends guard-mode questions here, since the mining branch above only looks
            // for "mine"/"mining".
            showFaqTopic(mc, cName, "COMBAT",
                    "\u00a7a'Kill that [mob]'\u00a77 \u2014 attack a specific nearby mob.",
                    "\u00a7a'Guard'\u00a77 / \u00a7a'Protect me'\u00a77 \u2014 guard mode, auto-attack hostile mobs.",
                    "I auto-fight while mining if mobs get close (8 block range).");
            return;
        }

        // ── Key bindings ──
        if (lower.contains("key") || lower.contains("hotkey") || lower.contains("button")) {
            // "key" is a plain substring test, so any message containing those letters in sequence
            // shows the bindings list.
            showFaqTopic(mc, cName, "KEY BINDINGS",
                    "\u00a7aY\u00a77 \u2014 Summon / dismiss companion.",
                    "\u00a7aV\u00a77 \u2014 Hold to speak (voice command).",
                    "\u00a7aG\u00a77 \u2014 Open companion menu (inventory, stats).",
                    "\u00a7aH\u00a77 \u2014 Switch behavior mode.",
                    "\u00a7aI\u00a77 \u2014 Open companion inventory.",
                    "\u00a7aN\u00a77 \u2014 Nova cam (see through my eyes).",
                    "\u00a7aF6\u00a77 \u2014 Toggle Nova cam.");
            return;
        }

        // ── Food / eating ──
        if (lower.contains("food") || lower.contains("eat")) {
            // Last specific topic; anything unmatched so far drops into the general block below.
            showFaqTopic(mc, cName, "FOOD & EATING",
                    "\u00a7a'Eat something'\u00a77 \u2014 I'll eat food from my inventory.",
                    "\u00a7a'Give me food'\u00a77 \u2014 I'll share food with you.",
                    "I eat automatically when my health is low.");
            return;
        }

        // ── General / help ──
        {
            // Show full FAQ list as a fallback
            showSpeech("Here's everything I can help with!", mc);
            // Unlike the topic branches, this path also speaks a line and adds no "nova help"
            // footer, since it is already the full list.
            List<String> faqLines = List.of(
                    "KEY BINDINGS: Y=Summon/dismiss | V=Voice | G=Menu | H=Mode | I=Inventory | N=NovaCam | F6=Toggle NovaCam",
                    "MOVEMENT: 'Follow me' / 'Stay' / 'Come here' / 'Go to X Y Z'",
                    "GATHERING: 'Chop wood' / 'Mine [block]' / 'Harvest' / 'Pick up items'",
                    "CRAFTING: 'Craft [item]' / 'Smelt [item]' / 'What can I craft?'",
                    "COMBAT: 'Kill that [mob]' / 'Guard' / 'Protect me'",
                    "CHESTS: 'Deposit' / 'Store your stuff' / 'Organize' / 'What do we have'",
                    "COMPANION: 'Choose my companion' / 'Change your name to X' / 'Skin [username]'",
                    "OTHER: 'Give me [item]' / 'Place [block]' / 'Build portal' / 'Equip gear'",
                    "Say 'how do I [topic]' for more detail on any feature!"
            );
            // Sends the heading and all nine lines to the HUD as one batch.
            HudMessageManager.addHudMessages(cName + ": === " + cName + " FAQ & Settings ===", faqLines);
            debugLogChat("FAQ: Showed full FAQ menu");
            return;
        }
    }

    /**
     * Shows a FAQ topic in HUD only.
     */
    private void showFaqTopic(class_310 mc, String cName, String topic, String... lines) {
        // Arrays.asList returns a fixed-size list, so the lines are copied into an ArrayList to
        // allow the footer to be appended.
        List<String> topicLines = new ArrayList<>(Arrays.asList(lines));
        // Every topic ends with the same pointer to the full command list.
        topicLines.add("Say 'nova help' for the full command list!");
        // Heading format is "<name>: === <TOPIC> ===", matching the full-FAQ heading style.
        HudMessageManager.addHudMessages(cName + ": === " + topic + " ===", topicLines);
    }

    /**
     * Handles inventory summary / report command.
     */
    public void handleSummaryCommand(class_310 mc) {
        // Without a summoned companion the command silently does nothing, with no speech.
        CompanionEntity companion = ctx.companion();
        if (companion == null) return;
        NovaLogger.debugLog("SUMMARY_CMD");

        String cName = PriviZaClient.cfg().companionName;
        // The executor builds the report lines; an empty list is taken to mean nothing is stored.
        List<String> summary = tasks.getFullInventorySummary();
        // With an empty report, only a speech line is shown and no HUD heading is added.
        if (summary.isEmpty()) {
            showSpeech("We don't have anything stored yet!", mc);
            return;
        }

        // Speech and HUD are both used: a short spoken line plus the full report under an
        // "Inventory Report" heading.
        showSpeech("Here's our inventory report!", mc);
        HudMessageManager.addHudMessages(cName + ": === Inventory Report ===", summary);
        // Logs the line count so the report size shows in debug chat.
        debugLogChat("SUMMARY: Displayed " + summary.size() + " lines");
    }

    /**
     * Handles music-related commands: list discs, play disc, stop, Spotify/YouTube.
     * Returns true if the command was consumed.
     */
    public boolean handleMusicCommand(String lower, class_310 mc) {
        // Returns false rather than true when the player or field_1687 is null, so the message can
        // still be handled elsewhere.
        if (mc.field_1724 == null || mc.field_1687 == null) return false;
        // Used in the HUD prefixes of the list and streaming replies.
        String cName = PriviZaClient.cfg().companionName;

        // --- List music discs ---
        if (lower.contains("what disc") || lower.contains("which disc")) {
            // Branch order is list, stop, stream, play; "stop music on spotify" is therefore
            // treated as a stop request.
            debugLogChat("ROUTE: musicListDiscsCmd");
            // If tasks is null this branch shows nothing yet still returns true, consuming the
            // message.
            if (tasks != null) {
                String discList = tasks.listMusicDiscs();
                // A null disc list is the signal for "none held"; both outcomes are written to the
                // HUD and also spoken.
                if (discList != null) {
                    HudMessageManager.addHudMessage(cName + ": I have these music discs: " + discList,
                            HudMessageManager.MessageType.SPOKEN);
                    showSpeech("I have: " + discList, mc);
                } else {
                    HudMessageManager.addHudMessage(cName + ": I don't have any music discs. Find one in a dungeon chest!",
                            HudMessageManager.MessageType.SPOKEN);
                    showSpeech("I don't have any music discs. Find one in a dungeon chest!", mc);
                }
            }
            return true;
        }

        // --- Stop music ---
        if (lower.contains("stop music") || lower.contains("stop the music")
                || lower.contains("eject the disc") || lower.contains("eject disc")) {
            debugLogChat("ROUTE: musicStopCmd");
            // Short-circuit: with no executor, or when the ambient system reports failure, the
            // jukebox message is spoken.
            if (tasks != null && tasks.getAmbientSystem().stopMusicAtJukebox(mc)) {
                showSpeech("Stopped the music!", mc);
            } else {
                showSpeech("I don't see a jukebox nearby to stop.", mc);
            }
            return true;
        }

        // --- Spotify / YouTube streaming ---
        if (lower.contains("spotify") || lower.contains("youtube")) {
            debugLogChat("ROUTE: musicStreamCmd");
            // The greedy ".*" strips everything up to the last "play", "put on" or "listen to".
            // Example: "nova play lofi beats on spotify" becomes "lofi beats on spotify", then
            // "lofi beats" once the service words are removed.
            String songQuery = lower
                    .replaceAll(".*(play|put on|listen to)\\s*", "")
                    .replace("on spotify", "").replace("on youtube", "")
                    .replace("spotify", "").replace("youtube", "").trim();
            // Falls back to a generic search when only the service name was given, e.g. "open
            // youtube".
            if (songQuery.isEmpty()) songQuery = "music";
            // Only spaces are encoded: "lofi beats" becomes "lofi%20beats" here and "lofi+beats"
            // for YouTube; other characters are passed through as typed.
            String spotifyUrl = "https://open.spotify.com/search/" + songQuery.replace(" ", "%20");
            // YouTube search takes the query as a parameter, so spaces use "+" rather than "%20".
            String ytUrl = "https://www.youtube.com/results?search_query=" + songQuery.replace(" ", "+");

            List<String> musicLinks = List.of(
                    "Spotify: " + spotifyUrl, "YouTube: " + ytUrl
            );
            HudMessageManager.addHudMessages(cName + ": Here you go! Click to listen:", musicLinks);
            showSpeech("Check the chat for links!", mc);
            return true;
        }

        // --- Play music (disc or generic) ---
        boolean playMusicGeneric = lower.contains("play music") || lower.contains("play some music")
                || lower.contains("put on music") || lower.contains("put on some music")
                || lower.contains("play a song") || lower.contains("play a disc")
                || lower.contains("play some tunes");

        // Disc name list shared by the request match and the holding search. Array order matters:
        // a generic request plays the first held disc in this order.
        String[] discNames = {"13", "cat", "blocks", "chirp", "far", "mall",
                "mellohi", "stal", "strad", "ward", "wait", "otherside",
                "5", "pigstep", "relic", "creator"};
        // Stays null for generic requests until the holding search below picks a disc.
        String requestedDisc = null;
        // Specific disc names are only looked for when no generic phrase matched.
        if (!playMusicGeneric) {
            for (String d : discNames) {
                // Substring matching takes the first name found, so "play far" also matches "play
                // faraway"; "play the cat" matches through the second form.
                if (lower.contains("play " + d) || lower.contains("play the " + d)) {
                    requestedDisc = d; break;
                }
            }
        }
        // Neither a generic phrase nor a known disc name: the message is not a music command.
        if (!playMusicGeneric && requestedDisc == null) return false;

        debugLogChat("ROUTE: musicPlayCmd" + (requestedDisc != null ? " disc=" + requestedDisc : " generic"));

        // Holds the item keyword "music_disc_<name>" passed to the ambient system.
        String discItemName = null;
        // Generic path: chooses a disc from holdings. Example: holding cat and pigstep picks cat,
        // since it comes earlier in discNames.
        if (requestedDisc == null) {
            for (String d : discNames) {
                String key = "music_disc_" + d;
                // Each probe uses the full item keyword, e.g. "music_disc_pigstep".
                if (tasks != null && tasks.hasItemByKeyword(key)) {
                    discItemName = key; requestedDisc = d; break;
                }
            }
            // No disc held at all; the request is consumed with an explanation.
            if (discItemName == null) {
                showSpeech("I don't have any music discs. Find one in a dungeon chest!", mc);
                return true;
            }
        } else {
            String searchKey = "music_disc_" + requestedDisc;
            // A null executor is treated the same as not holding the named disc.
            if (tasks == null || !tasks.hasItemByKeyword(searchKey)) {
                showSpeech("I don't have the " + requestedDisc + " disc. Find one in a dungeon chest!", mc);
                return true;
            }
            discItemName = searchKey;
        }

        // The jukebox search is centred on the player's position, not the companion's.
        class_2338 playerPos = mc.field_1724.method_24515();
        // Passes 10 as the search range; with no executor the lookup is skipped and treated as no
        // jukebox found.
        class_2338 jukeboxPos = (tasks != null) ? tasks.findNearbyJukebox(mc, playerPos, 10) : null;
        if (jukeboxPos == null) {
            showSpeech("I need a jukebox to play music! Craft one with 8 planks and a diamond.", mc);
            return true;
        }

        // Capitalises the first letter for speech, e.g. "pigstep" becomes "Pigstep"; "5" is
        // returned as is.
        String discFriendly = requestedDisc.equals("5") ? "5" : requestedDisc.substring(0, 1).toUpperCase() + requestedDisc.substring(1);
        if (tasks != null) {
            // Hands the jukebox position, item keyword and display name to the ambient system,
            // which carries out the playing; this method only announces it.
            tasks.getAmbientSystem().playMusicAtJukebox(mc, jukeboxPos, discItemName, discFriendly);
        }
        showSpeech("On my way to play " + discFriendly + "!", mc);
        return true;
    }

    /**
     * Handles the "what do you see" command.
     * Scans surroundings and displays a report in HUD.
     */
    public boolean handleWhatDoYouSee(String lower, class_310 mc) {
        // Read before matching but only used once a match is confirmed.
        CompanionEntity companion = ctx.companion();
        // The "look around" form is rejected when the message also contains "go ", "explore" or
        // "scout", so "go look around" returns false.
        boolean match = lower.contains("what do you see") || lower.contains("what can you see")
                || lower.contains("what's around") || lower.contains("whats around")
                || lower.contains("what is around")
                || lower.contains("what's nearby") || lower.contains("whats nearby")
                || lower.contains("what is nearby")
                || lower.contains("describe surroundings")
                || (lower.contains("look around") && !lower.contains("go ") && !lower.contains("explore") && !lower.contains("scout"))
                || (lower.contains("what") && lower.contains("see") && lower.contains("around"));
        // No match leaves the message for other handlers.
        if (!match) return false;
        debugLogChat("ROUTE: whatDoYouSeeCmd");
        // Once matched, the command is consumed even when the companion, field_1687 or the player
        // is missing; nothing is shown in that case.
        if (companion == null || mc.field_1687 == null || mc.field_1724 == null) return true;
        String cName = PriviZaClient.cfg().companionName;
        // The scan is delegated to the executor's map-explore system and returns the report lines
        // shown in the HUD.
        List<String> report = tasks.getMapExploreSystem().scanSurroundings(mc, companion);
        HudMessageManager.addHudMessages(cName + ": Let me take a look around...", report);
        showSpeech("Here's what I see around us!", mc);
        return true;
    }

    /**
     * Handles the sort player inventory command.
     * Stacks matching items in the player's own inventory to free slots.
     * Only works in singleplayer, where the integrated server's inventory is modified directly.
     */
    public void handleSortPlayerInventoryCommand(class_310 mc) {
        // Needs the player field set; otherwise nothing happens.
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("SORT_PLAYER_INV_CMD");

        // Access server player's inventory (singleplayer game)
        MinecraftServer server = mc.method_1576();
        // method_1576 returns null when there is no in-process server, so the command can only
        // work with one.
        if (server == null) {
            showSpeech("I can only sort your inventory in singleplayer! " +
                    "On a server, try /sort if the server has an inventory sort plugin.", mc);
            return;
        }

        // Execute on server thread
        server.execute(() -> {
            // Takes the first entry of the server's player list, or null when the list is empty.
            class_3222 serverPlayer =
                    server.method_3760().method_14571().isEmpty() ? null
                            : server.method_3760().method_14571().get(0);
            // If no server player exists by the time the task runs, it ends quietly and no reply
            // is ever shown.
            if (serverPlayer == null) return;

            // Counts slots emptied by merging; slots that are only partly reduced are not counted.
            int freed = 0;
            // The inventory is edited in place on the server thread, which is why the whole loop
            // runs inside server.execute.
            class_1661 inv = serverPlayer.method_31548();

            // Stack and consolidate matching items
            for (int i = 0; i < inv.method_5439(); i++) {
                // Each slot i acts as a merge target for all later slots; earlier slots are filled
                // first.
                class_1799 s1 = inv.method_5438(i);
                // Skips empty slots and slots already at or above method_7914, since they have no
                // room to take more.
                if (s1.method_7960() || s1.method_7947() >= s1.method_7914()) continue;

                // Only later slots are donors, so items always move toward lower indices.
                for (int j = i + 1; j < inv.method_5439(); j++) {
                    class_1799 s2 = inv.method_5438(j);
                    if (s2.method_7960()) continue;

                    // Items move only when method_31577 reports the two stacks match.
                    if (class_1799.method_31577(s1, s2)) {
                        // Moves the lesser of the room left in s1 and the size of s2. Example: a
                        // target of 40 with a limit of 64 has room 24; a donor of 30 gives 24,
                        // leaving 6 behind.
                        int canMove = Math.min(s1.method_7914() - s1.method_7947(), s2.method_7947());
                        if (canMove > 0) {
                            s1.method_7933(canMove);
                            s2.method_7934(canMove);
                            // A donor emptied fully is replaced with field_8037 and counted as one
                            // freed slot. Example: a donor of 20 into a target of 10 with room 54
                            // empties the donor, so freed goes up by 1.
                            if (s2.method_7960()) {
                                inv.method_5447(j, class_1799.field_8037);
                                freed++;
                            }
                        }
                        // Stops scanning donors once the target is full; remaining matches are
                        // left for a later i, where a partly emptied donor can itself become a
                        // target.
                        if (s1.method_7947() >= s1.method_7914()) break;
                    }
                }
            }

            // Copied into a final local because the lambda posted to the client thread can only
            // capture effectively final values.
            final int freedCount = freed;
            // Singular or plural by count: 1 gives "slot", while 0 or 2 gives "slots".
            final String resultMsg = "Stacked your inventory! Freed up " + freedCount +
                    " slot" + (freedCount != 1 ? "s" : "") + ".";
            // The reply is posted back through mc.execute so the speech runs on the client thread
            // rather than the server thread.
            mc.execute(() -> {
                showSpeech(resultMsg, mc);
                debugLogChat("SORT_PLAYER_INV: Freed " + freedCount + " slots");
            });
        });
    }
}
