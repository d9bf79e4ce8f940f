package com.priviza.tasks;

import com.priviza.ai.WorldMemory;
import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.telemetry.TelemetryManager;
import com.priviza.telemetry.TelemetrySender;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Executes autonomous companion behaviors.
 */
public class TaskExecutor {
    private BehaviorMode mode = BehaviorMode.FOLLOWING;
    private CompanionEntity cachedCompanion;

    private int totalMobsKilled = 0;

    // Active telemetry run; kills are counted against it when set
    public static TelemetrySender activeTelemetry = null;

    // Combat
    private class_1297 combatTarget;
    private int arrowsFiredAtTarget = 0;  // Arrows fired at current target (give up after 15)
    private int bowMissCount = 0;
    private boolean bowRepositioning = false;

    // Explore
    private class_243 exploreTarget;
    private int cooldown;
    private long globalTick = 0;
    // Companion's inventory
    private final CompanionInventory inventory = new CompanionInventory();
    private class_1799 heldItem = class_1799.field_8037;
    private boolean forceMelee = false;

    private enum CombatStyle { NORMAL, HIT_AND_RUN, AGGRESSIVE, DODGE, RANGED, KITE }
    /** Returns combat behavior pattern for known dangerous mobs */
    private CombatStyle getCombatStyle(String mobName) {
        // Keys are lowercase type names. Any mob not listed fights NORMAL.
        return switch (mobName) {
            case "creeper" -> CombatStyle.HIT_AND_RUN;
            case "spider", "cave_spider" -> CombatStyle.AGGRESSIVE;
            case "witch" -> CombatStyle.AGGRESSIVE;
            case "skeleton", "stray" -> CombatStyle.AGGRESSIVE;
            case "ghast" -> CombatStyle.RANGED;
            case "phantom" -> CombatStyle.RANGED;
            case "blaze" -> CombatStyle.KITE;
            case "enderman" -> CombatStyle.AGGRESSIVE;
            case "wither_skeleton" -> CombatStyle.HIT_AND_RUN;
            case "piglin_brute" -> CombatStyle.KITE;
            case "hoglin" -> CombatStyle.HIT_AND_RUN;
            case "warden" -> CombatStyle.DODGE;
            case "ender_dragon" -> CombatStyle.RANGED;
            case "wither" -> CombatStyle.KITE;
            case "elder_guardian" -> CombatStyle.AGGRESSIVE;
            case "ravager" -> CombatStyle.HIT_AND_RUN;
            case "vindicator" -> CombatStyle.HIT_AND_RUN;
            case "evoker" -> CombatStyle.AGGRESSIVE;
            case "breeze" -> CombatStyle.AGGRESSIVE;
            default -> CombatStyle.NORMAL;
        };
    }

    /** Mob-specific combat notes (informational) */
    private String getMobCombatNote(String mobName) {
        // Returns null for any mob not listed, so callers must handle null.
        return switch (mobName) {
            case "creeper" -> "EXPLOSIVE — keep 4+ blocks distance after hit";
            case "wither_skeleton" -> "WITHER EFFECT — milk cures, hit-and-run";
            case "blaze" -> "FIRE — Fire Resistance potion recommended, snowballs do 3x damage";
            case "warden" -> "DO NOT FIGHT (500HP, 30dmg melee, 10dmg sonic bypasses armor) — RUN";
            case "ender_dragon" -> "DESTROY CRYSTALS FIRST, then attack HEAD during perch phase";
            case "wither" -> "Below 150HP = arrow immune, must melee. Smite V best enchant";
            case "enderman" -> "Don't look at face, 2-block ceiling safe zone, water damages";
            case "piglin" -> "Wear gold armor to avoid aggro. Opens chests = hostile";
            case "ghast" -> "Deflect fireball by hitting it. 10HP = easy bow kill";
            default -> null;
        };
    }

