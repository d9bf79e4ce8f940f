package com.priviza.tasks;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Executes AI-directed tasks.
 */
public class TaskExecutor {

    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;

    // ==================== FIND FISHING SPOT ====================

    /**
     * Find a suitable spot near water to stand for fishing.
     */
    private class_2338 findFishingSpot(class_310 mc, class_2338 center, int searchRadius) {
        if (isSolidStandable(mc, center) && mc.field_1687.method_8320(center.method_10084()).method_26215()
                && mc.field_1687.method_8320(center.method_10086(2)).method_26215()
                && findAdjacentWater(mc, center) != null) {
            debugLog("FISHING: Already at valid fishing spot " + center.method_23854());
            return center;
        }

        // Search in growing square rings around the center
        for (int r = 1; r <= searchRadius; r++) {
            // Only the outer ring of each square is visited, so nearer spots are always tried
            // first. Ring r has 8r columns, e.g. r = 2 gives 16 columns × 7 heights = 112
            // positions.
            for (int x = center.method_10263() - r; x <= center.method_10263() + r; x++) {
                for (int z = center.method_10260() - r; z <= center.method_10260() + r; z++) {
                    // This skips columns strictly inside the ring, because smaller r already
                    // covered them.
                    if (Math.abs(x - center.method_10263()) < r && Math.abs(z - center.method_10260()) < r)
                        continue;
                    // Heights run from 3 below to 3 above the center, lowest first. The first hit
                    // at that column wins.
                    for (int y = center.method_10264() - 3; y <= center.method_10264() + 3; y++) {
                        class_2338 standPos = new class_2338(x, y, z);
                        // This uses the same three tests as the center check above: a standable
                        // block, two clear blocks above it for the body, and a matching block
                        // beside it.
                        if (isSolidStandable(mc, standPos)
                                && mc.field_1687.method_8320(standPos.method_10084()).method_26215()
                                && mc.field_1687.method_8320(standPos.method_10086(2)).method_26215()
                                && findAdjacentWater(mc, standPos) != null) {
                            return standPos;
                        }
                    }
                }
            }
        }
        // This is reached when nothing within searchRadius qualifies. A radius below 1 means only
        // the center is checked.
        return null;
    }

    /**
     * Check if the companion has enough materials to craft a fishing rod.
     * Fishing rod recipe: 3 sticks + 2 string.
     * Sticks can be crafted from planks (2 planks = 4 sticks).
     */
    public boolean canCraftFishingRod() {
        int sticks = inventory.countByKeyword("stick");
        int string = inventory.countByKeyword("string");
        int planks = inventory.countByKeyword("planks");
        int logs = inventory.countByKeyword("log");

        // Can we get 3 sticks? Need sticks directly or via planks
        int simPlanks = planks + logs * 4;
        int simSticks = sticks;
        if (simSticks < 3 && simPlanks >= 2) {
            int planksToUse = Math.min(simPlanks, 2);
            // For example, 1 stick + 1 log gives simPlanks = 4, so 2 planks are used and simSticks
            // = 1 + 4 = 5.
            simSticks += (planksToUse / 2) * 4;
        }

        return simSticks >= 3 && string >= 2;
    }

    private class_2338 findAdjacentWater(class_310 mc, class_2338 pos) {
        // Only the four horizontal neighbours on the same level are tested, in this order. The
        // first match is returned.
        for (class_2350 dir : new class_2350[] { class_2350.field_11043, class_2350.field_11035, class_2350.field_11034,
                class_2350.field_11039 }) {
            class_2338 adjacent = pos.method_10093(dir);
            class_2248 b = mc.field_1687.method_8320(adjacent).method_26204();
            if (b == class_2246.field_10382) {
                return adjacent;
            }
        }
        return null;
    }

    private boolean isSolidStandable(class_310 mc, class_2338 pos) {
        class_2680 bs = mc.field_1687.method_8320(pos);
        class_2248 b = bs.method_26204();
        // These four block types are rejected before the general test.
        if (b == class_2246.field_10124 || b == class_2246.field_10543
                || b == class_2246.field_10382 || b == class_2246.field_10164)
            return false;
        // This block type is accepted no matter what method_26212 reports.
        if (b == class_2246.field_9987)
            return true;
        return bs.method_26212(mc.field_1687, pos);
    }

