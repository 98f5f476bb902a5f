// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;
import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    /** Runs the task on the game thread (here at once: everything runs on one thread). */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** On the server the sender; on the client the client's player. */
    Player player();
}
