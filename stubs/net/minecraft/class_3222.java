// Stand-in for the game class net.minecraft.class_3222 (server player): the player as the server sees it, with game mode and network handler.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public class_3244 field_13987; // network handler
    public final class_1723 field_7498 = new class_1723(this);
    private final MinecraftServer server;
    private final class_8791 clientOptions;
    private class_1934 gameMode = class_1934.field_9215;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile, class_8791 clientOptions) {
        super(world, profile, null);
        this.server = server;
        this.clientOptions = clientOptions;
    }

    public class_3218 method_51469() { return (class_3218) world; }

    public class_1934 stubGameMode() { return gameMode; }

    // Switches game mode and sets the abilities that go with it; false when already in that mode.
    public boolean method_7336(class_1934 mode) {
        if (mode == gameMode) return false;
        // Only the mode and abilities change; the game also sends the new mode to the client and
        // makes a spectator stop riding.
        gameMode = mode;
        class_1656 a = method_31549();
        boolean creative = mode == class_1934.stubCreative, spectator = mode == class_1934.stubSpectator;
        a.creative = creative;
        a.invulnerable = creative || spectator;
        a.field_7480 = creative || spectator;
        a.field_7479 = spectator || (creative && a.field_7479);
        return true;
    }

    // Sends the abilities to the client; the twins already share them.
    public void method_7355() {
    }
}
