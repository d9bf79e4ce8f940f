// Stand-in for the game class net.minecraft.class_1923 (chunk position): packs chunk x, z into one long key.
package net.minecraft;

public class class_1923 {
    public static long method_8331(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}
