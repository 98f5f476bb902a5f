// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A boss bar made by id, and the players who see it. */
public class CustomBossEvent extends BossEvent {
    private final ResourceLocation id;
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public CustomBossEvent(ResourceLocation id, Component name) {
        super(name);
        this.id = id;
    }

    public ResourceLocation getTextId() { return id; }
    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }
    public Collection<ServerPlayer> getPlayers() { return players; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
