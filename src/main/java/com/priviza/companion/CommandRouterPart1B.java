/*
 * Turns one lowercased chat or voice message into a companion action by testing keyword flags and
 * substrings in a fixed order; the first branch that matches acts through the host and returns,
 * and a message nothing here claims is handed on with its flags to host.handleCommandsPart2. Flags
 * computed earlier arrive in CmdFlags, are copied into locals, and a few locals are switched off
 * partway down (first-person voice narration, crafting while building or fishing), which affects
 * only the tests after that point. Because tests overlap heavily, the order of branches decides
 * which one wins, and moving a block changes what many phrases do. A few branches finish their
 * work later, on other threads: the unknown-block lookup and the biome and structure teleports
 * post back through execute callbacks, and the block lookup checks a command sequence number so
 * that late results are dropped.
 */
package com.priviza.companion;

import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.mojang.datafixers.util.Pair;

import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * CommandRouter Part 1B — real commands continue.
 * Called from Part 1A via the CommandRouterPart1.RouterHost interface.
 */
public class CommandRouterPart1B {
    /**
     * Every subsystem, handler and piece of shared state is reached through this host, so the
     * router holds no state of its own between calls.
     */
    private final CommandRouterPart1.RouterHost host;

    /**
     * The host is stored as given; no method is called on it until route runs.
     */
    public CommandRouterPart1B(CommandRouterPart1.RouterHost host) {
        this.host = host;
    }

