/*
 * Keeps one IRC connection on a daemon background thread. connect() starts runLoop, which opens
 * the socket, sends NICK and USER, then hands each received line to handleLine until running turns
 * false or the stream ends. handleLine answers PING, joins the channel after the 001 reply, stops
 * the loop when the nick is rejected (432/433), and shows PRIVMSG lines aimed at the channel or
 * the nick in local chat. The volatile flags running, connected and registered are shared between
 * the game thread and the reader thread, and sendChannelMessage refuses to send until registered
 * is set. Outgoing lines all pass through the synchronized sendRaw, and chat output is posted
 * through client.execute in sendClientChat.
 */
package dev.galvaren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

public class IrcClient {

    private final String host;
    private final int port;
    /**
     * Always starts with '#', because the constructor adds it when it is missing.
     */
    private final String channel;
    private final String nick;

    /**
     * Set by connect and cleared by disconnect, by handleLine on 432/433 and by runLoop's finally;
     * the read loop checks it before each read.
     */
    private volatile boolean running = false;
    /**
     * True from the moment the TCP socket opens, before registration, until the loop ends or
     * disconnect runs.
     */
    private volatile boolean connected = false;
    /**
     * Set only when the server sends 001; sendChannelMessage needs it.
     */
    private volatile boolean registered = false;

    /**
     * Assigned by the reader thread and closed from other threads by disconnect, which unblocks
     * the pending readLine.
     */
    private Socket socket;
    /**
     * Null outside a live connection; sendRaw checks for this and drops the line.
     */
    private BufferedWriter writer;

    public IrcClient(String host, int port, String channel, String nick) {
        this.host = host;
        this.port = port;
        // For example "chat" becomes "#chat", while "#chat" is kept as it is.
        this.channel = channel.startsWith("#") ? channel : "#" + channel;
        this.nick = nick;
    }

    public void connect() {
        // A second call while a loop is alive does nothing; once runLoop's finally clears running,
        // the same instance can be started again.
        if (running) return;
        running = true;
        MinecraftIRC.LOGGER.info("[IRC] Connecting to {}:{} as {} in {}", host, port, nick, channel);
        Thread t = new Thread(this::runLoop, "MinecraftIRC-Thread");
        // As a daemon thread it does not keep the JVM alive when the game exits.
        t.setDaemon(true);
        t.start();
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        // Cleared before the socket is closed, so the IOException this causes in runLoop is
        // treated as a requested stop and no error chat line is shown.
        running = false;
        MinecraftIRC.LOGGER.info("[IRC] Disconnect requested");
        try {
            if (socket != null && !socket.isClosed())
                socket.close();
        } catch (IOException e) {
            MinecraftIRC.LOGGER.warn("[IRC] Error closing socket", e);
        }
        connected = false;
    }

