package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

public class TaskExecutor {

    /**
     * One planned transfer of count items of itemName. A null source means nothing is picked up.
     */
    private static class ChestMove {
        class_2338 source;
        class_2338 dest;
        String itemName;
        int count;
        ChestMove(class_2338 source, class_2338 dest, String itemName, int count) {
            this.source = source; this.dest = dest; this.itemName = itemName; this.count = count;
        }
        @Override public String toString() {
            return count + "x " + itemName + " [" + source.method_23854() + " -> " + dest.method_23854() + "]";
        }
    }
    
    /**
     * Set back to FOLLOWING together with the companion when a retrieve finishes.
     */
    private com.priviza.companion.BehaviorMode mode = com.priviza.companion.BehaviorMode.FOLLOWING;

    // Retrieve state
    private boolean retrievePending = false;
    private class_2338 retrieveChestPos = null;
    private String retrieveItemName = null;
    private int retrieveCount = 0;
    /**
     * This counts ticks spent at the chest. Its value 0 also marks the first visit.
     */
    private int retrieveCooldown = 0;
    
    // Full organize state
    private boolean fullOrganizePending = false;
    private java.util.List<ChestMove> organizeMovePlan = null;
    private int organizeMoveIndex = 0;
    /**
     * 0 means pickup for the current move, 1 means deposit. A deposit moves to the next index and
     * back to 0.
     */
    private int organizePhase = 0;
    private class_2338 organizeSourceChest = null;
    private class_2338 organizeDestChest = null;
    /**
     * This is the baseline that finalizeFullOrganize compares the rescanned total against.
     */
    private int organizeBeforeTotal = 0;
    
    // Crafting state
    private boolean craftPending = false;
    private class_2338 craftTablePos = null;
    private String craftTargetItem = null;
    private int craftTargetCount = 1;
    private int craftCooldown = 0;
    
    // Recipe library: item name -> recipe
    private static final java.util.Map<String, CraftRecipe> RECIPES = new java.util.LinkedHashMap<>();
    
    /**
     * ingredients[i] pairs with counts[i], and both arrays must have the same length.
     */
    public static class CraftRecipe {
        public final String[] ingredients;
        public final int[] counts;
        public final String outputItem;
        public final int outputCount;
        public CraftRecipe(String[] ingredients, int[] counts, String outputItem, int outputCount) {
            this.ingredients = ingredients; this.counts = counts;
            this.outputItem = outputItem; this.outputCount = outputCount;
        }
    }
    
