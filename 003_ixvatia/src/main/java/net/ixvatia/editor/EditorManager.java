package net.ixvatia.editor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks which players are awaiting free-text input via chat.
 * The {@link net.ixvatia.editor.EditorChatListener} calls
 * {@link #pollInput(UUID)} on every chat message.
 */
public class EditorManager {

    /** UUID → callback that will receive the typed string (already trimmed). */
    private static final Map<UUID, Consumer<String>> PENDING = new HashMap<>();

    private EditorManager() {}

    /**
     * Puts the player into "awaiting input" mode.
     * The next chat message they send will be forwarded to {@code callback}
     * and NOT broadcast to the server.
     */
    public static void awaitInput(@NotNull ServerPlayer player,
                                  @NotNull Consumer<String> callback) {
        // Replaces any callback already pending for this player; only the latest one ever runs.
        PENDING.put(player.getUUID(), callback);
    }

    /**
     * Called from {@link net.ixvatia.editor.EditorChatListener} on every chat message.
     * Returns the pending callback (and removes it) if the player was awaiting input,
     * otherwise returns {@code null}.
     */
    @Nullable
    public static Consumer<String> pollInput(@NotNull UUID uuid) {
        // Remove-and-return makes each callback single-use, even if the callback later ignores the
        // input.
        return PENDING.remove(uuid);
    }

    public static boolean isAwaiting(@NotNull ServerPlayer player) {
        return PENDING.containsKey(player.getUUID());
    }

    /**
     * Does nothing when no input is pending.
     */
    public static void cancel(@NotNull UUID uuid) {
        PENDING.remove(uuid);
    }
}
