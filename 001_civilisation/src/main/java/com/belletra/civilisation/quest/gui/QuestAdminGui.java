/*
 * Builds the operator screens for managing quests: a paged list of every quest, a full editor for
 * one quest, a creation form and a delete confirmation, all drawn through CivGui and reopened
 * after each click so their labels show the new values. Edits change the Quest objects held by the
 * QuestManager's quest file in memory, and only the save buttons and quest creation write
 * quests.json through QuestLoader. Text fields cannot be typed in a chest menu, so a click closes
 * the menu and records a ChatInputContext for the player. handleChatInput then applies the
 * player's next chat message and reopens the form. Per-player maps keyed by UUID keep the creation
 * draft, the quest being edited and the pending chat field between these round trips.
 */
package com.belletra.civilisation.quest.gui;

import com.belletra.civilisation.economy.gui.CivGui;
import com.belletra.civilisation.quest.Quest;
import com.belletra.civilisation.quest.QuestLoader;
import com.belletra.civilisation.quest.QuestManager;
import com.belletra.civilisation.quest.QuestReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Interface d'administration des quêtes : liste paginée (daily + monthly),
 * édition complète, création guidée, suppression avec confirmation,
 * sauvegarde et rechargement de quests.json.
 *
 * Dans la liste : clic gauche → éditer, clic droit → cycle de difficulté,
 * shift+clic → bascule daily ↔ monthly.
 */
public final class QuestAdminGui {

    /**
     * Only static entry points are used, so the constructor is private and no instance is ever
     * made.
     */
    private QuestAdminGui() {}

    // ── État de session admin (un état par joueur connecté) ────────
    private static final Map<UUID, QuestDraft>
            pendingCreation = new HashMap<>();
    /**
     * Holds, for each admin, the ID of the quest open in the editor. It is set each time the
     * editor opens and removed by its back button. The period button in the editor reads it back
     * after moving a quest between lists.
     */
    private static final Map<UUID, String>
            pendingEdition  = new HashMap<>();

    // ═══════════════════════════════════════════════════════════════
    //  MAIN MENU
    // ═══════════════════════════════════════════════════════════════

    /**
     * Ouvre le menu principal de l'admin quest (page 0).
     *
     * @param admin   le joueur opérateur
     * @param manager le QuestManager (QuestFile source de vérité)
     */
    public static void openMain(ServerPlayer admin, QuestManager manager) {
        // Always starts at page 0; the private overload clamps the page, so callers need no page
        // count.
        openMain(admin, manager, 0);
    }

