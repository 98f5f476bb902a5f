/*
 * Builds and opens a read-only, paged chest view of a crate's rewards for a server player. open
 * clamps the requested page, and buildContainer fills a new PreviewContainer with reward items and
 * filler. buildNavRow then writes the bottom row, and the menu wraps the container in locked
 * slots. Paging works by reopening: a click on slot 45 or 53 calls open again for the neighbouring
 * page, which builds a new container and menu. Each reward item gets rarity, chance and limit
 * lines added to its lore.
 */
package net.ixvatia.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.reward.Rarity;
import net.ixvatia.reward.RarityManager;
import net.ixvatia.reward.Reward;
import net.ixvatia.reward.RewardLimit;
import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.NotNull;

/**
 * Shows reward contents of a crate in a 6 row paginated GUI.
 * Nav row layout:
 *   45. Previous button   (only on page 2+)
 *   49. Info panel. shows reward count, key and page info
 *   53. Next button       (only if a further page exists)
 *   Other slots: Filler
 */
public class CratePreviewScreen extends AbstractContainerMenu {

    /**
     * Rewards fill container slots 0 to 35, the first four rows. Neither builder writes slots 36
     * to 44, so they stay ItemStack.EMPTY from the PreviewContainer constructor.
     */
    private static final int REWARDS_PER_PAGE = 36;
    private static final int CONTAINER_SIZE   = 54;

    private final PreviewContainer container;

    /**
     * Container slots are added first, so menu slot ids 0 to 53 equal container indexes, and the
     * ids 45 and 53 tested in clicked are the nav buttons. Player main inventory slots 9 to 35
     * follow as ids 54 to 80, then the hotbar as ids 81 to 89. Each column and row steps 18
     * pixels.
     */
    public CratePreviewScreen(int containerId, Inventory playerInv, PreviewContainer container) {
        super(MenuType.GENERIC_9x6, containerId);
        this.container = container;

        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new LockedSlot(container, row * 9 + col,
                        8 + col * 18, 18 + row * 18));
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    public static void open(@NotNull ServerPlayer player, @NotNull Crate crate) {
        open(player, crate, 0);
    }

