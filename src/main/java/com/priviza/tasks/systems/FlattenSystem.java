package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2363;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3708;
import net.minecraft.class_7923;

/**
 * Handles terrain flattening and hole digging — removes hills and fills
 * valleys before building or digging. Uses a multi-phase approach:
 * <ol>
 *   <li>Phase 0: Top-down layer-by-layer block removal (hills + trees down to target Y)</li>
 *   <li>Phase 1: Overhang sweeps (floating terrain in ±3 block margin)</li>
 *   <li>Phase 2: Gap filling (air just below target Y that has ground within 3 blocks below)</li>
 * </ol>
 */
public class FlattenSystem {

    /**
     * All flatten and dig state lives in these fields, so only one operation runs at a time.
     * Starting a new one overwrites the previous bounds, phase and counters.
     */
    private final BuildingSystem parent;
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    public FlattenSystem(BuildingSystem parent, TaskExecutor tasks) {
        this.parent = parent;
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // Flatten area state variables
    private boolean flattenActive = false;   // True when flatten mode is running
    private boolean flattenIsDigHole = false; // Hole digging mode — skip gap-fill
    private int flattenCenterX, flattenCenterZ;  // Center of the flatten area
    private int flattenTargetY;              // Y level to flatten down to
    private int flattenMinX, flattenMaxX, flattenMinZ, flattenMaxZ; // HORIZONTAL bounds only (Y calculated separately)
    private int flattenCurrentY;             // Current Y level being removed
    private int flattenMaxY;                 // Starting Y level (captured once at flatten start)
    private int flattenPhase = 0;            // 0=vertical sweep, 1=overhang cleanup (always runs), 2=gap fill (skipped for dig hole)
    private int flattenOverhangPass = 0;     // How many overhang sweep passes have been done
    private int flattenBlocksRemoved = 0;    // Total blocks removed for progress
    private int flattenOverhangsRemoved = 0; // Overhang blocks removed in phase 1
    private int flattenBlocksFilled = 0;     // Gaps filled in phase 2
    private int flattenLastDepth = 10;       // Last flatten parameters (for advance to next section)
    private int flattenLastWidth = 10;
    private int flattenLastFacingDir = 2;    // Default south
    private int flattenLastCenterX = 0;
    private int flattenLastCenterZ = 0;
    private static final int FLATTEN_MAX_HEIGHT = 5;  // 5 blocks up from player level (max hill height to remove)
    static final int FLATTEN_MAX_DIMENSION = 50;  // Max 50 blocks per dimension

    private long lastFlattenSafeMoveTick = 0;

    /**
     * Moves the companion out of the work area when she stands within 1 block of the horizontal
     * bounds and between flattenTargetY-1 and flattenMaxY+1. It runs at most once every 10 global
     * ticks.
     */
    private void ensureNovaSafeFromFlattenArea(class_310 mc) {
        long now = ctx.getGlobalTick();
        // This throttle keeps her from being teleported again on every tick while she walks back
        // in.
        if (now - lastFlattenSafeMoveTick < 10) return;

        CompanionEntity companion = PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion() : null;
        if (companion == null) return;

        int novaX = companion.method_24515().method_10263();
        int novaZ = companion.method_24515().method_10260();
        int novaY = companion.method_24515().method_10264();

        boolean insideX = novaX >= flattenMinX - 1 && novaX <= flattenMaxX + 1;
        boolean insideZ = novaZ >= flattenMinZ - 1 && novaZ <= flattenMaxZ + 1;
        // Nova is "in the way" when she is anywhere within the vertical bounds the flatten
        // might visit — not just exactly at flattenTargetY — since standing on blocks being
        // cleared would block their removal.
        boolean insideY = novaY >= flattenTargetY - 1 && novaY <= flattenMaxY + 1;

        if (!insideX || !insideZ || !insideY) {
            return;
        }

        double safeX, safeZ;
        if (mc.field_1724 != null) {
            // Move her outside the area on the player's side
            double px = mc.field_1724.method_23317();
            double pz = mc.field_1724.method_23321();
            double cx = (flattenMinX + flattenMaxX) / 2.0;
            double cz = (flattenMinZ + flattenMaxZ) / 2.0;
            double dx = px - cx;
            double dz = pz - cz;
            double len = Math.sqrt(dx * dx + dz * dz);
            // When the player is within 1 block of the area centre horizontally, the direction is
            // too small to normalise, so it falls back to +Z.
            if (len < 1.0) { dx = 0; dz = 1; len = 1; }

            // Each half-extent gets a 4-block margin. For X bounds [0,10] the centre is 5 and
            // halfW is 9, so a player due east gives safeX = 14, which is 4 blocks past maxX.
            double halfW = (flattenMaxX - flattenMinX) / 2.0 + 4;
            double halfD = (flattenMaxZ - flattenMinZ) / 2.0 + 4;

            double scale = Math.min(halfW / Math.abs(dx), halfD / Math.abs(dz));
            safeX = cx + dx * scale;
            safeZ = cz + dz * scale;
        } else {
            // With no player, she is placed at the centre X, 4 blocks past maxZ.
            safeX = (flattenMinX + flattenMaxX) / 2.0;
            safeZ = flattenMaxZ + 4;
        }

        // Find the ground Y so Nova lands on the surface.
        // If it lies more than 3 blocks below the build pad, fall back to the player's
        // current position rather than dropping Nova into a deep hole.
        double safeY = NovaWorldUtils.findGroundY(mc.field_1687,
            new class_2338((int) safeX, flattenTargetY, (int) safeZ));
        // A ground Y more than 3 below the pad counts as a hole. For target 64, any ground from 1
        // to 60 triggers the fallback to the player.
        boolean inHole = safeY > 0 && safeY < flattenTargetY - 3;
        if (inHole && mc.field_1724 != null) {
            class_2338 playerPos = mc.field_1724.method_24515();
            if (NovaLogger.isDebugEnabled()) {
                ctx.debugLog("FLATTEN_SAFE_MOVE: Initial safe pos (" + (int) safeX + "," + (int) safeY + "," + (int) safeZ +
                             ") would put Nova " + (flattenTargetY - (int) safeY) +
                             " blocks below the build pad — falling back to player position");
            }
            safeX = playerPos.method_10263() + 1.5;
            safeZ = playerPos.method_10260() + 0.5;
            safeY = playerPos.method_10264();
        } else if (safeY <= 0) {
            // A ground Y of 0 or below is taken as no ground found, so she is placed at the pad
            // level instead.
            safeY = flattenTargetY;
        }

        // The 0.5 offset is added to whichever safe X and Z were chosen, including the player
        // fallback.
        companion.method_5814(safeX + 0.5, safeY, safeZ + 0.5);
        lastFlattenSafeMoveTick = now;

        if (NovaLogger.isDebugEnabled()) {
            ctx.debugLog("FLATTEN_SAFE_MOVE: Moved Nova out of flatten zone to " +
                         (int) safeX + "," + (int) safeY + "," + (int) safeZ);
        }
    }

    /**
     * Check if a block should be preserved during flatten (crafting tables, furnaces, chests, workstations).
     * These blocks should never be removed during terrain flattening.
     */
    boolean isFlattenProtected(class_2680 bs) {
        // Protection mixes identity and type checks with substring tests on the registry path. Any
        // path containing "anvil", "_bed", "_door" and the like is kept, whatever its variant.
        class_2248 b = bs.method_26204();
        String name = class_7923.field_41175.method_10221(b).method_12832();
        return b == class_2246.field_9980
            || b instanceof class_2363
            || name.contains("smoker") || name.contains("blast_furnace")
            || b instanceof class_2281
            || b instanceof class_3708
            || name.contains("trapped_chest")
            || b == class_2246.field_10485
            || name.contains("anvil")
            || b == class_2246.field_10333
            || name.contains("_bed")
            || name.contains("_door");
    }

    /**
     * Flatten the area around the player before building
     * Used for floor structures and any building that needs a flat base
     *
     * Removes blocks from TOP to BOTTOM layer-by-layer, so blocks always have
     * space above them when broken; gaps are filled afterwards in phase 2.
     *
     * @param depth Size in forward direction (X or Z)
     * @param width Size in side direction (X or Z)
     */
    public void flattenArea(class_310 mc, int depth, int width, int facingDir) {
        // A player is required because its position supplies both the centre and the target Y.
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }

        // Enforce maximum dimensions
        depth = Math.max(1, Math.min(depth, FLATTEN_MAX_DIMENSION));
        width = Math.max(1, Math.min(width, FLATTEN_MAX_DIMENSION));

        // Store for advancing to the next section
        flattenLastDepth = depth;
        // These values are kept only so flattenNextSection can place the following section.
        flattenLastWidth = width;
        flattenLastFacingDir = facingDir;

        // Capture FIXED flatten center at start (PLAYER's position)
        // This never changes even as Nova digs and walks around
        class_2338 playerPos = mc.field_1724.method_24515();
        flattenCenterX = playerPos.method_10263();  // Start AT player's position (center)
        flattenCenterZ = playerPos.method_10260();
        flattenLastCenterX = flattenCenterX;
        flattenLastCenterZ = flattenCenterZ;

        // Target Y = player's level (where they're standing)
        flattenTargetY = playerPos.method_10264();

        // Build area centered at player position
        int halfDepth = depth / 2;
        int halfWidth = width / 2;

        // Calculate bounds based on facing direction (horizontal only)
        if (facingDir == 0 || facingDir == 2) {  // North or South
            flattenMinX = flattenCenterX - halfWidth;
            flattenMaxX = flattenCenterX + halfWidth;
            flattenMinZ = flattenCenterZ - halfDepth;
            flattenMaxZ = flattenCenterZ + halfDepth;
        } else {  // East or West
            flattenMinX = flattenCenterX - halfDepth;
            flattenMaxX = flattenCenterX + halfDepth;
            flattenMinZ = flattenCenterZ - halfWidth;
            flattenMaxZ = flattenCenterZ + halfWidth;
        }

        // Capture starting Y for vertical sweep (sweeps from here down to target Y)
        flattenMaxY = flattenTargetY + FLATTEN_MAX_HEIGHT;
        flattenCurrentY = flattenMaxY;

        // Start phase 0: top-down vertical sweep, then (phase 1) overhang cleanup, then (phase 2) gap-fill
        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;
        flattenIsDigHole = false;

        // Enable item pickup for the drops
        tasks.enablePickupMode(null);

        // facingDir must be 0..3, because any other value indexes past this array and throws.
        String dirName = new String[]{"North", "East", "South", "West"}[facingDir];
        if (NovaLogger.isDebugEnabled()) {ctx.debugLog(
            "FLATTEN: Starting " + depth + "x" + width + " facing=" + dirName +
            " bounds X[" + flattenMinX + "," + flattenMaxX + "] Z[" + flattenMinZ + "," + flattenMaxZ + "]" +
            " Y[" + (flattenTargetY+1) + ".." + flattenMaxY + "]"
        );}
        ctx.debugLog("FLATTEN: True leveling — remove hills + fill valleys with dirt");
    }

