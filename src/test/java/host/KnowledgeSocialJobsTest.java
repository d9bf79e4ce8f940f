/*
 * Tests answers to questions, social replies, music, voice and identity settings, help, log
 * marking, villager trading and block memory, through host runs driven by HostRun. Most tests
 * check HUD lines in the output. Others read the saved config, the downloaded skin file or the
 * debug log, found through the dir helper or HostRun.log. The last two tests call
 * GameKnowledge.getQuickAnswer and CommandUtils.resolveBlockName directly to pin the local rules
 * behind these answers.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.ai.GameKnowledge;
import com.priviza.companion.CommandUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Knowledge, social, settings, help, feedback, speech, trading and memory. */
class KnowledgeSocialJobsTest {

    /**
     * The run's folder, relative to the test's working directory.
     */
    private static Path dir(String run) {
        return Path.of("target", "runs", run);
    }

    @Test
    void knowledgeIsAnsweredLocallyOrThroughTheModel() throws IOException {
        // The wolf question has a quick answer in GameKnowledge. The creeper question returns null
        // there, as quickAnswersCoverSetQuestionsOnly shows, so it becomes the run's first model
        // request.
        String out = HostRun.run("knowledge", "key Y", "how do i tame a wolf", "wait 20", "how do creepers spawn?", "wait 60", "quit");
        assertTrue(out.contains("[hud] Give bones to a wolf"), out);
        // Not in GameKnowledge's quick answers: asked of the model stand-in, whose reply names the topic.
        assertTrue(out.contains("[hud] Let me answer while"), out);
        assertTrue(out.contains("[hud] About creepers"), out);
        assertTrue(HostRun.log("knowledge").contains("AI: request #1 (knowledge"), HostRun.log("knowledge"));
    }

    @Test
    void identifyWhereAndWhoIsOnline() throws IOException {
        // The first "what is that" comes before any block is placed, so it must say it can't tell.
        // The second follows the oak planks placed in front.
        String out = HostRun.run("identify", "key Y", "what is that", "wait 20", "place oak_planks 0 64 3", "what is that",
                "wait 20", "where are you", "wait 20", "who is online", "wait 20", "quit");
        assertTrue(out.contains("[hud] I can't tell -- look"), out);
        assertTrue(out.contains("[hud] That's oak planks!"), out);
        // Both x and z may be negative, and y must be a two-digit number starting with 6.
        assertTrue(out.matches("(?s).*\\[hud\\] I'm at -?\\d+, 6\\d, -?\\d+ in\\n.*"), out);
        assertTrue(out.contains("[hud] online: Player, Nova"), out);
    }

    @Test
    void blockHistoryNamesWhoPlacedTheBlockOnARemoteServer() throws IOException {
        // Without --remote the lookup is refused.
        String local = HostRun.run("history-local", "key Y", "place oak_planks 0 64 3", "who placed that", "wait 40", "quit");
        assertTrue(local.contains("[hud] I can't check block"), local);
        // Two blocks are placed, and the lookup must target the later stone at 1 64 3, as both the
        // "Stone" reply and the x=1&y=64&z=3 query in the logged URL show.
        String out = HostRun.run("history", List.of("--remote"), "key Y", "wait 20", "place oak_planks 0 64 3",
                "place stone 1 64 3", "who placed that", "wait 40", "quit");
        assertTrue(out.contains("[hud] Let me check that"), out);
        assertTrue(out.contains("[hud] That Stone was"), out);
        assertTrue(HostRun.log("history").contains("BLOCK_LOOKUP: HTTP 200 url=") && HostRun.log("history").contains("x=1&y=64&z=3"), HostRun.log("history"));
        assertTrue(out.contains("[hud] placed by Player"), out);
    }

    @Test
    void socialRepliesSongAndStoryMode() throws IOException {
        String out = HostRun.run("social", "key Y", "thanks", "wait 20", "sing me a song nova", "wait 20", "tell me a story nova", "wait 20", "quit");
        // Any one of the set replies passes, since the reply is chosen from several.
        assertTrue(out.matches("(?s).*\\[hud\\] (You're welcome|Happy to help|Anytime|No problem|Glad I could help|Of course).*"), out);
        assertTrue(HostRun.log("social").matches("(?s).*SPEECH_OUT: \"(La la la, mining|Creepers gonna creep|Oh we dig dig dig|Blocks and swords).*"),
                HostRun.log("social"));
        assertTrue(out.contains("[hud] Story mode"), out);
        assertTrue(out.contains("[hud] activated! I'll"), out);
    }

