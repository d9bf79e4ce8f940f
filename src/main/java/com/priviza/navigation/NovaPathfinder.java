package com.priviza.navigation;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.util.RateLimitedLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2356;
import net.minecraft.class_2397;
import net.minecraft.class_2420;
import net.minecraft.class_243;
import net.minecraft.class_2473;
import net.minecraft.class_2508;
import net.minecraft.class_2521;
import net.minecraft.class_2533;
import net.minecraft.class_2551;
import net.minecraft.class_2577;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_5777;
import net.minecraft.class_638;
import net.minecraft.class_7713;
import net.minecraft.class_7715;

/**
 * NovaPathfinder: Lightweight pathfinder for Nova companions.
 * <p>
 * Tries JPS+ first and falls back to A*. Supports 9 movement types: walk forward,
 * diagonal, step-up, drop-down, jump-gap, swim, ladder-climb, door-interact and
 * safe fall into water. Includes a chunk-aware block cache and a 150ms search
 * timeout that scales with the node cap.
 */
public class NovaPathfinder {
    // ===== BLOCK CLASSIFICATION CONSTANTS =====
    public static final byte BLOCK_AIR = 0;
    /**
     * All four values fit in 2 bits, which the BlockCache packing relies on. A zeroed packed entry
     * reads back as BLOCK_AIR.
     */
    public static final byte BLOCK_WATER = 1;
    public static final byte BLOCK_SOLID = 2;
    public static final byte BLOCK_AVOID = 3;

    /** Upper bound for the A* node cap. */
    private static final int FALLBACK_MAX_NODES = 16_000;
    /** Base time for a single A* search in milliseconds. */
    private static final long TIMEOUT_MS = 150;

    // ===== CLASSIFY A BLOCKSTATE =====

    /**
     * Classifies a single BlockState into one of the four pathfinding block types.
     * <p>
     * Priority order (first match wins):
     * <ol>
     *   <li>AVOID — damaging blocks</li>
     *   <li>WATER — water blocks (swimmable, passable, not walkable surface)</li>
     *   <li>AIR — empty or passable non-water blocks, open doors/gates/trapdoors</li>
     *   <li>SOLID — leaves, closed doors, and any block with a collision shape</li>
     * </ol>
     *
     * @param state the block state to classify
     * @return one of BLOCK_AIR, BLOCK_WATER, BLOCK_SOLID, BLOCK_AVOID
     */
    private static byte classifyBlock(class_2680 state) {
        class_2248 block = state.method_26204();

        // --- AVOID: damage sources MUST be caught before water/air ---
        if (block == class_2246.field_10164 ||
            block == class_2246.field_10036 ||
            block == class_2246.field_22089 ||
            block == class_2246.field_10029 ||
            block == class_2246.field_10606 ||
            block == class_2246.field_10092 ||
            block == class_2246.field_16999 ||
            block == class_2246.field_17350 ||
            block == class_2246.field_23860 ||
            block == class_2246.field_27879) {
            return BLOCK_AVOID;
        }

        // --- WATER: swimmable, passable, not walkable surface ---
        if (block == class_2246.field_10382) {
            return BLOCK_WATER;
        }

        // --- AIR: empty, passable non-water blocks ---
        if (state.method_26215()) {
            return BLOCK_AIR;
        }

        // Explicit AIR blocks
        if (block == class_2246.field_10336 ||
            block == class_2246.field_10099 ||
            block == class_2246.field_22092 ||
            block == class_2246.field_22093 ||
            block == class_2246.field_10523 ||
            block == class_2246.field_10301) {
            return BLOCK_AIR;
        }

        // Passable block types treated as air for pathfinding
        if (block instanceof class_2508 ||
            block instanceof class_2551 ||
            block instanceof class_7713 ||
            block instanceof class_7715) {
            return BLOCK_AIR;
        }

        // Open = passable (AIR), closed = SOLID
        if (block instanceof class_2323) {
            try {
                // If the property lookup throws, the state falls through to SOLID, the same result
                // as closed.
                if (state.method_11654(class_2323.field_10945)) {
                    return BLOCK_AIR;
                }
            } catch (Exception ignored) {}
            return BLOCK_SOLID;
        }

        // Open = passable (AIR), closed = SOLID
        if (block instanceof class_2349) {
            try {
                // As above, a failed lookup reads SOLID.
                if (state.method_11654(class_2349.field_11026)) {
                    return BLOCK_AIR;
                }
            } catch (Exception ignored) {}
            return BLOCK_SOLID;
        }

        // Open = passable (AIR), closed = SOLID
        if (block instanceof class_2533) {
            try {
                // As above, a failed lookup reads SOLID.
                if (state.method_11654(class_2533.field_11631)) {
                    return BLOCK_AIR;
                }
            } catch (Exception ignored) {}
            return BLOCK_SOLID;
        }

        // Further passable blocks and block types
        if (block == class_2246.field_9983 ||
            block == class_2246.field_10597 ||
            block instanceof class_2356 ||
            block instanceof class_2521 ||
            block instanceof class_2320 ||
            block == class_2246.field_10428 ||
            block == class_2246.field_10112 ||
            block == class_2246.field_10313 ||
            block instanceof class_2302 ||
            block instanceof class_2473 ||
            block instanceof class_2420 ||
            block == class_2246.field_28680 ||
            block == class_2246.field_10477 ||
            block instanceof class_2577 ||
            block == class_2246.field_10167 ||
            block == class_2246.field_10425 ||
            block == class_2246.field_10025 ||
            block == class_2246.field_10546 ||
            block == class_2246.field_10589 ||
            block == class_2246.field_10348 ||
            block == class_2246.field_10091 ||
            block == class_2246.field_28686 ||
            block == class_2246.field_28677 ||
            block instanceof class_5777) {
            return BLOCK_AIR;
        }

        // Placed ahead of the generic tests, so class_2397 always reads SOLID, whatever
        // method_26225 or its collision shape say.
        if (block instanceof class_2397) {
            return BLOCK_SOLID;
        }

        // A true method_26225 returns SOLID without the collision-shape query below.
        if (state.method_26225()) {
            return BLOCK_SOLID;
        }

        // --- COLLISION SHAPE FALLBACK ---
        // Query the collision shape against an empty block view: no shape = passable.
        try {
            if (state.method_26220(class_2682.field_12294, class_2338.field_10980).method_1110()) {
                return BLOCK_AIR;
            }
            return BLOCK_SOLID;
        } catch (Exception e) {
            if (RateLimitedLogger.shouldLog("block_classify")) {
                NovaLogger.debugLog("PATHFINDER: Block classify exception for " + block.getClass().getSimpleName()
                    + ": " + e.getClass().getSimpleName());
            }
            return BLOCK_SOLID;  // Safety-first: unknown blocks treated as solid
        }
    }

    // ===== CHUNK-AWARE BLOCK CACHE =====

    /**
     * 2-bit-per-block packed chunk cache for fast pathfinding lookups.
     * <p>
     * Each chunk is 16x16 blocks x 384 Y levels (-64 to 320).
     * Block classifications are 2 bits each (4 blocks per byte).
     * Entries expire after {@code CACHE_TTL_MS}.
     */
    static class BlockCache {
        /**
         * Both maps are kept in step: every insert and every removal touches the same key in each.
         */
        private final Map<Long, byte[]> chunkCache = new ConcurrentHashMap<>();
        private final Map<Long, Long> chunkTimestamps = new ConcurrentHashMap<>();
        /**
         * The TTL governs cache hits; evictStale removes only entries older than four times this.
         */
        private static final long CACHE_TTL_MS = 5000;
        private static final int WORLD_HEIGHT = 384;      // -64 to 320
        private static final int MIN_Y = -64;
        private static final int MAX_CACHED_CHUNKS = 512;

        // Background-safe mode: when true, getBlock() never queries the world.
        // Any block not already in chunkCache (or outside the cached Y range) is
        // returned as SOLID so the search treats unknown space as a wall.
        private volatile boolean backgroundMode = false;

        // Y range hint: limits which Y layers get eagerly populated by classifyChunk().
        // Expanded by setYRangeHint() when start/goal Y coords are provided.
        private int scanMinY = -16;
        /**
         * Default range is -16 inclusive to 192 exclusive.
         */
        private int scanMaxY = 192;

