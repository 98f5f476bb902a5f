/*
 * Holds the research catalogue as two in-memory lists, research entries and branch metadata, and
 * keeps them in a JSON file in the config directory. The public constructor loads that file, or
 * seeds a default tree and writes it when the file is absent. clientInstance instead builds an
 * empty mirror whose save returns at once. toJsonString and loadFromJson carry both lists as one
 * object with "entries" and "branches" arrays, the same shape that save writes and load reads. The
 * add, replace and delete methods rewrite the whole file through save after a change, and
 * sumEffect totals the effect values of completed research.
 */
package com.belletra.civilisation.research;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Research tree data backed by config/civilisation_research.json.
 * Each entry has: id, displayName, branch, item cost (array),
 * unios cost, prerequisites, duration, effect description.
 */
public final class ResearchData {

    // ── Types d'effets ────────────────────────────────────────────────────────
    public enum EffectType {
        CAPTURE_SPEED,      // réduit la durée de capture (%)
        CAPTURE_RESIST,     // réduit la capture ennemie (%)
        PRODUCTION_BONUS,   // bonus de production (%)
        UNIOS_BONUS,        // bonus d'Unios par cycle (%)
        DEFENSE_DAMAGE,     // bonus de dégâts de défense automatique (%)
        ALLY_REGEN,         // régénération passive des alliés dans la zone
        ALLY_SPEED,         // bonus de vitesse des alliés dans la zone
        FORTIFY_BONUS,      // défense totale
        DIPLOMACY_BONUS,    // bonus commerce inter-zones (%)
        QUEST_REWARD,       // bonus récompense de quête (%)
        CUSTOM;             // effet décrit uniquement en texte

        /** Nom insensible à la casse ; CUSTOM si null ou inconnu. */
        public static EffectType fromString(String s) {
            if (s == null) return CUSTOM;
            try {
                // Locale.ROOT keeps the upper-casing independent of the server locale, so
                // "capture_speed" maps to CAPTURE_SPEED on every machine.
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return CUSTOM;
            }
        }
    }

    // ── Item cost ────────────────────────────────────────────────────────────
    public static final class ItemCost {
        public String itemId;
        public int count;
        public ItemCost() {}
        public ItemCost(String itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }
        public String display() {
            // Every "minecraft:" occurrence is stripped for display, so ItemCost("minecraft:coal",
            // 16) shows as "16x coal". Other namespaces stay as written.
            return count + "x " + (itemId == null ? "?" : itemId.replace("minecraft:", ""));
        }
    }

    // ── Entry ────────────────────────────────────────────────────────────────
    public static final class ResearchEntry {
        /**
         * The id is the lookup key. find, delete and addOrReplace compare it ignoring case, but
         * sumEffect compares it exactly against the completed set.
         */
        public String id;
        public String displayName;
        /**
         * These initialisers are the fallbacks for keys absent from the JSON, because Gson builds
         * the object through the no-arg constructor and leaves unmentioned fields untouched.
         */
        public String branch           = "economy";
        public String description      = "";
        public EffectType effectType   = EffectType.CUSTOM;
        /** Effect value (e.g. 0.25 = 25%). */
        public double effectValue      = 0.0;
        /** Duration in milliseconds. */
        public long durationMs         = 600_000L;
        /**
         * Every seeded entry passes 0 through mk, so this 100 applies only to entries built or
         * parsed without a cost.
         */
        public int  costUnios          = 100;
        /**
         * An explicit null in the JSON overrides this initialiser, which is why loadFromJson and
         * load put an empty list back in that case.
         */
        public List<ItemCost> costItems = new ArrayList<>();
        public List<String>  prerequisites = new ArrayList<>();

        public ResearchEntry() {}
    }

