/*
 * Coordinates the companion's building work: blueprint builds, single placements, scaffolds, site
 * flattening and portal and wither construction. Most state lives in TaskExecutor fields that are
 * read and written directly through this class, while flattening, portal and wither work and
 * per-tick batch placement are delegated to helper objects created with a reference back to it. A
 * blueprint build runs as ordered phases inside tickBlueprintBuild: wait for levelling or material
 * gathering, main batch pass, retry queue, deferred torches, then completion. The skip counters
 * and torch lists are owned here and cleared whenever a build starts fresh, stops, completes or
 * recovers from an error.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.BlueprintData;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Building: blueprint builds, single block placement, scaffolds, flattening, portals and
 * withers. The blueprint and placement state stays in TaskExecutor and is reached through it; the
 * scaffold lists are WoodChoppingSystem's; flattening lives in FlattenSystem, portals and withers in PortalBuilderSystem, and
 * the per-tick block placement in BatchPlacementEngine. The blueprint catalogue is filled from
 * BlueprintData. This class holds the skip counters, the torch pass lists and the AI design start
 * time.
 */
public class BuildingSystem implements Recoverable {

    /** Consecutive skipped blocks that pause a build for lack of materials. */
    private static final int MAX_CONSECUTIVE_SKIPS = 5;

    /**
     * Shared state holder; most getters and setters below read or write its fields directly, so
     * changes made here are seen by every other system using it.
     */
    private final TaskExecutor tasks;
    /**
     * The helpers get this instance rather than TaskExecutor, so they reach blueprint state and
     * the counters through this class.
     */
    private final BatchPlacementEngine batchEngine;
    private final FlattenSystem flatten;
    private final PortalBuilderSystem portal;

    // Skip counters kept by BatchPlacementEngine while it works through a blueprint
    private int buildConsecutiveSkips = 0;
    /**
     * Unlike the consecutive count, this total is not reset by a successful placement here; it is
     * only cleared by resetBuildPasses.
     */
    private int buildTotalSkips = 0;
    /**
     * Torch-like blocks are left out of the main pass and placed once the walls stand. Both lists
     * run in parallel: a relative position and its blueprint block id.
     */
    private final List<int[]> skippedTorchPositions = new ArrayList<>();
    /**
     * Entries must be added and removed together at the same index, or a torch would be placed
     * with another position's block id.
     */
    private final List<String> skippedTorchBlockIds = new ArrayList<>();
    /** When an AI blueprint design was requested (ms), or 0 when none is pending. */
    private long gptBlueprintStartTime = 0;

