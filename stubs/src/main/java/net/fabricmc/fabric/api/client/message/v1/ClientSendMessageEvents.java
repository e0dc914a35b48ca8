package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Stand-in for Fabric API's client chat events: CHAT fires for each chat message the player sends.
 */
public final class ClientSendMessageEvents {
    public static final Event<Chat> CHAT = new Event<>(listeners -> message ->
            listeners.forEach(listener -> listener.onSendChatMessage(message)));

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface Chat {
        void onSendChatMessage(String message);
    }
}
