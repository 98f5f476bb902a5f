/*
 * Registers the mod's block and item registries on the mod event bus when the loader builds the
 * entry point.
 */
package net.mcreator.mondeminage;

import net.mcreator.mondeminage.init.MondeminageModBlocks;
import net.mcreator.mondeminage.init.MondeminageModItems;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("mondeminage")
public class MondeminageMod {
	public MondeminageMod(IEventBus modEventBus) {
		MondeminageModBlocks.REGISTRY.register(modEventBus);
		MondeminageModItems.REGISTRY.register(modEventBus);
	}
}
