/*
 * Edits one crate key, found by its id, through a 27-slot menu of locked button slots. build reads
 * the key from the key manager each time the menu is constructed. Every edit in clicked saves
 * through the manager and reopens the menu, so the icons are rebuilt from the updated key.
 * Renaming goes through chat: the menu closes and the next chat line goes to a callback registered
 * with EditorManager. Deletion passes through a confirmation screen first.
 */
package net.ixvatia.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.ixvatia.IxvaTia;
import net.ixvatia.key.CrateKey;
import net.ixvatia.key.KeyManager;
import net.minecraft.core.registries.BuiltInRegistries;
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
 * Key Editor screen (27-slot 9×3).
 *
 * <pre>
 * [9]  Back
 * [11] Set key item from main hand
 * [13] Edit display name
 * [15] Toggle virtual / physical
 * [17] Delete key
 * </pre>
 */
class KeyEditorScreen extends AbstractContainerMenu {

    /**
     * Only the id is kept, not the key object, so each lookup sees the manager's current state.
     */
    private final String keyId;
    private final SimpleContainer container;

    KeyEditorScreen(int id, Inventory inv, String keyId) {
        super(MenuType.GENERIC_9x3, id);
        this.keyId     = keyId;
        this.container = new SimpleContainer(27);
        // build fills the container before the slots are added, so the slots wrap an already
        // populated container.
        build();
        for (int i = 0; i < 27; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    private void build() {
        for (int i = 0; i < 27; i++) container.setItem(i, GuiHelper.filler());
        CrateKey key = getKey();
        // If the key is gone the menu is all filler; any click then returns the player to the
        // list.
        if (key == null) return;

        container.setItem(9, GuiHelper.backButton());

        // Key item preview
        ItemStack icon = key.createItem();
        // Replaces whatever lore the created item carried with one hint line.
        GuiHelper.lored(icon, "§7Click to change with item in hand.");
        container.setItem(11, icon);

        container.setItem(13, GuiHelper.make(Items.NAME_TAG,
            "§eDisplay Name", "§7Current: §f" + key.getDisplayName(), "", "§eClick to change."));

        container.setItem(15, GuiHelper.make(
            key.isVirtual() ? Items.ENDER_EYE : Items.ENDER_PEARL,
            "§eVirtual: §f" + key.isVirtual(),
            "§7Virtual keys are not physical items.", "",
            "§eClick to toggle."));

        container.setItem(17, GuiHelper.make(Items.BARRIER,
            "§cDelete Key", "", "§cClick to delete."));
    }

    static void open(@NotNull ServerPlayer player, String keyId) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new KeyEditorScreen(id, inv, keyId),
            Component.literal("§8» §bEdit Key: §f" + keyId)
        ));
    }

    @Override
    public void clicked(int slot, int btn, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        KeyManager km = IxvaTia.getKeyManager();
        CrateKey key  = getKey();
        // A missing manager, or a key removed since the menu opened, sends the player back to the
        // keys list instead of acting on stale data.
        if (key == null || km == null) { KeysListScreen.open(sp); return; }

        if (slot == 9) {
            KeysListScreen.open(sp);
        } else if (slot == 11) {
            ItemStack held = sp.getMainHandItem();
            if (!held.isEmpty()) {
                // Stores the held item's registry id as a string such as minecraft:diamond; the
                // stack's count and components are not copied.
                key.setMaterial(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
                km.saveKey(key);
                open(sp, keyId);
            } else {
                sp.sendSystemMessage(Component.literal("§c[Editor] Hold an item in your main hand."));
            }
        } else if (slot == 13) {
            // The menu closes first so the player can type; their next chat message goes to the
            // callback instead of being broadcast.
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type the new display name:"));
            EditorManager.awaitInput(sp, input -> {
                // The key is looked up again when input arrives, since it may have been deleted or
                // reloaded in between; if it is missing, the input is dropped and no menu reopens.
                CrateKey k = IxvaTia.getKeyManager() != null
                        ? IxvaTia.getKeyManager().getKey(keyId) : null;
                if (k == null) return;
                k.setDisplayName(input);
                IxvaTia.getKeyManager().saveKey(k);
                open(sp, keyId);
            });
        } else if (slot == 15) {
            // Reopening after the flip also swaps the icon between ender eye (virtual) and ender
            // pearl (physical).
            key.setVirtual(!key.isVirtual());
            km.saveKey(key);
            open(sp, keyId);
        } else if (slot == 17) {
            // The first action deletes; the second returns to this editor unchanged.
            ConfirmScreen.open(sp, "§cDelete key '§f" + keyId + "§c'?", () -> {
                // The JSON file under config/ixvatia/keys is removed first. The manager is
                // then reloaded so its key set is rebuilt from disk.
                Path file = sp.getServer().getServerDirectory()
                        .resolve("config").resolve("ixvatia")
                        .resolve("keys").resolve(keyId + ".json");
                // deleteIfExists treats a missing file as success, so only a real I/O failure
                // keeps the player in the editor.
                try { Files.deleteIfExists(file); } catch (IOException e) {
                    sp.sendSystemMessage(Component.literal("§c[Editor] Could not delete the key file: " + e.getMessage()));
                    open(sp, keyId);
                    return;
                }
                KeyManager k = IxvaTia.getKeyManager();
                if (k != null) k.load();
                sp.sendSystemMessage(Component.literal("§a[Editor] Key deleted."));
                KeysListScreen.open(sp);
            }, () -> open(sp, keyId));
        }
    }

    private CrateKey getKey() {
        KeyManager km = IxvaTia.getKeyManager();
        return km != null ? km.getKey(keyId) : null;
    }

    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }

    static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p)   { return false; }
    }
}
