/*
 * Runs the companion's pet care jobs (feed, heal, breed, name) as a per-tick state machine, and
 * separately leashes a nearby animal on request. startPetCare parses a free-text command into an
 * action, a target type and an optional name, then sets phase 1. Each tickPetCare call after that
 * moves through finding a pet, walking to it and acting on it. World changes such as health, love
 * mode and names run as tasks given to TaskExecutor.serverExecute and look the entity up again by
 * id. HUD messages report progress, and stopPetCare, forceReset or recoverFromError end the job.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1453;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Pet care, breeding, naming and leashing for the companion.
 */
public class PetCareSystem implements Recoverable {
    /**
     * Owner of this system; used for its context, its lead check and its face helper.
     */
    private final TaskExecutor tasks;
    /**
     * Shared context for inventory, held item, movement and item consumption; taken once from
     * tasks in the constructor.
     */
    private final NovaContext ctx;

    /**
     * Master switch: tickPetCare does nothing while this is false, whatever the phase.
     */
    private boolean petCareActive = false;

    private String petCareAction = "";       // "feed", "heal", "breed", "name"
    private String petCareTarget = "";       // "wolf", "cat", "horse", "parrot", "all"
    private class_1297 petTarget = null;     // current target pet
    private class_1297 petTarget2 = null;    // second pet for breeding
    /**
     * Reset to 0 on every phase change, so it measures time spent in the current phase; the
     * approach timeout and the first-scan rule in phase 1 both read it.
     */
    private int petCareTicks = 0;            // ticks in current phase
    private int petCarePhase = 0;            // 0=idle, 1=find pet, 2=approach pet, 3=perform action
    private int petCareActionCount = 0;      // how many pets we've helped
    /**
     * Never reset when a single pet is found, so in feed, heal and name runs it counts every
     * failed scan and approach timeout of the whole job; only a successful breed resets it.
     */
    private int petCareRetries = 0;          // how many times we've failed to find or reach pets
    private boolean petManaging = false;     // true while a pet care task is active
    private String petTargetType = "";       // which type we're currently targeting
    /**
     * Counts every active tick and is never reset on phase change, so the scan rate of phase 1
     * stays one scan per 5 ticks across phases.
     */
    private int petScanTick = 0;             // scan timer for pet detection
    private String petNameToApply = "";      // name extracted from command for naming action
    /**
     * Cleared only in startPetCare, so a pet fed or healed once is skipped by every later scan in
     * the same job.
     */
    private final Set<Integer> petsFed = new HashSet<>(); // entity ids already fed or healed this session

    // Preferred foods per animal type, in order of preference

    private static final Map<String, String[]> PET_BREED_FOOD = new LinkedHashMap<>();
    static {
        // Each array is in preference order: findAvailableBreedFood returns the first entry the
        // inventory holds at least one of, and LinkedHashMap keeps the insertion order of the
        // keys.
        PET_BREED_FOOD.put("wolf", new String[]{"beef", "porkchop", "chicken", "mutton", "rabbit", "cooked_beef", "cooked_porkchop", "cooked_chicken", "cooked_mutton"});
        PET_BREED_FOOD.put("cat", new String[]{"cod", "salmon"});
        PET_BREED_FOOD.put("horse", new String[]{"golden_carrot", "golden_apple"});
        PET_BREED_FOOD.put("cow", new String[]{"wheat"});
        PET_BREED_FOOD.put("sheep", new String[]{"wheat"});
        PET_BREED_FOOD.put("pig", new String[]{"carrot", "potato", "beetroot"});
        PET_BREED_FOOD.put("chicken", new String[]{"wheat_seeds", "melon_seeds", "pumpkin_seeds", "beetroot_seeds"});
        PET_BREED_FOOD.put("rabbit", new String[]{"carrot", "golden_carrot", "dandelion"});
        PET_BREED_FOOD.put("parrot", new String[]{"wheat_seeds", "melon_seeds", "pumpkin_seeds", "beetroot_seeds"});
        PET_BREED_FOOD.put("goat", new String[]{"wheat"});
        PET_BREED_FOOD.put("mooshroom", new String[]{"wheat"});
        PET_BREED_FOOD.put("donkey", new String[]{"golden_carrot", "golden_apple"});
    }

    public PetCareSystem(TaskExecutor tasks) {
        this.tasks = tasks;
        // The context is read once here, so the system keeps whatever context the executor held at
        // construction.
        this.ctx = tasks.getContext();
    }

    public boolean isPetCareActive() { return petCareActive; }
    public void setPetCareActive(boolean v) { this.petCareActive = v; }
    public boolean isPetManaging() { return petManaging; }
    public void setPetManaging(boolean v) { this.petManaging = v; }

