package com.priviza.nms.fake;

import com.priviza.mixin.ClientConnectionAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.function.Consumer;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_9812;

/**
 * Minimal ClientConnection that silently discards all outbound packets.
 * Backed by an EmbeddedChannel so code that reads the connection's channel
 * finds a non-null one.
 */
public final class FakeClientConnection extends class_2535 {

    /**
     * Returned by method_10755, so callers asking for the remote address get a non-null loopback
     * value.
     */
    private static final SocketAddress DUMMY_ADDRESS = new InetSocketAddress("127.0.0.1", 0);

    public FakeClientConnection() {
        super(class_2598.field_11941);
        // Give the connection a non-null channel
        ((ClientConnectionAccessor)(Object)this).setChannel(new EmbeddedChannel());
    }

    // ====================================================================
    // OUTBOUND — completely stripped (no packets go anywhere)
    // ====================================================================

    public void method_10743(class_2596<?> packet) {
        // No-op — server tries to send packet, we eat it
    }

    public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
        // No-op — server tries to send packet, we eat it
    }

    public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) {
        // No-op — server tries to send packet, we eat it
    }

    public void method_52905(Consumer<class_2535> callback) {
        // No-op
    }

    public void method_52915() {
        // No-op
    }

    // ====================================================================
    // LIFECYCLE — no-ops
    // ====================================================================

    public void method_10754() {
        // No-op
    }

    public boolean method_10758() {
        return true;
    }

    public boolean method_10772() {
        return false;
    }

    public boolean method_10771() {
        return false;
    }

    public boolean method_10756() {
        return true;
    }

    public SocketAddress method_10755() {
        return DUMMY_ADDRESS;
    }

    public void method_10747(class_2561 reason) {
        // No-op — there is no real connection to close
    }

    public void method_60924(class_9812 netState) {
        // No-op
    }

    public void method_10768() {
        // No-op
    }

    public void closeChannel() {
        // Close the embedded channel to prevent resource leak
        try {
            Channel ch = ((ClientConnectionAccessor)(Object)this).getChannel();
            // Only an open channel is closed, so a second call does nothing. Any failure is
            // swallowed so despawn can still complete its future.
            if (ch != null && ch.isOpen()) ch.close();
        } catch (Throwable ignored) {}
    }

    // ====================================================================
    // Inner handler: redirect incoming packets to super
    // ====================================================================

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void channelRead0(ChannelHandlerContext context, Object packet) throws Exception {
        // Raw cast: every inbound object is passed to the superclass as a packet without a type
        // check.
        super.method_10770(context, (class_2596) packet);
    }
}
