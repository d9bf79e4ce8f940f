/*
 * Defines a custom mob that moves only when told to through explicit navigation calls and animates
 * itself with its own body, head, limb, swing and flight state. Renderers read that state through
 * getters. Each tick follows one guarded path: a placeholder-position check, then either a frozen
 * preview branch or the parent tick with rotations saved and restored around it. After that come
 * flight upkeep, animation counters, spin, and a priority chain of head behaviours: explicit
 * target, active glance, moving, nearby player, then idle sway. Type, size and the preview flag
 * live both in fields and in synced tracked data, and the change handler copies synced values back
 * into the fields. Static helpers classify items by their registry path for tool, armor and tier
 * decisions.
 */
package com.priviza.companion;

import com.priviza.client.PriviZaClient;
import com.priviza.tasks.TaskExecutor;

import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1311;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Companion entity: a path-aware mob with its own look, glance, flight and preview handling.
 */
public class CompanionEntity extends class_1314 {

    /**
     * Registers the entity type when the class loads, under the priviza:companion id with a 0.6 by
     * 1.8 hitbox. The same id is written twice, once for the registry entry and once for the key
     * passed to build, so both must change together.
     */
    public static final class_1299<CompanionEntity> TYPE = class_2378.method_10230(
            class_7923.field_41177,
            class_2960.method_60655("priviza", "companion"),
            FabricEntityTypeBuilder.create(class_1311.field_17715, CompanionEntity::new)
                    .dimensions(class_4048.method_18385(0.6F, 1.8F))
                    .build(class_5321.method_29179(
                            class_7924.field_41266,
                            class_2960.method_60655("priviza", "companion"))));

    /**
     * Builds the attribute set the entity type needs before any instance exists. The first value,
     * 100.0, is the max-health attribute, which syncMaxHealthFromConfig later replaces with the
     * configured maximum.
     */
    public static class_5132.class_5133 createCompanionAttributes() {
        return class_1314.method_26828()
                .method_26868(class_5134.field_23716,      100.0)
                .method_26868(class_5134.field_23719,      0.25)
                .method_26868(class_5134.field_23721,      2.0)
                .method_26868(class_5134.field_23717,      48.0)
                .method_26868(class_5134.field_23718,      0.0)
                .method_26868(class_5134.field_23724,      0.0)
                .method_26868(class_5134.field_49078,      0.08)
                .method_26868(class_5134.field_47761,      1.0)
                .method_26868(class_5134.field_49079,      3.0);
    }

    // ── Synced data ────────────────────────────────────────────────────────────
    private static final class_2940<String> COMPANION_TYPE_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Mirrors isPreview in tracked data so the other side learns of it; the change handler copies
     * it back into the field and freezes the yaw.
     */
    private static final class_2940<Boolean> IS_PREVIEW_TRACKED =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * Holds the Size enum constant name as a string, so the change handler parses it with valueOf
     * and falls back to SMALL for an unknown name.
     */
    private static final class_2940<String> COMPANION_SIZE_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    // ── Animation state ────────────────────────────────────────────────────────
    private float limbAngle        = 0f;
    private float prevLimbAngle    = 0f;
    /**
     * Walk intensity in 0..1, added to limbAngle each tick; the look logic treats values above
     * 0.05 as walking.
     */
    private float limbDistance     = 0f;
    private float handSwingProgress = 0f;
    private boolean handSwinging   = false;
    /**
     * Counts up during a swing; reaching 8 ends the swing and resets the count to 0.
     */
    private int handSwingTicks     = 0;
    // Move reported by systems that set the position directly (setExternalMoveDelta); used once.
    private double externalMoveDelta = 0;
    /**
     * Remaining spin ticks; while positive, each tick adds 18 degrees of body yaw and skips all
     * look logic.
     */
    private int spinTicks          = 0;
    private class_243 fishingBobberRenderPos = null;
    /**
     * Increases once per non-preview tick after the hand-swing step and is never reset; renderers
     * read it through getParticleTick.
     */
    private int particleTick       = 0;

    // ── AI state ───────────────────────────────────────────────────────────────
    private BehaviorMode currentMode = BehaviorMode.FOLLOWING;
    private String statusText      = "Ready!";
    private String currentEmote    = "";
    /**
     * Wall-clock milliseconds of the last setEmote; getCurrentEmote compares the current time with
     * it to expire the emote after three seconds.
     */
    private long lastEmoteTime     = 0L;

    // ── Equipment ──────────────────────────────────────────────────────────────
    private class_1799 mainHandItem = class_1799.field_8037;

    // ── Flight ─────────────────────────────────────────────────────────────────
    private boolean flying         = false;
    /**
     * Blend factor in 0..1 toward the flight pose. It rises by 0.1 per tick while flying with a
     * type that can fly, so it is full after 10 ticks, and falls by 0.07 per tick otherwise, so it
     * is empty after 15 ticks.
     */
    private float flyTransition    = 0f;
    /**
     * While set, a type that cannot fly keeps its no-gravity flag and flying state instead of
     * having them cleared every tick.
     */
    private boolean elytraFollowing = false;

    // ── Companion type ─────────────────────────────────────────────────────────
    private CompanionType companionType = CompanionType.NOVA;
    /** Size is separate from type -- type determines model, size determines scale. */
    private CompanionType.Size companionSize = CompanionType.Size.SMALL;
    private String customName = null;

    // ── Preview mode (wardrobe ghost) ────────────────────────────────────────────
    // When true, super.tick() physics is SKIPPED entirely so the entity never moves.
    private boolean isPreview       = false;
    /**
     * Holds the body yaw captured when preview starts. Every preview tick reapplies it to the body
     * and the yaw, so the ghost never turns and only its head follows the camera.
     */
    private float previewFixedYaw   = 0f; // yaw set once when entering preview
    /**
     * Previous-tick body and head yaw, kept by this class. The tick saves and restores them around
     * the parent tick and updates them whenever it changes the matching yaw.
     */
    public float prevBodyYaw;
    public float prevHeadYaw;
    private float savedPrevYaw, savedPrevPitch;