    /**
     * Melee: apply damage to the target server-side, based on the held item, plus knockback.
     */
    private void doMeleeAttack(class_310 c, CompanionEntity e) {
        // Empty heldItem = bare hand
        float damage = 1.0f;
        if (!heldItem.method_7960()) {
            if (CompanionEntity.isSword(heldItem.method_7909())) {
                // For example, a tier-2 sword deals 4 + 2*1.5 = 7, an axe deals a flat 5, and any
                // other item deals 1.
                damage = 4.0f + CompanionEntity.getToolTier(heldItem.method_7909()) * 1.5f;
            } else if (CompanionEntity.isAxe(heldItem.method_7909())) {
                damage = 5.0f;
            }
        }

        MinecraftServer server = c.method_1576();
        if (server == null || combatTarget == null) return;

        // Snapshot everything the server task needs now. combatTarget can be reassigned or nulled
        // before the queued task runs.
        final int targetId = combatTarget.method_5628();
        final float dmg = damage;
        final double eX = e.method_23317(), eZ = e.method_23321();
        final String mobName = combatTarget.method_5864().method_35050().toLowerCase();
        final int tx = (int) combatTarget.method_23317(), ty = (int) combatTarget.method_23318(), tz = (int) combatTarget.method_23321();

        // Damage is applied on the server thread. The client copy of the target is only used to
        // look up the server entity by id.
        server.execute(() -> {
            class_5321<class_1937> worldKey = c.field_1687.method_27983();
            class_3218 serverWorld = server.method_3847(worldKey);
            if (serverWorld == null) return;

            class_1297 serverTarget = serverWorld.method_8469(targetId);
            if (serverTarget == null || !serverTarget.method_5805()) return;
            if (!(serverTarget instanceof class_1309 living)) return;

            float healthBefore = living.method_6032();
            // The damage source is attributed to the first player in the server's list.
            living.method_64397(serverWorld, living.method_48923().method_48802(
                    (class_1657) server.method_3760().method_14571().get(0)), dmg);

            double kbX = serverTarget.method_23317() - eX;
            double kbZ = serverTarget.method_23321() - eZ;
            double len = Math.sqrt(kbX * kbX + kbZ * kbZ);
            // Horizontal push of 0.4 away from the companion plus 0.15 upward. It is skipped when
            // both sit at the same horizontal point, since the direction is undefined there.
            if (len > 0) serverTarget.method_5762(kbX / len * 0.4, 0.15, kbZ / len * 0.4);

            // Only a hit that takes a living target to dead counts as a kill. A target already at
            // 0 health is not counted twice.
            if (!living.method_5805() && healthBefore > 0) {
                // Counters and chat are updated back on the client thread, where the rest of this
                // state is read.
                c.execute(() -> {
                    WorldMemory.getInstance().logKill(mobName, tx, ty, tz);
                    totalMobsKilled++;
                    if (activeTelemetry != null) activeTelemetry.mobsKilled++;
                    TelemetryManager.recordCombatKill();
                    // Kill celebration — show in chat occasionally
                    String[] quips = {"Got that " + mobName + "!", mobName + " down!", "One less " + mobName + "!", "That " + mobName + " won't bother us anymore."};
                    // Shown only on ticks divisible by 3, so roughly one kill in three gets a
                    // quip.
                    if (c.field_1724 != null && globalTick % 3 == 0) {
                        String name = PriviZaClient.config.companionName;
                        c.field_1724.method_7353(class_2561.method_30163(
                                "§b" + name + "§7: " + quips[(int)(Math.random() * quips.length)]), false);
                    }
                });
            }
        });
    }

