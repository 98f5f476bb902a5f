// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.fml;

/** A loaded mod, handed to its constructor. */
public class ModContainer {
}
