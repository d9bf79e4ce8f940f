package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    // Strip mining
    private boolean stripMining = false;
    private class_2338 stripMinePos = null;
    private class_2350 stripMineDir = null;
    private int stripMineDepth = 0;
    private int oresMined = 0;
    private int stripMineTargetY = 10;

    // Target block
    private String targetBlockName = null;

    // Silk touch mode for ore breaking
    private boolean silkTouchMode = false;

    private long lastDeepScanTick = 0;

    // Timing + inventory
    private int cooldown = 0;
    private long globalTick = 0;
    private final CompanionInventory inventory = new CompanionInventory();

    // Currently held item
    private class_1799 heldItem = class_1799.field_8037; // empty

    // Ore filter for strip mining — if set, only ores whose name contains it are targeted
    private String stripMineOreFilter = null;

    // Blocks the companion has asked to break that are not yet confirmed as broken.
    private final Set<Long> pendingBreaks = new HashSet<>();

    /** Select the best tool from inventory for breaking this specific block state. */
    private class_1799 selectBestToolFor(class_310 client, class_2680 state) {
        // Order matters: the shovel list is checked first, then the axe rules, then the hoe.
        // Leaves match both the axe and hoe rules, so an axe wins when present. Any block falls
        // back to a pickaxe, then to an empty hand.
        class_2248 block = state.method_26204();

        // Shovel for dirt/sand/gravel/etc
        if (block == class_2246.field_10566 || block == class_2246.field_10219 ||
            block == class_2246.field_10102 || block == class_2246.field_10534 ||
            block == class_2246.field_10255 || block == class_2246.field_10460 ||
            block == class_2246.field_10114 || block == class_2246.field_22090 ||
            block == class_2246.field_37576 || block == class_2246.field_10491 ||
            block == class_2246.field_10520 || block == class_2246.field_10402 ||
            block == class_2246.field_10253 || block == class_2246.field_28685) {
            class_1799 shovel = inventory.getBestTool("shovel");
            if (!shovel.method_7960()) return shovel;
        }

        // Axe for wood
        if (getLogBlocks().contains(block) ||
            block instanceof class_2397 ||
            block == class_2246.field_9980 || block == class_2246.field_10504 ||
            block.toString().contains("planks") || block.toString().contains("fence") ||
            block.toString().contains("door") || block.toString().contains("wood")) {
            class_1799 axe = inventory.getBestTool("axe");
            if (!axe.method_7960()) return axe;
        }

        // Hoe for leaves and a few other blocks
        if (block instanceof class_2397 ||
            block == class_2246.field_10359 || block == class_2246.field_10258 ||
            block == class_2246.field_10562) {
            class_1799 hoe = inventory.getBestTool("hoe");
            if (!hoe.method_7960()) return hoe;
        }

        // Default: pickaxe for stone, ore, etc
        class_1799 pick = inventory.getBestTool("pickaxe");
        if (!pick.method_7960()) return pick;

        // No tool found — bare hand
        return class_1799.field_8037;
    }

    // Strip mining step within current corridor
    private int stripMineStep = 0;

    /**
     * Each call performs at most one action (setup, one break, one placement, one turn or one
     * step) and sets cooldown. A null stripMinePos means setup, a position above stripMineTargetY
     * means the shaft phase, and anything else means horizontal tunnelling.
     */
    private void doStripMine(class_310 client, CompanionEntity companion) {
        class_638 world = client.field_1687;

        if (stripMinePos == null) {
            // Water check — don't start mining in water
            class_2338 initFeet = companion.method_24515();
            boolean standingInFluid = isFluid(client, initFeet) || isFluid(client, initFeet.method_10084());
            if (standingInFluid) {
                // Walk to nearest dry block
                class_2338 dryLand = null;
                // Tries distances 1 to 15 in order, so the nearest qualifying block wins. A block
                // qualifies if its feet and head cells are not fluid, its feet cell is air and the
                // block under it is not air.
                for (int r = 1; r <= 15 && dryLand == null; r++) {
                    for (class_2350 dir : class_2350.class_2353.field_11062) {
                        class_2338 check = initFeet.method_10079(dir, r);
                        if (!isFluid(client, check) && !isFluid(client, check.method_10084())
                            && !world.method_8320(check.method_10074()).method_26215()
                            && world.method_8320(check).method_26215()) {
                            dryLand = check;
                            break;
                        }
                    }
                }
                if (dryLand != null) {
                    moveTo(companion, class_243.method_24953(dryLand), 0.3f, world);
                    companion.setStatusText("Finding dry ground to dig...");
                } else {
                    companion.setStatusText("Too much water! Can't dig here.");
                    stripMining = false;
                    mode = BehaviorMode.FOLLOWING;
                }
                // Setup stays pending while the companion is in fluid, so this branch repeats on
                // later calls until it reaches dry ground or gives up.
                cooldown = 3;
                return;
            }

            stripMinePos = companion.method_24515();
            stripMineDepth = 0;
            stripMineStep = 0;
            // Pick initial direction
            class_2350[] dirs = {class_2350.field_11043, class_2350.field_11035,
                class_2350.field_11034, class_2350.field_11039};
            stripMineDir = dirs[new Random().nextInt(dirs.length)];
            // Initial deep scan + check for nearby ore to dig toward
            scanOresDeep(world, stripMinePos);
            // The limit is compared against squared distance, so 32 means within 1024 squared
            // blocks of the start.
            class_2338 nearbyOre = findNearestScannedOre(stripMinePos, 32, stripMineOreFilter);
            if (nearbyOre != null) {
                // The shaft digs to the found ore's Y level, so a deeper ore means a deeper shaft.
                stripMineTargetY = nearbyOre.method_10264();
                companion.setStatusText("Found " + (stripMineOreFilter != null ? stripMineOreFilter : "ore") + " at Y=" + nearbyOre.method_10264() + "! Going there...");
            } else if (stripMineTargetY == Integer.MIN_VALUE) {
                // No target set — dig 15 blocks down, but at least down to Y=0
                stripMineTargetY = Math.min(stripMinePos.method_10264() - 15, 0);
            }
            // Clamp to valid Y — never target below -60
            if (stripMineTargetY < -60) { stripMineTargetY = -60; }
            // Only the status text depends on this; the shaft phase below uses the same
            // comparison.
            if (stripMinePos.method_10264() > stripMineTargetY) {
                int digDist = stripMinePos.method_10264() - stripMineTargetY;
                companion.setStatusText("Digging " + digDist + " blocks to Y=" + stripMineTargetY + "...");
            } else {
                companion.setStatusText("Mining at Y=" + stripMinePos.method_10264() + "...");
            }
            cooldown = 5;
            return;
        }

        // Select best tool for this target block
        heldItem = getBestToolForBlock(targetBlockName);
        companion.triggerHandSwing();

        // ===== CHECK: Dig down to Y target before horizontal tunneling =====
        if (stripMinePos.method_10264() > stripMineTargetY) {
            class_2338 below = stripMinePos.method_10074();
            class_2248 belowBlock = world.method_8320(below).method_26204();
            // Water check — seal with blocks, don't walk in
            if (belowBlock == class_2246.field_10382 || belowBlock == class_2246.field_10164) {
                debugLog("STRIPMINE_WATER: " + belowBlock + " below at " + below.method_10263() + "," + below.method_10264()
                        + "," + below.method_10260() + " \u2014 sealing and going horizontal");
                int slot = findPlaceableBlockSlot();
                if (slot >= 0) {
                    class_1799 stack = inventory.getStack(slot);
                    // The cast relies on findPlaceableBlockSlot returning only slots whose item is
                    // a class_1747; any other item would throw ClassCastException.
                    placeBlockServerSide(client, below, ((class_1747)(Object)stack.method_7909()).method_7711());
                    stack.method_7934(1);
                    // An emptied stack is cleared so later slot searches skip it.
                    if (stack.method_7960()) inventory.clearSlot(slot);
                }
                // Water at this level — stop digging down, go horizontal at current Y
                stripMineTargetY = stripMinePos.method_10264(); // stop digging down
                companion.setStatusText("Water! Tunneling at Y=" + stripMinePos.method_10264());
                cooldown = 10;
                return;
            }
            // Block below — break it, then step down once it is gone
            if (isOreBlock(belowBlock)) {
                oresMined++;
                companion.setStatusText("Ore while digging! (" + oresMined + ")");
            }
            // A pending break counts as done, so the step down can happen before the world shows
            // the block as air.
            if (!isBlockBrokenOrPending(world, below)) {
                heldItem = selectBestToolFor(client, world.method_8320(below));
                companion.triggerHandSwing();
                breakBlockServerSide(client, below);
                int remaining = below.method_10264() - stripMineTargetY;
                companion.setStatusText("Shaft: " + remaining + " to Y=" + stripMineTargetY);
                cooldown = 10;
                return;
            } else {
                // Mined through (pending or already broken) — step down
                companion.method_5814(below.method_10263() + 0.5, below.method_10264(), below.method_10260() + 0.5);
                stripMinePos = below;
                cooldown = 3;
                return;
            }
        }

        // ===== PHASE 2: Horizontal tunneling at target Y =====

        // Scan for ores within range — dig toward nearby ores
        if (stripMineDepth == 0 || stripMineDepth % 8 == 0) {
            scanOresDeep(world, companion.method_24515());
        }
        // The limit of 12 means a squared distance under 144.
        class_2338 nearestOre = findNearestScannedOre(companion.method_24515(), 12, stripMineOreFilter);
        if (nearestOre != null) {
            double dist = companion.getPos().method_1022(class_243.method_24953(nearestOre));
            // Beyond 2 blocks it tunnels toward the ore one block per call; within 2 it breaks the
            // ore directly.
            if (dist > 2) {
                // Dig toward the ore
                class_2338 toward = getBlockToward(companion.method_24515(), nearestOre);
                if (toward != null && !isBlockBrokenOrPending(world, toward)) {
                    heldItem = selectBestToolFor(client, world.method_8320(toward));
                    companion.triggerHandSwing();
                    breakBlockServerSide(client, toward);
                    class_2338 headAbove = toward.method_10084();
                    if (!isBlockBrokenOrPending(world, headAbove)) breakBlockServerSide(client, headAbove);
                    // Moves in only if the block is already air or its break is pending; otherwise
                    // it retries on the next call.
                    if (world.method_8320(toward).method_26215() || pendingBreaks.contains(toward.method_10063())) {
                        companion.method_5814(toward.method_10263() + 0.5, toward.method_10264(), toward.method_10260() + 0.5);
                        stripMinePos = toward;
                    }
                    companion.setStatusText("Going to ore! (" + oresMined + " found)");
                    cooldown = 10;
                    return;
                }
            }
            // Get the ore directly
            if (!isBlockBrokenOrPending(world, nearestOre)) {
                heldItem = getBestToolForBlock(targetBlockName);
                companion.triggerHandSwing();
                if (silkTouchMode) {
                    breakBlockSilkTouch(client, nearestOre);
                } else {
                    breakBlockServerSide(client, nearestOre);
                }
                // The ore is dropped from the scan and counted as soon as the break is requested.
                removeScannedOre(nearestOre);
                oresMined++;
                companion.setStatusText("Got ore! (" + oresMined + " total)");
                cooldown = 10;
                return;
            } else {
                // Removing a vanished ore lets the next call pick the next nearest one.
                removeScannedOre(nearestOre); // gone
            }
        }

        // Periodically turn direction (every 40 blocks)
        if (stripMineDepth >= 40) {
            // Turns to one of the two directions given by method_10170 and method_10160, never
            // straight back.
            class_2350[] turns = {stripMineDir.method_10170(), stripMineDir.method_10160()};
            stripMineDir = turns[new Random().nextInt(turns.length)];
            stripMineDepth = 0;
            companion.setStatusText("Turning tunnel...");
            cooldown = 5;
            return;
        }

        class_2338 nextFeet = stripMinePos.method_10093(stripMineDir);
        class_2338 nextHead = nextFeet.method_10084();

        // Water check — seal it, don't swim
        boolean waterAhead = false;
        // Checks the feet and head cells one and two blocks ahead.
        for (int look = 1; look <= 2; look++) {
            class_2338 checkFeet = stripMinePos.method_10079(stripMineDir, look);
            class_2248 feetBlock = world.method_8320(checkFeet).method_26204();
            class_2248 headBlock = world.method_8320(checkFeet.method_10084()).method_26204();
            if (feetBlock == class_2246.field_10382 || feetBlock == class_2246.field_10164 ||
                headBlock == class_2246.field_10382 || headBlock == class_2246.field_10164) {
                waterAhead = true;
                break;
            }
        }
        if (waterAhead) {
            // Water ahead — place blocks to seal, stay on land, turn direction
            int slot = findPlaceableBlockSlot();
            if (slot >= 0) {
                // Seal feet
                class_1799 stack = inventory.getStack(slot);
                placeBlockServerSide(client, nextFeet, ((class_1747)(Object)stack.method_7909()).method_7711());
                stack.method_7934(1);
                if (stack.method_7960()) inventory.clearSlot(slot);
            }
            // The slot is looked up again because the first placement may have emptied the
            // previous stack.
            slot = findPlaceableBlockSlot();
            if (slot >= 0) {
                class_1799 stack = inventory.getStack(slot);
                placeBlockServerSide(client, nextHead, ((class_1747)(Object)stack.method_7909()).method_7711());
                stack.method_7934(1);
                if (stack.method_7960()) inventory.clearSlot(slot);
            }
            // Turn direction
            class_2350[] turns = {stripMineDir.method_10170(), stripMineDir.method_10160()};
            stripMineDir = turns[new Random().nextInt(turns.length)];
            // Resetting depth restarts both the 40-block turn count and the every-8-blocks rescan
            // schedule.
            stripMineDepth = 0;
            companion.setStatusText("Water! Sealing and turning...");
            cooldown = 10;
            return;
        }

        // Break head then feet; the floor is left in place
        if (!isBlockBrokenOrPending(world, nextHead)) {
            heldItem = selectBestToolFor(client, world.method_8320(nextHead));
            companion.triggerHandSwing();
            breakBlockServerSide(client, nextHead);
            companion.setStatusText("Tunnel " + stripMineDepth + "/40");
            cooldown = 10;
            return;
        }
        if (!isBlockBrokenOrPending(world, nextFeet)) {
            heldItem = selectBestToolFor(client, world.method_8320(nextFeet));
            companion.triggerHandSwing();
            breakBlockServerSide(client, nextFeet);
            companion.setStatusText("Tunnel " + stripMineDepth + "/40");
            cooldown = 10;
            return;
        }

        // Both cleared — place floor under feet level if air or fluid, then advance
        class_2338 floor = nextFeet.method_10074();
        class_2248 floorBlock = world.method_8320(floor).method_26204();
        // An air or fluid floor is filled so the companion does not fall or stand in fluid after
        // advancing. With no placeable block it advances anyway.
        if (world.method_8320(floor).method_26215() || floorBlock == class_2246.field_10164 || floorBlock == class_2246.field_10382) {
            int slot = findPlaceableBlockSlot();
            if (slot >= 0) {
                class_1799 stack = inventory.getStack(slot);
                placeBlockServerSide(client, floor, ((class_1747)(Object)stack.method_7909()).method_7711());
                stack.method_7934(1);
                if (stack.method_7960()) inventory.clearSlot(slot);
            }
        }

        companion.method_5814(nextFeet.method_10263() + 0.5, nextFeet.method_10264(), nextFeet.method_10260() + 0.5);
        stripMinePos = nextFeet;
        // Depth grows only on an actual step forward.
        stripMineDepth++;
        companion.setStatusText("Tunnel " + stripMineDepth + "/40 | Ores: " + oresMined);
        cooldown = 4;
    }

    // ===== Deep ore scanning =====

    private final List<class_2338> scannedOres = new ArrayList<>();
    private final Map<Long, String> scannedOreNames = new HashMap<>();

    private void scanOresDeep(class_638 world, class_2338 center) {
        // Skips the scan if one ran within 40 ticks of globalTick. An empty result list forces a
        // rescan on every call.
        if (globalTick - lastDeepScanTick < 40 && !scannedOres.isEmpty()) return;
        lastDeepScanTick = globalTick;
        scannedOres.clear();
        scannedOreNames.clear();

        // Scan a large area both above and below
        int scanRadius = 48;
        // The window runs from 80 below to 40 above the centre, clamped to the world's limits;
        // maxY is exclusive.
        int minY = Math.max(world.method_31607(), center.method_10264() - 80);
        int maxY = Math.min(world.method_31605() + world.method_31607(), center.method_10264() + 40);

        for (int x = -scanRadius; x <= scanRadius; x++) {
            for (int z = -scanRadius; z <= scanRadius; z++) {
                // This keeps a circular footprint of about 7,200 columns. With up to 120 layers
                // each, one scan reads roughly 870,000 block states.
                if (x * x + z * z > scanRadius * scanRadius) continue;
                for (int y = minY; y < maxY; y++) {
                    class_2338 p = center.method_10069(x, y - center.method_10264(), z);
                    try {
                        class_2248 block = world.method_8320(p).method_26204();
                        if (isOreBlock(block)) {
                            scannedOres.add(p);
                            // "Block{minecraft:iron_ore}" becomes "iron_ore".
                            String name = block.toString().replace("Block{minecraft:", "").replace("}", "");
                            scannedOreNames.put(p.method_10063(), name);
                        }
                    } catch (Exception e) {}
                }
            }
        }
        // Register scanned ores in WorldMemory
        WorldMemory mem = WorldMemory.getInstance();
        for (class_2338 ore : scannedOres) {
            String name = scannedOreNames.get(ore.method_10063());
            if (name != null) mem.rememberBlock(name, ore);
        }
    }

    private class_2338 findNearestScannedOre(class_2338 from, int maxDist, String filter) {
        class_2338 best = null;
        // The comparison uses squared distance; for maxDist 32 the bound is 1024, and ties keep
        // the first ore in scan order.
        double bestD = (double) maxDist * maxDist;
        for (class_2338 ore : scannedOres) {
            // If a filter is set, only accept ores whose name contains the filter string
            if (filter != null) {
                String name = scannedOreNames.get(ore.method_10063());
                // Filtering is a substring match on the stored name. Ores without a name are
                // skipped whenever a filter is given.
                if (name == null || !name.contains(filter)) continue;
            }
            double d = from.method_10262(ore);
            if (d < bestD) { bestD = d; best = ore; }
        }
        return best;
    }

    private class_2338 findNearestScannedOre(class_2338 from, int maxDist) {
        return findNearestScannedOre(from, maxDist, null);
    }

    private void removeScannedOre(class_2338 pos) {
        // Removes every equal entry, not only the first.
        scannedOres.removeIf(p -> p.equals(pos));
        scannedOreNames.remove(pos.method_10063());
    }

    /** Returns a list of ore descriptions scanned within radius of position. */
    public List<String> scanNearbyOresSummary(class_2338 center, class_638 world) {
        // Map of ore name -> count + closest distance
        Map<String, Integer> oreCounts = new LinkedHashMap<>();
        Map<String, Integer> oreMinDist = new LinkedHashMap<>();
        // Scans a 21×21×21 cube, 9,261 blocks, which is separate from the deep scan and its list.
        int scanRadius = 10;
        for (int x = -scanRadius; x <= scanRadius; x++)
        for (int y = -scanRadius; y <= scanRadius; y++)
        for (int z = -scanRadius; z <= scanRadius; z++) {
            class_2338 p = center.method_10069(x, y, z);
            try {
                class_2248 block = world.method_8320(p).method_26204();
                if (isOreBlock(block)) {
                    String name = block.toString()
                        .replace("Block{minecraft:", "").replace("}", "")
                        .replace("deepslate_", "").replace("_", " ");
                    // Distance is Euclidean, truncated to an int.
                    int dist = (int) Math.sqrt(x*x + y*y + z*z);
                    oreCounts.merge(name, 1, Integer::sum);
                    oreMinDist.merge(name, dist, Math::min);
                }
            } catch (Exception e) {}
        }
        List<String> results = new ArrayList<>();
        // Sorted by closest distance; the stable sort keeps first-seen order among equal
        // distances.
        oreCounts.entrySet().stream()
            .sorted(Comparator.comparingInt(e -> oreMinDist.getOrDefault(e.getKey(), 99)))
            .forEach(e -> {
                String name = e.getKey();
                int count = e.getValue();
                int dist = oreMinDist.getOrDefault(name, 0);
                results.add(count + " " + name + " (" + dist + " blocks away)");
            });
        return results;
    }

    /** Get the block position to break to move toward target */
    private class_2338 getBlockToward(class_2338 from, class_2338 to) {
        // Each value is -1, 0 or 1, so the returned block is always an adjacent one.
        int dx = Integer.compare(to.method_10263(), from.method_10263());
        int dy = Integer.compare(to.method_10264(), from.method_10264());
        int dz = Integer.compare(to.method_10260(), from.method_10260());
        if (dx != 0) return from.method_10069(dx, 0, 0);
        if (dz != 0) return from.method_10069(0, 0, dz);
        if (dy != 0) return from.method_10069(0, dy, 0);
        return null;
    }


    /**
     * A new set is built on every call. Set.of throws IllegalArgumentException if any two entries
     * are the same block, so the list must stay distinct.
     */
    private boolean isOreBlock(class_2248 block) {
        // Ore blocks targeted by scanning and strip mining
        return Set.of(
            class_2246.field_10442,
            class_2246.field_29029,
            class_2246.field_10212,
            class_2246.field_29027,
            class_2246.field_10571,
            class_2246.field_29026,
            class_2246.field_10418,
            class_2246.field_29219,
            class_2246.field_22109,
            class_2246.field_27120,
            class_2246.field_29221,
            class_2246.field_10090,
            class_2246.field_29028,
            class_2246.field_10080,
            class_2246.field_29030,
            class_2246.field_10013,
            class_2246.field_29220
        ).contains(block);
    }

}
