/*
 * Builds the two auction-house chest screens on top of CivGui: a paged browser of every listing
 * and a single-page view of the player's own listings. Each screen reads listings and the balance
 * from EconomyData once when it opens. It fills a 6-row layout whose 28 item slots come from
 * buildDisplaySlots, and binds click handlers that pass the purchase or cancellation to
 * EconomyManager. Navigation buttons reopen the screens through open or openMyListings, so every
 * refresh rebuilds the layout from current data.
 */
package com.belletra.civilisation.economy.gui;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.EconomyManager;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AuctionGui {
    private AuctionGui() {}

    // ── Page principale de l'hôtel des ventes ─────────────────────────────────

    public static void open(ServerPlayer player, int page) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        List<EconomyData.AuctionListing> all = data.getAuctionListings();
        final int PAGE_SIZE = 28;
        // Rounds up so a partial last page counts: 30 listings give ceil(30/28) = 2 pages, while
        // zero listings still give 1 page so the clamp below has a valid range.
        int totalPages = Math.max(1, (int) Math.ceil(all.size() / (double) PAGE_SIZE));
        // Clamps out-of-range requests, e.g. page 5 with 2 pages becomes 1 and -1 becomes 0, so
        // the subList bounds below stay inside the list.
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));
        int from = clampedPage * PAGE_SIZE;
        // For page 1 of 30 listings, from = 28 and the view covers indexes 28..29; an empty list
        // gives subList(0, 0) and the grid stays filler.
        List<EconomyData.AuctionListing> pageListings = all.subList(from, Math.min(from + PAGE_SIZE, all.size()));

        // Read once at open time; the lore and the affordability text show this value until the
        // screen is reopened.
        long balance = data.getBalance(player.getUUID());

        CivGui.open(player, Component.literal("§d§lHôtel des Ventes §7(" + all.size() + " annonce(s))"), 6, b -> {
            int[] slots = buildDisplaySlots();

            for (int i = 0; i < pageListings.size(); i++) {
                var listing = pageListings.get(i);
                ItemStack raw = listing.getItem(registries);
                // An item that decodes to empty is skipped, which leaves its grid slot for the
                // filler pass at the end.
                if (raw.isEmpty()) continue;

                boolean isMine = listing.sellerUUID().equals(player.getUUID());
                boolean canAfford = balance >= listing.price();
                String actionLine = isMine ? "§c§lC'est votre annonce"
                        : canAfford ? "§aClic gauche §f→ Acheter"
                        : "§cSolde insuffisant";

                ItemStack display = CivGui.withLore(raw.copy(),
                        raw.getHoverName().getString(),
                        "",
                        "§6Vendeur : §f" + listing.sellerName(),
                        "§aPrix : §f" + listing.price() + " Unios",
                        actionLine,
                        "",
                        "§7Annonce #" + listing.id(),
                        "§7Votre solde : §f" + balance + " Unios"
                );

                // The handler checks the clicking player rather than the viewer captured above, so
                // a seller clicking their own listing triggers nothing.
                b.set(slots[i], display, (btn, type, p) -> {
                    if (!listing.sellerUUID().equals(p.getUUID())) {
                        EconomyManager.buyAuctionListing(p, listing.id());
                    }
                });
            }

            if (clampedPage > 0) {
                int prev = clampedPage - 1;
                b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> open(p, prev));
            }

            b.decor(49, CivGui.withLore(new ItemStack(Items.SUNFLOWER),
                    "§eSolde : §f" + balance + " Unios",
                    "§7Monnaie officielle de la Civilisation"));

            // Bouton "Mes annonces"
            b.set(50, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK),
                    "§eMes annonces",
                    "§7Voir et retirer vos annonces actives"),
                    (btn, type, p) -> openMyListings(p));

            if (clampedPage < totalPages - 1) {
                int next = clampedPage + 1;
                b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> open(p, next));
            }

            // Runs last because fill only covers slots that are still empty, turning skipped grid
            // slots and absent page buttons into inert filler panes.
            b.fill(CivGui.FILLER);
        });
    }

    // ── Mes annonces ──────────────────────────────────────────────────────────

    public static void openMyListings(ServerPlayer player) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        RegistryAccess.Frozen registries = server.registryAccess();

        // No paging here: only listings whose seller UUID matches the viewer are kept, and the
        // loop below shows at most the first 28.
        List<EconomyData.AuctionListing> mine = data.getAuctionListings().stream()
                .filter(l -> l.sellerUUID().equals(player.getUUID()))
                .toList();

        CivGui.open(player, Component.literal("§d§lMes annonces §7(" + mine.size() + ")"), 6, b -> {
            int[] slots = buildDisplaySlots();

            for (int i = 0; i < Math.min(mine.size(), slots.length); i++) {
                var listing = mine.get(i);
                ItemStack raw = listing.getItem(registries);
                if (raw.isEmpty()) continue;

                ItemStack display = CivGui.withLore(raw.copy(),
                        raw.getHoverName().getString(),
                        "",
                        "§aPrix affiché : §f" + listing.price() + " Unios",
                        "§cClic gauche §f→ Retirer l'annonce",
                        "",
                        "§7Annonce #" + listing.id()
                );

                // After cancelling, the handler reopens this screen so the removed listing
                // disappears from the grid.
                long listingId = listing.id();
                b.set(slots[i], display, (btn, type, p) -> {
                    EconomyManager.cancelAuctionListing(p, listingId);
                    openMyListings(p);
                });
            }

            // Back always returns to the first page of the main browser, not to the page the
            // player came from.
            b.set(49, CivGui.BACK_BUTTON, (btn, type, p) -> open(p, 0));
            b.fill(CivGui.FILLER);
        });
    }

    // ── Layout helper ─────────────────────────────────────────────────────────

    private static int[] buildDisplaySlots() {
        // Produces the 28 inner slots of the top four rows, skipping columns 0 and 8: row 0 gives
        // 1..7, row 1 gives 10..16, and so on up to 28..34, leaving the bottom row 45..53 free for
        // controls.
        int[] slots = new int[28];
        int idx = 0;
        for (int row = 0; row < 4 && idx < 28; row++)
            for (int col = 1; col <= 7 && idx < 28; col++)
                slots[idx++] = row * 9 + col;
        return slots;
    }
}
