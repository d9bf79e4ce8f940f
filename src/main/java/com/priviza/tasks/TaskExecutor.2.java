package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetrySender;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class TaskExecutor {

    // One planned transfer of items between two chests
    private static class ChestMove {
        class_2338 source;
        class_2338 dest;
        String itemName;
        int count;

        ChestMove(class_2338 source, class_2338 dest, String itemName, int count) {
            this.source = source;
            this.dest = dest;
            this.itemName = itemName;
            this.count = count;
        }

        @Override
        public String toString() {
            // Prints the count first, then the item name, then the source and destination
            // positions joined by an arrow.
            return count + "x " + itemName + " [" + source.method_23854() + " -> " + dest.method_23854() + "]";
        }
    }

    public static class Blueprint {
        public final String name;
        public final List<int[]> blocks;
        public final List<String> blockNames;
        public final int sizeX;
        public final int sizeY;
        public final int sizeZ;
        public final int blockCount;

        public Blueprint(String name, List<int[]> blocks, List<String> blockNames, int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.blocks = blocks;
            this.blockNames = blockNames;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // blockCount is fixed here. The lists are kept as passed in, so adding to or removing
            // from them later does not update it.
            blockCount = blocks.size();
        }
    }

    // ==================== STATE ====================

    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private boolean staying = false;
    private CompanionEntity cachedCompanion = null;

    // ==================== MINING STATE ====================
    private class_2338 miningTarget = null;
    private boolean miningWood = false;
    private String targetLogType = null;       // e.g. "spruce", "oak"
    private int miningTicks = 0;
    private boolean stripMining = false;
    private boolean fillingBuckets = false;
    private boolean fillLava = false;
    private int bucketsToFill = 0;
    private int bucketsFilled = 0;

    // Strip mine state
    private class_2338 stripMinePos = null;
    private class_2350 stripMineDir = null;
    private int stripMineDepth = 0;
    private int stripMineTargetY = 10;         // store the requested Y level for checking

    // Generic block mining state
    private String targetBlockName = null;     // e.g. "diamond", "iron ore", "coal"
    private int targetBlockCount = 0;          // how many to mine
    private int targetBlocksMined = 0;         // how many mined so far
    private boolean waitingForMoreConfirm = false;  // waiting for player to say "yes" or "no"
    private String waitingForMoreBlock = null;      // what block we'd continue mining
    private class_2338 lastGenericMinedPos = null;
    private boolean harvestMode = false;
    private int pathClearCount = 0;
    private boolean silkTouchMode = false;
    private boolean tunnelDigging = false;
    private class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private class_2350 tunnelDir = null;
    private boolean tunnelUseStairs = false;
    private class_2338 tunnelEntrance = null;
    private class_2350 tunnelHoleStartDir = null;
    private int tunnelSearchTurns = 0;
    private int tunnelSearchSteps = 0;
    private class_2338 tunnelReturnLastPos = null;
    private int tunnelReturnStuck = 0;
    private class_2338 phase1LastPos = null;
    private int phase1StuckTicks = 0;
    private final Set<class_2338> loggedOrePositions = new HashSet<>();
    private boolean caveWarningSaid = false;

    // Combat-interrupt state: set when combat starts during a mining activity
    private boolean miningInterruptedForCombat = false;
    private BehaviorMode savedModeBeforeCombat = null;

    private class_2350 tunnelReturnDir = null;
    private long lastDeepScanTick = 0L;
    private int miningTunnelAttempts = 0;
    private class_2338 lastGravelMinePos = null;
    private int gravelMineCount = 0;           // consecutive blocking gravel mined
    private int lastWarnedSlotLevel = -1;
    private int genericMiningTicks = 0;

    // ==================== TREE CHOPPING STATE ====================
    private List<class_2338> currentTreeLogs = new ArrayList<>();
    private int currentTreeIndex = 0;
    private int treesChopped = 0;
    private int totalLogsChopped = 0;
    private int treeLimit = 0;
    private int logBlockLimit = 0;
    private class_2338 treeBasePos = null;
    private class_243 woodSearchTarget = null;
    private int woodSearchTimeout = 0;
    private int noTreeFoundTicks = 0;
    private class_2338 lastStuckLogPos = null;
    private int logStuckTicks = 0;

    private int stripMineStep = 0;

    private final Set<Long> failedMineTargets = new HashSet<>(); // positions we failed to mine - blacklist

    // ==================== CHEST / DEPOSIT STATE ====================
    private List<ChestMove> organizeCurrentMove = new ArrayList<>();
    private int organizeBeforeTotal = 0;
    private Map<String, Integer> organizeGrandTotals = null;
    private boolean returnUnusedPending = false;
    private class_2338 returnChestPos = null;
    private class_2338 sourceChestPos = null;
    private Map<class_1792, Integer> preTaskSnapshot = null;
    private long chestFullWarningTick = 0L;
    /**
     * 80 ticks is 4 seconds at the standard 20 ticks per second.
     */
    private static final long CHEST_FULL_WARNING_DURATION = 80L;

    // ==================== CRAFTING / SMELTING STATE ====================
    private boolean craftPending = false;
    private class_2338 craftTablePos = null;
    private String craftTargetItem = null;
    private int craftTargetCount = 1;
    private int craftCooldown = 0;
    private boolean craftTablePickupPending = false;
    private class_2338 craftTablePickupPos = null;
    private int craftTablePickupCooldown = 0;
    private int craftTablePickupAttempts = 0;
    private boolean smeltPending = false;
    private class_2338 furnacePos = null;
    private String smeltInputItem = null;
    private int smeltCount = 0;
    private int smeltCooldown = 0;
    private boolean smeltWaitForResult = false;
    private int smeltTicksWaiting = 0;
    private boolean smeltPipelinePending = false;
    private int smeltPipelinePhase = 0;
    private String smeltPipelineItem = null;
    private int smeltPipelineCount = 0;
    private boolean smeltPipelineWait = false;
    private int smeltPipelineCooldown = 0;
    private boolean autoDepositPending = false;
    private class_2338 autoDepositChestPos = null;
    private class_2338 savedMiningPos = null;
    private int savedTunnelPhase = -1;
    private class_2350 savedTunnelDir = null;
    private class_2338 savedTunnelTarget = null;
    private boolean autoDepositDisabled = false;
    private int autoDepositCooldown = 0;

    // ==================== BUILDING STATE ====================
    private final Map<String, Blueprint> blueprints = new LinkedHashMap<>();
    private int blueprintCounter = 0;
    private int playerHouseCounter = 0;
    private boolean creativeMode = false;
    private boolean buildingBlueprint = false;
    private Blueprint currentBlueprint = null;
    private int blueprintBlockIndex = 0;
    private class_2338 blueprintOrigin = null;
    private boolean blueprintExactCopy = false;
    private int buildNavTicks = 0;
    private boolean builtInBlueprintsLoaded = false;
    private boolean gatheringForBuild = false;
    private int savedBlueprintBlockIndex = -1;
    private class_2338 homeMin = null;
    private class_2338 homeMax = null;
    private int[] lastScanDims = null;
    /**
     * volatile so that a write from another thread is seen by the thread that reads the flag.
     */
    volatile boolean pendingScanHouse = false;

    // ==================== GUARD / HUNGER / HEALTH STATE ====================
    private boolean guardMode = false;
    private static final double GUARD_ATTACK_RANGE = 8.0;
    private int hungerLevel = 20;
    private long lastHungerTick = 0L;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    private static final long HUNGER_INTERVAL = 1200L;
    private boolean huntingForFood = false;
    private class_1297 huntTarget = null;
    private boolean cookingPending = false;
    private long lastHungerWarning = 0L;
    private boolean novaDead = false;
    private int novaHealth = 100;
    public static final int NOVA_MAX_HEALTH = 100;
    /**
     * Starts 200 ticks before tick 0, so any "recently damaged" window of up to 200 ticks has
     * already passed when globalTick is 0.
     */
    private long lastDamageTick = -200L;

    public enum FoodMode {
        RP,
        ADVENTURE
    }

    private FoodMode foodMode = FoodMode.ADVENTURE;
    private String playerFoodPreference = null;

    // ==================== STATISTICS ====================
    private int totalFoodEaten = 0;
    private int totalMobsKilled = 0;
    private int totalBlocksBroken = 0;
    private int totalItemsCrafted = 0;
    private int totalItemsSmelted = 0;
    private int totalDeaths = 0;
    private long totalTicksAlive = 0L;
    private int totalFoodShared = 0;
    public final TelemetrySender telemetry = new TelemetrySender();
    public static TelemetrySender activeTelemetry;
    private boolean invFullWarned = false;
    private int totalMoveStucks = 0;
    private long lastInvFullLogTick = 0L;
    private long lastLowMaterialsWarnTick = 0L;
    private boolean lowMaterialsWarnedThisBuild = false;

    // ==================== CHAIN CRAFTING ====================
    private List<String[]> chainCraftSteps = null;
    private int chainCraftIndex = 0;
    private int chainCraftDelayTicks = 0;
    private int chainCraftRetries = 0;
    private static final Map<String, CraftRecipe> RECIPES = new LinkedHashMap<>();

    public static class CraftRecipe {
        public final String[] ingredients;
        public final int[] counts;
        public final String outputItem;
        public final int outputCount;

        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients;
            this.counts = counts;
            this.outputItem = outputItem;
            this.outputCount = outputCount;
        }
    }

    // ==================== COMBAT STATE ====================
    private class_1297 combatTarget = null;
    private int arrowsFiredAtTarget = 0;   // track arrows fired at current target
    private static final int MAX_ARROWS_PER_TARGET = 15;
    private int bowMissCount = 0;
    private boolean bowRepositioning = false; // true while moving to new bow position
    private int bowRepositionTicks = 0;    // how long we've been repositioning

    // ==================== EXPLORATION STATE ====================
    private class_243 exploreTarget = null;

    private int cooldown = 0;
    private int stuckCounter = 0;
    private class_243 lastPos = class_243.field_1353;
    private class_243 longStuckPos = class_243.field_1353;
    private int longStuckTicks = 0;
    private long globalTick = 0L;
    /** Returns the current tick counter. */
    public long getGlobalTick() { return globalTick; }
    // Hole-avoidance: tracks how many consecutive ticks we've stayed at the same position
    private class_2338 holeAvoidLastPos = null;
    private int holeAvoidSamePosTicks  = 0;

    /**
     * Starts 6000 ticks before tick 0, so a cooldown of up to 6000 ticks measured from it has
     * already elapsed on the first check.
     */
    private long lastPlayerGivenWarnTick = -6000L;

    // ==================== PERSONALITY AUTO-EQUIP MESSAGES ====================
    private static final String[][] THANK_MESSAGES;
    private static final Random thankRandom;

    /** Check if companion has all items needed for the given recipe. */
    public boolean canCraftWith(CraftRecipe recipe) {
        // ingredients and counts are parallel arrays, and counts must be at least as long as
        // ingredients. A recipe with no ingredients always passes.
        for (int i = 0; i < recipe.ingredients.length; i++) {
            if (inventory.countByKeyword(recipe.ingredients[i]) < recipe.counts[i]) {
                return false;
            }
        }
        return true;
    }
    private String getEquipThankYou(String itemName) {
        // Matching is on the lower-cased name, so every keyword in THANK_MESSAGES must be lower
        // case to ever match. The first entry whose keyword appears anywhere in the name wins.
        String lower = itemName.toLowerCase();
        for (String[] entry : THANK_MESSAGES) {
            if (lower.contains(entry[0])) {
                // Element 0 holds the keyword, so the reply is picked from 1 to length-1. An entry
                // with only a keyword would call nextInt(0), which throws.
                int idx = 1 + thankRandom.nextInt(entry.length - 1);
                return entry[idx];
            }
        }
        String[] generic = {"Thanks! I'll put this to good use!", "Nice, thanks!", "Thanks for that! Equipped!", "Ooh, shiny! Thanks!"};
        return generic[thankRandom.nextInt(generic.length)];
    }

    // ==================== REAL COMPANION INVENTORY ====================
    private final CompanionInventory inventory = new CompanionInventory();

    // Item currently held in companion's main hand
    private class_1799 heldItem = class_1799.field_8037;
    private final Map<String, Long> pickupCooldown = new HashMap<>();
    private static final long PICKUP_MSG_CD = 5000L;
    private float breakProgress = 0.0F;
    private class_2338 lastMinedPos = null;
    private boolean breakStarted = false;
    private double companion_x;
    private double companion_y;
    private double companion_z;

    public CompanionInventory getInventory() { return inventory; }
    public class_1799 getHeldItem()          { return heldItem; }
    public boolean isStaying()               { return staying; }
    public void setStaying(boolean s)        { this.staying = s; }
    public void setTreeLimit(int limit)      { this.treeLimit = limit; }
    public void setLogBlockLimit(int limit)  { this.logBlockLimit = limit; }
    public void setTargetLogType(String logType) { this.targetLogType = logType; }
    public String getTargetLogType()         { return targetLogType; }
    public int getTreesChopped()             { return treesChopped; }
    public int getTotalLogsChopped()         { return totalLogsChopped; }
    public boolean isMiningWood()           { return miningWood; }
    public boolean isCraftPending()         { return craftPending; }
    public String getCraftTargetItem()      { return craftTargetItem; }
    /** Mine N blocks of a specific type by name */
    public void mineBlocksByName(String blockName, int count) {
        // count=0 means no number was given: roll a random count from 5-10
        if (count == 0) {
            // Rolled before logging so that the log and the telemetry task name both show the real
            // count.
            count = 5 + new java.util.Random().nextInt(6); // 5-10 inclusive
            debugLog(">>> mineBlocksByName('" + blockName + "', count=AUTO:" + count + ")");
        } else {
            debugLog(">>> mineBlocksByName('" + blockName + "', count=" + count + ")");
        }

        // Log task start
        CompanionEntity mineEntity = PriviZaClient.companionManager != null
                ? PriviZaClient.companionManager.getCompanion() : null;
        if (mineEntity != null) logTaskStart("MINE:" + blockName + "x" + count, mineEntity);

        // Stored lower case so that later name comparisons ignore case.
        targetBlockName = blockName.toLowerCase();

        // Set how many blocks we need to mine for this request
        targetBlockCount  = count;
        targetBlocksMined = 0; // reset progress counter

        // Reset all state that mining routines share
        waitingForMoreConfirm = false;
        lastGenericMinedPos   = null;
        harvestMode           = false;
        silkTouchMode         = false;
        singleTargetMode      = false;
        miningWood            = false;
        stripMining           = false; // stop any active strip mine
        // The blacklist is keyed by position, so clearing it lets every earlier failed spot be
        // tried again under this order.
        failedMineTargets.clear(); // fresh order = give failed positions one more chance
        pathClearCount        = 0;
        loggedOrePositions.clear();
        tunnelDigging         = false;
        tunnelTarget          = null;  // clear tunnel target from previous run
        tunnelPhase           = 0;
        tunnelDir             = null;
        tunnelHoleStartDir    = null;
        tunnelReturnLastPos   = null;
        tunnelReturnStuck     = 0;
        tunnelReturnDir       = null;
        tunnelSearchTurns     = 0;
        tunnelSearchSteps     = 0;

        // If this flag stayed set, combat ending could restore a mode saved for an order that has
        // been replaced.
        miningInterruptedForCombat = false; // new order — clear any stale combat flag
        savedModeBeforeCombat      = null;
        lastGravelMinePos        = null;   // reset gravel tracker on every new mine command
        gravelMineCount          = 0;
        lastWarnedSlotLevel      = -1;

        genericMiningTicks   = 0;
        lastDeepScanTick     = 0L;
        miningTunnelAttempts = 0;
        phase1LastPos        = null;
        phase1StuckTicks     = 0;
        caveWarningSaid      = false;

        // Switch to MINING behavior mode
        mode = BehaviorMode.MINING;
    }

    public void setHarvestMode(boolean harvest)  { this.harvestMode  = harvest; }
    public void setSilkTouchMode(boolean silk)   { this.silkTouchMode= silk; }
    public int getTunnelPhase()                  { return tunnelPhase; }
    public boolean isTunnelDigging()             { return tunnelDigging; }
    public boolean isStripMining()               { return stripMining; }

    // Public accessor so other code can trigger a safe teleport to the player
    public void requestSafeTeleport() {
        class_310 client = class_310.method_1551();
        CompanionEntity c = PriviZaClient.companionManager != null
                ? PriviZaClient.companionManager.getCompanion() : null;
        if (c != null) safeTeleportToPlayer(client, c);
    }

    /**
     * Changing the count always restarts progress at zero.
     */
    public void setTargetBlockCount(int count)   { this.targetBlockCount = count; this.targetBlocksMined = 0; }
    public boolean isWaitingForMineConfirm()     { return waitingForMoreConfirm; }

    /** Handle player response to a mine batch.
     *  `count` is the new batch size requested by the player; if 0 or less, roll a random 5-10. */
    public void continueMiningBatch(int count) {
        // Does nothing unless a "mine more" question is open and the block to continue with is
        // known. A stray "yes" outside that question is ignored.
        if (waitingForMoreConfirm && waitingForMoreBlock != null) {
            waitingForMoreConfirm = false;
            // Same 5-10 roll as mineBlocksByName. It is done here so the debug line shows the real
            // number. Example: nextInt gives 3, so 8 more.
            if (count <= 0) count = 5 + new java.util.Random().nextInt(6);
            debugLog("MINE_BATCH: Continuing with " + count + " more " + waitingForMoreBlock);
            // mineBlocksByName resets all shared mining state. waitingForMoreBlock is not cleared
            // and still names the block afterwards.
            mineBlocksByName(waitingForMoreBlock, count);
        }
    }

    /** Stop batch mining (player said no) */
    public void stopMiningBatch() {
        waitingForMoreConfirm = false;
        waitingForMoreBlock = null;
        // Marks the task as finished. didTaskComplete keeps returning true until clearTaskComplete
        // is called.
        taskCompletedNaturally = true;
        debugLog("MINE_BATCH: Player declined — stopping");
    }

    /**
     * Stop all mining and teleport the companion back to the saved tunnel entrance,
     * or to the top of its current column when no entrance is saved.
     */
    public void returnToSurface() {
        debugLog("SURFACE_RETURN: Player requested return to surface");
        // Uses the cached entity, not companionManager. If nothing has been cached yet, the mining
        // state below is left untouched.
        CompanionEntity e = cachedCompanion;
        if (e == null) {
            debugLog("SURFACE_RETURN: No companion entity — aborting");
            return;
        }

        // Stop all mining/tunnelling
        stripMining            = false;
        // All mining and tunnel state is cleared before any teleport. Mining stays stopped even
        // when no teleport happens.
        stripMinePos           = null;
        stripMineDir           = null;
        tunnelDigging          = false;
        tunnelTarget           = null;
        tunnelPhase            = 0;
        tunnelDir              = null;
        miningWood             = false;
        targetBlockName        = null;
        singleTargetMode       = false;
        breakProgress          = 0f;
        breakStarted           = false;
        waitingForMoreConfirm  = false;
        waitingForMoreBlock    = null;
        mode                   = BehaviorMode.FOLLOWING;
        if (e != null) e.setMode(BehaviorMode.FOLLOWING);

        if (tunnelEntrance != null) {
            debugLog("SURFACE_RETURN: Teleporting to tunnel entrance at " + tunnelEntrance.method_23854());
            // The +0.5 offsets centre the companion on the block in X and Z, and +1.0 stands it on
            // top. Example: entrance (10, 64, -3) gives (10.5, 65.0, -2.5).
            e.method_5814(tunnelEntrance.method_10263() + 0.5, tunnelEntrance.method_10264() + 1.0, tunnelEntrance.method_10260() + 0.5);
            // Cleared after use, so the next call uses the column-top fallback unless a new
            // entrance is saved.
            tunnelEntrance = null;
        } else {
            // No entrance saved: teleport the companion to the top of its column
            class_310 client = class_310.method_1551();
            // Without a client world there is no teleport, but mode is already FOLLOWING.
            if (client.field_1687 != null) {
                class_2338 feet = e.method_24515();
                // Height lookup for the companion's own X/Z column. The companion is placed one
                // block above the returned Y, centred on the block.
                int surfaceY = client.field_1687.method_8624(
                        class_2902.class_2903.field_13197,
                        feet.method_10263(), feet.method_10260());
                debugLog("SURFACE_RETURN: No entrance saved — teleporting to surface Y=" + surfaceY + " at " + feet.method_10263() + "," + feet.method_10260());
                e.method_5814(feet.method_10263() + 0.5, surfaceY + 1.0, feet.method_10260() + 0.5);
            }
        }
    }

    /** Respond to the "mine more" question after a tunnel run completes.
     *  @param wantMore true = search for more ore (phase 1), false = return (phase 3)
     *  @param newOreType if wantMore && non-null/non-empty, switch to this new ore type
     */
    public void respondToMineMore(boolean wantMore, String newOreType) {
        // Only meaningful while a tunnel run is active. Otherwise the reply is dropped.
        if (!tunnelDigging) return;
        if (wantMore) {
            // Switch ore type if the player provided a new ore name
            if (newOreType != null && !newOreType.isEmpty()) {
                targetBlockName = newOreType.toLowerCase();
                debugLog("PHASE4: Player wants more — switching to '" + targetBlockName + "'");
            } else {
                debugLog("PHASE4: Player wants more '" + targetBlockName + "'");
            }
            // The progress counter restarts and the count is set to -1 rather than a batch size,
            // so the earlier batch's count no longer applies.
            targetBlocksMined   = 0;
            targetBlockCount    = -1;
            tunnelPhase         = 1;
            tunnelSearchSteps   = 0;
            tunnelSearchTurns   = 0;
            // Falls back to a fixed direction when the tunnel never stored one, so the target
            // below can always be computed.
            if (tunnelDir == null) tunnelDir = class_2350.field_11043;
            // The search target is 30 blocks along tunnelDir's X/Z step, at the same Y as the
            // companion. The (int) cast truncates toward zero, so x = -40.7 becomes -40, not -41.
            // Example: companion at (100.2, 12, -40.7) with an X/Z step of (0, -1) gives (100, 12,
            // -70).
            tunnelTarget = new class_2338((int)companion_x + tunnelDir.method_10148() * 30, (int)companion_y, (int)companion_z + tunnelDir.method_10165() * 30);
        } else {
            // Go to Phase 3: return
            debugLog("PHASE4: Player says no — Phase 3 stairs out");
            // Return-phase trackers are reset so stuck detection starts fresh for the climb out.
            tunnelPhase         = 3;
            tunnelReturnDir     = null;
            tunnelReturnStuck   = 0;
            tunnelReturnLastPos = null;
        }
    }

    public void setTunnelUseStairs(boolean useStairs) { this.tunnelUseStairs = useStairs; }
    public void startBucketFill(boolean lava, int count) {
        // Only the target, wood, strip and named-block fields are reset. Tunnel and tree state are
        // left as they were.
        fillingBuckets = true; fillLava = lava; bucketsToFill = count; bucketsFilled = 0;
        miningTarget = null; targetBlockName = null; miningWood = false; stripMining = false;
        mode = BehaviorMode.MINING;
    }
    /** Start strip mining without an ore type or target Y */
    public void startStripMining() { startStripMining(null, Integer.MIN_VALUE); }

    /** Start strip mining with an optional ore type that selects the target Y level */
    public void startStripMining(String oreType) { startStripMining(oreType, Integer.MIN_VALUE); }

    /** Start strip mining with an explicit target Y. Y=Integer.MIN_VALUE = derive from ore type. */
    public void startStripMining(String oreType, int targetY) {
        stripMining = true;
        stripMinePos = null;
        stripMineDepth = 0;
        stripMineStep = 0;
        miningWood = false;
        targetBlockName = null;
        singleTargetMode = false;
        mode = BehaviorMode.MINING;
        // Kept with the caller's original case. Only the local copy used for the Y choice is
        // lower-cased.
        stripMineOreFilter = oreType;
        // Set target Y from explicit override or ore type
        if (targetY != Integer.MIN_VALUE) {
            // Explicit values are clamped from below only. Example: -64 becomes -60, while 300 is
            // kept.
            stripMineTargetY = Math.max(targetY, -60); // never go below -60
        } else if (oreType != null) {
            String ore = oreType.toLowerCase();
            // Checks run top to bottom and the first keyword found wins. A name containing both
            // "diamond" and "gold" gets -59. An unrecognised ore gets -10.
            if (ore.contains("diamond") || ore.contains("ancient") || ore.contains("debris")) {
                stripMineTargetY = -59;
            } else if (ore.contains("gold"))     { stripMineTargetY = -16; }
            else if (ore.contains("iron"))        { stripMineTargetY = 16;  }
            else if (ore.contains("copper"))      { stripMineTargetY = 48;  }
            else if (ore.contains("coal"))        { stripMineTargetY = 96;  }
            else if (ore.contains("lapis"))       { stripMineTargetY = 0;   }
            else if (ore.contains("redstone"))    { stripMineTargetY = -59; }
            else if (ore.contains("emerald"))     { stripMineTargetY = 232; }
            else                                  { stripMineTargetY = -10; }
        } else {
            // Reuses Integer.MIN_VALUE as "no target Y" in the field itself, replacing the default
            // of 10.
            stripMineTargetY = Integer.MIN_VALUE; // no explicit Y
        }
    }
    private String stripMineOreFilter = null;
    private boolean singleTargetMode = false; // single-target mine (one tree or one block)
    public void mineSpecificTree(class_2338 logPos, class_310 client) {
        // Limits this run to one tree and resets the counters, so totals reported afterwards cover
        // only this tree.
        miningWood = true; miningTarget = null; miningTicks = 0; totalLogsChopped = 0;
        treesChopped = 0; treeLimit = 1; logBlockLimit = 0; singleTargetMode = true; targetBlockName = null; // single tree only
        breakProgress = 0.0F; breakStarted = false;
        noTreeFoundTicks = 0; woodSearchTimeout = 0; logStuckTicks = 0; lastStuckLogPos = null;
        woodSearchTarget = null;
        mode = BehaviorMode.MINING;
        // Build the tree's log list right now, same as preloadTree
        class_638 world = client.field_1687;
        if (world != null) {
            // The log list is built up front so that mining starts from a complete list at index
            // 0. With no client world, the previous list and index stay in place.
            currentTreeLogs = scanEntireTree(world, logPos);
            currentTreeIndex = 0;
            treeBasePos = logPos;
        }
    }
    /**
     * Preload the full tree for the given log position without changing the mining mode.
     */
    public void preloadTree(class_2338 logPos, class_310 client) {
        class_638 world = client.field_1687;
        if (world != null) {
            // Same scan as mineSpecificTree, but mode and the counters are left untouched.
            currentTreeLogs = scanEntireTree(world, logPos);
            currentTreeIndex = 0;
            treeBasePos = logPos;
        }
    }

    /** Mine a specific block by its exact position */
    public void mineSpecificBlock(class_2338 pos) {
        miningWood     = false;
        singleTargetMode = true;   // single named block
        // The exact position replaces any earlier target. targetBlockName is not cleared here.
        miningTarget   = pos;
        mode           = BehaviorMode.MINING;
        stripMining    = false;
    }

    // Task-complete signal
    private volatile boolean taskCompletedNaturally = false;
    public  boolean  didTaskComplete()      { return taskCompletedNaturally; }
    public  void     clearTaskComplete()    { taskCompletedNaturally = false; }

}
