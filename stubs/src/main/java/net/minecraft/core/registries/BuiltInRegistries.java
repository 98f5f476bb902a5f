// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU, null);
    /** Data-driven in the game, fixed here: the vanilla enchantments the mods name. */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Registries.ENCHANTMENT, null);

    static {
        for (String id : new String[]{"sharpness", "efficiency", "fortune", "unbreaking", "fire_aspect", "looting", "mending"}) {
            Registry.register(ENCHANTMENT, "minecraft:" + id, new Enchantment());
        }
        // The vanilla blocks and items are registered as soon as the registries exist, as in the game.
        try {
            Class.forName(net.minecraft.world.level.block.Blocks.class.getName());
            Class.forName(net.minecraft.world.item.Items.class.getName());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Lists of the registries by key, for DeferredRegister. */
    public static Registry<?> byKey(net.minecraft.resources.ResourceKey<?> key) {
        if (key.equals(Registries.ITEM)) return ITEM;
        if (key.equals(Registries.BLOCK)) return BLOCK;
        if (key.equals(Registries.ENTITY_TYPE)) return ENTITY_TYPE;
        if (key.equals(Registries.MENU)) return MENU;
        if (key.equals(Registries.ENCHANTMENT)) return ENCHANTMENT;
        throw new IllegalArgumentException("No registry " + key);
    }
}
