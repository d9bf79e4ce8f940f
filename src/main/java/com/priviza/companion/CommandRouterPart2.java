/*
 * Routes one lowercased chat or voice command to the companion's behaviour, using boolean flags
 * precomputed in a CmdFlags object plus extra substring and regex tests on the text itself. route
 * walks a long chain of if-blocks in a fixed order, and the first block that matches acts through
 * the RouterHost and returns, so an earlier block shadows any later one for phrases both could
 * match. Several blocks test only the text and ignore the flags, such as portal lighting,
 * companion size, boats and fetch phrases, so moving a block changes which command wins for a
 * mixed sentence. Persistent choices such as gender, size, skin, personality and names are written
 * to the static PriviZaClient config and saved at once. Text that nothing claims ends in the
 * negation, greeting, filler and finally the knowledge-question handlers.
 */
package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.ai.GameKnowledge;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.crafting.CraftingRecipes;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.render.NovaSkins;
import com.priviza.render.PlayerSkinCache;
import com.priviza.sync.NovaSyncSender;
import com.priviza.tasks.TaskExecutor;
import com.priviza.tasks.systems.CraftingSystem;
import com.priviza.voice.VoiceProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1690;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Second part of the delegated command router: takes the parsed command flags and
 * dispatches eat/admin/build/craft/chest/fetch commands to the matching handlers.
 * Anything not matched falls through to greetings, filler phrases and knowledge questions.
 */
public class CommandRouterPart2 {

    /**
     * Everything route needs from its owner: the task executor, the companion entity, the speech
     * and notify outputs, the specialised command handlers, shared context, the AI brain and a
     * command sequence counter. route keeps no state of its own and goes through this interface on
     * every call.
     */
    public interface RouterHost {
        TaskExecutor getTasks();
        CompanionEntity getCompanion();
        void showSpeech(String text, class_310 mc);
        void notify(class_310 mc, String text);
        void stopAllTasks();
        void handleTextCommand(String text, class_310 mc);

        AdminCommandHandler getAdmin();
        ChestCommandHandler getChestHandler();
        CraftCommandHandler getCraftHandler();
        CombatCommandHandler getCombatHandler();
        NavigationCommandHandler getNavHandler();
        ItemCommandHandler getItemHandler();
        ActivityCommandHandler getActivityHandler();
        SocialCommandHandler getSocialHandler();
        SettingsCommandHandler getSettingsHandler();
        MissionManager getMissionManager();
        KnowledgeHandler getKnowledgeHandler();
        FashionShowManager getFashionShow();
        MiningCommandState getMiningState();
        MemoryQueueManager getMemQueue();
        ContextTracker getContext();
        AIBrain getBrain();
        VoiceProcessor getVoiceProcessor();
        /**
         * A counter of dispatched commands; the long-voice branch reads it when it asks the AI and
         * compares it again inside the callback, dropping the result if another command ran in
         * between.
         */
        AtomicInteger getCmdSeq();

        /**
         * Eats until full and returns how many items were eaten; the eat branch prints that number
         * together with the hunger level read afterwards.
         */
        int performEat();
        void saveInventory();
        void extractTrailingFeedback(String message);
        String pickSpeech(String[] options);
        void onChatMessage(String sender, String message, class_310 mc);
        /**
         * The place-block branch uses this to queue a SMELT step after placing, and then flags the
         * memory queue as processing.
         */
        void queueStep(MemoryQueueManager.MemoryStep step);
        /**
         * Remembers which block to place once the craft handler finishes an auto-craft that the
         * place-block branch started.
         */
        void setPendingPlaceBlockName(String name);
    }

    /**
     * The only dependency; handlers and task systems are fetched through it on each call instead
     * of being cached, so a host that swaps a handler takes effect on the next command.
     */
    private final RouterHost host;

    public CommandRouterPart2(RouterHost host) {
        this.host = host;
    }

    /**
     * lower is the text all matching runs against and must already be lowercase, since every
     * literal it is compared with is lowercase; message keeps the raw text for logs,
     * trailing-feedback extraction and the AI gist step. mc is dereferenced without a null check
     * in many branches, so callers must pass a live client.
     */
    public void route(String lower, String message, class_310 mc, CmdFlags f) {
        // Branches that act on the entity test this local for null first; when it is null they
        // skip the action but still return, so the command is consumed either way.
        var companion = host.getCompanion();
        // Local copies of the CmdFlags fields, made only to keep the conditions short; the admin
        // API flags further down are read straight from f instead.
        int wordCount = f.wordCount;
        boolean isQuestion = f.isQuestion, hasNegation = f.hasNegation, fromVoice = f.fromVoice;
        String namedBlueprintTarget = f.namedBlueprintTarget;
        boolean eatCmd = f.eatCmd, giveFoodCmd = f.giveFoodCmd, foodModeCmd = f.foodModeCmd, foodPrefCmd = f.foodPrefCmd;
        boolean goToCmd = f.goToCmd, goHomeCmd = f.goHomeCmd, goSurfaceCmd = f.goSurfaceCmd, sleepCmd = f.sleepCmd;
        boolean placeBlockCmd = f.placeBlockCmd, buildPortalCmd = f.buildPortalCmd, lightPortalCmd = f.lightPortalCmd, buildWitherCmd = f.buildWitherCmd;
        boolean equipCmd = f.equipCmd, genderCmd = f.genderCmd, skinChangeCmd = f.skinChangeCmd, nameChangeCmd = f.nameChangeCmd;
        boolean playerNameCmd = f.playerNameCmd, clearAreaCmd = f.clearAreaCmd, flattenCmd = f.flattenCmd;
        boolean scanCmd = f.scanCmd, attitudeCmd = f.attitudeCmd, buildBlueprintCmd = f.buildBlueprintCmd;
        boolean resumeBuildCmd = f.resumeBuildCmd;
        boolean creativeOnCmd = f.creativeOnCmd, creativeOffCmd = f.creativeOffCmd;
        boolean takeItemCmd = f.takeItemCmd, swapItemCmd = f.swapItemCmd, autoGatherCmd = f.autoGatherCmd;
        boolean shearCmd = f.shearCmd, boneMealCmd = f.boneMealCmd, potionCmd = f.potionCmd, leadCmd = f.leadCmd;
        boolean fishCmd = f.fishCmd, cobwebCmd = f.cobwebCmd, useItemCmd = f.useItemCmd, throwCmd = f.throwCmd, tillCmd = f.tillCmd;
        boolean findStructureCmd = f.findStructureCmd;
        boolean buildBaseCmd = f.buildBaseCmd, buildNamedBlueprintCmd = f.buildNamedBlueprintCmd;
        boolean storeStuffCmd = f.storeStuffCmd, storeAllCmd = f.storeAllCmd, grabFromChestCmd = f.grabFromChestCmd;
        boolean renameStructureCmd = f.renameStructureCmd, whereIsCmd = f.whereIsCmd, listBasesCmd = f.listBasesCmd;
        boolean dropOnGroundCmd = f.dropOnGroundCmd, giveCmd = f.giveCmd, woodCmd = f.woodCmd;
        boolean kitCmd = f.kitCmd, chestSearchCmd = f.chestSearchCmd, haveWeCmd = f.haveWeCmd;
        boolean putInChestCmd = f.putInChestCmd, organizeCmd = f.organizeCmd, sortPlayerInvCmd = f.sortPlayerInvCmd;
        boolean summaryCmd = f.summaryCmd, chestInfoCmd = f.chestInfoCmd, listChestsCmd = f.listChestsCmd, whatCraftCmd = f.whatCraftCmd;
        boolean faqCmd = f.faqCmd;
        boolean missionCmd = f.missionCmd, cancelMissionCmd = f.cancelMissionCmd, missionStatusCmd = f.missionStatusCmd;
        boolean goalStartCmd = f.goalStartCmd, goalStatusCmd = f.goalStatusCmd, goalSkipCmd = f.goalSkipCmd, goalCancelCmd = f.goalCancelCmd;
        
        // --- Special Commands ---
        if (eatCmd) {
            // Direct eat command — player telling Nova to eat until full
            NovaLogger.debugLog("ROUTE: eatCmd — player telling Nova to eat");
            // Hunger runs on a 0 to 20 scale, which the speech prints as n/20; at 20 nothing is
            // eaten and the full message is shown instead.
            if (host.getTasks().getFoodHungerSystem().getHungerLevel() >= 20) {
                host.showSpeech("I'm completely full! (" + host.getTasks().getFoodHungerSystem().getHungerLevel() + "/20)", mc);
            } else if (host.getTasks().getInventory().hasFood()) {
                NovaLogger.debugLog("EAT: Starting eat-until-full loop, hunger=" + host.getTasks().getFoodHungerSystem().getHungerLevel() + "/20");
                // The level is read again after performEat, so the speech shows the hunger reached
                // after eating, not the starting value.
                int eatCount = host.performEat();
                host.showSpeech("*munch munch* Ate " + eatCount + " food! (" + host.getTasks().getFoodHungerSystem().getHungerLevel() + "/20)", mc);
            } else {
                host.showSpeech("I don't have any food! Can you give me some?", mc);
            }
            return;
        }

        if (giveFoodCmd) {
            NovaLogger.debugLog("ROUTE: giveFoodCmd — player wants food from Nova");
            // Food is shared only when the total count is positive; with none the companion starts
            // hunting for food instead of refusing.
            if (host.getTasks().getInventory().getTotalFoodCount() > 0) {
                String food = host.getTasks().getInventory().getBestFoodName();
                // giveItemsByKeyword matches by keyword, so only the first word of the best food's
                // name is passed: a best food named "cooked beef" is given by the keyword
                // "cooked". If no name comes back the generic keyword "food" is tried. Exactly one
                // item is requested.
                int given = host.getTasks().giveItemsByKeyword(mc,
                        food != null ? food.split(" ")[0] : "food", 1);
                if (given > 0) {
                    host.showSpeech("Here, have some " + (food != null ? food : "food") + "!", mc);
                    // The shared-food counter is raised only when at least one item really changed
                    // hands.
                    host.getTasks().incrementFoodShared();
                } else {
                    host.showSpeech("I tried to share but couldn't hand it over!", mc);
                }
            } else {
                host.getTasks().startHuntForFood(mc);
                host.showSpeech("No food on me! Let me hunt something for you!", mc);
            }
            return;
        }

        if (foodModeCmd) {
            NovaLogger.debugLog("ROUTE: foodModeCmd");
            // Any of the four keywords selects RP mode; every other wording, including a bare
            // "food mode", falls to ADVENTURE.
            if (lower.contains("rp") || lower.contains("roleplay") || lower.contains("fancy") || lower.contains("chill")) {
                host.getTasks().getFoodHungerSystem().setFoodMode(TaskExecutor.FoodMode.RP);
                host.showSpeech("RP food mode! I'll make cookies and cake when we're chilling!", mc);
            } else {
                host.getTasks().getFoodHungerSystem().setFoodMode(TaskExecutor.FoodMode.ADVENTURE);
                host.showSpeech("Adventure food mode! Bread and cooked meat — stuff that stacks!", mc);
            }
            return;
        }

        if (foodPrefCmd) {
            NovaLogger.debugLog("ROUTE: foodPrefCmd");
            // Strips the listed filler words and keeps what is left as the preference: "nova eat
            // bread please" loses "nova", "eat" and "please" and trims to "bread". If nothing is
            // left the empty string is stored as it is.
            String pref = lower.replaceAll("(eat|when mining|at base|while exploring|for adventure|please|nova|should|you)", "").trim();
            host.getTasks().getFoodHungerSystem().setPlayerFoodPreference(pref);
            host.showSpeech("Got it! I'll prefer " + pref + " when I can!", mc);
            return;
        }

        if (goSurfaceCmd) {
            NovaLogger.debugLog("ROUTE: goSurfaceCmd — returning to surface");
            host.getTasks().getMiningSystem().returnToSurface();
            host.showSpeech("Heading back to the surface!", mc);
            return;
        }

        if (sleepCmd) {
            NovaLogger.debugLog("ROUTE: sleepCmd — delegating to AmbientSystem.commandSleep");
            // The ambient system decides whether sleeping is possible and speaks for itself, so no
            // speech is shown from here.
            host.getTasks().getAmbientSystem().commandSleep(mc, companion);
            return;
        }

        // Each admin API command first passes checkApiAdminGate; when the gate refuses, the branch
        // still returns, so an admin phrase never falls through to the ordinary handlers below.
        if (f.tpsCmd) {
            NovaLogger.debugLog("ROUTE: tpsCmd — /api/tps-history");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().speakTps(mc);
            return;
        }
        if (f.onlinePlayersCmd) {
            NovaLogger.debugLog("ROUTE: onlinePlayersCmd — /api/all-players");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().speakOnlinePlayers(mc);
            return;
        }
        if (f.serverStatusCmd) {
            NovaLogger.debugLog("ROUTE: serverStatusCmd — /api/system-status");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().speakSystemStatus(mc);
            return;
        }
        if (f.cheatAlertsCmd) {
            NovaLogger.debugLog("ROUTE: cheatAlertsCmd — /api/anticheat/alerts");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().speakCheatAlerts(mc);
            return;
        }
        if (f.despawnItemsCmd) {
            NovaLogger.debugLog("ROUTE: despawnItemsCmd — /api/admin/despawn-items");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().runDespawnItems(mc);
            return;
        }
        if (f.despawnMobsCmd) {
            NovaLogger.debugLog("ROUTE: despawnMobsCmd — /api/admin/despawn-mobs");
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().runDespawnMobs(mc);
            return;
        }
        if (f.kickApiCmd) {
            NovaLogger.debugLog("ROUTE: kickApiCmd target=" + f.apiTargetName);
            // The kick and ban targets and the reason come from fields already parsed into
            // CmdFlags; this code does not read them from the text.
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().runKickPlayer(mc, f.apiTargetName, f.apiTargetReason);
            return;
        }
        if (f.banApiCmd) {
            NovaLogger.debugLog("ROUTE: banApiCmd target=" + f.apiTargetName);
            if (host.getAdmin().checkApiAdminGate(mc)) host.getAdmin().runBanPlayer(mc, f.apiTargetName, f.apiTargetReason);
            return;
        }

        // --- Going home while tunnel/strip mining: return to the surface first ---
        if (goHomeCmd && (host.getTasks().getMiningSystem().isTunnelDigging() || host.getTasks().getMiningSystem().isStripMining())) {
            // Checked before the general navigation block, so a go-home during tunnel or strip
            // mining only starts returnToSurface; no navigation home is started in this branch.
            NovaLogger.debugLog("ROUTE: goHomeCmd while mining — returning to surface first");
            host.getTasks().getMiningSystem().returnToSurface();
            host.showSpeech("Heading back to the surface!", mc);
            return;
        }

        // --- Unified navigation ("go to me" / "go to [location]" / "go home") ---
        if (goHomeCmd || goToCmd) {
            // Both flags are passed along with the text, so the navigation handler tells "go home"
            // apart from "go to me" or "go to a named place".
            host.getNavHandler().handleNavigation(goHomeCmd, goToCmd, lower, mc);
            return;
        }

        if (placeBlockCmd) {
            NovaLogger.debugLog("ROUTE: placeBlockCmd");
            // "place a crafting table" / "place a chest" / "place a furnace"
            String blockName = CommandUtils.resolveBlockName(lower);
            // The target starts one block above the companion and moves to one block above the
            // block under the crosshair when the hit result is a block hit; the crafting-table
            // path below ignores the target.
            if (companion != null) {
                class_2338 target = host.getCompanion().method_24515().method_10084(); // Default: above the companion
                // If looking at a block, place on top of it
                if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
                    target = ((class_3965) mc.field_1765).method_17777().method_10084();
                }
                // Crafting tables take the craft handler's own path, which crafts and places in
                // one step and returns the placed position, or null when it could not be made.
                if (blockName.contains("crafting_table")) {
                    // Special case: use the craft handler's place-crafting-table logic
                    class_2338 table = host.getCraftHandler().autoCraftAndPlaceCraftingTable(mc, null);
                    if (table != null) {
                        host.showSpeech("Placed crafting table!", mc);
                    } else {
                        host.showSpeech("I need wood to make a crafting table!", mc);
                    }
                    return;
                }
                // Generic place block — check if we have it first
                boolean hasBlock = host.getTasks().hasItemByKeyword(blockName);
                // When the block is missing, the three pending settings are set before
                // handleCraftCommand runs, so that when the craft completes the craft handler
                // places the named block instead of handing it to the player.
                if (!hasBlock) {
                    // Craft it first, then place it
                    NovaLogger.debugLog("PLACE_MISSING: No " + blockName + " in inventory — auto-crafting first");
                    host.showSpeech("I don't have a " + blockName.replace("_", " ") + " — let me craft one and place it!", mc);
                    host.getCraftHandler().setPendingPlaceAfterCraft(true);
                    host.setPendingPlaceBlockName(blockName);
                    host.getCraftHandler().setPendingGiveAfterCraft(false); // Don't auto-give
                    host.getCraftHandler().handleCraftCommand("craft " + blockName, mc);
                    return;
                }
                // Only reached when the block is already in the inventory, which means the smelt
                // chain below never runs on the auto-craft path, since that path returns earlier.
                host.getTasks().getBuildingSystem().startPlaceBlock(target, blockName);
                host.showSpeech("Placing " + blockName.replace("_", " ") + "!", mc);

                // Chain: if user said "and smelt X", queue a smelt step after placing
                if (lower.contains("smelt") || lower.contains("cook")) {
                    // Smelting defaults to raw_iron, and "gold" or "copper" anywhere in the text
                    // switches it: "place a furnace and smelt gold" queues a SMELT step for
                    // raw_gold with a count of 0.
                    String smeltItem = "raw_iron"; // default
                    if (lower.contains("gold")) smeltItem = "raw_gold";
                    else if (lower.contains("copper")) smeltItem = "raw_copper";
                    host.queueStep(new CompanionManager.MemoryStep(
                            CompanionManager.StepType.SMELT, smeltItem, 0, null));
                    host.getMemQueue().setProcessing(true);
                    NovaLogger.debugLog("MEMORY: Queued smelt " + smeltItem + " after placing furnace");
                }
            }
            return;
        }