    /**
     * Ranged attack using bow. Tracks shot count per target to prevent infinite loops.
     * After 8 arrows it switches to melee; after 15 it gives up on the target.
     * Uses gravity compensation for accurate shots at any range.
     */
    private void doRangedAttack(class_310 c, CompanionEntity e, float damage) {
        // Each call counts one attempt before the limit checks. Calls 1–8 shoot, calls 9–15 only
        // set forceMelee, and call 16 disengages, so at most 8 arrows leave per target.
        MinecraftServer server = c.method_1576();
        if (server == null || combatTarget == null || !combatTarget.method_5805()) return;

        // Track arrow limit
        arrowsFiredAtTarget++;
        bowMissCount++;

        // After 15 arrows without killing, give up on this target
        if (arrowsFiredAtTarget > 15) {
            // Reset all bow counters so the next target starts from zero.
            debugLog("COMBAT_ARROW_LIMIT: Gave up on " + combatTarget.method_5864().method_35050()
                + " after 15 arrows — disengaging");
            combatTarget = null;
            arrowsFiredAtTarget = 0;
            bowMissCount = 0;
            bowRepositioning = false;
            return;
        }

        // After 8 arrows without a kill — switch to melee approach
        if (arrowsFiredAtTarget > 8) {
            // Nothing in this method clears forceMelee. clearCombatTarget does, so it stays set
            // after this target is gone.
            debugLog("COMBAT_ARROW_CLOSE: " + arrowsFiredAtTarget + " arrows missed — closing for melee");
            forceMelee = true;
            return;
        }

        final int targetId = combatTarget.method_5628();
        final double novaX = e.method_23317(), novaY = e.method_23318() + e.method_5751(), novaZ = e.method_23321();
        final float dmg = damage;

        server.execute(() -> {
            class_3218 sw = server.method_3847(c.field_1687.method_27983());
            if (sw == null) return;
            class_1297 target = sw.method_8469(targetId);
            if (target == null || !target.method_5805()) return;

            double arrowSpeed = 3.0; // full charge bow velocity (blocks/tick)
            final double GRAVITY = 0.05; // Minecraft projectile gravity per tick

            // ── Gravity compensation with moving target prediction ──
            class_243 shooterPos = new class_243(novaX, novaY, novaZ);
            class_243 targetPos = new class_243(
                target.method_23317(), target.method_23318() + target.method_17682() * 0.5, target.method_23321());
            class_243 targetVel = target.method_18798();

            // Iterative aim point refinement (4 passes) for moving target
            class_243 aimPoint = targetPos;
            double flightTime = 0;
            // Each pass recomputes flight time toward the previous pass's aim point, so the lead
            // converges over 4 passes. The prediction always starts from targetPos, never from an
            // earlier aim point, so the lead does not accumulate.
            for (int pass = 0; pass < 4; pass++) {
                double aDx = aimPoint.field_1352 - shooterPos.field_1352;
                double aDz = aimPoint.field_1350 - shooterPos.field_1350;
                double hDist = Math.sqrt(aDx * aDx + aDz * aDz);
                double totalDist = aimPoint.method_1022(shooterPos);
                // Under 1 block the loop stops with the last flightTime, which is 0 on the first
                // pass, so no gravity lift is added.
                if (totalDist < 1.0) break; // too close for projectile physics
                double vHoriz = arrowSpeed * (hDist / totalDist);
                // Keeps near-vertical shots from dividing by almost zero below.
                if (vHoriz < 0.1) vHoriz = 0.1;
                // Flight time with air drag (0.99 per tick)
                double arg = 1.0 - hDist * 0.01 / vHoriz;
                // Flight time under 0.99-per-tick drag: after n ticks an arrow covers
                // v*(1-0.99^n)/0.01 blocks, so n = log(1 - d*0.01/v)/log(0.99). For d=20 and v=3,
                // arg is about 0.933, so n is about 6.9 ticks. If arg is 0 or less, drag alone
                // would stop the arrow short, so plain d/v is used instead.
                if (arg <= 0) { flightTime = hDist / vHoriz; }
                else { flightTime = Math.log(arg) / Math.log(0.99); }
                // Clamped to 1–60 ticks so a bad estimate cannot push the aim point far off.
                flightTime = Math.max(1.0, Math.min(flightTime, 60.0));
                // Refine aim point by predicting target position at flight time
                aimPoint = targetPos.method_1019(targetVel.method_1021(flightTime));
            }

            // Final aim direction toward predicted position
            double dx = aimPoint.field_1352 - novaX;
            double dy = aimPoint.field_1351 - novaY;
            double dz = aimPoint.field_1350 - novaZ;
            double horizDist = Math.sqrt(dx * dx + dz * dz);

            // Add gravity arc compensation — arrows drop over distance
            double gravityComp = 0.5 * GRAVITY * flightTime * flightTime;
            // The drop 0.5*g*t² is added before normalising, so it tilts the shot upward while
            // speed stays 3. For t=6.9 ticks that is about 1.19 blocks of lift.
            dy += gravityComp;

            // ── Erratic aiming after 3 arrows at the same target ──
            if (arrowsFiredAtTarget > 3) {
                Random jitterRng = new Random();
                // Jitter grows from the 4th shot: scale 0.4 at 4 arrows and 0.8 at 8. Each
                // horizontal axis gets up to ±scale/2, and the vertical axis half that.
                double jitterScale = 0.3 + (arrowsFiredAtTarget - 3) * 0.1; // increasing jitter
                dx += (jitterRng.nextDouble() - 0.5) * jitterScale;
                dy += (jitterRng.nextDouble() - 0.5) * jitterScale * 0.5;
                dz += (jitterRng.nextDouble() - 0.5) * jitterScale;
            }

            double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A near-zero vector cannot be normalised into a direction.
            if (mag < 0.1) return;

            double vx = (dx / mag) * arrowSpeed;
            double vy = (dy / mag) * arrowSpeed;
            double vz = (dz / mag) * arrowSpeed;

            class_1667 arrow = new class_1667(class_1299.field_6122, sw);
            arrow.method_5814(novaX, novaY, novaZ);
            arrow.method_18800(vx, vy, vz);
            // Arrow damage is the base 2 plus the caller's damage.
            arrow.method_7438(2.0 + dmg);
            arrow.field_7572 = class_1665.class_1666.field_7593;

            // Wind Charge variant (Breeze ranged attack)
            if (e.usesWindCharge()) {
                arrow.method_5648(true);
                arrow.field_7572 = class_1665.class_1666.field_7592;
                // Add wind charge-style particles around the arrow
                for (int p = 0; p < 8; p++) {
                    double px = novaX + (Math.random() - 0.5) * 0.5;
                    double py = novaY + (Math.random() - 0.5) * 0.5;
                    double pz = novaZ + (Math.random() - 0.5) * 0.5;
                    sw.method_65096(class_2398.field_11204,
                        px, py, pz, 1, vx * 0.1, vy * 0.1, vz * 0.1, 0.05);
                }
                sw.method_65096(class_2398.field_11227,
                    novaX + vx * 0.5, novaY + vy * 0.5, novaZ + vz * 0.5,
                    3, 0.2, 0.2, 0.2, 0.01);
            }

            // Set owner
            List<class_3222> players = sw.method_18456();
            if (!players.isEmpty()) {
                arrow.method_7432(players.get(0));
            }

            // Guard against duplicate arrow spawns — prevents "already tracked" crash
            try {
                // A spawn that throws is logged and dropped, so the tick continues.
                sw.method_8649(arrow);
            } catch (IllegalStateException ise) {
                debugLog("SPAWN: Arrow entity already tracked, skipping: " + ise.getMessage());
            }
            debugLog("COMBAT_RANGED: Shot arrow at " + target.method_5864().method_35050()
                + " dist=" + (int)horizDist + " vel=" + String.format("%.1f,%.1f,%.1f", vx, vy, vz));
        });

        // Remove one arrow from inventory
        consumeOneArrow();
        // Runs on this thread right away, before the queued server task fires.
        e.triggerHandSwing();
    }