    /**
     * Ouvre le menu principal de l'admin quest à la page indiquée.
     * La grille 6 lignes affiche 35 quêtes par page (slots 1-7 de 5 rangées)
     * avec la ligne 6 pour la navigation (slots 45-53).
     */
    private static void openMain(ServerPlayer admin, QuestManager manager, int page) {
        // The page is computed from qf.getAll() when the menu opens, so every change made
        // elsewhere must reopen this menu to show up.
        var qf = manager.getQuestFile();
        List<Quest> all = qf.getAll();

        // The layout gives 35 slots, so the page size follows the slot layout and not a separate
        // constant.
        int[] slots = buildDisplaySlots();
        int pageSize = slots.length; // 35
        // With 36 quests, ceil(36 / 35.0) = 2 pages; with none, ceil gives 0 and Math.max lifts it
        // to 1, so the menu still opens with a single empty page.
        int totalPages = Math.max(1, (int) Math.ceil((double) all.size() / pageSize));
        // Clamping keeps the page inside 0..totalPages-1. If a reload or deletion shrinks the list
        // while a later page is open, a refresh lands on the new last page instead of starting
        // past the end of the list.
        final int clampedPage = Math.max(0, Math.min(page, totalPages - 1));
        int from = clampedPage * pageSize;
        // Quests shown on this page: for page 1 of 36 quests, from = 35 and the view covers only
        // index 35; on an empty list both bounds are 0 and the loop draws nothing.
        final List<Quest> pageQuests = all.subList(from, Math.min(from + pageSize, all.size()));

        CivGui.open(admin,
                Component.literal("§c§l⚙ Admin Quêtes §7(" + all.size() + ") §8["
                        + (clampedPage + 1) + "/" + totalPages + "]"),
                6,
                b -> {
                    // ── Affichage quêtes de la page courante ──────────
                    for (int i = 0; i < pageQuests.size(); i++) {
                        Quest quest = pageQuests.get(i);
                        // The icon tells the periods apart: a clock for daily quests and an ender
                        // eye for every other period value.
                        boolean isDaily = "daily".equals(quest.getPeriod());

                        ItemStack icon = CivGui.withLore(
                                new ItemStack(isDaily ? Items.CLOCK : Items.ENDER_EYE),
                                quest.getDifficultyColor() + quest.getTypeIcon()
                                        + " " + quest.getName(),
                                "",
                                "§7ID : §f" + quest.getId(),
                                "§7Type : §f" + quest.getType()
                                        + " §7| Cible : §f" + quest.getTarget(),
                                "§7Objectif : §f" + quest.getAmount(),
                                "§7Période : §f" + quest.getPeriod(),
                                "§7Difficulté : " + quest.getDifficultyColor()
                                        + quest.getDifficulty(),
                                "§7Récompense : §e" + (quest.getReward() != null
                                        ? quest.getReward().getMoney() : 0) + " Unios",
                                "",
                                "§aClic gauche §f→ Éditer (complet)",
                                "§eClic droit §f→ Modifier difficulté",
                                "§bShift+Clic §f→ Changer période"
                        );

                        // Slot i of the layout shows quest i of the page. The handler captures the
                        // quest's ID, not its position, because the actions below can move the
                        // quest to another list.
                        b.set(slots[i], icon, (btn, type, p) -> {
                            // Shift-click is tested first, so a shift with either button moves the
                            // quest to the other period rather than changing its difficulty or
                            // opening the editor.
                            if (type == ClickType.QUICK_MOVE) {
                                togglePeriod(p, manager, quest.getId());
                            } else if (btn == 1) {
                                cycleDifficulty(p, manager, quest.getId());
                            } else {
                                openEditQuest(p, manager, quest.getId());
                                // Returning here keeps the editor open; the refresh below would
                                // otherwise replace it with the list.
                                return;
                            }
                            // Reopening at the same page redraws the lore with the changed period
                            // or difficulty, since icons are built only when the menu opens.
                            openMain(p, manager, clampedPage); // rafraîchir la page courante
                        });
                    }

                    // ── Bouton créer (centre de la dernière ligne) ─────
                    // Slot 49 = dernière ligne (row 5), colonne 4
                    b.set(49, CivGui.withLore(
                                    new ItemStack(Items.WRITABLE_BOOK),
                                    "§a§l+ Créer une quête",
                                    "",
                                    "§7Tenez l'item cible en main",
                                    "§7puis cliquez pour démarrer",
                                    "§7la création guidée via le chat"
                            ),
                            (btn, type, p) -> openCreateWizard(p, manager));

                    // ── Bouton sauvegarder ────────────────────────────
                    b.set(53, CivGui.withLore(
                                    new ItemStack(Items.NETHER_STAR),
                                    "§e§l💾 Sauvegarder quests.json",
                                    "",
                                    "§7Écrit toutes les modifications",
                                    "§7sur le disque immédiatement"
                            ),
                            (btn, type, p) -> {
                                // Writes the whole in-memory quest file, which includes every
                                // edit, move and deletion made since the last save or reload.
                                QuestLoader.save(manager.getQuestFile());
                                p.sendSystemMessage(Component.literal(
                                        "§a[Admin] quests.json sauvegardé avec succès !"));
                                openMain(p, manager, clampedPage);
                            });

                    // ── Bouton recharger du disque ────────────────────
                    b.set(45, CivGui.withLore(
                                    new ItemStack(Items.REPEATER),
                                    "§b§l🔄 Recharger depuis disque",
                                    "",
                                    "§7Relit quests.json",
                                    "§cAnnule les changements non sauvegardés"
                            ),
                            (btn, type, p) -> {
                                // Rereads the file from disk, so any in-memory change that was not
                                // saved is lost; the message then counts the quests that were
                                // loaded.
                                manager.reload();
                                p.sendSystemMessage(Component.literal(
                                        "§a[Admin] quests.json rechargé : "
                                                + manager.getQuestFile().getAll().size() + " quêtes."));
                                // The page is clamped again on reopening, so a reload that leaves
                                // fewer quests still lands on a valid page.
                                openMain(p, manager, clampedPage);
                            });

                    // ── Navigation pagination ─────────────────────────
                    if (clampedPage > 0) {
                        // Each arrow captures its target page as a final value; the previous arrow
                        // is shown only when a lower page exists.
                        final int prev = clampedPage - 1;
                        b.set(47, CivGui.PREV_PAGE, (btn, type, p) -> openMain(p, manager, prev));
                    }
                    // Slot 48 shows the page number as decoration, with no click action.
                    b.decor(48, CivGui.withLore(
                            new ItemStack(Items.BOOK),
                            "§fPage §e" + (clampedPage + 1) + "§7/§e" + totalPages
                    ));
                    // The next arrow appears only when a higher page exists, so a single page
                    // shows no arrows.
                    if (clampedPage < totalPages - 1) {
                        final int next = clampedPage + 1;
                        b.set(51, CivGui.NEXT_PAGE, (btn, type, p) -> openMain(p, manager, next));
                    }

                    // Called after every button is placed, so it runs last over the finished
                    // layout.
                    b.fill(CivGui.FILLER);
                }
        );
    }

    // ═══════════════════════════════════════════════════════════════
    //  SOUS-PAGE CONFIRMATION SUPPRESSION
    // ═══════════════════════════════════════════════════════════════

    private static void openConfirmDelete(ServerPlayer admin,
                                           QuestManager manager,
                                           Quest quest) {
        // Takes the Quest object captured when the editor opened, but deletes by its ID, so every
        // entry with that ID is removed from both lists.
        CivGui.open(admin,
                Component.literal("§c§lSupprimer : §f" + quest.getName()),
                3,
                b -> {
                    b.set(11, CivGui.withLore(
                                    new ItemStack(Items.BARRIER),
                                    "§c§lOUI — Supprimer",
                                    "",
                                    "§7Supprime définitivement la quête",
                                    "§f" + quest.getName(),
                                    "§7(ID : " + quest.getId() + ")"
                            ),
                            (btn, type, p) -> {
                                // Only the in-memory lists change here; quests.json keeps the
                                // quest until a save button is pressed.
                                deleteQuest(manager, quest.getId());
                                p.sendSystemMessage(Component.literal(
                                        "§c[Admin] Quête §f" + quest.getName()
                                                + " §csupprimée."));
                                // Returns to page 0 of the list, whichever page was open before.
                                openMain(p, manager);
                            });

                    b.set(15, CivGui.withLore(
                                    new ItemStack(Items.GREEN_DYE),
                                    "§a§lNON — Annuler",
                                    "",
                                    "§7Retourner à la liste"
                            ),
                            (btn, type, p) -> openMain(p, manager));

                    b.fill(CivGui.FILLER);
                });
    }

