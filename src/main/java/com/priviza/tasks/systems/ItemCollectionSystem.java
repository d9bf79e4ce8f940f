package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1542;
import net.minecraft.class_238;
import net.minecraft.class_310;

/**
 * Auto-pickup of nearby item drops, the junk/task filter pipeline, smart
 * pickup swap (drop a low-value stack to take a high-value one — never while a
 * carried blueprint needs that block), and the thank-you-on-pickup hook.
 */
public class ItemCollectionSystem {
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    /** Cross-system refs, resolved lazily on first use. */
    private BuildingSystem buildingSystem;
    private MiningSystem miningSystem;
    private FishingSystem fishingSystem;

    /** Entity IDs of item drops currently being claimed for inventory insertion — prevents double-processing */
    private final Set<Integer> claimedDrops = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /** Entity IDs of item drops tagged for smart cleanup — excluded from auto pickup */
    private final Set<Integer> smartCleanupDropIds = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /** Recently dropped items — key = item registry path, value = game tick when dropped. Skip picking these up for a while. */
    private final Map<String, Long> recentlyDroppedItems = new com.priviza.util.BoundedHashMap<>(30);

    /** Tracks last time we said "Picked up X" for each item type — prevents spam */
    private final Map<String, Long> pickupCooldown = new com.priviza.util.BoundedHashMap<>(50);

    /** Tracks last time we thanked the player for an item pickup — prevents chat spam. */
    private long lastThankTime = 0;
    /**
     * Milliseconds, compared against System.currentTimeMillis().
     */
    private static final long THANK_COOLDOWN_MS = 30_000;

    /** When enabled, drops beyond close range are collected too, within a wider radius */
    private boolean pickupMode = false;
    /**
     * Cleared along with pickupMode when the 10-second expiry runs.
     */
    private String pickupFilter = null; // null = pick up everything, otherwise only matching items

    /** Timestamp when pickup mode was last enabled — used to expire it after 10 seconds */
    private long pickupModeStart = 0;

    /** Whether auto-pickup has been disabled */
    private boolean autoPickupDisabled = false;

