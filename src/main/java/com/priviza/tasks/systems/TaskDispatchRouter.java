package com.priviza.tasks.systems;

import com.priviza.companion.CompanionEntity;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;

import net.minecraft.class_310;

/**
 * Task dispatch routing for TaskExecutor.
 *
 * The TaskDispatchRouter's tickTaskDispatchers() method contains the task
 * dispatch chain — a series of if/return blocks that delegate to the
 * subsystems. It returns either Long.MIN_VALUE (dispatched to a subsystem)
 * or Long.MAX_VALUE (no subsystem active, fall through to remaining logic).
 */
public class TaskDispatchRouter {
    private final TaskExecutor parent;

    public TaskDispatchRouter(TaskExecutor parent) {
        this.parent = parent;
    }

    /**
     * Routes to the active task dispatcher. Returns Long.MIN_VALUE if a dispatcher
     * handled the tick, or Long.MAX_VALUE to fall through to the remaining logic.
     */
    public long tickTaskDispatchers(class_310 client, CompanionEntity companion) {
        ChestSystem chestSystem = parent.getChestSystem();
        CraftingSystem craftingSystem = parent.getCraftingSystem();
        SmeltingSystem smeltingSystem = parent.getSmeltingSystem();
        BuildingSystem buildingSystem = parent.getBuildingSystem();
        EnchantBrewSystem enchantBrewSystem = parent.getEnchantBrewSystem();
        FoodHungerSystem foodHungerSystem = parent.getFoodHungerSystem();
        MovementSystem movementSystem = parent.getMovementSystem();
        MiningSystem miningSystem = parent.getMiningSystem();

        // Try to mount a nearby boat unless mining wood
        if (!miningSystem.isMiningWood()) {
            // Runs on every call, before any dispatch, so it happens even on ticks a subsystem
            // then handles.
            parent.getBoatController().tryMountNearbyBoat(client, companion);
        }

        // Check for pending chest deposit
        if (chestSystem.isDepositPending() && chestSystem.getChestPos() != null) {
            chestSystem.doDeposit(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending full reorganize
        if (chestSystem.isFullOrganizePending() && chestSystem.getOrganizeMovePlan() != null) {
            chestSystem.doFullOrganize(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending chest organize
        if (chestSystem.isOrganizePending() && chestSystem.getOrganizeQueue() != null) {
            chestSystem.doOrganize(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending chest retrieve
        if (chestSystem.isRetrievePending() && chestSystem.getRetrieveChestPos() != null) {
            chestSystem.doRetrieve(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending crafting
        if (craftingSystem.isCraftPending() && craftingSystem.getCraftTablePos() != null) {
            craftingSystem.doCraft(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending craft table pickup
        if (craftingSystem.isCraftTablePickupPending() && craftingSystem.getCraftTablePickupPos() != null) {
            craftingSystem.doCraftTablePickup(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending return of unused items
        if (chestSystem.isReturnUnusedPending() && chestSystem.getReturnChestPos() != null) {
            chestSystem.doReturnUnused(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending smelt pipeline
        if (smeltingSystem.isSmeltPipelinePending()) {
            smeltingSystem.doSmeltPipeline(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending smelting
        if (smeltingSystem.isSmeltPending() && smeltingSystem.getFurnacePos() != null) {
            smeltingSystem.doSmelt(client, companion);
            return Long.MIN_VALUE;
        }

        // Safety timeout for creative mode: if GPT-generated creative blueprint takes >45s, deactivate
        // This only fires when active (gptBlueprintStartTime is set to 0 after detection).
        if (buildingSystem.getGptBlueprintStartTime() > 0 && System.currentTimeMillis() - buildingSystem.getGptBlueprintStartTime() > 45000) {
            TaskExecutor.debugLog("GPT_BLUEPRINT_TIMEOUT: " + "45" + " seconds elapsed — deactivating creative mode");
            buildingSystem.setGptBlueprintStartTime(0);
            buildingSystem.setCreativeMode(false);
            HudMessageManager.addHudMessage("AI design timed out. Try a simpler design!", HudMessageManager.MessageType.SPOKEN);
        }

        // Keep ticking campfire cooking while it is active
        if (smeltingSystem.isCampfireCooking()) {
            smeltingSystem.doCampfireCook(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending enchant/brew (enchant first, then brew)
        if (enchantBrewSystem.isEnchantPending() && enchantBrewSystem.getEnchantTablePos() != null) {
            enchantBrewSystem.doEnchant(client, companion);
            return Long.MIN_VALUE;
        }
        if (enchantBrewSystem.isBrewPending() && enchantBrewSystem.getBrewStandPos() != null) {
            enchantBrewSystem.doBrew(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending auto-deposit
        if (chestSystem.isAutoDepositPending() && chestSystem.getAutoDepositChestPos() != null) {
            chestSystem.doAutoDeposit(client, companion);
            return Long.MIN_VALUE;
        }

        // Hunt execution — tick while hunting for food
        if (foodHungerSystem.isHuntingForFood() && foodHungerSystem.getHuntTarget() != null) {
            foodHungerSystem.doHunt(client, companion);
            return Long.MIN_VALUE;
        }

        // Navigation execution — tick while navigating to target
        if (movementSystem.isNavigatingToTarget() && movementSystem.getNavigationTarget() != null) {
            movementSystem.doNavigate(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for pending block placement
        if (buildingSystem.isPlaceBlockPending() && buildingSystem.getPlaceBlockTarget() != null) {
            buildingSystem.doPlaceBlock(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for portal building in progress
        if (buildingSystem.isBuildingPortal() && buildingSystem.getPortalBasePos() != null) {
            buildingSystem.doBuildPortal(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for wither building in progress
        if (buildingSystem.isBuildingWither() && buildingSystem.getWitherBasePos() != null) {
            buildingSystem.doBuildWither(client, companion);
            return Long.MIN_VALUE;
        }

        // Check for blueprint building in progress
        if (buildingSystem.isBuildingBlueprint() && buildingSystem.getCurrentBlueprint() != null) {
            // Always ticks the build, but only claims the tick when not gathering. While
            // gathering, the checks below and the fall-through logic still run.
            buildingSystem.tickBlueprintBuild(client, companion, parent.getGlobalTick());
            if (!buildingSystem.isGatheringForBuild()) {
                return Long.MIN_VALUE;
            }
            // If gathering for blueprint, fall through to the remaining logic
        }

        // Check for pending item use (shear, bone meal, etc.)
        if (parent.isUseItemPending()) {
            doUseItem(client, companion);
            return Long.MIN_VALUE;
        }
        
        // Scaffold cleanup
        if (miningSystem.isCleaningScaffold() && !miningSystem.getScaffoldBlocks().isEmpty()) {
            // Claims the tick only when cleanup reports it acted; otherwise the checks below still
            // run.
            if (buildingSystem.tickScaffoldCleanup(client, companion)) return Long.MIN_VALUE;
        }
        
        // Returning MIN_VALUE here keeps the fall-through logic from ever running without a
        // companion, though the branches above may already have been passed a null one.
        if (companion == null) return Long.MIN_VALUE;
        // Staying blocks the fall-through logic, except while mining wood.
        if (parent.isStaying() && !miningSystem.isMiningWood()) { companion.setStatusText("Staying put..."); return Long.MIN_VALUE; }

        // No active dispatcher — return MAX_VALUE to signal fall-through to remaining logic
        return Long.MAX_VALUE;
    }

    /**
     * Handler for pending item use (shear, bone meal, potion, lead, fish, cobweb).
     * Waits out the use-item cooldown, one tick at a time, before using the item.
     */
    private void doUseItem(class_310 client, CompanionEntity companion) {
        String useItemType = parent.getUseItemType();
        // Clearing the flag stops this handler from being re-dispatched every tick when it cannot
        // run.
        if (client.field_1687 == null || companion == null || useItemType == null) {
            TaskExecutor.debugLog("USE_ITEM: Cancelled — null world/entity/type");
            parent.setUseItemPending(false);
            return;
        }

        int cooldown = parent.getUseItemCooldown();
        // The pending flag stays set while counting down, so the router keeps coming back here. A
        // cooldown of 3 means three calls that only decrement, and the item is used on the fourth.
        if (cooldown > 0) {
            parent.setUseItemCooldown(cooldown - 1);
            return;
        }

        parent.getContext();
        switch (useItemType) {
            case "shear":
                parent.getAnimalFarmingSystem().doShear(client, companion);
                break;
            case "bonemeal":
                parent.getFarmingSystem().doBoneMeal(client, companion);
                break;
            case "potion":
                parent.getFoodHungerSystem().doDrinkPotion(client, companion);
                break;
            case "lead":
                parent.getPetCareSystem().doLeashMob(client, companion);
                break;
            case "fish": {
                try {
                    // Cleared before starting, so an exception from startFishing cannot leave the
                    // request re-dispatching. The other known types do not clear the flag in this
                    // method.
                    parent.setUseItemPending(false);
                    parent.getFishingSystem().startFishing(client);
                } catch (Exception fe) {
                    // On failure, the fishing state is reset to 0 and the request stays cleared.
                    parent.getFishingSystem().setFishingState(0);
                }
                break;
            }
            case "cobweb":
                parent.getMiningSystem().doClearCobwebs(client, companion, false);
                break;
            default:
                // An unknown type is dropped instead of being retried on every tick.
                parent.setUseItemPending(false);
                break;
        }
    }
}
