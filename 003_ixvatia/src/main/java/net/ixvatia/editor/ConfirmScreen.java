/*
 * Shows a three-row chest menu that asks a player to confirm or cancel an action, and runs one of
 * two callbacks chosen by the caller. open wraps the constructor in a menu provider. The
 * constructor fills all 27 slots with filler, puts the confirm button, a paper item carrying the
 * title and the cancel button in the middle row, then binds every slot as a locked slot. Clicks
 * are resolved purely by slot index in clicked, so no item ever moves.
 */
package net.ixvatia.editor;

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

/**
 * Confirmation dialog. Container slots are fully locked (cannot pick up or place).
 * Click detection is handled directly in {@link #clicked}.
 */
class ConfirmScreen extends AbstractContainerMenu {

    /**
     * Runs on each click of slot 11, whatever the mouse button or click type, so a repeated click
     * runs it again.
     */
    private final Runnable onConfirm;
    private final Runnable onCancel;
    private final SimpleContainer container;

    // Layout (middle row): confirm=slot 11, info=slot 13, cancel=slot 15
    ConfirmScreen(int id, Inventory inv, String title, Runnable onConfirm, Runnable onCancel) {
        super(MenuType.GENERIC_9x3, id);
        this.onConfirm = onConfirm;
        this.onCancel  = onCancel;
        this.container = new SimpleContainer(27);

        // Fill whole grid with filler
        for (int i = 0; i < 27; i++) {
            container.setItem(i, GuiHelper.filler());
        }
        // Place buttons in the middle row: columns 2, 4 and 6 (0-based)
        container.setItem(11, GuiHelper.confirmButton());
        container.setItem(13, GuiHelper.make(Items.PAPER, title));
        container.setItem(15, GuiHelper.cancelButton());

        for (int i = 0; i < 27; i++) {
            // Standard chest grid positions: slot 13 is column 4, row 1, giving x = 8 + 4*18 = 80
            // and y = 18 + 1*18 = 36.
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    static void open(ServerPlayer p, String title, Runnable onConfirm, Runnable onCancel) {
        p.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> new ConfirmScreen(id, inv, title, onConfirm, onCancel),
                Component.literal("§cConfirm Action")
        ));
    }

    @Override
    public void clicked(int slot, int btn, ClickType type, Player player) {
        // Replaces the base click handling entirely, which is what keeps the filler and buttons in
        // place.
        if (slot == 11) onConfirm.run();
        else if (slot == 15) onCancel.run();
        // anything else is silently ignored
    }

    /**
     * Always true, so the menu stays open wherever the player moves.
     */
    @Override public boolean stillValid(Player p) { return true; }
    /**
     * Returning EMPTY makes shift-click move nothing.
     */
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }

    static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s)  { return false; }
        @Override public boolean mayPickup(Player p)    { return false; }
    }
}
