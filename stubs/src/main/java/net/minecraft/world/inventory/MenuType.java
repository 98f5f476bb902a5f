// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x1, id, inv, new net.minecraft.world.SimpleContainer(9), 1));
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x2, id, inv, new net.minecraft.world.SimpleContainer(18), 2));
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>((id, inv) -> ChestMenu.threeRows(id, inv));
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x4, id, inv, new net.minecraft.world.SimpleContainer(36), 4));
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x5, id, inv, new net.minecraft.world.SimpleContainer(45), 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>((id, inv) -> ChestMenu.sixRows(id, inv));

    private final MenuSupplier<T> constructor;

    /**
     * Unlike Minecraft, the constructor takes no feature flags, and the GENERIC types above are
     * plain fields that are not registered here.
     */
    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    /** With the extra data the server wrote: a menu type made from an IContainerFactory reads it. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(containerId, inventory, extraData) : create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
