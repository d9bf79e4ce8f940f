/*
 * Draws a two-wing elytra on the companion whenever its render state reports one equipped, using
 * the vanilla elytra texture. The constructor builds a private wing model from the mesh defined in
 * getTexturedModelData. Each render call sets the wing angles from the state's flyTransition,
 * opens a matrix entry, shifts it onto the back, submits the model with method_23199 and closes
 * the entry. Any exception during drawing is swallowed, and a second close is attempted so the
 * shared stack stays balanced.
 */
package com.priviza.render;

import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

public class CompanionElytraRenderer extends class_3887<CompanionRenderState, CompanionModel> {

    private static final class_2960 ELYTRA_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/elytra.png");

    private final ElytraWingModel elytraModel;

    /**
     * Baking the mesh here means the wing parts are looked up once by name instead of on every
     * frame.
     */
    public CompanionElytraRenderer(class_3883<CompanionRenderState, CompanionModel> context) {
        super(context);
        class_5607 elytraData = ElytraWingModel.getTexturedModelData();
        class_630 root = elytraData.method_32109();
        this.elytraModel = new ElytraWingModel(root);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, CompanionRenderState state, float limbAngle, float limbDistance) {
        if (!state.hasElytra) return; // Render whenever the elytra is equipped
        try {
            // Wing angles must be set before the model is submitted, since method_2819
            // deliberately leaves them untouched.
            this.elytraModel.setWingAngles(state.flyTransition);

            matrices.method_22903();
            // Closer to back (0.125); vertical small lift (0.0625)
            matrices.method_46416(0.0f, 0.0625f, 0.125f);
            // Uses the overlay constant field_21444 and the colour 0xFFFFFF, so the texture is
            // drawn untinted.
            method_23199(
                    this.elytraModel,
                    ELYTRA_TEXTURE,
                    matrices,
                    queue,
                    light,
                    state,
                    class_4608.field_21444,
                    0xFFFFFF
            );
            matrices.method_22909();
        } catch (Exception ignored) {
            // Retrying the close keeps the matrix stack balanced when the failure happened after
            // the entry was opened; a failure here is ignored too.
            try {
                matrices.method_22909();
            } catch (Exception ignored2) {
            }
        }
    }

    /**
     * Holds two named wing parts and gets its pose only from setWingAngles.
     */
    static class ElytraWingModel extends class_583<CompanionRenderState> {
        private final class_630 rightWing;
        private final class_630 leftWing;

        ElytraWingModel(class_630 root) {
            super(root);
            this.rightWing = root.method_32086("right_wing");
            this.leftWing = root.method_32086("left_wing");
        }

        /**
         * Each wing is a 10×20×1 box sampled from texture offset (22, 0) on a 64×32 texture, with
         * every pivot at the origin.
         */
        static class_5607 getTexturedModelData() {
            class_5609 data = new class_5609();
            class_5610 root = data.method_32111();

            // Spans x from -10 to 0, so it extends to the negative side of the pivot.
            root.method_32117(
                    "right_wing",
                    class_5606.method_32108()
                            .method_32101(22, 0)
                            .method_32097(-10.0f, 0.0f, 0.0f, 10.0f, 20.0f, 1.0f),
                    class_5603.method_32091(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            );

            // Spans x from 0 to 10 and also calls method_32096 on its builder, unlike the right
            // wing.
            root.method_32117(
                    "left_wing",
                    class_5606.method_32108()
                            .method_32101(22, 0)
                            .method_32096()
                            .method_32097(0.0f, 0.0f, 0.0f, 10.0f, 20.0f, 1.0f),
                    class_5603.method_32091(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            );

            return class_5607.method_32110(data, 64, 32);
        }

        /**
         * At or below 0.01 both wings take a fixed rest pose; above that they follow the
         * transition value.
         */
        void setWingAngles(float flyTransition) {
            float fly = flyTransition;
            // Example: fly = 0 gives 0.26 and -0.26; fly = 1 gives 0.1 × 0 = 0 and -0.2 - 0.5 =
            // -0.7.
            rightWing.field_3654 = fly > 0.01f ? 0.1f * (1.0f - fly) : 0.26f;
            rightWing.field_3675 = fly > 0.01f ? -0.2f - (fly * 0.5f) : -0.26f;
            rightWing.field_3674 = 0.0f;

            // Copying field_3654 and negating field_3675 mirrors the right wing, so fly = 1 gives
            // the left wing 0 and 0.7.
            leftWing.field_3654 = rightWing.field_3654;
            leftWing.field_3675 = -rightWing.field_3675;
            leftWing.field_3674 = 0.0f;
        }

        @Override
        public void method_2819(CompanionRenderState state) {
            // Wing angles are set through setWingAngles instead
        }
    }
}