    /** Checks if the companion has arrows (in equip slot 3 or carry inventory). */
    private boolean hasArrows() {
        // Check equip slot 3
        class_1799 equipped = inventory.getEquipped(3);
        // Any non-empty stack in equip slot 3 counts; its item is not checked.
        if (!equipped.method_7960()) return true;
        // Check carry inventory
        return inventory.count(class_1802.field_8107) > 0;
    }

    /** Removes one arrow from the inventory. */
    private void consumeOneArrow() {
        // Try equip slot 3 first
        class_1799 equipped = inventory.getEquipped(3);
        // Equip slot 3 is drawn first, then the first carry slot holding arrows. Nothing happens
        // if neither has any. A slot is cleared once its stack drains to empty.
        if (!equipped.method_7960()) {
            int before = equipped.method_7947();
            equipped.method_7934(1);
            if (equipped.method_7960()) inventory.clearEquipSlot(3);
            debugLog("ARROW_USE: Consumed 1 arrow from equip slot (" + before + " → " + (before - 1) + " remaining)");
            return;
        }
        // Fall back to carry slots
        for (int i = 0; i < inventory.size(); i++) {
            if (!inventory.getStack(i).method_7960() && inventory.getStack(i).method_7909() == class_1802.field_8107) {
                int before = inventory.getStack(i).method_7947();
                inventory.getStack(i).method_7934(1);
                if (inventory.getStack(i).method_7960()) inventory.clearSlot(i);
                debugLog("ARROW_USE: Consumed 1 arrow from carry slot " + i + " (" + before + " → " + (before - 1) + " remaining)");
                return;
            }
        }
    }


