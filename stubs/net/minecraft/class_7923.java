// Stand-in for the game class net.minecraft.class_7923 (built-in registries): the block, item and entity type registries.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}

    public static final class_2378<class_2248> field_41175 =
            new class_2378.StubRegistry<>(class_5321.stubOfRegistry(class_2960.method_60656("block")), "minecraft:air");
    public static final class_2378<class_1792> field_41178 =
            new class_2378.StubRegistry<>(class_5321.stubOfRegistry(class_2960.method_60656("item")), "minecraft:air");
    /**
     * This stub gives no default entry; the game's entity type registry defaults to pig.
     */
    public static final class_2378<class_1299<?>> field_41177 =
            new class_2378.StubRegistry<>(class_7924.field_41266, null);
}
