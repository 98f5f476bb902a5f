/*
 * Defines the four custom payloads of the research system and their byte codecs. Two go from
 * server to client, a player sync and an admin catalogue sync. Two go from client to server, a
 * request to start a research and an admin catalogue save. Each codec must read fields in the
 * exact order it writes them. Each TYPE id must be unique within the "civilisation" namespace.
 */
package com.belletra.civilisation.network;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payloads réseau du système de recherche : sync joueur et admin, lancement
 * d'une recherche et sauvegarde du catalogue par un admin.
 */
public final class CivilisationNetwork {
    private CivilisationNetwork() {}

    /**
     * Carries everything the player research screen needs. serverNow lets the client compare
     * activeEndsAt with the server clock rather than its own.
     */
    public record ResearchPlayerSyncPayload(String jsonCatalog, String teamName, long unios, String activeId, long activeEndsAt, Set<String> doneIds, long serverNow) implements CustomPacketPayload {
    public static final Type<ResearchPlayerSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("civilisation", "research_player_sync"));
    /**
     * Null strings are sent as empty strings, since the buffer cannot hold null. So a real empty
     * team name also comes back as null.
     */
    public static final StreamCodec<FriendlyByteBuf, ResearchPlayerSyncPayload> CODEC = StreamCodec.of(
        (b, p) -> {
            // The catalogue JSON uses a 524288-character limit on both ends; a longer string fails
            // to encode.
            b.writeUtf(p.jsonCatalog(), 524288);
            b.writeUtf(p.teamName() == null ? "" : p.teamName());
            b.writeLong(p.unios());
            b.writeUtf(p.activeId() == null ? "" : p.activeId());
            b.writeLong(p.activeEndsAt());
            // The done set is sent as an int count followed by each id. For example, {"a","b"}
            // becomes 2, "a", "b".
            b.writeInt(p.doneIds().size());
            for (String id : p.doneIds()) b.writeUtf(id);
            b.writeLong(p.serverNow());
        },
        b -> {
            String json = b.readUtf(524288);
            String team = b.readUtf();
            long unios = b.readLong();
            String aid = b.readUtf();
            long aEnds = b.readLong();
            int n = b.readInt();
            // A LinkedHashSet keeps the ids in the order they were sent.
            Set<String> done = new LinkedHashSet<>();
            for (int i = 0; i < n; i++) done.add(b.readUtf());
            long now = b.readLong();
            // Chaîne vide = absence de valeur (équipe ou recherche active)
            return new ResearchPlayerSyncPayload(json, team.isEmpty()?null:team, unios,
                aid.isEmpty()?null:aid, aEnds, done, now);
        }
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

public record ResearchAdminSyncPayload(String jsonCatalog) implements CustomPacketPayload {
    public static final Type<ResearchAdminSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("civilisation", "research_admin_sync"));
    /**
     * Carries the whole research catalogue as JSON under the same size limit as the player sync.
     */
    public static final StreamCodec<FriendlyByteBuf, ResearchAdminSyncPayload> CODEC = StreamCodec.of(
        (b, p) -> b.writeUtf(p.jsonCatalog(), 524288),
        b -> new ResearchAdminSyncPayload(b.readUtf(524288))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

public record ResearchStartPayload(String researchId) implements CustomPacketPayload {
    public static final Type<ResearchStartPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("civilisation", "research_start"));
    /**
     * Sends only the research id; the server checks and charges everything else.
     */
    public static final StreamCodec<FriendlyByteBuf, ResearchStartPayload> CODEC = StreamCodec.of(
        (b, p) -> b.writeUtf(p.researchId()),
        b -> new ResearchStartPayload(b.readUtf())
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

public record ResearchAdminSavePayload(String jsonCatalog) implements CustomPacketPayload {
    public static final Type<ResearchAdminSavePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("civilisation", "research_admin_save"));
    /**
     * Sends the full edited catalogue, which the server uses to replace the whole stored
     * catalogue.
     */
    public static final StreamCodec<FriendlyByteBuf, ResearchAdminSavePayload> CODEC = StreamCodec.of(
        (b, p) -> b.writeUtf(p.jsonCatalog(), 524288),
        b -> new ResearchAdminSavePayload(b.readUtf(524288))
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
}
