// Stand-in for the game class net.minecraft.class_2344 (farmland block): tilled soil with a moisture level 0-7.
package net.minecraft;

public class class_2344 extends class_2248 {
    public static final class_2769<Integer> field_11009 = class_2769.stubInt("moisture", 7);

    public class_2344(String id) {
        super(id);
        stubAddProperty(field_11009, 0);
    }
}
