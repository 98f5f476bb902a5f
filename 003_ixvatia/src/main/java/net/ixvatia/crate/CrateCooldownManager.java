/*
 * Records in memory, per player UUID, when that player last opened a crate, and reports the player
 * as on cooldown for one second after setCooldown. Nothing is saved, so entries vanish on restart,
 * and clearCooldown or clearAll drop them early.
 */
package net.ixvatia.crate;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public class CrateCooldownManager {

    private static final long COOLDOWN_MS = 1000L;

    private final Map<UUID, Long> lastOpenTime = new HashMap<>();

    public boolean isOnCooldown(@NotNull ServerPlayer player) {
        Long last = lastOpenTime.get(player.getUUID());
        if (last == null) return false;
        return (System.currentTimeMillis() - last) < COOLDOWN_MS;
    }

    public void setCooldown(@NotNull ServerPlayer player) {
        lastOpenTime.put(player.getUUID(), System.currentTimeMillis());
    }

    public void clearCooldown(@NotNull ServerPlayer player) {
        lastOpenTime.remove(player.getUUID());
    }

    public void clearAll() {
        lastOpenTime.clear();
    }
}