    /**
     * Flatten using the build origin as the center — ensures the entire building footprint
     * is covered regardless of player position.
     *
     * @param depth Area depth (X or Z based on facingDir)
     * @param width Area width (the perpendicular dimension)
     * @param facingDir Building facing direction (0=N, 1=E, 2=S, 3=W)
     * @param originX Build origin X (used as flatten center)
     * @param originZ Build origin Z (used as flatten center)
     * @param originY Build origin Y (ground level)
     */
    public void flattenAreaAtOrigin(class_310 mc, int depth, int width, int facingDir,
            int originX, int originZ, int originY) {
        // Only the world is needed here, since centre and target come from the arguments rather
        // than the player.
        if (mc.field_1687 == null) {
            return;
        }

        depth = Math.max(1, Math.min(depth, FLATTEN_MAX_DIMENSION));
        width = Math.max(1, Math.min(width, FLATTEN_MAX_DIMENSION));

        flattenLastDepth = depth;
        flattenLastWidth = width;
        flattenLastFacingDir = facingDir;

        // Build origin IS the flatten center — guarantees footprint coverage
        flattenCenterX = originX;
        flattenCenterZ = originZ;
        flattenLastCenterX = flattenCenterX;
        flattenLastCenterZ = flattenCenterZ;

        // The lowest cleared layer is the one above the ground, which phase 2 fills.
        flattenTargetY = originY + 1;

        int halfDepth = depth / 2;
        int halfWidth = width / 2;

        if (facingDir == 0 || facingDir == 2) {  // North or South
            flattenMinX = flattenCenterX - halfWidth;
            flattenMaxX = flattenCenterX + halfWidth;
            flattenMinZ = flattenCenterZ - halfDepth;
            flattenMaxZ = flattenCenterZ + halfDepth;
        } else {  // East or West
            flattenMinX = flattenCenterX - halfDepth;
            flattenMaxX = flattenCenterX + halfDepth;
            flattenMinZ = flattenCenterZ - halfWidth;
            flattenMaxZ = flattenCenterZ + halfWidth;
        }

        flattenMaxY = flattenTargetY + FLATTEN_MAX_HEIGHT;
        flattenCurrentY = flattenMaxY;

        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;
        flattenIsDigHole = false;

        tasks.enablePickupMode(null);

        String dirName = new String[]{"North", "East", "South", "West"}[facingDir];
        if (NovaLogger.isDebugEnabled()) {
            ctx.debugLog("FLATTEN: Starting " + depth + "x" + width +
                " at build origin (" + originX + "," + originZ + ",Y=" + originY + ")" +
                " facing=" + dirName +
                " bounds X[" + flattenMinX + "," + flattenMaxX + "] Z[" + flattenMinZ + "," + flattenMaxZ + "]" +
                " Y[" + (flattenTargetY + 1) + ".." + flattenMaxY + "]");
        }
        ctx.debugLog("FLATTEN: Leveling at build origin — remove hills + fill valleys");
    }

