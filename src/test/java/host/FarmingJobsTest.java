/*
 * End-to-end tests of the farming, animal, pet, fishing and item-use jobs. Each test starts a
 * separate host process through HostRun with a script of key presses, slash commands, chat lines
 * and waits, then checks the HUD lines it printed or the run's debug log. The last two tests call
 * the parsing rules directly: CommandUtils radius parsing, and the CommandClassifier flags, which
 * are read out of CmdFlags by reflection. Every scenario gets its own folder under target/runs,
 * and run() wipes that folder first, so each scenario name must stay unique or two tests would
 * overwrite each other's logs.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.companion.CommandUtils;
import com.priviza.companion.CmdFlags;
import com.priviza.companion.CommandClassifier;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Farming, animals, pets, fishing and using items. */
class FarmingJobsTest {

    @Test
    void cropFarmTillsPlantsWatersAndHarvests() {
        // The lines go to the host's standard input in this order. "take this" after each /give
        // hands the player's stack to the companion. The /fill sets every wheat block in the 11x11
        // square to age 7, so the later check and stop see a ripe field.
        String out = HostRun.run("crop-farm", "key Y",
                "/give @s wheat_seeds 64", "take this", "/give @s wheat_seeds 64", "take this",
                "start farming", "wait 300",
                "/fill -5 64 -5 5 64 5 wheat[age=7] replace wheat", "wait 100",
                "check the farm?", "stop farming", "quit");
        assertTrue(out.contains("[hud] Starting a wheat"), out);
        assertTrue(out.contains("[hud] Farm is set up! Now"), out);
        assertTrue(out.contains("[hud] Farm report! 120"), out);
        assertTrue(out.contains("[hud] Done farming!"), out);
        // (?s) lets "." match newlines, so the pattern can find the line anywhere in the output.
        // [1-9]\d* rejects a harvest count of zero.
        assertTrue(out.matches("(?s).*\\[hud\\] Harvested [1-9]\\d* wheat.*"), out);
    }

    /** The scene's dandelion goes first: tilling drops it, and the still player may pick it up into his empty hand. */
    @Test
    void tillThenPlantWaitsForSeedsAndResumes() {
        // No seeds are given before "plant pumpkins", so the job must first report it is out of
        // seeds. The 30 seeds given later trigger the resume, and they are the 30 the farm report
        // counts at the end.
        String out = HostRun.run("till-plant", "key Y", "/setblock -2 64 -3 air", "till the soil", "wait 60",
                "plant pumpkins", "wait 40", "/give @s pumpkin_seeds 30", "take this", "wait 100",
                "check the farm?", "/give @s carrot 5", "take this", "plant carrots", "quit");
        // The job reports 10 blocks because "till the soil" has no number in it, the same case in
        // which parseRadiusFromCommand returns its default of 10 further down.
        assertTrue(out.contains("[hud] Tilling 10 block"), out);
        assertTrue(out.contains("[hud] Out of pumpkin"), out);
        assertTrue(out.contains("[hud] Got seeds! Resuming"), out);
        assertTrue(out.contains("[hud] Farm report! 30"), out);
        // The carrots handed over go to the food slot.
        assertTrue(HostRun.log("till-plant").contains("PLANT: Out of 'carrot' after 5 planted"));
    }

    @Test
    void harvestCarrotsFillsTheFoodSlotAndMissingCropIsReported() {
        // The two /fill commands lay a 3x3 patch, x 3 to 5 by z -2 to 0, of farmland at y 63 with
        // ripe carrots on top: 9 carrots, the same 9 as in "(mined 9 total)". "key I" prints the
        // inventory, which is where the "Food: carrot" line comes from. No potatoes are ever
        // placed.
        String out = HostRun.run("harvest", "key Y", "/fill 3 63 -2 5 63 0 farmland",
                "/fill 3 64 -2 5 64 0 carrots[age=7]", "harvest the carrots", "wait 300", "key I",
                "harvest the potatoes", "wait 40", "quit");
        assertTrue(out.contains("[hud] Harvesting carrots!"), out);
        // The harvest ends either when the count is reached or when no carrot is left in range.
        assertTrue(out.matches("(?s).*\\[hud\\] Done! Mined [2-9]x.*") || out.contains("[hud] (mined 9 total)"), out);
        assertTrue(out.contains("Food: carrot\n"), out);
        assertTrue(out.contains("[hud] potatoes around here"), out);
    }

