/*
 * Builds the chest menus for research: players pick a branch, browse its entries and start one for
 * their team, while admins list, create, edit and delete entries and branches. Each menu is built
 * through CivGui.open, and its click callbacks open other menus, so moving between screens
 * rebuilds each one from ResearchData, the team view in TerritoryManager and EconomyData.
 * Free-text edits go through chat: a prompt closes the container and stores a ChatCtx under the
 * player's UUID in PENDING. handleChatInput then takes that entry, applies the answer according to
 * its field name and reopens the matching admin screen.
 */
package com.belletra.civilisation.research;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.EconomyManager;
import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.territory.TerritoryGui;
import com.belletra.civilisation.territory.TerritoryManager;
import com.belletra.civilisation.upgrade.ZoneUpgradeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * GUI ChestGUI pour le système de recherche.
 *
 * ─── Navigation Joueur ──────────────────────────────────────────────────────
 *   Ligne 1 (slot 4)  : recherche active + temps restant + unios
 *   Lignes 2-3-4      : boutons de branche
 *   → Ouvre l'arbre de la branche sélectionnée (pages de 21 items max)
 *
 * ─── Navigation Admin ───────────────────────────────────────────────────────
 *   Ligne 1 (slot 5)  : bouton "Gérer les branches"
 *   Reste             : toutes les recherches paginées (28/page)
 *   Clic gauche       : éditer (prompt chat)
 *   Clic droit        : supprimer
 *   Admin → Branches  : CRUD complet des branches
 */
public final class ResearchGui {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private ResearchGui() {}

    // ── Chat input context ────────────────────────────────────────────────────
    private record ChatCtx(TerritoryManager tm, ResearchData rd, EconomyData eco,
                           String targetId, String field) {}
    /**
     * Holds at most one waiting prompt per player UUID. A later prompt from the same player
     * overwrites the earlier one. The context carries tm, rd and eco so the answer handler can
     * reopen the right menu without other lookups.
     */
    private static final Map<UUID, ChatCtx> PENDING = new HashMap<>();

    /**
     * Only checks for a prompt and leaves it in place; handleChatInput is what consumes it.
     */
    public static boolean hasPendingInput(UUID uuid) { return PENDING.containsKey(uuid); }

