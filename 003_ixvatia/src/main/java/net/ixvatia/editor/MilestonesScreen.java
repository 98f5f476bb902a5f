/*
 * Shows the milestones of one crate, found by id, in a 54-slot locked menu. Clicking a milestone
 * removes it, and the Add button reads a new milestone from chat. build puts milestone i into slot
 * i, which lets clicked map a slot straight back to its list index. Every change is saved through
 * the crate manager, and the menu reopens so numbering and icons are rebuilt.
 */
package net.ixvatia.editor;

import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.crate.Milestone;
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
 * Milestones editor screen (54-slot).
 * Shows existing milestones for a crate. Clicking an existing milestone
 * deletes it. The "Add Milestone" slot opens chat-input to add a new one.
 *
 * <pre>
 * [45] Back
 * [49] Add Milestone
 * [0-43] Existing milestones (click to delete)
 * </pre>
 */
class MilestonesScreen extends AbstractContainerMenu {

    /**
     * Only the id is held; the crate is fetched from the manager on each build and each click.
     */
    private final String crateId;
    private final SimpleContainer container;

    MilestonesScreen(int id, Inventory inv, String crateId) {
        super(MenuType.GENERIC_9x6, id);
        this.crateId   = crateId;
        this.container = new SimpleContainer(54);
        build();
        for (int i = 0; i < 54; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    private void build() {
        for (int i = 0; i < 54; i++) container.setItem(i, GuiHelper.filler());
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        // An unknown crate or a missing manager leaves the menu all filler; Back still works.
        if (crate == null) return;

        List<Milestone> ms = crate.getMilestones();
        // At most 44 milestones are drawn, in slots 0 to 43; later ones are neither shown nor
        // clickable, and slot 44 keeps filler.
        for (int i = 0; i < Math.min(ms.size(), 44); i++) {
            Milestone m = ms.get(i);
            container.setItem(i, GuiHelper.make(Items.BOOK,
                "§dMilestone #" + (i + 1),
                "§7Openings: §f" + m.getOpenings(),
                "§7Reward: §f" + m.getRewardId(),
                "§7Repeatable: §f" + m.isRepeatable(),
                "", "§cClick to delete."
            ));
        }

        container.setItem(45, GuiHelper.backButton());
        container.setItem(49, GuiHelper.make(Items.ANVIL,
            "§aAdd Milestone", "§7Click and type: openings:rewardId:repeatable",
            "§7Example: 10:diamonds:false", "§eClick to add."));
    }

    static void open(@NotNull ServerPlayer player, String crateId) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new MilestonesScreen(id, inv, crateId),
            Component.literal("§8» §5Milestones: §f" + crateId)
        ));
    }

    @Override
    public void clicked(int slot, int btn, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;

        // Back is handled before the crate check, so it works even when the crate no longer
        // exists.
        if (slot == 45) { CrateEditorScreen.open(sp, crateId); return; }

        if (slot == 49 && crate != null && cm != null) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal(
                "§e[Editor] Type: §fopenings:rewardId:repeatable §7(e.g. 10:diamonds:false)"));
            EditorManager.awaitInput(sp, input -> {
                // split drops trailing empty parts, so "10:" yields one part and is rejected as
                // invalid.
                String[] parts = input.split(":");
                if (parts.length < 2) {
                    sp.sendSystemMessage(Component.literal("§c[Editor] Invalid format."));
                    open(sp, crateId); return;
                }
                try {
                    int openings  = Integer.parseInt(parts[0]);
                    String rid    = parts[1];
                    // The flag is optional, and only a case-insensitive "true" sets it:
                    // "10:diamonds" and "10:diamonds:yes" both give false, while
                    // "10:diamonds:True" gives true; parts after the third are ignored.
                    boolean rep   = parts.length > 2 && Boolean.parseBoolean(parts[2]);
                    // The crate is fetched again when input arrives; if it was removed in between,
                    // nothing is saved but the menu still reopens.
                    Crate c = cm.getCrate(crateId);
                    if (c != null) { c.addMilestone(new Milestone(openings, rid, rep)); cm.saveCrate(c); }
                    open(sp, crateId);
                } catch (NumberFormatException e) {
                    sp.sendSystemMessage(Component.literal("§c[Editor] Invalid number format."));
                    open(sp, crateId);
                }
            });
            return;
        }

        if (slot >= 0 && slot < 44 && crate != null && cm != null) {
            List<Milestone> ms = crate.getMilestones();
            // Clicks on slots beyond the current list size do nothing.
            if (slot < ms.size()) {
                // Removing by slot works because slot and list index match; reopening renumbers
                // the remaining entries.
                crate.removeMilestone(slot);
                cm.saveCrate(crate);
                open(sp, crateId);
            }
        }
    }

    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }

    static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p)   { return false; }
    }
}