    /**
     * lower is the lowercased text that every substring and regex test runs against; message keeps
     * its original casing and goes only to the knowledge query, the job-chain parser and
     * trailing-feedback extraction. The companion is read once here and may be null, so each
     * branch that touches it checks for null first. In most branches the message is consumed even
     * when that check fails, so no later branch sees it.
     */
    public void route(String lower, String message, class_310 mc,
                      CmdFlags f, int wordCount, boolean isQuestion,
                      boolean hasNegation, boolean fromVoice) {
        CompanionEntity companion = host.getCompanion();

        // The flags are copied into locals so they can be cleared for this call only; f itself is
        // never written, so handleCommandsPart2 still receives the values as first computed.
        boolean mentioned = f.mentioned;
        boolean isCommand = f.isCommand;
        boolean hasKeyword = f.hasKeyword;
        String namedBlueprintTarget = f.namedBlueprintTarget;
        boolean followCmd = f.followCmd;
        boolean stopCmd = f.stopCmd;
        boolean stayCmd = f.stayCmd;
        boolean bringCmd = f.bringCmd;
        boolean killCmd = f.killCmd;
        boolean pickupCmd = f.pickupCmd;
        boolean negatedPickup = f.negatedPickup;
        boolean harvestCmd = f.harvestCmd;
        boolean mineBlockCmd = f.mineBlockCmd;
        boolean craftCmd = f.craftCmd;
        boolean nicknameCmd = f.nicknameCmd;
        boolean returnCmd = f.returnCmd;
        boolean describeChestCmd = f.describeChestCmd;
        boolean smeltCmd = f.smeltCmd;
        boolean guardCmd = f.guardCmd;
        boolean keepCmd = f.keepCmd;
        boolean chestCmd = f.chestCmd;
        boolean openChestCmd = f.openChestCmd;
        boolean chestOwnershipCmd = f.chestOwnershipCmd;
        boolean enchantCmd = f.enchantCmd;
        boolean brewCmd = f.brewCmd;
        boolean sizeChangeCmd = f.sizeChangeCmd;
        boolean waypointCmd = f.waypointCmd;
        boolean saveWaypointCmd = f.saveWaypointCmd;
        boolean goToWaypointCmd = f.goToWaypointCmd;
        boolean listWaypointCmd = f.listWaypointCmd;
        boolean deleteWaypointCmd = f.deleteWaypointCmd;
        boolean queryWaypointCmd = f.queryWaypointCmd;
        boolean isTimeCmdNoAdmin = f.isTimeCmdNoAdmin;
        boolean preFarmCheck = f.preFarmCheck;
        boolean preAnimalFarmCheck = f.preAnimalFarmCheck;
        boolean preMobFarmCheck = f.preMobFarmCheck;
        boolean preVillagerCheck = f.preVillagerCheck;
        boolean prePetCareCheck = f.prePetCareCheck;
        boolean preMusicCheck = f.preMusicCheck;
        boolean preFlattenCheck = f.preFlattenCheck;
        boolean eatCmd = f.eatCmd;
        boolean giveFoodCmd = f.giveFoodCmd;
        boolean foodModeCmd = f.foodModeCmd;
        boolean foodPrefCmd = f.foodPrefCmd;
        boolean goToCmd = f.goToCmd;
        boolean goHomeCmd = f.goHomeCmd;
        boolean goSurfaceCmd = f.goSurfaceCmd;
        boolean sleepCmd = f.sleepCmd;
        boolean placeBlockCmd = f.placeBlockCmd;
        boolean buildPortalCmd = f.buildPortalCmd;
        boolean lightPortalCmd = f.lightPortalCmd;
        boolean buildWitherCmd = f.buildWitherCmd;
        boolean equipCmd = f.equipCmd;
        boolean genderCmd = f.genderCmd;
        boolean skinChangeCmd = f.skinChangeCmd;
        boolean nameChangeCmd = f.nameChangeCmd;
        boolean playerNameCmd = f.playerNameCmd;
        boolean clearAreaCmd = f.clearAreaCmd;
        boolean flattenCmd = f.flattenCmd;
        boolean scanCmd = f.scanCmd;
        boolean attitudeCmd = f.attitudeCmd;
        boolean buildBlueprintCmd = f.buildBlueprintCmd;
        boolean resumeBuildCmd = f.resumeBuildCmd;
        @SuppressWarnings("unused") boolean creativeOnCmd = f.creativeOnCmd;
        @SuppressWarnings("unused") boolean creativeOffCmd = f.creativeOffCmd;
        boolean takeItemCmd = f.takeItemCmd;
        boolean swapItemCmd = f.swapItemCmd;
        boolean autoGatherCmd = f.autoGatherCmd;
        @SuppressWarnings("unused") boolean shearCmd = f.shearCmd;
        @SuppressWarnings("unused") boolean boneMealCmd = f.boneMealCmd;
        @SuppressWarnings("unused") boolean potionCmd = f.potionCmd;
        @SuppressWarnings("unused") boolean leadCmd = f.leadCmd;
        boolean fishCmd = f.fishCmd;
        @SuppressWarnings("unused") boolean cobwebCmd = f.cobwebCmd;
        @SuppressWarnings("unused") boolean useItemCmd = f.useItemCmd;
        @SuppressWarnings("unused") boolean throwCmd = f.throwCmd;
        @SuppressWarnings("unused") boolean tillCmd = f.tillCmd;
        boolean findStructureCmd = f.findStructureCmd;
        boolean buildBaseCmd = f.buildBaseCmd;
        boolean buildNamedBlueprintCmd = f.buildNamedBlueprintCmd;
        boolean storeStuffCmd = f.storeStuffCmd;
        boolean storeAllCmd = f.storeAllCmd;
        boolean grabFromChestCmd = f.grabFromChestCmd;
        boolean renameStructureCmd = f.renameStructureCmd;
        @SuppressWarnings("unused") boolean whereIsCmd = f.whereIsCmd;
        boolean listBasesCmd = f.listBasesCmd;
        boolean dropOnGroundCmd = f.dropOnGroundCmd;
        boolean giveCmd = f.giveCmd;
        @SuppressWarnings("unused") boolean woodCmd = f.woodCmd;
        boolean kitCmd = f.kitCmd;
        boolean chestSearchCmd = f.chestSearchCmd;
        boolean haveWeCmd = f.haveWeCmd;
        boolean putInChestCmd = f.putInChestCmd;
        boolean organizeCmd = f.organizeCmd;
        boolean sortPlayerInvCmd = f.sortPlayerInvCmd;
        boolean summaryCmd = f.summaryCmd;
        @SuppressWarnings("unused") boolean chestInfoCmd = f.chestInfoCmd;
        @SuppressWarnings("unused") boolean listChestsCmd = f.listChestsCmd;
        @SuppressWarnings("unused") boolean whatCraftCmd = f.whatCraftCmd;
        boolean faqCmd = f.faqCmd;
        boolean missionCmd = f.missionCmd;
        @SuppressWarnings("unused") boolean cancelMissionCmd = f.cancelMissionCmd;
        @SuppressWarnings("unused") boolean missionStatusCmd = f.missionStatusCmd;
        boolean goalStartCmd = f.goalStartCmd;
        @SuppressWarnings("unused") boolean goalStatusCmd = f.goalStatusCmd;
        @SuppressWarnings("unused") boolean goalSkipCmd = f.goalSkipCmd;
        boolean goalCancelCmd = f.goalCancelCmd;

        // === VAGUE MINE COMMAND: "go mining/some mining/start mining" → MINING MODE ===
        // Specific ore keywords and stop words are checked first so specific commands always take priority.
        boolean hasSpecificOre = lower.contains("ore") || lower.contains("coal") || lower.contains("iron")
            || lower.contains("diamond") || lower.contains("gold") || lower.contains("copper")
            || lower.contains("lapis") || lower.contains("redstone") || lower.contains("emerald");
        // Stop words veto the vague mine branch so that "don't go mining" or "stop mining" falls
        // through to the stop handlers further down instead of starting work.
        boolean hasStopWord = lower.contains("stop") || lower.contains("cancel") || lower.contains("enough")
            || lower.contains("don't") || lower.contains("dont") || lower.contains("nevermind") || lower.contains("never mind");
        // A message counts as vague only when it names no ore and has no stop word. For example,
        // "let's go mining" matches through "go mining", while "let's go mine coal" contains
        // "coal" and is left to the ore branches below.
        boolean vagueMineCmd = !hasSpecificOre && !hasStopWord && (lower.contains("go mining") || lower.contains("some mining") ||
            lower.contains("start mining") || lower.contains("begin mining") ||
            lower.contains("do mining") || lower.contains("lets mine") ||
            lower.contains("let's mine") || lower.contains("let us mine") ||
            (lower.contains("mining") && (lower.contains("let's") || lower.contains("lets") || lower.contains("go "))) ||
            (lower.contains("mine") && (lower.contains("let's go") || lower.contains("lets go")))); // "mine" without specific ore = vague
        // The activity handler decides what vague mining means; the router only consumes the
        // message.
        if (vagueMineCmd) {
            host.getActivityHandler().handleVagueMineCommand(mc);
            return;
        }

        // === TORCH PLACEMENT COMMAND ===
        boolean torchPlaceCmd = lower.contains("light up") || lower.contains("place torches") || lower.contains("play torches") ||
            lower.contains("play some torches") || lower.contains("place some torches") ||
            lower.contains("put torches") || lower.contains("put down torches") ||
            lower.contains("put some torches") || lower.contains("set torches") ||
            lower.contains("set down torches") || lower.contains("drop torches") ||
            lower.contains("drop some torches") ||
            lower.contains("light this") || lower.contains("light the area") ||
            lower.contains("make it bright") || lower.contains("no mobs") ||
            lower.contains("too dark") || lower.contains("can't see") ||
            lower.contains("cant see") || lower.contains("need light") ||
            lower.contains("need some light") || lower.contains("brighten") ||
            lower.contains("put down some light") || lower.contains("it's dark") ||
            lower.contains("its dark") ||
            (lower.contains("torch") && (lower.contains("place") || lower.contains("play") ||
             lower.contains("put") || lower.contains("set") || lower.contains("drop"))) ||
            (lower.contains("getting dark") && lower.contains("torch"));
        // Placement phrases are tested before the torch-type preferences, so "place soul torches"
        // starts placement here and never reaches the soul-torch preference below.
        if (torchPlaceCmd) {
            // When either the companion or mc.field_1687 is null, nothing happens and nothing is
            // said, but the return below still consumes the message.
            if (companion != null && mc.field_1687 != null) {
                // Radius from the message, e.g. "light up 16 blocks"
                int radius = CommandUtils.parseNumber(lower);
                // A non-positive parse result is read as "no number given". For example, "light
                // up" gives 24, "light up 16 blocks" gives 16 and "light up 100" is cut to 48 on
                // the next line.
                if (radius <= 0) radius = 24; // default only when no number given
                if (radius > 48) radius = 48; // hard cap
                // The count is read before any task is stopped and is used only to build the
                // reply.
                int torchCount = host.getTasks().getInventory().getTorchCount();
                if (!host.getTasks().getInventory().hasTorches()) {
                    host.showSpeech("I don't have any torches! Give me some first.", mc);
                } else {
                    // Running tasks are stopped first so the light-up job does not compete with
                    // them, and the MINING mode is set after the job has been started.
                    host.stopAllTasks();
                    host.getTasks().getTorchSystem().startLightUp(mc, companion, radius);
                    host.showSpeech("Lighting up! Got " + torchCount + " torches.", mc);
                    host.getTasks().setMode(BehaviorMode.MINING);
                }
            }
            return;
        }
        // === END TORCH COMMAND ===

        // Preferred torch type
        if (lower.contains("soul torch") || lower.contains("soul sand torch")) {
            // Only messages without a placement verb reach the preference checks, and "soul torch"
            // is tested before the other two types.
            host.getTasks().setPreferredTorchType("soul_torch");
            host.showSpeech("Got it! Using soul torches now.", mc);
            return;
        }
        if (lower.contains("redstone torch")) {
            host.getTasks().setPreferredTorchType("redstone_torch");
            host.showSpeech("Switching to redstone torches!", mc);
            return;
        }
        // Both "regular torch" and "normal torch" reset the preference to the default torch item
        // id.
        if (lower.contains("regular torch") || lower.contains("normal torch")) {
            host.getTasks().setPreferredTorchType("torch");
            host.showSpeech("Back to regular torches!", mc);
            return;
        }

        // Word-bounded "hi/hello/hey" so words like "hiya" or "hello" only count at the start
        boolean isGreeting = lower.matches("^(hi|hello|hey|howdy|yo|sup|hiya|greetings)\\b.*")
                && (lower.contains("nova") || lower.length() < 12);
        // Skip messages that are only the companion's name repeated, e.g. "Nova." or "Nova, Nova"
        String nameStripped = lower.replaceAll("\\b" + Pattern.quote(PriviZaClient.cfg().companionName.toLowerCase()) + "\\b", "").trim();
        // Commas, punctuation and spaces are stripped so that a message made only of the name and
        // filler counts as empty.
        nameStripped = nameStripped.replaceAll("[,!.? ]+", "").trim();
        // A message that names the companion and nothing else is dropped before any command test,
        // so it cannot trigger the short "yes" or "no" replies below.
        if (nameStripped.isEmpty()) {
            host.debugLogChat("NAME_ONLY: Message is just companion name repeated: '" + lower + "' — ignoring");
            return;
        }

        // Auto-torch on
        if (!isGreeting &&
                (lower.contains("torches on") || lower.contains("auto torch") ||
                 lower.contains("place torch") || lower.contains("yes torch") ||
                 lower.contains("yeah torch") || lower.contains("light it up") ||
                 lower.contains("go ahead") ||
                 ((lower.contains("yes please") ||
                 (lower.contains("yes") && lower.length() < 10)) &&
                 !host.getTasks().getMiningSystem().isWaitingForMineConfirm()))) {
            // A bare "yes" (shorter than 10 characters) or "yes please" reaches this branch only
            // while no mine-more confirmation is pending; when one is pending, these replies fall
            // through to the confirmation handler below. Greetings are excluded so that "hey"
            // never toggles torches.
            host.getTasks().getTorchSystem().setAutoTorch(true);
            host.getTasks().grantTorchPermission();
            host.showSpeech("On it! I'll keep it lit down here.", mc);
            return;
        }
        // Auto-torch off
        if (!isGreeting &&
                (lower.contains("torches off") || lower.contains("no torch") ||
                 lower.contains("stop torch") || lower.contains("save torch") ||
                 lower.contains("don't place") || lower.contains("dont place") ||
                 (lower.matches(".*\\bno(pe)?\\b.*") && lower.length() < 10))) {
            // "no" and "nope" count only as whole words in messages under 10 characters. For
            // example, "nope" (4 characters) turns auto-torch off, but "no thanks, keep going"
            // does not.
            host.getTasks().getTorchSystem().setAutoTorch(false);
            host.getTasks().denyTorchPermission();
            host.showSpeech("Okay, saving torches.", mc);
            return;
        }
        // "give me torches" / "drop torches"
        if ((lower.contains("give") || lower.contains("drop")) && lower.contains("torch")) {
            // giveEquipmentToPlayer reports success as a boolean, and only that result picks which
            // of the two replies is spoken.
            if (host.getTasks().giveEquipmentToPlayer(mc, "torches")) {
                host.showSpeech("Here are my torches!", mc);
            } else {
                host.showSpeech("I don't have any torches.", mc);
            }
            return;
        }
        // MELEE COMBAT - switch from ranged to melee
        if ((lower.contains("use sword") || lower.contains("use the sword") ||
             lower.contains("go melee") || lower.contains("switch to sword") ||
             lower.contains("use melee")) &&
            host.getTasks().getCurrentMode() == BehaviorMode.COMBAT) {
            // These phrases only take effect while the current mode is COMBAT; in any other mode
            // they fall through to the branches below.
            host.getTasks().setForcesMelee(true);
            host.debugLogChat("COMBAT_SWITCH: Forcing melee mode");
            host.showSpeech("Switching to sword! Charging in!", mc);
            return;
        }

        // Pending "mine more?" confirmation after a mining batch
        if (host.getTasks().getMiningSystem().isWaitingForMineConfirm()) {
            // The substring checks make any message containing "yes", "more" or "continue" accept
            // the pending batch. The exact-match tests in front of them add nothing beyond those
            // substrings.
            if (lower.equals("yes") || lower.equals("more") || lower.equals("yeah") ||
                lower.contains("yes") || lower.contains("more") || lower.contains("keep going") ||
                lower.contains("keep mining") || lower.contains("mine more") ||
                lower.contains("continue")) {
                // Whatever parseNumber returns is passed on unchanged. For example, "yes, 20 more"
                // continues with 20; how a message without a number is handled is decided inside
                // the mining system.
                int count = CommandUtils.parseNumber(lower);
                host.getTasks().getMiningSystem().continueMiningBatch(count);
                host.showSpeech("On it! Mining more!", mc);
                return;
            }
            // The decline words end the batch here with a spoken reply. Any other message also
            // ends the batch below, but silently, and then continues routing.
            if (lower.equals("no") || lower.contains("stop") || lower.contains("enough") ||
                lower.equals("done") || lower.contains("that's enough") || lower.contains("never mind")) {
                host.getTasks().getMiningSystem().stopMiningBatch();
                host.showSpeech("Okay, done mining!", mc);
                return;
            }
            // Any unrelated command clears the pending state — don't allow stale "more" later
            host.getTasks().getMiningSystem().stopMiningBatch();
        }
        // Inner STOP command
        if (host.getSettingsHandler().handleInnerStopCommand(lower, wordCount, preFlattenCheck, mc)) {
            // Each host or handler call in this cascade returns true when it has consumed the
            // message; false lets routing continue to the next test.
            return;
        }
        // Mark read — "mark log read", "mark log", "mark read"
        if ((lower.contains("mark") && lower.contains("log")) ||
            (lower.contains("mark") && lower.contains("read")) ||
            (lower.contains("log") && lower.contains("read") && lower.contains("mark"))) {
            // Writes the log read marker and shows a STATUS line on the HUD. No speech is given,
            // so the marker is confirmed only on screen and in the chat debug log.
            NovaLogger.writeClaudeReadMarker();
            String cName = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage("[" + cName + "] Log read marker written.", HudMessageManager.MessageType.STATUS);
            host.debugLogChat("CLAUDE_LAST_READ marker written at player request");
            return;
        }
        // WARNING DISTANCE - "warn me at X blocks" sets how close a hostile must be to trigger a warning
        if ((lower.contains("warn") || lower.contains("warning"))
                && (lower.contains("block") || lower.contains("distance") || lower.contains("far") || lower.contains("at "))) {
            // The first run of digits anywhere in the message is taken as the distance. For
            // example, "warn me at 10 blocks" gives 10, and "warn me at 40 blocks" is refused
            // because the allowed range is 3 to 30 inclusive.
            Matcher warnMatcher = Pattern.compile("(\\d+)").matcher(lower);
            if (warnMatcher.find()) {
                int newDist = Integer.parseInt(warnMatcher.group(1));
                if (newDist >= 3 && newDist <= 30) {
                    host.getCombatHandler().setMobWarnDistance(newDist);
                    host.showSpeech("Got it! I'll warn you when mobs are within " + newDist + " blocks.", mc);
                    host.debugLogChat("WARN_DIST: Set to " + newDist + " blocks by player");
                } else {
                    host.showSpeech("I can warn between 3 and 30 blocks. Try 'warn me at 10 blocks'.", mc);
                }
                // This return sits inside the number check, so a warning phrase with no digits
                // falls through to the branches below.
                return;
            }
        }
        // VOICE CHANGE COMMANDS
        if (host.getSettingsHandler().handleVoiceChangeCommand(lower, mc)) {
            return;
        }
        // NETHER PORTAL + ADVENTURE MODE sub-handlers
        if (host.getSettingsHandler().handlePortalAndAdventureCommand(lower, mc)) {
            return;
        }
        // PASSIVE MODE COMMANDS
        if (host.getSettingsHandler().handlePassiveModeCommand(lower, hasNegation, mc)) {
            return;
        }
        // KILL command - explicit combat intent (after passive mode check)
        if (killCmd) {
            // The passive-mode handlers above run first, so a kill request made while passive mode
            // is on is refused with a hint instead of starting combat.
            if (host.getTasks().isPassiveMode()) {
                host.showSpeech("I'm in passive mode — say 'fight back' first if you want me to attack!", mc);
                host.debugLogChat("PASSIVE: killCmd blocked — passive mode active");
                return;
            }
            // Current tasks are stopped before the combat handler gets the lowercased text to pick
            // a target.
            host.stopAllTasks();
            host.getCombatHandler().handleKillCommand(mc, lower);
            return;
        }
        // FUN ACTIONS - trick, dance, spin
        if (lower.contains("trick") || lower.contains("dance") || lower.contains("spin")) {
            // A line is picked uniformly at random for each request. The spin needs a companion,
            // but the speech is shown even when there is none.
            String[] funSpeech = {"Watch this!", "Ta-da!", "How's that?", "Woo!", "*spins around*"};
            host.showSpeech(funSpeech[ThreadLocalRandom.current().nextInt(funSpeech.length)], mc);
            if (companion != null) {
                companion.startSpin();
            }
            return;
        }
        // SING command
        if (lower.contains("sing") && (lower.contains("song") || lower.contains("sing for") || lower.contains("sing me"))) {
            // Each request picks one of the four fixed lyrics at random; the branch needs "sing"
            // together with "song", "sing for" or "sing me".
            String[] songs = {
                "La la la, mining all day, crafting all night, with my best friend by my side!",
                "Creepers gonna creep, but we're gonna mine, diamonds in the deep, everything's fine!",
                "Oh we dig dig dig, in the mine the whole day through, to dig dig dig is what we like to do!",
                "Blocks and swords and torches bright, we'll survive another night!"
            };
            host.showSpeech(songs[ThreadLocalRandom.current().nextInt(songs.length)], mc);
            return;
        }
        // STORY MODE COMMANDS - start/stop periodic narration
        if (lower.contains("tell me a story") || lower.contains("narrate my adventure") ||
            lower.contains("story mode") || lower.contains("narrator mode") ||
            lower.contains("be my narrator") || lower.contains("narrate mode") ||
            lower.equals("narrate") || lower.contains("narrator mode on")) {
            // Starting story mode sets the active flag and resets the narration tick together, so
            // the first commentary is timed from now and not from an old count.
            if (!host.getTasks().getStoryModeSystem().isStoryModeActive()) {
                host.getTasks().getStoryModeSystem().setStoryModeActive(true);
                host.getTasks().getStoryModeSystem().setStoryNarrationTick(0); // reset so first commentary comes soon
                // The five-minute interval named in this reply is decided by the story system's
                // tick handling, not by anything in this method.
                host.showSpeech("Story mode activated! I'll narrate your adventure every 5 minutes. Say 'stop narrating' to turn it off.", mc);
                host.debugLogChat("STORY_MODE: Activated by player command: '" + lower + "'");
            } else {
                host.showSpeech("I'm already narrating your adventure! Say 'stop narrating' to turn it off.", mc);
            }
            return;
        }
        if (lower.contains("stop narrating") || lower.contains("stop story") ||
            lower.contains("narrator off") || lower.contains("stop narrator") ||
            lower.contains("no more narrating") || lower.contains("end story mode")) {
            // Stopping also resets the tick to 0, so a later restart begins from a clean count.
            if (host.getTasks().getStoryModeSystem().isStoryModeActive()) {
                host.getTasks().getStoryModeSystem().setStoryModeActive(false);
                host.getTasks().getStoryModeSystem().setStoryNarrationTick(0);
                host.showSpeech("Story mode off! The narrator takes a bow and exits stage left.", mc);
                host.debugLogChat("STORY_MODE: Deactivated by player command: '" + lower + "'");
            } else {
                host.showSpeech("I wasn't narrating, but I can start! Just say 'tell me a story'.", mc);
            }
            return;
        }
        // The knowledge query is asked twice in this cascade with a different final argument:
        // here, before the food, pickup and mining branches, and again further down with false,
        // after the teleport, identity and memory-queue branches.
        if (host.handleKnowledgeQuery(lower, message, mc, f, true)) {
            return;
        }
        // FOOD request - "I'm hungry", "get me food"
        if ((lower.contains("food") || lower.contains("hungry") || lower.contains("starving") || lower.contains("dying")) &&
            (lower.contains("get") || lower.contains("need") || lower.contains("give") || lower.contains("find") ||
             lower.contains("hungry") || lower.contains("starving"))) {
            // The inventory reference is checked for null before food is looked up; without food,
            // the companion goes hunting instead.
            CompanionInventory inv = host.getTasks().getInventory();
            if (inv != null && inv.hasFood()) {
                // Only the first space-separated word of the best food's name is used as the
                // keyword, and exactly one item is given. For example, a name "baked potato" would
                // be searched as "baked".
                host.getTasks().giveItemsByKeyword(mc, inv.getBestFoodName().split(" ")[0], 1);
                host.showSpeech("Here, eat this!", mc);
            } else {
                host.getTasks().startHuntForFood(mc);
                host.showSpeech("No food on me! Let me hunt something for you!", mc);
            }
            return;
        }

        // The negated pickup flag is checked before the plain pickup flag, so "don't pick anything
        // up" turns off auto-pickup instead of starting a pickup.
        if (negatedPickup) {
            host.getTasks().getItemCollectionSystem().setAutoPickupDisabled(true);
            host.showSpeech("Got it! I'll only pick up what you tell me to.", mc);
            return;
        }
        if (pickupCmd) {
            host.getItemHandler().handlePickupCommand(lower, mc);
            return;
        }
        // HARVEST command - crops and regrowable plants
        if (harvestCmd) {
            // The first crop word found picks the block, and sugar_cane is used when none match.
            // For example, "harvest 10 wheat" gives wheat with a count of 10.
            host.stopAllTasks();
            String blockName = "sugar_cane";
            if (lower.contains("wheat")) blockName = "wheat";
            else if (lower.contains("carrot")) blockName = "carrots";
            else if (lower.contains("potato")) blockName = "potatoes";
            else if (lower.contains("beetroot")) blockName = "beetroots";
            else if (lower.contains("melon")) blockName = "melon";
            else if (lower.contains("pumpkin")) blockName = "pumpkin";
            else if (lower.contains("bamboo")) blockName = "bamboo";
            else if (lower.contains("cactus")) blockName = "cactus";
            else if (lower.contains("sugar") || lower.contains("cane")) blockName = "sugar_cane";
            int count = CommandUtils.parseNumber(lower);
            // Only sugar_cane, bamboo and cactus can come out of the chain above, so those three
            // are the ones given root-keeping harvest mode.
            boolean regrowable = blockName.equals("sugar_cane") || blockName.equals("bamboo") ||
                                 blockName.equals("cactus") || blockName.equals("kelp");
            if (regrowable) {
                // Regrowable plants keep their roots unless the player asks to remove everything
                boolean chopAll = lower.contains("all") || lower.contains("chop all") || lower.contains("cut all") ||
                                  lower.contains("everything") || lower.contains("uproot") || lower.contains("remove all");
                // Like every mining branch here, the target is saved in the host context under
                // "mine" before the task starts.
                host.getContext().saveContext("mine", blockName, 0);
                // A missing or non-positive count is passed as 0; how 0 is handled is left to
                // mineBlocksByName.
                host.getTasks().mineBlocksByName(blockName, count > 0 ? count : 0);
                host.getTasks().getMiningSystem().setHarvestMode(!chopAll);
                host.getTasks().setMode(BehaviorMode.MINING);
                if (!chopAll) {
                    host.showSpeech("Harvesting " + blockName.replace("_", " ") + " — leaving roots to regrow!", mc);
                } else {
                    host.showSpeech("Chopping all " + blockName.replace("_", " ") + "!", mc);
                }
            } else {
                // Non-regrowable crops take the same path without harvest mode, and the reply says
                // only "Harvesting".
                host.getContext().saveContext("mine", blockName, 0);
                host.getTasks().mineBlocksByName(blockName, count > 0 ? count : 0);
                host.getTasks().setMode(BehaviorMode.MINING);
                host.showSpeech("Harvesting " + blockName.replace("_", " ") + "!", mc);
            }
            return;
        }
        // MINE command - bucket fill: "collect water in buckets" / "fill buckets with water" / "scoop lava"
        boolean bucketCmd = (lower.contains("water") || lower.contains("lava")) &&
                 (lower.contains("bucket") || lower.contains("scoop") || lower.contains("fill") ||
                  lower.contains("get") || lower.contains("collect") || lower.contains("gather") ||
                  lower.contains("mine") || lower.contains("bring") || lower.contains("give"));
        if (bucketCmd && !isQuestion) {
            boolean isLava = lower.contains("lava");
            String fluidName = isLava ? "lava" : "water";
            int count = CommandUtils.parseNumber(lower);
            // When no number is given, one bucket is filled.
            if (count == 0) count = 1;

            // Check if we have empty buckets
            int bucketsAvailable = 0;
            // Counts empty buckets: any non-empty stack whose item name contains "bucket" but not
            // water, lava or milk. For example, stacks of 2 empty buckets and 1 water bucket give
            // 2.
            for (int i = 0; i < host.getTasks().getInventory().size(); i++) {
                class_1799 s = host.getTasks().getInventory().getStack(i);
                String itemName = CompanionInventory.itemName(s);
                if (!s.method_7960() && itemName.contains("bucket") &&
                    !itemName.contains("water") && !itemName.contains("lava") && !itemName.contains("milk")) {
                    bucketsAvailable += s.method_7947();
                }
            }

            // With no empty bucket, the branch tries to craft buckets before filling any.
            if (bucketsAvailable == 0) {
                // No buckets - try to craft them first (3 iron ingots per bucket)
                int ironAvailable = 0;
                // Iron is counted from the item's string form containing "iron_ingot", summed over
                // all stacks.
                for (int i = 0; i < host.getTasks().getInventory().size(); i++) {
                    class_1799 s = host.getTasks().getInventory().getStack(i);
                    if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains("iron_ingot")) {
                        ironAvailable += s.method_7947();
                    }
                }
                // Fewer than 3 ingots cannot make even one bucket, so the branch replies and stops
                // without queuing anything.
                if (ironAvailable < 3) {
                    host.showSpeech("I need iron ingots to craft buckets! I need at least 3.", mc);
                    return;
                }
                // Have iron but no buckets - queue craft then fill
                host.showSpeech("I'll craft some buckets first, then fill them with " + fluidName + "!", mc);
                // Tasks are stopped before the two steps are queued: first a CRAFT step for count
                // buckets, then a CUSTOM fill step for the same count. executeNextMemoryStep then
                // starts the first step, and the fill runs after the craft.
                host.stopAllTasks();
                host.queueStep(new MemoryQueueManager.MemoryStep(MemoryQueueManager.StepType.CRAFT, "bucket", count, null));
                host.queueStep(new MemoryQueueManager.MemoryStep(MemoryQueueManager.StepType.CUSTOM, "fill_" + fluidName + "_bucket", count, "Fill bucket with " + fluidName));
                host.executeNextMemoryStep(mc);
                return;
            }
            // Have empty buckets - fill them
            int toFill = Math.min(count, bucketsAvailable);
            if (toFill < count) {
                host.showSpeech("I only have " + bucketsAvailable + " empty bucket" + (bucketsAvailable > 1 ? "s" : "") +
                                ", filling " + toFill + "!", mc);
            } else {
                host.showSpeech("On it! Filling " + toFill + " " + fluidName + " bucket" + (toFill > 1 ? "s" : "") + "!", mc);
            }
            // Tasks are stopped only after the reply is chosen; the mining system then does the
            // fill, and the mode switches to MINING.
            host.stopAllTasks();
            host.getTasks().getMiningSystem().startBucketFill(isLava, toFill);
            host.getTasks().setMode(BehaviorMode.MINING);
            return;
        }
        // MINE command - mine ANY block by name
        // Ore words together with an explicit "find/for" trigger are left to the ore search below
        boolean isOreWord = lower.contains("diamond") || lower.contains("iron") || lower.contains("gold") || lower.contains("coal") ||
                            lower.contains("copper") || lower.contains("lapis") || lower.contains("redstone") || lower.contains("emerald") ||
                            lower.contains("ancient debris") || lower.contains("netherite");
        // The trailing space in "find " stops words such as "finding" from acting as a trigger on
        // their own.
        boolean hasOreFindTrigger = lower.contains("find ") || lower.contains("find me") || lower.contains("dig for") ||
                                    lower.contains("mine for") || lower.contains("search for") || lower.contains("look for");
        // Crafting, smelting and auto-gather requests are never mined here, and an ore word goes
        // to the ore branch only when a find trigger comes with it. For example, "mine diamonds"
        // stays here, while "find me diamonds" goes on to the ore search.
        if (mineBlockCmd && !craftCmd && !smeltCmd && !autoGatherCmd && (!isOreWord || !hasOreFindTrigger)) {
            host.stopAllTasks();
            int count = CommandUtils.parseNumber(lower);
            String blockName = CommandUtils.resolveBlockName(lower);
            // Silk touch is recorded on the shared mining state before the name check, so both the
            // immediate path and the delayed lookup start with the same setting.
            host.getMiningState().silkTouchRequested = lower.contains("silk touch") ||
                lower.contains("silk") || lower.contains("exact block") || lower.contains("the block itself");
            // Only mine recognized Minecraft blocks
            if (!CommandUtils.isKnownBlock(blockName)) {
                // Unknown block name — ask the AI to resolve it
                final int fCount = count;
                // The count and text are copied into finals for use in the callback, together with
                // the command sequence value as it is now.
                final String fLower = lower;
                // The host's sequence is expected to move past this value when a newer command is
                // dispatched; the callback compares against it to spot a stale result.
                final int dispatchSeq = host.getCmdSeq().get();
                host.showSpeech("Hmm, let me figure out what you mean...", mc);
                // The lookup may finish on another thread, so the callback only posts work to the
                // client executor and touches no game state itself.
                host.getBrain().resolveBlockNameGPT(lower, resolved -> {
                    // Drop if a newer command has fired — don't start mining a stale request
                    class_310 client = class_310.method_1551();
                    client.execute(() -> {
                        // For example, if this request was dispatched at sequence 7 and the player
                        // has spoken again so the counter now reads 8, the resolved name is
                        // discarded and nothing is mined.
                        if (host.getCmdSeq().get() != dispatchSeq) {
                            host.debugLogChat("MINE_GPT: Discarding stale response (seq " + dispatchSeq +
                                " vs current " + host.getCmdSeq().get() + ") — new command already ran");
                            return;
                        }
                        // When the lookup gives null, the original unrecognized name is passed on,
                        // and startMineBlockTask decides what to do with it.
                        String finalName = (resolved != null) ? resolved : blockName;
                        host.startMineBlockTask(finalName, fCount, fLower, mc);
                    });
                });
                return;
            }
            // Known block names start straight away, with no delayed lookup.
            host.startMineBlockTask(blockName, count, lower, mc);
            return;
        }
        // MINE command - mine/dig for ORES
        // Also handles strip mine / dig down / tunnel / branch mine commands
        boolean isOreCmd = lower.matches(".*\\bores?\\b.*") || lower.contains("coal") || lower.contains("iron") ||
                  lower.contains("diamond") || lower.contains("gold") || lower.contains("copper") ||
                  lower.contains("lapis") || lower.contains("lazuli") ||
                  lower.contains("redstone") || lower.contains("emerald") ||
                  lower.contains("ancient debris") || lower.contains("netherite") ||
                  lower.contains("sculk") || lower.contains("skull");
        // Most trigger phrases also work as stand-alone strip-mine requests in the condition
        // below; the plain search phrases only count when an ore word is present.
        boolean hasOreTrigger = lower.contains("dig for") || lower.contains("mine for") || lower.contains("look for") ||
                  lower.contains("find ") || lower.contains("find me") || lower.contains("search for") ||
                  lower.contains("go mine") || lower.contains("go look") || lower.contains("go find") ||
                  lower.contains("go dig") || lower.contains("lets mine") || lower.contains("let me mine") ||
                  lower.contains("want to mine") || lower.contains("start mining") ||
                  lower.contains("shall we mine") || lower.contains("we should mine") ||
                  lower.contains("dig down") || lower.contains("strip mine") ||
                  lower.contains("go underground") ||
                  lower.contains("dig to") || lower.contains("mine at y") || lower.contains("mine at level") ||
                  lower.contains("go to y") || lower.contains("go to level") ||
                  lower.contains("branch mine") || lower.contains("mine a branch") ||
                  lower.contains("dig a tunnel") || lower.contains("tunnel mine");
        // Direct mine command + ore name patterns: "mine coal", "dig iron", "gather diamonds"
        boolean directOreCmd = isOreCmd && (lower.startsWith("mine") || lower.startsWith("dig") ||
                  lower.startsWith("gather") || lower.startsWith("collect") || lower.startsWith("go "));
        // The ore word test above uses word boundaries for "ore", so "more" or "stores" do not
        // count. This branch matches a trigger plus an ore word, a message that starts with a
        // gather verb and has an ore word (for example "mine coal"), or any strip, tunnel or
        // Y-level phrase even with no ore named (for example "dig down").
        if ((hasOreTrigger && isOreCmd) || directOreCmd ||
                lower.contains("dig down") || lower.contains("strip mine") ||
                lower.contains("go underground") ||
                lower.contains("dig to") || lower.contains("mine at y") || lower.contains("mine at level") ||
                lower.contains("go to y") || lower.contains("go to level") ||
                lower.contains("branch mine") || lower.contains("mine a branch") ||
                lower.contains("dig a tunnel") || lower.contains("tunnel mine")) {
            // Running tasks are stopped before any ore parsing, because every path below either
            // starts mining or asks the join question.
            host.stopAllTasks();

            // Detect specific ore type mentioned
            String oreType = null;
            // The first match in this order wins. For example, "iron and gold" gives iron, and
            // both "sculk" and "skull" give sculk.
            if (lower.contains("coal")) oreType = "coal";
            else if (lower.contains("iron")) oreType = "iron";
            else if (lower.contains("diamond")) oreType = "diamond";
            else if (lower.contains("gold")) oreType = "gold";
            else if (lower.contains("copper")) oreType = "copper";
            else if (lower.contains("lapis") || lower.contains("lazuli")) oreType = "lapis";
            else if (lower.contains("redstone")) oreType = "redstone";
            else if (lower.contains("emerald")) oreType = "emerald";
            else if (lower.contains("ancient debris") || lower.contains("netherite")) oreType = "ancient_debris";
            else if (lower.contains("sculk") || lower.contains("skull")) oreType = "sculk";

            // Silk touch mode: the player wants the raw ore block, not the dropped item
            boolean wantsOreBlock = lower.contains("silk touch") || lower.contains("silktouch") ||
                                    lower.contains("ore block");
            // For example, "diamond" with silk touch is shown as "diamond ore", and with no ore
            // named the text is the generic "ores".
            String displayName = oreType != null ? oreType : "ores";
            if (wantsOreBlock && oreType != null) displayName = oreType + " ore";

            int oreCount = CommandUtils.parseNumber(lower);

            // Parse target Y: "mine at y -59", "dig to level -56", "mine at level 12"
            int targetY = Integer.MIN_VALUE;
            // Integer.MIN_VALUE above means no Y was given. The first number after "y", "level" or
            // "height" is used, so "mine at y -59" gives -59 and "mine at level 12" gives 12.
            Matcher ym = Pattern.compile(
                "(?:y|level|height)\\s*(-?\\d+)").matcher(lower);
            if (ym.find()) {
                // A run of digits too large for an int is logged and leaves the value at the no-Y
                // marker.
                try { targetY = Integer.parseInt(ym.group(1)); } catch (NumberFormatException e) { NovaLogger.debugLog("WARN: " + e.getMessage()); }
            }
            // The second pattern is tried only when the first found nothing. For example, "dig to
            // -59" gives -59.
            if (targetY == Integer.MIN_VALUE) {
                // Also try "dig to -59" or "mine to -56"
                Matcher dm = Pattern.compile(
                    "(?:dig to|mine to|go to)\\s*(-?\\d+)").matcher(lower);
                if (dm.find()) {
                    try { targetY = Integer.parseInt(dm.group(1)); } catch (NumberFormatException e) { NovaLogger.debugLog("WARN: " + e.getMessage()); }
                }
            }

            // A count together with an ore type mines a fixed number of blocks. For example, "mine
            // 10 diamonds" targets diamond_ore, while ancient_debris and sculk keep their own ids
            // without the _ore suffix.
            if (oreCount > 0 && oreType != null) {
                // "mine 10 diamonds" → mine specific count of the resolved ore block
                String oreName = oreType.equals("ancient_debris") ? "ancient_debris" :
                                oreType.equals("sculk") ? "sculk" :
                                oreType + "_ore";
                // In silk mode the mining system is switched to silk touch after the task has been
                // handed its target.
                if (wantsOreBlock) {
                    host.getContext().saveContext("mine", oreName, 0);
                    host.getTasks().mineBlocksByName(oreName, oreCount);
                    host.getTasks().getMiningSystem().setSilkTouchMode(true);
                } else {
                    host.getContext().saveContext("mine", oreName, 0);
                    host.getTasks().mineBlocksByName(oreName, oreCount);
                }
                // The rejection flag is read right after mineBlocksByName, and the branch returns
                // before the mode is set, so an unknown target leaves the companion out of MINING
                // mode.
                if (host.getTasks().getMiningSystem().wasLastMineRejected()) {
                    host.showSpeech("I don't know what that is — can you be more specific?", mc);
                    return;
                }
                host.getTasks().setMode(BehaviorMode.MINING);
                // An "s" is added only when the count is above 1 and the name does not already end
                // in "s". For example, 10 and "diamond" give "diamonds", and "ores" stays as it
                // is.
                String pluralOre = (oreCount > 1 && !displayName.endsWith("s")) ? displayName + "s" : displayName;
                host.showSpeech("Mining " + oreCount + " " + pluralOre + (wantsOreBlock ? " (silk touch)!" : "!"), mc);
                return;
            }
            // Detect branch mine vs general strip mine
            boolean wantsBranchMine = lower.contains("branch mine") || lower.contains("mine a branch") ||
                                     lower.contains("dig a tunnel") || lower.contains("tunnel mine");
            // Strip-mine/vertical mining intent: the companion asks the player to join first
            boolean wantsStripMine = wantsBranchMine || lower.contains("strip mine") ||
                                     lower.contains("dig down") || lower.contains("go underground") ||
                                     lower.contains("dig to") || lower.contains("mine at y") ||
                                     lower.contains("mine at level") ||
                                     lower.contains("go to y") || lower.contains("go to level");
            // Any branch-mine phrase also makes the strip-mine flag true, so only a request with
            // no strip phrase and no Y level takes this nearby search.
            if (!wantsStripMine && targetY == Integer.MIN_VALUE) {
                // Simple "find me some coal" = just auto-find nearby ores — no join question
                String oreName = oreType != null ?
                    (oreType.equals("ancient_debris") ? "ancient_debris" :
                     oreType.equals("sculk") ? "sculk" : oreType + "_ore") :
                    "ore";
                host.getContext().saveContext("mine", oreName, 0);
                // "all " needs a trailing space, so "all" as the last word does not count. For
                // example, "find me all coal" passes -1 for coal_ore, and "find me some coal"
                // passes 0.
                boolean wantsAll = lower.contains("all ") || lower.contains("every ") || lower.contains("everything");
                host.getTasks().mineBlocksByName(oreName, wantsAll ? -1 : 0);
                if (wantsOreBlock) {
                    host.getTasks().getMiningSystem().setSilkTouchMode(true);
                }
                host.getTasks().setMode(BehaviorMode.MINING);
                host.showSpeech("Looking for " + displayName + " nearby!" + (wantsOreBlock ? " (silk touch)" : ""), mc);
            } else {
                // Ask player to join — covers strip mine, underground dig, Y-level commands
                host.getMiningState().pendingMineJoinQuestion = true;
                // The join question is stored on the shared mining state together with the
                // original text, the ore type (possibly null), the target Y (possibly the no-Y
                // marker) and the branch-mine flag; the player's answer is handled elsewhere from
                // these fields. Tasks are then stopped so nothing runs while the companion waits
                // for that answer.
                host.getMiningState().pendingMineJoinCmd = lower;
                host.getMiningState().pendingMineJoinOreType = oreType;
                host.getMiningState().pendingMineJoinTargetY = targetY;
                host.getMiningState().pendingMineJoinBranchMine = wantsBranchMine;
                host.stopAllTasks();
                // The reply names the Y level only when one was parsed.
                if (targetY != Integer.MIN_VALUE) {
                    host.showSpeech("I'll head to Y=" + targetY + " to mine " + displayName + ". Are you coming with me?", mc);
                } else {
                    host.showSpeech("I'll dig underground for " + displayName + ". Are you joining me?", mc);
                }
            }
            return;
        }

