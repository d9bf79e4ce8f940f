// Stand-in for the game class net.minecraft.class_2533 (trapdoor block): a trapdoor whose states carry facing and open.
package net.minecraft;

public class class_2533 extends class_2248 {
    public static final class_2769<Boolean> field_11631 = class_2741.field_12537;

    public class_2533(String id) {
        super(id);
    }
}
