/*
 * Registers the research payloads and handles each one when it arrives. The client-bound syncs
 * open screens through ResearchClientHandler. The server-bound ones start a team research or save
 * the catalogue, and all handlers run on the main thread through enqueueWork. handleStart checks
 * team, research, prerequisites and costs before charging anything, then refunds if the start
 * fails. sendPlayerSync and sendAdminSync build the outgoing syncs from the TerritoryManager's
 * research data and the economy balance.
 */
package com.belletra.civilisation.network;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.network.CivilisationNetwork.ResearchAdminSavePayload;
import com.belletra.civilisation.network.CivilisationNetwork.ResearchAdminSyncPayload;
import com.belletra.civilisation.network.CivilisationNetwork.ResearchPlayerSyncPayload;
import com.belletra.civilisation.network.CivilisationNetwork.ResearchStartPayload;
import com.belletra.civilisation.research.ResearchData;
import com.belletra.civilisation.territory.TerritoryManager;
import com.belletra.civilisation.upgrade.ZoneUpgradeManager;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Enregistre les payloads de recherche et traite leur réception côté client et serveur.
 */
@EventBusSubscriber(modid = "civilisation", bus = EventBusSubscriber.Bus.MOD)
public final class CivilisationNetworkHandler {
    private CivilisationNetworkHandler() {}

    @SubscribeEvent
    public static void onRegister(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same protocol version string to exchange these
        // payloads.
        PayloadRegistrar reg = event.registrar("1.0.0");
        reg.playToClient(ResearchPlayerSyncPayload.TYPE, ResearchPlayerSyncPayload.CODEC,
            (payload, ctx) -> ctx.enqueueWork(() -> ResearchClientHandler.openPlayer(payload)));
        reg.playToClient(ResearchAdminSyncPayload.TYPE, ResearchAdminSyncPayload.CODEC,
            (payload, ctx) -> ctx.enqueueWork(() -> ResearchClientHandler.openAdmin(payload)));
        reg.playToServer(ResearchStartPayload.TYPE, ResearchStartPayload.CODEC,
            (payload, ctx) -> ctx.enqueueWork(() -> handleStart(payload, ctx.player())));
        reg.playToServer(ResearchAdminSavePayload.TYPE, ResearchAdminSavePayload.CODEC,
            (payload, ctx) -> ctx.enqueueWork(() -> handleAdminSave(payload, ctx.player())));
    }

    /**
     * The checks run in a fixed order, and the first failure sends its message and stops. Unios
     * and items are taken only after every check passes.
     */
    private static void handleStart(ResearchStartPayload payload, Player rawPlayer) {
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        MinecraftServer server = player.getServer(); if (server == null) return;
        TerritoryManager tm = CivilisationMod.getTerritoryManager(); if (tm == null || tm.researchData == null) return;
        ResearchData rd = tm.researchData;
        EconomyData eco = EconomyData.get(server);
        String team = tm.getPlayerTeam(player.getGameProfile().getName());
        if (team == null) {
            player.sendSystemMessage(Component.literal("§cTu n'es dans aucune équipe.")); return;
        }
        TerritoryManager.TeamView tv = tm.getTeamView(team); if (tv == null) return;
        ResearchData.ResearchEntry entry = rd.find(payload.researchId()).orElse(null);
        if (entry == null) { player.sendSystemMessage(Component.literal("§cRecherche inconnue: §f" + payload.researchId())); return; }
        if (tv.activeResearchId() != null) { player.sendSystemMessage(Component.literal("§cUne recherche est déjà en cours.")); return; }
        if (tv.researchDone().contains(entry.id)) { player.sendSystemMessage(Component.literal("§6Déjà terminée.")); return; }
        // Every prerequisite id must already be in the team's done set; the first missing one is
        // named.
        for (String pr : entry.prerequisites)
            if (!tv.researchDone().contains(pr)) { player.sendSystemMessage(Component.literal("§cPrérequis manquant: §e" + pr)); return; }
        long bal = (eco == null) ? 0L : eco.getBalance(player.getUUID());
        if (bal < entry.costUnios) { player.sendSystemMessage(Component.literal("§cUnios insuffisants (§f"+bal+"§c/§e"+entry.costUnios+"§c).")); return; }
        for (ResearchData.ItemCost ic : entry.costItems) {
            int have = countItem(player, ic.itemId);
            // Example: a cost of 5 "minecraft:iron_ingot" with 3 held reports "Il manque 2x
            // iron_ingot", with the "minecraft:" prefix removed.
            if (have < ic.count) { player.sendSystemMessage(Component.literal("§cIl manque §f"+(ic.count-have)+"x "+ic.itemId.replace("minecraft:",""))); return; }
        }
        if (eco != null) eco.addBalance(player.getUUID(), -entry.costUnios);
        // Called after the balance change so the scoreboard shows the new amount.
        com.belletra.civilisation.economy.EconomyManager.syncScoreboard(player);
        for (ResearchData.ItemCost ic : entry.costItems) consumeItem(player, ic.itemId, ic.count);
        if (tm.startResearchDynamic(team, entry.id, entry.durationMs)) {
            player.sendSystemMessage(Component.literal("§a🔬 Lancée: §f" + entry.displayName));
            // Resends the player sync so the client screen shows the new active research and
            // balance.
            sendPlayerSync(player);
        } else {
            // Gives back the unios and the items taken above.
            if (eco != null) eco.addBalance(player.getUUID(), entry.costUnios);
            com.belletra.civilisation.economy.EconomyManager.syncScoreboard(player);
            for (ResearchData.ItemCost ic : entry.costItems) {
                Item item = ZoneUpgradeManager.resolveItem(ic.itemId);
                // The refund places new stacks of each cost item back in the inventory. Unknown
                // ids and air are skipped.
                if (item != null && item != Items.AIR) player.getInventory().placeItemBackInInventory(new ItemStack(item, ic.count));
            }
            player.sendSystemMessage(Component.literal("§cImpossible de lancer (déjà active ?)."));
        }
    }