    @Test
    void shearMilkBreedAndTooFewAnimals() {
        // Two sheep and two cows are summoned, with shears, 2 buckets and 4 wheat to work with. No
        // pigs are ever summoned, so "feed the pigs?" must end with the not-enough-animals reply.
        String out = HostRun.run("animals", "key Y", "/summon sheep 3 64 3", "/summon sheep 4 64 2",
                "/summon cow -3 64 3", "/summon cow -2 64 4",
                "/give @s shears", "take this", "/give @s bucket 2", "take this", "/give @s wheat 4", "take this",
                "shear the sheep", "wait 200", "milk the cow?", "wait 300", "feed the cows?", "wait 300",
                "feed the pigs?", "wait 300", "quit");
        // Only the opening of each running count is pinned, for example "(2" after the second
        // sheep, so the rest of the counter format may change freely.
        assertTrue(out.contains("[hud] Sheared a sheep! (2"), out);
        assertTrue(out.contains("[hud] Milked a cow! (1"), out);
        assertTrue(out.contains("[hud] Bred 2 cows! (1"), out);
        assertTrue(out.contains("[hud] pigs nearby to"), out);
    }

    @Test
    void breedingOnARemoteServerStopsWithAMessage() {
        // "--remote" has no -D prefix, so HostRun passes it to the host rather than to the JVM.
        // Admin mode is switched on before asking, so the refusal is not just a lack of admin
        // rights.
        String out = HostRun.run("animals-remote", List.of("--remote"), "key Y", "/summon cow -3 64 3", "/summon cow -2 64 4",
                "admin mode", "feed the cows?", "wait 300", "quit");
        assertTrue(out.contains("[hud] I can only breed"), out);
    }

    @Test
    void mobFarmFightsAndCollectsDrops() throws IOException {
        // The two item stacks are spawned near the guarded spot with counts 3 and 2, and the log
        // assertions below expect exactly those counts.
        String out = HostRun.run("mob-farm", "key Y", "/give @s iron_sword", "take this",
                "/summon zombie 3 64 3", "mob farm?", "wait 60",
                "/summon item 3 64 1 {Item:{id:\"rotten_flesh\",count:3}}",
                "/summon item 1 64 3 {Item:{id:\"bone\",count:2}}", "wait 100",
                "/kill @e[type=zombie]", "stop collecting", "quit");
        assertTrue(out.contains("[hud] Guarding this spot!"), out);
        // This text comes from the /kill near the end: it finds no zombie left, which shows the
        // zombie was already dead by then.
        assertTrue(out.contains("No entity was found"), out);
        String log = Files.readString(Path.of("target", "runs", "mob-farm", "nova_debug.log"));
        assertTrue(log.contains("MOB_FARM: Picked up 3x minecraft:rotten_flesh"), log);
        assertTrue(log.contains("MOB_FARM: Picked up 2x minecraft:bone"), log);
    }

    @Test
    void petCareNamesATamedWolfAndFindsNoneToHeal() {
        // Both wolves are summoned already owned by "Player", and one name tag is handed over, so
        // exactly one wolf can be named while both can be fed.
        String out = HostRun.run("pets", "key Y", "/summon wolf 3 64 3 {Owner:\"Player\"}",
                "/summon wolf 4 64 2 {Owner:\"Player\"}", "/give @s name_tag", "take this",
                "name this pet rex?", "wait 150", "heal the dog?", "wait 150", "feed the dog?", "wait 300", "quit");
        assertTrue(out.contains("[hud] Named the wolf"), out);
        assertTrue(out.contains("[hud] 'rex'!"), out);
        assertTrue(out.contains("[hud] Done! Named 1 pets!"), out);
        assertTrue(out.contains("[hud] No wolfs to heal"), out);
        // each wolf is fed once, then the session ends
        assertTrue(out.contains("[hud] Done! Fed 2 wolfs!"), out);
    }