    /**
     * Equip a fishing rod into the companion's main hand.
     * Returns true if a rod was found/equipped.
     * Falls back to crafting one from the companion's materials, then from
     * the player's sticks and string.
     */
    private boolean equipFishingRod(class_310 mc, CompanionEntity companion) {
        if (companion == null) return false;
        // prefer already held rod
        class_1799 held = companion.getMainHandItem();
        // The id is matched by substring, so any item whose path contains "fishing_rod" counts.
        if (held != null && !held.method_7960() &&
                class_7923.field_41178.method_10221(held.method_7909()).method_12832().contains("fishing_rod")) {
            // heldItem is updated on every successful path so it stays in step with the
            // companion's main hand.
            heldItem = held;
            return true;
        }
        // Check equipment slots first
        class_1799 rod = null;
        // Equipment slots 0–19 are scanned before the general inventory.
        for (int i = 0; i < 20; i++) {
            class_1799 s = inventory.getEquipment(i);
            if (s != null && !s.method_7960() &&
                    class_7923.field_41178.method_10221(s.method_7909()).method_12832().contains("fishing_rod")) {
                rod = s;
                break;
            }
        }
        if (rod == null || rod.method_7960()) {
            for (int i = 0; i < inventory.size(); i++) {
                class_1799 s = inventory.getStack(i);
                if (!s.method_7960()
                        && class_7923.field_41178.method_10221(s.method_7909()).method_12832().contains("fishing_rod")) {
                    rod = s;
                    break;
                }
            }
        }
        if (rod != null && !rod.method_7960()) {
            heldItem = rod;
            companion.setMainHandItem(rod);
            debugLog("FISHING: Equipped fishing rod — "
                    + class_7923.field_41178.method_10221(rod.method_7909()).method_12832());
            return true;
        }

        // Auto-craft: 3 sticks + 2 string = fishing rod
        int currentSticks = inventory.countByKeyword("stick");
        int currentString = inventory.countByKeyword("string");
        debugLog("FISHING: Material check — sticks=" + currentSticks + " string=" + currentString
                + " planks=" + inventory.countByKeyword("planks") + " logs=" + inventory.countByKeyword("log"));

        // Step 1: If short of sticks, turn a log into planks and planks into sticks.
        if (currentSticks < 3 && (inventory.countByKeyword("log") > 0 || inventory.countByKeyword("planks") >= 2)) {
            int planksAvailable = inventory.countByKeyword("planks");
            int logsAvailable = inventory.countByKeyword("log");
            // A log is only broken down when fewer than 2 planks are present.
            if (planksAvailable < 2 && logsAvailable > 0) {
                inventory.removeByKeyword("log", 1);
                inventory.insert(new class_1799(class_1802.field_8118, 4));
                debugLog("FISHING: Auto-crafted 4 planks from 1 log");
            }
            planksAvailable = inventory.countByKeyword("planks");
            if (planksAvailable >= 2) {
                inventory.removeByKeyword("planks", 2);
                inventory.insert(new class_1799(class_1802.field_8600, 4));
                debugLog("FISHING: Auto-crafted 4 sticks from 2 planks");
            }
        }

        // Step 2: Fishing rod requires 3 sticks + 2 string
        int currentStringCheck = inventory.countByKeyword("string");
        if (inventory.countByKeyword("stick") >= 3 && currentStringCheck >= 2) {
            debugLog("FISHING: Auto-crafting fishing rod from 3 sticks + 2 string");
            inventory.removeByKeyword("stick", 3);
            inventory.removeByKeyword("string", 2);
            class_1799 crafted = new class_1799(class_1802.field_8378, 1);
            inventory.insert(crafted);
            heldItem = crafted;
            companion.setMainHandItem(crafted);
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_30163(
                        "§b" + PriviZaClient.config.companionName + "§a: Crafted a fishing rod!"), false);
            }
            return true;
        }

        // Step 3: If the companion lacks materials, borrow sticks and string
        // from the player's inventory and craft the rod from them.
        if (mc.field_1724 != null) {
            // The player's stacks are matched by exact id, unlike the keyword counts used for the
            // companion.
            int playerSticks = 0;
            int playerString = 0;
            class_1661 playerInv = mc.field_1724.method_31548();
            for (int slot = 0; slot < playerInv.method_5439(); slot++) {
                class_1799 stack = playerInv.method_5438(slot);
                if (!stack.method_7960()) {
                    String itemId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
                    if (itemId.equals("stick")) {
                        playerSticks += stack.method_7947();
                    } else if (itemId.equals("string")) {
                        playerString += stack.method_7947();
                    }
                }
            }
            debugLog("FISHING: Player has " + playerSticks + " sticks, " + playerString + " string");
            // Nothing is taken unless the totals cover the full recipe. This way the removal loops
            // below always finish and never leave a partial withdrawal.
            if (playerSticks >= 3 && playerString >= 2) {
                int sticksNeeded = 3;
                int stringNeeded = 2;
                for (int slot = 0; slot < playerInv.method_5439() && sticksNeeded > 0; slot++) {
                    class_1799 stack = playerInv.method_5438(slot);
                    if (!stack.method_7960()
                            && class_7923.field_41178.method_10221(stack.method_7909()).method_12832().equals("stick")) {
                        int take = Math.min(sticksNeeded, stack.method_7947());
                        // This shrinks the player's stack in place. A stack smaller than the
                        // remaining need is emptied, and the loop moves on to the next slot.
                        stack.method_7934(take);
                        sticksNeeded -= take;
                    }
                }
                for (int slot = 0; slot < playerInv.method_5439() && stringNeeded > 0; slot++) {
                    class_1799 stack = playerInv.method_5438(slot);
                    if (!stack.method_7960()
                            && class_7923.field_41178.method_10221(stack.method_7909()).method_12832().equals("string")) {
                        int take = Math.min(stringNeeded, stack.method_7947());
                        stack.method_7934(take);
                        stringNeeded -= take;
                    }
                }
                class_1799 crafted = new class_1799(class_1802.field_8378, 1);
                inventory.insert(crafted);
                heldItem = crafted;
                companion.setMainHandItem(crafted);
                mc.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName
                        + "§a: Borrowed your sticks and string — crafted a fishing rod!"), false);
                debugLog("FISHING: Bug #113 — auto-crafted rod from player's inventory sticks+string");
                return true;
            }
        }

        debugLog(
                "FISHING: No rod in inventory and not enough materials (need 3 sticks + 2 string). Give Nova a rod!");
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_30163("§b" + PriviZaClient.config.companionName
                    + "§7: I need a fishing rod! Give me one, or give me 3 sticks and 2 string to craft one."), false);
        }
        return false;
    }

    private boolean farmingActive = false;
    private int farmingPhase = 0;
    private class_2338 farmCenter = null;
    private int farmRadius = 5;
    private String farmCropType = "wheat";
    private int farmHarvestCount = 0;
    private int farmReplantCount = 0;
    private int farmWaterPlaced = 0;
    private int farmScanTick = 0;
    private boolean farmWaterDone = false;
}