        void setBackgroundMode(boolean enabled) { this.backgroundMode = enabled; }

        /** Set the eagerly-populated Y range to cover start/goal Y coords plus a margin. */
        void setYRangeHint(int startY, int goalY) {
            // Call this before any chunk is cached. Packed layers outside the range in force at
            // fill time stay 0 (AIR), and getBlock uses the current range to decide whether to
            // read them. Example: start Y 70 and goal Y 10 give lo -22 and hi 102, so layers
            // -22..101 are filled.
            int lo = Math.min(startY, goalY) - 32;
            int hi = Math.max(startY, goalY) + 32;
            this.scanMinY = Math.max(MIN_Y, lo);
            // The upper bound is exclusive; 320 is the top of the world height.
            this.scanMaxY = Math.min(MIN_Y + WORLD_HEIGHT, hi);
        }

        /**
         * Get the block classification at the given world coordinates.
         * Uses the packed chunk cache for fast O(1) lookups.
         *
         * @param world the client world
         * @param x     world block X
         * @param y     world block Y
         * @param z     world block Z
         * @return one of BLOCK_AIR, BLOCK_WATER, BLOCK_SOLID, BLOCK_AVOID
         */
        byte getBlock(class_638 world, int x, int y, int z) {
            // Y bounds check — no valid block outside world height
            if (y < MIN_Y || y >= MIN_Y + WORLD_HEIGHT) return BLOCK_AIR;

            // Get chunk key
            long chunkKey = class_1923.method_8331(x >> 4, z >> 4);
            long now = System.currentTimeMillis();

            // Check cache
            byte[] packed = chunkCache.get(chunkKey);
            Long timestamp = chunkTimestamps.get(chunkKey);
            // A chunk is a hit when both maps hold it and it is younger than CACHE_TTL_MS; in
            // background mode its age is ignored, since the worker cannot reclassify it.
            if (packed != null && timestamp != null && (backgroundMode || (now - timestamp) < CACHE_TTL_MS)) {
                // Cached chunk, but Y outside the populated range: query the single block
                if (y < scanMinY || y >= scanMaxY) {
                    if (backgroundMode) return BLOCK_SOLID;  // Don't hit world from bg thread
                    return classifySingleBlock(world, x, y, z);
                }
                // x & 0xF matches the flooring of x >> 4 for negatives: x -1 lies in chunk -1 at
                // local x 15.
                return getFromPacked(packed, x & 0xF, y - MIN_Y, z & 0xF);
            }

            // Cache miss — in background mode, DO NOT query the world.
            // Unknown space is treated as a wall.
            if (backgroundMode) {
                return BLOCK_SOLID;
            }

            // Main-thread query path — classify entire chunk and cache
            packed = classifyChunk(world, x >> 4, z >> 4);
            // null means the chunk was not loaded or classification threw. Such results are never
            // cached, so the next read of that chunk tries again.
            if (packed != null) {
                // Enforce chunk cache cap with batch eviction
                if (chunkCache.size() >= MAX_CACHED_CHUNKS - 52) {
                    // Triggers at 460 entries (512 - 52). First, chunks older than 4*CACHE_TTL_MS
                    // (20 s) are dropped. Only if 512 or more remain are the 128 oldest removed.
                    // The new chunk is inserted after this step.
                    evictStale();
                    if (chunkCache.size() >= MAX_CACHED_CHUNKS) {
                        // Full cache: evict oldest 128 chunks in one pass
                        int toEvict = Math.max(1, MAX_CACHED_CHUNKS - 384);
                        // Oldest by classification time. The keys are collected into a list first,
                        // so removal starts only after the sort has finished.
                        chunkTimestamps.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue())
                            .limit(toEvict)
                            .map(Map.Entry::getKey)
                            .toList()
                            .forEach(k -> { chunkCache.remove(k); chunkTimestamps.remove(k); });
                    }
                }
                // The timestamp records classification time, so even a chunk read constantly is
                // reclassified every CACHE_TTL_MS.
                chunkCache.put(chunkKey, packed);
                chunkTimestamps.put(chunkKey, now);
                return getFromPacked(packed, x & 0xF, y - MIN_Y, z & 0xF);
            }

            // Chunk not loaded — classify just this single block (main thread only)
            return classifySingleBlock(world, x, y, z);
        }

        /**
         * Classify a single block at the given world coordinates.
         * Used as fallback when chunk-level classification is unavailable.
         */
        private byte classifySingleBlock(class_638 world, int x, int y, int z) {
            try {
                class_2338 pos = new class_2338(x, y, z);
                return classifyBlock(world.method_8320(pos));
            } catch (Exception e) {
                // Failures here read as AIR, whereas a failed shape query inside classifyBlock
                // reads SOLID.
                return BLOCK_AIR;
            }
        }

        /**
         * Classify a chunk's blocks in the hinted Y range and store results in a
         * 2-bit-packed byte array (4 blocks per byte).
         * <p>
         * Packing layout:
         *   index = ly * 16 * 16 + lz * 16 + lx
         *   byteIndex = index / 4
         *   bitOffset = (index % 4) * 2
         */
        private byte[] classifyChunk(class_638 world, int chunkX, int chunkZ) {
            try {
                // Check if chunk is loaded before accessing blocks
                class_2818 worldChunk = world.method_8497(chunkX, chunkZ);
                if (worldChunk == null) return null;  // Chunk not loaded

                int totalBlocks = 16 * 16 * WORLD_HEIGHT;  // 98,304 blocks
                int packedSize = (totalBlocks + 3) / 4;   // 24,576 bytes
                // Every layer starts as 0, which is BLOCK_AIR; only layers in the scan range below
                // are overwritten.
                byte[] packed = new byte[packedSize];

                // Only populate the Y range being actively queried
                int localMinY = Math.max(0, scanMinY - MIN_Y);
                // The default range -16..192 gives local layers 48..255: 208 of 384 layers filled,
                // which is 53,248 block lookups per chunk.
                int localMaxY = Math.min(WORLD_HEIGHT, scanMaxY - MIN_Y);
                // One mutable position is reused for every lookup in the chunk.
                class_2338.class_2339 pos = new class_2338.class_2339();

                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        for (int ly = localMinY; ly < localMaxY; ly++) {
                            int worldY = ly + MIN_Y;
                            // Converts the chunk origin to world coordinates; for example, chunk
                            // -2 starts at x -32.
                            pos.method_10103((chunkX << 4) + lx, worldY, (chunkZ << 4) + lz);
                            byte classification = classifyBlock(world.method_8320(pos));
                            setInPacked(packed, lx, ly, lz, classification);
                        }
                    }
                }

