// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import java.util.HashMap;
import java.util.Map;

/** The screen registered for each menu type; the server's menu opening and closing reach the client through here. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * Stand-in: the server opened a menu for the player. If the client plays as that player and a screen is registered
     * for the menu's type, the client's copy of the menu is built by its type from the extra data and its screen opens.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void opened(ServerPlayer player, AbstractContainerMenu serverMenu, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.getInstance();
        ScreenConstructor constructor = SCREENS.get(serverMenu.getType());
        if (constructor == null || minecraft.player == null || minecraft.player.serverPlayer != player) return;
        Inventory inventory = player.getInventory();
        AbstractContainerMenu menu = serverMenu.getType().create(serverMenu.containerId, inventory, extraData);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, inventory, title));
    }

    /** Stand-in: the server closed the player's menu; the client's screen for it closes. */
    public static void closed(ServerPlayer player, AbstractContainerMenu serverMenu) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.serverPlayer == player && minecraft.screen instanceof AbstractContainerScreen<?> screen
                && screen.getMenu().containerId == serverMenu.containerId) {
            minecraft.player.containerMenu = null;
            minecraft.setScreen(null);
        }
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
