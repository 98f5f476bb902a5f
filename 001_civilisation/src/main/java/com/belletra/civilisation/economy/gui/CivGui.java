package com.belletra.civilisation.economy.gui;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Generic ChestMenu-based inventory GUI for the civilisation economy.
 *
 * <p>Does NOT use custom {@code MenuType} registration. Uses the vanilla
 * {@link MenuType#GENERIC_9x6} (or other row counts) and tracks click handlers
 * per slot server-side via lambda functions registered at open-time.
 *
 * <h3>Usage pattern</h3>
 * <pre>{@code
 * CivGui.open(player, Component.literal("My GUI"), 6, builder -> {
 *     builder.set(13, someIcon, (btn, type, p) -> doSomething(p));
 *     builder.fill(FILLER);
 * });
 * }</pre>
 */
public final class CivGui extends ChestMenu {

    // ── Static helpers ────────────────────────────────────────────────────────

    public static final ItemStack FILLER          = named(new ItemStack(Items.GRAY_STAINED_GLASS_PANE), " ");
    /**
     * set() stores the given stack as is, while fill() copies its filler.
     */
    public static final ItemStack BACK_BUTTON      = named(new ItemStack(Items.ARROW), "§7← Retour");
    public static final ItemStack NEXT_PAGE        = named(new ItemStack(Items.ARROW), "§7Page suivante →");
    public static final ItemStack PREV_PAGE        = named(new ItemStack(Items.ARROW), "§7← Page précédente");

    // ── Handler interface ─────────────────────────────────────────────────────

    @FunctionalInterface
    public interface SlotHandler {
        /**
         * button is the raw mouse button index passed to clicked().
         */
        void handle(int button, ClickType clickType, ServerPlayer player);
    }

    // ── Handlers per container slot ──────────────────────────────────────────

    private final SlotHandler[] handlers;

    /**
     * Private; instances are only built through open().
     */
    private CivGui(MenuType<ChestMenu> type, int containerId, Inventory playerInv,
                   SimpleContainer container, int rows, SlotHandler[] handlers) {
        super(type, containerId, playerInv, container, rows);
        this.handlers = handlers;
    }

    // ── Builder API ───────────────────────────────────────────────────────────

    public static final class Builder {
        private final SimpleContainer container;
        private final SlotHandler[] handlers;
        private final int size;

        Builder(SimpleContainer container, SlotHandler[] handlers, int size) {
            this.container = container;
            this.handlers = handlers;
            this.size = size;
        }

        /** Place {@code item} at {@code slot}; clicks invoke {@code handler}. */
        public Builder set(int slot, ItemStack item, SlotHandler handler) {
            // Out-of-range slots are silently ignored. Example: slot 53 in a 3-row GUI (size 27)
            // is dropped.
            if (slot >= 0 && slot < size) {
                container.setItem(slot, item);
                handlers[slot] = handler;
            }
            return this;
        }

        /** Place a non-interactive decoration item (does nothing on click). */
        public Builder decor(int slot, ItemStack item) {
            // The no-op handler marks the slot as placed; since the item is non-empty, fill()
            // leaves it alone.
            return set(slot, item, (btn, type, p) -> {});
        }

        /** Fill all slots still empty with {@code filler}. */
        public Builder fill(ItemStack filler) {
            for (int i = 0; i < size; i++) {
                // Only item emptiness is checked, not the handler. A slot set with an empty stack
                // gets filler and loses its handler.
                if (container.getItem(i).isEmpty()) {
                    // Copied so each slot holds its own stack.
                    container.setItem(i, filler.copy());
                    handlers[i] = (btn, type, p) -> {};
                }
            }
            return this;
        }

        public int size() { return size; }
    }

    // ── Factory ───────────────────────────────────────────────────────────────

    /**
     * Open a GUI to {@code player}.
     *
     * @param player   the target player
     * @param title    window title shown in the top bar
     * @param rows     1–6 rows
     * @param setup    callback to populate the layout
     */
    public static void open(ServerPlayer player, Component title, int rows, Consumer<Builder> setup) {
        int size = rows * 9;
        SimpleContainer container = new SimpleContainer(size);
        // Slots left null are skipped by clicked().
        SlotHandler[] handlers = new SlotHandler[size]; // default = null = no handler

        Builder builder = new Builder(container, handlers, size);
        // setup runs before the menu opens, so the layout is fixed at that moment. The container
        // and handlers arrays are shared with the menu.
        setup.accept(builder);

        player.openMenu(new MenuProvider() {
            @Override public Component getDisplayName() { return title; }
            @Override public CivGui createMenu(int id, Inventory inv, Player p) {
                return new CivGui(rowsToType(rows), id, inv, container, rows, handlers);
            }
        });
    }

    // ── Click dispatch ────────────────────────────────────────────────────────

    @Override
    public void clicked(int slot, int button, ClickType clickType, Player player) {
        // handlers.length equals the container size. Player-inventory slots and outside-window
        // clicks (negative indices) fail this check and are ignored.
        if (slot >= 0 && slot < handlers.length
                && handlers[slot] != null
                && player instanceof ServerPlayer sp) {
            handlers[slot].handle(button, clickType, sp);
        }
        // Always cancel — virtual GUI, no real inventory items to move
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu is not tied to a block, so there is no distance check and it stays open until
        // closed.
        return true;
    }

    // ── Item utilities ────────────────────────────────────────────────────────

    /** Returns a copy of {@code stack} with a custom display name (no italics). */
    public static ItemStack named(ItemStack stack, String name) {
        ItemStack copy = stack.copy();
        // Vanilla renders custom names and lore in italics unless italic is explicitly set to
        // false.
        copy.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        return copy;
    }

    /** Returns a copy of {@code stack} with a display name and lore lines (no italics). */
    public static ItemStack withLore(ItemStack stack, String name, String... loreLines) {
        ItemStack copy = named(stack, name);
        // One component per line; an empty string gives a blank lore line.
        copy.set(DataComponents.LORE, new ItemLore(
                Arrays.stream(loreLines)
                        .<Component>map(l -> Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                        .toList()));
        return copy;
    }

    // ── Row → MenuType ────────────────────────────────────────────────────────

    private static MenuType<ChestMenu> rowsToType(int rows) {
        // Any row count other than 1–5, including 0 or negative, maps to the 6-row type.
        return switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }
}
