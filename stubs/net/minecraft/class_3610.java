// Stand-in for the game class net.minecraft.class_3610 (fluid state): no fluid, or a still (source) water or lava.
package net.minecraft;

public class class_3610 {
    public static final class_3610 stubEmpty = new class_3610("empty");
    public static final class_3610 stubWater = new class_3610("water");
    public static final class_3610 stubLava = new class_3610("lava");

    private final String fluid;

    private class_3610(String fluid) { this.fluid = fluid; }

    public boolean method_15769() { return this == stubEmpty; }

    // The stand-in world only holds source blocks, so every fluid is still.
    public boolean method_15771() { return this != stubEmpty; }

    @Override
    public String toString() { return fluid; }
}
