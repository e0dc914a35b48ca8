package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/**
 * Stand-in for the source of a client command: feedback goes to the chat.
 */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);
}
