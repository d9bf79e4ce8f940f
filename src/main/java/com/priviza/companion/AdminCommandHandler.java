package com.priviza.companion;

import com.priviza.admin.ServerMonitor;
import com.priviza.client.PriviZaClient;
import com.priviza.core.NovaLogger;
import com.priviza.security.CheatDetector;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Handles admin mode: the on/off flag (the router checks operator rights before turning it on),
 * time, weather and teleport phrases run as commands on the integrated server, the server
 * monitor (start, stop, status, players, kick, ban, despawns) and cheat-mod alerts.
 */
public class AdminCommandHandler {

    private static final String NO_SERVER = "I can only run server commands in a world hosted on this computer.";

    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    private final ServerMonitor monitor = ServerMonitor.getInstance();
    private volatile boolean adminMode = false;

    // "make it day", "set the time to night", "skip the night"
    private static final Pattern TIME_PHRASE = Pattern.compile(
        "\\b(?:make it|set (?:the )?time to|change (?:the )?time to|turn it|switch to|skip to)\\s+"
        + "(day|daytime|morning|sunrise|noon|midday|night|nighttime|evening|sunset|midnight|dark)\\b");
    // "teleport to 100 64 -20", "tp to 5 70 5"
    private static final Pattern TP_COORDS = Pattern.compile(
        "\\b(?:teleport|tp)\\s+(?:me\\s+)?(?:to\\s+)?(-?\\d+(?:\\.\\d+)?)\\s+(-?\\d+(?:\\.\\d+)?)\\s+(-?\\d+(?:\\.\\d+)?)");

    public AdminCommandHandler(CommandHandlerContext ctx) {
        this.ctx = ctx;
        this.tasks = ctx.tasks();
    }

    // ==================== Admin mode flag ====================

    public boolean isAdminMode() { return adminMode; }

    /** Admin mode as the player switched it; the same flag, since no one-shot admin is granted. */
    public boolean isAdminModeOnly() { return adminMode; }

    public void setAdminMode(boolean on) {
        adminMode = on;
        NovaLogger.debugLog("ADMIN_MODE: " + (on ? "on" : "off"));
    }

    /**
     * Called after an admin command ran, to end a one-shot admin grant. Nothing in this version
     * grants admin for a single command (wizard mode reverts itself), so there is nothing to undo.
     */
    public void consumeOneShotAdmin() {
    }

    public ServerMonitor getServerMonitor() { return monitor; }

    /** True in admin mode; otherwise tells the player to turn it on and returns false. */
    public boolean checkApiAdminGate(class_310 mc) {
        if (adminMode) return true;
        ctx.showSpeech("That's a server admin command \u2014 say 'admin mode' first!", mc);
        return false;
    }

    /**
     * True (after telling the player) when lower asks to change the time or weather, which needs
     * admin mode.
     */
    public boolean isTimeCmdWithoutAdmin(String lower, class_310 mc) {
        String[] cmd = timeOrWeatherCommand(lower);
        if (cmd == null) return false;
        ctx.showSpeech("I need admin mode to change the " + (cmd[0].startsWith("time") ? "time" : "weather")
            + "! Say 'admin mode' to enable.", mc);
        ctx.debugLogChat("ADMIN: '" + lower + "' needs admin mode");
        return true;
    }

    // ==================== Admin phrases ====================

    /** Runs time, weather, teleport and monitor phrases in admin mode; false if lower is none of them. */
    public boolean handleAdminCommand(String lower, class_310 mc) {
        String[] timeOrWeather = timeOrWeatherCommand(lower);
        if (timeOrWeather != null) {
            runCommand(mc, timeOrWeather[0], timeOrWeather[1]);
            return true;
        }
        if (lower.contains("tp to spawn") || lower.contains("teleport to spawn")
                || lower.contains("tp spawn") || lower.contains("teleport spawn")) {
            class_2338 spawn = mc.field_1687.method_43126();
            runCommand(mc, "tp @p " + spawn.method_10263() + " " + spawn.method_10264() + " " + spawn.method_10260(),
                "Teleporting you to world spawn!");
            return true;
        }
        Matcher m = TP_COORDS.matcher(lower);
        if (m.find()) {
            runCommand(mc, "tp @p " + m.group(1) + " " + m.group(2) + " " + m.group(3),
                "Teleporting you to " + m.group(1) + ", " + m.group(2) + ", " + m.group(3) + "!");
            return true;
        }
        if (lower.contains("start monitoring") || lower.contains("monitor the server") || lower.contains("watch the server")
                || lower.contains("server monitor on") || lower.contains("start the monitor")) {
            ctx.showSpeech(monitor.startMonitoring()
                ? "Server monitor on! I'll warn you about lag, crowds of entities and memory trouble."
                : "I'm already watching the server.", mc);
            return true;
        }
        if (lower.contains("stop monitoring") || lower.contains("server monitor off") || lower.contains("stop the monitor")) {
            ctx.showSpeech(monitor.stopMonitoring() ? "Server monitor off." : "I wasn't monitoring the server.", mc);
            return true;
        }
        return false;
    }

