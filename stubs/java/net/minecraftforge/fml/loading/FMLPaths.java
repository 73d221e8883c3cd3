// Stands in for Forge's FMLPaths.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /**
     * The game directory comes from the host.gameDir system property (default "run") and is read
     * on every call; nothing is created on disk.
     */
    public Path get() {
        return switch (this) {
            case GAMEDIR -> Path.of(System.getProperty("host.gameDir", "run"));
            case CONFIGDIR -> GAMEDIR.get().resolve("config");
        };
    }
}