    private static void handleAdminSave(ResearchAdminSavePayload payload, Player rawPlayer) {
        if (!(rawPlayer instanceof ServerPlayer player)) return;
        // Requires permission level 2; anyone else is refused before the catalogue is touched.
        if (!player.hasPermissions(2)) { player.sendSystemMessage(Component.literal("§cPermission refusée.")); return; }
        TerritoryManager tm = CivilisationMod.getTerritoryManager(); if (tm == null || tm.researchData == null) return;
        // Any exception thrown while replacing the catalogue is caught and its message sent to the
        // sender.
        try { tm.researchData.replaceAllFromJson(payload.jsonCatalog()); player.sendSystemMessage(Component.literal("§aCatalogue de recherches sauvegardé.")); }
        catch (Exception e) { player.sendSystemMessage(Component.literal("§cErreur sauvegarde: " + e.getMessage())); }
    }

    /**
     * Without a team, the sync still goes out with a null team, an empty done set, no active
     * research and an end time of 0.
     */
    public static void sendPlayerSync(ServerPlayer player) {
        MinecraftServer server = player.getServer(); if (server == null) return;
        TerritoryManager tm = CivilisationMod.getTerritoryManager();
        EconomyData eco = EconomyData.get(server);
        if (tm == null || tm.researchData == null) return;
        String team = tm.getPlayerTeam(player.getGameProfile().getName());
        TerritoryManager.TeamView tv = team == null ? null : tm.getTeamView(team);
        // The done ids are copied into a new set, so the payload does not hold the team's own set.
        Set<String> done = tv == null ? new LinkedHashSet<>() : new LinkedHashSet<>(tv.researchDone());
        String activeId = tv == null ? null : tv.activeResearchId();
        long activeEnds = tv == null ? 0L : tv.activeResearchEndsAt();
        long unios = eco == null ? 0L : eco.getBalance(player.getUUID());
        PacketDistributor.sendToPlayer(player, new ResearchPlayerSyncPayload(
            tm.researchData.toJsonString(),
            team,
            unios, activeId, activeEnds, done, System.currentTimeMillis()));
    }

    public static void sendAdminSync(ServerPlayer player) {
        // When the manager or its research data is missing, the method returns silently before the
        // permission check.
        TerritoryManager tm = CivilisationMod.getTerritoryManager(); if (tm == null || tm.researchData == null) return;
        if (!player.hasPermissions(2)) { player.sendSystemMessage(Component.literal("§cPermission refusée.")); return; }
        PacketDistributor.sendToPlayer(player, new ResearchAdminSyncPayload(tm.researchData.toJsonString()));
    }

    /**
     * Counts only stacks in the inventory's items list and matches registry ids without regard to
     * case. Empty slots add nothing, because their count is 0.
     */
    private static int countItem(ServerPlayer player, String itemId) {
        int total = 0;
        for (ItemStack s : player.getInventory().items) {
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(s.getItem());
            if (rl != null && rl.toString().equalsIgnoreCase(itemId)) total += s.getCount();
        }
        return total;
    }

    /**
     * Takes items slot by slot in inventory order until enough are removed. Example: for 5 items
     * with stacks of 3 and 4, it takes 3 from the first stack and 2 from the second, leaving 2
     * there. It depends on countItem having checked the total first.
     */
    private static void consumeItem(ServerPlayer player, String itemId, int count) {
        int remaining = count;
        for (int i = 0; i < player.getInventory().items.size() && remaining > 0; i++) {
            ItemStack s = player.getInventory().items.get(i);
            ResourceLocation rl = BuiltInRegistries.ITEM.getKey(s.getItem());
            if (rl != null && rl.toString().equalsIgnoreCase(itemId)) { int take = Math.min(remaining, s.getCount()); s.shrink(take); remaining -= take; }
        }
    }
}
