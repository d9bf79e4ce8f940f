package com.priviza.tasks.systems;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;
import com.priviza.telemetry.TelemetryManager;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1799;
import net.minecraft.class_1844;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * FoodHungerSystem — Hunger tracking, eating, health regen, death/respawn,
 * potion use, hunting for food, cooking raw food, FoodMode, feedNova.
 */
public class FoodHungerSystem {

    // -- Hunger fields --
    private int   hungerLevel       = 20;   // full at start; drains faster when mining or fighting
    private long  lastHungerTick    = 0;
    private boolean huntingForFood  = false;
    private class_1297 huntTarget   = null;
    /**
     * One shared cooldown stamp for all hunger messages.
     */
    private long  lastHungerWarning = 0;
    /** Cooldown stamp for the cook-or-hunt fallback. */
    private long  lastCookOrHuntTick = 0;
    private long  lastFoodOfferTick = 0;
    private long  lastHungerCriticalLog = 0;
    /**
     * Reset to 0 on a successful eat or when hunger is in the 6–10 band.
     */
    private int   failedEatAttempts = 0; // consecutive ticks where eating failed (no food in inventory)

    // -- Health regen + death/respawn fields --
    private boolean novaDead = false;       // death state — press Y to call back
    private String  lastDeathCause = null;
    private int     novaHealth = 50;
    private int     fireResistanceTicks = 0;
    private int     speedBoostTicks = 0;
    private int     strengthBoostTicks = 0;
    public static final int NOVA_MAX_HEALTH = 100;
    /**
     * Starts 200 ticks in the past so the 100-tick regen delay is already over at tick 0.
     */
    private long    lastDamageTick = -200;

    // -- Food/relationship state --
    private TaskExecutor.FoodMode foodMode              = TaskExecutor.FoodMode.ADVENTURE;
    private String  playerFoodPreference                = null;
    private int     totalFoodEaten                      = 0;
    private int     totalFoodShared                     = 0;

    private final TaskExecutor tasks;
    private final NovaContext ctx;

