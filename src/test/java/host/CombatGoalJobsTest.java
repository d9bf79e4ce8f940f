/*
 * Each test scripts the host through HostRun.run, then mostly searches the run's debug log for
 * router, combat state machine, goal, context and speech lines; a few also check the printed HUD.
 * Speech checks go through said(), which matches on a line's start. The last test calls
 * GameKnowledge.decomposeGoal directly and needs no host.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviza.ai.GameKnowledge;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Combat, food, sleep, goals, missions, status and queue, chained commands and context. */
class CombatGoalJobsTest {

    /** Nova's debug log of a host run: the router's choices and every spoken line in full. */
    private static boolean said(String log, String speech) {
        // Only the opening quote is matched, so a sentence's start also matches a longer spoken
        // line.
        return log.contains("SPEECH_OUT: \"" + speech);
    }

    @Test
    void killTheZombieDrivesTheCombatStateMachineUntilNoneIsLeft() throws IOException {
        // The first kill order has two zombies to fight. The second comes when none is left, and a
        // third zombie summoned after that tests Nova's own defence.
        String out = HostRun.run("kill-zombie", "key Y", "wait 40", "/give @p iron_sword", "take this",
                "/summon zombie 4 64 4", "/summon zombie 5 64 3", "kill the zombie", "wait 200",
                "kill the zombie", "/summon zombie 3 64 -3", "wait 60", "quit");
        String log = HostRun.log("kill-zombie");
        assertTrue(out.contains("[hud] On it! Attacking the"), out);
        // The kill order reaches CombatSystem's state machine, which fights both zombies in turn.
        int order = log.indexOf("COMBAT: setKillTarget type=zombie");
        // lastIndexOf searches back from the setKillTarget line, so an engage line must sit
        // between the player's kill message and that order line.
        assertTrue(order > 0 && log.lastIndexOf("CSM: Engaging zombie", order) > log.indexOf("msg=\"kill the zombie\""), log);
        assertTrue(log.contains("CSM: New target acquired — zombie"), log);
        // This is the answer to the second kill order, given when no zombie is left.
        assertTrue(said(log, "I don't see any zombie nearby!"), log);
        // Once the order is done Nova defends the player again on her own.
        assertTrue(log.contains("AUTO_COMBAT_FOLLOW: zombie"), log);
    }

    @Test
    void huntFightsTheNamedAnimalAndStopEndsTheFightForGood() throws IOException {
        // Three cows are summoned and a hunt for 3 starts. It is stopped 10 ticks later, and after
        // "protect me" Nova waits 100 ticks near the cows.
        HostRun.run("hunt-cows", "key Y", "wait 40", "/summon cow 6 64 6", "/summon cow 7 64 5",
                "/summon cow 5 64 7", "hunt 3 cows", "wait 10", "stop", "wait 20", "protect me", "wait 100", "quit");
        String log = HostRun.log("hunt-cows");
        assertTrue(log.contains("KILL: target=cow"), log);
        assertTrue(said(log, "On it! Attacking the cow!"), log);
        assertTrue(log.contains("CSM: Force exited combat"), log);
        assertTrue(said(log, "I'll keep you safe!"), log);
        // Nothing logged after "protect me" mentions the cows, so stop ended the hunt for good.
        assertFalse(log.substring(log.indexOf("msg=\"protect me\"")).contains(" on cow"), log);
    }

    @Test
    void guardPatrolAndPassiveModeAnswerAndGateTheKillOrder() throws IOException {
        // Passive mode is turned on before the zombie is summoned, so the kill order is refused
        // until "fight back".
        HostRun.run("guard-passive", "key Y", "watch my back", "wait 20", "patrol", "wait 20", "stop",
                "passive mode nova", "/summon zombie 4 64 -4", "kill the zombie", "fight back nova", "wait 20", "quit");
        String log = HostRun.log("guard-passive");
        assertTrue(log.contains("ROUTE: guardCmd — starting guard mode"), log);
        assertTrue(log.contains("ROUTE: patrolCmd — starting patrol guard mode"), log);
        assertTrue(said(log, "Passive mode on — I won't attack anything."), log);
        assertTrue(said(log, "I'm in passive mode — say 'fight back' first"), log);
        assertTrue(said(log, "Passive mode off — back to fighting!"), log);
    }

