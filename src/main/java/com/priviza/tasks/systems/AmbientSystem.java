/*
 * Runs the companion's ambient awareness on the client. tickPeriodicAwareness is the scheduler:
 * given a global tick, it runs each check on its own cadence (every 5, 20, 40, 100, 200, 600,
 * 1200, 2400 or 6000 ticks), each inside its own try block, and returns whether any of them
 * failed. The checks read world, player and companion state, fill a shared EnvironmentContext, and
 * turn what they find into HUD or speech lines. Repeats are held back in three ways: cooldown
 * ticks, once-per-condition flags that re-arm when the condition clears, and "last type" strings
 * that stop the same kind of line appearing twice in a row. Outside the schedule, callers use the
 * public methods for player lists, a chat-based achievement fallback, the sleep command, and
 * playing or ejecting a jukebox disc through server commands.
 */
package com.priviza.tasks.systems;

import com.priviza.ai.AdventureManager;
import com.priviza.ai.BiomeCommentary;
import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.companion.CompanionManager;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.nms.fake.FakeServerPlayer;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.EnvironmentContext;
import com.priviza.tasks.TaskExecutor;
import com.priviza.util.BoundedHashMap;
import com.priviza.util.RateLimitedLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_2244;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;

import static com.priviza.core.NovaLogger.isDebugEnabled;
import static com.priviza.render.HudMessageManager.addHudMessage;

public class AmbientSystem implements Recoverable {

    private final TaskExecutor tasks;
    private final NovaContext ctx;

    private final BiomeCommentary biomeCommentary = new BiomeCommentary();

    /**
     * Slot numbers already warned about low durability. A slot leaves the set when it is empty,
     * climbs back to 10% or more, or is repaired, which re-arms its warning.
     */
    private final Set<Integer> repairWarnedSlots = new HashSet<>();
    /**
     * Kill counts already celebrated. Both the every-10 milestone in pickTimeBasedComment and the
     * 50/100 lines in tickAmbientComment use this set, so whichever path reaches 50 or 100 first
     * marks it and the other stays quiet.
     */
    private final Set<Integer> announcedMilestones = new HashSet<>();
    /**
     * Highest whole session hour announced so far. It starts at 0, so the first playtime message
     * comes at hour 1.
     */
    private int lastPlaytimeMilestoneHours = 0;
    private long lastTipCheckMs = 0;
    private boolean nightReminderGiven = false;

    /**
     * Set once the companion has tried to sleep this night, including the auto-sleep attempt that
     * gives up after three failures. It is cleared when the time of day drops below 12500.
     */
    private boolean novaSleptThisNight = false;
    /**
     * True while the companion is placed at a bed. While it is set, tickNovaBedSleep only checks
     * for waking up, and commandSleep answers that it is already resting.
     */
    private boolean novaIsResting = false;
    /**
     * Failed auto-sleep attempts this night. The third failure ends the retries and shows the
     * bed-material message.
     */
    private int sleepRetryCount = 0;

    /**
     * Shared cooldown stamp. It is written by tickMobWarning (400-tick gap), by the hostile-count
     * warning in tickEnvironmentAwareness (600-tick gap) and by the lava warning in
     * tickPeriodicAwareness (400-tick gap), so any one of them silences the others for a while.
     */
    private long lastMobWarningTick = 0;

    /**
     * Filled by scanEnvironment every 200 ticks. It is read by tickEnvironmentAwareness, by the
     * idle sky lines and by the ambient debug log, and handed out through getEnvironmentContext.
     */
    private final EnvironmentContext envContext = new EnvironmentContext();
    private long lastEnvSuggestionTick = 0;
    /**
     * Tag of the last environment suggestion. Each suggestion branch skips itself when its own tag
     * matches, so the same kind is never suggested twice in a row; the empty start value lets any
     * kind go first.
     */
    private String lastEnvSuggestionType = "";
    /**
     * Once-flags for the low-health and no-weapon warnings. Each is re-armed only when its
     * condition clearly ends: health above 10, or a weapon found.
     */
    private boolean envLowHpWarned = false;
    private boolean envNoWeaponWarned = false;
    private long lastEnvCreepWarnTick = 0;
    /**
     * Category of the last idle surroundings comment ("ore", "mob", "structure", "sky" or empty).
     * It is cleared whenever a call produces nothing.
     */
    private String lastIdleCommentType = "";

    /**
     * Maps a player name to the global tick of its last "nearby" announcement. Entries are pruned
     * every 2400 ticks once they are older than twice the configured cooldown.
     */
    private final Map<String, Long> nearbyPlayerAnnounced = new BoundedHashMap<>(20);
    private long lastLagCommentTick = 0;
    /**
     * lastTickTimeNanos and lastLagCheckTick are the wall-clock and tick stamps of the previous
     * lag sample; laggyTickCount rises on slow samples and falls on fast ones.
     */
    private long lastTickTimeNanos = 0;
    private long lastLagCheckTick = 0;
    private int laggyTickCount = 0;

    /**
     * Static, so every instance shares the reflected progress-map field found by
     * tickAdvancementCheck. It is volatile so a reset to null is seen by any thread that reads it;
     * a failed read resets it and forces a fresh search.
     */
    private static volatile Field cachedProgressField = null;

    /**
     * Uses half the configured lag threshold with a floor of 5: a threshold of 20 gives 10, and a
     * threshold of 6 gives max(5, 3) = 5. This reports lag earlier than the spoken lag message,
     * which needs the full threshold.
     */
    public boolean isServerLagging() {
        return laggyTickCount >= Math.max(5, TaskExecutor.gcfg().lagThresholdTicks / 2);
    }

    /**
     * Ids already seen, both scanned advancement ids and "chat_fallback:"-prefixed chat names. It
     * lets the scan and the chat path each announce an entry at most once while it stays in the
     * set.
     */
    private Set<String> announcedAdvancements = new HashSet<>();
    /**
     * False until the first advancement scan has run. Until then, completed advancements are
     * recorded silently and chat achievements are ignored, so progress that already exists on join
     * is not celebrated.
     */
    private boolean achievementFirstScanDone = false;
    private long lastAchievementAnnounceTime = 0;

    public boolean isAchievementFirstScanDone() { return achievementFirstScanDone; }
    public void setAchievementFirstScanDone(boolean done) { this.achievementFirstScanDone = done; }
    public long getLastAchievementAnnounceTime() { return lastAchievementAnnounceTime; }
    public void setLastAchievementAnnounceTime(long time) { this.lastAchievementAnnounceTime = time; }
    /**
     * Returns the field itself, not a copy, so callers read and change the same set this class
     * uses.
     */
    public Set<String> getAnnouncedAdvancements() { return announcedAdvancements; }

    /**
     * Fallback path for achievements seen in chat. It shares the seen-set, the first-scan gate and
     * the 10-second throttle with tickAdvancementCheck, so the two paths together produce at most
     * one celebration per 10 seconds.
     */
    public void onChatAchievement(String achievementName) {
        if (!achievementFirstScanDone) return;

        // The prefix keeps a chat name apart from a scanned advancement id even when the text is
        // the same.
        String key = "chat_fallback:" + achievementName;
        if (announcedAdvancements.contains(key)) return;

        // Past 200 entries, the first 100 in the set's iteration order are dropped. For a HashSet
        // that order is not insertion order, so any entry, chat or scanned, may go and could be
        // met again later as new.
        if (announcedAdvancements.size() > 200) {
            Iterator<String> it = announcedAdvancements.iterator();
            int toRemove = 100;
            while (it.hasNext() && toRemove-- > 0) { it.next(); it.remove(); }
        }
        announcedAdvancements.add(key);

        long now = System.currentTimeMillis();
        // The key is recorded before this throttle, so an achievement that lands inside the
        // 10-second window is never announced later.
        if (now - lastAchievementAnnounceTime < 10000) return;
        lastAchievementAnnounceTime = now;

        String[] celebrationLines = {
            "Nice! You got '" + achievementName + "'! Achievement unlocked!",
            "'" + achievementName + "'! Way to go!",
            "Ooh, '" + achievementName + "'! I'm proud of you!",
            "Achievement get: '" + achievementName + "'! You're crushing it!"
        };
        addHudMessage(celebrationLines[ThreadLocalRandom.current().nextInt(celebrationLines.length)], HudMessageManager.MessageType.SPOKEN);
        if (isDebugEnabled()) NovaLogger.debugLog("ACHIEVEMENT-CHAT-FALLBACK: Detected '" + achievementName + "' from chat message");
    }

    /**
     * Reunion state used by tickPlayerReunion: the last tick the player was within 20 blocks,
     * whether they have been marked away, and when the last greeting was shown.
     */
    private long lastPlayerNearbyTick = 0;
    private boolean playerWasAway = false;
    private long lastReunionGreetTick = 0;
    /**
     * playerHungryWarned and playerWasDead are edge flags. Each message fires once when the
     * condition begins, and the flag is cleared when the condition ends.
     */
    private boolean playerHungryWarned = false;
    private boolean playerWasDead = false;

    /**
     * Health at the previous 20-tick sample. The starting value of 20 means a player who enters
     * below that can trigger one damage reaction on the first sample.
     */
    private float lastKnownPlayerHp = 20.0f;
    private long lastPlayerDamageReaction = 0;
    /**
     * Weather state at the last accepted weather check. Rain and thunder messages fire only on a
     * change from these values.
     */
    private boolean lastTickRaining = false;
    private boolean lastTickThundering = false;
    private long lastWeatherCommentTick = 0;
    /**
     * Stops the midnight phantom warning from repeating within one night. It is re-armed once the
     * time of day is below 13000.
     */
    private boolean midnightWarned = false;
    /**
     * Activity comments need at least 6000 ticks between them and a top activity that differs from
     * the last one commented on.
     */
    private long lastActivityCommentTick = 0;
    private String lastActivityCommentType = "";

    public AmbientSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    /**
     * Recovering from an error leaves every field unchanged. Failures are handled per check
     * through tasks.handleTickError in tickPeriodicAwareness.
     */
    @Override
    public void recoverFromError() {
    }

    public EnvironmentContext getEnvironmentContext() { return envContext; }

    /**
     * Private accessors used by the lava check in tickPeriodicAwareness, which shares the
     * mob-warning cooldown.
     */
    private long getLastMobWarningTick() { return lastMobWarningTick; }
    private void setLastMobWarningTick(long tick) { lastMobWarningTick = tick; }

    /**
     * Besides blocking repeat sleep reminders, this flag stops tickEnvironmentAwareness from also
     * giving the no-weapon warning on the same night.
     */
    public boolean isNightReminderGiven() { return nightReminderGiven; }
    public void setNightReminderGiven(boolean given) { nightReminderGiven = given; }

    public boolean isNovaSleptThisNight() { return novaSleptThisNight; }
    public void setNovaSleptThisNight(boolean slept) { novaSleptThisNight = slept; }
    public boolean isNovaResting() { return novaIsResting; }
    public void setNovaResting(boolean resting) { novaIsResting = resting; }

    /**
     * Checks the companion's durable equipment every 200 ticks. Below 10% durability, admin mode
     * resets the damage to 0 and reports every repaired slot in one message; otherwise it warns
     * once per slot until that slot recovers.
     */
    public void tickAutoRepair(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1724 == null) return;

        String cName = PriviZaClient.cfg().companionName;
        boolean isAdmin = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        CompanionInventory inventory = ctx.getInventory();

        // Equipment slots that carry durability: tools first, then armor
        int[] durabilitySlots = {0, 4, 5, 6, 7, 11, 12, 13, 14};
        // slotNames[i] is the spoken name for durabilitySlots[i], so the two arrays must keep the
        // same length and order.
        String[] slotNames = {"sword", "pickaxe", "shovel", "axe", "hoe", "helmet", "chestplate", "leggings", "boots"};

        List<String> repairedItems = new ArrayList<>();
        for (int i = 0; i < durabilitySlots.length; i++) {
            int slot = durabilitySlots[i];
            class_1799 item = inventory.getEquipped(slot);
            // Skips empty stacks and items whose maxDmg is 0 or less. This also guards the
            // division at the percentage step.
            if (item.method_7960() || item.method_7936() <= 0) {
                repairWarnedSlots.remove(slot);
                continue;
            }
            int maxDmg = item.method_7936();
            int curDmg = item.method_7919();
            int remaining = maxDmg - curDmg;
            // Example: maxDmg 250 and curDmg 230 leave 20, so pct is 0.08. That is below 0.10, so
            // the slot is handled and the warning reads "8% left".
            double pct = (double) remaining / maxDmg;
            if (pct >= 0.10) {
                repairWarnedSlots.remove(slot);
                continue;
            }

            String itemName = item.method_7909().toString().replace("_", " ");
            if (isDebugEnabled()) NovaLogger.debugLog("AUTO_REPAIR: " + itemName + " at " + (int)(pct*100) + "% durability (slot " + slot + ")");
            // Admin mode sets the item's damage back to 0, clears the slot's warned state and
            // collects the name for one combined message.
            if (isAdmin) {
                item.method_7974(0);
                repairedItems.add(slotNames[i]);
                repairWarnedSlots.remove(slot);
                if (isDebugEnabled()) NovaLogger.debugLog("AUTO_REPAIR: Repaired " + itemName + " (admin mode, reset damage to 0)");
            } else {
                // The slot is added to the set before speaking, so the next 200-tick pass stays
                // quiet until the slot is emptied or back at 10% or more.
                if (!repairWarnedSlots.contains(slot)) {
                    repairWarnedSlots.add(slot);
                    String friendlyName = slotNames[i];
                    String warning = "My " + friendlyName + " is about to break! (" + (int)(pct*100) + "% left)";
                    addHudMessage(warning, HudMessageManager.MessageType.SPOKEN);
                    if (isDebugEnabled()) NovaLogger.debugLog("AUTO_REPAIR: Warned player about " + friendlyName + " (" + (int)(pct*100) + "%)");
                }
            }
        }

