// Stand-in for the game class net.minecraft.class_759 (held item renderer): accepts draw calls; nothing is drawn here.
package net.minecraft;

public class class_759 {
    public void method_3233(class_1309 entity, class_1799 stack, class_811 displayContext, class_4587 matrices,
                            class_11659 queue, int light) {
    }
}
