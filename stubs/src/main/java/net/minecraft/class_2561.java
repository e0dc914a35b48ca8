package net.minecraft;

/**
 * Stand-in for chat text.
 */
public interface class_2561 {
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /**
     * The plain text, appended parts included.
     */
    String getString();
}
