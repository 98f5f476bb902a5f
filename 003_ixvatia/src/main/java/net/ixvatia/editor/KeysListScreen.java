/*
 * Lists every crate key in pages of 45 in a 54-slot locked menu, with navigation and a create
 * button on the bottom row. The key ids are copied once in the constructor. That one list drives
 * both the icons drawn by build and the index a click maps to, so the two stay in step even if the
 * manager changes while the menu is open. Picking a key opens its editor, and the create button
 * collects a new id through chat.
 */
package net.ixvatia.editor;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.key.CrateKey;
import net.ixvatia.key.KeyManager;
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
 * Keys list screen — paginated chest (9×6 = 54 slots, 45 items per page).
 *
 * <pre>
 * [45] Back    [46] Prev    [49] New Key   [52] Next
 * </pre>
 */
class KeysListScreen extends AbstractContainerMenu {

    private final int page;
    /**
     * Snapshot of ids in the manager's iteration order; empty when no manager is present.
     */
    private final List<String> keyIds;
    private final SimpleContainer container;

    KeysListScreen(int id, Inventory inv, int page) {
        super(MenuType.GENERIC_9x6, id);
        this.page   = page;
        KeyManager km = IxvaTia.getKeyManager();
        this.keyIds = km != null
                ? new ArrayList<>(km.getKeys().stream().map(CrateKey::getId).toList())
                : new ArrayList<>();
        this.container = new SimpleContainer(54);
        build();
        for (int i = 0; i < 54; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    private void build() {
        for (int i = 0; i < 54; i++) container.setItem(i, GuiHelper.filler());
        KeyManager km = IxvaTia.getKeyManager();
        // There is always at least one page: 100 keys give ceil(100/45) = 3 pages and 0 keys give
        // 1, so an empty list never shows a Next arrow.
        int total = Math.max(1, (int) Math.ceil(keyIds.size() / 45.0));
        // Page 2 of 100 keys covers indices 90 to 99, drawn in slots 0 to 9.
        int start = page * 45, end = Math.min(start + 45, keyIds.size());

        for (int i = start; i < end; i++) {
            CrateKey key = km != null ? km.getKey(keyIds.get(i)) : null;
            // An id with no matching key leaves its slot as filler.
            if (key == null) continue;
            ItemStack icon = key.createItem();
            GuiHelper.lored(icon,
                "§7ID: §f" + key.getId(),
                "§7Virtual: §f" + key.isVirtual(),
                "", "§eClick to edit.");
            container.setItem(i - start, icon);
        }

        container.setItem(45, GuiHelper.backButton());
        container.setItem(49, GuiHelper.make(Items.ANVIL,
            "§aNew Key", "§7Click and type a key ID.", "§eClick to create."));
        if (page > 0) container.setItem(46, GuiHelper.make(Items.ARROW, "§ePrev Page"));
        // Prev and Next appear only when a neighbouring page exists; otherwise those slots keep
        // filler.
        if (page < total - 1) container.setItem(52, GuiHelper.make(Items.ARROW, "§eNext Page"));
    }

    static void open(@NotNull ServerPlayer player) { open(player, 0); }
    static void open(@NotNull ServerPlayer player, int page) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new KeysListScreen(id, inv, page),
            Component.literal("§8» §bKeys")
        ));
    }

    @Override
    public void clicked(int slot, int btn, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;

        if (slot == 45) { EditorMainScreen.open(sp); return; }
        // Clamped at 0, so on the first page this just reopens page 0.
        if (slot == 46) { open(sp, Math.max(0, page - 1)); return; }
        if (slot == 52) {
            // Only advance when a next page exists
            if ((page + 1) * 45 < keyIds.size()) open(sp, page + 1);
            return;
        }

        if (slot == 49) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type a unique key ID in chat:"));
            EditorManager.awaitInput(sp, input -> {
                // Any character other than a lowercase letter, digit or underscore becomes an
                // underscore, e.g. "Gold Key!" becomes gold_key_.
                String kid = input.toLowerCase().replaceAll("[^a-z0-9_]", "_");
                KeyManager k = IxvaTia.getKeyManager();
                if (k == null) return;
                // A duplicate id is rejected and the list reopens at page 0.
                if (k.getKey(kid) != null) { sp.sendSystemMessage(Component.literal("§c[Editor] Key already exists!")); open(sp); return; }
                CrateKey key = new CrateKey(kid);
                key.setDisplayName("§b" + kid);
                k.register(key);
                sp.sendSystemMessage(Component.literal("§a[Editor] Key '§f" + kid + "§a' created!"));
                KeyEditorScreen.open(sp, kid);
            });
            return;
        }

        if (slot >= 0 && slot < 45) {
            // Maps the clicked slot back into the snapshot: page 1, slot 3 gives index 48; slots
            // past the last key on the page are ignored.
            int idx = page * 45 + slot;
            if (idx < keyIds.size()) KeyEditorScreen.open(sp, keyIds.get(idx));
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
