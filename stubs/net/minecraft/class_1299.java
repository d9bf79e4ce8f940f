// Stand-in for the game class net.minecraft.class_1299 (entity type): id, factory and size; the constants register themselves as minecraft:<id>.
package net.minecraft;

public class class_1299<T extends class_1297> {
    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    public static final class_1299<?> field_6137 = monster("skeleton", 0.6f, 1.99f, 20, 0.25, 2);
    public static final class_1299<?> field_6098 = monster("stray", 0.6f, 1.99f, 20, 0.25, 2);
    public static final class_1299<?> field_6076 = monster("wither_skeleton", 0.7f, 2.4f, 20, 0.25, 4);
    public static final class_1299<?> field_6046 = monster("creeper", 0.6f, 1.7f, 20, 0.25, 0);
    public static final class_1299<?> field_38095 = monster("warden", 0.9f, 2.9f, 500, 0.3, 30);
    public static final class_1299<?> field_6122 = register("arrow", class_1667::new, 0.5f, 0.5f);
    public static final class_1299<?> field_6068 = register("snowball", class_1680::new, 0.25f, 0.25f);
    public static final class_1299<?> field_6144 = register("egg", class_1681::new, 0.25f, 0.25f);
    public static final class_1299<?> field_6082 = register("ender_pearl", class_1684::new, 0.25f, 0.25f);
    static final class_1299<class_1657> PLAYER = register("player", null, 0.6f, 1.8f);
    static final class_1299<class_1542> ITEM = register("item", class_1542::new, 0.25f, 0.25f);

    static {
        monster("zombie", 0.6f, 1.95f, 20, 0.23, 3);
        monster("spider", 1.4f, 0.9f, 16, 0.3, 2);
        monster("enderman", 0.6f, 2.9f, 40, 0.3, 7);
        monster("husk", 0.6f, 1.95f, 20, 0.23, 3);
        monster("drowned", 0.6f, 1.95f, 20, 0.23, 3);
        monster("witch", 0.6f, 1.95f, 26, 0.25, 2);
        living("cow", class_1429.Stub::new, 0.9f, 1.4f, 10, 0.2);
        living("pig", class_1429.Stub::new, 0.9f, 0.9f, 10, 0.25);
        living("chicken", class_1429.Stub::new, 0.4f, 0.7f, 4, 0.25);
        living("rabbit", class_1429.Stub::new, 0.4f, 0.5f, 3, 0.3);
        living("sheep", class_1472::new, 0.9f, 1.3f, 8, 0.23);
        living("wolf", class_1321.Stub::new, 0.6f, 0.85f, 8, 0.3, 4);
        living("cat", class_1321.Stub::new, 0.6f, 0.7f, 10, 0.3);
        living("parrot", class_1453::new, 0.5f, 0.9f, 6, 0.2);
        living("horse", class_1496.Stub::new, 1.4f, 1.6f, 20, 0.225);
        living("donkey", class_1496.Stub::new, 1.4f, 1.5f, 20, 0.175);
        living("villager", class_1646::new, 0.6f, 1.95f, 20, 0.5);
        living("wandering_trader", class_3989::new, 0.6f, 1.95f, 20, 0.5);
        register("oak_boat", class_1690::new, 1.375f, 0.5625f);
    }

    private final String id;
    private final class_4049<T> factory;
    private final class_4048 dimensions;

    public class_1299(String id, class_4049<T> factory, class_4048 dimensions) {
        this.id = id;
        this.factory = factory;
        this.dimensions = dimensions;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_4049<T> factory, float width, float height) {
        class_1299<T> type = new class_1299<>(id, factory, class_4048.method_18385(width, height));
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), type);
    }

    private static <T extends class_1309> class_1299<T> living(String id, class_4049<T> factory, float width, float height,
            double health, double speed) {
        return living(id, factory, width, height, health, speed, 2.0);
    }

    private static <T extends class_1309> class_1299<T> living(String id, class_4049<T> factory, float width, float height,
            double health, double speed, double damage) {
        class_1299<T> type = register(id, factory, width, height);
        // Only health, speed and damage are set over the plain mob attributes, so values such as
        // the zombie's follow range of 35 and armor of 2 in the game stay at the mob defaults
        // here.
        class_5132.stubByType.put(type, class_1308.method_26828().method_26868(class_5134.field_23716, health)
                .method_26868(class_5134.field_23719, speed).method_26868(class_5134.field_23721, damage).method_26866());
        return type;
    }

    private static class_1299<?> monster(String id, float width, float height, double health, double speed, double damage) {
        return living(id, class_1588.Stub::new, width, height, health, speed, damage);
    }

    // A new entity of this type in the world (not yet spawned there), or null for types made only by the game.
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.create(this, world);
    }

    public String method_35050() { return id; }

    // Display name from the id: "wither_skeleton" gives "Wither Skeleton".
    public class_2561 method_5897() {
        // Builds a literal English name; the game gives translatable text for the
        // entity.minecraft.<id> key, shown in the player's language.
        StringBuilder sb = new StringBuilder();
        for (String part : id.split("_")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return class_2561.method_43470(sb.toString());
    }

    class_4048 dimensions() { return dimensions; }

    @Override
    public String toString() { return "entity.minecraft." + id; }
}