        // --- "light the portal" / "light the nether portal" ---
        if ((lower.contains("light") && lower.contains("portal")) || (lower.contains("light") && lower.contains("nether")) || (lower.contains("flint") && lower.contains("portal"))) {
            // This test looks only at the text, not at lightPortalCmd, and it comes before the
            // build-portal block, so "build and light the portal" is handled as a lighting
            // request.
            NovaLogger.debugLog("ROUTE: lightPortalCmd");
            if (companion != null && mc.field_1687 != null) {
                // Look for portal frame near the target block or companion
                class_2338 target = mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332
                        ? ((class_3965) mc.field_1765).method_17777() : host.getCompanion().method_24515();
                // Search nearby for obsidian portal frame with empty center
                class_2338 lightPos = null;
                // Scans a box of 11 by 7 by 11, which is 847 positions around the target, from dy
                // -1 up to 5. Every loop condition also checks lightPos == null, so the scan stops
                // at the first hit and the lowest dx, then dy, then dz wins.
                for (int dx = -5; dx <= 5 && lightPos == null; dx++) {
                    for (int dy = -1; dy <= 5 && lightPos == null; dy++) {
                        for (int dz = -5; dz <= 5 && lightPos == null; dz++) {
                            class_2338 p = target.method_10069(dx, dy, dz);
                            // Only positions whose block state passes method_26215 are candidates;
                            // for each, five neighbouring positions are compared against
                            // class_2246.field_10540.
                            if (mc.field_1687.method_8320(p).method_26215()) {
                                // Check if adjacent to obsidian (likely portal interior)
                                int obsCount = 0;
                                if (mc.field_1687.method_8320(p.method_10095()).method_26204() == class_2246.field_10540) obsCount++;
                                if (mc.field_1687.method_8320(p.method_10072()).method_26204() == class_2246.field_10540) obsCount++;
                                if (mc.field_1687.method_8320(p.method_10078()).method_26204() == class_2246.field_10540) obsCount++;
                                if (mc.field_1687.method_8320(p.method_10067()).method_26204() == class_2246.field_10540) obsCount++;
                                if (mc.field_1687.method_8320(p.method_10074()).method_26204() == class_2246.field_10540) obsCount++;
                                // Two or more matching neighbours are enough, so a candidate with
                                // frame blocks on one side and underneath qualifies even if the
                                // rest of the frame is not checked.
                                if (obsCount >= 2) {
                                    lightPos = p;
                                }
                            }
                        }
                    }
                }
                if (lightPos != null) {
                    // Copied into a new local because the lambda below can only capture
                    // effectively final variables.
                    class_2338 lp = lightPos;
                    // The block is set on the server world of the same dimension, found from the
                    // client world's registry key, and the write is handed to server.execute so it
                    // runs on the server thread.
                    MinecraftServer server = mc.method_1576();
                    if (server != null) {
                        class_3218 sw = server.method_3847(mc.field_1687.method_27983());
                        if (sw != null) {
                            server.execute(() -> {
                                sw.method_8501(lp, class_2246.field_10036.method_9564());
                            });
                        }
                    }
                    host.showSpeech("Portal lit! 🟣", mc);
                } else {
                    host.showSpeech("I can't find a portal frame nearby to light!", mc);
                }
            }
            return;
        }

        // --- Biome finding ("find desert", "find a forest", "where is a jungle?") ---
        if (host.getTasks() != null && host.getTasks().isBiomeFindCommand(lower)) {
            // Biome requests are recognised by the task executor's own text test and are checked
            // before findStructureCmd, so any phrase that isBiomeFindCommand accepts never reaches
            // structure finding.
            NovaLogger.debugLog("ROUTE: biomeFind → host.getTasks().findBiome()");
            host.getTasks().findBiome(lower, mc);
            return;
        }

        // --- Structure finding ("Find a Village", "find a nether fortress", "where is the nearest temple") ---
        if (findStructureCmd) {
            NovaLogger.debugLog("ROUTE: findStructureCmd → host.getTasks().findStructure()");
            // Structure search needs both the task system and a loaded client world; otherwise
            // only a spoken refusal is given.
            if (host.getTasks() != null && mc.field_1687 != null) {
                host.getTasks().findStructure(lower, mc);
            } else {
                host.showSpeech("I need to be near you to search!", mc);
            }
            return;
        }

