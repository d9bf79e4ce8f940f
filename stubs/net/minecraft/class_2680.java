// Stand-in for the game class net.minecraft.class_2680 (block state): a block with values for its properties; immutable and shared per value set.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Object> values;

    class_2680(class_2248 block, Map<class_2769<?>, Object> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    Map<class_2769<?>, Object> stubValues() { return values; }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 other) { return block == other; }

    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T method_11654(class_2769<T> property) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) values.get(property);
    }

    public <T> class_2680 method_11657(class_2769<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.stubValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<class_2769<?>, Object> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stubState(changed);
    }

    // The state with the property of that name set to the value written as value, or null if the block has no such
    // property or value (for state strings such as "[facing=north,open=true]").
    @SuppressWarnings("unchecked")
    public class_2680 stubWith(String name, String value) {
        for (class_2769<?> property : values.keySet()) {
            if (property.stubName().equals(name)) {
                Object parsed = property.stubParse(value);
                return parsed == null ? null : method_11657((class_2769<Object>) property, parsed);
            }
        }
        return null;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.stubContains(class_7923.field_41175.method_10221(block).toString());
    }

    public boolean method_26215() { return block.stubAir(); }

    public class_3610 method_26227() { return block.stubFluid(); }

    public class_2498 method_26231() { return block.stubSounds(); }

    public float method_26214(class_1937 world, class_2338 pos) { return block.stubHardness(); }

    // Full, opaque cube (stone yes; glass, leaves, slabs of air no).
    public boolean method_26212(class_1937 world, class_2338 pos) { return block.stubSolid() && block.stubOpaque(); }

    public boolean method_26225() { return block.stubSolid() && block.stubOpaque(); }

    public boolean method_51366() { return block.stubCollides(this); }

    public boolean method_45474() { return block.stubReplaceable(); }

    public boolean method_29291() { return block.stubRequiresTool(); }

    public class_265 method_26220(class_1937 world, class_2338 pos) { return shape(); }

    public class_265 method_26220(class_2682 view, class_2338 pos) { return shape(); }

    /**
     * Any colliding block gets a full cube here and everything else an empty shape, where the game
     * gives slabs, stairs and fences partial shapes.
     */
    private class_265 shape() { return block.stubCollides(this) ? class_265.stubFull : class_265.stubEmpty; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2680 other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringJoiner props = new StringJoiner(",", "[", "]");
        values.forEach((p, v) -> props.add(p + "=" + p.stubValueName(v)));
        return block + props.toString();
    }
}