    @Test
    void throwNeedsTheItemAndWarnDistanceAndMeleeAreSet() throws IOException {
        // The first throw comes before Nova has snowballs. Then 8 are handed over and one is
        // thrown, "key I" prints her inventory, and one in-range and one out-of-range warn
        // distance are set.
        String out = HostRun.run("throw-tune", "key Y", "wait 40", "throw a snowball", "/give @p snowball 8",
                "take this", "throw a snowball", "wait 20", "key I", "warn me at 12 blocks nova",
                "warn me at 50 blocks nova", "/summon cow 0.5 64 6", "kill the cow", "use sword nova", "quit");
        String log = HostRun.log("throw-tune");
        assertTrue(said(log, "I don't have any snowball to throw!"), log);
        assertTrue(out.contains("[hud] Catch this!"), out);
        // 8 snowballs given and 1 thrown leaves 7.
        assertTrue(out.contains("[hud]     7x snowball"), out);
        assertTrue(said(log, "Got it! I'll warn you when mobs are within 12 blocks."), log);
        // 50 lies outside the 3 to 30 range, so it is refused.
        assertTrue(said(log, "I can warn between 3 and 30 blocks."), log);
        assertTrue(said(log, "Switching to sword! Charging in!"), log);
    }

    @Test
    void aHostileInsideTheWarnDistanceIsWarnedAbout() throws IOException {
        // The zombie stays in a pit about 8 blocks off, inside the default warning distance of 10.
        String out = HostRun.run("warn-near", "key Y", "wait 40", "passive mode nova", "/fill 0 62 8 0 63 8 air",
                "/summon zombie 0.5 62 8.5", "wait 60", "quit");
        assertTrue(out.contains("[hud] Watch out! zombie"), out);
    }

    @Test
    void anEquippedShieldIsRaisedAgainstASkeleton() throws IOException {
        // The shield goes to Nova before the sword, and the skeleton is placed 10 blocks off.
        HostRun.run("shield-block", "key Y", "wait 40", "/give @p shield", "take this", "/give @p iron_sword",
                "take this", "wait 20", "/summon skeleton 0.5 64 10", "kill the skeleton", "wait 200", "quit");
        String log = HostRun.log("shield-block");
        // The state machine moves from approaching straight to blocking against the skeleton's
        // shots.
        assertTrue(log.contains("CSM: APPROACH -> BLOCK"), log);
    }

    @Test
    void foodIsHuntedSharedFromTheFoodSlotAndItsModeSet() throws IOException {
        // "eat" comes while Nova is full. "get me some food" comes with no food on her, next to a
        // pig. Then 6 bread are handed over and asked for twice.
        HostRun.run("food", "key Y", "wait 40", "eat", "/summon pig 6 64 4", "get me some food",
                "wait 300", "/give @p bread 6", "take this", "give me food", "give me food",
                "food mode rp", "quit");
        String log = HostRun.log("food");
        assertTrue(said(log, "I'm completely full! (20/20)"), log);
        assertTrue(said(log, "No food on me! Let me hunt something for you!"), log);
        assertTrue(log.contains("HUNT: Hunting pig for the player"), log);
        assertTrue(log.contains("HUNGER: Hunt target down, collecting drops"), log);
        assertTrue(said(log, "Here, eat this!"), log);
        // 6 bread minus 1 for each of the two requests leaves 4 in her equipment.
        assertTrue(log.contains("INV_SNAPSHOT(give_keyword=bread): gave 1 items | EQUIP[breadx4]"), log);
        assertTrue(said(log, "RP food mode!"), log);
    }

    @Test
    void sleepWaitsForNightAndABed() throws IOException {
        // The first sleep request comes in daytime. The second comes at night with no bed, wool or
        // planks. A bed is then placed at 3 64 3.
        HostRun.run("sleep", "key Y", "go to sleep", "/time set 14000", "go to sleep", "/setblock 3 64 3 red_bed",
                "take a nap", "wait 20", "quit");
        String log = HostRun.log("sleep");
        assertTrue(log.contains("NOVA_SLEEP: commandSleep refused — daytime"), log);
        assertTrue(log.contains("NOVA_SLEEP: commandSleep — no bed available (wool=0 planks=0)"), log);
        assertTrue(log.contains("NOVA_SLEEP: commandSleep success at 3, 64, 3"), log);
    }

