/*
 * Tests the companion's keys, the world-join, dimension-change and disconnect hooks, the HUD, and
 * the menu screen by driving the host through HostRun, then reading its output and the JSON and
 * log files left in each run folder. A few tests reach the rules directly instead: the cycling
 * order of BehaviorMode, and the private transcript filter of VoiceRecognitionManager, called by
 * reflection. The voice test also needs the espeak-ng and sox tools to build its audio file.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.companion.BehaviorMode;
import com.priviza.config.CompanionConfig;
import com.priviza.voice.VoiceRecognitionManager;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The keys, the session hooks, the HUD and the companion menu (the menu needs a display: xvfb-run). */
class KeysHudJobsTest {

    /**
     * Reads a file from a run's folder, which is also the host's working directory.
     */
    private static String log(String run, String file) throws IOException {
        return Files.readString(Path.of("target", "runs", run, file));
    }

    @Test
    void summonSavesOnDismissAndLoadsOnTheNextSummon() throws IOException {
        // The first "key Y" summons and the next two dismiss and summon again, so the inventory is
        // saved and then loaded. "key I" then prints what was loaded.
        String out = HostRun.run("keys-summon", List.of(), "key Y", "/give @s oak_log 5", "take this", "/give @s cobblestone 12",
                "take this", "key Y", "key Y", "key I", "quit");
        assertTrue(out.contains("[hud] Nova summoned!"), out);
        assertTrue(out.contains("[hud] Hi! I'm Nova, your"), out);
        String saved = log("keys-summon", "config/ai_companion_inventory_world.json");
        assertTrue(saved.contains("\"id\": \"minecraft:oak_log\"") && saved.contains("\"count\": 12"), saved);
        // Only the output after the reload is checked. If "Loaded saved inventory." never appears,
        // indexOf returns -1 and substring throws, which fails the test.
        String again = out.substring(out.indexOf("Loaded saved inventory."));
        assertTrue(again.contains("[hud] Nova dismissed."), out);
        assertTrue(again.contains("[hud]     5x oak_log") && again.contains("[hud]     12x cobblestone"), out);
    }

    @Test
    void voiceCommandIsTranscribedAndRoutedAsACommand() throws IOException, InterruptedException {
        Path wav = Path.of("target", "followme.wav").toAbsolutePath();
        // espeak-ng speaks "follow me", and sox turns it into 16 kHz mono 16-bit audio with 0.5 s
        // of silence at each end. It then mixes in faint white noise whose length soxi reads from
        // the speech file.
        String sh = "cd target && espeak-ng -v en-us -s 130 -w raw.wav \"follow me\""
                + " && sox raw.wav -r 16000 -c 1 -b 16 sp.wav pad 0.5 0.5"
                + " && sox -n -r 16000 -c 1 -b 16 noise.wav synth $(soxi -D sp.wav) whitenoise vol 0.002"
                + " && sox -m sp.wav noise.wav followme.wav";
        // An exit code other than 0, for example from a missing tool, fails the test before the
        // host is started.
        assertEquals(0, new ProcessBuilder("sh", "-c", sh).inheritIO().start().waitFor());
        // "● REC" blinks every 500 ms: ten short lines after the hold draw the HUD across a whole blink.
        List<String> lines = new java.util.ArrayList<>(List.of("key Y", "hold V 80"));
        lines.addAll(java.util.Collections.nCopies(10, "wait 1"));
        lines.addAll(List.of("hold V 100", "quit"));
        // The -D option becomes a system property of the host JVM and names the WAV file to use as
        // microphone input.
        String out = HostRun.run("keys-voice", List.of("-Dpriviza.mic.wav=" + wav), lines.toArray(String[]::new));
        assertTrue(out.contains("[Voice] ⬤ Recording... speak now, press V to send"), out);
        assertTrue(out.contains("[hud] ● REC"), out);
        assertTrue(out.contains("[Voice] Processing..."), out);
        // Any one of the five follow replies passes. The trailing \n pins that the reply is the
        // whole HUD line.
        assertTrue(out.matches("(?s).*\\[hud\\] (Coming!|On my way!|Right behind you!|Let's go!|Following!)\\n.*"), out);
        assertTrue(log("keys-voice", "nova_debug.log").contains("CMD_ROUTE: 'follow me' -> matched: follow [voice]"));
    }

