// Stand-in for the Fabric API's ClientSendMessageEvents: the host fires CHAT for each chat line the player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> message -> {
        for (Chat listener : listeners) listener.onSendChatMessage(message);
    });

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }
}
