package com.belletra.civilisation.economy;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.BlankFormat;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Builds the server-wide sidebar from fake score holders. Each line's text is the holder name, and
 * its score only sets the order, highest on top. BlankFormat hides the numbers, and every player
 * sees the same lines.
 */
public final class CivScoreboard {

    private static final String OBJ_NAME = "civ_sidebar";

    // Titre (score élevé = tout en haut)
    private static final int S_SEP_TOP     = 1000;
    private static final int S_UNIOS_LBL   = 999;
    // 998 → 51 réservés aux lignes joueurs
    private static final int S_SEP_MID     = 50;  // entre joueurs et AH
    private static final int S_AH          = 49;  // ligne AH
    private static final int S_SEP_BOT     = 48;  // séparateur avant quête épinglée
    private static final int S_QUEST_NAME  = 47;
    private static final int S_QUEST_BAR   = 46;

    private CivScoreboard() {}

    // ════════════════════════════════════════════════════════════════════════
    // Initialisation (appelée au démarrage du serveur)
    // ════════════════════════════════════════════════════════════════════════

    public static void init(MinecraftServer server) {
        Scoreboard sb = server.getScoreboard();

        // Supprimer l'ancien objectif si présent
        Objective old = sb.getObjective(OBJ_NAME);
        // Removing the objective drops every line scored under it, so each start rebuilds the
        // sidebar from nothing.
        if (old != null) sb.removeObjective(old);

        // Créer un objectif DUMMY sans affichage numérique (BlankFormat)
        Objective obj = sb.addObjective(
                OBJ_NAME,
                ObjectiveCriteria.DUMMY,
                Component.literal("§6§lWar of Contry"),
                ObjectiveCriteria.RenderType.INTEGER,
                true, // displayAutoUpdate
                BlankFormat.INSTANCE
        );

        // Afficher dans la sidebar
        sb.setDisplayObjective(DisplaySlot.SIDEBAR, obj);

        // Ligne décorative supérieure
        fakeScore(sb, obj, LINE_SEP_TOP, S_SEP_TOP);

        // Label Unios
        fakeScore(sb, obj, LINE_UNIOS_LBL, S_UNIOS_LBL);

        // Séparateur milieu
        fakeScore(sb, obj, LINE_SEP_MID, S_SEP_MID);

        // Séparateur bas (avant quête)
        fakeScore(sb, obj, LINE_SEP_BOT, S_SEP_BOT);

        // Ligne AH initiale
        updateAhLine(server, EconomyData.get(server).getAuctionListings().size());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Mise à jour du solde d'un joueur
    // ════════════════════════════════════════════════════════════════════════

    public static void updatePlayerBalance(ServerPlayer player) {
        MinecraftServer server = player.server;
        Scoreboard sb  = server.getScoreboard();
        Objective  obj = sb.getObjective(OBJ_NAME);
        if (obj == null) return;

        // The balance is part of the holder name, so a new balance makes a new line. The old one
        // must be reset first, or both would show.
        EconomyData data    = EconomyData.get(server);
        long        balance = data.getBalance(player.getUUID());

        // Supprimer l'ancienne ligne du joueur (par son nom préfixé)
        removePlayerLine(sb, obj, player.getName().getString());

        // Ajouter la nouvelle ligne avec préfixe §f pour la distinguer
        String lineName = PREFIX_PLAYER + player.getName().getString() + " : §e" + balance + " Unios";
        // The slot comes from the player's current position in the online list. Other players'
        // lines keep the score from their own last update, so after someone leaves, two lines can
        // share a score.
        int    slot     = getPlayerSlot(server, player);
        fakeScore(sb, obj, lineName, slot);
    }

    public static void removePlayer(ServerPlayer player) {
        Scoreboard sb  = player.server.getScoreboard();
        Objective  obj = sb.getObjective(OBJ_NAME);
        if (obj == null) return;
        removePlayerLine(sb, obj, player.getName().getString());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Mise à jour de la ligne AH
    // ════════════════════════════════════════════════════════════════════════

    public static void updateAhLine(MinecraftServer server, int count) {
        Scoreboard sb  = server.getScoreboard();
        Objective  obj = sb.getObjective(OBJ_NAME);
        if (obj == null) return;

        // Purger les anciennes lignes AH
        List<ScoreHolder> toRemove = sb.getTrackedPlayers().stream()
                .filter(h -> h.getScoreboardName().startsWith(PREFIX_AH))
                .toList();
        // getTrackedPlayers covers holders of every objective, but the reset targets only obj. The
        // purge leaves a single AH line at a time.
        for (ScoreHolder h : toRemove) sb.resetSinglePlayerScore(h, obj);

        // 0 and 1 stay singular ("0 annonce", "1 annonce"), while 2 gives "2 annonces".
        String line = PREFIX_AH + count + " annonce" + (count > 1 ? "s" : "");
        fakeScore(sb, obj, line, S_AH);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Quête épinglée (HUD progression)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Met à jour la ligne de quête épinglée dans la sidebar.
     * Si questName est null, efface la ligne.
     */
    public static void updatePinnedQuest(ServerPlayer player,
                                         String questName, int progress, int maxProgress) {
        MinecraftServer server = player.server;
        Scoreboard sb  = server.getScoreboard();
        Objective  obj = sb.getObjective(OBJ_NAME);
        if (obj == null) return;

        // Purger les anciennes lignes de quête
        List<ScoreHolder> toRemove = sb.getTrackedPlayers().stream()
                .filter(h -> h.getScoreboardName().startsWith(PREFIX_QUEST)
                        || h.getScoreboardName().startsWith(LINE_QUEST_BAR))
                .toList();
        // Quest lines are global: a call for any player clears whatever quest line an earlier call
        // left. The bare "§b" bar prefix also matches the quest name line.
        for (ScoreHolder h : toRemove) sb.resetSinglePlayerScore(h, obj);

        if (questName == null) return;

        // Ligne nom (score 47)
        String questLine = PREFIX_QUEST + questName;
        fakeScore(sb, obj, questLine, S_QUEST_NAME);

        // Ligne barre de progression (score 46)
        int barLength = 20;
        // With progress 3 of 8: 3/8 × 20 = 7.5, which rounds to 8 green blocks and 12 grey,
        // followed by " 3/8". Progress above the maximum is capped at 20 on the next line. A
        // negative progress leaves every block grey.
        int filled = (int) Math.round((double) progress / maxProgress * barLength);
        filled = Math.min(filled, barLength);
        StringBuilder bar = new StringBuilder(LINE_QUEST_BAR);
        for (int i = 0; i < barLength; i++) {
            if (i < filled) bar.append("§a█");  // vert = rempli
            else             bar.append("§7█");  // gris = vide
        }
        bar.append(" §f").append(progress).append("/").append(maxProgress);
        fakeScore(sb, obj, bar.toString(), S_QUEST_BAR);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Utilitaires privés
    // ════════════════════════════════════════════════════════════════════════

    private static void fakeScore(Scoreboard sb, Objective obj, String name, int score) {
        // forNameOnly holders are tied to no entity, and the same text always yields the same
        // holder, so a repeated call only moves its score.
        sb.getOrCreatePlayerScore(ScoreHolder.forNameOnly(name), obj).set(score);
    }

    private static void removePlayerLine(Scoreboard sb, Objective obj, String playerName) {
        // The trailing " : " keeps a search for "Bob" from also matching the line of "Bobby".
        String search = PREFIX_PLAYER + playerName + " : ";
        List<ScoreHolder> old = sb.getTrackedPlayers().stream()
                .filter(h -> h.getScoreboardName().startsWith(search))
                .toList();
        for (ScoreHolder h : old) sb.resetSinglePlayerScore(h, obj);
    }

    /**
     * Retourne l'index de slot du joueur dans la sidebar.
     * Les joueurs occupent les slots [51 .. 998], l'ordre suit la liste des joueurs connectés.
     */
    private static int getPlayerSlot(MinecraftServer server, ServerPlayer player) {
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        // Index 0 gets 998 and index 1 gets 997. From index 947 on, every player shares 51, just
        // above the middle separator. The vanilla sidebar shows only the 15 highest scores, so a
        // long player list pushes the lowest lines (quest bar, quest name, bottom separator, AH)
        // out of view.
        int idx = players.indexOf(player);
        // A player absent from the list is placed as if first, in slot 998.
        if (idx < 0) idx = 0;
        // Joueurs entre le bas (S_SEP_MID+1=51) et le haut (S_UNIOS_LBL-1=998)
        return Math.max(S_SEP_MID + 1, S_UNIOS_LBL - 1 - idx);
    }

    // Préfixes constants
    private static final String PREFIX_PLAYER = "§f";             // distingue du titre doré
    /**
     * The purges match these prefixes with startsWith, so each kind of line needs a prefix that no
     * other line starts with. Separators and the label begin with other colour codes and are never
     * purged.
     */
    private static final String PREFIX_AH     = "§a\ud83c\udff7 AH : ";
    private static final String PREFIX_QUEST  = "§b\ud83d\udccc ";
    private static final String LINE_QUEST_BAR = "§b";

    // Labels
    private static final String LINE_SEP_TOP  = "§e§l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    private static final String LINE_UNIOS_LBL = "§6§l\ud83d\udcb0  Unios";
    private static final String LINE_SEP_MID  = "§7\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
    private static final String LINE_SEP_BOT  = "§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
}
