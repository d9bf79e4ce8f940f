package com.priviza.render;

import com.priviza.core.NovaLogger;
import com.priviza.util.RateLimitedLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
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
import net.minecraft.class_7833;

/**
 * Client-side feature renderer that draws the fishing line from Nova's rod tip
 * to the bobber when she's fishing. Renders as a thin textured line.
 */
@Environment(EnvType.CLIENT)
public class FishingLineRenderer extends class_3887<CompanionRenderState, CompanionModel> {

    /**
     * One texture is shared by every line this renderer draws.
     */
    private static final class_2960 LINE_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/lead_knot.png");

    private final LineModel lineModel;
    /** Frame counter for spawning bubble particles every N frames. */
    private int frameCounter = 0;

    public FishingLineRenderer(class_3883<CompanionRenderState, CompanionModel> context) {
        super(context);
        // Build a single-cube model for the line (stretched in Z to span the line length)
        class_5607 data = LineModel.getTexturedModelData();
        class_630 root = data.method_32109();
        this.lineModel = new LineModel(root);
    }

    @Override
    public void method_4199(class_4587 matrices, class_11659 queue, int light,
                            CompanionRenderState state, float limbAngle, float limbDistance) {
        class_243 bobberPos = state.fishingBobberPos;
        // With no bobber position, neither the line nor the particles are produced.
        if (bobberPos == null) return;

        try {
            // Compute Nova's world position and rod tip location
            float bodyYawRad = (float) Math.toRadians(state.entityBodyYaw);

            // Rod tip offset relative to the entity position
            double handOffsetRight = -0.3125;
            // The hand offset is rotated by body yaw. At yaw 0 it is (-0.3125, 0.85, 0). At yaw 90
            // it is about (0, 0.85, 0.3125).
            double handDX = handOffsetRight * Math.cos(bodyYawRad);
            double handDY = 0.85;
            double handDZ = handOffsetRight * -Math.sin(bodyYawRad);

            // Absolute coordinates are needed only to compare with bobberPos. The matrix
            // translation below uses the relative offset.
            double handX = state.entityX + handDX;
            double handY = state.entityY + handDY;
            double handZ = state.entityZ + handDZ;

            // Direction and length from rod tip to bobber
            double dx = bobberPos.field_1352 - handX;
            double dy = bobberPos.field_1351 - handY;
            double dz = bobberPos.field_1350 - handZ;
            double horizDist = Math.sqrt(dx * dx + dz * dz);
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Below 0.1 blocks the direction is unreliable, so the method returns before drawing
            // anything, particles included.
            if (length < 0.1) return;

            // Translate to rod tip
            matrices.method_22903();
            // The finally block pops the matrix stack even if drawing throws, keeping pushes and
            // pops balanced.
            try {
                // Return from the flipped, scaled, body-rotated model space to world-aligned axes
                // at the entity origin before applying world-space offsets.
                matrices.method_22904(0.0, 1.501, 0.0);
                matrices.method_22905(-1.0f / state.renderScale, -1.0f / state.renderScale, 1.0f / state.renderScale);
                matrices.method_22907(class_7833.field_40716.rotation(bodyYawRad - (float) Math.PI));
                matrices.method_22904(handDX, handDY, handDZ);

                // Rotate to point toward bobber (align +Z with travel direction)
                float yaw = (float) Math.atan2(dx, dz);
                float pitch = (float) -Math.atan2(dy, horizDist);
                matrices.method_22907(class_7833.field_40716.rotation(yaw));
                matrices.method_22907(class_7833.field_40714.rotation(pitch));

                // Scale Z to stretch the unit line to the full distance
                // Thickness of 1.0 unit
                matrices.method_22905(1.0f, 1.0f, (float) length);

                method_23199(lineModel, LINE_TEXTURE, matrices, queue,
                    light, state, class_4608.field_21444, -1);
            } finally {
                matrices.method_22909();
            }

            // === Water bubble particles around the bobber ===
            frameCounter++;
            // The reset keeps the counter from overflowing. Because 1,000,000 is not a multiple of
            // 3, the every-third cadence slips once at each reset.
            if (frameCounter > 1_000_000) frameCounter = 0;
            // Spawn only every third frame for performance
            if (frameCounter % 3 != 0) return;

            class_310 mc = class_310.method_1551();
            // Particles need both field_1713 and field_1687. If either is missing, the line is
            // still drawn and only the particles are skipped.
            if (mc == null || mc.field_1713 == null || mc.field_1687 == null) return;

            double bX = bobberPos.field_1352;
            double bY = bobberPos.field_1351;
            double bZ = bobberPos.field_1350;

            // Spawn bubble column above bobber
            mc.field_1713.method_3056(class_2398.field_11205,
                bX, bY + 0.05, bZ, 0.0, 0.01, 0.0);

            // Smaller splash bubbles
            mc.field_1713.method_3056(class_2398.field_11202,
                bX, bY + 0.02, bZ, 0.0, 0.02, 0.0);

            // Sinking bubbles below the bobber
            mc.field_1713.method_3056(class_2398.field_11247,
                bX, bY - 0.1, bZ, 0.0, -0.01, 0.0);
        } catch (Exception e) {
            // Rate-limited under one key so a failure that repeats every frame does not flood the
            // log. Line and particle failures share this key.
            if (RateLimitedLogger.shouldLog("fishing_line_render")) {
                NovaLogger.debugLog("RENDER: Fishing line render failed — " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    /** Minimal line model — a single thin cube stretched along Z. */
    static class LineModel extends class_583<CompanionRenderState> {
        LineModel(class_630 root) { super(root); }

        static class_5607 getTexturedModelData() {
            class_5609 data = new class_5609();
            class_5610 root = data.method_32111();
            // The cube is centred on X and Y and runs 0..16 on Z, so its origin sits at the rod
            // tip.
            root.method_32117("line",
                class_5606.method_32108().method_32101(0, 0)
                    .method_32097(-0.5f, -0.5f, 0.0f, 1.0f, 1.0f, 16.0f),
                class_5603.method_32091(0, 0, 0, 0, 0, 0));
            return class_5607.method_32110(data, 16, 16);
        }

        @Override
        public void method_2819(CompanionRenderState state) {
            // No animation
        }
    }
}
