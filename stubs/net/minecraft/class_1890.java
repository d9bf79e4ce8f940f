// Stand-in for the game class net.minecraft.class_1890 (enchantment helper): reads enchantment levels off stacks.
package net.minecraft;

public final class class_1890 {
    private class_1890() {}

    public static int method_8225(class_6880<class_1887> enchantment, class_1799 stack) {
        return stack.method_58657().stubLevel(enchantment);
    }
}
