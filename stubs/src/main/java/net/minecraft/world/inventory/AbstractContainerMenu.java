// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Slots and the carried stack, with the plain click handling (pick up, put down, swap, quick move, throw). */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() { return carried; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) { return false; }

    /**
     * Does nothing here; in Minecraft it sends changed slots and data to the menu's listeners.
     */
    public void broadcastChanges() { }

    /** The carried stack goes back to the player when the menu closes. */
    public void removed(Player player) {
        // Always put back into the inventory here; Minecraft drops the stack instead when the
        // player is dead or has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Only PICKUP, QUICK_MOVE and THROW are handled here; other click types such as SWAP, CLONE,
     * QUICK_CRAFT and PICKUP_ALL do nothing, unlike in Minecraft.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.PICKUP && slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (clickType == ClickType.THROW) {
            if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
            }
        } else if (clickType == ClickType.PICKUP) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                    carried = slot.remove(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                    slot.onTake(player, carried);
                }
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    int count = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                    slot.set(carried.split(count));
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int count = Math.min(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inSlot.getCount()), carried.getCount());
                    if (count > 0) {
                        inSlot.grow(count);
                        carried.shrink(count);
                        slot.setChanged();
                    }
                } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                    slot.set(carried);
                    carried = inSlot;
                }
            }
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        }
    }

    /** Merges the stack into slots start..end-1 (into matching stacks first, then empty ones); tells whether any moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack inSlot = slot.getItem();
                if (pass == 0 && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                    int count = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - inSlot.getCount());
                    if (count > 0) {
                        inSlot.grow(count);
                        stack.shrink(count);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && inSlot.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
