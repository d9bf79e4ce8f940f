package com.priviza.companion;

import com.priviza.core.NovaLogger;
import com.priviza.tasks.TaskExecutor;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Item/Inventory Command Handler — manages give, bring, fetch, pickup and delivery logic.
 *
 * Fetch requests for food/projectile/drop items are routed to pickup mode
 * instead of the block-mining pipeline.
 */
public class ItemCommandHandler {

    /**
     * Items that are DROPS, not blocks, and cannot be mined. When the user says
     * "fetch an apple", we route to pickup mode rather than block mining.
     *
     * This set covers food items, projectiles, and common mob drops.
     * The check is "contains" (not exact match), so "apple" also matches
     * "golden_apple" and "enchanted_golden_apple".
     */
    private static final Set<String> NON_MINEABLE_ITEMS = Set.of(
        "apple", "apples", "golden_apple", "enchanted_golden_apple",
        "arrow", "arrows", "spectral_arrow", "tipped_arrow",
        "bone", "bones", "bone_meal",
        "ender_pearl", "ender_pearls", "eye_of_ender",
        "rotten_flesh", "rotten flesh",
        "string", "strings",
        "gunpowder", "spider_eye", "spider eye",
        "fermented_spider_eye", "slime_ball", "slime ball", "slimeball",
        "blaze_rod", "blaze rod", "blaze_powder",
        "ghast_tear", "ghast tear",
        "gold_nugget", "gold nugget", "gold_nuggets",
        "iron_nugget", "iron nugget", "iron_nuggets",
        "leather", "rabbit_hide",
        "feather", "feathers", "egg", "eggs",
        "ink_sac", "ink sac", "glow_ink_sac",
        "phantom_membrane", "phantom membrane",
        "nether_star", "nether star",
        "trident",
        "totem_of_undying", "totem",
        "prismarine_shard", "prismarine_crystals",
        "shulker_shell", "shulker shell",
        "dragon_breath",
        "rabbit_foot", "rabbit foot",
        "magma_cream", "magma cream",
        "breeze_rod", "breeze rod",
        "stick", "sticks", "bowl", "bowls",
        "flint", "charcoal",
        "experience_bottle"
    );
    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    private final Runnable saveInventoryCallback;
    private final ContextTracker context;
    private final Function<String, String> resolveBlockName;
    private final Function<String, String> resolveMineable;
    private final Function<String, Boolean> isKnownBlock;
    private final Function<String, Integer> parseNumber;
    private final com.priviza.ai.AIBrain brain;
    private final Supplier<CraftCommandHandler> craftHandlerSupplier;
    private final JobQueueBridge jq;

    /**
     * Callbacks into the owner of the job and memory queues; this handler holds no queue of its
     * own. The memory list is cleared and added to directly, so it must be mutable; the fetch path
     * tolerates an unmodifiable job list.
     */
    public record JobQueueBridge(Runnable startNextJob,
                                  Consumer<net.minecraft.class_310> onCurrentJobDone,
                                  Consumer<net.minecraft.class_310> executeNextMemoryStep,
                                  Supplier<List<com.priviza.companion.JobQueue.Job>> jobQueue,
                                  Consumer<Boolean> jobActive,
                                  Supplier<List<MemoryQueueManager.MemoryStep>> memoryQueue,
                                  Consumer<Boolean> memoryProcessing) {}

    // Delivery state
    private boolean deliveringToPlayer = false;
    /**
     * Zero means no limit: tickDelivery then gives every matching item.
     */
    private int deliveryCount = 0;
    /**
     * Raw command text, resolved to a block name again at delivery time.
     */
    private String lastDeliveryRequest = null;
    /**
     * Ticks left before delivery resumes; counted down by tickDelivery.
     */
    private int cooldownDelivery = 0;
    public ItemCommandHandler(CommandHandlerContext ctx, Runnable saveInventoryCallback,
            ContextTracker context,
            Function<String, String> resolveBlockName, Function<String, String> resolveMineable,
            Function<String, Boolean> isKnownBlock, Function<String, Integer> parseNumber,
            com.priviza.ai.AIBrain brain,
            Supplier<CraftCommandHandler> craftHandlerSupplier,
            JobQueueBridge jq) {
        this.ctx = ctx;
        this.tasks = ctx.tasks();
        this.saveInventoryCallback = saveInventoryCallback;
        this.context = context;
        this.resolveBlockName = resolveBlockName;
        this.resolveMineable = resolveMineable;
        this.isKnownBlock = isKnownBlock;
        this.parseNumber = parseNumber;
        this.brain = brain;
        this.craftHandlerSupplier = craftHandlerSupplier;
        this.jq = jq;
    }
    // ─── Delivery State Accessors ───────────────────────────────────────

