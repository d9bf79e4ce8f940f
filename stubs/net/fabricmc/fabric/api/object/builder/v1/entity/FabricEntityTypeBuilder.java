// Stand-in for the Fabric API's FabricEntityTypeBuilder: builds an entity type from its factory and size.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_4048;
import net.minecraft.class_5321;

public final class FabricEntityTypeBuilder<T extends class_1297> {
    private final class_1299.class_4049<T> factory;
    private class_4048 dimensions = class_4048.method_18385(0.6F, 1.8F);

    private FabricEntityTypeBuilder(class_1299.class_4049<T> factory) {
        this.factory = factory;
    }

    public static <T extends class_1297> FabricEntityTypeBuilder<T> create(class_1311 group, class_1299.class_4049<T> factory) {
        // The group is dropped here, whereas Fabric's builder keeps it for the type it builds.
        return new FabricEntityTypeBuilder<>(factory);
    }

    public FabricEntityTypeBuilder<T> dimensions(class_4048 dimensions) {
        this.dimensions = dimensions;
        return this;
    }

    public class_1299<T> build(class_5321<class_1299<?>> key) {
        return new class_1299<>(key.method_29177().method_12832(), factory, dimensions);
    }
}
