// Stand-in for the game class net.minecraft.class_2168 (who runs a command: the server or an entity, with a world and a position): feedback goes to the player's chat or the server console unless silent.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 pos;
    private final class_1297 entity;
    private final String name;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3218 world, class_243 pos, class_1297 entity, String name, boolean silent) {
        this.server = server;
        this.world = world;
        this.pos = pos;
        this.entity = entity;
        this.name = name;
        this.silent = silent;
    }

    /** The source of a player or other entity, at its position. */
    public static class_2168 stubOf(MinecraftServer server, class_1297 entity) {
        // A non-player entity is named by its type here, where the game names the source after the
        // entity's own name; the entity's rotation is not kept either.
        String name = entity instanceof class_1657 p ? p.method_7334().name() : entity.method_5864().toString();
        class_3218 world = entity.method_73183() instanceof class_3218 w ? w : server.method_30002();
        return new class_2168(server, world, new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321()), entity, name, false);
    }

    /** The same source in another world. */
    public class_2168 stubIn(class_3218 other) {
        return new class_2168(server, other, pos, entity, name, silent);
    }

    /** The same source without feedback. */
    public class_2168 method_9217() {
        return new class_2168(server, world, pos, entity, name, true);
    }

    public MinecraftServer stubServer() {
        return server;
    }

    public class_3218 stubWorld() {
        return world;
    }

    public class_243 stubPos() {
        return pos;
    }

    public class_1297 stubEntity() {
        return entity;
    }

    public String stubName() {
        return name;
    }

    public void stubFeedback(String message) {
        if (silent) return;
        if (entity instanceof class_1657 player) {
            player.method_7353(class_2561.method_30163(message), false);
        } else {
            server.stubConsole.add(message);
        }
    }
}