    public ItemCollectionSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    /** Short registry path of a stack, e.g. "oak_log". */
    public static String itemPath(net.minecraft.class_1799 stack) {
        return net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    /** Drops in this set are excluded from auto-pickup. */
    public Set<Integer> getSmartCleanupDropIds() { return smartCleanupDropIds; }
    /**
     * Returns the live map; callers share state with this system.
     */
    public Map<String, Long> getRecentlyDroppedItems() { return recentlyDroppedItems; }
    public Map<String, Long> getPickupCooldown() { return pickupCooldown; }
    public boolean isPickupMode() { return pickupMode; }
    public void setPickupMode(boolean enabled) { this.pickupMode = enabled; }
    public void setPickupFilter(String filter) { this.pickupFilter = filter; }
    /**
     * Must be set together with setPickupMode(true), or the 10-second expiry is measured from a
     * stale start.
     */
    public void setPickupModeStart(long start) { this.pickupModeStart = start; }
    public boolean isAutoPickupDisabled() { return autoPickupDisabled; }
    public void setAutoPickupDisabled(boolean disabled) { this.autoPickupDisabled = disabled; }

    /**
     * Auto-pickup: collect nearby dropped items into the companion's inventory.
     */
    public void collectNearbyDrops(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return;
        if (buildingSystem == null) buildingSystem = (BuildingSystem) ctx.getSystem("building");
        // Systems are looked up on the first call, not in the constructor; each lookup is retried
        // on later calls while its field is still null.
        if (miningSystem == null) miningSystem = (MiningSystem) ctx.getSystem("mining");
        if (fishingSystem == null) fishingSystem = (FishingSystem) ctx.getSystem("fishing");

        // Two clocks are used: game ticks for the recently-dropped skip and the claim reset,
        // wall-clock milliseconds for pickup-mode expiry, pickup announcements and thanks.
        long globalTick = ctx.getGlobalTick();
        BehaviorMode mode = ctx.getMode();
        com.priviza.companion.CompanionInventory inventory = ctx.getInventory();

        // Pick up items more aggressively while working (mining, fighting, farming, flattening)
        boolean isWorking = mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT
                || mode == BehaviorMode.FARMING || buildingSystem.isFlattenActive();

        long now = System.currentTimeMillis();
        // Wider 16-block radius while digging a tunnel so drops at the tunnel edges are still collected
        boolean isTunnelMining = miningSystem.isTunnelDigging()
                && miningSystem.getTunnelPhase() >= 0 && miningSystem.getTunnelPhase() <= 2;
        // Tunnel digging wins over working, and working wins over pickup mode, so pickup mode
        // while working still gets 10, not 12.
        double radius = isTunnelMining ? 16 : (isWorking ? 10 : (pickupMode ? 12 : 8));
        class_238 nearbyBox = class_238.method_30048(companion.getPos(), radius, 10, radius);

        // Whether the player is within 20 blocks of Nova
        boolean playerNearby = client.field_1724 != null && companion.getPos().method_1022(CompanionEntity.entityPos(client.field_1724)) < 20;
        net.minecraft.class_243 playerPos = client.field_1724 != null ? CompanionEntity.entityPos(client.field_1724) : null;
        net.minecraft.class_243 novaPos = companion.getPos();

        List<class_1542> drops = client.field_1687.method_8390(class_1542.class, nearbyBox,
            item -> item.method_5805() && item.field_6012 > 4); // Skip drops that are 4 ticks old or younger

        for (class_1542 drop : drops) {
            if (claimedDrops.contains(drop.method_5628())) continue;
            if (smartCleanupDropIds.contains(drop.method_5628())) continue;

            // Proximity guards: distant drops only while working or in pickup mode
            net.minecraft.class_243 dropPos = CompanionEntity.entityPos(drop);
            double distToNova = dropPos.method_1022(novaPos);
            boolean nearNova = distToNova < 2.5;
            if (!collectFilterDrop(client, drop, nearNova, isWorking, playerNearby, playerPos, distToNova)) continue;

            net.minecraft.class_1799 stack = drop.method_6983().method_7972();
            if (stack.method_7960()) continue;

            String itemName = itemPath(stack);

            // Skip items Nova dropped herself recently
            if (collectSkipRecentlyDropped(itemName, globalTick)) continue;

            // Skip blacklisted items
            if (isItemBlacklisted(itemName)) continue;

            // Always skip vegetation; skip low-value junk unless it's close to Nova
            if (!collectPassesJunkFilter(stack, nearNova)) continue;

            // While felling trees, only collect wood-related or valuable drops unless they're close to Nova
            if (!collectPassesTaskFilter(stack, nearNova)) continue;

            // SMART PICKUP SWAP: if we're getting full and the item is more
            // valuable than our lowest-priority items, swap to make room.
            collectSmartPickupSwap(client, companion, inventory, stack, globalTick);

            // Log enchantment data when picking up enchanted items
            if (stack.method_7942() && NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("PICKUP_ENCHANT: " + stack.method_7909().toString() +
                    " has enchantments: " + stack.method_58657());
            }

            // Drops close to Nova while she is idle and not in pickup mode count as player gifts
            boolean isGiftNearby = nearNova && !isWorking && !pickupMode;
            // Gift drops go through insertFromPlayer; the swap refuses to drop any slot that
            // isSlotPlayerGiven reports.
            net.minecraft.class_1799 leftover = isGiftNearby
                ? inventory.insertFromPlayer(stack)
                : inventory.insert(stack);
            // Items actually taken, e.g. a drop of 64 with 20 left over gives 44; nothing is
            // removed from the world when this is 0.
            int pickedUp = stack.method_7947() - leftover.method_7947();

            if (pickedUp > 0) {
                collectFinishPickup(client, companion, drop, stack, leftover, inventory, itemName, mode, now);
            }
        }

        // Reset claim set every 30s (600 ticks) to prevent unbounded growth
        // from drops that were never fully picked up (e.g., server lag, unloaded chunks)
        if (globalTick % 600 == 0) {
            // This clears only when a call lands exactly on a multiple of 600 ticks.
            claimedDrops.clear();
        }

        // Expire pick-up mode after 10 seconds
        if (pickupMode && System.currentTimeMillis() - pickupModeStart > 10_000) {
            pickupMode = false;
            pickupFilter = null;
        }
    }

    /** Proximity guards (distant drops, drops by the player while working) and the pickup-mode filter. */
    private boolean collectFilterDrop(class_310 client, class_1542 drop, boolean nearNova,
            boolean isWorking, boolean playerNearby, net.minecraft.class_243 playerPos, double distToNova) {
        // Distant drops are only collected while working or in pickup mode
        if (!nearNova && !isWorking && !pickupMode) return false;

        // While working, leave drops alone that are right by the player
        if (playerNearby && playerPos != null && isWorking) {
            double distToPlayer = CompanionEntity.entityPos(drop).method_1022(playerPos);
            // A drop nearer the player than Nova and within 4 blocks is the player's, e.g. 3
            // blocks from the player and 5 from Nova is skipped; this applies even to drops right
            // next to Nova.
            if (distToPlayer < distToNova && distToPlayer < 4.0) return false;
            // Within 2.5 blocks of the player a drop is always left alone while working.
            if (distToPlayer < 2.5) return false;
        }

        // Pick-up mode with filter — only pick up matching items.
        if (pickupFilter != null) {
            String itemName = itemPath(drop.method_6983());
            // Substring match against the registry path, e.g. filter "log" accepts both "oak_log"
            // and "birch_log".
            if (!itemName.contains(pickupFilter)) return false;
        }

        return true;
    }

    /** Substring match in either direction against the learned item blacklist. */
    private boolean isItemBlacklisted(String itemName) {
        java.util.Set<String> blacklist = com.priviza.ai.WorldMemory
            .getInstance().getBlacklistedItems();
        if (blacklist.isEmpty()) return false;
        for (String blacklisted : blacklist) {
            // The match runs both ways, e.g. a blacklisted "stone" blocks "cobblestone", and a
            // blacklisted "cobblestone" blocks an item named "stone".
            if (itemName.contains(blacklisted) || blacklisted.contains(itemName)) return true;
        }
        return false;
    }

    private boolean collectSkipRecentlyDropped(String itemName, long globalTick) {
        Long lastDropTick = recentlyDroppedItems.get(itemName);
        if (lastDropTick != null) {
            // Skip for 200 ticks (10 seconds) after dropping
            if (globalTick - lastDropTick < 200) return true;
            // The expired entry is removed so the next lookup skips the tick comparison.
            recentlyDroppedItems.remove(itemName); // Expired — allow pickup again
        }
        return false;
    }

    /** Block vegetation items, gate low-value junk to close-range drops. */
    private boolean collectPassesJunkFilter(net.minecraft.class_1799 stack, boolean nearNova) {
        String itemId = itemPath(stack);

        // Always block vegetation/ground cover
        boolean isVegetation = itemId.contains("leaf_litter") || itemId.contains("short_grass") || itemId.contains("tall_grass")
            || itemId.contains("fern") || itemId.contains("large_fern") || itemId.contains("seagrass")
            || itemId.contains("tall_seagrass") || itemId.contains("kelp") || itemId.contains("vine")
            || itemId.contains("lily_pad") || itemId.contains("dandelion") || itemId.contains("poppy")
            || itemId.contains("blue_orchid") || itemId.contains("allium") || itemId.contains("azure_bluet")
            || itemId.contains("oxeye_daisy") || itemId.contains("cornflower") || itemId.contains("lily_of_the_valley")
            || itemId.contains("red_tulip") || itemId.contains("orange_tulip") || itemId.contains("white_tulip")
            || itemId.contains("pink_tulip");
        if (isVegetation) return false;

        // Block low-value junk unless it's close to Nova
        boolean isJunk = itemId.contains("dirt") || itemId.contains("gravel") || itemId.contains("sand") || itemId.contains("cobblestone")
            || itemId.contains("cobbled_deepslate") || itemId.contains("netherrack")
            || itemId.contains("tuff") || itemId.contains("andesite") || itemId.contains("diorite")
            || itemId.contains("granite") || itemId.contains("flint");
        if (isJunk && !nearNova) return false;

        return true;
    }

    /** While mining wood, only collect wood-related or high-priority drops unless they're close to Nova. */
    private boolean collectPassesTaskFilter(net.minecraft.class_1799 stack, boolean nearNova) {
        // Drops within 2.5 blocks of Nova bypass this filter entirely.
        if (miningSystem.isMiningWood() && !nearNova) {
            String itemId = itemPath(stack);
            // Always allow: wood, sticks, saplings, apples, leaves, azaleas
            boolean isWoodRelated = itemId.contains("log") || itemId.contains("plank") || itemId.contains("stick")
                || itemId.contains("wood") || itemId.contains("sapling") || itemId.contains("apple")
                || itemId.contains("leaves") || itemId.contains("azalea");
            // Allow high-priority items
            boolean isValuable = com.priviza.companion.CompanionInventory.getItemPriority(stack) >= 50;
            if (!isWoodRelated && !isValuable) return false;
        }
        return true;
    }

    /** Swap-in: drop a low-value carried stack to make room for a high-priority incoming item. Never drops blueprint blocks. */
    private void collectSmartPickupSwap(class_310 client, CompanionEntity companion,
            com.priviza.companion.CompanionInventory inventory, net.minecraft.class_1799 stack, long globalTick) {
        // Only consider swapping when 2 or fewer slots are free
        if (inventory.getEmptySlotCount() > 2) return;

        int incomingPriority = com.priviza.companion.CompanionInventory.getItemPriority(stack);
        // Low-priority items (trash, junk, vegetation)
        if (incomingPriority <= 10) {
            int existingCount = inventory.count(stack.method_7909()); // Already have some of this?
            // If we already have plenty of this trash item, don't bother
            if (existingCount >= 64) return;
        }

        // Only swap when completely full
        if (!inventory.isFull()) return;

        // Find our lowest-priority slot
        int lowSlot = inventory.findLowestPrioritySlot();
        // A negative slot means there is no candidate to drop.
        if (lowSlot < 0) return;
        int lowPriority = com.priviza.companion.CompanionInventory.getItemPriority(inventory.getStack(lowSlot));

        // Only swap if incoming item is more valuable
        if (incomingPriority <= lowPriority) return;
        // NEVER swap if the low-priority slot contains a player-given item
        if (inventory.isSlotPlayerGiven(lowSlot)) return;

        // NEVER swap if the active blueprint needs the block we're about to drop.
        if (buildingSystem.isBuildingBlueprint() && buildingSystem.getCurrentBlueprint() != null) {
            net.minecraft.class_1799 lowStack = inventory.getStack(lowSlot);
            String lowName = itemPath(lowStack);
            for (String bpBlock : buildingSystem.getCurrentBlueprint().blockNames) {
                // Blueprint names may carry the "minecraft:" prefix while lowName never does, e.g.
                // "minecraft:oak_planks" still matches "oak_planks"; either side containing the
                // other counts as needed.
                if (bpBlock.contains(lowName) || lowName.contains(bpBlock.replace("minecraft:", ""))) {
                    // Blueprint needs this block — DO NOT swap (would lose step material)
                    return;
                }
            }
        }

        // Execute the swap: drop the low-priority items nearby
        net.minecraft.class_1799 dropped = inventory.dropSlot(lowSlot);
        // When the slot yields an empty stack, nothing is spawned and nothing is added to
        // recentlyDroppedItems.
        if (!dropped.method_7960()) {
            // Spawn the dropped item entity — copy the stack for the lambda
            net.minecraft.class_1799 dropCopy = dropped.method_7972();
            net.minecraft.class_243 dropPos = companion.getPos();
            TaskExecutor.serverExecute(client, () -> {
                net.minecraft.class_3218 serverWorld = TaskExecutor.getServerWorld(client);
                if (serverWorld != null) {
                    try {
                        net.minecraft.class_1542 dropEntity = new net.minecraft.class_1542(
                            serverWorld, dropPos.field_1352, dropPos.field_1351 + 0.5, dropPos.field_1350, dropCopy
                        );
                        // Pickup delay of 40 ticks
                        dropEntity.method_6982(40);
                        serverWorld.method_8649(dropEntity);
                    } catch (IllegalStateException ignored) {}
                }
            });
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("SMART_PICKUP: Dropped " + dropped.method_7947() + "x " +
                    dropped.method_7909() + " (priority " + lowPriority + ") to pick up " +
                    stack.method_7909() + " (priority " + incomingPriority + ")");
            }

            // Blacklist the dropped item so Nova doesn't immediately pick it back up
            String droppedName = itemPath(dropped);
            // Keyed by the same registry path as itemName, so the 200-tick skip catches the stack
            // just dropped beside Nova, which would otherwise be close enough to be collected
            // again once its 40-tick pickup delay ends.
            recentlyDroppedItems.put(droppedName, globalTick);
        }
    }

