// Stand-in for the game class net.minecraft.class_2940 (tracked data key): a numbered key with its value type; equal only to itself.
package net.minecraft;

public final class class_2940<T> {
    /**
     * The game's keys are equal by id and handler.
     */
    private final int id;
    private final class_2941<T> handler;

    class_2940(int id, class_2941<T> handler) {
        this.id = id;
        this.handler = handler;
    }

    @Override
    public String toString() { return "<entity data: " + id + ">"; }
}
