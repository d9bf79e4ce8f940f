// Stand-in for the game class net.minecraft.class_9334 (data component types): the component types the mod reads.
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    public static final class_9331<class_1844> field_49651 = new class_9331<>("potion_contents");
}
