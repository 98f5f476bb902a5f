package com.belletra.civilisation.network;

import com.belletra.civilisation.client.gui.research.ResearchAdminScreen;
import com.belletra.civilisation.client.gui.research.ResearchPlayerScreen;

import net.minecraft.client.Minecraft;

/**
 * Entry points for research sync payloads received on the client; each either opens the matching
 * screen or handles an already open one.
 */
public final class ResearchClientHandler {

    private ResearchClientHandler() {}

    public static void openPlayer(CivilisationNetwork.ResearchPlayerSyncPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Mise à jour en place si l'écran est déjà ouvert, sinon ouverture.
        if (mc.screen instanceof ResearchPlayerScreen rps) {
            rps.applySync(payload);
        } else {
            mc.setScreen(new ResearchPlayerScreen(payload));
        }
    }

    public static void openAdmin(CivilisationNetwork.ResearchAdminSyncPayload payload) {
        // Un re-sync (bouton « Reload ») remplace l'écran déjà ouvert par le catalogue du serveur.
        // Only the JSON catalog from the payload is passed to the admin screen.
        Minecraft.getInstance().setScreen(new ResearchAdminScreen(payload.jsonCatalog()));
    }
}
