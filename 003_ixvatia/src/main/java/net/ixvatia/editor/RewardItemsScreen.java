/*
 * Shows a reward's item entries as real item stacks in a locked 54-slot chest menu and edits that
 * list. Clicking a shown item removes its entry, the anvil appends a copy of the item in the main
 * hand, and the barrier clears the list. Entries are strings: ItemStackHelper turns them into
 * stacks for display and produces them from the held stack when adding. Each change copies the
 * list, stores it with setItems, saves the whole crate and reopens the screen so the display is
 * rebuilt from the saved data.
 */
package net.ixvatia.editor;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.reward.Reward;
import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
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
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RewardItemsScreen extends AbstractContainerMenu {
    
    private final String crateId;
    private final String rewardId;
    private final SimpleContainer container;
    
    /**
     * Items fill indices 0 to 26, the top three rows. These controls sit at the left, middle and
     * right of the fifth row.
     */
    private static final int SLOT_BACK = 36;
    private static final int SLOT_ADD = 40;
    private static final int SLOT_CLEAR = 44;
    
    public RewardItemsScreen(int id, Inventory inv, String crateId, String rewardId) {
        super(MenuType.GENERIC_9x6, id);
        this.crateId = crateId;
        this.rewardId = rewardId;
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
        
        Reward reward = getReward();
        if (reward == null) return;
        
        HolderLookup.Provider registries = getRegistries();
        
        List<String> items = reward.getItems();
        // At most 27 entries are shown. An entry that parses to an empty stack leaves filler in
        // its slot, yet a click on that slot still removes that entry by index.
        for (int i = 0; i < Math.min(items.size(), 27); i++) {
            String entry = items.get(i);
            // Parses with the server registries when getRegistries finds them, and with the
            // single-argument overload otherwise.
            ItemStack stack = registries != null
                ? ItemStackHelper.parseItemEntry(entry, registries)
                : ItemStackHelper.parseItemEntry(entry);
            if (!stack.isEmpty()) {
                // Entries beginning with "{" are labelled as SNBT instead of printing their raw
                // text. Any other entry is printed as stored.
                String label = entry.startsWith("{") ? "§7SNBT item" : "§7Entry: §f" + entry;
                // Lore is added to a copy, so the parsed stack itself is left as returned.
                ItemStack display = stack.copy();
                GuiHelper.lored(display, label, "", "§cClick to remove.");
                container.setItem(i, display);
            }
        }
        
        container.setItem(SLOT_BACK, GuiHelper.backButton());
        container.setItem(SLOT_ADD, GuiHelper.make(Items.ANVIL, "§aAdd Item",
            "§7Hold an item in your main hand and click.",
            "§7Les enchantements et attributs sont conservés.",
            "", "§eClick to add."));
        container.setItem(SLOT_CLEAR, GuiHelper.make(Items.BARRIER, "§cClear All Items",
            "", "§cClick to remove all items."));
    }
    
    @Nullable
    private HolderLookup.Provider getRegistries() {
        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null ? server.registryAccess() : null;
    }
    
    public static void open(@NotNull ServerPlayer player, @NotNull String crateId, @NotNull String rewardId) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new RewardItemsScreen(id, inv, crateId, rewardId),
            Component.literal("§8» §6Items: §f" + rewardId)));
    }
    
    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        Reward reward = getReward();
        if (reward == null || crate == null || cm == null) return;
        
        if (slotId == SLOT_BACK) {
            RewardEditorScreen.open(sp, crateId, rewardId);
        } else if (slotId == SLOT_ADD) {
            ItemStack held = sp.getMainHandItem();
            if (held.isEmpty()) {
                sp.sendSystemMessage(Component.literal("§c[Editor] Hold an item in your main hand."));
                return;
            }
            // Serializes a copy using the player's registry access. The held stack is not passed
            // on, and the shown code leaves it in the player's hand.
            String entry = ItemStackHelper.serializeItemStack(held.copy(), sp.registryAccess());
            List<String> items = new ArrayList<>(reward.getItems());
            items.add(entry);
            reward.setItems(items);
            cm.saveCrate(crate);
            open(sp, crateId, rewardId);
        } else if (slotId == SLOT_CLEAR) {
            reward.setItems(new ArrayList<>());
            cm.saveCrate(crate);
            open(sp, crateId, rewardId);
        } else if (slotId >= 0 && slotId < 27) {
            List<String> items = new ArrayList<>(reward.getItems());
            if (slotId < items.size()) {
                items.remove(slotId);
                reward.setItems(items);
                cm.saveCrate(crate);
                open(sp, crateId, rewardId);
            }
        }
    }
    
    private Reward getReward() {
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        return crate != null ? crate.getReward(rewardId) : null;
    }
    
    /**
     * Always true, so the menu never closes itself because of distance.
     */
    @Override
    public boolean stillValid(@NotNull Player p) { return true; }
    
    @Override
    @NotNull
    public ItemStack quickMoveStack(@NotNull Player p, int i) { return ItemStack.EMPTY; }
    
    /**
     * Refuses placing and taking. Together with the overridden clicked, no item can be pulled out
     * of the displayed stacks.
     */
    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override
        public boolean mayPlace(@NotNull ItemStack s) { return false; }
        @Override
        public boolean mayPickup(@NotNull Player p) { return false; }
    }
}
