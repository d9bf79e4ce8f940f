// Stand-in for the game class net.minecraft.class_1799 (item stack): an item with a count, damage, enchantments and other
// components; field_24671 writes a stack to NBT as {id, count, components} and reads it back.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) return DataResult.error("Item must not be minecraft:air");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(stack.item.toString()));
            map.put("count", ops.createInt(stack.count));
            Map<String, T> components = new LinkedHashMap<>();
            if (stack.damage > 0) components.put("minecraft:damage", ops.createInt(stack.damage));
            Map<String, T> levels = new LinkedHashMap<>();
            stack.enchantments.method_57539().forEach(e -> e.getKey().method_40230()
                    .ifPresent(k -> levels.put(k.method_29177().toString(), ops.createInt(e.getIntValue()))));
            if (!levels.isEmpty()) components.put("minecraft:enchantments", ops.createMap(levels));
            // Only damage and enchantments are written, so other components set on the stack are
            // lost; the game's codec writes the whole component patch.
            if (!components.isEmpty()) map.put("components", ops.createMap(components));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMap(input).result().orElse(null);
            if (map == null || !map.containsKey("id")) return DataResult.error("Not an item stack: " + input);
            String idText = ops.getStringValue(map.get("id")).result().orElse("");
            class_2960 id = class_2960.method_12829(idText);
            if (id == null || !class_7923.field_41178.method_10250(id)) return DataResult.error("Unknown item: " + idText);
            // Any count is accepted here, while the game's codec only accepts counts from 1 to 99.
            int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().orElse(1).intValue() : 1;
            class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), count);
            if (stack.method_7960()) return DataResult.error("Item must not be minecraft:air");
            Map<String, T> components = map.containsKey("components")
                    ? ops.getMap(map.get("components")).result().orElse(Map.of()) : Map.of();
            if (components.containsKey("minecraft:damage")) {
                stack.method_7974(ops.getNumberValue(components.get("minecraft:damage")).result().orElse(0).intValue());
            }
            Map<String, T> levels = components.containsKey("minecraft:enchantments")
                    ? ops.getMap(components.get("minecraft:enchantments")).result().orElse(Map.of()) : Map.of();
            // Enchantments are looked up in the loaded world's registries; unknown ones are left out.
            class_310 mc = class_310.method_1551();
            if (!levels.isEmpty() && mc != null && mc.field_1687 != null) {
                class_2378<class_1887> reg = mc.field_1687.method_30349().method_30530(class_7924.field_41265);
                levels.forEach((key, level) -> reg.method_46746(class_5321.method_29179(class_7924.field_41265, class_2960.method_60654(key)))
                        .ifPresent(h -> stack.method_7978(h, ops.getNumberValue(level).result().orElse(0).intValue())));
            }
            return DataResult.success(stack);
        }
    };

    private final class_1792 item;
    private int count;
    private int damage;
    private class_9304 enchantments = class_9304.stubEmpty;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    public void method_7933(int n) { method_7939(count + n); }

    public void method_7934(int n) { method_7939(count - n); }

    public int method_7914() { return method_7909().stubMaxCount(); }

    public int method_7936() { return method_7909().stubMaxDamage(); }

    public boolean method_7963() { return !method_7960() && method_7936() > 0; }

    public int method_7919() { return damage; }

    public void method_7974(int damage) { this.damage = Math.max(0, Math.min(damage, method_7936())); }

    public boolean method_7942() { return !enchantments.method_57543(); }

    public class_9304 method_58657() { return enchantments; }

    public void method_7978(class_6880.class_6883<class_1887> enchantment, int level) {
        enchantments = enchantments.stubWith(enchantment, level);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    public <T> void stubSet(class_9331<T> type, T value) { components.put(type, value); }

    /**
     * Builds an English title from the id, so "potion_of_swiftness" gives "Potion Of Swiftness";
     * the game returns a translatable text named from its language files.
     */
    public class_2561 method_7964() {
        class_1844 potion = method_58694(class_9334.field_49651);
        String id = potion == null ? class_7923.field_41178.method_10221(method_7909()).method_12832()
                : potion.stubPotion().equals("water") ? "water_bottle"
                : potion.stubPotion().equals("awkward") ? "awkward_potion" : "potion_of_" + potion.stubPotion();
        StringBuilder name = new StringBuilder();
        for (String word : id.split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_30163(name.toString());
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.enchantments = enchantments;
        copy.components.putAll(components);
        return copy;
    }

    // Same item and components; counts may differ.
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7909() != b.method_7909()) return false;
        if (a.method_7960() && b.method_7960()) return true;
        return a.damage == b.damage && a.enchantments.equals(b.enchantments) && a.components.equals(b.components);
    }

    // Mining speed against a block: the tool tier's speed for blocks of its kind, else 1.
    public float method_7924(class_2680 state) {
        String kind = method_7909().stubToolKind();
        String block = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        if (kind == null) return 1f;
        // Only cobweb speeds up a sword here; the game's sword also mines its sword-efficient
        // blocks, such as leaves, at 1.5.
        if (kind.equals("sword")) return block.equals("cobweb") ? 15f : 1f;
        if (kind.equals("shears")) return block.equals("cobweb") || block.endsWith("leaves") ? 15f : block.endsWith("wool") ? 5f : 1f;
        return kind.equals(class_1792.stubToolFor(block)) ? method_7909().stubToolSpeed() : 1f;
    }

    // Whether breaking the block with this stack gives its drops.
    public boolean method_7951(class_2680 state) {
        // Returns true for any stack on a block that needs no tool; the game's check makes that
        // exception in the player's harvest test, not in the stack.
        if (!state.method_29291()) return true;
        String kind = method_7909().stubToolKind();
        String block = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        if (block.equals("cobweb")) return "sword".equals(kind) || "shears".equals(kind);
        return kind != null && kind.equals(class_1792.stubToolFor(block)) && method_7909().stubToolLevel() >= class_1792.stubLevelFor(block);
    }

    // After a block is mined with this stack: a damageable stack takes one point and breaks at its maximum.
    public void method_7952(class_3218 world, class_2680 state, class_2338 pos, class_3222 miner) {
        // Any damageable stack, a bow included, loses a point on every block; the game damages
        // only tools, skips blocks with zero hardness and applies Unbreaking.
        if (!method_7963()) return;
        method_7974(damage + 1);
        if (damage >= method_7936()) method_7934(1);
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
