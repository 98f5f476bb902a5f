package com.weldemex.gui;

import com.weldemex.WeldeMexMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Handler pour les clics GUI des spawners.
 * Gère les événements de slot click directement côté serveur.
 */
public class SpawnerGuiPacketHandler {

    /**
     * Gère un clic sur un slot du GUI des spawners.
     */
    public static void onSlotClicked(ServerPlayer player, int slotIndex, SpawnerGuiMenu menu) {
        // Indices outside 0..53 are rejected before the container lookup. Any exception is logged
        // by message only, and the click is ignored.
        try {
            // Vérifier que l'index est valide
            if (slotIndex < 0 || slotIndex >= 54) {
                return;
            }
            
            // Récupérer l'objet du slot cliqué
            ItemStack clickedItem = menu.getGuiContainer().getItem(slotIndex);
            
            // Empty slots stop here. handleSpawnerClick still checks that the item is a spawner.
            if (clickedItem.isEmpty()) {
                return;
            }
            
            // Traiter le clic sur le spawner
            SpawnerGuiHandler.handleSpawnerClick(player, clickedItem);
            
        } catch (Exception e) {
            WeldeMexMod.LOGGER.error("[WeldeMex] Erreur lors du traitement du clic GUI: {}", e.getMessage());
        }
    }
}