    /** A cleared cobweb may drop into the still player's empty hand: his inventory is cleared before the leads. */
    @Test
    void boneMealCobwebsAndAMissingLead() {
        // A 2x2 patch of wheat gets the 6 bone meal. Two cobwebs give the "Cleared 2". The first
        // "use a lead" runs with no lead at all. /clear @p then empties the player's inventory
        // before the 2 leads are given.
        String out = HostRun.run("use-item", "key Y", "/fill 2 63 -1 3 63 0 farmland", "/fill 2 64 -1 3 64 0 wheat",
                "/give @s bone_meal 6", "take this", "bone meal the crops", "wait 200",
                "/setblock 1 65 2 cobweb", "/setblock -1 64 2 cobweb", "clear cobweb", "wait 200",
                "use a lead", "wait 40", "/summon pig 3 64 3", "/summon pig 4 64 2", "/clear @p", "/give @s lead 2",
                "take this", "use a lead", "wait 100", "pen the pigs?", "wait 300", "quit");
        assertTrue(out.contains("[hud] Done bone mealing!"), out);
        assertTrue(out.contains("[hud] Cleared 2 total."), out);
        assertTrue(out.contains("[hud] I need a lead!"), out);
        // The leads go to an equipment slot (Misc 1); leashing and penning take them from there.
        assertTrue(out.contains("[hud] Nova leashed a pig") && out.contains("[hud] Leashed a pig! (1"), out);
        // Both halves must hold: the two leads are used up, which ends the job, and the job never
        // reports lacking leads to pen.
        assertTrue(out.contains("[hud] Out of leads — done") && !out.contains("[hud] I need leads to pen"), out);
    }

    @Test
    void fishingCatchesAndNoWaterFarAway() {
        // After fishing, /tp moves the player 200 blocks away on both axes, so the second "fish"
        // must report that it finds no water.
        String out = HostRun.run("fishing", "key Y", "/give @s fishing_rod", "take this", "go fishing", "wait 600",
                "stop fishing", "/tp @s 200 64 200", "wait 60", "fish", "wait 200", "quit");
        assertTrue(out.contains("[sound] minecraft:entity.fishing_bobber.splash"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] Caught [1-9]\\d* fish.*"), out);
        assertTrue(out.contains("[hud] I can't find any"), out);
    }

    // ---- rules the jobs rest on ----

    @Test
    void radiusTakesTheFirstNumberFromThreeCapsAt500AndReadsWords() {
        // 40 wins over 2 because numbers below 3 are skipped. 1000 is capped to 500. "twenty five"
        // is read as 25. A command with no number falls back to the given default of 10.
        assertEquals(40, CommandUtils.parseRadiusFromCommand("till 2 or 40 blocks", 10));
        assertEquals(500, CommandUtils.parseRadiusFromCommand("till 1000 blocks", 10));
        assertEquals(25, CommandUtils.parseRadiusFromCommand("till twenty five blocks", 10));
        assertEquals(10, CommandUtils.parseRadiusFromCommand("till the soil", 10));
    }

    @Test
    void harvestSkipsTreesAndSugarCaneQuestionsWhileTillAndSowKeepNumbersFromMining() throws Exception {
        // Every hook answers false or null, so classification runs as for a plain player: no admin
        // mode, no mob farm, no voice input, no failed craft.
        CommandClassifier c = new CommandClassifier(new CommandClassifier.ClassifierContext() {
            public boolean isAdminMode() { return false; }
            public boolean isMobFarmMode() { return false; }
            public boolean isLastInputWasVoice() { return false; }
            public boolean isCompanionSelectionActive() { return false; }
            public String getLastFailedCraftItem() { return null; }
        });
        assertTrue(flag(c, "harvest the wheat", "harvestCmd"));
        assertFalse(flag(c, "harvest the trees", "harvestCmd"));
        assertTrue(flag(c, "cut the sugar cane", "harvestCmd"));
        assertFalse(flag(c, "bring me sugar cane", "harvestCmd"));
        assertTrue(flag(c, "till the soil 12", "tillCmd"));
        // The trailing number in a till command must not also raise the mining flag.
        assertFalse(flag(c, "till the soil 12", "mineBlockCmd"));
        assertFalse(flag(c, "sow the field 10", "mineBlockCmd"));
    }

    private static boolean flag(CommandClassifier c, String text, String name) throws Exception {
        // The word count passed to classify comes from a whitespace split, so "till the soil 12"
        // counts as 4 words.
        CmdFlags flags = c.classify(text, text.split("\\s+").length, false);
        // The flag is looked up as a private field by its name. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails instead of passing
        // silently.
        Field field = CmdFlags.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(flags);
    }
}
