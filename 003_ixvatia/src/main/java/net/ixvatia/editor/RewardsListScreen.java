/*
 * Lists a crate's rewards as icons in pages of 45 in a 6-row chest menu, with the control buttons
 * in the bottom row. The constructor takes a snapshot of the reward ids, and both buildContent and
 * clicked index that list by page * 45 + slot, so a page keeps its layout until a new screen
 * opens. Navigation always opens a new screen instead of redrawing this one. Creating a reward
 * closes the menu and finishes in a chat callback, while deleting goes through a confirmation
 * screen; both save the crate before reopening a screen.
 */
package net.ixvatia.editor;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.reward.Reward;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

/**
 * Paginated list of rewards for a crate.
 * Left-click a reward → open RewardEditorScreen.
 * Right-click a reward → confirm delete.
 * Click "Create" (anvil) → hold an item, type an ID → instant reward created + opened.
 *
 * Layout (6 rows):
 *   [45] Back  [46] Prev  [49] Create  [52] Next
 *   Slots 0–44: reward icons
 */
public class RewardsListScreen extends AbstractContainerMenu {

    /**
     * The first five rows (slots 0–44) hold reward icons; the control slots below all sit in the
     * sixth row, 45–53.
     */
    private static final int CONTENT_SLOTS = 45;
    private static final int SLOT_BACK     = 45;
    private static final int SLOT_PREV     = 46;
    private static final int SLOT_NEW      = 49;
    private static final int SLOT_NEXT     = 52;

    private final String         crateId;
    private final int            page;
    private final List<String>   rewardIds;
    private final SimpleContainer container;

