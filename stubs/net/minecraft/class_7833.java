// Stand-in for the game class net.minecraft.class_7833 (rotation axis): turns an angle into a JOML quaternion.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = angle -> new Quaternionf().rotationX(angle); // +X
    class_7833 field_40716 = angle -> new Quaternionf().rotationY(angle); // +Y
    class_7833 field_40718 = angle -> new Quaternionf().rotationZ(angle); // +Z

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
