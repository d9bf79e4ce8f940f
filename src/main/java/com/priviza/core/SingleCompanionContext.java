/*
 * Adapts one TaskExecutor to the NovaContext interface, so callers reach companion state,
 * movement, inventory and subsystems through a single object. Most methods forward straight to the
 * executor. The live companion, the world and the client instead come from static client-side
 * sources (PriviZaClient.companionManager and class_310.method_1551()), so they can be null before
 * those exist. speak sends one message to voice, the HUD and the debug log, and getSystem maps
 * string keys to executor subsystems returned as Object for callers to cast.
 */
package com.priviza.core;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.config.NovaGameConfig;
import com.priviza.render.CompanionHudRenderer;
import com.priviza.render.HudMessageManager;
import com.priviza.tasks.TaskExecutor;
import com.priviza.voice.TextToSpeechManager;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Single-companion implementation of {@link NovaContext}. It wraps one
 * {@link TaskExecutor} and delegates to it.
 */
public class SingleCompanionContext implements NovaContext {

    /**
     * Every stateful call goes through this one executor, so mode, cooldown and held-item changes
     * made here are the executor's own state, not a copy.
     */
    private final TaskExecutor tasks;

    public SingleCompanionContext(TaskExecutor tasks) {
        // The executor is stored as given and not checked here, so a null one fails only on the
        // first delegated call.
        this.tasks = tasks;
    }

    /** Access to the wrapped executor for services NovaContext doesn't model. */
    public TaskExecutor getTaskExecutor() { return tasks; }

    @Override
    public CompanionEntity getCompanion() {
        // Unlike getCachedCompanion, this asks the global companion manager rather than the
        // executor, and it returns null while that manager is unset.
        return PriviZaClient.companionManager != null
            ? PriviZaClient.companionManager.getCompanion()
            : null;
    }

    @Override
    public CompanionInventory getInventory() { return tasks.getInventory(); }

    @Override
    public BehaviorMode getMode() { return tasks.getMode(); }

    @Override
    public void setMode(BehaviorMode mode) { tasks.setMode(mode); }

    @Override
    public class_638 getWorld() {
        // field_1687 is returned as is, so the result can be null both when there is no client
        // instance and when that field is unset.
        class_310 mc = class_310.method_1551();
        return mc != null ? mc.field_1687 : null;
    }

    @Override
    public class_310 getClient() { return class_310.method_1551(); }

    @Override
    public long getGlobalTick() { return tasks.getGlobalTick(); }

    @Override
    public void setCooldown(int ticks) { tasks.setCooldown(ticks); }

    @Override
    public int getCooldown() { return tasks.getCooldown(); }

    @Override
    public void speak(String message) {
        // Voice output plus an on-screen HUD line when a player is present.
        if (PriviZaClient.config != null) {
            // Voice output is skipped entirely while the config is null; the API key and voice
            // both come from that config on every call.
            TextToSpeechManager.speak(message, PriviZaClient.config.getApiKey(), PriviZaClient.config.ttsVoice);
        }
        class_310 mc = class_310.method_1551();
        // The HUD line needs field_1724 to be set and is prefixed with the configured companion
        // name, so a name "Ava" and the message "hi" show as "Ava: hi".
        if (mc != null && mc.field_1724 != null) {
            String cName = PriviZaClient.cfg().companionName;
            HudMessageManager.addHudMessage(cName + ": " + message, HudMessageManager.MessageType.SPOKEN);
        }
        // Logged on every call, whichever of the outputs above actually ran.
        NovaLogger.debugLog("CONTEXT_SPEAK: " + message);
    }

    @Override
    public void debugLog(String message) { NovaLogger.debugLog(message); }

    @Override
    public void stopAllTasks() {
        // Stopping consists only of switching the executor's mode to IDLE; no other executor state
        // is reset here.
        tasks.setMode(BehaviorMode.IDLE);
        NovaLogger.debugLog("CONTEXT: stopAllTasks → mode set to IDLE");
    }

    @Override
    public void moveTo(CompanionEntity companion, class_243 target, float speed, class_638 world) {
        tasks.moveTo(companion, target, speed, world);
    }

    @Override
    public void safeTeleportToPlayer(class_310 mc, CompanionEntity companion) {
        tasks.safeTeleportToPlayer(mc, companion);
    }

