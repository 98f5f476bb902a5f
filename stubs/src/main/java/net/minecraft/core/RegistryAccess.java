// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() { };

    /** The stand-in's registries are the static ones of BuiltInRegistries. */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return (Registry<E>) net.minecraft.core.registries.BuiltInRegistries.byKey(key);
    }

    interface Frozen extends RegistryAccess {
    }
}
