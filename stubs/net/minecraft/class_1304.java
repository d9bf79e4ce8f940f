// Stand-in for the game class net.minecraft.class_1304 (equipment slot): the hands and the four armour slots, with their player inventory slot.
package net.minecraft;

public enum class_1304 {
    field_6173(-1), // main hand: the selected hotbar slot
    field_6171(40), // off hand
    field_6166(36), // feet
    field_6172(37), // legs
    field_6174(38), // chest
    field_6169(39); // head

    private final int inventorySlot;

    class_1304(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    int inventorySlot() { return inventorySlot; }
}
