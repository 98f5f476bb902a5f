// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;

/** The vanilla items that the mods, their data and their tests name. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item ANVIL = register("anvil");
    public static final Item ARROW = register("arrow");
    public static final Item BARREL = register("barrel");
    public static final Item BARRIER = register("barrier");
    public static final Item BEACON = register("beacon");
    public static final Item BELL = register("bell");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BLUE_WOOL = register("blue_wool");
    public static final Item BOOK = register("book");
    public static final Item CHAIN = register("chain");
    public static final Item CHEST = register("chest");
    public static final Item CLAY_BALL = register("clay_ball");
    public static final Item CLOCK = register("clock");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item COMPARATOR = register("comparator");
    public static final Item CYAN_WOOL = register("cyan_wool");
    public static final Item DIAMOND = register("diamond");
    /**
     * Stacks to 64 here, but enchanted books stack to 1 in Minecraft.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book");
    public static final Item ENDER_EYE = register("ender_eye");
    /**
     * Stacks to 64 in this stub, whereas ender pearls stack to 16 in Minecraft.
     */
    public static final Item ENDER_PEARL = register("ender_pearl");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item FIREWORK_ROCKET = register("firework_rocket");
    public static final Item FURNACE = register("furnace");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GRASS_BLOCK = register("grass_block");
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane");
    public static final Item GRAY_WOOL = register("gray_wool");
    public static final Item GREEN_DYE = register("green_dye");
    public static final Item GREEN_WOOL = register("green_wool");
    public static final Item IRON_INGOT = register("iron_ingot");
    /**
     * A plain item stacking to 64 with no durability, whereas Minecraft's pickaxe stacks to 1 and
     * takes damage.
     */
    public static final Item IRON_PICKAXE = register("iron_pickaxe");
    public static final Item LEATHER = register("leather");
    public static final Item LEVER = register("lever");
    public static final Item LIGHTNING_ROD = register("lightning_rod");
    public static final Item LIME_STAINED_GLASS_PANE = register("lime_stained_glass_pane");
    public static final Item MAP = register("map");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item ORANGE_WOOL = register("orange_wool");
    public static final Item PAPER = register("paper");
    public static final Item PINK_WOOL = register("pink_wool");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item PRISMARINE_SHARD = register("prismarine_shard");
    public static final Item PURPLE_WOOL = register("purple_wool");
    public static final Item RECOVERY_COMPASS = register("recovery_compass");
    public static final Item RED_DYE = register("red_dye");
    public static final Item RED_STAINED_GLASS_PANE = register("red_stained_glass_pane");
    public static final Item RED_WOOL = register("red_wool");
    public static final Item REPEATER = register("repeater");
    /**
     * Stacks to 64 here, but a shield stacks to 1 in Minecraft.
     */
    public static final Item SHIELD = register("shield");
    public static final Item SKELETON_SKULL = register("skeleton_skull");
    public static final Item SPAWNER = register("spawner");
    public static final Item STONE_BUTTON = register("stone_button");
    public static final Item SUNFLOWER = register("sunflower");
    public static final Item TARGET = register("target");
    /**
     * Stacks to 64 here, but a totem stacks to 1 in Minecraft.
     */
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying");
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook");
    public static final Item WHITE_WOOL = register("white_wool");
    /**
     * Stacks to 64 here, but a book and quill stacks to 1 in Minecraft.
     */
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item YELLOW_STAINED_GLASS_PANE = register("yellow_stained_glass_pane");
    public static final Item YELLOW_WOOL = register("yellow_wool");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item OBSIDIAN = register("obsidian");
    public static final Item TNT = register("tnt");
    public static final Item LADDER = register("ladder");
    public static final Item IRON_BARS = register("iron_bars");
    public static final Item COBWEB = register("cobweb");
    public static final Item DIAMOND_BLOCK = register("diamond_block");
    public static final Item GOLD_BLOCK = register("gold_block");
    public static final Item IRON_BLOCK = register("iron_block");
    public static final Item NETHERITE_BLOCK = register("netherite_block");
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin");
    public static final Item COAL_ORE = register("coal_ore");
    public static final Item IRON_ORE = register("iron_ore");
    public static final Item GOLD_ORE = register("gold_ore");
    public static final Item DIAMOND_ORE = register("diamond_ore");
    public static final Item COAL = register("coal");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item NETHERITE_INGOT = register("netherite_ingot");
    public static final Item EMERALD = register("emerald");
    public static final Item STRING = register("string");
    public static final Item SUGAR = register("sugar");
    public static final Item SPIDER_EYE = register("spider_eye");
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle");
    /**
     * A plain item stacking to 64 with no durability, unlike Minecraft's pickaxe, which stacks to
     * 1.
     */
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe");
    /**
     * Only the stack size of 1 is set; the durability and attack values that Minecraft gives
     * swords are absent.
     */
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(new Item.Properties().stacksTo(1)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().component(DataComponents.FOOD, new FoodProperties(5, 6.0F))));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 9.6F))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(EquipmentSlot.HEAD, new Item.Properties().stacksTo(1)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(EquipmentSlot.CHEST, new Item.Properties().stacksTo(1)));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(EquipmentSlot.LEGS, new Item.Properties().stacksTo(1)));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(EquipmentSlot.FEET, new Item.Properties().stacksTo(1)));

    /**
     * Each item made this way has the default stack size of 64 and no components, even where
     * Minecraft gives that item others.
     */
    private static Item register(String name) {
        return register(name, new Item(new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, name, item);
    }
}
