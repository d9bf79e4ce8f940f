// Stand-in for the game class net.minecraft.class_1263 (inventory): numbered slots of item stacks.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void method_5447(int slot, class_1799 stack);

    // Takes up to count items out of a slot.
    default class_1799 method_5434(int slot, int count) {
        // The game's interface gives this no body; each inventory supplies its own.
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || count <= 0) return class_1799.field_8037;
        class_1799 taken = stack.method_7972();
        taken.method_7939(Math.min(count, stack.method_7947()));
        stack.method_7934(taken.method_7947());
        if (stack.method_7960()) method_5447(slot, class_1799.field_8037);
        method_5431();
        return taken;
    }

    // Takes the whole stack out of a slot.
    default class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        method_5447(slot, class_1799.field_8037);
        return stack;
    }

    // Marks the contents changed; nothing is saved here, so it does nothing by default.
    default void method_5431() {}
}
