/*
 * Coordinates one AI companion: it holds the spawned companion entity, its server-side fake player
 * and every command handler, routes player chat and voice input through classifiers and two
 * command routers, and drives all per-tick work from tick(). Chat enters onChatMessage, may be
 * split into a first clause and a deferred one, and then flows through cmdRouter1, which calls
 * back into this class through its host for knowledge, inventory, memory-queue and second-stage
 * routing. tick() runs only while active and companionReady are set. It handles world and
 * dimension changes by removing and respawning the entity, applies AI decisions handed over
 * through atomic references, and reacts to the task executor's completion flag to advance the
 * memory queue, the job queue and any deferred command. Entity references are written through
 * setCompanionThreadSafe or posted with execute, so work started on the server thread lands back
 * on the client thread.
 */
package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.ai.AIDecision;
import com.priviza.ai.GameKnowledge;
import com.priviza.ai.WorldContext;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.context.ContextResolver;
import com.priviza.core.ErrorWindow;
import com.priviza.core.NovaConstants;
import com.priviza.core.NovaHttp;
import com.priviza.core.NovaLogger;
import com.priviza.nms.fake.FakePlayerSpawner;
import com.priviza.nms.fake.FakeServerPlayer;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.render.NovaSkins;
import com.priviza.render.ParticleManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.tasks.systems.CraftingSystem;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.voice.IntentClassifier;
import com.priviza.voice.TextToSpeechManager;
import com.priviza.voice.TtsChirpManager;
import com.priviza.voice.VoiceProcessor;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1132;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Central manager — owns the companion entity and delegates to specialized handlers.
 */
public class CompanionManager {

    /** Reused across all HTTP calls. */
    private static final HttpClient SHARED_HTTP_CLIENT = NovaHttp.HTTP;

    /**
     * Current companion entity; null while not summoned and between removal and respawn. Several
     * methods read it once into a local (c, localCompanion, ac) so a later reset to null cannot
     * affect them partway through.
     */
    volatile CompanionEntity companion;
    /** True once the entity is fully spawned; tick code skips until this is set. */
    volatile boolean companionReady = false;

    /** Server-side fake player mirroring Nova's position; cleared on skin refresh and dismiss. */
    volatile FakeServerPlayer fakeServerPlayer;

    /** Returns the server-side fake player, or null if not spawned. */
    public FakeServerPlayer getFakeServerPlayer() {
        return fakeServerPlayer;
    }

    /**
     * Re-spawns the fake player with the current skin (called when the user changes Nova's skin).
     * No-ops if no fake is spawned.
     */
    public void refreshFakeSkin() {
        class_310 mc = class_310.method_1551();
        class_1132 server = mc.method_1576();
        if (server == null) return; // single-player only

        // Snapshot the field so the despawn below still targets the old fake after the field is
        // cleared.
        FakeServerPlayer oldFake = fakeServerPlayer;
        if (oldFake == null) return; // not summoned

        CompanionEntity c = companion;
        if (c == null) return;

        // Gather spawn parameters from the companion before despawning
        String novaName = PriviZaClient.config != null
                && PriviZaClient.config.companionName != null
                ? PriviZaClient.config.companionName : "Nova";
        // The fake's UUID is derived from the configured name, falling back to "Nova" when the
        // config or its name is null, so the replacement fake is built from the same name input as
        // the one it replaces.
        UUID fpUuid = FakePlayerSpawner.deriveNovaUuid(novaName);
        // Custom skin wins; a bundled skin leaves skinUser null
        String skinUser = null;
        // With no config, or an empty or bundled companionSkinUsername and no custom name,
        // skinUser stays null. An empty customSkinUsername counts as absent, so it does not block
        // the companionSkinUsername fallback.
        if (PriviZaClient.config != null) {
            String custom = PriviZaClient.config.customSkinUsername;
            if (custom != null && !custom.isEmpty()) {
                skinUser = custom;
            } else {
                String bp = PriviZaClient.config.companionSkinUsername;
                if (bp != null && !bp.isEmpty() && !NovaSkins.isBundled(bp)) {
                    skinUser = bp;
                }
            }
        }
        // Copied to a final local because skinUser is reassigned above and the asynchronous
        // callbacks below need an effectively final value.
        final String skinFinal = skinUser;

        // Position, rotation and dimension key are read from c now, because the despawn completes
        // asynchronously and c may have moved or gone by then.
        double cx = c.method_23317(), cy = c.method_23318(), cz = c.method_23321();
        float cyaw = c.method_36454(), cpitch = c.method_36455();
        class_5321<class_1937> dimKey = c.method_73183().method_27983();

        // Clear reference immediately so the tick-side null check holds during the transition
        fakeServerPlayer = null;

        // Despawn old, then spawn new
        FakePlayerSpawner.despawn(server, oldFake).whenComplete((v, err) -> {
            // Runs once the despawn future completes; err is not inspected, so the spawn is
            // attempted either way. If the companion's dimension world is missing on the server,
            // the world from method_30002 is used instead.
            class_3218 sw = server.method_3847(dimKey);
            if (sw == null) sw = server.method_30002();
            FakePlayerSpawner.spawn(
                    server, sw, fpUuid, novaName, cx, cy, cz, cyaw, cpitch, skinFinal
            ).whenComplete((newFake, spawnErr) -> {
                // On spawn failure fakeServerPlayer stays null, so the position sync in tick()
                // stays off until the fake is spawned again.
                if (spawnErr != null) {
                    NovaLogger.debugLog("FAKE_SKIN_REFRESH: failed — " + spawnErr.getMessage());
                    return;
                }
                // The field write is posted with mc.execute so it happens on the same thread that
                // reads fakeServerPlayer in tick().
                mc.execute(() -> {
                    fakeServerPlayer = newFake;
                    // NaN makes firstSync true on the next sync pass, so the new fake gets Nova's
                    // position at once instead of waiting for a 0.25-block move.
                    fakeSyncLastX = Double.NaN; // force sync on next companion tick
                });
                NovaLogger.debugLog("FAKE_SKIN_REFRESH: OK skin='" + skinFinal + "'");
            });
        });
    }

    /** Last position pushed to the fake player; resynced every 10 ticks when Nova moved more than 0.25 blocks. */
    private double fakeSyncLastX = Double.NaN;
    /**
     * Y and Z halves of the last pushed position. Only X is tested for NaN, so all three are
     * always written together.
     */
    private double fakeSyncLastY = Double.NaN;
    private double fakeSyncLastZ = Double.NaN;

    // ===================== SUB-HANDLERS =====================
    private final AIBrain brain;
    /**
     * Sub-handlers are final and built in the constructor; most receive the shared
     * CommandHandlerContext, and several also take bridges that call back into this manager.
     */
    private final VoiceProcessor voiceProcessor;
    /**
     * The single TaskExecutor that every handler, bridge and tick step in this class operates on;
     * package-visible so other classes in this package can reach it.
     */
    final TaskExecutor tasks;
    private final AdminCommandHandler admin;
    private final ChestCommandHandler chestHandler;
    private final CraftCommandHandler craftHandler;
    private final CombatCommandHandler combatHandler;
    private final NavigationCommandHandler navHandler;
    private final ItemCommandHandler itemHandler;
    private final ActivityCommandHandler activityHandler;
    private final SocialCommandHandler socialHandler;
    private final SettingsCommandHandler settingsHandler;
    private final MissionManager missionManager;
    private final KnowledgeHandler knowledgeHandler;
    private final FashionShowManager fashionShow;

    /** Write the Nova entity reference from any thread; off-thread writes are posted to the client thread. */
    void setCompanionThreadSafe(class_310 mc, CompanionEntity newValue) {
        // When mc is null or method_18854 reports the calling thread, the field is written
        // immediately. Otherwise the write is queued, so code on the calling thread still sees the
        // old value until the queued task runs.
        if (mc != null && !mc.method_18854()) {
            mc.execute(() -> companion = newValue);
        } else {
            companion = newValue;
        }
    }

    /** Exposes the AI brain. */
    public AIBrain getBrain() { return brain; }
    /** Exposes the admin handler (server monitor panel). */
    public AdminCommandHandler getAdminHandler() { return admin; }

    // State
    boolean active = false;
    /**
     * Counts only ticks that get past the companion null check in tick(). Every modulo schedule
     * (10, 20, 60, 100, 200, 300, 1200, 6000) is based on it, so these schedules pause while Nova
     * is absent.
     */
    private long tick = 0;
    /** Wizard smart-build mode: creative during the build, deactivated when it finishes. */
    private volatile boolean wizardCreativeActive = false;
    /**
     * Holds the second clause of a split chat message. It is run through onChatMessage after a
     * job-queue completion once Nova is FOLLOWING, and is cleared by stopAllTasks,
     * executeDeferredCommand and forceDismissAndReset.
     */
    volatile String deferredCommand = null; // queued command to run after current task completes
    /**
     * Measured in counted ticks. With tick() running about 20 times a second, as the 20-tick "~1
     * second" health note below assumes, 1200 requests an autonomous decision about once a minute.
     */
    private static final int AI_INTERVAL = 1200;
    private static final int CONTEXT_EXPIRY_TICKS = 6000;

    // Single-word commands eligible for the fast path.
    static final Set<String> SINGLE_WORD_FAST_COMMANDS = Set.of(
        "follow", "stop", "stay", "come", "cancel", "wait",
        "fish", "help", "status", "eat", "continue", "resume"
    );
    private static final Pattern PAT_DIM = CommandUtils.PAT_DIM;
    private static final Pattern PAT_TILL_WORD = CommandUtils.PAT_TILL_WORD;
    /**
     * Compiled once here so splitting on runs of whitespace does not recompile the pattern for
     * every message.
     */
    static final Pattern PAT_WHITESPACE = Pattern.compile("\\s+");

    // ===================== AUTONOMOUS DECISION HANDOFF =====================
    private final AtomicReference<AIDecision> pendingAuto = new AtomicReference<>();
    /**
     * Handoff slots between AI callbacks and tick(). pendingAuto is filled by the
     * autonomous-decision callback and pendingCmd is handed to KnowledgeHandler. tickAIDecisions
     * drains each with getAndSet(null), so a decision is applied at most once, and a newer set
     * before draining replaces an older one.
     */
    private final AtomicReference<AIDecision> pendingCmd = new AtomicReference<>();

    // ===================== MEMORY QUEUE DELEGATION =====================
    // Step types live in MemoryQueueManager — these aliases preserve API compatibility.
    public static final class StepType {
        /**
         * Private constructor because StepType only holds constants mirroring
         * MemoryQueueManager.StepType, letting code here write StepType.CRAFT.
         */
        private StepType() {}
        public static final MemoryQueueManager.StepType CRAFT = MemoryQueueManager.StepType.CRAFT;
        public static final MemoryQueueManager.StepType PLACE = MemoryQueueManager.StepType.PLACE;
        public static final MemoryQueueManager.StepType SMELT = MemoryQueueManager.StepType.SMELT;
        public static final MemoryQueueManager.StepType MINE = MemoryQueueManager.StepType.MINE;
        public static final MemoryQueueManager.StepType MINE_ORE = MemoryQueueManager.StepType.MINE_ORE;
        public static final MemoryQueueManager.StepType GIVE = MemoryQueueManager.StepType.GIVE;
        public static final MemoryQueueManager.StepType FOLLOW = MemoryQueueManager.StepType.FOLLOW;
        public static final MemoryQueueManager.StepType STAY = MemoryQueueManager.StepType.STAY;
        public static final MemoryQueueManager.StepType CHOP_WOOD = MemoryQueueManager.StepType.CHOP_WOOD;
        public static final MemoryQueueManager.StepType DEPOSIT = MemoryQueueManager.StepType.DEPOSIT;
        public static final MemoryQueueManager.StepType DELIVER = MemoryQueueManager.StepType.DELIVER;
        public static final MemoryQueueManager.StepType AUTO_GATHER = MemoryQueueManager.StepType.AUTO_GATHER;
        public static final MemoryQueueManager.StepType CUSTOM = MemoryQueueManager.StepType.CUSTOM;
        public static final MemoryQueueManager.StepType PICKUP_BLOCK = MemoryQueueManager.StepType.PICKUP_BLOCK;
    }
    /**
     * Thin subclass so code here can write new MemoryStep(...). It adds no state, and its
     * instances go into the same queue as the parent type.
     */
    public static class MemoryStep extends MemoryQueueManager.MemoryStep {
        public MemoryStep(MemoryQueueManager.StepType type, String item, int count, String extra) {
            super(type, item, count, extra);
        }
    }
    /**
     * Owns the step list. Code here that reads or edits the list in more than one call
     * synchronizes on memQueue.getQueue(), as showCurrentStatus and executeNextMemoryStep do.
     */
    private final MemoryQueueManager memQueue = new MemoryQueueManager();

    /** Returns the MemoryQueueManager. */
    public MemoryQueueManager getMemoryQueueManager() { return memQueue; }

    private List<MemoryQueueManager.MemoryStep> getMemoryQueue() { return memQueue.getQueue(); }
    /**
     * Only appends a step; executeNextMemoryStep is what starts or advances processing.
     */
    public void queueStep(MemoryQueueManager.MemoryStep step) { memQueue.queueStep(step); }

    /**
     * Shows Nova's current mode, active task, and upcoming queue to the player.
     */
    private void showCurrentStatus(class_310 mc) {
        if (mc.field_1724 == null) return;
        String cName = PriviZaClient.cfg().companionName;

        // Mode line
        BehaviorMode mode = tasks != null ? tasks.getCurrentMode() : BehaviorMode.IDLE;
        // With no task executor the mode line reads the IDLE mode.
        HudMessageManager.addHudMessage(cName + ": Mode: " + mode.displayName, HudMessageManager.MessageType.STATUS);

        // Current task
        String taskDesc = null;
        // First match wins, so wood chopping is reported even while the mode is MINING, and
        // "Following you" appears only when no other activity is detected.
        if (tasks != null) {
            if (tasks.getMiningSystem().isMiningWood()) taskDesc = "Chopping trees";
            else if (tasks.getCraftingSystem().isCraftPending()) taskDesc = "Crafting " + tasks.getCraftingSystem().getCraftTargetItem();
            else if (mode == BehaviorMode.MINING) taskDesc = "Mining";
            else if (mode == BehaviorMode.COMBAT || mode == BehaviorMode.DEFENDING) taskDesc = "Fighting";
            else if (mode == BehaviorMode.FARMING) taskDesc = "Farming";
            else if (tasks.getAnimalFarmingSystem().isAnimalFarming()) taskDesc = "Animal farming";
            else if (tasks.getMobFarmSystem().isMobFarmMode()) taskDesc = "Mob farm (collecting drops)";
            else if (tasks.getVillagerTradeSystem().isVillagerSearchActive()) taskDesc = "Looking for villager";
            else if (tasks.getPetCareSystem().isPetCareActive()) taskDesc = "Taking care of pets";
            else if (tasks.getDecorationSystem().isDecorationActive()) taskDesc = "Decorating the room";
            else if (tasks.getMapExploreSystem().isMapExploreActive()) taskDesc = "Exploring the map";
            else if (mode == BehaviorMode.FOLLOWING) taskDesc = "Following you";
        }
        if (taskDesc != null) {
            HudMessageManager.addHudMessage("  Current: " + taskDesc, HudMessageManager.MessageType.STATUS);
        }

        // What player asked for (last action context — if within 5 minutes)
        if (context.getLastActionType() != null && context.getLastActionTime() > 0
                && (System.currentTimeMillis() - context.getLastActionTime()) < 300_000) {
            // 300_000 ms is five minutes. A count of 0 or less is left out and underscores become
            // spaces, so type "mine", count 3 and item "iron_ore" show "Last request: mine 3x iron
            // ore".
            HudMessageManager.addHudMessage("  Last request: " + context.getLastActionType()
                + " " + (context.getLastActionCount() > 0 ? context.getLastActionCount() + "x " : "")
                + (context.getLastActionItem() != null ? context.getLastActionItem().replace("_", " ") : ""),
                HudMessageManager.MessageType.STATUS);
        }

        // Last failed craft / missing materials
        String lastFailed = craftHandler.getLastFailedCraftItem();
        // Shown only while the craft handler still remembers a failed craft; missing materials are
        // appended when known.
        if (lastFailed != null) {
            String missing = craftHandler.getLastMissingMaterials();
            HudMessageManager.addHudMessage("  Stuck on: " + lastFailed.replace("_", " ")
                + (missing != null ? " (need " + missing + ")" : ""),
                HudMessageManager.MessageType.STATUS);
        }

        // Upcoming queue
        synchronized (memQueue.getQueue()) {
            // Size and entries are read under the same lock executeNextMemoryStep takes, so no
            // step is removed between reading the count and listing entries. At most 5 steps are
            // listed, and while processing the first is marked with "  > " instead of a number.
            if (!memQueue.getQueue().isEmpty()) {
                HudMessageManager.addHudMessage("  Queue (" + memQueue.getQueue().size() + " steps):",
                    HudMessageManager.MessageType.STATUS);
                for (int i = 0; i < Math.min(memQueue.getQueue().size(), 5); i++) {
                    String prefix = (i == 0 && memQueue.isProcessing()) ? "  > " : "    " + (i + 1) + ". ";
                    HudMessageManager.addHudMessage(prefix + memQueue.getQueue().get(i).describe(),
                        HudMessageManager.MessageType.STATUS);
                }
            } else if (taskDesc == null) {
                // The idle hint appears only when the queue is empty and no activity was found
                // above.
                HudMessageManager.addHudMessage("  Idle -- tell me what to do!",
                    HudMessageManager.MessageType.STATUS);
            }
        }

        // Speak the status (idle phrase only when ambient chatter isn't muted)
        if (taskDesc == null && memQueue.getQueue().isEmpty()
                && System.currentTimeMillis() >= socialHandler.getAmbientMuteUntil()) {
            // Rotate idle phrases so ?status isn't robotic
            int phraseIdx = (int)((System.currentTimeMillis() / 1000) % 5);
            // phraseIdx is the current second modulo 5, so repeated calls within one second give
            // the same phrase; at 12,345,678 ms it is 12345 % 5 = 0, which picks "Just chilling!".
            // The idle phrase is skipped while socialHandler's ambient mute time lies in the
            // future.
            String[] idlePhrases = {
                "Just chilling!",
                "Nothing to do — give me a task!",
                "I'm free!",
                "All yours!",
                "Waiting for orders!"
            };
            showSpeech(idlePhrases[phraseIdx], mc);
        } else if (taskDesc != null) {
            // When busy, the spoken line is the activity label plus "!", for example "Farming!".
            showSpeech(taskDesc + "!", mc);
        }
    }

