package com.priviza.tasks;

/**
 * Static utility methods for world queries, block classification, and
 * spatial helpers used across task classes.
 *
 * All methods are pure functions or near-pure: they query world state
 * but never mutate player state, inventory, or NPC state.
 */
public final class NovaWorldUtils {

    private NovaWorldUtils() {
        // Prevent instantiation
    }

    // --- Spatial / navigation helpers -----------------------------------------

    /**
     * Find the ground level Y at the given position.
     * Searches downward from the given position to find solid ground.
     *
     * @param world The world
     * @param pos   The position to find ground for
     * @return The Y coordinate of the ground level
     */
    public static double findGroundY(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        // When only the world is null, the position's own Y is returned. The fixed 64 is used only
        // when pos itself is null, so no null is dereferenced.
        if (world == null || pos == null) return pos != null ? pos.method_10264() : 64;

        // Position not loaded - keep the original height
        if (!world.method_22340(pos)) {
            // An unloaded position is returned at its own height, and no block states are read for
            // it.
            return pos.method_10264();
        }

        // Find ground below
        for (int y = pos.method_10264(); y > world.method_31607(); y--) {
            // The loop bound is exclusive, so check stays at least one above method_31607() and
            // below never goes under it.
            net.minecraft.class_2338 check = new net.minecraft.class_2338(pos.method_10263(), y, pos.method_10260());

            net.minecraft.class_2338 below = check.method_10074();
            net.minecraft.class_2680 belowState = world.method_8320(below);
            net.minecraft.class_2680 atState = world.method_8320(check);

            // Check if this is solid ground
            if (!(belowState.method_26204() instanceof net.minecraft.class_2397) &&
                !isWalkthrough(belowState.method_26204()) &&
                !belowState.method_26215() &&
                !belowState.method_26227().method_15771() &&
                (atState.method_26215() || !atState.method_51366())) {
                // Returns the Y of the standing cell, one above the accepted block. Ground at 63
                // yields 64.
                return y;
            }
        }

        // Also reached when pos already sits at or below the lowest bound, because then the loop
        // never runs.
        return pos.method_10264(); // Default if no ground found
    }

    /**
     * Find an open spot near a position.
     *
     * @param world  The world
     * @param center The center position to search around
     * @param radius The search radius
     * @return A valid open position, or the center if none found
     */
    public static net.minecraft.class_2338 findOpenSpotNear(net.minecraft.class_1937 world, net.minecraft.class_2338 center, int radius) {
        // A null world returns center unchanged, and a null center returns null.
        if (world == null || center == null) return center;

        // Scan the square around the center row by row
        for (int dx = -radius; dx <= radius; dx++) {
            // Scan order is lowest dx first, then lowest dz, so the first match is not necessarily
            // the nearest. With radius 2 the scan covers 25 columns and reaches the center 13th.
            // Only the center's Y is tried, and a negative radius skips the loop.
            for (int dz = -radius; dz <= radius; dz++) {
                net.minecraft.class_2338 check = center.method_10069(dx, 0, dz);

                // Check if this spot is clear (air at feet and head, solid below)
                net.minecraft.class_2338 at = check;
                net.minecraft.class_2338 above = check.method_10084();
                net.minecraft.class_2338 below = check.method_10074();

                // Only the feet cell goes through the method_22340 check, while above and below
                // are read directly.
                if (world.method_22340(at) &&
                    world.method_8320(at).method_26215() &&
                    world.method_8320(above).method_26215() &&
                    !world.method_8320(below).method_26215()) {
                    return check;
                }
            }
        }

        // Also returned when radius is negative, since the loops never execute.
        return center; // Fallback to original
    }

