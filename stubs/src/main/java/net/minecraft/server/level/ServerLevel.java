// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawn = new BlockPos(0, 64, 0);
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public BlockPos getSharedSpawnPos() { return sharedSpawn; }
    public int getMinBuildHeight() { return -64; }
    public void setDayTime(long time) { }

    /** The level's own list, as the game's: a player who changes level is taken out of it at once. */
    public List<ServerPlayer> players() { return players; }

    /** Sends particles to the players within 32 blocks (nothing is drawn); returns how many got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) if (player.distanceToSqr(x, y, z) < 32 * 32) sent++;
        return sent;
    }

    /** Posts EntityJoinLevelEvent first: cancelled, the entity is not added. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled() || !super.addFreshEntity(entity)) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        players.remove(entity);
    }

    /** Ticks every entity but the players, whom the server ticks itself. */
    public void tick() {
        for (Entity entity : getAllEntities()) if (!(entity instanceof ServerPlayer) && !entity.isRemoved()) entity.tick();
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
