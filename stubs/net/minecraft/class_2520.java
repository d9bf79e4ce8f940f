// Stand-in for the game class net.minecraft.class_2520 (NBT element): any NBT tag, with its tag type id.
package net.minecraft;

import java.util.Optional;

public interface class_2520 {
    // The tag type id used in NBT files: 1 byte, 2 short, 3 int, ... 8 string, 9 list, 10 compound, ...
    byte stubType();

    // The text of a string tag; empty for every other tag.
    default Optional<String> method_68658() { return Optional.empty(); }

    default Optional<Number> stubNumber() { return Optional.empty(); }

    // The tags without a class of their own here: byte, short, long, float, double, string and the arrays.
    record StubTag(byte stubType, Object stubValue) implements class_2520 {
        @Override
        public Optional<String> method_68658() {
            return stubValue instanceof String s ? Optional.of(s) : Optional.empty();
        }

        @Override
        public Optional<Number> stubNumber() {
            return stubValue instanceof Number n ? Optional.of(n) : Optional.empty();
        }

        @Override
        public String toString() { return stubValue instanceof String s ? '"' + s + '"' : String.valueOf(stubValue); }
    }
}
