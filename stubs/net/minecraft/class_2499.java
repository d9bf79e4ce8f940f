// Stand-in for the game class net.minecraft.class_2499 (NBT list): a list of tags that is itself a tag.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    @Override
    public class_2520 get(int index) { return items.get(index); }

    @Override
    public class_2520 set(int index, class_2520 tag) { return items.set(index, tag); }

    @Override
    public void add(int index, class_2520 tag) { items.add(index, tag); }

    @Override
    public class_2520 remove(int index) { return items.remove(index); }

    @Override
    public int size() { return items.size(); }

    // The compound at index, if that element is one.
    public Optional<class_2487> method_10602(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c ? Optional.of(c) : Optional.empty();
    }

    @Override
    public byte stubType() { return 9; }
}
