package com.priviza.tasks;

import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1893;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public class TaskExecutor {

    private boolean silkTouchMode = false;

    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;

    private void simulateVanillaOreDrops(class_2248 block, CompanionEntity e) {
        Random rng = new Random();
        int fortuneLevel = 0;
        boolean hasSilkTouch = false;
        class_1799 miningPick = heldItem; // the mining pickaxe
        if (!miningPick.method_7960()) {
            hasSilkTouch = enchLevel(class_1893.field_9099, miningPick) > 0;
        }
        if (hasSilkTouch && !silkTouchMode) {
            debugLog("ORE_PICK: Pickaxe has silk touch — getting ore block instead of drop");
        }
        // Check Fortune level for bonus drops
        if (!miningPick.method_7960()) {
            fortuneLevel = enchLevel(class_1893.field_9130, miningPick);
        }

        // With Silk Touch, the method returns here whether or not silkTouchMode is set, and
        // Fortune is never applied.
        if (hasSilkTouch) {
            // Silk Touch: drop the ore block itself
            class_1792 blockItem = block.method_8389();
            // A null item or class_1802.field_8162 inserts nothing and logs nothing.
            if (blockItem != null && blockItem != class_1802.field_8162) {
                class_1799 silkDrop = new class_1799(blockItem, 1);
                class_1799 leftover = inventory.insert(silkDrop);
                if (leftover.method_7960()) {
                    debugLog("VANILLA_DROP: " + block + " → 1x " + blockItem + " (Silk Touch)");
                } else {
                    debugLog("VANILLA_DROP: Inventory full! Lost " + blockItem + " (Silk Touch)");
                }
            }
            return;
        }

        // Vanilla ore drop logic (applies regardless of pickaxe tool)
        String dropItem = null;
        int dropCount = 0;
        int xpDrop = 0;
        // Matching is by substring of the lowercased block name, so any name containing an ore id,
        // such as a deepslate variant, takes that branch. The first matching branch wins.
        String blockName = block.toString().toLowerCase();

        if (blockName.contains("diamond_ore")) {
            dropItem = "diamond";
            dropCount = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            // The clamp keeps the count within 1 to 1+Fortune; for example, Fortune 3 gives 1 to 4
            // diamonds.
            dropCount = Math.min(dropCount, 1 + fortuneLevel);
            xpDrop = 3 + rng.nextInt(5);
        } else if (blockName.contains("lapis_ore")) {
            dropItem = "lapis_lazuli";
            int base = 4 + rng.nextInt(6);
            int multiplier = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            // Lapis count is a base of 4 to 9 times a multiplier of 1 to 1+Fortune; for example,
            // Fortune 3 allows up to 9 × 4 = 36.
            dropCount = base * multiplier;
            xpDrop = 2 + rng.nextInt(4);
        } else if (blockName.contains("redstone_ore")) {
            dropItem = "redstone";
            dropCount = 4 + rng.nextInt(2);
            // Redstone adds Fortune instead of multiplying: 4 to 5, plus 0 to Fortune.
            dropCount += (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            xpDrop = 1 + rng.nextInt(5);
        } else if (blockName.contains("coal_ore")) {
            dropItem = "coal";
            dropCount = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            xpDrop = rng.nextInt(3);
        } else if (blockName.contains("copper_ore")) {
            dropItem = "raw_copper";
            int base = 2 + rng.nextInt(4);
            int multiplier = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            // Copper works the same way: a base of 2 to 5 times the Fortune multiplier.
            dropCount = base * multiplier;
        } else if (blockName.contains("emerald_ore")) {
            dropItem = "emerald";
            dropCount = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
            xpDrop = 3 + rng.nextInt(5);
        } else if (blockName.contains("iron_ore")) {
            dropItem = "raw_iron";
            dropCount = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
        } else if (blockName.contains("gold_ore")) {
            dropItem = "raw_gold";
            dropCount = 1 + (fortuneLevel > 0 ? rng.nextInt(fortuneLevel + 1) : 0);
        } else if (blockName.contains("ancient_debris")) {
            dropItem = "ancient_debris";
            dropCount = 1;
        }

        // Blocks matching no branch leave dropItem null and produce no drop.
        if (dropItem != null && dropCount > 0) {
            Optional<class_1792> itemOpt = Optional.ofNullable(class_7923.field_41178.method_63535(
                class_2960.method_60655("minecraft", dropItem)));
            if (itemOpt.isPresent()) {
                class_1799 dropStack = new class_1799(itemOpt.get(), dropCount);
                class_1799 leftover = inventory.insert(dropStack);
                // On a partial insert, both the inserted line and the lost line are logged.
                int inserted = dropCount - leftover.method_7947();
                if (inserted > 0) {
                    debugLog("VANILLA_DROP: " + block + " → " + inserted + "x " + dropItem +
                        (fortuneLevel > 0 ? " (Fortune " + fortuneLevel + ")" : "") +
                        " | inv=" + inventory.getEmptySlotCount() + " empty slots");
                }
                if (!leftover.method_7960()) {
                    debugLog("VANILLA_DROP: Inventory full! Lost " + leftover.method_7947() + "x " + dropItem);
                }
            } else {
                debugLog("VANILLA_DROP: ERROR — item '" + dropItem + "' not found in registry!");
            }
        }
    }


    private int combatStuckTicks = 0;
    private boolean forceMelee = false;           // manual override
    private boolean forceMeleeByLOS = false;
    private int losBlockedCount = 0;
    private int losFailSwitchCount = 0;
    private int totalCombatTicks = 0;
    private long endermanChaseStartTick = -1;
    private double endermanChaseStartDist = -1;
    private final Map<Integer, Long> recentlyAbandonedMobs = new HashMap<>();

    /** Force melee combat mode (set by player command). */
    public void setForcesMelee(boolean melee) {
        forceMelee = melee;
        // A player command also clears the melee mode that was set by line of sight.
        forceMeleeByLOS = false;
        debugLog("COMBAT: forceMelee=" + melee + " (player command)");
    }
}