    public FoodHungerSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // ---- Getters/setters ----
    public int     getHungerLevel()           { return hungerLevel; }
    /**
     * Clamped to 0..20, the same ceiling that feedNova and eating keep with Math.min(20, ...).
     */
    public void    setHungerLevel(int v)      { hungerLevel = Math.max(0, Math.min(20, v)); }
    public boolean isHuntingForFood()           { return huntingForFood; }
    public void    setHuntingForFood(boolean v) { huntingForFood = v; }
    public class_1297 getHuntTarget()         { return huntTarget; }
    public void    setHuntTarget(class_1297 e) { huntTarget = e; }
    public boolean isNovaDead()               { return novaDead; }
    public void    setNovaDead(boolean v)     { novaDead = v; }
    public String getLastDeathCause() { return lastDeathCause; }
    public int     getNovaHealth()            { return novaHealth; }
    public void    setNovaHealth(int v)       { novaHealth = v; }
    /** Resets the regen delay after damage. */
    public void    setLastDamageTick(long t)  { lastDamageTick = t; }
    public TaskExecutor.FoodMode getFoodMode()               { return foodMode; }
    public void    setFoodMode(TaskExecutor.FoodMode m)       { foodMode = m;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOOD_MODE: Switched to " + m); }
    public void    setPlayerFoodPreference(String p)  { playerFoodPreference = p;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOOD_PREF: Player prefers " + p); }
    public int     getTotalFoodEaten()                { return totalFoodEaten; }
    public int     getTotalFoodShared()               { return totalFoodShared; }
    public void    incrementFoodEaten()               { totalFoodEaten++; }
    public void    incrementFoodShared()              { totalFoodShared++; }

    /**
     * Check if food was offered recently (for "yes please" detection).
     */
    public boolean recentlyOfferedFood() {
        // 600 ticks is 30 s at 20 ticks per second. A lastFoodOfferTick of 0 means no offer.
        return lastFoodOfferTick != 0 && ctx.getGlobalTick() - lastFoodOfferTick < 600; // within 30 seconds
    }

    /**
     * Clear the food offer timestamp after player accepts.
     */
    public void clearFoodOffer() {
        // Zero makes recentlyOfferedFood false.
        lastFoodOfferTick = 0;
    }

    /**
     * Mark that food was offered at the current game tick.
     */
    public void markFoodOffered() {
        lastFoodOfferTick = ctx.getGlobalTick();
    }

    /**
     * Force Nova to eat from inventory right now, interrupting any task.
     * Called when player explicitly commands "eat" — ignores the normal gating
     * in tickHunger.
     */
    public void forceEatNow() {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        NovaLogger.debugLog("HUNGER: Player commanded Nova to eat — attempting to eat from inventory");
        // Bypasses the hunger thresholds in tickHunger but still follows tryEatFromInventory's
        // low-HP and starvation rules.
        boolean ate = tryEatFromInventory(mc);
        if (!ate) {
            NovaLogger.debugLog("HUNGER: No food in inventory to eat");
            if (mc.field_1724 != null)
                HudMessageManager.addHudMessage("I don't have any food to eat!", HudMessageManager.MessageType.STATUS);
        }
    }

    /**
     * Feed Nova a specific food item given by the player.
     * Instantly restores hunger and returns the amount restored.
     */
    public int feedNova(String foodItemMcName) {
        int hungerRestore = CompanionInventory.getFoodHungerValue(foodItemMcName.toLowerCase());
        // Capped at 20: hunger 17 plus a value of 8 gives 20, yet the full value 8 is still
        // returned.
        hungerLevel = Math.min(20, hungerLevel + hungerRestore);
        totalFoodEaten++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Player fed Nova " + foodItemMcName + " — hunger now " + hungerLevel + "/20 (+" + hungerRestore + ")");
        return hungerRestore;
    }

    /**
     * Sync internal health tracking from the companion entity's actual HP.
     * Tracks when Nova takes damage (delays regeneration for 5s) and handles
     * max HP changes.
     */
    public void syncHealthFromEntity(int entityHealth) {
        int entityMax = TaskExecutor.getNovaMaxHealth();

        // Clamp to current max
        int clamped = Math.max(0, Math.min(entityMax, entityHealth));

        // Detect sources of HP loss
        if (clamped < novaHealth) {
            // Compares the raw entity value, not the clamped one, so a lowered max alone never
            // counts as a hit. Example: HP 100, max cut to 80, entity reports 100. Clamped drops
            // to 80, but 100 < 100 is false, so regen is not delayed.
            boolean isRealDamage = entityHealth < novaHealth; // raw drop, not just max cap change
            if (isRealDamage) {
                lastDamageTick = ctx.getGlobalTick();
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HEALTH: Took damage — HP " + novaHealth + " → " + clamped + " — regen delayed 5 s (tick " + ctx.getGlobalTick() + ")");
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HEALTH: Max reduced — HP " + novaHealth + " → " + clamped + " (new max " + entityMax + ")");
            }
        }

        novaHealth = clamped;
    }

    /**
     * Kill Nova in combat — enter death state immediately.
     */
    public void onCombatDeath(CompanionEntity companion, class_310 client) {
        novaDead = true;
        novaHealth = 0;

        tasks.incrementTotalDeaths();

        // Record who/what killed her
        var target = tasks.getCombatSystem().getCombatTarget();
        if (target != null) {
            // Takes the registry path and replaces underscores, so "cave_spider" becomes "cave
            // spider" with no namespace.
            lastDeathCause = class_7923.field_41177.method_10221(target.method_5864()).method_12832().replace("_", " ");
        } else {
            lastDeathCause = "unknown";
        }

        String[] deathLines = {
            "No... not like this!",
            "I'll get you back for that!",
            "Ugh, that hurt...",
            "I'm going down... avenge me!",
            "Tell my chests... I loved them...",
            "That was totally unfair!"
        };
        HudMessageManager.addHudMessage(deathLines[ThreadLocalRandom.current().nextInt(deathLines.length)], HudMessageManager.MessageType.CRITICAL);

        companion.setStatusText("§c✝ Defeated...");

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("COMBAT_DEATH: Nova HP=0 killed by " + lastDeathCause + " — marked dead. Press Y to respawn (full HP).");
    }

    /**
     * Stays -1 until the first respawn.
     */
    private long lastRespawnTick = -1;

    public long getLastRespawnTick() { return lastRespawnTick; }

    /**
     * Respawn Nova after death. Resets health to full
     * and clears the death state.
     */
    public void respawnAfterDeath() {
        novaDead   = false;
        novaHealth = TaskExecutor.getNovaMaxHealth();
        // A respawn refills hunger as well as health.
        hungerLevel = 20; // Full belly — she should be ready to go
        lastRespawnTick = tasks.getGlobalTick();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DEATH: Nova respawned with " + novaHealth + "/" + TaskExecutor.getNovaMaxHealth() + " HP and " + hungerLevel + " hunger");
    }

    // ----------------------------------------------------------------
    // Hunger tick
    // ----------------------------------------------------------------

    /**
     * Hunger system — drains on the configured hunger interval.
     *   ≤5 : eat now, even mid-task; ask the player if there's no food; cook or hunt as a last resort.
     *   ≤10: eat if idle; mid-task only at ≤8, otherwise finish the task first.
     *   ≤14: opportunistic eating when idle and out of combat.
     *   hunger = 0: enter death state (press Y to call back with full health).
     */
    public void tickHunger(class_310 client, CompanionEntity companion) {
        if (client.field_1724 == null) return;

        // Dead Nova doesn't get hungry
        if (novaDead) return;

        // Count survival ticks
        tasks.incrementTotalTicksAlive();

        // These timers step down once per tickHunger call and only while alive, since the dead
        // check returns earlier.
        if (fireResistanceTicks > 0) fireResistanceTicks--;
        if (speedBoostTicks > 0) speedBoostTicks--;
        if (strengthBoostTicks > 0) strengthBoostTicks--;

        long now = ctx.getGlobalTick();
        var inv = ctx.getInventory();

        // Refill food hotbar slot every 2 s — prevents Nova from going hungry when
        // her food stack depletes and fresh food exists elsewhere in inventory.
        // Runs regardless of whether she needs to eat right now.
        if (now % 40 == 0) {
            inv.refillFoodSlot();
        }

        // Drain hunger on a regular interval
        if (now - lastHungerTick >= TaskExecutor.gcfg().hungerInterval) {
            lastHungerTick = now;
            if (hungerLevel > 0) {
                BehaviorMode mode = ctx.getMode();
                // Mining and combat burn hunger 2x faster
                if (mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT) {
                    // Example: hunger 1 while mining drops to 0, not -1.
                    hungerLevel = Math.max(0, hungerLevel - 2);
                } else {
                    hungerLevel--;
                }
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Level now " + hungerLevel + "/20" + (mode == BehaviorMode.MINING ? " (mining burn)" : ""));
            }
        }

        // ---- Hunger death — Nova starves if ignored ----
        if (hungerLevel <= 0 && !novaDead) {
            NovaLogger.debugLog("HUNGER_DEATH: Nova starved to death! Despawning...");
            novaDead = true;
            // Raising hunger to 1 keeps this branch from firing again if novaDead is cleared
            // without respawnAfterDeath, which would otherwise refill hunger to 20.
            hungerLevel = 1; // prevent re-triggering
            lastDeathCause = "hunger";
            tasks.incrementTotalDeaths();
            String[] hungerDeathLines = {
                "So... hungry...",
                "Need... food...",
                "Should have eaten... earlier...",
                "I can't... go on..."
            };
            HudMessageManager.addHudMessage(hungerDeathLines[ThreadLocalRandom.current().nextInt(hungerDeathLines.length)], HudMessageManager.MessageType.CRITICAL);
            tasks.resetToSafeState();
            if (client.field_1724 != null)
                HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " collapsed from hunger! Press Y to call her back (full health).", HudMessageManager.MessageType.SPOKEN);
            companion.setStatusText("§c✝ Starved...");
            // Returning here skips regen and eating for this tick.
            return; // no further processing this tick
        }

        // ---- Health regeneration — slow drip, 1 HP every 6 ticks (~0.3s) ----
        // Regen is delayed — 5 s with no new hits (100 ticks) before it resumes.
        if (novaHealth < TaskExecutor.getNovaMaxHealth() && now % 6 == 0 && (now - lastDamageTick) >= 100) {
            novaHealth = Math.min(TaskExecutor.getNovaMaxHealth(), novaHealth + 1);
            // Apply regen to entity — when an integrated server is running, apply it on the server thread.
            if (companion.method_6032() < (float) novaHealth) {
                // Copied to a final local so the deferred task sets this tick's value even if
                // novaHealth changes before it runs.
                final float healthToSet = (float) novaHealth;
                MinecraftServer srv = client.method_1576();
                if (srv != null) {
                    // With an integrated server the entity write goes through the server thread.
                    // Without one it is applied directly.
                    srv.execute(() -> companion.method_6033(healthToSet));
                } else {
                    companion.method_6033(healthToSet);
                }
            }
            if (novaHealth % 20 == 0 && NovaLogger.isDebugEnabled())
                NovaLogger.debugLog("HEALTH_REGEN: Now " + novaHealth + "/" + TaskExecutor.getNovaMaxHealth());
        }

        // ---- Responsive eating logic ----
        // Hunger thresholds:
        //   ≤ 5  critical — eat NOW, even during tasks; ask player if no food
        //   ≤10  getting hungry — eat when idle; mid-task only at ≤ 8
        //   ≤14  opportunistic eating when idle and out of combat

        BehaviorMode currentMode = ctx.getMode();
        // Counts as a task for the eating thresholds. COMBAT is not included here, unlike the busy
        // check used before hunting.
        boolean hasActiveTask = currentMode == BehaviorMode.MINING
                || currentMode == BehaviorMode.BUILDING
                || tasks.getCraftingSystem().isCraftPending()
                || tasks.getBuildingSystem().isFlattenActive()
                || tasks.getBuildingSystem().isBuildingBlueprint();

        if (hungerLevel <= 5) {
            // CRITICAL: Eat NOW, even mid-mining or mid-building. Life > tasks.
            if (now - lastHungerCriticalLog > 200) {
                lastHungerCriticalLog = now;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: CRITICAL (" + hungerLevel + "/20) — force eating, interrupting any task (failedAttempts=" + failedEatAttempts + ")");
            }
            // failedEatAttempts allows three tries, one per tick at critical hunger. The third
            // failure asks the player at once, and after that eating is retried only every 600
            // ticks. A successful eat resets the count to 0, as does hunger being in the 6–10
            // band.
            if (failedEatAttempts < 3) {
                // First few attempts: normal eat + fast message cooldown
                boolean ate = tryEatFromInventory(client);
                if (ate) {
                    failedEatAttempts = 0;
                    return;
                }
                failedEatAttempts++;
                if (failedEatAttempts >= 3) {
                    // After 3 failed attempts: immediately ask player for food
                    lastHungerWarning = now;
                    // The cook-or-hunt block below keeps its own cooldown stamp.
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("I'm starving and have no food! Can you give me something to eat?", HudMessageManager.MessageType.SPOKEN);
                } else {
                    // Still trying — status message with shorter cooldown
                    if (now - lastHungerWarning > 200) {
                        lastHungerWarning = now;
                        if (client.field_1724 != null)
                            HudMessageManager.addHudMessage("I'm starving! I need food!", HudMessageManager.MessageType.STATUS);
                    }
                }
            } else {
                // Already asked for food — nudge with status line every 30 s
                if (now - lastHungerWarning > 600) {
                    lastHungerWarning = now;
                    boolean ate = tryEatFromInventory(client);
                    if (ate) { failedEatAttempts = 0; return; }
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("I'm starving! I have no food!", HudMessageManager.MessageType.STATUS);
                }
            }
        } else if (hungerLevel <= 10) {
            // Being in this band clears the failure count, so dropping back to ≤5 starts with
            // three fresh tries.
            failedEatAttempts = 0;
            // Getting hungry — only interrupt tasks if dangerously close to force-eat threshold
            if (hasActiveTask) {
                // Only eat mid-task at hunger ≤ 8
                if (hungerLevel <= 8 && tryEatFromInventory(client)) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Eating during task (" + hungerLevel + "/20) — too hungry to wait");
                    return;
                }
                // Remind occasionally but don't interrupt
                if (now - lastHungerWarning > 600) {
                    lastHungerWarning = now;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Getting hungry (" + hungerLevel + "/20) but finishing current task first");
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("I'm getting hungry, but I'll finish this first", HudMessageManager.MessageType.SPOKEN);
                }
            } else {
                // Not on a task — eat immediately
                if (tryEatFromInventory(client)) return;
                // Can't eat — remind player
                if (now - lastHungerWarning > 200) {
                    lastHungerWarning = now;
                    if (client.field_1724 != null)
                        HudMessageManager.addHudMessage("I'm starving! I need food!", HudMessageManager.MessageType.STATUS);
                }
            }
        }

        // ---- Opportunistic eating — even when NOT hungry, eat if food is available ----
        // Nova should keep her hunger bar full when possible, not just when critically low.
        // Checks every 20 ticks (1 sec) so she's responsive to food-giving but not spamming eat every frame.
        else if (hungerLevel <= 14 && now % 20 == 0) {
            // Only during idle/safe states
            if (!hasActiveTask && currentMode != BehaviorMode.COMBAT && currentMode != BehaviorMode.DEFENDING && tasks.getCombatSystem().getCombatTarget() == null) {
                if (tryEatFromInventory(client)) return;
            }
        }

        // ≤10 and > 5: verbal nudge, at most once a minute
        if (hungerLevel <= 10 && hungerLevel > 5) {
            if (now - lastHungerWarning > 1200) {
                lastHungerWarning = now;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Getting hungry (" + hungerLevel + "/20)");
                // Only show one of these messages, not both
                if (client.field_1724 != null) {
                    String name = PriviZaClient.cfg().companionName;
                    if (!inv.hasFood()) {
                        HudMessageManager.addHudMessage("I'm getting hungry... Got any food I can have? (" + hungerLevel + "/20)", HudMessageManager.MessageType.STATUS);
                    } else {
                        HudMessageManager.addHudMessage("Getting hungry... (" + hungerLevel + "/20)", HudMessageManager.MessageType.SPOKEN);
                    }
                }
            }
        }

        // ≤ 5 with no food in inventory → cook raw food if possible, otherwise hunt
        if (hungerLevel <= 5 && !huntingForFood && !inv.hasFood()
                && now - lastCookOrHuntTick > 600) { // 30 s cooldown for hunt logic too
            lastCookOrHuntTick = now;
            // First: try smelting raw food locally
            if (tryCookRawFood(client, companion)) return; // furnace job started, task continues
            // No raw food to cook — hunt animals
            BehaviorMode mode = ctx.getMode();
            // Blocks hunting in MINING or COMBAT mode, or during crafting, flattening or blueprint
            // building. BUILDING mode on its own does not block it.
            boolean busy = mode == BehaviorMode.MINING || mode == BehaviorMode.COMBAT
                    || tasks.getCraftingSystem().isCraftPending() || tasks.getBuildingSystem().isFlattenActive() || tasks.getBuildingSystem().isBuildingBlueprint();
            if (!busy) {
                // Only matching animals inside the 20-block box are considered.
                class_1297 animal = findHuntableAnimal(client.field_1687, companion.getPos(), 20);
                if (animal != null) {
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Critical (" + hungerLevel + ") — hunting " + animal.method_5864().method_35050());
                    huntTarget = animal;
                    huntingForFood = true;
                    if (client.field_1724 != null) {
                        HudMessageManager.addHudMessage("I'm starving! Going to hunt!", HudMessageManager.MessageType.SPOKEN);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // Inventory eating
    // ----------------------------------------------------------------

    /**
     * Try to eat from the companion's inventory.
     * Returns true if food was actually consumed.
     *
     * Uses "emergency" mode when Nova's health is critical (< 4 HP).
     * In emergency mode Nova will eat enchanted golden apples if they're the
     * only food available.
     */
    public boolean tryEatFromInventory(class_310 client) {
        var inv = ctx.getInventory();
        // Below 4 HP only the emergency selection is consulted, and if it finds nothing no other
        // selection is tried.
        boolean emergency = novaHealth < 4;
        String foodName = emergency ? inv.getBestFoodNameEmergency() : inv.getBestFoodName();
        if (foodName == null && emergency) {
            // HP critical but nothing we're willing to eat
            return false;
        }
        if (foodName == null) {
            // Starvation safety net — at hunger ≤ 6 fall back to emergency food selection
            if (novaHealth < 4 || hungerLevel <= 6) {
                foodName = inv.getBestFoodNameEmergency();
                // Also use emergency mode for hunger consumption if we're using emergency food
                if (foodName != null && hungerLevel <= 6 && novaHealth >= 4) {
                    emergency = true;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("EAT: Starvation safety net — hunger " + hungerLevel + "/20, using emergency food selection");
                }
            }
            if (foodName == null) return false;
        }

        // Actually consume from inventory slot — ONLY when we have real food.
        // The consume mechanic decrements the slot and returns hunger restoration value.
        int hungerRestore = emergency ? inv.consumeBestFoodEmergency() : inv.consumeBestFood();
        if (hungerRestore > 0) {
            hungerLevel = Math.min(20, hungerLevel + hungerRestore);
            totalFoodEaten++;
            // foodName is non-null here, because every null path returned above.
            if (emergency && foodName.toLowerCase().contains("enchanted")) {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("EAT: EMERGENCY — consumed " + foodName + " (HP was critical!) — hunger now " + hungerLevel + "/20");
            } else {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("EAT: Consumed " + foodName + " — hunger now " + hungerLevel + "/20 (+" + hungerRestore + ")");
            }

            // Visual feedback
            CompanionEntity eatEntity = (PriviZaClient.companionManager != null) ? PriviZaClient.companionManager.getCompanion() : null;
            if (eatEntity != null) {
                eatEntity.triggerHandSwing();
                for (int i = 0; i < 4; i++)
                    client.field_1713.method_3056(class_2398.field_11211,
                        eatEntity.method_23317() + (Math.random()-0.5)*0.4,
                        eatEntity.method_23318() + 1.2 + (Math.random()-0.5)*0.4,
                        eatEntity.method_23321() + (Math.random()-0.5)*0.4,
                        0, 0.05, 0);
            }

            // Chorus fruit teleports
            if (foodName.contains("chorus")) {
                if (eatEntity != null) teleportRandomly(client, eatEntity);
                if (client.field_1724 != null)
                    HudMessageManager.addHudMessage("*whoosh* Chorus fruit teleported me!", HudMessageManager.MessageType.SPOKEN);
                // Returning here skips the munch message and the surplus offer.
                return true;
            }

            if (client.field_1724 != null)
                HudMessageManager.addHudMessage("*munches on " + foodName + "*", HudMessageManager.MessageType.SPOKEN);

            // Well-fed with extras — offer surplus food to the player
            if (hungerLevel >= 16 && inv.getTotalFoodCount() > 3) {
                offerFoodToPlayer(client);
            }
            return true;
        }
        return false;
    }

    /**
     * Nova offers extra food to the player.
     */
    private void offerFoodToPlayer(class_310 client) {
        if (client.field_1724 == null) return;
        String bestFood = ctx.getInventory().getBestFoodName();
        if (bestFood == null) return;
        // Don't spam offers — check if we offered recently
        if (ctx.getGlobalTick() - lastFoodOfferTick < 6000) return; // 5 min cooldown
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("FOOD_SHARE: Offering " + bestFood + " to player");
        lastFoodOfferTick = ctx.getGlobalTick();
        String name = PriviZaClient.cfg().companionName;
        HudMessageManager.addHudMessage("I've got extra " + bestFood + "! Want some? Say 'yes please' or 'give me food'!", HudMessageManager.MessageType.STATUS);
    }

    /** Chorus fruit teleportation — find a safe random spot nearby */
    private void teleportRandomly(class_310 client, CompanionEntity e) {
        if (client.field_1687 == null || e == null) return;
        java.util.Random rand = ThreadLocalRandom.current();
        // Try up to 16 random positions within 8 blocks, requiring two free air blocks
        for (int attempt = 0; attempt < 16; attempt++) {
            // The offset falls in [-8, 8) blocks on each horizontal axis, giving a square area
            // rather than a circle.
            double tx = e.method_23317() + (rand.nextDouble() - 0.5) * 16;
            double tz = e.method_23321() + (rand.nextDouble() - 0.5) * 16;

            // Find ground Y via column scan
            double groundY = NovaWorldUtils.findGroundY(client.field_1687, class_2338.method_49637(tx, e.method_23318(), tz));
            // A result of 0 or below counts as no ground, so spots at or under Y 0 are never used.
            if (groundY <= 0) continue; // no solid ground found

            class_2338 floorPos = class_2338.method_49637(tx, groundY, tz);
            // The block at groundY and the one above it must both be air for the entity to fit.
            if (client.field_1687.method_8320(floorPos).method_26215() &&
                    client.field_1687.method_8320(floorPos.method_10084()).method_26215()) {
                e.method_5814(tx, groundY, tz);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("CHORUS: Teleported to " + (int)tx + "," + (int)groundY + "," + (int)tz);
                return;
            }
        }
        NovaLogger.debugLog("CHORUS: Failed to find safe teleport spot");
    }

    // ----------------------------------------------------------------
    // Cooking system — smelt raw food locally instead of hunting
    // ----------------------------------------------------------------

    /**
     * Cook raw food locally in a furnace instead of hunting.
     * Returns true if a furnace SMELT job was started.
     * Called when hunger ≤ 5 and no food in inventory.
     */
    private boolean tryCookRawFood(class_310 client, CompanionEntity e) {
        var inv = ctx.getInventory();
        String[] rawFoods = {"raw_beef", "raw_porkchop", "raw_chicken", "raw_mutton",
                             "raw_rabbit", "raw_salmon", "raw_cod"};
        String rawFood = null;
        // Array order sets priority: the first raw food with any count wins, so beef is cooked
        // before cod.
        for (String raw : rawFoods) {
            if (inv.countByKeyword(raw) > 0) { rawFood = raw; break; }
        }
        if (rawFood == null) return false;

        // Check for fuel — smelting without fuel is futile
        if (inv.countFuel() <= 0) return false;

        // Find a nearby furnace (within 8 blocks)
        class_2338 furnace = null;

        // Try remembered workstation first
        WorldMemory mem = WorldMemory.getInstance();
        furnace = mem.findNearestWorkstation("furnace", e.method_24515());
        // A remembered furnace must still verify in the world; if it doesn't, the box scan runs.
        if (furnace != null && !tasks.verifyFurnace(client.field_1687, furnace)) furnace = null;
        // Fall back to box scan
        if (furnace == null) {
            class_2338 center = e.method_24515();
            class_2338.class_2339 probe = new class_2338.class_2339();
            int cx = center.method_10263(), cy = center.method_10264(), cz = center.method_10260();
            // Scans 17×7×17 = 2023 positions (x and z ±8, y ±3). It stops at the first match in
            // loop order, which is not necessarily the nearest furnace.
            outer:
            for (int x = -8; x <= 8; x++)
            for (int y = -3; y <= 3; y++)
            for (int z = -8; z <= 8; z++) {
                probe.method_10103(cx + x, cy + y, cz + z);
                // One mutable probe is reused for every position. The match is copied so the
                // stored furnace does not alias the probe.
                if (tasks.verifyFurnace(client.field_1687, probe)) { furnace = probe.method_10062(); break outer; }
            }
        }
        if (furnace == null) return false; // no furnace — caller will hunt

        // One item per smelt job.
        int count = 1; // smelt 1 at a time
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("HUNGER: Cooking " + rawFood + " at furnace " + furnace.method_23854());
        tasks.getSmeltingSystem().startSmelt(furnace, rawFood, count, true);
        return true;
    }

    // ----------------------------------------------------------------
    // Findable nearby passive animal
    // ----------------------------------------------------------------

    public class_1297 findHuntableAnimal(class_638 world, class_243 pos, double radius) {
        // The box is radius*2 wide and centred on pos, so it reaches radius blocks each way. With
        // radius 20 it is a 40-block cube, and animals in its corners can be about 34.6 blocks
        // away.
        class_238 scanBox = class_238.method_30048(pos, radius * 2, radius * 2, radius * 2);
        List<class_1429> animals = world.method_8390(
                class_1429.class,
                scanBox,
                e -> {
                    // Dead entities are filtered out before the name match.
                    if (!e.method_5805()) return false;
                    String name = e.method_5864().method_35050().toLowerCase();
                    // Common huntable passives: cow, pig, chicken, sheep (wool), rabbit
                    return name.contains("cow") || name.contains("pig") || name.contains("chicken")
                            || name.contains("sheep") || name.contains("rabbit");
                }
        );
        // Picks the nearest match by distance, or null when nothing matched.
        return animals.stream()
                .min((a, b) -> Double.compare(
                        CompanionEntity.entityPos(a).method_1022(pos),
                        CompanionEntity.entityPos(b).method_1022(pos)))
                .orElse(null);
    }

    // ----------------------------------------------------------------
    // Hunting — walk to animal, melee it
    // ----------------------------------------------------------------

    public void doHunt(class_310 client, CompanionEntity e) {
        // A cleared target and a dead target both end the hunt, and both add to the kill tally.
        if (huntTarget == null || !huntTarget.method_5805()) {
            // Animal died or disappeared — end the hunt
            NovaLogger.debugLog("HUNGER: Hunt target down, collecting drops");
            huntingForFood = false;
            huntTarget = null;
            tasks.incrementTotalMobsKilled();
            TelemetryManager.recordCombatKill();
            ctx.setCooldown(20);
            return;
        }

        var inv = ctx.getInventory();
        class_1799 sword = inv.getBestTool("sword");
        if (sword.method_7960()) sword = inv.getBestTool("axe");
        ctx.setHeldItem(sword);

        double dist = e.getPos().method_1022(CompanionEntity.entityPos(huntTarget));

        // Smoothly turn to face the target
        ctx.systemSmoothFacePos(e, CompanionEntity.entityPos(huntTarget));

        // Beyond 2.5 blocks she walks toward the animal; within that range she attacks.
        if (dist > 2.5) {
            // Walk toward target using centralized movement
            ctx.systemMoveTo(e, CompanionEntity.entityPos(huntTarget), 0.3f, client.field_1687);
            e.setStatusText("Hunting...");
        } else {
            // In range — attack
            e.triggerHandSwing();
            e.setStatusText("Hunting!");

            // Attack through CombatSystem
            tasks.getCombatSystem().setCombatTarget(huntTarget);
            tasks.getCombatSystem().doMeleeAttack(client, e);

            // 10-tick cooldown between swings.
            ctx.setCooldown(10);
        }
    }

    public long getLastFoodOfferTick()        { return lastFoodOfferTick; }
    public void setLastFoodOfferTick(long v)  { lastFoodOfferTick = v; }
    public void setTotalFoodEaten(int v)      { totalFoodEaten = v; }
    public void setTotalFoodShared(int v)     { totalFoodShared = v; }

    // ----------------------------------------------------------------
    // Potion drinking
    // ----------------------------------------------------------------

    /**
     * Drink the first drinkable potion in inventory (or the equipped food slot),
     * apply its effects to Nova and keep the empty bottle.
     */
    public void doDrinkPotion(class_310 client, CompanionEntity e) {
        var inv = ctx.getInventory();
        int potionSlot = -1;
        class_1799 potionStack = class_1799.field_8037;
        for (int i = 0; i < inv.size(); i++) {
            class_1799 s = inv.getStack(i);
            if (s.method_7960()) continue;
            String name = s.method_7909().toString().toLowerCase();
            // Splash and lingering potions are thrown, not drunk
            if (name.contains("potion") && !name.contains("splash") && !name.contains("lingering")) {
                potionSlot = i;
                potionStack = s;
                break;
            }
        }
        // Fall back to the equipped food slot (slot -2 marks it)
        if (potionSlot < 0) {
            // Equipment slot 9 is checked only when no potion was found in the main slots. The -2
            // marker makes consumption clear that slot instead.
            class_1799 equipped = inv.getEquipped(9);
            if (!equipped.method_7960() && equipped.method_7909().toString().toLowerCase().contains("potion")) {
                potionStack = equipped;
                potionSlot = -2;
            }
        }
        // Both exits of this method clear the use-item pending flag so the request does not
        // repeat.
        if (potionStack.method_7960()) {
            HudMessageManager.addHudMessage("I don't have any potions to drink!", HudMessageManager.MessageType.STATUS);
            ctx.setUseItemPending(false);
            return;
        }

        String potionName = potionStack.method_7909().toString().replace("minecraft:", "").replace("_", " ");
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Drinking " + potionName);

        // Apply the effects on the integrated server thread
        MinecraftServer server = client.method_1576();
        // Without an integrated server no effects are applied, but the potion is still used up and
        // the bottle kept.
        if (server != null && e != null) {
            // The copy is taken before the lambda because the original stack is shrunk further
            // down on this thread, possibly before the server runs the task. Reading the original
            // there could find it empty and apply no effects.
            class_1799 finalPotion = potionStack.method_7972();
            server.execute(() -> {
                try {
                    class_1844 potionContents = finalPotion.method_58694(class_9334.field_49651);
                    if (potionContents == null) {
                        NovaLogger.debugLog("USE_ITEM: Potion consumed but no PotionContents component found");
                        return;
                    }
                    for (class_1293 effect : potionContents.method_57397()) {
                        String effectName = effect.method_5579().comp_349().toString().toLowerCase();
                        int amplifier = effect.method_5578();
                        int duration = effect.method_5584();
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Potion effect found: " + effectName + " (amp=" + amplifier + ", dur=" + duration + ")");

                        if (effectName.contains("instant_health") || effectName.contains("healing")) {
                            // 4 HP per level: amp 0 heals 4, amp 1 heals 8, capped at the entity's
                            // max.
                            float healAmount = 4.0f * (amplifier + 1);
                            float newHealth = Math.min(e.method_6032() + healAmount, e.method_6063());
                            e.method_6033(newHealth);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Healed Nova by " + healAmount + " -> " + newHealth + " HP");
                        } else if (effectName.contains("regeneration")) {
                            // Regen is applied at once, capped at 10 HP
                            float regenTotal = Math.min(duration / 20.0f, 10.0f);
                            float newHealth = Math.min(e.method_6032() + regenTotal, e.method_6063());
                            e.method_6033(newHealth);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Regen applied, healed Nova by " + regenTotal + " -> " + newHealth + " HP");
                        } else if (effectName.contains("instant_damage") || effectName.contains("harming")) {
                            // 6 per level: 6 at amp 0, 12 at amp 1. Health never drops below 1.
                            float dmg = 6.0f * (amplifier + 1);
                            float newHealth = Math.max(e.method_6032() - dmg, 1.0f);
                            e.method_6033(newHealth);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Damage potion hit Nova for " + dmg + " -> " + newHealth + " HP");
                        } else if (effectName.contains("poison")) {
                            // Poison never kills: leaves at least 1 HP
                            float poisonDmg = Math.min(duration / 25.0f, 8.0f);
                            float newHealth = Math.max(e.method_6032() - poisonDmg, 1.0f);
                            e.method_6033(newHealth);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Poison hit Nova for " + poisonDmg + " -> " + newHealth + " HP");
                        } else if (effectName.contains("speed") || effectName.contains("swiftness")) {
                            // Math.max keeps the longer of the running and new durations rather
                            // than adding them.
                            speedBoostTicks = Math.max(speedBoostTicks, duration);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Speed boost applied for " + duration + " ticks");
                        } else if (effectName.contains("strength")) {
                            strengthBoostTicks = Math.max(strengthBoostTicks, duration);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Strength boost applied for " + duration + " ticks");
                        } else if (effectName.contains("fire_resistance")) {
                            fireResistanceTicks = Math.max(fireResistanceTicks, duration);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Fire resistance applied for " + duration + " ticks");
                        }
                    }
                } catch (Exception ex) {
                    NovaLogger.debugLog("USE_ITEM: Failed to parse potion effects — " + ex.getClass().getSimpleName());
                }
            });
        }

        // Use up the potion
        if (potionSlot == -2) {
            inv.clearEquipSlot(9);
        } else {
            potionStack.method_7934(1);
            if (potionStack.method_7960()) inv.clearSlot(potionSlot);
        }

        // Keep the empty bottle
        Optional.ofNullable(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", "glass_bottle")))
                .ifPresent(bottle -> inv.insertOrDrop(new class_1799(bottle, 1), ctx.getCachedCompanion()));
        if (e != null) e.triggerHandSwing();
        String companionName = PriviZaClient.cfg().companionName;
        HudMessageManager.addHudMessage(companionName + " drank " + potionName + "! (empty bottle saved)", HudMessageManager.MessageType.SPOKEN);
        ctx.setUseItemPending(false);
    }

    public boolean hasFireResistance()     { return fireResistanceTicks > 0; }
    public boolean hasSpeedBoost()         { return speedBoostTicks > 0; }
    public boolean hasStrengthBoost()      { return strengthBoostTicks > 0; }
    public int     getFireResistanceTicks() { return fireResistanceTicks; }
    public int     getSpeedBoostTicks()     { return speedBoostTicks; }
    public int     getStrengthBoostTicks()  { return strengthBoostTicks; }

}
