/*
 * Lists the soldiers in a player's reserve and places one in the world on click. The server
 * constructor copies the player's reserve from SoldierStorageData, writeEntries sends it, and the
 * buffer constructor rebuilds it on the client. On a click the server takes the entry at the same
 * index out of storage, creates a SoldierEntity, applies the stats and owner, and adds it at the
 * player's position.
 */
package com.belletra.civilisation.soldier;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Menu de RÉSERVE du joueur : liste des soldats stockés.
 * Clic sur un soldat = le « spawn » (place le mob devant le joueur, le consomme de la réserve).
 */
public class ReserveMenu extends AbstractContainerMenu {

    public final List<SoldierStats> entries = new ArrayList<>();
    public Player owner;

    public ReserveMenu(int id, Inventory playerInv) {
        super(SoldierRegistry.RESERVE_MENU.get(), id);
        this.owner = playerInv.player;
        if (owner instanceof ServerPlayer sp) {
            entries.addAll(SoldierStorageData.get(sp.getServer()).reserveOf(sp.getUUID()));
        }
    }

    public ReserveMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(SoldierRegistry.RESERVE_MENU.get(), id);
        this.owner = playerInv.player;
        // Reads the fields in the order writeEntries writes them: count, then name, health,
        // attack, speed, armor, rank and price.
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            String name = buf.readUtf();
            double health = buf.readDouble();
            double attack = buf.readDouble();
            double speed = buf.readDouble();
            double armor = buf.readDouble();
            int rank = buf.readVarInt();
            int price = buf.readVarInt();
            // Only the displayed fields travel over the network, so each client entry gets a
            // random UUID.
            entries.add(new SoldierStats(UUID.randomUUID(), name, health, attack, speed, armor, rank, price));
        }
    }

    public void writeEntries(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entries.size());
        for (SoldierStats s : entries) {
            buf.writeUtf(s.name);
            buf.writeDouble(s.maxHealth);
            buf.writeDouble(s.attackDamage);
            buf.writeDouble(s.movementSpeed);
            buf.writeDouble(s.armor);
            buf.writeVarInt(s.rank);
            buf.writeVarInt(s.price);
        }
    }

    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    /** Clic sur une entrée : spawn le soldat dans le monde devant ce joueur. */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer sp)) return false;
        // buttonId indexes both entries and the stored reserve, so the two must hold the same
        // order; removing from both on success keeps them aligned.
        if (buttonId < 0 || buttonId >= entries.size()) return false;

        SoldierStorageData store = SoldierStorageData.get(sp.getServer());
        SoldierStats stats = store.removeFromReserve(sp.getUUID(), buttonId);
        if (stats == null) {
            sp.sendSystemMessage(Component.literal("§cSoldat introuvable."));
            return false;
        }

        net.minecraft.server.level.ServerLevel lvl = sp.serverLevel();
        SoldierEntity soldier = SoldierRegistry.SOLDIER.get().create(lvl);
        // If the entity can't be created, the stats go back into the reserve so the player does
        // not lose the soldier.
        if (soldier == null) {
            // Remet dans la réserve si spawn impossible
            store.addToReserve(sp.getUUID(), stats);
            return false;
        }
        soldier.applyStats(stats);
        soldier.setOwner(sp);
        // Placed at the player's own coordinates, facing the player's yaw, with pitch 0.
        soldier.moveTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), 0);
        // Keeps the soldier from despawning when no player is near.
        soldier.setPersistenceRequired();
        lvl.addFreshEntity(soldier);
        sp.sendSystemMessage(Component.literal("§a✓ " + stats.tierLabel() + " §a" + stats.name + " §aest sorti de la réserve et placé devant toi."));
        entries.remove(buttonId);
        return true;
    }
}
