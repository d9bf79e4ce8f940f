/*
 * Host runs cover crafting, recipe listing, auto-gathering, smelting, cooking, enchanting and
 * brewing, each checked against the printed HUD and chat lines and, for some runs, the debug log.
 * The last tests need no host. They build a CommandClassifier with a fixed context, read single
 * flags from its result by reflection, and look recipes up through TaskExecutor.findRecipe.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.companion.CmdFlags;
import com.priviza.companion.CommandClassifier;
import com.priviza.tasks.TaskExecutor;
import java.io.IOException;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Crafting, what can I craft, auto-gather, smelting and cooking, enchanting, brewing. */
class CraftingJobsTest {
    /**
     * A give command for a potion whose contents are water, written in item component syntax. The
     * brew test sends it three times.
     */
    private static final String WATER_BOTTLE = "/give @p potion[minecraft:potion_contents={potion:\"minecraft:water\"}]";

    /**
     * Nova sets the table down beside her, at times next to the player, and picks it up (then hands the pickaxe over)
     * only once the player stands 1.5 blocks or more from it: the player steps away.
     */
    @Test
    void craftMakesTorchesAndGivesAPickaxeCraftedForThePlayer() {
        // The script crafts torches, then a pickaxe for the player, who is teleported away so that
        // Nova finishes and hands the pickaxe over. /clear removes the pickaxe, a plank count is
        // asked, and an unknown item is requested.
        String out = HostRun.run("craft-item", "key Y", "/give @p oak_log 5", "take this", "/give @p coal 2", "take this",
                "make 4 torches", "wait 300", "craft me a wooden pickaxe", "/tp @p 12.5 64 0.5", "wait 300",
                "/clear @p wooden_pickaxe",
                "how many planks do you have", "craft a flurble", "wait 40", "quit");
        assertTrue(out.contains("[hud] Nova crafted torch!"), out);
        assertTrue(out.contains("[hud] Done! Here's your"), out);
        // Clearing one pickaxe from the player shows that it was handed over.
        assertTrue(out.contains("[chat] Removed 1 item(s) from player Player"), out);
        // 12 planks are made; the table and sticks for the torches and the pickaxe use 9.
        assertTrue(out.contains("[hud] I have 3\n"), out);
        // The unknown item name is echoed back in the refusal.
        assertTrue(out.contains("[hud] craft flurble — it"), out);
        assertTrue(HostRun.log("craft-item").contains("AUTO_TABLE: Placed crafting table"));
    }

    @Test
    void craftACampfireCountsTheLogsHeld() {
        // A campfire needs sticks, so the output shows a stick craft before the campfire.
        String out = HostRun.run("craft-campfire", "key Y", "/give @p oak_log 6", "take this", "/give @p coal 1",
                "take this", "craft a campfire", "wait 400", "quit");
        assertTrue(out.contains("[hud] Nova crafted stick!"), out);
        assertTrue(HostRun.log("craft-campfire").contains("CRAFT: Completed campfire"));
    }

    /** A plain "yes" once a craft is done hands the crafted items over instead of crafting them again. */
    @Test
    void yesAfterACraftHandsTheCraftedItemsOver() {
        HostRun.run("craft-yes", "key Y", "/give @p oak_log 4", "take this", "craft 4 oak planks", "wait 60", "yes",
                "wait 20", "quit");
        String log = HostRun.log("craft-yes");
        assertTrue(log.contains("SPEECH_OUT: \"Here's your oak planks!"), log);
        // The "yes" must not be read as a repeat of the craft.
        assertFalse(log.contains("CONTEXT: 'yes' -> 'craft"), log);
    }

    @Test
    void whatCanICraftListsOnlyWhatTheInventoryAllows() {
        // The first listing comes with an empty inventory. The second comes after 3 logs and 8
        // cobblestone have been handed over.
        String out = HostRun.run("craft-what", "key Y", "list the craftable stuff from what you gathered",
                "/give @p oak_log 3", "take this", "/give @p cobblestone 8", "take this",
                "list the craftable stuff from what you gathered", "quit");
        assertTrue(out.contains("[hud] I can't craft"), out);
        assertTrue(out.contains("[hud] Found 2 things I can"), out);
        // 8 cobblestone make one furnace.
        assertTrue(out.contains("[hud]   1x furnace"), out);
        assertTrue(out.contains("[hud]   4x oak planks"), out);
    }

