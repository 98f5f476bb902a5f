/*
 * Builds the chest menus for the civilisation feature: a player hub, an admin hub, and paged lists
 * of zones, teams and alliances, plus a zone editor. Each menu is built through CivGui.open with a
 * builder callback. Buttons are placed with set (with a click handler) or decor (without one), and
 * b.fill(CivGui.FILLER) is called after every other slot is placed. Navigation is a chain of
 * reopen calls: each click handler either calls a manager method and then reopens the same menu to
 * show the new state, or opens another menu. Paged lists show 28 entries in the grid from slots28,
 * with previous, back and next buttons on the bottom row. The only state kept between menus is the
 * per-player alliance status cursor.
 */
package com.belletra.civilisation.territory;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.network.CivilisationNetworkHandler;
import com.belletra.civilisation.upgrade.ProductionGui;
import com.belletra.civilisation.upgrade.ZoneUpgradeGui;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chest GUIs for players and admins: zones, teams and alliances.
 */
public final class TerritoryGui {

    private TerritoryGui() {
    }

    /**
     * Values offered when inviting another team; the player's cursor is an index into this array,
     * and right clicks cycle it in this order.
     */
    private static final String[] ALLIANCE_STATUSES = {"passage", "visiteur", "coequipier"};
    /**
     * Keyed by player UUID so the chosen invite status survives reopening, paging and changes of
     * menu; a missing entry means index 0, "passage".
     */
    private static final Map<UUID, Integer> playerAllianceStatusCursor = new HashMap<>();

    /**
     * The team name is read once when the menu is built, so the team button's label shows the team
     * as it was at open time.
     */
    public static void openPlayerMain(ServerPlayer player, TerritoryManager manager) {
        String team = manager.getPlayerTeam(player.getGameProfile().getName());
        CivGui.open(player, Component.literal("§6§lCivilisation - Joueur"), 4, (b) -> {
            b.set(10, CivGui.withLore(new ItemStack(Items.MAP), "§eZones contrôlées", "§7Voir l'état des zones"),
                    (btn, type, p) -> openZones(p, manager, 0, false));
            b.set(12, CivGui.withLore(new ItemStack(Items.ENCHANTED_BOOK), "§bRecherches", "§7Arbre de recherche par branches"),
                    (btn, type, p) -> {
                        // The research tree is not a chest menu here: the chest is closed first,
                        // then a player sync is sent over the network handler.
                        p.closeContainer();
                        CivilisationNetworkHandler.sendPlayerSync(p);
                    });
            b.set(14, CivGui.withLore(new ItemStack(Items.FURNACE), "§2Production", "§7Ressources générées par vos zones"),
                    (btn, type, p) -> ProductionGui.openTeamProduction(p, manager, manager.upgradeData, getEco(p)));
            b.set(16, CivGui.withLore(new ItemStack(Items.BEACON), "§6Améliorations", "§7Upgrades de vos zones capturées"),
                    (btn, type, p) -> ZoneUpgradeGui.openZonePicker(p, manager, manager.upgradeData, getEco(p)));
            b.set(30, CivGui.withLore(new ItemStack(Items.PLAYER_HEAD), "§aEquipe", "§7Equipe: §f" + (team == null ? "Aucune" : team)),
                    (btn, type, p) -> openTeam(p, manager));
            b.set(32, CivGui.withLore(new ItemStack(Items.CHAIN), "§dAlliances", "§7Ajouter/supprimer alliances", "§7Choisir statut"),
                    (btn, type, p) -> openPlayerAlliances(p, manager, 0));
            b.fill(CivGui.FILLER);
        });
    }