    /**
     * Only stops ticking and drops the first target; phase, second target, counters and petsFed
     * are left as they were, and startPetCare resets them before the next job.
     */
    public void forceReset() {
        petCareActive = false;
        petTarget = null;
    }

    private String findAvailableBreedFood(String animalType) {
        CompanionInventory inv = ctx.getInventory();
        // A type key missing from the map, for example a raw name that resolvePetType returns
        // unchanged, falls back to the wolf list. Example: with only chicken and cooked_beef in
        // the inventory, the wolf list gives "chicken" because it comes first.
        String[] preferred = PET_BREED_FOOD.getOrDefault(animalType, PET_BREED_FOOD.get("wolf"));
        for (String item : preferred) {
            if (inv.countByKeyword(item) > 0) return item;
        }
        // Null means nothing on the list is held; both callers then pick a fixed fallback item.
        return null;
    }


// =====================================================================
// PET CARE SYSTEM — FEED, HEAL, BREED, NAME
// =====================================================================

    public void startPetCare(class_310 mc, String command) {
        // Without a player or a world the call returns and leaves all state as it was, so a
        // previous job keeps running if one was active.
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        // The lowercased copy is only used for matching; the name is cut from the original command
        // so its capitals are kept.
        String lower = command.toLowerCase();

        // Determine action
        if (lower.contains("name")) petCareAction = "name";
        else if (lower.contains("heal")) petCareAction = "heal";
        else if (lower.contains("breed")) petCareAction = "breed";
        else petCareAction = "feed";

        // Determine target type
        petCareTarget = "all";
        // Checks run in this order and the first match wins, so "feed the cat and dog" targets
        // wolf. Any command that names no known type keeps "all".
        if (lower.contains("dog") || lower.contains("wolf") || lower.contains("wolves")) petCareTarget = "wolf";
        else if (lower.contains("cat") || lower.contains("kitten")) petCareTarget = "cat";
        else if (lower.contains("horse") || lower.contains("horses")) petCareTarget = "horse";
        else if (lower.contains("parrot")) petCareTarget = "parrot";

        // Extract pet name for naming command
        petNameToApply = "";
        // The action check puts "name" first, so "name the horse Star" becomes a name action even
        // though it also names a type.
        if (petCareAction.equals("name")) {
            // Patterns: "name this pet Buddy", "name the dog Max", "name it Charlie"
            // The name is everything after a known name phrase
            String[] namePatterns = {
                "name this pet ", "name the pet ", "name my pet ",
                "name this dog ", "name the dog ", "name my dog ",
                "name this cat ", "name the cat ", "name my cat ",
                "name this wolf ", "name the wolf ", "name my wolf ",
                "name this horse ", "name the horse ", "name my horse ",
                "name this parrot ", "name the parrot ", "name my parrot ",
                "name this animal ", "name the animal ", "name my animal ",
                "name it ", "name him ", "name her ", "name them "
            };
            // The first pattern in array order that occurs anywhere in the command wins. Example:
            // "name the dog Max" matches "name the dog " at index 0, and the text after it,
            // trimmed, gives "Max".
            for (String pattern : namePatterns) {
                int idx = lower.indexOf(pattern);
                if (idx >= 0) {
                    // Everything after the pattern is taken, so "name it Sir Bark" gives the
                    // two-word name "Sir Bark".
                    petNameToApply = command.substring(idx + pattern.length()).trim();
                    break;
                }
            }
            // If no pattern matched, take the last word as the name
            if (petNameToApply.isEmpty()) {
                // Fallback for commands that fit no pattern: "please name Rex" splits into 3 words
                // and gives "Rex", while "name Rex" has only 2 words and leaves the name empty,
                // which tickPetCareActName later rejects.
                String[] words = command.trim().split("\\s+");
                if (words.length > 2) petNameToApply = words[words.length - 1];
            }
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Name to apply: '" + petNameToApply + "'");
        }

        // All per-job state is reset here, including petsFed and the retry count, so each command
        // starts a fresh job from phase 1.
        petCareActive = true;
        petManaging = true;
        petCarePhase = 1;
        petTarget = null;
        petTarget2 = null;
        petCareTicks = 0;
        petCareActionCount = 0;
        petCareRetries = 0;
        petScanTick = 0;
        petsFed.clear();
        petTargetType = petCareTarget;

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Started \u2014 action='" + petCareAction + "' target='" + petCareTarget + "'" + (petCareAction.equals("name") ? " name='" + petNameToApply + "'" : ""));
    }

