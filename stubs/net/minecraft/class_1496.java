// Stand-in for the game class net.minecraft.class_1496 (horse-like animal): tame state.
package net.minecraft;

public abstract class class_1496 extends class_1429 {
    private boolean tame;

    public class_1496(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public boolean method_6727() { return tame; }

    public void stubSetTame(boolean tame) { this.tame = tame; }

    // Horses and donkeys of the stand-in.
    static final class Stub extends class_1496 {
        Stub(class_1299<?> type, class_1937 world) { super(type, world); }
    }
}