    public static void openAdminMain(ServerPlayer admin, TerritoryManager manager) {
        CivGui.open(admin, Component.literal("§c§lCivilisation - Admin"), 4, (b) -> {
            b.set(10, CivGui.withLore(new ItemStack(Items.RECOVERY_COMPASS), "§eZones", "§7Créer/modifier les zones"),
                    (btn, type, p) -> openZones(p, manager, 0, true));
            b.set(12, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK), "§bEquipes", "§7Voir les équipes et stats"),
                    (btn, type, p) -> openTeamsAdmin(p, manager, 0));
            b.set(13, CivGui.withLore(new ItemStack(Items.ENCHANTED_BOOK), "§b§lRecherches", "§7Créer/modifier les recherches et branches"),
                    (btn, type, p) -> {
                        // Same pattern as the player research button, but sends the admin sync
                        // instead.
                        p.closeContainer();
                        CivilisationNetworkHandler.sendAdminSync(p);
                    });
            b.set(14, CivGui.withLore(new ItemStack(Items.CHAIN), "§dAlliances", "§7Voir les alliances"),
                    (btn, type, p) -> openAlliancesAdmin(p, manager, 0));
            b.set(16, CivGui.withLore(new ItemStack(Items.BEACON), "§6Upgrades Zones", "§7Forcer/créer/supprimer les upgrades"),
                    (btn, type, p) -> ZoneUpgradeGui.openAdminMenu(p, manager, manager.upgradeData, getEco(p), 0));
            b.set(17, CivGui.withLore(new ItemStack(Items.FURNACE), "§aProduction", "§7Configurer la production des zones"),
                    (btn, type, p) -> ProductionGui.openAdminProductionList(p, manager, manager.upgradeData, getEco(p), 0));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * The same list is used for players and admins; adminMode only changes the title colour, the
     * last lore line, the back target, and whether clicks on a zone do anything.
     */
    private static void openZones(ServerPlayer player, TerritoryManager manager, int page, boolean adminMode) {
        List<TerritoryManager.Zone> zones = manager.getZones();
        int pageSize = 28;
        // Page count is at least 1 so an empty list still renders page "1/1". For example, 30
        // zones give ceil(30/28) = 2 pages.
        int total = Math.max(1, (int) Math.ceil(zones.size() / (double) pageSize));
        // Clamps an out-of-range page request. With 2 pages, page 5 becomes 1 and page -1 becomes
        // 0, so prev/next clicks can never step outside the range.
        int pg = Math.max(0, Math.min(page, total - 1));
        int from = pg * pageSize;
        // With 30 zones on page 1, from is 28 and the sublist holds the last 2 zones; on an empty
        // list it is empty and no icons are placed.
        List<TerritoryManager.Zone> sub = zones.subList(from, Math.min(from + pageSize, zones.size()));

        CivGui.open(player, Component.literal((adminMode ? "§c" : "§6") + "§lZones §7(" + (pg + 1) + "/" + total + ")"), 6, (b) -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                TerritoryManager.Zone z = sub.get(i);
                String owner = z.ownerTeam == null ? "Neutre" : z.ownerTeam;
                ItemStack icon = CivGui.withLore(new ItemStack(Items.GRASS_BLOCK),
                        "§f" + z.name + " §7[" + z.id + "]",
                        "§7Type: §f" + z.type,
                        "§7Resources: §f" + z.productions.size() + " item(s)",
                        "§7Owner: §f" + owner,
                        "§7Tour: §f" + (z.hasTower() ? "Oui" : "Non"),
                        "§7Capture: §f" + (z.captureEnabled ? "ON" : "OFF"),
                        adminMode ? "§eClic droit: toggle capture" : "§7");
                // pg and z are captured per icon, so the handler acts on this zone and returns to
                // the page it was clicked from.
                b.set(slots[i], icon, (btn, type, p) -> {
                    if (!adminMode) return;
                    // Button 1 is the right click named in the lore: it toggles capture and
                    // reopens the list on the same page. Any other click opens that zone's editor.
                    if (btn == 1) {
                        manager.toggleZoneCapture(z.id);
                        openZones(p, manager, pg, true);
                    } else {
                        openAdminZoneEdit(p, manager, z.id, pg);
                    }
                });
            }
            // Previous and next buttons are only placed when such a page exists; otherwise those
            // slots are left to the filler.
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openZones(p, manager, pg - 1, adminMode));
            b.set(46, CivGui.BACK_BUTTON, (btn, type, p) -> {
                if (adminMode) openAdminMain(p, manager);
                else openPlayerMain(p, manager);
            });
            if (pg < total - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openZones(p, manager, pg + 1, adminMode));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * Shows the team name, the member count, and the stock entry with the largest amount. "Aucun"
     * is shown when the player has no team or the team has no stocks.
     */
    private static void openTeam(ServerPlayer player, TerritoryManager manager) {
        String team = manager.getPlayerTeam(player.getGameProfile().getName());
        TerritoryManager.TeamView tv = team == null ? null : manager.getTeamView(team);
        String stocks = "Aucun";
        if (tv != null && !tv.stocks().isEmpty()) {
            // Picks the single entry with the highest value, e.g. {wood: 40, stone: 95} shows
            // "stone: 95".
            Map.Entry<String, Long> best = tv.stocks().entrySet().stream().max(Comparator.comparingLong(Map.Entry::getValue)).orElse(null);
            if (best != null) stocks = best.getKey() + ": " + best.getValue();
        }
        // A separate effectively final copy is needed because stocks is reassigned above and the
        // builder lambda can only capture effectively final locals.
        String stocksLabel = stocks;
        CivGui.open(player, Component.literal("§a§lEquipe"), 3, (b) -> {
            b.decor(11, CivGui.withLore(new ItemStack(Items.PLAYER_HEAD), "§fEquipe", "§7" + (team == null ? "Aucune" : tv.name())));
            b.decor(13, CivGui.withLore(new ItemStack(Items.CHEST), "§eStock principal", "§7" + stocksLabel));
            b.decor(15, CivGui.withLore(new ItemStack(Items.BOOK), "§bMembres", "§7" + (tv == null ? 0 : tv.members())));
            b.set(22, CivGui.BACK_BUTTON, (btn, type, p) -> openPlayerMain(p, manager));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * A read-only listing: every team icon is placed with decor, so only the paging and back
     * buttons react to clicks.
     */
    private static void openTeamsAdmin(ServerPlayer admin, TerritoryManager manager, int page) {
        List<TerritoryManager.TeamView> teams = manager.listTeams();
        int pageSize = 28;
        int total = Math.max(1, (int) Math.ceil(teams.size() / (double) pageSize));
        int pg = Math.max(0, Math.min(page, total - 1));
        int from = pg * pageSize;
        List<TerritoryManager.TeamView> sub = teams.subList(from, Math.min(from + pageSize, teams.size()));
        CivGui.open(admin, Component.literal("§b§lAdmin Equipes §7(" + (pg + 1) + "/" + total + ")"), 6, (b) -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                TerritoryManager.TeamView t = sub.get(i);
                b.decor(slots[i], CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK), "§f" + t.name(),
                        "§7Leader: §f" + t.leader(), "§7Membres: §f" + t.members(),
                        "§7Recherche active: §f" + (t.activeResearchId() == null ? "Aucune" : t.activeResearchId())));
            }
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openTeamsAdmin(p, manager, pg - 1));
            b.set(46, CivGui.BACK_BUTTON, (btn, type, p) -> openAdminMain(p, manager));
            if (pg < total - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openTeamsAdmin(p, manager, pg + 1));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * Alliances are listed as the plain strings returned by the manager, one decor icon each,
     * paged like the other lists.
     */
    private static void openAlliancesAdmin(ServerPlayer admin, TerritoryManager manager, int page) {
        List<String> alliances = manager.listAlliances();
        int pageSize = 28;
        int total = Math.max(1, (int) Math.ceil(alliances.size() / (double) pageSize));
        int pg = Math.max(0, Math.min(page, total - 1));
        int from = pg * pageSize;
        List<String> sub = alliances.subList(from, Math.min(from + pageSize, alliances.size()));
        CivGui.open(admin, Component.literal("§d§lAdmin Alliances §7(" + (pg + 1) + "/" + total + ")"), 6, (b) -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                b.decor(slots[i], CivGui.withLore(new ItemStack(Items.CHAIN), "§f" + sub.get(i)));
            }
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openAlliancesAdmin(p, manager, pg - 1));
            b.set(46, CivGui.BACK_BUTTON, (btn, type, p) -> openAdminMain(p, manager));
            if (pg < total - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openAlliancesAdmin(p, manager, pg + 1));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * Lists every other team with its current alliance status with the player's team. Clicks on a
     * team accept an incoming invite, cycle the chosen status, break an alliance, or invite with
     * the chosen status.
     */
    private static void openPlayerAlliances(ServerPlayer player, TerritoryManager manager, int page) {
        String myTeam = manager.getPlayerTeam(player.getGameProfile().getName());
        // Without a team there is nothing to ally, so the player gets a message and is sent back
        // to the main menu.
        if (myTeam == null) {
            player.sendSystemMessage(Component.literal("§cTu n'as pas d'équipe."));
            openPlayerMain(player, manager);
            return;
        }

        // The player's own team is removed case-insensitively, so it never appears as an alliance
        // target.
        List<String> teams = manager.listTeamNames().stream().filter(t -> !t.equalsIgnoreCase(myTeam)).toList();
        int pageSize = 28;
        int total = Math.max(1, (int) Math.ceil(teams.size() / (double) pageSize));
        int pg = Math.max(0, Math.min(page, total - 1));
        int from = pg * pageSize;
        List<String> sub = teams.subList(from, Math.min(from + pageSize, teams.size()));
        int cursor = playerAllianceStatusCursor.getOrDefault(player.getUUID(), 0);
        // The cursor is clamped into the array bounds before indexing, so a stored value outside
        // 0..2 falls back to the nearest end instead of throwing.
        String selectedStatus = ALLIANCE_STATUSES[Math.max(0, Math.min(cursor, ALLIANCE_STATUSES.length - 1))];

        // The incoming invite owner and permission are read once for the whole page; each icon
        // then checks whether the invite came from its team.
        String incomingOwner = manager.getIncomingInviteOwner(myTeam);
        String incomingPerm = manager.getIncomingInvitePermission(myTeam);

        CivGui.open(player, Component.literal("§d§lAlliances Joueur §7(" + (pg + 1) + "/" + total + ")"), 6, (b) -> {
            int[] slots = slots28();
            for (int i = 0; i < sub.size(); i++) {
                String team = sub.get(i);
                // A null permission means the two teams are not allied; it decides the "rompre"
                // versus "inviter" wording on the icon.
                String current = manager.getAlliancePermissionBetween(myTeam, team);
                boolean allied = current != null;
                boolean incomingFromThis = incomingOwner != null && incomingOwner.equalsIgnoreCase(team);
                ItemStack icon = CivGui.withLore(new ItemStack(Items.CHAIN), "§f" + team,
                        "§7Statut actuel: §f" + (allied ? current : "aucun"),
                        "§7Statut choisi: §f" + selectedStatus,
                        incomingFromThis ? "§aInvitation reçue (" + incomingPerm + ")" : "§7",
                        allied ? "§cClic gauche: rompre alliance" : "§aClic gauche: inviter avec statut choisi",
                        "§eClic droit: changer statut choisi",
                        incomingFromThis ? "§bShift+Clic: accepter invitation" : "§7");
                b.set(slots[i], icon, (btn, type, p) -> {
                    // The clicker's team is looked up again at click time instead of reusing
                    // myTeam, and the click is ignored if they no longer have a team.
                    String mine = manager.getPlayerTeam(p.getGameProfile().getName());
                    if (mine == null) return;
                    // Shift-click is checked first so it accepts the invite instead of falling
                    // through to the status or alliance actions. It only applies if this team had
                    // sent an invite when the menu was built.
                    if (type == ClickType.QUICK_MOVE && incomingFromThis) {
                        manager.acceptAllianceFrom(mine, team);
                        openPlayerAlliances(p, manager, pg);
                        return;
                    }
                    if (btn == 1) {
                        // Right click advances the cursor modulo the array length, e.g. 2 becomes
                        // (2 + 1) % 3 = 0, "passage", and then reopens the same page to show the
                        // new choice.
                        int cur = playerAllianceStatusCursor.getOrDefault(p.getUUID(), 0);
                        playerAllianceStatusCursor.put(p.getUUID(), (cur + 1) % ALLIANCE_STATUSES.length);
                        openPlayerAlliances(p, manager, pg);
                        return;
                    }
                    // The alliance status is queried again rather than using the value captured
                    // when the icon was built, so the left click acts on the current state: it
                    // breaks an existing alliance, or otherwise invites with the clamped chosen
                    // status.
                    String statusNow = manager.getAlliancePermissionBetween(mine, team);
                    if (statusNow != null) {
                        manager.breakAlliance(mine, team);
                    } else {
                        int cur = playerAllianceStatusCursor.getOrDefault(p.getUUID(), 0);
                        String wanted = ALLIANCE_STATUSES[Math.max(0, Math.min(cur, ALLIANCE_STATUSES.length - 1))];
                        manager.inviteAlliance(mine, team, wanted);
                    }
                    openPlayerAlliances(p, manager, pg);
                });
            }
            // Slot 49 in the bottom row shows the status that left-click invites will use,
            // independent of which team is hovered.
            b.decor(49, CivGui.withLore(new ItemStack(Items.BOOK), "§fStatut sélectionné", "§e" + selectedStatus, "§7Utilisé pour les invitations"));
            if (pg > 0) b.set(45, CivGui.PREV_PAGE, (btn, type, p) -> openPlayerAlliances(p, manager, pg - 1));
            b.set(46, CivGui.BACK_BUTTON, (btn, type, p) -> openPlayerMain(p, manager));
            if (pg < total - 1) b.set(53, CivGui.NEXT_PAGE, (btn, type, p) -> openPlayerAlliances(p, manager, pg + 1));
            b.fill(CivGui.FILLER);
        });
    }

    /**
     * Finds the zone by case-insensitive id. If it is gone, the admin is returned to the zone list
     * at the page they came from.
     */
    private static void openAdminZoneEdit(ServerPlayer admin, TerritoryManager manager, String zoneId, int returnPage) {
        TerritoryManager.Zone zone = manager.getZones().stream().filter(z -> z.id.equalsIgnoreCase(zoneId)).findFirst().orElse(null);
        if (zone == null) {
            openZones(admin, manager, returnPage, true);
            return;
        }
        List<String> owners = manager.listTeamNames();
        // Stays -1 when the zone has no owner or the owner is not in the current team list; the
        // label then reads "Aucun".
        int idx = -1;
        if (zone.ownerTeam != null) {
            for (int i = 0; i < owners.size(); i++) {
                if (owners.get(i).equalsIgnoreCase(zone.ownerTeam)) {
                    idx = i;
                    break;
                }
            }
        }
        int ownerIndex = idx;
        CivGui.open(admin, Component.literal("§c§lZone: §f" + zone.name), 3, (b) -> {
            String ownerLabel = ownerIndex < 0 ? "Aucun" : owners.get(ownerIndex);
            b.decor(11, CivGui.withLore(new ItemStack(Items.GRASS_BLOCK), "§f" + zone.name + " §7[" + zone.id + "]",
                    "§7Type: §f" + zone.type, "§7Resources: §f" + zone.productions.size() + " item(s)"));

            b.set(13, CivGui.withLore(new ItemStack(Items.PLAYER_HEAD), "§ePropriétaire: §f" + ownerLabel,
                        "§7Clic gauche: équipe suivante",
                        "§7Clic droit: équipe précédente",
                        "§7Shift+Clic: mettre aucun"), (btn, type, p) -> {
                    // Owner cycling wraps around the team list. With 3 teams and index -1, a left
                    // click gives (-1 + 1) % 3 = 0, the first team, and a right click gives 2, the
                    // last. From index 0, a right click also wraps to 2. Shift-click clears the
                    // owner. With no teams, only shift-click changes anything.
                    int newIdx = ownerIndex;
                    if (type == ClickType.QUICK_MOVE) {
                        manager.setZoneOwner(zone.id, null);
                    } else if (btn == 1) {
                        if (!owners.isEmpty()) {
                            newIdx = ownerIndex <= 0 ? owners.size() - 1 : ownerIndex - 1;
                            manager.setZoneOwner(zone.id, owners.get(newIdx));
                        }
                    } else {
                        if (!owners.isEmpty()) {
                            newIdx = (ownerIndex + 1) % owners.size();
                            manager.setZoneOwner(zone.id, owners.get(newIdx));
                        }
                    }
                    // The editor is reopened after every click so it reloads the zone and shows
                    // the owner just set.
                    openAdminZoneEdit(p, manager, zone.id, returnPage);
                });

                b.set(15, CivGui.withLore(new ItemStack(Items.LEVER), "§eCapture: §f" + (zone.captureEnabled ? "ON" : "OFF"), "§7Clic: activer/désactiver"),
                    (btn, type, p) -> {
                // Toggles capture, then rebuilds the editor so the ON/OFF label matches the zone.
                manager.toggleZoneCapture(zone.id);
                openAdminZoneEdit(p, manager, zone.id, returnPage);
            });

            // Returns to the admin zone list at the page this editor was opened from.
            b.set(22, CivGui.BACK_BUTTON, (btn, type, p) -> openZones(p, manager, returnPage, true));
            b.fill(CivGui.FILLER);
        });
    }

    private static EconomyData getEco(ServerPlayer p) {
        // Economy data is fetched from the clicking player's server each time a menu that needs it
        // is opened.
        return EconomyData.get(p.server);
    }

    /**
     * Returns the 28 inner slots of the top four rows of a 9-wide chest, columns 1 to 7 of each
     * row: 1–7, 10–16, 19–25 and 28–34. Columns 0 and 8 stay free for the filler, and the bottom
     * row, slots 45–53, is kept for the paging and back buttons.
     */
    private static int[] slots28() {
        int[] s = new int[28];
        int idx = 0;
        for (int r = 0; r < 4 && idx < 28; r++) {
            for (int c = 1; c <= 7 && idx < 28; c++) s[idx++] = r * 9 + c;
        }
        return s;
    }
}