    public void stopPetCare() {
        // Calling this while no job runs is a no-op, so it does not log or reset anything twice.
        if (!petCareActive) return;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Stopped \u2014 completed " + petCareActionCount + " " + petCareAction + " actions");
        petCareActive = false;
        petManaging = false;
        petCarePhase = 0;
        petTarget = null;
        petTarget2 = null;
        petCareTicks = 0;
        petScanTick = 0;
        // Clearing the name here is why tickPetCareActName copies it to a local before stopping.
        petNameToApply = "";
    }

    /**
     * Get the best food item for a pet type based on what the companion has in inventory.
     */
    private String getPetFood(String petType) {
        // Only wolf, cat, horse and parrot consult the inventory; any other type, including
        // "donkey" from resolvePetType, goes to the default with no inventory check.
        switch (petType) {
            case "wolf":
                String best = findAvailableBreedFood("wolf");
                return best != null ? best : "rotten_flesh";
            case "cat":
                best = findAvailableBreedFood("cat");
                return best != null ? best : "cod";
            case "horse":
                best = findAvailableBreedFood("horse");
                return best != null ? best : "golden_carrot";
            case "parrot":
                best = findAvailableBreedFood("parrot");
                return best != null ? best : "wheat_seeds";
            default:
                return "rotten_flesh";
        }
    }

    /**
     * Get breeding food for a pet type based on what the companion has in inventory.
     */
    private String getPetBreedingFood(String petType) {
        // Unlike getPetFood this looks up the inventory for any type key, so a donkey uses the
        // donkey list and an unknown type uses the wolf list before the fixed fallbacks below
        // apply.
        String best = findAvailableBreedFood(petType);
        if (best != null) return best;
        switch (petType) {
            case "wolf": return "cooked_beef";
            case "cat": return "cod";
            case "horse": return "golden_carrot";
            case "parrot": return "wheat_seeds";
            default: return "cooked_beef";
        }
    }

    /**
     * Main pet care loop — called every tick.
     */
    public void tickPetCare(class_310 mc, CompanionEntity companion) {
        // The counters are advanced before the phase handler runs, so a handler entered right
        // after a reset to 0 sees petCareTicks equal to 1.
        if (!petCareActive || mc.field_1724 == null || mc.field_1687 == null || companion == null) return;
        petCareTicks++;
        petScanTick++;

        // Phase 0 and any other value fall through with no case, so an active job with phase 0
        // only advances the counters.
        switch (petCarePhase) {
            case 1: tickPetCareFinding(mc, companion); break;
            case 2: tickPetCareApproaching(mc, companion); break;
            case 3: tickPetCareActing(mc, companion); break;
        }
    }