                return packed;
            } catch (Exception e) {
                return null;  // Chunk access failed
            }
        }

        // === 2-bit-per-block packed helpers ===

        /** Pack a linear index from (x,y,z). */
        private static int packIndex(int lx, int ly, int lz) {
            // The layout is Y-major. World (x 3, y 0, z 5) gives ly 64, so index = 64*256 + 5*16 +
            // 3 = 16467, which is byte 4116 at bit offset 6.
            return ly * 16 * 16 + lz * 16 + lx;
        }

        /** Get a 2-bit block classification from the packed byte array. */
        private static byte getFromPacked(byte[] packed, int lx, int ly, int lz) {
            int idx = packIndex(lx, ly, lz);
            int byteIdx = idx / 4;
            int bitOffset = (idx % 4) * 2;
            // This cannot trip for ly 0..383, because the last index, 98,303, lands in byte
            // 24,575, the last one allocated.
            if (byteIdx >= packed.length) return BLOCK_AIR;
            return (byte) ((packed[byteIdx] >> bitOffset) & 3);
        }

        /** Set a 2-bit block classification in the packed byte array. */
        private static void setInPacked(byte[] packed, int lx, int ly, int lz, byte value) {
            int idx = packIndex(lx, ly, lz);
            int byteIdx = idx / 4;
            int bitOffset = (idx % 4) * 2;
            if (byteIdx >= packed.length) return;
            // Clears the two target bits, then ORs in the new value masked to 2 bits, so the other
            // three blocks in the byte are untouched.
            packed[byteIdx] = (byte) ((packed[byteIdx] & ~(3 << bitOffset))
                                      | ((value & 3) << bitOffset));
        }

        // --- Cache management ---

        void clear() {
            chunkCache.clear();
            chunkTimestamps.clear();
        }

        void invalidateNear(int x, int z) {
            // x >> 4 floors, so x -1 is chunk -1. The 3x3 loop covers that chunk and its eight
            // neighbours.
            int cx = x >> 4, cz = z >> 4;
            // Invalidate 3x3 chunks around position
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long key = class_1923.method_8331(cx + dx, cz + dz);
                    chunkCache.remove(key);
                    chunkTimestamps.remove(key);
                }
            }
        }

        void evictStale() {
            long now = System.currentTimeMillis();
            chunkTimestamps.entrySet().removeIf(e -> {
                // 4 * 5000 = 20,000 ms.
                if ((now - e.getValue()) > CACHE_TTL_MS * 4) {
                    chunkCache.remove(e.getKey());
                    return true;
                }
                return false;
            });
        }
    }

    // ===== PATH NODE =====

    /**
     * Movement types supported by the pathfinder.
     * Each type defines a specific way to move between nodes.
     */
    public enum MoveType {
        WALK_FORWARD,      ///< Horizontal movement to adjacent block (N/S/E/W)
        WALK_DIAGONAL,     ///< Horizontal movement to diagonal block (NE/NW/SE/SW)
        STEP_UP,           ///< Step up one block (stairs/ledges)
        DROP_DOWN,         ///< Drop 1-3 blocks to lower ground
        JUMP_GAP,          ///< Jump over a gap, landing 2-3 blocks away
        SWIM,              ///< Swim through water
        CLIMB_LADDER,      ///< Climb a climbable block
        INTERACT_DOOR,     ///< Open a closed door or fence gate
        FALL_SAFE          ///< Safe fall 4+ blocks with water to break landing
    }

    /**
     * A node in the A* pathfinding graph.
     * <p>
     * Implements {@link Comparable} by fCost for use in the A* open set
     * {@link PriorityQueue}.
     * <p>
     * Position key is packed into a {@code long} for fast hashing in the
     * closed set:
     * <pre>
     *   key = ((long)(x + 30_000_000) << 38) | ((long)(z + 30_000_000) << 12) | (y & 0xFFF)
     * </pre>
     */
    public static class PathNode implements Comparable<PathNode> {
        /**
         * Immutable. The parent links form the path back to the start node.
         */
        public final int x, y, z;
        public final MoveType moveType;
        public final float gCost;    // Actual cost from start
        public final float fCost;    // gCost + heuristic
        public final PathNode parent;

        PathNode(int x, int y, int z, MoveType moveType, float gCost, float fCost, PathNode parent) {
            this.x = x; this.y = y; this.z = z;
            this.moveType = moveType;
            this.gCost = gCost;
            this.fCost = fCost;
            this.parent = parent;
        }

        @Override
        public int compareTo(PathNode other) {
            // Nodes with equal fCost come off the PriorityQueue in no defined order.
            return Float.compare(this.fCost, other.fCost);
        }

        long posKey() {
            // x and z are offset by 30,000,000 so they are non-negative. z plus the offset is
            // below 2^26, so it fits bits 12..37, and x starts at bit 38. Y keeps only its low 12
            // bits: -64 becomes 4032, so every Y from -64 to 319 stays distinct.
            return ((long) (x + 30_000_000) << 38) | ((long) (z + 30_000_000) << 12) | (y & 0xFFF);
        }

        public class_2338 toBlockPos() { return new class_2338(x, y, z); }
        /**
         * Horizontal block centre at feet Y.
         */
        public class_243 toVec3d() { return new class_243(x + 0.5, y, z + 0.5); }
    }

    // ===== WALKABILITY CHECK =====

    // Directions: N, S, E, W, and diagonals
    private static final int[][] CARDINALS = {{0, -1}, {0, 1}, {1, 0}, {-1, 0}};
    private static final int[][] DIAGONALS = {{1, -1}, {-1, -1}, {1, 1}, {-1, 1}};

    // Costs
    private static final float WALK_COST = 1.0f;
    private static final float DIAGONAL_COST = 1.414f;
    private static final float STEP_UP_COST = 1.4f;
    private static final float DROP_COST = 1.3f;
    private static final float JUMP_GAP_COST = 3.0f;
    private static final float SWIM_COST = 2.5f;
    private static final float CLIMB_COST = 2.0f;
    private static final float DOOR_COST = 3.0f;
    /**
     * Walking into water costs 1.0 + 4.0 = 5.0 (5.414 diagonally), twice SWIM_COST.
     */
    private static final float WATER_PENALTY = 4.0f;
    /**
     * Added once per AVOID neighbour; all five checked cells together add at most 40.
     */
    private static final float HAZARD_PROXIMITY_PENALTY = 8.0f;

    // Euclidean distance heuristic, scaled by 0.95
    private static float heuristic(int x, int y, int z, int gx, int gy, int gz) {
        float dx = x - gx, dy = y - gy, dz = z - gz;
        // Straight-line distance times 0.95: a goal 10 blocks away scores 9.5.
        return (float) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.95f);
    }

    // ===== PUBLIC API =====

    /**
     * Synchronous pathfinding search on the current thread.
     * <p>
     * For targets within 15 blocks vertically, JPS+ is tried first; otherwise (or
     * if JPS+ finds nothing) A* runs with a {@code PriorityQueue} open set and a
     * {@code HashMap} closed set keyed by a packed long position. A* move types:
     * <ul>
     *   <li>WALK_FORWARD — cardinal adjacent, 1.0 cost</li>
     *   <li>WALK_DIAGONAL — diagonal adjacent with clear corners, 1.414 cost</li>
     *   <li>STEP_UP — adjacent one block up, 1.4 cost</li>
     *   <li>DROP_DOWN — adjacent 1-3 blocks down, 1.3 cost + fall</li>
     *   <li>JUMP_GAP — cardinal 2-3 blocks away, 3.0 cost + gap validation</li>
     *   <li>SWIM — water-based movement, 2.5 cost</li>
     *   <li>CLIMB_LADDER — vertical move through climbable column, 2.0 cost</li>
     *   <li>INTERACT_DOOR — closed door or fence gate, 3.0 cost</li>
     *   <li>FALL_SAFE — 4-22 block fall into water</li>
     * </ul>
     *
     * @param startX        start X position
     * @param startY        start Y position
     * @param startZ        start Z position
     * @param goalX         goal X position
     * @param goalY         goal Y position
     * @param goalZ         goal Z position
     * @param cache         BlockCache for chunk-aware batch lookups
     * @param world         client world for direct block queries
     * @param maxNodes      maximum nodes to explore (adjusted by Y distance)
     * @return ordered path list, or null if no path found within limits
     */
    public static List<PathNode> findPathSync(int startX, int startY, int startZ,
                                               int goalX, int goalY, int goalZ,
                                               BlockCache cache, class_638 world, int maxNodes) {
        // ── JPS+ fast path — try first, fall back to A* if null ────────────────
        // Skip JPS+ for cross-floor targets (|dy| > 15); A* handles those.
        int absDy = Math.abs(startY - goalY);
        // The two gates overlap. For |dy| 11..15, JPS+ runs first, and A* gets the raised node cap
        // only if it falls back.
        if (absDy <= 15) {
            try {
                long jpsStart = System.currentTimeMillis();
                List<PathNode> jpsResult = com.priviza.navigation.JumpPointSearch.findPath(
                    startX, startY, startZ, goalX, goalY, goalZ, cache, world);
                if (jpsResult != null && !jpsResult.isEmpty()) {
                    long jpsElapsed = System.currentTimeMillis() - jpsStart;
                    NovaLogger.debugLog("NOVA_PATH: JPS+ found path (" + jpsResult.size()
                        + " nodes, " + jpsElapsed + "ms) — skipping A*");
                    // A non-empty JPS+ result is returned as is, without this method's node cap,
                    // timeout or goal tolerance.
                    return jpsResult;
                }
                long jpsElapsedMs = System.currentTimeMillis() - jpsStart;
                NovaLogger.debugLog("NOVA_PATH: JPS+ returned null (" + jpsElapsedMs + "ms) — falling back to A*");
            } catch (Exception jpsE) {
                NovaLogger.debugLog("NOVA_PATH: JPS+ exception: " + jpsE.getClass().getSimpleName() + " — falling back to A*");
            }
        }
        long startTime = System.currentTimeMillis();

        // Scale node cap with Y distance: cliff/tower gaps require more exploration
        int effectiveMaxNodes = maxNodes;
        if (absDy > 10) {
            // Example: maxNodes 2000 and |dy| 20 give 2000 + 10*500 = 7000. When this branch
            // applies the result never exceeds 16,000. Only the A* search below uses it.
            effectiveMaxNodes = Math.min(FALLBACK_MAX_NODES, maxNodes + (absDy - 10) * 500);
        }

        PriorityQueue<PathNode> open = new PriorityQueue<>();
        // Maps each expanded position key to the gCost it was expanded with.
        HashMap<Long, Float> closed = new HashMap<>(); // posKey -> gCost

        PathNode startNode = new PathNode(startX, startY, startZ, MoveType.WALK_FORWARD, 0,
            heuristic(startX, startY, startZ, goalX, goalY, goalZ), null);
        open.add(startNode);

        int nodesExplored = 0;

        while (!open.isEmpty()) {
            // Timeout check — scales with node cap to avoid false timeouts on long paths
            long effectiveTimeout = TIMEOUT_MS + (long)(effectiveMaxNodes / 2000) * 30L;
            if (System.currentTimeMillis() - startTime > effectiveTimeout) {
                NovaLogger.debugLog("NOVA_PATH: A* timeout after " + nodesExplored + " nodes");
                return null;
            }

            // Node limit check — scales by Y distance
            if (nodesExplored >= effectiveMaxNodes) {
                NovaLogger.debugLog("NOVA_PATH: A* hit node cap (" + effectiveMaxNodes + ", dy=" + absDy + ")");
                return null;
            }

            PathNode current = open.poll();

            long key = current.posKey();
            Float bestG = closed.get(key);
            // Open-set entries are never updated in place, so one position can sit in the queue
            // several times. Any copy whose gCost is no better than the one already expanded is
            // dropped here.
            if (bestG != null && bestG <= current.gCost) continue;
            // Counts expansions, not pushes, so the open queue can grow well past the cap.
            closed.put(key, current.gCost);
            nodesExplored++;

            // Goal check — must be within 1 block horizontally and within 2 vertically
            if (Math.abs(current.x - goalX) <= 1 && Math.abs(current.z - goalZ) <= 1
                && Math.abs(current.y - goalY) <= 2) {
                // Reconstruct path
                List<PathNode> path = new ArrayList<>();
                // The list begins with the start node itself (WALK_FORWARD, gCost 0), so the
                // executor first targets the start block.
                PathNode node = current;
                while (node != null) {
                    path.add(node);
                    node = node.parent;
                }
                Collections.reverse(path);
                NovaLogger.debugLog("NOVA_PATH: A* found path with " + path.size()
                    + " nodes in " + (System.currentTimeMillis() - startTime) + "ms"
                    + " (explored " + nodesExplored + " nodes)");
                return path;
            }

            // --- 1. WALK_FORWARD (cardinal) ---
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1], ny = current.y;
                if (canWalk(cache, world, nx, ny, nz)) {
                    float g = current.gCost + WALK_COST + waterPenalty(cache, world, nx, ny, nz) + hazardProximityPenalty(cache, world, nx, ny, nz);
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.WALK_FORWARD, g, f, current));
                }
            }

            // --- 2. WALK_DIAGONAL ---
            for (int[] diag : DIAGONALS) {
                int nx = current.x + diag[0], nz = current.z + diag[1], ny = current.y;
                // Both side cells at feet level must be passable, so the diagonal never crosses a
                // solid or AVOID corner at that level. Head level is not checked for the side
                // cells.
                if (canWalk(cache, world, nx, ny, nz)
                    && isPassable(cache, world, current.x + diag[0], current.y, current.z)
                    && isPassable(cache, world, current.x, current.y, current.z + diag[1])) {
                    float g = current.gCost + DIAGONAL_COST + waterPenalty(cache, world, nx, ny, nz) + hazardProximityPenalty(cache, world, nx, ny, nz);
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.WALK_DIAGONAL, g, f, current));
                }
            }

            // --- 3. STEP_UP (cardinal, one block up) ---
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1], ny = current.y + 1;
                if (canStepUp(cache, world, current.x, current.y, current.z, nx, ny, nz)) {
                    // No water or hazard penalty is added to STEP_UP, DROP_DOWN, JUMP_GAP, SWIM,
                    // CLIMB or FALL_SAFE moves; only the two walk moves carry them.
                    float g = current.gCost + STEP_UP_COST;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.STEP_UP, g, f, current));
                }
            }

            // --- 4. STEP_UP (diagonal, one block up) ---
            for (int[] diag : DIAGONALS) {
                int nx = current.x + diag[0], nz = current.z + diag[1], ny = current.y + 1;
                if (canStepUp(cache, world, current.x, current.y, current.z, nx, ny, nz)
                    && isPassable(cache, world, current.x + diag[0], current.y, current.z)
                    && isPassable(cache, world, current.x, current.y, current.z + diag[1])) {
                    // 1.4 + 0.414 = 1.814: the step-up cost plus the diagonal extra.
                    float g = current.gCost + STEP_UP_COST + 0.414f;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.STEP_UP, g, f, current));
                }
            }

            // --- 5. DROP_DOWN (cardinal, 1-3 blocks down) ---
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1];
                for (int drop = 1; drop <= 3; drop++) {
                    int ny = current.y - drop;
                    if (canDrop(cache, world, current.x, current.y, current.z, nx, ny, nz, drop)) {
                        // Drops of 1, 2 and 3 blocks cost 1.3, 1.8 and 2.3.
                        float g = current.gCost + DROP_COST + (drop - 1) * 0.5f;
                        float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                        open.add(new PathNode(nx, ny, nz, MoveType.DROP_DOWN, g, f, current));
                        break; // Use shortest drop to minimize fall damage
                    }
                }
            }

            // --- 6. DROP_DOWN (diagonal, 1-3 blocks down) ---
            for (int[] diag : DIAGONALS) {
                int nx = current.x + diag[0], nz = current.z + diag[1];
                // Uses the same corner rule as the diagonal walk, checked once before any drop
                // depth is tried.
                if (isPassable(cache, world, current.x + diag[0], current.y, current.z)
                    && isPassable(cache, world, current.x, current.y, current.z + diag[1])) {
                    for (int drop = 1; drop <= 3; drop++) {
                        int ny = current.y - drop;
                        if (canDrop(cache, world, current.x, current.y, current.z, nx, ny, nz, drop)) {
                            float g = current.gCost + DROP_COST + (drop - 1) * 0.5f + 0.414f;
                            float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                            open.add(new PathNode(nx, ny, nz, MoveType.DROP_DOWN, g, f, current));
                            break;
                        }
                    }
                }
            }

            // --- 7. JUMP_GAP (cardinal, 2-3 blocks away) ---
            for (int[] card : CARDINALS) {
                for (int gap = 2; gap <= 3; gap++) {
                    int nx = current.x + card[0] * gap, nz = current.z + card[1] * gap, ny = current.y;
                    // Both gap lengths are tried independently, so one direction can add both a
                    // 2-block and a 3-block jump, each at cost 3.0.
                    if (canJumpGap(cache, world, current.x, current.y, current.z, nx, ny, nz, card, gap)) {
                        float g = current.gCost + JUMP_GAP_COST;
                        float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                        open.add(new PathNode(nx, ny, nz, MoveType.JUMP_GAP, g, f, current));
                    }
                }
            }

            // --- 8. SWIM (cardinal, water) ---
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1], ny = current.y;
                if (canSwim(cache, world, current.x, current.y, current.z, nx, ny, nz)) {
                    float g = current.gCost + SWIM_COST;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.SWIM, g, f, current));
                }
            }

            // --- 8b. SWIM (vertical, water) ---
            for (int swimDy : new int[]{1, -1}) {
                // A vertical swim keeps x and z. canSwim accepts it if either the current or the
                // target feet block is water.
                int sny = current.y + swimDy;
                if (canSwim(cache, world, current.x, current.y, current.z, current.x, sny, current.z)) {
                    float g = current.gCost + SWIM_COST;
                    float f = g + heuristic(current.x, sny, current.z, goalX, goalY, goalZ);
                    open.add(new PathNode(current.x, sny, current.z, MoveType.SWIM, g, f, current));
                }
            }

            // --- 9. CLIMB_LADDER (vertical, one block) ---
            for (int climbDy : new int[]{1, -1}) {
                int ny = current.y + climbDy;
                // canClimb returns false whenever the cache is in background mode, so paths built
                // by findPathAsync never contain CLIMB_LADDER nodes.
                if (canClimb(cache, world, current.x, ny, current.z)) {
                    float g = current.gCost + CLIMB_COST;
                    float f = g + heuristic(current.x, ny, current.z, goalX, goalY, goalZ);
                    open.add(new PathNode(current.x, ny, current.z, MoveType.CLIMB_LADDER, g, f, current));
                }
            }

            // --- 10. INTERACT_DOOR (cardinal, closed door or fence gate) ---
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1], ny = current.y;
                // canInteractDoor also returns false in background mode, so async paths never
                // contain INTERACT_DOOR nodes.
                if (canInteractDoor(cache, world, nx, ny, nz)) {
                    float g = current.gCost + DOOR_COST;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.INTERACT_DOOR, g, f, current));
                }
            }

            // --- 11. FALL_SAFE (cardinal, 4-22 blocks down, validated water landing) ---
            // Landing surface must be water and the column down to it must be clear.
            // A solid landing surface ends the scan.
            // Cost: DROP_COST base + 0.3 per block fallen.
            for (int[] card : CARDINALS) {
                int nx = current.x + card[0], nz = current.z + card[1];
                for (int drop = 4; drop <= 22; drop++) {
                    int ny = current.y - drop;
                    // Stops the scan at the bottom of the world height.
                    if (ny < BlockCache.MIN_Y) break;
                    // Landing surface must be water
                    byte landingSurface = cache.getBlock(world, nx, ny - 1, nz);
                    if (landingSurface != BLOCK_WATER) {
                        // AIR and AVOID landing surfaces skip this depth, and the scan continues
                        // downward.
                        if (landingSurface == BLOCK_SOLID) break; // solid ground ends the scan
                        continue;
                    }
                    // Column between current.y and ny must be clear; otherwise keep scanning
                    if (!isColumnClear(cache, world, nx, current.y, ny, nz)) continue;
                    // Cost is 1.3 + 0.3 per block: a 4-block fall costs 2.5 and a 22-block fall
                    // costs 7.9.
                    float g = current.gCost + DROP_COST + drop * 0.3f;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.FALL_SAFE, g, f, current));
                    break; // Shortest water-landing drop
                }
            }

            // --- 12. FALL_SAFE (diagonal, 4-22 blocks down, validated water landing) ---
            for (int[] diag : DIAGONALS) {
                int nx = current.x + diag[0], nz = current.z + diag[1];
                for (int drop = 4; drop <= 22; drop++) {
                    int ny = current.y - drop;
                    if (ny < BlockCache.MIN_Y) break;
                    byte landingSurface = cache.getBlock(world, nx, ny - 1, nz);
                    if (landingSurface != BLOCK_WATER) {
                        if (landingSurface == BLOCK_SOLID) break;
                        continue;
                    }
                    if (!isColumnClear(cache, world, nx, current.y, ny, nz)) continue;
                    // Same as the cardinal scan, plus 0.414 for the diagonal.
                    float g = current.gCost + DROP_COST + drop * 0.3f + 0.414f;
                    float f = g + heuristic(nx, ny, nz, goalX, goalY, goalZ);
                    open.add(new PathNode(nx, ny, nz, MoveType.FALL_SAFE, g, f, current));
                    break;
                }
            }
        }

        NovaLogger.debugLog("NOVA_PATH: A* exhausted open set after " + nodesExplored + " nodes");
        return null;
    }

    // ===== HELPER METHODS =====

    /**
     * Check if a block position is passable (air or water) — can be moved through.
     * Solid and hazard blocks are not passable.
     */
    private static boolean isPassable(BlockCache cache, class_638 world, int x, int y, int z) {
        byte block = cache.getBlock(world, x, y, z);
        return block == BLOCK_AIR || block == BLOCK_WATER;
    }

    /**
     * Calculate water penalty for a position.
     * Water costs WATER_PENALTY extra so the pathfinder prefers to avoid water,
     * but doesn't completely block passage.
     *
     * @return WATER_PENALTY if the position has water, 0.0 otherwise
     */
    private static float waterPenalty(BlockCache cache, class_638 world, int x, int y, int z) {
        return cache.getBlock(world, x, y, z) == BLOCK_WATER ? WATER_PENALTY : 0f;
    }

    /**
     * Check if a position is adjacent to dangerous blocks.
     * Adds a penalty for each adjacent AVOID block to push paths away from hazards.
     *
     * @return penalty amount (0.0 if safe, 8.0 per nearby hazard)
     */
    private static float hazardProximityPenalty(BlockCache cache, class_638 world, int x, int y, int z) {
        // Checks the four horizontal neighbours at feet level and the block two below the feet,
        // under the floor. Each AVOID adds 8.
        float penalty = 0f;
        if (cache.getBlock(world, x + 1, y, z) == BLOCK_AVOID) penalty += HAZARD_PROXIMITY_PENALTY;
        if (cache.getBlock(world, x - 1, y, z) == BLOCK_AVOID) penalty += HAZARD_PROXIMITY_PENALTY;
        if (cache.getBlock(world, x, y, z + 1) == BLOCK_AVOID) penalty += HAZARD_PROXIMITY_PENALTY;
        if (cache.getBlock(world, x, y, z - 1) == BLOCK_AVOID) penalty += HAZARD_PROXIMITY_PENALTY;
        // Also check two blocks below
        if (cache.getBlock(world, x, y - 2, z) == BLOCK_AVOID) penalty += HAZARD_PROXIMITY_PENALTY;
        return penalty;
    }

    /**
     * Check if a block can be walked on: feet and head passable, floor solid.
     *
     * @param cache BlockCache
     * @param world client world for fallback queries
     * @param x     X position to check
     * @param y     Y position (feet level)
     * @param z     Z position
     * @return true if all three blocks (feet, head, floor) are walkable
     */
    private static boolean canWalk(BlockCache cache, class_638 world, int x, int y, int z) {
        // A water floor fails this test; water at feet or head passes.
        byte feet = cache.getBlock(world, x, y, z);
        byte head = cache.getBlock(world, x, y + 1, z);
        byte floor = cache.getBlock(world, x, y - 1, z);
        return (feet == BLOCK_AIR || feet == BLOCK_WATER) &&
               (head == BLOCK_AIR || head == BLOCK_WATER) &&
               floor == BLOCK_SOLID;
    }

    /**
     * Check if we can step up from (cx, cy, cz) to (nx, ny, nz).
     * Requires 2 blocks clear above current feet level and walkable target.
     *
     * @param cache BlockCache
     * @param world client world
     * @return true if step-up movement is valid
     */
    private static boolean canStepUp(BlockCache cache, class_638 world, int cx, int cy, int cz, int nx, int ny, int nz) {
        // Clearance is checked above the current position; the target only needs canWalk.
        byte above1 = cache.getBlock(world, cx, cy + 1, cz);
        byte above2 = cache.getBlock(world, cx, cy + 2, cz);
        return (above1 == BLOCK_AIR || above1 == BLOCK_WATER) &&
               (above2 == BLOCK_AIR || above2 == BLOCK_WATER) &&
               canWalk(cache, world, nx, ny, nz);
    }

    /**
     * Check if we can drop from current position to target position dropping 1-3 blocks.
     * The target column must be clear down to the drop level; the target must be walkable.
     *
     * @param dropHeight number of blocks to drop (1-3)
     * @return true if drop movement is valid
     */
    private static boolean canDrop(BlockCache cache, class_638 world, int cx, int cy, int cz,
                                    int nx, int ny, int nz, int dropHeight) {
        // Scan from current level to target level for any blocking solids
        for (int dy = 0; dy >= -dropHeight; dy--) {
            // Scans the target column from the current feet level down to ny, both inclusive.
            byte block = cache.getBlock(world, nx, cy + dy, nz);
            // SOLID and AVOID both block traversal — must never drop THROUGH hazards
            if (block == BLOCK_SOLID || block == BLOCK_AVOID) {
                if (dy == -dropHeight) break; // drop ends at this level
                return false; // Blocked midway
            }
        }
        // Target must be walkable
        return canWalk(cache, world, nx, ny, nz);
    }

    /**
     * Check if we can jump across a gap.
     * All blocks in the gap must be AIR or WATER at feet and head level, with no solid
     * floor under them. Landing position must be walkable.
     *
     * @param direction cardinal direction of the jump
     * @param gapLength distance to the landing block (2 or 3)
     * @return true if jump-gap movement is valid
     */
    private static boolean canJumpGap(BlockCache cache, class_638 world, int cx, int cy, int cz,
                                       int nx, int ny, int nz, int[] direction, int gapLength) {
        // Check all gap blocks are clear at feet and head level
        for (int step = 1; step < gapLength; step++) {
            int gx = cx + direction[0] * step, gz = cz + direction[1] * step;
            byte gFeet = cache.getBlock(world, gx, cy, gz);
            byte gHead = cache.getBlock(world, gx, cy + 1, gz);
            // Block any SOLID or AVOID (hazard) blocks in the gap
            if (gFeet == BLOCK_SOLID || gFeet == BLOCK_AVOID) return false;
            if (gHead == BLOCK_SOLID || gHead == BLOCK_AVOID) return false;
            byte gBelow = cache.getBlock(world, gx, cy - 1, gz);
            // A WATER, AIR or AVOID block below a gap cell still counts as a hole.
            if (gBelow == BLOCK_SOLID) return false; // Must have a hole below
        }
        // Also check clear space above starting position for the jump
        byte jumpHead = cache.getBlock(world, cx, cy + 2, cz);
        // cy + 2 is the block above the jumper's head at the take-off position.
        if (jumpHead == BLOCK_SOLID || jumpHead == BLOCK_AVOID) return false;
        // Landing must be walkable
        return canWalk(cache, world, nx, ny, nz);
    }

    /**
     * Check if we can swim from (cx, cy, cz) to (nx, ny, nz).
     * At least one of the positions must be water, and both feet and head
     * at the target must be passable (air or water).
     *
     * @return true if swim movement is valid
     */
    private static boolean canSwim(BlockCache cache, class_638 world, int cx, int cy, int cz,
                                    int nx, int ny, int nz) {
        byte curFeet = cache.getBlock(world, cx, cy, cz);
        // Target must be passable (water or air)
        byte tarFeet = cache.getBlock(world, nx, ny, nz);
        byte tarHead = cache.getBlock(world, nx, ny + 1, nz);
        // At least one end must be water, so a move from air to air never counts as a swim.
        if (curFeet != BLOCK_WATER && tarFeet != BLOCK_WATER) return false;
        return (tarFeet == BLOCK_AIR || tarFeet == BLOCK_WATER) &&
               (tarHead == BLOCK_AIR || tarHead == BLOCK_WATER);
    }

    // Shared mutable position for climb/door block lookups (main thread only)
    private static final class_2338.class_2339 CLIMB_DOOR_POS = new class_2338.class_2339();

    /**
     * Check if a position is a climbable block with open space above.
     *
     * @return true if climb movement is valid at this position
     */
    private static boolean canClimb(BlockCache cache, class_638 world, int x, int y, int z) {
        // Need open space at head level
        byte head = cache.getBlock(world, x, y + 1, z);
        if (head == BLOCK_SOLID || head == BLOCK_AVOID) return false;

        // In background mode the world must not be queried
        if (cache.backgroundMode) return false;

        try {
            // This is a shared static position. The background-mode return above keeps the worker
            // thread from reaching it; only callers with background mode off write it.
            CLIMB_DOOR_POS.method_10103(x, y, z);
            class_2680 state = world.method_8320(CLIMB_DOOR_POS);
            class_2248 block = state.method_26204();
            // The block at the target Y itself must be one of these six class_2246 fields.
            return block == class_2246.field_9983 ||
                   block == class_2246.field_10597 ||
                   block == class_2246.field_23078 ||
                   block == class_2246.field_23079 ||
                   block == class_2246.field_22123 ||
                   block == class_2246.field_22124;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if a position has a closed door or fence gate that the bot can open
     * and then walk through. Closed ones are classified SOLID in the cache.
     *
     * @return true if door-interact movement is valid
     */
    private static boolean canInteractDoor(BlockCache cache, class_638 world, int x, int y, int z) {
        // Closed doors/gates are classified SOLID; anything else needs no interaction
        byte feet = cache.getBlock(world, x, y, z);
        // A cell that is not SOLID is either already passable or AVOID, so it never needs a door
        // move.
        if (feet != BLOCK_SOLID) return false;

        // In background mode the world must not be queried
        if (cache.backgroundMode) return false;

        try {
            CLIMB_DOOR_POS.method_10103(x, y, z);
            class_2680 state = world.method_8320(CLIMB_DOOR_POS);
            class_2248 block = state.method_26204();

            // Door at feet level — only closed doors need interaction
            if (block instanceof class_2323) {
                try {
                    // A failed property lookup counts as not interactable.
                    return !state.method_11654(class_2323.field_10945);
                } catch (Exception ignored) {}
                return false;
            }

            // Fence gate at feet level — only closed gates need interaction
            if (block instanceof class_2349) {
                try {
                    return !state.method_11654(class_2349.field_11026);
                } catch (Exception ignored) {}
                return false;
            }
        } catch (Exception e) {
            // Fall through
        }
        return false;
    }

    /**
     * Check that all blocks in a column between two Y levels (inclusive) are clear,
     * plus the block above the top.
     * Used to validate FALL_SAFE paths — no obstructions mid-fall.
     *
     * @param topY    Y of the fall start (inclusive)
     * @param bottomY landing Y (inclusive)
     * @return true if no block in the column is SOLID or AVOID
     */
    private static boolean isColumnClear(BlockCache cache, class_638 world, int x, int topY, int bottomY, int z) {
        // Inclusive at both ends, from the starting feet Y down to the landing Y.
        for (int y = topY; y >= bottomY; y--) {
            byte b = cache.getBlock(world, x, y, z);
            if (b == BLOCK_SOLID || b == BLOCK_AVOID) return false;
        }
        // Also confirm head clearance at start of fall
        byte startHead = cache.getBlock(world, x, topY + 1, z);
        // topY + 1 is the head cell at the start of the fall.
        return startHead != BLOCK_SOLID && startHead != BLOCK_AVOID;
    }

    // ===== ASYNC PATHFINDING =====
    // Compute paths off the game thread on a single daemon worker thread.
    // The executor is recreated if it has been shut down.
    private static volatile ExecutorService PATH_THREAD = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread, so a pending search does not keep the JVM alive.
        Thread t = new Thread(r, "Nova-Pathfinder");
        t.setDaemon(true);
        return t;
    });

    /**
     * Compute a path asynchronously on the pathfinder thread.
     * Retries with a doubled node cap when a search fails.
     * @return CompletableFuture with the path list, or null if no path found
     */
    public static CompletableFuture<List<PathNode>> findPathAsync(class_2338 start, class_2338 goal, class_638 world) {
        // Build a BlockCache for the requested range, then flip to backgroundMode.
        // In backgroundMode the cache never queries the world from the worker thread.
        BlockCache cache = new BlockCache();
        // Expand Y classification to cover start/goal altitudes.
        cache.setYRangeHint(start.method_10264(), goal.method_10264());
        // Populate all corridor chunks (plus 1-chunk buffer) on the calling thread.
        int minX = Math.min(start.method_10263(), goal.method_10263()) - 16;
        int maxX = Math.max(start.method_10263(), goal.method_10263()) + 16;
        int minZ = Math.min(start.method_10260(), goal.method_10260()) - 16;
        int maxZ = Math.max(start.method_10260(), goal.method_10260()) + 16;
        // Example: start x 0, z 0 and goal x 40, z 10 give X -16..56, which is chunks -1..3, and Z
        // -16..26, which is chunks -1..1, so 15 chunks. A chunk that is not loaded is never cached
        // and reads SOLID on the worker.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Each call classifies the whole chunk for the hinted Y range; the Y passed only
                // has to lie within world height. If start Y is below -64, or 320 or above,
                // getBlock returns before caching anything and nothing is prefetched.
                cache.getBlock(world, cx << 4, start.method_10264(), cz << 4);
            }
        }
        // Recreate PATH_THREAD if it has been shut down.
        java.util.concurrent.ExecutorService executor;
        // The check and recreation happen under one lock, and the executor to use is captured
        // inside it.
        synchronized (PATH_THREAD_LOCK) {
            if (PATH_THREAD.isShutdown() || PATH_THREAD.isTerminated()) {
                NovaLogger.debugLog("NOVA_PATH: PATH_THREAD was "
                    + (PATH_THREAD.isShutdown() ? "shutdown" : "terminated") + " — recreating");
                PATH_THREAD = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Nova-Pathfinder");
                    t.setDaemon(true);
                    return t;
                });
            }
            executor = PATH_THREAD;
        }
        // Freeze: no world access from this point forward in the worker thread.
        cache.setBackgroundMode(true);

        // Capture parameters for progressive node cap
        final int sx = start.method_10263(), sy = start.method_10264(), sz = start.method_10260();
        final int gx = goal.method_10263(),  gy = goal.method_10264(),  gz = goal.method_10260();
        // Defaults to 2000 nodes and 3 retries when config is null. Configured values are floored
        // at 500 nodes and 1 retry.
        int baseNodes = (PriviZaClient.config != null)
            ? Math.max(500, PriviZaClient.config.novaPathfinderMaxNodes) : 2000;
        int maxRetries = (PriviZaClient.config != null)
            ? Math.max(1, PriviZaClient.config.novaPathfinderMaxRetries) : 3;
        final long asyncStart = System.currentTimeMillis();
        BlockCache cacheRef = cache;  // effectively final alias for lambda
        CompletableFuture<List<PathNode>> future;
        try {
            future = CompletableFuture.supplyAsync(() -> {
                try {
                    int cap = baseNodes;
                    // This runs up to maxRetries + 1 searches. With the defaults (base 2000, 3
                    // retries) the caps are 2000, 4000, 8000 and 16,000. The loop also stops after
                    // the first search that runs at the 16,000 ceiling.
                    for (int attempt = 0; attempt <= maxRetries; attempt++) {
                        // findPathSync can raise this cap further for large |dy|, again up to
                        // 16,000.
                        int effectiveCap = Math.min(cap, FALLBACK_MAX_NODES);
                        List<PathNode> result = findPathSync(sx, sy, sz, gx, gy, gz, cacheRef, world, effectiveCap);
                        if (result != null) {
                            long totalMs = System.currentTimeMillis() - asyncStart;
                            // dist is the 3D Manhattan distance and is used only in the log line.
                            int dist = Math.abs(gx - sx) + Math.abs(gz - sz) + Math.abs(gy - sy);
                            NovaLogger.debugLog("NOVA_PATH_BENCH: dist=" + dist
                                + " nodes=" + result.size() + " cap=" + effectiveCap
                                + " attempt=" + (attempt + 1) + " time=" + totalMs + "ms result=OK");
                            return result;
                        }
                        // Search failed — escalate cap and retry
                        if (attempt < maxRetries && cap < FALLBACK_MAX_NODES) {
                            NovaLogger.debugLog("NOVA_PATH: Exhausted at cap=" + effectiveCap
                                + " — escalating to " + Math.min(cap * 2, FALLBACK_MAX_NODES)
                                + " (attempt " + (attempt + 2) + "/" + (maxRetries + 1) + ")");
                            cap *= 2;
                        } else {
                            break;
                        }
                    }
                    long totalMs = System.currentTimeMillis() - asyncStart;
                    int dist = Math.abs(gx - sx) + Math.abs(gz - sz) + Math.abs(gy - sy);
                    NovaLogger.debugLog("NOVA_PATH_BENCH: dist=" + dist
                        + " time=" + totalMs + "ms result=FAIL (all attempts exhausted)");
                    return null;
                } catch (Exception e) {
                    NovaLogger.debugLog("NOVA_PATH: Background path computation failed: " + e.getMessage());
                    return null;
                }
            }, executor);
        } catch (RejectedExecutionException rex) {
            // A rejected submission resolves at once to a null path instead of throwing to the
            // caller.
            NovaLogger.debugLog("NOVA_PATH: PATH_THREAD rejected submission — " + rex.getMessage());
            cacheRef.setBackgroundMode(false);
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            NovaLogger.debugLog("NOVA_PATH: supplyAsync failed unexpectedly — "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            cacheRef.setBackgroundMode(false);
            return CompletableFuture.completedFuture(null);
        }
        // Restore interactive mode when the background task completes.
        return future.whenComplete((r, ex) -> {
            // Background mode is reset whether the task returned a path, returned null or threw.
            try { cacheRef.setBackgroundMode(false); } catch (Throwable ignored) {}
        });
    }

    // ===== PATH EXECUTOR =====
    // Movement executor with node completion, stuck detection and skip advancement.

    /** Current path being followed (null = no active path). */
    private volatile List<PathNode> currentPath = null;
    /** Index into currentPath of the node we're currently moving toward. */
    private int pathIndex = 0;
    /** Ticks spent stuck (not moving). */
    private int stuckTicks = 0;
    /** Position at the previous tick, used for distance-moved calculation. */
    private class_243 lastTickPos = class_243.field_1353;
    /** Door node already interacted with, so it is right-clicked only once. */
    private PathNode doorInteractedNode = null;

    /** Horizontal distance (blocks) to consider a node "reached". */
    private static final double NODE_REACH_DIST = 0.8;
    /** Ticks of no movement before we consider ourselves stuck mid-node. */
    private static final int STUCK_THRESHOLD = 40;  // 2 seconds at 20 TPS

    /**
     * Returns true if there is a current active path being executed.
     */
    public boolean hasActivePath() {
        return currentPath != null && pathIndex < currentPath.size();
    }

    /**
     * Set the current path to be followed. Resets tracking state.
     */
    public synchronized void setPath(List<PathNode> path) {
        this.currentPath = path;
        this.pathIndex = 0;
        this.stuckTicks = 0;
        this.lastTickPos = class_243.field_1353;
    }

    /** Clear the current path. */
    public synchronized void clearPath() {
        this.currentPath = null;
        this.pathIndex = 0;
        this.stuckTicks = 0;
    }

    /**
     * Return the remaining path nodes from the current executor position forward.
     * Returns an empty list if no active path.
     */
    public List<PathNode> getRemainingPath() {
        if (currentPath != null && pathIndex < currentPath.size()) {
            // subList returns a view backed by currentPath, not a copy.
            return currentPath.subList(pathIndex, currentPath.size());
        }
        return new ArrayList<>();
    }

    /**
     * Execute one tick of path-following movement.
     * <p>
     * Advances to the next node when the current one is within NODE_REACH_DIST
     * horizontally and 1.5 blocks vertically. If the entity hasn't moved for
     * STUCK_THRESHOLD ticks (half that for STEP_UP), the current node is skipped.
     * Movement is applied directly as entity velocity/position per move type.
     *
     * @param entity   the entity to move
     * @param speed    movement speed (blocks per tick)
     * @return false if there is no path or it has been completed, true otherwise
     */
    public boolean tickPathExecution(class_1309 entity, float speed) {
        if (currentPath == null || pathIndex >= currentPath.size()) {
            return false;
        }

        class_243 pos = new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());

        // Target node
        PathNode target = currentPath.get(pathIndex);
        class_243 targetPos = target.toVec3d();

        // Calculate distances
        double hDist = Math.sqrt((pos.field_1352 - targetPos.field_1352) * (pos.field_1352 - targetPos.field_1352)
                               + (pos.field_1350 - targetPos.field_1350) * (pos.field_1350 - targetPos.field_1350));
        double vDist = Math.abs(pos.field_1351 - targetPos.field_1351);

        // Check if node is reached
        if (hDist < NODE_REACH_DIST && vDist < 1.5) {
            // A node counts as reached within 0.8 blocks horizontally and 1.5 vertically of the
            // block-centre target.
            pathIndex++;
            stuckTicks = 0;
            // Check if path complete
            if (pathIndex >= currentPath.size()) {
                NovaLogger.debugLog("NOVA_PATH: Path complete! Reached destination.");
                currentPath = null;
                return false;
            }
            // Move to next node
            target = currentPath.get(pathIndex);
            // Movement this tick already aims at the next node.
            targetPos = target.toVec3d();
        }

        // Stuck detection based on movement since last tick.
        // Use half threshold for STEP_UP nodes.
        int effectiveStuckThreshold = (target.moveType == MoveType.STEP_UP) ? STUCK_THRESHOLD / 2 : STUCK_THRESHOLD;
        if (pos.method_1022(lastTickPos) < 0.02) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
        }
        lastTickPos = pos;

        if (stuckTicks >= effectiveStuckThreshold) {
            // Skip current node and advance
            NovaLogger.debugLog("NOVA_PATH: Stuck at node " + pathIndex + " (" + target.moveType + ")"
                + " for " + stuckTicks + " ticks — skipping");
            // Skipping does not re-plan; movement simply continues toward the following node. With
            // STUCK_THRESHOLD at 40, a STEP_UP node is skipped after 20 ticks.
            pathIndex++;
            stuckTicks = 0;
            if (pathIndex >= currentPath.size()) {
                currentPath = null;
                return false;
            }
            target = currentPath.get(pathIndex);
            targetPos = target.toVec3d();
        }

        // Direct velocity-based movement toward target
        class_243 dir = targetPos.method_1020(pos).method_1029();
        // Capped by the remaining horizontal distance, so the horizontal velocity never exceeds
        // the gap to the node.
        double moveSpeed = Math.min(speed, hDist);

        switch (target.moveType) {
            case WALK_FORWARD:
            case WALK_DIAGONAL:
                entity.method_18800(
                    dir.field_1352 * moveSpeed, entity.method_18798().field_1351, dir.field_1350 * moveSpeed);
                // Nudge position slightly toward target if that spot has no collision shape
                double nx = pos.field_1352 + dir.field_1352 * moveSpeed * 0.5;
                double nz = pos.field_1350 + dir.field_1350 * moveSpeed * 0.5;
                class_2338 nudgePos = class_2338.method_49637(nx, pos.field_1351, nz);
                // The position nudge of half a velocity step is applied only when the block at the
                // nudge point has an empty collision shape.
                if (entity.method_73183().method_8320(nudgePos).method_26220(entity.method_73183(), nudgePos).method_1110()) {
                    entity.method_5814(nx, pos.field_1351, nz);
                }
                break;

            case STEP_UP:
                // Jump up and step forward
                if (entity.method_24828()) {
                    // Upward 0.42 is applied only when method_24828 is true; otherwise only the
                    // horizontal velocity is set and vertical velocity is kept.
                    entity.method_18800(dir.field_1352 * 0.3, 0.42, dir.field_1350 * 0.3);
                } else {
                    entity.method_18800(dir.field_1352 * 0.2, entity.method_18798().field_1351, dir.field_1350 * 0.2);
                }
                break;

            case DROP_DOWN:
                // Free fall — just set horizontal velocity, gravity handles Y
                entity.method_18800(
                    dir.field_1352 * moveSpeed, entity.method_18798().field_1351, dir.field_1350 * moveSpeed);
                // Besides setting velocity, the position is moved directly by 0.3 of the step (0.4
                // for doors); Y is kept.
                entity.method_5814(pos.field_1352 + dir.field_1352 * moveSpeed * 0.3,
                    pos.field_1351, pos.field_1350 + dir.field_1350 * moveSpeed * 0.3);
                break;

            case JUMP_GAP:
                // Sprint-jump over gap
                if (entity.method_24828()) {
                    entity.method_18800(dir.field_1352 * 0.42, 0.42, dir.field_1350 * 0.42);
                    entity.method_5728(true);
                } else {
                    entity.method_18800(dir.field_1352 * 0.35, entity.method_18798().field_1351, dir.field_1350 * 0.35);
                }
                break;

            case SWIM:
                // Swim toward target
                double swimSpeed = moveSpeed * 0.7;
                // Slight upward buoyancy when level with the target
                double buoyancy = entity.method_5869() ? 0.04 : 0.0;
                // Moves up 0.1 if the target is higher and down 0.05 if it is lower; otherwise
                // uses the 0.04 buoyancy when method_5869 is true.
                double vertDir = targetPos.field_1351 > pos.field_1351 ? 0.1
                               : targetPos.field_1351 < pos.field_1351 ? -0.05 : buoyancy;
                entity.method_18800(dir.field_1352 * swimSpeed, vertDir, dir.field_1350 * swimSpeed);
                break;

            case CLIMB_LADDER:
                // Climb vertically — minimal horizontal movement
                double climbSpeed = 0.15;
                if (targetPos.field_1351 > pos.field_1351) {
                    entity.method_18800(dir.field_1352 * 0.05, climbSpeed, dir.field_1350 * 0.05);
                } else {
                    entity.method_18800(dir.field_1352 * 0.05, -climbSpeed * 0.8, dir.field_1350 * 0.05);
                }
                break;

            case INTERACT_DOOR:
                // Right-click to open door when approaching, then walk through
                if (stuckTicks == 0 && hDist < 2.5 && target != doorInteractedNode) {
                    // Fires once per door node, on the first tick where stuckTicks is 0 and the
                    // entity is within 2.5 blocks.
                    try {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1761 != null && mc.field_1724 != null) {
                            class_2338 doorPos = target.toBlockPos();
                            class_3965 hit = new class_3965(
                                class_243.method_24953(doorPos),
                                class_2350.field_11043,
                                doorPos, false);
                            mc.field_1761.method_2896(mc.field_1724,
                                class_1268.field_5808, hit);
                            doorInteractedNode = target;
                            NovaLogger.debugLog("NOVA_PATH: Interacting with door at " + doorPos.method_23854());
                        }
                    } catch (Exception e) {
                        NovaLogger.debugLog("NOVA_PATH: Door interaction failed: " + e.getMessage());
                    }
                }
                // Also walk toward the door
                entity.method_18800(
                    dir.field_1352 * moveSpeed, entity.method_18798().field_1351, dir.field_1350 * moveSpeed);
                entity.method_5814(pos.field_1352 + dir.field_1352 * moveSpeed * 0.4,
                    pos.field_1351, pos.field_1350 + dir.field_1350 * moveSpeed * 0.4);
                break;

            case FALL_SAFE:
                // Slow horizontal drift during fall — let water break the landing
                entity.method_18800(
                    dir.field_1352 * moveSpeed * 0.5, entity.method_18798().field_1351, dir.field_1350 * moveSpeed * 0.5);
                entity.method_5814(pos.field_1352 + dir.field_1352 * moveSpeed * 0.3,
                    pos.field_1351, pos.field_1350 + dir.field_1350 * moveSpeed * 0.3);
                break;

            default:
                break;
        }

        return true;
    }

    /** Static singleton for cross-thread access. */
    private static volatile NovaPathfinder INSTANCE;

    /** Get the singleton instance of NovaPathfinder. */
    public static NovaPathfinder getInstance() {
        // Double-checked locking; INSTANCE is volatile.
        if (INSTANCE == null) {
            synchronized (NovaPathfinder.class) {
                if (INSTANCE == null) INSTANCE = new NovaPathfinder();
            }
        }
        return INSTANCE;
    }

    /**
     * Epoch ms of the last reported world modification.
     * The world counts as stable for pathing once WORLD_MODIFY_COOLDOWN_MS have passed.
     */
    private static volatile long lastWorldModifiedMs = 0;
    private static final long WORLD_MODIFY_COOLDOWN_MS = 150;

    /** Call when any companion or task modifies blocks in the world. */
    public static void notifyWorldModified() {
        lastWorldModifiedMs = System.currentTimeMillis();
    }

    /** Returns true if the world has been stable for at least WORLD_MODIFY_COOLDOWN_MS. */
    public static boolean isWorldStableForPathing() {
        // lastWorldModifiedMs starts at 0, so the world counts as stable until the first
        // notifyWorldModified call.
        return System.currentTimeMillis() - lastWorldModifiedMs >= WORLD_MODIFY_COOLDOWN_MS;
    }

    /**
     * Shut down the pathfinding thread, waiting up to 2 seconds for termination.
     */
    public static void shutdown() {
        // shutdownNow interrupts the worker. The next findPathAsync call finds the executor shut
        // down and builds a new one under PATH_THREAD_LOCK.
        PATH_THREAD.shutdownNow();
        try {
            PATH_THREAD.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lock for PATH_THREAD recreation. */
    private static final Object PATH_THREAD_LOCK = new Object();
}
