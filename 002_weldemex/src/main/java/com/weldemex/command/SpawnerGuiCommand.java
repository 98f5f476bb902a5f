/*
 * Adds /spawnergui, which opens the mob selection menu for the executing player after checking
 * that at least one mob is allowed.
 */
package com.weldemex.command;

import com.weldemex.config.WeldeMexConfig;
import com.weldemex.gui.SpawnerGuiMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;

/**
 * Commande : /spawnergui
 * Ouvre l'interface graphique de sélection de spawner.
 */
public class SpawnerGuiCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands
                .literal("spawnergui")
                .requires(source -> source.hasPermission(WeldeMexConfig.getAdminLevel()))
                .executes(SpawnerGuiCommand::execute);

        dispatcher.register(command);
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Throws for non-player sources such as the console, since a menu needs a player to open
        // on.
        ServerPlayer player = ctx.getSource().getPlayerOrException();

        // Refusing here keeps an empty menu from opening; the command returns 0.
        if (WeldeMexConfig.getAllowedMobs().isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(
                "§c[WeldeMex] Aucun mob autorise dans la configuration."
            ));
            return 0;
        }

        // The server calls this factory with a new container id and the player's inventory, and
        // the literal title carries § colour codes.
        player.openMenu(new SimpleMenuProvider(
            (containerId, playerInventory, p) -> new SpawnerGuiMenu(containerId, playerInventory, p),
            Component.literal("§8[§6WeldeMex§8] §eChoisir un Spawner")
        ));

        return 1;
    }
}
