/*
 * Builds one shared set of game-system managers as static fields, hooks their handlers and a few
 * of its own forwarding methods onto the NeoForge game event bus, and registers every command tree
 * with those same instances, so commands and listeners act on the same state. One
 * CaptureSyncManager instance is handed to the capture runtime, zone protection and spawn
 * protection managers, and the TerritoryManager is shared with the research effects manager and
 * exposed through a static getter. At login the scoreboard is synced and the pinned quest
 * restored, then the player goes to their personal respawn point or, on a first join only, to the
 * common spawn. Chat messages go first to whichever GUI is waiting for typed input, and only
 * otherwise to the quest chat handler.
 */
package com.belletra.civilisation;

import com.mojang.brigadier.CommandDispatcher;
import com.belletra.civilisation.antixray.XrayProtectionManager;
import com.belletra.civilisation.capture.CaptureRuntimeManager;
import com.belletra.civilisation.capture.CaptureSyncManager;
import com.belletra.civilisation.command.CivilisationCommands;
import com.belletra.civilisation.economy.CivScoreboard;
import com.belletra.civilisation.economy.EconomyCommands;
import com.belletra.civilisation.economy.EconomyManager;
import com.belletra.civilisation.home.HomeTeleportManager;
import com.belletra.civilisation.merchant.MerchantCommands;
import com.belletra.civilisation.merchant.MerchantRegistry;
import com.belletra.civilisation.protection.ProtectionManager;
import com.belletra.civilisation.quest.QuestCommands;
import com.belletra.civilisation.quest.QuestManager;
import com.belletra.civilisation.research.ResearchCommands;
import com.belletra.civilisation.research.ResearchEffectsManager;
import com.belletra.civilisation.research.ResearchGui;
import com.belletra.civilisation.resourcesys.ResourceCommands;
import com.belletra.civilisation.resourcesys.ResourceManager;
import com.belletra.civilisation.rewards.ZoneRewardsManager;
import com.belletra.civilisation.soldier.SoldierCommands;
import com.belletra.civilisation.soldier.SoldierRegistry;
import com.belletra.civilisation.spawn.SpawnProtectionManager;
import com.belletra.civilisation.spawn.SpawnTeleportManager;
import com.belletra.civilisation.territory.TerritoryCommands;
import com.belletra.civilisation.territory.TerritoryManager;
import com.belletra.civilisation.tpa.TpaManager;
import com.belletra.civilisation.upgrade.ProductionGui;
import com.belletra.civilisation.upgrade.ZoneUpgradeGui;
import com.belletra.civilisation.vote.VoteManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@Mod("civilisation")
public final class CivilisationMod {
    public static final String MOD_ID = "civilisation";
    /**
     * This key, in the PlayerPersisted sub-tag of the persistent data, marks a player as already
     * welcomed. It is set only after a successful spawn teleport, so a first teleport that fails
     * is tried again at the next login.
     */
    private static final String FIRST_JOIN_TAG = "civilisation_first_join_done";

    /**
     * Declared before the three managers that take it in their constructors; moving it below them
     * would be an illegal forward reference and would not compile.
     */
    private static final CaptureSyncManager CAPTURE_SYNC_MANAGER = new CaptureSyncManager();
    private static final CaptureRuntimeManager CAPTURE_RUNTIME_MANAGER = new CaptureRuntimeManager(CAPTURE_SYNC_MANAGER);
    private static final ProtectionManager PROTECTION_MANAGER = new ProtectionManager(CAPTURE_SYNC_MANAGER);
    private static final ZoneRewardsManager ZONE_REWARDS_MANAGER = new ZoneRewardsManager();
    private static final TpaManager TPA_MANAGER = new TpaManager();
    private static final HomeTeleportManager HOME_TELEPORT_MANAGER = new HomeTeleportManager();
    private static final SpawnProtectionManager SPAWN_PROTECTION_MANAGER = new SpawnProtectionManager(CAPTURE_SYNC_MANAGER);
    private static final SpawnTeleportManager SPAWN_TELEPORT_MANAGER = new SpawnTeleportManager();
    private static final VoteManager VOTE_MANAGER = new VoteManager();
    private static final XrayProtectionManager XRAY_PROTECTION_MANAGER = new XrayProtectionManager();
    private static final ResourceManager RESOURCE_MANAGER = new ResourceManager();
    private static final QuestManager QUEST_MANAGER = new QuestManager();
    private static final TerritoryManager TERRITORY_MANAGER = new TerritoryManager();
    /**
     * Receives the same TerritoryManager that TERRITORY_MANAGER holds, so research effects see the
     * territory state that the territory listeners and commands change.
     */
    private static final ResearchEffectsManager RESEARCH_EFFECTS = new ResearchEffectsManager(TERRITORY_MANAGER);

