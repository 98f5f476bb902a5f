/*
 * Lists a reward's console commands in a locked 54-slot chest menu and edits that list. Clicking a
 * command removes it, the anvil asks for a new one in chat, and the barrier empties the list. The
 * menu keeps only the crate and reward ids plus a display container. Both building and clicking
 * look the reward up again through the crate manager. Every change copies the list, writes it back
 * with setCommands, saves the whole crate and reopens a fresh screen, which rebuilds the display
 * from the saved state.
 */
package net.ixvatia.editor;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.reward.Reward;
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

class RewardCommandsScreen extends AbstractContainerMenu {
    private final String crateId;
    private final String rewardId;
    private final SimpleContainer container;
    
    /**
     * Fills the container before adding slots. Each slot maps index i to column i % 9 and row i /
     * 9, 18 pixels apart, so slot 10 lands at x 26, y 36.
     */
    RewardCommandsScreen(int id, Inventory inv, String crateId, String rewardId) {
        super(MenuType.GENERIC_9x6, id);
        this.crateId = crateId;
        this.rewardId = rewardId;
        this.container = new SimpleContainer(54);
        
        buildContent();
        for (int i = 0; i < 54; i++) {
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }
    
    /**
     * Starts with filler in all 54 slots so unused positions still show something. If the reward
     * can no longer be found, the screen stays all filler with no buttons.
     */
    private void buildContent() {
        for (int i = 0; i < 54; i++) {
            container.setItem(i, GuiHelper.filler());
        }
        
        Reward reward = getReward();
        if (reward == null) return;
        
        List<String> commands = reward.getCommands();
        // Only the first 44 commands get a slot, indices 0 to 43, which keeps the bottom row free
        // for buttons. With 50 commands, the last six are neither shown nor removable here.
        for (int i = 0; i < Math.min(commands.size(), 44); i++) {
            String cmd = commands.get(i);
            container.setItem(i, GuiHelper.make(Items.COMMAND_BLOCK,
                "§f" + cmd, "§cClick to remove."));
        }
        
        container.setItem(45, GuiHelper.backButton());
        container.setItem(49, GuiHelper.make(Items.ANVIL, "§aAdd Command",
            "§7Type command in chat (use %player%).", "§eClick to add."));
        container.setItem(53, GuiHelper.make(Items.BARRIER, "§cClear All Commands"));
    }
    
    static void open(ServerPlayer p, String crateId, String rewardId) {
        p.openMenu(new SimpleMenuProvider(
            (id, inv, pl) -> new RewardCommandsScreen(id, inv, crateId, rewardId),
            Component.literal("§8» §6Commands: §f" + rewardId)));
    }
    
    /**
     * Replaces the default click handling entirely, so no item ever moves. Clicks from a
     * non-server player, or when the crate or reward is gone, do nothing.
     */
    @Override
    public void clicked(int slot, int btn, ClickType type, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        Reward reward = getReward();
        if (reward == null || crate == null || cm == null) return;
        
        if (slot == 45) {
            RewardEditorScreen.open(sp, crateId, rewardId);
        } else if (slot == 53) {
            reward.setCommands(new ArrayList<>());
            cm.saveCrate(crate);
            open(sp, crateId, rewardId);
        } else if (slot == 49) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal(
                "§e[Editor] Type the command (without /, use %player%):"));
            // The callback runs later, once chat input arrives, and looks the crate and reward up
            // again by id instead of reusing the objects from this click. If either is gone by
            // then, the input is dropped.
            EditorManager.awaitInput(sp, input -> {
                Crate c = cm.getCrate(crateId);
                Reward rw = c != null ? c.getReward(rewardId) : null;
                if (rw == null || c == null) return;
                List<String> cmds = new ArrayList<>(rw.getCommands());
                cmds.add(input);
                rw.setCommands(cmds);
                cm.saveCrate(c);
                open(sp, crateId, rewardId);
            });
        } else if (slot >= 0 && slot < 44) {
            List<String> cmds = new ArrayList<>(reward.getCommands());
            if (slot < cmds.size()) {
                cmds.remove(slot);
                reward.setCommands(cmds);
                cm.saveCrate(crate);
                open(sp, crateId, rewardId);
            }
        }
    }
    
    private Reward getReward() {
        CrateManager cm = IxvaTia.getCrateManager();
        Crate c = cm != null ? cm.getCrate(crateId) : null;
        return c != null ? c.getReward(rewardId) : null;
    }
    
    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
    
    static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p) { return false; }
    }
}
