package com.priviza.mixin;

import io.netty.channel.Channel;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the private {@code channel} field on ClientConnection.
 * Used to inject an EmbeddedChannel for fake players.
 */
@Mixin(class_2535.class)
public interface ClientConnectionAccessor {
    /**
     * Both accessors name the same field, so the channel set here is the one read back later.
     */
    @Accessor("field_11651")
    void setChannel(Channel channel);

    @Accessor("field_11651")
    Channel getChannel();
}
