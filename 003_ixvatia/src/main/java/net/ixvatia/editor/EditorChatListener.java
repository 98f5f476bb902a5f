package net.ixvatia.editor;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Intercepts player chat messages when they are in text-input mode
 * within the Crate Editor GUI. Cancels the message from reaching other
 * players and forwards the input to the registered callback.
 */
@EventBusSubscriber(modid = "ixvatia")
public class EditorChatListener {

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        // pollInput removes the callback, so only the first chat message after awaitInput is
        // captured; later messages reach public chat as usual.
        Consumer<String> callback = EditorManager.pollInput(player.getUUID());
        if (callback == null) return;

        // Cancel the chat so the message doesn't appear publicly
        event.setCanceled(true);

        String input = event.getRawText().trim();
        // A blank message still uses up the callback and is hidden from chat, so the player leaves
        // input mode with nothing applied.
        if (!input.isEmpty()) {
            // Run the callback on the main server thread
            player.getServer().execute(() -> callback.accept(input));
        }
    }

    /**
     * Dropping the pending callback on logout stops a stale entry from capturing the player's
     * first message after rejoining.
     */
    @SubscribeEvent
    public static void onDisconnect(PlayerEvent.PlayerLoggedOutEvent event) {
        EditorManager.cancel(event.getEntity().getUUID());
    }
}