    private void runLoop() {
        MinecraftIRC.LOGGER.info("[IRC] runLoop started");
        registered = false; // reset per connection

        // Try-with-resources closes the writer, reader and socket whenever the loop ends,
        // including after a 432/433 or an exception.
        try (Socket s = new Socket(host, port);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(
                     new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8))) {

            // Published to fields so disconnect and sendRaw, called from other threads, can reach
            // this connection.
            this.socket = s;
            this.writer = writer;
            connected = true;
            MinecraftIRC.LOGGER.info("[IRC] Connected TCP to {}:{}", host, port);

            // Register
            sendRaw("NICK " + nick);
            // With nick "Steve" this sends "NICK Steve" and then "USER Steve 0 * :Steve".
            sendRaw("USER " + nick + " 0 * :" + nick);

            String line;
            // readLine returns null when the server closes the stream; running is tested first, so
            // after a 432/433 the loop ends without another read.
            while (running && (line = reader.readLine()) != null) {
                MinecraftIRC.LOGGER.info("[IRC RAW] {}", line);
                handleLine(line);
            }

            // Running still being true means the stream ended without a local request to stop.
            if (running) {
                MinecraftIRC.LOGGER.info("[IRC] Server closed connection while running");
                sendClientChat(class_2561.method_43470("[IRC] ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470("Disconnected from server. Use /irc connect to reconnect.")
                                .method_27692(class_124.field_1080)));
            } else {
                MinecraftIRC.LOGGER.info("[IRC] runLoop exiting normally (running == false)");
            }

        } catch (IOException e) {
            MinecraftIRC.LOGGER.warn("[IRC] IOException in runLoop", e);
            // disconnect() ends the read by closing the socket; that is no connection error.
            if (running) {
                sendClientChat(class_2561.method_43470("[IRC] ")
                        .method_27692(class_124.field_1075)
                        .method_10852(class_2561.method_43470("Connection error: " + e.getMessage() +
                                " (use /irc connect to try again)").method_27692(class_124.field_1080)));
            }
        } finally {
            // Resets all state so sendRaw on this instance logs and drops lines afterwards, and so
            // connect can start it again.
            connected = false;
            running = false;
            registered = false;
            writer = null;
            socket = null;
            MinecraftIRC.LOGGER.info("[IRC] runLoop finished (connected=false, running=false)");
        }
    }

    /**
     * Checks run in the order ERROR, numeric replies, PING, PRIVMSG, and the first match returns.
     */
    private void handleLine(String line) {
        // ERROR lines
        if (line.startsWith("ERROR")) {
            sendClientChat(class_2561.method_43470("[IRC] ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("Server ERROR: " + line).method_27692(class_124.field_1080)));
            return;
        }

        // Numerics from server, e.g. ":server 001 nick :Welcome"
        if (line.startsWith(":")) {
            // For ":server 001 Steve :Welcome", parts[1] is "001"; prefixed lines with any other
            // command, such as PRIVMSG, fall through to the checks below.
            String[] parts = line.split(" ");
            if (parts.length >= 2) {
                String code = parts[1];

                if ("001".equals(code)) { // Welcome / registration complete
                    registered = true;
                    MinecraftIRC.LOGGER.info("[IRC] Registration complete (001), joining {}", channel);
                    sendRaw("JOIN " + channel);

                    sendClientChat(class_2561.method_43470("[IRC] ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("Connected to " + host + " " + channel + " as "+ this.nick)
                                    .method_27692(class_124.field_1080)));
                    return;
                }

                if ("432".equals(code)) { // Erroneous nickname
                    sendClientChat(class_2561.method_43470("[IRC] ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("Nick " + this.nick + " is invalid on this server (e.g. too long).")
                                    .method_27692(class_124.field_1080)));
                    MinecraftIRC.LOGGER.warn("[IRC] Nick {} rejected with 432", this.nick);
                    // Ends the read loop after this line; the connection then closes through the
                    // try-with-resources and the "exiting normally" path.
                    running = false;
                    return;
                }

                if ("433".equals(code)) { // Nickname in use
                    sendClientChat(class_2561.method_43470("[IRC] ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("Nick " + this.nick + " is already in use on this server.")
                                    .method_27692(class_124.field_1080)));
                    MinecraftIRC.LOGGER.warn("[IRC] Nick {} already in use (433)", this.nick);
                    running = false;
                    return;
                }

                // Only reported; the loop keeps running.
                if ("451".equals(code)) { // Not registered
                    sendClientChat(class_2561.method_43470("[IRC] ")
                            .method_27692(class_124.field_1075)
                            .method_10852(class_2561.method_43470("Server says connection is not registered (451).")
                                    .method_27692(class_124.field_1080)));
                    MinecraftIRC.LOGGER.warn("[IRC] Received 451 (connection not registered)");
                    return;
                }
            }
        }

        // Ping from server
        if (line.startsWith("PING")) {
            // "PING :abc" gives ":abc" and the reply "PONG :abc"; a bare "PING" gives the reply
            // "PONG ".
            String payload = line.length() > 5 ? line.substring(5) : "";
            sendRaw("PONG " + payload);
            return;
        }

        // Parse PRIVMSG
        if (!line.contains(" PRIVMSG ")) {
            return;
        }

        int prefixEnd = line.indexOf(' ');
        // A line without a space (indexOf is -1) or with an empty prefix such as ": PRIVMSG" is
        // dropped.
        if (!line.startsWith(":") || prefixEnd <= 1) {
            return;
        }

        // For ":Alice!u@h PRIVMSG #chat :hi there", prefix is "Alice!u@h" and senderNick is
        // "Alice"; a prefix without '!' is used whole.
        String prefix = line.substring(1, prefixEnd);
        String senderNick = prefix;
        int bang = prefix.indexOf('!');
        if (bang != -1) {
            senderNick = prefix.substring(0, bang);
        }

        // The limit of 2 splits only at the first " :", so "hi there :)" stays whole as the
        // trailing text.
        String[] split = line.split(" :", 2);
        if (split.length < 2) return;
        String trailing = split[1];

        // For the example above this gives [":Alice!u@h", "PRIVMSG", "#chat"], so the target is
        // "#chat".
        String[] cmdParts = split[0].split(" ");
        if (cmdParts.length < 3) return;

        String target = cmdParts[2];
        // Case-insensitive; private messages to this nick are shown the same way as channel
        // messages, and other targets are dropped.
        if (!target.equalsIgnoreCase(channel) && !target.equalsIgnoreCase(this.nick)) {
            return;
        }

        class_5250 prefixText = class_2561.method_43470("[IRC] ").method_27692(class_124.field_1075);
        class_5250 nickText = class_2561.method_43470("<" + senderNick + "> ").method_27692(class_124.field_1068);
        class_5250 msgText = class_2561.method_43470(trailing).method_27692(class_124.field_1068);

        sendClientChat(prefixText.method_10852(nickText).method_10852(msgText));
    }

    // Public API used from main class
    public void sendChannelMessage(String message) {
        // Two gates: the socket must be open, and the server must have sent 001. For example
        // "hello" goes out as "PRIVMSG #chat :hello".
        if (!connected) {
            MinecraftIRC.LOGGER.info("[IRC] Ignoring sendChannelMessage while not connected: {}", message);
            return;
        }
        if (!registered) {
            MinecraftIRC.LOGGER.info("[IRC] Ignoring sendChannelMessage while not registered: {}", message);
            sendClientChat(class_2561.method_43470("[IRC] ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("Cannot send message yet; IRC connection is not fully registered.")
                            .method_27692(class_124.field_1080)));
            return;
        }
        sendRaw("PRIVMSG " + channel + " :" + message);
    }

    /**
     * Synchronized so lines sent from the game thread and from the reader thread (PONG, JOIN) do
     * not interleave; each line ends in CRLF and is flushed at once.
     */
    private synchronized void sendRaw(String line) {
        if (writer == null) {
            MinecraftIRC.LOGGER.info("[IRC] sendRaw called but writer is null: {}", line);
            return;
        }
        try {
            MinecraftIRC.LOGGER.debug("[IRC SEND] {}", line);
            writer.write(line);
            writer.write("\r\n");
            writer.flush();
        } catch (IOException e) {
            MinecraftIRC.LOGGER.warn("[IRC] IOException in sendRaw", e);
            sendClientChat(class_2561.method_43470("[IRC] ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("Send error: " + e.getMessage())
                            .method_27692(class_124.field_1080)));
            // Closing the socket here also ends the reader thread's blocked readLine, which then
            // runs the finally cleanup.
            disconnect();
        }
    }

    // Hop to render thread for chat messages
    private void sendClientChat(class_2561 text) {
        // Returns without posting anything when no client instance is available.
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            // Checked when the task runs on the client's executor, not when it is queued; a null
            // field_1705 drops the message.
            if (client.field_1705 != null) {
                client.field_1705.method_1743().method_1812(text);
            }
        });
    }
}
