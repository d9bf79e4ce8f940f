/*
 * Runs a companion through a repeating find, approach and act loop for an animal task chosen by an
 * action string, and also provides a one-shot shear handler. tickAnimalFarming dispatches on
 * animalFarmPhase. Phase 1 scans entities in a box around the companion and picks a target, or a
 * pair for breeding. Phase 2 walks toward the target, keeps the action's item in hand and moves on
 * once within 2.5 blocks. Phase 3 runs the action handler, which either returns to phase 1 or
 * stops the loop. World changes run through TaskExecutor.serverExecute against the server world,
 * while inventory checks and item use go through the NovaContext taken from the TaskExecutor;
 * startAnimalFarming must run first to put the loop in phase 1.
 */
package com.priviza.tasks.systems;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.core.NovaContext;
import com.priviza.core.NovaLogger;
import com.priviza.core.Recoverable;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1472;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1767;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Handles all 4 animal farming actions (shear, milk, breed, pen).
 */
public class AnimalFarmingSystem implements Recoverable {
    /**
     * Source of the NovaContext and of the lead check used when penning.
     */
    private final TaskExecutor tasks;
    private final NovaContext ctx;

    /**
     * Master switch: tickAnimalFarming does nothing while this is false, whatever the phase holds.
     */
    private boolean animalFarming = false;
    /**
     * Phase 0 is left by stopAnimalFarming, and any value other than 1 to 3 makes the tick switch
     * match no branch.
     */
    private int animalFarmPhase = 0; // 1=finding_animal, 2=approaching, 3=action
    /**
     * Compared against exact lowercase strings. Any other value is scanned like "pen" in phase 1,
     * gets no held item in phase 2 and stops the loop in phase 3.
     */
    private String animalAction = ""; // "shear", "milk", "breed", "pen"
    /**
     * Matched as a substring of the lowercased entity type string, and empty means no filter. The
     * shear and milk scans ignore it.
     */
    private String animalTarget = ""; // optional filter
    /**
     * The animal being approached or acted on; it is cleared after each completed action so phase
     * 1 picks a fresh one.
     */
    private class_1297 targetAnimal = null;
    /**
     * Set only by the breed scan; every other action leaves it null, or holding a stale value
     * until the next start or stop.
     */
    private class_1297 targetAnimal2 = null; // for breeding (need 2)
    /**
     * Reset to 0 on every phase change, so it measures time spent in the current phase; phase 2
     * gives up once it passes 200.
     */
    private int animalFarmTicks = 0;
    /**
     * Reset only by startAnimalFarming, so after a stop the getter still reports the finished
     * run's total.
     */
    private int animalFarmActionCount = 0;
    /**
     * Counts failed scans and is reset only at start and after a completed action, so failures add
     * up across scans until an action succeeds.
     */
    private int animalFarmRetries = 0;
    /**
     * Holds the animalFarmTicks value of the last scan; -1 forces the first scan.
     */
    private long lastFindScanTick = -1; // Throttle entity scan in tickFarmFindTarget

