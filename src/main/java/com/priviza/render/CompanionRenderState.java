/*
 * Carries per-frame values from CompanionRenderer to CompanionModel and the feature renderers. Its
 * defaults describe a frame with nothing filled in: scale 1, slim layout, FOLLOWING mode and no
 * flight.
 */
package com.priviza.render;

import com.priviza.companion.BehaviorMode;
import com.priviza.companion.CompanionEntity;

import net.minecraft.class_10042;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;

public class CompanionRenderState extends class_10042 {

    /**
     * Degrees, relative to the body yaw; the model converts this to radians.
     */
    public float headYaw;

    public float pitch;

    public float limbAngle;

    public float limbSpeed;

    public float handSwingProgress;

    public int age;

    public float renderScale = 1.0f;

    public class_2960 skin;

    public boolean slim = true;

    public BehaviorMode mode = BehaviorMode.FOLLOWING;

    public class_1799 heldItem = class_1799.field_8037;

    public CompanionEntity companionEntity = null;

    /**
     * 0 gives the walking pose and 1 the full flying pose.
     */
    public float flyTransition = 0f;

    public boolean hasElytra = false;

    /** Bobber position while fishing, else null; read by FishingLineRenderer. */
    public class_243 fishingBobberPos = null;

    public double entityX;

    public double entityY;

    public double entityZ;

    public float entityBodyYaw;

    public CompanionRenderState() {
        super();
    }
}
