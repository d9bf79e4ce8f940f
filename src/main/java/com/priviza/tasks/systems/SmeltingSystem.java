/*
 * Runs a companion's furnace smelting and campfire cooking one tick at a time. The start methods
 * only set fields, and the per-tick methods doSmelt, doSmeltPipeline and doCampfireCook then move
 * forward by reading and changing those fields. The pipeline builds planks, a crafting table and a
 * furnace from the companion inventory, places them, and hands the placed furnace position to
 * startSmelt, so furnacePos is shared between the two flows. Changes to furnace and campfire
 * contents are queued with TaskExecutor.serverExecute, and follow-up messages and resets are
 * posted back with client.execute. Collecting smelted output grants XP with random rounding and
 * can trigger a saved craft command; stopSmelting, resetOnModeChange and recoverFromError clear
 * the smelt state.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2609;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3924;
import net.minecraft.class_7923;

/**
 * Handles all smelting operations:
 * - Smelt delegation (walk → load furnace → wait for output)
 * - Smelt pipeline (craft furnace table → place → smelt)
 * - Campfire cooking (place → cook → auto-give)
 * - XP granting for smelted items
 */
public class SmeltingSystem implements Recoverable {

    /**
     * The executor supplies the context, the nearby crafting-table search, the crafting system's
     * table position and the counter of smelted items used below.
     */
    private final TaskExecutor tasks;
    /**
     * Taken from the executor once in the constructor; it provides the companion inventory,
     * movement, block placement, item consumption and behavior mode for every task here.
     */
    private final NovaContext ctx;

    // ─── Smelt state ──────────────────────────────────
    private volatile boolean smeltPending = false;
    /**
     * The furnace that doSmelt walks to and loads. startSmelt or pipeline phase 4 sets it, and
     * every finish, abort or stop sets it back to null, which also makes doSmelt clear
     * smeltPending.
     */
    private volatile class_2338 furnacePos = null;
    private volatile String smeltInputItem = null;
    private int smeltCount = 0;
    /**
     * Counts ticks spent within reach of the furnace. At zero the furnace is loaded, and once it
     * passes 5 the task either finishes or moves on to waiting for output.
     */
    private volatile int smeltCooldown = 0;
    private boolean smeltWaitForResult = false;
    /**
     * Ticks spent in the output-wait phase. The queued server check reads it, and it is compared
     * with the 40-tick check interval, with smeltCount times 220 and with the 6000-tick limit.
     */
    private volatile int smeltTicksWaiting = 0;

    // ─── Smelt pipeline state ─────────────────────────
    private boolean smeltPipelinePending = false;
    /**
     * Only the switch in doSmeltPipeline reads this. Phase 0 can jump straight to 1, 2, 3 or 4
     * depending on what the inventory and surroundings already provide.
     */
    private int smeltPipelinePhase = 0; // 0=check, 1=craft_table_result, 2=place_table, 3=craft_furnace_result, 4=place_furnace, 5=smelt