    @Test
    void questStartsReportsSkipsAndIsGivenUp() throws IOException {
        String out = HostRun.run("quest", "key Y", "beat the wither", "check quest", "skip step",
                "give up on the goal", "quit");
        String log = HostRun.log("quest");
        // This goal has 9 steps, which the last test confirms from GameKnowledge.
        assertTrue(log.contains("GOAL: Started 'Beat the Wither' with 9 steps"), log);
        assertTrue(said(log, "Beat the Wither — 0% complete (0/9 steps)"), log);
        assertTrue(out.contains("[hud] Beat the Wither — 0..."), out);
        assertTrue(log.contains("GOAL: Skipping step 1: Gather 4 Soul Sand"), log);
        // One skip moves the goal past step 1, so it is given up at step 2 of 9.
        assertTrue(log.contains("GOAL: Stopped 'Beat the Wither' at step 2/9"), log);
    }

    @Test
    void dragonStepsAreDoneOnlyByTheirOwnItems() throws IOException {
        // Diamonds and eyes of ender are handed over before the goal starts, so those steps count
        // as done. The waits between skips give each step time to begin.
        HostRun.run("quest-items", "key Y", "wait 20", "/give @p diamond 7", "take this", "/give @p ender_eye 12",
                "take this", "beat the ender dragon", "skip step", "skip step", "skip step", "skip step", "skip step",
                "wait 80", "skip step", "skip step", "skip step", "skip step", "skip step", "wait 80", "skip step",
                "wait 80", "skip step", "wait 80", "skip step", "wait 80", "quit");
        String log = HostRun.log("quest-items");
        assertTrue(log.contains("GOAL: Step 6 already done: Find diamonds"), log);
        assertTrue(log.contains("GOAL_STEP: Hunting blazes — combat enabled"), log);
        assertTrue(log.contains("GOAL: Step 14 already done: Craft Eyes of Ender"), log);
        assertTrue(log.contains("GOAL_STEP: Waiting for player to throw Eye of Ender"), log);
    }

    @Test
    void knownGoalGetsTheLocalPlanWhichStartsAndIsScrapped() throws IOException {
        // Planks are crafted first so a craft comes before the mission. Then the elytra goal is
        // set, started, recalled, scrapped and recalled again.
        String out = HostRun.run("mission-local", "key Y", "/give @p oak_log 2", "take this",
                "craft 4 oak planks", "our goal is to get elytra",
                "start", "remind me", "scrap that", "remind me", "quit");
        String log = HostRun.log("mission-local");
        assertTrue(log.contains("GOAL_PLAN: Set 'to get elytra' as active mission with 8 steps (local knowledge)"), log);
        assertTrue(out.contains("[hud] PREREQUISITE: Beat"), out);
        assertTrue(said(log, "Starting mission: to get elytra! Step 1: PREREQUISITE"), log);
        assertTrue(said(log, "Okay, scrapping the mission: to get elytra"), log);
        // After scrapping, the second "remind me" finds no mission.
        assertTrue(said(log, "No active mission."), log);
    }

    @Test
    void unknownGoalIsPlannedByTheModelThroughAIBrain() throws IOException {
        // "our goal is to get elytra" has a local plan; only a goal without one goes to requestMissionPlan.
        String out = HostRun.run("mission-ai", "key Y", "our goal is to tame a horse", "wait 40", "quit");
        String log = HostRun.log("mission-ai");
        assertTrue(said(log, "New mission: to tame horse! Let me figure out what we need..."), log);
        // The mission plan is the run's first model request.
        assertTrue(log.contains("AI: request #1 (mission"), log);
        assertTrue(log.contains("MISSION: GPT plan for 'to tame horse': [Check our 0 kinds of items"), log);
        assertTrue(out.contains("[hud] Check our 0 kinds of"), out);
    }

    @Test
    void statusShowsTheTaskAndMemoryIsClearedOrRepeated() throws IOException {
        // "status" comes before any task. After crafting, the queue is shown, continued and
        // cleared.
        String out = HostRun.run("status-queue", "key Y", "status", "/give @p oak_log 4", "take this",
                "craft 4 oak planks", "wait 40", "show queue nova", "continue", "wait 40", "clear queue nova", "quit");
        String log = HostRun.log("status-queue");
        assertTrue(out.contains("[hud] Mode: Following"), out);
        assertTrue(out.contains("[hud] Last request: craft"), out);
        // The answer to "clear queue nova".
        assertTrue(said(log, "Memory cleared! Starting fresh."), log);
    }

