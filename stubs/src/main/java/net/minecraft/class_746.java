package net.minecraft;

/**
 * Stand-in for the client player: holds its network handler.
 */
public class class_746 {
    public final class_634 field_3944;

    public class_746(class_634 networkHandler) {
        this.field_3944 = networkHandler;
    }
}
