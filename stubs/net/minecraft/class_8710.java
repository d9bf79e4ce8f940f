// Stand-in for the game class net.minecraft.class_8710 (custom payload sent on a named channel): the payload interface and its typed id.
package net.minecraft;

public interface class_8710 {
    class_8710.class_9154<? extends class_8710> method_56479();

    /** The id of a payload type: the channel name. */
    record class_9154<T extends class_8710>(class_2960 stubId) {
    }
}
