// Stand-in for the game class net.minecraft.class_6862 (tag key): a tag id in a registry; members come from a small fixed table filled by the tag holders.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public record class_6862<T>(class_5321<? extends class_2378<T>> stubRegistry, class_2960 stubId) {
    private static final Map<class_6862<?>, Set<String>> MEMBERS = new HashMap<>();

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    // A minecraft: tag with the given member paths.
    public static <T> class_6862<T> stubTag(class_5321<? extends class_2378<T>> registry, String path, String... members) {
        class_6862<T> tag = new class_6862<>(registry, class_2960.method_60656(path));
        Set<String> ids = new HashSet<>();
        for (String m : members) ids.add(class_2960.method_60654(m).toString());
        MEMBERS.put(tag, Set.copyOf(ids));
        return tag;
    }

    // id as "ns:path" or a bare minecraft path.
    public boolean stubContains(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        return parsed != null && MEMBERS.getOrDefault(this, Set.of()).contains(parsed.toString());
    }
}
