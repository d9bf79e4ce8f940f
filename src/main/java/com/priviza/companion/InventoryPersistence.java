/*
 * Saves and restores a companion inventory as JSON files in the Fabric config directory. save
 * writes the non-empty equipment slots 0–19 and carry slots, with their slot numbers, to a
 * per-world file and then writes the same JSON to one global file. load prefers the per-world file
 * and falls back to the global one, but ignores the global file when its stored worldId names
 * another world. Enchantments are stored as a map from key string to level, and are restored only
 * while a world's registries are reachable. getWorldId produces the id that save and load turn
 * into a file name.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1887;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public class InventoryPersistence {

    /**
     * Global copy shared by all worlds: every save overwrites it, and load reads it only when no
     * per-world file exists.
     */
    private static final Path INV_SAVE_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("ai_companion_inventory.json");

    // ── Serialization ─────────────────────────────────────────────────────

    private static JsonObject serializeItem(net.minecraft.class_1799 stack, int slot) {
        JsonObject item = new JsonObject();
        item.addProperty("slot",  slot);
        // The id is the registry key of the stack's item; deserializeItem looks the same string up
        // again with method_63535.
        item.addProperty("id",    class_7923.field_41178.method_10221(stack.method_7909()).toString());
        item.addProperty("count", stack.method_7947());
        try {
            JsonObject enchObj = new JsonObject();
            net.minecraft.class_9304 enchComp = stack.method_58657();
            if (enchComp != null && !enchComp.method_57543()) {
                for (it.unimi.dsi.fastutil.objects.Object2IntMap.Entry<class_6880<class_1887>> entry
                        : enchComp.method_57539()) {
                    // A holder without a key has no id string to write, so that single enchantment
                    // is dropped rather than failing the item.
                    java.util.Optional<net.minecraft.class_5321<class_1887>> enchKey = entry.getKey().method_40230();
                    if (enchKey.isPresent()) {
                        enchObj.addProperty(enchKey.get().method_29177().toString(), entry.getIntValue());
                    } else {
                        NovaLogger.debugLog("INV_SAVE: Enchantment has no key — skipping (Direct entry)");
                    }
                }
            }
            // The property is left out when nothing was recorded, so load's has("enchantments")
            // check skips the restore step.
            if (enchObj.size() > 0) item.add("enchantments", enchObj);
        } catch (Exception e) {
            NovaLogger.debugLog("INV_SAVE: Failed to save enchantments for " + stack.method_7909() + ": " + e.getMessage());
        }
        return item;
    }

    private static net.minecraft.class_1799 deserializeItem(JsonObject obj, class_310 mc) {
        // A missing "id" or "count" makes Gson return null and throws here; load's outer catch
        // then stops the whole load, keeping any items already placed.
        String id   = obj.get("id").getAsString();
        int    count = obj.get("count").getAsInt();
        class_2960 itemId = class_2960.method_60654(id);
        class_1792 item   = class_7923.field_41178.method_63535(itemId);
        if (item == net.minecraft.class_1802.field_8162) return net.minecraft.class_1799.field_8037;
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(item, count);

        if (obj.has("enchantments") && mc != null) {
            try {
                class_5455 regManager = null;
                // With mc.field_1687 null the registries are unavailable, so the stack comes back
                // with no enchantments and no log line.
                if (mc.field_1687 != null) regManager = mc.field_1687.method_30349();
                if (regManager != null) {
                    class_2378<class_1887> enchReg =
                            regManager.method_30530(class_7924.field_41265);
                    JsonObject enchObj = obj.getAsJsonObject("enchantments");
                    for (Map.Entry<String, JsonElement> entry : enchObj.entrySet()) {
                        net.minecraft.class_5321<class_1887> enchKey =
                                net.minecraft.class_5321.method_29179(
                                        class_7924.field_41265,
                                        class_2960.method_60654(entry.getKey()));
                        java.util.Optional<class_6880.class_6883<class_1887>> entryOpt =
                                enchReg.method_46746(enchKey);
                        // Stored keys that are absent from the current registry are skipped one by
                        // one.
                        if (entryOpt.isPresent()) {
                            stack.method_7978(entryOpt.get(), entry.getValue().getAsInt());
                        }
                    }
                }
            } catch (Exception e) {
                NovaLogger.debugLog("INV_LOAD: Failed to restore enchantments: " + e.getMessage());
            }
        }
        return stack;
    }

    // ── Per-world save path ───────────────────────────────────────────────

    private static Path getPerWorldSavePath(String worldId) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "My World:1"
        // → "My_World_1".
        String safeId = worldId.replaceAll("[^a-zA-Z0-9._-]", "_");
        return FabricLoader.getInstance().getConfigDir()
                .resolve("ai_companion_inventory_" + safeId + ".json");
    }

    // ── Save / Load ───────────────────────────────────────────────────────

    public void save(CompanionInventory inventory, String worldId) {
        if (inventory == null) return;
        try {
            JsonObject root = new JsonObject();
            root.addProperty("worldId", worldId);

            JsonArray equipArr = new JsonArray();
            JsonArray carryArr = new JsonArray();

            // Equipment always spans a fixed 20 slots, regardless of inventory.size(); the slot
            // index is stored so gaps stay in place.
            for (int i = 0; i < 20; i++) {
                net.minecraft.class_1799 stack = inventory.getEquipped(i);
                if (!stack.method_7960()) equipArr.add(serializeItem(stack, i));
            }
            for (int i = 0; i < inventory.size(); i++) {
                net.minecraft.class_1799 stack = inventory.getStack(i);
                if (!stack.method_7960()) carryArr.add(serializeItem(stack, i));
            }

            root.add("equipment", equipArr);
            root.add("carry",     carryArr);

            // A null worldId throws in getPerWorldSavePath and ends up in the catch below, so
            // nothing is written.
            Path perWorldPath = getPerWorldSavePath(worldId);
            // Writing to a .tmp file and then moving it means the target is replaced only after
            // the JSON is fully written.
            File tmpFile = new File(perWorldPath.toFile().getAbsolutePath() + ".tmp");
            try (Writer w = new FileWriter(tmpFile, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
            }
            Files.move(tmpFile.toPath(), perWorldPath, StandardCopyOption.REPLACE_EXISTING);

            // The global file is written only after the per-world move succeeds; an earlier
            // failure leaves the old global file unchanged.
            File tmpGlobal = new File(INV_SAVE_PATH.toFile().getAbsolutePath() + ".tmp");
            try (Writer w = new FileWriter(tmpGlobal, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root, w);
            }
            Files.move(tmpGlobal.toPath(), INV_SAVE_PATH, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            PriviZaClient.LOGGER.warn("[AI Companion] Failed to save inventory: " + e.getMessage());
            try { Files.deleteIfExists(new File(INV_SAVE_PATH.toFile().getAbsolutePath() + ".tmp").toPath()); }
            catch (Exception ignored) {}
        }
    }

    public void load(CompanionInventory inventory, String currentWorldId) {
        if (inventory == null) return;

        Path perWorldPath = getPerWorldSavePath(currentWorldId);
        Path loadPath;
        // Preference order: per-world file, then global file, else return with the inventory
        // untouched.
        if (perWorldPath.toFile().exists()) {
            loadPath = perWorldPath;
            NovaLogger.debugLog("INV_LOAD: Loading per-world inventory for '" + currentWorldId + "'");
        } else if (INV_SAVE_PATH.toFile().exists()) {
            loadPath = INV_SAVE_PATH;
            NovaLogger.debugLog("INV_LOAD: No per-world file, falling back to global inventory");
        } else {
            return;
        }

        try {
            JsonObject root;
            try (Reader r = new FileReader(loadPath.toFile(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(r).getAsJsonObject();
            }

            // A file with no worldId reads as "", which the check below accepts for any world.
            String savedWorldId = root.has("worldId") ? root.get("worldId").getAsString() : "";
            // Reference comparison works because loadPath was assigned the INV_SAVE_PATH object
            // itself. Example: global saved for "alpha", loading "beta" with no per-world file →
            // return, nothing placed.
            if (loadPath == INV_SAVE_PATH && !savedWorldId.isEmpty() && !savedWorldId.equals(currentWorldId)) {
                NovaLogger.debugLog("INV_LOAD: World changed (" + savedWorldId + " → " + currentWorldId + ") — starting with empty inventory");
                return;
            }

            // Fetched once and passed to each deserializeItem call so it can reach the enchantment
            // registry.
            class_310 mc = class_310.method_1551();

            if (root.has("equipment")) {
                for (JsonElement elem : root.getAsJsonArray("equipment")) {
                    JsonObject obj  = elem.getAsJsonObject();
                    int        slot = obj.get("slot").getAsInt();
                    net.minecraft.class_1799 stack = deserializeItem(obj, mc);
                    // Equipment slots are handed to forceEquipSlot without a range check here,
                    // unlike carry slots below.
                    if (!stack.method_7960()) inventory.forceEquipSlot(slot, stack);
                }
            }

            if (root.has("carry")) {
                for (JsonElement elem : root.getAsJsonArray("carry")) {
                    JsonObject obj  = elem.getAsJsonObject();
                    int        slot = obj.get("slot").getAsInt();
                    net.minecraft.class_1799 stack = deserializeItem(obj, mc);
                    // Carry entries past the current size are dropped, e.g. saved slot 30 with
                    // size 27 is ignored.
                    if (!stack.method_7960() && slot < inventory.size())
                        inventory.setStack(slot, stack);
                }
            }

            // Slot 16 is cleared after every successful load, even if the file held an item there.
            inventory.forceEquipSlot(16, net.minecraft.class_1799.field_8037);
            PriviZaClient.LOGGER.info("[AI Companion] Loaded saved inventory.");
        } catch (Exception e) {
            PriviZaClient.LOGGER.warn("[AI Companion] Failed to load inventory: " + e.getMessage());
        }
    }

    public static String getWorldId(class_310 mc) {
        // The first source is the server's save path; its last segment that is neither empty nor
        // "." becomes the id, e.g. "saves\MyWorld\." → "MyWorld".
        if (mc.method_1576() != null
                && mc.method_1576().method_27050(class_5218.field_24188) != null) {
            try {
                String path  = mc.method_1576().method_27050(class_5218.field_24188).toString();
                String[] parts = path.replace("\\", "/").split("/");
                for (int i = parts.length - 1; i >= 0; i--) {
                    if (!parts[i].isEmpty() && !parts[i].equals(".")) return parts[i];
                }
            } catch (Exception ignored) {}
        }
        // Second source: method_1558().field_3761 with ':' replaced, so "a:b" → "a_b" and the
        // value can be used in a file name.
        if (mc.method_1558() != null) {
            return mc.method_1558().field_3761.replace(":", "_");
        }
        // When neither source exists, every such session shares this one id and so the same
        // per-world file.
        return "unknown_world";
    }
}
