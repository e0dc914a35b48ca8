package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat HUD: each line added is printed as plain text on standard output and kept.
 */
public class class_338 {
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();

    public void method_1812(class_2561 message) {
        messages.add(message);
        System.out.println(message.getString());
    }
}