    public static void open(@NotNull ServerPlayer player, @NotNull Crate crate, int page) {
        List<Reward> rewards   = new ArrayList<>(crate.getRewards());
        // Example: 80 rewards give ceil(80/36) = 3 pages, and a request for page 5 is clamped to
        // 2. With no rewards, max still keeps one page, so page 0 shows only filler.
        int          totalPages = Math.max(1, (int) Math.ceil((double) rewards.size() / REWARDS_PER_PAGE));
        page = Math.max(0, Math.min(page, totalPages - 1));

        PreviewContainer container = buildContainer(crate, rewards, page, totalPages);
        // The lambda needs an effectively final copy, because page was reassigned above.
        final int finalPage    = page;

        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new CratePreviewScreen(id, inv, container) {
                    // clicked never calls super, so any click other than an active nav button
                    // changes nothing, including clicks on the player inventory slots. The page
                    // tests use the same finalPage and totalPages that decided whether each arrow
                    // was drawn.
                    @Override
                    public void clicked(int slotId, int button, @NotNull ClickType clickType,
                                        @NotNull Player clickingPlayer) {
                        if (!(clickingPlayer instanceof ServerPlayer sp)) return;
                        if (slotId == 45 && finalPage > 0) {
                            open(sp, crate, finalPage - 1);
                        } else if (slotId == 53 && finalPage < totalPages - 1) {
                            open(sp, crate, finalPage + 1);
                        }
                    }
                },
                Component.literal(ItemStackHelper.colorize(
                        "§8Preview: " + crate.getDisplayName()
                        + (totalPages > 1 ? " §7(" + (finalPage + 1) + "/" + totalPages + ")" : "")))));
    }

    @NotNull
    private static PreviewContainer buildContainer(@NotNull Crate crate,
                                                     @NotNull List<Reward> rewards,
                                                     int page, int totalPages) {
        PreviewContainer container = new PreviewContainer(CONTAINER_SIZE);
        // Chances are shares of the weight of all rewards, not only those on the current page.
        double totalWeight = rewards.stream().mapToDouble(Reward::getWeight).sum();

        // Example: page 2 with 80 rewards gives start 72 and end 80. Rewards 72 to 79 go into
        // slots 0 to 7, and filler covers slots 8 to 35.
        int start = page * REWARDS_PER_PAGE;
        int end   = Math.min(start + REWARDS_PER_PAGE, rewards.size());
        int slot  = 0;
        for (int i = start; i < end; i++) {
            container.setItem(slot++, buildRewardItem(rewards.get(i), totalWeight));
        }

        ItemStack filler = makeFiller();
        while (slot < REWARDS_PER_PAGE) container.setItem(slot++, filler);

        buildNavRow(container, crate, rewards.size(), page, totalPages);
        return container;
    }

    private static void buildNavRow(@NotNull PreviewContainer c, @NotNull Crate crate,
                                     int totalRewards, int page, int totalPages) {
        ItemStack filler = makeFiller();
        // Every nav slot gets filler first. The arrows replace 45 and 53 only when a neighbouring
        // page exists, and the info panel always takes 49.
        for (int i = 45; i <= 53; i++) c.setItem(i, filler);

        if (page > 0) {
            ItemStack prev = new ItemStack(Items.ARROW);
            prev.set(DataComponents.CUSTOM_NAME, Component.literal("§ePrevious Page"));
            c.setItem(45, prev);
        }

        ItemStack info = new ItemStack(Items.PAPER);
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal("§7Rewards: §f" + totalRewards));
        lore.add(Component.literal("§7Key: §f" + (crate.requiresKey() ? crate.getKeyId() : "None")));
        if (totalPages > 1) lore.add(Component.literal("§7Page: §f" + (page + 1) + "§7/§f" + totalPages));

        info.set(DataComponents.CUSTOM_NAME,
                Component.literal("§e" + ItemStackHelper.colorize(crate.getDisplayName())));
        info.set(DataComponents.LORE, new ItemLore(lore));
        c.setItem(49, info);

        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Items.ARROW);
            next.set(DataComponents.CUSTOM_NAME, Component.literal("§eNext Page"));
            c.setItem(53, next);
        }
    }

    @NotNull
    private static ItemStack buildRewardItem(@NotNull Reward reward, double totalWeight) {
        ItemStack base = reward.createPreviewItem();
        RarityManager rm = IxvaTia.getRarityManager();
        // With no RarityManager the item shows the common rarity instead of failing.
        Rarity rarity = (rm != null)
                ? rm.getOrDefault(reward.getRarity())
                : Rarity.common();

        // Example: weights 3 and 1 give 75.0% and 25.0%. A total weight of 0 shows 0.0% rather
        // than dividing by zero.
        double chance = totalWeight > 0 ? (reward.getWeight() / totalWeight) * 100.0 : 0.0;
        String chanceStr = String.format("%.1f%%", chance);

        // Lore lines already on the preview item are kept, and the rarity, chance and limit lines
        // go after them.
        List<Component> existingLore = new ArrayList<>();
        ItemLore loreComp = base.get(DataComponents.LORE);
        if (loreComp != null) existingLore.addAll(loreComp.lines());

        existingLore.add(Component.literal("§7Rarity: " + rarity.getColoredName()));
        existingLore.add(Component.literal("§7Chance: §f" + chanceStr));
        RewardLimit lim = reward.getLimit();
        // Limit lines appear only for a limited reward, and each one only when that kind of limit
        // is set.
        if (!lim.isUnlimited()) {
            if (lim.hasPlayerLimit()) {
                existingLore.add(Component.literal("§7Max wins/player: §f" + lim.getPlayerMax()));
            }
            if (lim.hasCooldown()) {
                existingLore.add(Component.literal("§7Cooldown: §f" + lim.getCooldownSec() + "s"));
            }
        }

        base.set(DataComponents.LORE, new ItemLore(existingLore));
        return base;
    }

    @NotNull
    private static ItemStack makeFiller() {
        ItemStack filler = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
        // The single-space name replaces the default item name in the tooltip.
        filler.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return filler;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        return true;
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player player, int index) {
        // Returning EMPTY means a shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Makes the preview slots display-only, so items can be neither placed in them nor taken out.
     */
    private static class LockedSlot extends Slot {
        public LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(@NotNull ItemStack s) { return false; }
        @Override public boolean mayPickup(@NotNull Player p) { return false; }
    }

    /**
     * Fixed-size in-memory store behind the preview. Only setItem changes the array; the remove
     * and clear methods leave it as it is.
     */
    public static class PreviewContainer implements Container {
        private final ItemStack[] items;

        public PreviewContainer(int size) {
            this.items = new ItemStack[size];
            Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override public int getContainerSize()            { return items.length; }
        @Override public boolean isEmpty()                 { return false; }
        @Override @NotNull public ItemStack getItem(int s) { return items[s]; }
        @Override @NotNull public ItemStack removeItem(int s, int a) { return ItemStack.EMPTY; }
        @Override @NotNull public ItemStack removeItemNoUpdate(int s) { return ItemStack.EMPTY; }
        @Override public void setItem(int s, @NotNull ItemStack stack) {
            // Indexes outside 0 to size-1 are ignored rather than raising an exception.
            if (s >= 0 && s < items.length) items[s] = stack;
        }
        @Override public void setChanged()                          {}
        @Override public boolean stillValid(@NotNull Player player) { return true; }
        @Override public void clearContent()                        {}
    }
}
