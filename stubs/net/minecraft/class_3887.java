// Stand-in for the game class net.minecraft.class_3887 (feature renderer layer): reaches the model through its context; nothing is drawn.
package net.minecraft;

public abstract class class_3887<S, M extends class_583<S>> {
    private final class_3883<S, M> context;

    public class_3887(class_3883<S, M> context) {
        this.context = context;
    }

    public M method_17165() {
        return context.stubModel();
    }

    /** Draws a model with a texture; accepted without drawing. */
    protected static void method_23199(class_583<?> model, class_2960 texture, class_4587 matrices, class_11659 queue,
                                       int light, class_10042 state, int overlay, int color) {
    }

    public abstract void method_4199(class_4587 matrices, class_11659 queue, int light, S state,
                                     float limbAngle, float limbDistance);
}
