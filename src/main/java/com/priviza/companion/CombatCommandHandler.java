package com.priviza.companion;

import com.priviza.ai.StructureLocator;
import com.priviza.core.NovaLogger;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

/**
 * Handles combat commands: kill/attack/hunt a named, pointed-at or remembered mob, the crosshair
 * target ("mine that", "pick the flower"), the hostile-mob warning distance, and defending the
 * player from mobs that go for them. Fighting itself is done by the task executor's combat.
 */
public class CombatCommandHandler {

    private static final double SEARCH_RANGE = 48.0;
    private static final int WARN_COOLDOWN_TICKS = 400;   // one warning per 20 s
    private static final int DEFEND_COOLDOWN_TICKS = 100; // one "I've got you" per 5 s

    // The words after the combat verb: "kill the 3 zombies" gives "zombies".
    private static final Pattern KILL_PHRASE = Pattern.compile(
        "\\b(?:kill|attack|hunt|fight|slay|shoot|murder|destroy|hit)\\s+(?:all\\s+)?(?:of\\s+)?"
        + "(?:(?:the|those|these|a|an|some|every)\\s+)?(?:\\d+\\s+)?(.*)$");
    private static final Pattern PRONOUN = Pattern.compile("^(?:it|that|this|him|her|them|that one|this one|that thing|this thing)?$");
    private static final Pattern ANY_HOSTILE = Pattern.compile("^(?:everything|them all|all of them|mobs?|monsters?|hostiles?|enemies|anything)\\b.*");

    private final CommandHandlerContext ctx;
    private final TaskExecutor tasks;
    private final ContextTracker context;
    private final Function<String, String> resolveBlockName;
    private final Function<String, String> resolveFlowerName;

    private int mobWarnDistance = 10;
    private int warnCooldown = 0;
    private int defendCooldown = 0;

    public CombatCommandHandler(CommandHandlerContext ctx, ContextTracker context,
                                Function<String, String> resolveBlockName,
                                Function<String, String> resolveFlowerName) {
        this.ctx = ctx;
        this.tasks = ctx.tasks();
        this.context = context;
        this.resolveBlockName = resolveBlockName;
        this.resolveFlowerName = resolveFlowerName;
    }

    /** How close (blocks) a hostile must be to the player to be warned about or fought off. */
    public void setMobWarnDistance(int blocks) { this.mobWarnDistance = blocks; }

    /** Called every client tick. */
    public void tickCooldowns() {
        if (warnCooldown > 0) warnCooldown--;
        if (defendCooldown > 0) defendCooldown--;
    }

    // ==================== Kill / attack / hunt ====================

    /**
     * "kill the zombie", "hunt cows": fights every nearby mob of that type in turn.
     * "kill it" / "attack that": the mob under the crosshair only, else the last mob mentioned.
     * "attack" / "kill everything": the nearest hostile.
     */
    public void handleKillCommand(class_310 mc, String lower) {
        CompanionEntity companion = ctx.companion();
        if (companion == null || mc.field_1724 == null || mc.field_1687 == null) return;
        Matcher m = KILL_PHRASE.matcher(lower.trim());
        String phrase = m.find() ? m.group(1).trim() : "";

        class_1297 target = findNamedMob(mc, phrase);
        boolean singleOnly = false;
        if (target == null && PRONOUN.matcher(phrase).matches()) {
            if (mc.field_1765 instanceof class_3966 ehr && isFightable(ehr.method_17782(), mc)) {
                target = ehr.method_17782();
                singleOnly = true;
            } else if (context.getLastMentionedMob() != null) {
                target = findNamedMob(mc, context.getLastMentionedMob());
            }
        }
        if (target == null && (phrase.isEmpty() || ANY_HOSTILE.matcher(phrase).matches())) {
            target = nearestHostile(mc, SEARCH_RANGE, false);
        }
        if (target == null) {
            ctx.showSpeech(phrase.isEmpty() || PRONOUN.matcher(phrase).matches()
                ? "I don't see anything to fight! Look at it or tell me what to attack."
                : "I don't see any " + phrase + " nearby!", mc);
            ctx.debugLogChat("KILL: no target for '" + lower + "'");
            return;
        }
        engage(target, singleOnly);
        ctx.showSpeech("On it! Attacking the " + mobName(target).replace('_', ' ') + "!", mc);
    }

    private void engage(class_1297 target, boolean singleOnly) {
        context.saveContextMob(mobName(target));
        tasks.setKillTarget(target);
        // setKillTarget clears the single-target flag, so it is set afterwards.
        if (singleOnly) tasks.setSingleTargetOnly(true);
        ctx.debugLogChat("KILL: target=" + mobName(target) + " id=" + target.method_5628() + " singleOnly=" + singleOnly);
    }

