// Stand-in for the game class net.minecraft.class_3195 (structure): only a type argument of structure tag keys here.
package net.minecraft;

public abstract class class_3195 {
}