    /**
     * Returns a standing spot next to the target block. For each loaded cardinal
     * neighbour, descends through air (at most 32 blocks) and keeps the landing
     * with the smallest drop. If none qualifies, descends from the target itself
     * until the block below is not air.
     */
    public static net.minecraft.class_2338 findScaffoldSpot(net.minecraft.class_1937 world,
                                                             net.minecraft.class_2338 target) {
        // A null target comes back as null, and an unloaded target is returned unchanged.
        if (world == null || target == null) return target;
        if (!world.method_22340(target)) return target;
        // Ties on drop keep the earliest direction in this array, because only a strictly smaller
        // drop replaces best.
        net.minecraft.class_2350[] dirs = {
            net.minecraft.class_2350.field_11043, net.minecraft.class_2350.field_11035,
            net.minecraft.class_2350.field_11034, net.minecraft.class_2350.field_11039
        };
        net.minecraft.class_2338 best = null;
        int bestDrop = Integer.MAX_VALUE;
        for (net.minecraft.class_2350 d : dirs) {
            net.minecraft.class_2338 adj = target.method_10093(d);
            if (!world.method_22340(adj)) continue; // not loaded
            net.minecraft.class_2338 probe = adj;
            int drop = 0;
            // Counts air cells passed on the way down, stopping at the first non-air cell or at
            // method_31607().
            while (probe.method_10264() > world.method_31607() && world.method_8320(probe).method_26215()) {
                probe = probe.method_10074();
                // drop can reach 33 before the break; the check below then rejects it, so
                // neighbours with more than 32 air cells underneath are skipped.
                if (++drop > 32) break;
            }
            // A drop of 0 means the neighbour itself is not air, so it is never a landing. For
            // example, with air at 70 and 69 and a block at 68, drop is 2, probe is 68 and start
            // is 69.
            if (drop <= 0 || drop > 32) continue;
            net.minecraft.class_2338 start = probe.method_10084();
            // Stores the cell above the first non-air block, not probe itself.
            if (drop < bestDrop) { bestDrop = drop; best = start; }
        }
        if (best != null) return best;
        // The fallback has no 32-block cap and can descend all the way to method_31607(). If the
        // cell under target is not air, target itself is returned.
        net.minecraft.class_2338 ground = target;
        while (ground.method_10264() > world.method_31607() &&
               world.method_8320(ground.method_10074()).method_26215()) {
            ground = ground.method_10074();
        }
        return ground;
    }

    /**
     * Get a block position that's toward a target from current position.
     *
     * @param from     Current position
     * @param to       Target position
     * @param distance How far to advance toward target (in blocks)
     * @return A position toward the target
     */
    public static net.minecraft.class_2338 getBlockToward(net.minecraft.class_2338 from, net.minecraft.class_2338 to, int distance) {
        if (from == null || to == null) return from;

        // Only horizontal components are used, and the result keeps from's Y.
        double dx = to.method_10263() - from.method_10263();
        double dz = to.method_10260() - from.method_10260();
        double len = Math.sqrt(dx * dx + dz * dz);

        // Coordinates are integers, so len is either 0 or at least 1. This branch therefore only
        // fires when both share x and z, which avoids dividing by zero; it returns to, even if its
        // Y differs.
        if (len < 1) return to;

        // Normalize and move toward target
        return new net.minecraft.class_2338(
            from.method_10263() + (int)(dx / len * distance),
            from.method_10264(),
            from.method_10260() + (int)(dz / len * distance)
        );
    }

    /**
     * Get a 8-way direction from a source position to a target.
     *
     * @param from The starting position
     * @param to   The target position
     * @return Direction string like "north", "southeast", etc.
     */
    public static String getDirectionTo(net.minecraft.class_243 from, net.minecraft.class_2338 to) {
        // Returns "nearby" when either side is missing.
        if (from == null || to == null) return "nearby";
        double dx = to.method_10263() - from.field_1352;
        double dz = to.method_10260() - from.field_1350;
        // An angle of 0 points along +Z, which is labelled south, and 90 points along -X, labelled
        // west. For dx 5, dz -5: atan2(-5,-5) is -135, which becomes 225 and maps to "northeast".
        // Y is ignored.
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        if (angle < 0) angle += 360;

        // Each label owns a 45-degree sector centred on it; "south" wraps across 0/360.
        if (angle < 22.5 || angle >= 337.5) return "south";
        if (angle < 67.5) return "southwest";
        if (angle < 112.5) return "west";
        if (angle < 157.5) return "northwest";
        if (angle < 202.5) return "north";
        if (angle < 247.5) return "northeast";
        if (angle < 292.5) return "east";
        return "southeast";
    }