    // ── Single-Kill Order System ─────────────────────────────────────────────
    private boolean singleKillMode     = false;  // True while pursuing a specific command target
    private boolean singleTargetOnly   = false;
    private String  lastKilledMobType  = null;

    private static final Map<String, String> MAX_ENCHANTED_ITEMS;

    private static final Map<String, List<String>> DEFAULT_KITS;

    /**
     * Set a specific mob as the active combat target and switch to combat mode.
     */
    public void setKillTarget(class_1297 target) {
        this.combatTarget      = target;
        this.singleKillMode    = true;
        // Always reset here, so setSingleTargetOnly must be called after this method.
        this.singleTargetOnly  = false;
        // Lowercased to match the lowercase type names compared elsewhere. The target must be
        // non-null.
        this.lastKilledMobType = target.method_5864().method_35050().toLowerCase();
        this.mode              = BehaviorMode.COMBAT;
        debugLog("COMBAT: setKillTarget type=" + lastKilledMobType + " id=" + target.method_5628());
    }

    /** Only kill this exact mob. */
    public void setSingleTargetOnly(boolean v) { this.singleTargetOnly = v; }

    /** Hard-clear all combat state. */
    public void clearCombatTarget() {
        // Bow counters (arrowsFiredAtTarget, bowMissCount, bowRepositioning) are not reset here.
        this.combatTarget     = null;
        this.singleKillMode   = false;
        this.singleTargetOnly = false;
        this.lastKilledMobType = null;
        this.forceMelee       = false;
        debugLog("COMBAT: Force-cleared by player stop command");
    }

    /** Returns true if there's no blocking block between the companion's eyes and target center. */
    private boolean hasLineOfSight(class_310 c, CompanionEntity e, class_1297 target) {
        if (c.field_1687 == null || target == null) return false;
        class_243 start = new class_243(e.method_23317(), e.method_23318() + e.method_5751(), e.method_23321());
        class_243 end = CompanionEntity.entityPos(target).method_1031(0, target.method_17682() * 0.5, 0);
        class_243 dir = end.method_1020(start);
        double dist = dir.method_1033();
        if (dist < 2.0) return true; // Point-blank — assume visible

        // Samples whole-block steps from 1 to dist-1, skipping the blocks at both ends. For dist
        // 5.5 it checks points 1, 2, 3 and 4.
        dir = dir.method_1029();
        // Step along the ray in 1-block increments; fail if any block blocks the view
        for (double d = 1.0; d < dist - 1.0; d += 1.0) {
            class_243 point = start.method_1019(dir.method_1021(d));
            class_2338 bp = class_2338.method_49637(point.field_1352, point.field_1351, point.field_1350);
            class_2680 state = c.field_1687.method_8320(bp);
            if (state.method_26225() && !state.method_26215()) return false; // Blocker found
        }
        return true;
    }