    // ═══════════════════════════════════════════════════════════════
    //  PAGE D'ÉDITION D'UNE QUÊTE EXISTANTE
    // ═══════════════════════════════════════════════════════════════

    private static void openEditQuest(ServerPlayer admin,
                                       QuestManager manager,
                                       String questId) {
        // The quest is looked up again on every reopen, so the editor always shows the current
        // object. A null result, as after a deletion or an ID change, sends the admin back to the
        // list.
        Quest quest = findQuestById(manager, questId);
        if (quest == null) {
            admin.sendSystemMessage(Component.literal(
                    "§c[Admin] Quête introuvable: " + questId));
            openMain(admin, manager);
            return;
        }

        // Recorded before drawing so the period button can find this quest's ID again after moving
        // it.
        pendingEdition.put(admin.getUUID(), quest.getId());

        QuestReward reward = quest.getReward();
        // A quest with no reward shows 0 money and 0 items; the editor creates the reward object
        // only when a reward button is clicked.
        long money = reward != null ? reward.getMoney() : 0;
        int rewardItemsCount = (reward != null && reward.getItems() != null)
                ? reward.getItems().size() : 0;
        // A null or blank dimension is shown as "toutes", the same value that a blank chat reply
        // stores as null.
        String dim = (quest.getDimension() == null || quest.getDimension().isBlank())
                ? "toutes"
                : quest.getDimension();
        // Time limit is kept in seconds and shown in whole minutes: 150 becomes 2 by integer
        // division, and a negative value shows as 0.
        int timeLimitMinutes = Math.max(0, quest.getTimeLimit() / 60);

        CivGui.open(admin,
                Component.literal("§9§l✎ Éditer: §f" + quest.getName()),
                6,
                b -> {
                    b.decor(4, CivGui.withLore(
                            new ItemStack(Items.PAPER),
                            "§f§lAperçu",
                            "",
                            "§7ID : §f" + quest.getId(),
                            "§7Nom : §f" + quest.getName(),
                            "§7Type : §f" + quest.getType(),
                            "§7Période : §f" + quest.getPeriod(),
                            "§7Difficulté : §f" + quest.getDifficulty(),
                            "§7Cible : §f" + quest.getTarget(),
                            "§7Quantité : §f" + quest.getAmount(),
                            "§7Dimension : §f" + dim,
                            "§7Time limit : §f" + timeLimitMinutes + " min",
                            "§7No-death : §f" + (quest.isNoDeath() ? "Oui" : "Non"),
                            "§7Récompense : §e" + money + " Unios",
                                                        "§7Items récompense : §f" + rewardItemsCount
                    ));

                                        b.set(19, CivGui.withLore(
                                                        new ItemStack(Items.IRON_PICKAXE),
                                                        "§eType : §f" + quest.getType(),
                                                        "§7Clic → cycle type"
                                        ), (btn, type, p) -> {
                                                // Every click in this editor changes the live Quest
                                                // object directly; the changes reach disk only
                                                // through a save button.
                                                quest.setType(cycleType(quest.getType()));
                                                openEditQuest(p, manager, questId);
                                        });

                                        b.set(20, CivGui.withLore(
                                                        new ItemStack(Items.CLOCK),
                                                        "§ePériode : §f" + quest.getPeriod(),
                                                        "§7Clic → daily / monthly"
                                        ), (btn, type, p) -> {
                                                togglePeriod(p, manager, quest.getId()); // re-cherche par ID
                                                // Après le swap daily↔monthly, la quête est dans l'autre liste :
                                                // on ne peut pas réouvrir par index, on recherche par ID
                                                String updatedId = pendingEdition.getOrDefault(p.getUUID(), questId);
                                                openEditQuest(p, manager, updatedId);
                                        });

                    // Difficulté — clic → cycle
                    b.set(21, CivGui.withLore(
                            new ItemStack(Items.DIAMOND),
                            "§eDifficulté : §f" + quest.getDifficulty(),
                            "§7Clic → cycle difficulté"
                    ), (btn, type, p) -> {
                        // The difficulty follows the easy → medium → hard → legendary order; an
                        // unknown value restarts at easy.
                        quest.setDifficulty(cycleDiff(quest.getDifficulty()));
                        p.sendSystemMessage(Component.literal(
                                "§e[Admin] Difficulté mise à jour."));
                        openEditQuest(p, manager, questId);
                    });

                    // Quantité — modif depuis l'objet quest en mémoire
                    b.set(22, CivGui.withLore(
                            new ItemStack(Items.COMPARATOR),
                            "§eQuantité : §f" + quest.getAmount(),
                            "§7Clic gauche : +10",
                            "§7Clic droit : -10",
                            "§7Shift : +/-100"
                    ), (btn, type, p) -> {
                                                // Shift-click (QUICK_MOVE) and QUICK_CRAFT both use
                                                // a step of 100 instead of 10.
                                                int delta = (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) ? 100 : 10;
                        // Button 0 adds and any other button subtracts, with a floor of 1: amount
                        // 50 with shift and a right click gives max(1, 50 - 100) = 1.
                        if (btn == 0) quest.setAmount(Math.max(1, quest.getAmount() + delta));
                        else          quest.setAmount(Math.max(1, quest.getAmount() - delta));
                        openEditQuest(p, manager, questId);
                    });

                    b.set(23, CivGui.withLore(
                            new ItemStack(Items.SUNFLOWER),
                            "§eRécompense : §f" + money + " Unios",
                            "§7Clic gauche : +100",
                            "§7Clic droit : -100",
                            "§7Shift : +/-1000"
                    ), (btn, type, p) -> {
                        // A quest without a reward gets an empty one on its first money click, so
                        // the amount below always has an object to change.
                        QuestReward r = quest.getReward();
                        if (r == null) {
                            r = new QuestReward();
                            r.setItems(new ArrayList<>());
                            r.setMoney(0);
                            quest.setReward(r);
                        }
                                                long delta = (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) ? 1000L : 100L;
                        // Money cannot fall below 0: 300 with shift and a right click gives max(0,
                        // 300 - 1000) = 0.
                        if (btn == 0) r.setMoney(Math.max(0, r.getMoney() + delta));
                        else          r.setMoney(Math.max(0, r.getMoney() - delta));
                        openEditQuest(p, manager, questId);
                    });

                    b.set(28, CivGui.withLore(
                            new ItemStack(Items.NAME_TAG),
                            "§eNom : §f" + quest.getName(),
                            "§7Clic → modifier via chat"
                    ), (btn, type, p) -> {
                        // The menu is closed so the admin can type. The context records the editor
                        // mode, the quest's current ID and the field, and handleChatInput consumes
                        // it.
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Nouveau nom :"));
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "edit", questId, "name"));
                    });

                    b.set(29, CivGui.withLore(
                            new ItemStack(Items.STONE_BUTTON),
                            "§eID : §f" + quest.getId(),
                            "§7Clic → modifier via chat"
                    ), (btn, type, p) -> {
                        // The new ID is sanitised and checked for clashes only when the chat reply
                        // arrives, in handleChatInput.
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Nouvel ID :"));
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "edit", questId, "id"));
                    });

                    b.set(30, CivGui.withLore(
                            new ItemStack(Items.WRITABLE_BOOK),
                            "§eDescription : §f" + quest.getDescription(),
                            "§7Clic → modifier via chat"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Nouvelle description :"));
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "edit", questId, "description"));
                    });

                    // The icon changes with the flag: a totem when deaths are forbidden, a skull
                    // when they are not.
                    b.set(31, CivGui.withLore(
                            new ItemStack(quest.isNoDeath() ? Items.TOTEM_OF_UNDYING : Items.SKELETON_SKULL),
                            "§eSans mourir : §f" + (quest.isNoDeath() ? "§aOUI" : "§cNON"),
                            "§7Clic → activer/désactiver"
                    ), (btn, type, p) -> {
                        quest.setNoDeath(!quest.isNoDeath());
                        openEditQuest(p, manager, questId);
                    });

                    b.set(32, CivGui.withLore(
                            new ItemStack(Items.TARGET),
                            "§eCible : §f" + quest.getTarget(),
                            "§7Clic → modifier via chat"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Nouvelle cible (ex: minecraft:stone) :"));
                        // The target reply is stored as typed, with no check against the item
                        // registry.
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "edit", questId, "target"));
                    });

                    b.set(33, CivGui.withLore(
                            new ItemStack(Items.MAP),
                            "§eDimension : §f" + dim,
                            "§7Clic → modifier via chat",
                            "§7Valeur vide = toutes"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Dimension (vide = toutes) :"));
                        // A blank reply is stored as null, which this editor shows as "toutes".
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "edit", questId, "dimension"));
                    });

                    b.set(34, CivGui.withLore(
                            new ItemStack(Items.CLOCK),
                            "§eTime limit : §f" + timeLimitMinutes + " min",
                            "§7Clic gauche : +5 min",
                            "§7Clic droit : -5 min",
                            "§7Shift : +/-30 min"
                    ), (btn, type, p) -> {
                        // Works in whole minutes: 150 seconds with a left click gives 150 / 60 + 5
                        // = 7 minutes, stored as 420. The leftover 30 seconds are dropped, and the
                        // result never goes below 0.
                        int delta = (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) ? 30 : 5;
                        int min = Math.max(0, quest.getTimeLimit() / 60 + (btn == 0 ? delta : -delta));
                        quest.setTimeLimit(min * 60);
                        openEditQuest(p, manager, questId);
                    });

                    b.set(37, CivGui.withLore(
                            new ItemStack(Items.CHEST),
                            "§eItems récompense : §f" + rewardItemsCount,
                            "§7Ajoute l'item tenu en main",
                            "§7avec sa quantité actuelle"
                    ), (btn, type, p) -> {
                        // With an empty main hand nothing is added and the editor stays open as it
                        // is.
                        ItemStack held = p.getMainHandItem();
                        if (held.isEmpty()) {
                            p.sendSystemMessage(Component.literal("§c[Admin] Tenez un item en main."));
                            return;
                        }
                        // ensureReward makes sure both the reward and its item list exist before
                        // the add below.
                        QuestReward r = ensureReward(quest);
                        QuestReward.ItemReward ir = new QuestReward.ItemReward();
                        // Only the registry ID of the held item (for example minecraft:stone) is
                        // recorded. The stack's own enchantments are not copied, and the
                        // enchantment map is left empty.
                        ir.setId(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
                        // The held stack's count is stored, never less than 1.
                        ir.setCount(Math.max(1, held.getCount()));
                        ir.setEnchantments(new HashMap<>());
                        r.getItems().add(ir);
                        openEditQuest(p, manager, questId);
                    });

                    b.set(38, CivGui.withLore(
                            new ItemStack(Items.RED_DYE),
                            "§cRetirer le dernier item",
                            "§7Supprime le dernier item récompense"
                    ), (btn, type, p) -> {
                        // ensureReward creates an empty list when needed; on an empty list the
                        // remove is skipped, so the button does nothing.
                        QuestReward r = ensureReward(quest);
                        if (!r.getItems().isEmpty()) {
                            r.getItems().remove(r.getItems().size() - 1);
                        }
                        openEditQuest(p, manager, questId);
                    });

                    b.set(39, CivGui.withLore(
                            new ItemStack(Items.BARRIER),
                            "§cVider les items récompense",
                            "§7Supprime tous les items"
                    ), (btn, type, p) -> {
                        QuestReward r = ensureReward(quest);
                        r.getItems().clear();
                        openEditQuest(p, manager, questId);
                    });

                    b.set(48, CivGui.withLore(
                            new ItemStack(Items.BARRIER),
                            "§c§lSupprimer cette quête",
                            "§7Ouvre la confirmation"
                    ), (btn, type, p) -> openConfirmDelete(p, manager, quest));

                    // Sauvegarder
                    b.set(49, CivGui.withLore(
                            new ItemStack(Items.NETHER_STAR),
                            "§a§l💾 Sauvegarder",
                            "§7Enregistre quests.json"
                    ), (btn, type, p) -> {
                        // Saves the whole quest file, not just this quest, and then redraws the
                        // editor in place.
                        QuestLoader.save(manager.getQuestFile());
                        p.sendSystemMessage(Component.literal("§a[Admin] Modifications sauvegardées."));
                        openEditQuest(p, manager, questId);
                    });

                    // Retour
                    b.set(45, CivGui.BACK_BUTTON, (btn, type, p) -> {
                        // Clears the record of the edited quest before leaving; it is set again
                        // the next time an editor opens.
                        pendingEdition.remove(p.getUUID());
                        openMain(p, manager);
                    });

                    b.fill(CivGui.FILLER);
                });
    }

    // ═══════════════════════════════════════════════════════════════
    //  WIZARD DE CRÉATION — formulaire étape par étape
    // ═══════════════════════════════════════════════════════════════

    /**
     * Formulaire de création de quête en 6 rangs.
     */
    public static void openCreateWizard(ServerPlayer admin, QuestManager manager) {
        // computeIfAbsent keeps one draft per admin across every reopen of this form. The back
        // button leaves the draft in place, so the next visit resumes it; only a successful
        // creation removes it.
        QuestDraft draft = pendingCreation.computeIfAbsent(
                admin.getUUID(), k -> new QuestDraft());

        // Auto-remplir la cible depuis l'item en main
        ItemStack held = admin.getMainHandItem();
        // Runs on every reopen, including after each click and each chat reply, so whatever is in
        // the main hand at that moment replaces the target. An empty hand keeps the current
        // target.
        if (!held.isEmpty()) {
            draft.target = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        }

        CivGui.open(admin,
                Component.literal("§a§l+ Créer une quête"),
                6,
                b -> {
                    b.decor(4, CivGui.withLore(
                            new ItemStack(Items.PAPER),
                            "§f§lAperçu",
                            "",
                            "§7ID : §f" + draft.id,
                            "§7Nom : §f" + draft.name,
                            "§7Type : §f" + draft.type,
                            "§7Période : §f" + draft.period,
                            "§7Difficulté : §f" + draft.difficulty,
                            "§7Cible : §f" + draft.target,
                            "§7Quantité : §f" + draft.amount,
                            "§7Récompense : §e" + draft.money + " Unios"
                    ));

                    b.set(19, CivGui.withLore(
                            new ItemStack(Items.IRON_PICKAXE),
                                                        "§eType : §f" + draft.type,
                                                        "§7Clic → mine → kill → craft → build → explore"
                    ), (btn, type, p) -> {
                        // The draft's type field shares the name "type" with the lambda's
                        // click-type parameter, but this line reads draft.type, a String, and
                        // cycleType steps through mine, kill, craft, build and explore.
                        draft.type = cycleType(draft.type);
                        openCreateWizard(p, manager);
                    });

                    b.set(20, CivGui.withLore(
                            new ItemStack(Items.CLOCK),
                            "§ePériode : §f" + draft.period,
                            "§7Clic → daily / monthly"
                    ), (btn, type, p) -> {
                        // Any period other than "daily" becomes "daily", so the draft only ever
                        // alternates between the two values.
                        draft.period = draft.period.equals("daily") ? "monthly" : "daily";
                        openCreateWizard(p, manager);
                    });

                    b.set(21, CivGui.withLore(
                            new ItemStack(Items.DIAMOND),
                            "§eDifficulté : §f" + draft.difficulty,
                            "§7Clic → easy → medium → hard → legendary"
                    ), (btn, type, p) -> {
                        draft.difficulty = cycleDiff(draft.difficulty);
                        openCreateWizard(p, manager);
                    });

                    b.set(22, CivGui.withLore(
                            new ItemStack(Items.COMPARATOR),
                            "§eQuantité : §f" + draft.amount,
                            "§7Clic gauche : +10",
                            "§7Clic droit : -10",
                            "§7Shift+Clic gauche : +100",
                            "§7Shift+Clic droit : -100"
                    ), (btn, type, p) -> {
                        // QUICK_MOVE (shift) adds 100 with button 0 and subtracts 100 with
                        // button 1; QUICK_CRAFT subtracts 100. The amount floor is 1.
                        if (type == ClickType.QUICK_MOVE && btn == 0) {
                            // shift+clic gauche = +100
                            draft.amount = Math.max(1, draft.amount + 100);
                        } else if (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) {
                            // shift+clic droit = -100
                            draft.amount = Math.max(1, draft.amount - 100);
                        } else if (btn == 0) {
                            // clic gauche = +10
                            draft.amount = Math.max(1, draft.amount + 10);
                        } else {
                            // clic droit = -10
                            draft.amount = Math.max(1, draft.amount - 10);
                        }
                        // Reopening redraws the preview with the new amount and, as on every
                        // reopen, retakes the target from the held item.
                        openCreateWizard(p, manager);
                    });

                    b.set(23, CivGui.withLore(
                            new ItemStack(Items.SUNFLOWER),
                            "§eRécompense : §f" + draft.money + " Unios",
                            "§7Clic gauche : +100",
                            "§7Clic droit : -100",
                            "§7Shift : ×10"
                    ), (btn, type, p) -> {
                        // Shift (or QUICK_CRAFT) uses a step of 1000; button 0 adds and any other
                        // button subtracts, with a floor of 0.
                        long delta = (type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT) ? 1000L : 100L;
                        if (btn == 0) draft.money = Math.max(0, draft.money + delta);
                        else          draft.money = Math.max(0, draft.money - delta);
                        openCreateWizard(p, manager);
                    });

                    b.set(28, CivGui.withLore(
                            new ItemStack(Items.NAME_TAG),
                            "§eNom : §f" + draft.name,
                            "§7Clic → entrez le nom dans le chat"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Entrez le nom de la quête dans le chat :"));
                        // Create mode has no quest yet, so questId is null and handleChatInput
                        // writes into the player's draft instead.
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "create", null, "name"));
                    });

                    b.set(29, CivGui.withLore(
                            new ItemStack(Items.STONE_BUTTON),
                            "§eID : §f" + draft.id,
                            "§7Clic → entrez l'ID dans le chat",
                            "§7(lettres, chiffres, underscore)"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Entrez l'ID de la quête dans le chat :"));
                        // The reply is lowercased and each character outside a-z, 0-9 and
                        // underscore becomes an underscore before it is stored.
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "create", null, "id"));
                    });

                    b.set(30, CivGui.withLore(
                            new ItemStack(Items.WRITABLE_BOOK),
                            "§eDescription : §f" + draft.description,
                            "§7Clic → entrez la description dans le chat"
                    ), (btn, type, p) -> {
                        p.closeContainer();
                        p.sendSystemMessage(Component.literal(
                                "§6[Admin] Entrez la description dans le chat :"));
                        pendingChatInput.put(p.getUUID(),
                                new ChatInputContext(manager, "create", null, "description"));
                    });

                    b.set(31, CivGui.withLore(
                            new ItemStack(draft.noDeath ? Items.TOTEM_OF_UNDYING : Items.SKELETON_SKULL),
                            "§eSans mourir : §f" + (draft.noDeath ? "§aOUI" : "§cNON"),
                            "§7Clic → activer/désactiver"
                    ), (btn, type, p) -> {
                        draft.noDeath = !draft.noDeath;
                        openCreateWizard(p, manager);
                    });

                    // ── Confirmation ──────────────────────────────────
                    b.set(49, CivGui.withLore(
                            new ItemStack(Items.NETHER_STAR),
                            "§a§l✔ Créer la quête",
                            "",
                            "§7Confirme la création avec les",
                            "§7paramètres affichés ci-dessus.",
                            "",
                            draft.isValid()
                                    ? "§aPrêt à créer !"
                                    : "§cID et Nom requis !"
                    ), (btn, type, p) -> {
                        // isValid checks only that the ID and name are non-blank; an ID already
                        // in use is refused below.
                        if (!draft.isValid()) {
                            // The default ID and name are non-blank, so this refusal only happens
                            // after a chat reply has set one of them blank.
                            p.sendSystemMessage(Component.literal(
                                    "§c[Admin] ID et Nom requis."));
                            return;
                        }
                        // An ID that matches any existing quest, daily or monthly, is refused and
                        // the draft is left unchanged.
                        if (findQuestById(manager, draft.id) != null) {
                            p.sendSystemMessage(Component.literal(
                                    "§c[Admin] L'ID §f" + draft.id + " §cest déjà utilisé."));
                            return;
                        }
                        // createQuest also writes quests.json, so a new quest reaches disk without
                        // pressing save.
                        createQuest(manager, draft);
                        p.sendSystemMessage(Component.literal(
                                "§a[Admin] Quête §f" + draft.name + " §acréée avec succès !"));
                        // The draft is dropped only after creation succeeds, so the next wizard
                        // starts from the defaults.
                        pendingCreation.remove(p.getUUID());
                        openMain(p, manager);
                    });

                    // ── Retour ────────────────────────────────────────
                    b.set(45, CivGui.BACK_BUTTON, (btn, type, p) ->
                            openMain(p, manager));

                    b.fill(CivGui.FILLER);
                });
    }

    // ═══════════════════════════════════════════════════════════════
    //  SAISIE VIA CHAT
    // ═══════════════════════════════════════════════════════════════

    /** Contexte de saisie chat en attente. */
    private record ChatInputContext(QuestManager manager, String mode,
                                    String questId, String field) {}

    /**
     * Holds at most one pending field per admin; a second text button click replaces the first
     * context before any reply arrives.
     */
    private static final Map<UUID, ChatInputContext>
            pendingChatInput = new HashMap<>();

    /**
     * Returns false when the player has no pending input, or in create mode when no draft exists.
     * In every other case the message was used as a field value, and the method returns true.
     */
    public static boolean handleChatInput(ServerPlayer player,
                                           String message,
                                           QuestManager manager) {
        // Removing the context first makes each prompt take exactly one message, even when the
        // reply is rejected below.
        ChatInputContext ctx = pendingChatInput.remove(player.getUUID());
        if (ctx == null) return false;

        if ("create".equals(ctx.mode)) {
            QuestDraft draft = pendingCreation.get(player.getUUID());
            // The context is already removed at this point, so a missing draft drops the pending
            // input and returns false.
            if (draft == null) return false;

            switch (ctx.field) {
                case "name"        -> draft.name        = message;
                // For example "Mine Iron!" is lowercased to "mine iron!" and then becomes
                // "mine_iron_". A blank reply gives a blank ID, which isValid rejects when the
                // quest is created.
                case "id"          -> draft.id          = message.toLowerCase()
                                            .replaceAll("[^a-z0-9_]", "_");
                case "description" -> draft.description = message;
            }
            player.sendSystemMessage(Component.literal(
                    "§a[Admin] §f" + ctx.field + " §adéfini à : §f" + message));
            openCreateWizard(player, ctx.manager);
            return true;

        } else if ("edit".equals(ctx.mode)) {
            // The quest is found by the ID it had when its button was clicked; if it has since
            // been deleted or renamed, the admin is sent back to the list.
            Quest quest = findQuestById(ctx.manager, ctx.questId);
            if (quest == null) {
                player.sendSystemMessage(Component.literal("§c[Admin] Quête introuvable."));
                openMain(player, ctx.manager);
                return true;
            }
            switch (ctx.field) {
                case "name"        -> quest.setName(message);
                case "id"          -> {
                    String id = message.toLowerCase().replaceAll("[^a-z0-9_]", "_");
                    // The identity check lets a quest keep its own ID while refusing an ID that
                    // belongs to a different quest.
                    Quest same = findQuestById(ctx.manager, id);
                    // An ID held by another quest is refused, as in the creation wizard.
                    if (same != null && same != quest) {
                        player.sendSystemMessage(Component.literal(
                                "§c[Admin] L'ID §f" + id + " §cest déjà utilisé."));
                        openEditQuest(player, ctx.manager, quest.getId());
                        return true;
                    }
                    quest.setId(id);
                }
                case "description" -> quest.setDescription(message);
                case "target"      -> quest.setTarget(message);
                // A blank reply clears the dimension to null, which the editor shows as "toutes".
                case "dimension"   -> quest.setDimension(message == null || message.isBlank() ? null : message);
            }
            player.sendSystemMessage(Component.literal(
                    "§a[Admin] §f" + ctx.field + " §amodifié."));
            // Reopens with quest.getId(), so after an ID change the editor loads the quest under
            // its new ID.
            openEditQuest(player, ctx.manager, quest.getId());
            return true;
        }

        // A mode other than create or edit still counts as consumed, and the message is ignored.
        return true;
    }

    /**
     * Checks only for a pending entry, without removing it; handleChatInput is what consumes the
     * entry.
     */
    public static boolean hasPendingInput(UUID uuid) {
        return pendingChatInput.containsKey(uuid);
    }

    // ═══════════════════════════════════════════════════════════════
    //  MÉTHODES UTILITAIRES MÉTIER
    // ═══════════════════════════════════════════════════════════════

    /** Supprime une quête des listes daily et monthly par ID. */
    private static void deleteQuest(QuestManager manager, String id) {
        // Both lists are filtered with removeIf, so every entry with the ID is removed, even
        // duplicates.
        manager.getQuestFile().getDaily().removeIf(q -> q.getId().equals(id));
        manager.getQuestFile().getMonthly().removeIf(q -> q.getId().equals(id));
    }

    /** Déplace une quête entre daily et monthly. */
    private static void togglePeriod(ServerPlayer admin,
                                     QuestManager manager,
                                     String id) {
        // The daily list is searched first. A quest found there is moved and the method returns,
        // so it is never moved straight back by the monthly search.
        var qf = manager.getQuestFile();
        // Chercher dans daily
        Quest q = qf.getDaily().stream()
                .filter(x -> x.getId().equals(id)).findFirst().orElse(null);
        if (q != null) {
            qf.getDaily().remove(q);
            q.setPeriod("monthly");
            // The moved quest is added at the end of the other list, and its period field is
            // updated to match.
            qf.getMonthly().add(q);
            admin.sendSystemMessage(Component.literal(
                    "§e[Admin] §f" + q.getName() + " §epassée en Monthly."));
            return;
        }
        // Chercher dans monthly
        q = qf.getMonthly().stream()
                .filter(x -> x.getId().equals(id)).findFirst().orElse(null);
        // When the ID is in neither list, nothing changes and no message is sent.
        if (q != null) {
            qf.getMonthly().remove(q);
            q.setPeriod("daily");
            qf.getDaily().add(q);
            admin.sendSystemMessage(Component.literal(
                    "§e[Admin] §f" + q.getName() + " §epassée en Daily."));
        }
    }

    /** Cycle la difficulté d'une quête. */
    private static void cycleDifficulty(ServerPlayer admin,
                                        QuestManager manager,
                                        String id) {
        // Only the first quest with the ID is changed; an unknown ID does nothing and sends no
        // message.
        manager.getQuestFile().getAll().stream()
                .filter(q -> q.getId().equals(id))
                .findFirst()
                .ifPresent(q -> {
                    q.setDifficulty(cycleDiff(q.getDifficulty()));
                    admin.sendSystemMessage(Component.literal(
                            "§e[Admin] Difficulté de §f" + q.getName()
                                    + " §e→ §f" + q.getDifficulty()));
                });
    }

    /** Crée une nouvelle quête à partir du draft, l'ajoute au bon tier et sauvegarde. */
    private static void createQuest(QuestManager manager, QuestDraft d) {
        // The new quest has no time limit (0) and no dimension set, and its reward holds the
        // draft's money with an empty item list.
        Quest q = new Quest();
        q.setId(d.id);
        q.setName(d.name);
        q.setDescription(d.description);
        q.setType(d.type);
        q.setDifficulty(d.difficulty);
        q.setPeriod(d.period);
        q.setTarget(d.target);
        q.setAmount(d.amount);
        q.setNoDeath(d.noDeath);
        q.setTimeLimit(0);

        QuestReward reward = new QuestReward();
        reward.setMoney(d.money);
        reward.setItems(new ArrayList<>());
        q.setReward(reward);

        // Only "daily" goes to the daily list; any other period goes to the monthly list.
        if ("daily".equals(d.period)) {
            manager.getQuestFile().getDaily().add(q);
        } else {
            manager.getQuestFile().getMonthly().add(q);
        }
        // Saving the whole file here also writes any other unsaved edits to disk.
        QuestLoader.save(manager.getQuestFile());
    }

    /** Cycle la difficulté : easy → medium → hard → legendary → easy. */
    static String cycleDiff(String current) {
        // Null is mapped to "" so the switch does not fail; null, "legendary" and any unknown
        // value all give "easy".
        return switch (current == null ? "" : current) {
            case "easy"   -> "medium";
            case "medium" -> "hard";
            case "hard"   -> "legendary";
            default       -> "easy";
        };
    }

    /** Cycle le type d'une quête : mine → kill → craft → build → explore → mine. */
    private static String cycleType(String current) {
        // Null, "explore" and any unknown value all restart the cycle at "mine".
        return switch (current == null ? "" : current) {
            case "mine"    -> "kill";
            case "kill"    -> "craft";
            case "craft"   -> "build";
            case "build"   -> "explore";
            default        -> "mine";
        };
    }

    /** Génère les 35 slots d'affichage (colonnes 1-7, rangées 0-4) pour la grille 6 lignes. */
    private static int[] buildDisplaySlots() {
        // Slot index is row * 9 + column: row 0, column 1 gives 1 and row 4, column 7 gives 43.
        // Columns 0 and 8 and the sixth row stay free for the buttons.
        int[] slots = new int[35];
        int idx = 0;
        for (int row = 0; row < 5; row++) {
            for (int col = 1; col <= 7; col++) {
                // Five rows of seven columns fill exactly 35 entries, so the bound check never
                // skips a slot.
                if (idx < 35) slots[idx++] = row * 9 + col;
            }
        }
        return slots;
    }

    // ═══════════════════════════════════════════════════════════════
    //  DRAFT DE CRÉATION (state mutable par joueur)
    // ═══════════════════════════════════════════════════════════════

    static final class QuestDraft {
        /**
         * Defaults give a draft that passes isValid at once; the ID matches the characters allowed
         * by the chat sanitiser.
         */
        String id          = "nouvelle_quete";
        String name        = "Nouvelle Quête";
        String description = "Description de la quête";
        String type        = "mine";
        String period      = "daily";
        String difficulty  = "easy";
        String target      = "minecraft:stone";
        int    amount      = 10;
        long   money       = 100;
        boolean noDeath    = false;

        /**
         * Only ID and name are checked. The type, period, target and amount always hold a value
         * from the defaults or the click handlers.
         */
        boolean isValid() {
            return id != null && !id.isBlank()
                    && name != null && !name.isBlank();
        }
    }

    /**
     * Searches both periods through getAll() and returns the first match, or null when none
     * matches.
     */
    private static Quest findQuestById(QuestManager manager, String id) {
        return manager.getQuestFile().getAll().stream()
                .filter(q -> q.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Repairs both missing levels: a null reward gets a new one with 0 money, and an existing
     * reward with a null list gets an empty list. Callers can then use getItems() without checking
     * for null.
     */
    private static QuestReward ensureReward(Quest quest) {
        QuestReward reward = quest.getReward();
        if (reward == null) {
            reward = new QuestReward();
            reward.setMoney(0);
            reward.setItems(new ArrayList<>());
            quest.setReward(reward);
        } else if (reward.getItems() == null) {
            reward.setItems(new ArrayList<>());
        }
        return reward;
    }
}
