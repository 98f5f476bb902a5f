// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network;

/** The buffer that payloads and menu extra data are written to. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
