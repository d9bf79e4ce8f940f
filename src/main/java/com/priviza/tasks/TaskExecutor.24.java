package com.priviza.tasks;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2609;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

/**
 * Per-companion task state advanced on client ticks. Furnace changes are queued onto the server
 * thread, and chat messages and state resets go back onto the client thread.
 */
public class TaskExecutor {

    private boolean passiveMode = false;
    private long globalTick = 0L;

    private final CompanionInventory inventory = new CompanionInventory();
    /**
     * Maps an entity id to the globalTick when it was abandoned. Entries older than 600 ticks are
     * pruned during hostile selection.
     */
    private final Map<Integer, Long> recentlyAbandonedMobs = new HashMap<>();

    /**
     * Below and diagonal neighbors are never checked, so a block with water on only two sides
     * counts as dry.
     */
    private boolean isUnderwaterBlock(class_638 world, class_2338 pos) {
        // Underwater if water is directly above, or on at least 3 horizontal sides
        class_2248 blockAbove = world.method_8320(pos.method_10084()).method_26204();
        // If directly above the target is water, we're likely underwater
        if (blockAbove == net.minecraft.class_2246.field_10382) return true;
        // If surrounded by water blocks, we're underwater
        int waterCount = 0;
        class_2248 n = world.method_8320(pos.method_10095()).method_26204();
        class_2248 s = world.method_8320(pos.method_10072()).method_26204();
        class_2248 e = world.method_8320(pos.method_10078()).method_26204();
        class_2248 w = world.method_8320(pos.method_10067()).method_26204();
        if (n == net.minecraft.class_2246.field_10382) waterCount++;
        if (s == net.minecraft.class_2246.field_10382) waterCount++;
        if (e == net.minecraft.class_2246.field_10382) waterCount++;
        if (w == net.minecraft.class_2246.field_10382) waterCount++;
        return waterCount >= 3;
    }

    /**
     * Substring match, so any id that contains one of these words counts, not only the exact
     * block.
     */
    private boolean isStackingCrop(String blockId) {
        return blockId.contains("sugar_cane") || blockId.contains("bamboo")
            || blockId.contains("cactus") || blockId.contains("kelp");
    }

    /**
     * Scans a cylinder of radius 25 around center, from 15 below to 10 above, reading about 51,000
     * block states per call. Returns null when no listed block is found.
     */
    private class_2338 findOre(class_638 world, class_2338 center) {
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        Set<class_2248> ores = Set.of(net.minecraft.class_2246.field_10442, net.minecraft.class_2246.field_29029,
                net.minecraft.class_2246.field_10212, net.minecraft.class_2246.field_29027,
                net.minecraft.class_2246.field_10571, net.minecraft.class_2246.field_29026,
                net.minecraft.class_2246.field_10418, net.minecraft.class_2246.field_29219,
                net.minecraft.class_2246.field_22109, net.minecraft.class_2246.field_27120,
                net.minecraft.class_2246.field_29221, net.minecraft.class_2246.field_10090,
                net.minecraft.class_2246.field_29028, net.minecraft.class_2246.field_10080,
                net.minecraft.class_2246.field_29030, net.minecraft.class_2246.field_10013,
                net.minecraft.class_2246.field_29220);

        for (int x = -25; x <= 25; x++)
        for (int y = -15; y <= 10; y++)
        for (int z = -25; z <= 25; z++) {
            // 625 is 25 squared, which trims the square scan to a circle.
            if (x * x + z * z > 625) continue;
            class_2338 p = center.method_10069(x, y, z);
            if (ores.contains(world.method_8320(p).method_26204())) {
                // Priorizar minerales CERCA + expuestos al aire
                boolean exposed = world.method_8320(p.method_10084()).method_26215()
                        || world.method_8320(p.method_10074()).method_26215()
                        || world.method_8320(p.method_10095()).method_26215()
                        || world.method_8320(p.method_10072()).method_26215()
                        || world.method_8320(p.method_10078()).method_26215()
                        || world.method_8320(p.method_10067()).method_26215();
                double d = center.method_10262(p);
                // An exposed ore beats a buried one unless the buried one's distance value is more
                // than 100 smaller.
                if (exposed) d -= 100.0;
                // Strict less-than keeps the first hit in scan order when distances tie.
                if (d < bestD) { bestD = d; best = p; }
            }
        }
        return best;
    }

