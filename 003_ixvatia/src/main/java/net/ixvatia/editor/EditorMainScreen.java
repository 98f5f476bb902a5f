/*
 * Builds the top-level editor menu as a 27-slot chest whose slots act only as buttons. The
 * constructor fills a new container with two entry icons and filler panes. clicked then sends the
 * player to the crates list or the keys list, depending on the slot. Nothing can be taken or
 * placed, so the container is display only.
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

import org.jetbrains.annotations.NotNull;

/**
 * Top-level editor menu.
 * Slot 11 → Crates list, Slot 15 → Keys list.
 */
public class EditorMainScreen extends AbstractContainerMenu {

    private static final int SLOT_CRATES = 11;
    private static final int SLOT_KEYS   = 15;

    /**
     * Each slot sits on a 9-wide grid in 18-pixel steps: slot 11 is column 2, row 1, so x = 8 + 36
     * = 44 and y = 18 + 18 = 36.
     */
    public EditorMainScreen(int id, Inventory inv) {
        super(MenuType.GENERIC_9x3, id);
        SimpleContainer container = new SimpleContainer(27);
        for (int i = 0; i < 27; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));

        container.setItem(SLOT_CRATES, GuiHelper.make(Items.CHEST,
            "§6Crates", "§7Manage all crates.", "§7Create, edit and delete crates.", "", "§eClick to open."));

        container.setItem(SLOT_KEYS, GuiHelper.make(Items.TRIPWIRE_HOOK,
            "§bKeys", "§7Manage all keys.", "§7Create, edit and delete keys.", "", "§eClick to open."));

        // Runs after both icons are placed, so only the other 25 slots get filler.
        for (int i = 0; i < 27; i++)
            if (container.getItem(i).isEmpty()) container.setItem(i, GuiHelper.filler());
    }

    public static void open(@NotNull ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new EditorMainScreen(id, inv),
            Component.literal("§8» §6Crates Editor")
        ));
    }

    /**
     * The superclass is not called, so vanilla pickup, swap and shift-click handling never runs;
     * any slot but the two buttons, including negative ids, does nothing.
     */
    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (slotId == SLOT_CRATES) CratesListScreen.open(sp);
        else if (slotId == SLOT_KEYS) KeysListScreen.open(sp);
    }

    /**
     * Returning true keeps the menu open wherever the player moves.
     */
    @Override public boolean stillValid(@NotNull Player p) { return true; }
    @Override public @NotNull ItemStack quickMoveStack(@NotNull Player p, int i) { return ItemStack.EMPTY; }

    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(@NotNull ItemStack s) { return false; }
        @Override public boolean mayPickup(@NotNull Player p)   { return false; }
    }
}
