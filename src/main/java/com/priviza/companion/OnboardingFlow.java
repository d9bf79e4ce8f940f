package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.config.CompanionConfig;
import com.priviza.core.NovaLogger;
import com.priviza.render.HudMessageManager;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * First-steps coaching for a new player: one tip after the first command, one after the first
 * "follow", one after the first finished mining or chopping job. Each tip fires once, recorded
 * through {@link HintManager} in {@code CompanionConfig.shownHints}; {@link #reset()} lets them
 * fire again. Also shows the command list for "help".
 */
public final class OnboardingFlow {
    private OnboardingFlow() {}

    static final String FIRST_COMMAND = "onboard_first_command";
    static final String FIRST_FOLLOW  = "onboard_first_follow";
    static final String FIRST_MINE    = "onboard_first_mine";

    /** Topics the FAQ answers ("faq mining"), as SocialCommandHandler.handleFaqCommand matches them. */
    static final List<String> HELP_TOPICS = List.of(
        "companion", "rename", "skin", "gender", "voice", "chest", "mining", "crafting", "combat", "keys", "food");

    /** Called for every command the player gives (typed or spoken). */
    public static void onVoiceInput() {
        HintManager.tryFire(FIRST_COMMAND, () -> tip("I hear you! Try 'follow me' next, or say 'help' for everything I can do."));
    }

    /** Called when a follow command was routed. */
    public static void onFollowRouted() {
        HintManager.tryFire(FIRST_FOLLOW, () -> tip("I'll stick with you! Next, try 'mine 5 stone' or 'chop a tree'."));
    }

    /** Called when a mining or wood-chopping job finished with blocks collected. */
    public static void onMineComplete() {
        HintManager.tryFire(FIRST_MINE, () -> tip("Nice haul! Say 'what do we have' to see our stuff, or 'help' for more."));
    }

    /** Lets the onboarding tips fire again. */
    public static void reset() {
        CompanionConfig cfg = PriviZaClient.config;
        if (cfg == null || cfg.shownHints == null) return;
        boolean removed = cfg.shownHints.remove(FIRST_COMMAND);
        removed |= cfg.shownHints.remove(FIRST_FOLLOW);
        removed |= cfg.shownHints.remove(FIRST_MINE);
        if (removed) cfg.save();
        NovaLogger.debugLog("ONBOARDING: reset");
    }

    /** Lists the main commands and the help topics in chat. */
    public static void showHelpCommandList(class_310 mc) {
        String cName = PriviZaClient.config != null ? PriviZaClient.config.companionName : "Nova";
        List<String> lines = List.of(
            "\u00a7e=== " + cName + " commands ===",
            "\u00a7aMove:\u00a77 'follow me', 'stay', 'come here', 'go to 100 64 -20'",
            "\u00a7aGather:\u00a77 'mine 10 stone', 'chop a tree', 'strip mine', 'harvest', 'fish'",
            "\u00a7aCraft:\u00a77 'craft a pickaxe', 'smelt iron', 'what can I craft'",
            "\u00a7aBuild:\u00a77 'build a house', 'place a torch', 'flatten this area'",
            "\u00a7aFight:\u00a77 'kill the zombie', 'attack that', 'protect me', 'warn me at 10 blocks'",
            "\u00a7aChests:\u00a77 'store your stuff', 'organize', 'what do we have'",
            "\u00a7aOther:\u00a77 'status', 'eat', 'give me 5 torches', 'admin mode'",
            "\u00a7aHelp topics:\u00a77 " + String.join(", ", HELP_TOPICS) + " \u2014 say 'faq <topic>'");
        HudMessageManager.addHudMessage(cName + ": Here's what I can do \u2014 see chat!", HudMessageManager.MessageType.SPOKEN);
        if (mc != null && mc.field_1724 != null) {
            for (String line : lines) mc.field_1724.method_7353(class_2561.method_30163(line), false);
        }
        NovaLogger.debugLog("HELP: showed command list (" + lines.size() + " lines)");
    }

    private static void tip(String text) {
        String cName = PriviZaClient.config != null ? PriviZaClient.config.companionName : "Nova";
        HudMessageManager.addHudMessage(cName + ": " + text, HudMessageManager.MessageType.STATUS);
    }
}
