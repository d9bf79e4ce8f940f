// Stand-in for the game class net.minecraft.class_2497 (NBT int): a tag holding one int.
package net.minecraft;

import java.util.Optional;

/**
 * An NBT int tag holding one value, with type id 3 and value-based equality.
 */
public final class class_2497 implements class_2520 {
    private final int value;

    public class_2497(int value) { this.value = value; }

    public int method_10701() { return value; }

    @Override
    public byte stubType() { return 3; }

    @Override
    public Optional<Number> stubNumber() { return Optional.of(value); }

    @Override
    public boolean equals(Object o) { return o instanceof class_2497 t && t.value == value; }

    @Override
    public int hashCode() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