    public boolean isDeliveringToPlayer() { return deliveringToPlayer; }
    public void setDeliveringToPlayer(boolean v) { this.deliveringToPlayer = v; }
    public int getDeliveryCount() { return deliveryCount; }
    public void setDeliveryCount(int v) { this.deliveryCount = v; }
    public String getLastDeliveryRequest() { return lastDeliveryRequest; }
    public void setLastDeliveryRequest(String v) { this.lastDeliveryRequest = v; }
    public int getCooldownDelivery() { return cooldownDelivery; }
    public void setCooldownDelivery(int v) { this.cooldownDelivery = v; }

    public void resetDeliveryState() {
        deliveringToPlayer = false;
        deliveryCount = 0;
        lastDeliveryRequest = null;
        cooldownDelivery = 0;
        // Also zeroes miningStartedTick, which turns off the delivery grace period.
        miningStartedTick = 0;
    }

    private void showSpeech(String text, net.minecraft.class_310 mc) { ctx.showSpeech(text, mc); }
    private void debugLogChat(String msg) { ctx.debugLogChat(msg); }

    // ─── NON_MINEABLE_ITEMS Helper ─────────────────────────────────────

    /**
     * Check if a lowercased command string contains any non-mineable item keyword.
     * @return The matching item key, or null if none found.
     */
    private String findNonMineableItem(String lower) {
        // Set.of has no fixed iteration order, so when the text contains several keys, which one
        // is returned is not fixed.
        for (String item : NON_MINEABLE_ITEMS) {
            if (lower.contains(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Route a non-mineable item fetch to pickup mode.
     * Sets up the delivery state and activates pickup mode for the given item.
     */
    private void routeToPickupMode(String itemName, String lower, int count,
            net.minecraft.class_310 mc) {
        // Current tasks are stopped before pickup mode is armed.
        ctx.stopAllTasks();

        String displayName = itemName.replace("_", " ");
        tasks.getItemCollectionSystem().setPickupMode(true);
        // Keys may use spaces or underscores; the filter always uses underscores, e.g. "spider
        // eye" becomes "spider_eye", while the spoken name uses spaces.
        tasks.getItemCollectionSystem().setPickupFilter(itemName.replace(" ", "_"));
        tasks.getItemCollectionSystem().setPickupModeStart(tasks.getGlobalTick());
        tasks.setMode(BehaviorMode.FOLLOWING);
        miningStartedTick = tasks.getGlobalTick();
        deliveringToPlayer = true;
        // Zero keeps the delivery unlimited.
        deliveryCount = (count > 0) ? count : 0;
        lastDeliveryRequest = lower;
        NovaLogger.debugLog("FETCH_NON_MINEABLE: '" + itemName + "' is a drop item, not a block — activating pickup mode");
        showSpeech("I can't mine " + displayName + " — that's a dropped item! I'll look around and pick some up.", mc);
        // Pickup does not use the job queue, so the active flag set by the fetch handler is
        // released here.
        jq.jobActive().accept(false);
    }

    // ─── handleGiveCommand ─────────────────────────────────────────────

    public void handleGiveCommand(String lower, net.minecraft.class_310 mc) {
        // Equipment is checked before the empty-inventory test because tools are not part of the
        // carry inventory. Order matters: "pick" is tested before "axe", and the bow test skips
        // text with "arrow", so "bow and arrows" gives the arrows.
        String name = com.priviza.client.PriviZaClient.cfg().companionName;

        // Check for equipment first
        if (lower.contains("pickaxe") || lower.contains("pick")) {
            if (tasks.giveEquipmentToPlayer(mc, "pickaxe")) {
                showSpeech("Here's my pickaxe!", mc);
            } else {
                showSpeech("I don't have a pickaxe equipped.", mc);
            }
            return;
        }
        if (lower.contains("sword")) {
            if (tasks.giveEquipmentToPlayer(mc, "sword")) {
                showSpeech("Here's my sword!", mc);
            } else {
                showSpeech("I don't have a sword equipped.", mc);
            }
            return;
        }
        if (lower.contains("axe") && !lower.contains("pickaxe")) {
            if (tasks.giveEquipmentToPlayer(mc, "axe")) {
                showSpeech("Here's my axe!", mc);
            } else {
                showSpeech("I don't have an axe equipped.", mc);
            }
            return;
        }
        if (lower.contains("shovel") || lower.contains("spade")) {
            if (tasks.giveEquipmentToPlayer(mc, "shovel")) {
                showSpeech("Here's my shovel!", mc);
            } else {
                showSpeech("I don't have a shovel equipped.", mc);
            }
            return;
        }
        if (lower.contains("hoe")) {
            if (tasks.giveEquipmentToPlayer(mc, "hoe")) {
                showSpeech("Here's my hoe!", mc);
            } else {
                showSpeech("I don't have a hoe equipped.", mc);
            }
            return;
        }
        if (lower.contains("shield")) {
            if (tasks.giveEquipmentToPlayer(mc, "shield")) {
                showSpeech("Here's my shield!", mc);
            } else {
                showSpeech("I don't have a shield equipped.", mc);
            }
            return;
        }
        if (lower.contains("bow") && !lower.contains("arrow")) {
            if (tasks.giveEquipmentToPlayer(mc, "bow")) {
                showSpeech("Here's my bow!", mc);
            } else {
                showSpeech("I don't have a bow equipped.", mc);
            }
            return;
        }
        if (lower.contains("arrow")) {
            if (tasks.giveEquipmentToPlayer(mc, "arrows")) {
                showSpeech("Here are my arrows!", mc);
            } else {
                showSpeech("I don't have any arrows.", mc);
            }
            return;
        }

        // Last-crafted-item resolution — check if user is
        // referencing a recently crafted item (e.g. "give me the stick you just crafted")
        CraftCommandHandler craftHandler = craftHandlerSupplier.get();
        // Requires "the" before the exact stored name, e.g. "give me the stick" after crafting
        // "stick"; a match gives every matching item, ignoring any number in the text.
        if (craftHandler.getLastCraftedItemName() != null
                && lower.contains("the " + craftHandler.getLastCraftedItemName())) {
            int transferred = tasks.giveItemsByKeyword(mc, craftHandler.getLastCraftedItemName(), Integer.MAX_VALUE);
            if (transferred > 0) {
                showSpeech("Here's the " + craftHandler.getLastCraftedItemName().replace("_", " ") + " I just crafted!", mc);
                saveInventoryCallback.run();
            } else {
                showSpeech("I don't have that in my carry inventory.", mc);
            }
            return;
        }

        // Check carry inventory
        if (tasks.getInventory().isEmpty()) {
            showSpeech("My carry inventory is empty! I'm keeping my tools though.", mc);
            return;
        }

        int transferred = 0;

        // Parse quantity from command (e.g. "give me 8 torches" → 8)
        int requestedCount = parseNumber.apply(lower);

        // What does the player want?
        if (lower.contains("wood") || lower.contains("log")) {
            // A requestedCount of zero or less becomes Integer.MAX_VALUE, giving everything that
            // matches. If no "log" items were given, "wood" is tried next.
            transferred = tasks.giveItemsByKeyword(mc, "log", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
            if (transferred == 0) transferred = tasks.giveItemsByKeyword(mc, "wood", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("stone") || lower.contains("cobble")) {
            // Cobblestone comes first; plain "stone" is tried only when no cobblestone was given.
            transferred = tasks.giveItemsByKeyword(mc, "cobblestone", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
            if (transferred == 0) transferred = tasks.giveItemsByKeyword(mc, "stone", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("coal")) {
            transferred = tasks.giveItemsByKeyword(mc, "coal", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("iron")) {
            transferred = tasks.giveItemsByKeyword(mc, "iron", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("diamond")) {
            transferred = tasks.giveItemsByKeyword(mc, "diamond", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("sand")) {
            transferred = tasks.giveItemsByKeyword(mc, "sand", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("dirt")) {
            transferred = tasks.giveItemsByKeyword(mc, "dirt", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("gravel")) {
            transferred = tasks.giveItemsByKeyword(mc, "gravel", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("seed")) {
            transferred = tasks.giveItemsByKeyword(mc, "seed", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("flower")) {
            transferred = tasks.giveItemsByKeyword(mc, "flower", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("sugar") || lower.contains("cane")) {
            transferred = tasks.giveItemsByKeyword(mc, "sugar_cane", requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        } else if (lower.contains("food") || lower.contains("eat")) {
            int max = (requestedCount > 0) ? requestedCount : Integer.MAX_VALUE;
            CompanionInventory inv = tasks.getInventory();
            // Each call asks only for what is still owed: a request for 5 where the first food
            // stack yields 3 leaves max - transferred = 2 for the next. The loop ends once max is
            // reached.
            for (int i = 0; i < inv.size() && transferred < max; i++) {
                net.minecraft.class_1799 s = inv.getStack(i);
                if (!s.method_7960() && CompanionInventory.isFoodItem(CompanionInventory.itemName(s))) {
                    // Strips the namespace so the item name works as a keyword.
                    String keyword = CompanionInventory.itemName(s).replace("minecraft:", "");
                    transferred += tasks.giveItemsByKeyword(mc, keyword, max - transferred);
                }
            }
        } else if (lower.contains("all") || lower.contains("everything") || lower.contains("inventory")) {
            // Reached only when no earlier material word matched, so "give me all the coal" gives
            // coal, not everything.
            transferred = tasks.giveAllItemsRaw(mc);
        } else {
            // Try to give whatever matches
            String blockName = resolveBlockName.apply(lower);
            transferred = tasks.giveItemsByKeyword(mc, blockName, requestedCount > 0 ? requestedCount : Integer.MAX_VALUE);
        }

        if (transferred > 0) {
            showSpeech("Here you go! Gave you " + transferred + " items!", mc);
            saveInventoryCallback.run();
        } else {
            showSpeech("I don't have that in my carry inventory.", mc);
        }
    }

    // ─── handleFetchCommand ────────────────────────────────────────────

    public void handleFetchCommand(String lower, net.minecraft.class_310 mc) {
        // Outer catch-all so no fetch exception goes without a reply.
        try {
        // Strip conversational prefixes before parsing the command.
        // Only strip when followed by a space or comma to avoid stripping from item names.
        String[] fetchStripPrefixes = {"first", "please", "then", "now", "also", "just", "quickly", "next",
            "second", "secondly", "after that", "afterwards", "okay", "ok", "so", "alright", "right", "hey", "nova"};
        // Only the first matching prefix is removed, then the loop stops. For example "ok, get
        // wood" becomes ", get wood" after substring and trim, and the regex leaves "get wood";
        // "ok, then get wood" keeps its "then".
        for (String prefix : fetchStripPrefixes) {
            if (lower.startsWith(prefix + " ") || lower.startsWith(prefix + ", ")) {
                lower = lower.substring(prefix.length()).trim();
                // Also strip leading comma/space after the prefix
                if (lower.startsWith(",") || lower.startsWith(" ")) lower = lower.replaceFirst("^[,\\s]+", "");
                break;
            }
        }

        // Parse quantity once for all fetch operations
        int count = parseNumber.apply(lower);
        // Zero means no quantity was given; a deliveryCount of zero later lets tickDelivery hand
        // over every matching item.
        if (count <= 0) count = 0;
        NovaLogger.debugLog("FETCH_CMD: '" + lower + "' count=" + count);

        // Clear any existing job queue and set up multi-step fetch
        List<com.priviza.companion.JobQueue.Job> jobQueue = jq.jobQueue().get();
        try {  // jobQueue may be unmodifiable
            jobQueue.clear();
        } catch (UnsupportedOperationException e) {
            // If jobQueue() returns an unmodifiable view, we can't clear it; continue without clearing.
            NovaLogger.debugLog("FETCH_CMD: jobQueue.clear() failed (unmodifiable) — skipping");
        }
        // Set before branching; every branch except wood clears it again, since only the wood
        // branch queues jobs. The wood branch also leaves the delivering flag alone and relies on
        // its DELIVER job.
        jq.jobActive().accept(true);

        // Determine what to fetch and build job queue
        if (lower.contains("wood") || lower.contains("tree") || lower.contains("log") || lower.contains("lumber")) {
            // Wood fetch: CHOP_WOOD job followed by a DELIVER job.
            // resolveWoodType() returns "oak_log" as default for ambiguous commands like "fetch wood",
            // so only pre-filter by type if the user explicitly names a wood species (oak, birch, etc.).
            String fetchLogType = CommandUtils.resolveWoodType(lower);
            // resolveWoodType answers "oak_log" both for oak and for no species, so oak counts as
            // explicit only when the text says "oak". For example "fetch birch logs" gives
            // "birch_log" and the label "birch", while "fetch wood" ends with a null type, meaning
            // any log.
            boolean hasExplicitWood = !fetchLogType.equals("oak_log") || lower.contains("oak");
            String fetchWoodName = hasExplicitWood ? fetchLogType.replace("_log", "").replace("_", " ") : null;
            if (!hasExplicitWood) fetchLogType = null;  // null = any wood
            if (fetchLogType != null) {
                tasks.getMiningSystem().setTargetLogType(fetchLogType);
            }
            context.saveContext("chop", fetchLogType != null ? fetchLogType : "log", count);
            lastDeliveryRequest = "wood";  // tickDelivery resolves this; "logs" or "oak logs" would resolve to null
            // A count of zero is passed to the chop job as it is; the DELIVER job follows with no
            // count.
            jobQueue.add(new com.priviza.companion.JobQueue.Job(com.priviza.companion.JobQueue.JobType.CHOP_WOOD, count > 0 ? count : 0, "blocks"));
            jobQueue.add(new com.priviza.companion.JobQueue.Job(com.priviza.companion.JobQueue.JobType.DELIVER, 0, null));
            String woodLabel = fetchWoodName != null ? fetchWoodName + " wood" : "wood";
            showSpeech("On it! Getting " + (count > 0 ? count + " " + woodLabel : woodLabel) + "!", mc);
            jq.startNextJob().run();
        } else if (findNonMineableItem(lower) == null &&
                   (lower.contains("coal") || lower.contains("iron") || lower.contains("diamond") ||
                   lower.contains("gold") || lower.contains("copper") || lower.matches("(?s).*\\bores?\\b.*") ||
                   lower.contains("sculk") || lower.contains("skull"))) {
            // Ore/sculk fetch: Go underground and mine multiple blocks
            String type = lower.contains("coal") ? "coal" :
                         lower.contains("iron") ? "iron" :
                         lower.contains("diamond") ? "diamond" :
                         lower.contains("gold") ? "gold" :
                         lower.contains("copper") ? "copper" :
                         (lower.contains("sculk") || lower.contains("skull")) ? "sculk" :
                         "ore";
            // Only named metals gain "_ore", e.g. "iron" gives "iron_ore"; "sculk" and the generic
            // "ore" pass as they are. The ternary order picks the type, so "coal and iron" means
            // coal.
            String oreName = type.equals("ore") ? "ore" : type.equals("sculk") ? "sculk" : type + "_ore";
            NovaLogger.debugLog("FETCH_ORE: type='" + type + "' oreName='" + oreName + "' count=" + count);
            ctx.stopAllTasks();
            context.saveContext("mine", oreName, 0);
            tasks.mineBlocksByName(oreName, count > 0 ? count : 0);
            tasks.setMode(BehaviorMode.MINING);
            deliveringToPlayer = true;
            deliveryCount = (count > 0 ? count : 0);
            lastDeliveryRequest = lower;
            miningStartedTick = tasks.getGlobalTick();
            showSpeech("On it! Finding " + (type.equals("ore") ? "ore" : type + " ore") + "!", mc);
            jq.jobActive().accept(false);
        } else if (lower.contains("wool")) {
            // Check carried inventory first
            int haveWool = tasks.countInventoryByKeyword("wool");
            // Enough means any wool when no count was given, or at least the count; holding 3 of 5
            // requested goes on to the chest.
            if (haveWool > 0 && (count <= 0 || haveWool >= count)) {
                // Already have enough wool — skip chest/shearing entirely
                showSpeech("I already have " + haveWool + " wool!", mc);
                deliveringToPlayer = true;
                deliveryCount = (count > 0) ? count : 0;
                lastDeliveryRequest = lower;
                jq.jobActive().accept(false);
                return;
            }
            // Try chest next
            boolean submitted = tasks.withdrawFromChest(mc, "wool", "Got wool from the chest!", null);
            // The delivering flag lets tickDelivery hand over the withdrawn wool later.
            if (submitted) {
                deliveringToPlayer = true;
                deliveryCount = (count > 0) ? count : 0;
                lastDeliveryRequest = lower;
                jq.jobActive().accept(false);
            } else {
                // No wool in inventory or chest — go find and shear sheep
                debugLogChat("FETCH_WOOL: No wool in inventory or chests — starting sheep shearing");
                ctx.stopAllTasks();
                tasks.getAnimalFarmingSystem().startAnimalFarming(mc, "shear", "sheep");
                tasks.setMode(BehaviorMode.FARMING);
                deliveringToPlayer = true;
                deliveryCount = (count > 0) ? count : 0;
                lastDeliveryRequest = lower;
                showSpeech("No wool in chests — I'll shear some sheep!", mc);
                jq.jobActive().accept(false);
            }
        } else {
            // Generic fetch - determine what block/item to mine.
            // Check if the item is non-mineable (food, projectile, drop)
            // BEFORE routing to the block-mining pipeline. If it is, go to pickup mode instead.
            String nonMineableMatch = findNonMineableItem(lower);
            if (nonMineableMatch != null) {
                routeToPickupMode(nonMineableMatch, lower, count, mc);
                return;
            }

            String blockName = resolveBlockName.apply(lower);
            // AI fallback for fetch: if the resolver returned an unknown block,
            // ask the AI what block to mine rather than mining the wrong thing.
            if (!isKnownBlock.apply(blockName)) {
                // count and lower are reassigned earlier in this method, so they are not
                // effectively final; these copies are what the callback may capture.
                int fCount = count; String fLower = lower;
                showSpeech("Let me figure out what you need...", mc);
                brain.resolveBlockNameGPT(lower, resolved -> {
                    // The reply is handled inside execute rather than directly in the callback, so
                    // task and delivery state below change only when that runnable runs, after
                    // this method has returned.
                    net.minecraft.class_310.method_1551().execute(() -> {
                        // A null reply falls back to the resolver's own unrecognised name, so
                        // mining is still attempted.
                        String finalName = resolved != null ? resolved : blockName;
                        String mineableName2 = resolveMineable.apply(finalName);
                        ctx.stopAllTasks();
                        context.saveContext("mine", mineableName2, 0);
                        tasks.mineBlocksByName(mineableName2, fCount > 0 ? fCount : 0);
                        com.priviza.companion.CompanionEntity comp = ctx.companion();
                        if (comp != null) comp.setMode(BehaviorMode.MINING);
                        deliveringToPlayer = true;
                        deliveryCount = fCount > 0 ? fCount : 0;
                        lastDeliveryRequest = fLower;
                        miningStartedTick = tasks.getGlobalTick();
                        showSpeech("On it! Getting " + (fCount > 0 ? fCount + " " : "") + finalName.replace("_", " ") + "!", mc);
                    });
                });
                // Cleared at once, before the resolved name arrives; the mining set up in the
                // callback does not go through the job queue.
                jq.jobActive().accept(false);
                return;
            }
            String mineableName = resolveMineable.apply(blockName);
            ctx.stopAllTasks();
            context.saveContext("mine", mineableName, 0);
            tasks.mineBlocksByName(mineableName, count > 0 ? count : 0);
            tasks.setMode(BehaviorMode.MINING);
            deliveringToPlayer = true;
            deliveryCount = (count > 0 ? count : 0);
            lastDeliveryRequest = lower;
            miningStartedTick = tasks.getGlobalTick();
            showSpeech("On it! Getting " + (count > 0 ? count + " " : "") + blockName.replace("_", " ") + "!", mc);
            jq.jobActive().accept(false);
        }
        } catch (Exception e) {
            // Catch-all — ensure the player always gets a reply.
            NovaLogger.debugLog("FETCH_CMD: Exception in handleFetchCommand: "
                + e.getClass().getSimpleName() + " — " + e.getMessage());
            // Clearing the active flag keeps a failed fetch from leaving the job queue marked
            // active after it was set above.
            showSpeech("I didn't quite understand what to fetch. Can you say that again?", mc);
            jq.jobActive().accept(false);
        }
    }

    public void handleBringTargetCommand(net.minecraft.class_310 mc) {
        // Overload without a named item
        handleBringTargetCommand(mc, null);
    }

    /**
     * @param namedItem optional plain-text item name extracted by the parser (e.g. "coal").
     *                  When the raycast doesn't hit a block, we fall back to mining the
     *                  named item directly rather than doing nothing.
     */
    public void handleBringTargetCommand(net.minecraft.class_310 mc, String namedItem) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        net.minecraft.class_239 hitResult = mc.field_1765;
        if (hitResult == null || hitResult.method_17783() != net.minecraft.class_239.class_240.field_1332) {
            // Raycast missed — player isn't looking at a block.
            // Fall back to mining the named item directly if provided.
            if (namedItem != null) {
                debugLogChat("BRING_TARGET: Raycast miss but named item '" + namedItem + "' — falling back to mining");
                // "get " is prepended so the resolver sees the name in command form, as it does
                // for fetch text.
                String blockName = resolveBlockName.apply("get " + namedItem);
                String mineableName = resolveMineable.apply(blockName);
                context.saveContext("mine", mineableName, 0);
                // Count zero here and deliveryCount zero below, so every matching item is handed
                // over.
                tasks.mineBlocksByName(mineableName, 0);
                tasks.setMode(BehaviorMode.MINING);
                deliveringToPlayer = true;
                deliveryCount = 0;
                lastDeliveryRequest = namedItem;
                showSpeech("Can't see it from here — I'll go find " + namedItem + "!", mc);
            } else {
                showSpeech("Look at what you want me to get!", mc);
            }
            return;
        }

        // Block hit
        net.minecraft.class_3965 blockHit = (net.minecraft.class_3965) hitResult;
        net.minecraft.class_2338 targetPos = blockHit.method_17777();
        net.minecraft.class_2248 targetBlock = mc.field_1687.method_8320(targetPos).method_26204();
        // Turns a toString such as "Block{minecraft:stone}" into "stone".
        String blockName = targetBlock.toString()
            .replace("Block{minecraft:", "")
            .replace("}", "");

        // Save context
        context.setLastMentionedItem(blockName);
        context.setLastMentionedTick(tasks.getGlobalTick());

        // Check if it's a log block
        if (tasks.getLogBlocks().contains(targetBlock)) {
            ctx.stopAllTasks();
            tasks.mineSpecificTree(targetPos, mc);
            tasks.setMode(BehaviorMode.MINING);
            deliveringToPlayer = true;
            lastDeliveryRequest = blockName;
            deliveryCount = 0;
            showSpeech("Getting that " + blockName + " tree for you!", mc);
        } else {
            // Mine the specific block
            ctx.stopAllTasks();
            tasks.getMiningSystem().mineSpecificBlock(targetPos);
            tasks.setMode(BehaviorMode.MINING);
            deliveringToPlayer = true;
            lastDeliveryRequest = blockName;
            deliveryCount = 1;
            showSpeech("Getting that " + blockName + " for you!", mc);
        }
    }

    // ─── handlePickupCommand ───────────────────────────────────────────

    public void handlePickupCommand(String lower, net.minecraft.class_310 mc) {
        // Reset any stale give-after-craft flag before pickup so it can't
        // misroute later commands.
        CraftCommandHandler craftHandler = craftHandlerSupplier.get();
        com.priviza.companion.CompanionEntity companion = ctx.companion();
        if (craftHandler.isPendingGiveAfterCraft()) {
            debugLogChat("CRAFT: Cleared stale craftHandler.isPendingGiveAfterCraft() on pickup command entry");
            craftHandler.setPendingGiveAfterCraft(false);
            craftHandler.setLastAttemptedCraftItem(null);
        }

        // "pick up all your craft stations / workstations / all your stuff"
        // → queue pickup steps for all common workstation types at once.
        boolean pickupAllWorkstations = (lower.contains("all") || lower.contains("everything") || lower.contains("all your")) &&
            (lower.contains("craft") || lower.contains("stuff") || lower.contains("placed") ||
             lower.contains("workstation") || lower.contains("station") || lower.contains("workshop") ||
             lower.contains("your stuff") || lower.contains("your things") || lower.contains("your blocks") ||
             lower.contains("put down") || lower.contains("set down"));
        // Needs both an "all" word and a word naming placed things; "pick up all the wood" does
        // not match and falls through.
        if (pickupAllWorkstations) {
            // Queue a PICKUP_BLOCK step for each common workstation type so nothing is missed.
            String[] wsBlocks = {"crafting_table", "furnace", "blast_furnace", "smoker"};
            List<MemoryQueueManager.MemoryStep> memoryQueue = jq.memoryQueue().get();
            // Replaces any pending memory steps; each workstation gets one step for a single
            // block.
            memoryQueue.clear();
            for (String wsBlock : wsBlocks) {
                memoryQueue.add(new CompanionManager.MemoryStep(
                    CompanionManager.StepType.PICKUP_BLOCK, wsBlock, 1, null));
            }
            debugLogChat("PICKUP_ALL: Queued " + wsBlocks.length +
                " workstation pickups (Bug #116)");
            showSpeech("Picking up all my crafting stations!", mc);
            jq.memoryProcessing().accept(true);
            jq.executeNextMemoryStep().accept(mc);
            return;
        }

        // VAGUE DEIXIS: "pick up that crafting table" — companion placed it earlier → find it
        String placedBlock = null;
        // Order matters: plain "furnace" excludes "blast" so "blast furnace" reaches its own
        // branch, and "chest" excludes the ender forms. "fire" counts only alongside a pick-up
        // verb.
        if (lower.contains("crafting table") || lower.contains("workbench")) {
            placedBlock = "crafting_table";
        } else if (lower.contains("furnace") && !lower.contains("blast")) {
            placedBlock = "furnace";
        } else if (lower.contains("blast furnace")) {
            placedBlock = "blast_furnace";
        } else if (lower.contains("smoker")) {
            placedBlock = "smoker";
        } else if (lower.contains("chest") && !lower.contains("enderchest") && !lower.contains("ender chest")) {
            placedBlock = "chest";
        } else if (lower.contains("ender chest") || lower.contains("enderchest")) {
            placedBlock = "ender_chest";
        } else if (lower.contains("barrel")) {
            placedBlock = "barrel";
        } else if (lower.contains("anvil")) {
            placedBlock = "anvil";
        } else if (lower.contains("enchanting table") || lower.contains("enchantment table")) {
            placedBlock = "enchanting_table";
        } else if (lower.contains("brewing stand") || lower.contains("brewer")) {
            placedBlock = "brewing_stand";
        } else if (lower.contains("bed")) {
            placedBlock = "bed";
        } else if (lower.contains("campfire") || (lower.contains("fire") && (lower.contains("pick up") || lower.contains("pack up") || lower.contains("collect") || lower.contains("grab")))) {
            placedBlock = "campfire";
        }

        // Placed blocks take precedence over drop collection, so "pick up the chest" breaks a
        // chest rather than collecting drops.
        if (placedBlock != null) {
            // Break the placed block, then collect its drop:
            //   1. allow breaking workstations
            //   2. mineBlocksByName()       → sets up MiningSystem state
            //   3. enablePickupMode(block)  → picks up the dropped item
            //   4. setMode(MINING)          → mode machine runs the mining task
            String blockNamePB = placedBlock;
            debugLogChat("PICKUP: Breaking placed block '" + blockNamePB + "' then collecting item");

            tasks.setAllowBreakWorkstation(true);
            // Suppress the mining-batch chat prompt — this is a pick-up-from-world operation.
            tasks.getMiningSystem().setSuppressMineBatchPrompt(true);
            // Step 2+3: find the placed block and arm pickup mode for its drop.
            tasks.mineBlocksByName(blockNamePB, 1);
            tasks.enablePickupMode(blockNamePB);
            // Step 4: put the mode machine into mining so breaking actually executes.
            tasks.setMode(BehaviorMode.MINING);
            showSpeech("Breaking and picking up the " + blockNamePB.replace("_", " ") + "!", mc);
            return;
        }

        // COLLECTION DEIXIS: "pick up all that wood/apples" — collect nearby drops (already broken)
        String filter = null;
        // First match wins, so "bow" is tested before "arrow" and "pickaxe" before "axe". Food
        // words leave the filter null, the same as no filter.
        if (lower.contains("bow")) filter = "bow";
        else if (lower.contains("arrow")) filter = "arrow";
        else if (lower.contains("sword")) filter = "sword";
        else if (lower.contains("pickaxe") || lower.contains("pick axe")) filter = "pickaxe";
        else if (lower.contains("axe") && !lower.contains("pickaxe")) filter = "axe";
        else if (lower.contains("shovel")) filter = "shovel";
        else if (lower.contains("hoe")) filter = "hoe";
        else if (lower.contains("shield")) filter = "shield";
        else if (lower.contains("wood") || lower.contains("log")) filter = "log";
        else if (lower.contains("sand")) filter = "sand";
        else if (lower.contains("dirt")) filter = "dirt";
        else if (lower.contains("iron")) filter = "iron";
        else if (lower.contains("diamond")) filter = "diamond";
        else if (lower.contains("coal")) filter = "coal";
        else if (lower.contains("food") || lower.contains("apple") || lower.contains("bread")) filter = null;

        tasks.enablePickupMode(filter);
        if (companion != null && mc.field_1724 != null) {
            double dist = companion.getPos().method_1022(CompanionEntity.entityPos(mc.field_1724));
            // More than 5 blocks away, the companion is placed at +1 x and +1 z from the player
            // instead of walking.
            if (dist > 5) {
                companion.method_5814(mc.field_1724.method_23317() + 1,
                             mc.field_1724.method_23318(),
                             mc.field_1724.method_23321() + 1);
            }
        }
        String what = filter != null ? filter : "items";
        showSpeech("Picking up " + what + "!", mc);
    }

    // ─── handleGiveToPlayer ────────────────────────────────────────────

    public void handleGiveToPlayer(String item, net.minecraft.class_310 mc) {
        com.priviza.companion.CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1724 == null) return;
        // Underscores become spaces so names like "iron_ingot" reach the keyword branches as plain
        // words. Returns without a reply when there is no companion or field_1724 is null.
        handleGiveCommand("give me " + item.replace("_", " "), mc);
    }

    // ─── Tick / Delivery Tracking ──────────────────────────────────────

    private long miningStartedTick = 0;  // global tick when mining started
    /**
     * Starts the 100-tick grace period in tickDelivery; a tick of zero means none was recorded.
     */
    public void onMiningStarted(long currentTick) {
        this.miningStartedTick = currentTick;
    }
    public void tickDelivery(net.minecraft.class_310 mc) {
        if (mc.field_1724 == null) return;
        com.priviza.companion.CompanionEntity companion = ctx.companion();
        if (!deliveringToPlayer || companion == null) return;

        // Safety: don't deliver while mining/fighting
        BehaviorMode currentMode = tasks.getCurrentMode();
        // No delivery happens while mining or fighting; a finished task only arms the cooldown,
        // which starts counting down once the mode changes.
        if (currentMode == BehaviorMode.MINING || currentMode == BehaviorMode.COMBAT) {
            if (tasks.didTaskComplete()) {
                tasks.clearTaskComplete();
                cooldownDelivery = 40; // 2 second cooldown
            }
            return;
        }

        // Grace period after mining starts before delivering.
        // 100 ticks = 5 seconds at 20 TPS.
        long currentTick = tasks.getGlobalTick();
        // A miningStartedTick of zero skips the grace period. It is set only by the mining and
        // pickup fetch paths and onMiningStarted, and cleared by resetDeliveryState.
        if (miningStartedTick > 0 && currentTick - miningStartedTick < 100) {
            return;
        }

        // Wait out the delivery cooldown while picking up items
        if (cooldownDelivery > 0) {
            // Decremented once per call, so 40 calls pass before delivery resumes.
            cooldownDelivery--;
            companion.setStatusText("Picking up items...");
            return;
        }

        // Task complete — deliver items
        tasks.deliverToPlayer(mc, companion);

        // Check if we're close to player to complete delivery
        double distToPlayer = CompanionEntity.entityPos(mc.field_1724).method_1022(companion.getPos());
        // deliverToPlayer runs on every call until the companion is within 4 blocks; only then are
        // items handed over and the delivery state cleared.
        if (distToPlayer < 4) {
            NovaLogger.debugLog("DELIVERY: close to player, delivering. lastRequest='" + lastDeliveryRequest + "' deliveryCount=" + deliveryCount);
            // Move the companion right next to the player before handing over items.
            if (distToPlayer > 2) {
                net.minecraft.class_243 pp = CompanionEntity.entityPos(mc.field_1724);
                companion.method_5814(pp.field_1352 + 1, pp.field_1351, pp.field_1350 + 1);
            }
            int given = 0;
            String blockName = null;
            if (lastDeliveryRequest != null) {
                blockName = resolveBlockName.apply(lastDeliveryRequest);
                // A pickup request names a dropped item, which no block name resolves to.
                if (blockName == null) blockName = findNonMineableItem(lastDeliveryRequest).replace(" ", "_");
                // A deliveryCount of zero hands over all matches. The keyword comes from resolving
                // the saved request text again, such as the original fetch sentence.
                int max = (deliveryCount > 0) ? deliveryCount : Integer.MAX_VALUE;
                NovaLogger.debugLog("DELIVERY: giving items matching '" + blockName + "' max=" + max);
                given = tasks.giveItemsByKeyword(mc, blockName, max);
            }
            if (given > 0) {
                showSpeech("Here's " + given + "!", mc);
                saveInventoryCallback.run();
            } else {
                NovaLogger.debugLog("DELIVERY: no matching items to give");
                String requestName = (blockName != null) ? blockName.replace("_", " ") : "that";
                showSpeech("I couldn't find any " + requestName + ". Did you mean something else?", mc);
            }
            // Cleared whether or not anything was given, so a failed delivery is not retried.
            deliveringToPlayer = false;
            deliveryCount = 0;
            lastDeliveryRequest = null;

            // Job complete
            jq.onCurrentJobDone().accept(mc);
        }
    }
}
