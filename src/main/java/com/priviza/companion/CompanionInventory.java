/*
 * Keeps a companion's items in two fixed arrays: twenty equipment slots addressed by the EQUIP_
 * constants and thirty-six carry slots. Each slot starts as the shared empty stack, so no slot is
 * ever null. Incoming stacks go through insert, which sends recognised gear through tryAutoEquip
 * and everything else to insertIntoCarry. insertFromPlayer fills carry directly and flags those
 * slots as player-given, and smartCleanup then leaves flagged slots alone. Much of the
 * classification tests substrings of the lower-cased item id, so the order of the checks decides
 * which slot or priority wins. Housekeeping methods such as tickEquipmentIntegrity,
 * autoRefillEquipment and consolidateStacks move stacks between the arrays, and writeNbt and
 * readNbt only work while a client world supplies registries.
 */
package com.priviza.companion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1819;
import net.minecraft.class_1835;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.server.MinecraftServer;

/**
 * Getters such as getStack, getEquipped, getBestTool and getScaffoldBlock return the stored stack
 * objects, not copies, so changing a returned stack's count changes the inventory.
 */
public class CompanionInventory {

    // Equipment slots
    public static final int EQUIP_SWORD = 0;
    public static final int EQUIP_SHIELD = 1;
    public static final int EQUIP_BOW = 2;
    public static final int EQUIP_ARROWS = 3;
    public static final int EQUIP_PICKAXE = 4;
    public static final int EQUIP_SHOVEL = 5;
    public static final int EQUIP_AXE = 6;
    public static final int EQUIP_HOE = 7;
    public static final int EQUIP_TORCHES = 8;
    public static final int EQUIP_FOOD = 9;
    /**
     * Slot indices jump from 9 to 11 and from 15 to 17; getDisplayLines labels index 10 with an
     * empty string and index 16 as Elytra.
     */
    public static final int EQUIP_HELMET = 11;
    public static final int EQUIP_CHESTPLATE = 12;
    public static final int EQUIP_LEGGINGS = 13;
    public static final int EQUIP_BOOTS = 14;
    public static final int EQUIP_TOTEM = 15;
    public static final int EQUIP_ROCKETS = 17;
    public static final int EQUIP_MISC_1 = 18;
    public static final int EQUIP_MISC_2 = 19;
    /**
     * EQUIP_SIZE is the array length, one past the highest index 19; every equipment loop and
     * bounds check runs up to it.
     */
    public static final int EQUIP_SIZE = 20;

    /**
     * Indexed by the EQUIP_ constants, one stack per slot; the constructor, readNbt and the clear
     * methods put the shared empty stack here rather than null.
     */
    private final class_1799[] equipment = new class_1799[EQUIP_SIZE];

    /**
     * getStack, setStack and clearSlot index carry directly without a bounds check, so their
     * callers must keep indices within 0 to 35.
     */
    private static final int CARRY_SIZE = 36;
    private final class_1799[] carry = new class_1799[CARRY_SIZE];

    // Track which carry slots have player-given items
    private final boolean[] carryPlayerGiven = new boolean[CARRY_SIZE];

    /**
     * Reserve sizes used by getKeepCount: 192 arrows (three stacks of 64) or 128 torches, counted
     * over carry and equipment together before any of them counts as surplus.
     */
    public static final int KEEP_ARROWS = 192;
    public static final int KEEP_TORCHES = 128;

        // How many of this stack to keep: arrows and torches keep a reserve across the whole inventory.
        public int getKeepCount(class_1799 stack) {
            if (stack.method_7960()) return 0;
            // Matching is by substring of the lower-cased id, so tipped or spectral arrows also
            // fall under the arrow reserve, and a redstone torch falls under the torch reserve.
            String name = stack.method_7909().toString().toLowerCase();
            int keepMin = 0;
            if (name.contains("arrow")) {
                keepMin = KEEP_ARROWS;
            } else if (name.contains("torch")) {
                keepMin = KEEP_TORCHES;
            } else {
                return 0; // everything else keeps nothing
            }
            // Count ALL copies across entire inventory
            int total = countAll(name);
            // A total within the reserve keeps the whole stack; for example, 150 arrows in all
            // means every arrow stack is kept in full.
            if (total <= keepMin) return stack.method_7947(); // keep everything in this stack
            // Example: with 256 arrows in all the surplus is 64, so a 64 stack can give 64 and
            // keeps 0; with 200 in all the surplus is 8, so a 64 stack keeps 56.
            int surplus = total - keepMin;
            int canGive = Math.min(surplus, stack.method_7947());
            return stack.method_7947() - canGive;
        }

    /**
     * Sums the counts of every carry and equipment stack whose lower-cased id contains keyword.
     * The keyword itself is not lower-cased, so one with upper-case letters matches nothing.
     */
    public int countAll(String keyword) {
        int total = 0;
        for (int i = 0; i < CARRY_SIZE; i++)
            if (!carry[i].method_7960() && carry[i].method_7909().toString().toLowerCase().contains(keyword))
                total += carry[i].method_7947();
        for (int i = 0; i < EQUIP_SIZE; i++)
            if (!equipment[i].method_7960() && equipment[i].method_7909().toString().toLowerCase().contains(keyword))
                total += equipment[i].method_7947();
        return total;
    }

    /**
     * Filling both arrays with the shared empty stack lets every method test for emptiness without
     * null checks; readNbt repeats the same fill before loading.
     */
    public CompanionInventory() {
        Arrays.fill(equipment, class_1799.field_8037);
        Arrays.fill(carry, class_1799.field_8037);
    }

    // ========== AUTO-EQUIP LOGIC ==========
    private boolean tryAutoEquip(class_1799 stack) {
        // Returns true only when the whole stack ended up in equipment, in which case the caller's
        // stack has been set to count 0. On false the stack may still have been partly drained
        // into a stackable slot.
        int slot = getEquipSlotFor(stack);
        if (slot < 0) return false;

        // Torches, Arrows, Food, Rockets: stack-fill logic
        if (slot == EQUIP_ARROWS || slot == EQUIP_TORCHES || slot == EQUIP_FOOD || slot == EQUIP_ROCKETS) {
            class_1799 current = equipment[slot];
            // An empty stackable slot takes the entire incoming stack, even one that is not full,
            // and later matching stacks are merged into it.
            if (current.method_7960()) {
                equipment[slot] = stack.method_7972();
                stack.method_7939(0); // the whole stack now lives in equipment
                return true;
            }
            // Merging needs the two stacks to be combinable; with cooked beef in the food slot,
            // arriving bread cannot merge, so the method returns false and the bread is left for
            // carry.
            if (class_1799.method_31577(current, stack)) {
                // Example: 50 arrows equipped with a maximum of 64 and 20 arriving give a space of
                // 14, so 14 move, 6 stay in the incoming stack and the method returns false.
                int space = current.method_7914() - current.method_7947();
                int transfer = Math.min(space, stack.method_7947());
                if (transfer > 0) {
                    current.method_7933(transfer);
                    stack.method_7934(transfer);
                    return stack.method_7960();
                }
            }
            return false;
        }

        // Normal tool/armor logic: better tier wins, old goes to carry
        class_1799 current = equipment[slot];
        if (current.method_7960()) {
            equipment[slot] = stack.method_7972();
            stack.method_7939(0); // the whole stack now lives in equipment
            return true;
        }
        // Tiers come from CompanionEntity.getToolTier. Only a strictly higher tier replaces the
        // equipped item, so an equal-tier duplicate is refused.
        int currentLevel = getToolLevel(current);
        int newLevel = getToolLevel(stack);
        if (newLevel > currentLevel) {
            // The old item has to fit into carry before the swap. If carry keeps back part of it,
            // that leftover goes back into the equipment slot and the new stack is not equipped.
            class_1799 rest = insertIntoCarry(current);
            if (!rest.method_7960()) {
                equipment[slot] = rest;
                return false;
            }
            // A copy is stored and the caller's stack is set to count 0, which is how callers tell
            // from the count that the item was taken.
            equipment[slot] = stack.method_7972();
            stack.method_7939(0); // the whole stack now lives in equipment
            return true;
        }
        return false;
    }

