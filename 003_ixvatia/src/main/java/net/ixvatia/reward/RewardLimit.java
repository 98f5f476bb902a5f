package net.ixvatia.reward;

import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

/**
 * Nutzungslimit fuer einen Reward.
 * <ul>
 *   <li>{@code playerMax} — max. Ziehungen pro Spieler (-1 = unbegrenzt)</li>
 *   <li>{@code globalMax} — max. Ziehungen insgesamt (-1 = unbegrenzt)</li>
 *   <li>{@code cooldownSec} — Cooldown in Sekunden (0 = kein Cooldown)</li>
 * </ul>
 *
 * {@link #UNLIMITED} ist die uneingeschraenkte Variante und wird im JSON nicht
 * gespeichert.
 */
public class RewardLimit {

    public static final RewardLimit UNLIMITED = new RewardLimit(-1, -1, 0);

    private int playerMax;
    private int globalMax;
    private long cooldownSec;

    public RewardLimit(int playerMax, int globalMax, long cooldownSec) {
        this.playerMax = playerMax;
        this.globalMax = globalMax;
        // A negative cooldown is clamped, so -5 is stored as 0, meaning no cooldown.
        this.cooldownSec = Math.max(0, cooldownSec);
    }

    // ── Serialisierung ──────────────────────────────────────────────────

    @NotNull
    public static RewardLimit fromJson(@NotNull JsonObject json) {
        // Missing keys get unlimited values, so an empty "limit" object gives a limit for which
        // isUnlimited() is true.
        int pm = json.has("playerMax") ? json.get("playerMax").getAsInt() : -1;
        int gm = json.has("globalMax") ? json.get("globalMax").getAsInt() : -1;
        long cd = json.has("cooldownSec") ? json.get("cooldownSec").getAsLong() : 0;
        return new RewardLimit(pm, gm, cd);
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject j = new JsonObject();
        j.addProperty("playerMax", playerMax);
        j.addProperty("globalMax", globalMax);
        // All three fields are written, including ones that are unlimited.
        j.addProperty("cooldownSec", cooldownSec);
        return j;
    }

    // ── Konvenienz ──────────────────────────────────────────────────────

    /** True wenn keine einzige Limit-Regel gesetzt ist. */
    public boolean isUnlimited() {
        // Any negative max counts as unlimited, not only -1, so -2 behaves the same.
        return playerMax < 0 && globalMax < 0 && cooldownSec == 0;
    }

    /**
     * 0 counts as a limit, so playerMax 0 means a limit of zero draws.
     */
    public boolean hasPlayerLimit() { return playerMax >= 0; }
    public boolean hasGlobalLimit() { return globalMax >= 0; }
    public boolean hasCooldown()    { return cooldownSec > 0; }

    public int  getPlayerMax()    { return playerMax; }
    public int  getGlobalMax()    { return globalMax; }
    public long getCooldownSec()  { return cooldownSec; }

    public void setPlayerMax(int n)    { this.playerMax = n; }
    public void setGlobalMax(int n)    { this.globalMax = n; }
    public void setCooldownSec(long s) { this.cooldownSec = Math.max(0, s); }
}
