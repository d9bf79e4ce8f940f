// Stand-in for the game class net.minecraft.class_163 (advancement tree): the mod only checks that one exists.
package net.minecraft;

public class class_163 {
}
