// Stand-in for the game class net.minecraft.class_5819 (random source): backed by java.util.Random.
package net.minecraft;

import java.util.Random;

public interface class_5819 {
    int method_43048(int bound);

    float method_43057();

    static class_5819 stubCreate(long seed) {
        Random r = new Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) { return r.nextInt(bound); }

            @Override
            public float method_43057() { return r.nextFloat(); }
        };
    }
}
