// Stand-in for the game class net.minecraft.class_1935 (item-like): anything that stands for an item, blocks and items alike.
package net.minecraft;

public interface class_1935 {
    class_1792 method_8389();
}