    /**
     * Switches preview locally and in tracked data. Entering preview freezes every yaw at the
     * current body yaw, levels the pitch, zeroes velocity and stops navigation, so the ghost
     * starts still. Leaving preview only clears the flag and keeps the current angles.
     */
    public void setPreview(boolean preview) {
        this.isPreview = preview;
        this.field_6011.method_12778(IS_PREVIEW_TRACKED, preview);
        if (preview) {
            this.previewFixedYaw = this.field_6283;
            this.prevBodyYaw        = this.previewFixedYaw;
            this.prevHeadYaw        = this.previewFixedYaw;
            this.field_6283         = this.previewFixedYaw;
            this.method_36456(this.previewFixedYaw);
            this.method_5847(this.previewFixedYaw);
            this.method_36457(0);
            this.method_18800(0, 0, 0);
            this.method_5942().method_6340();
        }
    }
    public boolean isPreview() { return isPreview; }

    // ── Vec3 position shortcut (feet position) ───────────────────────────────────
    public class_243 getPos() { return new class_243(this.method_23317(), this.method_23318(), this.method_23321()); }
    /**
     * Same feet-position vector as getPos, but for any entity.
     */
    public static class_243 entityPos(class_1297 e) { return new class_243(e.method_23317(), e.method_23318(), e.method_23321()); }

    // ── Tool classification (by registry path) ─────────────────────────────────
    public static boolean isSword(class_1792 item) {
        // Every item check below reads only the path part of the registry id, so the namespace is
        // ignored: any item whose path ends in _sword counts as a sword. This check also accepts
        // the exact path mace.
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_sword") || id.equals("mace");
    }
    public static boolean isPickaxe(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_pickaxe");
    }
    public static boolean isAxe(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_axe");
    }
    public static boolean isShovel(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_shovel");
    }
    public static boolean isHoe(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_hoe");
    }
    /**
     * Normalizes yaw into 0..360, then picks one of four 90-degree sectors centred on 0, 90, 180
     * and 270. For example, -30 becomes 330 and lands in the first sector, while exactly 45 starts
     * the second sector.
     */
    public static class_2350 dirFromYaw(float yaw) {
        yaw = ((yaw % 360) + 360) % 360;
        if (yaw >= 315 || yaw < 45) return class_2350.field_11035;
        if (yaw >= 45 && yaw < 135) return class_2350.field_11039;
        if (yaw >= 135 && yaw < 225) return class_2350.field_11043;
        return class_2350.field_11034;
    }

    /**
     * True for any of the five tool checks, so the mace counts as a tool through isSword.
     */
    public static boolean isTool(class_1792 item) {
        return isPickaxe(item) || isAxe(item) || isShovel(item)
                || isHoe(item) || isSword(item);
    }

    /**
     * Matches the four armor suffixes, any path containing turtle_, and elytra. getArmorSlotType
     * tests the same patterns, so every item accepted here maps to a slot rather than to unknown.
     */
    public static boolean isArmor(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        return id.endsWith("_helmet") || id.endsWith("_chestplate")
                || id.endsWith("_leggings") || id.endsWith("_boots")
                || id.contains("turtle_") || id.equals("elytra");
    }
    public static String getArmorSlotType(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        if (id.endsWith("_helmet") || id.contains("turtle_")) return "helmet";
        if (id.endsWith("_chestplate") || id.equals("elytra")) return "chestplate";
        if (id.endsWith("_leggings")) return "leggings";
        if (id.endsWith("_boots")) return "boots";
        return "unknown";
    }

    /**
     * Looks the enchantment up in the client world's registry. It returns 0 when no client world
     * is loaded or when the key is not registered there.
     */
    public static int enchLevel(class_5321<class_1887> key, class_1799 stack) {
        var mc = class_310.method_1551();
        if (mc.field_1687 == null) return 0;
        class_2378<class_1887> reg = mc.field_1687.method_30349()
                .method_30530(class_7924.field_41265);
        return reg.method_46746(key).map(h -> class_1890.method_8225(h, stack)).orElse(0);
    }

    /**
     * Ranks items by path prefix: netherite and the mace are 4, diamond is 3, iron is 2, stone and
     * gold or golden are 1, and anything else, wooden tools included, is 0. For example,
     * golden_axe gives 1 and wooden_pickaxe gives 0.
     */
    public static int getToolTier(class_1792 item) {
        var id = class_7923.field_41178.method_10221(item).method_12832();
        if (id.startsWith("netherite_")) return 4;
        if (id.equals("mace")) return 4;
        if (id.startsWith("diamond_")) return 3;
        if (id.startsWith("iron_"))    return 2;
        if (id.startsWith("stone_"))   return 1;
        if (id.startsWith("gold_") || id.startsWith("golden_")) return 1;
        return 0;
    }

    // ── Companion type accessors ───────────────────────────────────────────────
    public void setCompanionType(CompanionType type) {
        // Changing the type also resets the size to that type's default, in both the field and the
        // tracked data, so a custom size must be set with setCompanionSize after this call.
        this.companionType = type;
        this.companionSize = type.defaultSize;
        this.field_6011.method_12778(COMPANION_TYPE_ID, type.id);
        this.field_6011.method_12778(COMPANION_SIZE_ID, type.defaultSize.name());
    }
    /**
     * Prefers the synced type id over the field, so a client sees the server's choice. An empty
     * id, or an exception while tracked data is not yet ready, falls back to the field, which
     * starts as NOVA.
     */
    public CompanionType getCompanionType() {
        // Read from synced data when available (the definitive source)
        if (this.field_6011 != null) {
            try {
                String id = this.field_6011.method_12789(COMPANION_TYPE_ID);
                if (id != null && !id.isEmpty()) {
                    return CompanionType.getById(id);
                }
            } catch (Exception e) {
                // synced data not ready yet, fall through
            }
        }
        // Fallback to field
        return companionType;
    }

