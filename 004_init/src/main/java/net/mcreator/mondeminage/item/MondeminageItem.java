/*
 * A plain item with default properties and no overrides.
 */
package net.mcreator.mondeminage.item;

import net.minecraft.world.item.Item;

public class MondeminageItem extends Item {
	public MondeminageItem() {
		super(new Item.Properties());
	}
}