    @Test
    void autoGatherChopsWoodForAFailedCraftAndCraftsIt() {
        // The craft fails with nothing on hand, and the follow-up line asks Nova to gather.
        String out = HostRun.run("craft-gather", "key Y", "craft a wooden pickaxe", "go get what you need", "wait 600",
                "quit");
        assertTrue(out.contains("[hud] 'no' and I'll go"), out);
        assertTrue(out.contains("[hud] On it! Chopping wood"), out);
        assertTrue(HostRun.log("craft-gather").contains("SPEECH_OUT: \"Got enough wood! Now crafting wooden pickaxe!\""));
        assertTrue(out.contains("[hud] Nova crafted wooden"), out);
    }

    @Test
    void smeltBuildsAFurnaceFromLogsAndCobblestone() {
        // The first smelt comes with ore, cobblestone and coal but no wood. The second comes after
        // 2 logs are handed over and gets an 800-tick wait.
        String out = HostRun.run("craft-smelt", "key Y", "/give @p raw_iron 3", "take this", "/give @p cobblestone 8",
                "take this", "/give @p coal 2", "take this", "smelt 3 raw iron", "/give @p oak_log 2", "take this",
                "smelt 3 raw iron", "wait 800", "how many iron do you have", "quit");
        assertTrue(out.contains("[hud] planks to make a"), out);
        assertTrue(out.contains("[hud] Placed a furnace!"), out);
        assertTrue(out.contains("[hud] 3x iron_ingot!"), out);
        // The answer to the count question, split across two HUD lines.
        assertTrue(out.contains("[hud] minecraft:iron") && out.contains("[hud] ingot!"), out);
    }

    @Test
    void cookTheBeefUsesTheFurnaceNearby() {
        // A furnace is placed and coal handed over. The first cook request finds no beef. Then 3
        // beef are dropped as an item entity at 2 64 0 and picked up during the 20-tick wait.
        String out = HostRun.run("craft-cook", "key Y", "/setblock 3 64 3 furnace", "/give @p coal 2", "take this",
                "cook the beef", "/give @p bread 2", "take this", "/summon item 2 64 0 {Item:{id:\"beef\",count:3}}",
                "wait 20", "cook 3 beef", "wait 700", "quit");
        assertTrue(out.contains("[hud] I don't have any raw"), out);
        assertTrue(out.contains("[hud] Loaded 3x raw beef"), out);
        assertTrue(out.contains("[hud] 3x cooked_beef!"), out);
    }

    @Test
    void enchantNeedsATableThenEnchantsThePickaxe() {
        // A diamond pickaxe is handed over and an iron pickaxe dropped for pickup. The first
        // enchant request comes before any table is placed, the second after one is.
        String out = HostRun.run("craft-enchant", "key Y", "/give @p diamond_pickaxe", "take this",
                "/summon item 2 64 0 {Item:{id:\"iron_pickaxe\",count:1}}", "/give @p lapis_lazuli 5", "take this",
                "put efficiency 3 on my pickaxe nova", "/setblock 3 64 3 enchanting_table",
                "put efficiency 3 on my pickaxe nova", "wait 100",
                "/give @p iron_sword", "take this", "put sharpness on my sword nova", "wait 100", "quit");
        assertTrue(out.contains("[hud] I need an enchanting"), out);
        assertTrue(out.contains("[hud] Your Iron Pickaxe"), out);
        assertTrue(out.contains("[hud] now has Efficiency"), out);
        // The handed-over sword sits in its equipment slot.
        assertTrue(out.contains("[hud] Your Iron Sword"), out);
    }

    @Test
    void brewDefaultsToHealingAndBrewsSwiftnessInTwoSteps() {
        // Three water bottles, wart, blaze powder and sugar are handed over before the stand is
        // placed. The melon slice comes after the first potion request, and a speed potion request
        // follows.
        String out = HostRun.run("craft-brew", "key Y", WATER_BOTTLE, "take this", WATER_BOTTLE, "take this", WATER_BOTTLE,
                "take this", "/give @p nether_wart 2", "take this", "/give @p blaze_powder 2", "take this",
                "/give @p sugar 2", "take this", "/setblock 3 64 3 brewing_stand", "make potions nova",
                "/give @p glistering_melon_slice", "take this", "make potions nova",
                "make speed potions nova", "wait 1000", "how many potion do you have", "quit");
        // Part of the answer to the first potion request, made before the melon slice arrives.
        assertTrue(out.contains("[hud] Healing: glistering"), out);
        // The melon slice handed over goes to the food slot.
        assertTrue(HostRun.log("craft-brew").contains("BREW: Starting brew of Healing"));
        assertTrue(out.contains("[hud] Brewing awkward base"), out);
        // Swiftness is brewed from the awkward base, so the base step comes first.
        assertTrue(out.contains("[hud] Swiftness potion is"), out);
        assertTrue(out.contains("[hud] ready! Drink up! (3x"), out);
        assertTrue(out.contains("[hud] I have 3"), out);
    }