    @Test
    void musicNeedsADiscAndAJukeboxThenPlays() throws IOException {
        // The first "play music" comes before any disc is given. After two discs the count reads
        // 2. The first play with discs fails for lack of a jukebox, and only after /setblock
        // places one does "play cat" start.
        String out = HostRun.run("music", "key Y", "play music nova", "wait 20", "/give @p music_disc_cat 1", "take this",
                "/give @p music_disc_13 1", "take this", "what discs do you have nova", "wait 20", "play music nova",
                "wait 20", "/setblock 3 64 2 jukebox", "play cat nova", "wait 150", "play lofi on spotify nova", "wait 20", "quit");
        assertTrue(out.contains("[hud] I don't have any"), out);
        assertTrue(out.contains("[hud] I have 2 disc total:"), out);
        assertTrue(out.contains("[hud] I need a jukebox to"), out);
        assertTrue(out.contains("[hud] Now playing Cat! ♫"), out);
        assertTrue(out.contains("[hud] https://open.spotify.com/search/lofi"), out);
    }

    @Test
    void voiceSettingsChirpListAndRateAreSaved() throws IOException {
        String out = HostRun.run("voice", "key Y", "chirp on nova", "wait 20", "list voices nova", "wait 20",
                "turn on voice nova", "wait 20", "speak faster nova", "wait 20", "quit");
        assertTrue(out.contains("[hud] Chirp voice on!"), out);
        assertTrue(out.contains("[sound] minecraft:block.note_block.bell"), out);
        assertTrue(out.contains("[hud] === Nova TTS Voices"), out);
        assertTrue(out.contains("[hud] Speaking faster! Ra..."), out);
        // Setting changes are only proven once they are written to config/ai_companion.json: voice
        // on sets systemTtsEnabled to true, and "speak faster" leaves systemTtsRate at 1.25.
        String config = Files.readString(dir("voice").resolve("config").resolve("ai_companion.json"));
        assertTrue(config.contains("\"systemTtsEnabled\": true") && config.contains("\"systemTtsRate\": 1.25"), config);
    }

    @Test
    void identityNameSizeSkinAndCompanionChoice() throws IOException {
        // "skin steve" downloads a skin file into the run folder, while "skin jeb-dev" is
        // rejected. The choose, next and this-one lines step through the companion list and must
        // show positions 1/8 and 2/8.
        String out = HostRun.run("identity", "key Y", "skin steve nova", "wait 40", "skin jeb-dev nova", "wait 20",
                "choose my companion nova", "wait 20", "next one nova", "wait 20", "this one nova", "wait 20",
                "your name is luna", "wait 20", "call me sam", "wait 20", "make luna small", "wait 20", "quit");
        assertTrue(out.contains("[hud] now I'm Luna! I like"), out);
        assertTrue(out.contains("[hud] you Sam from now on"), out);
        assertTrue(out.contains("[hud] Compact size! Cute"), out);
        assertTrue(out.contains("[hud] Downloading steve's"), out);
        assertTrue(Files.exists(dir("identity").resolve("nova-custom-skins").resolve("steve.png")));
        assertTrue(out.contains("[hud] That doesn't look"), out);
        assertTrue(out.contains("1/8"), out);
        assertTrue(out.contains("2/8"), out);
        assertTrue(out.contains("[hud] Selected: "), out);
    }

    @Test
    void helpListsTopicsAndTheFaqAnswers() throws IOException {
        String out = HostRun.run("help", "key Y", "help", "wait 20", "faq", "wait 20", "quit");
        assertTrue(out.contains("[chat] === Nova commands ==="), out);
        assertTrue(out.contains("[chat] Help topics: companion, rename, skin, gender, voice, chest, mining, crafting, combat, keys, food"), out);
        assertTrue(out.contains("[hud] Here's everything I..."), out);
        assertTrue(out.contains("[hud] MOVEMENT: 'Follow"), out);
    }

    @Test
    void markLogReadWritesTheMarker() throws IOException {
        // "mark log read" must both answer on the HUD and leave a _LAST_READ marker in the debug
        // log.
        String out = HostRun.run("mark-read", "key Y", "mark log read", "wait 20", "quit");
        assertTrue(out.contains("[hud] [Nova] Log read"), out);
        assertTrue(HostRun.log("mark-read").contains("_LAST_READ: "), HostRun.log("mark-read"));
    }

