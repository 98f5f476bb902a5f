package com.belletra.civilisation.soldier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Per-owner storage for soldiers that are NOT currently deployed. Persisted on the overworld
 * SavedData so it survives world reloads (and is shared between dimensions).
 *
 * reserve : Map<OwnerUUID, List<SoldierStats>>
 */
public class SoldierStorageData extends SavedData {

    public static final String KEY = "civilisation_soldier_storage";

    private final Map<UUID, List<SoldierStats>> reserve = new HashMap<>();

    public SoldierStorageData() {}

    public List<SoldierStats> reserveOf(UUID owner) {
        // Returns the live list and stores an empty one for unknown owners without marking dirty.
        // Callers that mutate it directly must call setDirty themselves.
        return reserve.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    public void addToReserve(UUID owner, SoldierStats stats) {
        reserveOf(owner).add(stats);
        setDirty();
    }

    /** Pops soldier at {@code index} from the owner reserve. Returns the stats, or null if invalid. */
    public SoldierStats removeFromReserve(UUID owner, int index) {
        List<SoldierStats> list = reserveOf(owner);
        // An out-of-range index changes nothing and leaves the data unmarked.
        if (index < 0 || index >= list.size()) return null;
        SoldierStats removed = list.remove(index);
        setDirty();
        return removed;
    }

    /* ---------------- NBT save/load ---------------- */

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        for (Map.Entry<UUID, List<SoldierStats>> entry : reserve.entrySet()) {
            ListTag list = new ListTag();
            for (SoldierStats s : entry.getValue()) list.add(s.toNbt());
            // Keyed by the owner UUID string. Owners with empty lists are still written.
            root.put(entry.getKey().toString(), list);
        }
        tag.put("Reserve", root);
        return tag;
    }

    public static SoldierStorageData load(CompoundTag tag, HolderLookup.Provider registries) {
        SoldierStorageData data = new SoldierStorageData();
        CompoundTag root = tag.getCompound("Reserve");
        for (String key : root.getAllKeys()) {
            // A key that is not a UUID throws here, and that owner is skipped. The rest still
            // load.
            try {
                UUID owner = UUID.fromString(key);
                List<SoldierStats> list = data.reserveOf(owner);
                // Entries of any type other than compound read as an empty list.
                ListTag arr = root.getList(key, Tag.TAG_COMPOUND);
                for (int i = 0; i < arr.size(); i++) {
                    list.add(SoldierStats.fromNbt(arr.getCompound(i)));
                }
            } catch (Exception ignored) {}
        }
        return data;
    }

    /** Convenience accessor — caches the data on the overworld SavedDataStorage. */
    public static SoldierStorageData get(MinecraftServer server) {
        // Always uses the overworld's storage, so every dimension shares one instance.
        DimensionDataStorage ds = server.overworld().getDataStorage();
        return ds.computeIfAbsent(
                new Factory<>(SoldierStorageData::new, SoldierStorageData::load),
                KEY);
    }
}