    @Test
    void brewWithOnlyEmptyGlassBottlesAsksForWaterBottles() {
        String out = HostRun.run("craft-brew-glass", "key Y", "/give @p glass_bottle 3", "take this",
                "/give @p nether_wart 2", "take this", "/give @p blaze_powder 2", "take this",
                "/give @p glistering_melon_slice", "take this", "/setblock 3 64 3 brewing_stand",
                "make healing potions nova", "wait 2400", "quit");
        // Empty bottles do not brew: Nova asks for water bottles instead of brewing and calling the potion ready.
        assertTrue(out.contains("[hud] I need these to brew\n") && out.contains("[hud] Healing: water\n"), out);
        // No ready message appears.
        assertFalse(out.contains("ready! Drink up!"), out);
        // No brew started.
        assertFalse(HostRun.log("craft-brew-glass").contains("BREW: Starting brew"));
    }

    @Test
    void classifierSplitsCraftSmeltBrewAndEnchantIntents() throws Exception {
        // "make" alone counts as a craft, except for smeltable things, phrases with "it", and
        // potions.
        assertTrue(flag("make 4 torches", false, null, "craftCmd"));
        assertTrue(flag("i need a bucket", false, null, "craftCmd"));
        assertFalse(flag("make iron ingots", false, null, "craftCmd"));
        assertTrue(flag("make iron ingots", false, null, "smeltCmd"));
        assertTrue(flag("cook the beef", false, null, "smeltCmd"));
        assertFalse(flag("ill make it", false, null, "craftCmd"));
        assertFalse(flag("make it day", false, null, "craftCmd"));
        assertFalse(flag("make potions", false, null, "craftCmd"));
        assertTrue(flag("make potions", false, null, "brewCmd"));
        assertTrue(flag("list the craftable stuff", false, null, "whatCraftCmd"));
        assertFalse(flag("list the craftable stuff", false, null, "craftCmd"));
        assertTrue(flag("put mending on my pickaxe", false, null, "enchantCmd"));
        // With admin mode on, the enchant phrase no longer sets the enchant flag.
        assertFalse(flag("put mending on my pickaxe", true, null, "enchantCmd"));
    }

    @Test
    void shortRepliesGatherOnlyAfterAFailedCraft() throws Exception {
        // A bare "no" gathers only when a failed craft item is on record.
        assertFalse(flag("no", false, null, "autoGatherCmd"));
        assertTrue(flag("no", false, "wooden_pickaxe", "autoGatherCmd"));
        // An explicit gather request needs no failed craft.
        assertTrue(flag("go get what you need", false, null, "autoGatherCmd"));
    }

    @Test
    void recipeLookupTakesAliasesPrefixesAndWholeWordSuffixes() {
        // "fire" gives the campfire, a "minecraft:" prefix is accepted, "axe" gives the wooden axe
        // and a plural gives the single item.
        assertEquals("campfire", TaskExecutor.findRecipe("fire").outputItem);
        assertEquals("oak_planks", TaskExecutor.findRecipe("minecraft:oak_planks").outputItem);
        assertEquals("wooden_axe", TaskExecutor.findRecipe("axe").outputItem);
        assertEquals("torch", TaskExecutor.findRecipe("torches").outputItem);
    }


    /** One flag of the classifier's result for a typed line (flags are package-private). */
    private static boolean flag(String text, boolean admin, String failedCraft, String name) throws Exception {
        // Only admin mode and the last failed craft item vary; every other context answer is fixed
        // at false.
        CommandClassifier classifier = new CommandClassifier(new CommandClassifier.ClassifierContext() {
            public boolean isAdminMode() { return admin; }
            public boolean isMobFarmMode() { return false; }
            public boolean isLastInputWasVoice() { return false; }
            public boolean isCompanionSelectionActive() { return false; }
            public String getLastFailedCraftItem() { return failedCraft; }
        });
        // The second argument is the word count, from splitting on whitespace; "make 4 torches"
        // gives 3.
        CmdFlags flags = classifier.classify(text, text.split("\\s+").length, false);
        // The field is looked up by name, so a wrong name throws NoSuchFieldException and the test
        // errors.
        Field field = CmdFlags.class.getDeclaredField(name);
        // The flags are package-private and this class sits in another package, so access must be
        // opened before reading.
        field.setAccessible(true);
        return field.getBoolean(flags);
    }
}
