/*
 * Keeps an in-memory list of upgrade definitions backed by a pretty-printed JSON array in the
 * loader's config directory. The constructor loads once. A missing file seeds nine defaults and
 * writes them. An unreadable or malformed file is logged, any partly read entries are dropped, and
 * the defaults are seeded in memory only. Each successful mutation rewrites the whole file.
 * Lookups by id ignore case, but prerequisiteMet lower-cases the prerequisite before querying the
 * zone map, so that map must use lower-case keys, as ZoneUpgradeManager does when it grants an
 * upgrade.
 */
package com.belletra.civilisation.upgrade;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Catalogue central de tous les upgrades disponibles dans la Civilisation.
 * Chargé depuis / sauvegardé dans config/civilisation_upgrades.json.
 *
 * Par défaut, 9 upgrades préconfigurés sont créés au premier lancement.
 */
public final class UpgradeData {

    // ── Enums ─────────────────────────────────────────────────────────────────

    public enum Category {
        /**
         * ZoneUpgradeManager splits this category by id prefix: "cap_speed" ids add to the speed
         * bonus and "cap_resist" ids add to the resistance, while any other CAPTURE id counts
         * toward neither.
         */
        CAPTURE,     // Améliore / protège la vitesse de capture
        PRODUCTION,  // Booste les ressources générées
        DEFENSE,     // Effets appliqués aux intrus
        BONUS;       // Effets de zone (regen, speed)

        /**
         * Each string starts with a § colour code for chat. Enum switch expressions must cover
         * every constant, so a new constant fails to compile until it gets a case here and in
         * icon().
         */
        public String displayName() {
            return switch (this) {
                case CAPTURE    -> "§eCapture";
                case PRODUCTION -> "§aProduction";
                case DEFENSE    -> "§cDéfense";
                case BONUS      -> "§dBonus Zone";
            };
        }

        /**
         * Namespaced item id strings, returned as text and not resolved against the registry here.
         */
        public String icon() {
            return switch (this) {
                case CAPTURE    -> "minecraft:lightning_rod";
                case PRODUCTION -> "minecraft:furnace";
                case DEFENSE    -> "minecraft:shield";
                case BONUS      -> "minecraft:nether_star";
            };
        }
    }

    // ── ItemCost / UpgradeDef ─────────────────────────────────────────────────

    public static final class ItemCost {
        /**
         * May be namespaced or bare; ZoneUpgradeManager.resolveItem prefixes "minecraft:" when no
         * colon is present.
         */
        public String itemId;
        public int    count;

        /**
         * Leaves itemId null and count 0, for Gson to fill in while reading.
         */
        public ItemCost() {}
        public ItemCost(String itemId, int count) {
            this.itemId = itemId;
            this.count  = count;
        }

        /**
         * Strips only the vanilla namespace, e.g. ItemCost("minecraft:iron_ingot", 32) displays as
         * "32x §firon_ingot".
         */
        public String display() {
            return count + "x §f" + itemId.replace("minecraft:", "");
        }
    }

    /**
     * Gson serialises these public fields by name, so the field names are the JSON keys and
     * renaming one loses that value from existing config files.
     */
    public static final class UpgradeDef {
        public String   id;
        public String   displayName;
        public Category category;
        public String   description;
        public long     costUnios;
        /**
         * Starts empty so seedDefaults can append, and an entry whose JSON lacks this key keeps
         * the empty list.
         */
        public List<ItemCost> costItems = new ArrayList<>();
        /** ID du prérequis (peut être null) */
        public String   prerequisiteId;
        /**
         * Paramètre numérique de l'effet — utilisé par ZoneUpgradeManager.
         * Exemples :
         *   cap_speed_1/2  → 0.20 / 0.40  (bonus vitesse capture)
         *   cap_resist_1   → 0.25          (réduction vitesse capture ennemie)
         *   prod_boost_1/2 → 0.50 / 1.00   (bonus production)
         *   def_damage_1   → 1.0           (niveau de défense 1)
         *   def_damage_2   → 2.0           (niveau de défense 2)
         *   bonus_regen    → 1.0           (actif = 1)
         *   bonus_speed    → 1.0           (actif = 1)
         */
        public double   effectValue;
    }

