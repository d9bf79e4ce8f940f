// Stand-in for the game class net.minecraft.class_2741 (block state properties): the shared property constants the blocks use.
package net.minecraft;

import java.util.List;

public final class class_2741 {
    private class_2741() {}

    public static final class_2769<class_2350> field_12481 = new class_2769<>("facing",
            List.of(class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034),
            List.of("north", "south", "west", "east"));
    public static final class_2769<class_2756> field_12533 = new class_2769<>("half", List.of(class_2756.values()));
    public static final class_2769<Boolean> field_12537 = class_2769.stubBool("open");
    public static final class_2769<Boolean> field_12548 = class_2769.stubBool("lit");
    public static final class_2769<Boolean> field_16561 = class_2769.stubBool("hanging");
    public static final class_2769<Integer> field_12550 = class_2769.stubInt("age", 7);
    public static final class_2769<Integer> field_12497 = class_2769.stubInt("age", 3);
    // Not named by the mod; set through state strings in its setblock commands.
    public static final class_2769<Boolean> stubHasRecord = class_2769.stubBool("has_record");
    /**
     * The game types part, hinge and face with enums; these hold plain strings.
     */
    public static final class_2769<String> stubBedPart = new class_2769<>("part", List.of("foot", "head"));
    public static final class_2769<String> stubDoorHinge = new class_2769<>("hinge", List.of("left", "right"));
    public static final class_2769<Integer> stubRepeaterDelay = new class_2769<>("delay", List.of(1, 2, 3, 4));
    public static final class_2769<String> stubLeverFace = new class_2769<>("face", List.of("floor", "wall", "ceiling"));
}
