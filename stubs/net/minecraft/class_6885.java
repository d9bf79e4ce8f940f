// Stand-in for the game class net.minecraft.class_6885 (registry entry list): a fixed list of registry entries.
package net.minecraft;

import java.util.List;

public interface class_6885<T> extends Iterable<class_6880<T>> {
    @SafeVarargs
    static <T> class_6885<T> method_40246(class_6880<T>... entries) {
        List<class_6880<T>> list = List.of(entries);
        return list::iterator;
    }
}
