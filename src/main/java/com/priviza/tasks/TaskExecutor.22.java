package com.priviza.tasks;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public class TaskExecutor {
    private CompanionEntity cachedCompanion = null;
    private String targetBlockName = null;
    
    private final CompanionInventory inventory = new CompanionInventory();
    private static final Map<String, String> MAX_ENCHANTED_ITEMS;
    
    public int dropItemsOnGround(class_310 client, String keyword, int maxItems) {
        if (client.field_1724 == null || cachedCompanion == null) return 0;
        MinecraftServer server = client.method_1576();
        if (server == null) return 0;
        
        int totalDropped = 0;
        String kw = keyword.toLowerCase();
        
        class_5321<class_1937> worldKey = client.field_1687.method_27983();
        
        for (int i = 0; i < inventory.size() && totalDropped < maxItems; i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            
            String itemName = s.method_7909().toString().toLowerCase();
            if (itemName.contains(kw)) {
                // Caps each stack at what is left of maxItems. For example, a stack of 64 with
                // maxItems 10 drops 10 and leaves 54 in the slot.
                int toDrop = Math.min(s.method_7947(), maxItems - totalDropped);
                // dropStack is built from s before s is reduced or its slot is cleared, so it
                // carries the pre-split contents, then has its count set to toDrop.
                class_1799 dropStack = s.method_7972();
                if (toDrop < s.method_7947()) {
                    dropStack.method_7939(toDrop);
                    s.method_7934(toDrop);
                } else {
                    inventory.clearSlot(i);
                }
                
                // Position is captured now, on the calling thread, so the item appears where the
                // companion stood when the drop was requested.
                final double dx = cachedCompanion.method_23317();
                final double dy = cachedCompanion.method_23318() + 0.5;
                final double dz = cachedCompanion.method_23321();
                // Counted when queued, so the return value includes items whose spawn later fails
                // or is skipped.
                totalDropped += toDrop;
                
                server.execute(() -> {
                    class_3218 sw = server.method_3847(worldKey);
                    if (sw == null) return;
                    class_1542 itemEntity = new class_1542(
                        sw, dx, dy, dz, dropStack);
                    // Random horizontal push within plus or minus 0.1, with a fixed 0.2 upward, so
                    // dropped stacks scatter instead of stacking on one point.
                    itemEntity.method_18800((Math.random() - 0.5) * 0.2, 0.2, (Math.random() - 0.5) * 0.2);
                    try {
                        sw.method_8649(itemEntity);
                    } catch (IllegalStateException ise) {
                        debugLog("SPAWN: Item entity already tracked, skipping: " + ise.getMessage());
                    }
                });
            }
        }
        debugLog("DROP_GROUND: Dropped " + totalDropped + " '" + keyword + "' items on ground");
        return totalDropped;
    }
    
    public int giveAllToPlayer(class_310 client) {
        if (client.field_1724 == null) return 0;
        int count = 0;
        MinecraftServer server = client.method_1576();
        
        // Empties every non-empty slot, including protected items and kept amounts. The return
        // value is the number of slots handed over, not the number of items.
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (!s.method_7960() && giveItemToPlayer(client, server, s.method_7972())) {
                inventory.clearSlot(i);
                count++;
            }
        }
        return count;
    }
    
    public int giveRecentItems(class_310 client) {
        if (client.field_1724 == null) return 0;
        int given = 0;
        MinecraftServer server = client.method_1576();
        String filter = targetBlockName;
        
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            // Tools and weapons are never handed over by this path, whatever the filter. Protected
            // items and keep counts are not consulted here.
            if (s.method_7960() || CompanionInventory.isToolOrWeapon(s)) continue;
            
            if (filter != null) {
                String itemStr = s.method_7909().toString().toLowerCase();
                // Same substring guard as in giveItemsByKeyword, but red_sand still counts as sand
                // here.
                if (!itemStr.contains(filter) || (filter.equals("sand") && 
                    (itemStr.contains("soul_sand") || itemStr.contains("sandstone")))) {
                    continue;
                }
            }
            
            if (giveItemToPlayer(client, server, s.method_7972())) {
                // Counts items, whereas giveAllToPlayer counts slots.
                given += s.method_7947();
                inventory.clearSlot(i);
            }
        }
        return given;
    }
    
    public int giveItemsByKeyword(class_310 client, String keyword) {
        return giveItemsByKeyword(client, keyword, Integer.MAX_VALUE);
    }
    
    public int giveItemsByKeyword(class_310 client, String keyword, int maxItems) {
        if (client.field_1724 == null) return 0;
        int given = 0;
        MinecraftServer server = client.method_1576();
        String kw = keyword.toLowerCase();
        
        List<String> keywords = new ArrayList<>();
        // The raw keyword always stays in the list. Synonyms only widen the substring match, and
        // duplicates are harmless because the first hit ends the loop.
        keywords.add(kw);
        if (kw.equals("wood") || kw.equals("log") || kw.equals("lumber")) {
            keywords.add("log");
            keywords.add("wood");
            keywords.add("plank");
        } else if (kw.equals("cobblestone") || kw.equals("cobble")) {
            keywords.add("cobblestone");
            keywords.add("cobble");
        } else if (kw.equals("stone")) {
            keywords.add("stone");
            keywords.add("cobblestone");
        } else if (kw.equals("flower")) {
            keywords.add("poppy");
            keywords.add("dandelion");
            keywords.add("tulip");
            keywords.add("orchid");
            keywords.add("daisy");
            keywords.add("allium");
            keywords.add("cornflower");
            keywords.add("lily");
            keywords.add("rose");
            keywords.add("peony");
            keywords.add("lilac");
            keywords.add("sunflower");
        }
        
        // Substring matching on "sand" would also catch soul_sand, sandstone and red_sand, so
        // those names are excluded explicitly. Exclusion is checked before the keyword match.
        List<String> exclude = new ArrayList<>();
        if (kw.equals("sand")) {
            exclude.add("soul_sand");
            exclude.add("sandstone");
            exclude.add("red_sand");
        }
        if (kw.equals("red_sand")) {
            exclude.add("soul_sand");
            exclude.add("sandstone");
        }
        
        for (int i = 0; i < inventory.size() && given < maxItems; i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            if (inventory.isProtectedItem(s)) {
                debugLog("GIVE_PROTECT: Skipping protected item " + s.method_7909().toString() + " in slot " + i);
                continue;
            }
            String itemName = s.method_7909().toString().toLowerCase();
            
            boolean excluded = false;
            for (String ex : exclude) {
                if (itemName.contains(ex)) { excluded = true; break; }
            }
            if (excluded) continue;
            
            boolean match = false;
            for (String k : keywords) {
                if (itemName.contains(k)) { match = true; break; }
            }
            if (match) {
                int keepCount = inventory.getKeepCount(s);
                // keepCount is reserved per stack. For example, 32 items with keepCount 16 leaves
                // 16 to give. The full-stack branch below is reached only when keepCount is zero
                // or less.
                int available = s.method_7947() - keepCount;
                if (available <= 0) {
                    debugLog("GIVE_KEEP: Reserving " + s.method_7909().toString() + " x" + s.method_7947() + " (keepCount=" + keepCount + ")");
                    continue;
                }
                // Whatever is left of maxItems limits the give, so a keyword give can split a
                // stack and leave the remainder in the slot.
                int toGive = Math.min(available, maxItems - given);
                if (toGive >= s.method_7947()) {
                    if (giveItemToPlayer(client, server, s.method_7972())) {
                        inventory.clearSlot(i);
                        given += toGive;
                    }
                } else {
                    class_1799 partial = s.method_7972();
                    partial.method_7939(toGive);
                    if (giveItemToPlayer(client, server, partial)) {
                        s.method_7934(toGive);
                        // Clears the slot if reducing the stack left it empty.
                        if (s.method_7960()) inventory.clearSlot(i);
                        given += toGive;
                    }
                }
            }
        }
        
        if (given > 0) {
            debugLog("INV_SNAPSHOT(give_keyword=" + keyword + "): gave " + given
                + " items | " + inventory.getInventorySummary());
        }
        return given;
    }
    
    public int giveAllItems(class_310 client) {
        if (client.field_1724 == null) return 0;
        int given = 0;
        MinecraftServer server = client.method_1576();
        
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            if (inventory.isProtectedItem(s)) {
                debugLog("GIVE_ALL_PROTECT: Keeping protected item " + s.method_7909().toString());
                continue;
            }
            int keepCount = inventory.getKeepCount(s);
            // A stack is skipped when its keep count covers its whole size. Otherwise the player
            // gets the excess, e.g. 20 items with keep 5 gives 15 and leaves 5.
            if (keepCount >= s.method_7947()) {
                debugLog("GIVE_ALL_KEEP: Reserving " + s.method_7909().toString() + " x" + s.method_7947());
                continue;
            }
            int giveAmount = s.method_7947() - keepCount;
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
                    if (s.method_7960()) inventory.clearSlot(i);
                }
            }
        }
        debugLog("GIVE_ALL: Gave " + given + " items to player (protected items kept) | "
            + inventory.getInventorySummary());
        return given;
    }
    
    public boolean giveEquipmentToPlayer(class_310 client, String type) {
        if (client.field_1724 == null) return false;
        // Equipment slot indices of the companion inventory
        int slot = switch (type) {
            case "sword" -> 0; case "shield" -> 1;
            case "bow"   -> 2;   case "arrow", "arrows" -> 3;
            case "pickaxe" -> 4; case "shovel" -> 5;
            case "axe"   -> 6;   case "hoe"    -> 7;
            case "torch", "torches" -> 8;
            default -> -1;
        };
        if (slot < 0) return false;
        class_1799 equip = inventory.getEquipped(slot);
        if (equip.method_7960()) return false;
        MinecraftServer server = client.method_1576();
        if (giveItemToPlayer(client, server, equip.method_7972())) {
            inventory.clearEquipSlot(slot);
            debugLog("INV_SNAPSHOT(give_equip=" + type + "): " + inventory.getInventorySummary());
            return true;
        }
        return false;
    }
    
    public String takeFromPlayerHand(class_310 client) {
        if (client.field_1724 == null || client.method_1576() == null) return null;
        MinecraftServer server = client.method_1576();
        String playerName = client.field_1724.method_7334().name();
        String[] result = { null };  
        
        // Runs later on the server thread. The caller reads result[0] after a 50 ms wait, so null
        // means either the player was not found or the task had not run yet. Values: "empty",
        // "full", "carry:<name>", or "equipped:<name>" with ":swapped:<old>" when something was
        // already equipped.
        server.execute(() -> {
            class_3222 serverPlayer = 
                server.method_3760().method_14566(playerName);
            if (serverPlayer == null) return;
            
            class_1799 playerHeld = serverPlayer.method_6047();
            if (playerHeld.method_7960()) {
                result[0] = "empty";
                return;
            }
            
            class_1799 toTake = playerHeld.method_7972();
            String itemName = toTake.method_7909().toString().replace("minecraft:", "").replace("_", " ");
            debugLog("TAKE_ITEM: Taking " + toTake.method_7947() + "x " + itemName + " from player hand");
            
            int equipSlot = inventory.getEquipSlotPublic(toTake);
            if (equipSlot >= 0) {
                class_1799 oldEquip = inventory.getEquipped(equipSlot);
                if (!oldEquip.method_7960()) {
                    debugLog("TAKE_ITEM: Returning old " + oldEquip.method_7909().toString().replace("minecraft:", "") + " to player");
                    // The previous equipment goes back to the player, or is dropped at the player
                    // when method_7394 reports it did not fit, so it is never lost when the slot
                    // is overwritten.
                    if (!serverPlayer.method_31548().method_7394(oldEquip.method_7972())) {
                        serverPlayer.method_7328(oldEquip.method_7972(), false);
                    }
                    inventory.clearEquipSlot(equipSlot);
                }
                inventory.forceEquipSlot(equipSlot, toTake);
                debugLog("TAKE_ITEM: Equipped " + itemName + " in slot " + equipSlot);
                result[0] = "equipped:" + itemName + (oldEquip.method_7960() ? "" : ":swapped:" + oldEquip.method_7909().toString().replace("minecraft:", "").replace("_", " "));
            } else {
                class_1799 leftover = inventory.insert(toTake);
                if (!leftover.method_7960()) {
                    // The hand is left untouched on "full", because this return comes before
                    // method_7939(0).
                    result[0] = "full";
                    return;
                }
                debugLog("TAKE_ITEM: Stored " + itemName + " in carry inventory");
                result[0] = "carry:" + itemName;
            }
            
            playerHeld.method_7939(0);
            debugLog("INV_SNAPSHOT(take_from_player): " + inventory.getInventorySummary());
        });
        
        // Give the server thread a moment to fill in the result
        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        return result[0];
    }
    
    public String swapEquipment(class_310 client, String type) {
        if (client.field_1724 == null || client.method_1576() == null) return null;
        MinecraftServer server = client.method_1576();
        String playerName = client.field_1724.method_7334().name();
        
        // Tool slots use the same indices as giveEquipmentToPlayer. Armor uses 11 to 14, which
        // giveEquipmentToPlayer cannot hand out.
        int targetSlot = switch (type) {
            case "sword" -> 0;
            case "pickaxe", "pick" -> 4;
            case "axe" -> 6;
            case "shovel" -> 5;
            case "hoe" -> 7;
            case "shield" -> 1;
            case "bow" -> 2;
            case "helmet" -> 11;
            case "chestplate" -> 12;
            case "leggings" -> 13;
            case "boots" -> 14;
            default -> -1;
        };
        if (targetSlot < 0) return null;
        
        // Read on the calling thread before queuing, unlike takeFromPlayerHand, which reads the
        // equip slot inside the server task.
        class_1799 oldEquip = inventory.getEquipped(targetSlot);
        String[] result = { null };
        
        server.execute(() -> {
            class_3222 serverPlayer = 
                server.method_3760().method_14566(playerName);
            if (serverPlayer == null) return;
            
            class_1799 playerHeld = serverPlayer.method_6047();
            if (playerHeld.method_7960()) {
                result[0] = "empty_hand";
                return;
            }
            
            class_1799 newItem = playerHeld.method_7972();
            String newName = newItem.method_7909().toString().replace("minecraft:", "").replace("_", " ");
            String oldName = oldEquip.method_7960() ? "nothing" : oldEquip.method_7909().toString().replace("minecraft:", "").replace("_", " ");
            
            if (!oldEquip.method_7960()) {
                if (!serverPlayer.method_31548().method_7394(oldEquip.method_7972())) {
                    serverPlayer.method_7328(oldEquip.method_7972(), false);
                }
            }
            
            // The old item was handed back above, so forceEquipSlot simply overwrites the slot
            // without clearing it first.
            inventory.forceEquipSlot(targetSlot, newItem);
            playerHeld.method_7939(0);
            
            debugLog("SWAP_EQUIP: Swapped " + type + ": " + oldName + " -> " + newName);
            result[0] = "ok:" + newName + ":" + oldName;
        });
        
        // Give the server thread a moment to fill in the result
        try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        return result[0];
    }
    
    /**
     * Returns true as soon as the hand-off is queued with a server present, not once it lands, so
     * callers clear the companion slot before the player thread runs. Without a server it falls
     * back to inserting on the client player directly and reports that result.
     */
    private boolean giveItemToPlayer(class_310 client, MinecraftServer server, class_1799 stack) {
        if (server != null && client.field_1724 != null) {
            String playerName = client.field_1724.method_7334().name();
            server.execute(() -> {
                class_3222 serverPlayer = 
                    server.method_3760().method_14566(playerName);
                if (serverPlayer != null) {
                    if (!serverPlayer.method_31548().method_7394(stack)) {
                        serverPlayer.method_7328(stack, false);
                    }
                }
            });
            return true;
        }
        if (client.field_1724 != null) {
            return client.field_1724.method_31548().method_7394(stack);
        }
        return false;
    }
    
    public boolean giveItemToPlayerHotbar(class_310 client, MinecraftServer server, class_1799 stack) {
        if (server == null || client.field_1724 == null) return false;
        String playerName = client.field_1724.method_7334().name();
        class_1799 copy = stack.method_7972();
        
        server.execute(() -> {
            class_3222 sp = 
                server.method_3760().method_14566(playerName);
            if (sp == null) return;
            
            // Hotbar indices 0 through 8 inclusive; the first empty one takes the whole copy. If
            // none is empty, it falls back to a general insert, then to dropping at the player.
            for (int i = 0; i <= 8; i++) {
                class_1799 existing = sp.method_31548().method_5438(i);
                if (existing.method_7960()) {
                    sp.method_31548().method_5447(i, copy);
                    debugLog("ADMIN_GIVE: Placed " + copy.method_7947() + "x " + copy.method_7909() + " in hotbar slot " + i);
                    return;
                }
            }
            
            if (!sp.method_31548().method_7394(copy)) {
                sp.method_7328(copy, false);
                debugLog("ADMIN_GIVE: Inventory full, dropped " + copy.method_7947() + "x " + copy.method_7909());
            } else {
                debugLog("ADMIN_GIVE: Placed " + copy.method_7947() + "x " + copy.method_7909() + " in main inventory");
            }
        });
        // Like giveItemToPlayer, true only means the task was queued.
        return true;
    }
    
    private Map<String, List<String>> playerKits = new LinkedHashMap<>();
    
    private void savePlayerKits() {
        try {
            // Relative path, so the file is resolved against the process working directory.
            // Format: a "KIT:<name>" line followed by one item per line, each indented by two
            // spaces.
            File kitFile = new File("nova_player_kits.txt");
            try (PrintWriter pw = new PrintWriter(new FileWriter(kitFile))) {
                for (Map.Entry<String, List<String>> entry : playerKits.entrySet()) {
                    pw.println("KIT:" + entry.getKey());
                    for (String item : entry.getValue()) {
                        pw.println("  " + item);
                    }
                }
            }
            debugLog("KIT: Saved " + playerKits.size() + " kits to " + kitFile.getAbsolutePath());
        } catch (Exception e) {
            debugLog("KIT: Failed to save kits: " + e.getMessage());
        }
    }
    
    /**
     * Merges into the existing map without clearing it first.
     */
    public void loadPlayerKits() {
        try {
            File kitFile = new File("nova_player_kits.txt");
            if (!kitFile.exists()) return;
            try (BufferedReader br = new BufferedReader(new FileReader(kitFile))) {
                String currentKit = null;
                List<String> items = null;
                String line;
                // Lines that start with neither "KIT:" nor two spaces are ignored, as are item
                // lines before the first header. A later kit with the same name replaces the
                // earlier one.
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("KIT:")) {
                        if (currentKit != null && items != null) {
                            // A kit is stored only when the next header or the end of file is
                            // reached, so a read error drops the kit being parsed but keeps the
                            // ones before it.
                            playerKits.put(currentKit, items);
                        }
                        currentKit = line.substring(4).trim();
                        items = new ArrayList<>();
                    } else if (line.startsWith("  ") && items != null) {
                        items.add(line.trim());
                    }
                }
                if (currentKit != null && items != null) {
                    playerKits.put(currentKit, items);
                }
            }
            debugLog("KIT: Loaded " + playerKits.size() + " kits from disk");
        } catch (Exception e) {
            debugLog("KIT: Failed to load kits: " + e.getMessage());
        }
    }
    
    public void giveEnchantedItem(class_310 mc, String input) {
        String lower = input.toLowerCase();
        String matchedType = null;
        
        // The first key contained anywhere in the input wins. When several keys occur, the map's
        // iteration order decides.
        for (String type : MAX_ENCHANTED_ITEMS.keySet()) {
            if (lower.contains(type)) {
                matchedType = type;
                break;
            }
        }
        
        if (matchedType == null) {
            // "pick" is tested before "silk", so input mentioning both resolves to "pickaxe".
            if (lower.contains("pick")) matchedType = "pickaxe";
            else if (lower.contains("silk")) matchedType = "pickaxe_silk";
            else if (lower.contains("sword") || lower.contains("blade") || lower.contains("weapon")) matchedType = "sword";
            else if (lower.contains("armor") || lower.contains("armour") || lower.contains("gear")) {
                // An armor request issues one give command per piece and returns without the
                // single-item path below.
                for (String armorPiece : List.of("helmet", "chestplate", "leggings", "boots")) {
                    executeServerCommand(mc, "give @p " + MAX_ENCHANTED_ITEMS.get(armorPiece) + " 1");
                }
                debugLog("KIT: Gave full max armor set");
                return;
            }
        }
        
        if (matchedType != null) {
            String itemSpec = MAX_ENCHANTED_ITEMS.get(matchedType);
            // A spec containing a space already carries its own trailing arguments. Otherwise a
            // count of 1 is appended.
            if (itemSpec.contains(" ")) {
                executeServerCommand(mc, "give @p " + itemSpec);
            } else {
                executeServerCommand(mc, "give @p " + itemSpec + " 1");
            }
            debugLog("KIT: Gave enchanted " + matchedType);
        } else {
            debugLog("KIT: Unknown item type in: " + input);
        }
    }
    
}
