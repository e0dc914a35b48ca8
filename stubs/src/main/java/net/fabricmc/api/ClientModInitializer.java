package net.fabricmc.api;

/**
 * Stand-in for Fabric Loader's client entrypoint type, which the launcher creates and starts.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