    /** Nearest living mob near the player whose type name appears in the phrase (longest name wins). */
    private class_1297 findNamedMob(class_310 mc, String phrase) {
        if (phrase == null || phrase.isBlank()) return null;
        String text = " " + phrase.toLowerCase().replace("wolves", "wolf").replace("endermen", "enderman") + " ";
        class_243 playerPos = CompanionEntity.entityPos(mc.field_1724);
        class_1297 best = null;
        int bestLen = 0;
        double bestDist = Double.MAX_VALUE;
        for (class_1309 e : mc.field_1687.method_8390(class_1309.class,
                class_238.method_30048(playerPos, SEARCH_RANGE, SEARCH_RANGE / 2, SEARCH_RANGE), e -> isFightable(e, mc))) {
            String name = mobName(e).replace('_', ' ');
            if (!text.contains(" " + name)) continue;
            double d = CompanionEntity.entityPos(e).method_1022(playerPos);
            if (name.length() > bestLen || (name.length() == bestLen && d < bestDist)) {
                best = e;
                bestLen = name.length();
                bestDist = d;
            }
        }
        return best;
    }

    /** Nearest hostile within range of the player; with targetingPlayer, only one going for the player. */
    private class_1297 nearestHostile(class_310 mc, double range, boolean targetingPlayer) {
        class_243 playerPos = CompanionEntity.entityPos(mc.field_1724);
        class_1297 best = null;
        double bestDist = range;
        for (class_1588 e : mc.field_1687.method_8390(class_1588.class,
                class_238.method_30048(playerPos, range * 2, range * 2, range * 2), e -> isFightable(e, mc))) {
            if (targetingPlayer && e.method_5968() != mc.field_1724) continue;
            double d = CompanionEntity.entityPos(e).method_1022(playerPos);
            if (d <= bestDist) {
                best = e;
                bestDist = d;
            }
        }
        return best;
    }

    private static boolean isFightable(class_1297 e, class_310 mc) {
        return e instanceof class_1309 && e.method_5805() && !(e instanceof class_1657) && !(e instanceof CompanionEntity)
            && e != mc.field_1724;
    }

    private static String mobName(class_1297 e) {
        return e.method_5864().method_35050().toLowerCase();
    }

    // ==================== Crosshair target ====================

    /**
     * "mine that", "break this block", "pick the flower": mines the block under the crosshair; a
     * mob under the crosshair is attacked; with nothing there, looks for the named block nearby.
     */
    public void handleTargetCommand(String lower, class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_239 hit = mc.field_1765;
        if (hit instanceof class_3965 bhr && hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = bhr.method_17777();
            class_2680 state = mc.field_1687.method_8320(pos);
            if (!state.method_26215()) {
                String block = NovaWorldUtils.blockId(state);
                context.saveContext("mine", block, 1);
                tasks.mineSpecificBlock(pos);
                ctx.showSpeech("Got it! Getting that " + block.replace('_', ' ') + "!", mc);
                ctx.debugLogChat("TARGET: block " + block + " at " + pos.method_23854());
                return;
            }
        }
        if (hit instanceof class_3966 ehr && isFightable(ehr.method_17782(), mc)) {
            engage(ehr.method_17782(), true);
            ctx.showSpeech("On it! Attacking the " + mobName(ehr.method_17782()).replace('_', ' ') + "!", mc);
            return;
        }
        String block = resolveBlockName.apply(lower);
        if ("flower".equals(block)) block = resolveFlowerName.apply(lower);
        // resolveBlockName falls back to stone when no block is named ("mine that").
        if (block == null || (block.equals("stone") && !lower.contains("stone"))) {
            ctx.showSpeech("Look at the block you want and say 'mine that'!", mc);
            return;
        }
        context.saveContext("mine", block, 1);
        tasks.mineBlocksByName(block, 1);
        ctx.showSpeech("Looking for " + (block.equals("ANY_FLOWER") ? "a flower" : block.replace('_', ' ')) + " nearby!", mc);
        ctx.debugLogChat("TARGET: no crosshair block, mining '" + block + "' by name");
    }

    // ==================== Player defence ====================

    /**
     * Checked every second while the companion is neither mining nor fighting: a hostile going for
     * the player within the warning distance is fought off; one merely that close is warned about.
     */
    public void checkAndDefendPlayer(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null || ctx.companion() == null) return;
        class_1297 attacker = nearestHostile(mc, mobWarnDistance, true);
        if (attacker != null && !tasks.isPassiveMode()) {
            engage(attacker, true);
            if (defendCooldown == 0) {
                ctx.showSpeech("I've got you! Taking on the " + mobName(attacker).replace('_', ' ') + "!", mc);
                defendCooldown = DEFEND_COOLDOWN_TICKS;
            }
            NovaLogger.debugLog("DEFEND: engaging " + mobName(attacker) + " going for the player");
            return;
        }
        if (warnCooldown > 0) return;
        class_1297 near = attacker != null ? attacker : nearestHostile(mc, mobWarnDistance, false);
        if (near == null) return;
        int dist = (int) CompanionEntity.entityPos(near).method_1022(CompanionEntity.entityPos(mc.field_1724));
        String dir = StructureLocator.getDirection(mc.field_1724.method_24515(), near.method_24515());
        HudMessageManager.addHudMessage("Watch out! " + mobName(near).replace('_', ' ') + " " + dist + " blocks " + dir + "!",
            HudMessageManager.MessageType.CRITICAL);
        warnCooldown = WARN_COOLDOWN_TICKS;
    }
}
