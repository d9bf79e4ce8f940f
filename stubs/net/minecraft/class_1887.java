// Stand-in for the game class net.minecraft.class_1887 (enchantment): a registry value known by its key.
package net.minecraft;

public final class class_1887 {
    private final class_5321<class_1887> key;

    public class_1887(class_5321<class_1887> key) { this.key = key; }

    @Override
    public String toString() { return "Enchantment " + key.method_29177(); }
}
