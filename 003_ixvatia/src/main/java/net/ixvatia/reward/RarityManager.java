/*
 * Keeps the server's rarity tiers in an insertion-ordered map keyed by lowercase id and mirrors
 * them to a JSON file under the server directory. load must run before lookups return configured
 * tiers. It clears the map and then fills it from the file, or with the four preset tiers when the
 * file is absent (then writing them out) or unreadable. register adds or replaces a tier and saves
 * at once.
 */
package net.ixvatia.reward;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ixvatia.IxvaTia;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * RarityManager verwaltet alle Seltenheitsstufen.
 * Laedt/speichert aus config/ixvatia/rarities.json.
 */
public class RarityManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path raritiesFile;
    private final Map<String, Rarity> rarities = new LinkedHashMap<>();

    public RarityManager(@NotNull MinecraftServer server) {
        // The file resolves to <server dir>/config/ixvatia/rarities.json.
        this.raritiesFile = server.getServerDirectory().resolve("config").resolve("ixvatia").resolve("rarities.json");
    }

    // Laden ------------------------------------------------------------------

    public void load() {
        // Clearing first makes a repeated load a full reload rather than a merge.
        rarities.clear();

        if (!Files.exists(raritiesFile)) {
            createDefaults();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(raritiesFile)) {
            // An empty file makes Gson return null, and root.entrySet() then throws into the outer
            // catch, which falls back to the defaults.
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    Rarity r = Rarity.fromJson(entry.getKey(), entry.getValue().getAsJsonObject());
                    // Entries are keyed by the lowercased id, so file keys that differ only in
                    // case collide and the later one wins.
                    rarities.put(r.getId(), r);
                } catch (Exception e) {
                    // A malformed entry is skipped; the others still load.
                    IxvaTia.LOGGER.error("[IxvaTia] Skipped rarity '{}' in rarities.json: {}", entry.getKey(), e.getMessage());
                }
            }
            IxvaTia.LOGGER.info("[IxvaTia] Loaded {} rarity/rarities.", rarities.size());
        } catch (Exception e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to load rarities.json: {}", e.getMessage());
            // The defaults are used, and the unreadable file is left as it is.
            createDefaults();
        }
    }

    // Speichern --------------------------------------------------------------

    public void save() {
        try {
            Files.createDirectories(raritiesFile.getParent());
            JsonObject root = new JsonObject();
            // Each tier is written under its id with toJson's three fields, which is the same form
            // load reads back.
            rarities.forEach((id, r) -> root.add(id, r.toJson()));
            try (Writer w = Files.newBufferedWriter(raritiesFile)) {
                GSON.toJson(root, w);
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to save rarities.json", e);
        }
    }

    private void createDefaults() {
        rarities.put("common", Rarity.common());
        rarities.put("uncommon", Rarity.uncommon());
        rarities.put("rare", Rarity.rare());
        rarities.put("epic", Rarity.epic());
    }

    // API --------------------------------------------------------------------

    @NotNull
    public Rarity getOrDefault(@Nullable String id) {
        if (id == null) return Rarity.common();
        // The lookup lowercases the id. A null or unknown id returns a new preset common tier, not
        // the one stored under "common", so edits to the configured common tier are not seen here.
        return rarities.getOrDefault(id.toLowerCase(), Rarity.common());
    }

    @NotNull
    public Collection<Rarity> getRarities() {
        // This is a read-only view: it reflects later loads and registrations but cannot be used
        // to change the map.
        return Collections.unmodifiableCollection(rarities.values());
    }

    public void register(@NotNull Rarity rarity) {
        // An existing tier with the same id is replaced and keeps its original map position. Every
        // call rewrites the whole file.
        rarities.put(rarity.getId(), rarity);
        save();
    }
}
