package com.priviza.tasks.systems;

import com.priviza.ai.StructureLocator;
import com.priviza.ai.WorldMemory;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.NovaWorldUtils;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Dimension awareness system.
 *
 * <p>Handles all per-dimension gameplay intelligence

 * <ul>
 *   <li><b>Dimension transitions</b> — greeting, inventory warnings, state reset</li>
 *   <li><b>Portal detection</b> — auto-save portal waypoints across all dimensions</li>
 *   <li><b>Nether awareness</b> — lava rescue, mob detection, fireball dodge, hazard avoidance</li>
 *   <li><b>End awareness</b> — void protection, crystal targeting, dragon phases, breath dodge,
 *       enderman awareness, return portal detection</li>
 * </ul>
 *
 * <p>Uses {@link TaskExecutor} references for shared state accessed by other systems.
 */
public class DimensionAwarenessSystem {

    // ======================== Dimension Awareness State ========================
    private long lastDimWarnTick = 0;
    /** Cooldown for dimension proactive warnings and danger scans (ticks). */
    public static final long DIM_WARN_COOLDOWN = 600L; // 30 seconds

    private long lastPortalScanTick = 0;

    // Nether-specific
    private long lastGhastCoverTick = 0;

    /** Nether lava rescue state */
    private boolean netherLavaTeleported = false;
    private long lastNetherLavaTeleportTick = 0;

    /** Track dimension transitions for prep warnings */
    private boolean hasVisitedNether = false;
    /**
     * These flags are never cleared, so the first-visit greeting appears once per instance.
     */
    private boolean hasVisitedEnd = false;

    /** End crystal tracking for dragon fight phases */
    private int endCrystalsDestroyed = 0;
    /**
     * Once true, crystal scanning stops until resetEndState.
     */
    private boolean endCrystalsAllDestroyed = false;
    /** Count consecutive empty crystal scans to confirm all destroyed */
    private int consecutiveEmptyCrystalScans = 0;
    private long lastEndCrystalScanTick = 0;

    /** Dragon fight state */
    private long lastDragonBreathDodgeTick = 0;
    private boolean endDragonDefeated = false;
    /**
     * This is null until the return portal is found. It is compared with each new find to avoid
     * saving the same position again.
     */
    private class_2338 endReturnPortalPos = null;
    private long lastEndVoidCheckTick = 0;

    private final TaskExecutor tasks;

    /** Shared context — reference obtained from tasks.getContext(). */
    private final NovaContext ctx;

