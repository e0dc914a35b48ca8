/*
 * Plays the IRC server's side itself: a ServerSocket on loopback port 6667 is opened once for the
 * class, and each Peer accepts one connection from a client process run as user Neo, with its own
 * config/minecraftirc.json in a fresh temporary directory. A Peer asserts the client's lines one
 * at a time in order and writes server lines ending in CRLF. The usual order is registering, which
 * expects NICK and then USER, then welcome, which sends numeric 001 and expects the client's JOIN,
 * after which the client reports it is connected. Tests then cover chat routing, PING replies,
 * error numerics and closes.
 */
package dev.galvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in client with this mod in a process of its own, as the README runs it,
 * against the IRC server's side played here on localhost:6667.
 */
class MinecraftIRCTest {
    /**
     * Bound at IRC's usual port 6667, which is also the port the client shows by default.
     */
    static ServerSocket listener;

    @TempDir
    Path dir;

    @BeforeAll
    static void listen() throws IOException {
        listener = new ServerSocket(6667, 50, InetAddress.getLoopbackAddress());
        // Accept times out after 15 seconds, so a client that never connects fails the test
        // instead of hanging it.
        listener.setSoTimeout(15000);
    }

    @AfterAll
    static void stopListening() throws IOException {
        listener.close();
    }

    /**
     * One connection from the client, seen from the server's side.
     */
    static class Peer {
        final BufferedReader in;
        final PrintWriter out;

        Peer() throws IOException {
            Socket socket = listener.accept();
            // Reads time out as well, so expect fails rather than blocking when the client stays
            // silent.
            socket.setSoTimeout(15000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void expect(String line) throws IOException {
            // readLine strips the line ending, so expected lines carry no CRLF.
            assertEquals(line, in.readLine());
        }

        void send(String line) {
            // IRC lines end in CRLF; flushing sends each line at once so the client can react
            // before the next step.
            out.print(line + "\r\n");
            out.flush();
        }
    }

    private ConsoleProcess client(String config) throws IOException {
        if (config != null) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(configFile(), config);
        }
        // The client always runs as user Neo, the nick used when the config names none.
        return ConsoleProcess.client(dir, "Neo");
    }

    private Path configFile() {
        return dir.resolve("config/minecraftirc.json");
    }

    /**
     * Accepts the client's next connection and requires NICK first, then USER with 0, * and the
     * nick as its last parameter.
     */
    private static Peer registering(String nick) throws IOException {
        Peer peer = new Peer();
        peer.expect("NICK " + nick);
        peer.expect("USER " + nick + " 0 * :" + nick);
        return peer;
    }

    /**
     * The client sends JOIN only after the 001 welcome, with # added to the channel name.
     */
    private static void welcome(Peer peer, String nick, String channel) throws IOException {
        peer.send(":irc.test 001 " + nick + " :Welcome");
        peer.expect("JOIN " + channel);
    }

    private Peer registered(ConsoleProcess client) throws Exception {
        Peer peer = registering("Neo");
        welcome(peer, "Neo", "#chat");
        client.await("[IRC] Connected to localhost #chat as Neo");
        return peer;
    }