    /**
     * Find a living mob near the player whose type name contains mobType.
     * Mobs targeting the player come first, otherwise the one nearest to the player. Returns null if none found.
     */
    private class_1297 findNextMobOfType(class_310 c,
            String mobType, int maxRange) {
        if (c.field_1724 == null || c.field_1687 == null) return null;
        class_243 playerPos = CompanionEntity.entityPos(c.field_1724);
        // The box is centred on the player, not the companion. Vertical half-height uses integer
        // division, so a maxRange of 15 gives 7.
        class_238 box = class_238.method_30048(playerPos, maxRange, maxRange / 2, maxRange);

        class_1297 nearest = null;
        class_1297 attackingPlayer = null;
        double nearestDist = Double.MAX_VALUE;
        for (class_1309 e : c.field_1687.method_8390(
                class_1309.class, box,
                e -> e.method_5805() && !(e instanceof CompanionEntity) && e != c.field_1724)) {
            String name = e.method_5864().method_35050().toLowerCase();
            // Substring match, so "skeleton" also matches "wither_skeleton".
            if (!name.contains(mobType)) continue;
            double d = CompanionEntity.entityPos(e).method_1022(playerPos);

            // Priority: mobs actively attacking the player get killed first
            if (e instanceof class_1308 mob) {
                class_1309 mobTarget = mob.method_5968();
                if (mobTarget != null && mobTarget == c.field_1724) {
                    // Among mobs targeting the player, the closest to the player wins. Any such
                    // mob beats a nearer one that is not targeting the player.
                    if (attackingPlayer == null || d < CompanionEntity.entityPos(attackingPlayer).method_1022(playerPos)) {
                        attackingPlayer = e;
                    }
                }
            }
            if (d < nearestDist) { nearestDist = d; nearest = e; }
        }
        // Return mob attacking player first, otherwise nearest
        return attackingPlayer != null ? attackingPlayer : nearest;
    }

