// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Registers payloads with their codec, handler and direction; the stand-in transport delivers them (see deliver). */
public class PayloadRegistrar {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new HashMap<>();

    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type.id(), new Registration<>(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type.id(), new Registration<>(codec, handler, false));
        return this;
    }

    /**
     * Stand-in transport: the payload is encoded with its codec into bytes; if someone receives it, they are decoded
     * into a new payload handed to the handler registered for that direction, with the player it concerns.
     */
    public static void deliver(CustomPacketPayload payload, boolean toClient, Player player, boolean received) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the " + (toClient ? "client" : "server"));
        }
        transmit(registration, payload, player, received);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void transmit(Registration<T> registration, CustomPacketPayload payload, Player player, boolean received) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        if (received) registration.handler().handle(registration.codec().decode(buffer), new Context(player));
    }
}
