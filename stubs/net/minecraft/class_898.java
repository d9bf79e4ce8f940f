// Stand-in for the game class net.minecraft.class_898 (entity render dispatcher): hands out the held item renderer.
package net.minecraft;

public class class_898 {
    private final class_759 heldItemRenderer = new class_759();

    public class_759 method_43336() {
        return heldItemRenderer;
    }
}
