/*
 * Breaks one block on the integrated server on behalf of a fake server player and credits its item
 * to the companion's client-side inventory. The public method checks the player's world on the
 * calling thread, then queues the break on the server thread; the item is worked out there by
 * dropOf and handed back to the client thread for insertion. Work therefore crosses three threads
 * in order: caller, server, client. A false return means nothing was queued, and the caller must
 * break the block another way.
 */
package com.priviza.nms.fake;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaLogger;
import com.priviza.client.PriviZaClient;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Breaks a block on the integrated server as the companion's fake server player (in that
 * player's world), for the novaRealPlayerMining option. The block's item goes straight into the
 * companion's inventory, as BlockBreakingEngine's direct-break path does.
 */
public final class FakePlayerMining {
    private FakePlayerMining() {}

    /**
     * Queues the break on the server thread. Returns false when there is nothing to break (no
     * world, air), so the caller falls back to its direct break; true once the break is queued.
     */
    public static boolean breakBlockAsPlayer(MinecraftServer server, FakeServerPlayer player, class_2338 pos,
                                             class_1799 heldItem, CompanionInventory inventory, CompanionEntity companion) {
        // The world is taken from the fake player, so the block is broken in the dimension that
        // player is in.
        class_3218 world = player.method_51469();
        // This check only decides whether to queue at all; the block can still change before the
        // server runs the task, so the state is read again inside it.
        if (world == null || world.method_8320(pos).method_26215()) return false;
        server.execute(() -> {
            // Re-read on the server thread; if the block became air meanwhile the task ends and
            // nothing is logged or inserted, though true was already returned.
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) return;
            // False asks the world not to drop the block; the item is given by hand below, so it
            // is neither dropped nor inserted twice.
            world.method_22352(pos, false);
            // The drop is computed from the state captured before the break, since the position
            // now holds something else.
            class_1792 drop = dropOf(state);
            NovaLogger.debugLog("FAKE_MINE: " + player.method_7334().name() + " broke " + NovaWorldUtils.blockId(state)
                + " at " + pos.method_23854() + " with " + (heldItem == null || heldItem.method_7960() ? "hand" : heldItem.method_7909())
                + " -> " + (drop != null ? drop : "nothing"));
            if (drop != null && inventory != null) {
                // The inventory belongs to the client side, so the item is added on the client thread.
                // Ores give their vanilla drops (raw metal, gems; the block with silk touch), as the
                // direct-break path does.
                class_310.method_1551().execute(() -> {
                    // For ore blocks the inventory argument is not used; the task executor's
                    // vanilla ore-drop routine credits the companion instead of dropOf's single
                    // item.
                    if (TaskExecutor.isOreBlock(state.method_26204()))
                        PriviZaClient.companionManager.getTaskExecutor().systemSimulateVanillaOreDrops(state.method_26204(), companion);
                    else inventory.insertOrDrop(new class_1799(drop, 1), companion);
                });
            }
        });
        // True means only that the break was queued, not that it happened.
        return true;
    }

    /** The single item the block gives: stone gives cobblestone, deepslate cobbled deepslate, air nothing. */
    private static class_1792 dropOf(class_2680 state) {
        String id = NovaWorldUtils.blockId(state);
        // Only stone and deepslate are remapped, for example "stone" gives "cobblestone"; every
        // other id yields null here and falls back to the block's own item.
        String dropId = id.equals("stone") ? "cobblestone" : id.equals("deepslate") ? "cobbled_deepslate" : null;
        class_1792 item = dropId != null
            ? class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", dropId))
            : state.method_26204().method_8389();
        // A block whose item resolves to the air item, or to nothing, yields null, which the
        // caller treats as no drop.
        return item == null || item == class_1802.field_8162 ? null : item;
    }
}