    // --- Block classification -------------------------------------------------

    /**
     * Check if a block state is an ice block.
     *
     * @param state The block state to check
     * @return true if the block is an ice variant
     */
    public static boolean isIceBlock(net.minecraft.class_2680 state) {
        if (state == null) return false;
        return isIceBlock(state.method_26204());
    }

    /**
     * Check if a block is an ice block.
     *
     * @param block The block to check
     * @return true if the block is an ice variant
     */
    public static boolean isIceBlock(net.minecraft.class_2248 block) {
        if (block == null) return false;
        return block == net.minecraft.class_2246.field_10295 ||  // Ice
               block == net.minecraft.class_2246.field_10225 ||  // Packed ice
               block == net.minecraft.class_2246.field_10384 ||  // Blue ice
               block == net.minecraft.class_2246.field_10110;    // Frosted ice
    }

    /**
     * Check if a block state is a torch variant.
     *
     * @param state The block state to check
     * @return true if the block is a torch or wall torch
     */
    public static boolean isTorchBlock(net.minecraft.class_2680 state) {
        if (state == null) return false;
        return isTorchBlock(state.method_26204());
    }

    /**
     * Check if a block is a torch variant.
     *
     * @param block The block to check
     * @return true if the block is a torch variant
     */
    public static boolean isTorchBlock(net.minecraft.class_2248 block) {
        if (block == null) return false;
        return block == net.minecraft.class_2246.field_10336 ||  // Torch
               block == net.minecraft.class_2246.field_10099 ||  // Wall torch
               block == net.minecraft.class_2246.field_22092 ||  // Soul torch
               block == net.minecraft.class_2246.field_22093;    // Soul wall torch
    }

    /**
     * Check if a position contains a fluid (water or lava).
     *
     * @param world The world
     * @param pos   The position to check
     * @return true if the position contains a fluid
     */
    public static boolean isFluid(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        if (world == null || pos == null) return false;
        net.minecraft.class_2680 state = world.method_8320(pos);
        return !state.method_26227().method_15769(); // Not an empty fluid state = it's water or lava
    }

    /**
     * Overload taking the Minecraft client; checks in the client's current world.
     *
     * @param client The Minecraft client
     * @param pos    The position to check
     * @return true if the position contains a fluid
     */
    public static boolean isFluid(net.minecraft.class_310 client, net.minecraft.class_2338 pos) {
        if (client == null || client.field_1687 == null) return false;
        return isFluid(client.field_1687, pos);
    }

    // --- Player / companion situational awareness -----------------------------

    /**
     * Check if player is nearby the companion.
     *
     * @param client    The Minecraft client
     * @param companion The companion entity
     * @return true if player is within 20 blocks, or if both are underground (y < 50) and within 64 blocks
     */
    public static boolean isPlayerNearbyUnderground(net.minecraft.class_310 client, net.minecraft.class_1297 companion) {
        // client is dereferenced without a null check, so callers must pass a non-null client. A
        // null player or companion returns false.
        if (client.field_1724 == null || companion == null) return false;
        // Squared distance, compared against squared thresholds so no square root is needed.
        double distSq = client.field_1724.method_24515().method_10262(companion.method_24515());

        // Player is nearby if both are underground (y < 50) and within 64 blocks
        boolean bothUnderground = client.field_1724.method_24515().method_10264() < 50 &&
                                  companion.method_24515().method_10264() < 50 &&
                                  distSq < 4096; // 64^2

        // Or player is simply nearby (within 20 blocks)
        boolean playerFollowingNearby = distSq < 400; // 20^2

        // The reach widens from 20 to 64 blocks only when both Y values are below 50.
        return bothUnderground || playerFollowingNearby;
    }

