// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks that the mods, their data and their tests name. */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block BEDROCK = register("bedrock");
    public static final Block OBSIDIAN = register("obsidian");
    public static final Block CHEST = register("chest");
    public static final Block BARREL = register("barrel");
    public static final Block SPAWNER = register("spawner");
    public static final Block BEACON = register("beacon");
    public static final Block TNT = register("tnt");
    public static final Block FURNACE = register("furnace");
    public static final Block LADDER = register("ladder");
    public static final Block IRON_BARS = register("iron_bars");
    public static final Block COBWEB = register("cobweb");
    public static final Block DIAMOND_BLOCK = register("diamond_block");
    public static final Block GOLD_BLOCK = register("gold_block");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block NETHERITE_BLOCK = register("netherite_block");
    public static final Block LIGHTNING_ROD = register("lightning_rod");
    public static final Block TARGET = register("target");
    public static final Block BELL = register("bell");
    public static final Block ANVIL = register("anvil");
    public static final Block LEVER = register("lever");
    public static final Block STONE_BUTTON = register("stone_button");
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin");
    public static final Block COAL_ORE = register("coal_ore");
    public static final Block COPPER_ORE = register("copper_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block LAPIS_ORE = register("lapis_ore");
    public static final Block REDSTONE_ORE = register("redstone_ore");
    public static final Block ANCIENT_DEBRIS = register("ancient_debris");
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore");
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore");
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore");
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore");
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore");
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore");
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore");
    public static final Block WHITE_WOOL = register("white_wool");

    /**
     * Every block here is a plain Block with default properties, unlike Minecraft, where many are
     * their own subclasses (AirBlock, ChestBlock and others) with their own hardness and
     * behaviour.
     */
    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, name, new Block(BlockBehaviour.Properties.of()));
    }
}