    // ── Persistance ───────────────────────────────────────────────────────────

    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * Resolved on every call rather than cached, so save and load always use the current config
     * directory.
     */
    private static Path dataPath() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("civilisation_upgrades.json");    }

    /**
     * Insertion order is kept, and addOrReplace moves a replaced entry to the end.
     */
    private final List<UpgradeDef> upgrades = new ArrayList<>();

    /**
     * Performs file IO, so construction can write the config file on first run.
     */
    public UpgradeData() {
        load();
    }

    // ── CRUD ──────────────────────────────────────────────────────────────────

    public List<UpgradeDef> getAll() { return Collections.unmodifiableList(upgrades); }

    /**
     * Stream.toList returns an unmodifiable list; entries are compared by enum identity.
     */
    public List<UpgradeDef> getByCategory(Category cat) {
        return upgrades.stream().filter(u -> u.category == cat).toList();
    }

    /**
     * Returns the first case-insensitive match, so with duplicates read from disk the earlier
     * entry wins.
     */
    public Optional<UpgradeDef> find(String id) {
        return upgrades.stream().filter(u -> u.id.equalsIgnoreCase(id)).findFirst();
    }

    /**
     * Removes every entry whose id matches ignoring case before appending, leaving one entry for
     * that id, then writes the file on every call.
     */
    public void addOrReplace(UpgradeDef def) {
        upgrades.removeIf(u -> u.id.equalsIgnoreCase(def.id));
        upgrades.add(def);
        save();
    }

    /**
     * Writes the file only when at least one entry was removed.
     */
    public boolean delete(String id) {
        boolean removed = upgrades.removeIf(u -> u.id.equalsIgnoreCase(id));
        if (removed) save();
        return removed;
    }

    /** Vérifie si le prérequis d'un upgrade est satisfait dans la zone donnée. */
    public boolean prerequisiteMet(UpgradeDef def, Map<String, Boolean> zoneUnlocked) {
        // A null or blank prerequisite means the upgrade has no requirement.
        if (def.prerequisiteId == null || def.prerequisiteId.isBlank()) return true;
        // A missing key or a false value counts as unmet, e.g. cap_speed_2 passes only if the map
        // holds "cap_speed_1" mapped to true.
        return Boolean.TRUE.equals(zoneUnlocked.get(def.prerequisiteId.toLowerCase(Locale.ROOT)));
    }

    // ── IO ────────────────────────────────────────────────────────────────────

    public void save() {
        // IO errors are printed and not rethrown, so the in-memory list keeps a change even when
        // writing it fails.
        try {
            Path path = dataPath();
            // Creates the config directory if absent, so the first write can succeed.
            Files.createDirectories(path.getParent());
            JsonArray arr = new JsonArray();
            for (UpgradeDef d : upgrades) arr.add(GSON.toJsonTree(d));
            // Files.newOutputStream with no options creates or truncates, so the file is fully
            // replaced each time.
            try (Writer w = new OutputStreamWriter(
                    Files.newOutputStream(path), StandardCharsets.UTF_8)) {
                GSON.toJson(arr, w);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void load() {
        try {
            Path path = dataPath();
            // First run: seeds the defaults, then writes them out so the file exists for later
            // edits.
            if (!Files.exists(path)) { seedDefaults(); save(); return; }
            try (Reader r = new InputStreamReader(
                    Files.newInputStream(path), StandardCharsets.UTF_8)) {
                JsonArray arr =
                        JsonParser.parseReader(r).getAsJsonArray();
                for (JsonElement el : arr) {
                    UpgradeDef d = GSON.fromJson(el, UpgradeDef.class);
                    // Skips null elements and entries without an id, but does not merge duplicate
                    // ids.
                    if (d != null && d.id != null) upgrades.add(d);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clears partly read entries so defaults are not mixed with them. Nothing is saved
            // here, so the broken file stays until the next mutation overwrites it.
            upgrades.clear();
            seedDefaults();
        }
    }

    // ── Upgrades par défaut ────────────────────────────────────────────────────

    private void seedDefaults() {
        /* ── CAPTURE ── */
        UpgradeDef cs1 = new UpgradeDef();
        // Seed ids are lower case, matching the lower-cased keys used in zone upgrade maps.
        cs1.id            = "cap_speed_1";
        cs1.displayName   = "Capture Rapide I";
        cs1.category      = Category.CAPTURE;
        cs1.description   = "+20% vitesse de capture de l'équipe sur cette zone";
        cs1.costUnios     = 200;
        cs1.costItems.add(new ItemCost("minecraft:iron_ingot", 32));
        cs1.prerequisiteId = null;
        // getCaptureSpeedBonus sums owned cap_speed values: with both levels owned, 0.20 + 0.40
        // gives 0.60.
        cs1.effectValue   = 0.20;
        upgrades.add(cs1);

        UpgradeDef cs2 = new UpgradeDef();
        cs2.id            = "cap_speed_2";
        cs2.displayName   = "Capture Rapide II";
        cs2.category      = Category.CAPTURE;
        cs2.description   = "+40% vitesse de capture de l'équipe sur cette zone";
        cs2.costUnios     = 500;
        cs2.costItems.add(new ItemCost("minecraft:iron_ingot", 64));
        // Only this id is checked: purchase refuses level II while cap_speed_1 is not set in the
        // zone map.
        cs2.prerequisiteId = "cap_speed_1";
        cs2.effectValue   = 0.40;
        upgrades.add(cs2);

        UpgradeDef cr1 = new UpgradeDef();
        cr1.id            = "cap_resist_1";
        cr1.displayName   = "Résistance I";
        cr1.category      = Category.CAPTURE;
        cr1.description   = "-25% vitesse de capture ennemie sur cette zone";
        cr1.costUnios     = 300;
        cr1.costItems.add(new ItemCost("minecraft:obsidian", 8));
        cr1.prerequisiteId = null;
        cr1.effectValue   = 0.25;
        upgrades.add(cr1);

        /* ── PRODUCTION ── */
        UpgradeDef pb1 = new UpgradeDef();
        pb1.id            = "prod_boost_1";
        pb1.displayName   = "Production I";
        pb1.category      = Category.PRODUCTION;
        pb1.description   = "+50% de ressources générées par cycle";
        pb1.costUnios     = 150;
        pb1.costItems.add(new ItemCost("minecraft:coal", 64));
        pb1.prerequisiteId = null;
        // getProductionBonus sums every owned PRODUCTION entry: owning both levels gives 0.50 +
        // 1.00 = 1.50.
        pb1.effectValue   = 0.50;
        upgrades.add(pb1);

        UpgradeDef pb2 = new UpgradeDef();
        pb2.id            = "prod_boost_2";
        pb2.displayName   = "Production II";
        pb2.category      = Category.PRODUCTION;
        pb2.description   = "+100% de ressources générées par cycle";
        pb2.costUnios     = 400;
        pb2.costItems.add(new ItemCost("minecraft:coal", 64));
        pb2.costItems.add(new ItemCost("minecraft:diamond", 4));
        pb2.prerequisiteId = "prod_boost_1";
        pb2.effectValue   = 1.00;
        upgrades.add(pb2);

        /* ── DEFENSE ── */
        UpgradeDef dd1 = new UpgradeDef();
        dd1.id            = "def_damage_1";
        dd1.displayName   = "Tourelle I";
        dd1.category      = Category.DEFENSE;
        dd1.description   = "Applique Poison I + Lenteur I aux intrus";
        dd1.costUnios     = 250;
        dd1.costItems.add(new ItemCost("minecraft:iron_bars", 16));
        dd1.prerequisiteId = null;
        // getDefenseDamageLevel keeps the maximum cast to int, not a sum: owning both levels gives
        // 2, not 3.
        dd1.effectValue   = 1.0;
        upgrades.add(dd1);

        UpgradeDef dd2 = new UpgradeDef();
        dd2.id            = "def_damage_2";
        dd2.displayName   = "Tourelle II";
        dd2.category      = Category.DEFENSE;
        dd2.description   = "Applique Poison II + Lenteur II + Feu aux intrus";
        dd2.costUnios     = 600;
        dd2.costItems.add(new ItemCost("minecraft:iron_bars", 32));
        dd2.costItems.add(new ItemCost("minecraft:blaze_powder", 16));
        dd2.prerequisiteId = "def_damage_1";
        dd2.effectValue   = 2.0;
        upgrades.add(dd2);

        /* ── BONUS ── */
        UpgradeDef br = new UpgradeDef();
        br.id            = "bonus_regen";
        br.displayName   = "Régénération Alliés";
        br.category      = Category.BONUS;
        br.description   = "Régénère la vie des alliés dans la zone";
        br.costUnios     = 450;
        br.costItems.add(new ItemCost("minecraft:golden_apple", 4));
        br.prerequisiteId = null;
        // hasBonus checks only the zone flag, so this value is not read by that lookup.
        br.effectValue   = 1.0;
        upgrades.add(br);

        UpgradeDef bsp = new UpgradeDef();
        bsp.id            = "bonus_speed";
        bsp.displayName   = "Hâte Alliés";
        bsp.category      = Category.BONUS;
        bsp.description   = "Donne un bonus de vitesse aux alliés dans la zone";
        bsp.costUnios     = 450;
        bsp.costItems.add(new ItemCost("minecraft:sugar", 32));
        bsp.prerequisiteId = null;
        bsp.effectValue   = 1.0;
        upgrades.add(bsp);
    }
}