    /**
     * Measure the fall drop at a position, in blocks.
     * Returns 0 if the position itself is not air, >0 if there's a drop.
     *
     * @param world The world
     * @param pos   The position to measure
     * @return Number of air blocks from the position downward (0 = safe)
     */
    public static int measureDrop(net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
        if (world == null || pos == null) return 0;

        int drop = 0;
        net.minecraft.class_2338 check = pos;

        // The count includes pos itself. Air at pos and the two cells below, then a block, gives
        // 3. Unlike findScaffoldSpot there is no cap, only the method_31607() floor.
        while (check.method_10264() > world.method_31607() &&
               world.method_8320(check).method_26215()) {
            check = check.method_10074();
            drop++;
        }

        return drop;
    }

    /**
     * Overload taking the Minecraft client; measures in the client's current world.
     *
     * @param client The Minecraft client
     * @param pos    The position to measure
     * @return Number of blocks of fall (0 = safe)
     */
    public static int measureDrop(net.minecraft.class_310 client, net.minecraft.class_2338 pos) {
        if (client == null || client.field_1687 == null) return 0;
        return measureDrop(client.field_1687, pos);
    }

    /**
     * Check whether a line of sight exists from companion to target.
     *
     * @param client    The Minecraft client
     * @param companion The companion (raycast source)
     * @param target    The target entity (raycast destination)
     * @return true if no sampled point along the ray is a solid block
     */
    public static boolean hasLineOfSight(net.minecraft.class_310 client, net.minecraft.class_1297 companion, net.minecraft.class_1297 target) {
        if (client == null || client.field_1687 == null || companion == null || target == null) return false;
        // Passes the companion's raw position; the eye-height offset is applied in the overload.
        return hasLineOfSight(client.field_1687,
            new net.minecraft.class_243(companion.method_23317(), companion.method_23318(), companion.method_23321()),
            target);
    }

    /**
     * Check if there's a clear line of sight to a target (simple raycast at eye level).
     *
     * @param world     The world
     * @param novaPos   Companion position
     * @param target    Target mob entity
     * @return true if line of sight is clear, false if obstructed
     */
    public static boolean hasLineOfSight(net.minecraft.class_638 world, net.minecraft.class_243 novaPos, net.minecraft.class_1297 target) {
        if (world == null || novaPos == null || target == null) return false;

        net.minecraft.class_243 targetPos = new net.minecraft.class_243(target.method_23317(), target.method_23318(), target.method_23321());

        // Can't see what's too far
        double dist = novaPos.method_1025(targetPos);
        // method_1025 is compared against 64 squared, i.e. 4096.
        if (dist > 4096) return false; // 64 blocks max

        // Simple raycast: check blocks along the path at eye level
        net.minecraft.class_243 start = novaPos.method_1031(0, 1.5, 0); // Nova's eye level
        net.minecraft.class_243 end = targetPos.method_1031(0, 1.0, 0);   // Target's center

        // Sample one point per block along the ray
        net.minecraft.class_243 dir = end.method_1020(start);
        double len = dir.method_1033();
        // With under one block between the eye and target points, nothing is sampled and the line
        // counts as clear.
        if (len < 1.0) return true; // Too close, assume clear
        dir = dir.method_1029(); // Normalize

        // Samples at d = 0, 1, 2 … below len, so the end point is never sampled. For len 3.7 the
        // samples are 0, 1, 2 and 3. The eye cell itself is sampled at d = 0.
        for (double d = 0; d < len; d += 1.0) {
            net.minecraft.class_2338 check = net.minecraft.class_2338.method_49637(
                start.field_1352 + dir.field_1352 * d,
                start.field_1351 + dir.field_1351 * d,
                start.field_1350 + dir.field_1350 * d
            );
            net.minecraft.class_2680 state = world.method_8320(check);
            // A block stops sight only when both tests hold.
            if (state.method_26225() && state.method_51366()) {
                return false; // Solid block in the way
            }
        }

        return true;
    }

    // --- World traversal / search ---------------------------------------------

