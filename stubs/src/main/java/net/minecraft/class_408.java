package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.invoke.MethodHandle;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for the chat screen; method_44056 is Enter in the chat box. The HEAD injections that the
 * launcher takes from the mixins run first, and the first one that cancels ends the call. Then a
 * line starting with "/" runs as a client command, and any other line is sent as chat.
 */
public class class_408 {
    public static final List<MethodHandle> HEAD_INJECTIONS = new ArrayList<>();

    public void method_44056(String text, boolean addToHistory) {
        CallbackInfo ci = new CallbackInfo("method_44056", true);
        for (MethodHandle injection : HEAD_INJECTIONS) {
            try {
                injection.invoke(text, addToHistory, ci);
            } catch (Throwable t) {
                throw new IllegalStateException("Injection into method_44056 failed", t);
            }
            if (ci.isCancelled()) return;
        }
        if (text.isBlank()) return;

        class_310 client = class_310.method_1551();
        class_338 chat = client.field_1705.method_1743();
        if (text.startsWith("/")) {
            try {
                ClientCommandManager.getActiveDispatcher().execute(text.substring(1), chat::method_1812);
            } catch (CommandSyntaxException e) {
                chat.method_1812(class_2561.method_43470(e.getMessage()));
            }
        } else {
            client.field_1724.field_3944.method_45729(text);
        }
    }
}