    /** Finalize a successful pickup: remove or shrink the drop, announce it on the HUD, thank the player when idle. */
    private void collectFinishPickup(class_310 client, CompanionEntity companion, class_1542 drop,
            net.minecraft.class_1799 stack, net.minecraft.class_1799 leftover,
            com.priviza.companion.CompanionInventory inventory, String itemName,
            BehaviorMode mode, long now) {
        // Track entity ID to prevent double-processing
        int entityId = drop.method_5628();
        claimedDrops.add(entityId);

        // Cache leftover info for the server-side lambda (runs later)
        boolean takeAll = leftover.method_7960();
        int remainCount = leftover.method_7947();

        // Remove the item drop from the WORLD so the client entity disappears
        TaskExecutor.serverExecute(client, () -> {
            net.minecraft.class_3218 serverWorld = TaskExecutor.getServerWorld(client);
            if (serverWorld != null) {
                // Look up entity server-side by ID — drop reference may be stale from another tick
                net.minecraft.class_1297 entity = serverWorld.method_8469(entityId);
                if (entity instanceof net.minecraft.class_1542 itemEntity) {
                    if (takeAll) {
                        itemEntity.method_31472();
                    } else {
                        itemEntity.method_6983().method_7939(remainCount);
                    }
                }
            }
            // The claim is released only after the server has removed or shrunk the drop, and on
            // the client thread, so the next scan cannot insert the same drop a second time while
            // the server work is still pending.
            client.execute(() -> claimedDrops.remove(entityId));
        });

        // Update our local reference immediately (only what we couldn't fit)
        if (leftover.method_7960()) {
            drop.method_31472();
        } else {
            drop.method_6983().method_7939(leftover.method_7947());
        }

        int pickedUp = stack.method_7947() - leftover.method_7947();

        // Announce pickup with cooldown (don't spam same item)
        Long lastPickupTime = pickupCooldown.get(itemName);
        // Cooldown is per item path and in milliseconds, matching now from
        // System.currentTimeMillis().
        if (lastPickupTime == null || now - lastPickupTime > TaskExecutor.gcfg().pickupMessageCooldown) {
            pickupCooldown.put(itemName, now);
            String displayName = itemName.replace("minecraft:", "").replace("_", " ");
            String[] words = displayName.split(" ");
            StringBuilder sb = new StringBuilder();
            for (String w : words) {
                if (!w.isEmpty()) {
                    if (sb.length() > 0) sb.append(" ");
                    sb.append(Character.toUpperCase(w.charAt(0)));
                    if (w.length() > 1) sb.append(w.substring(1));
                }
            }
            // Each underscore-separated word is capitalised, e.g. "oak_log" becomes "Oak Log".
            displayName = sb.toString();
            HudMessageManager.addHudMessage("Picked up " + pickedUp + "x " + displayName);

            // Thank the player for the item pickup — but NOT while Nova is busy
            // (combat, farming, mining, building, fishing or flattening).
            boolean isCombatOrPickup = mode == BehaviorMode.COMBAT
                || mode == BehaviorMode.FARMING
                || mode == BehaviorMode.MINING
                || mode == BehaviorMode.BUILDING;
            long nowMs = System.currentTimeMillis();
            // Thanks are only reached when the per-item announcement fires, and then at most once
            // per 30 seconds across all items; fishingState must be 0.
            if (client.field_1724 != null && !isCombatOrPickup
                    && fishingSystem.getFishingState() == 0 && !buildingSystem.isFlattenActive()
                    && nowMs - lastThankTime >= THANK_COOLDOWN_MS) {
                lastThankTime = nowMs;
                if (NovaLogger.isDebugEnabled())
                    NovaLogger.debugLog("THANK: Picked up " + itemName + " — sending thank you");
                String thanks = ctx.getEquipThankYou(itemName);
                HudMessageManager.addHudMessage(thanks, HudMessageManager.MessageType.SPOKEN);
            }
        }
    }
}
