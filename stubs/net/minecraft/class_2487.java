// Stand-in for the game class net.minecraft.class_2487 (NBT compound): named tags in insertion order, read through
// Optional-returning getters.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public boolean method_10545(String key) { return entries.containsKey(key); }

    public class_2520 method_10580(String key) { return entries.get(key); }

    public class_2520 method_10566(String key, class_2520 tag) { return entries.put(key, tag); }

    public void method_10567(String key, byte value) { entries.put(key, new StubTag((byte) 1, value)); }

    public Optional<Integer> method_10550(String key) { return number(key).map(Number::intValue); }

    public Optional<Byte> method_10571(String key) { return number(key).map(Number::byteValue); }

    public Optional<String> method_10558(String key) {
        class_2520 tag = entries.get(key);
        return tag == null ? Optional.empty() : tag.method_68658();
    }

    public Optional<class_2499> method_10554(String key) {
        return entries.get(key) instanceof class_2499 list ? Optional.of(list) : Optional.empty();
    }

    private Optional<Number> number(String key) {
        class_2520 tag = entries.get(key);
        return tag == null ? Optional.empty() : tag.stubNumber();
    }

    Map<String, class_2520> stubEntries() { return entries; }

    @Override
    public byte stubType() { return 10; }

    @Override
    public boolean equals(Object o) { return o instanceof class_2487 c && c.entries.equals(entries); }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() {
        // This prints numbers bare, while the game's compound prints SNBT with type suffixes such
        // as 1b or 2.0d, so expected text differs.
        StringBuilder s = new StringBuilder("{");
        entries.forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append(k).append(':').append(v));
        return s.append('}').toString();
    }
}
