/*
 * Runs a companion's multi-step quest. A spoken goal phrase is matched to a fixed list of step
 * texts, and an index into that list moves forward as steps finish. tickGoal drives the work: on
 * every 40th call it starts a queued craft, skips steps whose inventory needs are already met,
 * starts the current step through the goalStep* helpers, then polls isGoalStepComplete. Every
 * check lower-cases the step text and matches substrings, so the step lists and these checks must
 * stay in sync. Steps that need the player set goalWaitingForPlayer and move on only through
 * skipGoalStep, notifyDimensionChange or the setters.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Holds all goal progress in plain fields shared by tickGoal, the command methods and
 * notifyDimensionChange; recoverFromError lets a caller abort an active goal through stopGoal.
 */
public class GoalSystem implements Recoverable {

    /**
     * Gives access to the mining, crafting, smelting and building systems and to the passive-mode
     * switch that the steps drive.
     */
    private final TaskExecutor tasks;
    /**
     * Taken once from tasks at construction; every done and complete check counts items in its
     * inventory.
     */
    private final NovaContext ctx;

    /**
     * tasks must already hold its context here, because the context is read once and kept for the
     * object's life.
     */
    public GoalSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // Goal execution state
    private boolean executingGoal = false;
    /**
     * Display name chosen by startGoal, not the raw phrase the player typed; null when no goal
     * runs.
     */
    private String currentGoalName = null;
    /**
     * Step texts for the active goal; startGoal replaces the list and clearGoalState empties it in
     * place.
     */
    private List<String> goalSteps = new ArrayList<>();
    /**
     * Zero-based index of the current step; it equals the step count once the last step finishes,
     * which tickGoal treats as goal complete.
     */
    private int goalStepIndex = 0;
    /**
     * True from the moment a step's action starts until the step is judged complete, skipped or
     * auto-advanced; it keeps tickGoal from starting the same action twice.
     */
    private boolean goalStepInProgress = false;
    /**
     * Wall-clock millis when the current step began; the five-minute stuck reminder measures from
     * here.
     */
    private long goalStepStartTime = 0;
    /**
     * Time of the last step announcement; a new announcement within 5000 ms of it is dropped.
     */
    private long goalLastAnnounceTime = 0;
    /**
     * Set when a step needs the player; completion polling and the stuck reminder both pause while
     * it is true.
     */
    private boolean goalWaitingForPlayer = false;
    /**
     * Counts tickGoal calls so that work runs only on every 40th; startGoal resets it,
     * clearGoalState does not.
     */
    private int goalTickCounter = 0;
    /**
     * Time of the last stuck reminder; it is not reset between steps, so reminders stay at least
     * five minutes apart across the whole goal.
     */
    private long lastTimeoutReminderMs = 0;

    // Goal queued crafts
    private List<String> pendingGoalCrafts = new ArrayList<>();
    /**
     * Crafting table for every craft in pendingGoalCrafts; the two are cleared together on skip
     * and in clearGoalState, and the queue is drained only while this is non-null.
     */
    private class_2338 pendingGoalCraftTablePos = null;

    public boolean isExecutingGoal() { return executingGoal; }
    public String getCurrentGoalName() { return currentGoalName; }
    /**
     * Read-only view of the list held at the time of the call; startGoal swaps in a new list, so a
     * view taken earlier keeps showing the old one.
     */
    public List<String> getGoalSteps() { return Collections.unmodifiableList(goalSteps); }
    public int getGoalStepIndex() { return goalStepIndex; }
    public boolean isGoalWaitingForPlayer() { return goalWaitingForPlayer; }

    // ========== startGoal: parse goal, build steps list, begin execution ==========
    public void startGoal(String goalName, class_310 mc) {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: startGoal('" + goalName + "')");

        String lower = goalName.toLowerCase();

        // Phrases are tested by substring and the first branch wins, so 'beat the wither then the
        // dragon' starts the dragon plan.
        if (lower.contains("dragon") || lower.contains("ender dragon") || lower.contains("beat the game") || lower.contains("finish minecraft") || lower.contains("go to the end")) {
            currentGoalName = "Beat the Ender Dragon";
            // The texts are matched later by substring in isGoalStepAlreadyDone, startGoalStep,
            // isGoalStepComplete and getGoalStepAlternative, so changing words or numbers such as
            // '32', '7' or '12' changes which checks and actions apply.
            goalSteps = new ArrayList<>(List.of(
                "Gather wood (64 logs minimum)",
                "Craft basic tools (wooden pickaxe -> stone pickaxe -> iron pickaxe)",
                "Find and mine iron (at least 32 iron ore)",
                "Smelt iron ingots",
                "Craft iron armor set + iron sword + shield + bucket",
                "Find diamonds (at least 7 — pickaxe + sword + enchanting table)",
                "Craft diamond pickaxe + diamond sword + enchanting table",
                "Find and mine obsidian (at least 10 blocks — need diamond pick)",
                "Build nether portal (4x5 obsidian frame)",
                "Enter the Nether",
                "Find a Nether Fortress",
                "Kill Blazes (at least 7 — for blaze rods -> blaze powder)",
                "Kill Endermen (at least 12 — for ender pearls)",
                "Craft Eyes of Ender (blaze powder + ender pearl)",
                "Return to Overworld",
                "Use Eyes of Ender to locate Stronghold",
                "Navigate to Stronghold",
                "Find End Portal room",
                "Place Eyes of Ender in portal frame",
                "Enter The End",
                "Destroy End Crystals + Kill the Ender Dragon"
            ));
        } else if (lower.contains("wither")) {
            currentGoalName = "Beat the Wither";
            goalSteps = new ArrayList<>(List.of(
                "Gather 4 Soul Sand blocks (Nether — Soul Sand Valley)",
                "Gather 3 Wither Skeleton Skulls (Nether Fortress — 2.5% drop rate)",
                "Craft Smite V diamond sword + full Protection IV armor",
                "Prepare golden apples and potions",
                "Build underground arena (enclosed space)",
                "Place 4 Soul Sand in T-shape + 3 skulls on top",
                "Phase 1: Shoot with bow (above 150 HP)",
                "Phase 2: Melee only (below 150 HP — arrow immune)",
                "Collect Nether Star and craft Beacon"
            ));
        } else if (lower.contains("netherite")) {
            currentGoalName = "Get Netherite Gear";
            goalSteps = new ArrayList<>(List.of(
                "Ensure diamond pickaxe is available",
                "Enter the Nether",
                "Mine Ancient Debris at Y=15 (need at least 4)",
                "Smelt Ancient Debris into Netherite Scrap",
                "Craft 4 Netherite Scrap + 4 Gold Ingots = Netherite Ingot",
                "Upgrade diamond gear at Smithing Table"
            ));
        } else {
            // An unknown phrase leaves any running goal untouched, because the method returns
            // before any state field is reset.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Unknown goal '" + goalName + "'");
            // HUD messages are queued only while the client has a player.
            if (mc.field_1724 != null) HudMessageManager.addHudMessage(
                "I don't know how to do '" + goalName + "'. Try 'beat the dragon', 'beat the wither', or 'get netherite'!",
                HudMessageManager.MessageType.SPOKEN);
            return;
        }

        // Resets progress for the new list; pendingGoalCrafts, its table and lastTimeoutReminderMs
        // keep whatever an earlier goal left.
        executingGoal = true;
        goalStepIndex = 0;
        goalStepInProgress = false;
        goalWaitingForPlayer = false;
        goalTickCounter = 0;
        // The clock starts at goal start, and tickGoal sets it again when the first step's action
        // begins.
        goalStepStartTime = System.currentTimeMillis();

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Started '" + currentGoalName + "' with " + goalSteps.size() + " steps");
        if (mc.field_1724 != null) {
            String cName = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage(
                "Alright! Let's " + currentGoalName.toLowerCase() + "!",
                HudMessageManager.MessageType.SPOKEN);
            HudMessageManager.addHudMessage(
                "I've got a " + goalSteps.size() + "-step plan:",
                HudMessageManager.MessageType.STATUS);
            // At most eight steps are listed: the 21-step dragon plan shows 1 to 8 plus '...and 13
            // more steps', the 9-step wither plan shows 8 plus '...and 1 more steps'.
            for (int i = 0; i < Math.min(goalSteps.size(), 8); i++) {
                HudMessageManager.addHudMessage(
                    "  " + (i + 1) + ". " + goalSteps.get(i),
                    HudMessageManager.MessageType.STATUS);
            }
            if (goalSteps.size() > 8) {
                HudMessageManager.addHudMessage(
                    "  ...and " + (goalSteps.size() - 8) + " more steps",
                    HudMessageManager.MessageType.STATUS);
            }
            // Every plan has at least one step, so get(0) is in range here.
            HudMessageManager.addHudMessage(
                "Step 1: " + goalSteps.get(0),
                HudMessageManager.MessageType.STATUS);
        }
    }

