/*
 * Declares the mod's deferred registers for entity types, items and menu types, and fills them
 * with the soldier entity type, its spawn egg and four container menu types. Each holder only
 * wraps a supplier, so nothing is built until the registers run on the mod event bus. register
 * must be called with the mod bus during setup, so that the registers are attached and the
 * attribute listener is added before those events fire.
 */
package com.belletra.civilisation.soldier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry holder: registers {@link SoldierEntity} + its spawn egg + its container menus.
 */
public final class SoldierRegistry {

    public static final String MOD_ID = "civilisation";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MOD_ID);

    /**
     * The hitbox is 0.6 wide and 1.95 tall, and clients track the entity within 10 chunks;
     * CREATURE is the spawn category the type is counted under.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SoldierEntity>> SOLDIER =
            ENTITY_TYPES.register("soldier", () ->
                    EntityType.Builder.of(SoldierEntity::new, MobCategory.CREATURE)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .build("soldier"));

    /**
     * The supplier reads SOLDIER.get(), so the egg can only be built once the entity type holder
     * is bound; the two hex values are the egg's base and spot colours.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_SPAWN_EGG =
            ITEMS.register("soldier_spawn_egg", () ->
                    new SpawnEggItem(SOLDIER.get(), 0x4A5764, 0x8C5A2E, new Item.Properties()));

    /**
     * IMenuTypeExtension.create makes the client-side factory receive the extra buffer the server
     * writes when it opens the menu; the three menus below use the same pattern.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SoldierMenu>> SOLDIER_MENU =
            MENUS.register("soldier_menu", () ->
                    IMenuTypeExtension.create((id, inv, buf) -> new SoldierMenu(id, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<RecruitMenu>> RECRUIT_MENU =
            MENUS.register("recruit_menu", () ->
                    IMenuTypeExtension.create((id, inv, buf) -> new RecruitMenu(id, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<ReserveMenu>> RESERVE_MENU =
            MENUS.register("reserve_menu", () ->
                    IMenuTypeExtension.create((id, inv, buf) -> new ReserveMenu(id, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<ConfigMenu>> CONFIG_MENU =
            MENUS.register("config_menu", () ->
                    IMenuTypeExtension.create((id, inv, buf) -> new ConfigMenu(id, inv, buf)));

    /**
     * All three registers share this bus; a register that is never attached here leaves its
     * holders unbound, and get() on them fails.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(SoldierRegistry::onAttributeCreate);
    }

    /**
     * Living entity types need an attribute map registered through this event; without it the
     * soldier type cannot be spawned.
     */
    public static void onAttributeCreate(EntityAttributeCreationEvent event) {
        event.put(SOLDIER.get(), SoldierEntity.createAttributes().build());
    }

    private SoldierRegistry() {}
}
