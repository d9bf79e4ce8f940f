// Stand-in for the game class net.minecraft.class_636 (client interaction manager): records the use/interact requests it gets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_636 {
    private final List<String> actions = new ArrayList<>();

    public synchronized void method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        // These methods only record the request; Minecraft's interaction manager sends it to the
        // server and returns an action result.
        actions.add("use block " + hit.method_17777() + " " + hand);
    }

    public synchronized void method_2905(class_746 player, class_1297 target, class_1268 hand) {
        actions.add("interact " + target + " " + hand);
    }

    public synchronized void method_2919(class_746 player, class_1268 hand) {
        actions.add("use item " + hand);
    }

    public synchronized List<String> stubDrainActions() {
        List<String> drained = new ArrayList<>(actions);
        actions.clear();
        return drained;
    }
}
