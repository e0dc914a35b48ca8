/*
 * Reads --username and --gameDir pairs, builds the client, loads each mod's mixins and client
 * entrypoints from its fabric.mod.json, fires command registration once, then queues each
 * standard-input line onto the client thread as Enter in chat.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_408;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_746;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Stand-in for the Fabric launcher and loader on a console game client. It starts the client, finds
 * each mod by its fabric.mod.json on the class path, applies the mod's mixins to the chat screen,
 * starts its client entrypoints and fires client command registration once. Then each line on
 * standard input is typed into the chat box, and the chat is printed on standard output.
 * Options: --username (default Player), --gameDir (default the current folder).
 */
public final class Launcher implements FabricLoader {
    public static final Launcher INSTANCE = new Launcher();

    private Path gameDir = Path.of("");

    private Launcher() {
    }

    @Override
    public Path getConfigDir() {
        Path configDir = gameDir.resolve("config");
        try {
            return Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) username = args[i + 1];
            if (args[i].equals("--gameDir")) INSTANCE.gameDir = Path.of(args[i + 1]);
        }
        class_310 client = new class_310(new class_320(username));
        client.field_1724 = new class_746(new class_634());

        for (URL modJson : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod = read(modJson);
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                applyMixins(read(ClassLoader.getSystemResource(config.getAsString())));
            }
            // Only the "client" entrypoints are started; Fabric Loader also runs "main"
            // entrypoints, which this stub never reads.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                        .onInitializeClient();
            }
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandManager.setActiveDispatcher(dispatcher);
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());

        class_408 chatScreen = new class_408();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String typed = line;
            client.execute(() -> chatScreen.method_44056(typed, true));
        }
        client.execute(() -> System.exit(0));
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Each mixin class of the config's client list is an abstract class: a plain subclass of it is
     * defined and created, and its handlers injected at the HEAD of method_44056 are handed to the
     * chat screen.
     */
    private static void applyMixins(JsonObject config) throws Exception {
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup());
            Object instance = lookup.defineClass(concreteSubclass(mixin)).getConstructor().newInstance();
            for (Method method : mixin.getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Mixin rewrites the target class and honours every injector and injection point;
                // this stub keeps only @Inject handlers at HEAD of method_44056 and ignores every
                // other annotation in the mixin.
                if (inject != null && Arrays.asList(inject.method()).contains("method_44056")
                        && Arrays.stream(inject.at()).map(At::value).anyMatch("HEAD"::equals)) {
                    class_408.HEAD_INJECTIONS.add(lookup.unreflect(method).bindTo(instance));
                }
            }
        }
    }

    private static byte[] concreteSubclass(Class<?> parent) {
        String parentName = Type.getInternalName(parent);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, parentName + "$Applied", null, parentName, null);
        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, parentName, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }
}
