package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 27-36: mining and wood. */
class MiningWoodJobsTest {

    @Test
    void chopWoodRunsWoodChoppingAndFillsTheInventory() {
        String out = HostRun.run("chop-wood", "key Y", "chop wood", "wait 400", "key I", "quit");
        assertTrue(out.contains("[hud] Chopping that tree!"), out);
        assertTrue(out.contains("[sound] minecraft:block.wood.break"), out);
        assertTrue(out.matches("(?s).*\\[hud\\] +[2-9]x oak_log.*"), out);
    }
}