    // ========== stopGoal: clear everything, report stopped status ==========
    public void stopGoal(class_310 mc) {
        // Stopping with no goal active does nothing, so recoverFromError does nothing when idle.
        if (!executingGoal) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Stopped '" + currentGoalName + "' at step " + (goalStepIndex + 1) + "/" + goalSteps.size());
        // Step numbers shown to the player are one-based: index 4 reads as 'step 5'.
        if (mc.field_1724 != null) HudMessageManager.addHudMessage(
            "Quest cancelled. We were on step " + (goalStepIndex + 1) + ": " + goalSteps.get(goalStepIndex),
            HudMessageManager.MessageType.STATUS);
        // clearGoalState drops the craft queue but does not touch mining, smelting, passive mode
        // or crafts a step already started.
        clearGoalState();
    }

    // ========== skipGoalStep: skip the current step and advance ==========
    public void skipGoalStep(class_310 mc) {
        // Works whether the step was in progress, waiting for the player or not yet started; it is
        // the main way past steps that set goalWaitingForPlayer.
        if (!executingGoal || goalSteps.isEmpty()) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Skipping step " + (goalStepIndex + 1) + ": " + goalSteps.get(goalStepIndex));
        goalStepIndex++;
        goalStepInProgress = false;
        goalWaitingForPlayer = false;
        // Dropping the rest of the queue keeps gear for the skipped step from being crafted during
        // later steps.
        pendingGoalCrafts.clear();
        pendingGoalCraftTablePos = null;
        // Skipping the last step ends the goal here instead of on the next tickGoal.
        if (goalStepIndex >= goalSteps.size()) {
            if (mc.field_1724 != null) HudMessageManager.addHudMessage("WE DID IT! " + currentGoalName + " complete!",
                HudMessageManager.MessageType.SPOKEN);
            clearGoalState();
        } else {
            if (mc.field_1724 != null) {
                // Percent counts finished steps over the total, truncated: skipping to index 3 of
                // 21 gives 300/21 = 14.28, shown as 14.
                int pct = (int)(goalStepIndex * 100.0 / goalSteps.size());
                HudMessageManager.addHudMessage("Skipped! Now on step " + (goalStepIndex + 1) + " of " + goalSteps.size() +
                    " (" + pct + "% done): " + goalSteps.get(goalStepIndex), HudMessageManager.MessageType.STATUS);
            }
            // Only the clock is reset; goalStepInProgress is false, so the next check tests or
            // starts the new step.
            goalStepStartTime = System.currentTimeMillis();
        }
    }

    // ========== getGoalStatus: return formatted progress ==========
    public String getGoalStatus() {
        // The index equals the size only between the last completion and the next tickGoal, and
        // 'completing...' is shown then.
        if (!executingGoal) return "No active goal.";
        String step = goalStepIndex < goalSteps.size() ? goalSteps.get(goalStepIndex) : "completing...";
        // Waiting takes precedence over in progress; when neither flag is set, the step has not
        // been started yet.
        return currentGoalName + " — Step " + (goalStepIndex + 1) + "/" + goalSteps.size() + ": " + step +
            (goalWaitingForPlayer ? " (waiting for player)" : (goalStepInProgress ? " (in progress)" : " (starting...)"));
    }

