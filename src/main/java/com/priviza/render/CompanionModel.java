/*
 * Builds and poses a six-part humanoid model for the companion, in a slim-armed or wide-armed
 * layout. Both static builders return 64x64 definitions whose parts carry the names the
 * constructor looks up, so a model built from either finds its head, body, arms and legs under the
 * root. Each frame the pose method clears every part rotation and the root scale. It then layers
 * walk swing, head look, hand swing, held-item arm lift and flight blending on top, reading only
 * the render state and two static camera flags on PriviZaClient.
 */
package com.priviza.render;

import com.priviza.client.PriviZaClient;

import net.minecraft.class_3532;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_583;
import net.minecraft.class_630;

public class CompanionModel extends class_583<CompanionRenderState> {

    private final class_630 root;
    private final class_630 head;
    private final class_630 body;
    private final class_630 rightArm;
    private final class_630 leftArm;
    private final class_630 rightLeg;
    private final class_630 leftLeg;

    /**
     * Records which layout this instance was meant for; the geometry itself comes entirely from
     * the root passed in.
     */
    private final boolean slim;

    /**
     * The root must have children named head, body, right_arm, left_arm, right_leg and left_leg,
     * as both builders define; each lookup runs once here.
     */
    public CompanionModel(class_630 root, boolean slim) {
        super(root);
        this.root = root;
        this.slim = slim;

        this.head = root.method_32086("head");
        this.body = root.method_32086("body");
        this.rightArm = root.method_32086("right_arm");
        this.leftArm = root.method_32086("left_arm");
        this.rightLeg = root.method_32086("right_leg");
        this.leftLeg = root.method_32086("left_leg");
    }

    /**
     * Sets the slim flag without checking which builder produced the root.
     */
    public CompanionModel(class_630 root) {
        this(root, true);
    }

    public class_630 getRightArm() {
        return rightArm;
    }

    public boolean isSlim() {
        return slim;
    }

