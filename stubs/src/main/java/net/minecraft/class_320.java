package net.minecraft;

/**
 * Stand-in for the client's session: the player's username.
 */
public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }
}
