// Stand-in for the game class net.minecraft.class_4608 (overlay texture): the packed "no overlay" coordinates.
package net.minecraft;

public class class_4608 {
    public static final int field_21444 = 10 << 16; // u = 0, v = 10
}