    @Test
    void startConnectsAndJoinsAfterWelcome() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\",\"channel\":\"test\",\"nick\":\"Neo\"}")) {
            Peer peer = registering("Neo");
            // Typed after NICK and USER but before 001, so the client refuses to send it.
            neo.type("!too early");
            neo.await("[IRC] Cannot send message yet; IRC connection is not fully registered.");
            welcome(peer, "Neo", "#test");
            neo.await("[IRC] Connected to localhost #test as Neo");
        }
    }

    @Test
    void missingOrMalformedConfigFallsBackToDefaults() throws Exception {
        try (ConsoleProcess neo = client(null)) {
            neo.type("/irc status");
            neo.await("[IRC] Not connected. Host=irc.libera.chat Channel=#chat Nick=Neo Port=6667");
        }
        // With no file, the defaults are written out, the nick coming from the user name.
        assertEquals("{\"host\":\"irc.libera.chat\",\"channel\":\"#chat\",\"nick\":\"Neo\"}", Files.readString(configFile()));
        // A truncated JSON file gives all defaults, not the fields read before the break, so Host
        // shows irc.libera.chat and not localhost.
        try (ConsoleProcess neo = client("{\"host\": \"localhost\",")) {
            neo.type("/irc status");
            neo.await("[IRC] Not connected. Host=irc.libera.chat Channel=#chat Nick=Neo Port=6667");
        }
    }

    @Test
    void settersSaveAndApplyOnConnect() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"nowhere\"}")) {
            neo.type("/irc host localhost");
            // Each setter saves at once but applies only on the next connect; the channel gets its
            // # added.
            neo.await("[IRC] Host set to localhost. Use /irc connect to apply.");
            neo.type("/irc channel test");
            neo.await("[IRC] Channel set to #test. Use /irc connect to apply.");
            neo.type("/irc nick Morpheus");
            neo.await("[IRC] Nick set to Morpheus. Use /irc connect to apply.");
            assertEquals("{\"host\":\"localhost\",\"channel\":\"#test\",\"nick\":\"Morpheus\"}", Files.readString(configFile()));
            neo.type("/irc connect");
            // The new connection registers with the new nick and joins the new channel.
            welcome(registering("Morpheus"), "Morpheus", "#test");
            neo.type("/irc status");
            neo.await("[IRC] Connected. Host=localhost Channel=#test Nick=Morpheus Port=6667");
        }
    }

    @Test
    void bangChatGoesToChannelAndIsEchoed() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\"}")) {
            Peer peer = registered(neo);
            neo.type("!hi all");
            peer.expect("PRIVMSG #chat :hi all");
            // The peer never echoes PRIVMSG, so this line is the client's own echo.
            neo.await("[IRC] <Neo> hi all");
            neo.type("plain");
            // Without ! the line does not go to IRC and prints without the [IRC] prefix.
            neo.await("<Neo> plain");
        }
    }

    @Test
    void disconnectThenBangSaysNotConnected() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\"}")) {
            Peer peer = registered(neo);
            neo.type("/irc disconnect");
            neo.await("[IRC] Disconnected.");
            // Null means end of stream: the client closed its connection.
            assertNull(peer.in.readLine());
            Thread.sleep(500); // the reader thread ends in that time, and must say nothing
            neo.type("!x");
            assertFalse(neo.await("[IRC] Not connected.").contains("Connection error"));
        }
    }

    @Test
    void incomingMessagesForChannelOrNickAndPing() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\"}")) {
            Peer peer = registered(neo);
            // A message to another channel is dropped.
            peer.send(":bob!u@host PRIVMSG #other :not for us");
            // The text after the first " :" is kept whole, its later colon included.
            peer.send(":bob!u@host PRIVMSG #chat :hello: all");
            assertFalse(neo.await("[IRC] <bob> hello: all").contains("not for us"));
            // A message to "neo" is shown although the nick is Neo, so the nick is matched without
            // regard to case here.
            peer.send(":bob!u@host PRIVMSG neo :psst");
            neo.await("[IRC] <bob> psst");
            peer.send("PING :irc.test");
            // PONG repeats the PING's parameter.
            peer.expect("PONG :irc.test");
        }
    }

    @Test
    void serverErrorsAndCloseAreShown() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\"}")) {
            Peer peer = registered(neo);
            peer.send(":irc.test 451 Neo :You have not registered");
            neo.await("[IRC] Server says connection is not registered (451).");
            peer.send("ERROR :Closing link");
            // The raw ERROR line is shown in full after the prefix.
            neo.await("[IRC] Server ERROR: ERROR :Closing link");
            // Closing a socket's input stream closes the socket, so the client reads end of stream
            // and reports the disconnect.
            peer.in.close();
            neo.await("[IRC] Disconnected from server. Use /irc connect to reconnect.");
        }
    }

    @Test
    void refusedNickEndsTheSession() throws Exception {
        try (ConsoleProcess neo = client("{\"host\":\"localhost\"}")) {
            Peer inUse = registering("Neo");
            inUse.send(":irc.test 433 * Neo :Nickname already in use");
            neo.await("[IRC] Nick Neo is already in use on this server.");
            // After a refused nick the client closes the connection itself, so /irc connect is
            // needed to try again.
            assertNull(inUse.in.readLine());
            neo.type("/irc connect");
            Peer invalid = registering("Neo");
            invalid.send(":irc.test 432 * Neo :Erroneous nickname");
            neo.await("[IRC] Nick Neo is invalid on this server (e.g. too long).");
            assertNull(invalid.in.readLine());
        }
    }
}
