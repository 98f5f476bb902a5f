/*
 * Builds the /givespawner command, suggests allowed mob ids and online player names while the
 * player types, and hands out a spawner item. The self form and the named-player form each resolve
 * a ServerPlayer and then meet in giveSpawnerToPlayer. That method normalizes the id, checks it
 * against the configured allow list, creates the item, and puts it in the inventory or on the
 * ground. Each path returns 1 on success and 0 on any refusal or caught error.
 */
package com.weldemex.command;

import com.weldemex.config.WeldeMexConfig;
import com.weldemex.util.SpawnerHelper;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Commande : /givespawner <mob> [joueur]
 * Donne un Spawner du mob spécifié au joueur.
 */
public class GiveSpawnerCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands
                .literal("givespawner")
                .requires(source -> source.hasPermission(WeldeMexConfig.getAdminLevel()))
                // Variante : /givespawner <mob>
                .then(Commands.argument("mob", StringArgumentType.word())
                        .suggests(GiveSpawnerCommand::suggestMobs)
                        .executes(ctx -> executeGiveToSelf(ctx, StringArgumentType.getString(ctx, "mob")))
                        // Variante : /givespawner <mob> <joueur>
                        .then(Commands.argument("target", StringArgumentType.word())
                                .suggests(GiveSpawnerCommand::suggestPlayers)
                                .executes(ctx -> executeGiveToPlayer(ctx,
                                        StringArgumentType.getString(ctx, "mob"),
                                        StringArgumentType.getString(ctx, "target")))
                        )
                );

        dispatcher.register(command);
    }

    // --- Suggestions d'autocomplétion ---

    private static CompletableFuture<Suggestions> suggestMobs(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        String input = builder.getRemaining().toLowerCase();
        for (String mob : WeldeMexConfig.getAllowedMobs()) {
            // Only the typed text is lowercased. An id matches on its full form or on the part
            // after the colon, so typing zom suggests minecraft:zombie, and the full namespaced id
            // is what gets inserted.
            if (mob.startsWith(input) || mob.split(":")[1].startsWith(input)) {
                builder.suggest(mob);
            }
        }
        return builder.buildFuture();
    }

    private static CompletableFuture<Suggestions> suggestPlayers(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        String input = builder.getRemaining().toLowerCase();
        // Suggestions stay empty when the source has no server.
        if (ctx.getSource().getServer() != null) {
            for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers()) {
                if (player.getName().getString().toLowerCase().startsWith(input)) {
                    builder.suggest(player.getName().getString());
                }
            }
        }
        return builder.buildFuture();
    }

    // --- Exécution ---

    private static int executeGiveToSelf(CommandContext<CommandSourceStack> ctx, String mobId)
            throws CommandSyntaxException {
        // Throws when the source is not a player, such as the console, so the console must use the
        // form with a player name.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        return giveSpawnerToPlayer(ctx, player, mobId);
    }

    private static int executeGiveToPlayer(CommandContext<CommandSourceStack> ctx, String mobId, String targetName)
            throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().getServer()
                .getPlayerList()
                .getPlayerByName(targetName);

        // No online player by that name: the command reports it and returns 0 before any config
        // check or item creation.
        if (target == null) {
            ctx.getSource().sendFailure(Component.literal("§cJoueur introuvable : §f" + targetName));
            return 0;
        }

        return giveSpawnerToPlayer(ctx, target, mobId);
    }

    private static int giveSpawnerToPlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String mobId) {
        try {
            // Normalized once, so the allow-list check, item creation and display name all use the
            // same id.
            String normalizedMob = SpawnerHelper.normalizeMobId(mobId);

            // Vérifier si le mob est autorisé
            if (!WeldeMexConfig.isMobAllowed(normalizedMob)) {
                ctx.getSource().sendFailure(Component.literal(
                    "§cMob non autorisé : §f" + normalizedMob + "\n§7Utilisez §f/givespawner§7 avec autocomplétion pour voir les mobs disponibles."
                ));
                return 0;
            }

            // Créer l'item spawner
            Optional<ItemStack> spawnerOpt = SpawnerHelper.createSpawnerItem(normalizedMob);
            if (spawnerOpt.isEmpty()) {
                ctx.getSource().sendFailure(Component.literal(
                    "§cErreur lors de la création du spawner pour : §f" + normalizedMob
                ));
                return 0;
            }

            // Donner l'item au joueur
            ItemStack spawner = spawnerOpt.get();
            // When add reports false, the same stack is dropped next to the player instead and the
            // sender is told.
            boolean added = player.getInventory().add(spawner);
            if (!added) {
                player.drop(spawner, false);
                ctx.getSource().sendSystemMessage(Component.literal(
                    "§eInventaire plein : le spawner a été posé au sol."
                ));
            }

            String displayName = SpawnerHelper.getMobDisplayName(normalizedMob);
            // Passing true also broadcasts the message to other operators and the server log.
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§aSpawner §e" + displayName + " §adonné à §f" + player.getName().getString() + "§a."
            ), true);

            // Notifier le joueur cible
            if (!player.equals(ctx.getSource().getEntity())) {
                // Only a target other than the command's entity gets this notice; from the console
                // the source entity is null, so the target is told.
                player.sendSystemMessage(Component.literal(
                    "§aVous avez reçu un §eSpawner " + displayName + "§a de la part d'un administrateur."
                ));
            }

            return 1;

        } catch (Exception e) {
            // Any exception from normalizing, creating or giving becomes a failure message
            // carrying its text, and the method returns 0 instead of letting it reach the
            // dispatcher.
            ctx.getSource().sendFailure(Component.literal(
                "§cErreur interne WeldeMex : " + e.getMessage()
            ));
            return 0;
        }
    }
}
