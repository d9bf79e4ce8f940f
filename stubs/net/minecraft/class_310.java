// Stand-in for the game class net.minecraft.class_310 (client singleton): holds world, player, options, screen and window; records chat.
package net.minecraft;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.server.MinecraftServer;

public class class_310 {
    private static class_310 instance;

    public class_638 field_1687; // world
    public class_746 field_1724; // player
    public final class_315 field_1690 = new class_315();
    public final File field_1697; // game directory
    public final class_702 field_1713 = new class_702();
    public final class_636 field_1761 = new class_636();
    public class_239 field_1765; // crosshair target
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755; // current screen

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> chat = new ArrayList<>();
    private final class_1041 window = new class_1041();
    private final class_1060 textures = new class_1060();
    private class_1297 cameraEntity;
    private class_1132 server;
    private class_634 network;
    private class_642 serverEntry;

    public class_310(Path gameDir) {
        this.field_1697 = gameDir.toFile();
    }

    public static void stubSet(class_310 client) {
        instance = client;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Joins (server != null) or leaves the single-player world. */
    public void stubSetServer(class_1132 server) {
        this.server = server;
        this.network = server != null ? new class_634(this, server) : null;
        this.serverEntry = null;
    }

    /** Joins the server as a remote one at the address given: no integrated server, a network handler to it. */
    public void stubConnect(MinecraftServer remote, String address) {
        this.server = null;
        this.network = new class_634(this, remote);
        this.serverEntry = new class_642("Server", address);
    }

    /** Runs now on the client thread; from other threads it waits for stubRunTasks(). */
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    public void stubRunTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) { // as the game does: a failing task is logged and the client runs on
                System.err.println("[main] ERROR Error executing task on Client thread: " + e);
            }
        }
    }

    public boolean method_18854() {
        // Also false while MinecraftServer.stubOnServerThread is set; the game checks only whether
        // this is the client thread.
        return Thread.currentThread() == thread && !MinecraftServer.stubOnServerThread;
    }

    public synchronized void stubChat(class_2561 text, boolean overlay) {
        chat.add((overlay ? "[overlay] " : "") + text.getString());
    }

    public synchronized List<String> stubDrainChat() {
        List<String> lines = new ArrayList<>(chat);
        chat.clear();
        return lines;
    }

    public boolean method_1496() {
        return server != null;
    }

    public boolean method_1542() {
        return server != null;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_634 method_1562() {
        return network;
    }

    /** The multiplayer server entry; none in single player. */
    public class_642 method_1558() {
        return serverEntry;
    }

    public void method_1504(class_1297 entity) {
        cameraEntity = entity;
    }

    public class_1297 method_1560() {
        // Falls back to the player when none was set; the game returns the field itself, even when
        // null.
        return cameraEntity != null ? cameraEntity : field_1724;
    }

    public void method_1507(class_437 screen) {
        // Only stores and sets up the screen; the game also calls removed() on the old one and
        // opens the title screen for null when no world is loaded.
        field_1755 = screen;
        if (screen != null) screen.stubInit(this, window.method_4486(), window.method_4502());
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_1041 method_22683() {
        return window;
    }
}
