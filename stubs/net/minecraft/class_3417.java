// Stand-in for the game class net.minecraft.class_3417 (sound events): the sound constants the mod plays, by id.
package net.minecraft;

public final class class_3417 {
    private class_3417() {}

    public static final class_3414 field_14596 = of("entity.fishing_bobber.throw");
    public static final class_3414 field_14660 = of("entity.fishing_bobber.splash");
    public static final class_3414 field_15018 = of("entity.player.breath");
    public static final class_6880<class_3414> field_14793 =
            class_6880.class_6883.stubOf("sound_event", "block.note_block.bell", of("block.note_block.bell"));

    private static class_3414 of(String path) { return new class_3414(class_2960.method_60656(path)); }
}
