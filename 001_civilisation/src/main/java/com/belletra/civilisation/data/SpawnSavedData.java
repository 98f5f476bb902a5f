/*
 * Stores two optional teleport targets, a mining spawn and a dungeon spawn, each with dimension,
 * exact position and facing. The data lives in the overworld's data storage. Each setter replaces
 * its entry and marks the data dirty, and each getter returns null until its entry is set. save
 * writes each present entry under its own key, and load rebuilds only the entries whose key
 * exists.
 */
package com.belletra.civilisation.data;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class SpawnSavedData extends SavedData {
    private static final String DATA_NAME = "civilisation_spawn";

    /**
     * Saved under the tag key "spawn", not "mining_spawn"; changing that key would make load skip
     * mining spawns already saved.
     */
    private SpawnEntry miningSpawn;
    /**
     * Saved under the tag key "dungeon_spawn"; null until setDungeonSpawn is called.
     */
    private SpawnEntry dungeonSpawn;

    /**
     * Resolved on the overworld whatever level is passed, so both spawns are shared by every
     * dimension.
     */
    public static SpawnSavedData get(ServerLevel level) {
        Factory<SpawnSavedData> factory = new Factory<>(SpawnSavedData::new, SpawnSavedData::load, DataFixTypes.LEVEL);
        return level.getServer().overworld().getDataStorage().computeIfAbsent(factory, DATA_NAME);
    }

    public static SpawnSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SpawnSavedData data = new SpawnSavedData();
        // Without this check, a missing entry would load as a spawn at 0,0,0 with an empty
        // dimension id, so an unset spawn stays null instead.
        if (tag.contains("spawn")) {
            CompoundTag spawnTag = tag.getCompound("spawn");
            data.miningSpawn = new SpawnEntry(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spawnTag.getString("dimension"))),
                    spawnTag.getDouble("x"),
                    spawnTag.getDouble("y"),
                    spawnTag.getDouble("z"),
                    spawnTag.getFloat("yaw"),
                    spawnTag.getFloat("pitch")
            );
        }
        // This is read the same way as the mining spawn, but from its own key, so either spawn can
        // be present alone.
        if (tag.contains("dungeon_spawn")) {
            CompoundTag spawnTag = tag.getCompound("dungeon_spawn");
            data.dungeonSpawn = new SpawnEntry(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spawnTag.getString("dimension"))),
                    spawnTag.getDouble("x"),
                    spawnTag.getDouble("y"),
                    spawnTag.getDouble("z"),
                    spawnTag.getFloat("yaw"),
                    spawnTag.getFloat("pitch")
            );
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Null entries are left out of the tag, which load then reads back as null.
        if (miningSpawn != null) {
            CompoundTag spawnTag = new CompoundTag();
            spawnTag.putString("dimension", miningSpawn.dimension().location().toString());
            spawnTag.putDouble("x", miningSpawn.x());
            spawnTag.putDouble("y", miningSpawn.y());
            spawnTag.putDouble("z", miningSpawn.z());
            spawnTag.putFloat("yaw", miningSpawn.yaw());
            spawnTag.putFloat("pitch", miningSpawn.pitch());
            tag.put("spawn", spawnTag);
        }
        if (dungeonSpawn != null) {
            CompoundTag spawnTag = new CompoundTag();
            spawnTag.putString("dimension", dungeonSpawn.dimension().location().toString());
            spawnTag.putDouble("x", dungeonSpawn.x());
            spawnTag.putDouble("y", dungeonSpawn.y());
            spawnTag.putDouble("z", dungeonSpawn.z());
            spawnTag.putFloat("yaw", dungeonSpawn.yaw());
            spawnTag.putFloat("pitch", dungeonSpawn.pitch());
            tag.put("dungeon_spawn", spawnTag);
        }
        return tag;
    }

    /**
     * The dimension comes from the level argument and not from the coordinates, so the caller must
     * pass the level in which x, y and z apply.
     */
    public void setMiningSpawn(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        this.miningSpawn = new SpawnEntry(level.dimension(), x, y, z, yaw, pitch);
        setDirty();
    }

    /**
     * Null until setMiningSpawn is called or a saved "spawn" key is loaded.
     */
    public SpawnEntry getMiningSpawn() {
        return miningSpawn;
    }

    public void setDungeonSpawn(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        this.dungeonSpawn = new SpawnEntry(level.dimension(), x, y, z, yaw, pitch);
        setDirty();
    }

    public SpawnEntry getDungeonSpawn() {
        return dungeonSpawn;
    }

    /**
     * Positions are doubles, so a spawn can sit anywhere inside a block; yaw and pitch are floats,
     * as the entity rotations are.
     */
    public record SpawnEntry(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch
    ) {
    }
}