    /**
     * Returns an EQUIP_ index or -1, and the first test that matches wins. The CompanionEntity
     * tool tests therefore beat any name test, and the arrow, torch, totem and rocket name tests
     * run before the armor and food tests.
     */
    private int getEquipSlotFor(class_1799 stack) {
        class_1792 item = stack.method_7909();
        if (CompanionEntity.isPickaxe(item)) return EQUIP_PICKAXE;
        if (CompanionEntity.isAxe(item)) return EQUIP_AXE;
        if (CompanionEntity.isSword(item)) return EQUIP_SWORD;
        if (CompanionEntity.isShovel(item)) return EQUIP_SHOVEL;
        if (CompanionEntity.isHoe(item)) return EQUIP_HOE;
        if (item instanceof class_1819) return EQUIP_SHIELD;
        if (item instanceof class_1753 || item instanceof class_1764) return EQUIP_BOW;
        // Name tests use the lower-cased id; for example, minecraft:spectral_arrow contains arrow
        // and maps to EQUIP_ARROWS.
        String itemName = item.toString().toLowerCase();
        if (itemName.contains("arrow")) return EQUIP_ARROWS;
        // minecraft:redstone_torch contains torch but is excluded here, so it goes on through the
        // remaining tests.
        if (itemName.contains("torch") && !itemName.contains("redstone")) return EQUIP_TORCHES;
        if (itemName.contains("totem")) return EQUIP_TOTEM;
        // Fireworks / rockets go to the rockets slot
        if (itemName.contains("firework_rocket") || itemName.contains("rocket")) return EQUIP_ROCKETS;
        if (CompanionEntity.isArmor(item)) {
            String slotType = CompanionEntity.getArmorSlotType(item);
            // A getArmorSlotType value other than the four names returns -1 straight away, without
            // trying the name-based armor tests below.
            switch (slotType) {
                case "helmet": return EQUIP_HELMET;
                case "chestplate": return EQUIP_CHESTPLATE;
                case "leggings": return EQUIP_LEGGINGS;
                case "boots": return EQUIP_BOOTS;
                default: return -1;
            }
        }
        // Armor recognised by name only
        if (itemName.contains("helmet") || itemName.contains("cap")) return EQUIP_HELMET;
        if (itemName.contains("chestplate") || itemName.contains("tunic")) return EQUIP_CHESTPLATE;
        if (itemName.contains("leggings") || itemName.contains("pants")) return EQUIP_LEGGINGS;
        if (itemName.contains("boots")) return EQUIP_BOOTS;
        if (isFoodItem(itemName)) return EQUIP_FOOD;
        // The slot chosen depends on the current state: MISC_1 while it is empty, otherwise
        // MISC_2, whatever MISC_2 already holds.
        if (itemName.contains("fishing_rod") || itemName.contains("spyglass") ||
                itemName.contains("lead") || itemName.contains("name_tag") ||
                itemName.contains("compass") || itemName.contains("clock")) {
            // Survival gear: MISC_1 if free, otherwise MISC_2
            if (equipment[EQUIP_MISC_1].method_7960()) return EQUIP_MISC_1;
            return EQUIP_MISC_2;
        }

        return -1; // All other items go to carry
    }

    // Name-based food check.
    public static boolean isFoodItem(String itemName) {
        // Lower-cases its argument, so callers may pass the raw id. Any substring counts:
        // minecraft:golden_carrot matches through carrot, and minecraft:enchanted_golden_apple
        // matches through apple.
        String n = itemName.toLowerCase();
        return n.contains("cooked_") || n.contains("steak") || n.contains("bread") ||
            n.contains("apple") || n.contains("golden_apple") || n.contains("baked_potato") ||
            n.contains("cookie") || n.contains("cake") || n.contains("pumpkin_pie") ||
            n.contains("melon_slice") || n.contains("sweet_berries") ||
            n.contains("carrot") || n.contains("potato") || n.contains("beetroot") ||
            n.contains("raw_beef") || n.contains("raw_porkchop") || n.contains("raw_chicken") ||
            n.contains("raw_mutton") || n.contains("raw_rabbit") || n.contains("raw_salmon") ||
            n.contains("raw_cod") || n.contains("mushroom_stew") || n.contains("rabbit_stew") ||
            n.contains("beetroot_soup") || n.contains("dried_kelp") ||
            n.contains("honey_bottle") || n.contains("beef") || n.contains("chorus_fruit");
    }

    /**
     * An empty stack ranks -1, so an empty equipment slot compares lower than any stack whose tier
     * is 0 or more.
     */
    private int getToolLevel(class_1799 stack) {
        if (stack.method_7960()) return -1;
        return CompanionEntity.getToolTier(stack.method_7909());
    }

    /**
     * Used by insert as the gate for auto-equipping. A stack for which this returns false skips
     * tryAutoEquip and goes to carry, even when getEquipSlotFor has a slot for it;
     * tickEquipmentIntegrity or autoEquipAll can move it later.
     */
    public static boolean isToolOrWeapon(class_1799 stack) {
        if (stack.method_7960()) return false;
        class_1792 item = stack.method_7909();
        if (CompanionEntity.isPickaxe(item) || CompanionEntity.isSword(item) ||
            item instanceof class_1819 ||
            item instanceof class_1753 || item instanceof class_1764 ||
            item instanceof class_1835 || item instanceof class_1787) return true;
        String name = item.toString().toLowerCase();
        if (name.contains("arrow") || name.contains("torch")) return true;
        if (name.contains("totem") || name.contains("rocket")) return true;
        if (CompanionEntity.isArmor(item)) return true;
        if (name.contains("helmet") || name.contains("chestplate") ||
            name.contains("leggings") || name.contains("boots")) return true;
        if (isFoodItem(name)) return true;
        return false;
    }

    // ========== PUBLIC API ==========
    public class_1799 getEquipped(int slot) {
        // An out-of-range index returns the empty stack instead of throwing; an index in range
        // returns the stored stack itself.
        return slot >= 0 && slot < EQUIP_SIZE ? equipment[slot] : class_1799.field_8037;
    }

    public void clearEquipSlot(int slot) {
        // Out-of-range indices are ignored.
        if (slot >= 0 && slot < EQUIP_SIZE) equipment[slot] = class_1799.field_8037;
    }

    /**
     * Returns the designated equipment stack when that slot is filled; otherwise the highest-tier
     * matching carry stack, or the empty stack if none matches. For bow or an unknown type the
     * carry scan matches nothing, so only the slot can supply a result.
     */
    public class_1799 getBestTool(String type) {
        // Check the designated slot first
        int slot = switch(type) {
            case "pickaxe" -> EQUIP_PICKAXE;
            case "axe" -> EQUIP_AXE;
            case "sword" -> EQUIP_SWORD;
            case "shovel" -> EQUIP_SHOVEL;
            case "hoe" -> EQUIP_HOE;
            case "bow" -> EQUIP_BOW;
            default -> -1;
        };
        if (type.equals("pickaxe")) {
            // The main pickaxe slot always wins when filled.
            class_1799 mainPickaxe = equipment[EQUIP_PICKAXE];
            if (!mainPickaxe.method_7960()) return mainPickaxe;
        } else {
            if (slot >= 0 && !equipment[slot].method_7960()) return equipment[slot];
        }
        // Fallback: scan carry for any tool of that type
        class_1799 best = class_1799.field_8037;
        int bestLevel = -1;
        for (class_1799 s : carry) {
            if (s.method_7960()) continue;
            boolean match = switch(type) {
                case "pickaxe" -> CompanionEntity.isPickaxe(s.method_7909());
                case "axe" -> CompanionEntity.isAxe(s.method_7909());
                case "sword" -> CompanionEntity.isSword(s.method_7909());
                case "shovel" -> CompanionEntity.isShovel(s.method_7909());
                case "hoe" -> CompanionEntity.isHoe(s.method_7909());
                default -> false;
            };
            if (match) {
                int lvl = getToolLevel(s);
                // The strict comparison keeps the earliest carry slot among equal tiers, and a
                // tool whose tier is -1 or lower is never picked.
                if (lvl > bestLevel) { bestLevel = lvl; best = s; }
            }
        }
        return best;
    }

    // Returns the main pickaxe when it has Silk Touch; otherwise falls back to getBestTool("pickaxe").
    public class_1799 getSilkTouchPickaxe() {
        class_1799 p = equipment[EQUIP_PICKAXE];
        if (!p.method_7960() && CompanionEntity.enchLevel(class_1893.field_9099, p) > 0) return p;
        // If the main slot holds a pickaxe without the enchantment, getBestTool returns that same
        // main pickaxe, so the carry scan runs only when the main slot is empty.
        return getBestTool("pickaxe");
    }

    // Returns the main pickaxe when it has no Silk Touch; otherwise falls back to getBestTool("pickaxe").
    public class_1799 getEfficiencyPickaxe() {
        class_1799 p = equipment[EQUIP_PICKAXE];
        if (!p.method_7960() && CompanionEntity.enchLevel(class_1893.field_9099, p) == 0) return p;
        return getBestTool("pickaxe");
    }

