/*
 * Declares the merchant entity type and its spawn egg through deferred registers. register
 * attaches both registers to the mod event bus and adds the listener that gives the merchant its
 * attributes. Without that listener the entity type would have no attribute set to spawn with.
 */
package com.belletra.civilisation.merchant;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Statique : déclare l'EntityType "civilisation:merchant" et son spawn egg,
 * et expose {@link #register(IEventBus)} pour les enregistrer sur le bus du mod.
 */
public final class MerchantRegistry {
    public static final String MOD_ID = "civilisation";

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(BuiltInRegistries.ITEM, MOD_ID);

    /**
     * The hitbox is 0.6 blocks wide and 1.95 blocks tall.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MerchantEntity>> MERCHANT =
            ENTITY_TYPES.register("merchant", () -> EntityType.Builder
                    .<MerchantEntity>of(MerchantEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(8)
                    .build("merchant"));

    /**
     * The supplier reads MERCHANT only when the item is actually built, not when this class loads.
     */
    public static final DeferredHolder<Item, SpawnEggItem> MERCHANT_SPAWN_EGG =
            ITEMS.register("merchant_spawn_egg", () -> new SpawnEggItem(
                    MERCHANT.get(),
                    0x8B2323,   // base color
                    0x2D1E1A,   // spot color
                    new Item.Properties()));

    /**
     * Must be called with the mod's own event bus, or neither register fills and MERCHANT.get()
     * has nothing to return.
     */
    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(MerchantRegistry::onAttributeCreate);
    }

    public static void onAttributeCreate(EntityAttributeCreationEvent event) {
        event.put(MERCHANT.get(), MerchantEntity.createAttributes().build());
    }

    private MerchantRegistry() {}
}
