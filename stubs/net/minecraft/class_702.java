// Stand-in for the game class net.minecraft.class_702 (client particle manager): records the particles added.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_702 {
    private final List<String> added = new ArrayList<>();

    /**
     * This stub only records text; the game's manager creates and returns a particle.
     */
    public synchronized void method_3056(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        added.add(particle + " at " + x + "," + y + "," + z);
    }

    public synchronized List<String> stubDrainParticles() {
        List<String> drained = new ArrayList<>(added);
        added.clear();
        return drained;
    }
}
