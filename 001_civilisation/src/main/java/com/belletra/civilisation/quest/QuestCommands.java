/*
 * Registers three root chat commands with Brigadier, and each of them captures the same
 * QuestManager passed in. /quests opens the player GUI for the caller. /quest only acts through
 * its reload, give and list subcommands, each gated at permission level 2, while /questadmin opens
 * the admin GUI at the same level. A chat hook sends messages from players who have pending
 * admin-GUI input to QuestAdminGui, and the message is suppressed only when that handler claims
 * it.
 */
package com.belletra.civilisation.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.belletra.civilisation.quest.gui.QuestAdminGui;
import com.belletra.civilisation.quest.gui.QuestGui;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Commandes du système de quêtes.
 */
public final class QuestCommands {

    /**
     * Only static members, so instantiation is blocked.
     */
    private QuestCommands() {}

    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            QuestManager manager) {

        // /quests — joueur voit ses quêtes
        dispatcher.register(Commands.literal("quests")
                .executes((CommandContext<CommandSourceStack> ctx) -> {
                    // getPlayerOrException throws a command syntax error when the source is the
                    // console or a command block, so the command fails with an error instead of
                    // opening a GUI.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    QuestGui.openMain(player, manager);
                    return 1;
                }));

        // /quest — admin en jeu
        dispatcher.register(
          Commands.literal("quest")

          // /quest reload (admin)
          .then(Commands.literal("reload")
              .requires(src -> src.hasPermission(2))
              .executes((CommandContext<CommandSourceStack> ctx) -> {
                  // The quest count in the reply is read after reloadAndReroll returns, so it
                  // reflects whatever getQuestFile holds after that call.
                  manager.reloadAndReroll(ctx.getSource().getServer());
                  // Passing true also broadcasts the message to other operators, because a reload
                  // affects everyone.
                  ctx.getSource().sendSuccess(() ->
                      Component.literal("§a[Quêtes] Rechargé, quêtes daily/monthly expirées et nouveau tirage effectué : " +
                          manager.getQuestFile().getAll().size() + " quêtes."), true);
                  return 1;
              })
          )

        // /quest give <joueur> <id>  (debug)
        .then(Commands.literal("give")
            .requires(src -> src.hasPermission(2))
            .then(Commands.argument("player", EntityArgument.player())
                .then(Commands.argument("id", StringArgumentType.word())
                    .executes((CommandContext<CommandSourceStack> ctx) -> {
                        // Resolves the selector to exactly one online player; a selector that
                        // matches none makes the command fail before debugGive runs.
                        ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                        // word() accepts only one unquoted token of letters, digits and _ - . +,
                        // which covers ids such as "daily_mine_stone" but no ids that contain
                        // spaces.
                        String id = StringArgumentType.getString(ctx, "id");
                        manager.debugGive(target, id);
                        // The confirmation echoes the id as typed and is sent after debugGive
                        // returns.
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("§a[Quêtes] Quête §f" + id + " §aaccordée à §f" + target.getName().getString()), true);
                        return 1;
                    })
                )
            )
        )

        // /quest list (admin)
        .then(Commands.literal("list")
            .requires(src -> src.hasPermission(2))
            .executes((CommandContext<CommandSourceStack> ctx) -> {
                // Builds a single multi-line message. getAll puts daily quests before monthly
                // ones, and each line shows the quest's own period field rather than the list it
                // was loaded from.
                StringBuilder sb = new StringBuilder("§6=== Quêtes ===\n");
                for (Quest q : manager.getQuestFile().getAll()) {
                    sb.append("§7[").append(q.getPeriod()).append("] §f")
                      .append(q.getId()).append(" §7- ").append(q.getName()).append("\n");
                }
                // false keeps the listing private to the sender instead of broadcasting it to
                // operators.
                ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                return 1;
            })
        )
        ); // fin register quest

        // /questadmin — GUI admin
        dispatcher.register(
            Commands.literal("questadmin")
            .requires(src -> src.hasPermission(2))
            .executes((CommandContext<CommandSourceStack> ctx) -> {
                // As with /quests, a non-player source fails here before the admin GUI is touched.
                ServerPlayer admin = ctx.getSource().getPlayerOrException();
                QuestAdminGui.openMain(admin, manager);
                return 1;
            })
        );
    }

    /**
     * Intercepte les entrées texte en attente de la GUI admin.
     */
    public static void onServerChat(
            ServerChatEvent event,
            QuestManager manager) {

        // Ignores chat from senders that are not ServerPlayer instances and binds the cast for the
        // calls that follow.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Exits early so that ordinary chat from players who have no pending admin prompt passes
        // through untouched.
        if (!QuestAdminGui.hasPendingInput(player.getUUID())) return;

        // The message is cancelled, and so never broadcast, only when handleChatInput returns
        // true; otherwise it reaches chat as normal.
        boolean handled = QuestAdminGui.handleChatInput(player, event.getMessage().getString(), manager);
        if (handled) event.setCanceled(true);
    }
}
