/*
 * Builds the chest menus for zone upgrades. Players pick one of their team's zones and buy
 * upgrades there, while admins create, edit and delete upgrade definitions, set prerequisites and
 * item costs, and switch upgrades on or off for any zone. Each menu is drawn through CivGui.open
 * with a builder callback. Its click handlers change UpgradeData or TerritoryManager, save, and
 * then reopen a menu, so every screen is redrawn from current data. Text fields are edited through
 * chat: a click closes the container and stores a ChatCtx in PENDING under the player's UUID, and
 * the next chat line goes to handleChatInput, which applies it, saves and reopens the editor. List
 * screens clamp the requested page and slice getAll(), and slot positions come from grid and
 * centerSlots.
 */
package com.belletra.civilisation.upgrade;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.territory.TerritoryGui;
import com.belletra.civilisation.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * GUI des améliorations de zones.
 *
 * joueur → zone picker → upgrades de la zone
 * admin  → CRUD upgrades + force par zone
 *
 * Navigation des upgrades d'une zone :
 *   slot 47 = retour  slot 46 = préc  slot 48 = suiv
 */
public final class ZoneUpgradeGui {
    /**
     * The class holds only static methods and state, so it is never instantiated.
     */
    private ZoneUpgradeGui() {}

    // ── État chat ─────────────────────────────────────────────────────────
    private record ChatCtx(TerritoryManager tm, UpgradeData ud, EconomyData eco,
                            String upgradeId, String field) {}
    /**
     * Holds at most one waiting chat edit per player UUID, because a later prompt overwrites an
     * earlier one. A null upgradeId with the field "create_id" marks creation of a new upgrade;
     * the other fields are "name", "desc" and "effect_val". Entries leave this map only when
     * handleChatInput consumes them.
     */
    private static final Map<UUID, ChatCtx> PENDING = new HashMap<>();

    /**
     * True while a prompt or the create button is waiting for this player's next chat line.
     */
    public static boolean hasPendingInput(UUID uuid) { return PENDING.containsKey(uuid); }

    /**
     * Returns false when nothing is waiting, so the message is not handled here. The entry is
     * removed before any parsing, so each prompt takes exactly one chat line, even one that fails
     * to parse. Every other path returns true.
     */
    public static boolean handleChatInput(ServerPlayer player, String message) {
        ChatCtx ctx = PENDING.remove(player.getUUID());
        if (ctx == null) return false;
        String msg = message.trim();

        // Création : field = "create_id", upgradeId = null
        if ("create_id".equals(ctx.field)) {
            // After trimming and lowering, any character outside a-z, 0-9 and underscore becomes
            // an underscore. For example, "Cap Speed-3" becomes "cap speed-3" and then
            // "cap_speed_3".
            String id = msg.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            // An existing ID is left as it is, and the admin menu reopens.
            if (ctx.ud().find(id).isPresent()) { player.sendSystemMessage(Component.literal("§cCet upgrade existe déjà.")); openAdminMenu(player, ctx.tm(), ctx.ud(), ctx.eco(), 0); return true; }
            // A new definition starts in the CAPTURE category, with its id as display name and a
            // placeholder description. Its other fields keep the UpgradeDef defaults until the
            // editor that opens next changes them.
            UpgradeData.UpgradeDef def = new UpgradeData.UpgradeDef();
            def.id          = id;
            def.displayName = id;
            def.category    = UpgradeData.Category.CAPTURE;
            def.description = "Nouvelle amélioration";
            ctx.ud().addOrReplace(def);
            player.sendSystemMessage(Component.literal("§aUpgrade §f" + id + " §acréé."));
            openAdminEditUpgrade(player, ctx.tm(), ctx.ud(), ctx.eco(), id);
            return true;
        }

        // The upgrade may have been deleted between the prompt and the reply; in that case the
        // admin list reopens at page 0 and nothing is changed.
        Optional<UpgradeData.UpgradeDef> opt = ctx.ud().find(ctx.upgradeId());
        if (opt.isEmpty()) { openAdminMenu(player, ctx.tm(), ctx.ud(), ctx.eco(), 0); return true; }
        UpgradeData.UpgradeDef def = opt.get();

        // A field value not listed here leaves the definition unchanged. For "effect_val", a reply
        // that is not a number leaves effectValue as it was, but the save, confirmation and reopen
        // below still run.
        switch (ctx.field()) {
            case "name" -> def.displayName = msg;
            case "desc" -> def.description = msg;
            case "effect_val" -> {
                try { def.effectValue = Double.parseDouble(msg); }
                catch (NumberFormatException e) { player.sendSystemMessage(Component.literal("§cNombre invalide.")); }
            }
        }
        ctx.ud().save();
        player.sendSystemMessage(Component.literal("§aMis à jour."));
        openAdminEditUpgrade(player, ctx.tm(), ctx.ud(), ctx.eco(), def.id);
        return true;
    }

