// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.neoforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A chat line from a player; cancelled, it is not broadcast. */
public class ServerChatEvent extends Event implements ICancellableEvent {
    private final ServerPlayer player;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.rawText = rawText;
        this.message = message;
    }

    /** Generic so that both `ServerPlayer p = getPlayer()` and `getPlayer() instanceof ServerPlayer p` compile on Java 17. */
    @SuppressWarnings("unchecked")
    public <P extends Player> P getPlayer() { return (P) player; }

    public String getRawText() { return rawText; }

    public Component getMessage() { return message; }
}
