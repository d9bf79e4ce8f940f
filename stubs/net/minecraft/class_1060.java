// Stand-in for the game class net.minecraft.class_1060 (texture manager): textures registered by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, Object> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1043 texture) {
        // Overwrites without closing the old texture, which the game does close.
        textures.put(id, texture);
    }

    public void method_65876(class_2960 id, class_1049 texture) {
        textures.put(id, texture);
    }

    public void method_4615(class_2960 id) {
        textures.remove(id);
    }

    public Object stubGet(class_2960 id) {
        return textures.get(id);
    }
}
