// Stand-in for the game class net.minecraft.class_2626 (server-to-client single block update packet): carries the position and the new block state.
package net.minecraft;

public final class class_2626 implements class_2596<Object> {
    private final class_2338 pos;
    private final class_2680 state;

    public class_2626(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }

    public class_2338 stubPos() {
        return pos;
    }

    public class_2680 stubState() {
        return state;
    }
}
