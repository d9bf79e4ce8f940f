package com.priviza.tasks;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Holds the companion's task state and advances it one call at a time; the smelting pipeline and
 * auto-deposit keep their progress in fields so they can resume on the next call.
 */
public class TaskExecutor {

    private BehaviorMode mode = BehaviorMode.FOLLOWING;

    private net.minecraft.class_2338 tunnelTarget = null;
    private int tunnelPhase = 0;
    private net.minecraft.class_2350 tunnelDir = null;
    private net.minecraft.class_2338 craftTablePos = null;
    private net.minecraft.class_2338 furnacePos = null;

    /**
     * smeltPipelinePhase runs 0 to 5; smeltPipelineCooldown counts calls since the last phase
     * change and gates each phase.
     */
    private boolean smeltPipelinePending = false;
    private int smeltPipelinePhase = 0;
    private String smeltPipelineItem = null;
    private int smeltPipelineCount = 0;
    private boolean smeltPipelineWait = false;
    private int smeltPipelineCooldown = 0;

    private boolean autoDepositPending = false;
    private net.minecraft.class_2338 autoDepositChestPos = null;
    private net.minecraft.class_2338 savedMiningPos = null;
    /**
     * -1 means no tunnel phase is saved; doAutoDeposit resets it to -1 after restoring.
     */
    private int savedTunnelPhase = -1;
    private net.minecraft.class_2350 savedTunnelDir = null;
    private net.minecraft.class_2338 savedTunnelTarget = null;
    private boolean autoDepositDisabled = false;
    private int autoDepositCooldown = 0;

    private boolean guardMode = false;

    private final CompanionInventory inventory = new CompanionInventory();

