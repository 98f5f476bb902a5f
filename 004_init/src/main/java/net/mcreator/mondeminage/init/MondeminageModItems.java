/*
 * Holds the deferred item register for the mondeminage namespace and queues one item built by
 * MondeminageItem.
 */
package net.mcreator.mondeminage.init;

import net.mcreator.mondeminage.item.MondeminageItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MondeminageModItems {
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("mondeminage");
	/**
	 * The item id repeats the namespace, so the full registry name is mondeminage:mondeminage.
	 */
	public static final DeferredItem<Item> MONDEMINAGE = REGISTRY.register("mondeminage", MondeminageItem::new);
}
