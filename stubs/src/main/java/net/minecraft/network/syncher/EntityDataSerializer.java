// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.syncher;

/** The kind of value an entity data slot holds. */
public interface EntityDataSerializer<T> {
}
