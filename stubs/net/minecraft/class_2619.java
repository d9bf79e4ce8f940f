// Stand-in for the game class net.minecraft.class_2619 (jukebox block entity): one slot holding the disc being played.
package net.minecraft;

public class class_2619 extends class_2586.StubContainer {
    public class_2619(class_2338 pos) {
        super(pos, 1);
    }
}
