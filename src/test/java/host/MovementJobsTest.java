/*
 * Checks the companion's movement commands through scripted host runs, reading its position back
 * from teleport echoes: follow, stay, stop, go-to, waypoints, named places, teleports, doors,
 * surface return, structure and biome searches, exploring, the nether and boats. Scripts mix plain
 * strings with the WHERE_IS_NOVA pair, and lines() flattens both into one array. The "/tp ~ ~ ~"
 * in that pair prints the player's spot after the player is moved onto the companion. nova() reads
 * those echoes back by their order in the output, and hud() tests a regex at the start of a HUD
 * line. Two tests call the command classifier and the structure locator directly.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.ai.StructureLocator;
import com.priviza.companion.CmdFlags;
import com.priviza.companion.CommandClassifier;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_2338;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Movement and navigation. */
class MovementJobsTest {
    /** Puts the player on Nova and prints where that is. */
    private static final String[] WHERE_IS_NOVA = {"/tp @p @e[type=priviza:companion]", "/tp ~ ~ ~"};
    /**
     * The follow reply varies, so any of these five counts as a match.
     */
    private static final String FOLLOW_SPEECH = "(Coming!|On my way!|Right behind you!|Let's go!|Following!)";
    /**
     * Dots and the question mark are escaped because hud() uses this text as a regex.
     */
    private static final String STOP_SPEECH = "(Okay, stopping!|Alright, I'll stop\\.|Done! What's next\\?|Stopping now\\.|Got it, stopping\\.)";

    /**
     * Flattens a script: a String[] such as WHERE_IS_NOVA is spread in place and any other part is
     * cast to String, so lines("key Y", WHERE_IS_NOVA, "quit") gives four lines. A part of any
     * other type throws ClassCastException.
     */
    private static String[] lines(Object... parts) {
        return java.util.Arrays.stream(parts)
                .flatMap(p -> p instanceof String[] a ? java.util.Arrays.stream(a) : java.util.stream.Stream.of((String) p))
                .toArray(String[]::new);
    }

