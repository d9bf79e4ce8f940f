// Stand-in for the game class net.minecraft.class_265 (voxel shape): only tells whether a block's collision shape is empty.
package net.minecraft;

public class class_265 {
    public static final class_265 stubEmpty = new class_265(true);
    public static final class_265 stubFull = new class_265(false);

    private final boolean empty;

    private class_265(boolean empty) { this.empty = empty; }

    public boolean method_1110() { return empty; }
}
