// Stand-in for the game class net.minecraft.class_2378 (registry): maps ids to values and back; StubRegistry is the one implementation.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface class_2378<T> {
    class_2960 method_10221(T value);

    boolean method_10250(class_2960 id);

    T method_63535(class_2960 id);

    Optional<class_5321<T>> method_29113(T value);

    Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);

    Collection<T> stubValues();

    class_5321<? extends class_2378<T>> stubKey();

    void stubAdd(class_2960 id, T value);

    static <T> T method_10230(class_2378<? super T> registry, class_2960 id, T value) {
        registry.stubAdd(id, value);
        return value;
    }

    final class StubRegistry<T> implements class_2378<T> {
        private final class_5321<? extends class_2378<T>> key;
        private final class_2960 defaultId;
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new IdentityHashMap<>();
        private final Map<class_2960, class_6880.class_6883<T>> holders = new HashMap<>();

        // defaultId: what unknown ids and values fall back to (air for blocks and items), or null for none.
        public StubRegistry(class_5321<? extends class_2378<T>> key, String defaultId) {
            this.key = key;
            this.defaultId = defaultId == null ? null : class_2960.method_60654(defaultId);
        }

        /**
         * No freeze step exists, so entries can be added at any time. Minecraft's registries
         * reject new entries once they are frozen after bootstrap.
         */
        @Override
        public void stubAdd(class_2960 id, T value) {
            if (byId.containsKey(id)) {
                throw new IllegalStateException("Registered twice in " + key.method_29177() + ": " + id);
            }
            byId.put(id, value);
            ids.put(value, id);
        }

        @Override
        public class_2960 method_10221(T value) {
            class_2960 id = ids.get(value);
            return id != null ? id : defaultId;
        }

        @Override
        public boolean method_10250(class_2960 id) { return byId.containsKey(id); }

        @Override
        public T method_63535(class_2960 id) {
            T value = id == null ? null : byId.get(id);
            return value != null || defaultId == null ? value : byId.get(defaultId);
        }

        @Override
        public Optional<class_5321<T>> method_29113(T value) {
            class_2960 id = ids.get(value);
            return id == null ? Optional.empty() : Optional.of(class_5321.method_29179(key, id));
        }

        @Override
        public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> k) {
            T value = byId.get(k.method_29177());
            if (value == null) return Optional.empty();
            return Optional.of(holders.computeIfAbsent(k.method_29177(),
                    id -> new class_6880.class_6883<>(class_5321.method_29179(key, id), value)));
        }

        @Override
        public Collection<T> stubValues() { return Collections.unmodifiableCollection(byId.values()); }

        @Override
        public class_5321<? extends class_2378<T>> stubKey() { return key; }
    }
}
