/*
 * Hooks the start of method_44056 on class_408 to route each submitted chat line to the bridge
 * client, to the server as ordinary chat, or on to the original method untouched. Null, blank and
 * '/'-prefixed lines always pass through unchanged. Otherwise PlutoBridge.bridgeChatDefault and a
 * leading '!' choose the route, and every case this code handles cancels the original call so the
 * text is never sent twice.
 */
package dev.galvaren.mixin;

import dev.galvaren.PlutoBridge;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Intercept chat input prefixed with '!', and all chat input when defaultBridge is enabled
@Mixin(class_408.class)
public abstract class ChatScreenMixin {

    @Inject(method = "method_44056", at = @At("HEAD"), cancellable = true)
    private void bridge$interceptBridgeMessages(final String chatText, final boolean addToHistory, final CallbackInfo ci) {
        if (chatText == null) return;
        final String trimmed = chatText.trim();
        if (trimmed.isEmpty()) return;

        // Do not intercept commands (starting with '/') to allow other features.
        if (trimmed.startsWith("/")) return;

        final boolean bangPrefixed = trimmed.startsWith("!");
        final boolean defaultBridge = PlutoBridge.bridgeChatDefault;
        final boolean shouldIntercept = defaultBridge || bangPrefixed;
        if (!shouldIntercept) return;

        final class_310 mc = class_310.method_1551();
        // Without a player object the send paths below cannot run, so the line is left to the
        // original method.
        if (mc == null || mc.field_1724 == null) return;

        final boolean connected = PlutoBridge.BRIDGE_CLIENT != null && PlutoBridge.BRIDGE_CLIENT.isConnected();
        if (!connected) {
            // If not connected and we're trying to route to bridge, cancel and notify; otherwise allow normal send
            if (!defaultBridge || !bangPrefixed) {
                if (mc.field_1705 != null) {
                    class_5250 prefix = class_2561.method_43470("[Bridge] ").method_27692(class_124.field_1075);
                    class_5250 msg = class_2561.method_43470("Not connected. Use /bridge connect first.").method_27692(class_124.field_1080);
                    mc.field_1705.method_1743().method_1812(prefix.method_10852(msg));
                }
                ci.cancel();
                return;
            }
        }

        // If defaultBridge is on and message starts with '!', send as normal chat
        if (defaultBridge && bangPrefixed) {
            // Only the first '!' is removed, and after trimming, so "!hi" becomes "hi", while a
            // lone "!" leaves nothing and is cancelled without sending.
            final String normalMessage = trimmed.substring(1);
            if (!normalMessage.isEmpty()) {
                mc.field_1724.field_3944.method_45729(normalMessage);
            }
            ci.cancel();
            return;
        }

        // Otherwise, route to bridge. Strip '!' prefix if defaultBridge is off
        final String messageToSend = defaultBridge ? trimmed : trimmed.substring(1);
        // Counts code points rather than chars, so a character stored as a surrogate pair (two
        // chars) counts once toward the limit.
        final int codePoints = messageToSend.codePointCount(0, messageToSend.length());
        if (codePoints > PlutoBridge.MAX_MESSAGE_LEN) {
            if (mc.field_1705 != null) {
                class_5250 prefix = class_2561.method_43470("[Bridge] ").method_27692(class_124.field_1075);
                class_5250 msg = class_2561.method_43470("Message too long (max " + PlutoBridge.MAX_MESSAGE_LEN + " characters).").method_27692(class_124.field_1080);
                mc.field_1705.method_1743().method_1812(prefix.method_10852(msg));
            }
            ci.cancel();
            return;
        }

        // With bridge-by-default off, a lone "!" leaves an empty string, which is swallowed rather
        // than sent.
        if (!messageToSend.isEmpty()) {
            PlutoBridge.BRIDGE_CLIENT.sendChatMessage(messageToSend);
        }
        ci.cancel();
    }
}
