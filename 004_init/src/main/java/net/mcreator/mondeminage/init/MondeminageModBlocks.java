/*
 * Holds the deferred block register for the mondeminage namespace and queues its one portal block
 * entry.
 */
package net.mcreator.mondeminage.init;

import net.mcreator.mondeminage.block.MondeminagePortalBlock;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public class MondeminageModBlocks {
	public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("mondeminage");
	/**
	 * The constructor reference defers building the block until registration runs, and the holder
	 * gives the instance only after that.
	 */
	public static final DeferredBlock<Block> MONDEMINAGE_PORTAL = REGISTRY.register("mondeminage_portal", MondeminagePortalBlock::new);
}
