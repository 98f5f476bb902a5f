/*
 * Registers the economy's Brigadier command trees on the given dispatcher, one root literal per
 * command. Player commands either read a balance from EconomyData or hand off to ShopGui,
 * AuctionGui and EconomyManager. The /eco tree, gated at permission level 2, edits balances, shop
 * categories and entries, and auction listings. Each executes lambda resolves its arguments, makes
 * one data or manager call and reports back to the source. Handlers whose call yields a boolean
 * return 0 when it is false; the rest return 1 unless an earlier check stops them. Numeric bounds
 * such as longArg(1) are enforced by Brigadier at parse time, so the lambdas never see values
 * below them.
 */
package com.belletra.civilisation.economy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.belletra.civilisation.economy.gui.AuctionGui;
import com.belletra.civilisation.economy.gui.ShopGui;

import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Commandes économiques.
 *
 * Joueurs :
 *   /solde                        — affiche le solde
 *   /shop                         — ouvre le shop
 *   /ah                           — ouvre l'Auction House
 *   /ah vendre <prix>             — met l'item en main aux enchères
 *   /virer <joueur> <montant>     — transfert de Unios
 *
 * Admins (OP 2) :
 *   /eco solde <joueur>           — affiche le solde d'un joueur
 *   /eco ajouter <joueur> <montant>
 *   /eco retirer <joueur> <montant>
 *   /eco definir <joueur> <montant>
 *   /eco liste                    — liste tous les soldes
 *   /eco shop addcat <nom>        — crée une catégorie
 *   /eco shop delcat <nom>        — supprime une catégorie
 *   /eco shop additem <cat> <prix>   — ajoute l'item en main au shop
 *   /eco shop delitem <cat> <index>  — supprime un item du shop
 *   /eco shop setsell <cat> <index> <prix>  — 0 = rachat désactivé
 *   /eco ah cancel <id>           — annule une annonce (admin)
 */
public final class EconomyCommands {

    /**
     * The private constructor leaves register as the class's only use, as a static entry point.
     */
    private EconomyCommands() {}

