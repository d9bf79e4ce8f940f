package com.priviza.tasks.systems;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3218;

/**
 * Owns all mob farm / guard mode state and tick logic.
 *
 * <p>Mob farm mode roots the companion at an exact block position, then each tick:
 * <ol>
 *   <li>Collects nearby {@link net.minecraft.class_1542} item entities.</li>
 *   <li>Attacks hostile mobs within 16-block detection / 8-block attack radius.</li>
 *   <li>Reports collected-items and attack counts via HUD every 60 seconds.</li>
 * </ol>
 */
public class MobFarmSystem implements Recoverable {
    // ─── Collaborator ──────────────────────────────────────────────────────
    private final TaskExecutor tasks;
    /**
     * The context is read once here, so the executor must already hold its context when this
     * system is built.
     */
    private final NovaContext ctx;

    // ─── State ─────────────────────────────────────────────────────────────
    private boolean mobFarmMode    = false;
    private boolean guardingSpot   = false;
    private class_2338 mobFarmPos  = null;
    private class_2338 guardPos    = null;
    /** Pickup radius for mob farm drop collection (blocks). */
    private int    guardPickupRadius = 5;
    /**
     * Collected and kill counts are reset by start and forceReset but not by stop, so the stats
     * getters still report the last session after stopping.
     */
    private int    mobFarmCollected  = 0;   // total items collected this session
    private long   mobFarmLastReport = 0;   // system-ms of last HUD report
    private int    mobFarmTicks     = 0;    // tick counter for periodic sub-tasks
    /**
     * Counts attacks queued against hostiles, not confirmed deaths; it rises by at most one per
     * tick.
     */
    private int    mobFarmKills     = 0;    // total attacks on hostiles

