package com.priviza.companion;

import com.priviza.ai.AIBrain;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.crafting.CraftingRecipes;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.tasks.systems.CraftingSystem;
import com.priviza.util.BoundedHashMap;
import com.priviza.voice.VoiceProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Handles craft and smelt commands — item name extraction, recipe lookup,
 * GPT recipe learning, chain crafting, and missing ingredient handling.
 */
public class CraftCommandHandler {

    // ======================================================
    // CONTEXT
    // ======================================================
    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    private final AIBrain brain;
    private final VoiceProcessor voiceProcessor;

    private final ManagerBridge bridge;

    private void showSpeech(String text, class_310 mc) { ctx.showSpeech(text, mc); }
    private void debugLogChat(String msg) { ctx.debugLogChat(msg); }

    /**
     * Operations this handler uses but does not own: number and block-name parsing, conversation
     * context, and the multi-step memory queue.
     */
    public interface ManagerBridge {
        void saveContext(String type, String item, int count);
        int parseNumber(String lower);
        String resolveBlockName(String lower);
        void handleTextCommand(String command, class_310 mc);
        void parseMultiStepCommand(String lower, class_310 mc);
        void showMemoryQueue(class_310 mc);
        void executeNextMemoryStep(class_310 mc);
        List<?> getMemoryQueue();
        // State getters for item name extraction
        String getLastActionType();
        String getLastActionItem();
        int getLastActionCount();
        long getLastActionTime();
        void setPendingPlaceBlockName(String name);
    }

    // ======================================================
    // STATE FIELDS
    // ======================================================
    private String lastFailedCraftItem = null;
    /**
     * Set together with lastFailedCraftItem; handleAutoGather acts only when both are non-null.
     */
    private String lastMissingMaterials = null;
    /**
     * resetCraftState does not clear this.
     */
    private String lastAttemptedCraftItem = null;
    private int gatherCheckCooldown = 0;
    /**
     * 0 means no missing-material question is pending.
     */
    private long craftMissingTimestamp = 0;
    private long chestAskTimestamp = 0;
    private boolean pendingPlaceAfterCraft = false;
    private boolean pendingGiveAfterCraft = false;
    private boolean pendingGiveAsk = false;
    private String lastCraftedItemName = null;
    /**
     * Names already sent for a GPT recipe lookup. The set is backed by a synchronized
     * BoundedHashMap(200). resetCraftState never clears it, so a name whose lookup failed stays
     * blocked.
     */
    private final Set<String> gptRecipeLookups = Collections.newSetFromMap(
        Collections.synchronizedMap(new BoundedHashMap<>(200)));

    // ======================================================
    // CONSTRUCTOR
    // ======================================================

    public CraftCommandHandler(CommandHandlerContext ctx, AIBrain brain,
            VoiceProcessor voice, ManagerBridge bridge) {
        this.ctx = ctx;
        // tasks is read from ctx once, at construction.
        this.tasks = ctx.tasks();
        this.brain = brain;
        this.voiceProcessor = voice;
        this.bridge = bridge;
    }

    // ======================================================
    // PUBLIC ACCESSORS
    // ======================================================

    public String getLastFailedCraftItem() { return lastFailedCraftItem; }
    public void setLastFailedCraftItem(String v) { this.lastFailedCraftItem = v; }
    public String getLastMissingMaterials() { return lastMissingMaterials; }
    public void setLastMissingMaterials(String v) { this.lastMissingMaterials = v; }
    public String getLastAttemptedCraftItem() { return lastAttemptedCraftItem; }
    public void setLastAttemptedCraftItem(String v) { this.lastAttemptedCraftItem = v; }
    public int getGatherCheckCooldown() { return gatherCheckCooldown; }
    /**
     * Pre-increment, so the returned value already includes this call.
     */
    public int incrementAndGetGatherCheckCooldown() { return ++gatherCheckCooldown; }
    public long getCraftMissingTimestamp() { return craftMissingTimestamp; }
    public void setCraftMissingTimestamp(long v) { this.craftMissingTimestamp = v; }
    public long getChestAskTimestamp() { return chestAskTimestamp; }
    public void setChestAskTimestamp(long v) { this.chestAskTimestamp = v; }
    public boolean isPendingPlaceAfterCraft() { return pendingPlaceAfterCraft; }
    public void setPendingPlaceAfterCraft(boolean v) { this.pendingPlaceAfterCraft = v; }
    public boolean isPendingGiveAfterCraft() { return pendingGiveAfterCraft; }
    public void setPendingGiveAfterCraft(boolean v) { this.pendingGiveAfterCraft = v; }
    public boolean isPendingGiveAsk() { return pendingGiveAsk; }
    public void setPendingGiveAsk(boolean v) { this.pendingGiveAsk = v; }
    public String getLastCraftedItemName() { return lastCraftedItemName; }
    public void setLastCraftedItemName(String v) { this.lastCraftedItemName = v; }
    public Set<String> getGptRecipeLookups() { return gptRecipeLookups; }

    /**
     * Resets all craft-related state flags.
     */
    public void resetCraftState() {
        // lastAttemptedCraftItem, lastCraftedItemName and gptRecipeLookups are kept through a
        // reset.
        pendingPlaceAfterCraft = false;
        pendingGiveAfterCraft = false;
        pendingGiveAsk = false;
        lastFailedCraftItem = null;
        lastMissingMaterials = null;
        gatherCheckCooldown = 0;
        craftMissingTimestamp = 0;
        chestAskTimestamp = 0;
    }

    // ======================================================
    // CRAFT ROUTING
    // ======================================================

    public boolean handleCraftRouting(String lower, class_310 mc) {
        // === SMART ROUTER: Check for multi-step craft commands ===
        // "craft planks and make sticks" or "craft sticks then craft torches"
        // These need the memory queue parser, not the single-step pipeline.
        boolean hasMultiStep = lower.contains(" and ") || lower.contains(" then ")
            || lower.contains(", ") || lower.contains("first ")
            || lower.contains("after that");
        boolean alsoPlace = lower.contains("put it down") || lower.contains("put down")
            || lower.contains("place it") || lower.contains("and place")
            || lower.contains("put it here") || lower.contains("place here")
            || lower.contains("put here") || lower.contains("drop it here")
            || lower.contains("set it here") || lower.contains("set it down")
            || lower.contains("set down") || lower.contains("put it down here");
        boolean alsoSmelt = lower.contains("smelt") || lower.contains("and smelt");

        // The multi-step parser is used only when a separator appears and the command also places,
        // smelts, or says "make" at least twice (indexOf differs from lastIndexOf). "craft sticks
        // and torches" stays single-step.
        if (hasMultiStep && (alsoPlace || alsoSmelt
                || (lower.contains("make") && lower.indexOf("make") != lower.lastIndexOf("make")))) {
            // Run the whole command through the memory queue parser.
            ctx.stopAllTasks();
            // The queue's monitor is held across clear, parse, display and the first step, so the
            // queue is never seen half-built.
            synchronized (bridge.getMemoryQueue()) {
                bridge.getMemoryQueue().clear();
                bridge.parseMultiStepCommand(lower, mc);
                // An empty parse falls through to the single-step path, and the place flag is
                // still applied below.
                if (!bridge.getMemoryQueue().isEmpty()) {
                    debugLogChat("MEMORY: Parsed " + bridge.getMemoryQueue().size() + " steps from command");
                    bridge.showMemoryQueue(mc);
                    bridge.executeNextMemoryStep(mc);
                    return true;
                }
            }
            // Queue is empty — fall through to the single-step craft pipeline.
        }

        // === SINGLE-STEP CRAFT (no multi-step detected or parser gave empty queue) ===
        ctx.stopAllTasks();

        // Check if it's a craft+place command — "make a furnace and put it down"
        if (alsoPlace) {
            String blockName = bridge.resolveBlockName(lower);
            // Set before the craft starts; this handler does not consume it.
            pendingPlaceAfterCraft = true;
            bridge.setPendingPlaceBlockName(blockName);
            debugLogChat("CRAFT+PLACE: Will place " + blockName + " after crafting");
        }
        handleCraftCommand(lower, mc);
        return true;
    }

    // ======================================================
    // AUTO-GATHER AFTER MISSING MATERIALS
    // ======================================================

    /**
     * Gathers the materials missing from the last failed craft.
     */
    public void handleAutoGather(class_310 mc) {
        // Both timestamps are cleared first, so neither prompt stays pending whether or not
        // gathering starts.
        craftMissingTimestamp = 0;
        chestAskTimestamp = 0;
        if (lastFailedCraftItem != null && lastMissingMaterials != null) {
            bridge.handleTextCommand("go get what you need", mc);
        } else {
            showSpeech("I don't know what to gather — tell me what to craft!", mc);
        }
    }

