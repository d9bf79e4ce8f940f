// Stand-in for the game class net.minecraft.class_2323 (door block): a two-block door whose states carry facing, half and open.
package net.minecraft;

public class class_2323 extends class_2248 {
    public static final class_2769<Boolean> field_10945 = class_2741.field_12537;

    public class_2323(String id) {
        super(id);
    }
}
