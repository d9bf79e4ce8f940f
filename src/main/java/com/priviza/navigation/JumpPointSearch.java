package com.priviza.navigation;

import com.priviza.core.NovaLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.class_638;

/**
 * Jump Point Search (JPS) pathfinder for open terrain.
 *
 * When moving in a straight direction on open terrain, most nodes are pruned —
 * only "jump points" (where obstacles create forced neighbors, or the goal is
 * reached) are enqueued.
 *
 * Constraints:
 *   - Only used when the start and goal Y differ by at most 5
 *   - A single jump stops after MAX_JUMP_DISTANCE steps
 *   - Search is capped by MAX_JUMP_POINTS and TIMEOUT_MS
 */
public class JumpPointSearch {

    /**
     * Each poll of the open queue counts against this cap, including stale entries that are
     * skipped.
     */
    private static final int MAX_JUMP_POINTS = 32_000;
    /**
     * One jump scans at most this many cells before returning an intermediate point.
     */
    private static final int MAX_JUMP_DISTANCE = 200;
    /**
     * Checked only between polls, so the eight jumps of a single expansion can overrun it.
     */
    private static final long TIMEOUT_MS = 150;

    // Cardinal + diagonal neighbor directions
    private static final int[][] CARDINALS = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
    private static final int[][] DIAGONALS = {{1, -1}, {-1, -1}, {1, 1}, {-1, 1}};

    /**
     * Search node. fCost is fixed at construction, so a cheaper route to the same cell is added as
     * a new node rather than updated.
     */
    public static class JNode implements Comparable<JNode> {
        public final int x, y, z;
        public final float gCost, fCost;
        public final JNode parent;

        JNode(int x, int y, int z, float gCost, float hCost, JNode parent) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.gCost = gCost;
            this.fCost = gCost + hCost;
            this.parent = parent;
        }

        @Override
        public int compareTo(JNode o) {
            // Ordered by fCost alone, so ties leave open in no defined order.
            return Float.compare(this.fCost, o.fCost);
        }

