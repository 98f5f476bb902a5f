// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core;

public interface HolderLookup {
    /** Access to the registries, handed to (de)serialisers; the stand-in keeps its registries static. */
    interface Provider {
    }
}