        // TARGET BLOCK: action verb + "that/this/the block" references
        boolean hasActionVerb = lower.contains("mine") || lower.contains("chop") || lower.contains("break") ||
            lower.contains("get") || lower.contains("dig") || lower.contains("cut") ||
            lower.contains("pick") || lower.contains("grab") || lower.contains("destroy") ||
            lower.contains("harvest") || lower.contains("collect") || lower.contains("punch") ||
            lower.contains("hit") || lower.contains("smash") || lower.contains("remove") ||
            lower.contains("gather");
        // These are plain substring tests, so any "that" in the message counts as a reference. For
        // example, "mine that" has both a verb and a reference and goes to the target handler.
        boolean targetCmd = lower.contains("that") || lower.contains("this ") ||
            lower.contains("this one") || lower.contains("this block") || lower.contains("this tree") ||
            lower.contains("the one i") || lower.contains("what i'm looking") ||
            lower.contains("mine this") || lower.contains("chop this") || lower.contains("pick this") ||
            lower.contains("the flower") || lower.contains("the mushroom") || lower.contains("the grass") ||
            lower.contains("the plant") || lower.contains("the bush") ||
            lower.contains("the block") || lower.contains("specific block") ||
            lower.contains("right here") || lower.contains("this specific");
        // Conversational "how ..." questions are not target commands
        boolean isHowQuestion = lower.startsWith("how long") || lower.startsWith("how many") ||
            lower.startsWith("how fast") || lower.startsWith("how quickly") ||
            lower.startsWith("how hard") || lower.startsWith("how much time");
        // Trees, wood and logs are excluded, so "chop this tree" goes on to later handlers;
        // negated messages, questions and "how long/many/fast" questions are excluded as well.
        if (targetCmd && hasActionVerb && !hasNegation && !isQuestion && !isHowQuestion && !lower.contains("tree") && !lower.contains("wood") && !lower.contains("log")) {
            host.stopAllTasks();
            host.getCombatHandler().handleTargetCommand(lower, mc);
            return;
        }
        // Natural objects (flowers/plants) with an action verb: "grab a mushroom", "pick flowers"
        boolean isBlockRequest = lower.contains("block") && lower.contains("grass");
        // Fetch phrasing such as "get me a flower" is left to later handlers, so only direct
        // actions like "pick a flower" are mined here.
        boolean isFetchRequest = lower.contains("get me") || lower.contains("bring me") || lower.contains("find me") || lower.contains("i want") || lower.contains("i need");
        boolean pickNaturalCmd = !hasNegation && hasActionVerb && !isBlockRequest && !isFetchRequest && (lower.contains("flower") || lower.contains("poppy") || lower.contains("dandelion") ||
                                 lower.contains("mushroom") || lower.contains("fern") || (lower.contains("grass") && !lower.contains("block")) ||
                                 lower.contains("tulip") || lower.contains("daisy") || lower.contains("orchid") ||
                                 lower.contains("allium") || lower.contains("cornflower") || lower.contains("lily") ||
                                 lower.contains("rose") || lower.contains("bush") || lower.contains("vine") ||
                                 lower.contains("dead bush") || lower.contains("seagrass") || lower.contains("kelp"));
        // A message that also has a "this/that" style reference is never taken here, even when the
        // target branch above passed on it.
        if (pickNaturalCmd && !targetCmd) { // only when no explicit "this/that" reference
            host.stopAllTasks();
            // resolveFlowerName maps the message to one block id, or to ANY_FLOWER when no
            // particular flower is named.
            String blockName = CommandUtils.resolveFlowerName(lower);
            // "some" without a number asks for 5 and a bare request asks for 1. For example, "pick
            // some flowers" looks for 5.
            int count = CommandUtils.parseNumber(lower);
            if (count == 0 && lower.contains("some")) count = 5;
            if (count == 0) count = 1;
            host.getContext().saveContext("mine", blockName, 0);
            // Surface-only is set before the task starts, so the search does not dig for these
            // plants.
            host.getTasks().getMiningSystem().setSurfaceOnly(true);
            host.getTasks().mineBlocksByName(blockName, count);
            host.getTasks().setMode(BehaviorMode.MINING);
            // The ANY_FLOWER marker is shown to the player as "flowers". For example, a count of 5
            // gives "Looking for 5 flowers!".
            String displayName = blockName.equals("ANY_FLOWER") ? "flowers" : blockName.replace("_", " ");
            host.showSpeech("Looking for " + (count > 1 ? count + " " : "") + displayName + "!", mc);
            return;
        }
        // Inventory questions are tried only after every mining and gathering branch above has
        // passed on the message.
        if (host.handleInventoryQuery(lower, message, mc, f)) {
            return;
        }
        // WHERE queries - "where is X", "have you seen any X"
        if (lower.contains("where is") || lower.contains("where are") ||
            lower.contains("where can i find") || lower.contains("have you seen") ||
            lower.contains("where did you see") || lower.contains("know where") ||
            lower.contains("seen any")) {
            // Any "where is" or "seen any" phrase goes to the navigation handler from here, so
            // such questions never reach the teleport or waypoint branches below.
            host.getNavHandler().handleWhereCommand(lower, mc);
            return;
        }

