/*
 * Protects a spawn region and the team spawn regions held in saved data. Block break, place and
 * interact events inside any of these regions are cancelled, and mobs that join inside the spawn
 * region are removed. onServerTick visits every player in every level: it first adjusts flight,
 * then sends players who do not bypass back to a spawn point when they fall far below the world or
 * stand in another team's region. A dimension counts as spawn-managed when it holds the mining
 * spawn or a complete region, and those dimensions are held at a fixed daytime.
 */
package com.belletra.civilisation.spawn;

import com.belletra.civilisation.capture.CaptureSyncData;
import com.belletra.civilisation.capture.CaptureSyncManager;
import com.belletra.civilisation.data.SpawnRegionSavedData;
import com.belletra.civilisation.data.SpawnSavedData;
import com.belletra.civilisation.data.TeamSpawnRegionsSavedData;
import com.belletra.civilisation.protection.ProtectionManager;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SpawnProtectionManager {
    /**
     * Minimum gap between two messages to the same player, shared by every message type sent
     * through sendMessage.
     */
    private static final long MESSAGE_COOLDOWN_MS = 2000L;
    /**
     * Time of day written each tick into spawn-managed levels; setting it every tick holds the
     * clock at this value.
     */
    private static final long DAY_TIME = 1000L;
    /**
     * Dimension key of the mining world; teleportToLevelSpawn sends rescued and expelled players
     * there when that level is loaded.
     */
    private static final ResourceKey<Level> MINING_LEVEL = ResourceKey.create(
        Registries.DIMENSION,
        ResourceLocation.fromNamespaceAndPath("mondeminage", "mondeminage")
    );

    private final CaptureSyncManager syncManager;
    /**
     * Wall-clock time of the last message sent to each player, read and written only by
     * sendMessage.
     */
    private final Map<UUID, Long> lastMessageAt = new ConcurrentHashMap<>();
    /**
     * Each player's mayfly value from before the spawn removed it; an entry exists only while the
     * restriction is applied and is removed when flight is given back.
     */
    private final Map<UUID, Boolean> restoredMayFly = new ConcurrentHashMap<>();

    public SpawnProtectionManager(CaptureSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * Cancels the break when the block lies in the spawn region or any team region; the check uses
     * only the position, so a player's own team region is protected as well.
     */
    public void onBreakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (canBypass(player)) {
            return;
        }
        if (isProtectedSpawnBlock(player.serverLevel(), event.getPos())) {
            event.setCanceled(true);
            sendMessage(player, "Spawn protege : impossible de casser des blocs ici.");
        }
    }

    public void onPlaceBlock(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (canBypass(player)) {
            return;
        }
        if (isProtectedSpawnBlock(player.serverLevel(), event.getPos())) {
            event.setCanceled(true);
            sendMessage(player, "Spawn protege : impossible de placer des blocs ici.");
        }
    }

    public void onMultiPlaceBlock(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (canBypass(player)) {
            return;
        }
        if (isProtectedSpawnBlock(player.serverLevel(), event.getPos())) {
            event.setCanceled(true);
            sendMessage(player, "Spawn protege : impossible de placer des blocs ici.");
        }
    }

    /**
     * Crate interactions allowed by ProtectionManager are let through before the region test, so
     * they still work inside protected areas.
     */
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (canBypass(player)) {
            return;
        }
        if (ProtectionManager.isAllowedCrateInteraction(player.serverLevel(), event.getPos())) {
            return;
        }
        if (isProtectedSpawnBlock(player.serverLevel(), event.getPos())) {
            event.setCanceled(true);
            sendMessage(player, "Spawn protege : impossible d'interagir avec les blocs ici.");
        }
    }

    /**
     * Only Mob entities are affected, and only by the spawn region, not by team regions;
     * cancelling the join and discarding the entity keeps it out of the level.
     */
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        Entity entity = event.getEntity();
        if (!(entity instanceof Mob) || entity instanceof ServerPlayer) {
            return;
        }

        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }

        if (isInSpawnRegion(level, entity.blockPosition())) {
            event.setCanceled(true);
            entity.discard();
        }
    }

    /**
     * Per player, flight is updated before the bypass check, so bypassing players still get
     * earlier flight restored; the void rescue comes before the team-area check and skips it for
     * that tick through continue.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        // Called before the player loop, so every getPlayerTeam lookup in this tick reads the sync
        // manager's data as it stands after this call.
        syncManager.reloadIfChanged();
        for (ServerLevel level : event.getServer().getAllLevels()) {
            keepSpawnDimensionInDaylight(level);
            // A copy: a player sent to another level leaves this level's list at once.
            for (ServerPlayer player : List.copyOf(level.players())) {
                updateSpawnFlightRestriction(level, player);
                if (canBypass(player)) {
                    continue;
                }
                if (shouldRescueFromVoid(level, player)) {
                    teleportToLevelSpawn(player, level);
                    sendMessage(player, "Retour au spawn : chute dans le void detectee.");
                    continue;
                }

                String forbiddenTeam = getForbiddenTeamArea(level, player);
                if (forbiddenTeam != null) {
                    teleportToLevelSpawn(player, level);
                    sendMessage(player, "Zone d'equipe protegee : cet espace est reserve a l'equipe " + forbiddenTeam + ".");
                }
            }
        }
    }

    /**
     * True for positions in the spawn region or in any team region, whichever team owns it.
     */
    private boolean isProtectedSpawnBlock(ServerLevel level, BlockPos pos) {
        return isInSpawnRegion(level, pos) || getTeamSpawnOwner(level, pos) != null;
    }

    private boolean isInSpawnRegion(ServerLevel level, BlockPos pos) {
        return SpawnRegionSavedData.get(level).contains(level, pos);
    }

    private boolean isLeavingSpawnBounds(ServerLevel level, ServerPlayer player) {
        SpawnRegionSavedData spawnRegion = SpawnRegionSavedData.get(level);
        if (!spawnRegion.hasCompleteRegion()) {
            return false;
        }

        if (!isSpawnManagedDimension(level)) {
            return false;
        }

        BlockPos pos = player.blockPosition();
        return !spawnRegion.contains(level, pos);
    }

    /**
     * Only in spawn-managed dimensions. Example: with a minimum build height of -64, a player is
     * rescued once their Y drops below -72.
     */
    private boolean shouldRescueFromVoid(ServerLevel level, ServerPlayer player) {
        if (!isSpawnManagedDimension(level)) {
            return false;
        }

        return player.getY() < level.getMinBuildHeight() - 8;
    }

    /**
     * Checks the saved mining spawn first, then the complete spawn region, then each complete team
     * region, and returns true at the first one whose dimension (the first corner's, for regions)
     * is this level.
     */
    private boolean isSpawnManagedDimension(ServerLevel level) {
        SpawnSavedData.SpawnEntry savedSpawn = SpawnSavedData.get(level).getMiningSpawn();
        if (savedSpawn != null && savedSpawn.dimension().equals(level.dimension())) {
            return true;
        }

        SpawnRegionSavedData spawnRegion = SpawnRegionSavedData.get(level);
        if (spawnRegion.hasCompleteRegion() && spawnRegion.getPos1() != null && spawnRegion.getPos1().dimension().equals(level.dimension())) {
            return true;
        }

        for (TeamSpawnRegionsSavedData.TeamSpawnRegion region : TeamSpawnRegionsSavedData.get(level).getRegions().values()) {
            if (region.isComplete() && region.pos1() != null && region.pos1().dimension().equals(level.dimension())) {
                return true;
            }
        }

        return false;
    }

    private void keepSpawnDimensionInDaylight(ServerLevel level) {
        if (!isSpawnManagedDimension(level)) {
            return;
        }
        level.setDayTime(DAY_TIME);
    }

    /**
     * Returns the key of the first team region containing the position, or null when none does;
     * with overlapping regions the map's iteration order decides which key is returned.
     */
    private String getTeamSpawnOwner(ServerLevel level, BlockPos pos) {
        for (var entry : TeamSpawnRegionsSavedData.get(level).getRegions().entrySet()) {
            if (entry.getValue().contains(level, pos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the first containing region whose key differs from the player's team. A player with
     * no team gets null from getPlayerTeam, so every region they stand in counts as forbidden; a
     * key counts as the player's own only when it equals the trimmed, lower-cased team name.
     */
    private String getForbiddenTeamArea(ServerLevel level, ServerPlayer player) {
        String playerTeam = getPlayerTeam(player);
        for (var entry : TeamSpawnRegionsSavedData.get(level).getRegions().entrySet()) {
            if (!entry.getValue().contains(level, player.blockPosition())) {
                continue;
            }
            if (Objects.equals(entry.getKey(), playerTeam)) {
                continue;
            }
            return entry.getKey();
        }
        return null;
    }

    /**
     * Finds the first entry whose name matches the game profile name ignoring case and whose team
     * is not blank, and returns that team trimmed and lower-cased, or null when no entry matches.
     */
    private String getPlayerTeam(ServerPlayer player) {
        CaptureSyncData data = syncManager.getData();
        return data.players.stream()
            .filter(entry -> entry.name != null && normalize(entry.team) != null)
            .filter(entry -> entry.name.equalsIgnoreCase(player.getGameProfile().getName()))
            .map(entry -> normalize(entry.team))
            .findFirst()
            .orElse(null);
    }

    /**
     * Falls back in three steps: the current level's shared spawn when the mining level is not
     * loaded; otherwise the mining spawn saved in the mining level's data, with its own facing,
     * when its dimension is loaded; otherwise the mining level's shared spawn. The 0.5 offsets
     * centre the player on the spawn block, and both shared-spawn cases keep the player's current
     * facing.
     */
    private void teleportToLevelSpawn(ServerPlayer player, ServerLevel level) {
        ServerLevel targetLevel = player.server.getLevel(MINING_LEVEL);
        if (targetLevel == null) {
            BlockPos spawn = level.getSharedSpawnPos();
            player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
            return;
        }

        SpawnSavedData.SpawnEntry savedSpawn = SpawnSavedData.get(targetLevel).getMiningSpawn();
        if (savedSpawn != null) {
            ServerLevel savedLevel = player.server.getLevel(savedSpawn.dimension());
            if (savedLevel != null) {
                player.teleportTo(savedLevel, savedSpawn.x(), savedSpawn.y(), savedSpawn.z(), Set.of(), savedSpawn.yaw(), savedSpawn.pitch());
                return;
            }
        }

        BlockPos spawn = targetLevel.getSharedSpawnPos();
        player.teleportTo(targetLevel, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * Only players inside the spawn region who neither bypass nor spectate are restricted; anyone
     * else has flight restored if an entry was saved.
     */
    private void updateSpawnFlightRestriction(ServerLevel level, ServerPlayer player) {
        boolean inSpawn = isInSpawnRegion(level, player.blockPosition());
        if (canBypass(player) || !inSpawn || player.isSpectator()) {
            restoreFlightIfNeeded(player);
            return;
        }

        boolean canFly = player.getAbilities().mayfly;
        boolean isFlying = player.getAbilities().flying;
        // Nothing to take away, so no entry is recorded and no message is sent.
        if (!canFly && !isFlying) {
            return;
        }

        // putIfAbsent keeps the value seen when the restriction first applied, so a later pass
        // cannot replace it with the false written below.
        restoredMayFly.putIfAbsent(player.getUUID(), canFly);
        player.getAbilities().mayfly = false;
        // The message goes only to players who were in the air; players who merely could fly lose
        // that ability silently.
        if (isFlying) {
            sendMessage(player, "Le fly est desactive dans le spawn.");
        }
        player.getAbilities().flying = false;
        // Sends the changed abilities to the client so it stops letting the player fly.
        player.onUpdateAbilities();
    }

    /**
     * A missing entry means this manager never removed the player's flight, so abilities are left
     * as they are.
     */
    private void restoreFlightIfNeeded(ServerPlayer player) {
        Boolean previousMayFly = restoredMayFly.remove(player.getUUID());
        if (previousMayFly == null) {
            return;
        }

        player.getAbilities().mayfly = previousMayFly;
        // If flight was not allowed before, flying is cleared too so the player cannot stay
        // airborne.
        if (!previousMayFly) {
            player.getAbilities().flying = false;
        }
        player.onUpdateAbilities();
    }

    private void sendMessage(ServerPlayer player, String message) {
        // Example: a message at 1000 ms blocks others until 3000 ms; one at 2500 ms is dropped
        // without updating the stored time. With no entry the default of 0 lets the first message
        // through.
        long now = System.currentTimeMillis();
        long last = lastMessageAt.getOrDefault(player.getUUID(), 0L);
        if (now - last < MESSAGE_COOLDOWN_MS) {
            return;
        }
        lastMessageAt.put(player.getUUID(), now);
        player.sendSystemMessage(Component.literal(message));
    }

    /**
     * Turns null or blank strings into null and any other string into trimmed lower-case text.
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? null : value.trim().toLowerCase();
    }

    /**
     * Requires both creative mode and permission level 2; either one alone gives no bypass.
     */
    private boolean canBypass(ServerPlayer player) {
        return player.isCreative() && player.hasPermissions(2);
    }
}
