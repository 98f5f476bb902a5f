/*
 * Enforces territory rules in the capture dimension: it cancels block breaks, placements and
 * right-clicks, strips protected blocks from explosions and teleports players out of zones they
 * may not stand in. Before reading zones, subclaims, players or alliances from the shared
 * CaptureSyncManager, the code calls reloadIfChanged on it, so each decision uses current data.
 * Subclaims are tested first and deny even creative operators. Zone rules go through
 * checkBlockAccess or checkEntryAccess, which share resolveOwnedZoneAccess for team and alliance
 * logic. A denial yields a ProtectionResult that sendProtectionMessage turns into a chat line,
 * throttled per player.
 */
package com.belletra.civilisation.protection;

import com.belletra.civilisation.capture.CaptureSyncData;
import com.belletra.civilisation.capture.CaptureSyncManager;
import com.belletra.civilisation.data.SpawnSavedData;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ProtectionManager {
    /**
     * Dimension key compared against every level; events from any other dimension fall through as
     * allowed.
     */
    private static final ResourceKey<Level> CAPTURE_LEVEL = ResourceKey.create(
            Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("mondeminage", "mondeminage"));
    /**
     * Minimum gap between two protection messages to the same player. For example, a message sent
     * at 0 ms suppresses another at 1500 ms, but one at 2000 ms is sent.
     */
    private static final long MESSAGE_COOLDOWN_MS = 2_000L;

    private final CaptureSyncManager syncManager;
    /**
     * Per-player timestamp of the last protection message. Block handlers and the tick-based
     * ejection share it, so they throttle each other.
     */
    private final Map<UUID, Long> lastMessageAt = new HashMap<>();

    public ProtectionManager(CaptureSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    public void onBreakBlock(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Subclaim denial comes before checkBlockAccess, so the creative operator bypass does not
        // apply inside a subclaim.
        if (isInsideProtectedSubclaim(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("Tour protegee : impossible de casser des blocs ici."));
            return;
        }
        // Outside a subclaim, normal zone rules decide. A denied result both cancels the event and
        // sends a throttled message.
        ProtectionResult result = checkBlockAccess(player, event.getPos());
        if (!result.allowed()) {
            event.setCanceled(true);
            sendProtectionMessage(player, result);
        }
    }

    public void onPlaceBlock(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isInsideProtectedSubclaim(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("Tour protegee : impossible de placer des blocs ici."));
            return;
        }
        ProtectionResult result = checkBlockAccess(player, event.getPos());
        if (!result.allowed()) {
            event.setCanceled(true);
            sendProtectionMessage(player, result);
        }
    }

    /**
     * Same checks as onPlaceBlock, applied to the multi-block event's own position.
     */
    public void onMultiPlaceBlock(BlockEvent.EntityMultiPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isInsideProtectedSubclaim(player.level(), event.getPos())) {
            event.setCanceled(true);
            player.sendSystemMessage(Component.literal("Tour protegee : impossible de placer des blocs ici."));
            return;
        }
        ProtectionResult result = checkBlockAccess(player, event.getPos());
        if (!result.allowed()) {
            event.setCanceled(true);
            sendProtectionMessage(player, result);
        }
    }

    /**
     * Right-clicks are not subject to subclaim protection, only to zone access.
     */
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A recognised crate block skips every zone check, so players can use crates inside zones
        // they otherwise cannot touch.
        if (isAllowedCrateInteraction(player.serverLevel(), event.getPos())) {
            return;
        }
        ProtectionResult result = checkBlockAccess(player, event.getPos());
        if (!result.allowed()) {
            event.setCanceled(true);
            sendProtectionMessage(player, result);
        }
    }

    /**
     * Looks up an optional integration by reflection, so this class works whether or not that
     * library is on the classpath. A missing class, a missing method or an exception thrown inside
     * an invoked method all count as "not a crate".
     */
    public static boolean isAllowedCrateInteraction(ServerLevel level, BlockPos pos) {
        try {
            Class<?> mainClass = Class.forName(EXCELLENT_CRATES_MAIN_CLASS);
            Method getCrateManager = mainClass.getMethod("getCrateManager");
            // Invoked with a null target, so getCrateManager must be static on the looked-up
            // class.
            Object crateManager = getCrateManager.invoke(null);
            if (crateManager == null) {
                return false;
            }
            // The dimension is passed as its full namespace:path string, together with the block
            // position.
            String dim = level.dimension().location().toString();
            Method getCrateByBlock = crateManager.getClass().getMethod("getCrateByBlock", String.class, BlockPos.class);
            Object crate = getCrateByBlock.invoke(crateManager, dim, pos);
            return crate != null;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Explosions elsewhere are left untouched. In the capture dimension, any block inside a zone
     * of any owner, neutral included, or inside a subclaim is spared.
     */
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (!level.dimension().equals(CAPTURE_LEVEL)) {
            return;
        }
        syncManager.reloadIfChanged();
        CaptureSyncData data = syncManager.getData();
        // Removing positions from the affected list keeps those blocks intact while the rest of
        // the explosion still applies.
        event.getAffectedBlocks().removeIf(pos -> isProtected(data, pos) || findSubclaim(data, pos) != null);
    }

    /**
     * Runs every server tick. getLevel returns null when the capture dimension is not present, in
     * which case nothing happens.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(CAPTURE_LEVEL);
        if (level == null) {
            return;
        }
        syncManager.reloadIfChanged();
        // Only players currently in the capture level are scanned, and each is checked at its own
        // block position.
        for (ServerPlayer player : level.players()) {
            ProtectionResult result = checkEntryAccess(player, player.blockPosition());
            if (!result.allowed()) {
                // The player is moved first and then told why. The message cooldown stops repeated
                // chat while the player keeps walking back in.
                teleportToMiningSpawn(player, level);
                sendProtectionMessage(player, result);
            }
        }
    }

    /**
     * Order matters: dimension first, then operator bypass, then zone lookup. Positions outside
     * every zone and all other dimensions are freely editable.
     */
    private ProtectionResult checkBlockAccess(ServerPlayer player, BlockPos pos) {
        if (!player.serverLevel().dimension().equals(CAPTURE_LEVEL)) {
            return ProtectionResult.allowAll();
        }
        if (hasCreativeOpBypass(player)) {
            return ProtectionResult.allowAll();
        }

        syncManager.reloadIfChanged();
        CaptureSyncData data = syncManager.getData();
        CaptureSyncData.ZoneData zone = findZone(data, pos);
        if (zone == null) {
            return ProtectionResult.allowAll();
        }
        // Neutral zones deny every modification, with no team or alliance exception.
        if (isNeutral(zone.teamOwner)) {
            return ProtectionResult.neutralZone(zone.name);
        }

        return resolveOwnedZoneAccess(player, data, zone);
    }

    /**
     * Unlike checkBlockAccess, neutral zones are open for entry. A "passage" alliance grants entry
     * only, since it is not accepted in resolveOwnedZoneAccess.
     */
    private ProtectionResult checkEntryAccess(ServerPlayer player, BlockPos pos) {
        if (!player.serverLevel().dimension().equals(CAPTURE_LEVEL)) {
            return ProtectionResult.allowAll();
        }
        if (hasCreativeOpBypass(player)) {
            return ProtectionResult.allowAll();
        }

        syncManager.reloadIfChanged();
        CaptureSyncData data = syncManager.getData();
        CaptureSyncData.ZoneData zone = findZone(data, pos);
        if (zone == null || isNeutral(zone.teamOwner)) {
            return ProtectionResult.allowAll();
        }

        String playerName = normalize(player.getGameProfile().getName());
        String ownerTeam = normalize(zone.teamOwner);
        String alliancePermission = getAlliancePermission(data, ownerTeam, playerName);
        if ("passage".equals(alliancePermission)) {
            return ProtectionResult.allowAll();
        }

        return resolveOwnedZoneAccess(player, data, zone);
    }

    /**
     * Grants access to the owning team, to any player with a "coequipier" alliance, and to a
     * "visiteur" only while another owner-team member is online in the same level. For example,
     * player "Alice" on team "Red" is allowed in a zone owned by "red", because both sides are
     * lowercased before comparison.
     */
    private ProtectionResult resolveOwnedZoneAccess(ServerPlayer player, CaptureSyncData data, CaptureSyncData.ZoneData zone) {
        String playerName = normalize(player.getGameProfile().getName());
        String ownerTeam = normalize(zone.teamOwner);
        // Maps lowercased player name to lowercased team. Entries with a blank name or team are
        // skipped, and for a duplicate name the last entry wins.
        Map<String, String> playerTeams = data.players.stream()
                .filter((entry) -> entry.name != null && !entry.name.isBlank() && normalize(entry.team) != null)
                .collect(Collectors.toMap(
                        (entry) -> normalize(entry.name),
                        (entry) -> normalize(entry.team),
                        (left, right) -> right));

        // A player absent from the roster gets null and can only be let in through an alliance.
        String playerTeam = playerTeams.get(playerName);
        if (ownerTeam != null && ownerTeam.equals(playerTeam)) {
            return ProtectionResult.allowAll();
        }

        String alliancePermission = getAlliancePermission(data, ownerTeam, playerName);
        if ("coequipier".equals(alliancePermission)) {
            return ProtectionResult.allowAll();
        }
        // The defender search excludes the visitor's own name, so a visitor who is also listed on
        // the owner team cannot count as their own defender.
        if ("visiteur".equals(alliancePermission) && hasOwnerDefenderOnline(player.serverLevel().players(), playerTeams, ownerTeam, playerName)) {
            return ProtectionResult.allowAll();
        }

        // The raw, non-normalised owner name is kept for display in the message, and the
        // permission is kept so the message can explain why "visiteur" or "passage" was not
        // enough.
        return new ProtectionResult(false, zone.name, zone.teamOwner, alliancePermission, false);
    }

    private boolean isProtected(CaptureSyncData data, BlockPos pos) {
        return findZone(data, pos) != null;
    }

    private boolean isInsideProtectedSubclaim(Level level, BlockPos pos) {
        syncManager.reloadIfChanged();
        CaptureSyncData data = syncManager.getData();
        return level.dimension().equals(CAPTURE_LEVEL) && findSubclaim(data, pos) != null;
    }

    /**
     * Zones are columns: Y is ignored and bounds are inclusive. The first matching zone in list
     * order wins when zones overlap, and stored min and max values are assumed to be ordered.
     */
    private CaptureSyncData.ZoneData findZone(CaptureSyncData data, BlockPos pos) {
        for (CaptureSyncData.ZoneData zone : data.zones) {
            if (pos.getX() >= zone.minX && pos.getX() <= zone.maxX
                    && pos.getZ() >= zone.minZ && pos.getZ() <= zone.maxZ) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Unlike zones, subclaim corners may be given in either order; min and max are computed per
     * entry, so (10,0) to (0,5) covers the same area as (0,0) to (10,5).
     */
    private CaptureSyncData.SubclaimData findSubclaim(CaptureSyncData data, BlockPos pos) {
        for (CaptureSyncData.SubclaimData subclaim : data.subclaims) {
            int minX = Math.min(subclaim.x1, subclaim.x2);
            int maxX = Math.max(subclaim.x1, subclaim.x2);
            int minZ = Math.min(subclaim.z1, subclaim.z2);
            int maxZ = Math.max(subclaim.z1, subclaim.z2);
            if (pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ) {
                return subclaim;
            }
        }
        return null;
    }

    /**
     * Matches the owner team and target player case-insensitively and returns the first matching
     * alliance's permission in lowercase, or null when none matches.
     */
    private String getAlliancePermission(CaptureSyncData data, String ownerTeam, String playerName) {
        for (CaptureSyncData.AllianceData alliance : data.alliances) {
            if (Objects.equals(normalize(alliance.ownerTeam), ownerTeam)
                    && Objects.equals(normalize(alliance.targetPlayer), playerName)) {
                return normalize(alliance.permission);
            }
        }
        return null;
    }

    /**
     * Counts only players in the level passed in, not players elsewhere on the server. Online
     * players missing from the roster are dropped before the team comparison.
     */
    private boolean hasOwnerDefenderOnline(List<ServerPlayer> onlinePlayers, Map<String, String> playerTeams, String ownerTeam, String excludedPlayer) {
        return onlinePlayers.stream()
                .map((online) -> normalize(online.getGameProfile().getName()))
                .filter((name) -> !Objects.equals(name, excludedPlayer))
                .map(playerTeams::get)
                .filter(Objects::nonNull)
                .anyMatch(ownerTeam::equals);
    }

    private void sendProtectionMessage(ServerPlayer player, ProtectionResult result) {
        long now = System.currentTimeMillis();
        long last = lastMessageAt.getOrDefault(player.getUUID(), 0L);
        if (now - last < MESSAGE_COOLDOWN_MS) {
            return;
        }
        lastMessageAt.put(player.getUUID(), now);

        // Neutral zones get the neutral wording. Owned zones name the team. A permission hint is
        // appended when the denied player held "visiteur" or "passage".
        String message = "Zone protegee";
        if (result.neutralZone()) {
            message += " : " + result.zoneName() + " est neutre et ne peut pas etre modifiee.";
        } else if (result.ownerTeam() != null) {
            message += " : " + result.zoneName() + " appartient a l'equipe " + result.ownerTeam() + ".";
        }
        if ("visiteur".equals(result.permission())) {
            message += " Aucun defenseur n'est connecte pour ton acces visiteur.";
        } else if ("passage".equals(result.permission())) {
            message += " Ton acces passage permet seulement d'entrer dans la zone.";
        }
        player.sendSystemMessage(Component.literal(message));
    }

    private void teleportToMiningSpawn(ServerPlayer player, ServerLevel level) {
        // Prefer the saved mining spawn; fall back to the level's shared spawn.
        SpawnSavedData.SpawnEntry savedSpawn = SpawnSavedData.get(level).getMiningSpawn();
        if (savedSpawn != null) {
            // The saved spawn may name another dimension. If that dimension is not loaded, the
            // shared spawn of the capture level is used instead.
            ServerLevel savedLevel = player.server.getLevel(savedSpawn.dimension());
            if (savedLevel != null) {
                player.teleportTo(savedLevel, savedSpawn.x(), savedSpawn.y(), savedSpawn.z(), Set.of(), savedSpawn.yaw(), savedSpawn.pitch());
                return;
            }
        }
        // The shared spawn is a block position, so 0.5 is added on X and Z to land in the block's
        // centre, and the player's current rotation is kept.
        BlockPos spawn = level.getSharedSpawnPos();
        player.teleportTo(level, spawn.getX() + 0.5D, spawn.getY(), spawn.getZ() + 0.5D, Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * A missing or blank owner, "neutral" and "none", in any letter case, all count as unowned.
     */
    private boolean isNeutral(String teamOwner) {
        String normalized = normalize(teamOwner);
        return normalized == null
                || "neutral".equals(normalized)
                || "none".equals(normalized);
    }

    /**
     * Requires both creative mode and permission level 2 or higher; either one alone gives no
     * bypass.
     */
    private boolean hasCreativeOpBypass(ServerPlayer player) {
        return player.isCreative() && player.hasPermissions(2);
    }

    /**
     * Collapses null and blank strings to null so they never equal a real name or team, and
     * lowercases the rest for case-insensitive matching.
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? null : value.toLowerCase();
    }

    // Main class of the optional IxvaTia integration.
    private static final String EXCELLENT_CRATES_MAIN_CLASS = "net.ixvatia.IxvaTia";

    /**
     * allowed is the only field the handlers test. The other fields feed the message text, and
     * neutralZone selects the neutral wording.
     */
    private record ProtectionResult(boolean allowed, String zoneName, String ownerTeam, String permission, boolean neutralZone) {
        static ProtectionResult allowAll() {
            return new ProtectionResult(true, null, null, null, false);
        }

        static ProtectionResult neutralZone(String zoneName) {
            return new ProtectionResult(false, zoneName, null, null, true);
        }
    }
}