    @Test
    void villagerTradingFindsTheProfessionAndTheTrade() throws IOException {
        // The first search runs before any villager exists and must fail. A librarian and a farmer
        // are then summoned, and the 5 emeralds handed over are the 5 in the answer.
        String out = HostRun.run("trading", "key Y", "find a librarian", "wait 140",
                "/summon villager 40 64 -5 {VillagerData:{profession:\"librarian\"}}",
                "/summon villager -4 64 3 {VillagerData:{profession:\"farmer\"}}", "/give @p emerald 5", "take this",
                "find a librarian", "wait 400", "buy me bread from the farmer nova", "wait 600", "quit");
        assertTrue(out.contains("[hud] I couldn't find a"), out);
        assertTrue(out.contains("[hud] Minecraft:librarian"), out);
        assertTrue(out.contains("[hud]   I have 5 emeralds."), out);
        assertTrue(out.contains("[hud] They have bread!"), out);
        // The log has to list the farmer's bread trade with its exact price.
        assertTrue(HostRun.log("trading").contains("VILLAGER: Trade 2: 6x Bread for 1x Emerald"), HostRun.log("trading"));
    }

    /** In admin mode Nova buys what is asked; an enchantment request buys one book, whatever count came before. */
    @Test
    void enchantmentTradeBuysOneAfterACountedTrade() throws IOException {
        // Only the debug log is checked, so the output is not kept.
        HostRun.run("trade-count", "key Y", "admin mode", "wait 20",
                "/summon villager -4 64 3 {VillagerData:{profession:\"farmer\"}}",
                "/summon villager 6 64 3 {VillagerData:{profession:\"librarian\"}}",
                "trade for 12 bread nova", "wait 100", "buy me mending from the librarian nova", "wait 100", "quit");
        String log = HostRun.log("trade-count");
        assertTrue(log.contains("AUTO-TRADE qty=12"), log);
        // The trailing \n proves the count ends at 1, where a bare "qty=1" would also match
        // "qty=12".
        assertTrue(log.contains("VILLAGER: Started search — profession='librarian' item='mending' AUTO-TRADE qty=1\n"), log);
    }

    @Test
    void whereDidYouSeeAnswersFromMemory() throws IOException {
        // A furnace, obsidian and sand are placed, followed by a long wait so the companion can
        // see them. Pumpkins and oak logs are never placed, so those questions must answer
        // "Haven't seen".
        String out = HostRun.run("memory", "key Y", "/setblock 4 64 -3 furnace", "/setblock -4 64 -3 obsidian", "/setblock 0 64 6 sand", "wait 320",
                "where did you see a furnace", "wait 20", "where did you see obsidian", "wait 20",
                "where are the pumpkins", "wait 20", "where did you see sand", "wait 20",
                "where did you see oak log", "wait 20", "quit");
        assertTrue(out.contains("[hud] I've seen furnace at"), out);
        assertTrue(out.contains("[hud] 4, 64, -3 (7 blocks"), out);
        assertTrue(out.contains("[hud] I've seen obsidian"), out);
        assertTrue(out.contains("[hud] Haven't seen pumpkin"), out);
        assertTrue(out.contains("[hud] I've seen sand at"), out);
        assertTrue(out.contains("[hud] Haven't seen oak log"), out);
    }

    /** The local quick answers cover set questions only; anything else is left (null) for the model. */
    @Test
    void quickAnswersCoverSetQuestionsOnly() {
        assertTrue(GameKnowledge.getQuickAnswer("How do I tame a wolf").startsWith("Give bones"));
        assertTrue(GameKnowledge.getQuickAnswer("how do i make a torch").startsWith("4 sticks"));
        // Null means no local answer, so the question goes to the model.
        assertNull(GameKnowledge.getQuickAnswer("how do creepers spawn"));
    }

    /** The where-query names come from the keyword rules; filler words are stripped from the rest. */
    @Test
    void blockNamesOfWhereQueries() {
        assertEquals("furnace", CommandUtils.resolveBlockName("where did you see a furnace"));
        assertEquals("obsidian", CommandUtils.resolveBlockName("where did you see obsidian"));
        // The plural "pumpkins" comes back singular, and so does the name the memory answer
        // reports.
        assertEquals("pumpkin", CommandUtils.resolveBlockName("where are the pumpkins"));
        // This is not a where-question, yet the name is still found, so the rule is shared with
        // other commands.
        assertEquals("sand", CommandUtils.resolveBlockName("get me some sand"));
    }
}
