/*
 * Each test feeds the host a script of chat lines through HostRun.run and checks the text it
 * printed, and for some runs the debug log that HostRun.log returns for the same run name. Every
 * run has its own name, so outputs and logs from different tests stay apart. The trial-end run
 * also passes a user-home property so that it keeps its own trial count. HUD answers are checked
 * in fragments, one fragment per printed "[hud]" line. The last test calls ServerMonitor directly,
 * with no host run.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.admin.ServerMonitor;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The trial gate: licence activation, the trial's end, admin mode, wizards, server commands, monitor. */
class AdminTrialJobsTest {

    /**
     * Matches any one of five HUD replies to a follow order. Callers wrap it in "(?s).*" and
     * "\\n.*", so the reply must fill a whole HUD line that ends at a newline.
     */
    private static final String FOLLOW = "\\[hud\\] (Coming!|On my way!|Right behind you!|Let's go!|Following!)";

    /** What the host printed after the chat line `<Player> said`, up to the next chat line. */
    private static String after(String out, String said, int from) {
        // The search starts at from, so a later index picks a later repeat of the same chat line.
        // The line must be present: a miss gives -1, and substring then throws, so the test errors
        // instead of failing an assertion.
        int start = out.indexOf("[chat] <Player> " + said, from);
        // The search starts one past start so it skips the chat line being sliced. When no later
        // chat line exists, the slice runs to the end of the output.
        int end = out.indexOf("[chat] ", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    @Test
    void activationRefusesAKeyThatDoesNotValidateAndTheTrialGoesOn() {
        // The refused key is tried while the trial is still running. The follow order that comes
        // after shows that the trial carries on.
        String out = HostRun.run("activate", "key Y", "activate NOVA-ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ23-4567-M1G",
                "follow me", "quit");
        // Slice from the activation echo to the next chat line, where the refusal text is printed.
        String refused = after(out, "activate NOVA-", 0);
        assertTrue(refused.contains("[hud] Invalid or") && refused.contains("already-used license"), out);
        assertFalse(out.contains("Nova activated!"), out);
        assertTrue(after(out, "follow me", 0).matches("(?s).*" + FOLLOW + "\\n.*"), out);
    }

    /** The trial counts 72000 ticks while Nova is summoned; this run has its own user home and its own trial. */
    @Test
    void afterTheTrialRunsOutCommandsAreRefusedAndNovaStops() throws IOException {
        // An absolute path under target gives this run a fresh home directory, so the trial count
        // does not carry over from other runs.
        String home = "-Duser.home=" + Path.of("target", "home-trial-end").toAbsolutePath();
        // The script hands Nova food and gives one follow order while the trial still runs. It
        // then waits 72000 ticks and follows again, teleports the player and waits 100 ticks so a
        // following Nova would have to move, then tries the refused key.
        String out = HostRun.run("trial-end", List.of(home), "key Y", "/give Player minecraft:cooked_beef 64",
                "take this nova", "follow me", "wait 72000", "follow me", "/tp @p 20 64 20", "wait 100",
                "activate NOVA-ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ23-4567-M1G", "quit");
        // The index of the first expiry line is later used as the start for the second search, so
        // after() picks the follow order given after the trial ended.
        int expired = out.indexOf("[EXPIRED]");
        assertTrue(after(out, "follow me", 0).matches("(?s).*" + FOLLOW + "\\n.*"), out);
        assertTrue(expired > 0 && out.indexOf("[hud] Nova Trial Expired!") > 0, out);
        assertFalse(after(out, "follow me", expired).matches("(?s).*" + FOLLOW + "\\n.*"), out);
        String log = HostRun.log("trial-end");
        // lastIndexOf keeps only the log after the second follow order. No position line there
        // means Nova no longer moves after the player.
        String afterEnd = log.substring(log.lastIndexOf("CHAT: Player: follow me"));
        assertFalse(afterEnd.contains("POS: "), afterEnd);
        assertTrue(afterEnd.contains("LICENSE: Invalid key attempted"), afterEnd);
    }

    /** Admin mode, then "make it day" changes the world's time; without admin mode it is refused. */
    @Test
    void adminModeOnMakesItDayAndAdminOffEndsIt() {
        // The night is set and "make it day" is asked twice: once outside admin mode and once
        // inside it, each followed by a time query. Rain is then started and stopped before admin
        // mode ends.
        String out = HostRun.run("admin-mode", "key Y", "/time set night", "make it day nova", "/time query daytime",
                "admin mode", "make it day nova", "/time query daytime", "/weather rain", "stop the rain",
                "exit admin", "quit");
        assertTrue(out.contains("[hud] I need admin mode to") && out.contains("[hud] change the time! Say"), out);
        // 130\d\d accepts 13000 to 13099, so the night set at the start is still in place after
        // the refused request.
        assertTrue(out.matches("(?s).*\\[chat\\] The time is 130\\d\\d\\n.*"), out);
        assertTrue(out.contains("[hud] activated! I have"), out);
        assertTrue(out.contains("[hud] ✦ Nova [Following] [ADMIN]"), out);
        assertTrue(out.contains("[hud] Good morning! It's"), out);
        // 10\d\d accepts 1000 to 1099, the morning time the admin request set.
        assertTrue(out.matches("(?s).*\\[chat\\] The time is 10\\d\\d\\n.*"), out);
        assertTrue(out.contains("[hud] Clear skies coming up!"), out);
        assertTrue(out.contains("[hud] deactivated. Back to"), out);
    }

    @Test
    void adminModeAndWizardsAreRefusedForAPlayerWhoIsNotAnOperator() {
        // The host runs with the --remote argument, and /deop takes operator status from the
        // player. After that, both admin mode and a wizard-addressed command are asked for.
        String out = HostRun.run("admin-not-op", List.of("--remote"), "key Y", "/deop Player", "admin mode",
                "merlin build a tower", "quit");
        assertTrue(out.contains("[hud] Admin mode requires") && out.contains("[hud] server operator"), out);
        assertTrue(out.contains("[hud] The wizard's power") && out.contains("[hud] requires operator"), out);
        // No status line with the admin tag shows that admin mode never turned on.
        assertFalse(out.contains("[ADMIN]"), out);
    }

    @Test
    void wizardRunsOneCommandWithAdminAndABuildKeepsIt() {
        // A wizard-addressed "make it day" is run, then a plain Nova request that must still be
        // refused. A wizard build is then let run for 900 ticks, and after it a plain night
        // request must be refused again.
        String out = HostRun.run("wizard", "key Y", "/time set night", "gandalf make it day", "/time query daytime",
                "/time set night", "make it day nova", "merlin build a tower", "wait 900",
                "make it night nova", "quit");
        // Any one of five wizard acknowledgements, each as a whole HUD line.
        assertTrue(out.matches("(?s).*\\[hud\\] (As you wish,|By the ancient|Your wish is my|The magic flows"
                + "|Consider it done,)\\n.*"), out);
        assertTrue(out.matches("(?s).*\\[chat\\] The time is 10\\d\\d\\n.*"), out);
        // Right after the wizard command, admin mode is off again, so the plain request is
        // refused.
        assertTrue(after(out, "make it day nova", 0).contains("[hud] I need admin mode to"), out);
        // During the wizard build the status line carries the admin tag, so the admin rights last
        // for the whole build.
        assertTrue(out.contains("[hud] ✦ Nova [Building] [ADMIN]"), out);
        assertTrue(out.contains("[hud] Building from"), out);
        assertTrue(after(out, "make it night nova", 0).contains("[hud] I need admin mode to"), out);
    }

    /** A wizard command is classified as a voice command is; the count beside a mob name stays in its entities. */
    @Test
    void wizardCommandKeepsTheCountBesideAMobName() {
        HostRun.run("wizard-count", "key Y", "gandalf please kill 3 zombies", "quit");
        String log = HostRun.log("wizard-count");
        // [^\n]* keeps both the intent kind and target=zombie on one log line.
        assertTrue(log.matches("(?s).*INTENT: IntentResult\\{COMMAND_ACTION[^\\n]*target=zombie[^\\n]*\\n.*"), log);
        // The count 3 must be the quantity on that same intent line.
        assertTrue(log.matches("(?s).*INTENT: IntentResult\\{COMMAND_ACTION[^\\n]*quantity=3[^\\n]*\\n.*"), log);
    }

    @Test
    void serverAdminCommandsTeleportReportDespawnAndBan() {
        // The teleports run `tp @p` from the server's own source, which takes the player nearest the world's origin,
        // Nova's server-side player included: the player stands in a pit there so that it is them.
        String out = HostRun.run("server-admin", "key Y", "/fill 0 60 0 0 63 0 air", "check tps nova", "admin mode",
                "tp to spawn nova", "/tp @p ~ ~ ~", "wait 60", "teleport to 100 64 -20 nova", "/tp @p ~ ~ ~",
                "server lag nova", "players online nova",
                "server health nova", "/summon minecraft:zombie 10 64 10", "/summon minecraft:zombie 12 64 10",
                "/summon minecraft:cow 10 64 12", "despawn mobs nova", "kick abcdefghijklmnopqrstu for spam nova",
                "ban bob for spamming nova", "/ban bob", "quit");
        assertTrue(out.contains("[hud] admin command — say"), out);
        // The /tp @p ~ ~ ~ after the coordinate teleport echoes where the player stands: 100 64
        // -20 reads back as 100.5, 64, -19.5.
        assertTrue(out.contains("[chat] Teleported Player to 100.500000, 64.000000, -19.500000"), out);
        // After "tp to spawn" the height may be anywhere from 60 to 64, because the column at 0,0
        // was cleared from 60 to 63 and the player stands in that pit.
        assertTrue(out.matches("(?s).*\\[chat\\] Teleported Player to 0\\.500000, 6[0-4]\\.\\d+, 0\\.500000\\n.*"), out);
        assertTrue(HostRun.log("server-admin").contains("ADMIN: /tp @p 0 64 0"), HostRun.log("server-admin"));
        assertTrue(out.contains("[hud] Server TPS is 20.0"), out);
        // The player list names Nova's own server-side player beside the human player.
        assertTrue(out.contains("[hud] Player, Nova"), out);
        // Two players, the human player and Nova.
        assertTrue(out.contains("[chat] Nova: Players: 2/"), out);
        // Two zombies and one cow were summoned; only the two hostile mobs are despawned.
        assertTrue(out.contains("[hud] Despawned 2 hostile"), out);
        // The kick target is 21 letters long and is refused as a player name.
        assertTrue(out.contains("[hud] isn't a valid player"), out);
        assertTrue(out.contains("[hud] Banning bob."), out);
        // Typing /ban bob after Nova's ban gets "already banned", which shows Nova's ban went
        // through.
        assertTrue(out.contains("The player is already banned"), out);
    }

    /** In admin mode "teleport me to a temple" moves the player to the temple the structure search finds. */
    @Test
    void adminTeleportToAStructureMovesThePlayerThere() {
        // As above, the player stands in a pit at the origin so that `tp @p` takes them.
        String out = HostRun.run("admin-tp-structure", "key Y", "/fill 0 60 0 0 63 0 air", "admin mode",
                "/place structure minecraft:desert_pyramid 300 64 -40", "teleport me to a temple nova", "wait 20",
                "/tp @p ~ ~ ~", "quit");
        assertTrue(out.contains("[hud] Teleporting to the"), out);
        // The pyramid was placed at 300 64 -40, and the player ends up at 300.5, 64, -39.5.
        assertTrue(out.contains("[chat] Teleported Player to 300.500000, 64.000000, -39.500000"), out);
    }

    @Test
    void serverMonitorWarnsAboutTooManyEntities() {
        // 505 lines in all: three setup lines at 0 to 2, 500 summons at 3 to 502, then wait and
        // quit.
        String[] lines = new String[505];
        lines[0] = "key Y";
        lines[1] = "admin mode";
        lines[2] = "start monitoring nova";
        // i % 25 gives x from 20 to 44, and i / 25 gives z from 20 to 39: a 25 by 20 grid. For
        // example, i = 26 summons a cow at 21 64 21.
        for (int i = 0; i < 500; i++) lines[3 + i] = "/summon minecraft:cow " + (20 + i % 25) + " 64 " + (20 + i / 25);
        lines[503] = "wait 200";
        lines[504] = "quit";
        String out = HostRun.run("server-monitor", lines);
        assertTrue(out.contains("[hud] Server monitor on!"), out);
        // 50\d allows 500 to 509 entities: the 500 cows plus a few others. The warning must list
        // cow with 500 first.
        assertTrue(out.matches("(?s).*\\[chat\\] \\[Nova Monitor\\] Too many entities \\(50\\d\\) — cow: 500, .*"), out);
        assertTrue(out.contains("[hud] [Monitor] Too many"), out);
    }

    /** Kick and ban strings for the server: unsafe names are refused, and slashes and backslashes leave a reason. */
    @Test
    void kickAndBanKeepOnlySafeNamesAndReasons() {
        // Each call here passes null as the first argument and gets back the command text, or null
        // when the input is refused.
        ServerMonitor monitor = ServerMonitor.getInstance();
        // The reason written as griefing/ at\ spawn loses its slash and backslash and becomes
        // "griefing at spawn".
        assertEquals("kick bob griefing at spawn", monitor.kickPlayer(null, "bob", "griefing/ at\\ spawn"));
        // The trailing newline is dropped from the reason, and an underscore and a digit are
        // allowed in the name.
        assertEquals("ban Steve_2 x", monitor.banPlayer(null, "Steve_2", "x\n"));
        // An empty reason leaves the bare command, with no trailing space.
        assertEquals("kick bob", monitor.kickPlayer(null, "bob", ""));
        // A 17-letter name is refused.
        assertNull(monitor.kickPlayer(null, "abcdefghijklmnopq", "spam"));
        // A name holding a semicolon and spaces is refused, whatever the reason.
        assertNull(monitor.banPlayer(null, "bob; op me", null));
    }
}