    /**
     * Slim arms are 3 wide instead of 4, and the right arm box starts at -2 instead of -3. After
     * the pivot at -5 its inner edge stays at x -4, flush with the body: slim spans -7 to -4 and
     * wide spans -8 to -4.
     */
    public static class_5607 getSlimModelData() {
        class_5609 meshDefinition = new class_5609();
        class_5610 partDefinition = meshDefinition.method_32111();

        partDefinition.method_32117("head",
                class_5606.method_32108()
                        .method_32101(0, 0)
                        .method_32097(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("body",
                class_5606.method_32108()
                        .method_32101(16, 16)
                        .method_32097(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("right_arm",
                class_5606.method_32108()
                        .method_32101(40, 16)
                        .method_32097(-2.0F, -2.0F, -2.0F, 3.0F, 12.0F, 4.0F),
                class_5603.method_32091(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("left_arm",
                class_5606.method_32108()
                        .method_32101(32, 48)
                        .method_32097(-1.0F, -2.0F, -2.0F, 3.0F, 12.0F, 4.0F),
                class_5603.method_32091(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("right_leg",
                class_5606.method_32108()
                        .method_32101(0, 16)
                        .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(-2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("left_leg",
                class_5606.method_32108()
                        .method_32101(16, 48)
                        .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        return class_5607.method_32110(meshDefinition, 64, 64);
    }

    /**
     * Same parts and texture offsets as the slim layout, except both arm boxes are 4 wide.
     */
    public static class_5607 getWideModelData() {
        class_5609 meshDefinition = new class_5609();
        class_5610 partDefinition = meshDefinition.method_32111();

        partDefinition.method_32117("head",
                class_5606.method_32108()
                        .method_32101(0, 0)
                        .method_32097(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("body",
                class_5606.method_32108()
                        .method_32101(16, 16)
                        .method_32097(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F),
                class_5603.method_32091(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("right_arm",
                class_5606.method_32108()
                        .method_32101(40, 16)
                        .method_32097(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(-5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("left_arm",
                class_5606.method_32108()
                        .method_32101(32, 48)
                        .method_32097(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(5.0F, 2.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("right_leg",
                class_5606.method_32108()
                        .method_32101(0, 16)
                        .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(-2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        partDefinition.method_32117("left_leg",
                class_5606.method_32108()
                        .method_32101(16, 48)
                        .method_32097(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                class_5603.method_32091(2.0F, 12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        return class_5607.method_32110(meshDefinition, 64, 64);
    }

    /**
     * Defaults to the slim layout.
     */
    public static class_5607 getTexturedModelData() {
        return getSlimModelData();
    }

    @Override
    public void method_2819(CompanionRenderState state) {
        super.method_2819(state);

        // Parts keep their values between frames, so everything is cleared first; body yaw, for
        // example, is set only inside the swing branch and would otherwise stay at its last swing
        // value.
        root.field_37938 = 1.0f;
        root.field_37939 = 1.0f;
        root.field_37940 = 1.0f;

        head.field_3654 = 0;
        head.field_3675 = 0;
        head.field_3674 = 0;
        body.field_3654 = 0;
        body.field_3675 = 0;
        body.field_3674 = 0;
        rightArm.field_3654 = 0;
        rightArm.field_3675 = 0;
        rightArm.field_3674 = 0;
        leftArm.field_3654 = 0;
        leftArm.field_3675 = 0;
        leftArm.field_3674 = 0;
        rightLeg.field_3654 = 0;
        rightLeg.field_3675 = 0;
        rightLeg.field_3674 = 0;
        leftLeg.field_3654 = 0;
        leftLeg.field_3675 = 0;
        leftLeg.field_3674 = 0;

        // The head's flag is false only while novaCamActive is set and novaCamMode is 0; every
        // other combination leaves it true.
        this.head.field_3665 = !PriviZaClient.novaCamActive
                || PriviZaClient.novaCamMode != 0;

        // Legs run in opposite phase, since the left adds π, and each arm swings against the leg
        // on its own side with amplitude 2.0 * 0.5 = 1.0, against 1.4 for the legs. With the
        // cosine at 1 and limb speed clamped to 1 this gives: right leg 1.4, left leg -1.4, right
        // arm -1.0, left arm 1.0. A limb speed of 0 zeroes all four.
        float limbSpd = class_3532.method_15363(state.limbSpeed, 0, 1);
        this.rightLeg.field_3654 = class_3532.method_15362(state.limbAngle * 0.6662f) * 1.4f * limbSpd;
        this.leftLeg.field_3654 = class_3532.method_15362(state.limbAngle * 0.6662f + (float) Math.PI) * 1.4f
                * limbSpd;

        this.rightArm.field_3654 = class_3532.method_15362(state.limbAngle * 0.6662f + (float) Math.PI) * 2.0f
                * limbSpd * 0.5f;
        this.leftArm.field_3654 = class_3532.method_15362(state.limbAngle * 0.6662f) * 2.0f * limbSpd * 0.5f;

        // The renderer supplies head yaw and pitch in degrees; 0.017453292 converts them to
        // radians.
        this.head.field_3675 = state.headYaw * 0.017453292f;
        this.head.field_3654 = state.pitch * 0.017453292f;

        // The arc peaks at progress 0.5, where the sine of π/2 is 1, so the right arm pitches back
        // by 1.2 and the body turns by 0.2. Progress at or below 0.01 skips this and leaves the
        // body yaw at 0.
        if (state.handSwingProgress > 0.01f) {
            float swingArc = class_3532.method_15374(state.handSwingProgress * (float) Math.PI) * 1.2f;
            this.rightArm.field_3654 -= swingArc;
            this.body.field_3675 = class_3532.method_15374(state.handSwingProgress * (float) Math.PI) * 0.2f;
        }

        // A held item lifts the right arm a further 0.35 on top of the walk and swing offsets,
        // with a slight roll.
        if (state.heldItem != null && !state.heldItem.method_7960()) {
            this.rightArm.field_3654 -= 0.35f;
            this.rightArm.field_3674 -= 0.05f;
        }

        // Blends the walk pose linearly toward a fixed flying pose. At fly 0.5 a body pitch of 0
        // becomes 0.7 and the head pitch drops by 0.49. The arm target is scaled by fly twice, so
        // at 0.5 an arm gets half its walk value plus 0.75, and reaches 3.0 only at fly 1. Values
        // at or below 0.01 leave the walk pose untouched.
        float fly = state.flyTransition;
        if (fly > 0.01f) {
            float flyBodyPitch = fly * 1.4f;
            this.body.field_3654 = this.body.field_3654 * (1 - fly) + flyBodyPitch;
            this.head.field_3654 -= flyBodyPitch * 0.7f;

            float armBackAngle = fly * 3.0f;
            this.rightArm.field_3654 = this.rightArm.field_3654 * (1 - fly) + armBackAngle * fly;
            this.leftArm.field_3654 = this.leftArm.field_3654 * (1 - fly) + armBackAngle * fly;
            this.rightArm.field_3674 = this.rightArm.field_3674 * (1 - fly) + 0.1f * fly;
            this.leftArm.field_3674 = this.leftArm.field_3674 * (1 - fly) - 0.1f * fly;

            // Legs settle toward a pitch of 0.1 and opposite rolls of 0.05.
            this.rightLeg.field_3654 = this.rightLeg.field_3654 * (1 - fly) + 0.1f * fly;
            this.leftLeg.field_3654 = this.leftLeg.field_3654 * (1 - fly) + 0.1f * fly;
            this.rightLeg.field_3674 = this.rightLeg.field_3674 * (1 - fly) - 0.05f * fly;
            this.leftLeg.field_3674 = this.leftLeg.field_3674 * (1 - fly) + 0.05f * fly;
        }
    }

}
