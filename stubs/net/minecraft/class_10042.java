// Stand-in for the game class net.minecraft.class_10042 (living entity render state): per-frame data handed to models.
package net.minecraft;

public class class_10042 {
    public float field_53446; // body yaw

    public class_10042() {
    }
}
