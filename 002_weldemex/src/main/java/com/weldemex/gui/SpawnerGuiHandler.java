package com.weldemex.gui;

import com.weldemex.WeldeMexMod;
import com.weldemex.config.WeldeMexConfig;
import com.weldemex.util.SpawnerHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/**
 * Gestionnaire d'événements pour le GUI des spawners.
 */
public class SpawnerGuiHandler {

    /**
     * Appelé quand un joueur ouvre le GUI.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getContainer() instanceof SpawnerGuiMenu) {
            WeldeMexMod.LOGGER.debug("[WeldeMex] GUI ouvert par: {}", 
                    event.getEntity().getName().getString());
        }
    }

    /**
     * Appelé quand un joueur ferme le GUI.
     */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getContainer() instanceof SpawnerGuiMenu) {
            WeldeMexMod.LOGGER.debug("[WeldeMex] GUI fermé par: {}", 
                    event.getEntity().getName().getString());
        }
    }

    /**
     * Gère un clic sur un spawner dans le GUI.
     * Cette méthode est appelée depuis le packet handler.
     */
    public static void handleSpawnerClick(ServerPlayer player, ItemStack slotItem) {
        // Anything other than a non-empty spawner stack is ignored silently. Permission is checked
        // before the item data is read, using the configured level, where 0 admits every player.
        if (slotItem.isEmpty() || !slotItem.is(Items.SPAWNER)) {
            return;
        }
        
        // Vérifier les permissions
        if (!player.hasPermissions(WeldeMexConfig.getAdminLevel())) {
            player.sendSystemMessage(Component.literal("§cVous n'avez pas la permission d'utiliser WeldeMex."));
            return;
        }
        
        // Extraire le mob type du spawner
        String mobId = SpawnerHelper.extractMobFromSpawner(slotItem);
        
        // The id comes raw from the item NBT. isMobAllowed lowercases it and adds the namespace
        // before comparing. The allow check runs again at click time because the config may have
        // been reloaded after the GUI was filled.
        if (mobId == null || mobId.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cErreur : impossible de lire le type de mob du spawner."));
            return;
        }
        
        // Vérifier si le mob est autorisé
        if (!WeldeMexConfig.isMobAllowed(mobId)) {
            player.sendSystemMessage(Component.literal("§cCe mob n'est plus autorisé dans la configuration."));
            return;
        }
        
        // Créer une copie du spawner
        ItemStack spawnerCopy = slotItem.copy();
        
        // Essayer d'ajouter à l'inventaire
        boolean added = player.getInventory().add(spawnerCopy);
        String displayName = SpawnerHelper.getMobDisplayName(mobId);
        
        // Only the copy is given or dropped, so the stack in the GUI slot stays in place for
        // further clicks. When the inventory cannot take the copy, it lands on the ground instead
        // of being lost.
        if (!added) {
            player.drop(spawnerCopy, false);
            player.sendSystemMessage(Component.literal("§eInventaire plein : le §6Spawner " + displayName + " §ea été posé au sol."));
        } else {
            player.sendSystemMessage(Component.literal("§a§6Spawner §e" + displayName + " §aajouté à votre inventaire !"));
        }
        
        WeldeMexMod.LOGGER.info("[WeldeMex] {} a obtenu un spawner {} via le GUI.", 
                player.getName().getString(), mobId);
    }
}
