package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.class_1542;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * InventoryTransferSystem — Handles bulk item transfers and equipment swaps between Nova and player.
 *
 * Responsibilities:
 * - Drop all/filtered items on ground at Nova's feet
 * - Give ALL items to player (raw or safe)
 * - Give/swap individual equipment items
 * - Give items into the player's hotbar
 * - Take items from player's hand into Nova's inventory
 * - Equipment type-to-slot mapping
 *
 * This class bridges CompanionInventory ↔ Minecraft player inventory.
 * When an integrated server is available, player inventory modifications
 * are scheduled with server.execute().
 */
public class InventoryTransferSystem {

    private final CompanionInventory inventory;
    private final Supplier<CompanionEntity> companionSupplier;

    public InventoryTransferSystem(CompanionInventory inventory, Supplier<CompanionEntity> companionSupplier) {
        this.inventory = inventory;
        this.companionSupplier = companionSupplier;
    }

    /**
     * Helper: spawn a drop entity at the given position on the server thread.
     * Looks up the server world by key inside the scheduled task.
     */
    private void spawnDropEntity(MinecraftServer server, class_5321<class_1937> worldKey, double x, double y, double z, class_1799 stack) {
        server.execute(() -> {
            // The world is looked up on the server thread when the task runs. If it cannot be
            // found, no entity is spawned and the stack is not put back.
            class_3218 sw = server.method_3847(worldKey);
            if (sw == null) return;
            var itemEntity = new class_1542(sw, x, y, z, stack);
            // Horizontal speed falls in -0.1..0.1 on each axis, with a fixed upward 0.2, so drops
            // scatter a little.
            itemEntity.method_18800(
                (Math.random() - 0.5) * 0.2,
                0.2,
                (Math.random() - 0.5) * 0.2
            );
            try {
                sw.method_8649(itemEntity);
            } catch (IllegalStateException ise) {
                // Entity already tracked — ignore
                NovaLogger.debugLog("SPAWN: Item entity already tracked — duplicate avoided");
            }
        });
    }