    // =========================================================================
    // JOUEUR
    // =========================================================================

    /** Sélection de zone. */
    public static void openZonePicker(ServerPlayer player, TerritoryManager tm, UpgradeData ud, EconomyData eco) {
        // The team is looked up by profile name, and the match is case-insensitive. Unowned zones
        // are dropped, and a null team matches no zone, because equalsIgnoreCase(null) is false.
        String team = tm.getPlayerTeam(player.getGameProfile().getName());
        List<TerritoryManager.Zone> owned = tm.getZones().stream()
                .filter(z -> z.ownerTeam != null && z.ownerTeam.equalsIgnoreCase(team)).toList();

        // The menu has five rows, so slots 0 to 44 exist.
        CivGui.open(player, Component.literal("§6§l⚔ Améliorations — Zones"), 5, b -> {
            if (owned.isEmpty()) {
                b.decor(13, CivGui.withLore(new ItemStack(Items.BARRIER),
                        "§cAucune zone capturée", "§7Capturez d'abord une zone."));
            } else {
                // centerSlots returns at most 21 slots; zones past the 21st are not listed.
                int[] slots = centerSlots(owned.size());
                // The loop runs over the slot array, which centerSlots caps at the zone count, so
                // owned.get(i) stays in range.
                for (int i = 0; i < slots.length; i++) {
                    TerritoryManager.Zone z = owned.get(i);
                    // Counts only flags set to true in the zone's map and shows them against the
                    // number of defined upgrades.
                    long bought = z.upgrades.values().stream().filter(v -> v).count();
                    b.set(slots[i],
                            CivGui.withLore(new ItemStack(Items.BEACON),
                                    "§f§l" + z.name,
                                    "§7Amélios: §a" + bought + " §7/ §f" + ud.getAll().size(),
                                    "§aClic pour voir"),
                            (btn, type, p) -> openZoneUpgrades(p, tm, ud, eco, z.id, 0));
                }
            }
            // Slot 40 is the middle of the bottom row of the 5-row chest.
            b.set(40, CivGui.BACK_BUTTON, (btn, type, p) -> TerritoryGui.openPlayerMain(p, tm));
            b.fill(CivGui.FILLER);
        });
    }

