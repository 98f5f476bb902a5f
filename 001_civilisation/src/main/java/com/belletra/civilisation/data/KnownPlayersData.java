/*
 * Remembers which player UUIDs the server has seen, in a pretty-printed JSON file under the
 * world's serverconfig folder. The set is read lazily on the first isKnown or markKnown call and
 * then kept in memory. markKnown rewrites the whole file only when the UUID is new. While loading,
 * entries that are not JSON primitives or are not valid UUID strings are skipped.
 */
package com.belletra.civilisation.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class KnownPlayersData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "civilisation_known_players.json";

    private final Set<UUID> knownPlayers = new HashSet<>();
    /**
     * False until ensureLoaded has run once; every public method checks it first, so the file is
     * read on first use.
     */
    private boolean loaded;

    public boolean isKnown(MinecraftServer server, UUID playerId) {
        ensureLoaded(server);
        return knownPlayers.contains(playerId);
    }

    public void markKnown(MinecraftServer server, UUID playerId) {
        ensureLoaded(server);
        // Set.add returns false for a UUID already present, so repeat calls do no disk write.
        if (knownPlayers.add(playerId)) {
            save(server);
        }
    }

    private void ensureLoaded(MinecraftServer server) {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing file is looked for only once. An unreadable file is
        // reported and read again at the next call, never overwritten with a partial set.
        loaded = true;
        Path path = resolvePath(server);
        if (!Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            // Gson returns null for an empty file, and a file without "known_players" is treated
            // the same way: no known players.
            if (root == null || !root.has("known_players")) {
                return;
            }
            JsonArray arr = root.getAsJsonArray("known_players");
            for (JsonElement element : arr) {
                if (!element.isJsonPrimitive()) {
                    continue;
                }
                try {
                    // A malformed UUID string is dropped, and the rest of the array still loads.
                    knownPlayers.add(UUID.fromString(element.getAsString()));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException | RuntimeException e) {
            loaded = false;
            throw new IllegalStateException("Impossible de lire " + FILE_NAME, e);
        }
    }

    private void save(MinecraftServer server) {
        Path path = resolvePath(server);
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        // The full set is written each time, in HashSet order.
        for (UUID id : knownPlayers) {
            arr.add(id.toString());
        }
        root.add("known_players", arr);
        try {
            // Creates serverconfig if needed, so the first save in a new world can open the file.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException ignored) {
        }
    }

    private Path resolvePath(MinecraftServer server) {
        // The file is <world root>/serverconfig/civilisation_known_players.json.
        return server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve(FILE_NAME);
    }
}
