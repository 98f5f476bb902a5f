/*
 * Adds /spawnerreload, which reloads the configuration and reports the resulting mob count, admin
 * level and delay range in one message, or the exception text if reloading throws.
 */
package com.weldemex.command;

import com.weldemex.config.WeldeMexConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commande : /spawnerreload
 * Recharge la configuration.
 */
public class ReloadConfigCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands
                .literal("spawnerreload")
                .requires(source -> source.hasPermission(WeldeMexConfig.getAdminLevel()))
                .executes(ReloadConfigCommand::execute);

        dispatcher.register(command);
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        try {
            WeldeMexConfig.reload();
            // The summary is built after reload returns, so it shows the freshly read values, with
            // delays given in ticks; passing true broadcasts it to other operators.
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§a[WeldeMex] Configuration rechargée avec succès!\n" +
                "§7• Mobs autorisés: §f" + WeldeMexConfig.getAllowedMobs().size() + "\n" +
                "§7• Niveau admin: §f" + WeldeMexConfig.getAdminLevel() + "\n" +
                "§7• Délai: §f" + WeldeMexConfig.getMinDelay() + "§7-§f" +
                WeldeMexConfig.getMaxDelay() + " §7ticks"
            ), true);
            return 1;
        } catch (Exception e) {
            // Any exception from reloading is caught here and shown with its message, and the
            // command returns 0.
            ctx.getSource().sendFailure(Component.literal(
                "§c[WeldeMex] Erreur lors du rechargement: " + e.getMessage()
            ));
            return 0;
        }
    }
}
