/*
 * Queues a delayed trip to the player's saved home and completes or cancels it from the server
 * tick. requestHomeTeleport records where the player stands, the home's position and a wall-clock
 * deadline in a map keyed by player UUID. onServerTick then checks every entry: it drops it if the
 * player is offline, cancels it if they changed dimension or moved, and teleports them once the
 * deadline passes. Both methods share the concurrent map, and a finished or cancelled entry is
 * removed through the iterator during the tick.
 */
package com.belletra.civilisation.home;

import com.belletra.civilisation.data.HomeSavedData;
import com.belletra.civilisation.util.CivMessages;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Téléportation home avec délai.
 *
 * <p>Le joueur peut déclencher une téléportation vers son home avec une attente de 3 secondes
 * et interruption s'il bouge.</p>
 */
public final class HomeTeleportManager {
    /**
     * The delay is measured in wall-clock milliseconds, not ticks, so it stays three seconds even
     * if the server lags.
     */
    private static final long HOME_DELAY_MS = 3_000L;
    /**
     * This is a squared distance, so the limit is 0.1 blocks; any step larger than that cancels
     * the teleport.
     */
    private static final double MOVE_CANCEL_DISTANCE_SQR = 0.01D;

    /**
     * Holds at most one pending teleport per player, because a new request overwrites the old one.
     */
    private final Map<UUID, PendingHomeTeleport> pendingTeleports = new ConcurrentHashMap<>();

    public void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        MinecraftServer server = event.getServer();
        Iterator<PendingHomeTeleport> iterator = pendingTeleports.values().iterator();
        while (iterator.hasNext()) {
            PendingHomeTeleport pending = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            if (player == null) {
                iterator.remove();
                continue;
            }
            // Dimensions are compared by the string form of their id, which matches the format
            // stored in startDimensionId when the request was made.
            boolean movedDimension = !player.serverLevel().dimension().location().toString().equals(pending.startDimensionId());
            double movedDistance = player.distanceToSqr(pending.startX(), pending.startY(), pending.startZ());
            // Movement is checked before the deadline, so moving on the very tick the delay runs
            // out still cancels the teleport.
            if (movedDimension || movedDistance > MOVE_CANCEL_DISTANCE_SQR) {
                CivMessages.warn(player, "Teleportation home annulee : tu as bouge avant la fin des 3 secondes.");
                iterator.remove();
                continue;
            }
            // Example: a request at 10 000 ms sets the deadline to 13 000; a tick at 12 999 waits,
            // and the first tick at or after 13 000 teleports.
            if (now < pending.executeAtMs()) {
                continue;
            }
            ServerLevel targetLevel = server.getLevel(pending.targetDimension());
            if (targetLevel == null) {
                CivMessages.error(player, "Teleportation home impossible : le monde du home est introuvable.");
                iterator.remove();
                continue;
            }
            // An empty flag set makes every coordinate and the rotation absolute.
            player.teleportTo(
                    targetLevel,
                    pending.targetX(),
                    pending.targetY(),
                    pending.targetZ(),
                    Set.of(),
                    pending.targetYaw(),
                    pending.targetPitch()
            );
            CivMessages.success(player, "Teleporte a ton home.");
            iterator.remove();
        }
    }

    /**
     * Returns 1 when a teleport is queued and 0 when the player has no home. Calling it again
     * while waiting resets the start position and restarts the three seconds.
     */
    public int requestHomeTeleport(ServerPlayer player) {
        HomeSavedData data = HomeSavedData.get(player.serverLevel());
        HomeSavedData.HomeEntry home = data.getHome(player.getUUID());
        if (home == null) {
            CivMessages.warn(player, "Aucun home enregistre.");
            return 0;
        }
        pendingTeleports.put(player.getUUID(), new PendingHomeTeleport(
                player.getUUID(),
                player.serverLevel().dimension().location().toString(),
                player.getX(),
                player.getY(),
                player.getZ(),
                home.dimension(),
                home.x(),
                home.y(),
                home.z(),
                home.yaw(),
                home.pitch(),
                System.currentTimeMillis() + HOME_DELAY_MS
        ));
        CivMessages.info(player, "Ne bouge pas pendant 3 secondes pour etre teleporte a ton home.");
        return 1;
    }

    private record PendingHomeTeleport(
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
    ) {}
}