    private void doFarm(class_310 c, CompanionEntity e) {
        // Auto-equip best hoe for farming
        heldItem = inventory.getBestTool("hoe");
        // Crops are searched within 10 blocks of the player, not of the companion.
        class_2338 crop = findCrop(c.field_1687, c.field_1724.method_24515(), 10);
        if (crop != null) {
            class_243 t = class_243.method_24953(crop);
            // Walk until within 2.5 blocks, then harvest on a later call.
            if (e.getPos().method_1022(t) > 2.5) { moveTo(e, t, 0.18f, c.field_1687); e.setStatusText("Going to crop..."); }
            else {
                e.triggerHandSwing();
                // Harvest crop block
                class_2680 cropState = c.field_1687.method_8320(crop);
                // The block is read before it is broken so the crop type is still known.
                class_2248 cropBlock = cropState.method_26204();
                breakBlockServerSide(c, crop);
                e.setStatusText("Harvesting!");
                // Auto-replant for replantable crops: check for seeds in inventory
                if (cropBlock == class_2246.field_10293
                        || cropBlock == class_2246.field_10609
                        || cropBlock == class_2246.field_10247
                        || cropBlock == class_2246.field_10341) {
                    debugLog("FARM: Harvested " + cropBlock + " — attempting auto-replant");
                    // Farmland block under the harvested position
                    class_2338 farmland = crop.method_10074();
                    if (c.field_1687.method_8320(farmland).method_26204() == class_2246.field_10362) {
                        // Only the part before the first underscore is searched for, so
                        // "wheat_seeds" looks for "wheat" and "beetroot_seeds" for "beetroot".
                        String seedName = cropBlock == class_2246.field_10293 ? "wheat_seeds"
                                : cropBlock == class_2246.field_10609 ? "carrot"
                                : cropBlock == class_2246.field_10247 ? "potato" : "beetroot_seeds";
                        class_2248 seedBlock = cropBlock; // seeds plant the crop block
                        // Use server to plant seeds
                        final class_2248 finalSeedBlock = seedBlock;
                        final String finalSeedName = seedName;
                        final class_2338 replantPos = crop;
                        MinecraftServer server = c.method_1576();
                        if (server != null) {
                            class_3218 serverWorld = server.method_3847(c.field_1687.method_27983());
                            if (serverWorld != null) {
                                server.execute(() -> {
                                    // Re-checked on the server thread because the block may have
                                    // changed between queuing and running.
                                    if (serverWorld.method_8320(replantPos).method_26215()
                                            && serverWorld.method_8320(replantPos.method_10074()).method_26204() == class_2246.field_10362) {
                                        // Check inventory for the seed
                                        boolean hasSeeds = false;
                                        for (int si = 0; si < inventory.size(); si++) {
                                            class_1799 s = inventory.getStack(si);
                                            if (!s.method_7960() && s.method_7909().toString().toLowerCase().contains(finalSeedName.split("_")[0])) {
                                                s.method_7934(1);
                                                if (s.method_7960()) inventory.clearSlot(si);
                                                hasSeeds = true;
                                                break;
                                            }
                                        }
                                        if (hasSeeds) {
                                            // Places the crop block's default state, and only when
                                            // a seed was taken.
                                            serverWorld.method_8501(replantPos, finalSeedBlock.method_9564());
                                            debugLog("FARM: Auto-replanted " + finalSeedBlock + " at " + replantPos.method_23854());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                // 20 ticks between farm actions.
                cooldown = 20; // 1 second between actions
            }
        } else { e.setStatusText("No ripe crops"); heldItem = class_1799.field_8037; doFollow(c, e); }
    }

    private void doExplore(class_310 c, CompanionEntity e) {
        // Exploring is walking — no tool needed
        heldItem = class_1799.field_8037;
        // A new target is picked when there is none or once within 2 blocks of the current one.
        if (exploreTarget == null || e.getPos().method_1022(exploreTarget) < 2) exploreTarget = findLandTarget(c.field_1687, e.getPos());
        moveTo(e, exploreTarget, 0.18f, c.field_1687);
        e.setStatusText("Exploring...");
    }

    /** Drops all carried inventory items at the companion's current position, server-side.
     *  Returns the number of items dropped. */
    public int dropAllOnGround(class_310 client) {
        // Returns 0 when there is no player, no companion or no local server.
        if (client.field_1724 == null || cachedCompanion == null) return 0;
        MinecraftServer server = client.method_1576();
        if (server == null) return 0;
        int totalDropped = 0;
        class_5321<class_1937> worldKey = client.field_1687.method_27983();
        for (int i = 0; i < inventory.size(); i++) {
            class_1799 s = inventory.getStack(i);
            if (s.method_7960()) continue;
            // A copy is taken because the slot is cleared below, before the queued task runs.
            final class_1799 toDrop = s.method_7972();
            final double dx = cachedCompanion.method_23317();
            final double dy = cachedCompanion.method_23318() + 0.5;
            final double dz = cachedCompanion.method_23321();
            // Counted when queued, so the return value includes drops the server task may later
            // skip.
            totalDropped += toDrop.method_7947();
            server.execute(() -> {
                class_3218 sw = server.method_3847(worldKey);
                if (sw == null) return;
                class_1542 itemEntity =
                    new class_1542(sw, dx, dy, dz, toDrop);
                // Random horizontal toss of up to ±0.1 with a 0.2 upward pop.
                itemEntity.method_18800((Math.random() - 0.5) * 0.2, 0.2, (Math.random() - 0.5) * 0.2);
                try {
                    sw.method_8649(itemEntity);
                } catch (IllegalStateException ise) {
                    debugLog("SPAWN: Item entity already tracked, skipping: " + ise.getMessage());
                }
            });
            inventory.clearSlot(i);
        }
        debugLog("DROP_GROUND: Dropped " + totalDropped + " items on ground at Nova's feet");
        return totalDropped;
    }
}
