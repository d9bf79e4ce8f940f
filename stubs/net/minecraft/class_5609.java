// Stand-in for the game class net.minecraft.class_5609 (model data): owns the root part data.
package net.minecraft;

public class class_5609 {
    private final class_5610 root = new class_5610(null, class_5603.method_32091(0, 0, 0, 0, 0, 0));

    public class_5609() {
    }

    public class_5610 method_32111() {
        return root;
    }
}