    public BuildingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.batchEngine = new BatchPlacementEngine(this);
        this.flatten = new FlattenSystem(this, tasks);
        this.portal = new PortalBuilderSystem(this);
    }

    public NovaContext getContext() { return tasks.getContext(); }

    // ========== BLUEPRINT STATE (held by TaskExecutor) ==========

    public boolean isBuildingBlueprint() { return tasks.isBuildingBlueprint(); }
    /**
     * Writes TaskExecutor's field directly, with no side effects such as clearing the blueprint.
     */
    public void setBuildingBlueprint(boolean v) { tasks.buildingBlueprint = v; }
    public TaskExecutor.Blueprint getCurrentBlueprint() { return tasks.currentBlueprint; }
    public class_2338 getBlueprintOrigin() { return tasks.blueprintOrigin; }
    public int getBlueprintBlockIndex() { return tasks.blueprintBlockIndex; }
    public void setBlueprintBlockIndex(int v) { tasks.blueprintBlockIndex = v; }
    /**
     * Index a paused build resumes from after material gathering; gatherBuildMaterials sets it one
     * below the current index.
     */
    public void setSavedBlueprintBlockIndex(int v) { tasks.savedBlueprintBlockIndex = v; }
    public boolean isBlueprintExactCopy() { return tasks.blueprintExactCopy; }
    public boolean isGatheringForBuild() { return tasks.gatheringForBuild; }
    public boolean isCreativeMode() { return tasks.isCreativeMode(); }
    public void setCreativeMode(boolean on) { tasks.setCreativeMode(on); }
    public boolean isFunctionalBlock(String blockId) { return tasks.isFunctionalBlock(blockId); }

    public boolean startBuildFromBlueprint(class_310 mc, String name, boolean exactCopy) {
        // Loaded first so the name lookup in TaskExecutor sees the full BlueprintData catalogue.
        ensureBlueprints();
        // TaskExecutor also answers true for a duplicate start while a build runs; that build
        // keeps its passes.
        boolean wasBuilding = tasks.isBuildingBlueprint();
        boolean started = tasks.startBuildFromBlueprint(mc, name, exactCopy);
        // Passes are reset and the site levelled only on a fresh start; a duplicate start would
        // otherwise wipe the running build's counters and torch pass.
        if (started && !wasBuilding) {
            resetBuildPasses();
            // Must follow TaskExecutor's start, because that call is what sets flattenActive,
            // which levelSiteAtOrigin checks.
            levelSiteAtOrigin(mc);
        }
        return started;
    }

    /**
     * TaskExecutor levels the site with its own flatten when it starts a build. That flatten is
     * stopped and FlattenSystem levels the same footprint around the build origin instead, so the
     * build waits on the flatten that is ticked.
     */
    private void levelSiteAtOrigin(class_310 mc) {
        // Returns without change when TaskExecutor started no flatten or there is no local player
        // to take a facing from.
        if (!tasks.flattenActive || mc.field_1724 == null) return;
        tasks.flattenActive = false;
        TaskExecutor.Blueprint bp = tasks.currentBlueprint;
        class_2338 origin = tasks.blueprintOrigin;
        // Turns the player's yaw into a quarter 0 to 3; Java's % keeps the sign, so 360 is added
        // to make it non-negative and 45 centres each quarter. Yaw -100 gives (-100+405)/90 =
        // 3.39, so 3; yaw 30 gives 435/90 = 4.83, floor 4, so 0.
        int dir = (int) Math.floor((mc.field_1724.method_36454() % 360.0F + 360.0F + 45.0F) / 90.0F) % 4;
        // The levelled footprint is two blocks larger than the blueprint on each axis, using the
        // origin's X and Z and the height one below the origin.
        flatten.flattenAreaAtOrigin(mc, bp.sizeZ + 2, bp.sizeX + 2, dir,
                origin.method_10263(), origin.method_10260(), origin.method_10264() - 1);
    }

    public void forceStopBuilding() {
        tasks.forceStopBuilding();
        // After TaskExecutor stops, this class's own counters and torch lists are cleared so a
        // later build starts clean.
        resetBuildPasses();
    }

    /**
     * When the companion runs out of materials mid-build, saves the build position and mines stone
     * near the build origin through MiningSystem. Returns true if the build was paused for it. The
     * block id does not change what is mined.
     */
    public boolean gatherBuildMaterials(class_310 client, CompanionEntity companion, String blockId) {
        class_2338 origin = tasks.blueprintOrigin;
        // Without a world, a companion or a build origin there is nowhere to search, so the build
        // is not paused.
        if (companion == null || client.field_1687 == null || origin == null) return false;
        if (tasks.gatheringForBuild) return false; // already gathering

        // A fixed set of block types counted as minable stone; a position matches when its block
        // is the same instance as one of them.
        class_2248[] resourceBlocks = {
            class_2246.field_10340, class_2246.field_10445, class_2246.field_28888,
            class_2246.field_10115, class_2246.field_10508, class_2246.field_10474,
        };
        class_2338 bestStone = null;
        double bestDist = Double.MAX_VALUE;
        // Search around the build origin (10 blocks horizontally, 5 vertically)
        for (int dx = -10; dx <= 10; dx++) {
            // The box spans 21 x 11 x 21 positions around the origin, but the winner is the match
            // nearest the companion, not the origin; on equal distance the first found is kept.
            for (int dy = -5; dy <= 5; dy++) {
                for (int dz = -10; dz <= 10; dz++) {
                    class_2338 check = origin.method_10069(dx, dy, dz);
                    class_2248 block = client.field_1687.method_8320(check).method_26204();
                    for (class_2248 type : resourceBlocks) {
                        if (block == type) {
                            double dist = check.method_10262(companion.method_24515());
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestStone = check;
                            }
                            // Stops comparing further types once this position has matched one.
                            break;
                        }
                    }
                }
            }
        }
        // With no match the build is not paused and false is returned, leaving the caller to
        // handle the shortage.
        if (bestStone == null) {
            NovaLogger.debugLog("BUILD_GATHER: No stone found within 10 blocks of build origin — cannot auto-gather");
            return false;
        }

        // Save current build state — pause building
        NovaLogger.debugLog("BUILD_GATHER: Out of materials! Pausing build at index " + tasks.blueprintBlockIndex
                + ", mining stone near " + bestStone.method_23854());
        tasks.savedBlueprintBlockIndex = tasks.blueprintBlockIndex - 1; // re-try the block we couldn't place
        // While set, tickBlueprintBuild returns at once and a second call here returns false, so
        // the build stays paused until something clears it.
        tasks.gatheringForBuild = true;
        // Always asks for up to 64 stone, whatever blockId was short and whichever matching type
        // was found.
        tasks.getMiningSystem().mineBlocksByName("stone", 64);
        companion.setStatusText("Mining stone for building...");
        if (client.field_1724 != null) {
            HudMessageManager.addHudMessage("Ran out of building materials! Mining some cobblestone nearby...",
                    HudMessageManager.MessageType.SPOKEN);
        }
        return true;
    }

    public String scanStructure(class_310 mc, String name, int radius) {
        // Loading before the scan means the built-in blueprints are already in the map when the
        // scanned one is added, and the later lazy load cannot run over it.
        ensureBlueprints();
        return tasks.scanStructure(mc, name, radius);
    }
    public int[] getLastScanDims() { return tasks.getLastScanDimensions(); }
    public boolean renameBlueprint(String oldName, String newName) {
        ensureBlueprints();
        return tasks.renameBlueprint(oldName, newName);
    }
    public String listBlueprintNames() {
        ensureBlueprints();
        return tasks.listBlueprintNames();
    }
    public String listNamedLocations() { return tasks.listNamedLocations(); }
    public class_2338 getHomeCenterPos() { return tasks.getHomeCenterPos(); }

    /**
     * Fills TaskExecutor's blueprint map once, before first use, from BlueprintData: it has every
     * built-in TaskExecutor has plus the named ones the commands ask for (barn, library, ...).
     * Setting the loaded flag keeps TaskExecutor's own, smaller set from loading over it.
     */
    private void ensureBlueprints() {
        // Runs at most once; after that the flag stays true, so later calls change nothing.
        if (tasks.builtInBlueprintsLoaded) return;
        tasks.builtInBlueprintsLoaded = true;
        BlueprintData.loadAll(tasks.blueprints);
    }

    // ========== SKIP COUNTERS, TORCH PASS, AI DESIGN TIMER ==========

    public int getBuildConsecutiveSkips() { return buildConsecutiveSkips; }
    public void setBuildConsecutiveSkips(int v) { buildConsecutiveSkips = v; }
    public int getBuildTotalSkips() { return buildTotalSkips; }
    public void setBuildTotalSkips(int v) { buildTotalSkips = v; }
    /**
     * Exposes the constant so BatchPlacementEngine can compare its consecutive count against it.
     */
    public int getMaxConsecutiveSkips() { return MAX_CONSECUTIVE_SKIPS; }
    /**
     * These return the live lists, not copies; callers append to them, and they must keep both
     * lists aligned.
     */
    public List<int[]> getSkippedTorchPositions() { return skippedTorchPositions; }
    public List<String> getSkippedTorchBlockIds() { return skippedTorchBlockIds; }
    public long getGptBlueprintStartTime() { return gptBlueprintStartTime; }
    /**
     * Zero means no design is pending, so callers should store a real timestamp or zero.
     */
    public void setGptBlueprintStartTime(long v) { gptBlueprintStartTime = v; }

    /** A new or stopped build starts with empty skip counters, retry queue and torch pass. */
    private void resetBuildPasses() {
        buildConsecutiveSkips = 0;
        buildTotalSkips = 0;
        skippedTorchPositions.clear();
        skippedTorchBlockIds.clear();
        // The retry queue lives in BatchPlacementEngine but belongs to the same build, so it is
        // cleared together with the counters.
        batchEngine.clearRetryQueue();
    }

    // ========== BLUEPRINT TICK ==========

    /**
     * One tick of a blueprint build: wait while the site is levelled or stone is gathered, place a
     * batch of blocks, then drain the retry queue, then place the deferred torches, then finish.
     */
    public void tickBlueprintBuild(class_310 client, CompanionEntity companion, long globalTick) {
        TaskExecutor.Blueprint bp = tasks.currentBlueprint;
        // No blueprint means nothing is being built; gathering pauses the build until the flag is
        // cleared.
        if (bp == null || tasks.gatheringForBuild) return;
        if (flatten.isFlattenActive()) {
            // The flatten job runs on its own tick; nothing is placed until it is done.
            if (companion != null) companion.setStatusText("Levelling site...");
            return;
        }
        // Phase order matters: the main pass runs while blocks remain, and each phase returns so
        // only one phase acts per tick.
        if (tasks.blueprintBlockIndex < bp.blockCount) {
            batchEngine.tickBuildBatchPlacement(client, companion, tasks.getInventory());
            return;
        }
        // A true result ends this tick, so deferred torches are placed only after the retry queue
        // reports nothing more to do.
        if (batchEngine.tickRetryQueue(client, companion, tasks.getInventory())) return;
        if (!skippedTorchPositions.isEmpty()) {
            // One torch per tick; the build completes on the first tick both queues are empty.
            placeSkippedTorch(client, companion);
            return;
        }

        // The count is read before the build state is cleared below, giving for example "placed
        // 120/120 blocks" for telemetry.
        String bpDetail = "placed " + tasks.blueprintBlockIndex + "/" + bp.blockCount + " blocks";
        // Clearing the flag and the blueprint makes later ticks return at the null check, so
        // completion runs once.
        tasks.buildingBlueprint = false;
        tasks.currentBlueprint = null;
        resetBuildPasses();
        if (companion != null) {
            companion.setStatusText("Blueprint complete!");
            companion.setMode(BehaviorMode.FOLLOWING);
        }
        if (client.field_1724 != null) {
            HudMessageManager.addHudMessage("Finished building the blueprint!", HudMessageManager.MessageType.SPOKEN);
        }
        tasks.setMode(BehaviorMode.FOLLOWING);
        NovaLogger.debugLog("BUILD_BP: Completed building blueprint!");
        TelemetryManager.recordBuild();
        TelemetryManager.recordTaskResult("build", "completed", bpDetail);
        // Creative mode used for the build is ended before a deferred command runs.
        if (PriviZaClient.companionManager != null) PriviZaClient.companionManager.deactivateWizardCreative();
        // A command saved for after the build runs once the blueprint is done.
        if (PriviZaClient.companionManager != null && PriviZaClient.companionManager.hasDeferredCommand()) {
            PriviZaClient.companionManager.executeDeferredCommand(client);
        }
    }

    /**
     * Places the first deferred torch. A wall torch faces away from a neighbouring solid block and
     * is dropped when there is none; a floor torch is placed as it is. Material was taken in the
     * main pass.
     */
    private void placeSkippedTorch(class_310 client, CompanionEntity companion) {
        // Taken from the front of both lists at once, so torches are placed in the order they were
        // deferred and the lists stay aligned.
        int[] rel = skippedTorchPositions.remove(0);
        String blockId = skippedTorchBlockIds.remove(0);
        class_2338 pos = tasks.blueprintOrigin.method_10069(rel[0], rel[1], rel[2]);
        // Ids without a namespace get the minecraft one, so "wall_torch" becomes
        // "minecraft:wall_torch".
        String id = blockId.contains(":") ? blockId : "minecraft:" + blockId;
        class_2680 state = class_7923.field_41175.method_63535(class_2960.method_60654(id)).method_9564();
        // Only a state with this facing property is treated as wall-mounted; any other torch-like
        // block is placed with its default state.
        if (state.method_28498(class_2741.field_12481)) {
            class_2350 wall = client.field_1687 != null
                    ? NovaWorldUtils.findAdjacentSolidWall(client.field_1687, pos, false) : null;
            if (wall == null) {
                NovaLogger.debugLog("BUILD_BP: Skipping torch at " + pos.method_23854() + " — no solid wall to attach to");
                // The entry is already removed, so this torch is dropped for good and the next
                // tick moves on.
                return;
            }
            // The torch faces the opposite way from the wall it found, so a wall to the north
            // gives a torch facing south.
            state = state.method_11657(class_2741.field_12481, wall.method_10153());
        }
        // The companion is moved before the block appears so she is never inside it.
        ensureNovaSafeFromBlock(client, companion, pos);
        class_2680 placeState = state;
        // The block is set in the server world and also in the client world at once, so it shows
        // without waiting for the server.
        TaskExecutor.serverExecute(client, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(client);
            if (sw != null) sw.method_8501(pos, placeState);
        });
        if (client.field_1687 != null) client.field_1687.method_8501(pos, placeState);
        if (companion != null) companion.triggerHandSwing();
        TelemetryManager.recordBuildBlockPlaced();
    }

    /**
     * Moves the companion on top of a block about to be placed where she stands (feet or head), so
     * she is not buried in it.
     */
    public void ensureNovaSafeFromBlock(class_310 client, CompanionEntity companion, class_2338 targetPos) {
        if (companion == null) return;
        class_2338 feet = companion.method_24515();
        // Only the feet block and the one above it count; a target anywhere else leaves her where
        // she is.
        if (!targetPos.equals(feet) && !targetPos.equals(feet.method_10084())) return;
        // She is put at the centre of the target block's top face, one block above its bottom.
        companion.method_5814(targetPos.method_10263() + 0.5, targetPos.method_10264() + 1, targetPos.method_10260() + 0.5);
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("BUILD_SAFE_MOVE: Moved Nova on top of " + targetPos.method_23854() + " before placing");
        }
    }

    // ========== SINGLE BLOCK PLACEMENT (held by TaskExecutor) ==========

    public void startPlaceBlock(class_2338 target, String blockType) { tasks.startPlaceBlock(target, blockType); }
    public boolean isPlaceBlockPending() { return tasks.placeBlockPending; }
    public class_2338 getPlaceBlockTarget() { return tasks.placeBlockTarget; }
    public void doPlaceBlock(class_310 client, CompanionEntity companion) { tasks.doPlaceBlock(client, companion); }
    public void clearVegetation(class_310 mc, int radius, boolean includeTrees) { tasks.clearVegetation(mc, radius, includeTrees); }

    // ========== SCAFFOLDS (state held by WoodChoppingSystem) ==========

    /**
     * Scaffold cleanup: walks to each placed scaffold block and removes it, returning it to the
     * internal inventory, newest first. Called one tick at a time so movement and removal look
     * natural. Returns true while it acted this tick.
     */
    public boolean tickScaffoldCleanup(class_310 client, CompanionEntity companion) {
        WoodChoppingSystem wood = tasks.getWoodChoppingSystem();
        List<class_2338> scaffoldBlocks = wood.getScaffoldBlocks();
        List<class_2248> scaffoldBlockTypes = wood.getScaffoldBlockTypes();
        // Any finished or invalid state wipes both parallel lists, so the next build starts from
        // an empty record.
        if (!wood.isCleaningScaffold() || scaffoldBlocks.isEmpty()) {
            // Leaving cleanup mode here means the next call returns false straight away unless
            // cleanup is started again.
            wood.setCleaningScaffold(false);
            scaffoldBlocks.clear();
            scaffoldBlockTypes.clear();
            return false;
        }
        // Cleanup works from the last index down, so the newest scaffold is removed first.
        int index = wood.getScaffoldCleanIndex();
        // A negative index means every scaffold has been handled, so the record is cleared and
        // cleanup ends.
        if (index < 0) {
            wood.setCleaningScaffold(false);
            scaffoldBlocks.clear();
            scaffoldBlockTypes.clear();
            companion.setStatusText("Scaffolds cleared!");
            return false;
        }
        class_2338 scaffoldPos = scaffoldBlocks.get(index);

        // Walk toward the scaffold block
        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (scaffoldPos.method_10263() + 0.5), 2) +
                                 Math.pow(companion.method_23321() - (scaffoldPos.method_10260() + 0.5), 2));
        // Beyond 2 blocks horizontally she walks at her current height toward the block's centre,
        // and removal waits for a later tick.
        if (hDist > 2.0) {
            class_243 walkTarget = new class_243(
                scaffoldPos.method_10263() + 0.5, companion.method_23318(), scaffoldPos.method_10260() + 0.5);
            tasks.moveTo(companion, walkTarget, 0.22F, client.field_1687);
            companion.setStatusText("Going to scaffolds...");
            return true;
        }

        // Remove the scaffold block and return it to the internal inventory
        companion.triggerHandSwing();
        // If the types list is shorter than the positions list, a fixed fallback block type is
        // returned to the inventory instead.
        class_2248 blockType = index < scaffoldBlockTypes.size() ? scaffoldBlockTypes.get(index) : class_2246.field_10566;
        tasks.removeBlockNoDrops(client, scaffoldPos);
        // The block is removed without drops and exactly one item is inserted, so it is neither
        // lost nor doubled.
        tasks.getInventory().insert(new class_1799(blockType.method_8389(), 1));

        // Safety fall if somehow still above ground
        double compY = companion.method_23318();
        // If she is still above the removed block she is dropped to the ground height found; a
        // negative result leaves her where she is.
        if (compY > scaffoldPos.method_10264()) {
            double groundY = tasks.findGroundY(client.field_1687, class_2338.method_49637(companion.method_23317(), compY, companion.method_23321()));
            if (groundY >= 0) companion.method_5814(companion.method_23317(), groundY, companion.method_23321());
        }
        // The status shows the index before it drops; removing index 2 leaves indices 0 and 1,
        // hence "(2 left)".
        wood.setScaffoldCleanIndex(index - 1);
        companion.setStatusText("Removing scaffolds... (" + index + " left)");
        // This short cooldown paces removals a few ticks apart.
        tasks.cooldown = 3; // quick pacing between blocks
        return true;
    }

    /**
     * Scaffolding: if the target is more than 4 blocks above the companion's feet, places blocks
     * under her to build up, at most 6. Returns true if scaffolding was performed.
     */
    public boolean buildScaffoldTo(class_310 client, CompanionEntity companion, class_2338 target) {
        List<class_2338> scaffoldBlocks = tasks.getWoodChoppingSystem().getScaffoldBlocks();
        double companionFeetY = companion.method_23318();
        double targetY = target.method_10264();
        // Only targets more than 4 blocks above her feet need scaffolding: feet at 64 and target
        // at 69 proceeds, target at 68 does not.
        if (targetY - companionFeetY <= 4) return false;

        double groundY = tasks.findGroundY(client.field_1687, target);
        // With no ground found under the target, her feet height is used as the ground.
        if (groundY < 0) groundY = companionFeetY;
        // A target over 10 blocks above the ground is refused, for example ground 64 and target
        // 75.
        if (targetY - groundY > 10) return false; // Too high to scaffold
        // The tower is capped at 6 recorded scaffold blocks; once that many exist, no more are
        // placed.
        if (scaffoldBlocks.size() >= 6) return false;

        // A negative slot means no placeable block is held; the longer cooldown keeps this check
        // from running every tick.
        int slot = tasks.findPlaceableBlockSlot();
        if (slot < 0) {
            companion.setStatusText("Need blocks to scaffold!");
            tasks.cooldown = 20;
            return false;
        }

        // Without a suitable scaffold spot she builds where she stands.
        class_2338 buildBase = tasks.findScaffoldSpot(client.field_1687, target);
        if (buildBase == null) {
            buildBase = class_2338.method_49637(companion.method_23317(), companionFeetY, companion.method_23321());
        }
        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (buildBase.method_10263() + 0.5), 2) +
                                 Math.pow(companion.method_23321() - (buildBase.method_10260() + 0.5), 2));
        // She must be within 1.5 blocks of the spot before placing; otherwise she walks and the
        // placement waits for a later tick.
        if (hDist > 1.5) {
            class_243 walkTarget = new class_243(
                buildBase.method_10263() + 0.5, companion.method_23318(), buildBase.method_10260() + 0.5);
            tasks.moveTo(companion, walkTarget, 0.22F, client.field_1687);
            companion.setStatusText("Going to scaffold spot...");
            return true;
        }

        // Places at the feet block, or one above it when the feet block is occupied
        class_2338 placePos = class_2338.method_49637(companion.method_23317(), companionFeetY, companion.method_23321());
        // If both the feet block and the one above are occupied, nothing is placed.
        if (!client.field_1687.method_8320(placePos).method_26215()) placePos = placePos.method_10084();
        if (!client.field_1687.method_8320(placePos).method_26215()) return false;

        class_1799 stack = tasks.getInventory().getStack(slot);
        // Relies on findPlaceableBlockSlot returning a slot whose item is a block item.
        class_2248 blockToPlace = ((class_1747) stack.method_7909()).method_7711();
        // The item is taken from the stack only after the server placement reports success.
        if (!tasks.placeBlockServerSide(client, placePos, blockToPlace)) return false;
        stack.method_7934(1);
        // An emptied stack has its slot cleared, so the slot search no longer finds it.
        if (stack.method_7960()) tasks.getInventory().clearSlot(slot);
        // Both lists are appended together so they stay index-aligned for cleanup.
        scaffoldBlocks.add(placePos);
        tasks.getWoodChoppingSystem().getScaffoldBlockTypes().add(blockToPlace);
        // She is lifted onto the new block, so the next call places one block higher.
        companion.method_5814(companion.method_23317(), placePos.method_10264() + 1.0, companion.method_23321());
        companion.triggerHandSwing();
        companion.setStatusText("Scaffolding (" + scaffoldBlocks.size() + "/6)");
        // The short cooldown spaces placements a few ticks apart.
        tasks.cooldown = 3;
        return true;
    }

    // ========== FLATTEN (FlattenSystem) ==========

    public boolean isFlattenActive() { return flatten.isFlattenActive(); }
    public void cancelFlatten() { flatten.cancelFlatten(); }
    /**
     * The flatten methods below only pass calls to FlattenSystem, which holds all flatten state.
     */
    public void flattenArea(class_310 mc, int depth, int width, int facingDir) { flatten.flattenArea(mc, depth, width, facingDir); }
    public void flattenNextSection(class_310 mc) { flatten.flattenNextSection(mc); }
    public void startFlatten(int minX, int maxX, int minZ, int maxZ, int topY, int bottomY) {
        flatten.startFlatten(minX, maxX, minZ, maxZ, topY, bottomY);
    }
    /** Runs one flatten step while a flatten is active; TaskExecutor's tick calls this. */
    public void tickFlatten(class_310 mc) { flatten.tickFlatten(mc); }

    // ========== PORTAL AND WITHER (PortalBuilderSystem) ==========

    public boolean isBuildingPortal() { return portal.isBuildingPortal(); }
    public class_2338 getPortalBasePos() { return portal.getPortalBasePos(); }
    /**
     * The portal and wither methods below only pass calls to PortalBuilderSystem, which holds
     * their state.
     */
    public void startBuildPortal(class_2338 base, class_2350 facing) { portal.startBuildPortal(base, facing); }
    public void doBuildPortal(class_310 client, CompanionEntity companion) { portal.doBuildPortal(client, companion); }
    public boolean isBuildingWither() { return portal.isBuildingWither(); }
    public class_2338 getWitherBasePos() { return portal.getWitherBasePos(); }
    public void startBuildWither(class_2338 base) { portal.startBuildWither(base); }
    public void doBuildWither(class_310 client, CompanionEntity companion) { portal.doBuildWither(client, companion); }
    public boolean canBuildWither() { return portal.canBuildWither(); }
    public String getWitherMaterialsStatus() { return portal.getWitherMaterialsStatus(); }

    /** A mode change ends portal and wither builds; a blueprint build is kept so it can resume. */
    public void resetOnModeChange() { portal.resetOnModeChange(); }

    /** Drops the retry queue, the torch pass, any portal or wither build and a running flatten. */
    @Override
    public void recoverFromError() {
        // The blueprint itself is not cleared here, only the passes, so building state in
        // TaskExecutor is left as it was.
        resetBuildPasses();
        portal.resetAll();
        flatten.cancelFlatten();
    }
}
