/*
 * Detects an enclosed room around the companion or player, picks air spots on its floor, walls,
 * ceiling and table tops for a chosen style, then places one block per tick and can later remove
 * what it placed. Callers start a run with startDecoration or startRemoveDecorations and then call
 * tickDecoration repeatedly. Each call advances a phase counter: room detection (0), spot scanning
 * (1), one target per call (2), then a completion report (3). detectRoomBoundaries fills four
 * position sets that scanRoomForDecorations reads into parallel target and type lists, which phase
 * 2 walks by index. Each placement is appended to a capped history that remove mode replays.
 */
package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Decoration system — places/removes blocks to decorate rooms.
 *
 * Handles: carpets, lanterns, candles, paintings, banners,
 * bookshelves, flower pots — in cozy, medieval, or modern styles.
 */
public class DecorationSystem {

    /**
     * Executor that owns this system; it supplies the context and, during removal, is used to
     * reach getDecorationSystem().isDecorationBlock.
     */
    private final TaskExecutor tasks;
    /**
     * Context read once from the executor in the constructor; mode changes and companion movement
     * go through it.
     */
    private final NovaContext ctx;

    /**
     * Set by a start call and cleared when phase 0 or 1 finds nothing, when phase 3 finishes, or
     * by stopDecoration; tickDecoration returns at once while it is false.
     */
    private boolean decorationActive = false;
    /**
     * Phase read by tickDecoration: 0 detects the room, 1 scans spots, 2 handles one target per
     * call, 3 reports and resets. Remove mode starts directly at 2.
     */
    private int decorationPhase = 0;
    /**
     * Reset on each start and incremented once per active tick.
     */
    private int decorationTick = 0;
    /**
     * Positions for phase 2, kept index-aligned with decorationTypes so entry i of each list
     * describes the same job; any change must touch both lists together.
     */
    private List<net.minecraft.class_2338> decorationTargets = new ArrayList<>();
    /**
     * Type names aligned with decorationTargets; in remove mode every entry is "remove".
     */
    private List<String> decorationTypes = new ArrayList<>();
    /**
     * Next index phase 2 will take from decorationTargets; it is stepped back when the companion
     * first has to walk to the target.
     */
    private int decorationIndex = 0;
    /**
     * Counts targets handed to the place or remove step, not blocks the server step actually
     * changed; it drives the status text, the final messages and the telemetry result.
     */
    private int decorationPlaced = 0;
    /**
     * Style name passed to getStylePalette; startDecoration maps null to "cozy", so it is not null
     * when scanning.
     */
    private String decorationStyle = "cozy";
    /**
     * Chooses removal over placement in phase 2 and triggers history clearing in phase 3.
     */
    private boolean decorationRemoveMode = false;

    // Room detection state
    private Set<net.minecraft.class_2338> roomFloorPositions = new HashSet<>();
    /**
     * Air positions inside the room with a solid block beside them at the same height, filled by
     * the wall branch of the flood-fill.
     */
    private Set<net.minecraft.class_2338> roomWallPositions = new HashSet<>();
    /**
     * Air positions one below the ceiling level that sit directly under a solid ceiling block.
     */
    private Set<net.minecraft.class_2338> roomCeilingPositions = new HashSet<>();
    /**
     * Air positions directly above a block accepted by isTableLikeSurface.
     */
    private Set<net.minecraft.class_2338> roomTablePositions = new HashSet<>();
    /**
     * Floor and ceiling levels from the last detectRoomBoundaries call; in this class they appear
     * only in the phase 0 log.
     */
    private int roomMinY = 0, roomMaxY = 0;

    // Decoration history for undo
    private final List<net.minecraft.class_2338> decorationHistory = new ArrayList<>();
    /**
     * Block state read at each history position just before placement, index-aligned with
     * decorationHistory; both lists are always trimmed and cleared together.
     */
    private final List<net.minecraft.class_2680> decorationHistoryOld = new ArrayList<>();
    /**
     * Once the history holds this many entries, each new placement first drops the oldest pair, so
     * the oldest placements stop being undoable.
     */
    private static final int DECORATION_HISTORY_CAP = 500;

    /**
     * The context is read from the executor here, so the executor must already provide it when
     * this system is built.
     */
    public DecorationSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    /**
     * Lets callers check whether tickDecoration still has work to do.
     */
    public boolean isDecorationActive() { return decorationActive; }

    /**
     * Starts a run with the "cozy" style.
     */
    public void startDecoration(class_310 mc) {
        startDecoration(mc, "cozy");
    }

    /**
     * Resets all run state and room sets and switches the companion mode to following; the
     * "remove" style is routed to startRemoveDecorations instead. Returns with no change if
     * mc.field_1724 or mc.field_1687 is null.
     */
    public void startDecoration(class_310 mc, String style) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        if ("remove".equals(style)) {
            startRemoveDecorations(mc);
            return;
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Starting decoration mode — style=" + style);
        decorationActive = true;
        decorationRemoveMode = false;
        decorationPhase = 0;
        decorationTick = 0;
        decorationIndex = 0;
        decorationPlaced = 0;
        // No validation happens here, unlike setDecorationStyle; names other than "medieval" or
        // "modern" fall to the default palette in getStylePalette.
        decorationStyle = (style != null) ? style : "cozy";
        decorationTargets.clear();
        decorationTypes.clear();
        roomFloorPositions.clear();
        roomWallPositions.clear();
        roomCeilingPositions.clear();
        roomTablePositions.clear();
        ctx.setMode(BehaviorMode.FOLLOWING);
    }

