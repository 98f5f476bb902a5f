/*
 * Registers the /civresearch command tree. The bare command and the admin literal only send a sync
 * packet to the caller through the network handler, while the two coffre literals open chest menus
 * directly. Those menus read the research data held by the territory manager and the server's
 * economy data. The admin branch and its coffre child need permission level 2.
 */
package com.belletra.civilisation.research;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.network.CivilisationNetworkHandler;
import com.belletra.civilisation.territory.TerritoryManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Commandes de recherche.
 *
 * Joueurs :
 *   /civresearch                — écran de l'arbre de recherche
 *   /civresearch coffre         — branches de recherche en coffre
 *
 * Admins (OP 2) :
 *   /civresearch admin          — écran d'édition du catalogue (aussi le bouton « Reload »)
 *   /civresearch admin coffre   — édition du catalogue en coffre
 */
public final class ResearchCommands {

    private ResearchCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each executes returns 1, the success count Brigadier reports; getPlayerOrException fails
        // the command when the source is not a player, such as the server console.
        dispatcher.register(Commands.literal("civresearch")
                .executes(ctx -> {
                    CivilisationNetworkHandler.sendPlayerSync(ctx.getSource().getPlayerOrException());
                    return 1;
                })
                .then(Commands.literal("coffre")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            TerritoryManager tm = CivilisationMod.getTerritoryManager();
                            // The research data is taken from the territory manager's field, so
                            // the player and admin chest menus read the same instance that manager
                            // holds.
                            ResearchGui.openBranchPicker(player, tm, tm.researchData, EconomyData.get(player.server));
                            return 1;
                        }))
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            // The level 2 requirement set on admin also covers its coffre child,
                            // which Brigadier hides from sources below that level.
                            CivilisationNetworkHandler.sendAdminSync(ctx.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.literal("coffre")
                                .executes(ctx -> {
                                    // The admin menu is opened for the calling player, so the
                                    // console cannot use this branch either.
                                    ServerPlayer admin = ctx.getSource().getPlayerOrException();
                                    TerritoryManager tm = CivilisationMod.getTerritoryManager();
                                    ResearchGui.openAdminMenu(admin, tm, tm.researchData, EconomyData.get(admin.server), 0);
                                    return 1;
                                }))));
    }
}
