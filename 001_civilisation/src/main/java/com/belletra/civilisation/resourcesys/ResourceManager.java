/*
 * Keeps the server's list of named resource amounts in memory and mirrors it to resources.json in
 * the config folder, rewriting the whole file after every successful change. The constructor loads
 * that file, or creates it empty, and then seeds resource-upgrades.json with ten default upgrades
 * when that file is absent. Public methods are synchronized on the instance, and ids are matched
 * case-insensitively throughout.
 */
package com.belletra.civilisation.resourcesys;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public final class ResourceManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path path = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("resources.json");
    private final Path upgradesPath = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("resource-upgrades.json");
    /**
     * Kept in load or insertion order; readers get a sorted copy of the list from list(), though
     * the entries inside it are the same mutable objects.
     */
    private List<ResourceEntry> entries = new ArrayList<>();

    /**
     * One resource as stored in resources.json; Gson reads and writes these public fields by name.
     */
    public static final class ResourceEntry {
        public String id;
        public String label;
        public long amount;

        public ResourceEntry(String id, String label, long amount) {
            this.id = id;
            this.label = label;
            this.amount = amount;
        }
    }

    public ResourceManager() {
        load();
        ensureDefaultUpgrades();
    }

    public synchronized List<ResourceEntry> list() {
        // Sorting uses plain string order, so resource_10 comes before resource_2, and the
        // returned list is unmodifiable.
        return entries.stream().sorted(Comparator.comparing(e -> e.id)).toList();
    }

    public synchronized void createDefault() {
        // Picks the lowest free number: with resource_1 and resource_3 present, the loop stops at
        // 2 and creates resource_2 with amount 0.
        int i = 1;
        while (find("resource_" + i) != null) i++;
        entries.add(new ResourceEntry("resource_" + i, "Ressource " + i, 0));
        save();
    }

    public synchronized boolean delete(String id) {
        boolean ok = entries.removeIf(e -> e.id.equalsIgnoreCase(id));
        if (ok) save();
        return ok;
    }

    public synchronized boolean addAmount(String id, long delta) {
        ResourceEntry e = find(id);
        if (e == null) return false;
        // Amounts never drop below zero: 5 with a delta of -10 becomes 0, not -5.
        e.amount = Math.max(0, e.amount + delta);
        save();
        return true;
    }

    public synchronized boolean setLabel(String id, String label) {
        ResourceEntry e = find(id);
        if (e == null) return false;
        e.label = label;
        save();
        return true;
    }

    public synchronized boolean setId(String oldId, String newId) {
        // The clash check runs before oldId is looked up and ignores case; the new id is then
        // stored lower-cased.
        if (find(newId) != null) return false;
        ResourceEntry e = find(oldId);
        if (e == null) return false;
        e.id = newId.toLowerCase();
        save();
        return true;
    }

    private ResourceEntry find(String id) {
        return entries.stream().filter(e -> e.id.equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    private void load() {
        try {
            Files.createDirectories(path.getParent());
            // A missing file is created as an empty JSON array by saving the empty list.
            if (!Files.exists(path)) { save(); return; }
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                List<ResourceEntry> loaded = GSON.fromJson(r, new TypeToken<List<ResourceEntry>>(){}.getType());
                // An empty file makes Gson return null, which becomes an empty list.
                entries = loaded != null ? loaded : new ArrayList<>();
            }
        } catch (Exception e) {
            // An unreadable file is kept as resources.json.bak, since the next save replaces it.
            try { Files.copy(path, path.resolveSibling("resources.json.bak"), java.nio.file.StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    private void save() {
        try {
            Files.createDirectories(path.getParent());
            try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Write failures are swallowed, so in-memory changes last until restart even when
                // the file could not be written.
                GSON.toJson(entries, w);
            }
        } catch (Exception ignored) {}
    }

    private void ensureDefaultUpgrades() {
        try {
            Files.createDirectories(upgradesPath.getParent());
            // Defaults are written only when the file is missing, so edits to an existing file are
            // kept.
            if (Files.exists(upgradesPath)) return;
            List<UpgradeEntry> upgrades = new ArrayList<>();
            // Arguments are id, name, category, value and cost, in the order of the UpgradeEntry
            // constructor.
            upgrades.add(new UpgradeEntry("upgrade_01", "Production I", "production", 10, 100));
            upgrades.add(new UpgradeEntry("upgrade_02", "Production II", "production", 25, 250));
            upgrades.add(new UpgradeEntry("upgrade_03", "Production III", "production", 50, 500));
            upgrades.add(new UpgradeEntry("upgrade_04", "Stockage I", "storage", 100, 150));
            upgrades.add(new UpgradeEntry("upgrade_05", "Stockage II", "storage", 250, 350));
            upgrades.add(new UpgradeEntry("upgrade_06", "Stockage III", "storage", 500, 700));
            upgrades.add(new UpgradeEntry("upgrade_07", "Rendement I", "efficiency", 5, 120));
            upgrades.add(new UpgradeEntry("upgrade_08", "Rendement II", "efficiency", 12, 260));
            upgrades.add(new UpgradeEntry("upgrade_09", "Qualité I", "quality", 1, 300));
            upgrades.add(new UpgradeEntry("upgrade_10", "Qualité II", "quality", 2, 600));
            try (Writer w = Files.newBufferedWriter(upgradesPath, StandardCharsets.UTF_8)) {
                GSON.toJson(upgrades, w);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Gson-serialized shape of one upgrade row in resource-upgrades.json.
     */
    public static final class UpgradeEntry {
        public String id;
        public String name;
        public String category;
        public int value;
        public long cost;
        public UpgradeEntry(String id, String name, String category, int value, long cost) {
            this.id = id; this.name = name; this.category = category; this.value = value; this.cost = cost;
        }
    }
}
