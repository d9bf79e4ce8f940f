// Stand-in for the game class net.minecraft.class_2769 (block state property): a named property with its allowed values.
package net.minecraft;

import java.util.List;

public class class_2769<T> {
    private final String name;
    private final List<T> values;
    private final List<String> names;

    public class_2769(String name, List<T> values) {
        this(name, values, values.stream().map(String::valueOf).toList());
    }

    // names: how each value is written in a state string such as "facing=north".
    public class_2769(String name, List<T> values, List<String> names) {
        this.name = name;
        this.values = List.copyOf(values);
        this.names = List.copyOf(names);
    }

    public String stubName() { return name; }

    public List<T> stubValues() { return values; }

    public String stubValueName(Object value) { return names.get(values.indexOf(value)); }

    // The value written as name, or null if there is none.
    public T stubParse(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    static class_2769<Boolean> stubBool(String name) { return new class_2769<>(name, List.of(true, false)); }

    static class_2769<Integer> stubInt(String name, int max) {
        Integer[] v = new Integer[max + 1];
        for (int i = 0; i <= max; i++) v[i] = i;
        return new class_2769<>(name, List.of(v));
    }

    @Override
    public String toString() { return name; }
}