    /**
     * Start hole digging — excavates from topY down to bottomY using the normal flatten engine.
     * The bounds are explicit (not player-relative) so the hole is placed at the given coords.
     * Phase 2 (gap fill) is disabled via flattenIsDigHole — this is a pure excavator, not a leveler.
     */
    public void startFlatten(int minX, int maxX, int minZ, int maxZ, int topY, int bottomY) {
        // The bounds are used as given, inclusive, with no clamping. flattenLast* is not touched,
        // so a following flattenNextSection uses the previous flatten's values or the field
        // defaults.
        flattenMinX = minX;
        flattenMaxX = maxX;
        flattenMinZ = minZ;
        flattenMaxZ = maxZ;
        // Because phase 0 runs down to and including flattenTargetY, the bottomY layer is
        // excavated as well. If topY is below bottomY, phase 0 ends on its first tick.
        flattenCurrentY = topY;
        flattenTargetY = bottomY;
        flattenMaxY = topY;
        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;
        flattenIsDigHole = true; // Skip gap-fill phase 2 — this is a dig, not flatten
        tasks.enablePickupMode(null);

        if (NovaLogger.isDebugEnabled()) {
            ctx.debugLog("DIG_HOLE: Starting excavation bounds X[" + minX + "," + maxX + "] Z[" + minZ + "," + maxZ + "] Y[" + bottomY + ".." + topY + "]");
        }
    }

