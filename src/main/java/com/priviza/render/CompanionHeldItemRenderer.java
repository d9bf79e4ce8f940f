/*
 * Draws the companion's held item at its right hand. It skips drawing when the stack is null or
 * empty, the entity is missing, or the parent model is absent. Otherwise it opens a matrix entry,
 * moves to the hand pivot and copies the right arm's three rotations. It then offsets along the
 * arm, reorients and scales the item before passing it to the held-item renderer with display
 * context field_4320. Exceptions are caught and ignored.
 */
package com.priviza.render;

import com.priviza.companion.CompanionEntity;

import net.minecraft.class_11659;
import net.minecraft.class_1799;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_759;
import net.minecraft.class_7833;
import net.minecraft.class_811;

public class CompanionHeldItemRenderer extends class_3887<CompanionRenderState, CompanionModel> {

    private final class_759 heldItemRenderer;

    public CompanionHeldItemRenderer(class_3883<CompanionRenderState, CompanionModel> context, class_759 heldItemRenderer) {
        super(context);
        this.heldItemRenderer = heldItemRenderer;
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light, CompanionRenderState state, float limbAngle, float limbDistance) {
        try {
            class_1799 held = state.heldItem;
            if (held == null || held.method_7960()) return;

            CompanionEntity entity = state.companionEntity;
            if (entity == null) return;

            CompanionModel model = this.method_17165();
            if (model == null) return;

            matrices.method_22903();

            // Start at the right hand attachment point
            float pivotX = model.isSlim() ? -0.3125f : -0.3125f;
            float pivotY = 0.125f;
            matrices.method_46416(pivotX, pivotY, 0.0f);

            // Follow the right arm's rotation: roll, then yaw, then pitch
            class_630 rightArm = model.getRightArm();
            // The arm stores angles in radians, so each one is converted to degrees first; because
            // rotations do not commute, the order of these three lines matters.
            matrices.method_22907(class_7833.field_40718.rotationDegrees((float) Math.toDegrees(rightArm.field_3674)));
            matrices.method_22907(class_7833.field_40716.rotationDegrees((float) Math.toDegrees(rightArm.field_3675)));
            matrices.method_22907(class_7833.field_40714.rotationDegrees((float) Math.toDegrees(rightArm.field_3654)));

            // Slim models shift by -0.0325 on x instead of -0.0625; y = 0.625 moves the item down
            // the arm to the hand.
            matrices.method_46416(model.isSlim() ? -0.0325f : -0.0625f, 0.625f, -0.0625f);
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));

            // A uniform scale of 0.625 draws a 1-unit item at 0.625 units.
            matrices.method_22905(0.625f, 0.625f, 0.625f);

            this.heldItemRenderer.method_3233(
                    entity,
                    held,
                    class_811.field_4320,
                    matrices,
                    queue,
                    light
            );

            // Closes the entry opened at the start so later layers inherit an unmodified matrix.
            matrices.method_22909();
        } catch (Exception e) {
            // Silently fail held item rendering
        }
    }
}
