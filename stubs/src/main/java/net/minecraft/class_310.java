package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Minecraft client: the one instance, its in-game HUD, the player, the session,
 * and the client thread that runs tasks one at a time in the order they were handed in.
 */
public class class_310 {
    private static class_310 instance;

    public final class_329 field_1705 = new class_329();
    public class_746 field_1724;
    private final class_320 session;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread renderThread = new Thread(task, "Render thread");
        renderThread.setDaemon(false);
        return renderThread;
    });

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }
}
