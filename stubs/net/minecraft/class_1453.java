// Stand-in for the game class net.minecraft.class_1453 (parrot): a tameable animal.
package net.minecraft;

public class class_1453 extends class_1321 {
    public class_1453(class_1299<?> type, class_1937 world) {
        super(type, world);
    }
}