    /**
     * Walks carry in slot order and counts only stacks moved whole. A stackable item only partly
     * merged into its slot stays in carry with a smaller count and is not counted.
     */
    public int autoEquipAll() {
        int equipped = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (s.method_7960()) continue;
            if (tryAutoEquip(s)) {
                // The drained stack is replaced with the shared empty stack so later loops see the
                // standard empty value in this slot.
                if (s.method_7960()) carry[i] = class_1799.field_8037;
                equipped++;
            }
        }
        return equipped;
    }

    // Auto-equips equippable items, the rest goes to carry. Returns what did not fit.
    public class_1799 insert(class_1799 stack) {
        if (stack.method_7960()) return class_1799.field_8037;
        // Working on a copy leaves the caller's stack untouched, so the caller must use the
        // returned leftover, not its own stack's count.
        stack = stack.method_7972();
        if (isToolOrWeapon(stack)) {
            // A false result may still have drained part of the stack into a stackable slot; only
            // the remainder goes on to carry.
            if (tryAutoEquip(stack)) return class_1799.field_8037;
        }
        return insertIntoCarry(stack);
    }

    /** Inserts the stack; what does not fit is dropped at the companion's feet, server-side as dropAllOnGround does. */
    public void insertOrDrop(class_1799 stack, CompanionEntity companion) {
        // Only the leftover is dropped. Nothing happens when the leftover is empty, the companion
        // is null, the client reports no server or no client world is loaded.
        class_1799 rest = insert(stack);
        class_310 mc = class_310.method_1551();
        MinecraftServer server = mc.method_1576();
        if (rest.method_7960() || companion == null || server == null || mc.field_1687 == null) return;
        // The dimension key and position are read on the calling thread. server.execute runs the
        // spawn later on the server's thread, looking up the server world that has the same key as
        // the client's current world.
        class_5321<class_1937> worldKey = mc.field_1687.method_27983();
        // The drop spawns half a block above the companion's position.
        double x = companion.method_23317(), y = companion.method_23318() + 0.5, z = companion.method_23321();
        server.execute(() -> {
            class_3218 sw = server.method_3847(worldKey);
            // If the server has no world for that key, the spawn is skipped.
            if (sw != null) sw.method_8649(new class_1542(sw, x, y, z, rest));
        });
    }

    /** The item id of the stack, e.g. "minecraft:water_bucket". */
    public static String itemName(class_1799 stack) { return stack.method_7909().toString(); }

    /**
     * Uses the same two passes as insertIntoCarry (top up combinable stacks, then the first empty
     * slot) and sets carryPlayerGiven on each slot it touches, so smartCleanup leaves them alone.
     * No auto-equip is tried.
     */
    public class_1799 insertFromPlayer(class_1799 stack) {
        if (stack.method_7960()) return class_1799.field_8037;
        stack = stack.method_7972();

        // Stack into existing
        for (int i = 0; i < CARRY_SIZE && !stack.method_7960(); i++) {
            class_1799 slot = carry[i];
            if (!slot.method_7960() && class_1799.method_31577(slot, stack)) {
                int space = slot.method_7914() - slot.method_7947();
                int transfer = Math.min(space, stack.method_7947());
                slot.method_7933(transfer);
                stack.method_7934(transfer);
                // Mark this slot as player-given
                carryPlayerGiven[i] = true;
            }
        }
        // Empty slots
        for (int i = 0; i < CARRY_SIZE && !stack.method_7960(); i++) {
            if (carry[i].method_7960()) {
                // Only one empty slot is used: the whole remainder goes in, stack becomes empty,
                // and the loop ends.
                carry[i] = stack.method_7972();
                carryPlayerGiven[i] = true;
                stack = class_1799.field_8037;
            }
        }
        return stack;
    }

    // Count how many carry slots are player-given (by the player, not auto-picked-up)
    public int countPlayerGivenSlots() {
        // Flags are not cleared when a slot is emptied by consumeOne, removeItem or dropSlot, so
        // empty slots are excluded from the count here.
        int count = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carryPlayerGiven[i] && !carry[i].method_7960()) count++;
        }
        return count;
    }

    /**
     * Example: adding 40 cobblestone when slot 3 holds 50 of a 64 maximum moves 14 into slot 3,
     * and the remaining 26 go into the first empty slot. With carry full, those 26 come back as
     * the leftover.
     */
    private class_1799 insertIntoCarry(class_1799 stack) {
        if (stack.method_7960()) return class_1799.field_8037;
        stack = stack.method_7972();
        for (int i = 0; i < CARRY_SIZE && !stack.method_7960(); i++) {
            class_1799 slot = carry[i];
            if (!slot.method_7960() && class_1799.method_31577(slot, stack)) {
                int space = slot.method_7914() - slot.method_7947();
                int transfer = Math.min(space, stack.method_7947());
                slot.method_7933(transfer);
                stack.method_7934(transfer);
            }
        }
        for (int i = 0; i < CARRY_SIZE && !stack.method_7960(); i++) {
            if (carry[i].method_7960()) {
                carry[i] = stack.method_7972();
                stack = class_1799.field_8037;
            }
        }
        return stack;
    }

    /**
     * An index outside 0 to 35 throws ArrayIndexOutOfBoundsException here, as it does in clearSlot
     * and setStack; getEquipment returns the empty stack instead.
     */
    public class_1799 getStack(int slot) { return carry[slot]; }
    public class_1799 getEquipment(int slot) { return slot >= 0 && slot < EQUIP_SIZE ? equipment[slot] : class_1799.field_8037; }
    /**
     * Gives the lower-cased ids of every non-empty slot, equipment first and then carry, each
     * followed by one space.
     */
    public String toKeywordString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960()) sb.append(equipment[i].method_7909().toString().toLowerCase()).append(" ");
        }
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (!carry[i].method_7960()) sb.append(carry[i].method_7909().toString().toLowerCase()).append(" ");
        }
        return sb.toString();
    }
    public void clearSlot(int slot) { carry[slot] = class_1799.field_8037; carryPlayerGiven[slot] = false; }
    public boolean isSlotPlayerGiven(int slot) { return slot >= 0 && slot < CARRY_SIZE && carryPlayerGiven[slot]; }
    /**
     * Unlike setStack, keeps the player-given flag in step: a non-empty stack marks the slot as
     * given by the player, and an empty one clears the mark.
     */
    public void setCarrySlot(int slot, class_1799 stack) {
        if (slot >= 0 && slot < CARRY_SIZE) {
            carry[slot] = stack.method_7972();
            if (!stack.method_7960()) carryPlayerGiven[slot] = true;
            else carryPlayerGiven[slot] = false;
        }
    }
    /**
     * Stores a copy with no tier or slot-type check, so any stack can be put at any equipment
     * index.
     */
    public void forceEquipSlot(int slot, class_1799 stack) {
        if (slot >= 0 && slot < EQUIP_SIZE) {
            equipment[slot] = stack.method_7972();
        }
    }
    public int getEquipSlotPublic(class_1799 stack) { return getEquipSlotFor(stack); }
    /**
     * Returns false first for fishing rods, spyglasses, bundles and any id containing map. It then
     * returns true for anything with a non-MISC equipment slot, or with an armor, totem or golden
     * apple name.
     */
    public boolean isProtectedItem(class_1799 stack) {
        if (stack.method_7960()) return false;
        class_1792 item = stack.method_7909();
        String name = item.toString().toLowerCase();
        if (name.contains("fishing_rod") || name.contains("spyglass") || name.contains("bundle") || name.contains("map")) return false;
        int slot = getEquipSlotFor(stack);
        if (slot >= 0 && slot != EQUIP_MISC_1 && slot != EQUIP_MISC_2) return true;
        if (name.contains("helmet") || name.contains("chestplate") || name.contains("leggings") || name.contains("boots")) return true;
        if (name.contains("totem")) return true;
        if (name.contains("golden_apple") || name.contains("enchanted_golden_apple")) return true;
        return false;
    }
    public void setStack(int slot, class_1799 stack) { carry[slot] = stack.method_7972(); }
    public int size() { return CARRY_SIZE; }

    // ========== EQUIPMENT AUTO-MANAGEMENT ==========
    /** Scan carry slots for items that should be equipped and move them into equipment.
     *  Fills empty equipment slots; swaps only if carry item is better tier than current equipped item.
     *  Returns number of items moved to equipment. */
    public int tickEquipmentIntegrity() {
        // Handles only kinds that fill a slot one item at a time; arrows, torches and food are
        // topped up by autoRefillEquipment and the refill methods instead.
        int moved = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (s.method_7960()) continue;
            // getEquipSlotFor may pick MISC_1 or MISC_2, depending on whether MISC_1 is empty at
            // that moment.
            int equipSlot = getEquipSlotFor(s);
            if (equipSlot < 0) continue;
            // Skip arrows, torches, food, and rockets — stackable slots are not handled here
            if (equipSlot == EQUIP_ARROWS || equipSlot == EQUIP_TORCHES ||
                    equipSlot == EQUIP_FOOD || equipSlot == EQUIP_ROCKETS) continue;

            // If equipment slot is empty, take from carry
            if (equipment[equipSlot].method_7960()) {
                equipment[equipSlot] = s.method_7972();
                carry[i] = class_1799.field_8037;
                moved++;
                continue;
            }

            // If carry item is better tool than equipped, swap
            int carryLevel = getToolLevel(s);
            int equipLevel = getToolLevel(equipment[equipSlot]);
            if (carryLevel > equipLevel) {
                // The swap leaves the number of used carry slots unchanged, because the displaced
                // item takes the carry slot the new one left. Unlike tryAutoEquip, it needs no
                // free slot.
                class_1799 oldEquip = equipment[equipSlot].method_7972();
                equipment[equipSlot] = s.method_7972();
                carry[i] = oldEquip; // Put old tool back in carry
                moved++;
            }
        }
        return moved;
    }

    /** Refill equipment slots for torches, arrows, and food from carry. */
    public int autoRefillEquipment() {
        // Returns the number of items moved across all three slots; food is matched with
        // isFoodItem instead of a keyword.
        int transferred = 0;
        transferred += refillEquipSlot(EQUIP_ARROWS, "arrow");
        transferred += refillEquipSlot(EQUIP_TORCHES, "torch");
        transferred += refillEquipSlot(EQUIP_FOOD, null); // null = any food
        return transferred;
    }

    /**
     * Walks carry in order. An empty slot takes the whole first matching stack; after that only
     * combinable stacks are merged, until the slot reaches its maximum. Example: 50 arrows
     * equipped, maximum 64, and 30 in carry moves 14 and leaves 16 in carry.
     */
    private int refillEquipSlot(int slot, String keyword) {
        class_1799 equipped = equipment[slot];
        if (!equipped.method_7960() && equipped.method_7947() >= equipped.method_7914()) return 0;
        int transferred = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (s.method_7960()) continue;
            boolean match;
            if (keyword != null) {
                match = s.method_7909().toString().toLowerCase().contains(keyword);
            } else {
                match = isFoodItem(s.method_7909().toString().toLowerCase());
            }
            if (match) {
                if (equipped.method_7960()) {
                    equipment[slot] = s.method_7972();
                    carry[i] = class_1799.field_8037;
                    // equipped must be read again after the assignment, because later iterations
                    // merge into it and test its count.
                    equipped = equipment[slot];
                    transferred += equipped.method_7947();
                } else if (class_1799.method_31577(equipped, s)) {
                    int space = equipped.method_7914() - equipped.method_7947();
                    int transfer = Math.min(space, s.method_7947());
                    if (transfer > 0) {
                        equipped.method_7933(transfer);
                        s.method_7934(transfer);
                        if (s.method_7960()) carry[i] = class_1799.field_8037;
                        transferred += transfer;
                    }
                }
                // Once the slot is full, further merges would find no space, so the scan stops.
                if (!equipped.method_7960() && equipped.method_7947() >= equipped.method_7914()) break;
            }
        }
        return transferred;
    }


    /** Merge duplicate stacks in carry. */
    public int consolidateStacks() {
        // Pulls items from later combinable stacks into each earlier non-full stack, so items
        // gather toward low indices, and returns how many carry slots were emptied. Example: slot
        // 0 with 20 and slot 3 with 50 of a 64 maximum leave slot 0 at 64 and slot 3 at 6, freeing
        // nothing.
        int freed = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 source = carry[i];
            if (source.method_7960() || source.method_7947() >= source.method_7914()) continue;
            for (int j = i + 1; j < CARRY_SIZE; j++) {
                class_1799 target = carry[j];
                if (target.method_7960()) continue;
                if (class_1799.method_31577(source, target)) {
                    int space = source.method_7914() - source.method_7947();
                    int transfer = Math.min(space, target.method_7947());
                    if (transfer > 0) {
                        source.method_7933(transfer);
                        target.method_7934(transfer);
                        if (target.method_7960()) { carry[j] = class_1799.field_8037; freed++; }
                    }
                    if (source.method_7947() >= source.method_7914()) break;
                }
            }
        }
        return freed;
    }

    // ========== UTILITY METHODS ==========
    public boolean isEmpty() {
        for (class_1799 s : carry) { if (!s.method_7960()) return false; }
        return true;
    }

    public boolean isFull() {
        for (class_1799 s : carry) { if (s.method_7960()) return false; }
        return true;
    }

    public int getEmptySlotCount() {
        int count = 0;
        for (class_1799 s : carry) { if (s.method_7960()) count++; }
        return count;
    }

    /** First empty carry slot, or -1 when carry is full. */
    public int findEmptySlot() {
        for (int i = 0; i < CARRY_SIZE; i++) if (carry[i].method_7960()) return i;
        return -1;
    }

    /** Takes one equipped item whose name contains the keyword (a lead sits in a MISC slot); false when none is equipped. */
    public boolean consumeEquippedByKeyword(String keyword) {
        // Searches equipment in index order and removes one item from the first matching slot. The
        // id is lower-cased but the keyword is not, so it must be given in lower case.
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (equipment[i].method_7960() || !equipment[i].method_7909().toString().toLowerCase().contains(keyword)) continue;
            equipment[i].method_7934(1);
            if (equipment[i].method_7960()) equipment[i] = class_1799.field_8037;
            return true;
        }
        return false;
    }

    public boolean isCompletelyEmpty() {
        for (class_1799 s : equipment) { if (!s.method_7960()) return false; }
        for (class_1799 s : carry) { if (!s.method_7960()) return false; }
        return true;
    }

    /** Get a scaffolding block from inventory (prefers a fixed set of common blocks). */
    public class_1799 getScaffoldBlock() {
        // Returns the stored carry stack itself, or the empty stack when nothing qualifies.
        Set<class_1792> preferred = Set.of(
                class_1802.field_8831, class_1802.field_20412,
                class_1802.field_20391, class_1802.field_8110,
                class_1802.field_8858, class_1802.field_8118,
                class_1802.field_8113, class_1802.field_8191,
                class_1802.field_8328, class_1802.field_29025,
                class_1802.field_20407, class_1802.field_20401,
                class_1802.field_20394);
        // First pass: look for preferred blocks
        for (class_1799 s : carry) {
            // The preferred set is searched first, so a preferred stack beats a non-preferred
            // block in an earlier slot.
            if (!s.method_7960() && preferred.contains(s.method_7909())) return s;
        }
        // Second pass: any non-ore block item, excluding a few specific blocks
        for (class_1799 s : carry) {
            if (!s.method_7960() && s.method_7909() instanceof class_1747 bi) {
                class_2248 b = bi.method_7711();
                String bn = b.toString();
                // Rejects any block whose name contains ore, as well as the four listed blocks;
                // the first other block item in carry order is returned.
                if (!bn.contains("ore") && b != class_2246.field_10201 && b != class_2246.field_10234
                        && b != class_2246.field_10205 && b != class_2246.field_10085)
                    return s;
            }
        }
        return class_1799.field_8037;
    }

    /** Consume one item matching a template. */
    public void consumeOne(class_1799 template) {
        // Removes one item from the first carry slot combinable with the template. It does nothing
        // when none matches, and it never looks at equipment.
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (!carry[i].method_7960() && class_1799.method_31577(carry[i], template)) {
                carry[i].method_7934(1);
                if (carry[i].method_7960()) carry[i] = class_1799.field_8037;
                return;
            }
        }
    }

    /** Count how many of a given item we have. */
    public int count(class_1792 item) {
        // Matches the exact item over carry only, so equipped stacks are not counted; countItem
        // computes the same total.
        int total = 0;
        for (class_1799 s : carry) { if (!s.method_7960() && s.method_7909() == item) total += s.method_7947(); }
        return total;
    }

    /** Get count of torches in equipment slot. */
    public int getTorchCount() {
        class_1799 torches = equipment[EQUIP_TORCHES];
        return torches.method_7960() ? 0 : torches.method_7947();
    }

    /** Returns true if companion has torches anywhere in inventory (equipped or carry). */
    public boolean hasTorches() {
        // Carry matches exclude redstone torches, as getEquipSlotFor does.
        if (getTorchCount() > 0) return true;
        for (class_1799 s : carry)
            if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains("torch")
                    && !s.method_7909().toString().toLowerCase().contains("redstone"))
                return true;
        return false;
    }

    /** Consume one torch from equipment. Returns true if consumed. */
    public boolean consumeTorch() {
        // Takes only from the equipment slot; torches in carry can be used only after
        // refillTorchSlot moves them there.
        class_1799 torches = equipment[EQUIP_TORCHES];
        if (!torches.method_7960() && torches.method_7947() > 0) {
            torches.method_7934(1);
            if (torches.method_7960()) equipment[EQUIP_TORCHES] = class_1799.field_8037;
            return true;
        }
        return false;
    }

    /** Refill torch equipment slot from carry. */
    public void refillTorchSlot() {
        // When the slot is empty, it takes the whole first torch stack and returns at once,
        // without topping it up from later stacks; refillEquipSlot keeps merging instead.
        class_1799 torchSlot = equipment[EQUIP_TORCHES];
        if (!torchSlot.method_7960() && torchSlot.method_7947() >= torchSlot.method_7914()) return; // already full
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (s.method_7960()) continue;
            String itemName = s.method_7909().toString().toLowerCase();
            if (itemName.contains("torch") && !itemName.contains("redstone")) {
                if (torchSlot.method_7960()) {
                    equipment[EQUIP_TORCHES] = s.method_7972();
                    carry[i] = class_1799.field_8037;
                    return;
                } else if (class_1799.method_31577(torchSlot, s)) {
                    int space = torchSlot.method_7914() - torchSlot.method_7947();
                    int transfer = Math.min(space, s.method_7947());
                    if (transfer > 0) {
                        torchSlot.method_7933(transfer);
                        s.method_7934(transfer);
                        if (s.method_7960()) carry[i] = class_1799.field_8037;
                    }
                    if (torchSlot.method_7947() >= torchSlot.method_7914()) return; // full
                }
            }
        }
    }

    public int getFoodCount() {
        class_1799 food = equipment[EQUIP_FOOD];
        return food.method_7960() ? 0 : food.method_7947();
    }

    /**
     * Passes the raw id, which isFoodItem lower-cases.
     */
    public boolean hasFood() {
        if (getFoodCount() > 0) return true;
        for (class_1799 s : carry)
            if (!s.method_7960() && isFoodItem(s.method_7909().toString()))
                return true;
        return false;
    }

    /** Consume one food item from equipment. Returns the item's hunger restore value (0 if none). */
    public int consumeFood() {
        // Prefers the equipped food and eats from the first carry food stack only when that slot
        // is empty. The return value is looked up by id; for example, minecraft:bread gives 5.
        class_1799 food = equipment[EQUIP_FOOD];
        if (!food.method_7960()) {
            String name = food.method_7909().toString().toLowerCase();
            food.method_7934(1);
            if (food.method_7960()) equipment[EQUIP_FOOD] = class_1799.field_8037;
            return getFoodHungerValue(name);
        }
        // Fallback: eat from carry if slot is empty
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (!s.method_7960() && isFoodItem(s.method_7909().toString())) {
                String name = s.method_7909().toString().toLowerCase();
                s.method_7934(1);
                if (s.method_7960()) carry[i] = class_1799.field_8037;
                return getFoodHungerValue(name);
            }
        }
        return 0;
    }

    /** Approximate hunger (food-bar) points restored per item. */
    public static int getFoodHungerValue(String name) {
        // Tests run top to bottom and the first match wins, so golden_apple must come before apple
        // and baked_potato before potato. Example: minecraft:enchanted_golden_apple matches
        // golden_apple and gives 4, minecraft:golden_carrot reaches carrot and gives 3, and
        // minecraft:beetroot matches nothing and gives the default 2.
        if (name.contains("cooked_beef") || name.contains("steak") || name.contains("cooked_beef")) return 8;
        if (name.contains("cooked_porkchop")) return 8;
        if (name.contains("golden_apple")) return 4;
        if (name.contains("cooked_chicken")) return 6;
        if (name.contains("cooked_mutton")) return 6;
        if (name.contains("cooked_salmon")) return 6;
        if (name.contains("cooked_cod")) return 5;
        if (name.contains("cooked_rabbit")) return 5;
        if (name.contains("bread")) return 5;
        if (name.contains("baked_potato")) return 5;
        if (name.contains("cookie")) return 2;
        if (name.contains("pumpkin_pie")) return 8;
        if (name.contains("cake")) return 2;
        if (name.contains("mushroom_stew") || name.contains("rabbit_stew")) return 6;
        if (name.contains("apple")) return 4;
        if (name.contains("melon_slice")) return 2;
        if (name.contains("sweet_berries")) return 2;
        if (name.contains("carrot")) return 3;
        // minecraft:poisonous_potato is excluded here and falls through to the default of 2.
        if (name.contains("potato") && !name.contains("baked") && !name.contains("poisonous")) return 1;
        if (name.contains("raw_")) return 2;
        if (name.contains("chorus_fruit")) return 4;
        return 2; // default
    }

    /** Get name of best food item available (for display). */
    public String getBestFoodName() {
        // Takes the first food found (equipped slot first, then carry order), not the most filling
        // one; for example, minecraft:cooked_beef becomes cooked beef. Returns null when there is
        // no food.
        class_1799 food = equipment[EQUIP_FOOD];
        if (!food.method_7960())
            return food.method_7909().toString().replace("minecraft:", "").replace("_", " ");
        for (class_1799 s : carry)
            if (!s.method_7960() && isFoodItem(s.method_7909().toString()))
                return s.method_7909().toString().replace("minecraft:", "").replace("_", " ");
        return null;
    }

    /** Emergency pick (HP critical or starving): any food, an enchanted golden apple only when nothing else is left. */
    public String getBestFoodNameEmergency() {
        // Returns null when findFood finds nothing; otherwise the name is formatted as in
        // getBestFoodName.
        class_1799 food = findFood(true);
        return food == null ? null : itemName(food).replace("minecraft:", "").replace("_", " ");
    }

    /** Eats one food as consumeFood does, but keeps enchanted golden apples for emergencies. */
    public int consumeBestFood() { return eatOne(findFood(false)); }
    /**
     * Same as consumeBestFood, except that an enchanted golden apple may be eaten when it is the
     * only food left.
     */
    public int consumeBestFoodEmergency() { return eatOne(findFood(true)); }

    // The equipped food slot first, then carry; an enchanted golden apple only in an emergency, and last.
    private class_1799 findFood(boolean emergency) {
        class_1799 enchanted = null;
        // Copies the carry references into a list with the equipped food stack at index 0, so
        // equipment is searched first without a separate loop. The first food that is not an
        // enchanted golden apple wins; the first enchanted golden apple is only remembered, and it
        // is returned only when emergency is true.
        List<class_1799> stacks = new ArrayList<>(Arrays.asList(carry));
        stacks.add(0, equipment[EQUIP_FOOD]);
        for (class_1799 s : stacks) {
            if (s.method_7960() || !isFoodItem(itemName(s))) continue;
            if (!itemName(s).contains("enchanted_golden_apple")) return s;
            if (enchanted == null) enchanted = s;
        }
        return emergency ? enchanted : null;
    }

    private int eatOne(class_1799 food) {
        if (food == null) return 0;
        String name = itemName(food).toLowerCase();
        // Decrements the found stack in place, in equipment or carry. Unlike consumeFood, an
        // emptied stack is not replaced with the shared empty stack.
        food.method_7934(1);
        return getFoodHungerValue(name);
    }

    /** Refill food equipment slot from carry. */
    public void refillFoodSlot() {
        // Follows the same flow as refillTorchSlot with isFoodItem as the test. Merging needs
        // combinable stacks, so with bread equipped, a carry stack of cooked beef is skipped.
        class_1799 foodSlot = equipment[EQUIP_FOOD];
        if (!foodSlot.method_7960() && foodSlot.method_7947() >= foodSlot.method_7914()) return;
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 s = carry[i];
            if (s.method_7960()) continue;
            if (isFoodItem(s.method_7909().toString())) {
                if (foodSlot.method_7960()) {
                    equipment[EQUIP_FOOD] = s.method_7972();
                    carry[i] = class_1799.field_8037;
                    return;
                } else if (class_1799.method_31577(foodSlot, s)) {
                    int space = foodSlot.method_7914() - foodSlot.method_7947();
                    int transfer = Math.min(space, s.method_7947());
                    if (transfer > 0) {
                        foodSlot.method_7933(transfer);
                        s.method_7934(transfer);
                        if (s.method_7960()) carry[i] = class_1799.field_8037;
                    }
                    if (foodSlot.method_7947() >= foodSlot.method_7914()) return;
                }
            }
        }
    }

    /**
     * Adds the equipped food count to the counts of every carry food stack.
     */
    public int getTotalFoodCount() {
        int total = getFoodCount();
        for (class_1799 s : carry)
            if (!s.method_7960() && isFoodItem(s.method_7909().toString()))
                total += s.method_7947();
        return total;
    }

    /**
     * Lists equipped ids without the minecraft: prefix, adding xN only for counts above 1. Then
     * come carry totals merged by id in first-seen order as Nx name, all joined by commas.
     * Example: a diamond sword, 64 torches and two carry stacks of 20 cobblestone give
     * diamond_sword, torchx64, 40x cobblestone.
     */
    public String getFullSummary() {
        StringBuilder sb = new StringBuilder();
        String[] slotLabels = {"Pickaxe","Axe","Sword","Shovel","Hoe","Shield","Bow","Arrows","Torches","Food","Helmet","Chestplate","Leggings","Boots"};
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(equipment[i].method_7909().toString().replace("minecraft:",""));
                if (equipment[i].method_7947() > 1) sb.append("x").append(equipment[i].method_7947());
            }
        }
        Map<String, Integer> items = new LinkedHashMap<>();
        for (class_1799 s : carry) {
            if (!s.method_7960()) {
                String name = s.method_7909().toString().replace("minecraft:","");
                items.merge(name, s.method_7947(), Integer::sum);
            }
        }
        for (var e : items.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append("x ").append(e.getKey());
        }
        return sb.length() > 0 ? sb.toString() : "empty";
    }

    /** Compact one-line summary. */
    public String getSummary() {
        StringBuilder sb = new StringBuilder();
        // Equipment summary
        List<String> equipped = new ArrayList<>();
        // An icon is added per equipment index only while the index is below the array length;
        // with 18 entries, slots 18 and 19 add no icon.
        String[] names = {"⛏", "⛏", "🪓", "⚔", "🔨", "🌾", "🛡", "🏹", "➹", "🔥", "🍗", "⛑", "🧺", "👖", "👢", "✝", "🪂", "🚀"};
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960() && i < names.length) {
                equipped.add(names[i]);
            }
        }
        if (!equipped.isEmpty()) {
            sb.append(String.join("", equipped)).append(" | ");
        }
        // Carry summary (top 3 items)
        Map<String, Integer> totals = new LinkedHashMap<>();
        for (class_1799 s : carry) {
            if (!s.method_7960()) {
                String name = s.method_7909().toString().replace("minecraft:", "");
                totals.merge(name, s.method_7947(), Integer::sum);
            }
        }
        if (!totals.isEmpty()) {
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(totals.entrySet());
            // Sorts item types by total count, largest first; the sort is stable, so ties keep
            // their first-seen carry order. Types past the third are shown only as a count, so
            // five types end in +2.
            sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            int shown = 0;
            for (var e : sorted) {
                if (shown > 0) sb.append(", ");
                sb.append(e.getValue()).append("x ").append(e.getKey());
                shown++;
                if (shown >= 3) break;
            }
            if (sorted.size() > 3) sb.append(" +").append(sorted.size() - 3);
        } else {
            // With empty carry, the text is only the icons, if any, followed by Inv: empty.
            sb.append("Inv: empty");
        }
        return sb.toString();
    }

    /** Summary lines showing equipment and all carry items.
     *  Returns merged counts: multiple stacks of the same item are combined into one line.
     *  Empty slots shown as a count so the player knows capacity remaining. */
    public List<String> getDisplayLines() {
        List<String> lines = new ArrayList<>();
        // Indexed by equipment slot (the EQUIP_ constants), so it needs at least EQUIP_SIZE
        // entries or slotNames[i] throws.
        String[] slotNames = {"Sword", "Shield", "Bow", "Arrows", "Pickaxe", "Shovel", "Axe", "Hoe",
            "Torches", "Food", "", "Helmet", "Chestplate", "Leggings", "Boots",
            "Totem", "Elytra", "Rockets", "Misc 1", "Misc 2"};
        // The Equipment header is added only before the first filled slot; the § codes are text
        // formatting prefixes.
        boolean hasEquip = false;
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960()) {
                if (!hasEquip) { lines.add("§6=== Equipment ==="); hasEquip = true; }
                lines.add("§7  " + slotNames[i] + ": §f" + equipment[i].method_7909().toString().replace("minecraft:", ""));
            }
        }
        // Merge duplicate stacks: item name → total count, sorted for stable display
        TreeMap<String, Integer> merged = new TreeMap<>();
        // The TreeMap orders carry totals alphabetically by id without the namespace, so
        // cobblestone comes before oak_log.
        int emptySlots = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carry[i].method_7960()) { emptySlots++; continue; }
            String itemName = carry[i].method_7909().toString().replace("minecraft:", "");
            merged.merge(itemName, carry[i].method_7947(), Integer::sum);
        }
        if (!merged.isEmpty()) {
            lines.add("§6=== Carry ===");
            for (var entry : merged.entrySet()) {
                lines.add("§7  " + entry.getValue() + "x §f" + entry.getKey());
            }
        }
        if (emptySlots > 0) {
            // Example: one empty slot prints (1 empty slot), and five print (5 empty slots).
            lines.add("§8  (" + emptySlots + " empty slot" + (emptySlots > 1 ? "s" : "") + ")");
        }
        return lines.isEmpty() ? List.of("§7(empty)") : lines;
    }

    // ========== ITEM COUNTING ==========
    public int getTotalItemCount() {
        // Counts carry only; equipment is left out.
        int total = 0;
        for (class_1799 s : carry) { if (!s.method_7960()) total += s.method_7947(); }
        return total;
    }

    public Map<String, Integer> getCarryItemsMap() {
        // Keys drop the minecraft: prefix and keep first-seen order, and stacks of the same id are
        // summed.
        Map<String, Integer> map = new LinkedHashMap<>();
        for (class_1799 s : carry) {
            if (!s.method_7960()) {
                String name = s.method_7909().toString().replace("minecraft:", "");
                map.merge(name, s.method_7947(), Integer::sum);
            }
        }
        return map;
    }

    /** Remove N items of given type from carry slots. */
    public int removeItem(class_1792 item, int count) {
        // Takes from the lowest carry slots first and returns how many were removed, which is less
        // than count when carry holds fewer. Example: count 10 with stacks of 4 and 8 takes 4 and
        // then 6, leaving 2.
        int removed = 0;
        for (int i = 0; i < CARRY_SIZE && removed < count; i++) {
            if (!carry[i].method_7960() && carry[i].method_7909() == item) {
                int take = Math.min(carry[i].method_7947(), count - removed);
                carry[i].method_7934(take);
                if (carry[i].method_7960()) carry[i] = class_1799.field_8037;
                removed += take;
            }
        }
        return removed;
    }

    /** Count how many items of a given type are in carry. */
    public int countItem(class_1792 item) {
        int total = 0;
        for (class_1799 s : carry)
            if (!s.method_7960() && s.method_7909() == item) total += s.method_7947();
        return total;
    }

    /** Remove N items matching keyword from carry slots. */
    public int removeByKeyword(String keyword, int count) {
        // The keyword is lower-cased like the ids, and any id that contains it counts, so log also
        // matches minecraft:oak_log.
        String kw = keyword.toLowerCase();
        int removed = 0;
        for (int i = 0; i < CARRY_SIZE && removed < count; i++) {
            if (!carry[i].method_7960() && carry[i].method_7909().toString().toLowerCase().contains(kw)) {
                int take = Math.min(carry[i].method_7947(), count - removed);
                carry[i].method_7934(take);
                if (carry[i].method_7960()) carry[i] = class_1799.field_8037;
                removed += take;
            }
        }
        return removed;
    }

    /** Count how many items matching keyword are in carry. */
    public int countByKeyword(String keyword) {
        String kw = keyword.toLowerCase();
        int total = 0;
        for (class_1799 s : carry)
            if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains(kw)) total += s.method_7947();
        return total;
    }

    /** Find the first log type in carry. */
    public String findFirstLogType() {
        // Preference follows this list, not carry order. A listed key is returned even when the id
        // only contains it, so minecraft:stripped_spruce_log yields spruce_log; the fallback
        // returns the whole id without its namespace.
        String[] logTypes = {"oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log"};
        for (String logType : logTypes) {
            for (class_1799 s : carry) {
                if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains(logType))
                    return logType;
            }
        }
        // Fallback: any item with "log" in the name
        for (class_1799 s : carry) {
            if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains("log"))
                return s.method_7909().toString().toLowerCase().replace("minecraft:", "");
        }
        return null;
    }

    /** Return count of usable fuel items in carry. */
    public int countFuel() {
        // These are substring tests: coal also covers charcoal, and _log and planks cover every id
        // containing those words.
        int total = 0;
        for (class_1799 s : carry) {
            if (s.method_7960()) continue;
            String name = s.method_7909().toString().toLowerCase();
            if (name.contains("coal") || name.contains("charcoal") || name.contains("planks")
             || name.contains("_log") || name.contains("stick") || name.contains("blaze_rod")
             || name.contains("lava_bucket") || name.contains("dried_kelp_block"))
                total += s.method_7947();
        }
        return total;
    }

    /** Consume exactly 1 fuel item for a furnace. Returns the burn time it provides (0 if none found). */
    public int consumeFuel() {
        // Prefer best fuel types first
        String[] fuelOrder = {"coal", "charcoal", "blaze_rod", "dried_kelp_block", "_log", "planks", "stick"};
        // Takes one item from the first carry stack that matches the earliest keyword in
        // fuelOrder, and returns a tick value chosen by that keyword. Because coal is tested first
        // and charcoal contains it, a charcoal stack is used under coal and returns 1600; with
        // only planks and sticks, planks go first and give 300.
        for (String fuel : fuelOrder) {
            for (int i = 0; i < CARRY_SIZE; i++) {
                if (carry[i].method_7960()) continue;
                String name = carry[i].method_7909().toString().toLowerCase();
                if (name.contains(fuel)) {
                    carry[i].method_7934(1);
                    if (carry[i].method_7960()) carry[i] = class_1799.field_8037;
                    // Return rough burn time in ticks
                    if (fuel.equals("coal") || fuel.equals("charcoal")) return 1600;
                    if (fuel.equals("blaze_rod")) return 2400;
                    if (fuel.equals("dried_kelp_block")) return 4000;
                    if (fuel.equals("_log")) return 300;
                    if (fuel.contains("planks")) return 300;
                    if (fuel.equals("stick")) return 100;
                    return 200;
                }
            }
        }
        return 0; // No fuel found
    }

    /** Snapshot of all item counts in carry. */
    public Map<class_1792, Integer> snapshotCarry() {
        // Keyed by item, with all carry stacks of each item summed; equipment is not included.
        Map<class_1792, Integer> snap = new LinkedHashMap<>();
        for (class_1799 s : carry) {
            if (!s.method_7960()) snap.merge(s.method_7909(), s.method_7947(), Integer::sum);
        }
        return snap;
    }

    /** Compare carry to a snapshot and return items gained. */
    public Map<class_1792, Integer> getNewItemsSince(Map<class_1792, Integer> snapshot) {
        // Only positive differences are kept, so losses are not reported. Example: 10 cobblestone
        // in the snapshot and 25 now give cobblestone 15; an item missing from the snapshot counts
        // from 0.
        Map<class_1792, Integer> current = snapshotCarry();
        Map<class_1792, Integer> newItems = new LinkedHashMap<>();
        for (var e : current.entrySet()) {
            int before = snapshot.getOrDefault(e.getKey(), 0);
            int diff = e.getValue() - before;
            if (diff > 0) newItems.put(e.getKey(), diff);
        }
        return newItems;
    }


    /** Full inventory summary (includes equipment + carry). */
    public String getInventorySummary() {
        // Every entry carries xN, even for a count of 1; equipment is listed in index order and
        // carry is merged by id, giving for example EQUIP[diamond_swordx1]
        // CARRY[cobblestonex32,oak_logx5].
        StringBuilder sb = new StringBuilder();
        // Equipment slots
        sb.append("EQUIP[");
        boolean first = true;
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960()) {
                if (!first) sb.append(",");
                sb.append(equipment[i].method_7909().toString().replace("minecraft:", ""))
                  .append("x").append(equipment[i].method_7947());
                first = false;
            }
        }
        sb.append("] ");
        // Carry slots — merge duplicates
        sb.append("CARRY[");
        Map<String, Integer> items = new LinkedHashMap<>();
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (!carry[i].method_7960()) {
                String name = carry[i].method_7909().toString().replace("minecraft:", "");
                items.merge(name, carry[i].method_7947(), Integer::sum);
            }
        }
        first = true;
        for (var e : items.entrySet()) {
            if (!first) sb.append(",");
            sb.append(e.getKey()).append("x").append(e.getValue());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    // ========== SAVE/LOAD ==========
    private boolean dirty = false;
    /**
     * Only these three methods touch the flag; nothing in this class marks itself dirty when its
     * contents change.
     */
    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    public class_2487 writeNbt(class_2487 nbt) {
        // Items are only written while a world (and its registries) is loaded
        class_310 mc = class_310.method_1551();
        // Without a client world there are no registries, every slot is skipped, and the Equipment
        // and Carry lists are written empty.
        class_5455 registries = mc.field_1687 != null ? mc.field_1687.method_30349() : null;

        class_2499 equipList = new class_2499();
        for (int i = 0; i < EQUIP_SIZE; i++) {
            if (!equipment[i].method_7960() && registries != null) {
                class_2487 slotNbt = new class_2487();
                // Each entry stores the array index as a byte under Slot and the encoded stack
                // under Item, which is the layout readNbt expects.
                slotNbt.method_10567("Slot", (byte) i);
                // getOrThrow throws if the codec cannot encode a stack, which ends the whole
                // write.
                slotNbt.method_10566("Item", class_1799.field_24671.encodeStart(registries.method_57093(class_2509.field_11560), equipment[i]).getOrThrow());
                equipList.add(slotNbt);
            }
        }
        nbt.method_10566("Equipment", equipList);

        class_2499 carryList = new class_2499();
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (!carry[i].method_7960() && registries != null) {
                class_2487 slotNbt = new class_2487();
                slotNbt.method_10567("Slot", (byte) i);
                slotNbt.method_10566("Item", class_1799.field_24671.encodeStart(registries.method_57093(class_2509.field_11560), carry[i]).getOrThrow());
                carryList.add(slotNbt);
            }
        }
        nbt.method_10566("Carry", carryList);
        return nbt;
    }
    public void readNbt(class_2487 nbt) {
        // Both arrays are cleared first, so a missing tag or a missing world leaves the inventory
        // empty instead of keeping the previous items.
        Arrays.fill(equipment, class_1799.field_8037);
        Arrays.fill(carry, class_1799.field_8037);

        // Loading requires a loaded world
        class_310 mc = class_310.method_1551();
        class_5455 registries = mc.field_1687 != null ? mc.field_1687.method_30349() : null;
        if (registries == null) {
            // Can't load without registries, leave empty
            return;
        }

        if (nbt.method_10545("Equipment")) {
            // When the Equipment entry cannot be read as a list, an empty list is used.
            class_2499 equipList = nbt.method_10554("Equipment").orElse(new class_2499());
            for (int i = 0; i < equipList.size(); i++) {
                // Entries that are not compounds are skipped.
                class_2487 slotNbt = equipList.method_10602(i).orElse(null);
                if (slotNbt != null) {
                    // The byte is masked to 0..255, and a missing Slot reads as 0; indices at or
                    // above EQUIP_SIZE are skipped, and a later entry with the same Slot
                    // overwrites an earlier one.
                    int slot = slotNbt.method_10571("Slot").orElse((byte) 0) & 255;
                    if (slot < EQUIP_SIZE) {
                        // Use the "Item" entry if present, otherwise the slot compound itself
                        class_2520 itemData = slotNbt.method_10545("Item") ? slotNbt.method_10580("Item") : slotNbt;
                        // Silent parse - just skip invalid items instead of logging errors
                        equipment[slot] = class_1799.field_24671.parse(registries.method_57093(class_2509.field_11560), itemData)
                            .result().orElse(class_1799.field_8037);
                    }
                }
            }
        }

        if (nbt.method_10545("Carry")) {
            class_2499 carryList = nbt.method_10554("Carry").orElse(new class_2499());
            for (int i = 0; i < carryList.size(); i++) {
                class_2487 slotNbt = carryList.method_10602(i).orElse(null);
                if (slotNbt != null) {
                    // Uses the same layout as Equipment; indices of 36 and above are ignored.
                    int slot = slotNbt.method_10571("Slot").orElse((byte) 0) & 255;
                    if (slot < CARRY_SIZE) {
                        class_2520 itemData = slotNbt.method_10545("Item") ? slotNbt.method_10580("Item") : slotNbt;
                        // Silent parse - just skip invalid items instead of logging errors
                        carry[slot] = class_1799.field_24671.parse(registries.method_57093(class_2509.field_11560), itemData)
                            .result().orElse(class_1799.field_8037);
                    }
                }
            }
        }
    }

    /**
     * Choose the best tool for mining a specific block.
     * Checks equipment slots and carry for a tool with higher mining speed than the current best.
     * Ensures companion picks pickaxe for stone, shovel for dirt, axe for wood, etc.
     */
    public class_1799 selectBestToolForBlock(class_2680 state) {
        // A tool must mine the block faster than 1.0 to be chosen; when none does, the empty stack
        // is returned. Equipment is checked first in the order pickaxe, axe, sword, shovel, hoe,
        // and because the comparison is strict, a carry tool of equal speed never replaces an
        // equipped one.
        class_1799 best = class_1799.field_8037;
        float bestSpeed = 1.0f;

        // Check equipment slots first
        int[] toolSlots = { EQUIP_PICKAXE, EQUIP_AXE, EQUIP_SWORD, EQUIP_SHOVEL, EQUIP_HOE };
        for (int slot : toolSlots) {
            class_1799 tool = equipment[slot];
            if (tool.method_7960()) continue;
            float speed = tool.method_7924(state);
            if (speed > bestSpeed) {
                bestSpeed = speed;
                best = tool;
            }
        }

        // Check carry inventory for better tools
        for (int i = 0; i < CARRY_SIZE; i++) {
            class_1799 item = carry[i];
            if (item.method_7960()) continue;
            // Carry stacks must pass CompanionEntity.isTool, while equipment slots get no such
            // check.
            if (!CompanionEntity.isTool(item.method_7909())) continue;
            float speed = item.method_7924(state);
            if (speed > bestSpeed) {
                bestSpeed = speed;
                best = item;
            }
        }

        return best;
    }

    /**
     * Select the best weapon for combat.
     * Priority: sword (equipped) > axe (equipped) > sword (carry) > axe (carry) > empty.
     */
    public class_1799 selectBestWeapon() {
        // Check equipped sword first
        if (!equipment[EQUIP_SWORD].method_7960()) return equipment[EQUIP_SWORD];
        // Check equipped axe as backup
        if (!equipment[EQUIP_AXE].method_7960()) return equipment[EQUIP_AXE];
        // Check carry for any sword
        for (int i = 0; i < CARRY_SIZE; i++) {
            // Returns the first matching carry stack in slot order, with no tier comparison.
            if (CompanionEntity.isSword(carry[i].method_7909())) return carry[i];
        }
        // Check carry for any axe
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (CompanionEntity.isAxe(carry[i].method_7909())) return carry[i];
        }
        return class_1799.field_8037;
    }

    /**
     * Get inventory slot priority (higher = keep, lower = drop first).
     * Priority levels for inventory full management.
     */
    public static int getItemPriority(class_1799 stack) {
        // Bands are tested top to bottom and the first substring match decides: netherite_pickaxe
        // gets 100 from netherite, diamond_pickaxe 80 from diamond, and iron_pickaxe 60 from
        // _pickaxe. The exact-name tests near the end only see ids that matched no earlier
        // substring, and an empty stack gets 0.
        if (stack.method_7960()) return 0;
        String name = stack.method_7909().toString().toLowerCase().replace("minecraft:", "");

        // CRITICAL (100) - Never drop, always keep
        if (name.contains("netherite") || name.contains("totem") ||
                name.contains("enchanted_golden_apple") || name.contains("nether_star") ||
                name.contains("dragon") || name.contains("beacon") ||
                name.contains("shulker") || name.contains("trident") ||
                name.contains("mace") || name.contains("wither_rose") ||
                name.contains("heart_of_the_sea") || name.contains("conduit") ||
                name.contains("end_crystal") || name.contains("spawner")) return 100;

        // HIGH (60-80) - Very valuable, avoid dropping
        if (name.contains("diamond") || name.contains("emerald") ||
                name.contains("ancient_debris") || name.contains("gold_ingot") ||
                name.contains("gold_block") || name.contains("iron_ingot") ||
                name.contains("iron_block") || name.contains("lapis") ||
                name.contains("ender_pearl") || name.contains("blaze") ||
                name.contains("ghast_tear") || name.contains("prismarine") ||
                name.contains("phantom") || name.contains("golden_apple") ||
                name.contains("experience_bottle") || name.contains("enchanted_book") ||
                name.contains("name_tag") || name.contains("saddle") ||
                name.contains("music_disc")) return 80;

        if (name.contains("raw_iron") || name.contains("raw_gold") ||
                name.contains("raw_copper") || name.contains("iron_ore") ||
                name.contains("gold_ore") || name.contains("copper_ore") ||
                name.contains("coal") || name.contains("redstone") ||
                name.contains("quartz") || name.contains("amethyst") ||
                name.contains("glowstone") || name.contains("obsidian") ||
                // Tools and equipment
                name.contains("_sword") || name.contains("_pickaxe") ||
                name.contains("_axe") || name.contains("_shovel") ||
                name.contains("_hoe") || name.contains("_helmet") ||
                name.contains("_chestplate") || name.contains("_leggings") ||
                name.contains("_boots") || name.contains("bow") ||
                name.contains("crossbow") || name.contains("shield") ||
                name.contains("book") || name.contains("slime_ball") ||
                name.contains("gunpowder") || name.contains("bone") ||
                name.contains("string") || name.contains("leather") ||
                name.contains("flint") || name.contains("feather")) return 60;

        // MEDIUM (30-40) - Useful items
        if (name.contains("steak") || name.contains("porkchop") ||
                name.contains("bread") || name.contains("golden_carrot") ||
                name.contains("cooked_") || name.contains("apple") ||
                name.contains("carrot") || name.contains("potato") ||
                name.contains("melon") || name.contains("_planks") ||
                name.contains("log") || name.contains("stick") ||
                name.contains("torch") || name.contains("arrow") ||
                name.contains("bucket") || name.contains("glass") ||
                name.contains("wool") || name.contains("_dye") ||
                name.contains("brick") || name.contains("clay") ||
                name.contains("honey") || name.contains("sugar") ||
                name.contains("egg") || name.contains("ink_sac") ||
                name.contains("pumpkin") || name.contains("cactus") ||
                name.contains("bamboo") || name.contains("mushroom") ||
                name.contains("spider_eye") || name.contains("rotten_flesh")) return 40;

        // LOW (10-20) - Basic items, drop first
        if (name.contains("seed") || name.contains("flower") ||
                name.contains("dandelion") || name.contains("poppy") ||
                (name.contains("rose") && !name.contains("wither")) || name.contains("sapling") ||
                name.contains("allium") || name.contains("orchid") ||
                name.contains("tulip") || name.contains("lily") ||
                name.contains("fern") || name.contains("grass") ||
                name.contains("vine") || name.contains("kelp") ||
                name.contains("dead_bush") || name.contains("tall_") ||
                name.contains("_coral")) return 20;

        // Example: cobblestone matches none of the substring bands and gets 40 here, while
        // stone_bricks has already got 40 from brick.
        if (name.equals("cobblestone") || name.equals("cobbled_deepslate") ||
                name.equals("stone") || name.equals("gravel") ||
                name.equals("sand") || name.equals("red_sand") ||
                name.equals("clay_ball")) return 40; // Basic but useful for scaffolding

        // Only ids exactly in this list get 10, the lowest band, which is what isBasicBlock tests.
        // Example: dirt gets 10, while coarse_dirt falls to the default of 35.
        if (name.equals("dirt") || name.equals("netherrack") ||
                name.equals("andesite") || name.equals("diorite") ||
                name.equals("granite") || name.equals("tuff") ||
                name.equals("deepslate") || name.equals("calcite") ||
                name.equals("basalt") || name.equals("soul_sand") ||
                name.equals("soul_soil") || name.equals("end_stone") ||
                name.equals("moss_block") || name.equals("mud")) return 10;

        // Default - moderate priority for unknown items
        return 35;
    }

    /**
     * Check if an item is a "basic" block (dirt, netherrack, andesite, etc.)
     * that may be auto-cleared.
     */
    public static boolean isBasicBlock(class_1799 stack) {
        // Only the exact-name band of 10 and empty stacks, which have priority 0, qualify; every
        // other path returns at least 20.
        return getItemPriority(stack) <= 10;
    }

    /**
     * Smart auto-cleanup: remove excess junk.
     * Keeps valuable and useful items, drops basic stuff.
     * @return list of items dropped
     */
    public List<class_1799> smartCleanup() {
        // Runs without the building exemption.
        return smartCleanup(false);
    }

    /**
     * Smart auto-cleanup with optional building mode.
     * When isBuilding is true, building material stacks are not capped.
     */
    public List<class_1799> smartCleanup(boolean isBuilding) {
        // Trims carry in three passes and returns copies of everything removed; player-given slots
        // are never touched. The removed items exist only in the returned list, which is empty
        // when nothing exceeds a cap.
        List<class_1799> toDrop = new ArrayList<>();

        // Build material types that should NOT be cleared when isBuilding=true
        final Set<String> BUILDING_MATERIALS = Set.of(
                "cobblestone", "cobbled_deepslate", "stone", "dirt",
                "oak_planks", "spruce_planks", "birch_planks", "jungle_planks",
                "acacia_planks", "dark_oak_planks", "mangrove_planks", "cherry_planks",
                "bamboo_planks", "crimson_planks", "warped_planks",
                "oak_log", "spruce_log", "birch_log", "jungle_log",
                "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log"
        );

        // === Pass 1: Limit basic blocks to 128 items total per type ===
        final int BASIC_BLOCK_CAP = 128; // per basic block type
        // Counts run per id in slot order, so the earliest stacks are kept. Example: dirt stacks
        // of 100 then 64 keep the 100, trim the second by 36 to 28, and drop any later dirt stack
        // whole.
        Map<String, Integer> basicCounts = new LinkedHashMap<>();
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carry[i].method_7960() || carryPlayerGiven[i]) continue;
            if (isBasicBlock(carry[i])) {
                String name = carry[i].method_7909().toString().toLowerCase().replace("minecraft:", "");
                // When building, keep build materials
                if (isBuilding && BUILDING_MATERIALS.contains(name)) {
                    // Exempt stacks are not added to basicCounts, so they neither count toward the
                    // cap nor get cut by it.
                    continue;
                }
                int existing = basicCounts.getOrDefault(name, 0);
                if (existing >= BASIC_BLOCK_CAP) {
                    // Already at cap, drop entire stack
                    toDrop.add(carry[i].method_7972());
                    carry[i] = class_1799.field_8037;
                } else if (existing + carry[i].method_7947() > BASIC_BLOCK_CAP) {
                    // Partial drop: trim this stack to reach cap
                    int excess = (existing + carry[i].method_7947()) - BASIC_BLOCK_CAP;
                    class_1799 dropped = carry[i].method_7972();
                    dropped.method_7939(excess);
                    toDrop.add(dropped);
                    carry[i].method_7934(excess);
                    basicCounts.put(name, BASIC_BLOCK_CAP);
                } else {
                    basicCounts.put(name, existing + carry[i].method_7947());
                }
            }
        }

        // === Pass 2: Trim junk stacks (rotten flesh, dead bush, etc.) to 16 ===
        final Set<String> JUNK_ITEMS = Set.of("rotten_flesh", "poisonous_potato", "dead_bush", "spider_eye");
        // Each junk stack is trimmed on its own to 16, with no total cap, so three stacks of 40
        // rotten flesh keep 48.
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carry[i].method_7960() || carryPlayerGiven[i]) continue;
            String name = carry[i].method_7909().toString().toLowerCase().replace("minecraft:", "");
            if (JUNK_ITEMS.contains(name) && carry[i].method_7947() > 16) {
                int excess = carry[i].method_7947() - 16;
                class_1799 dropped = carry[i].method_7972();
                dropped.method_7939(excess);
                toDrop.add(dropped);
                carry[i].method_7934(excess);
            }
        }

        // === Pass 3: Cap seed/grain total items (keep one stack max of all seeds combined) ===
        int seedTotal = 0;
        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carry[i].method_7960() || carryPlayerGiven[i]) continue;
            // Priority 20 groups seeds, flowers, saplings, kelp and similar ids, which share one
            // running total of 64. Example: 40 wheat seeds then 40 oak saplings keep the seeds,
            // trim the saplings by 16 to 24, and drop any later stack in this band whole.
            if (getItemPriority(carry[i]) == 20) { // seeds, flowers, saplings
                seedTotal += carry[i].method_7947();
                if (seedTotal > 64) {
                    int excess = seedTotal - 64;
                    if (excess >= carry[i].method_7947()) {
                        toDrop.add(carry[i].method_7972());
                        // Subtracting the dropped stack keeps seedTotal equal to the amount
                        // actually kept, ready for the next slot.
                        seedTotal -= carry[i].method_7947();
                        carry[i] = class_1799.field_8037;
                    } else {
                        class_1799 dropped = carry[i].method_7972();
                        dropped.method_7939(excess);
                        toDrop.add(dropped);
                        carry[i].method_7934(excess);
                        seedTotal = 64;
                    }
                }
            }
        }

        return toDrop;
    }

    /**
     * Find the first carry slot with the lowest priority (for dropping when inventory full).
     * Returns -1 if carry is empty.
     */
    public int findLowestPrioritySlot() {
        // The strict comparison keeps the first slot among equal priorities, and player-given
        // slots are not excluded here, unlike in smartCleanup.
        int worstSlot = -1;
        int worstPriority = Integer.MAX_VALUE;

        for (int i = 0; i < CARRY_SIZE; i++) {
            if (carry[i].method_7960()) continue;
            int p = getItemPriority(carry[i]);
            if (p < worstPriority) {
                worstPriority = p;
                worstSlot = i;
            }
        }
        return worstSlot;
    }

    /**
     * Remove and return a specific carry slot's item (for dropping).
     */
    public class_1799 dropSlot(int slot) {
        // Returns a copy of the stack and empties the slot; an out-of-range or empty slot returns
        // the empty stack, and the player-given flag is left as it was.
        if (slot < 0 || slot >= CARRY_SIZE) return class_1799.field_8037;
        if (carry[slot].method_7960()) return class_1799.field_8037;
        class_1799 dropped = carry[slot].method_7972();
        carry[slot] = class_1799.field_8037;
        return dropped;
    }
}
