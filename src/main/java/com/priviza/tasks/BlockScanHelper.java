package com.priviza.tasks;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Shared ±radius block scan helper.
 *
 * All scan loops follow the same safety pattern:
 *   1. Iterate ±radius on all three axes with a step interval
 *   2. Check isLoaded() first (skips unloaded chunks)
 *   3. getBlockState() in try/catch
 *   4. Test a caller-supplied predicate
 *   5. Fire a consumer callback with the matching BlockPos
 */
public final class BlockScanHelper {

    private BlockScanHelper() {}

    /**
     * Scans a cubic region around {@code center} in all three axes.
     *
     * @param world   World to query; no-op if null.
     * @param center  Center of the scan volume; no-op if null.
     * @param radius  Maximum offset in blocks on each axis; must be > 0.
     * @param step    Increment between sampled positions; 1=every block,
     *                2=every other block, etc.
     * @param filter  Tests the block state at each sampled position.
     * @param onMatch Called at most once per matching block with that block's
     *                absolute position. Never called with a null position.
     */
    public static void scanAround(class_1937 world, class_2338 center, int radius, int step,
                                   Predicate<class_2680> filter, Consumer<class_2338> onMatch) {
        // Null arguments or a non-positive radius or step make the call a no-op, so the loops
        // below never run with step 0.
        if (world == null || center == null || filter == null || onMatch == null) return;
        if (radius <= 0 || step <= 0) return;

        class_2338.class_2339 mpos = new class_2338.class_2339();
        int cx = center.method_10263(), cy = center.method_10264(), cz = center.method_10260();

        // Sampled offsets are -radius, -radius+step, and so on up to radius. Radius 2 with step 1
        // visits 5×5×5 = 125 positions; with step 2 it visits only -2, 0 and 2 per axis, 27
        // positions.
        for (int dy = -radius; dy <= radius; dy += step) {
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    // The same mpos instance is handed to onMatch for every match and is re-set
                    // here, so a callback that keeps it cannot expect fixed coordinates.
                    mpos.method_10103(cx + dx, cy + dy, cz + dz);
                    if (!world.method_22340(mpos)) continue;
                    class_2680 state;
                    // A throwing method_8320 skips only that position and does not abort the scan.
                    try { state = world.method_8320(mpos); } catch (Exception e) { continue; }
                    if (filter.test(state)) onMatch.accept(mpos);
                }
            }
        }
    }

    /**
     * Overload for asymmetric vertical range: different extents below vs above {@code center}.
     *
     * @param rxz     Horizontal radius in blocks; must be > 0.
     * @param ryDown  Offset range downward in blocks (center − ryDown to center).
     * @param ryUp    Offset range upward in blocks (center to center + ryUp).
     */
    public static void scanAroundAsym(class_1937 world, class_2338 center,
                                       int rxz, int ryDown, int ryUp, int step,
                                       Predicate<class_2680> filter, Consumer<class_2338> onMatch) {
        if (world == null || center == null || filter == null || onMatch == null) return;
        if (rxz <= 0 || step <= 0) return;

        class_2338.class_2339 mpos = new class_2338.class_2339();
        int cx = center.method_10263(), cy = center.method_10264(), cz = center.method_10260();

        // ryDown and ryUp are not checked. The top layer is reached only when step divides ryDown
        // + ryUp: ryDown 2, ryUp 1 and step 2 sample dy -2 and 0 only. If -ryDown exceeds ryUp, no
        // layer is scanned.
        for (int dy = -ryDown; dy <= ryUp; dy += step) {
            for (int dx = -rxz; dx <= rxz; dx += step) {
                for (int dz = -rxz; dz <= rxz; dz += step) {
                    mpos.method_10103(cx + dx, cy + dy, cz + dz);
                    if (!world.method_22340(mpos)) continue;
                    class_2680 state;
                    try { state = world.method_8320(mpos); } catch (Exception e) { continue; }
                    if (filter.test(state)) onMatch.accept(mpos);
                }
            }
        }
    }
}