    // ======================================================
    // MAIN CRAFT COMMAND PIPELINE
    // ======================================================

    public void handleCraftCommand(String lower, class_310 mc) {
        // Steps run in a fixed order: name, count reuse, context, smelt and mine redirects, recipe
        // lookup, fuzzy recovery, GPT learning, max sizing, deconstruct, ingredient check, table,
        // craft. The method returns silently when there is no companion or mc.field_1687 is null.
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;

        // Extract the number (gets first number found, e.g. "10" in "10 sticks")
        int count = bridge.parseNumber(lower);
        // A result of zero or below means no number was given, so the count defaults to 1.
        if (count <= 0) count = 1;

        // Detect MAX mode: "as many as possible", "max", "all you can", "full stack"
        boolean maxCraft = lower.contains("max") || lower.contains("as many")
            || lower.contains("all you can") || lower.contains("full stack");

        // Detect craft-for-player intent.
        // "craft me a pickaxe" / "i need a sword" / "make me planks" = give to player after crafting
        // "make a furnace" / "craft sticks" (no "me") = keep in Nova's inventory, don't auto-give
        boolean craftForPlayer = lower.contains(" me ") || lower.contains(" me,") || lower.endsWith(" me")
            || lower.contains(" my ") || lower.contains("for me") || lower.contains("craft me")
            || lower.contains("make me") || lower.contains("build me") || lower.contains("create me")
            || lower.contains("i need") || lower.contains("i want");
        // This is assigned on every call, so a craft without "me" clears a give request left over
        // from an earlier one.
        pendingGiveAfterCraft = craftForPlayer;
        debugLogChat("CRAFT: craftForPlayer=" + craftForPlayer + " — " + (craftForPlayer ? "will auto-give" : "keeping in Nova's inventory"));

        // Extract + normalize item name (strip filler words, apply smart defaults)
        String itemName = extractAndNormalizeItemName(lower, mc, count);
        // null means extraction has already answered, either by asking what to craft or by
        // redirecting to smelting.
        if (itemName == null) return;

        // Same item as the last craft without an explicit count: reuse the last count.
        if (itemName.equals(bridge.getLastActionItem())
                && bridge.getLastActionType() != null && bridge.getLastActionType().equals("craft")
                && count <= 1) {
            // count <= 1 cannot tell an explicit "1" from no number. "craft 1 torch" after "craft
            // 8 torch" therefore also reuses 8. Math.max keeps a stored 0 from producing a
            // zero-item craft.
            int prev = Math.max(1, bridge.getLastActionCount());
            count = prev;
        }

        // Save context for conversation continuity
        bridge.saveContext("craft", itemName, count);

        // SMELT REDIRECT: If the AI sends "craft X" for a smelt-only item, redirect to smelt
        if (isSmeltOnlyItem(itemName)) {
            debugLogChat("CRAFT→SMELT: '" + itemName + "' is a furnace output — redirecting to smelt");
            // Prefix with "smelt" so handleSmeltCommand input-item detection works.
            handleSmeltCommand("smelt " + count + " " + itemName, mc);
            return;
        }

        // MINE REDIRECT: Base blocks should be mined, not crafted
        if (isMineOnlyBlock(itemName)) {
            debugLogChat("CRAFT→MINE: '" + itemName + "' is a mine-only block — redirecting to mineBlocksByName");
            showSpeech("You mine " + itemName.replace("_", " ") + ", you don't craft it! I'll go get some!", mc);
            // count is already at least 1 here.
            tasks.getMiningSystem().mineBlocksByName(itemName, count > 0 ? count : 1);
            return;
        }

        // Look up the recipe
        CraftingRecipes.CraftRecipe recipe = TaskExecutor.findRecipe(itemName);
        if (recipe == null) {
            // Bare tool words without material prefix ("craft pickaxe"):
            // list the material variants and ask which one to make.
            String[] bareTools = {"pickaxe", "sword", "shovel", "axe", "hoe"};
            String[] materials = {"netherite", "diamond", "iron", "gold", "stone", "wooden"};
            String[] matDisplay = {"netherite", "diamond", "iron", "gold", "stone", "wooden"};
            // Reached only when the bare word has no recipe of its own. Every material variant
            // with a recipe is listed in the order shown, and those the inventory covers are
            // marked. The handler always asks and never picks one. If no variant has a recipe, the
            // question is asked with an empty list.
            for (String tool : bareTools) {
                if (itemName.equals(tool)) {
                    // Build list of craftable material variants
                    StringBuilder options = new StringBuilder();
                    String bestCraftable = null;
                    int optCount = 0;
                    for (int mi = 0; mi < materials.length; mi++) {
                        String full = materials[mi] + "_" + tool;
                        CraftingRecipes.CraftRecipe r = TaskExecutor.findRecipe(full);
                        if (r != null) {
                            boolean canCraft = tasks.canCraftWith(r);
                            if (optCount > 0) options.append(", ");
                            options.append(matDisplay[mi]);
                            if (canCraft) {
                                options.append(" [can craft]");
                                if (bestCraftable == null) bestCraftable = full;
                            }
                            optCount++;
                        }
                    }
                    // Always ask when the material is unclear.
                    showSpeech("Which " + tool + "? I can make: " + options + ". Tell me which one!", mc);
                    debugLogChat("BARE_TOOL_ASK: '" + tool + "' — options: " + options);
                    return;
                }
            }

        }

        // === FUZZY ITEM MATCHING: Catch garbled names from speech recognition errors ===
        // Unknown item within 5 minutes of a craft → check if it's close to lastActionItem
        if (recipe == null && bridge.getLastActionType() != null && bridge.getLastActionType().equals("craft")
                && bridge.getLastActionItem() != null && bridge.getLastActionTime() > 0
                && System.currentTimeMillis() - bridge.getLastActionTime() < 300000) {
            // Check if the craft target has the same "material_tool" pattern
            String lastMaterial = "";
            // Runs only within 300000 ms (5 minutes) of a craft. When the last item has no
            // underscore, lastMaterial stays empty and only the character-overlap test can apply.
            // Example: "iron_pickaxe" splits into "iron" and "pickaxe".
            String lastTool = bridge.getLastActionItem();
            if (bridge.getLastActionItem().contains("_")) {
                lastMaterial = bridge.getLastActionItem().substring(0, bridge.getLastActionItem().indexOf("_"));
                lastTool = bridge.getLastActionItem().substring(bridge.getLastActionItem().indexOf("_") + 1);
            }
            // If current item starts with same material prefix, it's likely garbled
            if (!lastMaterial.isEmpty() && itemName.startsWith(lastMaterial + "_")) {
                debugLogChat("CRAFT_FUZZY: '" + itemName + "' looks like garbled '" + bridge.getLastActionItem() + "' — using context");
                itemName = bridge.getLastActionItem();
                recipe = TaskExecutor.findRecipe(itemName);
            }
            // Also check if the current item shares most characters with the last one
            if (recipe == null && itemName.length() >= 4) {
                // Counts the characters of the shorter name that occur anywhere in the longer one.
                // Position is ignored and repeats each count, so the test is loose. A 10-character
                // name needs at least 7 hits, since 7 is the first count above 6.0.
                int matching = 0;
                String shorter = itemName.length() < bridge.getLastActionItem().length() ? itemName : bridge.getLastActionItem();
                String longer = itemName.length() < bridge.getLastActionItem().length() ? bridge.getLastActionItem() : itemName;
                for (int i = 0; i < shorter.length(); i++) {
                    if (longer.indexOf(shorter.charAt(i)) >= 0) matching++;
                }
                // If more than 60% of characters match, it's probably the same item garbled
                if (matching > shorter.length() * 0.6) {
                    debugLogChat("CRAFT_FUZZY: '" + itemName + "' fuzzy-matches '" + bridge.getLastActionItem() + "' (" + matching + "/" + shorter.length() + " chars) — using context");
                    itemName = bridge.getLastActionItem();
                    recipe = TaskExecutor.findRecipe(itemName);
                }
            }
        }

        if (recipe == null) {
            // === GPT RECIPE LEARNING ===
            // Don't retry items we've already looked up.
            if (gptRecipeLookups.contains(itemName)) {
                showSpeech("I don't know how to craft " + itemName.replace("_", " ") + " — it might not be craftable!", mc);
                return;
            }
            // Unknown item — ask GPT for the recipe
            gptRecipeLookups.add(itemName);
            final String finalItemName = itemName;
            final int finalCount = count;
            debugLogChat("GPT_RECIPE: No local recipe for '" + finalItemName + "' — asking GPT...");
            // Status goes to the HUD instead of speech
            HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + ": Hmm, let me think about how to craft " + itemName.replace("_", " ") + "...",
                HudMessageManager.MessageType.STATUS);

            // Speech and the follow-up craft are posted through mc.execute rather than run
            // directly inside the callback.
            brain.lookupRecipeGPT(itemName, gptResult -> {
                if (gptResult == null) {
                    NovaLogger.debugLog("GPT_RECIPE: GPT returned null for '" + finalItemName + "'");
                    mc.execute(() -> showSpeech("I don't know how to craft " + finalItemName.replace("_", " ") + " — it might not be craftable!", mc));
                    return;
                }
                NovaLogger.debugLog("GPT_RECIPE: GPT returned: " + gptResult);

                // Parse GPT response and register the recipe
                CraftingRecipes.CraftRecipe gptRecipe = CraftingSystem.parseAndRegisterGPTRecipe(gptResult, finalItemName);
                if (gptRecipe == null) {
                    mc.execute(() -> showSpeech("I couldn't figure out that recipe. Try a different name?", mc));
                    return;
                }

                // Now craft it — recipe is registered, so re-dispatch the command
                mc.execute(() -> {
                    showSpeech("Learned how to craft " + finalItemName.replace("_", " ") + "! Crafting now...", mc);
                    // Re-entering handleCraftCommand now finds the registered recipe. If it still
                    // does not, the name is already in gptRecipeLookups, so the second pass ends
                    // with speech instead of another lookup. pendingGiveAfterCraft is recomputed
                    // from this rebuilt text, which contains no "me". A count of 1 is left out of
                    // the text.
                    handleCraftCommand("craft " + (finalCount > 1 ? finalCount + " " : "") + finalItemName, mc);
                });
            });
            return;
        }

