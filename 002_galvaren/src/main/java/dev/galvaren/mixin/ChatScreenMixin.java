/*
 * Runs at the start of class_408's method_44056 and takes over any text that, trimmed, starts with
 * "!": the remainder goes to MinecraftIRC.IRC_CLIENT when it reports a connection, and a coloured
 * [IRC] line appears locally, echoing the text under MinecraftIRC.ircNick or reporting "Not
 * connected."
 */
package dev.galvaren.mixin;

import dev.galvaren.MinecraftIRC;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_408.class)
public abstract class ChatScreenMixin {

    @Inject(method = "method_44056", at = @At("HEAD"), cancellable = true)
    private void minecraftirc$interceptIrcMessages(String chatText, boolean addToHistory, CallbackInfo ci) {
        if (chatText == null) return;

        String trimmed = chatText.trim();
        // Other text returns without cancelling, so the target method runs as usual; leading
        // spaces are ignored, so "  !hi" still counts.
        if (!trimmed.startsWith("!")) return;

        // Drops just the "!", so "!hello" becomes "hello" and a lone "!" becomes empty.
        String ircMessage = trimmed.substring(1);

        class_310 client = class_310.method_1551();

        if (MinecraftIRC.IRC_CLIENT != null && MinecraftIRC.IRC_CLIENT.isConnected()) {
            // An empty body is not sent but is still echoed and cancelled.
            if (!ircMessage.isEmpty()) {
                MinecraftIRC.IRC_CLIENT.sendChannelMessage(ircMessage);
            }
            if (client != null && client.field_1705 != null) {
                class_5250 prefix = class_2561.method_43470("[IRC] ").method_27692(class_124.field_1075);
                class_5250 nick = class_2561.method_43470("<" + MinecraftIRC.ircNick + "> ").method_27692(class_124.field_1068);
                class_5250 body = class_2561.method_43470(ircMessage).method_27692(class_124.field_1080);

                client.field_1705.method_1743().method_1812(prefix.method_10852(nick).method_10852(body));
            }
        } else if (client != null && client.field_1705 != null) {
            // Reached when there is no client or it reports no connection; the input is cancelled
            // here too.
            class_5250 prefix = class_2561.method_43470("[IRC] ").method_27692(class_124.field_1075);
            class_5250 body = class_2561.method_43470("Not connected.").method_27692(class_124.field_1080);
            client.field_1705.method_1743().method_1812(prefix.method_10852(body));
        }

        // Cancel so it doesn't go to the server as normal chat
        ci.cancel();
    }
}
