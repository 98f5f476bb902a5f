/*
 * Shows the crate ids known to the crate manager as pages of up to 45 icons above a navigation
 * row. Clicks lead to the crate editor, the main editor screen, another page, or a chat prompt
 * that creates a new crate. The id list is captured once in the constructor, and that same
 * snapshot is used both to draw the page and to map a clicked slot back to an id, so clicks
 * resolve against what was drawn. Each open call builds a fresh menu for the requested page
 * number.
 */
package net.ixvatia.editor;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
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
 * Crates list screen (GENERIC_9x6).
 *
 * <pre>
 *  Rows 0‑4 (0‑44): crates of the current page, one per slot
 *  Row 5 (45‑53):   ◄Back  ◄Prev  ░  ░  ✚New Crate  ░  ░  Next►  ░
 * </pre>
 */
public class CratesListScreen extends AbstractContainerMenu {

    private static final int CONTENT_SLOTS = 45;  // rows 0-4
    private static final int SLOT_BACK   = 45;
    private static final int SLOT_PREV   = 46;
    private static final int SLOT_NEW    = 49;
    private static final int SLOT_NEXT   = 52;

    /**
     * Snapshot of crate ids taken at construction; later additions or removals appear only after
     * the screen is reopened.
     */
    private final List<String> crateIds;
    private final SimpleContainer container;
    private final int page;

    public CratesListScreen(int id, Inventory inv, int page) {
        super(MenuType.GENERIC_9x6, id);
        this.page = page;

        CrateManager cm = IxvaTia.getCrateManager();
        // Without a crate manager the list is empty, so only the navigation row is shown.
        this.crateIds = cm != null
                ? new ArrayList<>(cm.getCrates().stream().map(Crate::getId).toList())
                : new ArrayList<>();

        this.container = new SimpleContainer(54);
        buildContent();
        for (int i = 0; i < 54; i++) {
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    private void buildContent() {
        for (int i = 0; i < 54; i++) {
            container.setItem(i, GuiHelper.filler());
        }

        CrateManager cm = IxvaTia.getCrateManager();
        // At least one page even with no crates: 0 ids gives max(1, 0) = 1, and 46 ids give
        // ceil(46/45) = 2.
        int totalPages = Math.max(1, (int) Math.ceil(crateIds.size() / (double) CONTENT_SLOTS));
        // Page 1 with 46 ids gives start 45 and end min(90, 46) = 46, so a single icon lands in
        // slot 0; a page past the end gives end below start and draws no icons.
        int start = page * CONTENT_SLOTS;
        int end   = Math.min(start + CONTENT_SLOTS, crateIds.size());

        for (int i = start; i < end; i++) {
            String id = crateIds.get(i);
            // An id whose crate has been removed since the snapshot leaves filler in its slot.
            Crate crate = cm != null ? cm.getCrate(id) : null;
            if (crate != null) {
                ItemStack icon = crate.createItem();
                GuiHelper.lored(icon,
                        "§7ID: §f" + crate.getId(),
                        "§7Rewards: §f" + crate.getRewards().size(),
                        "§7Key: §f" + (crate.requiresKey() ? crate.getKeyId() : "None"), "",
                        "§eClick to edit.");
                container.setItem(i - start, icon);
            }
        }

        // Bottom navigation bar
        container.setItem(SLOT_BACK, GuiHelper.backButton());
        container.setItem(SLOT_NEW, GuiHelper.make(
                Items.ANVIL, "§aNew Crate",
                "§7Click and type a unique crate ID in chat."));
        // Prev is drawn only after page 0, but slot 46 still reacts to clicks on page 0 and
        // reopens page 0.
        if (page > 0) {
            container.setItem(SLOT_PREV, GuiHelper.make(Items.ARROW, "§ePrev Page"));
        }
        // Next is drawn only when a later page exists, matching the check made on click.
        if (page < totalPages - 1) {
            container.setItem(SLOT_NEXT, GuiHelper.make(Items.ARROW, "§eNext Page"));
        }
    }

    public static void open(@NotNull ServerPlayer player) { open(player, 0); }

    public static void open(@NotNull ServerPlayer player, int page) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new CratesListScreen(id, inv, page),
                Component.literal("§8» §6Crates")
        ));
    }

    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;

        if (slotId == SLOT_BACK) {
            EditorMainScreen.open(sp);

        } else if (slotId == SLOT_PREV) {
            // Clamped so a click on page 0 cannot ask for page -1.
            open(sp, Math.max(0, page - 1));

        } else if (slotId == SLOT_NEXT) {
            // Only advance when a next page exists
            if ((page + 1) * CONTENT_SLOTS < crateIds.size()) open(sp, page + 1);

        } else if (slotId == SLOT_NEW) {
            // The menu is closed so the player can type in chat; the reply arrives in the callback
            // below.
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] §7Type a unique crate ID in chat (letters, numbers, underscore):"));
            EditorManager.awaitInput(sp, input -> {
                // Lowercases the reply and turns every character outside a-z, 0-9 and underscore
                // into an underscore, so "My Crate!" becomes "my_crate_".
                String crateId = input.toLowerCase().replaceAll("[^a-z0-9_]", "_");
                CrateManager cm = IxvaTia.getCrateManager();
                // If the manager is gone by the time the reply arrives, the input is dropped and
                // no screen is reopened.
                if (cm == null) return;
                // Checked after cleaning the id, so "A-b" and "a_b" both map to "a_b" and count as
                // duplicates.
                if (cm.getCrate(crateId) != null) {
                    sp.sendSystemMessage(Component.literal("§c[Editor] Crate '§f" + crateId + "§c' already exists!"));
                    open(sp);
                    return;
                }
                // New crates get a gold display name built from their id; other settings are
                // edited in the crate editor.
                Crate crate = new Crate(crateId);
                crate.setDisplayName("§6" + crateId);
                cm.register(crate);
                sp.sendSystemMessage(Component.literal("§a[Editor] Created crate '§f" + crateId + "§a'!"));
                CrateEditorScreen.open(sp, crateId);
            });

        } else if (slotId >= 0 && slotId < CONTENT_SLOTS) {
            // Content slot → open full editor for that crate
            int idx = page * CONTENT_SLOTS + slotId;
            // A filler slot after the last crate on the final page gives an index past the list
            // and is ignored; page 1 slot 3 maps to index 48.
            if (idx < crateIds.size()) {
                CrateEditorScreen.open(sp, crateIds.get(idx));
            }
        }
        // Other slots (filler) do nothing
    }

    /**
     * Always true, so the menu stays open wherever the player moves.
     */
    @Override public boolean stillValid(@NotNull Player p) { return true; }
    /**
     * Returning EMPTY makes shift-click move nothing.
     */
    @Override @NotNull public ItemStack quickMoveStack(@NotNull Player p, int i) { return ItemStack.EMPTY; }

    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        /**
         * Refusing both placing and pickup keeps the icons and buttons in their slots.
         */
        @Override public boolean mayPlace(@NotNull ItemStack s)  { return false; }
        @Override public boolean mayPickup(@NotNull Player p)    { return false; }
    }
}
