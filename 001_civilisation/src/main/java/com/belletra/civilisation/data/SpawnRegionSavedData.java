/*
 * Holds one box region for the whole server, defined by two corner blocks, each tagged with the
 * dimension it was set in. The data is stored in the overworld's data storage. setPos1, setPos2
 * and clear change the corners and mark the data dirty. Once both corners are set, contains tests
 * whether a block lies in the box. save writes only the corners that are present, and load reads
 * back whichever exist, so a half-set region survives a restart.
 */
package com.belletra.civilisation.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpawnRegionSavedData extends SavedData {
    private static final String DATA_NAME = "civilisation_spawn_region";

    /**
     * Each corner is null until set, and either may be set without the other.
     */
    private RegionCorner pos1;
    private RegionCorner pos2;

    public static SpawnRegionSavedData get(ServerLevel level) {
        Factory<SpawnRegionSavedData> factory = new Factory<>(SpawnRegionSavedData::new, SpawnRegionSavedData::load, DataFixTypes.LEVEL);
        return level.getServer().overworld().getDataStorage().computeIfAbsent(factory, DATA_NAME);
    }

    public static SpawnRegionSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SpawnRegionSavedData data = new SpawnRegionSavedData();
        // Checking the key first keeps an absent corner null rather than reading an empty compound
        // as a corner at 0,0,0.
        if (tag.contains("pos1")) {
            data.pos1 = readCorner(tag.getCompound("pos1"));
        }
        if (tag.contains("pos2")) {
            data.pos2 = readCorner(tag.getCompound("pos2"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (pos1 != null) {
            tag.put("pos1", writeCorner(pos1));
        }
        if (pos2 != null) {
            tag.put("pos2", writeCorner(pos2));
        }
        return tag;
    }

    public void setPos1(ServerLevel level, BlockPos pos) {
        this.pos1 = new RegionCorner(level.dimension(), pos);
        setDirty();
    }

    public void setPos2(ServerLevel level, BlockPos pos) {
        this.pos2 = new RegionCorner(level.dimension(), pos);
        setDirty();
    }

    /**
     * Clearing both corners still marks the data dirty, so the removal is written and save then
     * writes no corner keys.
     */
    public void clear() {
        this.pos1 = null;
        this.pos2 = null;
        setDirty();
    }

    public boolean hasCompleteRegion() {
        return pos1 != null && pos2 != null;
    }

    /**
     * Returns false until both corners exist.
     */
    public boolean contains(ServerLevel level, BlockPos pos) {
        if (!hasCompleteRegion()) {
            return false;
        }
        // Corners set in different dimensions, or a level other than the corners' own, never
        // contain anything.
        if (!pos1.dimension().equals(pos2.dimension()) || !pos1.dimension().equals(level.dimension())) {
            return false;
        }
        // The corners may be given in any order. For example, pos1 (10,64,-5) and pos2 (2,70,3)
        // give x from 2 to 10, y from 64 to 70, and z from -5 to 3.
        int minX = Math.min(pos1.pos().getX(), pos2.pos().getX());
        int maxX = Math.max(pos1.pos().getX(), pos2.pos().getX());
        int minY = Math.min(pos1.pos().getY(), pos2.pos().getY());
        int maxY = Math.max(pos1.pos().getY(), pos2.pos().getY());
        int minZ = Math.min(pos1.pos().getZ(), pos2.pos().getZ());
        int maxZ = Math.max(pos1.pos().getZ(), pos2.pos().getZ());
        // Both bounds are inclusive, so (5,64,3) is inside the example box, and equal corners
        // cover exactly one block.
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /**
     * Returns null while this corner is unset.
     */
    public RegionCorner getPos1() {
        return pos1;
    }

    public RegionCorner getPos2() {
        return pos2;
    }

    /**
     * Blocks are stored as int x, y and z, and the dimension as its id string; readCorner reads
     * back the same keys.
     */
    private static CompoundTag writeCorner(RegionCorner corner) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", corner.dimension().location().toString());
        tag.putInt("x", corner.pos().getX());
        tag.putInt("y", corner.pos().getY());
        tag.putInt("z", corner.pos().getZ());
        return tag;
    }

    private static RegionCorner readCorner(CompoundTag tag) {
        return new RegionCorner(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
                new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"))
        );
    }

    public record RegionCorner(ResourceKey<Level> dimension, BlockPos pos) {
    }
}
