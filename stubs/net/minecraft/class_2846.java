// Stand-in for the game class net.minecraft.class_2846 (client-to-server player action packet, e.g. start/finish breaking a block): carries the action, position, face and sequence.
package net.minecraft;

public final class class_2846 implements class_2596<Object> {
    private final class_2847 action;
    private final class_2338 pos;
    private final class_2350 direction;
    private final int sequence;

    public class_2846(class_2847 action, class_2338 pos, class_2350 direction, int sequence) {
        this.action = action;
        this.pos = pos;
        this.direction = direction;
        this.sequence = sequence;
    }

    public class_2847 stubAction() {
        return action;
    }

    public class_2338 stubPos() {
        return pos;
    }

    public class_2350 stubDirection() {
        return direction;
    }

    public int stubSequence() {
        return sequence;
    }

    /** Player action: field_12968 starts breaking a block, field_12973 finishes it. */
    public enum class_2847 {
        /**
         * The game's enum has more actions, such as aborting a break or dropping items.
         */
        field_12968,
        field_12973
    }
}
