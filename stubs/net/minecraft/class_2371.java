// Stand-in for the game class net.minecraft.class_2371 (defaulted list): a fixed-size list whose slots start at a default value.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class class_2371<E> extends AbstractList<E> {
    private final List<E> items;

    private class_2371(List<E> items) { this.items = items; }

    public static <E> class_2371<E> stubOfSize(int size, E defaultValue) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, defaultValue)));
    }

    @Override
    public E get(int index) { return items.get(index); }

    /**
     * Accepts null, unlike Minecraft's DefaultedList, which rejects a null element.
     */
    @Override
    public E set(int index, E value) { return items.set(index, value); }

    @Override
    public int size() { return items.size(); }
}