    /**
     * Returns false only when no prompt was waiting. Every other path returns true, even after a
     * parse error, so the message counts as handled. The context is removed before the answer is
     * parsed, so a bad value does not re-arm the prompt and the admin has to click the button
     * again.
     */
    public static boolean handleChatInput(ServerPlayer player, String raw) {
        ChatCtx ctx = PENDING.remove(player.getUUID());
        if (ctx == null) return false;
        // The trim happens once here, so every field below receives the text without surrounding
        // spaces.
        String msg = raw.trim();

        if ("create_id".equals(ctx.field)) {
            // Lowercases with the root locale and turns every character outside a-z, 0-9 and
            // underscore into an underscore. For example "Eco Trade-1" becomes "eco_trade_1",
            // which also means "a b" and "a-b" both become "a_b". The display name starts out
            // equal to the id.
            String id = msg.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            ResearchData.ResearchEntry e = new ResearchData.ResearchEntry();
            e.id          = id;
            e.displayName = id;
            ctx.rd.addOrReplace(e);
            player.sendSystemMessage(Component.literal("§aRecherche §f" + id + " §acréée."));
            openAdminEdit(player, ctx.tm, ctx.rd, ctx.eco, id);
            return true;
        }

        if ("branch_create".equals(ctx.field)) {
            // Uses the same normalization as research ids. The new branch gets its id as its name,
            // a book icon and the gray code §7. The branch list is reopened, not an edit screen.
            String id = msg.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
            ctx.rd.addOrReplaceBranch(new ResearchData.BranchMeta(id, id, "minecraft:book", "§7"));
            player.sendSystemMessage(Component.literal("§aBranche §f" + id + " §acréée."));
            openAdminBranches(player, ctx.tm, ctx.rd, ctx.eco);
            return true;
        }

        // Branch metadata edit
        if (ctx.field.startsWith("branch_")) {
            // Branch creation was handled above, so any remaining "branch_" field edits the
            // metadata of targetId. The research field "branch" has no underscore and does not
            // reach this block. If the branch no longer exists, nothing is changed, but the list
            // still reopens.
            ResearchData.BranchMeta bm = ctx.rd.getBranch(ctx.targetId).orElse(null);
            if (bm != null) {
                switch (ctx.field) {
                    case "branch_name"  -> bm.displayName = msg;
                    case "branch_color" -> bm.color = msg;
                    // Icon ids without a namespace get "minecraft:" in front, so "shield" becomes
                    // "minecraft:shield". The colour is stored exactly as typed, so the admin must
                    // enter the § code itself.
                    case "branch_icon"  -> bm.itemIcon = msg.contains(":") ? msg : "minecraft:" + msg;
                }
                // The branch object is changed in place, and save is then called so the change is
                // written.
                ctx.rd.save();
                player.sendSystemMessage(Component.literal("§aMis à jour."));
            }
            openAdminBranches(player, ctx.tm, ctx.rd, ctx.eco);
            return true;
        }

        // Research entry edit
        ResearchData.ResearchEntry entry = ctx.rd.find(ctx.targetId).orElse(null);
        // If the entry was deleted between the prompt and the answer, nothing is saved and the
        // admin list opens at page 0.
        if (entry == null) { openAdminMenu(player, ctx.tm, ctx.rd, ctx.eco, 0); return true; }

        switch (ctx.field) {
            case "name"         -> entry.displayName  = msg;
            case "desc"         -> entry.description  = msg;
            // Only lowercased, not normalized like ids, and not checked against existing branches.
            // An unknown branch shows in gray in the admin screens because getBranch finds no
            // colour for it.
            case "branch"       -> entry.branch       = msg.toLowerCase(Locale.ROOT);
            case "unios"        -> {
                // On a parse error the old value stays, but execution still reaches the save and
                // the "Mis à jour" message below.
                try { entry.costUnios  = Integer.parseInt(msg); }
                catch (NumberFormatException ignored) { player.sendSystemMessage(Component.literal("§cNombre invalide.")); }
            }
            case "duration"     -> {
                // The answer is in minutes and is stored in milliseconds. For example "90" becomes
                // 5_400_000 ms, which fmt shows as "1h30min".
                try { entry.durationMs = Long.parseLong(msg) * 60_000L; }
                catch (NumberFormatException ignored) { player.sendSystemMessage(Component.literal("§cNombre invalide.")); }
            }
            case "effect_val"   -> {
                // A fraction is expected here; the edit button's lore gives 0.30 as +30%.
                try { entry.effectValue = Double.parseDouble(msg); }
                catch (NumberFormatException ignored) { player.sendSystemMessage(Component.literal("§cNombre invalide.")); }
            }
            case "effect_type"  -> entry.effectType = ResearchData.EffectType.fromString(msg);
            case "prereq"       -> {
                // The list is cleared first, so the answer replaces the prerequisites instead of
                // adding to them. "aucun" in any case leaves the list empty. "a, b,,c" gives [a,
                // b, c], because blank pieces are dropped. Ids are not checked against existing
                // entries.
                entry.prerequisites.clear();
                if (!msg.equalsIgnoreCase("aucun"))
                    Arrays.stream(msg.split(",")).map(String::trim)
                            .filter(s -> !s.isEmpty()).forEach(entry.prerequisites::add);
            }
            case "add_item"     -> {
                // Needs exactly two whitespace-separated tokens: "minecraft:iron_ingot 64" gives
                // the id and the count 64. Each answer appends a new cost, so adding the same item
                // twice creates two separate costs.
                String[] parts = msg.split("\\s+");
                if (parts.length == 2) {
                    try {
                        entry.costItems.add(new ResearchData.ItemCost(parts[0], Integer.parseInt(parts[1])));
                        player.sendSystemMessage(Component.literal("§aItem ajouté: §f" + parts[0] + " x" + parts[1]));
                    } catch (NumberFormatException ignored) {
                        player.sendSystemMessage(Component.literal("§cFormat: minecraft:iron_ingot 64"));
                    }
                } else {
                    player.sendSystemMessage(Component.literal("§cFormat: minecraft:iron_ingot 64"));
                }
            }
        }
        // Every research field reaches this point, including the ones whose number failed to
        // parse.
        ctx.rd.save();
        player.sendSystemMessage(Component.literal("§aMis à jour."));
        // Reopens the edit screen of the same entry so the admin sees the updated values.
        openAdminEdit(player, ctx.tm, ctx.rd, ctx.eco, entry.id);
        return true;
    }

    // ── Sélecteur de branche ──────────────────────────────────────────────────

