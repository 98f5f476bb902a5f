/*
 * Builds chest menus for zone production: a per-team summary for players, plus an admin zone list
 * and a per-zone editor for produced items and Unios. It also holds the formulas that turn
 * configured base amounts into per-cycle output. Editing clicks change the Zone object in place,
 * call tm.save() and reopen the same menu, so the menu is rebuilt from the new data and the
 * indexes captured by its handlers stay current. The compute methods apply the zone's upgrade
 * bonus from ZoneUpgradeManager and, when a TeamView is given, the team's research
 * PRODUCTION_BONUS. The admin views use the upgrade-only variants.
 */
package com.belletra.civilisation.upgrade;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.research.ResearchData;
import com.belletra.civilisation.territory.TerritoryGui;
import com.belletra.civilisation.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ProductionGui {
    private ProductionGui() {}

    /**
     * Player view of the zones owned by the player's team, with per-item totals summed over those
     * zones and one clickable icon per zone.
     */
    public static void openTeamProduction(ServerPlayer player, TerritoryManager tm, UpgradeData ud, EconomyData eco) {
        String team = tm.getPlayerTeam(player.getGameProfile().getName());
        TerritoryManager.TeamView tv = team == null ? null : tm.getTeamView(team);
        // equalsIgnoreCase(null) is false, so a player without a team sees no zones and gets the
        // "no production" line.
        List<TerritoryManager.Zone> owned = tm.getZones().stream()
                .filter(z -> z.ownerTeam != null && z.ownerTeam.equalsIgnoreCase(team)).toList();
        // LinkedHashMap keeps items in the order they are first met across zones; merge adds
        // together quantities of the same item id from different zones.
        Map<String,Integer> totals = new LinkedHashMap<>();
        long totalUnios = 0;
        for (TerritoryManager.Zone z : owned) {
            for (TerritoryManager.ZoneProduction p : z.productions)
                totals.merge(p.itemId, computeQtyFor(p, z, tv, ud), Integer::sum);
            // Team Unios add the zone's upgrade-boosted amount to a team percentage of the raw
            // base, floored by integer division: base 1000 with a 20% upgrade bonus and a 15% team
            // bonus gives 1200 + 150 = 1350.
            if (z.baseProductionUnios > 0) totalUnios += computeUnios(z, ud) + z.baseProductionUnios * tm.getUniosBonusPct(team) / 100;
        }
        List<String> summary = new ArrayList<>();
        if (totals.isEmpty() && totalUnios == 0) {
            summary.add("§7Aucune production active.");
        } else {
            for (Map.Entry<String,Integer> e : totals.entrySet())
                summary.add("§f" + e.getKey().replace("minecraft:","") + ": §a+" + e.getValue() + "/cycle");
            if (totalUnios > 0) summary.add("§6Unios: §e+" + totalUnios + "/cycle");
        }
        summary.add("§8Cycle: " + (CYCLE_MS/1000) + "s");
        CivGui.open(player, Component.literal("§2§l🌾 Production — " + (team!=null?team:"?")), 6, menu -> {
            menu.decor(4, CivGui.withLore(new ItemStack(Items.COMPARATOR), "§a§lProduction totale", summary.toArray(new String[0])));
            // Gives 28 slots in rows 1–4, columns 1–7; this view has no paging, so zones past the
            // 28th are not shown.
            int[] slots = grid(4,7,1);
            for (int i = 0; i < Math.min(owned.size(), slots.length); i++) {
                TerritoryManager.Zone zone = owned.get(i);
                List<String> lore = new ArrayList<>();
                if (zone.productions.isEmpty()) lore.add("§8Aucune production");
                else for (TerritoryManager.ZoneProduction p : zone.productions)
                    lore.add("§f" + p.itemId.replace("minecraft:","") + ": §a+" + computeQtyFor(p, zone, tv, ud) + "/cycle");
                if (zone.baseProductionUnios > 0) lore.add("§6Unios: §e+" + (computeUnios(zone, ud) + zone.baseProductionUnios * tm.getUniosBonusPct(team) / 100) + "/cycle");
                { double pct = ZoneUpgradeManager.getProductionBonus(zone, ud) * 100; if (pct > 0) lore.add("§7Bonus upgrades: §a+" + (int)pct + "%"); }
                lore.add("");
                lore.add("§eClic: améliorations");
                // The icon is the first configured item, or a grass block when the zone produces
                // no items.
                ItemStack icon = zone.productions.isEmpty() ? new ItemStack(Items.GRASS_BLOCK)
                        : ZoneUpgradeManager.itemStackFromId(zone.productions.get(0).itemId, 1);
                menu.set(slots[i], CivGui.withLore(icon, "§f§l" + zone.name, lore.toArray(new String[0])),
                        (s,t,p) -> ZoneUpgradeGui.openZoneUpgrades(p, tm, ud, eco, zone.id, 0));
            }
            // Slot 49 is the bottom centre of the six-row menu.
            menu.set(49, CivGui.BACK_BUTTON, (s,t,p) -> TerritoryGui.openPlayerMain(p, tm));
            menu.fill(CivGui.FILLER);
        });
    }

    // ── PRODUCTION ADMIN — liste des zones ────────────────────────────────────

    public static void openAdminProductionList(ServerPlayer admin, TerritoryManager tm,
                                                UpgradeData ud, EconomyData eco, int page) {
        List<TerritoryManager.Zone> zones = tm.getZones();
        // Holds 28 zones per page to match the grid, with at least one page so an empty list still
        // opens; 30 zones give ceil(30/28) = 2 pages, and page index 1 shows list indexes 28–29.
        int totalPages = Math.max(1, (int) Math.ceil(zones.size() / 28.0));
        // Out-of-range page numbers are clamped to the first or last page.
        int pg = Math.max(0, Math.min(page, totalPages - 1));
        List<TerritoryManager.Zone> sub = zones.subList(pg * 28, Math.min((pg+1) * 28, zones.size()));

        CivGui.open(admin, Component.literal("§c§l🔧 Production — Zones §8(" + (pg+1) + "/" + totalPages + ")"), 6, menu -> {
            int[] slots = grid(4,7,1);
            for (int i = 0; i < sub.size(); i++) {
                TerritoryManager.Zone z = sub.get(i);
                List<String> lore = buildZoneLore(z, ud);
                lore.add("");
                lore.add("§aClic pour configurer");
                ItemStack icon = z.productions.isEmpty() ? new ItemStack(Items.GRASS_BLOCK)
                        : ZoneUpgradeManager.itemStackFromId(z.productions.get(0).itemId, 1);
                menu.set(slots[i], CivGui.withLore(icon,
                                "§f" + z.name + " §8— " + (z.ownerTeam == null ? "Neutre" : z.ownerTeam),
                                lore.toArray(new String[0])),
                        (s,t,p) -> openAdminZoneProduction(p, tm, ud, eco, z.id));
            }
            // The previous and next buttons appear only when such a page exists.
            if (pg > 0) menu.set(45, CivGui.PREV_PAGE, (s,t,p) -> openAdminProductionList(p, tm, ud, eco, pg-1));
            menu.set(46, CivGui.BACK_BUTTON, (s,t,p) -> TerritoryGui.openAdminMain(p, tm));
            if (pg < totalPages-1) menu.set(53, CivGui.NEXT_PAGE, (s,t,p) -> openAdminProductionList(p, tm, ud, eco, pg+1));
            menu.fill(CivGui.FILLER);
        });
    }

    // ── PRODUCTION ADMIN — configuration d'une zone ───────────────────────────

    public static void openAdminZoneProduction(ServerPlayer admin, TerritoryManager tm,
                                                UpgradeData ud, EconomyData eco, String zoneId) {
        // If the zone no longer exists, the admin is sent back to the first list page.
        TerritoryManager.Zone zone = TerritoryManager.Zone.find(tm, zoneId);
        if (zone == null) { openAdminProductionList(admin, tm, ud, eco, 0); return; }
        // Computed once when the menu opens; the editing clicks reopen the menu, which recomputes
        // it.
        double pct = ZoneUpgradeManager.getProductionBonus(zone, ud) * 100;
        CivGui.open(admin, Component.literal("§c§l🔧 Production: §f" + zone.name), 5, menu -> {
            List<String> apercu = buildZoneLore(zone, ud);
            if (pct > 0) apercu.add("§7Bonus upgrades: §a+" + (int)pct + "%");
            menu.decor(4, CivGui.withLore(new ItemStack(Items.COMPARATOR),
                    "§f§l" + zone.name + " §7— Production actuelle", apercu.toArray(new String[0])));

            // Ajouter un item (tenir l'item en main)
            menu.set(19, CivGui.withLore(new ItemStack(Items.CHEST), "§e§lAjouter item produit",
                            "§7Tenez l'item en main et cliquez.", "§7La quantité tenue = qté/cycle.", "§8(max 14 items par zone)"),
                    (s,t,p) -> {
                        // Adds the held item with its stack size as the per-cycle quantity, and
                        // rejects an empty hand, a 15th entry or an item id already listed; the
                        // limit of 14 matches the two rows of seven display slots.
                        ItemStack held = p.getMainHandItem();
                        if (held.isEmpty()) { p.sendSystemMessage(Component.literal("§c[Admin] Tenez un item en main.")); return; }
                        if (zone.productions.size() >= 14) { p.sendSystemMessage(Component.literal("§cMaximum de 14 items par zone.")); return; }
                        // Registry key in namespace:path form, the same form stored in itemId and
                        // shortened in lore by stripping "minecraft:".
                        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                        // Vérifier si déjà présent
                        for (TerritoryManager.ZoneProduction ep : zone.productions)
                            if (ep.itemId.equals(itemId)) { p.sendSystemMessage(Component.literal("§cCet item est déjà dans la liste. Modifiez-le ci-dessous.")); return; }
                        int qty = Math.max(1, held.getCount());
                        zone.productions.add(new TerritoryManager.ZoneProduction(itemId, qty));
                        tm.save();
                        p.sendSystemMessage(Component.literal("§aAjouté: §f" + itemId.replace("minecraft:","") + " §ax" + qty + " /cycle"));
                        openAdminZoneProduction(p, tm, ud, eco, zoneId);
                    });

            // Retirer le dernier item
            menu.set(20, CivGui.withLore(new ItemStack(Items.RED_DYE), "§cRetirer le dernier item",
                            "§7Supprime le dernier item de la liste"),
                    (s,t,p) -> {
                        if (!zone.productions.isEmpty()) {
                            // Removes the last entry; with an empty list nothing is saved and the
                            // menu simply reopens.
                            TerritoryManager.ZoneProduction removed = zone.productions.remove(zone.productions.size()-1);
                            tm.save();
                            p.sendSystemMessage(Component.literal("§cSupprimé: §f" + removed.itemId.replace("minecraft:","")));
                        }
                        openAdminZoneProduction(p, tm, ud, eco, zoneId);
                    });

            // Effacer tout
            menu.set(21, CivGui.withLore(new ItemStack(Items.BARRIER), "§c§lVider tous les items",
                            "§7Supprime toute la production d'items"),
                    (s,t,p) -> {
                        // Clears item production only; baseProductionUnios is left unchanged.
                        zone.productions.clear();
                        tm.save();
                        p.sendSystemMessage(Component.literal("§cProduction vidée sur §f" + zone.name));
                        openAdminZoneProduction(p, tm, ud, eco, zoneId);
                    });

            // Items actuels — première ligne (0-6)
            int[] itemSlots = {28,29,30,31,32,33,34};
            // The first seven entries (indexes 0–6) fill slots 28–34, and the loop stops at the
            // list size.
            for (int i = 0; i < Math.min(zone.productions.size(), itemSlots.length); i++) {
                TerritoryManager.ZoneProduction prod = zone.productions.get(i);
                ItemStack icon = ZoneUpgradeManager.itemStackFromId(prod.itemId, prod.qty);
                // The index captured for the click handler stays valid because every change
                // reopens the menu with fresh indexes.
                int fi = i;
                menu.set(itemSlots[i],
                        CivGui.withLore(icon, "§f" + prod.itemId.replace("minecraft:","") + " §a×" + prod.qty + " /cycle",
                                "§7Clic gauche: §f+1 §7| Clic droit: §f-1",
                                "§7Shift gauche: §f+10 §7| Shift droit: §f-10",
                                "§cTouche jeter (Q): supprimer"),
                        (btn, type, p) -> {
                            TerritoryManager.ZoneProduction pr = zone.productions.get(fi);
                            // Shift-click (QUICK_MOVE) steps by 10 and other clicks by 1; button 0
                            // raises and any other button lowers, always within 1–576, so 575 + 10
                            // gives 576 and 5 − 10 gives 1.
                            if (type == ClickType.QUICK_MOVE) { pr.qty = btn == 0 ? Math.min(576, pr.qty+10) : Math.max(1, pr.qty-10); }
                            else if (type == ClickType.THROW) {
                                // The drop key removes the entry, saves and reopens, then returns
                                // at once so the shared save and reopen below do not run a second
                                // time.
                                zone.productions.remove(fi); tm.save(); openAdminZoneProduction(p, tm, ud, eco, zoneId); return;
                            }
                            else if (btn == 0) pr.qty = Math.min(576, pr.qty+1);
                            else pr.qty = Math.max(1, pr.qty-1);
                            tm.save(); openAdminZoneProduction(p, tm, ud, eco, zoneId);
                        });
            }
            // Deuxième ligne d'items (7-13)
            int[] itemSlots2 = {35,36,37,38,39,40,41};
            // Entries 7–13 fill slots 35–41; max(0, size − 7) makes the loop run zero times when
            // there are seven entries or fewer.
            for (int i = 0; i < Math.min(Math.max(0,zone.productions.size()-7), itemSlots2.length); i++) {
                TerritoryManager.ZoneProduction prod = zone.productions.get(i+7);
                ItemStack icon = ZoneUpgradeManager.itemStackFromId(prod.itemId, prod.qty);
                // The list index, offset by the seven entries of the first row.
                int fi2 = i+7;
                menu.set(itemSlots2[i],
                        CivGui.withLore(icon, "§f" + prod.itemId.replace("minecraft:","") + " §a×" + prod.qty + " /cycle",
                                "§7Clic gauche: §f+1 §7| Clic droit: §f-1",
                                "§7Shift gauche: §f+10 §7| Shift droit: §f-10",
                                "§cTouche jeter (Q): supprimer"),
                        (btn, type, p) -> {
                            TerritoryManager.ZoneProduction pr = zone.productions.get(fi2);
                            if (type == ClickType.QUICK_MOVE) { pr.qty = btn == 0 ? Math.min(576, pr.qty+10) : Math.max(1, pr.qty-10); }
                            else if (type == ClickType.THROW) {
                                zone.productions.remove(fi2); tm.save(); openAdminZoneProduction(p, tm, ud, eco, zoneId); return;
                            }
                            else if (btn == 0) pr.qty = Math.min(576, pr.qty+1);
                            else pr.qty = Math.max(1, pr.qty-1);
                            tm.save(); openAdminZoneProduction(p, tm, ud, eco, zoneId);
                        });
            }

            // Unios produits
            menu.set(22, CivGui.withLore(new ItemStack(Items.SUNFLOWER),
                            "§6§lUnios produits : §e" + zone.baseProductionUnios + " /cycle",
                            "§7Clic gauche: §f+100 §7| Clic droit: §f-100",
                            "§7Shift gauche: §f+1000 §7| Shift droit: §f-1000",
                            "§80 = désactivé"),
                    (btn,t,p) -> {
                        // QUICK_MOVE or QUICK_CRAFT steps by 1000 and other clicks by 100; the
                        // value never drops below 0, so 50 lowered by 100 becomes 0, which
                        // computeUnios treats as no production.
                        long delta = (t == ClickType.QUICK_MOVE
                                || t == ClickType.QUICK_CRAFT) ? 1000L : 100L;
                        if (btn == 0) zone.baseProductionUnios = Math.max(0, zone.baseProductionUnios + delta);
                        else          zone.baseProductionUnios = Math.max(0, zone.baseProductionUnios - delta);
                        tm.save(); openAdminZoneProduction(p, tm, ud, eco, zoneId);
                    });

            // Upgrades
            menu.set(25, CivGui.withLore(new ItemStack(Items.BEACON), "§eUpgrades de production",
                            "§7Bonus: §a+" + (int)pct + "%", "§aClic"),
                    (s,t,p) -> ZoneUpgradeGui.openAdminZoneForce(p, tm, ud, eco, zoneId, 0));

            // Back returns to the first list page, whichever page the admin came from.
            menu.set(44, CivGui.BACK_BUTTON, (s,t,p) -> openAdminProductionList(p, tm, ud, eco, 0));
            menu.fill(CivGui.FILLER);
        });
    }

    // ── CALCUL QUANTITÉS ──────────────────────────────────────────────────────

    /** Quantité finale d'un item produit dans une zone : base + bonus des upgrades. */
    public static int computeQtyFor(TerritoryManager.ZoneProduction prod, TerritoryManager.Zone zone, UpgradeData ud) {
        // Upgrade bonus only: base plus the truncated base × percent, at least 1; qty 10 with a
        // 0.25 bonus gives 10 + (long)2.5 = 12. The long arithmetic keeps the addition itself from
        // overflowing int before the cast back.
        int base = prod.qty;
        double upgPct = (ud != null) ? ZoneUpgradeManager.getProductionBonus(zone, ud) * 100.0 : 0.0;
        return (int) Math.max(1, (long) base + (long)(base * upgPct / 100.0));
    }

    /** Quantité finale d'un item (version avec TeamView pour la recherche PRODUCTION_BONUS). */
    public static int computeQtyFor(TerritoryManager.ZoneProduction prod, TerritoryManager.Zone zone,
                                     TerritoryManager.TeamView tv, UpgradeData ud) {
        int base = prod.qty;
        double upgPct = (ud != null) ? ZoneUpgradeManager.getProductionBonus(zone, ud) * 100.0 : 0.0;
        double rsPct  = 0.0;
        if (tv != null && tv.researchDone() != null) {
            // The research bonus is the sum of PRODUCTION_BONUS effects over the team's completed
            // research, read through the global territory manager; it stays 0 without a TeamView,
            // a research list or a manager.
            TerritoryManager tm = CivilisationMod.getTerritoryManager();
            if (tm != null) rsPct = tm.researchData.sumEffect(tv.researchDone(), ResearchData.EffectType.PRODUCTION_BONUS) * 100.0;
        }
        // Both bonuses add into one percentage applied to the base: qty 10 with upgrades 0.2 and
        // research 0.1 gives 10 + (long)(10 × 30 / 100) = 13.
        return (int) Math.max(1, (long) base + (long)(base * (upgPct + rsPct) / 100.0));
    }

    /** Unios de production de la zone (après bonus upgrades). */
    public static long computeUnios(TerritoryManager.Zone zone, UpgradeData ud) {
        long base = zone.baseProductionUnios;
        // A non-positive base returns 0 before the max(1, …) floor, so a disabled zone yields
        // nothing rather than 1.
        if (base <= 0) return 0;
        double upgPct = (ud != null) ? ZoneUpgradeManager.getProductionBonus(zone, ud) * 100.0 : 0.0;
        // A base of 1000 with a 0.2 upgrade bonus gives 1000 + 200 = 1200.
        return Math.max(1, base + (long)(base * upgPct / 100.0));
    }

    /** Qté finale pour le premier item de la liste. */
    public static int computeQty(TerritoryManager.Zone zone, TerritoryManager.TeamView tv, UpgradeData ud) {
        // Only the first configured item counts; returns 0 when the zone has none.
        if (zone.productions.isEmpty()) return 0;
        return computeQtyFor(zone.productions.get(0), zone, tv, ud);
    }

    /**
     * Admin lore uses upgrade-only quantities and Unios without research or team bonuses.
     */
    private static List<String> buildZoneLore(TerritoryManager.Zone zone, UpgradeData ud) {
        List<String> lore = new ArrayList<>();
        if (zone.productions.isEmpty()) lore.add("§8Aucun item configuré");
        else for (TerritoryManager.ZoneProduction p : zone.productions)
            lore.add("§f" + p.itemId.replace("minecraft:","") + ": §a" + computeQtyFor(p, zone, ud) + "/cycle");
        if (zone.baseProductionUnios > 0) lore.add("§6Unios: §e" + computeUnios(zone, ud) + "/cycle");
        return lore;
    }

    /**
     * Length of one production cycle, shown in the team summary as 60 seconds.
     */
    static final long CYCLE_MS = 60_000L;

    public static boolean hasPendingInput(UUID uuid) { return false; }
    public static boolean handleChatInput(
            ServerPlayer p,
            String msg) { return false; }

    /**
     * Slot indexes of a rows × cols block in the nine-wide chest grid, starting at column 1 so
     * column 0 stays free; grid(4,7,1) gives 10–16, 19–25, 28–34 and 37–43.
     */
    private static int[] grid(int rows, int cols, int startRow) {
        int[] slots = new int[rows * cols];
        int idx = 0;
        for (int r = startRow; r < startRow+rows; r++)
            for (int c = 1; c <= cols; c++) slots[idx++] = r*9+c;
        return slots;
    }
}
