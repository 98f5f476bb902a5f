// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** The player's game mode: creative or survival, as the host's console lines set it. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return player.isCreative() ? GameType.CREATIVE : GameType.SURVIVAL; }
}
