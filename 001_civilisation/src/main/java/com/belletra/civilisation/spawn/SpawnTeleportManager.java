/*
 * Moves players to the mining spawn, the dungeon point, their own respawn point or the world
 * spawn. Delayed requests store one PendingSpawnTeleport per player. onServerTick, which must run
 * every tick, cancels a request when the player leaves, changes dimension or moves, and carries it
 * out once its wall-clock deadline passes. The methods ending in Now teleport at once, and mining
 * spawn targets come from resolveMiningSpawnTarget, which sends its own error message when it
 * returns null.
 */
package com.belletra.civilisation.spawn;

import com.belletra.civilisation.data.SpawnSavedData;
import com.belletra.civilisation.util.CivMessages;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SpawnTeleportManager {
    private static final ResourceKey<Level> MINING_LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("mondeminage", "mondeminage")
    );
    /**
     * Wall-clock wait between a request and the teleport; the player messages state the same three
     * seconds as fixed text.
     */
    private static final long SPAWN_DELAY_MS = 3000L;
    /**
     * Squared distance, so moving more than 0.1 blocks from the starting point cancels the
     * request.
     */
    private static final double MOVE_CANCEL_DISTANCE_SQR = 0.01D;

    /**
     * One pending teleport per player: a new request, spawn or dungeon, replaces any earlier one
     * and restarts the delay.
     */
    private final Map<UUID, PendingSpawnTeleport> pendingTeleports = new ConcurrentHashMap<>();

    public void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        MinecraftServer server = event.getServer();
        Iterator<PendingSpawnTeleport> iterator = pendingTeleports.values().iterator();

        // Entries are removed through the iterator, which the concurrent map's value view supports
        // during iteration.
        while (iterator.hasNext()) {
            PendingSpawnTeleport pending = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            // A player no longer on the server loses the request without any message.
            if (player == null) {
                iterator.remove();
                continue;
            }

            // Movement is checked before the deadline, so moving on the very tick the delay ends
            // still cancels; dimensions are compared by their id string.
            boolean movedDimension = !player.serverLevel().dimension().location().toString().equals(pending.startDimensionId());
            double movedDistance = player.distanceToSqr(pending.startX(), pending.startY(), pending.startZ());
            if (movedDimension || movedDistance > MOVE_CANCEL_DISTANCE_SQR) {
                CivMessages.warn(player, "Teleportation spawn annulee : tu as bouge avant la fin des 3 secondes.");
                iterator.remove();
                continue;
            }

            // Not yet due: the entry stays and is checked again on the next tick.
            if (now < pending.executeAtMs()) {
                continue;
            }

            ServerLevel targetLevel = server.getLevel(pending.targetDimension());
            if (targetLevel == null) {
                CivMessages.error(player, "Teleportation spawn impossible : le monde du spawn est introuvable.");
                iterator.remove();
                continue;
            }

            player.teleportTo(targetLevel, pending.targetX(), pending.targetY(), pending.targetZ(), Set.of(), pending.targetYaw(), pending.targetPitch());
            CivMessages.success(player, "Teleporte au spawn.");
            iterator.remove();
        }
    }

    /**
     * Returns 1 when a teleport is queued and 0 when no target could be found; the destination is
     * fixed at request time, not when the teleport runs.
     */
    public int requestSpawnTeleport(ServerPlayer player) {
        SpawnTarget target = resolveMiningSpawnTarget(player);
        if (target == null) {
            return 0;
        }

        pendingTeleports.put(player.getUUID(), new PendingSpawnTeleport(
            player.getUUID(),
            player.serverLevel().dimension().location().toString(),
            player.getX(),
            player.getY(),
            player.getZ(),
            target.targetDimension(),
            target.targetX(),
            target.targetY(),
            target.targetZ(),
            target.targetYaw(),
            target.targetPitch(),
            System.currentTimeMillis() + SPAWN_DELAY_MS
        ));
        CivMessages.info(player, "Ne bouge pas pendant 3 secondes pour etre teleporte au spawn.");
        return 1;
    }

    /**
     * Returns false when no loaded target exists, after a message from resolveMiningSpawnTarget or
     * from the check below.
     */
    public boolean teleportToSpawnNow(ServerPlayer player) {
        SpawnTarget target = resolveMiningSpawnTarget(player);
        if (target == null) {
            return false;
        }

        ServerLevel targetLevel = player.server.getLevel(target.targetDimension());
        if (targetLevel == null) {
            CivMessages.error(player, "Teleportation spawn impossible : monde introuvable.");
            return false;
        }

        player.teleportTo(targetLevel, target.targetX(), target.targetY(), target.targetZ(), Set.of(), target.targetYaw(), target.targetPitch());
        return true;
    }

    /**
     * Uses the player's own respawn point and fails silently when it or its dimension is unset or
     * not loaded; the position is centred on the block and the pitch is reset to 0.
     */
    public boolean teleportToPersonalRespawnNow(ServerPlayer player) {
        if (player.getRespawnPosition() == null || player.getRespawnDimension() == null) {
            return false;
        }

        ServerLevel targetLevel = player.server.getLevel(player.getRespawnDimension());
        if (targetLevel == null) {
            return false;
        }

        BlockPos pos = player.getRespawnPosition();
        float yaw = player.getRespawnAngle();
        player.teleportTo(targetLevel, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(), yaw, 0.0f);
        return true;
    }

    /**
     * Teleports to the centre of the overworld's shared spawn block, keeping the player's facing.
     */
    public boolean teleportToWorldSpawnNow(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        if (overworld == null) {
            return false;
        }

        BlockPos spawn = overworld.getSharedSpawnPos();
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
        return true;
    }

    /**
     * The dungeon point is read from the overworld's saved data, while the mining spawn is read
     * from the mining level's; the request then follows the same delayed path as
     * requestSpawnTeleport.
     */
    public int requestDungeonTeleport(ServerPlayer player) {
        var dungeonSpawn = SpawnSavedData.get(player.server.overworld()).getDungeonSpawn();
        if (dungeonSpawn == null) {
            CivMessages.warn(player, "Aucun point de donjon n'a ete defini par un admin.");
            return 0;
        }

        ServerLevel targetLevel = player.server.getLevel(dungeonSpawn.dimension());
        if (targetLevel == null) {
            CivMessages.error(player, "Le monde du donjon sauvegarde est introuvable.");
            return 0;
        }

        pendingTeleports.put(player.getUUID(), new PendingSpawnTeleport(
            player.getUUID(),
            player.serverLevel().dimension().location().toString(),
            player.getX(),
            player.getY(),
            player.getZ(),
            dungeonSpawn.dimension(),
            dungeonSpawn.x(),
            dungeonSpawn.y(),
            dungeonSpawn.z(),
            dungeonSpawn.yaw(),
            dungeonSpawn.pitch(),
            System.currentTimeMillis() + SPAWN_DELAY_MS
        ));
        CivMessages.info(player, "Ne bouge pas pendant 3 secondes pour etre teleporte au donjon.");
        return 1;
    }

    /**
     * A queued request: the start dimension id and position used for the movement check, the
     * destination with its facing, and the wall-clock time in milliseconds after which it runs.
     */
    private record PendingSpawnTeleport(
        UUID playerId,
        String startDimensionId,
        double startX,
        double startY,
        double startZ,
        ResourceKey<Level> targetDimension,
        double targetX,
        double targetY,
        double targetZ,
        float targetYaw,
        float targetPitch,
        long executeAtMs
    ) {
    }

    /**
     * A resolved destination together with the facing to apply on arrival.
     */
    private record SpawnTarget(
        ResourceKey<Level> targetDimension,
        double targetX,
        double targetY,
        double targetZ,
        float targetYaw,
        float targetPitch
    ) {
    }

    /**
     * Uses the saved mining spawn when one exists and its dimension is loaded; with no saved spawn
     * it uses the centre of the mining level's shared spawn block and the player's current facing.
     * Returns null, after messaging the player, when either level is missing.
     */
    private SpawnTarget resolveMiningSpawnTarget(ServerPlayer player) {
        ServerLevel targetLevel = player.server.getLevel(MINING_LEVEL);
        if (targetLevel == null) {
            CivMessages.error(player, "Le monde mondeminage est introuvable.");
            return null;
        }

        var savedSpawn = SpawnSavedData.get(targetLevel).getMiningSpawn();
        if (savedSpawn != null) {
            ServerLevel savedLevel = player.server.getLevel(savedSpawn.dimension());
            if (savedLevel == null) {
                CivMessages.error(player, "Le monde du spawn minage sauvegarde est introuvable.");
                return null;
            }
            return new SpawnTarget(savedSpawn.dimension(), savedSpawn.x(), savedSpawn.y(), savedSpawn.z(), savedSpawn.yaw(), savedSpawn.pitch());
        }

        BlockPos spawn = targetLevel.getSharedSpawnPos();
        return new SpawnTarget(targetLevel.dimension(), spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, player.getYRot(), player.getXRot());
    }
}
