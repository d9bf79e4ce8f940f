// Stand-in for the game class net.minecraft.class_2595 (chest block entity): a 27-slot item container.
package net.minecraft;

public class class_2595 extends class_2586.StubContainer {
    public class_2595(class_2338 pos) {
        super(pos, 27);
    }
}