    @Test
    void menuMovesStacksSendsCommandsAndSwitchesSettings() throws IOException {
        String out = HostRun.run("keys-menu", List.of(), "key Y", "/give @s oak_log 5", "/give @s cobblestone 12",
                "/give @s iron_pickaxe", "key G",
                "click 330 207", "click 161 83", "click 156 150", // logs: picked up, refused by the sword slot, put in Nova's first slot
                "click 348 207 shift", "click 366 207 shift", "screen", // cobblestone and pickaxe shift-clicked over
                "click 200 287", "click 200 39", "click 210 320", "screen", // model, stats tab, telemetry
                "click 140 39", "click 200 319", "type follow me", "click 445 319", // command box
                "key G", "click 170 303", "/clear @s oak_log", "quit"); // Mining mode button
        assertTrue(out.contains("[screen] CompanionMenuScreen"), out);
        // Moving the logs and the cobblestone into carry slots leaves 34 of the 36 slots free, the
        // 36 that an empty inventory shows in inventoryKeyOnlyWhileSummoned.
        assertTrue(out.contains("[screen] Nova (34 free)"), out);
        // The /clear finding no oak logs on the player shows the logs really left the player's
        // inventory.
        assertTrue(out.contains("[command] clear @s oak_log: No items were found on player Player"), out);
        assertTrue(out.contains("[screen] Nova - Stats") && out.contains("[screen] §cTelem"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] (Coming!|On my way!|Right behind you!|Let's go!|Following!)\\n.*"), out);
        // Stripping all whitespace makes the JSON comparison ignore indentation and line breaks.
        String inv = log("keys-menu", "config/ai_companion_inventory_world.json").replaceAll("\\s", "");
        assertTrue(inv.contains("\"equipment\":[{\"slot\":4,\"id\":\"minecraft:iron_pickaxe\""), inv);
        assertTrue(inv.contains("\"carry\":[{\"slot\":0,\"id\":\"minecraft:oak_log\",\"count\":5},"
                + "{\"slot\":1,\"id\":\"minecraft:cobblestone\",\"count\":12}]"), inv);
        String config = log("keys-menu", "config/ai_companion.json");
        // The saved config has to show both the model and the telemetry setting clicked in the
        // menu.
        assertTrue(config.contains("\"aiModel\": \"gpt-4o\"") && config.contains("\"telemetryEnabled\": false"), config);
        assertTrue(log("keys-menu", "nova_debug.log").contains("msg=\"Switch to Mining mode.\""));
    }

    @Test
    void modeKeyCyclesAndTheModelAcknowledges() throws IOException {
        // The model's answer comes back over HTTP in real time, so the run goes on long enough for it.
        String out = HostRun.run("keys-mode", List.of(), "key Y", "key H", "wait 1200", "quit");
        // One press of H moves the mode from Following to Exploring, the order
        // modeKeyOrderWrapsAround checks.
        assertTrue(out.contains("[chat] [AI Companion] Mode: Exploring — Scouting the area"), out);
        assertTrue(out.contains("[hud] ✦ Nova [Exploring]"), out);
        assertTrue(out.contains("[hud] Okay, exploring mode"), out);
    }

    @Test
    void inventoryKeyOnlyWhileSummoned() throws IOException {
        // The first "key I" comes before any summon. The index check proves the inventory is only
        // printed after the summon, because a missing heading gives -1, which fails "> summoned".
        String out = HostRun.run("keys-inventory", List.of(), "key I", "key Y", "key I", "quit");
        int summoned = out.indexOf("Nova summoned!");
        assertTrue(summoned > 0 && out.indexOf("=== Nova's Inventory ===") > summoned, out);
        assertTrue(out.contains("[hud]     (36 empty slots)"), out);
    }

    @Test
    void oreRadarScansListsOresForAdminsAndSwitchesOff() throws IOException {
        // The radar first runs without admin mode, which gives the no-data line. The ore list with
        // Coal and Iron is expected before the second X turns the radar off.
        String out = HostRun.run("keys-radar", List.of(), "key Y", "key X", "admin mode", "key X", "quit");
        assertTrue(out.contains("[chat] [Nova] Ore Radar ON — X to toggle"), out);
        assertTrue(out.contains("[hud] ✦ Ore Radar [X]"), out);
        assertTrue(out.contains("[hud] No ore data — mine first"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] Coal \\d+m .*\\[hud\\] Iron \\d+m .*"), out);
        assertTrue(out.contains("[chat] [Nova] Ore Radar OFF — X to toggle"), out);
    }

    @Test
    void novaCamCyclesViewsAndLeavesOnDismiss() throws IOException {
        // The first "key N" comes before the summon, so the camera can only be entered after it.
        // The three F6 presses step through the views, and the last "key Y" dismisses the
        // companion, which brings the player's view back.
        String out = HostRun.run("keys-cam", List.of(), "key N", "key Y", "key N", "key F6", "key F6", "key F6", "key Y", "quit");
        int summoned = out.indexOf("Nova summoned!");
        int enter = out.indexOf("[Nova Cam] First person");
        assertTrue(summoned > 0 && enter > summoned, out);
        assertTrue(out.contains("[hud] Nova Cam [3rd Person]") && out.contains("[hud] Nova Cam [Front View]"), out);
        assertTrue(out.contains("[chat] [Nova Cam] First Person — Nova's eyes"), out);
        assertTrue(out.contains("[chat] [Nova Cam] Back to player view."), out);
    }

    @Test
    void joinDimensionChangeAndDisconnectHooks() throws IOException {
        // The player goes to the nether and back. "quit" then ends the session, which fires the
        // disconnect hook.
        String out = HostRun.run("keys-hooks", List.of(), "key Y", "/execute in minecraft:the_nether run tp @s 10 64 10", "wait 20",
                "/execute in minecraft:overworld run tp @s 0 64 0", "wait 20", "key N", "quit");
        assertTrue(out.contains("Orphan scan scheduled for world join"), out);
        assertTrue(out.contains("[hud] Whoa! We're in the"), out);
        assertTrue(out.contains("[chat] [Nova Cam] Back to player view."), out);
        assertTrue(out.contains("Nova dismissed on disconnect"), out);
        String debug = log("keys-hooks", "nova_debug.log");
        assertTrue(debug.contains("DIMENSION: Nova respawned server-side in the_nether"), debug);
        assertTrue(debug.contains("\"Whoa! We're in the nether now!\"") && debug.contains("\"Whoa! We're in the overworld now!\""), debug);
    }

    @Test
    void hudShowsOnlyWhileNovaIsActive() throws IOException {
        // The second "key Y" dismisses the companion. The /say marker gives a point in the output
        // after which no [hud] line may appear.
        String out = HostRun.run("keys-hud", List.of(), "key Y", "admin mode", "key Y", "/say hud-check-marker", "wait 20", "quit");
        assertTrue(out.contains("[hud] ✦ Nova [Following]") && out.contains("[hud] ✦ Nova [Following] [ADMIN]"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] Trial: .* left\\n.*"), out);
        assertTrue(out.contains("[hud] HP") && out.contains("[hud] FD"), out);
        assertFalse(out.substring(out.indexOf("hud-check-marker")).contains("[hud]"), out);
    }

    @Test
    void modeKeyOrderWrapsAround() {
        assertEquals(BehaviorMode.EXPLORING, BehaviorMode.FOLLOWING.next());
        BehaviorMode[] all = BehaviorMode.values();
        // The last constant's next() must give the first one, so the cycle never runs off the end.
        assertEquals(all[0], all[all.length - 1].next());
    }

    @Test
    void voiceTranscriptsThatAreKnownHallucinationsAreDropped() throws Exception {
        // The rule is private, so it is reached by reflection. A rename makes getDeclaredMethod
        // throw and fails the test.
        Method rule = VoiceRecognitionManager.class.getDeclaredMethod("isWhisperHallucination", String.class);
        rule.setAccessible(true);
        VoiceRecognitionManager voice = new VoiceRecognitionManager(new CompanionConfig());
        assertTrue((boolean) rule.invoke(voice, "Thanks for watching!"));
        assertFalse((boolean) rule.invoke(voice, "follow me"));
        // a 19xx year only counts in more than five words
        assertFalse((boolean) rule.invoke(voice, "mine 1999 stone"));
        // Eight words with a 19xx year in them, which is more than five, so the transcript is
        // dropped.
        assertTrue((boolean) rule.invoke(voice, "it was the summer of 1987 my friend"));
        // the same sentence three times over at least ten words
        assertTrue((boolean) rule.invoke(voice, "I like this song. I like this song. I like this song. Yes"));
        // more than 25 words pass only with a game word in them
        assertTrue((boolean) rule.invoke(voice, "la ".repeat(26)));
        // Here the count is 26 words as well, but "diamond" is a game word, so the transcript
        // passes.
        assertFalse((boolean) rule.invoke(voice, "la ".repeat(25) + "diamond"));
    }
}