        /**
         * Packs x and z into 20 bits each and y into 12 bits. Coordinates 1,048,576 apart on x or
         * z give the same key. y is distinct only for -512 through 3583.
         */
        long posKey() {
            return ((long)(x + 30000000) & 0xFFFFF)
                 | (((long)(z + 30000000) & 0xFFFFF) << 20)
                 | (((long)(y + 512) & 0xFFF) << 40);
        }
    }

    /**
     * Check if a block position is walkable using block cache IDs.
     * A position is walkable if:
     *   - It's AIR (feet position, cache id 0)
     *   - The block AT y+1 is AIR (head clearance, cache id 0)
     *   - The block BELOW it is SOLID (ground support, cache id 2)
     */
    private static boolean isWalkable(NovaPathfinder.BlockCache cache, class_638 world, int x, int y, int z) {
        byte feet = cache.getBlock(world, x, y, z);
        if (feet != 0) return false;

        byte head = cache.getBlock(world, x, y + 1, z);
        if (head != 0) return false;

        byte ground = cache.getBlock(world, x, y - 1, z);
        return ground == 2;
    }

    /**
     * Find the walkable Y at an XZ column, checking y, then y+1, then y-1.
     * Returns Integer.MIN_VALUE if no walkable position found within ±1.
     */
    private static int findWalkableY(NovaPathfinder.BlockCache cache, class_638 world, int x, int y, int z) {
        // Same level first, then one up, then one down, so flat ground wins when several are
        // walkable.
        if (isWalkable(cache, world, x, y, z)) return y;
        if (isWalkable(cache, world, x, y + 1, z)) return y + 1;
        if (isWalkable(cache, world, x, y - 1, z)) return y - 1;
        return Integer.MIN_VALUE;
    }

    /**
     * Euclidean heuristic, scaled by 0.95.
     */
    private static float heuristic(int x, int y, int z, int goalX, int goalY, int goalZ) {
        float dx = x - goalX;
        float dy = y - goalY;
        float dz = z - goalZ;
        // The 0.95 factor keeps the estimate below straight-line distance. An offset of (3, 0, 4)
        // scores 4.75 instead of 5.
        return (float)(Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.95f);
    }

    /**
     * Jump from (x,y,z) in direction (dx,dz) until finding a goal, dead end,
     * step-up, or an obstacle that creates forced neighbors.
     *
     * Forced neighbor rules:
     *   - Straight (dx or dz only): If a block blocks the side AND the next cell
     *     on that side is open, that's a forced neighbor.
     *   - Diagonal (dx != 0 && dz != 0): Stop if a side cell is blocked; otherwise
     *     recurse in both cardinal components; if either returns a jump point,
     *     this is also a jump point.
     *
     * Returns the jump point position, or null if the path dies.
     */
    private static int[] jump(NovaPathfinder.BlockCache cache, class_638 world,
                               int x, int y, int z, int dx, int dz,
                               int goalX, int goalY, int goalZ) {
        // Walks one cell per loop and returns the first cell that is the goal column, has a forced
        // neighbour or ends the jump. Returns null when the next column has no walkable cell
        // within one block of the current height.
        int jumpSteps = 0;

        while (true) {
            int nx = x + dx;
            int nz = z + dz;
            jumpSteps++;

            // Jump distance cap
            if (jumpSteps > MAX_JUMP_DISTANCE) {
                // Return the current, already checked position as a jump point so the search can continue from here
                return new int[]{x, y, z};
            }

            // The result is at most one block from y, so each step climbs or drops at most one
            // block.
            int ny = findWalkableY(cache, world, nx, y, nz);

            // Dead end
            if (ny == Integer.MIN_VALUE) return null;

            // Step-up (dy > 1) → not valid in JPS
            if (Math.abs(ny - y) > 1) return null;

            // Goal reached
            if (nx == goalX && nz == goalZ && Math.abs(ny - goalY) <= 2) {
                // The goal needs an exact XZ match here. findPath's own goal test is looser.
                return new int[]{nx, ny, nz};
            }

            // Forced neighbor check
            if (dx != 0 && dz != 0) {
                // Diagonal: check the two side cells adjacent to the diagonal path
                boolean blockedZSide = findWalkableY(cache, world, x, y, nz) == Integer.MIN_VALUE;
                // Both side cells are tested at the current height. A blocked side ends the
                // diagonal jump at the next cell.
                boolean blockedXSide = findWalkableY(cache, world, nx, y, z) == Integer.MIN_VALUE;
                // If either side is blocked, stop here
                if (blockedZSide || blockedXSide) {
                    return new int[]{nx, ny, nz};
                }
                // Recursively check cardinal directions for jump points
                int[] horizJump = jump(cache, world, nx, ny, nz, dx, 0, goalX, goalY, goalZ);
                // Every diagonal step runs two full cardinal jumps of up to MAX_JUMP_DISTANCE
                // cells each. That is the main cost of a diagonal scan.
                if (horizJump != null) return new int[]{nx, ny, nz};
                int[] vertJump = jump(cache, world, nx, ny, nz, 0, dz, goalX, goalY, goalZ);
                if (vertJump != null) return new int[]{nx, ny, nz};
            } else if (dx != 0) {
                // Along X: check for forced neighbors
                boolean blockedPos = findWalkableY(cache, world, x, y, z + 1) == Integer.MIN_VALUE;
                // A forced neighbour exists where the current cell's side is blocked but the next
                // cell's side on the same side is open.
                boolean blockedNeg = findWalkableY(cache, world, x, y, z - 1) == Integer.MIN_VALUE;
                if ((blockedPos && findWalkableY(cache, world, nx, y, nz + 1) != Integer.MIN_VALUE) ||
                    (blockedNeg && findWalkableY(cache, world, nx, y, nz - 1) != Integer.MIN_VALUE)) {
                    return new int[]{nx, ny, nz};
                }
            } else {
                // Along Z: check for forced neighbors
                boolean blockedPos = findWalkableY(cache, world, x + 1, y, z) == Integer.MIN_VALUE;
                boolean blockedNeg = findWalkableY(cache, world, x - 1, y, z) == Integer.MIN_VALUE;
                if ((blockedPos && findWalkableY(cache, world, nx + 1, ny, nz) != Integer.MIN_VALUE) ||
                    (blockedNeg && findWalkableY(cache, world, nx - 1, ny, nz) != Integer.MIN_VALUE)) {
                    return new int[]{nx, ny, nz};
                }
            }

            // Height is carried forward, so the walk follows terrain one block per step.
            x = nx;
            y = ny;
            z = nz;
        }
    }

    /**
     * Run JPS pathfinding. Returns a list of PathNodes on success, null on failure.
     * Only works on open terrain — returns null if constraints are violated.
     */
    public static List<NovaPathfinder.PathNode> findPath(
            int startX, int startY, int startZ,
            int goalX, int goalY, int goalZ,
            NovaPathfinder.BlockCache cache, class_638 world) {

        long startTime = System.currentTimeMillis();

        // Strict height filter: only use JPS when Y-delta <= 5
        if (Math.abs(startY - goalY) > 5) {
            return null;
        }

        PriorityQueue<JNode> open = new PriorityQueue<>();
        // Maps position key to the best gCost expanded there. Duplicate nodes stay in open and are
        // dropped when polled.
        HashMap<Long, Float> closed = new HashMap<>();

        JNode start = new JNode(startX, startY, startZ, 0, heuristic(startX, startY, startZ, goalX, goalY, goalZ), null);
        open.add(start);

        int jumpPointsExplored = 0;

        while (!open.isEmpty()) {
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                NovaLogger.debugLog("JPS: Timeout after " + jumpPointsExplored + " jump points");
                return null;
            }

            if (jumpPointsExplored >= MAX_JUMP_POINTS) {
                NovaLogger.debugLog("JPS: Hit jump point cap (" + MAX_JUMP_POINTS + ")");
                return null;
            }

            JNode current = open.poll();
            jumpPointsExplored++;

            // Goal check (within 1 block XZ, 2 blocks Y)
            int dx = Math.abs(current.x - goalX);
            int dz = Math.abs(current.z - goalZ);
            int dy = Math.abs(current.y - goalY);
            // Looser than jump's test: any cell within one block in XZ counts. This lets a path
            // end beside the goal.
            if (dx <= 1 && dz <= 1 && dy <= 2) {
                return reconstructPath(current, startX, startY, startZ);
            }

            long key = current.posKey();
            Float prev = closed.get(key);
            // A node is skipped when its cell was already expanded at equal or lower cost.
            if (prev != null && prev <= current.gCost) continue;
            closed.put(key, current.gCost);

            // Expand: find jump points in all 8 directions
            for (int[] dir : CARDINALS) {
                int[] jp = jump(cache, world, current.x, current.y, current.z, dir[0], dir[1], goalX, goalY, goalZ);
                if (jp != null) {
                    // A cardinal jump moves along one axis, so the Manhattan term is the true XZ
                    // distance. Each block of height adds 1.4: a jump 5 east and 1 up costs 6.4.
                    float dist = Math.abs(jp[0] - current.x) + Math.abs(jp[2] - current.z)
                               + Math.abs(jp[1] - current.y) * 1.4f;
                    float g = current.gCost + dist;
                    float h = heuristic(jp[0], jp[1], jp[2], goalX, goalY, goalZ);
                    JNode succ = new JNode(jp[0], jp[1], jp[2], g, h, current);
                    Long sk = succ.posKey();
                    Float sp = closed.get(sk);
                    // A successor is queued only if its cell is unexpanded or the new route is
                    // cheaper.
                    if (sp == null || sp > g) {
                        open.add(succ);
                    }
                }
            }

            for (int[] dir : DIAGONALS) {
                int[] jp = jump(cache, world, current.x, current.y, current.z, dir[0], dir[1], goalX, goalY, goalZ);
                if (jp != null) {
                    // Diagonal jumps move equally on x and z. Three steps cost sqrt(18), about
                    // 4.24, plus 1.4 per block of height.
                    float distXZ = (float) Math.sqrt((jp[0] - current.x) * (jp[0] - current.x)
                                                   + (jp[2] - current.z) * (jp[2] - current.z));
                    float g = current.gCost + distXZ + Math.abs(jp[1] - current.y) * 1.4f;
                    float h = heuristic(jp[0], jp[1], jp[2], goalX, goalY, goalZ);
                    JNode succ = new JNode(jp[0], jp[1], jp[2], g, h, current);
                    Long sk = succ.posKey();
                    Float sp = closed.get(sk);
                    if (sp == null || sp > g) {
                        open.add(succ);
                    }
                }
            }
        }

        NovaLogger.debugLog("JPS: No path found after " + jumpPointsExplored + " jump points");
        return null;
    }

    /**
     * Walk the parent chain to produce a PathNode list compatible with NovaPathfinder.
     * Interpolates between jump points to produce unit steps.
     */
    private static List<NovaPathfinder.PathNode> reconstructPath(JNode goal, int startX, int startY, int startZ) {
        List<JNode> jumpPoints = new ArrayList<>();
        JNode node = goal;
        while (node != null) {
            jumpPoints.add(node);
            node = node.parent;
        }
        // The parent chain runs from goal back to start. It is reversed so the path begins at the
        // start node.
        Collections.reverse(jumpPoints);

        List<NovaPathfinder.PathNode> path = new ArrayList<>();

        // Each segment emits its start cell but not its end cell, so shared jump points appear
        // once.
        for (int i = 0; i < jumpPoints.size() - 1; i++) {
            JNode from = jumpPoints.get(i);
            JNode to = jumpPoints.get(i + 1);
            interpolateSegment(path, from.x, from.y, from.z, to.x, to.y, to.z);
        }

        // Add final node
        if (!jumpPoints.isEmpty()) {
            JNode last = jumpPoints.get(jumpPoints.size() - 1);
            // The segment loop never emits the last jump point. If the start already met the goal,
            // this is the only node.
            path.add(new NovaPathfinder.PathNode(last.x, last.y, last.z, NovaPathfinder.MoveType.WALK_FORWARD, 0, 0, null));
        }

        NovaLogger.debugLog("JPS: Path found — " + jumpPoints.size() + " jump points → " + path.size() + " path nodes");
        return path;
    }

    /**
     * Interpolate between two jump points to produce unit-step path nodes.
     */
    private static void interpolateSegment(List<NovaPathfinder.PathNode> path,
                                            int x1, int y1, int z1,
                                            int x2, int y2, int z2) {
        int dx = x2 - x1;
        int dz = z2 - z1;
        // Chebyshev length equals the number of unit steps on the straight or diagonal line a jump
        // produces.
        int steps = Math.max(Math.abs(dx), Math.abs(dz));

        if (steps == 0) return;

        for (int i = 0; i < steps; i++) {
            // t runs from 0 to (steps-1)/steps. From (0,64,0) to (3,65,3) this gives (0,64,0),
            // (1,64,1), (2,65,2).
            float t = (float) i / steps;
            int x = x1 + Math.round(dx * t);
            int z = z1 + Math.round(dz * t);
            int y = y1 + Math.round((y2 - y1) * t);

            NovaPathfinder.MoveType move;
            if (Math.abs(dx) > 0 && Math.abs(dz) > 0) {
                move = NovaPathfinder.MoveType.WALK_DIAGONAL;
            } else {
                move = NovaPathfinder.MoveType.WALK_FORWARD;
            }

            path.add(new NovaPathfinder.PathNode(x, y, z, move, 0, 0, null));
        }
    }
}
