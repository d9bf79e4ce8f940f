// Stand-in for the game class net.minecraft.class_2941 (tracked data handler): marks the value type of a tracked data key.
package net.minecraft;

public interface class_2941<T> {
}