    /**
     * Phase 1: Find pets that need care.
     */
    private void tickPetCareFinding(class_310 mc, CompanionEntity companion) {
        // Scans only when petScanTick is a multiple of 5, or on the first tick of the phase
        // (petCareTicks of 1 after a reset), so a return to phase 1 scans at once instead of
        // waiting up to 4 ticks.
        if (petScanTick % 5 != 0 && petCareTicks > 1) return;

        // Labels just add "s" to the key, so the wolf target reads "wolfs".
        String typeLabel = petCareTarget.equals("all") ? "pets" : petCareTarget + "s";
        String actionLabel = petCareAction.equals("breed") ? "Looking for " + typeLabel + " to breed..." :
                             petCareAction.equals("name") ? "Looking for a pet to name..." :
                             petCareAction.equals("heal") ? "Looking for injured " + typeLabel + "..." :
                             "Looking for " + typeLabel + " to feed...";
        companion.setStatusText(actionLabel);

        // The search box is built from the companion position with 40, 10 and 40; every later
        // query in this phase uses this same box.
        class_238 box = class_238.method_30048(
            companion.getPos(), 40.0, 10.0, 40.0
        );

        if (petCareAction.equals("breed")) {
            List<class_1297> candidates = new ArrayList<>();
            // Horses and donkeys use class_1496
            if (petCareTarget.equals("horse") || petCareTarget.equals("all")) {
                // This list is filled for the horse and all targets; candidates must pass
                // method_5805 and method_6727 and must not pass method_6109.
                for (class_1496 horse : mc.field_1687.method_8390(
                        class_1496.class, box,
                        h -> h.method_5805() && h.method_6727() && !h.method_6109()))
                    candidates.add(horse);
            }
            // Tameable animals (wolves, cats; parrots can't breed)
            if (!petCareTarget.equals("horse")) {
                // Skipped for the horse target; entries that are class_1453 instances are left out
                // here.
                for (class_1321 pet : mc.field_1687.method_8390(
                        class_1321.class, box,
                        p -> p.method_5805() && p.method_6181() && !p.method_6109() &&
                             !(p instanceof class_1453))) {
                    String pt = pet.method_5864().method_35050().toLowerCase();
                    // Only the wolf and cat targets filter by type name; any other target accepts
                    // every entry the query returns.
                    if (!petCareTarget.equals("all") &&
                        ((petCareTarget.equals("wolf") && !pt.contains("wolf")) ||
                         (petCareTarget.equals("cat") && !pt.contains("cat")))) {
                        continue;
                    }
                    candidates.add(pet);
                }
            }
            // Nearest first, using method_1022 from the companion to each entity's position, so
            // the pair chosen below is the closest matching one.
            candidates.sort(Comparator.comparingDouble(p -> companion.getPos().method_1022(CompanionEntity.entityPos(p))));
            if (candidates.size() >= 2) {
                for (int i = 0; i < candidates.size() - 1; i++) {
                    String typeI = candidates.get(i).method_5864().method_35050().toLowerCase();
                    // Takes the first i, in distance order, that has a later entry of the exact
                    // same type name. Example: sorted [cat A, wolf B, cat C] pairs A with C; B is
                    // left out.
                    for (int j = i + 1; j < candidates.size(); j++) {
                        String typeJ = candidates.get(j).method_5864().method_35050().toLowerCase();
                        if (typeI.equals(typeJ)) {
                            petTarget = candidates.get(i);
                            petTarget2 = candidates.get(j);
                            petCarePhase = 2;
                            petCareTicks = 0;
                            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Found 2 " + typeI + " for breeding");
                            return;
                        }
                    }
                }
            }
            // When no pair is found the counter rises, and the eleventh failed scan ends the job
            // with a HUD hint and the final report.
            petCareRetries++;
            if (petCareRetries > 10) {
                NovaLogger.debugLog("PET_CARE: Not enough pets to breed \u2014 stopping");
                HudMessageManager.addHudMessage("I need at least 2 tamed " + typeLabel + " nearby to breed!", HudMessageManager.MessageType.STATUS);
                reportPetCareComplete(mc);
                stopPetCare();
            }
        } else {
            // Single target: feed, heal, or name
            double bestDist = Double.MAX_VALUE;

            // Horses are searched as class_1496, separately from the class_1321 query below.
            if (petCareTarget.equals("horse")) {
                class_1496 bestHorse = null;
                for (class_1496 horse : mc.field_1687.method_8390(
                        class_1496.class, box,
                        h -> h.method_5805() && h.method_6727())) {
                    // For heal, a horse whose method_6032 is already at least its method_6063 is
                    // skipped; feed takes any horse that passed the filter.
                    if (petCareAction.equals("heal") && horse.method_6032() >= horse.method_6063()) continue;
                    // Pets already handled in this job are skipped, so repeated feeding moves on
                    // to the next nearest pet.
                    if (petsFed.contains(horse.method_5628())) continue;
                    double dist = companion.getPos().method_1022(CompanionEntity.entityPos(horse));
                    if (dist < bestDist) { bestDist = dist; bestHorse = horse; }
                }
                // A found target moves to phase 2 but leaves petCareRetries as it was, so failures
                // add up across the whole job.
                if (bestHorse != null) {
                    petTarget = bestHorse;
                    petCarePhase = 2;
                    petCareTicks = 0;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Found horse at dist=" + String.format("%.1f", bestDist));
                } else {
                    petCareRetries++;
                    if (petCareRetries > 10) {
                        HudMessageManager.addHudMessage("No tamed horses nearby!", HudMessageManager.MessageType.SPOKEN);
                        NovaLogger.debugLog("PET_CARE: No horses found \u2014 stopping");
                        reportPetCareComplete(mc);
                        stopPetCare();
                    }
                }
                // The horse branch returns here so that it never reaches the class_1321 search.
                return;
            } else {
                class_1321 bestTamable = null;
                for (class_1321 pet : mc.field_1687.method_8390(
                        class_1321.class, box,
                        p -> p.method_5805() && p.method_6181())) {
                    // For the all target the type checks are skipped and every class_1321 entity
                    // that passed the query filter is a candidate.
                    String pt = pet.method_5864().method_35050().toLowerCase();
                    if (!petCareTarget.equals("all")) {
                        if (petCareTarget.equals("wolf") && !pt.contains("wolf")) continue;
                        if (petCareTarget.equals("cat") && !pt.contains("cat")) continue;
                        if (petCareTarget.equals("parrot") && !pt.contains("parrot")) continue;
                    }
                    // Same rule as for horses: heal ignores pets whose method_6032 already reaches
                    // method_6063.
                    if (petCareAction.equals("heal") && pet.method_6032() >= pet.method_6063()) continue;
                    if (petsFed.contains(pet.method_5628())) continue;
                    double dist = companion.getPos().method_1022(CompanionEntity.entityPos(pet));
                    if (dist < bestDist) { bestDist = dist; bestTamable = pet; }
                }
                if (bestTamable != null) {
                    petTarget = bestTamable;
                    petCarePhase = 2;
                    petCareTicks = 0;
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Found " + bestTamable.method_5864().method_35050() + " at dist=" + String.format("%.1f", bestDist));
                } else {
                    // Unlike the horse branch, this stop path shows no HUD line of its own;
                    // reportPetCareComplete then gives the message.
                    petCareRetries++;
                    if (petCareRetries > 10) {
                        NovaLogger.debugLog("PET_CARE: No matching pets found \u2014 stopping");
                        reportPetCareComplete(mc);
                        stopPetCare();
                    }
                }
            }
        }
    }

