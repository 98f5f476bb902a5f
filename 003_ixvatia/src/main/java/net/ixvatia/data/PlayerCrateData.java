package net.ixvatia.data;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

/**
 * Per-player, per-crate persistent data.
 * <p>
 * Tracks total openings (for milestone triggers), the index of the next
 * milestone to fire, and an optional cooldown expiry timestamp.
 */
public class PlayerCrateData {

    // ── Persisted fields ──────────────────────────────────────────────────────
    private int totalOpenings = 0;
    private int milestoneIndex = 0; // next milestone to check (0-based)
    private long cooldownUntil = 0L; // Unix epoch ms; 0 = no cooldown

    // ── Serialization ─────────────────────────────────────────────────────────

    public static @NotNull PlayerCrateData fromJson(@NotNull JsonObject json) {
        // Each missing field falls back to 0, so a file lacking one still loads.
        PlayerCrateData d = new PlayerCrateData();
        d.totalOpenings = json.has("totalOpenings") ? json.get("totalOpenings").getAsInt() : 0;
        d.milestoneIndex = json.has("milestoneIndex") ? json.get("milestoneIndex").getAsInt() : 0;
        d.cooldownUntil = json.has("cooldownUntil") ? json.get("cooldownUntil").getAsLong() : 0L;
        return d;
    }

    public @NotNull JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("totalOpenings", totalOpenings);
        obj.addProperty("milestoneIndex", milestoneIndex);
        obj.addProperty("cooldownUntil", cooldownUntil);
        return obj;
    }

    // ── Openings ──────────────────────────────────────────────────────────────

    public void incrementOpenings() {
        totalOpenings++;
    }

    public void incrementMilestoneIndex() {
        milestoneIndex++;
    }

    // ── Cooldown ──────────────────────────────────────────────────────────────

    /**
     * Sets a cooldown lasting {@code seconds} from now.
     */
    public void setCooldown(long seconds) {
        // Example: 90 seconds sets cooldownUntil to now + 90000 ms. With 0 seconds, the cooldown
        // expires at once.
        cooldownUntil = System.currentTimeMillis() + (seconds * 1000L);
    }

    /**
     * Clears the cooldown.
     */
    public void clearCooldown() {
        cooldownUntil = 0L;
    }

    /**
     * Returns true if the player is currently on cooldown.
     */
    public boolean isOnCooldown() {
        // The > 0 check keeps 0 reserved for no cooldown.
        return cooldownUntil > 0L && System.currentTimeMillis() < cooldownUntil;
    }

    /**
     * Returns remaining cooldown in seconds, or 0 if not on cooldown.
     */
    public long getRemainingCooldown() {
        if (!isOnCooldown())
            return 0L;
        // Integer division truncates, so 1500 ms left reads as 1 second. The max keeps the result
        // from going negative if the clock passes cooldownUntil after the check.
        return Math.max(0L, (cooldownUntil - System.currentTimeMillis()) / 1000L);
    }

    // ── Getters / Setters ─────────────────────────────────────────────────────

    public int getTotalOpenings() {
        return totalOpenings;
    }

    public int getMilestoneIndex() {
        return milestoneIndex;
    }

    public long getCooldownUntil() {
        return cooldownUntil;
    }

    public void setTotalOpenings(int n) {
        // The setters clamp negatives to 0; the increment methods do not clamp.
        totalOpenings = Math.max(0, n);
    }

    public void setMilestoneIndex(int n) {
        milestoneIndex = Math.max(0, n);
    }
}