    public RewardsListScreen(int containerId, Inventory inv, @NotNull String crateId, int page) {
        super(MenuType.GENERIC_9x6, containerId);
        this.crateId  = crateId;
        this.page     = page;

        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        // Ids are copied once, in the order getRewards gives them, so later additions or removals
        // show only in a newly opened screen; a missing crate gives an empty list.
        this.rewardIds = crate != null
                ? new ArrayList<>(crate.getRewards().stream().map(Reward::getId).toList())
                : new ArrayList<>();

        this.container = new SimpleContainer(54);
        buildContent(crate);

        for (int i = 0; i < 54; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    private void buildContent(Crate crate) {
        // Filler covers all 54 slots, then Back and Create are placed, so they appear even when
        // the crate cannot be found.
        for (int i = 0; i < 54; i++) container.setItem(i, GuiHelper.filler());

        container.setItem(SLOT_BACK, GuiHelper.backButton());
        container.setItem(SLOT_NEW, GuiHelper.make(Items.ANVIL,
                "§aCreate Reward",
                "§7Hold an item in your main hand and click.",
                "§7That item will become the reward icon.",
                "",
                "§eClick to create."));

        if (crate == null) return;

        // With 100 rewards, totalPages is ceil(100 / 45) = 3, and page 2 covers indices 90 to 99,
        // drawn into slots 0–9. An empty list still counts as one page, so no arrows appear.
        int totalPages = Math.max(1, (int) Math.ceil(rewardIds.size() / (double) CONTENT_SLOTS));
        int start = page * CONTENT_SLOTS;
        int end   = Math.min(start + CONTENT_SLOTS, rewardIds.size());

        for (int i = start; i < end; i++) {
            Reward reward = crate.getReward(rewardIds.get(i));
            // An id that no longer resolves leaves its slot as filler.
            if (reward == null) continue;
            ItemStack icon = reward.createPreviewItem();
            GuiHelper.lored(icon,
                    "§7ID: §f" + reward.getId(),
                    "§7Weight: §f" + reward.getWeight(),
                    "§7Rarity: §f" + reward.getRarity(),
                    "§7Items: §f" + reward.getItems().size(),
                    "§7Commands: §f" + reward.getCommands().size(),
                    "",
                    "§eLeft-click to edit.",
                    "§cRight-click to delete.");
            container.setItem(i - start, icon);
        }

        if (page > 0)               container.setItem(SLOT_PREV, GuiHelper.make(Items.ARROW, "§ePrev Page"));
        if (page < totalPages - 1)  container.setItem(SLOT_NEXT, GuiHelper.make(Items.ARROW, "§eNext Page"));
    }

    public static void open(@NotNull ServerPlayer player, @NotNull String crateId) {
        open(player, crateId, 0);
    }

    public static void open(@NotNull ServerPlayer player, @NotNull String crateId, int page) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new RewardsListScreen(id, inv, crateId, page),
                Component.literal("§8» §6Rewards: §f" + crateId)));
    }

    /**
     * The base clicked is never called, so items never move and each click is read only as a
     * button press.
     */
    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;

        if (slotId == SLOT_BACK) { CrateEditorScreen.open(sp, crateId); return; }
        // Prev reacts even when its slot shows filler; Math.max stops the page from going below 0,
        // so on page 0 it simply reopens page 0.
        if (slotId == SLOT_PREV) { open(sp, crateId, Math.max(0, page - 1)); return; }
        if (slotId == SLOT_NEXT) {
            // Only advance when a next page exists
            if ((page + 1) * CONTENT_SLOTS < rewardIds.size()) open(sp, crateId, page + 1);
            return;
        }

        if (slotId == SLOT_NEW) {
            // Read item from main hand
            ItemStack held = sp.getMainHandItem();
            if (held.isEmpty()) {
                sp.sendSystemMessage(Component.literal(
                        "§c[Editor] Hold an item in your main hand to use as the reward icon."));
                return;
            }
            // Prompt for ID via chat
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type a unique reward ID in chat:"));
            // The stack is copied now because the reply arrives later, when the player may be
            // holding something else.
            final ItemStack heldCopy = held.copy();
            EditorManager.awaitInput(sp, rawId -> {
                // The typed id is lowercased and every character outside a–z, 0–9 and underscore
                // becomes an underscore, so Gold-Key 2 becomes gold_key_2.
                String rewardId = rawId.toLowerCase().replaceAll("[^a-z0-9_]", "_");
                // The crate is looked up again because it may have been removed while waiting for
                // chat; if it is gone, the reply is dropped without a message.
                Crate c = cm != null ? cm.getCrate(crateId) : null;
                if (c == null) return;
                if (c.getReward(rewardId) != null) {
                    sp.sendSystemMessage(Component.literal(
                            "§c[Editor] Reward '§f" + rewardId + "§c' already exists!"));
                    open(sp, crateId);
                    return;
                }
                Reward nr = new Reward(rewardId);
                nr.setDisplayName(heldCopy.getHoverName().getString());
                // The preview material is stored as the item's registry key, such as
                // minecraft:diamond, and the display name as its hover name.
                nr.setPreviewMaterial(BuiltInRegistries.ITEM.getKey(heldCopy.getItem()).toString());
                c.addReward(nr);
                cm.saveCrate(c);
                sp.sendSystemMessage(Component.literal(
                        "§a[Editor] Reward '§f" + rewardId + "§a' created!"));
                RewardEditorScreen.open(sp, crateId, rewardId);
            });
            return;
        }

        if (slotId >= 0 && slotId < CONTENT_SLOTS && crate != null) {
            // Maps the clicked slot to its list index, so slot 3 on page 1 is index 48; slots past
            // the end of the list are ignored.
            int idx = page * CONTENT_SLOTS + slotId;
            if (idx >= rewardIds.size()) return;
            String rId = rewardIds.get(idx);
            // Only a plain right-click (PICKUP with button 1) deletes; left-clicks, shift-clicks
            // and other click types all open the editor.
            if (type == ClickType.PICKUP && button == 1) {
                // Right-click = delete (after confirmation)
                ConfirmScreen.open(sp, "§cDelete reward '§f" + rId + "§c'?", () -> {
                    // The crate is fetched again at confirmation time, and both confirm and cancel
                    // return to page 0 of a fresh list.
                    Crate c = cm.getCrate(crateId);
                    if (c != null) { c.removeReward(rId); cm.saveCrate(c); }
                    sp.sendSystemMessage(Component.literal("§a[Editor] Reward deleted."));
                    open(sp, crateId);
                }, () -> open(sp, crateId));
            } else {
                RewardEditorScreen.open(sp, crateId, rId);
            }
        }
    }

    @Override
    public boolean stillValid(@NotNull Player player) { return true; }

    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player player, int index) { return ItemStack.EMPTY; }

    /**
     * This slot accepts no placing and allows no pickup, so the icons cannot be taken out.
     */
    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(@NotNull ItemStack s) { return false; }
        @Override public boolean mayPickup(@NotNull Player p)   { return false; }
    }
}
