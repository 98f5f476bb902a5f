// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder is the run folder, set by the stand-in host (property standin.gamedir, default "run"). */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().resolve(relative);
    }
}
