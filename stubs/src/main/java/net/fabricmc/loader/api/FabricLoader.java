package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.Launcher;

/**
 * Stand-in for Fabric Loader's API: the config folder under the game folder.
 */
public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launcher.INSTANCE;
    }

    /**
     * {@code <gameDir>/config}, created when missing.
     */
    Path getConfigDir();
}
