// Stand-in for the game class net.minecraft.class_6880 (registry entry): a value with its registry key; class_6883 is the one implementation.
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    boolean method_40220(class_6862<T> tag);

    boolean method_40225(class_5321<T> key);

    Optional<class_5321<T>> method_40230();

    String method_55840();

    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        // An entry outside any registry object, e.g. sound events or villager professions.
        public static <T> class_6883<T> stubOf(String registry, String id, T value) {
            class_5321<class_2378<T>> reg = class_5321.stubOfRegistry(class_2960.method_60654(registry));
            return new class_6883<>(class_5321.method_29179(reg, class_2960.method_60654(id)), value);
        }

        @Override
        public T comp_349() { return value; }

        @Override
        public boolean method_40220(class_6862<T> tag) { return tag.stubContains(method_55840()); }

        @Override
        public boolean method_40225(class_5321<T> k) { return key.equals(k); }

        @Override
        public Optional<class_5321<T>> method_40230() { return Optional.of(key); }

        @Override
        public String method_55840() { return key.method_29177().toString(); }

        /**
         * Entries with the same key are equal here; Minecraft's references compare by identity,
         * one object per registered value.
         */
        @Override
        public boolean equals(Object o) { return o instanceof class_6883<?> h && h.key.equals(key); }

        @Override
        public int hashCode() { return key.hashCode(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