    @Test
    void chainedAndDeferredCommandsRunAfterTheFirstTask() throws IOException {
        // Stone fills x 3 to 5, y 64 to 65 and z -3 to -1: 18 blocks, so 4 can be mined. A later
        // "when done" order must be deferred.
        String out = HostRun.run("chained", "key Y", "wait 40", "/fill 3 64 -3 5 65 -1 stone", "/give @p iron_pickaxe",
                "take this", "mine 4 stone and then give me the stone", "wait 150", "thats enough nova", "wait 200",
                "chop wood", "when done kill spiders", "quit");
        String log = HostRun.log("chained");
        assertTrue(out.contains("[hud] these in order: mine"), out);
        // The clause after "and then" is queued and runs once mining ends.
        assertTrue(log.contains("DEFERRED: Executing queued command: 'give me the stone'"), log);
        assertTrue(log.contains("INV_SNAPSHOT(give_keyword=stone): gave"), log);
        assertTrue(said(log, "Got it! I'll do that when I'm done."), log);
    }

    /** A chain whose last step is a lone word is planned as jobs; "store" is a chest deposit. */
    @Test
    void jobChainPlansEachClause() throws IOException {
        String out = HostRun.run("job-chain", "key Y", "wait 20", "chop wood then store", "wait 20", "quit");
        // "store" alone becomes a chest deposit, and "chop wood" becomes one tree.
        assertTrue(out.contains("[chat] Nova job plan: 1) chop 1 tree → 2) deposit in chest"), out);
    }

    /** A chain's mining clause mines the ore count it names, not every ore in reach. */
    @Test
    void jobChainMinesTheOreCountItNames() throws IOException {
        // A command waiting for later keeps the chain from being split into two commands.
        HostRun.run("job-chain-ore", "key Y", "wait 40", "/fill 3 60 -3 5 62 -1 iron_ore", "/give @p iron_pickaxe",
                "take this", "when done follow me", "chop wood then mine 2 iron ore", "wait 1500", "quit");
        String log = HostRun.log("job-chain-ore");
        // The slice starts at the first mining job's log line, so only that job's progress and
        // breaks are counted.
        String job = log.substring(log.indexOf("Job: mine 2 ores"));
        assertTrue(job.contains("targetBlocksMined=2/2"), job);
        // Splitting gives one more piece than there are break lines. The iron ore fill is 3 by 3
        // by 3, 27 blocks, so fewer than 27 breaks means the job did not clear every ore.
        assertTrue(job.split("broke iron_ore").length - 1 < 27, job);
    }

    @Test
    void followUpsRepeatTheLastKillOrCraft() throws IOException {
        // Two cows are summoned for "kill the cow" and "again", so "kill it" finds none left. Then
        // "more" follows a plank craft.
        HostRun.run("context", "key Y", "wait 40", "/give @p iron_sword", "take this", "/summon cow 5 64 3",
                "/summon cow 6 64 -3", "kill the cow", "wait 100", "again", "wait 100", "kill it",
                "/give @p oak_log 4", "take this", "craft 4 oak planks", "wait 60", "more", "quit");
        String log = HostRun.log("context");
        assertTrue(log.contains("CONTEXT: resolved 'again' -> 'kill cow'"), log);
        // This is the answer to "kill it", given after both cows are dead.
        assertTrue(said(log, "I don't see any cow nearby!"), log);
        assertTrue(log.contains("CONTEXT: 'more' -> 'craft 4 oak_planks'"), log);
    }

    @Test
    void missionGoalsWithAKnownPlanStayLocal() {
        // These two goals have local plans, with 8 and 9 steps.
        assertEquals(8, GameKnowledge.decomposeGoal("to get elytra").size());
        assertEquals(9, GameKnowledge.decomposeGoal("beat the wither").size());
        List<String> unknown = GameKnowledge.decomposeGoal("to tame horse");
        // A goal with no local plan yields one step, the no-plan sentence. That single step is
        // what sends it to the model.
        assertEquals(1, unknown.size());
        assertTrue(unknown.get(0).startsWith("I don't have a specific plan"), unknown.toString());
    }
}
