// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The client's player: here a view of the server player of the same process that the host plays as. */
public class LocalPlayer {
    public final ClientPacketListener connection;
    /** Stand-in: the server player this client plays as. */
    public final ServerPlayer serverPlayer;
    /** The client's copy of the open menu (null when none). */
    public AbstractContainerMenu containerMenu;

    public LocalPlayer(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.connection = new ClientPacketListener(serverPlayer);
    }

    /** Tells the server the menu shown was closed: it closes its menu if that one is still open. */
    public void closeContainer() {
        if (containerMenu != null && serverPlayer.containerMenu != serverPlayer.inventoryMenu && serverPlayer.containerMenu.containerId == containerMenu.containerId) {
            serverPlayer.closeContainer();
        }
        containerMenu = null;
    }
}