    /**
     * Drop ALL companion inventory items in the world at Nova's feet (not to player).
     */
    public int dropAllOnGround(class_310 client) {
        CompanionEntity companion = companionSupplier.get();
        // With no player or no companion, this returns 0 and changes nothing.
        if (client.field_1724 == null || companion == null) return 0;

        // Grab server directly so we can spawn entities safely from client thread
        var server = client.method_1576();
        // Without an integrated server nothing is dropped and the inventory is left untouched.
        if (server == null) return 0;

        int totalDropped = 0;
        // Only the world key is captured here. The server world is resolved later inside
        // spawnDropEntity.
        var worldKey = client.field_1687.method_27983();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                // A copy goes to the drop entity because the slot is cleared right after
                // scheduling, before the spawn task runs.
                class_1799 toDrop = s.method_7972();
                // This counts individual items, not stacks.
                totalDropped += toDrop.method_7947();
                spawnDropEntity(server, worldKey,
                    companion.method_23317(),
                    companion.method_23318() + 0.5,
                    companion.method_23321(),
                    toDrop);
                inventory.clearSlot(i);
            }
        }

        NovaLogger.debugLog("DROP_GROUND: Dropped " + totalDropped + " items on ground at Nova's feet");
        return totalDropped;
    }

    /**
     * Drop filtered companion inventory items on ground (not given to player).
     */
    public int dropItemsOnGround(class_310 client, String keyword, int maxItems) {
        CompanionEntity companion = companionSupplier.get();
        if (client.field_1724 == null || companion == null) return 0;

        // Grab server directly so we can spawn entities safely from client thread
        var server = client.method_1576();
        if (server == null) return 0;

        int totalDropped = 0;
        // keyword must not be null. Matching is a substring test on the lowercased item string, so
        // a short keyword can match several item kinds.
        String kw = keyword.toLowerCase();
        var worldKey = client.field_1687.method_27983();

        // The loop ends as soon as maxItems is reached. A maxItems of zero or less drops nothing.
        for (int i = 0; i < inventory.size() && totalDropped < maxItems; i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                String itemName = s.method_7909().toString().toLowerCase();
                if (itemName.contains(kw)) {
                    // Example: maxItems 10 with matching stacks of 6 and 64. The first slot is
                    // cleared (6 dropped). The second gives min(64, 4) = 4 and keeps 60, and the
                    // loop then stops at 10.
                    int toDrop = Math.min(s.method_7947(), maxItems - totalDropped);
                    class_1799 dropStack = s.method_7972();
                    if (toDrop < s.method_7947()) {
                        dropStack.method_7939(toDrop);
                        s.method_7934(toDrop);
                    } else {
                        inventory.clearSlot(i);
                    }
                    totalDropped += toDrop;
                    spawnDropEntity(server, worldKey,
                        companion.method_23317(),
                        companion.method_23318() + 0.5,
                        companion.method_23321(),
                        dropStack);
                }
            }
        }

        NovaLogger.debugLog("DROP_GROUND: Dropped " + totalDropped + " '" + keyword + "' items on ground");
        return totalDropped;
    }

    /**
     * Give ALL companion inventory items back to the player.
     * NO ITEM PROTECTION — dumps every stack. Returns the number of stacks given.
     */
    public int giveAllItemsRaw(class_310 client) {
        if (client.field_1724 == null) return 0;

        int count = 0;
        MinecraftServer server = client.method_1576();

        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960()) {
                // The slot is cleared only if the give call returns true. The count is stacks, not
                // items.
                if (giveItemToPlayer(client, server, s.method_7972())) {
                    inventory.clearSlot(i);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Give ALL companion inventory items to the player, minus keep reservations and protected items.
     */
    public int giveAllItemsSafe(class_310 client) {
        if (client.field_1724 == null) return 0;

        int given = 0;
        MinecraftServer server = client.method_1576();

        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;

            if (inventory.isProtectedItem(s)) {
                NovaLogger.debugLog("GIVE_ALL_PROTECT: Keeping protected item " + s.method_7909().toString());
                continue;
            }

            int keepCount = inventory.getKeepCount(s);
            if (keepCount >= s.method_7947()) {
                NovaLogger.debugLog("GIVE_ALL_KEEP: Reserving " + s.method_7909().toString() + " x" + s.method_7947());
                continue;
            }

            // Example: a stack of 64 with keep 16 gives 48 and leaves 16 in the slot. A keep of 64
            // or more was skipped above.
            int giveAmount = s.method_7947() - keepCount;
            // This holds only when keepCount is zero or less, so the whole stack goes.
            if (giveAmount >= s.method_7947()) {
                if (giveItemToPlayer(client, server, s.method_7972())) {
                    given += s.method_7947();
                    inventory.clearSlot(i);
                }
            } else {
                class_1799 toGive = s.method_7972();
                toGive.method_7939(giveAmount);
                if (giveItemToPlayer(client, server, toGive)) {
                    given += giveAmount;
                    s.method_7934(giveAmount);
                    // This clear runs only if shrinking emptied the slot. With a positive keep
                    // count, the kept items stay.
                    if (s.method_7960()) inventory.clearSlot(i);
                }
            }
        }
        NovaLogger.debugLog("GIVE_ALL: Gave " + given + " items to player (protected items kept) | " + inventory.getInventorySummary());
        return given;
    }

    /**
     * Give a specific equipped item back to the player.
     */
    public boolean giveEquipmentToPlayer(class_310 client, String type) {
        if (client.field_1724 == null) return false;
        // Type names map to fixed equip slot indices. An unknown type returns false without
        // touching either inventory.
        int slot = switch (type) {
            case "sword" -> 0;
            case "shield" -> 1;
            case "bow" -> 2;
            case "arrow", "arrows" -> 3;
            case "pickaxe" -> 4;
            case "shovel" -> 5;
            case "axe" -> 6;
            case "hoe" -> 7;
            case "torch", "torches" -> 8;
            default -> -1;
        };
        if (slot < 0) return false;

        class_1799 equip = inventory.getEquipped(slot);
        if (equip.method_7960()) return false;

        MinecraftServer server = client.method_1576();
        // The equip slot is cleared only once the give call reports true.
        if (giveItemToPlayer(client, server, equip.method_7972())) {
            inventory.clearEquipSlot(slot);
            NovaLogger.debugLog("INV_SNAPSHOT(give_equip=" + type + "): " + inventory.getInventorySummary());
            return true;
        }
        return false;
    }

    /**
     * Give an item stack to the player, preferring empty hotbar slots.
     */
    public boolean giveItemToPlayer(class_310 client, MinecraftServer server, class_1799 stack) {
        if (server != null && client.field_1724 != null) {
            String playerName = client.field_1724.method_7334().name();
            // The selected slot is read from the client player before queuing. The lambda uses
            // that value even if the player changes slot before it runs.
            int selectedSlot = getPlayerSelectedSlot(client);
            server.execute(() -> {
                class_3222 serverPlayer = server.method_3760().method_14566(playerName);
                if (serverPlayer != null) {
                    class_1661 inv = serverPlayer.method_31548();
                    // Try empty hotbar slots (0-8), skip the currently selected slot
                    for (int i = 0; i < 9; i++) {
                        if (i == selectedSlot) continue;
                        if (inv.method_5438(i).method_7960()) {
                            inv.method_5447(i, stack);
                            if (NovaLogger.isDebugEnabled()) {
                                NovaLogger.debugLog("GIVE: Placed " + stack.method_7947() + "x " + stack.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                            }
                            return;
                        }
                    }
                    // If all non-selected hotbar slots are full, put in selected slot (better than dropping)
                    if (inv.method_5438(selectedSlot).method_7960()) {
                        inv.method_5447(selectedSlot, stack);
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("GIVE: Placed " + stack.method_7947() + "x " + stack.method_7909() + " in selected slot " + selectedSlot + " (was empty)");
                        }
                        return;
                    }
                    // Insert into the rest of the inventory as last resort, drop if full
                    if (!inv.method_7394(stack)) {
                        serverPlayer.method_7328(stack, false);
                        if (NovaLogger.isDebugEnabled()) {
                            NovaLogger.debugLog("GIVE: Inventory full, dropped " + stack.method_7947() + "x " + stack.method_7909());
                        }
                    }
                }
            });
            // True means the task was queued, not that the item was placed. Callers clear their
            // own slot on this value.
            return true;
        } else if (client.field_1724 != null) {
            var pi = client.field_1724.method_31548();
            int selectedSlot = getPlayerSelectedSlot(client);
            // Client-side path: same slot logic
            for (int i = 0; i < 9; i++) {
                if (i == selectedSlot) continue;
                if (pi.method_5438(i).method_7960()) {
                    pi.method_5447(i, stack);
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("GIVE: (client) Placed " + stack.method_7947() + "x " + stack.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                    }
                    return true;
                }
            }
            if (pi.method_5438(selectedSlot).method_7960()) {
                pi.method_5447(selectedSlot, stack);
                return true;
            }
            // On the client path nothing is dropped. A failed insert returns false, so the caller
            // keeps the item.
            return pi.method_7394(stack);
        }
        return false;
    }

    /**
     * Admin/utility give — avoids picking the player's currently selected hotbar slot.
     * Puts items in the first empty non-selected hotbar slot, then the selected slot
     * if empty, then the rest of the inventory. On the server path the item is
     * dropped if the inventory is full.
     */
    public boolean giveItemToPlayerHotbar(class_310 client, MinecraftServer server, class_1799 stack) {
        if (client.field_1724 == null) return false;
        // Copy the stack — we must NOT mutate the caller's ItemStack
        class_1799 copy = stack.method_7972();
        int selectedSlot = getPlayerSelectedSlot(client);
        if (server != null) {
            String playerName = client.field_1724.method_7334().name();
            server.execute(() -> {
                class_3222 sp = server.method_3760().method_14566(playerName);
                if (sp == null) return;
                for (int i = 0; i < 9; i++) {
                    if (i == selectedSlot) continue;
                    if (sp.method_31548().method_5438(i).method_7960()) {
                        sp.method_31548().method_5447(i, copy);
                        NovaLogger.debugLog("ADMIN_GIVE: Placed " + copy.method_7947() + "x " + copy.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                        return;
                    }
                }
                if (sp.method_31548().method_5438(selectedSlot).method_7960()) {
                    sp.method_31548().method_5447(selectedSlot, copy);
                    NovaLogger.debugLog("ADMIN_GIVE: Placed " + copy.method_7947() + "x " + copy.method_7909() + " in selected slot " + selectedSlot + " (was empty)");
                    return;
                }
                // Hotbar full — try main inventory, drop if that fails
                if (!sp.method_31548().method_7394(copy)) {
                    sp.method_7328(copy, false);
                    NovaLogger.debugLog("ADMIN_GIVE: Inventory full, dropped " + copy.method_7947() + "x " + copy.method_7909());
                } else {
                    NovaLogger.debugLog("ADMIN_GIVE: Placed " + copy.method_7947() + "x " + copy.method_7909() + " in main inventory");
                }
            });
            return true;
        } else {
            var pi = client.field_1724.method_31548();
            for (int i = 0; i < 9; i++) {
                if (i == selectedSlot) continue;
                if (pi.method_5438(i).method_7960()) {
                    pi.method_5447(i, copy);
                    NovaLogger.debugLog("ADMIN_GIVE: (client) Placed " + copy.method_7947() + "x " + copy.method_7909() + " in hotbar slot " + i + " (skipped selected=" + selectedSlot + ")");
                    return true;
                }
            }
            if (pi.method_5438(selectedSlot).method_7960()) {
                pi.method_5447(selectedSlot, copy);
                return true;
            }
            return pi.method_7394(copy);
        }
    }

    /**
     * Take items from the player's currently held hand slot into Nova's inventory.
     * Equipment auto-equips. Other items go to INV.
     * Returns a descriptive result string.
     */
    public String takeFromPlayerHand(class_310 client) {
        // Return values: null without a player, "empty", "full", "equipped:<name>" with an
        // optional ":swapped:<old>", or "carry:<name>".
        if (client.field_1724 == null) return null;

        class_1799 playerHeld = client.field_1724.method_6047();
        if (playerHeld.method_7960()) return "empty";

        // Snapshot what the player's hand has — we'll verify the item before clearing
        class_1799 toTake = playerHeld.method_7972();
        String itemName = toTake.method_7909().toString()
            .replace("minecraft:", "").replace("_", " ");

        NovaLogger.debugLog("TAKE_ITEM: Taking " + toTake.method_7947() + "x " + itemName + " from player hand");

        // Try to equip it if it's equipment
        int equipSlot = inventory.getEquipSlotPublic(toTake);
        // A negative slot means the item is not equipment, so it goes to the carry inventory
        // instead.
        if (equipSlot >= 0) {
            // Safe swap: return old equipment to player first
            class_1799 oldEquip = inventory.getEquipped(equipSlot);
            if (!oldEquip.method_7960()) {
                NovaLogger.debugLog("TAKE_ITEM: Returning old " + oldEquip.method_7909().toString().replace("minecraft:", "") + " to player");
                // Return old equipment via server
                class_1799 returnStack = oldEquip.method_7972();
                MinecraftServer serverRef = client.method_1576();
                String playerName = client.field_1724.method_7334().name();
                if (serverRef != null) {
                    serverRef.execute(() -> {
                        class_3222 sp = serverRef.method_3760().method_14566(playerName);
                        if (sp == null) return;
                        if (!sp.method_31548().method_7394(returnStack)) {
                            sp.method_7328(returnStack, false);
                        }
                    });
                } else {
                    if (!client.field_1724.method_31548().method_7394(returnStack)) {
                        client.field_1724.method_7328(returnStack, false);
                    }
                }
                // The old gear is handed back before its slot is cleared and overwritten. Without
                // this order, forceEquipSlot would replace it and it would be gone.
                inventory.clearEquipSlot(equipSlot);
            }
            // Equip new item
            inventory.forceEquipSlot(equipSlot, toTake);
            NovaLogger.debugLog("TAKE_ITEM: Equipped " + itemName + " in slot " + equipSlot);
            String result = "equipped:" + itemName;
            if (!oldEquip.method_7960()) {
                result += ":swapped:" + oldEquip.method_7909().toString().replace("minecraft:", "").replace("_", " ");
            }

            // Clear the player's hand AFTER equip succeeded — on the server thread
            MinecraftServer server = client.method_1576();
            if (server != null) {
                String playerName = client.field_1724.method_7334().name();
                server.execute(() -> {
                    class_3222 sp = server.method_3760().method_14566(playerName);
                    if (sp == null) return;
                    class_1799 serverHeld = sp.method_6047();
                    // Only the item type is compared, not the count. Whatever count the hand holds
                    // when the task runs is set to zero. The type check keeps a different item
                    // from being wiped if the hand changed after queuing.
                    if (!serverHeld.method_7960() && serverHeld.method_7909() == toTake.method_7909()) {
                        serverHeld.method_7939(0);
                        sp.field_7498.method_7623();
                    }
                });
            } else {
                // With no server, the client's held stack is zeroed in place. playerHeld is the
                // same object read at the top.
                playerHeld.method_7939(0);
            }
            NovaLogger.debugLog("INV_SNAPSHOT(take_from_player): " + inventory.getInventorySummary());
            return result;
        }

        // Try to add to general inventory
        class_1799 leftover = inventory.insert(toTake);
        if (!leftover.method_7960()) {
            // Nova's inventory is full — don't clear player's hand
            // Return special marker so caller can generate a proper full-inv response
            return "full";
        }

        NovaLogger.debugLog("TAKE_ITEM: Stored " + itemName + " in carry inventory");

        // Clear the player's hand AFTER insert succeeded — on the server thread
        MinecraftServer server = client.method_1576();
        if (server != null) {
            String playerName = client.field_1724.method_7334().name();
            server.execute(() -> {
                class_3222 sp = server.method_3760().method_14566(playerName);
                if (sp == null) return;
                class_1799 serverHeld = sp.method_6047();
                // Double-check: still holding the same item we inserted (and it's not empty already)
                if (!serverHeld.method_7960() && serverHeld.method_7909() == toTake.method_7909()) {
                    serverHeld.method_7939(0);
                    sp.field_7498.method_7623();
                }
            });
        } else {
            // Same in-place clear as the equip path when no server is available.
            playerHeld.method_7939(0);
        }

        NovaLogger.debugLog("INV_SNAPSHOT(take_from_player): " + inventory.getInventorySummary());
        return "carry:" + itemName;
    }

    /**
     * Swap equipment: take the item from player's hand, give old gear back.
     * Returns a result string or null.
     */
    public String swapEquipment(class_310 client, String type) {
        // This method only works through the integrated server. Without one it returns null and
        // changes nothing.
        if (client.field_1724 == null || client.method_1576() == null) return null;

        final MinecraftServer server = client.method_1576();
        final String playerName = client.field_1724.method_7334().name();
        // Slots 0–7 use the same numbers as giveEquipmentToPlayer. Armor slots 11–14 exist only
        // here, and 3 and 8 cannot be swapped by this method. Unknown types return null before
        // anything is queued.
        final int targetSlot = switch (type) {
            case "sword" -> 0;
            case "shield" -> 1;
            case "bow" -> 2;
            case "pickaxe", "pick" -> 4;
            case "shovel" -> 5;
            case "axe" -> 6;
            case "hoe" -> 7;
            case "helmet" -> 11;
            case "chestplate" -> 12;
            case "leggings" -> 13;
            case "boots" -> 14;
            default -> -1;
        };
        if (targetSlot < 0) return null;

        // oldEquip is read on the calling thread before the task is queued. The task gives the
        // player a copy of this stack.
        final class_1799 oldEquip = inventory.getEquipped(targetSlot);

        // Run the swap on the server thread and wait only briefly for its result;
        // if it doesn't finish in time, the late execution is cancelled.
        final String[] result = {null};
        // The one-element array lets the lambda hand its result back to this thread.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        server.execute(() -> {
            try {
                if (cancelled.get()) return; // Caller already timed out — skip execution
                class_3222 serverPlayer = server.method_3760().method_14566(playerName);
                if (serverPlayer == null) return;

                class_1799 playerHeld = serverPlayer.method_6047();
                if (playerHeld.method_7960()) {
                    result[0] = "empty_hand";
                    return;
                }

                class_1799 newItem = playerHeld.method_7972();
                String newName = newItem.method_7909().toString()
                    .replace("minecraft:", "").replace("_", " ");
                String oldName = oldEquip.method_7960() ? "nothing" : oldEquip.method_7909().toString()
                    .replace("minecraft:", "").replace("_", " ");

                // Return old equipment to player
                if (!oldEquip.method_7960()) {
                    if (!serverPlayer.method_31548().method_7394(oldEquip.method_7972())) {
                        serverPlayer.method_7328(oldEquip.method_7972(), false);
                    }
                }

                // Equip the new item
                inventory.forceEquipSlot(targetSlot, newItem);
                // Clear the player's hand
                playerHeld.method_7939(0);

                NovaLogger.debugLog("SWAP_EQUIP: Swapped " + type + ": " + oldName + " -> " + newName);
                result[0] = "ok:" + newName + ":" + oldName;
            } finally {
                // countDown sits in finally so every exit releases the waiting caller, including
                // the early returns for a missing player or an empty hand.
                latch.countDown();
            }
        });

        try {
            // The caller waits at most 50 ms. On timeout the flag is set, so a task that has not
            // started yet returns at its first check. A task already past that check still runs to
            // the end, but its result is not returned here.
            if (!latch.await(50, TimeUnit.MILLISECONDS)) {
                cancelled.set(true);
                NovaLogger.debugLog("WARN: swapEquipment timed out — cancelled late execution");
            }
        } catch (InterruptedException ignored) {}
        if (result[0] == null) {
            NovaLogger.debugLog("SWAP_EQUIP: Server operation did not complete within 50ms — will finish async");
        }
        // Null here means the task did not report within the wait or found no server player.
        // Otherwise the value is "empty_hand" or "ok:<new>:<old>".
        return result[0];
    }

    /**
     * Get the player's selected hotbar slot index (0-8).
     */
    private static int getPlayerSelectedSlot(class_310 client) {
        if (client.field_1724 == null) return 0;
        // Find the hotbar slot holding the same stack as the player's main hand
        var inv = client.field_1724.method_31548();
        var mainHand = client.field_1724.method_6047();
        for (int i = 0; i < 9; i++) {
            // The match is by object identity: the hotbar slot holding the very stack object in
            // the main hand. If no slot matches, slot 0 is returned.
            if (inv.method_5438(i) == mainHand) return i;
        }
        return 0; // Default if not in hotbar
    }

}
