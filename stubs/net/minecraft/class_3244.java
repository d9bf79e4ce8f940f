// Stand-in for the game class net.minecraft.class_3244 (server side of a player's connection): sends packets through the connection and drops the player from the list on disconnect.
package net.minecraft;

import io.netty.channel.ChannelFutureListener;
import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    private final class_2535 connection;
    private final class_3222 player;
    private final class_8792 clientData;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player, class_8792 clientData) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.clientData = clientData;
    }

    /** Per-tick work: lets the connection flush. */
    public void method_18784() {
        // Only flushes here; the game's tick also handles keep-alives and movement checks.
        connection.method_10754();
    }

    public void method_14364(class_2596<?> packet) {
        method_52391(packet, null);
    }

    public void method_52391(class_2596<?> packet, ChannelFutureListener listener) {
        connection.method_10752(packet, listener);
    }

    public void method_52396(class_2561 reason) {
        connection.method_10747(reason);
        method_60673(new class_9812(reason));
    }

    public void method_60673(class_9812 info) {
        // info is unused; the game also announces the leave in chat.
        server.method_3760().method_14611(player);
    }

    public class_2535 stubConnection() {
        return connection;
    }

    public class_8792 stubClientData() {
        return clientData;
    }
}
