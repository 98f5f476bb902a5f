/*
 * Builds spawner items configured for one mob and reads the mob back from such items.
 * `createSpawnerItem` normalizes the id, checks it against the `WeldeMexConfig` allowlist, then
 * stores block entity data, a custom name and lore on a fresh spawner stack. The delays come from
 * the config values current at build time, so a later reload does not change items already made.
 * `extractMobFromSpawner` walks the same `SpawnData.entity.id` path that the builder writes, and
 * the GUI click handler uses it to re-check a clicked spawner against the allowlist.
 */
package com.weldemex.util;

import com.weldemex.WeldeMexMod;
import com.weldemex.config.WeldeMexConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Helper pour la création d'items Spawner configurés avec le mob souhaité.
 */
public class SpawnerHelper {

    /**
     * Returns empty when the mob is not allowed or any step throws. Otherwise it returns one
     * spawner carrying data, name and lore for the normalized id.
     */
    public static Optional<ItemStack> createSpawnerItem(String mobId) {
        try {
            String normalizedMobId = normalizeMobId(mobId);

            // The check runs on the normalized id, so "Blaze" and "minecraft:blaze" give the same
            // answer.
            if (!WeldeMexConfig.isMobAllowed(normalizedMobId)) {
                WeldeMexMod.LOGGER.info("[WeldeMex] Mob non autorisé: {}", normalizedMobId);
                return Optional.empty();
            }

            ItemStack spawner = new ItemStack(Items.SPAWNER, 1);
            buildSpawnerBlockEntityData(spawner, normalizedMobId);
            applyCustomName(spawner, normalizedMobId);
            applyLore(spawner, normalizedMobId);

            WeldeMexMod.LOGGER.info("[WeldeMex] Spawner créé pour: {}", normalizedMobId);
            return Optional.of(spawner);

        } catch (Exception e) {
            // The log shows the raw argument, not the normalized one, because the failure may have
            // happened before normalization.
            WeldeMexMod.LOGGER.error("[WeldeMex] Erreur création spawner '{}': {}", mobId, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Construit le BLOCK_ENTITY_DATA NBT pour le spawner.
     */
    private static void buildSpawnerBlockEntityData(ItemStack stack, String mobId) {
        // Nouvelle CompoundTag pour TOUT le block entity data
        CompoundTag blockEntityTag = new CompoundTag();

        // SpawnData -> entity
        CompoundTag spawnData = new CompoundTag();
        // `SpawnData` sets the entity the spawner shows and spawns first. It is also the only path
        // that `extractMobFromSpawner` reads back.
        CompoundTag entityTag = new CompoundTag();
        entityTag.putString("id", mobId);
        spawnData.put("entity", entityTag);
        blockEntityTag.put("SpawnData", spawnData);

        // Délais (en ticks)
        blockEntityTag.putShort("MinSpawnDelay", (short) WeldeMexConfig.getMinDelay());
        // Config delays are narrowed to short, since the tags are written as shorts.
        blockEntityTag.putShort("MaxSpawnDelay", (short) WeldeMexConfig.getMaxDelay());
        // The first spawn is scheduled 20 ticks after placement instead of waiting for a random
        // value between the min and max delays.
        blockEntityTag.putShort("Delay", (short) 20);
        blockEntityTag.putShort("MaxNearbyEntities", (short) 6);
        blockEntityTag.putShort("SpawnCount", (short) 4);
        blockEntityTag.putShort("SpawnRange", (short) 4);
        blockEntityTag.putShort("RequiredPlayerRange", (short) 16);

        // SpawnPotentials
        ListTag spawnPotentials = new ListTag();
        // A single entry of weight 1 in `SpawnPotentials` makes every later spawn pick the same
        // mob as `SpawnData`.
        CompoundTag potential = new CompoundTag();
        CompoundTag potentialData = new CompoundTag();
        CompoundTag potentialEntity = new CompoundTag();
        potentialEntity.putString("id", mobId);
        potentialData.put("entity", potentialEntity);
        potential.put("data", potentialData);
        potential.putInt("weight", 1);
        spawnPotentials.add(potential);
        blockEntityTag.put("SpawnPotentials", spawnPotentials);

        // Appliquer via DataComponents
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(blockEntityTag));
    }

    private static void applyCustomName(ItemStack stack, String mobId) {
        String displayName = getMobDisplayName(mobId);
        Component name = Component.literal("§6Spawner §e" + displayName);
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    private static void applyLore(ItemStack stack, String mobId) {
        String displayName = getMobDisplayName(mobId);
        List<Component> loreLines = new ArrayList<>();
        loreLines.add(Component.literal("§7Mob: §f" + displayName));
        // The shown range uses the same config values that were just written into the data, so the
        // lore matches the item's own delays.
        loreLines.add(Component.literal("§7Délai: §f" + WeldeMexConfig.getMinDelay() + "§7-§f" + WeldeMexConfig.getMaxDelay() + " ticks"));
        loreLines.add(Component.literal("§8ID: " + mobId));
        loreLines.add(Component.literal("§5[WeldeMex]"));
        stack.set(DataComponents.LORE, new ItemLore(loreLines));
    }

    public static String normalizeMobId(String mobId) {
        // A null or empty id falls back to "minecraft:zombie". Text without a namespace gets
        // "minecraft:", so " Zombie" becomes "minecraft:zombie".
        if (mobId == null || mobId.isEmpty()) return "minecraft:zombie";
        String trimmed = mobId.toLowerCase().trim();
        return trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
    }

    public static String getMobDisplayName(String mobId) {
        // Only the segment after the first colon is kept. Each underscore-separated word is then
        // capitalized, so "minecraft:cave_spider" becomes "Cave Spider".
        String name = mobId.contains(":") ? mobId.split(":")[1] : mobId;
        String[] parts = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Empty parts from doubled or edge underscores are skipped, so no extra spaces appear.
            if (!part.isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(Character.toUpperCase(part.charAt(0)));
                sb.append(part.substring(1));
            }
        }
        return sb.toString();
    }

    public static String extractMobFromSpawner(ItemStack spawner) {
        try {
            CustomData customData = spawner.get(DataComponents.BLOCK_ENTITY_DATA);
            if (customData == null) return null;

            // The tag is a copy, so the reads below never touch the item's stored data.
            CompoundTag blockEntityTag = customData.copyTag();
            if (!blockEntityTag.contains("SpawnData")) return null;

            CompoundTag spawnData = blockEntityTag.getCompound("SpawnData");
            if (!spawnData.contains("entity")) return null;

            CompoundTag entity = spawnData.getCompound("entity");
            if (!entity.contains("id")) return null;

            // The id is returned as stored, without normalization. Callers such as `isMobAllowed`
            // normalize it themselves.
            return entity.getString("id");

        } catch (Exception e) {
            WeldeMexMod.LOGGER.warn("[WeldeMex] Erreur lecture NBT spawner: {}", e.getMessage());
            return null;
        }
    }

    public static List<String> getAllowedMobsFormatted() {
        List<String> result = new ArrayList<>();
        for (String mob : WeldeMexConfig.getAllowedMobs()) {
            // "minecraft:magma_cube" becomes "minecraft:magma_cube §8(§7Magma Cube§8)", with the
            // section-sign colour codes greying the bracketed name.
            result.add(mob + " §8(§7" + getMobDisplayName(mob) + "§8)");
        }
        return result;
    }
}
