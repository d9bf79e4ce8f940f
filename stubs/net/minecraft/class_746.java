// Stand-in for the game class net.minecraft.class_746 (client player): the local player; its messages go to the client's chat.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    public class_634 field_3944; // network handler

    public class_746(class_638 world, GameProfile profile, class_1661 sharedInventoryOrNull) {
        super(world, profile, sharedInventoryOrNull);
        class_310 client = class_310.method_1551();
        // Takes the network handler from the running client, and null without one; the game's
        // constructor is given the handler directly.
        this.field_3944 = client != null ? client.method_1562() : null;
    }

    @Override
    public void method_7353(class_2561 text, boolean overlay) {
        class_310 client = class_310.method_1551();
        if (client != null) client.stubChat(text, overlay);
    }

    // May use operator commands: true in single player, where the player runs the integrated server, and for an
    // operator of a remote server.
    public boolean method_68878() {
        class_310 client = class_310.method_1551();
        if (client == null) return false;
        return client.method_1576() != null
                || client.method_1562() != null && client.method_1562().stubServer().stubOps.contains(method_5667());
    }
}
