/*
 * Shows a 3×9 chest menu for editing one reward's player cap, global cap and cooldown, and writes
 * each change straight back through the crate manager. The constructor fills the container with
 * build() before adding the locked slots. Each click on one of the three editing buttons changes
 * the reward's RewardLimit, saves the whole crate, rebuilds the icons and sends them to the
 * client. The reward is looked up by crate and reward id on every pass, so once either id stops
 * resolving the screen shows only filler and ignores clicks.
 */
package net.ixvatia.editor;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.reward.Reward;
import net.ixvatia.reward.RewardLimit;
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

/**
 * Adjust per-player max, global max, and cooldown for a reward.
 *
 * Layout (3×9):
 *   [9 ] = Back
 *   [11] = Player max  (-1 = unlimited) | L+1 R-1  SHIFT±10  DROP=unlimited
 *   [13] = Global max  (-1 = unlimited) | same controls
 *   [15] = Cooldown sec (0 = none)      | L+60  R-60  SHIFT±600  DROP=clear
 */
class RewardLimitsScreen extends AbstractContainerMenu {

    /**
     * Only the ids are kept; the reward is looked up again on each build and click through
     * getReward(), so edits always act on the current stored reward.
     */
    private final String crateId;
    private final String rewardId;
    private final SimpleContainer container;

    RewardLimitsScreen(int id, Inventory inv, String crateId, String rewardId) {
        super(MenuType.GENERIC_9x3, id);
        this.crateId   = crateId;
        this.rewardId  = rewardId;
        this.container = new SimpleContainer(27);
        build();
        // Slots sit on a 9-column grid 18 pixels apart; for example, index 13 lands at column 4,
        // row 1, giving x 80 and y 36.
        for (int i = 0; i < 27; i++)
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
    }

    private void build() {
        // Every slot gets filler first, so if the reward lookup fails the menu shows only filler
        // and has no Back button.
        for (int i = 0; i < 27; i++) container.setItem(i, GuiHelper.filler());
        Reward reward = getReward();
        if (reward == null) return;
        RewardLimit lim = reward.getLimit();

        container.setItem(9, GuiHelper.backButton());

        String playerMax = lim.hasPlayerLimit() ? String.valueOf(lim.getPlayerMax()) : "unlimited";
        container.setItem(11, GuiHelper.make(Items.PLAYER_HEAD,
                "§ePlayer Max",
                "§7Max times one player can win: §f" + playerMax,
                "",
                "§eLeft §7+1 | §eRight §7-1 | §eShift §7±10",
                "§eDrop §7to set to unlimited (-1)"));

        String globalMax = lim.hasGlobalLimit() ? String.valueOf(lim.getGlobalMax()) : "unlimited";
        container.setItem(13, GuiHelper.make(Items.ENDER_PEARL,
                "§eGlobal Max",
                "§7Max total wins across all players: §f" + globalMax,
                "",
                "§eLeft §7+1 | §eRight §7-1 | §eShift §7±10",
                "§eDrop §7to set to unlimited (-1)"));

        String cd = lim.hasCooldown() ? lim.getCooldownSec() + "s" : "none";
        container.setItem(15, GuiHelper.make(Items.CLOCK,
                "§eCooldown (seconds)",
                "§7Per-player cooldown: §f" + cd,
                "",
                "§eLeft §7+60s | §eRight §7-60s | §eShift §7±600s",
                "§eDrop §7to clear cooldown"));
    }

    static void open(ServerPlayer player, String crateId, String rewardId) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new RewardLimitsScreen(id, inv, crateId, rewardId),
                Component.literal("§8» §6Limits: §f" + rewardId)));
    }

    /**
     * The base clicked is never called, so no item ever moves and each click is read only as a
     * press on slot 9, 11, 13 or 15.
     */
    @Override
    public void clicked(int slot, int btn, ClickType type, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        Crate crate = cm != null ? cm.getCrate(crateId) : null;
        Reward reward = getReward();
        if (reward == null || crate == null || cm == null) return;

        // Back returns before the limit is touched, so going back never alters the reward.
        if (slot == 9) { RewardEditorScreen.open(sp, crateId, rewardId); return; }

        // Replacing the UNLIMITED constant with a fresh RewardLimit(-1, -1, 0) makes the setters
        // below change this reward's own limit object and not the shared constant.
        if (reward.getLimit() == RewardLimit.UNLIMITED) reward.setLimit(new RewardLimit(-1, -1, 0));
        RewardLimit lim = reward.getLimit();
        // A shift-click arrives as QUICK_MOVE and the drop key as THROW; btn 1 marks the right
        // button, which makes each delta negative.
        boolean shift = type == ClickType.QUICK_MOVE;
        boolean drop  = type == ClickType.THROW;

        if (slot == 11) {
            if (drop) {
                lim.setPlayerMax(-1);
            } else {
                int delta = (shift ? 10 : 1) * (btn == 1 ? -1 : 1);
                // A negative (unlimited) value starts over from the delta instead of adding to -1,
                // and the result is floored at -1. From unlimited, a left click gives 1 and
                // shift-left gives 10; from 5, shift-right gives -5, which is clamped to -1,
                // unlimited again.
                lim.setPlayerMax(Math.max(-1, lim.getPlayerMax() < 0 ? delta : lim.getPlayerMax() + delta));
            }
            cm.saveCrate(crate);
            build();
        } else if (slot == 13) {
            if (drop) {
                lim.setGlobalMax(-1);
            } else {
                int delta = (shift ? 10 : 1) * (btn == 1 ? -1 : 1);
                lim.setGlobalMax(Math.max(-1, lim.getGlobalMax() < 0 ? delta : lim.getGlobalMax() + delta));
            }
            cm.saveCrate(crate);
            build();
        } else if (slot == 15) {
            if (drop) {
                lim.setCooldownSec(0L);
            } else {
                long delta = (shift ? 600L : 60L) * (btn == 1 ? -1 : 1);
                // The cooldown adds the delta directly and is floored at 0, so 30 seconds minus 60
                // becomes 0, meaning none, rather than a negative value.
                lim.setCooldownSec(Math.max(0L, lim.getCooldownSec() + delta));
            }
            cm.saveCrate(crate);
            build();
        }
        // Sends the rebuilt stacks to the client, but only while the player's open menu is still a
        // limits screen.
        if (player.containerMenu instanceof RewardLimitsScreen s) s.broadcastChanges();
    }

    private Reward getReward() {
        CrateManager cm = IxvaTia.getCrateManager();
        Crate c = cm != null ? cm.getCrate(crateId) : null;
        return c != null ? c.getReward(rewardId) : null;
    }

    /**
     * Always true, so the menu stays open wherever the player moves.
     */
    @Override
    public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * This slot refuses both placing and taking, so the display icons stay fixed.
     */
    static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return false; }
        @Override public boolean mayPickup(Player p)   { return false; }
    }
}
