package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.security.CheatDetector;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import org.junit.jupiter.api.Test;

/** Telemetry, the sync channel, the fake player, the cheat detector, blueprint files, upkeep, persistence. */
class UpkeepSyncJobsTest {

    private static Path dir(String name) {
        return Path.of("target", "runs", name);
    }

    /** Empties target/runs/<name> (and a user home of its own, if given) so nothing of an earlier run carries over. */
    private static void wipe(Path... dirs) {
        for (Path d : dirs) {
            if (!Files.exists(d)) continue;
            try (Stream<Path> files = Files.walk(d)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bodies the host's telemetry collector stored for this run. */
    private static List<String> telemetry(String name) {
        Path folder = dir(name).resolve("telemetry");
        List<String> bodies = new ArrayList<>();
        if (!Files.exists(folder)) return bodies;
        try (Stream<Path> files = Files.list(folder)) {
            files.sorted().forEach(f -> bodies.add(read(f)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bodies;
    }

    private static String home(String name) {
        return "-Duser.home=" + Path.of("target", name).toAbsolutePath();
    }

    /** The session is posted when the game exits, with the commands used; nothing when telemetry is off. */
    @Test
    void telemetryIsPostedAtExitAndNotWhenTurnedOff() {
        wipe(dir("telemetry-on"), dir("telemetry-off"));
        String out = HostRun.run("telemetry-on", "key Y", "who is online?", "wait 40", "chop 2 logs", "quit");
        List<String> sent = telemetry("telemetry-on");
        assertTrue(out.contains("[Nova Telemetry] Sent session data: HTTP 200"), out);
        assertEquals(1, sent.size(), sent.toString());
        assertTrue(sent.get(0).matches("(?s).*\"commandsUsed\":\\{[^}]*\"wood\":1.*"), sent.get(0));
        assertTrue(sent.get(0).contains("{\"matched\":\"wood\",\"text\":\"chop 2 logs\"}"), sent.get(0));

        write(dir("telemetry-off").resolve("config/ai_companion.json"), "{\"telemetryEnabled\": false}");
        out = HostRun.resume("telemetry-off", List.of(), "key Y", "wait 40", "chop 2 logs", "quit");
        assertFalse(out.contains("[Nova Telemetry]"), out);
        assertTrue(telemetry("telemetry-off").isEmpty());
    }

    /** A config file a hand edit left unparsable is kept as it is; Nova starts on the defaults. */
    @Test
    void unparsableConfigFileIsNotOverwritten() {
        wipe(dir("config-typo"));
        String typo = "{\n  \"companionName\": \"Luna\"\n  \"telemetryEnabled\": false\n}\n";
        write(dir("config-typo").resolve("config/ai_companion.json"), typo);
        String out = HostRun.resume("config-typo", List.of(), "key Y", "follow me", "wait 40", "quit");
        assertTrue(out.contains("[hud] Nova summoned!"), out);
        assertEquals(typo, read(dir("config-typo").resolve("config/ai_companion.json")));
    }

    /** On a remote server Nova's spawn and despawn go over nova:sync, and the op check is answered. */
    @Test
    void syncChannelCarriesSpawnAndDespawnOnARemoteServer() {
        wipe(dir("sync-remote"));
        String out = HostRun.run("sync-remote", List.of("--remote"), "key Y", "follow me", "wait 40", "key Y", "quit");
        int spawn = out.indexOf("[sync] client -> server: spawn");
        assertTrue(spawn > 0, out);
        assertTrue(out.indexOf("[sync] client -> server: op query") > spawn, out);
        assertTrue(out.contains("[sync] server -> client: op answer"), out);
        assertTrue(out.indexOf("[sync] client -> server: despawn") > spawn, out);
        assertTrue(out.contains("ADMIN_OP_RESPONSE — isOp=true"), out);
    }

    /** Nova's server player is listed, follows her, mines as a player and leaves. */
    @Test
    void fakePlayerJoinsFollowsMinesAndLeaves() {
        wipe(dir("fake-player"));
        String out = HostRun.run("fake-player", "key Y", "who is online?", "mine 2 coal ore", "wait 100", "follow me",
                "/tp @p 20 64 20", "wait 200", "/tp @p Nova", "/tp @p ~ ~ ~", "key Y", "/tp @p Nova", "quit");
        assertTrue(out.contains("[hud] There are 2 players\n[hud] online: Player, Nova\n")
                || out.contains("[hud] online: Player, Nova\n"), out);
        assertTrue(out.contains("[chat] Teleported Player to Nova"), out);
        // the server player stands where Nova followed the player to
        assertTrue(out.matches("(?s).*\\[chat\\] Teleported Player to [12]\\d\\.\\d+, 64\\.0+, [12]\\d\\.\\d+\\n.*"), out);
        assertTrue(out.contains("[command] tp @p Nova: No player was found"), out);
        assertFalse(out.contains("[sync]"), out);
        String log = read(dir("fake-player").resolve("nova_debug.log"));
        assertTrue(log.contains("FAKE_SPAWN: Nova") && log.contains("FAKE_DESPAWN"), log);
        assertTrue(log.matches("(?s).*FAKE_MINE: Nova broke \\w+ at .*"), log);
    }

    /** The cheat detector answers "anticheat" in admin mode only; here only this mod is loaded. */
    @Test
    void cheatScanAnswersInAdminModeOnly() {
        wipe(dir("cheat-scan"));
        String out = HostRun.run("cheat-scan", "key Y", "show anticheat nova", "admin mode", "show anticheat nova", "quit");
        assertTrue(out.contains("[hud] admin command — say\n") && out.contains("[hud] 'admin mode' first!\n"), out);
        assertTrue(out.contains("[hud] No cheat mods found\n[hud] among 1 loaded mods.\n")
                || out.contains("[hud] among 1 loaded mods.\n"), out);
    }

    /** The detector's rules: an exact id or a blacklisted word in the name is a cheat, baritone only a warning. */
    @Test
    void cheatDetectorRules() {
        FabricLoader loader = FabricLoader.getInstance();
        loader.stubAddMod(new ModContainer("Wurst", "Wurst Client", "7.0"));
        loader.stubAddMod(new ModContainer("ghost-tweaks", "LiquidBounce Tweaks", "1.0"));
        loader.stubAddMod(new ModContainer("baritone", "Baritone", "1.10"));
        loader.stubAddMod(new ModContainer("sodium", "Sodium", "0.6"));
        CheatDetector.scan();
        assertEquals(List.of("wurst", "ghost-tweaks (name match: liquidbounce tweaks)"), CheatDetector.getDetectedCheats());
        assertEquals(List.of("baritone"), CheatDetector.getDetectedWarnings());
        assertTrue(CheatDetector.isSuspiciousProfile());
        assertTrue(CheatDetector.getTelemetrySummary().startsWith(
                "cheats=wurst,ghost-tweaks (name match: liquidbounce tweaks);warnings=baritone"));
        // the scan runs once: a mod loaded later is not seen
        loader.stubAddMod(new ModContainer("meteor-client", "Meteor", "1"));
        CheatDetector.scan();
        assertEquals(2, CheatDetector.getDetectedCheats().size());
    }

    /** A JSON blueprint in <game dir>/nova/blueprints stands in for the built-in one of that name; one without blocks is skipped. */
    @Test
    void jsonBlueprintInTheGameDirIsBuilt() {
        wipe(dir("blueprint-json"));
        write(dir("blueprint-json").resolve("nova/blueprints/watchtower.json"), "{\"name\": \"watchtower\", \"size\": [4, 3, 4],"
                + " \"palette\": [\"minecraft:gold_block\", \"minecraft:air\"],"
                + " \"blocks\": [[3, 0, 3, 0], [3, 1, 3, 0], [3, 2, 3, 0], [0, 0, 1, 1], [1, 0, 1, 7]]}");
        write(dir("blueprint-json").resolve("nova/blueprints/barn.json"), "{\"palette\": [\"minecraft:air\"], \"blocks\": [[0, 0, 0, 0]]}");
        String out = HostRun.resume("blueprint-json", List.of(), "/tp @p 40 64 40", "key Y", "enable creative", "build a watchtower",
                "wait 300", "/fill 25 60 25 55 75 55 air replace gold_block", "quit");
        assertTrue(out.contains("[hud] Finished building\n"), out);
        assertTrue(out.contains("[chat] Successfully filled 3 block(s)"), out);
        String log = read(dir("blueprint-json").resolve("nova_debug.log"));
        assertTrue(log.contains("BLUEPRINT_JSON: Loaded 'watchtower' from JSON resource"), log);
        assertTrue(log.contains("SCHEMATIC_JSON: No non-air blocks in barn"), log);
    }

    /** A mob warning (Nova passive, the zombie boxed in), death in the world and the call back. */
    @Test
    void mobWarningDeathAndRespawn() {
        wipe(dir("upkeep-mob"));
        String out = HostRun.run("upkeep-mob", "key Y", "follow me", "go passive nova", "wait 300",
                "/fill 3 64 3 5 66 5 glass hollow", "/summon minecraft:zombie 4 64 4", "wait 120",
                "/kill @e[type=priviza:companion]", "wait 60", "key Y", "quit");
        assertTrue(out.contains("[hud] Watch out! zombie 5\n[hud] blocks south-east!\n")
                || out.contains("[hud] blocks south-east!\n"), out);
        assertTrue(out.contains("[hud] Nova was slain!\n"), out);
        assertTrue(out.contains("[chat] [AI Companion] Nova has returned at full health!"), out);
    }

    /** Hunger runs down, Nova eats what she holds, comments on the way, and starves once it is gone. */
    @Test
    void hungerEatingAndStarvation() {
        String home = home("home-upkeep");
        wipe(dir("upkeep-hunger"), Path.of("target", "home-upkeep"));
        String out = HostRun.run("upkeep-hunger", List.of(home), "key Y", "/give @p minecraft:cooked_beef 1", "take this",
                "wait 32000", "key Y", "quit");
        assertTrue(out.contains("[chat] [AI Companion] Nova collapsed from hunger! Press Y to resummon."), out);
        assertTrue(out.indexOf("[chat] [AI Companion] Nova has returned at full health!")
                > out.indexOf("collapsed from hunger"), out);
        String log = read(dir("upkeep-hunger").resolve("nova_debug.log"));
        assertTrue(log.contains("EAT: Consumed cooked beef — hunger now 20/20 (+8)"), log);
        assertTrue(log.contains("AMBIENT: "), log);
        assertTrue(log.contains("HUNGER_DEATH: Nova starved to death!"), log);
    }

    /** With no food left and a pig penned nearby, Nova goes hunting once she is starving. */
    @Test
    void starvingWithoutFoodHuntsANearbyAnimal() {
        String home = home("home-hunt");
        wipe(dir("upkeep-hunt"), Path.of("target", "home-hunt"));
        HostRun.run("upkeep-hunt", List.of(home), "key Y", "/fill 3 64 3 5 66 5 glass hollow",
                "/summon minecraft:pig 4 64 4", "wait 20000", "quit");
        String log = read(dir("upkeep-hunt").resolve("nova_debug.log"));
        assertTrue(log.contains("HUNGER: Critical (5) — hunting pig"), log);
    }

    /** Mining with a nearly full inventory, Nova takes her load to the nearest chest. */
    @Test
    void autoDepositWhenTheInventoryFills() {
        List<String> lines = new ArrayList<>(List.of("key Y", "place minecraft:chest 3 64 0", "place minecraft:chest -3 64 0"));
        for (int i = 0; i < 27; i++) lines.add("/item replace block 3 64 0 container." + i + " with minecraft:iron_ingot 99");
        for (int i = 0; i < 7; i++) lines.add("/item replace block -3 64 0 container." + i + " with minecraft:gold_ingot 99");
        lines.addAll(List.of("get iron from the chest", "wait 100", "/tp @p -7 64 0", "wait 100", "get gold from the chest", "wait 100",
                "mine 2 coal ore", "wait 200", "quit"));
        wipe(dir("upkeep-deposit"));
        String out = HostRun.run("upkeep-deposit", lines.toArray(new String[0]));
        assertTrue(out.contains("[hud] Nova took 2673x iron"), out);
        assertTrue(out.contains("[hud] Inventory's getting\n") || out.contains("[hud] full! Dropping stuff\n"), out);
        assertTrue(out.contains("[hud] Dropped off my haul!"), out);
        String log = read(dir("upkeep-deposit").resolve("nova_debug.log"));
        assertTrue(log.matches("(?s).*AUTO_DEPOSIT: Deposited 2\\d stacks into chest.*"), log);
    }

    /** Name, inventory, a pickup preference and the trial time are read back after a dismiss and a new start. */
    @Test
    void stateIsWrittenAndReadBackAcrossARestart() {
        String home = home("home-persist");
        wipe(dir("persist"), Path.of("target", "home-persist"));
        String first = HostRun.run("persist", List.of(home), "key Y", "/give @p minecraft:cobblestone 12", "take this",
                "/give @p minecraft:bone 3", "take this", "never pick up bones", "change your name to Luna", "wait 1200",
                "key Y", "quit");
        assertTrue(first.contains("Trial status: 60m trial left"), first);
        assertTrue(first.contains("[hud] I'm Luna! I like it!"), first);
        String second = HostRun.resume("persist", List.of(home), "key Y", "key I", "/give @p minecraft:stone 2304",
                "drop everything", "wait 220", "come here now", "key I", "quit");
        assertTrue(second.contains("Trial status: 59m trial left"), second);
        assertTrue(second.contains("[hud] Luna summoned!"), second);
        String before = second.substring(second.indexOf("[chat] === Luna's Inventory ==="), second.indexOf("drop everything"));
        assertTrue(before.contains("12x cobblestone") && before.contains("3x bone"), before);
        String after = second.substring(second.lastIndexOf("[chat] === Luna's Inventory ==="));
        assertTrue(after.contains("12x cobblestone") && !after.contains("bone"), after);
    }
}
