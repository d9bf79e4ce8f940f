// Stand-in for the game class net.minecraft.class_583 (entity model over a render state): keeps its root part; posing is left to subclasses.
package net.minecraft;

public abstract class class_583<S> {
    private final class_630 root;

    public class_583(class_630 root) {
        this.root = root;
    }

    /** Poses the parts from the render state; the base model has nothing to pose. */
    public void method_2819(S state) {
    }
}
