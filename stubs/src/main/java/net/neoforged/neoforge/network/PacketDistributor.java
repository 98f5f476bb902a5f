// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends payloads between the server and the one stand-in client, which plays as the host's current player. */
public final class PacketDistributor {
    /** Only the client's own player receives it; for other players it is encoded and dropped (no client). */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer client = Minecraft.getInstance().player;
        boolean received = client != null && client.serverPlayer == player;
        PayloadRegistrar.deliver(payload, true, player, received);
        for (CustomPacketPayload other : payloads) PayloadRegistrar.deliver(other, true, player, received);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        LocalPlayer client = Minecraft.getInstance().player;
        if (client == null) throw new IllegalStateException("The client is not connected to a server");
        PayloadRegistrar.deliver(payload, false, client.serverPlayer, true);
        for (CustomPacketPayload other : payloads) PayloadRegistrar.deliver(other, false, client.serverPlayer, true);
    }
}
