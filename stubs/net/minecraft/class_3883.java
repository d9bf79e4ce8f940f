// Stand-in for the game class net.minecraft.class_3883 (feature renderer context): gives feature layers the current model.
package net.minecraft;

public interface class_3883<S, M extends class_583<S>> {
    M stubModel();
}
