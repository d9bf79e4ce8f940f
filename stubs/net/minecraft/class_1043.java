// Stand-in for the game class net.minecraft.class_1043 (dynamic texture): a named texture made from a decoded image.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 {
    private final Supplier<String> name;
    private final class_1011 image;

    public class_1043(Supplier<String> name, class_1011 image) {
        // Unlike the game, nothing goes to the GPU.
        this.name = name;
        this.image = image;
    }

    @Override
    public String toString() {
        return name.get() + " (" + image + ")";
    }
}
