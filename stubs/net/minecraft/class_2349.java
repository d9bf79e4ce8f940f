// Stand-in for the game class net.minecraft.class_2349 (fence gate block): a gate whose states carry facing and open.
package net.minecraft;

public class class_2349 extends class_2248 {
    public static final class_2769<Boolean> field_11026 = class_2741.field_12537;

    public class_2349(String id) {
        super(id);
    }
}
