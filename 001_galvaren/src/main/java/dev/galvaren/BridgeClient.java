/*
 * Keeps one WebSocket session to a chat bridge and mirrors its traffic into the local chat.
 * connect() turns the configured host into a ws or wss URI and opens it asynchronously; once the
 * socket exists it sends an auth JSON with token, nick and serverId. BridgeListener reassembles
 * incoming text frames, parses them as JSON and shows those of type "chat" with a [Bridge] prefix;
 * status changes and failures are reported the same way through sendClientChat. The running flag
 * blocks overlapping connects and tells the async completion whether disconnect() happened
 * meanwhile, while connected is set only by onOpen and gates every outgoing send.
 */
package dev.galvaren;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BridgeClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlutoBridgeClient");
    private static final Gson GSON = new Gson();

    private final String host;
    private final String token;
    /**
     * Volatile because updateNick may change it while sendAuth reads it inside the connect
     * future's callback, which can run on another thread.
     */
    private volatile String nick;
    private final String serverId;

    /**
     * True from the start of connect() until a failure, close, error or disconnect(); while true,
     * further connect() calls do nothing.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private volatile boolean connected = false;
    /**
     * Assigned only in the connect callback and never reset to null, so the send methods also
     * check connected.
     */
    private WebSocket webSocket;

    public BridgeClient(String host, String token, String nick) {
        this.host = host;
        this.token = token;
        // A null or empty nick falls back to "Player"; serverId is always "default".
        this.nick = (nick == null || nick.isEmpty()) ? "Player" : nick;
        this.serverId = "default";
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        // getAndSet makes the check and the claim one step, so of two racing calls only the first
        // proceeds.
        if (running.getAndSet(true)) return;

        try {
            String uriStr;
            if (host.startsWith("ws://") || host.startsWith("wss://")) {
                uriStr = host;
            } else if (host.startsWith("http://") || host.startsWith("https://")) {
                boolean secure = host.startsWith("https://");
                String rest = host.substring(secure ? "https://".length() : "http://".length());
                uriStr = (secure ? "wss://" : "ws://") + rest;
                if (!rest.contains("/")) {
                    uriStr = uriStr + "/ws";
                }
            } else {
                // bare host like bridge.example.com or bridge.example.com:443
                uriStr = "wss://" + host;
                if (!host.contains("/")) {
                    uriStr = uriStr + "/ws";
                }
            }

            LOGGER.info("Connecting to bridge at {}", uriStr);

            HttpClient client = HttpClient.newHttpClient();
            WebSocket.Builder builder = client.newWebSocketBuilder();

            // A malformed URI makes URI.create throw here, which the outer catch handles;
            // handshake failures arrive later in whenComplete instead.
            CompletableFuture<WebSocket> ws = builder.buildAsync(URI.create(uriStr), new BridgeListener());
            ws.whenComplete((w, throwable) -> {
                if (throwable != null) {
                    LOGGER.error("Failed to connect to bridge", throwable);
                    // Clearing running lets a later connect() call try again.
                    running.set(false);
                    String msg = throwable.getMessage();
                    // getMessage() can be null, so the exception's simple class name is shown
                    // instead.
                    if (msg == null) msg = throwable.getClass().getSimpleName();
                    sendClientChat("Failed to connect to bridge: " + msg);
                } else {
                    webSocket = w;
                    // disconnect() ran while this was still connecting: close instead of signing in.
                    if (!running.get()) {
                        disconnect();
                        return;
                    }
                    sendAuth();
                }
            });

        } catch (Exception e) {
            LOGGER.error("Error starting WebSocket connection", e);
            running.set(false);
            sendClientChat("Bridge connection error: " + e.getMessage());
        }
    }

    /**
     * Flags are cleared before the close frame so a pending connect callback and onClose both see
     * the stopped state; any exception from sendClose is swallowed, so this never throws.
     */
    public void disconnect() {
        running.set(false);
        connected = false;
        if (webSocket != null) {
            try {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "client disconnect");
            } catch (Exception ignored) {}
        }
    }

    public void sendChatMessage(String message) {
        if (!connected || webSocket == null) {
            sendClientChat("Bridge is not connected.");
            return;
        }

        // Wire format is {"type":"chat","message":...}; the nick is not repeated here, only sent
        // in auth and nick frames.
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "chat");
        obj.addProperty("message", message);

        String json = GSON.toJson(obj);
        // last=true sends the whole JSON as a single complete text message.
        webSocket.sendText(json, true);
    }

    public void updateNick(String newNick) {
        // The nick is stored even when offline, so a later sendAuth on this instance uses it.
        this.nick = newNick;
        if (!connected || webSocket == null) return;
        JsonObject obj = new JsonObject();
        obj.addProperty("type", "nick");
        obj.addProperty("nick", newNick);
        String json = GSON.toJson(obj);
        webSocket.sendText(json, true);
    }

    /**
     * Runs once per connection, right after the socket is built and before any chat can be sent.
     */
    private void sendAuth() {
        if (webSocket == null) return;
        JsonObject auth = new JsonObject();
        auth.addProperty("type", "auth");
        auth.addProperty("token", token);
        auth.addProperty("nick", nick);
        auth.addProperty("serverId", serverId);

        String json = GSON.toJson(auth);
        webSocket.sendText(json, true);
    }

    private void sendClientChat(String message) {
        class_310 client = class_310.method_1551();
        // When method_1551 returns null or its field_1705 is still null, the notice is dropped
        // without being shown.
        if (client == null || client.field_1705 == null) return;

        class_5250 prefix = class_2561.method_43470("[Bridge] ")
                .method_27692(class_124.field_1075);
        class_5250 text = class_2561.method_43470(message)
                .method_27692(class_124.field_1080);

        // Components are built on the calling thread; only the append is handed to client.execute
        // instead of running directly on the WebSocket or future thread.
        client.execute(() ->
                client.field_1705.method_1743().method_1812(prefix.method_10852(text))
        );
    }

    private void handleIncomingChat(JsonObject obj) {
        // Missing fields default to "?" and ""; a non-primitive value makes getAsString throw,
        // which onText's catch logs.
        String fromNick = obj.has("fromNick") ? obj.get("fromNick").getAsString() : "?";
        String msg = obj.has("message") ? obj.get("message").getAsString() : "";

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) return;

        class_5250 prefix = class_2561.method_43470("[Bridge] ")
                .method_27692(class_124.field_1075);
        class_5250 nickComp = class_2561.method_43470("<" + fromNick + "> ")
                .method_27692(class_124.field_1080);
        class_5250 body = class_2561.method_43470(msg)
                .method_27692(class_124.field_1068);

        // Chained so the line reads "[Bridge] <nick> message" with three separate colours.
        class_5250 line = prefix
                .method_10852(nickComp)
                .method_10852(body);

        client.execute(() -> client.field_1705.method_1743().method_1812(line));
    }

    private class BridgeListener implements WebSocket.Listener {

        /**
         * One buffer per listener, and each connect() builds a new listener, so fragments never
         * mix across connections.
         */
        private final StringBuilder textBuffer = new StringBuilder();

        @Override
        public void onOpen(WebSocket webSocket) {
            LOGGER.info("Bridge WebSocket opened");
            // Set when the socket opens, before the auth message is sent, so isConnected() does
            // not mean the server accepted the token.
            connected = true;
            sendClientChat("Connected to bridge.");
            // The default onOpen requests the first message; without it no onText call would
            // arrive.
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (last) {
                String full = textBuffer.toString();
                // The buffer is cleared before parsing, so a parse failure cannot leak text into
                // the next message.
                textBuffer.setLength(0);
                try {
                    JsonObject obj = GSON.fromJson(full, JsonObject.class);
                    // Messages with another type or no type are ignored; JSON that is not an
                    // object throws and lands in the catch.
                    if (obj != null && obj.has("type")) {
                        String type = obj.get("type").getAsString();
                        if ("chat".equals(type)) {
                            handleIncomingChat(obj);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to parse bridge message: {}", full, e);
                }
            }
            // The default handler requests the next message, keeping delivery going one message at
            // a time.
            return WebSocket.Listener.super.onText(webSocket, data, last);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            LOGGER.info("Bridge WebSocket closed: {} {}", statusCode, reason);
            connected = false;
            // Clearing running allows /bridge connect to open a fresh session.
            running.set(false);
            String reasonText = reason == null ? "" : reason;
            String reasonLower = reasonText.toLowerCase();
            // Status 1008 with "token revoked" anywhere in the reason, matched in any case, gets
            // the dedicated notice; every other close shows the code and raw reason.
            if (statusCode == 1008 && reasonLower.contains("token revoked")) {
                sendClientChat("Disconnected from bridge: token revoked by server.");
            } else {
                sendClientChat("Disconnected from bridge (" + statusCode + "): " + reason);
            }
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            LOGGER.error("Bridge WebSocket error", error);
            connected = false;
            // Like onClose, this clears both flags so status reports and a new connect() see a
            // stopped client.
            running.set(false);
            sendClientChat("Bridge connection error: " + error.getMessage());
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            return WebSocket.Listener.super.onBinary(webSocket, data, last);
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            return WebSocket.Listener.super.onPong(webSocket, message);
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            // Answers the ping with a fixed payload, then the default handler requests the next
            // message.
            webSocket.sendPong(ByteBuffer.wrap("pong".getBytes(StandardCharsets.UTF_8)));
            return WebSocket.Listener.super.onPing(webSocket, message);
        }
    }
}
