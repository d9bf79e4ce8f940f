// Stand-in for the game class net.minecraft.class_2794 (chunk generator): only the structure search over a list of structures.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.List;

public class class_2794 {
    // The nearest placed structure (see StubState.stubStructures) that is one of the listed ones, within radius chunks, or null.
    public Pair<class_2338, class_6880<class_3195>> method_12103(class_3218 world, class_6885<class_3195> structures,
            class_2338 from, int radius, boolean skipReferenced) {
        Pair<class_2338, class_6880<class_3195>> best = null;
        double bestSq = Double.MAX_VALUE;
        for (class_6880<class_3195> s : structures) {
            String path = s.method_40230().orElseThrow().method_29177().method_12832();
            for (class_2338 p : world.stub.stubStructures.getOrDefault(path, List.of())) {
                int dx = p.method_10263() - from.method_10263(), dz = p.method_10260() - from.method_10260();
                if (Math.abs(dx) > radius * 16 || Math.abs(dz) > radius * 16) continue;
                double sq = (double) dx * dx + (double) dz * dz;
                if (sq < bestSq) {
                    bestSq = sq;
                    best = Pair.of(p, s);
                }
            }
        }
        return best;
    }
}
