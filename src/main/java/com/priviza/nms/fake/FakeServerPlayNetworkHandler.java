package com.priviza.nms.fake;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8792;
import net.minecraft.class_9812;
import net.minecraft.server.MinecraftServer;

/**
 * Minimal ServerPlayNetworkHandler bound to a FakeClientConnection.
 * All packet-sending paths are no-ops since the fake player has no real network.
 */
public final class FakeServerPlayNetworkHandler extends class_3244 {

    /**
     * Kept with its concrete type, so despawn can reach closeChannel without a cast.
     */
    private final FakeClientConnection fakeConnection;

    public FakeServerPlayNetworkHandler(
            MinecraftServer server,
            FakeClientConnection connection,
            class_3222 player,
            class_8792 clientData
    ) {
        // The superclass receives the same connection instance stored below.
        super(server, connection, player, clientData);
        this.fakeConnection = connection;
    }

    /** Expose the underlying FakeClientConnection for channel cleanup on despawn. */
    public FakeClientConnection getFakeConnection() {
        return fakeConnection;
    }

    /**
     * Overridden as a no-op, so this handler does none of its own per-call work.
     */
    public void method_18784() {
        // No-op — there's no real client
    }

    /* =========================================================
     * Outbound packets — swallowed
     * ========================================================= */

    public void method_14364(class_2596<?> packet) {
        // no-op
    }

    /**
     * Discarded without sending, so any listener passed in is never notified.
     */
    public void method_52391(class_2596<?> packet, ChannelFutureListener listener) {
        // no-op
    }

    /* =========================================================
     * Connection lifecycle
     * ========================================================= */

    public void method_52396(class_2561 reason) {
        // Intercept disconnect requests — fake players never disconnect
    }

    public void method_60673(class_9812 netState) {
        // no-op
    }
}