    public AnimalFarmingSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is read once here and reused by every handler.
        this.ctx = tasks.getContext();
    }

    /** Start automated animal farming loop (shear, milk, breed, pen). */
    public void startAnimalFarming(class_310 mc, String action, String animalType) {
        // Returns before touching any field, so a run already in progress keeps its state when
        // there is no player or world.
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        // A null action defaults to breeding, and lowercasing plus trimming lets " Shear " match
        // the "shear" labels used by the switches.
        animalAction = action != null ? action.toLowerCase().trim() : "breed";
        // A null type becomes the empty string, which every scan treats as no filter.
        animalTarget = animalType != null ? animalType.toLowerCase().trim() : "";
        // All per-run counters and targets are cleared so a new run never reuses a target from an
        // earlier one.
        setAnimalFarming(true);
        animalFarmPhase = 1;
        targetAnimal = null;
        targetAnimal2 = null;
        animalFarmTicks = 0;
        animalFarmActionCount = 0;
        animalFarmRetries = 0;

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Started — action='" + animalAction + "' target='" + animalTarget + "'");
    }

    /** Stop automated animal farming. */
    public void stopAnimalFarming() {
        // The guard keeps repeated stops from logging again or touching state.
        if (!isAnimalFarming()) return;

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Stopped — completed " + animalFarmActionCount + " " + animalAction + " actions");
        // Only the flag, phase, targets and tick counter are cleared; action, type filter, count
        // and retries keep their values.
        setAnimalFarming(false);
        animalFarmPhase = 0;
        targetAnimal = null;
        targetAnimal2 = null;
        animalFarmTicks = 0;
    }


    /** Called every tick while animal farming is active. */
    public void tickAnimalFarming(class_310 mc, CompanionEntity companion) {
        // Any missing piece skips the whole tick without changing state, so farming resumes once
        // all are present.
        if (!isAnimalFarming() || mc.field_1724 == null || mc.field_1687 == null || companion == null) return;
        // Exceptions are logged and swallowed here, and the phase is left unchanged, so the same
        // phase runs again on the next tick.
        try {

        // Incremented before dispatch, so the handler of a freshly entered phase first sees 1.
        animalFarmTicks++;

        switch (animalFarmPhase) {
            case 1 -> tickFarmFindTarget(mc, companion);
            case 2 -> tickFarmApproachAnimal(mc, companion);
            case 3 -> tickFarmPerformAction(mc, companion);
        }
        } catch (Exception ex) {
            NovaLogger.debugLog("TICK_ERROR: " + ex.getClass().getSimpleName()
                + ": " + ex.getMessage() + " in tickAnimalFarming()");
        }
    }

    /**
     * Picks the target for the current action, moving to phase 2 on success or counting a retry
     * when nothing fits.
     */
    private void tickFarmFindTarget(class_310 mc, CompanionEntity companion) {
        // Entity scan is throttled to once every 10 ticks
        long currentTick = animalFarmTicks;
        // Example: last scan at tick 10 and current tick 15 gives 5, so the scan is skipped; at
        // tick 20 the difference is 10 and the scan runs.
        boolean shouldScan = (currentTick - lastFindScanTick >= 10) || lastFindScanTick < 0;
        if (!shouldScan) return;
        lastFindScanTick = currentTick;

        // The status text is refreshed only on scan ticks, not on skipped ones.
        companion.setStatusText("Looking for " + (animalTarget.isEmpty() ? "animals" : animalTarget) + "...");

        // The scan box is built around the companion's position with the arguments 60, 20, 60;
        // every scan branch below uses it.
        class_238 scanBox = class_238.method_30048(companion.getPos(), 60, 20, 60);

        // The shear branch keeps the nearest sheep passing the filter and ignores animalTarget.
        if (animalAction.equals("shear")) {
            // Find unsheared sheep
            class_1472 bestSheep = null;
            double bestDist = Double.MAX_VALUE;
            for (class_1472 ent : mc.field_1687.method_8390(class_1472.class, scanBox,
                    s -> s.method_5805() && !s.method_6629())) {
                // Distance is measured from the companion to the entity position given by
                // CompanionEntity.entityPos. The other scans use the same measure.
                double d = companion.getPos().method_1022(CompanionEntity.entityPos(ent));
                if (d < bestDist) {
                    bestDist = d;
                    bestSheep = ent;
                }
            }
            if (bestSheep != null) {
                targetAnimal = bestSheep;
                animalFarmPhase = 2;
                // The tick counter is zeroed so the approach timeout in phase 2 starts fresh.
                animalFarmTicks = 0;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Found unsheared sheep at dist=" + String.format("%.1f", bestDist));
            } else {
                // A failure is counted once per scan, not once per tick. The loop stops on the
                // 11th failed scan, when retries goes from 10 to 11.
                animalFarmRetries++;
                if (animalFarmRetries > 10) {
                    NovaLogger.debugLog("ANIMAL_FARM: No unsheared sheep found after retries — stopping");
                    HudMessageManager.addHudMessage("No more sheep to shear nearby!", HudMessageManager.MessageType.SPOKEN);
                    stopAnimalFarming();
                }
            }
        } else if (animalAction.equals("milk")) {
            // Find cows (or mooshrooms)
            class_1429 bestCow = null;
            double bestDist = Double.MAX_VALUE;
            // Milk candidates are any living animals whose lowercased type string contains "cow"
            // or "mooshroom", and animalTarget is ignored.
            for (class_1429 ent : mc.field_1687.method_8390(class_1429.class, scanBox,
                    a -> a.method_5805())) {
                String name = ent.method_5864().method_35050().toLowerCase();
                if (!name.contains("cow") && !name.contains("mooshroom")) continue;
                double d = companion.getPos().method_1022(CompanionEntity.entityPos(ent));
                if (d < bestDist) {
                    bestDist = d;
                    bestCow = ent;
                }
            }
            if (bestCow != null) {
                targetAnimal = bestCow;
                animalFarmPhase = 2;
                animalFarmTicks = 0;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Found cow for milking at dist=" + String.format("%.1f", bestDist));
            } else {
                animalFarmRetries++;
                if (animalFarmRetries > 10) {
                    NovaLogger.debugLog("ANIMAL_FARM: No cows found after retries — stopping");
                    HudMessageManager.addHudMessage("No cows nearby to milk!", HudMessageManager.MessageType.SPOKEN);
                    stopAnimalFarming();
                }
            }
        } else if (animalAction.equals("breed")) {
            // Find pair of same-type animals ready for breeding (need 2)
            // Only a loose client-side check (alive + adult)
            List<class_1429> candidates = new ArrayList<>();
            // Breeding candidates must pass both predicate checks. They are then filtered by
            // animalTarget when one is given, or by a fixed list of type substrings when it is
            // empty.
            for (class_1429 ent : mc.field_1687.method_8390(class_1429.class, scanBox,
                    a -> a.method_5805() && !a.method_6109())) {
                String name = ent.method_5864().method_35050().toLowerCase();
                if (animalTarget.isEmpty() || name.contains(animalTarget)) {
                    // If no target specified, only consider known breedable types
                    if (animalTarget.isEmpty()) {
                        // A "donkey" target, for example, is reachable only through an explicit
                        // animalTarget, because it is not in this list.
                        if (name.contains("cow") || name.contains("sheep") || name.contains("pig") ||
                            name.contains("chicken") || name.contains("rabbit") || name.contains("horse") ||
                            name.contains("goat") || name.contains("mooshroom")) {
                            candidates.add(ent);
                        }
                    } else {
                        candidates.add(ent);
                    }
                }
            }
            // Sort by distance and find a matching pair (same type)
            candidates.sort(Comparator.comparingDouble(e ->
                companion.getPos().method_1022(CompanionEntity.entityPos(e))));

            // If the two nearest animals differ in type, keep only animals of the nearest one's type
            boolean mixedTypes = candidates.size() >= 2 &&
                !candidates.get(0).method_5864().equals(candidates.get(1).method_5864());

            if (mixedTypes) {
                class_1299<?> type = candidates.get(0).method_5864();
                // Example: cow, pig, pig leaves one cow after this filter, so the scan counts as a
                // failure even though two pigs are in range.
                candidates.removeIf(c -> !c.method_5864().equals(type));
            }

            // When the two nearest share a type, no filtering happens, and the pair is simply the
            // two nearest candidates.
            if (candidates.size() >= 2) {
                targetAnimal = candidates.get(0);
                targetAnimal2 = candidates.get(1);
                animalFarmPhase = 2;
                animalFarmTicks = 0;
                String typeName = candidates.get(0).method_5864().method_35050();
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Found 2 " + typeName + " for breeding");
            } else {
                animalFarmRetries++;
                if (animalFarmRetries > 10) {
                    NovaLogger.debugLog("ANIMAL_FARM: Not enough animals to breed — stopping");
                    // The plural is formed by appending "s" to the raw filter text.
                    String animalName = animalTarget.isEmpty() ? "animals" : animalTarget + "s";
                    HudMessageManager.addHudMessage(
                        "I need at least 2 " + animalName + " nearby to breed!",
                        HudMessageManager.MessageType.STATUS);
                    stopAnimalFarming();
                }
            }
        } else {
            // Pen (or any other action) — find the nearest matching live animal
            class_1429 best = null;
            double bestDist = Double.MAX_VALUE;
            for (class_1429 ent : mc.field_1687.method_8390(class_1429.class, scanBox,
                    a -> a.method_5805())) {
                String name = ent.method_5864().method_35050().toLowerCase();
                if (!animalTarget.isEmpty() && !name.contains(animalTarget)) continue;
                double d = companion.getPos().method_1022(CompanionEntity.entityPos(ent));
                if (d < bestDist) {
                    bestDist = d;
                    best = ent;
                }
            }
            if (best != null) {
                targetAnimal = best;
                animalFarmPhase = 2;
                animalFarmTicks = 0;
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Found " + best.method_5864().method_35050() + " for " + animalAction);
            } else {
                animalFarmRetries++;
                if (animalFarmRetries > 10) {
                    NovaLogger.debugLog("ANIMAL_FARM: No animals found — stopping");
                    HudMessageManager.addHudMessage("No animals nearby!", HudMessageManager.MessageType.SPOKEN);
                    stopAnimalFarming();
                }
            }
        }
    }

    /**
     * Walks toward targetAnimal until within 2.5 blocks, or falls back to phase 1 on timeout or
     * when the target is gone.
     */
    private void tickFarmApproachAnimal(class_310 mc, CompanionEntity companion) {
        // Only the first target is checked here; the breed handler checks the second one.
        if (targetAnimal == null || !targetAnimal.method_5805()) {
            NovaLogger.debugLog("ANIMAL_FARM: Target animal died/despawned — back to finding");
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            return;
        }

        class_243 targetPos = CompanionEntity.entityPos(targetAnimal);
        double dist = companion.getPos().method_1022(targetPos);

        // Equip correct hand item for the action at start of approach
        switch (animalAction) {
            case "shear" -> ctx.setHeldItem(new class_1799(class_1802.field_8868));
            case "milk" -> ctx.setHeldItem(new class_1799(class_1802.field_8550));
            // The held food is chosen separately from getBreedingFood, which decides what is
            // checked and consumed; a mooshroom, for example, reaches the generic fallback here.
            case "breed" -> {
                // Equip breeding food matching the target animal type
                String typeName = targetAnimal.method_5864().method_35050().toLowerCase();
                if (typeName.contains("cow") || typeName.contains("sheep") || typeName.contains("goat"))
                    ctx.setHeldItem(new class_1799(class_1802.field_8861));
                else if (typeName.contains("pig"))
                    ctx.setHeldItem(new class_1799(class_1802.field_8179));
                else if (typeName.contains("chicken"))
                    ctx.setHeldItem(new class_1799(class_1802.field_8317));
                else if (typeName.contains("rabbit"))
                    ctx.setHeldItem(new class_1799(class_1802.field_8179));
                else if (typeName.contains("horse"))
                    ctx.setHeldItem(new class_1799(class_1802.field_8071));
                else
                    ctx.setHeldItem(new class_1799(class_1802.field_8861)); // Generic fallback
            }
            case "pen" -> ctx.setHeldItem(new class_1799(class_1802.field_8719));
        }

        // The default branch covers actions outside the four known strings.
        String actionVerb = switch (animalAction) {
            case "shear" -> "Approaching sheep to shear...";
            case "milk" -> "Approaching cow to milk...";
            case "breed" -> "Approaching animal to breed...";
            case "pen" -> "Approaching animal to pen...";
            default -> "Approaching animal...";
        };
        companion.setStatusText(actionVerb);
        // Facing is updated every tick, whether or not the companion is moving.
        ctx.systemSmoothFacePos(companion, targetPos);

        // Example: at distance 3.0 the companion moves at speed 0.22; at 2.4 it enters phase 3 on
        // this same tick.
        if (dist > 2.5) {
            ctx.systemMoveTo(companion, targetPos, 0.22f, mc.field_1687);
            // The timeout is checked only while still out of range. After 200 ticks in phase 2 the
            // scan starts again, and targetAnimal is overwritten by the next successful scan.
            if (animalFarmTicks > 200) {
                NovaLogger.debugLog("ANIMAL_FARM: Approach timeout — back to finding");
                animalFarmPhase = 1;
                animalFarmTicks = 0;
            }
        } else {
            animalFarmPhase = 3;
            animalFarmTicks = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Reached animal — performing " + animalAction);
        }
    }

    /**
     * Dispatches to the handler for animalAction once the target is reached; each handler ends by
     * returning to phase 1 or stopping the loop.
     */
    private void tickFarmPerformAction(class_310 mc, CompanionEntity companion) {
        // A target that dies between approach and action sends the loop back to scanning, with
        // retries left unchanged.
        if (targetAnimal == null || !targetAnimal.method_5805()) {
            NovaLogger.debugLog("ANIMAL_FARM: Target died during action — back to finding");
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            return;
        }

        switch (animalAction) {
            case "shear" -> farmAction_Shear(mc, companion);
            case "milk" -> farmAction_Milk(mc, companion);
            case "breed" -> farmAction_Breed(mc, companion);
            case "pen" -> farmAction_Pen(mc, companion);
            default -> {
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Unknown action '" + animalAction + "' — stopping");
                stopAnimalFarming();
            }
        }
    }

    /** Maps a dye color to its corresponding wool item. */
    private static class_1792 getWoolItem(class_1767 color) {
        // A switch expression with no default arm compiles only when every constant of the enum
        // has a case.
        return switch (color) {
            case field_7952 -> class_1802.field_19044;
            case field_7946 -> class_1802.field_19045;
            case field_7958 -> class_1802.field_19046;
            case field_7951 -> class_1802.field_19047;
            case field_7947 -> class_1802.field_19048;
            case field_7961 -> class_1802.field_19049;
            case field_7954 -> class_1802.field_19050;
            case field_7944 -> class_1802.field_19051;
            case field_7967 -> class_1802.field_19052;
            case field_7955 -> class_1802.field_19053;
            case field_7945 -> class_1802.field_19054;
            case field_7966 -> class_1802.field_19055;
            case field_7957 -> class_1802.field_19056;
            case field_7942 -> class_1802.field_19057;
            case field_7964 -> class_1802.field_19058;
            case field_7963 -> class_1802.field_19059;
        };
    }

    /**
     * Shears are only checked for and never consumed, so one pair serves the whole run.
     */
    private void farmAction_Shear(class_310 mc, CompanionEntity companion) {
        // Check for shears
        CompanionInventory inventory = ctx.getInventory();
        if (inventory.countByKeyword("shears") <= 0) {
            HudMessageManager.addHudMessage("I need shears to shear sheep!", HudMessageManager.MessageType.STATUS);
            stopAnimalFarming();
            return;
        }

        // Spawn wool via server world — guard against already-tracked entities
        var sheepTarget = targetAnimal;
        // The server search uses the client sheep's bounding box grown by 2 and acts on the first
        // matching server sheep, which need not be the same entity.
        boolean serverSheared = TaskExecutor.serverExecute(mc, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(mc);
            if (sw == null) return;
            for (class_1472 serverEnt : sw.method_8390(class_1472.class,
                    sheepTarget.method_5829().method_1014(2), s -> s.method_5805() && !s.method_6629())) {
                int woolCount = 1 + sw.field_9229.method_43048(3); // 1-3 wool drops
                var woolType = getWoolItem(serverEnt.method_6633());
                for (int w = 0; w < woolCount; w++) {
                    var drop = new class_1542(sw,
                        serverEnt.method_23317(), serverEnt.method_23318() + 1, serverEnt.method_23321(),
                        new class_1799(woolType, 1));
                    // Each spawn failure is caught on its own, so a failed drop neither skips the
                    // rest nor prevents the sheep being marked below.
                    try {
                        sw.method_8649(drop);
                    } catch (IllegalStateException ise) {
                        NovaLogger.debugLog("ANIMAL_FARM: Wool drop entity already tracked: " + ise.getMessage());
                    }
                }
                // The flag is set after the drops, so this sheep no longer passes the scan
                // predicate afterwards.
                serverEnt.method_6635(true);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Sheared sheep — got " + woolCount + " wool");
                break;
            }
        });
        // If no integrated server, send a client-side interact packet
        if (!serverSheared && mc.field_1761 != null && mc.field_1724 != null) {
            mc.field_1761.method_2905(mc.field_1724, sheepTarget, class_1268.field_5808);
            NovaLogger.debugLog("ANIMAL_FARM: Client-side shear via interact packet");
        }

        // The count and message advance even if the server search found no sheep.
        companion.triggerHandSwing();
        animalFarmActionCount++;
        HudMessageManager.addHudMessage("Sheared a sheep! (" + animalFarmActionCount + " total)",
            HudMessageManager.MessageType.SPOKEN);

        // Go back to finding for next sheep
        animalFarmPhase = 1;
        animalFarmTicks = 0;
        // Retries restart after every success, so the 10-failure limit applies to each gap between
        // actions.
        animalFarmRetries = 0;
        targetAnimal = null;
    }

    /**
     * Works only on the companion inventory: one bucket is swapped for one milk bucket, and the
     * cow itself is never touched.
     */
    private void farmAction_Milk(class_310 mc, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        if (inventory.countByKeyword("minecraft:bucket") <= 0) {
            HudMessageManager.addHudMessage("I need an empty bucket to milk cows!", HudMessageManager.MessageType.STATUS);
            stopAnimalFarming();
            return;
        }

        // Remove bucket, add milk bucket (1 action = 1 milk)
        ctx.systemConsumeItemByKeyword("minecraft:bucket", 1);
        Optional.ofNullable(class_7923.field_41178.method_63535(
                class_2960.method_60655("minecraft", "milk_bucket")))
            .ifPresent(milkItem -> inventory.insertOrDrop(new class_1799(milkItem, 1), ctx.getCachedCompanion()));

        companion.triggerHandSwing();
        animalFarmActionCount++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Milked cow — gave milk bucket (" + animalFarmActionCount + " total)");
        HudMessageManager.addHudMessage("Milked a cow! (" + animalFarmActionCount + " total)",
            HudMessageManager.MessageType.SPOKEN);

        // Check if we still have buckets
        if (inventory.countByKeyword("minecraft:bucket") <= 0) {
            HudMessageManager.addHudMessage("Out of buckets — done milking!", HudMessageManager.MessageType.SPOKEN);
            stopAnimalFarming();
        } else {
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            animalFarmRetries = 0;
            targetAnimal = null;
        }
    }

    /**
     * Food is checked before the singleplayer check and consumed only after it, so food is spent
     * only when love mode can be sent. Without an integrated server this reports it on the HUD
     * and stops the loop.
     */
    private void farmAction_Breed(class_310 mc, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();

        // Check if the second animal is still alive.
        if (targetAnimal2 != null && !targetAnimal2.method_5805()) {
            NovaLogger.debugLog("ANIMAL_FARM: Second breed target died — back to finding");
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            return;
        }

        // Determine what food is needed based on animal type
        String typeName = targetAnimal.method_5864().method_35050().toLowerCase();
        String foodKeyword = getBreedingFood(typeName);

        // Admin mode skips the food requirement
        boolean adminMode = PriviZaClient.companionManager != null &&
            PriviZaClient.companionManager.isAdminMode();
        if (!adminMode) {
            // Two items are required per pair. Example: one wheat for cows shows the message and
            // stops the loop.
            if (foodKeyword != null && inventory.countByKeyword(foodKeyword) < 2) {
                // Underscores become spaces for display, so "wheat_seeds" is shown as "wheat
                // seeds".
                String friendlyFood = foodKeyword.replace("_", " ");
                HudMessageManager.addHudMessage(
                    "I need at least 2 " + friendlyFood + " to breed " + typeName + "s!",
                    HudMessageManager.MessageType.STATUS);
                stopAnimalFarming();
                return;
            }
        } else {
            if (NovaLogger.isDebugEnabled()) ctx.debugLog("ANIMAL_FARM: Skipping breed food check (adminMode active)");
        }

        // Breeding requires an integrated server (singleplayer/LAN host).
        if (!TaskExecutor.isSingleplayer()) {
            NovaLogger.debugLog("ANIMAL_FARM: No integrated server — breed requires singleplayer");
            HudMessageManager.addHudMessage("I can only breed animals in singleplayer!", HudMessageManager.MessageType.STATUS);
            stopAnimalFarming();
            return;
        }

        // Consume 2 food items — skipped in admin mode
        if (!adminMode && foodKeyword != null) {
            // Food is consumed before the server task runs.
            ctx.systemConsumeItemByKeyword(foodKeyword, 2);
        }

        // Set love mode on animals via server world
        var animal1 = targetAnimal;
        var animal2 = targetAnimal2;
        TaskExecutor.serverExecute(mc, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(mc);
            if (sw == null) return;
            // The alive server-side animal near each client target with the same UUID as that
            // target gets love mode.
            for (var serverAnimal : sw.method_8390(class_1429.class,
                    animal1.method_5829().method_1014(3), a -> a.method_5805() && a.method_5667().equals(animal1.method_5667()))) {
                serverAnimal.method_6476(600);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Set love mode on " + serverAnimal.method_5864().method_35050());
                break;
            }
            if (animal2 != null) {
                for (var serverAnimal : sw.method_8390(class_1429.class,
                        animal2.method_5829().method_1014(3), a -> a.method_5805() && a.method_5667().equals(animal2.method_5667()))) {
                    serverAnimal.method_6476(600);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Set love mode on second " + serverAnimal.method_5864().method_35050());
                    break;
                }
            }
        });

        // Heart particles on both animals
        for (int i = 0; i < 5; i++) {
            mc.field_1713.method_3056(class_2398.field_11201,
                targetAnimal.method_23317() + (Math.random() - 0.5),
                targetAnimal.method_23318() + 1.0 + Math.random(),
                targetAnimal.method_23321() + (Math.random() - 0.5),
                0, 0.1, 0);
        }
        if (targetAnimal2 != null) {
            for (int i = 0; i < 5; i++) {
                mc.field_1713.method_3056(class_2398.field_11201,
                    targetAnimal2.method_23317() + (Math.random() - 0.5),
                    targetAnimal2.method_23318() + 1.0 + Math.random(),
                    targetAnimal2.method_23321() + (Math.random() - 0.5),
                    0, 0.1, 0);
            }
        }

        companion.triggerHandSwing();
        animalFarmActionCount++;
        String animalName = targetAnimal.method_5864().method_35050();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Bred " + animalName + " pair (" + animalFarmActionCount + " total)");
        HudMessageManager.addHudMessage("Bred 2 " + animalName + "s! (" + animalFarmActionCount + " pairs total)",
            HudMessageManager.MessageType.SPOKEN);

        // Check if we still have food for more breeding
        if (foodKeyword == null || inventory.countByKeyword(foodKeyword) < 2) {
            String friendlyFood = foodKeyword != null ? foodKeyword.replace("_", " ") : "food";
            HudMessageManager.addHudMessage("Out of " + friendlyFood + " — done breeding!", HudMessageManager.MessageType.SPOKEN);
            stopAnimalFarming();
        } else {
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            animalFarmRetries = 0;
            targetAnimal = null;
            targetAnimal2 = null;
        }
    }

    /**
     * Lead presence is checked through TaskExecutor, while consumption uses the context and then
     * the inventory.
     */
    private void farmAction_Pen(class_310 mc, CompanionEntity companion) {
        CompanionInventory inventory = ctx.getInventory();
        if (!tasks.hasItemByKeyword("lead")) {
            HudMessageManager.addHudMessage("I need leads to pen animals!", HudMessageManager.MessageType.STATUS);
            stopAnimalFarming();
            return;
        }

        // Leashing requires an integrated server (singleplayer/LAN host).
        if (!TaskExecutor.isSingleplayer()) {
            NovaLogger.debugLog("ANIMAL_FARM: No integrated server — pen requires singleplayer");
            HudMessageManager.addHudMessage("I can only pen animals in singleplayer!", HudMessageManager.MessageType.STATUS);
            stopAnimalFarming();
            return;
        }

        // Attach leash via server world
        var penTarget = targetAnimal;
        // If consuming through the context returns false, the lead is taken from the equipped slot
        // instead, and this happens before the server task runs.
        if (!ctx.systemConsumeItemByKeyword("lead", 1)) inventory.consumeEquippedByKeyword("lead");
        TaskExecutor.serverExecute(mc, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(mc);
            if (sw == null) return;
            // The first living animal in the target's box grown by 2 is leashed; it is not matched
            // by UUID, so it may be a different animal nearby.
            for (var serverMob : sw.method_8390(class_1429.class,
                    penTarget.method_5829().method_1014(2), a -> a.method_5805())) {
                // The leash holder is the server player with the client player's UUID, and when
                // none exists nothing is leashed.
                class_1657 player = sw.method_18470(mc.field_1724.method_5667());
                if (player != null) {
                    serverMob.method_60964(player, true);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Leashed " + serverMob.method_5864().method_35050() + " to player");
                }
                // The loop ends after the first animal either way, so at most one animal is
                // leashed per action.
                break;
            }
        });

        // Success is reported whatever the server task did.
        companion.triggerHandSwing();
        animalFarmActionCount++;
        String mobName = targetAnimal.method_5864().method_35050();
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("ANIMAL_FARM: Penned " + mobName + " (" + animalFarmActionCount + " total)");
        HudMessageManager.addHudMessage("Leashed a " + mobName + "! (" + animalFarmActionCount + " total)",
            HudMessageManager.MessageType.SPOKEN);

        // Check if we still have leads
        if (!tasks.hasItemByKeyword("lead")) {
            HudMessageManager.addHudMessage("Out of leads — done penning!", HudMessageManager.MessageType.SPOKEN);
            stopAnimalFarming();
        } else {
            animalFarmPhase = 1;
            animalFarmTicks = 0;
            animalFarmRetries = 0;
            targetAnimal = null;
        }
    }

    /** Returns the food keyword needed for breeding a given animal type. */
    private String getBreedingFood(String animalTypeName) {
        if (animalTypeName.contains("cow") || animalTypeName.contains("sheep") || animalTypeName.contains("mooshroom") || animalTypeName.contains("goat")) {
            return "wheat";
        } else if (animalTypeName.contains("pig")) {
            return "carrot";
        } else if (animalTypeName.contains("chicken")) {
            return "wheat_seeds";
        } else if (animalTypeName.contains("rabbit")) {
            return "carrot";
        } else if (animalTypeName.contains("horse") || animalTypeName.contains("donkey")) {
            return "golden_carrot";
        } else {
            return "wheat"; // fallback
        }
    }

    // ==================== Use Item handlers ====================

    /** Shear a nearby sheep. */
    public void doShear(class_310 client, CompanionEntity e) {
        CompanionInventory inventory = ctx.getInventory();
        boolean hasShears = inventory.countByKeyword("shears") > 0;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM_SHEAR: hasShears=" + hasShears);
        if (!hasShears) {
            HudMessageManager.addHudMessage("I need shears! Give me some or tell me where to find them.",
                HudMessageManager.MessageType.STATUS);
            // Clearing the pending flag ends the request without a retry.
            ctx.setUseItemPending(false);
            return;
        }

        // Find nearest unsheared sheep
        class_1472 sheep = null;
        // Starting at 20 means only sheep nearer than 20 are chosen, even though the box is built
        // with 20, 10, 20.
        double closestDist = 20;
        for (class_1472 ent : client.field_1687.method_8390(class_1472.class,
                class_238.method_30048(e.getPos(), 20, 10, 20),
                s -> s.method_5805() && !s.method_6629())) {

            double d = e.getPos().method_1022(CompanionEntity.entityPos(ent));
            if (d < closestDist) {
                closestDist = d;
                sheep = ent;
            }
        }

        if (sheep == null) {
            HudMessageManager.addHudMessage("I don't see any sheep to shear nearby!",
                HudMessageManager.MessageType.SPOKEN);
            ctx.setUseItemPending(false);
            return;
        }

        // Uses the same 2.5 reach as the farming loop.
        if (closestDist > 2.5) {
            // Walk toward sheep
            ctx.systemMoveTo(e, CompanionEntity.entityPos(sheep), 0.2f, client.field_1687);
            ctx.systemSmoothFacePos(e, CompanionEntity.entityPos(sheep));
            e.setStatusText("Walking to sheep...");
            ctx.setHeldItem(new class_1799(class_1802.field_8868));
            // A cooldown of 3 is set, and the pending flag stays set, so the handler can run again
            // to continue the walk.
            ctx.setUseItemCooldown(3);
            return;
        }

        // Close enough — perform shearing via server world
        final var targetSheep = sheep;
        TaskExecutor.serverExecute(client, () -> {
            class_3218 sw = TaskExecutor.getServerWorld(client);
            if (sw == null) return;
            // The box is grown by only 1 here, narrower than the loop's 2, and the first matching
            // server sheep is sheared.
            for (var serverEnt : sw.method_8390(class_1472.class,
                    targetSheep.method_5829().method_1014(1), s -> s.method_5805() && !s.method_6629())) {
                var woolType = getWoolItem(serverEnt.method_6633());
                int woolCount = 1 + sw.field_9229.method_43048(3);
                for (int w = 0; w < woolCount; w++) {
                    var drop = new class_1542(sw,
                        serverEnt.method_23317(), serverEnt.method_23318() + 1, serverEnt.method_23321(),
                        new class_1799(woolType, 1));
                    try {
                        sw.method_8649(drop);
                    } catch (IllegalStateException ise) {
                        NovaLogger.debugLog("SPAWN: Wool drop entity already tracked, skipping: " + ise.getMessage());
                    }
                }
                serverEnt.method_6635(true);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Sheared sheep! Got " + woolCount + " wool");
                break;
            }
        });
        // The message and the cleared pending flag follow whether or not the server task found a
        // sheep.
        e.triggerHandSwing();
        String name = PriviZaClient.cfg().companionName;
        HudMessageManager.addHudMessage(name + " sheared a sheep!",
            HudMessageManager.MessageType.SPOKEN);
        ctx.setUseItemPending(false);
    }


    /**
     * These setters write single fields directly, with none of the coupled resets done by
     * startAnimalFarming and stopAnimalFarming.
     */
    public boolean isAnimalFarming() { return animalFarming; }
    public void setAnimalFarming(boolean v) { this.animalFarming = v; }
    public void setAnimalFarmPhase(int v) { this.animalFarmPhase = v; }
    public String getAnimalAction() { return animalAction; }
    public void setAnimalAction(String v) { this.animalAction = v; }
    public String getAnimalTarget() { return animalTarget; }
    public void setAnimalTarget(String v) { this.animalTarget = v; }
    public void setTargetAnimal(class_1297 v) { this.targetAnimal = v; }
    public void setTargetAnimal2(class_1297 v) { this.targetAnimal2 = v; }
    public void setAnimalFarmTicks(int v) { this.animalFarmTicks = v; }
    public int getAnimalFarmActionCount() { return animalFarmActionCount; }
    public void setAnimalFarmActionCount(int v) { this.animalFarmActionCount = v; }
    public void setAnimalFarmRetries(int v) { this.animalFarmRetries = v; }

    /**
     * Only the active flag is cleared; phase, targets and counters keep their values, so setting
     * the flag back to true resumes at the stored phase.
     */
    @Override public void recoverFromError() { setAnimalFarming(false); }
}