    /**
     * Shows the full task queue to the player.
     */
    private void showMemoryQueue(class_310 mc) {
        memQueue.showQueue(mc);
    }

    /**
     * Executes the next step in the memory queue.
     * Called when a step finishes, or when queue processing starts.
     */
    private void executeNextMemoryStep(class_310 mc) {
        // step and remaining are set inside the lock and used after it, so the dispatch below runs
        // without holding the queue lock.
        MemoryQueueManager.MemoryStep step;
        int remaining;
        synchronized (memQueue.getQueue()) {
            // tick() only advances the queue while steps remain, so this branch is reached when
            // some other caller starts or advances an already empty queue.
            if (memQueue.getQueue().isEmpty()) {
                memQueue.setProcessing(false);
                debugLogChat("MEMORY: Queue empty — all steps done!");
                showSpeech(SpeechManager.pickSpeech(SpeechManager.SPEECH_TASK_DONE), mc);
                return;
            }
            // FIFO order: the head is removed before it starts, so a running step no longer
            // appears in the queue or in the status listing.
            step = memQueue.getQueue().remove(0);
            remaining = memQueue.getQueue().size();
        }
        // Processing is set before dispatch, so tick() treats the next task completion as the end
        // of this step and calls back here.
        memQueue.setProcessing(true);
        debugLogChat("MEMORY: Executing step: " + step.describe() + " | " + remaining + " remaining");

        String cName = PriviZaClient.cfg().companionName;
        // With two steps still queued the HUD line reads like "Nova: [Step] <description> (2
        // more)"; with none the suffix is omitted.
        HudMessageManager.addHudMessage(cName + ": [Step] " + step.describe()
            + (memQueue.getQueue().isEmpty() ? "" : " (" + memQueue.getQueue().size() + " more)"),
            HudMessageManager.MessageType.STATUS);

        // Execute the step based on its type
        switch (step.type) {
            // Rebuilds a chat-style command for the craft handler: count 3 and item "torch" give
            // "craft 3 torch", while a count of 1 or less gives "craft torch".
            case CRAFT -> {
                // Route through existing craft command handler
                craftHandler.handleCraftCommand("craft " + (step.count > 1 ? step.count + " " : "") + step.item, mc);
            }
            // Without an entity nothing is placed. The default target is the block above Nova's
            // position; when the crosshair hit type equals field_1332, the block above the hit
            // block is used instead.
            case PLACE -> {
                // Place block at crosshair or above Nova
                if (companion != null) {
                    class_2338 target = companion.method_24515().method_10084();
                    // Try to place at crosshair if looking at a block
                    if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
                        target = ((class_3965) mc.field_1765).method_17777().method_10084();
                    }
                    tasks.getBuildingSystem().startPlaceBlock(target, step.item);
                }
            }
            case SMELT -> {
                craftHandler.handleSmeltCommand("smelt " + step.item, mc);
            }
            // Mining is queued by name first and the mode switched afterwards; the count is passed
            // through unchanged.
            case MINE -> {
                tasks.mineBlocksByName(step.item, step.count);
                tasks.setMode(BehaviorMode.MINING);
            }
            // Silk touch is switched off first, and "_ore" is appended, so item "iron" mines
            // blocks named "iron_ore".
            case MINE_ORE -> {
                tasks.getMiningSystem().setSilkTouchMode(false);
                tasks.mineBlocksByName(step.item + "_ore", step.count);
                tasks.setMode(BehaviorMode.MINING);
            }
            case GIVE -> {
                itemHandler.handleGiveToPlayer(step.item, mc);
            }
            case FOLLOW -> {
                tasks.setMode(BehaviorMode.FOLLOWING);
            }
            // A count of 0 or less leaves the current log limit as it is.
            case CHOP_WOOD -> {
                tasks.getMiningSystem().setMineWood(true);
                if (step.count > 0) tasks.getMiningSystem().setLogBlockLimit(step.count);
                tasks.setMode(BehaviorMode.MINING);
            }
            case AUTO_GATHER -> {
                craftHandler.handleAutoGather(mc);
            }
            case DELIVER -> {
                // Nothing to do here; delivery is handled elsewhere.
            }
            // Only items starting with "fill_" do anything: "fill_lava_bucket" strips to "lava"
            // and starts a lava fill, while "fill_water_bucket" strips to "water", which is not
            // "lava", so a non-lava fill starts.
            case CUSTOM -> {
                if (step.item.startsWith("fill_")) {
                    String fluidType = step.item.replace("fill_", "").replace("_bucket", "");
                    boolean isLava = fluidType.equals("lava");
                    tasks.getMiningSystem().startBucketFill(isLava, step.count);
                    tasks.setMode(BehaviorMode.MINING);
                }
            }
            // Exactly one block is mined, with pickup mode set for that item so the block's item
            // is collected afterwards.
            case PICKUP_BLOCK -> {
                // Mine the block and collect its item
                tasks.setAllowBreakWorkstation(true);           // unlock workstation mining for this op
                tasks.getMiningSystem().setSuppressMineBatchPrompt(true); // suppress the batch prompt
                tasks.mineBlocksByName(step.item, 1);
                tasks.enablePickupMode(step.item);
                tasks.setMode(BehaviorMode.MINING);
                debugLogChat("MEMORY: PICKUP_BLOCK '" + step.item + "' started");
            }
            default -> debugLogChat("MEMORY: Unknown step type: " + step.type);
        }
    }

    // ===================== UNIFIED JOB QUEUE =====================
    private final JobQueue jobQueue = new JobQueue(new JobQueue.JobHost() {
        // Every JobHost method reads fields through CompanionManager.this when called, so this
        // host can be built as a field initializer before the constructor assigns tasks,
        // itemHandler and chestHandler.
        @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
        @Override public void notify(class_310 mc, String msg) { CompanionManager.this.notify(mc, msg); }
        @Override public TaskExecutor getTasks() { return CompanionManager.this.tasks; }
        @Override public CompanionEntity getCompanion() { return CompanionManager.this.companion; }
        @Override public ItemCommandHandler getItemHandler() { return CompanionManager.this.itemHandler; }
        @Override public ChestCommandHandler getChestHandler() { return CompanionManager.this.chestHandler; }
        // Clauses the job queue hands back are re-sent through onChatMessage as if typed, under
        // the player's name or "Player" when there is no player, so they pass through full routing
        // again, including the multi-clause split.
        @Override public void routeGenericClause(String clauseText, class_310 mc) {
            String playerName = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "Player";
            NovaLogger.debugLog("MULTI_CLAUSE: routing generic clause '" + clauseText + "'");
            CompanionManager.this.onChatMessage(playerName, clauseText, mc);
        }
    });

    // Chat history managed by ContextTracker
    private int lastKnownInvHash = 0;
    /**
     * Assigned in the constructor after tasks, because its tick supplier calls
     * tasks.getGlobalTick(); the hosts built in field initializers only reach it through methods
     * called later.
     */
    private ContextTracker context;

    /** Returns the shared ContextResolver (owned by ContextTracker). */
    public ContextResolver getContextResolver() { return context.contextResolver; }

    /**
     * Order matters: brain and tasks are created first because nearly every later handler takes
     * them, and stats are loaded into tasks before any handler is built. The shared ctx receives
     * () -> companion, a supplier that reads the field on each call, so handlers follow later
     * respawns.
     */
    public CompanionManager() {
        brain = new AIBrain(PriviZaClient.config);
        tasks = new TaskExecutor();
        // Load persisted stats from config
        tasks.loadStatsFromConfig();
        // Context tracker (chat history, last action context)
        context = new ContextTracker(() -> tasks.getGlobalTick());
        // MissionManager gets brain and tasks plus method references for speech and logging;
        // FashionShowManager gets a companion supplier instead of an entity value.
        missionManager = new MissionManager(brain, tasks, this::showSpeech, this::debugLogChat);
        fashionShow = new FashionShowManager(() -> companion, this::showSpeech, this::debugLogChat);
        // Voice processor
        voiceProcessor = new VoiceProcessor(new VoiceProcessor.VoiceHost() {
            // The voice host forwards food and speech queries to tasks and speechManager on each
            // call; recentlyOfferedFood is the only one of them that tests tasks for null.
            @Override public void debugLogChat(String msg) { CompanionManager.this.debugLogChat(msg); }
            @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
            @Override public void onChatMessage(String senderName, String message, class_310 mc) { CompanionManager.this.onChatMessage(senderName, message, mc); }
            @Override public boolean recentlyOfferedFood() { return CompanionManager.this.tasks != null && CompanionManager.this.tasks.recentlyOfferedFood(); }
            @Override public void clearFoodOffer() { CompanionManager.this.tasks.clearFoodOffer(); }
            @Override public int getTotalFoodCount() { return CompanionManager.this.tasks.getInventory().getTotalFoodCount(); }
            @Override public String getBestFoodName() { return CompanionManager.this.tasks.getInventory().getBestFoodName(); }
            @Override public void consumeFood() { CompanionManager.this.tasks.getInventory().consumeFood(); }
            @Override public int giveItemsByKeyword(class_310 mc, String keyword, int count) {
                return CompanionManager.this.tasks.giveItemsByKeyword(mc, keyword, count);
            }
            @Override public void incrementFoodShared() { CompanionManager.this.tasks.incrementFoodShared(); }
            @Override public String getSpeechText() { return CompanionManager.this.speechManager.getPendingSpeech(); }
            @Override public long getSpeechTime() { return CompanionManager.this.speechManager.getSpeechTime(); }
        }, brain);
        // Build the shared context for all specialized handlers
        CommandHandlerContext ctx = new CommandHandlerContext(
            tasks, () -> companion, this::showSpeech, this::debugLogChat, this::stopAllTasks
        );
        // KnowledgeHandler receives pendingCmd; any decision it stores there is applied by
        // tickAIDecisions on a later tick rather than where it was produced.
        knowledgeHandler = new KnowledgeHandler(ctx, brain, voiceProcessor, context, pendingCmd);
        // Initialize specialized command handlers
        admin = new AdminCommandHandler(ctx);
        // The server monitor may be absent; when present its messages are routed into showSpeech.
        if (admin.getServerMonitor() != null) {
            admin.getServerMonitor().setMessageSender((msg, mc) -> this.showSpeech(msg, mc));
        }
        // Name resolution and number parsing are passed in as CommandUtils functions, so the
        // handlers share one parser.
        chestHandler = new ChestCommandHandler(ctx, brain, CommandUtils::resolveBlockName, CommandUtils::parseNumber);
        // The craft bridge exposes memory-queue control, last-action context and multi-step
        // parsing, so the craft handler can queue and run multi-step plans through this manager.
        craftHandler = new CraftCommandHandler(ctx, brain, voiceProcessor,
            new CraftCommandHandler.ManagerBridge() {
                @Override public void saveContext(String type, String item, int count) { CompanionManager.this.context.saveContext(type, item, count); }
                @Override public int parseNumber(String text) { return CommandUtils.parseNumber(text); }
                @Override public String resolveBlockName(String lower) { return CommandUtils.resolveBlockName(lower); }
                @Override public void handleTextCommand(String cmd, class_310 mc) { CompanionManager.this.handleTextCommand(cmd, mc); }
                @Override public void parseMultiStepCommand(String lower, class_310 mc) { CompanionManager.this.parseMultiStepCommand(lower, mc); }
                @Override public void showMemoryQueue(class_310 mc) { CompanionManager.this.showMemoryQueue(mc); }
                @Override public void executeNextMemoryStep(class_310 mc) { CompanionManager.this.executeNextMemoryStep(mc); }
                @Override public List<?> getMemoryQueue() { return CompanionManager.this.memQueue.getQueue(); }
                @Override public String getLastActionType() { return CompanionManager.this.context.getLastActionType(); }
                @Override public String getLastActionItem() { return CompanionManager.this.context.getLastActionItem(); }
                @Override public int getLastActionCount() { return CompanionManager.this.context.getLastActionCount(); }
                @Override public long getLastActionTime() { return CompanionManager.this.context.getLastActionTime(); }
                @Override public void setPendingPlaceBlockName(String name) { CompanionManager.this.pendingPlaceBlockName = name; }
            });
        combatHandler = new CombatCommandHandler(ctx, context, CommandUtils::resolveBlockName, CommandUtils::resolveFlowerName);
        // When navigation triggers the callback, it stamps the craft handler's chest-ask time,
        // which tickTimeouts uses to fall back to gathering after 5 seconds.
        navHandler = new NavigationCommandHandler(ctx, CommandUtils::resolveBlockName,
            () -> craftHandler.setChestAskTimestamp(System.currentTimeMillis()));
        // The mineable resolver reads miningState.silkTouchRequested each time it runs, so a
        // pending silk-touch answer changes what the item handler mines. The JobQueueBridge
        // lambdas give the item handler control of both the job queue and the memory queue.
        itemHandler = new ItemCommandHandler(ctx, this::saveInventory, context,
            s -> CommandUtils.resolveBlockName(s),
            s -> CommandUtils.resolveMineable(s, miningState.silkTouchRequested),
            CommandUtils::isKnownBlock, CommandUtils::parseNumber,
            brain, () -> craftHandler,
            new ItemCommandHandler.JobQueueBridge(
                () -> jobQueue.startNextJob(class_310.method_1551()),
                mc -> jobQueue.onCurrentJobDone(mc),
                this::executeNextMemoryStep,
                () -> jobQueue.getQueue(),
                v -> jobQueue.setActive(v),
                () -> memQueue.getQueue(),
                v -> memQueue.setProcessing(v)
            ));
        // Activity commands that need a tree target use findTreeInLookDirection.
        activityHandler = new ActivityCommandHandler(ctx, CommandUtils::parseNumber,
            CommandUtils::parseRadiusFromCommand, (class_310 mc) -> findTreeInLookDirection(mc));
        socialHandler = new SocialCommandHandler(ctx);
        // Settings can wipe the memory queue and its processing flag through this bridge.
        settingsHandler = new SettingsCommandHandler(ctx, admin,
            new SettingsCommandHandler.ManagerBridge() {
                @Override public void clearMemoryQueue() { CompanionManager.this.memQueue.getQueue().clear(); }
                @Override public void setMemoryProcessing(boolean v) { CompanionManager.this.memQueue.setProcessing(v); }
            });
        // lifecycle is a final field declared further down; it is assigned here, and this manager
        // is passed to it before the constructor finishes.
        lifecycle = new EntityLifecycleManager(this);
        NovaLogger.buildVersion = "1.1.297";
        // Initialize chirp state from saved config
        TtsChirpManager.setEnabled(PriviZaClient.cfg().chirpEnabled);
    }

    // ===================== SUMMON / DISMISS =====================

    // toggleCompanion, summon, dismiss delegated to EntityLifecycleManager
    private final EntityLifecycleManager lifecycle;
    /**
     * Summon, dismiss and toggle all go through EntityLifecycleManager, which received this
     * manager in the constructor.
     */
    public void toggleCompanion(class_310 mc) { lifecycle.toggleCompanion(mc); }
    public void summon(class_310 mc) { lifecycle.summon(mc); }
    public void dismiss(class_310 mc) { lifecycle.dismiss(mc); }

    /**
     * Unlike showInventoryChat, this prints a header to chat, does not check whether the inventory
     * is empty, and never speaks.
     */
    public void showInventory(class_310 mc) {
        if (!active) { notify(mc, "§c[AI Companion] Nova is not summoned!"); return; }
        notify(mc, "§b=== " + PriviZaClient.cfg().companionName + "'s Inventory ===");
        List<String> invLines = new ArrayList<>();
        tasks.getInventory().getDisplayLines().forEach(invLines::add);
        HudMessageManager.addHudMessages(PriviZaClient.cfg().companionName + "'s Inventory:", invLines);
    }

    /**
     * Shows Nova's inventory when the player asks "what do you have?" in chat.
     * Unlike showInventory(), this speaks AND shows a HUD message.
     */
    private void showInventoryChat(class_310 mc) {
        if (!active) { notify(mc, "§c[AI Companion] Not summoned!"); return; }
        String name = PriviZaClient.cfg().companionName;
        String summary = tasks.getInventory().getSummary();
        // Any of three signals counts as empty: a null summary, an empty summary, or isEmpty() on
        // the inventory.
        if (summary == null || summary.isEmpty() || tasks.getInventory().isEmpty()) {
            showSpeech("My inventory is empty right now! Send me to gather stuff!", mc);
        } else {
            List<String> invLines = new ArrayList<>();
            tasks.getInventory().getDisplayLines().forEach(invLines::add);
            HudMessageManager.addHudMessages(name + ": Here's what I'm carrying:", invLines);
            showSpeech("That's everything I've got!", mc);
        }
    }

    /** Entry point for player chat; routing errors are contained and counted. */
    public void onChatMessage(String senderName, String message, class_310 mc) {
        // Logged before the active check, so messages that arrive while Nova is inactive still
        // show up in the debug log.
        NovaLogger.debugLog("CHAT_ROUTE: sender=" + senderName
            + " msg=\"" + message + "\" active=" + active);
        if (!active) return;
        // Slash-prefixed messages are dropped before any routing.
        if (message.startsWith("/")) return;
        // Every exception from routing is caught here, so one bad message cannot escape to the
        // caller; each one is recorded in the "CHAT" error window.
        try { onChatMessageInner(senderName, message, mc); }
        catch (Exception e) {
            NovaLogger.debugLog("CHAT_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            NovaLogger.debugLog("CHAT_ERROR_TRACE: " + Arrays.toString(e.getStackTrace()));
            // Once ErrorWindow reports its threshold, Nova is dismissed and the window reset, so
            // the next summon starts with a fresh count; below it only a HUD message is shown.
            if (ErrorWindow.recordErrorAndCheckThreshold("CHAT")) {
                NovaLogger.debugLog("CHAT_ERROR: 10+ total errors in 60 seconds — auto-dismissing Nova");
                HudMessageManager.addHudMessage("[Nova] Too many errors -- auto-dismissing to protect your game. Try re-summoning with Y!",
                        HudMessageManager.MessageType.CRITICAL);
                dismiss(mc);
                ErrorWindow.reset();
            } else {
                HudMessageManager.addHudMessage("[Nova] Oops, something went wrong processing that command. Try again!",
                        HudMessageManager.MessageType.CRITICAL);
            }
        }
    }

    private void onChatMessageInner(String senderName, String message, class_310 mc) {
        // If the companion is busy working, acknowledge in the status text so player chat still feels heard.
        CompanionEntity localCompanion = companion;
        // Only an acknowledgement; the message is still routed in full below. Blueprint building
        // reports "building" even when the mode is not BUILDING, unless the mode is MINING.
        if (tasks != null && localCompanion != null) {
            BehaviorMode currentMode = tasks.getCurrentMode();
            if (currentMode == BehaviorMode.MINING || currentMode == BehaviorMode.BUILDING
                    || currentMode == BehaviorMode.FARMING || tasks.getBuildingSystem().isBuildingBlueprint()) {
                String busyTask = currentMode == BehaviorMode.MINING ? "mining"
                        : (currentMode == BehaviorMode.BUILDING || tasks.getBuildingSystem().isBuildingBlueprint()) ? "building"
                        : currentMode == BehaviorMode.FARMING ? "farming" : "working";
                localCompanion.setStatusText("Heard you! (" + busyTask + ")");
            }
        }
        // Example: "mine coal and then craft torches" gives first "mine coal" and deferred "craft
        // torches". No split happens while a deferred command is already waiting, so the whole
        // message is routed and the older deferred clause is kept.
        String[] clauses = splitMultiClause(message);
        String split = null;
        if (clauses != null && !hasDeferredCommand()) {
            // split is a local copy of the second clause, kept so it can be restored after
            // routing.
            deferredCommand = split = clauses[1];
            debugLogChat("MULTI_CLAUSE: Split → first='" + clauses[0] + "', deferred='" + clauses[1] + "'");
            if (localCompanion != null) {
                // Clauses over 35 characters are cut to 35 plus "..." for display only; the full
                // text is what gets routed and deferred.
                String ack1 = clauses[0].length() > 35 ? clauses[0].substring(0, 35) + "..." : clauses[0];
                String ack2 = clauses[1].length() > 35 ? clauses[1].substring(0, 35) + "..." : clauses[1];
                localCompanion.setStatusText("Got it — " + ack1 + " first!");
                HudMessageManager.addHudMessage("Got it — I'll do these in order: " + ack1 + ", then " + ack2, HudMessageManager.MessageType.SPOKEN);
            }
            message = clauses[0];
        }

        // After routing, the deferred clause is restored only if routing left deferredCommand
        // null; if routing stored a different deferred command, that one is kept.
        NovaLogger.debugLog("CHAT_ROUTER_ENTRY: sender=" + senderName
            + " msg=\"" + message + "\"");
        // Delegate to the command router
        cmdRouter1.route(senderName, message, mc);
        // The first clause's own stopAllTasks clears the deferred clause, so it is set again
        if (split != null && deferredCommand == null) deferredCommand = split;
    }

    // Uses extracted CommandRouterPart1 class
    private final CommandRouterPart1 cmdRouter1 = new CommandRouterPart1(new CommandRouterPart1.RouterHost() {
        // This host exposes handlers, shared state and callbacks to CommandRouterPart1. Each
        // method reads the field when called, so the host can be created as a field initializer
        // before the constructor fills in the handlers.
        @Override public TaskExecutor getTasks() { return CompanionManager.this.tasks; }
        @Override public CompanionEntity getCompanion() { return CompanionManager.this.companion; }
        @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
        @Override public void notify(class_310 mc, String msg) { CompanionManager.this.notify(mc, msg); }
        @Override public void stopAllTasks() { CompanionManager.this.stopAllTasks(); }
        @Override public void handleTextCommand(String cmd, class_310 mc) { CompanionManager.this.handleTextCommand(cmd, mc); }
        @Override public AdminCommandHandler getAdmin() { return CompanionManager.this.admin; }
        @Override public ChestCommandHandler getChestHandler() { return CompanionManager.this.chestHandler; }
        @Override public CraftCommandHandler getCraftHandler() { return CompanionManager.this.craftHandler; }
        @Override public CombatCommandHandler getCombatHandler() { return CompanionManager.this.combatHandler; }
        @Override public NavigationCommandHandler getNavHandler() { return CompanionManager.this.navHandler; }
        @Override public ItemCommandHandler getItemHandler() { return CompanionManager.this.itemHandler; }
        @Override public ActivityCommandHandler getActivityHandler() { return CompanionManager.this.activityHandler; }
        @Override public SocialCommandHandler getSocialHandler() { return CompanionManager.this.socialHandler; }
        @Override public SettingsCommandHandler getSettingsHandler() { return CompanionManager.this.settingsHandler; }
        @Override public MissionManager getMissionManager() { return CompanionManager.this.missionManager; }
        @Override public KnowledgeHandler getKnowledgeHandler() { return CompanionManager.this.knowledgeHandler; }
        @Override public FashionShowManager getFashionShow() { return CompanionManager.this.fashionShow; }
        @Override public MiningCommandState getMiningState() { return CompanionManager.this.miningState; }
        @Override public MemoryQueueManager getMemQueue() { return CompanionManager.this.memQueue; }
        @Override public ContextTracker getContext() { return CompanionManager.this.context; }
        @Override public AIBrain getBrain() { return CompanionManager.this.brain; }
        @Override public VoiceProcessor getVoiceProcessor() { return CompanionManager.this.voiceProcessor; }
        @Override public int performEat() { return CompanionManager.this.performEat(); }
        @Override public void saveInventory() { CompanionManager.this.saveInventory(); }
        @Override public void extractTrailingFeedback(String message) { CompanionManager.this.extractTrailingFeedback(message); }
        @Override public String pickSpeech(String[] pool) { return SpeechManager.pickSpeech(pool); }
        @Override public AtomicInteger getCmdSeq() { return CompanionManager.this.cmdSeq; }
        @Override public void onChatMessage(String senderName, String message, class_310 mc) { CompanionManager.this.onChatMessage(senderName, message, mc); }
        @Override public void queueStep(MemoryQueueManager.MemoryStep step) { CompanionManager.this.queueStep(step); }
        @Override public void setPendingPlaceBlockName(String name) { CompanionManager.this.pendingPlaceBlockName = name; }
        @Override public void addToChatHistory(String msg) { CompanionManager.this.addToChatHistory(msg); }
        @Override public void debugLogChat(String msg) { CompanionManager.this.debugLogChat(msg); }
        @Override public void handleVoiceCommand(String cmd, class_310 mc) { CompanionManager.this.handleVoiceCommand(cmd, mc); }
        @Override public void showCurrentStatus(class_310 mc) { CompanionManager.this.showCurrentStatus(mc); }
        @Override public boolean isActive() { return CompanionManager.this.active; }
        // Wizard-creative and deferred-command state can be read and written by the router, so
        // routing can start a wizard build or replace the deferred clause.
        @Override public boolean isWizardCreativeActive() { return CompanionManager.this.wizardCreativeActive; }
        @Override public void setWizardCreativeActive(boolean val) { CompanionManager.this.wizardCreativeActive = val; }
        @Override public String getDeferredCommand() { return CompanionManager.this.deferredCommand; }
        @Override public void setDeferredCommand(String cmd) { CompanionManager.this.deferredCommand = cmd; }
        @Override public CommandClassifier getCommandClassifier() { return CompanionManager.this.commandClassifier; }
        @Override public SpeechManager getSpeechManager() { return CompanionManager.this.speechManager; }
        @Override public JobQueue getJobQueue() { return CompanionManager.this.jobQueue; }
        @Override public boolean filterAsFeedback(String lower, String message, int wordCount, CmdFlags f) { return CompanionManager.this.filterAsFeedback(lower, message, wordCount, f); }
        @Override public CmdFlags classifyCommandFlags(String lower, int wordCount, boolean isQuestion) { return CompanionManager.this.classifyCommandFlags(lower, wordCount, isQuestion); }
        @Override public boolean handleKnowledgeQuery(String lower, String message, class_310 mc, CmdFlags f, boolean whileBusy) { return CompanionManager.this.handleKnowledgeQuery(lower, message, mc, f, whileBusy); }
        @Override public boolean handleMemoryQueueCommands(String lower, class_310 mc) { return CompanionManager.this.handleMemoryQueueCommands(lower, mc); }
        @Override public void executeNextMemoryStep(class_310 mc) { CompanionManager.this.executeNextMemoryStep(mc); }
        @Override public boolean handleInventoryQuery(String lower, String message, class_310 mc, CmdFlags f) { return CompanionManager.this.handleInventoryQuery(lower, message, mc, f); }
        @Override public void handleCommandsPart2(String lower, String message, class_310 mc, CmdFlags f) { CompanionManager.this.handleCommandsPart2(lower, message, mc, f); }
        @Override public void startMineBlockTask(String blockName, int count, String lower, class_310 mc) { CompanionManager.this.startMineBlockTask(blockName, count, lower, mc); }
        @Override public HttpClient getSharedHttpClient() { return CompanionManager.SHARED_HTTP_CLIENT; }
        // The router's remaining routing comes back through routePart1Remainder, which passes it
        // to CommandRouterPart1B.
        @Override public void routePart1Remainder(String lower, String message, class_310 mc, CmdFlags f, int wordCount, boolean isQuestion, boolean hasNegation, boolean fromVoice) {
            CompanionManager.this.routePart1Remainder(lower, message, mc, f, wordCount, isQuestion, hasNegation, fromVoice);
        }
    });
    /**
     * Created on first use, with cmdRouter1's host, so both routing stages act through the same
     * host object.
     */
    private CommandRouterPart1B cmdRouter1B;
    void routePart1Remainder(String lower, String message, class_310 mc,
            CmdFlags f, int wordCount, boolean isQuestion, boolean hasNegation, boolean fromVoice) {
        if (cmdRouter1B == null) cmdRouter1B = new CommandRouterPart1B(cmdRouter1.getHost());
        cmdRouter1B.route(lower, message, mc, f, wordCount, isQuestion, hasNegation, fromVoice);
    }

    /** Knowledge Q&A — answers questions about mining, crafting, combat, etc. */
    private boolean handleKnowledgeQuery(String lower, String message, class_310 mc,
            CmdFlags f, boolean whileBusy) {
        // Two regimes. While busy, only clear questions without action wording are answered,
        // through askKnowledgeWhileBusy, so the current task keeps running. When idle, knowledge
        // questions without action or resource words are answered locally or through the API.
        // Returning false leaves the message to the later action handlers.
        boolean isQuestion = f.isQuestion;
        if (whileBusy) {
            // While-busy: knowledge questions are answered without interrupting the task.
            // If the question describes an ACTION, it is left for the action handlers.
            boolean clearQuestion = isQuestion || lower.startsWith("how ") || lower.startsWith("what ")
                || lower.startsWith("where ") || lower.startsWith("why ") || lower.startsWith("when ")
                || lower.startsWith("who ") || lower.startsWith("tell me") || lower.startsWith("explain")
                || lower.startsWith("teach me") || lower.startsWith("show me how") || lower.startsWith("can i ")
                || lower.startsWith("can you tell") || lower.startsWith("do you know") || lower.startsWith("is it ")
                || lower.startsWith("is there");
            // Action markers — these signal a request rather than a question.
            boolean directAction = lower.contains("mine ") || lower.contains("mining ")
                || lower.contains("get me") || lower.contains("bring me") || lower.contains("go get")
                || lower.contains("fetch") || lower.contains("chop ") || lower.contains("dig ")
                || lower.contains("kill ") || lower.contains("attack") || lower.contains("give me")
                || lower.contains("pick up");
            // A '?' with an action verb counts as an action unless the message starts with a question word.
            boolean hasActionVerb = lower.contains("find") || lower.contains("mine")
                || lower.contains("build") || lower.contains("chop") || lower.contains("kill")
                || lower.contains("craft") || lower.contains("flatten") || lower.contains("dig")
                || lower.contains("gather") || lower.contains("collect") || lower.contains("smelt")
                || lower.contains("brew");
            // Busy example: "mine diamonds?" has isQuestion set and contains "mine" but starts
            // with no question word, so it becomes an action and the method returns false. "how do
            // i find diamonds?" starts with "how ", so "find" does not turn it into an action.
            boolean startsWithQuestionWord = lower.startsWith("what ") || lower.startsWith("how ")
                || lower.startsWith("why ") || lower.startsWith("where ") || lower.startsWith("when ")
                || lower.startsWith("who ") || lower.startsWith("which ") || lower.startsWith("can you ")
                || lower.startsWith("do you ") || lower.startsWith("is there ") || lower.startsWith("are there ");
            if (isQuestion && hasActionVerb && !startsWithQuestionWord) {
                directAction = true;
                debugLogChat("KNOWLEDGE_QUERY: action verb + '?' without question-word start → treating as action command");
            }
            // A clear question is only answered here if KnowledgeHandler also accepts it as a
            // knowledge question; otherwise the method returns false.
            if (clearQuestion && !directAction) {
                if (knowledgeHandler.isKnowledgeQuestion(lower)) {
                    knowledgeHandler.askKnowledgeWhileBusy(message, mc);
                    return true; // handled — skip task-busy blocks
                }
            }
        } else {
            // Not busy: local quick-answer first (free, instant), then the API for gap questions.
            boolean isActionPhrase = lower.contains("bring me") || lower.contains("get me")
                || lower.contains("gave me") || lower.contains("mine ") || lower.contains("chop ")
                || lower.contains("break ") || lower.contains("go get") || lower.contains("fetch")
                || lower.contains("harvest") || lower.contains("dig ") || lower.contains("give me")
                || lower.contains("kill ") || lower.contains("attack") || lower.contains("do you have")
                || lower.contains("find some") || lower.contains("find me") || lower.contains("collect")
                || lower.contains("gather") || lower.contains("search for") || lower.contains("look for")
                || lower.contains("i want ") || lower.contains("i need ") || lower.contains("make ")
                || lower.contains("craft ")
                || lower.contains("build ") || lower.contains("smelt ") || lower.contains("cook ")
                || lower.contains("place ") || lower.contains("put down")
                // Block/resource names — these are commands, not questions
                || lower.contains("shoot") || lower.contains("coal") || lower.contains("iron")
                || lower.contains("gold") || lower.contains("diamond") || lower.contains("copper")
                || lower.contains("emerald") || lower.contains("ore") || lower.contains("lapis")
                || lower.contains("redstone");
            // Duration questions are answered even when they mention an action.
            boolean isHowDurationQ = lower.startsWith("how long") || lower.startsWith("how fast")
                || lower.startsWith("how quickly") || lower.startsWith("how hard is it")
                || lower.startsWith("how much time");
            // Idle example: "where is iron" contains "iron", so it is not answered here. "how long
            // does it take to mine diamond" also has action words, but it starts with "how long",
            // so it is answered.
            if (knowledgeHandler.isKnowledgeQuestion(lower) && (!isActionPhrase || isHowDurationQ)) {
                // Try instant local answer first — no API call, no quota cost
                String quickAnswer = GameKnowledge.getQuickAnswer(lower);
                if (quickAnswer != null) {
                    showSpeech(quickAnswer, mc);
                    debugLogChat("KNOWLEDGE_LOCAL: Answered locally — "
                        + quickAnswer.substring(0, Math.min(50, quickAnswer.length())));
                    return true;
                }
                // Gap question — fall through to API call
                knowledgeHandler.askKnowledge(message, mc);
                // Returning true right after starting the API request consumes the message now,
                // though only the request has been started.
                return true;
            }
        }
        return false;
    }

    /**
     * This host's stopAllTasks does more than the class method: it also clears the combat target
     * and the whole task stack, so stops issued through the queue commands reset more state than a
     * plain stop.
     */
    private final MemoryQueueCommands memQueueCommands = new MemoryQueueCommands(new MemoryQueueCommands.Host() {
        @Override public void showCurrentStatus(class_310 mc) { CompanionManager.this.showCurrentStatus(mc); }
        @Override public void stopAllTasks() { CompanionManager.this.stopAllTasks(); CompanionManager.this.tasks.clearCombatTarget(); CompanionManager.this.tasks.getTaskStack().clearAll(class_310.method_1551(), CompanionManager.this.companion); }
        @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
        @Override public void executeNextMemoryStep(class_310 mc) { CompanionManager.this.executeNextMemoryStep(mc); }
        @Override public void handleTextCommand(String cmd, class_310 mc) { CompanionManager.this.handleTextCommand(cmd, mc); }
        @Override public MemoryQueueManager getMemQueue() { return CompanionManager.this.memQueue; }
        @Override public CraftCommandHandler getCraftHandler() { return CompanionManager.this.craftHandler; }
        @Override public ContextTracker getContext() { return CompanionManager.this.context; }
    });
    private boolean handleMemoryQueueCommands(String lower, class_310 mc) {
        return memQueueCommands.handle(lower, mc);
    }

    /** Inventory queries ("what's in your hand", "do you have X"). */
    private final InventoryQueryHandler invQueryHandler = new InventoryQueryHandler(new InventoryQueryHandler.Host() {
        @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
        @Override public void showInventoryChat(class_310 mc) { CompanionManager.this.showInventoryChat(mc); }
        @Override public TaskExecutor getTasks() { return CompanionManager.this.tasks; }
        @Override public CompanionEntity getCompanion() { return CompanionManager.this.companion; }
        @Override public ItemCommandHandler getItemHandler() { return CompanionManager.this.itemHandler; }
    });
    private boolean handleInventoryQuery(String lower, String message, class_310 mc, CmdFlags f) {
        return invQueryHandler.handle(lower, message, mc, f);
    }

    /** Feedback filter: decides whether a message is feedback rather than a command.
     *  Delegates to {@link FeedbackFilter}. */
    private final FeedbackFilter feedbackFilter = new FeedbackFilter(new FeedbackFilter.Context() {
        // Filter context is read on each call, so admin mode, mob-farm mode, voice state and the
        // last failed craft are current when filtering happens.
        @Override public boolean isAdminMode() { return CompanionManager.this.admin.isAdminMode(); }
        @Override public boolean isMobFarmMode() { return CompanionManager.this.tasks.getMobFarmSystem().isMobFarmMode(); }
        @Override public boolean isLastInputWasVoice() { return CompanionManager.this.voiceProcessor.isLastInputWasVoice(); }
        @Override public boolean isCompanionSelectionActive() { return CompanionManager.this.fashionShow.isCompanionSelectionActive(); }
        @Override public String getLastFailedCraftItem() { return CompanionManager.this.craftHandler.getLastFailedCraftItem(); }
        // Falls back to "Idle" when there is no task executor.
        @Override public String getCurrentModeName() {
            return CompanionManager.this.tasks != null ? CompanionManager.this.tasks.getCurrentMode().displayName : "Idle";
        }
        @Override public IntentClassifier.IntentResult getLastVoiceIntent() { return CompanionManager.this.voiceProcessor.getLastVoiceIntent(); }
    });
    private boolean filterAsFeedback(String lower, String message,
                                      int wordCount, CmdFlags f) {
        return feedbackFilter.filter(lower, message, wordCount, f);
    }

    /** Local keyword classifier producing CmdFlags for the command routers. */
    private final CommandClassifier commandClassifier = new CommandClassifier(new CommandClassifier.ClassifierContext() {
        @Override public boolean isAdminMode() { return CompanionManager.this.admin.isAdminMode(); }
        @Override public boolean isMobFarmMode() { return CompanionManager.this.tasks.getMobFarmSystem().isMobFarmMode(); }
        @Override public boolean isLastInputWasVoice() { return CompanionManager.this.voiceProcessor.isLastInputWasVoice(); }
        @Override public boolean isCompanionSelectionActive() { return CompanionManager.this.fashionShow.isCompanionSelectionActive(); }
        @Override public String getLastFailedCraftItem() { return CompanionManager.this.craftHandler.getLastFailedCraftItem(); }
        // The name is lower-cased on each call, so a rename takes effect on the next classified
        // message.
        @Override public String getCompanionNameLower() { return PriviZaClient.cfg().companionName.toLowerCase(); }
    });

    private CmdFlags classifyCommandFlags(String lower, int wordCount, boolean isQuestion) {
        return commandClassifier.classify(lower, wordCount, isQuestion);
    }

    // Uses extracted CommandRouterPart2 class
    private final CommandRouterPart2 cmdRouter2 = new CommandRouterPart2(new CommandRouterPart2.RouterHost() {
        // CommandRouterPart2 gets a narrower host than part 1: handlers and shared state, but no
        // wizard, deferred-command, classifier or chat-history access.
        @Override public TaskExecutor getTasks() { return CompanionManager.this.tasks; }
        @Override public CompanionEntity getCompanion() { return CompanionManager.this.companion; }
        @Override public void showSpeech(String text, class_310 mc) { CompanionManager.this.showSpeech(text, mc); }
        @Override public void notify(class_310 mc, String msg) { CompanionManager.this.notify(mc, msg); }
        @Override public void stopAllTasks() { CompanionManager.this.stopAllTasks(); }
        @Override public void handleTextCommand(String cmd, class_310 mc) { CompanionManager.this.handleTextCommand(cmd, mc); }
        @Override public AdminCommandHandler getAdmin() { return CompanionManager.this.admin; }
        @Override public ChestCommandHandler getChestHandler() { return CompanionManager.this.chestHandler; }
        @Override public CraftCommandHandler getCraftHandler() { return CompanionManager.this.craftHandler; }
        @Override public CombatCommandHandler getCombatHandler() { return CompanionManager.this.combatHandler; }
        @Override public NavigationCommandHandler getNavHandler() { return CompanionManager.this.navHandler; }
        @Override public ItemCommandHandler getItemHandler() { return CompanionManager.this.itemHandler; }
        @Override public ActivityCommandHandler getActivityHandler() { return CompanionManager.this.activityHandler; }
        @Override public SocialCommandHandler getSocialHandler() { return CompanionManager.this.socialHandler; }
        @Override public SettingsCommandHandler getSettingsHandler() { return CompanionManager.this.settingsHandler; }
        @Override public MissionManager getMissionManager() { return CompanionManager.this.missionManager; }
        @Override public KnowledgeHandler getKnowledgeHandler() { return CompanionManager.this.knowledgeHandler; }
        @Override public FashionShowManager getFashionShow() { return CompanionManager.this.fashionShow; }
        @Override public MiningCommandState getMiningState() { return CompanionManager.this.miningState; }
        @Override public MemoryQueueManager getMemQueue() { return CompanionManager.this.memQueue; }
        @Override public ContextTracker getContext() { return CompanionManager.this.context; }
        @Override public AIBrain getBrain() { return CompanionManager.this.brain; }
        @Override public VoiceProcessor getVoiceProcessor() { return CompanionManager.this.voiceProcessor; }
        @Override public int performEat() { return CompanionManager.this.performEat(); }
        @Override public void saveInventory() { CompanionManager.this.saveInventory(); }
        @Override public void extractTrailingFeedback(String message) { CompanionManager.this.extractTrailingFeedback(message); }
        @Override public String pickSpeech(String[] pool) { return SpeechManager.pickSpeech(pool); }
        @Override public AtomicInteger getCmdSeq() { return CompanionManager.this.cmdSeq; }
        @Override public void onChatMessage(String senderName, String message, class_310 mc) { CompanionManager.this.onChatMessage(senderName, message, mc); }
        @Override public void queueStep(MemoryQueueManager.MemoryStep step) { CompanionManager.this.queueStep(step); }
        @Override public void setPendingPlaceBlockName(String name) { CompanionManager.this.pendingPlaceBlockName = name; }
    });
    private void handleCommandsPart2(String lower, String message, class_310 mc, CmdFlags f) {
        cmdRouter2.route(lower, message, mc, f);
    }

    // ===================== CLIENT TICK =====================

    public void tick(class_310 mc) {
        // No work happens without an active companion, a player, a world and companionReady;
        // companionReady is set when a respawn publishes its new entity.
        if (!active || mc.field_1724 == null || mc.field_1687 == null || !companionReady) return;
        // Wrap the entire tick body so a single exception can't crash the game thread.
        try {
            // Pre-steps run in a fixed order: trial expiry can stop the tick, the orphan scan runs
            // once when scheduled, a server transition that respawned Nova ends this tick, and
            // dimension changes are handled before c is read.
            if (tickTrialCheck(mc)) return;
            tickOrphanScan(mc);
            if (tickServerTransition(mc)) return;
            tickDimensionChanges(mc);

            // Read once. After a dimension change or server transition it can be null until the
            // server-side respawn posts the new entity back; such ticks end here without being
            // counted.
            CompanionEntity c = companion;
            if (c == null) return;
            tick++;
            // The sync sender runs on every counted tick, before fashion show, AI or task logic.
            com.priviza.sync.NovaSyncSender.getInstance().tick(mc, c);

            // Push Nova's position to the fake player every 10 ticks when she moved
            FakeServerPlayer fakeSync = fakeServerPlayer;
            // Position push to the fake: every 10 counted ticks, only after a move of more than
            // 0.25 blocks, since 0.0625 is 0.25 squared. Moving 0.2 on x and 0.2 on z gives 0.08,
            // which syncs; 0.1 on each of three axes gives 0.03, which does not.
            if (fakeSync != null && tick % 10 == 0) {
                double fx = c.method_23317();
                double fy = c.method_23318();
                double fz = c.method_23321();
                double ddx = fx - fakeSyncLastX;
                double ddy = fy - fakeSyncLastY;
                double ddz = fz - fakeSyncLastZ;
                // Needed because NaN differences make movedSq NaN, and NaN > 0.0625 is false;
                // without firstSync a cleared position would never resync.
                boolean firstSync = Double.isNaN(fakeSyncLastX);
                double movedSq = ddx * ddx + ddy * ddy + ddz * ddz;
                if (firstSync || movedSq > 0.0625) {
                    fakeSyncLastX = fx;
                    fakeSyncLastY = fy;
                    fakeSyncLastZ = fz;
                    float fyaw = c.method_36454();
                    float fpitch = c.method_36455();
                    // The sync runs on the server through execute, using coordinates captured in
                    // locals, so the server task does not read the entity later.
                    class_1132 syncServer = mc.method_1576();
                    if (syncServer != null) {
                        syncServer.execute(() -> fakeSync.syncPositionTo(fx, fy, fz, fyaw, fpitch));
                    }
                    // Tested inside the 10-tick branch, so the log fires at most every 200th
                    // counted tick, and only when that tick also moved enough.
                    if (tick % 200 == 0 && NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("FAKE_SYNC: fake → " + (int) fx + "," + (int) fy + "," + (int) fz
                            + " (firstSync=" + firstSync + ")");
                    }
                }
            }

            if (fashionShow.isFashionShowActive()) {
                fashionShow.tickFashionShow(mc);
            }

            // AI decisions are applied before tasks.tick, so a command drained this tick affects
            // this tick's task update.
            tickAIDecisions(mc, c);

            // Task, story-mode and goal ticks each have their own catch, so an error in one lets
            // the rest of the tick run; the goal catch also stops the goal.
            try {
                tasks.tick(mc, c);
            } catch (Exception e) {
                debugLogChat("MANAGER_TICK_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            if (tasks.getStoryModeSystem().isStoryModeActive()) {
                try {
                    tasks.getStoryModeSystem().tickStoryMode(mc);
                } catch (Exception e) {
                    debugLogChat("STORY_MODE_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }

            tickTimeouts(mc, c);

            // Starvation: dismiss Nova
            if (tasks.getFoodHungerSystem().isNovaDead() && active) {
                // active is cleared before the entity is removed, so later code and the next tick
                // treat Nova as gone even if removal throws; the reference is cleared on both
                // paths.
                debugLogChat("HUNGER_DEATH: Nova died from hunger — dismissing");
                active = false;
                try {
                    c.method_5650(class_1297.class_5529.field_26999);
                    setCompanionThreadSafe(mc, null);
                } catch (Exception e) {
                    debugLogChat("HUNGER_DEATH: Dismissal exception (non-fatal): " + e.getMessage());
                    setCompanionThreadSafe(mc, null);
                }
                notify(mc, "§c[AI Companion] " + PriviZaClient.cfg().companionName
                    + " collapsed from hunger! Press Y to resummon.");
                return;
            }

            missionManager.tickMission(mc);

            // Execute any active goal steps
            if (tasks.isExecutingGoal() && c != null) {
                try {
                    tasks.tickGoal(mc, c);
                } catch (Exception e) {
                    debugLogChat("GOAL_TICK_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    tasks.stopGoal(mc);
                }
            }

            // Check if a permission request timed out
            if (tasks.checkPermissionTimeout()) {
                // Spoken each time checkPermissionTimeout returns true.
                showSpeech("Never mind, I'll leave the chest alone.", mc);
            }

            // Auto-place crafted block ("craft a crafting table and place it here")
            if (craftHandler.isPendingPlaceAfterCraft() && tasks.didTaskComplete()) {
                // The pending flag is cleared before placing so placement runs once.
                // didTaskComplete is not cleared here, so later completion handlers in this tick
                // still see it. The target uses the same crosshair-or-above-Nova rule as the PLACE
                // step.
                craftHandler.setPendingPlaceAfterCraft(false);
                if (pendingPlaceBlockName != null && c != null) {
                    class_2338 placeAt = c.method_24515().method_10084();
                    if (mc.field_1765 != null && mc.field_1765.method_17783() == class_239.class_240.field_1332) {
                        placeAt = ((class_3965) mc.field_1765).method_17777().method_10084();
                    }
                    tasks.getBuildingSystem().startPlaceBlock(placeAt, pendingPlaceBlockName);
                    showSpeech("Placing " + pendingPlaceBlockName.replace("_", " ") + "!", mc);
                    debugLogChat("CRAFT+PLACE: Placing " + pendingPlaceBlockName + " at " + placeAt.method_23854());
                    pendingPlaceBlockName = null;
                }
            }

            // Auto-give crafted item ("craft an anvil and bring it to me")
            if (craftHandler.isPendingGiveAfterCraft() && tasks.didTaskComplete()) {
                // Gives with Integer.MAX_VALUE so every matching item is handed over; when nothing
                // was given, the inventory count decides whether to report the items as kept or
                // the craft as failed.
                craftHandler.setPendingGiveAfterCraft(false);
                if (c != null && mc.field_1724 != null) {
                    String craftedName = craftHandler.getLastCraftedItemName() != null ? craftHandler.getLastCraftedItemName().replace("_", " ") : "the items";
                    int given = 0;
                    if (craftHandler.getLastCraftedItemName() != null) {
                        given = tasks.giveItemsByKeyword(mc, craftHandler.getLastCraftedItemName(), Integer.MAX_VALUE, true);
                    }
                    if (given > 0) {
                        showSpeech("Done! Here's your " + craftedName + ".", mc);
                        debugLogChat("CRAFT+GIVE: Auto-gave " + given + "x " + craftedName + " to player");
                    } else {
                        // Nothing given: check if items were actually crafted into inventory
                        int inInv = tasks.getInventory().countByKeyword(craftHandler.getLastCraftedItemName() != null ? craftHandler.getLastCraftedItemName() : craftedName);
                        if (inInv > 0) {
                            showSpeech("Done crafting " + craftedName + "! It's in my inventory.", mc);
                            debugLogChat("CRAFT+GIVE: Crafted " + inInv + "x but couldn't give to player (out of reach?)");
                        } else {
                            showSpeech("Sorry, I couldn't craft " + craftedName + " — missing materials.", mc);
                            debugLogChat("CRAFT+GIVE: FAILED — given=0 and inventory has 0 of " + craftedName);
                        }
                    }
                }
            }

            // Advance memory queue when a step finishes — before other completion handlers
            if (tasks.didTaskComplete() && memQueue.isProcessing() && !memQueue.getQueue().isEmpty()) {
                // Clears the completion flag and returns, so auto-return, the job-queue advance
                // and any deferred command wait until the memory queue is empty.
                tasks.clearTaskComplete();
                debugLogChat("MEMORY: Task completed — advancing to next step");
                executeNextMemoryStep(mc);
                // Skip the rest of this tick's completion handling
                return;
            }

            // Auto-return unused items after resource-gathering tasks complete
            if (tasks.didTaskComplete() && tasks.shouldAutoReturnUnused()) {
                // Items go back only within 50 blocks of the permission chest; with no chest
                // position, returnDist is 999 and nothing is returned.
                double returnDist = c != null && tasks.getChestSystem().getPermissionChestPos() != null
                    ? c.getPos().method_1022(class_243.method_24953(tasks.getChestSystem().getPermissionChestPos())) : 999;
                if (returnDist < 50) tasks.getChestSystem().triggerReturnUnused();
            }

            // Auto-return to player after a task completes (unless mining)
            if (tasks.didTaskComplete() && c != null && mc.field_1724 != null) {
                // Runs on any completion tick not taken by the memory queue. Over 50 blocks Nova
                // is set at the player's position plus 2 on x and z; between 8 and 50 she walks
                // back with speed argument 0.5; MINING mode suppresses both.
                double dist = c.getPos().method_1022(CompanionEntity.entityPos(mc.field_1724));
                BehaviorMode lastMode = tasks.getCurrentMode();
                boolean wasMining = lastMode == BehaviorMode.MINING;
                if (dist > 50 && !wasMining) {
                    // Too far — teleport Nova back to player
                    class_243 pp = CompanionEntity.entityPos(mc.field_1724);
                    c.method_5814(pp.field_1352 + 2, pp.field_1351, pp.field_1350 + 2);
                    NovaLogger.debugLog("RETURN: Teleported Nova to player after task (dist=" + (int)dist + ")");
                } else if (dist > 8 && !wasMining) {
                    // Close enough — walk back
                    c.method_5942().method_6337(
                        mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 0.5);
                }
            }

            combatHandler.tickCooldowns();

            // Threat re-check every 20 ticks when Nova is not mining or fighting
            if (tick % 20 == 0) {
                // Every 20 counted ticks, and only outside MINING and COMBAT, the combat handler
                // checks for threats to the player.
                BehaviorMode cm = tasks.getCurrentMode();
                if (cm != BehaviorMode.MINING && cm != BehaviorMode.COMBAT) {
                    combatHandler.checkAndDefendPlayer(mc);
                }
            }

            // Delivery mode: walk to player and hand over items
            if (itemHandler.isDeliveringToPlayer() && c != null) {
                // While a delivery is running, the rest of the tick is skipped, including the
                // job-queue advance, so the completion flag stays set until delivery ends.
                itemHandler.tickDelivery(mc);
                if (itemHandler.isDeliveringToPlayer()) return; // skip everything else during delivery
            }

            // Unified job queue: when current job completes, advance to next
            if (tasks.didTaskComplete()) {
                // The flag is cleared first, so the job queue is told about each completion once.
                // The deferred clause then runs only if the mode is back to FOLLOWING.
                tasks.clearTaskComplete();
                jobQueue.onCurrentJobDone(mc);

                // Deferred command: run once Nova is back to following
                if (hasDeferredCommand() && tasks.getCurrentMode() == BehaviorMode.FOLLOWING) {
                    executeDeferredCommand(mc);
                }
            }

            // Particles
            if (PriviZaClient.config.showParticles && !fashionShow.isCompanionSelectionActive()) {
                // Particles are suppressed during a companion selection preview; the tick counter
                // is narrowed to int for the particle manager.
                ParticleManager.tick(c, mc.field_1687, (int)tick);
            }

            // Nova's health
            if (tasks != null && !tasks.getFoodHungerSystem().isNovaDead()) {
                // Sync max HP from config every ~1 second so changes take effect live
                if (tick % 20 == 0) {
                    // cc is an effectively final copy of c for the lambda. The max-health sync
                    // runs on the server when one exists, and otherwise directly here.
                    CompanionEntity cc = c;
                    MinecraftServer srv = mc.method_1576();
                    if (srv != null) {
                        srv.execute(() -> cc.syncMaxHealthFromConfig());
                    } else {
                        cc.syncMaxHealthFromConfig(); // client-side fallback
                    }
                }
                // HP sync with a cooldown after respawn
                long respawnCooldown = tasks.getGlobalTick() - tasks.getFoodHungerSystem().getLastRespawnTick();
                // HP is read only when no respawn is recorded (0 or less) or at least 40 global
                // ticks have passed since it. A respawn at 1000 with global tick 1030 gives 30 and
                // skips; 1040 gives 40 and checks.
                if (tasks.getFoodHungerSystem().getLastRespawnTick() <= 0 || respawnCooldown >= 40) {
                    float entityHp = c.method_6032();
                    // A non-alive entity or HP at or below zero counts as a combat death. active
                    // is cleared before dismiss so the next tick stops at the gate even if dismiss
                    // throws.
                    if (!c.method_5805() || entityHp <= 0) {
                        // Nova died in combat: run death protocol and dismiss
                        String name = PriviZaClient.cfg().companionName;
                        NovaLogger.debugLog("COMBAT_DEATH: " + name + " was killed in combat! HP=" + entityHp);
                        tasks.getFoodHungerSystem().onCombatDeath(c, mc);

                        HudMessageManager.addHudMessage(name + " was slain! Press Y to call her back.", HudMessageManager.MessageType.CRITICAL);
                        active = false;
                        try { dismiss(mc); } catch (Exception e) {
                            debugLogChat("COMBAT_DEATH: Dismissal exception (non-fatal): " + e.getMessage());
                            setCompanionThreadSafe(mc, null);
                        }
                    } else {
                        // Nova still alive — sync FoodHungerSystem HP for HUD display
                        tasks.getFoodHungerSystem().syncHealthFromEntity((int)entityHp);
                    }
                }
            }

            // Speech expiry advances on every counted tick that reaches this point.
            speechManager.tickExpiry();

            // Inventory persistence: save when changed (checked every 100 ticks)
            if (tick % 100 == 0) {
                // The hash is computed every 100 ticks and the inventory saved only when it
                // differs from lastKnownInvHash; the 6000-tick save below writes whether or not
                // anything changed.
                int currentHash = computeInvHash();
                if (currentHash != lastKnownInvHash) {
                    lastKnownInvHash = currentHash;
                    saveInventory();
                }
            }
            // Periodic auto-save
            if (tick % 6000 == 0) {
                saveInventory();
                WorldMemory.getInstance().save();
            }
            // World memory: quick scan
            if (tick % 60 == 0 && c != null) {
                // World memory scans run at two rates, a quick scan every 60 counted ticks and a
                // full scan every 300, both centered on Nova's position.
                WorldMemory.getInstance().quickScan(mc.field_1687, c.method_24515());
            }
            // World memory: full scan
            if (tick % 300 == 0 && c != null) {
                WorldMemory.getInstance().scanAndRemember(mc.field_1687, c.method_24515());
            }
        } catch (Exception e) {
            // Never let any exception crash the tick thread.
            debugLogChat("MANAGER_CRASH: " + e.getClass().getSimpleName() + ": " + e.getMessage()
                + " — Nova will try to recover next tick");
        }
    }

    /** Trial expiry, server monitor and spawn safety. Returns true if the tick should stop. */
    private boolean tickTrialCheck(class_310 mc) {
        // Trial expiry check
        if (PriviZaClient.trialManager != null) {
            // trialManager.tick() is called once per gated tick. A false result stops the whole
            // tick before anything else runs, and the expiry text is shown only when an entity
            // exists to label.
            boolean trialActive = PriviZaClient.trialManager.tick();
            if (!trialActive) {
                if (companion != null) {
                    companion.setStatusText("§cTrial Expired");
                    HudMessageManager.addHudMessage("Nova Trial Expired! Type 'activate YOUR-CODE' to continue using Nova.", HudMessageManager.MessageType.CRITICAL);
                }
                return true; // stop all companion AI
            }
            if (PriviZaClient.trialManager.shouldWarn(mc.field_1687.method_75260())) {
                String remaining = PriviZaClient.trialManager.getRemainingTime();
                HudMessageManager.addHudMessage("Nova Trial: " + remaining + " -- Type 'activate YOUR-CODE' to unlock permanently.", HudMessageManager.MessageType.CRITICAL);
            }
        }

        // Server monitor refresh (admin mode only)
        if (admin.isAdminMode() && admin.getServerMonitor().isMonitoring()) {
            admin.getServerMonitor().tick(mc);
        }

        // Spawn safety check — -1 means no check pending.
        if (spawnSafetyCountdown >= 0) {
            // Counts down one per call: starting at 3, the calls see 3, 2, 1 and the fourth sees 0
            // and checks. A solid block at the feet or the one above triggers a teleport request.
            // With no entity at 0, the value just drops to -1 and the check is abandoned.
            if (spawnSafetyCountdown == 0 && companion != null) {
                class_2338 feet = companion.method_24515();
                class_2338 head = feet.method_10084();
                boolean feetSolid = mc.field_1687.method_8320(feet).method_26212(mc.field_1687, feet);
                boolean headSolid = mc.field_1687.method_8320(head).method_26212(mc.field_1687, head);
                if (feetSolid || headSolid) {
                    debugLogChat("SPAWN_SAFETY: Nova inside solid block at " + feet.method_23854() + " — teleporting to player");
                    tasks.requestSafeTeleport();
                }
                spawnSafetyCountdown = -1; // check complete
            } else {
                spawnSafetyCountdown--;
            }
        }
        return false;
    }

    /** Removes stale CompanionEntity instances not managed by Nova: previews, or entities from a
     *  prior session (Nova not summoned, or entity id differs from the current Nova). */
    private void tickOrphanScan(class_310 mc) {
        // The flag is cleared before scanning, so each schedule runs at most one scan, even if it
        // fails partway.
        if (!fashionShow.isPendingOrphanScan()) return;
        fashionShow.clearPendingOrphanScan();
        List<CompanionEntity> orphans = new ArrayList<>();
        // Orphans are collected first and removed in a second loop, so the world's entity
        // collection is not changed while it is being iterated.
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof CompanionEntity ce) {
                // While Nova is inactive every CompanionEntity counts as an orphan; while active,
                // previews and any entity whose id differs from the current companion's are
                // removed.
                boolean isOrphan = ce.isPreview()
                    || !active                                          // Nova not currently summoned
                    || (companion != null && ce.method_5628() != companion.method_5628()); // different entity than current Nova
                if (isOrphan) orphans.add(ce);
            }
        }
        for (CompanionEntity ce : orphans) {
            // Removed on the client first; then the entity with the same id is removed on the
            // server thread, in the client's current dimension. The id and dimension key are
            // copied to locals for the lambda.
            ce.method_31472(); // client-side
            class_1132 orphanScanServer = mc.method_1576();
            if (orphanScanServer != null) {
                int orphanId = ce.method_5628();
                class_5321<class_1937> ork = mc.field_1687.method_27983();
                orphanScanServer.execute(() -> {
                    class_3218 sw2 = orphanScanServer.method_3847(ork);
                    if (sw2 != null) {
                        class_1297 sv = sw2.method_8469(orphanId);
                        if (sv != null) sv.method_5650(class_1297.class_5529.field_26999);
                    }
                });
            }
            debugLogChat("ORPHAN_SCAN: Discarded leftover CompanionEntity id=" + ce.method_5628()
                + (ce.isPreview() ? " (preview)" : " (stale Nova from prior session)"));
        }
        if (!orphans.isEmpty()) {
            debugLogChat("ORPHAN_SCAN: Removed " + orphans.size() + " stale companion entity(ies) on world join");
        }
    }

    /** After a pending server transition, respawns Nova at the player only if she is more than
     *  500 blocks away. Returns true if Nova was respawned. */
    private boolean tickServerTransition(class_310 mc) {
        // The flag is consumed before checking, so one scheduled transition leads to at most one
        // respawn, even if spawning fails.
        if (!pendingServerTransition) return false;
        pendingServerTransition = false;
        CompanionEntity c0 = companion;
        if (c0 != null && mc.field_1724 != null) {
            double dist = c0.getPos().method_1022(CompanionEntity.entityPos(mc.field_1724));
            // 500 blocks is the cut-off: at 500 or less Nova stays in place and false lets the
            // rest of the tick run.
            if (dist <= 500) {
                // Nova is close — no respawn needed
                if (NovaLogger.isDebugEnabled()) {
                    debugLogChat("SERVER_TRANSITION: Nova " + (int)dist + " blocks from player — no reposition needed");
                }
                return false;
            }
            debugLogChat("SERVER_TRANSITION: Nova " + (int)dist + " blocks from player — forcing respawn (was "
                + (int)c0.method_23317() + "," + (int)c0.method_23318() + "," + (int)c0.method_23321()
                + " → player at " + (int)mc.field_1724.method_23317() + "," + (int)mc.field_1724.method_23318() + "," + (int)mc.field_1724.method_23321() + ")");
            // Type defaults to NOVA when unknown. Size comes from companionSizeId, or the type's
            // default size when unset, and falls back to the default size if valueOf rejects the
            // stored name.
            CompanionType savedCType = c0.getCompanionType() != null ? c0.getCompanionType() : CompanionType.NOVA;
            // Save size so respawn preserves it
            CompanionType.Size savedSize;
            try {
                savedSize = CompanionType.Size.valueOf(PriviZaClient.config.companionSizeId != null
                    ? PriviZaClient.config.companionSizeId
                    : savedCType.defaultSize.name());
            } catch (Exception e) { savedSize = savedCType.defaultSize; }
            final CompanionType.Size fSavedSize = savedSize; // effectively final for lambda capture
            // The old entity is removed and the reference cleared before spawning, so ticks in
            // between stop at the null check.
            c0.method_5650(class_1297.class_5529.field_26999);
            setCompanionThreadSafe(mc, null);
            // Spawn point is the player's position offset by 2 on x.
            class_243 spawnPos = CompanionEntity.entityPos(mc.field_1724).method_1031(2.0, 0, 0);
            String novaName = PriviZaClient.cfg().companionName;

            // Spawn on server world via server thread
            if (mc.method_1576() != null) {
                class_5321<class_1937> rk = mc.field_1687.method_27983();
                double sx = spawnPos.field_1352, sy = spawnPos.field_1351, sz = spawnPos.field_1350;
                // The id is chosen up front so the server task and the log message use the same
                // value.
                int newId = NovaConstants.randomEntityId();
                class_1132 server = mc.method_1576();
                // Construction and spawning happen on the server thread; only then is the entity
                // published on the client thread and companionReady set, so the tick sees it only
                // after it has been added.
                server.execute(() -> {
                    class_3218 sw = server.method_3847(rk);
                    if (sw == null) { debugLogChat("SERVER_TRANSITION: Server world null — cannot respawn Nova"); return; }
                    CompanionEntity freshNova = new CompanionEntity(CompanionEntity.TYPE, sw);
                    freshNova.method_5814(sx, sy, sz);
                    freshNova.method_5665(class_2561.method_30163("§b✦ " + novaName + " §7[AI]"));
                    freshNova.method_5880(true);
                    freshNova.method_5838(newId);
                    freshNova.setCompanionType(savedCType);
                    freshNova.setCompanionSize(fSavedSize);
                    // An IllegalStateException from the add is logged and ignored; the entity is
                    // still published below.
                    try {
                        sw.method_8649(freshNova);
                    } catch (IllegalStateException ise) {
                        debugLogChat("SERVER_TRANSITION: Entity already tracked: " + ise.getMessage());
                    }
                    try {
                        freshNova.syncMaxHealthFromConfig();
                        freshNova.method_6033(TaskExecutor.getNovaMaxHealth());
                    } catch (Throwable t) {
                        NovaLogger.debugLog("SERVER_TRANSITION: syncMaxHealth failed — " + t.getMessage());
                    }
                    // Publish the new entity on the client thread
                    mc.execute(() -> {
                        setCompanionThreadSafe(mc, freshNova);
                        companionReady = true;
                        debugLogChat("SERVER_TRANSITION: Nova respawned server-side id=" + newId);
                    });
                });
            } else {
                // Fallback: no integrated server, client-side only
                CompanionEntity freshNova = new CompanionEntity(CompanionEntity.TYPE, mc.field_1687);
                // Client-only fallback: the entity is built, added to the client world and
                // published immediately on this thread.
                freshNova.method_33574(spawnPos);
                freshNova.method_5665(class_2561.method_30163("§b✦ " + novaName + " §7[AI]"));
                freshNova.method_5880(true);
                freshNova.method_5838(NovaConstants.randomEntityId());
                freshNova.setCompanionType(savedCType);
                freshNova.setCompanionSize(fSavedSize);
                try { mc.field_1687.method_53875(freshNova); } catch (IllegalStateException ise) { debugLogChat("SERVER_TRANSITION: Client entity already tracked: " + ise.getMessage()); }
                setCompanionThreadSafe(mc, freshNova);
                companionReady = true;
                debugLogChat("SERVER_TRANSITION: Nova respawned client-side at player position");
            }

            // Reset movement so Nova doesn't continue stuck on the old world
            if (tasks != null && tasks.getMovementSystem() != null) {
                tasks.getMovementSystem().resetAll();
            }
            // Recording the current dimension here keeps the next tick's dimension check from
            // treating the new world as a change and respawning again.
            lastDimension = mc.field_1687.method_27983();
            showSpeech("I'm here! New world, fresh start.", mc);
            // Returning true ends this tick; the next one picks up the new entity once it is
            // published.
            return true;
        }
        return false;
    }

    /** Tracks dimension changes — respawns the companion in the new dimension. */
    private void tickDimensionChanges(class_310 mc) {
        class_5321<class_1937> currentDim = mc.field_1687.method_27983();
        // On the first call lastDimension is null, so the dimension is only recorded. A change
        // removes the old entity on the server thread in its old world and spawns a new one beside
        // the player in the new world.
        if (lastDimension != null && !currentDim.equals(lastDimension)) {
            debugLogChat("DIMENSION: Changed from " + String.valueOf(lastDimension.method_29177()) + " to " + String.valueOf(currentDim.method_29177()));
            CompanionType savedCType = companion != null ? companion.getCompanionType() : CompanionType.NOVA;

            if (companion != null) {
                CompanionEntity oldCompanion = companion;
                // oldDim and oldCompanion are captured because lastDimension is overwritten at the
                // end of this method, before the server task runs.
                class_5321<class_1937> oldDim = lastDimension;
                // Remove old Nova on the server thread
                class_1132 dimOldServer = mc.method_1576();
                if (dimOldServer != null) {
                    dimOldServer.execute(() -> {
                        class_3218 oldSw = dimOldServer.method_3847(oldDim);
                        if (oldSw != null) {
                            // Removed only if the old world still exists on the server.
                            oldCompanion.method_5650(class_1297.class_5529.field_26999);
                            debugLogChat("DIMENSION: Removed old Nova entity id=" + oldCompanion.method_5628()
                                + " from " + oldDim.method_29177().method_12832());
                        }
                    });
                }
                setCompanionThreadSafe(mc, null);
            }

            // Spawn Nova in new dimension — on server thread so it syncs to client automatically
            if (mc.method_1576() != null) {
                // Everything the server task needs is copied into locals first: dimension path,
                // spawn point (player plus 2 on x), id, name and type.
                final String dimPath = currentDim.method_29177().method_12832();
                class_243 spawnPos = CompanionEntity.entityPos(mc.field_1724).method_1031(2.0, 0, 0);
                final double sx = spawnPos.field_1352, sy = spawnPos.field_1351, sz = spawnPos.field_1350;
                final int newId = NovaConstants.randomEntityId();
                String novaName = PriviZaClient.cfg().companionName;
                CompanionType cType = savedCType;
                class_1132 dimNewServer = mc.method_1576();
                dimNewServer.execute(() -> {
                    class_3218 sw = dimNewServer.method_3847(currentDim);
                    if (sw == null) {
                        debugLogChat("DIMENSION: Server world null for " + dimPath + " — cannot respawn Nova");
                        return;
                    }
                    CompanionEntity freshNova = new CompanionEntity(CompanionEntity.TYPE, sw);
                    freshNova.method_5814(sx, sy, sz);
                    freshNova.method_5665(class_2561.method_30163("§b✦ " + novaName + " §7[AI]"));
                    freshNova.method_5880(true);
                    freshNova.method_5838(newId);
                    freshNova.setCompanionType(cType);
                    try { sw.method_8649(freshNova); }
                    catch (IllegalStateException ise) { debugLogChat("SPAWN: Entity already tracked, skipping: " + ise.getMessage()); }
                    // Sync max health so client knows current HP
                    try {
                        freshNova.syncMaxHealthFromConfig();
                        freshNova.method_6033(TaskExecutor.getNovaMaxHealth());
                    } catch (Throwable t) {
                        NovaLogger.debugLog("DIMENSION: syncMaxHealthFromConfig failed — " + t.getMessage());
                    }
                    // Publish the new entity on the client thread
                    mc.execute(() -> {
                        setCompanionThreadSafe(mc, freshNova);
                        companionReady = true;
                        debugLogChat("DIMENSION: Nova respawned server-side in " + dimPath + " id=" + newId);
                    });
                });
            } else {
                // Fallback: no integrated server (multiplayer client-only)
                debugLogChat("DIMENSION: No integrated server — using client-side respawn");
                // Client-only fallback spawns in the client world and publishes at once.
                class_243 spawnPos = CompanionEntity.entityPos(mc.field_1724).method_1031(2.0, 0, 0);
                CompanionEntity freshNova = new CompanionEntity(CompanionEntity.TYPE, mc.field_1687);
                freshNova.method_33574(spawnPos);
                freshNova.method_5665(class_2561.method_30163("§b✦ " + PriviZaClient.cfg().companionName + " §7[AI]"));
                freshNova.method_5880(true);
                freshNova.method_5838(NovaConstants.randomEntityId());
                freshNova.setCompanionType(savedCType);
                try { mc.field_1687.method_53875(freshNova); }
                catch (IllegalStateException ise) { debugLogChat("DIMENSION: Client entity already tracked: " + ise.getMessage()); }
                setCompanionThreadSafe(mc, freshNova);
                debugLogChat("DIMENSION: Nova respawned client-side in " + currentDim.method_29177().method_12832());
            }

            // The path loses "the_" and underscores become spaces, so "the_nether" becomes
            // "nether" and "the_end" becomes "end".
            String dimName = currentDim.method_29177().method_12832().replace("the_", "").replace("_", " ");
            showSpeech("Whoa! We're in the " + dimName + " now!", mc);

            // Notify active goal of dimension change
            if (tasks.isExecutingGoal()) {
                // An active goal is told the new dimension path.
                tasks.notifyDimensionChange(currentDim.method_29177().method_12832());
            }
        }
        // Updated on every call, so each change is handled once.
        lastDimension = currentDim;
    }

    /** Applies pending AI decisions and requests periodic autonomous ones. */
    private void tickAIDecisions(class_310 mc, CompanionEntity c) {
        // Pending explicit command from player (LLM-interpreted)
        AIDecision cmd = pendingCmd.getAndSet(null);
        // A player command is drained every tick. While the task executor is locked, its speech
        // and emote are shown but applyDecision is skipped, so the action is dropped, not retried.
        if (cmd != null) {
            if (tasks.isTaskLocked()) {
                // Speech + emote always get through, action blocked
                if (cmd.speech != null && !cmd.speech.isEmpty()) {
                    showSpeech(cmd.speech, mc);
                }
                // The literal string "null" counts as no emote, as do null and empty.
                if (cmd.emote != null && !cmd.emote.isEmpty() && !cmd.emote.equals("null")) {
                    c.setEmote(cmd.emote);
                    ParticleManager.playEmoteBurst(c, mc.field_1687, cmd.emote);
                }
            } else {
                apply(cmd, mc);
            }
        }

        // Autonomous AI decision (only speech/emote are applied)
        AIDecision auto = pendingAuto.getAndSet(null);
        // The autonomous decision is taken out before the lock test, so one arriving during a
        // locked task is discarded. Only its speech and emote are ever applied.
        if (auto != null && !tasks.isTaskLocked()) {
            if (auto.speech != null && !auto.speech.isEmpty()) {
                showSpeech(auto.speech, mc);
            }
            if (auto.emote != null && !auto.emote.isEmpty() && !auto.emote.equals("null")) {
                c.setEmote(auto.emote);
            }
        }

        // Periodic AI decision request (ambient awareness)
        if (tick % AI_INTERVAL == 0) {
            // Requested every 1200 counted ticks outside MINING and COMBAT; the context string is
            // the world context followed by the chat history.
            BehaviorMode currentMode = tasks.getCurrentMode();
            if (currentMode != BehaviorMode.MINING && currentMode != BehaviorMode.COMBAT) {
                String ctx = WorldContext.buildContext(mc) + context.getChatHistoryContext();
                brain.requestAutonomousDecision(ctx, d -> {
                    // Only safety warnings (mobs, danger, health) are spoken.
                    if (d != null && d.speech != null) {
                        // The callback only filters and stores. Speech without "danger", "mob",
                        // "health", "careful" or "warning" is nulled, so "Careful, a creeper!" is
                        // kept while "Nice sunset" is dropped, though its emote is still applied
                        // later.
                        String s = d.speech.toLowerCase();
                        boolean danger = s.contains("danger") || s.contains("mob")
                            || s.contains("health") || s.contains("careful")
                            || s.contains("warning");
                        if (!danger) d.speech = null; // suppress non-safety chatter
                    }
                    pendingAuto.set(d);
                });
            }
        }
    }

    /** Timeouts for wizard builds, missing-material prompts and auto-gather completion. */
    private void tickTimeouts(class_310 mc, CompanionEntity c) {
        // Blueprint generation taking too long: leave wizard creative
        if (wizardCreativeActive) {
            // A start time of 0 means no blueprint request is pending. After 45,000 ms the timer
            // is reset, so the timeout fires once, and wizard creative is turned off.
            long gptStart = tasks.getBuildingSystem().getGptBlueprintStartTime();
            if (gptStart > 0 && System.currentTimeMillis() - gptStart > 45000) {
                debugLogChat("GPT_BLUEPRINT: Timeout >45s — force-deactivating wizard creative");
                tasks.getBuildingSystem().setGptBlueprintStartTime(0);
                showSpeech("The AI is taking too long — try a simpler build!", mc);
                deactivateWizardCreative();
            }
        }
        // No answer to a missing-materials prompt within 5s: gather automatically
        if (craftHandler.getLastFailedCraftItem() != null && craftHandler.getCraftMissingTimestamp() > 0
                && !tasks.getMiningSystem().isMiningWood()) {
            // 5,000 ms after a missing-materials prompt with no reply, the timestamp is zeroed
            // first so gathering starts once. This check is skipped while wood chopping runs.
            long elapsed = System.currentTimeMillis() - craftHandler.getCraftMissingTimestamp();
            if (elapsed > 5000) {
                craftHandler.setCraftMissingTimestamp(0);
                debugLogChat("CRAFT_TIMEOUT: 5 seconds passed, auto-gathering for "
                    + craftHandler.getLastFailedCraftItem());
                showSpeech("No worries, I'll go gather what I need!", mc);
                craftHandler.handleAutoGather(mc);
            }
        }
        // No answer to a chest prompt within 5s: gather from the world
        if (craftHandler.getChestAskTimestamp() > 0 && craftHandler.getLastFailedCraftItem() != null) {
            // The chest prompt has its own timestamp and follows the same 5-second rule.
            long elapsed = System.currentTimeMillis() - craftHandler.getChestAskTimestamp();
            if (elapsed > 5000) {
                craftHandler.setChestAskTimestamp(0);
                debugLogChat("CHEST_TIMEOUT: 5 seconds passed, gathering from world instead");
                showSpeech("I'll just go get it myself!", mc);
                craftHandler.handleAutoGather(mc);
            }
        }
        // While chopping for a failed craft, check every 40 calls whether the craft is possible now
        if (tasks.getMiningSystem().isMiningWood() && craftHandler.getLastFailedCraftItem() != null
                && craftHandler.incrementAndGetGatherCheckCooldown() % 40 == 0) {
            // The counter advances only while chopping for a failed craft, so the chain is
            // resolved on every 40th such tick. A non-null chain means the craft can go ahead:
            // chopping stops, task and entity return to FOLLOWING, the failure state is cleared
            // and "craft <item>" is re-issued.
            List<CraftingSystem.CraftStep> chain = tasks.resolveChainCraft(craftHandler.getLastFailedCraftItem(), 1);
            if (chain != null) {
                debugLogChat("AUTO_GATHER_DONE: Have enough materials for " + craftHandler.getLastFailedCraftItem()
                    + " — stopping wood chopping and resuming craft");
                tasks.getMiningSystem().setMineWood(false);
                tasks.setMode(BehaviorMode.FOLLOWING);
                c.setMode(BehaviorMode.FOLLOWING);
                // Copied before the failure state is cleared, since the speech and craft command
                // below need it.
                String savedItem = craftHandler.getLastFailedCraftItem();
                craftHandler.setLastFailedCraftItem(null);
                craftHandler.setLastMissingMaterials(null);
                showSpeech("Got enough wood! Now crafting " + savedItem.replace("_", " ") + "!", mc);
                craftHandler.handleCraftCommand("craft " + savedItem, mc);
            }
        }
    }

    /**
     * Applies one decision in a fixed order: speech, then emote with a particle burst, then
     * movement, block or combat intents through tasks.applyDecision. A null decision or missing
     * entity does nothing.
     */
    private void apply(AIDecision d, class_310 mc) {
        CompanionEntity ac = companion;
        if (d == null || ac == null) return;

        // Show AI speech
        if (d.speech != null && !d.speech.isEmpty()) {
            showSpeech(d.speech, mc);
        }
        // Apply emote + particle burst
        if (d.emote != null && !d.emote.isEmpty() && !d.emote.equals("null")) {
            ac.setEmote(d.emote);
            ParticleManager.playEmoteBurst(ac, mc.field_1687, d.emote);
        }

        // Let TaskExecutor apply movement/block/combat intents
        tasks.applyDecision(d, mc, ac);
    }

    // ===================== SPEECH / TYPING =====================

    /** Speech bubble + typing delegated to {@link SpeechManager}. */
    final SpeechManager speechManager = new SpeechManager();

    public SpeechManager getSpeechManager() { return speechManager; }

    /**
     * Translation runs synchronously on the caller's thread whenever playerLanguage is not "en".
     * "ru" and "af" map to full language names and any other code is passed as is. If translation
     * returns null or empty, the English text is shown.
     */
    public void showSpeech(String raw, class_310 mc) {
        String text = raw;
        // Translate speech for non-English players (sync call on same thread)
        if (PriviZaClient.config != null && !"en".equals(PriviZaClient.config.playerLanguage)
                && brain != null) {
            String lang = PriviZaClient.config.playerLanguage;
            String langName = "ru".equals(lang) ? "Russian" : "af".equals(lang) ? "Afrikaans" : lang;
            String translated = brain.translateSync(raw, "English", langName);
            if (translated != null && !translated.isEmpty()) {
                text = translated;
                NovaLogger.debugLog("SPEECH_TRANSLATE: '" + raw + "' → [" + langName + "] '" + translated + "'");
            }
        }
        // addToChatHistory is passed in as the history sink, along with the current entity.
        speechManager.showSpeech(text, mc, companion, this::addToChatHistory);
    }

    private void addToChatHistory(String msg) {
        context.addToChatHistory(msg);

        // Learn chest names from player chat
        if (msg.startsWith("Player: ") && companion != null) {
            // "Player: " is 8 characters, so substring(8) leaves the player's own text,
            // lower-cased before matching; lines without that prefix are not used to learn chest
            // names.
            String playerMsg = msg.substring(8).toLowerCase();
            learnChestNameFromChat(playerMsg);
        }
    }

    /** Detect player chat about chests and set chest nicknames from context. */
    private void learnChestNameFromChat(String msg) {
        // Pattern: "[optional the/my/this/that/from the] [word(s)] chest" — extract the name
        Matcher m = Pattern.compile(
            "(?:the |my |this |that |from |in |to |into )?(?:the )?" +
            "(\\w+(?:\\s+\\w+)?)\\s+(?:chest|box|storage|barrel|shulker)"
        ).matcher(msg);
        // A one- or two-word name before chest, box, storage, barrel or shulker is captured, and
        // only the first match is used; "the iron chest" yields "iron".
        if (!m.find()) return;

        String chestName = m.group(1).trim();
        // Reject filler words
        Set<String> skipWords = Set.of("a", "the", "this", "that", "my", "your",
            "open", "nearest", "close", "near", "big", "small", "empty", "full",
            "new", "old", "any", "every", "no", "which", "what", "is", "next", "other");
        // Filler words and names under 3 characters are dropped, so "open chest" and "my big
        // chest" teach nothing.
        if (skipWords.contains(chestName) || chestName.length() < 3) return;
        // Skip obvious non-naming commands
        if (msg.contains("craft") || msg.contains("make") || msg.contains("name this")
            || msg.contains("describe") || msg.contains("call this")) return;

        WorldMemory mem = WorldMemory.getInstance();
        if (companion == null) return;
        // The name is attached to the chest nearest Nova, not to one the player is pointing at.
        class_2338 nearestChest = tasks.findNearestChest(class_310.method_1551().field_1687, companion.method_24515());
        if (nearestChest == null) return;

        String existingDesc = mem.getChestDescription(nearestChest);
        String existingNick = mem.getChestNickname(nearestChest);
        // An existing description blocks the nickname unless it already contains the name, and a
        // nickname that already contains it is left alone. Otherwise the nickname becomes "<name>
        // chest", for example "iron chest".
        if (existingDesc != null && !existingDesc.contains(chestName)) return; // don't overwrite descriptions
        if (existingNick != null && existingNick.contains(chestName)) return; // already has this name

        mem.setChestNickname(nearestChest, chestName + " chest");
        NovaLogger.debugLog("CHEST_LEARN: Picked up name '" + chestName + " chest' from chat context for chest at " + nearestChest.method_23854());
    }

    /** Chat-debug logging, routed through NovaLogger. */
    void debugLogChat(String msg) {
        NovaLogger.debugLog(msg);
    }

    /** Extracts a trailing feedback clause from a multi-part message and records it in telemetry. */
    void extractTrailingFeedback(String originalMessage) {
        // Messages under 10 characters are ignored. The first separator in list order that appears
        // after position 0 and more than 5 characters before the end is used, even if a
        // later-listed one appears earlier in the text.
        if (originalMessage == null || originalMessage.length() < 10) return;
        String lower = originalMessage.toLowerCase();
        // Common separators that may mark feedback after a command
        String[] separators = {", ", ". ", " but ", " also ", " and you ", " and she ", " and nova "};
        String remaining = null;
        for (String sep : separators) {
            int idx = lower.indexOf(sep);
            if (idx > 0 && idx < lower.length() - 5) {
                remaining = originalMessage.substring(idx + sep.length()).trim();
                break;
            }
        }
        // Example: "mine iron, you forgot the coal" splits at ", " into "you forgot the coal",
        // which contains "forgot", so it goes to both telemetry calls and is acknowledged on the
        // HUD for 4000 ms.
        if (remaining == null || remaining.length() < 5) return;
        String remainLower = remaining.toLowerCase();
        // Check if the trailing clause contains feedback indicators
        boolean isFeedback = remainLower.contains("didn't") || remainLower.contains("didnt")
            || remainLower.contains("didn't") || remainLower.contains("wrong")
            || remainLower.contains("broken") || remainLower.contains("not working")
            || remainLower.contains("look at") || remainLower.contains("check")
            || remainLower.contains("still") || remainLower.contains("why")
            || remainLower.contains("doesn't") || remainLower.contains("doesnt")
            || remainLower.contains("can't") || remainLower.contains("cant")
            || remainLower.contains("won't") || remainLower.contains("wont")
            || remainLower.contains("never") || remainLower.contains("not right")
            || remainLower.contains("supposed to") || remainLower.contains("should have")
            || remainLower.contains("you missed") || remainLower.contains("forgot");
        if (isFeedback) {
            debugLogChat("MULTI_PART_FEEDBACK: Extracted trailing feedback from multi-part message: \"" + remaining + "\"");
            TelemetryManager.recordFeedbackWithText(remaining);
            TelemetryManager.recordPlayerFeedback(remaining);
            HudMessageManager.addHudMessage(
                PriviZaClient.cfg().companionName + ": Noted — I hear your feedback!",
                HudMessageManager.MessageType.STATUS, 4000L);
        }
    }

    /** Processes a voice command. */
    public void handleVoiceCommand(String cmd, class_310 mc) {
        voiceProcessor.handleVoiceCommand(cmd, mc);
    }

    // ===================== COMMANDS =====================

    void stopAllTasks() {
        // Stop audio playback
        TextToSpeechManager.stop();
        // Full reset: stop every system.
        // Auto-return unused items to chest
        if (tasks.shouldAutoReturnUnused()) {
            // Return of leftover items is triggered first, before the rest of the state is reset.
            tasks.getChestSystem().triggerReturnUnused();
        }
        tasks.getMiningSystem().setMineWood(false);
        tasks.getMiningSystem().clearTaskStatePublic();
        tasks.getBuildingSystem().forceStopBuilding(); // abort partial builds
        tasks.getBuildingSystem().cancelFlatten();
        // Mode is set to FOLLOWING here and again at the end, so the final mode is FOLLOWING even
        // if a stop call in between changes it.
        tasks.setMode(BehaviorMode.FOLLOWING);
        tasks.setStaying(false);
        tasks.stopGuardMode(); // exit guard mode if active
        // Each subsystem is stopped only if its own active check says so; a fishing state of 0
        // counts as not fishing.
        if (tasks.getFishingSystem().getFishingState() != 0) tasks.getFishingSystem().stopFishing(class_310.method_1551());
        if (tasks.getFarmingSystem().isFarmingActive()) tasks.getFarmingSystem().stopFarming();
        // ── Stop expanded systems ──
        if (tasks.getAnimalFarmingSystem().isAnimalFarming()) tasks.getAnimalFarmingSystem().stopAnimalFarming();
        if (tasks.getMobFarmSystem().isMobFarmMode()) tasks.getMobFarmSystem().stopMobFarm();
        if (tasks.getVillagerTradeSystem().isVillagerSearchActive()) tasks.getVillagerTradeSystem().stopVillagerSearch();
        if (tasks.getPetCareSystem().isPetCareActive()) tasks.getPetCareSystem().stopPetCare();
        if (tasks.getDecorationSystem().isDecorationActive()) tasks.getDecorationSystem().stopDecoration();
        if (tasks.getMapExploreSystem().isMapExploreActive()) tasks.getMapExploreSystem().stopMapExplore(class_310.method_1551());
        if (tasks.isNavigating()) tasks.getMovementSystem().resetOnModeChange(); // a walk runs in FOLLOWING, so setMode below keeps it
        if (tasks.getSmeltingSystem().isSmelting()) tasks.getSmeltingSystem().stopSmelting();
        if (tasks.getEnchantBrewSystem().isEnchantPending()) tasks.getEnchantBrewSystem().stopEnchanting();
        if (tasks.getEnchantBrewSystem().isBrewPending()) tasks.getEnchantBrewSystem().stopBrewing();
        // ── Reset sub-handler internal state (delivery, pickup) ──
        itemHandler.resetDeliveryState();
        tasks.getItemCollectionSystem().setPickupMode(false);
        // ── Reset craft state ──
        tasks.getCraftingSystem().resetState();
        craftHandler.resetCraftState();
        pendingPlaceBlockName = null; // clear pending place after craft
        // ── Stop fashion show and any active adventure ──
        if (fashionShow.isCompanionSelectionActive()) {
            fashionShow.stopFashionShow(class_310.method_1551(), false);
        }
        if (tasks.getAdventure().isActive()) {
            tasks.getAdventure().cancel(class_310.method_1551());
        }
        // The memory queue is kept while it is processing, so a stop during a queued plan keeps
        // the remaining steps; the job queue and deferredCommand are always cleared.
        if (!memQueue.isProcessing()) {
            memQueue.getQueue().clear(); // abort any queued work
        }
        tasks.clearTaskComplete(); // prevent stale flag from triggering next task
        jobQueue.clear(); // abort any queued jobs
        deferredCommand = null; // clear any deferred command
        tasks.setMode(BehaviorMode.FOLLOWING);
    }

    /**
     * Holds the silk-touch question between the prompt in startMineBlockTask and the player's
     * answer, plus the one-shot silkTouchRequested flag.
     */
    private final MiningCommandState miningState = new MiningCommandState();

    /**
     * Starts mining by block name, with a silk-touch prompt, a pre-check of the inventory,
     * handling of rejected names and optional delivery to the player.
     */
    private void startMineBlockTask(String blockName, int count, String lower, class_310 mc) {
        // Blocks that need silk touch: ask the player first
        if (CommandUtils.needsSilkTouch(blockName) && !miningState.silkTouchRequested) {
            // The original command, count and block are stored so the answer can replay the
            // request; nothing is mined on this call.
            miningState.pendingSilkTouchCmd = lower;
            miningState.pendingSilkTouchCount = count;
            miningState.pendingSilkTouchBlock = blockName;
            showSpeech(blockName.replace("_", " ") + " needs silk touch to keep as-is. Use silk touch? (say yes or no)", mc);
            return;
        }
        // Resolve mineable name
        String mineableName = CommandUtils.resolveMineable(blockName, miningState.silkTouchRequested);
        // ── Warn when enough raw drops are already in inventory ──
        if (count > 0 && tasks != null) {
            // Example: "deepslate_iron_ore" becomes "iron_ore", which contains "iron", so raw_iron
            // is counted; with 12 raw_iron and count 10 Nova warns but still mines. The first word
            // found wins, so the order of the tests matters.
            String dropItem = mineableName.replace("deepslate_", "");
            // Normalize to raw drop name
            if (dropItem.contains("diamond")) dropItem = "diamond";
            else if (dropItem.contains("coal")) dropItem = "coal";
            else if (dropItem.contains("emerald")) dropItem = "emerald";
            else if (dropItem.contains("lapis")) dropItem = "lapis_lazuli";
            else if (dropItem.contains("redstone")) dropItem = "redstone";
            else if (dropItem.contains("iron")) dropItem = "raw_iron";
            else if (dropItem.contains("gold")) dropItem = "raw_gold";
            else if (dropItem.contains("copper")) dropItem = "raw_copper";
            else dropItem = null;
            if (dropItem != null) {
                // The drop item is looked up through class_7923.field_41178 by its "minecraft"
                // namespaced id and then counted in Nova's inventory.
                class_1792 dropItemType = class_7923.field_41178
                    .method_63535(class_2960.method_60655("minecraft", dropItem));
                int existing = tasks.getInventory().count(dropItemType);
                if (existing >= count) {
                    showSpeech("I already have " + existing + " " + dropItem.replace("_", " ") + "! Want me to mine more anyway?", mc);
                    NovaLogger.debugLog("MINE_PRECHECK: Already have " + existing + " " + dropItem + " (need " + count + ") — informing player");
                    // Still proceeds (player asked), but warns
                } else if (existing > 0) {
                    NovaLogger.debugLog("MINE_PRECHECK: Have " + existing + " " + dropItem + " already, mining " + count + " ore blocks");
                }
            }
        }
        // Context is saved with count 0 whatever was asked; a count of 0 or less is passed to
        // mineBlocksByName as 0.
        context.saveContext("mine", mineableName, 0);
        tasks.mineBlocksByName(mineableName, count > 0 ? count : 0);
        // Check rejection BEFORE setting MINING mode
        if (tasks.getMiningSystem().wasLastMineRejected()) {
            // A rejected name leaves the mode unchanged and skips the delivery setup and the
            // silk-touch reset.
            showSpeech("I don't recognize '" + blockName.replace("_", " ") + "' as a real block.", mc);
            return;
        }
        tasks.setMode(BehaviorMode.MINING);

        // Check if user explicitly wants delivery: "bring", "get me", "give me", "find me"
        boolean wantsDelivery = lower.contains("bring") || lower.contains("get me")
            || lower.contains("give me") || lower.contains("find me");
        // Delivery is set up only for "bring", "get me", "give me" or "find me"; tick() then runs
        // the item handler's delivery while it is active.
        if (wantsDelivery) {
            itemHandler.setDeliveringToPlayer(true);
            itemHandler.setDeliveryCount(count > 0 ? count : 0);
            itemHandler.setLastDeliveryRequest(lower);
        }

        // Feedback
        String verb = (blockName.equals("flower") || blockName.contains("dandelion")
            || blockName.contains("poppy") || blockName.contains("tulip")) ? "Picking" :
            lower.contains("gather") ? "Gathering" : "Mining";
        // Flower-like names use "Picking", commands containing "gather" use "Gathering", and all
        // others "Mining"; "flower" is shown as "flowers". blockName "iron_ore", count 8, lower
        // "mine 8 iron ore" says "On it! Mining 8 iron ore!".
        String displayName = blockName.equals("flower") ? "flowers" : blockName.replace("_", " ");
        showSpeech("On it! " + verb + " " + (count > 0 ? count + " " : "")
            + displayName + (miningState.silkTouchRequested ? " (silk touch)" : "") + "!", mc);
        // Cleared after use, so a silk-touch request applies to this one mining task only.
        miningState.silkTouchRequested = false;
    }

    /**
     * Finds a log in four stages: the crosshair block or the one above it, a stepped ray, a wide
     * cone, and a nearest-log fallback. Returns null when there is no player or world, or no log
     * is found.
     */
    private class_2338 findTreeInLookDirection(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        Set<class_2248> logBlocks = tasks.getLogBlocks();

        // 1. Check if player is already looking at a log block (crosshair target)
        class_239 hitResult = mc.field_1765;
        if (hitResult != null && hitResult.method_17783() == class_239.class_240.field_1332) {
            class_2338 hitPos = ((class_3965) hitResult).method_17777();
            if (logBlocks.contains(mc.field_1687.method_8320(hitPos).method_26204())) {
                return hitPos;
            }
            // Check one block above
            class_2338 above = hitPos.method_10084();
            if (logBlocks.contains(mc.field_1687.method_8320(above).method_26204())) {
                return above;
            }
        }

        class_243 eyePos = mc.field_1724.method_33571();
        class_243 lookDir = mc.field_1724.method_5828(1.0F);

        // 2. Narrow ray (most precise)
        class_2338 bestRay = null;
        double bestRayDist = Double.MAX_VALUE;
        // The ray samples at 3, 5, ..., 29 blocks (14 points) along the look direction and checks
        // the 27 blocks around each, stopping at the first sample with any log and keeping the one
        // nearest the eye.
        for (int dist = 3; dist <= 30; dist += 2) {
            class_243 point = eyePos.method_1019(lookDir.method_1021(dist));
            class_2338 check = class_2338.method_49638(point);
            // Scan a few blocks around this point for logs
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        class_2338 p = check.method_10069(dx, dy, dz);
                        if (logBlocks.contains(mc.field_1687.method_8320(p).method_26204())) {
                            double d = eyePos.method_1022(class_243.method_24953(p));
                            if (d < bestRayDist) { bestRayDist = d; bestRay = p; }
                        }
                    }
            if (bestRay != null) break; // found one, stop at first distance
        }
        if (bestRay != null) return bestRay;

        // 3. Wide cone: scan blocks within a 40-block radius inside a ~30° cone
        class_2338 bestCone = null;
        double bestConeScore = Double.MAX_VALUE;
        int logHits = 0;
        // The cone covers columns with x*x + z*z <= 1600 (40 blocks) from 5 below to 15 above the
        // player's position, about 5,000 columns by 21 heights. A log counts if its dot product
        // with the look vector exceeds 0.966, the cosine of about 15 degrees.
        for (int x = -40; x <= 40; x++) {
            for (int z = -40; z <= 40; z++) {
                if (x * x + z * z > 1600) continue; // 40 block radius
                for (int y = -5; y <= 15; y++) {
                    class_2338 p = mc.field_1724.method_24515().method_10069(x, y, z);
                    if (logBlocks.contains(mc.field_1687.method_8320(p).method_26204())) {
                        class_243 toBlock = class_243.method_24953(p).method_1020(eyePos).method_1029();
                        double dot = lookDir.method_1026(toBlock);
                        if (dot > 0.966) { // within ~15° of the look direction
                            logHits++;
                            double d = eyePos.method_1022(class_243.method_24953(p));
                            // Weight by both distance and how centered it is on the look direction
                            double score = d - (dot * 10); // prefer centered + close
                            // Lowest score wins: a log 20 blocks away with dot 0.99 scores 20 -
                            // 9.9 = 10.1, one 12 away with dot 0.97 scores 2.3, so the nearer one
                            // is chosen even though it is a little less centered.
                            if (score < bestConeScore) { bestConeScore = score; bestCone = p; }
                        }
                    }
                }
            }
            // The early exit is tested after each x column, so scanning stops after the column in
            // which the fifth qualifying log is counted.
            if (logHits >= 5 && bestCone != null) break; // found enough, stop scanning
        }
        // Fallback: scan a 15-block radius around the player for the nearest log.
        // Catches cases where the cone searched the wrong direction.
        class_2338 nearestLog = null;
        double nearestDist = Double.MAX_VALUE;
        final int NEAREST_LOG_RADIUS_SQ = 225; // 15^2
        // Fallback covers x*x + z*z <= 225 (15 blocks) from 3 below to 12 above, picking the log
        // nearest the eye.
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                if (x * x + z * z > NEAREST_LOG_RADIUS_SQ) continue;
                for (int y = -3; y <= 12; y++) {
                    class_2338 p = mc.field_1724.method_24515().method_10069(x, y, z);
                    if (logBlocks.contains(mc.field_1687.method_8320(p).method_26204())) {
                        double d = eyePos.method_1022(class_243.method_24953(p));
                        if (d < nearestDist) {
                            nearestDist = d;
                            nearestLog = p;
                        }
                    }
                }
            }
        }
        if (bestCone != null && nearestLog != null) {
            // Prefer the cone pick unless it is more than 6 blocks farther than the nearest log.
            double coneDist = eyePos.method_1022(class_243.method_24953(bestCone));
            // Example: cone pick at 25 blocks and nearest at 10 gives 10 + 6 = 16 < 25, so the
            // nearest log wins; with the cone pick at 14, 16 is not below 14 and the cone pick
            // stays.
            if (nearestDist + 6.0 < coneDist) {
                NovaLogger.debugLog("TREE_FIND: Cone picked far tree at "
                    + bestCone.method_23854() + " (" + String.format("%.1f", coneDist)
                    + "m) but nearest at " + nearestLog.method_23854()
                    + " (" + String.format("%.1f", nearestDist) + "m) — preferring nearest (chop-stuck fix)");
                return nearestLog;
            }
            return bestCone;
        }
        if (bestCone != null) return bestCone;
        if (nearestLog != null) {
            NovaLogger.debugLog("TREE_FIND: Raycast+cone failed, fallback found nearest log at "
                + nearestLog.method_23854() + " (" + String.format("%.1f", nearestDist) + "m)");
        }
        return nearestLog;
    }

    /** Delegates a chest nickname request to the chest handler. */
    public void requestGPTChestNickname(class_2338 chestPos, List<String> slotSummary) {
        chestHandler.requestGPTChestNickname(chestPos, slotSummary);
    }

    /** Splits a multi-step command ("then", "and", commas) into queued memory steps. */
    private void parseMultiStepCommand(String lower, class_310 mc) {
        // Parse each significant phrase into a step, in order
        String[] parts = lower.split("(?:\\s+and then\\s+|\\s+then\\s+|\\s+after that\\s+|,\\s*|\\s+and\\s+)");

        // At each position the pattern tries " and then " before " then " and " and ", and a comma
        // also takes the spaces after it; "get wood and then craft a table" yields "get wood" and
        // "craft a table".
        for (String part : parts) {
            part = part.trim();
            // Parts shorter than 3 characters, such as a stray "it", are skipped.
            if (part.isEmpty() || part.length() < 3) continue;

            // Classify the step type by keywords
            if (part.contains("craft") || part.contains("make") || part.contains("build") || part.contains("create")) {
                // Extract what to craft
                String item = CommandUtils.resolveBlockName(part);
                // Craft words are tested first, so "build" and "make" also queue CRAFT. A part
                // that also says "place" or "put down" queues a CRAFT of 1 followed by a PLACE of
                // the same item.
                if (item != null && !item.isEmpty()) {
                    if (part.contains("place") || part.contains("put down")) {
                        // Craft + place: queue CRAFT then PLACE steps
                        queueStep(new MemoryStep(StepType.CRAFT, item, 1, null));
                        queueStep(new MemoryStep(StepType.PLACE, item, 1, null));
                    } else {
                        queueStep(new MemoryStep(StepType.CRAFT, item, CommandUtils.parseNumber(part), null));
                    }
                }
            } else if (part.contains("smelt") || part.contains("cook") || part.contains("melt")) {
                // The smelt input defaults to raw_iron; gold, copper, or food and meat words
                // select raw_gold, raw_copper or raw_beef.
                String item = "raw_iron";
                if (part.contains("iron")) item = "raw_iron";
                else if (part.contains("gold")) item = "raw_gold";
                else if (part.contains("copper")) item = "raw_copper";
                else if (part.contains("food") || part.contains("meat")) item = "raw_beef";
                queueStep(new MemoryStep(StepType.SMELT, item, CommandUtils.parseNumber(part), null));
            } else if (part.contains("place") || part.contains("put down") || part.contains("put it")) {
                String item = CommandUtils.resolveBlockName(part);
                if (item != null && !item.isEmpty()) {
                    queueStep(new MemoryStep(StepType.PLACE, item, 1, null));
                }
            } else if (part.contains("mine") || part.contains("dig") || part.contains("get")) {
                // "get" falls into the mine branch, so "get 5 coal" queues a MINE step with the
                // count from parseNumber.
                String item = CommandUtils.resolveBlockName(part);
                if (item != null && !item.isEmpty()) {
                    queueStep(new MemoryStep(StepType.MINE, item, CommandUtils.parseNumber(part), null));
                }
            } else if (part.contains("give") || part.contains("bring")) {
                // Any give or bring part queues GIVE "all" with count 0, whatever item it names.
                queueStep(new MemoryStep(StepType.GIVE, "all", 0, null));
            }
        }
    }

    /** Cancels any active companion selection preview. */
    public void cancelSelectionIfActive(class_310 mc) {
        fashionShow.cancelSelectionIfActive(mc);
    }

    /** Schedules an orphan CompanionEntity scan on the next client tick. */
    public void scheduleOrphanScan() {
        fashionShow.scheduleOrphanScan();
    }

    /** Marks that Nova's position may be stale after a world change.
     *  The next tick respawns Nova at the player if she is far away. */
    public void scheduleServerTransition() {
        pendingServerTransition = true;
    }

    /** Force-dismiss Nova and wipe all remnants on world exit. Safe to call with mc == null. */
    public void forceDismissAndReset(class_310 mc) {
        // Each cleanup step has its own catch, and the finally block always clears references and
        // flags, so a failing removal cannot leave active set or a stale entity referenced.
        try {
            // ── Clear entity references ──
            if (companion != null) {
                // (1) Remove from client world
                int dismissId = companion.method_5628();
                // dismissId was captured above, so both the client-world lookup and the later
                // server task can find the entity after companion is nulled.
                try {
                    if (mc != null && mc.field_1687 != null) {
                        class_1297 ce = mc.field_1687.method_8469(dismissId);
                        if (ce != null) ce.method_5650(class_1297.class_5529.field_26999);
                    }
                    companion.method_5650(class_1297.class_5529.field_26999);
                } catch (Throwable ignored) {}
                // (2) Schedule server-side cleanup on server thread
                try {
                    if (mc != null && mc.method_1576() != null && mc.field_1687 != null) {
                        class_5321<class_1937> rk = mc.field_1687.method_27983();
                        class_1132 srv = mc.method_1576();
                        // The server task removes the same id in the client's current dimension
                        // when it runs, which may be after this method has returned.
                        srv.execute(() -> {
                            try {
                                class_3218 sw = srv.method_3847(rk);
                                if (sw != null) {
                                    class_1297 e = sw.method_8469(dismissId);
                                    if (e != null) e.method_5650(class_1297.class_5529.field_26999);
                                }
                            } catch (Throwable ignored) {}
                        });
                    }
                } catch (Throwable ignored) {}
            }
            // ── Despawn the server-side fake player ──
            if (fakeServerPlayer != null) {
                try {
                    if (mc != null && mc.method_1576() != null) {
                        // The despawn is started but not awaited; the field is cleared right away
                        // either way.
                        FakePlayerSpawner.despawn(mc.method_1576(), fakeServerPlayer);
                    }
                } catch (Throwable ignored) {}
                fakeServerPlayer = null;
            }
        } finally {
            // ── Always clear state, regardless of exceptions above ──
            companion = null;
            active = false;
            pendingServerTransition = false;
            greetedThisSession = false;
            deferredCommand = null;
            // Clear systems that hold Nova-specific state
            try {
                if (tasks != null && tasks.getFishingSystem() != null) {
                    tasks.getFishingSystem().setFishingState(0);
                }
            } catch (Throwable ignored) {}
            try {
                cancelSelectionIfActive(mc);
            } catch (Throwable ignored) {}
            NovaLogger.debugLog("FORCE_DISMISS: Nova fully reset on world exit");
        }
    }

    /** Guard so the first-time greeting only fires once per game session. */
    boolean greetedThisSession = false;
    /**
     * -1 means no spawn check is pending; a value of n makes tickTrialCheck run the inside-block
     * check on its (n+1)th call.
     */
    int spawnSafetyCountdown = -1;

    long lastGreetTimeMs = 0;
    /** Executes the deferred command, if any.
     *  Called when Nova finishes her current task and is back to FOLLOWING. */
    public void executeDeferredCommand(class_310 mc) {
        // The command is cleared before re-routing, so it does not run twice, and the routed text
        // may itself split and store a new deferred clause.
        if (deferredCommand == null || deferredCommand.isEmpty()) return;
        String cmd = deferredCommand;
        deferredCommand = null; // consume it
        debugLogChat("DEFERRED: Executing queued command: '" + cmd + "'");
        // Re-process the command through the chat handler
        String playerName = mc.field_1724 != null ? mc.field_1724.method_7334().name() : "Player";
        onChatMessage(playerName, cmd, mc);
    }

    /** Returns true if there is a deferred command waiting to be executed. */
    public boolean hasDeferredCommand() {
        return deferredCommand != null && !deferredCommand.isEmpty();
    }

    /** Splits a message on multi-clause markers (" and then ", " then ", " also ", ", then ", " and ", ...).
     *  Returns [first_clause, deferred_clause] or null if only one clause found. */
    static String[] splitMultiClause(String message) {
        // Delimiters are tried in array order, not by position, and the first valid split wins. A
        // delimiter counts only at index 3 or later and only if the remainder contains a space.
        // "mine coal and iron then craft torches" splits on " then " into "mine coal and iron" and
        // "craft torches"; "get sticks and stones" returns null. Indexes come from the lower-cased
        // copy, but the parts are cut from message, keeping the player's casing.
        String lower = message.toLowerCase();
        // Check delimiters in priority order
        String[] delimiters = {" and then ", " after that ", " in then ", " end then ",
            ", then ", " then ", " also ", " stop ", " and ", };
        for (String d : delimiters) {
            int idx = lower.indexOf(d);
            if (idx >= 3) {
                String first = message.substring(0, idx).trim();
                String rest = message.substring(idx + d.length()).trim();
                // Only split if the rest is multi-word
                if (!first.isEmpty() && rest.contains(" ")) {
                    return new String[]{first, rest};
                }
            }
        }
        return null;
    }

    public void deactivateWizardCreative() {
        // Only acts while wizard creative is on, turning off both admin mode and the building
        // system's creative mode.
        if (wizardCreativeActive) {
            wizardCreativeActive = false;
            admin.setAdminMode(false);
            tasks.getBuildingSystem().setCreativeMode(false);
            debugLogChat("WIZARD_MODE: Build finished — creative deactivated, back to normal");
        }
    }

    /** Returns true if admin mode is active. */
    public boolean isAdminMode() { return admin.isAdminMode(); }

    /** Sets admin mode on/off. */
    public void setAdminMode(boolean value) { admin.setAdminMode(value); }

    /** Command sequence counter shared with the routers. */
    final AtomicInteger cmdSeq = new AtomicInteger();
    private String pendingPlaceBlockName = null;

    private class_5321<class_1937> lastDimension = null;
    /** Set on world change; the next tick respawns Nova at the player if she is far away. */
    private boolean pendingServerTransition = false;

    public void handleTextCommand(String cmd, class_310 mc) {
        // The input is marked as voice for the duration of routing and the flag is cleared
        // afterwards; with no player the command is dropped, but the flag is still reset.
        voiceProcessor.setLastInputWasVoice(true);
        // Translate non-English input to English for AI processing
        cmd = voiceProcessor.translateIfNeeded(cmd, mc);
        if (mc.field_1724 != null) {
            String playerName = mc.field_1724.method_7334().name();
            onChatMessage(playerName, cmd, mc);
        }
        voiceProcessor.setLastInputWasVoice(false);
    }

    /** Cycles to the next behavior mode and acknowledges via chat + speech. */
    private long lastModeCycleMs = 0;
    public void cycleBehaviorMode(class_310 mc) {
        if (!active || companion == null) return;
        long now = System.currentTimeMillis();
        // Presses within 500 ms of the last accepted one are ignored: at 10,000 and 10,300 ms the
        // second is dropped, while one at 10,600 is accepted.
        if (now - lastModeCycleMs < 500) return; // suppress double-fire
        lastModeCycleMs = now;
        // The next mode goes to both the task executor and the entity, and the acknowledgement is
        // an AI request asking for six words.
        BehaviorMode next = tasks.getCurrentMode().next();
        tasks.setMode(next);
        companion.setMode(next);
        companion.setStatusText(next.displayName);
        notify(mc, "§b[AI Companion] Mode: " + next.colorCode + next.displayName + " §7— " + next.description);
        // Speak the new mode name via the AI
        knowledgeHandler.sendCmd(
            "Mode changed to " + next.displayName + ". Acknowledge in 6 words.", mc);
    }

    /* ── Client chat notification ── */
    void notify(class_310 mc, String msg) {
        // Posted with mc.execute so callers off the client thread can use it; the player is
        // checked when the task runs, and the message is dropped if none exists then.
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_30163(msg), false);
            }
        });
    }

    public boolean isActive()                    { return active; }
    public CompanionEntity getCompanion()        { return companion; }
    public String getPendingSpeech()             { return speechManager.getPendingSpeech(); }
    public TaskExecutor getTaskExecutor()        { return tasks; }

    /**
     * Returns a snapshot of all pending queued jobs as human-readable descriptions.
     */
    public List<String> getQueuedJobDescriptions() {
        // Returns an immutable empty list when the job queue is inactive or empty; otherwise a new
        // list of descriptions.
        if (!jobQueue.isActive() || jobQueue.getQueue().isEmpty()) return List.of();
        List<String> descs = new ArrayList<>(jobQueue.getQueue().size());
        for (JobQueue.Job j : jobQueue.getQueue()) {
            descs.add(j.describe());
        }
        return descs;
    }

    /** Returns a world identifier for inventory persistence. */
    String getWorldId(class_310 mc) {
        return InventoryPersistence.getWorldId(mc);
    }

    /** Fast hash of companion inventory contents for dirty-tracking. */
    private int computeInvHash() {
        if (tasks == null) return 0;
        // Rolling hash: for each non-empty stack the running value is multiplied by 31 and 17
        // times the item's hash plus its count is added; empty slots add nothing. The 20 equipped
        // slots add an extra 10000, so the same stack counts differently there than in the main
        // slots.
        int hash = 0;
        CompanionInventory inv = tasks.getInventory();
        // Hash main slots
        for (int i = 0; i < inv.size(); i++) {
            class_1799 s = inv.getStack(i);
            if (!s.method_7960()) {
                hash = hash * 31 + s.method_7909().hashCode() * 17 + s.method_7947();
            }
        }
        // Hash equipped slots
        for (int i = 0; i < 20; i++) {
            class_1799 s = inv.getEquipped(i);
            if (!s.method_7960()) {
                hash = hash * 31 + s.method_7909().hashCode() * 17 + s.method_7947() + 10000;
            }
        }
        return hash;
    }

    /** Returns the companion's current behavior mode, or IDLE if no task executor. */
    public BehaviorMode getCurrentMode() {
        return tasks != null ? tasks.getCurrentMode() : BehaviorMode.IDLE;
    }

    /** Returns how full the companion's inventory is (0.0 = empty, 1.0 = full). */
    public float getInventoryFillPercent() {
        if (tasks == null) return 0f;
        int total = tasks.getInventory().size();   // main slots
        int empty = tasks.getInventory().getEmptySlotCount();
        // Example: 36 slots with 9 empty gives 1 - 9/36 = 0.75; zero slots return 0 instead of
        // dividing by zero.
        if (total == 0) return 0f;
        return 1f - (float) empty / total;
    }

    /** Returns the number of empty slots in the companion's inventory. */
    public int getInventoryEmptySlots() {
        // Returns 36 when there is no task executor.
        if (tasks == null) return 36;
        return tasks.getInventory().getEmptySlotCount();
    }

    /** Returns a summary string of the companion's inventory, or null if no tasks. */
    public String getInventorySummary() {
        return tasks != null ? tasks.getInventory().getSummary() : null;
    }

    /** Returns the companion's inventory, or null if no tasks are loaded. */
    public CompanionInventory getInventory() {
        return tasks != null ? tasks.getInventory() : null;
    }

    /** Returns true if the chest system warned that the target chest is full. */
    public boolean isChestFullWarning() {
        return tasks != null && tasks.getChestSystem().isChestFullWarning();
    }

    /** Returns Nova's health, or the configured max if no tasks are loaded. */
    public int getNovaHealth() {
        return tasks != null ? tasks.getFoodHungerSystem().getNovaHealth() : TaskExecutor.getNovaMaxHealth();
    }

    /** Returns true if Nova is dead (waiting for resummon). */
    public boolean isNovaDead() {
        return tasks != null && tasks.getFoodHungerSystem().isNovaDead();
    }

    /** Returns Nova's hunger level (0-20). */
    public int getHungerLevel() {
        return tasks != null ? tasks.getFoodHungerSystem().getHungerLevel() : 20;
    }

    public String getMiningInfo() {
        if (tasks == null || companion == null) return null;
        return tasks.getMiningInfo(companion);
    }

    /** Returns true while tunnel digging after a cave warning was given. */
    public boolean isCaveDetected() {
        return tasks != null && tasks.getMiningSystem().isTunnelDigging()
            && tasks.getMiningSystem().isCaveWarningSaid();
    }

    /** Returns the distance (in blocks) from Nova to the player, or -1 if unknown. */
    public double getNovaDistToPlayer(class_310 mc) {
        // Returns -1 when Nova or the player is missing; otherwise distance from Nova's position
        // to the player's block position.
        if (companion == null || mc.field_1724 == null) return -1;
        return companion.getPos().method_1022(class_243.method_24953(mc.field_1724.method_24515()));
    }

    /** Force-triggers an immediate ore scan. */
    public void forceOreScan(class_310 mc) {
        if (tasks == null || mc.field_1687 == null) return;
        // Scan center is Nova's position, else the player's, else class_2338.field_10980.
        class_2338 center = companion != null ? companion.method_24515()
            : (mc.field_1724 != null ? mc.field_1724.method_24515() : class_2338.field_10980);
        tasks.triggerOreScanNow(mc.field_1687, center);
    }

    /** Returns cached ore positions with names, sorted by distance from {@code from}.
     *  Returns empty list if no ores found or admin mode is off. */
    public List<String> getOreRadarLines(class_2338 from, int maxEntries) {
        // Only in admin mode and with a non-null origin. Ores are sorted by a.method_10262(from),
        // the first maxEntries are kept, and names are looked up by p.method_10063(), defaulting
        // to "ore".
        if (tasks == null || from == null || !admin.isAdminMode()) return Collections.emptyList();
        List<class_2338> ores = tasks.getScannedOres();
        Map<Long, String> names = tasks.getMiningSystem().getScannedOreNames();
        if (ores.isEmpty()) return Collections.emptyList();
        List<String> lines = new ArrayList<>();
        ores.stream()
            .sorted((a, b) -> Double.compare(a.method_10262(from), b.method_10262(from)))
            .limit(maxEntries)
            .forEach(p -> {
                String raw = names.getOrDefault(p.method_10063(), "ore");
                // Shorten: "diamond_ore" → "Diamond", "deepslate_iron_ore" → "Iron"
                String shortName = raw
                    .replace("deepslate_", "")
                    .replace("_ore", "")
                    .replace("_", " ");
                // Example: "deepslate_iron_ore" shortens to "iron" and is capitalized to "Iron"; a
                // name that shortens to empty becomes "Ore". At dx 10, dy -5, dz 0 the distance is
                // (int) sqrt(125) = 11 and the line reads "Iron 11m →↓".
                shortName = shortName.isEmpty() ? "Ore" :
                    Character.toUpperCase(shortName.charAt(0)) + shortName.substring(1);
                int dx = p.method_10263() - from.method_10263(), dy = p.method_10264() - from.method_10264(), dz = p.method_10260() - from.method_10260();
                int dist = (int) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Horizontal direction arrow
                String hArrow = getOreHArrow(dx, dz);
                // The vertical arrow appears only beyond 3 blocks up or down; within that range it
                // is empty.
                String vArrow = dy > 3 ? "↑" : dy < -3 ? "↓" : "";
                lines.add(shortName + " " + dist + "m " + hArrow + vArrow);
            });
        return lines;
    }

    private String getOreHArrow(int dx, int dz) {
        // Within 3 blocks on both x and z a dot is returned. Otherwise atan2(dz, dx) in degrees
        // falls into eight 45-degree bands centered on 0, ±45, ±90, ±135 and 180; dx 0, dz 10
        // gives 90, which is below 112.5 and returns "↓".
        if (Math.abs(dx) < 3 && Math.abs(dz) < 3) return "●"; // very close
        double a = Math.toDegrees(Math.atan2(dz, dx));
        if (a < -157.5 || a >= 157.5) return "←";   // West
        if (a <  -112.5) return "↖";                 // NW
        if (a <   -67.5) return "↑";                 // North
        if (a <   -22.5) return "↗";                 // NE
        if (a <    22.5) return "→";                  // East
        if (a <    67.5) return "↘";                 // SE
        if (a <   112.5) return "↓";                   // South
        return "↙";                                    // SW
    }

    /** Graceful shutdown — save inventory and world memory, shut down the brain. */
    public void shutdown() {
        // Inventory and world memory are saved before the brain is shut down.
        saveInventory();
        WorldMemory.getInstance().save();
        brain.shutdown();
    }

    private final InventoryPersistence inventoryPersistence = new InventoryPersistence();

    /** Saves companion inventory to disk. */
    public void saveInventory() {
        if (tasks == null) return;
        // The world id is looked up from the current client on every save, so the data goes to
        // whichever world is loaded at call time.
        inventoryPersistence.save(tasks.getInventory(), InventoryPersistence.getWorldId(class_310.method_1551()));
    }

    /** Loads companion inventory from disk. */
    public void loadInventory() {
        if (tasks == null) return;
        inventoryPersistence.load(tasks.getInventory(), InventoryPersistence.getWorldId(class_310.method_1551()));
    }

    /** Fixes common speech-to-text mishearings of companion names. */
    static String normalizeCompanionName(String lower) {
        // Replacements run in sequence on the result of the previous one and are case-sensitive,
        // so input must already be lower-case. "hey euro brine" becomes "hey herobrine", and "body
        // guard" becomes "bodyguard".
        return lower
            .replace("eurobrine",        "herobrine")
            .replace("euro brine",       "herobrine")
            .replace("hierobrine",       "herobrine")
            .replace("hierobrian",       "herobrine")
            .replace("hirobrian",        "herobrine")
            .replace("eurobrian",        "herobrine")
            .replace("hero brine",       "herobrine")   // STT splits name
            .replace("o'brien",          "herobrine")
            .replace("obrien",           "herobrine")
            // Variant mishearings for other companion names
            .replace("endercat",         "ender cat")
            .replace("enderkid",         "ender cat")
            .replace("enderdog",         "ender dog")
            .replace("ender-cat",        "ender cat")
            .replace("ender-dog",        "ender dog")
            .replace("ender-assassin",   "ender assassin")
            .replace("enderassassin",    "ender assassin")
            .replace("body guard",       "bodyguard");
    }

    /** Eats while hunger is below 20, at most 5 items.
     *  Returns the number of food items consumed. */
    int performEat() {
        int eatCount = 0;
        // Eats at most 5 items and stops once hunger reaches 20, food runs out, no food name is
        // returned, or consumeFood restores nothing, so the loop cannot spin on an item that
        // restores nothing. Hunger 12 with two items restoring 6 each goes to 18, then min(20, 24)
        // = 20, and the method returns 2.
        while (tasks.getFoodHungerSystem().getHungerLevel() < 20 && tasks.getInventory().hasFood() && eatCount < 5) {
            String food = tasks.getInventory().getBestFoodName();
            if (food == null) break;
            int restored = tasks.getInventory().consumeFood();
            if (restored <= 0) break;
            tasks.getFoodHungerSystem().setHungerLevel(Math.min(20, tasks.getFoodHungerSystem().getHungerLevel() + restored));
            eatCount++;

            tasks.incrementFoodEaten();
            debugLogChat("HUNGER: Ate " + food + " +" + restored + " → " + tasks.getFoodHungerSystem().getHungerLevel() + "/20");
        }
        return eatCount;
    }
}
