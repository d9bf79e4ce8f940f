// Stand-in for the game class net.minecraft.class_161 (advancement): only its optional display is used.
package net.minecraft;

import java.util.Optional;

public record class_161(Optional<class_185> comp_1913) {
}
