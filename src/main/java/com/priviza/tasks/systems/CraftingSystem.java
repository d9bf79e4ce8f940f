package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.crafting.CraftingRecipes;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Crafting system — handles all crafting operations for CompanionAI.
 *
 * Handles:
 * — craftPending state
 * — Chain crafting (multi-step recipes)
 * — Crafting table placement and breaking
 * — GPT runtime recipe registration
 * — Material requirements checking
 */
public class CraftingSystem {

    private final TaskExecutor tasks;
    private final NovaContext ctx;

    // =====================================================================
    //  CHAIN STEP RECORD
    // =====================================================================

    public record CraftStep(String item, int count) {}

    // =====================================================================
    //  CRAFT STATE FIELDS
    // =====================================================================

    private boolean craftPending = false;
    private class_2338 craftTablePos = null;
    private String craftTargetItem = null;
    private int craftTargetCount = 1;
    /**
     * 0 means the output has not been produced yet; 1 or more means it has been produced and the
     * animation is running.
     */
    private int craftCooldown = 0;
    private boolean craftTablePickupPending = false;
    private class_2338 craftTablePickupPos = null;
    private int craftTablePickupCooldown = 0;
    private int craftTablePickupAttempts = 0;
    private List<CraftStep> chainCraftSteps = null;

    public List<CraftStep> getChainCraftSteps() { return chainCraftSteps; }
    public void setChainCraftSteps(List<CraftStep> v) { this.chainCraftSteps = v; }
    /**
     * Index into chainCraftSteps of the step currently being crafted.
     */
    private int chainCraftIndex = 0;
    private int chainCraftDelayTicks = 0;
    private int chainCraftRetries = 0;

    private int craftWalkTicks = 0;

    public CraftingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // =====================================================================
    //  PUBLIC STATUS GETTERS
    // =====================================================================

    public boolean isCraftPending() { return craftPending; }
    public String getCraftTargetItem() { return craftTargetItem; }
    public class_2338 getCraftTablePos() { return craftTablePos; }
    public boolean isCraftTablePickupPending() { return craftTablePickupPending; }
    public class_2338 getCraftTablePickupPos() { return craftTablePickupPos; }
    public boolean isChainCrafting() {
        // This is true only while at least one step remains after the current one, so it is
        // already false during the last step.
        return chainCraftSteps != null && chainCraftIndex < chainCraftSteps.size() - 1;
    }

    // =====================================================================
    //  CRAFTING INITIATION
    // =====================================================================

