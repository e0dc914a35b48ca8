/*
 * Runs the bridge server program once for the class in its own process, accepting tokens t1, t2
 * and t3, and for each test starts one client process per user name in a fresh temporary
 * directory, each with its own config/bridge.json. The server picks a free port, which is read
 * from its start line and then either written into a client config or typed with /bridge host.
 * Tests type lines into the clients and wait for expected output on the client and server
 * consoles, the server's showing sign-ins, renames and relays. All tests share the server and its
 * token set.
 */
package dev.galvaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in client with this mod, against the bridge server stand-in, each in a
 * process of its own as the README runs them.
 */
class PlutoBridgeTest {
    /**
     * Static, so one directory is the server's working directory for the whole class, while dir
     * below is new for each test.
     */
    @TempDir
    static Path serverDir;
    static ConsoleProcess server;
    static int port;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port argument 0 lets the server choose a free port; the remaining arguments are the only
        // tokens it accepts.
        server = new ConsoleProcess(serverDir, "bridge.BridgeServer", "0", "t1", "t2", "t3");
        String started = server.await("listening on port").trim();
        // The port is the last space-separated word, so "Bridge server listening on port 40123"
        // gives 40123.
        port = Integer.parseInt(started.substring(started.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private ConsoleProcess client(String username, String config) throws IOException {
        // A null config leaves the file absent, while an empty string writes an empty file; the
        // defaults test uses both.
        if (config != null) {
            Files.createDirectories(dir.resolve(username).resolve("config"));
            Files.writeString(configFile(username), config);
        }
        return ConsoleProcess.client(dir.resolve(username), username);
    }

    private Path configFile(String username) {
        return dir.resolve(username).resolve("config/bridge.json");
    }

    /**
     * Waits for the client's connected line and then the server's sign-in line, so the session is
     * signed in before any chat is sent; "default" is the server id the client reports.
     */
    private ConsoleProcess signedIn(String nick, String token) throws Exception {
        ConsoleProcess client = client(nick, "{\"host\":\"ws://localhost:" + port + "/ws\",\"token\":\"" + token
                + "\",\"nick\":\"" + nick + "\"}");
        client.await("Connected to bridge.");
        server.await("signed in " + nick + " on default");
        return client;
    }

    @Test
    void startWritesDefaultsWhenConfigMissingOrEmpty() throws Exception {
        // The processes close at the end of this block, before the config files are read below.
        try (ConsoleProcess steve = client("Steve", null); ConsoleProcess emma = client("Emma", "")) {
            steve.type("/bridge status");
            steve.await("[Bridge] Not connected. Host=bridge.example Nick=Steve Mode=CHAT");
            emma.type("/bridge status");
            emma.await("Nick=Emma");
        }
        // The defaults are host bridge.example, an empty token and the nick taken from the user
        // name.
        assertEquals("{\"host\":\"bridge.example\",\"token\":\"\",\"nick\":\"Steve\"}", Files.readString(configFile("Steve")));
        assertEquals("{\"host\":\"bridge.example\",\"token\":\"\",\"nick\":\"Emma\"}", Files.readString(configFile("Emma")));
    }

    @Test
    void connectNeedsTokenThenSignsInOnce() throws Exception {
        try (ConsoleProcess carol = client("Carol", null)) {
            carol.type("/bridge connect");
            carol.await("Token is empty. Set it with /bridge token <token> first.");
            carol.type("/bridge token t1");
            carol.await("Token set.");
            carol.type("/bridge host http://localhost:" + port);
            carol.await("Host set to http://localhost:" + port);
            carol.type("/bridge connect");
            carol.await("[Bridge] Connected to bridge.");
            server.await("signed in Carol on default");
            carol.type("/bridge connect");
            carol.await("[Bridge] Already connected.");
        }
        assertEquals("{\"host\":\"http://localhost:" + port + "\",\"token\":\"t1\",\"nick\":\"Carol\"}",
                Files.readString(configFile("Carol")));
    }

    @Test
    void connectAgainWhileConnectingLeavesOneSession() throws Exception {
        // The server is paused until the client reports it is connecting, so a connection is still
        // pending when /bridge connect runs.
        server.signal("STOP");
        try (ConsoleProcess hank = client("Hank", "{\"host\":\"ws://localhost:" + port + "/ws\",\"token\":\"t1\"}")) {
            hank.type("/bridge connect");
            hank.await("[Bridge] Connecting to ");
            server.signal("CONT");
            server.await("signed in Hank on default");
            // Gives a second session, if one had opened, time to sign in before the relay below.
            Thread.sleep(500);
            hank.type("!once");
            hank.await("[Bridge] <Hank> once");
            hank.type("!end");
            // Every signed-in session of Hank receives each relay, so a second once line arriving
            // before the end line would mean two sessions.
            assertFalse(hank.await("[Bridge] <Hank> end").contains("<Hank> once"));
        }
    }

    @Test
    void unreachableHostFailsToConnect() throws Exception {
        // Nothing is typed: with a token in its config the client connects on start, and the test
        // relies on nothing listening on port 1.
        try (ConsoleProcess hal = client("Hal", "{\"host\":\"ws://localhost:1/ws\",\"token\":\"t1\"}")) {
            hal.await("[Bridge] Failed to connect to bridge: ");
        }
    }

    @Test
    void disconnectThenBangSaysNotConnected() throws Exception {
        try (ConsoleProcess dave = signedIn("Dave", "t1")) {
            dave.type("/bridge disconnect");
            dave.await("[Bridge] Disconnected.");
            dave.type("!x");
            dave.await("[Bridge] Not connected. Use /bridge connect first.");
            dave.type("/bridge status");
            dave.await("[Bridge] Not connected. Host=ws://localhost:" + port + "/ws Nick=Dave Mode=CHAT");
        }
    }

    @Test
    void twoClientsSeeEachOtherAndLiveNickChange() throws Exception {
        try (ConsoleProcess alice = signedIn("Alice", "t1"); ConsoleProcess bob = signedIn("Bob", "t2")) {
            alice.type("!hi bob");
            // The server relays to every signed-in session, the sender's included, so both clients
            // print the line.
            bob.await("[Bridge] <Alice> hi bob");
            alice.await("[Bridge] <Alice> hi bob");
            bob.type("/bridge nick Bobby");
            bob.await("[Bridge] Nick set to Bobby (updated live).");
            server.await("renamed Bob to Bobby");
            bob.type("!yo");
            alice.await("[Bridge] <Bobby> yo");
            alice.type("plain");
            // A line without ! is not sent to the bridge and prints without the [Bridge] prefix.
            alice.await("<Alice> plain");
        }
    }

    @Test
    void toggleSwapsRoutesButNotCommands() throws Exception {
        try (ConsoleProcess erin = signedIn("Erin", "t1")) {
            // Bridge mode swaps the routes: plain lines go to the bridge, lines with ! go to
            // normal chat, and /bridge commands still run.
            erin.type("/bridge toggle");
            erin.await("[Bridge] Bridge mode ON.");
            erin.type("to the bridge");
            server.await("relay <Erin> to the bridge");
            erin.await("[Bridge] <Erin> to the bridge");
            erin.type("!to the game");
            erin.await("<Erin> to the game");
            erin.type("/bridge status");
            erin.await("Mode=BRIDGE");
            erin.type("/bridge toggle");
            erin.await("[Bridge] Bridge mode OFF.");
        }
    }

    @Test
    void nickOverFifteenCodePointsIsRefused() throws Exception {
        // Each emoji is a surrogate pair, so this is 15 code points but 30 chars; it passes while
        // 16 letters fail, so the limit counts code points.
        String fifteenEmoji = "\uD83D\uDE00".repeat(15);
        try (ConsoleProcess ivy = client("Ivy", null)) {
            ivy.type("/bridge nick abcdefghijklmnop");
            ivy.await("[Bridge] Nick too long (max 15 characters).");
            ivy.type("/bridge nick " + fifteenEmoji);
            ivy.await("[Bridge] Nick set to ");
        }
        assertEquals("{\"host\":\"bridge.example\",\"token\":\"\",\"nick\":\"" + fifteenEmoji + "\"}",
                Files.readString(configFile("Ivy")));
    }

    @Test
    void messageOverFourHundredCodePointsIsRefused() throws Exception {
        try (ConsoleProcess frank = signedIn("Frank", "t1")) {
            // 401 characters after the ! are refused; exactly 400 are relayed in full, as the
            // server line shows.
            frank.type("!" + "x".repeat(401));
            frank.await("[Bridge] Message too long (max 400 characters).");
            frank.type("!" + "y".repeat(400));
            server.await("relay <Frank> " + "y".repeat(400));
        }
    }

    @Test
    void closesShowCodeAndReason() throws Exception {
        // The server does not accept "nope", so it closes with 1008 and reason Invalid token, and
        // the client prints both.
        try (ConsoleProcess mallory = client("Mallory", "{\"host\":\"ws://localhost:" + port + "/ws\",\"token\":\"nope\"}")) {
            mallory.await("[Bridge] Disconnected from bridge (1008): Invalid token");
        }
        try (ConsoleProcess gina = signedIn("Gina", "t3")) {
            // The server reads this from its standard input, drops t3 and closes Gina's session;
            // the client prints its own wording for a revoke. t3 stays refused for the rest of the
            // class.
            server.type("revoke t3");
            gina.await("[Bridge] Disconnected from bridge: token revoked by server.");
        }
    }
}