    /**
     * Phase 2: Walk to the target pet.
     */
    private void tickPetCareApproaching(class_310 mc, CompanionEntity companion) {
        // A null target or one failing method_5805 sends the job back to phase 1 without counting
        // a retry.
        if (petTarget == null || !petTarget.method_5805()) {
            NovaLogger.debugLog("PET_CARE: Target pet despawned \u2014 back to finding");
            petCarePhase = 1;
            petCareTicks = 0;
            return;
        }

        class_243 targetPos = CompanionEntity.entityPos(petTarget);
        double dist = companion.getPos().method_1022(targetPos);

        // Set held item for feed/heal/breed/name
        String petType = resolvePetType(petTarget);
        // The held item is set again on every approach tick from the target's resolved type, so it
        // follows inventory changes while walking.
        switch (petCareAction) {
            case "feed":
            case "heal":
                String foodItem = getPetFood(petType);
                // Builds a stack from the registry item named by the "minecraft" namespace and the
                // chosen food key.
                ctx.setHeldItem(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", foodItem))));
                break;
            case "breed":
                String foodItem2 = getPetBreedingFood(petType);
                ctx.setHeldItem(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", foodItem2))));
                break;
            case "name":
                ctx.setHeldItem(new class_1799(class_1802.field_8448)); // name_tag item
                break;
        }

        ctx.systemSmoothFacePos(companion, targetPos);

        String petName = petTarget.method_5864().method_35050();
        companion.setStatusText("Walking to " + petName + " (" + (int)dist + "m)...");

        // Within 2.5 the job switches to acting on the next tick; otherwise it keeps moving at
        // speed 0.22.
        if (dist < 2.5) {
            petCarePhase = 3;
            petCareTicks = 0;
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Reached pet \u2014 acting (" + petCareAction + ")");
        } else {
            ctx.moveTo(companion, targetPos, 0.22f, mc.field_1687);
            // petCareTicks was reset on entering phase 2, so this fires on the 41st tick of
            // approach; the pet stays eligible because it was not added to petsFed.
            if (petCareTicks > 40) {
                NovaLogger.debugLog("PET_CARE: Approach timeout \u2014 skipping this pet");
                petCarePhase = 1;
                petCareTicks = 0;
                petCareRetries++;
            }
        }
    }

    /**
     * Phase 3: Perform the pet care action.
     */
    private void tickPetCareActing(class_310 mc, CompanionEntity companion) {
        // Same guard as in phase 2, in case the target stopped passing method_5805 between ticks.
        if (petTarget == null || !petTarget.method_5805()) {
            petCarePhase = 1;
            petCareTicks = 0;
            return;
        }

        String petType = resolvePetType(petTarget);

        switch (petCareAction) {
            case "feed":
            case "heal":
                tickPetCareActFeedHeal(mc, companion, petType);
                break;
            case "breed":
                tickPetCareActBreed(mc, companion, petType);
                break;
            case "name":
                tickPetCareActName(mc, companion, petType);
                break;
        }
    }

    /**
     * Feed or heal an animal.
     */
    private void tickPetCareActFeedHeal(class_310 mc, CompanionEntity companion, String petType) {
        // The same food choice as during the approach is made again, so held item and consumed
        // item match the inventory at this tick.
        String foodItem = getPetFood(petType);
        ctx.setHeldItem(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", foodItem))));
        companion.triggerHandSwing();

        boolean isHeal = petCareAction.equals("heal");
        int petId = petTarget.method_5628();
        // The id is marked before the server task runs, so the next scan skips this pet even if
        // the task finds no world and does nothing.
        petsFed.add(petId);
        // Only the id is passed into the task, and the entity is looked up again in the world from
        // getServerWorld, so the task never uses the client-side entity object.
        TaskExecutor.serverExecute(mc, () -> {
            class_3218 world = TaskExecutor.getServerWorld(mc);
            if (world == null) return;
            class_1297 entity = world.method_8469(petId);
            if (entity instanceof class_1309 living) {
                // Both feed and heal set method_6033 to the entity's method_6063; the only
                // difference between them is the heal filter during the search.
                living.method_6033(living.method_6063());
            }
        });

        // The return value is ignored, so the action counts as done even when no matching item
        // could be removed.
        ctx.systemConsumeItemByKeyword(foodItem, 1);

        petCareActionCount++;
        String verb = isHeal ? "Healed" : "Fed";
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: " + verb + " " + petType + " with " + foodItem + " (count: " + petCareActionCount + ")");

        // Each finished feed or heal clears the target and returns to phase 1 to pick the nearest
        // matching pet not yet handled this session.
        petTarget = null;
        // Returning to phase 1 without a stop means feed and heal jobs end only through the retry
        // limit in the finding phase.
        petCarePhase = 1;
        petCareTicks = 0;
    }

    /**
     * Breed two animals together.
     */
    private void tickPetCareActBreed(class_310 mc, CompanionEntity companion, String petType) {
        CompanionInventory inv = ctx.getInventory();

        // Both pets must still pass method_5805; a missing second pet sends the job back to
        // finding without counting a retry.
        if (petTarget2 == null || !petTarget2.method_5805()) {
            NovaLogger.debugLog("PET_CARE: Second breed target gone \u2014 back to finding");
            petCarePhase = 1;
            petCareTicks = 0;
            return;
        }

        String breedFood = getPetBreedingFood(petType);
        // Admin mode skips both the food check and the consumption below.
        boolean adminMode = PriviZaClient.companionManager != null && PriviZaClient.companionManager.isAdminMode();
        if (!adminMode) {
            // Two items are needed because one is used per animal; with fewer the job stops before
            // any love mode is set.
            if (inv.countByKeyword(breedFood) < 2) {
                String foodName = breedFood.replace("_", " ");
                HudMessageManager.addHudMessage("I need at least 2 " + foodName + " to breed " + petType + "s!", HudMessageManager.MessageType.STATUS);
                reportPetCareComplete(mc);
                stopPetCare();
                return;
            }
        } else {
            if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET_CARE: Skipping breed food check (adminMode active)");
        }

        if (!adminMode) ctx.systemConsumeItemByKeyword(breedFood, 2);

        // Set love mode via the server-side world
        int id1 = petTarget.method_5628();
        // Both ids are taken before the task is queued, so the task does not depend on petTarget
        // and petTarget2, which are cleared at the end of this method.
        int id2 = petTarget2 != null ? petTarget2.method_5628() : -1;
        TaskExecutor.serverExecute(mc, () -> {
            class_3218 world = TaskExecutor.getServerWorld(mc);
            if (world == null) return;
            class_1297 e1 = world.method_8469(id1);
            if (e1 instanceof class_1429 a1) {
                // Only entities that are class_1429 instances get method_6476, each with the same
                // value of 600; others are left unchanged.
                a1.method_6476(600);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: Set love mode on " + a1.method_5864().method_35050());
            }
            if (id2 != -1) {
                class_1297 e2 = world.method_8469(id2);
                if (e2 instanceof class_1429 a2) {
                    a2.method_6476(600);
                    if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: Set love mode on second " + a2.method_5864().method_35050());
                }
            }
        });

        // Heart particles (client-side only)
        for (int i = 0; i < 5; i++) {
            // Five particles per pet, each spread up to 0.5 either way horizontally and 1.0 to 2.0
            // above the entity's method_23318, all with velocity (0, 0.1, 0).
            mc.field_1713.method_3056(class_2398.field_11201,
                petTarget.method_23317() + (Math.random() - 0.5),
                petTarget.method_23318() + 1.0 + Math.random(),
                petTarget.method_23321() + (Math.random() - 0.5), 0.0, 0.1, 0.0);
        }
        if (petTarget2 != null) {
            for (int i = 0; i < 5; i++) {
                mc.field_1713.method_3056(class_2398.field_11201,
                    petTarget2.method_23317() + (Math.random() - 0.5),
                    petTarget2.method_23318() + 1.0 + Math.random(),
                    petTarget2.method_23321() + (Math.random() - 0.5), 0.0, 0.1, 0.0);
            }
        }

        companion.triggerHandSwing();

        petCareActionCount++;
        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: Breeding 2 " + petType + "s with " + breedFood + " (count: " + petCareActionCount + ")");

        HudMessageManager.addHudMessage(
            "Bred 2 " + petType + "s! (" + petCareActionCount + " pairs total)",
            HudMessageManager.MessageType.SPOKEN
        );

        // The job goes on to another pair only while at least two of the same food remain; this
        // check also runs in admin mode, where nothing was consumed, so it ends there once the
        // inventory holds fewer than two.
        if (inv.countByKeyword(breedFood) >= 2) {
            petTarget = null;
            petTarget2 = null;
            petCarePhase = 1;
            petCareTicks = 0;
            // A successful pair resets the retry count, so each new search for a pair gets the
            // full 11 scans.
            petCareRetries = 0;
        } else {
            String foodName = breedFood.replace("_", " ");
            HudMessageManager.addHudMessage("Out of " + foodName + " \u2014 done breeding pets!", HudMessageManager.MessageType.SPOKEN);
            reportPetCareComplete(mc);
            stopPetCare();
        }
    }

    /**
     * Name a tamed animal.
     */
    private void tickPetCareActName(class_310 mc, CompanionEntity companion, String petType) {
        // An empty name ends the job without the completion report, so the player sees only the
        // hint.
        if (petNameToApply.isEmpty()) {
            NovaLogger.debugLog("PET_CARE: No name specified \u2014 stopping");
            HudMessageManager.addHudMessage("I need a name! Try 'name this pet Buddy'.", HudMessageManager.MessageType.STATUS);
            stopPetCare();
            return;
        }

        companion.triggerHandSwing();
        int petId = petTarget.method_5628();
        // The name and id are copied to locals because stopPetCare below clears petNameToApply and
        // petTarget, and the server task may run after that.
        String nameToSet = petNameToApply;
        TaskExecutor.serverExecute(mc, () -> {
            class_3218 world = TaskExecutor.getServerWorld(mc);
            if (world == null) return;
            class_1297 entity = world.method_8469(petId);
            // Any entity found by id is named, with no type check; method_5880 is called with true
            // after the name is set.
            if (entity != null) {
                entity.method_5665(class_2561.method_43470(nameToSet));
                entity.method_5880(true);
                if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: Named " + entity.method_5864().method_35050() + " as '" + nameToSet + "'");
            }
        });

        petCareActionCount++;

        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("PET: Named " + petType + " as '" + petNameToApply + "' (count: " + petCareActionCount + ")");

        HudMessageManager.addHudMessage(
            "Named the " + petType + " '" + petNameToApply + "'!",
            HudMessageManager.MessageType.SPOKEN
        );

        // Naming always ends the job after one pet, unlike feed, heal and breed, which loop.
        reportPetCareComplete(mc);
        stopPetCare();
    }

    /**
     * Resolve a pet entity to its type key.
     */
    private String resolvePetType(class_1297 entity) {
        // The order decides overlaps: a name containing both "wolf" and "cat" resolves to "wolf".
        // Any name matching none of the five is returned lowercased and unchanged, and the food
        // lookups then treat it as an unknown type.
        String pt = entity.method_5864().method_35050().toLowerCase();
        if (pt.contains("wolf")) return "wolf";
        if (pt.contains("cat")) return "cat";
        if (pt.contains("horse")) return "horse";
        if (pt.contains("donkey")) return "donkey";
        if (pt.contains("parrot")) return "parrot";
        return pt;
    }

    /**
     * Report pet care completion to the player via HUD.
     */
    private void reportPetCareComplete(class_310 mc) {
        TaskExecutor.getCompanionName();
        // Without a player nothing is shown; the job state is left to the caller's stopPetCare.
        if (mc.field_1724 == null) return;

        if (petCareActionCount > 0) {
            String action = petCareAction.equals("heal") ? "healed" :
                                petCareAction.equals("breed") ? "bred" :
                                petCareAction.equals("name") ? "named" : "fed";
            String targetLabel = petCareTarget.equals("all") ? "pets" : petCareTarget + "s";
            // Example: 3 breeding pairs for the wolf target give "Done! Bred 3 pairs of wolfs!",
            // and 2 feedings for all give "Done! Fed 2 pets!".
            String countStr = petCareAction.equals("breed") ? petCareActionCount + " pairs of " : petCareActionCount + " ";
            HudMessageManager.addHudMessage(
                "Done! " + action.substring(0,1).toUpperCase() + action.substring(1) + " " + countStr + targetLabel + "!",
                HudMessageManager.MessageType.SPOKEN
            );
        } else {
            // With no action done, the wolf target with breed reads "No wolfs to breed nearby!",
            // and the all target reads "No pets that need attention nearby!".
            String targetLabel = petCareTarget.equals("all") ? "pets that need attention" : petCareTarget + "s to " + petCareAction;
            HudMessageManager.addHudMessage(
                "No " + targetLabel + " nearby!",
                HudMessageManager.MessageType.SPOKEN
            );
        }
    }

    public String getPetCareAction() { return petCareAction; }
    public int getPetCareActionCount() { return petCareActionCount; }
    /**
     * These setters write the phase state directly, with none of the resets that startPetCare or
     * stopPetCare perform.
     */
    public void setPetCarePhase(int v) { petCarePhase = v; }
    public void setPetCareTicks(int v) { petCareTicks = v; }
    public void setPetNameToApply(String s) { petNameToApply = s; }
    public void setPetScanTick(int v) { petScanTick = v; }
    public void setPetTarget(class_1297 e) { petTarget = e; }
    public void setPetTarget2(class_1297 e) { petTarget2 = e; }

    // ── USE_ITEM ─────────────────────────────────────────────


    public void doLeashMob(class_310 client, CompanionEntity companion) {
        // Use a lead on an animal to leash it to the player
        CompanionInventory inv = ctx.getInventory();
        // Without a lead the pending use-item flag is cleared, so this request ends here.
        if (!tasks.hasItemByKeyword("lead")) {
            HudMessageManager.addHudMessage("I need a lead!", HudMessageManager.MessageType.STATUS);
            ctx.setUseItemPending(false);
            return;
        }

        // Find nearest animal within range
        class_1429 nearestAnimal = null;
        // Starting the best distance at 15 means only animals closer than 15 can be chosen, even
        // though the box is built with 15, 10 and 15.
        double bestDist = 15.0;
        for (class_1429 animal : client.field_1687.method_8390(
                class_1429.class,
                class_238.method_30048(companion.getPos(), 15.0, 10.0, 15.0),
                a -> a.method_5805())) {
            double dist = companion.getPos().method_1022(CompanionEntity.entityPos(animal));
            if (dist < bestDist) { bestDist = dist; nearestAnimal = animal; }
        }

        if (nearestAnimal == null) {
            HudMessageManager.addHudMessage("No animals nearby to leash!", HudMessageManager.MessageType.SPOKEN);
            ctx.setUseItemPending(false);
            return;
        }

        // Beyond 3 the companion walks one step and sets a 3-tick cooldown; the pending flag stays
        // set, so the leash is only done on a later call once within 3.
        if (bestDist > 3.0) {
            ctx.moveTo(companion, CompanionEntity.entityPos(nearestAnimal), 0.20f, client.field_1687);
            tasks.smoothFacePos(companion, CompanionEntity.entityPos(nearestAnimal));
            ctx.setHeldItem(new class_1799(class_1802.field_8719)); // lead item
            companion.setStatusText("Walking to animal...");
            ctx.setUseItemCooldown(3);
            return;
        }

        // Leash the first live animal around the target on the server side
        final class_1429 finalAnimal = nearestAnimal;
        MinecraftServer server = client.method_1576();
        if (server != null) {
            // The leash runs on the integrated server and only if one exists; the HUD message and
            // lead consumption below happen either way.
            server.execute(() -> {
                class_3218 sw = server.method_3847(client.field_1687.method_27983());
                if (sw == null) return;
                // The server query uses the target's method_5829 box grown by 2.0 and leashes only
                // the first class_1429 it returns that passes method_5805, which may be a
                // neighbour of the chosen animal; the break ends the loop after that first one
                // whether or not a player was found.
                for (class_1429 animal : sw.method_8390(
                        class_1429.class,
                        finalAnimal.method_5829().method_1014(2.0),
                        a -> a.method_5805())) {
                    // The player is looked up in the server world by the client player's
                    // method_5667 value; if none is found nothing is leashed.
                    class_1657 player = sw.method_18470(client.field_1724.method_5667());
                    if (player != null) {
                        animal.method_60964(player, true);
                        if (NovaLogger.isDebugEnabled()) NovaLogger.debugLog("USE_ITEM: Leashed " + animal.method_5864().method_35050() + " to player");
                    }
                    break;
                }
            });
        }

        // When the inventory removal reports failure, the lead is taken from the equipped slot
        // instead.
        if (!ctx.systemConsumeItemByKeyword("lead", 1)) inv.consumeEquippedByKeyword("lead");
        companion.triggerHandSwing();
        String mobName = nearestAnimal.method_5864().method_35050();
        HudMessageManager.addHudMessage(PriviZaClient.cfg().companionName + " leashed a " + mobName + " for you!", HudMessageManager.MessageType.SPOKEN);
        ctx.setUseItemPending(false);
    }

    /**
     * Recovery only stops ticking and clears the first target; the remaining state is reset by the
     * next startPetCare.
     */
    @Override public void recoverFromError() {
        setPetCareActive(false);
        setPetTarget(null);
    }
}
