/*
 * Runs building sessions through HostRun: blueprints scanned from player builds, templates,
 * AI-designed models, clearing, digging, filling, flattening, placing single blocks, portals, the
 * wither, creative mode and decorating. Most runs finish with a /fill ... air replace <block>,
 * whose reported count shows how many blocks of that kind Nova left standing. The last four tests
 * call BlueprintData, CommandUtils and CompanionEntity directly to check blueprint loading,
 * block-name reading and the portal's facing.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.companion.CommandUtils;
import com.priviza.companion.CompanionEntity;
import com.priviza.tasks.BlueprintData;
import com.priviza.tasks.TaskExecutor;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2350;
import org.junit.jupiter.api.Test;

/** Building. Scenes stand at 40 64 40, away from the trees near spawn. */
class BuildingJobsTest {

    @Test
    void buildFromAScannedBlueprintAndFromAModelDesign() {
        // The hollow 5×3×5 cobblestone box has a shell of 75 − 9 = 66 blocks. It is scanned, and
        // the player moves to 60 64 40 to rebuild it there. The first "build my cabin" runs short
        // of materials until creative mode and "continue building".
        String out = HostRun.run("build-blueprint", "/tp @p 40 64 40", "key Y",
                "/fill 42 64 42 46 66 46 cobblestone hollow", "scan my house as cabin", "/tp @p 60 64 40",
                "build my cabin", "enable creative", "continue building", "wait 300",
                "/fill 55 60 35 75 70 55 air replace cobblestone", "build my spaceship", "wait 40", "quit");
        assertTrue(out.contains("[chat] Nova: I don't have enough building materials! I need at least 33 blocks"), out);
        assertTrue(out.contains("[hud] Continuing the build!"), out);
        assertTrue(out.contains("[hud] Finished building"), out);
        // the 66 walls of the scanned cabin stand again at the second spot
        assertTrue(out.contains("[chat] Successfully filled 66 block(s)"), out);
        assertTrue(out.contains("but I'll ask GPT to design one!"), out);
        assertTrue(out.contains("[chat] Nova: Built a spaceship! (8 blocks placed via AI)"), out);
    }

    @Test
    void buildABarnRunsThroughBuildingSystem() {
        // The closing fill counts the hay bales that the barn placed.
        String out = HostRun.run("build-barn", "/tp @p 40 64 40", "key Y", "enable creative",
                "build a barn", "wait 900", "/fill 25 60 25 55 75 55 air replace hay_block", "quit");
        assertTrue(out.contains("[hud] Building an animal\n") && out.contains("[hud] barn with hay bales\n"), out);
        // said by BuildingSystem when its last pass is done
        assertTrue(out.contains("[hud] Finished building\n"), out);
        // At least one block must have been replaced, so the barn is really standing.
        assertTrue(out.matches("(?s).*\\[chat\\] Successfully filled [1-9]\\d* block\\(s\\).*"), out);
    }

    @Test
    void scanSavesPlayerBuiltBlocksOnly() {
        // The first scan comes before anything is built and must find nothing. The second scans
        // the hollow box built in between.
        String out = HostRun.run("scan", "/tp @p 40 64 40", "key Y", "scan my house as cabin",
                "/fill 42 64 42 46 66 46 cobblestone hollow", "scan my house as cabin", "quit");
        assertTrue(out.contains("[hud] I couldn't find any\n") && out.contains("[hud] structure nearby to\n"), out);
        // The remembered size is the box's 5×3×5.
        assertTrue(out.contains("[hud] 'cabin' (5×3×5\n") && out.contains("[hud] remember this as\n"), out);
    }

