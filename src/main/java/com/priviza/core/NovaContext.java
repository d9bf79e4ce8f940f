package com.priviza.core;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionInventory;
import com.priviza.config.NovaGameConfig;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * Minimal host interface that all Nova AI systems depend on.
 *
 * Systems call INTO this interface for:
 *   - data access   : getCompanion(), getInventory(), getWorld(), getClient()
 *   - game tick     : getGlobalTick()
 *   - mode          : getMode(), setMode()
 *   - cooldown      : setCooldown(int), getCooldown()
 *   - world info    : getCompanionPos()
 *   - feedback      : speak(String), debugLog(String)
 *   - cancellations : stopAllTasks()
 */
public interface NovaContext {

    // ── Data accessors ────────────────────────────────────────────────────
    CompanionEntity    getCompanion();
    CompanionInventory getInventory();
    BehaviorMode       getMode();
    void               setMode(BehaviorMode mode);

    // ── Game state ────────────────────────────────────────────────────────
    class_638 getWorld();
    class_310 getClient();
    long      getGlobalTick();

    // ── Cooldown ──────────────────────────────────────────────────────────
    void setCooldown(int ticks);
    /**
     * Cooldown values are in ticks, matching the parameter of setCooldown.
     */
    int  getCooldown();

    // ── Feedback ─────────────────────────────────────────────────────────
    void speak(String message);
    void debugLog(String msg);

    // ── Cancellation ──────────────────────────────────────────────────────
    void stopAllTasks();

    // ── World geometry ────────────────────────────────────────────────────
    /** Block position of the companion entity, or the origin if there is no companion. */
    default class_2338 getCompanionPos() {
        CompanionEntity c = getCompanion();
        // Callers cannot tell "no companion" apart from a companion standing at the origin.
        return c != null ? c.method_24515() : class_2338.field_10980;
    }

    // ── Entity position delegate ───────────────────────────────────────────
    /**
     * Moves the companion toward the target.
     */
    void moveTo(CompanionEntity companion, class_243 target,
                float speed, class_638 world);

    // ── Safe teleportation ────────────────────────────────────────────────
    /**
     * Teleports the companion to the player.
     */
    void safeTeleportToPlayer(class_310 client, CompanionEntity companion);

    // ── Sub-system delegates ──────────────────────────────────────────────
    /**
     * Sets whether the companion stays in place.
     */
    void setStaying(boolean staying);

    /**
     * Companion equips the given stack as its main-hand held item.
     */
    void setHeldItem(class_1799 stack);

    /**
     * Returns the cached companion entity.
     */
    CompanionEntity getCachedCompanion();

    /**
     * Returns the equip-confirm thank-you phrase for the given equipment type.
     */
    String getEquipThankYou(String equipStr);

    /**
     * Returns the game config instance.
     */
    NovaGameConfig gcfg();

    /**
     * Move the companion to a position using pathfinding.
     */
    void systemMoveTo(CompanionEntity companion, class_243 target, float speed, class_1937 world);

    void systemSmoothFacePos(CompanionEntity companion, class_243 pos);
    boolean systemConsumeItemByKeyword(String keyword, int amount);
    void systemBreakBlock(class_310 client, class_2338 pos);
    void systemSmoothFaceBlock(CompanionEntity companion, class_2338 pos);

    boolean executeServerCommand(class_310 client, String command);

    /**
     * Queues a list of server commands to be executed at a controlled pace,
     * then runs onComplete.
     */
    void queuePacedCommands(class_310 client, List<String> commands, Runnable onComplete);

    void setTaskCompletedNaturally(boolean completed);

    /**
     * Places the given block at pos on the server side.
     */
    boolean placeBlockServerSide(class_310 client, class_2338 pos, class_2248 block);

    void setUseItemPending(boolean pending);
    void setUseItemCooldown(int cooldown);

    /**
     * Returns a named subsystem object by its key.
     */
    Object getSystem(String name);
}
