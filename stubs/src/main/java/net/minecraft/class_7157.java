package net.minecraft;

/**
 * Stand-in for the registry access handed to client command registration; the mods' commands use
 * no registries.
 */
public class class_7157 {
}
