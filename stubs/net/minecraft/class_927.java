// Stand-in for the game class net.minecraft.class_927 (mob entity renderer): holds the model and feature layers; nothing is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_927<T extends class_1308, S extends class_10042, M extends class_583<S>>
        implements class_3883<S, M> {
    protected M field_4737;
    private final float shadowRadius;
    private final List<class_3887<S, M>> features = new ArrayList<>();

    /**
     * The context goes unused and the shadow radius is only stored; the game's renderer uses both.
     */
    protected class_927(class_5617.class_5618 context, M model, float shadowRadius) {
        this.field_4737 = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M stubModel() {
        return field_4737;
    }

    protected final boolean method_4046(class_3887<S, M> feature) {
        return features.add(feature);
    }

    public abstract S method_55269();

    /** Copies entity data into the render state; the base renderer copies nothing. */
    public void method_62355(T entity, S state, float tickDelta) {
    }

    public abstract class_2960 method_3885(S state);

    protected void method_4042(S state, class_4587 matrices) {
    }
}
