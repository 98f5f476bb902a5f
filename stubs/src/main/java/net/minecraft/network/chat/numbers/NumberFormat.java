// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.chat.numbers;

/** How a score's number is shown. */
public interface NumberFormat {
}
