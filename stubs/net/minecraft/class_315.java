// Stand-in for the game class net.minecraft.class_315 (game options): HUD visibility and camera perspective.
package net.minecraft;

public class class_315 {
    public boolean field_1842; // HUD hidden
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
