/*
 * Builds a three-row chest menu of a player's active quests and handles clicks on it. openMain
 * reads the current daily and monthly draws from the quest manager, then places a help book, one
 * icon per quest and filler. addQuest builds each icon from the player's stored progress and pin,
 * and binds the click handler. Every click, pin or claim, ends by calling openMain again, so the
 * menu is rebuilt from fresh data after each change.
 */
package com.belletra.civilisation.quest.gui;

import com.belletra.civilisation.economy.CivScoreboard;
import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.quest.Quest;
import com.belletra.civilisation.quest.QuestManager;
import com.belletra.civilisation.quest.QuestProgressData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Menu joueur des quêtes : quêtes quotidiennes actives (ligne 2) et mensuelles (ligne 3)
 * avec la progression du joueur.
 *
 * Clic gauche → réclamer la récompense d'une quête complétée,
 * clic droit → épingler / désépingler la quête dans la sidebar.
 */
public final class QuestGui {

    private QuestGui() {}

    public static void openMain(ServerPlayer player, QuestManager manager) {
        List<Quest> daily = manager.getActiveDailyQuests(player.server);
        List<Quest> monthly = manager.getActiveMonthlyQuests(player.server);

        CivGui.open(player, Component.literal("§6§l📜 Quêtes"), 3, b -> {
            b.decor(4, CivGui.withLore(new ItemStack(Items.BOOK), "§6§lVos quêtes",
                    "§eLigne 2 §7: quotidiennes", "§5Ligne 3 §7: mensuelles",
                    "", "§aClic gauche §f→ Réclamer", "§bClic droit §f→ Épingler / désépingler"));
            // The draw holds 3 daily and 2 monthly quests (slots 10-12 and 19-20).
            for (int i = 0; i < daily.size(); i++) addQuest(b, 10 + i, player, manager, daily.get(i));
            // Monthly quests start at slot 19, the second slot of the third row, just below the
            // daily ones that start at slot 10.
            for (int i = 0; i < monthly.size(); i++) addQuest(b, 19 + i, player, manager, monthly.get(i));
            // Filler is applied only after the book and every quest icon are set.
            b.fill(CivGui.FILLER);
        });
    }

    private static void addQuest(CivGui.Builder b, int slot, ServerPlayer player, QuestManager manager, Quest quest) {
        QuestProgressData data = QuestProgressData.get(player.server);
        // Read without creating a state, so opening the menu does not start a quest's time limit.
        QuestProgressData.PlayerQuestState state = data.getAllStates(player.getUUID())
                .getOrDefault(quest.getId(), new QuestProgressData.PlayerQuestState());
        boolean pinned = data.isPinned(player.getUUID(), quest.getId());
        // Claimed is tested before completed, so a quest that is both shows as claimed.
        String status = state.claimed ? "§8✔ Récompense réclamée"
                : state.completed ? "§a✔ Complétée §7- clic gauche pour réclamer"
                : "§eEn cours";

        // Shown progress is clamped to the target, so progress 12 on a 10-unit quest reads 10/10;
        // a missing description prints empty and a missing reward prints 0 Unios.
        ItemStack icon = CivGui.withLore(
                new ItemStack("daily".equals(quest.getPeriod()) ? Items.CLOCK : Items.ENDER_EYE),
                quest.getDifficultyColor() + quest.getTypeIcon() + " " + quest.getName(),
                "§7" + (quest.getDescription() == null ? "" : quest.getDescription()),
                "§7Progression : §f" + Math.min(state.progress, quest.getAmount()) + "/" + quest.getAmount()
                        + " §7(" + state.percent(quest.getAmount()) + "%)",
                "§7Récompense : §e" + (quest.getReward() != null ? quest.getReward().getMoney() : 0) + " Unios",
                status,
                pinned ? "§b📌 Épinglée §7- clic droit pour désépingler" : "§7Clic droit pour épingler");

        // The handler keeps the data and state read when the icon was built; p is the player who
        // clicked.
        b.set(slot, icon, (btn, type, p) -> {
            // Button 1 is the right click; every other button value falls through to claiming.
            if (btn == 1) {
                // Un seul pin par joueur : épingler remplace le précédent.
                if (data.isPinned(p.getUUID(), quest.getId())) {
                    data.setPinnedQuest(p.getUUID(), null);
                    CivScoreboard.updatePinnedQuest(p, null, 0, 0);
                } else {
                    data.setPinnedQuest(p.getUUID(), quest.getId());
                    // The sidebar gets the progress captured when this menu was built, not a fresh
                    // read.
                    CivScoreboard.updatePinnedQuest(p, quest.getName(), state.progress, quest.getAmount());
                }
            } else {
                // No completion check is made here before calling claimReward.
                manager.claimReward(p, quest.getId());
            }
            // Reopening rebuilds every icon, so the new pin or claim state shows at once.
            openMain(p, manager);
        });
    }
}
