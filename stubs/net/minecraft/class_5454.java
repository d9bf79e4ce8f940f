// Stand-in for the game class net.minecraft.class_5454 (where an entity is sent when it changes world): a record of world, position, velocity and facing.
package net.minecraft;

public record class_5454(class_3218 stubWorld, class_243 stubPos, class_243 stubVelocity, float stubYaw, float stubPitch) {
}