    /**
     * Construct with a reference to the TaskExecutor for cross-system access.
     *
     * @param tasks the parent TaskExecutor that owns shared state
     */
    public DimensionAwarenessSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is fetched once here, and every later call uses this reference.
        this.ctx = tasks.getContext();
    }

    /** Reset all End-specific state when transitioning to a new dimension. */
    private void resetEndState() {
        // This is called only from tickDimensionTransitions on entry into the_end. The next
        // crystal scan then starts from zero.
        endCrystalsDestroyed = 0;
        endCrystalsAllDestroyed = false;
        consecutiveEmptyCrystalScans = 0;
        endDragonDefeated = false;
        endReturnPortalPos = null;
    }



    // ======================== DIMENSION AWARENESS SYSTEM ========================

    /**
     * Per-tick dimension awareness — dispatches to dimension-specific behavior modules.
     *
     * <p><b>Dispatch order:</b>
     * <ol>
     *   <li>Cross-dimension: portal waypoint auto-save (tickPortalDetection)</li>
     *   <li>Overworld: nothing further</li>
     *   <li>Nether: lava rescue, mob awareness, fireball dodge, lava avoidance,
     *       soul sand avoidance</li>
     *   <li>End: void protection, edge detection, crystal targeting, dragon phases,
     *       breath dodge, enderman awareness, return portal detection</li>
     * </ol>
     */
    public void tickDimensionAwareness(class_310 client, CompanionEntity companion) {
        if (client.field_1687 == null || companion == null) return;

        // dim is the value tickDimensionTransitions stored before calling this method. It is the
        // key path only, such as "the_nether", with no namespace.
        String dim = getLastKnownDimension();
        // novaPos is captured once and shared by every handler this tick. A teleport in
        // tickNetherLavaRescue is not reflected in the novaPos seen by the handlers after it.
        class_2338 novaPos = companion.method_24515();
        long globalTick = ctx.getGlobalTick();
        // canWarn is computed once per tick, and handlers that warn set lastDimWarnTick without
        // refreshing it. Every later handler in the same tick still sees true, so one tick can
        // post several HUD messages. The threshold comes from ctx.gcfg().dimWarnCooldown.
        boolean canWarn = (globalTick - lastDimWarnTick) >= ctx.gcfg().dimWarnCooldown;
        CompanionInventory inventory = ctx.getInventory();

        // ===== Always auto-save portals in any dimension =====
        tickPortalDetection(client, companion, dim, novaPos, globalTick, canWarn);

        // Overworld and any other path reach neither branch below. Only portal saving runs for
        // them.
        if ("overworld".equals(dim)) return;

        if ("the_nether".equals(dim)) {
            tickNetherLavaRescue(client, companion, novaPos, globalTick, canWarn);
            tickNetherMobAwareness(client, companion, novaPos, globalTick, canWarn, inventory);
            tickNetherFireballDodge(client, companion, novaPos);
            tickNetherLavaAvoidance(client, companion, novaPos, globalTick, canWarn);
            tickNetherSoulSandAvoidance(client, companion, novaPos);
        } else if ("the_end".equals(dim)) {
            // The End handlers run in this fixed order each tick and all share the same novaPos
            // and canWarn.
            tickEndVoidProtection(client, companion, novaPos, globalTick, canWarn);
            tickEndVoidEdgeDetection(client, companion, novaPos, globalTick, canWarn);
            tickEndEdgeDetection(client, companion, novaPos, canWarn);
            tickEndCrystalTargeting(client, companion, globalTick, canWarn, inventory);
            tickEndDragonFight(client, companion, globalTick, canWarn, inventory);
            tickEndDragonBreathDodge(client, companion, globalTick, canWarn);
            tickEndEndermanAwareness(client, companion);
            tickEndReturnPortalDetection(client, companion, globalTick, canWarn);
        }
    }

    // 2ac. Portal waypoint auto-save — runs every 200 ticks (10 seconds)
    private void tickPortalDetection(class_310 client, CompanionEntity companion,
            String dim, class_2338 novaPos, long globalTick, boolean canWarn) {
        // The scan runs at most once per 200 ticks. With lastPortalScanTick starting at 0, the
        // first scan needs globalTick of at least 200.
        if (globalTick - lastPortalScanTick < 200) return;
        lastPortalScanTick = globalTick;

        // check is moved for every probe and is never stored. Stored positions come from
        // method_10062.
        class_2338.class_2339 check = new class_2338.class_2339();
        int npX = novaPos.method_10263(), npY = novaPos.method_10264(), npZ = novaPos.method_10260();
        // Every second block is probed: 21 x 11 x 21 = 4851 positions within ±20 horizontally and
        // ±10 vertically. Odd offsets are never probed.
        for (int dx = -20; dx <= 20; dx += 2) {
            for (int dy = -10; dy <= 10; dy += 2) {
                for (int dz = -20; dz <= 20; dz += 2) {
                    check.method_10103(npX + dx, npY + dy, npZ + dz);
                    if (client.field_1687.method_8320(check).method_26204() == class_2246.field_10316) {
                        // Found a portal — trace down to the lowest portal block
                        class_2338 portalBase = check.method_10062();
                        // The downward trace is capped at 64 steps, so a tall column cannot keep
                        // the loop going past that.
                        int safety = 0;
                        while (safety++ < 64 && client.field_1687.method_8320(portalBase.method_10074()).method_26204() == class_2246.field_10316) {
                            portalBase = portalBase.method_10074();
                        }
                        // Only the_nether uses its own key. Every other dimension writes to
                        // "nether_portal_overworld".
                        String waypointName = "the_nether".equals(dim) ? "nether_portal_nether" : "nether_portal_overworld";
                        WorldMemory mem = WorldMemory.getInstance();
                        class_2338 existing = mem.getLocation(waypointName);
                        boolean isNew = existing == null;
                        // A stored waypoint is replaced only when this base is closer to Nova's
                        // current position than the stored one, both measured with method_19455
                        // from novaPos.
                        if (isNew || novaPos.method_19455(portalBase) < novaPos.method_19455(existing)) {
                            // Both WorldMemory and the TaskExecutor waypoint maps are updated and
                            // saved, so each accepted portal causes two writes.
                            mem.rememberLocation(waypointName, portalBase);
                            mem.save();
                            tasks.getWaypointsMap().put(waypointName, portalBase);
                            tasks.getWaypointDimensionsMap().put(waypointName, dim);
                            tasks.saveWaypointsToDisk();
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PORTAL_DETECT: Saved " + waypointName + " at " + portalBase.method_23854());
                        }
                        // If portal is very close, alert player
                        double portalDist = novaPos.method_19455(portalBase);
                        // The proximity alert fires for known portals as well as new ones, subject
                        // to canWarn.
                        if (portalDist <= 5.0 && canWarn && client.field_1724 != null) {
                            HudMessageManager.addHudMessage("I see a portal!", HudMessageManager.MessageType.SPOKEN);
                            lastDimWarnTick = globalTick;
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PORTAL_DETECT: Portal within 5 blocks at " + portalBase.method_23854());
                        }
                        // The first hit in loop order wins: lowest dx, then dy, then dz. That hit
                        // is not necessarily the portal nearest to Nova.
                        return; // One portal per scan is enough
                    }
                }
            }
        }
    }

    // 2ac. Nether lava self-rescue — teleport if Nova is in lava
    private void tickNetherLavaRescue(class_310 client, CompanionEntity companion,
            class_2338 novaPos, long globalTick, boolean canWarn) {
        // Lava counts whether it is at Nova's position or in the block under her.
        boolean inLava = client.field_1687.method_8320(novaPos).method_26204() == class_2246.field_10164
                || client.field_1687.method_8320(novaPos.method_10074()).method_26204() == class_2246.field_10164;
        // Leaving lava clears the flag at once. The 600-tick wait only applies while Nova stays in
        // lava without a break.
        if (!inLava) {
            // Reset the cooldown flag when Nova is no longer in lava
            netherLavaTeleported = false;
            return;
        }
        // Enforce a cooldown between rescues (30s = 600 ticks)
        // Resets once Nova gets out of lava, but floors rapid repeated teleports
        if (netherLavaTeleported && (globalTick - lastNetherLavaTeleportTick) > 600L) {
            netherLavaTeleported = false;
            NovaLogger.debugLog("NETHER_LAVA: 30s cooldown expired — re-enabling rescue");
        }
        if (netherLavaTeleported) return;
        if (client.field_1724 == null) return;

        // The flag is set only after the player check. With no player, the rescue is retried on
        // the next tick.
        netherLavaTeleported = true;
        lastNetherLavaTeleportTick = globalTick;
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        companion.method_6082(playerPos.field_1352, playerPos.field_1351, playerPos.field_1350, true);
        // The teleport always happens. Only the HUD message waits for canWarn.
        if (canWarn) {
            HudMessageManager.addHudMessage("Whoa! I fell in lava! Teleporting to you!", HudMessageManager.MessageType.CRITICAL);
            lastDimWarnTick = globalTick;
        }
        NovaLogger.debugLog("NETHER_LAVA: Nova fell in lava — teleported to player");
    }

    // 2ad. Nether mob awareness — warn about hostile mobs with direction
    private void tickNetherMobAwareness(class_310 client, CompanionEntity companion,
            class_2338 novaPos, long globalTick, boolean canWarn, CompanionInventory inventory) {
        if (client.field_1724 == null) return;
        // Only check every 20 ticks (1 second) to avoid spam
        if (globalTick % 20 != 0) return;
        class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
        // At most one mob message per run. Which mob gets it depends on the order method_8333
        // returns entities in.
        boolean warnedThisTick = false;
        // The search box is centered on the player, not on Nova. Distances and directions below
        // are also measured from the player.
        for (class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(playerPos, 60.0, 30.0, 60.0), e -> e.method_5805())) {
            // Mob types are matched by substring on the lowercased value from method_35050.
            String mobType = entity.method_5864().method_35050().toLowerCase();
            double dist = CompanionEntity.entityPos(entity).method_1022(playerPos);
            String dir = StructureLocator.getDirection(client.field_1724.method_24515(), entity.method_24515());
            // Ghast: warn and take cover (fireball shooter, massive range)
            if (mobType.contains("ghast") && dist < 30.0 && canWarn && !warnedThisTick) {
                HudMessageManager.addHudMessage(
                    "Ghast spotted " + (int) dist + " blocks " + dir + "! Taking cover!",
                    HudMessageManager.MessageType.STATUS);
                lastDimWarnTick = globalTick;
                warnedThisTick = true;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NETHER_MOB: Ghast at dist=" + (int) dist + " — taking cover");
                }
                // Move Nova away from ghast toward cover (every 10s)
                if (globalTick - lastGhastCoverTick >= 200L) {
                    lastGhastCoverTick = globalTick;
                    // Move away from ghast
                    class_243 ghastPos = CompanionEntity.entityPos(entity);
                    class_243 awayDir = companion.getPos().method_1020(ghastPos).method_1029();
                    // Try to find solid block to hide behind (within 5 blocks)
                    for (int i = 1; i <= 5; i++) {
                        // The (int) casts truncate toward zero. With awayDir.x = 0.6 the X offsets
                        // for i = 1..5 are 0, 1, 1, 2, 3, so the first probes can fall in Nova's
                        // own column.
                        class_2338 coverPos = companion.method_24515().method_10069(
                            (int)(awayDir.field_1352 * i), 0, (int)(awayDir.field_1350 * i));
                        if (client.field_1687.method_8320(coverPos).method_26212(client.field_1687, coverPos)) {
                            // Move just behind the cover block
                            class_2338 hideBehind = coverPos.method_10069((int)awayDir.field_1352, 0, (int)awayDir.field_1350);
                            // Both the spot and the block above it must be non-solid for Nova to
                            // fit there.
                            if (!client.field_1687.method_8320(hideBehind).method_26212(client.field_1687, hideBehind)
                                && !client.field_1687.method_8320(hideBehind.method_10084()).method_26212(client.field_1687, hideBehind.method_10084())) {
                                ctx.systemMoveTo(companion,
                                    class_243.method_24953(hideBehind), 0.35f, client.field_1687);
                                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NETHER_GHAST_COVER: Moving to " + hideBehind.method_23854());
                            }
                            // The search stops at the first solid block, whether or not a hiding
                            // spot next to it was usable.
                            break;
                        }
                    }
                }
            }
            // Piglin: warn about armor-based aggro (any piglin type except brutes)
            if (mobType.contains("piglin") && !mobType.contains("brute") && dist < 16.0 && canWarn && !warnedThisTick) {
                boolean playerHasGold = false;
                boolean novaHasGold = false;
                // Check player's armor slots
                // MC slot order: 36=boots, 37=leggings, 38=chestplate, 39=helmet
                for (int slot = 36; slot <= 39; slot++) {
                    class_1799 armorPiece = client.field_1724.method_31548().method_5438(slot);
                    String itemId = armorPiece.method_7909().toString().toLowerCase();
                    if (itemId.contains("gold")) {
                        playerHasGold = true;
                        break;
                    }
                }
                // Check Nova's armor
                for (int i = 0; i < inventory.size(); i++) {
                    class_1799 stack = inventory.getStack(i);
                    if (stack.method_7960()) continue;
                    String itemId = stack.method_7909().toString().toLowerCase();
                    if (itemId.contains("gold") && (itemId.contains("helmet") || itemId.contains("chestplate")
                            || itemId.contains("leggings") || itemId.contains("boots"))) {
                        novaHasGold = true;
                        break;
                    }
                }
                // When both have gold, no branch runs and warnedThisTick stays false, so a later
                // mob can still warn.
                if (!playerHasGold && !novaHasGold) {
                    // Both lack gold — ALL piglins will be hostile!
                    HudMessageManager.addHudMessage(
                        "Piglins nearby! Neither of us has gold armor — they might attack!",
                        HudMessageManager.MessageType.SPOKEN);
                    lastDimWarnTick = globalTick;
                    warnedThisTick = true;
                    NovaLogger.debugLog("NETHER_MOB: Piglin warning — neither player nor Nova has gold armor");
                } else if (!playerHasGold) {
                    HudMessageManager.addHudMessage(
                        "Piglins nearby! You should wear gold armor to keep them calm.",
                        HudMessageManager.MessageType.SPOKEN);
                    lastDimWarnTick = globalTick;
                    warnedThisTick = true;
                    NovaLogger.debugLog("NETHER_MOB: Piglin warning — player has no gold armor");
                } else if (!novaHasGold) {
                    HudMessageManager.addHudMessage(
                        "There are piglins here and I don't have gold armor!",
                        HudMessageManager.MessageType.STATUS);
                    lastDimWarnTick = globalTick;
                    warnedThisTick = true;
                    NovaLogger.debugLog("NETHER_MOB: Piglin warning — Nova has no gold armor");
                }
                // If both have gold, no warning needed — no spam
            }
            // Blaze: warn (ranged fireball attacker, dangerous in open)
            if (mobType.contains("blaze") && dist < 20.0 && canWarn && !warnedThisTick) {
                HudMessageManager.addHudMessage(
                    "Blaze spotted " + (int) dist + " blocks " + dir + "! Use a bow if you can!",
                    HudMessageManager.MessageType.STATUS);
                lastDimWarnTick = globalTick;
                warnedThisTick = true;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NETHER_MOB: Blaze at dist=" + (int) dist);
                }
            }
            // Wither skeleton: warn (melee, gives Wither effect)
            if (mobType.contains("wither_skeleton") && dist < 18.0 && canWarn && !warnedThisTick) {
                HudMessageManager.addHudMessage(
                    "Wither Skeleton " + (int) dist + " blocks " + dir + "! Watch out for the Wither effect!",
                    HudMessageManager.MessageType.CRITICAL);
                lastDimWarnTick = globalTick;
                warnedThisTick = true;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NETHER_MOB: Wither skeleton at dist=" + (int) dist);
                }
            }
        }
    }

    // ======================== NETHER HAZARDS ========================

    // 2ad. Nether fireball dodge — strafe when a ghast fires a fireball toward Nova
    private void tickNetherFireballDodge(class_310 client, CompanionEntity companion,
            class_2338 novaPos) {
        for (class_1297 fbEntity : client.field_1687.method_8333(null,
                class_238.method_30048(companion.getPos(), 20.0, 20.0, 20.0),
                e -> e.method_5805() && e.method_5864().method_35050().toLowerCase().contains("fireball"))) {
            class_243 fbPos = CompanionEntity.entityPos(fbEntity);
            class_243 fbVel = fbEntity.method_18798();
            class_243 novaVec = companion.getPos();
            double fbDist = fbPos.method_1022(novaVec);
            if (fbDist < 20.0 && fbVel.method_1027() > 0.001) {
                class_243 toNova = novaVec.method_1020(fbPos).method_1029();
                class_243 fbDir = fbVel.method_1029();
                // Both vectors are unit length, so dot > 0.5 means the fireball is heading within
                // 60 degrees of Nova.
                double dot = toNova.method_1026(fbDir);
                if (dot > 0.5) {
                    // Predict impact point along fireball's path
                    class_243 fbToNova = novaVec.method_1020(fbPos);
                    // projLen is Nova's distance along the flight line. Example: a fireball at
                    // (0,0,0) moving +X with Nova at (10,0,3) gives projLen 10, closest point
                    // (10,0,0) and missDistance 3, so a dodge is attempted.
                    double projLen = fbToNova.method_1026(fbDir);
                    class_243 closestPoint = fbPos.method_1019(fbDir.method_1021(projLen));
                    double missDistance = closestPoint.method_1022(novaVec);
                    if (missDistance < 4.0) {
                        // Perpendicular strafe away from predicted impact point
                        class_243 strafeDir = new class_243(-fbDir.field_1350, 0, fbDir.field_1352).method_1029();
                        class_243 side1 = novaVec.method_1019(strafeDir.method_1021(3.0));
                        class_243 side2 = novaVec.method_1019(strafeDir.method_1021(-3.0));
                        double dist1 = side1.method_1022(closestPoint);
                        double dist2 = side2.method_1022(closestPoint);
                        // The side farther from the predicted closest point is chosen.
                        class_243 dodgeTarget = dist1 > dist2 ? side1 : side2;
                        class_2338 dodgeBlock = class_2338.method_49638(dodgeTarget);
                        // The block under the dodge target must be neither lava nor air. Otherwise
                        // no move is made.
                        if (client.field_1687.method_8320(dodgeBlock.method_10074()).method_26204() != class_2246.field_10164
                            && !client.field_1687.method_8320(dodgeBlock.method_10074()).method_26215()) {
                            ctx.systemMoveTo(companion, dodgeTarget, 0.4f, client.field_1687);
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NETHER_FIREBALL: Dodging fireball at dist=" + (int) fbDist + " missDistance=" + String.format("%.1f", missDistance));
                        }
                        // Only the first threatening fireball is handled per tick, even when its
                        // dodge spot was rejected.
                        break;
                    }
                }
            }
        }
    }

    // 2ad. Nether lava avoidance — warn about lava ahead, magma blocks and lava below
    private void tickNetherLavaAvoidance(class_310 client, CompanionEntity companion,
            class_2338 novaPos, long globalTick, boolean canWarn) {
        // Check for lava in path ahead
        if (canWarn && client.field_1724 != null) {
            // Both lava-ahead probes and the magma check below read the same captured canWarn. One
            // tick can post both messages.
            class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
            boolean lavaAhead = false;
            for (int i = 1; i <= 3; i++) {
                class_2338 ahead = novaPos.method_10079(facing, i);
                // Check at foot level
                class_2338 footAhead = ahead.method_10074();
                if (client.field_1687.method_8320(footAhead).method_26204() == class_2246.field_10164) {
                    lavaAhead = true;
                    break;
                }
            }
            if (lavaAhead) {
                HudMessageManager.addHudMessage(
                    "Lava lake ahead! Let me find a way around.",
                    HudMessageManager.MessageType.CRITICAL);
                lastDimWarnTick = globalTick;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("NETHER_HAZARD: Lava lake detected ahead at Y=" + novaPos.method_10264());
                }
            }
        }

        // Check for magma blocks underfoot (standing on them = damage)
        if (canWarn && client.field_1724 != null) {
            class_2248 feetBlock = client.field_1687.method_8320(novaPos.method_10074()).method_26204();
            if (feetBlock == class_2246.field_10092) {
                HudMessageManager.addHudMessage(
                    "Magma blocks! These deal damage — watch your step!",
                    HudMessageManager.MessageType.SPOKEN);
                lastDimWarnTick = globalTick;
                NovaLogger.debugLog("NETHER_HAZARD: Magma block warning");
            }
        }

        // Warn if low Y means risk of lava ocean below
        if (canWarn && novaPos.method_10264() <= 31 && client.field_1724 != null) {
            // In Nether, Y=31 and below is lava ocean level
            // Only warn if there's actually lava close below
            for (int dy = -1; dy >= -3; dy--) {
                class_2338 below = novaPos.method_10069(0, dy, 0);
                if (client.field_1687.method_8320(below).method_26204() == class_2246.field_10164) {
                    HudMessageManager.addHudMessage(
                        "Careful! Lava below us!",
                        HudMessageManager.MessageType.CRITICAL);
                    lastDimWarnTick = globalTick;
                    if (NovaLogger.isDebugEnabled()) {
                        NovaLogger.debugLog("DIMENSION_NETHER: Lava warning at Y=" + novaPos.method_10264());
                    }
                    break;
                }
            }
        }
    }

    // ======================== SOUL SAND AVOIDANCE ========================

    // 2ad. Nether soul sand avoidance — soul sand slows movement, avoid walking on it
    /**
     * Detect when Nova is walking on soul sand or soul soil (speed penalty) and
     * step onto an adjacent non-soul block to avoid it.
     *
     * <p>Context: Soul sand reduces movement speed. In the Nether, it's
     * common to navigate across soul sand valleys. When Nova detects soul sand beneath
     * her and an adjacent alternative block exists, she paths to it.
     *
     * <p>Behavior:
     * <ul>
     *   <li>Check block beneath feet for soul sand or soul soil</li>
     *   <li>Scan 4 horizontal directions for non-soul blocks with a non-solid block above</li>
     *   <li>Move toward the first valid alternative at ground level + 1</li>
     *   <li>Skip if no alternative exists</li>
     * </ul>
     *
     * @param client    game client (for world and player state)
     * @param companion active companion entity
     * @param novaPos   Nova's current block position
     */
    private void tickNetherSoulSandAvoidance(class_310 client, CompanionEntity companion, class_2338 novaPos) {
        if (client.field_1687 == null) return;

        class_2338 feetBlockPos = novaPos.method_10074(); // Block Nova is standing on
        class_2248 groundBlock = client.field_1687.method_8320(feetBlockPos).method_26204();
        // Only the registry path is compared. The namespace is ignored.
        String groundId = class_7923.field_41175.method_10221(groundBlock).method_12832();

        if (!groundId.equals("soul_sand") && !groundId.equals("soul_soil")) return;

        // Nova is walking on soul sand/soil
        // Look for adjacent non-soul blocks to navigate to
        for (class_2350 dir : new class_2350[]{class_2350.field_11043, class_2350.field_11035, class_2350.field_11034, class_2350.field_11039}) {
            class_2338 adjacent = feetBlockPos.method_10093(dir);
            String adjId = class_7923.field_41175.method_10221(
                client.field_1687.method_8320(adjacent).method_26204()).method_12832();
            // Accept any solid block that isn't soul sand/soul soil and has room above
            if (!adjId.startsWith("soul_") && client.field_1687.method_8320(adjacent).method_26212(client.field_1687, adjacent)
                    && !client.field_1687.method_8320(adjacent.method_10084()).method_26212(client.field_1687, adjacent.method_10084())) {
                // No cooldown applies, so this runs every tick Nova stands on soul ground.
                ctx.systemMoveTo(companion, class_243.method_24953(adjacent.method_10084()), 0.25f, client.field_1687);
                return;
            }
        }
    }

    // ======================== END DIMENSION ========================

    // 2ad. End void protection — warn near the void, teleport to player as last resort
    private void tickEndVoidProtection(class_310 client, CompanionEntity companion,
            class_2338 novaPos, long globalTick, boolean canWarn) {
        // Void warning
        if (novaPos.method_10264() < 5 && canWarn && client.field_1724 != null) {
            HudMessageManager.addHudMessage(
                "We're dangerously close to the void! Get higher!",
                HudMessageManager.MessageType.SPOKEN);
            lastDimWarnTick = globalTick;
            if (NovaLogger.isDebugEnabled()) {
                NovaLogger.debugLog("DIMENSION_END: Void warning at Y=" + novaPos.method_10264());
            }
        }
        // Nova teleports to player as last resort
        if (novaPos.method_10264() < 1 && client.field_1724 != null) {
            class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
            companion.method_6082(playerPos.field_1352, playerPos.field_1351, playerPos.field_1350, true);
            NovaLogger.debugLog("DIMENSION_END: Emergency void teleport to player!");
        }

    }

    // 2ad. Void edge detection — prevent walking off main island in The End
    private void tickEndVoidEdgeDetection(class_310 client, CompanionEntity companion,
            class_2338 novaPos, long globalTick, boolean canWarn) {
        // Runs at most once per 5 ticks. The timestamp is set after the world null check.
        if (globalTick - lastEndVoidCheckTick < 5) return; // Check every 5 ticks
        if (client.field_1687 == null) return;

        lastEndVoidCheckTick = globalTick;

        // Check for void/no ground in the 3 blocks directly below Nova
        boolean noGround = client.field_1687.method_8320(novaPos.method_10074()).method_26215() &&
                          client.field_1687.method_8320(novaPos.method_10087(2)).method_26215() &&
                          client.field_1687.method_8320(novaPos.method_10087(3)).method_26215();

        if (noGround && novaPos.method_10264() > 5) {
            // Nova found no ground below — move back toward player
            if (client.field_1724 != null) {
                class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
                class_243 backupDir = playerPos.method_1020(companion.getPos()).method_1029();
                // Nova steps 3 blocks toward the player, not all the way to the player.
                class_243 safeTarget = companion.getPos().method_1019(backupDir.method_1021(3.0));
                ctx.systemMoveTo(companion, safeTarget, 0.3f, client.field_1687);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DIMENSION_END: No ground below — backing up toward player");
            }
        }

        // Check if ahead is void (in forward direction)
        class_2350 facing = TaskExecutor.dirFromYaw(companion.method_36454());
        // voidAhead starts true and turns false as soon as any of the three forward positions has
        // a non-air block within 6 levels (dy 0 to -5).
        boolean voidAhead = true;
        for (int i = 1; i <= 3; i++) {
            class_2338 ahead = novaPos.method_10079(facing, i);
            // Check if there's any block within 5 blocks below ahead position
            boolean hasGroundBelow = false;
            for (int dy = 0; dy >= -5; dy--) {
                if (!client.field_1687.method_8320(ahead.method_10069(0, dy, 0)).method_26215()) {
                    hasGroundBelow = true;
                    break;
                }
            }
            if (hasGroundBelow) {
                voidAhead = false;
                break;
            }
        }

        if (voidAhead && canWarn && client.field_1724 != null) {
            HudMessageManager.addHudMessage(
                "Void ahead! I'm stopping.",
                HudMessageManager.MessageType.SPOKEN);
            lastDimWarnTick = globalTick;
            NovaLogger.debugLog("DIMENSION_END: Void detected ahead — stopping movement");
        }
    }

    // 2ad. End edge detection — avoid walking off main island
    private void tickEndEdgeDetection(class_310 client, CompanionEntity companion,
            class_2338 novaPos, boolean canWarn) {
        // In The End, detect where air replaces ground (void)
        if (client.field_1687 == null) return;
        // Check blocks around Nova one and two below her level
        boolean edgeDetected = false;
        // This checks the 24 columns of a 5x5 square around Nova, excluding her own. A column
        // counts as an edge when both Y-1 and Y-2 are air.
        for (int dx = -2; dx <= 2 && !edgeDetected; dx++) {
            for (int dz = -2; dz <= 2 && !edgeDetected; dz++) {
                if (dx == 0 && dz == 0) continue; // skip Nova's own column
                class_2338 checkPos = novaPos.method_10074().method_10069(dx, 0, dz);
                if (client.field_1687.method_8320(checkPos).method_26215() &&
                    client.field_1687.method_8320(checkPos.method_10074()).method_26215()) {
                    edgeDetected = true;
                }
            }
        }
        if (edgeDetected && client.field_1724 != null) {
            class_243 playerPos = CompanionEntity.entityPos(client.field_1724);
            double distToPlayer = companion.getPos().method_1022(playerPos);
            // Nova is pulled toward the player only when more than 3 blocks away. Within that
            // range only the warning can fire.
            if (distToPlayer > 3.0) {
                // Stay close to player near the edge
                ctx.systemMoveTo(companion, playerPos, 0.2f, client.field_1687);
            }
            if (canWarn) {
                HudMessageManager.addHudMessage(
                    "Edge detected! Staying close to you.",
                    HudMessageManager.MessageType.SPOKEN);
                lastDimWarnTick = ctx.getGlobalTick();
                NovaLogger.debugLog("DIMENSION_END: Edge detected, staying close to player");
            }
        }
    }

    // ======================== END FIGHT ========================

    // 2ad. End crystal targeting — scan for End Crystals, shoot them
    private void tickEndCrystalTargeting(class_310 client, CompanionEntity companion,
            long globalTick, boolean canWarn, CompanionInventory inventory) {
        // Scan for End Crystals periodically (every 40 ticks = 2s)
        if (globalTick - lastEndCrystalScanTick < 40) return;
        // endCrystalsAllDestroyed stops all scanning until resetEndState runs on the next entry
        // into the_end.
        if (client.field_1687 == null || endCrystalsAllDestroyed) return;
        lastEndCrystalScanTick = globalTick;

        List<class_1297> crystals = new ArrayList<>();
        for (class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(companion.getPos(), 200.0, 120.0, 200.0),
                e -> e.method_5805() && e.method_5864().method_35050().toLowerCase().contains("end_crystal"))) {
            crystals.add(entity);
        }

        if (!crystals.isEmpty()) {
            // Any crystal sighting restarts the empty-scan count. A crystal briefly missed by one
            // scan cannot end the tracking early.
            consecutiveEmptyCrystalScans = 0; // Reset — crystals found
            // Find the closest crystal
            class_1297 closestCrystal = null;
            double closestDist = Double.MAX_VALUE;
            for (class_1297 crystal : crystals) {
                double d = companion.getPos().method_1022(CompanionEntity.entityPos(crystal));
                if (d < closestDist) {
                    closestDist = d;
                    closestCrystal = crystal;
                }
            }
            if (closestCrystal != null && canWarn && client.field_1724 != null) {
                String dir = StructureLocator.getDirection(companion.method_24515(), closestCrystal.method_24515());
                HudMessageManager.addHudMessage(
                    "End Crystal spotted " + (int) closestDist + " blocks " + dir + "! " +
                    crystals.size() + " crystal(s) remaining.",
                    HudMessageManager.MessageType.STATUS);
                lastDimWarnTick = globalTick;
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("END_CRYSTAL: " + crystals.size() + " crystals found, closest at dist=" + (int) closestDist);
                }
            }

            // Shoot tracker: if bow in inventory and crystal in range
            if (closestCrystal != null && closestDist <= 25.0 && closestDist > 4.0) {
                class_1799 bow = inventory.getBestTool("bow");
                if (!bow.method_7960() && tasks.systemHasArrows()) {
                    // Aim at crystal
                    double tdx = closestCrystal.method_23317() - companion.method_23317();
                    double tdz = closestCrystal.method_23321() - companion.method_23321();
                    // The yaw is atan2(-dx, dz) in degrees. A crystal 10 blocks toward +X (dx=10,
                    // dz=0) gives -90, and one straight toward +Z gives 0.
                    float targetYaw = (float)(Math.toDegrees(Math.atan2(-tdx, tdz)));
                    companion.method_36456(targetYaw); companion.method_5636(targetYaw); companion.method_5847(targetYaw);
                    // The aim point is 1 block above the crystal's Y, measured from Nova's Y plus
                    // method_5751. The pitch is negated, so a target above gives a negative pitch.
                    double tdy = (closestCrystal.method_23318() + 1.0) - (companion.method_23318() + companion.method_5751());
                    double thDist = Math.sqrt(tdx * tdx + tdz * tdz);
                    float targetPitch = (float)(-Math.toDegrees(Math.atan2(tdy, thDist)));
                    companion.method_36457(targetPitch);

                    // Only report shooting if we have LOS
                    if (NovaWorldUtils.hasLineOfSight(client, companion, closestCrystal)) {
                        companion.setStatusText("Shooting crystal!");
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_CRYSTAL: Shooting at crystal dist=" + (int) closestDist);
                    } else {
                        // Move closer to get LOS
                        class_243 crystalPos = CompanionEntity.entityPos(closestCrystal);
                        // Without line of sight, Nova moves 3 blocks along the straight line to
                        // the crystal.
                        class_243 navTarget = companion.getPos().method_1019(
                            crystalPos.method_1020(companion.getPos()).method_1029().method_1021(3.0));
                        ctx.systemMoveTo(companion, navTarget, 0.3f, client.field_1687);
                        NovaLogger.debugLog("END_CRYSTAL: No LOS — moving closer");
                    }
                } else if (!bow.method_7960() && !tasks.systemHasArrows()) {
                    companion.setStatusText("Targeting crystal (need arrows!)");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_CRYSTAL: Has bow but no arrows, dist=" + (int) closestDist);
                } else if (closestDist > 4.0) {
                    // No bow — move to crystal for melee destruction
                    class_243 crystalPos = CompanionEntity.entityPos(closestCrystal);
                    ctx.systemMoveTo(companion, crystalPos, 0.3f, client.field_1687);
                    companion.setStatusText("Approaching crystal...");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_CRYSTAL: No bow — approaching for melee, dist=" + (int) closestDist);
                }
            } else if (closestCrystal != null && closestDist > 25.0) {
                // Out of range — step toward the crystal
                class_243 crystalPos = CompanionEntity.entityPos(closestCrystal);
                // Beyond 25 blocks Nova steps 5 blocks toward the crystal, and only when the block
                // under that spot is not air.
                class_243 navTarget = companion.getPos().method_1019(
                    crystalPos.method_1020(companion.getPos()).method_1029().method_1021(5.0));
                // Simple fallback: move toward crystal (actual pathfinding would be better
                // from the movement system but this gets Nova going in the right direction)
                class_2338 navBlock = class_2338.method_49638(navTarget);
                if (!client.field_1687.method_8320(navBlock.method_10074()).method_26215()) {
                    ctx.systemMoveTo(companion, navTarget, 0.3f, client.field_1687);
                    companion.setStatusText("Moving to crystal...");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_CRYSTAL: Navigating toward crystal at dist=" + (int) closestDist);
                }
            }
        } else if (!endCrystalsAllDestroyed) {
            // Track consecutive empty scans to confirm all destroyed
            consecutiveEmptyCrystalScans++;
            // Three scans 40 ticks apart is 120 ticks, about 6 seconds at 20 ticks per second. The
            // flag is set even when the message is suppressed.
            if (consecutiveEmptyCrystalScans >= 3) {
                // 3 consecutive empty scans (~6 seconds) confirmed — then celebrate
                endCrystalsAllDestroyed = true;
                if (canWarn && client.field_1724 != null) {
                    HudMessageManager.addHudMessage(
                        "All crystals destroyed! Now for the dragon!",
                        HudMessageManager.MessageType.SPOKEN);
                    lastDimWarnTick = globalTick;
                    NovaLogger.debugLog("END_CRYSTAL: All crystals destroyed! (confirmed after 3 empty scans)");
                }
            } else {
                if (NovaLogger.isDebugEnabled()) {
                    NovaLogger.debugLog("END_CRYSTAL: No crystals found — empty scan " + consecutiveEmptyCrystalScans + "/3");
                }
            }
        }
    }

    // 2ad. End dragon fight awareness — phases, perching, center fountain
    private void tickEndDragonFight(class_310 client, CompanionEntity companion,
            long globalTick, boolean canWarn, CompanionInventory inventory) {
        if (client.field_1687 == null || client.field_1724 == null) return;

        // Scan for Ender Dragon
        List<class_1297> dragons = new ArrayList<>();
        for (class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(companion.getPos(), 150.0, 100.0, 150.0),
                e -> e.method_5805() && e.method_5864().method_35050().toLowerCase().contains("ender_dragon"))) {
            dragons.add(entity);
        }

        if (dragons.isEmpty()) return; // Dragon not visible yet

        // Only the first dragon returned by the query is tracked.
        class_1297 dragon = dragons.get(0);
        class_243 dragonPos = CompanionEntity.entityPos(dragon);
        double dragonDist = companion.getPos().method_1022(dragonPos);
        double dragonY = dragon.method_23318();

        // Read dragon HP if it is a mob entity
        float dragonHP = -1.0f;
        if (dragon instanceof class_1308 mobEntity) {
            dragonHP = mobEntity.method_6032();
        }
        // The "/200" in the text is fixed. It is not read from the entity.
        String hpStr = (dragonHP >= 0) ? " (HP: " + (int)dragonHP + "/200)" : "";

        // The status report fires only when globalTick lands exactly on a multiple of 200 while
        // canWarn is true. A cooldown at that moment skips the report until the next multiple.
        if (globalTick % 200 == 0 && canWarn) {
            String dir = StructureLocator.getDirection(companion.method_24515(), dragon.method_24515());
            HudMessageManager.addHudMessage(
                "Dragon is " + (int) dragonDist + " blocks " + dir + hpStr,
                HudMessageManager.MessageType.STATUS);
            lastDimWarnTick = globalTick;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_DRAGON: dist=" + (int) dragonDist + " dir=" + dir + hpStr);
        }

        // Detect dragon landing on center fountain (60 < Y < 75, within 10 blocks of center)
        boolean dragonPerching = dragonY < 75.0 && dragonY > 60.0
                && Math.abs(dragon.method_23317()) < 10.0 && Math.abs(dragon.method_23321()) < 10.0;

        // A perching dragon 25 or more blocks away falls through both branches, and nothing
        // happens this tick.
        if (dragonPerching && dragonDist < 25) {
            // Rush in for melee — highest priority attack phase
            class_243 headPos = dragonPos.method_1031(0.0, 3.0, 0.0); // aim at dragon head/neck area
            // Within 4 blocks Nova stops moving, but the warning and the log still run.
            if (dragonDist > 4.0) {
                ctx.systemMoveTo(companion, headPos, 0.4f, client.field_1687);
                companion.setStatusText("Dragon perching — attacking!");
            }
            if (canWarn) {
                HudMessageManager.addHudMessage("Dragon is perching! ATTACK NOW!" + hpStr,
                    HudMessageManager.MessageType.SPOKEN);
                lastDimWarnTick = globalTick;
            }
            NovaLogger.debugLog("END_DRAGON: Dragon perching — rushing in for melee");
        } else if (!dragonPerching && dragonDist < 50) {
            // Dragon flying — shoot with bow if available
            class_1799 bow = inventory.getBestTool("bow");
            // The bow branch needs a bow, arrows, a distance between 5 and 40 exclusive, and line
            // of sight. Otherwise only the centering logic below runs.
            if (!bow.method_7960() && tasks.systemHasArrows() && dragonDist < 40.0 && dragonDist > 5.0) {
                if (NovaWorldUtils.hasLineOfSight(client, companion, dragon)) {
                    // Aim at dragon body
                    double tdx = dragon.method_23317() - companion.method_23317();
                    double tdz = dragon.method_23321() - companion.method_23321();
                    float targetYaw = (float)(Math.toDegrees(Math.atan2(-tdx, tdz)));
                    companion.method_36456(targetYaw); companion.method_5636(targetYaw); companion.method_5847(targetYaw);
                    // The aim point is 3 blocks above the dragon's Y, the same offset used for
                    // headPos when it is perching.
                    double tdy = (dragon.method_23318() + 3.0) - (companion.method_23318() + companion.method_5751());
                    double thDist = Math.sqrt(tdx * tdx + tdz * tdz);
                    float targetPitch = (float)(-Math.toDegrees(Math.atan2(tdy, thDist)));
                    companion.method_36457(targetPitch);
                    companion.setStatusText("Shooting dragon!");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_DRAGON: Shooting at flying dragon dist=" + (int) dragonDist);
                }
            }
            // Stay near center of main island — avoid void
            double distFromCenter = Math.sqrt(companion.method_23317() * companion.method_23317() + companion.method_23321() * companion.method_23321());
            if (distFromCenter > 20.0 && !dragonPerching) {
                // Move back toward center
                class_243 centerDir = new class_243(-companion.method_23317(), 0, -companion.method_23321()).method_1029();
                class_243 moveTarget = companion.getPos().method_1019(centerDir.method_1021(5.0));
                class_2338 moveBlock = class_2338.method_49638(moveTarget);
                if (!client.field_1687.method_8320(moveBlock.method_10074()).method_26215()) {
                    ctx.systemMoveTo(companion, moveTarget, 0.2f, client.field_1687);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_DRAGON: Moving back toward center (was " + (int) distFromCenter + " blocks away)");
                }
            } else if (distFromCenter < 3.0) {
                // Too close to fountain — step back
                class_243 awayFromCenter = new class_243(companion.method_23317(), 0, companion.method_23321()).method_1029().method_1021(6.0);
                // Guard against NaN from degenerate vectors
                if (Double.isNaN(awayFromCenter.field_1352) || Double.isNaN(awayFromCenter.field_1350) || awayFromCenter.method_1027() < 1.0) {
                    // A position vector with no usable direction (NaN or squared length under 1)
                    // is replaced by a fixed +X offset.
                    awayFromCenter = new class_243(6.0, 0, 0); // fallback: move 6 blocks in X
                }
                // The offset is normalized again and scaled to 5, so the step is always 5 blocks.
                ctx.systemMoveTo(companion, companion.getPos().method_1019(awayFromCenter.method_1029().method_1021(5.0)), 0.25f, client.field_1687);
                NovaLogger.debugLog("END_DRAGON: Too close to fountain — stepping back");
            }
        }
    }

    // 2ad. End dragon breath dodge — scan for area effect clouds near Nova
    private void tickEndDragonBreathDodge(class_310 client, CompanionEntity companion,
            long globalTick, boolean canWarn) {
        if (client.field_1687 == null) return;
        // The timestamp is set only when a cloud within 6 blocks is found. Ticks with no nearby
        // cloud do not restart the wait.
        if (globalTick - lastDragonBreathDodgeTick < 10) return; // half-second cooldown

        for (class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(companion.getPos(), 10.0, 5.0, 10.0),
                e -> e.method_5805() && e.method_5864().method_35050().toLowerCase().contains("area_effect_cloud"))) {
            class_243 breathPos = CompanionEntity.entityPos(entity);
            double breathDist = companion.getPos().method_1022(breathPos);
            if (breathDist < 6.0) {
                lastDragonBreathDodgeTick = globalTick;
                // Move directly away from the breath cloud
                class_243 awayDir = companion.getPos().method_1020(breathPos).method_1029();
                // The first choice is 5 blocks straight away from the cloud. It is accepted only
                // when the block under it is not air.
                class_243 dodgeTarget = companion.getPos().method_1019(awayDir.method_1021(5.0));
                class_2338 dodgeBlock = class_2338.method_49638(dodgeTarget);
                if (!client.field_1687.method_8320(dodgeBlock.method_10074()).method_26215()) {
                    ctx.systemMoveTo(companion, dodgeTarget, 0.4f, client.field_1687);
                    companion.setStatusText("Dodging breath!");
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_DRAGON: Dodging dragon breath cloud, dist=" + (int) breathDist);
                } else {
                    // Try perpendicular dodge
                    class_243 perpDir = new class_243(-awayDir.field_1350, 0, awayDir.field_1352).method_1029();
                    class_243 altTarget = companion.getPos().method_1019(perpDir.method_1021(4.0));
                    class_2338 altBlock = class_2338.method_49638(altTarget);
                    if (!client.field_1687.method_8320(altBlock.method_10074()).method_26215()) {
                        ctx.systemMoveTo(companion, altTarget, 0.4f, client.field_1687);
                        NovaLogger.debugLog("END_DRAGON: Dodging breath (perpendicular route)");
                    }
                }
                if (canWarn && client.field_1724 != null) {
                    HudMessageManager.addHudMessage("Dragon breath! Moving!",
                        HudMessageManager.MessageType.SPOKEN);
                    lastDimWarnTick = globalTick;
                }
                // Only the first cloud within 6 blocks is handled, in query order.
                break;
            }
        }
    }

    // 2ad. End enderman awareness — avoid eye contact (Enderman only, not Shulkers)
    private void tickEndEndermanAwareness(class_310 client, CompanionEntity companion) {
        // Don't interfere if Nova is actively fighting something
        if (tasks.getCombatSystem().getCombatTarget() != null) return;
        if (client.field_1687 == null) return;

        for (class_1297 entity : client.field_1687.method_8333(null,
                class_238.method_30048(companion.getPos(), 12.0, 6.0, 12.0),
                e -> e.method_5805() && e.method_5864().method_35050().toLowerCase().contains("enderman"))) {
            double endermanDist = companion.getPos().method_1022(CompanionEntity.entityPos(entity));
            if (endermanDist < 10.0) {
                // Look away from enderman
                double tdx = entity.method_23317() - companion.method_23317();
                double tdz = entity.method_23321() - companion.method_23321();
                float toEndermanYaw = (float)(Math.toDegrees(Math.atan2(-tdx, tdz)));
                // Compare Nova's facing with the direction to the enderman
                float currentYaw = companion.method_36454() % 360;
                float angleDiff = Math.abs(currentYaw - toEndermanYaw);
                if (angleDiff > 180.0f) angleDiff = 360.0f - angleDiff;
                if (angleDiff < 40.0f) {
                    // Nova is near direct line of sight — look down
                    companion.method_36457(30.0f); // looking down avoids triggering aggro
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_ENDERMAN: Avoiding eye contact with enderman at dist=" + (int) endermanDist);
                }
                // Only the first enderman within 10 blocks is checked per tick.
                break;
            }
        }
    }

    // 2ad. End return portal detection — scan for the Exit Portal at the world center
    private void tickEndReturnPortalDetection(class_310 client, CompanionEntity companion,
            long globalTick, boolean canWarn) {
        // Check every 200 ticks for a return portal
        if (globalTick % 200 != 50) return;
        if (client.field_1687 == null) return;

        // Scan Y=58 to 75 at x=0, z=0 for the bedrock base of the Exit Portal,
        // then look up to 5 blocks above it, beside the central pillar, for end portal blocks.
        for (int dy = 58; dy <= 75; dy++) {
            class_2338 checkPortal = new class_2338(0, dy, 0);
            if (client.field_1687.method_8320(checkPortal).method_26204() != class_2246.field_9987) continue;

            for (int py = dy + 1; py <= dy + 5; py++) {
                class_2338 portalCheck = new class_2338(1, py, 0);
                String blockName = client.field_1687.method_8320(portalCheck).method_26204().toString().toLowerCase();
                if (blockName.contains("end_portal")) {
                    // Finding the same position again is a no-op: nothing is saved and nothing is
                    // announced. Only a different position triggers the writes below.
                    if (endReturnPortalPos != null && endReturnPortalPos.equals(portalCheck)) return;
                    endReturnPortalPos = portalCheck;
                    tasks.getWaypointsMap().put("end_return_portal", endReturnPortalPos);
                    tasks.getWaypointDimensionsMap().put("end_return_portal", "the_end");
                    tasks.saveWaypointsToDisk();
                    WorldMemory.getInstance().rememberLocation("end_return_portal", endReturnPortalPos);
                    WorldMemory.getInstance().save();
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_PORTAL: Return portal found at " + endReturnPortalPos.method_23854());
                    if (canWarn && client.field_1724 != null) {
                        HudMessageManager.addHudMessage("Found the return portal!",
                            HudMessageManager.MessageType.SPOKEN);
                        lastDimWarnTick = globalTick;
                    }
                    return;
                }
            }
            // Only the lowest bedrock block is examined
            return;
        }
    }

    // ======================== PORTAL LOCATION SCANNER ========================

    /**
     * Scan for Nether Portal blocks within a radius (capped at 32).
     * Returns the BlockPos of the nearest portal, or null if none found.
     */
    public class_2338 findNearestPortal(class_310 client, class_2338 center, int radius) {
        if (client.field_1687 == null) return null;
        // Bound scan radius to limit CPU cost
        radius = Math.min(radius, 32);
        class_2338 closest = null;
        double closestDist = Double.MAX_VALUE;
        int step = radius > 16 ? 2 : 1;
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dy = -radius / 2; dy <= radius / 2; dy += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    class_2338 check = center.method_10069(dx, dy, dz);
                    if (client.field_1687.method_8320(check).method_26204() == class_2246.field_10316) {
                        // Trace down to the lowest portal block
                        class_2338 base = check;
                        int safety = 0;
                        while (safety++ < 64 && client.field_1687.method_8320(base.method_10074()).method_26204() == class_2246.field_10316) {
                            base = base.method_10074();
                        }
                        double dist = center.method_19455(base);
                        // The comparison is strict, so on equal distance the first base found in
                        // loop order is kept.
                        if (dist < closestDist) {
                            closestDist = dist;
                            closest = base;
                        }
                    }
                }
            }
        }
        return closest;
    }

    // ======================== DIMENSION TRANSITIONS ========================

    /** Track last known dimension to detect transitions. */
    private String lastKnownDimension = "overworld";


    /** Returns the last dimension path seen by tickDimensionTransitions. */
    public String getLastKnownDimension() { return lastKnownDimension; }

    /**
     * Detect and handle dimension changes with Nova's reactions, then run dimension awareness.
     *
     * @param client     game client (for world dimension key)
     * @param companion  active companion entity
     * @param globalTick current game tick
     * @return true if an exception occurred (error recovery should be applied)
     */
    public boolean tickDimensionTransitions(class_310 client, CompanionEntity companion, long globalTick) {
        boolean anyError = false;
        CompanionInventory inventory = ctx.getInventory();
        // ===== DIMENSION TRANSITION DETECTION =====
        String currentDim = client.field_1687.method_27983().method_29177().method_12832();
        if (!currentDim.equals(lastKnownDimension)) {
            String previousDim = lastKnownDimension;
            // The new dimension is recorded before the player check. If client.field_1724 is null
            // on the switching tick, the transition is used up with no greeting, no inventory
            // check and no resetEndState.
            lastKnownDimension = currentDim;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("DIMENSION: Entered " + currentDim + " (from " + previousDim + ")");
            if (client.field_1724 != null) {
                String msg;
                if ("the_nether".equals(currentDim)) {
                    if (!hasVisitedNether) {
                        hasVisitedNether = true;
                        msg = "The Nether! Stay close — it's dangerous here. Watch out for ghasts and lava.";
                    } else {
                        msg = "We're in the Nether again. I'll watch for lava and ghasts.";
                    }
                } else if ("the_end".equals(currentDim)) {
                    if (!hasVisitedEnd) {
                        hasVisitedEnd = true;
                        msg = "The End! I see the dragon... this is it. Stay on the platform until I scout ahead.";
                    } else {
                        msg = "Back in The End. Stay close to me.";
                    }
                } else {
                    // Every dimension path other than the_nether and the_end gets this message.
                    msg = "Back in the Overworld! Good to be home.";
                }
                HudMessageManager.addHudMessage(msg, HudMessageManager.MessageType.SPOKEN);

                // Pre-Nether inventory check
                if ("the_nether".equals(currentDim) && companion != null) {
                    List<String> warnings = new ArrayList<>();
                    boolean hasFireRes = false, hasGoldArmor = false, hasFood = false, hasBridgeBlocks = false;
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        String itemId = stack.method_7909().toString().toLowerCase();
                        if (itemId.contains("fire_resistance")) hasFireRes = true;
                        if (itemId.contains("gold") && (itemId.contains("helmet") || itemId.contains("chestplate") || itemId.contains("leggings") || itemId.contains("boots"))) hasGoldArmor = true;
                        if (CompanionInventory.isFoodItem(itemId)) hasFood = true;
                        // Matching is by substring on the lowercased item string. Any item
                        // containing "stone" counts as a bridging block.
                        if (itemId.contains("cobblestone") || itemId.contains("netherrack") || itemId.contains("stone") || itemId.contains("dirt")) hasBridgeBlocks = true;
                    }
                    if (!hasFireRes) warnings.add("fire resistance potions");
                    if (!hasGoldArmor) warnings.add("gold armor (for piglins)");
                    if (!hasFood) warnings.add("food");
                    if (!hasBridgeBlocks) warnings.add("blocks for bridging");
                    if (!warnings.isEmpty()) {
                        String warnMsg = "Heads up! I don't have: " + String.join(", ", warnings) + " — the Nether might be dangerous!";
                        HudMessageManager.addHudMessage(warnMsg, HudMessageManager.MessageType.STATUS);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("NETHER_PREP: Missing essentials: " + String.join(", ", warnings));
                    }
                }

                // Pre-End inventory check
                if ("the_end".equals(currentDim) && companion != null) {
                    List<String> endWarnings = new ArrayList<>();
                    boolean hasBowEnd = false, hasArrowsEnd = false, hasFoodEnd = false, hasBridgeBlocks = false, hasEnderPearls = false;
                    int arrowCount = 0;
                    for (int i = 0; i < inventory.size(); i++) {
                        class_1799 stack = inventory.getStack(i);
                        if (stack.method_7960()) continue;
                        String itemId = stack.method_7909().toString().toLowerCase();
                        // "bowl" is excluded so that bowl items are not counted as bows.
                        if (itemId.contains("bow") && !itemId.contains("bowl")) hasBowEnd = true;
                        if (itemId.contains("arrow")) { hasArrowsEnd = true; arrowCount += stack.method_7947(); }
                        if (CompanionInventory.isFoodItem(itemId)) hasFoodEnd = true;
                        if (itemId.contains("cobblestone") || itemId.contains("end_stone") || itemId.contains("stone") || itemId.contains("dirt") || itemId.contains("netherrack")) hasBridgeBlocks = true;
                        if (itemId.contains("ender_pearl")) hasEnderPearls = true;
                    }
                    if (!hasBowEnd) endWarnings.add("a bow (needed for End Crystals)");
                    if (!hasArrowsEnd) endWarnings.add("arrows");
                    else if (arrowCount < 64) endWarnings.add("more arrows (only " + arrowCount + ", need 64+)");
                    if (!hasFoodEnd) endWarnings.add("food");
                    if (!hasBridgeBlocks) endWarnings.add("blocks for bridging");
                    if (!hasEnderPearls) endWarnings.add("ender pearls (emergency escape)");
                    if (!endWarnings.isEmpty()) {
                        String warnMsg = "The End! I'm missing: " + String.join(", ", endWarnings) + " — this fight will be tough!";
                        HudMessageManager.addHudMessage(warnMsg, HudMessageManager.MessageType.STATUS);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("END_PREP: Missing essentials: " + String.join(", ", endWarnings));
                    }
                    // End state is reset only on entry into the_end with both the player and the
                    // companion present, and only after the inventory warnings. hasVisitedEnd and
                    // the tick timestamps are kept.
                    resetEndState();
                }
            }
        }

                // ===== DIMENSION AWARENESS SYSTEM =====
                try { tasks.tickDimensionAwareness(client, companion); } catch (Exception e) { tasks.handleTickError("dimension", e); anyError = true; }
        return anyError;
    }
}
