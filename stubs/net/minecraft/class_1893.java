// Stand-in for the game class net.minecraft.class_1893 (enchantment keys): the registry keys of the enchantments the mod names.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds registry keys much as the game's class does, but the game's class also has keys for the
 * curse of binding and the curse of vanishing, which this stub lacks.
 */
public final class class_1893 {
    private class_1893() {}

    /**
     * KEYS and stubKeys exist only in this stub, since the game loads enchantments from data
     * packs. KEYS must stay above the key fields, or key() runs before the list exists and throws.
     */
    private static final List<class_5321<class_1887>> KEYS = new ArrayList<>();

    public static final class_5321<class_1887> field_9118 = key("sharpness");
    public static final class_5321<class_1887> field_9123 = key("smite");
    public static final class_5321<class_1887> field_9112 = key("bane_of_arthropods");
    public static final class_5321<class_1887> field_9111 = key("protection");
    public static final class_5321<class_1887> field_9095 = key("fire_protection");
    public static final class_5321<class_1887> field_9107 = key("blast_protection");
    public static final class_5321<class_1887> field_9096 = key("projectile_protection");
    public static final class_5321<class_1887> field_9131 = key("efficiency");
    public static final class_5321<class_1887> field_9130 = key("fortune");
    public static final class_5321<class_1887> field_9099 = key("silk_touch");
    public static final class_5321<class_1887> field_9119 = key("unbreaking");
    public static final class_5321<class_1887> field_9101 = key("mending");
    public static final class_5321<class_1887> field_9124 = key("fire_aspect");
    public static final class_5321<class_1887> field_9110 = key("looting");
    public static final class_5321<class_1887> field_9121 = key("knockback");
    public static final class_5321<class_1887> field_9115 = key("sweeping_edge");
    public static final class_5321<class_1887> field_9103 = key("power");
    public static final class_5321<class_1887> field_9125 = key("infinity");
    public static final class_5321<class_1887> field_9126 = key("flame");
    public static final class_5321<class_1887> field_9116 = key("punch");
    public static final class_5321<class_1887> field_9127 = key("respiration");
    public static final class_5321<class_1887> field_9105 = key("aqua_affinity");
    public static final class_5321<class_1887> field_9128 = key("depth_strider");
    public static final class_5321<class_1887> field_9122 = key("frost_walker");
    public static final class_5321<class_1887> field_9097 = key("thorns");
    public static final class_5321<class_1887> field_9129 = key("feather_falling");
    public static final class_5321<class_1887> field_9114 = key("luck_of_the_sea");
    public static final class_5321<class_1887> field_9100 = key("lure");
    public static final class_5321<class_1887> field_50157 = key("density");
    public static final class_5321<class_1887> field_50158 = key("breach");
    public static final class_5321<class_1887> field_50159 = key("wind_burst");
    public static final class_5321<class_1887> field_9120 = key("loyalty");
    public static final class_5321<class_1887> field_9117 = key("channeling");
    public static final class_5321<class_1887> field_9104 = key("riptide");
    public static final class_5321<class_1887> field_9106 = key("impaling");
    public static final class_5321<class_1887> field_9108 = key("multishot");
    public static final class_5321<class_1887> field_9132 = key("piercing");
    public static final class_5321<class_1887> field_9098 = key("quick_charge");
    public static final class_5321<class_1887> field_38223 = key("swift_sneak");
    public static final class_5321<class_1887> field_23071 = key("soul_speed");

    private static class_5321<class_1887> key(String id) {
        class_5321<class_1887> key = class_5321.method_29179(class_7924.field_41265, class_2960.method_60656(id));
        KEYS.add(key);
        return key;
    }

    // Every key above, for filling the enchantment registry.
    public static List<class_5321<class_1887>> stubKeys() { return Collections.unmodifiableList(KEYS); }
}