    /**
     * Nova takes dirt only within 2.5 blocks, and the dig's pickup mode walks her to the nearest drop, often a plant from
     * the clearing that she never takes: she is set down among the dug dirt in the hole for a tick, then back out.
     */
    @Test
    void clearDigFillAndFlatten() {
        // The two companion teleports carry out the placement described in the doc comment. "key
        // I" shows the inventory, which holds the dug dirt checked below.
        String out = HostRun.run("clear-flatten", "key Y", "clear the area 10", "wait 40", "dig a 3x3x2 hole",
                "/tp @e[type=priviza:companion] 0.5 62 3.5", "/tp @e[type=priviza:companion] 2.5 64 -0.5", "key I",
                "fill the hole nova",
                "/fill 2 64 -4 4 65 -2 stone", "flatten 10x10 facing north", "wait 100", "next section nova", "wait 100",
                "/fill -5 64 -5 5 69 5 air replace stone", "quit");
        assertTrue(out.contains("[hud] Clearing vegetation\n"), out);
        assertTrue(out.contains("[hud] Digging a 3 by 3 by\n"), out);
        // At least one dirt or grass_block stack is listed, with any count of 1 or more.
        assertTrue(out.matches("(?s).*\\[hud\\] +[1-9]\\d*x (dirt|grass_block)\n.*"), out);
        assertTrue(out.contains("[hud] Filled 6 blocks with\n"), out);
        assertTrue(out.contains("[hud] Flattening 10 x 10\n") && out.contains("[hud] (facing north), max\n"), out);
        assertTrue(out.contains("[hud] Continuing to the\n"), out);
        // the stone mound inside the area is gone
        assertTrue(out.contains("[chat] Successfully filled 0 block(s)") || out.contains("No blocks were filled"), out);
    }

    /** On flat ground the flatten leaves the layer the player stands in as air. */
    @Test
    void flattenKeepsTheFeetLevelClear() {
        // The player gives Nova 32 dirt to work with. The final fill looks for grass at y 64, the
        // layer the player's feet are in.
        String out = HostRun.run("flatten-flat", "/tp @p 40 64 40", "key Y", "/give @p dirt 32", "take this",
                "flatten 10x10 facing north", "wait 100", "/fill 35 64 35 45 64 45 air replace grass_block", "quit");
        assertTrue(out.contains("[hud] Flattening 10 x 10\n"), out);
        // If no grass_block is left in that layer, the flatten cleared it.
        assertTrue(out.contains("replace grass_block: No blocks were filled"), out);
    }

    /** "stop" ends a dig (run by the flatten) partway: part of the grass over the hole is left. */
    @Test
    void stopEndsADigPartway() {
        // The region of the final fill covers the grass layers over the 30×30×3 hole, measured
        // from the origin.
        String out = HostRun.run("stop-dig", "key Y", "dig a 30x30x3 hole", "stop", "wait 200",
                "/fill -15 61 -12 14 63 17 air replace grass_block", "quit");
        assertTrue(out.contains("[hud] Digging a 30 by 30\n"), out);
        // A nonzero count means the stop left some grass in place.
        assertTrue(out.matches("(?s).*\\[chat\\] Successfully filled [1-9]\\d* block\\(s\\).*"), out);
    }

    @Test
    void placeAFurnaceAndTryABedNovaHasNot() {
        // Nova gets two furnaces but places only one, so the fill must count exactly 1. She has no
        // bed at all.
        String out = HostRun.run("place", "key Y", "/give @p furnace 2", "take this", "put down a furnace", "wait 60",
                "put down a bed", "wait 20", "/fill -3 60 -3 5 70 3 air replace furnace", "quit");
        assertTrue(out.contains("[hud] Placing furnace!"), out);
        assertTrue(out.contains("[hud] I don't have a bed —\n"), out);
        assertTrue(out.contains("[chat] Successfully filled 1 block(s)"), out);
    }

    @Test
    void netherPortalAndWither() {
        String out = HostRun.run("portal-wither", "/tp @p 40 64 40", "key Y", "build a nether portal",
                "/give @p obsidian 14", "take this", "build a nether portal", "wait 300", "light the portal nova",
                "/fill 30 60 30 50 70 50 air replace obsidian", "spawn the wither nova",
                "/give @p soul_sand 4", "take this", "/give @p wither_skeleton_skull 3", "take this",
                "spawn the wither nova", "wait 200", "/fill 30 60 30 50 70 50 air replace soul_sand", "quit");
        assertTrue(out.contains("[hud] portal! I have 0.\n"), out);
        // the whole frame stands with exactly the 14 obsidian asked for
        assertTrue(out.contains("[hud] built! I need flint\n"), out);
        assertTrue(out.contains("[hud] Portal lit!"), out);
        assertTrue(out.contains("[chat] Successfully filled 14 block(s)"), out);
        // The refusal lists what she has of each item, for example 0 of the 4 soul sand.
        assertTrue(out.contains("[hud] 0/4, Wither Skulls:\n"), out);
        assertTrue(out.contains("[hud] WITHER IS SPAWNING!\n"), out);
        // All four soul sand blocks of the wither's body were placed.
        assertTrue(out.contains("[chat] Successfully filled 4 block(s)"), out);
    }

