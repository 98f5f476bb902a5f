package net.ixvatia.gui;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only 9x3 menu over the opening animation's container. The animation writes into the
 * container and closes the menu itself; this menu never closes on its own.
 */
public class SpinnerScreen extends AbstractContainerMenu {

    public SpinnerScreen(int containerId, Inventory playerInv, SimpleContainer container) {
        super(MenuType.GENERIC_9x3, containerId);
        // Slots read the animation's own container, so its setItem calls show here.
        for (int i = 0; i < 27; i++) {
            addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    @Override
    public void clicked(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Every click is ignored, so no item can be taken out of the spinner.
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        return true;
    }

    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player player, int index) {
        return ItemStack.EMPTY;
    }
}
