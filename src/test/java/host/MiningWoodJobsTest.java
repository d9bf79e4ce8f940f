/*
 * Drives scripted host runs of chopping, mining, picking, bucket filling, ore scanning and torch
 * placing, then checks the lines the host printed; a few static name rules are also called
 * directly. Each test gives HostRun.run a run name and a script, and gets back text whose lines
 * are tagged [hud], [chat] or [sound]. HostRun.log with the same name returns that run's debug
 * log, so the name links the two calls. Scripts open with "key Y" before any command and mix chat
 * lines with slash commands and wait steps. Most press "key I" before "quit", so the inventory is
 * printed for the last checks.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.companion.CommandUtils;
import com.priviza.tasks.systems.MiningSystem;
import java.io.IOException;
import org.junit.jupiter.api.Test;

/** Mining and wood. */
class MiningWoodJobsTest {

    /** Nova's debug log of a host run (what the router and the mining system did). */
    @Test
    void chopWoodRunsWoodChoppingAndFillsTheInventory() throws IOException {
        // The wait of 400 gives the chop time to finish before "key I" prints the inventory that
        // the regex below reads.
        String out = HostRun.run("chop-wood", "key Y", "chop wood", "wait 400", "key I", "quit");
        assertTrue(out.contains("[hud] Chopping that tree!"), out);
        assertTrue(out.contains("[sound] minecraft:block.wood.break"), out);
        // (?s) lets .* run over line breaks, so matches() can test the whole output. [2-9]|[1-9]\d
        // accepts 2 to 99 logs on an indented HUD line, so "[hud]     12x oak_log" passes and a
        // single log does not.
        assertTrue(out.matches("(?s).*\\[hud\\] +([2-9]|[1-9]\\d)x oak_log.*"), out);
    }

    @Test
    void getTenLogsStopsAtTenAndNoTreeInRangeIsSaid() throws IOException {
        // The first "chop wood" is sent with the player moved out to 300 64 300, which gives the
        // "can't find any" reply. The player is then brought back to 0.5 64 0.5 before "get 10
        // logs", and the wait of 900 leaves time for all ten.
        String out = HostRun.run("get-logs", "key Y", "/tp @p 300 64 300", "wait 60", "chop wood", "wait 20",
                "/tp @p 0.5 64 0.5", "wait 60", "get 10 logs", "wait 900", "key I", "quit");
        assertTrue(out.contains("[hud] I can't find any"), out);
        assertTrue(out.contains("[hud] Getting 10 logs!"), out);
        // The four spaces are the inventory indent; an exact 10x shows the job stopped at the
        // count asked for.
        assertTrue(out.contains("[hud]     10x oak_log"), out);
    }

    @Test
    void mineTenStoneReachesTheMiningSystemAfterSilkTouchAndUnknownNames() throws IOException {
        // The /fill makes a 3 by 2 by 3 block of 18 stone, more than the 10 asked for. Before
        // that, "mine 2 glass" must raise the silk touch question that "use silk nova" answers,
        // and the unknown "blorpstone" must get a reply of its own.
        String out = HostRun.run("mine-stone", "key Y", "/fill 3 64 -3 5 65 -1 stone", "mine 2 glass",
                "use silk nova", "wait 20", "mine 3 blorpstone", "wait 40", "mine 10 stone", "wait 200", "quit");
        // HUD text is broken into short lines, so each check uses a fragment that fits inside one
        // of them.
        assertTrue(out.contains("[hud] Use silk touch? (say"), out);
        assertTrue(out.contains("[hud] Mining 2 glass with"), out);
        assertTrue(out.contains("[hud] 'blorpstone' as a"), out);
        assertTrue(out.contains("[hud] On it! Mining 10"), out);
        String log = HostRun.log("mine-stone");
        // The log shows the router passing both name and count to the mining system, and 1/10
        // shows counting began against the goal of ten.
        assertTrue(log.contains("MINE: mineBlocksByName('stone', count=10)"), log);
        assertTrue(log.contains("targetBlocksMined=1/10"), log);
    }

