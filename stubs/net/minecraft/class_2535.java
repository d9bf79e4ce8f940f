// Stand-in for the game class net.minecraft.class_2535 (a network connection over a netty channel): keeps the channel and the packets sent and received; implements the mod's accessor itself since no mixin is woven.
package net.minecraft;

import com.priviza.mixin.ClientConnectionAccessor;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.local.LocalChannel;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_2535 implements ClientConnectionAccessor {
    private final class_2598 side;
    private Channel field_11651;
    private class_9812 disconnectInfo;
    public final List<class_2596<?>> stubSent = new ArrayList<>();
    public final List<class_2596<?>> stubReceived = new ArrayList<>();

    public class_2535(class_2598 side) {
        this.side = side;
    }

    @Override
    public void setChannel(Channel channel) {
        this.field_11651 = channel;
    }

    @Override
    public Channel getChannel() {
        return field_11651;
    }

    public void method_10743(class_2596<?> packet) {
        method_52906(packet, null, true);
    }

    public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
        method_52906(packet, listener, true);
    }

    /**
     * Unlike the game's connection, this stub never encodes the packet or writes it to the
     * channel; it only records it in stubSent. A listener runs on an already succeeded future, so
     * it fires even though nothing was written, and it never runs without a channel.
     */
    public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) {
        stubSent.add(packet);
        if (listener != null && field_11651 != null) {
            field_11651.newSucceededFuture().addListener(listener);
        }
        if (flush) method_52915();
    }

    /** Runs the task with this connection. */
    public void method_52905(Consumer<class_2535> task) {
        // Runs at once on the caller's thread, where the game's connection runs the task on the
        // channel's event loop.
        task.accept(this);
    }

    public void method_52915() {
        if (field_11651 != null && field_11651.isOpen()) field_11651.flush();
    }

    public void method_10754() {
        method_52915();
    }

    public boolean method_10758() {
        return field_11651 != null && field_11651.isOpen();
    }

    public boolean method_10772() {
        return field_11651 instanceof LocalChannel;
    }

    public boolean method_10771() {
        return field_11651 == null;
    }

    public boolean method_10756() {
        return disconnectInfo == null;
    }

    public SocketAddress method_10755() {
        return field_11651 == null ? null : field_11651.remoteAddress();
    }

    public void method_10747(class_2561 reason) {
        method_60924(new class_9812(reason));
    }

    public void method_60924(class_9812 info) {
        disconnectInfo = info;
        if (field_11651 != null && field_11651.isOpen()) field_11651.close();
    }

    public void method_10768() {
        if (disconnectInfo == null) disconnectInfo = new class_9812(class_2561.method_30163("Disconnected"));
    }

    /** A packet read from the channel. */
    public void method_10770(ChannelHandlerContext context, class_2596<?> packet) {
        // Only recorded; the game's connection hands the packet to its packet listener instead.
        stubReceived.add(packet);
    }

    public class_2598 stubSide() {
        return side;
    }

    public class_9812 stubDisconnectInfo() {
        return disconnectInfo;
    }
}