    // ── Branch metadata ───────────────────────────────────────────────────────
    public static final class BranchMeta {
        public String id;
        public String displayName;
        public String itemIcon = "minecraft:book";
        public String color    = "§7";
        public BranchMeta() {}
        public BranchMeta(String id, String displayName, String itemIcon, String color) {
            this.id          = id;
            this.displayName = displayName;
            this.itemIcon    = itemIcon;
            this.color       = color;
        }
    }

    // ── Storage ───────────────────────────────────────────────────────────────
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Insertion order is kept, and it is the order written to the file and returned by getAll and
     * getByBranch.
     */
    private final List<ResearchEntry> entries     = new ArrayList<>();
    private final List<BranchMeta>    branches    = new ArrayList<>();

    /**
     * Loading runs inside the constructor, so the config path must be available when this instance
     * is built. Read and parse failures are caught in load and do not escape.
     */
    public ResearchData() { load(); }

    /**
     * Set only by the private constructor that clientInstance uses; when true, save returns before
     * touching the disk.
     */
    private boolean mirror;

    /** Empty client-side mirror, not loaded from disk and never written to it (save does nothing). */
    private ResearchData(boolean skipLoad) { mirror = skipLoad; }
    /**
     * The mirror stays empty until loadFromJson receives a toJsonString payload.
     */
    public static ResearchData clientInstance() { return new ResearchData(true); }

    // ── Sync ──────────────────────────────────────────────────────────────────

    public String toJsonString() {
        // Builds the same structure as save but returns it as a string for a mirror's
        // loadFromJson. The output is pretty-printed because the shared Gson is.
        JsonObject root = new JsonObject();
        JsonArray ra = new JsonArray();
        for (ResearchEntry e : entries) ra.add(GSON.toJsonTree(e));
        JsonArray ba = new JsonArray();
        for (BranchMeta b : branches) ba.add(GSON.toJsonTree(b));
        root.add("entries", ra);
        root.add("branches", ba);
        return GSON.toJson(root);
    }

