/*
 * Handles player-to-player teleport requests in two stages: the target must accept or deny a
 * request within 20 seconds, and the requester must then stay still through a 5-second wait before
 * being moved to the target. Open requests sit in a map keyed by target, and accepted teleports
 * sit in a map keyed by requester. The command methods fill and drain these maps, and the
 * server-tick handler expires stale requests and completes or cancels waiting teleports. Both maps
 * are ConcurrentHashMaps, so their value iterators support remove and do not fail when entries
 * change mid-iteration. Timing uses wall-clock milliseconds, not game ticks.
 */
package com.belletra.civilisation.tpa;

import com.belletra.civilisation.util.CivMessages;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TpaManager {
    /**
     * The chat messages write out "20 secondes" separately, so they must be kept in step with this
     * value.
     */
    private static final long REQUEST_TIMEOUT_MS = 20_000L;
    /**
     * The accept messages write out the 5 seconds separately from this value.
     */
    private static final long TELEPORT_DELAY_MS = 5_000L;
    /**
     * This is a squared distance, compared against distanceToSqr, so the requester may drift at
     * most 0.1 blocks (0.1 × 0.1 = 0.01); a 0.2-block step gives 0.04 and cancels the teleport.
     */
    private static final double MOVE_CANCEL_DISTANCE_SQR = 0.01D;

    /**
     * Each target holds one pending request, so a second request to the same target overwrites the
     * first without telling its sender, while one requester can have requests open to several
     * targets.
     */
    private final Map<UUID, TpaRequest> requestsByTarget = new ConcurrentHashMap<>();
    /**
     * Accepted teleports still waiting out the delay, at most one per requester; a later
     * acceptance for the same requester replaces the earlier one.
     */
    private final Map<UUID, PendingTeleport> teleportsByRequester = new ConcurrentHashMap<>();

    /**
     * Both passes share the single timestamp taken here, once after each server tick.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        MinecraftServer server = event.getServer();

        expireRequests(server, now);
        processTeleports(server, now);
    }

    /**
     * Returns 1 after storing the request and messaging both players, or 0 when a player targets
     * themself.
     */
    public int requestTeleport(ServerPlayer requester, ServerPlayer target) {
        if (requester.getUUID().equals(target.getUUID())) {
            CivMessages.warn(requester, "Tu ne peux pas t'envoyer une demande de teleportation a toi-meme.");
            return 0;
        }

        requestsByTarget.put(target.getUUID(), new TpaRequest(
                requester.getUUID(),
                target.getUUID(),
                System.currentTimeMillis() + REQUEST_TIMEOUT_MS));
        // A new request silently drops any accepted teleport this requester is still waiting on.
        teleportsByRequester.remove(requester.getUUID());

        CivMessages.info(requester, "Demande de teleportation envoyee a " + target.getGameProfile().getName() + ". Elle expirera dans 20 secondes.");
        CivMessages.info(target, requester.getGameProfile().getName() + " souhaite se teleporter a toi. Utilise /tpaccept pour accepter ou /tpdeny pour refuser.");
        return 1;
    }

    public int acceptTeleport(ServerPlayer target) {
        // The request is removed before the online check, so accepting while the requester is
        // offline still consumes it and returns 0.
        TpaRequest request = requestsByTarget.remove(target.getUUID());
        if (request == null) {
            CivMessages.warn(target, "Aucune demande de teleportation en attente.");
            return 0;
        }

        ServerPlayer requester = target.server.getPlayerList().getPlayer(request.requesterId());
        if (requester == null) {
            CivMessages.warn(target, "Le joueur qui a envoye la demande n'est plus connecte.");
            return 0;
        }

        // Snapshots the requester's dimension and position at acceptance; processTeleports
        // measures movement against this snapshot, while the destination is read from the target
        // only when the delay ends.
        teleportsByRequester.put(requester.getUUID(), new PendingTeleport(
                requester.getUUID(),
                target.getUUID(),
                requester.serverLevel().dimension().location().toString(),
                requester.getX(),
                requester.getY(),
                requester.getZ(),
                System.currentTimeMillis() + TELEPORT_DELAY_MS));

        CivMessages.success(requester, target.getGameProfile().getName() + " a accepte ta demande. Ne bouge pas pendant 5 secondes.");
        CivMessages.info(target, "Tu as accepte la demande de " + requester.getGameProfile().getName() + ". S'il ne bouge pas pendant 5 secondes, il sera teleporte a toi.");
        return 1;
    }

    /**
     * Returns 1 whenever a request existed, even when its sender has left and only the target gets
     * a message.
     */
    public int denyTeleport(ServerPlayer target) {
        TpaRequest request = requestsByTarget.remove(target.getUUID());
        if (request == null) {
            CivMessages.warn(target, "Aucune demande de teleportation en attente.");
            return 0;
        }

        ServerPlayer requester = target.server.getPlayerList().getPlayer(request.requesterId());
        if (requester != null) {
            CivMessages.warn(requester, target.getGameProfile().getName() + " a refuse ta demande de teleportation.");
        }
        CivMessages.warn(target, "Demande de teleportation refusee.");
        return 1;
    }

    private void expireRequests(MinecraftServer server, long now) {
        Iterator<TpaRequest> iterator = requestsByTarget.values().iterator();
        while (iterator.hasNext()) {
            TpaRequest request = iterator.next();
            // A request expires once now reaches expiresAtMs; one sent at time t is dropped on the
            // first tick at or after t + 20000.
            if (now < request.expiresAtMs()) {
                continue;
            }

            // Removed before any messaging, so the entry goes even when neither player is online
            // to be told.
            iterator.remove();
            ServerPlayer requester = server.getPlayerList().getPlayer(request.requesterId());
            ServerPlayer target = server.getPlayerList().getPlayer(request.targetId());

            if (requester != null) {
                CivMessages.warn(requester, "Ta demande de teleportation a expire.");
            }
            if (target != null) {
                CivMessages.warn(target, "La demande de teleportation recue a expire.");
            }
        }
    }

    private void processTeleports(MinecraftServer server, long now) {
        Iterator<PendingTeleport> iterator = teleportsByRequester.values().iterator();
        while (iterator.hasNext()) {
            PendingTeleport pending = iterator.next();
            ServerPlayer requester = server.getPlayerList().getPlayer(pending.requesterId());
            ServerPlayer target = server.getPlayerList().getPlayer(pending.targetId());

            // If either player is offline the teleport is dropped and whichever one remains is
            // warned.
            if (requester == null || target == null) {
                if (requester != null) {
                    CivMessages.warn(requester, "Teleportation annulee : l'autre joueur n'est plus connecte.");
                }
                if (target != null) {
                    CivMessages.warn(target, "Teleportation annulee : l'autre joueur n'est plus connecte.");
                }
                iterator.remove();
                continue;
            }

            // Dimension is compared by its id string because distance alone cannot tell two
            // dimensions apart at the same coordinates.
            boolean movedDimension = !requester.serverLevel().dimension().location().toString().equals(pending.dimensionId());
            double movedDistance = requester.distanceToSqr(pending.x(), pending.y(), pending.z());
            if (movedDimension || movedDistance > MOVE_CANCEL_DISTANCE_SQR) {
                CivMessages.warn(requester, "Teleportation annulee : tu as bouge avant la fin des 5 secondes.");
                CivMessages.warn(target, "Teleportation annulee : " + requester.getGameProfile().getName() + " a bouge.");
                iterator.remove();
                continue;
            }

            // Movement is checked on every tick before the time check, so leaving the spot at any
            // point during the wait cancels, and only a requester who stayed still reaches the
            // teleport.
            if (now < pending.executeAtMs()) {
                continue;
            }

            // Moves the requester to the target's current level, position and facing; the empty
            // set marks no coordinate as relative, so all values are absolute.
            requester.teleportTo(
                    target.serverLevel(),
                    target.getX(),
                    target.getY(),
                    target.getZ(),
                    Set.of(),
                    target.getYRot(),
                    target.getXRot());
            CivMessages.success(requester, "Teleportation effectuee vers " + target.getGameProfile().getName() + ".");
            CivMessages.success(target, requester.getGameProfile().getName() + " a ete teleporte jusqu'a toi.");
            iterator.remove();
        }
    }

    /**
     * Sender, recipient and absolute expiry time in epoch milliseconds.
     */
    private record TpaRequest(UUID requesterId, UUID targetId, long expiresAtMs) {
    }

    /**
     * One accepted teleport: who moves, to whom, the requester's dimension id and position at
     * acceptance, and when to execute.
     */
    private record PendingTeleport(UUID requesterId, UUID targetId, String dimensionId, double x, double y, double z,
            long executeAtMs) {
    }
}
