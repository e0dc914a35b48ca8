package bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the chat bridge server that PlutoBridge's BridgeClient talks to, on this machine only.
 * Arguments: the port (0 for a free one), then the accepted tokens. Any path is accepted. A session
 * signs in with {"type":"auth","token","nick","serverId"}; an unknown token is closed with 1008.
 * A signed-in session's {"type":"chat","message"} goes to every signed-in session as
 * {"type":"chat","fromNick","message"}, the sender's too, and {"type":"nick","nick"} renames it.
 * A line "revoke TOKEN" on standard input drops the token and closes its sessions with 1008.
 */
public class BridgeServer extends WebSocketServer {
    private record Session(String token, String nick) {
    }

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public BridgeServer(int port, String... tokens) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.tokens.addAll(Arrays.asList(tokens));
    }

    public static void main(String[] args) throws Exception {
        BridgeServer server = new BridgeServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("revoke")) server.revoke(words[1]);
        }
        server.stop();
    }

    public void revoke(String token) {
        tokens.remove(token);
        for (WebSocket connection : getConnections()) {
            Session session = connection.getAttachment();
            if (session != null && session.token().equals(token)) connection.close(1008, "Token revoked");
        }
        System.out.println("revoked " + token);
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        Session session = connection.getAttachment();
        switch (message.get("type").getAsString()) {
            case "auth" -> {
                String token = message.get("token").getAsString();
                if (!tokens.contains(token)) {
                    System.out.println("refused token " + token);
                    connection.close(1008, "Invalid token");
                    return;
                }
                connection.setAttachment(new Session(token, message.get("nick").getAsString()));
                System.out.println("signed in " + message.get("nick").getAsString()
                        + " on " + message.get("serverId").getAsString());
            }
            case "nick" -> {
                if (session == null) return;
                connection.setAttachment(new Session(session.token(), message.get("nick").getAsString()));
                System.out.println("renamed " + session.nick() + " to " + message.get("nick").getAsString());
            }
            case "chat" -> {
                if (session == null) return;
                JsonObject relay = new JsonObject();
                relay.addProperty("type", "chat");
                relay.addProperty("fromNick", session.nick());
                relay.addProperty("message", message.get("message").getAsString());
                System.out.println("relay <" + session.nick() + "> " + message.get("message").getAsString());
                getConnections().stream().filter(c -> c.getAttachment() != null).forEach(c -> c.send(relay.toString()));
            }
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
        System.out.println("error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("Bridge server listening on port " + getPort());
    }
}
