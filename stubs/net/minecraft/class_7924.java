// Stand-in for the game class net.minecraft.class_7924 (registry keys holder): keys of the registries the mod opens.
package net.minecraft;

public final class class_7924 {
    private class_7924() {}

    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.stubOfRegistry(class_2960.method_60656("worldgen/biome"));
    public static final class_5321<class_2378<class_3195>> field_41246 = class_5321.stubOfRegistry(class_2960.method_60656("worldgen/structure"));
    public static final class_5321<class_2378<class_1887>> field_41265 = class_5321.stubOfRegistry(class_2960.method_60656("enchantment"));
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = class_5321.stubOfRegistry(class_2960.method_60656("entity_type"));
}