        // If max mode, calculate how many we can actually make
        if (maxCraft) {
            int maxBatches = Integer.MAX_VALUE;
            // Each ingredient limits the batch count to have / per-batch count, rounded down.
            // Ingredients with a zero count are skipped. Example: 7 held at 2 per batch allows 3
            // batches, which is 12 items when the recipe yields 4.
            for (int i = 0; i < recipe.ingredients.length; i++) {
                int have = tasks.getInventory().countByKeyword(recipe.ingredients[i]);
                if (recipe.counts[i] > 0) maxBatches = Math.min(maxBatches, have / recipe.counts[i]);
            }
            // A result of 0, or MAX_VALUE when every count was zero, leaves count at its parsed
            // value, so the ingredient check below reports what is short. Otherwise the count is
            // capped at 64.
            if (maxBatches > 0 && maxBatches < Integer.MAX_VALUE) {
                count = Math.min(64, maxBatches * recipe.outputCount);
                debugLogChat("CRAFT: maxCraft → can make " + count + "x " + itemName + " from materials");
            }
        }

        // === PRE-CRAFT MATERIAL CHECK ===
        // 0. Pre-craft deconstruct: auto-break source items if we're short on crafting materials
        // This prevents "I need wheat but have hay_block" — just break the hay automatically
        {
            CompanionInventory inv = tasks.getInventory();
            for (int i = 0; i < recipe.ingredients.length; i++) {
                String ingr = recipe.ingredients[i].toLowerCase();
                // Ingredient totals use whole batches, rounded up. Example: 10 of an item whose
                // recipe yields 4 is ceil(10/4) = 3 batches, so an ingredient used 2 per batch
                // needs 6.
                int needed = recipe.counts[i] * Math.max(1, (int) Math.ceil(count / (double) recipe.outputCount));
                int have = inv.countByKeyword(ingr);
                if (have >= needed) continue;

                // Deconstruct table: {material, source block, material per block}
                String[][] deconstructMap = {
                    {"wheat", "hay_block", "9"},
                    {"melon_slice", "melon", "9"},
                    {"bone_meal", "bone_block", "9"},
                };
                for (String[] entry : deconstructMap) {
                    if (ingr.contains(entry[0])) {
                        int outputPerBlock = Integer.parseInt(entry[2]);
                        // Only the shortfall is converted, rounded up to whole blocks, then capped
                        // by the blocks held. Example: needing 20 wheat with 3 on hand gives
                        // ceil(17/9) = 2 hay blocks, which yield 18 wheat.
                        int blocksNeeded = (int) Math.ceil((double)(needed - have) / outputPerBlock);
                        int blocksAvail = inv.countByKeyword(entry[1]);
                        if (blocksAvail > 0) {
                            int toConvert = Math.min(blocksNeeded, blocksAvail);
                            inv.removeByKeyword(entry[1], toConvert);
                            class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60656(entry[0]));
                            if (item != class_1802.field_8162) {
                                class_1799 product = new class_1799(item, toConvert * outputPerBlock);
                                inv.insertOrDrop(product, tasks.getCachedCompanion());
                                debugLogChat("PRE_CRAFT: Deconstructed " + toConvert + "x " + entry[1] + " -> " + (toConvert * outputPerBlock) + "x " + entry[0]);
                            }
                            // Stops at the first table entry that had source blocks, so one
                            // ingredient is never converted from two entries.
                            break;
                        }
                    }
                }
            }
        }

        // 1. Check if we have materials
        int batchesNeeded = Math.max(1, (int) Math.ceil((double)count / recipe.outputCount));
        if (!tasks.hasIngredientsFor(recipe, batchesNeeded)) {
            checkAndHandleMissingIngredients(recipe, itemName, count, batchesNeeded, companion, mc);
            return;
        }

        // 2. Find or auto-craft+place a crafting table, then start the craft
        class_2338 table = findCraftingTable(mc);
        // Simple recipes (planks, sticks, torches, dyes, ...) need no placed crafting table.
        boolean needsTable = true;
        // Outputs are compared by name. Planks, buttons and nuggets match by substring; the rest
        // match exactly.
        String rn = recipe.outputItem.toLowerCase();
        if (rn.contains("planks") || rn.equals("stick") || rn.equals("torch")
                || rn.equals("soul_torch") || rn.equals("redstone_torch")
                || rn.equals("crafting_table") || rn.equals("sugar")
                || rn.equals("bone_meal") || rn.equals("white_dye")
                || rn.equals("black_dye") || rn.equals("red_dye") || rn.equals("blue_dye")
                || rn.equals("yellow_dye") || rn.equals("brown_dye")
                || rn.equals("blaze_powder") || rn.contains("_button")
                || rn.contains("_nugget") || rn.equals("melon_seeds") || rn.equals("pumpkin_seeds")) {
            needsTable = false;
        }
        if (table == null && needsTable) {
            // Auto-craft and place a crafting table instead of just giving up
            table = autoCraftAndPlaceCraftingTable(mc, null);
            // null means no table could be made or placed from the current inventory.
            if (table == null) {
                // No wood available for table crafting — ask the player for wood.
                lastFailedCraftItem = itemName;
                lastAttemptedCraftItem = itemName;
                lastMissingMaterials = "wood for crafting table";
                // The same three fields are set as for missing ingredients, so a "no" from the
                // player leads into gathering.
                showSpeech("I need a crafting table but have no wood! Got any wood I can use? If not, I'll go chop some trees!", mc);
                return;
            }
        }

        // Simple recipes use the companion's position; others use the table position.
        class_2338 craftPos = needsTable ? table : companion.method_24515();

        // Records the recipe output name before starting. The chain path records the requested
        // name instead.
        lastCraftedItemName = recipe.outputItem;
        tasks.startCraft(craftPos, itemName, count);
        showSpeech("Crafting " + count + "x " + recipe.outputItem.replace("_", " ") + "!", mc);
    }

    // ======================================================
    // EXTRACT AND NORMALIZE ITEM NAME
    // ======================================================

    private String extractAndNormalizeItemName(String lower, class_310 mc, int count) {
        // Use VoiceProcessor's entity target when the intent confidence is high (>= 0.8)
        // to avoid bad extractions on vague commands like "craft some stuff for me".
        String entityItemName = null;
        if (voiceProcessor.getLastVoiceIntent() != null
                && voiceProcessor.getLastVoiceIntent().entities.containsKey("target")
                && voiceProcessor.getLastVoiceIntent().confidence >= 0.8f) {
            String entityTarget = voiceProcessor.getLastVoiceIntent().entities.get("target");
            if (entityTarget != null && !entityTarget.isBlank()) {
                // Spaces become underscores so the entity compares directly with the stripped
                // name.
                entityItemName = entityTarget.trim().replace(" ", "_");
                NovaLogger.debugLog("CRAFT_NAME: Using intent entity target='" + entityItemName + "' (conf=" + String.format("%.2f", voiceProcessor.getLastVoiceIntent().confidence) + ") instead of strip pipeline");
            }
        }

        // "Go find some trees and chop them down. Once you've got some logs, craft some planks."
        // The LAST craft/make command is the one the user wants executed.
        // 1. Take the segment after the last comma
        // 2. Then keep only the part from the last craft/make phrase onward
        //    "Go to the Crossroads and craft me a spruce shovel" → "craft me a spruce shovel"
        String craftInput = lower;
        // Only the text after the last comma is kept. "chop some trees, then craft planks" becomes
        // "then craft planks".
        if (craftInput.contains(",")) {
            craftInput = craftInput.substring(craftInput.lastIndexOf(",") + 1).trim();
        }
        // Find the LAST craft/make verb phrase in the full command — that's the real target
        String[] craftPhrases = {"make a ", "make an ", "craft a ", "craft an ", "create a ", "create an ",
            "build a ", "build an ", "make me a ", "make me an ", "craft me a ", "craft me an "};
        int lastCraftIdx = -1;
        String matchedPhrase = null;
        // The rightmost occurrence of any phrase wins. The > 0 test below skips trimming when that
        // phrase already starts the text.
        for (String phrase : craftPhrases) {
            int idx = craftInput.lastIndexOf(phrase);
            if (idx > lastCraftIdx) { lastCraftIdx = idx; matchedPhrase = phrase; }
        }
        if (lastCraftIdx > 0 && matchedPhrase != null) {
            // Use only from the last craft phrase onward to avoid location junk like "the Crossroads"
            craftInput = craftInput.substring(lastCraftIdx);
            NovaLogger.debugLog("CRAFT_NAME: Compound command \u2014 extracted tail: '" + craftInput + "'");
        }

        // Strip filler words
        String strippedName = craftInput;
        // Word-boundary regex so filler words inside item names are left alone
        String[] craftStripWords = {"\\bcraft\\b", "\\bmake\\b", "\\bcreate\\b", "\\bbuild\\b", "\\bme\\b", "\\bus\\b",
            "\\ba\\b", "\\ban\\b", "\\bsome\\b",
            "\\bplease\\b", "\\bnova\\b", "\\bi'll\\b", "\\bill\\b", "\\bi\\b", "\\bwanna\\b",
            "\\bwant\\b", "\\bneed\\b", "\\byourself\\b", "\\byour\\s+own\\b", "\\bown\\b", "\\byour\\b",
            "\\bcan you\\b", "\\bwill you\\b", "\\bcould you\\b", "\\bnow\\b", "\\byou can\\b",
            "\\blets\\b", "\\blet's\\b", "\\bjust\\b", "\\blike\\b",
            "\\bgo\\b", "\\bthe\\b", "\\bfor\\b", "\\bthen\\b", "\\buh\\b", "\\bum\\b",
            "\\bokay\\b", "\\bok\\b",
            "\\bfucking\\b", "\\bfuckin\\b", "\\bdamn\\b", "\\bstupid\\b", "\\bfreaking\\b", "\\bfrigging\\b", "\\bblasted\\b", "\\bbloody\\b"};
        // Patterns are removed one after another, so "your\s+own" comes before "own" and "your"
        // and is removed as a single unit.
        for (String w : craftStripWords) {
            strippedName = strippedName.replaceAll(w, "");
        }
        strippedName = strippedName.trim().replaceAll("\\s+", " ").trim();
        // Strip leading number (handled by parseNumber before)
        strippedName = strippedName.replaceAll("^\\d+\\s*", "").trim();
        // Strip filler number words (word-boundary)
        strippedName = strippedName.replaceAll("\\b(one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|twenty|thirty|fifty|hundred|stack|half|lots?|many|bunch|couple|single|few|several|uh|um)\\b", "").trim();
        // Strip compound phrases like "on the crafting table"
        strippedName = strippedName.replaceAll("\\s*(on|at|using|with)\\s*(the\\s+)?crafting\\s*table\\s*", "").trim();
        // Collapses the gaps left by removing number words and "on (the) crafting table". "the" is
        // optional in that pattern because the filler pass has already taken it out.
        strippedName = strippedName.replaceAll("\\s+", " ").trim();
        // Strip leading "of", "the", "for", "to", "that", "those", "this"
        strippedName = strippedName.replaceAll("^(of |the |for |to |that |those |this )", "").trim();
        // Cap item names at 4 words max — real items are short: "diamond shovel", "armor stand".
        String[] itemWords = strippedName.split(" ");
        // Keeps only the first four words; anything after them is dropped.
        if (itemWords.length > 4) {
            strippedName = String.join(" ", Arrays.copyOfRange(itemWords, 0, 4));
            NovaLogger.debugLog("CRAFT_NAME: Truncated to 4 words: '" + strippedName + "'");
        }
        // Replace ALL spaces with underscores
        strippedName = strippedName.replace(" ", "_");

        // Merge strip pipeline with entity target from VoiceProcessor.
        // The entity target wins unless the strip pipeline result contains it and is longer.
        String itemName;
        // The entity target wins unless the stripped name contains it and is longer. For example,
        // stripped "wooden_sword" beats entity "sword". A blank stripped name falls back to the
        // entity.
        if (entityItemName != null && !strippedName.isBlank()) {
            if (strippedName.contains(entityItemName) && strippedName.length() > entityItemName.length()) {
                // Strip pipeline found a more specific name (e.g., "wooden sword" vs "sword")
                NovaLogger.debugLog("CRAFT_NAME: Strip pipeline '" + strippedName + "' is more specific than entity '" + entityItemName + "' — using strip pipeline");
                itemName = strippedName;
            } else {
                itemName = entityItemName;
            }
        } else if (entityItemName != null) {
            itemName = entityItemName;
        } else {
            itemName = strippedName;
        }
        // Gibberish names ("it", "and do it", ...) resume the previous craft if recent
        boolean isGibberishItem = itemName.isEmpty() || itemName.equals("it") || itemName.equals("that")
            || itemName.equals("it_and_do_it") || itemName.equals("do_it") || itemName.equals("and_do_it")
            || itemName.equals("go_ahead") || itemName.equals("your_own") || itemName.equals("your_own_one")
            || itemName.equals("own") || itemName.equals("your") || itemName.equals("one_yourself")
            || itemName.length() <= 2;
        if (isGibberishItem && bridge.getLastActionType() != null && bridge.getLastActionType().equals("craft")
                && bridge.getLastActionItem() != null && bridge.getLastActionTime() > 0
                && System.currentTimeMillis() - bridge.getLastActionTime() < 300000) {
            debugLogChat("CRAFT_CONTEXT: Resuming previous craft: " + bridge.getLastActionItem() + " (parsed '" + itemName + "' as continuation)");
            itemName = bridge.getLastActionItem();
        }

        if (itemName.isEmpty()) {
            showSpeech("What should I craft?", mc);
            return null;
        }

        // Convert uncraftable _ore items to their drops
        // "craft some deepslate_iron_ore" → raw_iron
        if (itemName.endsWith("_ore") || itemName.startsWith("deepslate_")) {
            // Strip deepslate_ prefix and _ore suffix to get the base material
            String oreBase = itemName.replace("deepslate_", "").replace("_ore", "");
            // deepslate_iron_ore gives base "iron", which becomes raw_iron. A base not listed here
            // leaves the name unchanged.
            if (oreBase.equals("diamond")) itemName = "diamond";
            else if (oreBase.equals("iron")) itemName = "raw_iron";  // smelt to iron
            else if (oreBase.equals("gold")) itemName = "raw_gold";
            else if (oreBase.equals("coal")) itemName = "coal";
            else if (oreBase.equals("emerald")) itemName = "emerald";
            else if (oreBase.equals("copper")) itemName = "raw_copper";
            else if (oreBase.equals("lapis")) itemName = "lapis_lazuli";
            else if (oreBase.equals("redstone")) itemName = "redstone";
            debugLogChat("CRAFT_ORE_FIX: Converted uncraftable '" + itemName + "' from mining context");
        }

        // Charcoal is a smelt output, not a craftable item → smelt a log
        if (itemName.equals("charcoal")) {
            debugLogChat("CRAFT_REDIRECT: charcoal is smelted, not crafted — redirecting to smelt log");
            showSpeech("Charcoal isn't crafted — it's made by smelting wood logs in a furnace! On it!", mc);
            // Returning null stops the craft path; the smelt command has already been issued.
            handleSmeltCommand("smelt log", mc);
            return null;
        }

        // === CRAFT INGREDIENT REMAPPING ===
        // Map plurals, misspellings and alternative names to recipe names.
        itemName = itemName
            .replace("wooden_stick", "stick").replace("wood_stick", "stick").replace("sticks", "stick")
            .replace("soul_torches", "soul_torch").replace("redstone_torches", "redstone_torch")
            .replace("red_stone_torch", "redstone_torch").replace("red_torch", "redstone_torch")
            .replace("torches", "torch")
            .replace("wooden_plank", "planks").replace("wood_plank", "planks")
            .replace("iron_armor", "iron_chestplate").replace("diamond_armor", "diamond_chestplate")
            .replace("crafting_bench", "crafting_table").replace("workbench", "crafting_table")
            .replace("furnance", "furnace")
            .replace("eye_of_ender", "ender_eye").replace("ender_eye_of", "ender_eye")
            .replace("ender_pearl_eye", "ender_eye");

        // SMART PLANKS: "make planks" without specifying material → detect wood in inventory
        if (itemName.equals("planks") || itemName.equals("plank")) {
            String logType = tasks.getInventory().findFirstLogType();
            NovaLogger.debugLog("SMART_PLANKS: detected log type = " + logType);
            if (logType != null) {
                // "oak_log" → "oak_planks", "birch_log" → "birch_planks"
                String plankType = logType.replace("_log", "_planks");
                // Make sure this plank recipe exists before redirecting
                CraftingRecipes.CraftRecipe plankRecipe = TaskExecutor.findRecipe(plankType);
                // If no recipe exists for the derived plank name, the generic name is kept.
                if (plankRecipe != null) {
                    itemName = plankType;
                }
            }
        }

        return itemName;
    }

    // ======================================================
    // CHECK AND HANDLE MISSING INGREDIENTS
    // ======================================================

    private void checkAndHandleMissingIngredients(CraftingRecipes.CraftRecipe recipe, String itemName,
            int count, int batchesNeeded, CompanionEntity companion, class_310 mc) {
        // The message is built first so that both the chain's table failure and the plain missing
        // case can lead with it. Totals are per-batch counts times batches, so 3 batches of 2
        // reads "6x".
        StringBuilder processMsg = new StringBuilder();
        processMsg.append("To make ").append(itemName.replace("_", " ")).append(" I need: ");
        for (int i = 0; i < recipe.ingredients.length; i++) {
            if (i > 0) processMsg.append(" + ");
            processMsg.append(recipe.counts[i] * batchesNeeded).append("x ").append(recipe.ingredients[i].replace("_", " "));
        }
        processMsg.append(".");

        // Check if we can craft the full chain (materials gathered along the way)
        List<CraftingSystem.CraftStep> chain =
            tasks.resolveChainCraft(itemName, count);
        // A null chain, or one of a single step, means no intermediates can be crafted, so the
        // player is asked for materials instead.
        if (chain != null && chain.size() > 1) {
            // CHAIN CRAFTING — craft intermediates automatically.
            // Strip crafting_table steps when a table is already placed nearby,
            // so those steps don't consume planks.
            {
                class_2338 worldTable = findCraftingTable(mc);
                if (worldTable != null) {
                    // With a table already standing, steps that would craft one are dropped so
                    // they don't spend planks.
                    chain.removeIf(step ->
                        step.item().equals("crafting_table") ||
                        step.item().equals("crafting_table_from_planks"));
                    // A leading planks step is kept if the final recipe or any remaining step's
                    // recipe uses planks.
                    if (!chain.isEmpty() && chain.get(0).item().contains("planks")) {
                        // Only strip leading plank-craft step if nothing else in the chain needs planks
                        boolean anyStepNeedsPlanks = false;
                        for (int ci = 0; ci < recipe.ingredients.length; ci++) {
                            if (recipe.ingredients[ci].contains("plank")) { anyStepNeedsPlanks = true; break; }
                        }
                        if (!anyStepNeedsPlanks) {
                            // Check if any intermediate step in chain needs planks
                            for (var step : chain) {
                                CraftingRecipes.CraftRecipe sr = TaskExecutor.findRecipe(step.item());
                                if (sr != null) { for (String ing : sr.ingredients) { if (ing.contains("plank")) { anyStepNeedsPlanks = true; break; } } }
                                if (anyStepNeedsPlanks) break;
                            }
                        }
                        if (!anyStepNeedsPlanks) chain.remove(0);
                    }
                    debugLogChat("CHAIN_CRAFT_FIX57: Removed CT steps — using placed table at " + worldTable.method_23854());
                }
            }
            NovaLogger.debugLog("CHAIN_CRAFT: resolved " + chain.size() + " steps for " + itemName);

            // Log the full crafting plan before executing
            StringBuilder steps = new StringBuilder();
            // The plan leaves out the last step, which is the requested item itself.
            for (int i = 0; i < chain.size() - 1; i++) { // -1 because last step is the final item
                if (i > 0) steps.append(" → ");
                steps.append(chain.get(i).count()).append("x ").append(chain.get(i).item().replace("_", " "));
            }
            debugLogChat("CHAIN_CRAFT_PLAN: " + steps + " → " + itemName.replace("_", " "));
            showSpeech("On it! Crafting " + itemName.replace("_", " ") + "!", mc);
            lastCraftedItemName = itemName; // track for post-craft give

            class_2338 table = findCraftingTable(mc);
            // Simple recipes need no placed crafting table
            boolean chainNeedsTable = !recipe.outputItem.toLowerCase().contains("planks") && !recipe.outputItem.equals("stick")
                && !recipe.outputItem.equals("torch") && !recipe.outputItem.equals("crafting_table")
                && !recipe.outputItem.equals("blaze_powder");
            // Chains ending in planks, stick, torch, crafting_table or blaze_powder run at Nova's
            // position and never trigger table crafting.
            if (table == null && chainNeedsTable) {
                // Auto-craft and place a table so chain can proceed
                table = autoCraftAndPlaceCraftingTable(mc, chain);
                if (table == null) {
                    // No wood available for table crafting — tell the player.
                    lastFailedCraftItem = itemName;
                    lastAttemptedCraftItem = itemName;
                    lastMissingMaterials = "wood for crafting table";
                    showSpeech(processMsg + " But I need a crafting table! Got any wood I can use? If not, I'll go chop some trees!", mc);
                    return;
                }
            }
            class_2338 craftPos = chainNeedsTable ? table : companion.method_24515();
            tasks.startChainCraft(chain, craftPos);
            return;
        }

        String missing = tasks.getMissingIngredients(recipe, batchesNeeded);

        // These fields let handleAutoGather act on a later "no" from the player.
        lastFailedCraftItem = itemName;
        lastAttemptedCraftItem = itemName;
        lastMissingMaterials = missing;
        // Strip tree type prefixes from missing names — any wood type will do.
        String friendlyMissing = missing.replace("_", " ")
            .replaceAll("oak |birch |spruce |jungle |acacia |dark oak |cherry |mangrove ", "");
        // Wood-type words are removed, so "oak log" reads "log".
        showSpeech(processMsg + " I don't have " + friendlyMissing + ". Do you have any to give me? Say 'no' and I'll go gather!", mc);
        // Marks when the question was asked; 0 means no question is pending.
        craftMissingTimestamp = System.currentTimeMillis();
        debugLogChat("CRAFT_MISSING: " + itemName + " needs " + missing + " — waiting 5s for player response");
    }

    // ======================================================
    // FIND CRAFTING TABLE
    // ======================================================

    public class_2338 findCraftingTable(class_310 mc) {
        // Memory is checked first and verified against the world. A stale entry falls through to a
        // scan. Returns null when there is no companion.
        CompanionEntity companion = ctx.companion();
        if (companion == null) return null;
        WorldMemory mem = WorldMemory.getInstance();

        // Check memory first — but validate it still exists
        class_2338 table = mem.findNearestWorkstation("crafting_table", companion.method_24515());
        if (table != null) {
            if (!tasks.verifyCraftingTable(mc.field_1687, table)) {
                table = null; // remembered table is gone, rescan
            }
        }
        if (table == null) {
            // Scan area around COMPANION position (Y +/- 4)
            for (int x = -12; x <= 12; x++) {
                for (int y = -4; y <= 4; y++) {
                    for (int z = -12; z <= 12; z++) {
                        // Scans 25 × 9 × 25 = 5,625 positions around Nova. It keeps the first hit
                        // in x, then y, then z order, which is not necessarily the nearest.
                        class_2338 p = companion.method_24515().method_10069(x, y, z);
                        if (mc.field_1687.method_8320(p).method_26204() == class_2246.field_9980) {
                            table = p;
                            // Remembering the hit lets the next call skip the scan.
                            mem.rememberWorkstation("crafting_table", p);
                            // This break leaves only the z loop; the checks after the y and x
                            // loops end the rest.
                            break;
                        }
                    }
                    if (table != null) break;
                }
                if (table != null) break;
            }
        }
        return table;
    }

    // ======================================================
    // AUTO-CRAFT AND PLACE CRAFTING TABLE
    // ======================================================

    /**
     * Auto-craft a crafting table from available materials and place it near Nova.
     * Uses the chain: log → planks → crafting_table.
     * If pendingChain is provided and its plank steps need all remaining logs,
     * no table is crafted and null is returned.
     */
    public class_2338 autoCraftAndPlaceCraftingTable(class_310 mc,
            List<CraftingSystem.CraftStep> pendingChain) {
        // Runs log → 4 planks → table → placement, and each step runs only when the item it makes
        // is not already held.
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return null;
        CompanionInventory inv = tasks.getInventory();

        // Already have a crafting table in inventory — skip crafting, go straight to placing
        boolean hasTable = inv.countByKeyword("crafting_table") > 0;
        // Planks count only at 4 or more, which is what one table uses.
        boolean hasPlanks = inv.countByKeyword("planks") >= 4;
        boolean hasLog = inv.countByKeyword("log") >= 1 || inv.countByKeyword("wood") >= 1
            || inv.countByKeyword("stem") >= 1;

        if (!hasTable && !hasPlanks && !hasLog) return null;

        debugLogChat("AUTO_TABLE: Crafting table needed — hasTable=" + hasTable + " hasPlanks=" + hasPlanks + " hasLog=" + hasLog);

        // Step 1: If no table and no planks, convert a log → planks (4 planks per log)
        if (!hasTable && !hasPlanks && hasLog) {
            // If the chain needs the remaining logs, skip crafting the table.
            if (pendingChain != null) {
                // Count how many logs the chain's plank steps will drain
                int logsNeededByChain = 0;
                for (var step : pendingChain) {
                    if (step.item().contains("plank")) logsNeededByChain += (int) Math.ceil(step.count() / 4.0);
                }
                int logsInInv = inv.countByKeyword("log") + inv.countByKeyword("wood") + inv.countByKeyword("stem");
                // Example: a chain step of 10 planks needs ceil(10/4) = 3 logs. With 3 logs held
                // the table is skipped; with 4, one log is spare for the table.
                if (logsInInv <= logsNeededByChain) {
                    debugLogChat("AUTO_TABLE: Skipping log→planks for table; chain needs " + logsNeededByChain + " logs, have " + logsInInv);
                    return null;
                }
            }
            String logType = null;
            // Takes the first inventory slot whose registry path contains log, wood or stem. That
            // exact id is the one removed below.
            for (int i = 0; i < inv.size(); i++) {
                class_1799 stack = inv.getStack(i);
                if (stack.method_7960()) continue;
                String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
                if (id.contains("log") || id.contains("wood") || id.contains("stem")) {
                    logType = id;
                    break;
                }
            }
            // If no slot matches, hasPlanks stays false and the method returns null. Log names not
            // in the chain map to oak_planks.
            if (logType != null) {
                // Determine planks type
                String plankType = logType.contains("oak") ? "oak_planks"
                    : logType.contains("birch") ? "birch_planks"
                    : logType.contains("spruce") ? "spruce_planks"
                    : logType.contains("jungle") ? "jungle_planks"
                    : logType.contains("acacia") ? "acacia_planks"
                    : logType.contains("dark_oak") ? "dark_oak_planks"
                    : logType.contains("pale_oak") ? "pale_oak_planks"
                    : logType.contains("cherry") ? "cherry_planks"
                    : logType.contains("mangrove") ? "mangrove_planks"
                    : logType.contains("crimson") ? "crimson_planks"
                    : logType.contains("warped") ? "warped_planks"
                    : "oak_planks";

                // Consume the log, add planks directly
                inv.removeByKeyword(logType, 1);
                // One log becomes 4 planks, and those 4 go straight into the table, so a single
                // log is enough.
                class_1799 planks = new class_1799(
                    class_7923.field_41178.method_63535(
                        class_2960.method_60656(plankType)), 4);
                inv.insertOrDrop(planks, tasks.getCachedCompanion());
                debugLogChat("AUTO_TABLE: Crafted 4x " + plankType + " from 1x " + logType);
                hasPlanks = true;
            }
        }

        // Step 2: If no table and planks available, convert 4 planks → 1 crafting_table
        if (!hasTable && hasPlanks) {
            // Consume 4 planks of any type
            inv.removeByKeyword("planks", 4);
            class_1799 tableItem = new class_1799(class_1802.field_8465, 1);
            inv.insertOrDrop(tableItem, tasks.getCachedCompanion());
            debugLogChat("AUTO_TABLE: Crafted crafting_table from 4 planks");
            hasTable = true;
        }

        // Only reached as false when a log was expected but no log slot was found.
        if (!hasTable) return null;

        // Step 3: Place the table at a nearby air block
        class_2338 feet = companion.method_24515();
        // Find an air block on solid ground within 2 blocks of Nova at feet level
        class_2338 placePos = null;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                class_2338 p = feet.method_10069(dx, 0, dz);
                // Looks for an air block at feet level with a non-air block below it, within 2
                // blocks on x and z. The first hit in dx, then dz order is used.
                if (mc.field_1687.method_8320(p).method_26215() && !mc.field_1687.method_8320(p.method_10074()).method_26215()) {
                    placePos = p;
                    break;
                }
            }
            if (placePos != null) break;
        }
        if (placePos == null) {
            // Falls back to the feet position when the 5 × 5 area has no spot.
            placePos = feet; // just place where standing
        }

        // Remove table from inventory and set block
        inv.removeByKeyword("crafting_table", 1);
        // Must modify world on server thread
        final class_2338 finalPlacePos = placePos;
        // The table item is already removed at this point. The server-side block is set inside a
        // task on the server; when mc.method_1576() returns null, only the client-side block is
        // set.
        MinecraftServer tableServer = mc.method_1576();
        if (tableServer != null) {
            tableServer.execute(() -> {
                class_3218 sw = tableServer.method_3847(mc.field_1687.method_27983());
                if (sw != null) sw.method_8501(finalPlacePos, class_2246.field_9980.method_9564());
            });
        }
        // Also set on client for visual feedback
        mc.field_1687.method_8501(placePos, class_2246.field_9980.method_9564());
        debugLogChat("AUTO_TABLE: Placed crafting table at " + placePos.method_23854());

        // Remember it
        WorldMemory.getInstance().rememberWorkstation("crafting_table", placePos);
        return placePos;
    }

    // ======================================================
    // SMELT COMMAND
    // ======================================================

    public void handleSmeltCommand(String lower, class_310 mc) {
        // Picks an input item from the text, checks stock, then tries a campfire, then a furnace,
        // then crafting a station, in that order.
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1687 == null) return;
        NovaLogger.debugLog("SMELT_CMD: '" + lower + "'");
        // Parse number (how many items to smelt)
        int count = bridge.parseNumber(lower);
        if (count <= 0) count = 1;

        // Determine what to smelt from the command
        String inputItem = null;
        // Never reassigned in this method; it is passed to startSmelt and startSmeltPipeline as
        // true.
        boolean waitForResult = true;

        // "smelt everything/all/ore" — smelt the first smeltable item found in inventory
        if (lower.contains("everything") || lower.contains("all") || (lower.contains("ore") && (lower.contains("my") || lower.contains("the")))) {
            // Check what smeltable items we have
            String[] smeltables = {"raw_iron", "raw_gold", "raw_copper", "raw_beef", "raw_porkchop",
                "raw_chicken", "raw_mutton", "raw_rabbit", "raw_salmon", "raw_cod",
                "sand", "cobblestone", "clay_ball", "ancient_debris"};
            // The first stocked entry in list order wins, and count becomes everything held of it,
            // replacing the parsed number. Lookups drop "raw_", so raw_iron is counted with the
            // keyword "iron".
            for (String s : smeltables) {
                int avail = tasks.getInventory().countByKeyword(s.replace("raw_", ""));
                if (avail > 0) { inputItem = s; count = avail; break; }
            }
            if (inputItem == null) {
                // No smeltable items — just tell the player
                showSpeech("I don't have anything to smelt!", mc);
                return;
            }
            debugLogChat("SMELT: 'smelt everything/all/ores' — found " + count + "x " + inputItem);
        }
        // "glass" with "sand" → smelt sand
        else if (lower.contains("glass") && lower.contains("sand")) {
            inputItem = "sand";
        }
        else if (lower.contains("ancient debris") || lower.contains("netherite")) inputItem = "ancient_debris";
        else if (lower.contains("iron")) inputItem = "raw_iron";
        else if (lower.contains("gold")) inputItem = "raw_gold";
        else if (lower.contains("copper")) inputItem = "raw_copper";
        else if (lower.contains("sand")) inputItem = "sand";
        else if (lower.contains("cobble")) inputItem = "cobblestone";
        else if (lower.contains("clay")) inputItem = "clay_ball";
        else if (lower.contains("cactus")) inputItem = "cactus";
        else if (lower.contains("kelp")) inputItem = "kelp";
        // "campfire" = cook food, not craft a campfire block
        else if (lower.contains("campfire")) {
            // Pick first raw food from inventory
            String[] rawFoods = {"raw_beef", "raw_porkchop", "raw_chicken", "raw_mutton",
                "raw_rabbit", "raw_salmon", "raw_cod", "potato"};
            // The campfire wording cooks the first raw food held; any food named in the text is
            // not used.
            for (String food : rawFoods) {
                if (tasks.getInventory().countByKeyword(food.replace("raw_", "")) > 0) {
                    inputItem = food;
                    break;
                }
            }
            if (inputItem == null) {
                showSpeech("I don't have any food to cook! I can cook on a furnace — give me some raw food.", mc);
                return;
            }
            debugLogChat("SMELT: 'campfire' detected — cooking " + inputItem + " on furnace instead");
        }
        // Any food-like phrase picks the first available raw food from inventory.
        else if (lower.contains("food") || lower.contains("meat") || lower.contains("beef")
                || lower.contains("pork") || lower.contains("chicken") || lower.contains("mutton")
                || lower.contains("rabbit") || lower.contains("fish") || lower.contains("salmon")
                || lower.contains("cod") || lower.contains("potato")) {
            String[] rawFoods = {"raw_beef", "raw_porkchop", "raw_chicken", "raw_mutton",
                "raw_rabbit", "raw_salmon", "raw_cod", "potato"};
            for (String food : rawFoods) {
                if (tasks.getInventory().countByKeyword(food.replace("raw_", "")) > 0) {
                    inputItem = food;
                    break;
                }
            }
            // Falls back to raw_beef when no food is held; the stock check below then reports it
            // missing.
            if (inputItem == null) inputItem = "raw_beef";  // default if nothing in inventory
        } else {
            // Strip ALL command/filler words, keep only the item name
            String cleaned = lower.replaceAll("(smelt|cook|use furnace|the|my|me |please|nova|some|a |an |from |make |raw |on |in |uh |cant? |you )", "").trim();
            // The cleaned name is rejected if it exceeds 20 characters or has more than 2
            // underscores. inputItem then stays null and the player is asked what to smelt.
            cleaned = cleaned.replaceAll("^\\d+\\s*", "").trim().replace(" ", "_");
            // Only use cleaned name if it looks like a real item (not garbage)
            if (!cleaned.isEmpty() && cleaned.length() <= 20 && cleaned.chars().filter(c -> c == '_').count() <= 2) {
                inputItem = cleaned;
            }
        }

        if (inputItem == null) {
            showSpeech("What should I smelt?", mc);
            return;
        }

        // Charcoal is a smelt output, not an input — smelt a log instead.
        if (inputItem.equals("charcoal")) {
            debugLogChat("SMELT_REDIRECT: 'charcoal' is an output, not input — redirecting to smelt log");
            // "log" is matched by keyword, so any log type counts.
            inputItem = "log";
        }

        // Check if we have the item
        int available = tasks.getInventory().countByKeyword(inputItem.replace("raw_", ""));
        if (available <= 0) {
            // Wood/log requests can be satisfied by chopping trees
            boolean isWoodItem = inputItem.contains("log") || inputItem.equals("wood");
            lastFailedCraftItem = inputItem;
            lastMissingMaterials = "8 more " + inputItem.replace("_", " ");

            if (isWoodItem) {
                // Save "log" (not "log_ore") so a retry finds the right item
                bridge.saveContext("mine", "log", 8);
                debugLogChat("SMELT: No logs — auto-triggering tree chop (Bug #8 fix, was saving 'log_ore')");
                ctx.stopAllTasks();
                // Switch to MINING mode to chop trees
                tasks.getMiningSystem().setMineWood(true);
                // Mining mode is set on both the task executor and the companion, with wood mining
                // limited to 2 trees.
                tasks.getMiningSystem().setTreeLimit(2);
                tasks.setMode(BehaviorMode.MINING);
                if (companion != null) companion.setMode(BehaviorMode.MINING);
                showSpeech("I need logs to smelt! Chopping some trees first, then I'll smelt!", mc);
            } else {
                // Ore/mineral — save context for mining
                String oreName = inputItem.replace("raw_", "") + "_ore";
                // Example: raw_gold becomes gold_ore, saved with a count of 8.
                bridge.saveContext("mine", oreName, 8);
                debugLogChat("SMELT: No " + inputItem + " — saved context for auto-gather: " + oreName);
                showSpeech("I don't have any " + inputItem.replace("_", " ") + " to smelt! Tell me to go get some.", mc);
            }
            return;
        }

        // Can't smelt more than you have
        if (count > available) count = available;

        // === STATION PRIORITY STACK ===
        // campfire (food) → furnace → craft campfire (food) → craft furnace
        WorldMemory mem = WorldMemory.getInstance();
        class_2338 furnace = mem.findNearestWorkstation("furnace", companion.method_24515());
        class_2338 campfire = null;

        // Discard the remembered furnace if it's >20 blocks away or no longer exists
        if (furnace != null) {
            // A remembered furnace is dropped beyond 20 blocks or when verification fails; the
            // scan below may then find another.
            double furnaceDist = Math.sqrt(companion.method_24515().method_10262(furnace));
            if (furnaceDist > 20 || !tasks.verifyFurnace(mc.field_1687, furnace)) {
                furnace = null;
            }
        }

        // Scan near Nova, and also near the player if the player is more than 5 blocks from Nova
        class_2338[] scanCenters;
        // method_10262 gives a squared distance (the furnace check takes its square root), so 25.0
        // means the player is more than 5 blocks from Nova.
        if (mc.field_1724 != null && companion.method_24515().method_10262(mc.field_1724.method_24515()) > 25.0) {
            scanCenters = new class_2338[]{companion.method_24515(), mc.field_1724.method_24515()};
        } else {
            scanCenters = new class_2338[]{companion.method_24515()};
        }
        outer:
        for (class_2338 scanCenter : scanCenters) {
        // Scan for furnace (20 rad) and campfire (20 rad)
        for (int x = -20; x <= 20; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -20; z <= 20; z++) {
                    // Each center scans 41 × 9 × 41 = 15,129 positions. The loop stops early only
                    // once both a furnace and a campfire are known. A furnace from memory counts
                    // toward that, so the scan then runs until a campfire turns up or the area
                    // ends.
                    class_2338 p = scanCenter.method_10069(x, y, z);
                    class_2248 b = mc.field_1687.method_8320(p).method_26204();
                    if (furnace == null && (b == class_2246.field_10181 || b == class_2246.field_16333 || b == class_2246.field_16334)) {
                        furnace = p;
                        // A scanned furnace is remembered for later calls.
                        mem.rememberWorkstation("furnace", p);
                    }
                    if (campfire == null && (b == class_2246.field_17350 || b == class_2246.field_23860)) {
                        campfire = p;
                    }
                    if (furnace != null && campfire != null) break outer;
                }
            }
        }
        } // end scanCenters for-loop

        // Priority 1: Campfire for food
        boolean isFood = inputItem.contains("beef") || inputItem.contains("pork") || inputItem.contains("chicken")
            || inputItem.contains("mutton") || inputItem.contains("rabbit") || inputItem.contains("salmon")
            || inputItem.contains("cod") || inputItem.contains("potato") || inputItem.contains("kelp");
        // Campfires are used only for food. Non-food items go to a furnace or to station crafting
        // even when a campfire is near.
        if (campfire != null && isFood) {
            // At most 4 are cooked; the rest are left for a later command.
            int campfireActual = Math.min(count, 4);  // Campfire holds 4 slots
            NovaLogger.debugLog("SMELT: Found campfire at " + campfire.method_23854() + " — cooking " + inputItem + " on campfire");
            tasks.getSmeltingSystem().startCampfireCook(campfire, inputItem, campfireActual);
            showSpeech("Cooking " + campfireActual + "x " + inputItem.replace("_", " ") + " on the campfire! (~30s)", mc);
            return;
        }

        // Priority 2: Furnace
        if (furnace != null) {
            // Fuel is checked only on this path.
            int fuelTotal = tasks.getInventory().countFuel();
            if (fuelTotal <= 0) {
                showSpeech("I need fuel (coal, charcoal, logs, or planks) to smelt!", mc);
                return;
            }
            tasks.getSmeltingSystem().startSmelt(furnace, inputItem, count, waitForResult);
            // A rough estimate of 10 s per item, used only for the message.
            int smeltTime = count * 10;
            showSpeech("Smelting " + count + "x " + inputItem.replace("_", " ") + "! (~" + smeltTime + "s)", mc);
            return;
        }

        // Priority 3: Craft a station — check materials first
        boolean hasCobble = tasks.getInventory().countByKeyword("cobblestone") >= 8;
        boolean hasFurnaceItem = tasks.getInventory().countByKeyword("furnace") > 0;
        int sticks = tasks.getInventory().countByKeyword("stick");
        int logs = tasks.getInventory().countByKeyword("log");
        boolean hasCoal = tasks.getInventory().countByKeyword("coal") >= 1
            || tasks.getInventory().countByKeyword("charcoal") >= 1;
        // A campfire needs sticks (or a log to make them), coal, and logs
        boolean canGetSticks = sticks >= 3 || logs >= 1;
        // Example: 2 logs, 3 sticks and 1 coal qualify. So do 3 logs and 1 coal with no sticks,
        // because a log can supply the sticks.
        boolean canCraftCampfire = canGetSticks && hasCoal && (logs >= 3 || (logs >= 2 && sticks >= 3));
        if (isFood && canCraftCampfire) {
            NovaLogger.debugLog("SMELT: No station — crafting campfire for food");
            tasks.getSmeltingSystem().startCampfireCookPipeline(inputItem, count);
            showSpeech("No campfire nearby! I'll make one and cook your " + inputItem.replace("_", " ") + "!", mc);
        } else if (!hasCobble && !hasFurnaceItem) {
            // No cobblestone and no furnace item
            if (canCraftCampfire) {
                NovaLogger.debugLog("SMELT: No station — crafting campfire (no cobble for furnace)");
                if (isFood) {
                    tasks.getSmeltingSystem().startCampfireCookPipeline(inputItem, count);
                    showSpeech("I'll craft a campfire and cook your " + inputItem.replace("_", " ") + "!", mc);
                } else {
                    // Non-food items with campfire materials but no cobblestone or furnace item
                    // get a request for cobblestone instead.
                    showSpeech("I need a furnace to smelt " + inputItem.replace("_", " ") + " — give me 8 cobblestone!", mc);
                }
            } else {
                showSpeech("I need a furnace or campfire to cook! Give me 8 cobblestone or 3 sticks + 1 coal + 3 logs.", mc);
            }
        } else {
            // Reached when 8 cobblestone or a furnace item is held and the food-campfire branch
            // did not apply.
            NovaLogger.debugLog("SMELT: No station — crafting furnace");
            // Obtain a furnace first, then smelt
            tasks.getSmeltingSystem().startSmeltPipeline(inputItem, count, waitForResult);
            showSpeech("No furnace! I'll make one and then cook your " + inputItem.replace("_", " ") + "!", mc);
        }
    }

    // ======================================================
    // WHAT CAN I CRAFT COMMAND
    // ======================================================

    public void handleWhatCanICraftCommand(class_310 mc) {
        // Needs mc.field_1724. Only the fixed list below is checked, one batch each, so items
        // outside it never appear.
        if (mc.field_1724 == null) return;
        NovaLogger.debugLog("WHAT_CRAFT_CMD");
        String cName = PriviZaClient.cfg().companionName;
        List<String> craftable = new ArrayList<>();
        try {
            String[] allRecipes = {
                "stick", "oak_planks", "spruce_planks", "birch_planks", "jungle_planks",
                "acacia_planks", "dark_oak_planks", "pale_oak_planks", "cherry_planks", "mangrove_planks",
                "torch", "crafting_table", "furnace", "chest", "ladder",
                "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "diamond_pickaxe",
                "wooden_sword", "stone_sword", "iron_sword", "diamond_sword",
                "wooden_axe", "stone_axe", "iron_axe",
                "wooden_shovel", "stone_shovel", "iron_shovel",
                "bucket", "rail", "boat", "bread", "paper", "book", "bookshelf", "shield"
            };
            for (String name : allRecipes) {
                CraftingRecipes.CraftRecipe recipe = TaskExecutor.findRecipe(name);
                if (recipe != null && tasks.hasIngredientsFor(recipe, 1)) {
                    // Shows the output count of one batch.
                    craftable.add(recipe.outputCount + "x " + recipe.outputItem.replace("_", " "));
                }
            }
        } catch (Exception e) {
            // An exception stops the scan, but entries found before it are still shown.
            NovaLogger.debugLog("CRAFT_LIST: Error scanning recipes — " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        if (craftable.isEmpty()) {
            showSpeech("I can't craft anything with what I have right now.", mc);
            return;
        }
        HudMessageManager.addHudMessages(cName + ": I can craft:", craftable);
        showSpeech("Found " + craftable.size() + " things I can make!", mc);
    }

    // ======================================================
    // MATERIAL LISTS
    // ======================================================

    // Furnace outputs — should be SMELTED, not crafted
    private static final Set<String> SMELT_ONLY_ITEMS = Set.of(
        "glass", "glass_pane",
        "stone", "smooth_stone", "smooth_sandstone", "smooth_red_sandstone",
        "smooth_quartz", "smooth_basalt",
        "cracked_stone_bricks", "cracked_nether_bricks",
        "cracked_polished_blackstone_bricks", "cracked_deepslate_bricks", "cracked_deepslate_tiles",
        "brick", "nether_brick",
        "terracotta", "charcoal",
        "glazed_terracotta",  // smelt only
        "iron_ingot", "gold_ingot", "copper_ingot",
        "netherite_scrap",  // technically smelt from debris
        "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton",
        "cooked_rabbit", "cooked_cod", "cooked_salmon", "baked_potato", "dried_kelp"
    );

    /**
     * The lookup ignores case, and null is never smelt-only. This is checked before
     * isMineOnlyBlock, so a name in both sets is smelted. Set.of throws IllegalArgumentException
     * on a duplicate entry when the class loads.
     */
    private boolean isSmeltOnlyItem(String itemName) {
        if (itemName == null) return false;
        return SMELT_ONLY_ITEMS.contains(itemName.toLowerCase());
    }

    // Base blocks — should be MINED, not crafted
    private static final Set<String> MINE_ONLY_BLOCKS = Set.of(
        "tuff", "calcite", "deepslate", "andesite", "diorite", "granite",
        "basalt", "blackstone",
        "cobblestone", "cobbled_deepslate",
        "gravel", "dirt", "grass_block", "coarse_dirt", "podzol",
        "mycelium", "rooted_dirt", "mud",
        "clay", "sand", "red_sand",
        "sandstone", "red_sandstone",
        "obsidian", "crying_obsidian", "end_stone",
        "netherrack", "soul_sand", "soul_soil", "magma_block",
        "ice", "packed_ice", "blue_ice", "snow", "snow_block", "powder_snow",
        "moss_block", "amethyst_block", "budding_amethyst",
        "amethyst_cluster", "dripstone_block", "pointed_dripstone"
    );

    /**
     * The lookup ignores case, and null is never mine-only. MINE_ONLY_BLOCKS is also built with
     * Set.of, so a duplicate entry fails when the class loads.
     */
    private boolean isMineOnlyBlock(String itemName) {
        if (itemName == null) return false;
        return MINE_ONLY_BLOCKS.contains(itemName.toLowerCase());
    }
}
