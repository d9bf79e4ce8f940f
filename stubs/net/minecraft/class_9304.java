// Stand-in for the game class net.minecraft.class_9304 (item enchantments component): an unchangeable enchantment -> level map.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

public final class class_9304 {
    public static final class_9304 stubEmpty = new class_9304(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels;

    private class_9304(Object2IntLinkedOpenHashMap<class_6880<class_1887>> levels) { this.levels = levels; }

    public boolean method_57543() { return levels.isEmpty(); }

    public Iterable<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    // The level of an enchantment, 0 when absent; entries match as equal objects or by their registry key.
    public int stubLevel(class_6880<class_1887> enchantment) {
        // Matching by registry key lets a different holder object for the same enchantment count
        // too; the game's component looks the holder up as its map key.
        for (Object2IntMap.Entry<class_6880<class_1887>> e : levels.object2IntEntrySet()) {
            class_6880<class_1887> h = e.getKey();
            if (h.equals(enchantment) || h.method_40230().isPresent() && h.method_40230().equals(enchantment.method_40230())) {
                return e.getIntValue();
            }
        }
        return 0;
    }

    // A copy with one enchantment set to level (removed at level 0 or below).
    public class_9304 stubWith(class_6880<class_1887> enchantment, int level) {
        Object2IntLinkedOpenHashMap<class_6880<class_1887>> copy = new Object2IntLinkedOpenHashMap<>(levels);
        copy.keySet().removeIf(h -> h.equals(enchantment) || h.method_40230().isPresent() && h.method_40230().equals(enchantment.method_40230()));
        if (level > 0) copy.put(enchantment, level);
        return new class_9304(copy);
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_9304 c && c.levels.equals(levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("{");
        levels.forEach((h, level) -> s.append(s.length() > 1 ? ", " : "")
                .append(h.method_40230().map(k -> k.method_29177().toString()).orElse("?")).append('=').append(level));
        return s.append('}').toString();
    }
}