    /** {command, speech} for a time or weather request, or null. */
    private static String[] timeOrWeatherCommand(String lower) {
        Matcher t = TIME_PHRASE.matcher(lower);
        if (t.find()) {
            switch (t.group(1)) {
                case "noon", "midday": return new String[]{"time set noon", "It's noon now!"};
                case "midnight": return new String[]{"time set midnight", "It's midnight now!"};
                case "night", "nighttime", "evening", "sunset", "dark": return new String[]{"time set night", "Night falls!"};
                default: return new String[]{"time set day", "Good morning! It's day now."};
            }
        }
        if (lower.contains("skip the night")) return new String[]{"time set day", "Good morning! It's day now."};
        if (lower.contains("stop the rain") || lower.contains("stop raining") || lower.contains("stop the storm")
                || lower.contains("clear weather") || lower.contains("clear the weather") || lower.contains("clear skies")
                || lower.contains("make it sunny") || lower.contains("no more rain")) {
            return new String[]{"weather clear", "Clear skies coming up!"};
        }
        if (lower.contains("make it storm") || lower.contains("start a storm") || lower.contains("thunderstorm")) {
            return new String[]{"weather thunder", "Storm incoming!"};
        }
        if (lower.contains("make it rain") || lower.contains("start raining") || lower.contains("let it rain")) {
            return new String[]{"weather rain", "Let it rain!"};
        }
        return null;
    }

    private void runCommand(class_310 mc, String command, String speech) {
        ctx.showSpeech(tasks.executeServerCommand(mc, command) ? speech : NO_SERVER, mc);
        ctx.debugLogChat("ADMIN: /" + command);
    }

    /** Teleports the player to the companion (admin mode only). */
    public void teleportPlayerToNova(class_310 mc) {
        CompanionEntity c = ctx.companion();
        if (c == null || mc.field_1724 == null) return;
        if (!adminMode) {
            ctx.showSpeech("I need admin mode to teleport you! Say 'admin mode' first, or 'come here' and I'll walk to you.", mc);
            return;
        }
        runCommand(mc, String.format(Locale.ROOT, "tp @p %.2f %.2f %.2f", c.method_23317(), c.method_23318(), c.method_23321()),
            "Here you go!");
    }

    // ==================== Server monitor queries ====================

    public void speakTps(class_310 mc) {
        monitor.checkTPS(mc);
        double tps = monitor.getLastTPS();
        String how = tps >= 15 ? "running fine" : tps >= 10 ? "a bit laggy" : "lagging badly";
        ctx.showSpeech(String.format(Locale.ROOT, "Server TPS is %.1f out of 20 \u2014 %s.", tps, how), mc);
    }

    public void speakOnlinePlayers(class_310 mc) {
        List<String> players = monitor.getOnlinePlayers(mc);
        ctx.showSpeech(players.isEmpty() ? "I can't see anyone online."
            : players.size() + (players.size() == 1 ? " player" : " players") + " online: " + String.join(", ", players), mc);
    }

    public void speakSystemStatus(class_310 mc) {
        List<String> lines = monitor.getDetailedStatus(mc);
        ctx.showSpeech("Here's the server status!", mc);
        chat(mc, lines);
    }

    public void speakCheatAlerts(class_310 mc) {
        CheatDetector.scan();
        List<String> cheats = CheatDetector.getDetectedCheats();
        List<String> flagged = CheatDetector.getDetectedWarnings();
        if (cheats.isEmpty() && flagged.isEmpty()) {
            ctx.showSpeech("No cheat mods found among " + CheatDetector.getTotalModCount() + " loaded mods.", mc);
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (!cheats.isEmpty()) sb.append("Cheat mods detected: ").append(String.join(", ", cheats)).append(". ");
        if (!flagged.isEmpty()) sb.append("Flagged mods: ").append(String.join(", ", flagged)).append(".");
        ctx.showSpeech(sb.toString().trim(), mc);
    }

    public void runDespawnItems(class_310 mc) {
        runCommand(mc, "kill @e[type=item]", "Cleared all dropped items!");
    }

    /** Removes every hostile mob from the integrated server's worlds. */
    public void runDespawnMobs(class_310 mc) {
        MinecraftServer server = mc.method_1576();
        if (server == null) {
            ctx.showSpeech(NO_SERVER, mc);
            return;
        }
        server.execute(() -> {
            int removed = 0;
            for (class_3218 world : server.method_3738()) {
                List<class_1297> hostiles = new ArrayList<>();
                for (class_1297 e : world.method_27909()) {
                    if (e instanceof class_1588 && e.method_5805()) hostiles.add(e);
                }
                for (class_1297 e : hostiles) e.method_31472();
                removed += hostiles.size();
            }
            int n = removed;
            mc.execute(() -> ctx.showSpeech("Despawned " + n + " hostile mob" + (n == 1 ? "" : "s") + "!", mc));
            NovaLogger.debugLog("ADMIN: despawned " + n + " hostile mobs");
        });
    }

    public void runKickPlayer(class_310 mc, String playerName, String reason) {
        String cmd = monitor.kickPlayer(mc, playerName, reason);
        if (cmd == null) {
            ctx.showSpeech("'" + playerName + "' isn't a valid player name.", mc);
            return;
        }
        runCommand(mc, cmd, "Kicking " + playerName + ".");
    }

    public void runBanPlayer(class_310 mc, String playerName, String reason) {
        String cmd = monitor.banPlayer(mc, playerName, reason);
        if (cmd == null) {
            ctx.showSpeech("'" + playerName + "' isn't a valid player name.", mc);
            return;
        }
        runCommand(mc, cmd, "Banning " + playerName + ".");
    }

    private static void chat(class_310 mc, List<String> lines) {
        if (mc.field_1724 == null) return;
        String cName = PriviZaClient.config != null ? PriviZaClient.config.companionName : "Nova";
        for (String line : lines) {
            mc.field_1724.method_7353(class_2561.method_30163("\u00a7b" + cName + "\u00a77: " + line), false);
        }
    }
}
