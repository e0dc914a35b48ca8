package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * Stand-in for the client's network handler. There is no game server: chat that Fabric's
 * ALLOW_CHAT event lets through comes back in the chat as the server would echo it.
 */
public class class_634 {
    public void method_45729(String text) {
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(text)) return;
        class_310 client = class_310.method_1551();
        client.field_1705.method_1743().method_1812(
                class_2561.method_43470("<" + client.method_1548().method_1676() + "> " + text));
    }
}
