/*
 * Holds one multi-step mission at a time: a goal, an ordered list of step texts and the index of
 * the current step. A plan comes either from startMission, which asks AIBrain for one and gets it
 * back through a callback, or from setLocalMission, which takes the steps directly. startMission,
 * setLocalMission and cancelMission each bump a generation counter, so a plan reply that arrives
 * after a newer mission or a cancel is ignored. The remaining methods read this state to show
 * progress on the HUD, speak through the speech callback, or give timed reminders from
 * tickMission.
 */
package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * Mission planning and tracking system for multi-step goals.
 *
 * Manages mission lifecycle: start → GPT plan → step tracking → completion/cancel.
 */
public class MissionManager {

    private final AIBrain brain;
    private final TaskExecutor tasks;
    /**
     * Speech and logging are supplied by the owner. The speech callback takes the text and the mc
     * handle it was called with.
     */
    private final BiConsumer<String, class_310> speechCallback;
    private final Consumer<String> logCallback;

    // Active mission state
    private String activeMission = null;
    /**
     * Null while no plan exists, including while a requested plan has not yet arrived.
     */
    private volatile List<String> missionSteps = null;
    /**
     * 0-based position of the current step in missionSteps.
     */
    private int missionStepIndex = 0;
    private boolean missionPaused = false;
    private long lastMissionReminder = 0;
    /**
     * A plan callback compares the value it captured with this counter to tell whether its mission
     * is still current.
     */
    private volatile int missionGeneration = 0;

    public MissionManager(AIBrain brain, TaskExecutor tasks,
                          BiConsumer<String, class_310> speechCallback,
                          Consumer<String> logCallback) {
        this.brain = brain;
        this.tasks = tasks;
        this.speechCallback = speechCallback;
        this.logCallback = logCallback;
    }

    // ─── Accessors ───

    public String getActiveMission() { return activeMission; }
    /**
     * A read-only view of the current list, not a copy; null when no plan exists.
     */
    public List<String> getMissionSteps() { return missionSteps != null ? Collections.unmodifiableList(missionSteps) : null; }
    public int getMissionStepIndex() { return missionStepIndex; }
    /**
     * hasMission is true as soon as a goal is set, but hasMissionReady is true only once steps
     * exist, which differs while a plan reply is pending.
     */
    public boolean hasMissionReady() { return activeMission != null && missionSteps != null; }
    public boolean hasMission() { return activeMission != null; }

    // ─── Mission Lifecycle ───

    /** Start a new mission: announce, set pending, request GPT plan */
    public void startMission(String goal, class_310 mc) {
        // Each call takes a new generation, then resets all mission state so steps, pause and
        // reminder timing from an earlier mission do not carry over.
        final int gen = ++missionGeneration;
        activeMission = goal;
        missionSteps = null;
        missionStepIndex = 0;
        missionPaused = false;
        lastMissionReminder = 0;
        logCallback.accept("MISSION: Starting new mission: '" + goal + "'");
        speechCallback.accept("New mission: " + goal + "! Let me figure out what we need...", mc);

        // Ask GPT for a plan
        brain.requestMissionPlan(goal, tasks.getInventory().getFullSummary(), plan -> {
            // The reply is dropped if another mission started or a cancel happened after the
            // request was made.
            if (gen != missionGeneration) return;
            // A null or empty plan leaves activeMission set with no steps; the only effect is a
            // spoken request for more detail.
            if (plan == null || plan.isEmpty()) {
                mc.execute(() -> speechCallback.accept("I'm not sure how to do that. Can you be more specific?", mc));
                return;
            }
            NovaLogger.debugLog("MISSION: GPT plan for '" + goal + "': " + plan);
            mc.execute(() -> {
                // The generation is checked again because it can change between scheduling this
                // task and running it.
                if (gen != missionGeneration) return;
                // The plan is copied into a new list, so later edits to the caller's list do not
                // reach missionSteps.
                missionSteps = new ArrayList<>(plan);
                // Build a plan summary (first five steps)
                StringBuilder sb = new StringBuilder("Mission plan for " + goal + ":\n");
                for (int i = 0; i < Math.min(plan.size(), 5); i++) {
                    sb.append("§a").append(i + 1).append(". §f").append(plan.get(i)).append("\n");
                }
                if (plan.size() > 5) sb.append("§7...and " + (plan.size() - 5) + " more steps");
                // Start step 1 analysis
                checkMissionIngredients(mc);
            });
        });
    }

