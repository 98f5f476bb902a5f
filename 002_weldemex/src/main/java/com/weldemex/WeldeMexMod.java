/*
 * Entry point the mod loader builds: it loads the configuration, hooks one setup listener on the
 * mod bus, and subscribes itself and the GUI handler on the game bus. When the game bus fires
 * command registration, the four admin commands are added to the dispatcher that event supplies.
 * Everything else here only logs.
 */
package com.weldemex;

import com.weldemex.command.GiveSpawnerCommand;
import com.weldemex.command.ListMobsCommand;
import com.weldemex.command.ReloadConfigCommand;
import com.weldemex.command.SpawnerGuiCommand;
import com.weldemex.config.WeldeMexConfig;
import com.weldemex.gui.SpawnerGuiHandler;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/**
 * WeldeMex - Mod pour NeoForge
 *
 * Permet aux administrateurs d'obtenir des Spawners spécifiques à un mob
 * via une interface graphique ou une commande.
 */
@Mod(WeldeMexMod.MOD_ID)
public class WeldeMexMod {

    public static final String MOD_ID = "weldemex";
    public static final Logger LOGGER = LogUtils.getLogger();

    public WeldeMexMod(IEventBus modEventBus, ModContainer modContainer) {
        // Chargement de la configuration
        WeldeMexConfig.load();

        // Enregistrement des event listeners NeoForge
        modEventBus.addListener(this::commonSetup);
        // Registering the instance subscribes its @SubscribeEvent methods, such as
        // onRegisterCommands; registering the Class object on the next line subscribes that
        // class's static handlers instead.
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(SpawnerGuiHandler.class);

        LOGGER.info("[WeldeMex] ======================================");
        LOGGER.info("[WeldeMex] Mod charge avec succes!");
        LOGGER.info("[WeldeMex] Mobs autorises: {}", WeldeMexConfig.getAllowedMobs().size());
        LOGGER.info("[WeldeMex] Niveau admin requis: {}", WeldeMexConfig.getAdminLevel());
        LOGGER.info("[WeldeMex] ======================================");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[WeldeMex] CommonSetup execute.");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("[WeldeMex] Enregistrement des commandes...");

        // All four commands are added to the same dispatcher, so they share the command tree built
        // for this registration pass.
        GiveSpawnerCommand.register(event.getDispatcher());
        SpawnerGuiCommand.register(event.getDispatcher());
        ListMobsCommand.register(event.getDispatcher());
        ReloadConfigCommand.register(event.getDispatcher());

        LOGGER.info("[WeldeMex] Commandes enregistrees:");
        LOGGER.info("[WeldeMex]   /givespawner <mob> [joueur]");
        LOGGER.info("[WeldeMex]   /spawnergui");
        LOGGER.info("[WeldeMex]   /spawnermobs");
        LOGGER.info("[WeldeMex]   /spawnerreload");
    }
}
