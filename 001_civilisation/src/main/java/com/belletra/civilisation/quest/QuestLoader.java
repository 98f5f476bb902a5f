/*
 * Reads and writes quests.json in the mod loader's config directory through one shared Gson
 * instance. load first writes an example file when none exists, then parses it into a QuestFile
 * and replaces missing or null lists with empty ones. Any read or parse failure is logged, and an
 * empty QuestFile is returned instead of an exception. save overwrites the whole file from a
 * QuestFile, and QuestFile itself maps the two JSON arrays "daily_quests" and "monthly_quests" and
 * can merge them into one list.
 */
package com.belletra.civilisation.quest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Charge et sauvegarde le fichier quests.json depuis /config/quests.json.
 */
public final class QuestLoader {

    /**
     * A fixed logger name, so quest messages can be filtered separately in the server log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CivilisationMod/QuestLoader");
    private static final Gson   GSON   = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Resolved against the config directory on every call, so load and save always target the same
     * path.
     */
    private static final String FILE_NAME = "quests.json";

    private QuestLoader() {}

    /**
     * Charge quests.json ; crée un fichier exemple si absent.
     */
    public static QuestFile load() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path questsFile = configDir.resolve(FILE_NAME);

        // If creating the example file fails, the read below throws because the file is missing;
        // the catch then logs that error and returns an empty QuestFile.
        if (!Files.exists(questsFile)) {
            LOGGER.info("[Quests] {} introuvable, création d'un fichier exemple...", FILE_NAME);
            createDefaultFile(questsFile);
        }

