// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER
}
