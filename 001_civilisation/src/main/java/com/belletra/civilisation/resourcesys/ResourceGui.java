/*
 * Builds two chest-style resource screens over ResourceManager.list(): a read-only player view,
 * and an admin view whose clicks change amounts, delete entries or create them. Both show the
 * sorted list 28 entries per page in a six-row layout with navigation in the bottom row, and every
 * click handler reopens the screen so it redraws from fresh manager data.
 */
package com.belletra.civilisation.resourcesys;

import com.belletra.civilisation.economy.gui.CivGui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ResourceGui {
    private ResourceGui() {}

    public static void openPlayer(ServerPlayer player, ResourceManager manager, int page) {
        List<ResourceManager.ResourceEntry> all = manager.list();
        int perPage = 28;
        // Page math: 57 entries give ceil(57/28) = 3 pages, and an empty list still yields one
        // page; a requested page of 5 clamps to index 2, so from = 56 and the sublist holds one
        // entry.
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) perPage));
        int pg = Math.max(0, Math.min(page, pages - 1));
        int from = pg * perPage;
        List<ResourceManager.ResourceEntry> sub = all.subList(from, Math.min(from + perPage, all.size()));

        CivGui.open(player, Component.literal("§6§lRessources §7(" + (pg + 1) + "/" + pages + ")"), 6, b -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                ResourceManager.ResourceEntry r = sub.get(i);
                // Entries are placed with decor and no click handler, unlike the admin view.
                b.decor(slots[i], CivGui.withLore(new ItemStack(Items.CHEST), "§f" + r.label, "§7ID: §f" + r.id, "§7Quantité: §e" + r.amount));
            }
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openPlayer(p, manager, pg - 1));
            if (pg < pages - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openPlayer(p, manager, pg + 1));
            b.fill(CivGui.FILLER);
        });
    }

    public static void openAdmin(ServerPlayer admin, ResourceManager manager, int page) {
        List<ResourceManager.ResourceEntry> all = manager.list();
        int perPage = 28;
        int pages = Math.max(1, (int) Math.ceil(all.size() / (double) perPage));
        int pg = Math.max(0, Math.min(page, pages - 1));
        int from = pg * perPage;
        List<ResourceManager.ResourceEntry> sub = all.subList(from, Math.min(from + perPage, all.size()));

        CivGui.open(admin, Component.literal("§c§lAdmin Ressources §7(" + (pg + 1) + "/" + pages + ")"), 6, b -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                ResourceManager.ResourceEntry r = sub.get(i);
                b.set(slots[i], CivGui.withLore(new ItemStack(Items.BARREL), "§f" + r.label, "§7ID: §f" + r.id, "§7Quantité: §e" + r.amount, "§aClic gauche: +10", "§cClic droit: -10", "§bShift+Clic: supprimer"),
                        (btn, type, p) -> {
                            // Shift-click (QUICK_MOVE) is checked first, so it deletes instead of
                            // adjusting; otherwise button 1, the right button, subtracts 10 and
                            // any other button adds 10, with the manager clamping at zero.
                            if (type == ClickType.QUICK_MOVE) manager.delete(r.id);
                            else if (btn == 1) manager.addAmount(r.id, -10);
                            else manager.addAmount(r.id, 10);
                            // Reopening at the same page index still works after a delete empties
                            // the last page, because openAdmin clamps it again.
                            openAdmin(p, manager, pg);
                        });
            }
            b.set(49, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK), "§a+ Créer ressource", "§7Crée une ressource par défaut"), (btn, type, p) -> {
                manager.createDefault();
                openAdmin(p, manager, pg);
            });
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openAdmin(p, manager, pg - 1));
            if (pg < pages - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openAdmin(p, manager, pg + 1));
            b.fill(CivGui.FILLER);
        });
    }

    // 28 emplacements : colonnes 1 à 7 des 4 premières lignes
    private static int[] slots28() {
        int[] s = new int[28];
        int idx = 0;
        for (int r = 0; r < 4 && idx < 28; r++) {
            // Yields slots 1-7, 10-16, 19-25 and 28-34 of the 54-slot grid, so no entry lands in
            // columns 0 and 8 or in the last two rows, where slots 45, 49 and 53 hold the buttons.
            for (int c = 1; c <= 7 && idx < 28; c++) s[idx++] = r * 9 + c;
        }
        return s;
    }
}