    public void startCraft(class_2338 tablePos, String itemName, int count) {
        craftTablePos = tablePos;
        craftTargetItem = itemName;
        craftTargetCount = count;
        craftPending = true;
        craftCooldown = 0;
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("CRAFT: Starting craft of " + count + "x " + itemName + " at " + tablePos.method_23854());
        }
    }

    public void startChainCraft(List<CraftStep> steps, class_2338 tablePos) {
        // The steps are copied into a new list, so later changes to the caller's list do not
        // affect the chain. An empty list starts nothing.
        chainCraftSteps = new ArrayList<>(steps);
        chainCraftIndex = 0;
        if (!chainCraftSteps.isEmpty()) {
            CraftStep first = chainCraftSteps.get(0);
            startCraft(tablePos, first.item(), first.count());
        }
    }

    /** Reset critical crafting state to prevent state accumulation across tasks. */
    public void resetState() {
        chainCraftSteps = null;
        chainCraftIndex = 0;
        chainCraftRetries = 0;
        chainCraftDelayTicks = 0;
        craftPending = false;
        craftTablePos = null;
        craftTargetItem = null;
        craftCooldown = 0;
        craftTablePickupPending = false;
        craftTablePickupPos = null;
        craftTablePickupCooldown = 0;
        craftTablePickupAttempts = 0;
    }

    // =====================================================================
    //  MAIN CRAFTING TICK
    // =====================================================================

    /**
     * Execute crafting each tick: walk to table, consume ingredients, produce output.
     */
    public void doCraft(class_310 client, CompanionEntity companion) {
        // Without a table position or a player, the craft is dropped rather than retried.
        if (craftTablePos == null || client.field_1724 == null) { craftPending = false; return; }
        CompanionInventory inventory = ctx.getInventory();

        // Walk to crafting table
        double dist = companion.getPos().method_1022(class_243.method_24953(craftTablePos));
        // 2.5 blocks is the working distance; walk ticks only count while farther away.
        if (dist > 2.5) {
            craftWalkTicks++;
            // After 200 ticks, 10 seconds at 20 TPS, a table is placed 2 blocks ahead in the
            // facing direction. craftTablePos is replaced so crafting continues there this same
            // tick.
            if (craftWalkTicks > 200) {
                // Table unreachable (10s timeout) — place own crafting table as fallback
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CRAFT: Can't reach table after 10s (dist=" + (int)dist + ") — placing 2 blocks ahead");
                }
                craftTablePos = companion.method_24515().method_10079(CompanionEntity.dirFromYaw(companion.method_36454()), 2);
                ctx.placeBlockServerSide(client, craftTablePos, class_2246.field_9980);
                craftWalkTicks = 0;
                // Fall through — crafting continues at the newly placed table
            } else {
                ctx.systemMoveTo(companion, class_243.method_24953(craftTablePos), 0.22f, client.field_1687);
                companion.setStatusText("Going to table...");
                return;
            }
        } else {
            craftWalkTicks = 0;
        }
        ctx.systemSmoothFaceBlock(companion, craftTablePos);

        // Crafting animation
        companion.setStatusText("Crafting...");
        // A positive craftCooldown means ingredients were already consumed and the output inserted
        // on an earlier tick; this branch only plays the animation. It counts up from 1, shifting
        // the dots every 10 ticks, and finishes once it passes 60, about 3 seconds after
        // production.
        if (craftCooldown > 0) {
            craftCooldown++;
            String[] craftAnim = {"Crafting .  ", "Crafting .. ", "Crafting ..."};
            companion.setStatusText(craftAnim[(craftCooldown / 10) % 3]);
            if (craftCooldown > 60) { // 3 seconds at 20 TPS
                CraftingRecipes.CraftRecipe doneRecipe = TaskExecutor.findRecipe(craftTargetItem);
                String doneName = craftTargetItem != null ? craftTargetItem.replace("_", " ") : "item";
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CRAFT: Completed " + doneName);
                }

                // Companion celebration when crafting an item
                String name = PriviZaClient.cfg().companionName;
                if (client.field_1724 != null && doneRecipe != null) {
                    HudMessageManager.addHudMessage(name + " crafted " + doneName + "!", HudMessageManager.MessageType.SPOKEN);
                }

                // Auto-equip crafted weapons
                if (craftTargetItem != null && companion != null) {
                    CompanionInventory inv = ctx.getInventory();
                    if (craftTargetItem.contains("sword")) {
                        class_1799 sword = inv.getEquipment(0);
                        if (sword != null && !sword.method_7960()) {
                            companion.setMainHandItem(sword);
                            if (NovaLogger.isDebugEnabled()) {
                                NovaLogger.debugLog("CRAFT_EQUIP: Auto-equipped crafted " + craftTargetItem + " in main hand");
                            }
                        }
                    } else if (craftTargetItem.contains("bow") || craftTargetItem.contains("crossbow")) {
                        class_1799 bow = inv.getEquipment(2);
                        if (bow != null && !bow.method_7960()) {
                            companion.setMainHandItem(bow);
                            if (NovaLogger.isDebugEnabled()) {
                                NovaLogger.debugLog("CRAFT_EQUIP: Auto-equipped crafted " + craftTargetItem + " in main hand");
                            }
                        }
                    }
                }

                // The position is kept before clearing so the next chain step or the table pickup
                // can still use it.
                class_2338 savedTablePos = craftTablePos;
                craftPending = false;
                craftTablePos = null;
                craftTargetItem = null;
                craftCooldown = 0;
                chainCraftRetries = 0;

                // Chain crafting: start next step (keep same table)
                if (chainCraftSteps != null && chainCraftIndex < chainCraftSteps.size() - 1) {
                    onCraftStepComplete(client, companion, savedTablePos);
                } else {
                    chainCraftSteps = null;
                    chainCraftIndex = 0;
                    chainCraftRetries = 0;

                    // Queue smart crafting table pickup
                    if (savedTablePos != null && client.field_1687 != null) {
                        // Pickup is queued only if the table block is still there. Otherwise the
                        // task completes at once.
                        class_2248 blockAt = client.field_1687.method_8320(savedTablePos).method_26204();
                        if (blockAt == class_2246.field_9980) {
                            craftTablePickupPending = true;
                            craftTablePickupPos = savedTablePos;
                            craftTablePickupCooldown = 0;
                            craftTablePickupAttempts = 0;
                            if (NovaLogger.isDebugEnabled()) {
                                NovaLogger.debugLog("CRAFT_PICKUP: Scheduled crafting table pickup at " + savedTablePos.method_23854());
                            }
                        } else {
                            ctx.setTaskCompletedNaturally(true);
                        }
                    } else {
                        ctx.setTaskCompletedNaturally(true);
                    }
                }
            }
            return;
        }

        // Frame-delay between chain crafting steps
        if (chainCraftDelayTicks > 0) {
            chainCraftDelayTicks--;
            companion.setStatusText("Preparing next step...");
            return;
        }

        // Look up recipe
        CraftingRecipes.CraftRecipe recipe = TaskExecutor.findRecipe(craftTargetItem);
        if (recipe == null) {
            craftPending = false; craftTablePos = null;
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage(
                    "I don't know the recipe for " + (craftTargetItem != null ? craftTargetItem.replace("_", " ") : "that item") + "!",
                    HudMessageManager.MessageType.SPOKEN);
            }
            return;
        }

        // How many batches can we actually craft?
        int batchesWanted = Math.max(1, (int) Math.ceil((double) craftTargetCount / recipe.outputCount));
        int maxBatches = Integer.MAX_VALUE;
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            // The scarcest ingredient limits the run. For example, 7 held with 2 needed per batch
            // allows 3 batches. A recipe with no ingredients leaves maxBatches at
            // Integer.MAX_VALUE, so batchesWanted decides.
            maxBatches = Math.min(maxBatches, have / recipe.counts[i]);
        }
        int actualBatches = Math.min(batchesWanted, maxBatches);

        if (actualBatches <= 0) {
            // For chain crafting step 2+, retry — previous step's output may not be in inventory yet
            if (chainCraftSteps != null && chainCraftIndex > 0 && chainCraftRetries < 3) {
                chainCraftRetries++;
                chainCraftDelayTicks = 10; // 0.5 second delay, let client sync inventory
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CHAIN_CRAFT: Step " + (chainCraftIndex + 1) + " waiting for previous step's output (retry " + chainCraftRetries + "/3)");
                }
                // Don't reset craftPending — will retry after chainCraftDelayTicks
                return;
            }
            craftPending = false; craftTablePos = null;
            // Missing amounts are reported for a single batch, not for the full batch count.
            String missing = tasks.getMissingIngredients(recipe, 1);
            if (client.field_1724 != null) {
                HudMessageManager.addHudMessage("I need " + missing + " to craft that!", HudMessageManager.MessageType.STATUS);
            }
            return;
        }

        // Consume ingredients
        final int batches = actualBatches;
        final CraftingRecipes.CraftRecipe r = recipe;
        class_2960 outputId = class_2960.method_12829("minecraft:" + r.outputItem);
        class_1792 outputItem = outputId == null ? class_1802.field_8162 : class_7923.field_41178.method_63535(outputId);
        if (outputItem == class_1802.field_8162) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("CRAFT: WARNING — output item '" + r.outputItem + "' resolved to AIR, nothing crafted");
            }
            craftPending = false; craftTablePos = null;
            return;
        }
        for (int i = 0; i < r.ingredients.length; i++) {
            String ingredientName = r.ingredients[i];
            int needed = r.counts[i] * batches;
            // Each ingredient is taken from inventory slots first, where an item matches as it is
            // counted (its id contains the name), then from the 20 equipment slots by bare or full id.
            for (int slot = 0; slot < inventory.size() && needed > 0; slot++) {
                class_1799 s = inventory.getStack(slot);
                if (s.method_7960()) continue;
                // Compare bare item IDs (strip minecraft: prefix)
                String itemId = NovaWorldUtils.itemId(s);
                // 10 is the length of "minecraft:", so only that namespace is stripped.
                String bareId = itemId.startsWith("minecraft:") ? itemId.substring(10) : itemId;
                if (bareId.contains(ingredientName)) {
                    int take = Math.min(s.method_7947(), needed);
                    s.method_7934(take);
                    if (s.method_7960()) inventory.clearSlot(slot);
                    needed -= take;
                }
            }
            // Also deduct from equipment slots (companion-held items)
            for (int slot = 0; slot < 20 && needed > 0; slot++) {
                class_1799 s = inventory.getEquipped(slot);
                if (s.method_7960()) continue;
                String itemId = NovaWorldUtils.itemId(s);
                String bareId = itemId.startsWith("minecraft:") ? itemId.substring(10) : itemId;
                if (bareId.equals(ingredientName) || itemId.equals(ingredientName)) {
                    int take = Math.min(s.method_7947(), needed);
                    s.method_7934(take);
                    if (s.method_7960()) inventory.clearEquipSlot(slot);
                    needed -= take;
                }
            }
        }

        // Produce output — split across stacks if exceeding maxStackSize
        int totalOutput = r.outputCount * batches;
        int remaining = totalOutput;
        while (remaining > 0) {
            // Output is split into stacks no larger than the item's max size. For example, 80
            // with a max of 64 inserts 64, then 16. Anything the inventory refuses goes to the
            // player.
            int stackSize = Math.min(remaining, outputItem.method_7882());
            class_1799 outputStack = new class_1799(outputItem, stackSize);
            class_1799 leftover = inventory.insert(outputStack);
            if (!leftover.method_7960()) tasks.giveItemToPlayer(client, client.method_1576(), leftover);
            remaining -= stackSize;
        }
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("CRAFT: Consumed ingredients, produced " + totalOutput + "x " + r.outputItem);
        }
        tasks.incrementTotalItemsCrafted(totalOutput);
        // Setting the cooldown to 1 hands the next ticks to the animation branch above, so each
        // craft consumes and produces exactly once.
        craftCooldown = 1;
    }

    // =====================================================================
    //  SMART CRAFTING TABLE PICKUP
    // =====================================================================

    /**
     * After completing a crafting task, physically walks to the placed crafting table,
     * breaks it, and adds it to inventory.
     */
    public void doCraftTablePickup(class_310 client, CompanionEntity companion) {
        if (craftTablePickupPos == null) { craftTablePickupPending = false; return; }
        CompanionInventory inventory = ctx.getInventory();

        double dist = companion.getPos().method_1022(class_243.method_24953(craftTablePickupPos));
        if (dist > 2.5) {
            ctx.systemMoveTo(companion, class_243.method_24953(craftTablePickupPos), 0.22f, client.field_1687);
            companion.setStatusText("Picking up table...");
            return;
        }
        ctx.systemSmoothFaceBlock(companion, craftTablePickupPos);

        craftTablePickupCooldown++;
        // Waits 20 ticks before breaking, changing the dots every 4 ticks.
        if (craftTablePickupCooldown < 20) { // 1 second delay before breaking
            String[] dots = {"Breaking table .  ", "Breaking table .. ", "Breaking table ..."};
            companion.setStatusText(dots[(craftTablePickupCooldown / 4) % 3]);
            return;
        }

        // Check if player is standing near the crafting table before breaking
        if (client.field_1724 != null) {
            double playerDist = CompanionEntity.entityPos(client.field_1724).method_1022(class_243.method_24953(craftTablePickupPos));
            if (playerDist < 1.5) {
                companion.setStatusText("Waiting for player...");
                // The cooldown is set to 15 so the increment above reaches 20 again after 5 ticks.
                // Pickup waits while the player stands within 1.5 blocks.
                craftTablePickupCooldown = 15; // Retry in 0.25 seconds
                return;
            }
        }

        class_3218 serverWorld = TaskExecutor.getServerWorld(client);
        // If either world is missing, the pickup is dropped and the task still completes.
        if (serverWorld != null && client.field_1687 != null) {
            // Presence is checked in the client world. Removal and insertion run later on the
            // server thread.
            if (client.field_1687.method_8320(craftTablePickupPos).method_26204() == class_2246.field_9980) {
                // Table confirmed at position — reset attempts and proceed with pickup
                craftTablePickupAttempts = 0;
                // The position is captured because the field is cleared below before the server
                // task may run.
                final class_2338 pos = craftTablePickupPos;
                TaskExecutor.serverExecute(client, () -> {
                    class_3218 sw = TaskExecutor.getServerWorld(client);
                    if (sw != null) {
                        sw.method_8501(pos, class_2246.field_10124.method_9564());
                        // Overflow items go to the player instead of being lost
                        class_1799 tableItem = new class_1799(class_1802.field_8465, 1);
                        class_1799 leftover = inventory.insert(tableItem);
                        if (!leftover.method_7960()) tasks.giveItemToPlayer(client, client.method_1576(), leftover);
                    }
                });
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CRAFT_PICKUP: Picked up crafting table at " + craftTablePickupPos.method_23854());
                }
                companion.setStatusText("Got the table!");
            } else {
                // Don't abort on first miss — table block may not be visible
                // in the client world yet. Retry up to 5 times.
                craftTablePickupAttempts++;
                // Up to 5 misses are allowed, 5 ticks apart. After that the pickup ends without a
                // table, and the task still completes.
                if (craftTablePickupAttempts <= 5) {
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("CRAFT_PICKUP: Table not found at " + craftTablePickupPos.method_23854()
                                + " -- attempt " + craftTablePickupAttempts + "/5, retrying next tick");
                    }
                    craftTablePickupCooldown = 15; // retry in 0.25s
                    return; // don't finish yet
                }
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("CRAFT_PICKUP: Table at " + craftTablePickupPos.method_23854()
                            + " confirmed gone after 5 attempts (player broke it?)");
                }
            }
        }
        craftTablePickupPending = false;
        craftTablePickupPos = null;
        craftTablePickupCooldown = 0;
        craftTablePickupAttempts = 0;
        ctx.setTaskCompletedNaturally(true);
    }

    // =====================================================================
    //  CHAIN CRAFTING
    // =====================================================================

    /**
     * Try to resolve a compound crafting chain for an item whose ingredients aren't in inventory.
     * Returns a list of craft steps if the chain is feasible, or null if not.
     */
    public List<CraftStep> resolveChainCraft(String targetItem, int count) {
        CompanionInventory inventory = ctx.getInventory();
        List<CraftStep> chain = new ArrayList<>();
        // Simulated inventory built from companion inventory and equipment
        Map<String, Integer> simInv = new HashMap<>();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                String name = NovaWorldUtils.itemId(s);
                simInv.merge(name, s.method_7947(), Integer::sum);
            }
        }
        for (int slot = 0; slot < 20; slot++) {
            class_1799 eq = inventory.getEquipped(slot);
            if (!eq.method_7960()) {
                String name = NovaWorldUtils.itemId(eq);
                simInv.merge(name, eq.method_7947(), Integer::sum);
            }
        }

        // Check if a crafting table is available — in inventory OR placed in the world
        boolean hasCraftingTable = simInv.entrySet().stream().anyMatch(e -> e.getKey().contains("crafting_table"));
        if (!hasCraftingTable) {
            // Also check world memory — a placed crafting table nearby is valid,
            // gated on Manhattan distance (< 50 blocks)
            WorldMemory mem = WorldMemory.getInstance();
            CompanionEntity ce = ctx.getCachedCompanion();
            if (ce != null) {
                class_2338 worldTable = mem.findNearestWorkstation("crafting_table", ce.method_24515());
                // Only a remembered table within Manhattan distance 50 of the companion counts.
                if (worldTable != null && ce.method_24515().method_19455(worldTable) < 50) {
                    hasCraftingTable = true;
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("CHAIN_CRAFT: Found placed crafting table at " + worldTable.method_23854() + " — skipping CT craft step");
                    }
                }
            }
        }
        if (!hasCraftingTable) {
            // Needs crafting table — resolve its ingredients and deduct 4 planks. The table itself
            // is made and placed by the caller (autoCraftAndPlaceCraftingTable), not by a step.
            resolveChainRecursive("crafting_table", 1, chain, simInv, 0);
            int plankCost = 4;
            for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                if (e.getKey().contains("planks") || e.getKey().contains("plank")) {
                    int reduce = Math.min(e.getValue(), plankCost);
                    simInv.put(e.getKey(), e.getValue() - reduce);
                    plankCost -= reduce;
                    if (plankCost <= 0) break;
                }
            }
            simInv.merge("crafting_table", 1, Integer::sum);
            NovaLogger.debugLog("CHAIN_CRAFT: No crafting table in inventory -- planks for one added to chain");
        }

        boolean resolved = resolveChainRecursive(targetItem, count, chain, simInv, 0);
        // An empty chain means no intermediate step was needed, and null is returned. A chain is
        // only reported when at least one prerequisite step exists before the final item.
        if (resolved && !chain.isEmpty()) {
            CraftingRecipes.CraftRecipe finalRecipe = TaskExecutor.findRecipe(targetItem);
            if (finalRecipe == null) return null;
            // The final step's count is rounded up to whole batches. For example, 5 requested with
            // an output of 4 gives 2 batches, so the step is 8.
            int batchesNeeded = Math.max(1, (int) Math.ceil((double) count / finalRecipe.outputCount));
            chain.add(new CraftStep(finalRecipe.outputItem, finalRecipe.outputCount * batchesNeeded));
            // Safety: if chain includes sticks, ensure planks step exists
            boolean hasStickStep = chain.stream().anyMatch(s -> s.item().contains("stick"));
            boolean hasPlankStep = chain.stream().anyMatch(s -> s.item().contains("planks"));
            if (hasStickStep && !hasPlankStep) {
                CompanionInventory inv = ctx.getInventory();
                String logType = inv.findFirstLogType();
                boolean hasPlanks = inv.countByKeyword("planks") > 0;
                if (logType != null && !hasPlanks) {
                    String plankType = logType.replace("_log", "_planks");
                    // Count total sticks needed from the chain
                    int sticksNeeded = chain.stream()
                        .filter(s -> s.item().contains("stick"))
                        .mapToInt(CraftStep::count).sum();
                    // Also count planks needed directly by the final recipe
                    for (int fi = 0; fi < finalRecipe.ingredients.length; fi++) {
                        if (finalRecipe.ingredients[fi].contains("planks")) {
                            sticksNeeded += finalRecipe.counts[fi];
                        }
                    }
                    // Planks are rounded up to an even number, and logs are rounded up to
                    // multiples of 4 planks. For example, sticksNeeded 9 gives 10 planks, 3 logs
                    // and 12 planks produced.
                    int planksNeeded = (int) Math.ceil(sticksNeeded / 2.0) * 2;
                    int logsNeeded = (int) Math.ceil(planksNeeded / 4.0);
                    int planksProduced = logsNeeded * 4;
                    // Insert planks step before stick step
                    int stickIdx = 0;
                    for (int i = 0; i < chain.size(); i++) {
                        if (chain.get(i).item().contains("stick")) { stickIdx = i; break; }
                    }
                    // Inserted just before the first stick step. hasStickStep guarantees one
                    // exists, so index 0 is never silently used.
                    chain.add(stickIdx, new CraftStep(plankType, planksProduced));
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("CHAIN_CRAFT: Bug #9 safety — inserted " + planksProduced + "x " + plankType + " before sticks");
                    }
                }
            }
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("CHAIN_CRAFT: Resolved " + chain.size() + " steps for " + targetItem + ": " + chain.stream().map(s -> s.count() + "x " + s.item()).collect(Collectors.joining(" -> ")));
            }
            return chain;
        }
        return null;
    }

    /**
     * Recursive helper for resolving crafting chains.
     */
    public boolean resolveChainRecursive(String item, int count, List<CraftStep> chain, Map<String, Integer> simInv, int depth) {
        if (depth > 4) return false; // too deep
        CompanionInventory inventory = ctx.getInventory();
        CraftingRecipes.CraftRecipe recipe = TaskExecutor.findRecipe(item);
        if (recipe == null) return false;

        int batchesNeeded = Math.max(1, (int) Math.ceil((double) count / recipe.outputCount));

        // Check if we can craft directly from base materials
        for (int i = 0; i < recipe.ingredients.length; i++) {
            String ingredient = recipe.ingredients[i];
            int needed = recipe.counts[i] * batchesNeeded;
            int have = 0;
            // An entry counts toward the ingredient when both names are at least 4 characters and
            // one contains the other, so "oak_planks" counts for "planks". Shorter names such as
            // "log" must match the whole id or its last word.
            for (Map.Entry<String, Integer> e : simInv.entrySet()) {
                // Substring matching requires 4+ chars; shorter keys like "log" match the whole id or its last word
                if (ingredient.length() >= 4 && e.getKey().length() >= 4 &&
                    (e.getKey().contains(ingredient) || ingredient.contains(e.getKey()))) {
                    have += e.getValue();
                } else if (e.getKey().equals(ingredient) || e.getKey().endsWith(":" + ingredient) || e.getKey().endsWith("_" + ingredient)) {
                    have += e.getValue();
                }
            }

            if (have < needed) {
                int deficit = needed - have;
                CraftingRecipes.CraftRecipe subRecipe = TaskExecutor.findRecipe(ingredient);
                if (subRecipe == null) return false;

                // If ingredient is a generic keyword like "planks" or "log",
                // resolve to the specific variant (oak_planks, birch_planks, etc.)
                if (ingredient.equals("planks") || ingredient.equals("log")) {
                    String logType = inventory.findFirstLogType();
                    if (logType != null) {
                        String plankType = logType.replace("_log", "_planks");
                        CraftingRecipes.CraftRecipe plankRecipe = TaskExecutor.findRecipe(plankType);
                        if (plankRecipe != null) subRecipe = plankRecipe;
                    }
                }

                // Recursively resolve this ingredient first
                int subBatches = (int) Math.ceil((double) deficit / subRecipe.outputCount);
                if (!resolveChainRecursive(subRecipe.outputItem, deficit, chain, simInv, depth + 1)) {
                    return false;
                }

                // Add craft step for the sub-item — skip if already in chain (e.g. planks used for both sticks and crafting tables)
                int outputCount = subRecipe.outputCount * subBatches;
                // When a step for this item already exists, it is raised to the larger count, not
                // summed. Planks needed by both sticks and a crafting table therefore share one
                // step sized for the bigger need.
                boolean alreadyInChain = false;
                for (int ci = 0; ci < chain.size(); ci++) {
                    CraftStep existingStep = chain.get(ci);
                    if (existingStep.item().equals(subRecipe.outputItem)) {
                        alreadyInChain = true;
                        // Upgrade count if this call needs more
                        if (existingStep.count() < outputCount) {
                            chain.set(ci, new CraftStep(existingStep.item(), outputCount));
                        }
                        break;
                    }
                }
                if (!alreadyInChain) {
                    chain.add(new CraftStep(subRecipe.outputItem, outputCount));
                }

                // Deduct from sim inventory
                for (int j = 0; j < subRecipe.ingredients.length; j++) {
                    String subIng = subRecipe.ingredients[j];
                    int subCost = subRecipe.counts[j] * subBatches;
                    // Deduction uses plain substring matching without the 4-character rule,
                    // reading from a snapshot while writing back. Each entry stops at zero because
                    // reduce never exceeds its value.
                    for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                        if (e.getKey().contains(subIng) || subIng.contains(e.getKey())) {
                            int reduce = Math.min(e.getValue(), subCost);
                            simInv.put(e.getKey(), e.getValue() - reduce);
                            subCost -= reduce;
                            if (subCost <= 0) break;
                        }
                    }
                }
                // Add the crafted output to sim
                simInv.merge(subRecipe.outputItem, outputCount, Integer::sum);
            }
        }

        // Now check the craft step itself is feasible
        for (int i = 0; i < recipe.ingredients.length; i++) {
            String ingredient = recipe.ingredients[i];
            int needed = recipe.counts[i] * batchesNeeded;
            int have = 0;
            for (Map.Entry<String, Integer> e : simInv.entrySet()) {
                // Substring matching requires 4+ chars; shorter keys like "log" match the whole id or its last word
                if (ingredient.length() >= 4 && e.getKey().length() >= 4 &&
                    (e.getKey().contains(ingredient) || ingredient.contains(e.getKey()))) {
                    have += e.getValue();
                } else if (e.getKey().equals(ingredient) || e.getKey().endsWith(":" + ingredient) || e.getKey().endsWith("_" + ingredient)) {
                    have += e.getValue();
                }
            }
            if (have < needed) {
                int deficit = needed - have;
                CraftingRecipes.CraftRecipe subRecipe = TaskExecutor.findRecipe(ingredient);
                if (subRecipe == null) return false;

                // Resolve generic keywords to specific variants in recursive path
                if (ingredient.equals("planks") || ingredient.equals("log")) {
                    String logType = inventory.findFirstLogType();
                    if (logType != null) {
                        String plankType = logType.replace("_log", "_planks");
                        CraftingRecipes.CraftRecipe plankRecipe = TaskExecutor.findRecipe(plankType);
                        if (plankRecipe != null) subRecipe = plankRecipe;
                    }
                }

                int subBatches = (int) Math.ceil((double) deficit / subRecipe.outputCount);
                if (!resolveChainRecursive(subRecipe.outputItem, deficit, chain, simInv, depth + 1)) {
                    return false;
                }
                int outputCount = subRecipe.outputCount * subBatches;
                chain.add(new CraftStep(subRecipe.outputItem, outputCount));
                // Deduct
                for (int j = 0; j < subRecipe.ingredients.length; j++) {
                    String subIng = subRecipe.ingredients[j];
                    int subCost = subRecipe.counts[j] * subBatches;
                    for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                        if (e.getKey().contains(subIng) || subIng.contains(e.getKey())) {
                            int reduce = Math.min(e.getValue(), subCost);
                            simInv.put(e.getKey(), e.getValue() - reduce);
                            subCost -= reduce;
                            if (subCost <= 0) break;
                        }
                    }
                }
                simInv.merge(subRecipe.outputItem, outputCount, Integer::sum);
            }
        }
        return true;
    }

    /**
     * Called when a crafting step completes — start the next step in the chain.
     */
    public void onCraftStepComplete(class_310 client, CompanionEntity companion, class_2338 tablePos) {
        if (chainCraftSteps == null || chainCraftIndex >= chainCraftSteps.size() - 1) {
            chainCraftSteps = null;
            chainCraftIndex = 0;
            return;
        }
        chainCraftIndex++;
        CraftStep nextStep = chainCraftSteps.get(chainCraftIndex);
        // Start crafting next step at the same table
        class_2338 table = tablePos != null ? tablePos : craftTablePos;
        if (table == null) table = companion.method_24515();
        // Set up for next craft immediately (items should already be in inventory)
        chainCraftDelayTicks = 5; // 0.25 second delay for item sync
        startCraft(table, nextStep.item(), nextStep.count());
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("CHAIN_CRAFT: Step " + (chainCraftIndex + 1) + "/" + chainCraftSteps.size() + " -- crafting " + nextStep.count() + "x " + nextStep.item());
        }
    }

    // Chain craft index accessors
    public int getChainCraftIndex() { return chainCraftIndex; }
    public void setChainCraftIndex(int v) { this.chainCraftIndex = v; }

    /**
     * Reset chain craft state on mode change to prevent stale state from bleeding
     * into new tasks.
     */
    public void resetOnModeChange() {
        // resetState clears these fields as well.
        chainCraftSteps = null;
        chainCraftIndex = 0;
        resetState();
    }

    // =====================================================================
    //  GPT RECIPE HANDLING
    // =====================================================================

    /**
     * Parse and register a GPT-suggested recipe string into runtime recipes.
     * Format: "ingredient1:qty1,ingredient2:qty2 -> output:qty"
     * Returns the parsed recipe if valid, null otherwise.
     */
    public static CraftingRecipes.CraftRecipe parseAndRegisterGPTRecipe(String recipeStr, String requestedName) {
        try {
            // "->" is rewritten to the arrow, so either separator is accepted, but exactly one
            // must appear. A missing quantity defaults to 1. A non-numeric quantity, a null string
            // or a null name throws and is caught, returning null. For a null name that happens
            // before anything is registered.
            recipeStr = recipeStr.trim().replace("->", "→");
            String[] halves = recipeStr.split("→");
            if (halves.length != 2) return null;

            String inputSide = halves[0].trim();
            String outputSide = halves[1].trim();

            // Parse ingredients
            String[] ingredientParts = inputSide.split(",");
            String[] ingredients = new String[ingredientParts.length];
            int[] counts = new int[ingredientParts.length];
            for (int i = 0; i < ingredientParts.length; i++) {
                String[] kv = ingredientParts[i].trim().split(":");
                ingredients[i] = kv[0].trim();
                counts[i] = kv.length > 1 ? Integer.parseInt(kv[1].trim()) : 1;
            }

            // Parse output
            String[] outParts = outputSide.split(":");
            String outputItem = outParts[0].trim();
            int outputCount = outParts.length > 1 ? Integer.parseInt(outParts[1].trim()) : 1;

            CraftingRecipes.CraftRecipe recipe = new CraftingRecipes.CraftRecipe(ingredients, counts, outputItem, outputCount);

            // Register so it works going forward
            String key = requestedName.toLowerCase().replace(" ", "_");
            CraftingRecipes.registerRuntimeRecipe(key, recipe);
            // Also register by output item name
            if (!key.equals(outputItem)) {
                CraftingRecipes.registerRuntimeRecipe(outputItem, recipe);
            }
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("GPT_RECIPE: Registered runtime recipe: " + key + " = " + recipeStr);
            }

            // Log to file for later manual addition to CraftingRecipes
            try {
                // The log is appended in the working directory, one timestamped line plus a
                // ready-to-paste Java statement. Write failures are only logged and do not affect
                // the returned recipe.
                File logFile = new File("nova_missing_recipes.log");
                try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
                    pw.println(LocalDateTime.now().toString() + " | " + key + " | " + recipeStr);
                    pw.println("        CraftingRecipes.RECIPES.put(\"" + key + "\", new CraftingRecipes.CraftRecipe(new String[]{"
                        + String.join(", ", Arrays.stream(ingredients).map(s -> "\"" + s + "\"").toArray(String[]::new))
                        + "}, new int[]{"
                        + String.join(", ", Arrays.stream(counts).mapToObj(String::valueOf).toArray(String[]::new))
                        + "}, \"" + outputItem + "\", " + outputCount + "));");
                }
            } catch (Exception e) {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("GPT_RECIPE: Failed to log recipe to file — " + e.getMessage());
                }
            }

            return recipe;
        } catch (Exception e) {
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("GPT_RECIPE: Failed to parse: " + recipeStr + " — " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Check if we have enough ingredients for a recipe and batch count.
     */
    public boolean hasIngredientsFor(CraftingRecipes.CraftRecipe recipe, int batches) {
        CompanionInventory inventory = ctx.getInventory();
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int needed = recipe.counts[i] * batches;
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            if (have < needed) return false;
        }
        return true;
    }

    /**
     * Get a human-readable list of what ingredients are missing for a recipe.
     */
    public String getMissingIngredients(CraftingRecipes.CraftRecipe recipe, int batches) {
        CompanionInventory inventory = ctx.getInventory();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int needed = recipe.counts[i] * batches;
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            if (have < needed) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(needed - have + " more " + recipe.ingredients[i].replace("_", " "));
            }
        }
        return sb.toString();
    }

    // =====================================================================
    //  SMART GATHERING PLANNER
    // =====================================================================

    /**
     * Given what we own and what we need, returns a map of base materials that must be gathered.
     * Ingredients that can be crafted from existing inventory are not counted as missing.
     */
    public Map<String, Integer> getMissingBaseMaterials(String itemName, int count) {
        CompanionInventory inventory = ctx.getInventory();
        Map<String, Integer> missing = new LinkedHashMap<>();

        CraftingRecipes.CraftRecipe recipe = CraftingRecipes.RECIPES.get(itemName);
        if (recipe == null) return missing; // unknown recipe — nothing to gather

        int batches = Math.max(1, (int) Math.ceil((double) count / recipe.outputCount));

        for (int i = 0; i < recipe.ingredients.length; i++) {
            String ingredient = recipe.ingredients[i];
            int needed = recipe.counts[i] * batches;
            int have = inventory.countByKeyword(ingredient);

            // Also count raw versions of ingots (raw_iron can smelt to iron_ingot)
            if (have < needed && ingredient.contains("_ingot")) {
                String metal = ingredient.replace("_ingot", ""); // "iron", "gold", "copper"
                int rawHave = inventory.countByKeyword("raw_" + metal);
                if (rawHave > 0) {
                    have += rawHave;
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("GATHER_CHECK: Counting " + rawHave + "x raw_" + metal + " toward " + ingredient + " need (smeltable)");
                    }
                }
            }

            if (have >= needed) continue; // sufficient

            // Check if we can make this ingredient from existing inventory
            int deficit = needed - have;
            if (canCraftFromExisting(inventory, ingredient, deficit)) continue; // will craft it

            missing.put(ingredient, deficit);
        }
        if (NovaLogger.isDebugEnabled()) {
            NovaLogger.debugLog("GATHER_PLAN: For " + count + "x " + itemName + " → missing base materials: " + (missing.isEmpty() ? "NONE (all craftable from inventory)" : missing));
        }
        return missing;
    }

    /**
     * Returns true if we can craft 'deficit' units of ingredient from what's already in inventory.
     * Examples:
     *   - needs "stick", have log → can craft ✓
     *   - needs "stick", have planks → can craft ✓
     *   - needs "stick", have nothing → needs planks ✗
     *   - needs "planks", have logs → can craft ✓
     */
    private boolean canCraftFromExisting(CompanionInventory inventory, String ingredient, int deficit) {
        // Sticks: can be made from anything containing "stick", or from planks or logs
        if (ingredient.equals("stick") || ingredient.contains("stick")) {
            int logs = inventory.countByKeyword("log");
            int planks = inventory.countByKeyword("plank");
            int sticks = inventory.countByKeyword("stick");
            boolean canMake = sticks + ((planks + logs * 4) / 2) * 4 >= deficit; // 1 log→4 planks, 2 planks→4 sticks
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("GATHER_CHECK: canCraft '" + ingredient + "' x" + deficit + "? logs=" + logs + " planks=" + planks + " sticks=" + sticks + " → " + canMake);
            }
            return canMake;
        }
        // Planks: can be made from any log type
        if (ingredient.equals("planks") || ingredient.contains("plank")) {
            int logs = inventory.countByKeyword("log");
            int planks = inventory.countByKeyword("plank");
            // We need deficit planks; producer gives 4 per log
            int batchesNeeded = (int) Math.ceil(deficit / 4.0);
            boolean canMake = planks >= deficit || logs >= batchesNeeded;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("GATHER_CHECK: canCraft '" + ingredient + "' x" + deficit + "? logs=" + logs + " planks=" + planks + " → " + canMake);
            }
            return canMake;
        }
        // General case: find direct recipe for this ingredient
        CraftingRecipes.CraftRecipe recipe = findRecipeForOutput(ingredient);
        if (recipe == null) return false; // no recipe, can't craft
        // Check if we have the recipe's ingredients for 'deficit' units
        int batches = (int) Math.ceil((double) deficit / recipe.outputCount);
        // Checks only one level below the recipe, and each sub-ingredient separately, without
        // sharing stock between them.
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int subNeeded = recipe.counts[i] * batches;
            int subHave = inventory.countByKeyword(recipe.ingredients[i]);
            if (subHave < subNeeded) {
                // One level of recursion: check if sub-ingredient itself is craftable
                int subDeficit = subNeeded - subHave;
                CraftingRecipes.CraftRecipe subRecipe = findRecipeForOutput(recipe.ingredients[i]);
                if (subRecipe == null) return false;
                int subBatches = (int) Math.ceil((double) subDeficit / subRecipe.outputCount);
                for (int j = 0; j < subRecipe.ingredients.length; j++) {
                    int deepNeeded = subRecipe.counts[j] * subBatches;
                    int deepHave = inventory.countByKeyword(subRecipe.ingredients[j]);
                    if (deepHave < deepNeeded) return false; // can't even resolve one more level
                }
            }
        }
        return true;
    }

    /**
     * Find a crafting recipe whose output matches the given keyword.
     */
    public static CraftingRecipes.CraftRecipe findRecipeForOutput(String outputKeyword) {
        // Try exact match first
        CraftingRecipes.CraftRecipe exact = CraftingRecipes.RECIPES.get(outputKeyword);
        if (exact != null) return exact;
        // Search by output item name or recipe key
        for (Map.Entry<String, CraftingRecipes.CraftRecipe> entry : CraftingRecipes.RECIPES.entrySet()) {
            if (entry.getValue().outputItem.contains(outputKeyword) || entry.getKey().contains(outputKeyword)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
