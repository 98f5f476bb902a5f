/*
 * Builds the shop's chest screens on top of CivGui: a grid of categories from EconomyData and, for
 * one category, a paged grid of entries with buy and sell actions. Each screen reads prices, the
 * balance and inventory counts once when it opens, to write the lore. It then binds handlers that
 * recount where needed and pass the trade to EconomyManager together with the category and page.
 * Back, previous and next buttons reopen the screens, so each refresh rebuilds from current data.
 */
package com.belletra.civilisation.economy.gui;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.EconomyManager;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chest shop.
 *
 * <h3>Interaction model</h3>
 * <ul>
 *   <li>Clic gauche  (×1)         → acheter 1</li>
 *   <li>Shift+clic gauche (×10)   → acheter 10</li>
 *   <li>Clic droit   (×1)         → vendre 1</li>
 *   <li>Shift+clic droit (tout)   → vendre tout ce que le joueur en a dans son inventaire</li>
 * </ul>
 */
public final class ShopGui {
    private ShopGui() {}

    // ── Page des catégories ───────────────────────────────────────────────────

    public static void openCategories(ServerPlayer player) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        // Category order sets the grid order; only the first 28 categories fit, since this screen
        // has no paging.
        List<String> categories = data.getCategoryOrder();

        CivGui.open(player, Component.literal("§6§lShop Civilisation"), 6, b -> {
            int[] slots = buildDisplaySlots();
            for (int i = 0; i < Math.min(categories.size(), slots.length); i++) {
                String cat = categories.get(i);
                var entries = data.getCategoryEntries(cat);
                ItemStack icon = CivGui.withLore(new ItemStack(Items.CHEST),
                        "§e§l" + cat,
                        "§7" + entries.size() + " article(s)",
                        "",
                        "§fCliquez pour parcourir"
                );
                // Opens the chosen category at page 0; cat is a per-iteration local, so each
                // handler keeps its own name.
                b.set(slots[i], icon, (btn, type, p) -> openCategory(p, cat, 0));
            }
            b.fill(CivGui.FILLER);
        });
    }

    // ── Page d'une catégorie ──────────────────────────────────────────────────

    public static void openCategory(ServerPlayer player, String category, int page) {
        MinecraftServer server = player.server;
        EconomyData data = EconomyData.get(server);
        HolderLookup.Provider registries = server.registryAccess();
        List<EconomyData.ShopEntry> entries = data.getCategoryEntries(category);

        final int PAGE_SIZE = 28;
        // Same paging rule as the auction house: 29 entries make ceil(29/28) = 2 pages, an empty
        // category still makes 1, and the requested page is then clamped into 0..totalPages-1.
        int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) PAGE_SIZE));
        int clampedPage = Math.max(0, Math.min(page, totalPages - 1));
        int from = clampedPage * PAGE_SIZE;
        List<EconomyData.ShopEntry> pageEntries = entries.subList(from, Math.min(from + PAGE_SIZE, entries.size()));

        // Open-time balance, used only for the lore; the handlers do not read it again.
        long balance = data.getBalance(player.getUUID());

        CivGui.open(player, Component.literal("§6§l" + category + " §7(page " + (clampedPage + 1) + "/" + totalPages + ")"), 6, b -> {
            int[] slots = buildDisplaySlots();
            for (int i = 0; i < pageEntries.size(); i++) {
                var entry = pageEntries.get(i);
                ItemStack raw = entry.getItem(registries);
                if (raw.isEmpty()) continue;

                boolean canAfford1  = balance >= entry.price();
                // The 10L factor keeps the ×10 cost in long arithmetic; with price 15 and balance
                // 100, ×1 shows as affordable while ×10 shows a cost of 150.
                boolean canAfford10 = balance >= entry.price() * 10L;
                String sellLine     = entry.isSellable()
                        ? "§6Rachat : §f" + entry.sellPrice() + " Unios"
                        : "§8Non racheté par le shop";

                // Combien le joueur en a dans son inventaire pour la vente
                ItemStack rawForCount = entry.getItem(registries);
                // Counts matching stacks across the main inventory list; isSameItem compares the
                // item type only, so renamed or enchanted stacks of that item also count. For
                // stacks of 64 and 12 the lore shows 76.
                int ownedCount = 0;
                if (!rawForCount.isEmpty()) {
                    for (ItemStack s : player.getInventory().items)
                        if (ItemStack.isSameItem(s, rawForCount)) ownedCount += s.getCount();
                }

                // Lines that do not apply become empty strings, which still take a line each, so
                // every entry's tooltip has the same number of lines.
                ItemStack display = CivGui.withLore(raw.copy(),
                        raw.getHoverName().getString(),
                        "",
                        "§aPrix achat : §f" + entry.price() + " Unios",
                        canAfford1  ? "§eClic gauche §f→ Acheter ×1"    : "§cInsuffisant pour ×1",
                        canAfford10 ? "§eShift+Clic gauche §f→ Acheter ×10" : "§c(×10 : " + (entry.price() * 10L) + " Unios)",
                        "",
                        sellLine,
                        entry.isSellable() && ownedCount > 0
                                ? "§6Clic droit §f→ Vendre ×1 §7(vous en avez " + ownedCount + ")"
                                : entry.isSellable()
                                        ? "§8Vous n'en avez pas"
                                        : "",
                        entry.isSellable() && ownedCount > 0
                                ? "§6Shift+Clic droit §f→ Vendre tout §7(×" + ownedCount + ")"
                                : "",
                        "",
                        "§7Votre solde : §f" + balance + " Unios"
                );

                b.set(slots[i], display, (btn, type, p) -> {
                    // Button 1 is the right mouse button in vanilla click handling; any other
                    // button falls through to the buy branch.
                    if (btn == 1) {
                        // Clic droit → vendre
                        // Shift+clic droit → vendre tout ce qu'il en a
                        int ownedNow = 0;
                        // The inventory is recounted at click time from the clicking player,
                        // because it may have changed since the lore was written.
                        ItemStack model = entry.getItem(registries);
                        for (var s : p.getInventory().items)
                            if (ItemStack.isSameItem(s, model)) ownedNow += s.getCount();
                        // QUICK_MOVE is the shift-click type: shift plus right click sells the
                        // whole recount, e.g. 76, while a plain right click sells 1.
                        int sellQty = type == ClickType.QUICK_MOVE ? ownedNow : 1;
                        EconomyManager.sellShopItem(p, entry, sellQty, category, clampedPage);
                    } else {
                        // Clic gauche → acheter
                        // Shift+clic gauche → acheter ×10
                        boolean shiftBuy = (type == ClickType.QUICK_MOVE);
                        // Shift plus left click buys 10 and a plain left click buys 1; the
                        // category and clampedPage are passed along with the quantity.
                        int qty = shiftBuy ? 10 : 1;
                        EconomyManager.buyShopItem(p, entry, qty, category, clampedPage);
                    }
                });
            }

            // Contrôles
            if (clampedPage > 0) {
                int prev = clampedPage - 1;
                b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openCategory(p, category, prev));
            }
            // Back always returns to the category grid, whatever page is shown.
            b.set(46, CivGui.BACK_BUTTON, (btn, type, p) -> openCategories(p));
            b.decor(49, CivGui.withLore(new ItemStack(Items.SUNFLOWER),
                    "§eSolde : §f" + balance + " Unios",
                    "§7Monnaie officielle de la Civilisation"));
            if (clampedPage < totalPages - 1) {
                int next = clampedPage + 1;
                b.set(52, CivGui.NEXT_PAGE, (btn, type, p) -> openCategory(p, category, next));
            }
            // Runs last so skipped entries and slots 45 and 52, when there is no adjacent page,
            // become inert filler.
            b.fill(CivGui.FILLER);
        });
    }

    // ── Layout helper ─────────────────────────────────────────────────────────

    private static int[] buildDisplaySlots() {
        // Same 28-slot layout as the auction screen: columns 1..7 of rows 0..3, giving 1..7,
        // 10..16, 19..25 and 28..34.
        int[] slots = new int[28];
        int idx = 0;
        for (int row = 0; row < 4 && idx < 28; row++)
            for (int col = 1; col <= 7 && idx < 28; col++)
                slots[idx++] = row * 9 + col;
        return slots;
    }
}
