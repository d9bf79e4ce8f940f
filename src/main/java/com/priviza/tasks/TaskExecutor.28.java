package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import net.minecraft.class_1297;
import net.minecraft.class_1472;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2256;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Client-side task executor for a CompanionEntity.
 */
public class TaskExecutor {

    // ── State ─────────────────────────────────────────────────────────────────────

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    // ── Mining ────────────────────────────────────────────────────────────────────
    private class_2338 miningTarget       = null;
    private boolean    miningWood         = false;  // True when mining a wood log
    private boolean    cleaningScaffold   = false;  // True when breaking scaffold blocks
    // Permission queue: set when player asked but hasn't answered yet
    private boolean    chestPermissionPending   = false;
    private class_2338 permissionChestPos    = null;
    private String     permissionItemName       = null;
    private int        permissionItemCount      = 0;
    /**
     * This is compared against globalTick to time out an unanswered request.
     */
    private long       permissionRequestTick   = 0L;
    // Source chest for auto-return of unused items
    private class_2338 sourceChestPos = null;
    private Map<class_1792, Integer> preTaskSnapshot = null;

    // ── Chain Crafting ─────────────────────────────────────────────────────────
    private class_2338 craftTablePos    = null;
    /**
     * Each step is {item name, count as a decimal string}, and counts are parsed with
     * Integer.parseInt.
     */
    private List<String[]> chainCraftSteps = null;
    private int chainCraftIndex = 0;
    private int chainCraftDelayTicks = 0;

