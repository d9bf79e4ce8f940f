// Stand-in for the game class net.minecraft.class_5606 (model part builder): collects cuboids with their texture offsets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    private final List<float[]> cuboids = new ArrayList<>(); // u, v, mirror, x, y, z, sizeX, sizeY, sizeZ
    private int u, v;
    private boolean mirror;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_5606 method_32096() {
        this.mirror = true;
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        cuboids.add(new float[] {u, v, mirror ? 1 : 0, x, y, z, sizeX, sizeY, sizeZ});
        return this;
    }
}