    /**
     * Builds five independent roots: solde, shop, ah, virer and eco; the permission requirement is
     * attached only to eco, so the four player roots are open to any source that passes
     * getPlayerOrException.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // ── /solde (joueurs) ────────────────────────────────────────────────
        dispatcher.register(Commands.literal("solde")
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException when the source is not
                    // a player, such as the console, so Brigadier reports a failure and the lines
                    // below never run.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    EconomyData  data   = EconomyData.get(player.server);
                    long bal = data.getBalance(player.getUUID());
                    // The balance is sent only to the caller as a system message, not through
                    // sendSuccess, so operators are not notified of routine lookups.
                    player.sendSystemMessage(Component.literal("§6Votre solde : §f" + bal + " Unios"));
                    return 1;
                })
        );

        // ── /shop (joueurs) ─────────────────────────────────────────────────
        dispatcher.register(Commands.literal("shop")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // All shop navigation happens inside ShopGui; the command only opens its first
                    // screen and always returns 1.
                    ShopGui.openCategories(player);
                    return 1;
                })
        );

        // ── /ah et sous-commandes (joueurs) ──────────────────────────────────
        dispatcher.register(Commands.literal("ah")
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    AuctionGui.open(player, 0);
                    return 1;
                })
                .then(Commands.literal("vendre")
                        .then(Commands.argument("prix", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                                    long price = LongArgumentType.getLong(ctx, "prix");
                                    // The price is already at least 1 because of longArg(1); any
                                    // check on the held item or the listing itself happens inside
                                    // createListing, and this handler returns 1 whatever that call
                                    // does.
                                    EconomyManager.createListing(player, price);
                                    return 1;
                                }))));

        // ── /virer (joueurs) ─────────────────────────────────────────────────
        dispatcher.register(Commands.literal("virer")
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("montant", LongArgumentType.longArg(1))
                                .executes(ctx -> {
                                    ServerPlayer sender = ctx.getSource().getPlayerOrException();
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "joueur");
                                    long amount = LongArgumentType.getLong(ctx, "montant");
                                    // UUIDs are compared rather than player objects, and the check
                                    // runs before transfer, so a player naming themselves gets a
                                    // refusal and the command returns 0 without any balance being
                                    // touched.
                                    if (sender.getUUID().equals(target.getUUID())) {
                                        sender.sendSystemMessage(Component.literal("§cVous ne pouvez pas vous virer à vous-même."));
                                        return 0;
                                    }
                                    // The amount is at least 1 from longArg(1); this handler makes
                                    // no balance check of its own before calling transfer, and it
                                    // returns 1 once transfer returns.
                                    EconomyManager.transfer(sender, target, amount);
                                    return 1;
                                }))));

        // ── /eco (admins) ────────────────────────────────────────────────────
        dispatcher.register(Commands.literal("eco")
                .requires(src -> src.hasPermission(2))

                .then(Commands.literal("solde")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(ctx -> {
                                    // EntityArgument.player() resolves only to a player currently
                                    // on the server, so balances held in EconomyData for offline
                                    // players cannot be queried through this command.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "joueur");
                                    EconomyData  data   = EconomyData.get(ctx.getSource().getServer());
                                    long bal = data.getBalance(target.getUUID());
                                    // Passing false keeps this read-only lookup from being
                                    // broadcast to other operators; the commands that change
                                    // balances or shop data below pass true, so those changes are
                                    // echoed to online ops.
                                    ctx.getSource().sendSuccess(() ->
                                            Component.literal("§6Solde de §f" + target.getName().getString() + " §6: §f" + bal + " Unios"),
                                            false);
                                    return 1;
                                })))

                .then(Commands.literal("ajouter")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("montant", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            ServerPlayer target  = EntityArgument.getPlayer(ctx, "joueur");
                                            long         amount  = LongArgumentType.getLong(ctx, "montant");
                                            // The amount is at least 1, so adminAdd is never
                                            // called with zero or a negative value from here; the
                                            // success message is sent unconditionally after the
                                            // call.
                                            EconomyManager.adminAdd(ctx.getSource().getServer(), target.getUUID(), target.getName().getString(), amount);
                                            ctx.getSource().sendSuccess(() ->
                                                    Component.literal("§a+" + amount + " Unios ajoutés au compte de §f" + target.getName().getString()), true);
                                            return 1;
                                        }))))

                .then(Commands.literal("retirer")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("montant", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            ServerPlayer target  = EntityArgument.getPlayer(ctx, "joueur");
                                            long         amount  = LongArgumentType.getLong(ctx, "montant");
                                            // A false result is reported as an insufficient
                                            // balance with nothing removed, and the command then
                                            // returns 0 instead of 1.
                                            boolean ok = EconomyManager.adminRemove(ctx.getSource().getServer(), target.getUUID(), target.getName().getString(), amount);
                                            ctx.getSource().sendSuccess(() -> Component.literal(ok
                                                    ? "§c-" + amount + " Unios retirés du compte de §f" + target.getName().getString()
                                                    : "§cSolde insuffisant, rien n'a été retiré du compte de §f" + target.getName().getString()), true);
                                            return ok ? 1 : 0;
                                        }))))

                .then(Commands.literal("definir")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("montant", LongArgumentType.longArg(0))
                                        .executes(ctx -> {
                                            ServerPlayer target = EntityArgument.getPlayer(ctx, "joueur");
                                            // Unlike ajouter and retirer, definir uses longArg(0),
                                            // so a balance can be set to exactly 0 but still not
                                            // below it.
                                            long         amount = LongArgumentType.getLong(ctx, "montant");
                                            // adminSet returns nothing here, so the confirmation
                                            // below is always sent and the command always returns
                                            // 1.
                                            EconomyManager.adminSet(ctx.getSource().getServer(), target.getUUID(), amount);
                                            ctx.getSource().sendSuccess(() ->
                                                    Component.literal("§eSolde de §f" + target.getName().getString() + " §edéfini à §f" + amount + " Unios"), true);
                                            return 1;
                                        }))))

                .then(Commands.literal("liste")
                        .executes(ctx -> {
                            EconomyData data     = EconomyData.get(ctx.getSource().getServer());
                            Map<UUID, Long> balances = data.getAllBalances();
                            // An empty map gets its own message but still returns 1, since an
                            // empty list is a valid answer rather than a failure.
                            if (balances.isEmpty()) {
                                ctx.getSource().sendSuccess(() -> Component.literal("§7Aucun solde enregistré."), false);
                                return 1;
                            }
                            StringBuilder sb = new StringBuilder("§6=== Soldes Unios ===\n");
                            // The comparator compares b to a, giving descending order: balances
                            // 500, 1200 and 30 print as 1200, then 500, then 30. Entries are keyed
                            // by UUID, not name, so each line shows only the first 8 characters of
                            // the UUID string, which is the first group of its 8-4-4-4-12 form,
                            // followed by an ellipsis.
                            balances.entrySet().stream()
                                    .sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                                    .forEach(e -> sb.append("§f").append(e.getKey().toString(), 0, 8)
                                            .append("... §7: §e").append(e.getValue()).append(" Unios\n"));
                            // The whole ranking goes out as one component whose lines are split by
                            // the embedded newline characters.
                            ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                            return 1;
                        }))

                // Shop admin
                .then(Commands.literal("shop")
                        .then(Commands.literal("addcat")
                                .then(Commands.argument("nom", StringArgumentType.word())
                                        .executes(ctx -> {
                                            // StringArgumentType.word() accepts a single unquoted
                                            // word, so category names created here cannot contain
                                            // spaces, and the other shop subcommands read names
                                            // with the same argument type.
                                            String nom  = StringArgumentType.getString(ctx, "nom");
                                            EconomyData data = EconomyData.get(ctx.getSource().getServer());
                                            // A false result is reported as the category already
                                            // existing, and the command returns 0.
                                            boolean ok  = data.addCategory(nom);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    ok ? "§aCatégorie §f" + nom + " §acréée." : "§cCette catégorie existe déjà."), true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(Commands.literal("delcat")
                                .then(Commands.argument("nom", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String nom  = StringArgumentType.getString(ctx, "nom");
                                            EconomyData data = EconomyData.get(ctx.getSource().getServer());
                                            // A false result is reported as the category not being
                                            // found; what becomes of entries stored under a
                                            // removed category is decided inside removeCategory.
                                            boolean ok  = data.removeCategory(nom);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    ok ? "§aCatégorie §f" + nom + " §asupprimée." : "§cCatégorie introuvable."), true);
                                            return ok ? 1 : 0;
                                        })))
                        .then(Commands.literal("additem")
                                .then(Commands.argument("categorie", StringArgumentType.word())
                                        .then(Commands.argument("prix", LongArgumentType.longArg(1))
                                                .executes(ctx -> {
                                                    // The item to sell comes from the main hand, so this
                                                    // subcommand needs a player source and throws for
                                                    // the console.
                                                    ServerPlayer admin = ctx.getSource().getPlayerOrException();
                                                    String cat   = StringArgumentType.getString(ctx, "categorie");
                                                    long   price = LongArgumentType.getLong(ctx, "prix");
                                                    ItemStack held = admin.getMainHandItem();
                                                    // An empty main hand is rejected before EconomyData
                                                    // is touched, so no empty stack is ever added as a
                                                    // shop entry.
                                                    if (held.isEmpty()) {
                                                        admin.sendSystemMessage(Component.literal("§cTenez l'item en main."));
                                                        return 0;
                                                    }
                                                    EconomyData data = EconomyData.get(admin.server);
                                                    // held.copy() gives the shop its own stack, so the
                                                    // item stays in the admin's hand and later changes
                                                    // to that hand stack do not alter the stored entry.
                                                    boolean ok = data.addShopEntry(cat, held.copy(), price, admin.server.registryAccess());
                                                    admin.sendSystemMessage(Component.literal(
                                                            ok ? "§aItem §f" + held.getHoverName().getString() + " §aajouté dans §f" + cat + " §apour §f" + price + " Unios."
                                                               : "§cCatégorie §f" + cat + " §cintrouvable."));
                                                    return ok ? 1 : 0;
                                                }))))
                        .then(Commands.literal("delitem")
                                .then(Commands.argument("categorie", StringArgumentType.word())
                                        .then(Commands.argument("index", LongArgumentType.longArg(0))
                                                .executes(ctx -> {
                                                    String cat   = StringArgumentType.getString(ctx, "categorie");
                                                    // The index is parsed as a long with a lower bound
                                                    // of 0 and narrowed to int for EconomyData; an index
                                                    // past the end of the category, or an unknown
                                                    // category, shows up only as a false result from
                                                    // removeShopEntry.
                                                    int    idx   = (int) LongArgumentType.getLong(ctx, "index");
                                                    EconomyData data = EconomyData.get(ctx.getSource().getServer());
                                                    boolean ok   = data.removeShopEntry(cat, idx);
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            ok ? "§aArticle #" + idx + " supprimé de §f" + cat : "§cIndex ou catégorie invalide."), true);
                                                    return ok ? 1 : 0;
                                                }))))

                        .then(Commands.literal("setsell")
                                .then(Commands.argument("categorie", StringArgumentType.word())
                                        .then(Commands.argument("index", LongArgumentType.longArg(0))
                                                .then(Commands.argument("prix", LongArgumentType.longArg(0))
                                                        .executes(ctx -> {
                                                            String cat     = StringArgumentType.getString(ctx, "categorie");
                                                            int    idx     = (int) LongArgumentType.getLong(ctx, "index");
                                                            // The sell price may be 0, unlike the buy price in
                                                            // additem, which must be at least 1.
                                                            long   sell    = LongArgumentType.getLong(ctx, "prix");
                                                            EconomyData data  = EconomyData.get(ctx.getSource().getServer());
                                                            boolean ok     = data.setSellPrice(cat, idx, sell);
                                                            // The message has three branches: a false result
                                                            // reports an invalid index or category whatever the
                                                            // price, a positive price reports the new buy-back
                                                            // value, and 0 reports buy-back as disabled.
                                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                                    ok ? (sell > 0
                                                                            ? "§aPrix de rachat de l'article #" + idx + " dans §f" + cat + " §adéfini à §f" + sell + " Unios."
                                                                            : "§eRachat désactivé pour l'article #" + idx + " dans §f" + cat + ".")
                                                                       : "§cIndex ou catégorie invalide."), true);
                                                            return ok ? 1 : 0;
                                                        }))))))

                // AH admin
                .then(Commands.literal("ah")
                        .then(Commands.literal("cancel")
                                .then(Commands.argument("id", LongArgumentType.longArg(1))
                                        .executes(ctx -> {
                                            // Cancelling needs a player source and throws for the
                                            // console; the id is at least 1 from longArg(1), and
                                            // the handler returns 1 whatever cancelAuctionListing
                                            // finds for that id.
                                            ServerPlayer admin = ctx.getSource().getPlayerOrException();
                                            long id = LongArgumentType.getLong(ctx, "id");
                                            EconomyManager.cancelAuctionListing(admin, id);
                                            return 1;
                                        }))))
        );
    }
}
