// Stand-in for the game class net.minecraft.class_1294 (status effects): the effect entries by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1294 {
    private static final Map<String, class_6880<class_1291>> BY_ID = new LinkedHashMap<>();

    public static final class_6880<class_1291> field_5905 = register("invisibility");

    static {
        // Only part of the game's effects; others, such as darkness, give null from stubById.
        for (String id : new String[]{"speed", "slowness", "haste", "mining_fatigue", "strength", "instant_health",
                "instant_damage", "jump_boost", "nausea", "regeneration", "resistance", "fire_resistance",
                "water_breathing", "blindness", "night_vision", "hunger", "weakness", "poison", "wither",
                "health_boost", "absorption", "saturation", "glowing", "levitation", "luck", "slow_falling"}) {
            register(id);
        }
    }

    private class_1294() {}

    private static class_6880<class_1291> register(String id) {
        class_6880<class_1291> entry = class_6880.class_6883.stubOf("mob_effect", "minecraft:" + id, new class_1291(id));
        BY_ID.put(id, entry);
        return entry;
    }

    // The minecraft effect with this id, or null.
    public static class_6880<class_1291> stubById(class_2960 id) {
        return id.method_12836().equals("minecraft") ? BY_ID.get(id.method_12832()) : null;
    }
}