    /** Upgrades d'une zone — 21 par page en grille 3x7. */
    public static void openZoneUpgrades(ServerPlayer player, TerritoryManager tm, UpgradeData ud,
                                         EconomyData eco, String zoneId, int page) {
        // If the zone no longer exists, the player falls back to the zone picker and no menu for
        // the missing zone is drawn.
        TerritoryManager.Zone zone = ZoneUpgradeManager.findZone(tm, zoneId);
        if (zone == null) { openZonePicker(player, tm, ud, eco); return; }

        String team = tm.getPlayerTeam(player.getGameProfile().getName());
        boolean isOwner = zone.ownerTeam != null && zone.ownerTeam.equalsIgnoreCase(team);
        // Without an economy the balance reads as 0, so canBuy is false for any upgrade that costs
        // more than 0 Unios.
        long unios = eco == null ? 0L : eco.getBalance(player.getUUID());
        List<UpgradeData.UpgradeDef> all = ud.getAll();
        int PAGE_SIZE = 21;
        // Page count is the ceiling of size/21 with a minimum of one. For example, 45 upgrades
        // give 3 pages and none gives 1. The requested page is then clamped, so 5 becomes 2 and -1
        // becomes 0.
        int total = Math.max(1, (int) Math.ceil((double) all.size() / PAGE_SIZE));
        int pg = Math.max(0, Math.min(page, total - 1));
        // On page 2 of 45 upgrades, the slice is indices 42 to 44. On an empty list, page 0 gives
        // an empty slice, so no upgrade items are drawn.
        List<UpgradeData.UpgradeDef> sub = all.subList(pg * PAGE_SIZE, Math.min((pg+1) * PAGE_SIZE, all.size()));

        CivGui.open(player,
                Component.literal("§6§l⚔ " + zone.name + " §8(" + (pg+1) + "/" + total + ")"),
                6, b -> {
                    b.decor(4, CivGui.withLore(new ItemStack(Items.GOLD_NUGGET),
                            "§eUnios: §f" + unios, "§7Équipe: §f" + (team == null ? "Aucune" : team)));

                    // Rows 2 to 4 and columns 1 to 7 give slots 19 to 25, 28 to 34 and 37 to 43.
                    // This leaves row 0 for the balance item in slot 4 and row 5 for navigation.
                    int[] slots = grid(3, 7, 2);
                    for (int i = 0; i < sub.size(); i++) {
                        UpgradeData.UpgradeDef def = sub.get(i);
                        // Zone flags are keyed by lower-case id, which is how the admin force
                        // screen writes them, so the lookup lowers def.id to match.
                        boolean owned = zone.upgrades.getOrDefault(def.id.toLowerCase(Locale.ROOT), false);
                        // A null or blank prerequisite counts as met; otherwise the prerequisite's
                        // lower-cased id must be flagged true on this zone.
                        boolean prereqOk = def.prerequisiteId == null || def.prerequisiteId.isBlank()
                                || zone.upgrades.getOrDefault(def.prerequisiteId.toLowerCase(Locale.ROOT), false);
                        // Buying needs all four conditions: team ownership, not already owned,
                        // prerequisite met, and a balance at or above costUnios. Item costs are
                        // not part of this check.
                        boolean canBuy = isOwner && !owned && prereqOk && unios >= def.costUnios;

                        // The first matching state wins: owned shows green, a missing prerequisite
                        // shows a lock, buyable shows yellow, and anything else, such as too few
                        // Unios or a non-owner, shows grey.
                        String title = owned  ? "§a✔ " + def.displayName
                                    : !prereqOk ? "§8🔒 " + def.displayName
                                    : canBuy    ? "§e" + def.displayName
                                    :             "§7" + def.displayName;
                        b.set(slots[i],
                                CivGui.withLore(categoryIcon(def.category), title,
                                        buildUpgradeLore(def, owned, prereqOk, canBuy, unios).toArray(new String[0])),
                                (btn, type, p) -> {
                                    // canBuy is the value computed when the menu was drawn; a
                                    // click on an item that could not be bought then does nothing.
                                    if (!canBuy) return;
                                    ZoneUpgradeManager.PurchaseResult res =
                                            ZoneUpgradeManager.purchase(tm, ud, eco, p, zoneId, def.id);
                                    p.sendSystemMessage(Component.literal(ZoneUpgradeManager.resultMessage(res, def)));
                                    // Reopening on the same page redraws owned state and balance
                                    // after the purchase attempt, whatever its result.
                                    openZoneUpgrades(p, tm, ud, eco, zoneId, pg);
                                });
                    }

                    // Previous and next buttons appear only when such a page exists; slot 47
                    // between them always returns to the zone picker.
                    if (pg > 0) b.set(46, CivGui.PREV_PAGE,
                            (btn, type, p) -> openZoneUpgrades(p, tm, ud, eco, zoneId, pg-1));
                    b.set(47, CivGui.BACK_BUTTON,
                            (btn, type, p) -> openZonePicker(p, tm, ud, eco));
                    if (pg < total-1) b.set(48, CivGui.NEXT_PAGE,
                            (btn, type, p) -> openZoneUpgrades(p, tm, ud, eco, zoneId, pg+1));
                    b.fill(CivGui.FILLER);
                });
    }

    // =========================================================================
    // ADMIN
    // =========================================================================

