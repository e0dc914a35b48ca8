package dev.galvaren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a main class of this build in a JVM of its own on the test class path, as the
 * README's commands do, types lines on its standard input and waits for lines on its standard
 * output. Host names resolve from a hosts file that knows only localhost.
 */
public class ConsoleProcess implements AutoCloseable {
    private final Process process;
    private final PrintWriter input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    public ConsoleProcess(Path dir, String mainClass, String... args) throws IOException {
        Path hosts = Files.writeString(Files.createDirectories(dir).resolve("hosts"), "127.0.0.1 localhost\n");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).redirectError(dir.resolve("stderr.log").toFile()).start();
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(output::add));
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * The stand-in game client, with the mod that the class path holds.
     */
    public static ConsoleProcess client(Path gameDir, String username) throws IOException {
        return new ConsoleProcess(gameDir, "net.fabricmc.loader.impl.Launcher",
                "--username", username, "--gameDir", gameDir.toString());
    }

    public void type(String line) {
        input.println(line);
    }

    /**
     * Takes output lines up to the first one that holds the text, and returns them all.
     */
    public String await(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        for (String line; (line = output.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            seen.append(line).append('\n');
            if (line.contains(text)) return seen.toString();
        }
        throw new AssertionError("No line holding \"" + text + "\" in:\n" + seen);
    }

    /**
     * Sends the process a signal by name, such as STOP or CONT.
     */
    public void signal(String name) throws IOException, InterruptedException {
        new ProcessBuilder("kill", "-" + name, String.valueOf(process.pid())).start().waitFor();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
