// Stand-in for the game class net.minecraft.class_239 (ray hit result): the hit point and what kind of thing was hit.
package net.minecraft;

public abstract class class_239 {
    protected final class_243 stubPos;

    protected class_239(class_243 pos) { this.stubPos = pos; }

    public abstract class_240 method_17783();

    /**
     * Only block and entity kinds exist in this stub; the game's enum also has a miss kind for a
     * ray that hits nothing.
     */
    public enum class_240 {
        field_1332,  // block
        field_1331   // entity
    }
}