    /** Set the size independently of the type. */
    public void setCompanionSize(CompanionType.Size size) {
        // Writes both the field and the tracked value; the change handler later parses the tracked
        // value back into this same field.
        this.companionSize = size;
        this.field_6011.method_12778(COMPANION_SIZE_ID, size.name());
    }
    /** Get the current size (independent of type). */
    public CompanionType.Size getCompanionSize() { return companionSize; }
    /** Get render scale from current size (not type default). */
    public float getRenderScale() { return companionSize.renderScale; }

    /**
     * Both read the companionType field, which the tracked-data handler keeps current, rather than
     * calling getCompanionType.
     */
    public boolean canFly() { return companionType.canFly; }
    public boolean usesWindCharge() { return companionType.useWindCharge; }

    // ── Camera control ──────────────────────────────────────────────────────────
    // When non-null, the head tracks this position instead of the normal gaze logic.
    private class_243 lookTarget = null;
    // When true, the tick method skips all body/head look logic.
    private boolean cameraControlled = false;

    /**
     * Ticks until the next glance attempt. It counts down only while no glance is active, and it
     * is reset after every attempt, whether the attempt started a glance or not.
     */
    private int glanceCooldown = 0;
    /**
     * A glance is active while glanceTarget is set and glanceTicks is below glanceDuration;
     * tickInner clears the target once the count reaches the duration.
     */
    private class_243 glanceTarget = null;
    private int glanceDuration = 0;
    private int glanceTicks = 0;
    /**
     * Base cooldown after a successful glance. Player glances while moving or idle add a random
     * offset bounded by MAX minus MIN; the other glance kinds use their own bounds.
     */
    private static final int GLANCE_INTERVAL_MIN = 60;
    private static final int GLANCE_INTERVAL_MAX = 140;
    private static final int GLANCE_HOLD_MIN = 15;
    private static final int GLANCE_HOLD_MAX = 40;
    /**
     * Search radii, in blocks, for the players and hostile mobs that glances can pick as targets.
     */
    private static final double GLANCE_PLAYER_RANGE = 10.0;
    private static final double GLANCE_MOB_RANGE = 12.0;

    // ── Forward yaw tracking for head look-around ─────────────────────────────
    // Tracks where Nova was actually going (based on movement direction)
    // so when she stops, she looks ahead instead of snapping back to forward
    private float forwardYaw = 0;

    public CompanionEntity(class_1299<? extends class_1314> type, class_1937 world) { super(type, world); }

    /**
     * Declares the three tracked values with defaults that match the field initialisers: type
     * nova, preview off, size SMALL.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(COMPANION_TYPE_ID, "nova");
        builder.method_56912(IS_PREVIEW_TRACKED, false);
        builder.method_56912(COMPANION_SIZE_ID, "SMALL");
    }

    /**
     * Runs when a tracked value changes and copies it into the matching field, so type, size and
     * preview stay consistent on whichever side receives the update. Entering preview this way
     * freezes the yaw like setPreview does, but it does not stop navigation or zero the velocity.
     */
    @Override
    public void method_5674(class_2940<?> data) {
        super.method_5674(data);
        if (COMPANION_TYPE_ID.equals(data)) {
            String typeId = this.field_6011.method_12789(COMPANION_TYPE_ID);
            this.companionType = CompanionType.getById(typeId);
            TaskExecutor.debugLog("TRACKED_DATA_SYNC: companionType updated to " + typeId
                    + " (" + companionType.defaultName + ") on "
                    + (this.method_73183().method_8608() ? "CLIENT" : "SERVER"));
        }
        if (COMPANION_SIZE_ID.equals(data)) {
            String sizeName = this.field_6011.method_12789(COMPANION_SIZE_ID);
            try {
                this.companionSize = CompanionType.Size.valueOf(sizeName);
            } catch (Exception ignored) {
                // valueOf throws on a null or unknown name, and both cases fall back to SMALL.
                this.companionSize = CompanionType.Size.SMALL;
            }
            TaskExecutor.debugLog("TRACKED_DATA_SYNC: companionSize updated to " + sizeName
                    + " on " + (this.method_73183().method_8608() ? "CLIENT" : "SERVER"));
        }
        if (IS_PREVIEW_TRACKED.equals(data)) {
            boolean nowPreview = this.field_6011.method_12789(IS_PREVIEW_TRACKED);
            this.isPreview = nowPreview;
            if (nowPreview) {
                previewFixedYaw = this.field_6283;
                prevBodyYaw     = previewFixedYaw;
                prevHeadYaw     = previewFixedYaw;
                this.method_36456(previewFixedYaw);
                this.method_5847(previewFixedYaw);
            }
            TaskExecutor.debugLog("TRACKED_DATA_SYNC: isPreview=" + nowPreview
                    + " on " + (this.method_73183().method_8608() ? "CLIENT" : "SERVER"));
        }
    }

    // No goals: movement is driven only by explicit navigateTo() commands.
    protected void method_5959() {
    }