    /** False when the input was malformed. */
    public boolean loadFromJson(String json) {
        // Both lists are cleared before parsing. Null or blank input therefore leaves an empty
        // catalogue and still returns true, and an error partway keeps whatever was read before
        // it.
        entries.clear();
        branches.clear();
        if (json == null || json.isBlank()) return true;
        try {
            // getAsJsonObject throws when the top level is not an object, for example an array,
            // and the catch turns that into false.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("entries")) {
                for (JsonElement el : root.getAsJsonArray("entries")) {
                    ResearchEntry e = GSON.fromJson(el, ResearchEntry.class);
                    // Elements without an id are dropped. Duplicate ids are kept as separate
                    // entries, and find returns the first of them.
                    if (e != null && e.id != null) {
                        if (e.costItems == null) e.costItems = new ArrayList<>();
                        if (e.prerequisites == null) e.prerequisites = new ArrayList<>();
                        entries.add(e);
                    }
                }
            }
            if (root.has("branches")) {
                for (JsonElement el : root.getAsJsonArray("branches")) {
                    BranchMeta b = GSON.fromJson(el, BranchMeta.class);
                    // Branch elements follow the same rule: no id, not added.
                    if (b != null && b.id != null) branches.add(b);
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** Remplace toute la liste puis écrit automatiquement le JSON sur disque. */
    public void replaceAllFromJson(String json) {
        // Read into a scratch mirror first, so a malformed payload changes neither the lists nor
        // the file.
        if (!clientInstance().loadFromJson(json)) throw new IllegalArgumentException("catalogue illisible");
        // The scratch pass has already parsed this exact string, so this second parse fills the
        // real lists the same way before the file is rewritten.
        loadFromJson(json);
        save();
    }

    /**
     * This is a read-only view over the live list, so later additions and removals show through
     * it.
     */
    public List<ResearchEntry> getAll()                  { return Collections.unmodifiableList(entries); }
    public List<ResearchEntry> getByBranch(String branch) {
        // A null branch matches nothing and yields an empty list. Stream.toList returns a new
        // unmodifiable list, not a view.
        return entries.stream().filter(e -> branch != null && branch.equalsIgnoreCase(e.branch)).toList();
    }
    public Optional<ResearchEntry> find(String id) {
        if (id == null) return Optional.empty();
        // Matching ignores case, so "PROD_1" finds the entry "prod_1".
        return entries.stream().filter(e -> id.equalsIgnoreCase(e.id)).findFirst();
    }

    public void addOrReplace(ResearchEntry e) {
        // Any case variant of the id is removed, so the replacement moves to the end of the list.
        // With a null id nothing is removed. Every call rewrites the file (except on the client mirror).
        entries.removeIf(r -> r.id != null && r.id.equalsIgnoreCase(e.id));
        entries.add(e);
        save();
    }
    public boolean delete(String id) {
        // All case variants are removed in one call. A null id removes nothing and returns false,
        // and the file is written only when something was removed.
        boolean r = entries.removeIf(e -> id != null && id.equalsIgnoreCase(e.id));
        if (r) save();
        return r;
    }

    // ── Branches ──────────────────────────────────────────────────────────────

    public List<BranchMeta> getBranches() {
        // Inclure aussi les branches implicites présentes dans les entrées
        Set<String> known = new LinkedHashSet<>();
        // Ids are lower-cased, so explicit metadata "Prod" and entries using "prod" count as one
        // branch.
        for (BranchMeta bm : branches) known.add(bm.id.toLowerCase(Locale.ROOT));
        for (ResearchEntry e : entries) {
            // A null or blank branch counts as "other". Each new name appends a BranchMeta to the
            // stored list: branch "trade" adds id "trade", display name "Trade" and the book icon.
            // That metadata stays in the list and is written by the next save.
            String b = (e.branch == null || e.branch.isBlank()) ? "other" : e.branch.toLowerCase(Locale.ROOT);
            if (known.add(b)) branches.add(new BranchMeta(b, capitalize(b), "minecraft:book", "§7"));
        }
        return Collections.unmodifiableList(branches);
    }
    public Optional<BranchMeta> getBranch(String id) {
        // The call is made for its side effect, so an id such as "trade" that appears only in
        // entries is found here.
        getBranches(); // s'assure que l'implicite est peuplé
        if (id == null) return Optional.empty();
        return branches.stream().filter(b -> id.equalsIgnoreCase(b.id)).findFirst();
    }
    public void addOrReplaceBranch(BranchMeta bm) {
        // This uses the same case-insensitive remove-then-append as addOrReplace. The replaced
        // branch moves to the end, which changes the order getBranches returns.
        branches.removeIf(b -> b.id != null && b.id.equalsIgnoreCase(bm.id));
        branches.add(bm);
        save();
    }
    public boolean deleteBranch(String id) {
        // Removing the metadata of a branch that entries still use does not hide it: the next
        // getBranches recreates a default BranchMeta for that name.
        boolean r = branches.removeIf(b -> id != null && id.equalsIgnoreCase(b.id));
        if (r) save();
        return r;
    }

    /** Somme de l'effectValue pour un type donné parmi les recherches effectives. */
    public double sumEffect(Set<String> done, EffectType type) {
        // A null set gives 0. Ids are matched with contains, case included. For example, done =
        // {prod_1, prod_2} with PRODUCTION_BONUS gives 0.50 + 1.0 = 1.5, while "PROD_1" would add
        // nothing.
        if (done == null) return 0.0;
        double total = 0;
        for (ResearchEntry e : entries) {
            if (e.effectType == type && done.contains(e.id)) total += e.effectValue;
        }
        return total;
    }

    // ── Persistence ───────────────────────────────────────────────────────────

    public void save() {
        if (mirror) return;
        try {
            Path path = dataPath();
            // The config directory is created before the file is opened. Files.newOutputStream
            // truncates an existing file, and an IOException is only printed, so callers see no
            // failure.
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            JsonArray ra = new JsonArray();
            for (ResearchEntry e : entries) ra.add(GSON.toJsonTree(e));
            JsonArray ba = new JsonArray();
            for (BranchMeta b : branches) ba.add(GSON.toJsonTree(b));
            root.add("entries", ra);
            root.add("branches", ba);
            try (Writer w = new OutputStreamWriter(
                    Files.newOutputStream(path), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
        } catch (IOException e) { e.printStackTrace(); }
    }

    private void load() {
        try {
            Path path = dataPath();
            // On first run the default tree is seeded and written at once, so the file exists from
            // then on.
            if (!Files.exists(path)) {
                seedDefaults();
                save();
                return;
            }
            try (Reader r = new InputStreamReader(
                    Files.newInputStream(path), StandardCharsets.UTF_8)) {
                // parseReader on an empty file gives a JSON null, and getAsJsonObject then throws
                // into the catch below.
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                if (root.has("entries")) {
                    for (JsonElement el : root.getAsJsonArray("entries")) {
                        ResearchEntry e = GSON.fromJson(el, ResearchEntry.class);
                        if (e != null && e.id != null) {
                            if (e.costItems == null) e.costItems = new ArrayList<>();
                            if (e.prerequisites == null) e.prerequisites = new ArrayList<>();
                            entries.add(e);
                        }
                    }
                }
                if (root.has("branches")) {
                    for (JsonElement el : root.getAsJsonArray("branches")) {
                        BranchMeta b = GSON.fromJson(el, BranchMeta.class);
                        if (b != null && b.id != null) branches.add(b);
                    }
                }
            }
        } catch (Exception ex) {
            // On any read or parse error the partly filled lists are dropped and replaced by the
            // defaults. Nothing is saved here, so the file on disk stays as it was until a mutator
            // rewrites it.
            ex.printStackTrace();
            entries.clear();
            branches.clear();
            seedDefaults();
        }
    }

    private static Path dataPath() {
        return FMLPaths.CONFIGDIR.get().resolve("civilisation_research.json");
    }

    private static String capitalize(String s) {
        // Only the first character is upper-cased, so "trade" becomes "Trade". Null and the empty
        // string are returned unchanged.
        return (s == null || s.isEmpty()) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ── Seed ──────────────────────────────────────────────────────────────────

    private void seedDefaults() {
        // ── Branches ──────────────────────────────────────────────────────────
        branches.add(new BranchMeta("prod", "§6PRODUCTION",        "minecraft:golden_pickaxe", "§6"));
        // Branch ids are short lower-case keys; the entries below refer to them through their
        // branch argument.
        branches.add(new BranchMeta("def",  "§cDEFENSE/CAPTURE",   "minecraft:shield",       "§c"));
        branches.add(new BranchMeta("boost","§aBONUS DE ZONE",     "minecraft:beacon",       "§a"));

        // ── Helpers de durée ──────────────────────────────────────────────────
        final long h = 3_600_000L;
        // Durations in milliseconds: t1 = 4 × 3,600,000 = 14,400,000 (4 h), t2 = 43,200,000 (12
        // h), t4 = 172,800,000 (48 h).
        final long t1 = 4 * h;
        final long t2 = 12 * h;
        final long t4 = 48 * h;

        // ── Branche PRODUCTION : Noeud, 4h, 12h, 48h ─────────────────────────
        mk("prod_root", "Exploitation de Base", "prod",
           "Noeud racine Production. Toujours debloque. Active la collecte automatique.",
           EffectType.CUSTOM, 1.0, 0, 0,
           List.of(), List.of());

        // Each node names its parents by id in the same lower-case form as the entry ids. The
        // roots before this one have no parents, no items and duration 0.
        mk("prod_1", "Extraction I", "prod",
           "Augmente la production brute de la zone. Premier palier rapide.",
           EffectType.PRODUCTION_BONUS, 0.50, t1, 0,
           List.of("prod_root"),
           List.of(new ItemCost("minecraft:iron_ingot", 32),
                   new ItemCost("minecraft:coal",        16)));

        mk("prod_2", "Extraction II", "prod",
           "Deuxieme palier de production. Requiert Extraction I.",
           EffectType.PRODUCTION_BONUS, 1.0, t2, 0,
           List.of("prod_1"),
           List.of(new ItemCost("minecraft:iron_block", 4),
                   new ItemCost("minecraft:gold_ingot", 8)));

        mk("prod_3", "Stockage Etendu", "prod",
           "Augmente la capacite de stockage de la zone.",
           EffectType.CUSTOM, 128.0, t1, 0,
           List.of("prod_root"),
           List.of(new ItemCost("minecraft:chest",       8),
                   new ItemCost("minecraft:iron_ingot",  24)));

        mk("prod_4", "Reseau Logistique", "prod",
           "Distribution automatique aux allies. Requiert Stockage Etendu.",
           EffectType.CUSTOM, 20.0, t2, 0,
           List.of("prod_3"),
           List.of(new ItemCost("minecraft:ender_pearl", 4),
                   new ItemCost("minecraft:iron_block",  2)));

        // A node can require several parents: prod_5 needs both prod_2 and prod_4, joining the two
        // Production chains.
        mk("prod_5", "Industrie Supreme", "prod",
           "Noeud ultime Production. Requiert Extraction II et Reseau. Recherche 48h.",
           EffectType.PRODUCTION_BONUS, 2.0, t4, 0,
           List.of("prod_2", "prod_4"),
           List.of(new ItemCost("minecraft:diamond_block",  4),
                   new ItemCost("minecraft:gold_block",     8),
                   new ItemCost("minecraft:netherite_ingot",2)));

        // ── Branche DEFENSE/CAPTURE : Noeud, 4h, 12h, 48h ────────────────────
        mk("def_root", "Fortification", "def",
           "Noeud racine Defense. Toujours debloque. Active les defenses auto.",
           EffectType.FORTIFY_BONUS, 0.20, 0, 0,
           List.of(), List.of());

        mk("def_1", "Armement I", "def",
           "Augmente les degats des defenses automatiques.",
           EffectType.DEFENSE_DAMAGE, 5.0, t1, 0,
           List.of("def_root"),
           List.of(new ItemCost("minecraft:iron_sword",  1),
                   new ItemCost("minecraft:iron_ingot", 16)));

        mk("def_2", "Armement II + Poison", "def",
           "Ajoute Poison aux defenses. Requiert Armement I.",
           EffectType.DEFENSE_DAMAGE, 8.0, t2, 0,
           List.of("def_1"),
           List.of(new ItemCost("minecraft:spider_eye", 16),
                   new ItemCost("minecraft:iron_block",  3)));

        mk("def_3", "Frappe de Zone", "def",
           "Degats AoE dans un large rayon. Requiert Armement I.",
           EffectType.DEFENSE_DAMAGE, 12.0, t2, 0,
           List.of("def_1"),
           List.of(new ItemCost("minecraft:tnt",      8),
                   new ItemCost("minecraft:diamond",  4)));

        // The cap_ entries sit in the "def" branch, so branch membership comes from the branch
        // argument, not from the id prefix.
        mk("cap_1", "Tactiques de Siege", "def",
           "Accelere la capture de zones. Premier palier capture.",
           EffectType.CAPTURE_SPEED, 0.25, t1, 0,
           List.of("def_root"),
           List.of(new ItemCost("minecraft:ladder",     16),
                   new ItemCost("minecraft:iron_ingot", 24)));

        mk("cap_2", "Defense Territoriale", "def",
           "Reduit la capture ennemie. Requiert Tactiques de Siege.",
           EffectType.CAPTURE_RESIST, 0.30, t2, 0,
           List.of("cap_1"),
           List.of(new ItemCost("minecraft:obsidian",    16),
                   new ItemCost("minecraft:iron_block",   4)));

        // With def_root also done, sumEffect for FORTIFY_BONUS gives 0.20 + 2.0 = 2.20.
        mk("def_ult", "Bastion Imprenable", "def",
           "Noeud ultime Defense. Requiert Armement II, Frappe et Defense Territoriale. 48h.",
           EffectType.FORTIFY_BONUS, 2.0, t4, 0,
           List.of("def_2", "def_3", "cap_2"),
           List.of(new ItemCost("minecraft:netherite_block", 2),
                   new ItemCost("minecraft:diamond_block",   4),
                   new ItemCost("minecraft:obsidian",       32)));

        // ── Branche BONUS DE ZONE : Noeud, 4h, 12h, 48h ──────────────────────
        mk("boost_root", "Aura Territoriale", "boost",
           "Noeud racine Bonus. Toujours debloque. Active les effets de zone.",
           EffectType.CUSTOM, 0.05, 0, 0,
           List.of(), List.of());

        mk("boost_1", "Terrain Piege", "boost",
           "Applique Lenteur aux ennemis dans la zone.",
           EffectType.CUSTOM, 1.0, t1, 0,
           List.of("boost_root"),
           List.of(new ItemCost("minecraft:cobweb",     32),
                   new ItemCost("minecraft:string",     64)));

        // With boost_2 done, sumEffect for ALLY_SPEED gives 1.0. boost_root, boost_1 and boost_3
        // are CUSTOM and add nothing to that sum.
        mk("boost_2", "Territoire Sacre", "boost",
           "Vitesse et Force aux allies dans la zone.",
           EffectType.ALLY_SPEED, 1.0, t2, 0,
           List.of("boost_root"),
           List.of(new ItemCost("minecraft:beacon",    1),
                   new ItemCost("minecraft:gold_ingot", 32)));

        mk("boost_3", "Sentinelles Alliees", "boost",
           "Invoque des mobs gardiens. Requiert Terrain Piege et Territoire Sacre.",
           EffectType.CUSTOM, 2.0, t2, 0,
           List.of("boost_1", "boost_2"),
           List.of(new ItemCost("minecraft:iron_block",     8),
                   new ItemCost("minecraft:carved_pumpkin", 1)));

        mk("boost_4", "Regeneration de Zone", "boost",
           "Regeneration passive pour les allies. Requiert Territoire Sacre.",
           EffectType.ALLY_REGEN, 1.0, t2, 0,
           List.of("boost_2"),
           List.of(new ItemCost("minecraft:golden_apple", 8),
                   new ItemCost("minecraft:diamond",      4)));

        mk("boost_5", "Nexus Legendaire", "boost",
           "Noeud ultime Bonus. Requiert Sentinelles et Regen. 48h de recherche.",
           EffectType.CUSTOM, 25.0, t4, 0,
           List.of("boost_3", "boost_4"),
           List.of(new ItemCost("minecraft:nether_star",     1),
                   new ItemCost("minecraft:netherite_block", 3),
                   new ItemCost("minecraft:diamond_block",   8)));
    }

    /**
     * Appends straight to entries without saving; seedDefaults' callers decide when to write.
     */
    private void mk(String id, String name, String branch, String desc,
                    EffectType type, double val, long dur, int unios,
                    List<String> prereqs, List<ItemCost> items) {
        ResearchEntry e = new ResearchEntry();
        e.id = id; e.displayName = name; e.branch = branch;
        e.description = desc; e.effectType = type; e.effectValue = val;
        e.durationMs = dur; e.costUnios = unios;
        // addAll copies into the entry's own ArrayLists, so the immutable List.of arguments do not
        // make the entry lists immutable for later edits.
        e.prerequisites.addAll(prereqs);
        e.costItems.addAll(items);
        entries.add(e);
    }
}
