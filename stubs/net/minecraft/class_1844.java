// Stand-in for the game class net.minecraft.class_1844 (potion contents component): the status effects a potion gives.
package net.minecraft;

import java.util.List;

public record class_1844(List<class_1293> stubEffects) {
    public Iterable<class_1293> method_57397() { return stubEffects; }
}