    /**
     * Static access to the single territory manager for code that has no reference to this mod
     * instance.
     */
    public static TerritoryManager getTerritoryManager() { return TERRITORY_MANAGER; }
    /**
     * NeoForge passes the mod event bus here; only the merchant and soldier registries are
     * attached to it, while every gameplay listener goes on NeoForge.EVENT_BUS, and each method
     * reference's parameter type selects the event it receives.
     */
    public CivilisationMod(IEventBus modEventBus) {
        MerchantRegistry.register(modEventBus);
        SoldierRegistry.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(CAPTURE_RUNTIME_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onPlaceBlock);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onMultiPlaceBlock);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onExplosionDetonate);
        NeoForge.EVENT_BUS.addListener(PROTECTION_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onPlaceBlock);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onMultiPlaceBlock);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(SPAWN_PROTECTION_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(ZONE_REWARDS_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(TPA_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(HOME_TELEPORT_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(SPAWN_TELEPORT_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(XRAY_PROTECTION_MANAGER::onBreakBlock);
        NeoForge.EVENT_BUS.addListener(XRAY_PROTECTION_MANAGER::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(XRAY_PROTECTION_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onBreakBlockQuest);
        NeoForge.EVENT_BUS.addListener(this::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(this::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerChat);
        NeoForge.EVENT_BUS.addListener(TERRITORY_MANAGER::onServerTick);
        NeoForge.EVENT_BUS.addListener(TERRITORY_MANAGER::onPlayerRespawn);
        NeoForge.EVENT_BUS.addListener(RESEARCH_EFFECTS::onServerTick);
        NeoForge.EVENT_BUS.addListener(RESEARCH_EFFECTS::onExplosion);
    }

    /**
     * The scoreboard is prepared once the server has fully started, before any login calls
     * syncScoreboard.
     */
    private void onServerStarted(ServerStartedEvent event) {
        EconomyManager.initScoreboard(event.getServer());
    }

    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs before either teleport attempt, so the scoreboard and pinned quest are restored
            // even when the method returns early.
            EconomyManager.syncScoreboard(player);
            QUEST_MANAGER.restorePinnedQuest(player);
            // Priorité 1 : point de respawn personnel
            if (SPAWN_TELEPORT_MANAGER.teleportToPersonalRespawnNow(player)) {
                // A successful personal-respawn teleport ends the login handling here, so the
                // first-join flag is neither checked nor set on that login.
                return;
            }
            // Priorité 2 : première connexion uniquement
            CompoundTag persistent = player.getPersistentData();
            // Only the PlayerPersisted sub-tag is kept across a death; a flag stored at the top
            // level by earlier versions still counts.
            CompoundTag persisted = persistent.getCompound(Player.PERSISTED_NBT_TAG);
            // The flag is read both inside PlayerPersisted and at the top level of the persistent
            // data; if either is true the spawn teleport and welcome message are skipped.
            if (!persisted.getBoolean(FIRST_JOIN_TAG) && !persistent.getBoolean(FIRST_JOIN_TAG)) {
                if (SPAWN_TELEPORT_MANAGER.teleportToSpawnNow(player)) {
                    persisted.putBoolean(FIRST_JOIN_TAG, true);
                    // getCompound returns a new detached tag when PlayerPersisted is absent, so it
                    // is put back explicitly; without this the flag set on a first login would not
                    // be stored.
                    persistent.put(Player.PERSISTED_NBT_TAG, persisted);
                    player.sendSystemMessage(Component.literal("§6Bienvenue ! Tu as été téléporté au spawn."));
                }
            }
        }
    }

    /**
     * Only the CivScoreboard entry is cleared here; the anti-xray manager drops its own per-player
     * data through its separate logout listener.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            CivScoreboard.removePlayer(player);
        }
    }

    private void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Si le joueur a un bed/ancre personnelle, Minecraft le gère déjà
            if (player.getRespawnPosition() != null) return;
            // Sinon téléport au spawn commun
            SPAWN_TELEPORT_MANAGER.teleportToSpawnNow(player);
        }
    }

    /**
     * Thin forwarders so the quest manager's handlers are registered through this class; each
     * passes the event through unchanged.
     */
    private void onBreakBlockQuest(BlockEvent.BreakEvent event) {
        QUEST_MANAGER.onBreakBlock(event);
    }

    private void onLivingDeath(LivingDeathEvent event) {
        QUEST_MANAGER.onLivingDeath(event);
    }

    private void onPlayerTick(PlayerTickEvent.Post event) {
        QUEST_MANAGER.onPlayerTick(event);
    }

    /**
     * Checks GUIs in a fixed order: ZoneUpgradeGui, then ProductionGui, then ResearchGui, and the
     * first with pending input for this UUID receives the message. For example, a player waiting
     * on both a zone upgrade and a production input has the message handled only by
     * ZoneUpgradeGui.
     */
    private void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();
        if (ZoneUpgradeGui.hasPendingInput(player.getUUID())) {
            // The message is hidden from chat only when the handler returns true; the return runs
            // either way, so a refused input still reaches public chat but never the later GUIs or
            // the quest handler.
            if (ZoneUpgradeGui.handleChatInput(player, message)) event.setCanceled(true);
            return;
        }
        if (ProductionGui.hasPendingInput(player.getUUID())) {
            if (ProductionGui.handleChatInput(player, message)) event.setCanceled(true);
            return;
        }
        if (ResearchGui.hasPendingInput(player.getUUID())) {
            if (ResearchGui.handleChatInput(player, message)) event.setCanceled(true);
            return;
        }
        // Reached only when none of the three GUIs is waiting for input from this player.
        QuestCommands.onServerChat(event, QUEST_MANAGER);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Passes the same static instances whose listeners were registered in the constructor, so
        // command actions and event handling share pending requests and state.
        CivilisationCommands.register(dispatcher, CAPTURE_RUNTIME_MANAGER, CAPTURE_SYNC_MANAGER, ZONE_REWARDS_MANAGER, TPA_MANAGER, HOME_TELEPORT_MANAGER, SPAWN_TELEPORT_MANAGER, VOTE_MANAGER);
        EconomyCommands.register(dispatcher);
        QuestCommands.register(dispatcher, QUEST_MANAGER);
        ResourceCommands.register(dispatcher, RESOURCE_MANAGER);
        TerritoryCommands.register(dispatcher, TERRITORY_MANAGER);
        MerchantCommands.register(dispatcher);
        SoldierCommands.register(dispatcher);
        ResearchCommands.register(dispatcher);
    }
}