        // --- Auto-build nether portal ---
        if (buildPortalCmd) {
            NovaLogger.debugLog("ROUTE: buildPortalCmd");
            if (companion != null) {
                // Obsidian is counted by keyword, and fewer than 14 stops the build with the count
                // that was found.
                int obsidian = host.getTasks().getInventory().countByKeyword("obsidian");
                if (obsidian < 14) {
                    host.showSpeech("I need at least 14 obsidian to build a portal! I have " + obsidian + ".", mc);
                } else {
                    // All running tasks are stopped first so the portal build does not compete
                    // with earlier work for the companion.
                    host.stopAllTasks();
                    class_2338 portalBase = host.getCompanion().method_24515();
                    // If player was looking at a block, put portal on top of it
                    if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
                        portalBase = ((class_3965) mc.field_1765).method_17777().method_10084();
                    }
                    // Standing in or on obsidian — find clear space nearby
                    if (mc.field_1687.method_8320(portalBase).method_26204() == class_2246.field_10540 ||
                        mc.field_1687.method_8320(portalBase.method_10074()).method_26204() == class_2246.field_10540) {
                        // If the base or the block under it is class_2246.field_10540, the search
                        // moves outward from distance 3 to 10 in each direction of
                        // class_2350.class_2353.field_11062, looking for a spot that passes
                        // method_26215 with a block below that passes method_26212. The nearest
                        // distance wins, and if nothing fits the original base is kept.
                        boolean foundClear = false;
                        // The break inside only leaves the direction loop; the outer loop stops
                        // through its !foundClear condition.
                        for (int r = 3; r <= 10 && !foundClear; r++) {
                            for (class_2350 d : class_2350.class_2353.field_11062) {
                                class_2338 test = portalBase.method_10079(d, r);
                                if (mc.field_1687.method_8320(test).method_26215() &&
                                    mc.field_1687.method_8320(test.method_10074()).method_26212(mc.field_1687, test.method_10074())) {
                                    portalBase = test;
                                    foundClear = true;
                                    break;
                                }
                            }
                        }
                    }
                    // The portal faces along the player's yaw, whereas the wither base below is
                    // placed from the companion's yaw.
                    class_2350 facing = CompanionEntity.dirFromYaw(mc.field_1724.method_36454());
                    host.getTasks().getBuildingSystem().startBuildPortal(portalBase, facing);
                    host.showSpeech("Building nether portal! (" + obsidian + " obsidian ready)", mc);
                }
            }
            return;
        }

        // --- Build Wither ---
        if (buildWitherCmd) {
            NovaLogger.debugLog("ROUTE: buildWitherCmd");
            if (companion != null) {
                // canBuildWither decides, and the status string from the building system is
                // appended so the player sees what is still missing.
                if (!host.getTasks().getBuildingSystem().canBuildWither()) {
                    String status = host.getTasks().getBuildingSystem().getWitherMaterialsStatus();
                    host.showSpeech("I need 4 soul sand and 3 wither skeleton skulls to spawn a wither! I have: " + status, mc);
                } else {
                    host.stopAllTasks();
                    // The wither is built 3 blocks ahead of the companion, in the direction
                    // derived from the companion's own yaw.
                    class_2338 base = host.getCompanion().method_24515()
                            .method_10079(CompanionEntity.dirFromYaw(host.getCompanion().method_36454()), 3);
                    host.getTasks().getBuildingSystem().startBuildWither(base);
                    host.showSpeech("§c§lBuilding the Wither! Stand back! ⚔💀", mc);
                }
            }
            return;
        }

        // --- Auto-equip armor/weapons from carry inventory ---
        if (equipCmd) {
            NovaLogger.debugLog("ROUTE: equipCmd — auto-equipping from carry");
            // autoEquipAll returns how many items it put on; 0 means nothing changed, which is
            // reported as already equipped.
            int count = host.getTasks().getInventory().autoEquipAll();
            if (count > 0) {
                host.showSpeech("Thanks! Geared up with " + count + " items! Let's do this!", mc);
            } else {
                host.showSpeech("Everything's already equipped — I'm good to go!", mc);
            }
            return;
        }

        // --- Gender change ---
        if (genderCmd) {
            NovaLogger.debugLog("ROUTE: genderCmd");
            // Any of "boy", "man" or "male" as a substring selects male; every other phrasing
            // selects female.
            boolean wantMale = lower.contains("boy") || lower.contains("man") || lower.contains("male");
            PriviZaClient.config.companionGender = wantMale ? "male" : "female";
            PriviZaClient.config.save();
            host.showSpeech(wantMale ? "I'm a guy now! Looking good, right?" : "I'm a girl now! How do I look?", mc);
            NovaLogger.debugLog("GENDER: Changed to " + PriviZaClient.config.companionGender);
            return;
        }

        // --- Companion selection ---
        // "change skin to [name]" / "skin of [name]" is a skin change, not a selection
        boolean skinHasTarget = lower.contains("skin to") || lower.contains("skin of");
        // A plain "change skin" opens the selection show, but when skinHasTarget is true ("change
        // skin to X", "skin of X") this trigger is vetoed and the text goes on to the
        // skinChangeCmd block further down.
        if ((lower.contains("choose") && (lower.contains("companion") || lower.contains("company") || lower.contains("skin") || lower.contains("character"))) ||
                (lower.contains("change skin") && !skinHasTarget) || lower.contains("change companion") ||
                lower.contains("change company") || lower.contains("change friend") || lower.contains("change my friend") ||
                lower.contains("change frame") || lower.contains("change my frame") || lower.contains("pick a companion")) {
            NovaLogger.debugLog("ROUTE: companionSelection");
            host.getFashionShow().startCompanionSelection(mc);
            return;
        }
        // Companion selection: confirm via various phrases
        if (host.getFashionShow().isCompanionSelectionActive() && (lower.contains("this one") || lower.contains("choose this") ||
                lower.contains("choose you") || lower.contains("i choose you") || lower.contains("select") ||
                lower.contains("i want this") || lower.equals("yes"))) {
            // Confirm phrases count only while a selection is running, and then they pick whatever
            // type is currently on show.
            host.getFashionShow().confirmCompanionSelection(mc);
            return;
        }
        // Fashion show: "next" skips to next skin
        if (host.getFashionShow().isFashionShowActive() && (lower.equals("next") || lower.contains("next one") ||
                lower.contains("show me another") || lower.contains("show another") || lower.contains("skip") || lower.equals("more"))) {
            // The fashion-show state is tested separately from the selection state; because this
            // runs before the flatten-next block, a bare "next" during a show goes to the show,
            // not to flattening.
            host.getFashionShow().advanceNext(mc);
            return;
        }
        // Fashion show: "previous" / "go back" goes to previous skin
        if (host.getFashionShow().isFashionShowActive() && (lower.contains("previous") || lower.contains("go back") ||
                lower.contains("last one") || lower.contains("before"))) {
            host.getFashionShow().advancePrevious(mc);
            return;
        }
        // Selection: "no", "cancel", "never mind", etc. → stop ("no" may appear anywhere in the phrase)
        boolean hasNoWord = lower.equals("no") || lower.startsWith("no ") || lower.endsWith(" no") ||
                lower.contains(" no ") || lower.contains(",no") || lower.contains("no,");
        // hasNoWord finds "no" as its own word or next to a comma, so "no thanks" and "ok,no"
        // match, while words such as "nova" or "know" do not, since a plain contains("no") is
        // never used.
        if (host.getFashionShow().isCompanionSelectionActive() && (lower.contains("cancel") ||
                lower.contains("never mind") || lower.contains("nevermind") ||
                lower.contains("continue") || hasNoWord || lower.contains("stop") ||
                lower.contains("forget") || lower.contains("not now") || lower.contains("leave") || lower.contains("keep"))) {
            host.getFashionShow().stopFashionShow(mc, false);
            NovaLogger.debugLog("COMPANION_SELECT: Cancelled by player");
            return;
        }

        // Direct selection by name — "Micro Drone please", "NEON please", etc.
        // During active selection, treat a colour/type name as an implicit "choose" command.
        if (host.getFashionShow().isCompanionSelectionActive()) {
            // Each CompanionType is tried in getAll order against its lowercased default name, and
            // also against its id with underscores turned into spaces when that differs from the
            // name; the first hit wins. A type with id micro_drone matches "micro drone please".
            String lowerForMatch = CompanionManager.normalizeCompanionName(lower);
            CompanionType namedType = null;
            for (CompanionType t : CompanionType.getAll()) {
                String tName = t.defaultName.toLowerCase();
                String tId = t.id.replace("_", " ");
                if (lowerForMatch.contains(tName) || (!tId.equals(tName) && lowerForMatch.contains(tId))) {
                    namedType = t; break;
                }
            }
            if (namedType != null) {
                NovaLogger.debugLog("COMPANION_SELECT: #34/#36/#94 fix — selecting '" + namedType.defaultName + "' by name");
                host.getFashionShow().confirmCompanionSelectionByType(mc, namedType);
                return;
            }
        }

        // Auto-cancel: if selection is active and player gives a DIFFERENT command, stop it
        if (host.getFashionShow().isCompanionSelectionActive()) {
            // Reached only when a selection is active and none of the selection phrases above
            // claimed the text; the show is stopped and routing carries on to the blocks below.
            host.getFashionShow().stopFashionShow(mc, false);
            NovaLogger.debugLog("COMPANION_SELECT: Auto-cancelled — player gave different command");
            // Fall through — let the command route to whatever it was meant for
        }

        // Direct selection without active show — "Nova i choose neon", "I want the small drone"
        if (!host.getFashionShow().isCompanionSelectionActive() &&
                (lower.contains("choose ") || lower.contains("i want ") || lower.contains("i'd like ") ||
                 lower.contains("switch to ") || lower.contains("select "))) {
            // Outside a show a choosing verb is required, so ordinary speech that merely mentions
            // a type name does not switch companions; when no type name matches, "i want ..."
            // continues down and may reach the fetch block.
            String lowerForMatch = CompanionManager.normalizeCompanionName(lower);
            CompanionType namedType = null;
            for (CompanionType t : CompanionType.getAll()) {
                String tName = t.defaultName.toLowerCase();
                String tId = t.id.replace("_", " ");
                if (lowerForMatch.contains(tName) || (!tId.equals(tName) && lowerForMatch.contains(tId))) {
                    namedType = t; break;
                }
            }
            if (namedType != null) {
                NovaLogger.debugLog("COMPANION_SELECT: #99 fix — direct select '" + namedType.defaultName + "' (no active show)");
                host.getFashionShow().confirmCompanionSelectionByType(mc, namedType);
                return;
            }
        }

        // Size commands — only size-specific phrases
        if (lower.contains("normal size") || lower.contains("big size") ||  lower.contains("large size") || lower.contains("player size")) {
            // Size changes apply to the entity and are stored as the Size enum's name, so the
            // choice survives a restart.
            if (companion != null) {
                host.getCompanion().setCompanionSize(CompanionType.Size.NORMAL);
                PriviZaClient.config.companionSizeId = "NORMAL";
                PriviZaClient.config.save();
                host.showSpeech("Full size! Looking tall!", mc);
            }
            return;
        }
        // "tiny" and "smaller" are bare substrings, so any sentence containing them is consumed
        // here unless an earlier block already matched it.
        if (lower.contains("small size") || lower.contains("nova size") || lower.contains("tiny") || lower.contains("smaller")) {
            if (companion != null) {
                host.getCompanion().setCompanionSize(CompanionType.Size.SMALL);
                PriviZaClient.config.companionSizeId = "SMALL";
                PriviZaClient.config.save();
                host.showSpeech("Compact size! Cute and practical!", mc);
            }
            return;
        }
        // Allay mode commands
        if (lower.contains("be an allay") || lower.contains("allay mode") ||
                lower.contains("become an allay") || lower.contains("turn into an allay")) {
            if (companion != null) {
                // The type's own default size is stored along with its id, so switching to ALLAY
                // also replaces any size chosen before.
                host.getCompanion().setCompanionType(CompanionType.ALLAY);
                PriviZaClient.config.companionTypeId = CompanionType.ALLAY.id;
                PriviZaClient.config.companionSizeId = CompanionType.ALLAY.defaultSize.name();
                PriviZaClient.config.save();
                host.showSpeech("I'm an Allay now! I can fly! \u2728", mc);
                NovaLogger.debugLog("TYPE: Changed to ALLAY (persisted to config)");
                // A static flag on the sync sender; setting it asks for the new appearance to be
                // sent again.
                NovaSyncSender.forceAppearanceSend = true;
            }
            return;
        }

        // --- Skin change — bundled names + Minecraft usernames ---
        // Handles: "skin [name]", "switch skin to [name]", "skin to [name]", "switch skin [name]"
        if (skinChangeCmd) {
            NovaLogger.debugLog("ROUTE: skinChangeCmd");
            // Reset phrases clear the configured skin username; the previous skin is evicted from
            // PlayerSkinCache only when it was a non-empty name.
            if (lower.contains("reset skin") || lower.contains("default skin") ||
                lower.contains("remove skin") || lower.contains("clear skin")) {
                // Reset skin
                String oldSkin = PriviZaClient.config.companionSkinUsername;
                PriviZaClient.config.companionSkinUsername = "";
                PriviZaClient.config.save();
                if (oldSkin != null && !oldSkin.isEmpty()) {
                    PlayerSkinCache.clearSkin(oldSkin);
                }
                host.showSpeech("Skin reset! Back to my default look!", mc);
                NovaLogger.debugLog("SKIN: Reset to default");
                NovaSyncSender.forceAppearanceSend = true;
                if (PriviZaClient.companionManager != null) {
                    PriviZaClient.companionManager.refreshFakeSkin();
                }
            } else {
                // Extract skin name — handle: "skin [name]", "skin to [name]", "switch skin to [name]"
                String skinUser = lower.replaceAll("(change skin to|change skin|switch skin to|switch skin|use skin|skin to|skin of|use|'s skin|skin|please|nova)", "").replaceAll("^(to |as )", "").trim();
                skinUser = skinUser.replace("'s", "").replace("'s", "").trim(); // possessive cleanup

                // Check bundled skins first (case-insensitive, partial match)
                String bundled = NovaSkins.fuzzyMatch(skinUser);
                if (bundled != null) {
                    String oldSkinB = PriviZaClient.config.companionSkinUsername;
                    PriviZaClient.config.companionSkinUsername = bundled;
                    PriviZaClient.config.save();
                    // The old skin is evicted from PlayerSkinCache only when it was a downloaded,
                    // non-bundled skin that differs from the new one; bundled skins are never
                    // evicted here.
                    if (oldSkinB != null && !oldSkinB.isEmpty() && !oldSkinB.equalsIgnoreCase(bundled)
                            && !NovaSkins.isBundled(oldSkinB)) {
                        PlayerSkinCache.clearSkin(oldSkinB);
                    }
                    host.showSpeech("Switching to the " + bundled.replace("-", " ") + " skin!", mc);
                    NovaLogger.debugLog("SKIN: Bundled match → " + bundled + " (raw=\"" + skinUser + "\")");
                    NovaSyncSender.forceAppearanceSend = true;
                    if (PriviZaClient.companionManager != null) {
                        PriviZaClient.companionManager.refreshFakeSkin();
                    }
                } else {
                    // Fall through to Minecraft username lookup
                    skinUser = skinUser.replaceAll("\\s+", "");
                    if (!skinUser.isEmpty() && skinUser.length() >= 2 && skinUser.length() <= 16) {
                        if (skinUser.matches("[a-zA-Z0-9_]+")) {
                            PriviZaClient.config.companionSkinUsername = skinUser;
                            PriviZaClient.config.save();
                            // requestSkin starts the download; the config already holds the name,
                            // so the download result is not awaited here.
                            PlayerSkinCache.requestSkin(skinUser);
                            host.showSpeech("Downloading " + skinUser + "'s skin! Give me a moment...", mc);
                            NovaLogger.debugLog("SKIN: Set to player '" + skinUser + "' — downloading");
                            NovaSyncSender.forceAppearanceSend = true;
                            if (PriviZaClient.companionManager != null) {
                                PriviZaClient.companionManager.refreshFakeSkin();
                            }
                        } else {
                            host.showSpeech("That doesn't look like a valid Minecraft username!", mc);
                        }
                    } else if (lower.contains("change your skin") || lower.equals("change skin")) {
                        host.showSpeech("Skin customization coming soon! For now I'm using my default look. You can say 'skin [username]' to use any player's skin!", mc);
                        NovaLogger.debugLog("SKIN: Player asked 'change your skin' — URL skin feature stub");
                    } else {
                        host.showSpeech("Tell me a Minecraft username! Like: 'skin Steve' or 'change skin to Notch'", mc);
                    }
                }
            }
            return;
        }
        // Personality change
        if (attitudeCmd) {
            NovaLogger.debugLog("ROUTE: attitudeCmd");
            // Keeps what remains after removing the phrases: "nova be more sassy please" becomes
            // "sassy". A result shorter than 2 characters is rejected before anything is saved.
            String attitude = lower.replaceAll("(nova|change your attitude to|change your personality to|change your attitude|change your personality|please|act like|act more|be more|be less|be a)", "").trim();
            if (attitude.isEmpty() || attitude.length() < 2) {
                host.showSpeech("What kind of attitude do you want? Try 'be sassy' or 'be friendly'!", mc);
                return;
            }
            String oldPersonality = PriviZaClient.config.companionPersonality;
            PriviZaClient.config.companionPersonality = attitude;
            PriviZaClient.config.save();

            host.showSpeech("Alright! I'll be more " + attitude + " from now on!", mc);
            NovaLogger.debugLog("PERSONALITY: Changed from '" + oldPersonality + "' to '" + attitude + "'");
            return;
        }
        // Name change
        if (nameChangeCmd) {
            NovaLogger.debugLog("ROUTE: nameChangeCmd");
            // Extracts the new name: "change your name to luna" leaves "luna", and the whole
            // alternative "change your name to" is removed before the shorter "change your name"
            // could match.
            String newName = lower.replaceAll("(change your name to|change name to|change your name|change name|call yourself|your name is|rename yourself|name yourself|i'll call you|ill call you|i want to call you|please|nova)", "").trim();
            // Strip leading "to "/"as " left after removing the intro phrase
            newName = newName.replaceAll("^(to |as )", "").trim();
            if (newName.isEmpty() || newName.length() < 2) {
                host.showSpeech("What do you want to call me?", mc);
                return;
            }
            // Only the first letter is capitalised because lower is already lowercase, so "mary
            // jane" becomes "Mary jane".
            newName = newName.substring(0, 1).toUpperCase() + newName.substring(1);
            String oldName = PriviZaClient.cfg().companionName;
            PriviZaClient.cfg().companionName = newName;
            PriviZaClient.config.save();
            if (companion != null) {
                // The entity's custom name is refreshed at once, with section-sign colour codes
                // around the name, so the visible tag changes without waiting for another sync.
                host.getCompanion().method_5665(class_2561.method_30163("\u00A7b\u2726 " + newName + " \u00A77[AI]"));
            }

            host.showSpeech("I was " + oldName + ", but now I'm " + newName + "! I like it!", mc);
            NovaLogger.debugLog("NAME: Changed from '" + oldName + "' to '" + newName + "'");
            return;
        }
        // Clear area (vegetation near player)
        if (clearAreaCmd) {
            NovaLogger.debugLog("ROUTE: clearAreaCmd");
            // "clear everything" / "clear trees" also clears trees; by default trees are left standing
            boolean includeTrees = lower.contains("clear everything") || lower.contains("clear trees");
            int radius = CommandUtils.parseRadiusFromCommand(lower, 25);
            if (host.getTasks() != null) {
                host.getTasks().getBuildingSystem().clearVegetation(mc, radius, includeTrees);
                host.showSpeech("Clearing vegetation in a " + radius + " block radius!", mc);
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- fill hole ---
        if ((lower.contains("fill") || lower.contains("close")) && lower.contains("hole")) {
            // Fills air in a 5 by 5 area of columns centred on the player, from one block below
            // the feet down 10 blocks, so at most 250 positions. All tasks are stopped first.
            NovaLogger.debugLog("ROUTE: fillHole");
            host.stopAllTasks();
            if (host.getTasks() != null && mc.field_1724 != null) {
                class_2338 pp = mc.field_1724.method_24515();
                int filled = 0;
                MinecraftServer fillServer = mc.method_1576();
                if (fillServer != null && mc.field_1687 != null) {
                    class_5321<class_1937> rk = mc.field_1687.method_27983();
                    class_3218 sw = fillServer.method_3847(rk);
                    if (sw != null) {
                        for (int fx = pp.method_10263() - 2; fx <= pp.method_10263() + 2; fx++) {
                            for (int fz = pp.method_10260() - 2; fz <= pp.method_10260() + 2; fz++) {
                                for (int fy = pp.method_10264() - 1; fy >= pp.method_10264() - 10; fy--) {
                                    final class_2338 fp = new class_2338(fx, fy, fz);
                                    // Air is tested on the server world at scan time and each
                                    // placement is scheduled through fillServer.execute; filled
                                    // counts the positions found empty, not placements confirmed
                                    // later.
                                    if (sw.method_8320(fp).method_26215()) {
                                        fillServer.execute(() -> sw.method_8501(fp, class_2246.field_10566.method_9564()));
                                        filled++;
                                    }
                                }
                            }
                        }
                    }
                } else if (mc.field_1687 != null) {
                    // Without a server object the same box is sent as a fill command with corners
                    // x plus or minus 2, z plus or minus 2, and y from 10 below to 1 below the
                    // feet, replacing only air.
                    int x1 = pp.method_10263() - 2, z1 = pp.method_10260() - 2, y1 = pp.method_10264() - 10;
                    int x2 = pp.method_10263() + 2, z2 = pp.method_10260() + 2, y2 = pp.method_10264() - 1;
                    host.getTasks().executeServerCommand(mc, "fill " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " minecraft:dirt replace minecraft:air");
                    filled = 25;
                }
                host.showSpeech("Filled " + filled + " blocks with dirt!", mc);
            } else {
                host.showSpeech("Not ready yet!", mc);
            }
            return;
        }

        // --- dig hole / excavate ---
        // Parses "NxMxK" dimensions; each axis is capped (50 in admin mode, 30 otherwise) and the player is told when capped.
        if ((lower.contains("dig") && lower.contains("hole")) || lower.contains("excavate")) {
            // Spelled numbers become digits so "dig a five by five by three hole" parses as 5x5x3;
            // the regex then needs three numbers joined by "x" or "by".
            String digLower = lower
                .replace("one", "1").replace("two", "2").replace("three", "3")
                .replace("four", "4").replace("five", "5").replace("six", "6")
                .replace("seven", "7").replace("eight", "8").replace("nine", "9")
                .replace("ten", "10");
            java.util.regex.Matcher holeMatcher = java.util.regex.Pattern
                .compile("(\\d+)\\s*(?:x|by)\\s*(\\d+)\\s*(?:x|by)\\s*(\\d+)")
                .matcher(digLower);
            if (holeMatcher.find()) {
                // Each dimension is capped on its own: a non-admin "dig 40x10x5" becomes 30x10x5,
                // wasClamped turns true and a HUD status line shows the original and capped sizes.
                int maxDim = host.getAdmin().isAdminMode() ? 50 : 30;
                // Clamp each dimension to the cap
                int originalW = Integer.parseInt(holeMatcher.group(1));
                int originalL = Integer.parseInt(holeMatcher.group(2));
                int originalD = Integer.parseInt(holeMatcher.group(3));
                int holeW = Math.min(originalW, maxDim);
                int holeL = Math.min(originalL, maxDim);
                int holeD = Math.min(originalD, maxDim);
                boolean wasClamped = (holeW != originalW || holeL != originalL || holeD != originalD);
                NovaLogger.debugLog("ROUTE: digHole " + holeW + "x" + holeL + "x" + holeD
                    + (wasClamped ? " (clamped from " + originalW + "x" + originalL + "x" + originalD + ")" : ""));
                host.stopAllTasks();
                if (host.getTasks() != null && mc.field_1724 != null) {
                    if (wasClamped) {
                        HudMessageManager.addHudMessage(
                            "(Capped from " + originalW + "x" + originalL + "x" + originalD
                            + " to " + holeW + "x" + holeL + "x" + holeD
                            + " — max " + maxDim + " per dimension)",
                            HudMessageManager.MessageType.STATUS);
                    }
                    class_2338 playerPos = mc.field_1724.method_24515();
                    class_2350 facing = mc.field_1724.method_5735();
                    // The hole is centred 3 blocks ahead of the player along the x and z steps of
                    // their horizontal facing. With the player at (100, 64, 200), a z step of +1
                    // and a 5x4x3 hole, the centre is (100, 203), x runs 98..102, z 201..204 and y
                    // 63 down to 61.
                    int offsetX = facing.method_10148() * 3;
                    int offsetZ = facing.method_10165() * 3;
                    int centerX = playerPos.method_10263() + offsetX;
                    int centerZ = playerPos.method_10260() + offsetZ;
                    int digX1 = centerX - holeW / 2;
                    int digZ1 = centerZ - holeL / 2;
                    int digX2 = digX1 + holeW - 1;
                    int digZ2 = digZ1 + holeL - 1;
                    int digStartY = playerPos.method_10264() - 1;
                    int digEndY = digStartY - holeD + 1;
                    // Digging reuses the flatten routine, which takes the x range, the z range,
                    // then the top and bottom y, and the mode is set to FLATTENING so the executor
                    // works it off.
                    host.getTasks().getBuildingSystem().startFlatten(digX1, digX2, digZ1, digZ2, digStartY, digEndY);
                    host.getTasks().setMode(BehaviorMode.FLATTENING);
                    if (companion != null) host.getCompanion().setStatusText("Digging " + holeW + "x" + holeL + "x" + holeD + " hole!");
                    host.showSpeech("Digging a " + holeW + " by " + holeL + " by " + holeD + " hole!", mc);
                } else {
                    host.showSpeech("Not ready yet!", mc);
                }
                return;
            }
            // No dimensions — default 4x4x4
            int holeW = 4, holeL = 4, holeD = 4;
            NovaLogger.debugLog("ROUTE: digHole default 4x4x4");
            host.stopAllTasks();
            if (host.getTasks() != null && mc.field_1724 != null) {
                class_2338 playerPos = mc.field_1724.method_24515();
                class_2350 facing = mc.field_1724.method_5735();
                int cx = playerPos.method_10263() + facing.method_10148() * 3;
                int cz = playerPos.method_10260() + facing.method_10165() * 3;
                int dx1 = cx - holeW / 2, dz1 = cz - holeL / 2;
                int dx2 = dx1 + holeW - 1, dz2 = dz1 + holeL - 1;
                int sy = playerPos.method_10264() - 1;
                int ey = sy - holeD + 1;
                host.getTasks().getBuildingSystem().startFlatten(dx1, dx2, dz1, dz2, sy, ey);
                host.getTasks().setMode(BehaviorMode.FLATTENING);
                if (companion != null) host.getCompanion().setStatusText("Digging 4x4x4 hole!");
                host.showSpeech("Digging a 4 by 4 by 4 hole in front of you!", mc);
            } else {
                host.showSpeech("Not ready yet!", mc);
            }
            return;
        }

        // --- flatten area ---
        if (flattenCmd) {
            NovaLogger.debugLog("ROUTE: flattenCmd");
            host.stopAllTasks();
            if (host.getTasks() == null) {
                host.showSpeech("I need to load the task system first.", mc);
            } else if (mc.field_1724 == null) {
                host.showSpeech("Where are you? I can't see you!", mc);
            } else {
                // Parse facing direction from player's command or current look
                // 0=North, 1=East, 2=South, 3=West
                int facingDir;
                // A direction named in the text beats the look direction; the endsWith checks let
                // "flatten 10x10 north" work without "facing" or "to the".
                if (lower.contains("facing north") || lower.contains("to the north") || lower.endsWith(" north")) facingDir = 0;
                else if (lower.contains("facing east") || lower.contains("to the east") || lower.endsWith(" east")) facingDir = 1;
                else if (lower.contains("facing south") || lower.contains("to the south") || lower.endsWith(" south")) facingDir = 2;
                else if (lower.contains("facing west") || lower.contains("to the west") || lower.endsWith(" west")) facingDir = 3;
                else {
                    // Default: face where player is looking
                    class_2350 facing = mc.field_1724.method_5735();
                    // Directions other than the four horizontal ones fall back to 2, south.
                    facingDir = switch (facing) {
                        case field_11043 -> 0; // NORTH
                        case field_11034 -> 1; // EAST
                        case field_11035 -> 2; // SOUTH
                        case field_11039 -> 3; // WEST
                        default -> 2;
                    };
                }

                // Parse dimensions: "flatten an area 5x5" or "flatten a room 8x6" or "flatten 5 by 5 quad"
                int depth = 10, width = 10; // defaults
                // "flatten 60x8" gives depth 50 and width 8 after the cap of 50; with no
                // rectangle, a single size from parseRadiusFromCommand (default 10) is used for
                // both sides.
                java.util.regex.Matcher xMatcher = java.util.regex.Pattern.compile("(\\d+)\\s*(?:x|by|X|BY)\\s*(\\d+)").matcher(lower);
                if (xMatcher.find()) {
                    depth = Math.min(Integer.parseInt(xMatcher.group(1)), 50);
                    width = Math.min(Integer.parseInt(xMatcher.group(2)), 50);
                    NovaLogger.debugLog("FLATTEN: Parsed " + depth + "x" + width + " rectangle");
                } else {
                    int size = CommandUtils.parseRadiusFromCommand(lower, 10);
                    depth = Math.min(size, 50);
                    width = Math.min(size, 50);
                }

                host.getTasks().getBuildingSystem().flattenArea(mc, depth, width, facingDir);
                // facingDir is always 0 to 3 here, so indexing this array cannot go out of range.
                String facingName = new String[]{"north", "east", "south", "west"}[facingDir];
                host.showSpeech("Flattening " + depth + " x " + width + " (facing " + facingName + "), max 5 high!", mc);
            }
            return;
        }

        // --- flatten next (extend to next section) ---
        if (lower.contains("flatten next") || lower.contains("next flatten") || lower.contains("flatten again")
                || lower.contains("next section")
                || (lower.contains("next") && lower.contains("same") && (lower.contains("flatten")
                        || (host.getTasks() != null && host.getTasks().getBuildingSystem().isFlattenActive())))
                || (lower.equals("next") && host.getTasks() != null && host.getTasks().getBuildingSystem().isFlattenActive())) {
            // A bare "next" continues flattening only while a flatten is active; the fashion-show
            // check above runs first and takes "next" while a show is running.
            NovaLogger.debugLog("ROUTE: flattenNextSection");
            if (host.getTasks() != null) {
                host.getTasks().getBuildingSystem().flattenNextSection(mc);
                host.showSpeech("Continuing to the next section!", mc);
            }
            return;
        }

        // --- Activity handlers (farming, fishing, animals, mobs, villagers, pets, decoration, maps, music) ---
        if (host.getActivityHandler().handleFarmCommand(lower, hasNegation, tillCmd, mc)) return;
        // Each activity handler returns true when it consumed the command, and the first true ends
        // routing, so a handler earlier in this chain, starting with the farming handler, gets
        // first claim on phrases that overlap.
        if (host.getActivityHandler().handleFishingCommand(lower, hasNegation, wordCount, mc)) return;
        if (host.getActivityHandler().handleAnimalFarmCommand(lower, hasNegation, mc)) return;
        if (host.getActivityHandler().handleMobFarmCommand(lower, hasNegation, mc)) return;
        if (host.getActivityHandler().handleVillagerCommand(lower, hasNegation, mc)) return;
        if (host.getActivityHandler().handlePetCareCommand(lower, hasNegation, mc)) return;
        if (host.getActivityHandler().handleDecorationCommand(lower, hasNegation, mc)) return;
        if (host.getActivityHandler().handleMapExploreCommand(lower, hasNegation, mc)) return;
        // Music is the last handler in the chain, so a phrase that both music and an activity
        // handler accept goes to the activity.
        if (host.getSocialHandler().handleMusicCommand(lower, mc)) return;

        // --- Planting seeds ---
        boolean plantCmd = !hasNegation && (lower.contains("plant ") || lower.contains("plant seeds") || lower.startsWith("plant") ||
                lower.contains("sow ") || lower.contains("sow the") || lower.contains("sow crops") || lower.contains("sow seeds") ||
                lower.contains("put seeds") || lower.contains("put down seeds") || lower.contains("place seeds") ||
                lower.contains("place the seeds") || lower.contains("grow crops") || lower.contains("grow wheat") ||
                lower.contains("grow pumpkin") || lower.contains("grow melon") || lower.contains("grow carrot") ||
                lower.contains("grow potato") || lower.contains("grow grain") || lower.contains("grow beet") ||
                lower.contains("plant grain") || lower.contains("plant hay") || lower.contains("plant spud") ||
                lower.contains("plant beet") || lower.contains("plant the field") || lower.contains("plant this field") ||
                lower.contains("sow the field") || lower.contains("seed the field") || lower.contains("seed the") ||
                lower.contains("seed this"));
        // plantCmd requires no negation; the crop defaults to wheat when the activity handler
        // cannot find one, and the radius defaults to 15.
        if (plantCmd) {
            NovaLogger.debugLog("ROUTE: plantCmd");
            if (host.getTasks() == null) {
                host.showSpeech("I need the task system first.", mc);
                return;
            }
            String cropType = host.getActivityHandler().extractCropType(lower);
            if (cropType == null) cropType = "wheat";
            int radius = CommandUtils.parseRadiusFromCommand(lower, 15);
            host.getTasks().getFarmingSystem().plantSeeds(mc, cropType, radius);
            String friendlyName = host.getActivityHandler().cropToFriendlyName(cropType);
            String seedName = host.getActivityHandler().cropToSeedItemName(cropType);
            // Only wheat gets the grass-harvesting promise; other crops remind the player to
            // supply the matching seed item.
            boolean isWheat = cropType.equals("wheat");
            String seedMsg = isWheat ? "I'll harvest grass for seeds if I run low!"
                    : "Make sure I have " + seedName + " in my inventory!";
            host.showSpeech("Planting " + friendlyName + " in a " + radius + " block radius! " + seedMsg, mc);
            return;
        }

        // --- Scan a structure into a blueprint ---
        if (scanCmd) {
            NovaLogger.debugLog("ROUTE: scanCmd");
            String blueprintName = null;
            // The name is whatever follows the last " as " or " called ", with every character
            // outside a to z, 0 to 9 and underscore turned into an underscore: "scan my house as
            // big barn" gives "big_barn". A null name leaves naming to scanStructure.
            if (lower.contains(" as ")) {
                blueprintName = lower.substring(lower.lastIndexOf(" as ") + 4).trim().replaceAll("[^a-z0-9_]", "_");
            } else if (lower.contains(" called ")) {
                blueprintName = lower.substring(lower.lastIndexOf(" called ") + 8).trim().replaceAll("[^a-z0-9_]", "_");
            }
            int radius = CommandUtils.parseRadiusFromCommand(lower, 25);
            if (host.getTasks() != null) {
                String savedName = host.getTasks().getBuildingSystem().scanStructure(mc, blueprintName, radius);
                if (savedName != null) {
                    int[] dims = host.getTasks().getLastScanDimensions();
                    String dimStr = dims != null ? dims[0] + "\u00d7" + dims[1] + "\u00d7" + dims[2] + " blocks" : "";
                    String dimSuffix = dimStr.isEmpty() ? "" : " (" + dimStr + ")";
                    host.showSpeech("Mapped and saved as '" + savedName + "'" + dimSuffix + "! I'll remember this as home.", mc);
                } else {
                    host.showSpeech("I couldn't find any player-built structure nearby to scan.", mc);
                }
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- Build a named built-in blueprint (farm, barn, bridge, wall, ...) ---
        if (buildNamedBlueprintCmd) {
            NovaLogger.debugLog("ROUTE: buildNamedBlueprintCmd → " + namedBlueprintTarget);
            if (host.getTasks() != null) {
                // Only one blueprint build may run at a time, so a second request is refused
                // instead of starting over the first.
                if (host.getTasks().getBuildingSystem().isBuildingBlueprint()) {
                    host.showSpeech("I'm already building! Let me finish.", mc);
                    return;
                }
                // The third argument is the exact-copy flag used by the saved-blueprint block
                // below; built-in blueprints always build with it set.
                boolean started = host.getTasks().getBuildingSystem().startBuildFromBlueprint(mc, namedBlueprintTarget, true);
                if (started) {
                    // The switch only supplies friendlier speech text; unknown names are spoken as
                    // they are.
                    String desc = switch (namedBlueprintTarget) {
                        case "farm" -> "a fenced crop farm with water channel";
                        case "barn" -> "an animal barn with hay bales";
                        case "bridge" -> "a bridge with fence railings";
                        case "wall" -> "a defensive wall with battlements";
                        default -> namedBlueprintTarget;
                    };
                    host.showSpeech("Building " + desc + " right here!", mc);
                } else {
                    host.showSpeech("Something went wrong loading the " + namedBlueprintTarget + " blueprint!", mc);
                }
            }
            return;
        }

        // --- Store items in a nearby chest ---
        if (storeStuffCmd) {
            NovaLogger.debugLog("ROUTE: storeStuffCmd (storeAll=" + storeAllCmd + ")");
            if (host.getTasks() != null) {
                // storeAllInChest reports a positive count when items were stored, 0 when the
                // inventory was already empty and a negative value when no chest was found; the
                // spoken distances differ between the two store modes.
                if (storeAllCmd) {
                    int stored = host.getTasks().storeAllInChest(mc);
                    if (stored > 0) {
                        host.showSpeech("Stored " + stored + " items in the chest!", mc);
                    } else if (stored == 0) {
                        host.showSpeech("My inventory is already empty!", mc);
                    } else {
                        host.showSpeech("No chest nearby! Place a chest within 10 blocks.", mc);
                    }
                } else {
                    boolean deposited = host.getTasks().depositNonEssentials(mc);
                    if (deposited) {
                        host.showSpeech("Done! I've stored the junk and kept my essentials.", mc);
                    } else {
                        host.showSpeech("No chest nearby! Place a chest within 5 blocks.", mc);
                    }
                }
            }
            return;
        }

        // --- Grab an item from nearby chests ---
        if (grabFromChestCmd) {
            NovaLogger.debugLog("ROUTE: grabFromChestCmd");
            if (host.getTasks() != null) {
                // Strips the grab verbs, then the chest and filler words: "grab some iron from the
                // chest please" becomes "iron".
                String grabItem = lower.replaceAll("(get me some|get some|grab some |grab the |grab |get me |get )", "")
                        .replaceAll("(from the chest|from chest|from my chest|please|nova)", "").trim();
                if (grabItem.isEmpty()) {
                    host.showSpeech("What should I grab from the chest?", mc);
                } else {
                    // The success and failure texts are handed over for the chest system to speak
                    // later; a false return means the request was not even submitted, so the
                    // failure is spoken now.
                    boolean submitted = host.getTasks().withdrawFromChest(mc, grabItem,
                            "Got " + grabItem.replace("_", " ") + " from the chest!",
                            "Couldn't find " + grabItem.replace("_", " ") + " in nearby chests.");
                    if (!submitted) {
                        host.showSpeech("Couldn't find " + grabItem.replace("_", " ") + " in nearby chests.", mc);
                    }
                }
            }
            return;
        }

        // --- Build the starter base ---
        if (buildBaseCmd) {
            NovaLogger.debugLog("ROUTE: buildBaseCmd");
            if (host.getTasks() != null) {
                // Cobblestone and dirt are counted together; fewer than 20 blocks refuses the
                // build, but admin mode skips the check.
                int cobble = host.getTasks().countInventoryByKeyword("cobblestone");
                int dirt = host.getTasks().countInventoryByKeyword("dirt");
                int totalBlocks = cobble + dirt;
                if (totalBlocks < 20 && !host.getAdmin().isAdminMode()) {
                    host.showSpeech("I don't have enough blocks to build! I need cobblestone or dirt. Give me some materials first!", mc);
                    NovaLogger.debugLog("BUILD: Aborted — only " + totalBlocks + " blocks (need ~200 for starter_base)");
                    return;
                }
                boolean started = host.getTasks().getBuildingSystem().startBuildFromBlueprint(mc, "starter_base", true);
                if (started) {
                    host.showSpeech("Building a base right here! Placing walls, door, bed, crafting table, furnace, and torches!", mc);
                } else {
                    host.showSpeech("Something went wrong loading the base blueprint. Try again!", mc);
                }
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- Rename a saved structure: "rename [old] to [new]" ---
        if (renameStructureCmd) {
            NovaLogger.debugLog("ROUTE: renameStructureCmd");
            if (host.getTasks() != null) {
                String oldName = null;
                String newName = null;
                // The last " to " splits old and new names, so "rename player base 1 to the barn"
                // gives old "player base 1" and new "the barn", which the title-casing below turns
                // into "The Barn".
                if (lower.contains(" to ")) {
                    int toIdx = lower.lastIndexOf(" to ");
                    newName = lower.substring(toIdx + 4).trim();
                    String before = lower.substring(0, toIdx).trim();
                    // A leading verb such as rename, call, label or name is removed from the old
                    // name so it can match the stored blueprint.
                    before = before.replaceAll("^(rename|call|label|name)\\s+", "").trim();
                    oldName = before;
                }
                if (oldName != null && !oldName.isEmpty() && newName != null && !newName.isEmpty()) {
                    // Title-case the new name
                    String[] words = newName.split("\\s+");
                    StringBuilder sb = new StringBuilder();
                    for (String w : words) {
                        if (sb.length() > 0) sb.append(" ");
                        sb.append(w.substring(0, 1).toUpperCase()).append(w.substring(1));
                    }
                    newName = sb.toString();
                    boolean renamed = host.getTasks().getBuildingSystem().renameBlueprint(oldName, newName);
                    if (renamed) {
                        host.showSpeech("Done! I've renamed '" + oldName + "' to '" + newName + "'!", mc);
                    } else {
                        String known = host.getTasks().getBuildingSystem().listBlueprintNames();
                        host.showSpeech("I don't know '" + oldName + "'. Known structures: " + (known != null ? known : "none"), mc);
                    }
                } else {
                    host.showSpeech("Say 'rename [old name] to [new name]', like: rename player base 1 to jeff's house", mc);
                }
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- "where is [place]" — named locations, then waypoints ---
        if (whereIsCmd) {
            NovaLogger.debugLog("ROUTE: whereIsCmd");
            // Removes the question prefix: "where's the mine" leaves "the mine".
            String query = lower.replaceAll("^(where is|where's|find my|find the|find our|find|locate)\\s+", "").trim();
            // An exact lookup comes first, then a substring match in either direction against each
            // remembered name; the first entry in map iteration order wins, and query takes that
            // stored key so the speech shows the remembered name.
            class_2338 loc = WorldMemory.getInstance().getLocation(query);
            if (loc == null) {
                // Partial match against remembered names
                for (Map.Entry<String, class_2338> entry : WorldMemory.getInstance().getAllNamedLocations().entrySet()) {
                    if (entry.getKey().contains(query) || query.contains(entry.getKey())) {
                        loc = entry.getValue();
                        query = entry.getKey();
                        break;
                    }
                }
            }
            if (loc != null) {
                host.showSpeech("'" + query + "' is at " + loc.method_10263() + ", " + loc.method_10264() + ", "
                        + loc.method_10260() + "! I'll head there now!", mc);
                if (host.getTasks() != null) {
                    // Adding 0.5 to x and z sends the companion to the centre of the block rather
                    // than its corner.
                    host.getTasks().startNavigateTo(loc.method_10263() + 0.5, loc.method_10264(), loc.method_10260() + 0.5);
                    if (companion != null) host.getCompanion().setStatusText("Going to " + query + "...");
                }
            } else {
                if (host.getTasks() != null) {
                    // Waypoints are matched case-insensitively in either direction; when one
                    // matches, the map-explore system answers it and routing returns without
                    // further speech.
                    Map<String, class_2338> waypoints = host.getTasks().getWaypoints();
                    class_2338 wpLoc = null;
                    String wpName = null;
                    for (Map.Entry<String, class_2338> entry : waypoints.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase(query)
                                || entry.getKey().toLowerCase().contains(query.toLowerCase())
                                || query.toLowerCase().contains(entry.getKey().toLowerCase())) {
                            wpLoc = entry.getValue();
                            wpName = entry.getKey();
                            break;
                        }
                    }
                    if (wpLoc != null) {
                        host.getTasks().getMapExploreSystem().queryWaypoint(wpName, mc);
                        return;
                    }
                }
                // listNamedLocations returns null when nothing has been memorised, which selects
                // the scan-first hint.
                String allLocs = host.getTasks().getBuildingSystem().listNamedLocations();
                if (allLocs != null) {
                    host.showSpeech("I don't know '" + query + "'. I remember: " + allLocs, mc);
                } else {
                    host.showSpeech("I haven't memorized any locations yet. Scan a structure first!", mc);
                }
            }
            return;
        }

        // --- List remembered places ---
        if (listBasesCmd) {
            NovaLogger.debugLog("ROUTE: listBasesCmd");
            String allLocs = host.getTasks() != null ? host.getTasks().getBuildingSystem().listNamedLocations() : null;
            if (allLocs != null) {
                host.showSpeech("I remember these places: " + allLocs, mc);
            } else {
                host.showSpeech("I haven't memorized any locations yet. Scan a structure to save it!", mc);
            }
            return;
        }

        // --- Build from a saved blueprint ---
        if (buildBlueprintCmd) {
            NovaLogger.debugLog("ROUTE: buildBlueprintCmd");
            // Refuses while a blueprint build is running, the same guard as the named-blueprint
            // block.
            if (host.getTasks() != null && host.getTasks().getBuildingSystem().isBuildingBlueprint()) {
                host.showSpeech("I'm already building! Let me finish.", mc);
                return;
            }
            // An AI-designed blueprint is still pending
            if (host.getTasks() != null && host.getTasks().getBuildingSystem().getGptBlueprintStartTime() > 0L) {
                // A non-zero start time means an AI design is pending; remaining is 30 seconds
                // minus the time passed, never below 1. Started 12 seconds ago it shows 18; after
                // 40 seconds it shows 1.
                long elapsed = (System.currentTimeMillis() - host.getTasks().getBuildingSystem().getGptBlueprintStartTime()) / 1000L;
                long remaining = Math.max(1L, 30L - elapsed);
                host.showSpeech("Hold on! I'm still waiting for the AI to finish designing. About " + remaining
                        + " seconds left — please don't spam builds!", mc);
                return;
            }
            // Resume passes a null name and a false exact flag, asking the building system to
            // continue the blueprint it already holds.
            if (resumeBuildCmd) {
                if (host.getTasks() != null) {
                    boolean started = host.getTasks().getBuildingSystem().startBuildFromBlueprint(mc, null, false);
                    if (started) {
                        host.showSpeech("Continuing the build!", mc);
                    } else {
                        host.showSpeech("No blueprint to resume — scan a building first!", mc);
                    }
                }
                return;
            }
            // Any exactness keyword asks for original materials, and creative mode forces exact
            // copies whatever was said; otherwise dirt is used.
            boolean exactCopy = lower.contains("exact") || lower.contains("same material") || lower.contains("same block")
                    || lower.contains("picture perfect") || lower.contains("original");
            if (host.getTasks() != null && host.getTasks().getBuildingSystem().isCreativeMode()) {
                exactCopy = true;
            }

            // Extract the blueprint name; "build house N" tolerates common voice mishears of "build"
            String bpName = null;
            // Accepts common voice mishears of "build" before "house N": "bolt house two" gives
            // house_2, and "won" is also read as 1.
            Matcher houseMatcher = Pattern.compile("(?:build|bold|bolt|mold|mould|old|billed|built|belt|rebuild|rob build|robbed)\\s+house\\s+(\\w+)",
                    Pattern.CASE_INSENSITIVE).matcher(lower);
            if (houseMatcher.find()) {
                String houseNum = houseMatcher.group(1).trim();
                houseNum = houseNum.replace("one", "1").replace("two", "2").replace("three", "3")
                        .replace("four", "4").replace("five", "5").replace("won", "1");
                bpName = "house_" + houseNum;
                NovaLogger.debugLog("BUILD_BP: Extracted house pattern → '" + bpName + "'");
            }
            if (bpName == null) {
                // The first phrase from the array that occurs is used: "build my big house please"
                // leaves "big house please", loses the trailing "please", and becomes "big_house".
                String[] tryPhrases = {"build my ", "rebuild my ", "build the ", "replicate my ", "place my "};
                for (String phrase : tryPhrases) {
                    if (lower.contains(phrase)) {
                        bpName = lower.substring(lower.indexOf(phrase) + phrase.length()).trim()
                                .replaceAll("(here|please|now|again|for me|with .*)$", "").trim()
                                .replaceAll("[^a-z0-9_]", "_");
                        break;
                    }
                }
            }
            // Only one, two and three are turned into digits here, so "build structure two" gives
            // "structure_2".
            if (bpName == null && lower.contains("structure")) {
                String afterStructure = lower.substring(lower.indexOf("structure") + 9).trim();
                afterStructure = afterStructure.replace("one", "1").replace("two", "2").replace("three", "3");
                if (!afterStructure.isEmpty()) {
                    bpName = "structure_" + afterStructure.replaceAll("[^a-z0-9_]", "_");
                }
            }
            if (bpName == null) {
                // Unlike the other extractors this keeps spaces and capitals, producing names such
                // as "Player Base 3".
                Matcher baseMatcher = Pattern.compile("(?:build|rebuild|place|construct|replicate|copy)\\s+(?:player\\s+)?base\\s+(\\w+)",
                        Pattern.CASE_INSENSITIVE).matcher(lower);
                if (baseMatcher.find()) {
                    String num = baseMatcher.group(1).replace("one", "1").replace("two", "2")
                            .replace("three", "3").replace("four", "4").replace("five", "5");
                    bpName = "Player Base " + num;
                    NovaLogger.debugLog("BUILD_BP: Matched 'Player Base' pattern → '" + bpName + "'");
                }
            }
            if (bpName == null) {
                // The last resort removes an optional use-the-AI prefix, the build verb with its
                // article, and trailing filler: "build me a castle please" becomes "castle". At
                // least 3 characters are needed.
                String preStripped = lower.replaceAll("^(use\\s+(?:ai|gpt)\\s+to\\s+|using\\s+(?:ai|gpt)\\s+)", "").trim();
                String afterBuild = preStripped.replaceAll("^(build|rebuild|construct|replicate|place)\\s+(my\\s+|the\\s+|our\\s+|me\\s+an?\\s+|me\\s+the\\s+|me\\s+some\\s+|me\\s+)?", "").trim();
                afterBuild = afterBuild.replaceAll("\\s*(here|please|now|again|for me|with .*|from gpt|using gpt|via gpt|by gpt|from ai|using ai|by ai|via ai|sabrina|nova|thanks|thank you)$", "").trim();
                if (!afterBuild.isEmpty() && afterBuild.length() >= 3) {
                    bpName = afterBuild;
                    NovaLogger.debugLog("BUILD_BP: Fallback name extraction → '" + bpName + "'");
                }
            }

            // On failure, admin mode with a name builds directly with server commands; otherwise
            // the player hears which blueprints exist.
            if (host.getTasks() != null) {
                boolean started = host.getTasks().getBuildingSystem().startBuildFromBlueprint(mc, bpName, exactCopy);
                if (started) {
                    String mat = exactCopy ? "original materials" : "dirt";
                    host.showSpeech("Building from blueprint with " + mat + "!", mc);
                } else if (host.getAdmin().isAdminMode() && bpName != null && !bpName.isEmpty()) {
                    // Admin mode: no blueprint found — build directly with server commands
                    NovaLogger.debugLog("BUILD_BP: No blueprint for '" + bpName + "' — admin auto-build");
                    // All admin builds are placed relative to the player's block position, with
                    // the front wall at pz + 1 so the player stands just outside it.
                    if (mc.field_1724 != null) {
                        class_2338 p = mc.field_1724.method_24515();
                        int px = p.method_10263();
                        int py = p.method_10264();
                        int pz = p.method_10260();
                        // Castle names must match exactly, while mansion-type words match as
                        // substrings.
                        boolean isCastle = bpName.equals("castle") || bpName.equals("fortress") || bpName.equals("fort");
                        boolean isMansion = bpName.contains("mansion") || bpName.contains("manor") || bpName.contains("palace");
                        if (isCastle) {
                            // The companion is moved to px + 12, outside the footprint that spans
                            // px - 7 to px + 7, before the walls are filled around that area.
                            if (companion != null) host.getCompanion().method_5814(px + 12, py, pz);
                            host.showSpeech("Building a castle!", mc);
                            // The outer shell is a hollow box 15 wide (px - 7 to px + 7), 8 high
                            // (py to py + 7) and 15 deep (pz + 1 to pz + 15); the next command
                            // lays a 13 by 13 floor inside it at py.
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 7) + " " + py + " " + (pz + 1) + " "
                                    + (px + 7) + " " + (py + 7) + " " + (pz + 15) + " minecraft:stone_bricks hollow");
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 6) + " " + py + " " + (pz + 2) + " "
                                    + (px + 6) + " " + py + " " + (pz + 14) + " minecraft:polished_andesite");
                            // Corner towers with slab caps
                            for (int[] corner : new int[][]{{px - 7, pz + 1}, {px + 5, pz + 1}, {px - 7, pz + 13}, {px + 5, pz + 13}}) {
                                host.getTasks().executeServerCommand(mc, "fill " + corner[0] + " " + py + " " + corner[1] + " "
                                        + (corner[0] + 2) + " " + (py + 9) + " " + (corner[1] + 2) + " minecraft:stone_bricks hollow");
                                host.getTasks().executeServerCommand(mc, "fill " + corner[0] + " " + (py + 10) + " " + corner[1] + " "
                                        + (corner[0] + 2) + " " + (py + 10) + " " + (corner[1] + 2) + " minecraft:stone_brick_slab");
                            }
                            // The roof slab layer at py + 8 sits on the 8-high walls; the air fill
                            // after it cuts a doorway 3 wide and 4 high into the front wall.
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 7) + " " + (py + 8) + " " + (pz + 1) + " "
                                    + (px + 7) + " " + (py + 8) + " " + (pz + 15) + " minecraft:stone_brick_slab");
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 1) + " " + (py + 1) + " " + (pz + 1) + " "
                                    + (px + 1) + " " + (py + 4) + " " + (pz + 1) + " minecraft:air");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px - 5) + " " + (py + 3) + " " + (pz + 8)
                                    + " minecraft:wall_torch[facing=east]");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px + 5) + " " + (py + 3) + " " + (pz + 8)
                                    + " minecraft:wall_torch[facing=west]");
                            host.getTasks().executeServerCommand(mc, "setblock " + px + " " + (py + 3) + " " + (pz + 14)
                                    + " minecraft:wall_torch[facing=north]");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px - 4) + " " + (py + 1) + " " + (pz + 13)
                                    + " minecraft:crafting_table");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px - 3) + " " + (py + 1) + " " + (pz + 13)
                                    + " minecraft:furnace[facing=north]");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px + 4) + " " + (py + 1) + " " + (pz + 13)
                                    + " minecraft:chest[facing=north]");
                            // A bed needs both halves set separately: the foot at pz + 13 and the
                            // head at pz + 14, both facing south.
                            host.getTasks().executeServerCommand(mc, "setblock " + (px + 3) + " " + (py + 1) + " " + (pz + 13)
                                    + " minecraft:red_bed[part=foot,facing=south]");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px + 3) + " " + (py + 1) + " " + (pz + 14)
                                    + " minecraft:red_bed[part=head,facing=south]");
                            host.showSpeech("Castle built! 15x15 with 4 towers and battlements.", mc);
                        } else if (!PriviZaClient.config.hasApiKey()
                                && (PriviZaClient.trialManager == null
                                || (!PriviZaClient.trialManager.hasGPTAccess() && !PriviZaClient.trialManager.isActivated()))) {
                            // No AI access — build a basic shelter
                            host.showSpeech("Building a basic shelter! (Say 'Sabrina build me a [thing]' for custom designs!)", mc);
                            // Without an API key or trial access, a shelter is built instead: a
                            // hollow cobblestone box 9 by 5 by 9 (px - 4 to px + 4, py to py + 4,
                            // pz + 1 to pz + 9), a plank floor inside, a two-high door gap at px
                            // and two wall torches.
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 4) + " " + py + " " + (pz + 1) + " "
                                    + (px + 4) + " " + (py + 4) + " " + (pz + 9) + " minecraft:cobblestone hollow");
                            host.getTasks().executeServerCommand(mc, "fill " + (px - 3) + " " + py + " " + (pz + 2) + " "
                                    + (px + 3) + " " + py + " " + (pz + 8) + " minecraft:oak_planks");
                            host.getTasks().executeServerCommand(mc, "fill " + px + " " + (py + 1) + " " + (pz + 1) + " "
                                    + px + " " + (py + 2) + " " + (pz + 1) + " minecraft:air");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px - 3) + " " + (py + 3) + " " + (pz + 5)
                                    + " minecraft:wall_torch[facing=east]");
                            host.getTasks().executeServerCommand(mc, "setblock " + (px + 3) + " " + (py + 3) + " " + (pz + 5)
                                    + " minecraft:wall_torch[facing=west]");
                        } else {
                            // A non-zero start time means an AI design request is already in
                            // flight and its callback will build; otherwise nothing was built, so
                            // the player is told and creative mode is turned off.
                            long gptStartTime = host.getTasks().getBuildingSystem().getGptBlueprintStartTime();
                            if (gptStartTime > 0L) {
                                NovaLogger.debugLog("GPT_BLUEPRINT: Async design in progress for '" + bpName + "' — waiting for GPT callback");
                            } else {
                                NovaLogger.debugLog("GPT_BLUEPRINT: No blueprint built and no GPT request queued for '" + bpName + "' — deactivating Sabrina mode");
                                host.showSpeech("Sorry, I don't know how to build a " + bpName + " yet!", mc);
                                host.getTasks().getBuildingSystem().setCreativeMode(false);
                            }
                        }
                    }
                } else {
                    // Without admin mode the failure names the missing blueprint, lists the known
                    // ones when there are any, and suggests the AI route with that name or
                    // "house".
                    String available = host.getTasks().getBuildingSystem().listBlueprintNames();
                    String msg = "I don't have a blueprint called '" + (bpName != null ? bpName : "?") + "'!";
                    if (available != null && !available.isEmpty()) {
                        msg = msg + " I have: " + available;
                    } else {
                        msg = msg + " Scan a building first with 'scan my house'.";
                    }
                    msg = msg + " Or say 'Sabrina build me a " + (bpName != null ? bpName : "house") + "' for AI-designed buildings!";
                    host.showSpeech(msg, mc);
                }
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- Creative building mode on/off ---
        if (creativeOnCmd) {
            NovaLogger.debugLog("ROUTE: creativeOnCmd");
            if (host.getTasks() != null) {
                // Creative mode is the flag the blueprint block reads to force exact copies, so
                // switching it also changes how later builds pick materials.
                host.getTasks().getBuildingSystem().setCreativeMode(true);
                host.showSpeech("Creative mode activated! I have unlimited building materials now!", mc);
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }
        if (creativeOffCmd) {
            NovaLogger.debugLog("ROUTE: creativeOffCmd");
            if (host.getTasks() != null) {
                host.getTasks().getBuildingSystem().setCreativeMode(false);
                host.showSpeech("Creative mode deactivated. Back to survival!", mc);
            } else {
                host.showSpeech("I need to load the task system first.", mc);
            }
            return;
        }

        // --- Player name ("call me X", "my name is X") ---
        if (playerNameCmd) {
            NovaLogger.debugLog("ROUTE: playerNameCmd");
            // Strips the introduction and filler: "call me alex" leaves "alex", which the loop
            // below title-cases to "Alex".
            String newName = lower.replaceAll("(call me|my name is|change my name to|change my name|i am|i'm|name me|please|nova)", "")
                    .replaceAll("^(to |as )", "").trim();
            if (newName.isEmpty() || newName.length() < 2) {
                host.showSpeech("What should I call you?", mc);
                return;
            }
            String[] words = newName.split("\\s+");
            StringBuilder sb = new StringBuilder();
            for (String word : words) {
                if (!sb.isEmpty()) sb.append(" ");
                sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1));
            }
            newName = sb.toString();
            String oldName = PriviZaClient.config.playerName;
            PriviZaClient.config.playerName = newName;
            PriviZaClient.config.save();
            // The name is stored in both the config and WorldMemory, so it persists and is also
            // available to the world memory.
            WorldMemory.getInstance().setPlayerName(newName);
            // The speech differs depending on whether a different non-empty name was set before.
            if (oldName != null && !oldName.isEmpty() && !oldName.equals(newName)) {
                host.showSpeech("Got it! I'll call you " + newName + " from now on — won't forget!", mc);
            } else {
                host.showSpeech("Nice to meet you, " + newName + "! I'll remember that forever!", mc);
            }
            NovaLogger.debugLog("PLAYER_NAME: Changed to '" + newName + "'");
            return;
        }

        // --- Take the item from the player's hand ---
        if (takeItemCmd) {
            NovaLogger.debugLog("ROUTE: takeItemCmd");
            // takeFromPlayerHand returns null or "empty", "full", "equipped:<item>",
            // "equipped:<new>:swapped:<old>" or "carry:<item>". The prefix lengths 9 and 6 are
            // stripped below, so "equipped:iron sword:swapped:stone sword" thanks for the iron
            // sword and returns the stone sword.
            String result = host.getTasks().takeFromPlayerHand(mc);
            if (result == null || result.equals("empty")) {
                host.showSpeech("You're not holding anything! Hold the item in your hand first.", mc);
            } else if (result.equals("full")) {
                host.showSpeech("My inventory is full! I can't take any more.", mc);
            } else if (result.startsWith("equipped:")) {
                String parts = result.substring(9);
                if (parts.contains(":swapped:")) {
                    String[] split = parts.split(":swapped:");
                    host.showSpeech("Thanks! Equipped " + split[0] + "! Here's your " + split[1] + " back.", mc);
                } else {
                    host.showSpeech("Thanks for the " + parts + "! Equipped and ready!", mc);
                }
            } else if (result.startsWith("carry:")) {
                host.showSpeech("Thanks! Stored " + result.substring(6) + " in my inventory!", mc);
            }
            return;
        }

        // --- Swap a piece of equipment with the one in the player's hand ---
        if (swapItemCmd) {
            NovaLogger.debugLog("ROUTE: swapItemCmd");
            String swapType = null;
            // "pickaxe" and "pick" are tested before "axe" because "pickaxe" contains "axe"; the
            // first tool word in this order decides the slot.
            if (lower.contains("sword")) swapType = "sword";
            else if (lower.contains("pickaxe") || lower.contains("pick")) swapType = "pickaxe";
            else if (lower.contains("axe")) swapType = "axe";
            else if (lower.contains("shovel")) swapType = "shovel";
            else if (lower.contains("hoe")) swapType = "hoe";
            else if (lower.contains("bow")) swapType = "bow";
            else if (lower.contains("shield")) swapType = "shield";
            else if (lower.contains("helmet")) swapType = "helmet";
            else if (lower.contains("chestplate")) swapType = "chestplate";
            else if (lower.contains("leggings")) swapType = "leggings";
            else if (lower.contains("boots")) swapType = "boots";

            // With no type named, the take-from-hand path is reused; its "full" and "carry:"
            // results produce no speech in this branch.
            if (swapType == null) {
                String result = host.getTasks().takeFromPlayerHand(mc);
                if (result == null || result.equals("empty")) {
                    host.showSpeech("Hold the item you want me to use!", mc);
                } else if (result.startsWith("equipped:")) {
                    String parts = result.substring(9);
                    if (parts.contains(":swapped:")) {
                        String[] split = parts.split(":swapped:");
                        host.showSpeech("Thanks! Swapped to " + split[0] + ". Here's your " + split[1] + " back!", mc);
                    } else {
                        host.showSpeech("Thanks for the " + parts + "! Equipped!", mc);
                    }
                }
            } else {
                // swapEquipment returns "empty_hand" or "ok:<new>:<old>", where old is "nothing"
                // when the slot was empty: "ok:diamond sword:iron sword" reports the iron sword
                // being handed back.
                String result = host.getTasks().swapEquipment(mc, swapType);
                if (result == null || "empty_hand".equals(result)) {
                    host.showSpeech("Hold the new " + swapType + " in your hand first!", mc);
                } else if (result.startsWith("ok:")) {
                    String[] parts = result.substring(3).split(":");
                    String newN = parts.length > 0 ? parts[0] : "?";
                    String oldN = parts.length > 1 ? parts[1] : "nothing";
                    if ("nothing".equals(oldN)) {
                        host.showSpeech("Thanks! Equipped " + newN + " as my " + swapType + "!", mc);
                    } else {
                        host.showSpeech("Thanks! Swapped my " + oldN + " for your " + newN + "! Here's the old one back.", mc);
                    }
                }
            }
            return;
        }

        // --- Gather the materials for the last failed craft ---
        if (autoGatherCmd) {
            // Both timestamps are set to 0 before gathering so that the craft handler's
            // missing-materials and chest-ask timers start over.
            host.getCraftHandler().setCraftMissingTimestamp(0L);
            host.getCraftHandler().setChestAskTimestamp(0L);
            String targetItem = host.getCraftHandler().getLastFailedCraftItem();
            NovaLogger.debugLog("ROUTE: autoGatherCmd — targetItem=" + targetItem);
            if (targetItem == null) {
                host.showSpeech("What should I gather? Tell me what to craft first!", mc);
                return;
            }
            // Maybe it can be chain-crafted from what's already in inventory
            List<CraftingSystem.CraftStep> chain = host.getTasks().resolveChainCraft(targetItem, 1);
            if (chain != null && chain.size() > 0) {
                NovaLogger.debugLog("AUTO_GATHER: Chain craft resolved! Executing directly instead of gathering.");
                host.showSpeech("I can make that from what I have! Crafting " + targetItem.replace("_", " ") + "!", mc);
                host.getCraftHandler().setLastFailedCraftItem(null);
                host.getCraftHandler().setLastMissingMaterials(null);
                host.getCraftHandler().handleCraftCommand("craft " + targetItem, mc);
                return;
            }
            Map<String, Integer> missingBase = host.getTasks().getMissingBaseMaterials(targetItem, 1);
            if (missingBase.isEmpty()) {
                // Nothing missing — but ingots may still need smelting from raw ore
                CraftingRecipes.CraftRecipe tr = CraftingRecipes.RECIPES.get(targetItem);
                if (tr != null) {
                    for (int ii = 0; ii < tr.ingredients.length; ii++) {
                        String ing = tr.ingredients[ii];
                        if (!ing.contains("_ingot")) continue;
                        int ingotHave = host.getTasks().getInventory().countByKeyword(ing);
                        int needed = tr.counts[ii];
                        if (ingotHave >= needed) continue;
                        String metal = ing.replace("_ingot", "");
                        int rawHave = host.getTasks().getInventory().countByKeyword("raw_" + metal);
                        if (rawHave > 0) {
                            int smeltCount = Math.min(rawHave, needed - ingotHave);
                            NovaLogger.debugLog("AUTO_GATHER: Need " + needed + "x " + ing + ", have " + ingotHave + " but "
                                    + rawHave + "x raw_" + metal + " — smelting " + smeltCount + " first");
                            host.showSpeech("I have raw " + metal + "! Smelting it into ingots first!", mc);
                            host.getTasks().getSmeltingSystem().setPendingCraftAfterSmelt(targetItem);
                            host.getCraftHandler().setLastFailedCraftItem(null);
                            host.getCraftHandler().setLastMissingMaterials(null);
                            if (PriviZaClient.companionManager != null) {
                                PriviZaClient.companionManager.handleTextCommand("smelt " + smeltCount + " raw_" + metal, mc);
                            }
                            return;
                        }
                    }
                }
                // Nothing is missing and nothing needs smelting, so the craft is retried as a
                // fresh text command through the companion manager.
                NovaLogger.debugLog("AUTO_GATHER: No base materials missing — retrying craft via text command");
                host.showSpeech("I actually have everything I need! Crafting " + targetItem.replace("_", " ") + "!", mc);
                host.getCraftHandler().setLastFailedCraftItem(null);
                host.getCraftHandler().setLastMissingMaterials(null);
                if (PriviZaClient.companionManager != null) {
                    PriviZaClient.companionManager.handleTextCommand("craft " + targetItem, mc);
                }
                return;
            }
            StringBuilder gatherDesc = new StringBuilder();
            boolean needsWood = false;
            boolean startedMining = false;
            // Wood-type materials are only flagged; others are mapped to an ore or block by
            // keyword and one extra is mined unless the material is rare, so 3 missing iron_ingot
            // become 4 iron_ore.
            for (Map.Entry<String, Integer> entry : missingBase.entrySet()) {
                String material = entry.getKey();
                int count = entry.getValue();
                if (material.contains("log") || material.contains("wood") || material.contains("plank") || material.contains("stick")) {
                    needsWood = true;
                    if (gatherDesc.length() > 0) gatherDesc.append(" + ");
                    gatherDesc.append("chopping wood for " + material.replace("_", " "));
                    continue;
                }
                String oreBlock;
                if (material.contains("diamond")) oreBlock = "diamond_ore";
                else if (material.contains("iron")) oreBlock = "iron_ore";
                else if (material.contains("gold")) oreBlock = "gold_ore";
                else if (material.contains("coal")) oreBlock = "coal_ore";
                else if (material.contains("redstone")) oreBlock = "redstone_ore";
                else if (material.contains("copper")) oreBlock = "copper_ore";
                else if (material.contains("lapis")) oreBlock = "lapis_ore";
                else if (material.contains("emerald")) oreBlock = "emerald_ore";
                else if (material.contains("cobblestone") || material.contains("stone")) oreBlock = "stone";
                else if (material.contains("sand")) oreBlock = "sand";
                else oreBlock = material;
                // Mine one extra unless it's a rare material
                boolean isRare = material.contains("diamond") || material.contains("emerald") || material.contains("netherite");
                int mineCount = count + (isRare ? 0 : 1);
                // Only the first mineable material is started
                if (!startedMining) {
                    host.getTasks().setMode(BehaviorMode.MINING);
                    host.getContext().saveContext("mine", oreBlock, mineCount);
                    host.getTasks().mineBlocksByName(oreBlock, mineCount);
                    host.getTasks().getMiningSystem().setPendingCraftAfterMine(targetItem);
                    startedMining = true;
                }
                if (gatherDesc.length() > 0) gatherDesc.append(" + ");
                gatherDesc.append("mining ").append(mineCount).append(" ").append(material.replace("_", " "));
            }
            // Wood is gathered only when no mining was started, by enabling wood mining with a
            // limit of 2 trees.
            if (needsWood && !startedMining) {
                host.getTasks().getMiningSystem().setMineWood(true);
                host.getTasks().getMiningSystem().setTreeLimit(2);
                host.getTasks().setMode(BehaviorMode.MINING);
            }
            String desc = gatherDesc.length() > 0 ? gatherDesc.toString() : "gathering materials";
            // desc is never empty here, so upper-casing its first character is always defined.
            host.showSpeech("On it! " + desc.substring(0, 1).toUpperCase() + desc.substring(1) + " so I can craft "
                    + targetItem.replace("_", " ") + "!", mc);
            return;
        }

        // --- Boats: get in ---
        if (lower.contains("boat") && (lower.contains("get in") || lower.contains("ride") || lower.contains("drive")
                || lower.contains("mount") || lower.contains("hop in"))) {
            if (companion != null) {
                // method_5765 is what the "already in a boat" reply rests on; a second mount is
                // not attempted.
                if (host.getCompanion().method_5765()) {
                    host.showSpeech("I'm already in a boat!", mc);
                } else {
                    // Searches a 10 by 3 by 10 box around the companion; the first listed boat is
                    // used, mounted directly within 3 blocks and otherwise walked to at speed 0.3.
                    class_238 box = class_238.method_30048(host.getCompanion().getPos(), 10.0, 3.0, 10.0);
                    // Only boats with a free seat
                    List<class_1690> boats = mc.field_1687.method_8390(class_1690.class, box, b -> b.method_5685().size() < 2);
                    if (!boats.isEmpty()) {
                        class_1690 boat = boats.get(0);
                        double dist = host.getCompanion().getPos().method_1022(CompanionEntity.entityPos(boat));
                        if (dist < 3.0) {
                            host.getCompanion().method_5804(boat);
                            host.showSpeech("All aboard!", mc);
                        } else {
                            host.getTasks().adventureMoveTo(companion, CompanionEntity.entityPos(boat), 0.3F, mc.field_1687);
                            host.showSpeech("On my way to the boat!", mc);
                        }
                    } else {
                        host.showSpeech("I don't see a boat nearby!", mc);
                    }
                }
            }
            return;
        }
        // --- Boats: get out ---
        if (lower.contains("boat") && (lower.contains("get out") || lower.contains("leave") || lower.contains("exit")
                || lower.contains("dismount"))) {
            // Leaving does nothing and stays silent when the companion is not riding, but the text
            // is still consumed.
            if (companion != null && host.getCompanion().method_5765()) {
                host.getCompanion().method_5848();
                host.showSpeech("Getting out!", mc);
            }
            return;
        }

        // --- Use a tool/item (shears, bone meal, potion, lead, fishing, cobweb) ---
        if (useItemCmd) {
            String itemType = null;
            // The specific item flags are tested in a fixed order; when useItemCmd is set but none
            // of them is, the command is consumed with no action.
            if (shearCmd) itemType = "shear";
            else if (boneMealCmd) itemType = "bonemeal";
            else if (potionCmd) itemType = "potion";
            else if (leadCmd) itemType = "lead";
            else if (fishCmd) itemType = "fish";
            else if (cobwebCmd) itemType = "cobweb";
            if (itemType != null) {
                // The log calls hasItemByKeyword only for diagnostics; startUseItem is called
                // whatever that result is.
                NovaLogger.debugLog("ROUTE: useItemCmd → " + itemType + " | hasItem=" + host.getTasks().hasItemByKeyword(itemType));
                host.getTasks().startUseItem(itemType, mc);
                String action = switch (itemType) {
                    case "shear" -> "Looking for something to shear!";
                    case "bonemeal" -> "Time to fertilize some crops!";
                    case "potion" -> "Bottoms up!";
                    case "lead" -> "I'll leash that animal!";
                    case "fish" -> host.pickSpeech(SpeechManager.SPEECH_FISHING);
                    case "cobweb" -> "Clearing those cobwebs!";
                    default -> "Using " + itemType + "!";
                };
                host.showSpeech(action, mc);
            }
            return;
        }

        // --- Throw a projectile (at the looked-at entity if any) ---
        if (throwCmd) {
            NovaLogger.debugLog("ROUTE: throwCmd");
            // Snowball is the default; "pearl" is tested before "egg" and snowball. The inventory
            // is counted with underscores removed from the name, so ender_pearl is counted by
            // "enderpearl".
            String projectile = "snowball";
            if (lower.contains("ender pearl") || lower.contains("pearl")) projectile = "ender_pearl";
            else if (lower.contains("egg")) projectile = "egg";
            else if (lower.contains("snowball") || lower.contains("snow ball")) projectile = "snowball";
            int count = CommandUtils.parseNumber(lower);
            if (count <= 0) count = 1;
            int have = host.getTasks().getInventory().countByKeyword(projectile.replace("_", ""));
            if (have <= 0) {
                host.showSpeech("I don't have any " + projectile.replace("_", " ") + " to throw!", mc);
                return;
            }
            // When the crosshair hits an entity, the projectile is thrown at that entity's
            // position; any other hit, or a null entity, uses the combat system's plain throw. The
            // parsed count only changes the speech.
            if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1331) {
                class_1297 target = ((class_3966) mc.field_1765).method_17782();
                if (target == null) {
                    host.getTasks().getCombatSystem().throwProjectile(mc, companion, projectile);
                } else {
                    host.getTasks().throwAtTarget(mc, companion, projectile, CompanionEntity.entityPos(target));
                }
            } else {
                host.getTasks().getCombatSystem().throwProjectile(mc, companion, projectile);
            }
            host.showSpeech(count > 1 ? "Take that! Throwing " + count + "!"
                    : projectile.contains("pearl") ? "Throwing ender pearl!" : "Catch this! \u26be", mc);
            return;
        }

        // --- Quests (goals) ---
        if (goalCancelCmd) {
            // The quest flags are tested in the order cancel, status, skip, start, so a phrase
            // that sets several of them is resolved by the first.
            NovaLogger.debugLog("ROUTE: goalCancel");
            if (host.getTasks().isExecutingGoal()) {
                host.getTasks().stopGoal(mc);
            } else {
                host.showSpeech("We don't have an active quest right now.", mc);
            }
            return;
        }
        if (goalStatusCmd) {
            NovaLogger.debugLog("ROUTE: goalStatus");
            if (host.getTasks().isExecutingGoal()) {
                String detailed = host.getTasks().getDetailedGoalStatus(mc);
                if (detailed != null) {
                    // Only the first line of the detailed status is spoken; the HUD below carries
                    // the step list.
                    String firstLine = detailed.contains("\n") ? detailed.substring(0, detailed.indexOf('\n')) : detailed;
                    host.showSpeech(firstLine, mc);
                }
                String cName = PriviZaClient.cfg().companionName;
                List<String> steps = host.getTasks().getGoalSteps();
                int idx = host.getTasks().getGoalStepIndex();
                // Progress is idx times 100 over the step count: step index 3 of 12 shows 25%.
                int pct = (int) (idx * 100.0 / steps.size());
                // Show two finished steps, the current one and up to four upcoming
                List<String> goalLines = new ArrayList<>();
                // Shows up to two finished steps, the current step and four upcoming ones: with
                // idx 3 of 12, steps 2 to 8 are listed and "...and 4 more steps" follows.
                for (int i = Math.max(0, idx - 2); i < Math.min(steps.size(), idx + 5); i++) {
                    String prefix = i < idx ? "  Done " : i == idx ? "  > " : "    ";
                    goalLines.add(prefix + (i + 1) + ". " + steps.get(i));
                }
                if (idx + 5 < steps.size()) {
                    goalLines.add("    ...and " + (steps.size() - idx - 5) + " more steps");
                }
                HudMessageManager.addHudMessages(cName + " -- " + host.getTasks().getCurrentGoalName() + " (" + pct + "%)", goalLines);
            } else {
                host.showSpeech("No active quest. Say 'let's beat the dragon' to start one!", mc);
            }
            return;
        }
        if (goalSkipCmd) {
            NovaLogger.debugLog("ROUTE: goalSkip");
            if (host.getTasks().isExecutingGoal()) {
                host.getTasks().skipGoalStep(mc);
            } else {
                host.showSpeech("No active quest to skip steps on.", mc);
            }
            return;
        }
        if (goalStartCmd) {
            NovaLogger.debugLog("ROUTE: goalStart — '" + lower + "'");
            // The quest defaults to the dragon; "wither" is tested before "netherite".
            String goalName = "dragon";
            if (lower.contains("wither")) goalName = "wither";
            else if (lower.contains("netherite")) goalName = "netherite";
            host.getTasks().startGoal(goalName, mc);
            return;
        }

        // --- Missions ---
        if (cancelMissionCmd) {
            NovaLogger.debugLog("ROUTE: cancelMission");
            host.getMissionManager().cancelMission(mc);
            return;
        }
        if (missionStatusCmd) {
            NovaLogger.debugLog("ROUTE: missionStatus");
            host.getMissionManager().showStatus(mc);
            return;
        }
        if (missionCmd) {
            NovaLogger.debugLog("ROUTE: missionCmd — '" + lower + "'");
            // Strips intent phrases and articles: "i want to make a diamond pickaxe" becomes
            // "diamond pickaxe". Fewer than 3 characters left asks what to make.
            String goal = lower.replaceAll("(i want to make|i want to craft|i want to build|let's make|lets make|let's craft|lets craft|our goal is|our mission is|mission:|we need to|help me make|i need to build|please|nova|can you|will you|could you|a |an )", "").trim();
            if (goal.isEmpty() || goal.length() < 3) {
                host.showSpeech("What do you want to make? Tell me 'I want to make a diamond pickaxe' for example!", mc);
                return;
            }
            // A known recipe chain has more than one step and a first step that is not the
            // don't-have message; its first 8 steps are shown and it is stored as a local mission,
            // which waits for "start".
            List<String> steps = GameKnowledge.decomposeGoal(goal);
            if (steps.size() > 1 && !steps.get(0).contains("I don't have")) {
                // Known recipe chain — show the plan (first 8 steps)
                String cName = PriviZaClient.cfg().companionName;
                List<String> planLines = new ArrayList<>();
                for (int i = 0; i < Math.min(steps.size(), 8); i++) {
                    planLines.add((i + 1) + ". " + steps.get(i));
                }
                if (steps.size() > 8) {
                    planLines.add("...and " + (steps.size() - 8) + " more steps");
                }
                planLines.add("Say 'start' to begin, or 'mission status' to check progress!");
                HudMessageManager.addHudMessages(cName + ": Here's the plan to " + goal + ":", planLines);
                host.getMissionManager().setLocalMission(goal, steps);
                return;
            }
            // Without preparation words, an unknown goal is handed to the mission manager as a
            // full mission.
            if (!lower.contains("prepare") && !lower.contains("get ready") && !lower.contains("prep for")) {
                host.getMissionManager().startMission(goal, mc);
                return;
            }
            // Preparing for a dimension — show its checklist
            String dim = "overworld";
            if (lower.contains("nether")) dim = "nether";
            else if (lower.contains("end")) dim = "end";
            List<String> prepList = GameKnowledge.getDimensionPrepList(dim);
            String dName = PriviZaClient.cfg().companionName;
            List<String> prepLines = new ArrayList<>();
            for (String item : prepList) {
                prepLines.add("  " + item);
            }
            HudMessageManager.addHudMessages(dName + ": Checklist for the " + dim + ":", prepLines);
            NovaLogger.debugLog("GOAL_PLAN: Dimension prep for " + dim);
            return;
        }

        if (faqCmd) {
            NovaLogger.debugLog("ROUTE: faqCmd");
            host.getSocialHandler().handleFaqCommand(lower, mc);
            return;
        }

        // --- Chest and inventory queries ---
        if (chestSearchCmd && !isQuestion) {
            NovaLogger.debugLog("ROUTE: chestSearchCmd");
            host.getChestHandler().handleChestSearchCommand(lower, mc);
            return;
        }
        if (haveWeCmd) {
            NovaLogger.debugLog("ROUTE: haveWeCmd");
            host.getChestHandler().handleHaveWeCommand(lower, mc);
            return;
        }
        if (putInChestCmd) {
            NovaLogger.debugLog("ROUTE: putInChestCmd");
            // Putting items away and organising stop all tasks first so the chest work is not
            // interrupted by an earlier task.
            host.stopAllTasks();
            host.getChestHandler().handlePutInChestCommand(lower, mc);
            return;
        }
        if (organizeCmd) {
            NovaLogger.debugLog("ROUTE: organizeCmd");
            host.stopAllTasks();
            host.getChestHandler().handleOrganizeCommand(mc);
            return;
        }
        if (sortPlayerInvCmd) {
            NovaLogger.debugLog("ROUTE: sortPlayerInvCmd");
            host.getSocialHandler().handleSortPlayerInventoryCommand(mc);
            return;
        }
        if (summaryCmd) {
            NovaLogger.debugLog("ROUTE: summaryCmd");
            host.getSocialHandler().handleSummaryCommand(mc);
            return;
        }
        if (chestInfoCmd) {
            NovaLogger.debugLog("ROUTE: chestInfoCmd");
            host.getChestHandler().handleChestInfoCommand(lower, mc);
            return;
        }
        if (listChestsCmd) {
            NovaLogger.debugLog("ROUTE: listChestsCmd");
            host.getChestHandler().handleListChestsCommand(mc);
            return;
        }
        if (whatCraftCmd) {
            NovaLogger.debugLog("ROUTE: whatCraftCmd");
            host.getCraftHandler().handleWhatCanICraftCommand(mc);
            return;
        }

        // --- Kit equipment: scan player outfit OR equip a kit ---
        // "save"/"scan" captures the player's worn outfit; otherwise the kit is equipped
        // (singleplayer gets admin rights for the equip).
        if (kitCmd) {
            // "save" or "scan" records the player's worn outfit as a kit; otherwise the kit is
            // equipped, with the third argument true in singleplayer and false in multiplayer.
            // Each path chooses mining, fighting or default the same way.
            boolean isSingleplayer = mc != null && mc.method_1542();
            if (lower.contains("save") || lower.contains("scan")) {
            NovaLogger.debugLog("ROUTE: kitCmd — scan/save kit");
            String kitName = "default";
            if (lower.contains("mining")) kitName = "mining";
            else if (lower.contains("fighting") || lower.contains("combat")) kitName = "fighting";
            host.getTasks().getInventoryUtilsSystem().scanPlayerKit(mc, kitName);
        } else if (isSingleplayer) {
            NovaLogger.debugLog("ROUTE: kitCmd — singleplayer one-shot admin granted for kit equip");
            String kitName = "default";
            if (lower.contains("mining")) kitName = "mining";
            else if (lower.contains("fighting") || lower.contains("combat")) kitName = "fighting";
            host.showSpeech("Equipping " + kitName + " kit!", mc);
            host.getTasks().getInventoryUtilsSystem().equipPlayerKit(mc, kitName, true);
        } else {
            NovaLogger.debugLog("ROUTE: kitCmd (non-admin, multiplayer)");
            String kitName = "default";
            if (lower.contains("mining")) kitName = "mining";
            else if (lower.contains("fighting") || lower.contains("combat")) kitName = "fighting";
            host.showSpeech("Equipping your kit from my inventory!", mc);
            host.getTasks().getInventoryUtilsSystem().equipPlayerKit(mc, kitName, false);
        }
            return;
        }

        // --- Drop items on the ground ---
        if (dropOnGroundCmd) {
            host.stopAllTasks();
            // Drop-all wording empties everything; otherwise the block name is resolved from the
            // text without "drop ", and with no number the count is Integer.MAX_VALUE, meaning all
            // of that item.
            boolean isDropAll = lower.contains("everything") || lower.contains("drop all") || lower.contains("inventory")
                    || lower.contains("dump your") || lower.contains("empty your");
            int dropped;
            if (isDropAll) {
                dropped = host.getTasks().dropAllOnGround(mc);
            } else {
                // Drop a specific block type
                String blockName = CommandUtils.resolveBlockName(lower.replace("drop ", ""));
                int count = CommandUtils.parseNumber(lower);
                dropped = host.getTasks().dropItemsOnGround(mc, blockName, count > 0 ? count : Integer.MAX_VALUE);
            }
            if (dropped > 0) {
                host.showSpeech("Dropped " + dropped + " items on the ground!", mc);
                // The inventory is saved only when something was actually dropped.
                host.saveInventory();
            } else {
                host.showSpeech("My inventory is empty — nothing to drop!", mc);
            }
            return;
        }

        // --- "Give me X" = transfer from companion's inventory OR fetch new items ---
        if (giveCmd) {
            host.stopAllTasks();

            // Tool/weapon requests go straight to the give handler
            boolean isToolRequest = lower.contains("pickaxe") || lower.contains("pick axe") || lower.contains("sword")
                    || lower.contains("shovel") || lower.contains("spade") || lower.contains("hoe")
                    || lower.contains("shield") || lower.contains("bow") || lower.contains("arrow")
                    || (lower.contains("axe") && !lower.contains("pickaxe") && !lower.contains("pick axe"));
            // "axe" counts as a tool only when it is not part of "pickaxe"; every tool request
            // goes straight to the give handler without the inventory counting below.
            if (isToolRequest) {
                host.getItemHandler().handleGiveCommand(lower, mc);
                return;
            }

            // Check if they want ALL items (transfer full inventory)
            if (lower.contains("all") || lower.contains("everything") || lower.contains("inventory")) {
                host.getItemHandler().handleGiveCommand(lower, mc);
                return;
            }

            // Check if they're referencing the last thing crafted ("give me the [item] you made")
            if (host.getCraftHandler().getLastCraftedItemName() != null &&
                    (lower.contains("the " + host.getCraftHandler().getLastCraftedItemName()) ||
                     lower.contains("what you made") || lower.contains("the item") || lower.contains("the thing"))) {
                // Refers to the last crafted item and gives all of it by keyword, then saves the
                // inventory.
                int transferred = host.getTasks().giveItemsByKeyword(mc, host.getCraftHandler().getLastCraftedItemName(), Integer.MAX_VALUE);
                if (transferred > 0) {
                    host.showSpeech("Here you go! Here's the " + host.getCraftHandler().getLastCraftedItemName().replace("_", " ") + " I just made!", mc);
                    host.saveInventory();
                } else {
                    host.showSpeech("I don't have the " + host.getCraftHandler().getLastCraftedItemName().replace("_", " ") + " in my carry inventory.", mc);
                }
                return;
            }

            // Check how much of what's requested is already in Nova's inventory
            int count = CommandUtils.parseNumber(lower);
            String blockName = CommandUtils.resolveBlockName(lower);
            if (blockName != null && !blockName.isEmpty()) {
                host.getContext().setLastMentionedItem(blockName);
                host.getContext().setLastMentionedAction("give");
                host.getContext().setLastMentionedTick(host.getTasks().getGlobalTick());
            }
            int inInventory = 0;
            // Adds up the stack sizes whose lowercased item name contains blockName: for "give me
            // 10 torches" with 4 in the inventory, 4 are given and 6 are mined.
            for (int i = 0; i < host.getTasks().getInventory().size(); i++) {
                class_1799 s = host.getTasks().getInventory().getStack(i);
                if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains(blockName)) {
                    inInventory += s.method_7947();
                }
            }

            // With no number, count is 0 and neither of the first two branches runs, so the
            // request always becomes a fetch below.
            if (inInventory >= count && count > 0) {
                // Have enough — just hand it over
                host.getItemHandler().handleGiveCommand(lower, mc);
                return;
            } else if (inInventory > 0 && count > 0) {
                // Have some but not enough — give what we have, fetch/mine the rest
                int gave = host.getTasks().giveItemsByKeyword(mc, blockName, inInventory);
                int remaining = count - gave;
                host.saveInventory();
                host.getItemHandler().setDeliveryCount(remaining);
                host.getItemHandler().setLastDeliveryRequest(lower);
                // Special case: if the item is wool-related, shear sheep for wool
                if (blockName.contains("wool")) {
                    NovaLogger.debugLog("FETCH_WOOL: Gave " + gave + " wool, shearing sheep for " + remaining + " more");
                    host.stopAllTasks();
                    host.getTasks().getAnimalFarmingSystem().startAnimalFarming(mc, "shear", "sheep");
                    host.getTasks().setMode(BehaviorMode.FARMING);
                    host.getItemHandler().setDeliveringToPlayer(true);
                    host.showSpeech("Gave you " + gave + " wool! Shearing sheep for " + remaining + " more!", mc);
                } else {
                    host.showSpeech("Gave you " + gave + ", mining " + remaining + " more!", mc);
                    host.getTasks().mineBlocksByName(CommandUtils.resolveMineable(blockName, host.getMiningState().silkTouchRequested), remaining);
                    host.getTasks().setMode(BehaviorMode.MINING);
                    host.getItemHandler().setDeliveringToPlayer(true);
                }
                return;
            }

            // Nothing in inventory — treat it as a fetch request
            host.getItemHandler().setDeliveryCount(count > 0 ? count : 0);
            host.getItemHandler().setLastDeliveryRequest(lower);
            host.getItemHandler().handleFetchCommand(lower, mc);
            return;
        }

        // --- Command switching: "leave the X and get Y" / "forget the X, go get Y" ---
        // This catches mid-task switches like "leave the wood and go get diamonds"
        {
            // Catches task switches such as "leave the wood and go get diamonds": the word after
            // the get-verb, here "diamonds", is resolved as "get diamonds" and mined with a count
            // of 0 after all tasks stop.
            java.util.regex.Matcher switchMatcher = java.util.regex.Pattern
                    .compile("(?:leave|forget|skip|ignore|drop)\\s+(?:the\\s+)?\\w+\\s+(?:and\\s+)?(?:get|mine|dig|find|go get|go mine|go find)\\s+(?:the\\s+|some\\s+|me\\s+)?(\\w+)")
                    .matcher(lower);
            if (switchMatcher.find()) {
                String targetItem = switchMatcher.group(1);
                NovaLogger.debugLog("COMMAND_SWITCH: 'leave X get Y' pattern → mining " + targetItem);
                host.stopAllTasks();
                String blockName = CommandUtils.resolveBlockName("get " + targetItem);
                String mineableName = CommandUtils.resolveMineable(blockName, host.getMiningState().silkTouchRequested);
                host.getContext().saveContext("mine", mineableName, 0);
                host.getTasks().mineBlocksByName(mineableName, 0);
                host.getTasks().setMode(BehaviorMode.MINING);
                host.getItemHandler().setDeliveringToPlayer(true);
                host.getItemHandler().setDeliveryCount(0);
                host.getItemHandler().setLastDeliveryRequest(lower);
                host.showSpeech("Okay, switching! Going to get " + targetItem + "!", mc);
                return;
            }
        }

        // --- "Bring me that" / "bring me this" = bring the named item or the targeted block ---
        if (lower.contains("bring me that") || lower.contains("bring me this") || lower.contains("bring that") || lower.contains("bring this") ||
                lower.contains("get me that") || lower.contains("get me this") || lower.contains("go get that") || lower.contains("go get this")) {
            // A word after "that" or "this" names the item unless it is a generic word such as
            // one, thing, block, stuff or item; a null namedItem lets the handler use the targeted
            // block instead.
            host.stopAllTasks();
            // Check if they named a specific item: "bring me that diorite", "get me that stone"
            java.util.regex.Matcher itemAfterTarget = java.util.regex.Pattern
                    .compile("(?:that|this)\\s+(\\w+)").matcher(lower);
            String namedItem = null;
            if (itemAfterTarget.find()) {
                String candidate = itemAfterTarget.group(1);
                if (!candidate.equals("one") && !candidate.equals("thing") &&
                        !candidate.equals("block") && !candidate.equals("stuff") && !candidate.equals("item")) {
                    namedItem = candidate;
                    host.getContext().setLastMentionedItem(candidate);
                    host.getContext().setLastMentionedTick(host.getTasks().getGlobalTick());
                }
            }
            host.getItemHandler().handleBringTargetCommand(mc, namedItem);
            return;
        }

        // --- "bring me ten oak logs" / "get me some cobblestone" / "go get me iron ore" ---
        if (lower.contains("bring me") || lower.contains("get me") || lower.contains("go get") || lower.contains("fetch") ||
                lower.contains("grab me") || lower.contains("mine me") || lower.contains("find me") || lower.contains("find some") ||
                lower.contains("look for") || lower.contains("search for") || lower.contains("i want ") || lower.contains("i need ") ||
                lower.contains("gave me") || lower.contains("go and find")) {
            // These phrases are broad and include "i want " and "i need "; they only get here
            // because no earlier block, including direct companion selection, claimed the text.
            NovaLogger.debugLog("ROUTE: fetch command matched for '" + lower + "'");
            host.stopAllTasks();
            int count = CommandUtils.parseNumber(lower);
            host.getItemHandler().setDeliveryCount(count > 0 ? count : 0);
            host.getItemHandler().setLastDeliveryRequest(lower);
            host.getItemHandler().handleFetchCommand(lower, mc);
            return;
        }

        // --- Bare "bring" / "deliver" — come to the player and wait for what to give ---
        if (lower.contains("bring") || lower.contains("deliver")) {
            // A bare bring or deliver moves the companion to 2 blocks along x from the player when
            // it is more than 5 blocks away, then waits for the item to be named.
            host.stopAllTasks();
            if (companion != null && mc.field_1724 != null) {
                double dist = host.getCompanion().getPos().method_1022(CompanionEntity.entityPos(mc.field_1724));
                if (dist > 5.0) {
                    host.getCompanion().method_5814(mc.field_1724.method_23317() + 2.0, mc.field_1724.method_23318(), mc.field_1724.method_23321());
                }
            }
            host.showSpeech("I'm here! Tell me what to give you.", mc);
            return;
        }

        // --- "Wait here" / "stay" — stop moving and wait for further orders ---
        if (lower.contains("stay") || lower.contains("wait here") ||
                lower.contains("stop following") || lower.contains("stand by")) {
            host.stopAllTasks();
            // Staying is set after stopAllTasks so the stop does not undo it;
            // extractTrailingFeedback then gets the original message text.
            host.getTasks().setStaying(true);
            if (companion != null) host.getCompanion().setStatusText("Staying put!");
            host.showSpeech("Okay, I'll wait right here!", mc);
            host.extractTrailingFeedback(message);
            return;
        }

        // --- "Come back" / "follow me" / "come here" / "come with me" = return to player ---
        if (!hasNegation && !lower.contains("portal") && !lower.contains("light") &&
                (lower.contains("follow me") || lower.contains("come here") ||
                        lower.contains("come with me") || lower.contains("come to me") ||
                        lower.contains("come back") || lower.contains("comeback") ||
                        lower.equals("come") || lower.equals("return"))) {
            // Follow needs no negation and no portal or light words, and also clears any combat
            // target so the companion does not keep fighting on its way back.
            host.stopAllTasks();
            host.getTasks().clearCombatTarget(); // Stop any combat mid-navigation
            host.showSpeech(host.pickSpeech(SpeechManager.SPEECH_FOLLOW), mc);
            OnboardingFlow.onFollowRouted();
            host.extractTrailingFeedback(message);
            return;
        }

        if (woodCmd) {
            // Wood commands come this late, so any block above that matches a wood phrase takes it
            // first.
            host.getActivityHandler().handleWoodCommand(lower, mc);
            return;
        }

        // Catch longer feedback/bug report messages about the code or server side
        boolean isClaudeFeedback = wordCount > 8 && (lower.contains("claude") || lower.contains("programming")
                || lower.contains("code") || lower.contains("server side") || lower.contains("server stuff")
                || lower.contains("continuation") || lower.contains("previous message"));
        // Messages longer than 8 words that mention code, programming or server topics are only
        // acknowledged and logged, without any action.
        if (isClaudeFeedback) {
            NovaLogger.debugLog("CLAUDE_FEEDBACK: Acknowledged: '" + message + "'");
            host.showSpeech("I'll pass that on to Claude!", mc);
            return;
        }

        // Long voice input: ask the AI for the gist and re-route a short command if one comes back
        if (fromVoice && wordCount > 12) {
            // Voice input over 12 words is sent to the AI for its gist; a HUD status line shows at
            // once because the answer arrives asynchronously.
            NovaLogger.debugLog("GPT_GIST: Long voice input (" + wordCount + " words), asking GPT for gist: '" + message + "'");
            HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Hmm, let me think about what you mean...",
                    HudMessageManager.MessageType.STATUS);
            String originalMessage = message;
            // The sequence value at dispatch is captured; the callback runs on the client thread
            // through mc.execute and drops the result if the counter has moved since.
            int dispatchSeqGist = host.getCmdSeq().get();
            host.getBrain().extractVoiceGist(message, gistResult -> mc.execute(() -> {
                // A newer command already ran — drop this result
                if (host.getCmdSeq().get() != dispatchSeqGist) {
                    NovaLogger.debugLog("GPT_GIST: Discarding stale gist (seq " + dispatchSeqGist + " vs current "
                            + host.getCmdSeq().get() + ") — new command already ran");
                    return;
                }
                NovaLogger.debugLog("GPT_GIST_RESULT: '" + gistResult + "' for input '" + originalMessage + "'");
                // A "COMMAND:" answer loses its 8-character prefix and is re-dispatched as chat
                // from the player with the voice flag set around the call, then cleared; a
                // "FEEDBACK:" answer loses 9 characters and only a short HUD note follows.
                if (gistResult != null && gistResult.startsWith("COMMAND:")) {
                    String shortCmd = gistResult.substring(8).trim();
                    NovaLogger.debugLog("GPT_GIST: Extracted command: '" + shortCmd + "' — re-routing");
                    host.showSpeech("Got it! " + shortCmd, mc);
                    host.getVoiceProcessor().setLastInputWasVoice(true);
                    if (mc.field_1724 != null) {
                        host.onChatMessage(mc.field_1724.method_7334().name(), shortCmd, mc);
                    }
                    host.getVoiceProcessor().setLastInputWasVoice(false);
                } else {
                    String summary = gistResult != null && gistResult.startsWith("FEEDBACK:")
                            ? gistResult.substring(9).trim() : "your feedback";
                    NovaLogger.debugLog("GPT_GIST: Feedback detected: '" + summary + "'");
                    HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Noted!",
                            HudMessageManager.MessageType.STATUS, 3000L);
                }
            }));
            return;
        }

        // Negation — "Don't bring me more [item]", "Don't give me that": stop tasks and acknowledge.
        // "Not come"/"not follow"... is usually a voice mishear of "Nova ..." — re-route it as a command.
        if (hasNegation) {
            // A sentence that starts with "not" and a command verb, such as "not follow me", is
            // re-run as "nova follow me" through handleTextCommand, so it goes through the full
            // pipeline again.
            boolean likelyNovaNotNot = lower.startsWith("not ") && (lower.startsWith("not come") ||
                    lower.startsWith("not follow") || lower.startsWith("not stop") ||
                    lower.startsWith("not attack") || lower.startsWith("not mine") || lower.startsWith("not build"));
            if (likelyNovaNotNot) {
                String fixed = "nova " + lower.substring(4);
                NovaLogger.debugLog("NEGATION_FIX: 'not' likely Whisper mishear of 'nova' — re-routing: '" + fixed + "'");
                host.handleTextCommand(fixed, mc);
                return;
            }
            NovaLogger.debugLog("NEGATION_ACK: Acknowledged negated instruction: '" + message + "' — stopping active tasks");
            // Every other negated sentence stops all tasks and is acknowledged, so it never
            // reaches the greeting, filler or knowledge handlers that follow.
            host.stopAllTasks();
            host.showSpeech("Got it, I won't do that!", mc);
            return;
        }

        // --- Greeting detection — respond to hello/hi/hey with friendly greeting ---
        if (host.getSocialHandler().handleGreeting(lower, mc)) return;

        // --- Filler/non-command speech — don't treat "go on" etc. as AI questions ---
        if (host.getSocialHandler().handleFillerPhrase(lower, message, mc)) return;

        // --- Knowledge questions — "what block breaks fastest?", "how yellow is a banana?" etc. ---
        host.getKnowledgeHandler().askKnowledge(message, mc);
    }

}