    public SmeltingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }
    /**
     * Item and count asked for through the pipeline; startSmeltPipeline sets them and phase 5
     * passes them unchanged to startSmelt.
     */
    private String smeltPipelineItem = null;
    private int smeltPipelineCount = 0;

    /**
     * smeltPipelineWait becomes startSmelt's waitForResult. smeltPipelineCooldown counts ticks
     * since the last phase change and holds each phase back until it is high enough.
     */
    private boolean smeltPipelineWait = false;
    private int smeltPipelineCooldown = 0;

    // ─── Pending craft after smelt (auto-resume when smelt completes) ──
    private String pendingCraftAfterSmelt = null;

    /**
     * Item name kept until smelted output is collected. doSmeltCollectOutput then clears it and
     * issues "craft " followed by this name. Only a collection that moves items uses it up;
     * stopSmelting and resetOnModeChange leave it set.
     */
    public void setPendingCraftAfterSmelt(String item) { this.pendingCraftAfterSmelt = item; }
    public String getPendingCraftAfterSmelt() { return pendingCraftAfterSmelt; }

    // ─── Campfire cook state ──────────────────────────
    private class_2338 campfirePos = null;
    private String campfireInputItem = null;
    private int campfireCount = 0;
    /**
     * Zero means the items are not yet on the campfire. Loading sets it to 1, and each later tick
     * adds 1 until the finish at 620.
     */
    private int campfireCookTicks = 0;
    private boolean campfireCooking = false;
    private boolean campfirePipeline = false; // craft campfire first, then cook
    /**
     * Ticks left before the campfire pipeline tries its next step: 40 after a plank or stick craft
     * command and 80 after a campfire craft command.
     */
    private int campfireCraftWaitTicks = 0;

    // ═══════════════════════════════════════════════════
    //  CAMPFIRE COOKING
    // ═══════════════════════════════════════════════════

    public void startCampfireCook(class_2338 pos, String inputItem, int count) {
        // Cooks at a campfire that already exists. Clearing campfirePipeline sends doCampfireCook
        // straight to walking to pos, and pos must be non-null, since doCampfireCook ends the cook
        // when campfirePos is null.
        campfirePos = pos;
        campfireInputItem = inputItem;
        // For example, a count of 10 becomes 4, while smaller counts pass through unchanged.
        campfireCount = Math.min(count, 4); // Campfire holds max 4 items
        campfireCookTicks = 0;
        campfireCooking = true;
        campfirePipeline = false;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE: Starting cook of " + campfireCount + "x " + inputItem + " at " + pos.method_23854());
    }

    /**
     * campfirePos is left as it is. The craft-and-place steps in doCampfireCook run only while it
     * is null, and a finished cook resets it to null.
     */
    public void startCampfireCookPipeline(String inputItem, int count) {
        campfireInputItem = inputItem;
        campfireCount = Math.min(count, 4);
        campfireCookTicks = 0;
        campfireCooking = true;
        campfirePipeline = true;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE_PIPELINE: Will craft campfire then cook " + campfireCount + "x " + inputItem);
    }

    public boolean isCampfireCooking() { return campfireCooking; }

    /**
     * Called each tick and does nothing unless a cook is active. It goes through crafting and
     * placing a campfire (pipeline only), walking to it, loading items, a 620-tick wait, then
     * giving out the cooked food and removing the campfire. Most steps return after acting, but
     * loading and the first wait tick happen in the same tick.
     */
    public void doCampfireCook(class_310 client, CompanionEntity e) {
        if (!campfireCooking) return;
        CompanionInventory ci = ctx.getInventory();

        // Pipeline: if no campfire placed yet, place one first
        if (campfirePipeline && campfirePos == null) {
            // Wait between crafts
            if (campfireCraftWaitTicks > 0) { campfireCraftWaitTicks--; return; }

            // Check if we already have a campfire item to place
            boolean hasCampfire = ci.countByKeyword("campfire") > 0;
            // The inventory is checked for a campfire first, so a campfire made by an earlier
            // craft command is placed on the first tick after the wait runs out.
            if (hasCampfire) {
                // Place the campfire
                class_2338 placePos = e.method_24515().method_10079(e.method_5735(), 2);
                ctx.placeBlockServerSide(client, placePos, class_2246.field_17350);
                ci.removeByKeyword("campfire", 1);
                // Setting campfirePos and clearing campfirePipeline ends the crafting branch. From
                // the next tick on, the walk-and-cook steps below use this position.
                campfirePos = placePos;
                campfirePipeline = false;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE_PIPELINE: Placed campfire at " + placePos.method_23854());
                return;
            }

            // Need to craft a campfire — but check ingredients first
            int sticks = ci.countByKeyword("stick");
            // Fewer than 3 sticks triggers a plank or stick craft first. With under 2 planks and
            // no logs, cooking is stopped since no campfire can be crafted.
            if (sticks < 3) {
                // Need sticks first
                int planks = ci.countByKeyword("plank");
                // For example, 1 stick and 3 planks skips to the stick craft below, while 1 stick,
                // 1 plank and 2 logs sends the plank craft instead.
                if (planks < 2) {
                    int logs = ci.countByKeyword("log");
                    if (logs >= 1) {
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE_PIPELINE: Crafting planks from logs first");
                        // Craft requests go through the companion manager's text command handler.
                        // If that manager is null the command is skipped but the wait is still
                        // set, so the same check runs again after the wait.
                        if (PriviZaClient.companionManager != null)
                            PriviZaClient.companionManager.handleTextCommand("craft oak_planks", client);
                        // The inventory is not checked again for 40 ticks. The branch then starts
                        // again from the top, so each wait leads to a fresh count of sticks,
                        // planks and logs.
                        campfireCraftWaitTicks = 40;
                        return;
                    }
                    // No wood to make sticks from, so a campfire can't be crafted
                    campfireCooking = false;
                    campfirePipeline = false;
                    HudMessageManager.addHudMessage("I need sticks, planks or logs to make a campfire!", HudMessageManager.MessageType.STATUS);
                    return;
                }
                // Always true at this point, because both paths of the planks < 2 case return
                // above.
                if (planks >= 2) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE_PIPELINE: Crafting sticks from planks");
                    if (PriviZaClient.companionManager != null)
                        PriviZaClient.companionManager.handleTextCommand("craft stick", client);
                    campfireCraftWaitTicks = 40;
                    return;
                }
            }

            // Craft the campfire
            if (PriviZaClient.companionManager != null)
                PriviZaClient.companionManager.handleTextCommand("craft campfire", client);
            // Reached only with 3 or more sticks. Once the 80-tick wait runs out, the campfire
            // check at the top places the result; if the craft produced nothing, this branch sends
            // the command again.
            campfireCraftWaitTicks = 80; // wait for crafting to complete
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE_PIPELINE: Crafting campfire — will place and cook when done");
            return;
        }

        // Reached only outside the pipeline branch with no campfire position, so the cook is ended
        // rather than left waiting.
        if (campfirePos == null) { campfireCooking = false; return; }

        // Phase 1: Walk to campfire
        double dist = e.getPos().method_1022(class_243.method_24953(campfirePos));
        // The companion moves toward the block center with the 0.3 factor passed to moveTo until
        // it is within 2.5 blocks, and the tick ends there. Loading starts on the first tick
        // inside that range.
        if (dist > 2.5) {
            ctx.moveTo(e, class_243.method_24953(campfirePos), 0.3f, client.field_1687);
            return;
        }

        // Phase 2: Place cookable items on campfire block (server)
        if (campfireCookTicks == 0) {
            // Copied into locals so the queued server task sees the item and count as they were on
            // this tick.
            String fInput = campfireInputItem;
            int fCount = campfireCount;
            TaskExecutor.serverExecute(client, () -> {
                class_3218 sw = TaskExecutor.getServerWorld(client);
                if (sw == null) return;
                // This runs later on the server side. If the world is missing or the block entity
                // at campfirePos is not a class_3924, nothing is placed. The inventory removal
                // below does not depend on this result.
                class_2586 be = sw.method_8321(campfirePos);
                if (be instanceof class_3924 cfbe) {
                    // Normalize: "raw_beef" → "beef" for MC item ID lookup
                    String mcId = fInput.startsWith("raw_") ? fInput.substring(4) : fInput;
                    // The lookup first uses the name with "raw_" removed, for example "raw_beef"
                    // becomes "beef". If the registry returns class_1802.field_8162, which this
                    // code treats as not found, the full name is tried instead.
                    class_1792 rawItem = class_7923.field_41178.method_63535(
                        class_2960.method_60655("minecraft", mcId));
                    if (rawItem == class_1802.field_8162) {
                        // Try original name as fallback
                        rawItem = class_7923.field_41178.method_63535(
                            class_2960.method_60655("minecraft", fInput));
                    }
                    // Each of up to 4 items goes into the first empty slot of the campfire's list.
                    // When no slot is empty that item is not placed. For example, a count of 3
                    // with one slot already full fills the other three.
                    for (int i = 0; i < Math.min(fCount, 4); i++) {
                        // A new one-item stack is made for each slot, so no two slots hold the
                        // same stack object.
                        class_1799 cookStack = new class_1799(rawItem, 1);
                        class_2371<class_1799> items = cfbe.method_17505();
                        for (int j = 0; j < items.size(); j++) {
                            if (items.get(j).method_7960()) {
                                items.set(j, cookStack);
                                break;
                            }
                        }
                    }
                    // Called once after all slots have changed, not once per slot.
                    cfbe.method_5431();
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE: Placed " + fCount + "x " + fInput + " on campfire");
                }
            });
            // Remove input items from companion inventory
            String removeKey = campfireInputItem.startsWith("raw_") ? campfireInputItem.substring(4) : campfireInputItem;
            // Uses the same "raw_"-stripped name as the registry lookup, so "raw_beef" removes
            // items found by the keyword "beef".
            ci.removeByKeyword(removeKey, campfireCount);
            // Setting this to 1 keeps the loading block from running again. The increment below
            // then makes it 2 in this same tick.
            campfireCookTicks = 1; // started cooking
            e.setStatusText("Cooking on campfire... (30s)");
            String cookMsg = "Cooking " + campfireCount + "x " + campfireInputItem.replace("raw_", "").replace("_", " ") + " on campfire...";
            HudMessageManager.addHudMessage(cookMsg, HudMessageManager.MessageType.STATUS);
        }

        // Phase 3: Wait for cooking (campfire cook time = 600 ticks = 30 seconds)
        campfireCookTicks++;
        // The status is refreshed every 100 ticks. At tick 100 it shows (600 − 100) / 20 = 25
        // seconds left; at tick 500 it shows 5.
        if (campfireCookTicks % 100 == 0) {
            int secsLeft = (600 - campfireCookTicks) / 20;
            e.setStatusText("Cooking... " + secsLeft + "s left");
        }

        // The finish check uses 620 ticks, 20 beyond the 600 that the countdown counts toward.
        if (campfireCookTicks >= 620) { // 31 seconds
            // Phase 4: Give cooked items to player
            String cookedName = getCookedName(campfireInputItem);
            // The cooked item is made from the registry by name, not taken from the campfire. A
            // name with no registry entry gives class_1802.field_8162 and skips the hand-out, but
            // the campfire is still removed below.
            class_1792 cookedItem = class_7923.field_41178.method_63535(
                class_2960.method_60655("minecraft", cookedName));
            if (cookedItem != class_1802.field_8162) {
                // Add to companion inventory first
                ci.insertOrDrop(new class_1799(cookedItem, campfireCount), ctx.getCachedCompanion());

                // Auto-give cooked items to the player's inventory
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE: Done! Added " + campfireCount + "x " + cookedName + " to inventory");
                if (client.field_1724 != null) {
                    // Give directly to player — they're right here!
                    class_1799 giveStack = new class_1799(cookedItem, campfireCount);
                    // UUID and count are captured now for the queued server task. That task looks
                    // the player up by UUID in the server's player list and stops if the player is
                    // not found.
                    java.util.UUID playerId = client.field_1724.method_5667();
                    int fGive = campfireCount;
                    TaskExecutor.serverExecute(client, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(client);
                        if (sw == null) return;
                        class_3222 sp = sw.method_8503().method_3760().method_14602(playerId);
                        if (sp == null) return;
                        // After this insert, the count left in giveStack is taken as what did not
                        // fit. For example, with fGive 4 and 1 left over, 3 are removed from the
                        // companion.
                        sp.method_31548().method_7394(giveStack);
                        // Remove from companion inventory since we gave them to player
                        ci.removeByKeyword(cookedName, fGive - giveStack.method_7947());
                    });
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE: Auto-gave " + campfireCount + "x " + cookedName + " to player");
                }
                e.setStatusText("Cooked " + campfireCount + " " + cookedName.replace("_", " ") + "!");
                String doneMsg = "Here's your " + cookedName.replace("_", " ") + "! Fresh off the campfire!";
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SPEECH_OUT: \"" + doneMsg + "\" | tts=true");
                // The local player gets doneMsg as a chat line; the HUD gets its own summary on
                // the next line.
                if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_30163("§aNova: §f" + doneMsg), false);
                HudMessageManager.addHudMessage("Campfire cooking done! " + campfireCount + "x " + cookedName.replace("_", " "), HudMessageManager.MessageType.STATUS);
            }
            // Auto-pickup campfire back into companion inventory
            if (campfirePos != null) {
                // The position is copied before campfirePos is cleared below.
                final class_2338 pickupPos = campfirePos;
                // The block is replaced by a setblock command with the integer coordinates, for
                // example "setblock 10 64 -3 air". One class_1802.field_17346 item is then added
                // to the companion whatever the command's outcome.
                ctx.executeServerCommand(client,
                    "setblock " + pickupPos.method_10263() + " " + pickupPos.method_10264() + " " + pickupPos.method_10260() + " air");
                ci.insertOrDrop(new class_1799(class_1802.field_17346, 1), e);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CAMPFIRE: Auto-picked up campfire at " + pickupPos.method_23854());
            }
            // Clearing both fields ends the cook, and the mode switch returns the companion to
            // following.
            campfireCooking = false;
            campfirePos = null;
            ctx.setMode(BehaviorMode.FOLLOWING);
        }
    }

    // Map raw food to cooked version
    private String getCookedName(String rawName) {
        // Removes every "raw_" and then maps the base name. Names not in the list get "cooked_" in
        // front. For example, "raw_potato" becomes "potato" and then "baked_potato", and
        // "raw_beef" becomes "cooked_beef".
        String base = rawName.replace("raw_", "");
        return switch (base) {
            case "beef" -> "cooked_beef";
            case "porkchop" -> "cooked_porkchop";
            case "chicken" -> "cooked_chicken";
            case "mutton" -> "cooked_mutton";
            case "rabbit" -> "cooked_rabbit";
            case "salmon" -> "cooked_salmon";
            case "cod" -> "cooked_cod";
            case "potato" -> "baked_potato";
            case "kelp" -> "dried_kelp";
            default -> "cooked_" + base;
        };
    }

    /**
     * Start a smelt operation. If waitForResult is true, companion follows
     * and stays active until items appear in the furnace output slot.
     */
    public void startSmelt(class_2338 furnace, String inputItem, int count, boolean waitForResult) {
        // Only sets up the task; doSmelt does the walking, loading and waiting on later ticks.
        // smeltCooldown and smeltTicksWaiting start at zero, so loading happens on the first tick
        // at the furnace.
        furnacePos = furnace;
        smeltInputItem = inputItem;
        smeltCount = count;
        smeltPending = true;
        smeltCooldown = 0;
        smeltWaitForResult = waitForResult;
        smeltTicksWaiting = 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Starting smelt of " + count + "x " + inputItem +
                " at " + furnace.method_23854() + " (wait=" + waitForResult + ")");
    }

    /**
     * Runs one tick of the smelt task.
     */
    public void doSmelt(class_310 client, CompanionEntity e) {
        // A missing furnace position or a missing local player clears smeltPending, which ends the
        // task.
        if (furnacePos == null || client.field_1724 == null) { smeltPending = false; return; }
        CompanionInventory ci = ctx.getInventory();

        // Distance from the companion to the furnace block center, used for the 2.5-block reach
        // check below.
        double dist = e.getPos().method_1022(class_243.method_24953(furnacePos));

        // Abort if the furnace is too far from the player
        if (client.field_1724 != null) {
            double playerToFurnace = CompanionEntity.entityPos(client.field_1724).method_1022(class_243.method_24953(furnacePos));
            // If the player is more than 60 blocks from the furnace, the job is dropped and the
            // player is told. furnacePos is cleared, so a later request must supply a new furnace.
            if (playerToFurnace > 60.0) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Furnace at " + furnacePos.method_23854() + " is " + (int)playerToFurnace + " blocks from player — aborting (too far)");
                HudMessageManager.addHudMessage("The furnace is too far away! Say 'smelt iron' again and I'll make a new one nearby.", HudMessageManager.MessageType.SPOKEN);
                smeltPending = false; furnacePos = null; smeltCooldown = 0;
                return;
            }
        }

        // Outside 2.5 blocks the companion walks with the 0.22 factor and nothing else happens
        // this tick. smeltCooldown only advances once the companion is in reach.
        if (dist > 2.5) {
            ctx.moveTo(e, class_243.method_24953(furnacePos), 0.22f, client.field_1687);
            e.setStatusText("Going to furnace...");
        } else {
            ctx.systemSmoothFaceBlock(e, furnacePos);
            // The server world is needed both to load the furnace and to read it later; without it
            // the task ends.
            class_3218 sw = TaskExecutor.getServerWorld(client);
            if (sw == null) { smeltPending = false; return; }

            // Phase 1: Load furnace (first tick at furnace)
            if (smeltCooldown == 0) {
                // Runs only while smeltCooldown is 0, which is the first tick in reach. The
                // loading itself is queued as a server task.
                doSmeltLoadFurnace(client, e, ci, sw);
            }

            // The first tick in reach loads the furnace and raises this to 1. The sixth tick
            // raises it to 6, which passes the > 5 checks below, so five ticks separate loading
            // from what comes next.
            smeltCooldown++;

            // With waiting turned on, every tick from here on goes to doSmeltWaitForResult. That
            // method ends the task when output is collected or after 6000 wait ticks.
            if (smeltWaitForResult && smeltCooldown > 5) {
                // Phase 2: Wait for output (checks every 2 seconds = 40 ticks)
                doSmeltWaitForResult(client, e, ci, sw);
                return;
            }

            // Without waiting, the task ends on the sixth tick in reach and leaves the furnace to
            // run on its own.
            if (smeltCooldown > 5) {
                NovaLogger.debugLog("SMELT: Furnace loaded, not waiting for output. Done.");
                smeltPending = false; furnacePos = null; smeltCooldown = 0;
                e.setStatusText("Furnace loaded!");
            }
        }
    }

    // ─── Smelt sub-methods ─────────────────────────────

    private void doSmeltLoadFurnace(class_310 client, CompanionEntity e, CompanionInventory ci,
            class_3218 sw) {
        // Queues one server task that loads input, then fuel, then lights the furnace, in that
        // order. Lighting needs the loaded count from the input step and a non-empty fuel slot
        // from the fuel step.
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Walking phase done, loading furnace at " + furnacePos.method_23854());
        e.setStatusText("Loading furnace...");

        // Copied so the queued task does not read fields that may change before it runs. The
        // search name is lowercased for matching against item ids.
        class_2338 pos = furnacePos; String searchName = smeltInputItem.toLowerCase(); int wantCount = smeltCount;

        TaskExecutor.serverExecute(client, () -> {
            class_2586 be = sw.method_8321(pos);
            // If the block entity at pos is not a class_2609, nothing is loaded and no message is
            // shown.
            if (be instanceof class_2609 furnace) {
                int loaded = doSmeltLoadInput(furnace, ci, searchName, wantCount);
                doSmeltLoadFuel(furnace, ci, wantCount);
                doSmeltActivateFurnace(furnace, sw, pos, loaded);
                furnace.method_5431();
                int finalLoaded = loaded;
                // The message is posted back through client.execute. Its time estimate is 10
                // seconds per loaded item, for example 6 items gives "about 60 seconds".
                client.execute(() -> {
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("Loaded " + finalLoaded + "x " + searchName.replace("_", " ") + " into the furnace! It'll take about " + (finalLoaded * 10) + " seconds.", HudMessageManager.MessageType.SPOKEN);
                });
            }
        });
    }

    /**
     * Moves up to wantCount matching items from companion slots into furnace slot 0 and returns
     * how many moved. Slots are scanned in order, and the loop stops once wantCount is reached.
     */
    private int doSmeltLoadInput(class_2609 furnace,
            CompanionInventory ci, String searchName, int wantCount) {
        int loaded = 0;
        for (int i = 0; i < ci.size() && loaded < wantCount; i++) {
            class_1799 stack = ci.getStack(i);
            if (stack.method_7960()) continue;
            String id = NovaWorldUtils.itemId(stack);
            // Skip ore blocks (raw_ items still match)
            if (id.contains("_ore") && !id.contains("raw_")) continue;
            // Ids that contain "_ore" but not "raw_" were skipped just above, so
            // "minecraft:iron_ore" is passed over while "minecraft:raw_iron" is still a candidate.
            // searchBase is the request with "raw_" removed.
            String searchBase = searchName.replace("raw_", "");
            // There are three ways to match. The id contains the search name, or its path equals
            // it without "raw_", or the search name contains the id. For example, "raw_beef" also
            // matches the id "beef".
            if (id.contains(searchName) || id.substring(id.indexOf(':') + 1).equals(searchBase) || searchName.contains(id)) {
                // take is limited by what this slot holds and by what is still wanted. For
                // example, with 20 in the slot, 12 wanted and 5 already loaded, take is 7.
                int take = Math.min(stack.method_7947(), wantCount - loaded);
                class_1799 toLoad = new class_1799(stack.method_7909(), take);
                class_1799 existing = furnace.method_5438(0);
                if (existing.method_7960()) { furnace.method_5447(0, toLoad); }
                else if (class_1799.method_31577(existing, toLoad)) {
                    // When slot 0 already holds the same item, only its free room is used: 60 in a
                    // 64-item stack leaves 4. take is then cut to the amount actually added.
                    int space = existing.method_7914() - existing.method_7947();
                    int transfer = Math.min(space, toLoad.method_7947());
                    existing.method_7933(transfer); take = transfer;
                } else { continue; }
                // A different item in slot 0 skips this companion slot through continue and leaves
                // its stack untouched. Shrinking happens only after the furnace took the items, so
                // the companion loses exactly what was added.
                stack.method_7934(take);
                if (stack.method_7960()) ci.clearSlot(i);
                loaded += take;
            }
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Loaded " + loaded + "x " + searchName + " into furnace input slot");
        return loaded;
    }

    /**
     * Adds about one fuel item per 8 wanted items to furnace slot 1. It tries each fuel keyword in
     * list order across all companion slots.
     */
    private void doSmeltLoadFuel(class_2609 furnace,
            CompanionInventory ci, int wantCount) {
        class_1799 fuelSlot = furnace.method_5438(1);
        // If the fuel slot already holds 4 or more items, it is left alone and no fuel is taken.
        if (!fuelSlot.method_7960() && fuelSlot.method_7947() >= 4) return;
        // Rounds wantCount / 8 up, with a minimum of 1: 8 wanted gives 1, 9 gives 2, 20 gives 3
        // and 0 gives 1.
        int fuelNeeded = Math.max(1, (wantCount + 7) / 8);
        int fuelLoaded = 0;
        // Earlier entries are tried first. Matching is by substring on the lowercased string form
        // of the item, so "coal" would also match a string containing "charcoal".
        String[] fuelTypes = {"coal", "charcoal", "planks", "_log", "stick", "blaze_rod", "lava_bucket", "dried_kelp_block"};
        for (String fuel : fuelTypes) {
            for (int i = 0; i < ci.size() && fuelNeeded > 0; i++) {
                class_1799 stack = ci.getStack(i);
                if (stack.method_7960() || !stack.method_7909().toString().toLowerCase().contains(fuel)) continue;
                int take = Math.min(stack.method_7947(), fuelNeeded);
                class_1799 fuelStack = new class_1799(stack.method_7909(), take);
                // fuelSlot is set to the placed stack, so later matches in this loop merge into it
                // instead of treating the slot as empty again.
                if (fuelSlot.method_7960()) { furnace.method_5447(1, fuelStack); fuelSlot = fuelStack; }
                else if (class_1799.method_31577(fuelSlot, fuelStack)) { fuelSlot.method_7933(take); }
                else continue;
                // The companion stack shrinks only after the furnace slot took the fuel; emptied
                // slots are cleared in the inventory.
                stack.method_7934(take);
                if (stack.method_7960()) ci.clearSlot(i);
                fuelNeeded -= take; fuelLoaded += take;
            }
            // Stops trying further fuel types once enough fuel is loaded.
            if (fuelNeeded <= 0) break;
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Loaded " + fuelLoaded + " fuel items into furnace");
    }

    /**
     * Lights the furnace only when input was loaded and slot 1 holds fuel. If the block state has
     * the class_2741.field_12548 property it is set to true, the furnace is marked changed, and
     * method_8413 is called with the current state at pos.
     */
    private void doSmeltActivateFurnace(class_2609 furnace,
            class_3218 sw, class_2338 pos, int loaded) {
        if (loaded > 0 && !furnace.method_5438(1).method_7960()) {
            class_2680 bstate = sw.method_8320(pos);
            if (bstate.method_28498(class_2741.field_12548)) {
                sw.method_8501(pos, bstate.method_11657(class_2741.field_12548, true));
            }
            furnace.method_5431();
            NovaLogger.debugLog("SMELT: Furnace ACTIVATED! LIT=true");
            sw.method_8413(pos, sw.method_8320(pos), sw.method_8320(pos), 3);
        }
    }

    /**
     * Runs once per tick after loading. It counts wait ticks, shows whole seconds in the status
     * (90 ticks shows "4s"), and checks the output every 40 ticks.
     */
    private void doSmeltWaitForResult(class_310 client, CompanionEntity e, CompanionInventory ci,
            class_3218 sw) {
        smeltTicksWaiting++;
        e.setStatusText("Smelting... " + (smeltTicksWaiting / 20) + "s");
        if (smeltTicksWaiting == 1 && NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Waiting for furnace output...");

        // Check output every 2 seconds
        if (smeltTicksWaiting % 40 == 0) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Checking furnace output (waited " + (smeltTicksWaiting/20) + "s)");
            // Checks happen at wait ticks 40, 80, 120 and so on. The position is copied for the
            // queued task.
            class_2338 pos = furnacePos;
            TaskExecutor.serverExecute(client, () -> {
                class_2586 be = sw.method_8321(pos);
                if (be instanceof class_2609 furnace) {
                    class_1799 output = furnace.method_5438(2);
                    // Slot 0 is read as input and slot 2 as output. Output is collected once the
                    // input is empty, or earlier after smeltCount × 220 wait ticks (4 items gives
                    // 880), provided slot 2 is not empty.
                    class_1799 input = furnace.method_5438(0);
                    // Only collect output once the input slot is empty or the wait
                    // has run well past the expected smelt time
                    if ((input.method_7960() || smeltTicksWaiting > smeltCount * 220) && !output.method_7960()) {
                        doSmeltCollectOutput(client, furnace, output, ci, sw);
                    }
                }
            });
        }

        // 6000 ticks is the 5-minute cap. Ending here clears smeltPending and furnacePos but
        // leaves the furnace contents as they are.
        if (smeltTicksWaiting > 6000) { // 5 minute max
            NovaLogger.debugLog("SMELT: Timeout after 5 minutes — leaving furnace running");
            smeltPending = false; furnacePos = null; smeltCooldown = 0;
            if (client.field_1724 != null)
                HudMessageManager.addHudMessage("Smelting is taking too long, I'll leave the furnace running.", HudMessageManager.MessageType.STATUS);
        }
    }

    /**
     * Moves as much output as fits into the companion inventory, working from a copy. Only if at
     * least one item moved does it shrink the output, record the count, grant XP, reset the smelt
     * state and resume any saved craft.
     */
    private void doSmeltCollectOutput(class_310 client, class_2609 furnace,
            class_1799 output, CompanionInventory ci, class_3218 sw) {
        class_1799 toTake = output.method_7972();
        class_1799 leftover = ci.insert(toTake);
        // For example, output 10 with leftover 3 means 7 are taken and 3 stay in the furnace. If
        // nothing fits, nothing changes and the next 40-tick check tries again.
        if (leftover.method_7947() < output.method_7947()) {
            int taken = output.method_7947() - leftover.method_7947();
            output.method_7934(taken);
            // Slot 2 is set to class_1799.field_8037 once it is used up.
            if (output.method_7960()) furnace.method_5447(2, class_1799.field_8037);
            furnace.method_5431();
            int finalTaken = taken;
            String outputName = NovaWorldUtils.itemId(toTake);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Collected " + finalTaken + "x " + outputName + " from furnace");
            // The running total is kept on the executor.
            tasks.incrementTotalItemsSmelted(finalTaken);
            // Grant smelting XP
            doSmeltGrantXp(sw, outputName, finalTaken);
            // The state reset and the follow-up craft go through client.execute, because this
            // method is reached from the queued server task.
            client.execute(() -> {
                if (client.field_1724 != null)
                    HudMessageManager.addHudMessage("Smelting done! Got " + finalTaken + "x " + outputName + "!", HudMessageManager.MessageType.STATUS);
                smeltPending = false; furnacePos = null; smeltCooldown = 0; smeltTicksWaiting = 0;
                // Resume pending craft (e.g., torch needs charcoal → smelt done → craft torch)
                if (pendingCraftAfterSmelt != null) {
                    // The field is cleared before the command is sent, so the follow-up craft runs
                    // only once; the command is "craft " plus the saved name.
                    String craftItem = pendingCraftAfterSmelt;
                    pendingCraftAfterSmelt = null;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT→CRAFT: Smelt complete, resuming craft for '" + craftItem + "'");
                    if (PriviZaClient.companionManager != null) {
                        PriviZaClient.companionManager.handleTextCommand("craft " + craftItem, client);
                    }
                }
            });
        }
    }

    /**
     * Per-item XP values for smelted outputs.
     */
    private void doSmeltGrantXp(class_3218 sw, String outputName, int taken) {
        // Picks a rate by substring on the output id, checking keywords in the written order, and
        // the first match wins. For example, "minecraft:cooked_beef" gets 0.35, and unlisted
        // outputs keep 0.1.
        float xpPerItem = 0.1f; // default
        if (outputName.contains("iron_ingot")) xpPerItem = 0.7f;
        else if (outputName.contains("gold_ingot")) xpPerItem = 1.0f;
        else if (outputName.contains("copper_ingot")) xpPerItem = 0.7f;
        else if (outputName.contains("cooked")) xpPerItem = 0.35f;
        else if (outputName.contains("glass")) xpPerItem = 0.1f;
        else if (outputName.contains("stone") && !outputName.contains("cobble")) xpPerItem = 0.1f;
        else if (outputName.contains("brick")) xpPerItem = 0.3f;
        else if (outputName.contains("netherite")) xpPerItem = 2.0f;
        else if (outputName.contains("charcoal")) xpPerItem = 0.15f;
        else if (outputName.contains("diamond")) xpPerItem = 1.0f;
        else if (outputName.contains("emerald")) xpPerItem = 1.0f;
        else if (outputName.contains("lapis")) xpPerItem = 0.2f;
        else if (outputName.contains("redstone")) xpPerItem = 0.3f;

        float totalXp = xpPerItem * taken;
        int xpToGrant = (int) totalXp;
        // The fractional part becomes the chance of one extra point. For example, 3 iron ingots
        // give 2.1, so 2 XP plus one more with probability 0.1; 5 default items give 0.5, so 0 or
        // 1.
        if (Math.random() < (totalXp - xpToGrant)) xpToGrant++;
        if (xpToGrant > 0) {
            class_3222 player = null;
            class_310 mc = class_310.method_1551();
            // The player with the local client's UUID is preferred. Otherwise the first player in
            // this world's list gets the XP, and with no players none is granted.
            if (mc.field_1724 != null) {
                player = sw.method_8503().method_3760().method_14602(mc.field_1724.method_5667());
            }
            if (player == null) {
                List<class_3222> players = sw.method_18456();
                if (!players.isEmpty()) player = players.get(0);
            }
            if (player != null) {
                player.method_7255(xpToGrant);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Granted " + xpToGrant + " XP to player " +
                    player.method_5477().getString() + " (rate=" + xpPerItem + "/item)");
            }
        }
    }

    // ─── Public getters/setters ────────────────────────

    public boolean isSmelting() { return smeltPending || smeltPipelinePending; }
    /**
     * isSmelting covers both the direct task and the pipeline; these two getters report each one
     * separately.
     */
    public boolean isSmeltPending() { return smeltPending; }
    public boolean isSmeltPipelinePending() { return smeltPipelinePending; }
    public class_2338 getFurnacePos() { return furnacePos; }

    /** Stop all smelting, reset state, and write telemetry. */
    public void stopSmelting() {
        // Does nothing when neither task is active. Telemetry records "interrupted" if the output
        // wait had started and "cancelled" otherwise, along with the input item, before the fields
        // are cleared.
        if (smeltPending || smeltPipelinePending) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT: Stopped — smeltPending=" + smeltPending + " pipeline=" + smeltPipelinePending);
            TelemetryManager.recordTaskResult("smelt",
                (smeltTicksWaiting > 0 ? "interrupted" : "cancelled"), smeltInputItem);
            smeltPending = false; furnacePos = null; smeltCooldown = 0; smeltTicksWaiting = 0;
            smeltInputItem = null; smeltCount = 0; smeltWaitForResult = false;
            smeltPipelinePending = false; smeltPipelinePhase = 0; smeltPipelineItem = null;
            smeltPipelineCount = 0; smeltPipelineWait = false; smeltPipelineCooldown = 0;
        }
    }
    /**
     * Direct setters used from outside to adjust or restore task state; they skip the resets that
     * startSmelt and stopSmelting perform.
     */
    public void setSmeltPending(boolean v) { smeltPending = v; }
    public void setFurnacePos(class_2338 v) { furnacePos = v; }
    public void setSmeltCooldown(int v) { smeltCooldown = v; }
    public void setSmeltTicksWaiting(int v) { smeltTicksWaiting = v; }
    public int getSmeltTicksWaiting() { return smeltTicksWaiting; }
    public void setSmeltWaitForResult(boolean v) { smeltWaitForResult = v; }
    public void setSmeltCount(int v) { smeltCount = v; }
    public String getSmeltInputItem() { return smeltInputItem; }
    public void setSmeltInputItem(String v) { smeltInputItem = v; }
    public void setSmeltPipelinePending(boolean v) { smeltPipelinePending = v; }
    public void setSmeltPipelinePhase(int v) { smeltPipelinePhase = v; }
    public void setSmeltPipelineItem(String v) { smeltPipelineItem = v; }
    public void setSmeltPipelineCount(int v) { smeltPipelineCount = v; }
    public void setSmeltPipelineWait(boolean v) { smeltPipelineWait = v; }
    public void setSmeltPipelineCooldown(int v) { smeltPipelineCooldown = v; }

    /**
     * Clears the direct task plus the pipeline flag and phase. The pipeline item, count, wait flag
     * and cooldown, pendingCraftAfterSmelt and all campfire fields stay as they are, and no
     * telemetry is written.
     */
    public void resetOnModeChange() {
        smeltPending = false; furnacePos = null; smeltCooldown = 0;
        smeltPipelinePending = false; smeltPipelinePhase = 0;
        smeltInputItem = null; smeltCount = 0; smeltWaitForResult = false; smeltTicksWaiting = 0;
    }

    // ═══════════════════════════════════════════════════
    //  SMELT PIPELINE — auto-craft everything then smelt
    //  Phases: 0=check/craft_planks 1=craft_table 2=place_table
    //          3=craft_furnace 4=place_furnace 5=smelt
    // ═══════════════════════════════════════════════════

    /**
     * Start the smelt pipeline. Sets phase 0 and returns immediately.
     * Actual work runs in doSmeltPipeline() each tick.
     */
    public void startSmeltPipeline(String inputItem, int count, boolean waitForResult) {
        // Resets the phase and its tick counter. The item, count and wait flag are kept until
        // phase 5 passes them to startSmelt.
        smeltPipelinePending = true;
        smeltPipelinePhase = 0;
        smeltPipelineItem = inputItem;
        smeltPipelineCount = count;
        smeltPipelineWait = waitForResult;
        smeltPipelineCooldown = 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Starting pipeline for " + count + "x " + inputItem);
    }

    /**
     * Smelt pipeline — called each tick. Each phase does its thing and adds
     * a spacing interval of ticks before advancing, preventing the pipeline
     * from racing through all steps in rapid succession.
     */
    public void doSmeltPipeline(class_310 client, CompanionEntity e) {
        // Each tick raises smeltPipelineCooldown before the switch, and every phase change sets it
        // to 0. A phase that waits while it is below 5 therefore acts on the fifth tick after the
        // change.
        if (!smeltPipelinePending) return;
        smeltPipelineCooldown++;
        CompanionInventory ci = ctx.getInventory();

        switch (smeltPipelinePhase) {
            case 0 -> { // Check what we need
                // The threshold of 8 cobblestone matches the amount phase 3 removes.
                boolean hasFurnaceItem = ci.countByKeyword("furnace") > 0;
                boolean hasCobble = ci.countByKeyword("cobblestone") >= 8;
                boolean needsFurnace = !hasFurnaceItem;
                boolean needsCraftTable = needsFurnace && hasCobble;

                // With a furnace item already held, crafting is skipped and placement starts after
                // the usual wait.
                if (!needsFurnace) {
                    // Already have furnace — skip to placement
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Have furnace item, skipping to phase 4");
                    smeltPipelinePhase = 4;
                    smeltPipelineCooldown = 0;
                    break;
                }

                // Need to craft furnace — check if we have cobble or table items
                if (!hasCobble && !hasFurnaceItem) {
                    // Need cobblestone — can't craft furnace. Abort.
                    NovaLogger.debugLog("SMELT_PIPELINE: No furnace and no cobblestone — aborting");
                    smeltPipelinePending = false;
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage("I need either a furnace or 8 cobblestone to smelt!", HudMessageManager.MessageType.STATUS);
                    }
                    break;
                }

                // Check if there's already a crafting table nearby
                class_2338 table = tasks.systemFindCraftingTableNearby(client);
                // A table found nearby skips crafting and placing one. Phase 3 then walks to the
                // table position held by the crafting system.
                if (table != null) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Crafting table found at " + table.method_23854() + ", skipping to phase 3");
                    smeltPipelinePhase = 3;
                    smeltPipelineCooldown = 0;
                    break;
                }

                // Check if we already have a crafting table item
                boolean hasTableItem = ci.countByKeyword("crafting_table") > 0;
                if (hasTableItem) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Have crafting table item, skipping to phase 2");
                    smeltPipelinePhase = 2;
                    smeltPipelineCooldown = 0;
                    break;
                }

                // Check if we need to craft planks first
                boolean hasPlanks = ci.countByKeyword("planks") >= 4;
                if (!hasPlanks) {
                    // Need to craft planks — find what logs we have
                    String logType = ci.findFirstLogType();
                    if (logType == null) {
                        NovaLogger.debugLog("SMELT_PIPELINE: No planks, no logs — aborting");
                        smeltPipelinePending = false;
                        if (client.field_1724 != null) {
                            HudMessageManager.addHudMessage("I need logs or planks to make a crafting table, then a furnace!", HudMessageManager.MessageType.STATUS);
                        }
                        break;
                    }
                    // Craft planks inline
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Crafting planks from " + logType);
                    e.setStatusText("Crafting planks...");
                    // The plank id is built from the log id, for example "oak_log" becomes
                    // "oak_planks". Two logs are removed and 8 planks are added straight to the
                    // inventory, with no crafting command. The registry check skips ids that have
                    // no item.
                    String plankType = logType.replace("_log", "_planks");
                    ctx.systemConsumeItemByKeyword(logType, 2);
                    class_1792 plankItem = class_7923.field_41178.method_63535(
                        class_2960.method_60655("minecraft", plankType));
                    if (plankItem != null && plankItem != class_1802.field_8162) {
                        ci.insertOrDrop(new class_1799(plankItem, 8), ctx.getCachedCompanion());
                    }
                    if (client.field_1724 != null) HudMessageManager.addHudMessage("Crafted 8x " + plankType.replace("_", " ") + "!", HudMessageManager.MessageType.SPOKEN);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Crafted 8x " + plankType);
                }

                // After planks are ready, advance to table crafting
                smeltPipelinePhase = 1;
                smeltPipelineCooldown = 0;
            }

            case 1 -> { // Planks should be ready — wait a few ticks then craft table
                if (smeltPipelineCooldown < 5) {
                    e.setStatusText("Crafting table...");
                    break;
                }
                // Consume planks and craft crafting table
                NovaLogger.debugLog("SMELT_PIPELINE: Crafting crafting_table from planks");
                // Phase 1 makes the table straight from the inventory: 4 planks are removed and
                // one crafting table is added.
                ctx.systemConsumeItemByKeyword("planks", 4);
                class_1792 tableItem = class_7923.field_41178.method_63535(
                    class_2960.method_60655("minecraft", "crafting_table"));
                if (tableItem != null && tableItem != class_1802.field_8162) {
                    ci.insertOrDrop(new class_1799(tableItem, 1), ctx.getCachedCompanion());
                }
                if (client.field_1724 != null) HudMessageManager.addHudMessage("Crafted a crafting table!", HudMessageManager.MessageType.STATUS);
                NovaLogger.debugLog("SMELT_PIPELINE: Crafted crafting_table");
                smeltPipelinePhase = 2;
                smeltPipelineCooldown = 0;
            }

            case 2 -> { // Place crafting table near companion
                if (smeltPipelineCooldown < 5) {
                    e.setStatusText("Placing table...");
                    break;
                }
                // Looks for an open spot within 5 of the companion. If none is found nothing is
                // placed, but the phase still moves on to 3.
                class_2338 placePos = NovaWorldUtils.findOpenSpotNear(client.field_1687, e.method_24515(), 5);
                if (placePos != null) {
                    ctx.placeBlockServerSide(client, placePos, class_2246.field_9980);
                    ctx.systemConsumeItemByKeyword("crafting_table", 1);
                    // The placed position is stored in WorldMemory as a crafting_table
                    // workstation.
                    WorldMemory.getInstance().rememberWorkstation("crafting_table", placePos);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Placed crafting table at " + placePos.method_23854());
                    if (client.field_1724 != null) HudMessageManager.addHudMessage("Placed a crafting table!", HudMessageManager.MessageType.STATUS);
                }
                smeltPipelinePhase = 3;
                smeltPipelineCooldown = 0;
            }

            case 3 -> { // Craft furnace at crafting table
                if (smeltPipelineCooldown < 5) {
                    e.setStatusText("Crafting furnace...");
                    break;
                }
                // Walk to crafting table if needed
                class_2338 craftTablePos = tasks.getCraftingSystem().getCraftTablePos();
                if (craftTablePos != null) {
                    double dist = e.getPos().method_1022(class_243.method_24953(craftTablePos));
                    if (dist > 2.5) {
                        ctx.moveTo(e, class_243.method_24953(craftTablePos), 0.22f, client.field_1687);
                        e.setStatusText("Going to table...");
                        break; // stay on phase 3, walk first
                    }
                }
                e.triggerHandSwing();
                // Consume cobblestone and craft furnace
                NovaLogger.debugLog("SMELT_PIPELINE: Crafting furnace from 8 cobblestone");
                // Removes 8 cobblestone and adds one furnace item; the cobblestone count was
                // checked only in phase 0.
                ctx.systemConsumeItemByKeyword("cobblestone", 8);
                class_1792 furnaceItem = class_7923.field_41178.method_63535(
                    class_2960.method_60655("minecraft", "furnace"));
                if (furnaceItem != null && furnaceItem != class_1802.field_8162) {
                    ci.insertOrDrop(new class_1799(furnaceItem, 1), ctx.getCachedCompanion());
                }
                if (client.field_1724 != null) HudMessageManager.addHudMessage("Crafted a furnace!", HudMessageManager.MessageType.SPOKEN);
                NovaLogger.debugLog("SMELT_PIPELINE: Crafted furnace");
                smeltPipelinePhase = 4;
                smeltPipelineCooldown = 0;
            }

            case 4 -> { // Place furnace near companion
                if (smeltPipelineCooldown < 5) {
                    e.setStatusText("Placing furnace...");
                    break;
                }
                // Uses the same 5-block search as the table. On success the position goes into
                // furnacePos and WorldMemory, and that is where doSmelt later walks.
                class_2338 placePos = NovaWorldUtils.findOpenSpotNear(client.field_1687, e.method_24515(), 5);
                if (placePos != null) {
                    ctx.placeBlockServerSide(client, placePos, class_2246.field_10181);
                    ctx.systemConsumeItemByKeyword("furnace", 1);
                    furnacePos = placePos;
                    WorldMemory.getInstance().rememberWorkstation("furnace", placePos);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Placed furnace at " + placePos.method_23854());
                    if (client.field_1724 != null) HudMessageManager.addHudMessage("Placed a furnace!", HudMessageManager.MessageType.SPOKEN);
                    smeltPipelinePhase = 5;
                    smeltPipelineCooldown = 0;
                } else {
                    // Without a spot the pipeline ends, and the furnace item stays in the
                    // inventory because nothing was removed.
                    NovaLogger.debugLog("SMELT_PIPELINE: No open spot for furnace — aborting");
                    furnacePos = null;
                    smeltPipelinePending = false;
                    smeltPipelinePhase = 0;
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage("Couldn't find a spot for the furnace!", HudMessageManager.MessageType.SPOKEN);
                    }
                }
            }

            case 5 -> { // Smelt!
                // This phase waits only 3 ticks.
                if (smeltPipelineCooldown < 3) break;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("SMELT_PIPELINE: Pipeline complete — starting smelt of " + smeltPipelineCount + "x " + smeltPipelineItem);
                // The pipeline flag drops before startSmelt sets smeltPending, so isSmelting is
                // true again by the end of this tick.
                smeltPipelinePending = false;
                if (furnacePos != null) {
                    startSmelt(furnacePos, smeltPipelineItem, smeltPipelineCount, smeltPipelineWait);
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("Now smelting " + smeltPipelineCount + "x " + smeltPipelineItem.replace("_", " ") + "! (~" + (smeltPipelineCount * 10) + "s)", HudMessageManager.MessageType.STATUS);
                } else {
                    if (client.field_1724 != null) HudMessageManager.addHudMessage("Something went wrong — couldn't place the furnace!", HudMessageManager.MessageType.SPOKEN);
                }
                smeltPipelineCooldown = 0;
            }

            // A phase outside 0–5 does nothing while the flag stays set, so only a call that
            // clears smeltPipelinePending ends that state.
            default -> { }
        }
    }

    /**
     * Error recovery is the full stop, including its telemetry; campfire state is not touched.
     */
    @Override
    public void recoverFromError() {
        stopSmelting();
    }
}
