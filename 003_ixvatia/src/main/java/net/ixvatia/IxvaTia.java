/*
 * Mod entry point that ties the crate system's lifetime to the server's. The constructor only
 * registers listeners. On server start it builds a KeyManager and a CrateManager that receives it,
 * loads both and logs their counts. On server stop it removes holograms, saves crate data and
 * drops both references. The static getters are how the rest of the mod reaches these managers, so
 * they return null before a server starts and after it stops, and callers such as the event
 * listeners check for that.
 */
package net.ixvatia;

import com.mojang.logging.LogUtils;

import net.ixvatia.command.CratesCommand;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.key.KeyManager;
import net.ixvatia.reward.RarityManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

@Mod(IxvaTia.MODID)
public class IxvaTia {

    public static final String MODID = "ixvatia";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static CrateManager crateManager;
    private static KeyManager keyManager;

    public IxvaTia(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);

        // Server lifecycle and command events go to the game bus, while setup goes to the mod bus
        // that the loader passes in.
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LOGGER.info("[IxvaTia] Common setup complete.");
    }

    private void onServerStarting(ServerStartingEvent event) {
        // The key manager is built first because the crate manager's constructor takes it.
        keyManager   = new KeyManager(event.getServer());
        crateManager = new CrateManager(event.getServer(), keyManager);

        keyManager.load();
        crateManager.load();

        LOGGER.info("[IxvaTia] Loaded {} key(s) and {} crate(s).",
                keyManager.getKeys().size(), crateManager.getCrates().size());
    }

    private void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[IxvaTia] Server stopping — saving data and removing holograms.");
        if (crateManager != null) {
            // Holograms are removed before saving. The field is cleared afterwards so
            // getCrateManager returns null once the server is gone.
            crateManager.getHologramManager().removeAll();
            crateManager.saveAll();
            crateManager = null;
        }
        keyManager = null;
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        CratesCommand.register(event.getDispatcher());
        LOGGER.info("[IxvaTia] Commands registered.");
    }

    public static CrateManager getCrateManager() { return crateManager; }
    public static KeyManager getKeyManager()     { return keyManager; }
    public static RarityManager getRarityManager() {
        // Returns null whenever no crate manager exists, as before the first server start or after
        // a stop.
        return crateManager != null ? crateManager.getRarityManager() : null;
    }
}
