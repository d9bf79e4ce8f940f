// Stand-in for the game class net.minecraft.class_2596 (a network packet for listener type T): a marker interface for the stub packets.
package net.minecraft;

public interface class_2596<T> {
}
