// Stand-in for the game class net.minecraft.class_2945 (entity data tracker): the entity's tracked values; a change tells the entity (method_5674).
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class class_2945 {
    private static final Map<Class<?>, Integer> KEYS_PER_CLASS = new HashMap<>();

    private final class_1297 entity;
    private final Map<class_2940<?>, Object> values;

    private class_2945(class_1297 entity, Map<class_2940<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    // A new key for the entity class; keys are numbered after those of its superclasses.
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> handler) {
        // No cap applies here; the game rejects ids above 254.
        int id = KEYS_PER_CLASS.getOrDefault(owner, baseCount(owner.getSuperclass()));
        KEYS_PER_CLASS.put(owner, id + 1);
        return new class_2940<>(id, handler);
    }

    private static int baseCount(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            Integer n = KEYS_PER_CLASS.get(c);
            if (n != null) return n;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown data key " + key + " for " + entity);
        return (T) values.get(key);
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown data key " + key + " for " + entity);
        if (Objects.equals(values.get(key), value)) return;
        // No dirty flag is set, so unlike the game nothing queues the change for clients.
        values.put(key, value);
        entity.method_5674(key);
    }

    public static class class_9222 {
        private final class_1297 entity;
        private final Map<class_2940<?>, Object> values = new LinkedHashMap<>();

        public class_9222(class_1297 entity) {
            this.entity = entity;
        }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            values.put(key, value);
            return this;
        }

        class_2945 build() { return new class_2945(entity, values); }
    }
}