    /**
     * Ouvre le sélecteur de branches.
     * Chaque branche est un bouton qui mène directement à son arbre.
     * Le slot 4 (ligne 1) montre la recherche active ou "libre".
     */
    public static void openBranchPicker(ServerPlayer player, TerritoryManager tm,
                                         ResearchData rd, EconomyData eco) {
        // The team is looked up by profile name. A player without a team gets a null view, which
        // the menu treats as having no active research and no finished research.
        String teamName = tm.getPlayerTeam(player.getGameProfile().getName());
        TerritoryManager.TeamView tv = teamName == null ? null : tm.getTeamView(teamName);
        List<ResearchData.BranchMeta> branches = rd.getBranches();

        // Active research info
        String activeLabel;
        // Remaining time is clamped at 0. A research past its end but still marked active shows
        // its name together with "Slot libre" instead of a time.
        long remainMs = 0;
        if (tv != null && tv.activeResearchId() != null) {
            String aid = tv.activeResearchId();
            activeLabel = rd.find(aid).map(e -> "§e" + e.displayName).orElse("§e" + aid);
            remainMs    = Math.max(0, tv.activeResearchEndsAt() - System.currentTimeMillis());
        } else {
            activeLabel = "§aAucune";
        }
        // Final copies are needed because the builder lambda can only capture effectively final
        // locals.
        final String activeDisplay = activeLabel;
        final long remaining = remainMs;

        // A 4-row chest has slots 0-35, which holds the clock at 4 and every branch slot up to 33.
        CivGui.open(player, Component.literal("§b§l🔬 Recherches"), 4, b -> {
            // Ligne 1, slot 4 : status de la recherche active
            b.decor(4, CivGui.withLore(new ItemStack(Items.CLOCK),
                    "§eRecherche en cours",
                    activeDisplay,
                    remaining > 0 ? "§7Temps: §f" + fmt(remaining) : "§7Slot libre",
                    "§7Unios: §e" + (eco == null ? 0 : eco.getBalance(player.getUUID()))));

            // Boutons de branches sur les lignes 2-3-4 (slots 11-15, 20-24, 29-33)
            int[] branchSlots = branchSlots(branches.size());
            // branchSlots returns at most 15 slots, so branches after the fifteenth are not shown
            // in this picker.
            for (int i = 0; i < Math.min(branches.size(), branchSlots.length); i++) {
                ResearchData.BranchMeta bm = branches.get(i);
                // Compte les recherches terminées dans cette branche
                List<ResearchData.ResearchEntry> branchEntries = rd.getByBranch(bm.id);
                // Counts only the entries of this branch whose ids are in the team's finished set.
                // A player without a team always sees 0.
                long done = tv == null ? 0 :
                        branchEntries.stream().filter(e -> tv.researchDone().contains(e.id)).count();
                long total = branchEntries.size();

                // iconOf falls back to a book when the branch icon id does not resolve.
                ItemStack icon  = iconOf(bm.itemIcon);
                b.set(branchSlots[i],
                        CivGui.withLore(icon,
                                bm.color + "§l" + bm.displayName,
                                "§7Terminées: §a" + done + " §7/ §f" + total,
                                "§aClic pour ouvrir"),
                        (btn, type, p) -> openBranchTree(p, tm, rd, eco, bm.id, 0));
            }
            b.fill(CivGui.FILLER);
        });
    }

    // ── Arbre d'une branche ───────────────────────────────────────────────────

