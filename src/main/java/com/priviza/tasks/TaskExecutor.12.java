package com.priviza.tasks;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2315;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2363;
import net.minecraft.class_2377;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2846;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3708;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {

    // Scaffolding system — tracks placed blocks so we can clean them up
    private final List<class_2338> scaffoldBlocks = new ArrayList<>();
    private final List<class_2248> scaffoldBlockTypes = new ArrayList<>();
    private boolean cleaningScaffold = false;
    private int scaffoldCleanIndex = 0;
    private int cooldown = 0;

    // Internal inventory for tasks
    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;
    private boolean allowBreakWorkstation = false;

    // Positions whose server-side break is still in flight
    private final Set<Long> pendingBreaks = new HashSet<>();

    /**
     * Breaks a block by routing the break through the server so items drop for the player.
     * Containers and workstations are refused unless a pickup was explicitly allowed.
     */
    private boolean breakBlockServerSide(class_310 client, class_2338 pos) {
        // One position key in pendingBreaks is shared by every break path, so a break queued here
        // and a no-drops break of the same block never run twice. The listed block types are
        // refused unless allowBreakWorkstation is set.
        if (client.field_1687 != null) {
            class_2248 block = client.field_1687.method_8320(pos).method_26204();
            // NEVER break containers or workstations
            if (block instanceof class_2281 ||
                block instanceof class_3708 ||
                block instanceof class_2363 ||
                block instanceof class_2480 ||
                block instanceof class_2377 ||
                block instanceof class_2315 ||
                block == class_2246.field_9980) {
                
                if (!allowBreakWorkstation) {
                    debugLog("PROTECT: Refused to break container/workstation block " + block + " at " + pos.method_23854());
                    return false;
                } else {
                    debugLog("PROTECT: Allowing explicit player pickup of workstation " + block + " at " + pos.method_23854());
                    // The permission is one-shot. It is cleared by the first protected block it
                    // lets through. A break of an ordinary block leaves it set.
                    allowBreakWorkstation = false;
                }
            }
        }

        long posKey = pos.method_10063();
        if (pendingBreaks.contains(posKey)) {
            return true; // Already breaking, let the future complete
        }

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                // The key is added before the task is queued and removed in the task's finally
                // block, so a thrown exception still releases the position.
                pendingBreaks.add(posKey);
                CompletableFuture<Void> future = new CompletableFuture<>();
                
                server.execute(() -> {
                    try {
                        // With at least one player, the first player in the list is credited with
                        // the break, and drops are computed with heldItem. Without players, the
                        // world's own break with drops is used instead.
                        if (!server.method_3760().method_14571().isEmpty()) {
                            class_3222 sp = server.method_3760().method_14571().get(0);
                            class_2680 state = serverWorld.method_8320(pos);
                            class_2248.method_9511(state, serverWorld, pos, serverWorld.method_8321(pos), sp, heldItem);
                            
                            // Apply tool damage!
                            if (!heldItem.method_7960() && state.method_26214(serverWorld, pos) != 0.0f) {
                                heldItem.method_7952(serverWorld, state, pos, sp);
                            }
                            // Drops were already produced by the call above, so the block is
                            // removed here with false to avoid a second set of drops.
                            serverWorld.method_8650(pos, false);
                        } else {
                            serverWorld.method_22352(pos, true);
                        }
                    } finally {
                        pendingBreaks.remove(posKey);
                        future.complete(null);
                    }
                });
                
                try {
                    // Waits at most 50 ms for the server task. On timeout the method continues and
                    // still returns true, even though the block may not be gone yet.
                    future.get(50, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // Ignore timeout, block update will still propagate from server
                }
                
                // Clears the client copy right away so the block vanishes without waiting for the
                // server update. It only writes when the client block is not already air.
                if (client.field_1687 != null && !client.field_1687.method_8320(pos).method_26215()) {
                    client.field_1687.method_8650(pos, false);
                }
                return true;
            }
        }

        // Fallback to the client packet method
        if (client.field_1724 != null && client.field_1724.field_3944 != null) {
            // Used only without an integrated server world. Both packets carry the same position,
            // face and sequence 0, and are sent in this order.
            client.field_1724.field_3944.method_52787(new class_2846(
                    class_2846.class_2847.field_12968, pos, class_2350.field_11033, 0));
            client.field_1724.field_3944.method_52787(new class_2846(
                    class_2846.class_2847.field_12973, pos, class_2350.field_11033, 0));
            return true;
        }
        return false;
    }

    /**
     * A pending position counts as broken. This lets callers move on while the server task is
     * still queued.
     */
    private boolean isBlockBrokenOrPending(class_638 world, class_2338 pos) {
        return world.method_8320(pos).method_26215() || pendingBreaks.contains(pos.method_10063());
    }

    /**
     * Destroys a block by routing directly to the server to instantly set it to AIR.
     * This ensures no items drop and no tool durability is consumed, and the block 
     * instantly disappears on the client without lag.
     */
    private boolean breakBlockNoDrops(class_310 client, class_2338 pos) {
        // Safety check!
        if (client.field_1687 != null) {
            class_2248 blk = client.field_1687.method_8320(pos).method_26204();
            if (blk instanceof class_2281 ||
                blk instanceof class_3708 ||
                blk instanceof class_2363 ||
                blk instanceof class_2480 ||
                blk instanceof class_2377 ||
                blk instanceof class_2315 ||
                blk == class_2246.field_9980) {
                debugLog("PROTECT: Refused to break container/workstation block (noDrops) " + blk + " at " + pos.method_23854());
                return false;
            }
        }

        long posKey = pos.method_10063();
        if (pendingBreaks.contains(posKey)) {
            return true; // Already breaking, let the future complete
        }

        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                pendingBreaks.add(posKey);
                CompletableFuture<Void> future = new CompletableFuture<>();
                
                server.execute(() -> {
                    try {
                        // Using false as the second parameter drops absolutely no items!
                        serverWorld.method_22352(pos, false);
                    } finally {
                        pendingBreaks.remove(posKey);
                        future.complete(null);
                    }
                });
                
                try {
                    future.get(50, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // Ignore timeout, block update will still propagate from server
                }
                
                if (client.field_1687 != null && !client.field_1687.method_8320(pos).method_26215()) {
                    client.field_1687.method_8650(pos, false);
                }
                return true;
            }
        }
        // Without an integrated server world this falls through to breakBlockServerSide, which can
        // drop items and damage heldItem.
        return breakBlockServerSide(client, pos);
    }

    /**
     * Removes a block without drops, on the server when available, otherwise on the client world.
     */
    private void removeBlockNoDrops(class_310 client, class_2338 pos) {
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                server.execute(() -> serverWorld.method_22352(pos, false));
                return;
            }
        }
        if (client.field_1687 != null) {
            client.field_1687.method_8650(pos, false);
        }
    }

    /**
     * For cave mining: breaks the block as if the tool used Silk Touch.
     * The block itself goes into the inventory (e.g. stone -> stone, dirt -> dirt, gravel -> gravel).
     */
    private boolean breakBlockSilkTouch(class_310 client, class_2338 pos) {
        // Returns false for a null world and for air. Otherwise it returns true even when no
        // server world exists to perform the removal.
        if (client.field_1687 == null) return false;
        
        class_2248 block = client.field_1687.method_8320(pos).method_26204();
        if (block == class_2246.field_10124) return false;
        
        // Safety check!
        if (block instanceof class_2281 ||
            block instanceof class_3708 ||
            block instanceof class_2363 ||
            block instanceof class_2480 ||
            block instanceof class_2377 ||
            block instanceof class_2315 ||
            block == class_2246.field_9980) {
            debugLog("PROTECT: Refused to break container/workstation block (silkTouch) " + block + " at " + pos.method_23854());
            return false;
        }

        // Add the block itself to the companion's inventory manually (cobblestone, diamonds, etc.)
        class_1799 blockItem = new class_1799(block.method_8389(), 1);
        if (!blockItem.method_7960()) {
            this.inventory.insert(blockItem);
        }
        
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                // false ensures NO natural block drops occur (e.g. stone -> stone, cobblestone, etc.)
                server.execute(() -> serverWorld.method_22352(pos, false));
            }
        }
        
        if (client.field_1687 != null && !client.field_1687.method_8320(pos).method_26215()) {
            client.field_1687.method_8650(pos, false);
        }
        
        return true;
    }

    /**
     * Places a block on the server world and mirrors it on the client world,
     * facing towards the player when the block has a horizontal facing.
     */
    private boolean placeBlockServerSide(class_310 client, class_2338 pos, class_2248 block) {
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_5321<class_1937> registryKey = client.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null && client.field_1687 != null) {
                class_2350 facing = class_2350.field_11043;
                if (client.field_1724 != null) {
                    // Facing follows the larger horizontal offset from the block to the player.
                    // For example, dx = 3 and dz = -1 gives field_11034. When |dx| equals |dz| the
                    // z branch decides.
                    double dx = client.field_1724.method_23317() - pos.method_10263();
                    double dz = client.field_1724.method_23321() - pos.method_10260();
                    if (Math.abs(dx) > Math.abs(dz)) {
                        facing = dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
                    } else {
                        facing = dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
                    }
                }
                final class_2350 finalFacing = facing;
                
                class_2680 state = block.method_9564();
                // Only states that have this property are rotated. Others keep their default
                // state.
                if (state.method_28498(class_2741.field_12481)) {
                    state = state.method_11657(class_2741.field_12481, finalFacing);
                }
                final class_2680 finalState = state;

                server.execute(() -> {
                    class_2680 serverCurrent = serverWorld.method_8320(pos);
                    // The server and client each check their own copy. A position is replaced only
                    // if it is air or one of the two listed blocks, so an occupied spot is left as
                    // is.
                    if (serverCurrent.method_26215() || serverCurrent.method_26204() == class_2246.field_10382 || serverCurrent.method_26204() == class_2246.field_10164) {
                        serverWorld.method_8501(pos, finalState);
                        debugLog("PLACE_BLOCK: Placed " + block + " at " + pos.method_23854());
                    }
                });

                class_2680 current = client.field_1687.method_8320(pos);
                if (current.method_26215() || current.method_26204() == class_2246.field_10382 || current.method_26204() == class_2246.field_10164) {
                    client.field_1687.method_8501(pos, finalState);
                    debugLog("PLACE_BLOCK: Updated client world with " + block + " at " + pos.method_23854());
                }
                // Returns true once the task is queued, even if the server later refuses because
                // the spot is occupied.
                return true;
            }
        }
        return false;
    }

    /**
     * Clears any leaf blocks near the target vertical log so the companion
     * doesn't automatically place scaffolds under the tree.
     */
    private void clearBlockingLeaves(class_310 client, CompanionEntity companion, class_2338 logPos) {
        class_638 world = client.field_1687;
        if (world == null) return;
        // This 3x3x3 cube includes logPos itself, but only blocks of the leaf type are broken.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    class_2338 p = logPos.method_10069(dx, dy, dz);
                    if (world.method_8320(p).method_26204() instanceof class_2397) {
                        breakBlockServerSide(client, p);
                    }
                }
            }
        }
        
        class_243 compPos = companion.getPos();
        class_243 targetPos = class_243.method_24953(logPos);
        class_243 dir = targetPos.method_1020(compPos);
        double dist = dir.method_1033();
        // The distance guard avoids normalising a near-zero vector. Samples are taken every 0.5
        // blocks at head height (y + 1) and at the block below it. For example, dist 3.2 gives 7
        // samples, from d = 0 to 3.0.
        if (dist > 0.5) {
            dir = dir.method_1029();
            for (double d = 0; d < dist; d += 0.5) {
                class_2338 pathPos = class_2338.method_49637(compPos.field_1352 + dir.field_1352 * d, compPos.field_1351 + dir.field_1351 * d + 1, compPos.field_1350 + dir.field_1350 * d);
                if (world.method_8320(pathPos).method_26204() instanceof class_2397) {
                    breakBlockServerSide(client, pathPos);
                }
                class_2338 feetPos = pathPos.method_10074();
                if (world.method_8320(feetPos).method_26204() instanceof class_2397) {
                    breakBlockServerSide(client, feetPos);
                }
            }
        }
    }

    /**
     * Finds a block slot in the internal inventory suitable for SCAFFOLDING.
     */
    private int findPlaceableBlockSlot() {
        // Keyword order outranks slot order: any dirt stack wins over a cobblestone stack in an
        // earlier slot. Matching is a substring test on the item's name, so "log" or "stone" match
        // every name containing them.
        String[] preferred = {"dirt", "cobblestone", "stone", "netherrack", "planks",
                              "log", "sand", "gravel", "deepslate"};
        for (String keyword : preferred) {
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 stack = inventory.getStack(i);
                if (stack.method_7960() || !(stack.method_7909() instanceof class_1747)) continue;
                String name = stack.method_7909().toString().toLowerCase();
                if (name.contains(keyword)) return i;
            }
        }
        // Fallback: any block
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747) return i;
        }
        // -1 means no block item of any kind is held.
        return -1;
    }

    /**
     * Scaffold cleanup: walks to each placed scaffold block and removes it,
     * returning it to the internal inventory. Called one tick at a time so
     * movement and removal look natural.
     */
    private boolean tickScaffoldCleanup(class_310 client, CompanionEntity companion) {
        // Any finished or invalid state wipes both parallel lists, so the next build starts from
        // an empty record.
        if (!cleaningScaffold || scaffoldBlocks.isEmpty()) {
            cleaningScaffold = false;
            scaffoldBlocks.clear();
            scaffoldBlockTypes.clear();
            return false;
        }
        if (scaffoldCleanIndex < 0) {
            cleaningScaffold = false;
            scaffoldBlocks.clear();
            scaffoldBlockTypes.clear();
            companion.setStatusText("Scaffolds cleared!");
            return false;
        }

        // Blocks are removed from the current index down to 0, so the last one placed is removed
        // first.
        class_2338 scaffoldPos = scaffoldBlocks.get(scaffoldCleanIndex);

        // Walk toward the scaffold block
        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (scaffoldPos.method_10263() + 0.5), 2) +
                                 Math.pow(companion.method_23321() - (scaffoldPos.method_10260() + 0.5), 2));
        if (hDist > 2.0) {
            class_243 walkTarget = new class_243(
                scaffoldPos.method_10263() + 0.5, companion.method_23318(), scaffoldPos.method_10260() + 0.5);
            moveTo(companion, walkTarget, 0.22F, client.field_1687);
            companion.setStatusText("Going to scaffolds...");
            return true;
        }

        // Remove the scaffold block and return it to the internal inventory
        companion.triggerHandSwing();
        // If the type list is shorter than the position list, field_10566 is returned instead of
        // the real block.
        class_2248 blockType = (scaffoldCleanIndex < scaffoldBlockTypes.size())
                ? scaffoldBlockTypes.get(scaffoldCleanIndex)
                : class_2246.field_10566;
        // The block is credited to the inventory without checking whether it was still there, and
        // without any protection check.
        removeBlockNoDrops(client, scaffoldPos);
        class_1799 returned = new class_1799(blockType.method_8389(), 1);
        this.inventory.insert(returned);

        // Safety fall if somehow still above ground
        double compY = companion.method_23318();
        if (compY > scaffoldPos.method_10264()) {
            double groundY = findGroundY(client.field_1687, class_2338.method_49637(companion.method_23317(), compY, companion.method_23321()));
            if (groundY >= 0) {
                companion.method_5814(companion.method_23317(), groundY, companion.method_23321());
            }
        }

        // After the decrement the index equals the count still to remove, minus one. For example,
        // 6 blocks start at index 5, and after the first removal the status reads "5 left".
        scaffoldCleanIndex--;
        companion.setStatusText("Removing scaffolds... (" + (scaffoldCleanIndex + 1) + " left)");
        cooldown = 3; // quick pacing between blocks
        return true;
    }

    /**
     * Scaffolding: if target Y is more than 4 blocks above companion's feet,
     * place blocks to build up. Returns true if scaffolding was performed.
     */
    private boolean buildScaffoldTo(class_310 client,
                                    CompanionEntity companion,
                                    class_2338 target) {
        double companionFeetY = companion.method_23318();
        double targetY = target.method_10264();

        // Only targets more than 4 blocks above the feet trigger scaffolding. For example, feet at
        // 64 and a target at 70 (a gap of 6) proceed.
        if (targetY - companionFeetY <= 4) return false;
        
        double groundY = findGroundY(client.field_1687, class_2338.method_49637(target.method_10263(), target.method_10264(), target.method_10260()));
        if (groundY < 0) groundY = companionFeetY;
        
        double neededHeight = targetY - groundY;
        // The height is measured from the ground under the target column, falling back to the feet
        // when no ground is found. For example, ground 62 and target 70 give 8, which is allowed,
        // while anything above 10 is refused.
        if (neededHeight > 10) {
            return false; // Too high to scaffold
        }

        // Hard cap of 6 placed blocks per build, which matches the "/6" in the status text.
        if (scaffoldBlocks.size() >= 6) return false;

        int slot = findPlaceableBlockSlot();
        if (slot < 0) {
            companion.setStatusText("Need blocks to scaffold!");
            cooldown = 20;
            return false;
        }

        class_2338 buildBase = findScaffoldSpot(client.field_1687, target);
        if (buildBase == null) {
            buildBase = class_2338.method_49637(companion.method_23317(), companionFeetY, companion.method_23321());
        }

        double hDist = Math.sqrt(Math.pow(companion.method_23317() - (buildBase.method_10263() + 0.5), 2) +
                                 Math.pow(companion.method_23321() - (buildBase.method_10260() + 0.5), 2));
        if (hDist > 1.5) {
            class_243 walkTarget = new class_243(
                buildBase.method_10263() + 0.5, companion.method_23318(), buildBase.method_10260() + 0.5);
            moveTo(companion, walkTarget, 0.22F, client.field_1687);
            companion.setStatusText("Going to scaffold spot...");
            return true;
        }

        class_2338 placePos = class_2338.method_49637(companion.method_23317(), companionFeetY, companion.method_23321());
        // Places at the feet block, or one above it when the feet block is occupied. Nothing is
        // placed if that spot is also occupied.
        if (!client.field_1687.method_8320(placePos).method_26215()) {
            placePos = placePos.method_10084();
        }

        if (client.field_1687.method_8320(placePos).method_26215()) {
            class_1799 stack = inventory.getStack(slot);
            // This cast holds because findPlaceableBlockSlot only returns slots whose item is a
            // class_1747.
            class_2248 blockToPlace = ((class_1747) stack.method_7909()).method_7711();
            
            // Place the block server-side instantly (like magic)
            boolean placed = placeBlockServerSide(client, placePos, blockToPlace);
            if (placed) {
                // Consume from internal inventory
                stack.method_7934(1);
                if (stack.method_7960()) {
                    inventory.clearSlot(slot);
                }
                
                scaffoldBlocks.add(placePos);
                scaffoldBlockTypes.add(blockToPlace);
                companion.method_5814(companion.method_23317(), placePos.method_10264() + 1.0, companion.method_23321());
                companion.triggerHandSwing();
                companion.setStatusText("Scaffolding (" + scaffoldBlocks.size() + "/6)");
                cooldown = 3;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the best adjacent position to build scaffolding on.
     * Returns the block position to place a scaffold block at.
     */
    private class_2338 findScaffoldSpot(class_638 world, class_2338 logPos) {
        class_2338[] adjacent = {
            logPos.method_10095(), logPos.method_10072(), logPos.method_10078(), logPos.method_10067()
        };

        class_2338 bestSpot = null;
        // A start of -1 means a candidate must score at least 0. For example, a wet spot above a
        // log scores 100 - height - 150 and is never chosen. When no spot qualifies, null is
        // returned.
        double bestScore = -1;

        for (class_2338 adj : adjacent) {
            double gy = findGroundY(world, class_2338.method_49637(adj.method_10263(), logPos.method_10264(), adj.method_10260()));
            if (gy < 0) continue;

            class_2338 ground = class_2338.method_49637(adj.method_10263(), gy, adj.method_10260());
            // The spot found by findGroundY must itself be air to be usable. On equal scores the
            // earlier neighbour wins, in the order north-side call, south, east, west as listed.
            if (!world.method_8320(ground).method_26215()) continue;

            double score = 100;
            double heightAboveGround = logPos.method_10264() - gy;
            score -= heightAboveGround;

            class_2338 groundTop = ground.method_10074();
            if (getLogBlocks().contains(world.method_8320(groundTop).method_26204())) {
                score -= 50;
            }

            if (isWet(world, ground.method_10074())) score -= 100;

            if (score > bestScore) {
                bestScore = score;
                bestSpot = ground;
            }
        }
        return bestSpot;
    }

    /**
     * BFS flood-fill on log blocks to find all connected logs in a tree.
     * Limits to 128 blocks to prevent iterations overload.
     */
    private List<class_2338> scanEntireTree(class_638 world, class_2338 startLog) {
        Set<class_2248> logs = getLogBlocks();
        Set<class_2338> visited = new HashSet<>();
        List<class_2338> treeLogs = new ArrayList<>();
        Queue<class_2338> queue = new LinkedList<>();
        
        // Find base of tree by walking down
        class_2338 base = startLog;
        // Walks straight down first, so the search always starts at the lowest log of that column.
        while (logs.contains(world.method_8320(base.method_10074()).method_26204())) {
            base = base.method_10074();
        }
        
        queue.add(base);
        // Nodes are marked visited when queued, which keeps duplicates out of the queue across all
        // 26 neighbours.
        visited.add(base);
        
        while (!queue.isEmpty()) {
            class_2338 current = queue.poll();
            treeLogs.add(current);
            
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        class_2338 neighbor = current.method_10069(dx, dy, dz);
                        if (!visited.contains(neighbor) && logs.contains(world.method_8320(neighbor).method_26204())) {
                            // Queued plus collected logs never exceed 128. Neighbours rejected by
                            // the cap are not marked visited, so they are re-tested later but are
                            // still refused.
                            if (treeLogs.size() + queue.size() < 128) {
                                visited.add(neighbor);
                                queue.add(neighbor);
                            }
                        }
                    }
                }
            }
        }
        
        final class_2338 treeBase = base;
        // Sort logs from bottom to top, then by distance from the locked base
        treeLogs.sort((a, b) -> {
            // Equal heights fall back to the method_10262 value against the base, so the logs
            // nearest the trunk come first on each layer.
            int yComp = Integer.compare(a.method_10264(), b.method_10264());
            if (yComp != 0) return yComp;
            double distA = a.method_10262(treeBase);
            double distB = b.method_10262(treeBase);
            return Double.compare(distA, distB);
        });
        
        return treeLogs;
    }

}
