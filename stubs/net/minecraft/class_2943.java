// Stand-in for the game class net.minecraft.class_2943 (tracked data handlers): the value types the mod tracks.
package net.minecraft;

public final class class_2943 {
    public static final class_2941<Boolean> field_13323 = new class_2941<>() {};
    public static final class_2941<String> field_13326 = new class_2941<>() {};

    private class_2943() {}
}
