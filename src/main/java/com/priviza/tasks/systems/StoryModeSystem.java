/*
 * Picks and shows a random one-line narration about the player's surroundings, at most once every
 * 6000 calls while story mode is on. Each call to tickStoryMode counts up a shared counter, and
 * only once it reaches 6000 does it read the world: dimension, height, time of day, rain, held
 * item, nearby class_1588 entities and two block scans around the player. An if-else chain then
 * chooses one fixed set of lines, a random line from it goes to HudMessageManager as a SPOKEN
 * message, and the same line is written to the debug log. setStoryModeActive and forceReset both
 * clear the counter, so each restart waits a full 6000 counted calls.
 */
package com.priviza.tasks.systems;

import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1588;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Story Mode System — AI narrates player adventures like a storybook.
 *
 * Usage: call setStoryModeActive() to toggle, tickStoryMode() periodically.
 */
public class StoryModeSystem {

    private final TaskExecutor tasks;
    private final NovaContext ctx;

    /**
     * Gates tickStoryMode: while false, calls return at once and do not advance the counter.
     */
    private boolean storyModeActive = false;
    /**
     * Counts the calls since the last narration or reset that passed the active and null checks;
     * it returns to 0 after every narration.
     */
    private int storyNarrationTick = 0;

    public StoryModeSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    public boolean isStoryModeActive() { return storyModeActive; }

    /**
     * Both turning on and turning off zero the counter, so after re-enabling, the first narration
     * comes on the 6000th counted call, not sooner.
     */
    public void setStoryModeActive(boolean active) {
        this.storyModeActive = active;
        storyNarrationTick = 0;
        NovaLogger.debugLog("STORY_MODE: " + (active ? "ACTIVATED" : "DEACTIVATED"));
    }

