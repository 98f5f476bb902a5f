package com.belletra.civilisation.antixray;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaire principal de la détection XRAY côté serveur.
 *
 * Écoute les cassages de blocs, maintient un {@link XrayTracker} par joueur,
 * calcule le score toutes les {@link XrayConfig#SCORE_INTERVAL_TICKS} ticks
 * et délègue les logs/alertes à {@link XrayLogger}.
 */
public final class XrayProtectionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CivilisationMod/XrayProtectionManager");

    /** Trackers actifs par UUID de joueur. */
    private final Map<UUID, XrayTracker> trackers = new ConcurrentHashMap<>();

    /** Dernière valeur de niveau de suspicion par joueur (pour détecter les transitions). */
    private final Map<UUID, XrayScoreCalculator.SuspicionLevel> prevLevels = new ConcurrentHashMap<>();

    /** Timestamp du dernier envoi Discord par joueur (cooldown anti-spam). */
    private final Map<UUID, Long> lastDiscordAlert = new ConcurrentHashMap<>();
    /** Nombre de vérifications suspectes consécutives par joueur. */
    private final Map<UUID, Integer> consecutiveChecks = new ConcurrentHashMap<>();
    /** Compteur de ticks pour le déclenchement périodique. */
    private int tickCount = 0;

    // ═══════════════════════════════════════════════════════════════════════
    // ÉCOUTEURS D'ÉVÉNEMENTS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Chaque cassage de bloc est enregistré dans le tracker du joueur.
     * On ne collecte que côté serveur.
     */
    public void onBreakBlock(BlockEvent.BreakEvent event) {
        // Only breaks by a server-side player in a server level are recorded.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel)) return;

        BlockPos   pos   = event.getPos();
        // The block is read while the break event is handled, before it is removed, so this is the
        // block being broken.
        BlockState state = event.getLevel().getBlockState(pos);
        boolean isOre = XrayConfig.HIDDEN_ORES.contains(state.getBlock());

        // Every break is recorded, ore or not, in any game mode. The mode and operator filters
        // apply only at scoring time, so creative-mode breaks also build up in the tracker.
        trackers.computeIfAbsent(player.getUUID(), k -> new XrayTracker())
                .recordBlockMined(pos, isOre);
    }

    /**
     * Appelé toutes les {@link XrayConfig#SCORE_INTERVAL_TICKS} ticks ; calcule le score
     * de chaque joueur en survie/aventure (hors opérateurs) et envoie des alertes si les
     * seuils sont dépassés.
     */
    private void checkAllScores() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID uuid = player.getUUID();
            GameType gm = player.gameMode.getGameModeForPlayer();
            // Only survival or adventure players without permission level 2 are scored. Everyone
            // else is skipped, but their trackers are kept.
            if (gm == GameType.SURVIVAL || gm == GameType.ADVENTURE) {
                if (player.hasPermissions(2)) continue;
            } else continue;
            XrayTracker tracker = trackers.get(uuid);
            if (tracker == null) continue;

            // Pas assez de données → ignore
            if (!XrayScoreCalculator.hasEnoughData(tracker)) continue;

            double score = XrayScoreCalculator.computeScore(tracker);
            XrayScoreCalculator.SuspicionLevel newLevel = XrayScoreCalculator.getLevel(score);

            // A NORMAL result resets both the streak and the stored level. Any later rise then
            // needs three fresh checks and is logged again from NORMAL.
            if (newLevel == XrayScoreCalculator.SuspicionLevel.NORMAL) {
                consecutiveChecks.put(uuid, 0);
                prevLevels.put(uuid, newLevel);
                continue;
            }

            // The streak starts at 1 when absent. Below the threshold, prevLevels is not updated,
            // so the rise is still detected once the streak reaches 3. For example, if checks 1
            // and 2 are SUSPECT and skipped, check 3 logs NORMAL to SUSPECT.
            int streak = consecutiveChecks.merge(uuid, 1, Integer::sum);
            if (streak < XrayConfig.CONSECUTIVE_CHECKS_REQUIRED) continue;

            XrayScoreCalculator.SuspicionLevel prevLevel = prevLevels.getOrDefault(uuid,
                    XrayScoreCalculator.SuspicionLevel.NORMAL);

            // Log uniquement quand le niveau monte (pas à chaque check)
            if (newLevel.ordinal() > prevLevel.ordinal()) {
                String event = (newLevel == XrayScoreCalculator.SuspicionLevel.CHEAT)
                        ? XrayLogger.EVENT_CHEAT
                        : XrayLogger.EVENT_SUSPECT;

                LOGGER.warn("[AntiXray] {} → {} | score={} | streak={}", player.getName().getString(),
                        newLevel, String.format("%.1f", score), streak);

                XrayLogger.log(player, score, event, tracker.getLastOrePos());
            }

            // Alerte Discord — uniquement pour CHEAT, avec cooldown
            if (newLevel == XrayScoreCalculator.SuspicionLevel.CHEAT) {
                // The default of 0 lets the first CHEAT check through. The timestamp is stored
                // even when the escalation send above already went out, so that send also starts
                // the 10-minute cooldown. After that, a player who stays at CHEAT triggers one
                // resend every 10 minutes.
                long now = System.currentTimeMillis();
                long last = lastDiscordAlert.getOrDefault(uuid, 0L);
                if (now - last >= XrayConfig.DISCORD_COOLDOWN_MS) {
                    lastDiscordAlert.put(uuid, now);
                    // On n'envoie via XrayLogger que si pas déjà envoyé plus haut
                    if (newLevel.ordinal() <= prevLevel.ordinal()) {
                        XrayLogger.log(player, score, XrayLogger.EVENT_CHEAT,
                                tracker.getLastOrePos());
                    }
                }
            }

            // This is reached only when the streak has reached the threshold, so a level is never
            // stored while the player is still building up a streak.
            prevLevels.put(uuid, newLevel);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // NETTOYAGE
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Supprime les données du joueur à la déconnexion pour libérer la mémoire.
     */
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All four maps are cleared, so a reconnecting player starts with an empty tracker, streak
        // and Discord cooldown.
        UUID uuid = event.getEntity().getUUID();
        trackers.remove(uuid);
        prevLevels.remove(uuid);
        lastDiscordAlert.remove(uuid);
        consecutiveChecks.remove(uuid);
    }

    /**
     * Tick périodique — déclenche {@link #checkAllScores()} toutes les N ticks.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        tickCount++;
        // Scoring runs on every 100th tick the counter sees: ticks 100, 200, and so on.
        if (tickCount % XrayConfig.SCORE_INTERVAL_TICKS != 0) return;
        checkAllScores();
    }
}
