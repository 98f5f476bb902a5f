/*
 * Shows one reward's settings as buttons in a locked 54-slot chest menu and routes each click to
 * an edit. An edit is either a direct toggle or adjustment, a chat prompt, or a sub-screen for
 * items, commands or limits. The menu stores only the crate and reward ids; buildContent and
 * clicked each fetch the current Reward through the crate manager. If the crate or reward is
 * missing, any click sends the player back to the rewards list. Each in-place edit saves the whole
 * crate and then reopens this screen so the labels show the saved values.
 */
package net.ixvatia.editor;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.reward.Reward;
import net.ixvatia.reward.RewardLimit;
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
import org.jetbrains.annotations.Nullable;

public class RewardEditorScreen extends AbstractContainerMenu {
    
    /**
     * Only ids are kept, and each build and click resolves the Reward fresh. Changes saved from
     * the items, commands or limits screens therefore show up when this editor is reopened.
     */
    private final String crateId;
    private final String rewardId;
    private final SimpleContainer container;
    
    /**
     * Container indices for each control. With nine columns, slot 9 is the left end of the second
     * row and slot 49 the middle of the bottom row.
     */
    private static final int SLOT_BACK = 9;
    private static final int SLOT_ICON = 11;
    private static final int SLOT_NAME = 13;
    private static final int SLOT_WEIGHT = 15;
    private static final int SLOT_RARITY = 17;
    private static final int SLOT_ITEMS = 20;
    private static final int SLOT_COMMANDS = 22;
    private static final int SLOT_BROADCAST = 24;
    private static final int SLOT_LIMITS = 31;
    private static final int SLOT_DELETE = 49;
    
