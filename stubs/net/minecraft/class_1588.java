// Stand-in for the game class net.minecraft.class_1588 (hostile mob): chases the nearest player (or whoever hit it) and strikes when close.
package net.minecraft;

import java.util.Comparator;
import java.util.List;

/**
 * Chasing and melee striking run here in every hostile stub's movement tick, unlike the game,
 * where the hostile entity's own movement tick does no chasing and each kind attacks through its
 * own AI goals.
 */
public abstract class class_1588 extends class_1314 {
    private int attackCooldown;

    public class_1588(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public boolean method_5974(double distanceSquared) { return true; }

    @Override
    protected void onAttacked(class_1309 attacker) { setTarget(attacker); }

    @Override
    public void method_6007() {
        if (attackCooldown > 0) attackCooldown--;
        class_1309 target = method_5968();
        double range = attribute(class_5134.field_23717);
        if (target != null && (!target.method_5805() || method_5739(target) > range)) target = null;
        if (target == null) target = nearestPlayer(range);
        setTarget(target);
        if (target != null) {
            if (method_5739(target) > 1.5f) {
                method_5942().method_6335(target, 1.0);
            } else {
                method_5942().method_6340();
                if (attackCooldown == 0 && method_73183() instanceof class_3218 sw) {
                    target.method_64397(sw, method_48923().method_48812(this), (float) attribute(class_5134.field_23721));
                    attackCooldown = 20;
                }
            }
        }
        super.method_6007();
    }

    private class_1657 nearestPlayer(double range) {
        List<class_1657> players = method_73183().method_8390(class_1657.class, method_5829().method_1014(range),
                p -> p.method_5805() && !p.creative() && method_5739(p) <= range);
        return players.stream().min(Comparator.comparingDouble(this::method_5858)).orElse(null);
    }

    // Zombies, skeletons, creepers and the other monsters of the stand-in.
    static final class Stub extends class_1588 {
        Stub(class_1299<?> type, class_1937 world) { super(type, world); }
    }
}