    /**
     * Advance to next flatten section (reuses current area parameters)
     * Calculates new center based on facing direction after previous section completes
     * MUST be called AFTER flattenArea() has initialized all the flatten variables!
     */
    public void flattenNextSection(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }

        // Calculate new center based on facing direction (advance by depth)
        // Use flattenLastCenter (previous section's center) not current flattenCenter
        int newCX = flattenLastCenterX;
        int newCZ = flattenLastCenterZ;
        switch (flattenLastFacingDir) {
            case 0 -> newCZ -= flattenLastDepth; // North: -Z
            case 1 -> newCX += flattenLastDepth; // East: +X
            case 2 -> newCZ += flattenLastDepth; // South: +Z
            case 3 -> newCX -= flattenLastDepth; // West: -X
            default -> { }
        }
        flattenLastCenterX = newCX;
        flattenLastCenterZ = newCZ;

        // Apply new center to bounds calculation
        flattenCenterX = newCX;
        flattenCenterZ = newCZ;

        // Update target Y to current player level (after digging)
        flattenTargetY = mc.field_1724.method_24515().method_10264();

        // Build area around new center
        int halfDepth = flattenLastDepth / 2;
        int halfWidth = flattenLastWidth / 2;

        // Calculate bounds based on facing direction (horizontal only)
        if (flattenLastFacingDir == 0 || flattenLastFacingDir == 2) {  // North or South
            flattenMinX = flattenCenterX - halfWidth;
            flattenMaxX = flattenCenterX + halfWidth;
            flattenMinZ = flattenCenterZ - halfDepth;
            flattenMaxZ = flattenCenterZ + halfDepth;
        } else {  // East or West
            flattenMinX = flattenCenterX - halfDepth;
            flattenMaxX = flattenCenterX + halfDepth;
            flattenMinZ = flattenCenterZ - halfWidth;
            flattenMaxZ = flattenCenterZ + halfWidth;
        }

