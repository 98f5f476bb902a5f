/*
 * Adds /spawnermobs, which sends the sender one chat message listing every allowed mob with a
 * position number, display name and raw id.
 */
package com.weldemex.command;

import com.weldemex.config.WeldeMexConfig;
import com.weldemex.util.SpawnerHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commande : /spawnermobs
 * Affiche la liste de tous les mobs autorisés dans la configuration.
 */
public class ListMobsCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands
                .literal("spawnermobs")
                .requires(source -> source.hasPermission(WeldeMexConfig.getAdminLevel()))
                .executes(ListMobsCommand::execute);

        dispatcher.register(command);
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) {
        List<String> mobs = WeldeMexConfig.getAllowedMobs();

        // An empty list is reported as a failure with result 0, and nothing is listed.
        if (mobs.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("§c[WeldeMex] Aucun mob autorisé dans la configuration."));
            return 0;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("§6[WeldeMex] §eMobs autorisés (").append(mobs.size()).append(") :\n");

        for (int i = 0; i < mobs.size(); i++) {
            String mob = mobs.get(i);
            String displayName = SpawnerHelper.getMobDisplayName(mob);
            // Numbering starts at 1, so each line reads as its number and a dot, then the helper's
            // display name, then the raw id in parentheses.
            sb.append("§7").append(i + 1).append(". §f").append(displayName)
              .append(" §8(").append(mob).append(")\n");
        }

        sb.append("\n§7Utilisez §f/givespawner <mob> §7pour obtenir un spawner.");

        // Passing false keeps this listing private to the sender, unlike the give command, which
        // broadcasts.
        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }
}