        // TELEPORT COMPANION TO PLAYER - "tp to me", "come here now", "come to me"
        boolean isTpToPlayer = lower.contains("tp to me") || lower.contains("teleport to me") ||
                               lower.contains("come here now") || lower.contains("teleport here") ||
                               lower.contains("come to me") || lower.contains("tp here");
        // Exclude coordinates and location queries — "teleport to spawn", "tp to village" are not companion-to-player
        boolean hasTpExclusion = lower.matches(".*\\d+\\.?\\d*\\s+\\d+\\.?\\d*\\s+\\d+\\.?\\d*.*") // coordinate query
            || lower.contains("spawn") || lower.contains("home") || lower.contains("back")
            || lower.contains("village") || lower.contains("nether") || lower.contains("end")
            || lower.contains("biome") || lower.contains("me to you") || lower.contains("me to nova")
            || lower.contains("me to her") || lower.contains("to nova") || lower.contains("to you")
            || lower.contains("to her");
        // Three space-separated numbers, place words, or phrasing that targets the companion all
        // cancel this branch. For example, "tp to me" moves the companion, but "come to me at 100
        // 64 200" and "tp to spawn" are left to later branches.
        if (isTpToPlayer && !hasTpExclusion) {
            // The companion is placed 2 blocks along X from the player at the player's Y and Z;
            // the log shows those coordinates cut to ints.
            if (companion != null && mc.field_1724 != null) {
                // Teleport companion next to the player
                companion.method_5859(
                    mc.field_1724.method_23317() + 2.0,
                    mc.field_1724.method_23318(),
                    mc.field_1724.method_23321()
                );
                host.showSpeech("Right here!", mc);
                NovaLogger.debugLog("TP_TO_PLAYER: Teleported Nova to player at " +
                    (int) mc.field_1724.method_23317() + "," + (int) mc.field_1724.method_23318() + "," + (int) mc.field_1724.method_23321());
            }
            // Trailing feedback is taken from the original-case message even when the companion or
            // player was null and no teleport took place.
            host.extractTrailingFeedback(message);
            return;
        }
        // TELEPORT COMMANDS - admin mode only
        // "teleport to spawn" / "tp to spawn" / "teleport spawn"
        if (host.getAdmin().isAdminMode() && (lower.contains("teleport to spawn") || lower.contains("tp to spawn") ||
            lower.contains("teleport spawn") || lower.contains("tp spawn"))) {
            // Both the client world and the player must be present; otherwise the admin request is
            // consumed with no reply.
            if (mc.field_1687 != null && mc.field_1724 != null) {
                class_2338 spawn = mc.field_1687.method_43126();
                host.getTasks().executeServerCommand(mc, "tp @p " + spawn.method_10263() + " " + spawn.method_10264() + " " + spawn.method_10260());
                host.showSpeech("Teleporting you to world spawn!", mc);
            }
            return;
        }
        // "teleport to X Y Z" / "tp to X Y Z"
        if (host.getAdmin().isAdminMode() && (lower.contains("teleport to") || lower.contains("tp to"))) {
            // Matches an optional "to" and three numbers that may be negative or decimal. For
            // example, "tp to 100 64 -200" sends "tp @p 100 64 -200"; without three numbers the
            // branch falls through.
            Matcher coordMatcher = Pattern.compile("(?:teleport|tp)\\s+(?:to\\s+)?(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*)").matcher(lower);
            if (coordMatcher.find()) {
                String cx = coordMatcher.group(1);
                String cy = coordMatcher.group(2);
                String cz = coordMatcher.group(3);
                host.getTasks().executeServerCommand(mc, "tp @p " + cx + " " + cy + " " + cz);
                host.showSpeech("Teleporting you to " + cx + ", " + cy + ", " + cz + "!", mc);
                return;
            }
        }
        // TELEPORT ME TO X Y Z - admin teleports, otherwise the companion walks there
        if ((lower.contains("teleport") || lower.contains("tp ") || lower.contains("tpme")) && (lower.contains("me to") || lower.contains("us to") || lower.contains("tpme"))) {
            // The first three numbers anywhere in the message are used, and each is cut to an int.
            // For example, "tp me to 10.7 64 -3.2" gives 10, 64, -3. Admins are teleported with
            // /tp; otherwise the companion stops its tasks and walks there.
            Matcher tpCoordMatcher = Pattern.compile("(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*)").matcher(lower);
            if (tpCoordMatcher.find()) {
                int tx = (int) Double.parseDouble(tpCoordMatcher.group(1));
                int ty = (int) Double.parseDouble(tpCoordMatcher.group(2));
                int tz = (int) Double.parseDouble(tpCoordMatcher.group(3));
                if (host.getAdmin().isAdminMode()) {
                    host.getTasks().executeServerCommand(mc, "tp @p " + tx + " " + ty + " " + tz);
                    host.showSpeech("Teleporting you to " + tx + ", " + ty + ", " + tz + "!", mc);
                } else {
                    host.stopAllTasks();
                    host.getTasks().startNavigateTo(tx, ty, tz);
                    host.showSpeech("On my way to " + tx + ", " + ty + ", " + tz + "!", mc);
                }
                return;
            }
        }
        // TELEPORT TO NEARBY BIOME - "teleport me to the swamp", "tp me to a desert"
        // Excludes phrases targeting the companion ("teleport me to you", "tp me to nova", etc.)
        boolean tpToBiome = (lower.contains("teleport me to") || lower.contains("tp me to")) &&
                            !lower.contains("to you") && !lower.contains("to nova") &&
                            !lower.contains("to her") &&
                            (lower.contains("swamp") || lower.contains("desert") || lower.contains("jungle") ||
                             lower.contains("ocean") || lower.contains("biome") || lower.contains("forest") ||
                             lower.contains("mountain") || lower.contains("plains") || lower.contains("taiga") ||
                             lower.contains("tundra") || lower.contains("savanna") || lower.contains("badlands") ||
                             lower.contains("meadow") || lower.contains("grove"));
        // Structure words win over biome words in the test that follows. For example, "tp me to a
        // desert temple" skips the biome teleport and goes to the structure branch.
        boolean hasStructure = lower.contains("village") || lower.contains("town") || lower.contains("settlement") ||
                               lower.contains("temple") || lower.contains("pyramid") || lower.contains("mansion") ||
                               lower.contains("monument") || lower.contains("stronghold") || lower.contains("outpost") ||
                               lower.contains("shipwreck") || lower.contains("witch") || lower.contains("igloo") ||
                               lower.contains("mineshaft") || lower.contains("mine shaft") || lower.contains("ancient city") || lower.contains("deep dark") ||
                               lower.contains("treasure") || lower.contains("ruins") || lower.contains("trail ruin") ||
                               lower.contains("ruined portal") || lower.contains("portal ruin") ||
                               // Nether structures
                               lower.contains("fortress") || lower.contains("nether fort") ||
                               lower.contains("bastion") || lower.contains("blaze") || lower.contains("piglin") ||
                               // End structures
                               lower.contains("end city") || lower.contains("ender city") || lower.contains("elytra") ||
                               lower.contains("shulker") ||
                               // Trial chambers
                               lower.contains("trial") || lower.contains("chamber") ||
                               lower.contains("breeze");
        if (tpToBiome && !hasStructure) {
            // Biome teleport is admin mode only
            if (host.getAdmin().isAdminMode()) {
                // The first biome word in this order is used, and swamp is the default, so "tp me
                // to a biome" picks swamp. Some words map to other ids: mountain gives stony_peaks
                // and tundra gives snowy_plains.
                String biomeName = "swamp";
                if (lower.contains("desert")) biomeName = "desert";
                else if (lower.contains("jungle")) biomeName = "jungle";
                else if (lower.contains("ocean")) biomeName = "ocean";
                else if (lower.contains("forest")) biomeName = "forest";
                else if (lower.contains("mountain")) biomeName = "stony_peaks";
                else if (lower.contains("plains")) biomeName = "plains";
                else if (lower.contains("taiga")) biomeName = "taiga";
                else if (lower.contains("tundra")) biomeName = "snowy_plains";
                else if (lower.contains("savanna")) biomeName = "savanna";
                else if (lower.contains("badlands")) biomeName = "badlands";
                else if (lower.contains("meadow")) biomeName = "meadow";
                else if (lower.contains("grove")) biomeName = "grove";
                else if (lower.contains("swamp")) biomeName = "swamp";
                host.showSpeech("Teleporting to the nearest " + biomeName + "!", mc);
                // Query world biome data directly within the search radius, then /tp there
                final String fBiome = biomeName;
                // The player's block position is captured on the calling thread before the
                // hand-off; with no player the search starts from 0, 64, 0.
                final int px = mc.field_1724 != null ? mc.field_1724.method_24515().method_10263() : 0;
                final int py = mc.field_1724 != null ? mc.field_1724.method_24515().method_10264() : 64;
                final int pz = mc.field_1724 != null ? mc.field_1724.method_24515().method_10260() : 0;
                // The lambda is handed to TaskExecutor.serverExecute, and a null integrated server
                // makes it do nothing.
                TaskExecutor.serverExecute(mc, () -> {
                    MinecraftServer server = mc.method_1576();
                    if (server == null) return;
                    try {
                        class_2168 src = server.method_3739().method_9217();
                        // The server world is chosen by the registry key of the client's current
                        // world, so the search runs in the dimension the player is in.
                        class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                        if (sw != null) {
                            class_2378<class_1959> biomeRegistry =
                                sw.method_30349().method_30530(class_7924.field_41236);
                            // The biome is looked up under the "minecraft" namespace by name and
                            // then turned back into its registry key; if either step gives
                            // nothing, the branch ends silently after its earlier reply.
                            class_1959 biomeEntry =
                                biomeRegistry.method_63535(class_2960.method_60655("minecraft", fBiome));
                            if (biomeEntry != null) {
                                Optional<class_5321<class_1959>> biomeKey = biomeRegistry.method_29113(biomeEntry);
                                if (biomeKey.isPresent()) {
                                    // The search starts from the captured position, uses radius
                                    // 6400 (the figure the miss log reports) and the step
                                    // arguments 32 and 64, and matches the biome by its key.
                                    Pair<class_2338, class_6880<class_1959>> result =
                                        sw.method_42108(b -> b.method_40225(biomeKey.get()),
                                            new class_2338(px, py, pz), 6400, 32, 64);
                                    if (result != null) {
                                        class_2338 pos = result.getFirst();
                                        // Scan upward from the located Y for a solid block with two non-solid blocks above
                                        int safeY = pos.method_10264();
                                        // The scan starts at the higher of the found Y and 62 and
                                        // stops below 320. For example, a raw Y of -20 is scanned
                                        // from 62 upward; if no spot fits, safeY keeps the raw
                                        // found Y.
                                        for (int y = Math.max(safeY, 62); y < 320; y++) {
                                            class_2338 checkPos = new class_2338(pos.method_10263(), y, pos.method_10260());
                                            class_2680 blockBelow = sw.method_8320(checkPos.method_10074());
                                            class_2680 blockFeet = sw.method_8320(checkPos);
                                            class_2680 blockHead = sw.method_8320(checkPos.method_10084());
                                            if (blockBelow.method_51366() && !blockFeet.method_51366() && !blockHead.method_51366()) {
                                                safeY = y;
                                                break;
                                            }
                                        }
                                        // The teleport runs through the server's command
                                        // dispatcher with the server's own command source.
                                        server.method_3734().method_9235().execute(
                                            "tp @p " + pos.method_10263() + " " + safeY + " " + pos.method_10260(), src);
                                        NovaLogger.debugLog("BIOME_TP: Teleported to " + fBiome +
                                            " at " + pos.method_10263() + "," + safeY + "," + pos.method_10260() +
                                            " (raw Y=" + pos.method_10264() + ")");
                                        // /tp moves the player, not the companion — sync companion to the landing position
                                        final int fSafeY = safeY; final int fPosX = pos.method_10263(); final int fPosZ = pos.method_10260();
                                        // The companion is moved on the client executor to the
                                        // center of the landing block, using finals captured from
                                        // the server-side result.
                                        mc.execute(() -> {
                                            CompanionEntity nova = host.getCompanion();
                                            if (nova != null) {
                                                nova.method_5814(fPosX + 0.5, fSafeY, fPosZ + 0.5);
                                                NovaLogger.debugLog("BIOME_TP: Repositioned Nova to player at " + fPosX + "," + fSafeY + "," + fPosZ);
                                            }
                                        });
                                    } else {
                                        NovaLogger.debugLog("BIOME_TP: Could not find " + fBiome + " within 6400 blocks");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        NovaLogger.debugLog("BIOME_TP: Error — " + e.getMessage());
                    }
                });
                return;
            }
            // Without admin mode, a biome teleport is refused with a fixed reply and nothing else
            // happens.
            host.showSpeech("Sorry, I can't teleport you there yet. That's magic!", mc);
            return;
        }
        // TELEPORT TO STRUCTURE - "teleport me to a village", "take me to a temple", etc.
        if (hasStructure && (lower.contains("teleport me to") || lower.contains("tp me to") || lower.contains("take me to"))) {
            // The first structure word in this order wins, with village as the default. For
            // example, "take me to a desert temple" gives temple, and "blaze" gives nether
            // fortress.
            String structName = "village";
            if (lower.contains("temple") || lower.contains("pyramid")) structName = "temple";
            else if (lower.contains("mansion")) structName = "mansion";
            else if (lower.contains("monument")) structName = "monument";
            else if (lower.contains("stronghold") || lower.contains("end portal")) structName = "stronghold";
            else if (lower.contains("outpost") || lower.contains("pillager")) structName = "outpost";
            else if (lower.contains("shipwreck") || lower.contains("wreck")) structName = "shipwreck";
            else if (lower.contains("witch") || lower.contains("hut")) structName = "witch hut";
            else if (lower.contains("end city") || lower.contains("elytra") || lower.contains("shulker")) structName = "end city";
            else if (lower.contains("fortress") || lower.contains("blaze") || lower.contains("nether fort")) structName = "nether fortress";
            else if (lower.contains("bastion") || lower.contains("piglin")) structName = "bastion";
            else if (lower.contains("ancient city") || lower.contains("deep dark") || lower.contains("warden")) structName = "ancient city";
            else if (lower.contains("mineshaft") || lower.contains("mine shaft")) structName = "mineshaft";
            else if (lower.contains("igloo")) structName = "igloo";
            else if (lower.contains("treasure")) structName = "buried treasure";
            else if (lower.contains("ruins") || lower.contains("trail ruin")) structName = "ruins";
            else if (lower.contains("ruined portal") || lower.contains("portal ruin")) structName = "ruined portal";
            else if (lower.contains("trial") || lower.contains("chamber")) structName = "trial chambers";

            // Unlike the biome branch, "take me to" is accepted here as well as the teleport
            // phrasings.
            if (host.getAdmin().isAdminMode()) {
                host.showSpeech("Teleporting to the nearest " + structName + "!", mc);
                // The player is teleported into the found structure's dimension ("overworld",
                // "nether" or "end") when the search returns; a miss teleports nowhere.
                StructureLocator.findNearest(StructureLocator.resolveStructureName(structName), mc.field_1724.method_24515(), mc, r -> {
                    if (r == null) return;
                    // The search gives the structure's chunk corner, which in the game lies at y 0, so
                    // the player lands as in the biome teleport above: on the first solid block under
                    // two non-solid ones, scanning up from the higher of that Y and 62. As there, the
                    // scan reads the server world on the server thread.
                    mc.method_1576().execute(() -> {
                        // The dimension string from the search result selects the server world;
                        // any value other than "nether" or "end" uses the overworld.
                        class_3218 sw = mc.method_1576().method_3847(r.dimension.equals("nether") ? class_1937.field_25180
                            : r.dimension.equals("end") ? class_1937.field_25181 : class_1937.field_25179);
                        int safeY = r.pos.method_10264();
                        for (int y = Math.max(safeY, 62); y < 320; y++) {
                            class_2338 p = new class_2338(r.pos.method_10263(), y, r.pos.method_10260());
                            if (sw.method_8320(p.method_10074()).method_51366() && !sw.method_8320(p).method_51366() && !sw.method_8320(p.method_10084()).method_51366()) { safeY = y; break; }
                        }
                        // Builds the dimension id from the result's name. For example, "overworld"
                        // gives minecraft:overworld and "nether" gives minecraft:the_nether, so
                        // the player is moved across dimensions if needed.
                        host.getTasks().executeServerCommand(mc, "execute in minecraft:" + (r.dimension.equals("overworld") ? "" : "the_")
                            + r.dimension + " run tp @p " + r.pos.method_10263() + " " + safeY + " " + r.pos.method_10260());
                    });
                });
                // The search is re-sent as a new "find me a" text command in both modes, so admins
                // get the teleport and the normal find-and-navigate flow together.
                host.handleTextCommand("find me a " + structName, mc);
            } else {
                // Non-admin: find and navigate
                host.handleTextCommand("find me a " + structName, mc);
            }
            return;
        }
        // Player wants to be teleported to the companion
        if (lower.contains("teleport me") || lower.contains("tp me") ||
            lower.contains("warp me") || lower.contains("bring me to you") || lower.contains("bring me to nova") ||
            lower.contains("take me to you") || lower.contains("take me to nova") ||
            (lower.contains("teleport") && (lower.contains("to you") || lower.contains("to nova") || lower.contains("to her")))) {
            // This branch catches any "teleport me" or "tp me" left over from the checks above and
            // moves the player to the companion through the admin helper; with no companion or
            // player it does nothing.
            if (companion != null && mc.field_1724 != null) {
                host.getAdmin().teleportPlayerToNova(mc);
            }
            return;
        }
        // TP ANOTHER PLAYER - "tp [playername] to me"; "tp me to nova" is handled above
        if (lower.contains("teleport") || lower.contains("tp ")) {
            String tpCmd = lower;
            String targetPlayer = null;
            // Captures the words between "tp" and "to me/here/to us". For example, "tp player one
            // to me" gives "player one", which becomes "playerone" once spaces are removed below;
            // "ms. x" is first joined into "msx".
            Matcher tpMatcher = Pattern.compile("(?:teleport|tp)\\s+(.+?)\\s+(?:to me|here|to us)").matcher(tpCmd);
            if (tpMatcher.find()) {
                targetPlayer = tpMatcher.group(1).trim();
                // Join "ms. X" / "ms X" into "msX"
                targetPlayer = targetPlayer.replace("ms. ", "ms").replace("ms ", "ms");
                // Remove remaining spaces
                targetPlayer = targetPlayer.replace(" ", "");
            }
            // If targeting another player (not nova/me), use Minecraft /tp command
            if (targetPlayer != null && !targetPlayer.isEmpty() &&
                !targetPlayer.equals("me") && !targetPlayer.equals("nova") &&
                mc.field_1724 != null) {
                // The command goes out as a chat command naming the local player's own profile
                // name as the destination. With no network handler, nothing is sent or said, but
                // the message is still consumed.
                String playerName = mc.field_1724.method_7334().name();
                String cmd = "tp " + targetPlayer + " " + playerName;
                host.debugLogChat("ADMIN_TP: Teleporting " + targetPlayer + " to " + playerName + " via /" + cmd);
                if (mc.method_1562() != null) {
                    mc.method_1562().method_45730(cmd);
                    host.showSpeech("Teleporting " + targetPlayer + " to you!", mc);
                }
                // A teleport phrase with no usable player name falls through to the follow and
                // later branches.
                return;
            }
        }
        // FOLLOW command - "come here" / "come to me"; "portal" and "light" phrases are excluded
        if (!hasNegation && !lower.contains("portal") && !lower.contains("light") &&
            (lower.contains("come here") || lower.contains("come to me"))) {
            // Tasks are stopped even when the companion or player is missing. The companion is
            // placed beside the player only when it is more than 10 blocks away; nearer than that,
            // the reply is the only effect here.
            host.stopAllTasks();
            if (companion != null && mc.field_1724 != null) {
                double dist = companion.getPos().method_1022(CompanionEntity.entityPos(mc.field_1724));
                if (dist > 10.0) {
                    companion.method_5814(
                        mc.field_1724.method_23317() + 2.0,
                        mc.field_1724.method_23318(),
                        mc.field_1724.method_23321()
                    );
                }
            }
            host.showSpeech(SpeechManager.pickSpeech(SpeechManager.SPEECH_FOLLOW), mc);
            // Onboarding is told that a follow command was routed, after the reply is shown.
            OnboardingFlow.onFollowRouted();
            return;
        }
        // IDENTITY - "what's your name", "who are you"
        if (lower.contains("what's your name") || lower.contains("whats your name") ||
            lower.contains("what is your name") || lower.contains("who are you") ||
            lower.contains("introduce yourself") || lower.contains("tell me your name")) {
            String cName = PriviZaClient.cfg().companionName;
            // The reply uses the configured name, so it stays correct after a rename.
            host.showSpeech("I'm " + cName + "! Your AI companion. You can rename me anytime — just say 'your name is [name]'!", mc);
            host.debugLogChat("IDENTITY: Player asked name → " + cName);
            return;
        }
        if (host.handleMemoryQueueCommands(lower, mc)) {
            return;
        }
        // MATERIAL CHECK - "do we have enough now?" retries the last failed craft
        if ((lower.contains("have enough") || lower.contains("enough materials") ||
             lower.contains("got enough") || lower.contains("ready to craft") ||
             lower.contains("enough to make") || lower.contains("enough to craft") ||
             lower.contains("enough with")) &&
            host.getCraftHandler().getLastFailedCraftItem() != null) {
            // Retries the last failed craft by sending "craft <item>" to the craft handler. For
            // example, a failed bucket is retried as "craft bucket".
            host.debugLogChat("ROUTE: material check for " + host.getCraftHandler().getLastFailedCraftItem());
            host.getCraftHandler().handleCraftCommand("craft " + host.getCraftHandler().getLastFailedCraftItem(), mc);
            return;
        }
        if (host.handleKnowledgeQuery(lower, message, mc, f, false)) {
            return;
        }
        // MULTI-CLAUSE - "do X and then Y" queues a job chain
        if (PriviZaClient.cfg().novaMultiClauseEnabled) {
            boolean hasJobChain = false;
            // Explicit sequencing phrases mark a chain at once; the bare " then " and " next "
            // tests below need text on both sides.
            if (lower.contains("and then ") || lower.contains("after that ") ||
                lower.contains("after you're done ") || lower.contains("after youre done ") ||
                lower.contains("when you're done ") || lower.contains("when youre done ") ||
                lower.contains("when done ") || lower.contains("when finished ") ||
                lower.contains("afterwards ")) {
                hasJobChain = true;
            } else if (lower.contains(" then ") || lower.contains(" next ")) {
                // " next " is looked up only when " then " is absent. 6 is the length of either
                // separator, so idx + 6 < length needs text after it. For example, "mine coal then
                // craft torches" is a chain, while "mine coal then" is not.
                int idx = lower.indexOf(" then ");
                if (idx < 0) {
                    idx = lower.indexOf(" next ");
                }
                hasJobChain = idx > 0 && idx + 6 < lower.length();
            }
            if (hasJobChain) {
                // Tasks are stopped before parsing, so even when the parser declines and routing
                // continues, the earlier work has already ended.
                host.stopAllTasks();
                // The original-case message goes to the job queue, so item and place names keep
                // their casing.
                if (host.getJobQueue().parseAndQueueJobs(message, mc)) {
                    return;
                }
            }
        }
        // Low-confidence voice input in first person ("I put it in the chest") is narration, not a command
        if (host.getVoiceProcessor().getLastVoiceIntent() != null
                && host.getVoiceProcessor().getLastVoiceIntent().confidence < 0.5) {
            // Only voice input whose last intent scored below 0.5 is checked, and only openings
            // spoken in the first person count as narration.
            boolean firstPerson = lower.startsWith("i ") || lower.startsWith("i'll ") ||
                lower.startsWith("i'm ") || lower.startsWith("i've ") ||
                lower.startsWith("i was ") || lower.startsWith("now i ") ||
                lower.startsWith("i put ") || lower.startsWith("i will ") ||
                lower.startsWith("i just ") || lower.startsWith("i think ") ||
                lower.startsWith("i want to ") || lower.startsWith("i need to ") ||
                lower.startsWith("i have ") || lower.startsWith("i had ") ||
                lower.startsWith("i got ") || lower.startsWith("i found ");
            boolean hasIrreversibleCmd = chestCmd || storeStuffCmd || putInChestCmd || mineBlockCmd || buildBaseCmd
                || buildBlueprintCmd || craftCmd || missionCmd || clearAreaCmd || flattenCmd || organizeCmd;
            if (firstPerson && hasIrreversibleCmd) {
                NovaLogger.debugLog("FIRST_PERSON_BLOCK: '" + lower + "' → conf="
                    + String.format("%.2f", host.getVoiceProcessor().getLastVoiceIntent().confidence)
                    + " intent=" + host.getVoiceProcessor().getLastVoiceIntent().intent
                    + " — skipping irreversible cmd route, treating as conversation");
                // Only the locals are cleared; f keeps its values, so the second half of the
                // router still receives the original flags.
                chestCmd = false;
                storeStuffCmd = false;
                putInChestCmd = false;
                mineBlockCmd = false;
                buildBaseCmd = false;
                buildBlueprintCmd = false;
                craftCmd = false;
                missionCmd = false;
                clearAreaCmd = false;
                flattenCmd = false;
                organizeCmd = false;
            }
        }
        // CHEST commands
        if (openChestCmd && !grabFromChestCmd && !isQuestion) {
            // Grab-from-chest requests and questions are excluded here, so they reach their own
            // handlers instead of opening a chest.
            host.stopAllTasks();
            host.getChestHandler().handleOpenChestCommand(lower, mc);
            return;
        }
        // The general chest handler runs only when no more specific chest flag is set.
        if (chestCmd && !openChestCmd && !nicknameCmd && !chestSearchCmd && !haveWeCmd && !storeStuffCmd
                && !grabFromChestCmd && !isQuestion) {
            host.stopAllTasks();
            host.getChestHandler().handleChestCommand(mc);
            return;
        }
        // SMELT command - optionally queues a craft after smelting ("smelt iron then make a bucket")
        if (smeltCmd) {
            NovaLogger.debugLog("ROUTE: smeltCmd");
            host.stopAllTasks();
            // Follow-up text after "then make", "then craft" or "when done" is queued as a craft.
            // For example, "smelt iron then make a bucket" leaves "a bucket", which is resolved
            // from "craft a bucket".
            if (lower.contains("then make") || lower.contains("then craft") || lower.contains("when done")) {
                String craftPart = lower.replaceAll(".*(?:then make|then craft|when done,?\\s*make|when done,?\\s*craft)\\s*", "");
                // Leftovers of 2 characters or fewer are ignored as too short to name an item.
                if (!craftPart.isEmpty() && craftPart.length() > 2) {
                    String craftItem = CommandUtils.resolveBlockName("craft " + craftPart);
                    if (craftItem != null && !craftItem.isEmpty()) {
                        // One item is queued, and the memory queue is marked as processing so the
                        // craft runs once smelting is done; the HUD shows the queued step.
                        host.queueStep(new MemoryQueueManager.MemoryStep(MemoryQueueManager.StepType.CRAFT, craftItem, 1, null));
                        host.debugLogChat("MEMORY: Will craft " + craftItem + " after smelting completes");
                        host.getMemQueue().setProcessing(true);
                        String cName = PriviZaClient.cfg().companionName;
                        HudMessageManager.addHudMessage(cName + ": [Queued] Craft " + craftItem.replace("_", " ") + " after smelting",
                            HudMessageManager.MessageType.STATUS);
                    }
                }
            }
            // The smelt handler always gets the full text, whether or not a follow-up craft was
            // queued.
            host.getCraftHandler().handleSmeltCommand(lower, mc);
            return;
        }
        // ENCHANT command
        if (enchantCmd) {
            host.stopAllTasks();
            host.debugLogChat("ROUTE: enchantCmd");
            String enchType = null;
            int enchLvl = 0;
            // The first match in this order wins. Plain "protection" is skipped when fire, blast
            // or projectile appears so the specific kinds match, and "power" is skipped when
            // "fire" appears.
            if (lower.contains("sharpness")) enchType = "sharpness";
            else if (lower.contains("smite")) enchType = "smite";
            else if (lower.contains("bane")) enchType = "bane_of_arthropods";
            else if (lower.contains("protection") && !lower.contains("fire") && !lower.contains("blast") && !lower.contains("projectile")) enchType = "protection";
            else if (lower.contains("fire protection") || lower.contains("fire prot")) enchType = "fire_protection";
            else if (lower.contains("blast protection") || lower.contains("blast prot")) enchType = "blast_protection";
            else if (lower.contains("projectile protection") || lower.contains("proj prot")) enchType = "projectile_protection";
            else if (lower.contains("efficiency")) enchType = "efficiency";
            else if (lower.contains("unbreaking")) enchType = "unbreaking";
            else if (lower.contains("mending")) enchType = "mending";
            else if (lower.contains("fortune")) enchType = "fortune";
            else if (lower.contains("silk touch") || lower.contains("silktouch")) enchType = "silk_touch";
            else if (lower.contains("fire aspect")) enchType = "fire_aspect";
            else if (lower.contains("looting")) enchType = "looting";
            else if (lower.contains("knockback")) enchType = "knockback";
            else if (lower.contains("sweeping") || lower.contains("sweep")) enchType = "sweeping_edge";
            else if (lower.contains("power") && !lower.contains("fire")) enchType = "power";
            else if (lower.contains("infinity")) enchType = "infinity";
            else if (lower.contains("flame")) enchType = "flame";
            else if (lower.contains("punch")) enchType = "punch";
            else if (lower.contains("respiration")) enchType = "respiration";
            else if (lower.contains("aqua affinity") || lower.contains("aqua_affinity")) enchType = "aqua_affinity";
            else if (lower.contains("depth strider") || lower.contains("depth_strider")) enchType = "depth_strider";
            else if (lower.contains("frost walker") || lower.contains("frost_walker")) enchType = "frost_walker";
            else if (lower.contains("thorns")) enchType = "thorns";
            else if (lower.contains("feather fall") || lower.contains("feather_falling")) enchType = "feather_falling";
            else if (lower.contains("luck of the sea") || lower.contains("luck_of_the_sea")) enchType = "luck_of_the_sea";
            else if (lower.contains("lure")) enchType = "lure";
            else if (lower.contains("loyalty")) enchType = "loyalty";
            else if (lower.contains("channeling")) enchType = "channeling";
            else if (lower.contains("riptide")) enchType = "riptide";
            else if (lower.contains("multishot")) enchType = "multishot";
            else if (lower.contains("piercing")) enchType = "piercing";
            else if (lower.contains("quick charge") || lower.contains("quick_charge")) enchType = "quick_charge";
            else if (lower.contains("density")) enchType = "density";
            else if (lower.contains("breach")) enchType = "breach";
            else if (lower.contains("swift sneak") || lower.contains("swift_sneak")) enchType = "swift_sneak";
            // The first stand-alone number from 1 to 99 is taken as the level. For example,
            // "sharpness 5" gives 5, while Roman numerals such as "v" leave the level at 0.
            Matcher elvlM = Pattern.compile("\\b([1-9]\\d?)\\b").matcher(lower);
            if (elvlM.find()) {
                enchLvl = Integer.parseInt(elvlM.group(1));
            }
            // The enchant type may still be null here; the enchanting system gets the full text
            // along with it.
            host.getTasks().getEnchantBrewSystem().startEnchanting(mc, lower, enchType, enchLvl, false);
            // Any "all" in the text selects the enchant-everything reply; the reply does not
            // change the request.
            boolean isAll = lower.contains("everything") || lower.contains("all");
            host.showSpeech(isAll ? "Let me enchant everything at the enchanting table!" : "Let me find an enchanting table!", mc);
            return;
        }
        // BREW command
        if (brewCmd) {
            host.stopAllTasks();
            host.debugLogChat("ROUTE: brewCmd");
            // Removes filler words and leaves the potion name. For example, "brew a potion of
            // swiftness please" gives "swiftness"; when nothing is left, healing is brewed.
            String potionType = lower.replaceAll("(brew|make|craft|create|me|a |an |the |some |please|nova|potion of|potions of|potions|potion)", "").trim();
            if (potionType.isEmpty()) {
                potionType = "healing";
            }
            // The admin flag is passed on, so the brewing system can act differently in admin
            // mode.
            host.getTasks().getEnchantBrewSystem().startBrewing(mc, potionType, host.getAdmin().isAdminMode());
            host.showSpeech("Time to brew some potions!", mc);
            return;
        }
        // WAYPOINT commands - save / list / delete / query / go to
        if (waypointCmd) {
            // Tasks are stopped for every waypoint sub-command, including listing and querying.
            host.stopAllTasks();
            if (saveWaypointCmd) {
                host.debugLogChat("ROUTE: saveWaypointCmd");
                String wpName = null;
                // The name is taken after the last " as ", "called " or "named ". After " as ",
                // one trailing word from the filler list is removed, so "save this spot as base
                // please" gives "base". With none of the three, the name stays null.
                if (lower.contains(" as ")) {
                    wpName = lower.substring(lower.lastIndexOf(" as ") + 4).trim();
                    wpName = wpName.replaceAll("(please|nova|now)$", "").trim();
                } else if (lower.contains("called ")) {
                    wpName = lower.substring(lower.lastIndexOf("called ") + 7).trim();
                } else if (lower.contains("named ")) {
                    wpName = lower.substring(lower.lastIndexOf("named ") + 6).trim();
                }
                // The companion's block position is used when there is a companion, otherwise the
                // player's; with neither, nothing is saved and nothing is said.
                class_2338 pos = companion != null ? companion.method_24515()
                        : mc.field_1724 != null ? mc.field_1724.method_24515() : null;
                if (pos != null) {
                    host.getTasks().getMapExploreSystem().saveWaypoint(wpName, pos, mc);
                    // World memory gets the location only for a non-empty name, even though
                    // saveWaypoint also gets null names.
                    if (wpName != null && !wpName.isEmpty()) {
                        WorldMemory.getInstance().rememberLocation(wpName, pos);
                    }
                }
            } else if (listWaypointCmd) {
                host.debugLogChat("ROUTE: listWaypointCmd");
                host.getTasks().getMapExploreSystem().listWaypoints(mc);
            } else if (deleteWaypointCmd) {
                host.debugLogChat("ROUTE: deleteWaypointCmd");
                // Removes command and filler words, then a leading "called" or "named". For
                // example, "forget the spot called farm" gives "farm".
                String wpName = lower.replaceAll("(forget|delete|remove|waypoint|spot|location|place|the|my|this|please|nova)", "").trim();
                wpName = wpName.replaceAll("^(called |named )", "").trim();
                if (!wpName.isEmpty()) {
                    host.getTasks().getMapExploreSystem().deleteWaypoint(wpName, mc);
                } else {
                    host.showSpeech("Which waypoint should I delete?", mc);
                }
            } else if (queryWaypointCmd) {
                host.debugLogChat("ROUTE: queryWaypointCmd");
                // For example, "where is my farm waypoint" gives "farm".
                String qName = lower.replaceAll("(where is|where's|how far is|how far to|distance to|the|my|our|waypoint|please|nova)", "").trim();
                if (!qName.isEmpty()) {
                    host.getTasks().getMapExploreSystem().queryWaypoint(qName, mc);
                } else {
                    host.showSpeech("Which waypoint do you want to know about?", mc);
                }
            } else if (goToWaypointCmd) {
                host.debugLogChat("ROUTE: goToWaypointCmd");
                // For example, "go back to the farm please" gives "farm" once the leading "the "
                // is removed on the next line.
                String dest = lower.replaceAll("(go to|take me to|take me|navigate to|go back to|return to|head to|walk to|please|nova)", "").trim();
                dest = dest.replaceAll("^(the |my |our )", "").trim();
                if (!dest.isEmpty()) {
                    // Coordinates are not waypoint names
                    if (!dest.matches(".*-?\\d+\\s+-?\\d+\\s+-?\\d+.*")) {
                        host.getTasks().getMapExploreSystem().goToWaypoint(dest, mc);
                    }
                } else {
                    host.showSpeech("Where should I go? Tell me the waypoint name!", mc);
                }
            }
            return;
        }
        // SIZE CHANGE command
        if (sizeChangeCmd) {
            if (companion != null) {
                // Smaller words are tested first, so a message with both "small" and "big" shrinks
                // the companion.
                boolean goSmall = lower.contains("small") || lower.contains("tiny") ||
                                  lower.contains("shrink") || lower.contains("smaller");
                boolean goBig = lower.contains("big") || lower.contains("large") ||
                                lower.contains("bigger") || lower.contains("larger");
                if (goSmall) {
                    companion.setCompanionSize(CompanionType.Size.SMALL);
                    // Each size choice is also written to the config and saved, so it lasts across
                    // sessions.
                    PriviZaClient.config.companionSizeId = "SMALL";
                    PriviZaClient.config.save();
                    host.showSpeech("Compact size! Cute and practical!", mc);
                    host.debugLogChat("SIZE: sizeChangeCmd → SMALL (Bug #109 fix)");
                } else if (goBig) {
                    companion.setCompanionSize(CompanionType.Size.NORMAL);
                    PriviZaClient.config.companionSizeId = "NORMAL";
                    PriviZaClient.config.save();
                    host.showSpeech("Full size! Looking tall!", mc);
                    host.debugLogChat("SIZE: sizeChangeCmd → NORMAL (Bug #109 fix)");
                } else {
                    // With no size word at all, the companion returns to NORMAL size.
                    companion.setCompanionSize(CompanionType.Size.NORMAL);
                    PriviZaClient.config.companionSizeId = "NORMAL";
                    PriviZaClient.config.save();
                    host.showSpeech("Back to normal size!", mc);
                    host.debugLogChat("SIZE: sizeChangeCmd → NORMAL (Bug #109 fix)");
                }
            }
            return;
        }
        // Suppress craft commands while building or fishing, except a fishing rod request while fishing
        boolean craftIsFishingRod = craftCmd && (lower.contains("fishing") || lower.contains("rod") ||
                lower.contains("pole") || lower.contains("fish rod") ||
                (host.getTasks() != null && host.getTasks().getFishingSystem().getFishingState() != 0 &&
                 (lower.contains("make one") || lower.contains("craft one") || lower.contains("make it") ||
                  lower.contains("craft it") || lower.contains("make another"))));
        // While a blueprint is being built, or fishing state is not 0, crafting is turned off for
        // this call, except a fishing-rod request during fishing. For example, "make another"
        // while fishing still crafts.
        if (craftCmd && host.getTasks() != null && (host.getTasks().getBuildingSystem().isBuildingBlueprint() ||
                (host.getTasks().getFishingSystem().getFishingState() != 0 && !craftIsFishingRod))) {
            host.debugLogChat("CRAFT_FILTER: Suppressed craft — already " +
                (host.getTasks().getBuildingSystem().isBuildingBlueprint() ? "building" : "fishing"));
            craftCmd = false;
        }
        // A time change without admin mode ends routing here with a hint to turn admin mode on.
        if (isTimeCmdNoAdmin) {
            host.debugLogChat("ROUTE: timeCmd without admin → prompting for admin mode");
            host.showSpeech("I need admin mode to change the time! Say 'admin mode' to enable.", mc);
            return;
        }
        // Crafting is skipped here when auto-gather is requested and a failed craft is on record,
        // leaving it to later handlers. The craft handler may also decline, which lets routing
        // continue.
        if (craftCmd && (!autoGatherCmd || host.getCraftHandler().getLastFailedCraftItem() == null)
                && host.getCraftHandler().handleCraftRouting(lower, mc)) {
            return;
        }
        // Nickname and describe requests phrased as questions skip these handlers and go on to
        // later ones.
        if (nicknameCmd && !isQuestion) {
            host.getChestHandler().handleNicknameChestCommand(lower, mc);
            return;
        }
        if (describeChestCmd && !isQuestion) {
            host.getChestHandler().handleDescribeChestCommand(lower, mc);
            return;
        }
        if (chestOwnershipCmd) {
            host.getChestHandler().handleChestOwnershipCommand(lower, mc);
            return;
        }
        if (returnCmd) {
            // The mission manager handles returning items and gets the companion even when it is
            // null.
            host.getMissionManager().handleReturnItemsCommand(mc, companion);
            return;
        }
        if (keepCmd) {
            NovaLogger.debugLog("ROUTE: keepCmd — disabling auto-deposit");
            // Turns auto-deposit off on the task system so gathered items stay in the companion's
            // inventory.
            host.getTasks().setAutoDepositDisabled(true);
            host.showSpeech("Got it! I'll keep everything on me.", mc);
            return;
        }
        // GUARD / PATROL command
        if (guardCmd && !isQuestion && !host.getFashionShow().isCompanionSelectionActive()) {
            boolean isPatrol = lower.contains("patrol");
            // Patrol needs a companion for its starting point; without one, a patrol request falls
            // back to plain guard mode below.
            if (isPatrol && companion != null) {
                NovaLogger.debugLog("ROUTE: patrolCmd — starting patrol guard mode");
                host.stopAllTasks();
                // Guard mode is started before the patrol, and the patrol is centered on the
                // companion's current position, with DEFENDING as the mode.
                host.getTasks().startGuardMode();
                host.getTasks().getCombatSystem().startPatrol(companion.getPos());
                host.getTasks().setMode(BehaviorMode.DEFENDING);
                companion.setStatusText("Patrolling!");
                String[] patrolSpeech = {"Patrol mode activated! I'll walk a perimeter and watch for hostiles.",
                    "On patrol! Nothing's getting past me.",
                    "I'll patrol this area. Any mob that shows up is toast!",
                    "Patrolling! I've got the perimeter covered."};
                host.showSpeech(patrolSpeech[ThreadLocalRandom.current().nextInt(patrolSpeech.length)], mc);
                return;
            }
            NovaLogger.debugLog("ROUTE: guardCmd — starting guard mode");
            host.stopAllTasks();
            // Plain guard sets DEFENDING mode and still works with no companion; only the status
            // text needs one.
            host.getTasks().startGuardMode();
            host.getTasks().setMode(BehaviorMode.DEFENDING);
            if (companion != null) {
                companion.setStatusText("On guard!");
            }
            host.showSpeech(SpeechManager.pickSpeech(SpeechManager.SPEECH_GUARD) + " Anything that comes close is dead.", mc);
            return;
        }

        // Messages that no branch above consumed go to the second half of the router with the
        // original flags, not the locals changed here.
        host.handleCommandsPart2(lower, message, mc, f);
    }
}