    /**
     * Find the nearest position of a specific block type in a box around center.
     * Scans the whole box and keeps the closest match. Returns null if not found.
     */
    public static net.minecraft.class_2338 findNearestBlock(net.minecraft.class_1937 world,
                                                             net.minecraft.class_2338 center,
                                                             net.minecraft.class_2248 block,
                                                             int radius, int yRange) {
        if (world == null || center == null) return null;
        net.minecraft.class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        // The box holds (2r+1)²·(2y+1) cells. Radius 16 with yRange 8 reads 18,513 block states.
        // Ties keep the first match found, because only a strictly smaller distance replaces best.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -yRange; y <= yRange; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.class_2338 p = center.method_10069(x, y, z);
                    net.minecraft.class_2680 state = world.method_8320(p);
                    if (state.method_26204() == block) {
                        double d = center.method_10262(p);
                        if (d < bestD) { bestD = d; best = p; }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns true for blocks that findGroundY should not treat as ground —
     * plants, ground cover and similar thin or decorative blocks.
     */
    public static boolean isWalkthrough(net.minecraft.class_2248 block) {
        // The || chain short-circuits, so the three name tests run only for blocks no earlier test
        // matched. Each runs its own registry lookup. blockId returns method_12832 of the id,
        // while findNearestBlockByIds uses the full toString form. The first name test is a
        // substring match; the other two require equality.
        return block == net.minecraft.class_2246.field_10214
            || block == net.minecraft.class_2246.field_10479
            || block == net.minecraft.class_2246.field_10112
            || block == net.minecraft.class_2246.field_10313
            || block == net.minecraft.class_2246.field_10428
            || block instanceof net.minecraft.class_2356
            || block instanceof net.minecraft.class_2521
            || block == net.minecraft.class_2246.field_42750
            || block instanceof net.minecraft.class_2420
            || NovaWorldUtils.blockId(block).contains("dry_grass")
            || NovaWorldUtils.blockId(block).equals("leaf_litter")
            || NovaWorldUtils.blockId(block).equals("cactus_flower")
            || block instanceof net.minecraft.class_2302
            || block instanceof net.minecraft.class_2513
            || block instanceof net.minecraft.class_2195
            || block == net.minecraft.class_2246.field_10424
            || block instanceof net.minecraft.class_2473
            || block instanceof net.minecraft.class_5777
            || block == net.minecraft.class_2246.field_28686
            || block == net.minecraft.class_2246.field_28677
            || block == net.minecraft.class_2246.field_37569
            || block == net.minecraft.class_2246.field_28680
            || block == net.minecraft.class_2246.field_10477
            || block instanceof net.minecraft.class_2577
            || block == net.minecraft.class_2246.field_10588
            || block == net.minecraft.class_2246.field_10597
            || block instanceof net.minecraft.class_2241
            || block instanceof net.minecraft.class_2231
            || block instanceof net.minecraft.class_2269
            || block instanceof net.minecraft.class_2527
            || block instanceof net.minecraft.class_3749
            || block instanceof net.minecraft.class_5544
            || block == net.minecraft.class_2246.field_10523
            || block == net.minecraft.class_2246.field_10301
            || block instanceof net.minecraft.class_2457
            || block instanceof net.minecraft.class_2538
            || block instanceof net.minecraft.class_2508
            || block instanceof net.minecraft.class_2551
            || block instanceof net.minecraft.class_7713
            || block instanceof net.minecraft.class_2215
            || block instanceof net.minecraft.class_2546
            || block instanceof net.minecraft.class_2472
            || block instanceof net.minecraft.class_5542
            || block instanceof net.minecraft.class_2399
            || block == net.minecraft.class_2246.field_10343
            || block == net.minecraft.class_2246.field_22117
            || block == net.minecraft.class_2246.field_22116
            || block == net.minecraft.class_2246.field_22125
            || block == net.minecraft.class_2246.field_22114
            || block == net.minecraft.class_2246.field_22121
            || block == net.minecraft.class_2246.field_9974
            || block == net.minecraft.class_2246.field_9993
            || block == net.minecraft.class_2246.field_10463
            || block == net.minecraft.class_2246.field_10376
            || block == net.minecraft.class_2246.field_10238
            || block == net.minecraft.class_2246.field_28675
            || block == net.minecraft.class_2246.field_28676
            || block == net.minecraft.class_2246.field_22123
            || block == net.minecraft.class_2246.field_22124
            || block == net.minecraft.class_2246.field_23078
            || block == net.minecraft.class_2246.field_23079
            || block == net.minecraft.class_2246.field_37575
            || block == net.minecraft.class_2246.field_28684
            || block instanceof net.minecraft.class_4770
            || block == net.minecraft.class_2246.field_10363;
    }

    /**
     * world and pos are used without null checks. Only the four horizontal neighbours at pos's Y
     * are tested, and the first passing direction in array order is returned, or null if none
     * passes.
     */
    public static net.minecraft.class_2350 findAdjacentSolidWall(net.minecraft.class_1937 world, net.minecraft.class_2338 pos,
                                                  boolean excludeGlass) {
        net.minecraft.class_2350[] cardinals = {
            net.minecraft.class_2350.field_11043, net.minecraft.class_2350.field_11035,
            net.minecraft.class_2350.field_11034, net.minecraft.class_2350.field_11039
        };
        for (net.minecraft.class_2350 dir : cardinals) {
            net.minecraft.class_2680 adjState = world.method_8320(pos.method_10093(dir));
            if (adjState.method_26215()) continue;       // air
            if (!adjState.method_26225()) continue;    // non-solid
            // With excludeGlass, any class_2389 instance and the single block field_10033 are
            // skipped as walls.
            if (excludeGlass && (adjState.method_26204() instanceof net.minecraft.class_2389
                    || adjState.method_26204() == net.minecraft.class_2246.field_10033)) continue; // glass
            return dir;
        }
        return null;
    }

    public static boolean hasAdjacentSolidWall(net.minecraft.class_1937 world, net.minecraft.class_2338 pos, boolean excludeGlass) {
        return findAdjacentSolidWall(world, pos, excludeGlass) != null;
    }

    public static String itemId(net.minecraft.class_1799 stack) {
        // stack must be non-null.
        return net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    public static String blockId(net.minecraft.class_2680 state) {
        return net.minecraft.class_7923.field_41175.method_10221(state.method_26204()).method_12832();
    }

    public static String blockId(net.minecraft.class_2248 block) {
        return net.minecraft.class_7923.field_41175.method_10221(block).method_12832();
    }

    /**
     * Find the nearest position of a specific block by searching for blocks whose ID contains the keyword.
     * Useful for finding variants like "logs" matching any *_log block.
     *
     * @param world The world
     * @param center The center position
     * @param keyword Search keyword (e.g., "log" matches oak_log, birch_log, etc.)
     * @param radius Horizontal search radius
     * @param yRange Vertical search range
     * @return Position of closest matching block, or null if none found
     */
    public static net.minecraft.class_2338 findNearestBlockByKeyword(net.minecraft.class_1937 world, net.minecraft.class_2338 center,
            String keyword, int radius, int yRange) {
        // Null arguments return null instead of throwing.
        if (world == null || center == null || keyword == null) return null;

        net.minecraft.class_2338 best = null;
        double bestD = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -yRange; y <= yRange; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.class_2338 p = center.method_10069(x, y, z);
                    String id = blockId(world.method_8320(p));
                    // Substring match, not prefix or suffix: an id containing the keyword anywhere
                    // counts.
                    if (id.contains(keyword)) {
                        double d = center.method_10262(p);
                        if (d < bestD) {
                            bestD = d;
                            best = p;
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Find the nearest block matching any ID in the given set.
     * IDs are compared in full "namespace:path" form.
     *
     * @param world     The world
     * @param center    Search center
     * @param blockIds  Set of block IDs to search for
     * @param radius    Search radius
     * @param yRange    Vertical search range
     * @return Position of nearest matching block, or null if none found
     */
    public static net.minecraft.class_2338 findNearestBlockByIds(net.minecraft.class_1937 world, net.minecraft.class_2338 center,
            java.util.Set<String> blockIds, int radius, int yRange) {
        if (world == null || center == null || blockIds == null || blockIds.isEmpty()) return null;

        net.minecraft.class_2338 best = null;
        double bestD = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -yRange; y <= yRange; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.class_2338 p = center.method_10069(x, y, z);
                    // Compared in full toString form, so set entries must carry the namespace; a
                    // bare path never matches.
                    String id = net.minecraft.class_7923.field_41175.method_10221(world.method_8320(p).method_26204()).toString();
                    if (blockIds.contains(id)) {
                        double d = center.method_10262(p);
                        if (d < bestD) {
                            bestD = d;
                            best = p;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Check if a block exists in the direct path from entity to target position.
     * Returns the position of the blocking block, or null if path is clear.
     *
     * @param world The world
     * @param entityPos Current entity position
     * @param target Target position to path to
     * @return Position of first blocking block in path, or null if clear
     */
    public static net.minecraft.class_2338 findBlockInPath(net.minecraft.class_638 world, net.minecraft.class_243 entityPos,
            net.minecraft.class_2338 target) {
        // Sampling starts 1.0 above the entity position.
        net.minecraft.class_243 start = entityPos.method_1031(0, 1.0, 0);
        net.minecraft.class_243 end = net.minecraft.class_243.method_24953(target);
        net.minecraft.class_243 dir = end.method_1020(start);
        double dist = dir.method_1033();

        // Nothing is sampled when the target is within one block of the raised start.
        if (dist < 1.0) return null; // Very close already

        dir = dir.method_1029(); // Normalize

        // Sample along path (step by 0.5 blocks for precision)
        for (double d = 1.0; d < dist; d += 0.5) {
            // Foot-level sample at half a block above the entity position, plus the block above it
            net.minecraft.class_2338 checkFeet = net.minecraft.class_2338.method_49637(
                start.field_1352 + dir.field_1352 * d,
                start.field_1351 + dir.field_1351 * d - 0.5,
                start.field_1350 + dir.field_1350 * d
            );
            // The sample loop begins at d = 1.0, so the first block along the ray is never tested.
            // The 0.5 step can hit the same cell twice.
            net.minecraft.class_2338 checkHead = checkFeet.method_10084();

            // Check foot-level block (what we'd walk into)
            net.minecraft.class_2680 feetState = world.method_8320(checkFeet);
            if (!feetState.method_26215()) {
                // Feet are tested before head, so when both cells block, the feet position is
                // returned.
                float hardness = feetState.method_26214(world, checkFeet);
                // Skip unbreakable blocks (negative hardness)
                if (hardness >= 0) return checkFeet;
            }

            // Also check head-level block (obstacles we'd bump)
            net.minecraft.class_2680 headState = world.method_8320(checkHead);
            // Blocks with negative hardness are passed over rather than reported, so a path
            // through them yields a later block or null.
            if (!headState.method_26215()) {
                float hardness = headState.method_26214(world, checkHead);
                if (hardness >= 0) return checkHead;
            }
        }

        return null;
    }

    /**
     * Detect if a block is underwater (in a full water column).
     *
     * @param world The world
     * @param pos   Position to check
     * @return true if water is above, or on at least 3 horizontal sides
     */
    public static boolean isUnderwaterBlock(net.minecraft.class_638 world, net.minecraft.class_2338 pos) {
        // Check if there's water above
        net.minecraft.class_2248 above = world.method_8320(pos.method_10084()).method_26204();
        // Compares block identity against field_10382 only, and world has no null check.
        if (above == net.minecraft.class_2246.field_10382) {
            return true; // There's water above, so this block is underwater
        }

        // Also check if part of a column (water on at least 3 of the 4 sides)
        int waterSides = 0;
        if (world.method_8320(pos.method_10095()).method_26204() == net.minecraft.class_2246.field_10382) waterSides++;
        if (world.method_8320(pos.method_10072()).method_26204() == net.minecraft.class_2246.field_10382) waterSides++;
        if (world.method_8320(pos.method_10078()).method_26204() == net.minecraft.class_2246.field_10382) waterSides++;
        if (world.method_8320(pos.method_10067()).method_26204() == net.minecraft.class_2246.field_10382) waterSides++;

        // Three or four matching neighbours suffice even with no water above.
        return waterSides >= 3; // Likely part of water column
    }
}
