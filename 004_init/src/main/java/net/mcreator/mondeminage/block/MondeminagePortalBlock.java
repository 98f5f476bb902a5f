/*
 * A plain block with default properties that overrides nothing in Block.
 */
package net.mcreator.mondeminage.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class MondeminagePortalBlock extends Block {
	public MondeminagePortalBlock() {
		super(BlockBehaviour.Properties.of());
	}
}