    // ── Craft Recipes ──────────────────────────────────────────────────────────
    public static class CraftRecipe {
        /**
         * The ingredients and counts arrays run in parallel, and each count is per batch of
         * outputCount.
         */
        public final String[] ingredients; // e.g. {"oak_log"}
        public final int[] counts;         // e.g. {1}
        public final String outputItem;    // e.g. "oak_planks"
        public final int outputCount;      // 4

        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients;
            this.counts = counts;
            this.outputItem = outputItem;
            this.outputCount = outputCount;
        }
    }
    private long globalTick = 0L;

    /**
     * Resolve a full crafting chain for a target item.
     * Returns a list of {item, count} steps in dependency order.
     * Last step is the target item.
     * Returns null if it can't be crafted with available items within 4 levels of recursion.
     */
    public List<String[]> resolveChainCraft(String targetItem, int count) {
        List<String[]> chain = new ArrayList<>();
        Map<String, Integer> simInv = new HashMap<>();

        // Build simulated inventory: snapshot of what's available
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                // Stripping the namespace makes keys like "oak_planks", which is the form recipe
                // names are compared against.
                String name = s.method_7909().toString().replace("minecraft:", "");
                simInv.merge(name, s.method_7947(), Integer::sum);
            }
        }
        // Items in equipped slots 0 to 19 also count as ingredients and merge with stacks of the
        // same name.
        for (int slot = 0; slot < 20; slot++) {
            class_1799 eq = inventory.getEquipped(slot);
            if (!eq.method_7960()) {
                String name = eq.method_7909().toString().replace("minecraft:", "");
                simInv.merge(name, eq.method_7947(), Integer::sum);
            }
        }

        // Ensure crafting table exists — generic name check
        boolean hasCraftingTable = false;
        for (Map.Entry<String, Integer> e : simInv.entrySet()) {
            if (e.getKey().contains("crafting_table")) { hasCraftingTable = true; break; }
        }
        // When no table is held, the table's own prerequisites and its step come first in the
        // chain, ahead of anything the target needs.
        if (!hasCraftingTable) {
            // Resolve crafting table recipe and add to chain
            resolveChainRecursive("crafting_table", 1, chain, simInv, 0);
            chain.add(new String[]{"crafting_table", "1"});
            // Consume materials from simulated inventory
            int plankCost = 4; // planks for crafting table
            // Iterating over a copy lets entries be rewritten inside the loop. If fewer than 4
            // planks exist, only what is there is deducted.
            for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                if ((e.getKey().contains("planks") || e.getKey().contains("plank")) && plankCost > 0) {
                    int reduce = Math.min(e.getValue(), plankCost);
                    simInv.put(e.getKey(), e.getValue() - reduce);
                    plankCost -= reduce;
                }
                if (plankCost <= 0) break;
            }
            simInv.merge("crafting_table", 1, Integer::sum);
            debugLog("CHAIN_CRAFT: No crafting table in inventory — added crafting_table to chain");
        }

        // If every ingredient is already on hand and a crafting table exists, the chain stays
        // empty and null is returned here as well.
        boolean resolved = resolveChainRecursive(targetItem, count, chain, simInv, 0);
        if (resolved && !chain.isEmpty()) {
            // Add final step — accounts for actual output count
            CraftRecipe finalRecipe = findRecipe(targetItem);
            if (finalRecipe == null) return null;
            // For example, count 10 with an output of 4 gives ceil(2.5) = 3 batches, so the final
            // step asks for 12. A count of 0 still gives 1 batch.
            int batchesNeeded = Math.max(1, (int) Math.ceil((double) count / finalRecipe.outputCount));
            chain.add(new String[]{finalRecipe.outputItem, String.valueOf(finalRecipe.outputCount * batchesNeeded)});
            debugLog("CHAIN_CRAFT: Resolved " + chain.size() + " steps for " + targetItem + ": " +
                chain.stream().map(s -> s[1] + "x " + s[0]).collect(Collectors.joining(" → ")));
            return chain;
        }
        return null;
    }

    private boolean resolveChainRecursive(String item, int count,
                                          List<String[]> chain,
                                          Map<String, Integer> simInv, int depth) {
        // Depth starts at 0, so depths 0 through 4 are explored and anything deeper fails the
        // whole chain.
        if (depth > 4) return false; // Max 4 levels of recursion

        CraftRecipe recipe = findRecipe(item);
        if (recipe == null) return false; // No generic recipe found — fail gracefully

        int batchesNeeded = Math.max(1, (int) Math.ceil((double) count / recipe.outputCount));

        // Check each ingredient
        for (int i = 0; i < recipe.ingredients.length; i++) {
            String ingredient = recipe.ingredients[i];
            int needed = recipe.counts[i] * batchesNeeded;
            // Check substring matching — compare what we need vs what we have
            int have = 0;
            for (Map.Entry<String, Integer> e : simInv.entrySet()) {
                // The match runs both ways on substrings, so stock of several kinds is pooled. For
                // example, a need for "planks" counts every key containing "planks", whatever the
                // wood.
                if (e.getKey().contains(ingredient) || ingredient.contains(e.getKey())) {
                    have += e.getValue();
                }
            }
            if (have < needed) {
                // Need to craft this sub-ingredient
                int deficit = needed - have;
                CraftRecipe subRecipe = findRecipe(ingredient);
                if (subRecipe == null) return false; // Unknown item — fail gracefully

                // SMART: If ingredient is generic planks/log, use the plank type of an available log
                if (ingredient.equals("planks") || ingredient.equals("log")) {
                    String logType = inventory.findFirstLogType();
                    if (logType != null) {
                        String plankType = logType.replace("_log", "_planks");
                        CraftRecipe plankRecipe = findRecipe(plankType);
                        if (plankRecipe != null) subRecipe = plankRecipe;
                    }
                }

                // For example, a deficit of 6 with an output of 4 needs 2 batches, so the step
                // produces 8.
                int subBatches = (int) Math.ceil((double) deficit / subRecipe.outputCount);

                // Recurse deeper
                if (!resolveChainRecursive(subRecipe.outputItem, deficit, chain, simInv, depth + 1)) {
                    return false;
                }

                // Add sub-recipe step — scale count by batches actually needed
                int subOutputCount = subRecipe.outputCount * subBatches;
                // Check if already in chain — update count if existing is less
                boolean alreadyInChain = false;
                // An item already in the chain is not added again. Its count is raised to the
                // larger of the two requirements, not summed.
                for (String[] existingStep : chain) {
                    if (existingStep[0].equals(subRecipe.outputItem)) {
                        alreadyInChain = true;
                        // Update count to max of existing vs new requirement
                        int existingCount = Integer.parseInt(existingStep[1]);
                        if (existingCount < subOutputCount) {
                            existingStep[1] = String.valueOf(subOutputCount);
                        }
                        break;
                    }
                }
                if (!alreadyInChain) {
                    chain.add(new String[]{subRecipe.outputItem, String.valueOf(subOutputCount)});
                }

                // Consume sub-ingredients from simulated inventory
                for (int j = 0; j < subRecipe.ingredients.length; j++) {
                    String subIng = subRecipe.ingredients[j];
                    int subCost = subRecipe.counts[j] * subBatches;
                    for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                        if ((e.getKey().contains(subIng) || subIng.contains(e.getKey())) && subCost > 0) {
                            int reduce = Math.min(e.getValue(), subCost);
                            simInv.put(e.getKey(), e.getValue() - reduce);
                            subCost -= reduce;
                        }
                        if (subCost <= 0) break;
                    }
                }
                // Add sub-output to sim inventory
                simInv.merge(subRecipe.outputItem, subOutputCount, Integer::sum);
            }
        }

        // Second pass: re-check every ingredient against the simulated inventory after the first pass
        for (int i = 0; i < recipe.ingredients.length; i++) {
            String ingredient = recipe.ingredients[i];
            int needed = recipe.counts[i] * batchesNeeded;
            int have = 0;
            for (Map.Entry<String, Integer> e : simInv.entrySet()) {
                if (e.getKey().contains(ingredient) || ingredient.contains(e.getKey())) {
                    have += e.getValue();
                }
            }
            if (have < needed) {
                int deficit = needed - have;
                // Find sub-recipe for this ingredient (e.g. planks needs 1 log)
                CraftRecipe subRecipe = findRecipe(ingredient);
                if (subRecipe == null) return false;
                // Smart log matching
                if (ingredient.equals("planks") || ingredient.equals("log")) {
                    String logType = inventory.findFirstLogType();
                    if (logType != null) {
                        String plankType = logType.replace("_log", "_planks");
                        CraftRecipe plankRecipe = findRecipe(plankType);
                        if (plankRecipe != null) subRecipe = plankRecipe;
                    }
                }
                int subBatches = (int) Math.ceil((double) deficit / subRecipe.outputCount);
                if (!resolveChainRecursive(subRecipe.outputItem, deficit, chain, simInv, depth + 1)) {
                    return false;
                }
                int subOutputCount = subRecipe.outputCount * subBatches;
                chain.add(new String[]{subRecipe.outputItem, String.valueOf(subOutputCount)});
                // Consume sub-ingredients
                for (int j = 0; j < subRecipe.ingredients.length; j++) {
                    String subIng = subRecipe.ingredients[j];
                    int subCost = subRecipe.counts[j] * subBatches;
                    for (Map.Entry<String, Integer> e : new HashMap<>(simInv).entrySet()) {
                        if ((e.getKey().contains(subIng) || subIng.contains(e.getKey())) && subCost > 0) {
                            int reduce = Math.min(e.getValue(), subCost);
                            simInv.put(e.getKey(), e.getValue() - reduce);
                            subCost -= reduce;
                        }
                        if (subCost <= 0) break;
                    }
                }
                simInv.merge(subRecipe.outputItem, subOutputCount, Integer::sum);
            }
        }

        return true;
    }

    /**
     * Execute a chain craft — crafts intermediates then target.
     */
    public void startChainCraft(List<String[]> steps, class_2338 tablePos) {
        // Copying means later edits to the caller's list do not change the run. An empty list
        // starts nothing, and the chain does not count as active.
        chainCraftSteps = new ArrayList<>(steps);
        chainCraftIndex = 0;
        if (!chainCraftSteps.isEmpty()) {
            String[] step = chainCraftSteps.get(0);
            startCraft(tablePos, step[0], Integer.parseInt(step[1]));
        }
    }

    /** Called when a craft step finishes — advances to next step or clears chain. */
    public void onCraftStepComplete(class_310 client, CompanionEntity companion, class_2338 tablePos) {
        // Finishing the last step, or having no chain at all, clears the state.
        if (chainCraftSteps == null || chainCraftIndex >= chainCraftSteps.size() - 1) {
            chainCraftSteps = null;
            chainCraftIndex = 0;
            return;
        }
        chainCraftIndex++;
        String[] nextStep = chainCraftSteps.get(chainCraftIndex);
        // The table falls back from the argument, to the stored table, to the companion's own
        // block position.
        class_2338 table = tablePos != null ? tablePos : (craftTablePos != null ? craftTablePos : companion.method_24515());
        // Small delay between craft steps so messages are readable
        chainCraftDelayTicks = 5;
        startCraft(table, nextStep[0], Integer.parseInt(nextStep[1]));
        debugLog("CHAIN_CRAFT: Step " + (chainCraftIndex + 1) + "/" + chainCraftSteps.size() +
            " — crafting " + nextStep[1] + "x " + nextStep[0]);
    }

    public boolean isChainCrafting() {
        // This is true only while steps after the current one remain, so it is already false
        // during the last step.
        return chainCraftSteps != null && chainCraftIndex < chainCraftSteps.size() - 1;
    }

    /** Check if a crafting table is real (not hallucinated). */
    public boolean verifyCraftingTable(class_638 world, class_2338 pos) {
        if (pos == null || world == null) return false;
        return world.method_8320(pos).method_26204() == class_2246.field_9980;
    }

    /** Check if a furnace position still exists (verify before smelting). */
    public boolean verifyFurnace(class_638 world, class_2338 pos) {
        if (pos == null || world == null) return false;
        class_2248 block = world.method_8320(pos).method_26204();
        return block == class_2246.field_10181 ||
               block == class_2246.field_16333 ||
               block == class_2246.field_16334;
    }

    /** Check if permission request has timed out (30 seconds = 600 ticks). */
    public boolean checkPermissionTimeout() {
        if (!chestPermissionPending) return false;
        // The timeout fires only after more than 600 ticks, which is 30 seconds at 20 ticks per
        // second. Because it clears the pending flag, it returns true once per request.
        if (globalTick - permissionRequestTick > 600L) {
            debugLog("PERMISSION: Timed out after 30 seconds — cancelling");
            chestPermissionPending = false;
            permissionChestPos = null;
            permissionItemName = null;
            permissionItemCount = 0;
            return true;
        }
        return false;
    }

    /** Check if leftover items need to be auto-returned after a task. */
    public boolean shouldAutoReturnUnused() {
        // Auto-return needs both the pre-task snapshot and a known source chest.
        return preTaskSnapshot != null && sourceChestPos != null;
    }
    /** Find a ripe crop near center. */
    private class_2338 findCrop(class_638 w, class_2338 c, int r) {
        // This scans a square of (2r+1) by (2r+1) blocks at the centre's height only. It returns
        // the first match in x-then-z order, not the nearest one.
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                class_2338 p =
                    c.method_10069(x, 0, z);
                class_2248 b = w.method_8320(p).method_26204();
                if (b == class_2246.field_10293
                    || b == class_2246.field_10609
                    || b == class_2246.field_10247
                    || b == class_2246.field_10341) {
                    class_2680 s = w.method_8320(p);
                    if (s.method_28498(class_2741.field_12550)
                        && s.method_11654(class_2741.field_12550) == 7) {
                        return p;
                    }
                }
            }
        return null;
    }

    /** Find a land target via block check — does NOT move the companion. */
    private class_243 findLandTarget(class_638 world, class_243 from) {
        Random r = new Random();
        for (int i = 0; i < 10; i++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Each of the 10 tries picks a point 10 to 25 blocks away in a random direction. A
            // ground height of 0 or less rejects that try.
            double d = 10 + r.nextDouble() * 15;
            double tx = from.field_1352 + Math.sin(a) * d;
            double tz = from.field_1350 + Math.cos(a) * d;
            double gy = findGroundY(world,
                class_2338.method_49637(tx, from.field_1351, tz));
            if (gy > 0) {
                // Check if the ground block is solid land
                class_2248 gb = world.method_8320(
                    class_2338.method_49637(tx, gy - 1, tz)).method_26204();
                if (gb != class_2246.field_10382
                    && gb != class_2246.field_10164) {
                    return new class_243(tx, gy, tz);
                }
            }
        }
        // Fallback — a small random offset from the start position
        return from.method_1031(r.nextGaussian() * 3, 0, r.nextGaussian() * 3);
    }

    public boolean isTaskLocked() {
        // Mining mode locks only while a target is set. Wood and scaffold work lock in any mode.
        return miningWood || cleaningScaffold || (mode == BehaviorMode.MINING && miningTarget != null);
    }
    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;

    // ── Following ─────────────────────────────────────────────────────────────────

    /**
     * Walk to the player to deliver items.
     */
    public void deliverToPlayer(class_310 client, CompanionEntity e) {
        if (client.field_1724 == null) return;
        class_243 pp = CompanionEntity.entityPos(client.field_1724);
        double dist = e.getPos().method_1022(pp);
        // Within 2.5 blocks the companion stops moving and waits.
        if (dist > 2.5) {
            moveTo(e, pp, 0.25f, client.field_1687);
            e.setStatusText("Bringing items...");
        } else {
            e.setStatusText("Ready to deliver!");
        }
    }

    // ── Use Item System ───────────────────────────────────────────────────────
    private boolean useItemPending = false;
    private String useItemType = null; // "shear", "bonemeal", "potion", "lead", "fish", "cobweb"
    private class_2338 useItemTargetBlock = null;
    private class_1297 useItemTargetEntity = null;
    private int useItemCooldown = 0;

    public void startUseItem(String type, class_310 client) {
        useItemPending = true; useItemType = type;
        useItemTargetBlock = null; useItemTargetEntity = null; useItemCooldown = 0;
        debugLog("USE_ITEM: Starting " + type);
    }

    private void doUseItem(class_310 client, CompanionEntity e) {
        if (client.field_1687 == null || e == null || useItemType == null) {
            debugLog("USE_ITEM: Cancelled — null world/entity/type");
            useItemPending = false; return;
        }
        // The cooldown is decremented before the check, so a value of 3 skips two calls and acts
        // on the third. A value of 0 acts at once.
        useItemCooldown--;
        if (useItemCooldown > 0) return;
        switch (useItemType) {
            case "shear":
                doShear(client, e); break;
            case "bonemeal":
                doBoneMeal(client, e); break;
            case "potion":
                doDrinkPotion(client, e); break;
            case "lead":
                doLeashMob(client, e); break;
            case "fish":
                doFish(client, e); break;
            case "cobweb":
                doClearCobwebs(client, e, false); break;
            // An unrecognised type ends the pending use instead of retrying.
            default: useItemPending = false; break;
        }
    }

    private void doShear(class_310 client, CompanionEntity e) {
        boolean hasShears = inventory.countByKeyword("shears") > 0;
        debugLog("USE_ITEM_SHEAR: hasShears=" + hasShears);
        if (!hasShears) {
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                    "§7: I need shears! Give me some or tell me where to find them."), false);
            useItemPending = false; return;
        }
        class_1472 sheep = null;
        // Only sheep closer than 20 blocks are picked, even where the search box reaches farther.
        double closestDist = 20;
        for (class_1472 ent : client.field_1687.method_8390(
            class_1472.class,
            class_238.method_30048(e.getPos(), 20, 10, 20),
            s -> s.method_5805() && !s.method_6629())) {
            double d = e.getPos().method_1022(CompanionEntity.entityPos(ent));
            if (d < closestDist) { closestDist = d; sheep = ent; }
        }
        if (sheep == null) {
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                    "§7: I don't see any sheep to shear nearby!"), false);
            useItemPending = false; return;
        }
        if (closestDist > 2.5) {
            moveTo(e, CompanionEntity.entityPos(sheep), 0.2f, client.field_1687);
            smoothFacePos(e, CompanionEntity.entityPos(sheep));
            e.setStatusText("Walking to sheep...");
            heldItem = new class_1799(class_1802.field_8868);
            useItemCooldown = 3; return;
        }
        final class_1472 targetSheep = sheep;
        MinecraftServer server = client.method_1576();
        if (server != null) server.execute(() -> {
            class_3218 sw = server.method_3847(client.field_1687.method_27983());
            if (sw == null) return;
            // The server-side entity is found in the client sheep's box grown by 1. The break
            // shears at most one sheep per call.
            for (class_1472 serverEnt : sw.method_8390(
                class_1472.class,
                targetSheep.method_5829().method_1014(1.0),
                s -> s.method_5805() && !s.method_6629())) {
                class_1792 woolItem = class_2248.method_9503(class_1802.field_19044).method_8389();
                // Each sheep drops 1 to 3 single-item stacks.
                int woolCount = 1 + sw.field_9229.method_43048(3);
                for (int i = 0; i < woolCount; i++) {
                    class_1542 drop = new class_1542(
                        sw, serverEnt.method_23317(), serverEnt.method_23318() + 1, serverEnt.method_23321(),
                        new class_1799(woolItem, 1));
                    // A failed spawn skips only that drop, and the rest of the loop continues.
                    try { sw.method_8649(drop); } catch (IllegalStateException ise) {
                        debugLog("SPAWN: Wool drop entity already tracked, skipping: " + ise.getMessage());
                    }
                }
                serverEnt.method_6635(true);
                debugLog("USE_ITEM: Sheared sheep! Got " + woolCount + " wool");
                break;
            }
        });
        e.triggerHandSwing();
        String name = PriviZaClient.config.companionName;
        if (client.field_1724 != null)
            client.field_1724.method_7353(class_2561.method_30163("§b" + name + "§a sheared a sheep!"), false);
        // The message and the cleared flag happen immediately, before the queued server task runs.
        // With no server, nothing is sheared but the message is still sent.
        useItemPending = false;
    }

    private void doBoneMeal(class_310 client, CompanionEntity e) {
        int boneCount = inventory.countByKeyword("bone_meal");
        debugLog("USE_ITEM_BONEMEAL: boneCount=" + boneCount + " boneCount(raw)=" + inventory.countByKeyword("bone"));

        if (boneCount <= 0) {
            // Try crafting bone meal from bones in inventory
            if (inventory.countByKeyword("bone") > 0) {
                // One bone is consumed even if the registry lookup yields nothing. The cooldown
                // then lets the next pass use the new bone meal.
                consumeItemByKeyword("bone", 1);
                Optional.ofNullable(
                    (class_1792) class_7923.field_41178.method_63535(
                        class_2960.method_60655("minecraft", "bone_meal")))
                    .ifPresent(item -> {
                        // 1 bone = 3 bone meal
                        inventory.insert(new class_1799(item, 3));
                    });
                debugLog("USE_ITEM: Crafted 3 bone meal from bone");
                useItemCooldown = 5; return;
            }
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                    "§7: I need bone meal! Craft from bones."), false);
            useItemPending = false; return;
        }
        // Find the closest fertilizable block nearby
        class_2338 target = null;
        // Only blocks closer than 8 blocks win, within a 13 by 13 by 6 scan around the companion.
        double bestDist = 8;
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    class_2338 p = e.method_24515().method_10069(dx, dy, dz);
                    class_2680 state = client.field_1687.method_8320(p);
                    class_2248 block = state.method_26204();
                    boolean fertilizable = block instanceof class_2256;
                    if (fertilizable) {
                        double d = e.getPos().method_1022(class_243.method_24953(p));
                        if (d < bestDist) { bestDist = d; target = p; }
                    }
                }
            }
        }
        if (target == null) {
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName +
                    "§7: I don't see any crops or plants to bone meal!"), false);
            useItemPending = false; return;
        }
        if (bestDist > 3) {
            moveTo(e, class_243.method_24953(target), 0.2f, client.field_1687);
            heldItem = new class_1799(class_1802.field_8324);
            e.setStatusText("Going to fertilize...");
            useItemCooldown = 3; return;
        }
        // Apply bone meal on server thread
        final class_2338 finalTarget = target;
        MinecraftServer server = client.method_1576();
        if (server != null) server.execute(() -> {
            class_3218 sw = server.method_3847(client.field_1687.method_27983());
            if (sw == null) return;
            class_2680 targetState = sw.method_8320(finalTarget);
            class_2248 fertBlock = targetState.method_26204();
            if (fertBlock instanceof class_2256 fert) {
                if (fert.method_9651(sw, finalTarget, targetState)) {
                    fert.method_9652(sw, sw.field_9229, finalTarget, targetState);
                    // Visual effect
                    sw.method_20290(1505, finalTarget, 0);
                    debugLog("USE_ITEM: Bone mealed block at " + finalTarget.method_23854());
                }
            }
        });
        // Bone meal is removed right away on this side, whether or not the queued server task
        // later applies it.
        consumeItemByKeyword("bone_meal", 1);
        e.triggerHandSwing();
        smoothFaceBlock(e, target);
        // While bone meal remains, the search repeats after 8 ticks and may choose a different
        // target.
        if (inventory.countByKeyword("bone_meal") > 0) {
            useItemCooldown = 8; // Continue after a short cooldown with remaining bone meal
        } else {
            String name = PriviZaClient.config.companionName;
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163("§b" + name + "§a: Done bone mealing!"), false);
            useItemPending = false;
        }
    }

}
