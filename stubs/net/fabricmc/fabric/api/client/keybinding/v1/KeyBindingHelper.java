// Stand-in for the Fabric API's KeyBindingHelper: registering a key binding hands it back to the caller.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        // Nothing is recorded here, unlike Fabric.
        return binding;
    }
}
