// Stand-in for the game class net.minecraft.class_8791 (the client options the server is told about): a plain record of the nine values.
package net.minecraft;

public record class_8791(String language, int viewDistance, class_1659 chatVisibility, boolean chatColors,
        int modelParts, class_1306 mainArm, boolean filterText, boolean allowsListing, class_4066 particles) {
}
