// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, THROW, QUICK_CRAFT
}
