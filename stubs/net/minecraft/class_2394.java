// Stand-in for the game class net.minecraft.class_2394 (particle effect): a particle; its toString is its name, which is all the stand-in records of a spawn.
package net.minecraft;

/**
 * This stub declares no methods, unlike the game's interface, which gives each effect its particle
 * type.
 */
public interface class_2394 {
}