    public void tickStoryMode(class_310 mc) {
        // Calls made while inactive, or while either mc.field_1724 or mc.field_1687 is null,
        // return before the increment, so they do not count toward the 6000.
        if (!storyModeActive || mc.field_1724 == null || mc.field_1687 == null) return;

        storyNarrationTick++;

        // Every 6000 calls, narrate something about the player's adventure
        if (storyNarrationTick < 6000) return;
        // Resetting here means the next narration needs another 6000 counted calls. If
        // setStoryNarrationTick stored 5999 or more, the very next counted call reaches this
        // point.
        storyNarrationTick = 0;

        // Always narrate in story mode — there's always something happening in an adventure
        String dimension = mc.field_1687.method_27983().method_29177().method_12832();
        double playerY = mc.field_1724.method_23318();
        // The raw value is reduced modulo 24000. For example, 37000 gives 13000, which falls in
        // the night range of 13000 to 22999. A negative raw value leaves a negative remainder, so
        // isNight is false.
        long timeOfDay = mc.field_1687.method_8532() % 24000;
        boolean isNight = timeOfDay >= 13000 && timeOfDay < 23000;
        boolean isRaining = mc.field_1687.method_8419();
        class_1799 heldItem = mc.field_1724.method_6047();
        // An empty stack gives an empty name, so the later "sword" and "axe" substring tests are
        // false for it.
        String heldName = heldItem.method_7960() ? "" : heldItem.method_7909().toString().toLowerCase();
        // nearHostiles is true when at least one class_1588 entity lies in the player's box
        // expanded by 16; the predicate accepts every entity found.
        boolean nearHostiles = !mc.field_1687.method_8390(
            class_1588.class,
            mc.field_1724.method_5829().method_1014(16), e -> true).isEmpty();
        boolean nearWater = false;
        class_2338 playerPos = mc.field_1724.method_24515();
        // This scans a 7 by 7 area of columns around the player at the player's level and one
        // block below, at most 98 block reads. It stops at the first class_2246.field_10382 block
        // found.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (mc.field_1687.method_8320(playerPos.method_10069(dx, 0, dz)).method_26204() == class_2246.field_10382
                    || mc.field_1687.method_8320(playerPos.method_10069(dx, -1, dz)).method_26204() == class_2246.field_10382) {
                    nearWater = true; break;
                }
            }
            if (nearWater) break;
        }
        boolean holdingBuildBlock = !heldItem.method_7960() && heldItem.method_7909() instanceof class_1747;
        // Check for nearby diamond ores (within 4 blocks)
        class_2338 ppos = mc.field_1724.method_24515();
        boolean nearDiamonds = false;
        // This scans a 9 by 9 by 9 cube, up to 729 reads. The !nearDiamonds term in every loop
        // condition ends all three loops as soon as either class_2246.field_10442 or
        // class_2246.field_29029 is found.
        for (int ndx = -4; ndx <= 4 && !nearDiamonds; ndx++)
            for (int ndy = -4; ndy <= 4 && !nearDiamonds; ndy++)
                for (int ndz = -4; ndz <= 4 && !nearDiamonds; ndz++) {
                    class_2248 b = mc.field_1687.method_8320(ppos.method_10069(ndx, ndy, ndz)).method_26204();
                    if (b == class_2246.field_10442 || b == class_2246.field_29029) nearDiamonds = true;
                }

        String[] lines;

        // All the flags above are always computed, but only the first true branch is used, so
        // branch order sets the priority. The dimension checks beat everything, then nearDiamonds,
        // hostiles, depth, night, rain, water and held block, and the last branch is the fallback.
        if ("the_end".equals(dimension)) {
            lines = new String[]{
                "The void stretches endlessly below. One wrong step and all would be lost...",
                "The End... a place of silence, broken only by the hum of Endermen and the dragon's roar.",
                "Few have stood where the adventurer stands now. Fewer still have returned.",
                "The pale islands drift in an infinite void. Even the bravest feel small here.",
                "The End calls to those who dare. Will the adventurer answer... or retreat?"
            };
        } else if ("the_nether".equals(dimension)) {
            lines = new String[]{
                "The heat of the Nether burns with every step. This is no place for the faint of heart...",
                "Lava flows like rivers of fire. The air itself seems to scorch the lungs.",
                "Ghasts cry in the distance. In the Nether, even the sky wants you dead.",
                "The crimson landscape stretches on. Every shadow could hide a blaze or a wither skeleton.",
                "Through fire and brimstone, the adventurer presses forward. Fortune favors the bold."
            };
        } else if (nearDiamonds) {
            // Diamond ore nearby — the ultimate discovery moment
            lines = new String[]{
                "The glint of blue catches the eye — could this be the legendary diamond ore?",
                "Diamonds! The treasure every miner dreams of, hidden deep within the earth.",
                "A vein of diamonds sparkles in the stone. The adventurer's heart races with excitement!",
                "Blue gems, forged in the depths of the world. This find could change everything.",
            };
        } else if (nearHostiles && (heldName.contains("sword") || heldName.contains("axe"))) {
            // Near hostiles + holding a weapon — combat ready
            lines = new String[]{
                "The adventurer grips their blade tighter as danger lurks nearby...",
                "Steel meets the darkness. The monsters won't know what hit them.",
                "Weapon drawn, eyes sharp. The adventurer is ready for whatever comes next.",
                "The sound of hostile footsteps echoes through the dark. Battle is imminent.",
                "With weapon in hand, the hero stands defiant against the creatures of the night.",
            };
        } else if (nearHostiles) {
            // Near hostiles but no weapon — being careful
            lines = new String[]{
                "Something stirs in the shadows. The adventurer feels eyes watching from the dark...",
                "A chill runs down the spine. The monsters are close... too close.",
                "The growls grow louder. Perhaps a weapon would be wise right about now...",
                "Danger lurks nearby, but the adventurer presses on undeterred.",
            };
        } else if (playerY < 50) {
            // Reached only in a dimension other than the two named ones, with no diamond blocks
            // and no hostiles in range. A Y of 49.9 picks this set, while 50.0 falls through to
            // the night check.
            lines = new String[]{
                "Deep beneath the earth, the explorer searches for ancient treasures...",
                "The tunnels wind deeper into the mountain. What secrets lie below?",
                "Pickaxe strikes stone, echoing through caverns unseen. The underground holds its breath.",
                "Down here, the sun is just a memory. Only torchlight guides the way.",
                "Layer by layer, the earth gives up its riches to those patient enough to dig.",
                "You've been mining for a while — found anything good?",
                "This cave goes deep... stay alert.",
                "Watch your step down here. One wrong move and you could fall into lava.",
                "I can hear water dripping somewhere. Keep an eye out for caves."
            };
        } else if (isNight) {
            // With the 13000 to 22999 range, this wins over rain, so a rainy night still gets a
            // night line.
            lines = new String[]{
                "As darkness falls, the shadows grow longer and the monsters begin to stir...",
                "The moon rises over the landscape. Somewhere, a zombie groans.",
                "Night has come. The wise stay inside. The brave? They walk among the stars.",
                "The stars twinkle above, indifferent to the dangers that stalk the darkness below.",
                "Another night in this wild world. The adventurer has survived worse."
            };
        } else if (isRaining) {
            // Rain lines appear only by day, at Y of 50 or more, with no hostiles or diamond
            // blocks nearby.
            lines = new String[]{
                "Rain falls upon the land, turning dirt to mud and rivers to torrents...",
                "The sky weeps. Even the creepers seem to take shelter from the downpour.",
                "Through the rain, the adventurer marches on. A little water never stopped a hero.",
                "Puddles form where footsteps were. The world washes itself clean."
            };
        } else if (nearWater) {
            // The nearWater result is used only if no earlier branch matched, so being near it
            // while underground or at night never picks these lines.
            lines = new String[]{
                "The gentle sound of water offers a moment of peace in this wild world...",
                "Crystal clear water stretches before the adventurer. A moment of tranquility.",
                "The water shimmers in the light. Perhaps a fishing rod would serve well here.",
                "Rivers flow to the sea, carrying stories of mountains and valleys along the way."
            };
        } else if (holdingBuildBlock) {
            // Building mode — block in hand
            lines = new String[]{
                "Block by block, a vision takes shape. Every great structure starts with a single stone.",
                "The architect surveys their domain. Today, imagination becomes reality.",
                "Building blocks in hand, the adventurer shapes the world to their will.",
                "Rome wasn't built in a day — but this builder might just prove that wrong.",
                "Creation is the highest form of adventure. What will emerge from these blocks?",
                "Nice build! The roof looks great.",
                "Looking good! You've got a real eye for design.",
                "This is coming together nicely. Keep it up!",
                "I like where this is going. Very cozy.",
            };
        } else {
            // This is the fallback when no earlier condition held, so the chain always assigns a
            // non-empty array.
            lines = new String[]{
                "The sun shines upon a world of endless possibility. What adventure awaits today?",
                "Birds sing in the trees. It's a beautiful day for an adventure.",
                "The open fields stretch to the horizon. The adventurer's story is still being written.",
                "A gentle breeze carries the scent of wildflowers. The world is at peace... for now.",
                "Every step is a new chapter. Every horizon, a new beginning.",
                "Nice day out! What should we do?",
                "I wonder what's over that hill...",
                "We've been walking for a while. Want to set up camp?",
                "The world is so peaceful right now. I almost forgot about the creepers."
            };
        }

        // Every array has at least four entries, so nextInt(lines.length) returns a valid index
        // from 0 to length - 1. Each line is equally likely, and a repeat of the previous
        // narration is possible.
        String narration = lines[ThreadLocalRandom.current().nextInt(lines.length)];

        if (mc.field_1724 != null) {
            // The "[Narrator] " prefix goes only on the HUD message; the log entry quotes the bare
            // line.
            HudMessageManager.addHudMessage("[Narrator] " + narration, HudMessageManager.MessageType.SPOKEN);
            NovaLogger.debugLog("STORY_MODE: Narrated — \"" + narration + "\"");
        }
    }

    /** Reset all story mode state. */
    public void forceReset() {
        // This matches setStoryModeActive(false) except that it writes no debug log entry.
        storyModeActive = false;
        storyNarrationTick = 0;
    }

    /** Set narration tick counter. */
    public void setStoryNarrationTick(int tick) { this.storyNarrationTick = tick; }
}
