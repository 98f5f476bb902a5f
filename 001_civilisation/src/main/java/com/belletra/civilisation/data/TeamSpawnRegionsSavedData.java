/*
 * Keeps a box region for each team name, made of two optional corner blocks that each carry their
 * dimension, in the overworld's data storage. Team names are trimmed and lower-cased before every
 * lookup, so "Red " and "red" share one entry. Setting a corner swaps the stored TeamSpawnRegion
 * record for a copy holding the new corner, then marks the data dirty. save writes each team as a
 * child compound of "regions", and load reads them back under the same keys.
 */
package com.belletra.civilisation.data;

import java.util.LinkedHashMap;
import java.util.Map;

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

public final class TeamSpawnRegionsSavedData extends SavedData {
    private static final String DATA_NAME = "civilisation_team_spawn_regions";

    /**
     * Insertion order is kept while the server runs. After a reload, the order is whatever
     * getAllKeys yields.
     */
    private final Map<String, TeamSpawnRegion> regions = new LinkedHashMap<>();

    public static TeamSpawnRegionsSavedData get(ServerLevel level) {
        Factory<TeamSpawnRegionsSavedData> factory = new Factory<>(TeamSpawnRegionsSavedData::new, TeamSpawnRegionsSavedData::load, DataFixTypes.LEVEL);
        // Resolved on the overworld whatever level is passed, so every dimension sees the same
        // team regions.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(factory, DATA_NAME);
    }

    public static TeamSpawnRegionsSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        TeamSpawnRegionsSavedData data = new TeamSpawnRegionsSavedData();
        // getCompound on a missing key gives an empty compound, so a tag with no "regions" loads
        // with no teams.
        CompoundTag regionsTag = tag.getCompound("regions");
        for (String teamKey : regionsTag.getAllKeys()) {
            // Keys were normalized before they were saved, so they are used as stored without
            // calling normalize again.
            data.regions.put(teamKey, TeamSpawnRegion.fromTag(regionsTag.getCompound(teamKey)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag regionsTag = new CompoundTag();
        for (Map.Entry<String, TeamSpawnRegion> entry : regions.entrySet()) {
            regionsTag.put(entry.getKey(), entry.getValue().toTag());
        }
        tag.put("regions", regionsTag);
        return tag;
    }

    public void setPos1(String teamName, ServerLevel level, BlockPos pos) {
        String key = normalize(teamName);
        // The first corner set for a new team starts from an empty region, which leaves the other
        // corner null until it is set too.
        TeamSpawnRegion region = regions.getOrDefault(key, TeamSpawnRegion.empty());
        // The record is immutable, so the map entry is replaced rather than changed.
        regions.put(key, region.withPos1(new RegionCorner(level.dimension(), pos)));
        setDirty();
    }

    public void setPos2(String teamName, ServerLevel level, BlockPos pos) {
        String key = normalize(teamName);
        TeamSpawnRegion region = regions.getOrDefault(key, TeamSpawnRegion.empty());
        regions.put(key, region.withPos2(new RegionCorner(level.dimension(), pos)));
        setDirty();
    }

    public boolean clearTeam(String teamName) {
        // A name that normalizes to a missing key removes nothing, returns false and does not mark
        // the data dirty.
        boolean removed = regions.remove(normalize(teamName)) != null;
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Returns the live map itself, keyed by normalized team name.
     */
    public Map<String, TeamSpawnRegion> getRegions() {
        return regions;
    }

    /**
     * For example, "  Red " becomes "red", and null becomes the empty string key.
     */
    private static String normalize(String teamName) {
        return teamName == null ? "" : teamName.trim().toLowerCase();
    }

    /**
     * A separate corner type from the one in SpawnRegionSavedData, with its own tag reading and
     * writing.
     */
    public record RegionCorner(ResourceKey<Level> dimension, BlockPos pos) {
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("dimension", dimension.location().toString());
            tag.putInt("x", pos.getX());
            tag.putInt("y", pos.getY());
            tag.putInt("z", pos.getZ());
            return tag;
        }

        /**
         * Reads back the dimension id string and the int x, y and z written by toTag.
         */
        private static RegionCorner fromTag(CompoundTag tag) {
            return new RegionCorner(
                    ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
                    new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"))
            );
        }
    }

    public record TeamSpawnRegion(RegionCorner pos1, RegionCorner pos2) {
        /**
         * Both corners are null, so the region is not complete and contains nothing.
         */
        public static TeamSpawnRegion empty() {
            return new TeamSpawnRegion(null, null);
        }

        public TeamSpawnRegion withPos1(RegionCorner newPos1) {
            return new TeamSpawnRegion(newPos1, pos2);
        }

        public TeamSpawnRegion withPos2(RegionCorner newPos2) {
            return new TeamSpawnRegion(pos1, newPos2);
        }

        /**
         * Only a complete region can contain a block.
         */
        public boolean isComplete() {
            return pos1 != null && pos2 != null;
        }

        public boolean contains(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
            if (!isComplete()) {
                return false;
            }
            // Corners in different dimensions, or a level other than theirs, always give false.
            if (!pos1.dimension().equals(pos2.dimension()) || !pos1.dimension().equals(level.dimension())) {
                return false;
            }
            // The corners may be in either order. For example, pos1 (0,60,0) and pos2 (-4,62,8)
            // give x from -4 to 0, y from 60 to 62, and z from 0 to 8, with both ends included.
            int minX = Math.min(pos1.pos().getX(), pos2.pos().getX());
            int maxX = Math.max(pos1.pos().getX(), pos2.pos().getX());
            int minY = Math.min(pos1.pos().getY(), pos2.pos().getY());
            int maxY = Math.max(pos1.pos().getY(), pos2.pos().getY());
            int minZ = Math.min(pos1.pos().getZ(), pos2.pos().getZ());
            int maxZ = Math.max(pos1.pos().getZ(), pos2.pos().getZ());
            return pos.getX() >= minX && pos.getX() <= maxX
                    && pos.getY() >= minY && pos.getY() <= maxY
                    && pos.getZ() >= minZ && pos.getZ() <= maxZ;
        }

        /**
         * An unset corner is left out, which fromTag reads back as null.
         */
        private CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            if (pos1 != null) {
                tag.put("pos1", pos1.toTag());
            }
            if (pos2 != null) {
                tag.put("pos2", pos2.toTag());
            }
            return tag;
        }

        private static TeamSpawnRegion fromTag(CompoundTag tag) {
            // Each corner is read only if its key exists, so a team with only pos1 set reloads
            // with pos2 still null.
            RegionCorner pos1 = tag.contains("pos1") ? RegionCorner.fromTag(tag.getCompound("pos1")) : null;
            RegionCorner pos2 = tag.contains("pos2") ? RegionCorner.fromTag(tag.getCompound("pos2")) : null;
            return new TeamSpawnRegion(pos1, pos2);
        }
    }
}