    public MobFarmSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        this.ctx = tasks.getContext();
    }

    // ─── State accessors ────────────────────────────────────────────────────

    /** @return true when mob farm mode is active. */
    public boolean isMobFarmMode() { return mobFarmMode; }

    public void setMobFarmMode(boolean mobFarmMode) {
        this.mobFarmMode = mobFarmMode;
    }

    // ─── Lifecycle ──────────────────────────────────────────────────────────

    /**
     * Starts guard / mob-farm mode: lock the companion at his current position.
     *
     * <p>Sets {@code mobFarmMode} and {@code guardingSpot} to true, captures the
     * current block position, enables staying and switches to DEFENDING mode.</p>
     *
     * @param mc Minecraft client.
     */
    public void startMobFarm(class_310 mc) {
        // Without a client player and world the call does nothing, and the mode and position stay
        // unchanged.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        CompanionEntity comp = ctx.getCachedCompanion();
        if (comp == null) {
            NovaLogger.debugLog("MOB_FARM: No companion entity — cannot start");
            return;
        }
        // The spot is taken from the companion's position, not the player's; guardPos starts equal
        // to mobFarmPos.
        mobFarmPos      = comp.method_24515();
        guardPos        = mobFarmPos;
        mobFarmMode     = true;
        guardingSpot    = true;
        mobFarmCollected = 0;
        mobFarmKills    = 0;
        // Setting the last report to now means the first progress summary comes a full 60 seconds
        // after starting.
        mobFarmLastReport = System.currentTimeMillis();
        mobFarmTicks    = 0;
        // Stay put — prevent any follow / wander
        ctx.setStaying(true);
        // The dispatcher routes DEFENDING into its combat handling, not into following.
        ctx.setMode(BehaviorMode.DEFENDING);
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Started guarding at " + mobFarmPos.method_23854()
                + " (pickup radius=" + guardPickupRadius + ", attack radius=8)");
        if (mc.field_1724 != null) {
            HudMessageManager.addHudMessage("Guarding this spot! I'll collect drops and fight off mobs.",
                    HudMessageManager.MessageType.SPOKEN);
        }
    }

    /**
     * Stops guard / mob-farm mode and clears staying.
     * Clears the mobFarmMode flag, pos, guard pos and tick counter.
     */
    public void stopMobFarm() {
        // Stopping when not farming is a no-op, so a separate stay order is left untouched.
        // Behavior mode is not switched back from DEFENDING here.
        if (!mobFarmMode) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Stopped — collected " + mobFarmCollected
                + " items, killed " + mobFarmKills + " mobs");
        mobFarmMode  = false;
        guardingSpot = false;
        mobFarmPos   = null;
        guardPos     = null;
        ctx.setStaying(false);
        mobFarmTicks = 0;
    }

    /**
     * Convenience alias forwarding to {@link #stopMobFarm()}.
     */
    public void stopGuarding() {
        stopMobFarm();
    }

    // ─── Tick ───────────────────────────────────────────────────────────────

    /**
     * Per-tick logic: keeps the companion rooted, collects nearby dropped items,
     * attacks nearby hostile mobs within range, and announces periodic HUD
     * summaries so the player knows what the companion is doing.
     *
     * @param mc        Minecraft client.
     * @param companion the companion entity (may be null if not yet loaded).
     */
    public void tickMobFarm(class_310 mc, CompanionEntity companion) {
        // The tick only runs while farming and while the client player and world both exist.
        if (!mobFarmMode || mc.field_1724 == null || mc.field_1687 == null) return;
        if (companion == null) return;
        mobFarmTicks++;

        // Drift guard — if the companion wanders, drag him back immediately
        if (mobFarmPos != null) {
            // Drift is measured against the point built from mobFarmPos with a 2-block tolerance.
            // The rest of the tick still runs while walking back, so pickups and attacks continue.
            double dist = companion.getPos().method_1022(class_243.method_24953(mobFarmPos));
            if (dist > 2.0) {
                ctx.moveTo(companion, class_243.method_24953(mobFarmPos), 0.22f, mc.field_1687);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Drifted " + String.format("%.1f", dist)
                        + " blocks — walking back to farm pos");
            }
        }

        // ── Item collection ──
        CompanionInventory inventory = ctx.getInventory();
        // The box is sized from twice the pickup radius (5 → 10) with a fixed height of 6. It only
        // pre-filters; the exact radius check below decides what gets picked up.
        int scanDiameter = guardPickupRadius * 2;
        class_238 itemBox = class_238.method_30048(companion.getPos(), scanDiameter, 6, scanDiameter);
        java.util.List<class_1542> nearbyDrops = mc.field_1687.method_8390(
                class_1542.class, itemBox, item -> item.method_5805() && item.field_6012 > 4);
        for (class_1542 drop : nearbyDrops) {
            double distToDrop = CompanionEntity.entityPos(drop).method_1022(companion.getPos());
            // Straight-line distance check, so drops in the box corners beyond the radius are
            // skipped.
            if (distToDrop > guardPickupRadius) continue;
            class_1799 stack = drop.method_6983().method_7972();
            if (stack.method_7960()) continue;
            // Only empty slots are counted, so once none are left, drops are skipped even if they
            // could stack onto a partial slot.
            if (inventory.getEmptySlotCount() <= 0) {
                // Inventory full — complaint every 30 ticks to avoid spam
                if (mobFarmTicks % 30 == 0) {
                    HudMessageManager.addHudMessage("My inventory is full! I can't pick up more drops.",
                            HudMessageManager.MessageType.STATUS);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Inventory full — cannot pick up " + stack.method_7909());
                }
                continue;
            }
            class_1799 leftover = inventory.insert(stack);
            // Picked-up count is the offered count minus what did not fit, e.g. 16 offered and 4
            // left over gives 12. Zero means nothing fit, and the drop is left alone.
            int pickedUp = stack.method_7947() - leftover.method_7947();
            if (pickedUp <= 0) continue;
            mobFarmCollected += pickedUp;
            // Remove from world
            final int dropId = drop.method_5628();
            final boolean takeAll = leftover.method_7960();
            final int remainCount = leftover.method_7947();
            TaskExecutor.serverExecute(mc, () -> {
                class_3218 sw = TaskExecutor.getServerWorld(mc);
                if (sw != null) {
                    class_1297 e = sw.method_8469(dropId);
                    if (e instanceof class_1542 itemEntity) {
                        if (takeAll) {
                            itemEntity.method_31472();
                        } else {
                            // A partial pickup shrinks the drop to the remaining count instead of
                            // removing it.
                            itemEntity.method_6983().method_7939(remainCount);
                        }
                    }
                }
            });
            // Also remove client-side so it disappears visually right away
            if (leftover.method_7960()) {
                drop.method_31472();
            } else {
                drop.method_6983().method_7939(leftover.method_7947());
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Picked up " + pickedUp + "x " + stack.method_7909());
        }

        // ── Attack nearby hostiles ──
        class_238 mobBox = class_238.method_30048(companion.getPos(), 16, 6, 16);
        java.util.List<class_1588> nearbyHostiles = mc.field_1687.method_8390(
                class_1588.class, mobBox, h -> h.method_5805());
        for (class_1588 hostile : nearbyHostiles) {
            double distToMob = CompanionEntity.entityPos(hostile).method_1022(companion.getPos());
            // The first hostile in list order that is within range is chosen; the rest wait for
            // later ticks.
            if (distToMob > 8.0) continue;
            // Use best sword, then best axe, otherwise barehand
            class_1799 sword = inventory.getBestTool("sword");
            class_1799 weapon = sword.method_7960() ? inventory.getBestTool("axe") : sword;
            float damage = 1.0f;
            if (!weapon.method_7960()) {
                if (CompanionEntity.isSword(weapon.method_7909())) {
                    // Swords scale with tier, e.g. tier 2 gives 4 + 2 × 1.5 = 7.0. Axes deal a
                    // flat 5.0, and anything else, including an empty hand, deals 1.0.
                    damage = 4.0f + CompanionEntity.getToolTier(weapon.method_7909()) * 1.5f;
                } else if (CompanionEntity.isAxe(weapon.method_7909())) {
                    damage = 5.0f;
                }
            }
            final int hostileId = hostile.method_5628();
            final int companionId = companion.method_5628();
            final float dmg = damage;
            // The hit is applied on the server by id and only if the target is still alive there.
            // If the companion cannot be found as a class_1309, the other damage source is used.
            TaskExecutor.serverExecute(mc, () -> {
                class_3218 sw = TaskExecutor.getServerWorld(mc);
                if (sw != null) {
                    class_1297 e = sw.method_8469(hostileId);
                    if (e != null && e.method_5805()) {
                        class_1297 novaEntity = sw.method_8469(companionId);
                        if (novaEntity instanceof class_1309 novaLiving) {
                            e.method_64397(sw, sw.method_48963().method_48812(novaLiving), dmg);
                        } else {
                            e.method_64397(sw, sw.method_48963().method_48830(), dmg);
                        }
                    }
                }
            });
            // The swing and held item are shown on the client right away, whether or not the
            // server hit lands.
            companion.method_6104(class_1268.field_5808);
            ctx.setHeldItem(weapon);
            mobFarmKills++;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Attacked " + hostile.method_5864().method_35050()
                    + " (kills: " + mobFarmKills + ")");
            break; // One target per tick
        }

        // ── Report progress every 60 seconds ──
        long now = System.currentTimeMillis();
        // Timing uses wall-clock milliseconds, not ticks, so reports follow real time whatever the
        // tick rate.
        if (now - mobFarmLastReport >= 60_000L) {
            mobFarmLastReport = now;
            String hudMsg = "Collected " + mobFarmCollected + " items and killed " + mobFarmKills + " mobs so far!";
            if (mc.field_1724 != null) {
                HudMessageManager.addHudMessage(hudMsg, HudMessageManager.MessageType.SPOKEN);
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("MOB_FARM: Progress report — " + mobFarmCollected + " items, " + mobFarmKills + " kills");
        }

        // ── Status text ──
        companion.setStatusText("Farming: " + mobFarmCollected + " items, " + mobFarmKills + " kills");
    }

    // ─── Utility / wiring ───────────────────────────────────────────────────

    /** Reset all mob-farm / guard state. */
    public void forceReset() {
        // Unlike stopMobFarm, this does not clear staying and does not touch mobFarmLastReport.
        mobFarmMode     = false;
        guardingSpot    = false;
        mobFarmPos      = null;
        guardPos        = null;
        mobFarmCollected = 0;
        mobFarmKills    = 0;
        mobFarmTicks    = 0;
    }

    // ─── Wiring for TaskExecutor state sync ─────────────────────────────────

    public void setGuardPos(class_2338 guardPos) {
        this.guardPos = guardPos;
    }

    public void setGuardingSpot(boolean guardingSpot) {
        this.guardingSpot = guardingSpot;
    }

    // ─── Accessors for stats reporting ──────────────────────────────────────

    public int getMobFarmCollected() { return mobFarmCollected; }
    public int getMobFarmKills()     { return mobFarmKills; }
    public class_2338   getMobFarmPos()       { return mobFarmPos; }

    public void setMobFarmPos(class_2338 mobFarmPos) {
        this.mobFarmPos = mobFarmPos;
    }

    /**
     * The tick counter sets the phase of the 30-tick full-inventory message.
     */
    public void setMobFarmTicks(int mobFarmTicks) { this.mobFarmTicks = mobFarmTicks; }

    // ─── Crash Recovery ─────────────────────────────────────────────────────

    @Override
    public void recoverFromError() {
        // Recovery clears only the flags and positions; counters, ticks and staying are kept.
        setMobFarmMode(false);
        setGuardingSpot(false);
        setMobFarmPos(null);
        setGuardPos(null);
    }
}
