// Stand-in for the game class net.minecraft.class_5132 (default attributes of an entity type): attribute values; class_5133 builds one.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    // Default attributes per entity type, filled by FabricDefaultAttributeRegistry and the stand-in's own types.
    public static final Map<class_1299<?>, class_5132> stubByType = new HashMap<>();
    private static final class_5132 NONE = new class_5132(Map.of());

    private final Map<class_1320, Double> values;

    private class_5132(Map<class_1320, Double> values) {
        this.values = values;
    }

    public static class_5132 stubDefaults(class_1299<?> type) {
        return stubByType.getOrDefault(type, NONE);
    }

    // The value set for the attribute, else the attribute's default.
    public double stubValue(class_1320 attribute) {
        // An attribute that was not set falls back to its own default here, unlike Minecraft,
        // whose container throws for an attribute it lacks.
        Double v = values.get(attribute);
        return v != null ? v : attribute.defaultValue();
    }

    public static class class_5133 {
        private final Map<class_1320, Double> values = new LinkedHashMap<>();

        public class_5133 method_26868(class_6880<class_1320> attribute, double value) {
            values.put(attribute.comp_349(), value);
            return this;
        }

        public class_5132 method_26866() { return new class_5132(new LinkedHashMap<>(values)); }
    }
}