        if (!repairedItems.isEmpty() && client.field_1724 != null) {
            String repaired = String.join(", ", repairedItems);
            addHudMessage("Auto-repaired my " + repaired + "!", HudMessageManager.MessageType.SPOKEN);
        }
    }

    /**
     * Gives at most one bed reminder per night, inside the 13000–23000 window of the day cycle. It
     * skips the reminder when the player is below Y 50, is already in the state tickNovaBedSleep
     * treats as sleeping, or is in a dimension whose path contains "nether" or "the_end".
     */
    public void tickNightReminder(net.minecraft.class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Reduces the world time to a position in a 24000-tick cycle; every window below is
        // measured on this scale.
        long timeOfDay = client.field_1687.method_8532() % 24000L;
        // Any time before 13000 re-arms the reminder for the coming night.
        if (timeOfDay < 13000L) {
            nightReminderGiven = false;
            return;
        }
        // After 23000 the method returns without re-arming, so a reminder given late in the night
        // cannot repeat until the next 13000-tick reset.
        if (timeOfDay > 23000L) return;
        if (nightReminderGiven) return;
        if (client.field_1724.method_24515().method_10264() < 50) return;
        if (client.field_1724.method_6113()) return;

        String dim = client.field_1687.method_27983().method_29177().method_12832();
        if (dim.contains("nether") || dim.contains("the_end")) return;

        String[] reminders = {
            "It's getting dark out! You should find a bed before the phantoms come!",
            "Night's falling — better find a bed soon, or the phantoms will find you!",
            "Getting dark! You should probably sleep before the phantoms show up!",
            "The sun's going down... phantoms come after 3 sleepless nights, you know!",
            "Hey, it's nighttime! Got a bed nearby? Phantoms are no joke!",
            "It's getting dark out. Wanna find a bed? Trust me, phantoms are annoying!",
            "Night's coming — got a bed? The phantoms won't wait forever!"
        };
        String reminder = reminders[ThreadLocalRandom.current().nextInt(reminders.length)];
        String name = PriviZaClient.cfg().companionName;
        addHudMessage(reminder, HudMessageManager.MessageType.AMBIENT);
        nightReminderGiven = true;
        if (isDebugEnabled()) NovaLogger.debugLog("NIGHT_REMINDER: Reminded player to sleep (time=" + timeOfDay + ", Y=" + client.field_1724.method_24515().method_10264() + ")");
    }

    /**
     * Warns about one hostile near the player at most every 400 ticks. The cooldown is checked
     * before the null checks, so the cheap test short-circuits most calls.
     */
    public void tickMobWarning(net.minecraft.class_310 client) {
        long globalTick = ctx.getGlobalTick();
        if (globalTick - lastMobWarningTick < 400) return;
        if (client.field_1724 == null || client.field_1687 == null) return;

        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        // The box reaches 12 blocks sideways and 8 vertically, but the distance and name filters
        // below narrow the result further.
        for (net.minecraft.class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(playerPos, 12.0, 8.0, 12.0),
                e -> e instanceof class_1588 && e.method_5805())) {
            String mobType = entity.method_5864().method_35050().toLowerCase();
            double dist = CompanionEntity.entityPos(entity).method_1022(playerPos);
            // Takes the first listed mob type within 10 blocks in the query's order, not the
            // nearest one. Any hostile whose type name matches none of the keywords is passed
            // over.
            if (dist < 10 && (mobType.contains("creeper") || mobType.contains("skeleton") || mobType.contains("witch") ||
                    mobType.contains("zombie") || mobType.contains("spider") || mobType.contains("enderman") ||
                    mobType.contains("drowned") || mobType.contains("pillager"))) {
                String name = PriviZaClient.cfg().companionName;
                String dir = StructureLocator.getDirection(client.field_1724.method_24515(), entity.method_24515());
                addHudMessage("Watch out! " + mobType + " " + (int) dist + " blocks " + dir + "!", HudMessageManager.MessageType.CRITICAL);
                lastMobWarningTick = globalTick;
                break;
            }
        }
    }

    /**
     * Fills envContext from a snapshot around the companion and the player. It records biome, time
     * and weather, hostiles within 16 blocks of the player, health and hunger, the weapon, food
     * and torch flags, and a sampled block grid around the companion. It finishes by stamping
     * scanTick, which envContext.isValid checks.
     */
    public void scanEnvironment(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null || client.field_1724 == null || companion == null) return;
        long globalTick = ctx.getGlobalTick();
        net.minecraft.class_2338 center = companion.method_24515();
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);

        try {
            // A failure in the biome lookup falls back to "unknown", so the rest of the scan still
            // runs.
            net.minecraft.class_6880<net.minecraft.class_1959> biomeEntry = client.field_1687.method_23753(center);
            envContext.biomeName = biomeEntry.method_40230()
                .map(key -> key.method_29177().method_12832().replace("_", " "))
                .orElse("unknown");
        } catch (Exception e) {
            envContext.biomeName = "unknown";
        }

        envContext.timeOfDay = client.field_1687.method_8532() % 24000L;
        // The night window is inclusive at both ends (13000 to 23000). Dusk covers 12000 to 12999,
        // so the two never overlap.
        envContext.isNight = envContext.timeOfDay >= 13000 && envContext.timeOfDay <= 23000;
        envContext.isDusk = envContext.timeOfDay >= 12000 && envContext.timeOfDay < 13000;
        envContext.dimension = client.field_1687.method_27983().method_29177().method_12832();
        envContext.isRaining = client.field_1687.method_8419();
        envContext.isThundering = client.field_1687.method_8546();

        // Hostile fields are reset before the query, so a failed query leaves "none found" rather
        // than old values. A distance of 999 means no hostile was seen.
        envContext.hostileCount = 0;
        envContext.nearestHostileType = null;
        envContext.nearestHostileDist = 999.0;
        envContext.nearestHostileDir = "";
        try {
            // Counts every living hostile in the box and keeps the type, distance and direction of
            // the closest one.
            java.util.List<class_1588> hostiles = client.field_1687.method_8390(
                class_1588.class,
                class_238.method_30048(playerPos, 16.0, 8.0, 16.0),
                e -> e.method_5805()
            );
            envContext.hostileCount = hostiles.size();
            for (class_1588 mob : hostiles) {
                double dist = CompanionEntity.entityPos(mob).method_1022(playerPos);
                if (dist < envContext.nearestHostileDist) {
                    envContext.nearestHostileDist = dist;
                    envContext.nearestHostileType = mob.method_5864().method_35050().toLowerCase();
                    envContext.nearestHostileDir = StructureLocator.getDirection(
                        client.field_1724.method_24515(), mob.method_24515());
                }
            }
        } catch (Exception e) {
            NovaLogger.debugLog("ENV_SCAN: Error scanning hostiles: " + e.getMessage());
        }

        // Health values are truncated to ints, so 6.9 counts as 6. That matters for the "6 or
        // less" check in tickEnvironmentAwareness.
        envContext.playerHealth = (int) client.field_1724.method_6032();
        envContext.playerMaxHealth = (int) client.field_1724.method_6063();
        envContext.playerHunger = client.field_1724.method_7344().method_7586();

        envContext.playerHasWeapon = false;
        envContext.playerHasFood = false;
        envContext.playerHasTorches = false;
        // Only the first nine slots of the player inventory are checked. Matching is by substring,
        // so any item id containing "axe", including "pickaxe", sets the weapon flag.
        for (int i = 0; i < 9; i++) {
            net.minecraft.class_1799 stack = client.field_1724.method_31548().method_5438(i);
            if (stack.method_7960()) continue;
            net.minecraft.class_1792 item = stack.method_7909();
            String itemId = net.minecraft.class_7923.field_41178.method_10221(item).method_12832();
            if (itemId.contains("sword") || itemId.contains("axe") || itemId.contains("mace") || itemId.contains("trident") || itemId.contains("bow")) {
                envContext.playerHasWeapon = true;
            }
            if (CompanionInventory.isFoodItem(itemId)) {
                envContext.playerHasFood = true;
            }
            if (itemId.contains("torch")) {
                envContext.playerHasTorches = true;
            }
        }
        // The flags also turn true if the companion carries a sword, an axe, food or torches. They
        // therefore mean "either of us has one", which keeps warnings away when the companion can
        // supply the item.
        CompanionInventory inv = ctx.getInventory();
        if (inv != null) {
            class_1799 nicheWeapon = inv.getBestTool("sword");
            if (!nicheWeapon.method_7960()) envContext.playerHasWeapon = true;
            class_1799 nicheAxe = inv.getBestTool("axe");
            if (!nicheAxe.method_7960()) envContext.playerHasWeapon = true;
            if (inv.hasFood()) envContext.playerHasFood = true;
            if (inv.countByKeyword("torch") > 0) envContext.playerHasTorches = true;
        }

        envContext.lavaNearby = false;
        envContext.waterNearby = false;
        envContext.exposedOres = false;
        envContext.bestOreNearby = null;
        envContext.villageNearby = false;
        envContext.structureNearby = false;
        int bestOrePriority = 0;
        // One mutable position is reused for all grid samples instead of building a new position
        // per block.
        net.minecraft.class_2338.class_2339 envScanMpos = new net.minecraft.class_2338.class_2339();
        int ecx = center.method_10263();
        int ecy = center.method_10264();
        int ecz = center.method_10260();
        try {
            // Samples every third block: x and z take 9 values from -12 to 12, and y takes 6
            // values (-8, -5, -2, 1, 4, 7), giving 486 lookups. A single ore or chest between
            // sample points is not seen.
            for (int x = -12; x <= 12; x += 3) {
                for (int y = -8; y <= 8; y += 3) {
                    for (int z = -12; z <= 12; z += 3) {
                        envScanMpos.method_10103(ecx + x, ecy + y, ecz + z);
                        class_2248 block = client.field_1687.method_8320(envScanMpos).method_26204();
                        String blockName = net.minecraft.class_7923.field_41175.method_10221(block).method_12832();
                        // The else-if order decides priority for each sampled block: lava, then
                        // water, then village blocks, then structure blocks, then ores.
                        if (blockName.contains("lava")) {
                            envContext.lavaNearby = true;
                        } else if (blockName.contains("water") || block == net.minecraft.class_2246.field_10382) {
                            envContext.waterNearby = true;
                        } else if (blockName.equals("bell") || blockName.equals("fletching_table") || blockName.equals("cartography_table")) {
                            envContext.villageNearby = true;
                        } else if (blockName.equals("chest") || blockName.equals("spawner") || blockName.equals("barrel")) {
                            envContext.structureNearby = true;
                        } else if (TaskExecutor.isOreBlock(block)) {
                            envContext.exposedOres = true;
                            int priority = getOrePriority(blockName);
                            // Only a strictly higher priority replaces the current best, so among
                            // equal ores the first one sampled wins.
                            if (priority > bestOrePriority) {
                                bestOrePriority = priority;
                                // Strips the block path down to a spoken ore name. For example,
                                // "deepslate_iron_ore" becomes "iron" and "ancient_debris" becomes
                                // "ancient debris".
                                envContext.bestOreNearby = blockName
                                    .replace("deepslate_", "")
                                    .replace("_ore", "")
                                    .replace("_", " ");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            NovaLogger.debugLog("ENV_SCAN: Error scanning blocks: " + e.getMessage());
        }

        // When no village block was sampled, any living class_1646 entity within 32 blocks of the
        // companion's box also marks a village.
        if (!envContext.villageNearby) {
            try {
                java.util.List<net.minecraft.class_1646> villagers = client.field_1687.method_8390(
                    net.minecraft.class_1646.class,
                    companion.method_5829().method_1014(32.0),
                    e -> e.method_5805()
                );
                if (!villagers.isEmpty()) envContext.villageNearby = true;
            } catch (Exception ignored) {}
        }

        // Stamped even when an inner step failed, because each inner step catches its own
        // exception.
        envContext.scanTick = globalTick;
        if (isDebugEnabled()) {
            NovaLogger.debugLog("ENV_SCAN: " + envContext.toContextString());
        }
    }

    /**
     * Ranks ore names by substring. The checks run in a fixed order, so a name that contained two
     * keywords would get the first match's value.
     */
    private static int getOrePriority(String blockName) {
        if (blockName.contains("diamond")) return 9;
        if (blockName.contains("ancient_debris")) return 8;
        if (blockName.contains("emerald")) return 7;
        if (blockName.contains("gold")) return 6;
        if (blockName.contains("lapis")) return 5;
        if (blockName.contains("redstone")) return 4;
        if (blockName.contains("iron")) return 3;
        if (blockName.contains("copper")) return 2;
        if (blockName.contains("coal")) return 1;
        return 0;
    }

    /**
     * Turns the latest scan into at most one line per call. Creeper, hostile-count, low-health and
     * no-weapon warnings come first, and each returns as soon as it fires. After them, only in
     * FOLLOWING or IDLE mode and no more than once per 1200 ticks, one suggestion is picked in a
     * fixed order.
     */
    public void tickEnvironmentAwareness(net.minecraft.class_310 client, CompanionEntity companion) {
        long globalTick = ctx.getGlobalTick();
        BehaviorMode mode = ctx.getMode();
        CompanionInventory inventory = ctx.getInventory();
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Does nothing until scanEnvironment has filled a context that isValid accepts for the
        // current tick.
        if (!envContext.isValid(globalTick)) return;
        String name = TaskExecutor.getCompanionName();
        boolean isPassive = (mode == BehaviorMode.FOLLOWING || mode == BehaviorMode.IDLE);

        // A creeper closer than 8 blocks gets a status line at most every 600 ticks. It runs in
        // every mode and returns at once, so no other warning follows in the same call.
        if (envContext.nearestHostileType != null &&
            envContext.nearestHostileType.contains("creeper") &&
            envContext.nearestHostileDist < 8.0 &&
            globalTick - lastEnvCreepWarnTick > 600) {
            lastEnvCreepWarnTick = globalTick;
            addHudMessage("Creeper! " + (int) envContext.nearestHostileDist + " blocks " + envContext.nearestHostileDir + "!",
                HudMessageManager.MessageType.STATUS);
            if (isDebugEnabled()) {
                NovaLogger.debugLog("ENV_WARN: Creeper proximity alert (" + (int) envContext.nearestHostileDist + "m " + envContext.nearestHostileDir + ")");
            }
            return;
        }

        // Three or more hostiles warn only in passive modes. The check uses the shared mob-warning
        // stamp, so tickMobWarning and the lava check can hold it back too.
        if (envContext.hostileCount >= 3 && globalTick - lastMobWarningTick > 600 && isPassive) {
            lastMobWarningTick = globalTick;
            String[] mobWarnLines = {
                "I see " + envContext.hostileCount + " hostiles nearby — stay sharp!",
                "Heads up, " + envContext.hostileCount + " mobs around us! Be careful!",
                "We've got company... " + envContext.hostileCount + " hostiles closing in!"
            };
            addHudMessage(mobWarnLines[ThreadLocalRandom.current().nextInt(mobWarnLines.length)], HudMessageManager.MessageType.SPOKEN);
            if (isDebugEnabled()) {
                NovaLogger.debugLog("ENV_WARN: Multiple hostiles warning (" + envContext.hostileCount + " mobs)");
            }
            return;
        }

        // Health of 6 or less warns once. If the companion has food, markFoodOffered is called
        // first so a later food request is tied to this offer.
        if (envContext.playerHealth <= 6 && !envLowHpWarned) {
            envLowHpWarned = true;
            if (inventory != null && inventory.hasFood()) {
                tasks.getFoodHungerSystem().markFoodOffered();
                String[] hpFoodLines = {
                    "You're hurt! Here, eat something!",
                    "You're almost dead — take this food, quick!",
                    "Your health is critical! Say 'give me food' and I'll hand it over!"
                };
                addHudMessage(hpFoodLines[ThreadLocalRandom.current().nextInt(hpFoodLines.length)], HudMessageManager.MessageType.SPOKEN);
                if (isDebugEnabled()) NovaLogger.debugLog("ENV_WARN: Low player HP warning with food offer (hp=" + envContext.playerHealth + ")");
            } else {
                String[] hpLines = {
                    "You're really hurt! Eat something quick!",
                    "Your health is dangerously low — find cover and heal!",
                    "You're almost dead! Eat or use a potion, NOW!"
                };
                addHudMessage(hpLines[ThreadLocalRandom.current().nextInt(hpLines.length)], HudMessageManager.MessageType.SPOKEN);
                if (isDebugEnabled()) NovaLogger.debugLog("ENV_WARN: Low player HP warning, no food to share (hp=" + envContext.playerHealth + ")");
            }
            return;
        }
        // Re-arms only above 10. A player hovering between 7 and 10 health is not warned again.
        if (envContext.playerHealth > 10) envLowHpWarned = false;

        // Only in the overworld, at night, in a passive mode, and only when no night reminder was
        // given this night.
        if (!envContext.playerHasWeapon && envContext.isNight && !envNoWeaponWarned && isPassive &&
            envContext.dimension.equals("overworld") && !isNightReminderGiven()) {
            envNoWeaponWarned = true;
            addHudMessage("No weapon at night — be careful!", HudMessageManager.MessageType.AMBIENT);
            NovaLogger.debugLog("ENV_WARN: No weapon at night warning");
            return;
        }
        if (envContext.playerHasWeapon) envNoWeaponWarned = false;

        // Suggestions below are left out while the companion is busy with any non-passive mode.
        if (!isPassive) return;

        // At most one suggestion per 1200 ticks, which is 60 seconds at the 20 ticks per second
        // the reunion code assumes.
        if (globalTick - lastEnvSuggestionTick < 1200L) return;

        String suggestion = null;
        String suggestionType = "";

        // Needs the player at Y 50 or above, the same surface test the night reminder uses.
        if (envContext.isDusk && client.field_1724.method_24515().method_10264() >= 50 &&
            !lastEnvSuggestionType.equals("dusk_prepare")) {
            String[] duskLines = {
                "Night's coming soon — might want to grab some torches and food!",
                "Sun's going down... got a weapon and food ready?",
                "It'll be dark soon. Want me to light the area up?"
            };
            suggestion = duskLines[ThreadLocalRandom.current().nextInt(duskLines.length)];
            suggestionType = "dusk_prepare";
        }

        if (suggestion == null && envContext.waterNearby && !lastEnvSuggestionType.equals("fishing")) {
            boolean hasFishingRod = false;
            // Unlike the weapon check, this scans every slot of the player inventory. It stops at
            // the first item id containing "fishing_rod".
            for (int i = 0; i < client.field_1724.method_31548().method_5439(); i++) {
                class_1799 s = client.field_1724.method_31548().method_5438(i);
                if (!s.method_7960() && net.minecraft.class_7923.field_41178.method_10221(s.method_7909()).method_12832().contains("fishing_rod")) {
                    hasFishingRod = true;
                    break;
                }
            }
            // Even with water and a rod, only about 30% of eligible calls suggest fishing.
            if (hasFishingRod && ThreadLocalRandom.current().nextDouble() < 0.3) {
                suggestion = "I see some water nearby — good spot for fishing if you're interested!";
                suggestionType = "fishing";
            }
        }

        if (suggestion == null && envContext.exposedOres && envContext.bestOreNearby != null &&
            !lastEnvSuggestionType.equals("ore_spotted")) {
            // Rebuilds a block-like name to reuse getOrePriority. For example, "iron" becomes
            // "iron_ore" (priority 3, passes), while "coal" becomes "coal_ore" (priority 1,
            // skipped). Only iron and better are offered.
            int priority = getOrePriority(envContext.bestOreNearby.replace(" ", "_") + "_ore");
            if (priority >= 3) {
                String[] oreLines = {
                    "I see some " + envContext.bestOreNearby + " nearby! Want me to mine it?",
                    "Hey, there's " + envContext.bestOreNearby + " around here. Say the word and I'll dig it up!",
                    "Spotted " + envContext.bestOreNearby + " ore! Should I grab it?"
                };
                suggestion = oreLines[ThreadLocalRandom.current().nextInt(oreLines.length)];
                suggestionType = "ore_spotted";
            }
        }

        if (suggestion == null && envContext.villageNearby && !lastEnvSuggestionType.equals("village") &&
            ThreadLocalRandom.current().nextDouble() < 0.4) {
            String[] villageLines = {
                "Looks like there's a village nearby! We could trade with the villagers.",
                "I see a village! Want to check it out?",
                "Village spotted! Great place to trade or find a bed."
            };
            suggestion = villageLines[ThreadLocalRandom.current().nextInt(villageLines.length)];
            suggestionType = "village";
        }

        // A biome tip is picked only 15% of the time and only for the six listed biome keywords.
        // Any other biome gives no suggestion here.
        if (suggestion == null && ThreadLocalRandom.current().nextDouble() < 0.15 &&
            !lastEnvSuggestionType.equals("biome_tip")) {
            String biome = envContext.biomeName.toLowerCase();
            if (biome.contains("cherry")) {
                suggestion = "Cherry grove! The cherry wood here is beautiful for building.";
                suggestionType = "biome_tip";
            } else if (biome.contains("mushroom")) {
                suggestion = "Mushroom island! No hostile mobs spawn here — completely safe!";
                suggestionType = "biome_tip";
            } else if (biome.contains("deep dark")) {
                suggestion = "Deep dark biome... watch out for the Warden. Stay quiet!";
                suggestionType = "biome_tip";
            } else if (biome.contains("lush cave")) {
                suggestion = "Lush caves! Lots of glow berries and azalea here.";
                suggestionType = "biome_tip";
            } else if (biome.contains("mangrove")) {
                suggestion = "Mangrove swamp! Great for mud bricks and unique wood.";
                suggestionType = "biome_tip";
            } else if (biome.contains("badlands")) {
                suggestion = "Badlands biome — lots of gold ore spawns here, even at surface level!";
                suggestionType = "biome_tip";
            }
        }

        // Hunger below 10 with no food on either side speaks only when this type was not the last
        // suggestion. The wording depends on whether the companion still has food, which is
        // possible because playerHasFood covers the hotbar and companion inventory.
        if (suggestion == null && envContext.playerHunger < 10 && !envContext.playerHasFood &&
            !lastEnvSuggestionType.equals("need_food")) {
            if (inventory.hasFood()) {
                suggestion = "You're getting hungry and I see no food in your hotbar. Want me to give you some?";
            } else {
                suggestion = "You're getting hungry and neither of us has food. We should hunt or find some!";
            }
            suggestionType = "need_food";
        }

        // The cooldown and last-type tag are updated only when a line is actually shown. A call
        // that finds nothing leaves the timer running from the previous suggestion.
        if (suggestion != null) {
            addHudMessage(suggestion, HudMessageManager.MessageType.SPOKEN);
            lastEnvSuggestionTick = globalTick;
            lastEnvSuggestionType = suggestionType;
            if (isDebugEnabled()) {
                NovaLogger.debugLog("ENV_SUGGEST: [" + suggestionType + "] " + suggestion);
            }
        }
    }

    /**
     * Picks at most one idle line per call; tickPeriodicAwareness calls it every 2400 ticks
     * outside combat. Each stage runs only while comment is still null: time-based lines, mode
     * lines, surroundings, generic idles, mining depth, kill milestones, weather quips, and
     * finally biome commentary.
     */
    public void tickAmbientComment(net.minecraft.class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        BehaviorMode mode = ctx.getMode();
        CompanionInventory inventory = ctx.getInventory();
        int hungerLevel = tasks.getFoodHungerSystem().getHungerLevel();
        int totalMobsKilled = tasks.getTotalMobsKilled();
        String name = PriviZaClient.cfg().companionName;

        long timeOfDay = client.field_1687.method_8532() % 24000L;
        int y = client.field_1724.method_24515().method_10264();
        // Counts as underground below Y 50, or when method_8311 fails for the player's position.
        boolean isUnderground = y < 50 || !client.field_1687.method_8311(client.field_1724.method_24515());
        // Any positive stuck counter counts as stuck here. Above 20 it also blocks the generic
        // idle lines further down.
        boolean isStuck = tasks.getMovementSystem().getStuckCounter() > 0;

        String comment = pickTimeBasedComment(timeOfDay, y, isUnderground, isStuck, inventory, hungerLevel, totalMobsKilled);

        // FOLLOWING gets no mode line, so while following only the general stages can speak.
        if (comment == null && mode != BehaviorMode.FOLLOWING) comment = pickModeSpecificComment(mode);
        if (comment == null && ThreadLocalRandom.current().nextDouble() < 0.5 && client.field_1687 != null) {
            comment = generateIdleSurroundingsComment(client);
        }

        boolean isBadlyStuck = tasks.getMovementSystem().getStuckCounter() > 20;
        if (comment == null && !isBadlyStuck && ThreadLocalRandom.current().nextDouble() < 0.35) {
            if (!isUnderground) {
                String[] surfaceIdles = { "I wonder what's in that cave over there...", "This is a nice spot. Maybe we should build here.", "I like it here. Feels like home." };
                String[] universalIdles = { "I love exploring with you!", "Have you tried saying 'what should I do next' for tips?",
                    "Need me to build something? Just say the word!",
                    "I can find structures too — try 'find me a village'!",
                    "You can ask me 'what do you see' if you want me to look around!",
                    "Want me to light this place up? Just say the word!" };
                // Joins the surface and universal lines into one array, so every line has the same
                // chance of being picked.
                String[] allIdles = new String[surfaceIdles.length + universalIdles.length];
                System.arraycopy(surfaceIdles, 0, allIdles, 0, surfaceIdles.length);
                System.arraycopy(universalIdles, 0, allIdles, surfaceIdles.length, universalIdles.length);
                comment = allIdles[ThreadLocalRandom.current().nextInt(allIdles.length)];
                // The village-finding hint is swapped for a plain line when the adventure manager
                // reports a recent completion at the current world tick.
                if (comment != null && comment.contains("find me a village")) {
                    AdventureManager adventureMgr = tasks.getAdventure();
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    long worldTick = (mc != null && mc.field_1687 != null) ? mc.field_1687.method_75260() : 0;
                    if (adventureMgr != null && adventureMgr.wasRecentlyCompleted(worldTick)) {
                        comment = "I love exploring with you!";
                    }
                }
            } else {
                String[] undergroundIdles = { "I love exploring with you!", "Have you tried saying 'what should I do next' for tips?",
                    "You can ask me 'what do you see' if you want me to look around!",
                    "Want me to light this place up? Just say the word!",
                    "It's dark down here... stay alert!", "I can hear mobs echoing somewhere nearby..." };
                comment = undergroundIdles[ThreadLocalRandom.current().nextInt(undergroundIdles.length)];
            }
        }

        // Mining depth hints: at or below Y -50 with 30% chance; otherwise between Y -49 and Y 10
        // with 20% chance.
        if (comment == null && mode == BehaviorMode.MINING && y <= -50 && ThreadLocalRandom.current().nextDouble() < 0.3) {
            comment = "We're at Y=" + y + " — deep diamond territory! Keep your eyes peeled.";
        } else if (comment == null && mode == BehaviorMode.MINING && y <= 10 && y > -50 && ThreadLocalRandom.current().nextDouble() < 0.2) {
            comment = "Watch for lava pools down here! Always have a water bucket ready.";
        }

        // Fixed 50 and 100 milestones. They share announcedMilestones with the every-10 milestone
        // in pickTimeBasedComment, so each count is celebrated once in total.
        if (comment == null && totalMobsKilled >= 50 && !announcedMilestones.contains(50)) {
            announcedMilestones.add(50);
            comment = "50 mobs defeated together! We make a great team!";
        } else if (comment == null && totalMobsKilled >= 100 && !announcedMilestones.contains(100)) {
            announcedMilestones.add(100);
            comment = "100 mobs down! We're unstoppable!";
        }

        // Weather quips only above ground. Clear skies outside the 0–11999 day window give no
        // quip.
        if (comment == null && !isUnderground && ThreadLocalRandom.current().nextDouble() < 0.45) {
            boolean isDay = (timeOfDay >= 0 && timeOfDay < 12000);
            boolean isRaining = client.field_1687.method_8419();
            if (isRaining && client.field_1687.method_8546()) {
                comment = "Thunder! We should get inside — lightning is dangerous!";
            } else if (isRaining) {
                String[] rainQuips = { "It's raining... crops will love this!", "Rain again. At least skeletons burn slower." };
                comment = rainQuips[ThreadLocalRandom.current().nextInt(rainQuips.length)];
            } else if (isDay) {
                String[] fairWeatherQuips = { "Nice weather for fishing!", "What a beautiful day to be outside!", "Perfect day to explore!", "Nice clouds today." };
                comment = fairWeatherQuips[ThreadLocalRandom.current().nextInt(fairWeatherQuips.length)];
            }
            if (comment != null && isDebugEnabled()) {
                NovaLogger.debugLog("AMBIENT_FILTER: \"" + comment + "\" guard=(underground=" + isUnderground + " rain=" + isRaining + " day=" + isDay + ")");
            }
        }

        // Biome commentary is the last resort; an exception there is logged and leaves the call
        // silent.
        if (comment == null && client.field_1687 != null && client.field_1724 != null) {
            try {
                String biomeComment = biomeCommentary.getComment(client.field_1687, client.field_1724.method_24515(), client.field_1687.method_75260());
                if (biomeComment != null) comment = biomeComment;
            } catch (Exception e) {
                NovaLogger.debugLog("AMBIENT: BiomeCommentary error: " + e.getMessage());
            }
        }

        // Uses the companion manager's speech display when one exists, and a plain spoken HUD line
        // otherwise.
        if (comment != null) {
            CompanionManager ambMgr = PriviZaClient.companionManager;
            if (ambMgr != null) {
                ambMgr.showSpeech(comment, client);
            } else {
                addHudMessage(comment, HudMessageManager.MessageType.SPOKEN);
            }
            if (isDebugEnabled()) {
                NovaLogger.debugLog("AMBIENT: " + comment);
                NovaLogger.debugLog("AMBIENT_FILTER: ctx=(time=" + timeOfDay + " rain=" + envContext.isRaining + " night=" + envContext.isNight + " underground=" + isUnderground + " y=" + y + ")");
            }
        }
    }

    /**
     * Chooses by the first window or condition that matches, in order. Inside the dawn window
     * above ground, nothing later is considered: a failed coin flip returns null instead of
     * falling through to depth, inventory, hunger or milestone lines.
     */
    private String pickTimeBasedComment(long timeOfDay, int y, boolean isUnderground, boolean isStuck,
                                         CompanionInventory inventory, int hungerLevel, int totalMobsKilled) {
        // Dawn spans 23000–23999 and 0–999, wrapping over the cycle's end.
        if ((timeOfDay >= 23000 || (timeOfDay >= 0 && timeOfDay < 1000)) && !isUnderground) {
            if (ThreadLocalRandom.current().nextDouble() < 0.5) {
                String[] dawnLines = envContext.isRaining
                    ? new String[] { "Good morning! New day, new adventures!", "Morning! The mobs are burning — love that sound.",
                        "A new day! What should we tackle first?", "Dawn already... time flies out here.", "Rainy morning... the crops will love this!" }
                    : new String[] { "Good morning! New day, new adventures!", "Beautiful sunrise!",
                        "Morning! The mobs are burning — love that sound.", "A new day! What should we tackle first?", "Dawn already... time flies out here.", "Rise and shine! I've been watching the stars all night." };
                return dawnLines[ThreadLocalRandom.current().nextInt(dawnLines.length)];
            }
            // Returning null here, instead of continuing, is what keeps the later conditions out
            // of the dawn window.
            return null;
        } else if (timeOfDay >= 1000 && timeOfDay < 6000 && ThreadLocalRandom.current().nextDouble() < 0.15 && !isUnderground && !isStuck) {
            if (!envContext.isRaining) {
                String[] dayLines = { "Nice day for building!", "Perfect weather for an adventure.", "The sun feels great. I love mornings like this.", "What a gorgeous day. Reminds me why I love the Overworld!" };
                return dayLines[ThreadLocalRandom.current().nextInt(dayLines.length)];
            }
            // Morning lines are not used in rain, and the method returns null instead of trying
            // later conditions.
            return null;
        } else if (timeOfDay >= 12000 && timeOfDay < 13000 && ThreadLocalRandom.current().nextDouble() < 0.5 && !isUnderground) {
            String[] duskLines = envContext.isRaining
                ? new String[] { "Getting dark... we should find shelter or sleep soon.", "Night's coming. Got torches ready?", "Better prepare for mobs.", "Getting dark and wet... not a great combo." }
                : new String[] { "Getting dark... we should find shelter or sleep soon.", "Sun's going down, should we head home?", "The sun is setting... we should find shelter soon.", "Night's coming. Got torches ready?", "Sunset already... better prepare for mobs.", "What a beautiful sunset!" };
            return duskLines[ThreadLocalRandom.current().nextInt(duskLines.length)];
        } else if (timeOfDay >= 13000 && timeOfDay < 14000 && ThreadLocalRandom.current().nextDouble() < 0.30) {
            String[] earlyNightLines = { "It's getting dark. Hostile mobs will start spawning!", "Stay alert, mobs spawn at night.",
                "I hear something moving out there...", "The darkness brings danger... stay close!" };
            return earlyNightLines[ThreadLocalRandom.current().nextInt(earlyNightLines.length)];
        } else if (timeOfDay >= 18000 && timeOfDay < 19000 && ThreadLocalRandom.current().nextDouble() < 0.30) {
            // The same midnight line that tickPeriodicAwareness gives as a critical warning,
            // offered here as ambient chatter 30% of the time.
            return "It's midnight. Phantoms might spawn if you haven't slept!";
        } else if (y < 0 && ThreadLocalRandom.current().nextDouble() < 0.30) {
            return "We're really deep underground. Watch out for lava!";
        } else if (y > 200 && ThreadLocalRandom.current().nextDouble() < 0.30) {
            return "Great view from up here!";
        } else if (inventory.getEmptySlotCount() <= 2 && ThreadLocalRandom.current().nextDouble() < 0.4) {
            return "My pockets are getting full. Want me to store some stuff?";
        } else if (hungerLevel <= 8 && ThreadLocalRandom.current().nextDouble() < 0.4) {
            return "I'm getting hungry... got any food?";
        } else if (totalMobsKilled > 0 && totalMobsKilled % 10 == 0 && !announcedMilestones.contains(totalMobsKilled)
                && ThreadLocalRandom.current().nextDouble() < 0.30) {
            // Every tenth kill count is celebrated at most once, and only if the coin flip passes
            // while that exact count is current. A count that moves on before a successful flip is
            // skipped.
            announcedMilestones.add(totalMobsKilled);
            return "We've taken down " + totalMobsKilled + " mobs together!";
        }
        return null;
    }

    /**
     * Mode-specific chatter. In MINING mode the mining system's flags choose harvest, chopping or
     * tunnel lines; BUILDING, FARMING and IDLE have their own lists, each gated by a coin flip.
     */
    private String pickModeSpecificComment(BehaviorMode mode) {
        java.util.concurrent.ThreadLocalRandom rng = java.util.concurrent.ThreadLocalRandom.current();
        if (mode == BehaviorMode.MINING && rng.nextDouble() < 0.5) {
            // Harvest lines win over chopping lines when both flags are set. With no mining
            // system, the plain tunnel lines are used.
            boolean isHarvesting = tasks.getMiningSystem() != null && (tasks.getMiningSystem().isSurfaceOnly() || tasks.getMiningSystem().isHarvestMode());
            boolean isChopping = tasks.getMiningSystem() != null && tasks.getMiningSystem().isMiningWood();
            if (isHarvesting) {
                String[] harvestLines = { "Almost got them all!", "These will regrow in no time!", "Nature's bounty!", "Efficient farming right here!", "Leaving the roots to grow back!" };
                return harvestLines[rng.nextInt(harvestLines.length)];
            } else if (isChopping) {
                String[] chopLines = { "Timber!", "Good wood right here!", "This tree's coming down nicely!", "Got plenty of logs now!", "Nothing like fresh lumber!" };
                return chopLines[rng.nextInt(chopLines.length)];
            } else {
                String[] miningLines = { "Getting closer to those ores!", "Watch your step down here.", "This tunnel is getting deep!", "I can hear lava dripping somewhere...",
                    "Diamonds could be right around the corner!", "Mining is oddly relaxing, don't you think?", "One more vein and we'll have plenty!" };
                return miningLines[rng.nextInt(miningLines.length)];
            }
        } else if (mode == BehaviorMode.BUILDING && rng.nextDouble() < 0.5) {
            String[] buildingLines = { "Coming together nicely!", "Almost done with this section.", "This is going to look amazing when it's done!",
                "I love building with you.", "Nice design choice! Very creative.", "We're making real progress here!" };
            return buildingLines[rng.nextInt(buildingLines.length)];
        } else if (mode == BehaviorMode.FARMING && rng.nextDouble() < 0.5) {
            String[] farmingLines = { "The crops are looking good!", "Nature's bounty!", "Nothing beats a good harvest.", "These plants are growing nicely!",
                "Farm life is peaceful... I like it.", "We'll have plenty of food at this rate!" };
            return farmingLines[rng.nextInt(farmingLines.length)];
        } else if (mode == BehaviorMode.IDLE && rng.nextDouble() < 0.4) {
            String[] idleLines = { "Just hanging out... let me know when you need me!", "I'm ready whenever you are!", "Taking a breather. What's the plan?",
                "I wonder what adventure awaits next...", "Standing by! Say the word and I'm on it." };
            return idleLines[rng.nextInt(idleLines.length)];
        }
        return null;
    }

    /**
     * Looks around the player for something to remark on. It tries ore (40%), a hostile (30%), a
     * chest or spawner (25%) and the sky (10%) in that order, skipping the category used last
     * time. The first hit is returned and its category recorded.
     */
    public String generateIdleSurroundingsComment(net.minecraft.class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return null;
        net.minecraft.class_2338 center = client.field_1724.method_24515();

        if (ThreadLocalRandom.current().nextDouble() < 0.40 && !lastIdleCommentType.equals("ore")) {
            net.minecraft.class_2338.class_2339 idleMpos = new net.minecraft.class_2338.class_2339();
            int icx = center.method_10263(), icy = center.method_10264(), icz = center.method_10260();
            // Samples every second block within 8 sideways and 4 vertically: 9 × 5 × 9 = 405
            // lookups. Each lookup has its own try, so one failed read does not end the scan.
            for (int x = -8; x <= 8; x += 2)
                for (int y = -4; y <= 4; y += 2)
                    for (int z = -8; z <= 8; z += 2)
                        try {
                            idleMpos.method_10103(icx + x, icy + y, icz + z);
                            class_2248 block = client.field_1687.method_8320(idleMpos).method_26204();
                            if (TaskExecutor.isOreBlock(block)) {
                                // Builds the spoken name from the block's string form by removing
                                // the surrounding "Block{minecraft:" and "}", the "deepslate_"
                                // prefix and underscores.
                                String name = block.toString().replace("Block{minecraft:", "").replace("}", "").replace("deepslate_", "").replace("_", " ");
                                lastIdleCommentType = "ore";
                                String[] templates = { "I see some %s over there!", "Ooh, is that %s? Should we grab it?",
                                    "There's %s nearby! Want me to mine it?", "I spotted some %s — just saying!", "Hey, %s! Not too far from here." };
                                return String.format(templates[ThreadLocalRandom.current().nextInt(templates.length)], name);
                            }
                        } catch (Exception ignored) {}
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.30 && !lastIdleCommentType.equals("mob")) {
            net.minecraft.class_238 mobBox = client.field_1724.method_5829().method_1014(16);
            java.util.List<class_1588> hostiles = client.field_1687.method_8390(class_1588.class, mobBox, e -> e.method_5805());
            if (!hostiles.isEmpty()) {
                // Names the first hostile in the list by its display name, not the closest one.
                String mobName = hostiles.get(0).method_5864().method_5897().getString();
                lastIdleCommentType = "mob";
                String[] templates = { "I see a %s over there... stay alert.", "There's a %s nearby. Want me to deal with it?",
                    "Careful, there's a %s lurking around.", "Psst... %s spotted. Should I attack?", "Eyes up — %s nearby." };
                return String.format(templates[ThreadLocalRandom.current().nextInt(templates.length)], mobName);
            }
        }
        // Samples every third block: x and z from -12 to 12, and y from -6 to 6, giving 9 × 5 × 9
        // = 405 positions. The two block constants checked first give chest lines; field_10260
        // gives the spawner line.
        if (ThreadLocalRandom.current().nextDouble() < 0.25 && !lastIdleCommentType.equals("structure")) {
            for (int x = -12; x <= 12; x += 3)
                for (int y = -6; y <= 6; y += 3)
                    for (int z = -12; z <= 12; z += 3)
                        try {
                            class_2248 block = client.field_1687.method_8320(center.method_10069(x, y, z)).method_26204();
                            if (block == net.minecraft.class_2246.field_10034 || block == net.minecraft.class_2246.field_10380) {
                                lastIdleCommentType = "structure";
                                String[] templates = { "There's a chest nearby — wonder what's inside?", "I see a chest! Want to check it out?", "Ooh, a chest! Could be treasure!" };
                                return templates[ThreadLocalRandom.current().nextInt(templates.length)];
                            } else if (block == net.minecraft.class_2246.field_10260) {
                                lastIdleCommentType = "structure"; return "I see a mob spawner nearby! Should we clear it out?";
                            }
                        } catch (Exception ignored) {}
        }
        if (ThreadLocalRandom.current().nextDouble() < 0.10 && !lastIdleCommentType.equals("sky")) {
            // The type is recorded before a line is chosen. A position between Y 0 and Y 100 at
            // dusk, or in rain, falls through, and the final reset then clears it again.
            lastIdleCommentType = "sky";
            int y = center.method_10264();
            boolean skyDay = envContext.timeOfDay >= 0 && envContext.timeOfDay < 12000;
            if (y > 100) { String[] highLines = { "The view up here is amazing!", "We're so high up! I can see for miles." }; return highLines[ThreadLocalRandom.current().nextInt(highLines.length)]; }
            else if (y < 0) { String[] deepLines = { "It's so quiet down here...", "Deep underground... gives me the creeps a little." }; return deepLines[ThreadLocalRandom.current().nextInt(deepLines.length)]; }
            else if (skyDay && !envContext.isRaining) { String[] skyLines = { "Nice clouds today.", "I like watching the sky.", "Look at that sky!" }; return skyLines[ThreadLocalRandom.current().nextInt(skyLines.length)]; }
            else if (envContext.isNight && !envContext.isRaining) { String[] nightSkyLines = { "The stars are beautiful tonight.", "Look at that moon!" }; return nightSkyLines[ThreadLocalRandom.current().nextInt(nightSkyLines.length)]; }
        }
        // An empty result clears the last type, so next time even the previous category may be
        // chosen again.
        lastIdleCommentType = ""; return null;
    }

    /**
     * Finds newly completed advancements by reading the client's advancement progress map through
     * reflection. It records every completed id, and after the first scan celebrates at most one
     * per 10 seconds. The first completed call, including one that failed inside the try, marks
     * the first scan as done; early returns for a missing handler, manager or map leave it
     * unmarked.
     */
    public void tickAdvancementCheck(net.minecraft.class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;

        Set<String> announcedAdvancements = this.announcedAdvancements;

        try {
            net.minecraft.class_634 handler = client.method_1562();
            if (handler == null) return;
            net.minecraft.class_632 advManager = handler.method_2869();
            if (advManager == null) return;

            net.minecraft.class_163 manager = advManager.method_53814();
            if (manager == null) return;

            // The progress map is not exposed, so it is located reflectively and the field cached
            Map<net.minecraft.class_8779, net.minecraft.class_167> progressMap = null;
            // Tries the cached field first. A read that throws clears the cache, so the search
            // below runs again.
            if (cachedProgressField != null) {
                try {
                    Object val = cachedProgressField.get(advManager);
                    if (val instanceof Map<?,?> cachedMap) {
                        progressMap = (Map<net.minecraft.class_8779, net.minecraft.class_167>) cachedMap;
                    }
                } catch (Exception e) {
                    cachedProgressField = null;
                    NovaLogger.debugLog("ADVANCEMENT: Cached field access failed — " + e.getMessage());
                }
            }
            if (progressMap == null) {
                // Takes the first declared Map field whose map is non-empty and whose first key is
                // a class_8779. An empty progress map therefore cannot be found, and the method
                // returns early through the debug path below.
                for (Field f : advManager.getClass().getDeclaredFields()) {
                    if (Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        Object val = f.get(advManager);
                        if (val instanceof Map<?,?> map && !map.isEmpty()) {
                            Object firstKey = map.keySet().iterator().next();
                            if (firstKey instanceof net.minecraft.class_8779) {
                                progressMap = (Map<net.minecraft.class_8779, net.minecraft.class_167>) val;
                                cachedProgressField = f;
                                break;
                            }
                        }
                    }
                }
            }

            if (progressMap == null) {
                if (isDebugEnabled()) {
                    NovaLogger.debugLog("ACHIEVEMENT: Reflection failed — could not find progress map field in " + advManager.getClass().getName());
                }
                return;
            }

            for (Map.Entry<net.minecraft.class_8779, net.minecraft.class_167> entry : progressMap.entrySet()) {
                net.minecraft.class_8779 advEntry = entry.getKey();
                net.minecraft.class_167 progress = entry.getValue();

                // Skips entries with null progress and those for which method_740() is false.
                if (progress == null || !progress.method_740()) continue;

                String advId = advEntry.comp_1919().toString();

                if (announcedAdvancements.contains(advId)) continue;
                // Past 5000 ids the whole set is cleared. Completed entries met afterwards count
                // as new again, and only the 10-second throttle limits how many of them are
                // celebrated.
                if (announcedAdvancements.size() > 5000) announcedAdvancements.clear();

                // Ids containing "recipe" are recorded but never celebrated.
                if (advId.contains("recipe")) {
                    announcedAdvancements.add(advId);
                    continue;
                }

                announcedAdvancements.add(advId);

                // Before the first scan is done, ids are only recorded, so existing progress is
                // loaded silently.
                if (!achievementFirstScanDone) continue;

                long now = System.currentTimeMillis();
                // The id is already recorded at this point, so an advancement that arrives inside
                // the 10-second window is never celebrated.
                if (now - lastAchievementAnnounceTime < 10000) continue;
                lastAchievementAnnounceTime = now;

                String displayName = null;
                net.minecraft.class_161 advValue = advEntry.comp_1920();
                // Uses the display title when one is present; otherwise the generic lines without
                // a name are used.
                if (advValue != null && advValue.comp_1913().isPresent()) {
                    displayName = advValue.comp_1913().get().method_811().getString();
                }

                String[] celebrationLines;
                if (displayName != null) {
                    celebrationLines = new String[] {
                        "Nice! You got '" + displayName + "'! Achievement unlocked!",
                        "'" + displayName + "'! Way to go!",
                        "Ooh, '" + displayName + "'! I'm proud of you!",
                        "Achievement get: '" + displayName + "'! You're crushing it!"
                    };
                } else {
                    celebrationLines = new String[] {
                        "Nice! Achievement unlocked!",
                        "Ooh, you got an advancement! Way to go!",
                        "Achievement get! You're doing great!",
                        "Another advancement in the bag! Nice work!"
                    };
                }
                addHudMessage(celebrationLines[ThreadLocalRandom.current().nextInt(celebrationLines.length)], HudMessageManager.MessageType.SPOKEN);
                if (isDebugEnabled()) NovaLogger.debugLog("ACHIEVEMENT: Player unlocked " + advId + (displayName != null ? " (" + displayName + ")" : ""));
            }

        } catch (Exception e) {
            // Failures are logged through the rate limiter so a repeating error does not flood the
            // log.
            if (RateLimitedLogger.shouldLog("advancement_check")) {
                NovaLogger.debugLog("ACHIEVEMENT: Scan failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }

        if (!achievementFirstScanDone) {
            achievementFirstScanDone = true;
            if (isDebugEnabled()) NovaLogger.debugLog("ACHIEVEMENT: First scan done — " + announcedAdvancements.size() + " existing achievements silently loaded");
        }
    }

    /**
     * Announces another player who comes within 20 blocks of the companion, at most one per call.
     * Each name has its own configured cooldown. The owner is recognised by name and the
     * companion's fake server player by UUID; both are skipped.
     */
    public void tickNearbyPlayerDetection(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null || client.field_1724 == null || companion == null) return;
        class_243 novaPos = CompanionEntity.entityPos(companion);
        String ownerName = client.field_1724.method_7334().name();
        long globalTick = ctx.getGlobalTick();
        UUID fakeUuid = getFakePlayerUuid();

        // The box is 20 sideways and 10 vertically and excludes the companion itself. The exact
        // distance check below also drops the box corners beyond 20 blocks.
        for (net.minecraft.class_1297 entity : client.field_1687.method_8333(
                companion,
                class_238.method_30048(novaPos, 20.0, 10.0, 20.0),
                e -> e instanceof net.minecraft.class_1657 && e.method_5805())) {
            String playerName = entity.method_5477().getString();
            if (playerName.equals(ownerName)) continue;
            if (fakeUuid != null && entity.method_5667().equals(fakeUuid)) continue;
            double dist = CompanionEntity.entityPos(entity).method_1022(novaPos);
            if (dist > 20.0) continue;
            Long lastAnnounce = nearbyPlayerAnnounced.get(playerName);
            // A name announced within the configured nearbyPlayerCooldown ticks is passed over, so
            // the loop can still announce a different player.
            if (lastAnnounce != null && globalTick - lastAnnounce < TaskExecutor.gcfg().nearbyPlayerCooldown) continue;

            nearbyPlayerAnnounced.put(playerName, globalTick);
            addHudMessage("Someone's here — " + playerName + " is nearby!", HudMessageManager.MessageType.SPOKEN);
            if (isDebugEnabled()) {
                NovaLogger.debugLog("MULTIPLAYER: Detected nearby player " + playerName + " at " + (int) dist + " blocks");
            }
            break;
        }

        // Runs only when the tick is a multiple of 2400. The scheduler calls this every 40 ticks
        // and 2400 is a multiple of 40, so pruning does happen. Entries older than twice the
        // cooldown are removed.
        if (globalTick % 2400L == 0) {
            if (!nearbyPlayerAnnounced.isEmpty()) {
                nearbyPlayerAnnounced.entrySet().removeIf(e -> globalTick - e.getValue() > TaskExecutor.gcfg().nearbyPlayerCooldown * 2L);
            }
        }
    }

    /**
     * Returns null when there is no manager or no fake player, in which case the UUID filters
     * above are skipped.
     */
    private UUID getFakePlayerUuid() {
        CompanionManager mgr = PriviZaClient.companionManager;
        if (mgr == null) return null;
        FakeServerPlayer fake = mgr.getFakeServerPlayer();
        return fake != null ? fake.method_5667() : null;
    }

    /**
     * Lists the names from the network handler's player list; entries with null or empty names are
     * left out. There are three outcomes: nothing readable, only the owner, or a count with all
     * names.
     */
    public void reportOnlinePlayers(net.minecraft.class_310 client) {
        if (client.field_1724 == null) return;
        String ownerName = client.field_1724.method_7334().name();

        java.util.List<String> players = new java.util.ArrayList<>();
        if (client.method_1562() != null) {
            client.method_1562().method_2880().forEach(entry -> {
                String name = entry.method_2966().name();
                if (name != null && !name.isEmpty()) players.add(name);
            });
        }

        if (players.isEmpty()) {
            addHudMessage("Hmm, I can't see the player list right now.", HudMessageManager.MessageType.SPOKEN);
        } else if (players.size() == 1 && players.get(0).equals(ownerName)) {
            addHudMessage("It's just you online right now!", HudMessageManager.MessageType.SPOKEN);
        } else {
            addHudMessage("There are " + players.size() + " players online: " + String.join(", ", players),
                    HudMessageManager.MessageType.SPOKEN);
        }

        if (isDebugEnabled()) {
            NovaLogger.debugLog("MULTIPLAYER: Player list requested — " + players.size() + " online: " + String.join(", ", players));
        }
    }

    /**
     * On-demand report of other players within 50 blocks of the companion, with the distance and
     * direction of each. It uses the same owner and fake-player exclusions as
     * tickNearbyPlayerDetection.
     */
    public void reportNearbyPlayers(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1724 == null || client.field_1687 == null || companion == null) return;
        String ownerName = client.field_1724.method_7334().name();
        class_243 novaPos = CompanionEntity.entityPos(companion);
        UUID fakeUuid = getFakePlayerUuid();

        java.util.List<String> nearby = new java.util.ArrayList<>();
        for (net.minecraft.class_1297 entity : client.field_1687.method_8333(
                companion,
                class_238.method_30048(novaPos, 50.0, 25.0, 50.0),
                e -> e instanceof net.minecraft.class_1657 && e.method_5805())) {
            String name = entity.method_5477().getString();
            if (name.equals(ownerName)) continue;
            if (fakeUuid != null && entity.method_5667().equals(fakeUuid)) continue;
            double dist = CompanionEntity.entityPos(entity).method_1022(novaPos);
            if (dist <= 50.0) {
                String dir = StructureLocator.getDirection(companion.method_24515(), entity.method_24515());
                nearby.add(name + " (" + (int) dist + " blocks " + dir + ")");
            }
        }

        if (nearby.isEmpty()) {
            addHudMessage("No other players nearby — we're on our own!", HudMessageManager.MessageType.SPOKEN);
        } else {
            addHudMessage("I can see " + nearby.size() + " player" + (nearby.size() > 1 ? "s" : "") + " nearby: " + String.join(", ", nearby),
                    HudMessageManager.MessageType.SPOKEN);
        }

        if (isDebugEnabled()) {
            NovaLogger.debugLog("MULTIPLAYER: Nearby player scan — found " + nearby.size());
        }
    }

    /**
     * Estimates wall-clock milliseconds per game tick between samples and keeps a rising and
     * falling score. A score at the configured threshold gives one spoken lag line per cooldown,
     * after which the score restarts at 0.
     */
    public void tickServerLagDetection(net.minecraft.class_310 client) {
        // While client.method_1496() is true, no measurement is taken; only the stamps are
        // refreshed, so the first measured sample afterwards starts from a fresh baseline.
        if (client.method_1496()) {
            lastTickTimeNanos = System.nanoTime();
            lastLagCheckTick = ctx.getGlobalTick();
            return;
        }

        long now = System.nanoTime();
        long globalTick = ctx.getGlobalTick();

        // The first call has no previous stamp and only records one.
        if (lastTickTimeNanos > 0) {
            long deltaNanos = now - lastTickTimeNanos;
            long elapsedTicks = Math.max(1L, globalTick - lastLagCheckTick);
            // Spreads the wall time over the ticks that passed; the Math.max guards against
            // dividing by zero when the tick has not moved. Example: 600 ms over 5 ticks is 120 ms
            // per tick, which counts as slow; 250 ms over 5 ticks is 50 ms per tick, which lowers
            // the score.
            long deltaMs = deltaNanos / 1_000_000 / elapsedTicks;

            if (deltaMs > 100) {
                laggyTickCount++;
            } else if (laggyTickCount > 0) {
                laggyTickCount--;
            }

            if (laggyTickCount >= TaskExecutor.gcfg().lagThresholdTicks && globalTick - lastLagCommentTick > TaskExecutor.gcfg().lagCommentCooldown) {
                lastLagCommentTick = globalTick;
                // Resetting the score means isServerLagging also turns false right after the
                // message until slow samples build the score up again.
                laggyTickCount = 0;
                if (client.field_1724 != null) {
                    addHudMessage("Server seems a bit laggy right now.", HudMessageManager.MessageType.SPOKEN);
                }
                NovaLogger.debugLog("MULTIPLAYER: Lag detected — ticks consistently >100ms");
            }
        }

        lastTickTimeNanos = now;
        lastLagCheckTick = globalTick;
    }

    /**
     * Scheduler for all periodic checks. Each check runs only when globalTick is a multiple of its
     * period and its null and mode conditions hold. Each sits in its own try, so a failure is
     * passed to tasks.handleTickError, sets the returned flag, and does not stop later checks. In
     * degraded mode most checks are skipped; the hunger, death, damage, weather, midnight,
     * inventory-full, playtime and advancement checks still run.
     */
    public boolean tickPeriodicAwareness(net.minecraft.class_310 client, CompanionEntity companion, long globalTick) {
        boolean anyError = false;
        BehaviorMode mode = ctx.getMode();
        boolean degradedMode = tasks.isDegradedMode();
        CompanionInventory inventory = ctx.getInventory();

        if (globalTick % 600 == 0 && client.field_1687 != null && client.field_1724 != null && !degradedMode) {
            try { tickTraderScan(client); } catch (Exception e) { tasks.handleTickError("trader_scan", e); anyError = true; }
        }

        // Ambient chatter is kept out of COMBAT mode.
        if (globalTick % 2400 == 0 && mode != BehaviorMode.COMBAT && client.field_1687 != null && client.field_1724 != null && !degradedMode) {
            try { tickAmbientComment(client); } catch (Exception e) { tasks.handleTickError("ambient_comment", e); anyError = true; }
        }

        // The targeted mob warning runs only in FOLLOWING mode; its own 400-tick cooldown limits
        // it further.
        if (globalTick % 100 == 0 && client.field_1687 != null && client.field_1724 != null && mode == BehaviorMode.FOLLOWING) {
            try { tickMobWarning(client); } catch (Exception e) { tasks.handleTickError("mob_warning", e); anyError = true; }
        }

        if (globalTick % 40 == 0 && client.field_1687 != null && companion != null && !degradedMode) {
            try { tasks.tickAutoTorch(client, companion); } catch (Exception e) { tasks.handleTickError("auto_torch", e); anyError = true; }
        }

        if (globalTick % 200 == 0 && client.field_1687 != null && client.field_1724 != null && !degradedMode) {
            try { tickNightReminder(client); } catch (Exception e) { tasks.handleTickError("night_reminder", e); anyError = true; }
        }

        if (globalTick % 40 == 0 && client.field_1687 != null && client.field_1724 != null && companion != null && !degradedMode) {
            try { tickNearbyPlayerDetection(client, companion); } catch (Exception e) { tasks.handleTickError("nearby_player", e); anyError = true; }
        }

        // Lag is sampled every 5 ticks, so the per-tick figure in tickServerLagDetection normally
        // averages over 5 ticks.
        if (globalTick % 5 == 0 && client.field_1687 != null && client.field_1724 != null && !degradedMode) {
            try { tickServerLagDetection(client); } catch (Exception e) { tasks.handleTickError("lag_detect", e); anyError = true; }
        }

        // In MINING mode this looks for field_10164 blocks in a 7 × 4 × 7 box around the
        // companion's feet (dy from -2 to 1), giving 196 lookups.
        if (globalTick % 200 == 0 && mode == BehaviorMode.MINING && client.field_1687 != null && companion != null) {
            try {
                net.minecraft.class_2338 feet = companion.method_24515();
                outer:
                for (int dx = -3; dx <= 3; dx++)
                    for (int dy = -2; dy <= 1; dy++)
                        for (int dz = -3; dz <= 3; dz++) {
                            if (client.field_1687.method_8320(feet.method_10069(dx, dy, dz)).method_26204() == net.minecraft.class_2246.field_10164) {
                                // Shares the mob-warning cooldown, so the lava line and mob lines
                                // cannot come within 400 ticks of each other.
                                if (client.field_1724 != null && globalTick - getLastMobWarningTick() > 400) {
                                    addHudMessage("Careful! Lava nearby!", HudMessageManager.MessageType.CRITICAL);
                                    setLastMobWarningTick(globalTick);
                                }
                                // Leaves all three loops at the first match, whether or not the
                                // cooldown allowed a message.
                                break outer;
                            }
                        }
            } catch (Exception e) { tasks.handleTickError("lava_warning", e); anyError = true; }
        }

        if (globalTick % 200 == 0 && companion != null && !degradedMode) {
            try { tickAutoRepair(client, companion); } catch (Exception e) { tasks.handleTickError("auto_repair", e); anyError = true; }
        }

        if (client.field_1724 != null && companion != null && (globalTick % 20L == 0)) {
            try { tickPlayerReunion(client, companion, globalTick); } catch (Exception e) { tasks.handleTickError("player_reunion", e); anyError = true; }
        }

        // Food level of 6 or less warns once. If the companion has food it offers it and calls
        // markFoodOffered; otherwise it gives a critical warning that it has none to share.
        if (globalTick % 200 == 0 && client.field_1724 != null) {
            int playerHunger = client.field_1724.method_7344().method_7586();
            if (playerHunger <= 6 && !playerHungryWarned) {
                playerHungryWarned = true;
                if (inventory.hasFood()) {
                    tasks.getFoodHungerSystem().markFoodOffered();
                    addHudMessage("You look hungry! Say 'give me food' and I'll share what I have.", HudMessageManager.MessageType.SPOKEN);
                } else {
                    addHudMessage("You look hungry — eat something before you starve! I don't have any food to share right now though.", HudMessageManager.MessageType.CRITICAL);
                }
                if (isDebugEnabled()) NovaLogger.debugLog("PLAYER_HUNGER: Warned player (foodLevel=" + playerHunger + ", novaHasFood=" + inventory.hasFood() + ")");
            }
        }
        // Checked every call, so the warning re-arms as soon as the food level rises above 10.
        // Levels 7 to 10 keep it silent.
        if (client.field_1724 != null && client.field_1724.method_7344().method_7586() > 10) {
            playerHungryWarned = false;
        }

        // Reacts on the edge into the state method_29504 reports, once per occurrence. The flag
        // clears as soon as that state ends.
        if (client.field_1724 != null && client.field_1724.method_29504() && !playerWasDead) {
            playerWasDead = true;
            String pName = client.field_1724.method_7334().name();
            String[] deathQuips = {
                "No! " + pName + "! I'll guard your stuff until you get back!",
                "Oh no... Don't worry, I'll stay right here and protect your items.",
                pName + " is down! I've marked the spot — I won't leave your things.",
                "That was rough... I'll keep the mobs away from your drops.",
                "I'm so sorry, " + pName + "... Hurry back, I've got your stuff covered!",
                "Not like this... Come back quick, I'll hold the line here!"
            };
            addHudMessage(deathQuips[ThreadLocalRandom.current().nextInt(deathQuips.length)], HudMessageManager.MessageType.CRITICAL);
            if (isDebugEnabled()) NovaLogger.debugLog("PLAYER_DEATH: Detected at " + client.field_1724.method_24515().method_23854());
        }
        if (client.field_1724 != null && !client.field_1724.method_29504()) playerWasDead = false;

        // Samples health every 20 ticks. A drop of 8 or more gets a critical line, a drop of 3 or
        // more a status line, and smaller drops nothing; there are at least 600 ticks between
        // reactions.
        if (client.field_1724 != null && !client.field_1724.method_29504() && (globalTick % 20L == 0)) {
            float playerHp = client.field_1724.method_6032();
            float hpDrop = lastKnownPlayerHp - playerHp;
            // Example: 20 to 11 is a drop of 9, a big hit; 20 to 17 is 3, a small one; 20 to 19
            // gives nothing. Health that rises after a respawn gives a negative drop and no line.
            if (lastKnownPlayerHp > 0 && hpDrop > 0 && globalTick - lastPlayerDamageReaction > 600) {
                if (hpDrop >= 8.0f) {
                    lastPlayerDamageReaction = globalTick;
                    String[] bigHitReactions = {
                        "Are you okay?! That looked painful!",
                        "Watch out, you're taking heavy damage!",
                        "Whoa! That was a huge hit — careful!",
                        "You just took a massive hit! Do you need help?",
                        "Ouch! That really hurt you — stay behind me!"
                    };
                    addHudMessage(bigHitReactions[ThreadLocalRandom.current().nextInt(bigHitReactions.length)], HudMessageManager.MessageType.CRITICAL);
                    if (isDebugEnabled()) NovaLogger.debugLog("PLAYER_DAMAGE: Big hit detected, lost " + hpDrop + " HP (from " + lastKnownPlayerHp + " to " + playerHp + ")");
                } else if (hpDrop >= 3.0f) {
                    lastPlayerDamageReaction = globalTick;
                    String[] reactions = { "Careful!", "That looked like it hurt!", "Watch your step!", "Ouch! Need some food?" };
                    addHudMessage(reactions[ThreadLocalRandom.current().nextInt(reactions.length)], HudMessageManager.MessageType.STATUS);
                }
            }
            // Updated on every sample, even during the cooldown, so damage taken inside the
            // cooldown is not added to the next comparison.
            lastKnownPlayerHp = playerHp;
        }

        // Weather changes are compared with the state stored at the last accepted check. Because
        // that state is only updated here, a change inside the 600-tick cooldown is reported once
        // the cooldown ends, unless it has reverted by then.
        if (client.field_1687 != null && client.field_1724 != null && globalTick - lastWeatherCommentTick > 600) {
            boolean raining = client.field_1687.method_8419();
            boolean thundering = client.field_1687.method_8546();

            // Rain starting with thunder gives one storm line instead of separate rain and thunder
            // lines.
            if (raining && !lastTickRaining) {
                if (thundering) {
                    addHudMessage("Storm incoming! Lightning could be dangerous — stay away from open areas!", HudMessageManager.MessageType.CRITICAL);
                } else {
                    String[] rainStartLines = {
                        "It's raining! Zombies and skeletons won't burn today — be careful!",
                        "Rain's starting. Mobs will survive the daylight now!",
                        "It's starting to rain... good for crops, bad for mob-burning."
                    };
                    addHudMessage(rainStartLines[ThreadLocalRandom.current().nextInt(rainStartLines.length)], HudMessageManager.MessageType.AMBIENT);
                }
                lastWeatherCommentTick = globalTick;
                if (isDebugEnabled()) NovaLogger.debugLog("WEATHER: Rain started" + (thundering ? " (thunderstorm)" : ""));
            } else if (thundering && !lastTickThundering && raining) {
                addHudMessage("Thunder! Lightning could strike us — get under cover!", HudMessageManager.MessageType.CRITICAL);
                lastWeatherCommentTick = globalTick;
                NovaLogger.debugLog("WEATHER: Thunderstorm started");
            } else if (!raining && lastTickRaining) {
                String[] clearLines = {
                    "Sun's back out! Much better.",
                    "Rain's stopped! Mobs will burn in daylight again.",
                    "Clear skies! That's more like it."
                };
                addHudMessage(clearLines[ThreadLocalRandom.current().nextInt(clearLines.length)], HudMessageManager.MessageType.AMBIENT);
                lastWeatherCommentTick = globalTick;
                NovaLogger.debugLog("WEATHER: Rain stopped");
            }

            lastTickRaining = raining;
            lastTickThundering = thundering;
        }

        // Warns once per night in the 18000–18199 window, on ticks that are multiples of 200. The
        // warning is re-armed at times before 13000.
        if (globalTick % 200 == 0 && client.field_1687 != null && client.field_1724 != null) {
            long tod = client.field_1687.method_8532() % 24000L;
            if (tod >= 18000 && tod < 18200 && !midnightWarned) {
                midnightWarned = true;
                addHudMessage("It's midnight. Phantoms might spawn if you haven't slept!", HudMessageManager.MessageType.CRITICAL);
                if (isDebugEnabled()) NovaLogger.debugLog("AMBIENT: Midnight phantom warning (time=" + tod + ")");
            }
            if (tod < 13000) {
                midnightWarned = false;
            }
        }

        // The scan runs before the awareness check in the same tick, so the warnings read the
        // fresh context.
        if (globalTick % 200 == 0 && client.field_1687 != null && client.field_1724 != null && companion != null && !degradedMode) {
            try { scanEnvironment(client, companion); } catch (Exception e) { tasks.handleTickError("env_scan", e); anyError = true; }
            try { tickEnvironmentAwareness(client, companion); } catch (Exception e) { tasks.handleTickError("env_awareness", e); anyError = true; }
        }

        if (globalTick % 20 == 0 && client.field_1724 != null && client.field_1687 != null) {
            try { tickAdvancementCheck(client); } catch (Exception e) { tasks.handleTickError("advancement_check", e); anyError = true; }
        }

        // Every 6000 ticks, a full companion inventory is reported once. The warning is skipped
        // while an automatic chest deposit is pending.
        if (globalTick % 6000 == 0 && inventory.getEmptySlotCount() == 0 && !tasks.getChestSystem().isAutoDepositPending() && !tasks.isInvFullWarned() && client.field_1724 != null) {
            addHudMessage("My inventory is full! I can store items in a nearby chest, or you can take some from me.", HudMessageManager.MessageType.STATUS);
            NovaLogger.debugLog("INV_FULL_WARN: No empty slots — notified player");
            tasks.setInvFullWarned(true);
        }
        // Checked every call, so any free slot immediately re-arms the full-inventory warning.
        if (inventory.getEmptySlotCount() > 0) {
            tasks.setInvFullWarned(false);
        }

        // Converts session time to whole hours. For example, 7,500,000 ms gives 2. Each new hour
        // is announced once, and if checks were skipped past several hours, only the current count
        // is said.
        if (globalTick % 1200 == 0 && client.field_1724 != null) {
            try {
                long sessionMs = System.currentTimeMillis() - tasks.getSessionStartTime();
                int sessionHours = (int) (sessionMs / 3600000);
                if (sessionHours > lastPlaytimeMilestoneHours && sessionHours >= 1) {
                    lastPlaytimeMilestoneHours = sessionHours;
                    String msg;
                    switch (sessionHours) {
                        case 1:
                            msg = "We've been playing for an hour! Great session!";
                            break;
                        case 2:
                            msg = "Two hours in — time flies when you're having fun!";
                            break;
                        case 3:
                            msg = "Three hours! Want to take a break? I'll be here when you're back.";
                            break;
                        default:
                            msg = "Wow, " + sessionHours + " hours! That's dedication!";
                            break;
                    }
                    addHudMessage(msg, HudMessageManager.MessageType.SPOKEN);
                    if (isDebugEnabled()) NovaLogger.debugLog("PLAYTIME_MILESTONE: " + sessionHours + " hour(s) reached");
                }
            } catch (Exception e) { tasks.handleTickError("playtime_milestone", e); anyError = true; }
        }

        // Up to five onboarding tips, one per 600-tick check. The shown count lives in
        // WorldMemory, so tip order continues from the stored count. Each tip also needs a minimum
        // number of session seconds.
        if (globalTick % 600 == 0 && client.field_1724 != null && !degradedMode) {
            try {
                WorldMemory mem = WorldMemory.getInstance();
                int shown = mem.getTipsShown();
                if (shown < 5) {
                    long sessionMs = System.currentTimeMillis() - tasks.getSessionStartTime();
                    long sessionSec = sessionMs / 1000;
                    String tip = null;
                    // Example: with 2 tips shown and 250 seconds elapsed, the third tip
                    // (240-second minimum) is shown.
                    if (shown == 0 && sessionSec >= 30) {
                        tip = "Say 'follow me' and I'll follow you around!";
                    } else if (shown == 1 && sessionSec >= 120) {
                        tip = "Hold V to talk to me — ask me to mine, build, or fight!";
                    } else if (shown == 2 && sessionSec >= 240) {
                        tip = "Press G to open my menu — check my inventory and settings.";
                    } else if (shown == 3 && sessionSec >= 360) {
                        tip = "Try saying 'find me some diamonds' or 'build me a house'!";
                    } else if (shown == 4 && sessionSec >= 480) {
                        tip = "Say 'help' anytime to see everything I can do!";
                    }
                    if (tip != null) {
                        // The first two tips are spoken; the rest show as status lines.
                        HudMessageManager.MessageType tipType = shown < 2 ? HudMessageManager.MessageType.SPOKEN : HudMessageManager.MessageType.STATUS;
                        addHudMessage(tip, tipType);
                        mem.incrementTipsShown();
                        if (isDebugEnabled()) NovaLogger.debugLog("ONBOARDING_TIP: #" + (shown + 1) + " shown at " + sessionSec + "s (type=" + tipType + ")");
                    }
                }
            } catch (Exception e) { tasks.handleTickError("onboarding_tips", e); anyError = true; }
        }

        // Comments on the most frequent recorded activity once at least 20 have been recorded. The
        // topic must differ from the last comment's, and at least 6000 ticks must pass between
        // comments. A topic outside the six cases gives no line and changes nothing.
        if (globalTick % 1200 == 0 && client.field_1724 != null && !degradedMode && globalTick - lastActivityCommentTick > 6000) {
            try {
                WorldMemory mem = WorldMemory.getInstance();
                if (mem.getTotalActivities() >= 20) {
                    String top = mem.getTopActivity();
                    if (top != null && !top.equals(lastActivityCommentType)) {
                        String comment = null;
                        switch (top) {
                            case "mining" -> comment = "We've been mining a lot! Want to do something different?";
                            case "combat" -> comment = "Quite the warrior today!";
                            case "building" -> comment = "What a builder you are! This is looking great.";
                            case "farming" -> comment = "We've got quite the farm going! Green thumbs for sure.";
                            case "fishing" -> comment = "We've been fishing a ton — enjoying the peace and quiet?";
                            case "exploring" -> comment = "We've explored so much today! I love seeing new places.";
                        }
                        if (comment != null) {
                            addHudMessage(comment, HudMessageManager.MessageType.SPOKEN);
                            lastActivityCommentTick = globalTick;
                            lastActivityCommentType = top;
                            if (isDebugEnabled()) NovaLogger.debugLog("ACTIVITY_COMMENT: Top activity is '" + top + "' (" + mem.getActivityCount(top) + " actions, " + mem.getTotalActivities() + " total)");
                        }
                    }
                }
            } catch (Exception e) { tasks.handleTickError("activity_comment", e); anyError = true; }
        }

        // The companion's bed logic runs every 20 ticks.
        if (globalTick % 20 == 0 && client.field_1687 != null && client.field_1724 != null && companion != null && !degradedMode) {
            try { tickNovaBedSleep(client, companion); } catch (Exception e) { tasks.handleTickError("nova_bed_sleep", e); anyError = true; }
        }

        return anyError;
    }

    /**
     * Sleep cycle. Daytime (before 12500) clears the night's flags. While resting, it only checks
     * whether to wake. Otherwise, at night in FOLLOWING or IDLE mode, it starts sleep when the
     * player is in the state method_6113 reports or auto-sleep is configured. It then uses a bed
     * within 10 blocks, places one for auto-sleep, keeps watch, or retries.
     */
    private void tickNovaBedSleep(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null || client.field_1724 == null) return;

        long timeOfDay = client.field_1687.method_8532() % 24000L;

        // Flags are cleared only when the companion actually slept or gave up this night.
        if (timeOfDay < 12500L) {
            if (novaSleptThisNight) {
                novaSleptThisNight = false;
                novaIsResting = false;
                sleepRetryCount = 0;
                NovaLogger.debugLog("NOVA_SLEEP: Day returned — sleep flag reset");
            }
            return;
        }

        if (novaIsResting) {
            boolean dayBroke = timeOfDay < 12500L || timeOfDay > 23500L;
            boolean playerAwake = !client.field_1724.method_6113();
            // Sleep started by the player ends when the player wakes. Sleep from auto-sleep or
            // commandSleep ends only when the time passes 23500.
            if (dayBroke || (playerAwake && wasPlayerTriggeredSleep)) {
                novaIsResting = false;
                wasPlayerTriggeredSleep = false;
                NovaLogger.debugLog("NOVA_SLEEP: LEAVE_BED (dayBroke=" + dayBroke + " playerAwake=" + playerAwake + ")");
                String[] wakeLines = {
                    "Good morning! Ready for a new day!",
                    "Rise and shine! What's the plan today?",
                    "Morning! That was a nice rest.",
                    "I'm up! Let's go adventuring!"
                };
                addHudMessage(wakeLines[ThreadLocalRandom.current().nextInt(wakeLines.length)],
                    HudMessageManager.MessageType.SPOKEN);
                companion.setStatusText("");
                NovaLogger.debugLog("NOVA_SLEEP: Waking up (dayBroke=" + dayBroke + " playerAwake=" + playerAwake + " wasPlayerTrig=" + wasPlayerTriggeredSleep + ")");
            }
            return;
        }

        // Night here is strictly between 12500 and 23500, the same window commandSleep uses.
        boolean isNight = timeOfDay > 12500L && timeOfDay < 23500L;
        if (isNight && !novaSleptThisNight) {
            BehaviorMode mode = ctx.getMode();
            if (mode != BehaviorMode.FOLLOWING && mode != BehaviorMode.IDLE) return;

            boolean triggerByPlayer = client.field_1724.method_6113();
            // Auto-sleep is considered only when the player is not the trigger. The player trigger
            // wins when both apply.
            boolean triggerByAutoSleep = !triggerByPlayer && PriviZaClient.cfg().novaAutoSleep;
            if (!triggerByPlayer && !triggerByAutoSleep) return;

            // Set before the bed search so a single attempt counts for the night. It is cleared
            // again below only for retries.
            novaSleptThisNight = true;
            wasPlayerTriggeredSleep = triggerByPlayer;
            class_2338 bedPos = findBedWithin(client, companion, 10);
            // A bed from inventory is placed only for auto-sleep. When the player sleeps and no
            // bed is near, the companion keeps watch instead.
            if (bedPos == null && triggerByAutoSleep) {
                class_2338 placed = tryPlaceBedNearNova(client, companion);
                if (placed != null) {
                    bedPos = placed;
                    NovaLogger.debugLog("NOVA_SLEEP: Placed bed at " + bedPos.method_23854() + " from Nova's inventory");
                }
            }
            String trigTag = triggerByPlayer ? "player-sleep" : "auto-sleep";
            if (bedPos != null) {
                sleepAtBed(companion, bedPos, triggerByPlayer);
                if (isDebugEnabled()) NovaLogger.debugLog("NOVA_SLEEP: Found bed at " + bedPos.method_23854() + " — resting (trigger=" + trigTag + ")");
            } else if (triggerByPlayer) {
                String[] guardLines = {
                    "I'll keep watch while you sleep!",
                    "No bed for me, but I'll guard you while you rest!",
                    "Sleep tight — I'll watch for mobs!",
                    "I'll stay up and keep an eye out. Sweet dreams!"
                };
                addHudMessage(guardLines[ThreadLocalRandom.current().nextInt(guardLines.length)],
                    HudMessageManager.MessageType.SPOKEN);
                companion.setStatusText("Keeping watch");
                NovaLogger.debugLog("NOVA_SLEEP: No bed found nearby — guarding instead (trigger=" + trigTag + ")");
            } else {
                // The first two auto-sleep failures clear the flag so the next 20-tick call tries
                // again. The third sets it for the rest of the night and explains the missing bed
                // with the wool and plank counts.
                sleepRetryCount++;
                if (sleepRetryCount < 3) {
                    novaSleptThisNight = false;
                    if (isDebugEnabled()) NovaLogger.debugLog("NOVA_SLEEP: Auto-sleep aborted — no bed nearby and none in inventory (retry " + sleepRetryCount + "/3)");
                } else {
                    novaSleptThisNight = true;
                    CompanionInventory inv = ctx.getInventory();
                    int woolCount = inv != null ? inv.countByKeyword("wool") : 0;
                    int plankCount = inv != null ? inv.countByKeyword("plank") : 0;
                    String msg;
                    if (woolCount >= 3 && plankCount >= 3) {
                        msg = "I can't find a bed anywhere! I have wool and planks though — craft me a bed?";
                    } else if (woolCount <= 0 && plankCount <= 0) {
                        msg = "I'd sleep but I need a bed! Could you get me 3 wool and 3 planks, or place a bed nearby?";
                    } else {
                        msg = "I'd sleep but I need a bed! I have " + woolCount + " wool and " + plankCount + " planks — need 3 of each to craft one.";
                    }
                    addHudMessage(msg, HudMessageManager.MessageType.SPOKEN);
                    NovaLogger.debugLog("NOVA_SLEEP: Auto-sleep gave up — no bed available after 3 attempts (wool=" + woolCount + " planks=" + plankCount + ")");
                }
            }
        }
    }

    /**
     * Records who started the current rest; tickNovaBedSleep uses it to decide whether the player
     * waking also wakes the companion.
     */
    private boolean wasPlayerTriggeredSleep = false;

    /**
     * Sleep on request. It works only in the same night window as tickNovaBedSleep and not while
     * already resting. It searches 16 blocks for a bed, falls back to placing one from inventory,
     * and otherwise tells what crafting materials are missing.
     */
    public void commandSleep(net.minecraft.class_310 mc, CompanionEntity companion) {
        if (mc == null || mc.field_1687 == null || companion == null) return;

        long timeOfDay = mc.field_1687.method_8532() % 24000L;
        boolean isNight = timeOfDay > 12500L && timeOfDay < 23500L;
        if (!isNight) {
            addHudMessage("It's still daytime — too bright to sleep! Ask me at night.",
                HudMessageManager.MessageType.SPOKEN);
            NovaLogger.debugLog("NOVA_SLEEP: commandSleep refused — daytime (timeOfDay=" + timeOfDay + ")");
            return;
        }

        if (novaIsResting) {
            addHudMessage("Zzz... already resting!", HudMessageManager.MessageType.SPOKEN);
            return;
        }

        // A radius of 16 with dy from -3 to 3 means 33 × 7 × 33 = 7623 block lookups.
        class_2338 bedPos = findBedWithin(mc, companion, 16);

        if (bedPos == null) {
            bedPos = tryPlaceBedNearNova(mc, companion);
            if (bedPos != null) {
                NovaLogger.debugLog("NOVA_SLEEP: commandSleep placed bed at " + bedPos.method_23854());
            }
        }

        if (bedPos == null) {
            CompanionInventory inv = ctx.getInventory();
            int woolCount = inv != null ? inv.countByKeyword("wool") : 0;
            int plankCount = inv != null ? inv.countByKeyword("plank") : 0;
            String msg;
            if (woolCount >= 3 && plankCount >= 3) {
                msg = "I need a bed! I have wool and planks — craft me one?";
            } else {
                msg = "I need a bed to sleep! Need 3 wool + 3 planks to craft one (have " + woolCount + " wool, " + plankCount + " planks).";
            }
            addHudMessage(msg, HudMessageManager.MessageType.SPOKEN);
            NovaLogger.debugLog("NOVA_SLEEP: commandSleep — no bed available (wool=" + woolCount + " planks=" + plankCount + ")");
            return;
        }

        // Marked as not player-triggered, so the player waking does not end this rest; only day
        // does.
        novaSleptThisNight = true;
        wasPlayerTriggeredSleep = false;
        sleepAtBed(companion, bedPos, false);
        NovaLogger.debugLog("NOVA_SLEEP: commandSleep success at " + bedPos.method_23854());
    }

    /**
     * Scans a (2r+1) × 7 × (2r+1) box around the companion and returns the first class_2244 block
     * in scan order, not the nearest. The result may be either block of a two-block bed.
     */
    private class_2338 findBedWithin(net.minecraft.class_310 client, CompanionEntity companion, int radius) {
        class_2338 novaPos = companion.method_24515();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    class_2338 check = novaPos.method_10069(dx, dy, dz);
                    class_2248 block = client.field_1687.method_8320(check).method_26204();
                    if (block instanceof class_2244) {
                        return check;
                    }
                }
        return null;
    }

    /**
     * Stops the companion's navigation and places it one block east (+x) of the bed's center. It
     * then marks it resting, says a good-night line matched to the trigger, and shows
     * "Sleeping..." as its status.
     */
    private void sleepAtBed(CompanionEntity companion, class_2338 bedPos, boolean playerTriggered) {
        companion.stopNavigating();
        companion.method_18800(0.0, 0.0, 0.0);

        double bedX = bedPos.method_10263() + 0.5;
        double bedY = bedPos.method_10264() + 0.5;
        double bedZ = bedPos.method_10260() + 0.5;
        // Example: a bed at (10, 64, -5) puts the companion at (11.5, 64.5, -4.5).
        companion.method_5814(bedX + 1.0, bedY, bedZ);

        novaIsResting = true;
        NovaLogger.debugLog("NOVA_SLEEP: ENTER_BED at " + bedPos.method_23854());

        String[] sleepLines = playerTriggered
            ? new String[]{ "Good night! *yawns*", "Sweet dreams!", "Nighty night! I'll rest too.", "Good night! See you in the morning!", "Zzz... *curls up next to the bed*" }
            : new String[]{ "Calling it a night! Zzz...", "I'm tired — gonna catch some sleep. See you at dawn!", "Getting dark — time for bed!", "*yawns* I'll sleep until sunrise.", "Wake me at dawn! Good night!" };

        addHudMessage(sleepLines[ThreadLocalRandom.current().nextInt(sleepLines.length)],
            HudMessageManager.MessageType.SPOKEN);
        companion.setStatusText("Sleeping...");
    }

    /**
     * Places a bed from the companion's inventory with two server setblock commands, foot then
     * head. It tries the east, west, south and north directions in turn, each at distances 1 to 3,
     * and uses the first spot where both cells pass isEmptyFloorSpace. One item matching "bed" is
     * then removed and the foot position returned.
     */
    private class_2338 tryPlaceBedNearNova(net.minecraft.class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null) return null;
        CompanionInventory inv = ctx.getInventory();
        if (inv == null) return null;

        String bedId = findBedRegistryIdInInventory();
        if (bedId == null) return null;

        class_2338 novaPos = companion.method_24515();
        // dirs[d] and facings[d] belong together: +x faces east, -x west, +z south, -z north.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        String[] facings = {"east", "west", "south", "north"};

        for (int d = 0; d < dirs.length; d++) {
            for (int r = 1; r <= 3; r++) {
                // Example: a companion at (0, 64, 0) going east at r = 1 gives foot (1, 64, 0) and
                // head (2, 64, 0), both set with facing=east.
                class_2338 foot = novaPos.method_10069(dirs[d][0] * r, 0, dirs[d][1] * r);
                class_2338 head = foot.method_10069(dirs[d][0], 0, dirs[d][1]);

                if (isEmptyFloorSpace(client.field_1687, foot) && isEmptyFloorSpace(client.field_1687, head)) {
                    String facing = facings[d];
                    tasks.executeServerCommand(client,
                        "setblock " + foot.method_10263() + " " + foot.method_10264() + " " + foot.method_10260()
                        + " " + bedId + "[facing=" + facing + ",part=foot]");
                    tasks.executeServerCommand(client,
                        "setblock " + head.method_10263() + " " + head.method_10264() + " " + head.method_10260()
                        + " " + bedId + "[facing=" + facing + ",part=head]");
                    // Removes the item by keyword only after issuing the commands; the return
                    // value of removeByKeyword is not checked.
                    inv.removeByKeyword("bed", 1);
                    return foot;
                }
            }
        }
        return null;
    }

    /**
     * Returns the registry path of the first stack whose path ends in "_bed". The path is used
     * as-is as the block id in the setblock command.
     */
    private String findBedRegistryIdInInventory() {
        CompanionInventory inv = ctx.getInventory();
        if (inv == null) return null;
        for (int i = 0; i < inv.size(); i++) {
            class_1799 stack = inv.getStack(i);
            if (stack == null || stack.method_7960()) continue;
            String id = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
            if (id.endsWith("_bed")) return id;
        }
        return null;
    }

    /**
     * A cell qualifies when its own block passes method_26215 or is one of three listed block
     * constants, and the block below fails method_26215 and is neither field_10382 nor
     * field_10164.
     */
    private boolean isEmptyFloorSpace(net.minecraft.class_1937 world, class_2338 pos) {
        class_2248 here = world.method_8320(pos).method_26204();
        class_2248 below = world.method_8320(pos.method_10074()).method_26204();
        boolean hereOpen = world.method_8320(pos).method_26215()
            || here == net.minecraft.class_2246.field_10479
            || here == net.minecraft.class_2246.field_10214
            || here == net.minecraft.class_2246.field_10112;
        boolean belowSolid = !world.method_8320(pos.method_10074()).method_26215()
            && below != net.minecraft.class_2246.field_10382
            && below != net.minecraft.class_2246.field_10164;
        return hereOpen && belowSolid;
    }

    /**
     * Called every 20 ticks with the companion-to-player distance. Within 20 blocks counts as
     * near; beyond 50 blocks for over 600 ticks since last being near marks the player away.
     * Between 20 and 50 nothing changes. A greeting sized to the time away is shown on return, at
     * most once per 1200 ticks.
     */
    private void tickPlayerReunion(net.minecraft.class_310 client, CompanionEntity companion, long globalTick) {
        double dist = companion.method_5739(client.field_1724);
        if (dist <= 20.0) {
            if (playerWasAway && globalTick - lastReunionGreetTick > 1200L) {
                // Measured from the last near tick, so it includes the 600 ticks before the away
                // flag was set. Example: 4000 ticks is 200 seconds, which falls in the 180–299
                // band.
                long awayTicks = globalTick - lastPlayerNearbyTick;
                long awaySeconds = awayTicks / 20L;
                String greeting;
                if (awaySeconds < 60) {
                    String[] shortLines = { "Hey, you're back!", "Oh, there you are!", "Back already? Nice!" };
                    greeting = shortLines[ThreadLocalRandom.current().nextInt(shortLines.length)];
                } else if (awaySeconds < 180) {
                    String[] medium = { "There you are! I was starting to wonder.", "Hey! I was about to come looking for you.", "Welcome back! Miss me?" };
                    greeting = medium[ThreadLocalRandom.current().nextInt(medium.length)];
                } else if (awaySeconds < 300) {
                    String[] longLines = { "Finally! I thought you forgot about me.", "There you are! I was getting lonely over here.", "You were gone a while! Everything good?" };
                    greeting = longLines[ThreadLocalRandom.current().nextInt(longLines.length)];
                } else {
                    String[] veryLong = { "You were gone for a while! Everything okay?", "I was starting to worry! Glad you're back.", "Finally! I've been waiting ages!" };
                    greeting = veryLong[ThreadLocalRandom.current().nextInt(veryLong.length)];
                }
                addHudMessage(greeting, HudMessageManager.MessageType.SPOKEN);
                if (isDebugEnabled()) NovaLogger.debugLog("REUNION: Player returned after " + awaySeconds + "s away — greeting shown");
                lastReunionGreetTick = globalTick;
                playerWasAway = false;
            }
            lastPlayerNearbyTick = globalTick;
        } else if (dist > 50.0 && lastPlayerNearbyTick > 0 && (globalTick - lastPlayerNearbyTick) > 600L) {
            playerWasAway = true;
        }
    }

    /**
     * A jukebox request waiting for the companion to arrive, and the last jukebox a disc was put
     * into. stopMusicAtJukebox checks the remembered jukebox first.
     */
    private net.minecraft.class_2338 pendingMusicJukeboxPos = null;
    private String pendingMusicDiscId = null;
    private String pendingMusicDiscFriendly = null;
    private net.minecraft.class_2338 lastPlayedJukeboxPos = null;

    public net.minecraft.class_2338 getPendingMusicJukeboxPos() { return pendingMusicJukeboxPos; }
    public void setPendingMusicJukeboxPos(net.minecraft.class_2338 pos) { pendingMusicJukeboxPos = pos; }
    public String getPendingMusicDiscId() { return pendingMusicDiscId; }
    public void setPendingMusicDiscId(String discId) { pendingMusicDiscId = discId; }
    public String getPendingMusicDiscFriendly() { return pendingMusicDiscFriendly; }
    public void setPendingMusicDiscFriendly(String discFriendly) { pendingMusicDiscFriendly = discFriendly; }
    public net.minecraft.class_2338 getLastPlayedJukeboxPos() { return lastPlayedJukeboxPos; }
    public void setLastPlayedJukeboxPos(net.minecraft.class_2338 pos) { lastPlayedJukeboxPos = pos; }

    /**
     * Stores the request as pending. If the companion is close enough, the disc goes in at once;
     * otherwise the companion navigates to the block's center, and insertDiscIntoJukebox must then
     * be called to complete the request.
     */
    public void playMusicAtJukebox(net.minecraft.class_310 mc, net.minecraft.class_2338 jukeboxPos, String discId, String discFriendly) {
        if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: playMusicAtJukebox — jukebox=" + jukeboxPos.method_23854() + " disc=" + discId + " (" + discFriendly + ")");
        pendingMusicJukeboxPos = jukeboxPos;
        pendingMusicDiscId = discId;
        pendingMusicDiscFriendly = discFriendly;

        CompanionEntity companion = ctx.getCachedCompanion();
        if (companion != null) {
            double dist = companion.getPos().method_1028(jukeboxPos.method_10263() + 0.5, jukeboxPos.method_10264() + 0.5, jukeboxPos.method_10260() + 0.5);
            // The value from method_1028 is compared with 9.0 before deciding between inserting
            // now and navigating.
            if (dist < 9.0) {
                NovaLogger.debugLog("MUSIC: Already near jukebox — inserting disc immediately");
                insertDiscIntoJukebox(mc);
                return;
            }
        }

        tasks.startNavigateTo(jukeboxPos.method_10263() + 0.5, jukeboxPos.method_10264(), jukeboxPos.method_10260() + 0.5);
        if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: Navigating to jukebox at " + jukeboxPos.method_23854());
    }

    /**
     * Completes the pending request. It removes one matching disc from the companion inventory,
     * sets the block to a jukebox with has_record=true, puts the disc into container slot 0,
     * remembers the position and clears the pending fields. Without a pending position or disc id
     * it does nothing.
     */
    public void insertDiscIntoJukebox(net.minecraft.class_310 mc) {
        net.minecraft.class_2338 pos = pendingMusicJukeboxPos;
        String discId = pendingMusicDiscId;
        String discFriendly = pendingMusicDiscFriendly;
        if (pos == null || discId == null) {
            NovaLogger.debugLog("MUSIC: insertDiscIntoJukebox called but no pending disc — ignoring");
            return;
        }

        CompanionInventory inventory = ctx.getInventory();
        // The removed count is only logged; the commands below run whether or not a disc was
        // found.
        int removed = inventory.removeByKeyword(discId, 1);
        if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: Removed " + removed + "x " + discId + " from inventory");

        // The block is set first so the item command has a jukebox to fill.
        String setblockCmd = "setblock " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " minecraft:jukebox[has_record=true] replace";
        ctx.executeServerCommand(mc, setblockCmd);
        String itemCmd = "item replace block " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " container.0 with minecraft:" + discId + " 1";
        ctx.executeServerCommand(mc, itemCmd);

        lastPlayedJukeboxPos = pos;

        if (mc.field_1724 != null) {
            addHudMessage("Now playing " + discFriendly + "! ♫", HudMessageManager.MessageType.SPOKEN);
        }
        if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: Inserted " + discFriendly + " disc into jukebox at " + pos.method_23854());
        // Cleared last, so a second call with no new request is ignored.
        pendingMusicJukeboxPos = null;
        pendingMusicDiscId = null;
        pendingMusicDiscFriendly = null;
    }

    /**
     * Ejects a disc by replacing the jukebox with a plain one. It looks for the jukebox in this
     * order: the remembered position if it still holds field_10223, then within 10 blocks of the
     * player, then within 10 of the companion. It returns false when none is found.
     */
    public boolean stopMusicAtJukebox(net.minecraft.class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) return false;
        NovaLogger.debugLog("MUSIC: stopMusicAtJukebox called");

        net.minecraft.class_2338 jukeboxPos = null;

        net.minecraft.class_2338 lastPlayed = lastPlayedJukeboxPos;
        // The remembered position is used only if that block is still field_10223, so a broken or
        // replaced jukebox falls through to the searches.
        if (lastPlayed != null && mc.field_1687.method_8320(lastPlayed).method_26204() == net.minecraft.class_2246.field_10223) {
            jukeboxPos = lastPlayed;
            if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: Using remembered jukebox at " + jukeboxPos.method_23854());
        }

        if (jukeboxPos == null) {
            net.minecraft.class_2338 playerPos = mc.field_1724.method_24515();
            jukeboxPos = tasks.findNearbyJukebox(mc, playerPos, 10);
        }

        if (jukeboxPos == null && ctx.getCachedCompanion() != null) {
            net.minecraft.class_2338 novaPos = ctx.getCachedCompanion().method_24515();
            jukeboxPos = tasks.findNearbyJukebox(mc, novaPos, 10);
        }

        if (jukeboxPos == null) {
            NovaLogger.debugLog("MUSIC: No jukebox found nearby to stop");
            return false;
        }

        ctx.executeServerCommand(mc, "setblock " + jukeboxPos.method_10263() + " " + jukeboxPos.method_10264() + " " + jukeboxPos.method_10260() + " minecraft:jukebox replace");
        lastPlayedJukeboxPos = null;
        if (isDebugEnabled()) NovaLogger.debugLog("MUSIC: Ejected disc from jukebox at " + jukeboxPos.method_23854());
        return true;
    }

    /**
     * Reports a class_3989 entity within 64 blocks sideways and 32 vertically of the player. It
     * speaks when the entity id differs from the last one reported, or when the configured
     * reminder interval has passed, and stores both stamps in VillagerTradeSystem.
     */
    public void tickTraderScan(net.minecraft.class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) return;
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        class_238 scanBox = class_238.method_30048(playerPos, 64.0, 32.0, 64.0);
        VillagerTradeSystem villagerTradeSystem = tasks.getVillagerTradeSystem();
        long globalTick = ctx.getGlobalTick();

        for (net.minecraft.class_1297 entity : client.field_1687.method_8390(net.minecraft.class_3989.class, scanBox, e -> e.method_5805())) {
            int traderId = entity.method_5628();
            boolean isNew = (traderId != villagerTradeSystem.getLastTraderEntityId());
            boolean shouldRemind = (globalTick - villagerTradeSystem.getLastTraderNotifyTick()) >= TaskExecutor.gcfg().traderRemindInterval;
            if (isNew || shouldRemind) {
                villagerTradeSystem.setLastTraderEntityId(traderId);
                villagerTradeSystem.setLastTraderNotifyTick(globalTick);
                int dist = (int) CompanionEntity.entityPos(entity).method_1022(playerPos);
                String dir = StructureLocator.getDirection(client.field_1724.method_24515(), entity.method_24515());
                addHudMessage("A wandering trader is nearby! (" + dist + " blocks " + dir + ")", HudMessageManager.MessageType.STATUS);
                if (isDebugEnabled()) NovaLogger.debugLog("TRADER_SCAN: Wandering trader detected at " + entity.method_24515().method_23854() + " dist=" + dist + (isNew ? " (NEW)" : " (reminder)"));
            }
            // Only the first entity returned is considered, whether or not a message was shown.
            break;
        }
    }

}
