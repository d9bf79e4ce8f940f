// Stand-in for the game class net.minecraft.class_9139 (stream codec: writes a value to a buffer and reads it back): a pair of encode/decode functions.
package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface class_9139<B, V> {
    V stubDecode(B buf);

    void stubEncode(B buf, V value);

    static <B, V> class_9139<B, V> method_56438(BiConsumer<V, B> encoder, Function<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V stubDecode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void stubEncode(B buf, V value) {
                encoder.accept(value, buf);
            }
        };
    }
}
