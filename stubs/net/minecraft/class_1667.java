// Stand-in for the game class net.minecraft.class_1667 (arrow entity).
package net.minecraft;

public class class_1667 extends class_1665 {
    public class_1667(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
