/*
 * Runs every money-moving action of the economy as static methods: shop purchases and buy-backs,
 * auction house listing, buying and cancelling, player-to-player transfers and admin balance
 * edits. Each trading method fetches the shared EconomyData from the server, checks its
 * preconditions, then changes balances or listings, and only afterwards hands over items. It then
 * pushes fresh balances to the scoreboard through CivScoreboard and messages the players involved.
 * Shop and auction actions usually reopen the matching GUI so the player sees the updated state.
 * Debits always come before credits or item delivery, so a failed payment leaves nothing half
 * done.
 */
package com.belletra.civilisation.economy;

import com.belletra.civilisation.economy.gui.AuctionGui;
import com.belletra.civilisation.economy.gui.ShopGui;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class EconomyManager {

    public static final String CURRENCY_NAME = "Unios";

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private EconomyManager() {}

    // ------------------------------------------------------------------ Scoreboard (délégué à CivScoreboard)

    public static void initScoreboard(MinecraftServer server) {
        // Scoreboard setup is delegated to CivScoreboard; this class only forwards the server.
        CivScoreboard.init(server);
    }

    public static void syncScoreboard(ServerPlayer player) {
        // Copies the player's stored balance onto the scoreboard; call it after any balance change
        // so the display matches EconomyData.
        CivScoreboard.updatePlayerBalance(player);
    }

    // ------------------------------------------------------------------ Shop

    /**
     * Achète {@code qty} unités de {@code entry} pour {@code player}.
     * Vérifie le solde, déduit les Unios, donne les items (avec drop si inventaire plein).
     * Rouvre le shop après achat/échec.
     */
    public static void buyShopItem(ServerPlayer player, EconomyData.ShopEntry entry, int qty,
                                    String category, int page) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        // Total cost scales with the quantity; for example, price 25 and qty 4 gives 100 Unios.
        long totalPrice = entry.price() * qty;
        // subtractBalance either deducts the full amount or changes nothing, so the error message
        // shows the untouched balance.
        if (!data.subtractBalance(player.getUUID(), totalPrice)) {
            player.sendSystemMessage(Component.literal(
                    "§cSolde insuffisant. Il vous faut §f" + totalPrice +
                    " Unios§c, vous avez §f" + data.getBalance(player.getUUID()) + "§c."));
            ShopGui.openCategory(player, category, page);
            return;
        }

        // The stored tag is parsed into a fresh stack, and its count is forced to 1 so that each
        // loop pass below hands out exactly one unit.
        ItemStack item = entry.getItem(registries);
        item.setCount(1);

        // qty 3 gives three separate one-item copies, each offered to the inventory on its own.
        for (int i = 0; i < qty; i++) {
            ItemStack copy = item.copy();
            // When add reports that the copy did not fit, it is dropped in the world so the paid
            // item is not lost.
            if (!player.getInventory().add(copy)) {
                player.drop(copy, false);
            }
        }

        syncScoreboard(player);
        player.sendSystemMessage(Component.literal(
                "§aAchat réussi : §f×" + qty + " " + item.getHoverName().getString() +
                " §apour §f" + totalPrice + " Unios§a. Solde restant : §f" +
                data.getBalance(player.getUUID()) + " Unios"));
        ShopGui.openCategory(player, category, page);
    }

    /**
     * Vend {@code qty} unités de {@code entry} au shop.
     * Vérifie que l'article est rachetable (sellPrice > 0), que le joueur l'a dans son inventaire,
     * retire les items et crédite les Unios. Rouvre le shop après vente.
     */
    public static void sellShopItem(ServerPlayer player, EconomyData.ShopEntry entry, int qty,
                                     String category, int page) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        // Entries with sellPrice 0 are refused before the inventory is scanned or anything is
        // removed.
        if (!entry.isSellable()) {
            player.sendSystemMessage(Component.literal("§cCet article n'est pas racheté par le shop."));
            ShopGui.openCategory(player, category, page);
            return;
        }

        ItemStack shopItem = entry.getItem(registries);
        // If the stored tag parses to an empty stack, there is nothing to match, so the shop
        // simply reopens.
        if (shopItem.isEmpty()) {
            ShopGui.openCategory(player, category, page);
            return;
        }

        // Compter les unités disponibles dans l'inventaire
        int found = countItemInInventory(player, shopItem);
        // A player holding none of the item gets an error, and no Unios are credited.
        if (found <= 0) {
            player.sendSystemMessage(Component.literal(
                    "§cVous n'avez pas §f" + shopItem.getHoverName().getString() +
                    " §cdans votre inventaire."));
            ShopGui.openCategory(player, category, page);
            return;
        }

        // The sale is clamped to what the player owns; for example, asking 10 while holding 6
        // sells 6 and earns sellPrice × 6.
        int toSell = Math.min(qty, found);
        long earned = entry.sellPrice() * toSell;

        // Retirer les items de l'inventaire
        removeItemsFromInventory(player, shopItem, toSell);

        // Créditer les Unios
        data.addBalance(player.getUUID(), earned);
        // The seller's new balance is shown on the scoreboard immediately.
        syncScoreboard(player);

        player.sendSystemMessage(Component.literal(
                "§aVendu : §f×" + toSell + " " + shopItem.getHoverName().getString() +
                " §apour §f" + earned + " Unios§a. Solde : §f" +
                data.getBalance(player.getUUID()) + " Unios"));
        ShopGui.openCategory(player, category, page);
    }

    /** Compte le total d'unités du même item dans l'inventaire. */
    private static int countItemInInventory(ServerPlayer player, ItemStack model) {
        // Matches by item type only (isSameItem), summing the counts across the main inventory
        // list.
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (ItemStack.isSameItem(stack, model)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Retire {@code amount} unités de l'item donné depuis l'inventaire du joueur. */
    private static void removeItemsFromInventory(ServerPlayer player, ItemStack model, int amount) {
        // Walks the slots in order, shrinking matching stacks until the requested amount is gone;
        // for example, removing 5 from stacks of 3 and 4 empties the first and leaves 2 in the
        // second.
        int remaining = amount;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) break;
            if (!ItemStack.isSameItem(stack, model)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        // Marks the inventory as changed after the in-place shrinks.
        player.getInventory().setChanged();
    }

    // ------------------------------------------------------------------ Auction House

    /**
     * Vendeur crée une annonce.
     * L'item est retiré de la main principale immédiatement.
     */
    public static void createListing(ServerPlayer player, long price) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        // The price is checked before the held item is touched, so a rejected price costs the
        // seller nothing.
        if (price <= 0) {
            player.sendSystemMessage(Component.literal("§cLe prix doit être supérieur à 0."));
            return;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cTenez l'objet à vendre dans la main principale."));
            return;
        }

        // The full stack is copied first, then the hand stack is shrunk to zero; the listing keeps
        // the copy, and the player's hand ends up empty.
        ItemStack toSell = held.copy();
        held.shrink(held.getCount());

        EconomyData.AuctionListing listing =
                data.addListing(player.getUUID(), player.getName().getString(), toSell, price, registries);

        // The auction line on the scoreboard is refreshed with the new count of active listings.
        CivScoreboard.updateAhLine(server, data.getAuctionListings().size());
        player.sendSystemMessage(Component.literal(
                "§aAnnonce créée : §f" + toSell.getHoverName().getString() +
                " §aà §f" + price + " Unios §a(ID #" + listing.id() + ")"));
    }

    /**
     * Acheteur achète une annonce de l'HDV.
     */
    public static void buyAuctionListing(ServerPlayer buyer, long listingId) {
        MinecraftServer server = buyer.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        EconomyData.AuctionListing listing = data.findListing(listingId).orElse(null);
        // A missing listing, for example one already bought, sends the buyer back to page 0.
        if (listing == null) {
            buyer.sendSystemMessage(Component.literal("§cCette annonce n'existe plus."));
            AuctionGui.open(buyer, 0);
            return;
        }

        // Sellers cannot buy their own listing; this check returns without reopening the GUI.
        if (listing.sellerUUID().equals(buyer.getUUID())) {
            buyer.sendSystemMessage(Component.literal("§cVous ne pouvez pas acheter votre propre annonce."));
            return;
        }

        // The buyer is debited first; if the funds are short, the listing stays active.
        if (!data.subtractBalance(buyer.getUUID(), listing.price())) {
            buyer.sendSystemMessage(Component.literal(
                    "§cSolde insuffisant. Il vous faut §f" + listing.price() + " Unios§c."));
            AuctionGui.open(buyer, 0);
            return;
        }

        // The listing is removed before the seller is credited. The credit is keyed by UUID, so it
        // applies even when the seller is offline.
        data.removeListing(listingId);
        data.addBalance(listing.sellerUUID(), listing.price());
        CivScoreboard.updateAhLine(server, data.getAuctionListings().size());

        // The item is rebuilt from the stored tag; a separate copy goes to the inventory or, if it
        // does not fit, to the ground.
        ItemStack item = listing.getItem(registries);
        if (!buyer.getInventory().add(item.copy())) {
            buyer.drop(item.copy(), false);
        }

        syncScoreboard(buyer);

        ServerPlayer seller = server.getPlayerList().getPlayer(listing.sellerUUID());
        // Only an online seller gets the scoreboard refresh and the sale message; an offline
        // seller's balance is still updated.
        if (seller != null) {
            syncScoreboard(seller);
            seller.sendSystemMessage(Component.literal(
                    "§a" + buyer.getName().getString() + " §aa acheté §f" +
                    item.getHoverName().getString() + " §apour §f" +
                    listing.price() + " Unios§a !"));
        }

        buyer.sendSystemMessage(Component.literal(
                "§aAchat réussi : §f" + item.getHoverName().getString() +
                " §apour §f" + listing.price() + " Unios§a. Solde : §f" +
                data.getBalance(buyer.getUUID()) + " Unios"));
        AuctionGui.open(buyer, 0);
    }

    /**
     * Vendeur (ou opérateur) retire une annonce.
     * L'item retourne au vendeur s'il est en ligne, sinon il est annulé.
     */
    public static void cancelAuctionListing(ServerPlayer player, long listingId) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        EconomyData.AuctionListing listing = data.findListing(listingId).orElse(null);
        if (listing == null) {
            player.sendSystemMessage(Component.literal("§cAnnonce introuvable."));
            return;
        }

        // Permission level 2 lets operators cancel listings that belong to other players.
        boolean isAdmin = player.hasPermissions(2);
        if (!listing.sellerUUID().equals(player.getUUID()) && !isAdmin) {
            player.sendSystemMessage(Component.literal("§cVous ne pouvez pas retirer cette annonce."));
            return;
        }

        // The listing is removed before any item is handed back, and the scoreboard count is
        // updated.
        data.removeListing(listingId);
        CivScoreboard.updateAhLine(player.server, data.getAuctionListings().size());

        ItemStack item = listing.getItem(registries);
        ServerPlayer seller = server.getPlayerList().getPlayer(listing.sellerUUID());
        // The item goes back into an online seller's inventory, or is dropped at their feet if it
        // does not fit. When the seller is offline, no player receives it.
        if (seller != null) {
            if (!seller.getInventory().add(item.copy())) {
                seller.drop(item.copy(), false);
            }
            seller.sendSystemMessage(Component.literal(
                    "§eVotre annonce §f" + item.getHoverName().getString() +
                    " §ea été retirée."));
        } else {
            player.sendSystemMessage(Component.literal(
                    "§eL'item a été restitué (vendeur hors ligne — item annulé)."));
        }

        player.sendSystemMessage(Component.literal("§eAnnonce #" + listingId + " retirée avec succès."));
    }

    // ------------------------------------------------------------------ Transfert joueur → joueur

    public static void transfer(ServerPlayer sender, ServerPlayer target, long amount) {
        // Zero and negative amounts are refused, so a transfer can never pull money from the
        // target.
        if (amount <= 0) {
            sender.sendSystemMessage(Component.literal("§cLe montant doit être supérieur à 0."));
            return;
        }
        EconomyData data = EconomyData.get(sender.server);
        // The sender is debited before the target is credited; if the funds are short, both
        // balances stay unchanged.
        if (!data.subtractBalance(sender.getUUID(), amount)) {
            sender.sendSystemMessage(Component.literal(
                    "§cSolde insuffisant. Vous avez §f" + data.getBalance(sender.getUUID()) + " Unios§c."));
            return;
        }
        data.addBalance(target.getUUID(), amount);
        // Both players' scoreboards are refreshed, because both balances changed.
        syncScoreboard(sender);
        syncScoreboard(target);

        sender.sendSystemMessage(Component.literal(
                "§aVirement de §f" + amount + " Unios §aenvoyé à §f" +
                target.getName().getString() + "§a. Votre solde : §f" +
                data.getBalance(sender.getUUID()) + " Unios"));
        target.sendSystemMessage(Component.literal(
                "§aVous avez reçu §f" + amount + " Unios §ade §f" +
                sender.getName().getString() + "§a. Votre solde : §f" +
                data.getBalance(target.getUUID()) + " Unios"));
    }

    // ------------------------------------------------------------------ Admin

    public static void adminAdd(MinecraftServer server, UUID targetUUID, String targetName, long amount) {
        EconomyData data = EconomyData.get(server);
        // addBalance clamps at zero through setBalance, so a negative amount can lower the balance
        // but never below 0; for example, 30 with -50 becomes 0.
        data.addBalance(targetUUID, amount);
        // The balance changes whether or not the player is online; the sync and the message only
        // happen for an online player.
        ServerPlayer online = server.getPlayerList().getPlayer(targetUUID);
        if (online != null) {
            syncScoreboard(online);
            online.sendSystemMessage(Component.literal(
                    "§a[Admin] Vous avez reçu §f" + amount +
                    " Unios§a. Solde : §f" + data.getBalance(targetUUID) + " Unios"));
        }
    }

    public static boolean adminRemove(MinecraftServer server, UUID targetUUID, String targetName, long amount) {
        EconomyData data = EconomyData.get(server);
        // If amount exceeds the balance, nothing is removed and false is returned.
        if (!data.subtractBalance(targetUUID, amount)) return false;
        // Only an online player is resynced and told about the removal.
        ServerPlayer online = server.getPlayerList().getPlayer(targetUUID);
        if (online != null) {
            syncScoreboard(online);
            online.sendSystemMessage(Component.literal(
                    "§c[Admin] §f" + amount + " Unios §cretirés de votre solde."));
        }
        return true;
    }

    public static void adminSet(MinecraftServer server, UUID targetUUID, long amount) {
        EconomyData data = EconomyData.get(server);
        // setBalance clamps negative amounts to 0. The player is only resynced and gets no
        // message.
        data.setBalance(targetUUID, amount);
        ServerPlayer online = server.getPlayerList().getPlayer(targetUUID);
        if (online != null) {
            syncScoreboard(online);
        }
    }
}
