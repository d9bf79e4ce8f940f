// Stand-in for the game class net.minecraft.class_268 (scoreboard team): a named team holding its member names and its visibility and collision rules.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class class_268 extends class_270 {
    private final String name;
    final Set<String> members = new LinkedHashSet<>();
    /**
     * Both rules start null here, where the game starts them at always.
     */
    private class_270.class_271 visibility;
    private class_270.class_272 collision;

    public class_268(class_269 scoreboard, String name) {
        this.name = name;
    }

    public void method_1145(class_270.class_271 rule) {
        this.visibility = rule;
    }

    public void method_1149(class_270.class_272 rule) {
        this.collision = rule;
    }

    public Collection<String> method_1204() {
        return Collections.unmodifiableSet(members);
    }

    public String stubName() {
        return name;
    }

    public class_270.class_271 stubVisibility() {
        return visibility;
    }

    public class_270.class_272 stubCollision() {
        return collision;
    }
}