    /**
     * Returns the nearest living match inside the box, or null if there is none.
     */
    private class_1297 findHostile(class_638 world, class_243 pos, double range) {
        class_238 box = class_238.method_30048(pos, range * 2, range * 2, range * 2);
        return world.method_8390(class_1588.class, box, class_1297::method_5805)
                .stream().min(Comparator.comparingDouble((class_1588 e) -> CompanionEntity.entityPos(e).method_1022(pos))).orElse(null);
    }

    private class_1297 findHostileWithPriority(class_638 world, class_243 pos, double range) {
        class_238 box = class_238.method_30048(pos, range * 2, range * 2, range * 2);
        List<class_1588> hostiles = world.method_8390(class_1588.class, box, class_1297::method_5805);
        // These early returns happen before pruning, so stale abandoned entries stay until a call
        // gets past them.
        if (hostiles.isEmpty()) return null;
        // Don't attack if passive mode
        if (passiveMode) return null;
        // Clean up abandoned list: remove entries older than 30 seconds (600 ticks)
        recentlyAbandonedMobs.entrySet().removeIf(entry -> globalTick - entry.getValue() > 600);
        // Filter out mobs we recently abandoned
        hostiles.removeIf(e -> recentlyAbandonedMobs.containsKey(e.method_5628()));
        if (hostiles.isEmpty()) return null;
        // Lowest priority class first, then nearest within the same class
        return hostiles.stream().min(Comparator.comparingDouble((class_1588 e) -> {
            // Names are lowercased before matching, and any type not listed falls to the last
            // priority.
            String name = e.method_5864().method_35050().toLowerCase();
            double priority = switch (name) {
                case "creeper" -> 0;
                case "skeleton", "stray" -> 1;
                case "witch" -> 2;
                case "blaze" -> 2;
                case "zombie", "husk", "drowned" -> 3;
                case "spider", "cave_spider" -> 4;
                case "enderman" -> 5;
                default -> 6;
            };
            // Priority times 1000 outweighs any distance under 1000, so class wins first and
            // distance only breaks ties within a class. A creeper 40 away scores 40, while a
            // skeleton 5 away scores 1005, so the creeper is picked. Witch and blaze share class
            // 2.
            return priority * 1000 + CompanionEntity.entityPos(e).method_1022(pos);
        })).orElse(null);
    }

    // ==================== SMELTING — Walk + fill input + fill fuel + wait ====================
    private boolean smeltPending = false;
    private class_2338 furnacePos = null;
    private String smeltInputItem = null;
    private int smeltCount = 0;
    private int smeltCooldown = 0;
    private boolean smeltWaitForResult = false;
    private int smeltTicksWaiting = 0;

    /**
     * Overwrites any smelt already in progress and resets every phase counter. furnace must not be
     * null, because it is read for the log line.
     */
    public void startSmelt(class_2338 furnace, String inputItem, int count, boolean waitForResult) {
        this.furnacePos = furnace;
        this.smeltInputItem = inputItem;
        this.smeltCount = count;
        this.smeltPending = true;
        this.smeltCooldown = 0;
        this.smeltWaitForResult = waitForResult;
        this.smeltTicksWaiting = 0;
        debugLog("SMELT: Starting smelt of " + count + "x " + inputItem + " at " + furnace.method_23854() + " (wait=" + waitForResult + ")");
    }

