/*
 * Runs the shortest host script (summon, follow, inventory, quit) and checks a line for each step,
 * from the summon message to the dismissal on disconnect.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start: the host loads the mod from its manifest, and the first keys and chat reach Nova. */
class StartTest {

    @Test
    void summonFollowPeekAndQuit() {
        String out = HostRun.run("start", "key Y", "follow me", "wait 100", "key I", "quit");
        assertTrue(out.contains("[hud] Nova summoned!"), out);
        // The follow reply must come right after the chat echo, with at most one line between
        // them.
        assertTrue(out.matches("(?s).*\\[chat\\] <Player> follow me\\n(.*\\n)?\\[hud\\] (Coming!|On my way!|Right behind you!|Let's go!|Following!)\\n.*"), out);
        assertTrue(out.contains("[chat] === Nova's Inventory ==="), out);
        assertTrue(out.contains("Nova dismissed on disconnect"), out);
    }
}