    // ========== tickGoal: full multi-step goal system ==========
    public void tickGoal(class_310 mc, CompanionEntity companion) {
        // Returns before counting when idle or with no player, so the 40-call count advances only
        // while a goal can run.
        if (!executingGoal || goalSteps.isEmpty() || mc.field_1724 == null) return;
        goalTickCounter++;
        // Check every 2 seconds (40 ticks)
        if (goalTickCounter % 40 != 0) return;

        // Process pending goal crafts
        if (!pendingGoalCrafts.isEmpty() && !tasks.getCraftingSystem().isCraftPending() && pendingGoalCraftTablePos != null) {
            // One queued craft starts per check, and only when the crafting system has nothing
            // pending. With seven iron items queued, the step starts the first at once and the
            // other six need at least six more checks, about 12 seconds at two seconds per check.
            // The queue runs whatever the current step or waiting flag.
            String next = pendingGoalCrafts.remove(0);
            tasks.startCraft(pendingGoalCraftTablePos, next, 1);
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL_CRAFT_QUEUE: Started crafting " + next + " (" + pendingGoalCrafts.size() + " remaining)");
        }

        // The goal ends one check after the last step's index advances, so the final message comes
        // on the following 40th call.
        if (goalStepIndex >= goalSteps.size()) {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: All steps complete for '" + currentGoalName + "'!");
            HudMessageManager.addHudMessage("WE DID IT! " + currentGoalName + " — COMPLETE! That was epic!",
                HudMessageManager.MessageType.SPOKEN);
            clearGoalState();
            return;
        }

        // The index is in range here because the branch above handles index >= size.
        String step = goalSteps.get(goalStepIndex);

        // Skip already-completed steps (don't repeat gathering)
        if (!goalStepInProgress && isGoalStepAlreadyDone(step, mc)) {
            // Tested only before a step starts; a step already under way is judged by
            // isGoalStepComplete. Satisfied steps advance one per check, so three in a row take
            // three checks.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Step " + (goalStepIndex + 1) + " already done: " + step);
            int stepNum = goalStepIndex + 1;
            HudMessageManager.addHudMessage("✓ Step " + stepNum + " of " + goalSteps.size() + " already done! " + step,
                HudMessageManager.MessageType.STATUS);
            // goalStepInProgress stays false, so the next check runs the same test on the
            // following step.
            goalStepIndex++;
            goalStepStartTime = System.currentTimeMillis();
            return;
        }

        // Start the current step — set flag immediately to prevent re-entry
        if (!goalStepInProgress) {
            // Set before startGoalStep because a helper may clear it again (smelt iron with 32
            // ingots on hand) so that the next check tests the step once more.
            goalStepInProgress = true;
            goalStepStartTime = System.currentTimeMillis();
            goalWaitingForPlayer = false;
            long now = System.currentTimeMillis();
            // A step announcement within 5000 ms of the previous one is dropped, so with checks
            // two seconds apart a step that starts soon after another may go unannounced.
            if (now - goalLastAnnounceTime > 5000) {
                HudMessageManager.addHudMessage("Step " + (goalStepIndex + 1) + " of " + goalSteps.size() + ": " + step,
                    HudMessageManager.MessageType.STATUS);
                goalLastAnnounceTime = now;
            }
            // Returning here keeps completion from being tested in the same check that started the
            // action.
            startGoalStep(step, mc, companion);
            return;
        }

        // Check if current step is complete.
        // Skipped while waiting for the player to do something.
        if (goalStepInProgress && !goalWaitingForPlayer && isGoalStepComplete(step, mc)) {
            // Reached only when the step is not waiting, so waiting steps move on only through
            // skipGoalStep, notifyDimensionChange or the setters.
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Step " + (goalStepIndex + 1) + " complete: " + step);
            goalStepIndex++;
            goalStepInProgress = false;
            goalStepStartTime = System.currentTimeMillis();
            // No goal-complete message here; the next check finds index >= size and sends it.
            if (goalStepIndex < goalSteps.size()) {
                // After the increment the index is the number of finished steps: finishing step 10
                // of 21 leaves index 10, so the message reads 'Step 10 of 21 done! (47%
                // complete)', since 1000/21 = 47.6 truncates to 47.
                int pct = (int)(goalStepIndex * 100.0 / goalSteps.size());
                String nextStep = goalSteps.get(goalStepIndex);
                HudMessageManager.addHudMessage("✓ Step " + goalStepIndex + " of " + goalSteps.size() + " done! (" + pct + "% complete)",
                    HudMessageManager.MessageType.STATUS);
                HudMessageManager.addHudMessage("Next: " + nextStep,
                    HudMessageManager.MessageType.SPOKEN);
            } else {
                // Last step done
                HudMessageManager.addHudMessage("✓ Step " + goalSteps.size() + " of " + goalSteps.size() + " done! (100% complete)",
                    HudMessageManager.MessageType.STATUS);
            }
        }

        // Timeout: if step takes >5 minutes, offer path forward
        if (goalStepInProgress && !goalWaitingForPlayer) {
            // After a completion in this same check, goalStepInProgress is already false, so no
            // reminder is considered.
            long elapsed = System.currentTimeMillis() - goalStepStartTime;
            long now = System.currentTimeMillis();
            // Both limits are 300000 ms: the step must be more than five minutes old, and the last
            // reminder, from any step, more than five minutes ago.
            if (elapsed > 5 * 60 * 1000 && now - lastTimeoutReminderMs > 5 * 60 * 1000) {
                lastTimeoutReminderMs = now;
                // getGoalStepAlternative ends with a generic string, so alt is never null here.
                String alt = getGoalStepAlternative(step);
                if (alt != null) {
                    HudMessageManager.addHudMessage("This step is taking a while. " + alt,
                        HudMessageManager.MessageType.STATUS);
                    HudMessageManager.addHudMessage("Say 'skip' to move on, or keep going!",
                        HudMessageManager.MessageType.SPOKEN);
                }
            }
        }
    }