    private final CompanionInventory inventory = new CompanionInventory();
    
    
    /**
     * Walks to the move's source chest and takes the requested items into the companion's
     * inventory, then sets organizePhase to 1.
     */
    private void doFullOrganizePickup(class_310 client, CompanionEntity companion, 
                                       ChestMove move) {
        // A move without a source skips pickup and goes straight to deposit.
        if (move.source == null) { organizePhase = 1; return; }
        
        organizeSourceChest = move.source;
        double dist = companion.getPos().method_1022(class_243.method_24953(organizeSourceChest));
        // Beyond 2.5 blocks the companion only walks this tick. The method is called again until
        // it is in reach.
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(organizeSourceChest), 0.22f, client.field_1687);
            companion.setStatusText("Going to pickup " + move.itemName + "...");
            return;
        }
        
        smoothFaceBlock(companion, organizeSourceChest);
        companion.setStatusText("Picking up " + move.itemName + "...");
        
        // false suppresses the announcement that retrieve makes on first open.
        autoStackChest(client, organizeSourceChest, false);
        
        net.minecraft.server.MinecraftServer server = client.method_1576();
        if (server != null && client.field_1687 != null) {
            class_5321<class_1937> registryKey =
                client.field_1687.method_27983();
            final class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                final class_2338 srcPos = organizeSourceChest;
                final String itemName = move.itemName.toLowerCase();
                final int wantCount = move.count;
                final String itemLower = itemName;
                
                // The lambda runs later on the server thread, so organizePhase is set to 1 below
                // before any item has moved. Chest and companion inventory are only touched inside
                // this task.
                server.execute(() -> {
                    class_2586 be = serverWorld.method_8321(srcPos);
                    if (!(be instanceof class_1263)) return;
                    class_1263 chestInv = (class_1263) be;
                    int taken = 0;
                    // Partial stacks are taken until wantCount is reached. Example: want 20 from
                    // two stacks of 16 takes 16, then 4, and leaves 12.
                    for (int i = 0; i < chestInv.method_5439() && taken < wantCount; i++) {
                        class_1799 stack = chestInv.method_5438(i);
                        if (stack.method_7960()) continue;
                        // The id is lowercased with the "minecraft:" prefix stripped and compared
                        // exactly. Items from other namespaces keep their prefix, so the move name
                        // must include it.
                        String stackName = stack.method_7909().toString().toLowerCase()
                            .replace("minecraft:", "");
                        if (stackName.equals(itemLower)) {
                            int takeCount = Math.min(stack.method_7947(), wantCount - taken);
                            class_1799 toAdd = stack.method_7972();
                            toAdd.method_7939(takeCount);
                            inventory.insert(toAdd);
                            stack.method_7934(takeCount);
                            taken += takeCount;
                        }
                    }
                    // The chest is marked changed so its new contents are saved and synced.
                    chestInv.method_5431();
                });
            }
        }
        
        // The phase advances even when there is no integrated server and nothing was taken.
        organizePhase = 1;
    }
    
    private void doFullOrganizeDeposit(class_310 client, CompanionEntity companion,
                                        ChestMove move) {
        // Unlike pickup, dest is used without a null check, so every move needs one.
        organizeDestChest = move.dest;
        double dist = companion.getPos().method_1022(class_243.method_24953(organizeDestChest));
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(organizeDestChest), 0.22f, client.field_1687);
            companion.setStatusText("Going to deposit " + move.itemName + "...");
            return;
        }
        
        smoothFaceBlock(companion, organizeDestChest);
        companion.setStatusText("Depositing " + move.itemName + "...");
        
        autoStackChest(client, organizeDestChest, false);
        
        net.minecraft.server.MinecraftServer server = client.method_1576();
        if (server != null && client.field_1687 != null) {
            class_5321<class_1937> registryKey =
                client.field_1687.method_27983();
            final class_3218 serverWorld = server.method_3847(registryKey);
            if (serverWorld != null) {
                final class_2338 destPos = organizeDestChest;
                final String itemName = move.itemName.toLowerCase();
                final String itemLower = itemName;
                
                server.execute(() -> {
                    class_2586 be = serverWorld.method_8321(destPos);
                    if (!(be instanceof class_1263)) return;
                    class_1263 destInv = (class_1263) be;
                    
                    // Iterate through NOVA's inventory and put matching items into dest
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        String stackName = stack.method_7909().toString().toLowerCase()
                            .replace("minecraft:", "");
                        if (!stackName.equals(itemLower)) continue;
                        
                        // Found matching item in NOVA's inventory — put into dest chest
                        class_1799 toInsert = stack.method_7972();
                        // Try to stack with existing items in dest first
                        for (int j = 0; j < destInv.method_5439() && !toInsert.method_7960(); j++) {
                            class_1799 cs = destInv.method_5438(j);
                            if (!cs.method_7960() && class_1799.method_31577(cs, toInsert)) {
                                int space = cs.method_7914() - cs.method_7947();
                                int xfer = Math.min(space, toInsert.method_7947());
                                if (xfer > 0) { cs.method_7933(xfer); toInsert.method_7934(xfer); }
                            }
                        }
                        // Whatever remains came from one stack, so a single empty slot holds it.
                        // Once it is placed, toInsert is empty and both loops stop.
                        for (int j = 0; j < destInv.method_5439() && !toInsert.method_7960(); j++) {
                            if (destInv.method_5438(j).method_7960()) {
                                destInv.method_5447(j, toInsert.method_7972());
                                toInsert = class_1799.field_8037;
                            }
                        }
                        // Clear from inventory
                        if (toInsert.method_7960()) {
                            inventory.clearSlot(i);
                        } else {
                            inventory.setStack(i, toInsert);
                        }
                    }
                    destInv.method_5431();
                });
            }
        }
        
        organizeMoveIndex++;
        organizePhase = 0; // Next move
    }
    
    /**
     * Verifies the total item count after organizing and reports the results.
     */
    private void finalizeFullOrganize(class_310 client, CompanionEntity companion) {
        // State is cleared first so the task ends even when there is no player below.
        fullOrganizePending = false;
        organizeMovePlan = null;
        organizeMoveIndex = 0;
        organizePhase = 0;
        
        if (client.field_1724 == null) return;
        
        // Verify: scan all chests AND check NOVA's inventory for leftover items
        class_2338 center = companion.method_24515();
        java.util.Map<class_2338, java.util.Map<String, Integer>> finalChests = 
            scanAllNearbyChests(client, center, 10, 5);
        java.util.Map<String, Integer> finalTotals = new java.util.LinkedHashMap<>();
        // NOVA's current inventory
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960()) {
                String itemName = stack.method_7909().toString().replace("minecraft:", "");
                finalTotals.put(itemName, finalTotals.getOrDefault(itemName, 0) + stack.method_7947());
            }
        }
        // All chest contents
        for (java.util.Map<String, Integer> chestContents : finalChests.values()) {
            for (java.util.Map.Entry<String, Integer> entry : chestContents.entrySet()) {
                finalTotals.put(entry.getKey(), finalTotals.getOrDefault(entry.getKey(), 0) + entry.getValue());
            }
        }
        
        int finalTotal = finalTotals.values().stream().mapToInt(Integer::intValue).sum();
        // Only the grand total is compared. Counts that shift between item types still pass, and
        // items in chests outside this scan show as a mismatch.
        boolean verifyOk = finalTotal == organizeBeforeTotal;
        
        StringBuilder msg = new StringBuilder();
        msg.append("§b").append(com.priviza.client.PriviZaClient.config.companionName)
            .append("§7 finished organizing! ");
        msg.append("Organized ").append(finalChests.size()).append(" chests with ")
            .append(finalTotals.size()).append(" item types. ");
        msg.append("Total: ").append(finalTotal).append(" items");
        if (!verifyOk) {
            msg.append(" §c[VERIFY FAILED: was ").append(organizeBeforeTotal).append("]");
        }
        
        client.field_1724.method_7353(class_2561.method_30163(msg.toString()), false);
        debugLog("FULL_ORGANIZE: Complete. Before=" + organizeBeforeTotal + " After=" + finalTotal + " Verify=" + verifyOk);
    }

    private void doRetrieve(class_310 client, CompanionEntity companion) {
        // A missing target or player ends the retrieve at once.
        if (retrieveChestPos == null || client.field_1724 == null) { retrievePending = false; return; }
        double dist = companion.getPos().method_1022(class_243.method_24953(retrieveChestPos));
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(retrieveChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Going to chest...");
        } else {
            smoothFaceBlock(companion, retrieveChestPos);
            companion.setStatusText("Retrieving items...");
            
            // retrieveCooldown is 0 only on the first tick at the chest. Stacking, the
            // announcement and the take below therefore happen once per retrieve.
            if (retrieveCooldown == 0) autoStackChest(client, retrieveChestPos, true); // announce on first open only
            
            // Use the integrated server's inventory in singleplayer
            net.minecraft.server.MinecraftServer server = client.method_1576();
            if (server != null) {
                class_5321<class_1937> registryKey = 
                    client.field_1687.method_27983();
                final class_3218 serverWorld = server.method_3847(registryKey);
                if (serverWorld != null) {
                    final class_2338 pos = retrieveChestPos;
                    final String searchName = retrieveItemName != null ? retrieveItemName.toLowerCase() : null;
                    final int wantCount = retrieveCount;
                    // Take the items only once; the following ticks just wait
                    if (retrieveCooldown == 0) {
                        server.execute(() -> {
                            class_2586 be = serverWorld.method_8321(pos);
                            if (!(be instanceof class_1263)) return;
                            class_1263 chestInv = (class_1263) be;
                            int totalTaken = 0;
                            for (int i = 0; i < chestInv.method_5439(); i++) {
                                class_1799 stack = chestInv.method_5438(i);
                                if (stack.method_7960()) continue;
                                String itemId = stack.method_7909().toString().toLowerCase().replace("minecraft:", "");
                                // A null name takes any item. Otherwise the match is a substring,
                                // so "log" also matches "oak_log".
                                if (searchName != null && !itemId.contains(searchName)) continue;
                                class_1799 toTake = stack.method_7972();
                                // A wantCount of 0 or less means no limit. Example: want 10,
                                // already taken 6, next stack 16, so toTake is cut to 4.
                                if (wantCount > 0 && totalTaken + toTake.method_7947() > wantCount) {
                                    toTake.method_7939(wantCount - totalTaken);
                                }
                                // Only what the companion inventory accepted is removed from the
                                // chest. The leftover stays in its slot.
                                class_1799 leftover = inventory.insert(toTake);
                                int taken = toTake.method_7947() - leftover.method_7947();
                                if (taken > 0) {
                                    stack.method_7934(taken);
                                    if (stack.method_7960()) chestInv.method_5447(i, class_1799.field_8037);
                                    totalTaken += taken;
                                }
                                if (wantCount > 0 && totalTaken >= wantCount) break;
                                if (inventory.isFull()) break;
                            }
                            // Mark dirty so server syncs inventory change
                            chestInv.method_5431();
                            // Update WorldMemory with the chest's remaining contents
                            java.util.List<String> chestItems = new java.util.ArrayList<>();
                            for (int i = 0; i < chestInv.method_5439(); i++) {
                                class_1799 s = chestInv.method_5438(i);
                                if (!s.method_7960()) {
                                    String name = s.method_7909().toString().replace("minecraft:", "");
                                    chestItems.add(s.method_7947() + "x " + name);
                                }
                            }
                            WorldMemory.getInstance().rememberChest(pos, chestItems);
                            final int finalTaken = totalTaken;
                            final String searchLabel = searchName != null ? searchName.replace("_", " ") : "items";
                            // Announce result on main client thread
                            String nickname = WorldMemory.getInstance().getChestNickname(pos);
                            String chestLabel = nickname != null ? "\"" + nickname + "\"" : "the chest";
                            client.execute(() -> {
                                if (client.field_1724 == null) return;
                                String cName = com.priviza.client.PriviZaClient.config.companionName;
                                if (finalTaken > 0) {
                                    client.field_1724.method_7353(
                                        class_2561.method_30163("§b" + cName + "§7 took §f" + 
                                        finalTaken + "x " + searchLabel + "§7 from " + chestLabel + "!"), false);
                                } else {
                                    client.field_1724.method_7353(
                                        class_2561.method_30163("§b" + cName + "§7 couldn't find any " + 
                                        searchLabel + " in " + chestLabel + "."), false);
                                }
                            });
                        });
                    }
                    // Give the server a few ticks to process before finishing
                    retrieveCooldown++;
                    // The counter starts at 0 and is raised once per tick at the chest, so the
                    // task ends on the sixth such tick. This gives the queued server task time to
                    // run first.
                    if (retrieveCooldown > 5) {
                        retrievePending = false;
                        retrieveChestPos = null;
                        retrieveItemName = null;
                        retrieveCount = 0;
                        retrieveCooldown = 0;
                        mode = com.priviza.companion.BehaviorMode.FOLLOWING;
                        companion.setMode(com.priviza.companion.BehaviorMode.FOLLOWING);
                        companion.setStatusText("Got it! Coming back!");
                    }
                    return;
                }
            }
            // Multiplayer fallback
            retrievePending = false;
            retrieveChestPos = null;
            retrieveItemName = null;
            retrieveCount = 0;
            retrieveCooldown = 0;
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_30163("§b" +
                    com.priviza.client.PriviZaClient.config.companionName + 
                    "§7 can only retrieve from chests in singleplayer!"), false);
            }
        }
    }

    public void startCraft(class_2338 tablePos, String itemName, int count) {
        craftTablePos = tablePos;
        craftTargetItem = itemName;
        craftTargetCount = count;
        craftPending = true;
        craftCooldown = 0;
        debugLog("CRAFT: Starting craft of " + count + "x " + itemName + " at " + tablePos.method_23854());
    }

    public static CraftRecipe findRecipe(String name) {
        // Lookups are lowercased with spaces turned into underscores, the same form as the keys in
        // parseAndRegisterGPTRecipe.
        String lower = name.toLowerCase().replace(" ", "_");
        // Exact match first
        if (RECIPES.containsKey(lower)) return RECIPES.get(lower);
        // Substring match
        for (java.util.Map.Entry<String, CraftRecipe> e : RECIPES.entrySet()) {
            // Matching works both ways and the first key in insertion order wins. A short name
            // like "oak" returns whichever key containing it was added first.
            if (e.getKey().contains(lower) || lower.contains(e.getKey())) return e.getValue();
        }
        // Suffix match on recipe keys (e.g. "table" -> "crafting_table")
        for (java.util.Map.Entry<String, CraftRecipe> e : RECIPES.entrySet()) {
            String out = e.getKey();
            if (out.endsWith("_" + lower) || out.equals(lower)) return e.getValue();
        }
        return null;
    }
    
    /**
     * Parse a GPT-provided recipe and register it into the RECIPES map.
     * Expected recipeStr format: "gold_ingot:9 → gold_block:1"
     * requestedName is the item being crafted e.g. "gold_block"
     * Returns the CraftRecipe if parsed successfully, null on failure.
     */
    public static CraftRecipe parseAndRegisterGPTRecipe(String recipeStr, String requestedName) {
        try {
            // Both ASCII and Unicode arrows are accepted. Exactly one must appear.
            recipeStr = recipeStr.trim().replace("->", "→");
            String[] halves = recipeStr.split("→");
            if (halves.length != 2) return null;
            String inputSide = halves[0].trim();
            String outputSide = halves[1].trim();
            
            // Parse inputs
            String[] ingredientParts = inputSide.split(",");
            String[] ingredients = new String[ingredientParts.length];
            int[] counts = new int[ingredientParts.length];
            for (int i = 0; i < ingredientParts.length; i++) {
                String[] kv = ingredientParts[i].trim().split(":");
                ingredients[i] = kv[0].trim();
                // A missing count defaults to 1. A non-numeric count throws and ends up in the
                // outer catch, which returns null.
                counts[i] = kv.length > 1 ? Integer.parseInt(kv[1].trim()) : 1;
            }
            
            // Parse output
            String[] outParts = outputSide.split(":");
            String outputItem = outParts[0].trim();
            int outputCount = outParts.length > 1 ? Integer.parseInt(outParts[1].trim()) : 1;
            
            CraftRecipe recipe = new CraftRecipe(ingredients, counts, outputItem, outputCount);
            
            // Register under requested name and output item key
            String key = requestedName.toLowerCase().replace(" ", "_");
            RECIPES.put(key, recipe);
            if (!key.equals(outputItem)) {
                RECIPES.put(outputItem, recipe);
            }

            debugLog("GPT_RECIPE: Registered runtime recipe: " + key + " = " + recipeStr);

            // Append to log file, including a ready-made RECIPES.put line
            try {
                // The path is relative to the working directory, and the file is appended to. Any
                // failure here is ignored so the recipe is still returned.
                java.io.File logFile = new java.io.File("nova_missing_recipes.log");
                try (java.io.PrintWriter pw = new java.io.PrintWriter(
                        new java.io.FileWriter(logFile, true))) {
                    pw.println(java.time.LocalDateTime.now().toString() + " | " + key + " | " + recipeStr);
                    pw.println("        RECIPES.put(\"" + key + "\", new CraftRecipe(new String[]{" +
                        String.join(", ", java.util.Arrays.stream(ingredients)
                            .map(s -> "\"" + s + "\"").toArray(String[]::new)) + "}, new int[]{" +
                        String.join(", ", java.util.Arrays.stream(counts)
                            .mapToObj(String::valueOf).toArray(String[]::new)) + "}, \"" + outputItem + "\", " + outputCount + "));");
                }
            } catch (Exception ignored) {}

            return recipe;
        } catch (Exception e) {
            debugLog("GPT_RECIPE: Failed to parse: " + recipeStr + " — " + e.getMessage());
            return null;
        }
    }

    public boolean hasIngredientsFor(CraftRecipe recipe, int batches) {
        for (int i = 0; i < recipe.ingredients.length; i++) {
            // Example: 9 per batch for 3 batches needs 27.
            int needed = recipe.counts[i] * batches;
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            if (have < needed) return false;
        }
        return true;
    }

    public String getMissingIngredients(CraftRecipe recipe, int batches) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < recipe.ingredients.length; i++) {
            int needed = recipe.counts[i] * batches;
            int have = inventory.countByKeyword(recipe.ingredients[i]);
            if (have < needed) {
                if (sb.length() > 0) sb.append(", ");
                // Example: need 27 and have 20 gives "7 more gold ingot".
                sb.append((needed - have) + " more " + recipe.ingredients[i].replace("_", " "));
            }
        }
        return sb.toString();
    }

}
