// Stand-in for the game class net.minecraft.class_2818 (world chunk): the 16x16 column at a chunk position of a world.
package net.minecraft;

public class class_2818 {
    public final class_1937 stubWorld;
    public final int stubX, stubZ;

    public class_2818(class_1937 world, int chunkX, int chunkZ) {
        this.stubWorld = world;
        this.stubX = chunkX;
        this.stubZ = chunkZ;
    }
}