    /** Show mission progress and ask player about current resources for the current step */
    public void checkMissionIngredients(class_310 mc) {
        // Returns silently when no plan exists or the index has run past the last step.
        if (missionSteps == null || missionStepIndex >= missionSteps.size()) return;
        String step = missionSteps.get(missionStepIndex);
        String name = PriviZaClient.cfg().companionName;
        // Show mission progress overlay
        {
            List<String> missionLines = new ArrayList<>();
            for (int i = 0; i < missionSteps.size(); i++) {
                // Steps before the index show "Done ", the current one "> " and later ones blank.
                // At index 1 of 3 this gives "Done 1. …", "> 2. …" and "  3. …".
                String prefix = i < missionStepIndex ? "Done " : (i == missionStepIndex ? "> " : "  ");
                missionLines.add(prefix + (i + 1) + ". " + missionSteps.get(i));
            }
            HudMessageManager.addHudMessages(name + " -- Mission: " + activeMission, missionLines);
        }
        // Speak the step
        speechCallback.accept("Step " + (missionStepIndex + 1) + ": " + step + " — Do you have what we need, or should we go get it?", mc);
    }

    /** Periodic tick: remind player of current step (at most once a minute, only while following) */
    public void tickMission(class_310 mc) {
        // Does nothing without a plan or while paused.
        if (activeMission == null || missionSteps == null || missionPaused) return;
        long now = System.currentTimeMillis();
        if (now - lastMissionReminder < 60000) return; // 1 min between reminders
        // The timestamp is updated before the mode check, so a check made while not following
        // still uses up that minute. The first tick after a mission starts fires at once because
        // the timestamp was reset to 0.
        lastMissionReminder = now;
        // Don't interrupt skill work
        if (tasks.getCurrentMode() != BehaviorMode.FOLLOWING) return;
        // Once the index passes the last step, "done!" is shown instead of a step.
        String step = missionStepIndex < missionSteps.size() ? missionSteps.get(missionStepIndex) : "done!";
        String name = PriviZaClient.cfg().companionName;
        HudMessageManager.addHudMessage(name + " [Mission: " + activeMission + "] Next: " + step, HudMessageManager.MessageType.STATUS);
    }

    /** Cancel the current mission */
    public void cancelMission(class_310 mc) {
        if (activeMission != null) {
            logCallback.accept("MISSION: Cancelled '" + activeMission + "' at step " + missionStepIndex);
            speechCallback.accept("Okay, scrapping the mission: " + activeMission, mc);
            activeMission = null;
            missionSteps = null;
            missionStepIndex = 0;
            missionPaused = false;
            // Bumping the generation makes any plan reply still pending for this mission get
            // dropped.
            missionGeneration++;
        } else {
            speechCallback.accept("We don't have an active mission right now!", mc);
        }
    }

    /** Show current mission status */
    public void showStatus(class_310 mc) {
        if (activeMission != null && missionSteps != null) {
            // An index past the last step reports "all done!" in place of a step text.
            String current = missionStepIndex < missionSteps.size()
                ? missionSteps.get(missionStepIndex) : "all done!";
            speechCallback.accept("Mission: " + activeMission +
                "\nStep " + (missionStepIndex + 1) + "/" + missionSteps.size() +
                ": " + current, mc);
        } else {
            speechCallback.accept("No active mission. Tell me 'I want to make X' to start one!", mc);
        }
    }

    // ─── Local Mission Support ───

    /** Set a mission directly from local knowledge (no GPT call) */
    public void setLocalMission(String goal, List<String> steps) {
        activeMission = goal;
        // The steps are copied. The generation bump discards any plan reply still outstanding from
        // an earlier startMission.
        missionSteps = new ArrayList<>(steps);
        missionStepIndex = 0;
        missionPaused = false;
        missionGeneration++;
        logCallback.accept("GOAL_PLAN: Set '" + goal + "' as active mission with " +
            steps.size() + " steps (local knowledge)");
    }

    /** Confirm and announce the start of the mission */
    public void confirmStart(class_310 mc) {
        // Always names the first step, regardless of missionStepIndex, and does nothing when no
        // steps exist.
        if (missionSteps == null || missionSteps.isEmpty()) return;
        logCallback.accept("MISSION_START: Player confirmed start of '" + activeMission + "'");
        speechCallback.accept("Starting mission: " + activeMission + "! Step 1: " + missionSteps.get(0), mc);
    }

    /** Return unused items to chest */
    public void handleReturnItemsCommand(class_310 mc, CompanionEntity companion) {
        // A null companion does nothing; otherwise the chest system is told to return unused
        // items.
        if (companion == null) return;
        tasks.getChestSystem().triggerReturnUnused();
        speechCallback.accept("Returning unused items to the chest!", mc);
    }
}
