// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.item.enchantment;

/** An enchantment; its id comes from the enchantment registry. */
public class Enchantment {
}
