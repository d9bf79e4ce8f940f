// Stand-in for the game class net.minecraft.class_1268 (hand): main hand and off hand.
package net.minecraft;

public enum class_1268 {
    field_5808, // main hand
    field_5810  // off hand
}
