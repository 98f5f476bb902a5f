package com.weldemex.config;

import com.weldemex.WeldeMexMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Gestion de la configuration JSON pour WeldeMex.
 * Le fichier est créé automatiquement avec des valeurs par défaut
 * si absent, puis rechargeable sans redémarrage.
 */
public class WeldeMexConfig {

    // Chemin du fichier de configuration (config/ du serveur)
    private static final Path CONFIG_DIR = FMLPaths.CONFIGDIR.get();
    /**
     * The file sits directly in the loader's config directory. load() creates that directory when
     * it is missing.
     */
    private static final Path CONFIG_FILE = CONFIG_DIR.resolve("weldemex.json");

    // -----------------------------------------------------------------------
    // Valeurs de configuration (chargées depuis le JSON)
    // -----------------------------------------------------------------------

    /** Niveau de permission OP requis (0 = tout le monde, 2 = OP standard, 4 = max) */
    private static int adminLevel = 2;

    /** Liste des mobs autorisés pour les spawners */
    private static List<String> allowedMobs = new ArrayList<>(Arrays.asList(
        "minecraft:zombie",
        "minecraft:skeleton",
        "minecraft:spider",
        "minecraft:creeper",
        "minecraft:blaze",
        "minecraft:cave_spider",
        "minecraft:silverfish",
        "minecraft:witch",
        "minecraft:zombie_piglin",
        "minecraft:piglin",
        "minecraft:enderman",
        "minecraft:wither_skeleton",
        "minecraft:magma_cube",
        "minecraft:slime"
    ));

    /** Délai minimum entre deux spawns (en ticks) */
    private static int minDelay = 200;

    /** Délai maximum entre deux spawns (en ticks) */
    private static int maxDelay = 800;

    // -----------------------------------------------------------------------
    // Gson pour (dé)sérialisation JSON
    // -----------------------------------------------------------------------
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    // -----------------------------------------------------------------------
    // Méthodes publiques
    // -----------------------------------------------------------------------

    /**
     * Charge la configuration depuis le fichier JSON.
     * Crée le fichier avec les valeurs par défaut s'il n'existe pas.
     */
    public static void load() {
        // A key missing from the file leaves its field at the current value. On reload, an omitted
        // key keeps what the previous load set, not the built-in default.
        try {
            // S'assurer que le répertoire config existe
            if (!Files.exists(CONFIG_DIR)) {
                Files.createDirectories(CONFIG_DIR);
            }

            // Créer le fichier avec les valeurs par défaut s'il n'existe pas
            if (!Files.exists(CONFIG_FILE)) {
                WeldeMexMod.LOGGER.info("[WeldeMex] Fichier de config absent, création des valeurs par défaut...");
                // On first run this writes the in-memory values, which are still the defaults, and
                // skips reading. The summary log line below is then not emitted.
                save();
                return;
            }

            // Lire le fichier JSON existant
            try (Reader reader = new InputStreamReader(Files.newInputStream(CONFIG_FILE), StandardCharsets.UTF_8)) {
                // If the top level is not a JSON object, this throws and goes to the catch below
                // with every field unchanged.
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();

                // Charger adminLevel
                if (json.has("adminLevel")) {
                    adminLevel = json.get("adminLevel").getAsInt();
                }

                // Charger allowedMobs
                if (json.has("allowedMobs")) {
                    // The list is replaced, not merged, so an empty array leaves no mob allowed.
                    // Entries are only trimmed and lowercased, with duplicates kept and no
                    // namespace added. Each entry must therefore carry its prefix to match
                    // isMobAllowed.
                    allowedMobs = new ArrayList<>();
                    JsonArray mobsArray = json.getAsJsonArray("allowedMobs");
                    for (JsonElement element : mobsArray) {
                        String mobId = element.getAsString().trim().toLowerCase();
                        if (!mobId.isEmpty()) {
                            allowedMobs.add(mobId);
                        }
                    }
                }

                // Charger spawnerSettings
                if (json.has("spawnerSettings")) {
                    JsonObject settings = json.getAsJsonObject("spawnerSettings");
                    if (settings.has("minDelay")) {
                        minDelay = settings.get("minDelay").getAsInt();
                    }
                    if (settings.has("maxDelay")) {
                        maxDelay = settings.get("maxDelay").getAsInt();
                    }
                }

                // Valider les délais
                if (minDelay < 0) minDelay = 0;
                // Example: minDelay 300 with maxDelay 100 becomes 300 to 900. minDelay is clamped
                // first, so a negative minimum is raised to 0 before this comparison.
                if (maxDelay < minDelay) maxDelay = minDelay + 600;

                WeldeMexMod.LOGGER.info("[WeldeMex] Configuration chargée: adminLevel={}, mobs={}, minDelay={}, maxDelay={}",
                        adminLevel, allowedMobs.size(), minDelay, maxDelay);
            }

        } catch (Exception e) {
            // Fields assigned before the failing step keep their new values. Only the fields not
            // yet reached stay as they were.
            WeldeMexMod.LOGGER.error("[WeldeMex] Erreur lors du chargement de la config: {}", e.getMessage());
            WeldeMexMod.LOGGER.warn("[WeldeMex] Utilisation des valeurs par défaut.");
            // On continue avec les valeurs par défaut déjà initialisées
        }
    }