    /** Set decoration style. Unknown styles are ignored. */
    public void setDecorationStyle(String style) {
        // Only the three named styles are accepted; null or any other name leaves the current
        // style unchanged without a message.
        if (style != null && (style.equals("cozy") || style.equals("medieval") || style.equals("modern"))) {
            decorationStyle = style;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Style set to '" + style + "'");
        }
    }

    /** Start removing previously placed decorations using the decoration history. */
    public void startRemoveDecorations(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // With nothing recorded, the run is not started: a spoken HUD message is shown and all
        // state stays as it was.
        if (decorationHistory.isEmpty()) {
            NovaLogger.debugLog("DECORATE: No decorations to remove — history is empty");
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage("I haven't placed any decorations to remove!",
                    HudMessageManager.MessageType.SPOKEN);
            }
            return;
        }
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Starting remove mode — " + decorationHistory.size() + " blocks to undo");
        decorationActive = true;
        decorationRemoveMode = true;
        decorationPhase = 2; // Skip room detection and scanning — go straight to removal
        decorationTick = 0;
        decorationIndex = 0;
        decorationPlaced = 0;
        // Targets are a fresh copy of the history, so the walk works on a fixed list while the
        // history itself stays intact until phase 3.
        decorationTargets = new ArrayList<>(decorationHistory);
        decorationTypes.clear();
        // One "remove" entry per target keeps decorationTypes the same length as
        // decorationTargets, which phase 2 reads with the same index.
        for (int i = 0; i < decorationTargets.size(); i++) {
            decorationTypes.add("remove");
        }
        ctx.setMode(BehaviorMode.FOLLOWING);
    }

    /**
     * Ends a run at once and clears targets and room sets but keeps the decoration history, so a
     * later remove run can still undo earlier placements. decorationRemoveMode is left as it was
     * until the next start call resets it.
     */
    public void stopDecoration() {
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Stopped — placed " + decorationPlaced + " decorations");
        decorationActive = false;
        decorationPhase = 0;
        decorationTargets.clear();
        decorationTypes.clear();
        roomFloorPositions.clear();
        roomWallPositions.clear();
        roomCeilingPositions.clear();
        roomTablePositions.clear();
    }

    /**
     * Advances the run by one step per call. The companion may be null; then phases 0 and 1 centre
     * on mc.field_1724 and phase 2 acts without walking.
     */
    public void tickDecoration(class_310 mc, CompanionEntity companion) {
        if (!decorationActive || mc.field_1687 == null) return;
        decorationTick++;

        switch (decorationPhase) {
            case 0: {
                // Phase 0: Scan for room boundaries
                NovaLogger.debugLog("DECORATE: Phase 0 — detecting room boundaries");
                // Detection centres on the companion's position when there is one, otherwise on
                // mc.field_1724's.
                class_2338 center = companion != null ? companion.method_24515() : mc.field_1724.method_24515();
                detectRoomBoundaries(mc, center);

                // An empty floor set means the flood-fill found no floor column, so the run ends
                // here without touching the world and without telemetry.
                if (roomFloorPositions.isEmpty()) {
                    NovaLogger.debugLog("DECORATE: Could not detect a room — no floor found");
                    if (mc.field_1724 != null) {
                        com.priviza.render.HudMessageManager.addHudMessage(
                            "I can't find an enclosed room here. I need walls and a floor!",
                            com.priviza.render.HudMessageManager.MessageType.STATUS);
                    }
                    decorationActive = false;
                    return;
                }

                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Room detected — floor=" + roomFloorPositions.size()
                    + " walls=" + roomWallPositions.size() + " ceiling=" + roomCeilingPositions.size()
                    + " tables=" + roomTablePositions.size() + " yRange=" + roomMinY + "-" + roomMaxY);
                if (mc.field_1724 != null) {
                    com.priviza.render.HudMessageManager.addHudMessage(
                        "Found a room! Scanning for decoration spots...",
                        com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                }
                // Scanning runs on the next call, so detection and scanning each take a tick of
                // their own.
                decorationPhase = 1;
                break;
            }
            case 1: {
                // Phase 1: Scan for decoration spots based on style
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Phase 1 — scanning for decoration spots (style=" + decorationStyle + ")");
                class_2338 center = companion != null ? companion.method_24515() : mc.field_1724.method_24515();
                // Uses the sets filled in phase 0 together with the current centre; the centre may
                // have moved since then, and floor spots close to it are skipped.
                scanRoomForDecorations(mc, center);

                if (decorationTargets.isEmpty()) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: No decoration spots found for style '" + decorationStyle + "'");
                    if (mc.field_1724 != null) {
                        com.priviza.render.HudMessageManager.addHudMessage(
                            "I can't find good spots to decorate with the '" + decorationStyle + "' style!",
                            com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                    }
                    // Ending here also leaves no telemetry record, since only phase 3 reports one.
                    decorationActive = false;
                    return;
                }

                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Found " + decorationTargets.size() + " decoration spots");
                if (mc.field_1724 != null) {
                    com.priviza.render.HudMessageManager.addHudMessage(
                        "Found " + decorationTargets.size() + " spots! Decorating " + decorationStyle + " style...",
                        com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                }
                // From here each call handles one target, so a run of twelve targets takes at
                // least twelve more calls plus one for completion.
                decorationPhase = 2;
                break;
            }
            case 2: {
                // Phase 2: Place or remove decorations (one per tick)
                if (decorationIndex >= decorationTargets.size()) {
                    // Reaching the end only switches phase; the completion report is made on the
                    // following call.
                    decorationPhase = 3;
                    break;
                }
                // The type is read with the same index, which relies on the two lists staying
                // aligned.
                class_2338 pos = decorationTargets.get(decorationIndex);
                String type = decorationTypes.get(decorationIndex);
                decorationIndex++;

                // Move companion to position
                if (companion != null) {
                    // The companion has to be within 4 blocks of the target, measured horizontally,
                    // before anything is placed or removed there.
                    net.minecraft.class_243 targetCenter = net.minecraft.class_243.method_24953(pos);
                    // Only horizontal offsets count, so height differences are ignored. Example:
                    // companion at x=10, z=10 and target point x=14.5, z=13.5 give hypot(4.5, 3.5)
                    // ≈ 5.70, above 4, so the companion is sent toward it and the index is stepped
                    // back.
                    double dist = Math.hypot(companion.getPos().field_1352 - targetCenter.field_1352,
                        companion.getPos().field_1350 - targetCenter.field_1350);
                    if (dist > 4.0) {
                        // The move is issued again on every tick while the companion stays farther
                        // than 4, with a speed argument of 0.25.
                        ctx.systemMoveTo(companion, net.minecraft.class_243.method_24953(pos), 0.25f, mc.field_1687);
                        decorationIndex--; // Retry this position
                        break;
                    }
                }

                if (decorationRemoveMode) {
                    removeDecorationBlock(mc, pos);
                } else {
                    placeDecorationBlock(mc, pos, type);
                }
                // Incremented even when the server step later skips the block, so the totals count
                // attempts.
                decorationPlaced++;
                String action = decorationRemoveMode ? "Removed" : "Placed";
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: " + action + " " + type + " at " + pos.method_23854() + " (" + decorationPlaced + "/" + decorationTargets.size() + ")");

                if (companion != null) {
                    String status = decorationRemoveMode ? "Removing... " : "Decorating... ";
                    // Shows progress as attempts over the total target count, for example
                    // "Decorating... 3/12".
                    companion.setStatusText(status + decorationPlaced + "/" + decorationTargets.size());
                }
                break;
            }
            case 3: {
                // Phase 3: Complete
                String action = decorationRemoveMode ? "removed" : "placed";
                // Completion reports, records telemetry, and resets the phase, whichever mode ran.
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Complete — " + action + " " + decorationPlaced + " decorations");
                if (mc.field_1724 != null) {
                    if (decorationRemoveMode) {
                        com.priviza.render.HudMessageManager.addHudMessage(
                            "All cleaned up! Removed " + decorationPlaced + " decorations.",
                            com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                        // Clearing both lists after a removal run means a second remove with no
                        // new placements gets the empty-history message. This clearing only
                        // happens when mc.field_1724 is present.
                        decorationHistory.clear();
                        decorationHistoryOld.clear();
                    } else {
                        com.priviza.render.HudMessageManager.addHudMessage(
                            "All done! " + decorationStyle + " style — placed " + decorationPlaced + " decorations!",
                            com.priviza.render.HudMessageManager.MessageType.SPOKEN);
                    }
                }
                // Telemetry records "failed" only when no target was attempted, otherwise
                // "completed", with the action word and count as detail.
                com.priviza.telemetry.TelemetryManager.recordTaskResult("decorate",
                    decorationPlaced > 0 ? "completed" : "failed", action + " " + decorationPlaced);
                // Phase returns to 0 so the next start begins with detection; decorationRemoveMode
                // stays as it was until then.
                decorationActive = false;
                decorationPhase = 0;
                break;
            }
        }
    }

    /**
     * Flood-fills from center to detect room boundaries — floors, walls, ceiling,
     * table surfaces for centerpiece placement.
     */
    public void detectRoomBoundaries(net.minecraft.class_310 mc, net.minecraft.class_2338 center) {
        // All four sets are rebuilt on each call, so positions from an earlier room never mix in.
        roomFloorPositions.clear();
        roomWallPositions.clear();
        roomCeilingPositions.clear();
        roomTablePositions.clear();

        // Detect floor Y level by checking below center
        int floorY = center.method_10264();
        // Checks five levels from the centre down. Example: centre y=65, air at 65 sets floorY=64,
        // then solid at 64 keeps 64 and stops. If all five are air, floorY ends at 60, one below
        // the checked range. A block that is neither solid nor air leaves floorY at its previous
        // value.
        for (int y = center.method_10264(); y > center.method_10264() - 5; y--) {
            net.minecraft.class_2338 checkPos = new net.minecraft.class_2338(center.method_10263(), y, center.method_10260());
            if (mc.field_1687.method_8320(checkPos).method_26212(mc.field_1687, checkPos)) {
                floorY = y;
                break;
            }
            if (mc.field_1687.method_8320(checkPos).method_26215()) {
                // This is air — keep looking down
                floorY = y - 1;
            }
        }

        // Detect ceiling height
        int ceilingY = floorY + 4; // default when no ceiling is found
        // Looks up to nine levels above the floor for the first solid block; with floorY=64 that
        // is 65 through 73, and if none is solid the ceiling stays at 68.
        for (int y = floorY + 1; y < floorY + 10; y++) {
            net.minecraft.class_2338 checkPos = new net.minecraft.class_2338(center.method_10263(), y, center.method_10260());
            if (mc.field_1687.method_8320(checkPos).method_26212(mc.field_1687, checkPos)) {
                ceilingY = y;
                break;
            }
        }

        roomMinY = floorY;
        roomMaxY = ceilingY;
        int roomHeight = ceilingY - floorY;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Room height detected: " + roomHeight + " (floor Y=" + floorY + ", ceiling Y=" + ceilingY + ")");

        // Flood-fill from center at floor level
        int maxRadius = 15;
        // Visited holds packed long keys from method_10063, all at the single level floorY+1; the
        // fill only spreads sideways.
        Set<Long> visited = new HashSet<>();
        java.util.Queue<net.minecraft.class_2338> queue = new java.util.LinkedList<>();
        // The fill starts one level above the detected floor, directly over the centre column.
        net.minecraft.class_2338 startPos = new net.minecraft.class_2338(center.method_10263(), floorY + 1, center.method_10260());
        queue.add(startPos);
        visited.add(startPos.method_10063());

        // Stops once 400 keys are visited, which usually binds before the radius: a 15-block
        // radius allows 31 × 31 = 961 columns. Wall neighbours count toward the 400 because each
        // neighbour is marked before its kind is checked.
        while (!queue.isEmpty() && visited.size() < 400) {
            net.minecraft.class_2338 pos = queue.poll();

            // Check radius limit
            int dx = Math.abs(pos.method_10263() - center.method_10263());
            int dz = Math.abs(pos.method_10260() - center.method_10260());
            // Positions beyond 15 in x or z from the centre are dropped without expanding, which
            // bounds the fill even in open terrain.
            if (dx > maxRadius || dz > maxRadius) continue;

            // Check if floor at this position is solid
            net.minecraft.class_2680 floorBlock = mc.field_1687.method_8320(
                new net.minecraft.class_2338(pos.method_10263(), floorY, pos.method_10260()));
            net.minecraft.class_2338 floorPos = new net.minecraft.class_2338(pos.method_10263(), floorY, pos.method_10260());
            // A column without a solid block at floorY is skipped entirely: no floor, ceiling,
            // table or wall spot is recorded there and its neighbours are not queued.
            if (!floorBlock.method_26212(mc.field_1687, floorPos)) continue;

            // Check if space at pos is air (not solid)
            net.minecraft.class_2338 airAboveFloor = new net.minecraft.class_2338(pos.method_10263(), floorY + 1, pos.method_10260());
            // Only air directly above the floor counts; the start position is examined even when
            // it is not air, since it is queued before any air check.
            if (mc.field_1687.method_8320(airAboveFloor).method_26215()) {
                roomFloorPositions.add(airAboveFloor);
            }

            // Check for ceiling at each floor position
            net.minecraft.class_2338 ceilingAir = new net.minecraft.class_2338(pos.method_10263(), ceilingY - 1, pos.method_10260());
            // Both the air block at ceilingY-1 and a solid block at ceilingY must hold in this
            // column, so columns whose local ceiling differs from the centre column's are left
            // out.
            net.minecraft.class_2338 ceilingBlock = new net.minecraft.class_2338(pos.method_10263(), ceilingY, pos.method_10260());
            if (mc.field_1687.method_8320(ceilingAir).method_26215() &&
                mc.field_1687.method_8320(ceilingBlock).method_26212(mc.field_1687, ceilingBlock)) {
                roomCeilingPositions.add(ceilingAir);
            }

            // Check for table-like blocks with air above, suitable for a centerpiece
            for (int y = floorY + 1; y < ceilingY - 1; y++) {
                // Tests heights floorY+1 through ceilingY-2. Example: floorY=64, ceilingY=68 tests
                // 65 and 66 and can record 66 or 67 as the spot above a table.
                net.minecraft.class_2338 tablePos = new net.minecraft.class_2338(pos.method_10263(), y, pos.method_10260());
                net.minecraft.class_2680 tableBlock = mc.field_1687.method_8320(tablePos);
                net.minecraft.class_2338 aboveTable = new net.minecraft.class_2338(pos.method_10263(), y + 1, pos.method_10260());
                if (mc.field_1687.method_8320(aboveTable).method_26215() && isTableLikeSurface(tableBlock)) {
                    roomTablePositions.add(aboveTable);
                }
            }

            // Check horizontal walls for wall decorations
            for (net.minecraft.class_2350 dir : net.minecraft.class_2350.class_2353.field_11062) {
                // Each direction in field_11062 is tried, and the neighbour is moved to floorY+1
                // so the fill stays on one level.
                net.minecraft.class_2338 neighbor = pos.method_10093(dir);
                net.minecraft.class_2338 neighborAtFloor = new net.minecraft.class_2338(neighbor.method_10263(), floorY + 1, neighbor.method_10260());
                long key = neighborAtFloor.method_10063();
                // Marking before classifying means a wall block is examined once, from whichever
                // air cell reaches it first; other cells next to the same wall block add no wall
                // spots from it.
                if (visited.contains(key)) continue;
                visited.add(key);

                net.minecraft.class_2680 neighborState = mc.field_1687.method_8320(neighborAtFloor);
                // Neighbours that are neither air nor solid are not queued and not treated as
                // walls, so they stop the fill without adding wall spots.
                if (neighborState.method_26215()) {
                    // Air — continue flood-fill
                    queue.add(neighborAtFloor);
                } else if (neighborState.method_26212(mc.field_1687, neighborAtFloor)) {
                    // Wall found — add valid positions at mid-wall height
                    for (int y = floorY + 2; y < ceilingY; y++) {
                        // Wall spots run from floorY+2 up to ceilingY-1 and are stored in the air
                        // column of pos, next to the solid column of the neighbour.
                        net.minecraft.class_2338 wallAir = new net.minecraft.class_2338(pos.method_10263(), y, pos.method_10260());
                        net.minecraft.class_2338 wallSolid = new net.minecraft.class_2338(neighbor.method_10263(), y, neighbor.method_10260());
                        if (mc.field_1687.method_8320(wallAir).method_26215() &&
                            mc.field_1687.method_8320(wallSolid).method_26212(mc.field_1687, wallSolid)) {
                            roomWallPositions.add(wallAir);
                        }
                    }
                }
            }
        }
    }

    // Style-based decoration palette
    private static class DecorationPalette {
        /**
         * Candidate type names per surface, one picked at random per spot in
         * scanRoomForDecorations; an empty list skips that surface.
         */
        List<String> floorTypes = new ArrayList<>();
        List<String> wallTypes = new ArrayList<>();
        List<String> ceilingTypes = new ArrayList<>();
        List<String> tableTypes = new ArrayList<>();
        /**
         * Upper limits on targets per surface; the floor and table passes can yield fewer when
         * candidates are skipped.
         */
        int maxFloor = 8, maxWall = 4, maxCeiling = 4, maxTable = 3;
    }

    /**
     * Builds a fresh palette per call. "medieval" and "modern" get their own lists and limits; any
     * other name, "cozy" included, gets the default branch. A null style would throw in the
     * switch, which startDecoration prevents.
     */
    private DecorationPalette getStylePalette(String style) {
        DecorationPalette p = new DecorationPalette();
        switch (style) {
            case "medieval" -> {
                p.floorTypes.addAll(List.of("candle", "floor_lantern"));
                p.wallTypes.addAll(List.of("banner", "item_frame_glow", "painting"));
                p.ceilingTypes.addAll(List.of("hanging_lantern", "chain_lantern"));
                p.tableTypes.addAll(List.of("candle", "flower_pot"));
                p.maxFloor = 6; p.maxWall = 5; p.maxCeiling = 4; p.maxTable = 2;
            }
            case "modern" -> {
                p.floorTypes.addAll(List.of("carpet_white", "carpet_light_gray"));
                p.wallTypes.addAll(List.of("glass_pane", "painting"));
                p.ceilingTypes.addAll(List.of("sea_lantern"));
                p.tableTypes.addAll(List.of("flower_pot"));
                p.maxFloor = 10; p.maxWall = 3; p.maxCeiling = 4; p.maxTable = 2;
            }
            default -> {
                p.floorTypes.addAll(List.of("carpet_warm", "floor_lantern"));
                p.wallTypes.addAll(List.of("painting", "item_frame_glow"));
                p.ceilingTypes.addAll(List.of("hanging_lantern"));
                p.tableTypes.addAll(List.of("flower_pot", "candle"));
                p.maxFloor = 8; p.maxWall = 4; p.maxCeiling = 4; p.maxTable = 3;
            }
        }
        return p;
    }

    /**
     * Scans detected room areas and picks positions for decorations based on style.
     * Spreads placements around the room (not just edges).
     */
    public void scanRoomForDecorations(net.minecraft.class_310 mc, net.minecraft.class_2338 center) {
        // Targets are rebuilt each scan and appended surface by surface: floor, wall, ceiling,
        // then table, which is also the order phase 2 visits them.
        decorationTargets.clear();
        decorationTypes.clear();
        java.util.concurrent.ThreadLocalRandom rand = java.util.concurrent.ThreadLocalRandom.current();
        DecorationPalette palette = getStylePalette(decorationStyle);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Style '" + decorationStyle + "' — floor items: " + palette.floorTypes
            + ", wall items: " + palette.wallTypes + ", ceiling items: " + palette.ceilingTypes);

        // Floor decorations — select from room floor positions, spread around room
        if (!palette.floorTypes.isEmpty() && !roomFloorPositions.isEmpty()) {
            List<net.minecraft.class_2338> floorList = new ArrayList<>(roomFloorPositions);
            // Shuffling first makes both the chosen spots and their order differ on each scan.
            java.util.Collections.shuffle(floorList, rand);
            int floorCount = Math.min(palette.maxFloor, floorList.size());
            // Pick positions spread out — skip some to avoid clustering
            int spacing = Math.max(1, floorList.size() / (floorCount + 1));
            // Example: 40 floor spots with a limit of 8 give spacing max(1, 40/9) = 4, so indices
            // 0, 4, …, 36 are tried and the first eight that pass are kept. With 5 spots the limit
            // becomes 5, spacing is max(1, 0) = 1, and every spot is tried.
            int placed = 0;
            for (int i = 0; i < floorList.size() && placed < floorCount; i += spacing) {
                net.minecraft.class_2338 pos = floorList.get(i);
                // A spot must still be air in mc.field_1687 and at least 2 from the centre by
                // method_19455, so the centre and the spots right beside it get no floor item.
                if (mc.field_1687.method_8320(pos).method_26215() && pos.method_19455(center) >= 2) {
                    String type = palette.floorTypes.get(rand.nextInt(palette.floorTypes.size()));
                    decorationTargets.add(pos);
                    decorationTypes.add(type);
                    placed++;
                }
            }
        }

        // Wall decorations — one per wall column
        if (!palette.wallTypes.isEmpty() && !roomWallPositions.isEmpty()) {
            List<net.minecraft.class_2338> wallList = new ArrayList<>(roomWallPositions);
            java.util.Collections.shuffle(wallList, rand);
            // The limit is the smaller of the palette cap and the number of wall spots; the loop
            // below may stop earlier if columns repeat.
            int wallCount = Math.min(palette.maxWall, wallList.size());
            int placed = 0;
            Set<Long> usedWallColumns = new HashSet<>();
            for (net.minecraft.class_2338 pos : wallList) {
                if (placed >= wallCount) break;
                if (!mc.field_1687.method_8320(pos).method_26215()) continue; // must be air
                // Packs x into the high 32 bits and z into the low 32 so each column has one key;
                // the mask stops a negative z from sign-extending over x, e.g. x=3, z=-1 keeps 3
                // in the high half. Only one wall item is chosen per column, whatever its height.
                long columnKey = ((long) pos.method_10263() << 32) | (pos.method_10260() & 0xFFFFFFFFL);
                if (usedWallColumns.contains(columnKey)) continue;
                usedWallColumns.add(columnKey);
                String type = palette.wallTypes.get(rand.nextInt(palette.wallTypes.size()));
                decorationTargets.add(pos);
                decorationTypes.add(type);
                placed++;
            }
        }

        // Ceiling decorations — under ceiling positions
        if (!palette.ceilingTypes.isEmpty() && !roomCeilingPositions.isEmpty()) {
            List<net.minecraft.class_2338> ceilingList = new ArrayList<>(roomCeilingPositions);
            java.util.Collections.shuffle(ceilingList, rand);
            int ceilingCount = Math.min(palette.maxCeiling, ceilingList.size());
            int placed = 0;
            // Non-air spots are passed over and later entries fill in, so up to ceilingCount spots
            // are chosen while enough remain.
            for (int i = 0; i < ceilingList.size() && placed < ceilingCount; i++) {
                net.minecraft.class_2338 pos = ceilingList.get(i);
                if (!mc.field_1687.method_8320(pos).method_26215()) continue;
                String type = palette.ceilingTypes.get(rand.nextInt(palette.ceilingTypes.size()));
                decorationTargets.add(pos);
                decorationTypes.add(type);
                placed++;
            }
        }

        // Table centerpieces — on detected table surfaces
        if (!palette.tableTypes.isEmpty() && !roomTablePositions.isEmpty()) {
            List<net.minecraft.class_2338> tableList = new ArrayList<>(roomTablePositions);
            java.util.Collections.shuffle(tableList, rand);
            int tableCount = Math.min(palette.maxTable, tableList.size());
            // There is no placed counter here, so a non-air entry still uses one of the tableCount
            // slots and fewer table items can result.
            for (int i = 0; i < Math.min(tableCount, tableList.size()); i++) {
                net.minecraft.class_2338 pos = tableList.get(i);
                if (!mc.field_1687.method_8320(pos).method_26215()) continue;
                String type = palette.tableTypes.get(rand.nextInt(palette.tableTypes.size()));
                decorationTargets.add(pos);
                decorationTypes.add(type);
            }
        }

        // The per-surface figures logged are the limits applied to each set's size, not how many
        // targets each surface actually received.
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Final target count: " + decorationTargets.size()
            + " (floor=" + Math.min(palette.maxFloor, roomFloorPositions.size())
            + " wall=" + Math.min(palette.maxWall, roomWallPositions.size())
            + " ceiling=" + Math.min(palette.maxCeiling, roomCeilingPositions.size())
            + " table=" + Math.min(palette.maxTable, roomTablePositions.size()) + ")");
    }

    /**
     * Places a decoration block at the given position via serverExecute.
     * Records the position and the original block state for undo.
     */
    private void placeDecorationBlock(net.minecraft.class_310 mc, net.minecraft.class_2338 pos, String type) {
        // Returns at once if mc.field_1687 is null; the world change itself happens inside the
        // runnable given to serverExecute, against the world from getServerWorld.
        if (mc.field_1687 == null) return;
        TaskExecutor.serverExecute(mc, () -> {
            net.minecraft.class_3218 sw = TaskExecutor.getServerWorld(mc);
            if (sw == null) return;
            // Only place in air blocks (don't overwrite terrain)
            if (!sw.method_8320(pos).method_26215()) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Skipped " + pos.method_23854() + " — not air anymore");
                return;
            }
            // Random choices happen here, per placement, so two spots of the same type can end up
            // with different blocks.
            net.minecraft.class_2680 state = resolveDecorationBlock(type);
            // An unknown type resolves to null, and then nothing is recorded or placed.
            if (state != null) {
                // Both history lists are updated under one lock so their indexes stay aligned;
                // when the cap is reached, the oldest pair is removed before the new one is added.
                synchronized (decorationHistory) {
                    if (decorationHistory.size() >= DECORATION_HISTORY_CAP) {
                        decorationHistory.remove(0);
                        decorationHistoryOld.remove(0);
                    }
                    decorationHistory.add(pos.method_10062());
                    // The old state is read before method_8501 writes the new one, so it holds
                    // what the spot contained before placement.
                    decorationHistoryOld.add(sw.method_8320(pos));
                }
                sw.method_8501(pos, state);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Server placed " + type + " at " + pos.method_23854());
            }
        });
    }

    /**
     * Removes a decoration block at the given position via serverExecute.
     * Replaces with air. Used during undo.
     */
    private void removeDecorationBlock(net.minecraft.class_310 mc, net.minecraft.class_2338 pos) {
        if (mc.field_1687 == null) return;
        TaskExecutor.serverExecute(mc, () -> {
            net.minecraft.class_3218 sw = TaskExecutor.getServerWorld(mc);
            if (sw == null) return;
            // The current block is read inside the runnable, at the time the removal actually
            // runs.
            net.minecraft.class_2680 current = sw.method_8320(pos);
            // Only remove if it's a known decoration block
            if (!current.method_26215() && tasks.getDecorationSystem().isDecorationBlock(current)) {
                sw.method_8501(pos, net.minecraft.class_2246.field_10124.method_9564());
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Removed decoration at " + pos.method_23854());
            }
        });
    }

    /**
     * Resolves a decoration type string to a block state.
     * Returns null for unknown types.
     */
    public net.minecraft.class_2680 resolveDecorationBlock(String type) {
        // Each call draws from the calling thread's ThreadLocalRandom, which for placements is the
        // thread running the serverExecute runnable.
        java.util.concurrent.ThreadLocalRandom rand = java.util.concurrent.ThreadLocalRandom.current();
        // Unknown names fall to the default branch and return null after a debug log. A null name
        // would throw in the switch; the palettes supply every name used here.
        switch (type) {
            case "carpet_warm" -> {
                net.minecraft.class_2248[] warmCarpets = {
                    net.minecraft.class_2246.field_10536,
                    net.minecraft.class_2246.field_9977,
                    net.minecraft.class_2246.field_10512,
                    net.minecraft.class_2246.field_10473,
                    net.minecraft.class_2246.field_10338,
                };
                // One of five blocks is picked uniformly per call.
                return warmCarpets[rand.nextInt(warmCarpets.length)].method_9564();
            }
            case "carpet_white" -> { return net.minecraft.class_2246.field_10466.method_9564(); }
            case "carpet_light_gray" -> { return net.minecraft.class_2246.field_10209.method_9564(); }
            case "carpet" -> {
                net.minecraft.class_2248[] carpets = {
                    net.minecraft.class_2246.field_10466,
                    net.minecraft.class_2246.field_9977,
                    net.minecraft.class_2246.field_10290,
                    net.minecraft.class_2246.field_10512,
                    net.minecraft.class_2246.field_10040,
                    net.minecraft.class_2246.field_10393,
                    net.minecraft.class_2246.field_10433,
                    net.minecraft.class_2246.field_10510,
                    net.minecraft.class_2246.field_10043,
                    net.minecraft.class_2246.field_10536,
                    net.minecraft.class_2246.field_10338,
                    net.minecraft.class_2246.field_10473,
                };
                // One of twelve blocks is picked uniformly per call.
                return carpets[rand.nextInt(carpets.length)].method_9564();
            }
            case "floor_lantern" -> { return net.minecraft.class_2246.field_16541.method_9564(); }
            case "candle" -> {
                net.minecraft.class_2248[] candles = {
                    net.minecraft.class_2246.field_27100,
                    net.minecraft.class_2246.field_27101,
                    net.minecraft.class_2246.field_27104,
                    net.minecraft.class_2246.field_27103,
                    net.minecraft.class_2246.field_27106,
                };
                // After picking one of five blocks, method_11657 sets field_12548 to true only
                // when method_28498 reports that the state has that property, so states without it
                // pass through unchanged.
                net.minecraft.class_2680 candleState = candles[rand.nextInt(candles.length)].method_9564();
                if (candleState.method_28498(net.minecraft.class_2741.field_12548)) {
                    candleState = candleState.method_11657(net.minecraft.class_2741.field_12548, true);
                }
                return candleState;
            }
            case "painting" -> {
                net.minecraft.class_2248[] wallDecor = {
                    net.minecraft.class_2246.field_10595,
                    net.minecraft.class_2246.field_10280,
                    net.minecraft.class_2246.field_10345,
                    net.minecraft.class_2246.field_10078,
                    net.minecraft.class_2246.field_10426,
                };
                // One of five blocks is picked uniformly per call.
                return wallDecor[rand.nextInt(wallDecor.length)].method_9564();
            }
            case "item_frame_glow" -> { return net.minecraft.class_2246.field_10171.method_9564(); }
            case "banner" -> {
                net.minecraft.class_2248[] banners = {
                    net.minecraft.class_2246.field_10154,
                    net.minecraft.class_2246.field_10406,
                    net.minecraft.class_2246.field_10281,
                    net.minecraft.class_2246.field_10062,
                    net.minecraft.class_2246.field_10198,
                    net.minecraft.class_2246.field_10368,
                };
                // One of six blocks is picked uniformly per call.
                return banners[rand.nextInt(banners.length)].method_9564();
            }
            case "glass_pane" -> {
                net.minecraft.class_2248[] panes = {
                    net.minecraft.class_2246.field_10285,
                    net.minecraft.class_2246.field_9991,
                    net.minecraft.class_2246.field_10129,
                    net.minecraft.class_2246.field_10193,
                };
                // One of four blocks is picked uniformly per call.
                return panes[rand.nextInt(panes.length)].method_9564();
            }
            case "hanging_lantern" -> {
                net.minecraft.class_2680 lanternState = net.minecraft.class_2246.field_16541.method_9564();
                // Same guard as for candles: field_16561 is set to true only where the state
                // carries it.
                if (lanternState.method_28498(net.minecraft.class_2741.field_16561)) {
                    lanternState = lanternState.method_11657(net.minecraft.class_2741.field_16561, true);
                }
                return lanternState;
            }
            case "chain_lantern" -> {
                net.minecraft.class_2680 soulLantern = net.minecraft.class_2246.field_22110.method_9564();
                // Same guard pattern, applied to the default state of field_22110.
                if (soulLantern.method_28498(net.minecraft.class_2741.field_16561)) {
                    soulLantern = soulLantern.method_11657(net.minecraft.class_2741.field_16561, true);
                }
                return soulLantern;
            }
            case "sea_lantern" -> { return net.minecraft.class_2246.field_10174.method_9564(); }
            case "flower_pot" -> {
                net.minecraft.class_2248[] pottedFlowers = {
                    net.minecraft.class_2246.field_10151,
                    net.minecraft.class_2246.field_10354,
                    net.minecraft.class_2246.field_9981,
                    net.minecraft.class_2246.field_10162,
                    net.minecraft.class_2246.field_10365,
                    net.minecraft.class_2246.field_10598,
                    net.minecraft.class_2246.field_10249,
                    net.minecraft.class_2246.field_10358,
                    net.minecraft.class_2246.field_10273,
                };
                // One of nine blocks is picked uniformly per call.
                return pottedFlowers[rand.nextInt(pottedFlowers.length)].method_9564();
            }
            // "bookshelf" resolves here, but no palette lists it, so scanning never produces it.
            case "bookshelf" -> { return net.minecraft.class_2246.field_10504.method_9564(); }
            default -> {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DECORATE: Unknown decoration type '" + type + "'");
                return null;
            }
        }
    }

    /** Checks if a block state is a table-like surface suitable for a centerpiece. */
    private boolean isTableLikeSurface(net.minecraft.class_2680 state) {
        // Compares the block identity against fourteen fixed entries; the state's properties play
        // no part.
        net.minecraft.class_2248 block = state.method_26204();
        return block == net.minecraft.class_2246.field_9980
            || block == net.minecraft.class_2246.field_10119
            || block == net.minecraft.class_2246.field_10071
            || block == net.minecraft.class_2246.field_10257
            || block == net.minecraft.class_2246.field_10500
            || block == net.minecraft.class_2246.field_10034
            || block == net.minecraft.class_2246.field_16328
            || block == net.minecraft.class_2246.field_16330
            || block == net.minecraft.class_2246.field_10504
            || block == net.minecraft.class_2246.field_16335
            || block == net.minecraft.class_2246.field_16329
            || block == net.minecraft.class_2246.field_16336
            || block == net.minecraft.class_2246.field_16331
            || block == net.minecraft.class_2246.field_10083;
    }

    /**
     * Checks if a block state is a decoration block (used for undo verification).
     */
    public boolean isDecorationBlock(net.minecraft.class_2680 state) {
        // Matching is by block only, so any state of a listed block counts. The list also accepts
        // some blocks that resolveDecorationBlock never returns, so removal clears those too when
        // they sit at a history position.
        net.minecraft.class_2248 block = state.method_26204();
        return block == net.minecraft.class_2246.field_10466 || block == net.minecraft.class_2246.field_10536
            || block == net.minecraft.class_2246.field_9977 || block == net.minecraft.class_2246.field_10290
            || block == net.minecraft.class_2246.field_10512 || block == net.minecraft.class_2246.field_10473
            || block == net.minecraft.class_2246.field_10040 || block == net.minecraft.class_2246.field_10393
            || block == net.minecraft.class_2246.field_10433 || block == net.minecraft.class_2246.field_10510
            || block == net.minecraft.class_2246.field_10043 || block == net.minecraft.class_2246.field_10338
            || block == net.minecraft.class_2246.field_10209
            || block == net.minecraft.class_2246.field_10591 || block == net.minecraft.class_2246.field_10482
            || block == net.minecraft.class_2246.field_10106
            || block == net.minecraft.class_2246.field_16541 || block == net.minecraft.class_2246.field_22110
            || block == net.minecraft.class_2246.field_10174
            || block == net.minecraft.class_2246.field_27100 || block == net.minecraft.class_2246.field_27101
            || block == net.minecraft.class_2246.field_27104 || block == net.minecraft.class_2246.field_27103
            || block == net.minecraft.class_2246.field_27106
            || block == net.minecraft.class_2246.field_27140 || block == net.minecraft.class_2246.field_27112
            || block == net.minecraft.class_2246.field_10151 || block == net.minecraft.class_2246.field_10354
            || block == net.minecraft.class_2246.field_9981 || block == net.minecraft.class_2246.field_10162
            || block == net.minecraft.class_2246.field_10365 || block == net.minecraft.class_2246.field_10598
            || block == net.minecraft.class_2246.field_10249 || block == net.minecraft.class_2246.field_10358
            || block == net.minecraft.class_2246.field_10273 || block == net.minecraft.class_2246.field_10495
            || block == net.minecraft.class_2246.field_10595 || block == net.minecraft.class_2246.field_10280
            || block == net.minecraft.class_2246.field_10345 || block == net.minecraft.class_2246.field_10078
            || block == net.minecraft.class_2246.field_10426 || block == net.minecraft.class_2246.field_10550
            || block == net.minecraft.class_2246.field_10171
            || block == net.minecraft.class_2246.field_10154 || block == net.minecraft.class_2246.field_10406
            || block == net.minecraft.class_2246.field_10281 || block == net.minecraft.class_2246.field_10062
            || block == net.minecraft.class_2246.field_10198 || block == net.minecraft.class_2246.field_10368
            || block == net.minecraft.class_2246.field_10285 || block == net.minecraft.class_2246.field_9991
            || block == net.minecraft.class_2246.field_10129 || block == net.minecraft.class_2246.field_10193;
    }
}