    // ========== isGoalStepAlreadyDone: check inventory for done requirements ==========
    public boolean isGoalStepAlreadyDone(String step, class_310 mc) {
        // Tested before a step starts, to skip work the inventory already covers; branches run in
        // order, the first match decides, and unknown steps give false, so they always start.
        String lower = step.toLowerCase();
        CompanionInventory inventory = ctx.getInventory();

        // Gather wood — check inventory for logs
        if (lower.contains("gather wood") || lower.contains("64 logs")) {
            // Planks count at four per log, rounded down: 60 logs and 17 planks give 60 + 4 = 64,
            // enough to skip.
            int invCount = inventory.countByKeyword("log");
            // Also count planks (each log = 4 planks)
            if (invCount < 64) invCount += inventory.countByKeyword("planks") / 4;
            return invCount >= 64;
        }
        // Craft basic tools — check for pickaxe
        if (lower.contains("craft basic tools") || lower.contains("iron pickaxe")) {
            // Asks for an iron pickaxe, while isGoalStepComplete also accepts a stone one; a held
            // stone pickaxe therefore doesn't skip the step, but completes it on the first poll
            // after it starts.
            return inventory.countByKeyword("iron_pickaxe") > 0;
        }
        // Mine iron — check iron in inventory
        if (lower.contains("mine iron") && lower.contains("32")) {
            // Raw iron and ingots are added together, so 20 raw iron and 12 ingots reach 32.
            int invCount = inventory.countByKeyword("raw_iron") + inventory.countByKeyword("iron_ingot");
            return invCount >= 32;
        }
        // Smelt iron
        if (lower.contains("smelt iron")) {
            return inventory.countByKeyword("iron_ingot") >= 32;
        }
        // Iron armor/sword
        if (lower.contains("iron armor") || lower.contains("iron sword")) {
            return inventory.countByKeyword("iron_chestplate") > 0 && inventory.countByKeyword("iron_sword") > 0;
        }
        // Diamonds
        if (lower.contains("find diamonds") || (lower.contains("diamond") && lower.contains("at least 7")) || lower.contains("7 diamond")) {
            // 'diamond' with 'at least 7' matches the find step; the diamond crafting step has no
            // '7' and falls to the next branch.
            return inventory.countByKeyword("diamond") >= 7;
        }
        // Diamond gear
        if (lower.contains("diamond pickaxe") && lower.contains("diamond sword")) {
            return inventory.countByKeyword("diamond_pickaxe") > 0 && inventory.countByKeyword("diamond_sword") > 0;
        }
        // Obsidian
        if (lower.contains("obsidian") && lower.contains("10")) {
            return inventory.countByKeyword("obsidian") >= 10;
        }
        // Blazes — check blaze rods/powder
        if (lower.contains("blaze") && lower.contains("7")) {
            // One rod makes two powder, so 14 powder counts the same as 7 rods.
            return inventory.countByKeyword("blaze_rod") >= 7 || inventory.countByKeyword("blaze_powder") >= 14;
        }
        // Endermen — check ender pearls
        if (lower.contains("endermen") && lower.contains("12")) {
            return inventory.countByKeyword("ender_pearl") >= 12;
        }
        // Eyes of Ender
        if ((lower.contains("eyes of ender") && lower.contains("craft")) || lower.contains("craft eyes")) {
            // The two item ids are each compared with 12; their counts are not added.
            return inventory.countByKeyword("ender_eye") >= 12 || inventory.countByKeyword("eye_of_ender") >= 12;
        }

        return false;
    }

    // ========== startGoalStep: give the companion a concrete task for this step ==========
    public void startGoalStep(String step, class_310 mc, CompanionEntity companion) {
        // The lower-cased text is used for matching; the original step is kept for messages and
        // logs.
        String lower = step.toLowerCase();
        CompanionInventory inventory = ctx.getInventory();

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL: Starting step action for: " + step);

        // Each step returns; only one condition chain matches
        if (goalStepMiningOrGathering(lower, mc, companion, inventory)) return;
        if (goalStepCraftingAndSmelting(lower, mc, companion, inventory)) return;
        if (goalStepDimensionTransitions(lower, step, mc, companion, inventory)) return;
        if (goalStepNetherQuests(lower, mc, companion, inventory)) return;
        // Steps that no helper matches, such as every wither step and each netherite step except
        // 'Enter the Nether', go to goalStepFallback and wait for the player.
        if (goalStepEndgame(lower, step, mc, companion, inventory)) return;

        // Unknown step — ask the player for help
        goalStepFallback(step);
    }