    /**
     * Does nothing until smeltPipelinePending is set. Every phase change resets the cooldown to 0,
     * and the increment comes first, so a "< 5" gate proceeds on the fifth call after the change.
     */
    private void doSmeltPipeline(class_310 client, CompanionEntity companion) {
        if (!smeltPipelinePending)
            return;
        smeltPipelineCooldown++;

        switch (smeltPipelinePhase) {
            case 0: { // Check inventory for furnace
                // These counts match by keyword, so any item whose id contains the word counts
                // toward the total.
                boolean hasFurnaceItem = inventory.countByKeyword("furnace") > 0;
                boolean hasCobble = inventory.countByKeyword("cobblestone") >= 8;
                boolean needsFurnace = !hasFurnaceItem;
                boolean needsCraftTable = needsFurnace && hasCobble;

                // With a furnace item already held, every table and crafting step is skipped and
                // the pipeline goes straight to placing it.
                if (!needsFurnace) {
                    debugLog("SMELT_PIPELINE: Have furnace item, skipping to phase 4");
                    smeltPipelinePhase = 4;
                    smeltPipelineCooldown = 0;
                    return;
                }

                // Neither a furnace nor enough cobblestone to craft one
                if (!hasCobble && !hasFurnaceItem) {
                    debugLog("SMELT_PIPELINE: No furnace and no cobblestone — aborting");
                    smeltPipelinePending = false;
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_30163("§b"
                                + PriviZaClient.config.companionName
                                + "§7: I need either a furnace or 8 cobblestone to smelt!"), false);
                    }
                    return;
                }

                // Try to find existing crafting table
                class_2338 table = findCraftingTableNearby(client);
                // A table already in the world skips crafting and placing one; phase 3 walks to it
                // before crafting the furnace.
                if (table != null) {
                    debugLog("SMELT_PIPELINE: Crafting table found at " + table.method_23854() + ", skipping to phase 3");
                    craftTablePos = table;
                    smeltPipelinePhase = 3;
                    smeltPipelineCooldown = 0;
                    return;
                }
                // Do we need to craft a table first?
                boolean hasTableItem = inventory.countByKeyword("crafting_table") > 0;
                if (hasTableItem) {
                    debugLog("SMELT_PIPELINE: Have crafting table item, skipping to phase 2");
                    smeltPipelinePhase = 2;
                    smeltPipelineCooldown = 0;
                    return;
                }
                // Check if we have planks or logs
                boolean hasPlanks = inventory.countByKeyword("planks") >= 4;
                // Four planks are enough for the table; planks are only made from logs when fewer
                // than four are held.
                if (!hasPlanks) {
                    String logType = inventory.findFirstLogType();
                    if (logType == null) {
                        debugLog("SMELT_PIPELINE: No planks, no logs — aborting");
                        smeltPipelinePending = false;
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(class_2561.method_30163("§b"
                                    + PriviZaClient.config.companionName
                                    + "§7: I need logs or planks to make a crafting table, then a furnace!"),
                                    false);
                        }
                        return;
                    }
                    // Craft 8 planks from this log type
                    debugLog("SMELT_PIPELINE: Crafting planks from " + logType);
                    companion.setStatusText("Crafting planks...");
                    // Two logs give 8 planks here, so 4 are used for the table and 4 are left
                    // over. The plank id comes from swapping "_log" for "_planks" in the log id.
                    String plankType = logType.replace("_log", "_planks");
                    consumeItemByKeyword(logType, 2);
                    // An item is inserted only when the lookup returns non-null.
                    Optional.ofNullable((class_1792) class_7923.field_41178.method_63535(
                            class_2960.method_60655("minecraft", plankType)))
                            .ifPresent(i -> inventory.insert(new class_1799(i, 8)));
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(
                                class_2561.method_30163(
                                        "§b" + PriviZaClient.config.companionName
                                                + "§a: Crafted 8x " + plankType.replace("_", " ") + "!"),
                                false);
                    debugLog("SMELT_PIPELINE: Crafted 8x " + plankType);
                }
                // Both the plank path and the path with planks already held continue to phase 1.
                smeltPipelinePhase = 1;
                smeltPipelineCooldown = 0;
                break;
            }

            case 1: { // craft crafting table from planks
                if (smeltPipelineCooldown < 5) {
                    companion.setStatusText("Crafting table...");
                    return;
                }
                debugLog("SMELT_PIPELINE: Crafting crafting_table from planks");
                // Consumes without re-checking; phase 0 only reaches this phase with at least 4
                // planks or after making 8.
                consumeItemByKeyword("planks", 4);
                Optional.ofNullable((class_1792) class_7923.field_41178.method_63535(
                        class_2960.method_60655("minecraft", "crafting_table")))
                        .ifPresent(i -> inventory.insert(new class_1799(i, 1)));
                if (client.field_1724 != null)
                    client.field_1724.method_7353(class_2561.method_30163(
                            "§b" + PriviZaClient.config.companionName + "§a: Crafted a crafting table!"), false);
                debugLog("SMELT_PIPELINE: Crafted crafting_table");
                smeltPipelinePhase = 2;
                smeltPipelineCooldown = 0;
                break;
            }

            case 2: { // place crafting table
                if (smeltPipelineCooldown < 5) {
                    companion.setStatusText("Placing table...");
                    return;
                }
                class_2338 placePos = findOpenSpotNear(client.field_1687, companion.method_24515());
                if (placePos != null) {
                    placeBlockServerSide(client, placePos, class_2246.field_9980);
                    consumeItemByKeyword("crafting_table", 1);
                    craftTablePos = placePos;
                    WorldMemory.getInstance().rememberWorkstation("crafting_table", placePos);
                    debugLog("SMELT_PIPELINE: Placed crafting table at " + placePos.method_23854());
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(
                                class_2561.method_30163(
                                        "§b" + PriviZaClient.config.companionName + "§7: Placed a crafting table!"),
                                false);
                }
                // Advances even if nothing was placed. craftTablePos then keeps its earlier value,
                // which may be null.
                smeltPipelinePhase = 3;
                smeltPipelineCooldown = 0;
                break;
            }

            case 3: { // Craft furnace at table
                if (smeltPipelineCooldown < 5) {
                    companion.setStatusText("Crafting furnace...");
                    return;
                }
                // Navigate to table first if not close
                if (craftTablePos != null
                        && companion.getPos().method_1022(class_243.method_24953(craftTablePos)) > 2.5) {
                    moveTo(companion, class_243.method_24953(craftTablePos), 0.22f, client.field_1687);
                    companion.setStatusText("Going to table...");
                    return;
                }
                companion.triggerHandSwing();
                debugLog("SMELT_PIPELINE: Crafting furnace from 8 cobblestone");
                // Phase 0 checked for at least 8 cobblestone; the count is not checked again here.
                consumeItemByKeyword("cobblestone", 8);
                Optional.ofNullable((class_1792) class_7923.field_41178.method_63535(
                        class_2960.method_60655("minecraft", "furnace")))
                        .ifPresent(i -> inventory.insert(new class_1799(i, 1)));
                if (client.field_1724 != null)
                    client.field_1724.method_7353(class_2561.method_30163(
                            "§b" + PriviZaClient.config.companionName + "§a: Crafted a furnace!"), false);
                debugLog("SMELT_PIPELINE: Crafted furnace");
                smeltPipelinePhase = 4;
                smeltPipelineCooldown = 0;
                break;
            }

            case 4: { // place furnace
                if (smeltPipelineCooldown < 5) {
                    companion.setStatusText("Placing furnace...");
                    return;
                }
                class_2338 placePos = findOpenSpotNear(client.field_1687, companion.method_24515());
                if (placePos != null) {
                    placeBlockServerSide(client, placePos, class_2246.field_10181);
                    consumeItemByKeyword("furnace", 1);
                    furnacePos = placePos;
                    WorldMemory.getInstance().rememberWorkstation("furnace", placePos);
                    debugLog("SMELT_PIPELINE: Placed furnace at " + placePos.method_23854());
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(class_2561.method_30163(
                                "§b" + PriviZaClient.config.companionName + "§7: Placed a furnace!"), false);
                }
                // Moves to phase 5 even if placement was skipped; phase 5 reports the failure when
                // furnacePos is null.
                smeltPipelinePhase = 5;
                smeltPipelineCooldown = 0;
                break;
            }

            case 5: { // furnace placed, start smelting
                if (smeltPipelineCooldown < 3)
                    return;
                debugLog("SMELT_PIPELINE: Pipeline complete — starting smelt of " + smeltPipelineCount + "x "
                        + smeltPipelineItem);
                // Cleared before starting the smelt, so the pipeline runs once per request whether
                // or not a furnace was placed.
                smeltPipelinePending = false;
                if (furnacePos != null) {
                    startSmelt(furnacePos, smeltPipelineItem, smeltPipelineCount, smeltPipelineWait);
                    if (client.field_1724 != null) {
                        // Rough estimate of 10 seconds per item: 8 items are shown as "~80s".
                        int smeltTime = smeltPipelineCount * 10;
                        client.field_1724.method_7353(class_2561.method_30163(
                                "§b" + PriviZaClient.config.companionName + "§7: Now smelting "
                                        + smeltPipelineCount + "x " + smeltPipelineItem.replace("_", " ")
                                        + "! (~" + smeltTime + "s)"),
                                false);
                    }
                } else {
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(class_2561.method_30163(
                                "§b" + PriviZaClient.config.companionName
                                        + "§c: Something went wrong — couldn't place the furnace!"),
                                false);
                }
                smeltPipelineCooldown = 0;
                break;
            }
        }
    }

    // ---- Helper: find open spot near a position ----
    private class_2338 findOpenSpotNear(class_638 world, class_2338 center) {
        // Checked in this order; the first spot that qualifies is used.
        class_2338[] candidates = {
                center.method_10089(2),
                center.method_10088(2),
                center.method_10076(2),
                center.method_10077(2),
                center.method_10078(),
                center.method_10067(),
                center.method_10095(),
                center.method_10072()
        };
        for (class_2338 p : candidates) {
            // Air spot on top of a non-air, non-water block
            if (world.method_8320(p).method_26215() &&
                    !world.method_8320(p.method_10074()).method_26215() &&
                    world.method_8320(p.method_10074()).method_26204() != class_2246.field_10382) {
                return p;
            }
        }
        // fallback: try y+1 of each candidate
        for (class_2338 p : candidates) {
            class_2338 up = p.method_10084();
            if (world.method_8320(up).method_26215() &&
                    !world.method_8320(up.method_10074()).method_26215()) {
                return up;
            }
        }
        // Final fallback is returned without any check, so this method never returns null.
        return center.method_10078();
    }

    // ---- Helper: consume items from inventory by keyword ----
    private void consumeItemByKeyword(String keyword, int count) {
        String kw = keyword.toLowerCase();
        int remaining = count;
        for (int i = 0; i < inventory.size() && remaining > 0; i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960())
                continue;
            // Substring match on the lower-cased item id, so "cobblestone" also takes any item
            // whose id contains that word.
            if (!stack.method_7909().toString().toLowerCase().contains(kw))
                continue;
            int take = Math.min(stack.method_7947(), remaining);
            stack.method_7934(take);
            // Emptied slots are cleared so they read as empty from then on.
            if (stack.method_7960())
                inventory.clearSlot(i);
            remaining -= take;
        }
        debugLog("CONSUME: Removed " + (count - remaining) + "/" + count + "x matching '" + keyword + "'");
    }

    // ---- Helper: find a crafting table in the world near the player ----
    private class_2338 findCraftingTableNearby(class_310 client) {
        WorldMemory mem = WorldMemory.getInstance();
        CompanionEntity comp = null;
        if (client.field_1687 != null) {
            class_2338 center = class_2338.method_49638(
                    client.field_1724 != null
                            ? CompanionEntity.entityPos(client.field_1724)
                            : class_243.field_1353);
            // Check memory first
            class_2338 memPos = mem.findNearestWorkstation("crafting_table", center);
            // A remembered position is used only if that block is still a crafting table, so stale
            // memory entries are ignored.
            if (memPos != null
                    && client.field_1687.method_8320(memPos).method_26204() == class_2246.field_9980)
                return memPos;
            // Scan radius 12
            for (int x = -12; x <= 12; x++)
                for (int y = -4; y <= 4; y++)
                    for (int z = -12; z <= 12; z++) {
                        class_2338 p = center.method_10069(x, y, z);
                        if (client.field_1687.method_8320(p)
                                .method_26204() == class_2246.field_9980) {
                            // Stores the hit so the next search can skip the scan.
                            mem.rememberWorkstation("crafting_table", p);
                            return p;
                        }
                    }
        }
        return null;
    }

    /**
     * Walks to the chest, then queues a transfer on every call until the cooldown passes 5. The
     * sixth call at the chest ends the deposit and resumes mining.
     */
    private void doAutoDeposit(class_310 client, CompanionEntity companion) {
        // With no chest to go to, the deposit is dropped instead of retried.
        if (autoDepositChestPos == null) {
            autoDepositPending = false;
            return;
        }
        double dist = companion.getPos().method_1022(class_243.method_24953(autoDepositChestPos));
        if (dist > 2.5) {
            moveTo(companion, class_243.method_24953(autoDepositChestPos), 0.22f, client.field_1687);
            companion.setStatusText("Depositing...");
            return;
        }
        companion.triggerHandSwing();
        companion.setStatusText("Depositing items...");
        MinecraftServer server = client.method_1576();
        if (server != null) {
            class_3218 serverWorld = server.method_3847(client.field_1687.method_27983());
            if (serverWorld != null) {
                final class_2338 pos = autoDepositChestPos;
                // Logs only on the first call at the chest, before the cooldown starts counting.
                if (autoDepositCooldown == 0) {
                    debugLog("AUTO_DEPOSIT: At chest, starting transfer...");
                }
                // The chest is read and changed on the server thread. Without a server or server
                // world no items move, but the cooldown still advances and mining still resumes.
                server.execute(() -> {
                    class_2586 be = serverWorld.method_8321(pos);
                    if (be instanceof class_1263 ci) {
                        int deposited = 0;
                        for (int i = 0; i < inventory.size(); i++) {
                            class_1799 s = inventory.getStack(i);
                            if (s.method_7960())
                                continue;
                            // Works on a copy; the companion's slot is updated only after the
                            // chest has taken some of it.
                            class_1799 toInsert = s.method_7972();
                            boolean inserted = false;
                            // First pass tops up matching stacks in the chest up to their max
                            // count.
                            for (int j = 0; j < ci.method_5439() && !toInsert.method_7960(); j++) {
                                class_1799 ch = ci.method_5438(j);
                                if (!ch.method_7960() && class_1799.method_31577(ch, toInsert)) {
                                    int space = ch.method_7914() - ch.method_7947();
                                    int t = Math.min(space, toInsert.method_7947());
                                    if (t > 0) {
                                        ch.method_7933(t);
                                        toInsert.method_7934(t);
                                        inserted = true;
                                    }
                                }
                            }
                            // Second pass puts the whole remainder into the first empty slot;
                            // toInsert becomes empty, which ends the loop.
                            for (int j = 0; j < ci.method_5439() && !toInsert.method_7960(); j++) {
                                if (ci.method_5438(j).method_7960()) {
                                    ci.method_5447(j, toInsert.method_7972());
                                    toInsert = class_1799.field_8037;
                                    inserted = true;
                                }
                            }
                            // A stack the chest took only partly keeps its remainder in its slot.
                            // deposited counts stacks that moved at least partly.
                            if (inserted) {
                                if (toInsert.method_7960())
                                    inventory.clearSlot(i);
                                else
                                    inventory.setStack(i, toInsert);
                                deposited++;
                            }
                        }
                        ci.method_5431();
                        debugLog("AUTO_DEPOSIT: Deposited " + deposited + " stacks into chest");
                        // Records a snapshot of the whole chest with the "minecraft:" prefix
                        // removed, e.g. "12x cobblestone".
                        List<String> itemList = new ArrayList<>();
                        for (int i = 0; i < ci.method_5439(); i++) {
                            class_1799 s = ci.method_5438(i);
                            if (!s.method_7960())
                                itemList.add(s.method_7947() + "x "
                                        + s.method_7909().toString().replace("minecraft:", ""));
                        }
                        WorldMemory.getInstance().rememberChest(pos, itemList);
                    }
                });
            }
        }
        // Later transfer runs only find items the chest could not take or items picked up since
        // the last run.
        autoDepositCooldown++;
        if (autoDepositCooldown > 5) {
            final net.minecraft.class_2338 finalPos = savedMiningPos;
            debugLog("AUTO_DEPOSIT: Done depositing, returning to mining at "
                    + (finalPos != null ? finalPos.method_23854() : "current"));
            autoDepositPending = false;
            autoDepositChestPos = null;
            autoDepositCooldown = 0;
            if (finalPos != null) {
                // Puts the companion at the saved block's x/z centre (+0.5) and restores the
                // tunnel state saved with it.
                companion.method_5814(finalPos.method_10263() + 0.5, finalPos.method_10264(),
                        finalPos.method_10260() + 0.5);
                tunnelPhase = savedTunnelPhase;
                tunnelDir = savedTunnelDir;
                tunnelTarget = savedTunnelTarget;
            }
            savedMiningPos = null;
            savedTunnelPhase = -1;
            savedTunnelDir = null;
            savedTunnelTarget = null;
            // Mining mode is set even when no position was saved; the companion then resumes where
            // it stands.
            mode = BehaviorMode.MINING;
            companion.setMode(BehaviorMode.MINING);
            companion.setStatusText("Back to mining!");
            if (client.field_1724 != null)
                client.field_1724.method_7353(class_2561.method_30163(
                        "§b" + PriviZaClient.config.companionName + "§7: Dropped off my haul! Back to mining!"),
                        false);
        }
    }

    public void setAutoDepositDisabled(boolean disabled) {
        autoDepositDisabled = disabled;
    }

    public void startGuardMode() {
        guardMode = true;
        mode = BehaviorMode.DEFENDING;
    }

    /**
     * Only clears the flag; mode stays as it was.
     */
    public void stopGuardMode() {
        guardMode = false;
    }

    public boolean isGuardMode() {
        return guardMode;
    }

    /**
     * Checks equip slots 11 to 14. Each armor piece adds its tier + 1, so four tier-2 pieces give
     * 12.
     */
    public float getArmorDefense() {
        float defense = 0f;
        for (int slot : new int[]{11, 12, 13, 14}) {
            class_1799 armor = inventory.getEquipped(slot);
            if (!armor.method_7960() && CompanionEntity.isArmor(armor.method_7909())) {
                defense += CompanionEntity.getToolTier(armor.method_7909()) + 1;
            }
        }
        return defense;
    }

    private boolean navigatingToTarget = false;
    private net.minecraft.class_243 navigationTarget = null;

    public void startNavigateTo(double x, double y, double z) {
        navigationTarget = new net.minecraft.class_243(x, y, z);
        navigatingToTarget = true;
        // The log truncates coordinates toward zero, so -3.7 prints as -3.
        debugLog("NAVIGATE: Starting navigation to " + (int) x + "," + (int) y + "," + (int) z);
    }

    public boolean isNavigating() {
        return navigatingToTarget;
    }

    /**
     * Uses up one matching item, first from the main inventory and then from equip slots 0 to 19,
     * before any server check. It returns early if nothing matches.
     */
    public void throwProjectile(class_310 client, CompanionEntity companion, String projectileType) {
        if (client.field_1724 == null || client.field_1687 == null || companion == null) return;
        debugLog("THROW: Attempting to throw " + projectileType);

        // Find projectile in inventory
        String search = projectileType.toLowerCase().replace(" ", "_");
        boolean found = false;
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            if (!s.method_7909().toString().toLowerCase().contains(search)) continue;
            s.method_7934(1);
            if (s.method_7960()) inventory.clearSlot(i);
            found = true;
            break;
        }
        if (!found) {
            for (int i = 0; i < 20; i++) {
                class_1799 s = inventory.getEquipped(i);
                if (s.method_7960()) continue;
                if (!s.method_7909().toString().toLowerCase().contains(search)) continue;
                s.method_7934(1);
                if (s.method_7960()) inventory.clearEquipSlot(i);
                found = true;
                break;
            }
        }

        if (!found) {
            debugLog("THROW: Don't have any " + projectileType);
            return;
        }

        MinecraftServer server = client.method_1576();
        if (server == null) return;
        class_3218 serverWorld = server.method_3847(client.field_1687.method_27983());
        if (serverWorld == null) return;

        // Calculate direction based on where we'd look (use yaw/pitch)
        float yaw = companion.method_36454();
        // Negative pitch aims up. motY = -sin(-20°) ≈ 0.34, and the horizontal part is scaled by
        // cos(20°) ≈ 0.94.
        float pitch = -20f; // throw slightly upward
        // Yaw 0 gives motion toward +Z. After the 1.5 scale the velocity is about (0, 0.51, 1.41).
        double motX = -Math.sin(Math.toRadians(yaw)) * Math.cos(Math.toRadians(pitch));
        double motY = -Math.sin(Math.toRadians(pitch));
        double motZ = Math.cos(Math.toRadians(yaw)) * Math.cos(Math.toRadians(pitch));

        // Launches from 1.5 blocks above the companion's position.
        net.minecraft.class_243 spawnPos = companion.getPos().method_1031(0, 1.5, 0);
        final double finalMotX = motX, finalMotY = motY, finalMotZ = motZ;
        final net.minecraft.class_243 finalSpawnPos = spawnPos;
        server.execute(() -> {
            net.minecraft.class_1297 projectile = null;
            // Only the exact names "ender_pearl", "snowball" and "egg" create an entity; any other
            // match uses up the item and throws nothing.
            switch (search) {
                case "ender_pearl" -> {
                    // A projectile is created only if this lookup within 50 of the spawn point
                    // returns a class_3222.
                    var p = serverWorld.method_18459(finalSpawnPos.field_1352, finalSpawnPos.field_1351, finalSpawnPos.field_1350, 50.0, false);
                    if (p instanceof net.minecraft.class_3222 sp) {
                        var ep = new net.minecraft.class_1684(net.minecraft.class_1299.field_6082, serverWorld);
                        ep.method_5814(sp.method_23317(), sp.method_23318(), sp.method_23321());
                        projectile = ep;
                    }
                }
                case "snowball" -> {
                    var p = serverWorld.method_18459(finalSpawnPos.field_1352, finalSpawnPos.field_1351, finalSpawnPos.field_1350, 50.0, false);
                    if (p instanceof net.minecraft.class_3222 sp) {
                        var sb = new net.minecraft.class_1680(net.minecraft.class_1299.field_6068, serverWorld);
                        sb.method_5814(sp.method_23317(), sp.method_23318(), sp.method_23321());
                        projectile = sb;
                    }
                }
                case "egg" -> {
                    var p = serverWorld.method_18459(finalSpawnPos.field_1352, finalSpawnPos.field_1351, finalSpawnPos.field_1350, 50.0, false);
                    if (p instanceof net.minecraft.class_3222 sp) {
                        var eg = new net.minecraft.class_1681(net.minecraft.class_1299.field_6144, serverWorld);
                        eg.method_5814(sp.method_23317(), sp.method_23318(), sp.method_23321());
                        projectile = eg;
                    }
                }
            }
            if (projectile != null) {
                // Whatever position was set above is replaced by the companion-based spawn point.
                projectile.method_33574(finalSpawnPos);
                projectile.method_18800(finalMotX * 1.5, finalMotY * 1.5, finalMotZ * 1.5);
                // Spawning an entity that is already tracked throws IllegalStateException; it is
                // logged and the throw is skipped.
                try {
                    serverWorld.method_8649(projectile);
                } catch (IllegalStateException ise) {
                    // Entity already tracked — skip
                    debugLog("SPAWN: Projectile entity already tracked, skipping: " + ise.getMessage());
                }
            }
        });

        companion.triggerHandSwing();
        debugLog("THROW: Threw " + projectileType + " from " + (int)spawnPos.field_1352 + "," + (int)spawnPos.field_1351 + "," + (int)spawnPos.field_1350);
    }

}
