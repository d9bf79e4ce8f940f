// Stand-in for the game class net.minecraft.class_1661 (player inventory): 36 main slots (0-8 hotbar), armour in 36-39
// (feet, legs, chest, head), offhand in 40, and the selected hotbar slot.
package net.minecraft;

import java.util.Arrays;

public class class_1661 implements class_1263 {
    public static final int stubMainSize = 36, stubOffhandSlot = 40;

    private final class_1799[] slots = new class_1799[41];
    private final class_1657 owner;
    public int stubSelectedSlot;

    public class_1661(class_1657 owner) {
        this.owner = owner;
        Arrays.fill(slots, class_1799.field_8037);
    }

    @Override
    public int method_5439() { return slots.length; }

    @Override
    public class_1799 method_5438(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : class_1799.field_8037; }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < slots.length) slots[slot] = stack;
    }

    // The stack in the selected hotbar slot (the very object, not a copy).
    public class_1799 stubMainHand() { return slots[stubSelectedSlot]; }

    // Moves the stack in: first onto matching stacks (selected slot, offhand, then main slots) up to their max count,
    // then into empty main slots. The given stack shrinks by what went in; true when all of it went in.
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int[] order = new int[stubMainSize + 2];
        order[0] = stubSelectedSlot;
        order[1] = stubOffhandSlot;
        for (int i = 0; i < stubMainSize; i++) order[i + 2] = i;
        for (int slot : order) {
            class_1799 s = slots[slot];
            if (stack.method_7960()) break;
            // Equal damaged stacks merge here like any others, whereas the game puts a damaged
            // stack only into an empty slot.
            if (s.method_7960() || !class_1799.method_31577(s, stack)) continue;
            int move = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
            if (move <= 0) continue;
            s.method_7933(move);
            stack.method_7934(move);
        }
        for (int slot = 0; slot < stubMainSize && !stack.method_7960(); slot++) {
            if (!slots[slot].method_7960()) continue;
            class_1799 put = stack.method_7972();
            put.method_7939(Math.min(stack.method_7947(), stack.method_7914()));
            slots[slot] = put;
            stack.method_7934(put.method_7947());
        }
        return stack.method_7960();
    }

    // Moves the stack in as method_7394 does; what doesn't fit is dropped at the owner's feet.
    public void method_7398(class_1799 stack) {
        if (!method_7394(stack) && !stack.method_7960()) owner.method_7328(stack, false);
    }
}
