// Stand-in for the game class net.minecraft.class_2398 (particle types): the particle constants the mod spawns, by id.
package net.minecraft;

/**
 * Each particle constant is an unregistered object whose only behaviour is toString giving
 * "minecraft:" plus its id, unlike the game's registered particle types.
 */
public final class class_2398 {
    private class_2398() {}

    public static final class_2394 field_11201 = of("heart");
    public static final class_2394 field_11202 = of("splash");
    public static final class_2394 field_11204 = of("cloud");
    public static final class_2394 field_11205 = of("crit");
    public static final class_2394 field_11207 = of("end_rod");
    public static final class_2394 field_11211 = of("happy_villager");
    public static final class_2394 field_11214 = of("portal");
    public static final class_2394 field_11215 = of("enchant");
    public static final class_2394 field_11227 = of("sweep_attack");
    public static final class_2394 field_11231 = of("angry_villager");
    public static final class_2394 field_11239 = of("lava");
    public static final class_2394 field_11240 = of("flame");
    public static final class_2394 field_11241 = of("bubble_pop");
    public static final class_2394 field_11244 = of("fishing");
    public static final class_2394 field_11247 = of("bubble");
    public static final class_2394 field_11248 = of("firework");
    public static final class_2394 field_11251 = of("smoke");
    public static final class_2394 field_17741 = of("composter");
    public static final class_2394 field_18306 = of("falling_water");

    private static class_2394 of(String path) {
        return new class_2394() {
            @Override
            public String toString() { return "minecraft:" + path; }
        };
    }
}
