/*
 * Runs chest and item sessions through HostRun and checks the HUD lines the host prints:
 * depositing, retrieving, searching, naming and organizing chests, handing items over, fetching,
 * dropping, picking up, gear, kits, sorting and inventory queries. The hud helper matches a full
 * wrapped HUD line, so a fragment that only appears inside a longer line does not count. The last
 * tests call CommandClassifier and GameKnowledge directly, and read CmdFlags' fields through
 * reflection because they are package-private.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.ai.GameKnowledge;
import com.priviza.companion.CmdFlags;
import com.priviza.companion.CommandClassifier;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Chests and items. */
class ChestItemJobsTest {

    /** True when the HUD showed this whole line (the HUD word-wraps at about 20 characters). */
    private static boolean hud(String out, String line) {
        // The trailing newline means the HUD line must end exactly where the given text ends.
        return out.contains("[hud] " + line + "\n");
    }

    @Test
    void depositPutsNovasItemsInTheChest() {
        // The first deposit comes before Nova holds anything and gets "already empty!". She is
        // then given 10 cobblestone and 5 iron, so the second deposit reports 15.
        String out = HostRun.run("chest-deposit", "key Y", "put your stuff in the chest", "place minecraft:chest 2 64 0",
                "/give @p minecraft:cobblestone 10", "take this", "/give @p minecraft:iron_ingot 5", "take this",
                "put your stuff in the chest", "wait 200", "key I", "whats in that chest", "quit");
        assertTrue(hud(out, "already empty!"), out);
        assertTrue(hud(out, "On it! Depositing 15"), out);
        assertTrue(hud(out, "minecraft:cobblestone,") && hud(out, "5x minecraft:iron"), out);
        // After the deposit all 36 slots are listed as empty.
        assertTrue(hud(out, "    (36 empty slots)"), out);
    }

    /** On a remote server the chest can't be reached, so Nova hands her items to the player instead. */
    @Test
    void depositOnARemoteServerGivesTheItemsToThePlayer() throws IOException {
        // The run folder is cleared and refilled with a saved inventory before the host starts, so
        // HostRun.resume picks up exactly this state.
        Path config = Path.of("target", "runs", "chest-remote", "config");
        // Reverse order deletes a directory's files before the directory itself. If the folder
        // does not exist yet, there is nothing to walk.
        try (Stream<Path> files = Files.exists(config.getParent()) ? Files.walk(config.getParent()) : Stream.empty()) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createDirectories(config);
        Files.writeString(config.resolve("ai_companion_inventory_127.0.0.1_25565.json"),
                "{\"worldId\":\"127.0.0.1_25565\",\"equipment\":[],\"carry\":[{\"slot\":0,\"id\":\"minecraft:oak_log\",\"count\":4}]}");
        String out = HostRun.resume("chest-remote", List.of("--remote"), "key Y", "wait 40", "/setblock 2 64 2 chest",
                "put your stuff in the chest", "wait 100", "quit");
        assertTrue(hud(out, "On it! Depositing 4"), out);
        assertTrue(hud(out, "Nova couldn't access") && hud(out, "chest, gave you 1"), out);
    }

    @Test
    void retrieveTakesWhatWasAskedFromTheChest() {
        // The chest holds 20 iron and two coal stacks, 12 and 5. The request for "5 coal" must
        // take exactly 5; the diamond request finds none.
        String out = HostRun.run("chest-retrieve", "key Y", "place minecraft:chest 2 64 0",
                "/item replace block 2 64 0 container.0 with minecraft:iron_ingot 20",
                "/item replace block 2 64 0 container.1 with minecraft:coal 12",
                "/item replace block 2 64 0 container.2 with minecraft:coal 5",
                "get iron from the chest", "wait 200", "take 5 coal from the chest", "wait 200",
                "get me some diamond from the chest", "wait 40", "key I", "quit");
        assertTrue(hud(out, "Nova took 20x iron"), out);
        assertTrue(hud(out, "Getting 5 coal from") && hud(out, "Nova took 5x coal"), out);
        assertTrue(hud(out, "diamond in nearby"), out);
        // The inventory shown by "key I" must list exactly what was taken: 20 iron and 5 coal.
        assertTrue(hud(out, "    20x iron_ingot") && hud(out, "    5x coal"), out);
    }