    /**
     * Ouvre l'arbre des recherches d'une branche.
     * Ligne 1 (slot 4) : unios + recherche active
     * Lignes 3-4-5 : items de recherche (21 par page)
     * Ligne 6 : page précédente, retour, page suivante
     */
    public static void openBranchTree(ServerPlayer player, TerritoryManager tm,
                                       ResearchData rd, EconomyData eco,
                                       String branchId, int page) {
        String teamName = tm.getPlayerTeam(player.getGameProfile().getName());
        TerritoryManager.TeamView tv = teamName == null ? null : tm.getTeamView(teamName);
        // A stale branch id still gets a titled menu through this gray book placeholder, which is
        // not stored.
        ResearchData.BranchMeta bm   = rd.getBranch(branchId)
                .orElse(new ResearchData.BranchMeta(branchId, branchId, "minecraft:book", "§7"));

        List<ResearchData.ResearchEntry> entries = rd.getByBranch(branchId);
        // Uses 21 entries per page. For 22 entries, ceil(22/21) gives 2 pages, and an empty branch
        // still gets 1 page.
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / 21));
        // Clamps the requested page into the valid range, so a page that no longer exists, for
        // example after deletions, shows the last page.
        int pg = Math.max(0, Math.min(page, totalPages - 1));
        // Page 1 of 22 entries covers indices 21 up to 22, exclusive, which is one entry.
        List<ResearchData.ResearchEntry> sub = entries.subList(pg * 21,
                Math.min((pg + 1) * 21, entries.size()));

        // The balance is read once when the menu opens. The canAfford checks below use this value.
        long unios     = eco == null ? 0 : eco.getBalance(player.getUUID());
        // Any active research blocks starting another, because a team runs only one at a time.
        boolean hasActive = tv != null && tv.activeResearchId() != null;

        CivGui.open(player, Component.literal(bm.color + "§l🔬 " + bm.displayName
                + " §8(" + (pg+1) + "/" + totalPages + ")"), 6, b -> {

            // Ligne 6 : navigation
            if (pg > 0)
                b.set(46, CivGui.PREV_PAGE,
                        (btn, type, p) -> openBranchTree(p, tm, rd, eco, branchId, pg - 1));
            b.set(47, CivGui.BACK_BUTTON,
                    (btn, type, p) -> openBranchPicker(p, tm, rd, eco));
            if (pg < totalPages - 1)
                b.set(48, CivGui.NEXT_PAGE,
                        (btn, type, p) -> openBranchTree(p, tm, rd, eco, branchId, pg + 1));

            // Ligne 1 centre : info unios
            b.decor(4, CivGui.withLore(new ItemStack(Items.GOLD_NUGGET),
                    "§eVos Unios", "§f" + unios,
                    hasActive ? "§7Recherche active: §e" + tv.activeResearchId() : "§aSlot libre"));

            // Items de recherche : zone 3x7
            int[] slots = grid(3, 7, 2);
            // grid(3,7,2) gives slots 19-25, 28-34 and 37-43. sub never holds more than 21
            // entries, so slots[i] stays in range.
            for (int i = 0; i < sub.size(); i++) {
                ResearchData.ResearchEntry entry = sub.get(i);
                boolean done     = tv != null && tv.researchDone().contains(entry.id);
                // Without a team, prerequisites count as met only when the entry has none.
                boolean prereqOk = tv == null
                        ? entry.prerequisites.isEmpty()
                        : tv.researchDone().containsAll(entry.prerequisites);
                boolean canAfford= unios >= entry.costUnios;
                boolean hasItems = checkItems(player, entry);
                // Eligibility is captured when the menu is drawn; in the click handler the items
                // and the unios deduction check the current inventory and balance again before
                // anything is taken.
                boolean canStart = !done && !hasActive && prereqOk && canAfford && hasItems && teamName != null;

                // The icon shows three states: finished, locked by prerequisites, or open.
                ItemStack icon = entryIcon(done, prereqOk);
                // Title colours follow the same order as the lore status line: finished, locked,
                // startable, then gray for anything else.
                String title   = done ? "§a✔ " + entry.displayName :
                                 !prereqOk ? "§8🔒 " + entry.displayName :
                                 canStart ? "§e" + entry.displayName :
                                 "§7" + entry.displayName;

                List<String> lore = buildLore(entry, done, prereqOk, canStart, hasActive, unios);
                b.set(slots[i], CivGui.withLore(icon, title, lore.toArray(new String[0])),
                        (btn, type, p) -> {
                            // The refusal reason is chosen in the same order as the lore status. A
                            // player without a team falls through to "Ressources insuffisantes",
                            // because hasActive is false for them.
                            if (!canStart) {
                                if (done)       p.sendSystemMessage(Component.literal("§6Déjà terminée."));
                                else if (!prereqOk) p.sendSystemMessage(Component.literal("§cPrérequis manquant: §e" + entry.prerequisites));
                                else if (hasActive) p.sendSystemMessage(Component.literal("§cUne recherche est déjà en cours."));
                                else            p.sendSystemMessage(Component.literal("§cRessources insuffisantes."));
                                return;
                            }
                            // The team is read again for the player who clicked. If they have left
                            // it since the menu opened, the click does nothing.
                            String myTeam = tm.getPlayerTeam(p.getGameProfile().getName());
                            if (myTeam == null) return;
                            // Items are checked again before unios are taken, so a missing item
                            // stops the click with nothing deducted.
                            if (!checkItems(p, entry)) {
                                p.sendSystemMessage(Component.literal("§cRessources insuffisantes."));
                                return;
                            }
                            // Déduit les coûts
                            if (entry.costUnios > 0 && !eco.subtractBalance(p.getUUID(), entry.costUnios)) {
                                p.sendSystemMessage(Component.literal("§cUnios insuffisants."));
                                return;
                            }
                            // The check above passed, so each cost can be taken in full from the
                            // current inventory.
                            for (ResearchData.ItemCost ic : entry.costItems)
                                removeItems(p, ic.itemId, ic.count);
                            // The scoreboard is updated right after the balance changes.
                            EconomyManager.syncScoreboard(p);
                            // A false result means the team did not get the research, so the block
                            // below gives back what was taken.
                            boolean ok = tm.startResearchDynamic(myTeam, entry.id, entry.durationMs);
                            if (ok) p.sendSystemMessage(Component.literal(
                                    "§a🔬 Lancée: §f" + entry.displayName + " §7(" + fmt(entry.durationMs) + ")"));
                            else {
                                // Rembourse les unios et les items
                                if (entry.costUnios > 0)
                                    eco.addBalance(p.getUUID(), entry.costUnios);
                                // Gives back new stacks of each costed item. Ids that do not
                                // resolve are skipped, just as removeItems took nothing for them.
                                for (ResearchData.ItemCost ic : entry.costItems) {
                                    Item item = ZoneUpgradeManager.resolveItem(ic.itemId);
                                    if (item != null && item != Items.AIR)
                                        p.getInventory().placeItemBackInInventory(new ItemStack(item, ic.count));
                                }
                                EconomyManager.syncScoreboard(p);
                                p.sendSystemMessage(Component.literal("§cImpossible (déjà une recherche active?)."));
                            }
                            // Reopens the same page so the new active research and balance are
                            // shown.
                            openBranchTree(p, tm, rd, eco, branchId, pg);
                        });
            }

            b.fill(CivGui.FILLER);
        });
    }

    /**
     * Builds the item tooltip: description, effect, prerequisites with a check mark, duration, the
     * unios cost against the player's balance, item costs, and a single status line. When nothing
     * more specific applies, a false canStart shows as "Ressources insuffisantes", which also
     * covers players without a team.
     */
    private static List<String> buildLore(ResearchData.ResearchEntry e, boolean done,
                                          boolean prereqOk, boolean canStart,
                                          boolean hasActive, long unios) {
        List<String> lore = new ArrayList<>();
        lore.add("§7" + e.description);
        lore.add("§7Type: §b" + e.effectType + " §7(§b" + e.effectValue + "§7)");
        lore.add("");
        if (!e.prerequisites.isEmpty())
            lore.add("§7Prérequis: §f" + String.join(", ", e.prerequisites)
                    + (prereqOk ? " §a✔" : " §c✗"));
        lore.add("§7Durée: §f" + fmt(e.durationMs));
        lore.add("§7Coût: §e" + e.costUnios + " §7Unios §8(tu as §e" + unios + "§8)");
        if (!e.costItems.isEmpty()) {
            lore.add("§7Items:");
            for (ResearchData.ItemCost ic : e.costItems)
                lore.add("  §f" + ic.display());
        }
        lore.add("");
        if (done)       lore.add("§a✔ Terminée");
        else if (!prereqOk) lore.add("§c🔒 Prérequis manquant");
        else if (hasActive) lore.add("§6⏳ Recherche déjà en cours");
        else if (!canStart) lore.add("§cRessources insuffisantes");
        else            lore.add("§a► Clic pour lancer");
        return lore;
    }

    // ── Admin: liste des recherches ───────────────────────────────────────────

    /**
     * Menu admin principal.
     * Ligne 1 : créer nouvelle recherche + gérer branches
     * Reste     : toutes les recherches (28/page)
     */
    public static void openAdminMenu(ServerPlayer admin, TerritoryManager tm,
                                      ResearchData rd, EconomyData eco, int page) {
        // Uses 28 entries per page, and the page is clamped as in the branch tree. grid(4,7,1)
        // places them in slots 10-16, 19-25, 28-34 and 37-43.
        List<ResearchData.ResearchEntry> all = rd.getAll();
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / 28));
        int pg = Math.max(0, Math.min(page, totalPages - 1));
        List<ResearchData.ResearchEntry> sub = all.subList(
                pg * 28, Math.min((pg + 1) * 28, all.size()));

        CivGui.open(admin, Component.literal("§c§l🔧 Admin Recherches §8(" + (pg+1) + "/" + totalPages + ")"),
                6, b -> {
            // Ligne 6 : navigation
            if (pg > 0)
                b.set(45, CivGui.PREV_PAGE,
                        (btn, type, p) -> openAdminMenu(p, tm, rd, eco, pg - 1));
            // Navigation sits on the last row: previous at 45, back at 46, next at 53.
            b.set(46, CivGui.BACK_BUTTON,
                    (btn, type, p) -> TerritoryGui.openAdminMain(p, tm));
            if (pg < totalPages - 1)
                b.set(53, CivGui.NEXT_PAGE,
                        (btn, type, p) -> openAdminMenu(p, tm, rd, eco, pg + 1));

            // Créer une recherche
            b.set(3, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK),
                    "§a§l+ Créer une recherche", "§7Tape l'ID en chat", "§eClic"),
                    (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal("§e[Admin] ID de la recherche (ex: eco_trade_1) :"));
                        // A new entry has no target yet, so targetId is null and the field
                        // "create_id" tells the chat handler to create one.
                        PENDING.put(p.getUUID(), new ChatCtx(tm, rd, eco, null, "create_id"));
                    });

            // Gérer les branches
            b.set(5, CivGui.withLore(new ItemStack(Items.FILLED_MAP),
                    "§b§lGérer les Branches", "§7Créer, renommer, supprimer"),
                    (btn, type, p) -> openAdminBranches(p, tm, rd, eco));

            // Liste des recherches
            int[] slots = grid(4, 7, 1);
            for (int i = 0; i < sub.size(); i++) {
                ResearchData.ResearchEntry e = sub.get(i);
                // Entries whose branch does not exist are shown in gray (§7).
                ResearchData.BranchMeta bmeta = rd.getBranch(e.branch).orElse(null);
                String col = bmeta == null ? "§7" : bmeta.color;
                b.set(slots[i],
                        CivGui.withLore(new ItemStack(Items.ENCHANTED_BOOK),
                                col + e.displayName + " §8[" + e.id + "]",
                                "§7Branche: " + col + e.branch,
                                "§7Effet: §f" + e.description,
                                "§7Type: §b" + e.effectType + " §7(§b" + e.effectValue + "§7)",
                                "§7Durée: §f" + fmt(e.durationMs),
                                "§7Coût: §e" + e.costUnios + " Unios" +
                                        (e.costItems.isEmpty() ? "" : " + items"),
                                "§7Prérequis: §f" + (e.prerequisites.isEmpty()
                                        ? "Aucun" : String.join(", ", e.prerequisites)),
                                "",
                                "§eClic gauche: §fModifier",
                                "§cClic droit: §fSupprimer"),
                        (btn, type, p) -> {
                            // Button 1 is the right click shown in the lore. It deletes at once
                            // with no confirmation, then reopens the same page, which is clamped
                            // if the deletion emptied it.
                            if (btn == 1) {
                                rd.delete(e.id);
                                p.sendSystemMessage(Component.literal("§cSupprimée: §f" + e.id));
                                openAdminMenu(p, tm, rd, eco, pg);
                            } else {
                                // Any other button opens the edit screen.
                                openAdminEdit(p, tm, rd, eco, e.id);
                            }
                        });
            }
            b.fill(CivGui.FILLER);
        });
    }

    public static void openAdminEdit(ServerPlayer admin, TerritoryManager tm,
                                      ResearchData rd, EconomyData eco, String id) {
        // If the entry has disappeared, the admin is sent back to page 0 of the list.
        ResearchData.ResearchEntry e = rd.find(id).orElse(null);
        if (e == null) { openAdminMenu(admin, tm, rd, eco, 0); return; }
        ResearchData.BranchMeta bm = rd.getBranch(e.branch).orElse(null);
        String col = bm == null ? "§7" : bm.color;

        // A 5-row menu (slots 0-44): a summary at 4, text fields on row 3, costs and type on row
        // 4, and back at 40.
        CivGui.open(admin, Component.literal("§c§l🔧 Modifier: §f" + e.displayName), 5, b -> {
            b.decor(4, CivGui.withLore(new ItemStack(Items.ENCHANTED_BOOK),
                    col + e.displayName + " §8[" + e.id + "]",
                    "§7Branche: " + col + e.branch,
                    "§7" + e.description,
                    "§7Type: §b" + e.effectType + " (§b" + e.effectValue + "§7)",
                    "§7Durée: §f" + fmt(e.durationMs),
                    "§7Coût: §e" + e.costUnios + " Unios" +
                            (e.costItems.isEmpty() ? "" : " | Items: " + itemsStr(e.costItems)),
                    "§7Prérequis: §f" + (e.prerequisites.isEmpty() ? "Aucun" : String.join(", ", e.prerequisites))));

            // Ligne 3
            b.set(19, loreBtn(Items.NAME_TAG, "§eNom",
                    "§7Actuel: §f" + e.displayName, "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "name", "Nouveau nom:"));
            b.set(20, loreBtn(Items.BOOK, "§eDescription",
                    "§7Actuel: §f" + e.description, "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "desc", "Description de l'effet:"));
            b.set(21, loreBtn(Items.FILLED_MAP, "§eBranche",
                    "§7Actuel: §f" + e.branch, "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "branch", "ID de branche (ex: economy):"));
            b.set(22, loreBtn(Items.GOLD_NUGGET, "§eCoût Unios",
                    "§7Actuel: §e" + e.costUnios, "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "unios", "Coût en Unios:"));
            // Shown in whole minutes, rounded down, so 90_500 ms shows as "1min".
            b.set(23, loreBtn(Items.CLOCK, "§eDurée (min)",
                    "§7Actuel: §f" + (e.durationMs / 60_000L) + "min", "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "duration", "Durée en minutes:"));
            b.set(24, loreBtn(Items.COMPARATOR, "§eValeur effet",
                    "§7Actuel: §b" + e.effectValue, "§7ex: 0.30 = +30%", "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "effect_val", "Valeur de l'effet (0.30):"));
            b.set(25, loreBtn(Items.COMMAND_BLOCK, "§eType effet",
                    "§7Actuel: §b" + e.effectType, "§7Ex: PRODUCTION_BONUS", "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "effect_type", "Type d'effet:"));

            // Ligne 4
            b.set(28, loreBtn(Items.CHAIN, "§ePrérequis",
                    "§7IDs séparés , ou 'aucun'",
                    "§7Actuel: §f" + e.prerequisites), (btn, type, p) ->
                    prompt(p, tm, rd, eco, id, "prereq", "ID prérequis (id1,id2 ou aucun):"));
            b.set(29, loreBtn(Items.IRON_INGOT, "§eAjouter item coût",
                    "§7Format: minecraft:iron_ingot 64", "§aClic"),
                    (btn, type, p) -> prompt(p, tm, rd, eco, id, "add_item",
                            "Item (minecraft:iron_ingot 64):"));
            b.set(30, loreBtn(Items.BARRIER, "§cVider items coût",
                    "§7Supprime tous les items requis", "§cClic droit"),
                    (btn, type, p) -> {
                        // Only a right click clears the list, as the lore says; a left click does
                        // nothing.
                        if (btn == 1) { e.costItems.clear(); rd.save();
                            openAdminEdit(p, tm, rd, eco, id); }
                    });

            // EffectType selector (ligne 4, slot 31)
            b.set(31, loreBtn(Items.COMPARATOR, "§eCycler Type Effet",
                    "§7Actuel: §b" + e.effectType, "§aClic pour changer"), (btn, type, p) -> {
                var types = ResearchData.EffectType.values();
                // Moves to the next constant and wraps from the last one back to the first. It is
                // saved at once, unlike the chat prompt at slot 25, which parses the name with
                // fromString.
                e.effectType = types[(e.effectType.ordinal() + 1) % types.length];
                rd.save();
                openAdminEdit(p, tm, rd, eco, id);
            });

            b.set(40, CivGui.BACK_BUTTON,
                    (btn, type, p) -> openAdminMenu(p, tm, rd, eco, 0));
            b.fill(CivGui.FILLER);
        });
    }

    // ── Admin: gestion des branches ───────────────────────────────────────────

    public static void openAdminBranches(ServerPlayer admin, TerritoryManager tm,
                                          ResearchData rd, EconomyData eco) {
        // grid(3,7,1) gives 21 slots (10-16, 19-25, 28-34), and the loop stops there.
        List<ResearchData.BranchMeta> branches = rd.getBranches();
        CivGui.open(admin, Component.literal("§c§l🔧 Branches de Recherche"), 5, b -> {
            // Ligne 1
            b.set(4, CivGui.withLore(new ItemStack(Items.WRITABLE_BOOK),
                    "§a§l+ Nouvelle branche", "§aClic"),
                    (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal("§e[Admin] ID de la nouvelle branche (ex: militaire):"));
                        PENDING.put(p.getUUID(), new ChatCtx(tm, rd, eco, null, "branch_create"));
                    });

            // Liste des branches (lignes 2-4)
            int[] slots = grid(3, 7, 1);
            for (int i = 0; i < Math.min(branches.size(), slots.length); i++) {
                ResearchData.BranchMeta bm = branches.get(i);
                // Counts the entries currently assigned to this branch id.
                int rCount = rd.getByBranch(bm.id).size();
                b.set(slots[i],
                        CivGui.withLore(iconOf(bm.itemIcon),
                                bm.color + "§l" + bm.displayName + " §8[" + bm.id + "]",
                                "§7Recherches: §f" + rCount,
                                "§7Icône: §f" + bm.itemIcon,
                                "§7Couleur: " + bm.color + "exemple",
                                "§eClic gauche: §fModifier",
                                "§cClic droit: §fSupprimer"),
                        (btn, type, p) -> {
                            // A right click deletes the branch immediately and reopens the list; a
                            // left click opens its metadata screen.
                            if (btn == 1) {
                                rd.deleteBranch(bm.id);
                                p.sendSystemMessage(Component.literal("§cBranche §f" + bm.id + " §csupprimée."));
                                openAdminBranches(p, tm, rd, eco);
                            } else {
                                openAdminBranchEdit(p, tm, rd, eco, bm.id);
                            }
                        });
            }
            b.set(40, CivGui.BACK_BUTTON,
                    (btn, type, p) -> openAdminMenu(p, tm, rd, eco, 0));
            b.fill(CivGui.FILLER);
        });
    }

    private static void openAdminBranchEdit(ServerPlayer admin, TerritoryManager tm,
                                             ResearchData rd, EconomyData eco, String branchId) {
        ResearchData.BranchMeta bm = rd.getBranch(branchId).orElse(null);
        if (bm == null) { openAdminBranches(admin, tm, rd, eco); return; }
        // A 3-row menu: a preview at 4, name, colour and icon buttons at 11, 13 and 15, and back
        // at 22.
        CivGui.open(admin, Component.literal("§c§l🔧 Branche: §f" + bm.id), 3, b -> {
            b.decor(4, CivGui.withLore(iconOf(bm.itemIcon),
                    bm.color + "§l" + bm.displayName,
                    "§7ID: §f" + bm.id));
            b.set(11, loreBtn(Items.NAME_TAG, "§eNom d'affichage",
                    "§7Actuel: §f" + bm.displayName, "§aClic"),
                    (btn, type, p) -> promptBranch(p, tm, rd, eco, branchId, "branch_name", "Nouveau nom:"));
            b.set(13, loreBtn(Items.LEATHER, "§eCouleur (code §)",
                    "§7Actuel: " + bm.color + "exemple",
                    "§7Ex: §a, §c, §b", "§aClic"),
                    (btn, type, p) -> promptBranch(p, tm, rd, eco, branchId, "branch_color", "Code couleur (ex: §a):"));
            b.set(15, loreBtn(Items.IRON_INGOT, "§eIcone (item id)",
                    "§7Actuel: §f" + bm.itemIcon,
                    "§7Ex: minecraft:shield", "§aClic"),
                    (btn, type, p) -> promptBranch(p, tm, rd, eco, branchId, "branch_icon", "ID item icône:"));
            b.set(22, CivGui.BACK_BUTTON,
                    (btn, type, p) -> openAdminBranches(p, tm, rd, eco));
            b.fill(CivGui.FILLER);
        });
    }

    // ── Helpers internes ──────────────────────────────────────────────────────

    private static void prompt(ServerPlayer p, TerritoryManager tm, ResearchData rd,
                                EconomyData eco, String id, String field, String msg) {
        // Closes the menu, sends the question and records the field. Any earlier prompt for this
        // player is overwritten.
        p.closeContainer();
        p.sendSystemMessage(Component.literal("§e[Admin] " + msg));
        PENDING.put(p.getUUID(), new ChatCtx(tm, rd, eco, id, field));
    }

    private static void promptBranch(ServerPlayer p, TerritoryManager tm, ResearchData rd,
                                      EconomyData eco, String branchId, String field, String msg) {
        // The same as prompt, except that targetId holds a branch id rather than a research id.
        p.closeContainer();
        p.sendSystemMessage(Component.literal("§e[Admin] " + msg));
        PENDING.put(p.getUUID(), new ChatCtx(tm, rd, eco, branchId, field));
    }

    private static boolean checkItems(ServerPlayer p, ResearchData.ResearchEntry e) {
        // An entry with no item costs always passes.
        for (ResearchData.ItemCost ic : e.costItems)
            if (!hasItems(p, ic.itemId, ic.count)) return false;
        return true;
    }

    private static boolean hasItems(ServerPlayer p, String itemId, int count) {
        // An id that does not resolve, or resolves to air, counts as already owned, so it never
        // blocks a research.
        Item item = ZoneUpgradeManager.resolveItem(itemId);
        if (item == null || item == Items.AIR) return true;
        int found = 0;
        // Scans only the main inventory list and returns as soon as the running total reaches the
        // count, for example 40 + 30 against a cost of 64.
        for (ItemStack s : p.getInventory().items) {
            if (s.getItem() == item) { found += s.getCount(); if (found >= count) return true; }
        }
        return false;
    }

    private static void removeItems(ServerPlayer p, String itemId, int count) {
        // Skips the same unresolved ids as hasItems, so checking and removal agree.
        Item item = ZoneUpgradeManager.resolveItem(itemId);
        if (item == null || item == Items.AIR) return;
        int rem = count;
        // Takes from stacks in inventory order until the count is covered. With stacks of 40 and
        // 30 and a cost of 64, it takes 40 and then 24, leaving 6.
        for (ItemStack s : p.getInventory().items) {
            if (rem <= 0) break;
            if (s.getItem() == item) {
                int take = Math.min(s.getCount(), rem);
                s.shrink(take); rem -= take;
            }
        }
    }

    private static ItemStack iconOf(String itemId) {
        if (itemId == null || itemId.isBlank()) return new ItemStack(Items.BOOK);
        String id = itemId.contains(":") ? itemId : "minecraft:" + itemId;
        // tryParse returns null for malformed ids instead of throwing, which leads to the book
        // fallback.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return new ItemStack(Items.BOOK);
        // Unknown ids resolve to air in the item registry, so they also end up as a book.
        Item item = BuiltInRegistries.ITEM.get(rl);
        return item == null || item == Items.AIR ? new ItemStack(Items.BOOK) : new ItemStack(item);
    }

    private static ItemStack entryIcon(boolean done, boolean prereqOk) {
        if (done)       return new ItemStack(Items.ENCHANTED_BOOK);
        if (!prereqOk)  return new ItemStack(Items.BOOK);
        return new ItemStack(Items.WRITABLE_BOOK);
    }

    /**
     * Builds a plain item with a name and lore lines, as the edit buttons need.
     */
    private static ItemStack loreBtn(Item item, String name, String... lore) {
        return CivGui.withLore(new ItemStack(item), name, lore);
    }

    /**
     * Joins each cost's display text with ", ".
     */
    private static String itemsStr(List<ResearchData.ItemCost> items) {
        StringBuilder sb = new StringBuilder();
        for (ResearchData.ItemCost ic : items) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(ic.display());
        }
        return sb.toString();
    }

    static String fmt(long ms) {
        // Every unit is rounded down: 45_000 gives "45s", 90_000 gives "1min", 5_400_000 gives
        // "1h30min", exactly 3 h gives "3h", 25 h gives "1j1h", and 48 h gives "2j". Values under
        // one second give "0s".
        long s = ms / 1000;
        if (s < 60)   return s + "s";
        long m = s / 60; if (m < 60) return m + "min";
        long h = m / 60; if (h < 24) return h + "h" + (m%60 > 0 ? (m%60)+"min" : "");
        return (h/24) + "j" + (h%24 > 0 ? (h%24)+"h" : "");
    }

    /** Grille (rows × cols) à partir de startRow (ligne 0-indexée), col 1. */
    private static int[] grid(int rows, int cols, int startRow) {
        // The slot index is row × 9 + column. Columns run from 1 to 7, so columns 0 and 8 of each
        // row are left for the filler. grid(3,7,2) starts at slot 19.
        int[] s = new int[rows * cols];
        int idx = 0;
        for (int r = startRow; r < startRow + rows; r++)
            for (int c = 1; c <= cols; c++) s[idx++] = r * 9 + c;
        return s;
    }

    /** Slots de cases de branches sur les lignes 2-3-4 (lignes 1-3 de la grille, slots centraux). */
    private static int[] branchSlots(int count) {
        // Positions d'accueil centrées symétriquement
        int[] base = {11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 29, 30, 31, 32, 33};
        // Three rows of five centred columns. copyOf keeps only the first count slots, capped at
        // 15, so a count of 0 gives an empty array.
        return Arrays.copyOf(base, Math.min(count, base.length));
    }
}
