/*
 * Renders the companion as a player-shaped model, choosing a slim or wide model and a skin each
 * frame. The update step copies entity values into a CompanionRenderState. Preview entities take a
 * separate path that eases the head toward the local player and freezes limb motion. Other
 * entities go through the base update and then receive animation, item, flight and fishing values.
 * The chosen model is swapped into the base renderer's model field, and the state's scale is
 * applied later in the scale hook.
 */
package com.priviza.render;

import com.priviza.client.PriviZaClient;
import com.priviza.companion.CompanionEntity;
import com.priviza.companion.CompanionType;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_927;

public class CompanionRenderer
        extends class_927<CompanionEntity, CompanionRenderState, CompanionModel> {

    private static final class_2960 SKIN_FEMALE = class_2960.method_60655("minecraft",
            "textures/entity/player/slim/alex.png");
    private static final class_2960 SKIN_MALE = class_2960.method_60655("minecraft",
            "textures/entity/player/wide/steve.png");

    /**
     * slimModel is the instance given to the base constructor; wideModel is built once here so the
     * update can swap between them without rebuilding.
     */
    private final CompanionModel slimModel;
    private final CompanionModel wideModel;

    public CompanionRenderer(class_5617.class_5618 ctx) {
        super(ctx, new CompanionModel(
                CompanionModel.getSlimModelData().method_32109(), true), 0.5f);

        this.slimModel = this.field_4737;
        this.wideModel = new CompanionModel(
                CompanionModel.getWideModelData().method_32109(), false);

        this.method_4046(new CompanionHeldItemRenderer(
                this, ctx.method_32166().method_43336()));

        this.method_4046(new CompanionElytraRenderer(this));
        this.method_4046(new FishingLineRenderer(this));
    }

    @Override
    public CompanionRenderState method_55269() {
        return new CompanionRenderState();
    }

    @Override
    public void method_62355(CompanionEntity entity, CompanionRenderState state, float tickDelta) {

        // An absent or flagged entity gets only the fallback skin, and every other state field is
        // left as is.
        if (entity == null || entity.method_31481()) {
            state.skin = SKIN_FEMALE;
            return;
        }

        // Likewise, an entity sitting at exactly 0, 0, 0 gets only the fallback skin.
        if (entity.method_23317() == 0.0 && entity.method_23318() == 0.0 && entity.method_23321() == 0.0) {
            state.skin = SKIN_FEMALE;
            return;
        }

        state.companionEntity = entity;

        if (entity.isPreview()) {
            class_310 previewMc = class_310.method_1551();

            if (previewMc != null && previewMc.field_1724 != null) {
                double pdx = previewMc.field_1724.method_23317() - entity.method_23317();
                double pdz = previewMc.field_1724.method_23321() - entity.method_23321();
                // Yaw facing the local player, in degrees, is made relative to body yaw, wrapped
                // and clamped to ±75. The step from the last headYaw is wrapped to ±180 so the
                // head turns the short way, and 30% of it is applied each frame: heading from 0
                // toward 60 gives 18, then 30.6.
                float absTarget = (float) (Math.atan2(-pdx, pdz) * (180.0 / Math.PI));
                float relTarget = class_3532.method_15393(absTarget - entity.field_6283);
                relTarget = class_3532.method_15363(relTarget, -75.0f, 75.0f);
                float prevRel = state.headYaw;
                float diff = relTarget - prevRel;
                while (diff > 180.0f)
                    diff -= 360.0f;
                while (diff < -180.0f)
                    diff += 360.0f;
                state.headYaw = prevRel + diff * 0.3f; // 30% smooth step
            } else {
                state.headYaw = class_3532.method_15363(
                        class_3532.method_15393(entity.method_5791() - entity.field_6283),
                        -75.0f, 75.0f);
            }

            if (previewMc != null && previewMc.field_1724 != null) {
                double pdy = previewMc.field_1724.method_23320() - entity.method_23320();
                double pdx2 = previewMc.field_1724.method_23317() - entity.method_23317();
                double pdz2 = previewMc.field_1724.method_23321() - entity.method_23321();
                double phoriz = Math.sqrt(pdx2 * pdx2 + pdz2 * pdz2);
                // Uses the height difference over horizontal distance, clamped to ±30 and eased
                // 30% of the way each frame. A player 1 above and 1 across gives -45, which clamps
                // to -30.
                float targetPitch = (float) (-Math.atan2(pdy, phoriz) * (180.0 / Math.PI));
                targetPitch = class_3532.method_15363(targetPitch, -30.0f, 30.0f);
                state.pitch = class_3532.method_16439(0.3f, state.pitch, targetPitch);
            } else {
                state.pitch = class_3532.method_15363(entity.method_36455(), -30.0f, 30.0f);
            }

            // Previews stand still, and flight, elytra and bobber values are cleared before the
            // early return skips the base update.
            state.limbAngle = 0.0f;
            state.limbSpeed = 0.0f;
            state.handSwingProgress = 0.0f;
            state.age = entity.field_6012;
            state.renderScale = entity.getRenderScale();
            state.mode = entity.getMode();
            state.heldItem = entity.getMainHandItem();
            state.field_53446 = entity.field_6283;

            CompanionType type = entity.getCompanionType();
            if (type != null && type.skinPath != null) {
                class_2960 customSkin = type.getTextureId();
                state.skin = customSkin != null ? customSkin : SKIN_FEMALE;
                state.slim = type.slimModel;
            } else {
                String gender = PriviZaClient.config != null ? PriviZaClient.config.companionGender : "female";
                boolean isMale = "male".equalsIgnoreCase(gender);
                state.skin = isMale ? SKIN_MALE : SKIN_FEMALE;
                state.slim = !isMale;
            }

            // The swap has to follow the skin choice, because the base renderer draws with this
            // field.
            this.field_4737 = state.slim ? this.slimModel : this.wideModel;
            state.hasElytra = false;
            state.flyTransition = 0.0f;
            state.fishingBobberPos = null;
            return;
        }

        // Base update failures are swallowed so the companion fields below are still filled.
        try {
            super.method_62355(entity, state, tickDelta);
        } catch (Exception ignored) {

        }
        // Body yaw is interpolated by tickDelta between prevBodyYaw and its current value, so the
        // head yaw stays relative to what is drawn.
        state.headYaw = entity.method_5791()
                - class_3532.method_17821(tickDelta, entity.prevBodyYaw, entity.field_6283);
        state.pitch = entity.method_36455();
        state.limbAngle = entity.getLimbAngle();
        state.limbSpeed = entity.getLimbDistance();
        state.handSwingProgress = entity.getHandSwingProgress();
        state.age = entity.field_6012;
        state.renderScale = entity.getRenderScale();
        state.mode = entity.getMode();
        state.heldItem = entity.getMainHandItem();
        state.flyTransition = entity.getFlyTransition();
        state.hasElytra = false;
        // Read by FishingLineRenderer to draw the line from the rod hand to the bobber.
        state.fishingBobberPos = entity.getFishingBobberRenderPos();
        state.entityX = entity.method_23317();
        state.entityY = entity.method_23318();
        state.entityZ = entity.method_23321();
        state.entityBodyYaw = entity.field_6283;

        // A companion type with a skin path decides both skin and layout, falling back to the
        // female skin if its texture id is null. Otherwise the config gender decides: only "male",
        // in any case, picks the wide male skin, and a null config counts as female.
        CompanionType type = entity.getCompanionType();
        if (type != null && type.skinPath != null) {
            class_2960 customSkin = type.getTextureId();
            if (customSkin != null) {
                state.skin = customSkin;
            } else {
                state.skin = SKIN_FEMALE;
            }
            state.slim = type.slimModel;
        } else {

            String gender = PriviZaClient.config != null ? PriviZaClient.config.companionGender : "female";
            boolean isMale = "male".equalsIgnoreCase(gender);
            state.skin = isMale ? SKIN_MALE : SKIN_FEMALE;
            state.slim = !isMale;
        }

        this.field_4737 = state.slim ? this.slimModel : this.wideModel;
    }

    @Override
    public class_2960 method_3885(CompanionRenderState state) {
        // Falls back to the female skin when none was set.
        return state.skin != null ? state.skin : SKIN_FEMALE;
    }

    @Override
    protected void method_4042(CompanionRenderState state, class_4587 matrices) {
        // Scales only when it changes something: 1 is skipped, and zero or negative values are
        // ignored rather than collapsing or mirroring the model.
        float s = state.renderScale;
        if (s > 0.0f && s != 1.0f) {
            matrices.method_22905(s, s, s);
        }
    }
}