    /**
     * Runs once per tick while a smelt is pending. smeltCooldown drives the phases: 0 queues the
     * load, 1 to 5 are a grace period, and above 5 the task waits for output or finishes.
     */
    private void doSmelt(class_310 client, CompanionEntity companion) {
        if (furnacePos == null || client.field_1724 == null) { smeltPending = false; return; }

        // Step 1: Walk to furnace
        double dist = companion.getPos().method_1022(class_243.method_24953(furnacePos));
        // Distance is measured to the block's center, and 2.5 counts as close enough to use the
        // furnace.
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(furnacePos), 0.22f, client.field_1687);
            companion.setStatusText("Going to furnace...");
            return;
        }
        smoothFaceBlock(companion, furnacePos);

        // Step 2: Load inventory into furnace (but NOT ores)
        MinecraftServer server = client.method_1576();
        // Furnace contents are changed through the integrated server, so with no server the task
        // is abandoned.
        if (server == null) { smeltPending = false; return; }
        class_3218 serverWorld = server.method_3847(client.field_1687.method_27983());
        if (serverWorld == null) { smeltPending = false; return; }

        // Loading is queued only on the first tick in range. The counter is bumped just below, so
        // later ticks never queue a second load.
        if (smeltCooldown == 0) {
            debugLog("SMELT: Walking phase done, loading furnace at " + furnacePos.method_23854());
            companion.setStatusText("Loading furnace...");

            // These values are copied into locals so the server-thread task uses them as they were
            // when queued, even if the fields are cleared before it runs.
            class_2338 pos = furnacePos;
            String searchName = smeltInputItem.toLowerCase();
            int wantCount = smeltCount;
            server.execute(() -> {
                class_2586 blockEntity = serverWorld.method_8321(pos);
                if (blockEntity instanceof class_2609 furnace) {
                    // Load input items — only non-ore items
                    int loaded = 0;
                    for (int i = 0; i < inventory.size() && loaded < wantCount; i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        // Ids are lowercased and the namespace prefix is removed before the
                        // substring checks.
                        String itemId = stack.method_7909().toString().toLowerCase().replace("minecraft:", "");
                        // NEVER load ore blocks (raw ore items are allowed)
                        if (itemId.contains("_ore") && !itemId.contains("raw_")) continue;
                        if (itemId.contains(searchName)) {
                            int take = Math.min(stack.method_7947(), wantCount - loaded);
                            class_1799 toLoad = new class_1799(stack.method_7909(), take);
                            class_1799 existing = furnace.method_5438(0);
                            if (existing.method_7960()) {
                                furnace.method_5447(0, toLoad);
                            } else if (class_1799.method_31577(existing, toLoad)) {
                                // When merging, only the free room in the input stack is used, and
                                // take is cut down to what actually moved.
                                int space = existing.method_7914() - existing.method_7947();
                                int transfer = Math.min(space, toLoad.method_7947());
                                existing.method_7933(transfer);
                                take = transfer;
                            } else continue;
                            // The companion's stack shrinks only after the furnace slot has
                            // accepted the items.
                            stack.method_7934(take);
                            if (stack.method_7960()) inventory.clearSlot(i);
                            loaded += take;
                        }
                    }
                    debugLog("SMELT: Loaded " + loaded + "x " + searchName + " into furnace input slot");

                    // Load fuel
                    class_1799 fuelSlot = furnace.method_5438(1);
                    // Fuel is topped up only when the slot is empty or holds fewer than 4 items.
                    if (fuelSlot.method_7960() || fuelSlot.method_7947() < 4) {
                        // Asks for one fuel item per 8 inputs, rounded up and at least one. 1 or 8
                        // inputs give 1, 9 give 2, and 64 give 8.
                        int fuelNeeded = Math.max(1, (wantCount + 7) / 8);
                        // The list is tried in this order, matching by substring. "coal" is also
                        // contained in "charcoal", so charcoal is already taken in the first pass.
                        String[] fuelTypes = {"coal", "charcoal", "planks", "stick"};
                        int fuelLoaded = 0;
                        for (String fuel : fuelTypes) {
                            for (int i = 0; i < inventory.size() && fuelNeeded > 0; i++) {
                                class_1799 stack = inventory.getStack(i);
                                if (stack.method_7960()) continue;
                                if (stack.method_7909().toString().toLowerCase().contains(fuel)) {
                                    int take = Math.min(stack.method_7947(), fuelNeeded);
                                    class_1799 fuelStack = new class_1799(stack.method_7909(), take);
                                    if (fuelSlot.method_7960()) {
                                        furnace.method_5447(1, fuelStack);
                                        // Keep the stack that was just placed, so later fuel
                                        // matches are added onto it instead of overwriting the
                                        // slot.
                                        fuelSlot = fuelStack;
                                    } else if (class_1799.method_31577(fuelSlot, fuelStack)) {
                                        fuelSlot.method_7933(take);
                                    } else continue;
                                    stack.method_7934(take);
                                    if (stack.method_7960()) inventory.clearSlot(i);
                                    fuelNeeded -= take;
                                    fuelLoaded += take;
                                }
                            }
                            if (fuelNeeded <= 0) break;
                        }
                        debugLog("SMELT: Loaded " + fuelLoaded + " fuel items into furnace");
                    }
                    // The lit state is set only when input was loaded this time and the fuel slot
                    // is not empty.
                    if (loaded > 0 && !furnace.method_5438(1).method_7960()) {
                        class_2680 blockState = serverWorld.method_8320(pos);
                        if (blockState.method_28498(class_2741.field_12548)) {
                            serverWorld.method_8501(pos, blockState.method_11657(class_2741.field_12548, true));
                        }
                        furnace.method_5431();
                        debugLog("SMELT: Furnace ACTIVATED! LIT=true");
                        serverWorld.method_8413(pos, serverWorld.method_8320(pos), serverWorld.method_8320(pos), 3);
                    }
                    furnace.method_5431();
                    int finalLoaded = loaded;
                    client.execute(() -> {
                        if (client.field_1724 != null) {
                            String cName = PriviZaClient.config.companionName;
                            // Rough estimate of 10 seconds per item, so 8 items are shown as 80
                            // seconds.
                            int smeltTime = finalLoaded * 10;
                            client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                                "§b" + cName + "§7: Loaded §f" + finalLoaded + "x " + searchName.replace("_", " ") + "§7 into the furnace! It'll take about §f" + smeltTime + " seconds§7."), false);
                        }
                    });
                }
            });
        }
        smeltCooldown++;

        // Step 3: Wait for smelting to finish (if requested)
        if (smeltWaitForResult && smeltCooldown > 5) {
            smeltTicksWaiting++;
            // Ticks are divided by 20 to show seconds, the same rate as the 40-tick, 2-second
            // check.
            companion.setStatusText("Smelting... " + (smeltTicksWaiting / 20) + "s");
            if (smeltTicksWaiting == 1) debugLog("SMELT: Waiting for furnace output...");

            // Check output slot every 40 ticks (2 seconds)
            if (smeltTicksWaiting % 40 == 0) {
                debugLog("SMELT: Checking furnace output (waited " + (smeltTicksWaiting / 20) + "s)");
                class_2338 pos = furnacePos;
                server.execute(() -> {
                    class_2586 blockEntity = serverWorld.method_8321(pos);
                    if (blockEntity instanceof class_2609 furnace) {
                        class_1799 output = furnace.method_5438(2);
                        class_1799 input = furnace.method_5438(0);
                        // Verificar que TERMINÓ (input vacío O timeout largo ~11s/item)
                        boolean finished = input.method_7960() || smeltTicksWaiting > (smeltCount * 220);
                        // Output is collected only when the input slot is empty or a time limit
                        // has passed. The limit is 220 ticks per requested item, so 4 items give
                        // 880 ticks. An empty output slot is never collected.
                        if (finished && !output.method_7960()) {
                            // Move output to companion inventory
                            class_1799 toTake = output.method_7972();
                            class_1799 leftover = inventory.insert(toTake);
                            // If the inventory accepts nothing, the output stays in the furnace.
                            // The task then keeps polling until the 6000-tick timeout.
                            if (leftover.method_7947() < output.method_7947()) {
                                int taken = output.method_7947() - leftover.method_7947();
                                output.method_7934(taken);
                                // A fully emptied output slot is set to the empty stack.
                                if (output.method_7960()) furnace.method_5447(2, class_1799.field_8037);
                                furnace.method_5431();
                                int finalTaken = taken;
                                String outputName = toTake.method_7909().toString().replace("minecraft:", "");
                                debugLog("SMELT: Collected " + finalTaken + "x " + outputName + " from furnace");

                                // Grant smelting XP: per-item rate by output type, default 0.1
                                float xpPerItem = 0.1f;
                                // Common items give more XP
                                if (outputName.contains("iron_ingot")) xpPerItem = 0.7f;
                                else if (outputName.contains("gold_ingot")) xpPerItem = 1.0f;
                                else if (outputName.contains("copper_ingot")) xpPerItem = 0.7f;
                                else if (outputName.contains("cooked")) xpPerItem = 0.35f;
                                else if (outputName.contains("glass")) xpPerItem = 0.1f;
                                else if (outputName.contains("stone") && !outputName.contains("cobble")) xpPerItem = 0.1f;
                                else if (outputName.contains("brick")) xpPerItem = 0.3f;
                                else if (outputName.contains("netherite")) xpPerItem = 2.0f;
                                else if (outputName.contains("charcoal")) xpPerItem = 0.15f;
                                else if (outputName.contains("diamond")) xpPerItem = 1.0f;
                                else if (outputName.contains("emerald")) xpPerItem = 1.0f;
                                else if (outputName.contains("lapis")) xpPerItem = 0.2f;
                                else if (outputName.contains("redstone")) xpPerItem = 0.3f;

                                // The checks above take the first match, so their order matters.
                                // Cobblestone skips the stone rate and ends on the 0.1 default.
                                float totalXp = xpPerItem * finalTaken;
                                // Probabilistic rounding: floor, plus one with chance of the fractional part
                                int xpToGrant = (int) totalXp;
                                // Floor the XP, then add one more with a chance equal to the
                                // fraction, so the average matches the rate. For 3 items at 0.7
                                // the total is 2.1, which grants 2, or 3 with a 10% chance.
                                if (Math.random() < (totalXp - xpToGrant)) xpToGrant++;
                                if (xpToGrant > 0) {
                                    List<class_3222> players = serverWorld.method_18456();
                                    if (!players.isEmpty()) {
                                        // XP goes to the first player in the server world's list,
                                        // if there is one.
                                        class_3222 player = players.get(0);
                                        player.method_7255(xpToGrant);
                                        debugLog("SMELT: Granted " + xpToGrant + " XP to player (rate=" + xpPerItem + "/item)");
                                    }
                                }

                                // Smelt state is reset on the client thread, where doSmelt reads
                                // it, rather than from the server task.
                                client.execute(() -> {
                                    if (client.field_1724 != null) {
                                        client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                                            "§b" + PriviZaClient.config.companionName + "§a: Smelting done! Got §f" + finalTaken + "x " + outputName + "§a!"), false);
                                    }
                                    smeltPending = false;
                                    furnacePos = null;
                                    smeltCooldown = 0;
                                    smeltTicksWaiting = 0;
                                });
                            }
                        }
                    }
                });
            }
            // Timeout after 5 minutes (6000 ticks)
            if (smeltTicksWaiting > 6000) {
                // This cap stops waiting after 6000 ticks no matter how many items were requested.
                // The furnace is left as it is.
                debugLog("SMELT: Timeout after 5 minutes — leaving furnace running");
                smeltPending = false;
                furnacePos = null;
                smeltCooldown = 0;
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(net.minecraft.class_2561.method_30163(
                        "§b" + PriviZaClient.config.companionName + "§7: Smelting is taking too long, I'll leave the furnace running."), false);
                }
            }
            // Returning here keeps the no-wait completion below from running while a result is
            // awaited.
            return;
        }

        // If not waiting for result, just mark as done
        if (smeltCooldown > 5) {
            // Without waiting, the task ends six ticks after reaching the furnace, leaving time
            // for the queued load to run.
            debugLog("SMELT: Furnace loaded, not waiting for output. Done.");
            smeltPending = false;
            furnacePos = null;
            smeltCooldown = 0;
            companion.setStatusText("Furnace loaded!");
        }
    }

    // ==================== SMELT PIPELINE ====================
    private boolean smeltPipelinePending = false;
    private int smeltPipelinePhase = 0;
    private String smeltPipelineItem = null;
    private int smeltPipelineCount = 0;
    private boolean smeltPipelineWait = false;
    private int smeltPipelineCooldown = 0;

    /**
     * Only records the request with the phase at 0. Nothing is moved here.
     */
    public void startSmeltPipeline(String inputItem, int count, boolean waitForResult) {
        this.smeltPipelinePending = true;
        this.smeltPipelinePhase = 0;
        this.smeltPipelineItem = inputItem;
        this.smeltPipelineCount = count;
        this.smeltPipelineWait = waitForResult;
        this.smeltPipelineCooldown = 0;
        debugLog("SMELT_PIPELINE: Starting pipeline for " + count + "x " + inputItem);
    }

}
