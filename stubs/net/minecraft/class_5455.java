// Stand-in for the game class net.minecraft.class_5455 (registry manager): finds a registry by its key; one shared manager, registries made on first use.
package net.minecraft;

import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;

public interface class_5455 {
    <E> class_2378<E> method_30530(class_5321<? extends class_2378<E>> key);

    // Ops that read and write registry entries; this stand-in's registries are global, so plain ops serve.
    default <T> DynamicOps<T> method_57093(DynamicOps<T> ops) { return ops; }

    static class_5455 stubShared() { return StubManager.SHARED; }

    final class StubManager implements class_5455 {
        static final StubManager SHARED = new StubManager();

        private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

        private StubManager() {
            registries.put(class_7923.field_41175.stubKey(), class_7923.field_41175);
            registries.put(class_7923.field_41178.stubKey(), class_7923.field_41178);
            registries.put(class_7923.field_41177.stubKey(), class_7923.field_41177);
            class_2378<class_1887> enchantments = method_30530(class_7924.field_41265);
            for (class_5321<class_1887> key : class_1893.stubKeys()) {
                class_2378.method_10230(enchantments, key.method_29177(), new class_1887(key));
            }
            class_2378<class_3195> structures = method_30530(class_7924.field_41246);
            for (String id : class_3195.stubIds) class_2378.method_10230(structures, class_2960.method_60656(id), new class_3195() {});
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> class_2378<E> method_30530(class_5321<? extends class_2378<E>> key) {
            return (class_2378<E>) registries.computeIfAbsent(key, k -> new class_2378.StubRegistry<E>(key, null));
        }
    }
}
