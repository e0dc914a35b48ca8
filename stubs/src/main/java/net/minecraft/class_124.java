package net.minecraft;

/**
 * Stand-in for the chat formatting codes the mods use.
 */
public enum class_124 {
    field_1075,
    field_1080,
    field_1068
}
