// Stand-in for the game class net.minecraft.class_5134 (entity attributes): the attribute entries the mod sets.
package net.minecraft;

/**
 * Attributes here get only an id and a default, unlike the game, whose attributes also carry lower
 * and upper bounds.
 */
public final class class_5134 {
    public static final class_6880<class_1320> field_23716 = register("max_health", 20.0);
    public static final class_6880<class_1320> field_23717 = register("follow_range", 32.0);
    public static final class_6880<class_1320> field_23718 = register("knockback_resistance", 0.0);
    public static final class_6880<class_1320> field_23719 = register("movement_speed", 0.7);
    public static final class_6880<class_1320> field_23721 = register("attack_damage", 2.0);
    public static final class_6880<class_1320> field_23724 = register("armor", 0.0);
    public static final class_6880<class_1320> field_47761 = register("step_height", 0.6);
    public static final class_6880<class_1320> field_49078 = register("gravity", 0.08);
    public static final class_6880<class_1320> field_49079 = register("safe_fall_distance", 3.0);

    private class_5134() {}

    private static class_6880<class_1320> register(String id, double defaultValue) {
        return class_6880.class_6883.stubOf("attribute", "minecraft:" + id, new class_1320(id, defaultValue));
    }
}
