// Stand-in for the game class net.minecraft.class_3324 (the server's player list): joins players (network handler + spawn in their world), removes them, finds them by name or UUID.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** A player joins: gets a network handler (unless one is set already), enters the list and its world; banned names are refused. */
    public void method_14570(class_2535 connection, class_3222 player, class_8792 clientData) {
        // Banned names are refused here; the game refuses them earlier, at login, so this call
        // never sees them.
        if (server.stubBanned.containsKey(player.method_7334().name().toLowerCase(java.util.Locale.ROOT))) return;
        if (player.field_13987 == null) {
            player.field_13987 = new class_3244(server, connection, player, clientData);
        }
        players.add(player);
        class_1937 world = player.method_51469();
        if (world instanceof class_3218 serverWorld && serverWorld.method_8469(player.method_5628()) == null) {
            serverWorld.method_8649(player);
        }
    }

    /** A player leaves: out of the list and out of the world. */
    public void method_14611(class_3222 player) {
        if (players.remove(player)) {
            player.method_31472();
        }
    }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) {
            if (p.method_7334().name().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) {
            if (p.method_5667().equals(id)) return p;
        }
        return null;
    }

    public List<class_3222> method_14571() {
        // A read-only view, where the game hands out its own list.
        return Collections.unmodifiableList(players);
    }
}
