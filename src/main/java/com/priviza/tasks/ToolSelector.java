/*
 * Picks an item stack from the companion's inventory for breaking a block. selectBestToolFor and
 * getBestToolForState rank stacks by method_7924 against a block state, and getBestToolForState
 * checks 20 equipment slots before the inventory. getBestToolForBlock instead guesses a tool kind
 * from substrings of a block name and ranks matches by material words in the item id. When nothing
 * qualifies, each method falls back to currentHeld, except that a null inventory gives
 * class_1799.field_8037 in the last two.
 */
package com.priviza.tasks;

import com.priviza.companion.CompanionInventory;

import net.minecraft.class_1799;
import net.minecraft.class_2680;
import net.minecraft.class_7923;

public class ToolSelector {
    private final CompanionInventory inventory;

    public ToolSelector(CompanionInventory inventory) {
        this.inventory = inventory;
    }

    public class_1799 selectBestToolFor(class_2680 state, class_1799 currentHeld) {
        if (inventory == null || state == null) return currentHeld;
        // Starting at 1.0 means a stack must be strictly faster than 1.0 to replace currentHeld;
        // ties keep the earlier slot.
        float bestSpeed = 1.0f;
        class_1799 best = currentHeld;
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960()) {
                float speed = stack.method_7924(state);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    best = stack;
                }
            }
        }
        return best;
    }

    public class_1799 getBestToolForBlock(String blockName, class_1799 currentHeld) {
        if (inventory == null) return class_1799.field_8037;

        String toolType = null;
        // A null blockName leaves toolType null, so no stack matches and currentHeld is returned.
        if (blockName != null) {
            String lower = blockName.toLowerCase();
            // The order of checks matters. For example, "sandstone" contains "stone" and maps to
            // pickaxe before the sand rule is reached, and "oak_log" maps to axe. Names that match
            // no rule also fall back to pickaxe.
            if (lower.contains("stone") || lower.contains("ore") || lower.contains("cobble") || lower.contains("deepslate")) {
                toolType = "pickaxe";
            } else if (lower.contains("log") || lower.contains("plank") || lower.contains("wood")) {
                toolType = "axe";
            } else if (lower.contains("dirt") || lower.contains("sand") || lower.contains("gravel") || lower.contains("clay")) {
                toolType = "shovel";
            } else if (lower.contains("wool") || lower.contains("leaves") || lower.contains("web")) {
                toolType = "shears";
            } else {
                toolType = "pickaxe";
            }
        }

        class_1799 best = class_1799.field_8037;
        float bestSpeed = 0;

        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (stack.method_7960()) continue;

            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();

            // "pickaxe" contains "axe", so pickaxes are excluded explicitly when an axe is wanted.
            if (toolType != null && itemId.contains(toolType)
                    && !(toolType.equals("axe") && itemId.contains("pickaxe"))) {
                // The tier comes from id substrings checked in this order. For example,
                // "diamond_pickaxe" scores 8 and "stone_pickaxe" scores 4. Any id with none of
                // these words, such as "wooden_pickaxe", scores 2.
                float speed = itemId.contains("netherite") ? 9.0f :
                             itemId.contains("diamond") ? 8.0f :
                             itemId.contains("iron") ? 6.0f :
                             itemId.contains("stone") ? 4.0f : 2.0f;

                // Every tier is above 0, so the first match is always taken; after that only a
                // strictly higher tier replaces it, and ties keep the earlier slot.
                if (speed > bestSpeed || best.method_7960()) {
                    best = stack;
                    bestSpeed = speed;
                }
            }
        }

        return best.method_7960() ? currentHeld : best;
    }

    public class_1799 getBestToolForState(class_2680 state, class_1799 currentHeld) {
        if (state == null || inventory == null) return class_1799.field_8037;
        class_1799 best = class_1799.field_8037;
        float bestSpeed = 1.0f;
        // Equipment indices 0 to 19 are scanned first, so on equal speed an equipment stack wins
        // over an inventory stack.
        for (int i = 0; i < 20; i++) {
            class_1799 stack = inventory.getEquipment(i);
            if (!stack.method_7960()) {
                float speed = stack.method_7924(state);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    best = stack;
                }
            }
        }
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 stack = inventory.getStack(i);
            if (!stack.method_7960()) {
                float speed = stack.method_7924(state);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    best = stack;
                }
            }
        }
        // If no stack beats 1.0, currentHeld is returned.
        return best.method_7960() ? currentHeld : best;
    }
}
