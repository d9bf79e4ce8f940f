// Stand-in for the game class net.minecraft.class_1656 (player abilities): flying now, may fly, creative building, invulnerable.
package net.minecraft;

public class class_1656 {
    public boolean field_7479; // flying
    public boolean field_7480; // may fly
    boolean creative;
    boolean invulnerable;
}
