/*
 * Client-side entry point that loads bridge settings from bridge.json in the config directory,
 * auto-connects a BridgeClient when a token is stored, and registers the /bridge command tree.
 * Host, token, nick and chat mode live in public static fields that the command handlers change.
 * The setters write host, token and nick back to the file at once, but a new host or token only
 * takes effect when /bridge connect replaces BRIDGE_CLIENT with a fresh client built from the
 * current fields.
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
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlutoBridge implements ClientModInitializer {
	public static final String MOD_ID = "PlutoBridge";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final Gson GSON = new Gson();
	/**
	 * Resolved once when the class loads, from the loader's config directory.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("bridge.json");

	// Maximum allowed nick length (inclusive)
	public static final int MAX_NICK_LEN = 15;
	// Maximum allowed message length
	public static final int MAX_MESSAGE_LEN = 400;

	public static String bridgeHost = "bridge.example";
	public static String bridgeToken = "";
	/**
	 * Null until loadConfig fills it from the file or the session.
	 */
	public static String bridgeNick;

	/**
	 * Stays null when no token was stored at startup and no connect command has run yet.
	 */
	public static BridgeClient BRIDGE_CLIENT;

	public static boolean bridgeChatDefault = false; // false = normal MC chat, true = bridge

	@Override
	public void onInitializeClient() {
		// Must run before the token check so the stored token decides whether to auto-connect.
		loadConfig();

		if (bridgeToken != null && !bridgeToken.isEmpty()) {
			BRIDGE_CLIENT = new BridgeClient(bridgeHost, bridgeToken, bridgeNick);
			BRIDGE_CLIENT.connect();
		}

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			dispatcher.register(
					ClientCommandManager.literal("bridge")
							.then(
									ClientCommandManager.literal("connect").executes(this::handleConnect))
							.then(
									ClientCommandManager.literal("disconnect").executes(this::handleDisconnect))
							.then(
									ClientCommandManager.literal("status").executes(this::handleStatus))
							.then(
									ClientCommandManager.literal("host").then(
											ClientCommandManager.argument("host", StringArgumentType.word())
                                                            .executes(this::handleSetHost)))
							.then(
									ClientCommandManager.literal("token").then(
											ClientCommandManager.argument("token", StringArgumentType.word())
                                                            .executes(this::handleSetToken)))
							.then(
									ClientCommandManager.literal("nick").then(
											ClientCommandManager.argument("nick", StringArgumentType.word())
                                                            .executes(this::handleSetNick)))
							.then(
									ClientCommandManager.literal("toggle").executes(this::handleToggle))
			);
		});

		LOGGER.info("Bridge client loaded!");
	}

	private static void loadConfig() {
		// On first run the session defaults are written out at once, creating the file.
		if (!Files.exists(CONFIG_PATH)) {
			applyDefaultsFromSession();
			saveConfig();
			return;
		}

		try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
			// Gson returns null for an empty file, which is handled like a missing one.
			Config cfg = GSON.fromJson(reader, Config.class);
			if (cfg == null) {
				applyDefaultsFromSession();
				saveConfig();
				return;
			}
			// Each field falls back on its own, with empty strings treated as missing:
			// {"host":"h"} gives host "h", token "" and the session nick.
			if (cfg.host != null && !cfg.host.isEmpty()) {
				bridgeHost = cfg.host;
			} else {
				bridgeHost = "bridge.example";
			}
			if (cfg.token != null && !cfg.token.isEmpty()) {
				bridgeToken = cfg.token;
			} else {
				bridgeToken = "";
			}
			if (cfg.nick != null && !cfg.nick.isEmpty()) {
				bridgeNick = cfg.nick;
			} else {
				bridgeNick = defaultNickFromSession();
			}
		} catch (IOException | JsonSyntaxException e) {
			// Defaults are applied but not saved here, so the unreadable file stays until a setter
			// overwrites it.
			LOGGER.warn("Failed to read bridge config, using defaults", e);
			applyDefaultsFromSession();
		}
	}

	private static void saveConfig() {
		// Only host, token and nick are stored; bridgeChatDefault is not saved and resets to false
		// on restart.
		Config cfg = new Config();
		cfg.host = bridgeHost;
		cfg.token = bridgeToken;
		cfg.nick = bridgeNick;
		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
			GSON.toJson(cfg, writer);
		} catch (IOException e) {
			// A write failure is only logged; the in-memory values still hold.
			LOGGER.warn("Failed to save bridge config", e);
		}
	}

	private static void applyDefaultsFromSession() {
		bridgeHost = "bridge.example";
		bridgeToken = "";
		bridgeNick = defaultNickFromSession();
	}

	private static String defaultNickFromSession() {
		class_310 client = class_310.method_1551();
		// Takes the name from method_1548().method_1676(), falling back to "Player" if either call
		// returns null or the name is empty.
		if (client != null && client.method_1548() != null) {
			String name = client.method_1548().method_1676();
			if (name != null && !name.isEmpty()) return name;
		}
		return "Player";
	}

	private int handleConnect(CommandContext<FabricClientCommandSource> ctx) {
		// Every branch returns 1, so problems are reported only through feedback text.
		if (bridgeToken == null || bridgeToken.isEmpty()) {
			sendCmdFeedback(ctx, "Token is empty. Set it with /bridge token <token> first.");
			return 1;
		}
		if (BRIDGE_CLIENT != null && BRIDGE_CLIENT.isConnected()) {
			sendCmdFeedback(ctx, "Already connected.");
			return 1;
		}
		// A client that is not connected may still be mid-handshake; disconnect() clears its
		// running flag so its pending callback closes the socket instead of signing in.
		if (BRIDGE_CLIENT != null) {
			BRIDGE_CLIENT.disconnect();
		}
		BRIDGE_CLIENT = new BridgeClient(bridgeHost, bridgeToken, bridgeNick);
		sendCmdFeedback(ctx, "Connecting to " + bridgeHost + " as " + bridgeNick + "...");
		BRIDGE_CLIENT.connect();
		return 1;
	}

	private int handleDisconnect(CommandContext<FabricClientCommandSource> ctx) {
		// isConnected() stays false until onOpen, so a client still in the handshake is reported
		// as already disconnected and left as it is.
		if (BRIDGE_CLIENT == null || !BRIDGE_CLIENT.isConnected()) {
			sendCmdFeedback(ctx, "Already disconnected.");
			return 1;
		}
		BRIDGE_CLIENT.disconnect();
		sendCmdFeedback(ctx, "Disconnected.");
		return 1;
	}

	private int handleStatus(CommandContext<FabricClientCommandSource> ctx) {
		String state = (BRIDGE_CLIENT != null && BRIDGE_CLIENT.isConnected()) ? "Connected" : "Not connected";
		// Host and Nick shown are the configured values, which differ from the live client's until
		// the next connect.
		sendCmdFeedback(ctx, state + ". Host=" + bridgeHost + " Nick=" + bridgeNick + " Mode=" + (bridgeChatDefault ? "BRIDGE" : "CHAT"));
		return 1;
	}

	private int handleToggle(CommandContext<FabricClientCommandSource> ctx) {
		// The mode lives only in memory and is not written to the config.
		bridgeChatDefault = !bridgeChatDefault;
		if (bridgeChatDefault) {
			sendCmdFeedback(ctx, "Bridge mode ON. Messages go to the bridge by default; prefix with ! to send to normal chat.");
		} else {
			sendCmdFeedback(ctx, "Bridge mode OFF. Messages go to normal chat by default; prefix with ! to send to the bridge.");
		}
		return 1;
	}

	private int handleSetHost(CommandContext<FabricClientCommandSource> ctx) {
		// word() accepts only letters, digits and _ - . +, so a scheme, port or path cannot be
		// typed and connect() treats the value as a bare host.
		bridgeHost = StringArgumentType.getString(ctx, "host");
		saveConfig();
		sendCmdFeedback(ctx, "Host set to " + bridgeHost + ". Use /bridge connect to apply.");
		return 1;
	}

	private int handleSetToken(CommandContext<FabricClientCommandSource> ctx) {
		// Stored and saved without any check; the same word() character limits apply.
		bridgeToken = StringArgumentType.getString(ctx, "token");
		saveConfig();
		sendCmdFeedback(ctx, "Token set. Use /bridge connect to apply.");
		return 1;
	}

	private int handleSetNick(CommandContext<FabricClientCommandSource> ctx) {
		String newNick = StringArgumentType.getString(ctx, "nick");
		int nickLength = newNick.codePointCount(0, newNick.length());
		if (nickLength > MAX_NICK_LEN) {
			sendCmdFeedback(ctx, "Nick too long (max " + MAX_NICK_LEN + " characters).");
			return 1;
		}
		bridgeNick = newNick;
		saveConfig();
		// A live session gets a nick frame at once; otherwise the next connect sends the nick in
		// its auth message.
		if (BRIDGE_CLIENT != null && BRIDGE_CLIENT.isConnected()) {
			BRIDGE_CLIENT.updateNick(bridgeNick);
			sendCmdFeedback(ctx, "Nick set to " + newNick + " (updated live).");
		} else {
			sendCmdFeedback(ctx, "Nick set to " + newNick + ". Use /bridge connect to apply.");
		}
		return 1;
	}

	/**
	 * Styled like BridgeClient's notices but sent through the command source's sendFeedback.
	 */
	private void sendCmdFeedback(CommandContext<FabricClientCommandSource> ctx, String grayMessage) {
		class_5250 prefix = class_2561.method_43470("[Bridge] ")
				.method_27692(class_124.field_1075);
		class_5250 text = class_2561.method_43470(grayMessage)
				.method_27692(class_124.field_1080);
		ctx.getSource().sendFeedback(prefix.method_10852(text));
	}

	/**
	 * Gson matches these field names to JSON keys; absent keys leave the fields null, which
	 * loadConfig replaces with defaults.
	 */
	private static class Config {
		String host;
		String token;
		String nick;
	}
}
