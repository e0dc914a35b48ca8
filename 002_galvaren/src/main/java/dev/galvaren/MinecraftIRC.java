/*
 * Fabric client entry point that loads host, channel and nick from minecraftirc.json, starts one
 * IrcClient and wires two inputs. Chat lines starting with '!' go to the IRC channel instead of
 * the game, and the /irc command tree connects, disconnects, reports status or changes settings.
 * Settings live in public static fields: the setters change them and save the file at once, but a
 * running IrcClient keeps the values it was built with until /irc connect replaces it. The port is
 * fixed at 6667 and is not saved.
 */
package dev.galvaren;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftIRC implements ClientModInitializer {

    public static final String MOD_ID = "minecraftirc";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final Gson GSON = new Gson();
    /**
     * Resolved once, when the class loads, inside Fabric's config directory.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir().resolve("minecraftirc.json");

    /**
     * These starting values are overwritten by loadConfig before the first client is built.
     */
    public static String ircHost = "irc.libera.chat";
    public static final int ircPort = 6667;
    public static String ircChannel = "#chat";
    public static String ircNick = "Player";

    /**
     * Replaced on each /irc connect; the chat hook and the commands always read the current
     * instance.
     */
    public static IrcClient IRC_CLIENT;

    @Override
    public void onInitializeClient() {
        // Load persisted config ONCE per client start
        loadConfig();

        IRC_CLIENT = new IrcClient(ircHost, ircPort, ircChannel, ircNick);
        IRC_CLIENT.connect();

        // Intercept chat that starts with '!' and send to IRC
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            // "!hello" sends "hello"; returning false cancels the normal send, so '!' lines never
            // reach the game server, even while not connected.
            if (message.startsWith("!")) {

                if (IRC_CLIENT == null || !IRC_CLIENT.isConnected()) {
                    sendIrcMessage("Not connected.");
                    return false;
                }

                // If the socket is open but 001 has not arrived, sendChannelMessage shows its own
                // notice and sends nothing.
                IRC_CLIENT.sendChannelMessage(message.substring(1));
                return false;
            }
            return true;
        });

        // IRC commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("irc")
                        .then(ClientCommandManager.literal("connect")
                                .executes(this::handleConnect))
                        .then(ClientCommandManager.literal("disconnect")
                                .executes(this::handleDisconnect))
                        .then(ClientCommandManager.literal("status")
                                .executes(this::handleStatus))
                        .then(ClientCommandManager.literal("host")
                                .then(ClientCommandManager.argument("host", StringArgumentType.word())
                                        .executes(this::handleSetHost)))
                        .then(ClientCommandManager.literal("channel")
                                .then(ClientCommandManager.argument("channel", StringArgumentType.word())
                                        .executes(this::handleSetChannel)))
                        .then(ClientCommandManager.literal("nick")
                                .then(ClientCommandManager.argument("nick", StringArgumentType.word())
                                        .executes(this::handleSetNick)))
                )
        );

        LOGGER.info("MinecraftIRC loaded!");
    }

    /**
     * A missing file, or one that Gson reads as null (for example an empty file), gets defaults
     * and is written out. Single null or blank fields fall back one by one without rewriting the
     * file. A read or parse error applies defaults without saving, so the bad file stays until a
     * setter saves.
     */
    private static void loadConfig() {
        if (!Files.exists(CONFIG_PATH)) {
            applyDefaultsFromSession();
            saveConfig();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            Config cfg = GSON.fromJson(reader, Config.class);
            if (cfg == null) {
                applyDefaultsFromSession();
                saveConfig();
                return;
            }

            if (cfg.host != null && !cfg.host.isEmpty()) {
                ircHost = cfg.host;
            } else {
                ircHost = "irc.libera.chat";
            }

            if (cfg.channel != null && !cfg.channel.isEmpty()) {
                // Host and nick are taken as they are, but the channel is trimmed and given a
                // leading '#'.
                ircChannel = normalizeChannel(cfg.channel);
            } else {
                // default “first use” channel
                ircChannel = normalizeChannel("chat");
            }

            if (cfg.nick != null && !cfg.nick.isEmpty()) {
                ircNick = cfg.nick;
            } else {
                ircNick = defaultNickFromSession();
            }

        } catch (IOException | JsonSyntaxException e) {
            LOGGER.warn("Failed to read MinecraftIRC config, using defaults", e);
            applyDefaultsFromSession();
        }
    }

    /**
     * Overwrites the whole file with all three current static values; failures are only logged and
     * the in-memory values stay in use.
     */
    private static void saveConfig() {
        Config cfg = new Config();
        cfg.host = ircHost;
        cfg.channel = ircChannel;
        cfg.nick = ircNick;

        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            GSON.toJson(cfg, writer);
        } catch (IOException e) {
            LOGGER.warn("Failed to save MinecraftIRC config", e);
        }
    }

    private static void applyDefaultsFromSession() {
        ircHost = "irc.libera.chat";
        ircChannel = normalizeChannel("chat");
        ircNick = defaultNickFromSession();
    }

    /**
     * Uses the method_1676() value of client.method_1548() when the client, that object and the
     * name are all present and the name is not empty; otherwise "Player".
     */
    private static String defaultNickFromSession() {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1548() != null) {
            String name = client.method_1548().method_1676();
            if (name != null && !name.isEmpty()) {
                return name;
            }
        }
        return "Player";
    }

    // /irc connect
    private int handleConnect(CommandContext<FabricClientCommandSource> ctx) {
        // The old client is closed first, also while it is still connecting. The new instance
        // always copies the current static settings.
        if (IRC_CLIENT != null) {
            // If the old client has not opened its socket yet, this only clears its running flag,
            // and its loop ends at its next check of that flag.
            IRC_CLIENT.disconnect();
        }
        // The port is always the constant 6667.
        IRC_CLIENT = new IrcClient(ircHost, ircPort, ircChannel, ircNick);
        sendCmdFeedback(ctx, "Connecting to " + ircHost + " " + ircChannel + " as " + ircNick + " (port " + ircPort + ")...");
        IRC_CLIENT.connect();
        return 1;
    }

    // /irc disconnect
    private int handleDisconnect(CommandContext<FabricClientCommandSource> ctx) {
        // Reports "Disconnected." only when a socket is open; otherwise nothing is called and only
        // the message is sent.
        if (IRC_CLIENT != null && IRC_CLIENT.isConnected()) {
            IRC_CLIENT.disconnect();
            sendCmdFeedback(ctx, "Disconnected.");
        } else {
            sendCmdFeedback(ctx, "Already disconnected.");
        }
        return 1;
    }

    // /irc status
    private int handleStatus(CommandContext<FabricClientCommandSource> ctx) {
        String state = (IRC_CLIENT != null && IRC_CLIENT.isConnected())
                ? "Connected"
                : "Not connected";
        sendCmdFeedback(ctx, state + ". Host=" + ircHost + " Channel=" + ircChannel + " Nick=" + ircNick + " Port=" + ircPort);
        return 1;
    }

    // /irc host <host>
    private int handleSetHost(CommandContext<FabricClientCommandSource> ctx) {
        // Saved at once but not applied to the live client.
        ircHost = StringArgumentType.getString(ctx, "host");
        saveConfig();
        sendCmdFeedback(ctx, "Host set to " + ircHost + ". Use /irc connect to apply.");
        return 1;
    }

    /**
     * " chat " becomes "#chat", "#dev" stays "#dev", and blank input gives "#chat".
     */
    private static String normalizeChannel(String raw) {
        raw = raw.trim();
        if (raw.isEmpty()) {
            return "#chat";
        }
        if (!raw.startsWith("#")) {
            raw = "#" + raw;
        }
        return raw;
    }

    // /irc channel <channel>
    private int handleSetChannel(CommandContext<FabricClientCommandSource> ctx) {
        String raw = StringArgumentType.getString(ctx, "channel");
        ircChannel = normalizeChannel(raw);
        saveConfig();
        sendCmdFeedback(ctx, "Channel set to " + ircChannel + ". Use /irc connect to apply.");
        return 1;
    }

    // /irc nick <nick>
    private int handleSetNick(CommandContext<FabricClientCommandSource> ctx) {
        // Stored as typed; the server may still reject it with 432 or 433 on the next connect.
        ircNick = StringArgumentType.getString(ctx, "nick");
        saveConfig();
        sendCmdFeedback(ctx, "Nick set to " + ircNick + ". Use /irc connect to apply.");
        return 1;
    }

    // Chat feedback for commands
    private void sendCmdFeedback(CommandContext<FabricClientCommandSource> ctx, String grayMessage) {
        // Sent through the command source directly, unlike sendIrcMessage, which posts through the
        // client executor.
        class_5250 prefix = class_2561.method_43470("[IRC] ").method_27692(class_124.field_1075);
        class_5250 msg = class_2561.method_43470(grayMessage).method_27692(class_124.field_1080);
        ctx.getSource().sendFeedback(prefix.method_10852(msg));
    }

    // Local chat message with the IRC prefix, posted on the render thread
    private void sendIrcMessage(String grayMessage) {

        // Used by the chat hook; does nothing when there is no client instance, or when field_1705
        // is null at the time the task runs.
        class_310 client = class_310.method_1551();
        if (client == null) return;
        
        client.execute(() -> {
            if (client.field_1705 != null) {
                class_5250 prefix = class_2561.method_43470("[IRC] ").method_27692(class_124.field_1075);
                class_5250 msg = class_2561.method_43470(grayMessage).method_27692(class_124.field_1080);

                client.field_1705.method_1743()
                        .method_1812(prefix.method_10852(msg));
            }
        });
    }

    // Gson config POJO
    private static class Config {
        /**
         * Gson maps the JSON keys host, channel and nick onto these fields by name; a key missing
         * from the file leaves its field null, and loadConfig replaces it with a default.
         */
        String host;
        String channel;
        String nick;
    }

}
