/*
 * Keeps one saved home per player UUID, holding the dimension, exact position and facing. The data
 * lives in the overworld's data storage, so every dimension shares one instance. setHome records
 * where the player stands and marks the data dirty, and deleteHome and getHome look a home up by
 * UUID. When the game saves, save writes each entry as a compound in a "homes" list, and load
 * rebuilds the map from that list.
 */
package com.belletra.civilisation.data;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class HomeSavedData extends SavedData {
    private static final String DATA_NAME = "civilisation_homes";

    /**
     * Keyed by player UUID, so a second setHome for the same player replaces the first, and each
     * player has at most one home.
     */
    private final Map<UUID, HomeEntry> homes = Maps.newHashMap();

    public static HomeSavedData get(ServerLevel level) {
        // The factory makes an empty instance when nothing is stored yet, and calls load when a
        // saved tag exists under DATA_NAME.
        Factory<HomeSavedData> factory = new Factory<>(HomeSavedData::new, HomeSavedData::load, DataFixTypes.LEVEL);
        // This always resolves on the overworld, whatever level is passed, so homes set from any
        // dimension go to the same stored data.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(factory, DATA_NAME);
    }

    public static HomeSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        HomeSavedData data = new HomeSavedData();
        // A missing "homes" key gives an empty list, and so no homes.
        ListTag homesTag = tag.getList("homes", Tag.TAG_COMPOUND);
        for (int i = 0; i < homesTag.size(); i++) {
            CompoundTag entry = homesTag.getCompound(i);
            UUID uuid = entry.getUUID("uuid");
            // The dimension is stored as its id string and turned back into a dimension key here.
            ResourceLocation dimensionId = ResourceLocation.parse(entry.getString("dimension"));
            HomeEntry home = new HomeEntry(
                    ResourceKey.create(Registries.DIMENSION, dimensionId),
                    entry.getDouble("x"),
                    entry.getDouble("y"),
                    entry.getDouble("z"),
                    entry.getFloat("yaw"),
                    entry.getFloat("pitch")
            );
            data.homes.put(uuid, home);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag homesTag = new ListTag();
        // HashMap iteration order is unspecified, so list order can differ between saves; load
        // does not depend on it.
        for (Map.Entry<UUID, HomeEntry> entry : homes.entrySet()) {
            CompoundTag homeTag = new CompoundTag();
            homeTag.putUUID("uuid", entry.getKey());
            homeTag.putString("dimension", entry.getValue().dimension.location().toString());
            homeTag.putDouble("x", entry.getValue().x);
            homeTag.putDouble("y", entry.getValue().y);
            homeTag.putDouble("z", entry.getValue().z);
            homeTag.putFloat("yaw", entry.getValue().yaw);
            homeTag.putFloat("pitch", entry.getValue().pitch);
            homesTag.add(homeTag);
        }
        tag.put("homes", homesTag);
        return tag;
    }

    public void setHome(ServerPlayer player) {
        // Yaw comes from getYRot and pitch from getXRot, matching how save and load name them.
        homes.put(player.getUUID(), new HomeEntry(
                player.serverLevel().dimension(),
                player.getX(),
                player.getY(),
                player.getZ(),
                player.getYRot(),
                player.getXRot()
        ));
        // Without setDirty the storage would not write this change at the next save, and it would
        // be lost on restart.
        setDirty();
    }

    public boolean deleteHome(UUID uuid) {
        // Removing an absent UUID returns null, so the result is false and nothing is marked
        // dirty.
        HomeEntry removed = homes.remove(uuid);
        if (removed != null) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns null when the player has no home.
     */
    public HomeEntry getHome(UUID uuid) {
        return homes.get(uuid);
    }

    public record HomeEntry(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
    }
}
