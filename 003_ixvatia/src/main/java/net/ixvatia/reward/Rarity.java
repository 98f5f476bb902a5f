/*
 * Holds one rarity tier: a lowercase id, a display name, a color code and a roll weight, with four
 * preset tiers and a JSON form. The id is fixed once built, while the other three fields can be
 * changed by setters. toJson writes only those three, so the id travels as the key of the
 * enclosing JSON object, which is where fromJson gets it.
 */
package net.ixvatia.reward;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

/**
 * Rarity definiert Seltenheitsstufen für Rewards.
 * Jede Seltenheitsstufe hat einen Namen, eine Farbe und ein Rolling-Gewicht.
 */
public class Rarity {

    private final String id;          // z.B. "common"
    private String displayName;       // z.B. "§aCommon"
    private String color;             // z.B. "§a" (Minecraft-Farbcode)
    private double rollWeight;        // Gewicht fuer Rolling-Mechaniken

    public Rarity(@NotNull String id, @NotNull String displayName, @NotNull String color, double rollWeight) {
        // Ids are lowercased so that "Rare" and "rare" become the same id.
        this.id = id.toLowerCase();
        this.displayName = displayName;
        this.color = color;
        this.rollWeight = rollWeight;
    }

    // Convenience factory methods
    public static Rarity common() { return new Rarity("common", "§aCommon", "§a", 70.0); }
    /**
     * The four preset weights 70, 20, 8 and 2 add up to 100.
     */
    public static Rarity uncommon() { return new Rarity("uncommon", "§2Uncommon", "§2", 20.0); }
    public static Rarity rare() { return new Rarity("rare", "§bRare", "§b", 8.0); }
    public static Rarity epic() { return new Rarity("epic", "§5Epic", "§5", 2.0); }

    // Serialization ----------------------------------------------------------

    @NotNull
    public static Rarity fromJson(@NotNull String id, @NotNull JsonObject json) {
        // Missing fields fall back to defaults: fromJson("Epic", {}) yields id "epic", display
        // name "Epic" (the id as passed, not lowercased), color "§f" and weight 10.0. A field of
        // the wrong JSON type makes getAs* throw.
        String name = json.has("displayName") ? json.get("displayName").getAsString() : id;
        String color = json.has("color") ? json.get("color").getAsString() : "§f";
        double weight = json.has("rollWeight") ? json.get("rollWeight").getAsDouble() : 10.0;
        return new Rarity(id, name, color, weight);
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject j = new JsonObject();
        j.addProperty("displayName", displayName);
        j.addProperty("color", color);
        j.addProperty("rollWeight", rollWeight);
        return j;
    }

    // Getters / Setters ------------------------------------------------------

    @NotNull public String getId() { return id; }
    @NotNull public String getDisplayName() { return displayName; }
    @NotNull public String getColor() { return color; }
    public double getRollWeight() { return rollWeight; }

    public void setDisplayName(@NotNull String n) { this.displayName = n; }
    public void setColor(@NotNull String c) { this.color = c; }
    public void setRollWeight(double w) { this.rollWeight = w; }

    /**
     * Gibt den farbig formatierten Namen zurück.
     */
    @NotNull
    public String getColoredName() {
        // The color code is put in front of the display name, so a rarity loaded with only
        // defaults for id "epic" gives "§fepic".
        return this.color + this.displayName;
    }
}
