package com.weldemex.gui;

import com.weldemex.config.WeldeMexConfig;
import com.weldemex.util.SpawnerHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Menu coffre de 6 lignes : un spawner par mob autorisé.
 * Un clic donne une copie du spawner ; le stack du GUI reste en place.
 */
public class SpawnerGuiMenu extends ChestMenu {

    private final SimpleContainer guiContainer;

    public SpawnerGuiMenu(int containerId, Inventory playerInventory, Player player) {
        this(containerId, playerInventory, new SimpleContainer(54));
    }

    private SpawnerGuiMenu(int containerId, Inventory playerInventory, SimpleContainer container) {
        super(MenuType.GENERIC_9x6, containerId, playerInventory, container, 6);
        this.guiContainer = container;

        // Au-delà de 54 mobs autorisés, les suivants n'ont pas de place dans le coffre.
        int slot = 0;
        for (String mob : WeldeMexConfig.getAllowedMobs()) {
            if (slot >= 54) break;
            ItemStack spawner = SpawnerHelper.createSpawnerItem(mob).orElse(ItemStack.EMPTY);
            if (!spawner.isEmpty()) {
                container.setItem(slot++, spawner);
            }
        }
    }

    public SimpleContainer getGuiContainer() {
        return guiContainer;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Les slots du coffre ne se prennent jamais : le clic passe au packet handler.
        if (slotId >= 0 && slotId < 54) {
            if (player instanceof ServerPlayer serverPlayer) {
                SpawnerGuiPacketHandler.onSlotClicked(serverPlayer, slotId, this);
            }
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