    @Test
    void creativeBuildingOnAndOff() {
        // "build me a base" is asked in creative mode and "build a barn" after creative is turned
        // off.
        String out = HostRun.run("creative", "/tp @p 40 64 40", "key Y", "enable creative", "build me a base",
                "turn off creative", "build a barn", "quit");
        assertTrue(out.contains("[hud] activated! I have\n") && out.contains("[hud] unlimited building\n"), out);
        // creative gives no blocks for a base: that takes 20 cobblestone or dirt
        assertTrue(out.contains("[hud] I don't have enough\n") && out.contains("[hud] need cobblestone or\n"), out);
        assertTrue(out.contains("[hud] deactivated. Back to\n"), out);
        // back in survival the barn needs materials again
        assertTrue(out.contains("[chat] Nova: I don't have enough building materials!"), out);
    }

    @Test
    void decorateARoom() {
        // The hollow oak_planks box is the room, and the player stands inside it. The fill at the
        // end counts the lanterns the decoration placed.
        String out = HostRun.run("decorate", "/fill 30 63 30 38 67 38 oak_planks hollow", "/tp @p 34 64 34", "key Y",
                "decorate this room nova", "wait 300", "/fill 31 64 31 37 66 37 air replace lantern", "quit");
        assertTrue(out.contains("[hud] Found a room!\n"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] All done! cozy style\n.*"), out);
        assertTrue(out.matches("(?s).*\\[chat\\] Successfully filled [1-9]\\d* block\\(s\\).*"), out);
    }

    /** Every template the chat names ("build a barn", "build me a base", ...) has a blueprint. */
    @Test
    void everyNamedTemplateHasABlueprint() {
        // loadAll fills the map that it is given, with each blueprint under its template name.
        Map<String, TaskExecutor.Blueprint> blueprints = new LinkedHashMap<>();
        BlueprintData.loadAll(blueprints);
        for (String name : List.of("farm", "barn", "bridge", "wall", "garden", "kitchen", "library", "stable",
                "storage_room", "starter_base")) {
            assertNotNull(blueprints.get(name), name);
            // Each blueprint needs one block name for each block position.
            assertEquals(blueprints.get(name).blocks.size(), blueprints.get(name).blockNames.size(), name);
        }
    }

    /** The placed block is read from the words; a name it cannot read gives null. */
    @Test
    void placeBlockNames() {
        assertEquals("furnace", CommandUtils.resolveBlockName("put down a furnace"));
        assertEquals("crafting_table", CommandUtils.resolveBlockName("put down a workbench"));
        assertEquals("bed", CommandUtils.resolveBlockName("put down a bed"));
        // A block name it cannot read gives null.
        assertNull(CommandUtils.resolveBlockName("put down a shiny thing"));
    }

    /** The portal faces the way the player looks: yaw 0 is south, 90 west, 180 north, 270 east. */
    @Test
    void portalFacingFromYaw() {
        // 10 is close enough to 0 to count as south. -180 is the same heading as 180 and -90 the
        // same as 270, so the expected values follow the table in the doc comment.
        assertEquals(class_2350.field_11035, CompanionEntity.dirFromYaw(10f));
        assertEquals(class_2350.field_11039, CompanionEntity.dirFromYaw(90f));
        assertEquals(class_2350.field_11043, CompanionEntity.dirFromYaw(-180f));
        assertEquals(class_2350.field_11034, CompanionEntity.dirFromYaw(-90f));
    }
}