    @Test
    void chestKnowledgeNamesSearchesAndCounts() {
        // The chest holds 20 iron and 6 bread. The emerald search finds nothing, and the chest is
        // later named "pantry".
        String out = HostRun.run("chest-knowledge", "key Y", "place minecraft:chest 2 64 0",
                "/item replace block 2 64 0 container.0 with minecraft:iron_ingot 20",
                "/item replace block 2 64 0 container.1 with minecraft:bread 6",
                "look in the chest", "wait 40", "where did i put my bread", "where did i put my emeralds",
                "do we have iron", "call this chest pantry", "look in the chest for iron", "quit");
        assertTrue(hud(out, "  6x bread") && hud(out, "  20x iron_ingot"), out);
        // the model stand-in names the chest from its largest stack
        assertTrue(hud(out, "Found 6 total bread!") && hud(out, "6x in \"iron ingot"), out);
        assertTrue(hud(out, "emeralds in any"), out);
        // All 20 iron sit in one chest.
        assertTrue(hud(out, "iron — 20x in 1"), out);
        assertTrue(hud(out, "\"pantry\"!"), out);
        assertTrue(hud(out, "Found 20 total iron!"), out);
    }

    @Test
    void organizeMovesItemsToTheirNamedChests() {
        // The first "tidy up" comes before any chest is named and is refused. Then chest "ores" at
        // 3 64 0 holds 10 oak logs and 3 raw iron, and chest "building" at -3 64 0 holds 5 raw
        // iron and 6 coal.
        String out = HostRun.run("chest-organize", "key Y", "tidy up", "place minecraft:chest 3 64 0",
                "/item replace block 3 64 0 container.0 with minecraft:oak_log 10",
                "/item replace block 3 64 0 container.1 with minecraft:raw_iron 3", "call this chest ores",
                "place minecraft:chest -3 64 0",
                "/item replace block -3 64 0 container.0 with minecraft:raw_iron 5",
                "/item replace block -3 64 0 container.1 with minecraft:coal 6",
                // Nova names the chest nearest to her, which she remembers for 200 ticks; she organizes the chests
                // within 8 blocks of her, so she is set down between the two before "tidy up"
                "/tp @p -5 64 0", "wait 220", "call this chest building", "/tp @p 0 64 3", "wait 60",
                "/tp @e[type=priviza:companion] 0.5 64 1.5", "tidy up", "wait 400",
                "place minecraft:chest 3 64 0", "whats in that chest", "place minecraft:chest -3 64 0", "whats in that chest", "quit");
        assertTrue(hud(out, "any named chests"), out);
        // There are three moves, logs to building and raw iron and coal to ores, carrying 10 + 3 +
        // 5 + 6 = 24 items.
        assertTrue(hud(out, "Organizing 3 moves") && hud(out, "Total items: 24"), out);
        assertTrue(hud(out, "Finished organizing!") && hud(out, "Total: 24 items"), out);
        assertFalse(out.contains("VERIFY FAILED"), out);
        // Ores ends with 3 + 5 = 8 raw iron, and building ends with only the 10 oak logs, one item
        // type.
        assertTrue(hud(out, "8x minecraft:raw") && hud(out, "Found 1 item types!") && hud(out, "10x minecraft:oak"), out);
    }