    /** Menu admin principal — liste CRUD des upgrades. */
    public static void openAdminMenu(ServerPlayer admin, TerritoryManager tm, UpgradeData ud,
                                      EconomyData eco, int page) {
        // Admin list of every upgrade definition, with create, edit, delete, force and paging
        // controls.
        List<UpgradeData.UpgradeDef> all = ud.getAll();
        int PAGE_SIZE = 28; // 4 lignes × 7 colonnes (rangs 1-4)
        int total = Math.max(1, (int) Math.ceil((double) all.size() / PAGE_SIZE));
        int pg = Math.max(0, Math.min(page, total-1));
        List<UpgradeData.UpgradeDef> sub = all.subList(pg * PAGE_SIZE, Math.min((pg+1) * PAGE_SIZE, all.size()));

        CivGui.open(admin, Component.literal("§c§l🔧 Upgrades §8(" + (pg+1) + "/" + total + ")"),
                6, b -> {
                    // Closing the container lets the admin type in chat; the stored ChatCtx has no
                    // upgradeId and the "create_id" field, which handleChatInput treats as
                    // creation.
                    b.set(3, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK),
                            "§a§l+ Créer un upgrade", "§7Tape l'ID en chat", "§eClic"),
                            (btn, type, p) -> { p.closeContainer();
                                p.sendSystemMessage(Component.literal("§e[Admin] ID du nouvel upgrade (ex: cap_speed_3):"));
                                PENDING.put(p.getUUID(), new ChatCtx(tm, ud, eco, null, "create_id")); });

                    // Gives slots 10 to 16, 19 to 25, 28 to 34 and 37 to 43, which is 28 slots,
                    // one for each entry on a page.
                    int[] slots = grid(4, 7, 1); // rangs 1-4, évite rang 0 et rang 5
                    for (int i = 0; i < sub.size(); i++) {
                        UpgradeData.UpgradeDef def = sub.get(i);
                        b.set(slots[i],
                                CivGui.withLore(categoryIcon(def.category),
                                        def.category.displayName() + " §f" + def.displayName + " §8[" + def.id + "]",
                                        "§7" + def.description,
                                        "§7Coût: §e" + def.costUnios + " Unios" + (def.costItems.isEmpty() ? "" : " §7+ items: §f" + itemsStr(def.costItems)),
                                        "§7Prérequis: §f" + (def.prerequisiteId == null ? "§aAucun" : def.prerequisiteId),
                                        "§7Valeur: §b" + def.effectValue,
                                        "",
                                        "§eClic gauche: §fModifier",
                                        "§cClic droit: §fSupprimer"),
                                (btn, type, p) -> {
                                    // Button index 1 is a right click, which deletes at once; any
                                    // other button opens the editor. After a delete the same page
                                    // reopens, and the clamp covers an emptied last page. For
                                    // example, with 29 upgrades, deleting the only entry on page 1
                                    // leaves 28, so total becomes 1 and page 1 clamps to 0.
                                    if (btn == 1) { ud.delete(def.id); openAdminMenu(p, tm, ud, eco, pg); }
                                    else openAdminEditUpgrade(p, tm, ud, eco, def.id);
                                });
                    }

                    // Slot 49 is the middle of the bottom row and leads to the zone picker for
                    // forcing upgrades.
                    b.set(49, CivGui.withLore(new ItemStack(Items.BEACON),
                            "§6Forcer sur une zone", "§aClic"),
                            (btn, type, p) -> openAdminZonePicker(p, tm, ud, eco));

                    // Paging uses the bottom corners, slots 45 and 53, with the back button next
                    // to the left one.
                    if (pg > 0) b.set(45, CivGui.PREV_PAGE,
                            (btn, type, p) -> openAdminMenu(p, tm, ud, eco, pg-1));
                    b.set(46, CivGui.BACK_BUTTON,
                            (btn, type, p) -> TerritoryGui.openAdminMain(p, tm));
                    if (pg < total-1) b.set(53, CivGui.NEXT_PAGE,
                            (btn, type, p) -> openAdminMenu(p, tm, ud, eco, pg+1));
                    b.fill(CivGui.FILLER);
                });
    }

    /**
     * Admin édite un upgrade.
     * Layout :
     * Rang 0 : slot 4 = aperçu
     * Rang 2 : slots 19-24 = nom | desc | valeur | catégorie | coût unios | prérequis
     * Rang 3 : slots 28-30 = ajout item | retirer dernier | vider items
     * Rang 4 : slots 36-43 = icônes des items coûts ; slot 44 = retour
     */
    public static void openAdminEditUpgrade(ServerPlayer admin, TerritoryManager tm, UpgradeData ud,
                                             EconomyData eco, String upgradeId) {
        // A missing upgrade sends the admin back to the list at page 0.
        Optional<UpgradeData.UpgradeDef> opt = ud.find(upgradeId);
        if (opt.isEmpty()) { openAdminMenu(admin, tm, ud, eco, 0); return; }
        UpgradeData.UpgradeDef def = opt.get();

        // Every handler below changes the def found above directly, calls ud.save, and reopens
        // this editor so the preview in slot 4 shows the new values.
        CivGui.open(admin, Component.literal("§c§l🔧 " + def.displayName), 5, b -> {
            // rang 0 : aperçu
            b.decor(4, CivGui.withLore(categoryIcon(def.category),
                    def.category.displayName() + " §f" + def.displayName,
                    "§7" + def.description,
                    "§7Coût: §e" + def.costUnios + " Unios",
                    def.costItems.isEmpty() ? "§7Aucun item requis" : "§7Items: §f" + itemsStr(def.costItems),
                    "§7Prérequis: §f" + (def.prerequisiteId == null ? "§aAucun" : def.prerequisiteId),
                    "§7Valeur effet: §b" + def.effectValue));

            // rang 2
            b.set(19, CivGui.withLore(new ItemStack(Items.NAME_TAG),
                    "§eNom : §f" + def.displayName, "§7Clic → chat"),
                    (btn, type, p) -> prompt(p, tm, ud, eco, upgradeId, "name", "Nouveau nom:"));
            b.set(20, CivGui.withLore(new ItemStack(Items.BOOK),
                    "§eDescription : §f" + def.description, "§7Clic → chat"),
                    (btn, type, p) -> prompt(p, tm, ud, eco, upgradeId, "desc", "Description:"));
            b.set(21, CivGui.withLore(new ItemStack(Items.COMPARATOR),
                    "§eValeur effet : §b" + def.effectValue, "§7ex: 0.30 = +30%", "§7Clic → chat"),
                    (btn, type, p) -> prompt(p, tm, ud, eco, upgradeId, "effect_val", "Valeur (ex: 0.30):"));
            b.set(22, CivGui.withLore(categoryIcon(def.category),
                    "§eCatégorie: " + def.category.displayName(), "§aClic pour changer"),
                    (btn, type, p) -> {
                        // Moves to the next enum constant and wraps from the last back to the
                        // first. categoryIcon's switch has no default, so the enum has exactly its
                        // four constants.
                        UpgradeData.Category[] cats = UpgradeData.Category.values();
                        def.category = cats[(def.category.ordinal() + 1) % cats.length];
                        ud.save();
                        openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                    });
            b.set(23, CivGui.withLore(new ItemStack(Items.SUNFLOWER),
                    "§eCoût Unios : §e" + def.costUnios,
                    "§7Clic gauche: §f+50 §7| Clic droit: §f-50",
                    "§7Shift gauche: §f+500 §7| Shift droit: §f-500"),
                    (btn, type, p) -> {
                        // A shift-click arrives as QUICK_MOVE, which steps by 500; other clicks
                        // step by 50. Button 0 adds and any other button subtracts, with a floor
                        // of 0. For example, a cost of 30 minus 50 becomes 0.
                        long delta = (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) ? 500L : 50L;
                        if (btn == 0) def.costUnios = (int) Math.max(0L, def.costUnios + delta);
                        else          def.costUnios = (int) Math.max(0L, def.costUnios - delta);
                        ud.save();
                        openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                    });

            // prérequis + gestion items
            b.set(24, CivGui.withLore(new ItemStack(Items.CHAIN),
                    "§ePrérequis : §f" + (def.prerequisiteId == null ? "§aAucun" : def.prerequisiteId),
                    "§aClic gauche: choisir", "§cClic droit: effacer"),
                    (btn, type, p) -> {
                        // A right click clears the prerequisite at once; a left click opens the
                        // picker at its first page.
                        if (btn == 1) { def.prerequisiteId = null; ud.save(); openAdminEditUpgrade(p, tm, ud, eco, upgradeId); }
                        else openPrereqPicker(p, tm, ud, eco, upgradeId, 0);
                    });
            b.set(28, CivGui.withLore(new ItemStack(Items.CHEST),
                    "§eAjouter item coût",
                    "§7Tenez l'item en main et cliquez.",
                    "§7La quantité tenue = quantité requise."),
                    (btn, type, p) -> {
                        // The cost takes the main-hand stack: its registry key, such as
                        // "minecraft:diamond", becomes the item id, and the stack size becomes the
                        // required count, at least 1.
                        ItemStack held = p.getMainHandItem();
                        if (held.isEmpty()) {
                            p.sendSystemMessage(Component.literal("§c[Admin] Tenez un item en main."));
                            return;
                        }
                        String itemId = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
                        int count = Math.max(1, held.getCount());
                        // When the item is already listed, only its count is replaced, so adding
                        // the same item twice never creates a second entry.
                        boolean replaced = false;
                        for (UpgradeData.ItemCost existing : def.costItems) {
                            if (existing.itemId.equals(itemId)) { existing.count = count; replaced = true; break; }
                        }
                        if (!replaced) def.costItems.add(new UpgradeData.ItemCost(itemId, count));
                        ud.save();
                        p.sendSystemMessage(Component.literal("§aItem coût: §f" + itemId.replace("minecraft:", "")
                                + " §ax" + count));
                        openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                    });
            b.set(29, CivGui.withLore(new ItemStack(Items.RED_DYE), "§cRetirer le dernier item coût"),
                    (btn, type, p) -> {
                        // Removes the most recently added cost; an empty list is left alone,
                        // though it is still saved and redrawn.
                        if (!def.costItems.isEmpty()) def.costItems.remove(def.costItems.size() - 1);
                        ud.save();
                        openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                    });
            b.set(30, CivGui.withLore(new ItemStack(Items.BARRIER), "§cVider tous les items coûts"),
                    (btn, type, p) -> {
                        def.costItems.clear();
                        ud.save();
                        openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                    });

            // rang 4 : icônes des items coûts actuels
            int[] icSlots = {36, 37, 38, 39, 40, 41, 42, 43};
            // Only the first eight costs get icons in slots 36 to 43; any further entries stay in
            // the definition but cannot be edited here.
            for (int i = 0; i < Math.min(def.costItems.size(), icSlots.length); i++) {
                UpgradeData.ItemCost ic = def.costItems.get(i);
                ItemStack icon = ZoneUpgradeManager.itemStackFromId(ic.itemId, ic.count);
                // The index is copied for the handler, which reads def.costItems.get(fi) again at
                // click time, not the ic drawn here.
                final int fi = i;
                b.set(icSlots[i],
                        CivGui.withLore(icon,
                                "§f" + ic.itemId.replace("minecraft:", "") + " §7×§f" + ic.count,
                                "§7Clic gauche: §f+1 §7| Clic droit: §f-1",
                                "§7Shift gauche: §f+10 §7| Shift droit: §fsupprimer"),
                        (btn, type, p) -> {
                            UpgradeData.ItemCost c = def.costItems.get(fi);
                            // A shift left-click adds 10 and a plain left-click adds 1, both
                            // capped at 576.
                            if (type == ClickType.QUICK_MOVE && btn == 0) {
                                c.count = Math.min(576, c.count + 10);
                            } else if (type == ClickType.QUICK_MOVE) {
                                // Shift-right removes the entry. The method returns early so the
                                // save and reopen below do not run a second time.
                                def.costItems.remove(fi);
                                ud.save();
                                openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                                return;
                            } else if (btn == 0) {
                                c.count = Math.min(576, c.count + 1);
                            } else {
                                // A plain right-click lowers the count but never below 1, so
                                // removing an entry takes a shift right-click.
                                c.count = Math.max(1, c.count - 1);
                            }
                            ud.save();
                            openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                        });
            }

            // Back always returns to the first page of the admin list, not the page the admin came
            // from.
            b.set(44, CivGui.BACK_BUTTON,
                    (btn, type, p) -> openAdminMenu(p, tm, ud, eco, 0));
            b.fill(CivGui.FILLER);
        });
    }

    /** Sélecteur de prérequis — liste tous les autres upgrades. */
    private static void openPrereqPicker(ServerPlayer admin, TerritoryManager tm, UpgradeData ud,
                                          EconomyData eco, String upgradeId, int page) {
        // If the upgrade is gone, nothing opens.
        Optional<UpgradeData.UpgradeDef> opt = ud.find(upgradeId);
        if (opt.isEmpty()) return;
        UpgradeData.UpgradeDef def = opt.get();

        // Every other upgrade is a candidate; only the upgrade itself is excluded, compared
        // case-insensitively.
        List<UpgradeData.UpgradeDef> candidates = ud.getAll().stream()
                .filter(u -> !u.id.equalsIgnoreCase(upgradeId)).toList();

        int PAGE_SIZE = 28;
        int total = Math.max(1, (int) Math.ceil((double) candidates.size() / PAGE_SIZE));
        int pg = Math.max(0, Math.min(page, total-1));
        List<UpgradeData.UpgradeDef> sub = candidates.subList(pg * PAGE_SIZE, Math.min((pg+1) * PAGE_SIZE, candidates.size()));

        CivGui.open(admin, Component.literal("§c§l🔧 Choisir prérequis §8(" + (pg+1) + "/" + total + ")"),
                6, b -> {
                    // Slot 4 clears the prerequisite and returns to the editor, with the same
                    // effect as a right click on slot 24 there.
                    b.set(4, CivGui.withLore(new ItemStack(Items.BARRIER), "§aAucun prérequis", "§aClic pour effacer"),
                            (btn, type, p) -> {
                                def.prerequisiteId = null; ud.save();
                                openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                            });

                    int[] slots = grid(4, 7, 1);
                    for (int i = 0; i < sub.size(); i++) {
                        UpgradeData.UpgradeDef c = sub.get(i);
                        // Marks the current prerequisite case-insensitively; a null prerequisite
                        // matches no candidate.
                        boolean current = c.id.equalsIgnoreCase(def.prerequisiteId);
                        b.set(slots[i],
                                CivGui.withLore(categoryIcon(c.category),
                                        (current ? "§a✔ " : "§f") + c.displayName + " §8[" + c.id + "]",
                                        "§7" + c.description,
                                        current ? "§a◄ Actuel" : "§aClic pour sélectionner"),
                                (btn, type, p) -> {
                                    // Stores the candidate's id as written, while the player
                                    // screen lowers it when checking zone flags.
                                    def.prerequisiteId = c.id; ud.save();
                                    openAdminEditUpgrade(p, tm, ud, eco, upgradeId);
                                });
                    }

                    if (pg > 0) b.set(45, CivGui.PREV_PAGE,
                            (btn, type, p) -> openPrereqPicker(p, tm, ud, eco, upgradeId, pg-1));
                    b.set(46, CivGui.BACK_BUTTON,
                            (btn, type, p) -> openAdminEditUpgrade(p, tm, ud, eco, upgradeId));
                    if (pg < total-1) b.set(53, CivGui.NEXT_PAGE,
                            (btn, type, p) -> openPrereqPicker(p, tm, ud, eco, upgradeId, pg+1));
                    b.fill(CivGui.FILLER);
                });
    }

    /**
     * Lists every zone, including neutral ones; with more than 21 zones, only the first 21 get a
     * slot.
     */
    private static void openAdminZonePicker(ServerPlayer admin, TerritoryManager tm, UpgradeData ud, EconomyData eco) {
        List<TerritoryManager.Zone> zones = tm.getZones();
        CivGui.open(admin, Component.literal("§c§l🔧 Forcer — Zone"), 5, b -> {
            int[] slots = centerSlots(zones.size());
            for (int i = 0; i < slots.length; i++) {
                TerritoryManager.Zone z = zones.get(i);
                b.set(slots[i],
                        CivGui.withLore(new ItemStack(Items.BEACON), "§f" + z.name,
                                "§7" + (z.ownerTeam == null ? "Neutre" : z.ownerTeam)),
                        (btn, type, p) -> openAdminZoneForce(p, tm, ud, eco, z.id, 0));
            }
            b.set(40, CivGui.BACK_BUTTON, (btn, type, p) -> openAdminMenu(p, tm, ud, eco, 0));
            b.fill(CivGui.FILLER);
        });
    }

    /** Force sur une zone — 28 par page, rangs 1-4. */
    public static void openAdminZoneForce(ServerPlayer admin, TerritoryManager tm, UpgradeData ud,
                                           EconomyData eco, String zoneId, int page) {
        TerritoryManager.Zone zone = ZoneUpgradeManager.findZone(tm, zoneId);
        if (zone == null) { openAdminZonePicker(admin, tm, ud, eco); return; }
        List<UpgradeData.UpgradeDef> all = ud.getAll();
        int PAGE_SIZE = 28;
        int total = Math.max(1, (int) Math.ceil((double) all.size() / PAGE_SIZE));
        int pg = Math.max(0, Math.min(page, total-1));
        List<UpgradeData.UpgradeDef> sub = all.subList(pg * PAGE_SIZE, Math.min((pg+1) * PAGE_SIZE, all.size()));

        CivGui.open(admin,
                Component.literal("§c§l🔧 Force: §f" + zone.name + " §8(" + (pg+1) + "/" + total + ")"),
                6, b -> {
                    int[] slots = grid(4, 7, 1);
                    for (int i = 0; i < sub.size(); i++) {
                        UpgradeData.UpgradeDef def = sub.get(i);
                        boolean active = zone.upgrades.getOrDefault(def.id.toLowerCase(Locale.ROOT), false);
                        b.set(slots[i],
                                CivGui.withLore(categoryIcon(def.category),
                                        (active ? "§a✔ " : "§7✗ ") + def.displayName,
                                        "§7" + def.description,
                                        active ? "§cClic: désactiver" : "§aClic: forcer"),
                                (btn, type, p) -> {
                                    // Clicking toggles the upgrade: a flag set to true is removed,
                                    // and anything else is set to true under the lower-cased id.
                                    // tm.save then writes the zone data before the same page is
                                    // redrawn.
                                    String key = def.id.toLowerCase(Locale.ROOT);
                                    if (zone.upgrades.getOrDefault(key, false)) zone.upgrades.remove(key);
                                    else zone.upgrades.put(key, true);
                                    tm.save();
                                    openAdminZoneForce(p, tm, ud, eco, zoneId, pg);
                                });
                    }
                    if (pg > 0) b.set(45, CivGui.PREV_PAGE,
                            (btn, type, p) -> openAdminZoneForce(p, tm, ud, eco, zoneId, pg-1));
                    b.set(46, CivGui.BACK_BUTTON,
                            (btn, type, p) -> openAdminZonePicker(p, tm, ud, eco));
                    if (pg < total-1) b.set(53, CivGui.NEXT_PAGE,
                            (btn, type, p) -> openAdminZoneForce(p, tm, ud, eco, zoneId, pg+1));
                    b.fill(CivGui.FILLER);
                });
    }

    // =========================================================================
    // utilitaires
    // =========================================================================

    private static void prompt(ServerPlayer p, TerritoryManager tm, UpgradeData ud, EconomyData eco,
                                String upgradeId, String field, String msg) {
        // Closes the container so chat input is possible, and replaces any earlier pending edit
        // for this player.
        p.closeContainer();
        p.sendSystemMessage(Component.literal("§e[Admin] " + msg));
        PENDING.put(p.getUUID(), new ChatCtx(tm, ud, eco, upgradeId, field));
    }

    /** Lore d'un upgrade côté joueur : description, coûts et état d'achat. */
    private static List<String> buildUpgradeLore(UpgradeData.UpgradeDef def, boolean owned, boolean prereqOk,
                                                 boolean canBuy, long unios) {
        // Lines run in order: description, category, an optional prerequisite with a tick or
        // cross, cost against current balance, each item cost, a blank line, then one status line.
        List<String> l = new ArrayList<>();
        l.add("§7" + def.description);
        l.add("§7Catégorie: " + def.category.displayName());
        if (def.prerequisiteId != null && !def.prerequisiteId.isBlank())
            l.add("§7Prérequis: §f" + def.prerequisiteId + (prereqOk ? " §a✔" : " §c✗"));
        l.add("§7Coût: §e" + def.costUnios + " §7Unios §8(tu as §e" + unios + "§8)");
        if (!def.costItems.isEmpty()) {
            for (UpgradeData.ItemCost ic : def.costItems)
                l.add("  §f" + ic.count + "x §7" + ic.itemId.replace("minecraft:", ""));
        }
        l.add("");
        // The status follows the same priority as the title in openZoneUpgrades, so the title and
        // last line always agree.
        if (owned)          l.add("§a✔ Acheté");
        else if (!prereqOk) l.add("§c🔒 Prérequis manquant");
        else if (!canBuy)   l.add("§cRessources insuffisantes");
        else                l.add("§aClic pour acheter");
        return l;
    }

    /**
     * Maps each category to the icon used in every menu of this class. The switch has no default,
     * so adding a category will not compile until it gets an icon here.
     */
    static ItemStack categoryIcon(UpgradeData.Category cat) {
        return new ItemStack(switch (cat) {
            case CAPTURE    -> Items.LIGHTNING_ROD;
            case PRODUCTION -> Items.FURNACE;
            case DEFENSE    -> Items.SHIELD;
            case BONUS      -> Items.NETHER_STAR;
        });
    }
    /**
     * Builds a comma-separated list such as "3x diamond, 16x iron_ingot". Only the "minecraft:"
     * prefix is stripped, so ids from other namespaces keep theirs.
     */
    private static String itemsStr(List<UpgradeData.ItemCost> items) {
        StringBuilder sb = new StringBuilder();
        for (UpgradeData.ItemCost ic : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(ic.count).append("x ").append(ic.itemId.replace("minecraft:", ""));
        }
        // An empty list gives the word "aucun" instead of an empty string.
        return sb.length() == 0 ? "aucun" : sb.toString();
    }

    /** Génère les slots d'une grille rows×cols à partir de startRow. */
    private static int[] grid(int rows, int cols, int startRow) {
        // Fills row by row from startRow, skipping columns 0 and 8 of each 9-wide row. For
        // example, row 1 column 1 is 1*9+1 = 10.
        int[] s = new int[rows * cols];
        int idx = 0;
        for (int r = startRow; r < startRow + rows; r++)
            for (int c = 1; c <= cols; c++)
                s[idx++] = r * 9 + c;
        return s;
    }

    /** Génère jusqu'à count slots (max 21) d'une grille 3×7 à partir de la ligne 1. */
    private static int[] centerSlots(int count) {
        // For 5 zones this gives slots 10 to 14; for 30 it gives all 21 slots from 10 to 34, so
        // callers index only as many items as slots returned.
        int[] base = grid(3, 7, 1);
        return Arrays.copyOf(base, Math.min(count, base.length));
    }
}