    // -- Mining & gathering steps --
    private boolean goalStepMiningOrGathering(String lower, class_310 mc, CompanionEntity companion, CompanionInventory inventory) {
        // Wood mode plus a 64-log limit; isGoalStepComplete turns wood mode off again once 64
        // log-equivalents are held.
        if (lower.contains("gather wood") || lower.contains("64 logs")) {
            tasks.getMiningSystem().setMineWood(true);
            tasks.getMiningSystem().setLogBlockLimit(64);
            if (companion != null) companion.setStatusText("Goal: Gathering wood (64 logs)");
            NovaLogger.debugLog("GOAL_STEP: Started wood gathering — target 64 logs");
        } else if (lower.contains("mine iron") && lower.contains("32")) {
            // The target count is set after strip mining starts; the goal still judges completion
            // from inventory, not from this count.
            tasks.startStripMining("iron");
            tasks.getMiningSystem().setTargetBlockCount(32);
            if (companion != null) companion.setStatusText("Goal: Mining iron (need 32)");
            NovaLogger.debugLog("GOAL_STEP: Started iron mining — target 32 ore");
        } else if (lower.contains("find diamonds") || (lower.contains("diamond") && lower.contains("7"))) {
            // This branch takes any step that has both 'diamond' and '7' in its text, not only the
            // find step.
            tasks.startStripMining("diamond");
            tasks.getMiningSystem().setTargetBlockCount(7);
            if (companion != null) companion.setStatusText("Goal: Mining diamonds (need 7)");
            NovaLogger.debugLog("GOAL_STEP: Started diamond mining — target 7");
        } else if (lower.contains("obsidian") && lower.contains("10")) {
            // Obsidian mining starts only with a diamond pickaxe on hand; otherwise the step waits
            // for the player and is left by skipping.
            if (inventory.countByKeyword("diamond_pickaxe") > 0) {
                tasks.startStripMining("obsidian");
                tasks.getMiningSystem().setTargetBlockCount(10);
                if (companion != null) companion.setStatusText("Goal: Mining obsidian (need 10)");
            } else {
                HudMessageManager.addHudMessage("I need a diamond pickaxe to mine obsidian! Craft one first, or say 'skip'.",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            // Logged for both outcomes, including the waiting one.
            NovaLogger.debugLog("GOAL_STEP: Started obsidian mining");
        } else {
            // false tells startGoalStep to try the next helper; each matched branch returns true,
            // even one that only asks the player for help.
            return false;
        }
        return true;
    }

    // -- Crafting and smelting steps --
    private boolean goalStepCraftingAndSmelting(String lower, class_310 mc, CompanionEntity companion, CompanionInventory inventory) {
        // Asks for a single stone pickaxe at the first crafting table found within 16 blocks; the
        // first message shows whether or not a table turns up.
        if (lower.contains("craft basic tools")) {
            HudMessageManager.addHudMessage("I need a crafting table nearby to make tools. Let me craft what I can!",
                HudMessageManager.MessageType.STATUS);
            // Cleared first, so only the no-table path leaves the step waiting.
            goalWaitingForPlayer = false;
            // Look for a crafting table nearby
            class_2338 tablePos = findNearbyBlock(mc, companion, "crafting_table", 16);
            if (tablePos != null) {
                tasks.startCraft(tablePos, "stone_pickaxe", 1);
            } else {
                HudMessageManager.addHudMessage("I need a crafting table! Can you place one, or say 'skip' to move on?",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            NovaLogger.debugLog("GOAL_STEP: Started crafting basic tools");
        } else if (lower.contains("smelt iron")) {
            // All held raw iron goes into one smelting run, so 40 raw iron starts a 40-item
            // pipeline.
            int rawIron = inventory.countByKeyword("raw_iron");
            if (rawIron > 0) {
                tasks.getSmeltingSystem().startSmeltPipeline("raw_iron", rawIron, true);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL_STEP: Started smelting " + rawIron + " raw iron");
            } else if (inventory.countByKeyword("iron_ingot") >= 32) {
                HudMessageManager.addHudMessage("We already have enough iron ingots! Moving on.",
                    HudMessageManager.MessageType.STATUS);
                // Clearing the in-progress flag lets the next check run isGoalStepAlreadyDone,
                // which sees 32 ingots and advances.
                goalStepInProgress = false;
            } else {
                HudMessageManager.addHudMessage("I don't have raw iron to smelt. Try: mine iron ore in a cave, or check nearby chests.",
                    HudMessageManager.MessageType.STATUS);
                HudMessageManager.addHudMessage("Say 'skip' if you've smelted it yourself!",
                    HudMessageManager.MessageType.SPOKEN);
                // With neither raw iron nor 32 ingots, the step waits for the player.
                goalWaitingForPlayer = true;
            }
        } else if (lower.contains("iron armor") || (lower.contains("iron sword") && lower.contains("shield"))) {
            // Queue all iron gear crafts
            class_2338 tablePos = findNearbyBlock(mc, companion, "crafting_table", 16);
            // The first of the seven items starts at once; the other six stay in pendingGoalCrafts
            // for tickGoal to start one at a time at the same table.
            if (tablePos != null) {
                // Clearing first means a second start replaces the queue instead of adding to it.
                pendingGoalCrafts.clear();
                pendingGoalCrafts.addAll(List.of("iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots", "iron_sword", "shield", "bucket"));
                pendingGoalCraftTablePos = tablePos;
                String first = pendingGoalCrafts.remove(0);
                tasks.startCraft(tablePos, first, 1);
                HudMessageManager.addHudMessage("Crafting iron gear — helmet, chestplate, leggings, boots, sword, shield, bucket!",
                    HudMessageManager.MessageType.STATUS);
            } else {
                HudMessageManager.addHudMessage("I need a crafting table to make iron gear! Place one nearby.",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            NovaLogger.debugLog("GOAL_STEP: Started crafting iron gear");
        } else if (lower.contains("diamond pickaxe") && lower.contains("diamond sword")) {
            // Same queue pattern with three items: the pickaxe starts now, and tickGoal later
            // starts the sword and the enchanting table.
            class_2338 tablePos = findNearbyBlock(mc, companion, "crafting_table", 16);
            if (tablePos != null) {
                pendingGoalCrafts.clear();
                pendingGoalCrafts.addAll(List.of("diamond_pickaxe", "diamond_sword", "enchanting_table"));
                pendingGoalCraftTablePos = tablePos;
                String first = pendingGoalCrafts.remove(0);
                tasks.startCraft(tablePos, first, 1);
                HudMessageManager.addHudMessage("Crafting diamond pickaxe, sword, and enchanting table!",
                    HudMessageManager.MessageType.STATUS);
            } else {
                HudMessageManager.addHudMessage("Need a crafting table for diamond gear! Place one nearby.",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            NovaLogger.debugLog("GOAL_STEP: Started crafting diamond gear");
        } else if (lower.contains("craft eyes") || (lower.contains("eyes of ender") && lower.contains("craft"))) {
            class_2338 tablePos = findNearbyBlock(mc, companion, "crafting_table", 16);
            if (tablePos != null && inventory.countByKeyword("blaze_powder") > 0 && inventory.countByKeyword("ender_pearl") > 0) {
                // One eye per powder-and-pearl pair, so 9 powder and 12 pearls craft 9; the count
                // goes to a single startCraft call, not to the queue.
                int canCraft = Math.min(inventory.countByKeyword("blaze_powder"), inventory.countByKeyword("ender_pearl"));
                tasks.startCraft(tablePos, "ender_eye", canCraft);
                HudMessageManager.addHudMessage("Crafting " + canCraft + " Eyes of Ender!",
                    HudMessageManager.MessageType.STATUS);
            } else if (inventory.countByKeyword("blaze_rod") > 0) {
                // Reached with rods held but no table, no powder or no pearls; each of those cases
                // shows the rod-to-powder message.
                HudMessageManager.addHudMessage("I need to convert blaze rods to blaze powder first, then craft eyes. Need a crafting table!",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            } else {
                HudMessageManager.addHudMessage("I need blaze powder and ender pearls to craft Eyes of Ender!",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            NovaLogger.debugLog("GOAL_STEP: Crafting Eyes of Ender");
        } else {
            return false;
        }
        return true;
    }

    // -- Dimension transition steps (portals) --
    private boolean goalStepDimensionTransitions(String lower, String step, class_310 mc, CompanionEntity companion, CompanionInventory inventory) {
        // Only the 10-obsidian count is checked before building.
        if (lower.contains("build nether portal") || lower.contains("4x5 obsidian")) {
            if (inventory.countByKeyword("obsidian") >= 10) {
                HudMessageManager.addHudMessage("Building the nether portal! Stand back...",
                    HudMessageManager.MessageType.STATUS);
                // The facing from the companion's yaw is turned clockwise, so a companion facing
                // north gets a base three blocks east of its block; the build receives the
                // unturned facing.
                class_2338 base = companion.method_24515().method_10079(
                    TaskExecutor.dirFromYaw(companion.method_36454()).method_10170(), 3);
                tasks.getBuildingSystem().startBuildPortal(base, TaskExecutor.dirFromYaw(companion.method_36454()));
            } else {
                HudMessageManager.addHudMessage("Need at least 10 obsidian for the portal! I have " +
                    inventory.countByKeyword("obsidian") + ".",
                    HudMessageManager.MessageType.STATUS);
                goalWaitingForPlayer = true;
            }
            NovaLogger.debugLog("GOAL_STEP: Build nether portal");
        } else if (lower.contains("enter the nether") || lower.contains("enter the end") || lower.contains("return to overworld")) {
            // All three transitions share this message; notifyDimensionChange advances these steps
            // once the matching dimension is reached.
            HudMessageManager.addHudMessage("I need you to walk us through the portal! Step into it and I'll follow you.",
                HudMessageManager.MessageType.STATUS);
            goalWaitingForPlayer = true;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL_STEP: Waiting for player to enter portal — " + step);
        } else {
            return false;
        }
        return true;
    }

    // -- Nether quest steps (fortress, blazes, endermen) --
    private boolean goalStepNetherQuests(String lower, class_310 mc, CompanionEntity companion, CompanionInventory inventory) {
        // Finding the fortress is left to the player: tips are shown and the step waits until
        // skipped.
        if (lower.contains("find") && lower.contains("fortress")) {
            HudMessageManager.addHudMessage("Let's explore the Nether to find a fortress! I'll follow your lead.",
                HudMessageManager.MessageType.SPOKEN);
            HudMessageManager.addHudMessage("Tip: Travel East or West (along X axis) — fortresses align on the Z axis.",
                HudMessageManager.MessageType.STATUS);
            HudMessageManager.addHudMessage("If you can't find one: try building bridges across lava lakes, or explore at Y=50-70.",
                HudMessageManager.MessageType.CRITICAL);
            HudMessageManager.addHudMessage("Say 'skip' when we arrive, or 'next step' to move on.",
                HudMessageManager.MessageType.STATUS);
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Looking for Nether Fortress — needs player guidance");
        } else if (lower.contains("kill blaze") || lower.contains("blaze rod")) {
            HudMessageManager.addHudMessage("Time to hunt Blazes! I'll attack any I see. We need at least 7 blaze rods.",
                HudMessageManager.MessageType.STATUS);
            // The rod count is shown once, as it stands when the step starts.
            HudMessageManager.addHudMessage("I have " + inventory.countByKeyword("blaze_rod") + " blaze rods so far.",
                HudMessageManager.MessageType.STATUS);
            // Turning passive mode off lets the companion fight; nothing in this class turns it
            // back on, not even when the goal ends.
            tasks.setPassiveMode(false);
            // The step waits for the player, so isGoalStepComplete's seven-rod test is not polled
            // for it.
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Hunting blazes — combat enabled");
        } else if (lower.contains("kill endermen") || lower.contains("ender pearl")) {
            HudMessageManager.addHudMessage("We need ender pearls! I'll attack Endermen when we find them. Need at least 12 pearls.",
                HudMessageManager.MessageType.STATUS);
            HudMessageManager.addHudMessage("Tip: Warped Forests have tons of Endermen. I have " +
                inventory.countByKeyword("ender_pearl") + " pearls so far.",
                HudMessageManager.MessageType.STATUS);
            tasks.setPassiveMode(false);
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Hunting endermen for ender pearls");
        } else {
            // Any step text not matched above goes on to goalStepEndgame.
            return false;
        }
        return true;
    }

    // -- Endgame steps (stronghold, end portal, dragon) --
    private boolean goalStepEndgame(String lower, String step, class_310 mc, CompanionEntity companion, CompanionInventory inventory) {
        // Locating the stronghold is left to the player throwing eyes; both wordings share these
        // messages and wait.
        if (lower.contains("eyes of ender to locate") || lower.contains("navigate to stronghold")) {
            HudMessageManager.addHudMessage("Throw an Eye of Ender so I can see which direction the stronghold is! I'll follow where it goes.",
                HudMessageManager.MessageType.SPOKEN);
            HudMessageManager.addHudMessage("Hold an Eye of Ender and use it — I'll track the direction!",
                HudMessageManager.MessageType.SPOKEN);
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Waiting for player to throw Eye of Ender");
        } else if (lower.contains("find end portal") || lower.contains("portal room")) {
            HudMessageManager.addHudMessage("We need to find the End Portal room inside the stronghold. Look for silverfish spawners and green portal frames!",
                HudMessageManager.MessageType.SPOKEN);
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Searching for End Portal room");
        } else if (lower.contains("place eyes") && lower.contains("portal frame")) {
            HudMessageManager.addHudMessage("Place Eyes of Ender into each empty frame block! I'll help if I can.",
                HudMessageManager.MessageType.SPOKEN);
            goalWaitingForPlayer = true;
            NovaLogger.debugLog("GOAL_STEP: Placing Eyes of Ender in portal frame");
        } else if (lower.contains("destroy end crystals") || lower.contains("kill the ender dragon")) {
            HudMessageManager.addHudMessage("THE FINAL BATTLE! First, destroy all End Crystals on the pillars. Then attack the dragon's HEAD when she perches!",
                HudMessageManager.MessageType.SPOKEN);
            HudMessageManager.addHudMessage("Strategy: I'll shoot crystals with my bow and dodge dragon breath. Hit the dragon's HEAD during perch!",
                HudMessageManager.MessageType.SPOKEN);
            HudMessageManager.addHudMessage("I'll stay near the center platform and help with ranged attacks.",
                HudMessageManager.MessageType.SPOKEN);
            // Disable passive mode — we want to fight the dragon!
            tasks.setPassiveMode(false);
            // Not waiting, so completion polling and the five-minute reminder both run during the
            // final fight.
            goalWaitingForPlayer = false; // Companion actively helps
            NovaLogger.debugLog("GOAL_STEP: Final boss fight — Ender Dragon (active combat support enabled)");
        } else {
            return false;
        }
        return true;
    }

    // -- Fallback for unrecognized steps --
    private void goalStepFallback(String step) {
        // The tip is fetched first so it can follow the help request.
        String alt = getGoalStepAlternative(step);
        HudMessageManager.addHudMessage("I need help with this step: " + step,
            HudMessageManager.MessageType.STATUS);
        // Only the generic closing tip starts with "Say 'skip'", and it is dropped because the
        // next message says the same; the crafting-table tip uses a lower-case 'say' and is kept.
        if (alt != null && !alt.contains("Say 'skip'")) {
            HudMessageManager.addHudMessage("Tip: " + alt,
                HudMessageManager.MessageType.STATUS);
        }
        HudMessageManager.addHudMessage("Say 'skip' when you've done it, or 'next step' to move on!",
            HudMessageManager.MessageType.STATUS);
        // Every fallback step waits, so these steps end only by skipping.
        goalWaitingForPlayer = true;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("GOAL_STEP: Fallback — waiting for player on: " + step);
    }

    // ========== isGoalStepComplete: check if a goal step has been accomplished ==========
    public boolean isGoalStepComplete(String step, class_310 mc) {
        // Polled on each check while a step is in progress and not waiting; only the wood branch
        // has a side effect, and unmatched steps give false.
        String lower = step.toLowerCase();
        CompanionInventory inventory = ctx.getInventory();

        if (lower.contains("gather wood") || lower.contains("64 logs")) {
            int logs = inventory.countByKeyword("log");
            // Unlike the already-done check, planks are always added here; the resulting test is
            // the same.
            logs += inventory.countByKeyword("planks") / 4;
            // Wood mode is turned off on success so chopping stops after 64; the log limit set at
            // start stays as it was.
            if (logs >= 64) { tasks.getMiningSystem().setMineWood(false); return true; }
            return false;
        }
        if (lower.contains("craft basic tools")) {
            // Accepts a stone pickaxe, which is what the start action crafts, so the step can
            // finish without an iron one.
            return inventory.countByKeyword("iron_pickaxe") > 0 || inventory.countByKeyword("stone_pickaxe") > 0;
        }
        if (lower.contains("mine iron") && lower.contains("32")) {
            int iron = inventory.countByKeyword("raw_iron") + inventory.countByKeyword("iron_ingot");
            return iron >= 32;
        }
        if (lower.contains("smelt iron")) {
            return inventory.countByKeyword("iron_ingot") >= 32;
        }
        // Only the chestplate and sword are checked, so the step can finish with gear still
        // queued; tickGoal keeps starting those crafts during later steps.
        if (lower.contains("iron armor") || (lower.contains("iron sword") && lower.contains("shield"))) {
            return inventory.countByKeyword("iron_chestplate") > 0 && inventory.countByKeyword("iron_sword") > 0;
        }
        // Seven diamonds finish this; the same branch also takes other step text that contains
        // 'diamond' and '7'.
        if (lower.contains("find diamonds") || (lower.contains("diamond") && lower.contains("7"))) {
            return inventory.countByKeyword("diamond") >= 7;
        }
        if (lower.contains("diamond pickaxe") && lower.contains("diamond sword")) {
            return inventory.countByKeyword("diamond_pickaxe") > 0 && inventory.countByKeyword("diamond_sword") > 0;
        }
        if (lower.contains("obsidian") && lower.contains("10")) {
            return inventory.countByKeyword("obsidian") >= 10;
        }
        // Finishes once no portal build is running and fewer than 10 obsidian remain: ending a
        // build with 2 obsidian passes, still holding 10 or more does not.
        if (lower.contains("build nether portal")) {
            // Done once the portal build has finished and the obsidian has been used up
            return !tasks.getBuildingSystem().isBuildingPortal() && inventory.countByKeyword("obsidian") < 10;
        }
        if (lower.contains("blaze") && lower.contains("7")) {
            return inventory.countByKeyword("blaze_rod") >= 7 || inventory.countByKeyword("blaze_powder") >= 14;
        }
        if (lower.contains("endermen") && lower.contains("12")) {
            return inventory.countByKeyword("ender_pearl") >= 12;
        }
        // Any step that mentions eyes of ender reaches this test, but the locate and place steps
        // wait for the player and are not polled.
        if (lower.contains("eyes of ender") || lower.contains("craft eyes")) {
            return inventory.countByKeyword("ender_eye") >= 12 || inventory.countByKeyword("eye_of_ender") >= 12;
        }

        // Steps with no matching branch here never report complete on their own and move on by
        // skipping.
        return false;
    }

    // ========== getGoalStepAlternative: suggest alternatives if a step is stuck ==========
    private String getGoalStepAlternative(String step) {
        // Gives one tip per step text, first match wins, and always returns a string; the last
        // line is the generic fallback.
        String lower = step.toLowerCase();
        if (lower.contains("gather wood")) {
            return "Try a dark oak or spruce forest — bigger trees = more logs per tree.";
        }
        if (lower.contains("mine iron")) {
            return "Try a cave instead of strip mining — exposed iron is faster. Ravines are great too.";
        }
        if (lower.contains("find diamonds")) {
            return "Make sure you're at Y=-59. Branch mine every 4 blocks. Fortune III gives 2x more.";
        }
        if (lower.contains("obsidian")) {
            return "Pour water on lava lakes at lava level for easy obsidian. Need a diamond pickaxe!";
        }
        // Tested before the Wither Skeleton tip, so 'Gather 3 Wither Skeleton Skulls (Nether
        // Fortress ...)' gets this fortress tip.
        if (lower.contains("nether fortress") || (lower.contains("find") && lower.contains("fortress"))) {
            return "Travel East or West (along the X axis) — fortresses align on the Z axis. Look for dark nether bricks.";
        }
        if (lower.contains("blaze")) {
            return "Build a small platform near the blaze spawner for safety. Snowballs deal 3 damage each!";
        }
        if (lower.contains("endermen") || lower.contains("ender pearl")) {
            return "Warped Forests have tons of Endermen. Or trade with Cleric villagers for ender pearls.";
        }
        if (lower.contains("stronghold")) {
            return "Throw multiple Eyes of Ender from different spots to triangulate. Dig when one goes straight down.";
        }
        if (lower.contains("end crystal") || lower.contains("ender dragon")) {
            return "Shoot crystals with a bow first. For caged ones, pillar up and break the cage. Attack the dragon's HEAD during perch.";
        }
        if (lower.contains("wither skeleton")) {
            return "Wither Skeletons only spawn in fortress corridors. Clear the area and use Looting III for better skull drop rate.";
        }
        if (lower.contains("ancient debris")) {
            return "Bed explosions at Y=15 are the fastest method! Bring lots of cheap beds.";
        }
        // Matches any text with both 'craft' and 'table', such as the diamond crafting step, which
        // names an enchanting table.
        if (lower.contains("craft") && lower.contains("table")) {
            return "Place a crafting table nearby, or say 'skip' if you've already crafted what we need.";
        }
        return "Say 'skip' to move on if you've handled this, or keep at it — we'll get there!";
    }

    // ========== getDetailedGoalStatus: percentage + details ==========
    public String getDetailedGoalStatus(class_310 mc) {
        // Returns null when idle, where getGoalStatus returns a message.
        if (!executingGoal || goalSteps.isEmpty()) return null;
        String cName = PriviZaClient.cfg().companionName;
        int total = goalSteps.size();
        int done = goalStepIndex;
        // Finished steps over the total, truncated: 20 of 21 done reads 95%, so 100% appears only
        // when no step remains.
        int pct = (int)(done * 100.0 / total);
        String current = goalStepIndex < total ? goalSteps.get(goalStepIndex) : "completing...";

        StringBuilder sb = new StringBuilder();
        sb.append(currentGoalName).append(" — ").append(pct).append("% complete (").append(done).append("/").append(total).append(" steps)\n");
        sb.append("Current: ").append(current);
        if (goalWaitingForPlayer) sb.append(" (waiting for you!)");
        else if (goalStepInProgress) sb.append(" (in progress)");

        // Show next step hint
        if (goalStepIndex + 1 < total) {
            // No next-step hint on the last step, where index + 1 equals the total.
            sb.append("\nUp next: ").append(goalSteps.get(goalStepIndex + 1));
        }
        return sb.toString();
    }

    // ========== findNearbyBlock: scan nearby blocks for a keyword ==========
    private class_2338 findNearbyBlock(class_310 mc, CompanionEntity companion, String blockKeyword, int radius) {
        // Without a client world or a companion, no search is made.
        if (mc.field_1687 == null || companion == null) return null;
        class_2338 center = companion.method_24515();
        // Scans a box (2r+1) wide on x and z and 7 blocks tall, from 3 below to 3 above the
        // companion's block: radius 16 checks 33 x 7 x 33 = 7623 positions per call.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    class_2338 pos = center.method_10069(x, y, z);
                    class_2680 state = mc.field_1687.method_8320(pos);
                    // The block's registry id path, without its namespace, is matched by
                    // substring, so any id containing the keyword counts.
                    String blockId = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
                    // Returns the first hit in x, then y, then z order from the most negative
                    // corner, which is not always the nearest block.
                    if (blockId.contains(blockKeyword)) return pos;
                }
            }
        }
        // null lets callers fall back to asking the player.
        return null;
    }

    // ========== notifyDimensionChange: auto-complete dimension-transition goal steps ==========
    public void notifyDimensionChange(String newDimension) {
        // Advances a portal step without polling, matching both the current step text and the new
        // dimension string by substring.
        if (!executingGoal || goalSteps.isEmpty()) return;
        // An index past the end gives an empty string, which matches no branch.
        String step = goalStepIndex < goalSteps.size() ? goalSteps.get(goalStepIndex).toLowerCase() : "";
        // The End check needs 'the_end' in the dimension string; the other two need only 'nether'
        // or 'overworld'.
        if (step.contains("enter the nether") && newDimension.contains("nether")) {
            NovaLogger.debugLog("GOAL: Auto-completing 'Enter the Nether' — dimension changed to nether");
            goalStepInProgress = false;
            goalWaitingForPlayer = false;
            // No message is queued here; the next tickGoal finds goalStepInProgress false and
            // tests or starts the following step.
            goalStepIndex++;
            goalStepStartTime = System.currentTimeMillis();
        } else if (step.contains("return to overworld") && newDimension.contains("overworld")) {
            NovaLogger.debugLog("GOAL: Auto-completing 'Return to Overworld' — dimension changed to overworld");
            goalStepInProgress = false;
            goalWaitingForPlayer = false;
            goalStepIndex++;
            goalStepStartTime = System.currentTimeMillis();
        } else if (step.contains("enter the end") && newDimension.contains("the_end")) {
            NovaLogger.debugLog("GOAL: Auto-completing 'Enter The End' — dimension changed to end");
            goalStepInProgress = false;
            goalWaitingForPlayer = false;
            goalStepIndex++;
            goalStepStartTime = System.currentTimeMillis();
        }
    }

    // ========== Accessors ==========
    public void setCurrentGoalName(String name) { this.currentGoalName = name; }
    /**
     * These setters each change one field without the resets the command methods do; setting an
     * index leaves goalStepInProgress and the waiting flag as they are.
     */
    public void setExecutingGoal(boolean executing) { this.executingGoal = executing; }
    public boolean isGoalStepInProgress() { return goalStepInProgress; }
    public void setGoalStepInProgress(boolean inProgress) { this.goalStepInProgress = inProgress; }
    public void setGoalStepIndex(int index) { this.goalStepIndex = index; }
    public void setGoalStepStartTime(long startTime) { this.goalStepStartTime = startTime; }
    public void setGoalWaitingForPlayer(boolean waiting) { this.goalWaitingForPlayer = waiting; }
    /**
     * Resets goal state and the craft queue; goalTickCounter, goalLastAnnounceTime,
     * lastTimeoutReminderMs and goalStepStartTime keep their values.
     */
    public void clearGoalState() {
        executingGoal = false;
        currentGoalName = null;
        // Empties the current list in place, so a view from getGoalSteps then shows it empty.
        goalSteps.clear();
        goalStepIndex = 0;
        goalStepInProgress = false;
        goalWaitingForPlayer = false;
        pendingGoalCrafts.clear();
        pendingGoalCraftTablePos = null;
    }

    /**
     * An error ends an active goal through stopGoal with the client instance, so the cancel
     * message appears when a player exists.
     */
    @Override
    public void recoverFromError() { stopGoal(class_310.method_1551()); }
}