    @Test
    void giveHandsOverAndFetchDelivers() {
        // The /clear after each hand-over shows on the player what Nova gave. The last part sets
        // Nova beside 2 dropped gold nuggets, so that request is met from the ground.
        String out = HostRun.run("item-give", "key Y", "/give @p minecraft:cobblestone 20", "take this",
                "give me 10 cobblestone", "give me your pickaxe", "/clear @p", "bring me 3 oak logs", "wait 900", "/clear @p",
                "/tp @e[type=priviza:companion] 4.5 64 0.5", "/summon item 4 64 2 {Item:{id:\"minecraft:gold_nugget\",count:2}}",
                "bring me some gold nuggets", "wait 300", "quit");
        assertTrue(hud(out, "you 10 items!"), out);
        // This line comes from the first /clear and shows that 10 of the 20 cobblestone reached
        // the player.
        assertTrue(out.contains("[chat] Removed 10 item(s) from player Player"), out);
        assertTrue(hud(out, "pickaxe equipped."), out);
        assertTrue(hud(out, "Here's 3!") && out.contains("[chat] Removed 3 item(s) from player Player"), out);
        // None of the fetches may report that nothing was found.
        assertFalse(out.contains("I couldn't find any"), out);
        assertTrue(hud(out, "dropped item! I'll") && hud(out, "Here's 2!"), out);
    }

    @Test
    void dropPutsItemsOnTheGround() {
        // Nova holds 7 dirt and 20 cobblestone. "drop your dirt" drops only the 7, and "drop
        // everything" drops the other 20.
        String out = HostRun.run("item-drop", "key Y", "/give @p minecraft:dirt 7", "take this",
                "/give @p minecraft:cobblestone 20", "take this", "drop your dirt", "wait 10", "drop everything",
                "wait 100", "key I", "quit");
        assertTrue(hud(out, "Dropped 7 items on"), out);
        assertTrue(hud(out, "Dropped 20 items on"), out);
        // After the 100-tick wait she must not have picked anything back up.
        assertTrue(!out.contains("Picked up") && hud(out, "    (36 empty slots)"), out);
    }

    @Test
    void pickupSkipsBlacklistedItems() {
        // 2304 is 36 stacks of 64. The bones are blacklisted before "drop everything", and "come
        // here now" runs after the 220-tick wait.
        String out = HostRun.run("item-pickup", "key Y", "/give @p minecraft:dirt 7", "take this",
                "/give @p minecraft:bone 5", "take this", "never pick up bones", "/give @p minecraft:stone 2304", "drop everything",
                "wait 220", "come here now", "key I", "you can pick up bones again", "quit");
        assertTrue(hud(out, "up Bones anymore."), out);
        // The slice runs from "drop everything" to the command that lifts the blacklist, so any
        // pickup of bones would fall inside it.
        String afterDrop = out.substring(out.indexOf("[chat] <Player> drop everything"), out.indexOf("[chat] <Player> you can"));
        assertTrue(afterDrop.contains("Picked up 7x Dirt") && afterDrop.contains("    7x dirt") && !afterDrop.contains("bone"), out);
        assertTrue(hud(out, "Bones again!"), out);
    }

    @Test
    void takeAndSwapGear() {
        // The first "take this" comes with an empty hand. The diamond sword swap hands the iron
        // sword back.
        String out = HostRun.run("item-gear", "key Y", "take this", "/give @p minecraft:iron_sword 1", "use this",
                "/give @p minecraft:diamond_sword 1", "swap your sword", "key I", "quit");
        assertTrue(hud(out, "anything! Hold the"), out);
        assertTrue(hud(out, "sword! Equipped and"), out);
        assertTrue(hud(out, "iron sword for your") && hud(out, "Here's the old one"), out);
        assertTrue(hud(out, "Sword: diamond_sword"), out);
    }

    @Test
    void inventoryQueriesCount() {
        String out = HostRun.run("item-query", "key Y", "what do you have", "/give @p minecraft:cobblestone 30", "take this",
                "do you have cobblestone?", "how many logs do you have", "what do you have",
                "/give @p minecraft:oak_log 5", "take this", "how many oak logs do you have", "quit");
        assertTrue(hud(out, "empty right now!"), out);
        assertTrue(hud(out, "I have 30x"), out);
        assertTrue(hud(out, "I don't have any log."), out);
        assertTrue(hud(out, "Here's what I'm") && hud(out, "    30x cobblestone"), out);
        assertTrue(hud(out, "minecraft:oak log!"), out);
    }

