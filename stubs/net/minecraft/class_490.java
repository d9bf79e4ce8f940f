// Stand-in for the game class net.minecraft.class_490 (inventory screen): its static entity preview draw is accepted; nothing is drawn.
package net.minecraft;

public class class_490 extends class_437 {
    public class_490(class_2561 title) {
        super(title);
    }

    /**
     * Draws nothing here, unlike Minecraft, which renders the entity inside the given box.
     */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float yOffset,
                                   int mouseX, int mouseY, class_1309 entity) {
    }
}