        // try-with-resources closes the stream even when parsing fails. Explicit UTF-8 keeps
        // accented names and emoji intact whatever the platform's default charset is.
        try (Reader reader = new InputStreamReader(Files.newInputStream(questsFile), StandardCharsets.UTF_8)) {
            QuestFile qf = GSON.fromJson(reader, QuestFile.class);
            // Gson returns null for an empty or whitespace-only file, which here becomes a default
            // QuestFile with two empty lists.
            if (qf == null) qf = new QuestFile();
            // Covers a list left null after parsing, for example when the JSON says
            // "daily_quests": null, so callers can call size() and iterate both lists without null
            // checks.
            if (qf.getDaily()   == null) qf.setDaily(new ArrayList<>());
            if (qf.getMonthly() == null) qf.setMonthly(new ArrayList<>());
            LOGGER.info("[Quests] Chargé : {} quêtes daily, {} quêtes monthly",
                qf.getDaily().size(), qf.getMonthly().size());
            return qf;
        } catch (Exception e) {
            LOGGER.error("[Quests] Erreur lecture {} : {}", FILE_NAME, e.getMessage());
            // The fresh QuestFile holds two empty lists because of the field initialisers.
            return new QuestFile();
        }
    }

    /**
     * Sauvegarde le fichier quests.json.
     */
    public static void save(QuestFile questFile) {
        // Same path as load, resolved again from FMLPaths at call time.
        Path questsFile = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        try {
            String json = GSON.toJson(questFile);
            // CREATE with TRUNCATE_EXISTING creates a missing file or fully replaces existing
            // content, so a shorter JSON leaves no stale trailing bytes.
            Files.writeString(questsFile, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            LOGGER.info("[Quests] {} sauvegardé ({} daily, {} monthly)",
                FILE_NAME, questFile.getDaily().size(), questFile.getMonthly().size());
        } catch (IOException e) {
            // The IOException is logged and swallowed, so the caller gets no signal that the save
            // failed.
            LOGGER.error("[Quests] Erreur sauvegarde {} : {}", FILE_NAME, e.getMessage());
        }
    }

    /**
     * Crée le fichier quests.json exemple dans /config/.
     */
    private static void createDefaultFile(Path path) {
        // The example has two daily and two monthly quests. They cover the mine and kill types,
        // all four difficulties, both a null and a set dimension, no_death true and false, and
        // reward items with and without enchantments. Its keys match Quest's field names and
        // QuestFile's serialized names, and the text block's common indentation is stripped before
        // writing.
        String defaultJson = """
            {
              "daily_quests": [
                {
                  "id": "daily_mine_stone",
                  "name": "Mineur du jour",
                  "description": "Minezz 64 blocs de pierre en une journée",
                  "type": "mine",
                  "difficulty": "easy",
                  "period": "daily",
                  "target": "minecraft:stone",
                  "amount": 64,
                  "dimension": null,
                  "no_death": false,
                  "time_limit": 0,
                  "reward": {
                    "money": 100,
                    "items": [
                      { "id": "minecraft:bread", "count": 8 }
                    ]
                  }
                },
                {
                  "id": "daily_kill_mobs",
                  "name": "Chasseur quotidien",
                  "description": "Tuer 10 zombies",
                  "type": "kill",
                  "difficulty": "medium",
                  "period": "daily",
                  "target": "minecraft:zombie",
                  "amount": 10,
                  "dimension": "overworld",
                  "no_death": false,
                  "time_limit": 0,
                  "reward": {
                    "money": 250,
                    "items": [
                      { "id": "minecraft:iron_sword", "count": 1,
                        "enchantments": { "minecraft:sharpness": 2 } }
                    ]
                  }
                }
              ],
              "monthly_quests": [
                {
                  "id": "monthly_mine_diamond",
                  "name": "La Ruée vers l'or",
                  "description": "Miner 50 minerais de diamant ce mois-ci",
                  "type": "mine",
                  "difficulty": "hard",
                  "period": "monthly",
                  "target": "minecraft:diamond_ore",
                  "amount": 50,
                  "dimension": null,
                  "no_death": true,
                  "time_limit": 0,
                  "reward": {
                    "money": 5000,
                    "items": [
                      { "id": "minecraft:diamond_pickaxe", "count": 1,
                        "enchantments": {
                          "minecraft:efficiency": 5,
                          "minecraft:fortune": 3,
                          "minecraft:unbreaking": 3
                        }
                      }
                    ]
                  }
                },
                {
                  "id": "monthly_kill_boss",
                  "name": "Tueur de Légende",
                  "description": "Tuer 3 Withers ce mois-ci sans mourir",
                  "type": "kill",
                  "difficulty": "legendary",
                  "period": "monthly",
                  "target": "minecraft:wither",
                  "amount": 3,
                  "dimension": null,
                  "no_death": true,
                  "time_limit": 0,
                  "reward": {
                    "money": 20000,
                    "items": [
                      { "id": "minecraft:netherite_sword", "count": 1,
                        "enchantments": {
                          "minecraft:sharpness": 5,
                          "minecraft:fire_aspect": 2,
                          "minecraft:looting": 3,
                          "minecraft:unbreaking": 3,
                          "minecraft:mending": 1
                        }
                      }
                    ]
                  }
                }
              ]
            }
            """;

        try {
            // Only CREATE is given, without TRUNCATE_EXISTING; load calls this only after finding
            // the file absent.
            Files.writeString(path, defaultJson, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
            LOGGER.info("[Quests] Fichier exemple créé : {}", path);
        } catch (IOException e) {
            // A failure here is only logged; load goes on and falls into its read-error path.
            LOGGER.error("[Quests] Impossible de créer le fichier exemple : {}", e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    // Racine du fichier JSON
    // ------------------------------------------------------------------

    /**
     * Structure racine de quests.json.
     */
    public static final class QuestFile {

        /**
         * Maps the JSON key "daily_quests" to this field, and renaming the key would leave
         * existing files' daily quests unread.
         */
        @SerializedName("daily_quests")
        private List<Quest> daily = new ArrayList<>();

        /**
         * Same mapping for "monthly_quests"; the initialiser gives an empty list when the key is
         * absent.
         */
        @SerializedName("monthly_quests")
        private List<Quest> monthly = new ArrayList<>();

        /**
         * Both getters return the live lists, so any caller that adds or removes quests changes
         * what the next save writes.
         */
        public List<Quest> getDaily()   { return daily; }
        public List<Quest> getMonthly() { return monthly; }

        /**
         * Both setters accept any list, including null; load replaces null with an empty list
         * after parsing.
         */
        public void setDaily(List<Quest> d)   { this.daily = d; }
        public void setMonthly(List<Quest> m) { this.monthly = m; }

        /** Toutes les quêtes (daily + monthly). */
        public List<Quest> getAll() {
            // Copies into a new list, daily first and then monthly, so changing the result does
            // not alter either stored list, although the Quest objects themselves are shared.
            List<Quest> all = new ArrayList<>(daily);
            all.addAll(monthly);
            return all;
        }
    }
}