    @Test
    void kitsSaveAndEquip() {
        // The kit is saved with only the iron helmet; "take this" then gives it to Nova before
        // "kit up".
        String out = HostRun.run("item-kit", "key Y", "/give @p minecraft:iron_helmet 1", "save my kit",
                "take this", "kit up", "quit");
        assertTrue(hud(out, "kit! (1 items) Say"), out);
        assertTrue(hud(out, "equipped! (1 items)"), out);
    }

    @Test
    void sortStacksThePlayersInventory() {
        // 70 cobblestone fill two slots, 64 and 6, which already holds the fewest slots possible,
        // so sorting frees none.
        String out = HostRun.run("item-sort", "key Y", "/give @p minecraft:cobblestone 70", "organize my stuff", "quit");
        assertTrue(hud(out, "inventory! Freed up") && hud(out, "0 slots."), out);
    }

    @Test
    void keepEverythingAndPutBack() {
        String out = HostRun.run("item-keep", "key Y", "keep everything", "put back", "quit");
        assertTrue(hud(out, "everything on me."), out);
        assertTrue(hud(out, "items to the chest!"), out);
    }

    /** Item flags compete: give, then drop, then taking from a chest, then the generic chest (deposit) command. */
    @Test
    void chestFlagsGiveRetrievalPrecedenceOverDeposit() {
        // Every mode is off and there is no failed craft, so only the words of each command decide
        // the flags.
        CommandClassifier c = new CommandClassifier(new CommandClassifier.ClassifierContext() {
            public boolean isAdminMode() { return false; }
            public boolean isMobFarmMode() { return false; }
            public boolean isLastInputWasVoice() { return false; }
            public boolean isCompanionSelectionActive() { return false; }
            public String getLastFailedCraftItem() { return null; }
        });
        // The second argument matches the word count: "get iron from the chest" has 5 words, and
        // the three later commands have 4, 6 and 7.
        CmdFlags take = c.classify("get iron from the chest", 5, false);
        assertTrue(flag(take, "openChestCmd") && !flag(take, "chestCmd"));
        CmdFlags look = c.classify("look in the chest", 4, false);
        assertTrue(flag(look, "openChestCmd") && !flag(look, "chestCmd"));
        CmdFlags store = c.classify("put your stuff in the chest", 6, false);
        assertTrue(flag(store, "chestCmd") && !flag(store, "openChestCmd"));
        CmdFlags give = c.classify("give me the iron from the chest", 7, false);
        // When the command asks for the item to be given, give wins over both chest flags.
        assertTrue(flag(give, "giveCmd") && !flag(give, "openChestCmd") && !flag(give, "chestCmd"));
    }

    /** The flags are package-private fields of the companion package. */
    private static boolean flag(CmdFlags f, String name) {
        try {
            Field field = CmdFlags.class.getDeclaredField(name);
            // The fields are package-private and this test is in another package, so access must
            // be opened first.
            field.setAccessible(true);
            return field.getBoolean(f);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing flag makes the test fail here instead of reading false.
            throw new IllegalStateException(e);
        }
    }

    /** Organizing sends an item to the chest whose name is its category. */
    @Test
    void chestNamesPickTheItemsThatBelong() {
        assertTrue(GameKnowledge.itemBelongsInCategory("raw_iron", "ores"));
        // Coal fits a chest named "ore chest" as well as one named "ores", so the organize test
        // above moves coal to ores.
        assertTrue(GameKnowledge.itemBelongsInCategory("coal", "ore chest"));
        assertFalse(GameKnowledge.itemBelongsInCategory("oak_log", "ores"));
        assertTrue(GameKnowledge.itemBelongsInCategory("oak_log", "building"));
        assertFalse(GameKnowledge.itemBelongsInCategory("oak_log", "pantry"));
    }
}
