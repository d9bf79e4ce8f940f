/*
 * Spawns client-side particles around a companion. One source is a small ambient effect for its
 * behavior mode, run at most once per 12 ticks. The other is a one-off burst chosen by keywords in
 * an emote string. Both go through spawn, which uses the game client's particle manager and
 * ignores the world argument, and both swallow any Exception so a failure mid-spawn is not passed
 * to the caller.
 */
package com.priviza.render;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;

import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_638;

public class ParticleManager {

    private static final int MODE_PARTICLE_INTERVAL = 12;

    /**
     * Skips silently when the client's particle manager is null; the z velocity is always 0, so
     * particles drift only along x and y.
     */
    private static void spawn(class_638 world, class_2394 effect,
            double x, double y, double z,
            double vx, double vy) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1713 != null) {
            mc.field_1713.method_3056(effect, x, y, z, vx, vy, 0);
        }
    }

    public static void tick(CompanionEntity companion, class_638 world, int tick) {
        try {
            if (companion == null || world == null)
                return;
            // Any tick not divisible by 12 spawns nothing.
            if (tick % MODE_PARTICLE_INTERVAL != 0)
                return;

            // Random offset within ±0.3 horizontally and 0.5 to 1.3 above the entity's y.
            double x = companion.method_23317() + (Math.random() - 0.5) * 0.6;
            double y = companion.method_23318() + 0.5 + Math.random() * 0.8;
            double z = companion.method_23321() + (Math.random() - 0.5) * 0.6;

            BehaviorMode mode = companion.getMode();
            switch (mode) {
                case MINING:
                    // Ignores the random height and starts 0.2 above the entity's y.
                    spawn(world, class_2398.field_11205,
                            x, companion.method_23318() + 0.2, z,
                            (Math.random() - 0.5) * 0.1, 0.05);
                    break;
                case COMBAT:
                case DEFENDING:
                    spawn(world, class_2398.field_11231,
                            x, y + 0.3, z,
                            0, 0.02);
                    break;
                case BUILDING:
                    spawn(world, class_2398.field_11211,
                            x, y, z,
                            (Math.random() - 0.5) * 0.05, 0.02);
                    break;
                case FARMING:
                    spawn(world, class_2398.field_17741,
                            x, y, z,
                            0, 0.03);
                    break;
                case FOLLOWING:
                    // Only fires when the tick is also a multiple of 24, which is every second
                    // eligible tick, from a fixed point 1 above the entity with a slight downward
                    // drift.
                    if (tick % 24 == 0) {
                        spawn(world, class_2398.field_11207,
                                companion.method_23317(),
                                companion.method_23318() + 1.0,
                                companion.method_23321(),
                                (Math.random() - 0.5) * 0.02, -0.01);
                    }
                    break;
                case EXPLORING:
                    spawn(world, class_2398.field_11214,
                            x, y, z,
                            (Math.random() - 0.5) * 0.3, -0.05);
                    break;
                // Any other mode produces nothing.
                default:
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    public static void playEmoteBurst(CompanionEntity companion, class_638 world, String emote) {
        try {
            if (companion == null || world == null || emote == null || emote.isEmpty())
                return;

            double cx = companion.method_23317();
            double cy = companion.method_23318() + 1.5;
            double cz = companion.method_23321();
            // Matching is a case-insensitive substring search tried in order, so the first
            // matching group wins: "happy no" takes the happy branch even though it contains "no".
            String lower = emote.toLowerCase();
            // Math.random() * 5 truncates to 0 through 4, giving 6 to 10.
            int count = 6 + (int) (Math.random() * 5); // 6-10 particles

            if (lower.contains("heart") || lower.contains("love")) {
                for (int i = 0; i < count; i++) {
                    spawn(world, class_2398.field_11201,
                            cx + (Math.random() - 0.5) * 0.8, cy + Math.random() * 0.5, cz + (Math.random() - 0.5) * 0.8,
                            (Math.random() - 0.5) * 0.02, 0.05 + Math.random() * 0.03);
                }
            } else if (lower.contains("happy") || lower.contains("celebrate") || lower.contains("yay")
                    || lower.contains("yes")) {
                for (int i = 0; i < count; i++) {
                    spawn(world, class_2398.field_11248,
                            cx + (Math.random() - 0.5) * 1.0, cy + Math.random() * 0.8, cz + (Math.random() - 0.5) * 1.0,
                            (Math.random() - 0.5) * 0.1, 0.1 + Math.random() * 0.05);
                }
            } else if (lower.contains("angry") || lower.contains("frustrat") || lower.contains("no")) {
                for (int i = 0; i < count; i++) {
                    spawn(world, class_2398.field_11251,
                            cx + (Math.random() - 0.5) * 0.5, cy + Math.random() * 0.3, cz + (Math.random() - 0.5) * 0.5,
                            (Math.random() - 0.5) * 0.02, 0.05);
                }
            } else if (lower.contains("wave") || lower.contains("hello") || lower.contains("hi")
                    || lower.contains("greet")) {
                for (int i = 0; i < count; i++) {
                    // Spreads the particles evenly around a ring of radius 0.5; with a count of 8
                    // they sit 45 degrees apart and move outward along x only.
                    double angle = (double) i / count * Math.PI * 2;
                    spawn(world, class_2398.field_11207,
                            cx + Math.cos(angle) * 0.5, cy + 0.2, cz + Math.sin(angle) * 0.5,
                            Math.cos(angle) * 0.03, 0.02);
                }
            } else if (lower.contains("sad") || lower.contains("cry") || lower.contains("sorry")) {
                // Spawns half the count, 3 to 5 after integer division, with each particle falling
                // straight down.
                for (int i = 0; i < count / 2; i++) {
                    spawn(world, class_2398.field_18306,
                            cx + (Math.random() - 0.5) * 0.4, cy + 0.1, cz + (Math.random() - 0.5) * 0.4,
                            0.0, -0.03);
                }
            } else if (lower.contains("confus") || lower.contains("hmm") || lower.contains("think")) {
                for (int i = 0; i < count; i++) {
                    spawn(world, class_2398.field_11215,
                            cx + (Math.random() - 0.5) * 0.6, cy + Math.random() * 0.4, cz + (Math.random() - 0.5) * 0.6,
                            (Math.random() - 0.5) * 0.1, 0.1);
                }
            } else {
                // An emote that matches no keyword still gets a generic burst.
                for (int i = 0; i < count; i++) {
                    spawn(world, class_2398.field_11207,
                            cx + (Math.random() - 0.5) * 0.6, cy + Math.random() * 0.5, cz + (Math.random() - 0.5) * 0.6,
                            (Math.random() - 0.5) * 0.03, 0.03);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