    /** Nova's x, y, z at the n-th (0-based) WHERE_IS_NOVA in the output. */
    private static double[] nova(String out, int n) {
        // The lazy .*? with DOTALL pairs each teleport to the companion with the first "Teleported
        // Player to x, y, z" after it, even across lines. The three groups take signed decimals.
        Matcher m = Pattern.compile("to ✦ Nova \\[AI\\].*?Teleported Player to (-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)", Pattern.DOTALL).matcher(out);
        // find() runs n + 1 times, so the matcher rests on the n-th pair; n = 1 takes the second.
        // A missing pair fails the test and shows the whole output.
        for (int i = 0; i <= n; i++) assertTrue(m.find(), out);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    private static boolean hud(String out, String regex) {
        // MULTILINE lets ^ match at every line start, so the regex must begin right after "[hud] "
        // on some line; find() lets it stop before that line ends.
        return Pattern.compile("^\\[hud\\] " + regex, Pattern.MULTILINE).matcher(out).find();
    }

    @Test
    void followWalksToThePlayerAndTeleportsWhenFar() {
        // With the player at x 20, the companion must walk past x 12. With the player at x 150, it
        // must be past x 140 after the same wait of 60, which shows it teleported instead of
        // walking.
        String out = HostRun.run("move-follow", lines("key Y", "/tp @p 20 64 0", "follow me", "wait 60", WHERE_IS_NOVA,
                "/tp @p 150 64 0", "wait 60", WHERE_IS_NOVA, "quit"));
        assertTrue(hud(out, FOLLOW_SPEECH), out);
        assertTrue(nova(out, 0)[0] > 12, out);
        assertTrue(nova(out, 1)[0] > 140, out);
    }

    @Test
    void stayKeepsNovaWhileThePlayerWalksOff() {
        // WHERE_IS_NOVA leaves the player on the companion, so the player is sent back to x 30
        // before "come here". The companion must stay below x 6 while told to wait, and pass x 20
        // once called.
        String out = HostRun.run("move-stay", lines("key Y", "wait here", "/tp @p 30 64 0", "wait 100", WHERE_IS_NOVA,
                "/tp @p 30 64 0", "come here", "wait 100", WHERE_IS_NOVA, "quit"));
        assertTrue(hud(out, "right here!"), out);
        assertTrue(nova(out, 0)[0] < 6, out);
        assertTrue(nova(out, 1)[0] > 20, out);
    }

    @Test
    void stopFormsEndTheTask() {
        // Each stop form follows a task or a speech: "stop" ends the chop, and "never mind" and
        // "dont do that nova" must give the "won't" replies. The last "stop" cuts the trip to z
        // 80, so the companion must end short of z 60.
        String out = HostRun.run("move-stop", lines("key Y", "chop wood", "wait 40", "stop", "chop wood", "never mind",
                "dont do that nova", "stop following", "go to 0 64 80", "wait 40", "stop", "wait 100", WHERE_IS_NOVA, "quit"));
        assertTrue(hud(out, STOP_SPEECH), out);
        assertTrue(hud(out, "Got it, I won't!"), out);
        assertTrue(hud(out, "Got it, I won't do"), out);
        // The last Following status must print after the last Mining one, so the chop did not come
        // back after it was stopped.
        assertTrue(out.lastIndexOf("[hud] ✦ Nova [Following]") > out.lastIndexOf("[hud] ✦ Nova [Mining]"), out);
        assertTrue(nova(out, 0)[2] < 60, out);
    }

    @Test
    void goToCoordinatesThereAndHome() {
        // Its own home: the waypoints a user saved live there, and this run starts with none.
        String out = HostRun.run("move-goto", List.of("-Duser.home=target/home-move-goto"), lines("key Y", "go there", "place stone -10 64 10", "go there", "wait 60",
                WHERE_IS_NOVA, "/tp @p 0 64 0", "also go to 20 64", "also go to 20 64 -10", "wait 80", WHERE_IS_NOVA,
                "/tp @p 12 64 0", "wait 60", "save this spot as home", "/tp @p 0 64 0", "wait 40", "go home", "go to 30 64 -40", "wait 100", WHERE_IS_NOVA, "quit"));
        // The first "go there" has no looked-at spot and must ask for one. After a stone is placed
        // at -10 64 10, the second must lead toward negative x and positive z.
        assertTrue(hud(out, "Look at where you"), out);
        assertTrue(hud(out, "saved waypoints yet!"), out);
        // a is the first position, near the stone. b comes after the two "also go to" lines, with
        // x above 5 and z below 0, toward 20 64 -10.
        double[] a = nova(out, 0), b = nova(out, 1);
        assertTrue(a[0] < -3 && a[2] > 3, out);
        assertTrue(b[0] > 5 && b[2] < 0, out);
        assertTrue(hud(out, "'home'!") && hud(out, "Heading to saved"), out);
        // The third position must be past z -10, on the way to 30 64 -40, after "go home" took the
        // companion to the spot saved at x 12.
        assertTrue(nova(out, 2)[2] < -10, out);
    }

    @Test
    void waypointsSaveListGoAndDelete() {
        // The waypoint is saved after the player has stood at 20 64 0, and is then listed, visited
        // and deleted. Deleting "nothing" must give the unknown-name reply.
        String out = HostRun.run("move-waypoints", lines("key Y", "/tp @p 20 64 0", "wait 100", "save this spot as lake",
                "/tp @p 0 64 0", "wait 60", "list my waypoints", "take me to lake", "wait 60",
                "delete waypoint lake", "delete waypoint nothing", "quit"));
        assertTrue(hud(out, "Saved waypoint") && hud(out, "My saved waypoints:"), out);
        assertTrue(hud(out, "Heading to 'lake'!") && hud(out, "We're at lake!"), out);
        assertTrue(hud(out, "Deleted waypoint") && hud(out, "waypoint called"), out);
    }

    @Test
    void unreadableWaypointsFileIsNotOverwritten() throws IOException {
        // A save cut short leaves the file unreadable; the waypoints in it must survive the next save.
        Path home = Path.of("target", "home-move-waypoints-cut").toAbsolutePath();
        // The waypoints file lives in .nova_ai under the run's user home. The text written below
        // stops inside the "cave" entry, so it can't be parsed.
        Path file = home.resolve(".nova_ai").resolve("waypoints.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\n  \"lake\": {\n    \"x\": 20,\n    \"y\": 64,\n    \"z\": 0,\n    \"dim\": \"overworld\"\n  },\n  \"cave\": {\n    \"x\": 4");
        String out = HostRun.run("move-waypoints-cut", List.of("-Duser.home=" + home),
                "key Y", "save this spot as farm", "quit");
        assertTrue(hud(out, "Saved waypoint"), out);
        // The file must still name "lake" after "farm" is saved, so the broken file was not
        // replaced by one holding only the new entry.
        assertTrue(Files.readString(file).contains("\"lake\""), out);
    }

    @Test
    void namedPlacesLocateListAndRename() {
        String out = HostRun.run("move-places", "key Y", "remember this place as my base", "/tp @p 30 64 0",
                "locate my base", "list bases", "rename my castle to jeffs house", "rename tower to jeffs house",
                "rename jeffs house to tower", "rename player base 1 to jeffs house", "quit");
        assertTrue(hud(out, "'my base' is at 2,"), out);
        assertTrue(hud(out, "I remember these"), out);
        assertTrue(hud(out, "I don't know 'my"), out);
        assertTrue(hud(out, "'tower' to 'Jeffs"), out);
        assertTrue(hud(out, "I don't know 'player"), out);
    }

    @Test
    void teleportsBringNovaToThePlayer() {
        // Each teleport is checked against the player's spot, past 58 on x and then on z. "tp bob"
        // names a player who isn't there: the game's chat must report no player found while the
        // HUD still answers.
        String out = HostRun.run("move-tp", lines("key Y", "/tp @p 60 64 0", "tp to me nova", WHERE_IS_NOVA,
                "/tp @p 0 64 60", "come here now", WHERE_IS_NOVA, "tp bob to me nova", "quit"));
        assertTrue(hud(out, "Right here!"), out);
        assertTrue(nova(out, 0)[0] > 58, out);
        assertTrue(nova(out, 1)[2] > 58, out);
        assertTrue(out.contains("[chat] No player was found") && hud(out, "Teleporting bob to"), out);
    }

    @Test
    void ironDoorIsPassedOnce() {
        // The companion is held with "wait here" at 0.5 64 0.5, with a two-half iron door facing
        // east at x 1. It must be past x 2 after the wait of 40, and still past x 2 after the
        // player is moved back and only 5 have passed.
        String out = HostRun.run("move-iron-door", lines("key Y", "wait here", "/tp @p 0 64 8",
                "/tp @e[type=priviza:companion] 0.5 64 0.5", "/setblock 1 64 0 minecraft:iron_door[facing=east]",
                "/setblock 1 65 0 minecraft:iron_door[facing=east,half=upper]", "wait 40", WHERE_IS_NOVA,
                "/tp @p 0 64 8", "wait 5", WHERE_IS_NOVA, "quit"));
        assertTrue(nova(out, 0)[0] > 2, out);
        assertTrue(nova(out, 1)[0] > 2, out);
    }

    @Test
    void returnToSurfaceLiftsNovaOutOfACave() {
        // The /fill hollows a 7 by 3 by 7 cave at y 40 to 42, and the player is put in it before
        // the summon. "go back up" must leave the companion at exactly y 64.0.
        String out = HostRun.run("move-surface", lines("/fill -3 40 -3 3 42 3 air", "/tp @p 0 40 0", "key Y",
                "/tp @e[type=priviza:companion] 2 40 0", "go back up", WHERE_IS_NOVA, "quit"));
        assertTrue(hud(out, "surface!"), out);
        assertEquals(64.0, nova(out, 0)[1], 0.01, out);
    }

    @Test
    void structureSearchStartsAnAdventure() {
        // Two villages, at x 300 and x 900, make the search pick the nearer one, which the
        // "30[0-9]" in the reply checks. After "teleport us closer 100" the companion must be
        // beyond x 100, and after the cancel a stronghold request must start a new adventure.
        String out = HostRun.run("move-structure", lines("key Y", "/place structure minecraft:village_plains 300 64 -40",
                "/place structure minecraft:village_desert 900 64 0", "find a village", "take me to the village", "wait 40",
                "teleport us closer 100 nova", WHERE_IS_NOVA, "cancel adventure", "/place structure minecraft:stronghold 300 64 100", "take me to the stronghold", "quit"));
        assertTrue(hud(out, "Found a Village 30[0-9]"), out);
        assertTrue(out.contains("[chat] Nova: Adventure time! Heading to the Village!"), out);
        assertTrue(out.contains("[chat] Nova: Teleported 100 blocks closer!"), out);
        assertTrue(nova(out, 0)[0] > 100, out);
        assertTrue(out.contains("[chat] Nova: Adventure cancelled."), out);
        assertTrue(out.contains("[chat] Nova: Adventure time! Heading to the Stronghold!"), out);
    }

    @Test
    void adventureToABuriedStructureEndsAboveIt() {
        // The stronghold is placed at y 10, below ground, and the wait of 400 must end the trip
        // with the completion line.
        String out = HostRun.run("move-buried", "key Y", "/place structure minecraft:stronghold 40 10 0",
                "take me to the stronghold", "wait 400", "quit");
        assertTrue(out.contains("[chat] Nova: Adventure time! Heading to the Stronghold!"), out);
        assertTrue(out.contains("[chat] ✦ ADVENTURE COMPLETE! ✦"), out);
    }

    @Test
    void biomeSearchFindsAFilledBiome() {
        // The /fillbiome patch at x 200 to 210, z -300 to -290 is the jungle placed, so the reply
        // must give north-east and x 200. No mushroom biome is placed, and that search must end
        // with "Couldn't find a".
        String out = HostRun.run("move-biome", "key Y", "/fillbiome 200 0 -300 210 0 -290 minecraft:jungle", "find a jungle",
                "find the nearest mushroom", "quit");
        assertTrue(hud(out, "Found Jungle biome") && hud(out, "north-east at 200,"), out);
        assertTrue(hud(out, "Mushroom Fields"), out);
        assertTrue(hud(out, "Couldn't find a"), out);
    }

    @Test
    void exploreAndScoutWalkAndReport() {
        // After 200 of exploring, the companion must be more than 15 blocks from the origin on x
        // and z together, measured with Math.hypot, and must not have started an ore search. The
        // scout run then reports on its spiral and ends.
        String out = HostRun.run("move-explore", lines("key Y", "go explore nova", "wait 200", WHERE_IS_NOVA, "stop exploring",
                "scout ahead nova", "wait 40", "stop", "quit"));
        assertTrue(hud(out, "Off to explore! I'll"), out);
        assertFalse(hud(out, "Looking for ores"), out);
        double[] p = nova(out, 0);
        assertTrue(Math.hypot(p[0], p[2]) > 15, out);
        assertTrue(hud(out, "spiral! I'll report") && hud(out, "Exploration done!"), out);
    }

    @Test
    void netherTripNeedsAPortalAndChecksGear() {
        // The first request comes before any portal exists. The /fill lines then build an obsidian
        // frame at x 6 with a portal inside, and moving the companion to x -3 makes the reported
        // distance grow from 5 to 10.
        String out = HostRun.run("move-nether", "key Y", "lets go to the nether", "/fill 6 64 -2 6 68 1 minecraft:obsidian",
                "/fill 6 65 -1 6 67 0 minecraft:nether_portal", "take me to the nether", "/tp @e[type=priviza:companion] -3 64 0",
                "lets go to the nether", "quit");
        assertTrue(hud(out, "nether portal first!"), out);
        // The escaped dots match the "..." where the HUD line is cut short.
        assertTrue(hud(out, "Found a portal 5 bl\\.\\.\\."), out);
        assertTrue(hud(out, "Found a portal 10 b"), out);
        // Nothing was handed over, so the gear check must flag both the missing gold armor and
        // zero food.
        assertTrue(hud(out, "NO Gold armor!") && hud(out, "NO Only 0 food!"), out);
    }

    @Test
    void boatRideInAndOut() {
        // The first "ride" comes before any boat exists, the second after one is summoned at x 5,
        // and the third while aboard. The position read during the ride is x 5.5.
        String out = HostRun.run("move-boat", lines("key Y", "ride the boat nova", "/summon minecraft:oak_boat 5 64 3",
                "ride the boat nova", "wait 60", "ride the boat nova", WHERE_IS_NOVA, "leave the boat nova", "quit"));
        assertTrue(hud(out, "I don't see a boat"), out);
        assertTrue(hud(out, "On my way to the boat!"), out);
        assertTrue(hud(out, "I'm already in a boat!"), out);
        assertEquals(5.5, nova(out, 0)[0], 0.01, out);
        assertTrue(hud(out, "Getting out!"), out);
    }

    /** Navigation flags: going home and going to a named spot are apart; a named spot never takes coordinates. */
    @Test
    void navigationFlagsSplitCoordinatesHomeAndWaypoints() {
        // A context with every mode off and no failed craft item gives the classifier none of
        // those states to act on.
        CommandClassifier c = new CommandClassifier(new CommandClassifier.ClassifierContext() {
            public boolean isAdminMode() { return false; }
            public boolean isMobFarmMode() { return false; }
            public boolean isLastInputWasVoice() { return false; }
            public boolean isCompanionSelectionActive() { return false; }
            public String getLastFailedCraftItem() { return null; }
        });
        // In every call here, the second argument equals the number of words in the text: 6 with
        // coordinates, 4 without.
        assertTrue(flag(c.classify("also go to 20 64 -10", 6, false), "goToCmd"));
        CmdFlags home = c.classify("go back to base", 4, false);
        // "go back to base" must set the home flag alone, and not the waypoint one.
        assertTrue(flag(home, "goHomeCmd") && !flag(home, "goToWaypointCmd"));
        assertTrue(flag(c.classify("take me to lake", 4, false), "goToWaypointCmd"));
        // A target of three numbers must not be taken as a waypoint name.
        assertFalse(flag(c.classify("take me to 20 64 -10", 6, false), "goToWaypointCmd"));
    }

    /**
     * Reads a boolean field of CmdFlags by name through reflection; setAccessible allows this
     * whatever the field's access. A wrong name surfaces as an IllegalStateException instead of a
     * false result.
     */
    private static boolean flag(CmdFlags f, String name) {
        try {
            Field field = CmdFlags.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Structure names: longer phrases win over the words they contain; one plain word passes as an id. */
    @Test
    void structureNamesAndDirections() {
        // "jungle temple" must win over "jungle", and "desert village" over "village".
        assertEquals("jungle_pyramid", StructureLocator.resolveStructureName("take me to the jungle temple"));
        // A general name gives a tag starting with "#", even from capitalised input, and the
        // stronghold maps to a tag of its own.
        assertEquals("#village", StructureLocator.resolveStructureName("Village"));
        assertEquals("village_desert", StructureLocator.resolveStructureName("desert village"));
        assertEquals("#eye_of_ender_located", StructureLocator.resolveStructureName("stronghold"));
        assertEquals("trail_ruins", StructureLocator.resolveStructureName("find the trail ruins"));
        // A single word with no phrase of its own, like igloo, passes through as the id; "big
        // castle 2" matches nothing and gives null.
        assertEquals("igloo", StructureLocator.resolveStructureName("igloo"));
        assertNull(StructureLocator.resolveStructureName("big castle 2"));
        // Positive z counts as south and negative as north: an offset of (30, 10) is plain east,
        // (20, 10) is south-east and (1, -30) is north.
        class_2338 o = new class_2338(0, 64, 0);
        assertEquals("east", StructureLocator.getDirection(o, new class_2338(30, 64, 10)));
        assertEquals("south-east", StructureLocator.getDirection(o, new class_2338(20, 64, 10)));
        assertEquals("north", StructureLocator.getDirection(o, new class_2338(1, 64, -30)));
    }
}
