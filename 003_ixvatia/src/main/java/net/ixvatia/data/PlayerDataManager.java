package net.ixvatia.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.ixvatia.IxvaTia;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;

/**
 * Manages persistent player data: virtual keys and per-crate stats.
 *
 * <p>Each player gets a JSON file: {@code config/ixvatia/playerdata/<uuid>.json}
 *
 * <p>Example file structure:
 * <pre>{@code
 * {
 *   "virtualKeys": { "bronze": 3, "diamond": 1 },
 *   "crateData": {
 *     "bronze": { "totalOpenings": 7, "milestoneIndex": 0, "cooldownUntil": 1710000000000 }
 *   }
 * }
 * }</pre>
 */
public class PlayerDataManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Root directory for player data JSON files. */
    private final Path dataDir;

    /**
     * In-memory cache keyed by lowercase UUID string.
     * Call {@link #load(UUID)} before reading or writing for a given player.
     */
    private final Map<String, PlayerData> cache = new HashMap<>();

    public PlayerDataManager(@NotNull MinecraftServer server) {
        this.dataDir = server.getServerDirectory()
                .resolve("config").resolve("ixvatia").resolve("playerdata");
    }

    // ── Load / Save ───────────────────────────────────────────────────────────

    /**
     * Loads the player's data from disk and caches it.
     * Safe to call multiple times — subsequent calls return the cached instance.
     */
    public @NotNull PlayerData load(@NotNull UUID uuid) {
        // UUID.toString gives lowercase hex, matching the cache key and the file name used by
        // save.
        String key = uuid.toString();
        // Cached data wins over the file, so edits on disk are not seen until the player is
        // unloaded.
        if (cache.containsKey(key)) return cache.get(key);

        Path file = dataDir.resolve(key + ".json");
        // A fresh record is cached but not written; the file appears on the first save.
        if (!Files.exists(file)) {
            PlayerData fresh = new PlayerData(uuid);
            cache.put(key, fresh);
            return fresh;
        }

        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            PlayerData data = PlayerData.fromJson(uuid, root);
            cache.put(key, data);
            return data;
        } catch (Exception e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to load player data for {}: {}", uuid, e.getMessage());
            // An unreadable file is logged and empty data is returned but not cached, so no save
            // writes it over the file and the next call reads the file again.
            return new PlayerData(uuid);
        }
    }

    /**
     * Saves the player's data to disk.
     * Also call this when the player disconnects to avoid data loss.
     */
    public void save(@NotNull UUID uuid) {
        PlayerData data = cache.get(uuid.toString());
        // Nothing is written for a player who was never loaded.
        if (data == null) return;
        try {
            // Created on each save, so the first save works without any setup.
            Files.createDirectories(dataDir);
            Path file = dataDir.resolve(uuid + ".json");
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(data.toJson(), writer);
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to save player data for {}: {}", uuid, e.getMessage());
        }
    }

    /**
     * Saves ALL cached player data to disk.
     * Call this on server save or shutdown.
     */
    public void saveAll() {
        // Keys are UUID strings, so fromString round-trips them to the same file names.
        cache.keySet().forEach(key -> save(UUID.fromString(key)));
    }

    /**
     * Removes the player's data from the cache after saving.
     * Call on player disconnect.
     */
    public void unload(@NotNull UUID uuid) {
        // Saved before eviction; in the reverse order, unsaved changes would be lost.
        save(uuid);
        cache.remove(uuid.toString());
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /**
     * Gets the player's data, loading from disk if not yet cached.
     */
    public @NotNull PlayerData get(@NotNull UUID uuid) {
        // load() checks and fills the cache itself
        return load(uuid);
    }

    // ── Inner data class ──────────────────────────────────────────────────────

    /**
     * Holds all persistent data for one player.
     */
    public static class PlayerData {
        private final UUID uuid;

        /**
         * Virtual key balances. key = key-id, value = count.
         */
        private final Map<String, Integer> virtualKeys = new HashMap<>();

        /**
         * Per-crate data. key = crate-id.
         */
        private final Map<String, PlayerCrateData> crateData = new HashMap<>();

        public PlayerData(@NotNull UUID uuid) {
            this.uuid = uuid;
        }

        public static @NotNull PlayerData fromJson(@NotNull UUID uuid, @NotNull JsonObject root) {
            PlayerData data = new PlayerData(uuid);

            // Virtual keys
            if (root.has("virtualKeys") && root.get("virtualKeys").isJsonObject()) {
                for (var e : root.get("virtualKeys").getAsJsonObject().entrySet()) {
                    // A malformed entry is skipped; the others still load.
                    try {
                        data.virtualKeys.put(e.getKey(), e.getValue().getAsInt());
                    } catch (RuntimeException ex) {
                        IxvaTia.LOGGER.error("[IxvaTia] Skipped virtual key '{}' of {}: {}", e.getKey(), uuid, ex.getMessage());
                    }
                }
            }

            // Per-crate data
            if (root.has("crateData") && root.get("crateData").isJsonObject()) {
                for (var e : root.get("crateData").getAsJsonObject().entrySet()) {
                    // Each crate entry must be an object. Anything else is skipped like a malformed
                    // virtual key.
                    try {
                        data.crateData.put(e.getKey(), PlayerCrateData.fromJson(e.getValue().getAsJsonObject()));
                    } catch (RuntimeException ex) {
                        IxvaTia.LOGGER.error("[IxvaTia] Skipped crate data '{}' of {}: {}", e.getKey(), uuid, ex.getMessage());
                    }
                }
            }

            return data;
        }

        public @NotNull JsonObject toJson() {
            JsonObject root = new JsonObject();

            JsonObject vk = new JsonObject();
            virtualKeys.forEach(vk::addProperty);
            // Both sections are always written, even when empty.
            root.add("virtualKeys", vk);

            JsonObject cd = new JsonObject();
            crateData.forEach((k, v) -> cd.add(k, v.toJson()));
            root.add("crateData", cd);

            return root;
        }

        // ── Virtual key helpers ───────────────────────────────────────────────

        /** Returns the player's balance for the given key ID (0 if never set). */
        public int getVirtualKeys(@NotNull String keyId) {
            return virtualKeys.getOrDefault(keyId.toLowerCase(), 0);
        }

        /** Adds {@code amount} to the player's balance for the given key ID. */
        public void addVirtualKeys(@NotNull String keyId, int amount) {
            // Stored and read under the lowercase id. The balance is clamped at 0, so 2 plus −5
            // stores 0.
            String id = keyId.toLowerCase();
            virtualKeys.put(id, Math.max(0, getVirtualKeys(id) + amount));
        }

        /** Returns true if the player has at least {@code amount} keys. */
        public boolean hasVirtualKeys(@NotNull String keyId, int amount) {
            return getVirtualKeys(keyId) >= amount;
        }

        /** Consumes {@code amount} keys. Returns false if insufficient. */
        public boolean consumeVirtualKeys(@NotNull String keyId, int amount) {
            // Checked first, so a positive amount never reaches the clamp in addVirtualKeys.
            if (!hasVirtualKeys(keyId, amount)) return false;
            addVirtualKeys(keyId, -amount);
            return true;
        }

        // ── Crate data ────────────────────────────────────────────────────────

        /** Returns (and auto-creates) the per-crate data for the given crate ID. */
        public @NotNull PlayerCrateData getCrateData(@NotNull String crateId) {
            // Even a read creates and stores an empty entry, which the next save writes out.
            return crateData.computeIfAbsent(crateId.toLowerCase(), k -> new PlayerCrateData());
        }

        public @NotNull UUID getUuid() {
            return uuid;
        }
    }
}