    @Test
    void getSandFillsTheInventoryAndKeepMiningStartsAnotherBatch() throws IOException {
        // The /fill places 3 by 2 = 6 sand. "get 2 sand" takes two and "keep mining nova" starts
        // another batch, so the inventory must end between 3 and 6, never more than the six
        // placed.
        String out = HostRun.run("get-sand", "key Y", "/fill 3 64 -3 5 64 -2 sand", "get 2 sand", "wait 200",
                "keep mining nova", "wait 200", "key I", "quit");
        assertTrue(out.contains("[hud] Done! Mined 2x sand."), out);
        assertTrue(out.contains("[hud] On it! Mining more!"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] +[3-6]x sand.*"), out);
    }

    @Test
    void mineIronOreDigsToItAndMoreCoalGoesOnInTheTunnel() throws IOException {
        // "take this" after /give hands the iron pickaxe over before mining starts. "more coal
        // nova" is said only after the iron job has had a wait of 700.
        String out = HostRun.run("mine-iron", "key Y", "/give @p iron_pickaxe", "take this", "mine 2 iron ore",
                "wait 700", "more coal nova", "wait 300", "key I", "quit");
        assertTrue(out.contains("[hud] Mining 2 irons!"), out);
        assertTrue(out.contains("[hud] Got 2 iron! Want"), out);
        assertTrue(out.contains("[hud] On it! Searching for"), out);
        assertTrue(out.contains("[hud] Pickaxe:"), out);
        String log = HostRun.log("mine-iron");
        // A raw_iron drop in the log shows the ore was broken, and the coal_ore TARGET line shows
        // the follow-up request was carried out.
        assertTrue(log.contains("→ 1x raw_iron"), log);
        assertTrue(log.contains("Broke TARGET 'Block{minecraft:coal_ore}'"), log);
    }

    @Test
    void mineAllCoalDigsToEveryBuriedCoalOre() throws IOException {
        // "mine all coal" runs until no ore is left, and the "We're out!" line then reports how
        // many were mined.
        String out = HostRun.run("mine-coal", "key Y", "/give @p iron_pickaxe", "take this", "mine all coal",
                "wait 600", "quit");
        assertTrue(out.contains("[hud] Looking for coal"), out);
        assertTrue(out.contains("[hud] We're out! Mined 4"), out);
    }

    @Test
    void branchMineAsksWhetherThePlayerComesAndStarts() throws IOException {
        // The script answers the invite with "im coming nova", then sends "tp to me", "mine at y
        // 50" and "go alone" before a wait of 500. After that, the two "how much" questions must
        // answer with coal and raw iron found on the dig.
        String out = HostRun.run("branch-mine", "key Y", "/give @p iron_pickaxe", "take this", "branch mine nova",
                "wait 20", "im coming nova", "wait 100", "tp to me", "mine at y 50", "wait 20", "go alone", "wait 500",
                "how much coal do you have", "how much iron do you have", "quit");
        assertTrue(out.contains("[hud] for ores. Are you"), out);
        assertTrue(out.contains("[hud] Great! I'll use"), out);
        assertTrue(out.contains("[hud] mine! 20 blocks"), out);
        assertTrue(out.contains("[hud] south."), out);
        assertTrue(out.contains("[hud] minecraft:coal!"), out);
        assertTrue(out.contains("[hud] minecraft:raw iron!"), out);
    }

    @Test
    void vagueMiningPromptListsTheOresInSight() throws IOException {
        String out = HostRun.run("lets-mine", "key Y", "lets go mining nova", "wait 20", "quit");
        assertTrue(out.contains("[hud] 4 coal ore (5 blocks"), out);
        assertTrue(out.contains("[hud] ore should I go for?"), out);
    }

    @Test
    void lookedAtBlocksAreMinedAndChopped() throws IOException {
        // Each block is placed and then mined or chopped through "this" or "that", with 60 to 100
        // to finish. The inventory must end with one dirt and one oak log, and the sand must
        // appear in the log as broken at the spot where it was placed.
        String out = HostRun.run("looked-at", "key Y", "place dirt 2 64 3", "mine this block", "wait 60",
                "place sand 3 64 3", "mine that", "wait 60", "place oak_log 2 64 4", "chop that", "wait 100",
                "key I", "quit");
        assertTrue(out.contains("[hud] On it — mining that"), out);
        assertTrue(out.contains("[hud] Got it! Getting that"), out);
        assertTrue(out.contains("[hud] On it — chopping"), out);
        assertTrue(out.contains("[hud]     1x dirt"), out);
        assertTrue(out.contains("[hud]     1x oak_log"), out);
        assertTrue(HostRun.log("looked-at").contains("broke sand at 3, 64, 3"), HostRun.log("looked-at"));
    }

    @Test
    void pickFlowersPicksWhatGrowsAndSaysWhenNoneAreLeft() throws IOException {
        // Two flowers are set while four are asked for, so the job must run out and say so; one
        // poppy and two dandelions are what it picks here.
        String out = HostRun.run("flowers", "key Y", "/setblock 3 64 -3 poppy", "/setblock -3 64 10 dandelion",
                "pick 4 flowers", "wait 300", "key I", "quit");
        assertTrue(out.contains("[hud] On it! Picking 4"), out);
        assertTrue(out.contains("[hud]     1x poppy"), out);
        assertTrue(out.contains("[hud]     2x dandelion"), out);
        assertTrue(out.contains("[hud] Can't find any more"), out);
    }

    @Test
    void bucketsAreFilledFromThePondAndWithoutBucketsIronIsAskedFor() throws IOException {
        // The lava request comes first, with no buckets, and must give the request for iron
        // ingots. Later, six ingots and a crafting table let the second water request craft its
        // buckets.
        String out = HostRun.run("buckets", "key Y", "get a bucket of lava", "/give @p bucket 2", "take this",
                "get 2 water buckets", "wait 300", "key I", "/setblock 2 64 2 crafting_table", "/give @p iron_ingot 6",
                "take this", "get 2 buckets of water", "wait 300", "quit");
        assertTrue(out.contains("[hud] I need iron ingots"), out);
        assertTrue(out.contains("[chat] Nova filled water bucket (2/2)"), out);
        assertTrue(out.contains("[hud]     2x water_bucket"), out);
        assertTrue(out.contains("[hud] Nova crafted bucket!"), out);
        // indexOf("get 2 buckets") skips the earlier "get 2 water buckets", so the (2/2) fill must
        // appear again after the second request. If that echo were missing, indexOf would give -1
        // and substring would throw.
        assertTrue(out.substring(out.indexOf("get 2 buckets")).contains("filled water bucket (2/2)"), out);
    }

    @Test
    void oreLocateAndInfestedScanAnswerWithDistanceOrAllClear() throws IOException {
        // A diamond that can't be seen, an iron ore found with distance and direction, and a
        // silverfish scan that finds nothing each get a reply of their own.
        String out = HostRun.run("ore-locate", "key Y", "wheres the nearest diamond", "wheres the nearest iron",
                "are there any silverfish blocks", "quit");
        assertTrue(out.contains("[hud] visible nearby."), out);
        assertTrue(out.contains("[hud] blocks west (below)!"), out);
        assertTrue(out.contains("[hud] All clear! No"), out);
    }

    @Test
    void lightUpNeedsTorchesThenPlacesThemAndTheTypeCanBeChosen() throws IOException {
        // The first "light up" comes with no torches and must ask for some. After 16 are handed
        // over, the second one starts, and the log counts placements out of those 16.
        String out = HostRun.run("torches", "key Y", "light up nova", "/give @p torch 16", "take this",
                "light up nova", "wait 100", "use soul torches nova", "quit");
        assertTrue(out.contains("[hud] torches! Give me"), out);
        assertTrue(out.contains("[hud] Lighting up! Got 16"), out);
        assertTrue(out.contains("[hud] Got it! Using soul"), out);
        assertTrue(HostRun.log("torches").contains("LIGHT_UP: Placed torch 1/16"), HostRun.log("torches"));
    }

    @Test
    void mineableNamesAndSilkTouchRules() {
        // With silk touch off, cobblestone resolves to stone and dirt to grass_block; with it on,
        // cobblestone stays as named.
        assertEquals("stone", CommandUtils.resolveMineable("cobblestone", false));
        assertEquals("grass_block", CommandUtils.resolveMineable("dirt", false));
        assertEquals("cobblestone", CommandUtils.resolveMineable("cobblestone", true));
        assertTrue(CommandUtils.needsSilkTouch("glass"));
        assertFalse(CommandUtils.needsSilkTouch("stone"));
        // parseNumber takes the number in the text and gives 0 when there is none, as in "chop
        // wood".
        assertEquals(10, CommandUtils.parseNumber("mine 10 stone"));
        assertEquals(0, CommandUtils.parseNumber("chop wood"));
    }

    @Test
    void surfaceBlocksArePickedNotDugFor() {
        // The catch-all any_flower, a flower and short_grass count as surface blocks, so they are
        // picked; grass_block and stone do not.
        assertTrue(MiningSystem.isSurfaceBlock("any_flower"));
        assertTrue(MiningSystem.isSurfaceBlock("poppy"));
        assertTrue(MiningSystem.isSurfaceBlock("short_grass"));
        assertFalse(MiningSystem.isSurfaceBlock("grass_block"));
        assertFalse(MiningSystem.isSurfaceBlock("stone"));
    }
}
