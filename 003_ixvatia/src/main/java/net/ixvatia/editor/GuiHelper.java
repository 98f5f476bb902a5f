package net.ixvatia.editor;

import java.util.Arrays;
import java.util.List;

import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.NotNull;

/**
 * Shared utilities for the Crates Editor GUI.
 */
public final class GuiHelper {

    public static final Item FILLER_ITEM = Items.GRAY_STAINED_GLASS_PANE;
    public static final Item GREEN_FILLER = Items.LIME_STAINED_GLASS_PANE;

    private GuiHelper() {}

    /** Creates a gray stained-glass filler item. */
    @NotNull
    public static ItemStack filler() {
        // The single-space name hides the pane's default item name on hover.
        return named(new ItemStack(FILLER_ITEM), " ");
    }

    /** Creates a "Back" arrow button. */
    @NotNull
    public static ItemStack backButton() {
        return named(new ItemStack(Items.ARROW), "§c« Back");
    }

    /** Creates a "Confirm" green glass button. */
    @NotNull
    public static ItemStack confirmButton() {
        // Both helpers change the same stack and return it, so named and lored can be nested in
        // either order.
        return lored(named(new ItemStack(Items.LIME_STAINED_GLASS_PANE), "§aConfirm"), "§7Click to confirm.");
    }

    /** Creates a "Cancel" red glass button. */
    @NotNull
    public static ItemStack cancelButton() {
        return lored(named(new ItemStack(Items.RED_STAINED_GLASS_PANE), "§cCancel"), "§7Click to cancel.");
    }

    /** Sets the display name of {@code stack} (supports §-codes). */
    @NotNull
    public static ItemStack named(@NotNull ItemStack stack, @NotNull String name) {
        // Replaces any existing custom name on the stack passed in, then returns that same stack.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ItemStackHelper.colorize(name)));
        return stack;
    }

    /** Sets the lore of {@code stack}. Each element of {@code lines} is a lore row. */
    @NotNull
    public static ItemStack lored(@NotNull ItemStack stack, @NotNull String... lines) {
        // Lore is replaced, not added to. Calling lored on a key's createItem() result drops any
        // lore that item already carried, and a second lored call keeps only its own lines.
        List<Component> lore = Arrays.stream(lines)
                .map(l -> (Component) Component.literal(ItemStackHelper.colorize(l)))
                .toList();
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    /** Shorthand: creates a named + lored item in one call. */
    @NotNull
    public static ItemStack make(@NotNull Item item, @NotNull String name, @NotNull String... lore) {
        return lored(named(new ItemStack(item), name), lore);
    }
}
