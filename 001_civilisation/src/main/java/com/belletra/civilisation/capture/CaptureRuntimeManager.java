/*
 * Runs tower captures on the server tick by tick. It reloads the shared sync data when its files
 * change, then for each subclaim counts owner-team and other-team players standing inside its
 * horizontal rectangle in the capture dimension. The first tick with enough attackers opens a
 * capture for the largest attacking team and shows a red bossbar. Later ticks move progress up or
 * down by elapsed time while that team still leads, and a full bar hands the subclaim and its zone
 * to that team and saves through the sync manager. Capture state lives only in the in-memory map
 * of active captures.
 */
package com.belletra.civilisation.capture;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.bossevents.CustomBossEvent;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CaptureRuntimeManager {
    /**
     * Only this dimension is processed; if the server has no level under this key, each tick
     * returns right after the reload check.
     */
    private static final ResourceKey<Level> CAPTURE_LEVEL = ResourceKey.create(
            Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("mondeminage", "mondeminage")
    );
    /**
     * Full capture time is 5 × 60 × 1000 = 300000 ms of uncontested advantage.
     */
    private static final long CAPTURE_TIME_MS = 5L * 60L * 1000L;
    /**
     * Fewest attacking players that must stand inside a subclaim; with fewer, any active capture
     * there is cancelled.
     */
    private static final int MIN_PLAYERS_TO_CAPTURE = 1;

    private final CaptureSyncManager syncManager;
    /**
     * Keyed by subclaim id; entries are replaced by a new record every tick because the record is
     * immutable, and nothing here writes them to the sync files.
     */
    private final Map<Integer, ActiveCapture> activeCaptures = new HashMap<>();

    public CaptureRuntimeManager(CaptureSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * The reload check runs before the dimension lookup, so edited files are picked up even on
     * ticks that do no capture work.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        syncManager.reloadIfChanged();
        ServerLevel level = event.getServer().getLevel(CAPTURE_LEVEL);
        if (level == null) {
            return;
        }
        CaptureSyncData data = syncManager.getData();
        if (data.subclaims.isEmpty()) {
            return;
        }

        // Only players in the capture dimension count, both for presence inside subclaims and as
        // bossbar viewers.
        List<ServerPlayer> onlinePlayers = event.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> player.serverLevel().dimension().equals(CAPTURE_LEVEL))
                .toList();
        // Maps lower-cased player name to lower-cased team; entries with a null name or team are
        // dropped, and on a duplicate name the later entry wins.
        Map<String, String> playerTeams = data.players.stream()
                .filter(player -> player.name != null && player.team != null)
                .collect(Collectors.toMap(player -> player.name.toLowerCase(), player -> player.team.toLowerCase(), (left, right) -> right));

        long now = System.currentTimeMillis();
        // Every subclaim is measured against the same instant, so all progress in one tick uses
        // one time base.
        for (CaptureSyncData.SubclaimData subclaim : data.subclaims) {
            processSubclaim(event, level, onlinePlayers, playerTeams, data, subclaim, now);
        }
    }

    /**
     * Forces a read of both sync files whatever their timestamps.
     */
    public void reloadNow() {
        syncManager.loadNow();
    }

    /**
     * The checks run in a fixed order: absent defenders, too few attackers, no leading team, first
     * tick, team change, then the progress update.
     */
    private void processSubclaim(ServerTickEvent.Post event, ServerLevel level, List<ServerPlayer> onlinePlayers, Map<String, String> playerTeams, CaptureSyncData data, CaptureSyncData.SubclaimData subclaim, long now) {
        Map<String, Integer> enemyCounts = new HashMap<>();
        int ownerCount = 0;
        String ownerTeam = normalize(subclaim.teamOwner);

        // Players whose name has no team entry count neither as owner nor as attacker.
        for (ServerPlayer player : onlinePlayers) {
            if (!isInsideSubclaim(player, subclaim)) {
                continue;
            }
            String playerTeam = playerTeams.get(normalize(player.getGameProfile().getName()));
            if (ownerTeam != null && ownerTeam.equals(playerTeam)) {
                ownerCount++;
                continue;
            }
            if (playerTeam != null) {
                enemyCounts.merge(playerTeam, 1, Integer::sum);
            }
        }

        int enemyCount = enemyCounts.values().stream().mapToInt(Integer::intValue).sum();
        // A subclaim whose owner is null or blank is neutral and skips the defender-online check
        // below.
        boolean neutral = ownerTeam == null;
        // Looks at every player in the dimension, not only those inside the subclaim, so one
        // owner-team player anywhere there keeps the tower attackable.
        boolean ownerOnline = ownerTeam != null && onlinePlayers.stream()
                .map(player -> playerTeams.get(normalize(player.getGameProfile().getName())))
                .filter(Objects::nonNull)
                .anyMatch(ownerTeam::equals);

        if (!neutral && !ownerOnline && enemyCount > 0) {
            cancelCapture(event.getServer().getCustomBossEvents(), subclaim.id, "Capture annulee sur " + subclaim.name + " : aucun defenseur connecte.");
            return;
        }

        int minPlayers = MIN_PLAYERS_TO_CAPTURE;
        if (enemyCount < minPlayers) {
            cancelCapture(event.getServer().getCustomBossEvents(), subclaim.id, "Capture annulee sur " + subclaim.name + " : pas assez de joueurs.");
            return;
        }

        // Ties between attacking teams are settled by HashMap iteration order, not by the counts.
        String dominantTeam = enemyCounts.entrySet().stream()
                .max(Comparator.comparingInt(Map.Entry::getValue))
                .map(Map.Entry::getKey)
                .orElse(null);
        if (dominantTeam == null) {
            return;
        }

        ActiveCapture active = activeCaptures.get(subclaim.id);
        // The first qualifying tick only creates the capture at progress 0 and announces it to
        // everyone in the level; no progress is added on that tick.
        if (active == null) {
            CustomBossEvent bossbar = createBossbar(event.getServer().getCustomBossEvents(), subclaim.id, subclaim.name, onlinePlayers);
            activeCaptures.put(subclaim.id, new ActiveCapture(subclaim.id, dominantTeam, 0.0D, now, bossbar));
            level.players().forEach(player -> player.sendSystemMessage(Component.literal("La tour " + subclaim.name + " est attaquee par l'equipe " + dominantTeam + ".")));
            return;
        }

        // If another team becomes the largest attacking group, the capture is cancelled; the next
        // tick starts a new one for that team from zero.
        if (!active.teamName().equals(dominantTeam)) {
            cancelCapture(event.getServer().getCustomBossEvents(), subclaim.id, "Capture interrompue sur " + subclaim.name + " : equipe differente.");
            return;
        }

        // Progress follows wall-clock time, not tick count. With 1000 ms since the last tick and
        // more attackers (all teams summed) than owners inside, it rises by 1000 / 300000 ≈
        // 0.0033. With more owners it falls by the same amount, and on equal counts it stays put.
        // It is clamped to [0, 1].
        double progress = active.progress();
        long delta = now - active.lastTickMs();
        if (enemyCount > ownerCount) {
            progress = Math.min(1.0D, progress + ((double) delta / CAPTURE_TIME_MS));
        } else if (ownerCount > enemyCount) {
            progress = Math.max(0.0D, progress - ((double) delta / CAPTURE_TIME_MS));
        }

        active.bossbar().setProgress((float) progress);
        // Rebuilt every tick so players who entered or left the dimension gain or lose the bar.
        refreshBossbarPlayers(active.bossbar(), onlinePlayers);
        // Storing now as lastTickMs makes the next delta cover only the time since this tick.
        activeCaptures.put(subclaim.id, new ActiveCapture(subclaim.id, active.teamName(), progress, now, active.bossbar()));

        if (progress >= 1.0D) {
            finishCapture(data, subclaim, dominantTeam, level, event.getServer().getCustomBossEvents());
        }
    }

    /**
     * Sets the new owner on the subclaim and on the first zone whose id matches zoneId. It
     * persists both sync files through saveNow, then drops the bossbar and the active entry and
     * broadcasts to the level.
     */
    private void finishCapture(CaptureSyncData data, CaptureSyncData.SubclaimData subclaim, String newOwner, ServerLevel level, CustomBossEvents bossEvents) {
        subclaim.teamOwner = newOwner;
        for (CaptureSyncData.ZoneData zone : data.zones) {
            if (zone.id == subclaim.zoneId) {
                zone.teamOwner = newOwner;
                break;
            }
        }
        syncManager.saveNow();
        removeBossbar(bossEvents, subclaim.id);
        activeCaptures.remove(subclaim.id);
        level.players().forEach(player -> player.sendSystemMessage(Component.literal("La tour " + subclaim.name + " et sa zone sont maintenant controlees par " + newOwner + ".")));
    }

    /**
     * Returns silently when no capture is active, so the cancel calls that repeat each tick while
     * conditions stay unmet send no messages. The message goes only to the current bossbar
     * viewers, copied before the bar is cleared.
     */
    private void cancelCapture(CustomBossEvents bossEvents, int subclaimId, String message) {
        ActiveCapture active = activeCaptures.remove(subclaimId);
        if (active == null) {
            return;
        }
        List<ServerPlayer> players = List.copyOf(active.bossbar().getPlayers());
        players.forEach(player -> player.sendSystemMessage(Component.literal(message)));
        clearBossbar(active.bossbar());
        removeBossbar(bossEvents, subclaimId);
    }

    /**
     * Reuses a bar already registered under the same id and resets its colour, overlay and
     * progress. The title is only set when the bar is created, so a reused bar keeps its earlier
     * title.
     */
    private CustomBossEvent createBossbar(CustomBossEvents bossEvents, int subclaimId, String name, List<ServerPlayer> onlinePlayers) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("civilisation", "subclaim_" + subclaimId);
        CustomBossEvent bossbar = bossEvents.get(id);
        if (bossbar == null) {
            bossbar = bossEvents.create(id, Component.literal("Capture : " + name));
        }
        bossbar.setColor(BossEvent.BossBarColor.RED);
        bossbar.setOverlay(BossEvent.BossBarOverlay.PROGRESS);
        bossbar.setProgress(0.0F);
        refreshBossbarPlayers(bossbar, onlinePlayers);
        return bossbar;
    }

    /**
     * Removes every viewer, then adds every player in the capture dimension, not only those near
     * the subclaim.
     */
    private void refreshBossbarPlayers(CustomBossEvent bossbar, List<ServerPlayer> onlinePlayers) {
        for (ServerPlayer player : List.copyOf(bossbar.getPlayers())) {
            bossbar.removePlayer(player);
        }
        onlinePlayers.forEach(bossbar::addPlayer);
    }

    /**
     * The id must be built exactly as in createBossbar for the lookup to find the bar.
     */
    private void removeBossbar(CustomBossEvents bossEvents, int subclaimId) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("civilisation", "subclaim_" + subclaimId);
        CustomBossEvent bossbar = bossEvents.get(id);
        if (bossbar != null) {
            clearBossbar(bossbar);
            bossEvents.remove(bossbar);
        }
    }

    /**
     * Hides the bar and drops all its viewers so clients stop showing it before it is
     * unregistered.
     */
    private void clearBossbar(CustomBossEvent bossbar) {
        bossbar.setVisible(false);
        for (ServerPlayer player : List.copyOf(bossbar.getPlayers())) {
            bossbar.removePlayer(player);
        }
    }

    /**
     * Only X and Z are tested, so any height counts. Bounds are inclusive and corner order does
     * not matter: x1 = 10, x2 = -5 gives the range [-5, 10].
     */
    private boolean isInsideSubclaim(ServerPlayer player, CaptureSyncData.SubclaimData subclaim) {
        double x = player.getX();
        double z = player.getZ();
        int minX = Math.min(subclaim.x1, subclaim.x2);
        int maxX = Math.max(subclaim.x1, subclaim.x2);
        int minZ = Math.min(subclaim.z1, subclaim.z2);
        int maxZ = Math.max(subclaim.z1, subclaim.z2);
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Null or blank becomes null; anything else is lower-cased to match the keys built in
     * onServerTick.
     */
    private String normalize(String value) {
        return value == null || value.isBlank() ? null : value.toLowerCase();
    }

    /**
     * lastTickMs is the time of the last progress update and is the base for the next delta.
     */
    private record ActiveCapture(int subclaimId, String teamName, double progress, long lastTickMs, CustomBossEvent bossbar) {}
}