        // Recalculate Y values for this new section
        flattenMaxY = flattenTargetY + FLATTEN_MAX_HEIGHT;
        flattenCurrentY = flattenMaxY;

        // Reset all phase tracking for a complete fresh start for this section
        flattenPhase = 0;
        flattenOverhangPass = 0;
        flattenBlocksRemoved = 0;
        flattenOverhangsRemoved = 0;
        flattenBlocksFilled = 0;
        flattenActive = true;

        if (NovaLogger.isDebugEnabled()) {ctx.debugLog(
            "FLATTEN_NEXT: Section at center=" + newCX + "," + newCZ +
            " (advanced " + flattenLastDepth + " blocks in dir=" + flattenLastFacingDir + ")"
        );}
    }

    /**
     * Tick flattening - removes blocks down to the target level layer by layer,
     * sweeps floating overhangs, then fills gaps at the target level.
     */
    public void tickFlatten(class_310 mc) {
        if (!flattenActive || mc.field_1687 == null) {
            return;
        }

        CompanionInventory inventory = ctx.getInventory();

        // The safety move runs before the inventory wait, so she is still moved out while blocks
        // are held back.
        ensureNovaSafeFromFlattenArea(mc);

        // Check if inventory is COMPLETELY full before removing more blocks
        // Only wait if we have absolutely no slots available
        if (flattenPhase < 2) {  // Only check during removal phases, gap-filling consumes items
            // Only the removal phases wait for a free slot. Phase 2 takes items out of the
            // inventory instead of adding them.
            int emptySlots = inventory.getEmptySlotCount();

            // Only wait if we absolutely have no room at all
            if (emptySlots <= 0) {
                if (!tasks.getItemCollectionSystem().isPickupMode()) {
                    tasks.enablePickupMode(null);
                }

                // NO TIMEOUT - Nova waits until inventory has space
                return;
            }
        }

        if (flattenPhase == 0) {
            // PHASE 0: Top-down layer-by-layer removal from flattenMaxY down to target Y
            if (flattenCurrentY < flattenTargetY) {
                int areaW = flattenMaxX - flattenMinX + 1;
                int areaD = flattenMaxZ - flattenMinZ + 1;
                if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Phase 0 done — removed " + flattenBlocksRemoved + " blocks in " + areaW + "x" + areaD + " area");}
                flattenPhase = 1;
                flattenOverhangPass = 0;
                flattenCurrentY = flattenTargetY + 1;
                return;
            }

            int y = flattenCurrentY;
            int layerRemoved = 0;
            // Multiplayer breaks one block per tick, singleplayer up to 50
            boolean isMultiplayer = !TaskExecutor.isSingleplayer();
            // The budget counts broken blocks, not scanned positions, so air and skipped blocks
            // cost nothing.
            int tickBudget = isMultiplayer ? 1 : 50;

            // When the budget runs out mid-layer, the same layer is rescanned from minX next tick.
            // Blocks already broken are air by then and are passed over.
            for (int x = flattenMinX; x <= flattenMaxX && tickBudget > 0; x++) {
                for (int z = flattenMinZ; z <= flattenMaxZ && tickBudget > 0; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    class_2680 bs = mc.field_1687.method_8320(pos);
                    if (bs.method_26215()) continue;
                    class_2248 block = bs.method_26204();
                    // Skip water, bedrock and lava
                    if (block == class_2246.field_10382 || block == class_2246.field_9987
                            || block == class_2246.field_10164) continue;
                    // Leave blocks standing on water or lava
                    class_2248 below = mc.field_1687.method_8320(pos.method_10074()).method_26204();
                    if (below == class_2246.field_10382 || below == class_2246.field_10164) continue;
                    // Skip workstations and containers (crafting tables, furnaces, chests, stations)
                    if (isFlattenProtected(bs)) {
                        if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Skipping protected block " + class_7923.field_41175.method_10221(block).method_12832() + " at " + pos.method_23854());}
                        continue;
                    }
                    tasks.systemBreakBlockServerSide(mc, pos);
                    layerRemoved++;
                    flattenBlocksRemoved++;
                    tickBudget--;
                }
            }

            if (layerRemoved > 0 && NovaLogger.isDebugEnabled()) {
                ctx.debugLog("FLATTEN: Layer Y=" + y + " — removed " + layerRemoved + " blocks");
            }
            // Layer fully scanned within budget — move down one level
            if (tickBudget > 0) {
                // If the last break used the final budget unit, the layer is not lowered, so it
                // gets one more full scan next tick.
                flattenCurrentY--;
            }

        } else if (flattenPhase == 1) {
            // =====================================================================
            // PHASE 1: OVERHANG SWEEP — Remove floating terrain blocks
            // =====================================================================
            // Runs UNCONDITIONALLY after phase 0 completes.
            // Sweep area is ±3 blocks beyond the flatten bounds, from just above
            // target Y up to 3 blocks above the phase 0 sweep height.
            // Repeats until a pass finds nothing or 10 passes have run.
            // =====================================================================
            int ox1 = flattenMinX - 3, ox2 = flattenMaxX + 3;
            int oz1 = flattenMinZ - 3, oz2 = flattenMaxZ + 3;
            boolean foundFloating = false;
            // The pass counter rises before the scan, so a pass cut short by the budget still
            // counts toward the 10-pass cap.
            flattenOverhangPass++;

            int overhangBudget = 100; // Blocks per tick
            for (int x = ox1; x <= ox2 && overhangBudget > 0; x++) {
                for (int z = oz1; z <= oz2 && overhangBudget > 0; z++) {
                    // Each column is scanned bottom-up, so a block broken low in a column leaves
                    // air under the block above it.
                    for (int y = flattenTargetY + 1; y <= flattenTargetY + FLATTEN_MAX_HEIGHT + 3; y++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 bs = mc.field_1687.method_8320(pos);
                        if (!bs.method_26215()) {
                            class_2248 b = bs.method_26204();
                            // Skip bedrock, water and protected blocks, and trees/vines
                            if (b == class_2246.field_9987 || b == class_2246.field_10382 || isFlattenProtected(bs)) continue;
                            String bid = class_7923.field_41175.method_10221(b).method_12832();
                            if (bid.contains("leaves") || bid.contains("log") || bid.contains("vine")) continue;
                            // Block with air below is floating
                            class_2680 below = mc.field_1687.method_8320(pos.method_10074());
                            // This block type is treated like air here and again in phase 2.
                            if (below.method_26215() || below.method_26204() == class_2246.field_10543) {
                                ctx.systemBreakBlock(mc, pos);
                                flattenOverhangsRemoved++;
                                foundFloating = true;
                                overhangBudget--;
                            }
                        }
                    }
                }
            }
            // Returning here skips the completion check. The next tick begins a new pass from the
            // first column.
            if (overhangBudget <= 0) return; // Budget exhausted, come back next tick.
            // Keep sweeping while blocks are found (terrain drops reveal new overhangs), max 10 passes
            if (!foundFloating || flattenOverhangPass >= 10) {
                if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Phase 1 done — removed " + flattenOverhangsRemoved + " overhangs in " + flattenOverhangPass + " passes");}
                flattenPhase = 2;
                flattenBlocksFilled = 0;

                // A dig ends here without a telemetry record, and only signals natural task
                // completion.
                if (flattenIsDigHole) {
                    // Dig hole mode: skip gap-fill — we're excavating, not leveling
                    if (NovaLogger.isDebugEnabled()) {ctx.debugLog("DIG_HOLE: Complete — " + flattenBlocksRemoved + " blocks removed (no gap-fill)");}
                    flattenActive = false;
                    flattenIsDigHole = false;
                    setFlattenActive(false);
                    ctx.setTaskCompletedNaturally(true);
                    return;
                }

                if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Starting phase 2 — filling gaps at Y=" + (flattenTargetY - 1));}
            }

        } else if (flattenPhase == 2) {
            // =====================================================================
            // PHASE 2: GAP FILLING at ground level (Y=flattenTargetY-1)
            // =====================================================================
            // Air just below target Y is filled only when solid ground exists within 3 blocks
            // below it. Creative / exact-copy builds fill for free; otherwise dirt or
            // cobblestone is taken from the inventory.
            // Budget: 100 blocks/tick.
            int fillBudget = 100;
            boolean filled = false;

            for (int x = flattenMinX; x <= flattenMaxX && fillBudget > 0; x++) {
                for (int z = flattenMinZ; z <= flattenMaxZ && fillBudget > 0; z++) {
                    // Only the layer below the target is filled, and the layers above are left as air.
                    class_2338 pos = new class_2338(x, flattenTargetY - 1, z);
                    class_2680 bs = mc.field_1687.method_8320(pos);
                    if (!bs.method_26215() && bs.method_26204() != class_2246.field_10543) continue;

                    boolean hasFoundation = false;
                    // The foundation search looks at most 3 blocks down. For target 64 it fills 63
                    // and checks 62, 61 and 60, so a deeper drop is left unfilled. Water below does not count
                    // as ground.
                    for (int dy = 1; dy <= 3; dy++) {
                        class_2680 belowState = mc.field_1687.method_8320(pos.method_10087(dy));
                        if (!belowState.method_26215() && belowState.method_26204() != class_2246.field_10543
                                && belowState.method_26204() != class_2246.field_10382) {
                            hasFoundation = true;
                            break;
                        }
                    }
                    if (!hasFoundation) continue;

                    boolean isCreative = parent.isBlueprintExactCopy() || parent.isCreativeMode();
                    class_2248 fillBlock;
                    String removeKeyword;
                    if (isCreative) {
                        fillBlock = class_2246.field_10219;
                        removeKeyword = null;
                    } else {
                        // Dirt is preferred, and cobblestone is used only when the inventory has
                        // no dirt at all.
                        boolean hasDirt = inventory.countByKeyword("dirt") > 0;
                        boolean hasCobble = !hasDirt && inventory.countByKeyword("cobblestone") > 0;
                        // With no fill material the position is skipped rather than waited on. The
                        // phase can therefore finish with gaps still open.
                        if (!hasDirt && !hasCobble) continue;
                        fillBlock = hasDirt ? class_2246.field_10219 : class_2246.field_10445;
                        removeKeyword = hasDirt ? "dirt" : "cobblestone";
                    }

                    final class_2338 fPos = pos;
                    final class_2248 fBlock = fillBlock;
                    boolean executed = TaskExecutor.serverExecute(mc, () -> {
                        class_3218 sw = TaskExecutor.getServerWorld(mc);
                        if (sw != null) sw.method_8501(fPos, fBlock.method_9564());
                    });
                    // Items are removed only when the server call reports it ran. Creative and
                    // exact-copy builds consume nothing.
                    if (executed) {
                        if (removeKeyword != null) inventory.removeByKeyword(removeKeyword, 1);
                        flattenBlocksFilled++;
                        fillBudget--;
                        filled = true;
                    }
                }
            }
            if (filled && NovaLogger.isDebugEnabled()) {
                ctx.debugLog("FLATTEN: Phase 2 — filled " + flattenBlocksFilled + " gaps so far");
            }
            // Phase 2 ends after one scan that does not exhaust the budget. Positions filled
            // earlier are solid by then and are passed over.
            if (fillBudget <= 0) return; // Continue filling next tick

            // Done: blocks removed and gaps filled
            if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Complete — removed " + (flattenBlocksRemoved + flattenOverhangsRemoved) + " blocks, filled " + flattenBlocksFilled + " gaps");}
            TelemetryManager.recordTaskResult("flatten", "completed", (flattenBlocksRemoved + flattenOverhangsRemoved) + " removed, " + flattenBlocksFilled + " filled");
            flattenActive = false;

            // Re-enable proximity pickup
            tasks.enablePickupMode(null);
        }
    }

    public boolean isFlattenActive() {
        return flattenActive;
    }

    /**
     * Cancel an in-progress flatten operation.
     * Logs telemetry and stops the flatten.
     */
    public void cancelFlatten() {
        // Telemetry is recorded only while a flatten is active, so repeated cancels do nothing.
        if (flattenActive) {
            TelemetryManager.recordTaskResult("flatten", "abandoned",
                (flattenBlocksRemoved + flattenOverhangsRemoved) + " removed, " + flattenBlocksFilled + " filled");
            if (NovaLogger.isDebugEnabled()) {ctx.debugLog("FLATTEN: Cancelled — removed " + (flattenBlocksRemoved + flattenOverhangsRemoved) + " blocks so far");}
            flattenActive = false;
        }
    }

    /**
     * Set flatten active state directly.
     */
    public void setFlattenActive(boolean active) {
        // This sets the flag without any telemetry or counter reset.
        this.flattenActive = active;
    }
}