    /**
     * Sauvegarde la configuration actuelle dans le fichier JSON.
     */
    public static void save() {
        // Only IOException is caught, and a failed write leaves the in-memory values untouched.
        try {
            JsonObject json = new JsonObject();

            // Données de configuration
            json.addProperty("adminLevel", adminLevel);

            // Liste des mobs autorisés
            JsonArray mobsArray = new JsonArray();
            for (String mob : allowedMobs) {
                mobsArray.add(mob);
            }
            json.add("allowedMobs", mobsArray);

            // Paramètres du spawner
            JsonObject settings = new JsonObject();
            settings.addProperty("minDelay", minDelay);
            settings.addProperty("maxDelay", maxDelay);
            json.add("spawnerSettings", settings);

            // Écriture dans le fichier
            try (Writer writer = new OutputStreamWriter(
                    Files.newOutputStream(CONFIG_FILE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING),
                    StandardCharsets.UTF_8)) {
                // CREATE with TRUNCATE_EXISTING rewrites the whole file, so any key not built
                // above is gone after each save.
                GSON.toJson(json, writer);
            }

            WeldeMexMod.LOGGER.info("[WeldeMex] Configuration sauvegardée dans {}", CONFIG_FILE);

        } catch (IOException e) {
            WeldeMexMod.LOGGER.error("[WeldeMex] Impossible de sauvegarder la config: {}", e.getMessage());
        }
    }

    /**
     * Recharge la configuration depuis le fichier JSON (sans redémarrer le serveur).
     */
    public static void reload() {
        WeldeMexMod.LOGGER.info("[WeldeMex] Rechargement de la configuration...");
        load();
    }

    // -----------------------------------------------------------------------
    // Getters
    // -----------------------------------------------------------------------

    public static int getAdminLevel() {
        return adminLevel;
    }

    public static List<String> getAllowedMobs() {
        // This is a read-only view of the list current at call time. Reload swaps in a new list,
        // so a view taken earlier keeps showing the old entries.
        return Collections.unmodifiableList(allowedMobs);
    }

    public static int getMinDelay() {
        return minDelay;
    }

    public static int getMaxDelay() {
        return maxDelay;
    }

    /**
     * Vérifie si un mob donné est autorisé par la configuration.
     * Accepte les IDs avec ou sans préfixe "minecraft:".
     *
     * @param mobId ID du mob (ex: "zombie", "minecraft:zombie")
     * @return true si le mob est dans la liste blanche
     */
    public static boolean isMobAllowed(String mobId) {
        if (mobId == null || mobId.isEmpty()) return false;
        // The id is lowercased, then trimmed, and gets "minecraft:" when it has no namespace, so
        // "Zombie" matches the entry "minecraft:zombie". The comparison is exact, so mobs from
        // other namespaces must be listed in full.
        String normalized = mobId.toLowerCase().trim();
        // Ajouter le préfixe minecraft: si absent
        if (!normalized.contains(":")) {
            normalized = "minecraft:" + normalized;
        }
        return allowedMobs.contains(normalized);
    }
}