    public RewardEditorScreen(int id, Inventory inv, @NotNull String crateId, @NotNull String rewardId) {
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
     * When the reward is missing, this returns after the filler pass and leaves no back button. A
     * click then falls through to the redirect in clicked.
     */
    private void buildContent() {
        for (int i = 0; i < 54; i++) {
            container.setItem(i, GuiHelper.filler());
        }
        
        Reward reward = getReward();
        if (reward == null) return;
        
        container.setItem(SLOT_BACK, GuiHelper.backButton());
        
        // The icon is the reward's own preview item with one extra lore line appended, so it looks
        // like what the crate will show.
        ItemStack icon = reward.createPreviewItem();
        GuiHelper.lored(icon, "§7Click to change with item in hand.");
        container.setItem(SLOT_ICON, icon);
        
        container.setItem(SLOT_NAME, GuiHelper.make(Items.NAME_TAG, "§eDisplay Name",
            "§7Current: §f" + reward.getDisplayName(), "", "§eClick to change."));
        
        container.setItem(SLOT_WEIGHT, GuiHelper.make(Items.COMPARATOR, "§eWeight",
            "§7Current: §f" + reward.getWeight(),
            "§7Higher weight = more likely to be rolled.",
            "",
            "§eLeft-click §7to increase (+1)",
            "§eRight-click §7to decrease (-1)",
            "§eShift+click §7for ±10"));
        
        container.setItem(SLOT_RARITY, GuiHelper.make(Items.NETHER_STAR, "§dRarity",
            "§7Current: §f" + reward.getRarity(), "", "§eClick to change."));
        
        container.setItem(SLOT_ITEMS, GuiHelper.make(Items.CHEST, 
            "§aItems §7(" + reward.getItems().size() + ")",
            "§7Items given when this reward is rolled.", "", "§eClick to manage."));
        
        container.setItem(SLOT_COMMANDS, GuiHelper.make(Items.COMMAND_BLOCK,
            "§aCommands §7(" + reward.getCommands().size() + ")",
            "§7Commands run when this reward is rolled.", "§7Use %player% for the player's name.", "", "§eClick to manage."));
        
        String broadcastStatus = reward.isBroadcast() ? "§aEnabled" : "§cDisabled";
        container.setItem(SLOT_BROADCAST, GuiHelper.make(Items.BELL, "§eBroadcast",
            "§7Current: " + broadcastStatus, "§7Announce when this reward is won.", "", "§eClick to toggle."));
        
        // Each limit shows "unlimited" or "none" when unset. A 30 second cooldown reads "30s".
        RewardLimit lim = reward.getLimit();
        container.setItem(SLOT_LIMITS, GuiHelper.make(Items.CLOCK, "§6Reward Limits",
            "§7Player max: §f" + (lim.hasPlayerLimit() ? lim.getPlayerMax() : "unlimited"),
            "§7Global max: §f" + (lim.hasGlobalLimit() ? lim.getGlobalMax() : "unlimited"),
            "§7Cooldown: §f" + (lim.hasCooldown() ? lim.getCooldownSec() + "s" : "none"),
            "", "§eClick to configure."));
        
        container.setItem(SLOT_DELETE, GuiHelper.make(Items.BARRIER, "§cDelete Reward", "", "§cClick to delete."));
    }
    
    public static void open(@NotNull ServerPlayer player, @NotNull String crateId, @NotNull String rewardId) {
        player.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new RewardEditorScreen(id, inv, crateId, rewardId),
            Component.literal("§8» §6Reward: §f" + rewardId)));
    }
    
    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Reward reward = getReward();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        // A missing manager, crate or reward sends the player to the rewards list rather than
        // leaving a dead screen.
        if (reward == null || crate == null || cm == null) {
            RewardsListScreen.open(sp, crateId);
            return;
        }
        
        if (slotId == SLOT_BACK) {
            RewardsListScreen.open(sp, crateId);
        } else if (slotId == SLOT_ICON) {
            ItemStack held = sp.getMainHandItem();
            if (!held.isEmpty()) {
                // Stores the held item's registry id as a string, e.g. minecraft:diamond_sword.
                // Only the item type is kept, not its count or other data.
                reward.setPreviewMaterial(BuiltInRegistries.ITEM.getKey(held.getItem()).toString());
                cm.saveCrate(crate);
                open(sp, crateId, rewardId);
            } else {
                sp.sendSystemMessage(Component.literal("§c[Editor] Hold an item in your main hand."));
            }
        } else if (slotId == SLOT_NAME) {
            // Closing first lets the player type in chat. The callback writes into the Reward and
            // Crate fetched for this click, saves, and reopens the editor.
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type the new display name (use & for colors):"));
            EditorManager.awaitInput(sp, input -> {
                reward.setDisplayName(input);
                cm.saveCrate(crate);
                sp.sendSystemMessage(Component.literal("§a[Editor] Name updated!"));
                open(sp, crateId, rewardId);
            });
        } else if (slotId == SLOT_WEIGHT) {
            // Shift-click arrives as QUICK_MOVE and button 1 is the right mouse button, so shift
            // plus right-click gives -10. The result is clamped to at least 0.1: a weight of 5
            // becomes max(0.1, -5) = 0.1, and a plain left-click then gives 1.1.
            boolean shift = type == ClickType.QUICK_MOVE;
            int delta = shift ? 10 : 1;
            if (button == 1) delta = -delta;
            reward.setWeight(Math.max(0.1, reward.getWeight() + delta));
            cm.saveCrate(crate);
            open(sp, crateId, rewardId);
        } else if (slotId == SLOT_RARITY) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type the rarity ID (common/uncommon/rare/epic or custom):"));
            EditorManager.awaitInput(sp, input -> {
                // Stored lower-cased, so typing Rare and rare yield the same id.
                reward.setRarity(input.toLowerCase());
                cm.saveCrate(crate);
                sp.sendSystemMessage(Component.literal("§a[Editor] Rarity updated!"));
                open(sp, crateId, rewardId);
            });
        } else if (slotId == SLOT_ITEMS) {
            RewardItemsScreen.open(sp, crateId, rewardId);
        } else if (slotId == SLOT_COMMANDS) {
            RewardCommandsScreen.open(sp, crateId, rewardId);
        } else if (slotId == SLOT_BROADCAST) {
            reward.setBroadcast(!reward.isBroadcast());
            cm.saveCrate(crate);
            open(sp, crateId, rewardId);
        } else if (slotId == SLOT_LIMITS) {
            RewardLimitsScreen.open(sp, crateId, rewardId);
        } else if (slotId == SLOT_DELETE) {
            // Nothing is removed until the confirm callback runs. Cancelling reopens this editor
            // unchanged.
            ConfirmScreen.open(sp, "§cDelete reward '§f" + rewardId + "§c'?", () -> {
                crate.removeReward(rewardId);
                cm.saveCrate(crate);
                sp.sendSystemMessage(Component.literal("§a[Editor] Reward deleted."));
                RewardsListScreen.open(sp, crateId);
            }, () -> open(sp, crateId, rewardId));
        }
    }
    
    @Nullable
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
     * Refuses placing and taking. Together with the overridden clicked, no item can move into or
     * out of the display container.
     */
    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override
        public boolean mayPlace(@NotNull ItemStack s) { return false; }
        @Override
        public boolean mayPickup(@NotNull Player p) { return false; }
    }
}