    @Override
    public void setStaying(boolean staying) { tasks.setStaying(staying); }

    @Override
    public void setHeldItem(class_1799 item) { tasks.setHeldItem(item); }

    @Override
    public CompanionEntity getCachedCompanion() { return tasks.getCachedCompanion(); }

    @Override
    public String getEquipThankYou(String itemName) { return tasks.getEquipThankYou(itemName); }

    /**
     * Static on TaskExecutor, so the result does not depend on the wrapped instance.
     */
    @Override
    public NovaGameConfig gcfg() { return TaskExecutor.gcfg(); }

    // ── System-facing TaskExecutor delegates ─────────────────────────────────

    @Override
    public void systemMoveTo(CompanionEntity companion, class_243 target, float speed, class_1937 world) {
        tasks.systemMoveTo(companion, target, speed, world);
    }

    @Override
    public void systemSmoothFacePos(CompanionEntity companion, class_243 target) {
        tasks.systemSmoothFacePos(companion, target);
    }

    @Override
    public boolean systemConsumeItemByKeyword(String keyword, int count) {
        return tasks.systemConsumeItemByKeyword(keyword, count);
    }

    @Override
    public void systemBreakBlock(class_310 client, class_2338 pos) {
        tasks.systemBreakBlock(client, pos);
    }

    @Override
    public void systemSmoothFaceBlock(CompanionEntity companion, class_2338 target) {
        tasks.systemSmoothFaceBlock(companion, target);
    }

    @Override
    public boolean executeServerCommand(class_310 client, String command) {
        return tasks.executeServerCommand(client, command);
    }

    @Override
    public void queuePacedCommands(class_310 client, List<String> commands, Runnable onComplete) {
        // The commands and onComplete are handed over untouched; when, or whether, onComplete runs
        // is decided by the executor.
        tasks.queuePacedCommands(client, commands, onComplete);
    }

    @Override
    public void setTaskCompletedNaturally(boolean completed) {
        // Only sets the executor's flag; nothing here reads it back.
        tasks.setTaskCompletedNaturally(completed);
    }

    @Override
    public boolean placeBlockServerSide(class_310 client, class_2338 pos, class_2248 block) {
        return tasks.placeBlockServerSide(client, pos, block);
    }

    @Override
    public void setUseItemPending(boolean pending) { tasks.setUseItemPending(pending); }

    @Override
    public void setUseItemCooldown(int ticks) { tasks.setUseItemCooldown(ticks); }

    @Override
    public Object getSystem(String name) {
        // Looks up a subsystem of the executor by name; unknown names yield null.
        return switch (name) {
            // Keys are exact, case-sensitive strings, so "enchant" yields the enchant-brew system
            // while "Enchant" falls to the default and returns null; a null name makes the String
            // switch throw NullPointerException.
            case "animal" -> tasks.getAnimalFarmingSystem();
            case "food" -> tasks.getFoodHungerSystem();
            case "crafting" -> tasks.getCraftingSystem();
            case "item_collection" -> tasks.getItemCollectionSystem();
            case "movement" -> tasks.getMovementSystem();
            case "farming" -> tasks.getFarmingSystem();
            case "chest" -> tasks.getChestSystem();
            case "mining" -> tasks.getMiningSystem();
            case "combat" -> tasks.getCombatSystem();
            case "building" -> tasks.getBuildingSystem();
            case "enchant" -> tasks.getEnchantBrewSystem();
            case "fishing" -> tasks.getFishingSystem();
            case "pet" -> tasks.getPetCareSystem();
            case "decoration" -> tasks.getDecorationSystem();
            case "wood_chopping" -> tasks.getWoodChoppingSystem();
            case "villager" -> tasks.getVillagerTradeSystem();
            case "map_explore" -> tasks.getMapExploreSystem();
            case "smelting" -> tasks.getSmeltingSystem();
            case "dimension" -> tasks.getDimensionAwarenessSystem();
            case "ambient" -> tasks.getAmbientSystem();
            case "mob_farm" -> tasks.getMobFarmSystem();
            case "story" -> tasks.getStoryModeSystem();
            case "goal" -> tasks.getGoalSystem();
            case "torch" -> tasks.getTorchSystem();
            default -> null;
        };
    }
}
