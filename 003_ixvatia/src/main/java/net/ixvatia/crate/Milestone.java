/*
 * Holds one crate milestone, made of an opening count, a reward id and a repeat flag, and converts
 * it to and from the JSON object stored with the crate. The constructor and setOpenings both clamp
 * the count to at least 1.
 */
package net.ixvatia.crate;

import org.jetbrains.annotations.NotNull;

/**
 * Milestone configuration for crates.
 *
 * <p>When a player reaches {@code openings}, they receive the bonus
 * reward {@code rewardId} (configured on the crate).
 *
 * <p>{@code repeatable} marks whether the milestone may fire more than once.
 */
public class Milestone {

    private int openings;
    private String rewardId;
    private boolean repeatable;

    public Milestone(int openings, @NotNull String rewardId, boolean repeatable) {
        // Clamped, so 0 or -5 becomes 1 and a milestone never sits at zero openings.
        this.openings = Math.max(1, openings);
        this.rewardId = rewardId;
        this.repeatable = repeatable;
    }

    // =========================================================================
    // Serialization
    // =========================================================================

    @NotNull public static Milestone fromJson(@NotNull com.google.gson.JsonObject json) {
        // Missing keys fall back to 10 openings, an empty reward id and not repeatable; openCrate
        // skips a milestone whose reward id is empty.
        int openings = json.has("openings") ? json.get("openings").getAsInt() : 10;
        String rewardId = json.has("rewardId") ? json.get("rewardId").getAsString() : "";
        boolean repeat = json.has("repeatable") && json.get("repeatable").getAsBoolean();
        return new Milestone(openings, rewardId, repeat);
    }

    @NotNull public com.google.gson.JsonObject toJson() {
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        // Writes all three fields, so fromJson reads the same values back.
        json.addProperty("openings", openings);
        json.addProperty("rewardId", rewardId);
        json.addProperty("repeatable", repeatable);
        return json;
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public int getOpenings() { return openings; }
    @NotNull public String getRewardId() { return rewardId; }
    public boolean isRepeatable() { return repeatable; }

    /**
     * Same clamp as the constructor.
     */
    public void setOpenings(int n) { this.openings = Math.max(1, n); }
    public void setRewardId(@NotNull String id) { this.rewardId = id; }
    public void setRepeatable(boolean r) { this.repeatable = r; }
}
