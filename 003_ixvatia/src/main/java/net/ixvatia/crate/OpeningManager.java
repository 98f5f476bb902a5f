package net.ixvatia.crate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Manages all concurrent crate opening animations.
 *
 * <p>
 * Each player can have at most one active animation at a time. Call
 * {@link #tick()} every server tick; completed/cancelled animations are removed
 * automatically.
 */
public class OpeningManager {

    /**
     * One entry per player UUID. A second start for the same player replaces the earlier
     * animation, which then stops being ticked.
     */
    private final Map<UUID, OpeningAnimation> active = new HashMap<>();

    /**
     * Start a new opening animation for the given player / crate / reward.
     *
     * @param animation the configured {@link OpeningAnimation} to register
     */
    public void start(@NotNull OpeningAnimation animation) {
        active.put(animation.getPlayer().getUUID(), animation);
    }

    /**
     * Tick all active animations. Automatically removes completed animations.
     * Call once per server tick.
     */
    public void tick() {
        if (active.isEmpty())
            return;

        // Keys are collected and removed after the loop, because removing from a HashMap while
        // iterating its entry set throws ConcurrentModificationException.
        List<UUID> finished = new ArrayList<>();
        for (var entry : active.entrySet()) {
            boolean stillRunning = entry.getValue().tick();
            if (!stillRunning)
                finished.add(entry.getKey());
        }
        finished.forEach(active::remove);
    }

    /**
     * Whether this player currently has an active opening animation.
     *
     * @param player the player to check
     */
    public boolean isAnimating(@NotNull ServerPlayer player) {
        return active.containsKey(player.getUUID());
    }

    /**
     * Cancel ALL active animations without granting rewards.
     */
    public void clear() {
        // Dropped animations never reach their reveal, so onReveal does not run for them.
        active.clear();
    }
}
