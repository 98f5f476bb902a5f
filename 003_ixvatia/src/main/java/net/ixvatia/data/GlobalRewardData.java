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

import net.ixvatia.IxvaTia;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;

/**
 * Persists global win counters for rewards.
 *
 * <p>Stored in {@code config/ixvatia/global_reward_data.json}:
 * <pre>{
 *   "crateId:rewardId": 5,
 *   ...
 * }</pre>
 *
 * <p>Keys are always lowercased for case-insensitive consistency.
 */
public class GlobalRewardData {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dataFile;
    /** key = "crateid:rewardid", value = total wins globally */
    private final Map<String, Integer> winCounts = new HashMap<>();

    public GlobalRewardData(@NotNull MinecraftServer server) {
        this.dataFile = server.getServerDirectory()
                .resolve("config").resolve("ixvatia").resolve("global_reward_data.json");
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public void load() {
        // Cleared first, so a reload drops counters removed since the last load. A missing file
        // leaves every count at 0.
        winCounts.clear();
        if (!Files.exists(dataFile)) return;
        // A read or parse failure of the file is only logged. A malformed entry is skipped and the
        // others still load.
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            for (var e : root.entrySet()) {
                try {
                    winCounts.put(e.getKey(), e.getValue().getAsInt());
                } catch (RuntimeException ex) {
                    IxvaTia.LOGGER.error("[IxvaTia] Skipped '{}' in global_reward_data.json: {}", e.getKey(), ex.getMessage());
                }
            }
        } catch (Exception e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to load global_reward_data.json: {}", e.getMessage());
        }
    }

    public void save() {
        try {
            // Creates the folder on the first save.
            Files.createDirectories(dataFile.getParent());
            JsonObject root = new JsonObject();
            winCounts.forEach(root::addProperty);
            try (Writer writer = Files.newBufferedWriter(dataFile)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to save global_reward_data.json", e);
        }
    }

    // ── Key helper ────────────────────────────────────────────────────────────

    private @NotNull String key(@NotNull String crateId, @NotNull String rewardId) {
        // Example: ("Bronze", "Diamond") gives "bronze:diamond".
        return crateId.toLowerCase() + ":" + rewardId.toLowerCase();
    }

    // ── Read / Write ──────────────────────────────────────────────────────────

    /**
     * Returns the total global win count for a reward (all players combined).
     */
    public int getWins(@NotNull String crateId, @NotNull String rewardId) {
        return winCounts.getOrDefault(key(crateId, rewardId), 0);
    }

    /**
     * Increments the global win count by 1.
     */
    public void incrementWins(@NotNull String crateId, @NotNull String rewardId) {
        String k = key(crateId, rewardId);
        // A key never seen starts from 0, so the first win stores 1.
        winCounts.put(k, winCounts.getOrDefault(k, 0) + 1);
        save();
    }

    /**
     * Resets the global win counter for a single reward.
     */
    public void resetWins(@NotNull String crateId, @NotNull String rewardId) {
        // Removing the entry makes getWins return 0 and leaves the key out of the next save.
        winCounts.remove(key(crateId, rewardId));
        save();
    }
}