    /* Totem of Undying support: before a lethal hit, check the totem equipment slot.
       If a totem is present, consume it, set health to 1 and ignore the hit.
       Returning false means the damage is ignored.
       Uses CompanionManager.getTaskExecutor().getInventory() to find and clear the totem. */
    @Override
    public boolean method_64397(class_3218 level, class_1282 source, float amount) {
        // Damage without an attacking entity is ignored
        if (source.method_5529() == null) return false;
        // Totem check: only when the hit would be lethal
        if (amount >= this.method_6032()) {
            // The totem is looked up through the client companion manager's inventory and the
            // message goes to the client player. If the manager is null or the slot is empty,
            // nothing happens here, and any exception is logged before the hit continues to normal
            // damage.
            try {
                CompanionManager mgr = PriviZaClient.companionManager;
                if (mgr != null) {
                    CompanionInventory inv = mgr.getTaskExecutor().getInventory();
                    var totem = inv.getEquipped(15); // SLOT_TOTEM = 15
                    if (!totem.method_7960()) {
                        inv.clearEquipSlot(15);
                        this.method_6033(1.0f);
                        // Tell the player the totem was used
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null) {
                            // The chat message uses the configured companion name rather than the
                            // entity's type.
                            String name = PriviZaClient.config.companionName;
                            mc.field_1724.method_7353(class_2561.method_30163(
                                    "\u00a76\u2726 " + name + " used a \u00a7fTotem of Undying\u00a76! \u00a77Give her another one when you can."),
                                    false);
                        }
                        TaskExecutor.debugLog("TOTEM: Bug #39 \u2014 survived fatal hit with Totem of Undying!");
                        return false; // damage ignored
                    }
                }
            } catch (Exception e) {
                TaskExecutor.debugLog("TOTEM_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        // Reached when the hit is not lethal, when no totem is equipped, when the manager is
        // missing, or when the totem code threw.
        return super.method_64397(level, source, amount);
    }

    /**
     * Replaces the parent movement step with simple physics and does not use movementInput, so
     * velocity changes only through gravity, friction and whatever other code sets.
     */
    public void method_6091(class_243 movementInput) {
        // Gravity unless disabled
        if (!this.method_5740()) {
            class_243 vel = this.method_18798();
            // Gravity of 0.08 per step is applied before moving, so an airborne entity first gains
            // 0.08 of downward speed and then loses 2% to drag.
            this.method_18800(vel.field_1352, vel.field_1351 - 0.08, vel.field_1350);
        }

        // Move by the current velocity
        this.method_5784(class_1313.field_6308, this.method_18798());

        // Friction on the ground, drag in the air
        class_243 vel = this.method_18798();
        // Horizontal speed keeps 60% per step on the ground and 91% in the air. For example, 0.5
        // becomes 0.3 on the ground or 0.455 in the air, and vertical speed is zeroed on the
        // ground.
        double f = this.method_24828() ? 0.6 : 0.91;
        double newVelY = this.method_24828() ? 0.0 : vel.field_1351 * 0.98;
        this.method_18800(vel.field_1352 * f, newVelY, vel.field_1350 * f);
    }

    protected class_1408 method_5965(class_1937 world) {
        class_1409 nav = new class_1409(this, world);
        nav.method_6354(true);
        return nav;
    }

    /**
     * Returns the navigation's result for starting a path to the point; since no goals exist, this
     * is how path-following starts.
     */
    public boolean navigateTo(double x, double y, double z, double speed) {
        return this.method_5942().method_6337(x, y, z, speed);
    }

    // True while the navigation still has a path to follow.
    public boolean method_6150() { return !this.method_5942().method_6357(); }

    /**
     * Drops the current path, so the navigating check above turns false.
     */
    public void stopNavigating() { this.method_5942().method_6340(); }

    public void method_5982() {}
    public boolean method_5974(double distSq) { return false; }
    public boolean method_17326() { return true; }
    public boolean method_5947() { return true; }
    public boolean method_31746() { return false; }

    protected void mobTick() {}

    // ── Anti-flicker: skip rendering while the position is still the 0,0,0 placeholder
    @Override public boolean method_5727(double cameraX, double cameraY, double cameraZ) {
        // Exact zero on all three axes marks an entity whose position was never set; the tick
        // method also discards such an entity.
        if (this.method_23317() == 0 && this.method_23318() == 0 && this.method_23321() == 0) return false;
        return super.method_5727(cameraX, cameraY, cameraZ);
    }

    // Preview entities skip movement ticking entirely.
    @Override
    public void method_6007() {
        // Preview skips the parent movement update, so nothing nudges the ghost.
        if (isPreview) return;
        super.method_6007();
    }

    @Override
    public void method_5773() {
        // Still at the 0,0,0 placeholder: discard instead of ticking
        if (this.method_23317() == 0 && this.method_23318() == 0 && this.method_23321() == 0) {
            // Removes the entity instead of ticking it, so a placeholder at the origin never runs
            // physics or look logic.
            this.method_31472();
            return;
        }
        // Exceptions from any tick step are logged and swallowed. A failure ends the rest of that
        // tick, but the entity keeps ticking on later ticks.
        try {
            tickInner();
        } catch (Exception e) {
            TaskExecutor.debugLog("ENTITY_TICK_ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void tickInner() {
        // Preview mode: entity is display-only — skip super.tick() so it never moves
        // and set the model angles ourselves.
        if (isPreview) {
            this.field_6283 = previewFixedYaw;
            this.prevBodyYaw = previewFixedYaw;
            this.method_36456(previewFixedYaw);
            this.savedPrevYaw = previewFixedYaw;
            this.savedPrevPitch = 0.0F;
            // Zero velocity so any external force doesn't accumulate
            this.method_18800(0, 0, 0);
            // Still track the camera for eye contact while in preview
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                double pdx = mc.field_1724.method_23317() - this.method_23317();
                double pdz = mc.field_1724.method_23321() - this.method_23321();
                // Yaw toward the player on the horizontal plane. The relative yaw is clamped to 75
                // degrees either side of the fixed body yaw, so a player directly behind, at
                // relative 180, leaves the head at the 75-degree limit.
                float targetYaw = (float) (Math.atan2(-pdx, pdz) * (180.0 / Math.PI));
                float relYaw = class_3532.method_15393(targetYaw - previewFixedYaw);
                relYaw = class_3532.method_15363(relYaw, -75f, 75f);
                float clampedTarget = previewFixedYaw + relYaw;
                // The head closes 40% of the remaining gap each tick; pitch below uses the same
                // rate.
                float newHeadYaw = lerpAngle(this.method_5791(), clampedTarget, 0.4f);
                this.method_5847(newHeadYaw);
                this.prevHeadYaw = newHeadYaw;
                double eyeDy = mc.field_1724.method_23320() - this.method_23320();
                double hdist = Math.sqrt(pdx * pdx + pdz * pdz);
                // Pitch aims at the player's eye height and is clamped to ±30 degrees, a tighter
                // range than the ±60 used by lookAtPosition.
                float targetPitch = (float) (-Math.atan2(eyeDy, hdist) * (180.0 / Math.PI));
                targetPitch = class_3532.method_15363(targetPitch, -30f, 30f);
                this.method_36457(class_3532.method_16439(0.4f, this.method_36455(), targetPitch));
            } else {
                this.prevHeadYaw = this.method_5791();
            }
            // Advance entity age so animation ticks run normally
            this.field_6012++;
            return; // skip everything below
        }
        // Save rotations before super.tick() and restore them afterwards,
        // so its internal rotation handling doesn't overwrite ours.
        double prevX = this.method_23317(), prevZ = this.method_23321();
        // prevX and prevZ are taken before the parent tick moves the entity; their difference
        // later gives the limb distance.
        float saveBodyYaw = this.field_6283, savePrevBodyYaw = this.prevBodyYaw;
        float saveYaw = this.method_36454(), saveHeadYaw = this.method_5791();
        float savePitch = this.method_36455(), savePrevHeadYaw = this.prevHeadYaw;
        super.method_5773();
        // Restoring all six values undoes any rotation the parent tick applied, so only the look
        // logic below changes the angles.
        this.field_6283 = saveBodyYaw;
        this.prevBodyYaw = savePrevBodyYaw;
        this.method_36456(saveYaw);
        this.method_5847(saveHeadYaw);
        this.method_36457(savePitch);
        this.prevHeadYaw = savePrevHeadYaw;
        // Keep flight alive
        if (canFly()) {
            // Types that can fly get no-gravity every tick. When they are not actively flying,
            // their vertical velocity bobs by up to 0.02 per tick along a sine of the age.
            this.method_5875(true);
            if (!flying) {
                double bobY = Math.sin(this.field_6012 * 0.08) * 0.02;
                class_243 v = this.method_18798();
                this.method_18800(v.field_1352, v.field_1351 + bobY, v.field_1350);
            }
        } else if (!elytraFollowing) {
            // For types that cannot fly, no-gravity and flying are cleared each tick unless
            // elytraFollowing is set, so setFlying(true) on such a type lasts only until the next
            // tick.
            this.method_5875(false);
            flying = false;
        }
        if (flying && canFly()) {
            flyTransition = Math.min(1.0f, flyTransition + 0.1f);
        } else {
            flyTransition = Math.max(0.0f, flyTransition - 0.07f);
        }
        // Limb animation — walk/idle swing
        prevLimbAngle = limbAngle;
        double dx = method_23317() - prevX, dz = method_23321() - prevZ;
        // Takes the larger of the measured horizontal movement and the externally reported delta,
        // then clears the delta so it counts for one tick only. For example, moving 0.1 blocks
        // gives limbDistance 0.4, and any move of 0.25 blocks or more caps it at 1.
        double moveDist = Math.max(Math.sqrt(dx * dx + dz * dz), externalMoveDelta);
        externalMoveDelta = 0;
        limbDistance = (float) Math.min(moveDist * 4.0, 1.0);
        limbAngle += limbDistance;
        // Hand swing
        if (handSwinging) {
            handSwingTicks++;
            if (handSwingTicks >= 8) { handSwingTicks = 0; handSwinging = false; }
            // Progress follows half a sine over 8 ticks and peaks at 1.0 on tick 4. On tick 8 the
            // swing ends, and the sine of 0 resets progress to 0.
            handSwingProgress = (float) Math.sin(handSwingTicks * Math.PI / 8);
        } else {
            // Outside a swing, leftover progress decays by 20% per tick.
            handSwingProgress *= 0.8f;
        }
        particleTick++;

        // Spin: the body and head turn a full circle over 20 ticks, before any look logic.
        if (spinTicks > 0) {
            // Twenty ticks of 18 degrees each make exactly 360. The early return also skips camera
            // control and all look logic for those ticks.
            spinTicks--;
            prevBodyYaw = this.field_6283;
            this.field_6283 += 18f;
            this.method_5847(this.field_6283);
            return;
        }

        // ── Camera control — skip all look logic
        if (cameraControlled) return;

        //── Body rotation ─────────────────────────────────────────────────────
        // When moving, body and forwardYaw follow the velocity direction.
        // At rest, the body slowly turns toward a nearby player.
        boolean isMoving = limbDistance > 0.05F;
        double speed = this.method_18798().method_37268();

        // Moving needs both limb motion above 0.05 and non-negligible velocity. If the limbs move
        // from an external delta while velocity is near zero, the body uses this idle branch, but
        // the head still uses the moving branch below.
        if (isMoving && speed > 0.0001) {
            float velocityYaw = (float) (Math.atan2(-this.method_18798().field_1352, this.method_18798().field_1350) * (180.0 / Math.PI));
            // forwardYaw and body yaw each close 25% of the gap to the velocity heading per tick,
            // and lerpAngle takes the short way round.
            forwardYaw = lerpAngle(forwardYaw, velocityYaw, 0.25f);
            this.field_6283 = lerpAngle(this.field_6283, velocityYaw, 0.25f);
            prevBodyYaw = this.field_6283;
        } else {
            // The player search reaches 16 blocks, but the body turns only when the player's feet
            // are within 8 blocks, at 3% per tick. forwardYaw then eases toward the body yaw at
            // 5%, so the head's resting direction follows the body.
            class_1657 idlePlayer = this.method_73183() != null ? this.method_73183().method_18460(this, 16.0) : null;
            if (idlePlayer != null) {
                double idx = idlePlayer.method_23317() - this.method_23317(), idz = idlePlayer.method_23321() - this.method_23321();
                if (getPos().method_1022(
                        new class_243(idlePlayer.method_23317(), idlePlayer.method_23318(), idlePlayer.method_23321())) < 8.0) {
                    float toPlayerYaw = (float) (Math.atan2(-idx, idz) * (180.0 / Math.PI));
                    this.field_6283 = lerpAngle(this.field_6283, toPlayerYaw, 0.03f);
                    prevBodyYaw = this.field_6283;
                }
            }
            forwardYaw = lerpAngle(forwardYaw, this.field_6283, 0.05f);
        }

        // ── Smart head look — player-centric gaze + idle wandering ────────────

        // ---- Explicit look target overrides everything else
        if (lookTarget != null) {
            // An explicit look target outranks every other head behaviour and ends the tick here;
            // glance attempts still tick their cooldown in the background.
            lookAtPosition(lookTarget, 0.15f, 0.25f);
            tickGlanceWhileWorking();
            return;
        }

        // If we have an active glance target, smoothly interpolate towards it
        // and skip all other head control logic
        if (glanceTarget != null && glanceTicks < glanceDuration) {
            // Glances turn faster than player gaze: 25% of the yaw gap and 30% of the pitch gap
            // per tick.
            lookAtPosition(glanceTarget, 0.25f, 0.30f);
            glanceTicks++;
            if (glanceTicks >= glanceDuration) {
                glanceTarget = null;
            }
            return;
        }

        // ---- Moving mode: look mostly at path, occasional glance -------------
        if (isMoving) {
            // Head aligned with body when moving along path
            float targetPitch = 0f;
            // While moving, the head eases 15% per tick toward forwardYaw and the pitch relaxes
            // toward level at 5% per tick.
            float moveHeadYaw = lerpAngle(this.method_5791(), forwardYaw, 0.15f);
            // Deadzone: small head-body differences snap the head to the body
            float moveHbDiff = class_3532.method_15393(moveHeadYaw - this.field_6283);
            if (Math.abs(moveHbDiff) < 5.0f) {
                moveHeadYaw = this.field_6283;
            }
            this.method_5847(moveHeadYaw);
            this.prevHeadYaw = moveHeadYaw;
            this.method_36457(lerpAngle(this.method_36455(), targetPitch, 0.05f));

            // Occasional glances during movement
            tickGlanceWhileMoving();
            return;
        }

        // ---- Check for nearby players -----------------------------------------
        if (this.method_73183() == null) return;
        // Without a world there is nothing to look at, so the head keeps its current angles.
        class_1657 nearestPlayer = this.method_73183().method_18460(this, 16.0);

        if (nearestPlayer != null) {
            double distSq = getPos().method_1025(
                    new class_243(nearestPlayer.method_23317(), nearestPlayer.method_23318(), nearestPlayer.method_23321()));

            // Compares the squared distance with 64 to test the 8-block radius without a square
            // root.
            if (distSq < 8.0 * 8.0) {
                // Close player (within 8 blocks) — always look at player's face
                lookAtPosition(nearestPlayer.method_33571(), 0.10f, 0.30f);
                return;
            } else {
                // Player farther away (8–16 blocks) — head drifts back to forward, with glances
                float idleFactor = 0.05f;
                float idleHY = lerpAngle(this.method_5791(), forwardYaw, idleFactor);
                float idleHbDiff = class_3532.method_15393(idleHY - this.field_6283);
                if (Math.abs(idleHbDiff) < 5.0f) idleHY = this.field_6283;
                this.method_5847(idleHY);
                this.prevHeadYaw = idleHY;
                this.method_36457(lerpAngle(this.method_36455(), 0f, 0.05f));

                // Glances run only in this 8 to 16 block band; a closer player holds the gaze
                // every tick instead.
                tickGlanceWhileIdle();
            }
        } else {
            // No player — slow idle sway around the forward direction
            float idleSway = (float) (Math.sin(this.field_6012 * 0.02) * 3.0);
            // The sine of age times 0.02 sways the head ±3 degrees around forwardYaw, with a
            // period of about 314 ticks; the pitch sways ±2 degrees over about 419 ticks.
            float idleHeadYaw = lerpAngle(this.method_5791(), forwardYaw + idleSway, 0.05f);
            // Deadzone: small head-body differences snap the head to the body
            float idleHbDiff = class_3532.method_15393(idleHeadYaw - this.field_6283);
            if (Math.abs(idleHbDiff) < 5.0f) {
                idleHeadYaw = this.field_6283;
            }
            this.method_5847(idleHeadYaw);
            this.prevHeadYaw = idleHeadYaw;
            this.method_36457(lerpAngle(this.method_36455(), (float) (Math.sin(this.field_6012 * 0.015) * 2.0), 0.05f));
        }
    }

    /**
     * Runs while a look target is set and only considers players within 6 blocks, with holds of 10
     * up to 20 ticks. The cooldown is reset after every attempt, so tries stay spaced out.
     */
    private void tickGlanceWhileWorking() {
        if (glanceTarget != null && glanceTicks < glanceDuration) return;
        // Counting down only when no glance is active makes the cooldown pause while a glance is
        // active.
        glanceCooldown--;
        if (glanceCooldown > 0) return;

        // 30% chance to glance at nearest player
        if (this.method_73183() != null) {
            class_1657 player = this.method_73183().method_18460(this, 6.0);
            if (player != null && this.field_5974.method_43057() < 0.3f) {
                startGlance(player.method_33571(), 10, 20);
                glanceCooldown = GLANCE_INTERVAL_MIN + this.field_5974.method_43048(60);
                return;
            }
        }
        // Short pause then retry
        glanceCooldown = 20 + this.field_5974.method_43048(40);
    }

    /**
     * Tries the nearest player within 10 blocks first, at 40% odds, then the nearest live hostile
     * within 12 blocks at 30% odds. With neither, it retries after 30 ticks plus a random offset
     * bounded by 50.
     */
    private void tickGlanceWhileMoving() {
        if (glanceTarget != null && glanceTicks < glanceDuration) return;
        glanceCooldown--;
        if (glanceCooldown > 0) return;

        // Look at nearest player if within range
        if (this.method_73183() != null) {
            class_1657 nearest = this.method_73183().method_18460(this, GLANCE_PLAYER_RANGE);
            if (nearest != null && this.field_5974.method_43057() < 0.4f) {
                startGlance(nearest.method_33571(),
                        GLANCE_HOLD_MIN, GLANCE_HOLD_MAX);
                glanceCooldown = GLANCE_INTERVAL_MIN + this.field_5974.method_43048(
                        GLANCE_INTERVAL_MAX - GLANCE_INTERVAL_MIN);
                return;
            }
            // Otherwise maybe look at a nearby hostile mob
            if (this.field_5974.method_43057() < 0.3f) {
                class_1588 mob = findNearestHostile(GLANCE_MOB_RANGE);
                if (mob != null) {
                    startGlance(mob.method_33571(),
                            10, 25);
                    glanceCooldown = GLANCE_INTERVAL_MIN + this.field_5974.method_43048(40);
                    return;
                }
            }
        }
        // No glance: wait a bit and retry
        glanceCooldown = 30 + this.field_5974.method_43048(50);
    }

    /**
     * Idle odds are higher than while moving: 50% for a player, with holds from 15 up to 60 ticks,
     * then 20% for a hostile, then 15% for a random point ahead.
     */
    private void tickGlanceWhileIdle() {
        if (glanceTarget != null && glanceTicks < glanceDuration) return;
        glanceCooldown--;
        if (glanceCooldown > 0) return;

        if (this.method_73183() != null) {
            class_1657 nearest = this.method_73183().method_18460(this, GLANCE_PLAYER_RANGE);
            if (nearest != null && this.field_5974.method_43057() < 0.5f) {
                // 50% — look at player
                startGlance(nearest.method_33571(),
                        GLANCE_HOLD_MIN, 60);
                glanceCooldown = GLANCE_INTERVAL_MIN + this.field_5974.method_43048(
                        GLANCE_INTERVAL_MAX - GLANCE_INTERVAL_MIN);
                return;
            }
            if (this.field_5974.method_43057() < 0.2f) {
                class_1588 hostile = findNearestHostile(GLANCE_MOB_RANGE);
                if (hostile != null) {
                    startGlance(hostile.method_33571(),
                            15, 30);
                    glanceCooldown = GLANCE_INTERVAL_MIN + this.field_5974.method_43048(40);
                    return;
                }
            }
            // Random ambient looking
            if (this.field_5974.method_43057() < 0.15f) {
                // 15% random direction glance
                float randomYaw = forwardYaw + (this.field_5974.method_43057() - 0.5f) * 120f;
                // The random point lies 5 blocks from the eyes, in a direction up to 60 degrees
                // either side of forwardYaw, and is raised or lowered by up to 1 block. The -sin
                // and cos terms match the atan2(-dx, dz) yaw convention used elsewhere.
                float randomPitch = (this.field_5974.method_43057() - 0.5f) * 20f;
                class_243 randomPos = this.method_33571()
                        .method_1031(-Math.sin(Math.toRadians(randomYaw)) * 5.0,
                                randomPitch * 0.1,
                                Math.cos(Math.toRadians(randomYaw)) * 5.0);
                startGlance(randomPos, 20, 50);
                glanceCooldown = 40 + this.field_5974.method_43048(80);
                return;
            }
        }
        // No glance: wait a bit and retry
        glanceCooldown = 20 + this.field_5974.method_43048(40);
    }

    /**
     * Restarts the hold counter. The duration is minHold plus a random offset bounded by maxHold -
     * minHold, or exactly minHold when maxHold is not larger, which keeps the random bound
     * positive.
     */
    private void startGlance(class_243 target, int minHold, int maxHold) {
        glanceTarget = target;
        glanceTicks = 0;
        glanceDuration = minHold + (maxHold > minHold ?
                this.field_5974.method_43048(maxHold - minHold) : 0);
    }

    /**
     * Collects live hostile-class entities in the bounding box grown by range, then keeps the one
     * whose feet are nearest. The search starts from range squared, so mobs in the box corners
     * beyond range are excluded. Returns null when none qualify; callers check that the world is
     * non-null first.
     */
    private class_1588 findNearestHostile(double range) {
        class_238 box = this.method_5829().method_1014(range);
        List<class_1588> mobs = this.method_73183().method_8390(
                class_1588.class, box,
                e -> e.method_5805());
        class_1588 closest = null;
        double closestDist = range * range;
        for (class_1588 mob : mobs) {
            double d = getPos().method_1025(
                    new class_243(mob.method_23317(), mob.method_23318(), mob.method_23321()));
            if (d < closestDist) { closestDist = d; closest = mob; }
        }
        return closest;
    }

    /**
     * Aims from an eye height fixed at 1.62 above the feet, with yaw clamped to 75 degrees off the
     * body and pitch to ±60. A change of 1.5 degrees or less on an axis is skipped to avoid
     * jitter, and a head within 5 degrees of the body snaps onto it. For example, a target 90
     * degrees to the right is clamped to 75.
     */
    private void lookAtPosition(class_243 target, float yawSpeed, float pitchSpeed) {
        double dx = target.field_1352 - this.method_23317();
        double dy = target.field_1351 - (this.method_23318() + 1.62);
        double dz = target.field_1350 - this.method_23321();
        double dist = Math.sqrt(dx * dx + dz * dz);
        float targetYaw   = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float targetPitch = (float) (-Math.toDegrees(Math.atan2(dy, dist)));

        // Clamp relative yaw to 75° off the body
        float relToBody = class_3532.method_15393(targetYaw - this.field_6283);
        relToBody = class_3532.method_15363(relToBody, -75f, 75f);
        targetYaw = this.field_6283 + relToBody;

        // Compute differences for dead zone check
        float yawDiff = targetYaw - this.method_5791();
        while (yawDiff > 180) yawDiff -= 360;
        while (yawDiff < -180) yawDiff += 360;
        float pitchDiff = targetPitch - this.method_36455();

        // Dead zone: skip micro-updates smaller than 1.5°
        if (Math.abs(yawDiff) > 1.5f) {
            // Lerp smoothly; snap to the body when within 5°
            float newYaw = lerpAngle(this.method_5791(), targetYaw, yawSpeed);
            float headBodyDiff = class_3532.method_15393(newYaw - this.field_6283);
            if (Math.abs(headBodyDiff) < 5.0f) {
                newYaw = this.field_6283; // keep at body, don't add micro-yaw changes
            }
            this.method_5847(newYaw);
            this.prevHeadYaw = newYaw;
        }
        if (Math.abs(pitchDiff) > 1.5f) {
            this.method_36457(lerpAngle(this.method_36455(),
                    Math.max(-60f, Math.min(60f, targetPitch)), pitchSpeed));
        }
    }

    /** Set a specific look target — the head turns smoothly toward it each tick. */
    public void setLookTarget(class_243 target) { this.lookTarget = target; }

    /** When true, the tick method skips all look logic. */
    public void setCameraControlled(boolean controlled) { this.cameraControlled = controlled; }

    /** True while look logic is suppressed by camera control. */
    public boolean isCameraControlled() { return this.cameraControlled; }

    // ── Angle utilities ────────────────────────────────────────────────────────
    private float lerpAngle(float from, float to, float factor) {
        // Wraps the difference into -180..180, so rotation takes the short way. From 170 to -170
        // the difference is 20, and with factor 0.25 the result is 175. The result itself is not
        // wrapped and can leave the -180..180 range.
        float diff = to - from;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return from + diff * factor;
    }

    // ── Hand swing ─────────────────────────────────────────────────────────────
    public void triggerHandSwing() {
        // A swing already in progress is not restarted or extended.
        if (!handSwinging) { handSwinging = true; handSwingTicks = 0; }
    }
    public void stopHandSwing() { handSwinging = false; handSwingTicks = 0; handSwingProgress = 0f; }

    public void startSpin() { spinTicks = 20; }
    /**
     * Jumps only when on the ground; otherwise nothing happens.
     */
    public void performJump() { if (this.method_24828()) this.method_6043(); }
    /** Horizontal distance moved this tick by a system that set the position directly; drives the limbs. */
    public void setExternalMoveDelta(double delta) { externalMoveDelta = delta; }
    /** Bobber position while fishing, else null; copied into the render state for the fishing line. */
    public void setFishingBobberRenderPos(class_243 pos) { fishingBobberRenderPos = pos; }
    public class_243 getFishingBobberRenderPos() { return fishingBobberRenderPos; }
    /** Sets the max-health attribute to the configured maximum (TaskExecutor.getNovaMaxHealth). */
    public void syncMaxHealthFromConfig() { this.method_5996(class_5134.field_23716).method_6192(TaskExecutor.getNovaMaxHealth()); }

    // ── Setters / getters ─────────────────────────────────────────────────────
    public void setMode(BehaviorMode m) { this.currentMode = m; }
    public BehaviorMode getMode() { return currentMode; }
    public void setStatusText(String t) { this.statusText = t; }
    public String getStatusText() { return statusText; }
    public float getLimbAngle() { return limbAngle; }
    public float getPrevLimbAngle() { return prevLimbAngle; }
    public float getLimbDistance() { return limbDistance; }
    public float getHandSwingProgress() { return handSwingProgress; }
    public int getParticleTick() { return particleTick; }
    public void setEmote(String e) { this.currentEmote = e; this.lastEmoteTime = System.currentTimeMillis(); }
    /**
     * The emote expires 3000 ms after setEmote, after which an empty string is returned; the
     * stored emote itself is kept.
     */
    public String getCurrentEmote() { return System.currentTimeMillis() - lastEmoteTime > 3000 ? "" : currentEmote; }
    /**
     * Null becomes the empty stack, so callers never get null back.
     */
    public void setMainHandItem(class_1799 item) { this.mainHandItem = item != null ? item : class_1799.field_8037; }
    public class_1799 getMainHandItem() { return mainHandItem; }
    public void setFlying(boolean f) { flying = f; }
    public boolean isFlying() { return flying; }
    public float getFlyTransition() { return flyTransition; }
    public void setElytraFollowing(boolean f) { elytraFollowing = f; }
    public boolean isElytraFollowing() { return elytraFollowing; }

    // ── Entity overrides ──────────────────────────────────────────────────────
    public class_1306 method_6068() { return class_1306.field_6183; }
    /**
     * Only the main-hand slot is stored. Equipping any other slot is ignored, and reading any
     * other slot returns the empty stack.
     */
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) mainHandItem = stack;
    }
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? mainHandItem : class_1799.field_8037;
    }
    // ── Player-walk-through: other entities don't push or collide with the companion
    public boolean method_5810() { return false; }
    public boolean method_30949(class_1297 other) { return false; }
    public boolean method_5733() { return true; }
}
