package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Stand-in for Fabric API's client chat events: ALLOW_CHAT fires for each chat message the player
 * sends, and a listener that returns false keeps it from being sent.
 */
public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message ->
            listeners.stream().allMatch(listener -> listener.allowSendChatMessage(message)));

    private ClientSendMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }
}
