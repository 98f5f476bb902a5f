// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
