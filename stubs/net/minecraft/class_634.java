// Stand-in for the game class net.minecraft.class_634 (client play network handler): talks straight to the server it was made for (integrated or presented as remote).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_634 {
    private final class_310 client;
    private final MinecraftServer server;
    private final class_632 advancements = new class_632();

    public class_634(class_310 client, MinecraftServer server) {
        this.client = client;
        this.server = server;
    }

    public MinecraftServer stubServer() {
        return server;
    }

    public class_632 method_2869() {
        return advancements;
    }

    /** Entries for the players on the server. */
    public Collection<class_640> method_2880() {
        List<class_640> entries = new ArrayList<>();
        if (server != null) {
            for (class_3222 player : server.method_3760().method_14571()) entries.add(new class_640(player.method_7334()));
        }
        return entries;
    }

    /** The commands the server lets this player use; every command of the stand-in needs an operator. */
    public CommandDispatcher<class_2168> method_2886() {
        class_3222 player = server != null ? serverPlayer(server) : null;
        return player != null && server.stubOps.contains(player.method_5667()) ? server.method_3734().method_9235() : new CommandDispatcher<>();
    }

    /** Runs a command (without the slash) on the server as this player; a failure is shown in chat. */
    public void method_45730(String command) {
        if (server == null) return;
        class_3222 player = serverPlayer(server);
        class_2168 source = player != null ? class_2168.stubOf(server, player) : server.method_3739();
        server.execute(() -> {
            try {
                // The dispatcher is called directly, so a syntax error throws to the catch below
                // rather than going back as error feedback through the command source, as
                // Minecraft's command manager sends it.
                server.method_3734().method_9235().execute(command, source);
            } catch (Exception e) {
                client.stubChat(class_2561.method_30163(String.valueOf(e.getMessage())), false);
            }
        });
    }

    /** Client and server worlds share one state here, so a block update is already applied. */
    public void method_11136(class_2626 packet) {
    }

    /** Hands the packet to the server as coming from this player. */
    public void method_52787(class_2596<?> packet) {
        class_3222 player = server != null ? serverPlayer(server) : null;
        if (player != null) server.execute(() -> server.stubReceive(player, packet));
    }

    private class_3222 serverPlayer(MinecraftServer server) {
        return client.field_1724 != null ? server.method_3760().method_14566(client.field_1724.method_7334().name()) : null;
    }
}
